/*
 * Drives the in-session screen of a conference: onCreateView binds the views and reads the shared
 * preferences, then prepareMainSessionFragmentForSession resets the screen and wires every button
 * and session-controller callback. Mute and hold state live on the session controller's app user,
 * and each change is mirrored in two icon pairs, one for the session view and one for the user
 * preview. Incoming document lists are reconciled against the file manager's list, which adds,
 * refreshes or removes document cells. Chat and meeting minutes open as separate fragments with
 * animations, and host restrictions swap a control's listener for one that only shows a notice.
 * onAttach must run before onCreateView, and onCreateView must run before any other method here,
 * since they all dereference the bound views.
 */
package com.solrito.slingshot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solrito.slingshot.customviews.FileDialog;
import com.solrito.slingshot.customviews.InviteDialog;
import com.solrito.slingshot.customviews.SSChatView;
import com.solrito.slingshot.customviews.SSCollapsableLinearLayout;
import com.solrito.slingshot.customviews.SSCollapsableLinearLayout.SSOnCollapsedListener;
import com.solrito.slingshot.customviews.SSControlDocumentCell;
import com.solrito.slingshot.customviews.SSControlViewCell;
import com.solrito.slingshot.customviews.SSFoldingContentView;
import com.solrito.slingshot.customviews.SSLobbyView;
import com.solrito.slingshot.customviews.SSMeetingMinutesView;
import com.solrito.slingshot.customviews.SSVideoLayoutView;
import com.solrito.slingshot.models.SSSessionFile;
import com.solrito.slingshot.models.SSUser;
import com.solrito.slingshot.network.SSSessionController;
import com.solrito.slingshot.network.SlingShotController;
import com.solrito.slingshot.uicallbacks.ChatMessageNotificationListener;
import com.solrito.slingshot.uicallbacks.DocumentUpdatedFileListListener;
import com.solrito.slingshot.uicallbacks.SessionJoinedListener;
import com.solrito.slingshot.uicallbacks.SlingshotCameraListener;
import com.solrito.slingshot.utils.DisableIncomingAudioVideo;
import com.solrito.slingshot.utils.LocalNotificationsHelper;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Implements the controller's mute-display callback so the session controller can push mute state
 * into these icons; prepareMainSessionFragmentForSession registers this instance with the
 * controller for that.
 */
public class SSSessionMainFragment extends NPKNBaseFragment implements SlingShotController.AppUserShouldDisplayMutedListener
{

    ListView mListView;
    TextView sessionIdText;

    RelativeLayout addFilesButton;
    RelativeLayout leaveSessionButton;
    RelativeLayout cameraControlSwitch;
    RelativeLayout ssCameraControlSwitch;
    ImageView closeMenuButton;
    
    /**
     * Controller singleton obtained in onCreateView; used for the app user's device key, telephony
     * support and the async fetch of session users.
     */
    private SlingShotController uc;
    
    HashMap<String,Object>[] controlDocumentList;
    /**
     * Holds every cell that addNewFileToList has created, so status updates and the download
     * restriction can reach cells by file id without walking the layout.
     */
    ArrayList<SSControlDocumentCell> documentCellList = new ArrayList<SSControlDocumentCell>();
    
    private Activity fragmentActivity;
    
    /**
     * Set to the hosting activity in onCreateView; used for controller lookups, animations and new
     * cells.
     */
    Context mContext;
    /**
     * Set in onAttach, so it is available before onCreateView reads preferences from it; the cast
     * requires the host to be MainActivity.
     */
    MainActivity mActivity;
    
    /**
     * True while the camera switch shows its on icons; flipped by VideoButtonOnClickListener and
     * overwritten by setCameraControlSwitchState.
     */
    boolean videoState=false;

    //These are for preferences. Let's initialize them as false
    int hideCams=0;
    /**
     * Each int is 0 or 1 and mirrors the boolean setting of the same meaning below; the ints are
     * what the options listeners pass to disableIncomingStream, in the order cams, shared screens,
     * audio, self-mute.
     */
    int hideShared=0;
    int muteAudio=0;
    int autoMuteSelf=0;

    //These are for conditional checks.
    boolean mHideCams=false;
    /**
     * These booleans decide which way a settings checkbox flips and whether it is re-checked when
     * an options modal opens.
     */
    boolean mHideShared=false;
    boolean mMuteAudio=false;
    boolean mMuteSelf=false;

    //Show or hide the settings
    boolean settingsVisible=false;

    //These are button objects for the bottom status bar
    ImageView ivHoldButtonOn;
    /**
     * For each On/Off icon pair, the code shows exactly one image and hides the other with GONE.
     */
    ImageView ivHoldButtonOff;

    ImageView ivMuteButtonOn;
    ImageView ivMuteButtonOff;

    ImageView ivCameraOn;
    ImageView ivCameraOff;

    int counter=0;

    //Button logo objects for settings on user preview
    ImageView ivSettingsOn;
    ImageView ivSettingsOff;

    //Toggle button logo objects for webcams in session view vs. user preview
    ImageView ivSSCameraOn;
    ImageView ivSSCameraOff;

    //Mute button logo objects for session view vsuser preview
    ImageView ivSSMuteButtonOn;
    ImageView ivSSMuteButtonOff;

    //Hold button logo objects for session view vs user preview
    ImageView ivSSHoldButtonOn;
    ImageView ivSSHoldButtonOff;

    //SS button logo objects for  session view vs user preview
    ImageView ivSSSettingsOn;
    ImageView ivSSSettingsOff;

    //String value for debug
    String TAG = "Slingshot";

    /**
     * Bound to views inside inviteDialog rather than the fragment layout, and re-looked-up each
     * time the share dialog opens.
     */
    TextView copySessionCode;
    TextView copySessionInvite;
    TextView shareWithTwitterButton;
    TextView shareWithFacebookButton;
    TextView shareWithSMSButton;
    TextView shareWithEmailButton;

    InviteDialog inviteDialog;
    FileDialog fileDialog;

    //== Hide Session Elements
    CheckedTextView muteAllAudio;
    CheckedTextView hideSharedScreens;
    CheckedTextView hideWebCams;

	public Bundle mBundle;
	public ViewGroup mContainer;
	public LayoutInflater mInflator;
    public View mView;
    
    /**
     * Fragment manager singleton; the code looks fragments up by the tags "main_session", "chat"
     * and "meeting_minutes", so all three must be registered before the toggles run.
     */
    NPKNFragmentManager npknfm;

	LinearLayout documentsList;
	RelativeLayout documentsSectionHeader;
	RelativeLayout lobbySectionHeader;
	
	RelativeLayout myAccountButton;
	SSLobbyView lobby;

	RelativeLayout userControlsContainer;
	
	/**
	 * Read by the chat badge logic and the slide button: while true, unread counts stay off the
	 * video-view badge and the slide button does nothing.
	 */
	private boolean controlViewVisible = false;

	/**
	 * Loaded once in onCreateView and reused on every open and close of the control view.
	 */
	Animation controlViewAnimateIn;
	Animation controlViewAnimateOut;
    
	FileOutputStream fos;
	
	RelativeLayout cameraPreviewContainer;
	public RelativeLayout controlViewHeader;
    
    RelativeLayout controlView;

    SSLobbyView userLobbyView;
    SSCollapsableLinearLayout documentsView;
    LinearLayout configOptionsModal;

    ImageView shareButton;
    
    Button toggleSlideButton;
    Button switchCamera;

    TextView videoSessionIdText;
    
    Button hideMeetingMinutesContent;

    LinearLayout ssConfigOptionsModal;
    CheckedTextView ssMuteAllAudio;
    CheckedTextView ssHideSharedScreens;
    CheckedTextView ssHideWebCams;

    SSControlViewCell chatCell;
    SSControlViewCell joinByPhoneCell;
    SSControlViewCell meetingMinutesCell;

    /**
     * Its inPreview flag, together with the camera count, decides whether the switch-camera button
     * is shown.
     */
    SSVideoLayoutView videoLayoutView;
    SSFoldingContentView chatContentView;
    SSFoldingContentView meetingMinutesContentView;

    Button closeAccountModalButton;
    Button hideChatContent;

    RelativeLayout muteButton;
    RelativeLayout holdButton;
    RelativeLayout settingsButton;
    RelativeLayout ssSettingsButton;

    RelativeLayout videoViewBadgeContainer;
    RelativeLayout videoView;

    TextView videoViewChatBadgeCount;

    SSChatView chatView;

    RelativeLayout ssMuteButton;
    RelativeLayout ssHoldButton;

    /**
     * Unread chat count; incremented on the UI thread per received message and reset to 0 when the
     * chat cell is tapped.
     */
    int currentUnreadChatMessages = 0;
    /**
     * True while the chat fragment is showing; the chat notification listener skips counting
     * messages while it is set.
     */
    public boolean chatVisible = false;
    boolean meetingMinutesVisible = false;
    
