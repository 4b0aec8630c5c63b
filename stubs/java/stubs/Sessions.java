/*
 * Part of the back-end stand-in (Backend.java): sessions, schedules and participations, worked
 * out from what the app has sent. See README.md, "Stand-ins".
 */
package stubs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.Backend.Session;
import stubs.Backend.User;

/**
 * Answers session requests by key, working over the shared in-memory Backend.sessions map:
 * starting, scheduling, cancelling, invite text, and lists of the owner's upcoming sessions sorted
 * by start and of sessions the user took part in, newest first. start refuses when the count of
 * the owner's running, uncancelled sessions reaches the plan's max_sessions (default 1). schedule
 * needs a verified account and a plan, takes 1 to 720 minutes, and refuses a span that overlaps an
 * upcoming session unless ignore_conflict is "true". join admits users and guests after checks on
 * cancellation, a future start (skipped by ignore_time) and the password. It gives each device a
 * nine-digit key, kept per user or in guestDevicePks, and marks the session started on the first
 * join. create draws six-character ids alternating digit and letter until one is unused in the
 * map.
 */
public class Sessions {

	/** Where the session server (the native layer's peer) listens. */
	public static final String SSP_HOST = "localhost";
	public static final int SSP_PORT = 18444;
	/** The newest app release; an older client is offered the update. */
	public static String latestClientVersion = "1.0";
	static final Map<String, String> guestDevicePks = new java.util.concurrent.ConcurrentHashMap<String, String>();

	static JSONObject reply(String key, Map<String, String> p, User user) throws Exception {
		switch (key) {
		case "startSession":
			return start(p, user);
		case "scheduleSession":
			return schedule(p, user);
		case "cancelScheduledSession": {
			Session s = Backend.session(p.get("sessionID"));
			if (s == null || s.ownerId != user.id) {
				return Backend.fail("Only the organizer can cancel this session.");
			}
			s.cancelled = true;
			return Backend.ok("The session " + s.id + " has been cancelled.");
		}
		case "getSessionInvite": {
			Session s = Backend.session(p.get("sessionID"));
			if (s == null) {
				return Backend.fail("The session ID could not be found.");
			}
			String link = "slingshot://joinsession?sid=" + s.id;
			return Backend.ok(new JSONObject().put("subject", "Invitation: " + s.name + " (" + s.id + ")")
					.put("template", "<html><body><p>" + user.firstName + " " + user.lastName + " invites you to " + s.name
							+ ".</p><p>Session ID: " + s.id + "</p><p><a href=\"" + link + "\">Join the session</a></p></body></html>")
					.put("mailto", "mailto:"));
		}
		case "getScheduledSessions": {
			JSONArray scheduled = new JSONArray();
			for (Session s : upcoming(user)) {
				scheduled.put(scheduledJson(s));
			}
			return Backend.ok(new JSONObject().put("scheduled", scheduled));
		}
		case "getRecentSessions": {
			JSONArray participations = new JSONArray();
			for (Session s : participated(user)) {
				participations.put(new JSONObject().put("session", recentJson(s)).put("guest_count", s.guests)
						.put("participant_count", s.participants.size()));
			}
			return Backend.ok(new JSONObject().put("participations", participations));
		}
		case "getRecentUpcomingSessions": {
			JSONArray soon = new JSONArray();
			for (Session s : upcoming(user)) {
				soon.put(scheduledJson(s));
			}
			JSONArray recent = new JSONArray();
			for (Session s : participated(user)) {
				recent.put(recentJson(s));
			}
			return Backend.ok(new JSONObject().put("soon", soon).put("recent", recent));
		}
		default:
			return Backend.fail("Unknown request: " + key);
		}
	}

