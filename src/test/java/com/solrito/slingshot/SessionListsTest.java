/*
 * Robolectric tests for the account screen's scheduled and past session lists, the server-built
 * invite email, and the settings switches. Each list test seeds a user and sessions in the stub
 * Backend and Sessions before logging in. It then opens the account screen and idles before
 * showing the list, since the lists are filled from data the app loads. The list helper reads a
 * container view from a fragment keyed in activity.npknfm.
 */
package com.solrito.slingshot;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import stubs.Backend;
import stubs.Sessions;

import static com.solrito.slingshot.AccountsTest.clickDialogButton;
import static com.solrito.slingshot.AccountsTest.loggedIn;
import static com.solrito.slingshot.AccountsTest.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(Start.Host.class)
public class SessionListsTest {

	/**
	 * One hour in milliseconds, used to place seeded sessions relative to now.
	 */
	private static final long HOUR = 3600000L;

	/**
	 * The keyed fragment must already have a view, because the result is used without a null
	 * check.
	 */
	private static LinearLayout list(MainActivity activity, String key, int id) {
		return (LinearLayout) activity.npknfm.getFragment(key).getView().findViewById(id);
	}

	@Test
	public void scheduledSessionsAreListedAndOneCanBeCancelled() throws Exception {
		Backend.addUser("Nia", "Node", "nia@example.com", "secret1", true);
		// Two sessions are seeded one and two days ahead, so the earlier one is expected as the
		// first cell.
		String keep = Sessions.seed("nia@example.com", "Standup", System.currentTimeMillis() + 24 * HOUR, 30);
		String drop = Sessions.seed("nia@example.com", "Review", System.currentTimeMillis() + 48 * HOUR, 60);
		MainActivity activity = loggedIn("nia@example.com");
		show(activity, R.id.AccountActionButton, "account");
		Start.idle(1500);
		show(activity, R.id.ScheduledSessions, "scheduled_sessions_fragment");
		LinearLayout cells = list(activity, "scheduled_sessions_fragment", R.id.ScheduledSessionsContainer);
		assertEquals(2, cells.getChildCount());
		// Each cell label reads the session name, " - ", then the session id.
		assertEquals("Standup - " + keep, ((TextView) cells.getChildAt(0).findViewById(R.id.ScheduledSessionName)).getText().toString());

		cells.getChildAt(1).performClick();
		// Confirming cancels the tapped second session: one cell remains, and a toast names the
		// cancelled id.
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		Start.idle(1500);
		assertEquals(1, cells.getChildCount());
		assertEquals("The session " + drop + " has been cancelled.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void inviteEmailComesFromTheServer() throws Exception {
		Backend.addUser("Oz", "Opt", "oz@example.com", "secret1", true);
		String id = Sessions.seed("oz@example.com", "Planning", System.currentTimeMillis() + 24 * HOUR, 30);
		MainActivity activity = loggedIn("oz@example.com");
		show(activity, R.id.AccountActionButton, "account");
		Start.idle(1500);
		show(activity, R.id.ScheduledSessions, "scheduled_sessions_fragment");
		// The image view in a scheduled cell requests the invite email, which is started from the
		// application context rather than the activity.
		list(activity, "scheduled_sessions_fragment", R.id.ScheduledSessionsContainer).getChildAt(0).findViewById(R.id.iMageView).performClick();
		Start.idle(1500);

		Intent mail = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto:", mail.getDataString());
		// The subject format is "Invitation: name (id)", and the HTML body must contain the join
		// deep link.
		assertEquals("Invitation: Planning (" + id + ")", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_HTML_TEXT).contains("slingshot://joinsession?sid=" + id));
	}

	@Test
	public void pastSessionsShowNameIdAndGuests() throws Exception {
		Backend.addUser("Pia", "Port", "pia@example.com", "secret1", true);
		// A null start time seeds a past session. Its extra information line must begin with a
		// guest count of three.
		String id = Sessions.seed("pia@example.com", "Retro", null, 45);
		MainActivity activity = loggedIn("pia@example.com");
		show(activity, R.id.AccountActionButton, "account");
		Start.idle(1500);
		show(activity, R.id.PastSessions, "past_sessions_fragment");
		LinearLayout cells = list(activity, "past_sessions_fragment", R.id.PastSessionsContainer);
		assertEquals(1, cells.getChildCount());
		assertEquals("Retro - " + id, ((TextView) cells.getChildAt(0).findViewById(R.id.PastSessionName)).getText().toString());
		assertTrue(((TextView) cells.getChildAt(0).findViewById(R.id.PastSessionAdditionalInformation)).getText().toString().startsWith("3 Guests, "));
	}

	@Test
	public void settingsSwitchesAreSavedToPrefs() throws Exception {
		MainActivity activity = Start.launch().get();
		View settings = show(activity, R.id.SettingsButton, "settings_fragment");
		CheckedTextView tone = (CheckedTextView) settings.findViewById(R.id.PlayToneOnUserJoin);
		// The join tone starts checked. The three clicks flip the tone, auto-mute and hide-webcam
		// switches, and each change is written at once.
		assertTrue(tone.isChecked());
		tone.performClick();
		settings.findViewById(R.id.AutoMuteSelfWhenJoining).performClick();
		settings.findViewById(R.id.HideSharedWebcams).performClick();

		// The switches are stored in the SQSSPreferences file; mode 0 is MODE_PRIVATE.
		SharedPreferences prefs = activity.getSharedPreferences("SQSSPreferences", 0);
		assertTrue(!tone.isChecked());
		assertEquals(false, prefs.getBoolean("PlayToneOnJoin", true));
		assertEquals(true, prefs.getBoolean("AutoMuteSelf", false));
		assertEquals(true, prefs.getBoolean("HideVideoCams", false));
		// A fresh launch must read the saved auto-mute value back into the settings screen.
		assertTrue(((CheckedTextView) Start.launch().get().npknfm.getFragment("settings_fragment").getView().findViewById(R.id.AutoMuteSelfWhenJoining)).isChecked());
	}
}
