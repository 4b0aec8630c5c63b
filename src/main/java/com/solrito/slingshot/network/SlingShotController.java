/*
 * Acts as one shared controller that sends account, billing, company and session requests through
 * a SlingShotServerAPIV1 and passes the asynchronous answers on to a single registered
 * UserControllerCallbacks. getInstance builds the object once and registers it as the server API's
 * callback, so every async answer comes back through gotJSONResults, which picks the listener
 * method by comparing the request key. The blocking methods call getJsonResultsFromUrl on the
 * caller's thread, parse the JSON into a map and return it. When their precondition fails they
 * return a map holding results=false instead. The authed flag, written by the auth methods, gates
 * most blocking calls, and registerCallback has to run before async answers arrive, because
 * dispatch goes straight to ucc.
 */
package com.solrito.slingshot.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.solrito.slingshot.SessionChoiceFragment;
import com.solrito.slingshot.models.SSUser;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

/**
 * A sling shot controller that is the brains for user auth requests.
 * Its a singleton that saves the auth state along with user info. 
 */
public class SlingShotController implements SlingShotCallback {
	
	/**
	 * Written only through setAuthed; within this class only the two auth methods call it. It
	 * stays false until a blocking auth succeeds, and most blocking request methods check it
	 * before they contact the server.
	 */
	private boolean authed = false;
	public int user_id = 0;
	public boolean hasTelephony = true;

	public String auth_token = "guest";
	public String user_name = "guest";
	public String deviceId = "";
	
	
	/**
	 * Takes the pw entry of the last params map given to joinSessionAsync, so the password is
	 * still at hand when the async join answer arrives; it is null if that map had no pw key.
	 */
	public String joiningSessionPassword;
	public boolean apiIsAuthed = false;
	
	
	/**
	 * Loaded only when fetchAccountInfo runs, from the SQSSPreferences store opened in private
	 * mode.
	 */
	private SharedPreferences prefs;
	/**
	 * Set once, when the single instance is built; Contexts passed to later getInstance calls are
	 * not stored.
	 */
	private Context context;
	public String streamID = "";
	private SSUser appUser;
	public boolean isCreatingSession = false;
	
	private static SlingShotController instance = null;
	public SlingShotServerAPIV1 ss;
	public boolean inSession = false;
	
	private SlingShotCallback sscb;
	/**
	 * The single receiver of every async result; calling registerCallback again replaces the
	 * earlier receiver instead of adding another.
	 */
	private UserControllerCallbacks ucc;
	private SessionChoiceFragment.SessionChoiceApiAuthListener apiAuthListener;
	
	public HashMap<String, Object> session_info;
	
	public interface UserShouldDisplayMutedListener {
		public void userShouldDisplayMuted( boolean muted );
	}
	
	public interface AppUserShouldDisplayMutedListener {
		public void appUserShouldDisplayMuted( boolean muted );
	}
	
	
	
	
	/**
	 * The order is notify the listener, tear down the session controller, then clear inSession; if
	 * the listener throws, the teardown and the flag reset do not happen.
	 */
	public void leaveSession() {
		this.userDidLeaveSession();
		SSSessionController.getSessionControllerInstance( context ).teardownSessionController();
		inSession = false;
	}
	
	
	public void userDidLeaveSession() {
		this.ucc.userDidLeaveSession();
	}
	
	
	public void didJoinSession() {
		this.ucc.userDidJoinSession();
	}
	
	
	/*
	 * Sets up the server API for this instance; called from getInstance.
	 */
	protected void UserControler( Context c) {
		// The callback is registered before init, so the server API already has this controller as
		// its callback when init runs with the Context.
		ss = new SlingShotServerAPIV1();
		context = c;
		ss.registerCallback(this);
		ss.init(c);
	}
	
