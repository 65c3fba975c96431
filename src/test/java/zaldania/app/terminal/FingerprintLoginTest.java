/*
 * Checks fingerprint log-in on MainActivity, using a device with a fingerprint sensor, one
 * enrolled fingerprint, a secure lock screen and a stored PIN of 1234. Each test starts
 * MainActivity through start(), which runs the splash for two seconds, then types the PIN or lets
 * the sensor supply it. The "pin" preference shows whether an encoded PIN was kept. The key store
 * provider is installed before and after every test, because one test removes it.
 */
package zaldania.app.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.fingerprint.FingerprintManager;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadow.api.Shadow;

import java.security.Security;
import java.util.concurrent.TimeUnit;

import keystore.AndroidKeyStoreProvider;
import zaldania.app.terminal.Utils.DataBase;

@RunWith(RobolectricTestRunner.class)
public class FingerprintLoginTest {

    private SharedPreferences preferences;
    private ShadowFingerprintManager sensor;

    @Before
    public void deviceWithPinAndSensor() {
        // Installs the provider for the AndroidKeyStore name that CryptoUtils asks for, before the
        // activity encodes any PIN.
        AndroidKeyStoreProvider.install();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Together with the next lines, makes every check in FingerprintUtils pass: hardware
        // detected, a secure keyguard and an enrolled fingerprint, so the sensor state is READY.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);

        // A PIN row plus firstBoot=false and isPinSecured=true make the splash end at the PIN
        // dialog, as MainActivityTest also shows.
        SQLiteDatabase db = new DataBase(app).getWritableDatabase();
        ContentValues pin = new ContentValues();
        pin.put("pin", 1234);
        db.insert("PIN", null, pin);
        db.close();
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
        preferences.edit().putBoolean("firstBoot", false).putBoolean("isPinSecured", true).commit();
    }

    @After
    public void keyStoreBack() {
        // Reinstalls the provider so that a test which removed it still leaves the next test a
        // working key store.
        AndroidKeyStoreProvider.install();
    }

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advancing the main looper by two seconds lets the splash's delayed step run, so the PIN
        // dialog is up.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return activity;
    }

    private void typePin(MainActivity activity, String pin) {
        activity.setPin.setText(pin);
        activity.login.performClick();
    }

    @Test
    public void fingerprintFillsTheSavedPinAndLogsIn() {
        MainActivity first = start();
        typePin(first, "1234");
        assertEquals(MainMenu.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        String encoded = preferences.getString("pin", null);
        // The first typed log-in must keep the PIN only in encoded form: the stored string may not
        // contain the digits 1234.
        assertTrue(encoded != null && !encoded.contains("1234"));

        MainActivity second = start();
        // On a fresh activity, a successful fingerprint must fill the field with the decoded PIN
        // and log in without any typing.
        sensor.authenticationSucceeds();
        ShadowLooper.idleMainLooper();
        assertEquals("1234", second.setPin.getText().toString());
        assertEquals(MainMenu.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nothingIsSavedWhileTheSensorIsNotReady() {
        // An insecure lock screen takes the sensor out of READY. Log-in still works, but the PIN
        // must not be saved.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsKeyguardSecure(false);
        MainActivity activity = start();
        typePin(activity, "1234");
        assertEquals(MainMenu.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(preferences.contains("pin"));
    }

    @Test
    public void aKeyThatCantBeUsedDropsTheSavedPin() {
        typePin(start(), "1234");
        assertTrue(preferences.contains("pin"));
        // Removing the provider makes the key unusable. The next start must drop the saved PIN
        // instead of keeping one it cannot decode.
        Security.removeProvider("AndroidKeyStore");
        start();
        assertFalse(preferences.contains("pin"));
    }
}
