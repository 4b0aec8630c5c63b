/*
 * Bridges document revisions between the native layer and the notes controller. Each constructor
 * hands native code a weak reference to the object. registerActivityCallbacks, which the Activity
 * constructor also calls, stores the activity, fetches the controller and registers this object
 * with the session controller. Incoming revision JSON is flattened into a list of maps and passed
 * to the notes controller; outgoing revisions and current-document requests go straight to native
 * methods. The activity must be set before a revision arrives, because the session controller is
 * looked up from it.
 */
package com.solrito.slingshot.nativecallbacks;

import android.app.Activity;

import com.solrito.slingshot.network.SSSessionController;
import com.solrito.slingshot.network.SlingShotController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentRevision implements IDocumentRevision {
	
	/**
	 * Numeric codes 0 to 8 for kinds of document change.
	 */
	public static final int SSDocumentContentChangeTypeCursorChange = 0;
	public static final int SSDocumentContentChangeTypeKeyStroke = 1;
	public static final int SSDocumentContentChangeTypePaste = 2;
	public static final int SSDocumentContentChangeTypeDelete = 3;
	public static final int SSDocumentContentChangeTypeReplace = 4;
	public static final int SSDocumentContentChangeTypeCurrentDocument = 5;
	public static final int SSDocumentContentChangeTypeFormatChange = 6;
	public static final int SSDocumentContentChangeTypeNewLine = 7;
	public static final int SSDocumentContentChangeTypeTab = 8;


	private SlingShotController uc;
	
	public int revisionChangeType;
	
	// Reference to parent activity for callbacks to main activity
	private Activity _a;

	// @brief Register this particular class with the parent activity and its callbacks.
	@Override
	public void registerActivityCallbacks(Activity a) {
		_a = a;
		uc = SlingShotController.getInstance(_a.getBaseContext());
		SSSessionController.getSessionControllerInstance(_a).setDocumentRevisionNativeCallback(this);
	}

	// @brief Constructor
	//
	public DocumentRevision() {
		// Native code receives only a weak reference, which by itself does not keep this object
		// alive.
		registerInstance(new WeakReference<DocumentRevision>(this));
	}

	// @brief Constructor with activity setup
	//
	public DocumentRevision(Activity a) {
		_a = a;
		registerInstance(new WeakReference<DocumentRevision>(this));
		registerActivityCallbacks(_a);
	}

	private native void registerInstance(WeakReference<DocumentRevision> instance); 

	private native void sendNewDocumentRevision(String revs);

	private native void getCurrentDocument();

	@Override
	public void didRecieveUpdatedDocumentRevisions(String revisions) {		
		// Stays empty or partly filled when parsing fails, and is passed to the notes controller
		// either way.
		ArrayList<HashMap<String, Object>> rev = new ArrayList<HashMap<String, Object>>();
		String s;
		try {
			// Escaped sequences such as \" become plain characters before parsing. For example,
			// {"data":[{"a":1},{"b":"x"}]} then yields two maps, {a=1} and {b=x}.
			s = StringEscapeUtils.unescapeJson(revisions);

			final JSONObject dataobj = new JSONObject(s.trim());
			
			String name;

			JSONArray revisionData = dataobj.optJSONArray("data");		
			
			HashMap<String, Object> theRevision = new HashMap<String, Object>();
			
			for(int i = 0; i < revisionData.length(); i++) {
				JSONObject revisionObject = revisionData.optJSONObject(i);			
				final JSONArray revisionObjectNames = revisionObject.names();
				
				HashMap<String, Object> revMap = new HashMap<String, Object>();
				
				// Copies every key of the element, so each map mirrors one entry of the data
				// array.
				for(int j = 0; j < revisionObjectNames.length(); j++) {
					name = revisionObjectNames.optString(j);
					Object object = revisionObject.opt(name);				
					
					revMap.put(name, object);
				}
				theRevision = revMap;
				rev.add(theRevision);
			}	
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		SSSessionController.getSessionControllerInstance(_a).getNotesController().handleRevisionUpdate(rev);
	}
	
	// Sends the revision JSON to the native layer.
	public void makeRevisionWithRange(JSONObject revision) {
		String revString = revision.toString();
		// Surrounding whitespace is removed before the string reaches native code.
		revString = revString.trim();

		sendNewDocumentRevision(revString);
}

	/**
	 * Asks the native layer for the current document.
	 */	
	public void requestCurrentDocument(){ 
		getCurrentDocument();
	}
}
