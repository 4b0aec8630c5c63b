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
import com.solrito.slingshot.customviews.SSControlDocumentCell;
import com.solrito.slingshot.nativecallbacks.ChatMessage;
import com.solrito.slingshot.nativecallbacks.ClientList;
import com.solrito.slingshot.nativecallbacks.Connection;
import com.solrito.slingshot.nativecallbacks.DocumentList;
import com.solrito.slingshot.nativecallbacks.DocumentRevision;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
	/** The last revision this device sent, as the server received it. */
	public static JSONObject lastRevision;
	/** Files shared in the session by id: name, bytes, and the uploader's device key. */
	public static final Map<Integer, Object[]> files = new LinkedHashMap<Integer, Object[]>();
	static int nextFileId = 1;
	static final Map<Integer, Object[]> uploads = new HashMap<Integer, Object[]>();

	static Connection connection;
	static com.solrito.slingshot.nativecallbacks.Video video;
	static ChatMessage chat;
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
			sendRevision(new JSONObject().put("rn", ++revision).put("ct", 5).put("cc", document.toString()).put("lr", "{0, 0}")
					.put("br", "{0, " + document.length() + "}"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Another user edits the meeting minutes (ct as the app numbers them, over start and length,
	 * with formats or null): the server keeps it and sends it on to this device.
	 */
	public static void editFrom(int type, int start, int length, String text, JSONArray formats) throws Exception {
		String range = "{" + start + ", " + length + "}";
		JSONObject rev = new JSONObject().put("rn", ++revision).put("ct", type).put("cc", text).put("lr", range).put("br", range).putOpt("fm", formats);
		apply(rev);
		sendRevision(rev);
	}

	static void sendRevision(JSONObject rev) {
		try {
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

	/** This device mutes or holds itself: the server marks it so in the next client list. */
	static void setOwn(String key, String value) {
		if (sessionId != null && !clients.isEmpty()) {
			clients.get(0).put(key, value);
			sendClientList();
		}
	}

	/** The incoming streams this device last asked the server to leave out: video, share, audio, mute. */
	public static int[] disabledStreams;

	/** Another user joins the session (as the session server would tell this device). */
	public static void join(HashMap<String, Object> client) {
		clients.add(client);
		sendClientList();
	}

	/**
	 * Another listed user sends a chat message; the server relays it to this device, stamped with
	 * the seconds since the session started.
	 */
	public static void chatFrom(String devicePk, String text) {
		for (HashMap<String, Object> c : clients) {
			if (c.get("dpk").equals(devicePk)) {
				final byte[] bytes = text.getBytes();
				final String name = (String) c.get("un");
				final int seconds = sessionId == null ? 0 : (int) ((System.currentTimeMillis() - Backend.session(sessionId).startedAt) / 1000);
				final ChatMessage target = chat;
				post(() -> {
					if (target != null && sessionId != null) {
						target.didReceiveMessage(bytes, name, seconds, Integer.parseInt(devicePk));
					}
				});
			}
		}
	}

	/** Another listed user turns a camera on or off on a stream (0 to 5). */
	public static void cameraFrom(String devicePk, String name, int stream, boolean on) {
		final com.solrito.slingshot.nativecallbacks.Video target = video;
		post(() -> {
			if (target != null && sessionId != null) {
				target.didReceiveVideoConfiguration(640, 480, name + "'s camera", devicePk, name, on ? 1 : 0, 0, 0, stream);
			}
		});
	}

	/** Another listed user shares a file; the server lists it. */
	public static void share(String name, byte[] bytes, String devicePk) {
		files.put(nextFileId++, new Object[] { name, bytes, devicePk });
		sendFileList();
	}

	@SuppressWarnings("unchecked")
	static void sendFileList() {
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		for (Map.Entry<Integer, Object[]> f : files.entrySet()) {
			HashMap<String, Object> entry = new HashMap<String, Object>();
			entry.put("fn", f.getValue()[0]);
			entry.put("fid", String.valueOf(f.getKey()));
			entry.put("fs", String.valueOf(((byte[]) f.getValue()[1]).length));
			entry.put("uid", "0");
			entry.put("dpk", f.getValue()[2]);
			list.add(entry);
		}
		final HashMap<String, Object>[] array = list.toArray(new HashMap[0]);
		final DocumentList target = documentList;
		post(() -> {
			if (target != null && sessionId != null) {
				target.didReceiveUpdatedFileList(array);
			}
		});
	}

	static void sendFileControl(int fid, String name, int size, int packetIndex, boolean complete) {
		final HashMap<String, Object> control = new HashMap<String, Object>();
		control.put("fid", String.valueOf(fid));
		control.put("fn", name);
		control.put("err", "0");
		control.put("fs", String.valueOf(size));
		control.put("complete", complete ? "1" : "0");
		control.put("packetIndex", String.valueOf(packetIndex));
		final DocumentList target = documentList;
		post(() -> {
			if (target != null && sessionId != null) {
				target.didReceiveFileControl(control);
			}
		});
	}

	/**
	 * Applies a revision to the server's copy: keystrokes and pastes insert cc at br's start,
	 * deletes remove br's length there, replaces do both; cursor and format changes keep the text.
	 */
	static void apply(JSONObject rev) {
		String[] range = rev.optString("br", "{0, 0}").replaceAll("[{} ]", "").split(",");
		int start = Math.min(Integer.parseInt(range[0]), document.length());
		int length = Math.min(Integer.parseInt(range[1]), document.length() - start);
		int type = rev.optInt("ct");
		if (type == 3 || type == 4) {
			document.delete(start, start + length);
		}
		if (type == 1 || type == 2 || type == 4) {
			document.insert(start, rev.optString("cc"));
		}
		revision = Math.max(revision, rev.optInt("rn"));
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
			document = new StringBuilder();
			files.clear();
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
			video = null;
			chat = null;
			clientList = null;
			documentList = null;
			documentRevision = null;
		}
	}

	@Implements(value = com.solrito.slingshot.network.SSSessionController.class, isInAndroidSdk = false)
	public static class ShadowSSSessionController {
		@Implementation
		protected void muteConnection() {
			setOwn("m", "1");
		}

		@Implementation
		protected void unmuteConnection() {
			setOwn("m", "0");
		}
	}

	@Implements(value = com.solrito.slingshot.SSSessionMainFragment.class, isInAndroidSdk = false)
	public static class ShadowSSSessionMainFragment {
		@Implementation
		protected void holdConnection() {
			setOwn("h", "1");
		}

		@Implementation
		protected void unholdConnection() {
			setOwn("h", "0");
		}
	}

	@Implements(value = ChatMessage.class, isInAndroidSdk = false)
	public static class ShadowChatMessage {
		@Implementation
		protected void registerInstance(WeakReference<ChatMessage> ref) {
			chat = ref.get();
		}

		/** The server relays a message to everyone in the session, its sender included. */
		@Implementation
		protected void sendChatMessage(byte[] text, int length, String parentId) {
			chatFrom(parentId, new String(Arrays.copyOf(text, length)));
		}
	}

	@Implements(value = com.solrito.slingshot.utils.DisableIncomingAudioVideo.class, isInAndroidSdk = false)
	public static class ShadowDisableIncomingAudioVideo {
		@Implementation
		protected void disableStreams(int video, int share, int audio, int mute) {
			disabledStreams = new int[] { video, share, audio, mute };
		}
	}

	@Implements(value = com.solrito.slingshot.nativecallbacks.Video.class, isInAndroidSdk = false)
	public static class ShadowVideo {
		@Implementation
		protected void registerInstance(WeakReference<com.solrito.slingshot.nativecallbacks.Video> ref) {
			video = ref.get();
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

		/** The app passes the file name, size, packet count and checksum. */
		@Implementation
		protected void configureFileControlWithData(String fileName, int fileSize, int packets, String checksum, int streamId) {
			int fid = nextFileId++;
			uploads.put(fid, new Object[] { fileName, new java.io.ByteArrayOutputStream(), packets, 0, fileSize, checksum });
			sendFileControl(fid, fileName, fileSize, 0, false);
		}

		@Implementation
		protected void sendFileBytesForFile(byte[] data, int fileId, int length) {
			Object[] upload = uploads.get(fileId);
			if (upload == null) {
				return;
			}
			((java.io.ByteArrayOutputStream) upload[1]).write(data, 0, length);
			int sent = (Integer) upload[3] + 1;
			upload[3] = sent;
			if (sent < (Integer) upload[2]) {
				sendFileControl(fileId, (String) upload[0], (Integer) upload[4], sent, false);
			} else {
				uploads.remove(fileId);
				byte[] bytes = ((java.io.ByteArrayOutputStream) upload[1]).toByteArray();
				// A file whose bytes don't match the checksum it was announced with is not kept.
				if (org.apache.commons.codec.digest.DigestUtils.md5Hex(bytes).equals(upload[5])) {
					files.put(fileId, new Object[] { upload[0], bytes, clients.get(0).get("dpk") });
				}
				sendFileControl(fileId, (String) upload[0], (Integer) upload[4], sent, true);
				sendFileList();
			}
		}

		/** Sends the file's bytes back in chunks until they add up to its size. */
		@Implementation
		protected void sendDownloadFileCommandWithData(int fileId) {
			Object[] file = files.get(fileId);
			if (file == null) {
				return;
			}
			final byte[] bytes = (byte[]) file[1];
			final DocumentList target = documentList;
			for (int offset = 0; offset < bytes.length; offset += 16384) {
				final byte[] chunk = Arrays.copyOfRange(bytes, offset, Math.min(bytes.length, offset + 16384));
				post(() -> {
					if (target != null && sessionId != null) {
						target.didReceiveFileDataForFileId(chunk, fileId, "", chunk.length);
					}
				});
			}
		}
	}

	@Implements(value = SSControlDocumentCell.class, isInAndroidSdk = false)
	public static class ShadowSSControlDocumentCell extends org.robolectric.shadows.ShadowViewGroup {
		@Implementation
		protected void deleteFile(int fileId) {
			files.remove(fileId);
			sendFileList();
		}

		@Implementation
		protected void cancelFileUpload(int fileId) {
			uploads.remove(fileId);
		}
	}

	@Implements(value = DocumentRevision.class, isInAndroidSdk = false)
	public static class ShadowDocumentRevision {
		@Implementation
		protected void registerInstance(WeakReference<DocumentRevision> ref) {
			documentRevision = ref.get();
		}

		/** Kept by the server; a sender's own revisions are not echoed back. */
		@Implementation
		protected void sendNewDocumentRevision(String json) throws Exception {
			lastRevision = new JSONObject(json);
			apply(lastRevision);
		}

		@Implementation
		protected void getCurrentDocument() {
			sendFullDocument();
		}
	}
}
