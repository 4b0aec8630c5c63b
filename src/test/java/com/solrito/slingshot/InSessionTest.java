/*
 * Robolectric tests that drive the in-session screens of MainActivity. Each test first joins a
 * seeded running session as a guest through SessionsTest.joinAsGuest, then clicks views on the
 * fragments kept by activity.npknfm. It checks the outcome in two places: the views themselves and
 * the stub NativeLayer and Backend state. NativeLayer helpers such as join, chatFrom, editFrom,
 * cameraFrom and share inject events from remote clients. Start.idle is called with a millisecond
 * count after each step that expects queued work, before anything is asserted. The static helpers
 * screen, chatCells, chimes and layers only read views or shadow state.
 */
package com.solrito.slingshot;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrito.slingshot.customviews.SSChatView;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.NativeLayer;

import static com.solrito.slingshot.AccountsTest.lastDialogMessage;
import static com.solrito.slingshot.AccountsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(Start.Host.class)
public class InSessionTest {

	/**
	 * Looks up a fragment by its key and returns its root view. Callers call findViewById on the
	 * result at once, so the keyed fragment must already have been shown and have created its
	 * view.
	 */
	private static View screen(MainActivity activity, String key) {
		return activity.npknfm.getFragment(key).getView();
	}

	/**
	 * Container on the chat screen with one child per message, so its child count is the number of
	 * messages shown.
	 */
	private static LinearLayout chatCells(MainActivity activity) {
		return (LinearLayout) screen(activity, "chat").findViewById(R.id.ChatViewContent);
	}

	@Test
	public void chatIsRelayedAndOthersShowOnTheLeftWithABadge() throws Exception {
		// Every test in this class starts from the main session screen that a guest join leaves
		// behind.
		MainActivity activity = SessionsTest.joinAsGuest("chat.owner@example.com");
		screen(activity, "main_session").findViewById(R.id.ChatCell).performClick();
		Start.idle(500);
		assertEquals("chat", activity.npknfm.currentFragmentKey);
		View chat = screen(activity, "chat");
		// Sending while the compose field is still empty must add no cell, which the zero count
		// below checks.
		chat.findViewById(R.id.SendMessageButton).performClick();
		Start.idle(300);
		assertEquals(0, chatCells(activity).getChildCount());

		type(chat, R.id.ChatComposeContent, "hello all");
		chat.findViewById(R.id.SendMessageButton).performClick();
		Start.idle(500);
		assertEquals(1, chatCells(activity).getChildCount());
		assertEquals("hello all", ((EditText) chatCells(activity).getChildAt(0).findViewById(R.id.ChatMessageText)).getText().toString());
		// A message from the local user has no name view at all, so the lookup returns null; this
		// tells its cell apart from another client's cell, which carries a name.
		assertEquals(null, chatCells(activity).getChildAt(0).findViewById(R.id.ChatMessageNameText));

		// Chat is hidden before the remote message arrives, so the message counts as unread and
		// raises the badge on the session screen.
		chat.findViewById(R.id.HideChatFragment).performClick();
		Start.idle(500);
		// The remote client joins first, so the message below has a sender whose display name
		// shows in the second cell.
		NativeLayer.join(NativeLayer.client("424242", "Olive", true, false, false));
		NativeLayer.chatFrom("424242", "hi visitor");
		Start.idle(500);
		assertEquals(2, chatCells(activity).getChildCount());
		assertEquals("Olive", ((TextView) chatCells(activity).getChildAt(1).findViewById(R.id.ChatMessageNameText)).getText().toString());
		assertEquals("1", ((TextView) screen(activity, "main_session").findViewById(R.id.VideoViewChatBadgeCount)).getText().toString());
		// Timestamps are relative. Advancing the main looper clock by six seconds lets the label
		// refresh without any real waiting, and the label must then read "5 s".
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
		assertEquals("5 s", ((TextView) chatCells(activity).getChildAt(1).findViewById(R.id.ChatMessageTimestamp)).getText().toString());
	}

