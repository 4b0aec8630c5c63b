/*
 * Wraps two ways of calling the server. getAsyncJsonResultsFromUrl hands the request to
 * MASInterface and forwards the reply to a callback. getJsonResultsFromUrl runs a NetworkRunnable
 * on the caller's thread and returns the reply as text. The parse methods turn reply JSON into
 * nested HashMaps. init must come after registerCallback, since init passes the callback that is
 * current at that moment to its authorize request. init also sets the context that prefs() and the
 * synchronous request depend on.
 */
package com.solrito.slingshot.network;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Version 1 of the back-end's REST API, sent through MASInterface. Each request goes to the path
 * "/" + its key with the parameters as a JSON body; the reply comes back to the callback under
 * the same key. The user's credentials are kept in the app's preferences.
 */
public class SlingShotServerAPIV1 {

	/**
	 * init reads this when it runs; a callback registered later is not used for the "authorize"
	 * reply.
	 */
	private SlingShotCallback callback;
	/**
	 * Set only by init; prefs() and getJsonResultsFromUrl fail if they are called before it.
	 */
	private Context context;
	/**
	 * One client is shared by every synchronous request of this instance.
	 */
	private DefaultHttpClient httpClient = new DefaultHttpClient();

	public SlingShotServerAPIV1() {
	}

	public void registerCallback(SlingShotCallback callback) {
		this.callback = callback;
	}

	/**
	 * Starts the transport and authorizes this client with the API; the reply arrives under
	 * "authorize".
	 */
	public void init(Context context) {
		this.context = context;
		MASInterface.initializeInterfaceWithContext(context);
		// An empty map becomes the body {}.
		getAsyncJsonResultsFromUrl("authorize", new HashMap<String, String>(), callback);
	}

	public void getAsyncJsonResultsFromUrl(String key, HashMap<String, String> params, SlingShotCallback cb, boolean background) {
		getAsyncJsonResultsFromUrl(key, params, cb);
	}

	public void getAsyncJsonResultsFromUrl(String key, HashMap<String, String> params, final SlingShotCallback cb) {
		MASInterface.runCommand("/" + key, new MASIListener() {
			// The callback gets the context string that MASInterface hands back, which is the key
			// passed to runCommand below.
			public void receivedResponse(JSONObject response, String context, Exception exception) {
				cb.gotJSONResults(context, response);
			}
		}, null, new JSONObject(params), key, "POST");
	}

	public String getJsonResultsFromUrl(String path, HashMap<String, String> params) throws ClientProtocolException, IOException, URISyntaxException {
		// A one-element array lets the anonymous handler store the reply in a local that Java
		// requires to be effectively final.
		final Object[] response = new Object[1];
		NetworkRunnable request = new NetworkRunnable();
		request.handler = new NetworkRunnableHandler() {
			public void runnableReceivedResponse(NetworkRunnable runnable, Object object, String context) {
				response[0] = object;
			}
		};
		request.httpMethod = "POST";
		request.command = String.format("https://%s%s", MASInterface.masi_url, path);
		request.arguments = new JSONObject(params);
		request.httpClient = httpClient;
		request.masiContext = context;
		// run() is called directly, not on another thread, so the null check below relies on the
		// handler having fired before run returns.
		request.run();
		// A handler that never fired, or one that delivered null, counts as no reply and becomes
		// an IOException naming the path.
		if (response[0] == null) {
			throw new IOException("No reply from " + path);
		}
		return response[0].toString();
	}

	public HashMap<String, Object> parse(String json) {
		try {
			return parse(new JSONObject(json));
		} catch (JSONException e) {
			HashMap<String, Object> ret = new HashMap<String, Object>();
			ret.put("results", false);
			return ret;
		}
	}

	/**
	 * Nested objects become maps too, and "results" a Boolean.
	 */
	public static HashMap<String, Object> parse(JSONObject json) {
		HashMap<String, Object> ret = new HashMap<String, Object>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = json.opt(key);
			if (value instanceof JSONObject) {
				// Nested objects are converted recursively; JSONArray values are not JSONObjects
				// and stay as they are.
				value = parse((JSONObject) value);
			} else if (key.equals("results")) {
				// Boolean.valueOf accepts only the text "true" in any case: a JSON true gives
				// true, while 1, "yes" or JSON null give false. A nested object named "results" is
				// handled by the branch above and stays a map.
				value = Boolean.valueOf(String.valueOf(value));
			}
			ret.put(key, value);
		}
		return ret;
	}

	public boolean slingShotServer() {
		// Reports whether a server host has been configured, by checking masi_url for text.
		return MASInterface.masi_url.length() > 0;
	}

	private SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE; the file name matches the one LoginFragment writes.
		return context.getSharedPreferences("SQSSPreferences", 0);
	}

	public int getUser_id() {
		// A missing value gives 0; a stored value that is not a whole number makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(prefs().getString(Messages.getString("SlingShotController.user_id_config"), "0"));
	}

	public String getUser_name() {
		// The key is written by LoginFragment.login when remember me is on.
		return prefs().getString("username", "");
	}

	public String getPassword() {
		// Like the user name, this is empty once remember me has been turned off and a login has
		// run.
		return prefs().getString("w", "");
	}

	public void setConfigValue(String key, String value, String defaultValue, Context c) {
		// A null value stores defaultValue instead; this method writes through the Context it is
		// given rather than the one saved by init.
		c.getSharedPreferences("SQSSPreferences", 0).edit().putString(key, value != null ? value : defaultValue).commit();
	}
}