    /**
     * Single shared listener instances, so the RCFeature methods can restore the exact same
     * handler (and its state) after a restriction is lifted.
     */
    ShareButtonOnClickListener shareOnClickListener = new ShareButtonOnClickListener();
    MuteButtonOnClickListener muteOnClickListener = new MuteButtonOnClickListener();
    DisabledFeatureOnClickListener disableFeatureOnClickListener = new DisabledFeatureOnClickListener();
    VideoButtonOnClickListener videoOnClickListener = new VideoButtonOnClickListener();
    
    boolean attemptedLobby = false;

    /**
     * Opened in onCreateView under the same file name that onHiddenChanged reads its four booleans
     * from.
     */
    SharedPreferences prefs;

    /**
     * Passed to the activity's startActivityForResult, so the chosen file comes back to
     * MainActivity's result handler under this code; 0x46 is 70, well inside the 16-bit range that
     * request codes must fit.
     */
    public static final int FILE_SELECT_INTENT_REQUEST_CODE = 0x000046;
    
    /**
     * Native methods resolve against a loaded native library; calling one before that library is
     * loaded throws UnsatisfiedLinkError.
     */
    private native void muteConnection();
    private native void holdConnection();
    private native void unmuteConnection();
    private native void unholdConnection();

    /*==============================================================================================================
     * 	==============================================================================================================
     * 	BEGIN LIFECYCLE MANAGEMENT METHODS
     *  ==============================================================================================================
     *  ==============================================================================================================
     */
    
    @Override
    public void onHiddenChanged(boolean hidden)
    {
        // Runs when the fragment becomes visible again: all settings are first cleared to off, so
        // any preference that is missing or false leaves its setting off, and only then re-read
        // from preferences.
        if(!hidden)
        {
    		//initialize values once again
    		mHideCams=false;
    		mHideShared=false;
    		mMuteAudio=false;
    		hideCams=0;
    		hideShared=0;
    		muteAudio=0;
    		autoMuteSelf=0;
    		// Checkboxes are only cleared here; the options listeners re-check those whose
    		// booleans are true when a modal is opened.
    		muteAllAudio.setChecked(false);
    		hideSharedScreens.setChecked(false);
    		hideWebCams.setChecked(false);
    		ssMuteAllAudio.setChecked(false);
    		ssHideSharedScreens.setChecked(false);
    		ssHideWebCams.setChecked(false);
    		
    		//usersettings loading starts here
	        //Retrieve the boolean Hide Shared Screens:
	        if(prefs.getBoolean("HideSharedScreens", false) == true)
	        {
	        	// getBoolean defaults to false, so a key that was never saved keeps hideShared at
	        	// 0.
	        	hideShared=1;
	        	mHideShared=true;
	        }
	        
	        //Retrieve the boolean Hide WebCams
	        if(prefs.getBoolean("HideVideoCams", false) == true)
	        {
	        	hideCams=1;
	        	mHideCams=true;
	        }
	        //Retrieve the boolean Disable audio stream
	        
	        if(prefs.getBoolean("DisableAudioStreams", false) == true)
	        {	
	        	muteAudio=1;
	        	mMuteAudio=true;
	        }
	        
	        //Set if the user is muted or not (upon entry into session}
	        if(prefs.getBoolean("AutoMuteSelf", false) == true)
	        {
	        	// Sets the int and boolean for self-mute; the app user's isMuted flag is set
	        	// separately just below from the same preference.
	        	autoMuteSelf = 1;
	        	mMuteSelf = true;
	        }
	        
	        //mute
	        if(prefs.getBoolean("AutoMuteSelf", false) == true)
	        {
	        	// Writes the mute directly onto the controller's shared app user, before the icons
	        	// are refreshed, so the buttons below reflect it.
	        	SSSessionController.getSessionControllerInstance(mContext).getAppUser().isMuted = true;
	        }
	        
	        // The same session ID is shown in both the control-view header and the video-view
	        // header.
	        sessionIdText.setText(SSSessionController.getSessionControllerInstance(mContext).getCurrentSession().getSessionID());
	        videoSessionIdText.setText(SSSessionController.getSessionControllerInstance(mContext).getCurrentSession().getSessionID());
	        // update mute button appearance
	        updateMuteButtonForMutedState(SSSessionController.getSessionControllerInstance(mContext).getAppUser().isMuted);
	        
	        // Sets the preview mute icons from the app user's isMuted flag.
	        if (!SSSessionController.getSessionControllerInstance(mContext).getAppUser().isMuted)
	        {
	        	ivMuteButtonOn.setVisibility(View.GONE);
	        	ivMuteButtonOff.setVisibility(View.VISIBLE);
	        }
	        else
	        {
	        	ivMuteButtonOn.setVisibility(View.VISIBLE);
	        	ivMuteButtonOff.setVisibility(View.GONE);
	        }
	        
	        // Sets the preview hold icons from the app user's isHeld flag.
	        if (!SSSessionController.getSessionControllerInstance(mContext).getAppUser().isHeld)
	        {
	        	ivHoldButtonOn.setVisibility(View.GONE);
	        	ivHoldButtonOff.setVisibility(View.VISIBLE);
	        }
	        else
	        {
	        	ivHoldButtonOn.setVisibility(View.VISIBLE);
	        	ivHoldButtonOff.setVisibility(View.GONE);
	        }
	        
	        // With no dial-in available the phone cell is hidden; otherwise it is shown and given
	        // the session's phone number and phone ID.
	        if (!SSSessionController.getSessionControllerInstance(mContext).getCurrentSession().dialInAvailable)
	        {
	        	joinByPhoneCell.setVisibility(View.GONE);
	        }
	        else
	        {
	        	joinByPhoneCell.setVisibility(View.VISIBLE);
	        	joinByPhoneCell.setPhoneInfoForCell(SSSessionController.getSessionControllerInstance(mContext).getCurrentSession().getSessionPhoneNumber(), SSSessionController.getSessionControllerInstance(mContext).getCurrentSession().getSessionIdPhone());
	        }
	    }
	    // The superclass is notified after the refresh, for both the hidden and the shown case.
	    super.onHiddenChanged(hidden);
    }

