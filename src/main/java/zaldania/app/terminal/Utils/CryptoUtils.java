package zaldania.app.terminal.Utils;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;

/**
 * Keeps the PIN for fingerprint log-in: a key pair in the Android key store whose private key
 * needs user authentication. The PIN is encoded with the public key (no fingerprint needed) and
 * decoded with the cipher of a successful fingerprint authentication.
 */
public class CryptoUtils {

    private static final String TAG = "CryptoUtils";
    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "pin_key";
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    public static String encode(String pin) {
        try {
            PublicKey publicKey = getKeyStore().getCertificate(KEY_ALIAS).getPublicKey();
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] bytes = cipher.doFinal(pin.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "encode: " + e);
            return null;
        }
    }

    public static String decode(String encoded, Cipher cipher) {
        try {
            byte[] bytes = cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP));
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "decode: " + e);
            return null;
        }
    }

    /**
     * A cipher ready to decode, wrapped for the fingerprint sensor; null when the key store or
     * the key can't be used.
     */
    public static FingerprintManagerCompat.CryptoObject getCryptoObject() {
        try {
            PrivateKey privateKey = (PrivateKey) getKeyStore().getKey(KEY_ALIAS, null);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return new FingerprintManagerCompat.CryptoObject(cipher);
        } catch (Exception e) {
            Log.e(TAG, "getCryptoObject: " + e);
            return null;
        }
    }

    /**
     * The loaded key store, with the key pair made on first use.
     */
    private static KeyStore getKeyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        keyStore.load(null);
        if (!keyStore.containsAlias(KEY_ALIAS)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEY_STORE);
            generator.initialize(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .setUserAuthenticationRequired(true)
                    .build());
            generator.generateKeyPair();
        }
        return keyStore;
    }
}
