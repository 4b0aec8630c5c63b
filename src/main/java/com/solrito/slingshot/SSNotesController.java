/*
 * Keeps the client side of a shared, revisioned notes document. Local edits and style toggles
 * become SSDocumentRevision objects, numbered from currentRevision, turned into a JSON map and
 * passed to the session controller's native revision callback. Incoming server revisions go
 * through handleRevisionUpdate, where handleServerRevision checks each one against the length of
 * the stored escaped document. Accepted revisions raise the revision counters and go to the
 * meeting minutes update listener; stale or out-of-bounds ones trigger a request for the full
 * current document. Bold, italic and underline flags are kept as typing attributes, a map of font
 * name, underline flag and colour that is attached to inserted or replacing text.
 */
package com.solrito.slingshot;

import android.content.Context;

import com.solrito.slingshot.models.SSDocumentRevision;
import com.solrito.slingshot.models.SSRange;
import com.solrito.slingshot.network.SSSessionController;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.Range;
import org.json.JSONObject;

public class SSNotesController {

    boolean enabled = false;
    /**
     * Shared counter. Each outgoing revision increments it before use, and accepted server
     * revisions raise it to their own number, so the next local revision is numbered after the
     * newest one seen.
     */
    int currentRevision = 0;
    /**
     * Highest revision number accepted from the server; it is only ever raised, never lowered.
     */
    int lastServerRevision;
    boolean isPostingUpdateFromServer = false;
    boolean isPostingRevision = false;
    public boolean italic = false;
    public boolean bold = false;
    public boolean underline = false;
    /**
     * The constructor assigns an empty map here, so restoreDefaultTypingAttributes leaves
     * typingAttributes empty.
     */
    public HashMap<String, String> defaultTypingAttributes = new HashMap<>();
    /**
     * setTypingAttributes replaces this with a new map instead of changing it, so maps already
     * placed into a revision's formats keep the values they had.
     */
    public HashMap<String, String> typingAttributes = new HashMap<String, String>();
    Context mContext;
    String revisionString = "";
    String serverDocument = "";
    String currentDocument = "";
    /**
     * Its length is the document extent used to validate server revisions. In this class only
     * setCurrentEscapedDocument assigns it.
     */
    String escapedRevisionDocument = "";
    /**
     * Sent as a string in the fontSize of each content revision. Font names are built from
     * fontName plus a style suffix.
     */
    int fontSize = 15;
    String fontName="HelveticaNeue";
    String textColor = "#000000";
    /**
     * Holds the type of the last revision built by makeRevisionWithRange, or -1 when no branch
     * matched.
     */
    public int contentChangeType;
    /**
     * Keys are the string forms of SSRange, so a later format for an identical range overwrites
     * the earlier one. Entries are never removed.
     */
    HashMap<String, HashMap<String, String>> currentDocumentAttributesByRange = new HashMap<>();

    public void setCurrentDocument(String doc) {
        this.currentDocument = doc;
    }

    public String getCurrentEscapedDocument() {
        return escapedRevisionDocument;
    }

    public void setCurrentEscapedDocument(String doc) {
        escapedRevisionDocument = doc;
    }

    /**
     * Change-type codes written into each revision's changeType and matched against incoming
     * server revisions in handleServerRevision.
     */
    public static final int SSDocumentContentChangeTypeCursorChange = 0;
    public static final int SSDocumentContentChangeTypeKeyStroke = 1;
    public static final int SSDocumentContentChangeTypePaste = 2;
    public static final int SSDocumentContentChangeTypeDelete = 3;
    public static final int SSDocumentContentChangeTypeReplace = 4;
    public static final int SSDocumentContentChangeTypeCurrentDocument = 5;
    public static final int SSDocumentContentChangeTypeFormatChange = 6;

    /**
     * Each setter stores its flag and then rebuilds the whole typing attribute map from all three
     * flags, so changing one flag keeps the other two.
     */
    public void setUnderline(boolean underline) {

        this.underline = underline;
        this.setTypingAttributes();

    }

    public void setItalic(boolean italic) {

        this.italic = italic;
        this.setTypingAttributes();

    }

    public void setBold(boolean bold) {

        this.bold = bold;
        this.setTypingAttributes();

    }

    /**
     * Seeds the range map with one entry covering the escaped document. That document is still
     * empty here, so the range starts at 0 with length 0 and maps to the empty default attributes.
     * setTypingAttributes then builds plain typing attributes: font HelveticaNeue, underline
     * "false", colour #000000.
     */
    public SSNotesController() {
        SSRange currentDocumentRange;
        typingAttributes = new HashMap<>();
        currentDocumentAttributesByRange = new HashMap<>();

        currentDocumentRange = new SSRange(0, escapedRevisionDocument.length());
        HashMap<String, String> defaultAttributeMap = new HashMap<String, String>();
        defaultTypingAttributes = defaultAttributeMap;
        currentDocumentAttributesByRange.put(currentDocumentRange.getStringRepresentation(), defaultTypingAttributes);
        this.setTypingAttributes();
    }

