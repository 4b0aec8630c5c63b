/*
 * Hosts the app's screens inside one activity: onCreate looks up each fragment from the layout and
 * registers it under a string key with the NPKNFragmentManager singleton, and navigation then goes
 * through showFragmentHideOthers, showFragment and hideFragment with those keys. As the
 * UserControllerCallbacks target, it receives server results from SlingShotController and hands
 * each one to a fragment, often choosing the fragment by the manager's currentFragmentKey. Deep
 * links arrive in onNewIntent, camera, gallery and file picks in onActivityResult, and joining a
 * session ends in prepareServerConnection, which prepares the session views before calling the
 * native createServerConnection. State is shared through the SlingShotController and
 * SSSessionController singletons and the SQSSPreferences store, so onCreate must have run before
 * any handler that reads npknfm, uc or prefs.
 */
package com.solrito.slingshot;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.solrito.slingshot.customviews.SSLobbyView;
import com.solrito.slingshot.customviews.SSVideoLayoutView;
import com.solrito.slingshot.models.SSSessionFile;
import com.solrito.slingshot.models.SSUser;
import com.solrito.slingshot.nativecallbacks.Connection;
import com.solrito.slingshot.network.SSSessionController;
import com.solrito.slingshot.network.SlingShotController;
import com.solrito.slingshot.network.SlingShotServerAPIV1;
import com.solrito.slingshot.network.UserControllerCallbacks;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * The fragment fields are cast to concrete fragment classes where they are used, so each layout id
 * looked up in onCreate must hold a fragment of the class it is later cast to, or the cast throws
 * ClassCastException.
 */
public class MainActivity extends FragmentActivity implements UserControllerCallbacks{
	/**
	 * The three account modal states are passed to toggleAccountModal, which compares the
	 * requested state with accountModalMode to pick its animations.
	 */
	public static final int ACCOUNT_MODAL_MODE_VISIBLE_ROOT = 0;
	public static final int ACCOUNT_MODAL_MODE_VISIBLE_EDITUSER = 1;
	public static final int ACCOUNT_MODAL_HIDDEN = 2;
	
	/**
	 * Starts as hidden; toggleAccountModal overwrites it with each state it applies, and the root
	 * state reads it to tell whether it is returning from the edit-user screen.
	 */
	public int accountModalMode = ACCOUNT_MODAL_HIDDEN;
	Camera camera;

	EditText sessionPassword;
	EditText sessionID;
	private MediaCodec mediaCodec;
	FileOutputStream fos;
	/**
	 * Opened in onCreate as "SQSSPreferences" in private mode; holds rememberMe, the one-shot
	 * isCreateSessionLogin and isJoinSessionLogin flags and the session options read in
	 * prepareServerConnection, and is wiped entirely by clearAllUserData.
	 */
	SharedPreferences prefs;
	
	boolean desiredSessionRequiresPassword = false;
	/**
	 * The three device strings are filled in onCreate and passed to the native connection in
	 * prepareServerConnection as hardware, OS and app version.
	 */
	String hardwareModel = "";
	String androidVersion = "";
	String appBuildVersion = "";
	String createdSessionPassword;
	
	/**
	 * Read when the user confirms the join dialog: if it holds a non-null "message" entry, that
	 * object's sessionID is used instead of the typed session id.
	 */
	JSONObject mResults = new JSONObject();
	
	Switch togglePhoneInfoSwitch;
		
	/**
	 * Set in onCreate; most methods read this field directly, so they rely on onCreate having run,
	 * while getSlingshotControllerInstance also fetches the singleton on demand if it is still
	 * null.
	 */
	private SlingShotController uc;
	private SSAudioHardwareReceiver audioHardwareReceiver;
	public SlingShotController getSlingshotControllerInstance(){
		if(uc == null){
			uc = SlingShotController.getInstance(this.getBaseContext());
		}
		return uc;
	}

	/**
	 * Keeps the string-keyed fragments; its currentFragmentKey decides back navigation and which
	 * fragment receives several server results.
	 */
	NPKNFragmentManager npknfm;
	Fragment sessionFrag;
	Fragment loginFrag;
	Fragment accountFrag;
	EditAccountFragment editAccountFrag;
	Fragment editBillingFragment;
	Fragment signupFragment;
	Fragment createSessionFrag;
	Fragment joinSessionFrag;
	Fragment mainSessionFragment;
	Fragment mainSessionChatFragment;
	Fragment cameraFrag;
	Fragment mainSessionMeetingMinutesFragment;
	Fragment joinSessionResultsFrag;
	public Fragment forgotPasswordFragment;
	Fragment subscriptionsFragment;
	Fragment pastSessionsFragment;
	Fragment scheduledSessionsFragment;
	Fragment settingsFragment;
	/**
	 * Guards gotSessionUsersResults so the lobby check in initiallyShowLobby runs only for the
	 * first client list this activity instance receives.
	 */
	boolean receivedInitialClientList = false;
	boolean attemptedLobby = false;
	/**
	 * Set when a plan-selection link reaches an app with no user; gotAuthResults then opens the
	 * account modal after login instead of the usual screen.
	 */
	boolean returnUserToAccountModalAfterAuth = false;
	
	/**
	 * Set by the chooseplan deep link and cleared in gotFetchAccountInfoResults once the plan
	 * screen opens; while set, fetched account data goes to plan selection rather than to the
	 * create-session screen.
	 */
	boolean selectingPlan = false;
	
	/**
	 * Shown while the chooseplan account fetch runs; hidden when plan selection opens or a session
	 * is joined.
	 */
	public RelativeLayout loadingModal;
	
	/**
	 * Request codes used with startActivityForResult in this class: 2 for a camera photo,
	 * ACTION_TAKE_VIDEO (3) for video, 100 for a gallery pick, plus
	 * SSSessionMainFragment.FILE_SELECT_INTENT_REQUEST_CODE for file sharing.
	 */
	private static final int ACTION_TAKE_VIDEO = 3;

	private SurfaceView mVideoView;

	private Uri mVideoUri;
	
	static {
		// Load the ffmpeg and native libraries
		System.loadLibrary("avutil");
		// The libraries load once, when the class is initialized and before any instance exists;
		// if one cannot be found, UnsatisfiedLinkError is thrown there and the activity cannot
		// start.
		System.loadLibrary("avcodec");
		System.loadLibrary("avformat");
		System.loadLibrary("swscale");
		System.loadLibrary("slingshot");
		System.loadLibrary("crypto");
	}	

