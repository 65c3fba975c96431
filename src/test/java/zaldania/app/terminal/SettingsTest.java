/*
 * Robolectric tests that drive the terminal app's settings screens through their listeners, clicks
 * and dialogs, then check the results in the app's SQLite tables and default shared preferences.
 * Most tests start with Screens.signIn, open SettingsMenu from position 7 of the main menu list,
 * fire a preference's click listener through click, and move to the screen that step started with
 * Screens.next. They cover editing, creating, switching and deleting profiles, the configuration
 * download, the language, the PIN, stored payments and personal commissions. Steps that reach the
 * gateway wait for its answer before checking the database.
 */
package zaldania.app.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import zaldania.app.terminal.FirstBoot.LoginScreen;
import zaldania.app.terminal.SetPayment.payForm;
import zaldania.app.terminal.Settings.EditServises;
import zaldania.app.terminal.Settings.SettingsMenu;
import zaldania.app.terminal.Settings.StoredPayments;
import zaldania.app.terminal.Settings.setPinCode;
import zaldania.app.terminal.Utils.DataBase;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Clicks a preference of SettingsMenu as a user does. */
    static void click(SettingsMenu settings, String key) {
        // findPreference gives null for an unknown key, so a mistyped key fails here with a
        // NullPointerException rather than as a failed assertion; calling the listener directly
        // also skips the preference's own click handling.
        Preference preference = settings.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    @Test
    public void editTheSelectedProfile() {
        SettingsMenu settings = Screens.tap(Screens.signIn(), R.id.mmList, 7);
        click(settings, "editSelectedProfile");
        LoginScreen edit = Screens.next(settings);
        // When a profile is edited, its terminal number field is disabled, so only the other
        // fields can change.
        assertFalse(edit.findViewById(R.id.LoginScreen_terminalNum).isEnabled());
        assertEquals("Shop 1001", ((EditText) edit.findViewById(R.id.LoginScreen_AccountName)).getText().toString());
        // Removing provider 424 from CONFIG before saving lets the final count of 8 show that
        // saving an edited profile loads the configuration again.
        SQLiteDatabase db = new DataBase(edit).getWritableDatabase();
        db.delete("CONFIG", "pid=424", null);
        db.close();
        Screens.saveProfile(edit, "Main shop", "1001", "agent", "secret");
        assertTrue(edit.isFinishing());
        // Exactly one matching USER row means the edit updates profile 1 in place and adds no row.
        assertEquals(1, Screens.count("USER", "profileName='Main shop' AND terminalNumber=1001"));
        assertEquals(8, Screens.count("CONFIG", "profileID=1"));
    }

    @Test
    public void addSwitchAndDeleteProfiles() {
        MainMenu menu = Screens.signIn();
        SettingsMenu settings = Screens.tap(menu, R.id.mmList, 7);
        click(settings, "createProfile");
        Screens.saveProfile(Screens.next(settings), "Second", "1003", "reports", "pass3");
        // The new profile gets id 2 and its own SETTINGS row when it is created.
        assertEquals(1, Screens.count("USER", "profileID=2 AND terminalNumber=1003"));
        assertEquals(1, Screens.count("SETTINGS", "profileID=2"));

        // MainMenu's profile dialog switches: title and requests follow the chosen profile
        ActivityController<MainMenu> main = Robolectric.buildActivity(MainMenu.class).setup();
        MenuBuilder options = new MenuBuilder(main.get());
        main.get().onPrepareOptionsMenu(options);
        // With two profiles, the prepared options menu is expected to hold three items, one of
        // them the profile switch.
        assertEquals(3, options.size());
        main.get().onOptionsItemSelected(options.findItem(R.id.SUB_MAIN_MENU_Profile2));
        android.app.AlertDialog choose = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // List position 1 with id 1 is the second profile; the clicked view may be null because
        // only the position and id are used.
        choose.getListView().performItemClick(null, 1, 1);
        Screens.confirm();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(menu);
        // lastProfileID holds the active profile's id, and the activity title ends with " - "
        // followed by that profile's name.
        assertEquals(2, preferences.getInt("lastProfileID", 0));
        assertTrue(main.get().getTitle().toString().endsWith(" - Second"));

        // deleting the active profile makes the first one active
        ActivityController<SettingsMenu> settingsAgain = Robolectric.buildActivity(SettingsMenu.class).setup();
        SettingsMenu again = settingsAgain.get();
        // The profile selector keeps the id as a string, so after the switch it reads "2".
        assertEquals("2", again.selectProfile.getValue());
        SQLiteDatabase db = new DataBase(again).getWritableDatabase();
        // A MESSAGES row for profile 2 is added so the test can check that deleting the profile
        // removes its messages too.
        ContentValues message = new ContentValues();
        message.put("profileID", 2);
        db.insert("MESSAGES", null, message);
        db.close();
        click(again, "deleteProfile");
        Screens.confirm();
        assertEquals(again.getString(R.string.ALERT_CurentAccountDelited), Screens.toast());
        // Joining all six values into one string makes a failure show every count at once; "0 0 0
        // 0 0 1" means no USER, CONFIG, PAYMENTS, SETTINGS or MESSAGES rows are left for profile 2
        // and profile 1 is now active.
        assertEquals("0 0 0 0 0 1", Screens.count("USER", "profileID=2") + " " + Screens.count("CONFIG", "profileID=2") + " "
                + Screens.count("PAYMENTS", "profileID=2") + " " + Screens.count("SETTINGS", "profileID=2") + " "
                + Screens.count("MESSAGES", "profileID=2") + " " + preferences.getInt("lastProfileID", 0));

        // the last profile: preferences cleared, dialog 2 offers a new one
        click(again, "deleteProfile");
        Screens.confirm();
        // Deleting the only profile left empties USER.
        assertEquals(0, Screens.count("USER", null));
        // The key is removed rather than set to 0, so contains() is the check that applies.
        assertFalse(preferences.contains("lastProfileID"));
        Dialog noProfiles = ShadowDialog.getLatestDialog();
        assertTrue(noProfiles.isShowing());
        Screens.confirm();
        // Confirming the no-profile dialog stores firstBoot as false (the default passed here is
        // true) and opens LoginScreen to create a profile.
        assertFalse(preferences.getBoolean("firstBoot", true));
        assertEquals(LoginScreen.class.getName(), org.robolectric.Shadows.shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        // back without a new profile: no deleted profile becomes the active one
        settingsAgain.pause().resume();
        assertFalse(preferences.contains("lastProfileID"));
    }

    @Test
    public void selectorFallsBackToTheFirstProfile() {
        MainMenu menu = Screens.signIn();
        // Id 5 matches no profile, so the selector has to fall back to profile 1 and show its name
        // as the title.
        PreferenceManager.getDefaultSharedPreferences(menu).edit().putInt("lastProfileID", 5).commit();
        SettingsMenu settings = Robolectric.buildActivity(SettingsMenu.class).setup().get();
        assertEquals("1", settings.selectProfile.getValue());
        assertEquals("Shop 1001", settings.selectProfile.getTitle().toString());
    }

    @Test
    public void updateTheConfiguration() throws IOException {
        SettingsMenu settings = Screens.tap(Screens.signIn(), R.id.mmList, 7);
        SQLiteDatabase db = new DataBase(settings).getWritableDatabase();
        // Emptying CONFIG makes the refill visible.
        db.delete("CONFIG", null, null);
        db.close();
        click(settings, "configuration");
        Screens.confirm();
        // The configuration loads asynchronously, so the test polls until all 8 provider rows for
        // profile 1 are present.
        Screens.waitFor(() -> Screens.count("CONFIG", "profileID=1") == 8);
        assertEquals(1, Screens.count("CONFIG", "pid=830 AND field=10 AND tid=8"));

        // a refused update keeps the providers
        Screens.whileGatewayAnswers("<response><resultCode>150</resultCode></response>", () -> {
            click(settings, "configuration");
            Screens.confirm();
            // Waits until the reply has been handled; otherwise the count below could run before
            // the update ends.
            Screens.answered();
        });
        // A refused update leaves the 8 existing provider rows in place.
        assertEquals(8, Screens.count("CONFIG", "profileID=1"));
    }

    @Test
    public void changeTheLanguage() {
        MainMenu menu = Screens.signIn();
        ActivityController<MainMenu> main = Robolectric.buildActivity(MainMenu.class).setup();
        // The app starts with its Russian title.
        assertTrue(main.get().getTitle().toString().startsWith("Главное меню"));
        SettingsMenu settings = Screens.tap(main.get(), R.id.mmList, 7);
        ListPreference lang = (ListPreference) settings.findPreference("lang");
        // This copies how ListPreference works: the new value is stored only when the change
        // listener accepts it.
        if (lang.getOnPreferenceChangeListener().onPreferenceChange(lang, "en")) lang.setValue("en");
        assertTrue(settings.isFinishing());
        main.pause().resume();
        // On resume after the language change, the main menu finishes and starts a new instance,
        // which Screens.next picks up in English.
        assertTrue(main.get().isFinishing());
        MainMenu english = Screens.next(main.get());
        assertTrue(english.getTitle().toString().startsWith("Main menu - "));
        assertEquals("Fast pay", ((MainMenu.ElementsMask) ((ListView) english.findViewById(R.id.mmList)).getItemAtPosition(0)).getTxtName());
    }

    @Test
    public void pinIsSetCheckedAndCleared() {
        SettingsMenu settings = Screens.tap(Screens.signIn(), R.id.mmList, 7);
        click(settings, "createPin");
        setPinCode pin = Screens.next(settings);
        Screens.type(pin, R.id.setPin_setPinCode, "123");
        pin.findViewById(R.id.SetPin_SaveButton).performClick();
        // A three-digit PIN is rejected as too short, and nothing is stored.
        assertEquals(pin.getString(R.string.ALERT_PinTooSmall), Screens.toast());
        Screens.type(pin, R.id.setPin_setPinCode, "4321");
        pin.findViewById(R.id.SetPin_SaveButton).performClick();
        assertEquals(pin.getString(R.string.ALERT_PinSaved), Screens.toast());
        assertEquals(1, Screens.count("PIN", "pin=4321"));

        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs main-looper work posted up to two seconds ahead, so MainActivity is ready before a
        // PIN is typed.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        start.setPin.setText("1111");
        start.login.performClick();
        assertEquals(start.getString(R.string.ALERT_PinError), Screens.toast());
        start.setPin.setText("4321");
        start.login.performClick();
        assertTrue(Screens.next(start) instanceof MainMenu);

        setPinCode clear = Robolectric.buildActivity(setPinCode.class).setup().get();
        // The clear item removes every PIN row and sets isPinSecured to false.
        clear.onOptionsItemSelected(new MenuBuilder(clear).add(R.string.SUB_PIN_CLEAR));
        assertEquals(0, Screens.count("PIN", null));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(clear).getBoolean("isPinSecured", true));
    }

    @Test
    public void storedPaymentsSettings() {
        SettingsMenu settings = Screens.tap(Screens.signIn(), R.id.mmList, 7);
        click(settings, "paymantStorage");
        StoredPayments storage = Screens.next(settings);
        Spinner days = storage.findViewById(R.id.PaymentsStorage_Days);
        assertEquals(3, days.getSelectedItemPosition());
        // Spinner position 6 is stored as days=7.
        days.setSelection(6);
        storage.findViewById(R.id.PaymentsStorage_Save).performClick();
        assertEquals(1, Screens.count("SETTINGS", "profileID=1 AND days=7"));

        SQLiteDatabase db = new DataBase(storage).getWritableDatabase();
        // Two unsent (status 0) and two sent (status 1) payments for profile 1, so each clean-up
        // option has rows it should keep and rows it should remove.
        for (int status : new int[]{0, 1, 0, 1}) {
            ContentValues row = new ContentValues();
            row.put("profileID", 1);
            row.put("status", status);
            db.insert("PAYMENTS", null, row);
        }
        db.close();
        StoredPayments clean = Screens.open(new Intent(storage, StoredPayments.class).putExtra("profileID", "1"));
        ((RadioButton) clean.findViewById(R.id.PaymentsStorage_radio1)).setChecked(true);
        clean.findViewById(R.id.PaymentsStorage_CleanPayments).performClick();
        // radio1 deletes only sent payments (the toast says so), so the two status 0 rows stay and
        // no status 1 rows remain; radio2 then deletes all of them.
        assertEquals("Отправленные платежи удалены", Screens.toast());
        assertEquals("2 0", Screens.count("PAYMENTS", "status=0") + " " + Screens.count("PAYMENTS", "status=1"));
        ((RadioButton) clean.findViewById(R.id.PaymentsStorage_radio2)).setChecked(true);
        clean.findViewById(R.id.PaymentsStorage_CleanPayments).performClick();
        assertEquals(0, Screens.count("PAYMENTS", null));
    }

    @Test
    public void personalCommissionForAGroupAndAProvider() {
        MainMenu menu = Screens.signIn();
        SettingsMenu settings = Screens.tap(menu, R.id.mmList, 7);
        click(settings, "editServise");
        EditServises edit = Screens.next(settings);
        ExpandableListView groups = edit.findViewById(R.id.EditServises_list);

        // Passing the packed group position as if group 0 were long-pressed opens the group's
        // commission dialog.
        edit.onCreateContextMenu(new ContextMenuBuilder(edit), groups,
                new ExpandableListView.ExpandableListContextMenuInfo(null, ExpandableListView.getPackedPositionForGroup(0), 0));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.SetCommisionDialog_Commision)).setText("3");
        Screens.confirm();
        // Four COMISSION rows at 3 are expected for profile 1, and SETTINGS marks that personal
        // commissions are in use.
        assertEquals("4 1", Screens.count("COMISSION", "profileID=1 AND commis=3") + " " + Screens.count("SETTINGS", "comission=1"));

        groups.expandGroup(11);
        // With only group 11 expanded, the groups take flat positions 0 to 11, so position 12 is
        // that group's first provider, which does not allow its commission to be edited.
        groups.performItemClick(null, 12, 0);
        assertEquals(edit.getString(R.string.ALERT_CantEditCommision), Screens.toast());
        groups.collapseGroup(11);
        groups.expandGroup(0);
        // With only group 0 expanded, flat position 1 is its first provider (pid 424), and the
        // dialog shows the 3 it received from the group.
        groups.performItemClick(null, 1, 0);
        EditText percent = ShadowDialog.getLatestDialog().findViewById(R.id.SetCommisionDialog_Commision);
        assertEquals("3", percent.getText().toString());
        percent.setText("");
        // The period key adds nothing, so the field is left with "5".
        for (int key : new int[]{KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_PERIOD}) percent.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        assertEquals("5", percent.getText().toString());
        Screens.confirm();
        assertEquals(1, Screens.count("COMISSION", "pid=424 AND commis=5"));

        // the group dialog, reused after the provider's one, shows the long-pressed group
        edit.onCreateContextMenu(new ContextMenuBuilder(edit), groups,
                new ExpandableListView.ExpandableListContextMenuInfo(null, ExpandableListView.getPackedPositionForGroup(1), 1));
        Dialog group = ShadowDialog.getLatestDialog();
        // The expected text, the group name plus an empty field, shows the reused dialog names
        // group 1 and does not keep the 5 from the provider dialog.
        assertEquals(edit.groups[1] + " ", ((TextView) group.findViewById(R.id.SetCommisionDialog_GroupProviderName)).getText()
                + " " + ((EditText) group.findViewById(R.id.SetCommisionDialog_Commision)).getText());
        group.dismiss();

        payForm pay = Screens.open(new Intent(menu, payForm.class).putExtra("pid", "424"));
        assertEquals(pay.getString(R.string.TF_Commis) + " 5.0 %", pay.Comission.getText().toString());
        Screens.keys(pay, R.id.Pay_FromSum, "100");
        // 100 paid with a 5 % commission gives 100 − 5 = 95.0 to the provider.
        assertEquals("95.0", pay.SumTo.getText().toString());

        ((Spinner) edit.findViewById(R.id.EditServises_commisionType)).setSelection(0);
        edit.findViewById(R.id.EditServises_Seve).performClick();
        // Saving commission type 0 removes every COMISSION row and clears the flag in SETTINGS.
        assertEquals("0 0", Screens.count("COMISSION", null) + " " + Screens.count("SETTINGS", "comission=1"));
    }
}
