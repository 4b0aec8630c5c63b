/*
 * Shows a user's past sessions as a vertical list of cells. displayPastSessions clears the
 * container and the cell list, then reads the "participations" array from the given JSON. It
 * builds one SSPastSessionsCell per entry using the host activity and adds each to the container
 * in order. The cancel button asks the host MainActivity's fragment manager to show the "account"
 * fragment and hide the others.
 */
package com.solrito.slingshot;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solrito.slingshot.customviews.SSPastSessionsCell;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SSPastSessionsFragment extends NPKNBaseFragment {

    TextView testText;
    MainActivity mActivity;
    TextView fragmentTitle;
    TextView accountEmailLabel;
    Button closeAccountModalButton;
    ScrollView scrollView;
    LinearLayout pastSessionsContainer;
    JSONObject pastSessions;
    ArrayList<SSPastSessionsCell> cellList = new ArrayList<>();
    JSONObject[] pastSessionsArray;
    SSPastSessionsCell pastSessionCells[];

    @Override
    public void onAttach(Activity activity) {
        // The host must be a MainActivity or this cast throws; both the cancel button and cell
        // construction depend on it.
        mActivity = (MainActivity)activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View ret = inflater.inflate(R.layout.ss_past_sessions_fragment, container, false);
        closeAccountModalButton = (Button)ret.findViewById(R.id.CancelButton);

        pastSessionsContainer = (LinearLayout)ret.findViewById(R.id.PastSessionsContainer);
        closeAccountModalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.npknfm.showFragmentHideOthers("account");
            }
        });
        return ret;
    }

    /**
     * Removes only the views; cellList and pastSessionCells keep their cells until the next
     * displayPastSessions call.
     */
    public void clearPastSessionFragment() {
        this.pastSessionsContainer.removeAllViews();
    }

    public void displayPastSessions(JSONObject jsonResults) {
        this.pastSessionsContainer.removeAllViews();
        cellList.clear();

        // optJSONArray returns null when the key is missing or is not an array, and then the next
        // line throws. An empty array just leaves the list empty.
        JSONArray jsonPastSessions = jsonResults.optJSONArray("participations");

        // Both arrays are sized to the entry count, so pastSessionCells[i] matches entry i.
        pastSessionsArray = new JSONObject[jsonPastSessions.length()];
        pastSessionCells = new SSPastSessionsCell[pastSessionsArray.length];
        for(int i = 0 ; i < jsonPastSessions.length(); i++) {
            // Entries that are not JSON objects come back as null and are passed to the cell
            // unchanged.
            JSONObject session = jsonPastSessions.optJSONObject(i);
            final SSPastSessionsCell pastSessionsCell = new SSPastSessionsCell(mActivity);
            pastSessionsCell.buildCellWithJson(session, false);
            pastSessionsCell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            // Each cell is kept in cellList, stored at the same index in pastSessionCells, and
            // added to the container as a child view.
            cellList.add(pastSessionsCell);
            pastSessionsContainer.addView(pastSessionsCell);
            pastSessionCells[i] = pastSessionsCell;

        }

    }

}
