// Stands in for the game's servers: ep.php, stat.php, bank.php, blog.php, the statistics, content-pack,
// more-games, offer-wall and install endpoints, over http on 127.0.0.1:80 and https on :443.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameServer implements HttpHandler {
	/** The value of RequestManager.SALT: signs ep.php and stat.php requests and replies. */
	static final String SALT = "SALT_PLACEHOLDER";
	/** The value of moregames.RequestManager.DEFAULT_REQUEST_SALT. */
	static final String MORE_GAMES_SALT = "REQUEST_SALT_PLACEHOLDER";
	/** The value of Analytics.GISTAT_SECRET_KEY. */
	static final String STAT_SECRET = "YOUR_GISTAT_SECRET_KEY";
	/** The value of Analytics.OFFERWALL_SECRET_KEY. */
	static final String OFFERWALL_SECRET = "YOUR_OFFERWALL_SECRET_KEY";
	/** The value of BankWindow.products_new: one product family a money type. */
	private static final String[] PRODUCTS = { "com.elravo.mmandroid.coins", "com.elravo.mmandroid.gems", "com.elravo.mmandroid.silver" };
	private static final double[] PRICES = { 0.99, 1.99, 4.99, 9.99, 19.99, 49.99 };
	private static final int[] MONEY_PER_DOLLAR = { 1000, 10, 100 };
	/** The game this server serves, offered in the more-games list. */
	private static final String GAME_PACKAGE = "com.elravo.mmandroid";

	private static HttpServer http;
	private static HttpsServer https;
	private static ExecutorService pool;
	private static GameState state;

	private final GameState game;

	private GameServer(GameState game) {
		this.game = game;
	}

	/** Starts both listeners with a new, empty state; does nothing while they run. */
	public static synchronized void start() {
		if (http != null)
			return;
		GameState fresh = new GameState();
		GameServer handler = new GameServer(fresh);
		ExecutorService threads = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "gameserver");
				t.setDaemon(true);
				return t;
			}
		});
		try {
			HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("gameserver.http.port", 80)), 0);
			plain.createContext("/", handler);
			plain.setExecutor(threads);
			HttpsServer secure = null;
			File keys = new File(System.getProperty("gameserver.keystore", "target/gameserver.p12"));
			if (keys.isFile()) {
				secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("gameserver.https.port", 443)), 0);
				secure.setHttpsConfigurator(new HttpsConfigurator(sslContext(keys)));
				secure.createContext("/", handler);
				secure.setExecutor(threads);
			} else {
				System.err.println("gameserver: no key store at " + keys + ", https is not served");
			}
			plain.start();
			if (secure != null)
				secure.start();
			http = plain;
			https = secure;
			pool = threads;
			state = fresh;
		} catch (BindException e) {
			threads.shutdownNow();
			System.err.println("gameserver: port in use, another instance is taken to serve: " + e);
		} catch (Exception e) {
			threads.shutdownNow();
			throw new IllegalStateException("gameserver did not start", e);
		}
	}

	/** Stops the listeners; the state goes with them. */
	public static synchronized void stop() {
		if (http == null)
			return;
		http.stop(0);
		if (https != null)
			https.stop(0);
		pool.shutdownNow();
		http = null;
		https = null;
		pool = null;
		state = null;
	}

	/** Adds a present code that redeemCodeApply accepts once a device, for the given gems. */
	public static synchronized void addPresentCode(String code, int gems) {
		if (state != null)
			state.addPresentCode(code, gems);
	}

	/** An advertiser puts its game (a package name) on the offer wall, paying the given gems for its install. */
	public static synchronized void addOffer(String game, int gems) {
		if (state != null)
			state.addOffer(game, gems);
	}

	/** The advertiser reports its game installed: the devices shown its offer get the gems at their next offer list. */
	public static synchronized void offerInstalled(String game) throws Exception {
		if (state != null)
			state.offerInstalled(game);
	}

	/** The SponsorPay offer wall's callback for a completed offer: the gems go to the player with the next statistics' actions. */
	public static synchronized void advertReward(String userId, int gems) throws Exception {
		if (state != null)
			state.advertReward(userId, gems);
	}

	/** The server's operator asks every player to load a content pack again: the action goes with the next statistics' actions. */
	public static synchronized void reloadContentPack(String pack) throws Exception {
		if (state != null)
			state.reloadContentPack(pack);
	}

	/** The server's operator sends every player actions (a gift message, a bonus, experience): they go together with the next statistics' actions. */
	public static synchronized void sendActions(JSONObject... actions) {
		if (state != null)
			state.sendActions(actions);
	}

	private static SSLContext sslContext(File keys) throws Exception {
		char[] password = System.getProperty("gameserver.keystore.password", "gameserver").toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(keys);
		try {
			store.load(in, password);
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		int code = 200;
		String type = "text/plain; charset=UTF-8";
		byte[] reply;
		try {
			String path = exchange.getRequestURI().getPath();
			String rawQuery = exchange.getRequestURI().getRawQuery();
			String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
			synchronized (game) {
				if (path.equals("/ep.php") || path.equals("/stat.php")) {
					reply = text(signedAction(path.equals("/stat.php"), parseForm(rawQuery), parseForm(body)));
				} else if (path.equals("/bank.php")) {
					reply = text(bank());
				} else if (path.equals("/blog.php")) {
					type = "text/html; charset=UTF-8";
					reply = text(game.blog(first(parseForm(rawQuery), "locale")));
				} else if (path.equals("/stats.html")) {
					reply = text(metric(parseForm(rawQuery)));
				} else if (path.startsWith("/cont_bundle_cut/") && path.endsWith(".zip")
						&& path.substring(17, path.length() - 4).matches("[A-Za-z0-9_.-]+")) {
					type = "application/zip";
					reply = contentPack(path.substring(17, path.length() - 4));
				} else if (path.equals("/ourgames.php")) {
					reply = text(moreGames(body));
				} else if (path.startsWith("/icons/") && path.endsWith(".png")) {
					type = "image/png";
					reply = moreGamesIcon(path.substring(7, path.length() - 4), rawQuery);
				} else if (path.startsWith("/offer_icons/") && path.endsWith(".png")) {
					type = "image/png";
					reply = png(path.substring(13, path.length() - 4));
				} else if (path.equals("/di.php")) {
					reply = text(offerWall(rawQuery));
				} else if (path.equals("/install.php")) {
					reply = text("OK");
				} else {
					reply = null;
				}
			}
			if (reply == null) {
				code = 404;
				reply = text("not found");
			}
		} catch (SecurityException e) {
			code = 403;
			reply = text(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
			reply = text(e.toString());
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}

	/** ep.php and stat.php: checks the request's signature, runs the action, signs the reply. */
	private String signedAction(boolean stat, List<String[]> query, List<String[]> form) throws Exception {
		Map<String, String> fields = new HashMap<String, String>();
		for (String[] p : form)
			fields.put(p[0], p[1]);
		String action = fields.get("action");
		int rand = 0;
		try {
			rand = Integer.parseInt(fields.get("rand"));
		} catch (Exception e) {
			// a reply without the request's rand is refused by the client
		}
		JSONObject answer;
		String m = first(query, "m");
		if (action == null || (m != null && !m.equals(action))) {
			answer = GameState.fail(1, "unknown action");
		} else if (!signed(form)) {
			answer = GameState.fail(1, "bad signature");
		} else {
			try {
				answer = stat ? game.stat(action, fields) : game.ep(action, fields);
			} catch (Exception e) {
				answer = GameState.fail(1, "bad request: " + e.getMessage());
			}
		}
		answer.put("rand", rand);
		String json = ascii(answer.toString());
		return "json=" + json + "&hash=" + md5(json + SALT);
	}

	/** hash = md5(SALT + udid + imei + action + "&name=value" for each field after it + rand), as RequestManager.hashMD5 makes it. */
	private static boolean signed(List<String[]> form) throws Exception {
		String hash = null, udid = "", imei = "", rand = "";
		StringBuilder signedPart = null;
		for (String[] p : form) {
			if (signedPart != null) {
				signedPart.append('&').append(p[0]).append('=').append(URLEncoder.encode(p[1], "UTF-8"));
			} else if (p[0].equals("action")) {
				signedPart = new StringBuilder(p[1]);
			} else if (p[0].equals("hash")) {
				hash = p[1];
			} else if (p[0].equals("udid")) {
				udid = p[1];
			} else if (p[0].equals("imei")) {
				imei = p[1];
			} else if (p[0].equals("rand")) {
				rand = p[1];
			}
		}
		return hash != null && signedPart != null && hash.equals(md5(SALT + udid + imei + signedPart + rand));
	}

	/** The price list in the shape BankWindow.parseJSONWithBankPositions reads: 6 positions a money type. */
	private String bank() throws Exception {
		JSONArray data = new JSONArray();
		for (int type = 0; type < 3; type++) {
			for (int i = 0; i < 6; i++) {
				int money = (int) Math.round(PRICES[i] * MONEY_PER_DOLLAR[type]);
				JSONObject position = new JSONObject();
				position.put("id", type * 6 + i + 1);
				position.put("money_type", type + 1);
				position.put("cash", PRICES[i]);
				position.put("money", money);
				position.put("money_add", money * i * 5 / 100);
				position.put("sale", 0);
				position.put("best_deal", i == 5 ? 1 : 0);
				position.put("artikul_id", 0);
				position.put("inapp_name", PRODUCTS[type] + i);
				data.put(position);
			}
		}
		return "json=" + ascii(new JSONObject().put("data", data).toString());
	}

	/** The GIStat endpoint: s = md5 of the fields in case-insensitive key order, then the secret key. */
	private String metric(List<String[]> query) throws Exception {
		TreeMap<String, String> sorted = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		for (String[] p : query)
			sorted.put(p[0], p[1]);
		String s = sorted.remove("s");
		StringBuilder signedPart = new StringBuilder();
		for (Map.Entry<String, String> e : sorted.entrySet())
			signedPart.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
		if (s == null || !s.equals(md5(signedPart + STAT_SECRET)))
			throw new SecurityException("bad signature");
		return "OK";
	}

	/** A content pack: the folders and the room picture gfx/rooms/<pack>/<pack>_.png, as the built-in packs lay them out. */
	private byte[] contentPack(String pack) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		String dir = "gfx/rooms/" + pack + "/";
		for (String folder : new String[] { "gfx/", "gfx/rooms/", dir }) {
			zip.putNextEntry(new ZipEntry(folder));
			zip.closeEntry();
		}
		zip.putNextEntry(new ZipEntry(dir + pack + "_.png"));
		zip.write(png(pack));
		zip.closeEntry();
		zip.close();
		byte[] result = bytes.toByteArray();
		game.packs.put(pack, result.length);
		return result;
	}

	/** ourgames.php: hash = md5(salt + udid + imei + the text after "action=" + rand); reply hash first, rand as a string. */
	private String moreGames(String body) throws Exception {
		List<String[]> form = parseForm(body);
		int at = body.indexOf("&action=");
		if (at < 0 || !String.valueOf(first(form, "hash")).equals(md5(MORE_GAMES_SALT + first(form, "udid") + first(form, "imei") + body.substring(at + 8) + first(form, "rand"))))
			throw new SecurityException("bad signature");
		JSONArray data = new JSONArray();
		if (!GAME_PACKAGE.equals(first(form, "proj"))) {
			JSONObject app = new JSONObject();
			app.put("package", GAME_PACKAGE);
			app.put("name", GAME_PACKAGE.substring(GAME_PACKAGE.lastIndexOf('.') + 1));
			app.put("appUrl", "market://details?id=" + GAME_PACKAGE);
			app.put("latestBuild", game.latestVersion);
			app.put("iconUrl", "http://offers.example/icons/" + GAME_PACKAGE + ".png");
			data.put(app);
		}
		String json = ascii(new JSONObject().put("rand", String.valueOf(first(form, "rand"))).put("data", data).toString());
		return "hash=" + md5(json + MORE_GAMES_SALT) + "&json=" + json;
	}

	private byte[] moreGamesIcon(String pack, String rawQuery) throws Exception {
		String query = rawQuery == null ? "" : rawQuery;
		List<String[]> form = parseForm(query);
		int at = query.indexOf("&action=");
		if (at < 0 || !String.valueOf(first(form, "hash")).equals(md5(MORE_GAMES_SALT + first(form, "udid") + first(form, "imei") + query.substring(at + 8) + first(form, "rand"))))
			throw new SecurityException("bad signature");
		return png(pack);
	}

	/**
	 * di.php, whose query values come unencoded: hash = md5 of appId:appVer:country:andID:lang:devName:os:devType:flags,
	 * the secret key and rand. Offers and events are answered "hash=<md5(json + key)>&json=<json>".
	 */
	private String offerWall(String rawQuery) throws Exception {
		Map<String, String> q = new HashMap<String, String>();
		for (String part : String.valueOf(rawQuery).split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0)
				q.put(part.substring(0, eq), part.substring(eq + 1));
		}
		String expected = md5(q.get("appId") + ":" + q.get("appVer") + ":" + q.get("country") + ":" + q.get("andID") + ":" + q.get("lang") + ":"
				+ q.get("devName") + ":" + q.get("os") + ":" + q.get("devType") + ":" + q.get("flags") + ":" + OFFERWALL_SECRET + ":" + q.get("rand"));
		if (!expected.equals(q.get("hash")))
			throw new SecurityException("bad signature");
		String json;
		if ("events".equals(q.get("action"))) {
			JSONArray items = new JSONArray(URLDecoder.decode(String.valueOf(q.get("items")), "UTF-8"));
			json = new JSONObject().put("accepted", items.length()).toString();
		} else if ("offer".equals(q.get("action"))) {
			json = game.offerWall(q.get("udid")).toString();
		} else {
			return null;
		}
		json = ascii(json);
		return "hash=" + md5(json + OFFERWALL_SECRET) + "&json=" + json;
	}

	/** A small solid picture, its colour taken from the name. */
	private static byte[] png(String name) throws IOException {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 64; x++)
				image.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** Name and value pairs of a form or query, in order, decoded. */
	static List<String[]> parseForm(String text) throws Exception {
		List<String[]> pairs = new ArrayList<String[]>();
		if (text == null || text.length() == 0)
			return pairs;
		for (String part : text.split("&")) {
			if (part.length() == 0)
				continue;
			int eq = part.indexOf('=');
			String name = eq < 0 ? part : part.substring(0, eq);
			String value = eq < 0 ? "" : part.substring(eq + 1);
			pairs.add(new String[] { URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8") });
		}
		return pairs;
	}

	private static String first(List<String[]> pairs, String name) {
		for (String[] p : pairs)
			if (p[0].equals(name))
				return p[1];
		return null;
	}

	/** Keeps the JSON on one line of ASCII with no raw '&', since the client splits the body on '&' and hashes platform bytes. */
	static String ascii(String json) {
		StringBuilder out = new StringBuilder(json.length());
		for (int i = 0; i < json.length(); i++) {
			char c = json.charAt(i);
			if (c == '&' || c > 126)
				out.append(String.format("\\u%04x", (int) c));
			else
				out.append(c);
		}
		return out.toString();
	}

	static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] text(String s) {
		return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
