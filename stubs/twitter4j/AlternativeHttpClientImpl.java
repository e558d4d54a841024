// Stands in for the Twitter service behind the real twitter4j: twitter4j takes this class as its HTTP client when it is on
// the class path. It signs in a local user (request token, then access token for any verifier) and takes status updates
// without sending them, answering each with the status as Twitter would.
package twitter4j;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class AlternativeHttpClientImpl extends HttpClientBase {
	private static final long USER_ID = 1;
	private static final String SCREEN_NAME = "local_user";
	private static final AtomicLong lastStatusId = new AtomicLong(1000);

	public AlternativeHttpClientImpl(HttpClientConfiguration conf) {
		super(conf);
	}

	@Override
	HttpResponse handleRequest(HttpRequest req) throws TwitterException {
		String url = req.getURL();
		if (url.endsWith("oauth/request_token")) {
			return reply("oauth_token=" + token() + "&oauth_token_secret=" + token() + "&oauth_callback_confirmed=true");
		}
		if (url.endsWith("oauth/access_token")) {
			return reply("oauth_token=" + USER_ID + "-" + token() + "&oauth_token_secret=" + token()
					+ "&user_id=" + USER_ID + "&screen_name=" + SCREEN_NAME);
		}
		if (url.contains("statuses/update")) {
			// Any enabled authorization passes here, while real Twitter also checks the OAuth
			// signature; with none, the update fails with 401.
			if (req.getAuthorization() == null || !req.getAuthorization().isEnabled()) {
				throw new TwitterException("not signed in", null, 401);
			}
			return reply(status(parameter(req, "status")));
		}
		// Other endpoints fail with 404 instead of reaching Twitter.
		throw new TwitterException("not served by the stand-in: " + url, null, 404);
	}

	private static String token() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static String parameter(HttpRequest req, String name) {
		if (req.getParameters() != null) {
			for (HttpParameter p : req.getParameters()) {
				if (name.equals(p.getName())) {
					return p.getValue();
				}
			}
		}
		return "";
	}

	private static String status(String text) {
		String now = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).format(new Date());
		// Ids count up from 1001 within this process and are not ids that Twitter assigned.
		long id = lastStatusId.incrementAndGet();
		JSONObject user = new JSONObject();
		JSONObject json = new JSONObject();
		try {
			user.put("id", USER_ID);
			user.put("screen_name", SCREEN_NAME);
			user.put("name", SCREEN_NAME);
			user.put("created_at", now);
			json.put("id", id);
			json.put("id_str", String.valueOf(id));
			json.put("text", text);
			json.put("created_at", now);
			json.put("user", user);
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
		return json.toString();
	}

	private HttpResponse reply(final String body) {
		HttpResponse res = new HttpResponse(CONF) {
			@Override
			public String getResponseHeader(String name) {
				// No headers are given at all, unlike real Twitter replies, which carry rate-limit
				// headers.
				return null;
			}

			@Override
			public Map<String, List<String>> getResponseHeaderFields() {
				return Collections.emptyMap();
			}

			@Override
			public void disconnect() {
			}
		};
		res.statusCode = 200;
		try {
			res.is = new ByteArrayInputStream(body.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
		return res;
	}
}