	@Override
	public void onAttach(Activity activity)
	{
		// Casting here means a host that is not MainActivity fails at attach time with
		// ClassCastException.
		mActivity = (MainActivity) activity;
		super.onAttach(activity);
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedStateInstance)
	{
		npknfm = NPKNFragmentManager.getInstance();
		// The controller is created with the application-level base context, while mContext below
		// holds the activity itself.
		uc = SlingShotController.getInstance(getActivity().getBaseContext());
		
		fragmentActivity = getActivity();
		mContext = getActivity();
		
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container.
		View view =  inflater.inflate(R.layout.ss_main_activity, container, false);
		
		addFilesButton = (RelativeLayout)view.findViewById(R.id.AddFilesButton);
		// lobby and userLobbyView (bound further down) both look up UserLobbyContainer, so they
		// refer to the same view.
		lobby = (SSLobbyView)view.findViewById(R.id.UserLobbyContainer);
		sessionIdText = (TextView)view.findViewById(R.id.ControlViewSessionIdText);
		videoSessionIdText = (TextView)view.findViewById(R.id.VideoViewSessionIdText);
		leaveSessionButton = (RelativeLayout)view.findViewById(R.id.LeaveSessionButton);
		videoView = (RelativeLayout)view.findViewById(R.id.VideosView);
		controlView = (RelativeLayout)view.findViewById(R.id.ControlsView);
		toggleSlideButton = (Button)view.findViewById(R.id.ToggleSlidingViewButton);
		hideMeetingMinutesContent = (Button)view.findViewById(R.id.HideMeetingMinutesContentButton);
		documentsSectionHeader = (RelativeLayout)view.findViewById(R.id.SectionHeader1);
		documentsList = (LinearLayout)view.findViewById(R.id.DocumentsList);
		lobbySectionHeader = (RelativeLayout)view.findViewById(R.id.SectionHeader2);
		myAccountButton = (RelativeLayout)view.findViewById(R.id.MyAccountButton);
		cameraControlSwitch = (RelativeLayout)view.findViewById(R.id.CameraControlSwitch);
		cameraPreviewContainer = (RelativeLayout)view.findViewById(R.id.CameraPreviewContainer);
		
		shareButton = (ImageView)view.findViewById(R.id.ControlViewShareButton);
		closeMenuButton = (ImageView)view.findViewById(R.id.ControlViewCloseMenuButton);
		
		controlViewAnimateIn = AnimationUtils.loadAnimation(mContext, R.anim.modal_view_incoming);
		controlViewAnimateOut = AnimationUtils.loadAnimation(mContext, R.anim.modal_view_outgoing);

		muteButton = (RelativeLayout)view.findViewById(R.id.MuteButton);
		
		holdButton = (RelativeLayout)view.findViewById(R.id.HoldButton);
		
		ivHoldButtonOn = (ImageView)view.findViewById(R.id.ToggleHoldOn);
		ivHoldButtonOff = (ImageView)view.findViewById(R.id.ToggleHoldOff);
		ivMuteButtonOn = (ImageView)view.findViewById(R.id.ToggleMuteOn);
		ivMuteButtonOff = (ImageView)view.findViewById(R.id.ToggleMuteOff);
		ivCameraOn = (ImageView)view.findViewById(R.id.ToggleCameraOn);
		ivCameraOff = (ImageView)view.findViewById(R.id.ToggleCameraOff);
		controlViewHeader = (RelativeLayout)view.findViewById(R.id.VideoViewHeader);
		userControlsContainer = (RelativeLayout)view.findViewById(R.id.UserControlsContainer);
		
		// The invite dialog is built once per view creation; its content view must be set before
		// its buttons can be found.
		inviteDialog = new InviteDialog(getActivity());
		inviteDialog.setContentView(R.layout.invite_dialog_layout);
		copySessionCode = (TextView)inviteDialog.findViewById(R.id.CopySessionCode);
		shareWithTwitterButton = (TextView)inviteDialog.findViewById(R.id.ShareWithTwitter);
		shareWithFacebookButton = (TextView)inviteDialog.findViewById(R.id.ShareWithFacebook);

		userLobbyView = (SSLobbyView)view.findViewById(R.id.UserLobbyContainer);
		documentsView = (SSCollapsableLinearLayout)view.findViewById(R.id.DocumentsContainer);
		
		chatCell = (SSControlViewCell)view.findViewById(R.id.ChatCell);
		// Chat and meeting-minutes cells use the icon-with-badge type, while the phone cell below
		// uses the dial-in type that setPhoneInfoForCell and disableJoinByPhoneSwitch act on.
		chatCell.setCellType(SSControlViewCell.CONTROL_VIEW_CELL_TYPE_ICON_ONE_LINE_WITH_BADGES);
		meetingMinutesCell = (SSControlViewCell)view.findViewById(R.id.MeetingMinutesCell);
		meetingMinutesCell.setCellType(SSControlViewCell.CONTROL_VIEW_CELL_TYPE_ICON_ONE_LINE_WITH_BADGES);
		joinByPhoneCell = (SSControlViewCell)view.findViewById(R.id.JoinByPhoneCell);
		joinByPhoneCell.setCellType(SSControlViewCell.CONTROL_VIEW_CELL_TYPE_DIAL_IN);

		switchCamera = (Button)view.findViewById(R.id.SwitchCameras);
		videoLayoutView = (SSVideoLayoutView)view.findViewById(R.id.video_layout);
		videoViewBadgeContainer = (RelativeLayout)view.findViewById(R.id.VideoViewBadgeContainer);
		videoViewChatBadgeCount = (TextView)view.findViewById(R.id.VideoViewChatBadgeCount);
		
		settingsButton = (RelativeLayout)view.findViewById(R.id.SettingsButton);
		
		//Buttons for 'settings'
        ivSettingsOn = (ImageView)view.findViewById(R.id.SettingsImageOn);
        ivSettingsOff = (ImageView)view.findViewById(R.id.SettingsImageOff);
        
        ivSSSettingsOn = (ImageView)view.findViewById(R.id.SSSettingsImageOn);
        ivSSSettingsOff = (ImageView)view.findViewById(R.id.SSSettingsImageOff);

		//Buttons for 'mute'
        ivSSMuteButtonOn = (ImageView)view.findViewById(R.id.SSToggleMuteOn);
        ivSSMuteButtonOff = (ImageView)view.findViewById(R.id.SSToggleMuteOff);
        
      //Buttons for 'on hold'
        ivSSHoldButtonOn = (ImageView)view.findViewById(R.id.SSToggleHoldOn);
        ivSSHoldButtonOff = (ImageView)view.findViewById(R.id.SSToggleHoldOff);

      //Buttons for 'mute' 'hold' and 'video'
        ssMuteButton = (RelativeLayout)view.findViewById(R.id.SSMuteButton);
        ssHoldButton = (RelativeLayout)view.findViewById(R.id.SSHoldButton);

        ivSSCameraOn = (ImageView)view.findViewById(R.id.SSToggleCameraOn);
        ivSSCameraOff = (ImageView)view.findViewById(R.id.SSToggleCameraOff);

        ssSettingsButton = (RelativeLayout)view.findViewById(R.id.SSSettingsButton);
        ssCameraControlSwitch = (RelativeLayout)view.findViewById(R.id.SSCameraControlSwitch);

        //These are ssMain Containers
        ssConfigOptionsModal = (LinearLayout)view.findViewById(R.id.ssConfigOptionsModal);

        ssMuteAllAudio = (CheckedTextView)view.findViewById(R.id.ssMuteAllAudio);
        ssHideSharedScreens =(CheckedTextView)view.findViewById(R.id.ssHideSharedScreens);
        ssHideWebCams = (CheckedTextView)view.findViewById(R.id.ssHideWebCams);
		
		//This is for Settings
		configOptionsModal = (LinearLayout)view.findViewById(R.id.configOptionsModal);

		//Settings CheckTexts
		 muteAllAudio = (CheckedTextView)view.findViewById(R.id.muteAllAudio);
		 hideSharedScreens =(CheckedTextView)view.findViewById(R.id.hideSharedScreens);
		 hideWebCams = (CheckedTextView)view.findViewById(R.id.hideWebCams);

		// Requires mActivity from onAttach; MODE_PRIVATE keeps this preference file readable only
		// by this app.
		prefs = mActivity.getSharedPreferences("SQSSPreferences", Context.MODE_PRIVATE);
		
		return view;
	}
	
	
	/*==============================================================================================================
	 * 	==============================================================================================================
	 * 	BEGIN INTERNAL STATE MODIFIER METHODS
	 *  ==============================================================================================================
	 *  ==============================================================================================================
	 */    
	
	private void showFileChoosingIntent()
	{
		Intent chooseFile;
		chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
		chooseFile.setType("*/*");
		// Asks that the app receiving the result be granted read access to the returned content
		// URI.
		chooseFile.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		
		try
		{
			// Wrapped in a chooser titled "Upload a file", and started from the activity rather
			// than the fragment, so the activity, not this fragment, receives the result.
			mActivity.startActivityForResult(Intent.createChooser(chooseFile, "Upload a file"), FILE_SELECT_INTENT_REQUEST_CODE);
		}
		catch (ActivityNotFoundException ex)
		{
			// When no app can handle the intent, the failure is only logged and the user sees
			// nothing.
			Log.e("Slingshot", "Attempted to browse for a file - found no file browser application");
		}
	}
	
	public void clearDocumentsList()
	{
		// Posted to the UI thread so network callbacks on other threads can call it; getActivity()
		// returns null once the fragment is detached, and this call then throws.
		getActivity().runOnUiThread(
				new Runnable()
				{
					public void run() 
					{
						documentsList.removeAllViews();
					}
				});
	}
	
	public void removeFileFromList(final SSSessionFile file)
	{
		// Every child of documentsList is cast to SSControlDocumentCell, so this layout may hold
		// only such cells; matching compares fileId with ==.
		for (int i = 0; i < documentsList.getChildCount(); i++)
		{
			final SSControlDocumentCell documentCell = (SSControlDocumentCell) documentsList.getChildAt(i);
			if (documentCell.file.fileId == file.fileId)
			{
				// Only the view removal is posted to the UI thread; the search above runs on the
				// calling thread, and each matching cell first runs its own removal step, then
				// leaves the layout.
				getActivity().runOnUiThread(
					new Runnable()
					{
						public void run() 
						{
							documentCell.removeDocumentCell();
							documentsList.removeView(documentCell);
						}
					});
			}
		}
	}
	
	public void addNewFileToList(final SSSessionFile newFile, final boolean shouldPostNotification)
	{
		// The cell is created and recorded in documentCellList on the calling thread, while adding
		// it to the layout is posted to the UI thread.
		final SSControlDocumentCell documentCell = new SSControlDocumentCell(mContext);
		documentCell.initControlViewCellWithFile(newFile);
		documentCellList.add(documentCell);
		
		getActivity().runOnUiThread(
			new Runnable()
			{
				public void run() 
				{
					documentsList.addView(documentCell);
					documentCell.addDocumentCell();
					
					// Refreshes the status of every cell with this file's id, including the one
					// just added.
					updateFileCellForFile(newFile);
					
					// A notification is posted only when the client list has loaded, the caller
					// asked for one, and the file came from another device (device keys compared
					// ignoring case).
					if (SSSessionController.getSessionControllerInstance(mContext).clientListLoaded && shouldPostNotification && (!newFile.userDeviceId.equalsIgnoreCase(uc.getAppUser().devicePK)))
					{
						HashMap<String,Object> notificationOptions = new HashMap<String, Object>();
						notificationOptions.put("title", "Slingshot");
						SSUser userForFileCell = SSSessionController.getSessionControllerInstance(mContext).getUserByDevicePK(newFile.userDeviceId);
						String displayName = userForFileCell.displayName;
						String fileName = newFile.fileName;
						// Builds text such as "<display name> added: notes.pdf" from the
						// uploader's display name and the file name.
						notificationOptions.put("message", String.format("%s added: %s", displayName, fileName));
						
						LocalNotificationsHelper.buildAndDisplayNotificationWithOptions(notificationOptions, mContext);
					}
				}
			});
	}

	private void updateFileCellForFile(SSSessionFile file)
	{
		// Linear scan over all recorded cells; if several cells share an id, each one is
		// refreshed.
		for(SSControlDocumentCell cell: this.documentCellList)
		{
			if (cell.file.fileId == file.fileId)
			{
				cell.updateDocumentCellStatus();
			}
		}
	}