	public static SlingShotController getInstance( Context c ) {
		// Lazy creation: only the first caller's Context is used to set up the server API. Every
		// later call returns the same object, whatever Context it passes.
		if (instance==null) {
			instance = new SlingShotController();
			instance.UserControler(c);
			Log.d( "Slingshot:", "Initized application controller");
		}
		return instance;
	}
	

	
	/**
	 * Empty body, so callbacks by method name have no effect on this controller; results arrive
	 * only through gotJSONResults.
	 */
	@Override
	public void doCallBack(String callbackMethod ) {
		
	} 
	
	
	@Override
	public void gotJSONResults(String url, JSONObject results) {
		// The url argument is compared with the same keys the request methods below send, so each
		// branch pairs a request with a listener method. For example, scheduleSession(params)
		// later arrives here with url scheduleSession and reaches gotScheduleSessionResults. The
		// first matching branch wins, and an unmatched url is dropped without notice. An exception
		// thrown by a listener, including the one caused by a null ucc, is caught and printed and
		// is not passed back to the server API.
		try {
			// Only the first two keys are matched ignoring case; every later branch needs an exact
			// match with the Messages entry or literal.
			if (url.equalsIgnoreCase("authorize")) {
				
				ucc.gotSessionAPIAuthResults( results );
				
				
			} else if ( url.equalsIgnoreCase(  "signupResendConfirmation" ) ) {
				
				ucc.gotResendVerificationResults( results );
				
			} else if (url.equals(Messages.getString("SlingShotController.login_url"))) {
				
				ucc.gotAuthResults( results );

			} else if (url.equals(Messages.getString("SlingShotController.signup_url"))) {
				
				ucc.gotSignupResults( results );
				
				
			} else if (url.equals(Messages.getString("SlingShotController.editaccount_url"))) {
				
				ucc.gotEditAccountResults( results );
			
			} else if (url.equals(Messages.getString("SlingShotController.deleteaccount_url"))) {
				
				ucc.gotDeleteAccountResults( results );
			
			} else if (url.equals(Messages.getString("SlingShotController.viewaccount_url"))) {
				
				ucc.gotFetchAccountInfoResults( results );
				
			} else if (url.equals(Messages.getString("SlingShotController.get_billing_info_url"))) {
				
				ucc.gotBillingInfoResults( results );
				
			} else if (url.equals(Messages.getString("SlingShotController.add_billing_info_url"))) {
				
				ucc.gotAddBillingInfoResults( results );
				
			} else if (url.equals(Messages.getString("SlingShotController.delete_billing_info_url"))) {
				
				ucc.gotDeleteBillingInfoResults( results );
				
			} else if (url.equals(Messages.getString("SlingShotController.edit_billing_info_url"))) {
				
				ucc.gotEditBillingInfoResults( results );
				
			} else if (url.equals(Messages.getString("SlingShotController.get_company_url"))) {
				
				ucc.gotCompanyInfoResults( results );
				
			} else if (url.equals(Messages.getString("SlingShotController.edit_company_url"))) {
				
				ucc.gotEditCompanyResults( results );
				
			} else if (url.equals(Messages.getString("SlingShotController.delete_company_url"))) {
				
				ucc.gotDeleteCompanyResults( results );
			
			} else if (url.equals(Messages.getString("SlingShotController.add_company_url"))) {
				
				ucc.gotAddCompanyResults( results );
				
			} else if (url.equals(Messages.getString("SlingShotController.get_last_session_url"))) {
				
				ucc.gotGetLastSessionResults( results );
				
			} else if (url.equals(Messages.getString("SlingShotController.get_user_invites_url"))) {
				
				ucc.gotGetUserInvitesResults( results );
				
			} else if (url.equals(Messages.getString("SlingShotController.password_reset_request_url"))) {
				
				ucc.gotPasswordRequestResetResults( results );
				
			} else if (url.equals(Messages.getString("SlingShotController.start_session_url"))) {
				
				ucc.gotStartSessionResults( results );
				
			} else if (url.equals(Messages.getString("SlingShotController.end_session_url"))) {
				
				ucc.gotEndSessionResults( results );
				
			} else if (url.equals(Messages.getString("SlingShotController.join_session_url"))) {
				
				ucc.gotJoinSessionResults( results );
				
			} else if (url.equals(Messages.getString("SlingShotController.subscription_plan_list_url"))) {
				
				ucc.gotSubscriptionPlanResults( results );
				
			} else if (url.equals(Messages.getString("SlingShotController.change_subscription_plan_url"))) {
				
				ucc.gotChangeSubscriptionPlansResults( results );
				
			} else if (url.equals(Messages.getString("SlingShotController.upload_avatar_url"))) {
				
				ucc.gotAvatarUpload( results );
				
			} else if (url.equals(Messages.getString("SlingShotController.check_session_pw_required_url"))) {
				
				ucc.gotSessionPwRequiredResults( results );
				
			} else if (url.equals(Messages.getString("SlingShotController.check_username_url"))) {
				
				ucc.gotCheckUsernameResults( results );
				
			} else if (url.equals(Messages.getString("SlingShotController.get_session_users_url"))) {
				
				ucc.gotSessionUsersResults( results );
				
			} else if (url.equals( "scheduleSession" ) ) {
				
				// From here on the keys are literal strings rather than Messages entries, the same
				// literals the scheduling request methods send.
				ucc.gotScheduleSessionResults( results );
				
			} else if (url.equals( "getRecentSessions"  ) ) {
				
				ucc.gotPastSessionResults( results );
				
			} else if (url.equals( "cancelScheduledSession" ) ) {
				
				ucc.gotCancelledSessionResults( results );
				
			} else if (url.equals("getRecentUpcomingSessions"  ) ) {
				
				ucc.gotRecentUpcomingSessionsResults( results );
			
			} else if (url.equals("getScheduledSessions"  ) ) {
				
				ucc.gotScheduledSessionsResults( results );
				
			} else if (url.equals("getSessionInvite"  ) ) {
				
				ucc.gotSessionInviteResults( results );
				
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	
	
	
	/**
	 * Must be called before the first async request completes, otherwise gotJSONResults has no
	 * listener to call.
	 */
	public void registerCallback( UserControllerCallbacks userControllerCallbacks) {
		this.ucc = userControllerCallbacks;
		
	}
	
	
	public void setApiAuthListener( SessionChoiceFragment.SessionChoiceApiAuthListener listener ) {
		this.apiAuthListener = listener;
	}
	
	
	public SessionChoiceFragment.SessionChoiceApiAuthListener getApiAuthListener() {
		return this.apiAuthListener;
	}
	
	
	public void postResendVerificationEmail( HashMap<String, String> params ) {
		
		// Like every async request in this class, it returns at once, and the JSON answer comes
		// back through gotJSONResults under this same key.
		ss.getAsyncJsonResultsFromUrl( "signupResendConfirmation", params, this );
	}
	
	

	public void getSubscriptionPlansAsync( HashMap<String, String> params ) {
		ss.getAsyncJsonResultsFromUrl( "getSubscriptionPlans", params, this );
	}
	
	
	public void getUserAccountAsync( HashMap<String, String> params ) {
		ss.getAsyncJsonResultsFromUrl( Messages.getString("SlingShotController.viewaccount_url"), params, this );
	}
	
	
	
	public void setAvatar( HashMap<String, String> params )  {
		// Only this call, checkSessionPWRequired and checkUsernameAvailableAsync pass true as the
		// fourth argument. fetchAccountInfo passes false, and the rest use the three-argument
		// form.
		ss.getAsyncJsonResultsFromUrl( Messages.getString("SlingShotController.upload_avatar_url"), params, this, true );
	}
	
	
	public void getSessionUsersAsync( HashMap<String, String> params ) {
		ss.getAsyncJsonResultsFromUrl( Messages.getString("SlingShotController.get_session_users_url"), params, this );
	}
	
	
	public void checkSessionPWRequired( HashMap<String, String> params ) {
		ss.getAsyncJsonResultsFromUrl( Messages.getString("SlingShotController.check_session_pw_required_url"), params, this, true );
	}
	
	
	public void checkUsernameAvailableAsync( HashMap<String, String> params ) {
		ss.getAsyncJsonResultsFromUrl( Messages.getString("SlingShotController.check_username_url"), params, this, true );
	}
	
	
	public void joinSessionAsync( HashMap<String, String> params ) {
		
		// Captured before the request is sent, so the value is already stored by the time the join
		// answer can come back.
		this.joiningSessionPassword = params.get("pw");
		
		ss.getAsyncJsonResultsFromUrl( Messages.getString("SlingShotController.join_session_url"), params, this );
		
		
	}
	
	
	public void startSessionAsync( HashMap<String, String> params ) {
		
		ss.getAsyncJsonResultsFromUrl( Messages.getString("SlingShotController.start_session_url"), params, this );
		
		
	}
	
	public void scheduleSession( HashMap<String, String> params ) {
		ss.getAsyncJsonResultsFromUrl( "scheduleSession", params, this );
	}
	
	
	public void cancelScheduledSession( HashMap<String, String> params ) {
		ss.getAsyncJsonResultsFromUrl( "cancelScheduledSession", params, this );
	}
	
	
	public void getRecentUpcomingSessions( HashMap<String, String> params ) {
		ss.getAsyncJsonResultsFromUrl( "getRecentUpcomingSessions", params, this );
	}
	
	
	public void getScheduledSessiosAsync() {
		// An empty map is sent rather than null, so the server API always receives a params
		// object.
		HashMap<String, String> params = new HashMap<String, String>();
		ss.getAsyncJsonResultsFromUrl( "getScheduledSessions", params, this );
	}
	
	
	public void getPastSessionsAsync() {
		HashMap<String, String> params = new HashMap<String, String>();
		ss.getAsyncJsonResultsFromUrl( "getRecentSessions", params, this );
	}
	
	
	public void getSessionInvite( HashMap<String, String> params ) {
		ss.getAsyncJsonResultsFromUrl( "getSessionInvite", params, this );
	}

	
	public void setSubscriptionPlanAsync( HashMap<String, String> params ) {
		ss.getAsyncJsonResultsFromUrl( Messages.getString("SlingShotController.change_subscription_plan_url"), params, this );
	}
	
	
	public void gotSubscriptionPlansAsync( ) {
		HashMap<String, String> ret = new HashMap<String, String>();
		// The request carries no data from the caller; its only parameter is this fixed pair.
		ret.put("sling", "shot");
		ss.getAsyncJsonResultsFromUrl( Messages.getString("SlingShotController.subscription_plan_list_url"), ret, this );
	}
	
	
	public void editAccountAsync( HashMap<String, String> params ) {
		ss.getAsyncJsonResultsFromUrl( Messages.getString("SlingShotController.editaccount_url"), params, this );
		
	}
	
	public void editBillingInfoAsync( HashMap<String, String> params ) {
		ss.getAsyncJsonResultsFromUrl( Messages.getString("SlingShotController.edit_billing_info_url"), params, this );
	}
	
	
	public void signUpAsync( HashMap<String, String> params ) {
		ss.getAsyncJsonResultsFromUrl( Messages.getString("SlingShotController.signup_url"), params, this );	
	}
	
	
	public void sendPasswordResetAsync( HashMap<String, String> params ) {
		// When neither mobile nor wifi is connected, the request is never sent, so no result
		// reaches gotPasswordRequestResetResults and the caller gets no other signal.
		if ( this.isNetworkOnline() ) {
			ss.getAsyncJsonResultsFromUrl(Messages.getString("SlingShotController.password_reset_request_url"), params, this );
		}
	}
	
	
	/**
	 * Blocks until getJsonResultsFromUrl returns. Unlike most blocking calls here it needs only
	 * slingShotServer(), not isAuthed, because signing up comes before any login.
	 */
	public HashMap<String, Object> signUp( HashMap<String, String> params ) throws ClientProtocolException, IOException, URISyntaxException {
		HashMap<String, Object> ret = new HashMap<String, Object>();
		
		if (ss.slingShotServer()) {
			String json = ss.getJsonResultsFromUrl("/signup/", params);
			ret = ss.parse( json );
		} else {
			// Callers that test the results entry see false here, without any request having been
			// made.
			ret.put("results", false);
		}
		
		
		return ret;
	}
	
	/**
	 * The user_id parameter hides the field of the same name, so the id sent is the argument, not
	 * the stored field.
	 */
	public HashMap<String, Object> deleteAccount( int user_id ) throws ClientProtocolException, IOException, URISyntaxException {
		HashMap<String, Object> ret = new HashMap<String, Object>();
		
		if (this.isAuthed() &&  ss.slingShotServer()) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("id", Integer.toString( user_id ) );
			
			String json = ss.getJsonResultsFromUrl("/deleteAccount/", params);
			ret = ss.parse( json );
		} else {
			ret.put("results", false);
		}
		
		
		
		return ret;
	}
	
	public HashMap<String, Object> editAccount( HashMap<String, String> params )  throws ClientProtocolException, IOException, URISyntaxException  {
		HashMap<String, Object> ret = new HashMap<String, Object>();
		
		if (this.isAuthed() &&  ss.slingShotServer()) {
			// Checks the same conditions the two-argument overload checks again, and passes in the
			// id held by the server API rather than the user_id field.
			ret = this.editAccount(ss.getUser_id(), params);
		} else {
			ret.put("results", false);
		}
		
		
		
		return ret;
	}
	
	public HashMap<String, Object> editAccount( int user_id, HashMap<String, String> params )  throws ClientProtocolException, IOException, URISyntaxException  {
		HashMap<String, Object> ret = new HashMap<String, Object>();
		
		if (this.isAuthed() &&  ss.slingShotServer()) {
			
			// Writes into the caller's map, adding or overwriting its id entry.
			params.put("id", Integer.toString(user_id) );
			
			String json = ss.getJsonResultsFromUrl("/editAccount/", params);
			ret = ss.parse( json );
		} else {
			ret.put("results", false);
		}
		
		
		
		return ret;
	}
	
	
	public HashMap<String, Object> fetchAccountInfo( SlingShotController callbackController ) throws ClientProtocolException, IOException, URISyntaxException {
		HashMap<String, Object> account = new HashMap<String, Object>();
		

		prefs = context.getSharedPreferences("SQSSPreferences", 0);
		
		// Falls back to "0" when no uId has been stored, and that value is still sent if the
		// controller is authed.
		String userId = prefs.getString("uId", "0");
		if ( this.isAuthed() ) {
			HashMap<String, String> params = new HashMap<String, String>();
			
			params.put("id", userId );
			
			// The answer goes to callbackController's gotJSONResults under the key viewAccount,
			// not to this method's return value.
			ss.getAsyncJsonResultsFromUrl( "viewAccount", params, callbackController, false );
			
		}
		
		// Always returns the empty map created above; the account data arrives only through the
		// async callback.
		return account;
		
		
		
	}
	
	/**
	 * Uses the user name and password held by ss. When slingShotServer() is false, it records
	 * authed=false and returns false without sending any request.
	 */
	public boolean auth() throws ClientProtocolException, IOException, URISyntaxException {
		boolean ret = false;
		
		
		if ( ss.slingShotServer() ) {
			ret = this.auth( ss.getUser_name(), ss.getPassword() );
		} else {
			this.setAuthed(ret);
		}
		
		
		return ret;
	}
	
	
	/**
	 * Does not touch authed; the login answer reaches the listener through gotAuthResults, and
	 * this method's parameter keys are literals while the blocking auth takes its keys from
	 * Messages.
	 */
	public void authAsync( String user_name, String pw, String deviceID ) {
		HashMap<String,String> params = new HashMap<String,String>();
		
		params.put("user_name", user_name);
		params.put("pw", pw );
		
		params.put("device_id", deviceID);
		
		
		
		String url = Messages.getString("SlingShotController.login_url");
		
		
		ss.getAsyncJsonResultsFromUrl( url, params, this );
		
	}
	
	public void getApiAuthToken() throws ClientProtocolException, IOException, URISyntaxException {



	}
	
	/**
	 * Blocking login. It stores the returned token and user id in the config through
	 * ss.setConfigValue and then updates authed from the outcome.
	 */
	public boolean auth( String user_name, String pw ) throws ClientProtocolException, IOException, URISyntaxException {
		boolean ret = false;
		
		
		if ( ss.slingShotServer() ) {
			HashMap<String, String> params = new HashMap<String, String>();
			
			
			
			params.put( Messages.getString("SlingShotController.User_name_param"), user_name );
			params.put( Messages.getString("SlingShotController.pw_param"), pw );
			
			String json = ss.getJsonResultsFromUrl( Messages.getString("SlingShotController.login_path"), params );
			
			
			
			HashMap<String, Object> map = new HashMap<String, Object>();
			map = ss.parse( json );
			
			
			// The token is stored before the message object is read. If the response has no
			// message object or no user id, the NullPointerException or ClassCastException
			// propagates before setAuthed runs, so authed keeps its previous value.
			ss.setConfigValue( Messages.getString("SlingShotController.auth_token_param"), (String)map.get(Messages.getString("SlingShotController.authtoken_returned")), "", context);
			HashMap<String, Object> message = (HashMap<String, Object>) map.get( Messages.getString("SlingShotController.messageJson") );
			String user_id_str = message.get(Messages.getString("SlingShotController.user_id_returned")).toString();

			ss.setConfigValue( Messages.getString("SlingShotController.user_id_config"), user_id_str, "", context);
			
			// Reaching this line means the response parsed and held a user id; no other field of
			// the response is examined.
			ret = true;
			
		} else {
			ret = false;
		}
		
		// Runs on both branches, so a call made while slingShotServer() is false also clears an
		// earlier authed=true.
		this.setAuthed(ret);
		
		return ret;
	}
	
	/**
	 * Sends the id as the billing_id string; for example, 42 becomes "42".
	 */
	public HashMap<String, Object> getBillingInfo( int bill_id ) throws ClientProtocolException, IOException, URISyntaxException {
		HashMap<String, Object> ret = new HashMap<String, Object>();
		
		if (this.isAuthed() &&  ss.slingShotServer()) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("billing_id", Integer.toString(bill_id));
			String json = ss.getJsonResultsFromUrl("/getBillingInfo", params);
			ret = ss.parse( json );
		} else {
			ret.put("results", false);
		}
		
		
		
		return ret;
		
	}
	
	public HashMap<String, Object> deleteBillingInfo( int bill_id ) throws ClientProtocolException, IOException, URISyntaxException {
		HashMap<String, Object> ret = new HashMap<String, Object>();
		
		if (this.isAuthed() &&  ss.slingShotServer()) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("billing_id", Integer.toString(bill_id));
			String json = ss.getJsonResultsFromUrl("/deleteBillingInfo", params);
			ret = ss.parse( json );
		} else {
			ret.put("results", false);
		}
		
		
		
		return ret;
		
	}
	
	
	public HashMap<String, Object> editBillingInfo( HashMap<String, String> params ) throws ClientProtocolException, IOException, URISyntaxException {
		HashMap<String, Object> ret = new HashMap<String, Object>();
		
		if (this.isAuthed() &&  ss.slingShotServer()) {
			
			String json = ss.getJsonResultsFromUrl("/editBillingInfo", params);
			ret = ss.parse( json );
		} else {
			ret.put("results", false);
		}
		
		
		
		return ret;
		
	}
	
	
	public HashMap<String, Object> addBillingInfo( HashMap<String, String> params ) throws ClientProtocolException, IOException, URISyntaxException {
		HashMap<String, Object> ret = new HashMap<String, Object>();
		
		if (this.isAuthed() &&  ss.slingShotServer()) {
			
			String json = ss.getJsonResultsFromUrl("/getBillingInfo", params);
			ret = ss.parse( json );
		} else {
			ret.put("results", false);
		}
		
		
		
		return ret;
		
	}
	
	
	public HashMap<String, Object> viewCompany( int company_id, String name ) throws ClientProtocolException, IOException, URISyntaxException {
		HashMap<String, Object> ret = new HashMap<String, Object>();
		
		if (this.isAuthed() &&  ss.slingShotServer()) {
			HashMap<String, String> params = new HashMap<String, String>();
			
			params.put("company_id", Integer.toString(company_id) );
			params.put("name",name);
			
			String json = ss.getJsonResultsFromUrl("/viewCompany/", params);
			ret = ss.parse( json );
		} else {
			ret.put("results", false);
		}
		
		
		return ret;
	}
	
