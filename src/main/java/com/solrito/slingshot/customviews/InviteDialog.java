/*
 * Builds a session invitation dialog and sends the current session's details out through SMS,
 * email, a tweet link, a Facebook share, or the clipboard. init loads the message templates from
 * string resources. shareWithService reads the session ID, password, dial-in number and phone code
 * from the session controller, and the inviting user's name from shared preferences. It then fills
 * the chosen template through one of the two builder methods and starts an external activity or
 * writes the clipboard. The builders fill the template by swapping literal {placeholder} tokens,
 * so the template strings and the token names must stay in step.
 */
package com.solrito.slingshot.customviews;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.solrito.slingshot.MainActivity;
import com.solrito.slingshot.R;
import com.solrito.slingshot.network.SSSessionController;
import com.solrito.slingshot.network.SlingShotController;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.List;

public class InviteDialog extends Dialog {

	/**
	 * Command codes passed to shareWithService; it also returns the first four after handling
	 * them.
	 */
	public static final int INVITE_COMMAND_SMS = 0;
	public static final int INVITE_COMMAND_EMAIL = 1;
	public static final int INVITE_COMMAND_TWITTER = 2;
	public static final int INVITE_COMMAND_FACEBOOK = 3;
	public static final int INVITE_COPY_SESSION_CODE = 4;
	public static final int INVITE_COPY_SESSION_INVITE = 5;
	

	MainActivity mActivity;

	private Context mContext;
	private LayoutInflater mInflater;
	Button message;
	private static DialogInterface.OnClickListener listener;
	private int SELECTED_INVITE_COMMAND = INVITE_COMMAND_SMS;

	/**
	 * These templates are static, so each init call replaces them for every instance with strings
	 * from the most recent context's resources.
	 */
	private static String smsMessageContent;
	private static String smsMessageContentWithPassword;
	private static String emailMessageSubject;
	private static String emailMessageContent;
	private static String emailMessageWithPhoneContent;
	private static String emailMessageContentWithPassword;
	private static String emailMessageContentWithPhoneWithPassword;
	private static String twitterMessageContent;
	private static String facebookMessageContent;
	private static String facebookMessageContentWithPassword;

	public String sessionId;
	public String sessionPw;
	
	boolean sessionRequiresPassword = false;
	
	/**
	 * Refreshed at the start of each shareWithService call and left holding the last session's
	 * values afterwards.
	 */
	String currentSessionId = "";
	String currentUsersName = "";
	String currentSessionPassword = "";
	String currentSessionPhoneNumber = "";
	String currentSessionPhoneSessionCode = "";

	public InviteDialog(Context context) {
		super(context);
		init(context);
	}

	public InviteDialog(Context context, int theme) {
		super(context, theme);
		init(context);
	}

	public InviteDialog(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		init(context);
	}

	public void init(Context context) {
		mContext = context;
		setCanceledOnTouchOutside(true);
		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
				WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setTitle("Share this session with...");
		window.setBackgroundDrawable(mContext.getResources().getDrawable(
				android.R.color.transparent));

		smsMessageContent = mContext.getString(R.string.inviteContent_sms);
		smsMessageContentWithPassword = mContext.getString(R.string.inviteContent_sms_withPassword);
		emailMessageSubject = mContext.getString(R.string.inviteSubject_email);
		emailMessageContent = mContext.getString(R.string.inviteContent_email);
		emailMessageContentWithPassword = mContext.getString(R.string.inviteContent_email_withPassword);
		emailMessageWithPhoneContent = mContext.getString(R.string.inviteContent_email_withPhone);
		emailMessageContentWithPhoneWithPassword = mContext.getString(R.string.inviteContent_email_withPhone_withPassword);
		twitterMessageContent = mContext.getString(R.string.inviteContent_twitter);
		facebookMessageContent = mContext.getString(R.string.inviteContent_facebook);
		facebookMessageContentWithPassword = mContext.getString(R.string.inviteContent_facebook_withPassword);
	}

