/*
 * Runs the start screen, where the user joins a session, creates one, logs in or opens the account
 * modal. onAttach stores the host activity, and onCreateView then uses it to load animations, wire
 * each button and register the host with the shared SlingShotController. An auth listener
 * installed on that controller calls autoLogin whenever a token callback arrives. autoLogin
 * replays remembered credentials from SharedPreferences through login. Creating a session is gated
 * on a preference flag, and the login/account button pair mirrors the controller's auth state.
 */
package com.solrito.slingshot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrito.slingshot.network.SlingShotController;

public class SessionChoiceFragment extends NPKNBaseFragment {

	RelativeLayout loggedInLayout;
	TextView loggedInAsText;
	Button loginButton;
	Button accountButton;
	
	ImageView brandingImage;
	
	SharedPreferences prefs;
	
	ImageView settingsButton;
	ImageView squirrelsLogo;
	
	SlingShotController uc;
	SessionChoiceApiAuthListener authListener;
	
	Animation accountViewAnimateIn;
	Animation accountViewAnimateOut;

	/**
	 * Assigned in onAttach, which runs before onCreateView. That order lets onCreateView load its
	 * animations with this context.
	 */
	Context mActivity;
	
	Animation inAnimation;
	@Override
	public void onHiddenChanged(boolean hidden){
		// Fades the branding image in when the fragment is shown and out when it is hidden.
		// brandingImage is only set in onCreateView, so the view must exist first.
		if(!hidden){
			Animation fadeAnimate = AnimationUtils.loadAnimation(mActivity, R.anim.bg_fade_in);
			brandingImage.startAnimation(fadeAnimate);
		}else{
			Animation fadeAnimate = AnimationUtils.loadAnimation(mActivity, R.anim.bg_fade_out);
			brandingImage.startAnimation(fadeAnimate);
		}
		super.onHiddenChanged(hidden);
	}
	
	@Override
    public void onAttach(Activity activity) {
        mActivity = (MainActivity) activity;
        super.onAttach(activity);
    }
	
	/**
	 * Replays the incoming_back animation on the root view. This needs onCreateView to have set
	 * inAnimation and to have returned a view.
	 */
	public void animateBack(){
		getView().startAnimation(inAnimation);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		
		View ret = inflater.inflate(R.layout.activity_session_choice, container, false);
		
		final RelativeLayout btnJoin = (RelativeLayout) ret.findViewById(R.id.btn_join_session);
		final RelativeLayout btnCreate = (RelativeLayout) ret.findViewById(R.id.btn_create_session);
		
		settingsButton = (ImageView)ret.findViewById(R.id.SettingsButton);
		
		squirrelsLogo = (ImageView)ret.findViewById(R.id.SquirrelsLogo);
		
		//Load buttons and username display
		loginButton = (Button) ret.findViewById(R.id.LoginActionButton); 
		accountButton = (Button) ret.findViewById(R.id.AccountActionButton); 
		
		loggedInAsText = (TextView) ret.findViewById(R.id.LoggedInAs);
		loggedInLayout = (RelativeLayout) ret.findViewById(R.id.LoggedInLayout);
		
		inAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.incoming_back);
		brandingImage = (ImageView) ret.findViewById(R.id.imageView1);
		accountViewAnimateIn = AnimationUtils.loadAnimation(mActivity, R.anim.modal_view_incoming);
		accountViewAnimateOut = AnimationUtils.loadAnimation(mActivity, R.anim.modal_view_outgoing);
		
		// The preference keys read below ("isLoggedIn", "rememberMe", "username", "w") all come
		// from this private file.
		prefs = getActivity().getSharedPreferences("SQSSPreferences", Context.MODE_PRIVATE);
		
		settingsButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				((MainActivity)getActivity()).npknfm.showFragmentHideOthers("settings_fragment", true);
			}			
			
		});
		
		uc = SlingShotController.getInstance(getActivity().getBaseContext());
		uc.registerCallback((MainActivity) getActivity());
		// The authenticated flag is ignored, so every token callback triggers autoLogin.
		uc.setApiAuthListener(new SessionChoiceApiAuthListener(){
			public void didReceiveAuthToken(boolean authenticated){
				autoLogin();
			}
			
		});
		
		btnJoin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).joinSession();
			}
		});
		
		btnCreate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Any non-empty value counts as logged in; the empty default covers a missing key.
				if(prefs.getString("isLoggedIn", "").length() > 0){
					((MainActivity) getActivity()).createSession();
				}else{
					((MainActivity)getActivity()).npknfm.showFragmentHideOthers("login", true);
					// commit() writes synchronously, so the flag is stored before the login screen
					// acts on it.
					prefs.edit().putString("isCreateSessionLogin", "true").commit();
				}
			}
		});
		
		//Logo -> Open company site
		squirrelsLogo.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent squirrelsIntent = new Intent(Intent.ACTION_VIEW);
				squirrelsIntent.setData(Uri.parse("http://www.vendor.example"));
				mActivity.startActivity(squirrelsIntent);
				
			}
			
		});
		
		//Account Action Button -> Open Account Modal
		accountButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).toggleAccountModal(MainActivity.ACCOUNT_MODAL_MODE_VISIBLE_ROOT);
			}
			
		});
		
		//Login Action Button -> Open Login Fragment
		loginButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).npknfm.showFragmentHideOthers("login", true);			
			}
			
		});
		
		// Sets the initial button choice from the controller's auth state when the view is
		// created.
		displayLoginOrAccountButton();
		return ret;
	}
	
	public void updateLoggedInAsText(){
		if(!uc.isAuthed()){
			loggedInLayout.setVisibility(View.GONE);			
		}else{
			loggedInLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sends ANDROID_ID as the device id. When offline, only a dialog is shown and no auth request
	 * is made.
	 */
	private void login(String authUsername, String authPassword){

    	String deviceId = android.provider.Settings.Secure.getString(getActivity().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID); 
    	
		 if(!SlingShotController.getInstance(mActivity).isNetworkOnline()){
			((MainActivity) mActivity).buildAndDisplaySimpleNotificationDialog(getResources().getString(R.string.error_no_network_connection));
		} else{
			uc.authAsync(authUsername, authPassword, deviceId);
		}
	}
	
	/**
	 * Exactly one of the two buttons is visible at a time.
	 */
	public void displayLoginOrAccountButton(){
		if(!uc.isAuthed()){
			loginButton.setVisibility(View.VISIBLE);
			accountButton.setVisibility(View.GONE);
		}else{
			loginButton.setVisibility(View.GONE);
			accountButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Runs only when "rememberMe" is both present and true. A missing username or password key
	 * yields null, which is passed on to login as it is.
	 */
	public void autoLogin(){
		if(prefs.contains("rememberMe")){
			if(prefs.getBoolean("rememberMe", false)){
				String un = prefs.getString("username", null);
				String pw = prefs.getString("w", null);
				login(un, pw);
			}
		}
	}
	
	public interface SessionChoiceApiAuthListener{
		public void didReceiveAuthToken(boolean authenticated);
	}
}