	public HashMap<String, Object> editCompany( HashMap<String, String> params ) throws ClientProtocolException, IOException, URISyntaxException {
		HashMap<String, Object> ret = new HashMap<String, Object>();
		
		if (this.isAuthed() &&  ss.slingShotServer()) {
	
			String json = ss.getJsonResultsFromUrl("/editCompany", params);
			ret = ss.parse( json );
		} else {
			ret.put("results", false);
		}
		
		return ret;
	}
	
	public HashMap<String, Object> addCompany( HashMap<String, String> params ) throws ClientProtocolException, IOException, URISyntaxException {
		HashMap<String, Object> ret = new HashMap<String, Object>();
		
		if (this.isAuthed() &&  ss.slingShotServer()) {
			String json = ss.getJsonResultsFromUrl("/addCompany", params);
			ret = ss.parse( json );
		} else {
			ret.put("results", false);
		}
		
		return ret;
	}
	
	public HashMap<String, Object> addUser( HashMap<String, String> params ) throws ClientProtocolException, IOException, URISyntaxException {
		HashMap<String, Object> ret = new HashMap<String, Object>();
		
		if (this.isAuthed() &&  ss.slingShotServer()) {
			String json = ss.getJsonResultsFromUrl("/addUser", params);
			ret = ss.parse( json );
		} else {
			ret.put("results", false);
		}
		
		return ret;
		
	}
	
	
	public HashMap<String, Object> deleteCompany( int company_id ) throws ClientProtocolException, IOException, URISyntaxException {
		HashMap<String, Object> ret = new HashMap<String, Object>();
		
		if (this.isAuthed() &&  ss.slingShotServer()) {
			HashMap<String, String> params = new HashMap<String, String>();
			
			params.put("company_id", Integer.toString(company_id) );
			
			String json = ss.getJsonResultsFromUrl("/deleteCompany", params);
			ret = ss.parse( json );
		} else {
			ret.put("results", false);
		}
		
		return ret;
	}
	