	/**
	 * Gathers session and user data on every call, so the message reflects the session current at
	 * that moment, then dispatches on commandIndex. The four sharing commands hand off to an
	 * external activity and return their own code. The two copy commands, and any unknown index,
	 * fall out of the switch and return 0.
	 */
	public int shareWithService(int commandIndex) {
		
		SlingShotController.getInstance(mContext);
		
		//get the current session id for creating this message
		currentSessionId = SSSessionController.getSessionControllerInstance(mContext).getCurrentSession().getSessionID();

		//see if there is a password
		currentSessionPassword = SSSessionController.getSessionControllerInstance(mContext).getCurrentSession().getSessionPassword();
		// A password counts only if it is non-null and at least one character long; an empty
		// string selects the no-password templates.
		if(currentSessionPassword!=null && currentSessionPassword.length()>=1)
		{
			//there is a password, set a global boolean
			sessionRequiresPassword = true;
		}
		else
		{
			sessionRequiresPassword = false;
		}
		
		//get the phone number
		currentSessionPhoneNumber = SSSessionController.getSessionControllerInstance(mContext).getCurrentSession().getSessionPhoneNumber();
		
		//get the phone session code
		currentSessionPhoneSessionCode = SSSessionController.getSessionControllerInstance(mContext).getCurrentSession().getSessionIdPhone();

		//get the shared preferences for the “inviting” user’s name for the message
		SharedPreferences prefs = mContext.getSharedPreferences("SQSSPreferences", Context.MODE_PRIVATE);
		// The name is first and last name joined by a space, so a missing part leaves a stray
		// space, as in "Ann " when only firstName is stored.
		currentUsersName = prefs.getString("firstName", "") + " " + prefs.getString("lastName", "");
		
		//if both are blank, set to a default
		if(currentUsersName.trim().equals(""))
		{
			// With both names empty the join gives " ", which trims to "", so the stored
			// displayName is used, or "Someone" if none is stored.
			currentUsersName = prefs.getString("displayName", "Someone").trim();
		}
		
		switch (commandIndex) {
		case INVITE_COMMAND_SMS:
			// ACTION_VIEW with a bare smsto: URI opens a messaging app with no recipient; the text
			// goes in through the "sms_body" extra and the user picks recipients there.
			Intent smsIntent = new Intent(Intent.ACTION_VIEW);
			if(!sessionRequiresPassword){
				smsIntent.putExtra("sms_body", buildMessageForSessionInvite(smsMessageContent, currentUsersName, currentSessionId, currentSessionPassword));
			}
			else{
				smsIntent.putExtra("sms_body", buildMessageForSessionInvite(smsMessageContentWithPassword, currentUsersName, currentSessionId, currentSessionPassword));
			}
			smsIntent.setData(Uri.parse("smsto:"));
			mContext.startActivity(smsIntent);
			
			return INVITE_COMMAND_SMS;
		case INVITE_COMMAND_EMAIL:
			Intent emailIntent = new Intent(Intent.ACTION_VIEW);
			// Only {sessionid} is replaced in the subject; any other token in that template stays
			// as written.
			String emailSubject = emailMessageSubject.replace("{sessionid}", currentSessionId);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
			// Three-way template choice. No password with dial-in uses the phone template. No
			// password without dial-in uses the plain template. Any password uses the password
			// template, whether or not dial-in exists.
			if(!sessionRequiresPassword && SSSessionController.getSessionControllerInstance(mContext).getCurrentSession().dialInAvailable)
			{
				//no password, so get the one with phone from a differnt message
				emailIntent.putExtra(Intent.EXTRA_TEXT, buildMessageForSessionInviteWithPhoneNumber(emailMessageWithPhoneContent, currentUsersName, currentSessionId, currentSessionPassword, currentSessionPhoneNumber, currentSessionPhoneSessionCode));
				// The same text is put in both the plain and the HTML extras, so the mail app can
				// use either one.
				emailIntent.putExtra(Intent.EXTRA_HTML_TEXT, buildMessageForSessionInviteWithPhoneNumber(emailMessageWithPhoneContent, currentUsersName, currentSessionId, currentSessionPassword, currentSessionPhoneNumber, currentSessionPhoneSessionCode));
			}
			else if(!sessionRequiresPassword && !SSSessionController.getSessionControllerInstance(mContext).getCurrentSession().dialInAvailable)
			{
				//if it doesn't have a password, and no phone number, use the default
				emailIntent.putExtra(Intent.EXTRA_TEXT, buildMessageForSessionInvite(emailMessageContent, currentUsersName, currentSessionId, currentSessionPassword));
				emailIntent.putExtra(Intent.EXTRA_HTML_TEXT, buildMessageForSessionInvite(emailMessageContent, currentUsersName, currentSessionId, currentSessionPassword));
			}
			else
			{
				//must have a password
				emailIntent.putExtra(Intent.EXTRA_TEXT, buildMessageForSessionInvite(emailMessageContentWithPassword, currentUsersName, currentSessionId, currentSessionPassword));
				emailIntent.putExtra(Intent.EXTRA_HTML_TEXT, buildMessageForSessionInvite(emailMessageContentWithPassword, currentUsersName, currentSessionId, currentSessionPassword));
			}
			// mailto: with no address leaves the recipient for the user to fill in.
			emailIntent.setData(Uri.parse("mailto:"));
			mContext.startActivity(emailIntent);
			
			return INVITE_COMMAND_EMAIL;
		case INVITE_COMMAND_TWITTER:
			//build the url
			String twitterUrl = buildMessageForSessionInvite(twitterMessageContent, currentUsersName, currentSessionId, currentSessionPassword);
			
			//encode the message url
			try {
				 // The message is URL-encoded with the device's default charset so that spaces and
				 // symbols survive as the text query parameter. If encoding throws, twitterUrl
				 // keeps the raw message, and that is what Uri.parse receives.
				 twitterUrl=String.format("https://twitter.com/intent/tweet?text=%s",
				       URLEncoder.encode(twitterUrl, Charset.defaultCharset().displayName()));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			//create the intent
			Intent twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(twitterUrl));
			
			//start it
			mContext.startActivity(twitterIntent);
			
			return INVITE_COMMAND_TWITTER;
		case INVITE_COMMAND_FACEBOOK:
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
	        intent.setType("text/plain");

	        boolean facebookAppFound = false;
	        // Lists every activity that handles a text/plain ACTION_SEND and sets the flag if any
	        // activity class name contains "facebook"; the match is case-sensitive.
	        List<ResolveInfo> matches = mContext.getPackageManager().queryIntentActivities(intent, 0);
	        for (ResolveInfo info : matches) {
	            if (info.activityInfo.name.contains("facebook")) {
	            	facebookAppFound = true;
	            }
	        }

	        if (facebookAppFound) {
	        	try{
	        		if(!sessionRequiresPassword){
	        			// This share text is built from the email templates, not from the facebook
	        			// templates loaded in init.
	        			intent.putExtra(android.content.Intent.EXTRA_TEXT, buildMessageForSessionInvite(emailMessageContent, currentUsersName, currentSessionId, currentSessionPassword));
	        		}
	        		else{
	        			intent.putExtra(android.content.Intent.EXTRA_TEXT, buildMessageForSessionInvite(emailMessageContentWithPassword, currentUsersName, currentSessionId, currentSessionPassword));
	        		}
	        		
	        		intent.putExtra(Intent.EXTRA_SUBJECT, "Slingshot session invitation");    	            
		            // The chooser lists all matching share targets, not only the one found above;
		            // any failure to start it is caught and reported with a toast.
		            mContext.startActivity(Intent.createChooser(intent, "Share with"));
	        	}catch(Exception e){
	        		e.printStackTrace();
	        		Toast.makeText(mContext, "Exception Thrown", Toast.LENGTH_SHORT).show();
	        	} 
	        } else {
	        	//facebook app is not installed on the device
	        	Toast.makeText(mContext, "Facebook application not installed on device. Please install to share on Facebook", Toast.LENGTH_SHORT).show();
	        }
			
			// Returned whether or not the share was started.
			return INVITE_COMMAND_FACEBOOK;
		
		case INVITE_COPY_SESSION_CODE:
		{
			ClipboardManager clipManager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);

		    // Copies just the bare session ID, read from the controller again, as plain text.
		    ClipData.Item clipItem = new ClipData.Item(SSSessionController.getSessionControllerInstance(mContext).getCurrentSession().getSessionID());

		    CharSequence clipLabel = "SlingshotSessionCode";
		    String [] mimeTypes = {ClipDescription.MIMETYPE_TEXT_PLAIN};

		    ClipDescription clipDescription = new ClipDescription(clipLabel,mimeTypes);

		    ClipData clipData = new ClipData(clipDescription, clipItem);

		    clipManager.setPrimaryClip(clipData);
		}
		break;
		case INVITE_COPY_SESSION_INVITE:
		{
			String inviteMessageToClipboard;
			if(!sessionRequiresPassword){
				// The clipboard invite reuses the SMS templates and follows the same password
				// rule.
				inviteMessageToClipboard = buildMessageForSessionInvite(smsMessageContent, currentUsersName, currentSessionId, currentSessionPassword);
			}
			else{
				inviteMessageToClipboard = buildMessageForSessionInvite(smsMessageContentWithPassword, currentUsersName, currentSessionId, currentSessionPassword);
			}
			
			ClipboardManager clipManager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);

		    ClipData.Item clipItem = new ClipData.Item(inviteMessageToClipboard);

		    CharSequence clipLabel = "SlingshotSessionInvite";
		    // The clip declares both HTML and plain types, but the item holds the single built
		    // message string.
		    String [] mimeTypes = {ClipDescription.MIMETYPE_TEXT_HTML,ClipDescription.MIMETYPE_TEXT_PLAIN};

		    ClipDescription clipDescription = new ClipDescription(clipLabel,mimeTypes);

		    ClipData clipData = new ClipData(clipDescription, clipItem);

		    clipManager.setPrimaryClip(clipData);
		}			
			break;
		}

		// Reached by both copy commands and by any unknown index; 0 is also the value of
		// INVITE_COMMAND_SMS.
		return 0;
	}
	
	//for building text message or email message
	private String buildMessageForSessionInvite(String originalMessage, String invitingUser, String sessionIdParam, String sessionPWParam)
	{
		// Fills the template by literal String.replace, which swaps every occurrence of a token.
		// Example: template "{invitinguser} invites you: {sessionid}{sessionpwparam}" with user
		// "Ann Lee", id "abc" and password "x" gives "Ann Lee invites you: abc&pw=x".
		String messageToReturn = originalMessage;
		
		//define the protocol string (String.replace does not do regular expressions ... )
		String userReplacementString = "{invitinguser}";
		String sessionReplacementString = "{sessionid}";
		String sessionPWReplacementString = "{sessionpwparam}";
		
		//make the replacements
		messageToReturn = messageToReturn.replace(sessionReplacementString, sessionIdParam);
		messageToReturn = messageToReturn.replace(userReplacementString, invitingUser);
		// The password token is filled only for a non-empty password, as "&pw=" plus the password.
		// Otherwise "{sessionpwparam}" stays in the text unreplaced.
		if(sessionPWParam!=null && sessionPWParam.length()!=0){
			messageToReturn = messageToReturn.replace(sessionPWReplacementString, "&pw="+sessionPWParam);
		}
		
		return messageToReturn;
	}
	
	private String buildMessageForSessionInviteWithPhoneNumber(String originalMessage, String invitingUser, String sessionIdParam, String sessionPWParam, String sessionPhoneNumber, String sessionPhoneSessionCode)
	{
		// Same filling as buildMessageForSessionInvite, plus the phone number and phone session
		// code tokens. Those two are replaced without a check, and String.replace throws on a null
		// replacement, so both values must be non-null here.
		String messageToReturn = originalMessage;
		
		//define the protocol string (String.replace does not do regular expressions ... )
		String userReplacementString = "{invitinguser}";
		String sessionReplacementString = "{sessionid}";
		String sessionPWReplacementString = "{sessionpwparam}";
		String sessionPhoneReplacementString = "{phonenumber}";
		String sessionPhoneSessionCodeReplacementString = "{phonesessioncode}";
		
		//make the replacements
		messageToReturn = messageToReturn.replace(sessionReplacementString, sessionIdParam);
		messageToReturn = messageToReturn.replace(userReplacementString, invitingUser);
		messageToReturn = messageToReturn.replace(sessionPhoneReplacementString, sessionPhoneNumber);
		messageToReturn = messageToReturn.replace(sessionPhoneSessionCodeReplacementString, sessionPhoneSessionCode);
		if(sessionPWParam!=null && sessionPWParam.length()!=0){
			messageToReturn = messageToReturn.replace(sessionPWReplacementString, "&pw="+sessionPWParam);
		}
		
		return messageToReturn;
	}

}
