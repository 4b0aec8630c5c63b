/*
 * Robolectric tests for joining, creating, scheduling and leaving sessions from MainActivity, run
 * against the stub Backend, Sessions and NativeLayer. The static helpers joinAsGuest, joinById,
 * assertInSession and proUser are also called by the other test classes. joinAsGuest seeds a
 * running session, joins it through the join screen, and checks that the app reached main_session
 * with the same id the native layer holds. Tests that change shared static stub state restore it
 * in finally, and the scheduling tests pick dates and times through the app's own picker dialogs.
 */
package com.solrito.slingshot;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.Backend;
import stubs.NativeLayer;
import stubs.Sessions;

import static com.solrito.slingshot.AccountsTest.clickDialogButton;
import static com.solrito.slingshot.AccountsTest.lastDialogMessage;
import static com.solrito.slingshot.AccountsTest.loggedIn;
import static com.solrito.slingshot.AccountsTest.show;
import static com.solrito.slingshot.AccountsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(Start.Host.class)
public class SessionsTest {

	private static final long HOUR = 3600000L;

	/**
	 * A join counts as done only when all three agree: the current fragment key,
	 * NativeLayer.sessionId, and the session id label on screen.
	 */
	static void assertInSession(MainActivity activity, String sessionId) {
		assertEquals("main_session", activity.npknfm.currentFragmentKey);
		assertEquals(sessionId, NativeLayer.sessionId);
		View session = activity.npknfm.getFragment("main_session").getView();
		assertTrue(((TextView) session.findViewById(R.id.VideoViewSessionIdText)).getText().toString().contains(sessionId));
	}

	/** Launches the app and joins a running session of owner's as a guest. */
	static MainActivity joinAsGuest(String owner) throws Exception {
		Backend.addUser("Owner", "Host", owner, "secret1", true);
		// The session started half an hour ago and runs for 60, so it is in progress when the
		// guest joins.
		String id = Sessions.seed(owner, "Daily", System.currentTimeMillis() - HOUR / 2, 60);
		MainActivity activity = Start.launch().get();
		// The id is typed in lower case but must still reach the seeded id, so the join does not
		// depend on letter case.
		joinById(activity, id.toLowerCase());
		assertInSession(activity, id);
		return activity;
	}

	/** Joins a session by its id from the session screen, as the guest "Visitor". */
	static void joinById(MainActivity activity, String id) {
		View join = show(activity, R.id.btn_join_session, "join_session");
		type(join, R.id.session_num_edit, id);
		type(join, R.id.SessionDisplayName, "Visitor");
		join.findViewById(R.id.join_session_btn).performClick();
		// Joining gets 2500 ms for the lookup and connect before callers assert.
		Start.idle(2500);
	}

	@Test
	public void guestJoinsBySessionId() throws Exception {
		joinAsGuest("quin@example.com");
	}

	/** A user on the Pro plan with a card on file. */
	static void proUser(String first, String email) throws Exception {
		Backend.addUser(first, "Tester", email, "secret1", true);
		// Billing entries put a card on file for the account, and planId is set to 3.
		Backend.usersByEmail.get(email).billing.put("stripe_token", "tok_on_file");
		Backend.usersByEmail.get(email).billing.put("payment_method", "STRIPE");
		Backend.usersByEmail.get(email).planId = 3;
	}