	public HashMap<String, Object> endSession( int session_id ) throws ClientProtocolException, IOException, URISyntaxException {
		HashMap<String, Object> ret = new HashMap<String, Object>();
		
		if (this.isAuthed() &&  ss.slingShotServer()) {
			HashMap<String, String> params = new HashMap<String, String>();
			
			
			params.put("session_id", Integer.toString( session_id ) );

			
			String json = ss.getJsonResultsFromUrl("/endSession/", params);
			ret = ss.parse( json );
		} else {
			ret.put("results", false);
		}
		
		return ret;
	}
	
	
	/**
	 * Like startSession, this needs only slingShotServer() and does not check isAuthed, so it can
	 * run before any login.
	 */
	public HashMap<String, Object> joinSession( HashMap<String, String> params ) throws ClientProtocolException, IOException, URISyntaxException {
		HashMap<String, Object> ret = new HashMap<String, Object>();
		
		if (ss.slingShotServer()) {
			
			String json = ss.getJsonResultsFromUrl("/joinSession/", params);
			
			ret = ss.parse( json );
		} else {
			ret.put("results", false);
		}
		
		return ret;
	}
	
	public HashMap<String, Object> startSession( HashMap<String, String> params ) throws ClientProtocolException, IOException, URISyntaxException {
		HashMap<String, Object> ret = new HashMap<String, Object>();
		
		if (ss.slingShotServer()) {
			
			String json = ss.getJsonResultsFromUrl("/startSession/", params);
			
			ret = ss.parse( json );
		} else {
			ret.put("results", false);
		}
		
		return ret;
	}
	
	
	public HashMap<String, Object> getLastSession( HashMap<String, String> params ) throws ClientProtocolException, IOException, URISyntaxException {
		HashMap<String, Object> ret = new HashMap<String, Object>();
		
		if (this.isAuthed() &&  ss.slingShotServer()) {
			String json = ss.getJsonResultsFromUrl("/getLastSession/", params);
			ret = ss.parse( json );
		} else {
			ret.put("results", false);
		}
		
		return ret;
	}
	
	
	public HashMap<String, Object> getUserInvites( HashMap<String, String> params ) throws ClientProtocolException, IOException, URISyntaxException {
		HashMap<String, Object> ret = new HashMap<String, Object>();
		
		if (this.isAuthed() &&  ss.slingShotServer()) {
			
			String json = ss.getJsonResultsFromUrl("/getUserInvites", params);
			ret = ss.parse( json );
		} else {
			ret.put("results", false);
		}
		
		return ret;
		
	}
	
