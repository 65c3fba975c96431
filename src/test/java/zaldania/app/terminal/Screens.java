package zaldania.app.terminal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import zaldania.app.terminal.FirstBoot.LoginScreen;

/** Drives the app's screens as a user does, against the gateway stand-in. */
final class Screens {

    /** Runs the main looper until the condition holds; background requests finish meanwhile. */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The activity that from starts next, created and resumed. */
    static <T extends Activity> T next(Activity from) {
        Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        return open(intent[0]);
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Fills LoginScreen and saves; returns once the gateway's answer is handled. */
    static void saveProfile(LoginScreen login, String name, String terminal, String user, String password) {
        type(login, R.id.LoginScreen_AccountName, name);
        type(login, R.id.LoginScreen_terminalNum, terminal);
        type(login, R.id.LoginScreen_login, user);
        type(login, R.id.LoginScreen_password, password);
        login.findViewById(R.id.LoginScreen_Save).performClick();
        waitFor(() -> org.robolectric.shadows.ShadowToast.getLatestToast() != null);
    }
}
