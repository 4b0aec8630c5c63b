/*
 * Stand-in for the app's REST back-end, which can't be had here: a small in-memory server on this
 * machine, over HTTPS as the app always uses, on the JDK's HttpsServer. It answers the requests
 * that the app sends (POST /<key> with a JSON body) and works each reply out from what it has
 * stored: users with salted password hashes, device keys, the signed-in user of each cookie,
 * billing, plans and trials, avatars (served back at their URL), sessions, schedules and
 * participations. See README.md, "Stand-ins".
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class Backend {

	public static final int PORT = 18443;
	private static HttpsServer server;
	private static final SecureRandom random = new SecureRandom();

	public static class User {
		public int id;
		public String email, firstName, lastName, country = "", city = "", state = "", phone = "";
		String salt, passwordHash, avatar = "";
		public boolean verified;
		final Map<String, String> devicePks = new HashMap<String, String>();
		public final Map<String, String> billing = new HashMap<String, String>();
		public Integer planId;
		public boolean trialUsed;
		public long trialEnds;
	}

	public static class Session {
		public String id, name, password = "", phoneCode;
		public int ownerId;
		Long scheduledStart; // epoch millis; null for a session started at once
		int durationMinutes = 60;
		long startedAt;
		boolean cancelled;
		final Map<Integer, Long> participants = new HashMap<Integer, Long>();
		int guests;
	}

	/** The plans on offer, by id. */
	static final JSONObject[] PLANS = new JSONObject[5];
	static {
		try {
			Object[][] plans = { { 1, "Free Trial", "Try everything for 14 days", "0", true, 14, 5, 2, 1, 0 },
					{ 2, "Basic", "For small teams", "9.99", false, 30, 10, 4, 1, 0 },
					{ 3, "Pro", "Dial-in and more sessions", "29.99", false, 30, 25, 8, 3, 5 },
					{ 4, "Enterprise", "For the whole company", "99.99", false, 30, 100, 16, 10, 20 } };
			for (Object[] p : plans) {
				PLANS[(Integer) p[0]] = new JSONObject().put("id", p[0]).put("name", p[1]).put("plan_description", p[2])
						.put("plan_price", p[3]).put("trial", p[4]).put("plan_duration", p[5]).put("max_user_per_session", p[6])
						.put("max_cams_per_session", p[7]).put("max_sessions", p[8]).put("max_phones_per_session", p[9]);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static final Map<String, User> usersByEmail = new ConcurrentHashMap<String, User>();
	static final Map<String, User> usersByToken = new ConcurrentHashMap<String, User>();
	static final Map<String, User> usersByCookie = new ConcurrentHashMap<String, User>();
	static final Map<String, String> passwordResets = new ConcurrentHashMap<String, String>();
	static final Map<String, byte[]> avatars = new ConcurrentHashMap<String, byte[]>();
	public static final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	static int nextUserId = 1;

	/**
	 * Starts the server once per process; the keystore is the one the build made
	 * (-Dstubs.keystore).
	 */
	public static synchronized void start() throws Exception {
		if (server != null || System.getProperty("stubs.backend.started") != null) {
			return; // one server a process, whichever Robolectric sandbox started it
		}
		char[] password = "stubsecret".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/stubs.jks"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", Backend::handle);
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		System.setProperty("stubs.backend.started", "true");
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String key = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
		Map<String, String> params = new HashMap<String, String>();
		byte[] response;
		int status = 200;
		String type = "application/json";
		try {
			if (key.startsWith("avatars/") && avatars.containsKey(key)) {
				response = avatars.get(key);
				type = "image/jpeg";
			} else {
				readParams(exchange, params);
				User user = currentUser(params, cookie(exchange));
				response = reply(key, params, user, exchange).toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			status = 500;
			response = ("{\"results\":false,\"message\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, response.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(response);
		}
	}

	private static void readParams(HttpExchange exchange, Map<String, String> params) throws Exception {
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		exchange.getRequestBody().transferTo(body);
		if (body.size() > 0) {
			JSONObject json = new JSONObject(body.toString("UTF-8"));
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String k = keys.next();
				params.put(k, json.optString(k));
			}
		}
	}

	private static String cookie(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Cookie");
		if (header != null) {
			for (String part : header.split(";")) {
				String[] kv = part.trim().split("=", 2);
				if (kv[0].equals("sid") && kv.length > 1) {
					return kv[1];
				}
			}
		}
		return null;
	}

	/**
	 * A login token, when sent, names the user ("guest" is nobody); otherwise the session cookie.
	 */
	private static User currentUser(Map<String, String> params, String cookie) {
		String token = params.get("login_token");
		if (token != null) {
			return token.equals("guest") ? null : usersByToken.get(token);
		}
		return cookie == null ? null : usersByCookie.get(cookie);
	}

	private static JSONObject reply(String key, Map<String, String> p, User user, HttpExchange exchange) throws Exception {
		switch (key) {
		case "authorize":
			return ok("authorized").put("authtoken", token());
		case "login":
			return login(p, exchange);
		case "checkUsername":
			return ok(usersByEmail.containsKey(lower(p.get("email"))));
		case "signup":
			return signup(p);
		case "passwordResetRequest": {
			User u = usersByEmail.get(lower(p.get("email")));
			if (u == null) {
				return fail("We couldn't find an account with that email address.");
			}
			passwordResets.put(token(), u.email);
			return ok("A password reset email has been sent to " + u.email + ".");
		}
		case "signupResendConfirmation":
			return user == null ? fail("Please log in.") : ok("A verification email has been sent to " + user.email + ".");
		case "getSubscriptionPlans": {
			JSONObject plans = new JSONObject();
			for (int i = 1; i < PLANS.length; i++) {
				plans.put("plan_" + i, PLANS[i]);
			}
			return ok(new JSONObject().put("plans", plans));
		}
		case "joinSession":
			return Sessions.join(p, user);
		case "checkSessionPwRequired": {
			Session session = session(p.get("sessionID"));
			return ok(new JSONObject().put("pw_required", session != null && session.password.length() > 0));
		}
		}
		if (user == null) {
			return fail("Please log in.");
		}
		switch (key) {
		case "viewAccount":
			return ok(userJson(user, null));
		case "editAccount":
			return editAccount(p, user);
		case "uploadAvatar": {
			String path = "avatars/" + user.id + "-" + token() + ".jpg";
			avatars.put(path, java.util.Base64.getDecoder().decode(p.get("avatar")));
			user.avatar = "https://localhost:" + PORT + "/" + path;
			return ok(new JSONObject().put("avatar_url", user.avatar));
		}
		case "editBillingInfo":
			return editBillingInfo(p, user);
		default:
			return Sessions.reply(key, p, user);
		}
	}

	private static JSONObject editAccount(Map<String, String> p, User u) throws Exception {
		String email = lower(p.get("email"));
		if (blank(p.get("first_name")) || blank(p.get("last_name")) || blank(email)) {
			return fail("First name, last name and email are required.");
		}
		User other = usersByEmail.get(email);
		if (other != null && other != u) {
			return fail("The email has already been taken.");
		}
		usersByEmail.remove(u.email);
		u.email = email;
		usersByEmail.put(email, u);
		u.firstName = p.get("first_name");
		u.lastName = p.get("last_name");
		u.country = p.containsKey("country") ? p.get("country") : u.country;
		u.city = p.containsKey("city") ? p.get("city") : u.city;
		u.state = p.containsKey("state") ? p.get("state") : u.state;
		u.phone = p.containsKey("phone") ? p.get("phone") : u.phone;
		return ok(userJson(u, null));
	}

	/**
	 * Saves the address and any card token sent; a plan change needs a card for a paid plan, and
	 * each account gets one trial.
	 */
	private static JSONObject editBillingInfo(Map<String, String> p, User u) throws Exception {
		String[] fields = { "address", "address2", "city", "state", "zip", "country", "first_name", "last_name", "billing_company_name", "payment_method" };
		for (String field : fields) {
			if (p.containsKey(field)) {
				u.billing.put(field, p.get(field));
			}
		}
		if (!blank(p.get("stripe_token"))) {
			for (String field : new String[] { "stripe_token", "stripe_card_type", "stripe_card_last4", "stripe_card_exp_month", "stripe_card_exp_year" }) {
				u.billing.put(field, p.get(field));
			}
		}
		if (!blank(p.get("subscription"))) {
			int planId = Integer.parseInt(p.get("subscription"));
			if (planId < 1 || planId >= PLANS.length) {
				return fail("That plan does not exist.");
			}
			if (Integer.valueOf(planId).equals(u.planId)) {
				// The plan already held: a billing edit that names it changes nothing.
			} else if (PLANS[planId].getBoolean("trial")) {
				if (u.trialUsed) {
					return fail("Your free trial has already been used. Please choose a plan.");
				}
				u.trialUsed = true;
				u.trialEnds = System.currentTimeMillis() + PLANS[planId].getInt("plan_duration") * 86400000L;
			} else if (blank(u.billing.get("stripe_token"))) {
				return fail("Please add a credit card before choosing this plan.");
			}
			u.planId = planId;
		}
		return ok(userJson(u, null));
	}

	/**
	 * B: {} before any billing; a trial past its end leaves no plan and an unpaid status.
	 */
	public static JSONObject billingJson(User u) throws Exception {
		JSONObject b = new JSONObject();
		if (u.billing.isEmpty() && u.planId == null) {
			return b;
		}
		b.put("id", u.id);
		for (String field : new String[] { "first_name", "last_name", "billing_company_name", "address", "address2", "city", "state", "zip",
				"country", "stripe_card_type", "stripe_card_last4", "stripe_card_exp_month", "stripe_card_exp_year" }) {
			b.put(field, u.billing.containsKey(field) ? u.billing.get(field) : "");
		}
		b.put("payment_method", u.billing.containsKey("payment_method") ? u.billing.get("payment_method") : JSONObject.NULL);
		b.put("stripe_token", blank(u.billing.get("stripe_token")) ? JSONObject.NULL : u.billing.get("stripe_token"));
		boolean lapsed = u.planId != null && PLANS[u.planId].getBoolean("trial") && System.currentTimeMillis() > u.trialEnds;
		if (u.planId == null || lapsed) {
			b.put("subscription", JSONObject.NULL).put("subscription_plan", JSONObject.NULL).put("status", "unpaid").put("paid", false);
		} else {
			boolean trial = PLANS[u.planId].getBoolean("trial");
			b.put("subscription", u.planId).put("subscription_plan", PLANS[u.planId]).put("status", trial ? "trialing" : "active").put("paid", !trial);
		}
		return b;
	}

	public static Session session(String id) {
		return id == null ? null : sessions.get(id.toUpperCase());
	}

	/**
	 * Seeds an account, as one made earlier through sign-up; verified as if its e-mail link was
	 * followed.
	 */
	public static void addUser(String firstName, String lastName, String email, String password, boolean verified) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		p.put("first_name", firstName);
		p.put("last_name", lastName);
		p.put("email", email);
		p.put("password", password);
		p.put("password_confirm", password);
		p.put("country", "US");
		signup(p);
		usersByEmail.get(lower(email)).verified = verified;
	}

	private static JSONObject login(Map<String, String> p, HttpExchange exchange) throws Exception {
		User u = usersByEmail.get(lower(p.get("user_name")));
		if (u == null || !hash(u.salt, p.get("pw")).equals(u.passwordHash)) {
			return fail("The email or password you entered is incorrect.").put("error", "invalid_credentials");
		}
		String deviceId = p.containsKey("device_id") ? p.get("device_id") : "";
		if (!u.devicePks.containsKey(deviceId)) {
			u.devicePks.put(deviceId, String.valueOf(100000000 + random.nextInt(900000000)));
		}
		String token = token();
		usersByToken.put(token, u);
		String sid = token();
		usersByCookie.put(sid, u);
		exchange.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
		return ok(userJson(u, u.devicePks.get(deviceId))).put("authtoken", token);
	}

	private static JSONObject signup(Map<String, String> p) throws Exception {
		JSONObject missing = new JSONObject();
		JSONObject invalid = new JSONObject();
		String[][] required = { { "first_name", "first name" }, { "last_name", "last name" }, { "email", "email" },
				{ "password", "password" }, { "password_confirm", "password confirmation" }, { "country", "country" } };
		for (String[] field : required) {
			if (blank(p.get(field[0]))) {
				missing.put(field[0], new org.json.JSONArray().put("The " + field[1] + " field is required."));
			}
		}
		String email = lower(p.get("email"));
		if (!blank(email) && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			invalid.put("email", new org.json.JSONArray().put("The email must be a valid email address."));
		} else if (!blank(email) && usersByEmail.containsKey(email)) {
			invalid.put("email", new org.json.JSONArray().put("The email has already been taken."));
		}
		if (!blank(p.get("password")) && p.get("password").length() < 6) {
			invalid.put("password", new org.json.JSONArray().put("The password must be at least 6 characters."));
		} else if (!blank(p.get("password")) && !p.get("password").equals(p.get("password_confirm"))) {
			invalid.put("password_confirm", new org.json.JSONArray().put("The password confirmation does not match."));
		}
		if (missing.length() > 0 || invalid.length() > 0) {
			return new JSONObject().put("results", false).put("message", new JSONObject().put("invalid_fields", invalid).put("missing_fields", missing));
		}
		User u = new User();
		synchronized (Backend.class) {
			u.id = nextUserId++;
		}
		u.email = email;
		u.firstName = p.get("first_name");
		u.lastName = p.get("last_name");
		u.country = p.get("country");
		u.salt = token();
		u.passwordHash = hash(u.salt, p.get("password"));
		usersByEmail.put(email, u);
		return ok(new JSONObject().put("id", u.id));
	}

	public static JSONObject userJson(User u, String devicePk) throws Exception {
		if (devicePk == null) {
			devicePk = u.devicePks.isEmpty() ? "" : u.devicePks.values().iterator().next();
		}
		JSONObject billing = billingJson(u);
		JSONObject account = new JSONObject().put("username", u.email).put("first_name", u.firstName).put("last_name", u.lastName)
				.put("full_name", u.firstName + " " + u.lastName).put("name", u.firstName + " " + u.lastName).put("email", u.email)
				.put("phone", u.phone).put("city", u.city).put("state", u.state).put("country", u.country).put("locale", "en_US")
				.put("locale_id", 1).put("verified", u.verified).put("avatar", u.avatar).put("billing_info", billing);
		return new JSONObject().put("id", u.id).put("device_pk", devicePk).put("type", "native").put("logged_in", true)
				.put("account_info", account).put("user", account).put("billing_info", billing);
	}

	static JSONObject ok(Object message) throws Exception {
		return new JSONObject().put("results", true).put("message", message);
	}

	static JSONObject fail(String message) throws Exception {
		return new JSONObject().put("results", false).put("message", message);
	}

	static String token() {
		return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
	}

	static String hash(String salt, String password) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	static boolean blank(String s) {
		return s == null || s.trim().length() == 0;
	}

	static String lower(String s) {
		return s == null ? null : s.trim().toLowerCase();
	}
}
