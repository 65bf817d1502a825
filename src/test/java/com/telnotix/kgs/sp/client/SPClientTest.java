/*
 * Runs the SPClient main class in a child JVM against SigningPortal processes from stubs/
 * listening on free loopback ports, and checks exit codes, console output, the signed out.bin and
 * the portal logs. Ports, a generated key pair with its trust store, and in.bin are set up once in
 * startPortals and shared by every test. Each test builds its own copy of config/spring.xml
 * through config() and starts the client through run() or sign(). The portal processes keep their
 * ACL entries, and their logs grow across tests, so later tests see earlier registrations and
 * assertions on logs use contains.
 */
package com.telnotix.kgs.sp.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs SPClient as its own process, with a copy of config/spring.xml, against stand-in portals from stubs/.
 */
class SPClientTest {

	/**
	 * The java launcher of the JDK running the tests, so child processes use the same Java.
	 */
	static final String JAVA = jdkTool("java");
	static final byte[] DATA = "firmware image".getBytes();

	/**
	 * Ports for a portal knowing joe/secret and kim/k1m, one where joe has another password, one
	 * where no process is started, and one serving HTTPS.
	 */
	static int good, wrongPassword, down, https;
	static List<Process> portals = new ArrayList<>();

	/**
	 * Static, so one directory serves the whole class; it holds the key store, generated configs,
	 * in.bin and out.bin.
	 */
	@TempDir
	static Path dir;

	/**
	 * Exit code and the merged stdout and stderr of one child process.
	 */
	record Run(int exit, String out) {
	}

	@BeforeAll
	static void startPortals() throws Exception {
		good = freePort();
		wrongPassword = freePort();
		down = freePort();
		https = freePort();
		File keyStore = dir.resolve("portal.p12").toFile();
		File trustStore = new File("target/config/test-truststore.p12");
		// The trust store sits under target/config, outside the temp dir, so a copy from an
		// earlier run is removed; importing the alias "portal" into it again would make keytool
		// exit nonzero.
		trustStore.delete();
		// A fresh self-signed RSA key with CN=localhost is exported and imported into the trust
		// store the test configs point to. That CN is why the HTTPS test fails when connecting to
		// 127.0.0.1.
		keytool("-genkeypair", "-alias", "portal", "-keyalg", "RSA", "-dname", "CN=localhost", "-keystore", keyStore.getPath());
		keytool("-exportcert", "-alias", "portal", "-keystore", keyStore.getPath(), "-file", dir.resolve("portal.crt").toString());
		keytool("-importcert", "-noprompt", "-alias", "portal", "-file", dir.resolve("portal.crt").toString(), "-keystore", trustStore.getPath());
		// The down port gets no process, so connections to it are refused.
		portal(good, "-user", "joe:secret", "-user", "kim:k1m", "-function", "fw:fwkey");
		portal(wrongPassword, "-user", "joe:other", "-function", "fw:fwkey");
		portal(https, "-user", "joe:secret", "-function", "fw:fwkey", "-keystore", keyStore.getPath(), "-storepass", "changeit");
		// assertSigned expects out.bin to hold the HMAC of exactly these bytes.
		Files.write(dir.resolve("in.bin"), DATA);
	}

	@AfterAll
	static void stopPortals() {
		portals.forEach(Process::destroy);
	}

	static String jdkTool(String name) {
		return Path.of(System.getProperty("java.home"), "bin", name).toString();
	}

	/**
	 * Port 0 lets the system pick a free port. It is released when the socket closes, so it is
	 * only free until another process binds it.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Every call gets -storepass changeit in front; output is discarded, and a nonzero exit fails
	 * setup.
	 */
	static void keytool(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(jdkTool("keytool"), "-storepass", "changeit"));
		cmd.addAll(List.of(args));
		assertEquals(0, new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
	}

