/*
 * Holds one user's profile, billing, session flags and avatar images. The data is filled from a
 * server JSON reply or a compact map, and can be saved to shared preferences. For the avatar,
 * setAvatarFromURLString either reuses a drawable already loaded for the same URL or calls
 * getAvatarImage. getAvatarImage downloads on a new thread, decodes at reduced size, builds the
 * elliptical crop and then notifies both avatar callbacks. The other listeners are only stored
 * here, for other code to read through their getters.
 */
package com.solrito.slingshot.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.solrito.slingshot.R;
import com.solrito.slingshot.network.SlingShotController;
import com.solrito.slingshot.uicallbacks.UserVoiceRatingListener;
import com.solrito.slingshot.utils.SSAvatarCrop;

import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SSUser {

	/**
	 * Type codes; "phone" and "native" from the server map to these case-insensitively, and any
	 * other string, or null, maps to the default.
	 */
	public static final int SS_USER_TYPE_DEFAULT = 0;
	public static final int SS_USER_TYPE_NATIVE = 1;
	public static final int SS_USER_TYPE_PHONE = 2;

	public int userId;
	public String authToken;
	public int billingInfoId;
	public int subscriptionPlanId;
	public String paymentMethod;
	public boolean isVerified;
	public boolean isPaymentActive;
	public String country;
	public boolean isMuted;
	public boolean isMutedBySessionUser;
	public boolean isHeld;
	public boolean isSharing;
	public String state;
	public String city;
	public String location;
	public String firstName;
	public String lastName;
	public String name;
	public String fullName;
	public String displayName;
	public String username;
	public String email;
	public String phoneNumber;
	public String sharingDeviceName;
	public String fullBillingInfo;
	public boolean isHost;
	public boolean isCurrentAppUser;
	public int audioStreamId;
	
	public boolean isAudioConnected;
	public boolean isAirplayConnected;
	public boolean isDeviceAudioEnabled;
	public int videoStreamId;
	
	public float voiceRating;
	public int userType;
	public String guestUserId;
	public boolean isGuest;
	public String devicePK;
	public String locale;
	public String localeId;

	public JSONObject jsonBillingInfo;
	public String billingStatus;
	public int billingPlanName;
	
	/**
	 * avatarUrl is what the background download reads, and loadedAvatarUrl is the last URL
	 * accepted by setAvatarFromURLString, used to skip repeat downloads; both start empty rather
	 * than null.
	 */
	public String avatarUrl ="";
	public String loadedAvatarUrl ="";
	public Drawable avatarDrawable;
	/**
	 * Derived from avatarDrawable through SSAvatarCrop, so it must be rebuilt whenever
	 * avatarDrawable changes.
	 */
	public Drawable ellipseCroppedAvatarDrawable;
	
	/**
	 * Both avatar callbacks fire together after each load: the first is set by
	 * createUserInfoFromJSONObject, the second by setSSUserAvatarCallbackForLobbyCell.
	 */
	private SSUserAvatarCallback avatarCallback;
	private SSUserAvatarCallback avatarCallbackForCell;
	private SSUserDidUpdateCallback userDidUpdateCallback;
	private UserVoiceRatingListener userVoiceRatingListener;
	private SlingShotController.UserShouldDisplayMutedListener userShouldDisplayMutedListener;
	

	/**
	 * Set only by createUserInfoFromJSONObject, which uses it to load the default avatar resource.
	 */
	Context mContext;
	
	
	/**
	 * These string fields start empty so readers need no null check; username, state, displayName
	 * and the other strings stay null until parsed.
	 */
	public SSUser(){
		
	
		country = "";
		city = "";
		location = "";
		firstName ="";
		lastName = "";
		name = "";
	    fullName = "";
		email = "";
		phoneNumber="";
		userType = SS_USER_TYPE_DEFAULT;	
	}
	
	public void setAvatarFromURLString(String url) {
		
		
		// A repeat request for the loaded URL (compared ignoring case, so "A.png" matches "a.png")
		// fires the callbacks at once when a drawable exists, without downloading; if the drawable
		// is still null it falls through and downloads again.
		if ((loadedAvatarUrl != null ) && (url !=null) && loadedAvatarUrl.equalsIgnoreCase(url)){
			if (avatarDrawable != null) {
				
				if (avatarCallback != null)
				avatarCallback.userAvatarDownloadCompete();
				if (avatarCallbackForCell !=null)
					avatarCallbackForCell.userAvatarDownloadCompete();
				return;
				
			}
		} 
		
		// A null or empty URL does nothing: no download and no callback.
		if (url != null && !url.isEmpty()) {
			loadedAvatarUrl = url;
			avatarUrl =url;
			getAvatarImage();
		}

	}
	
	
	/**
	 * Starts a new thread on each call and reads avatarUrl when the thread runs, so a change to
	 * avatarUrl before then changes what gets fetched.
	 */
	private void getAvatarImage() {
	
	
		try{
			Thread t = new Thread(){
				@Override
				public void run() {
					// retrieve URL stream and decode it.
					try{
						if (avatarUrl != null) {
							URL thumb_u;
							thumb_u = new URL(avatarUrl);
							BitmapFactory.Options options = new BitmapFactory.Options();
							// Keeps every fourth pixel on each side; a 400x400 image decodes to
							// 100x100, a sixteenth of the memory.
							options.inSampleSize = 4;
							Bitmap mBitmap;
							// try-with-resources closes the stream even when decoding throws.
							try (java.io.InputStream avatarStream = thumb_u.openStream()) {
								mBitmap = BitmapFactory.decodeStream(avatarStream,null,options);
							}
				   	   	
							// Wrapped with system resources, so no Context is needed on this
							// thread.
							avatarDrawable = new BitmapDrawable(Resources.getSystem(), mBitmap);
							// The crop is rebuilt before the callbacks run, so listeners see both
							// drawables updated.
							ellipseCroppedAvatarDrawable = createEllipseCroppedAvatarDrawable();
						}
						
						// These callbacks run on the download thread, not the UI thread, so any
						// view work inside them has to be posted to the main thread.
						if (avatarCallback != null)
							avatarCallback.userAvatarDownloadCompete();
						if (avatarCallbackForCell !=null)
							avatarCallbackForCell.userAvatarDownloadCompete();
						
				    } catch(Exception e) {
				    	// Any exception along the way, such as a malformed URL or a network error,
				    	// lands here and neither callback fires.
				    	e.printStackTrace();
				    }
				}   
			};

			t.start();
		
		} catch (Exception e1)
		{ 
			Log.e("SlingShot",e1.getMessage().toString()); 
		}
	}
	
	/**
	 * Example: "PHONE" sets 2 and "Native" sets 1.
	 */
	public void setUserType(String usrType){
	    if (usrType!=null && (usrType.equalsIgnoreCase("phone")))
		  	 userType =SS_USER_TYPE_PHONE;
		   else if (usrType!=null &&(usrType.equalsIgnoreCase("native")))
			   userType = SS_USER_TYPE_NATIVE;
		   else 
			   userType = SS_USER_TYPE_DEFAULT;
	}
	
	/**
	 * Requires avatarDrawable to be set first; the result is both stored in the field and
	 * returned.
	 */
	public Drawable createEllipseCroppedAvatarDrawable(){
		
		ellipseCroppedAvatarDrawable = new BitmapDrawable(SSAvatarCrop.ellipseCropDrawable(avatarDrawable));
		return ellipseCroppedAvatarDrawable;
	}
	
	/**
	 * Reads either a wrapped reply with a "message" object or a flat user object. Before parsing,
	 * it installs the default avatar and its crop, so the user has an image before any download
	 * ends.
	 */
	public void createUserInfoFromJSONObject(JSONObject object, Context c) {
		
		
		
		mContext = c;
		avatarDrawable = mContext.getResources().getDrawable(R.drawable.default_avatar);
		ellipseCroppedAvatarDrawable = createEllipseCroppedAvatarDrawable();
		// Replaces any avatar callback set earlier; after each load it rebuilds the crop from the
		// downloaded avatar.
		setSSUserAvatarCallback(new SSUserAvatarCallback() {
			@Override
			public void userAvatarDownloadCompete() {			
				ellipseCroppedAvatarDrawable = new BitmapDrawable(SSAvatarCrop.ellipseCropDrawable(avatarDrawable));
			}
		});
		
		 

		
		// With "message", the fields come from its nested "account_info" and optional
		// "billing_info"; without it, they are read from the top level of object.
		JSONObject userInfo = object.optJSONObject("message");
		if(userInfo!=null){
			JSONObject accountInfo = userInfo.optJSONObject("account_info");
			
			// An empty default makes the billing reads give 0 or "" and leaves fullBillingInfo as
			// "{}".
			JSONObject billingInfo = new JSONObject();
			if(accountInfo.optJSONObject("billing_info")!=null)
			 billingInfo = accountInfo.optJSONObject("billing_info");
			
			
			isGuest = false;
			// The id comes in as a string and is parsed, so a missing or non-numeric id throws
			// NumberFormatException from here.
			userId = Integer.parseInt(userInfo.optString("id"));
			devicePK = userInfo.optString("device_pk");
			username = accountInfo.optString("username");
			firstName = accountInfo.optString("first_name");
			lastName = accountInfo.optString("last_name");
			fullName = accountInfo.optString("full_name");
			name = accountInfo.optString("name");
			email = accountInfo.optString("email");
			phoneNumber = accountInfo.optString("phone");
			state = accountInfo.optString("state");
			city = accountInfo.optString("city");
			locale = accountInfo.optString("locale");
			localeId = accountInfo.optString("locale_id");
			country = accountInfo.optString("country");
			isVerified = accountInfo.optBoolean("verified");
			
			billingInfoId = billingInfo.optInt("id");
			fullBillingInfo = billingInfo.toString();
			subscriptionPlanId = billingInfo.optInt("subscription");
			billingStatus = billingInfo.optString("paid");			
			avatarUrl = accountInfo.optString("avatar");
			// Starts a download unless this URL is already loaded with a drawable.
			setAvatarFromURLString(accountInfo.optString("avatar"));
			String usrType = userInfo.optString("type");
			// For phone users, username and fullName are overwritten with the message-level
			// "name", and city gets the message-level "phone" value.
			if (usrType!=null && (usrType.equalsIgnoreCase("phone"))) {
		  	 userType =SS_USER_TYPE_PHONE;
		
			 username = userInfo.optString("name");
			 fullName = userInfo.optString("name");
			 city = userInfo.optString("phone");
			 
			} else if (usrType!=null &&(usrType.equalsIgnoreCase("native"))) {
				userType = SS_USER_TYPE_NATIVE;
			}
			 
		} else {
			// This flat branch never calls setAvatarFromURLString, so the default avatar stays
			// until setSSUserAvatarCallbackForLobbyCell requests avatarUrl.
			locale = object.optString("locale");
			state = object.optString("state");
			avatarUrl = object.optString("avatar");
			country = object.optString("country");
			city = object.optString("city");
			// devicePK and userId both come from "id", one as a string and one as an int.
			devicePK = object.optString("id").toString();
			userId = object.optInt("id");
			firstName = object.optString("first_name");
			name = object.optString("name");
			lastName = object.optString("last_name");
			fullName = object.optString("full_name");
			
		}
		
	}
	
	
	/**
	 * Refreshes the same fields as the wrapped branch above, falling back to a "user" object when
	 * "account_info" is absent. It leaves userType, mContext and the callbacks unchanged, and
	 * requires "message" to be present.
	 */
	public void updateUserInfoFromJSONObject(JSONObject object) {
		
		JSONObject userInfo = object.optJSONObject("message");
        JSONObject accountInfo = userInfo.optJSONObject("account_info");
        JSONObject billingInfo = new JSONObject();
      
        if (accountInfo == null)
        accountInfo = userInfo.optJSONObject("user");
        if (accountInfo !=null && accountInfo.optJSONObject("billing_info")!=null)
            billingInfo = accountInfo.optJSONObject("billing_info");
        
        // optInt gives 0 when "id" is absent and also converts a numeric string, so "42" becomes
        // 42.
        userId = userInfo.optInt("id");
        devicePK = userInfo.optString("device_pk");
        username = accountInfo.optString("username");
        firstName = accountInfo.optString("first_name");
        lastName = accountInfo.optString("last_name");
        fullName = accountInfo.optString("full_name");
        name = accountInfo.optString("name");
        email = accountInfo.optString("email");
        phoneNumber = accountInfo.optString("phone");
        state = accountInfo.optString("state");
        city = accountInfo.optString("city");
        locale = accountInfo.optString("locale");
        localeId = accountInfo.optString("locale_id");
        country = accountInfo.optString("country");
        isVerified = accountInfo.optBoolean("verified");
        
        billingInfoId = billingInfo.optInt("id");
        fullBillingInfo = billingInfo.toString();
        subscriptionPlanId = billingInfo.optInt("subscription");
        billingStatus = billingInfo.optString("paid");
        avatarUrl = accountInfo.optString("avatar");
        setAvatarFromURLString(accountInfo.optString("avatar"));
        
        
	}

	/**
	 * The keys "uid", "dpk" and "un" must all be present, because calling toString on a missing
	 * entry throws NullPointerException.
	 */
	public void createUserInfoFromHashMap(HashMap<String, Object> map){
		
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.putAll(map);
		userId = Integer.parseInt(m.get("uid").toString());
		devicePK = m.get("dpk").toString();
		username = m.get("un").toString();
				
	}
	

	public void updateSharedPreferences(Context c) {

		// Persist user info
		SharedPreferences settings = c.getSharedPreferences("SQSSPreferences", 0);

		// commit writes synchronously and blocks until done; devicePK goes under both "devicePK"
		// and "device_pk", and the id and logged-in flag are stored as strings.
		settings.edit()
		.putBoolean("verified", isVerified)
		.putString("uId", Integer.toString(userId))
		.putString("firstName", firstName)
		.putString("lastName", lastName)
		.putString("username", username)
		.putString("email", email)
		.putString("billingInfo", fullBillingInfo)
		.putString("devicePK", devicePK)
		.putString("isLoggedIn", "true")
		.putString("device_pk", devicePK)
		.commit();
	}
	
	public void setSSUserAvatarCallback(SSUserAvatarCallback userAvatarCallback) {
		avatarCallback = userAvatarCallback;
	}
	
	
	/**
	 * Setting this also requests the current avatarUrl: if it is already loaded, both callbacks
	 * fire at once; if it is empty, nothing happens.
	 */
	public void setSSUserAvatarCallbackForLobbyCell(SSUserAvatarCallback userAvatarCallback) {
		avatarCallbackForCell = userAvatarCallback;
	
		setAvatarFromURLString(avatarUrl);
	}
	
	/**
	 * This class only stores this callback and never calls it.
	 */
	public void setSSUserDidUpdateCallback(SSUserDidUpdateCallback callback) {
		userDidUpdateCallback = callback;
	}
	
	public SSUserDidUpdateCallback getSSUserDidUpdateCallback() {
		return userDidUpdateCallback;
	}

	//set user voice rating callback
	public void setUserVoiceRatingListener(UserVoiceRatingListener voiceRatingListener) {
		userVoiceRatingListener = voiceRatingListener;
	}
	
	public UserVoiceRatingListener getUserVoiceRatingListener() {
		return userVoiceRatingListener;
	}
	
	//set user should show mute state changed listener
	public void setUserShouldDisplayMutedListener(SlingShotController.UserShouldDisplayMutedListener voiceRatingListener) {
		userShouldDisplayMutedListener = voiceRatingListener;
	}
	
	public SlingShotController.UserShouldDisplayMutedListener getUserShouldDisplayMutedListener() {
		return userShouldDisplayMutedListener;
	}

	//helper function to convert billing info string to JSONObject
	public JSONObject getJSONBillingInfo()
	{
		 // Builds a new object on each call and returns null when fullBillingInfo isn't valid
		 // JSON; the jsonBillingInfo field is not touched.
		 JSONObject info = null;
		try {
			info = new JSONObject(fullBillingInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return info;
	}
	
	// define interface for user avatar callback
	public interface SSUserAvatarCallback {
		/**
		 * Called on the download thread after a fetch, or on the caller's thread when the avatar
		 * was already loaded.
		 */
		public void userAvatarDownloadCompete();
	}
	
	// define interface for user update callback
	public interface SSUserDidUpdateCallback {
		public void userDidUpdate(SSUser user);
	}
	
}
