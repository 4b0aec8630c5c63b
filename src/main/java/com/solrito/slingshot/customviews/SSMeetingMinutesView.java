/*
 * Shows the shared meeting-minutes text box with bold, italic and underline buttons, and links it
 * both ways with the session's notes controller. Local typing reaches the text watcher, which
 * compares the new text with the controller's stored escaped document, works out the change and
 * its range, and posts a revision once the server's current document has been loaded. Remote
 * revisions arrive through the listener set in prepareMeetingMinutesViewForSession; in most cases
 * it detaches the watcher, applies the edit on the UI thread through one of the post methods, and
 * the watcher is then reattached. The style buttons either set typing attributes for text not yet
 * typed or restyle the current selection. prepareMeetingMinutesViewForSession must run before any
 * typing or update, because it finds the text box and registers both the watcher and the listener.
 */
package com.solrito.slingshot.customviews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrito.slingshot.MainActivity;
import com.solrito.slingshot.R;
import com.solrito.slingshot.SSNotesController;
import com.solrito.slingshot.models.SSDocumentRevision;
import com.solrito.slingshot.models.SSRange;
import com.solrito.slingshot.network.SSSessionController;
import com.solrito.slingshot.network.SlingShotController;
import com.solrito.slingshot.uicallbacks.MeetingMinutesContentUpdateListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * A LinearLayout that inflates its own layout. It can be built from code or from XML through any
 * of the three constructors, and each of them calls initMeetingMinutesView.
 */
public class SSMeetingMinutesView extends LinearLayout {
    private LayoutInflater mInflater;
    private RelativeLayout meetingMinutesButtonBold;
    private RelativeLayout meetingMinutesButtonItalic;
    private RelativeLayout meetingMinutesButtonUnderline;
    private TextView meetingMinutesButtonUnderlineText;
    public EditText meetingMinutesText;
    /**
     * The text box's Editable. The post methods read it when they store the applied text back in
     * the notes controller.
     */
    private Editable editTextContent;
    private Context mContext;
    private SlingShotController uc;
    private SSNotesController notesController;
    /**
     * Turns each local edit into a revision. beforeTextChanged records where the change starts,
     * onTextChanged works out the changed text and its range, and afterTextChanged styles new text
     * when typing attributes are set.
     */
    private TextWatcher meetingMinutesTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {


            if (s.length() > 0) {

                // The controller's escaped document still holds the text as it was before this
                // edit, so the difference in lengths is the number of characters added or removed.
                int currentDocumentLength = SSSessionController.getSessionControllerInstance(SSMeetingMinutesView.this.mContext).getNotesController().getCurrentEscapedDocument().length();

                int selectionEnd = meetingMinutesText.getSelectionEnd();
                int position = meetingMinutesText.getSelectionStart();

                // Worked example: typing "d" after "abc" gives s of length 4 against a stored
                // length of 3. The length is 1, it is not a backspace, the caret is at 4 and
                // positionForRange is 3.
                int positionForRange = position - 1;
                int length = Math.abs(s.length() - currentDocumentLength);
                boolean isBackspace = s.length() - currentDocumentLength < 0 ? true : false;
                int lengthForRange = length - 1;
                int changeSubSeqStart = position - length;
                int changeSubSeqEnd = position;

                // When beforeTextChanged recorded a nonzero start and the caret is not at 0, the
                // change's start and end come from those offsets and not from the caret minus the
                // length.
                if (selectionBegin != 0  && selectionEnd != 0) {
                    changeSubSeqStart = selectionBegin;
                    changeSubSeqEnd = selectionEnd;}
                // When the old and new lengths match, no revision is sent. For example, replacing
                // one selected character with another leaves the length at 0.
                if (length==0 && lengthForRange==-1) {
                    return;}

                String change;

                // The default range starts one before the caret and is one shorter than the
                // change. In the example above this gives (3, 0), and the change is s[3, 4), which
                // is "d".
                SSRange changeRange = new SSRange(positionForRange, lengthForRange);

                if (length == 1) {
                    if ( !isBackspace ) {
                        change = s.subSequence(position - 1, changeSubSeqEnd).toString();}
                    else {
                        Log.d("Slingshot: ", "We caught a backspace");
                        change = "";
                        // A one-character deletion sends an empty change whose range starts where
                        // the character was, at the caret, and is 1 long. For example, deleting
                        // the character at offset 4 sends (4, 1).
                        changeRange = new SSRange(position, length);}}
                else if (isBackspace) {
                    // A longer deletion, such as a selection, is sent the same way: an empty
                    // change over the deleted range, which starts at the caret.
                    change = "";
                    changeRange = new SSRange(position, length);}
                else {
                    // A longer insertion, such as a paste, takes the text between the start and
                    // end worked out above. Pasting "xyz" at offset 2 of "ab" leaves the caret at
                    // 5 and the length at 3, so the change is s[2, 5) and the range is (4, 2).
                    change = s.subSequence(changeSubSeqStart, changeSubSeqEnd).toString();}

                Log.d("Slingshot",String.format("The change is: %s, length is %d, change range is %s", change, length, changeRange.toString() ));

                // Until the server's current document has been applied, local edits change neither
                // the stored document nor the server.
                if (loadedCurrentDocumentFromServer) {
                    // The stored document is updated before the revision is made, so the next edit
                    // is measured against this text.
                    SSSessionController.getSessionControllerInstance(SSMeetingMinutesView.this.mContext).getNotesController().setCurrentEscapedDocument(s.toString());
                    try {
                        SSSessionController.getSessionControllerInstance(SSMeetingMinutesView.this.mContext).getNotesController().makeRevisionWithRange(change, changeRange);}
                    catch(StringIndexOutOfBoundsException e) {
                        e.printStackTrace();}}
                selectionBegin = 0;}
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            // The start of the changed region, which onTextChanged reads. For an insertion, it is
            // where the new text begins.
            selectionBegin = start;
            selectionEnd = meetingMinutesText.getSelectionEnd();

        }