    /**
     * Changes the existing map in place, unlike setTypingAttributes, so anything holding the
     * current map sees the change.
     */
    private void restoreDefaultTypingAttributes() {
        this.typingAttributes.clear();
        this.typingAttributes.putAll(defaultTypingAttributes);
    }

    /**
     * Each range gets only a font name, with bold forced off. Turning italic on gives
     * HelveticaNeue-Italic and turning it off gives plain HelveticaNeue, which drops any bold on
     * that range.
     */
    public void toggleItalicInRanges(ArrayList<SSRange> ranges, boolean addTrait) {
        HashMap<String, HashMap<String, String>> change = new HashMap<String, HashMap<String, String>>();

        for(SSRange range : ranges) {
            boolean isBold = false;
            boolean isItalic = addTrait;

            String fn = fontName(isBold, isItalic);
            HashMap<String, String> attribute = new HashMap<>();
            attribute.put("fn", fn);
            currentDocumentAttributesByRange.put(range.getStringRepresentation(), attribute);
        }
        // The change is a copy of every range format recorded so far, not just the ranges passed
        // in. The constructor always stores one entry, so this map is never empty, and
        // makeFormatChange runs on every call, even when the list is empty.
        HashMap<String, HashMap<String, String>> latestAttributes = currentDocumentAttributesByRange;
        if(latestAttributes.keySet().size() > 0) {
            change.putAll(latestAttributes);
        }
        if(change.keySet().size() > 0) this.makeFormatChange(change);
    }

    /**
     * Same as the italic version but with italic forced off: addTrait true gives
     * HelveticaNeue-Bold, false gives HelveticaNeue.
     */
    public void toggleBoldInRanges(ArrayList<SSRange> ranges, boolean addTrait) {
        HashMap<String, HashMap<String, String>> change = new HashMap<String, HashMap<String, String>>();

        for(SSRange range : ranges) {
            boolean isBold = addTrait;
            boolean isItalic = false;

            String fn = fontName(isBold, isItalic);
            HashMap<String, String> attribute = new HashMap<>();
            attribute.put("fn", fn);
            currentDocumentAttributesByRange.put(range.getStringRepresentation(), attribute);
        }
        HashMap<String, HashMap<String, String>> latestAttributes = currentDocumentAttributesByRange;
        if(latestAttributes.keySet().size() > 0) {
            change.putAll(latestAttributes);
        }
        if(change.keySet().size() > 0) this.makeFormatChange(change);
    }

    /**
     * Sets the plain font name and an underline flag stored as the string "true" or "false", so
     * underlining a range also clears bold and italic on it.
     */
    public void toggleUnderlineInRanges(ArrayList<SSRange> ranges, boolean addTrait) {
        HashMap<String, HashMap<String, String>> change = new HashMap<String, HashMap<String, String>>();

        for(SSRange range : ranges) {
            boolean isBold = false;
            boolean isItalic = false;

            String fn = fontName(isBold, isItalic);
            HashMap<String, String> attribute = new HashMap<>();
            attribute.put("fn", fn);
            attribute.put("underline", String.valueOf(addTrait));
            currentDocumentAttributesByRange.put(range.getStringRepresentation(), attribute);
        }
        HashMap<String, HashMap<String, String>> latestAttributes = currentDocumentAttributesByRange;
        if(latestAttributes.keySet().size() > 0) {
            change.putAll(latestAttributes);
        }
        if(change.keySet().size() > 0) this.makeFormatChange(change);
    }

    public void selectionRangeShouldShowBoldItalicUnderlineForRange(boolean bold, boolean italic, boolean underline, Range range) {

    }

    private String escapedUnicode(String input) {

        return "";

    }

    private int escapeLocationFromUnescapedIndex(int index, String string) {
        return 0;
    }

    private int serverEscapeLocationFromUnescapedIndex(int index, String string) {
        return 0;
    }

    private int serverStringWithRange(Range range, String string) {
        return 0;
    }

    private void stringSizeForServer(int serverSize, int escapedSize, SSRange forRange, String inString) {
    }