	@Test
	public void joinMistakesAndTheNotScheduledRetry() throws Exception {
		Backend.addUser("Rae", "Ring", "rae@example.com", "secret1", true);
		String later = Sessions.seed("rae@example.com", "Later", System.currentTimeMillis() + 5 * HOUR, 60);
		Backend.session(later).password = "fig-3";
		MainActivity activity = Start.launch().get();
		View join = show(activity, R.id.btn_join_session, "join_session");
		join.findViewById(R.id.join_session_btn).performClick();
		// An empty session id is rejected locally with "Required" before any request is made.
		assertEquals("Required", ((EditText) join.findViewById(R.id.session_num_edit)).getError().toString());

		type(join, R.id.session_num_edit, "9Z9Z9Z");
		type(join, R.id.SessionDisplayName, "Visitor");
		join.findViewById(R.id.join_session_btn).performClick();
		Start.idle(1500);
		assertEquals("The session ID you entered could not be found.", lastDialogMessage());

		// Moving focus away from the id field starts a lookup of the session, and the idle lets it
		// finish before the password is typed.
		join.findViewById(R.id.session_num_edit).requestFocus();
		type(join, R.id.session_num_edit, later);
		join.findViewById(R.id.SessionDisplayName).requestFocus();
		Start.idle(1500);
		type(join, R.id.SessionPassword, "fig-3");
		join.findViewById(R.id.join_session_btn).performClick();
		Start.idle(1500);
		// The session starts five hours from now, so the app warns that it is not scheduled;
		// confirming joins it anyway.
		assertTrue(lastDialogMessage().contains("not scheduled"));
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		Start.idle(2500);
		assertInSession(activity, later);
	}

	@Test
	public void aPasswordIsAskedForWhenTheSessionHasOne() throws Exception {
		Backend.addUser("Sam", "Sum", "sam@example.com", "secret1", true);
		String id = Sessions.seed("sam@example.com", "Locked", System.currentTimeMillis() - HOUR / 2, 60);
		Backend.session(id).password = "open sesame";
		MainActivity activity = Start.launch().get();
		View join = show(activity, R.id.btn_join_session, "join_session");
		EditText sessionField = (EditText) join.findViewById(R.id.session_num_edit);
		sessionField.requestFocus();
		type(join, R.id.session_num_edit, id);
		type(join, R.id.SessionDisplayName, "Visitor");
		join.findViewById(R.id.SessionDisplayName).requestFocus();
		Start.idle(1500);
		// Once the id field loses focus and the lookup returns, the password field is shown for a
		// session that has a password.
		assertEquals(View.VISIBLE, join.findViewById(R.id.SessionPassword).getVisibility());

		join.findViewById(R.id.join_session_btn).performClick();
		// An empty password is rejected locally. A wrong one comes back from the server as an
		// error dialog, and the right one joins.
		assertEquals("Required", ((EditText) join.findViewById(R.id.SessionPassword)).getError().toString());
		type(join, R.id.SessionPassword, "wrong");
		join.findViewById(R.id.join_session_btn).performClick();
		Start.idle(1500);
		assertEquals("The session password you entered is incorrect.", lastDialogMessage());
		type(join, R.id.SessionPassword, "open sesame");
		join.findViewById(R.id.join_session_btn).performClick();
		Start.idle(2500);
		assertInSession(activity, id);
	}

	@Test
	public void deepLinkJoinsWhileRunning() throws Exception {
		Backend.addUser("Tia", "Tick", "tia@example.com", "secret1", true);
		String id = Sessions.seed("tia@example.com", "Linked", System.currentTimeMillis() - HOUR / 2, 60);
		MainActivity activity = Start.launch().get();
		// The Wi-Fi MAC address is set to null, so the deep-link join runs without one.
		shadowOf(((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()).setMacAddress(null);
		// The link carries the session id and the display name as query parameters, and it is
		// delivered to the already-running activity.
		activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("slingshot://joinsession?sid=" + id + "&name=Linda")));
		Start.idle(2500);
		assertInSession(activity, id);
	}