	@Test
	public void meetingMinutesAreKeptByTheServer() throws Exception {
		MainActivity activity = SessionsTest.joinAsGuest("minutes.owner@example.com");
		screen(activity, "main_session").findViewById(R.id.MeetingMinutesCell).performClick();
		Start.idle(500);
		assertEquals("meeting_minutes", activity.npknfm.currentFragmentKey);
		// Each local edit in the minutes field must reach the stub server, whose document text is
		// compared after every idle.
		EditText content = (EditText) screen(activity, "meeting_minutes").findViewById(R.id.MeetingMinutesContent);
		content.requestFocus();
		content.getText().insert(0, "Agenda");
		Start.idle(500);
		assertEquals("Agenda", NativeLayer.document.toString());
		// Offset 6 is just past the six letters of "Agenda", so this appends and the text becomes
		// "Agenda: budget".
		content.getText().insert(6, ": budget");
		Start.idle(500);
		assertEquals("Agenda: budget", NativeLayer.document.toString());
		content.setSelection(3);
		// The cursor sits at 3, the end of the range being deleted. Removing 2..3 drops the "e"
		// and leaves "Agnda: budget".
		content.getText().delete(2, 3);
		Start.idle(500);
		assertEquals("Agnda: budget", NativeLayer.document.toString());

		// Offsets 7..13 cover "budget" in "Agnda: budget". The revision reports this range as
		// start 7 with length 6, so it is written "{7, 6}".
		content.setSelection(7, 13);
		screen(activity, "meeting_minutes").findViewById(R.id.MeetingMinutesButtonBold).performClick();
		Start.idle(500);
		assertEquals(6, NativeLayer.lastRevision.getInt("ct"));
		assertTrue(NativeLayer.lastRevision.toString(), NativeLayer.lastRevision.toString().contains("{\"fr\":\"{7, 6}\",\"ul\":\"0\",\"fn\":\"HelveticaNeue-Bold\""));
		// The bold is also applied locally, as a BOLD StyleSpan starting at offset 7.
		android.text.style.StyleSpan bold = content.getText().getSpans(7, 13, android.text.style.StyleSpan.class)[0];
		assertEquals(android.graphics.Typeface.BOLD, bold.getStyle());
		assertEquals(7, content.getText().getSpanStart(bold));

		// Offsets 0..6 cover "Agnda:". Underlining them must not add underline spans to the bold
		// range 7..13, and the revision must carry ul set to 1.
		content.setSelection(0, 6);
		screen(activity, "meeting_minutes").findViewById(R.id.MeetingMinutesButtonUnderline).performClick();
		Start.idle(500);
		assertTrue(NativeLayer.lastRevision.toString(), NativeLayer.lastRevision.toString().contains("\"ul\":\"1\""));
		assertTrue(content.getText().getSpans(0, 6, android.text.style.UnderlineSpan.class).length > 0);
		assertEquals(0, content.getText().getSpans(7, 13, android.text.style.UnderlineSpan.class).length);

		// The email share puts the session id into the subject and the current minutes text into
		// the body.
		screen(activity, "meeting_minutes").findViewById(R.id.ShareMeetingMinutesButton).performClick();
		android.app.Dialog share = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		share.findViewById(R.id.ShareWithEmailButton).performClick();
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals("Slingshot Meeting Minutes: Session " + NativeLayer.sessionId, mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Agnda: budget"));

		// A chat message that arrives while the minutes screen is open still counts toward the
		// badge on the session screen.
		NativeLayer.join(NativeLayer.client("434343", "Pia", true, false, false));
		NativeLayer.chatFrom("434343", "the minutes are open");
		Start.idle(500);
		assertEquals("1", ((TextView) screen(activity, "main_session").findViewById(R.id.VideoViewChatBadgeCount)).getText().toString());

		// Remote edits are applied to the local field. The traced results fit the second and third
		// arguments as the start and length of the replaced text: 0 and 0 insert "X" at the front,
		// and 3 and 4 remove "nda:" from "XAgnda: budget", leaving "XAg budget".
		NativeLayer.editFrom(1, 0, 0, "X", null);
		Start.idle(500);
		assertEquals("XAgnda: budget", content.getText().toString());
		NativeLayer.editFrom(3, 3, 4, "", null);
		Start.idle(500);
		assertEquals("XAg budget", content.getText().toString());
		// This remote revision changes no text; its run attributes give offsets 0..3, which is
		// "XAg", an italic face.
		NativeLayer.editFrom(6, 0, 0, "", new org.json.JSONArray("[{\"fr\":\"{0, 3}\",\"fn\":\"HelveticaNeue-Italic\",\"fs\":\"15\",\"ul\":\"0\"}]"));
		Start.idle(500);
		content.setSelection(content.length());
		// Italic is switched on with the cursor at the end, so the "!" typed next, at offset 10 of
		// "XAg budget!", must carry the italic style.
		screen(activity, "meeting_minutes").findViewById(R.id.MeetingMinutesButtonItalic).performClick();
		content.getText().append("!");
		Start.idle(500);
		assertEquals("XAg budget!", NativeLayer.document.toString());
		int typedStyle = 0;
		// Every StyleSpan over the new character is ORed together, so a bold span spilling onto it
		// would change the sum and fail the ITALIC check.
		for (android.text.style.StyleSpan span : content.getText().getSpans(10, 11, android.text.style.StyleSpan.class)) {
			typedStyle |= span.getStyle();
		}
		assertEquals(android.graphics.Typeface.ITALIC, typedStyle);
		content.setSelection(0, 3);
		// Deleting "XAg", the run that carries the remote italic style, must reach the server as "
		// budget!".
		content.getText().delete(0, 3);
		Start.idle(500);
		assertEquals(" budget!", NativeLayer.document.toString());
	}

	@Test
	public void filesUploadListDownloadAndDelete() throws Exception {
		MainActivity activity = SessionsTest.joinAsGuest("files.owner@example.com");
		// 40000 bytes of letters cycling a to z are written to the cache, so the upload can be
		// compared byte for byte.
		java.io.File source = new java.io.File(activity.getCacheDir(), "notes.txt");
		byte[] bytes = new byte[40000];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) ('a' + i % 26);
		}
		java.nio.file.Files.write(source.toPath(), bytes);
		Uri uri = Uri.fromFile(source);
		// The content resolver returns this cursor for the file URI, supplying the display name
		// and the size the app reads for the picked file.
		org.robolectric.fakes.RoboCursor cursor = new org.robolectric.fakes.RoboCursor();
		cursor.setColumnNames(java.util.Arrays.asList(android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE));
		cursor.setResults(new Object[][] { { "notes.txt", String.valueOf(bytes.length) } });
		shadowOf(activity.getContentResolver()).setCursor(uri, cursor);

