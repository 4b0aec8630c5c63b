/*
 * Applies a bit mask of remote-controlled feature permissions to the fragment registered as
 * "main_session". Each feature is one power-of-two bit, tested by masking. Most features receive
 * an explicit true or false, so a cleared bit switches them off, while iOS sharing and screen
 * sharing are only triggered when their bit is set and are never switched off here. The fragment
 * is fetched and cast again for each feature, so handleRCFeatures relies on "main_session" holding
 * an SSSessionMainFragment.
 */
package com.solrito.slingshot.utils;

import android.content.Context;

import com.solrito.slingshot.NPKNFragmentManager;
import com.solrito.slingshot.SSSessionMainFragment;

public class RCFeatures {

	/**
	 * Each constant is a distinct single bit, so values combine with OR; for example 1 | 8 | 16 =
	 * 25 grants camera video, chat view and chat participation.
	 */
	public static final int RCFeatureShareVideoCam = 1;
	public static final int RCFeatureShareiOS = 2;
	public static final int RCFeatureScreenSharing = 4;
	public static final int RCFeatureChatView = 8;
	public static final int RCFeatureChatParticipate = 16;
	public static final int RCFeatureShareAudio = 32;
	public static final int RCFeatureUploadFiles = 64;
	public static final int RCFeatureDownloadFiles = 128;
	public static final int RCFeatureMeetingMinutes = 256;
	public static final int RCFeatureMeetingMinutesParticipate = 512;
	public static final int RCFeatureAllowSessionInvite = 1024;
	public static final int RCFeatureAllowJoinByPhone = 2048;
	public static final int RCFeatureShowLobbyParticipants = 4096;
	
	Context mContext;
	/**
	 * Singleton fragment registry captured at construction and used to reach the main session
	 * fragment.
	 */
	NPKNFragmentManager npknfm;

	public RCFeatures(Context context){
		mContext = context;
		npknfm = NPKNFragmentManager.getInstance();
	}
	
	/**
	 * Worked example: flags 40 (8 + 32) calls RCFeatureShareVideoCam(false),
	 * RCFeatureChatView(true), RCFeatureChatParticipate(false), RCFeatureShareAudio(true) and
	 * false for every later paired feature, while RCFeatureShareiOS and RCFeatureScreenSharing are
	 * not called.
	 */
	public void handleRCFeatures(int flags){

		// (flags & bit) == bit holds only when that bit is set; the other bits do not affect the
		// test.
		if((flags & RCFeatureShareVideoCam) == RCFeatureShareVideoCam){
			((SSSessionMainFragment)npknfm.getFragment("main_session")).RCFeatureShareVideoCam(true);

		} else {
			((SSSessionMainFragment)npknfm.getFragment("main_session")).RCFeatureShareVideoCam(false);
		}
		// One-way: a set bit triggers iOS sharing, a clear bit leaves its state as it was.
		if((flags & RCFeatureShareiOS) == RCFeatureShareiOS){
			((SSSessionMainFragment)npknfm.getFragment("main_session")).RCFeatureShareiOS();
		}
		// One-way like the check above: a clear bit makes no call.
		if((flags & RCFeatureScreenSharing) == RCFeatureScreenSharing){
			((SSSessionMainFragment)npknfm.getFragment("main_session")).RCFeatureScreenSharing();
		}
		if((flags & RCFeatureChatView) == RCFeatureChatView){
			((SSSessionMainFragment)npknfm.getFragment("main_session")).RCFeatureChatView(true);
		} else {
			((SSSessionMainFragment)npknfm.getFragment("main_session")).RCFeatureChatView(false);
			
		}
		if((flags & RCFeatureChatParticipate) == RCFeatureChatParticipate){
			((SSSessionMainFragment)npknfm.getFragment("main_session")).RCFeatureChatParticipate(true);
		} else {
			((SSSessionMainFragment)npknfm.getFragment("main_session")).RCFeatureChatParticipate(false);
		}
		if((flags & RCFeatureShareAudio) == RCFeatureShareAudio){
			((SSSessionMainFragment)npknfm.getFragment("main_session")).RCFeatureShareAudio(true);
		} else {
			((SSSessionMainFragment)npknfm.getFragment("main_session")).RCFeatureShareAudio(false);	
		}
		if((flags & RCFeatureUploadFiles) == RCFeatureUploadFiles){
			((SSSessionMainFragment)npknfm.getFragment("main_session")).RCFeatureUploadFiles(true);
		} else {
			((SSSessionMainFragment)npknfm.getFragment("main_session")).RCFeatureUploadFiles(false);
		}
		if((flags & RCFeatureDownloadFiles) == RCFeatureDownloadFiles){
			((SSSessionMainFragment)npknfm.getFragment("main_session")).RCFeatureDownloadFiles(true);
		} else {
			((SSSessionMainFragment)npknfm.getFragment("main_session")).RCFeatureDownloadFiles(false);
		}
		if((flags & RCFeatureMeetingMinutes) == RCFeatureMeetingMinutes){
			((SSSessionMainFragment)npknfm.getFragment("main_session")).RCFeatureMeetingMinutesView(true);
		} else {
			((SSSessionMainFragment)npknfm.getFragment("main_session")).RCFeatureMeetingMinutesView(false);
		}
		if((flags & RCFeatureMeetingMinutesParticipate) == RCFeatureMeetingMinutesParticipate){
			((SSSessionMainFragment)npknfm.getFragment("main_session")).RCFeatureMeetingMinutesParticipate(true);
		} else {
			((SSSessionMainFragment)npknfm.getFragment("main_session")).RCFeatureMeetingMinutesParticipate(false);
		}
		if((flags & RCFeatureAllowSessionInvite) == RCFeatureAllowSessionInvite){
			((SSSessionMainFragment)npknfm.getFragment("main_session")).RCFeatureAllowSessionInvite(true);
		} else {
			((SSSessionMainFragment)npknfm.getFragment("main_session")).RCFeatureAllowSessionInvite(false);
		}
		if((flags & RCFeatureAllowJoinByPhone) == RCFeatureAllowJoinByPhone){
			((SSSessionMainFragment)npknfm.getFragment("main_session")).RCFeatureAllowJoinByPhone(true);
		} else {
			((SSSessionMainFragment)npknfm.getFragment("main_session")).RCFeatureAllowJoinByPhone(false);
		}
		// 4096 is the highest bit tested, so any bits above it are ignored.
		if((flags & RCFeatureShowLobbyParticipants) == RCFeatureShowLobbyParticipants){
			((SSSessionMainFragment)npknfm.getFragment("main_session")).RCFeatureShowLobbyParticipants(true);
		} else {
			((SSSessionMainFragment)npknfm.getFragment("main_session")).RCFeatureShowLobbyParticipants(false);
		}
		
	}
}
