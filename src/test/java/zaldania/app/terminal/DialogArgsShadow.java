/*
 * Replaces Activity.showDialog(int, Bundle) under Robolectric so that the Bundle reaches the
 * activity. It reuses ShadowActivity's private dialogForId cache. On the first showing for an id,
 * it creates the dialog through onCreateDialog(int, Bundle) and runs the dialog's onCreate. On
 * every showing, it calls onPrepareDialog with that call's Bundle and then show().
 */
package zaldania.app.terminal;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * The host, as a device does it: Robolectric's ShadowActivity.showDialog(int, Bundle) calls
 * onCreateDialog(int) and drops the Bundle, while Android calls onCreateDialog(int, Bundle) (which
 * paymentInfo overrides), builds the dialog's views and calls onPrepareDialog before every showing.
 */
@Implements(Activity.class)
public class DialogArgsShadow extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Override
    @Implementation
    @SuppressWarnings("unchecked")
    protected boolean showDialog(int id, Bundle args) {
        try {
            // The cache is a private field of ShadowActivity, reached by reflection. If the field
            // is missing, a NoSuchFieldException is raised, which the catch below wraps.
            Field field = ShadowActivity.class.getDeclaredField("dialogForId");
            field.setAccessible(true);
            Map<Integer, Dialog> dialogs = (Map<Integer, Dialog>) field.get(this);
            Dialog dialog = dialogs.get(id);
            if (dialog == null) {
                Method create = Activity.class.getDeclaredMethod("onCreateDialog", int.class, Bundle.class);
                create.setAccessible(true);
                dialog = (Dialog) create.invoke(activity, id, args);
                // A null from the activity means there is no dialog for this id, so false is
                // returned and nothing is cached.
                if (dialog == null) return false;
                Method onCreate = Dialog.class.getDeclaredMethod("dispatchOnCreate", Bundle.class);
                onCreate.setAccessible(true);
                // Runs the dialog's onCreate so that its views exist before onPrepareDialog looks
                // them up.
                onCreate.invoke(dialog, (Bundle) null);
                dialogs.put(id, dialog);
            }
            Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class, Bundle.class);
            prepare.setAccessible(true);
            // Runs for cached and new dialogs alike, with this call's Bundle, so a dialog shown
            // again picks up new arguments.
            prepare.invoke(activity, id, dialog, args);
            dialog.show();
            return true;
        } catch (ReflectiveOperationException e) {
            // Reflection failures become an unchecked exception, so the test fails instead of the
            // dialog quietly not showing.
            throw new IllegalStateException(e);
        }
    }
}
