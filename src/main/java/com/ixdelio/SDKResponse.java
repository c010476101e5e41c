package com.ixdelio;

import java.util.Map;

/**
 * What native code receives as JSON: a status ("success" or "error") and string data.
 */
public class SDKResponse {
	public String status;
	/**
	 * Errors carry their text under the key "message".
	 */
	public Map<String,String> data;
}
