/*
 * Stand-in for the company server (catalog and device management), which can't be had here.
 * HTTPS on 127.0.0.1 with a certificate it makes for itself on first start (keytool); the app's
 * JVM trusts it through the trust store written beside it. It answers every path that
 * itmarketClient, DocsManager and ComplianceManager call, under any path prefix, from the data
 * files in the data folder, which it reads again on each request:
 *   users.json             sign-in: domain, username, password, an optional forced status, and
 *                          devicesAllowed: false to refuse the user My Devices
 *   settings.json          the server settings (myDevicesEnabled)
 *   checklogin.json        the anonymous sign-in answer per device UDID ("default" for others)
 *   catalog-onpremises.json, catalog-saas.json   the catalogs; "{server}" stands for this server
 *   devices.json           My Devices
 *   compliance.json        the compliance rules; compliance-actions.json the actions answered
 *                          per payload id and result
 *   docs/                  the documents and pages that the catalogs point at
 *   thumbnails/ID.png      document thumbnails
 *   dns.json               TXT records by name, answered over UDP on 127.0.0.1 (the record that
 *                          publishes a domain's server for e-mail sign-in); other names: NXDOMAIN
 * Device commands (lock, unlock, wipe), audits and push registrations are kept in memory and
 * logged: there are no devices to command.
 *
 * Start: StubServer [port] [data folder] [certificate folder] [DNS port]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

public class StubServer {
	static final String PASSWORD = "changeit";
	private static final Pattern ID = Pattern.compile("/([^/?]+)$");

	private final ObjectMapper mapper = new ObjectMapper();
	private final File data;
	private HttpsServer server;
	private DatagramSocket dns;
	private String base;

	/** Commands sent to each device, in order. */
	public final Map<String, List<String>> commands = new ConcurrentHashMap<String, List<String>>();
	/** Content ids audited, in order. */
	public final List<String> audits = new ArrayList<String>();
	/** Documents sent in full, in order. */
	public final List<String> served = new ArrayList<String>();
	/** Compliance reports received, in order. */
	public final List<String> reports = new ArrayList<String>();
	/** Push registrations taken, "device id=registration id", in order. */
	public final List<String> registrations = new ArrayList<String>();

	public StubServer(File data) {
		this.data = data;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
		File data = new File(args.length > 1 ? args[1] : "stubs/data");
		File certificates = new File(args.length > 2 ? args[2] : "target/stubserver");
		int dnsPort = args.length > 3 ? Integer.parseInt(args[3]) : 8053;
		StubServer stub = new StubServer(data);
		stub.start(port, certificates).startDns(dnsPort);
		System.out.println("Stand-in server at " + stub.base + " serving " + data.getAbsolutePath());
		System.out.println("On premises: " + stub.base + "/launchpad.cloud   SaaS: " + stub.base);
		System.out.println("DNS at 127.0.0.1:" + dnsPort + " (UDP) from dns.json");
		Thread.currentThread().join();
	}

	/** Starts serving; port 0 takes a free one. */
	public StubServer start(int port, File certificates) throws Exception {
		SSLContext ssl = SSLContext.getInstance("TLS");
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(certificate(certificates))) {
			keys.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, PASSWORD.toCharArray());
		ssl.init(factory.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.start();
		base = "https://127.0.0.1:" + server.getAddress().getPort();
		return this;
	}

	/** Answers DNS queries on UDP 127.0.0.1:port from dns.json. */
	public StubServer startDns(int port) throws IOException {
		dns = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
		Thread thread = new Thread(this::answerDns, "stand-in DNS");
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	public void stop() {
		server.stop(0);
		if (dns != null) {
			dns.close();
		}
	}

	/** https://127.0.0.1:port */
	public String base() {
		return base;
	}

	/**
	 * The key store with this server's certificate, made with keytool on first use, and the trust
	 * store holding that certificate for the app.
	 */
	static synchronized File certificate(File folder) throws Exception {
		File keys = new File(folder, "server.p12");
		if (!keys.exists()) {
			folder.mkdirs();
			File certificate = new File(folder, "server.cer");
			keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
					"-storetype", "PKCS12", "-keystore", keys.getPath());
			keytool("-exportcert", "-alias", "stub", "-storetype", "PKCS12", "-keystore", keys.getPath(),
					"-file", certificate.getPath());
			keytool("-importcert", "-noprompt", "-alias", "stub", "-file", certificate.getPath(),
					"-storetype", "JKS", "-keystore", new File(folder, "truststore.jks").getPath());
		}
		return keys;
	}

	private static void keytool(String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
		for (String arg : args) {
			command.add(arg);
		}
		command.add("-storepass");
		command.add(PASSWORD);
		Process process = new ProcessBuilder(command).inheritIO().start();
		if (process.waitFor() != 0) {
			throw new IOException("keytool failed: " + command);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.contains("/docs/")) {
				document(exchange, path.substring(path.indexOf("/docs/") + 6));
			} else if (path.endsWith("/wcm/checkNeedLogin")) {
				checkNeedLogin(exchange);
			} else {
				int status = signIn(exchange);
				if (status == 200 && path.contains("Device") && !allowed(exchange, "devicesAllowed")) {
					status = 403;
				}
				if (status != 200) {
					send(exchange, status, "");
				} else {
					api(exchange, path);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, String.valueOf(e));
		} finally {
			exchange.close();
		}
	}

	private void api(HttpExchange exchange, String path) throws Exception {
		Matcher id = ID.matcher(path);
		String last = id.find() ? URLDecoder.decode(id.group(1), "UTF-8") : "";
		Map<String, String> query = query(exchange);
		if (path.contains("/client.svc/platform/")) {
			send(exchange, 200, catalogText("catalog-onpremises.json"));
		} else if (path.endsWith("/wcm/getContent")) {
			send(exchange, 200, catalogText("catalog-saas.json"));
		} else if (path.endsWith("/wcm/getCompliance")) {
			send(exchange, 200, read("compliance.json"));
		} else if (path.endsWith("/wcm/handleCompliance")) {
			send(exchange, 200, complianceActions(exchange.getRequestHeaders().getFirst("Content")));
		} else if (path.endsWith("/wcm/handleContent")) {
			String content = exchange.getRequestHeaders().getFirst("ContentID");
			boolean known = content(catalog("catalog-saas.json"), content) != null;
			send(exchange, known ? 200 : 404, known ? "\"ticket-" + content + "-" + System.currentTimeMillis() + "\"" : "");
		} else if (path.endsWith("/client.svc/Settings")) {
			send(exchange, 200, read("settings.json"));
		} else if (path.endsWith("/client.svc/MyDevices")) {
			send(exchange, 200, read("devices.json"));
		} else if (path.contains("/client.svc/LockDevice/") || path.contains("/client.svc/UnlockDevice/")
				|| path.contains("/client.svc/WipeDevice/")) {
			deviceCommand(exchange, path.substring(path.indexOf("/client.svc/") + 12, path.lastIndexOf('/')), last);
		} else if (path.contains("/client.svc/Audit/")) {
			boolean known = content(catalog("catalog-onpremises.json"), last) != null;
			if (known) {
				synchronized (audits) {
					audits.add(last);
				}
				System.out.println("audit of content " + last);
			}
			send(exchange, 200, known ? "\"0\"" : "\"1\"");
		} else if (path.contains("/client.svc/GetThumbnail/")) {
			File thumbnail = new File(data, "thumbnails/" + last + ".png");
			boolean found = thumbnail.isFile();
			send(exchange, found ? 200 : 404,
					found ? Base64.getMimeEncoder().encodeToString(Files.readAllBytes(thumbnail.toPath())) : "");
		} else if (path.endsWith("/client.svc/SaveRegistrationInfo")) {
			String device = query.get("deviceID");
			String registration = query.get("registrationID");
			if (device == null || registration == null || registration.isEmpty()) {
				send(exchange, 400, "");
			} else {
				synchronized (registrations) {
					registrations.add(device + "=" + registration);
				}
				System.out.println("push registration " + registration + " for device " + device);
				send(exchange, 200, "\"0\"");
			}
		} else if (path.contains("/client.svc/GetUNCDocument/")) {
			File file = uncFile(last);
			if (file == null) {
				send(exchange, 404, "");
			} else {
				exchange.getResponseHeaders().set("UNCFile-Last-Modified-TimeUTC", String.valueOf(file.lastModified()));
				send(exchange, 200, Files.readAllBytes(file.toPath()));
			}
		} else if (path.endsWith("/client.svc/checkUNCUpdated")) {
			File file = uncFile(query.get("contentID"));
			if (file == null) {
				send(exchange, 404, "");
			} else {
				long since = Long.parseLong(query.get("ifSince"));
				send(exchange, file.lastModified() > since ? 200 : 304, "");
			}
		} else {
			send(exchange, 404, "");
		}
	}

	/**
	 * The status that the credential headers get: 401 when no user matches, except for empty
	 * credentials from a device that may sign in anonymously.
	 */
	private int signIn(HttpExchange exchange) throws IOException {
		String user = header(exchange, "username");
		String password = header(exchange, "password");
		int status = user(header(exchange, "domain"), user, password);
		if (status == 401 && user.isEmpty() && password.isEmpty() && "true".equals(loginAnswer(exchange))) {
			status = 200;
		}
		return status;
	}

	/** False when the signed-in user's entry sets the permission to false. */
	private boolean allowed(HttpExchange exchange, String permission) throws IOException {
		JsonNode entry = account(header(exchange, "domain"), header(exchange, "username"));
		return entry == null || entry.path(permission).asBoolean(true);
	}

	/** 200, or the entry's forced status, when the password is the user's; 401 otherwise. */
	private int user(String domain, String user, String password) throws IOException {
		JsonNode entry = account(domain, user);
		if (entry == null || !entry.path("password").getTextValue().equals(password)) {
			return 401;
		}
		return entry.path("status").getIntValue() == 0 ? 200 : entry.path("status").getIntValue();
	}

	/** The users.json entry of the user, null when there is none. */
	private JsonNode account(String domain, String user) throws IOException {
		for (JsonNode entry : mapper.readTree(read("users.json"))) {
			if (entry.path("domain").getTextValue().equalsIgnoreCase(domain)
					&& entry.path("username").getTextValue().equalsIgnoreCase(user)) {
				return entry;
			}
		}
		return null;
	}

	/** The anonymous sign-in answer for the device in the UDID header. */
	private String loginAnswer(HttpExchange exchange) throws IOException {
		JsonNode answers = mapper.readTree(read("checklogin.json"));
		String answer = answers.path("devices").path(header(exchange, "UDID")).getTextValue();
		return answer != null ? answer : answers.path("default").getTextValue();
	}

	private void answerDns() {
		byte[] buffer = new byte[512];
		while (!dns.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				dns.receive(packet);
				byte[] answer = dnsAnswer(new Message(Arrays.copyOf(packet.getData(), packet.getLength()))).toWire(512);
				dns.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
			} catch (Exception e) {
				if (!dns.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	/** The name's TXT record from dns.json, or NXDOMAIN for a name that it doesn't hold. */
	private Message dnsAnswer(Message query) throws IOException {
		Record question = query.getQuestion();
		String name = question.getName().toString(true).toLowerCase(Locale.ROOT);
		String text = mapper.readTree(read("dns.json")).path(name).getTextValue();
		Message answer = new Message(query.getHeader().getID());
		answer.getHeader().setFlag(Flags.QR);
		answer.getHeader().setFlag(Flags.AA);
		answer.addRecord(question, Section.QUESTION);
		if (text == null) {
			answer.getHeader().setRcode(Rcode.NXDOMAIN);
		} else if (question.getType() == Type.TXT) {
			// not to be cached: the file is read again on each query
			answer.addRecord(new TXTRecord(question.getName(), DClass.IN, 0, text), Section.ANSWER);
		}
		System.out.println("DNS " + Type.string(question.getType()) + " " + name + ": " + (text == null ? "no such name" : text));
		return answer;
	}

	private void checkNeedLogin(HttpExchange exchange) throws IOException {
		String answer = loginAnswer(exchange);
		System.out.println("sign-in probe from device " + header(exchange, "UDID") + ": " + answer);
		if ("enroll".equals(answer)) {
			send(exchange, 502, "");
		} else if ("login".equals(answer)) {
			send(exchange, 508, "");
		} else {
			send(exchange, 200, answer);
		}
	}

	/**
	 * The actions for each reported payload and result, ';'-separated, from
	 * compliance-actions.json: {"payload id": {"true": ActionSettings, "false": ActionSettings}}.
	 */
	private String complianceActions(String report) throws IOException {
		JsonNode actions = mapper.readTree(read("compliance-actions.json"));
		StringBuilder answer = new StringBuilder();
		for (JsonNode entry : mapper.readTree(report).path("compliance")) {
			JsonNode action = actions.path(entry.path("payloadId").asText()).path(entry.path("result").asText());
			if (!action.isMissingNode()) {
				answer.append(answer.length() > 0 ? ";" : "").append(mapper.writeValueAsString(action));
			}
			System.out.println("compliance report " + entry);
		}
		synchronized (reports) {
			reports.add(report);
		}
		return answer.toString();
	}

	private void deviceCommand(HttpExchange exchange, String command, String device) throws IOException {
		boolean known = false;
		for (JsonNode entry : mapper.readTree(read("devices.json"))) {
			known |= device.equals(entry.path("DeviceID").asText());
		}
		if (known) {
			List<String> sent = commands.computeIfAbsent(device, k -> new ArrayList<String>());
			synchronized (sent) {
				sent.add(command);
			}
			System.out.println(command + " sent to device " + device);
		}
		send(exchange, 200, known ? "\"0\"" : "\"1\"");
	}

	/** The file of the UNC document with that content id: the last part of its Url, in docs/. */
	private File uncFile(String contentId) throws IOException {
		JsonNode content = content(catalog("catalog-onpremises.json"), contentId);
		if (content == null || content.path("ResourceType").getIntValue() != 6) {
			return null;
		}
		String url = content.path("Url").getTextValue();
		File file = new File(data, "docs/" + url.substring(url.lastIndexOf('\\') + 1));
		return file.isFile() ? file : null;
	}

	/**
	 * A document or page: Basic authentication (or the credential headers), Last-Modified, ETag
	 * and If-Modified-Since.
	 */
	private void document(HttpExchange exchange, String name) throws IOException {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		int status = 401;
		if (authorization != null && authorization.startsWith("Basic ")) {
			String[] userPassword = new String(Base64.getMimeDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
			String[] domainUser = userPassword[0].split("\\\\", 2);
			String password = userPassword.length > 1 ? userPassword[1] : "";
			status = domainUser.length == 2 ? user(domainUser[0], domainUser[1], password) : user("", domainUser[0], password);
		} else if (header(exchange, "username").length() > 0 || header(exchange, "password").length() > 0) {
			status = signIn(exchange);
		}
		if (status != 200) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"documents\"");
			send(exchange, 401, "");
			return;
		}
		File file = new File(new File(data, "docs"), URLDecoder.decode(name, "UTF-8"));
		if (!file.isFile() || !file.getCanonicalPath().startsWith(new File(data, "docs").getCanonicalPath())) {
			send(exchange, 404, "");
			return;
		}
		long modified = file.lastModified() / 1000 * 1000;
		SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		http.setTimeZone(TimeZone.getTimeZone("GMT"));
		exchange.getResponseHeaders().set("Last-Modified", http.format(new Date(modified)));
		exchange.getResponseHeaders().set("ETag", "\"" + Long.toHexString(modified) + "-" + Long.toHexString(file.length()) + "\"");
		exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
		String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
		try {
			if (since != null && http.parse(since).getTime() >= modified) {
				send(exchange, 304, "");
				return;
			}
		} catch (java.text.ParseException e) {
			// answered in full
		}
		synchronized (served) {
			served.add(file.getName());
		}
		send(exchange, 200, Files.readAllBytes(file.toPath()));
	}

	private static String contentType(String name) {
		String type = java.net.URLConnection.guessContentTypeFromName(name);
		return type != null ? type : "application/octet-stream";
	}

	private String catalogText(String file) throws IOException {
		return read(file).replace("{server}", base);
	}

	private JsonNode catalog(String file) throws IOException {
		return mapper.readTree(catalogText(file));
	}

	private static JsonNode content(JsonNode catalog, String id) {
		for (JsonNode content : catalog.path("Contents")) {
			if (content.path("ID").asText().equals(id)) {
				return content;
			}
		}
		return null;
	}

	private String read(String file) throws IOException {
		return new String(Files.readAllBytes(new File(data, file).toPath()), StandardCharsets.UTF_8);
	}

	private static String header(HttpExchange exchange, String name) {
		String value = exchange.getRequestHeaders().getFirst(name);
		return value == null ? "" : value;
	}

	private static Map<String, String> query(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
				}
			}
		}
		return query;
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		if (status == 304 || body.length == 0) {
			exchange.sendResponseHeaders(status, -1);
			return;
		}
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
