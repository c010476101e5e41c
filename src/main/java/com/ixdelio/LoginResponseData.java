package com.ixdelio;

import java.util.HashMap;
import java.util.Map;

/**
 * The data of a successful login; Gson leaves out the entries a strategy did not set.
 */
public class LoginResponseData {
	public String uid;
	public String token;
	public String expires;
	public String user_id;
	public String provider_id;

	/**
	 * Every key is always present; a field never set goes in with a null value.
	 */
	public Map<String,String> toMap() {
		Map<String,String> data = new HashMap<String, String>();
		data.put("uid", uid);
		data.put("token", token);
		data.put("expires", expires);
		data.put("user_id", user_id);
		data.put("provider_id", provider_id);
		return data;
	}
}
