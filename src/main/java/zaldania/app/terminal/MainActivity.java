/*
 * Splash screen that applies the stored language, plays two animations, and routes the user when
 * the image animation ends. On first boot it goes to the setup activity; if a PIN is set it shows
 * a PIN dialog; otherwise it opens the main menu. A PIN that matches the database is stored
 * encoded when the fingerprint sensor is ready. On later resumes that stored value starts
 * fingerprint authentication, whose success decrypts the PIN into the dialog and presses login.
 */
package zaldania.app.terminal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import java.util.Locale;

import javax.crypto.Cipher;

import zaldania.app.terminal.FirstBoot.firstBoot;
import zaldania.app.terminal.Utils.CryptoUtils;
import zaldania.app.terminal.Utils.DataBase;
import zaldania.app.terminal.Utils.FingerprintUtils;

public class MainActivity extends Activity {

	/**
	 * Preference key for the encoded PIN; its presence is what makes onResume start fingerprint
	 * listening.
	 */
	private static final String PIN = "pin";

	SharedPreferences preferences;
	public EditText setPin;
	public Button login;
	public LinearLayout view;
	/**
	 * Created in prepareSensor and null until then, hence the check in onStop.
	 */
	private FingerprintHelper mFingerprintHelper;

	@SuppressLint("ObsoleteSdkInt")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash);

		String lang = "";

			preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// With no saved value the language is "ru".
			lang = preferences.getString("lang", "ru");
			// "default" follows the device's language; any other stored value is used directly
			// as the language code.
			if (lang.equals("default")) {
				String code = getResources().getConfiguration().locale.getLanguage();
				setAppLocale(code);
			} else {
				setAppLocale(lang);
			}



		final ImageView splashImageView = (ImageView) findViewById(R.id.splash_image);

		TextView copyR = (TextView) findViewById(R.id.splash_copyright);

		final Animation animation = AnimationUtils.loadAnimation(this, R.anim.a_test);
		final Animation animationTV = AnimationUtils.loadAnimation(this, R.anim.slide);

		// These strings are read after setAppLocale, so they use the chosen language.
		copyR.setText(getString(R.string.TF_CopyRight) + " " + getString(R.string.TF_CompanyName));

		copyR.startAnimation(animationTV);
		splashImageView.startAnimation(animation);

		// Routing is attached to the image animation only, not the text animation.
		animation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation arg0) {

			}

			public void onAnimationRepeat(Animation arg0) {

			}

			public void onAnimationEnd(Animation arg0) {

				// With no saved values, firstBoot is true and isPinSecured is false, so a fresh
				// install goes to setup.
				boolean firstBoot = preferences.getBoolean("firstBoot", true);
				boolean isPinSecured = preferences.getBoolean("isPinSecured", false);

				if (firstBoot) {

					startActivity(new Intent(MainActivity.this,firstBoot.class));
					finish();

				} else {

					if (isPinSecured) {
						// onCreateDialog builds the PIN dialog whatever id it is given.
						showDialog(2);

					} else {

						startActivity(new Intent(MainActivity.this,MainMenu.class));
						finish();

					}
				}


			}
		});

	}

	@Override
	protected Dialog onCreateDialog(int id) {

		// setPin and login are fields so the fingerprint callback can fill the field and press the
		// button.
		view = (LinearLayout) getLayoutInflater()
				.inflate(R.layout.pin_dialog, null);

		setPin = (EditText) view.findViewById(R.id.dialog_editText);
		setPin.setTransformationMethod(PasswordTransformationMethod.getInstance());

		login = (Button) view.findViewById(R.id.button_login);
		Button exit = (Button) view.findViewById(R.id.button_exit);
		AlertDialog.Builder mAlertDialogBuilder = new AlertDialog.Builder(this);

		mAlertDialogBuilder.setTitle(R.string.TF_PinCode).setView(view);
		// The dialog cannot be dismissed; only login or exit leave it.
		mAlertDialogBuilder.setCancelable(false);

		login.setOnClickListener(v -> {


			SQLiteDatabase db;

			db = new DataBase(this).getWritableDatabase();

			Cursor c = db.query("PIN", null, null, null, null, null, null);
			// the stored PIN is taken from the last row
			int data = 0;
			// With an empty PIN table, data stays 0.
			if (c.moveToFirst()) {
				int nameColIndex = c.getColumnIndex("pin");
				do {

					data = c.getInt(nameColIndex);

				} while (c.moveToNext());
			}
			db.close();
			c.close();

			// The length check keeps an empty field from reaching parseInt. Example: typing "1234"
			// with 1234 stored passes.
			if (setPin.getText().toString().length() > 0 && Integer.parseInt(setPin.getText().toString()) == data) {
				// The entered text is saved so later launches can fill it in after a fingerprint
				// match.
				savePin(setPin.getText().toString());
				startActivity(new Intent(MainActivity.this,MainMenu.class));
				finish();

			}else {
				Toast.makeText(getApplicationContext(), R.string.ALERT_PinError, Toast.LENGTH_SHORT).show();
			}


		});

		exit.setOnClickListener(v -> finish());

		return (mAlertDialogBuilder.create());

	}

	private void savePin(String pin) {

		// Nothing is stored unless the sensor is READY, so fingerprint login is never offered in
		// that case.
		if (FingerprintUtils.isSensorStateAt(FingerprintUtils.mSensorState.READY, this)) {

			String encodedPin = CryptoUtils.encode(pin);
			preferences.edit().putString(PIN, encodedPin).apply();

		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume follows onCreate, so listening can start while the splash still plays and
		// before the dialog exists.
		if (preferences.contains(PIN)) {
			prepareSensor();
		}
	}


	@Override
	protected void onStop() {
		super.onStop();

		if (mFingerprintHelper != null) {
			mFingerprintHelper.cancel();
		}
	}

	private void prepareSensor() {
		if (FingerprintUtils.isSensorStateAt(FingerprintUtils.mSensorState.READY, this)) {

			FingerprintManagerCompat.CryptoObject cryptoObject = CryptoUtils.getCryptoObject();

			if (cryptoObject != null) {

				mFingerprintHelper = new FingerprintHelper(this);
				mFingerprintHelper.startAuth(cryptoObject);

			} else {
				// Without a crypto object the saved PIN is dropped, and later resumes skip the
				// sensor until a login saves it again.
				preferences.edit().remove(PIN).apply();
			}

		}
	}


	@SuppressLint("ObsoleteSdkInt")
	private void setAppLocale(String locale_keys) {

		Resources resources = getResources();

		DisplayMetrics displayMetrics = resources.getDisplayMetrics();

		Configuration configuration = resources.getConfiguration();

		// setLocale is used from API 17; older releases set the locale field directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			configuration.setLocale(new Locale(locale_keys.toLowerCase()));
		}
		else {
			configuration.locale = new Locale(locale_keys.toLowerCase());
		}

		resources.updateConfiguration(configuration, displayMetrics);

	}

	public class FingerprintHelper extends FingerprintManagerCompat.AuthenticationCallback {

		private final Context mContext;

		private CancellationSignal mCancellationSignal;

		FingerprintHelper(Context context) {
			mContext = context;
		}

		void startAuth(FingerprintManagerCompat.CryptoObject cryptoObject) {
			// A fresh signal per attempt lets cancel stop the latest one.
			mCancellationSignal = new CancellationSignal();
			FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(mContext);
			fingerprintManager.authenticate(cryptoObject, 0, mCancellationSignal, this, null);

		}

		/**
		 * Call authentication cancellation
		 */
		void cancel() {
			if (mCancellationSignal != null) {
				mCancellationSignal.cancel();
			}
		}


		/**
		 * Help, failure and error callbacks are all ignored, and none of them starts a new
		 * attempt.
		 */
		@Override
		public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
		}

		@Override
		public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {

			FingerprintManagerCompat.CryptoObject cryptoObject = result.getCryptoObject();
			Cipher cipher = cryptoObject.getCipher();

			String someText = preferences.getString(PIN, null);
			// The cipher comes from the authenticated crypto object and is used to decode the
			// saved text.
			String text = CryptoUtils.decode(someText, cipher);

			// A null setPin means the dialog has not been built yet, so listening is started again
			// to wait for it.
			if (setPin != null) {
				setPin.setText(text);
				setPin.setSelection(text.length());
				// Pressing login runs the same database comparison as a typed PIN.
				login.callOnClick();

			} else {

				prepareSensor();

			}
		}

		@Override
		public void onAuthenticationFailed() {
		}

		@Override
		public void onAuthenticationError(int errMsgId, CharSequence errString) {
		}
	}
}
