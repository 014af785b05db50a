/*
 * Keeps each account's contexts, folders and tasks in memory only while the server runs, so
 * nothing survives a restart as it would on the real service.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the task web service that SyncToodleDo talks to, which cannot be reached here.
 * It serves on 127.0.0.1 under /2/ and answers the calls SyncToodleDo makes, keeping real state
 * per account: contexts, folders, tasks, deleted tasks and the last-edit times that
 * account/get.php reports. Every token it hands out stays valid, so several clients can sync an
 * account in turn. Parameters may be joined by ';' or '&'; a POST body is read too.
 * Start it by hand with: main PORT EMAIL PASSWORD.
 */
public class ToodledoServer {
	/** The app id and token that SyncToodleDo sends. */
	public static final String APP_ID = "YOUR_APP_ID";
	public static final String APP_TOKEN = "YOUR_APP_TOKEN";
	private static final String[] TASK_FIELDS = {"folder", "context", "star", "priority", "tag", "parent",
			"duedate", "startdate", "note", "meta", "completed"};

	private final HttpServer server;
	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final int pageSize;
	private long clock;
	private int nextId = 1;

	public ToodledoServer(int port, int pageSize) throws IOException {
		this.pageSize = pageSize;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/2/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The base address to give SyncToodleDo. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/2/";
	}

	/** Each change gets a time in seconds later than the one before. */
	private synchronized long tick() {
		clock = Math.max(System.currentTimeMillis() / 1000, clock + 1);
		return clock;
	}

	private synchronized int newId() {
		return nextId++;
	}

	public synchronized Account account(String email, String password) {
		Account a = new Account(password);
		accounts.put(email, a);
		return a;
	}

	/** One user's data on the service. */
	public class Account {
		final String userid = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
		final String password;
		/** Every token handed out stays valid, so several clients can sync the account in turn. */
		final Set<String> tokens = new HashSet<String>();
		public final Map<Integer, String> contexts = new LinkedHashMap<Integer, String>();
		public final Map<Integer, String> folders = new LinkedHashMap<Integer, String>();
		public final Map<Integer, JSONObject> tasks = new LinkedHashMap<Integer, JSONObject>();
		final Map<Integer, Long> deleted = new LinkedHashMap<Integer, Long>();
		long editFolder = tick(), editContext = tick(), editTask = tick(), deleteTask = tick();

		Account(String password) {
			this.password = password;
		}

		public synchronized int addContext(String name) {
			int id = newId();
			contexts.put(id, name);
			editContext = tick();
			return id;
		}

		public synchronized boolean renameContext(int id, String name) {
			editContext = tick();
			return contexts.replace(id, name) != null;
		}

		public synchronized boolean deleteContext(int id) {
			editContext = tick();
			return contexts.remove(id) != null;
		}

		public synchronized int addFolder(String name) {
			int id = newId();
			folders.put(id, name);
			editFolder = tick();
			return id;
		}

		public synchronized boolean renameFolder(int id, String name) {
			editFolder = tick();
			return folders.replace(id, name) != null;
		}

		public synchronized boolean deleteFolder(int id) {
			editFolder = tick();
			return folders.remove(id) != null;
		}

		/** Stores a new task with the given fields, the others at their empty values. */
		public synchronized JSONObject addTask(JSONObject fields) throws JSONException {
			JSONObject task = new JSONObject();
			for (String f : TASK_FIELDS)
				task.put(f, f.equals("tag") || f.equals("note") || f.equals("meta") ? "" : "0");
			int id = newId();
			tasks.put(id, task);
			task.put("id", Integer.toString(id));
			editTask(id, fields);
			return task;
		}

		/** Changes the given fields of a task; false if there is no such task. */
		public synchronized boolean editTask(int id, JSONObject fields) throws JSONException {
			JSONObject task = tasks.get(id);
			if (task == null)
				return false;
			for (Iterator<String> keys = fields.keys(); keys.hasNext();) {
				String key = keys.next();
				if (!key.equals("id"))
					task.put(key, fields.get(key));
			}
			editTask = tick();
			task.put("modified", editTask);
			return true;
		}

		public synchronized boolean deleteTask(int id) {
			if (tasks.remove(id) == null)
				return false;
			deleteTask = tick();
			deleted.put(id, deleteTask);
			return true;
		}

		boolean hasKey(String key) {
			for (String token : tokens)
				if (md5(md5(password) + APP_TOKEN + token).equals(key))
					return true;
			return false;
		}
	}