	@Test
	public void recentAndUpcomingListFillsTheId() throws Exception {
		Backend.addUser("Uma", "Unit", "uma@example.com", "secret1", true);
		MainActivity activity = loggedIn("uma@example.com");
		View join = show(activity, R.id.btn_join_session, "join_session");
		join.findViewById(R.id.ScheduledSessionButton).performClick();
		Start.idle(1500);
		// With no sessions, the button shows only a toast. After seeding one, the dialog lists two
		// children, and tapping the one at index 1 fills its id into the join field.
		assertEquals("No recent or upcoming sessions found.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

		String id = Sessions.seed("uma@example.com", "Soon", System.currentTimeMillis() + 2 * HOUR, 30);
		join.findViewById(R.id.ScheduledSessionButton).performClick();
		Start.idle(1500);
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		android.widget.LinearLayout cells = (android.widget.LinearLayout) dialog.findViewById(R.id.ScheduledSessionModalContainer);
		assertEquals(2, cells.getChildCount());
		cells.getChildAt(1).performClick();
		assertEquals(id, ((EditText) join.findViewById(R.id.session_num_edit)).getText().toString());
	}

	@Test
	public void createSessionStartsNowAndJoinsIt() throws Exception {
		proUser("Val", "val@example.com");
		MainActivity activity = loggedIn("val@example.com");
		View create = show(activity, R.id.btn_create_session, "create_session");
		type(create, R.id.SessionName, "Kickoff");
		create.findViewById(R.id.create_session_btn).performClick();
		// Creating joins the new session at once; its id is read from the native layer and checked
		// against the name stored on the backend.
		Start.idle(3000);
		String id = NativeLayer.sessionId;
		assertEquals("Kickoff", Backend.session(id).name);
		assertInSession(activity, id);
	}

	@Test
	public void createSessionGates() throws Exception {
		Backend.addUser("Wes", "Wire", "wes@example.com", "secret1", false);
		MainActivity activity = loggedIn("wes@example.com");
		View create = show(activity, R.id.btn_create_session, "create_session");
		create.findViewById(R.id.create_session_btn).performClick();
		Start.idle(1500);
		// An unverified user gets a dialog; its positive button resends the verification email.
		assertEquals(activity.getString(R.string.error_create_session_needs_verified_user), lastDialogMessage());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		Start.idle(1500);
		assertEquals("Verification email has been resent.", lastDialogMessage());

		// Once verified, the user is sent to the plans screen, where the trial option is offered.
		Backend.usersByEmail.get("wes@example.com").verified = true;
		create.findViewById(R.id.create_session_btn).performClick();
		Start.idle(1500);
		assertEquals("subscriptions_fragment", activity.npknfm.currentFragmentKey);
		View plans = activity.npknfm.getFragment("subscriptions_fragment").getView();
		assertEquals(View.VISIBLE, plans.findViewById(R.id.continue_with_trial_btn).getVisibility());
	}

	@Test
	public void anExpiredTrialAsksForAPlan() throws Exception {
		Backend.addUser("Xia", "Xor", "xia@example.com", "secret1", true);
		Backend.usersByEmail.get("xia@example.com").planId = 1;
		Backend.usersByEmail.get("xia@example.com").trialUsed = true;
		// The trial is still live at login and is moved into the past only afterwards.
		Backend.usersByEmail.get("xia@example.com").trialEnds = System.currentTimeMillis() + HOUR;
		MainActivity activity = loggedIn("xia@example.com");
		Backend.usersByEmail.get("xia@example.com").trialEnds = System.currentTimeMillis() - HOUR;
		View create = show(activity, R.id.btn_create_session, "create_session");
		create.findViewById(R.id.create_session_btn).performClick();
		Start.idle(1500);
		// The first attempt gets a dialog and stays on create_session. After logging in again, the
		// app routes to the plans screen with the expired-trial header.
		assertTrue(lastDialogMessage(), lastDialogMessage().startsWith("Your account has no active plan or trial."));
		assertEquals("create_session", activity.npknfm.currentFragmentKey);

		activity = loggedIn("xia@example.com");
		create = show(activity, R.id.btn_create_session, "create_session");
		create.findViewById(R.id.create_session_btn).performClick();
		Start.idle(1500);
		assertEquals("subscriptions_fragment", activity.npknfm.currentFragmentKey);
		View plans = activity.npknfm.getFragment("subscriptions_fragment").getView();
		assertEquals(View.VISIBLE, plans.findViewById(R.id.TrialExpiredLabel).getVisibility());
		assertEquals(activity.getString(R.string.trial_expired_select_plan_header), ((TextView) plans.findViewById(R.id.TrialExpiredLabel)).getText().toString());
	}

	@Test
	public void aRunningSessionIsOfferedWhenThePlanAllowsNoMore() throws Exception {
		proUser("Yul", "yul@example.com");
		// planId is changed to 2. The first create succeeds; after leaving, a second create offers
		// to rejoin the first session instead.
		Backend.usersByEmail.get("yul@example.com").planId = 2;
		MainActivity activity = loggedIn("yul@example.com");
		View create = show(activity, R.id.btn_create_session, "create_session");
		create.findViewById(R.id.create_session_btn).performClick();
		Start.idle(3000);
		String first = NativeLayer.sessionId;
		activity.npknfm.getFragment("main_session").getView().findViewById(R.id.LeaveSessionButton).performClick();
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		Start.idle(500);

		create = show(activity, R.id.btn_create_session, "create_session");
		create.findViewById(R.id.create_session_btn).performClick();
		Start.idle(1500);
		assertTrue(lastDialogMessage().startsWith("Would you like to join the currently active session"));
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		Start.idle(2500);
		assertInSession(activity, first);
	}

	@Test
	public void leaveSessionReturnsToTheSessionScreen() throws Exception {
		MainActivity activity = joinAsGuest("zed@example.com");
		activity.npknfm.getFragment("main_session").getView().findViewById(R.id.LeaveSessionButton).performClick();
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		Start.idle(500);
		// Leaving clears the native session id, returns to the session screen and resets inSession
		// on the controller.
		assertEquals(null, NativeLayer.sessionId);
		assertEquals("session", activity.npknfm.currentFragmentKey);
		assertTrue(!activity.getSlingshotControllerInstance().inSession);
	}

	@Test
	public void remindMeOnAnOfferedUpdateJoinsTheNewSession() throws Exception {
		proUser("Bea", "bea@example.com");
		MainActivity activity = loggedIn("bea@example.com");
		// latestClientVersion is shared static stub state, so the finally block sets it back to
		// "1.0" for later tests.
		Sessions.latestClientVersion = "2.0";
		try {
			View create = show(activity, R.id.btn_create_session, "create_session");
			create.findViewById(R.id.create_session_btn).performClick();
			Start.idle(1500);
			assertEquals("Version 2.0 is available.", lastDialogMessage());
			// The negative button on the update dialog goes on to create and join the session.
			clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
			Start.idle(2500);
			String made = null;
			for (Backend.Session s : Backend.sessions.values()) {
				// The loop keeps the id of the last session owned by this user that the iteration
				// reaches.
				made = s.ownerId == Backend.usersByEmail.get("bea@example.com").id ? s.id : made;
			}
			assertInSession(activity, made);
		} finally {
			Sessions.latestClientVersion = "1.0";
		}
	}

	/**
	 * Opens the time dialog behind the given view and sets the hour, with minute 0, before
	 * pressing OK.
	 */
	private static void pickTime(View create, int id, int hour) {
		create.findViewById(id).performClick();
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		android.widget.TimePicker picker = (android.widget.TimePicker) dialog.findViewById(R.id.timePicker);
		picker.setHour(hour);
		picker.setMinute(0);
		dialog.findViewById(R.id.okayButton).performClick();
	}

	/**
	 * Sets the date through the picker in the date dialog and then dismisses it, so the form must
	 * take the picked date when the dialog is dismissed.
	 */
	private static void pickDate(View create, int daysAhead) {
		java.util.Calendar day = java.util.Calendar.getInstance();
		day.add(java.util.Calendar.DAY_OF_MONTH, daysAhead);
		create.findViewById(R.id.StartDate).performClick();
		android.app.Dialog dateDialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((android.widget.DatePicker) dateDialog.findViewById(R.id.datePicker)).updateDate(day.get(java.util.Calendar.YEAR),
				day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH));
		dateDialog.dismiss();
		Start.idle(100);
	}

