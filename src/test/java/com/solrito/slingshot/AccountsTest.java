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

@RunWith(Start.Host.class)
public class AccountsTest {

	private static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	private static String lastDialogMessage() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	private static View show(MainActivity activity, int buttonId, String key) {
		activity.npknfm.getFragment(activity.npknfm.currentFragmentKey).getView().findViewById(buttonId).performClick();
		assertEquals(key, activity.npknfm.currentFragmentKey);
		return activity.npknfm.getFragment(key).getView();
	}

	@Test
	public void loginWithRememberMeLogsInAndLogsInAgainAtTheNextStart() throws Exception {
		Backend.addUser("Ada", "Lovelace", "ada@example.com", "secret1", true);
		MainActivity activity = Start.launch().get();
		View login = show(activity, R.id.LoginActionButton, "login");
		type(login, R.id.user_name, "ada@example.com");
		type(login, R.id.password, "secret1");
		login.findViewById(R.id.RememberMeSwitch).performClick();
		login.findViewById(R.id.LoginButton).performClick();
		Start.idle(1500);

		assertTrue(activity.getSlingshotControllerInstance().isAuthed());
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
}
