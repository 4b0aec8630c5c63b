/*
 * A screen for joining a live session: the user enters a session code, a display name, an optional
 * email and, when the server asks for one, a password. When the code field loses focus, the code
 * is sent to the controller to check whether it needs a password. The answer comes back through
 * handleSessionPasswordResponse, which sets desiredSessionRequiresPassword; validateFields and
 * joinSessionWithID later read that flag. The join request goes out through joinSessionAsync, and
 * its reply is handled by handleJoinSessionResults. That handler either reports the error, offers
 * a software update, or builds the Session and starts the server connection. The
 * scheduled-sessions dialog follows a fixed order: the button click builds mDialog and its
 * container, then displayScheduledSessions fills it and shows it.
 */
package com.solrito.slingshot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.solrito.slingshot.customviews.SSPastSessionsCell;
import com.solrito.slingshot.customviews.SSScheduledSessionsCell;
import com.solrito.slingshot.models.SSUser;
import com.solrito.slingshot.models.session.Session;
import com.solrito.slingshot.network.SSSessionController;
import com.solrito.slingshot.network.SlingShotController;
import com.solrito.slingshot.utils.EditTextValidator;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class JoinSessionFragment extends NPKNBaseFragment {
	private static final int STATUS_CONNECTING = 0;
	private static final int STATUS_CONNECTED = 1;
	private static final int STATUS_NOT_CONNECTED = 2;
	/**
	 * Set only by handleSessionPasswordResponse and read by validateFields and joinSessionWithID.
	 * It is false until a password-check reply arrives, and after that it keeps the last reply.
	 */
	boolean desiredSessionRequiresPassword = false;
	Animation inAnimation;
	LinearLayout scheduledSessionModal;
	LinearLayout scheduledSessionsContainer;
	JSONObject[] scheduledSessionsArray;
	SSScheduledSessionsCell[] sessionCells;
	ArrayList<SSScheduledSessionsCell> cellList = new ArrayList<SSScheduledSessionsCell>();
	RelativeLayout loadingModal;
	/**
	 * Becomes true when the user picks "Remind Me". After that, handleJoinSessionResults skips the
	 * optional update prompt for as long as this fragment instance lives.
	 */
	boolean dismissedNewVersionNotification = false;
	/**
	 * A new Dialog is built on each scheduled-sessions button click. displayScheduledSessions
	 * shows it, and a tap on any cell dismisses it.
	 */
	Dialog mDialog;
	SharedPreferences prefs;
	private View ret;
	private MainActivity mActivity;
	private RelativeLayout btnJoin;
	public EditText displayNameEditText;
	private EditText displayEmailEditText;
	public EditText sessionPassEditText;
	private LinearLayout scheduledSessionsButton;
	RelativeLayout divider;
	
	private RelativeLayout joinSessionButton;
	public EditText sessionIdEditText;

	AlertDialog.Builder alertDialog;

	@Override
	public void onHiddenChanged(boolean hidden) {
		// Runs only when the fragment becomes visible: it replays the entry animation and resets
		// the form for a fresh join.
		if (!hidden) {
			getView().startAnimation(inAnimation);
			// The loading modal is read again from the activity each time the fragment is shown,
			// rather than relying only on the copy taken in onAttach.
			loadingModal = mActivity.loadingModal;
			sessionIdEditText.setError(null);
			displayNameEditText.setError(null);
			// When a user is signed in, their name and email replace whatever text the fields
			// held.
			if (mActivity.getSlingshotControllerInstance().isAuthed() && mActivity.getSlingshotControllerInstance().getAppUser() != null) {
				displayNameEditText.setText(mActivity.getSlingshotControllerInstance().getAppUser().fullName);
				displayEmailEditText.setText(mActivity.getSlingshotControllerInstance().getAppUser().email);
			}
			// Focus and the keyboard are requested only when no code has been entered, so a code
			// set earlier (for example from a link) is left as it is.
			if (this.sessionIdEditText.getText().toString().length() == 0) {
				sessionIdEditText.requestFocus();
				focusSessionIdAndDisplayKeyboard();
			}
			// The password field is hidden on every show. It appears again only when a
			// password-check reply says a password is required; the stored flag is not reset here.
			sessionPassEditText.setVisibility(View.GONE);
			prefs = mActivity.getSharedPreferences("SQSSPreferences", Context.MODE_PRIVATE );
			// A missing "username" preference defaults to "", so the button and divider are hidden
			// both when the key is absent and when it is empty.
			if (prefs.getString("username", "").equalsIgnoreCase("")) {
				scheduledSessionsButton.setVisibility(View.GONE);
				divider.setVisibility(View.GONE);
			} else {
				scheduledSessionsButton.setVisibility(View.VISIBLE);
				divider.setVisibility(View.VISIBLE);
			}
		}
		super.onHiddenChanged(hidden);
	}
	
	private void focusSessionIdAndDisplayKeyboard() {
	    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
	    // SHOW_IMPLICIT asks for the soft keyboard as an implicit request, not a forced one.
	    imm.showSoftInput(sessionIdEditText, InputMethodManager.SHOW_IMPLICIT);
	}
	
	@Override
	public void onAttach(Activity activity) {
		// The host activity must be a MainActivity or this cast throws ClassCastException.
		// onAttach runs before onCreateView, so mActivity is ready when onCreateView reads
		// preferences through it.
		mActivity = (MainActivity)activity;
		inAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.incoming_with_fade);
		loadingModal = mActivity.loadingModal;
		super.onAttach(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		ret = inflater.inflate(R.layout.session_join_fragment, container, false);
		
		this.btnJoin = (RelativeLayout) ret.findViewById(R.id.join_session_btn);
		this.sessionIdEditText = (EditText) ret.findViewById(R.id.session_num_edit);
		this.displayNameEditText = (EditText) ret.findViewById(R.id.SessionDisplayName);
		this.displayEmailEditText = (EditText) ret.findViewById(R.id.SessionEmailAddress);
		this.sessionPassEditText = (EditText) ret.findViewById(R.id.SessionPassword);
		this.scheduledSessionsButton = (LinearLayout) ret.findViewById(R.id.ScheduledSessionButton);
		divider = (RelativeLayout) ret.findViewById(R.id.Bar);
		prefs = mActivity.getSharedPreferences("SQSSPreferences", Context.MODE_PRIVATE );
		
		
		final String manufacturer= android.os.Build.MANUFACTURER;
		// On Samsung devices the code field is switched to plain text once, and the watcher below
		// never changes its input type there.
		if (manufacturer.toLowerCase().contains("samsung")) {
			sessionIdEditText.setInputType(InputType.TYPE_CLASS_TEXT);
		}
		
		this.scheduledSessionsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				mDialog = new Dialog(mActivity);
				mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mDialog.setContentView(R.layout.scheduled_sessions_modal);
				mDialog.setCanceledOnTouchOutside(true);				
				mDialog.setCancelable(true);
				// The container is looked up now so that displayScheduledSessions can fill it when
				// the results arrive. Calling that method before any click would find both this
				// field and mDialog unset.
				scheduledSessionsContainer = (LinearLayout) mDialog.findViewById(R.id.ScheduledSessionModalContainer);
				HashMap<String, String> params=new HashMap<String, String>();

				// The request is sent with an empty parameter map, and nothing is done with its
				// result here; the sessions are shown later by displayScheduledSessions.
				mActivity.getSlingshotControllerInstance().getRecentUpcomingSessions(params);
			}
		});

	
		this.sessionIdEditText.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {
				if (!manufacturer.toLowerCase().contains("samsung")) {
					// The keyboard alternates with the length of the code. At even lengths (0, 2,
					// 4) it is numeric; at odd lengths (1, 3) it is uppercase text. For example,
					// after typing "A" the length is 1 and the text keyboard shows; after "A1" the
					// length is 2 and the numeric one shows.
					if (sessionIdEditText.getText().toString().length() % 2 == 0) {
						sessionIdEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
					} else {
						sessionIdEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
					}
				}
			}
			public void beforeTextChanged(CharSequence s, int start,  int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});	
		
		this.sessionIdEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// The field has just lost focus. A non-empty code starts a password check. An
				// empty code hides the password field; when that branch is reached the length is
				// 0, so the "< 6" test always holds.
				if (hasFocus == false) {
					if (sessionIdEditText.getText().toString().length() != 0) {
						getSessionPasswordRequired(sessionIdEditText.getText().toString());
					} else if (JoinSessionFragment.this.sessionIdEditText.getText().toString().length() < 6) {
						toggleJoinSessionPassword(false);
					}	
				}
				
			}
		});
		
		this.sessionIdEditText.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// A long press on an empty field switches it to uppercase text input. Returning
				// false leaves the event unconsumed, so the normal long-press handling still runs.
				if (JoinSessionFragment.this.sessionIdEditText.getText().length() == 0) {
					JoinSessionFragment.this.sessionIdEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
				}
				return false;
			}
		});
		
		this.btnJoin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same path is used by a tap on Join and by the performClick in
				// joinSessionFromURLWithParams.
				joinSessionWithID(sessionIdEditText.getText().toString());
			}
		});
		
		return ret;
		
	}
	
	/**
	 * Fills the form from the keys "sessionId", "displayName", "displayEmail" and "pw". A value
	 * that is null or empty leaves the field's current text as it is. Setting the session code
	 * also runs the code field's text watcher.
	 */
	public void joinSessionFromURLWithParams(HashMap<String, String> params, boolean autoJoin) {
		String sessionId = params.get("sessionId");
		String displayName = params.get("displayName");
		String displayEmail = params.get("displayEmail");
		String password = params.get("pw");
		
		if (sessionId != null && sessionId.length() != 0) {
			sessionIdEditText.setText(sessionId);
		}
		if (displayName != null && displayName.length() != 0) {
			displayNameEditText.setText(displayName);
		}
		if (displayEmail != null && displayEmail.length() != 0) {
			displayEmailEditText.setText(displayEmail);
		}
		if (password != null && password.length() != 0) {
			sessionPassEditText.setText(password);
		}
		
		if (autoJoin) {
			// An auto-join goes through performClick, so it uses the same validation and request
			// path as a manual tap.
			this.btnJoin.performClick();
		}
	}
	
	/**
	 * Requires a prior scheduled-sessions button click, which created mDialog and
	 * scheduledSessionsContainer. The reply must carry both a "recent" and a "soon" array:
	 * optJSONArray returns null for a missing key, and the length() call on it would then throw.
	 */
	public void displayScheduledSessions(JSONObject results) {
		// Old cells are removed first, so reopening the dialog never shows the same session twice.
		this.scheduledSessionsContainer.removeAllViews();
		this.cellList.clear();
		
		final JSONArray pastSessions = results.optJSONArray("recent");
		final JSONArray futureSessions = results.optJSONArray("soon");
		
		// Upcoming sessions come first under their own header, followed by past sessions. A header
		// is added only when its list is non-empty.
		if (futureSessions.length() != 0) {
			SSScheduledSessionsCell scheduledSessionsHeader = new SSScheduledSessionsCell(mActivity);
			scheduledSessionsHeader.buildHeader();
			this.scheduledSessionsContainer.addView(scheduledSessionsHeader);
			
			for (int i = 0; i < futureSessions.length(); i++) {
				final JSONObject session = futureSessions.optJSONObject(i);
				SSScheduledSessionsCell scheduledSessionCell = new SSScheduledSessionsCell(mActivity);
				scheduledSessionCell.buildCellWithJson(session, mActivity);
				
				scheduledSessionCell.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// Choosing a cell copies that session's "session_id" into the code field,
						// moves focus on to the name field and closes the dialog.
						sessionIdEditText.setText(session.optString("session_id"));				
						displayNameEditText.requestFocus();						
						mDialog.dismiss();											
					}
				});
				
				this.scheduledSessionsContainer.addView(scheduledSessionCell);
			}
		}
		
		if (pastSessions.length() != 0) {
			SSPastSessionsCell pastSessionHeader = new SSPastSessionsCell(mActivity);
			pastSessionHeader.buildHeader();
			this.scheduledSessionsContainer.addView(pastSessionHeader);
			
			for (int i = 0; i < pastSessions.length(); i++) {
				final JSONObject session = pastSessions.optJSONObject(i);
				SSPastSessionsCell pastSessionCell = new SSPastSessionsCell(mActivity);
				pastSessionCell.buildCellWithJson(session, true);
				
				pastSessionCell.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						sessionIdEditText.setText(session.optString("session_id"));
						displayNameEditText.requestFocus();
						mDialog.dismiss();						
					}
				});
					
				this.scheduledSessionsContainer.addView(pastSessionCell);
			}
		}
		
		// The dialog is shown only when at least one list has entries. When both are empty, a
		// toast appears instead and the filled dialog is never shown.
		if (pastSessions.length() > 0 || futureSessions.length() > 0) {
			mDialog.show();
		} else {
			Toast.makeText(this.mActivity, "No recent or upcoming sessions found.", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Builds an update prompt from the reply's "client_software" object, using its "note" as the
	 * message and its "url" as the Play link. That object is read before responseObject is
	 * checked, so both must be non-null for the method to get that far. When the update is
	 * required, the negative button leaves for the "session" fragment. Otherwise it offers "Remind
	 * Me", which retries the join. When showNow is false, the builder is only stored in
	 * alertDialog.
	 */
	private void buildSoftwareUpdateAlertDialogWithOptions(JSONObject responseObject, boolean updateRequired, boolean showNow) {
		if (updateRequired == true) {
			final JSONObject clientSoftware = responseObject.optJSONObject("client_software");
			String clientSoftwareNote = clientSoftware.optString("note");
			final String clientSoftwareUrl = clientSoftware.optString("url");
			
			if (responseObject != null && responseObject.length() != 0) {
				DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// ACTION_VIEW on the note's URL lets the system pick an app, such as the
						// store or a browser, to open it.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(clientSoftwareUrl));
						startActivity(intent);
					}
				};
				
				DialogInterface.OnClickListener negativeClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mActivity.npknfm.showFragmentHideOthers("session");
					}
				};
				
				alertDialog = new AlertDialog.Builder(mActivity);
				alertDialog.setMessage(clientSoftwareNote);
				alertDialog.setCancelable(false);
				alertDialog.setPositiveButton("Update in Google Play", positiveClickListener);
				alertDialog.setNegativeButton("Leave Session", negativeClickListener);
				alertDialog.create();
				if (showNow == true) {
					// Builder.show() creates and shows its own dialog, so the result of the
					// create() call just above is not what appears on screen.
					alertDialog.show();
				}
			}
		} else {
			final JSONObject clientSoftware = responseObject.optJSONObject("client_software");
			String clientSoftwareNote = clientSoftware.optString("note");
			final String clientSoftwareUrl = clientSoftware.optString("url");
			
			if (responseObject != null && responseObject.length() != 0) {
				DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(clientSoftwareUrl));
						startActivity(intent);
					}
				};
				
				DialogInterface.OnClickListener negativeClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The flag is set before the retry, so the reply to the retried join does
						// not raise the optional prompt a second time.
						dismissedNewVersionNotification = true;
						// The retry reads the code field again, so whatever code is typed there at
						// that moment is the one sent.
						joinSessionWithID(sessionIdEditText.getText().toString());						
					}
				};
				
				alertDialog = new AlertDialog.Builder(mActivity);
				alertDialog.setMessage(clientSoftwareNote);
				alertDialog.setCancelable(false);
				alertDialog.setPositiveButton("Update in Google Play", positiveClickListener);
				alertDialog.setNegativeButton("Remind Me", negativeClickListener);
				alertDialog.create();
				if (showNow == true) {
					alertDialog.show();
				}
			}
		}
	}

	
	public void joinSessionWithID(String sessionId) {
		// Returns without any message when validateFields fails: an empty code or name, or an
		// empty password while one is required.
		if (validateFields() == false) {
			return;
		}
		// commit() writes the display name synchronously, before any network check, so the name is
		// saved even when the join later fails.
		prefs.edit().putString("displayName", displayNameEditText.getText().toString()).commit();
		try {
			boolean passwordRequired = desiredSessionRequiresPassword;
			HashMap<String, String> params = new HashMap<String, String>();
			final String sessionIdText = this.sessionIdEditText.getText().toString();
			final String displayNameText = this.displayNameEditText.getText().toString();
			String sessionPasswordText = this.sessionPassEditText.getText().toString();
			final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mActivity);
			
			if (sessionIdText.length() <= 0) {
				alertBuilder.setMessage(R.string.error_joinSession_noSessionCodeProvided);
				alertBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				});
				AlertDialog dialog = alertBuilder.create();
				dialog.show();
				return;
			} else if (displayNameText.length() <= 0) {
				alertBuilder.setMessage(R.string.error_joinSession_noDisplayNameProvided);
				alertBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				});
				AlertDialog dialog = alertBuilder.create();
				dialog.show();
				return;
			} else {
				if (passwordRequired == true) {
					if (sessionPasswordText.length() <= 0) {
						alertBuilder.setMessage(R.string.error_joinSession_noSessionPasswordProvided);
						alertBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {}
						});
						AlertDialog dialog = alertBuilder.create();
						dialog.show();
					}
				}
			}
			
			
			// The version comes from the installed package. If the lookup fails, an empty version
			// string is sent.
			final String clientSoftwareIdentifier = mActivity.getResources().getString(R.string.client_software_identifier);
			String clientSoftwareVersion = "";
			try {
			    PackageInfo pInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
			    clientSoftwareVersion = pInfo.versionName;
			} catch (NameNotFoundException e) {
			    e.printStackTrace();
			}
			
			// The modal is hidden again when there is no network or an exception occurs. Otherwise
			// it stays visible until handleJoinSessionResults hides it on failure, or until the
			// session connection takes over.
			loadingModal.setVisibility(View.VISIBLE); // Show the connecting modal
			
			// With no app user set, a guest user is created with id 0 and the display name in
			// every name field. The request then carries "user_id" "0".
			if (mActivity.getSlingshotControllerInstance().getAppUser() == null) {
				SSUser guestUser = new SSUser();
				guestUser.isGuest = true;
				guestUser.userId = 0;
				guestUser.username = displayNameText;
				guestUser.firstName = displayNameText;
				guestUser.name = displayNameText;
				guestUser.fullName = displayNameText;
				guestUser.isCurrentAppUser = true;
				
				mActivity.getSlingshotControllerInstance().setAppUser(guestUser);
			}
		
			params.put("user_id", Integer.toString(SlingShotController.getInstance(mActivity).getAppUser().userId));
			params.put("client_software_identifier", clientSoftwareIdentifier);
			params.put("client_software_version", clientSoftwareVersion);
			params.put("sessionID", sessionIdText);
			params.put("device_id", mActivity.getSlingshotControllerInstance().deviceId);
			// "pw" is sent only when the password field has text, whether or not the server said a
			// password is required.
			if (sessionPasswordText.length() != 0) {
				params.put("pw", sessionPasswordText);
			}
			// For an unauthenticated user, the shared controller's auth_token is overwritten with
			// "guest". That value is sent as login_token along with the typed name, and it stays
			// on the controller after this call.
			if (SlingShotController.getInstance(mActivity).isAuthed() == false) {
				// Not authenticated, join as guest
				SlingShotController.getInstance(mActivity).auth_token = "guest";
				params.put("name", displayNameText);
				
				params.put("login_token", mActivity.getSlingshotControllerInstance().auth_token);
			} else {
				params.put("login_token", mActivity.getSlingshotControllerInstance().auth_token);
			}
			if (SlingShotController.getInstance(mActivity).isNetworkOnline() == false) {
				mActivity.buildAndDisplaySimpleNotificationDialog(this.getResources().getString(R.string.error_no_network_connection));
				loadingModal.setVisibility(View.GONE); // Hide the connecting modal
			} else {
				mActivity.getSlingshotControllerInstance().joinSessionAsync(params);
			}
		} catch (Exception ex) {
			loadingModal.setVisibility(View.GONE); // Hide the connecting modal
			Log.e("SlingShot", ex.getMessage());
		}
	}
	
	/**
	 * alertEntries must contain "name", "password" and "ignore_time". A missing entry gives null,
	 * which throws inside the try, and the join is then dropped without notice.
	 */
	public void joinSessionWithID(String sessionId, HashMap<String, String> alertEntries) {
				// Unlike the one-argument overload, this one skips validateFields and the
				// password-required check, and it does not show the loading modal. Callers supply
				// every value directly.
				prefs.edit().putString("displayName", alertEntries.get("name")).commit();
				try {
					HashMap<String, String> params = new HashMap<String, String>();
					final String sessionIdText = sessionId;
					final String displayNameText = alertEntries.get("name");
					String sessionPasswordText = alertEntries.get("password");
					
					final String clientSoftwareIdentifier = mActivity.getResources().getString(R.string.client_software_identifier);
					String clientSoftwareVersion = "";
					try {
					    PackageInfo pInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
					    clientSoftwareVersion = pInfo.versionName;
					} catch (NameNotFoundException e) {
					    e.printStackTrace();
					}
					
					if (mActivity.getSlingshotControllerInstance().getAppUser() == null) {
						SSUser guestUser = new SSUser();
						guestUser.isGuest = true;
						guestUser.userId = 0;
						guestUser.username = displayNameText;
						guestUser.firstName = displayNameText;
						guestUser.name = displayNameText;
						guestUser.fullName = displayNameText;
						guestUser.isCurrentAppUser = true;
						
						mActivity.getSlingshotControllerInstance().setAppUser(guestUser);
					}
				
					// "ignore_time" is sent only when its entry is non-empty.
					if (alertEntries.get("ignore_time").equalsIgnoreCase("") == false) {
						params.put("ignore_time", alertEntries.get("ignore_time"));
					} 
					params.put("user_id", Integer.toString(SlingShotController.getInstance(mActivity).getAppUser().userId));
					params.put("client_software_identifier", clientSoftwareIdentifier);
					params.put("client_software_version", clientSoftwareVersion);
					params.put("sessionID", sessionIdText);
					params.put("device_id", mActivity.getSlingshotControllerInstance().deviceId);
					if (sessionPasswordText.length() != 0) {
						params.put("pw", sessionPasswordText);
					}
					if (SlingShotController.getInstance(mActivity).isAuthed() == false) {
						// Not authenticated, join as guest
						SlingShotController.getInstance(mActivity).auth_token = "guest";
						params.put("name", displayNameText);
						
						params.put("login_token", mActivity.getSlingshotControllerInstance().auth_token);
					} else {
						params.put("login_token", mActivity.getSlingshotControllerInstance().auth_token);
					}
					if (SlingShotController.getInstance(mActivity).isNetworkOnline() == false) {
						mActivity.buildAndDisplaySimpleNotificationDialog(this.getResources().getString(R.string.error_no_network_connection));
						loadingModal.setVisibility(View.GONE); // Hide the connecting modal
					} else {
						mActivity.getSlingshotControllerInstance().joinSessionAsync(params);
					}
				} catch (Exception ex) {
					
				}
			}
	
	private void dismissKeyboardIfOpen() {
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden only when an input method is currently accepting text, and the
		// token comes from the view that holds focus.
		boolean isActive = imm.isAcceptingText();
		if (isActive) {
			imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * A false or missing "results" boolean means the join failed. An error_type of
	 * "deprecated.client" raises the required-update prompt. A message containing "not scheduled"
	 * goes to the activity's join-specific dialog, and any other message goes to its plain
	 * notification dialog.
	 */
	public void handleJoinSessionResults(JSONObject results) {
		dismissKeyboardIfOpen();
		
		if (results.optBoolean("results") == false) {
			// It was a failure
			if (results.optString("error_type").equalsIgnoreCase("deprecated.client")) {
				buildSoftwareUpdateAlertDialogWithOptions(results, true, true);
			} else {
				if (results.optString("message").contains("not scheduled")) {
					mActivity.buildAndDisplaySimpleNotificationDialogJoinSession(results.optString("message"));
				} else {
					mActivity.buildAndDisplaySimpleNotificationDialog(results.optString("message"));
				}
			}
			// The loading modal is hidden on every failure path.
			loadingModal.setVisibility(View.GONE); // Hide the connecting modal
		} else {
			// It was a success, pull out the message.
			final JSONObject message = results.optJSONObject("message");
			JSONObject clientSoftware = results.optJSONObject("client_software");
			
			// optString gives "" for a missing key, and "" is not "null". So a client_software
			// object without an "update" key still raises the optional prompt; only the literal
			// text "null" counts as no update. While that prompt is open, the join waits and the
			// modal stays visible.
			if (clientSoftware != null && clientSoftware.optString("update").equalsIgnoreCase("null") == false && dismissedNewVersionNotification == false) {
				buildSoftwareUpdateAlertDialogWithOptions(results, false, true);
			} else {  // We're good to go.
				final String host = message.optString("ssp_host");
				final String port = message.optString("ssp_port");
				final String session_id = message.optString("sessionID");
				String sessionPhone = message.optString("phone");
				String sessionIdPhone = message.optString("session_id_phone");
				String devicePK = message.optString("device_pk");
				// The device key from the reply is stored on the shared app user, and that user is
				// then handed to the session controller.
				SlingShotController.getInstance(mActivity).getAppUser().devicePK = devicePK;
				SSSessionController.getSessionControllerInstance(mActivity).setAppUser(SlingShotController.getInstance(mActivity).getAppUser());
				
				Session newSession = new Session();
				// A phone value of "null" is treated as absent. optString never returns null, so
				// the equalsIgnoreCase call runs on a real string.
				if (sessionPhone.equalsIgnoreCase("null") == false && sessionPhone != null && sessionPhone.length() > 0) {
					newSession.setSessionPhoneNumber(sessionPhone);
				}
				newSession.setSessionID(session_id);
				// The port arrives as a string. A missing or non-numeric "ssp_port" makes parseInt
				// throw NumberFormatException, and this method does not catch it.
				newSession.setSsp_port(Integer.parseInt(port));
				newSession.setSsp_host(host);
				// The password comes from the controller's joiningSessionPassword, not from the
				// field. It is cleared right after, so it cannot carry over into a later join.
				newSession.setSessionPassword(mActivity.getSlingshotControllerInstance().joiningSessionPassword);
				newSession.setSessionIdPhone(sessionIdPhone);
				mActivity.getSlingshotControllerInstance().joiningSessionPassword = "";
				SSSessionController.getSessionControllerInstance(mActivity).setCurrentSession(newSession);
				
				final String displayNameText = displayNameEditText.getText().toString();
				final String displayEmailText = displayEmailEditText.getText().toString();
				
				// Rotation is left to the sensor once the session starts.
				mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				// The name, email and password are read before the code and password fields are
				// cleared below; swapping that order would pass an empty password to
				// prepareServerConnection.
				mActivity.prepareServerConnection(host, port, session_id, displayNameText, displayEmailText, sessionPassEditText.getText().toString()); 
				sessionIdEditText.setText("");
				sessionPassEditText.setText("");
			}
		}
	}
	
	/**
	 * The request is only sent from here; the reply is handled by handleSessionPasswordResponse.
	 */
	private void getSessionPasswordRequired(String sessionID) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sessionID", sessionID);
		mActivity.getSlingshotControllerInstance().checkSessionPWRequired(params);
	}
	
	public void toggleJoinSessionPassword(boolean shouldShow) {
		if (shouldShow == true) {
			this.sessionPassEditText.setVisibility(View.VISIBLE);
		} else {
			this.sessionPassEditText.setVisibility(View.GONE);
		}
	}
	
	public void handleSessionPasswordResponse(JSONObject response) {
		JSONObject message = response.optJSONObject("message");
		// The reply must contain a "message" object. A missing "pw_required" reads as false, which
		// hides the password field and stops validateFields from requiring a password.
		this.desiredSessionRequiresPassword = message.optBoolean("pw_required");
		
		if (desiredSessionRequiresPassword == true) {
			toggleJoinSessionPassword(true);
		} else {
			toggleJoinSessionPassword(false);
		}
	}
	
	public void clearAllFields() {
		this.sessionIdEditText.setText("");
		this.displayNameEditText.setText("");
		this.displayEmailEditText.setText("");
		this.sessionPassEditText.setText("");
	}
	
	private boolean validateFields() {
		// The session code and display name are always required; the password is required only
		// while desiredSessionRequiresPassword is true.
		boolean isValid = (EditTextValidator.hasText(this.sessionIdEditText) && EditTextValidator.hasText(this.displayNameEditText));
		
		if (desiredSessionRequiresPassword == true) {
			isValid = isValid && (EditTextValidator.hasText(this.sessionPassEditText));
		}
		
		return isValid;
	}
	
}