        @Override
        public void afterTextChanged(Editable s) {

            // When a style button set typing attributes with nothing selected, each edit reapplies
            // them to the text typed since that point.
            if (typingAttributes.size() > 0) {makeFormattingChange();}


        }
    };

    private int currentEditTextCount=0;
    private boolean isPostingRevision = false;
    /**
     * Style for text not yet typed. It is taken from the notes controller when a style button is
     * pressed with nothing selected, and an empty map means typing is left unstyled.
     */
    private HashMap<String, String> typingAttributes = new HashMap<String, String>();
    /**
     * initMeetingMinutesView fills it with the four font names mapped to 0 through 3.
     */
    private HashMap<String, Integer> fontConversionMap = new HashMap<String, Integer>();
    /**
     * The caret offset at the moment a style button was pressed with nothing selected.
     * makeFormattingChange styles text from this offset onward.
     */
    private int offsetForEditingStyle = 0;
    private HashMap<String, Object> revision;
    private HashMap<String, Object> mostRecentRevision;
    private int selectionBegin = 0;
    private int selectionEnd = 0;
    HashMap<String, Object> revisionMap = new HashMap<String, Object>();

    /**
     * Set only once a current-document revision has been applied. Until then, the watcher sends no
     * revisions.
     */
    private boolean loadedCurrentDocumentFromServer = false;

    public void shareMeetingMinutesWithMethod() {
    }

    /**
     * Empties both stored documents and the box. The watcher is removed around setText so that the
     * clearing is not sent as a deletion revision. Nothing happens if
     * prepareMeetingMinutesViewForSession has not yet found the text box.
     */
    public void clearMeetingMinutes() {
        if (meetingMinutesText != null) {
            SSSessionController.getSessionControllerInstance(this.getContext()).getNotesController().setCurrentDocument("");
            SSSessionController.getSessionControllerInstance(this.getContext()).getNotesController().setCurrentEscapedDocument("");
            meetingMinutesText.removeTextChangedListener(meetingMinutesTextWatcher);
            meetingMinutesText.setText("");
            // setText replaced the Editable, so the cached one is taken again.
            editTextContent = meetingMinutesText.getEditableText();
            meetingMinutesText.addTextChangedListener(meetingMinutesTextWatcher);

        }
    }



    /**
     * Applies the typing attributes to the text typed since offsetForEditingStyle. The font name
     * picks the style: each of the four names maps to normal, bold, italic or bold italic, and any
     * other name leaves normal. An offset past the text throws IndexOutOfBoundsException, which is
     * caught and printed.
     */
    private void makeFormattingChange() {
        Spannable span = meetingMinutesText.getText();


        if (typingAttributes.size() > 0) {
            String fontName = typingAttributes.get("fn");
            String underline = typingAttributes.get("underline");

            StyleSpan style = new StyleSpan(Typeface.NORMAL);
            // The typing attributes must contain "fn", or this throws. The style covers what was
            // typed from the saved offset up to the caret, while the underline reaches to the end
            // of the text.
            if (fontName.equalsIgnoreCase("HelveticaNeue")) {
                style = new StyleSpan(Typeface.NORMAL);}
            else if (fontName.equalsIgnoreCase("HelveticaNeue-Bold")) {
                style = new StyleSpan(Typeface.BOLD);}
            else if (fontName.equalsIgnoreCase("HelveticaNeue-Italic")) {
                style = new StyleSpan(Typeface.ITALIC);}
            else if (fontName.equalsIgnoreCase("HelveticaNeue-BoldItalic")) {
                style = new StyleSpan(Typeface.BOLD_ITALIC);}

            try {
                span.setSpan(style, offsetForEditingStyle, meetingMinutesText.getSelectionEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // An underline is added only when the value under this key is the text true. A
                // missing value parses as false.
                if (Boolean.parseBoolean(underline)) {
                    span.setSpan(new UnderlineSpan(), offsetForEditingStyle, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies a format map whose keys are range strings and whose values hold font, ul and fs.
     * Each entry is copied into the fn, ul and fs keys that makeFormattingChangeForRange reads. A
     * missing font, ul or fs throws NullPointerException, and a null map does nothing.
     */
    private void makeFormattingChangeWithFormatMap(HashMap<String, HashMap<String, String>> formatMap) {

        if (formatMap != null) {
            Set ranges = formatMap.keySet();
            Object[] formatRanges = ranges.toArray();
            for (int x = 0; x < formatRanges.length; x++) {
                String rng = (String) formatRanges[x];
                HashMap<String, String> frmtMap = formatMap.get(rng);

                HashMap<String, String> attrs = new HashMap<String, String>();

                String fn = frmtMap.get("font").toString();
                String ul = frmtMap.get("ul").toString();
                String fs = frmtMap.get("fs").toString();

                attrs.put("fn", fn);
                attrs.put("ul", ul);
                attrs.put("fs", fs);

                makeFormattingChangeForRange(SSRange.stringToRange(rng), attrs);
            }

        }
    }

    /**
     * Restyles one range. The attributes are read here, but the span work is posted to the UI
     * thread. There, every StyleSpan touching the range is removed whole, and the new style is
     * then set over the range. Only StyleSpans are removed, so an earlier underline in the range
     * stays. isPostingRevision is cleared as soon as the work is posted, not when it runs.
     */
    private void makeFormattingChangeForRange(SSRange range, HashMap<String, String> attributes) {
        final int frmtStart = range.getStart();
        final int frmtLength = range.getLength();
        final int frmtChangeEnd = frmtStart + frmtLength;

        final Spannable span = meetingMinutesText.getText();

        final int textLength = meetingMinutesText.getText().length();

        if (attributes.size() > 0) {
            final String fontName = attributes.get("fn");
            String ulValue;
            if (attributes.containsKey("ul")) {
                 ulValue= attributes.get("ul");
            }
            final String undrln = attributes.get("ul");

            StyleSpan style = new StyleSpan(Typeface.NORMAL);

            // Uses the same font-to-style mapping as makeFormattingChange, except that the plain
            // name takes the default typeface's style.
            if (fontName.equalsIgnoreCase("HelveticaNeue")) {
                style = new StyleSpan(Typeface.DEFAULT.getStyle());}
            else if (fontName.equalsIgnoreCase("HelveticaNeue-Bold")) {
                style = new StyleSpan(Typeface.BOLD);}
            else if (fontName.equalsIgnoreCase("HelveticaNeue-Italic")) {
                style = new StyleSpan(Typeface.ITALIC);}
            else if (fontName.equalsIgnoreCase("HelveticaNeue-BoldItalic")) {
                style = new StyleSpan(Typeface.BOLD_ITALIC);}

            final StyleSpan theStyleSpan = style;

            final Spannable theSpan = span;

            HashMap<String, HashMap<String, String>> frmts = new HashMap<String, HashMap<String, String>>();
            HashMap<String, String> attrs = new HashMap<String, String>();

            attrs.put("fn", fontName);
            attrs.put("ul", undrln);

            frmts.put(range.getStringRepresentation(), attrs);

            MainActivity mActivity = (MainActivity)this.mContext;
            mActivity.runOnUiThread
                    (new Runnable() {
                        public void run() {
                            StyleSpan[] ss = theSpan.getSpans(frmtStart, frmtChangeEnd, StyleSpan.class);
                            for (int i = 0; i < ss.length; i++) {
                                theSpan.removeSpan(ss[i]);}


                            if (meetingMinutesText.length() >= (frmtStart+frmtLength)) {
                                theSpan.setSpan(theStyleSpan, frmtStart, frmtChangeEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                if (Boolean.parseBoolean(undrln)) {
                                    // The underline covers the range, as the style does. It is
                                    // applied only when the attributes carry "ul" with the value
                                    // true.
                                    theSpan.setSpan(new UnderlineSpan(), frmtStart, frmtChangeEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                            }}


                    });

        }
        isPostingRevision = false;
    }

    /**
     * With nothing selected, the button state only changes the controller's typing attributes,
     * which the watcher then applies to later typing from the caret. With a selection, the
     * controller toggles bold over that range, and the view restyles the range as bold from the UI
     * thread.
     */
    private void toggleBold() {


        int selectedLength = meetingMinutesText.getSelectionEnd() - meetingMinutesText.getSelectionStart();

        if (selectedLength == 0) {
            SSSessionController.getSessionControllerInstance(mContext).getNotesController().setBold(meetingMinutesButtonBold.isSelected());
            // The field now refers to the controller's own map, so later changes made there are
            // seen here.
            typingAttributes = SSSessionController.getSessionControllerInstance(mContext).getNotesController().typingAttributes;
            // Styled typing will start at the caret's present offset.
            offsetForEditingStyle = meetingMinutesText.getSelectionEnd();
        }

        else {

            int rngLocation = meetingMinutesText.getSelectionStart();
            int rngLength = selectedLength;
            // Bold, italic and underline use the selection as it is. For example, a selection of 5
            // to 8 gives the range (5, 3).
            final SSRange rng = new SSRange(rngLocation, rngLength);
            ArrayList<SSRange> rngs = new ArrayList<SSRange>();
            final HashMap<String, String> attrs = new HashMap<String, String>();

            String fn = "HelveticaNeue-Bold";
            String ul = "false";

            attrs.put("fn", fn);
            attrs.put("ul", ul);

            rngs.add(rng);



            SSSessionController.getSessionControllerInstance(mContext).getNotesController().toggleBoldInRanges(rngs, meetingMinutesButtonBold.isSelected());
            MainActivity mActivity = (MainActivity)this.mContext;
            mActivity.runOnUiThread
                    (new Runnable() {
                        public void run() {
                            makeFormattingChangeForRange(rng, attrs);
                        }});
        }


    }

    /**
     * Works like toggleBold, but sets italic through the controller and gives a selection the
     * italic style.
     */
    private void toggleItalic() {

        int selectedLength = meetingMinutesText.getSelectionEnd() - meetingMinutesText.getSelectionStart();

        if (selectedLength == 0) {

            SSSessionController.getSessionControllerInstance(mContext).getNotesController().setItalic(meetingMinutesButtonItalic.isSelected());
            typingAttributes = SSSessionController.getSessionControllerInstance(mContext).getNotesController().typingAttributes;
            offsetForEditingStyle = meetingMinutesText.getSelectionEnd();
        }

        else {
            int rngLocation = meetingMinutesText.getSelectionStart();
            int rngLength = selectedLength;
            final SSRange rng = new SSRange(rngLocation, rngLength);
            ArrayList<SSRange> rngs = new ArrayList<SSRange>();
            final HashMap<String, String> attrs = new HashMap<String, String>();

            String fn = "HelveticaNeue-Italic";
            String ul = "false";

            attrs.put("fn", fn);
            attrs.put("ul", ul);

            rngs.add(rng);
            SSSessionController.getSessionControllerInstance(mContext).getNotesController().toggleItalicInRanges(rngs, meetingMinutesButtonItalic.isSelected());

            MainActivity mActivity = (MainActivity)this.mContext;
            mActivity.runOnUiThread
                    (new Runnable() {
                        public void run() {
                            makeFormattingChangeForRange(rng, attrs);
                        }});

        }


    }

    /**
     * Works like toggleBold, but a selection gets the plain style plus an underline. Because the
     * plain style replaces the StyleSpans in the range, any bold or italic there is dropped.
     */
    private void toggleUnderline() {

        int selectedLength = meetingMinutesText.getSelectionEnd() - meetingMinutesText.getSelectionStart();


        if (selectedLength == 0) {

            SSSessionController.getSessionControllerInstance(mContext).getNotesController().setUnderline(meetingMinutesButtonUnderline.isSelected());
            typingAttributes = SSSessionController.getSessionControllerInstance(mContext).getNotesController().typingAttributes;
            offsetForEditingStyle = meetingMinutesText.getSelectionEnd();

        }

        else {
            final int rngLocation = meetingMinutesText.getSelectionStart();
            final int rngLength = selectedLength;
            final SSRange rng = new SSRange(rngLocation, rngLength);
            final ArrayList<SSRange> rngs = new ArrayList<SSRange>();

            final HashMap<String, String> attrs = new HashMap<String, String>();

            String fn = "HelveticaNeue";
            String ul = "true";

            attrs.put("fn", fn);
            attrs.put("ul", ul);

            rngs.add(rng);


            SSSessionController.getSessionControllerInstance(mContext).getNotesController().toggleUnderlineInRanges(rngs, meetingMinutesButtonUnderline.isSelected());

            MainActivity mActivity = (MainActivity)this.mContext;
            mActivity.runOnUiThread
                    (new Runnable() {
                        public void run() {
                            makeFormattingChangeForRange(rng, attrs);
                        }});


        }
    }


    /**
     * Each constructor keeps the context and builds the view. The context must be a MainActivity,
     * because the UI-thread posts below cast it to one.
     */
    public SSMeetingMinutesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        initMeetingMinutesView();
    }

    public SSMeetingMinutesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        initMeetingMinutesView();
    }

    public SSMeetingMinutesView(Context context) {
        super(context);
        this.mContext = context;
        initMeetingMinutesView();
    }


    /**
     * Inflates the layout into this view and finds the style buttons, which all start unselected.
     * The text box itself is found later, in prepareMeetingMinutesViewForSession.
     */
    private void initMeetingMinutesView() {
        ((Activity)this.getContext()).getLayoutInflater().inflate(R.layout.meeting_minutes_view, this);

        meetingMinutesButtonBold = (RelativeLayout) findViewById(R.id.MeetingMinutesButtonBold);
        meetingMinutesButtonItalic = (RelativeLayout) findViewById(R.id.MeetingMinutesButtonItalic);
        meetingMinutesButtonUnderline = (RelativeLayout) findViewById(R.id.MeetingMinutesButtonUnderline);
        meetingMinutesButtonUnderlineText = (TextView) findViewById(R.id.MeetingMinutesUnderlineText);

        meetingMinutesButtonBold.setSelected(false);
        meetingMinutesButtonItalic.setSelected(false);
        meetingMinutesButtonUnderline.setSelected(false);

        fontConversionMap = new HashMap<String, Integer>();

        fontConversionMap.put("HelveticaNeue", 0);
        fontConversionMap.put("HelveticaNeue-Bold", 1);
        fontConversionMap.put("HelveticaNeue-Italic", 2);
        fontConversionMap.put("HelveticaNeue-BoldItalic", 3);

    }

    /**
     * Replaces the text between two offsets with the content on the UI thread, stores the result
     * in the notes controller and reattaches the watcher. For example, start 3 and end 9 on a
     * 5-character text replace [3, 5). Unlike the insert methods, this one uses the content
     * without unescaping it.
     */
    private void postReplacedContentRevisionToUI
            (final String content,
             final int startPosition,
             final int endPosition) {


        MainActivity mActivity = (MainActivity)this.mContext;
        mActivity.runOnUiThread
                (new Runnable() {
                    public void run() {
                        String oldMMText = meetingMinutesText.getText().toString();
                        int sp = startPosition;
                        int ep = endPosition;

                        // Both ends are clamped to the text length.
                        if (sp > oldMMText.length()) {
                            sp = oldMMText.length();}

                        if (ep > oldMMText.length()) {
                            ep = oldMMText.length();}

                        String c = content;

                        int len = c.length();

                try {
                    meetingMinutesText.setSelection(sp);

                    meetingMinutesText.getText().replace(sp, ep, c);

                    SSSessionController.getSessionControllerInstance(mContext).getNotesController().setCurrentEscapedDocument(editTextContent.toString());

                    meetingMinutesText.
                            addTextChangedListener
                                    (meetingMinutesTextWatcher);
                    meetingMinutesText.setSelection(ep);
                    isPostingRevision = false;}
                catch (Exception e) {
                    e.printStackTrace();}
                    }
                });
    }

    /**
     * Deletes text on the UI thread. The second argument is a length, not an end offset: start 2
     * with length 3 on a 4-character text removes [2, 4). Any exception is swallowed, and the
     * watcher is reattached and isPostingRevision cleared either way.
     */
    private void postDeleteContentRevisionToUI
            (final int startPosition,
             final int endPosition) {

        MainActivity mActivity = (MainActivity)this.mContext;
        mActivity.runOnUiThread
                (new Runnable() {
                    public void run() {
                        int contentLength = meetingMinutesText.getText().length();

                try {

                    int sp = startPosition;
                    int ep = endPosition;

                    String oldMMText = meetingMinutesText.getText().toString();
                    if (sp > oldMMText.length()) {
                        sp = oldMMText.length();}

                    // Removes the range's length from the start position, within the text
                    meetingMinutesText.getText().delete(sp, Math.min(sp + ep, contentLength));
                    SSSessionController.getSessionControllerInstance(mContext).getNotesController().setCurrentEscapedDocument(editTextContent.toString());
                }
                        catch(Exception e) {
                        }
                        isPostingRevision = false;
                        meetingMinutesText.
                                addTextChangedListener
                                        (meetingMinutesTextWatcher);}});
    }


    /**
     * Inserts the content at the start offset on the UI thread. It first undoes JSON escapes and
     * then Java escapes, so an escaped newline becomes a real one. The end offset is clamped but
     * not used. The method then stores the new text and reattaches the watcher.
     */
    private void postUpdatedRevisionToUI
            (final String content,
             final int startPosition,
             final int endPosition) {

        MainActivity mActivity = (MainActivity)this.mContext;
        mActivity.runOnUiThread
                (new Runnable() {
                    public void run() {
                        String oldMMText = meetingMinutesText.getText().toString();
                        int sp = startPosition;
                        int ep = endPosition;

                        if (sp > oldMMText.length()) {
                            sp = oldMMText.length();}

                        if (ep > oldMMText.length()) {
                            ep = oldMMText.length();}

                        String jsonUnescaped = StringEscapeUtils.unescapeJson(content);
                        String c = StringEscapeUtils.unescapeJava(jsonUnescaped);


                        int len = c.length();



                meetingMinutesText.setSelection(sp);
                meetingMinutesText.getText().insert(sp, c);

                mostRecentRevision = revision;
                SSSessionController.getSessionControllerInstance(mContext).getNotesController().setCurrentEscapedDocument(editTextContent.toString());
                meetingMinutesText.addTextChangedListener
                        (meetingMinutesTextWatcher);}});
    }

        /**
         * Performs the same insert as postUpdatedRevisionToUI and then applies each entry of the
         * format map. An out-of-range insert is ignored, and the rest still runs.
         */
        private void postUpdatedRevisionToUIWithFormatting
             (final String content,
              final int startPosition,
              final int endPosition,
              final HashMap<String, HashMap<String, String>> formatMap) {

        MainActivity mActivity = (MainActivity)this.mContext;
        mActivity.runOnUiThread
                (new Runnable() {
                    public void run() {
                        String oldMMText = meetingMinutesText.getText().toString();
                        int sp = startPosition;
                        int ep = endPosition;

                        if (sp > oldMMText.length()) {
                            sp = oldMMText.length();}

                        if (ep > oldMMText.length()) {
                            ep = oldMMText.length();}

                        String jsonUnescaped = StringEscapeUtils.unescapeJson(content);
                        String c = StringEscapeUtils.unescapeJava(jsonUnescaped);


                        int len = c.length();

                        try {
                            meetingMinutesText.setSelection(sp);
                            meetingMinutesText.getText().insert(sp, c);}
                        catch(IndexOutOfBoundsException e) {}

                mostRecentRevision = revision;
                SSSessionController.getSessionControllerInstance(mContext).getNotesController().setCurrentEscapedDocument(editTextContent.toString());

                if (formatMap != null) {

                    Set ranges = formatMap.keySet();
                    Object[] formatRanges = ranges.toArray();

                    // Each range is restyled through a further post to the UI thread, so the
                    // styling runs after this runnable has finished.
                    for (int x = 0; x < formatRanges.length; x++) {
                        final String rng = (String) formatRanges[x];
                        final HashMap<String, String> frmtMap = formatMap.get(rng);

                        final HashMap<String, String> attrs = new HashMap<String, String>();

                        String fn = frmtMap.get("font").toString();
                        String ul = frmtMap.get("ul").toString();
                        String fs = frmtMap.get("fs").toString();

                        attrs.put("fn", fn);
                        attrs.put("ul", ul);
                        attrs.put("fs", fs);

                        MainActivity mActivity = (MainActivity)SSMeetingMinutesView.this.mContext;
                        mActivity.runOnUiThread
                                (new Runnable() {
                                    public void run() {
                                        makeFormattingChangeForRange(SSRange.stringToRange(rng), attrs);

                                    }
                                });


                    }
                }


                meetingMinutesText.addTextChangedListener
                        (meetingMinutesTextWatcher);}});
    }



    /**
     * Wires up the session: the button listeners, the text box and its watcher, and the listener
     * for remote revisions. It also empties the box.
     */
    public void prepareMeetingMinutesViewForSession() {

        meetingMinutesButtonBold.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each click flips the button's selected state first, so the toggle method reads
                // the new state.
                if (!meetingMinutesButtonBold.isSelected()) {
                    meetingMinutesButtonBold.setSelected(true);
                }
                else {
                    meetingMinutesButtonBold.setSelected(false);}
                
                toggleBold();
            }
        });

        meetingMinutesButtonItalic.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!meetingMinutesButtonItalic.isSelected()) {
                    meetingMinutesButtonItalic.setSelected(true);
                }
                else {
                    meetingMinutesButtonItalic.setSelected(false);}

                toggleItalic();
            }
        });

        meetingMinutesButtonUnderline.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!meetingMinutesButtonUnderline.isSelected()) {
                    meetingMinutesButtonUnderline.setSelected(true);
                }
                else {
                    meetingMinutesButtonUnderline.setSelected(false);}

                toggleUnderline();
            }
        });

        meetingMinutesButtonBold.setSelected(false);
        meetingMinutesButtonItalic.setSelected(false);
        meetingMinutesButtonUnderline.setSelected(false);

        meetingMinutesText = (EditText)findViewById(R.id.MeetingMinutesContent);
        meetingMinutesText.setText("");
        editTextContent = meetingMinutesText.getEditableText();

        uc = SlingShotController.getInstance(this.mContext);

        // Receives server revisions and switches on the change type to choose how the text box is
        // updated. lrEnd holds the local range's length, not an end offset.
        SSSessionController.getSessionControllerInstance(this.mContext).setMeetingMinutesContentUpdateListener(new MeetingMinutesContentUpdateListener() {

            @Override
            public void didRecieveUpdatedDocumentRevisions(SSDocumentRevision r) {

                final Integer changeType = r.changeType;
                final String content = r.contentChange;

                final Integer lrStart = r.localRange.getStart();
                final Integer lrEnd = r.localRange.getLength();

                final Integer baseStart = r.baseRange.getStart();
                final Integer baseEnd = r.baseRange.getLength();


                MainActivity mActivity = (MainActivity) SSMeetingMinutesView.this.mContext;


                    switch (changeType) {
                        case SSNotesController.SSDocumentContentChangeTypeCursorChange:
                            // Each case detaches the watcher before changing the text, so that
                            // applying a remote revision is not posted back as a local edit. The
                            // post methods reattach it; cases 0 and 6 reattach it themselves.
                            meetingMinutesText.removeTextChangedListener(meetingMinutesTextWatcher);
                            meetingMinutesText.setSelection(lrStart);
                            meetingMinutesText.addTextChangedListener(meetingMinutesTextWatcher);
                            break;

                        case SSNotesController.SSDocumentContentChangeTypeKeyStroke:


                            meetingMinutesText.removeTextChangedListener(meetingMinutesTextWatcher);

                            // A keystroke inserts the content at the local start and applies the
                            // revision's formats.
                            postUpdatedRevisionToUIWithFormatting(content, lrStart, lrEnd, r.formats);

                            break;

                        case SSNotesController.SSDocumentContentChangeTypePaste:


                            meetingMinutesText.removeTextChangedListener(meetingMinutesTextWatcher);

                            // The caret move is posted before the insert below, so it runs first.
                            // An offset past the text is ignored.
                            mActivity.runOnUiThread
                                    (new Runnable() {
                                        public void run() {
                                            try {
                                                meetingMinutesText.setSelection(lrStart);
                                            }
                                            catch(IndexOutOfBoundsException e) {
                                            }
                                        }});


                            postUpdatedRevisionToUIWithFormatting(content, lrStart, lrEnd, r.formats);

                            break;

                        case SSNotesController.SSDocumentContentChangeTypeDelete:


                            meetingMinutesText.removeTextChangedListener(meetingMinutesTextWatcher);
                            // lrEnd is passed as a length, which postDeleteContentRevisionToUI
                            // adds to the start.
                            postDeleteContentRevisionToUI(lrStart, lrEnd);



                            break;

                        case SSNotesController.SSDocumentContentChangeTypeReplace:


                            meetingMinutesText.removeTextChangedListener(meetingMinutesTextWatcher);
                            // The end offset is built as the start plus the length. For example,
                            // start 4 and length 2 replace [4, 6).
                            postReplacedContentRevisionToUI(content, lrStart, (lrStart+lrEnd));



                            break;

                        case SSNotesController.SSDocumentContentChangeTypeCurrentDocument:

                            meetingMinutesText.removeTextChangedListener(meetingMinutesTextWatcher);


                            // A nonzero local start inserts the content at the current selection.
                            // Otherwise the whole box is cleared and refilled along with the
                            // formats. Both paths set the flag that lets
                            // local edits be sent.
                            if (lrStart != 0) {


                            // Here the content goes in at the caret, not at lrStart. The flag is
                            // set inside this post, so local edits are still not sent until the
                            // post runs.
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {

                            postUpdatedRevisionToUI(content, meetingMinutesText.getSelectionStart(), meetingMinutesText.getSelectionEnd());
                            SSMeetingMinutesView.this.loadedCurrentDocumentFromServer = true;}});}
                            else {
                                meetingMinutesText.removeTextChangedListener(meetingMinutesTextWatcher);

                                // The whole document replaces the box's text.
                                mActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // The clearing is posted before the insert, so the
                                        // document goes into an empty box.
                                        meetingMinutesText.getText().delete(0, meetingMinutesText.getText().length());}});
                                postUpdatedRevisionToUIWithFormatting(content, 0, 0, r.formats);
                                // The flag is set at once, while the clearing and the insert may
                                // still be queued on the UI thread.
                                SSMeetingMinutesView.this.loadedCurrentDocumentFromServer = true;
                            }
                            break;

                        case SSNotesController.SSDocumentContentChangeTypeFormatChange:

                            meetingMinutesText.removeTextChangedListener(meetingMinutesTextWatcher);
                            // A format change leaves the text as it is, so the watcher is
                            // reattached here directly. The span work itself is posted and runs
                            // later.
                            makeFormattingChangeWithFormatMap(r.formats);
                            meetingMinutesText.addTextChangedListener(meetingMinutesTextWatcher);
                            break;

                        default:
                            break;
                    }

            }});

            // Attached last, after setText(""), so that the setup does not send a revision.
            meetingMinutesText.addTextChangedListener(meetingMinutesTextWatcher);


        }

}
