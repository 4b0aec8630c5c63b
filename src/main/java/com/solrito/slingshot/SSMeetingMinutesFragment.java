/*
 * Hosts the meeting minutes editor and its sharing controls. onCreateView inflates the layout,
 * keeps references to the minutes view and the edit field, and builds a share dialog whose three
 * options all call shareMeetingMinutesContent with a command constant. That method reads the text
 * from the minutes view and then does one of three things: it opens an SMS app with the plain
 * text, opens an email app with the formatted text, or puts the formatted text on the clipboard.
 * In each case it then dismisses the dialog. Closing goes through the host MainActivity to toggle
 * the fragment, and then hides the soft keyboard.
 */
package com.solrito.slingshot;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solrito.slingshot.customviews.SSMeetingMinutesView;
import com.solrito.slingshot.network.SSSessionController;
import com.solrito.slingshot.network.SlingShotController;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class SSMeetingMinutesFragment extends NPKNBaseFragment {

    TextView copyToClipboardButton;
    TextView shareWithEmailButton;
    TextView shareWithMessageButton;
    /**
     * Set in onAttach; closeMeetingMinutesFragment casts it back to MainActivity.
     */
    Activity activityReference;
    /**
     * The host activity, captured in onCreateView. Share intents, system services and the
     * keyboard's window token all come from it, so the methods that use them need the view to have
     * been created first.
     */
    Context mContext;
    Button shareMeetingMinutesButton;
    SSMeetingMinutesView meetingMinutesView;
    EditText meetingMinutesContent;
    Button hideMeetingMinutesFragment;
    /**
     * Created once per onCreateView and reused on every share tap.
     */
    Dialog shareDialog;

    /**
     * Command codes passed to shareMeetingMinutesContent. Any other value matches no branch, so
     * nothing is shared and the dialog stays open.
     */
    private static final int SHARE_COMMAND_MESSAGE = 0;
    private static final int SHARE_COMMAND_EMAIL = 1;
    private static final int SHARE_COMMAND_COPY = 2;

    @Override
    public void onAttach(Activity activity) {
        // The host must be a MainActivity, or this cast throws; closeMeetingMinutesFragment relies
        // on it to call toggleMeetingMinutesFragment.
        activityReference = (MainActivity)activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedStateInstance) {
        mContext = this.getActivity();
        View ret = inflater.inflate(R.layout.meeting_minutes_layout, container, false);

        hideMeetingMinutesFragment = (Button)ret.findViewById(R.id.HideMeetingMinutesContentButton);
        meetingMinutesView = (SSMeetingMinutesView)ret.findViewById(R.id.MeetingMinutesView);
        meetingMinutesContent = (EditText)ret.findViewById(R.id.MeetingMinutesContent);
        shareMeetingMinutesButton = (Button)ret.findViewById(R.id.ShareMeetingMinutesButton);
        // The content layout is set here, but the dialog's buttons are looked up inside the click
        // handler, after show().
        shareDialog = new Dialog(mContext);
        shareDialog.setContentView(R.layout.share_meeting_minutes_dialog_layout);

        hideMeetingMinutesFragment.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeMeetingMinutesFragment();
            }
        });

        shareMeetingMinutesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                shareDialog.show();

                // Looked up on every tap, so each time the dialog opens the listeners below
                // replace the previous ones rather than adding to them.
                shareWithMessageButton = (TextView)shareDialog.findViewById(R.id.ShareWithSMSButton);
                // The SMS option is hidden when the controller reports no telephony. It is made
                // visible again otherwise, because the same dialog instance is reused.
                if(!SlingShotController.getInstance(mContext).hasTelephony) {
                    shareWithMessageButton.setVisibility(View.GONE);
                } else {
                    shareWithMessageButton.setVisibility(View.VISIBLE);
                }

                shareWithMessageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareMeetingMinutesContent(SHARE_COMMAND_MESSAGE);
                    }
                });
                shareWithEmailButton = (TextView)shareDialog.findViewById(R.id.ShareWithEmailButton);
                shareWithEmailButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareMeetingMinutesContent(SHARE_COMMAND_EMAIL);
                    }
                });
                copyToClipboardButton = (TextView)shareDialog.findViewById(R.id.ShareWithClipboardButton);
                copyToClipboardButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareMeetingMinutesContent(SHARE_COMMAND_COPY);
                    }
                });

            }
        });
        return ret;
    }

    /**
     * These act on the EditText found in onCreateView, so they require the view to exist.
     */
    public void disableMeetingMinutesEditText() {
        this.meetingMinutesContent.setEnabled(false);
    }

    public void enableMeetingMinutesEditText() {
        this.meetingMinutesContent.setEnabled(true);
    }

    /**
     * Asks the host MainActivity to toggle this fragment, then hides the soft keyboard if one is
     * active.
     */
    public void closeMeetingMinutesFragment() {

        ((MainActivity) activityReference).toggleMeetingMinutesFragment();
        this.dismissKeyboardIfOpen();

    }

    public void shareMeetingMinutesContent(int method) {
        // Both forms come from the text inside meetingMinutesView, not from the
        // meetingMinutesContent field. The plain Spannable feeds the SMS body, while the HTML form
        // is used for email and clipboard.
        Spannable meetingMinutesSpannable = meetingMinutesView.meetingMinutesText.getText();
        // Converting to HTML and back with Html.fromHtml below produces a new Spanned with the
        // same styling, which email and clipboard receive as rich text.
        String meetingMinutesHTML = Html.toHtml(meetingMinutesView.meetingMinutesText.getText());

        if(method == SHARE_COMMAND_MESSAGE) {
            Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW);
            smsIntent.putExtra("sms_body", meetingMinutesSpannable.toString());
            // An smsto: URI with no address leaves the recipient for the user to choose; the body
            // travels in the sms_body extra.
            smsIntent.setData(Uri.parse("smsto:"));
            mContext.startActivity(smsIntent);
            this.shareDialog.dismiss();
        } else if(method == SHARE_COMMAND_EMAIL) {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_VIEW);
            // The subject includes the current session's ID, so a current session must exist when
            // email sharing is chosen.
            String emailSubject = "Slingshot Meeting Minutes: Session " + SSSessionController.getSessionControllerInstance(mContext).getCurrentSession().getSessionID();
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(meetingMinutesHTML));
            emailIntent.setType("text/html");
            emailIntent.setData(Uri.parse("mailto:"));
            mContext.startActivity(emailIntent);
            this.shareDialog.dismiss();
        } else if(method == SHARE_COMMAND_COPY) {
            // The clip holds the styled Spanned, together with a description that declares
            // text/html under a fixed label. setPrimaryClip replaces whatever was on the
            // clipboard.
            ClipboardManager clipManager = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData.Item clipItem = new ClipData.Item(Html.fromHtml(meetingMinutesHTML));
            CharSequence clipLabel = "SlingshotMeetingMinutes";
            String[] mimeTypes = {"text/html"};
            ClipDescription clipDescription = new ClipDescription(clipLabel, mimeTypes);
            ClipData clipData = new ClipData(clipDescription, clipItem);
            clipManager.setPrimaryClip(clipData);
            this.shareDialog.dismiss();
        }
    }

    /**
     * Writes the plain-text form of the given HTML to the app's private files directory, under a
     * name built from the current session ID plus an .rtf extension. On success it returns a File
     * for that same path. On IOException it prints the stack trace and returns null, so callers
     * must check for null.
     */
    private File saveEditTextDataAsFile(String htmlText) {
        // Html.fromHtml(...).toString() drops all markup, so the file holds only the characters,
        // not the formatting.
        String contentText = Html.fromHtml(htmlText).toString();

        String fileName = "Slingshot Meeting Minutes: Session " + SSSessionController.getSessionControllerInstance(mContext).getCurrentSession().getSessionID();
        try {
            BufferedWriter output = new BufferedWriter(new FileWriter(mContext.getFilesDir()+ File.separator + fileName + ".rtf"));
            output.write(contentText);
            output.close();
            return new File(mContext.getFilesDir()+ File.separator + fileName + ".rtf");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * isAcceptingText reports whether an input connection is active, and only then is the keyboard
     * hidden using the decor view's window token. The cast requires mContext to be an Activity,
     * which holds because it comes from getActivity() in onCreateView.
     */
    private void dismissKeyboardIfOpen() {

        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        boolean isActive = imm.isAcceptingText();
        if(isActive) {
            imm.hideSoftInputFromWindow(((Activity)mContext).getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }

    /**
     * Forwards session setup to the custom minutes view; the fragment keeps no session state of
     * its own.
     */
    public void prepareMeetingMinutesViewForSession() {

        this.meetingMinutesView.prepareMeetingMinutesViewForSession();

    }


}
