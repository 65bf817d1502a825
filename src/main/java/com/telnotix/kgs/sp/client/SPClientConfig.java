package com.telnotix.kgs.sp.client;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.xerces.impl.dv.util.Base64;

/**
 * Client settings for the service: credentials, server URLs, trust store options, auth type and
 * retry count, plus the names under which username, password, function and initiator are looked
 * up.
 */
public class SPClientConfig {

	/**
	 * Fourteen digits with no separators, e.g. 20240131235959 for the last second of that day.
	 */
	public static final SimpleDateFormat UTC_FMT = new SimpleDateFormat("yyyyMMddHHmmss");

	static {
		// Fixes the formatter to UTC so its output does not depend on the JVM's default time zone.
		UTC_FMT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	// user to access to the service e.g. JOE
	private String username;

	// password to access to the service e.g. PASS
	private char[] password;

	// url to access to the service e.g. http://localhost:8080/service/sec
	private ArrayList<String> serverUrls;

	public static final String AUTH_LDAP = "LDAP";

	public static final String AUTH_ACL = "ACL";

	// ACL or LDAP
	private String authType;

	// trust store file name
	private String trustStore;

	// trust store file password e.g. MY123
	private String trustStorePW;

	// set this value as TRUE only in case if server certificate name doesn't
	// match DNS/IP used in the URL
	private boolean allowAllHostname;

	private String ldapUri;

	private String aclUri;

	// optional default headers
	private List<String> headers;

	// maximum number of trials
	private int maxTrialTimes;

	// code name in the calling client program
	private String function;

	private String envCmdPrmUsername;

	private String envCmdPrmPassword;

	private String envCmdPrmFunction;

	private String initiator;

	private String envCmdPrmInitiator;

	public String buildAuthorizationHeader() {
		// encode username & password according to basic authentication
		String authString = username + ":" + new String(password);
		// For username JOE and password PASS this encodes "JOE:PASS", giving "Basic Sk9FOlBBU1M=".
		// The password must be set, or building the string throws.
		String encoded = Base64.encode(authString.getBytes());
		return "Basic " + encoded;
	}

	/**
	 * Defaults to three trials and empty, non-null header and URL lists, so callers can add to
	 * them at once.
	 */
	public SPClientConfig() {
		maxTrialTimes = 3;
		envCmdPrmUsername = "username";
		envCmdPrmPassword = "password";
		envCmdPrmFunction = "function";
		envCmdPrmInitiator = "initiator";
		headers = new ArrayList<>();
		serverUrls = new ArrayList<>();
	}

	public String getTrustStore() {
		return trustStore;
	}

	public void setTrustStore(String trustStore) {
		this.trustStore = trustStore;
	}

	public String getTrustStorePW() {
		return trustStorePW;
	}

	public void setTrustStorePW(String trustStorePW) {
		this.trustStorePW = trustStorePW;
	}

	public boolean isAllowAllHostname() {
		return allowAllHostname;
	}

	public void setAllowAllHostname(boolean allowAllHostname) {
		this.allowAllHostname = allowAllHostname;
	}

	public int getMaxTrialTimes() {
		return maxTrialTimes;
	}

	public void setMaxTrialTimes(int maxTrialTimes) {
		this.maxTrialTimes = maxTrialTimes;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Returns the stored array itself, so changes made through it change this config.
	 */
	public char[] getPassword() {
		return password;
	}

	public void setPassword(char[] password) {
		this.password = password;
	}

	public List<String> getHeaders() {
		return headers;
	}

	public void setHeaders(List<String> headers) {
		this.headers = headers;
	}

	public String getAuthType() {
		return authType;
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}

	public String getLdapUri() {
		return ldapUri;
	}

	public void setLdapUri(String ldapUri) {
		this.ldapUri = ldapUri;
	}

	public String getAclUri() {
		return aclUri;
	}

	public void setAclUri(String aclUri) {
		this.aclUri = aclUri;
	}

	public String getFunction() {
		return function;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public String getEnvCmdPrmUsername() {
		return envCmdPrmUsername;
	}

	public void setEnvCmdPrmUsername(String envCmdPrmUsername) {
		this.envCmdPrmUsername = envCmdPrmUsername;
	}

	public String getEnvCmdPrmPassword() {
		return envCmdPrmPassword;
	}

	public void setEnvCmdPrmPassword(String envCmdPrmPassword) {
		this.envCmdPrmPassword = envCmdPrmPassword;
	}

	public String getEnvCmdPrmFunction() {
		return envCmdPrmFunction;
	}

	public void setEnvCmdPrmFunction(String envCmdPrmFunction) {
		this.envCmdPrmFunction = envCmdPrmFunction;
	}

	/**
	 * The same host and username always give the same name. hashCode can be negative, giving names
	 * like "ud-1234.bin". A null username is joined as "null". Throws if the local host name
	 * cannot be resolved.
	 */
	public String getUserDataFilename() {
		String result = null;
		try {
			String hostname = InetAddress.getLocalHost().getHostName();
			result = hostname + this.username;
			result = "ud" + result.hashCode() + ".bin";
		} catch (UnknownHostException ex) {
			ex.printStackTrace();
			throw new RuntimeException("Unable to resolve the local host name: "+ex.getMessage());
		}

		return result;
	}

	public String getInitiator() {
		return initiator;
	}

	public void setInitiator(String initiator) {
		this.initiator = initiator;
	}

	public String getEnvCmdPrmInitiator() {
		return envCmdPrmInitiator;
	}

	public void setEnvCmdPrmInitiator(String envCmdPrmInitiator) {
		this.envCmdPrmInitiator = envCmdPrmInitiator;
	}

	/**
	 * Returns the live list, so additions affect this config.
	 */
	public ArrayList<String> getServerUrls() {
		return serverUrls;
	}

	public void setServerUrls(ArrayList<String> serverUrls) {
		this.serverUrls = serverUrls;
	}

}
