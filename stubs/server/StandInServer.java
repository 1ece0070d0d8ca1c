// Stand-in for the app's backend server, written for this project's runs and tests (not the real server).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small HTTP server on a loopback port that speaks the app's protocol: signed, AES-encrypted
 * form POSTs (also multipart with files), encrypted answers, the file proxy and module content.
 * Every answer comes from the data folder or from what the app sent; what the app sends is kept in
 * memory and written as JSON files to the state folder.
 *
 * <pre>
 * data/app.json            {"apptoken": "...", "secret": "..."}
 * data/config.json         the app config answered by /sdkHandler/ping
 * data/version_check.json  {"latest","minimum","locked":[...],"store_link"}; absent = gate disabled
 * data/files/NAME          served by GET /fileproxy/NAME[/SIZE]?auth_token=...
 * data/content/PATH        served by GET /content/PATH
 * state/NAME.json          what was kept (stat_points, registrations, uploads, ...)
 * state/uploads/NAME       files received in multipart POSTs, also served by the file proxy
 * </pre>
 *
 * The placeholder {{server}} in text files (config and content) is replaced by getBaseUrl().
 */
public class StandInServer {

	public static final String PLACEHOLDER = "{{server}}";

	private static final Pattern SIGNATURE_TAIL = Pattern.compile(",\"signature\":\"([0-9a-fA-F]{64})\"\\}\\s*$");
	private static final Pattern LEADING_NUMBER = Pattern.compile("^\\s*(\\d+)");

	private final File dataFolder;
	private final File stateFolder;
	private final String appToken;
	private final String secret;
	private final Map<String, Endpoint> endpoints = new LinkedHashMap<>();
	/** What was kept, by name; each is written to state/NAME.json. */
	private final Map<String, Object> kept = new LinkedHashMap<>();
	private HttpServer http;

	public StandInServer(File dataFolder, File stateFolder) throws IOException {
		this.dataFolder = dataFolder;
		this.stateFolder = stateFolder;
		Map<String, Object> app = Json.parseObject(readText(new File(dataFolder, "app.json")));
		this.appToken = (String) app.get("apptoken");
		this.secret = (String) app.get("secret");
		if (appToken == null || secret == null) {
			throw new IOException("app.json needs \"apptoken\" and \"secret\"");
		}

		addEndpoint("/sdkHandler/ping", this::ping);
		addEndpoint("/api/v1.0/mobile/components/stat/StatPoint.json", this::statPoint);
		addEndpoint("/api/v1.0/mobile/components/pushserver/Register.json", this::registerPush);
		FormChatEndpoints.register(this);
		GarbageEndpoints.register(this);
		PreviewEndpoints.register(this);
	}

	// ---- life cycle ----