    /**
     * Builds a format-only revision: the content is empty, the ranges have zero length, and the
     * formats map carries the styling. currentRevision is incremented first, so with a counter of
     * 4 the revision is numbered 5.
     */
    public void makeFormatChange(HashMap<String, HashMap<String, String>> formatChange) {
        currentRevision++;
        SSDocumentRevision documentRevision = new SSDocumentRevision();
        documentRevision.revisionNumber = currentRevision;
        documentRevision.contentChange = "";
        documentRevision.serverRange = new SSRange(0, 0);
        documentRevision.localRange = new SSRange(0, 0);
        documentRevision.changeType = SSDocumentContentChangeTypeFormatChange;
        documentRevision.baseRange = new SSRange(0, 0);
        documentRevision.formats = formatChange;
        JSONObject revisionMap = documentRevision.mapRepresentation();
        SSSessionController.getSessionControllerInstance(mContext).getDocumentRevisionNativeCallback().makeRevisionWithRange(revisionMap);
    }

    /**
     * Classifies the edit from the replaced range and the new text. With a zero-length range, one
     * character is a keystroke and longer text is a paste. Empty text is a delete, whatever the
     * range length. Non-empty text over a non-empty range is a replace. Example: typing "a" at
     * position 7 gives a keystroke whose formats key is the range starting at 7 with length 0,
     * mapped to the current typing attributes.
     */
    public void makeRevisionWithRange(String revision, SSRange range) {
        contentChangeType = -1;
        HashMap<String, HashMap<String, String>> revAttributes = new HashMap<>();

        int escapeOffset = 0;
        int serverOffset = 0;

        // The escaped document is copied into currentDocument before the edit is described.
        this.currentDocument = this.escapedRevisionDocument;
        this.stringSizeForServer(serverOffset, escapeOffset, range, currentDocument);

        // All three ranges start as the same object that was passed in. Only the delete branch
        // replaces the escape and server ranges, with new ranges of equal start and length.
        SSRange escapeRange = range;
        SSRange serverRange = range;
        SSRange baseRange = range;
        // One less than the text length, so for a single character this is 0 and the keystroke
        // range has zero length.
        int revLengthForRange = revision.length() -1;

        if(range.getLength() == 0 && revision.length() == 1) {
            if(revision.length() > 1) {
                contentChangeType = SSDocumentContentChangeTypePaste;
            } else {
                contentChangeType = SSDocumentContentChangeTypeKeyStroke;
            }
            SSRange revisionRange = new SSRange(baseRange.getStart(), revLengthForRange);
            revAttributes.put(revisionRange.getStringRepresentation(), typingAttributes);

        } else if(range.getLength() == 0 && revision.length() > 1) {

            contentChangeType = SSDocumentContentChangeTypePaste;
            revAttributes.put(range.getStringRepresentation(), typingAttributes);
        } else if(revision.equalsIgnoreCase("")) {
            // Delete range.
            contentChangeType = SSDocumentContentChangeTypeDelete;
            int escapeSize = 0;
            int serverSize = 0;
            stringSizeForServer(serverSize, escapeSize, range, escapedRevisionDocument);
            // A delete carries no formats, so revAttributes stays empty for it.
            escapeRange = new SSRange(range.getStart(), range.getLength());
            serverRange = new SSRange(range.getStart(), range.getLength());
        } else if(range.getLength() > 0 && revision.length() > 0) {
            contentChangeType = SSDocumentContentChangeTypeReplace;
            int escapeSize = 0;
            int serverSize = 0;
            stringSizeForServer(serverSize, escapeSize, range, escapedRevisionDocument);
            // A replace tags the replaced range with the current typing attributes.
            revAttributes.put(range.getStringRepresentation(), typingAttributes);
        }

        // Numbering happens after classification, so a revision is sent even when
        // contentChangeType stayed -1.
        currentRevision++;
        SSDocumentRevision documentRevision = new SSDocumentRevision();
        documentRevision.fontSize = Integer.toString(this.fontSize);
        documentRevision.revisionNumber = currentRevision;
        documentRevision.contentChange = revision;
        documentRevision.serverRange = serverRange;
        documentRevision.localRange = escapeRange;
        documentRevision.changeType = contentChangeType;
        documentRevision.baseRange = baseRange;
        documentRevision.formats = revAttributes;
        JSONObject revisionMap = documentRevision.mapRepresentation();
        SSSessionController.getSessionControllerInstance(mContext).getDocumentRevisionNativeCallback().makeRevisionWithRange(revisionMap);

    }

    /**
     * Processes revisions in list order, loading each map into a revision and validating it.
     * Accepted revisions raise both counters to their number when it is higher, then go to the
     * meeting minutes listener. Rejected ones are dropped; the resync request was already made
     * inside handleServerRevision. Example: with currentRevision at 5, an accepted keystroke
     * numbered 6 moves it to 6, and a later revision also numbered 6 in the same batch is then
     * stale.
     */
    public void handleRevisionUpdate(ArrayList<HashMap<String, Object>> revisions) {

        for(HashMap<String, Object> revision : revisions) {
            SSDocumentRevision rev = new SSDocumentRevision();
            rev.loadFromMap(revision);
            boolean isHandled = this.handleServerRevision(rev);
            if(isHandled) {
                if(rev.revisionNumber > lastServerRevision) {
                    lastServerRevision = rev.revisionNumber;
                }
                if(rev.revisionNumber > currentRevision) {
                    currentRevision = rev.revisionNumber;
                }
                SSSessionController.getSessionControllerInstance(mContext).getMeetingMinutesContentUpdateListener().didRecieveUpdatedDocumentRevisions(rev);
            }
        }

    }

