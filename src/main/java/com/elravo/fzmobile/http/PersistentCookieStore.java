/*
 * Keeps HTTP cookies in an in-memory map from a normalized URI to a set of cookies, and mirrors
 * each cookie into a private SharedPreferences file. Each entry is keyed by the URI string, "|"
 * and the cookie name, and its value is written by CookieCodec. The constructor reloads the map
 * from that file, so cookies persist across restarts. add replaces any cookie of the same name
 * under the normalized URI. get matches stored URIs by host suffix and path prefix, and removes
 * expired cookies from memory and preferences as it finds them. Public methods are synchronized on
 * the store, and preference writes use apply, which saves in the background.
 */
package com.elravo.fzmobile.http;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * PersistentCookieStore implements the CookieStore interface, and persists
 * cookies to SharedPreferences.
 */

public class PersistentCookieStore implements CookieStore {
	private final static Logger logger = Logger.getLogger("PersistentCookieStore");
	private static final String PREFS_NAME = "FunzayCookieStore";
	/**
	 * Keys are split at the first "|" only, so the URI text must not contain it. Any later "|"
	 * stays in the name part.
	 */
	private static final String SEPARATOR = "|"; //Could be anything that doesn't appear in cookie name

	// In memory
	private Map<URI, Set<HttpCookie>> cookies;


	// Persistent

	private SharedPreferences prefs;
		
	public PersistentCookieStore(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		loadCookies();
	}

