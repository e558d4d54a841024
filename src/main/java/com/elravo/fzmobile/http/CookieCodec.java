package com.elravo.fzmobile.http;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpCookie;

/**
 * Turns a cookie into a JSON string and back. The lifetime is kept as the time it ends, so a
 * cookie read back later has only the rest of its lifetime left.
 */
public class CookieCodec {
	private final HttpCookie cookie;

	public CookieCodec(HttpCookie cookie) {
		this.cookie = cookie;
	}

	public String encode() {
		try {
			JSONObject json = new JSONObject();
			json.put("name", cookie.getName());
			json.put("value", cookie.getValue());
			json.putOpt("domain", cookie.getDomain());
			json.putOpt("path", cookie.getPath());
			json.put("secure", cookie.getSecure());
			json.put("version", cookie.getVersion());
			if (cookie.getMaxAge() >= 0) {
				json.put("expires", System.currentTimeMillis() + cookie.getMaxAge() * 1000);
			}
			return json.toString();
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Returns null for a string that encode did not make.
	 */
	public static HttpCookie decode(String encoded) {
		try {
			JSONObject json = new JSONObject(encoded);
			HttpCookie cookie = new HttpCookie(json.getString("name"), json.getString("value"));
			if (json.has("domain")) {
				cookie.setDomain(json.getString("domain"));
			}
			if (json.has("path")) {
				cookie.setPath(json.getString("path"));
			}
			cookie.setSecure(json.getBoolean("secure"));
			cookie.setVersion(json.getInt("version"));
			if (json.has("expires")) {
				cookie.setMaxAge(Math.max(0, (json.getLong("expires") - System.currentTimeMillis()) / 1000));
			}
			return cookie;
		} catch (Exception e) {
			return null;
		}
	}
}
