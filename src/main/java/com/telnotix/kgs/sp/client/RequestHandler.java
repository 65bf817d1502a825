/*
 * Sends the client's HTTP POST requests to a signing portal server: signing a file, registering
 * the host for ACL access, and obtaining an encrypted password. Each send builds a fresh
 * HttpClient through newHttpClient and a fresh HttpPost through newHttpPost. The URL and auth
 * headers of that post depend on the shared SPClientConfig's authType. setClientConfig and
 * setInstallDir must be called before init, because init's prepareSSLSchema reads both, and init
 * must run before any send so that serverUrl and the https scheme are set. The send methods change
 * authType on the shared config, so a later call sees the mode an earlier one chose.
 */
package com.telnotix.kgs.sp.client;

import com.telnotix.kgs.tools.ArrayTools;
import com.telnotix.kgs.tools.StrTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class RequestHandler {
	
	static Logger log = Logger.getLogger(RequestHandler.class);

	/**
	 * Formats a literal 0 followed by two-digit year through milliseconds in UTC, 16 characters in
	 * all.
	 */
	protected static SimpleDateFormat UTC_REQ_NO_FMT;
	
	public static final String HDR_AUTH       = "Authorization";

	/**
	 * Set by prepareSSLSchema only for https URLs and left unchanged otherwise, so it can still
	 * hold the scheme from an earlier server.
	 */
	private Scheme httpConnScheme;
	private SPClientConfig clientConfig;
	private File installDir;
	private String serverUrl;
	
	static {
		UTC_REQ_NO_FMT = new SimpleDateFormat("0yyMMddHHmmssSSS");
		UTC_REQ_NO_FMT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * Called once per server URL before sending; it replaces serverUrl and reloads the trust
	 * store.
	 */
	protected void init(String serverUrl) {
		setServerUrl(serverUrl);
		
		prepareSSLSchema();
	}
	
	/**
	 * Sends the signing request.
	 * @param inputFileName name of the input file
	 * @param outputFileName name of the output file
	 * @param trackingNumber the tracking number
	 */
	protected void sendRequest(String inputFileName, String outputFileName, String trackingNumber) throws Exception {
		File inputFile = new File(inputFileName);
		// A missing input file is a ConfigException, so SPClient stops instead of trying further
		// trials and servers.
		if (!inputFile.exists()) {
			throw new ConfigException("Input file does not exists ("+inputFileName+")");
		}
		File outputFile = new File(outputFileName);
		String userDataFilename = clientConfig.getUserDataFilename();
		File userDataFile = new File(installDir, userDataFilename);
		// The user data file is the one sendEncryptPasswordRequest writes. Its presence switches
		// the request to ACL mode, so newHttpPost below picks the ACL URI and the username header.
		boolean userDataExists = userDataFile.exists();
		if (userDataExists) {
			clientConfig.setAuthType(SPClientConfig.AUTH_ACL);
		}
		// Prompts only in LDAP mode without a stored password; the password then stays in the
		// shared config for later trials.
		if (SPClientConfig.AUTH_LDAP.equals(clientConfig.getAuthType()) && clientConfig.getPassword() == null) {
			System.out.println("Enter password");
			clientConfig.setPassword(System.console().readPassword());
		}
		HttpClient httpClient = newHttpClient();
		HttpPost httpPost = newHttpPost();
		if (!StrTools.isNOE(clientConfig.getInitiator())) {
			httpPost.setHeader("initiatorUsername", clientConfig.getInitiator());
			log.trace("Initiator header set to: "+clientConfig.getInitiator());
		}
		if (userDataExists) {
			clientConfig.setAuthType(SPClientConfig.AUTH_ACL);
			
			byte[] userData = ArrayTools.fileToArray(userDataFile.getAbsolutePath());
			BasicFileAttributes userDataFileAttr = Files.readAttributes(userDataFile.toPath(), BasicFileAttributes.class);
			Date userDataFileCreationTime = new Date(userDataFileAttr.creationTime().toMillis());
			// The request number is the user data file's creation time formatted with
			// SPClientConfig.UTC_FMT. It is sent hex-encoded after the hex file contents, in one
			// "ud" header.
			String requestNumber = SPClientConfig.UTC_FMT.format(userDataFileCreationTime);

			httpPost.setHeader("ud", StrTools.toHexString(userData)+StrTools.toHexString(requestNumber.getBytes()));
		}
		if (trackingNumber != null) {
			httpPost.setHeader("trackingNumber", trackingNumber); 
		}
		httpPost.setHeader("filename", inputFile.getName());
		httpPost.setHeader("function", clientConfig.getFunction());
				
		// Length -1 streams the file without declaring its size.
		InputStreamEntity reqEntity = new InputStreamEntity(new FileInputStream(inputFile), -1);
		reqEntity.setContentType("application/octet-stream");
		httpPost.setEntity(reqEntity);
		
		try {
			HttpResponse response = httpClient.execute(httpPost);

			int resStatusCode = response.getStatusLine().getStatusCode();
			log.info("Response status: "+resStatusCode);
	
			// Any status other than 200 becomes a RuntimeException carrying the reason phrase plus
			// the server's errorMessage header. SPClient looks for "Unauthorized" in this text to
			// move on to the next server.
			if (resStatusCode != 200) {
				String msg = response.getStatusLine().getReasonPhrase();
				Header errorHdr = response.getFirstHeader("errorMessage");
				if (errorHdr != null) {
					msg += ". "+errorHdr.getValue();
				}
	            log.error("Request failed: "+msg);
	            throw new RuntimeException(msg);
			}
	        HttpEntity resEntity = response.getEntity();
            InputStream is = resEntity.getContent();
            
            // The output file is only created after a 200 response, and the response body is
            // copied into it unchanged.
            try (FileOutputStream fos = new FileOutputStream(outputFile)) {
            	IOUtils.copy(is, fos);
            }
            EntityUtils.consume(resEntity);

			log.info("Response length: "+outputFile.length());
	        log.info("Request completed");
		}
		finally {
			// Consuming the streaming request entity closes the input file stream even when
			// execute or the copy fails. Releasing the connection hands it back to the connection
			// manager.
			EntityUtils.consume(reqEntity);
			httpPost.releaseConnection();
		}
	}
	
	/**
	 * Sends the register request in ACL mode.
	 * The request is sent authenticated using LDAP credentials and allows the host to send further requests as ACL.
	 */
	protected void sendRegisterRequest() throws Exception {
		log.info("Registering the host in the access control list of the signing portal.");
		// Registration always authenticates with LDAP, overriding any ACL mode, so the
		// Authorization header is built from the username and password.
		clientConfig.setAuthType(SPClientConfig.AUTH_LDAP);
		System.out.println("Username: "+clientConfig.getUsername());
		if (clientConfig.getPassword() == null) {
			System.out.println("Enter password");
			clientConfig.setPassword(System.console().readPassword());
		}

		HttpClient httpClient = newHttpClient();
		HttpPost httpPost = newHttpPost();
		// The request carries only headers; no body is attached.
		httpPost.setHeader("register", "acl");
		httpPost.setHeader("username", clientConfig.getUsername());

		HttpResponse response = httpClient.execute(httpPost);
		try {
			int resStatusCode = response.getStatusLine().getStatusCode();
			log.info("Response status: "+resStatusCode);
			if (resStatusCode == 200) {
				log.info("The host has been registered in ACL.\nTo send signing requests in ACL mode set the value 'ACL' for authType property in spring.xml.");
			}
			else {
				String msg = response.getStatusLine().getReasonPhrase();
				Header errorHdr = response.getFirstHeader("errorMessage");
				if (errorHdr != null) {
					msg += ". "+errorHdr.getValue();
				}
				log.error("Request failed: " + msg);
				throw new RuntimeException(msg);
			}
		}
		finally {
			httpPost.releaseConnection();
		}
	}

	/**
	 * Sends the encrypt password request using LDAP credentials and saves the returned
	 * encrypted password to the user data file for use in subsequent requests.
	 */
	protected void sendEncryptPasswordRequest() throws Exception {
		log.info("Encrypting the password.");
		// Forces LDAP as registration does, so the request authenticates with plain credentials.
		clientConfig.setAuthType(SPClientConfig.AUTH_LDAP);
		if (clientConfig.getPassword() == null) {
			System.out.println("Enter password");
			clientConfig.setPassword(System.console().readPassword());
		}

		HttpClient httpClient = newHttpClient();
		HttpPost httpPost = newHttpPost();
		httpPost.setHeader("encryptPassword", "");

		HttpResponse response = httpClient.execute(httpPost);
		try {
			int resStatusCode = response.getStatusLine().getStatusCode();
			log.info("Response status: "+resStatusCode);
			if (resStatusCode == 200) {
				final HttpEntity resEntity = response.getEntity();
				final InputStream is = resEntity.getContent();
				String userDataFilename = clientConfig.getUserDataFilename();
				File userDataFile = new File(installDir, userDataFilename);
				// The response body overwrites the user data file in installDir. sendRequest and
				// SPClient.resolvePassword then find that file and use ACL mode without asking for
				// a password.
				try (final FileOutputStream fos = new FileOutputStream(userDataFile)) {
					IOUtils.copy(is, fos);
				}
				EntityUtils.consume(resEntity);

				log.info("Encrypted password saved to '"+userDataFilename+"' and will be used in subsequent requests.");
				
			}
			else {
				String msg = response.getStatusLine().getReasonPhrase();
				Header errorHdr = response.getFirstHeader("errorMessage");
				if (errorHdr != null) {
					msg += ". "+errorHdr.getValue();
				}
				log.error("Request failed: " + msg);
				throw new RuntimeException(msg);
			}
		}
		finally {
			httpPost.releaseConnection();
		}
	}

	/**
	 * Each configured header is split at its first colon only, so "X-Env:a:b" gives name "X-Env"
	 * and value "a:b". An entry with no colon throws ArrayIndexOutOfBoundsException.
	 */
	private void setHeaders(HttpEntityEnclosingRequestBase httpPost) {
		for (String h : clientConfig.getHeaders()) {
			String[] nameAndValue = h.split(":", 2);
			httpPost.setHeader(nameAndValue[0], nameAndValue[1]);
		}
	}
	
	/**
	 * LDAP mode posts to ldapUri with an Authorization header; any other auth type posts to aclUri
	 * with a username header. Configured headers are set after these and replace any with the same
	 * name. Connection: close is set last, so no configured header can override it.
	 */
	protected HttpPost newHttpPost() {
		HttpPost httpPost = null;
		if (SPClientConfig.AUTH_LDAP.equals(clientConfig.getAuthType())) {
			httpPost = new HttpPost(serverUrl + "/" + clientConfig.getLdapUri());
			httpPost.setHeader(HDR_AUTH, clientConfig.buildAuthorizationHeader());
		}
		else {
			httpPost = new HttpPost(serverUrl + "/" + clientConfig.getAclUri());
			httpPost.setHeader("username", clientConfig.getUsername());
		}
		setHeaders(httpPost);
        httpPost.setHeader("Connection", "close");
		
		return httpPost;
	}	
	
	/**
	 * Loads the trust store from installDir with its configured password, even for http URLs. For
	 * https it builds a socket factory on the URL's port, or 443 by default. That factory uses a
	 * verifier that accepts any host name when isAllowAllHostname is true. Any failure is only
	 * logged, leaving httpConnScheme as it was.
	 */
	protected void prepareSSLSchema() {
		try {
			KeyStore trustStore  = KeyStore.getInstance(KeyStore.getDefaultType());
			File trustFile = new File(installDir, clientConfig.getTrustStore());
			FileInputStream in = new FileInputStream(trustFile);
			trustStore.load(in, clientConfig.getTrustStorePW().toCharArray());
			in.close();
			
			URL serverURL = new URL(serverUrl);
			if ("https".equals(serverURL.getProtocol())) {
				int port = serverURL.getPort();
				if (port == -1) {
					port = 443;
				}
				SSLSocketFactory sf = null;
				if (clientConfig.isAllowAllHostname()) {
					sf = new SSLSocketFactory("TLS", null, null, trustStore, null, SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
				}
				else {
					sf = new SSLSocketFactory(trustStore);
				}
				httpConnScheme = new Scheme("https", port, sf);
			}			
		} 
		catch (Exception ex) {
			log.error("Unable to prepare SSLSchema", ex);
		}
	}

	protected HttpClient newHttpClient() {
		// Each request gets a new client, which registers the prepared https scheme when there is
		// one. The connect timeout is 120000 ms, two minutes, and the read timeout 86400000 ms, 24
		// hours.
		HttpClient httpClient = new DefaultHttpClient();
		ClientConnectionManager manager = httpClient.getConnectionManager();
		if (httpConnScheme != null) {
			manager.getSchemeRegistry().register(httpConnScheme);
		}
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 120000);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 86400000); // wait 1 day for reply to avoid socket timeout
		
		return httpClient;
	}

	public SPClientConfig getClientConfig() {
		return clientConfig;
	}

	public void setClientConfig(SPClientConfig clientConfig) {
		this.clientConfig = clientConfig;
	}

	public File getInstallDir() {
		return installDir;
	}

	public void setInstallDir(File installDir) {
		this.installDir = installDir;
	}

	private String getServerUrl() {
		return serverUrl;
	}

	private void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}
}
