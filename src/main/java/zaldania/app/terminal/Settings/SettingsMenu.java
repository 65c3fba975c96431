/*
 * Runs a preference screen for managing the terminal profiles stored in the USER table of the app
 * database. It lists the profiles in a selector and opens other screens to edit or create a
 * profile, view stored payments, edit services or set a PIN. Deleting a profile and updating its
 * config go through numbered confirmation dialogs. getProfiles refills the shared profileID and
 * profileNames arrays, which the selector, getProfileIdx and the dialogs all index, so it must run
 * before those arrays are read. The active profile is kept in default shared preferences under
 * lastProfileID, and onResume rereads the profiles so changes made in the launched screens appear
 * on return.
 */
package zaldania.app.terminal.Settings;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import java.util.Map;

import zaldania.app.terminal.FirstBoot.LoginScreen;
import zaldania.app.terminal.R;
import zaldania.app.terminal.Utils.Connection.Connection;
import zaldania.app.terminal.Utils.Connection.XMLRequest;
import zaldania.app.terminal.Utils.DataBase;

public class SettingsMenu extends PreferenceActivity{
	
	/**
	 * Parallel arrays rebuilt by getProfiles: profileNames[i] is the display name for the ID in
	 * profileID[i], in the order the USER query returns rows.
	 */
	public String[] profileNames;
	public String[] profileID;
	/**
	 * ID of the active profile, read from lastProfileID with 1 as the default when the key is
	 * absent, and rewritten when the active profile is deleted.
	 */
	public int currentProfileID;
	public ListPreference selectProfile;
	SharedPreferences preferences;
	public String tag = "Settings Menu";
	/**
	 * Set when a deletion leaves no profiles, so onResume later makes the first profile in the
	 * refreshed list active and stores it.
	 */
	public boolean isAllProfilesDelited = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		  
		addPreferencesFromResource(R.xml.settings);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		currentProfileID = preferences.getInt("lastProfileID", 1);
		
		getProfiles();
		// getProfileIdx falls back to 0 when the stored ID is not in the list, so with
		// lastProfileID 5 and IDs {2, 3} the selector shows profile 2.
		int currentIdx = getProfileIdx(String.valueOf(currentProfileID));
		selectProfile = (ListPreference)findPreference("selectProfile");
		selectProfile.setTitle(profileNames[currentIdx]);
		selectProfile.setEntries(profileNames);
		selectProfile.setEntryValues(profileID);
		selectProfile.setValueIndex(currentIdx);
		
		// Only the title changes here; returning true lets the selector accept the value, and
		// lastProfileID is not touched.
		selectProfile.setOnPreferenceChangeListener((preference, newValue) -> {
			int index = getProfileIdx(newValue.toString());
			selectProfile.setTitle(profileNames[index]);
			return true;
		});
		ListPreference langChanger = (ListPreference)findPreference("lang");
		
		langChanger.setOnPreferenceChangeListener((preference, newValue) -> {
			// The listener runs before the new value is saved, so the stored value is still the
			// old language and a different newValue means a real change, which closes the screen.
			String lang = preference.getSharedPreferences().getString("lang", "ru");
			if(!lang.equals(newValue))
				finish();
			return true;
		});
		
		final PreferenceScreen selectedEdit = (PreferenceScreen)findPreference("editSelectedProfile");
		final PreferenceScreen createProfile = (PreferenceScreen)findPreference("createProfile");
		final PreferenceScreen deleteProfile = (PreferenceScreen)findPreference("deleteProfile");
		final PreferenceScreen updateConfig = (PreferenceScreen)findPreference("configuration");
		final PreferenceScreen storedPayments = (PreferenceScreen)findPreference("paymantStorage");
		final PreferenceScreen editServices = (PreferenceScreen)findPreference("editServise");
		final PreferenceScreen createPinCode = (PreferenceScreen)findPreference("createPin");
		
		// One listener serves all seven screens by matching keys, and returning false leaves the
		// click to default handling. The ID passed on is the selector's value, which can differ
		// from currentProfileID.
		Preference.OnPreferenceClickListener clickListener = preference -> {
			if(preference.getKey().equals("editSelectedProfile")){
				Intent intent=new Intent(SettingsMenu.this, LoginScreen.class);	
				intent.putExtra("edit", true);		
				intent.putExtra("profileID", selectProfile.getValue());
				startActivity(intent);
				
			}
			if(preference.getKey().equals("createProfile"))
				startActivity(new Intent(SettingsMenu.this, LoginScreen.class));
			if(preference.getKey().equals("deleteProfile"))
				showDialog(1);
			if(preference.getKey().equals("configuration"))
				showDialog(3);
			if(preference.getKey().equals("paymantStorage")){
				Intent intent=new Intent(SettingsMenu.this, StoredPayments.class);			
				intent.putExtra("profileID", selectProfile.getValue());
				startActivity(intent);
			}
			if(preference.getKey().equals("editServise")){
				Intent intent=new Intent(SettingsMenu.this, EditServises.class);			
				intent.putExtra("profileID", selectProfile.getValue());
				startActivity(intent);
			}
			if(preference.getKey().equals("createPin"))
				startActivity(new Intent(SettingsMenu.this, setPinCode.class));
			return false;
		};
		
