/*
 * Stand-in for the app's native layer (libslingshot: the media engine and the client of the
 * real-time session server), which no package serves: Robolectric shadows of the app's native
 * methods. They keep each registerInstance reference and answer as the session server would,
 * posting every callback to the main looper: connect, the client list with this device, chat
 * relay, the meeting-minutes document and files. Audio and video media are not rebuilt. See
 * README.md, "Stand-ins".
 */
package stubs;

import android.os.Handler;
import android.os.Looper;

import com.solrito.slingshot.MainActivity;
import com.solrito.slingshot.nativecallbacks.ClientList;
import com.solrito.slingshot.nativecallbacks.Connection;
import com.solrito.slingshot.nativecallbacks.DocumentList;
import com.solrito.slingshot.nativecallbacks.DocumentRevision;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

public class NativeLayer {

	/** The session this device is connected to, or null. */
	public static String sessionId;
	/** The users the session server lists, this device first. */
	public static final List<HashMap<String, Object>> clients = new ArrayList<HashMap<String, Object>>();
	/** The meeting-minutes document as the server keeps it, and its revision number. */
	public static StringBuilder document = new StringBuilder();
	public static int revision;

	static Connection connection;
	static ClientList clientList;
	static DocumentList documentList;
	static DocumentRevision documentRevision;

	static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	@SuppressWarnings("unchecked")
	static void sendClientList() {
		final HashMap<String, Object>[] list = clients.toArray(new HashMap[0]);
		final ClientList target = clientList;
		post(() -> {
			if (target != null && sessionId != null) {
				target.didUpdateClientList(list);
			}
		});
	}

	static void sendFullDocument() {
		try {
			JSONObject rev = new JSONObject().put("rn", ++revision).put("ct", 5).put("cc", document.toString()).put("lr", "{0, 0}")
					.put("br", "{0, " + document.length() + "}");
			final String data = StringEscapeUtils.escapeJson(new JSONObject().put("data", new JSONArray().put(rev)).toString());
			final DocumentRevision target = documentRevision;
			post(() -> {
				if (target != null && sessionId != null) {
					target.didRecieveUpdatedDocumentRevisions(data);
				}
			});
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A client-list entry; every number is a String, as the session server sends them. */
	public static HashMap<String, Object> client(String devicePk, String name, boolean host, boolean guest, boolean muted) {
		HashMap<String, Object> c = new HashMap<String, Object>();
		c.put("vc", "0");
		c.put("vs", "0");
		c.put("h", "0");
		c.put("m", muted ? "1" : "0");
		c.put("ac", "1");
		c.put("aid", String.valueOf(clients.size() + 1));
		c.put("vid", "-1");
		c.put("dpk", devicePk);
		c.put("un", name);
		c.put("dn", name);
		c.put("location", "");
		c.put("avatar", "");
		c.put("guest_type", "native");
		c.put("isHost", host ? "1" : "0");
		c.put("isGuest", guest ? "1" : "0");
		return c;
	}

	@Implements(value = MainActivity.class, isInAndroidSdk = false)
	public static class ShadowMainActivity extends ShadowActivity {
		/**
		 * Connects this device to the session: connected, then the client list with this device,
		 * then the current meeting-minutes document.
		 */
		@Implementation
		protected void createServerConnection(String servername, int port, String sessionID, String userCredential, String authToken,
				String displayName, String platform, String mac, String pushToken, String osVersion, String appVersion, String hardwareString,
				String sessionPassword, int forbidScreenShares, int forbidCams, int forbidSpeakers, int unmuteOnEntry) {
			Backend.Session session = Backend.session(sessionID);
			if (session == null || port != Sessions.SSP_PORT) {
				return;
			}
			sessionId = session.id;
			clients.clear();
			boolean guest = !userCredential.matches("\\d+");
			boolean host = !guest && Integer.parseInt(userCredential) == session.ownerId;
			clients.add(client(pushToken, displayName, host, guest, unmuteOnEntry == 1));
			final Connection target = connection;
			post(() -> {
				if (target != null && sessionId != null) {
					target.didConnect();
				}
			});
			sendClientList();
			sendFullDocument();
		}
	}

	@Implements(value = Connection.class, isInAndroidSdk = false)
	public static class ShadowConnection {
		@Implementation
		protected void registerInstance(WeakReference<Connection> ref) {
			connection = ref.get();
		}

		/** Leaves the session: the instances are forgotten and nothing more is sent. */
		@Implementation
		protected void disconnect() {
			sessionId = null;
			clients.clear();
			connection = null;
			clientList = null;
			documentList = null;
			documentRevision = null;
		}
	}

	@Implements(value = ClientList.class, isInAndroidSdk = false)
	public static class ShadowClientList {
		@Implementation
		protected void registerInstance(WeakReference<ClientList> ref) {
			clientList = ref.get();
		}
	}

	@Implements(value = DocumentList.class, isInAndroidSdk = false)
	public static class ShadowDocumentList {
		@Implementation
		protected void registerInstance(WeakReference<DocumentList> ref) {
			documentList = ref.get();
		}
	}

	@Implements(value = DocumentRevision.class, isInAndroidSdk = false)
	public static class ShadowDocumentRevision {
		@Implementation
		protected void registerInstance(WeakReference<DocumentRevision> ref) {
			documentRevision = ref.get();
		}
	}
}
