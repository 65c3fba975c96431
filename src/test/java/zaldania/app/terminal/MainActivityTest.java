/*
 * Checks where MainActivity sends the user after its splash. splash() builds the activity and
 * advances the main looper by two seconds. storeProfile writes profile 1 to USER and SETTINGS and
 * sets the firstBoot and isPinSecured preferences, which choose the route.
 */
package zaldania.app.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import zaldania.app.terminal.FirstBoot.firstBoot;
import zaldania.app.terminal.Utils.DataBase;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity splash() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return activity;
    }

    /**
     * Writes profile 1 straight into the database without going through LoginScreen, and marks the
     * first boot as done.
     */
    private void storeProfile(boolean pinSecured) {
        SQLiteDatabase db = new DataBase(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues user = new ContentValues();
        user.put("profileID", 1);
        user.put("profileName", "shop");
        user.put("terminalNumber", 1001);
        db.insert("USER", null, user);
        ContentValues settings = new ContentValues();
        settings.put("profileID", 1);
        settings.put("days", 4);
        settings.put("messages", 0);
        db.insert("SETTINGS", null, settings);
        db.close();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("firstBoot", false).putBoolean("isPinSecured", pinSecured).commit();
    }

    @Test
    public void routesAfterTheSplash() {
        // With an empty database and no preferences, the splash opens the first-run screen.
        Intent next = shadowOf(splash()).getNextStartedActivity();
        assertEquals(firstBoot.class.getName(), next.getComponent().getClassName());

        // With a stored profile and no PIN, the splash goes straight to MainMenu.
        storeProfile(false);
        next = shadowOf(splash()).getNextStartedActivity();
        assertEquals(MainMenu.class.getName(), next.getComponent().getClassName());

        // With the PIN flag on, no activity starts. Instead, the PIN dialog shows with its input
        // field visible.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("isPinSecured", true).commit();
        MainActivity pinAsked = splash();
        assertNull(shadowOf(pinAsked).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(pinAsked.setPin.isShown());
    }

    @Test
    @Config(qualifiers = "ru-rUA")
    public void defaultLanguageIsTheDevicesLanguage() {
        // The device locale is ru-rUA. The lang value "default" must make the app use that locale,
        // so the main menu title resolves to its Russian string.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("lang", "default").commit();
        assertEquals("Главное меню", splash().getString(R.string.MAIN_MENU_TITLE));
    }
}
