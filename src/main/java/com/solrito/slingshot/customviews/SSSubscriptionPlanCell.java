/*
 * Shows one subscription plan as a list cell. init inflates the ss_subscription_plan_cell layout
 * into the view and caches its child views, buildCellWithPlanInfo copies a plan's JSON fields into
 * them, and the cell type decides whether the price, the per-month label or a checkmark is shown.
 * buildCellWithPlanInfo reads the cell type, so set the type first. Setting it again afterwards
 * re-applies price and per-month visibility over what the build chose.
 */
package com.solrito.slingshot.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrito.slingshot.R;

import org.json.JSONObject;

public class SSSubscriptionPlanCell extends RelativeLayout {
	Context context;
	public TextView subscriptionPlanDescription;
	/**
	 * Set from the plan's trial flag on each buildCellWithPlanInfo call, and false until then.
	 */
	public boolean isTrial  = false;
	RelativeLayout activeSessionsLayout;
	TextView activeSessionsTextView;
	RelativeLayout camsLayout;

	TextView camsTextView;

	RelativeLayout dialInLayout;
	TextView dialInTextView;

	public JSONObject subscriptionPlanInfo;
	
	TextView numberOfSessionsLabel;
	LinearLayout planDetailsLayout;


    /**
     * The active type swaps the price for a checkmark and the available type shows the price. The
     * continue-with-trial type only changes how buildCellWithPlanInfo lays out a trial plan.
     */
    public static final int SUBSCRIPTION_CELL_ACTIVE_SUBSCRIPTION = 0;
    public static final int SUBSCRIPTION_CELL_AVAILABLE_SUBSCRIPTION = 1;
    public static final int SUBSCRIPTION_CELL_CONTINUE_WITH_TRIAL = 2;
    
	TextView subscriptionPlanName; 

	ImageView subscriptionActiveCheckmark;
	RelativeLayout subscriptionAndPriceContainer;
	TextView subscriptionPerMonth;
	
	
	TextView subscriptionPrice;
	RelativeLayout usersLayout;
	
	TextView usersTextView;
	boolean subscriptionIsActive;
    private int subscriptionCellType = SUBSCRIPTION_CELL_AVAILABLE_SUBSCRIPTION;

	
	public SSSubscriptionPlanCell(Context context) {
		super(context);	
		init(context);
	}

	public SSSubscriptionPlanCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SSSubscriptionPlanCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public void setSubscriptionPlanName(String name) {
		subscriptionPlanName.setText(name);
	}
	
	/**
	 * Inflating with this as the root attaches the layout to the cell itself, so each findViewById
	 * below searches the cell's own children; all three constructors call this.
	 */
	private void init(Context ctx) {
		context = ctx;


		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.ss_subscription_plan_cell, this);

		subscriptionPlanName = (TextView)view.findViewById(R.id.SubscriptionPlanName);
		subscriptionPlanDescription = (TextView)view.findViewById(R.id.SubscriptionPlanDescription);


		subscriptionActiveCheckmark = (ImageView)view.findViewById(R.id.SubscriptionActiveCheckmark);
		subscriptionPrice = (TextView)view.findViewById(R.id.SubscriptionPrice);

		subscriptionPerMonth = (TextView)view.findViewById(R.id.PerMonth);

		subscriptionAndPriceContainer = (RelativeLayout)view.findViewById(R.id.SubscriptionPriceAndStatus);

		planDetailsLayout = (LinearLayout)view.findViewById(R.id.PlanDetailsLayout);
		dialInLayout = (RelativeLayout)view.findViewById(R.id.DialInLayout);
		usersLayout = (RelativeLayout)view.findViewById(R.id.NumberOfUsersLayout);
		camsLayout = (RelativeLayout)view.findViewById(R.id.NumberOfCamsLayout);
		activeSessionsLayout = (RelativeLayout)view.findViewById(R.id.NumberOfSessionsLayout);


