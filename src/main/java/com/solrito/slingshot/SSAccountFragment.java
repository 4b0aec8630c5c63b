/*
 * Account screen shown as a modal over MainActivity. It labels the current user and turns each row
 * and button into a navigation call on the activity's fragment manager. onAttach stores the host
 * as MainActivity, onCreateView binds the views and listeners, and onHiddenChanged refreshes the
 * label each time the fragment is shown again. Closing picks the next screen based on whether the
 * controller reports an active session.
 */
package com.solrito.slingshot;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SSAccountFragment extends NPKNBaseFragment {
    public static final int ACCOUNT_FRAGMENT_MODE_DEFAULT = 0;
    public static final int ACCOUNT_FRAGMENT_MODE_SUBSCRIPTION_SELECT = 1;
    public static final int ACCOUNT_FRAGMENT_MODE_TRIAL_EXPIRED = 2;

    int currentSubscriptionId;
    int updatedSubscriptionId;
    private int accountFragmentMode;

    Button closeAccountModalButton;
    Button logoutButton;
    TextView accountUsernameLabel;
    TextView accountEmailLabel;
    MainActivity mActivity;
    private boolean isTrial = false;
    RelativeLayout editUserAccountButton;
    RelativeLayout scheduledSessionsButton;
    RelativeLayout pastSessionsButton;
    RelativeLayout subscriptionsButton;

    @Override
    public void onHiddenChanged(boolean hidden) {
        if(!hidden) {
            // This runs only when the fragment is revealed, so the label shows the user the
            // controller holds at that moment; the text is the user's username even though the
            // variable says email.
            String displayEmail = mActivity.getSlingshotControllerInstance().getAppUser().username;
            accountEmailLabel.setText(displayEmail);
        }
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast requires the host to be MainActivity; any other host throws ClassCastException
        // here, before the super call.
        mActivity = (MainActivity) activity;

        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.ss_account_fragment, container, false);

        accountUsernameLabel = (TextView)ret.findViewById(R.id.account_username_label);
        closeAccountModalButton = (Button)ret.findViewById(R.id.CancelButton);
        // Both label fields bind the same view id, so the text set in onHiddenChanged appears in
        // the username label.
        accountEmailLabel       = (TextView)ret.findViewById(R.id.account_username_label);
        logoutButton            = (Button)ret.findViewById(R.id.LogoutButton);
        editUserAccountButton   = (RelativeLayout)ret.findViewById(R.id.edit_user_account_btn);
        scheduledSessionsButton = (RelativeLayout)ret.findViewById(R.id.ScheduledSessions);
        pastSessionsButton      = (RelativeLayout)ret.findViewById(R.id.PastSessions);
        subscriptionsButton     = (RelativeLayout)ret.findViewById(R.id.Subscriptions);

        editUserAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.npknfm.showFragmentHideOthers("edit_account");
            }
        });

        subscriptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The subscriptions, past-sessions and scheduled-sessions rows pass true as the
                // second argument, while the edit-account row uses the one-argument form.
                mActivity.npknfm.showFragmentHideOthers("subscriptions_fragment", true);
            }
        });
        pastSessionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.npknfm.showFragmentHideOthers("past_sessions_fragment", true);
            }
        });
        scheduledSessionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.npknfm.showFragmentHideOthers("scheduled_sessions_fragment", true);
            }
        });


        closeAccountModalButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The modal is hidden first, then the screen behind it is chosen: if inSession is
                // true the main_session tag is shown, otherwise session.
                mActivity.toggleAccountModal(MainActivity.ACCOUNT_MODAL_HIDDEN);
                if(mActivity.getSlingshotControllerInstance().inSession) {
                    mActivity.npknfm.showFragmentHideOthers("main_session");
                } else {
                    mActivity.npknfm.showFragmentHideOthers("session");
                }
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((MainActivity) getActivity()).logout();
            }
        });

        return ret;
    }


}
