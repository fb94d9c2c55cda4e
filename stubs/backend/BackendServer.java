/*
 * Stands in for the app's backend web API, which can't be reached here: a small in-memory HTTP
 * server on this machine for the calls the app makes. It holds users and
 * their settings, exercises, muscle groups, plans, user plans, workouts (blocks, exercises, sets),
 * favorites, badges, gyms, groups, clients, conversations, notifications and diet plans (served
 * as PDFs); it stores what the app sends and answers from what it holds. Its starting content is seed.json next to this file.
 *
 * Settings (system properties): backend.port (default 8765, as R.string.api_base_url),
 * backend.prefix (path of the API, default "/api"; everything else is the web site),
 * backend.seed (seed file, default stubs/backend/seed.json).
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

public class BackendServer implements HttpHandler {

	public static final int DEFAULT_PORT = 8765;

	/** Seed collections, in load order (plans name their exercises). */
	private static final String[] SEEDED = {"users", "muscle_groups", "exercises", "plans", "badges", "gyms",
			"groups", "clients", "conversations", "notifications", "diet_plans"};
	/** Profile fields a user may change (PUT /users/{id}), with a type letter where not text. */
	private static final String EDITABLE = "first_name last_name nickname gender zip_code location about_me time_zone "
			+ "rk_access_token birthdate:J privacy_level:I rk_id:I uses_metric:Z receive_newsletter:Z height:D weight:D";
	/** Notification settings every user has (GET /users/settings). */
	private static final String SETTINGS = "new_follower_notification high_five_notification comment_notification "
			+ "upcoming_workout_notification record_notification reminder_notification group_discussion_notification "
			+ "battle_notification weighttraining_staff_emails push_notifications vibrate_on_timer_expired";
	/** User fields never sent out. */
	private static final String[] PRIVATE = {"password", "auth_token", "device_token"};

	private final int port;
	private final String prefix;
	private HttpServer server;
	private ExecutorService executor;
	public boolean verbose;

	/** collection -> id -> object */
	private final Map<String, TreeMap<Long, JSONObject>> db = new HashMap<>();
	/** "collection:id" -> time of the last change in ms, for /sync */
	private final Map<String, Long> changed = new HashMap<>();
	/** uploaded images by file name */
	private final Map<String, byte[]> images = new HashMap<>();
	private JSONObject settings = new JSONObject();
	/** ids of nested items (plan workouts, blocks, workout exercises, sets, messages) */
	private long seq = 1000;

	public BackendServer(int port) throws IOException {
		this.port = port;
		this.prefix = System.getProperty("backend.prefix", "/api");
		String seedFile = System.getProperty("backend.seed", "stubs/backend/seed.json");
		InputStream in = BackendServer.class.getResourceAsStream("seed.json");
		byte[] seedBytes = in != null ? in.readAllBytes() : Files.readAllBytes(Paths.get(seedFile));
		JSONObject seed = JSON.parseObject(new String(seedBytes, StandardCharsets.UTF_8));
		settings = seed.getJSONObject("settings");
		for (String c : SEEDED) {
			for (Object o : arr(seed, c)) {
				JSONObject item = (JSONObject) o;
				if (c.equals("plans")) preparePlan(item);
				put(c, item);
			}
		}
		for (JSONObject u : all("users", null)) newSettings(u);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("backend.port", DEFAULT_PORT);
		BackendServer server = new BackendServer(port);
		server.verbose = true;
		server.start();
		System.out.println("Backend stand-in on http://127.0.0.1:" + server.getPort() + server.prefix);
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
	}

	/** The port it listens on (the one given, or the free one picked for 0). */
	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Makes a user premium (or not). Only a test's own call does this: no request reaches it. */
	public synchronized void setPremium(String email, boolean premium) {
		put("users", find("users", "email", email)).put("premium", premium ? 1 : 0);
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** One request: its path, query, form fields, files, body and the signed-in user. */
	static class Req {
		String method, body, cookieToken;
		String[] seg;
		Map<String, String> q = new HashMap<>(), form = new HashMap<>();
		Map<String, byte[]> files = new HashMap<>();
		JSONObject me;
		String host;

		String seg(int i) { return i < seg.length ? seg[i] : null; }

		String param(String key) { return form.containsKey(key) ? form.get(key) : q.get(key); }

		JSONObject json() {
			return body.trim().startsWith("{") ? JSON.parseObject(body) : new JSONObject();
		}
	}

	/** One reply: status, content type, body and an optional cookie. */
	static class Out {
		int status;
		String type, cookie;
		byte[] data;

		Out(int status, String type, byte[] data) { this.status = status; this.type = type; this.data = data; }
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Out out;
		try {
			Req r = read(ex);
			synchronized (this) {
				out = route(r, ex.getRequestURI().getPath());
			}
		} catch (Exception e) {
			out = text(500, String.valueOf(e));
		}
		if (verbose) System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + out.status);
		if (out.cookie != null) ex.getResponseHeaders().add("Set-Cookie", out.cookie);
		ex.getResponseHeaders().set("Content-Type", out.type);
		ex.sendResponseHeaders(out.status, out.data.length == 0 ? -1 : out.data.length);
		if (out.data.length > 0) {
			try (OutputStream os = ex.getResponseBody()) { os.write(out.data); }
		}
		ex.close();
	}

	private Req read(HttpExchange ex) throws IOException {
		Req r = new Req();
		r.method = ex.getRequestMethod();
		r.host = ex.getRequestHeaders().getFirst("Host");
		byte[] raw = ex.getRequestBody().readAllBytes();
		r.body = new String(raw, StandardCharsets.UTF_8);
		decode(ex.getRequestURI().getRawQuery(), r.q);
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (type.startsWith("application/x-www-form-urlencoded") && !r.body.trim().startsWith("{")) decode(r.body, r.form);
		if (type.startsWith("multipart/form-data")) multipart(new String(raw, StandardCharsets.ISO_8859_1), type.substring(type.indexOf("boundary=") + 9), r);
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		if (cookie != null) {
			for (String c : cookie.split(";\\s*")) if (c.startsWith("auth_token=")) r.cookieToken = c.substring(11);
		}
		String token = ex.getRequestHeaders().getFirst("API-TOKEN");
		for (String t : new String[] {token, r.q.get("auth_token"), r.cookieToken}) {
			if (r.me == null && t != null && !t.isEmpty()) r.me = find("users", "auth_token", t);
		}
		return r;
	}

	private static void decode(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	/** Text parts go to the form, file parts to the files (the body is read as ISO-8859-1, byte for byte). */
	private static void multipart(String body, String boundary, Req r) {
		for (String part : body.split("--" + boundary.replace("\"", ""))) {
			int end = part.indexOf("\r\n\r\n"), n = part.indexOf("name=\"");
			if (end < 0 || n < 0) continue;
			String head = part.substring(0, end), name = head.substring(n + 6, head.indexOf('"', n + 6));
			String content = part.substring(end + 4, Math.max(end + 4, part.length() - 2));
			if (head.contains("filename=")) r.files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
			else r.form.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
	}

	private Out route(Req r, String path) {
		boolean api = path.startsWith(prefix + "/");
		String rest = api ? path.substring(prefix.length()) : path;
		r.seg = rest.replaceAll("^/+|/+$", "").split("/");
		return api ? api(r) : web(r);
	}

	// ---------------------------------------------------------------- API

	private Out api(Req r) {
		String a = r.seg(0), b = r.seg(1), m = r.method;
		JSONObject me = r.me;
		switch (a) {
			case "users":
				return users(r, b, m, me);
			case "settings":
				return json(200, settings);
			case "exercises":
				return b == null ? json(200, withIds("exercises", r, null)) : found(getBy("exercises", b, "cached_slug"));
			case "muscle_groups":
				return json(200, withIds("muscle_groups", r, null));
			case "badges":
				return json(200, withIds("badges", r, null));
			case "workout-plans":
				return b == null ? json(200, withIds("plans", r, p -> visible(p, me))) : found(getBy("plans", b, "slug"));
			case "sm":
				return search(r);
		}
		if (me == null) return text(401, "unauthorized");
		long uid = me.getLongValue("id");
		switch (a) {
			case "notifications":
				if ("mark_read".equals(b)) {
					long from = num(r.q.get("timestamp")), to = num(r.q.get("end"));
					for (JSONObject n : all("notifications", n -> own(n, uid))) {
						long t = n.getLongValue("time");
						if (t >= from && t <= to) put("notifications", n).put("read", true);
					}
					return success();
				}
				return json(200, sorted(all("notifications", n -> own(n, uid) && !n.getBooleanValue("read")), "time"));
			case "user_plans":
				return userPlans(r, b, m, me);
			case "workouts":
				return workouts(r, b, m, me);
			case "favorites":
				String type = r.param("favorite_type");
				if (m.equals("POST") && !"exercise".equals(type) && !"workout".equals(type)) return text(422, "invalid favorite");
				if (m.equals("POST")) return json(200, map("favorite", favorite(uid, type, num(r.param("favorite_id")), true)));
				if (m.equals("DELETE")) {
					JSONObject f = get("favorites", b);
					if (f == null || !own(f, uid)) return json(404, map("status", 404));
					favorite(uid, f.getString("favoriteable_type"), f.getLongValue("favoriteable_id"), false);
					return success();
				}
				return json(200, withIds("favorites", r, f -> own(f, uid)));
			case "conversations":
				return conversations(r, b, m, uid);
			case "messages":
				return message(r, uid);
			case "groups":
				return json(200, all("groups", g -> {
					boolean member = has(g.getJSONArray("members"), uid);
					if ("true".equals(r.q.get("public"))) return g.getBooleanValue("public");
					if ("true".equals(r.q.get("for_user"))) return member;
					if ("true".equals(r.q.get("reload"))) return g.getLongValue("trainer_id") == uid;
					return member || g.getBooleanValue("public");
				}));
			case "clients":
				return json(200, all("clients", c -> c.getLongValue("trainer_id") == uid));
			case "sync":
				return sync(r, me);
		}
		return text(404, "");
	}

	private Out users(Req r, String b, String m, JSONObject me) {
		if (b == null && m.equals("POST")) return signUp(r.json().getJSONObject("user"));
		if (b == null) {
			JSONArray users = new JSONArray();
			for (Object u : withIds("users", r, null)) users.add(userOut((JSONObject) u, u == me));
			return json(200, users);
		}
		if (b.equals("sign_in")) {
			JSONObject in = r.json(), u = find("users", "email", in.getString("email"));
			if (u == null || in.getString("password") == null || !in.getString("password").equals(u.getString("password")))
				return json(401, fail("Invalid email or password"));
			return signedIn(u);
		}
		if (b.equals("password")) {
			return find("users", "email", r.json().getString("email")) != null ? success() : json(200, fail("No account has this e-mail"));
		}
		if (b.matches("\\d+")) {
			JSONObject u = get("users", b);
			if (u == null) return text(404, "");
			if (!m.equals("PUT")) return json(200, userOut(u, u == me));
			if (u != me) return text(403, "forbidden");
			return updateUser(r, u);
		}
		if (me == null) return text(401, "unauthorized");
		JSONObject s = get("user_settings", me.getLong("id"));
		switch (b) {
			case "settings":
				return json(200, s);
			case "update_settings":
				for (Map.Entry<String, Object> e : r.json().entrySet()) {
					if (s.containsKey(e.getKey())) s.put(e.getKey(), !"0".equals(String.valueOf(e.getValue())) && !"false".equals(String.valueOf(e.getValue())));
				}
				put("user_settings", s);
				return success();
			case "register_device":
				put("users", me).put("device_token", r.q.get("device_token"));
				return success();
			case "start_trial":
				// No trial is offered by this stand-in.
				return json(200, fail("No trial is available"));
		}
		return text(404, "");
	}

	private Out signUp(JSONObject in) {
		if (in == null) in = new JSONObject();
		JSONObject errors = new JSONObject();
		for (String k : new String[] {"email", "password", "nickname"}) {
			String v = in.getString(k);
			if (v == null || v.trim().isEmpty()) errors.put(k, list("can't be blank"));
			else if (!k.equals("password") && find("users", k, v) != null) errors.put(k, list("has already been taken"));
		}
		if (!errors.isEmpty()) return json(200, errors);
		JSONObject u = map("email", in.getString("email"), "password", in.getString("password"), "nickname", in.getString("nickname"),
				"first_name", "", "last_name", "", "premium", 0, "privacy_level", 1, "uses_metric", false, "trainer_ids", new JSONArray(),
				"badges", new JSONArray());
		put("users", u);
		newSettings(u);
		return signedIn(u);
	}

	/** The user with its token (made once, then kept) and a cookie for the web pages. */
	private Out signedIn(JSONObject u) {
		if (u.getString("auth_token") == null) u.put("auth_token", UUID.randomUUID().toString().replace("-", ""));
		JSONObject o = userOut(u, true);
		o.put("auth_token", u.getString("auth_token"));
		o.put("success", true);
		Out out = json(200, o);
		out.cookie = "auth_token=" + u.getString("auth_token") + "; Path=/";
		return out;
	}

	private Out updateUser(Req r, JSONObject u) {
		String nick = r.form.get("user[nickname]");
		JSONObject other = nick == null ? null : find("users", "nickname", nick);
		if (other != null && other != u) return json(200, map("success", list("Nickname has already been taken")));
		for (String f : EDITABLE.split(" ")) {
			String[] kt = f.split(":");
			String v = r.form.get("user[" + kt[0] + "]");
			if (v == null || v.equals("null") || (v.isEmpty() && (kt.length > 1 || kt[0].equals("gender")))) continue;
			try {
				u.put(kt[0], kt.length == 1 ? v : kt[1].equals("Z") ? (Object) (v.equals("true") || v.equals("1"))
						: kt[1].equals("D") ? (Object) Double.valueOf(v) : kt[1].equals("I") ? (Object) Double.valueOf(v).intValue()
						: (Object) Double.valueOf(v).longValue());
			} catch (NumberFormatException e) {
				// a value that isn't a number leaves the field as it was
			}
		}
		byte[] image = r.files.get("user[profile_image]");
		if (image != null) {
			String name = "profile-" + u.getLongValue("id") + "-" + System.currentTimeMillis() + ".png";
			images.put(name, image);
			u.put("profile_image", "http://" + r.host + "/images/" + name);
		}
		put("users", u);
		JSONObject o = userOut(u, true);
		o.put("success", true);
		return json(200, o);
	}

	/** A user as others see it (no e-mail unless self), with totals taken from its workouts. */
	private JSONObject userOut(JSONObject u, boolean self) {
		JSONObject o = u.clone();
		for (String k : PRIVATE) o.remove(k);
		if (!self) o.remove("email");
		long id = u.getLongValue("id"), calories = 0, points = 0;
		double weight = 0, distance = 0;
		List<JSONObject> workouts = all("workouts", w -> own(w, id));
		for (JSONObject w : workouts) {
			weight += w.getDoubleValue("total_weight");
			distance += w.getDoubleValue("total_distance");
			calories += w.getLongValue("total_calories");
			points += w.getLongValue("total_points");
		}
		o.put("num_workouts", workouts.size());
		o.put("total_weight", (long) weight);
		o.put("total_cardio", distance);
		o.put("total_calories", calories);
		o.put("points", points);
		o.put("num_badges", arr(u, "badges").size());
		o.putIfAbsent("workout_plan_id", 0);
		return o;
	}

	private void newSettings(JSONObject u) {
		JSONObject s = map("id", u.getLong("id"));
		for (String k : SETTINGS.split(" ")) s.put(k, !k.equals("weighttraining_staff_emails"));
		put("user_settings", s);
	}

	private Out userPlans(Req r, String b, String m, JSONObject me) {
		long uid = me.getLongValue("id");
		if (m.equals("GET")) {
			long of = r.q.containsKey("user_id") ? num(r.q.get("user_id")) : uid;
			boolean current = "true".equals(r.q.get("current"));
			return json(200, all("user_plans", p -> own(p, of) && (!current || p.getBooleanValue("active"))));
		}
		if (m.equals("DELETE")) {
			JSONObject up = get("user_plans", b);
			if (up == null || !own(up, uid)) return text(404, "");
			put("user_plans", up).put("active", false);
			JSONObject next = currentPlan(uid);
			put("users", me).put("workout_plan_id", next == null ? 0 : next.getIntValue("workout_plan_id"));
			return success();
		}
		JSONObject in = r.json().getJSONObject("user_plan");
		JSONObject plan = in == null ? null : get("plans", in.get("workout_plan_id"));
		if (plan == null) return text(422, "unknown plan");
		if (plan.getBooleanValue("premium") && me.getIntValue("premium") != 1) return text(403, "premium membership required");
		JSONArray keep = in.getJSONArray("keep_plan_ids");
		for (JSONObject p : all("user_plans", p -> own(p, uid) && p.getBooleanValue("active"))) {
			if (!has(keep, p.getLongValue("id"))) put("user_plans", p).put("active", false);
		}
		// rep_maxes comes as {"<exercise id>_<reps>": weight} and is kept as a list of rep maxes.
		JSONArray maxes = new JSONArray();
		JSONObject sent = in.get("rep_maxes") instanceof JSONObject ? in.getJSONObject("rep_maxes") : new JSONObject();
		for (String k : sent.keySet()) {
			String[] p = k.split("_");
			maxes.add(map("exercise_id", num(p[0]), "reps", p.length > 1 ? num(p[1]) : 1, "weight", sent.getLongValue(k)));
		}
		JSONObject up = map("user_id", uid, "workout_plan_id", plan.getLong("id"), "initial_plan_workout_id", in.getLongValue("initial_plan_workout_id"),
				"active", true, "workout_days", arr(in, "workout_days"), "rep_maxes", maxes,
				"started_at", startDay(in.getString("started_at")), "workout_reminders", r.json().getBooleanValue("workout_reminders"));
		put("user_plans", up);
		put("users", me).put("workout_plan_id", plan.getIntValue("id"));
		return json(200, up);
	}

	/** The day among the next seven whose "Monday, March 05" text the app sent (today otherwise), as UTC midnight in seconds. */
	private static long startDay(String text) {
		Calendar c = Calendar.getInstance();
		for (int i = 0; i < 7; i++) {
			if (new SimpleDateFormat("EEEE, LLLL dd").format(c.getTime()).equals(text)) break;
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		if (!new SimpleDateFormat("EEEE, LLLL dd").format(c.getTime()).equals(text)) c = Calendar.getInstance();
		return day(c.getTimeInMillis() / 1000);
	}

	private JSONObject currentPlan(long uid) {
		List<JSONObject> active = all("user_plans", p -> own(p, uid) && p.getBooleanValue("active"));
		return active.isEmpty() ? null : active.get(active.size() - 1);
	}

	private Out workouts(Req r, String b, String m, JSONObject me) {
		long uid = me.getLongValue("id");
		if (b == null && m.equals("GET")) {
			if (r.q.containsKey("with_ids")) return json(200, withIds("workouts", r, null));
			long from = r.q.containsKey("start_date") ? day(num(r.q.get("start_date"))) : Long.MIN_VALUE;
			long to = r.q.containsKey("end_date") ? day(num(r.q.get("end_date"))) : Long.MAX_VALUE;
			return json(200, sorted(all("workouts", w -> own(w, uid) && w.getLongValue("workout_date") >= from
					&& w.getLongValue("workout_date") < to), "workout_date"));
		}
		JSONObject old = b == null ? null : get("workouts", b);
		if (m.equals("GET")) return found(old);
		if (m.equals("PUT") && (old == null || !own(old, uid))) return text(404, "");
		JSONObject in = r.json().getJSONObject("workout");
		if (in == null || !m.matches("POST|PUT")) return text(422, "invalid workout");
		return json(200, saveWorkout(uid, in, old));
	}

	/** Stores a logged workout, its blocks, exercises and sets (replacing them on an update) with totals. */
	private JSONObject saveWorkout(long uid, JSONObject in, JSONObject old) {
		JSONObject w = old != null ? map("id", old.get("id"), "created_at", old.get("created_at")) : new JSONObject();
		for (String k : "name notes user_plan_id plan_workout_id body_weight total_workout_time favorite completed mood gym_id buddys provider via_logger".split(" ")) {
			if (in.get(k) != null) w.put(k, in.get(k));
		}
		long date = in.getLongValue("workout_date");
		w.put("user_id", uid);
		w.put("workout_date", day(date == 0 ? now() : date));
		w.put("workout_plan_id", 0);
		w.put("url", "");
		JSONObject pw = planWorkout(in.getLongValue("plan_workout_id"));
		if (pw != null) {
			JSONObject plan = get("plans", pw.get("workout_plan_id"));
			w.put("workout_plan_id", plan.getLong("id"));
			w.put("workout_plan_name", plan.getString("name"));
			w.put("workout_name", pw.getString("name"));
			w.put("url", plan.getString("large_plan_image") == null ? "" : plan.getString("large_plan_image"));
			w.putIfAbsent("name", pw.getString("name"));
		}
		JSONObject gym = get("gyms", in.get("gym_id"));
		if (gym != null) w.put("gym", gym);
		put("workouts", w);
		long wid = w.getLongValue("id"), calories = 0, points = 25;
		double weight = 0, distance = 0;
		JSONArray blocks = new JSONArray(), flat = new JSONArray();
		for (Object bo : arr(in, "blocks_attributes")) {
			JSONObject bi = (JSONObject) bo, block = map("id", ++seq, "created_at", w.get("updated_at"), "updated_at", w.get("updated_at"));
			for (String k : new String[] {"name", "block_type", "rounds", "time"}) block.put(k, bi.get(k));
			JSONArray exercises = new JSONArray();
			for (Object eo : arr(bi, "exercises_attributes")) {
				JSONObject ei = (JSONObject) eo, ex = get("exercises", ei.get("exercise_id"));
				long eid = ++seq, time = 0, exPoints = 12;
				int reps = 0;
				double exWeight = 0, exDistance = 0;
				JSONArray sets = new JSONArray();
				for (Object so : arr(ei, "workout_exercise_sets_attributes")) {
					JSONObject si = (JSONObject) so;
					int n = si.getIntValue("reps"), f = Math.max(n, 1);
					sets.add(map("id", ++seq, "workout_exercise_id", eid, "reps", n, "weight", si.getDoubleValue("weight"),
							"time", (long) si.getDoubleValue("time"), "distance", si.getDoubleValue("distance"),
							"distance_measurement", si.getString("distance_measurement"), "total_weight", si.getDoubleValue("weight") * f,
							"total_points", n, "created_at", w.get("updated_at"), "updated_at", w.get("updated_at")));
					reps += n;
					exPoints += n;
					time += (long) si.getDoubleValue("time");
					exWeight += si.getDoubleValue("weight") * f;
					exDistance += si.getDoubleValue("distance") * f;
				}
				JSONObject e = map("id", eid, "workout_id", wid, "exercise_id", ei.getLongValue("exercise_id"),
						"name", ex == null ? "" : ex.getString("name"), "sort_order", flat.size(), "notes", ei.getString("notes"),
						"rest", ei.getLongValue("rest"), "fields", arr(ei, "fields"), "total_reps", reps, "total_weight", exWeight,
						"total_time", time, "time", time, "distance", exDistance, "total_calories", ei.getIntValue("calories"),
						"total_points", exPoints, "workout_exercise_sets", sets, "created_at", w.get("updated_at"), "updated_at", w.get("updated_at"));
				exercises.add(e);
				flat.add(e);
				weight += exWeight;
				distance += exDistance;
				calories += ei.getIntValue("calories");
				points += exPoints;
			}
			block.put("exercises", exercises);
			blocks.add(block);
		}
		w.put("blocks", blocks);
		w.put("workout_exercises", flat);
		w.put("total_weight", (long) weight);
		w.put("total_distance", distance);
		w.put("total_calories", calories);
		w.put("total_points", points);
		favorite(uid, "workout", wid, w.getBooleanValue("favorite"));
		return w;
	}

	private JSONObject planWorkout(long id) {
		for (JSONObject plan : all("plans", null)) {
			for (Object o : arr(plan, "workouts")) if (((JSONObject) o).getLongValue("id") == id) return (JSONObject) o;
		}
		return null;
	}

	/** Adds (on) or removes (off) the user's favorite of an exercise or workout; returns it. */
	private JSONObject favorite(long uid, String type, long itemId, boolean on) {
		List<JSONObject> found = all("favorites", f -> own(f, uid) && f.getString("favoriteable_type").equals(type)
				&& f.getLongValue("favoriteable_id") == itemId);
		if (!on) {
			for (JSONObject f : found) db.get("favorites").remove(f.getLong("id"));
			JSONObject w = type.equals("workout") ? get("workouts", itemId) : null;
			if (w != null && w.getBooleanValue("favorite")) put("workouts", w).put("favorite", false);
			return null;
		}
		return !found.isEmpty() ? found.get(0) : put("favorites", map("user_id", uid, "favoriteable_type", type, "favoriteable_id", itemId));
	}

	private Out conversations(Req r, String b, String m, long uid) {
		if (b == null) return json(200, sorted(all("conversations", c -> has(c.getJSONArray("participants"), uid)), "updated_at"));
		JSONObject c = get("conversations", b);
		if (c == null || !has(c.getJSONArray("participants"), uid)) return text(404, "");
		if (m.equals("DELETE")) {
			db.get("conversations").remove(c.getLong("id"));
			return success();
		}
		if (m.equals("PUT") && "reply_to".equals(r.seg(2))) {
			long to = uid;
			for (Object p : arr(c, "participants")) if (((Number) p).longValue() != uid) to = ((Number) p).longValue();
			addMessage(c, uid, to, r.json().getString("message"));
		}
		return json(200, c);
	}

	/** A new conversation with a user, or with every member of a group ("12_g"); answers the first. */
	private Out message(Req r, long uid) {
		JSONObject in = r.json().getJSONObject("message");
		String to = in == null ? null : in.getString("receiver_id");
		List<Long> receivers = new ArrayList<>();
		if (to != null && to.endsWith("_g")) {
			JSONObject g = get("groups", to.substring(0, to.length() - 2));
			for (Object id : g == null ? new JSONArray() : arr(g, "members")) if (((Number) id).longValue() != uid) receivers.add(((Number) id).longValue());
		} else if (get("users", to) != null) {
			receivers.add(Long.parseLong(to));
		}
		if (receivers.isEmpty()) return json(422, fail("Unknown receiver"));
		JSONObject first = null;
		for (long id : receivers) {
			JSONObject c = put("conversations", map("subject", in.getString("subject"), "participants", list(uid, id), "messages", new JSONArray()));
			addMessage(c, uid, id, in.getString("body"));
			if (first == null) first = c;
		}
		return json(200, first);
	}

	private void addMessage(JSONObject c, long from, long to, String body) {
		arr(c, "messages").add(map("id", ++seq, "sender_id", from, "receiver_id", to, "subject", c.getString("subject"),
				"body", body, "created_at", now(), "updated_at", now()));
		put("conversations", c);
	}

	private Out search(Req r) {
		String term = String.valueOf(r.q.get("term")).toLowerCase(), type = String.valueOf(r.q.get("types[]"));
		int limit = (int) Math.max(1, num(r.q.getOrDefault("limit", "50")));
		JSONArray results = new JSONArray();
		if (type.equals("user")) {
			for (JSONObject u : all("users", null)) {
				String name = (u.getString("first_name") + " " + u.getString("last_name")).trim(), nick = u.getString("nickname");
				if (results.size() < limit && (name + " " + nick).toLowerCase().contains(term)) {
					String image = String.valueOf(u.getOrDefault("profile_image", "")).replaceFirst("^https?:", "");
					results.add(map("id", u.get("id"), "name", nick, "term", name.isEmpty() ? nick : name, "score", 1,
							"aliases", list(nick), "data", map("json", map("slug", nick, "image", image))));
				}
			}
		} else if (type.equals("gym")) {
			for (JSONObject g : all("gyms", null)) {
				String text = g.getString("name") + ", " + g.getString("city") + ", " + g.getString("state");
				if (results.size() < limit && text.toLowerCase().contains(term)) {
					results.add(map("id", g.get("id"), "name", g.get("name"), "term", text, "score", 1, "aliases", new JSONArray(), "data", map("json", g)));
				}
			}
		}
		return json(200, map("results", map(type, results)));
	}

	/** Ids of what changed since if-modified-since (ms; everything with initial=1). */
	private Out sync(Req r, JSONObject me) {
		long since = num(r.q.get("if-modified-since")), uid = me.getLongValue("id");
		if (since < 100000000000L) since *= 1000;
		if ("1".equals(r.q.get("initial"))) since = 0;
		JSONObject up = currentPlan(uid);
		return json(200, map("last_modified", System.currentTimeMillis(),
				"exercises", changedIds("exercises", since, null),
				"plans", changedIds("plans", since, p -> visible(p, me)),
				"badges", changedIds("badges", since, null),
				"workouts", changedIds("workouts", since, w -> own(w, uid)),
				"favorite_exercises", changedIds("favorites", since, f -> own(f, uid) && f.getString("favoriteable_type").equals("exercise")),
				"favorite_workouts", changedIds("favorites", since, f -> own(f, uid) && f.getString("favoriteable_type").equals("workout")),
				"workout_plan_updated", up != null && changed.get("user_plans:" + up.getLong("id")) >= since,
				"workout_plan_id", me.getLongValue("workout_plan_id"),
				"user", changed.get("users:" + uid) >= since,
				"user_plan", up == null ? 0 : up.getLongValue("id")));
	}

	private JSONArray changedIds(String c, long since, Predicate<JSONObject> filter) {
		JSONArray ids = new JSONArray();
		for (JSONObject o : all(c, filter)) if (changed.get(c + ":" + o.getLong("id")) >= since) ids.add(o.getIntValue("id"));
		return ids;
	}

	// ---------------------------------------------------------------- web

	/** The pages the app opens in its WebView (activity, groups) and uploaded images. */
	private Out web(Req r) {
		JSONObject me = r.me;
		String a = r.seg(0);
		if (a.equals("images") && images.containsKey(r.seg(1))) return new Out(200, "image/png", images.get(r.seg(1)));
		if (a.equals("diet-plans") && r.seg(1) != null) {
			JSONObject plan = find("diet_plans", "file", r.seg(1));
			return plan == null ? text(404, "") : new Out(200, "application/pdf", pdf(plan.getString("title")));
		}
		StringBuilder html = new StringBuilder("<html><body>");
		if (a.equals("activity") && me != null) {
			html.append("<h1>Activity</h1><ul>");
			for (JSONObject w : sorted(all("workouts", w -> own(w, me.getLongValue("id"))), "workout_date")) {
				html.append("<li>").append(esc(w.getString("name"))).append(", ").append(w.getLongValue("total_points")).append(" points</li>");
			}
			html.append("</ul>");
		} else if (a.equals("groups") && get("groups", r.seg(1)) != null) {
			JSONObject g = get("groups", r.seg(1));
			html.append("<h1>").append(esc(g.getString("name"))).append("</h1><p>").append(esc(g.getString("description")))
					.append("</p><p>").append(arr(g, "members").size()).append(" members</p>");
		} else {
			return new Out(me == null && a.equals("activity") ? 401 : 404, "text/html; charset=utf-8", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
		}
		Out out = new Out(200, "text/html; charset=utf-8", html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
		if (r.q.containsKey("auth_token")) out.cookie = "auth_token=" + r.q.get("auth_token") + "; Path=/";
		return out;
	}

	/** A one-page PDF that shows the text. */
	private static byte[] pdf(String text) {
		String page = "BT /F1 18 Tf 50 740 Td (" + text.replaceAll("[()\\\\]", "") + ") Tj ET";
		String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + page.length() + " >>\nstream\n" + page + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
		StringBuilder out = new StringBuilder("%PDF-1.4\n"), xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			xref.append(String.format("%010d 00000 n \n", out.length()));
			out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int start = out.length();
		out.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
		return out.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	private static String esc(String s) {
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;");
	}

	// ---------------------------------------------------------------- storage

	/** Stores (or re-stores) an object: gives it an id, stamps created_at/updated_at and its change time. */
	private JSONObject put(String c, JSONObject o) {
		TreeMap<Long, JSONObject> items = db.computeIfAbsent(c, k -> new TreeMap<>());
		if (o.getLong("id") == null) o.put("id", items.isEmpty() ? 1 : items.lastKey() + 1);
		o.putIfAbsent("created_at", now());
		o.put("updated_at", now());
		items.put(o.getLong("id"), o);
		changed.put(c + ":" + o.getLong("id"), System.currentTimeMillis());
		return o;
	}

	private JSONObject get(String c, Object id) {
		try {
			return db.computeIfAbsent(c, k -> new TreeMap<>()).get(Long.valueOf(String.valueOf(id)));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private JSONObject getBy(String c, String idOrKey, String key) {
		JSONObject o = get(c, idOrKey);
		return o != null ? o : find(c, key, idOrKey);
	}

	private JSONObject find(String c, String key, String value) {
		List<JSONObject> found = all(c, o -> value != null && value.equalsIgnoreCase(o.getString(key)));
		return found.isEmpty() ? null : found.get(0);
	}

	private List<JSONObject> all(String c, Predicate<JSONObject> filter) {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject o : db.computeIfAbsent(c, k -> new TreeMap<>()).values()) if (filter == null || filter.test(o)) list.add(o);
		return list;
	}

	/** The objects named by with_ids (in that order), or all of them when it is absent. */
	private JSONArray withIds(String c, Req r, Predicate<JSONObject> filter) {
		JSONArray out = new JSONArray();
		String ids = r.q.get("with_ids");
		if (ids == null) {
			out.addAll(all(c, filter));
			return out;
		}
		for (String id : ids.split(",")) {
			JSONObject o = get(c, id.trim());
			if (o != null && (filter == null || filter.test(o)) && !out.contains(o)) out.add(o);
		}
		return out;
	}

	/** Fills what the seed leaves out of a plan: ids, order, names and each workout's flat exercise list. */
	private void preparePlan(JSONObject plan) {
		int order = 0;
		for (Object wo : arr(plan, "workouts")) {
			JSONObject w = (JSONObject) wo;
			w.putIfAbsent("id", ++seq);
			w.put("workout_plan_id", plan.getIntValue("id"));
			w.putIfAbsent("sort_order", order++);
			w.putIfAbsent("group_id", 1);
			JSONArray flat = new JSONArray();
			for (Object bo : arr(w, "blocks")) {
				JSONObject b = (JSONObject) bo;
				b.putIfAbsent("id", ++seq);
				for (Object eo : arr(b, "exercises")) {
					JSONObject e = (JSONObject) eo, ex = get("exercises", e.get("exercise_id"));
					e.putIfAbsent("id", ++seq);
					e.put("plan_workout_id", w.getLong("id"));
					e.put("sort_order", flat.size());
					e.put("name", ex == null ? "" : ex.getString("name"));
					e.put("sets_string", e.getString("sets"));
					e.put("reps_string", e.getString("reps"));
					e.putIfAbsent("alternate_exercises", new JSONArray());
					flat.add(e);
				}
			}
			w.put("exercises", flat);
		}
	}

	// ---------------------------------------------------------------- helpers

	private static boolean visible(JSONObject plan, JSONObject me) {
		return plan.getBooleanValue("public") || (me != null && plan.getLongValue("owner_user_id") == me.getLongValue("id"));
	}

	private static boolean own(JSONObject o, long uid) {
		return o.getLongValue("user_id") == uid;
	}

	private static boolean has(JSONArray ids, long id) {
		if (ids != null) for (Object o : ids) if (o instanceof Number && ((Number) o).longValue() == id) return true;
		return false;
	}

	/** The array under key, created empty when absent or of another type. */
	private static JSONArray arr(JSONObject o, String key) {
		if (!(o.get(key) instanceof JSONArray)) o.put(key, new JSONArray());
		return o.getJSONArray(key);
	}

	private static List<JSONObject> sorted(List<JSONObject> list, String key) {
		list.sort((x, y) -> Long.compare(x.getLongValue(key), y.getLongValue(key)));
		return list;
	}

	private static JSONObject map(Object... kv) {
		JSONObject o = new JSONObject(true);
		for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	private static JSONArray list(Object... items) {
		JSONArray a = new JSONArray();
		for (Object i : items) a.add(i);
		return a;
	}

	private static long num(String s) {
		try {
			return s == null ? 0 : Double.valueOf(s).longValue();
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** Midnight (UTC, in seconds) of the local calendar day of a time in seconds: the key the app's calendar uses. */
	private static long day(long seconds) {
		long offset = TimeZone.getDefault().getOffset(seconds * 1000) / 1000;
		return Math.floorDiv(seconds + offset, 86400) * 86400;
	}

	private static Out json(int status, Object o) {
		return new Out(status, "application/json; charset=utf-8", JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8));
	}

	private static Out found(JSONObject o) {
		return o == null ? text(404, "") : json(200, o);
	}

	private static Out text(int status, String s) {
		return new Out(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	private static Out success() {
		return json(200, map("success", true));
	}

	private static JSONObject fail(String message) {
		return map("success", false, "message", message);
	}
}
