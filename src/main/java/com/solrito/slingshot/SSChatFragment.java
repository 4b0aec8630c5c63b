/*
 * Chat panel hosted by MainActivity that binds the compose box and the send and hide buttons to an
 * SSChatView, which does the publishing. Sending, by button or by keyboard action, flattens the
 * text to one line and clears the box. Every visibility change starts a one-shot timer that
 * scrolls the transcript to the bottom on the UI thread. The activity reference from onAttach and
 * mContext from onCreateView must both be set before the listeners or the keyboard helper run.
 */
package com.solrito.slingshot;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solrito.slingshot.customviews.SSChatView;

import java.util.Timer;
import java.util.TimerTask;

public class SSChatFragment extends NPKNBaseFragment {
    Button publishMessageButton;
    Button postFakeMessage;
    EditText composeContent;
    ScrollView chatContentScrollView;
    RelativeLayout chatControlsContainer;
    int scrollCounter = 0;
    Context mContext;
    Button hideChatFragment;
    // Reference to Activity for fragment callbacks
    MainActivity activityReference;
    SSChatView chatView;


    @Override
    public void onAttach(Activity activity) {
        activityReference = (MainActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A new Timer, with its own thread, is made on every hide and every show; the task keeps
        // the Timer so it can stop that thread after the first scroll.
        ScrollToBottomTask scrollTask = new ScrollToBottomTask();
        Timer t = new Timer();
        scrollTask.timer = t;
        t.scheduleAtFixedRate(scrollTask, 0, 200);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedStateInstance) {
        mContext = getActivity();
        View ret = inflater.inflate(R.layout.chat_layout, container, false);


        publishMessageButton = (Button) ret.findViewById(R.id.SendMessageButton);
        publishMessageButton.setOnClickListener(sendChatMessageListener);
        composeContent = (EditText) ret.findViewById(R.id.ChatComposeContent);
        composeContent.setOnEditorActionListener(keyboardActionListener);
        composeContent.setImeActionLabel("Send", KeyEvent.KEYCODE_ENTER);

        hideChatFragment = (Button) ret.findViewById(R.id.HideChatFragment);


        chatContentScrollView = (ScrollView) ret.findViewById(R.id.ChatScrollView);
        chatControlsContainer = (RelativeLayout) ret.findViewById(R.id.chatEditTextAndButton);

        hideChatFragment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeChatFragment();
            }
        });

        chatView = (SSChatView) ret.findViewById(R.id.ChatView);

        return ret;
    }

    class ScrollToBottomTask extends TimerTask {
        Timer timer;

        @Override
        public void run() {
            // A TimerTask runs on the timer thread, so the scroll is posted to the UI thread. If
            // that post waits longer than the 200 ms period, later runs may post extra scrolls
            // before cancel takes effect, and the repeated cancel calls have no further effect.
            activityReference.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    chatContentScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    cancel(); // Stop this task from repeating
                    timer.cancel(); // and end the timer's thread
                }
            });
        }
    }

    public void disableChatControls() {
        chatControlsContainer.setVisibility(View.GONE);
    }

    public void enableChatControls() {
        chatControlsContainer.setVisibility(View.VISIBLE);
    }

    private void postChatMessage() {
        String messageText = composeContent.getText().toString();
        // Newlines become spaces before the length check, so input of two newlines becomes two
        // spaces and is still published, while an empty box posts nothing.
        messageText = messageText.replace("\n"," ");
        if (messageText.length() > 0) {
            chatView.publishUserChatMessage(messageText);
            composeContent.requestFocus();
            composeContent.setText("");
        }
    }

    private View.OnClickListener sendChatMessageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismissKeyboardIfOpen();
            postChatMessage();
        }
    };


    public void closeChatFragment() {
        // The activity decides visibility; the keyboard is then hidden using the window token of
        // the host's decor view.
        activityReference.toggleChatFragment();
        dismissKeyboardIfOpen();
    }

    private TextView.OnEditorActionListener keyboardActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            postChatMessage();
            // Returning false lets the editor's default action handling run as well; any editor
            // action, not only Send, triggers a post.
            return false;
        }
    };

    private void dismissKeyboardIfOpen() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // This needs mContext, which is set in onCreateView.
        imm.hideSoftInputFromWindow(((Activity) mContext).getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void prepareChatViewForSession() {
        chatView.prepareChatViewForSession();
    }
}
