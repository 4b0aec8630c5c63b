/*
 * Lists the server's subscription plans as tappable cells, marks the user's current plan, and
 * carries a chosen plan through to a billing update. setAccountFragmentMode sets the labels for
 * one of three modes and calls getSubscriptionPlans, which reloads cached billing info and fires
 * async requests. displaySubscriptionPlans takes a plan list and builds sorted cells. A tap runs
 * updateUserSubscription, which may ask for confirmation, stores the plan id in
 * updatedSubscriptionId and calls performSubscriptionUpdate to send the change or open the billing
 * editor. didSuccessfullyUpdateAccountData caches the server's reply and moves the active mark.
 * onAttach and onCreateView must run first, as they set the activity and view fields.
 */
package com.solrito.slingshot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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

/**
 * Shows the user's currently active subscription, and all possible subscription
 * methods.
 */
public class SSSubscriptionsFragment extends NPKNBaseFragment {

	/**
	 * Set in onAttach; every other method dereferences it, so none of them may run before the
	 * fragment is attached.
	 */
	MainActivity mActivity;
	/**
	 * setAccountFragmentMode treats any mode other than 1 or 2 the same as 0.
	 */
	public static final int ACCOUNT_FRAGMENT_MODE_DEFAULT = 0;
	public static final int ACCOUNT_FRAGMENT_MODE_SUBSCRIPTION_SELECT = 1;
	public static final int ACCOUNT_FRAGMENT_MODE_TRIAL_EXPIRED = 2;

	private int accountFragmentMode;

	/* Subscription management variables */
	JSONObject[] subscriptionArray;
	/**
	 * Holds only the cells added to subscriptionPlansContainer, and
	 * markAllSubscriptionCellsAvailable clears just these. A trial plan shown as the continue
	 * button is therefore not in it.
	 */
	ArrayList<SSSubscriptionPlanCell> cellList = new ArrayList<SSSubscriptionPlanCell>();
	JSONObject availableSubscriptionPlans;
	JSONObject billingInfo = new JSONObject();
	/**
	 * One cell per plan, indexed like the sorted subscriptionArray and including the trial cell,
	 * so didSuccessfullyUpdateAccountData can mark every plan, shown or not.
	 */
	SSSubscriptionPlanCell[] planCells;
	/**
	 * Plan id from the cached billing info. It is written only while cells are built in the
	 * default mode, and copied back into updatedSubscriptionId when the user cancels the change
	 * dialog.
	 */
	int currentSubscriptionId;
	/**
	 * Plan the user picked; it is sent as the subscription parameter and handed to the billing
	 * editor.
	 */
	int updatedSubscriptionId;
	private boolean isTrial = false;

	LinearLayout subscriptionPlansContainer;

	TextView trialExpiredLabel;
	TextView trialExpiredText;
	ImageView planSelectedCheckmark;
	ImageView planExpiredAlert;
	TextView accountUsernameLabel;
	TextView trialAccountText;
	TextView accountMessageLabel;
	TextView accountEmailLabel;
	TextView fragmentTitle;
	TextView accountInstructions;
	RelativeLayout continueWithTrialButton;
	TextView continueWithTrialText;
	TextView continueWithTrialEmail;
	RelativeLayout billingInfoButton;
	RelativeLayout editUserAccountButton;
	Button closeAccountModalButton;
	ScrollView scrollView;

	TextView testText;

	@Override
	public void onHiddenChanged(boolean hidden) {

		// Each time the fragment is shown again, the name label is refreshed from the app user and
		// the scroll resets to the top.
		if (!hidden) {
			String displayEmail = mActivity.getSlingshotControllerInstance()
					.getAppUser().username;
			accountEmailLabel.setText(displayEmail);
			scrollView.setScrollY(0);
		}

		super.onHiddenChanged(hidden);
	}