		screen(activity, "main_session").findViewById(R.id.AddFilesButton).performClick();
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The picker result is delivered as if the user chose the file; the upload then gets 3000
		// ms to finish.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
		Start.idle(3000);
		assertEquals(1, NativeLayer.files.size());
		// Each entry value is an array whose second element holds the uploaded bytes.
		assertTrue(java.util.Arrays.equals(bytes, (byte[]) NativeLayer.files.values().iterator().next()[1]));
		LinearLayout list = (LinearLayout) screen(activity, "main_session").findViewById(R.id.DocumentsList);
		assertEquals(1, list.getChildCount());
		assertEquals("notes.txt", ((TextView) list.getChildAt(0).findViewById(R.id.FileName)).getText().toString());

		list.getChildAt(0).performClick();
		// Tapping the user's own file opens a dialog, and its negative button deletes the file on
		// the server.
		AccountsTest.clickDialogButton(android.content.DialogInterface.BUTTON_NEGATIVE);
		Start.idle(500);
		assertEquals(0, NativeLayer.files.size());

		NativeLayer.join(NativeLayer.client("616161", "Ivo", true, false, false));
		// A file shared by another client appears in the same list, and tapping it saves the file
		// under its shared name in the public Downloads directory.
		NativeLayer.share("plan.txt", "the plan".getBytes(), "616161");
		Start.idle(500);
		assertEquals(1, list.getChildCount());
		list.getChildAt(0).performClick();
		Start.idle(1500);
		java.io.File downloaded = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), "plan.txt");
		assertEquals("the plan", new String(java.nio.file.Files.readAllBytes(downloaded.toPath())));

		// The same URI now reports 3000000000 bytes, more than Integer.MAX_VALUE. Replaying the
		// earlier picker result must produce the too-large dialog.
		cursor = new org.robolectric.fakes.RoboCursor();
		cursor.setColumnNames(java.util.Arrays.asList(android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE));
		cursor.setResults(new Object[][] { { "huge.bin", String.valueOf(3000000000L) } });
		shadowOf(activity.getContentResolver()).setCursor(uri, cursor);
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
		assertEquals("The file was too large.", lastDialogMessage());
	}

	@Test
	public void muteAndHoldFlipTheirIcons() throws Exception {
		MainActivity activity = SessionsTest.joinAsGuest("mute.owner@example.com");
		View session = screen(activity, "main_session");
		// The starting mute state is read from the session controller, so the test holds whichever
		// state a guest joins with.
		boolean muted = com.solrito.slingshot.network.SSSessionController.getSessionControllerInstance(activity).getAppUser().isMuted;
		int muteOn = session.findViewById(R.id.ToggleMuteOn).getVisibility();
		session.findViewById(R.id.MuteButton).performClick();
		// One click must flip the mute icon, keep the second mute icon in step with it, and invert
		// isMuted on the app user.
		assertTrue(muteOn != session.findViewById(R.id.ToggleMuteOn).getVisibility());
		assertEquals(session.findViewById(R.id.ToggleMuteOn).getVisibility(), session.findViewById(R.id.SSToggleMuteOn).getVisibility());
		assertTrue(!muted == com.solrito.slingshot.network.SSSessionController.getSessionControllerInstance(activity).getAppUser().isMuted);
		Start.idle(300);
		// The m field of client 0 in the stub holds the new state as "1" or "0".
		assertEquals(muted ? "0" : "1", NativeLayer.clients.get(0).get("m"));
		session.findViewById(R.id.MuteButton).performClick();
		Start.idle(300);
		// Two clicks run back to back with no idle in between. After all the toggling, exactly one
		// microphone reader must be open.
		session.findViewById(R.id.MuteButton).performClick();
		session.findViewById(R.id.MuteButton).performClick();
		Start.idle(300);
		assertEquals(1, Start.microphoneReaders());

		// Hold starts off; one click shows the hold icon, and the server sees h as "1".
		assertEquals(View.GONE, session.findViewById(R.id.ToggleHoldOn).getVisibility());
		session.findViewById(R.id.HoldButton).performClick();
		assertEquals(View.VISIBLE, session.findViewById(R.id.ToggleHoldOn).getVisibility());
		Start.idle(300);
		assertEquals("1", NativeLayer.clients.get(0).get("h"));
	}

	@Test
	public void inviteDialogSharesTheSession() throws Exception {
		MainActivity activity = SessionsTest.joinAsGuest("invite.owner@example.com");
		// The email option opens a mailto intent whose subject includes the session id.
		screen(activity, "main_session").findViewById(R.id.ControlViewShareButton).performClick();
		android.app.Dialog invite = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		invite.findViewById(R.id.ShareWithEmail).performClick();
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals("mailto:", mail.getDataString());
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains(NativeLayer.sessionId));

		assertEquals(View.VISIBLE, invite.findViewById(R.id.ShareWithSMS).getVisibility());
		invite.findViewById(R.id.ShareWithSMS).performClick();
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals("smsto:", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").contains("slingshot://joinsession?sid=" + NativeLayer.sessionId));
		invite.findViewById(R.id.ShareWithTwitter).performClick();
		// The next button opens a web intent for a tweet. The last social button shows a toast,
		// because no app for it is installed on the emulated device.
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://twitter.com/intent/tweet?text="));
		invite.findViewById(R.id.ShareWithFacebook).performClick();
		assertEquals("Facebook application not installed on device. Please install to share on Facebook", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

		// Copying the session code puts text containing the session id on the clipboard.
		invite.findViewById(R.id.CopySessionCode).performClick();
		android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
		assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains(NativeLayer.sessionId));
	}

	@Test
	public void joinByPhoneShowsTheNumberAndCode() throws Exception {
		// The session is created by a user set up through proUser, so that user owns it.
		SessionsTest.proUser("Pho", "phone.owner@example.com");
		MainActivity activity = AccountsTest.loggedIn("phone.owner@example.com");
		View create = AccountsTest.show(activity, R.id.btn_create_session, "create_session");
		create.findViewById(R.id.create_session_btn).performClick();
		Start.idle(3000);
		View cell = screen(activity, "main_session").findViewById(R.id.JoinByPhoneCell);
		assertEquals(View.VISIBLE, cell.getVisibility());
		// The toggle reveals the phone details: a fixed number, plus the code stored on the
		// backend session.
		cell.findViewById(R.id.FauxToggleSwitch).performClick();
		assertEquals(View.VISIBLE, cell.findViewById(R.id.JoinByPhone_Info).getVisibility());
		assertEquals("+1 555 0100", ((TextView) cell.findViewById(R.id.JoinByPhone_PhoneNumber)).getText().toString());
		assertEquals(stubs.Backend.session(NativeLayer.sessionId).phoneCode, ((TextView) cell.findViewById(R.id.JoinByPhone_SessionId)).getText().toString());

		// Opening the account screen from a session and cancelling it returns to main_session.
		screen(activity, "main_session").findViewById(R.id.MyAccountButton).performClick();
		assertEquals("account", activity.npknfm.currentFragmentKey);
		screen(activity, "account").findViewById(R.id.CancelButton).performClick();
		assertEquals("main_session", activity.npknfm.currentFragmentKey);
	}

	/**
	 * Every ShadowMediaPlayer created once the create listener is installed. A copy-on-write list
	 * lets chimes iterate over a snapshot while new players are being added.
	 */
	private static final java.util.List<org.robolectric.shadows.ShadowMediaPlayer> players = new java.util.concurrent.CopyOnWriteArrayList<org.robolectric.shadows.ShadowMediaPlayer>();

	/** How many players have started (and maybe finished) the raw sound with this id. */
	private static int chimes(String rawId) {
		// A player counts when its data source is the app's raw resource URI for this id and its
		// state is STARTED or PLAYBACK_COMPLETED. Players that were created but never started are
		// not counted.
		int n = 0;
		for (org.robolectric.shadows.ShadowMediaPlayer player : players) {
			n += org.robolectric.shadows.util.DataSource.toDataSource("android.resource://com.solrito.slingshot/" + rawId).equals(player.getDataSource())
					&& java.util.EnumSet.of(org.robolectric.shadows.ShadowMediaPlayer.State.STARTED, org.robolectric.shadows.ShadowMediaPlayer.State.PLAYBACK_COMPLETED)
							.contains(player.getState()) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void joinChimeFollowsTheSetting() throws Exception {
		// The app is launched first, so the settings click flips the join-tone preference before
		// the guest joins.
		MainActivity activity = Start.launch().get();
		players.clear();
		org.robolectric.shadows.ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		AccountsTest.show(activity, R.id.SettingsButton, "settings_fragment").findViewById(R.id.PlayToneOnUserJoin).performClick();
		activity = SessionsTest.joinAsGuest("chime.owner@example.com");
		NativeLayer.join(NativeLayer.client("515151", "Pat", false, false, false));
		Start.idle(1000);
		// The first joiner must not have started sound id 2131034113.
		assertEquals(0, chimes("2131034113"));
		// Clients at index 1 are removed from the stub list between joins. Kim joins and is
		// removed before any idle, and Lee then joins at index 1.
		NativeLayer.clients.remove(1);
		NativeLayer.join(NativeLayer.client("525252", "Kim", false, false, false));
		NativeLayer.clients.remove(1);
		Start.idle(300);
		NativeLayer.join(NativeLayer.client("535353", "Lee", false, false, false));
		Start.idle(1000);
		// By the time the third client has joined, sound id 2131034112 must have started at least
		// once.
		assertTrue(chimes("2131034112") > 0);
	}

	@Test
	public void lobbyListsUsersAndItsHeaderCollapses() throws Exception {
		MainActivity activity = SessionsTest.joinAsGuest("lobby.owner@example.com");
		View session = screen(activity, "main_session");
		assertEquals(View.VISIBLE, session.findViewById(R.id.ControlsView).getVisibility());
		LinearLayout lobby = (LinearLayout) session.findViewById(R.id.UserLobbyContainer);
		// The lobby starts with one entry, and a joining client adds a second.
		assertEquals(1, lobby.getChildCount());
		NativeLayer.join(NativeLayer.client("717171", "Una", true, false, true));
		Start.idle(1500);
		assertEquals(2, lobby.getChildCount());
		// Each click on the lobby section header toggles the lobby between GONE and VISIBLE.
		session.findViewById(R.id.SectionHeader2).performClick();
		assertEquals(View.GONE, lobby.getVisibility());
		session.findViewById(R.id.SectionHeader2).performClick();
		assertEquals(View.VISIBLE, lobby.getVisibility());
	}

	@Test
	public void incomingStreamFiltersReachTheServer() throws Exception {
		MainActivity activity = SessionsTest.joinAsGuest("filters.owner@example.com");
		View session = screen(activity, "main_session");
		session.findViewById(R.id.SettingsButton).performClick();
		// Each press of the settings button toggles the options modal.
		assertEquals(View.VISIBLE, session.findViewById(R.id.configOptionsModal).getVisibility());
		android.widget.CheckedTextView webcams = (android.widget.CheckedTextView) session.findViewById(R.id.hideWebCams);
		webcams.performClick();
		assertTrue(webcams.isChecked());
		session.findViewById(R.id.SettingsButton).performClick();
		assertEquals(View.GONE, session.findViewById(R.id.configOptionsModal).getVisibility());
		// Closing the modal sends the filter to the server, so disabledStreams[0] becomes 1 for
		// hidden webcams.
		assertEquals(1, NativeLayer.disabledStreams[0]);

		String id = NativeLayer.sessionId;
		session.findViewById(R.id.LeaveSessionButton).performClick();
		AccountsTest.clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
		// After leaving and rejoining the same session, the option is unchecked again, and closing
		// the modal sends 0.
		SessionsTest.joinById(activity, id);
		session.findViewById(R.id.SettingsButton).performClick();
		assertTrue(!webcams.isChecked());
		session.findViewById(R.id.SettingsButton).performClick();
		assertEquals(0, NativeLayer.disabledStreams[0]);
	}

	@Test
	public void chatInTheBackgroundNotifiesAndTheNotificationOpensChat() throws Exception {
		MainActivity activity = SessionsTest.joinAsGuest("notify.owner@example.com");
		NativeLayer.join(NativeLayer.client("818181", "Noa", true, false, false));
		Start.idle(500);
		// A fake process list gives the app background importance, so the incoming chat message is
		// expected to post a notification.
		android.app.ActivityManager.RunningAppProcessInfo background = new android.app.ActivityManager.RunningAppProcessInfo(activity.getPackageName(), 1, null);
		background.importance = android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		shadowOf((android.app.ActivityManager) activity.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setProcesses(java.util.Collections.singletonList(background));
		NativeLayer.chatFrom("818181", "are you there?");
		Start.idle(500);

		android.app.NotificationManager notifications = (android.app.NotificationManager) activity.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		android.app.Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		// The notification's content intent is flagged for chat. Setting it as the activity intent
		// and resuming must open the chat screen.
		Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
		assertTrue(tapped.getBooleanExtra("notificationForChatMessage", false));
		activity.setIntent(tapped);
		activity.onResume();
		Start.idle(500);
		assertEquals("chat", activity.npknfm.currentFragmentKey);
	}

	@Test
	public void cameraTurnsOnSwitchesAndTurnsOff() throws Exception {
		MainActivity activity = SessionsTest.joinAsGuest("camera.owner@example.com");
		View session = screen(activity, "main_session");
		// The current visibility of the camera icon marks the off state, and turning the camera on
		// must change it.
		int off = session.findViewById(R.id.ToggleCameraOn).getVisibility();
		session.findViewById(R.id.CameraControlSwitch).performClick();
		Start.idle(1500);
		assertTrue(off != session.findViewById(R.id.ToggleCameraOn).getVisibility());
		// The camera opened by the video layout lives in the private field camera of
		// SSVideoLayoutView, so reflection is used to reach it.
		java.lang.reflect.Field field = com.solrito.slingshot.customviews.SSVideoLayoutView.class.getDeclaredField("camera");
		field.setAccessible(true);
		android.hardware.Camera camera = (android.hardware.Camera) field.get(session.findViewById(R.id.video_layout));
		int encoded = Start.framesEncoded;
		// Feeding one preview frame through the first callback buffer the app registered must
		// raise Start.framesEncoded.
		shadowOf(camera).invokePreviewCallback(shadowOf(camera).getAddedCallbackBuffers().get(0));
		Start.idle(500);
		assertTrue(Start.framesEncoded > encoded);
		int first = org.robolectric.shadows.ShadowCamera.getLastOpenedCameraId();
		assertEquals(View.VISIBLE, session.findViewById(R.id.SwitchCameras).getVisibility());
		session.findViewById(R.id.SwitchCameras).performClick();
		Start.idle(1500);
		// Switching opens the other camera id: 1 - first turns 0 into 1 and 1 into 0.
		assertEquals(1 - first, org.robolectric.shadows.ShadowCamera.getLastOpenedCameraId());
		session.findViewById(R.id.CameraControlSwitch).performClick();
		Start.idle(500);
		// Turning the camera off again restores the icon visibility seen before it was switched
		// on.
		assertEquals(off, session.findViewById(R.id.ToggleCameraOn).getVisibility());
	}

	/**
	 * Counts SlingshotGLLayer views in the tree depth first. A layer's own children are not
	 * searched, so a layer nested inside another layer is not counted.
	 */
	private static int layers(View view) {
		if (view instanceof com.solrito.slingshot.customviews.SlingshotGLLayer) {
			return 1;
		}
		int n = 0;
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				n += layers(((android.view.ViewGroup) view).getChildAt(i));
			}
		}
		return n;
	}

	@Test
	public void videoLayoutFollowsTheStreamCount() throws Exception {
		MainActivity activity = SessionsTest.joinAsGuest("video.owner@example.com");
		View videoLayout = screen(activity, "main_session").findViewById(R.id.video_layout);
		NativeLayer.join(NativeLayer.client("919191", "Vic", true, false, false));
		// Streams are keyed by client and index: index 0 gives one layer, adding index 1 gives
		// two, and turning index 1 off brings it back to one.
		NativeLayer.cameraFrom("919191", "Vic", 0, true);
		Start.idle(1000);
		assertEquals(1, layers(videoLayout));
		NativeLayer.cameraFrom("919191", "Vic", 1, true);
		Start.idle(1000);
		assertEquals(2, layers(videoLayout));
		NativeLayer.cameraFrom("919191", "Vic", 1, false);
		Start.idle(1000);
		assertEquals(1, layers(videoLayout));
	}
}
