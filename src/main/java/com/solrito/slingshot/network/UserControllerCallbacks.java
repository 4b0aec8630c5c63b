/*
 * Every implementer has to provide all 39 methods, and each reply arrives as the raw JSONObject,
 * with no parsing into maps. Thirty-six methods carry the results of a request. The other three,
 * avatarDrawableReady, userDidJoinSession and userDidLeaveSession, take no arguments and only
 * signal that something happened, so an implementer must read any needed state from elsewhere.
 */
package com.solrito.slingshot.network;

import org.json.JSONObject;

/**
 * Receives the results of the SlingShotController requests, one method per request, and the
 * session join and leave events.
 */
public interface UserControllerCallbacks {
	/**
	 * No payload is passed; the receiver reads the avatar from wherever it is held.
	 */
	public void avatarDrawableReady();
	public void gotAddBillingInfoResults(JSONObject results);
	public void gotAddCompanyResults(JSONObject results);
	public void gotAddUserResults(JSONObject results);
	/**
	 * Gets the result of a login attempt, whether the credentials are accepted or rejected.
	 */
	public void gotAuthResults(JSONObject results);
	public void gotAvatarUpload(JSONObject results);
	public void gotBillingInfoResults(JSONObject results);
	public void gotCancelledSessionResults(JSONObject results);
	public void gotChangeSubscriptionPlansResults(JSONObject results);
	public void gotCheckUsernameResults(JSONObject results);
	public void gotCompanyInfoResults(JSONObject results);
	public void gotDeleteAccountResults(JSONObject results);
	public void gotDeleteBillingInfoResults(JSONObject results);
	public void gotDeleteCompanyResults(JSONObject results);
	public void gotDeleteUserResults(JSONObject results);
	public void gotEditAccountResults(JSONObject results);
	public void gotEditBillingInfoResults(JSONObject results);
	public void gotEditCompanyResults(JSONObject results);
	public void gotEditUserResults(JSONObject results);
	public void gotEndSessionResults(JSONObject results);
	public void gotFetchAccountInfoResults(JSONObject results);
	public void gotGetLastSessionResults(JSONObject results);
	public void gotGetUserInvitesResults(JSONObject results);
	public void gotJoinSessionResults(JSONObject results);
	public void gotPasswordRequestResetResults(JSONObject results);
	public void gotPastSessionResults(JSONObject results);
	public void gotRecentUpcomingSessionsResults(JSONObject results);
	public void gotResendVerificationResults(JSONObject results);
	public void gotScheduleSessionResults(JSONObject results);
	public void gotScheduledSessionsResults(JSONObject results);
	public void gotSessionAPIAuthResults(JSONObject results);
	public void gotSessionInviteResults(JSONObject results);
	public void gotSessionPwRequiredResults(JSONObject results);
	public void gotSessionUsersResults(JSONObject results);
	public void gotSignupResults(JSONObject results);
	public void gotStartSessionResults(JSONObject results);
	public void gotSubscriptionPlanResults(JSONObject results);
	/**
	 * These two events carry no session data, so an implementer must already know which session is
	 * meant.
	 */
	public void userDidJoinSession();
	public void userDidLeaveSession();
}
