/*
 * Inflates a cell for the upcoming sessions list, either as a header with the share button hidden
 * or as a row built from a scheduled session JSON object. A row shows the name with the session
 * id, then a month/day/year date taken from "scheduled_start_utc" followed by two words picked
 * from "scheduled_start_human". Its share button asks the activity's Slingshot controller for an
 * invite to that row's session id.
 */
package com.solrito.slingshot.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrito.slingshot.MainActivity;
import com.solrito.slingshot.R;

import java.util.HashMap;

import org.json.JSONObject;

public class SSScheduledSessionsCell extends RelativeLayout {
	
	Context mContext;
	TextView scheduledSessionsPrimary;
	TextView scheduledSessionsSecondary;
	ImageView shareButton;

	public SSScheduledSessionsCell(Context context) {
		super(context);
		init(context);
	}

	public SSScheduledSessionsCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public SSScheduledSessionsCell(Context context,AttributeSet attrs,int defStyle){
		super(context,attrs,defStyle);
		init(context);
	}
	
	private void init(Context context){
		
		mContext = context;
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as root attaches scheduled_sessions_cell directly to this layout, so
		// the lookups below find its children.
		View v = (View)inflater.inflate(R.layout.scheduled_sessions_cell, this);
		scheduledSessionsPrimary = (TextView)v.findViewById(R.id.ScheduledSessionName);
		scheduledSessionsSecondary = (TextView)v.findViewById(R.id.ScheduledSessionAdditionalInformation);
		shareButton = (ImageView)v.findViewById(R.id.iMageView);
		
	}

/**
 * Maps hours 13 through 24 to 1 through 12; any other value is returned unchanged.
 */
private int convertMilitaryToStandardTime(int hours){
		
		switch(hours){
		
		case 13:hours = 1;
		        break;
		case 14:hours = 2;
		        break;
		case 15:hours = 3;
		        break;
		case 16:hours = 4;
        		break;
        case 17:hours = 5;
		        break;
        case 18:hours = 6;
		        break;
        case 19:hours = 7;
		        break;
        case 20:hours = 8;
		        break;
        case 21:hours = 9;
		        break;
        case 22:hours = 10;
		        break;
        case 23:hours = 11;
		        break;
        case 24:hours = 12;
		        break;
        	 
		}
		return hours;	
	}
	
	public void buildHeader(){
		scheduledSessionsSecondary.setVisibility(GONE);
		scheduledSessionsPrimary.setText("UPCOMING SESSIONS");
		scheduledSessionsPrimary.setGravity(Gravity.CENTER);
		shareButton.setVisibility(GONE);
	}
	
	/**
	 * Both "scheduled_start_utc" and "scheduled_end_utc" must contain a "T" with text after it; a
	 * missing part makes the [1] index throw ArrayIndexOutOfBoundsException.
	 */
	public void buildCellWithJson(final JSONObject jObject, final MainActivity c){	
		
		String mStartDateandTime = jObject.optString("scheduled_start_utc");
		String mEndTime = jObject.optString("scheduled_end_utc");
		
		
		String[] sessionDateTime = mStartDateandTime.split("T");
		String[] mDate = sessionDateTime[0].split("-");
		String[] mTime = sessionDateTime[1].split(":");
		
		mEndTime.split("T")[1].split(":");
		
		// Split on single spaces. Seven or more tokens show [5] and [6], fewer show [4] and [5].
		String[] timeZone = jObject.optString("scheduled_start_human").split(" ");
		
		if(Integer.parseInt(mTime[0]) >= 12){
			mTime[0] = String.valueOf(convertMilitaryToStandardTime(Integer.parseInt(mTime[0])));
		}
		
		// Reorders year-month-day into month/day/year.
		String formatedDate = mDate[1] + "/" + mDate[2] + "/" + mDate[0];
		
		String formatedTime = mTime[0] + ":" + mTime[1];
		String sessionName;
		
		// A JSON null name comes back from optString as the text "null" and is replaced by
		// "Session".
		if(jObject.optString("name").equalsIgnoreCase("null")){
			sessionName= "Session";
		}
		else{
			sessionName = jObject.optString("name");
		}
		
		scheduledSessionsPrimary.setText(sessionName + " - " + jObject.optString("session_id"));
		
		// A human-readable string of five tokens or fewer has no index 5, so the else branch
		// throws ArrayIndexOutOfBoundsException.
		if(timeZone.length > 6){
			scheduledSessionsSecondary.setText(
					formatedDate
				+	" "
				+   timeZone[5]
				+	" "
				+	timeZone[6]
			);
		}
		else{
			scheduledSessionsSecondary.setText(
					formatedDate
				+	" "
				+   timeZone[4]
				+	" "
				+	timeZone[5]
			);
		}
		
		// The listener captures jObject and c, so each tap sends this row's session id under the
		// key "sessionID"; building the cell again replaces the listener.
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("sessionID", jObject.optString("session_id"));

				c.getSlingshotControllerInstance().getSessionInvite(params);
			}
		});
	}

}
