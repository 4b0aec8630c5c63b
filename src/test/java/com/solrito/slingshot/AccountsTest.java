/*
 * Holds the static helpers that both test classes share, along with the login, sign-up,
 * forgot-password and logout tests. show taps a view on whichever screen currentFragmentKey names
 * and asserts which screen comes up. loggedIn launches the app, fills the login form through show
 * and type, and asserts that the controller is authed. Dialog text is read from the newest
 * AlertDialog, so a test has to check each message before the next dialog appears. Every user is
 * created with the password "secret1", the value loggedIn types.
 */
package com.solrito.slingshot;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs under the same Start.Host runner as AccountScreensTest.
 */
@RunWith(Start.Host.class)
public class AccountsTest {

	/**
	 * Sets the text directly, without key events, on the EditText with that id under root.
	 */
	static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	static String lastDialogMessage() {
		// Returns null when no AlertDialog has been shown yet.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	static void clickDialogButton(int which) {
		// Clicks a button of the newest dialog, then idles briefly so its handler can finish
		// before the next assertion.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		Start.idle(50);
	}

	/** Taps a view of the screen shown and returns the screen that it leads to. */
	static View show(MainActivity activity, int buttonId, String key) {
		// The view is looked up on the screen currently shown, so the id must exist in that
		// screen's layout.
		activity.npknfm.getFragment(activity.npknfm.currentFragmentKey).getView().findViewById(buttonId).performClick();
		// Fails at once if the tap led to a different screen than the expected key.
		assertEquals(key, activity.npknfm.currentFragmentKey);
		return activity.npknfm.getFragment(key).getView();
	}

	/** Launches the app and logs in through the login screen. */
	static MainActivity loggedIn(String email) throws Exception {
		// The default login leaves remember me off.
		return loggedIn(email, false);
	}

	static MainActivity loggedIn(String email, boolean rememberMe) throws Exception {
		// Each call launches a fresh activity, so a test can hold several.
		MainActivity activity = Start.launch().get();
		View login = show(activity, R.id.LoginActionButton, "login");
		type(login, R.id.user_name, email);
		type(login, R.id.password, "secret1");
		if (rememberMe) {
			// One tap flips the switch; it starts off unless earlier credentials were remembered
			// in the preferences.
			login.findViewById(R.id.RememberMeSwitch).performClick();
		}
		login.findViewById(R.id.LoginButton).performClick();
		// Waits for the asynchronous login, then requires the controller to be authed.
		Start.idle(1500);
		assertTrue(activity.getSlingshotControllerInstance().isAuthed());
		return activity;
	}

	@Test
	public void loginWithRememberMeLogsInAndLogsInAgainAtTheNextStart() throws Exception {
		Backend.addUser("Ada", "Lovelace", "ada@example.com", "secret1", true);
		MainActivity activity = loggedIn("ada@example.com", true);
		assertEquals("session", activity.npknfm.currentFragmentKey);
		View session = activity.npknfm.getFragment("session").getView();
		assertEquals(View.VISIBLE, session.findViewById(R.id.AccountActionButton).getVisibility());
		assertEquals(View.GONE, session.findViewById(R.id.LoginActionButton).getVisibility());
		SharedPreferences prefs = activity.getSharedPreferences("SQSSPreferences", 0);
		assertEquals("ada@example.com", prefs.getString("username", null));

		MainActivity next = Start.launch().get();
		Start.idle(1500);
		assertTrue(next.getSlingshotControllerInstance().isAuthed());
	}

	@Test
	public void loginMistakesShowTheirMessages() throws Exception {
		Backend.addUser("Bob", "Byte", "bob@example.com", "secret1", true);
		MainActivity activity = Start.launch().get();
		View login = show(activity, R.id.LoginActionButton, "login");
		login.findViewById(R.id.LoginButton).performClick();
		assertEquals(activity.getString(R.string.error_login_noEmailAddressProvided), lastDialogMessage());
		type(login, R.id.user_name, "bob@example.com");
		login.findViewById(R.id.LoginButton).performClick();
		assertEquals(activity.getString(R.string.error_login_noPasswordProvided), lastDialogMessage());

		type(login, R.id.password, "wrong");
		login.findViewById(R.id.LoginButton).performClick();
		Start.idle(1500);
		assertEquals("The email or password you entered is incorrect.", lastDialogMessage());
		// A rejected password must not leave the controller authed.
		assertTrue(!activity.getSlingshotControllerInstance().isAuthed());
	}