	public static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void parse(String text, Map<String, String> params) {
		if (text == null)
			return;
		for (String pair : text.split("[;&]")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	private static JSONObject error(int code, String desc) throws JSONException {
		return new JSONObject().put("errorCode", code).put("errorDesc", desc);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		parse(exchange.getRequestURI().getRawQuery(), params);
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		in.transferTo(body);
		parse(body.toString(StandardCharsets.UTF_8), params);
		String call = exchange.getRequestURI().getPath().substring("/2/".length());
		Object reply;
		try {
			synchronized (this) {
				reply = answer(call, params);
			}
		} catch (Exception e) {
			reply = "{\"errorCode\":500,\"errorDesc\":" + JSONObject.quote(String.valueOf(e)) + "}";
		}
		byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private Object answer(String call, Map<String, String> p) throws JSONException {
		if (call.equals("account/lookup.php")) {
			Account a = accounts.get(p.get("email"));
			if (!APP_ID.equals(p.get("appid")) || !md5(p.get("email") + APP_TOKEN).equals(p.get("sig")))
				return error(31, "Invalid app id or signature");
			if (a == null || !a.password.equals(p.get("pass")))
				return error(102, "Incorrect email or password");
			return new JSONObject().put("userid", a.userid);
		}
		if (call.equals("account/token.php")) {
			for (Account a : accounts.values())
				if (a.userid.equals(p.get("userid")) && md5(a.userid + APP_TOKEN).equals(p.get("sig"))
						&& APP_ID.equals(p.get("appid"))) {
					String token = UUID.randomUUID().toString().replace("-", "");
					// Tokens on the real service expire after a few hours; here, the set only
					// grows.
					a.tokens.add(token);
					return new JSONObject().put("token", token);
				}
			return error(31, "Invalid user id or signature");
		}
		Account a = null;
		for (Account each : accounts.values())
			if (each.hasKey(p.get("key")))
				a = each;
		if (a == null)
			return error(2, "Invalid key");
		switch (call) {
		case "account/get.php":
			// Only the last-edit times tracked here are reported; the real call also returns the
			// account's settings and other timestamps.
			return new JSONObject().put("userid", a.userid).put("lastedit_folder", a.editFolder)
					.put("lastedit_context", a.editContext).put("lastedit_task", a.editTask)
					.put("lastdelete_task", a.deleteTask);
		case "contexts/get.php":
			return list(a.contexts);
		case "folders/get.php":
			return list(a.folders);
		case "contexts/add.php":
			return item(a.addContext(p.get("name")), p.get("name"));
		case "folders/add.php":
			return item(a.addFolder(p.get("name")), p.get("name"));
		case "contexts/edit.php":
			return a.renameContext(id(p), p.get("name")) ? item(id(p), p.get("name")) : error(5, "Invalid context id");
		case "folders/edit.php":
			return a.renameFolder(id(p), p.get("name")) ? item(id(p), p.get("name")) : error(5, "Invalid folder id");
		case "contexts/delete.php":
			return a.deleteContext(id(p)) ? new JSONObject().put("deleted", id(p)) : error(5, "Invalid context id");
		case "folders/delete.php":
			return a.deleteFolder(id(p)) ? new JSONObject().put("deleted", id(p)) : error(5, "Invalid folder id");
		case "tasks/get.php":
			return getTasks(a, p);
		case "tasks/add.php": {
			JSONArray sent = new JSONArray(p.get("tasks")), reply = new JSONArray();
			for (int i = 0; i < sent.length(); i++)
				reply.put(a.addTask(sent.getJSONObject(i)));
			return reply;
		}
		case "tasks/edit.php": {
			JSONArray sent = new JSONArray(p.get("tasks")), reply = new JSONArray();
			for (int i = 0; i < sent.length(); i++) {
				JSONObject t = sent.getJSONObject(i);
				int id = t.optInt("id");
				reply.put(a.editTask(id, t) ? new JSONObject().put("id", id) : error(605, "Invalid task id"));
			}
			return reply;
		}
		case "tasks/delete.php": {
			JSONArray ids = new JSONArray(p.get("tasks")), reply = new JSONArray();
			for (int i = 0; i < ids.length(); i++)
				reply.put(a.deleteTask(ids.getInt(i)) ? new JSONObject().put("id", ids.getInt(i))
						: error(605, "Invalid task id"));
			return reply;
		}
		case "tasks/deleted.php": {
			long after = Long.parseLong(p.getOrDefault("after", "0"));
			JSONArray reply = new JSONArray().put(new JSONObject());
			for (Map.Entry<Integer, Long> d : a.deleted.entrySet())
				if (d.getValue() > after)
					reply.put(new JSONObject().put("id", d.getKey().toString()).put("stamp", d.getValue()));
			reply.getJSONObject(0).put("num", reply.length() - 1);
			return reply;
		}
		default:
			return error(4, "Unknown call " + call);
		}
	}

	/** Tasks changed after modafter, one page from start on, after a record with their number. */
	private JSONArray getTasks(Account a, Map<String, String> p) throws JSONException {
		// The real call sends only a few fields unless the fields parameter asks for more, and it
		// honours num, comp and modbefore. This one ignores all of these, returns every stored
		// field and caps a page at pageSize.
		long after = Long.parseLong(p.getOrDefault("modafter", "0"));
		int start = Integer.parseInt(p.getOrDefault("start", "0"));
		JSONArray page = new JSONArray();
		int index = 0, total = 0;
		for (JSONObject t : a.tasks.values()) {
			if (t.getLong("modified") <= after)
				continue;
			total++;
			if (index++ >= start && page.length() < pageSize)
				page.put(t);
		}
		JSONArray reply = new JSONArray().put(new JSONObject().put("num", page.length()).put("total", total));
		for (int i = 0; i < page.length(); i++)
			reply.put(page.get(i));
		return reply;
	}

	private static int id(Map<String, String> p) {
		return Integer.parseInt(p.getOrDefault("id", "0"));
	}

	private static JSONArray list(Map<Integer, String> items) throws JSONException {
		JSONArray result = new JSONArray();
		for (Map.Entry<Integer, String> e : items.entrySet())
			result.put(new JSONObject().put("id", e.getKey().toString()).put("name", e.getValue()));
		return result;
	}

	private static JSONArray item(int id, String name) throws JSONException {
		return new JSONArray().put(new JSONObject().put("id", id).put("name", name));
	}

	public static void main(String[] args) throws Exception {
		ToodledoServer server = new ToodledoServer(Integer.parseInt(args[0]), 1000);
		server.account(args[1], args[2]);
		server.start();
		System.out.println("Serving " + server.url() + " for " + args[1]);
	}
}
