/*
 * Binds the login screen's views each time its view is created, restores the saved flag and
 * credentials from the "SQSSPreferences" file, and sends each tap to a handler. onAttach has to
 * run before onCreateView, because view setup reads the preferences through the activity that
 * onAttach stores. The toggle, login and clearFields methods need the views bound there. A login
 * tap checks both fields, writes or removes the saved credentials, then passes them with the
 * device's ANDROID_ID to the controller's authAsync. The forgot-password and sign-up links switch
 * screens through the activity's fragment manager and put this screen on its back stack.
 */
package com.solrito.slingshot;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrito.slingshot.network.SlingShotController;

/**
 * Login form: email, password and remember me, with links to the forgot password and sign-up
 * screens. Remembered credentials are what SessionChoiceFragment.autoLogin logs in with at the
 * next start.
 */
public class LoginFragment extends NPKNBaseFragment {

	/**
	 * Host activity, set in onAttach by a cast, so attaching to any activity other than
	 * MainActivity throws ClassCastException.
	 */
	MainActivity mActivity;
	/**
	 * Assigned in onCreateView and used again by login, so login relies on the view having been
	 * created first.
	 */
	SharedPreferences prefs;

	EditText userNameEditText;
	EditText passwordEditText;
	RelativeLayout rememberMeSwitch;
	ImageView ivToggleOn, ivToggleOff;
	RelativeLayout loginButton;
	TextView forgotPasswordText;
	TextView signUpText;

	/**
	 * Mirrors which toggle image is visible; only toggleRememberMe changes it, and login reads it
	 * to decide whether to store or erase credentials.
	 */
	boolean rememberMe = false;

	/**
	 * Both animations are loaded once per attach and reused on every call to animateIn or
	 * animateBack.
	 */
	Animation inAnimation;
	Animation backAnimation;

	@Override
	public void onAttach(Activity activity) {
		mActivity = (MainActivity) activity;
		inAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.incoming_with_fade);
		backAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.incoming_back);
		super.onAttach(activity);
	}

	public void animateIn() {
		// getView() is null until onCreateView has returned, so this may only be called once the
		// screen's view exists.
		getView().startAnimation(inAnimation);
	}

	public void animateBack() {
		getView().startAnimation(backAnimation);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View ret = inflater.inflate(R.layout.activity_login_activity, container, false);

		userNameEditText = (EditText) ret.findViewById(R.id.user_name);
		passwordEditText = (EditText) ret.findViewById(R.id.password);
		rememberMeSwitch = (RelativeLayout) ret.findViewById(R.id.RememberMeSwitch);
		ivToggleOn = (ImageView) ret.findViewById(R.id.ToggleRememberMeOn);
		ivToggleOff = (ImageView) ret.findViewById(R.id.ToggleRememberMeOff);
		loginButton = (RelativeLayout) ret.findViewById(R.id.LoginButton);
		forgotPasswordText = (TextView) ret.findViewById(R.id.ForgotPassword);
		signUpText = (TextView) ret.findViewById(R.id.SignUp);

		// This is the same preferences file that SlingShotServerAPIV1 reads the user name and
		// password from.
		prefs = mActivity.getSharedPreferences("SQSSPreferences", Context.MODE_PRIVATE);
		// Only a stored true flag pre-fills the fields; with no stored flag, both fields keep
		// whatever the layout gives them.
		if (prefs.getBoolean("rememberMe", false)) {
			userNameEditText.setText(prefs.getString("username", ""));
			passwordEditText.setText(prefs.getString("w", ""));
			// Both branches call toggleRememberMe so that the field and the two images agree each
			// time the view is created.
			toggleRememberMe(true);
		} else {
			toggleRememberMe(false);
		}

		rememberMeSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap flips the current state, so two taps restore the original flag without
				// touching the preferences.
				toggleRememberMe(!rememberMe);
			}
		});

		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});

		forgotPasswordText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passing true pushes "login" to the front of the back stack before the
				// forgot-password screen is shown; the typed email is then copied into that
				// screen.
				mActivity.npknfm.showFragmentHideOthers("forgot_password", true);
				((ForgotPasswordFragment) mActivity.forgotPasswordFragment).prepopulateEmailField(userNameEditText.getText().toString());
			}
		});

		signUpText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The sign-up screen is also opened with the back stack, so this screen is
				// remembered behind it.
				mActivity.npknfm.showFragmentHideOthers("signup", true);
			}
		});

		return ret;
	}

	private void toggleRememberMe(boolean on) {
		rememberMe = on;
		// Exactly one of the two images is visible: on gives ToggleRememberMeOn VISIBLE and
		// ToggleRememberMeOff GONE.
		ivToggleOn.setVisibility(on ? View.VISIBLE : View.GONE);
		ivToggleOff.setVisibility(on ? View.GONE : View.VISIBLE);
	}

	/**
	 * Checks the fields, keeps or forgets the credentials as remember me says, then sends them
	 * with ANDROID_ID as the device id.
	 */
	private void login() {
		String userName = userNameEditText.getText().toString().trim();
		String password = passwordEditText.getText().toString();
		// The first empty field shows its dialog and returns, so the preferences are not touched
		// and no request is sent.
		if (userName.length() == 0) {
			mActivity.buildAndDisplaySimpleNotificationDialog(getResources().getString(R.string.error_login_noEmailAddressProvided));
			return;
		}
		if (password.length() == 0) {
			mActivity.buildAndDisplaySimpleNotificationDialog(getResources().getString(R.string.error_login_noPasswordProvided));
			return;
		}
		// Credentials are written before the network check, so they are saved or cleared even when
		// the device turns out to be offline; commit writes synchronously.
		if (rememberMe) {
			prefs.edit().putBoolean("rememberMe", true).putString("username", userName).putString("w", password).commit();
		} else {
			// Turning remember me off also deletes any earlier saved user name and password, not
			// only the flag.
			prefs.edit().putBoolean("rememberMe", false).remove("username").remove("w").commit();
		}

		SlingShotController uc = mActivity.getSlingshotControllerInstance();
		// When offline, only the no-network dialog is shown and authAsync is never called.
		if (!uc.isNetworkOnline()) {
			mActivity.buildAndDisplaySimpleNotificationDialog(getResources().getString(R.string.error_no_network_connection));
		} else {
			// The ANDROID_ID setting is read on each login and sent as the device id.
			String deviceId = android.provider.Settings.Secure.getString(mActivity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			uc.authAsync(userName, password, deviceId);
		}
	}

	/**
	 * Empties both fields but leaves the saved preferences and the remember-me flag unchanged.
	 */
	public void clearFields() {
		userNameEditText.setText("");
		passwordEditText.setText("");
	}
}