	/**
	 * Back-key handling maps each screen key to its parent screen and shows it; several parents
	 * also need animateBack to lay out their views again.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Keys with no branch, such as session or main_session, change nothing, yet the key is
			// still consumed below, so super never sees it.
			if(npknfm.currentFragmentKey.equalsIgnoreCase("login")){
				npknfm.showFragmentHideOthers("session");
				//This triggers the re-layout of the session page.
				((SessionChoiceFragment) sessionFrag).animateBack();
			}else if(npknfm.currentFragmentKey.equalsIgnoreCase("forgot_password")){
				npknfm.showFragmentHideOthers("login");
				//This triggers the re-layout of the login page.
				((LoginFragment) loginFrag).animateBack();
			}else if (npknfm.currentFragmentKey.equalsIgnoreCase("signup")) {
				npknfm.showFragmentHideOthers("login");
			}else if (npknfm.currentFragmentKey.equalsIgnoreCase("account")){
				// The account screen's parent depends on the controller's inSession flag: the
				// session choice screen outside a session, the running session inside one.
				if(!uc.inSession){
					npknfm.showFragmentHideOthers("session");
					//This triggers the re-layout of the session page.
					((SessionChoiceFragment) sessionFrag).animateBack();
				}else{
					npknfm.showFragmentHideOthers("main_session");
				}
				handled = true;
			} else if (npknfm.currentFragmentKey.equalsIgnoreCase("edit_account")){
				npknfm.showFragmentHideOthers("account");
				handled = true;
			} else if (npknfm.currentFragmentKey.equalsIgnoreCase("edit_billing_fragment")){
				npknfm.showFragmentHideOthers("account");
				handled = true;
			}else if (npknfm.currentFragmentKey.equalsIgnoreCase("join_session") || npknfm.currentFragmentKey.equalsIgnoreCase("create_session")){
				npknfm.showFragmentHideOthers("session");
				//This triggers the re-layout of the session page.
				((SessionChoiceFragment) sessionFrag).animateBack();
				handled = true;
			} else if(npknfm.currentFragmentKey.equalsIgnoreCase("meeting_minutes")) {
				((SSMeetingMinutesFragment) mainSessionMeetingMinutesFragment).closeMeetingMinutesFragment();
				npknfm.showFragmentHideOthers("main_session");
				handled = true;
			} else if(npknfm.currentFragmentKey.equalsIgnoreCase("chat")) {
				((SSChatFragment) mainSessionChatFragment).closeChatFragment();
				npknfm.showFragmentHideOthers("main_session");
			}
			// The back key is always consumed here
			handled = true;
		}
		return handled ? true : super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	    
	    // To retain the Activity state, you should always call "setIntent" with a new
		// Intent in onNewIntent() so that if the Activity is later killed and restarted, 
		// the Intent you got in "onNewIntent()" is retained (the activity always retains 
		// the original Intent that was delivered to it).
	    setIntent(intent);
	    
		Uri u = getIntent().getData();
		if(u != null){
			String path = u.getSchemeSpecificPart();
			String sessionID = "";
			String name = "";
			String email = "";
			String sessionPass = "";
			String phone = "";

			// chooseplan is compared whole, ignoring case, while joinsession below is matched with
			// contains, so query parameters after it still match.
			if(path.equalsIgnoreCase("//chooseplan")){
				u.getQueryParameter("userVerified");
				HashMap<String, String> body = new HashMap<String, String>(); 
				// Fetches the account with an empty body; the reply arrives in
				// gotFetchAccountInfoResults, which sees selectingPlan set and opens plan
				// selection.
				SlingShotController.getInstance(this).getUserAccountAsync(body);
				selectingPlan = true;
				loadingModal.setVisibility(View.VISIBLE);
			}else if(path.contains("//joinsession")){
				if(sessionID.length() !=0 || sessionID != null ){
					// The session id comes from the first present parameter of sessionId,
					// sharingcode and sid; for "?sid=123456&sharingcode=ABC" it is "ABC". With
					// none of them it stays empty.
					if( u.getQueryParameter("sessionId") != null){
						sessionID = u.getQueryParameter("sessionId");
					}else if( u.getQueryParameter("sharingcode") != null){
						sessionID = u.getQueryParameter("sharingcode");
					}else if( u.getQueryParameter("sid")  != null){
						sessionID = u.getQueryParameter("sid");
					}
					if( u.getQueryParameter("name")  != null){
						name = u.getQueryParameter("name");
					}
					if( u.getQueryParameter("invited_email")  != null){
						email = u.getQueryParameter("invited_email");
					}
					if( u.getQueryParameter("pw")  != null){
						sessionPass = u.getQueryParameter("pw");
					}
					if( u.getQueryParameter("invited_phone")  != null){
						phone = u.getQueryParameter("invited_phone");
					}
					// The join screen is shown before the params are handed over; the password is
					// stored under both "sessionPass" and "pw" with the same value, and missing
					// parameters are sent as empty strings.
					npknfm.showFragmentHideOthers("join_session", true);
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("sessionId", sessionID);
					params.put("displayName", name);
					params.put("displayEmail", email);
					params.put("sessionPass", sessionPass);
					params.put("pw", sessionPass);
					params.put("phone", phone);
					((JoinSessionFragment) joinSessionFrag).joinSessionFromURLWithParams(params, true);
				}
			}
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		// Grab the Intent, and grab all extras in it
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		
		// Do we want to do anything here?
		if(extras != null)
		{			
			// See if there is an extra on the Intent named notificationForChatMessage
			// or else this may not have been from a notification for a chat message
			if(extras.containsKey("notificationForChatMessage"))
			{
				// Check if the extra is set
				boolean notificationForChatMessage = extras.getBoolean("notificationForChatMessage");
				
				// Do we already have the chat window open?
				SSSessionMainFragment sessionMainFragment = (SSSessionMainFragment) mainSessionFragment;
				
				// Only open the chat when the extra is set and the chat is not visible yet
				if(notificationForChatMessage && !sessionMainFragment.chatVisible)
				{
					// Bring in the chat window
					sessionMainFragment.toggleChatFragment();
					
					// Mark the new chat messages as read
					sessionMainFragment.didReadNewChatMessages();
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(audioHardwareReceiver);
		super.onDestroy();
	}

	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		//Adding a global BroadcastReceiver for receiving notifications about changes in audio hardware... 
		//     This one's for headsets... 
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		audioHardwareReceiver = new SSAudioHardwareReceiver();
		this.registerReceiver(audioHardwareReceiver, intentFilter);		
		
		setContentView(R.layout.main_activity);

		// The loading overlay, fragment manager and controller are fetched here because the
		// handlers below and the server callbacks use these fields without null checks.
		loadingModal = (RelativeLayout) findViewById(R.id.LoadingModal);
		FragmentManager fm = getSupportFragmentManager();
		npknfm = NPKNFragmentManager.getInstance();
		uc = SlingShotController.getInstance(this.getBaseContext());
		npknfm.init(fm);
		
		sessionFrag = fm
				.findFragmentById(R.id.session_fragment);
		loginFrag = fm.findFragmentById(R.id.login_fragment);
		accountFrag = fm
				.findFragmentById(R.id.account_fragment);
		signupFragment = fm
				.findFragmentById(R.id.signup_fragment);
		editAccountFrag = (EditAccountFragment) fm.findFragmentById(R.id.edit_account_fragment);
		mainSessionFragment = fm
				.findFragmentById(R.id.main_session_fragment);
		mainSessionChatFragment = fm
				.findFragmentById(R.id.chat_fragment);
		cameraFrag = fm.findFragmentById(R.id.camera_test_fragment);
		joinSessionFrag = fm.findFragmentById(R.id.join_session_fragment);
		createSessionFrag = fm.findFragmentById(R.id.create_session_fragment);
		joinSessionResultsFrag = fm.findFragmentById(R.id.join_session_results_fragment);
		mainSessionMeetingMinutesFragment = fm.findFragmentById(R.id.MeetingMinutesFragment);
		editBillingFragment = fm.findFragmentById(R.id.edit_billing_fragment);
		forgotPasswordFragment = fm
				.findFragmentById(R.id.forgot_password_fragment);
		subscriptionsFragment = fm.findFragmentById(R.id.subscriptions_fragment);
		scheduledSessionsFragment = fm.findFragmentById(R.id.scheduled_session_fragment);
		pastSessionsFragment = fm.findFragmentById(R.id.past_session_fragment);
		settingsFragment = fm.findFragmentById(R.id.settings_fragment);
		
		try {
		    // Forces ViewConfiguration's private sHasPermanentMenuKey field to false through
		    // reflection, so hasPermanentMenuKey reports false for this configuration; if the
		    // field is absent or inaccessible the exception is swallowed and the default stays.
		    ViewConfiguration config = ViewConfiguration.get(this);
		    Field menuKeyField = ViewConfiguration.class
		                        .getDeclaredField("sHasPermanentMenuKey");
		        if(menuKeyField != null) {
		            menuKeyField.setAccessible(true);
		            menuKeyField.setBoolean(config, false);
		        } 
		} catch (Exception ex) {
		   // Ignore
		}

		// These keys are the strings used later in showFragmentHideOthers, getFragment and the
		// currentFragmentKey comparisons; a key spelled differently elsewhere finds no fragment.
		npknfm.addFragment(forgotPasswordFragment, "forgot_password");
		npknfm.addFragment(loginFrag, "login");
		npknfm.addFragment(accountFrag, "account");
		npknfm.addFragment(signupFragment, "signup");
		npknfm.addFragment(editAccountFrag, "edit_account");
		npknfm.addFragment(cameraFrag, "camera");
		npknfm.addFragment(joinSessionFrag, "join_session");
		npknfm.addFragment(createSessionFrag, "create_session");
		npknfm.addFragment(joinSessionResultsFrag, "join_results");
		npknfm.addFragment(mainSessionFragment, "main_session");
		npknfm.addFragment(mainSessionChatFragment, "chat");
		npknfm.addFragment(mainSessionMeetingMinutesFragment, "meeting_minutes");
		npknfm.addFragment(sessionFrag, "session");
		npknfm.addFragment(editBillingFragment, "edit_billing_fragment");
		npknfm.addFragment(subscriptionsFragment, "subscriptions_fragment");
		npknfm.addFragment(scheduledSessionsFragment, "scheduled_sessions_fragment");
		npknfm.addFragment(pastSessionsFragment, "past_sessions_fragment");
		npknfm.addFragment(settingsFragment, "settings_fragment");
		
		// ANDROID_ID is stored on the controller as its device id.
		String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		
		uc.deviceId = deviceId;
		
		// Records whether the device reports a telephony radio; the flag is read through the
		// controller.
		if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
		    // device has telephony radio
			uc.hasTelephony = true;
		}else{
			uc.hasTelephony = false;
		}
		
		prefs = this.getSharedPreferences("SQSSPreferences", 0);
		// The isLoggedIn flag is removed on each creation, so a login state from an earlier run is
		// not kept; commit writes synchronously.
		prefs.edit().remove("isLoggedIn").commit();

		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// The device model string is built by getDeviceName and sent to the native layer with the
		// Android release and the package's versionName.
		hardwareModel = getDeviceName();
		androidVersion = android.os.Build.VERSION.RELEASE;
		appBuildVersion = pInfo.versionName;
		
		// The session choice screen is the start screen.
		npknfm.showFragmentHideOthers("session", true);
		
		mVideoView = (SurfaceView) findViewById(R.id.surfaceview);
		mVideoUri = null;
		
		sessionPassword = (EditText) findViewById(R.id.SessionPassword);
		sessionID = (EditText) findViewById(R.id.session_num_edit);
		// When the session id field loses focus, ids of six or more characters trigger a server
		// check whose reply reaches gotSessionPwRequiredResults and the join fragment; shorter ids
		// hide the password field, so "ABC12" hides it while "ABC123" asks the server.
		sessionID.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					if(sessionID.getText().toString().length() >= 6){
						getSessionPasswordRequired(sessionID.getText().toString());
					}else if(sessionID.getText().toString().length() < 6){
						toggleJoinSessionPassword(false);
					}
				}
			}
		});
	}

	/**
	 * Avoids repeating the maker: with manufacturer "maker" and model "maker x1" the result is
	 * "Maker x1"; with model "X1" it is "Maker X1". The startsWith test is case-sensitive.
	 */
	public String getDeviceName() {
		  String manufacturer = Build.MANUFACTURER;
		  String model = Build.MODEL;
		  if (model.startsWith(manufacturer)) {
		    return capitalize(model);
		  } else {
		    return capitalize(manufacturer) + " " + model;
		  }
	}
		
		
	/**
	 * Returns "" for null or empty input and upper-cases only the first character, so "maker"
	 * becomes "Maker" and "mAKER" becomes "MAKER"; strings that already start upper-case come back
	 * unchanged.
	 */
	private String capitalize(String s) {
		  if (s == null || s.length() == 0) {
		    return "";
		  }
		  char first = s.charAt(0);
		  if (Character.isUpperCase(first)) {
		    return s;
		  } else {
		    return Character.toUpperCase(first) + s.substring(1);
		  }
	} 
		