    private void informDelegateForRevision(SSDocumentRevision revision) {
    }

    /**
     * Returns true only when the revision may be applied. Any revision other than a
     * current-document one that is numbered at or below currentRevision is stale: it requests the
     * full document and returns false. Current-document and format revisions that pass this check
     * are always accepted.
     */
    private boolean handleServerRevision(SSDocumentRevision action) {
        boolean canMakeChange = false;

        // Stale revisions (other than a full document) trigger a resync.
        if((action.changeType != SSNotesController.SSDocumentContentChangeTypeCurrentDocument) && (action.revisionNumber <= currentRevision)) {
            requestCurrentDocument();
        } else {
            SSRange localRange = action.baseRange;
            // Bounds are checked against the stored escaped document, starting at 0.
            SSRange currRange = new SSRange(0, escapedRevisionDocument.length());

            switch(action.changeType) {
                // An insertion may start at the document end but not past it: with length 10,
                // start 10 is accepted and start 11 is rejected.
                case SSNotesController.SSDocumentContentChangeTypeKeyStroke:
                case SSNotesController.SSDocumentContentChangeTypePaste:
                    // If the start is past the end of the current document.
                    if(localRange.getStart() > currRange.getLength())
                        canMakeChange = false;
                    else
                        canMakeChange = true;
                    break;
                case SSNotesController.SSDocumentContentChangeTypeDelete:
                    // If we're trying to delete a range that isn't on the current document, bail.
                    canMakeChange = SSRange.SSRangeContainsRange(currRange, localRange);
                    break;
                // Only the start location is checked, not the end of the replaced range.
                case SSNotesController.SSDocumentContentChangeTypeReplace:
                    canMakeChange = SSRange.SSLocationInRange(localRange.getStart(), currRange);
                    break;
                case SSNotesController.SSDocumentContentChangeTypeFormatChange:
                    canMakeChange = true;
                    break;
                case SSNotesController.SSDocumentContentChangeTypeCurrentDocument:
                    canMakeChange = true;
                    break;
                // Unknown change types stay rejected, so they also trigger a resync.
                default:
                    break;
            }
            if (!canMakeChange) {
                requestCurrentDocument();
            }
        }

        return canMakeChange;
    }

    private void generatePDF() {
    }

    public interface SSNotesControllerListener {
        void notesControllerDidReceiveCurrentDocument(SSNotesController notesController);
        void notesControllerDidReceiveRevision(SSNotesController notesController, SSDocumentRevision documentRevision);
        void notesControllerDidChangeAttribute(SSNotesController notesController, String attribute, Range range);
    }

    /**
     * Asks the native revision callback held by the session controller for the whole document.
     */
    public void requestCurrentDocument() {
        SSSessionController.getSessionControllerInstance(mContext).getDocumentRevisionNativeCallback().requestCurrentDocument();
    }

    public boolean attributesIsBold(HashMap attribute) {
        return false;
    }

    public boolean attributesIsItalic(HashMap attribute) {
        return false;
    }

    public boolean attributesIsUnderline(HashMap attribute) {

        return false;

    }

    private void setTypingAttributes() {
        this.setTypingAttributes(bold, italic, underline);
    }

    /**
     * Builds a new map instead of editing the old one. Bold and italic choose the font name,
     * underline is stored as "true" or "false", and the colour comes from textColor.
     */
    public void setTypingAttributes(boolean bold, boolean italic, boolean underline) {

        String fn = fontName(bold, italic);
        HashMap<String, String> att = new HashMap<>();
        att.put("fn", fn);
        att.put("underline", String.valueOf(underline));
        att.put("foregroundColor", textColor);
        this.typingAttributes = att;

    }

    /**
     * Bold-and-italic is checked first, so both flags give HelveticaNeue-BoldItalic. Either flag
     * alone adds -Bold or -Italic, and neither flag returns the base name.
     */
    private String fontName(boolean bold, boolean italic) {
        String fn = this.fontName;
        if(bold && italic) {
            fn = String.format("%s%s",this.fontName, "-BoldItalic");
        } else if (bold) {
            fn = String.format("%s%s",this.fontName, "-Bold");
        } else if (italic) {
            fn = String.format("%s%s",this.fontName, "-Italic");
        }
        return fn;
    }
}