	private static void pickTomorrowAtTen(View create) {
		pickDate(create, 1);
		pickTime(create, R.id.StartTime, 10);
	}

	@Test
	public void scheduleChecksTimesAndConflicts() throws Exception {
		proUser("Ada", "ada.s@example.com");
		MainActivity activity = loggedIn("ada.s@example.com");
		View create = show(activity, R.id.btn_create_session, "create_session");
		type(create, R.id.SessionName, "Board");
		create.findViewById(R.id.ScheduleToggleSwitch).performClick();
		// A date 366 days ahead always lies in the future, so scheduling succeeds without a time
		// being picked.
		pickDate(create, 366);
		create.findViewById(R.id.schedule_session_btn).performClick();
		Start.idle(1500);
		assertTrue(lastDialogMessage(), lastDialogMessage().startsWith("The Session: Board has been scheduled for"));
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);

		create = show(activity, R.id.btn_create_session, "create_session");
		type(create, R.id.SessionName, "Board");
		create.findViewById(R.id.ScheduleToggleSwitch).performClick();
		create.findViewById(R.id.StartTime).performClick();
		EditText typedTime = (EditText) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.editTextTime);
		typedTime.requestFocus();
		// A time is typed as "10.30 AM" and the dialog is then dismissed. The picks that follow
		// set tomorrow at ten, and an end time of 9 is refused because it is before the start.
		typedTime.setText("10.30 AM");
		org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
		pickTomorrowAtTen(create);
		pickTime(create, R.id.EndTime, 9);
		create.findViewById(R.id.schedule_session_btn).performClick();
		assertEquals("The session end time must be later than the start.", lastDialogMessage());

		pickTime(create, R.id.EndTime, 11);
		create.findViewById(R.id.schedule_session_btn).performClick();
		Start.idle(1500);
		assertTrue(lastDialogMessage(), lastDialogMessage().startsWith("The Session: Board has been scheduled for"));
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("session", activity.npknfm.currentFragmentKey);

		create = show(activity, R.id.btn_create_session, "create_session");
		create.findViewById(R.id.ScheduleToggleSwitch).performClick();
		Start.idle(100);
		// After toggling scheduling and idling, the schedule button is visible and the start time
		// field has been laid out with a width above zero.
		assertEquals(View.VISIBLE, create.findViewById(R.id.schedule_session_btn).getVisibility());
		assertTrue(create.findViewById(R.id.StartTime).getWidth() > 0);
		pickTomorrowAtTen(create);
		create.findViewById(R.id.schedule_session_btn).performClick();
		Start.idle(1500);
		// The same tomorrow-at-ten slot conflicts with the session already scheduled. Confirming
		// schedules it anyway.
		assertTrue(lastDialogMessage(), lastDialogMessage().contains("conflicts"));
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		Start.idle(1500);
		assertTrue(lastDialogMessage(), lastDialogMessage().contains("has been scheduled for"));
		// This user must own three sessions: the one a year ahead, tomorrow ten to eleven, and the
		// confirmed conflicting one.
		assertEquals(3, Backend.sessions.size() - countOthers("ada.s@example.com"));
	}

	/**
	 * Counts sessions on the backend owned by anyone but this user, so the test can count only its
	 * own.
	 */
	private static int countOthers(String email) {
		int owner = Backend.usersByEmail.get(email).id, others = 0;
		for (Backend.Session s : Backend.sessions.values()) {
			others += s.ownerId == owner ? 0 : 1;
		}
		return others;
	}
}
