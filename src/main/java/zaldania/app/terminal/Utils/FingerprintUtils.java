package zaldania.app.terminal.Utils;

import android.app.KeyguardManager;
import android.content.Context;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

/**
 * Tells whether the device can authenticate a fingerprint now.
 */
public class FingerprintUtils {

    /**
     * READY: hardware, a secure lock screen and an enrolled fingerprint; each other state names
     * what is missing.
     */
    public enum mSensorState {
        NOT_SUPPORTED,
        NOT_BLOCKED,
        NO_FINGERPRINTS,
        READY
    }

    private static mSensorState checkSensorState(Context context) {
        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(context);
        if (!fingerprintManager.isHardwareDetected()) {
            return mSensorState.NOT_SUPPORTED;
        }
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager == null || !keyguardManager.isKeyguardSecure()) {
            return mSensorState.NOT_BLOCKED;
        }
        if (!fingerprintManager.hasEnrolledFingerprints()) {
            return mSensorState.NO_FINGERPRINTS;
        }
        return mSensorState.READY;
    }

    public static boolean isSensorStateAt(mSensorState state, Context context) {
        return checkSensorState(context) == state;
    }
}