	@Override
	public void onAttach(Activity activity) {
		// Throws ClassCastException if the hosting activity is not a MainActivity.
		mActivity = (MainActivity) activity;
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Passes false because the fragment manager attaches the returned view itself.
		View ret = inflater.inflate(R.layout.ss_subscriptions_fragment,
				container, false);
		closeAccountModalButton = (Button) ret.findViewById(R.id.CancelButton);
		fragmentTitle = (TextView) ret.findViewById(R.id.FragmentTitle);
		accountInstructions = (TextView) ret
				.findViewById(R.id.account_instructions);
		accountUsernameLabel = (TextView) ret
				.findViewById(R.id.account_username_label);
		accountMessageLabel = (TextView) ret
				.findViewById(R.id.AccountMessageLabel);
		trialAccountText = (TextView) ret.findViewById(R.id.TrialAccountText);
		subscriptionPlansContainer = (LinearLayout) ret
				.findViewById(R.id.SubscriptionPlansContainer);
		// Same view as accountUsernameLabel, so the text set in onHiddenChanged lands on the label
		// that the mode switch shows or hides.
		accountEmailLabel = (TextView) ret
				.findViewById(R.id.account_username_label);
		billingInfoButton = (RelativeLayout) ret
				.findViewById(R.id.EditBillingInfo);
		trialExpiredLabel = (TextView) ret.findViewById(R.id.TrialExpiredLabel);
		trialExpiredText = (TextView) ret.findViewById(R.id.TrialExpiredText);
		planSelectedCheckmark = (ImageView) ret
				.findViewById(R.id.PlanSelectedCheckmark);
		planExpiredAlert = (ImageView) ret.findViewById(R.id.PlanExpiredAlert);
		continueWithTrialButton = (RelativeLayout) ret
				.findViewById(R.id.continue_with_trial_btn);
		editUserAccountButton = (RelativeLayout) ret
				.findViewById(R.id.edit_user_account_btn);
		continueWithTrialText = (TextView) ret
				.findViewById(R.id.ContinueWithTrialText);
		continueWithTrialEmail = (TextView) ret
				.findViewById(R.id.ContinueWithTrialEmailAddress);
		scrollView = (ScrollView) ret.findViewById(R.id.scrollView1);

		mActivity.getSharedPreferences("SQSSPreferences", Context.MODE_PRIVATE);

		// Opens the billing editor with whatever updatedSubscriptionId holds, which is 0 until a
		// plan has been picked.
		billingInfoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayBillingInfoFragment();
			}
		});

		editUserAccountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.npknfm.showFragmentHideOthers("edit_account");
			}
		});

		closeAccountModalButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Closing shows the account fragment and hides the others.
				mActivity.npknfm.showFragmentHideOthers("account");

			}
		});

		return ret;
	}

	/**
	 * Must run after onCreateView, because every branch touches the view fields. Each branch ends
	 * by reloading the plans, so calling it again also refreshes the list.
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

			getSubscriptionPlans();

		} else if (accountFragmentMode == ACCOUNT_FRAGMENT_MODE_TRIAL_EXPIRED) {
			fragmentTitle.setText("Choose Your Plan");
			closeAccountModalButton.setVisibility(View.GONE);
			trialExpiredLabel.setVisibility(View.VISIBLE);
			trialExpiredText.setVisibility(View.VISIBLE);
			planExpiredAlert.setVisibility(View.VISIBLE);
			trialExpiredLabel.setText(mActivity.getResources().getString(
					R.string.trial_expired_select_plan_header));
			trialExpiredText.setText(mActivity.getResources().getString(
					R.string.trial_expired_select_plan_content));

			planSelectedCheckmark.setVisibility(View.GONE);
			trialAccountText.setVisibility(View.GONE);
			accountMessageLabel.setVisibility(View.GONE);
			accountInstructions.setVisibility(View.GONE);
			accountUsernameLabel.setVisibility(View.GONE);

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

			getSubscriptionPlans();

		}

	}

	/**
	 * Refreshes billingInfo from the app user's cached JSON string before requesting plans, so
	 * displaySubscriptionPlans has it to compare against. If the string is null or fails to parse,
	 * the previous billingInfo stays.
	 */
	private void getSubscriptionPlans() {
		try {
			if (mActivity.getSlingshotControllerInstance().getAppUser().fullBillingInfo != null)
				billingInfo = (new JSONObject(mActivity
						.getSlingshotControllerInstance().getAppUser().fullBillingInfo));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		HashMap<String, String> params = new HashMap<String, String>();

		params.put("payment_method", "STRIPE");

		// When offline, only a notice is shown and no request goes out, so the cell list keeps
		// whatever it held.
		if (!SlingShotController.getInstance(mActivity).isNetworkOnline()) {
			mActivity.buildAndDisplaySimpleNotificationDialog(getResources()
					.getString(R.string.error_no_network_connection));
		} else {
			mActivity.getSlingshotControllerInstance().getSubscriptionPlansAsync(
					params);
			// Past and scheduled sessions are requested along with the plans on every reload.
			mActivity.getSlingshotControllerInstance().getPastSessionsAsync();
			mActivity.getSlingshotControllerInstance().getScheduledSessiosAsync();
		}
	}

	/**
	 * Rebuilds the plan cells from scratch. The container, cellList and arrays are reset first, so
	 * repeated results don't stack duplicates. results must hold a plans object with one plan
	 * object per key.
	 */
	public void displaySubscriptionPlans(JSONObject results) {
		// Hidden first; only the subscription-select branch shows it again.
		continueWithTrialButton.setVisibility(View.GONE);
		subscriptionPlansContainer.removeAllViews();
		cellList.clear();

		availableSubscriptionPlans = results.optJSONObject("plans");
		JSONArray subscriptions = availableSubscriptionPlans.names();
		// Sized from the key count; the loop below fills it in the order that names() returns the
		// keys.
		subscriptionArray = new JSONObject[availableSubscriptionPlans.length()];

		planCells = new SSSubscriptionPlanCell[subscriptionArray.length];

		for (int x = 0; x < subscriptions.length(); x++) {
			subscriptionArray[x] = availableSubscriptionPlans
					.optJSONObject((String) subscriptions.opt(x));
		}

		// Cells are built in the order set by AccountFragment.SortPlansAscending, so index i of
		// planCells matches index i of subscriptionArray.
		Arrays.sort(subscriptionArray, AccountFragment.SortPlansAscending);

		for (int i = 0; i < subscriptionArray.length; i++) {
			final JSONObject subscription = subscriptionArray[i];

			final SSSubscriptionPlanCell subscriptionCell = new SSSubscriptionPlanCell(
					mActivity);
			subscriptionCell.buildCellWithPlanInfo(subscription);
			subscriptionCell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The fragment-level isTrial is set from the tapped plan's trial flag, while
					// updateUserSubscription branches on the cell's own isTrial.
					if (subscription.optBoolean("trial")) {
						isTrial = true;
					} else {
						isTrial = false;
					}
					updateUserSubscription((SSSubscriptionPlanCell) v);
				}
			});

			if (accountFragmentMode == ACCOUNT_FRAGMENT_MODE_SUBSCRIPTION_SELECT) {
				final SSSubscriptionPlanCell tempSubCell = subscriptionCell;
				// In subscription-select mode a trial plan becomes the continue-with-trial button
				// instead of a list cell. If several plans carry trial, the last one in sorted
				// order owns the button.
				if (subscription.optBoolean("trial")) {

					continueWithTrialButton.setVisibility(View.VISIBLE);
					continueWithTrialText.setText("Continue with Free Trial");
					continueWithTrialEmail.setText(SlingShotController
							.getInstance(getActivity()).getAppUser().email);
					continueWithTrialButton
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									updateUserSubscription(tempSubCell);
								}
							});
				} else {
					cellList.add(subscriptionCell);
					subscriptionPlansContainer.addView(subscriptionCell);
				}

				// The cell is stored even when it is not displayed, so the trial cell still gets
				// its active mark updated later.
				planCells[i] = subscriptionCell;
			} else if (accountFragmentMode == ACCOUNT_FRAGMENT_MODE_TRIAL_EXPIRED) {
				cellList.add(subscriptionCell);
				subscriptionPlansContainer.addView(subscriptionCell);

				planCells[i] = subscriptionCell;
			} else {
				// In the default mode a cell is marked active only when the cached billing info
				// has a subscription_plan, its status is not unpaid in any letter case, and the
				// plan ids match. For example, a billing plan id of 3 with status active marks the
				// cell for plan 3 and sets currentSubscriptionId to 3.
				JSONObject billingInfoSubscription = billingInfo
						.optJSONObject("subscription_plan");
				if (billingInfoSubscription != null && billingInfo != null) {
					if (!billingInfo.optString("status").equalsIgnoreCase(
							"unpaid"))
					{
						if (billingInfo.length() != 0) {
							if (billingInfoSubscription.optInt("id") == subscription
									.optInt("id")) {
								subscriptionCell
										.setSubscriptionIsActive(true);
								currentSubscriptionId = billingInfo.optJSONObject("subscription_plan").optInt("id");
							}
						}
					}
				}
				cellList.add(subscriptionCell);
				subscriptionPlansContainer.addView(subscriptionCell);

				planCells[i] = subscriptionCell;
			}
		}

	}

	// sort helper function
	public static Comparator<JSONObject> SortPlansAscending = new Comparator<JSONObject>() {

		@Override
		public int compare(JSONObject obj1, JSONObject obj2) {
			double elem1 = Double.parseDouble(obj1.optString("plan_price"));
			double elem2 = Double.parseDouble(obj2.optString("plan_price"));

			// The price difference is truncated toward zero, so plans less than one unit apart
			// compare equal: 9.99 against 9.49 gives (int) 0.5 = 0. A missing plan_price yields an
			// empty string, which parseDouble rejects with NumberFormatException.
			return (int) (elem1 - elem2);
		}

	};

	/**
	 * Linear search over the sorted plans. It returns the first plan with a matching id, or null
	 * when none matches; a missing id reads as 0 through optInt.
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
	 * Clears the active mark on the listed cells only, ahead of a new selection.
	 */
	private void markAllSubscriptionCellsAvailable() {
		for (SSSubscriptionPlanCell cell : cellList) {
			cell.setSubscriptionIsActive(false);
		}
	}

	/**
	 * A non-trial plan asks for confirmation first, since choosing it charges the card; a trial
	 * plan skips the dialog. Both paths clear the active marks, record the cell's id in
	 * updatedSubscriptionId and pass the cell's trial flag on.
	 */
	private void updateUserSubscription(SSSubscriptionPlanCell cell) {
		if (!cell.isTrial) {
			AlertDialog.Builder verifyChangeDialog = new AlertDialog.Builder(
					mActivity);
			final SSSubscriptionPlanCell updateCell = cell;
			verifyChangeDialog
					.setMessage("Are you sure you would like to update your subscription? Your credit card will automatically be charged for the price of the selected subscription");
			verifyChangeDialog.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							markAllSubscriptionCellsAvailable();
							updatedSubscriptionId = updateCell
									.getSubscriptionId();
							
							if (updateCell.isTrial) {
								performSubscriptionUpdate(true);
							} else {
								performSubscriptionUpdate(false);
							}
						}
					});
			verifyChangeDialog.setNegativeButton("No",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancelling restores the id of the plan found in billing info, so a
							// later billing edit does not carry the rejected plan.
							updatedSubscriptionId = currentSubscriptionId;
						}
					});
			verifyChangeDialog.create();
			verifyChangeDialog.show();
		} else {
			markAllSubscriptionCellsAvailable();
			updatedSubscriptionId = cell.getSubscriptionId();
			if (cell.isTrial) {
				performSubscriptionUpdate(true);
			} else {
				performSubscriptionUpdate(false);
			}

		}
	}

	/**
	 * Sends the plan stored in updatedSubscriptionId; the argument only selects the path. A trial
	 * goes straight to the server. A paid plan needs stored payment details, or else the billing
	 * editor opens so they can be entered first.
	 */
	public void performSubscriptionUpdate(boolean selectingTrial) {

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("subscription", Integer.toString(updatedSubscriptionId));
		params.put("payment_method", "STRIPE");

		JSONObject fullBillingInfo = new JSONObject();
		try {
			// If there is none or parsing fails, the object stays empty, which leads to the
			// billing editor below.
			if (mActivity.getSlingshotControllerInstance().getAppUser().fullBillingInfo != null)
				fullBillingInfo = new JSONObject(mActivity
						.getSlingshotControllerInstance().getAppUser().fullBillingInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (selectingTrial) {

			if (!SlingShotController
					.getInstance(mActivity).isNetworkOnline()) {
				mActivity.buildAndDisplaySimpleNotificationDialog(getResources()
						.getString(R.string.error_no_network_connection));
			} else {
				mActivity.getSlingshotControllerInstance().editBillingInfoAsync(
						params);
			}

		} else {

			if (fullBillingInfo != null && fullBillingInfo.length() > 0) {

				String paymentMethod = fullBillingInfo
						.optString("payment_method");
				// A payment_method or stripe_token holding JSON null reads back as the text null
				// through optString. Either one sends the user to the billing editor instead of
				// the server.
				if (paymentMethod == null
						|| paymentMethod.equalsIgnoreCase("null")
						|| fullBillingInfo.optString("stripe_token") == null
						|| fullBillingInfo.optString("stripe_token")
								.equalsIgnoreCase("null")) {


					displayBillingInfoFragment();

				} else {


					// The network check comes after the payment check, so an offline user without
					// stored payment details still reaches the editor.
					if (!SlingShotController
							.getInstance(mActivity).isNetworkOnline()) {
						mActivity
								.buildAndDisplaySimpleNotificationDialog(getResources()
										.getString(R.string.error_no_network_connection));
					} else {
						mActivity.getSlingshotControllerInstance().editBillingInfoAsync(
								params);
					}
				}

			} else {

				displayBillingInfoFragment();
			}

		}
	}

	/**
	 * Shows the editor first, then fetches it by the same tag and passes the chosen plan id
	 * through willUpgradeToSubsciptionId.
	 */
	private void displayBillingInfoFragment() {
		mActivity.npknfm.showFragmentHideOthers("edit_billing_fragment");

		EditBillingInfoFragment editBillingInfoFragment = (EditBillingInfoFragment) mActivity.npknfm
				.getFragment("edit_billing_fragment");
		editBillingInfoFragment.willUpgradeToSubsciptionId = updatedSubscriptionId;
	}

	/**
	 * Reads message.billing_info from the response; when message is absent, nothing changes. The
	 * billing JSON replaces the app user's cached copy and is written to shared preferences, so
	 * the next getSubscriptionPlans sees the new plan.
	 */
	public void didSuccessfullyUpdateAccountData(JSONObject response) {

		JSONObject results = response.optJSONObject("message");

		if (results != null) {
			JSONObject billingInfo = results.optJSONObject("billing_info");
			int newSubscriptionId = billingInfo.optJSONObject(
					"subscription_plan").optInt("id");

			mActivity.getSlingshotControllerInstance().getAppUser()
					.fullBillingInfo = billingInfo.toString();
			mActivity.getSlingshotControllerInstance().getAppUser().updateSharedPreferences(mActivity);

			// Marks exactly the cells whose id equals the new plan id, the trial cell included,
			// and clears the rest.
			for (SSSubscriptionPlanCell cell : planCells) {
				if (cell.getSubscriptionId() == newSubscriptionId) {
					cell.setSubscriptionIsActive(true);
				} else {
					cell.setSubscriptionIsActive(false);
				}
			}
			
			// After a choice made in subscription-select mode, the fragment drops back to the
			// default mode, which reloads the plans. It then closes the account modal and shows
			// the session screen.
			if (accountFragmentMode == ACCOUNT_FRAGMENT_MODE_SUBSCRIPTION_SELECT) {
				setAccountFragmentMode(ACCOUNT_FRAGMENT_MODE_DEFAULT);
				mActivity.toggleAccountModal(2);
				mActivity.npknfm.showFragmentHideOthers("session");
			}
		}
	}
}
