/*
 * Inflates a two-line cell for the past sessions list, used either as a header through buildHeader
 * or as a session row through buildCellWithJson. A row reads a session JSON object, turns its
 * "session_start" value into a month/day/year date and a 12-hour time with AM or PM, and shows the
 * name with the session id on the first line. The second line holds the date and time, with a
 * guest count prepended in the mode that reads a nested session.
 */
package com.solrito.slingshot.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrito.slingshot.R;

import org.json.JSONObject;

public class SSPastSessionsCell extends RelativeLayout {
	
	Context mContext;
	TextView pastSessionsPrimary;
	TextView pastSessionsSecondary;
	String sessionId;

	public SSPastSessionsCell(Context context) {
		super(context);
		init(context);
	}

	public SSPastSessionsCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public SSPastSessionsCell(Context context,AttributeSet attrs,int defStyle){
		super(context,attrs,defStyle);
		init(context);
	}
	
	public String getSessionId(){
		return sessionId;
	}
	
	private void init(Context context){
		
		mContext = context;
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as root attaches past_sessions_cell directly to this layout, so
		// findViewById on v finds the two text views.
		View v = (View)inflater.inflate(R.layout.past_sessions_cell, this);
		pastSessionsPrimary = (TextView)v.findViewById(R.id.PastSessionName);
		pastSessionsSecondary = (TextView)v.findViewById(R.id.PastSessionAdditionalInformation);
		
	
	}
	
/**
 * Maps hours 13 through 24 to 1 through 12; any other value, including 12 and 0, is returned
 * unchanged, so noon stays 12.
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
		pastSessionsSecondary.setVisibility(GONE);
		pastSessionsPrimary.setText("RECENT SESSIONS");
		pastSessionsPrimary.setGravity(Gravity.CENTER);
	}
	
	/**
	 * When mBool is true, jObject is itself the session; otherwise the session is its "session"
	 * child, while guest_count and participant_count are still read from jObject.
	 */
	public void buildCellWithJson(JSONObject jObject,boolean mBool){
		
		JSONObject jSessionObject=new JSONObject();
		if(mBool){
			jSessionObject=jObject;
		}
		else{

			 jSessionObject=jObject.optJSONObject("session");
		}
		
		String mStartDateandTime = jSessionObject.optString("session_start");
		String mEndTime = jSessionObject.optString("session_end");

		
		// Expects text of the form yyyy-MM-ddTHH:mm:ss: the part before "T" gives year, month and
		// day, and the part after it gives the time fields. Without a "T", sessionDateTime[1]
		// throws ArrayIndexOutOfBoundsException.
		String[] sessionDateTime = mStartDateandTime.split("T");
		String[] mDate = sessionDateTime[0].split("-");
		String[] mTime = sessionDateTime[1].split(":");
		
		mEndTime.split("T");
		
		String AM_PM = " AM";
		
		// Example: hour "14" is at least 12, so the suffix becomes PM and the hour becomes "2";
		// hour "09" keeps its leading zero and AM, because only PM hours are rewritten.
		if(Integer.parseInt(mTime[0]) >= 12){
			AM_PM = " PM";
			mTime[0] = String.valueOf(convertMilitaryToStandardTime(Integer.parseInt(mTime[0])));
		}
		
		// Reorders year-month-day into month/day/year.
		String formatedDate = mDate[1] + "/" + mDate[2] + "/" + mDate[0];
		
		String formatedTime = mTime[0] + ":" + mTime[1];
		
		String sessionName;
		
		// A JSON null name comes back from optString as the text "null", and is shown as
		// "Session".
		if(jSessionObject.optString("name").equals(null) || jSessionObject.optString("name").equalsIgnoreCase("null")){
			sessionName = "Session";
		}
		else{
			sessionName = jSessionObject.optString("name");
		}
		
		if(mBool){
			pastSessionsPrimary.setText(sessionName + " - " + jObject.optString("session_id"));
			pastSessionsSecondary.setText(
					formatedDate
				+	" "
				+	(formatedTime	)
				+	(AM_PM)
			);
		}
		
		else{
			
			// Both counts must be present as integer text, or Integer.valueOf throws
			// NumberFormatException; their sum is shown as the guest count.
			int guest = Integer.valueOf(jObject.optString("guest_count")) + Integer.valueOf(jObject.optString("participant_count"));
			
			
			pastSessionsPrimary.setText(sessionName + " - " + jSessionObject.optString("session_id"));
			pastSessionsSecondary.setText(
					guest
				+	" Guests, "
				+   formatedDate
				+ 	" "
				+	(formatedTime	)
				+	(AM_PM)
				
			);
		}
	}

}