	/**
	 * Both toggles delegate to the session main fragment, which owns the chat and meeting minutes
	 * panels.
	 */
	public void toggleChatFragment()
	{
		((SSSessionMainFragment) mainSessionFragment).toggleChatFragment();
	}
	
	public void toggleMeetingMinutesFragment()
	{
		((SSSessionMainFragment) mainSessionFragment).toggleMeetingMinutesFragment();
	}
	
	/**
	 * Both navigation helpers pass true to showFragmentHideOthers and only log a failure, so a
	 * missing fragment key does not crash the caller.
	 */
	public void joinSession(){
		try {
			npknfm.showFragmentHideOthers("join_session" , true);
		} catch (Exception e) {
			Log.e("SlingShot", e.getMessage());
		}
	}
	
	public void createSession(){
		try {
			npknfm.showFragmentHideOthers("create_session" , true);
		} catch (Exception e) {
			Log.e("SlingShot", e.getMessage());
		}
	}
	
	/**
	 * The server check uses the key "sessionID"; its reply comes back through
	 * gotSessionPwRequiredResults.
	 */
	private void getSessionPasswordRequired(String session_id){
		HashMap <String, String> params = new HashMap<String, String>();
		params.put("sessionID", session_id);
		this.getSlingshotControllerInstance().checkSessionPWRequired(params);
	}
	
