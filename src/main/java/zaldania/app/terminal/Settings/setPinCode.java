/*
 * Lets the user set or clear the single PIN kept in the PIN table, and mirrors that in the
 * isPinSecured flag of default shared preferences. Saving stores the typed text once it has at
 * least four characters, updating the existing row or inserting the first one. The options menu
 * item removes every PIN row and clears the flag. Both paths close the screen when done.
 */
package zaldania.app.terminal.Settings;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import zaldania.app.terminal.R;
import zaldania.app.terminal.Utils.DataBase;

public class setPinCode extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pin_code);
		setTitle(getString(R.string.Settings_pinCodeSet));
		
		final EditText setPin = (EditText)findViewById(R.id.setPin_setPinCode);
		// Masks the input while it is typed.
		setPin.setTransformationMethod(PasswordTransformationMethod.getInstance());
		Button save = (Button)findViewById(R.id.SetPin_SaveButton);
		
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Checks length only: a four-character entry such as 1234 passes, while three
				// characters are rejected and the screen stays open.
				if(setPin.getText().length()<4)
					Toast.makeText(getApplicationContext(), R.string.ALERT_PinTooSmall, Toast.LENGTH_SHORT).show();
				else{	
					DataBase dbHelper = new DataBase(setPinCode.this);		
				    SQLiteDatabase db = dbHelper.getWritableDatabase();				    
				    Cursor c = db.query("PIN", null, null, null, null, null, null);					
					ContentValues contentValues = new ContentValues();
					contentValues.put("pin", setPin.getText().toString());
					// The update has no where clause and rewrites every PIN row, so the table ends
					// up holding this value whether or not a row existed.
					if (c.moveToFirst()) 
						db.update("PIN", contentValues, null, null);
					else
						db.insert("PIN", null, contentValues);
					c.close();
					db.close();
					
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(setPinCode.this).edit();
					// The flag is set only after the database write.
					editor.putBoolean("isPinSecured", true);
					editor.commit();
					Toast.makeText(getApplicationContext(), R.string.ALERT_PinSaved, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// This is the only menu item, so any selection reaches onOptionsItemSelected as a clear
		// request.
		menu.add(R.string.SUB_PIN_CLEAR);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		DataBase dbHelper = new DataBase(this);		
	    SQLiteDatabase db = dbHelper.getWritableDatabase();		       	

		Cursor c = db.query("PIN", null, null, null, null, null, null);
		// Deletes only when a row exists, but the flag is set to false and the toast shown either
		// way.
		if(c.moveToFirst()){
			db.delete("PIN", null, null);
		}
		c.close();
		db.close();
		
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putBoolean("isPinSecured", false);
		editor.commit();
		Toast.makeText(this, R.string.ALERT_PinDeleted, Toast.LENGTH_SHORT).show();
		finish();
		return super.onOptionsItemSelected(item);
	}
	
}