	/**
	 * Runs SigningPortal.java as a single-file source program, logging to target/portal-PORT.log.
	 */
	static void portal(int port, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(JAVA, "stubs/SigningPortal.java", "-port", "" + port));
		cmd.addAll(List.of(args));
		Path log = Path.of("target", "portal-" + port + ".log");
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		portals.add(p);
		// Polls every 100 ms for the startup line. If the process dies first, the assertion fails
		// with the log as its message instead of looping on a dead portal.
		while (!Files.readString(log).contains("listening")) {
			assertTrue(p.isAlive(), Files.readString(log));
			Thread.sleep(100);
		}
	}

	/**
	 * The log holds every request this portal has served so far in the class.
	 */
	static String portalLog(int port) throws Exception {
		return Files.readString(Path.of("target", "portal-" + port + ".log"));
	}

	/** A copy of config/spring.xml with these server URLs and each "from", "to" pair replaced. */
	static String config(String urls, String... replace) throws Exception {
		String xml = Files.readString(Path.of("config/spring.xml")).replace("<value>http://localhost:8480/sp</value>", urls)
				.replace("config/truststore.p12", "config/test-truststore.p12");
		for (int i = 0; i < replace.length; i += 2) {
			xml = xml.replace(replace[i], replace[i + 1]);
		}
		Path file = Files.createTempFile(dir, "spring", ".xml");
		Files.writeString(file, xml);
		return "file:" + file;
	}

	static String url(String scheme, String host, int port) {
		return "<value>" + scheme + "://" + host + ":" + port + "/sp</value>";
	}

	/**
	 * The child uses the test's own class path; -config always comes before the other arguments.
	 */
	static String[] command(String config, String... args) {
		List<String> cmd = new ArrayList<>(List.of(JAVA, "-cp", System.getProperty("java.class.path"), SPClient.class.getName(), "-config", config));
		cmd.addAll(List.of(args));
		return cmd.toArray(new String[0]);
	}

	static Run run(Map<String, String> env, String config, String... args) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(command(config, args)).redirectErrorStream(true);
		// Inherited sp_ variables are dropped so that only the given map reaches the client.
		pb.environment().keySet().removeIf(k -> k.startsWith("sp_"));
		pb.environment().putAll(env);
		Process p = pb.start();
		// Closing stdin gives the client end of input at once, so a prompt cannot wait forever.
		p.getOutputStream().close();
		// All output is read before waitFor so the child cannot block on a full pipe.
		String out = new String(p.getInputStream().readAllBytes());
		return new Run(p.waitFor(), out);
	}

	static Run sign(String config, String... args) throws Exception {
		return sign(Map.of(), config, args);
	}

	/** Signs in.bin into out.bin, with no out.bin left from an earlier run. */
	static Run sign(Map<String, String> env, String config, String... args) throws Exception {
		List<String> all = new ArrayList<>(List.of("-in", dir.resolve("in.bin").toString(), "-out", dir.resolve("out.bin").toString()));
		all.addAll(List.of(args));
		// Deleting out.bin first makes assertSigned check this run's output, not a leftover.
		Files.deleteIfExists(dir.resolve("out.bin"));
		return run(env, config, all.toArray(new String[0]));
	}

	static void assertSigned(Run run) throws Exception {
		assertEquals(0, run.exit(), run.out());
		// The expected file content is HMAC-SHA256 of DATA under fwkey, the portal's key for
		// function fw. The exit code is checked first, with the output as the failure message.
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec("fwkey".getBytes(), "HmacSHA256"));
		assertArrayEquals(mac.doFinal(DATA), Files.readAllBytes(dir.resolve("out.bin")));
	}

	@Test
	void showsUsageWithoutEnoughArguments() throws Exception {
		// No arguments at all: exit code 1 and the usage text through the logger.
		Process p = new ProcessBuilder(JAVA, "-cp", System.getProperty("java.class.path"), SPClient.class.getName()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(1, p.waitFor());
		assertTrue(out.contains("ERROR SPClient - \tjava -jar SPClient.jar -config spring.xml -encryptPassword"), out);
	}

	@Test
	void signsWithCredentialsFromCommandLine() throws Exception {
		assertSigned(sign(config(url("http", "localhost", good)), "-sp_username", "joe", "-sp_password", "secret",
				"-sp_function", "fw", "-sp_initiator", "bob", "-trackingNumber", "T-7"));
		// The portal log shows LDAP mode and a filename reduced to the bare name in.bin.
		assertTrue(portalLog(good).contains("mode=LDAP username=joe function=fw filename=in.bin trackingNumber=T-7 initiatorUsername=bob"));
	}

	@Test
	void takesCredentialsFromConfigAndEnvironment() throws Exception {
		// Username and password properties are inserted before maxTrialTimes, and the empty list
		// gets the header X-Site:lab. The portal's Headers map logs that name as X-site.
		String config = config(url("http", "localhost", good), "<property name=\"maxTrialTimes\"",
				"<property name=\"username\" value=\"joe\"/><property name=\"password\" value=\"secret\"/><property name=\"maxTrialTimes\"",
				"<list/>", "<list><value>X-Site:lab</value></list>");
		// The config's joe/secret wins over the command-line username ann and the environment
		// password; function and initiator come from the environment.
		Run run = sign(Map.of("sp_function", "fw", "sp_initiator", "amy", "sp_password", "wrong"), config, "-sp_username", "ann");
		assertSigned(run);
		assertTrue(run.out().contains("Password taken from config file"), run.out());
		assertTrue(portalLog(good).contains("username=joe function=fw filename=in.bin trackingNumber=null initiatorUsername=amy other={X-site=[lab]}"));
	}

	/**
	 * script -qec runs the client under a pseudo-terminal so it sees a console. The command line
	 * is quoted argument by argument, and stdin answers the username, password and function
	 * prompts.
	 */
	@Test
	void asksAtTheConsole() throws Exception {
		Files.deleteIfExists(dir.resolve("out.bin"));
		StringBuilder line = new StringBuilder();
		for (String arg : command(config(url("http", "localhost", good)), "-in", dir.resolve("in.bin").toString(), "-out", dir.resolve("out.bin").toString())) {
			line.append(" '").append(arg).append("'");
		}
		Process p = new ProcessBuilder("script", "-qec", line.toString(), "/dev/null").redirectErrorStream(true).start();
		p.getOutputStream().write("joe\nsecret\nfw\n".getBytes());
		p.getOutputStream().close();
		String out = new String(p.getInputStream().readAllBytes());
		assertSigned(new Run(p.waitFor(), out));
		assertTrue(out.contains("Enter username") && out.contains("Enter password") && out.contains("Enter function"), out);
	}

	@Test
	void registersInAclThenSignsWithoutPassword() throws Exception {
		String ldap = config(url("http", "localhost", good));
		Run refused = run(Map.of("sp_password", "wrong"), ldap, "-registerInACL", "-sp_username", "joe");
		assertEquals(1, refused.exit(), refused.out());
		Run register = run(Map.of("sp_password", "secret"), ldap, "-registerInACL", "-sp_username", "joe");
		assertTrue(register.out().contains("The host has been registered in ACL"), register.out());
		// Changing the mode value from LDAP to ACL sends requests to /sp/acl with no password.
		String acl = config(url("http", "localhost", good), "value=\"LDAP\"", "value=\"ACL\"");
		assertSigned(sign(acl, "-sp_username", "joe", "-sp_function", "fw"));
		assertTrue(portalLog(good).contains("POST /sp/acl mode=ACL username=joe function=fw"));

		// kim was never registered from this host, so the ACL request is refused.
		Run stranger = sign(acl, "-sp_username", "kim", "-sp_function", "fw");
		assertEquals(1, stranger.exit());
		assertTrue(stranger.out().contains("Unauthorized. Host 127.0.0.1 is not registered for user 'kim'"), stranger.out());
	}

	@Test
	void encryptedPasswordReplacesThePassword() throws Exception {
		SPClientConfig kim = new SPClientConfig();
		kim.setUsername("kim");
		// The user data file name comes from SPClientConfig for kim; finally removes it so later
		// runs start without it.
		File ud = new File("target", kim.getUserDataFilename());
		try {
			String config = config(url("http", "localhost", good));
			// A wrong password gives exit 1. The right one creates the file, which later signing
			// sends as the ud header, logged as ACL(ud).
			assertEquals(1, run(Map.of(), config, "-encryptPassword", "-sp_username", "kim", "-sp_password", "wrong").exit());
			Run encrypt = run(Map.of(), config, "-encryptPassword", "-sp_username", "kim", "-sp_password", "k1m");
			assertTrue(ud.exists(), encrypt.out());
			assertSigned(sign(config, "-sp_username", "kim", "-sp_function", "fw"));
			assertTrue(portalLog(good).contains("POST /sp/acl mode=ACL(ud) username=kim"));

			// Overwritten content no longer decrypts to kim's password, so the portal refuses.
			Files.write(ud.toPath(), new byte[16]);
			assertTrue(sign(config, "-sp_username", "kim", "-sp_function", "fw").out().contains("User data does not match user 'kim'"));
		}
		finally {
			ud.delete();
		}
	}

	@Test
	void movesToTheNextServerWhenOneIsDownOrUnauthorized() throws Exception {
		// Servers in order are down, wrong password and good, with maxTrialTimes lowered from 3 to
		// 2. The run must succeed after logging Trial 2, before any Trial 3, and include the 401
		// message.
		String urls = url("http", "localhost", down) + url("http", "localhost", wrongPassword) + url("http", "localhost", good);
		Run run = sign(config(urls, "\"maxTrialTimes\" value=\"3\"", "\"maxTrialTimes\" value=\"2\""),
				"-sp_username", "joe", "-sp_password", "secret", "-sp_function", "fw");
		assertSigned(run);
		assertTrue(run.out().contains("Trial 2, "), run.out());
		assertFalse(run.out().contains("Trial 3, "), run.out());
		assertTrue(run.out().contains("Request failed: Unauthorized. Invalid username or password"), run.out());
	}

	@Test
	void failsWhenEveryServerFails() throws Exception {
		// With only failing servers, the client exits 1 after Trial 3 and a final "Command failed"
		// exception.
		Run run = sign(config(url("http", "localhost", wrongPassword) + url("http", "localhost", down)), "-sp_username", "joe", "-sp_password", "secret", "-sp_function", "fw");
		assertEquals(1, run.exit());
		assertTrue(run.out().contains("Request failed: Unauthorized. Invalid username or password"), run.out());
		assertTrue(run.out().contains("Trial 3, ") && run.out().contains("java.lang.Exception: Command failed"), run.out());

		// A reachable server refusing the unknown function with 400 still ends in failure, with
		// the portal's errorMessage shown on trial 3.
		run = sign(config(url("http", "localhost", good)), "-sp_username", "joe", "-sp_password", "secret", "-sp_function", "nope");
		assertEquals(1, run.exit());
		assertTrue(run.out().contains("Trial 3, Bad Request. Unknown function 'nope'"), run.out());
	}

	@Test
	void stopsAtOnceWithoutInputFile() throws Exception {
		// The only server is the down port. No "Trial" line shows the input file is checked before
		// any server is contacted.
		Run run = run(Map.of(), config(url("http", "localhost", down)), "-in", "missing.bin", "-out", "out.bin",
				"-sp_username", "joe", "-sp_password", "secret", "-sp_function", "fw");
		assertEquals(1, run.exit());
		assertTrue(run.out().contains("Input file does not exists (missing.bin)"), run.out());
		assertFalse(run.out().contains("Trial"), run.out());
	}

	@Test
	void signsOverHttpsWithTheTrustStore() throws Exception {
		String[] args = { "-sp_username", "joe", "-sp_password", "secret", "-sp_function", "fw" };
		assertSigned(sign(config(url("https", "localhost", https)), args));

		Run strict = sign(config(url("https", "127.0.0.1", https)), args);
		assertEquals(1, strict.exit());
		assertTrue(strict.out().contains("doesn't match common name of the certificate subject: localhost"), strict.out());

		assertSigned(sign(config(url("https", "127.0.0.1", https), "\"allowAllHostname\" value=\"false\"", "\"allowAllHostname\" value=\"true\""), args));
	}
}
