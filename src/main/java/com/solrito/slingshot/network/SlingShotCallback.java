/*
 * Callback taking a message string, and results both as text and as a JSONObject.
 */
package com.solrito.slingshot.network;

import org.json.JSONObject;

public interface SlingShotCallback {
	void doCallBack(String message);
	void gotJSONResults(String results, JSONObject resultsObject);
}
