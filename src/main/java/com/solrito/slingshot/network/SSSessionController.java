/*
 * Holds one process-wide controller for the current meeting session. It keeps the app user, the
 * list of connected users, the local mute and hold flags, the socket connection and a set of UI
 * listener callbacks. A client list arrives through clientListDidUpdate as an array of string
 * maps. It is copied and then either applied at once by updateConnectedSessionUsers or queued;
 * applying it diffs the list against connectedUsers by device key, reconciles the app user and the
 * sharing user, reports the changes to the client-list listener, and raises notifications and
 * chimes. Mute and hold changes go to the socket connection, and mute also goes to two native
 * methods. setAppUser, setSocketConnection and the listeners these paths call must be set first,
 * because they are used without null checks.
 */
package com.solrito.slingshot.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.solrito.slingshot.MainActivity;
import com.solrito.slingshot.NPKNFragmentManager;
import com.solrito.slingshot.SSFileManager;
import com.solrito.slingshot.SSNotesController;
import com.solrito.slingshot.SessionChoiceFragment;
import com.solrito.slingshot.models.SSUser;
import com.solrito.slingshot.models.session.Session;
import com.solrito.slingshot.nativecallbacks.Connection;
import com.solrito.slingshot.nativecallbacks.DocumentList;
import com.solrito.slingshot.nativecallbacks.DocumentRevision;
import com.solrito.slingshot.uicallbacks.CameraChangeListener;
import com.solrito.slingshot.uicallbacks.ChatMessageListener;
import com.solrito.slingshot.uicallbacks.ChatMessageNotificationListener;
import com.solrito.slingshot.uicallbacks.ClientListUpdateListener;
import com.solrito.slingshot.uicallbacks.ClientListVideoListener;
import com.solrito.slingshot.uicallbacks.DocumentUpdatedFileListListener;
import com.solrito.slingshot.uicallbacks.MeetingMinutesContentUpdateListener;
import com.solrito.slingshot.uicallbacks.SessionJoinedListener;
import com.solrito.slingshot.uicallbacks.SlingshotCameraListener;
import com.solrito.slingshot.uicallbacks.SlingshotVideoListener;
import com.solrito.slingshot.uicallbacks.UserAvatarDownloadListener;
import com.solrito.slingshot.uicallbacks.VideoStreamHoldListener;
import com.solrito.slingshot.utils.LocalNotificationsHelper;
import com.solrito.slingshot.utils.SSAsyncPlayerHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SSSessionController {
    /**
     * Created lazily by getSessionControllerInstance and set back to null by
     * teardownSessionController, so the next lookup after a teardown builds a fresh controller.
     */
    private static SSSessionController sessionControllerInstance = null;
    public SlingShotController.AppUserShouldDisplayMutedListener appUserShouldDisplayMutedListener;
    public boolean inSession;
    public String joiningSessionPassword;
    public HashMap<String, Object>[] documentList;
    public boolean connectedToSrp = false;
    public SSNotesController notesController;

    NPKNFragmentManager npknfm;
    public boolean runningAudio = false;
    private Context mContext;
    private SSUser appUser;
    /**
     * The user currently treated as the sharer: the first entry of the latest applied list with
     * sharing, audio-connected or AirPlay flags set, kept across updates by device key; null when
     * nobody qualifies.
     */
    private SSUser sharingUser;
    /**
     * Set true whenever an update is applied; only teardown resets it to false.
     */
    private boolean isUpdatingUsers = false;
    /**
     * Copied into isMutedBySessionUser of every user newly added to connectedUsers; only teardown
     * changes it.
     */
    private boolean isUsingDialIn = false;
    private Connection socketConnection;
    /**
     * Live list of users from the last applied client list; entries are matched by devicePK,
     * ignoring case, and kept as the same objects across updates.
     */
    public Collection<SSUser> connectedUsers = new ArrayList<SSUser>();
    public Collection<SSUser> users = new ArrayList<SSUser>();
    private DocumentUpdatedFileListListener documentListListener;
    private ChatMessageListener chatMessageListener;
    private ChatMessageNotificationListener chatMessageNotificationListener;
    private UserAvatarDownloadListener avatarDownloadListener;
    private SessionJoinedListener sessionJoinedListener;
    private ClientListUpdateListener clientListUpdateListener;
    private MeetingMinutesContentUpdateListener meetingMinutesListener;
    private ClientListVideoListener clVideoListener;
    private VideoStreamHoldListener videoStreamHoldListener;
    private CameraChangeListener cameraChangeListener;
    private DocumentList documentListNativeCallback;
    private DocumentRevision documentRevisionNativeCallback;
    private SessionChoiceFragment.SessionChoiceApiAuthListener apiAuthListener;
    private SSFileManager fileManager;
    /**
     * Client lists received while another list is queued or being applied; each entry holds the
     * copied list under "clientList" and false under "shouldUpdateSessionUsers".
     */
    private ArrayList<HashMap<String, Object>> updateClientListQueue = new ArrayList<HashMap<String, Object>>();
    /**
     * Becomes true after the first applied update and returns to false at teardown.
     */
    public boolean clientListLoaded = false;
    /**
     * Local view of the device mute and hold state, compared against the server's view on each
     * update so that a lost mute or hold can be sent again.
     */
    public boolean isMuted = false;
    public boolean isHeld = false;
    /**
     * While this is non-null, incoming client lists are queued instead of applied.
     */
    private ArrayList<HashMap<String, Object>> clientListCurrentlyBeingUpdated;
    private SlingshotCameraListener cameraListener;
    private SlingshotVideoListener videoListener;
    private Session currentSession;
    private SharedPreferences prefs;
    /**
     * Together these decide whether clientListDidUpdate forces a mute after a phone join: forcing
     * runs only while joinByPhone is true and userMuteNotByPhone is false.
     */
    private boolean joinByPhone = false;
    private boolean userMuteNotByPhone = false;

    /**
     * The context is used only on the first call, to run init; contexts passed on later calls are
     * ignored until teardown clears the instance.
     */
    public static SSSessionController getSessionControllerInstance(Context c) {
        if(sessionControllerInstance == null){
            sessionControllerInstance = new SSSessionController();
            sessionControllerInstance.init(c);
        }
        return sessionControllerInstance;
    }

    /**
     * The context is cast to MainActivity twice, so any other Context type makes the first lookup
     * throw ClassCastException.
     */
    private void init(Context c) {
        //set up a notes controller
        mContext = c;

        npknfm = NPKNFragmentManager.getInstance();

        setNotesController(new SSNotesController());

        //get the file manager
        SSFileManager fileManager = SSFileManager.getInstance(mContext);
        this.setFileManager(fileManager);

        //registering the document list event receiver
        DocumentList documentList = new DocumentList();
        documentList.registerActivityCallbacks((MainActivity)mContext);
        this.setDocumentListNativeCallback(documentList);

        //set the shared Preferences
        prefs = c.getSharedPreferences("SQSSPreferences", Context.MODE_PRIVATE);

        //registering the document revision event receiver
        DocumentRevision dr = new DocumentRevision();
        dr.registerActivityCallbacks((MainActivity)mContext);
    }

    public void setAppUser(SSUser user) {
        this.appUser = user;
    }

    /**
     * Requires appUser and socketConnection to be set. The app user's flags are reset first, the
     * socket is disconnected, then the session state, queues and listeners are cleared. Finally
     * the singleton reference is dropped.
     */
    public void teardownSessionController() {
        //Disconnect the client
        this.appUser.isMuted = false;
        this.appUser.isHeld = false;
        this.appUser.isAirplayConnected = false;
        this.appUser.isSharing = false;
        this.appUser.isMutedBySessionUser = false;
        socketConnection.disconnect();
        this.connectedToSrp = false;
        this.runningAudio = false;
        this.isUpdatingUsers = false;
        this.isUsingDialIn = false;
        this.connectedUsers.clear();
        this.users.clear();
        this.updateClientListQueue.clear();
        this.clientListCurrentlyBeingUpdated = null;
        this.sharingUser = null;
        this.documentList = null;
        this.clientListLoaded = false;
        this.joiningSessionPassword = "";
        this.socketConnection.didDisconnect();
        this.setDocumentListListener(null);
        this.setDocumentListNativeCallback(null);
        this.setChatMessageListener(null);
        this.setChatMessageNotificationListener(null);
        this.setMeetingMinutesContentUpdateListener(null);
        this.setFileManager(null);
        this.setNotesController(null);
        this.setSessionJoinedListener(null);
        this.setCurrentSession(null);
        this.setCameraChangeListener(null);
        // Anyone still holding this object sees the cleared fields; the next
        // getSessionControllerInstance call creates a new controller and runs init again.
        sessionControllerInstance = null;
    }

    /**
     * Toggles a mute. For the app user it flips isMuted and applies it through muteDevice. For
     * anyone else it flips isMutedBySessionUser, sends that stream mute for the user's
     * audioStreamId and tells the user's own listener, which must be set. For example, a remote
     * user with isMutedBySessionUser false ends with muteAudioStreamId(id, true).
     */
    public void muteUser(SSUser user){
        if(user.isCurrentAppUser){
            if(user.isMuted){
                user.isMuted = false;
            }
            else{
                user.isMuted = true;
            }
            muteDevice(user.isMuted);
        }
        else{
            if(user.isMutedBySessionUser){
                user.isMutedBySessionUser = false;
            }
            else{
                user.isMutedBySessionUser = true;
            }
            socketConnection.muteAudioStreamId(user.audioStreamId, user.isMutedBySessionUser);
            user.getUserShouldDisplayMutedListener().userShouldDisplayMuted(user.isMutedBySessionUser);
        }
        // Marks the latest mute as a direct toggle, which stops clientListDidUpdate from forcing
        // the phone-join mute.
        userMuteNotByPhone = true;
    }
    /**
     * Applies the flags already on the user without toggling them; clientListDidUpdate sets those
     * flags before posting this call. Clearing userMuteNotByPhone lets the next client list force
     * the phone-join mute again while joinByPhone is true.
     */
    public void muteUser(SSUser user, boolean isJoinByPhone){
        if(user.isCurrentAppUser){
            muteDevice(user.isMuted);
        }
        else{
            socketConnection.muteAudioStreamId(user.audioStreamId, user.isMutedBySessionUser);
            user.getUserShouldDisplayMutedListener().userShouldDisplayMuted(user.isMutedBySessionUser);
        }
        joinByPhone = isJoinByPhone;
        userMuteNotByPhone = false;
    }
    /**
     * Stores the state on both the controller and the app user, tells the socket, then calls the
     * matching native method. The app-level listener gets the new mute value, while the app user's
     * own listener gets isMutedBySessionUser; both listeners must be set.
     */
    public void muteDevice(boolean muted) {
        this.isMuted = muted;
        this.appUser.isMuted = muted;
        socketConnection.mute(isMuted);
        appUserShouldDisplayMutedListener.appUserShouldDisplayMuted(muted);
        appUser.getUserShouldDisplayMutedListener().userShouldDisplayMuted(appUser.isMutedBySessionUser);
        if (isMuted) {
            muteConnection();
        } else {
            unmuteConnection();
        }
    }
    /**
     * Same path as the single-argument overload but without either listener notification; the
     * second parameter is not read.
     */
    public void muteDevice(boolean muted, boolean muteFromDisable) {
        this.isMuted = muted;
        this.appUser.isMuted = muted;
        socketConnection.mute(isMuted);
        if (isMuted) {
            muteConnection();
        } else {
            unmuteConnection();
        }
    }

    /**
     * The hold listener is reached through the singleton field rather than this object, so after
     * teardown it is skipped while the socket is still told. The listener receives -1 as the
     * stream id.
     */
    public void holdDevice(boolean hold) {
        isHeld = hold;
        appUser.isHeld = hold;
        //update listeners
        if(sessionControllerInstance != null){
            if(sessionControllerInstance.videoStreamHoldListener != null){
                sessionControllerInstance.videoStreamHoldListener.videoStreamDidHold(-1, hold);
            }
        }
        socketConnection.hold(isHeld);
    }

    public void receivedVoiceRatingForStreamId(int streamId, int voiceRating){
        getUserByAudioStreamId(streamId);
    }

    /**
     * Always answers MainActivity with a result object, whether the list was applied or queued.
     */
    public void clientListDidUpdate(HashMap<String, Object> [] cList) {
        JSONObject resultObject = new JSONObject();
        try {
            // This literal parses, so the catch only keeps the empty object created above.
            resultObject = new JSONObject("{\"results\" : \"true\"}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //copy the array into a new array
        ArrayList<HashMap<String, Object>> clientList = new ArrayList<>();
        int s = 0;
        // Each map is copied shallowly: the outer map is new, but its values are shared with the
        // caller's maps.
        for (HashMap<String, Object> hash : cList) {
            HashMap<String, Object> newArrayHash = new HashMap<>();
            newArrayHash.putAll(cList[s]);
            clientList.add(s, newArrayHash);
            s++;
        }

        // A list is applied only when nothing is queued and no update is in progress; otherwise it
        // is queued with shouldUpdateSessionUsers set to false.
        if (updateClientListQueue.size() == 0 && clientListCurrentlyBeingUpdated == null) {
            updateConnectedSessionUsers(clientList);
            // Forced mute after a phone join. Because userMuteNotByPhone is set true inside the
            // loop right after the first match, only the first user in connectedUsers is handled
            // on a pass. The posted muteUser later sets the flag back to false.
            for (SSUser mUser : connectedUsers) {
                if (!userMuteNotByPhone) {
                    if (joinByPhone == true) {
                        mUser.isMuted = joinByPhone;
                        mUser.isMutedBySessionUser = joinByPhone;

                        final SSUser muser = mUser;
                        ((MainActivity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                muteUser(muser, joinByPhone);
                            }
                        });

                        userMuteNotByPhone = true;
                    }
                }
            }
        }else {
            HashMap<String, Object> dict = new HashMap<String, Object>();
            dict.put("clientList", clientList);
            dict.put("shouldUpdateSessionUsers", false);
            this.updateClientListQueue.add(dict);
        }

        ((MainActivity)mContext).gotSessionUsersResults(resultObject);
    }

    /**
     * Diffs a server client list against connectedUsers by device key. Known users are updated in
     * place, unknown ones are built as new users, and users absent from the list are removed. The
     * method then reconciles the app user's mute and hold with the server, picks the sharer,
     * reports counts and indexes to clientListUpdateListener, and plays notifications and chimes.
     * appUser, clientListUpdateListener and prefs must be set.
     */
    public void updateConnectedSessionUsers(ArrayList<HashMap<String, Object>> sUsers) {
        //copy the array into a new array
        ArrayList<HashMap<String, Object>> sessionUsers = new ArrayList<>();
        int s = 0;
        for (HashMap<String, Object> hash : sUsers) {
            HashMap<String, Object> newArrayHash = new HashMap<>();
            newArrayHash.putAll(sUsers.get(s));
            sessionUsers.add(s, newArrayHash);
            s++;
        }

        boolean serverThinksWeAreMuted = false;
        boolean serverThinksWeAreHeld = false;

        if(sessionUsers != null){
            this.isUpdatingUsers = true;

            // An empty list is replaced with a new one, so a reference taken earlier to the empty
            // collection will not see the users added below.
            if(this.connectedUsers == null || this.connectedUsers.size() == 0){
                this.connectedUsers = new ArrayList<>();
            }

            ArrayList<SSUser> tmpConnected = new ArrayList<SSUser>();
            ArrayList<SSUser> tmpNotFoundClientListUsers = new ArrayList<SSUser>();

            //we need to get the users that are sharing.  .. hopefully it is only one user
            String previousSharedDeviceName = "";
            // Defaults to an empty string, so the device-name comparison near the end works when
            // nobody was sharing before.
            if(sharingUser != null && sharingUser.sharingDeviceName != null){
                previousSharedDeviceName = sharingUser.sharingDeviceName;
            }

            for (HashMap<String, Object> userDict : sessionUsers){
                // Every numeric field must be present as a decimal String: a missing key makes
                // Integer.parseInt throw NumberFormatException, and a non-String value throws
                // ClassCastException.
                int airPlayConnected = Integer.parseInt((String)userDict.get("vc"));
                int videoSharing = Integer.parseInt((String)userDict.get("vs"));
                int held = Integer.parseInt((String)userDict.get("h"));
                int muted = Integer.parseInt((String)userDict.get("m"));
                int audioConnected = Integer.parseInt((String)userDict.get("ac"));
                String deviceName = (String)userDict.get("dn");
                int audioStreamID = Integer.parseInt((String)userDict.get("aid"));
                int videoStreamID = Integer.parseInt((String)userDict.get("vid"));
                String devicePK = (String)userDict.get("dpk");
                String username = (String)userDict.get("un");
                String location = (String)userDict.get("location");
                String avatarUrl = (String)userDict.get("avatar");
                String guestType = (String)userDict.get("guest_type");
                int isHost = Integer.parseInt((String)userDict.get("isHost"));
                int isGuest = Integer.parseInt((String)userDict.get("isGuest"));

                //iterate over the connected users and check to see if we have a connected user with the same device pk
                //if it exists, then we compare some shit and figure out if we need to do anything to the client side object
                //if not, then we add it to the connected users, etc.

                //if the user we are dealing with is the current app user, update the local app user
                if(this.appUser.devicePK.equalsIgnoreCase(devicePK)){
                    // The server's view of the app user's mute and hold is kept for the
                    // reconciliation after the loop.
                    if(muted == 0){
                        serverThinksWeAreMuted = false;
                    }
                    else{
                        serverThinksWeAreMuted = true;
                    }

                    if(held == 0){
                        serverThinksWeAreHeld = false;
                    }
                    else{
                        serverThinksWeAreHeld = true;
                    }

                    this.appUser.isCurrentAppUser = true;
                    this.appUser.isSharing = (videoSharing != 0);
                    this.appUser.isAirplayConnected = (airPlayConnected != 0);
                    this.appUser.isHeld = (held != 0);
                    this.appUser.isMuted = (muted != 0);
                    this.appUser.isAudioConnected = (audioConnected != 0);
                    this.appUser.audioStreamId = audioStreamID;
                    this.appUser.videoStreamId = videoStreamID;
                    this.appUser.displayName = username;
                    this.appUser.username = username;
                    this.appUser.isGuest = (isGuest != 0);
                    this.appUser.isHost = (isHost != 0);
                    this.appUser.location = location;
                    // The avatar is reloaded only when the URL changes, ignoring case;
                    // appUser.avatarUrl must not be null.
                    if(!this.appUser.avatarUrl.equalsIgnoreCase(avatarUrl)){
                        this.appUser.avatarUrl = avatarUrl;
                        this.appUser.setAvatarFromURLString(avatarUrl);
                    }

                    this.appUser.setUserType(guestType);


                    if(this.appUser.getSSUserDidUpdateCallback() != null){
                        this.appUser.getSSUserDidUpdateCallback().userDidUpdate(this.appUser);
                    }
                }

                boolean foundUserInList = false;
                // Stops at the first user with the same device key, ignoring case, through the
                // break at the end of the body.
                for (SSUser user : connectedUsers){
                    //we need to check to see if the connected user's devicepk is the same as the updated user dictionary
                    //if they are the same, then we need to check to see if some of the stuff needs to be updated on the end
                    //of the connected user
                    if(!user.devicePK.equalsIgnoreCase(devicePK)) continue;

                    user.isSharing = (videoSharing != 0);
                    user.isAirplayConnected = (airPlayConnected != 0);
                    user.audioStreamId = audioStreamID;
                    user.sharingDeviceName = deviceName;
                    user.isAudioConnected = (audioConnected != 0);
                    user.avatarUrl = avatarUrl;
                    // For users other than the app user, the avatar is reloaded on every update,
                    // even when the URL is unchanged.
                    user.setAvatarFromURLString(avatarUrl);
                    user.displayName = username;
                    user.fullName = username;
                    user.setUserType(guestType);
                    user.isGuest = (isGuest != 0);
                    user.isHost = (isHost != 0);
                    user.location = location;

                    boolean newHeld = (held == 0 ? false : true);
                    int newVideoStreamID = videoStreamID;
                    boolean newIsSharing = (videoSharing == 0 ? false : true);

                    if (user.isSharing) {

                    }

                    if(user.videoStreamId == -1 || newVideoStreamID != -1){
                        int videoStreamId = user.videoStreamId;
                    }

                    // user.isHeld and user.videoStreamId still hold their old values here, so the
                    // hold listener gets the old video stream id, plus stream id 0 when the user
                    // is sharing. A changed hold state therefore needs videoStreamHoldListener to
                    // be set.
                    if(user.isHeld != newHeld){
                        //we need to call video stream hold listener and update, since different
                        if(newVideoStreamID != -1)
                            videoStreamHoldListener.videoStreamDidHold(user.videoStreamId, newHeld);
                        if(user.isSharing)
                            videoStreamHoldListener.videoStreamDidHold(0, newHeld);
                    }

                    // Re-announces the mute only for users muted by the session user.
                    if(user.getUserShouldDisplayMutedListener() != null){
                        if(user.isMutedBySessionUser)
                            user.getUserShouldDisplayMutedListener().userShouldDisplayMuted(user.isMutedBySessionUser);
                    }

                    //the server's mute and hold state is applied only to other users
                    if(!user.isCurrentAppUser){
                        user.isHeld = (held != 0);
                        user.isMuted = (muted != 0);
                    }
                    user.videoStreamId = newVideoStreamID;
                    user.isSharing = newIsSharing;
                    foundUserInList = true;
                    tmpConnected.add(user);

                    if(user.getSSUserDidUpdateCallback() != null){
                        user.getSSUserDidUpdateCallback().userDidUpdate(user);
                    }
                    break;
                }

                // No existing user has this key, so a new user is built from the entry with the
                // server's mute and hold applied, including when the entry is the app user.
                if(!foundUserInList){
                    SSUser nUser = new SSUser();

                    nUser.isSharing = (videoSharing != 0);
                    nUser.isAirplayConnected = (airPlayConnected != 0);
                    nUser.isHeld = (held != 0);
                    nUser.isMuted = (muted != 0);
                    nUser.isAudioConnected = (audioConnected != 0);
                    nUser.audioStreamId = audioStreamID;
                    nUser.videoStreamId = videoStreamID;
                    nUser.sharingDeviceName = deviceName;
                    nUser.avatarUrl = avatarUrl;
                    nUser.setAvatarFromURLString(avatarUrl);
                    nUser.devicePK = devicePK;
                    nUser.fullName = username;
                    nUser.displayName = username;
                    nUser.setUserType(guestType);
                    nUser.isGuest = (isGuest != 0);
                    nUser.isHost = (isHost != 0);
                    nUser.location = location;

                    if(nUser.devicePK.equalsIgnoreCase(this.appUser.devicePK)){
                        nUser.isCurrentAppUser = true;
                    }

                    tmpConnected.add(nUser);
                    tmpNotFoundClientListUsers.add(nUser);
                }
            }

            //here is where we see what has been added, what has been removed
            Collection<SSUser> addedUsers = new ArrayList<SSUser>();
            Collection<SSUser> removedUsers = new ArrayList<SSUser>();

            ArrayList<Integer> aIndexes = new ArrayList<>();
            ArrayList<Integer> rIndexes = new ArrayList<>();
            //loop over the tmpConnnectedUsers and see if any of them aren't in the connected users, if not, then add
            for (SSUser tempUser : tmpConnected) {
                //see if it is in the list of connected users
                SSUser userInList = null;
                boolean userAlreadyInList = false;
                for (SSUser currentUser : connectedUsers){
                    if (currentUser.devicePK.equalsIgnoreCase(tempUser.devicePK)) {
                        userAlreadyInList = true;
                        userInList = currentUser;
                        break;
                    }
                }

                if(userAlreadyInList == true && userInList != null){
                    userInList.isSharing = tempUser.isSharing;
                    userInList.isAirplayConnected = tempUser.isAirplayConnected;
                    userInList.isHeld = tempUser.isHeld;
                    userInList.isMuted = tempUser.isMuted;
                    userInList.sharingDeviceName = tempUser.sharingDeviceName;
                    userInList.isAudioConnected = tempUser.isAudioConnected;
                    userInList.audioStreamId = tempUser.audioStreamId;
                    userInList.videoStreamId = tempUser.videoStreamId;
                }
                else{
                    if(!addedUsers.contains(tempUser))
                        addedUsers.add(tempUser);
                }
            }

            //Find the users that were removed
            for (SSUser currentUser : connectedUsers){
                //see if the connected user is in the updated temp Connected Users
                boolean userFound = false;
                for (SSUser updatedUser : tmpConnected){
                    if(updatedUser.devicePK.equalsIgnoreCase(currentUser.devicePK)){
                        userFound = true;
                        break;
                    }
                }

                if(userFound) continue;

                //if it is not, then that user has been removed from the client list, and therefore we need to remove that object
                if (currentUser.videoStreamId != -1) {
                    //call the client list video listener
                    getClientListVideoListener().updateVideoFromClientList(currentUser.videoStreamId);
                    currentUser.videoStreamId = -1;
                }

                // Sharing flags are cleared so a removed user is not later treated as the sharer.
                if (currentUser.isSharing) {
                    currentUser.isSharing = false;
                    currentUser.isAirplayConnected = false;
                    currentUser.isAudioConnected = false;
                }
                removedUsers.add(currentUser);
            }

            SSUser tmpSharingUser = null;

            boolean isNewSharingUser = false;
            boolean currentSharingUserHasStoppedSharing = false;
            String removedSharingUserName = "";
            SSUser previousSharingUser = sharingUser;


            // If the server shows the app user unmuted while the device is muted, the mute is sent
            // again through muteDevice(true). If the server shows a mute the device lacks, only
            // the list entry is marked. Hold follows the same pattern.
            for (SSUser tempUser : tmpConnected){
                if (tempUser.devicePK.equalsIgnoreCase(appUser.devicePK)){
                    //check to make sure muted is same
                    if(!serverThinksWeAreMuted && isMuted) {
                        muteDevice(true);
                    }else if(tempUser.isMuted && !isMuted){
                        tempUser.isMuted = true;
                    }

                    //check to make sure held is same
                    if(!serverThinksWeAreHeld && isHeld) {
                        holdDevice(true);
                    }else if(tempUser.isHeld && !isHeld){
                        tempUser.isHeld = true;
                    }
                }
            }

            //we need to get the user that is currently sharing
            for (SSUser user : tmpConnected){
                if (user.isSharing || user.isAudioConnected || user.isAirplayConnected){
                    tmpSharingUser = user;
                    break;
                }
            }

            //now we need to figure out if the temp user and the previous and current user are all the same
            //if there was no previous sharing user and there is a temp user, we now have a new current user
            if(previousSharingUser == null && tmpSharingUser != null){
                isNewSharingUser = true;
                sharingUser = tmpSharingUser;
            }
            else if(isUserEqualToUser(previousSharingUser, tmpSharingUser)){
                //the same user is still sharing, copy over the changed sharing state
                previousSharingUser.isAirplayConnected = tmpSharingUser.isAirplayConnected;
                previousSharingUser.isSharing = tmpSharingUser.isSharing;
                previousSharingUser.isAudioConnected = tmpSharingUser.isAudioConnected;
            }
            else if(previousSharingUser != null && tmpSharingUser == null){
                //the previous user was sharing, and now no one is sharing, we need to hide them
                if(sharingUser.displayName != null){
                    currentSharingUserHasStoppedSharing = true;
                    removedSharingUserName = sharingUser.displayName;
                }
                else{
                    removedSharingUserName = sharingUser.fullName;
                }
                sharingUser = null;
            }

            //give the sharing user the current sharing device name
            if(sharingUser != null){
                // The device name is updated only when it differs from the one recorded before the
                // loop, ignoring case.
                if(!previousSharedDeviceName.equalsIgnoreCase(sharingUser.sharingDeviceName)){
                    sharingUser.sharingDeviceName = tmpSharingUser.sharingDeviceName;
                }
            }

            // The count before any removal or addition is reported as priorNumber.
            Integer priorNumber = connectedUsers.size();
            int x = 0;
            // Removed indexes are positions in connectedUsers before removal. For example, with
            // connected [A, B, C] and a new list [A, C, D], B gives removedIndexes [1], and D
            // gives addedIndexes [0].
            for (SSUser rUser : removedUsers){
                x = 0;
                for (SSUser user : connectedUsers){
                    if (user.devicePK.equalsIgnoreCase(rUser.devicePK)){
                        rIndexes.add(x);
                        break;
                    }
                    x++;
                }
            }
            connectedUsers.removeAll(removedUsers);
            x = 0;
            // Added indexes count from 0 within addedUsers, not positions in connectedUsers. Each
            // added user's isMutedBySessionUser is set from isUsingDialIn.
            for (SSUser aUser : addedUsers){
                aUser.isMutedBySessionUser = isUsingDialIn;
                connectedUsers.add(aUser);
                if (aIndexes.add(x)) {
                }

                x++;
            }

            // Create a hash with the new connectedUsers information
            HashMap<String, Object> updateUserInfo = new HashMap<String, Object>();

            //Fill the hash
            updateUserInfo.put("priorNumber", priorNumber);
            updateUserInfo.put("newNumber", tmpConnected.size());
            updateUserInfo.put("added", addedUsers.size());
            updateUserInfo.put("removed", removedUsers.size());
            updateUserInfo.put("addedUsers", addedUsers);
            updateUserInfo.put("removedUsers", removedUsers);
            updateUserInfo.put("addedIndexes", aIndexes);
            updateUserInfo.put("removedIndexes", rIndexes);

            //disconnect the shared device since the user who was sharing stopped
            if(currentSharingUserHasStoppedSharing && !isNewSharingUser) {
                this.socketConnection.sharedDeviceDidDisconnect();
            }

            //Report it
            this.clientListUpdateListener.didUpdateConnectedUsers(updateUserInfo);

            //send a notification
            HashMap<String, Object> newUserStateForNotification = new HashMap<String, Object>();
            newUserStateForNotification.put("title", "Slingshot");
            // Only a sharer other than the app user triggers the start notification; sharingUser
            // is non-null here because the new-sharer branch assigned it.
            if(isNewSharingUser && !appUser.devicePK.equalsIgnoreCase(sharingUser.devicePK)){
                //create notification to say that a user has started sharing
                newUserStateForNotification.put("message", String.format("%s began sharing", sharingUser.displayName));
                LocalNotificationsHelper.buildAndDisplayNotificationWithOptions(newUserStateForNotification, mContext);
            }
            else if(currentSharingUserHasStoppedSharing && removedSharingUserName != null){
                newUserStateForNotification.put("message", String.format("%s stopped sharing", removedSharingUserName));
                LocalNotificationsHelper.buildAndDisplayNotificationWithOptions(newUserStateForNotification, mContext);
            }


            // When users both left and joined in one update, only the leave chime plays. The join
            // chime also needs more than one connected user, so a list holding only the app user
            // stays silent. Both default to on when the preference is missing.
            if(removedUsers.size() > 0){
                //play the departing chime
                if (prefs.getBoolean("PlayToneOnLeave", true))
                    SSAsyncPlayerHelper.playAudioSampleWithUri(mContext, Uri.parse("android.resource://com.solrito.slingshot/2131034112"));
            }
            else if(addedUsers.size() > 0){
                //play the joining chime
                if(connectedUsers.size() > 1 && prefs.getBoolean("PlayToneOnJoin", true))
                    SSAsyncPlayerHelper.playAudioSampleWithUri(mContext, Uri.parse("android.resource://com.solrito.slingshot/2131034113"));
            }

            this.clientListLoaded = true;
        }
    }

    /**
     * Implemented in native code; both muteDevice overloads call one of these after the socket has
     * been told.
     */
    private native void muteConnection();
    private native void unmuteConnection();

    public void setSocketConnection(Connection c) {
        this.socketConnection = c;
    }

    public Connection getSocketConnection() {
        return this.socketConnection;
    }

    /**
     * muteDevice(boolean) calls this listener without a null check, so it must be set before any
     * single-argument mute.
     */
    public void setAppUserShouldMuteListener(SlingShotController.AppUserShouldDisplayMutedListener listener) {
        appUserShouldDisplayMutedListener = listener;
    }
    public SlingShotController.AppUserShouldDisplayMutedListener getAppUserShouldMuteListener() {
        return appUserShouldDisplayMutedListener;
    }

    public void setDocumentListNativeCallback(DocumentList l) {
        this.documentListNativeCallback = l;
    }

    public DocumentList getDocumentListNativeCallback() {

        return this.documentListNativeCallback;
    }

    public void setDocumentRevisionNativeCallback(DocumentRevision l) {
        this.documentRevisionNativeCallback = l;
    }

    public DocumentRevision getDocumentRevisionNativeCallback() {

        return this.documentRevisionNativeCallback;
    }

    public void setUserAvatarDownloadListener(UserAvatarDownloadListener listener) {
        this.avatarDownloadListener = listener;
    }

    public UserAvatarDownloadListener getUserAvatarDownloadListener() {
        return this.avatarDownloadListener;
    }

    public void setClientListVideoListener(ClientListVideoListener listener) {
        this.clVideoListener = listener;
    }

    /**
     * Used when a removed user still had a video stream, so it must be set before such an update.
     */
    public ClientListVideoListener getClientListVideoListener() {
        return this.clVideoListener;
    }


    /**
     * Called on every applied client list without a null check.
     */
    public void setClientListUpdateListener(ClientListUpdateListener listener) {
        this.clientListUpdateListener = listener;
    }

    public ClientListUpdateListener getClientListUpdateListener() {
        return this.clientListUpdateListener;
    }

    public void setChatMessageListener(ChatMessageListener listener) {
        this.chatMessageListener = listener;
    }

    public ChatMessageListener getChatMessageListener() {
        return this.chatMessageListener;
    }

    public void setSessionJoinedListener(SessionJoinedListener listener) {
        this.sessionJoinedListener = listener;
    }

    public SessionJoinedListener getSessionJoinedListener() {
        return this.sessionJoinedListener;
    }

    public void setFileManager(SSFileManager fm) {
        this.fileManager = fm;
    }

    public SSFileManager getFileManager() {
        return this.fileManager;
    }

    public void setNotesController(SSNotesController nc) {
        this.notesController = nc;
    }

    public SSNotesController getNotesController() {
        return this.notesController;
    }

    public void setDocumentListListener(DocumentUpdatedFileListListener listener) {
        this.documentListListener = listener;
    }

    public void setMeetingMinutesContentUpdateListener(MeetingMinutesContentUpdateListener listener) {
        this.meetingMinutesListener = listener;
    }

    public MeetingMinutesContentUpdateListener getMeetingMinutesContentUpdateListener() {
        return this.meetingMinutesListener;
    }

    public DocumentUpdatedFileListListener getDocumentListListener() {
        return this.documentListListener;
    }

    public void setChatMessageNotificationListener(ChatMessageNotificationListener listener) {
        this.chatMessageNotificationListener = listener;
    }

    public ChatMessageNotificationListener getChatMessageNotificationListener() {
        return this.chatMessageNotificationListener;
    }

    public CameraChangeListener getCameraChangeListener() {
        return this.cameraChangeListener;
    }

    public void setCameraChangeListener(CameraChangeListener listener) {
        this.cameraChangeListener = listener;
    }

    public VideoStreamHoldListener getVideoStreamHoldListener() {
        return this.videoStreamHoldListener;
    }

    /**
     * Used by holdDevice when present, and during client-list updates whenever a user's held state
     * changes.
     */
    public void setVideoStreamHoldListener(VideoStreamHoldListener listener) { this.videoStreamHoldListener = listener; }

    public SlingshotVideoListener getVideoListener() { return videoListener; }

    public SlingshotCameraListener getCameraListener() {
        return cameraListener;
    }

    public void setCameraListener(SlingshotCameraListener cameraListener) {
        this.cameraListener = cameraListener;
    }


    public void setVideoListener(SlingshotVideoListener videoListener) {
        this.videoListener = videoListener;
    }

    public void setCurrentSession(Session session) {
        this.currentSession = session;
    }

    public Session getCurrentSession() {
        return this.currentSession;
    }

    public  SSUser getAppUser() {
        return this.appUser;
    }

    /**
     * Compares users by device key, ignoring case; null on either side gives false, so two nulls
     * are not equal.
     */
    private boolean isUserEqualToUser(SSUser user1, SSUser user2){
        boolean isEqual = false;

        if(user1 != null && user2 != null){
            if(user1.devicePK.equalsIgnoreCase(user2.devicePK)){
                isEqual = true;
            }
            else{
                isEqual = false;
            }
        }
        else{
            isEqual = false;
        }

        return isEqual;
    }

    /**
     * Scans the whole list without stopping, so with duplicate stream ids the last match wins;
     * returns null when none matches.
     */
    public SSUser getUserByAudioStreamId(int audioStreamId){
        SSUser u = null;
        for (SSUser user  : this.connectedUsers){
            if(user.audioStreamId == audioStreamId){
                u = user;
            }
        }

        return u;
    }

    /**
     * Same scan by device key, ignoring case: the last match wins, and a null key matches nobody
     * and yields null.
     */
    public SSUser getUserByDevicePK(String devicePK){
        SSUser u = null;
        for (SSUser user  : this.connectedUsers){
            if(user.devicePK.equalsIgnoreCase(devicePK)){
                u = user;
            }
        }
        return u;
    }

}