	@Test
	public void signUpMakesTheAccountAndLogsIn() throws Exception {
		MainActivity activity = Start.launch().get();
		show(activity, R.id.LoginActionButton, "login");
		View signup = show(activity, R.id.SignUp, "signup");
		type(signup, R.id.first_name_textbox_edit, "Cy");
		type(signup, R.id.last_name_textbox_edit, "Cipher");
		type(signup, R.id.email_textbox_edit, "cy@example.com");
		type(signup, R.id.password_textbox_edit, "secret1");
		type(signup, R.id.confirm_password_textbox_edit, "secret1");
		Start.idle(100);
		// The sign-up goes to the server, so a longer idle follows before checking.
		signup.findViewById(R.id.SignupButton).performClick();
		Start.idle(2500);

		assertEquals(activity.getString(R.string.alert_signup_successful), lastDialogMessage());
		assertTrue(activity.getSlingshotControllerInstance().isAuthed());
		assertEquals("cy@example.com", activity.getSlingshotControllerInstance().getAppUser().email);
		assertEquals("session", activity.npknfm.currentFragmentKey);
	}

	@Test
	public void signUpMistakes() throws Exception {
		Backend.addUser("Di", "Dot", "di@example.com", "secret1", true);
		MainActivity activity = Start.launch().get();
		show(activity, R.id.LoginActionButton, "login");
		View signup = show(activity, R.id.SignUp, "signup");
		Start.idle(100);
		signup.findViewById(R.id.SignupButton).performClick();
		assertEquals("Required", ((EditText) signup.findViewById(R.id.first_name_textbox_edit)).getError().toString());
		// No dialog means the empty form was stopped locally and nothing was sent.
		assertEquals(null, ShadowAlertDialog.getLatestDialog());

		type(signup, R.id.first_name_textbox_edit, "Di");
		type(signup, R.id.last_name_textbox_edit, "Dot");
		type(signup, R.id.email_textbox_edit, "not an email");
		type(signup, R.id.password_textbox_edit, "secret1");
		type(signup, R.id.confirm_password_textbox_edit, "secret1");
		signup.findViewById(R.id.SignupButton).performClick();
		assertTrue(((EditText) signup.findViewById(R.id.email_textbox_edit)).getError() != null);

		type(signup, R.id.email_textbox_edit, "di@example.com");
		signup.findViewById(R.id.SignupButton).performClick();
		Start.idle(1500);
		assertEquals("The username di@example.com is already in use.", lastDialogMessage());

		type(signup, R.id.email_textbox_edit, "di2@example.com");
		type(signup, R.id.confirm_password_textbox_edit, "other1");
		signup.findViewById(R.id.SignupButton).performClick();
		Start.idle(2000);
		assertEquals("The password confirmation does not match.", lastDialogMessage());
		assertTrue(!activity.getSlingshotControllerInstance().isAuthed());
	}

	@Test
	public void forgotPasswordSendsTheRequest() throws Exception {
		Backend.addUser("Ed", "Edge", "ed@example.com", "secret1", true);
		MainActivity activity = Start.launch().get();
		View login = show(activity, R.id.LoginActionButton, "login");
		type(login, R.id.user_name, "ed@example.com");
		View forgot = show(activity, R.id.ForgotPassword, "forgot_password");
		assertEquals("ed@example.com", ((EditText) forgot.findViewById(R.id.EmailEditText)).getText().toString());
		forgot.findViewById(R.id.ResetPasswordBtn).performClick();
		Start.idle(1500);
		assertEquals("A password request email will be sent momentarily", lastDialogMessage());

		type(forgot, R.id.EmailEditText, "nobody@example.com");
		forgot.findViewById(R.id.ResetPasswordBtn).performClick();
		Start.idle(1500);
		assertEquals("We couldn't find an account with that email address.", lastDialogMessage());

		type(forgot, R.id.EmailEditText, "");
		forgot.findViewById(R.id.ResetPasswordBtn).performClick();
		// The empty field is rejected before any request is sent, so no idle is needed.
		assertEquals("Required", ((EditText) forgot.findViewById(R.id.EmailEditText)).getError().toString());
	}

	@Test
	public void logoutReturnsToGuest() throws Exception {
		Backend.addUser("Flo", "Flux", "flo@example.com", "secret1", true);
		MainActivity activity = loggedIn("flo@example.com", true);
		// The login view is captured while it still exists, so its field can be checked after
		// logout.
		View login = activity.npknfm.getFragment("login").getView();
		View account = show(activity, R.id.AccountActionButton, "account");
		account.findViewById(R.id.LogoutButton).performClick();

		assertTrue(!activity.getSlingshotControllerInstance().isAuthed());
		assertEquals("session", activity.npknfm.currentFragmentKey);
		assertEquals(View.VISIBLE, activity.npknfm.getFragment("session").getView().findViewById(R.id.LoginActionButton).getVisibility());
		assertEquals("", ((EditText) login.findViewById(R.id.user_name)).getText().toString());
		// getAll() must be empty, so the stored flag and every other preference key have to be
		// removed, not only the credentials.
		assertTrue(activity.getSharedPreferences("SQSSPreferences", 0).getAll().isEmpty());
	}
}