	static String newId() {
		String id;
		do {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < 6; i++) {
				b.append(i % 2 == 0 ? (char) ('0' + (int) (Math.random() * 10)) : (char) ('A' + (int) (Math.random() * 26)));
			}
			id = b.toString();
		} while (Backend.sessions.containsKey(id));
		return id;
	}

	static Session create(User owner, String name, String password) {
		Session s = new Session();
		s.id = newId();
		s.name = name == null || name.isEmpty() ? "Session" : name;
		s.password = password == null ? "" : password;
		s.ownerId = owner.id;
		s.phoneCode = String.valueOf(100000 + (int) (Math.random() * 900000));
		Backend.sessions.put(s.id, s);
		return s;
	}

	/** Sessions need an active plan or trial: a lapsed trial or no plan at all is refused. */
	static final String NO_PLAN = "Your account has no active plan or trial. Please choose a plan to ";

	/**
	 * The plan's max_sessions bounds how many of the owner's sessions may run at once; past it,
	 * the running ones are offered instead.
	 */
	private static JSONObject start(Map<String, String> p, User user) throws Exception {
		JSONObject plan = Backend.billingJson(user).optJSONObject("subscription_plan");
		if (plan == null) {
			return Backend.fail(NO_PLAN + "start a session.");
		}
		int maxSessions = plan.optInt("max_sessions", 1);
		JSONArray active = new JSONArray();
		long now = System.currentTimeMillis();
		for (Session s : Backend.sessions.values()) {
			if (s.ownerId == user.id && s.startedAt > 0 && now < s.startedAt + s.durationMinutes * 60000L && !s.cancelled) {
				active.put(new JSONObject().put("session_id", s.id).put("name", s.name));
			}
		}
		if (active.length() >= maxSessions) {
			return Backend.fail("You have reached the number of sessions your plan allows.").put("active_sessions", active);
		}
		Session s = create(user, p.get("name"), "true".equals(p.get("pw_required")) ? p.get("pw") : "");
		s.startedAt = now;
		return Backend.ok(new JSONObject().put("sessionID", s.id).put("name", s.name)).put("client_software", clientSoftware(p));
	}

	private static JSONObject schedule(Map<String, String> p, User user) throws Exception {
		if (!user.verified) {
			return Backend.fail("No network sessions can be scheduled until the account is verified.");
		}
		if (Backend.billingJson(user).isNull("subscription_plan")) {
			return Backend.fail(NO_PLAN + "schedule a session.");
		}
		int minutes = Integer.parseInt(p.get("scheduled_duration"));
		if (minutes < 1 || minutes > 720) {
			String text = minutes < 1 ? "The end time must be later than the start time." : "The session must end no later than 12 hours after it starts.";
			return new JSONObject().put("results", false).put("message",
					new JSONObject().put("invalid_fields", new JSONObject().put("scheduled_duration", new JSONArray().put(text))));
		}
		TimeZone zone = TimeZone.getTimeZone(p.containsKey("scheduled_start_timezone") ? p.get("scheduled_start_timezone") : "UTC");
		SimpleDateFormat in = new SimpleDateFormat("yyyy-M-d H:m:s", Locale.US);
		in.setTimeZone(zone);
		long start = in.parse(p.get("scheduled_start")).getTime();
		long end = start + minutes * 60000L;
		if (!"true".equals(p.get("ignore_conflict"))) {
			for (Session s : upcoming(user)) {
				if (start < s.scheduledStart + s.durationMinutes * 60000L && s.scheduledStart < end) {
					return Backend.fail("This session conflicts with " + s.name + " (" + s.id + ") at " + human(s.scheduledStart, zone)
							+ ". Would you like to schedule it anyway?");
				}
			}
		}
		Session s = create(user, p.get("session_name"), p.get("pw"));
		s.scheduledStart = start;
		s.durationMinutes = minutes;
		return Backend.ok(new JSONObject().put("sessionID", s.id).put("name", s.name).put("scheduled_start_human", human(start, zone)));
	}

	/**
	 * Guests and users alike; a start ahead of now is joined only when the user says so.
	 */
	static JSONObject join(Map<String, String> p, User user) throws Exception {
		Session s = Backend.session(p.get("sessionID"));
		if (s == null) {
			return Backend.fail("The session ID you entered could not be found.");
		}
		if (s.cancelled) {
			return Backend.fail("This session has been cancelled.");
		}
		if (s.scheduledStart != null && s.scheduledStart > System.currentTimeMillis() && !"true".equals(p.get("ignore_time"))) {
			return Backend.fail("This session is not scheduled to start until " + human(s.scheduledStart, TimeZone.getDefault())
					+ ". Would you like to join it now?");
		}
		if (s.password.length() > 0 && !s.password.equals(p.get("pw"))) {
			return Backend.fail(Backend.blank(p.get("pw")) ? "This session requires a password." : "The session password you entered is incorrect.");
		}
		String deviceId = p.containsKey("device_id") ? p.get("device_id") : "";
		String devicePk;
		if (user != null) {
			if (!user.devicePks.containsKey(deviceId)) {
				user.devicePks.put(deviceId, String.valueOf(100000000 + (int) (Math.random() * 900000000)));
			}
			devicePk = user.devicePks.get(deviceId);
			s.participants.put(user.id, System.currentTimeMillis());
		} else {
			guestDevicePks.putIfAbsent(deviceId, String.valueOf(100000000 + (int) (Math.random() * 900000000)));
			devicePk = guestDevicePks.get(deviceId);
			s.guests++;
		}
		if (s.startedAt == 0) {
			s.startedAt = System.currentTimeMillis();
		}
		User owner = null;
		for (User u : Backend.usersByEmail.values()) {
			owner = u.id == s.ownerId ? u : owner;
		}
		JSONObject plan = owner == null ? null : Backend.billingJson(owner).optJSONObject("subscription_plan");
		boolean phone = plan != null && plan.optInt("max_phones_per_session") > 0;
		JSONObject message = new JSONObject().put("ssp_host", SSP_HOST).put("ssp_port", String.valueOf(SSP_PORT)).put("sessionID", s.id)
				.put("phone", phone ? "+1 555 0100" : JSONObject.NULL).put("session_id_phone", phone ? s.phoneCode : JSONObject.NULL)
				.put("device_pk", devicePk);
		return Backend.ok(message).put("client_software", clientSoftware(p));
	}

	/**
	 * Seeds a session of the user's, as one made earlier: scheduled at start when start is not
	 * null, otherwise already held with the user taking part. Returns its id.
	 */
	public static String seed(String email, String name, Long start, int minutes) {
		User user = Backend.usersByEmail.get(email);
		Session s = create(user, name, "");
		s.durationMinutes = minutes;
		if (start != null) {
			s.scheduledStart = start;
		} else {
			s.startedAt = System.currentTimeMillis() - 2 * minutes * 60000L;
			s.participants.put(user.id, s.startedAt);
			s.guests = 2;
		}
		return s.id;
	}

	static JSONObject clientSoftware(Map<String, String> p) throws Exception {
		String version = p.get("client_software_version");
		boolean old = version != null && !latestClientVersion.equals(version);
		return new JSONObject().put("update", old ? "optional" : JSONObject.NULL)
				.put("note", old ? "Version " + latestClientVersion + " is available." : "").put("url", "https://localhost:" + Backend.PORT + "/download");
	}

	private static List<Session> upcoming(User user) {
		List<Session> list = new ArrayList<Session>();
		long now = System.currentTimeMillis();
		for (Session s : Backend.sessions.values()) {
			if (s.ownerId == user.id && s.scheduledStart != null && !s.cancelled && s.scheduledStart + s.durationMinutes * 60000L > now) {
				list.add(s);
			}
		}
		list.sort((a, b) -> Long.compare(a.scheduledStart, b.scheduledStart));
		return list;
	}

	private static List<Session> participated(User user) {
		List<Session> list = new ArrayList<Session>();
		for (Session s : Backend.sessions.values()) {
			if (s.participants.containsKey(user.id)) {
				list.add(s);
			}
		}
		list.sort((a, b) -> Long.compare(b.startedAt, a.startedAt));
		return list;
	}

	private static JSONObject scheduledJson(Session s) throws Exception {
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		return new JSONObject().put("session_id", s.id).put("name", s.name).put("scheduled_start_utc", utc.format(new Date(s.scheduledStart)))
				.put("scheduled_end_utc", utc.format(new Date(s.scheduledStart + s.durationMinutes * 60000L)))
				.put("scheduled_start_human", human(s.scheduledStart, TimeZone.getDefault()));
	}

	private static JSONObject recentJson(Session s) throws Exception {
		SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		return new JSONObject().put("session_id", s.id).put("name", s.name).put("session_start", local.format(new Date(s.startedAt)))
				.put("session_end", local.format(new Date(s.startedAt + s.durationMinutes * 60000L)));
	}

	/** E.g. "Monday, March 7, 2016 at 9:05 AM EST". */
	static String human(long millis, TimeZone zone) {
		SimpleDateFormat f = new SimpleDateFormat("EEEE, MMMM d, yyyy 'at' h:mm a z", Locale.US);
		f.setTimeZone(zone);
		return f.format(new Date(millis));
	}
}