		selectedEdit.setOnPreferenceClickListener(clickListener);
		createProfile.setOnPreferenceClickListener(clickListener);
		deleteProfile.setOnPreferenceClickListener(clickListener);
		updateConfig.setOnPreferenceClickListener(clickListener);
		storedPayments.setOnPreferenceClickListener(clickListener);
		editServices.setOnPreferenceClickListener(clickListener);
		createPinCode.setOnPreferenceClickListener(clickListener);
    }
	
	/**
	 * Builds each dialog by id the first time showDialog asks for it. The activity keeps and
	 * reuses the result, which is why the profile-dependent messages are set again in
	 * onPrepareDialog.
	 */
	protected Dialog onCreateDialog(int id){
		AlertDialog.Builder adb=new AlertDialog.Builder(this);		
		switch(id){
			case 1: //удаление профиля
				adb.setMessage(getString(R.string.ALERT_DeleteAccount1)+"   \""+selectProfile.getTitle().toString().toUpperCase()+"\"  "+getString(R.string.ALERT_DeleteAccount2));						
				adb.setTitle(R.string.Settings_DeleteProfile);
				adb.setNegativeButton(R.string.BUTTON_NO, null);
				adb.setPositiveButton(R.string.BUTTON_YES, (dialog, which) -> {
					DataBase dbHelper = new DataBase(getApplicationContext());
					SQLiteDatabase db = dbHelper.getWritableDatabase();
					// Removes the selected profile's rows from all six tables, matching the ID
					// string taken from the selector's entry values.
					db.delete("USER", "profileID="+selectProfile.getValue(), null);
					db.delete("COMISSION", "profileID="+selectProfile.getValue(), null);
					db.delete("CONFIG", "profileID="+selectProfile.getValue(), null);
					db.delete("PAYMENTS", "profileID=" + selectProfile.getValue(), null);
					db.delete("SETTINGS", "profileID=?", new String[]{selectProfile.getValue()});
					db.delete("MESSAGES", "profileID=?", new String[]{selectProfile.getValue()});
					db.close();
					
					SharedPreferences.Editor editor = preferences.edit();
					String message = getString(R.string.ALERT_AccountDelited);
					// getProfiles rereads USER after the deletes, so the count and arrays reflect
					// only what is left.
					if( getProfiles() == 0){
						//после удаления не осталось профилей
						isAllProfilesDelited = true;
						// Clearing wipes every default preference, including lastProfileID, before
						// dialog 2 asks whether to create a new profile.
						editor.clear();
						editor.commit();
						showDialog(2);
					}else{
						//если удаляемый профиль был активным, делаем активным самый первый профиль в списке
						if( currentProfileID == Integer.parseInt(selectProfile.getValue())){
							currentProfileID = Integer.parseInt(profileID[0]);
							message = getString(R.string.ALERT_CurentAccountDelited);
							editor.putInt("lastProfileID", currentProfileID);
						}
						//иначе профили еще существуют										
						selectProfile.setTitle(profileNames[0]);
						selectProfile.setEntries(profileNames);
						selectProfile.setEntryValues(profileID);
						selectProfile.setValueIndex(0);
						editor.commit();
					}												
					Toast.makeText(SettingsMenu.this, message, Toast.LENGTH_SHORT).show();
				});
			break;
			case 2: //создание профиля если небыло ни одного
				adb.setMessage( getString(R.string.ALERT_NoProfiles)+" "+getString(R.string.ALERT_CreateProfile));
			  	// Exit clears all preferences and closes this screen without creating a profile.
			  	adb.setNegativeButton(R.string.BUTTON_EXIT, (dialog, which) -> {
					SharedPreferences.Editor editor = preferences.edit();
					editor.clear();
					editor.commit();
					finish();
				});
			  	adb.setPositiveButton(R.string.BUTTON_YES, (dialog, which) -> {
			  		SharedPreferences.Editor editor = preferences.edit();
		  			// firstBoot is stored as false before LoginScreen opens to create the new
		  			// profile.
		  			editor.putBoolean("firstBoot", false);
		  			editor.commit();
		  			startActivity(new Intent(SettingsMenu.this, LoginScreen.class));
				}); 
			break;
			case 3://подтверждение обновления конфига
				adb.setTitle(R.string.SUB_MAIN_MENU_LABEL2);
				adb.setIcon(R.drawable.info2);
				adb.setMessage(getString(R.string.ALERT_UpdateConfig)+"   \""+
						selectProfile.getTitle().toString().toUpperCase()+"\"");						
				adb.setNegativeButton(R.string.BUTTON_NO, null);
				adb.setPositiveButton(R.string.BUTTON_YES, (dialog, which) -> {
					// A GET_CONFIG_2 request is built for the selector's profile with no params.
					// getResults ignores the response, so nothing on this screen changes when it
					// arrives.
					XMLRequest requestCreator = new XMLRequest(SettingsMenu.this, selectProfile.getValue());
					new Connection(SettingsMenu.this, false) {
						@Override
						public void getResults(Map<String, Object> result) {
							//here no matter
						}
					}.execute( requestCreator.getRrquestItemByTypeWithParams(XMLRequest.TPRequestTypeGET_CONFIG_2, null));
				});
			break;
			case 4:
				adb.setTitle(R.string.SUB_MAIN_MENU_LABEL2);
				adb.setIcon(R.drawable.info2);
				adb.setMessage(getString(R.string.ALERT_LangChange)+"\n"+
						getString(R.string.ALERT_RestartApplicationNow));						
				adb.setNegativeButton(R.string.BUTTON_NO, null);
				adb.setPositiveButton(R.string.BUTTON_YES, (dialog, which) -> {
					// Schedules a fresh start of this same intent 500 ms ahead through
					// AlarmManager, then ends the process with System.exit so the app comes back
					// up from scratch.
					Intent mStartActivity = new Intent(getIntent());
            	    int mPendingIntentId = 0;
            	    PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), mPendingIntentId, mStartActivity, 0);
            	    AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            	    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, mPendingIntent);            	  
            	    System.exit(1);
				});
			break;
		}
		return adb.create();	
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before every showing, so the message names the profile selected now rather than the
		// one selected when the dialog was first built.
		switch (id){
			case 1:
				((AlertDialog)dialog).setMessage(getString(R.string.ALERT_DeleteAccount1)+"   \""+
						selectProfile.getTitle().toString().toUpperCase()+"\"  "+getString(R.string.ALERT_DeleteAccount2));
				break;
			case 3:
				((AlertDialog)dialog).setMessage(getString(R.string.ALERT_UpdateConfig)+"   \""+
						selectProfile.getTitle().toString().toUpperCase()+"\"");		
				break;
		}
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Rereads profiles each time the screen returns to the front, so profiles created or renamed
	 * in LoginScreen appear in the selector.
	 */
	protected void onResume() {
		if(getProfiles() == 0)
			showDialog(2);
		selectProfile.setEntries(profileNames);
		selectProfile.setEntryValues(profileID);	
		// After every profile was deleted and a new one was created, the first profile in the list
		// becomes active and is saved as lastProfileID.
		if(isAllProfilesDelited && profileID.length > 0){
			selectProfile.setTitle(profileNames[0]);
			isAllProfilesDelited = false;
			currentProfileID = Integer.parseInt(profileID[0]);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("lastProfileID", currentProfileID);
			editor.commit();
		}
		super.onResume();
	}
	
	/**
	 * Linear search for an ID string. It returns 0 both for the first entry and when the ID is
	 * absent, so callers can't tell those two cases apart.
	 */
	private int getProfileIdx(String profileID){
		int index = 0;
		for(int i = 0; i < this.profileID.length; i++){
			if(profileID.equals(this.profileID[i]))
				return i;
		}
		return index;		
	}
	
	/**
	 * Replaces both arrays with the USER rows in query order and returns the row count. On an
	 * empty table both arrays are empty.
	 */
	public int getProfiles() {
		DataBase dbHelper = new DataBase(this);		
		SQLiteDatabase db = dbHelper.getReadableDatabase();		
		Cursor c = db.query("USER", new String[]{"profileID", "profileName"}, null, null, null, null, null);
		profileID = new String[c.getCount()];
		profileNames = new String[c.getCount()];
		if (c.moveToFirst()) {
			int profileIDColIndex = c.getColumnIndex("profileID");
			int profileNameColIndex = c.getColumnIndex("profileName");  
			int i = 0;
			do {
				profileID[i] = String.valueOf(c.getInt(profileIDColIndex));
				profileNames[i] = c.getString(profileNameColIndex);
				i++;
			} while (c.moveToNext());
		}
		int count =c.getCount();
		  c.close();
		  db.close();
		  return count;	
	}
}
