/*
 * Stand-in for the signing portal that SPClient talks to: the real portal can't be had here.
 * Start: java stubs/SigningPortal.java -port 8480 -user joe:secret -function fw:fwkey [-keystore file -storepass password]
 * (-user and -function may be repeated; -keystore serves HTTPS with that key store).
 * POST .../ldap checks the Basic credentials, POST .../acl accepts a username registered from the caller's
 * address or one whose ud header decrypts to its password. Then a "register" header adds the caller's address
 * to the ACL, an "encryptPassword" header answers with the password encrypted under this run's AES key, and
 * any other request answers with the HMAC-SHA256 of the uploaded bytes under its function's key.
 * A refused request gets a status other than 200 and an errorMessage header. One line is printed a request.
 */
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SigningPortal {

	static final Set<String> SHOWN = Set.of("authorization", "username", "ud", "function", "filename", "trackingnumber",
			"initiatorusername", "host", "connection", "user-agent", "content-type", "content-length", "transfer-encoding",
			"accept-encoding");

	static final Map<String, String> users = new HashMap<>();
	static final Map<String, String> functions = new HashMap<>();
	static final Set<String> acl = new HashSet<>();
	static SecretKey udKey;

	@SuppressWarnings("serial")
	static class Refused extends Exception {
		final int status;

		Refused(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	public static void main(String[] args) throws Exception {
		int port = 8480;
		String keyStore = null;
		char[] storePass = null;
		for (int i = 0; i + 1 < args.length; i += 2) {
			String[] nv = args[i + 1].split(":", 2);
			switch (args[i]) {
				case "-port" -> port = Integer.parseInt(args[i + 1]);
				case "-user" -> users.put(nv[0], nv[1]);
				case "-function" -> functions.put(nv[0], nv[1]);
				case "-keystore" -> keyStore = args[i + 1];
				case "-storepass" -> storePass = args[i + 1].toCharArray();
				default -> throw new IllegalArgumentException("Unknown option " + args[i]);
			}
		}
		udKey = KeyGenerator.getInstance("AES").generateKey();
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
		HttpServer server;
		if (keyStore == null) {
			server = HttpServer.create(address, 0);
		}
		else {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(KeyStore.getInstance(new File(keyStore), storePass), storePass);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server = https;
		}
		server.createContext("/", SigningPortal::handle);
		server.start();
		System.out.println("Signing portal stand-in listening on " + (keyStore == null ? "http" : "https") + " port " + port);
	}

	static void handle(HttpExchange ex) throws IOException {
		Headers h = ex.getRequestHeaders();
		byte[] body = ex.getRequestBody().readAllBytes();
		String path = ex.getRequestURI().getPath();
		String mode = path.endsWith("/ldap") ? "LDAP" : path.endsWith("/acl") ? "ACL" : "none";
		String[] basic = basic(h.getFirst("Authorization"));
		String user = mode.equals("LDAP") ? basic[0] : h.getFirst("username");
		String from = ex.getRemoteAddress().getAddress().getHostAddress();
		int status = 200;
		byte[] out = new byte[0];
		try {
			if (mode.equals("LDAP")) {
				if (basic[1] == null || !basic[1].equals(users.get(user))) {
					throw new Refused(401, "Invalid username or password");
				}
			}
			else if (mode.equals("ACL")) {
				checkAcl(user, from, h.getFirst("ud"));
			}
			else {
				throw new Refused(404, "No such service: " + path);
			}
			if (h.containsKey("register")) {
				acl.add(user + "@" + from);
			}
			else if (h.containsKey("encryptPassword")) {
				Cipher cipher = Cipher.getInstance("AES");
				cipher.init(Cipher.ENCRYPT_MODE, udKey);
				out = cipher.doFinal(users.get(user).getBytes(StandardCharsets.UTF_8));
			}
			else {
				String key = functions.get(h.getFirst("function"));
				if (key == null) {
					throw new Refused(400, "Unknown function '" + h.getFirst("function") + "'");
				}
				Mac mac = Mac.getInstance("HmacSHA256");
				mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
				out = mac.doFinal(body);
			}
		}
		catch (Refused r) {
			status = r.status;
			ex.getResponseHeaders().set("errorMessage", r.getMessage());
		}
		catch (Exception e) {
			status = 500;
			ex.getResponseHeaders().set("errorMessage", e.toString());
		}
		Map<String, List<String>> other = new TreeMap<>();
		h.forEach((name, values) -> {
			if (!SHOWN.contains(name.toLowerCase())) {
				other.put(name, values);
			}
		});
		System.out.println(ex.getRequestMethod() + " " + path + " mode=" + mode + (h.containsKey("ud") ? "(ud)" : "")
				+ " username=" + user + " function=" + h.getFirst("function") + " filename=" + h.getFirst("filename")
				+ " trackingNumber=" + h.getFirst("trackingNumber") + " initiatorUsername=" + h.getFirst("initiatorUsername")
				+ " other=" + other + " bytes=" + body.length + " -> " + status);
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	/** Username and password of a Basic Authorization header, null where missing. */
	static String[] basic(String authorization) {
		if (authorization == null || !authorization.startsWith("Basic ")) {
			return new String[2];
		}
		String[] up = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		return up.length == 2 ? up : new String[] { up[0], null };
	}

	static void checkAcl(String user, String from, String ud) throws Refused {
		if (user == null) {
			throw new Refused(401, "No username given");
		}
		if (acl.contains(user + "@" + from)) {
			return;
		}
		if (ud == null) {
			throw new Refused(401, "Host " + from + " is not registered for user '" + user + "'");
		}
		try {
			byte[] raw = HexFormat.of().parseHex(ud);
			String time = new String(raw, raw.length - 14, 14, StandardCharsets.US_ASCII);
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, udKey);
			String password = new String(cipher.doFinal(raw, 0, raw.length - 14), StandardCharsets.UTF_8);
			if (time.matches("\\d{14}") && password.equals(users.get(user))) {
				return;
			}
		}
		catch (Exception e) {
			// falls through to the refusal
		}
		throw new Refused(401, "User data does not match user '" + user + "'");
	}
}
