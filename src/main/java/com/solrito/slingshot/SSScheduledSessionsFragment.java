/*
 * Shows the sessions in a JSON result as a column of tappable cells, and lets the user cancel any
 * one of them through a yes/no dialog. onAttach keeps the host activity, which the fragment later
 * uses to go back to the "account" screen, to build cells and to reach the controller that cancels
 * a session. onCreateView looks up the container that displayScheduledSessions fills, so it must
 * run before any results are shown.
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
import android.widget.ScrollView;
import android.widget.TextView;

import com.solrito.slingshot.customviews.SSScheduledSessionsCell;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SSScheduledSessionsFragment extends NPKNBaseFragment {
	Button closeAccountModalButton;
	ScrollView scrollView;
	ImageView shareButton;
	LinearLayout scheduledSessionsContainer;
	SSScheduledSessionsCell[] sessionCells;
	JSONObject[] scheduledSessionsArray;
	TextView accountEmailLabel;
	TextView fragmentTitle;
	MainActivity mActivity;
    JSONObject scheduledSessions;
    
    ArrayList<SSScheduledSessionsCell> cellList = new ArrayList<SSScheduledSessionsCell>();
    
	@Override
    public void onAttach(Activity activity) {
        // The cast throws ClassCastException if the host is not a MainActivity.
        mActivity = (MainActivity)activity;
        super.onAttach(activity);
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    
		// Passing false for attachToRoot leaves adding the view to the container to the fragment
		// framework.
		View ret = inflater.inflate(R.layout.ss_scheduled_sessions_fragment,container,false);

		closeAccountModalButton = (Button)ret.findViewById(R.id.CancelButton);
		shareButton = (ImageView)ret.findViewById(R.id.iMageView);
		scheduledSessionsContainer = (LinearLayout)ret.findViewById(R.id.ScheduledSessionsContainer);
		
		closeAccountModalButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.npknfm.showFragmentHideOthers("account");
			}
		});
	
    	return ret;
    }

    public void clearScheduledSessionsCells(){
    	scheduledSessionsContainer.removeAllViews();
    }
    
	public void displayScheduledSessions(JSONObject results){
		// Each call rebuilds the whole list from scratch, so calling it twice shows the second
		// result only.
		scheduledSessionsContainer.removeAllViews();

		cellList.clear();
		JSONArray sessions = results.optJSONArray("scheduled");
		
		// Both arrays are sized to the session count, so three sessions give arrays of length
		// three.
		scheduledSessionsArray = new JSONObject[sessions.length()];
		sessionCells = new SSScheduledSessionsCell[scheduledSessionsArray.length];

		for(int i = 0; i < sessions.length() ; i++){

			JSONObject session = sessions.optJSONObject(i);

			SSScheduledSessionsCell scheduledSessionCell = new SSScheduledSessionsCell(mActivity);

			scheduledSessionCell.buildCellWithJson(session, mActivity);
			
			// Tapping a cell asks whether to cancel that session
			scheduledSessionCell.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					
					AlertDialog.Builder cancelDialog = new AlertDialog.Builder(mActivity);
					cancelDialog.setMessage("Cancel Session?");
					
					cancelDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							HashMap<String, String> params = new HashMap<String, String>();
							// The session comes from this loop pass, so each cell cancels only its
							// own session.
							params.put("sessionID", session.optString("session_id"));
							
							mActivity.getSlingshotControllerInstance().cancelScheduledSession(params);

							// v is the tapped cell. Only its view is removed here, while cellList
							// and sessionCells still hold it.
							scheduledSessionsContainer.removeView(v);
						}
					});
					cancelDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//Nothing
						}
					});
					
					cancelDialog.create();
					cancelDialog.show();
					
				}
			});
			
			cellList.add(scheduledSessionCell);
			scheduledSessionsContainer.addView(scheduledSessionCell);

			sessionCells[i] = scheduledSessionCell;
		}

	}
}