	/** Starts on the loopback address; port 0 takes a free port. */
	public void start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", exchange -> {
			try {
				if (exchange.getRequestMethod().equals("POST")) {
					handlePost(exchange);
				} else if (exchange.getRequestMethod().equals("GET")) {
					handleGet(exchange);
				} else {
					sendStatus(exchange, 405);
				}
			} catch (Exception e) {
				e.printStackTrace();
				sendStatus(exchange, 500);
			} finally {
				exchange.close();
			}
		});
		http.start();
	}

	public void stop() {
		if (http != null) {
			http.stop(0);
			http = null;
		}
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/**
	 * "http://127.0.0.1:PORT". An IP rather than "localhost", because the app fetches module
	 * content only from URLs that match android.util.Patterns.WEB_URL, which needs a dotted host.
	 */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public File getDataFolder() {
		return dataFolder;
	}

	public String getAppToken() {
		return appToken;
	}

	public String getSecret() {
		return secret;
	}

	/** Adds or replaces the endpoint answering POSTs to path. */
	public synchronized void addEndpoint(String path, Endpoint endpoint) {
		endpoints.put(path, endpoint);
	}

	// ---- what was kept ----

	/** The live list kept under name (created empty); change it only while holding this server's lock. */
	@SuppressWarnings("unchecked")
	public synchronized List<Object> keptList(String name) {
		return (List<Object>) kept.computeIfAbsent(name, k -> new ArrayList<Object>());
	}

	/** The live map kept under name (created empty); change it only while holding this server's lock. */
	@SuppressWarnings("unchecked")
	public synchronized Map<String, Object> keptMap(String name) {
		return (Map<String, Object>) kept.computeIfAbsent(name, k -> new LinkedHashMap<String, Object>());
	}

	/** Writes what is kept under name to state/NAME.json. */
	public synchronized void saveKept(String name) throws IOException {
		stateFolder.mkdirs();
		Files.write(new File(stateFolder, name + ".json").toPath(),
				Json.writePretty(kept.get(name)).getBytes(StandardCharsets.UTF_8));
	}

	// ---- endpoints ----

	private Map<String, Object> ping(Call call) throws IOException {
		// a device is known from its first ping on, under its guid and the guid it migrates to
		long received = System.currentTimeMillis() / 1000L;
		keptMap("devices").put(call.guid(), received);
		keptMap("devices").put(String.valueOf(call.appHeader.get("migrate_to_guid")), received);
		saveKept("devices");
		Map<String, Object> answer = answer(true);
		Object modules = call.data.get("modules");
		if (modules instanceof Map && "config".equals(((Map<?, ?>) modules).get("value"))) {
			answer.put("config", Json.parse(readServed(new File(dataFolder, "config.json"))));
		}
		Object version = call.appHeader.get("appversion");
		answer.put("version_check", versionCheck(version == null ? null : version.toString()));
		return answer;
	}

	private Map<String, Object> statPoint(Call call) throws IOException {
		Object points = call.data.get("points");
		if (!(points instanceof List)) {
			return failure("\"points\" must be a list");
		}
		for (Object point : (List<?>) points) {
			if (!(point instanceof Map)) {
				return failure("each point must be an object");
			}
		}
		keptList("stat_points").addAll((List<?>) points);
		saveKept("stat_points");
		return answer(true);
	}

	private Map<String, Object> registerPush(Call call) throws IOException {
		if (call.guid().isEmpty()) {
			return failure("appheader.guid is missing");
		}
		Map<String, Object> registration = new LinkedHashMap<>();
		registration.put("token", call.data.get("token"));
		registration.put("tags", call.data.containsKey("tags") ? call.data.get("tags") : new ArrayList<Object>());
		registration.put("cloudMessagingService", call.appHeader.get("cloudMessagingService"));
		registration.put("received", System.currentTimeMillis() / 1000L);
		keptMap("registrations").put(call.guid(), registration);
		saveKept("registrations");
		return answer(true);
	}

	/**
	 * The version gate's result for appVersion from data/version_check.json: "disabled" without the
	 * file, "locked" when listed in "locked", "outdated" when below "latest" (force_update when also
	 * below "minimum"), else "uptodate".
	 */
	Map<String, Object> versionCheck(String appVersion) throws IOException {
		Map<String, Object> result = new LinkedHashMap<>();
		File file = new File(dataFolder, "version_check.json");
		if (!file.isFile()) {
			result.put("result", "disabled");
			return result;
		}
		Map<String, Object> gate = Json.parseObject(readText(file));
		String version = appVersion == null ? "0" : appVersion;
		String latest = String.valueOf(gate.getOrDefault("latest", "0"));
		String minimum = String.valueOf(gate.getOrDefault("minimum", "0"));
		boolean locked = false;
		if (gate.get("locked") instanceof List) {
			for (Object lockedVersion : (List<?>) gate.get("locked")) {
				locked |= compareVersions(version, String.valueOf(lockedVersion)) == 0;
			}
		}
		if (locked) {
			result.put("result", "locked");
		} else if (compareVersions(version, latest) < 0) {
			result.put("result", "outdated");
			result.put("force_update", compareVersions(version, minimum) < 0);
			result.put("available_version", latest);
		} else {
			result.put("result", "uptodate");
		}
		if (gate.get("store_link") != null) {
			result.put("store_link", gate.get("store_link"));
		}
		return result;
	}

	/** Compares dotted versions part by part as numbers; missing parts count as 0 ("1" = "1.0"). */
	static int compareVersions(String a, String b) {
		String[] as = a.split("\\.");
		String[] bs = b.split("\\.");
		for (int i = 0; i < Math.max(as.length, bs.length); i++) {
			int cmp = Long.compare(leadingNumber(as, i), leadingNumber(bs, i));
			if (cmp != 0) {
				return cmp;
			}
		}
		return 0;
	}

	private static long leadingNumber(String[] parts, int i) {
		if (i >= parts.length) {
			return 0;
		}
		Matcher m = LEADING_NUMBER.matcher(parts[i]);
		return m.find() ? Long.parseLong(m.group(1)) : 0;
	}

	// ---- POST: the app's signed, encrypted requests ----

	private void handlePost(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		byte[] body = exchange.getRequestBody().readAllBytes();
		Endpoint endpoint;
		synchronized (this) {
			endpoint = endpoints.get(path);
		}
		if (endpoint == null) {
			sendEncrypted(exchange, path, failure("unknown endpoint " + path));
			return;
		}

		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		String dataField = null;
		List<Multipart.Part> files = new ArrayList<>();
		if (contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
			String boundary = Multipart.boundary(contentType);
			if (boundary == null) {
				sendEncrypted(exchange, path, failure("multipart body without a boundary"));
				return;
			}
			for (Multipart.Part part : Multipart.parse(body, boundary)) {
				if (part.fileName != null) {
					files.add(part);
				} else if ("data".equals(part.name)) {
					dataField = part.text();
				}
			}
		} else {
			dataField = formField(new String(body, StandardCharsets.UTF_8), "data");
		}

		if (!appToken.equals(exchange.getRequestHeaders().getFirst("x-lunamas-app-token"))) {
			sendEncrypted(exchange, path, failure("wrong app token"));
			return;
		}
		String text;
		try {
			byte[] message = Base64.getMimeDecoder().decode(dataField);
			text = new String(Crypto.decrypt(secret, message), StandardCharsets.UTF_8);
		} catch (Exception e) {
			sendEncrypted(exchange, path, failure("undecryptable body"));
			return;
		}
		Map<String, Object> payload;
		try {
			payload = Json.parseObject(text);
		} catch (IllegalArgumentException e) {
			sendEncrypted(exchange, path, failure("the payload is not a JSON object"));
			return;
		}
		if (!signatureValid(text)) {
			sendEncrypted(exchange, path, failure("bad signature"));
			return;
		}
		if (!appToken.equals(Call.objectOrEmpty(payload.get("appheader")).get("apptoken"))) {
			sendEncrypted(exchange, path, failure("wrong app token"));
			return;
		}

		Map<String, Object> answer;
		synchronized (this) {
			Call call = new Call(path, payload, keepUploads(path, payload, files));
			try {
				answer = endpoint.answer(call);
			} catch (Exception e) {
				e.printStackTrace();
				answer = failure("server error: " + e);
			}
		}
		sendEncrypted(exchange, path, answer);
	}

	/**
	 * The app signs the payload text before it adds "signature" as the last key, so the signed text
	 * is the received text without its trailing ,"signature":"...".
	 */
	private boolean signatureValid(String text) {
		Matcher m = SIGNATURE_TAIL.matcher(text);
		if (!m.find()) {
			return false;
		}
		String signed = text.substring(0, m.start()) + "}";
		return Crypto.sameDigest(Crypto.sha256Hex(secret + signed), m.group(1).toLowerCase(Locale.ROOT));
	}

	/** Stores each file part under state/uploads/ and notes it in the kept list "uploads". */
	private List<Call.Upload> keepUploads(String path, Map<String, Object> payload, List<Multipart.Part> files)
			throws IOException {
		List<Call.Upload> uploads = new ArrayList<>();
		if (files.isEmpty()) {
			return uploads;
		}
		File folder = new File(stateFolder, "uploads");
		folder.mkdirs();
		for (Multipart.Part part : files) {
			String safe = part.fileName.replaceAll("[^A-Za-z0-9._-]", "_");
			if (safe.isEmpty() || safe.startsWith(".")) {
				safe = "file" + safe;
			}
			String storedName = safe;
			for (int n = 1; new File(folder, storedName).exists(); n++) {
				storedName = n + "_" + safe;
			}
			File file = new File(folder, storedName);
			Files.write(file.toPath(), part.content);
			uploads.add(new Call.Upload(part.name, part.fileName, storedName, file));

			Map<String, Object> note = new LinkedHashMap<>();
			note.put("path", path);
			note.put("guid", Call.objectOrEmpty(payload.get("appheader")).get("guid"));
			note.put("field", part.name);
			note.put("file_name", part.fileName);
			note.put("stored_name", storedName);
			note.put("size", (long) part.content.length);
			keptList("uploads").add(note);
		}
		saveKept("uploads");
		return uploads;
	}

	private void sendEncrypted(HttpExchange exchange, String path, Map<String, Object> answer) throws Exception {
		byte[] body = Crypto.encrypt(secret, Json.write(answer).getBytes(StandardCharsets.UTF_8));
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.getResponseHeaders().set("x-lunamas-crypt", "1");
		send(exchange, 200, body);
		System.err.println("stand-in server: POST " + path + " -> " + summary(answer));
	}

	private static String summary(Map<String, Object> answer) {
		Object message = answer.get("message");
		return "success=" + answer.get("success") + (message == null ? "" : " (" + message + ")");
	}

	public static Map<String, Object> answer(boolean success) {
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("success", success);
		return answer;
	}

	public static Map<String, Object> failure(String message) {
		Map<String, Object> answer = answer(false);
		answer.put("message", message);
		return answer;
	}

	private static String formField(String form, String name) {
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			if (key.equals(name)) {
				return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	// ---- GET: file proxy and module content ----

	private void handleGet(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith("/fileproxy/")) {
			String[] parts = path.substring("/fileproxy/".length()).split("/");
			String name = parts.length > 0 ? parts[0] : "";
			String token = formField(exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery(), "auth_token");
			if (!Crypto.sameDigest(Crypto.sha256Hex(secret + name), token)) {
				sendStatus(exchange, 403);
				return;
			}
			File file = new File(new File(dataFolder, "files"), name);
			if (!file.isFile()) {
				file = new File(new File(stateFolder, "uploads"), name);
			}
			serveFile(exchange, path, name.isEmpty() || name.startsWith(".") ? null : file);
		} else if (path.startsWith("/content/")) {
			File root = new File(dataFolder, "content").getCanonicalFile();
			File file = new File(root, path.substring("/content/".length())).getCanonicalFile();
			serveFile(exchange, path, file.toPath().startsWith(root.toPath()) ? file : null);
		} else {
			sendStatus(exchange, 404);
		}
	}

	private void serveFile(HttpExchange exchange, String path, File file) throws IOException {
		if (file == null || !file.isFile()) {
			sendStatus(exchange, 404);
			return;
		}
		String name = file.getName().toLowerCase(Locale.ROOT);
		String extension = name.substring(name.lastIndexOf('.') + 1);
		String type;
		boolean text = true;
		switch (extension) {
			case "json": type = "application/json; charset=UTF-8"; break;
			case "html":
			case "htm": type = "text/html; charset=UTF-8"; break;
			case "png": type = "image/png"; text = false; break;
			case "jpg":
			case "jpeg": type = "image/jpeg"; text = false; break;
			case "pdf": type = "application/pdf"; text = false; break;
			case "mp3": type = "audio/mpeg"; text = false; break;
			default: type = "application/octet-stream"; text = false; break;
		}
		byte[] body = text ? readServed(file).getBytes(StandardCharsets.UTF_8) : Files.readAllBytes(file.toPath());
		exchange.getResponseHeaders().set("Content-Type", type);
		send(exchange, 200, body);
		System.err.println("stand-in server: GET " + path + " -> 200");
	}

	private void sendStatus(HttpExchange exchange, int status) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		send(exchange, status, (status + "\n").getBytes(StandardCharsets.UTF_8));
		System.err.println("stand-in server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> " + status);
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	// ---- files ----

	/** A text file from the data folder with {{server}} replaced by the base URL. */
	private String readServed(File file) throws IOException {
		return readText(file).replace(PLACEHOLDER, getBaseUrl());
	}

	static String readText(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Args: data folder, state folder, port (0 or absent = a free port). Runs until killed. */
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: server.StandInServer DATA_FOLDER STATE_FOLDER [PORT]");
			System.exit(2);
		}
		StandInServer server = new StandInServer(new File(args[0]), new File(args[1]));
		server.start(args.length > 2 ? Integer.parseInt(args[2]) : 0);
		System.out.println("stand-in server at " + server.getBaseUrl());
		Thread.currentThread().join();
	}
}
