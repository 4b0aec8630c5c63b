/*
 * Shows six on/off settings, each stored as a boolean in the private "SQSSPreferences" file.
 * onCreateView first reads the stored values to set each check box: the two tone options count as
 * on when nothing is stored, and the rest count as off. After that, each tap flips the stored
 * value and toggles the box to match. The close button returns to the "session" screen.
 */
package com.solrito.slingshot;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;

import com.solrito.slingshot.utils.DisableIncomingAudioVideo;

public class SSSettingsFragment extends NPKNBaseFragment {
	Button closeAccountModalButton;
	CheckedTextView autoMuteSelf;
	CheckedTextView autoMuteUsers;
	CheckedTextView playToneOnJoin;
	CheckedTextView playToneOnLeave;
	CheckedTextView autoHideSharedScreens;
	CheckedTextView autoHideCams;
	
	MainActivity mActivity;
   
	SharedPreferences prefs;
    
    DisableIncomingAudioVideo disableCall = new DisableIncomingAudioVideo();
    
	@Override
    public void onAttach(Activity activity) {
        mActivity = (MainActivity)activity;
        super.onAttach(activity);
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    
		View ret = inflater.inflate(R.layout.ss_settings_fragment,container,false);

		closeAccountModalButton = (Button)ret.findViewById(R.id.CancelButton);
		
		autoMuteSelf = (CheckedTextView)ret.findViewById(R.id.AutoMuteSelfWhenJoining);
		autoMuteUsers = (CheckedTextView)ret.findViewById(R.id.AutoMuteWhenJoining);
		playToneOnJoin = (CheckedTextView)ret.findViewById(R.id.PlayToneOnUserJoin);
		playToneOnLeave = (CheckedTextView)ret.findViewById(R.id.PlayToneWhenUserLeaving);
		autoHideSharedScreens = (CheckedTextView)ret.findViewById(R.id.HideSharedDeviceScreens);
		autoHideCams = (CheckedTextView)ret.findViewById(R.id.HideSharedWebcams);
		
		// This single prefs instance serves both the initial reads and every click handler below.
		prefs = mActivity.getSharedPreferences("SQSSPreferences", Context.MODE_PRIVATE);
		
		if (prefs.getBoolean("AutoMuteSelf", false)){
			autoMuteSelf.setChecked(true);
		}
		if (prefs.getBoolean("DisableAudioStreams", false)){
			autoMuteUsers.setChecked(true);
		}
		// The box starts checked and is unchecked only when a stored false exists. A missing key
		// reads as true, so a fresh install shows the tone enabled.
		playToneOnJoin.setChecked(true);
		if (!prefs.getBoolean("PlayToneOnJoin", true)){
			playToneOnJoin.setChecked(false);
		}
		playToneOnLeave.setChecked(true);
		if (!prefs.getBoolean("PlayToneOnLeave", true)){
			playToneOnLeave.setChecked(false);
		}
		if (prefs.getBoolean("HideSharedScreens", false)){
			autoHideSharedScreens.setChecked(true);
		}
		if (prefs.getBoolean("HideVideoCams", false)){
			autoHideCams.setChecked(true);
		}
		
		autoMuteSelf.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The stored value decides the new value, not the box state. For example, a stored
				// false writes true, and then toggle() flips the box to match. commit() writes
				// synchronously, so the next tap reads the updated value.
				if (prefs.getBoolean("AutoMuteSelf", false)){
					prefs.edit().putBoolean("AutoMuteSelf", false).commit();
				}else{
					prefs.edit().putBoolean("AutoMuteSelf", true).commit();
				}
				((CheckedTextView) arg0).toggle();
			}
		});
		
		autoMuteUsers.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// This is the same flip pattern, keyed "DisableAudioStreams". It defaults to false
				// here, matching its default when the screen loads.
				if (prefs.getBoolean("DisableAudioStreams", false)){
					prefs.edit().putBoolean("DisableAudioStreams", false).commit();
				}else{
					prefs.edit().putBoolean("DisableAudioStreams", true).commit();
					
				}
				((CheckedTextView) arg0).toggle();
			}
		});
		
		playToneOnJoin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The default of true here matches the default used when the screen loads, so an
				// unset key counts as on and the first tap stores false. If the two defaults
				// differed, the box and the stored value would fall out of step.
				if (prefs.getBoolean("PlayToneOnJoin", true)){
					prefs.edit().putBoolean("PlayToneOnJoin", false).commit();
				}else{
					prefs.edit().putBoolean("PlayToneOnJoin", true).commit();
				}
				((CheckedTextView) arg0).toggle();
			}
		});
		
		playToneOnLeave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// This follows the same default-true handling as the join tone, but under its own
				// "PlayToneOnLeave" key.
				if (prefs.getBoolean("PlayToneOnLeave", true)){
					prefs.edit().putBoolean("PlayToneOnLeave", false).commit();
				}else{
					prefs.edit().putBoolean("PlayToneOnLeave", true).commit();
				}
				((CheckedTextView) arg0).toggle();
			}
		});
		
		autoHideSharedScreens.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// This is a default-false toggle like auto-mute: the first tap on an unset key
				// stores true.
				if (prefs.getBoolean("HideSharedScreens", false)){
					prefs.edit().putBoolean("HideSharedScreens", false).commit();
				}else{
					prefs.edit().putBoolean("HideSharedScreens", true).commit();
				}
				((CheckedTextView) arg0).toggle();
			}
		});
		
		autoHideCams.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// This uses the same default-false flip, keyed "HideVideoCams".
				if (prefs.getBoolean("HideVideoCams", false)){
					prefs.edit().putBoolean("HideVideoCams", false).commit();
				}else{
					prefs.edit().putBoolean("HideVideoCams", true).commit();
				}
				((CheckedTextView) arg0).toggle();
			}
		});
		
		closeAccountModalButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This returns to the "session" screen. Every change has already been committed on
				// its tap, so there is nothing left to save on close.
				mActivity.npknfm.showFragmentHideOthers("session");
			}
		});
	
    	return ret;
    }
}
