/*
 * Marks setup or input errors that SPClient aborts on instead of retrying.
 */
package com.telnotix.kgs.sp.client;

@SuppressWarnings("serial")
public class ConfigException extends Exception {
	
	public ConfigException(String message) {
		super(message);
	}
}