	private void loadCookies() {
		// Entries whose URI fails to parse are logged and skipped. An entry whose value decodes to
		// null still creates an empty set for its URI, so getURIs lists that URI.
		cookies = new HashMap<URI, Set<HttpCookie>>();
		final Map<String, ?> prefsMap = prefs.getAll();
		for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
			String[] parts = entry.getKey().split("\\" + SEPARATOR, 2);
			try {
				final URI uri = new URI(parts[0]);
				final HttpCookie cookie = CookieCodec.decode((String)entry.getValue());
				Set cookies = this.cookies.get(uri);
				if (cookies == null) {
					cookies = new HashSet();
					this.cookies.put(uri, cookies);
				}
				if (cookie != null) {
					cookies.add(cookie);
				}
			} catch (URISyntaxException e) {
				logger.log(Level.SEVERE, "Failed to decode uri forom persistent cookie", e);
			}
		}
	}

	private static URI normalizeUri(URI uri, HttpCookie cookie) {
		String domain = cookie.getDomain() != null ? cookie.getDomain() : uri.getHost();
		if (domain != null) {
			if (domain.charAt(0) == '.') {
				domain = domain.substring(1);
			}
			try {
				uri = new URI(uri.getScheme() == null ? "http" : uri.getScheme(),
				              domain,
				              cookie.getPath() == null ? "/" : cookie.getPath(),
				              null);
			} catch (URISyntaxException e) {
				logger.log(Level.SEVERE, "Failed to get uri forom persistent cookie", e);
			}
		}
		return uri;
	}
	
	private void persistCookie(URI uri, HttpCookie cookie) {
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString(uri.toString() + SEPARATOR + cookie.getName(), new CookieCodec(cookie).encode());
		editor.apply();
	}


	@Override
	public synchronized void add(URI uri, HttpCookie cookie) {
		uri = normalizeUri(uri, cookie);

		// add / replace cookies
		Set cookies = this.cookies.get(uri);
		if (cookies == null) {
			cookies = new HashSet();

			this.cookies.put(uri, cookies);
		} else {
			// Same-named cookies are removed explicitly because HttpCookie.equals also compares
			// domain and path. Without this, ".example.com" and "example.com" versions could both
			// sit under one normalized URI.
			for (Iterator<HttpCookie> it = cookies.iterator(); it.hasNext(); ) {
				if (it.next().getName().equals(cookie.getName())) {
					it.remove();
				}
			}
		}

		cookies.add(cookie);

		persistCookie(uri, cookie);
	}

	private List<HttpCookie> cookiesFor(URI uri) {
		List<HttpCookie> cookies = new ArrayList<HttpCookie>();

		// get cookies associated with given URI. If none, returns an empty list
		
		for (URI storedUri : this.cookies.keySet()) {
			if (domainMatches(storedUri.getHost(), uri.getHost())) {
				if (pathMatches(storedUri.getPath(), uri.getPath())) {
					cookies.addAll(this.cookies.get(storedUri));
				}
			}
		}

		if (!cookies.isEmpty()) {
			// Check for expired cookies
			List<HttpCookie> expired = new ArrayList<HttpCookie>();
			for (Iterator<HttpCookie> it = cookies.iterator(); it.hasNext(); ) {
				HttpCookie cookie = it.next();
				if (cookie.hasExpired()) {
					expired.add(cookie);
					it.remove();
				}
			}
			if (!expired.isEmpty()) {
				removeExpired(expired);
			}
		}

		return cookies;
	}

	private boolean domainMatches(String domain, String host) {
		return host.equals(domain) || host.endsWith("." + domain);
	}

	/**
	 * A stored path of "/app" matches "/app" and "/app/x" but not "/application". A stored path of
	 * "/app/" matches anything that starts with "/app/".
	 */
	private boolean pathMatches(String path, String pathToMatch) {
		return pathToMatch.equals(path) ||
				(pathToMatch.startsWith(path) && path.endsWith("/")) ||
				(pathToMatch.startsWith(path) && pathToMatch.substring(path.length()).charAt(0) == '/');
	}

	private void removeExpired(List<HttpCookie> expired) {

		final SharedPreferences.Editor editor = prefs.edit();

		for (Map.Entry<URI, Set<HttpCookie>> entry : cookies.entrySet()) {
			for (Iterator<HttpCookie> it = entry.getValue().iterator(); it.hasNext(); ) {
				HttpCookie cookie = it.next();
				// expired.contains uses HttpCookie.equals, so an equal cookie under another URI is
				// also deleted, but only if it has expired too.
				if (cookie.hasExpired() && expired.contains(cookie)) {
					it.remove();
					editor.remove(entry.getKey().toString() + SEPARATOR + cookie.getName());
				}
			}
		}

		editor.apply();
	}

	@Override
	public synchronized List<HttpCookie> get(URI uri) {
		return cookiesFor(uri);
	}

	@Override
	public synchronized List<HttpCookie> getCookies() {
		// Expired cookies are filtered out here but not deleted.
		List<HttpCookie> rt = new ArrayList<HttpCookie>();
		for (Set<HttpCookie> stored : cookies.values()) {
			for (HttpCookie cookie : stored) {
				if (!cookie.hasExpired()) {
					rt.add(cookie);
				}
			}
		}

		return rt;
	}

	@Override
	public synchronized List<URI> getURIs() {
		return new ArrayList<URI>(cookies.keySet());
	}

	@Override
	public synchronized boolean remove(URI uri, HttpCookie cookie) {
		boolean removed = false;

		// The URI is looked up as given, without normalizing, so it must be in stored form, such
		// as one returned by getURIs.
		Set cookies = this.cookies.get(uri);
		if (cookies != null && cookies.remove(cookie)) {
			removed = true;
		}

		if (removed) {
			removeCookie(uri, cookie);
		}
		return removed;
	}

	private void removeCookie(URI uri, HttpCookie cookie) {

		final SharedPreferences.Editor editor = prefs.edit();

		editor.remove(uri.toString() + SEPARATOR + cookie.getName());

		editor.apply();

	}

	@Override
	public synchronized boolean removeAll() {
		cookies.clear();
		clearPrefs();
		// Returns true even when the store was already empty.
		return true;
	}

	private void clearPrefs() {
		prefs.edit().clear().apply();
	}
	
	
}
