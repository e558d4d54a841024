// Stands in for the game server's data and rules: devices and registered players, saves, friends,
// gifts, wall messages, boss fights, tops and codes, kept in memory while the stand-in runs.
package gameserver;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GameState {
	private static final int MAX_FULL_SAVES = 10;
	private static final int COMMUNITY_SIZE = 20;
	private static final int COMMUNITY_TIME = 600;
	private static final long ACTIVE_TIME = 3 * 86400;
	private static final long WEEK = 7 * 86400;
	/** Unix time 0 was a Thursday; weeks start on Monday. */
	private static final long WEEK_START = 4 * 86400;
	private static final int REFERRAL_GEMS = 5;
	private static final int BOSS_HP = 1000;
	private static final int BOSS_TTL = 3 * 86400;
	private static final int BOSS_HITS_PER_DAY = 10;
	private static final int BOSS_KILL_PRICE = 10;
	private static final int BOSS_USERS_MAX = 10;
	private static final String[][] BOARDS = { { "exp", "exp" }, { "quests", "questsCompleted" }, { "collections", "collectionsCharged" }, { "monsters", "monstersKilled" } };
	private static final Map<String, int[]> BONUSES = new HashMap<String, int[]>();
	static {
		// money type (1 coins, 2 gems), amount, and whether it is given once (0), once a day (1) or at each asking (2: the client pays AppRate only on its one rating)
		BONUSES.put("SocialRegister", new int[] { 2, 5, 0 });
		BONUSES.put("AppRate", new int[] { 1, 500, 2 });
		BONUSES.put("SocialPost", new int[] { 1, 100, 1 });
	}
	/** blog.php's texts in the game's languages: the title, the running exchange until its end, an offer wall game and its diamonds. */
	private static final Map<String, String[]> NEWS = new HashMap<String, String[]>();
	static {
		NEWS.put("en", new String[] { "News", "The exchange is open until %s: 5 planks for a rope, 1000 coins for 5 diamonds.", "Install %s and get %d diamonds." });
		NEWS.put("de", new String[] { "Neuigkeiten", "Der Tausch ist bis %s geöffnet: 5 Bretter für ein Seil, 1000 Münzen für 5 Diamanten.", "Installiere %s und erhalte %d Diamanten." });
		NEWS.put("es", new String[] { "Noticias", "El intercambio está abierto hasta el %s: 5 tablas por una cuerda, 1000 monedas por 5 diamantes.", "Instala %s y recibe %d diamantes." });
		NEWS.put("fr", new String[] { "Actualités", "L'échange est ouvert jusqu'au %s : 5 planches pour une corde, 1000 pièces pour 5 diamants.", "Installez %s et recevez %d diamants." });
		NEWS.put("it", new String[] { "Notizie", "Lo scambio è aperto fino al %s: 5 assi per una corda, 1000 monete per 5 diamanti.", "Installa %s e ricevi %d diamanti." });
		NEWS.put("ru", new String[] { "Новости", "Обмен открыт до %s: 5 досок за верёвку, 1000 монет за 5 алмазов.", "Установите %s и получите алмазы: %d." });
	}
	/** The ad networks the game may show, as AdManager.parseAdvert reads them: 2 AdColony videos, 4 the SponsorPay offer wall. */
	private static final int ADVERT = 2 | 4;
	private static final long EXCHANGE_TIME = 7 * 86400;

	static class Device {
		final String udid;
		Player player;
		String apid = "";
		final List<Save> saves = new ArrayList<Save>();
		final Set<String> bonuses = new HashSet<String>();
		final Set<String> usedCodes = new HashSet<String>();
		boolean offersSent;

		Device(String udid) {
			this.udid = udid;
		}
	}

	static class Save {
		long date;
		JSONObject item;
		String json;
	}

	static class Player {
		final int uid;
		String nick = "", company = "";
		int avatar, profession, referredBy;
		long seen, wallRead;
		String shortSave;
		final Map<String, String> stats = new HashMap<String, String>();
		final Map<Integer, Integer> relations = new LinkedHashMap<Integer, Integer>();
		final Set<Integer> blackList = new LinkedHashSet<Integer>();
		final Set<String> fbFriends = new HashSet<String>();
		final List<String> wakeUps = new ArrayList<String>();
		final List<JSONObject> actions = new ArrayList<JSONObject>();
		final Map<String, long[]> weekly = new HashMap<String, long[]>();

		Player(int uid) {
			this.uid = uid;
		}
	}

	static class Gift {
		int id, from, to, code;
		long ctime;
		boolean committed, delivered;
	}

	static class Message {
		int id, owner, poster, type, code, bossId, tbossId, active = 1;
		String text = "";
		long ctime;
	}

	static class Boss {
		int id, tboss, owner, hp, status = 1;
		long ctime, dtime;
		final Map<Integer, Fighter> users = new LinkedHashMap<Integer, Fighter>();
	}

	static class Fighter {
		int hits, status = 1, hitDayCnt;
		long ctime, dtime, day;
	}

	static class Invite {
		int id, bossId, owner;
		boolean premium;
		long ctime;
	}

	static class Help {
		int id, from, to, type, object;
		long ctime;
	}

	private final Map<String, Device> devices = new HashMap<String, Device>();
	private final Map<Integer, Player> players = new LinkedHashMap<Integer, Player>();
	private final Map<Integer, Gift> gifts = new LinkedHashMap<Integer, Gift>();
	private final Map<Integer, Message> wall = new LinkedHashMap<Integer, Message>();
	private final Map<Integer, Boss> bosses = new LinkedHashMap<Integer, Boss>();
	private final Map<Integer, Invite> invites = new LinkedHashMap<Integer, Invite>();
	private final List<Help> helps = new ArrayList<Help>();
	private final Map<String, Integer> presentCodes = new HashMap<String, Integer>();
	/** The exchange runs from the server's start. */
	private final long exchangeStart = now();
	/** The offer wall: its offers (another game and the gems its install pays), the devices shown each, the gems owed a device. */
	private final Map<String, Integer> offers = new LinkedHashMap<String, Integer>();
	private final Map<String, Set<String>> offerShownTo = new HashMap<String, Set<String>>();
	private final Map<String, List<JSONObject>> offerMoney = new HashMap<String, List<JSONObject>>();
	final Map<String, Integer> packs = new LinkedHashMap<String, Integer>();
	int latestVersion = 1;
	private int lastId;

	void addPresentCode(String code, int gems) {
		presentCodes.put(code, gems);
	}

	static JSONObject fail(int error, String msg) {
		try {
			return new JSONObject().put("error", error).put("msg", msg);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject ok(Object data) throws JSONException {
		return new JSONObject().put("error", 0).put("data", data);
	}

	private static JSONObject obj(Object... pairs) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < pairs.length; i += 2)
			o.put((String) pairs[i], pairs[i + 1]);
		return o;
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static int num(Map<String, String> f, String name) {
		try {
			return Integer.parseInt(f.get(name).trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private static String str(Map<String, String> f, String name) {
		String v = f.get(name);
		return v == null ? "" : v;
	}

	private static long stat(Player p, String name) {
		try {
			return Long.parseLong(p.stats.get(name));
		} catch (Exception e) {
			return 0;
		}
	}

	private Device device(String udid) {
		String key = udid == null ? "" : udid;
		Device d = devices.get(key);
		if (d == null) {
			d = new Device(key);
			devices.put(key, d);
		}
		return d;
	}

	/** stat.php: statrequest and crashReport hand out the player's waiting actions; statrequest also the running exchange. */
	JSONObject stat(String action, Map<String, String> f) throws JSONException {
		Device d = device(f.get("udid"));
		noteVersion(f);
		if (!action.equals("statrequest") && !action.equals("crashReport"))
			return fail(1, "unknown action");
		JSONArray actions = new JSONArray();
		if (action.equals("statrequest") && now() < exchangeStart + EXCHANGE_TIME)
			actions.put(obj("action", "exchanges", "exchanges", obj("1", exchange())));
		if (d.player != null) {
			d.player.seen = now();
			for (JSONObject a : d.player.actions)
				actions.put(a);
			d.player.actions.clear();
		}
		if (!d.offersSent) {
			d.offersSent = true;
			actions.put(obj("action", "inapps", "inapps", offers()));
		}
		return new JSONObject().put("data", obj("actions", actions, "advert", ADVERT));
	}

	/** The running exchange, as ExchangeData reads it: 5 planks for a rope, 3 times an hour apart; 1000 coins for 5 diamonds, once a day. */
	private JSONObject exchange() throws JSONException {
		JSONObject info = obj("id", 1, "map_object_active_id", 0, "map_object_passive_id", 0, "ctime", exchangeStart, "ftime", exchangeStart + EXCHANGE_TIME);
		JSONObject items = obj("1", exchangeItem(1, 1, 951, 952, 5, 1, 3, 3600), "2", exchangeItem(2, 2, 1000, 5, 0, 0, 1, 86400));
		return obj("info", info, "items", items);
	}

	private static JSONObject exchangeItem(int id, int type, int value1, int value2, int value3, int value4, int count, int wait) throws JSONException {
		return obj("id", id, "exchange_id", 1, "exchange_type", type, "value1", value1, "value2", value2, "value3", value3, "value4", value4,
				"exchange_cnt", count, "time_wait", wait, "price_speedup", 1, "bonus_id", 0, "active", 1);
	}

	/** blog.php: a plain news page in the player's language, or English, of the running exchange and the offer wall's offers. */
	String blog(String locale) {
		String[] t = NEWS.containsKey(locale) ? NEWS.get(locale) : NEWS.get("en");
		StringBuilder page = new StringBuilder("<html><body style=\"color:#FFFFFF\"><h1>" + t[0] + "</h1>");
		if (now() < exchangeStart + EXCHANGE_TIME)
			page.append("<p>").append(String.format(t[1], String.format("%tF", (exchangeStart + EXCHANGE_TIME) * 1000))).append("</p>");
		for (Map.Entry<String, Integer> o : offers.entrySet())
			page.append("<p>").append(String.format(t[2], o.getKey(), o.getValue())).append("</p>");
		return page.append("</body></html>").toString();
	}

	/** An advertiser puts its game on the offer wall, paying the given gems for its install. */
	void addOffer(String game, int gems) {
		offers.put(game, gems);
		offerShownTo.put(game, new HashSet<String>());
	}

	/** The advertiser reports its game installed: each device that was shown the offer is owed its gems, once. */
	void offerInstalled(String game) throws JSONException {
		for (String device : offerShownTo.get(game)) {
			if (!offerMoney.containsKey(device))
				offerMoney.put(device, new ArrayList<JSONObject>());
			offerMoney.get(device).add(obj("transactionId", game + ":" + device, "gameId", game, "money", offers.get(game)));
		}
		offerShownTo.get(game).clear();
	}

	/** di.php's offer list for a device: the offers, and the gems owed it, each debt handed out once. */
	JSONObject offerWall(String device) throws JSONException {
		JSONArray list = new JSONArray();
		for (Map.Entry<String, Integer> o : offers.entrySet()) {
			offerShownTo.get(o.getKey()).add(device);
			list.put(obj("name", o.getKey(), "cost", "Free", "appURL", "market://details?id=" + o.getKey(), "iconURL", "http://service.example/offer_icons/" + o.getKey() + ".png",
					"description", "Install the game and open it once.", "amount", o.getValue(), "maxTimesToDisplay", 1, "terms", "The diamonds come when the game is opened.",
					"windowTitle", "Free diamonds", "buttonText", "Install"));
		}
		List<JSONObject> owed = offerMoney.remove(device);
		return obj("offer", list, "money", new JSONArray(owed == null ? new ArrayList<JSONObject>() : owed));
	}

	/** The SponsorPay offer wall's callback: the player of the device its user id names (guid_udid_imei) gets the gems as advert money. */
	void advertReward(String userId, int gems) throws JSONException {
		for (Device d : devices.values())
			if (d.player != null && ("_" + userId + "_").contains("_" + d.udid + "_"))
				d.player.actions.add(obj("action", "addMoney", "bonusType", 2, "bonusValue", gems, "advert", 1));
	}

	/** Every player gets reloadContentPack for the pack, as ContentManager reads it. */
	void reloadContentPack(String pack) throws JSONException {
		for (Player p : players.values())
			p.actions.add(obj("action", "reloadContentPack", "pack", pack));
	}

	/** Every player gets the actions together; the lock keeps them out of a statistics reply being made. */
	synchronized void sendActions(JSONObject... actions) {
		for (Player p : players.values())
			for (JSONObject a : actions)
				p.actions.add(a);
	}

	/** The in-app offers InAppPurchaseData reads: an energy, a prerequisite, a sale (from level 10), a dragon (for a week), a bonus pack and a pay-convert offer, each shown whenever the game asks. */
	private static JSONArray offers() throws JSONException {
		Object[][] rows = {
			// type_id, name, price, level, img_artikul_id, bonus_id, currency_type, currency_value, lang_id, end_date
			{ 2, "com.elravo.mmandroid.energetic", 11.99, 1, 301, 30, 0, 0, "", 0 },
			{ 1, "com.elravo.mmandroid.roomreq1", 2.99, 1, 301, 30, 0, 0, "", 0 },
			{ 3, "com.elravo.mmandroid.level1", 4.99, 10, 301, 30, 1, 10000, "", 0 },
			{ 5, "com.elravo.mmandroid.dragon", 4.99, 1, 301, 53, 2, 10, "3600,86400,5", now() + 7 * 86400 },
			{ 4, "com.elravo.mmandroid.inapp1", 1.99, 1, 301, 160, 0, 0, "", 0 },
			{ 6, "com.elravo.mmandroid.convert1", 0.99, 1, 301, 161, 0, 0, "", 0 },
		};
		JSONArray offers = new JSONArray();
		for (Object[] r : rows)
			offers.put(obj("type_id", r[0], "name", r[1], "price", r[2], "active", 1, "active_time", 3600, "level", r[3],
					"img_artikul_id", r[4], "artikul_id", r[4], "bonus_id", r[5], "period_time", 3600, "chance", 100,
					"currency_type", r[6], "currency_value", r[7], "sale", 50, "floor_id", 2, "lang_id", r[8], "end_date", r[9]));
		return offers;
	}

	private void noteVersion(Map<String, String> f) {
		latestVersion = Math.max(latestVersion, num(f, "version"));
	}

	/** ep.php: one case an action of NetworkProtocol. */
	JSONObject ep(String action, Map<String, String> f) throws Exception {
		Device d = device(f.get("udid"));
		noteVersion(f);
		Player me = d.player;
		long now = now();
		if (me != null)
			me.seen = now;
		if (action.equals("register")) {
			if (me == null) {
				me = new Player(++lastId);
				me.seen = now;
				players.put(me.uid, me);
				d.player = me;
			}
			me.nick = str(f, "userNick");
			me.company = str(f, "companyName");
			me.avatar = num(f, "avatarId");
			me.profession = num(f, "professionId");
			return ok(obj("uid", me.uid));
		}
		if (action.equals("userFullInfoSave"))
			return fullSave(d, f, now);
		if (action.equals("userFullInfoList")) {
			JSONArray list = new JSONArray();
			for (Save s : d.saves)
				list.put(s.item);
			return ok(list);
		}
		if (action.equals("userFullInfoGet")) {
			for (Save s : d.saves)
				if (String.valueOf(s.date).equals(f.get("date")))
					return ok(new JSONObject(s.json));
			return fail(1, "save not found");
		}
		if (action.equals("moveSocialInfo")) {
			Device source = devices.get(f.get("udid_source"));
			if (source == null || source.player == null)
				return fail(1, "nothing to move");
			d.player = source.player;
			source.player = null;
			return ok(obj("uid", d.player.uid));
		}
		if (action.equals("staticAndroid")) {
			JSONArray list = new JSONArray(URLDecoder.decode(str(f, "data"), "UTF-8"));
			JSONArray accepted = new JSONArray();
			for (int i = 0; i < list.length(); i++) {
				JSONObject purchase = list.getJSONObject(i);
				if (purchase.optString("orderId").length() > 0)
					accepted.put(purchase.getString("orderId"));
			}
			return ok(obj("accepted", accepted));
		}
		if (action.equals("getApid")) {
			d.apid = str(f, "apid");
			return ok(obj("apid", d.apid));
		}
		if (action.equals("getBonus"))
			return bonus(d, str(f, "bonus"), now);
		if (action.equals("redeemCodeApply")) {
			Integer gems = presentCodes.get(str(f, "code"));
			if (gems == null)
				return fail(1, "code not found");
			if (!d.usedCodes.add(str(f, "code")))
				return fail(1, "code already used");
			return ok(obj("actions", new JSONArray().put(addMoney(2, gems))));
		}
		if (action.equals("getStatus")) {
			int newPosts = 0, posted = 0, asked = 0, waiting = 0;
			if (me != null) {
				for (Message m : wall.values())
					if (m.owner == me.uid) {
						posted++;
						if (m.poster != me.uid && m.ctime >= me.wallRead)
							newPosts++;
					}
				for (int r : me.relations.values())
					if (r == 3)
						asked++;
				for (Gift g : gifts.values())
					if (g.to == me.uid && g.committed && !g.delivered)
						waiting++;
			}
			return ok(obj("newPosts", newPosts, "posts", posted, "invites", asked, "gifts", waiting,
					"rating", me == null ? 0 : stat(me, "friendliness"), "blogDate", 0));
		}
		if (action.equals("getAppInfo")) {
			JSONArray list = new JSONArray();
			for (Map.Entry<String, Integer> p : packs.entrySet())
				list.put(obj("pack", p.getKey(), "size", String.valueOf(p.getValue())));
			return ok(list);
		}
		if (action.equals("sendEvents")) {
			return ok(obj("accepted", new JSONArray(str(f, "json")).length()));
		}
		if (action.equals("getLanguage"))
			return new JSONObject().put("error", 0);
		if (action.equals("paymentValidate"))
			return fail(1, "payment not validated");
		if (action.equals("fbWeeklyResult"))
			return fbWeekly(now);
		if (me == null)
			return fail(1, "not registered");
		return player(action, f, d, me, now);
	}

	/** The actions that need a registered player. */
	private JSONObject player(String action, Map<String, String> f, Device d, Player me, long now) throws Exception {
		if (action.equals("userShortInfoSave")) {
			new JSONObject(str(f, "json")).getInt("upsz");
			me.shortSave = str(f, "json");
			return ok(obj("time", now));
		}
		if (action.equals("userShortInfoGet")) {
			JSONArray list = new JSONArray();
			for (String id : str(f, "userIds").split(":")) {
				Player p = players.get(parse(id));
				if (p != null && p.shortSave != null)
					list.put(obj("uid", p.uid, "data", p.shortSave));
			}
			return list.length() == 0 ? fail(1, "no info for these users") : ok(list);
		}
		if (action.equals("sync")) {
			for (String key : new String[] { "exp", "level", "totalMoney", "money", "friendliness", "roomsOpened", "roomsTotal", "questsCompleted",
					"monstersKilled", "collectionsCharged", "expEnlightenment", "levelEnlightenment", "silver", "inactiveTime", "fbid", "fb_name",
					"fb_gender", "fb_birth", "app_user_id", "advertising_id", "referrer" })
				if (f.containsKey(key))
					me.stats.put(key, f.get(key));
			long week = week(now);
			for (String[] board : BOARDS) {
				long value = stat(me, board[1]);
				long[] w = me.weekly.get(board[0] + ":" + week);
				if (w == null)
					me.weekly.put(board[0] + ":" + week, new long[] { value, value });
				else
					w[1] = value;
			}
			return ok(obj("time", now));
		}
		if (action.equals("dailySync")) {
			if (!str(f, "type").equals("friendsFB"))
				return fail(1, "unknown type");
			JSONArray list = new JSONArray(str(f, "data"));
			me.fbFriends.clear();
			for (int i = 0; i < list.length(); i++) {
				JSONObject friend = list.optJSONObject(i);
				me.fbFriends.add(friend != null ? friend.optString("id") : list.optString(i));
			}
			return ok(obj("time", now, "friends", me.fbFriends.size()));
		}
		if (action.equals("friendList")) {
			JSONArray list = new JSONArray();
			for (Map.Entry<Integer, Integer> r : me.relations.entrySet()) {
				Player p = players.get(r.getKey());
				JSONObject o = obj("uid", p.uid, "exp", stat(p, "exp"), "money", stat(p, "totalMoney"), "friendliness", stat(p, "friendliness"),
						"companyName", p.company, "userNick", p.nick, "avatarId", p.avatar, "status", r.getValue(), "professionId", p.profession);
				if (now - p.seen < ACTIVE_TIME)
					o.put("active", 1);
				list.put(o);
			}
			return ok(list);
		}
		if (action.equals("communityUserList")) {
			List<Player> others = new ArrayList<Player>();
			for (Player p : players.values())
				if (p != me && !me.relations.containsKey(p.uid) && !me.blackList.contains(p.uid) && !p.blackList.contains(me.uid))
					others.add(p);
			Collections.sort(others, new Comparator<Player>() {
				@Override
				public int compare(Player a, Player b) {
					return Long.compare(b.seen, a.seen);
				}
			});
			JSONArray list = new JSONArray();
			for (Player p : others.subList(0, Math.min(COMMUNITY_SIZE, others.size())))
				list.put(obj("uid", p.uid, "exp", stat(p, "exp"), "level", stat(p, "level"), "totalMoney", stat(p, "totalMoney"),
						"companyName", p.company, "rating", stat(p, "friendliness"), "avatarId", p.avatar));
			return ok(obj("time", COMMUNITY_TIME, "community", list));
		}
		if (action.equals("communityFriendAdd")) {
			Player p = players.get(num(f, "userId"));
			if (p == null || p == me)
				return fail(1, "user not found");
			Integer mine = me.relations.get(p.uid);
			if (mine != null && mine == 1)
				return fail(1, "already friends");
			if (p.blackList.contains(me.uid))
				return fail(11000, "black list");
			if (mine != null && mine == 3) {
				me.relations.put(p.uid, 1);
				p.relations.put(me.uid, 1);
			} else {
				me.relations.put(p.uid, 2);
				p.relations.put(me.uid, 3);
			}
			return ok(obj("userId", p.uid, "userNick", p.nick, "companyName", p.company, "avatarId", p.avatar, "exp", stat(p, "exp"),
					"level", stat(p, "level"), "totalMoney", stat(p, "totalMoney")));
		}
		if (action.equals("friendRequestAnswer")) {
			Player p = players.get(num(f, "friendId"));
			if (p == null || !Integer.valueOf(3).equals(me.relations.get(p.uid)))
				return fail(1, "no such request");
			boolean accept = str(f, "answer").equals("1");
			if (accept) {
				me.relations.put(p.uid, 1);
				p.relations.put(me.uid, 1);
			} else {
				me.relations.remove(p.uid);
				p.relations.remove(me.uid);
			}
			return ok(obj("friendId", p.uid, "status", accept ? 1 : 0));
		}
		if (action.equals("friendRemove")) {
			Player p = players.get(num(f, "friendId"));
			if (p == null || me.relations.remove(p.uid) == null)
				return fail(1, "not a friend");
			p.relations.remove(me.uid);
			return new JSONObject().put("error", 0);
		}
		if (action.equals("wakeUpFriend")) {
			Player p = players.get(num(f, "friendId"));
			if (p == null || !Integer.valueOf(1).equals(me.relations.get(p.uid)))
				return fail(1, "not a friend");
			p.wakeUps.add(me.nick.length() > 0 ? me.nick : me.company);
			return ok(obj("friendId", p.uid));
		}
		if (action.equals("getMessages")) {
			if (!str(f, "type").equals("checkWakeUps"))
				return fail(1, "unknown type");
			JSONArray list = new JSONArray();
			for (String name : me.wakeUps)
				list.put(new JSONArray().put(name));
			me.wakeUps.clear();
			return ok(obj("message_list", list));
		}
		if (action.equals("giftAdd")) {
			Player p = players.get(num(f, "uid"));
			if (p == null || p == me)
				return fail(1, "user not found");
			if (parse(str(f, "giftCode")) <= 0)
				return fail(1, "unknown gift");
			Gift g = new Gift();
			g.id = ++lastId;
			g.from = me.uid;
			g.to = p.uid;
			g.code = parse(str(f, "giftCode"));
			g.ctime = now;
			gifts.put(g.id, g);
			return ok(obj("id", g.id));
		}
		if (action.equals("giftCommit")) {
			JSONArray committed = new JSONArray();
			for (String id : str(f, "giftIds").split(":")) {
				Gift g = gifts.get(parse(id));
				if (g != null && g.from == me.uid && !g.committed) {
					g.committed = true;
					g.ctime = now;
					committed.put(g.id);
				}
			}
			return committed.length() == 0 ? fail(1, "no gift to commit") : ok(obj("giftIds", committed));
		}
		if (action.equals("giftList")) {
			JSONArray list = new JSONArray();
			for (Iterator<Gift> it = gifts.values().iterator(); it.hasNext();) {
				Gift g = it.next();
				if (g.to != me.uid || !g.committed)
					continue;
				if (g.delivered && str(f, "remove").equals("1")) {
					it.remove();
					continue;
				}
				g.delivered = true;
				list.put(obj("id", g.id, "uid", g.from, "ctime", g.ctime, "giftCode", g.code));
			}
			return ok(list);
		}
		if (action.equals("referralCodeGet"))
			return ok(obj("code", "FR" + me.uid));
		if (action.equals("friendCodeApply")) {
			String code = str(f, "code").trim().toUpperCase();
			Player p = code.startsWith("FR") ? players.get(parse(code.substring(2))) : null;
			if (p == null || p == me)
				return fail(1, "code not found");
			if (me.referredBy != 0)
				return fail(1, "code already used");
			me.referredBy = p.uid;
			me.relations.put(p.uid, 1);
			p.relations.put(me.uid, 1);
			p.actions.add(addMoney(2, REFERRAL_GEMS));
			return ok(obj("actions", new JSONArray().put(addMoney(2, REFERRAL_GEMS))));
		}
		if (action.equals("ingameHelpAdd")) {
			Player p = players.get(num(f, "friendId"));
			if (p == null || !Integer.valueOf(1).equals(me.relations.get(p.uid)))
				return fail(1, "not a friend");
			Help h = new Help();
			h.id = ++lastId;
			h.from = me.uid;
			h.to = p.uid;
			h.type = num(f, "helpType");
			h.object = num(f, "objectId");
			h.ctime = now;
			helps.add(h);
			return ok(obj("id", h.id));
		}
		if (action.equals("ingameHelpList")) {
			JSONArray list = new JSONArray();
			for (Help h : helps)
				if (h.to == num(f, "userId"))
					list.put(obj("id", h.id, "uid", h.from, "helpType", h.type, "objectId", h.object, "ctime", h.ctime));
			return ok(list);
		}
		if (action.equals("vk_interact"))
			return ok(obj("vk_user_id", str(f, "vk_user_id"), "level", num(f, "level")));
		if (action.equals("fbAddPost")) {
			return ok(obj("id", ++lastId, "post_id", str(f, "post_id")));
		}
		if (action.startsWith("leaderboard"))
			return leaderboard(action, f, me, now);
		if (action.startsWith("wall"))
			return wall(action, f, me, now);
		if (action.equals("boss"))
			return boss(str(f, "type"), f, me, now);
		return bossWall(action, f, me, now);
	}

	private JSONObject fullSave(Device d, Map<String, String> f, long now) throws JSONException {
		new JSONObject(str(f, "json")).getInt("upsz");
		Map<String, String> meta = new HashMap<String, String>();
		for (String part : str(f, "meta").split(","))
			if (part.indexOf(':') > 0)
				meta.put(part.substring(0, part.indexOf(':')), part.substring(part.indexOf(':') + 1));
		Save s = new Save();
		s.date = d.saves.isEmpty() ? now * 1000 : Math.max(now * 1000, d.saves.get(0).date + 1);
		s.json = str(f, "json");
		s.item = obj("date", s.date, "time", meta.containsKey("time") ? meta.get("time") : String.valueOf(now));
		for (String key : new String[] { "ver", "level", "exp", "coins", "gems", "profession" })
			s.item.put(key, meta.containsKey(key) ? meta.get(key) : "0");
		d.saves.add(0, s);
		if (d.saves.size() > MAX_FULL_SAVES)
			d.saves.remove(MAX_FULL_SAVES);
		return ok(obj("date", s.date));
	}

	private JSONObject bonus(Device d, String bonus, long now) throws JSONException {
		int[] rule = BONUSES.get(bonus);
		if (rule == null)
			return fail(1, "unknown bonus");
		JSONArray actions = new JSONArray();
		if (rule[2] == 2 || d.bonuses.add(rule[2] == 1 ? bonus + ":" + now / 86400 : bonus))
			actions.put(addMoney(rule[0], rule[1]));
		return ok(obj("actions", actions));
	}

	private static JSONObject addMoney(int type, int value) throws JSONException {
		return obj("action", "addMoney", "bonusType", type, "bonusValue", value);
	}

	private static int parse(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private static long week(long time) {
		return (time - WEEK_START) / WEEK;
	}

	private static String boardStat(String board) {
		for (String[] b : BOARDS)
			if (b[0].equals(board))
				return b[1];
		return null;
	}

	private static long weekly(Player p, String board, long week) {
		long[] w = p.weekly.get(board + ":" + week);
		return w == null ? -1 : w[1] - w[0];
	}

	/** Players in the order of the board: all players, those with Facebook (fb), or the player's Facebook friends (fb_friends). */
	private List<Player> ranked(final String board, final long week, Map<String, String> f, Player me) {
		final String key = boardStat(board);
		List<Player> list = new ArrayList<Player>();
		for (Player p : players.values()) {
			String fbid = p.stats.get("fbid");
			if (f.containsKey("fb") && (fbid == null || fbid.length() == 0))
				continue;
			if (f.containsKey("fb_friends") && p != me && (fbid == null || !me.fbFriends.contains(fbid)))
				continue;
			if (week >= 0 && weekly(p, board, week) < 0)
				continue;
			list.add(p);
		}
		Collections.sort(list, new Comparator<Player>() {
			@Override
			public int compare(Player a, Player b) {
				long va = week >= 0 ? weekly(a, board, week) : stat(a, key);
				long vb = week >= 0 ? weekly(b, board, week) : stat(b, key);
				return va != vb ? Long.compare(vb, va) : Integer.compare(a.uid, b.uid);
			}
		});
		return list;
	}

	private JSONObject leaderboard(String action, Map<String, String> f, Player me, long now) throws JSONException {
		long week = week(now);
		if (action.equals("leaderboardWeeklyUserData")) {
			JSONObject data = new JSONObject();
			for (String[] b : BOARDS)
				data.put(b[0], Math.max(0, weekly(me, b[0], week)));
			return ok(data);
		}
		String board = str(f, "leaderboardId");
		if (boardStat(board) == null)
			return fail(1, "unknown leaderboard");
		boolean weeklyBoard = action.startsWith("leaderboardWeekly");
		if (action.equals("leaderboardUserRank") || action.equals("leaderboardWeeklyUserRank")) {
			int pos = ranked(board, weeklyBoard ? week : -1, f, me).indexOf(me) + 1;
			return pos == 0 ? fail(1, "top100.error.notFound") : ok(obj("pos", pos));
		}
		int from = Math.max(1, num(f, "pos")), count = num(f, "num");
		JSONArray rows = new JSONArray();
		if (action.equals("leaderboardWeeklyHistory")) {
			for (int back = from; back < from + Math.max(1, count / 3); back++) {
				List<Player> top = ranked(board, week - back, f, me);
				for (int i = 0; i < Math.min(3, top.size()); i++)
					rows.put(obj("week", back, "pos", i + 1, "uid", top.get(i).uid, "companyName", top.get(i).company,
							"avatarId", top.get(i).avatar, "value", String.valueOf(weekly(top.get(i), board, week - back))));
			}
			return ok(rows);
		}
		if (!action.equals("leaderboard") && !action.equals("leaderboardWeekly"))
			return fail(1, "unknown action");
		List<Player> list = ranked(board, weeklyBoard ? week : -1, f, me);
		for (int i = from - 1; i < Math.min(list.size(), from - 1 + count); i++) {
			Player p = list.get(i);
			long value = weeklyBoard ? weekly(p, board, week) : stat(p, boardStat(board));
			JSONObject row = obj("pos", i + 1, "uid", p.uid, "companyName", p.company, "avatarId", p.avatar, "value", String.valueOf(value),
					"rooms", String.valueOf(stat(p, "roomsOpened")), "roomsTotal", String.valueOf(stat(p, "roomsTotal")),
					"friendliness", String.valueOf(stat(p, "friendliness")), "exp", stat(p, "exp"), "level", stat(p, "level"));
			if (p.stats.containsKey("fbid"))
				row.put("fbid", p.stats.get("fbid"));
			rows.put(row);
		}
		return ok(rows);
	}

	/** The weekly competition of players with Facebook: this week's end, and last week's top three by experience gained. */
	private JSONObject fbWeekly(long now) throws JSONException {
		long week = week(now);
		JSONObject data = obj("endTime", WEEK_START + (week + 1) * WEEK);
		List<Player> top = ranked("exp", week - 1, only("fb"), null);
		if (!top.isEmpty()) {
			JSONObject result = obj("endTime", WEEK_START + week * WEEK);
			for (int i = 0; i < Math.min(3, top.size()); i++) {
				Player p = top.get(i);
				result.put("pos" + (i + 1), obj("uid", String.valueOf(p.uid), "name", p.stats.containsKey("fb_name") ? p.stats.get("fb_name") : p.nick,
						"exp", String.valueOf(weekly(p, "exp", week - 1)), "fbid", p.stats.get("fbid")));
			}
			data.put("result", result);
		}
		return ok(data);
	}

	private static Map<String, String> only(String key) {
		Map<String, String> m = new HashMap<String, String>();
		m.put(key, "1");
		return m;
	}

	private JSONObject wall(String action, Map<String, String> f, Player me, long now) throws JSONException {
		if (action.equals("wallMessageList")) {
			Player owner = players.get(num(f, "uid"));
			if (owner == null)
				return fail(1, "user not found");
			if (owner == me)
				me.wallRead = now;
			List<Message> list = new ArrayList<Message>();
			for (Message m : wall.values())
				if (m.owner == owner.uid)
					list.add(0, m);
			JSONArray rows = new JSONArray();
			for (Message m : list) {
				Player p = players.get(m.poster);
				JSONObject row = obj("id", m.id, "uid", m.poster, "avatarId", p.avatar, "exp", stat(p, "exp"), "text", m.text, "ctime", m.ctime,
						"friendliness", stat(p, "friendliness"), "level", stat(p, "level"), "userNick", p.nick, "type", m.type, "active", m.active);
				if (m.type == 4) {
					row.put("boss_id", m.bossId);
					row.put("tboss_id", m.tbossId);
				} else {
					row.put("code", m.type == 1 ? "" : String.valueOf(m.code));
				}
				rows.put(row);
			}
			return ok(rows);
		}
		if (action.equals("wallMessageAdd") || action.equals("wallGiftWishAdd")) {
			Player owner = players.get(num(f, "uid"));
			if (owner == null)
				return fail(1, "user not found");
			if (owner.blackList.contains(me.uid))
				return fail(11000, "black list");
			Message m = new Message();
			m.type = action.equals("wallMessageAdd") ? 1 : num(f, "type");
			if (m.type == 1) {
				m.text = str(f, "text");
			} else if (m.type == 2 || m.type == 3) {
				m.code = parse(str(f, "giftCode"));
			} else if (m.type == 4) {
				Boss b = bosses.get(parse(str(f, "giftCode")));
				if (b == null || !b.users.containsKey(me.uid))
					return fail(9001, "boss not found");
				m.bossId = b.id;
				m.tbossId = b.tboss;
			} else {
				return fail(1, "unknown type");
			}
			m.id = ++lastId;
			m.owner = owner.uid;
			m.poster = me.uid;
			m.ctime = now;
			wall.put(m.id, m);
			return ok(obj("id", m.id));
		}
		Message m = wall.get(num(f, action.equals("wallMessageDelete") ? "messageId" : "giftwishId"));
		if (m == null || (m.owner != me.uid && m.poster != me.uid && !action.equals("wallGiftWishSetInactive")))
			return fail(1, "message not found");
		if (action.equals("wallGiftWishSetInactive"))
			m.active = 0;
		else if (action.equals("wallMessageDelete") || action.equals("wallGiftWishDelete"))
			wall.remove(m.id);
		else
			return fail(1, "unknown action");
		return ok(obj("id", m.id));
	}

	/** A fight as one player sees it: status 1 on, 2 won, 3 this player took the reward, 4 time over. */
	private JSONObject view(Boss b, Player me, long now) throws JSONException {
		if (b.status == 1 && now >= b.dtime)
			b.status = 4;
		Fighter mine = b.users.get(me.uid);
		int status = b.status == 2 && mine != null && mine.status == 2 ? 3 : b.status;
		JSONArray users = new JSONArray();
		for (Map.Entry<Integer, Fighter> e : b.users.entrySet()) {
			Player p = players.get(e.getKey());
			Fighter u = e.getValue();
			users.put(obj("user_id", p.uid, "user_name", p.nick, "user_avatar", p.avatar, "hits", u.hits, "status", u.status,
					"ctime", u.ctime, "dtime", u.dtime, "hit_day_cnt", u.day == now / 86400 ? u.hitDayCnt : 0));
		}
		return obj("id", b.id, "tboss_id", b.tboss, "user_id", b.owner, "ctime", b.ctime, "dtime", b.dtime, "hp", b.hp, "max_hp", BOSS_HP,
				"hitsPerDay", BOSS_HITS_PER_DAY, "instantKillPrice", BOSS_KILL_PRICE, "ttl", Math.max(0, b.dtime - now), "status", status, "users", users);
	}

	private static Fighter join(Boss b, Player p, long now) {
		Fighter u = new Fighter();
		u.ctime = now;
		b.users.put(p.uid, u);
		return u;
	}

	private JSONObject boss(String type, Map<String, String> f, Player me, long now) throws JSONException {
		if (type.equals("bosses") || type.equals("bosses_join")) {
			Set<Integer> kinds = new HashSet<Integer>();
			for (String id : str(f, "tboss_ids").replaceAll("[{}]", "").split(","))
				if (parse(id) > 0)
					kinds.add(parse(id));
			JSONArray list = new JSONArray();
			for (Boss b : bosses.values()) {
				if (type.equals("bosses") ? b.users.containsKey(me.uid)
						: kinds.contains(b.tboss) && Integer.valueOf(1).equals(me.relations.get(b.owner)) && view(b, me, now).getInt("status") == 1)
					list.put(view(b, me, now));
			}
			return ok(obj("bosses", list));
		}
		if (type.equals("boss_create")) {
			int tboss = num(f, "tboss");
			JSONArray known = new JSONArray(str(f, "tbosses"));
			boolean listed = false;
			for (int i = 0; i < known.length(); i++)
				listed |= known.optInt(i) == tboss;
			if (tboss <= 0 || !listed)
				return fail(9010, "bad boss");
			for (Boss b : bosses.values())
				if (b.tboss == tboss && b.users.containsKey(me.uid) && view(b, me, now).getInt("status") < 3)
					return fail(9009, "fight with this boss exists");
			if (f.containsKey("friend_id")) {
				Player friend = players.get(num(f, "friend_id"));
				if (friend == null)
					return fail(3001, "friend not found");
				Boss b = bosses.get(num(f, "friend_boss_id"));
				if (b == null || !b.users.containsKey(friend.uid) || b.tboss != tboss)
					return fail(9002, "invite not found");
				JSONObject error = canJoin(b, me, 0, now);
				if (error != null)
					return error;
				join(b, me, now);
				return ok(obj("boss", view(b, me, now)));
			}
			Boss b = new Boss();
			b.id = ++lastId;
			b.tboss = tboss;
			b.owner = me.uid;
			b.ctime = now;
			b.dtime = now + BOSS_TTL;
			b.hp = BOSS_HP;
			join(b, me, now);
			bosses.put(b.id, b);
			return ok(obj("boss", view(b, me, now)));
		}
		Boss b = bosses.get(num(f, "boss_id"));
		if (b == null)
			return fail(9001, "fight not found");
		int status = view(b, me, now).getInt("status");
		if (type.equals("boss_wall_join")) {
			JSONObject error = canJoin(b, me, num(f, "min_hp"), now);
			if (error != null)
				return error;
			join(b, me, now);
			return ok(obj("boss", view(b, me, now)));
		}
		Fighter mine = b.users.get(me.uid);
		if (mine == null)
			return fail(9012, "not in this fight");
		if (type.equals("boss_hit")) {
			boolean instant = num(f, "artikul_id") == -1;
			if (status == 4)
				return fail(9005, "time over");
			if (status != 1 && !instant)
				return fail(9011, "fight is over");
			long today = now / 86400;
			if (mine.day != today) {
				mine.day = today;
				mine.hitDayCnt = 0;
			}
			if (!instant && mine.hitDayCnt >= BOSS_HITS_PER_DAY)
				return fail(9010, "no hits left today");
			int killStatus = 0;
			if (status != 1) {
				killStatus = 2;
			} else {
				b.hp = instant ? 0 : Math.max(0, b.hp - Math.max(0, num(f, "damage")));
				mine.hits++;
				mine.hitDayCnt += instant ? 0 : 1;
				mine.dtime = now;
				if (b.hp == 0) {
					b.status = 2;
					killStatus = 1;
				}
			}
			JSONObject boss = view(b, me, now);
			if (killStatus != 0)
				boss.put("instant_kill_status", killStatus);
			return ok(obj("boss", boss));
		}
		if (type.equals("boss_invite_friends")) {
			if (status != 1)
				return fail(9013, "fight is over");
			if (b.hp < num(f, "min_hp"))
				return fail(9003, "too little health left");
			JSONArray friends = new JSONArray();
			for (Map.Entry<Integer, Integer> r : me.relations.entrySet())
				if (r.getValue() == 1 && !b.users.containsKey(r.getKey()))
					friends.put(r.getKey().intValue());
			return ok(obj("boss_friends", friends));
		}
		if (type.equals("boss_user_fin")) {
			if (status != 2)
				return fail(9011, "no reward");
			mine.status = 2;
			return ok(obj("boss", view(b, me, now)));
		}
		return fail(9010, "unknown type");
	}

	private JSONObject canJoin(Boss b, Player me, int minHp, long now) throws JSONException {
		if (b.users.containsKey(me.uid))
			return fail(9008, "already in this fight");
		if (players.get(b.owner).blackList.contains(me.uid))
			return fail(11000, "black list");
		int status = view(b, me, now).getInt("status");
		if (status == 4)
			return fail(9005, "time over");
		if (status != 1)
			return fail(9013, "fight is over");
		if (b.hp < minHp)
			return fail(9003, "too little health left");
		if (b.users.size() >= BOSS_USERS_MAX)
			return fail(9004, "fight is full");
		return null;
	}

	/** The boss wall: invites to fights, the black list. */
	private JSONObject bossWall(String action, Map<String, String> f, Player me, long now) throws JSONException {
		if (action.equals("createBossInvite")) {
			Boss b = bosses.get(num(f, "bossId"));
			if (b == null || !b.users.containsKey(me.uid))
				return fail(9001, "fight not found");
			for (Invite i : invites.values())
				if (i.bossId == b.id)
					return fail(1, "invite_alredy_send");
			Invite i = new Invite();
			i.id = ++lastId;
			i.bossId = b.id;
			i.owner = me.uid;
			i.ctime = now;
			invites.put(i.id, i);
			return ok(obj("id", i.id));
		}
		if (action.equals("getBossInviteList")) {
			int type = num(f, "type");
			JSONArray kinds = new JSONArray(f.containsKey("boss_id") && str(f, "boss_id").startsWith("[") ? str(f, "boss_id") : "[]");
			Set<Integer> allowed = new HashSet<Integer>();
			for (int i = 0; i < kinds.length(); i++)
				allowed.add(kinds.optInt(i));
			List<Invite> list = new ArrayList<Invite>(invites.values());
			Collections.sort(list, new Comparator<Invite>() {
				@Override
				public int compare(Invite a, Invite b) {
					return a.premium != b.premium ? (a.premium ? -1 : 1) : Long.compare(b.ctime, a.ctime);
				}
			});
			JSONArray rows = new JSONArray();
			for (Invite i : list) {
				Boss b = bosses.get(i.bossId);
				Player owner = players.get(i.owner);
				JSONObject boss = view(b, me, now);
				boolean mineInvite = i.owner == me.uid;
				if (boss.getInt("status") != 1 || owner.blackList.contains(me.uid))
					continue;
				if (type == 2 ? !mineInvite : (type == 1 ? !Integer.valueOf(1).equals(me.relations.get(i.owner)) : !mineInvite && !allowed.contains(b.tboss)))
					continue;
				rows.put(obj("isLeader", mineInvite ? 1 : 0, "id", i.id, "user_name", owner.nick, "avatar_id", owner.avatar, "boss_id", b.id,
						"tboss_id", b.tboss, "join_users", b.users.size(), "damageDealt", BOSS_HP - b.hp, "ttl", boss.getLong("ttl")));
			}
			return ok(rows);
		}
		if (action.equals("makeInvitePremium")) {
			Invite i = invites.get(num(f, "msgId"));
			if (i == null || i.owner != me.uid)
				return fail(1, "invite not found");
			i.premium = true;
			return ok(obj("id", i.id));
		}
		if (action.equals("blackList")) {
			JSONArray list = new JSONArray();
			for (int uid : me.blackList)
				list.put(obj("uid", uid, "userNick", players.get(uid).nick));
			return ok(obj("blackList", list));
		}
		if (action.equals("blackListAdd") || action.equals("blackListDelete")) {
			Player p = players.get(num(f, "usrId"));
			if (p == null || p == me)
				return fail(1, "user not found");
			if (action.equals("blackListAdd"))
				me.blackList.add(p.uid);
			else if (!me.blackList.remove(p.uid))
				return fail(1, "not in the black list");
			return ok(obj("usrId", p.uid));
		}
		return fail(1, "unknown action");
	}
}