	public void didReadNewChatMessages()
	{
		// Touches views directly, so it must run on the UI thread; it is called from the chat
		// cell's click handler.
		currentUnreadChatMessages=0;
		chatCell.updateCellBadgeValue(currentUnreadChatMessages);
		videoViewChatBadgeCount.setText(Integer.toString(currentUnreadChatMessages));
		videoViewChatBadgeCount.setVisibility(View.GONE);
		videoViewBadgeContainer.setVisibility(View.GONE);
	}

	public void didReceiveChatMessage(String message, String fromUser)
	{
		// The increment happens inside the UI-thread runnable, so concurrent messages are counted
		// one after another on that thread.
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				currentUnreadChatMessages++;
				chatCell.updateCellBadgeValue(currentUnreadChatMessages);
				// The video-view badge appears only when neither the control view nor the chat is
				// visible; with both hidden, three arriving messages leave the badge reading "3".
				if(controlViewVisible == true || chatVisible == true)
				{
				//	appear as usual
				}
				else
				{
					//show dot
					videoViewBadgeContainer.setVisibility(View.VISIBLE);
					videoViewChatBadgeCount.setVisibility(View.VISIBLE);
					videoViewChatBadgeCount.setText(Integer.toString(currentUnreadChatMessages));
				}
				
			}
		});
	}

	public void postNewChatMessageNotification(String message, String fromUser)
	{
		
	}

	public void handleGetSessionUsersResults(JSONObject results)
	{
	}

	private void buildLeaveSessionConfirmDialog()
	{
		// The dialog is built on the activity; the negative button only closes it, and the
		// positive one asks the controller to leave the session.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);

		alertDialog.setMessage("Would you like to leave this session?");
		alertDialog.setNegativeButton("No",new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		alertDialog.setPositiveButton("Yes",new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				SlingShotController.getInstance(mContext).leaveSession();
			}
		});
		alertDialog.create();
        alertDialog.show();
	}
	
	public void toggleChatFragment()
	{
		// chatVisible picks the direction: when false the main session slides out and chat slides
		// in, when true the reverse.
		if (!chatVisible)
		{
			Animation mainSessionAnimateOut = AnimationUtils.loadAnimation(mActivity, R.anim.outgoing);
			this.npknfm.getFragment("main_session").getView().startAnimation(mainSessionAnimateOut);
		
			// The main session fragment is shown before the chat's incoming animation starts; the
			// chat fragment itself is shown only when that animation ends, via the listener.
			npknfm.showFragment("main_session");
			Animation chatViewAnimateIn = AnimationUtils.loadAnimation(mActivity, R.anim.incoming);
			chatViewAnimateIn.setAnimationListener(
					new AnimationListener()
					{
						public void onAnimationStart(Animation animation)
						{
							
						}

						public void onAnimationRepeat(Animation animation)
						{

						}
						public void onAnimationEnd(Animation animation)
						{
							npknfm.showFragment("chat");
						}
					});
			// Requires the "chat" fragment to be registered with a created view, or getView()
			// returns null here.
			this.npknfm.getFragment("chat").getView().startAnimation(chatViewAnimateIn);
			
			// scroll the chat to its latest message
			final View ssChat = this.npknfm.getFragment("chat").getView();
			((ScrollView)ssChat.findViewById(R.id.ChatScrollView)).post(new Runnable()
			{
		        public void run()
		        {
		        	((ScrollView)ssChat.findViewById(R.id.ChatScrollView)).fullScroll(ScrollView.FOCUS_DOWN);
		        }
		    });
			
			// The flag flips after the animations start, not when they finish, so a second tap
			// during the animation takes the closing branch.
			chatVisible = true;
		}
		else
		{
			Animation chatViewAnimateOut = AnimationUtils.loadAnimation(mActivity, R.anim.outgoing_back);
			npknfm.getFragment("chat").getView().startAnimation(chatViewAnimateOut);
			// On closing, the chat is hidden right after its outgoing animation is started, and
			// the main session is shown and animated back in.
			npknfm.hideFragment("chat");
			
			Animation mainSessionAnimateIn = AnimationUtils.loadAnimation(mActivity, R.anim.incoming_back);
			npknfm.showFragment("main_session");
			npknfm.getFragment("main_session").getView().startAnimation(mainSessionAnimateIn);
			
			// scroll the chat to its latest message
			final View ssChat = this.npknfm.getFragment("chat").getView();
			((ScrollView)ssChat.findViewById(R.id.ChatScrollView)).post(new Runnable()
			{
				public void run()
				{
					((ScrollView)ssChat.findViewById(R.id.ChatScrollView)).fullScroll(ScrollView.FOCUS_DOWN);
				}
			});
			
			chatVisible = false;
		}
	}
	
	public void toggleMeetingMinutesFragment()
	{
		// Same show and hide pattern as the chat toggle, driven by meetingMinutesVisible instead
		// of chatVisible.
		if (!meetingMinutesVisible)
		{
			Animation mainSessionAnimateOut = AnimationUtils.loadAnimation(mActivity, R.anim.outgoing);
			this.npknfm.getFragment("main_session").getView().startAnimation(mainSessionAnimateOut);
			
			Animation mmViewAnimateIn = AnimationUtils.loadAnimation(mActivity, R.anim.incoming);
			mmViewAnimateIn.setAnimationListener(
					new AnimationListener()
					{
						public void onAnimationStart(Animation animation)
						{
							
						}

						public void onAnimationRepeat(Animation animation)
						{

						}
						public void onAnimationEnd(Animation animation)
						{
							npknfm.showFragment("meeting_minutes");
						}
					});
			
			this.npknfm.getFragment("meeting_minutes").getView().startAnimation(mmViewAnimateIn);		
			meetingMinutesVisible = true;
			
			// Focusing the minutes text field on opening lets the user type straight away; the
			// field must exist in that fragment's view.
			EditText minutesContentEditText = (EditText)this.npknfm.getFragment("meeting_minutes").getView().findViewById(R.id.MeetingMinutesContent);
			minutesContentEditText.requestFocus();
		}
		else
		{
			Animation mmViewAnimateOut = AnimationUtils.loadAnimation(mActivity, R.anim.outgoing_back);
			// On closing, the minutes fragment is hidden before its outgoing animation is started.
			npknfm.hideFragment("meeting_minutes");
			npknfm.getFragment("meeting_minutes").getView().startAnimation(mmViewAnimateOut);
			
			Animation mainSessionAnimateIn = AnimationUtils.loadAnimation(mActivity, R.anim.incoming_back);
			npknfm.showFragment("main_session");
			npknfm.getFragment("main_session").getView().startAnimation(mainSessionAnimateIn);
			
			meetingMinutesVisible = false;
		}
	}

    public static SSSessionMainFragment newInstance(int index)
    {
        // Standard fragment factory: arguments go in a Bundle through setArguments, which the
        // framework keeps when it recreates the fragment.
        SSSessionMainFragment mainSessionFragment = new SSSessionMainFragment();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt("index", index);
        mainSessionFragment.setArguments(args);

        // Return a new fragment instance with the specified index.
        return mainSessionFragment;
    }

    /*==============================================================================================================
     * 	==============================================================================================================
     * 	BEGIN SET/GET METHODS
     *  ==============================================================================================================
     *  ==============================================================================================================
     */

	public void appUserShouldToggleMute()
	{
		// performClick runs whatever listener the mute button holds now, so while audio is
		// restricted this shows the disabled-feature notice instead of toggling mute.
		muteButton.performClick();
	}

	/**
	 * Called by the session controller; it only changes icons, not the app user's isMuted flag.
	 */
	@Override
	public void appUserShouldDisplayMuted(boolean muted)
	{
		updateMuteButtonForMutedState(muted);
	}

	public void updateMuteButtonForMutedState(boolean muted)
	{
		 // Updates both the preview pair and the session-view pair so the two mute buttons always
		 // agree.
		 if (!muted)
		 {
		 	ivMuteButtonOn.setVisibility(View.GONE);
		 	ivMuteButtonOff.setVisibility(View.VISIBLE);
		 	
		 	//session mute button
		 	ivSSMuteButtonOn.setVisibility(View.GONE);
		 	ivSSMuteButtonOff.setVisibility(View.VISIBLE);
		 }
		 else
		 {
         	ivMuteButtonOn.setVisibility(View.VISIBLE);
         	ivMuteButtonOff.setVisibility(View.GONE);
         	
         	//session mute button
         	ivSSMuteButtonOn.setVisibility(View.VISIBLE);
         	ivSSMuteButtonOff.setVisibility(View.GONE);
         }
	}

	public void switchCamera()
	{
		// Delegates to the camera-change listener registered on the session controller.
		SSSessionController.getSessionControllerInstance(mContext).getCameraChangeListener().didRequestCameraChange();
	}

	private int getCameraCount()
	{
		// Uses the legacy Camera API; the count covers every camera the device reports, front and
		// back.
		return Camera.getNumberOfCameras();
	}

	public void hideControlContainers()
	{
		userControlsContainer.setVisibility(View.GONE);
		controlViewHeader.setVisibility(View.GONE);
	}

	public void showControlContainers()
	{
		userControlsContainer.setVisibility(View.VISIBLE);
		controlViewHeader.setVisibility(View.VISIBLE);
	}

	public void prepareMainSessionFragmentForSession()
	{	
		// Puts the screen in its starting state for a new session: camera off, unmuted icons,
		// settings icons off, control bars visible.
		setCameraControlSwitchState(false);
		updateMuteButtonForMutedState(false);
		setSettingsClicked();
		
		userControlsContainer.setVisibility(View.VISIBLE);
		controlViewHeader.setVisibility(View.VISIBLE);
		
		// Turns off the phone cell's switch and empties the minutes view carried over from any
		// earlier session.
		joinByPhoneCell.disableJoinByPhoneSwitch();
		((SSMeetingMinutesView)npknfm.getFragment("meeting_minutes").getView().findViewById(R.id.MeetingMinutesView)).clearMeetingMinutes();

		// From here on the controller pushes mute changes to appUserShouldDisplayMuted.
		SSSessionController.getSessionControllerInstance(mContext).setAppUserShouldMuteListener(this);
		
    	// Lobby users and document cells from an earlier session are removed; documentCellList
    	// itself is left unchanged.
    	lobby.removeAllViews();
    	documentsList.removeAllViews();
		
		// The switch button shows only with more than one camera while in preview: two cameras in
		// preview shows it, one camera hides it.
		if(getCameraCount() > 1 && videoLayoutView.inPreview)
		{
			switchCamera.setVisibility(View.VISIBLE);
		}
		else
		{
			switchCamera.setVisibility(View.GONE);
		}
		switchCamera.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				switchCamera();

			}
		});
		
		// A fresh pair of options listeners is made on each call; both share the settingsVisible
		// flag and the same setting fields.
		OptionsOnClickListener optionsListener = new OptionsOnClickListener();
		VideoOptionsOnClickListener videoOptionsListener = new VideoOptionsOnClickListener();
		settingsButton.setOnClickListener(videoOptionsListener);
		ssSettingsButton.setOnClickListener(optionsListener);
		// Both mute buttons share one listener instance, which RCFeatureShareAudio swaps out and
		// restores.
		ssMuteButton.setOnClickListener(muteOnClickListener);
		muteButton.setOnClickListener(muteOnClickListener);
		// Toggles isHeld on the app user, calls the matching native hold or unhold, updates both
		// icon pairs, then sends the new value to holdDevice, so the flag must flip before that
		// call.
		ssHoldButton.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				if(SSSessionController.getSessionControllerInstance(mContext).getAppUser().isHeld==false)
				{
					SSSessionController.getSessionControllerInstance(mContext).getAppUser().isHeld=true;
			        holdConnection();
					
					ivSSHoldButtonOn.setVisibility(View.VISIBLE);
					ivSSHoldButtonOff.setVisibility(View.GONE);
					
					//User Preview
					ivHoldButtonOn.setVisibility(View.VISIBLE);
					ivHoldButtonOff.setVisibility(View.GONE);
					
				}
				else
				{
					SSSessionController.getSessionControllerInstance(mContext).getAppUser().isHeld=false;
					unholdConnection();
					
					ivSSHoldButtonOn.setVisibility(View.GONE);
					ivSSHoldButtonOff.setVisibility(View.VISIBLE);
					
					//User Preview
					ivHoldButtonOn.setVisibility(View.GONE);
					ivHoldButtonOff.setVisibility(View.VISIBLE);
				}
				SSSessionController.getSessionControllerInstance(mContext).holdDevice(SSSessionController.getSessionControllerInstance(mContext).getAppUser().isHeld);
			}
		});
		// Same hold toggle as the session-view button, so either button changes the same isHeld
		// flag and both icon pairs.
		holdButton.setOnClickListener( new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				if(SSSessionController.getSessionControllerInstance(mContext).getAppUser().isHeld==false)
				{
					SSSessionController.getSessionControllerInstance(mContext).getAppUser().isHeld=true;
			        holdConnection();
					
					ivSSHoldButtonOn.setVisibility(View.VISIBLE);
					ivSSHoldButtonOff.setVisibility(View.GONE);
					
					//User Preview
					ivHoldButtonOn.setVisibility(View.VISIBLE);
					ivHoldButtonOff.setVisibility(View.GONE);
				}
				else
				{
					SSSessionController.getSessionControllerInstance(mContext).getAppUser().isHeld=false;
					unholdConnection();
					
					ivSSHoldButtonOn.setVisibility(View.GONE);
					ivSSHoldButtonOff.setVisibility(View.VISIBLE);
					
					//User Preview
					ivHoldButtonOn.setVisibility(View.GONE);
					ivHoldButtonOff.setVisibility(View.VISIBLE);
				}
				SSSessionController.getSessionControllerInstance(mContext).holdDevice(SSSessionController.getSessionControllerInstance(mContext).getAppUser().isHeld);
			}
		});
		addFilesButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showFileChoosingIntent();
			}
		});
		// Orientation is locked to portrait as soon as the dialog opens, whether or not the user
		// then confirms.
		leaveSessionButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				buildLeaveSessionConfirmDialog();
				fragmentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		});
		shareButton.setOnClickListener(shareOnClickListener);
		
		// Both camera switches share one listener, so a tap on either flips the same videoState
		// once.
		cameraControlSwitch.setOnClickListener(videoOnClickListener);
		ssCameraControlSwitch.setOnClickListener(videoOnClickListener);

		// After joining, the users of the current session are requested by session_id; when the
		// network is offline, an error dialog is shown instead and no request is made.
		SSSessionController.getSessionControllerInstance(mContext).setSessionJoinedListener(new SessionJoinedListener()
		{
			@Override
			public void sessionJoined()
			{
				HashMap<String,String> params = new HashMap<String, String>();
				params.put("session_id", SSSessionController.getSessionControllerInstance(mContext).getCurrentSession().getSessionID());
				if (!SlingShotController.getInstance(mActivity).isNetworkOnline())
				{
					mActivity.buildAndDisplaySimpleNotificationDialog(getResources().getString(R.string.error_no_network_connection));
				}
				else
				{
					uc.getSessionUsersAsync(params);
				}
				
			}
		});
		
		// Registers the handlers for document-list updates, file data and file control messages
		// coming from the session controller.
		SSSessionController.getSessionControllerInstance(mContext).setDocumentListListener(new DocumentUpdatedFileListListener()
		{
			
			@Override
			public void didReceiveUpdatedDocumentList(HashMap<String, Object>[] documentList)
			{
				SSFileManager fm = SSSessionController.getSessionControllerInstance(mContext).getFileManager();

				//added and removed files
				Collection<SSSessionFile> newDocumentList = new ArrayList<SSSessionFile>();
				Collection<SSSessionFile> filesForRemoval = new ArrayList<SSSessionFile>();

				for(int i=0;i<documentList.length;i++)
				{
					// Each raw entry is turned into an SSSessionFile just to compare ids; for a
					// known id, the existing list entry is refreshed, not the new object.
					SSSessionFile f = new SSSessionFile(documentList[i],mContext);
					boolean shouldAdd=true;

					for (SSSessionFile sf : fm.fileList)
					{
						
						if(f.fileId==sf.fileId)
						{
							shouldAdd = false;
							SSSessionMainFragment.this.updateFileCellForFile(sf);
						}
					}
					if(shouldAdd==true)
					{
						newDocumentList.add(f);
					}
				}
				// n counts files already added, so only the last new file requests a notification;
				// with three new files, the first two pass false and the third passes true, giving
				// one notification per batch.
				int n=0;
				for(SSSessionFile newFile: newDocumentList)
				{
					if(n<newDocumentList.size()-1)
					{
						SSSessionMainFragment.this.addNewFileToList(newFile, false);
						n++;
					}
					else
					{
						SSSessionMainFragment.this.addNewFileToList(newFile, true);
						n++;
					}
				}
				// New files join the file manager's list before the removal pass, so they count as
				// found in it.
				fm.fileList.addAll(newDocumentList);
				for(SSSessionFile rf: fm.fileList)
				{
					boolean isFound = false;

					for(int i=0;i<documentList.length;i++)
					{
						// Entries are rebuilt per file-manager file, and every incoming entry's
						// cell is refreshed on each pass of the outer loop.
						SSSessionFile f = new SSSessionFile(documentList[i],mContext);
						if(f.fileId==rf.fileId)
						{
							isFound = true;
						}
						SSSessionMainFragment.this.updateFileCellForFile(f);
					}
					// A file still uploading is kept even when the incoming list lacks it, since
					// the server may not list it yet.
					if(rf.SSSessionFileStatus==SSSessionFile.SSSessionFileStatusUploading)
					{
						isFound = true;
						SSSessionMainFragment.this.updateFileCellForFile(rf);
					}
					if(!isFound)
					{
						filesForRemoval.add(rf);
					}
				}
				// Removals are gathered first and applied here, because removing from fm.fileList
				// inside its own for-each would throw ConcurrentModificationException.
				for(SSSessionFile df: filesForRemoval)
				{
					fm.fileList.remove(df);
					SSSessionMainFragment.this.removeFileFromList(df);
				}
			}
			
			@Override
			public void didReceiveFileDataForFileId(byte[] data, int streamId, String error)
			{
				// Raw file bytes and any error go to the file manager, keyed by the stream id.
				SSFileManager fm = SSSessionController.getSessionControllerInstance(mContext).getFileManager();
				fm.handleFileDataForStream(data, streamId, error);
			}
			
			@Override
			public void didReceiveFileControl(HashMap<String, Object> fileControl)
			{
				// File control messages are passed to the file manager unchanged.
				SSFileManager fm = SSSessionController.getSessionControllerInstance(mContext).getFileManager();
				fm.handleFileControlWithInfo(fileControl);
			}
    
			// Map variant of the reconciliation: the "files" key must hold an ArrayList of
			// SSSessionFile, or the unchecked cast fails with ClassCastException when the list is
			// used.
			@SuppressWarnings("unchecked")
			@Override
			public void didReceiveUpdatedDocumentList(HashMap<String, Object> documentList)
			{
				SSFileManager fm = SSSessionController.getSessionControllerInstance(mContext).getFileManager();
				ArrayList<SSSessionFile> documents = (ArrayList<SSSessionFile>)documentList.get("files");
				//added and removed files
				Collection<SSSessionFile> newDocumentList = new ArrayList<SSSessionFile>();
				Collection<SSSessionFile> filesForRemoval = new ArrayList<SSSessionFile>();

				for(SSSessionFile f: documents)
				{
					boolean shouldAdd=true;

					for (SSSessionFile sf : fm.fileList)
					{
						if(f.fileId==sf.fileId)
						{
							// A known file still waiting on a control response is treated as new,
							// so the incoming entry gets its own cell and is appended next to the
							// waiting entry.
							if(sf.SSSessionFileStatus==SSSessionFile.SSSessionFileStatusUploadWaitingOnControlResponse)
							{
								shouldAdd=true;
								updateFileCellForFile(sf);
							}
							else
							{
								shouldAdd = false;
								updateFileCellForFile(sf);
							}
						}
					}
					if(shouldAdd==true)
					{
						newDocumentList.add(f);
					}
				}
				// As in the array variant, only the last new file in the batch passes true for the
				// notification.
				int n=0;
				for(SSSessionFile newFile: newDocumentList)
				{
					if(n<newDocumentList.size()-1)
					{
						SSSessionMainFragment.this.addNewFileToList(newFile, false);
						n++;
					}
					else
					{
						SSSessionMainFragment.this.addNewFileToList(newFile, true);
						n++;
					}
				}
				fm.fileList.addAll(newDocumentList);
				// Same removal pass as the array variant: files are found by id, and uploading
				// files are always kept.
				for(SSSessionFile rf: fm.fileList)
				{
					boolean isFound = false;

					for(SSSessionFile f: documents)
					{
						if(f.fileId==rf.fileId)
						{
							isFound = true;
						}
						SSSessionMainFragment.this.updateFileCellForFile(f);
					}
					if(rf.SSSessionFileStatus==SSSessionFile.SSSessionFileStatusUploading)
					{
						isFound = true;
						SSSessionMainFragment.this.updateFileCellForFile(rf);
					}
					if(!isFound)
					{
						filesForRemoval.add(rf);
					}
				}
				for(SSSessionFile df: filesForRemoval)
				{
					fm.fileList.remove(df);
					SSSessionMainFragment.this.removeFileFromList(df);
				}
			}
		});
		
		// Unread chat is counted only while the chat fragment is hidden; messages that arrive
		// while it is open never reach the badge.
		SSSessionController.getSessionControllerInstance(mContext).setChatMessageNotificationListener(new ChatMessageNotificationListener()
		{
			
			@Override
			public void shouldPostChatMessageNotification(String message, String fromUser)
			{
				if(!chatVisible){
					didReceiveChatMessage(message, fromUser);
				}else{
					//do nothing
				}
			}
		});
		
		// Tapping a section header toggles that section's collapse; the collapsed listeners below
		// then turn its arrow.
		lobbySectionHeader.setOnClickListener(new OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				userLobbyView.toggleSection();
			}
		});
		
		documentsSectionHeader.setOnClickListener(new OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				documentsView.toggleSection();
			}
		});
		
		// Rotation is relative: -90 when the section is collapsed, +90 when it is expanded, over
		// 150 ms, so the arrow stays in step only if the listener fires once per toggle.
		userLobbyView.setSSOnCollapsedListener(new SSOnCollapsedListener()
		{
			@Override
			public boolean collapsedLayout()
			{
				if (userLobbyView.sectionCollapsedStatus == SSCollapsableLinearLayout.SECTION_COLLAPSED)
				{
					((ImageView)lobbySectionHeader.findViewById(R.id.SectionHeader2LabelArrow)).animate().rotationBy(-90).setDuration(150).setListener(null);
				}
				else
				{
					((ImageView)lobbySectionHeader.findViewById(R.id.SectionHeader2LabelArrow)).animate().rotationBy(90).setDuration(150).setListener(null);
				}
				
				return true;
			}
		});

		documentsView.setSSOnCollapsedListener(new SSOnCollapsedListener()
		{
			@Override
			public boolean collapsedLayout()
			{
				if (documentsView.sectionCollapsedStatus == SSCollapsableLinearLayout.SECTION_COLLAPSED)
				{
					((ImageView)documentsSectionHeader.findViewById(R.id.SectionHeader1LabelArrow)).animate().rotationBy(-90).setDuration(150).setListener(null);
				}
				else
				{
					((ImageView)documentsSectionHeader.findViewById(R.id.SectionHeader1LabelArrow)).animate().rotationBy(90).setDuration(150).setListener(null);
				}
				
				return true;
			}
		});
		
		((TextView)chatCell.findViewById(R.id.CellText)).setText("Chat");
		((TextView)meetingMinutesCell.findViewById(R.id.CellText)).setText("Meeting Minutes");
		
		// The badge TextView is given to the cell before the first updateCellBadgeValue call
		// below.
		chatCell.badgeTextResource = (TextView)chatCell.findViewById(R.id.BadgeValue);
		
		((ImageView)chatCell.findViewById(R.id.CellIcon)).setImageResource(R.drawable.chat_icon);
		((ImageView)meetingMinutesCell.findViewById(R.id.CellIcon)).setImageResource(R.drawable.meeting_minutes_icon);
		
		meetingMinutesCell.badgeTextResource = (TextView)meetingMinutesCell.findViewById(R.id.BadgeValue);
		
		chatCell.updateCellBadgeValue(currentUnreadChatMessages);
			
		// The video-view badge shows only with at least one unread message and both panels hidden:
		// unread 2 shows "2", unread 0 hides it and resets the text to "0".
		if (controlViewVisible || chatVisible || currentUnreadChatMessages < 1)
		{
			videoViewBadgeContainer.setVisibility(View.GONE);
			videoViewChatBadgeCount.setVisibility(View.GONE);
			videoViewChatBadgeCount.setText("0");
		}
		else
		{
			videoViewBadgeContainer.setVisibility(View.VISIBLE);
			videoViewChatBadgeCount.setVisibility(View.VISIBLE);
			videoViewChatBadgeCount.setText(Integer.toString(currentUnreadChatMessages));
		}
		
		meetingMinutesCell.updateCellBadgeValue(0);
	
		// The count is cleared after every toggle, on opening and on closing alike.
		chatCell.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				toggleChatFragment();
				didReadNewChatMessages();
			}		
		});
		
		meetingMinutesCell.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				toggleMeetingMinutesFragment();
			}		
		});
		
		// Shows the control view and plays the incoming animation; nothing happens while
		// controlViewVisible is true.
		toggleSlideButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if(!controlViewVisible)
				{
					controlView.setVisibility(View.VISIBLE);
					controlView.startAnimation(controlViewAnimateIn);
				}
			}
		});
	
		// The outgoing animation is started and the view set to GONE right away, in that order.
		closeMenuButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				controlView.startAnimation(controlViewAnimateOut);
				controlView.setVisibility(View.GONE);
			}
		});
		
		// Opens the account modal in its root mode through the hosting activity.
		myAccountButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				((MainActivity) getActivity()).toggleAccountModal(MainActivity.ACCOUNT_MODAL_MODE_VISIBLE_ROOT);
			}
		});
	
	}
    
	
    /*==============================================================================================================
	 * 	==============================================================================================================
	 * 	BEGIN RESTRICTED CONTENT METHODS
     *  ==============================================================================================================
     *  ==============================================================================================================
     */
	public void RCFeatureShareVideoCam(boolean disabled)
	{
		// A true argument swaps in the disabled-feature notice; false restores the shared video
		// listener, whose videoState carries over unchanged.
		if(disabled)
		{
			cameraControlSwitch.setOnClickListener(disableFeatureOnClickListener);
			ssCameraControlSwitch.setOnClickListener(disableFeatureOnClickListener);
		}
		else
		{
			cameraControlSwitch.setOnClickListener(videoOnClickListener);
			ssCameraControlSwitch.setOnClickListener(videoOnClickListener);
		}
	}
	
	public void RCFeatureShareiOS()
	{
		
	}
	
	public void RCFeatureScreenSharing()
	{
		
	}
		
	/**
	 * Lifting the restriction installs a new listener that toggles chat and clears unread, the
	 * same handler that prepareMainSessionFragmentForSession sets.
	 */
	public void RCFeatureChatView(boolean disabled)
	{
		if(disabled)
		{
			chatCell.setOnClickListener(disableFeatureOnClickListener);
		}
		else
		{
			chatCell.setOnClickListener(new OnClickListener()
			{
				public void onClick(View view)
				{
					toggleChatFragment();
					didReadNewChatMessages();
				}		
			});
		}
	}    
	
	/**
	 * Requires the "chat" fragment to be an SSChatFragment; it only turns that fragment's send
	 * controls on or off.
	 */
	public void RCFeatureChatParticipate(boolean disabled)
	{
		if(disabled)
		{
			((SSChatFragment)npknfm.getFragment("chat")).disableChatControls();
		}else{
			((SSChatFragment)npknfm.getFragment("chat")).enableChatControls();
		}
	}
	
	/**
	 * Also changes what appUserShouldToggleMute does, since that method clicks muteButton.
	 */
	public void RCFeatureShareAudio(boolean disabled)
	{
		if(disabled)
		{
			muteButton.setOnClickListener(disableFeatureOnClickListener);
			ssMuteButton.setOnClickListener(disableFeatureOnClickListener);
		}
		else
		{
			muteButton.setOnClickListener(muteOnClickListener);
			ssMuteButton.setOnClickListener(muteOnClickListener);
		}
	}
	
	/**
	 * Lifting the restriction reinstalls a listener that opens the file chooser.
	 */
	public void RCFeatureUploadFiles(boolean disabled)
	{
		if(disabled)
		{
			addFilesButton.setOnClickListener(disableFeatureOnClickListener);
		}
		else
		{
			addFilesButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showFileChoosingIntent();
				}
			});
		}
	}
	
	/**
	 * Applies only to cells already in documentCellList when called, and passing false leaves the
	 * cells' listeners as they are.
	 */
	public void RCFeatureDownloadFiles(boolean disabled)
	{
		if(disabled)
		{
			for(SSControlDocumentCell cell : documentCellList)
			{
				cell.setOnClickListener(disableFeatureOnClickListener);
			}
		}
	}
	
	/**
	 * Lifting the restriction reinstalls a listener that toggles the meeting-minutes fragment.
	 */
	public void RCFeatureMeetingMinutesView(boolean disabled)
	{
		if(disabled)
		{
			meetingMinutesCell.setOnClickListener(disableFeatureOnClickListener);
		}
		else
		{
			meetingMinutesCell.setOnClickListener(new OnClickListener()
			{
				public void onClick(View view)
				{
					toggleMeetingMinutesFragment();
				}		
			});
		}
	}
		
	/**
	 * Requires the "meeting_minutes" fragment to be an SSMeetingMinutesFragment; it toggles
	 * editing of the minutes text.
	 */
	public void RCFeatureMeetingMinutesParticipate(boolean disabled)
	{
		if(disabled)
		{
			((SSMeetingMinutesFragment)npknfm.getFragment("meeting_minutes")).disableMeetingMinutesEditText();
		}
		else
		{
			((SSMeetingMinutesFragment)npknfm.getFragment("meeting_minutes")).enableMeetingMinutesEditText();
		}
	}
	
	/**
	 * Swaps the share button between the disabled notice and the shared invite listener.
	 */
	public void RCFeatureAllowSessionInvite(boolean disabled)
	{
		if(disabled)
		{
			shareButton.setOnClickListener(disableFeatureOnClickListener);
		}
		else
		{
			shareButton.setOnClickListener(shareOnClickListener);
		}
	}
	
	/**
	 * Lifting the restriction sets a null listener, so taps on the cell run no handler at this
	 * level.
	 */
	public void RCFeatureAllowJoinByPhone(boolean disabled)
	{
		if(disabled)
		{
			joinByPhoneCell.setOnClickListener(disableFeatureOnClickListener);
		}
		else
		{
			joinByPhoneCell.setOnClickListener(null);
		}
	}
	
	/**
	 * Only disabling has an effect: the lobby then keeps just the app user and the host.
	 */
	public void RCFeatureShowLobbyParticipants(boolean disabled)
	{
		if(disabled)
		{
			userLobbyView.removeAllButAppAndHostUsers();
		}
	}
	
	/*==============================================================================================================
	 * 	==============================================================================================================
	 * 	BEGIN LISTENER INNER CLASSES
	 *  ==============================================================================================================
	 *  ==============================================================================================================
	 */
	class ShareButtonOnClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// The dialog is shown first, then every option is looked up and given a fresh listener
			// on each tap.
			inviteDialog.show();
			
			copySessionCode = (TextView)inviteDialog.findViewById(R.id.CopySessionCode);
			copySessionCode.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Each option passes its command constant to the invite dialog's
					// shareWithService and then dismisses the dialog.
					inviteDialog.shareWithService(InviteDialog.INVITE_COPY_SESSION_CODE);
					inviteDialog.dismiss();
				}
			});
			
			copySessionInvite = (TextView)inviteDialog.findViewById(R.id.CopySessionInvite);
			copySessionInvite.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					inviteDialog.shareWithService(InviteDialog.INVITE_COPY_SESSION_INVITE);
					inviteDialog.dismiss();
				}
			});
			
			shareWithSMSButton = (TextView)inviteDialog.findViewById(R.id.ShareWithSMS);
			
			// Without telephony support the SMS option is hidden, and it is shown again on devices
			// that have it.
			if(!uc.hasTelephony)
			{
				shareWithSMSButton.setVisibility(View.GONE);
			}
			else
			{
				shareWithSMSButton.setVisibility(View.VISIBLE);
			}
			
			shareWithSMSButton.setOnClickListener(new OnClickListener()
			{	
				@Override
				public void onClick(View v)
				{
					inviteDialog.shareWithService(InviteDialog.INVITE_COMMAND_SMS);
					inviteDialog.dismiss();
				}
			});
			
			shareWithEmailButton = (TextView)inviteDialog.findViewById(R.id.ShareWithEmail);
			shareWithEmailButton.setOnClickListener(new OnClickListener()
			{	
				@Override
				public void onClick(View v)
				{
					inviteDialog.shareWithService(InviteDialog.INVITE_COMMAND_EMAIL);
					inviteDialog.dismiss();
				}
			});
			
			shareWithTwitterButton = (TextView)inviteDialog.findViewById(R.id.ShareWithTwitter);
			shareWithTwitterButton.setOnClickListener(new OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					
					inviteDialog.shareWithService(InviteDialog.INVITE_COMMAND_TWITTER);
					inviteDialog.dismiss();
				}
			});
			
			shareWithFacebookButton = (TextView)inviteDialog.findViewById(R.id.ShareWithFacebook);
			shareWithFacebookButton.setOnClickListener(new OnClickListener()
			{	
				@Override
				public void onClick(View v)
				{
					inviteDialog.shareWithService(InviteDialog.INVITE_COMMAND_FACEBOOK);
					inviteDialog.dismiss();
				}
			});
		}
	}
	

	class DisabledFeatureOnClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Shared by every restricted control; the notice can be cancelled, and "Okay" only
			// closes it.
			AlertDialog.Builder disabledFeatureDialog = new AlertDialog.Builder(mActivity);
			
			disabledFeatureDialog.setMessage("The session host has disabled this feature in this session");
			disabledFeatureDialog.setCancelable(true);
			disabledFeatureDialog.setPositiveButton(
			  "Okay",
			  new DialogInterface.OnClickListener()
			  {
			    public void onClick(DialogInterface dialog, int id)
			    {
			    	
			    }
			  });
			
			
			disabledFeatureDialog.create();
			disabledFeatureDialog.show();
		}		
	}
	
	
	class VideoButtonOnClickListener implements OnClickListener
	{
		public void onClick(View view)
		{
			// Flips videoState, updates both camera icon pairs, then passes the new state to the
			// camera listener, if the controller has one.
			SlingshotCameraListener camListener = SSSessionController.getSessionControllerInstance(mContext).getCameraListener();
			//both on and off
			if(videoState==true)
			{
					ivCameraOn.setVisibility(View.GONE);
                    ivCameraOff.setVisibility(View.VISIBLE);
                    
                    ivSSCameraOn.setVisibility(View.GONE);
                    ivSSCameraOff.setVisibility(View.VISIBLE);
				videoState=false;
			}
			else
			{
	            ivCameraOn.setVisibility(View.VISIBLE);
                ivCameraOff.setVisibility(View.GONE);
                
                ivSSCameraOn.setVisibility(View.VISIBLE);
                ivSSCameraOff.setVisibility(View.GONE);
				videoState=true;
			}

			if(camListener != null)
			{
				camListener.cameraSwitchStateDidChange(videoState);
			}
		}
	}

	
	
	public void setCameraControlSwitchState(boolean checked)
	{
		// Icons are always set to the off pair, while videoState takes the argument; the shown
		// caller passes false, so the two agree.
		ivCameraOff.setVisibility(View.VISIBLE);
		ivCameraOn.setVisibility(View.GONE);
		
		ivSSCameraOff.setVisibility(View.VISIBLE);
		ivSSCameraOn.setVisibility(View.GONE);
		videoState=checked;
	}
	
	public void setSettingsClicked()
	{
		// Shows the off icon on both the preview and the session-view settings buttons.
		ivSettingsOn.setVisibility(View.GONE);
		ivSettingsOff.setVisibility(View.VISIBLE);
		
		ivSSSettingsOn.setVisibility(View.GONE);
		ivSSSettingsOff.setVisibility(View.VISIBLE);
		
		
	}
	
	//======
	//Chat Settings
	
	class OptionsOnClickListener implements OnClickListener{
		@Override
		public void onClick(View v)
		{
			// A new DisableIncomingAudioVideo is made per tap and captured by the checkbox
			// listeners bound below, so each opening of the modal gets its own instance.
			final DisableIncomingAudioVideo disableCall = new DisableIncomingAudioVideo();
			// Closing the modal applies the current flags; opening only shows it. settingsVisible
			// is shared with VideoOptionsOnClickListener.
			if(settingsVisible)
			{
				ssConfigOptionsModal.setVisibility(View.GONE);
				settingsVisible=false;
				
				disableCall.disableIncomingStream(hideCams, hideShared, muteAudio, autoMuteSelf);
			}
			else
			{
				ssConfigOptionsModal.setVisibility(View.VISIBLE);
				settingsVisible=true;
			}
			// Only settings that are on get re-checked; settings that are off rely on the clearing
			// done in onHiddenChanged.
			if(mMuteAudio)
			{
				ssMuteAllAudio.setChecked(mMuteAudio);
			}
			if(mHideShared)
			{
				ssHideSharedScreens.setChecked(mHideShared);
			}
			if(mHideCams)
			{
				ssHideWebCams.setChecked(mHideCams);
			}
			
			// Tapping the modal's background closes it and applies the flags, the same as tapping
			// the settings button again.
			ssConfigOptionsModal.setOnClickListener(new OnClickListener()
			{	
				@Override
				public void onClick(View v)
				{
					ssConfigOptionsModal.setVisibility(View.GONE);
					disableCall.disableIncomingStream(hideCams, hideShared, muteAudio, autoMuteSelf);
					settingsVisible=false;
				}
			});
			ssMuteAllAudio.setOnClickListener(new OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					// Mute-all also writes the app user's isMuted and calls the two-argument
					// muteDevice with true; with only audio on, the flags sent are (0, 0, 1,
					// autoMuteSelf).
					if(mMuteAudio)//if it's already enabled
					{
						ssMuteAllAudio.setChecked(false);
						mMuteAudio=false;
						muteAudio=0;
						
						SSSessionController.getSessionControllerInstance(mContext).getAppUser().isMuted=false;
					}
					else
					{
						ssMuteAllAudio.setChecked(true);
						mMuteAudio=true;
						muteAudio=1;
						
						SSSessionController.getSessionControllerInstance(mContext).getAppUser().isMuted=true;
					}
					SSSessionController.getSessionControllerInstance(mContext).muteDevice(SSSessionController.getSessionControllerInstance(mContext).getAppUser().isMuted, true);
					//now we fire class to disable line
					disableCall.disableIncomingStream(hideCams, hideShared, muteAudio, autoMuteSelf);
				}
			});
			ssHideSharedScreens.setOnClickListener(new OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					// Each checkbox flips its boolean, its 0/1 int and its check mark together,
					// then sends all four flags again.
					if(mHideShared)//if it's already enabled
					{
						ssHideSharedScreens.setChecked(false);
						mHideShared=false;
						hideShared=0;
					}
					else
					{
						ssHideSharedScreens.setChecked(true);
						mHideShared=true;
						hideShared=1;
					}
					//now we fire class to disable line
					disableCall.disableIncomingStream(hideCams, hideShared, muteAudio, autoMuteSelf);
				}
			});
			
			ssHideWebCams.setOnClickListener(new OnClickListener(){
				public void onClick(View v)
				{
					if(mHideCams)//if it's already enabled
					{
						ssHideWebCams.setChecked(false);
						mHideCams=false;
						hideCams=0;
					}
					else
					{
						ssHideWebCams.setChecked(true);
						mHideCams=true;
						hideCams=1;
					}
					//now we fire class to disable line
					disableCall.disableIncomingStream(hideCams, hideShared, muteAudio, autoMuteSelf);
				}
			});
		}
	}
	
	//Video Screen
	
	
	class VideoOptionsOnClickListener implements OnClickListener{
		@Override
		public void onClick(View v)
		{
			// Same behavior as OptionsOnClickListener, but for the preview's modal and checkboxes;
			// both write the same setting fields.
			final DisableIncomingAudioVideo disableCall = new DisableIncomingAudioVideo();
			if(settingsVisible)
			{
				configOptionsModal.setVisibility(View.GONE);
				settingsVisible=false;
				
				disableCall.disableIncomingStream(hideCams, hideShared, muteAudio, autoMuteSelf);
			}
			else
			{
				configOptionsModal.setVisibility(View.VISIBLE);
				settingsVisible=true;
			}
			if(mMuteAudio)
			{
				muteAllAudio.setChecked(mMuteAudio);
			}
			if(mHideShared)
			{
				hideSharedScreens.setChecked(mHideShared);
			}
			if(mHideCams)
			{
				hideWebCams.setChecked(mHideCams);
			}
			
			configOptionsModal.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					configOptionsModal.setVisibility(View.GONE);
					disableCall.disableIncomingStream(hideCams, hideShared, muteAudio, autoMuteSelf);
					settingsVisible=false;
				}
			});
			muteAllAudio.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// Mirrors the session-view mute-all toggle: app user mute, two-argument
					// muteDevice, then the four flags are sent.
					if(mMuteAudio)//if it's already enabled
					{
						muteAllAudio.setChecked(false);
						mMuteAudio=false;
						muteAudio=0;

						SSSessionController.getSessionControllerInstance(mContext).getAppUser().isMuted=false;
					}
					else
					{
						muteAllAudio.setChecked(true);
						mMuteAudio=true;
						muteAudio=1;

						SSSessionController.getSessionControllerInstance(mContext).getAppUser().isMuted=true;
					}
					SSSessionController.getSessionControllerInstance(mContext).muteDevice(SSSessionController.getSessionControllerInstance(mContext).getAppUser().isMuted, true);
					//now we fire class to disable line
					disableCall.disableIncomingStream(hideCams, hideShared, muteAudio, autoMuteSelf);
				}
			});
			hideSharedScreens.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// Flips the shared-screens setting and resends the flags, matching the
					// session-view checkbox.
					if(mHideShared)//if it's already enabled
					{
						hideSharedScreens.setChecked(false);
						mHideShared=false;
						hideShared=0;
					}
					else
					{
						hideSharedScreens.setChecked(true);
						mHideShared=true;
						hideShared=1;
					}
					//now we fire class to disable line
					disableCall.disableIncomingStream(hideCams, hideShared, muteAudio, autoMuteSelf);
				}
			});

			hideWebCams.setOnClickListener(new OnClickListener(){
				public void onClick(View v)
				{
					// Flips the webcam setting and resends the flags, matching the session-view
					// checkbox.
					if(mHideCams)//if it's already enabled
					{
						hideWebCams.setChecked(false);
						mHideCams=false;
						hideCams=0;
					}
					else
					{
						hideWebCams.setChecked(true);
						mHideCams=true;
						hideCams=1;
					}
					//now we fire class to disable line
					disableCall.disableIncomingStream(hideCams, hideShared, muteAudio, autoMuteSelf);
				}
			});
		}
	}
	
	
	//End of Session View settings
	class MuteButtonOnClickListener implements OnClickListener
	{
		public void onClick (View view)
		{
			// Toggles isMuted on the app user, updates both icon pairs, and only then sends the
			// new value through the one-argument muteDevice.
			if(SSSessionController.getSessionControllerInstance(mContext).getAppUser().isMuted==false)
			{
				SSSessionController.getSessionControllerInstance(mContext).getAppUser().isMuted=true;
				
				ivSSMuteButtonOn.setVisibility(View.VISIBLE);
				ivSSMuteButtonOff.setVisibility(View.GONE);
				
				//User Preview
				ivMuteButtonOn.setVisibility(View.VISIBLE);
				ivMuteButtonOff.setVisibility(View.GONE);
			}
			else
			{
				SSSessionController.getSessionControllerInstance(mContext).getAppUser().isMuted=false;
				ivSSMuteButtonOn.setVisibility(View.GONE);
				ivSSMuteButtonOff.setVisibility(View.VISIBLE);
				
				//User Preview
				ivMuteButtonOn.setVisibility(View.GONE);
				ivMuteButtonOff.setVisibility(View.VISIBLE);
			}
			SSSessionController.getSessionControllerInstance(mContext).muteDevice(SSSessionController.getSessionControllerInstance(mContext).getAppUser().isMuted);
		}
	}
}
