/*
 * Shows and edits how many days payments are kept for one profile, and deletes that profile's
 * payments by status. The profile ID comes from the profileID intent extra set by SettingsMenu and
 * filters every query on the SETTINGS and PAYMENTS tables. The spinner holds the values 1 to 7, so
 * its position is always the day count minus one, read when the screen opens and written back on
 * save.
 */
package zaldania.app.terminal.Settings;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import zaldania.app.terminal.R;
import zaldania.app.terminal.Utils.DataBase;

public class StoredPayments extends AppCompatActivity {
	
	/**
	 * ID string from the launching intent, appended directly into each where clause.
	 */
	public String editableProfileID;
	public Spinner Days;
	public String tag = "Payments Storage";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.stored_payments);
    	setTitle(getString(R.string.Settings_PaymentStorage));
    	
    	Bundle bundle= getIntent().getExtras();
    	editableProfileID = bundle.getString("profileID");
    	Days = (Spinner)findViewById(R.id.PaymentsStorage_Days);
    	Button save = (Button)findViewById(R.id.PaymentsStorage_Save);
    	final RadioGroup PaymentType = (RadioGroup)findViewById(R.id.PaymentsStorage_PaymentsType);
    	Button clean = (Button)findViewById(R.id.PaymentsStorage_CleanPayments);
    	
    	// Labels "1" to "7", where index i-1 holds i; for example, dayLable[0] is "1".
    	String[] dayLable = new String[7];
    	String lable;
    	for(int i = 1 ; i<8; i++){
    		lable = "" + i;
    		dayLable[i-1] = lable;
    	}
    	
    	ArrayAdapter<String> days = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, dayLable);
    	days.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	Days.setAdapter(days);
    	// setDays reads SETTINGS.days, so a stored 3 selects position 2; the stored value needs to
    	// be between 1 and 7 for that position to exist.
    	Days.setSelection(setDays(editableProfileID) - 1);
    	
    	save.setOnClickListener(new View.OnClickListener() {
			//сохранить изменения и закрыть экран
			@Override
			public void onClick(View v) {			
				DataBase dbHelper = new DataBase(StoredPayments.this);		
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				ContentValues contentValues = new ContentValues();
				// Turns the position back into a day count, so position 6 saves 7. update only
				// changes an existing row and never adds one.
				contentValues.put("days", Days.getSelectedItemPosition() + 1);							
				db.update("SETTINGS", contentValues, "profileID="+editableProfileID, null);
				db.close();
				Toast.makeText(StoredPayments.this, getString(R.string.ALERT_ChangesSaved), Toast.LENGTH_LONG).show();
				finish();
			}
		});
    	clean.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stays empty when no button is checked; nothing is deleted then, but the toast
				// still shows.
				String type = "";
				switch(PaymentType.getCheckedRadioButtonId()){
				
					case R.id.PaymentsStorage_radio1:
						DataBase dbHelper = new DataBase(StoredPayments.this);		
					    SQLiteDatabase db = dbHelper.getWritableDatabase();					    
					    // Status 1 rows are the ones this screen labels as sent, and status 0 rows
					    // the ones labelled as stored.
					    db.delete("PAYMENTS", "profileID="+editableProfileID+" AND status=1", null);
						db.close();
						type = getString(R.string.Settings_SENTPAYMENTS);
					break;
					
					case R.id.PaymentsStorage_radio0:
						dbHelper = new DataBase(StoredPayments.this);		
					    db = dbHelper.getWritableDatabase();					    
					    db.delete("PAYMENTS", "profileID="+editableProfileID+" AND status=0", null);
						db.close();
						type = getString(R.string.Settings_STOREDPAYMENTS);
					break;
				
					case R.id.PaymentsStorage_radio2:
						dbHelper = new DataBase(StoredPayments.this);	
						db = dbHelper.getWritableDatabase();
					    // Clears both statuses, and rows with any other status value remain.
					    db.delete("PAYMENTS", "profileID="+editableProfileID+" AND status=0", null);
					    db.delete("PAYMENTS", "profileID="+editableProfileID+" AND status=1", null);
						db.close();
						type = getString(R.string.Settings_ALLPAYMENTS);
					break;
				}		
				Toast.makeText(StoredPayments.this, type+
						" "+getString(R.string.Alert_PaymentsDelited).toLowerCase(), Toast.LENGTH_LONG).show();			
		}
    });
  }
	
	
	
	/**
	 * Reads days from the first SETTINGS row whose profileID matches editableProfileID.
	 */
	public int setDays(String profileIndex){
		DataBase dbHelper = new DataBase(this);		
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    Cursor c = db.query("SETTINGS", new String[]{"days"}, "profileID="+editableProfileID, null, null, null, null);
	    c.moveToFirst();
	    int days = c.getInt(c.getColumnIndex("days")); 
	    c.close();
	    db.close();
	    return days;
	}
}