	public boolean passwordResetRequest( String username ) throws ClientProtocolException, IOException, URISyntaxException {
		boolean ret = false;
		
		
		if ( ss.slingShotServer() ) {
			HashMap<String, String> params = new HashMap<String, String>();
			
			params.put( "user_name", username );
			
			String json = ss.getJsonResultsFromUrl("/passwordResetRequest/", params);
			HashMap<String, Object> retMap = ss.parse( json );
			
			// Unboxing throws NullPointerException if the parsed map has no results entry, and
			// ClassCastException if that entry is not a Boolean; either exception leaves the
			// method.
			if ((Boolean)retMap.get("results") == true ) {
				ret = true;
			} else {
				ret = false;
			}
			
		} else {
			ret = false;
		}
		
		
		
		return ret;
		
	}
	
	
	public boolean isAuthed() {
		return authed;
	}

	public void setAuthed(boolean authed) {
		this.authed = authed;
	}


	
	/**
	 * URL's constructor throws MalformedURLException for an unparsable address. The type of the
	 * returned object depends on the content handler URL.getContent picks for the response.
	 */
	public Object fetch(String address) throws MalformedURLException,IOException {
	    URL url = new URL(address);
	    Object content = url.getContent();
	    return content;
	}

	public void setAppUser(SSUser user) {
		this.appUser = user;
	}

	public SSUser getAppUser() {
		return appUser;
	}
	
	/**
	 * After this, getAppUser returns null until setAppUser is called again.
	 */
	public void clearAppUser(){
		this.appUser = null;
	}
	
	public void didReceiveNewVideoStreamConfiguration() {
		
	}
	
	
	/*
	 * returns true if the mobile or wifi network is connected
	 */
	public boolean isNetworkOnline() {
		boolean status=false;
		try{
			// Any exception here, such as a null context when getInstance has not yet built the
			// instance, is printed and reported as offline.
			ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			// Wifi is checked only when mobile is absent or not connected.
			NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (netInfo != null && netInfo.getState()==NetworkInfo.State.CONNECTED) {
				status= true;
			}else {
				netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if(netInfo!=null && netInfo.getState()==NetworkInfo.State.CONNECTED)
					status= true;
			}

		}catch(Exception e){
			e.printStackTrace();  
			return false;
		}
		return status;
	}

	public void audioHardwareConfiguationChanged() {
		// Fetches the session controller for the stored context on each call and passes the change
		// to its socket connection.
		SSSessionController.getSessionControllerInstance( context ).getSocketConnection().audioConfigurationChanged();
	}
	
}
