/*
 * Shows the account screen and its subscription plan picker, with one of three modes deciding
 * which views are visible. setAccountFragmentMode applies the mode and then requests the plan
 * list. displaySubscriptionPlans takes a plans response, sorts it by price and builds one cell per
 * plan. Tapping a cell stores updatedSubscriptionId and calls performSubscriptionUpdate, which
 * either sends the change or opens the billing editor. didSuccessfullyUpdateAccountData saves the
 * returned billing data and marks the matching cell active. onCreateView must run before
 * setAccountFragmentMode, because the mode switch touches the views it binds.
 */
package com.solrito.slingshot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solrito.slingshot.customviews.SSSubscriptionPlanCell;
import com.solrito.slingshot.network.SlingShotController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountFragment extends NPKNBaseFragment {
	
	/**
	 * Holds one of the three ACCOUNT_FRAGMENT_MODE constants. displaySubscriptionPlans reads it
	 * again to decide which cells are listed and whether the trial button is wired.
	 */
	private int accountFragmentMode;
	
	MainActivity mActivity;
	TextView fragmentTitle;
	
	TextView accountInstructions;
	
	TextView accountUsernameLabel;
	TextView accountMessageLabel;
	TextView trialAccountText;
	TextView trialExpiredLabel;
	TextView trialExpiredText;
	
	ImageView planSelectedCheckmark;
	ImageView planExpiredAlert;

	
	Button closeAccountModalButton;
	ScrollView scrollView;
	TextView testText;
	TextView accountEmailLabel;
	Button logoutButton;
	ArrayList <SSSubscriptionPlanCell> cellList = new ArrayList<SSSubscriptionPlanCell>();
	JSONObject availableSubscriptionPlans;
	/**
	 * Parallel to the sorted subscriptionArray, and every index is filled in every mode, even for
	 * cells never added to the container. That lets didSuccessfullyUpdateAccountData update the
	 * active state of every built cell.
	 */
	SSSubscriptionPlanCell [] planCells;
	JSONObject [] subscriptionArray;
	/**
	 * Starts as an empty object and is replaced only when the app user has fullBillingInfo that
	 * parses. clearUserDetails sets it to null, which is why the default branch of
	 * displaySubscriptionPlans checks for null.
	 */
	JSONObject billingInfo = new JSONObject();
	TextView continueWithTrialText;
	TextView continueWithTrialEmail;
	LinearLayout subscriptionPlansContainer;
	RelativeLayout continueWithTrialButton;
	RelativeLayout editUserAccountButton;
	RelativeLayout billingInfoButton;
	
	/**
	 * Set in default mode from the billing plan that matches a listed plan. The "No" button of the
	 * confirmation dialog copies it back into updatedSubscriptionId.
	 */
	int currentSubscriptionId;
	/**
	 * The plan id that performSubscriptionUpdate sends as the "subscription" parameter.
	 */
	int updatedSubscriptionId;
	private boolean isTrial = false;

	public static final int ACCOUNT_FRAGMENT_MODE_DEFAULT = 0;
	public static final int ACCOUNT_FRAGMENT_MODE_SUBSCRIPTION_SELECT = 1;
	public static final int ACCOUNT_FRAGMENT_MODE_TRIAL_EXPIRED = 2;
	
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		// Each time the fragment becomes visible, the email is refreshed from the controller's app
		// user and the scroll position is reset to the top.
		if(!hidden){
			String useremail = (mActivity.getSlingshotControllerInstance().getAppUser().username);
			accountEmailLabel.setText(useremail);
			scrollView.setScrollY(0);
		}
		super.onHiddenChanged(hidden);
	}
	
	@Override
	public void onAttach(Activity a) {
		// The host must be a MainActivity or this cast throws. mActivity is used everywhere else,
		// so it has to be set before onCreateView runs.
		mActivity = (MainActivity) a;
		super.onAttach(a);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, 
			ViewGroup container, 
			Bundle savedInstanceState) {
		
		View ret = inflater.inflate(R.layout.account_fragment, container, false);


		
		fragmentTitle = (TextView) ret.findViewById(R.id.FragmentTitle);
		accountInstructions = (TextView) ret.findViewById(R.id.account_instructions);
		accountUsernameLabel = (TextView) ret.findViewById(R.id.account_username_label);
		accountMessageLabel = (TextView) ret.findViewById(R.id.AccountMessageLabel);
		trialAccountText = (TextView) ret.findViewById(R.id.TrialAccountText);
		closeAccountModalButton = (Button) ret.findViewById(R.id.CancelButton);
		subscriptionPlansContainer = (LinearLayout) ret.findViewById(R.id.SubscriptionPlansContainer);
		accountEmailLabel = (TextView) ret.findViewById(R.id.account_username_label);
		logoutButton = (Button) ret.findViewById(R.id.LogoutButton);
		billingInfoButton = (RelativeLayout) ret.findViewById(R.id.EditBillingInfo);
		trialExpiredLabel = (TextView) ret.findViewById(R.id.TrialExpiredLabel);
		trialExpiredText = (TextView) ret.findViewById(R.id.TrialExpiredText);
		planSelectedCheckmark = (ImageView) ret.findViewById(R.id.PlanSelectedCheckmark);
		planExpiredAlert = (ImageView) ret.findViewById(R.id.PlanExpiredAlert);
		continueWithTrialButton = (RelativeLayout) ret.findViewById(R.id.continue_with_trial_btn);
		editUserAccountButton = (RelativeLayout) ret.findViewById(R.id.edit_user_account_btn);
		continueWithTrialText = (TextView) ret.findViewById(R.id.ContinueWithTrialText);
		continueWithTrialEmail = (TextView) ret.findViewById(R.id.ContinueWithTrialEmailAddress);
		scrollView = (ScrollView) ret.findViewById(R.id.scrollView1);
		
		mActivity.getSharedPreferences("SQSSPreferences", 0);
		
		billingInfoButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mActivity.npknfm.showFragmentHideOthers("edit_billing_fragment");
			}
		});

		// Closes the modal, then returns to "main_session" or "session" depending on whether the
		// controller reports an active session.
		closeAccountModalButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.toggleAccountModal(2);
				if (mActivity.getSlingshotControllerInstance().inSession) {
					mActivity.npknfm.showFragmentHideOthers("main_session");
				} else {
					mActivity.npknfm.showFragmentHideOthers("session");
				}
			}
		});
		
		logoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).logout();
			}
		});


		return ret;
	}
	
	/**
	 * Every branch sets the visibility of each mode-dependent view explicitly, so switching modes
	 * leaves nothing over from the previous mode. Every branch then fetches plans.
	 * continueWithTrialButton is not handled here; displaySubscriptionPlans hides it and shows it
	 * again only when needed.
	 */
	public void setAccountFragmentMode(int mode) {
		accountFragmentMode = mode;
		
		if (accountFragmentMode == ACCOUNT_FRAGMENT_MODE_SUBSCRIPTION_SELECT) {
			fragmentTitle.setText("Choose Your Plan");	
			closeAccountModalButton.setVisibility(View.GONE);
			planSelectedCheckmark.setVisibility(View.VISIBLE);
			planExpiredAlert.setVisibility(View.GONE);
			trialAccountText.setVisibility(View.VISIBLE);
			accountMessageLabel.setVisibility(View.VISIBLE);
			accountInstructions.setVisibility(View.GONE);
			accountUsernameLabel.setVisibility(View.GONE);
			trialExpiredLabel.setVisibility(View.GONE);
			trialExpiredText.setVisibility(View.GONE);

			logoutButton.setVisibility(View.GONE);
			editUserAccountButton.setVisibility(View.GONE);
			billingInfoButton.setVisibility(View.GONE);

			getSubscriptionPlans();
		} else if (accountFragmentMode == ACCOUNT_FRAGMENT_MODE_TRIAL_EXPIRED) {
			fragmentTitle.setText("Choose Your Plan");	
			closeAccountModalButton.setVisibility(View.GONE);
			trialExpiredLabel.setVisibility(View.VISIBLE);
			trialExpiredText.setVisibility(View.VISIBLE);
			planExpiredAlert.setVisibility(View.VISIBLE);
			trialExpiredLabel.setText(mActivity.getResources().getString(R.string.trial_expired_select_plan_header));
			trialExpiredText.setText(mActivity.getResources().getString(R.string.trial_expired_select_plan_content));
			planSelectedCheckmark.setVisibility(View.GONE);
			trialAccountText.setVisibility(View.GONE);
			accountMessageLabel.setVisibility(View.GONE);
			
			accountInstructions.setVisibility(View.GONE);
			accountUsernameLabel.setVisibility(View.GONE);

			logoutButton.setVisibility(View.GONE);
			editUserAccountButton.setVisibility(View.GONE);
			billingInfoButton.setVisibility(View.GONE);
			getSubscriptionPlans();
		} else {
			fragmentTitle.setText("My Account");	
			closeAccountModalButton.setVisibility(View.VISIBLE);
			planExpiredAlert.setVisibility(View.GONE);
			trialAccountText.setVisibility(View.GONE);
			accountMessageLabel.setVisibility(View.GONE);
			planSelectedCheckmark.setVisibility(View.GONE);
			accountInstructions.setVisibility(View.VISIBLE);
			accountUsernameLabel.setVisibility(View.VISIBLE);
			trialExpiredLabel.setVisibility(View.GONE);
			trialExpiredText.setVisibility(View.GONE);
			
			editUserAccountButton.setVisibility(View.VISIBLE);
			logoutButton.setVisibility(View.VISIBLE);
			billingInfoButton.setVisibility(View.VISIBLE);

			getSubscriptionPlans();
		}	
	}
	
	/**
	 * Re-parses the stored billing JSON before fetching. If parsing fails, the previous
	 * billingInfo is kept. When offline, only an error dialog is shown and no request is made.
	 */
	private void getSubscriptionPlans() {
		
		try {
			if (mActivity.getSlingshotControllerInstance().getAppUser().fullBillingInfo != null) {
				billingInfo = new JSONObject(mActivity.getSlingshotControllerInstance().getAppUser().fullBillingInfo);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		HashMap<String, String> params = new HashMap<String, String>();
        params.put("payment_method", "STRIPE");
        params.put("store_id", "ANDROID"); 
				
        if (!SlingShotController.getInstance(mActivity).isNetworkOnline()) {
			mActivity.buildAndDisplaySimpleNotificationDialog(getResources().getString(R.string.error_no_network_connection));
			
		} else {
			mActivity.getSlingshotControllerInstance().getSubscriptionPlansAsync(params);	
		}

	}
	
	/**
	 * Orders plans by the numeric value of plan_price, so "9.99" sorts before "19.99", where a
	 * plain string comparison would put "19.99" first. A plan_price that is not a number makes
	 * parseDouble throw and aborts the sort.
	 */
	public static Comparator<JSONObject> SortPlansAscending = new Comparator<JSONObject>() {
		@Override
		public int compare(JSONObject obj1, JSONObject obj2) {
			//ascending order
			double plan1Price = Double.parseDouble(obj1.optString("plan_price"));
			double plan2Price = Double.parseDouble(obj2.optString("plan_price"));
			return Double.compare(plan1Price, plan2Price);
		}
	};
	
	/**
	 * results must hold a "plans" object keyed by plan name. Its key order is arbitrary, so plans
	 * are copied into an array and sorted before any cells are built.
	 */
	public void displaySubscriptionPlans(JSONObject results) {
		
		// Views and cellList are cleared first because every mode switch fetches and redisplays
		// the plans. Without this, cells would pile up on each call.
		continueWithTrialButton.setVisibility(View.GONE);
		//Remove any views that currently exist in the view;
		subscriptionPlansContainer.removeAllViews();
		cellList.clear();
		
		availableSubscriptionPlans = results.optJSONObject("plans");
		// names() gives null for an object with no keys, so at least one plan must be present.
		JSONArray subscriptions = availableSubscriptionPlans.names();
		
		subscriptionArray = new JSONObject[availableSubscriptionPlans.length()];
		planCells = new SSSubscriptionPlanCell[subscriptionArray.length];
		
		for (int x = 0; x < subscriptions.length(); x++) {
			String planIndex = (String) subscriptions.opt(x);
			subscriptionArray[x] = availableSubscriptionPlans.optJSONObject(planIndex);
		}
		
		Arrays.sort(subscriptionArray, SortPlansAscending);
		
		for (int x = 0; x < subscriptionArray.length; x++) {
			JSONObject subscription = subscriptionArray[x];
			
			final SSSubscriptionPlanCell subscriptionCell = new SSSubscriptionPlanCell(mActivity);
			subscriptionCell.buildCellWithPlanInfo(subscription);
			
			subscriptionCell.setOnClickListener(new View.OnClickListener() {
				@Override
                public void onClick(View v) {
	                if(subscription.optBoolean("trial")){
	                	isTrial = true;
	                } else {
	                	isTrial = false;
	                }
					AccountFragment.this.updateUserSubscription((SSSubscriptionPlanCell)v);
                }
			});
			
			// In subscription-select mode, a trial plan gets no cell in the list and instead
			// drives the continue-with-trial button. If several plans are trials, the last one in
			// price order wins, because each one replaces the button's listener.
			if (accountFragmentMode == ACCOUNT_FRAGMENT_MODE_SUBSCRIPTION_SELECT) {
				//Keep a reference to the current subscription plan cell for the trial button
				final SSSubscriptionPlanCell tempSubCell = subscriptionCell;
				if (subscription.optBoolean("trial")) {
					continueWithTrialButton.setVisibility(View.VISIBLE);
					continueWithTrialText.setText("Continue with Free Trial");
					continueWithTrialEmail.setText(SlingShotController.getInstance(this.getActivity()).getAppUser().email);
					continueWithTrialButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							updateUserSubscription(tempSubCell);
						}
					});
				} else {
					//Plans lasting 365 days are not listed
					if (subscriptionCell.subscriptionPlanInfo.optInt("plan_duration") != 365) {
						cellList.add(subscriptionCell);
						subscriptionPlansContainer.addView(subscriptionCell);
					}
				}
				
				planCells[x] = subscriptionCell;

				
			} else if (accountFragmentMode == ACCOUNT_FRAGMENT_MODE_TRIAL_EXPIRED) {
				
				if (subscriptionCell.subscriptionPlanInfo.optInt("plan_duration") != 365) {
					cellList.add(subscriptionCell);
					subscriptionPlansContainer.addView(subscriptionCell);
				}
				planCells[x] = subscriptionCell;
			} else {
			
				// A plan is marked active only when billing data is non-empty, has a
				// subscription_plan, and has a status other than "unpaid". For example, billing
				// {"status":"active","subscription_plan":{"id":3}} activates the cell for plan id
				// 3 and sets currentSubscriptionId to 3.
				JSONObject billingInfoSubscription = billingInfo != null ? billingInfo.optJSONObject("subscription_plan") : null;
			
				if (billingInfoSubscription != null && billingInfo != null && !billingInfo.optString("status").equalsIgnoreCase("unpaid") && !(billingInfo.length() == 0)) {
					if (billingInfoSubscription.optInt("id") == subscription.optInt("id")) {
						subscriptionCell.setSubscriptionIsActive(true);
						currentSubscriptionId = billingInfo.optJSONObject("subscription_plan").optInt("id");
					}
				}
				
				if (subscriptionCell.subscriptionPlanInfo.optInt("plan_duration") != 365) {
					cellList.add(subscriptionCell);
					subscriptionPlansContainer.addView(subscriptionCell);
				}
				
				planCells[x] = subscriptionCell;
				
			}

		}
		
	}
	
	/**
	 * Resets only the listed cells in cellList. Cells held only in planCells keep their state.
	 */
	private void markAllSubscriptionCellsAvailable() {
		for (SSSubscriptionPlanCell cell : cellList) {
			cell.setSubscriptionIsActive(false);
		}
	}
	
	
	private void updateUserSubscription(final SSSubscriptionPlanCell cell) {

		
		// Paid plans need confirmation in a dialog before anything changes. Trial plans skip the
		// dialog and update straight away.
		if (!cell.isTrial) {
			
			//Prompt make sure user wants to actually make this change
			AlertDialog.Builder verifyChangeDialog = new AlertDialog.Builder(mActivity);
			verifyChangeDialog.setMessage("Are you sure you would like to update your subscription? Your credit card will automatically be charged for the price of the selected subscription");
			verifyChangeDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					AccountFragment.this.markAllSubscriptionCellsAvailable();
					
					updatedSubscriptionId = cell.getSubscriptionId();
					
					if(cell.isTrial) {
						AccountFragment.this.performSubscriptionUpdate(true);
					} else {
						AccountFragment.this.performSubscriptionUpdate(false);
					}
				}
			});

			verifyChangeDialog.setNegativeButton("No" , new DialogInterface.OnClickListener() {
			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Declining restores the pending id to the current plan, so a later update
					// does not send the rejected choice.
					updatedSubscriptionId = currentSubscriptionId;
				}
			});

			verifyChangeDialog.create();
			verifyChangeDialog.show();
		}else {
			
			AccountFragment.this.markAllSubscriptionCellsAvailable();
			
			updatedSubscriptionId = cell.getSubscriptionId();
		
			if(cell.isTrial) {
				AccountFragment.this.performSubscriptionUpdate(true);
			} else {
				AccountFragment.this.performSubscriptionUpdate(false);
			}
			
		}
	}
	
	/**
	 * A trial selection skips the billing check. A paid selection needs stored billing data with
	 * both payment_method and stripe_token set. Without them, the billing editor opens and
	 * receives the target id through willUpgradeToSubsciptionId instead of a request being sent.
	 */
	public void performSubscriptionUpdate(boolean selectingTrial) {
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("subscription", Integer.toString(updatedSubscriptionId));
		params.put("payment_method", "STRIPE");

		JSONObject fullBillingInfo = new JSONObject();
		try {
			if (mActivity.getSlingshotControllerInstance().getAppUser().fullBillingInfo != null) {
				fullBillingInfo = new JSONObject(mActivity.getSlingshotControllerInstance().getAppUser().fullBillingInfo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if(selectingTrial) {
			if (!SlingShotController.getInstance(mActivity).isNetworkOnline()) {
				mActivity.buildAndDisplaySimpleNotificationDialog(getResources().getString(R.string.error_no_network_connection));
				
			} else {
			
				mActivity.getSlingshotControllerInstance().editBillingInfoAsync(params);
			}
		} else {
			if (fullBillingInfo == null || fullBillingInfo.length() <= 0){
				mActivity.npknfm.showFragmentHideOthers("edit_billing_fragment");
				((EditBillingInfoFragment)mActivity.npknfm.getFragment("edit_billing_fragment")).willUpgradeToSubsciptionId = updatedSubscriptionId;
			} else {
				String paymentMethod = fullBillingInfo.optString("payment_method");
				// The comparison with the text "null" is needed because optString turns a JSON
				// null field into the string "null".
				if (paymentMethod == null || paymentMethod.equalsIgnoreCase("null") || (fullBillingInfo.optString("stripe_token") == null || fullBillingInfo.optString("stripe_token").equalsIgnoreCase("null"))) {
					mActivity.npknfm.showFragmentHideOthers("edit_billing_fragment");
					((EditBillingInfoFragment)mActivity.npknfm.getFragment("edit_billing_fragment")).willUpgradeToSubsciptionId = updatedSubscriptionId;
				} else {
					if (!SlingShotController.getInstance(mActivity).isNetworkOnline()) {
						mActivity.buildAndDisplaySimpleNotificationDialog(getResources().getString(R.string.error_no_network_connection));
						
					} else {
					
						mActivity.getSlingshotControllerInstance().editBillingInfoAsync(params);
					}
				}
			}
		}
	}
	
	/**
	 * Reads message.billing_info.subscription_plan.id from the response. The billing info is saved
	 * on the app user and written to shared preferences, so getSubscriptionPlans and
	 * performSubscriptionUpdate see the new plan later.
	 */
	public void didSuccessfullyUpdateAccountData(JSONObject response) {
		JSONObject results = response.optJSONObject("message");
		
		JSONObject billingInfo = results.optJSONObject("billing_info");
		
		int newSubscriptionId = billingInfo.optJSONObject("subscription_plan").optInt("id");
		
		if (results != null) {
			//Set the new billing info to be the models response
			mActivity.getSlingshotControllerInstance().getAppUser().fullBillingInfo = billingInfo.toString();
			mActivity.getSlingshotControllerInstance().getAppUser().updateSharedPreferences(mActivity);
			
			
			// Walks planCells rather than cellList, so unlisted cells also get the correct active
			// state.
			for (SSSubscriptionPlanCell cell : planCells) {
				if (cell.getSubscriptionId() == newSubscriptionId) {
					cell.setSubscriptionIsActive(true);
				} else {
					cell.setSubscriptionIsActive(false);
				}
			}
			
			// Only the subscription-select flow closes the modal after an update. Switching back
			// to default mode also refetches the plans.
			if (accountFragmentMode == ACCOUNT_FRAGMENT_MODE_SUBSCRIPTION_SELECT) {
				//Switch back to the default mode
				setAccountFragmentMode(ACCOUNT_FRAGMENT_MODE_DEFAULT);
				//Close the modal
				mActivity.toggleAccountModal(2);
				mActivity.npknfm.showFragmentHideOthers("session");
			}
		}
	}
	
	private void displayBillingInfoFragment() {
		
	}
	
	/**
	 * Linear search of the sorted plans by id, returning null if none matches. It needs
	 * subscriptionArray to have been filled by displaySubscriptionPlans.
	 */
	private JSONObject getSubscriptionById(int id) {
		JSONObject result = null;
		for (int x = 0; x < subscriptionArray.length; x++) {
			JSONObject subObj = subscriptionArray[x];
			if (subObj.optInt("id") == id) {
				result = subObj;
				break;
			}
		}
		return result;
	}
	
	/**
	 * After this call, billingInfo and planCells are null until getSubscriptionPlans and
	 * displaySubscriptionPlans run again.
	 */
	public void clearUserDetails() {
		markAllSubscriptionCellsAvailable();
		accountEmailLabel.setText("");
		availableSubscriptionPlans = null;
		billingInfo = null;
		planCells = null;
	}
}