		usersTextView = (TextView)view.findViewById(R.id.NumberOfUsersValue);
		camsTextView = (TextView)view.findViewById(R.id.NumberOfCamsValue);
		activeSessionsTextView = (TextView)view.findViewById(R.id.NumberOfSessionsValue);
		numberOfSessionsLabel = (TextView)view.findViewById(R.id.NumberOfSessionsText);
	}

	public void buildCellWithPlanInfo(JSONObject planInfo) {
		subscriptionPlanInfo = planInfo;
		// The opt getters return 0, false or an empty string for missing keys, so an incomplete
		// plan still builds without throwing.
		subscriptionId = planInfo.optInt("id");
		isTrial = planInfo.optBoolean("trial");
		subscriptionPlanName.setText(planInfo.optString("name"));
		subscriptionPlanDescription.setText(planInfo.optString("plan_description"));

		//set price and detail visibility based on the plan info and the cell type
		if(planInfo.optBoolean("trial") && subscriptionCellType != SUBSCRIPTION_CELL_CONTINUE_WITH_TRIAL) {
			//this is the trial subscription plan
			subscriptionPrice.setText("Free");
			subscriptionPerMonth.setVisibility(View.GONE);
		} else if (planInfo.optBoolean("trial") &&  subscriptionCellType == SUBSCRIPTION_CELL_CONTINUE_WITH_TRIAL) {
			// In the continue-with-trial type the price area and plan details are hidden entirely,
			// leaving the name and description.
			subscriptionPerMonth.setVisibility(View.GONE);
			subscriptionAndPriceContainer.setVisibility(View.GONE);
			planDetailsLayout.setVisibility(View.GONE);
		}
		else {
			// A plan_price of 9.99 shows as $9.99; a missing plan_price shows as $ alone.
			subscriptionPrice.setText("$" + planInfo.optString("plan_price"));
			subscriptionPerMonth.setVisibility(View.VISIBLE);
		}

		usersTextView.setText(planInfo.optString("max_user_per_session"));
		camsTextView.setText(planInfo.optString("max_cams_per_session"));
		activeSessionsTextView.setText(planInfo.optString("max_sessions"));


		// The label is singular unless there is more than one session, so a missing or 0
		// max_sessions counts as one.
		if(planInfo.optInt("max_sessions") > 1)
			numberOfSessionsLabel.setText("Active Sessions");
		else
			numberOfSessionsLabel.setText("Active Session");

		// The dial-in row is hidden when max_phones_per_session is 0 or absent.
		if(planInfo.optInt("max_phones_per_session") == 0)
			dialInLayout.setVisibility(View.GONE);
		else
			dialInLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * This only switches between active and available; the continue-with-trial type is set through
	 * setSubscriptionCellType alone.
	 */
	public void setSubscriptionIsActive(boolean isActive) {
		subscriptionIsActive = isActive;
		if(subscriptionIsActive)
			setSubscriptionCellType(SUBSCRIPTION_CELL_ACTIVE_SUBSCRIPTION);
		else
			setSubscriptionCellType(SUBSCRIPTION_CELL_AVAILABLE_SUBSCRIPTION);
	}
	
	/**
	 * The continue-with-trial type matches neither branch, so it leaves visibility as it was and
	 * only records the type for the next buildCellWithPlanInfo.
	 */
	public void setSubscriptionCellType(int cellType) {
		subscriptionCellType = cellType;
		if(subscriptionCellType == SUBSCRIPTION_CELL_ACTIVE_SUBSCRIPTION) {
			subscriptionPrice.setVisibility(View.GONE);
			subscriptionPerMonth.setVisibility(View.GONE);
			subscriptionActiveCheckmark.setVisibility(View.VISIBLE);
		}
		else if (subscriptionCellType == SUBSCRIPTION_CELL_AVAILABLE_SUBSCRIPTION) {
			subscriptionPrice.setVisibility(View.VISIBLE);
			subscriptionPerMonth.setVisibility(View.VISIBLE);
			subscriptionActiveCheckmark.setVisibility(View.GONE);
		}
	}
	

	/**
	 * Captured by buildCellWithPlanInfo; it is 0 before any build or when the plan has no id.
	 */
	private int subscriptionId;
	public int getSubscriptionId() {
		return subscriptionId;
	}
}