	/**
	 * Switches the title bar to the edit-account layout and slides from the account screen to the
	 * edit-user screen.
	 */
	public void EditAccountBtnClick(View btn)
	{
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar_edit_account);
		toggleAccountModal(ACCOUNT_MODAL_MODE_VISIBLE_EDITUSER);
		accountModalMode = ACCOUNT_MODAL_MODE_VISIBLE_EDITUSER;

	}
	
	/**
	 * Keeps the URI of the recorded video returned by the camera.
	 */
	private void handleCameraVideo(Intent intent) {
		mVideoUri = intent.getData();
	}
	
	/**
	 * Resets the controller to guest values, empties the login, billing, account, join, scheduled
	 * and past session screens, returns to the session choice screen and refreshes its login
	 * button and label, then clears every preference, including rememberMe, and the stored app
	 * user.
	 */
	public void clearAllUserData(){
		uc.user_name = "guest";
		uc.auth_token = "guest";
		uc.user_id = 0;
		uc.setAuthed(false);
		((LoginFragment) loginFrag).clearFields();
		((EditBillingInfoFragment) editBillingFragment).clearFields();
		editAccountFrag.clearFields();
		((JoinSessionFragment) joinSessionFrag).clearAllFields();
		((SSScheduledSessionsFragment) scheduledSessionsFragment).clearScheduledSessionsCells();
		((SSPastSessionsFragment) pastSessionsFragment).clearPastSessionFragment();
		npknfm.showFragmentHideOthers("session", false);
		SessionChoiceFragment sessionFragment = (SessionChoiceFragment) npknfm.getFragment("session");
		sessionFragment.displayLoginOrAccountButton();
		sessionFragment.updateLoggedInAsText();
		prefs.edit().clear().commit();
		uc.clearAppUser();
	}
	
	/**
	 * Inside a session the user must confirm first: "Yes" leaves the session and then clears the
	 * data, "No" only closes the dialog; outside a session data are cleared at once.
	 */
	public void logout(){
		if(uc.inSession){
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setMessage(R.string.alert_logout_during_session);			
			alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					SlingShotController.getInstance(MainActivity.this).leaveSession();
					clearAllUserData();
				}
			});
			alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					return;
				}
			});
			
			alertDialog.create();
			alertDialog.show();
		}else{
			clearAllUserData();
		}
		
	}
	
	/**
	 * Reads the ORIENTATION column of the media entry in degrees; any row count other than one
	 * yields -1, which the caller treats like no rotation.
	 */
	private static int getImageOrientation(Context ctx, Uri imageUri) {
		Cursor cursor = ctx.getContentResolver().query(imageUri,
	        new String[]{ MediaStore.Images.ImageColumns.ORIENTATION },
	        null, null, null);
	    if (cursor.getCount() != 1) {
	        return -1;
	    }
	    cursor.moveToFirst();
	    int orientation = cursor.getInt(0);
	    cursor.close();
	    return orientation;
	}
	
	/**
	 * Dispatches results by request code: 2 for a camera photo, ACTION_TAKE_VIDEO for video, 100
	 * for a gallery image, and the file-select code for file sharing; results that are not
	 * RESULT_OK are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		
		switch (requestCode) {
		case 2:
			if (resultCode == RESULT_OK) { // find the file
				 
				Bundle extras = imageReturnedIntent.getExtras();
				
				// The camera returns only a small bitmap in the "data" extra here, because the
				// capture intent carried no output URI.
				Bitmap imageBitmap = (Bitmap) extras.get("data");
				ByteArrayOutputStream bao = new ByteArrayOutputStream();
				
				// The image is JPEG-encoded at quality 60 and Base64-encoded without line breaks,
				// so it fits one string value under "avatar"; the loading indicator runs until
				// gotAvatarUpload or the avatar callback reacts.
				imageBitmap.compress(Bitmap.CompressFormat.JPEG, 60, bao);
				byte [] ba = bao.toByteArray();
				String encodedAvatar=Base64.encodeToString(ba,Base64.NO_WRAP);
				HashMap<String,String> params = new HashMap<String,String>();
				params.put("avatar", encodedAvatar);
				editAccountFrag.toggleAvatarLoading(true);
				this.getSlingshotControllerInstance().setAvatar(params);
				
			}
			break;
		case ACTION_TAKE_VIDEO:
			if (resultCode == RESULT_OK) { 
				 handleCameraVideo(imageReturnedIntent);
				 
			}
			break;
		case 100:
			if(resultCode == RESULT_OK){  
	        try {
	        	Uri selectedImage = imageReturnedIntent.getData();
	            InputStream imageStream = getContentResolver().openInputStream(selectedImage);
	            
	            BitmapFactory.Options dbo = new BitmapFactory.Options();
	            // This first decode only reads the image size without allocating pixels; it
	            // consumes the stream, so a second stream is opened below for the real decode.
	            dbo.inJustDecodeBounds = true;
	            BitmapFactory.decodeStream(imageStream, null, dbo);
	            imageStream.close();

	            int orientation = getImageOrientation(MainActivity.this, selectedImage);
	            
	            int w, h;
	            // For 90 and 270 degrees width and height are swapped, so w and h are the upright
	            // dimensions.
	            if (orientation == 90 || orientation == 270) {
	               	w = dbo.outHeight;
	               	h = dbo.outWidth;
	            } else {
	               	w = dbo.outWidth;
	               	h = dbo.outHeight;
	            }

	            imageStream = getContentResolver().openInputStream(selectedImage);
	            Bitmap avatarImageBitmap;
	            // Images over 512 px on a side are subsampled by the larger ratio; for 4000x3000,
	            // the ratios are 7.81 and 5.86, inSampleSize becomes 7, the decoder rounds it down
	            // to the power of two 4, and the result is 1000x750. A 600x400 image gets ratio
	            // 1.17, so sample size 1, with no reduction.
	            if (w > 512 || h > 512) {
		            float ratioX = w / (float) 512, ratioY = h / (float) 512;
		            float ratio  = Math.max(ratioX, ratioY);
		            BitmapFactory.Options options = new BitmapFactory.Options();
		            options.inSampleSize = (int) ratio;
		            avatarImageBitmap = BitmapFactory.decodeStream(imageStream, null, options);
	            }else{
	            	avatarImageBitmap = BitmapFactory.decodeStream(imageStream);
	            }
	            
	            imageStream.close();
	            
	            // Only positive orientations rotate the bitmap; 0 and the -1 lookup failure leave
	            // it as decoded.
	            if(orientation > 0){
		            Matrix matrix = new Matrix();
		            matrix.postRotate(orientation); 
		            avatarImageBitmap = Bitmap.createBitmap(avatarImageBitmap, 0, 0, avatarImageBitmap.getWidth(), avatarImageBitmap.getHeight(), matrix, true); 
	        	}
	            
	            // Encoded and sent the same way as the camera photo, at JPEG quality 60 and Base64
	            // without line breaks, under "avatar".
	            ByteArrayOutputStream bao = new ByteArrayOutputStream();
	            
	            avatarImageBitmap.compress(Bitmap.CompressFormat.JPEG, 60, bao);
				byte [] ba = bao.toByteArray();
				String encodedAvatar = Base64.encodeToString(ba,Base64.NO_WRAP);
				
				HashMap<String,String> params = new HashMap<String,String>();
				params.put("avatar", encodedAvatar);
				editAccountFrag.toggleAvatarLoading(true);
				this.getSlingshotControllerInstance().setAvatar(params);

	        } catch(Exception e) {
	        	Log.e("SlingShot", e.getMessage());
	        }

	    }
			break;
		case SSSessionMainFragment.FILE_SELECT_INTENT_REQUEST_CODE:
			if (resultCode == RESULT_OK) { 
				// The chosen file's name and size come from getFileMetadata; null means the
				// provider query failed or returned no row.
				Uri u = imageReturnedIntent.getData();
				HashMap<String, String> fileMeta = getFileMetadata(u);
				if(fileMeta != null){
					String fileName = fileMeta.get("fileName");
					String fileSize = fileMeta.get("fileSize");
					// The limit is 1024 * 64 * 1024 = 67,108,864 bytes (64 MiB). The size arrives
					// as a string and is parsed here as a long, so sizes past 2 GiB are refused
					// too. A provider that reports no size yields "0", which always passes.
					if(Long.parseLong(fileSize) > (1024 * 64 * 1024)){
						this.buildAndDisplaySimpleNotificationDialog("The file was too large.");
					}else{
						// Files within the limit are handed to a new SSSessionFile along with this
						// activity.
						new SSSessionFile(u, fileName, fileSize, this);
					}
				}else{
					this.buildAndDisplaySimpleNotificationDialog("An error occurred while uploading the file.");
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Queries the content provider for the URI's row and reads DISPLAY_NAME and SIZE; a null size
	 * becomes "0". Returns null when the cursor is null or empty, or after an exception, in which
	 * case an error dialog is shown here too; the cursor is closed in every case.
	 */
	private HashMap<String, String> getFileMetadata(Uri contentUri) {
	    Cursor returnCursor = getContentResolver().query(contentUri, null, null, null, null);
	    try {
	        if (returnCursor != null && returnCursor.moveToFirst()) {
	            HashMap<String, String> fileTransferNetworkObject = new HashMap<String, String>();
	            String fileName = returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
	            fileTransferNetworkObject.put("fileName", fileName);
	            String fileSize = null;
	            int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
	            if (!returnCursor.isNull(sizeIndex)) {
	            	fileSize = returnCursor.getString(sizeIndex);
	            }else{
	            	fileSize = "0";
	            }
	            if(fileSize != null){
	            	fileTransferNetworkObject.put("fileSize", fileSize);
	            }
	            return fileTransferNetworkObject;
	        }
	    }catch(Exception e){
	    	this.buildAndDisplaySimpleNotificationDialog("An error occurred while uploading the file.");
	    }finally {
	        if (returnCursor != null) {
	            returnCursor.close();
	        }
	    }
	    return null;
	}	
	
	/**
	 * Reads the media DATA column of the first row through managedQuery, which ties the cursor to
	 * this activity's lifecycle; returns null when the query gives no cursor.
	 */
	private String getFullFilePath(Uri contentUri) {
	    String res = null;
	    String[] proj = { MediaStore.Images.Media.DATA };
	    Cursor cursor = managedQuery(contentUri, proj, null, null, null);
	    if (cursor != null) {         
	        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        cursor.moveToFirst();
	        res = cursor.getString(column_index);
	    }
	    return res;
	}
	
	/**
	 * Offers two sources for the avatar: item 0 starts the camera with request code 2, item 1 the
	 * image picker with code 100, and both results land in onActivityResult.
	 */
	public void imgAvatarUpload(View v)
	{
	    final CharSequence[] itemList = { "Take a photo", "Select from galary" };
	    AlertDialog.Builder photoIntent = new AlertDialog.Builder(this);
	    photoIntent.setItems(itemList, new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
	        if (which == 0) {
	            Intent cameraIntent = new Intent(
	                     android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
	            startActivityForResult(cameraIntent, 2); 
	        }else if(which == 1)	{   
	            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
	            photoPickerIntent.setType("image/*");
	            startActivityForResult(photoPickerIntent, 100);
	        }
	    }
	});
	photoIntent.create();
	photoIntent.show();
	}
	
	/**
	 * Downloads the app user's avatar URL on a new thread and sets it on the account image view,
	 * sized to 100 dp; any failure on the thread is logged.
	 */
	private void getImage() {
		SlingShotController.getInstance(getBaseContext());
		try {
			Thread t = new Thread() {
				@Override
				public void run() {	
					try {
						ImageView im = (ImageView) findViewById(R.id.img_avatar);
						SlingShotController uc = SlingShotController.getInstance(getBaseContext());
						URL thumb_u = new URL(uc.getAppUser().avatarUrl);
						Drawable thumb_d = Drawable.createFromStream(thumb_u.openStream(),
								"src");
	
						im.setMaxWidth(thumb_d.getIntrinsicWidth());
						im.setMaxHeight(thumb_d.getIntrinsicHeight());
						// convert from dp to pixels
						float scale = getBaseContext().getResources().getDisplayMetrics().density;
						// Converts 100 dp to pixels with rounding: at density 2.0 this is 100 *
						// 2.0 + 0.5 = 200.5, truncated to 200; at 1.5 it is 150.
						int dpAsPixels = (int) (100 * scale + 0.5f);
						RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(dpAsPixels, dpAsPixels);
						
						im.setLayoutParams(parms);
						
						im.setImageDrawable(thumb_d);
					}catch (Exception e) {
						Log.e("SlingShot", e.getMessage());
					} 
	
	
				}
			};
			t.start();
	
		} catch (Exception e) {
			Log.e("SlingShot", e.getMessage());
		}
	}
	
	/**
	 * Shows a message with a single OK button that only dismisses the dialog.
	 */
	public void buildAndDisplaySimpleNotificationDialog(String message){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);			
		alertDialog.setMessage(message);
		alertDialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { }
		});
		alertDialog.show();
	}
	
	/**
	 * On "Yes" the join is retried with ignore_time set to "true", using the name and password
	 * typed on the join screen; "No" does nothing.
	 */
	public void buildAndDisplaySimpleNotificationDialogJoinSession(String message){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);			
		alertDialog.setMessage(message);
		alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				HashMap <String, String> params = new HashMap<String, String>();
				params.put("name", ((JoinSessionFragment)joinSessionFrag).displayNameEditText.getText().toString());
				params.put("password", ((JoinSessionFragment)joinSessionFrag).sessionPassEditText.getText().toString());
				params.put("ignore_time", "true");
				if(mResults.isNull("message")== false){
					((JoinSessionFragment)joinSessionFrag).joinSessionWithID(mResults.optJSONObject("message").optString("sessionID"), params);	
				}else{
					((JoinSessionFragment)joinSessionFrag).joinSessionWithID(((JoinSessionFragment)joinSessionFrag).sessionIdEditText.getText().toString(), params);	
				}
				
			}
		});
		alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { }
		});
		alertDialog.show();
	}

	@Override
	public void gotAuthResults(JSONObject res) {
		if(res != null && (res.optString("error").equals("") || res.optString("error") == null)){
			if (!res.optString("message").equals("The email or password you entered is incorrect.")){
				// Without rememberMe the login fields are emptied once login succeeds.
				if(!prefs.getBoolean("rememberMe", false)) ((LoginFragment)loginFrag).clearFields();
				
				String auth_token = res.optString("authtoken");
				JSONObject userInfo = res.optJSONObject("message");
	
				this.getSlingshotControllerInstance().setAuthed(true);
				
				// The new SSUser becomes the controller's app user, is stored in the preferences
				// and reports avatar changes to the edit-account fragment.
				SSUser appUser = new SSUser();
				appUser.createUserInfoFromJSONObject(res, this);
				appUser.isCurrentAppUser = true;
				appUser.setSSUserAvatarCallback(editAccountFrag);
				uc.setAppUser(appUser);
				
				appUser.updateSharedPreferences(this);
				
				// The user id arrives as a string under message.id and is parsed as an int; the
				// auth token is stored alongside it.
				uc.user_id = Integer.parseInt(userInfo.optString("id"));
	
				uc.auth_token = auth_token;
	
				TextView account_name = (TextView) findViewById(R.id.account_username_label);
				try {
					if (uc.isAuthed() == false) {
						uc.user_id = 0;
						uc.user_name = "guest";
						uc.setAuthed(false);
						account_name.setVisibility(View.GONE);
						account_name.setText("");
						SessionChoiceFragment sessionFragment = (SessionChoiceFragment) npknfm.getFragment("session");
						sessionFragment.displayLoginOrAccountButton();
					}
				} catch (Exception ex) {
					Log.e("SlingShot", ex.toString());
				}
				
				// After login the next screen is chosen in priority order: the account modal when
				// set by plan selection, then create or join session when the matching preference
				// flag is set, else the session choice screen; each flag is removed once used, so
				// it routes only one login.
				if(returnUserToAccountModalAfterAuth){
					npknfm.showFragmentHideOthers("session");
					this.toggleAccountModal(ACCOUNT_MODAL_MODE_VISIBLE_ROOT);
				}else if(prefs.getString("isCreateSessionLogin", "").length() > 0){
					createSession();
					prefs.edit().remove("isCreateSessionLogin").commit();
				}else if(prefs.getString("isJoinSessionLogin", "").length() > 0){
					joinSession();
					prefs.edit().remove("isJoinSessionLogin").commit();
				}else{
					npknfm.showFragmentHideOthers("session");
				}
				// The session choice screen's label and login/account button are refreshed so they
				// show the logged-in user.
				SessionChoiceFragment sessionFragment = (SessionChoiceFragment) npknfm.getFragment("session");
				sessionFragment.updateLoggedInAsText();
				sessionFragment.displayLoginOrAccountButton();
				((SessionChoiceFragment) sessionFrag).updateLoggedInAsText();
			}else{
				// error
				this.buildAndDisplaySimpleNotificationDialog(res.optString("message"));
			}
			
		}else{
			// error
			this.buildAndDisplaySimpleNotificationDialog(res.optString("message"));
		}

	}
	
	@Override
	public void gotSignupResults(JSONObject res) {
		((SignUpFragment)signupFragment).receivedSignupResponseWithData(res);
	}
	
	/**
	 * The user object and its stored preferences are updated first; the result then goes to
	 * whichever of the edit-account or subscriptions screens is showing, and other screens get
	 * nothing.
	 */
	@Override
	public void gotEditAccountResults(JSONObject res){
		uc.getAppUser().updateUserInfoFromJSONObject(res);
		uc.getAppUser().updateSharedPreferences(this);
		if(npknfm.currentFragmentKey.equalsIgnoreCase("edit_account"))
		{
			editAccountFrag.didSuccessfullyUpdateAccountData(res);
		}else if(npknfm.currentFragmentKey.equalsIgnoreCase("subscriptions_fragment"))
		{
			((SSSubscriptionsFragment)subscriptionsFragment).didSuccessfullyUpdateAccountData(res);
		}
	}


	@Override
	public void gotDeleteAccountResults(JSONObject res) {
		
	}

	/**
	 * Fetched account data serves two callers: the plan-selection deep link, when selectingPlan is
	 * set and the user is verified, and otherwise the create-session screen, which receives the
	 * "message" object.
	 */
	@Override
	public void gotFetchAccountInfoResults(JSONObject res) {
		SlingShotController.getInstance(this).getAppUser().updateUserInfoFromJSONObject(res);
		if(selectingPlan && SlingShotController.getInstance(this).getAppUser().isVerified){
			loadingModal.setVisibility(View.GONE);
			if(SlingShotController.getInstance(this).getAppUser() == null ){
				((SSSubscriptionsFragment)subscriptionsFragment).setAccountFragmentMode(SSSubscriptionsFragment.ACCOUNT_FRAGMENT_MODE_SUBSCRIPTION_SELECT);
				returnUserToAccountModalAfterAuth = true;
				npknfm.showFragmentHideOthers("login");
				((LoginFragment)loginFrag).animateIn();
			}else{
				// With a user present, the account modal opens and the subscriptions screen
				// switches to plan-selection mode; selectingPlan is then cleared so later fetches
				// go to the create-session screen.
				this.toggleAccountModal(ACCOUNT_MODAL_MODE_VISIBLE_ROOT);
				((SSSubscriptionsFragment)subscriptionsFragment).setAccountFragmentMode(SSSubscriptionsFragment.ACCOUNT_FRAGMENT_MODE_SUBSCRIPTION_SELECT);
			}
			selectingPlan = false;
		}else{
			((CreateSessionFragment)this.createSessionFrag).getUserInfoCheck(res.optJSONObject("message"));
		}
	}
	

	@Override
	public void gotBillingInfoResults(JSONObject res) {
		
	}

	
	@Override
	public void gotEditBillingInfoResults(JSONObject res) {
		// The billing result goes to the billing screen or, from the plans screen, to the
		// subscriptions fragment. Elsewhere it is dropped.
		if(npknfm.currentFragmentKey.equalsIgnoreCase("edit_billing_fragment"))
		{
			((EditBillingInfoFragment)editBillingFragment).handleEditBillingInfoResponse(res);
		}else if(npknfm.currentFragmentKey.equalsIgnoreCase("subscriptions_fragment")){
			((SSSubscriptionsFragment)subscriptionsFragment).didSuccessfullyUpdateAccountData(res);
		}
		
	}

	@Override
	public void gotAddBillingInfoResults(JSONObject res) {
		
	}

	
	@Override
	public void gotDeleteBillingInfoResults(JSONObject res) {
		
	}

	@Override
	public void gotCompanyInfoResults(JSONObject res) {
		
	}

	@Override
	public void gotEditCompanyResults(JSONObject res) {
		
	}

	@Override
	public void gotAddCompanyResults(JSONObject res) {
		
	}

	@Override
	public void gotDeleteCompanyResults(JSONObject res) {
		
	}

	@Override
	public void gotAddUserResults(JSONObject res) {
		
	}

	@Override
	public void gotDeleteUserResults(JSONObject res) {
		
	}

	/**
	 * A "results" value of "true" restores the standard title bar and returns to the session
	 * choice screen; anything else shows a save error.
	 */
	@Override
	public void gotEditUserResults(JSONObject res) {
		
		if (SlingShotServerAPIV1.parse(res).get("results").toString().equals("true")) {
			this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.title_bar);
			npknfm.showFragmentHideOthers("session");
	
		} else {
			this.buildAndDisplaySimpleNotificationDialog("An error occurred while attempting to save your account information.");
	
		}
		
	}
	
	@Override
	public void gotEndSessionResults(JSONObject res) {
		
	}

	/**
	 * The parsed result is kept on the controller as session_info; the create flow also joins, so
	 * isCreatingSession decides whether the create or the join screen handles the reply.
	 */
	@Override
	public void gotJoinSessionResults(JSONObject res) {
		SlingShotController uc = SlingShotController.getInstance(this.getBaseContext());
		uc.session_info = SlingShotServerAPIV1.parse(res);
		if(uc.isCreatingSession){
			((CreateSessionFragment)createSessionFrag).handleJoinSessionResults(res);
		}else{
			((JoinSessionFragment)joinSessionFrag).handleJoinSessionResults(res);
		}
	}
	
	/**
	 * Builds the arguments for the native connection: the Wi-Fi MAC with dashes, the display name,
	 * a user credential, the client's version strings and four option flags. Any exception is only
	 * printed, so a failure here leaves the session views prepared with no connection made.
	 */
	public void prepareServerConnection(String host, String port, String sessionID, String displayName, String displayEmailAddress, String sessionPassword)
	{
		try {
		
			WifiManager wifiMan = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInf = wifiMan.getConnectionInfo();
			String mac_address = wifiInf.getMacAddress();
			
			// A null MAC is replaced by a fixed dash-separated value; otherwise colons become
			// dashes, so "aa:bb:cc:dd:ee:ff" becomes "aa-bb-cc-dd-ee-ff".
			if(mac_address == null) mac_address = "00-00-00-00-00-00";
			mac_address = mac_address.replace(":", "-");
			
			// Prepare the UI for the session before calling into the native layer.
			setUserInterfaceElementsForSession();
			
			// Build a reference to the socket connection so we can pass it to the session controller
			Connection connection = new Connection(this);		
			SSSessionController sessionController = SSSessionController.getSessionControllerInstance(this);
			sessionController.setSocketConnection(connection);
			
			// An empty display name falls back to the app user's full name.
			String name = "";
			
			if (displayName.length() > 0)
			{
				name = displayName;
			} 
			else
			{
				name = uc.getAppUser().fullName;
			}
			
			if (displayEmailAddress != null && displayEmailAddress.length() > 0)
			{
			}

			// Each preference becomes 0 or 1 for the native layer: HideSharedScreens,
			// HideVideoCams and DisableAudioStreams forbid external shares, cameras and speakers,
			// and AutoMuteSelf sets the unmuteOnEntry argument.
			int forbidExtScreenShares = 0;
			int forbidExtCams = 0;
			int forbidExtSpeakers = 0;
			int unmuteOnEntry = 0;
			
			if (prefs.getBoolean("HideSharedScreens", false)) forbidExtScreenShares = 1;
			if (prefs.getBoolean("HideVideoCams", false)) forbidExtCams = 1;
			if (prefs.getBoolean("DisableAudioStreams", false)) forbidExtSpeakers = 1;
			if (prefs.getBoolean("AutoMuteSelf", false)) unmuteOnEntry = 1;
			
			// For a guest, with user_id 0, the credential is the auth token, for example "guest";
			// a logged-in user sends the numeric id as text. The port string must parse as an int
			// or the exception ends this method.
			this.createServerConnection(host, Integer.parseInt(port), sessionID, ((uc.user_id == 0) ? uc.auth_token : String.valueOf(uc.user_id)), uc.auth_token, name, "android", mac_address, uc.getAppUser().devicePK, this.androidVersion, appBuildVersion, this.hardwareModel, sessionPassword, forbidExtScreenShares, forbidExtCams, forbidExtSpeakers, unmuteOnEntry);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void gotStartSessionResults(JSONObject res) {
		((CreateSessionFragment)createSessionFrag).handleStartSessionResults(res);
	}

	@Override
	public void gotGetLastSessionResults(JSONObject res) {
		
	}

	@Override
	public void gotGetUserInvitesResults(JSONObject res) {
		
	}

	@Override
	public void gotPasswordRequestResetResults(JSONObject res) {
		// A true "results" value lets the forgot-password screen handle the reply; otherwise the
		// server message is shown.
		boolean ret = res.optBoolean("results");
		if(ret){
			((ForgotPasswordFragment)forgotPasswordFragment).handleForgotPasswordResults(res);
		}else{
			this.buildAndDisplaySimpleNotificationDialog(res.optString("message"));
		}
	}
	
	@Override
	public void gotSubscriptionPlanResults(JSONObject res){
		((SSSubscriptionsFragment)subscriptionsFragment).displaySubscriptionPlans(res.optJSONObject("message"));
	}
	
	@Override
	public void gotChangeSubscriptionPlansResults(JSONObject res){
		
	}
	
	@Override
	public void gotAvatarUpload(JSONObject res){
	    
		// The results field is read as text and parsed as a boolean, so only "true" in any letter
		// case counts as success.
		boolean ret = Boolean.parseBoolean(SlingShotServerAPIV1.parse(res).get("results").toString());
		
		// On success the new avatar URL is set on the app user; on failure only the loading
		// indicator is turned off here.
		if(ret){
			uc.getAppUser().setAvatarFromURLString(res.optJSONObject("message").optString("avatar_url"));
		}else{
			editAccountFrag.toggleAvatarLoading(false);
		}
	}
	
	@Override
	public void gotSessionPwRequiredResults(JSONObject res){
		((JoinSessionFragment)joinSessionFrag).handleSessionPasswordResponse(res);
	}
	
	/**
	 * Once the session API authentication answers, the session choice screen starts its automatic
	 * login.
	 */
	@Override
	public void gotSessionAPIAuthResults(JSONObject results){
		((SessionChoiceFragment)sessionFrag).autoLogin();
		
	}
	
	/**
	 * When the manager's hackyFreakingBackstack has entries, the entry at index 0 is shown,
	 * passing false to showFragmentHideOthers; with none the default back behaviour runs.
	 */
	@Override
	public void onBackPressed() {
		if(npknfm.hackyFreakingBackstack.size() != 0){
			npknfm.showFragmentHideOthers(npknfm.hackyFreakingBackstack.get(0), false);
		}else{
			super.onBackPressed();
		}
	}
	
	/**
	 * Shows or removes the session password field; GONE also frees its layout space.
	 */
	public void toggleJoinSessionPassword(boolean show){
		if(show){
			findViewById(R.id.SessionPassword).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.SessionPassword).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Each branch stores the new mode, which the next call uses to choose its animations. Values
	 * other than the three constants do nothing.
	 */
	public void toggleAccountModal(int modalMode)
	{
		// The root state always resets the subscriptions screen to its default mode, then either
		// slides back from the edit-user screen with two animations or brings the account modal in
		// over the current screen.
		if(modalMode == ACCOUNT_MODAL_MODE_VISIBLE_ROOT)
		{
			SSSubscriptionsFragment f = (SSSubscriptionsFragment)npknfm.getFragment("subscriptions_fragment");
			f.setAccountFragmentMode(SSSubscriptionsFragment.ACCOUNT_FRAGMENT_MODE_DEFAULT);
			if(accountModalMode == ACCOUNT_MODAL_MODE_VISIBLE_EDITUSER)
			{
				// Animate back to menu
				// EditUser to SSAccountFragment requires 2 animations, an outgoing back and an incoming back
				Animation accountViewAnimateIn = AnimationUtils.loadAnimation(this, R.anim.outgoing_back);
				npknfm.hideFragment("edit_account");
				npknfm.getFragment("edit_account").getView().startAnimation(accountViewAnimateIn);
				Animation accountViewAnimateOut = AnimationUtils.loadAnimation(this, R.anim.incoming_back);
				npknfm.showFragment("account");
				npknfm.getFragment("account").getView().startAnimation(accountViewAnimateOut);
				accountModalMode = modalMode;
			}else{
				// Show the account modal with a single incoming animation
				if(npknfm.currentFragmentKey.equalsIgnoreCase("main_session"))
				{
					npknfm.hideFragment("main_session");
				}
				Animation accountViewAnimateIn = AnimationUtils.loadAnimation(this, R.anim.modal_view_incoming);
				npknfm.showFragment("account");
				npknfm.getFragment("account").getView().startAnimation(accountViewAnimateIn);
				accountModalMode = modalMode;
			}
		}else if(modalMode == ACCOUNT_MODAL_HIDDEN){
			// Closing the modal restores the session view first when the controller is in a
			// session, then slides the account screen out.
			if(uc.inSession){
				npknfm.showFragment("main_session");
			}
			Animation accountViewAnimateOut = AnimationUtils.loadAnimation(this, R.anim.modal_view_outgoing);
			npknfm.hideFragment("account");
			// Hide the account modal with a single outgoing animation
			npknfm.getFragment("account").getView().startAnimation(accountViewAnimateOut);
			accountModalMode = modalMode;
		}else if(modalMode == ACCOUNT_MODAL_MODE_VISIBLE_EDITUSER){
			// SSAccountFragment to EditUser requires 2 animations, an outgoing and an incoming...
			Animation accountViewAnimateIn = AnimationUtils.loadAnimation(this, R.anim.outgoing);
			npknfm.hideFragment("account");
			npknfm.getFragment("account").getView().startAnimation(accountViewAnimateIn);
			Animation accountViewAnimateOut = AnimationUtils.loadAnimation(this, R.anim.incoming);
			npknfm.showFragment("edit_account");
			npknfm.getFragment("edit_account").getView().startAnimation(accountViewAnimateOut);
			accountModalMode = modalMode;
		}
	}

	@Override
	public void gotResendVerificationResults(JSONObject res) {
		// The reply content is not read; the dialog text is fixed.
		this.buildAndDisplaySimpleNotificationDialog("Verification email has been resent.");
	}
	
	@Override
	public void gotCheckUsernameResults(JSONObject res) {
		((SignUpFragment)signupFragment).recievedUsernameAvailableResponse(res);
	}

	/**
	 * Once the app user's avatar drawable is ready, the edit-account screen reloads its image.
	 */
	@Override
	public void avatarDrawableReady() {
		editAccountFrag.getImage();
	}
	
	@Override
	public void gotSessionUsersResults(JSONObject res) {
		// The flag is set after initiallyShowLobby returns, so later client lists skip the lobby
		// check.
		if(!receivedInitialClientList){
			initiallyShowLobby();
			receivedInitialClientList = true;
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
	    // The menu is cleared and rebuilt on each preparation, so only one Settings item exists;
	    // it opens the settings screen, and returning true lets the menu show.
	    super.onPrepareOptionsMenu(menu);
	    menu.clear();
	    MenuItem item = menu.add("Settings");
	    
	    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				npknfm.showFragmentHideOthers("settings_fragment");
				return true;
			}
	    });
	    
	    return true;
	}
	
	@Override
	public void userDidLeaveSession() {
		// The work is posted to the UI thread, so the callback may arrive on any thread; it stops
		// the user's own video, returns to the session choice screen and drops the keep-screen-on
		// flag.
		runOnUiThread(new Runnable() {
		    public void run() {
		    	SSSessionController.getSessionControllerInstance(MainActivity.this).getCameraChangeListener().appUserShouldDisableVideo();
				npknfm.showFragmentHideOthers("session");
				// Clear the keep screen flag
				MainActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		    }
		});
	}

	@Override
	public void userDidJoinSession() {
		
		// Does nothing when the session view is already current; otherwise the account button
		// follows the auth state, the loading overlay is hidden and the screen is kept on for the
		// session.
		if(!npknfm.currentFragmentKey.equalsIgnoreCase("main_session")){
			runOnUiThread(new Runnable() {
			    public void run() {
					if(!SlingShotController.getInstance(MainActivity.this).isAuthed()){
						hideMyAccountButton();
					}else{
						showMyAccountButton();
					}
					loadingModal.setVisibility(View.GONE);
					MainActivity.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			    }
			});
			
			npknfm.showFragmentHideOthers("main_session");
		}
	}
	
	/**
	 * These helpers set visibility on views owned by the session main fragment: the header, the
	 * account button and the camera switch.
	 */
	public void hideSessionTitleBar()
	{
		((SSSessionMainFragment) mainSessionFragment).controlViewHeader.setVisibility(View.GONE);
	}
	
	public void showSessionTitleBar()
	{
		((SSSessionMainFragment) mainSessionFragment).controlViewHeader.setVisibility(View.VISIBLE);
	}
	
	public void showMyAccountButton()
	{
		((SSSessionMainFragment) mainSessionFragment).myAccountButton.setVisibility(View.VISIBLE);
	}
	
	public void hideMyAccountButton()
	{
		((SSSessionMainFragment) mainSessionFragment).myAccountButton.setVisibility(View.GONE);
	}
	
	public void showCameraSwitch()
	{
		((SSSessionMainFragment) mainSessionFragment).switchCamera.setVisibility(View.VISIBLE);
	}
	
	public void hideCameraSwitch()
	{
		((SSSessionMainFragment) mainSessionFragment).switchCamera.setVisibility(View.GONE);
	}
	
	/**
	 * Sets inSession before preparing the lobby, session, meeting minutes, chat and video views.
	 */
	private void setUserInterfaceElementsForSession()
	{	
		// Control update parts of the layout of the MainActivity	
		SSSessionController sessionController = SSSessionController.getSessionControllerInstance(this);
		sessionController.inSession = true;
		// The lobby view needs the activity reference before its client update listener is
		// installed.
		SSLobbyView lobbyView = (SSLobbyView) findViewById(R.id.UserLobbyContainer);
		lobbyView.setActivityReference(this);
		lobbyView.initClientUpdateListener();
		((SSSessionMainFragment)mainSessionFragment).prepareMainSessionFragmentForSession();
		((SSMeetingMinutesFragment)npknfm.getFragment("meeting_minutes")).prepareMeetingMinutesViewForSession();
		((SSChatFragment)npknfm.getFragment("chat")).prepareChatViewForSession();
		((SSVideoLayoutView) findViewById(R.id.video_layout)).prepareVideoLayoutViewForSession();
	}
	
	/**
	 * Runs only in a session; the lobby opens when exactly one user is connected, or when no
	 * connected user has a video stream (videoStreamId other than -1) or is sharing. With three
	 * users where one has stream 5, the lobby stays closed.
	 */
	public void initiallyShowLobby(){
		if(SSSessionController.getSessionControllerInstance(this).inSession){
			attemptedLobby = true;
			boolean showLobby = true;
			if(SSSessionController.getSessionControllerInstance(this).connectedUsers.size() != 1){
				for (SSUser user : SSSessionController.getSessionControllerInstance(this).connectedUsers) {
					if(user.videoStreamId != -1 || user.isSharing){
						showLobby = false;
						break;
					}
				}
			}
			
			
			// The lobby is opened by clicking the session screen's slide button on the UI thread,
			// so it runs the same code as a user tap.
			if(showLobby){
				runOnUiThread(new Runnable() {
				    public void run() {
						((SSSessionMainFragment) mainSessionFragment).toggleSlideButton.performClick();
				    }
				});
			}
		}
	}
	
	public void hideControlLayoutsVideoLayout()
	{
		((SSSessionMainFragment) mainSessionFragment).hideControlContainers();
	}
	
	public void showControlLayoutsVideoLayout()
	{
		((SSSessionMainFragment) mainSessionFragment).showControlContainers();
	}
	
	@Override
	public void gotScheduleSessionResults(JSONObject res){
				
		// optString returns a JSON object's text, so a message object with a sessionID key matches
		// "sessionID" here; an empty message also counts as success.
		if(res.optString("message").equalsIgnoreCase("") || res.optString("message").contains("sessionID")){
			// An empty message has no details: the dialog reads them from an empty object.
			final JSONObject message = res.optJSONObject("message") != null ? res.optJSONObject("message") : new JSONObject();
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);          
			
			// The dialog names the session by the user's chosen name, or by the server's sessionID
			// when that name is empty.
			if(!((CreateSessionFragment)createSessionFrag).sessionUserPickedName.getText().toString().equalsIgnoreCase("")){
				alertDialog.setMessage("The Session: " + ((CreateSessionFragment)createSessionFrag).sessionUserPickedName.getText().toString() + " has been scheduled for " + message.optString("scheduled_start_human"));
			}else{
				alertDialog.setMessage("The Session: " + message.optString("sessionID") + " has been scheduled for " + message.optString("scheduled_start_human"));
			}
			alertDialog.setPositiveButton("Invite Attendees", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					HashMap<String,String> params = new HashMap<String, String>();
					
					params.put("sessionID", message.optString("sessionID"));
					
					npknfm.showFragmentHideOthers("session");
					
					// Requesting the invite leads to gotSessionInviteResults, which opens a mail
					// composer with the server's template.
					getSlingshotControllerInstance().getSessionInvite(params);
					
					dismissKeyboardIfOpen();
				}
			});
			alertDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
					
					npknfm.showFragmentHideOthers("session");
					
					dismissKeyboardIfOpen();
				}
			});
			alertDialog.create();
			alertDialog.show();
		}else{
			//Error in scheduling.....
			if(res.optString("message").contains("No network")){
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				alertDialog.setMessage("Your account must be verified before scheduling a session. Would you like to resend your account verification email?");
				alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						final HashMap<String, String> params = new HashMap<String, String>();
						
						// Sends the resend request with an empty body and shows a confirmation
						// without waiting for the server; the reply arrives in
						// gotResendVerificationResults.
						MainActivity.this.getSlingshotControllerInstance().postResendVerificationEmail(params);
						
						dialog.cancel();
						
						AlertDialog.Builder confirm = new AlertDialog.Builder(MainActivity.this);
						confirm.setMessage("A verification email will be sent momentarily");
						confirm.setCancelable(true);
						confirm.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
							}
						});
						confirm.create();
						confirm.show();
					}
				});
				alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				alertDialog.create();
				alertDialog.show();
			}

			if(res.optString("message").contains("conflicts")){
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				alertDialog.setMessage(res.optString("message"));
				alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						((CreateSessionFragment)createSessionFrag).scheduleSession(true);
					}
				});
				alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				alertDialog.create();
				alertDialog.show();
				
			}else if(res.optString("message").contains("later")){
				this.buildAndDisplaySimpleNotificationDialog(res.optJSONObject("message").optJSONObject("invalid_fields").optJSONArray("scheduled_duration").optString(0));
			}else if(!res.optString("message").contains("No network")){
				this.buildAndDisplaySimpleNotificationDialog(res.optString("message"));
			}
		}
	}
	
	private void dismissKeyboardIfOpen()
	{
		// The keyboard is hidden only while an input method is accepting text, using the token of
		// the currently focused view.
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		boolean isActive = imm.isAcceptingText();
		if(isActive)
		{
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public void gotPastSessionResults(JSONObject res) {	
		((SSPastSessionsFragment)pastSessionsFragment).displayPastSessions(res.optJSONObject("message"));
	}

	@Override
	public void gotCancelledSessionResults(JSONObject res) {
		// Shows the server's message text as a short toast on the application context.
		if(res.optString("message") != null){
			Toast.makeText(getApplicationContext(), res.optString("message"), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The recent and upcoming sessions go to the join screen, the scheduled list to its own
	 * screen; each gets the "message" object.
	 */
	@Override
	public void gotRecentUpcomingSessionsResults(JSONObject res) {
		((JoinSessionFragment)joinSessionFrag).displayScheduledSessions(res.optJSONObject("message"));
	}
	
	@Override
	public void gotScheduledSessionsResults(JSONObject res) {
		((SSScheduledSessionsFragment)scheduledSessionsFragment).displayScheduledSessions(res.optJSONObject("message"));
	}

	@Override
	public void gotSessionInviteResults(JSONObject res) {
		// The server message supplies subject, HTML body and a mailto URI; ACTION_VIEW on that URI
		// opens a mail app.
		JSONObject template = res.optJSONObject("message");
		
		Intent emailIntent = new Intent(Intent.ACTION_VIEW);
		// Starting an activity from the application context requires FLAG_ACTIVITY_NEW_TASK.
		emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,template.optString("subject"));  //Subject
		emailIntent.putExtra(Intent.EXTRA_HTML_TEXT,template.optString("template"));  
        emailIntent.setData(Uri.parse(template.optString("mailto"))); 
        
        getApplicationContext().startActivity(emailIntent);
	}
	
	/////////////////////////////////////////////////////
	// JNI Native Initialized/Exposed Methods
	/////////////////////////////////////////////////////
	
	private native void createServerConnection(String servername, int port, String sessionID, String userCredential, String authToken, String displayName, String platform, String mac, String pushToken, String osVersion, String appVersion, String hardwareString, String sessionPassword, int ForbidEXTScreenShares, int ForbidEXTCams, int ForbidEXTSpeakers, int UnmuteOnEntry);
	
}
