/*
 * Starts the app under Robolectric and prints what the user would see after the splash. If the
 * splash started another activity, that activity is built from the same intent and its visible
 * texts are printed. Otherwise, a dialog that is showing is printed. It asserts nothing and only
 * writes to standard output.
 */
package zaldania.app.terminal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The start: Robolectric hosts the app as a device would. Builds MainActivity, lets the splash
 * animation end and prints the screen the app lands on. Run on demand: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        keystore.AndroidKeyStoreProvider.install();
        Activity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Two seconds of main looper time let the splash finish and start its next screen or
        // dialog.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (next != null) {
            // Built from the captured intent so that its extras reach the landed activity, as they
            // would on a device.
            Activity landed = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            System.out.println("Landed on " + landed.getClass().getSimpleName() + ": " + landed.getTitle());
            print(landed.getWindow().getDecorView());
        } else if (dialog != null && dialog.isShowing()) {
            System.out.println("Landed on " + splash.getClass().getSimpleName() + " with a dialog");
            print(dialog.getWindow().getDecorView());
        }
    }

    /**
     * Walks the view tree depth first. A view that is not VISIBLE is skipped along with all its
     * children. Only text views with non-empty text are printed, each tagged with its class name.
     */
    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
