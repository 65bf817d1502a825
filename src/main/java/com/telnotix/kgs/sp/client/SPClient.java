/*
 * Command-line entry point that loads a Spring XML config, takes its "handler" bean and sends one
 * request. By default that request signs a file; flags switch it to registering the host in ACL or
 * encrypting the password. Arguments are read in two passes: the first finds the config file and
 * mode flags, and the second reads values whose option names come from that config. Username,
 * password and initiator are resolved before sending, then each server URL is tried in turn with
 * up to maxTrialTimes attempts. The process exits with status 1 on any failure.
 */
package com.telnotix.kgs.sp.client;

import com.telnotix.kgs.tools.StrTools;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class SPClient {

	final static String version = "1.2";
	/**
	 * Directory holding the running jar; config/log4j.xml and the handler's files are looked up
	 * relative to it.
	 */
	static File installDir;
	static Logger log;

	static {
		// The code source location is a URL path, so characters such as spaces arrive
		// percent-encoded; decoding turns "/opt/sp%20client" into "/opt/sp client". If decoding
		// fails, installDir stays null and the files below resolve against the current directory.
		File installFile = new File(SPClient.class.getProtectionDomain().getCodeSource().getLocation().getPath());
		installFile = installFile.getParentFile();
		try {
			installDir = new File(URLDecoder.decode(installFile.getAbsolutePath(), "UTF-8"));
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		DOMConfigurator.configure(new File(installDir, "config/log4j.xml").getAbsolutePath());
		log = Logger.getLogger(SPClient.class);
		log.info("SPClient version "+version);
	}
	
	public static void main(String[] args) throws Exception {
		// Three arguments is the shortest valid call, as in -config spring.xml -encryptPassword.
		if (args.length<3) {
    		log.error("Not enough input parameters");
    		log.error("use:");
    		log.error("\tjava -jar SPClient.jar -config spring.xml -in inputFile -out outputFile [-sp_username username] [-sp_password password] [-sp_function function] [-sp_initiator initiator] [-trackingNumber n]");
    		log.error("\tjava -jar SPClient.jar -config spring.xml -encryptPassword");
    		System.exit(1);
    	}

    	try {
	 	    boolean registerInAcl = false;
	 	    boolean encryptPassword = false;
	    	String configFileName = null;
			// This first pass must run before the config loads. It ignores everything except
			// -config and the two mode flags, and it checks the flags in both orders so either
			// sequence is rejected.
			for (int i = 0; i < args.length; i++) {
				String key = args[i];
				if ("-config".equals(key)) {
					configFileName = args[++i];
				}
				else if ("-registerInACL".equals(key)) {
					registerInAcl = true;
					if (encryptPassword) {
						throw new RuntimeException("registerInACL and encryptPassword cannot be used together");
					}
				}
				else if ("-encryptPassword".equals(key)) {
					encryptPassword = true;
					if (registerInAcl) {
						throw new RuntimeException("registerInACL and encryptPassword cannot be used together");
					}
				}
			}
	    	// The "handler" bean must be a RequestHandler whose SPClientConfig is already set;
	    	// installDir is injected before init can use it.
	    	ApplicationContext ctx = new FileSystemXmlApplicationContext(configFileName);
	    	RequestHandler requestHandler = (RequestHandler)ctx.getBean("handler");
	    	requestHandler.setInstallDir(installDir);
	    	SPClientConfig clientConfig = requestHandler.getClientConfig();

		    String username = null;
		    char[] password = null;
		    String function = null;
		    String initiator = null;
	    	String inputFile = null;
	    	String outputFile = null;
	    	String trackingNumber = null;
	    	
			// The option names for username, password, function and initiator are the config's
			// env/cmd names with a leading dash, so "sp_username" matches "-sp_username". The
			// resolve methods use the same names as environment variable names. Every value option
			// reads the next argument, so a trailing option without a value throws and the process
			// exits.
			for (int i = 0; i < args.length; i++) {
				String key = args[i];
				if ("-in".equals(key)) {
					inputFile = args[++i];
				}
				else if ("-out".equals(key)) {
					outputFile = args[++i];
				}
				else if ("-trackingNumber".equals(key)) {
					trackingNumber = args[++i];
				}
				else if (("-"+clientConfig.getEnvCmdPrmUsername()).equals(key)) {
					username = args[++i];
				}
				else if (("-"+clientConfig.getEnvCmdPrmPassword()).equals(key)) {
					password = args[++i].toCharArray();
				}
				else if (("-"+clientConfig.getEnvCmdPrmFunction()).equals(key)) {
					function = args[++i];
				}
				else if (("-"+clientConfig.getEnvCmdPrmInitiator()).equals(key)) {
					initiator = args[++i];
				}
			}
						
			// Function is not resolved here; only signing needs it, so the loop resolves it once,
			// before the first signing trial.
			resolveUsername(clientConfig, username);
			resolvePassword(clientConfig, password);
			resolveInitiator(clientConfig, initiator);
			int maxTrialTimes = clientConfig.getMaxTrialTimes();
			ArrayList<String> urls = clientConfig.getServerUrls();
			String errorMsg = "";
			boolean functionResolved = false;
			// Trials add "Trial n, message" texts joined by "; ". A success clears them and leaves
			// both loops, so an error is reported only when every server failed. With no server
			// URLs nothing is sent and main returns normally.
			outer: for (String url : urls) {
				log.info("Trying server: "+url);
				requestHandler.init(url);
				for (int i=0; i<maxTrialTimes; i++) { // trial
					try {
						if (registerInAcl) {
							requestHandler.sendRegisterRequest();
						}
						else if (encryptPassword) {
							requestHandler.sendEncryptPasswordRequest();
						}
						else {
							if (!functionResolved) {
								resolveFunction(clientConfig, function);
								functionResolved = true;
							}
		
							if (inputFile == null) {
								throw new ConfigException("Input file not provided");
							}
							if (outputFile == null) {
								throw new ConfigException("Output file not provided");
							}
			
							requestHandler.sendRequest(inputFile, outputFile, trackingNumber);
						}
						errorMsg = "";
						break outer; // request went ok - get out of here
					} 
					catch (ConfigException ce) {
						throw new Exception(ce.getMessage());
					}
					catch (Exception e) {
						String msg = "Trial "+(i+1)+", "+e.getMessage();
						errorMsg += (errorMsg.equals("")? "" : "; ") + msg;
						// An authorization failure will not change on retry, so the remaining
						// trials for this server are skipped. The message stays in errorMsg but is
						// not logged here.
						if (msg.indexOf("Unauthorized") != -1) {
							break; // server responded authorisation failure - try next server
						}
						log.error(msg);
					}
				}
			}
			if (!errorMsg.equals("")) {
				throw new Exception("Command failed: "+errorMsg);
			}
    	}
		catch (Exception e) {
			log.error(e.toString());
			System.exit(1);
		}
	}
	
	/**
	 * Precedence is the config file, then the command-line value, then the environment variable
	 * named by getEnvCmdPrmUsername, then a console prompt.
	 */
	private static void resolveUsername(SPClientConfig clientConfig, String username) {
		if (StrTools.isNOE(clientConfig.getUsername())) {
			if (StrTools.isNOE(username)) {
				username = System.getenv(clientConfig.getEnvCmdPrmUsername());
				if (StrTools.isNOE(username)) {
					System.out.println("Enter username");
					username = System.console().readLine();
					clientConfig.setUsername(username);
				}
				else {
					log.info("Username '"+username+"' taken from environment variables");
					clientConfig.setUsername(username);
				}
			}
			else {
				log.info("Username '"+username+"' taken from command line parameters");
				clientConfig.setUsername(username);
			}
		}
		else {
			log.info("Username '"+clientConfig.getUsername()+"' taken from config file");
		}
	}

	/**
	 * Same precedence as the username but with no prompt. The initiator may stay unset, and
	 * sendRequest then sends no initiatorUsername header.
	 */
	private static void resolveInitiator(SPClientConfig clientConfig, String initiator) {
		if (StrTools.isNOE(clientConfig.getInitiator())) {
			if (StrTools.isNOE(initiator)) {
				initiator = System.getenv(clientConfig.getEnvCmdPrmInitiator());
				if (!StrTools.isNOE(initiator)) {
					log.info("Initiator '"+initiator+"' taken from environment variables");
					clientConfig.setInitiator(initiator);
				}
			}
			else {
				log.info("Initiator '"+initiator+"' taken from command line parameters");
				clientConfig.setInitiator(initiator);
			}
		}
		else {
			log.info("Initiator '"+clientConfig.getInitiator()+"' taken from config file");
		}
	}

	/**
	 * Same precedence as the username, including the console prompt.
	 */
	private static void resolveFunction(SPClientConfig clientConfig, String function) {
		if (StrTools.isNOE(clientConfig.getFunction())) {
			if (StrTools.isNOE(function)) {
				function = System.getenv(clientConfig.getEnvCmdPrmFunction());
				if (StrTools.isNOE(function)) {
					System.out.println("Enter function");
					function = System.console().readLine();
					clientConfig.setFunction(function);
				}
				else {
					log.info("Function '"+function+"' taken from environment variables");
					clientConfig.setFunction(function);
				}
			}
			else {
				log.info("Function '"+function+"' taken from command line parameters");
				clientConfig.setFunction(function);
			}
		}
		else {
			log.info("Function '"+clientConfig.getFunction()+"' taken from config file");
		}
	}

	/**
	 * No password is needed in ACL mode or when the user data file exists, because sendRequest
	 * switches to ACL when it finds that file. Otherwise precedence is the config, then the
	 * command line, then the environment, then a console prompt.
	 */
	private static void resolvePassword(SPClientConfig clientConfig, char[] password) {
		if (SPClientConfig.AUTH_ACL.equals(clientConfig.getAuthType())) {
			return;
		}
	
		File userDataFile = new File(installDir, clientConfig.getUserDataFilename());
		if (userDataFile.exists()) {
			if (log.isTraceEnabled()) {
				System.out.println("ud file: "+userDataFile.toString());
			}
			return;
		}
	
		if (clientConfig.getPassword() != null) {
			log.info("Password taken from config file");
		}
		else if (password == null) {
			String envPwd = System.getenv(clientConfig.getEnvCmdPrmPassword());
			if (StrTools.isNOE(envPwd)) {
				System.out.println("Enter password");
				password = System.console().readPassword();
				clientConfig.setPassword(password);
			}
			else {
				log.info("Password taken from environment variables");
				clientConfig.setPassword(envPwd.toCharArray());
			}
		}
		else {
			log.info("Password taken from command line parameters");
			clientConfig.setPassword(password);
		}
	}
}
