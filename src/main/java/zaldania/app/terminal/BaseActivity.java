/*
 * Loads the last-used profile when the activity is created and puts its name into the window
 * title. The profile ID comes from default shared preferences, and Profiles.readUserConfig loads
 * that profile's settings. The title is then built from the title field and Profiles.profileName.
 */
package zaldania.app.terminal;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import zaldania.app.terminal.Utils.Profiles;

public class BaseActivity extends AppCompatActivity {

    private final String TAG = "BaseActivity";
    private CharSequence title;
    public int currentProfileID;

    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: ");

        setSelectedProfile();
    }


    protected void onStart(){
        super.onStart();
    }

    protected void onResume(){
        super.onResume();
    }

    public void setActivityTitle(CharSequence activityTitle){
        title = activityTitle;
    }


    /**
     * The title field is read at the moment of this call, so setActivityTitle has to run first for
     * its text to lead the title, as in "Title - ProfileName".
     */
    public void setSelectedProfile(){

        currentProfileID = getLastProfileID();
        Profiles.readUserConfig(this, currentProfileID);
        String prTitle = Profiles.profileName;
        setTitle(title + " - " + prTitle);
    }


    private int getLastProfileID() {

        // Falls back to profile ID 1 when no "lastProfileID" has been saved.
        return PreferenceManager.getDefaultSharedPreferences(this).getInt("lastProfileID", 1);

    }



}
