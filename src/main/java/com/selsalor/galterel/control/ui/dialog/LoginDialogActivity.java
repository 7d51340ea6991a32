/*
 * Shows a translucent login dialog that either logs in at once with the connection data and
 * password it was started with, or asks for credentials first. On first start its state (user,
 * password, connection data and whether a login is running) comes from the intent; after a
 * recreation it comes from the saved bundle. A login runs through the connection service, and its
 * outcome arrives as a LoginResultEvent on the app event bus. Success closes the dialog; a failure
 * shows the form again. The activity stays registered on that bus from onCreate to onDestroy so
 * that it receives the result.
 */
package com.selsalor.galterel.control.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.selsalor.galterel.control.App;
import com.selsalor.galterel.control.GAHelper;
import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.data.config.connection.ConnectionConfigService;
import com.selsalor.galterel.control.data.config.connection.ConnectionData;
import com.selsalor.galterel.control.data.connection.Connection;
import com.selsalor.galterel.control.events.LoginResultEvent;
import com.selsalor.galterel.control.events.ShowLoginErrorDialogEvent;
import com.selsalor.galterel.control.ui.helper.DialogHelper;
import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;

public class LoginDialogActivity extends Activity {

	/**
	 * Credentials and connection data are passed as intent extras
	 */
	public static final String EXTRA_USER = "user", EXTRA_PASS = "pass", EXTRA_DATA = "data";

	/**
	 * Credentials for the next login, filled from the connection data and intent, or from the form
	 * fields when the user submits.
	 */
	private String user, pass;
	private ConnectionData data;

	private EditText mEmailView;

	private EditText mPasswordView;

	private static final String TAG = LoginDialogActivity.class.getSimpleName(),
			EXTRA_IS_LOGGING_IN = "isLoggingIn";

	/**
	 * True from doLogin until a result reopens the form; after a recreation it decides whether the
	 * progress bar or the form is shown, so the form does not reappear while a login is running.
	 */
	private boolean isLoggingIn;

	/**
	 * Error dialogs requested through the event bus are shown on top of this activity while it is
	 * registered.
	 */
	@Subscribe
	public void onEvent(ShowLoginErrorDialogEvent event) {
		DialogHelper.showInformationDialog(this, event.getTitle(), event.getMessage(), event.getShowButton());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().getAttributes().windowAnimations = R.style.Animation_Translucent_Fade;
		setTitle(R.string.logging_in);
		setContentView(R.layout.activity_login);

		// Registered before doLogin can run below, so the result event of that login reaches this
		// instance.
		App.eventBus.register(this);

		// On recreation the saved values replace the intent and no new login is started; a login
		// that was already running keeps its progress view.
		if (savedInstanceState != null) { //changed orientation or similar
			user = savedInstanceState.getString(EXTRA_USER);
			pass = savedInstanceState.getString(EXTRA_PASS);
			data = (ConnectionData) savedInstanceState.getSerializable(EXTRA_DATA);
			isLoggingIn = savedInstanceState.getBoolean(EXTRA_IS_LOGGING_IN);
			initViews();
			if (isLoggingIn) {
				showProgress();
			} else {
				showCredentialsForm();
			}
		} else {
			Intent intent = getIntent();
			pass = intent.getStringExtra(EXTRA_PASS);
			data = (ConnectionData) intent.getSerializableExtra(EXTRA_DATA);
			// The user name comes from the connection data, not from an intent extra.
			user = data.getUser();

			initViews();

			// The form is shown only when a user name or password is missing and there is also no
			// valid app token. For example, an empty password with a valid token still logs in
			// directly.
			if ((Strings.isNullOrEmpty(user) || Strings.isNullOrEmpty(pass))
					&& !data.hasValidAppToken()) {
				showCredentialsForm();
			} else {
				doLogin();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		GAHelper.sendScreenViewEvent("Credentials Dialog");
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Reset in every onDestroy, which also runs when the activity is recreated after a
		// rotation.
		App.credentialsDialogShown = false;
		App.eventBus.unregister(this);
	}

	private void initViews() {
		// Set up the login form.
		mEmailView = (EditText) findViewById(R.id.email);

		mPasswordView = (EditText) findViewById(R.id.password);
		mPasswordView.setHint(R.string.prompt_password);
		mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// Both the keyboard's login action and a plain Enter (IME_NULL) submit the form,
				// the same as the sign-in button.
				if (id == R.id.login || id == EditorInfo.IME_NULL) {
					user = mEmailView.getText().toString();
					pass = mPasswordView.getText().toString();
					doLogin();
					return true;
				}
				return false;
			}
		});

		findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				user = mEmailView.getText().toString();
				pass = mPasswordView.getText().toString();
				doLogin();
			}
		});
	}

	/**
	 * Hides the keyboard, switches to the progress view and clears the stored last used connection
	 * before reconnecting with data, user and password; the outcome comes back through
	 * onEvent(LoginResultEvent).
	 */
	private void doLogin() {
		App.hideIME(mEmailView, mPasswordView);
		isLoggingIn = true;
		showProgress();
		ConnectionConfigService.deleteLastUsedConnectionData();
		Connection.reconnectConnectionService(data, null, user, pass, true);
	}

	/**
	 * Saves all login state so that onCreate can restore it without reading the intent again.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(EXTRA_USER, user);
		outState.putString(EXTRA_PASS, pass);
		outState.putSerializable(EXTRA_DATA, data);
		outState.putBoolean(EXTRA_IS_LOGGING_IN, isLoggingIn);
	}

	/** hide credentials form and show progress bar */
	private void showProgress() {
		findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		findViewById(R.id.login_form).setVisibility(View.INVISIBLE);
	}

	/** show credentials form and hide progress bar */
	private void showCredentialsForm() {
		// Marking the login as ended here keeps a later recreation from showing the progress bar
		// again.
		isLoggingIn = false;

		// defines input field hints correctly
		// connection types 1 and 3 are hinted with e-mail
		if (data.getType() == 1
				|| data.getType() == 3)
			mEmailView.setHint(R.string.prompt_email);
		else
			mEmailView.setHint(R.string.prompt_user);

		// For other connection types an empty user name is replaced by the default user string;
		// types 1 and 3 keep it empty, so the e-mail must be typed.
		if (data.getType() != 1
				&& data.getType() != 3
				&& Strings.isNullOrEmpty(user))
			user = getString(R.string.ds_default_user);

		mEmailView.setText(user);

		// With a user name prefilled, focus goes to the password field.
		if (!Strings.isNullOrEmpty(user))
			mPasswordView.requestFocus();

		// show password form
		findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
		findViewById(R.id.login_form).setVisibility(View.VISIBLE);
	}


	@Subscribe
	public void onEvent(final LoginResultEvent event) {
		// The event may be posted from a non-UI thread, so the view changes run on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (event.getResult()) {
					case LOGIN_RESULT_OK:
						Log.d(TAG, "log in succeeded, closing dialog");
						// The starting intent is returned with RESULT_OK so the caller can read
						// back the extras it passed.
						setResult(Activity.RESULT_OK, getIntent());
						finish();
						break;
					case LOGIN_RESULT_NOT_OK:
						Log.d(TAG, "could not log in, reopening credentials");
						showCredentialsForm();
						break;
					case LOGIN_RESULT_NEED_CREDENTIALS:
						Log.d(TAG, "credentials needed");
						showCredentialsForm();
						break;
					// Any other result ends the dialog as cancelled.
					default:
						Log.d(TAG, "unknown result returned from login");
						setResult(Activity.RESULT_CANCELED);
						finish();
						break;
				}
			}
		});
	}

	/**
	 * We need to override onTouchEvent and return true to prevent this
	 * translucent activity to dispatch touch events to the underlying activity
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	/**
	 * finish without transition animation on back press as well
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(0, 0);
	}
}
