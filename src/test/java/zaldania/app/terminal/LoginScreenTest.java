/*
 * Checks first-profile creation on LoginScreen against the gateway of the test run. The Screens
 * helpers fill in the form and save it. The assertions then read the toast, the next activity, and
 * the USER, SETTINGS and CONFIG rows written for profile 1. Terminal 1001 with user agent and
 * password secret is the account these tests expect to be accepted.
 */
package zaldania.app.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import zaldania.app.terminal.FirstBoot.LoginScreen;
import zaldania.app.terminal.FirstBoot.firstBoot;
import zaldania.app.terminal.Utils.DataBase;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

    @Test
    public void createsTheFirstProfile() {
        firstBoot boot = Robolectric.buildActivity(firstBoot.class).setup().get();
        // The first-run screen's create button leads to LoginScreen, where the profile is saved.
        boot.findViewById(R.id.button_createAccount).performClick();
        LoginScreen login = Screens.next(boot);

        Screens.saveProfile(login, "Shop", "1001", "agent", "secret");
        assertEquals(login.getString(R.string.sts_auth0), ShadowToast.getTextOfLatestToast());
        assertEquals(MainMenu.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());

        // The agent id 501 and the name Corner Shop are not typed in the form, which gave only
        // Shop, 1001, agent and secret. They come from the reply.
        SQLiteDatabase db = new DataBase(login).getReadableDatabase();
        Cursor user = db.query("USER", null, "profileID=1", null, null, null, null);
        assertTrue(user.moveToFirst());
        assertEquals("Shop", user.getString(user.getColumnIndex("profileName")));
        assertEquals("501", user.getString(user.getColumnIndex("id_agent")));
        assertEquals("Corner Shop", user.getString(user.getColumnIndex("agent_name")));
        user.close();
        assertEquals(1, Screens.count("SETTINGS", "profileID=1 AND days=4 AND messages=2"));
        // nine prv rows, 509 not stored
        assertEquals(8, Screens.count("CONFIG", "profileID=1"));
        // One CONFIG row is pinned by its pid, field and tid values, so any change in how CONFIG
        // rows are filled shows up here.
        assertEquals(1, Screens.count("CONFIG", "pid=1705 AND field=0 AND tid=2"));
        db.close();
        // lastProfileID names the saved profile, so it is 1 after the first save. The 0 passed
        // here is only the default for an absent key.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(login).getInt("lastProfileID", 0));
    }

    @Test
    public void refusesEmptyFieldsWrongPasswordAndAnExistingTerminal() throws IOException {
        LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
        Screens.type(login, R.id.LoginScreen_AccountName, "Shop");
        // Only the account name is filled in, so saving is refused with the empty-fields alert.
        login.findViewById(R.id.LoginScreen_Save).performClick();
        assertEquals(login.getString(R.string.ALERT_FieldsAreEmpty), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // A wrong password is refused with the sts_150 text, and no activity starts.
        Screens.saveProfile(login, "Shop", "1001", "agent", "wrong");
        assertEquals(login.getString(R.string.sts_150), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(login).getNextStartedActivity());

        // an unreadable reply is no reply
        ShadowToast.reset();
        // While the gateway answers with an unclosed tag, an otherwise valid save must end with
        // the sts_166 message.
        Screens.whileGatewayAnswers("<response", () -> Screens.saveProfile(login, "Shop", "1001", "agent", "secret"));
        assertEquals(login.getString(R.string.sts_166), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        Screens.saveProfile(login, "Shop", "1001", "agent", "secret");
        LoginScreen again = Robolectric.buildActivity(LoginScreen.class).setup().get();
        ShadowToast.reset();
        // The first good save claims terminal 1001. A second LoginScreen with another name but the
        // same terminal is refused with ALERT_ProfileExist.
        Screens.saveProfile(again, "Other", "1001", "agent", "secret");
        assertEquals(again.getString(R.string.ALERT_ProfileExist), ShadowToast.getTextOfLatestToast());
    }
}
