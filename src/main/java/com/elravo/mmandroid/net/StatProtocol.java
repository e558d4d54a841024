/*
 * Builds and sends the periodic statistics request, checks the server's signed reply, and
 * dispatches the actions inside it to registered listeners. A per-second game event drives a
 * countdown: it syncs near the start of each 300-second cycle, sends user events near the end, and
 * posts statistics when the countdown runs out. A separate 180-second countdown polls the message
 * count. Replies are accepted only if their hash matches and their "rand" echoes the random number
 * sent with the request. Each action is then passed to the listeners registered in the static maps
 * under its name, or, for "startEvent", under its "type".
 */
package com.elravo.mmandroid.net;

import android.util.Log;

import com.elravo.mmandroid.billing.inapp.InAppPurchaseData;
import com.elravo.mmandroid.data.ContentGroupManager;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.dataex.UserContentGroupData;
import com.elravo.mmandroid.dataex.UserEventData;
import com.elravo.mmandroid.dlc.ContentManager;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.integration.ads.AdManager;
import com.elravo.mmandroid.managers.exchange.ExchangeManager;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class StatProtocol implements IGameEvent {
	private static StatProtocol instance = null;

	public static final String ACTION_ADD_EXP = "addExp";
	public static final String ACTION_ADD_EXP_ENLIGHT = "addEnlightExp";
	public static final String ACTION_SET_FLAG = "setFlag";
	public static final String ACTION_ADD_MONEY = "addMoney";
	public static final String ACTION_ADD_ITEM = "addItem";
	public static final String ACTION_RESTORE_WINDOW = "restoreWindow";
	public static final String ACTION_SHOW_CONFIRM = "showConfirm";
	public static final String ACTION_SHOW_MESSAGE = "showMessage";
	public static final String ACTION_COMPLETE_QUEST = "questComplete";
	public static final String ACTION_RELOAD_CONTENT_PACK = "reloadContentPack";
	public static final String ACTION_ADD_BONUS = "addBonus";
	public static final String ACTION_UNLOCK_CONTENT = "unlockContent";
	public static final String ACTION_RESTORE_SUPER_VIP = "restoreSVIP";
	public static final String ACTION_RESTORE_TRANSACTIONS_VIP = "restoreSubscription";
	public static final String ACTION_RESTORE_ELEVATOR_ROOM = "restoreElevatorRoom";
	public static final String ACTION_RESTORE_FULL_SAVE = "restoreFullSave";
	public static final String ACTION_SEND_FULL_SAVE = "sendFullSave";
	public static final String ACTION_RESTORE_DRAGON = "restoreDragon";

	public static final String ACTION_RESET_TIME_CHEAT = "resetTimeCheat";


	public static final String ACTION_EVENT = "startEvent";

	public static final String EVENT_BONUS_FOR_PACK = "bonusForPackPurchase";

	public static final String EVENT_LEPRECONS_POT = "repliconsPot";
	
	private static final String ACTION_CRASH_REPORT = "crashReport";
	
	private static final String ACTION_STATREQUEST = "statrequest";
	/**
	 * Listeners keyed by the reply's "action" value; shared by all callers and filled through
	 * addActionListener.
	 */
	private static HashMap<String, ArrayList<IServerActionListener>> actionListeners = new HashMap<String, ArrayList<IServerActionListener>>();
	/**
	 * Listeners keyed by the "type" of a "startEvent" action.
	 */
	private static HashMap<String, ArrayList<IServerActionListener>> eventListeners = new HashMap<String, ArrayList<IServerActionListener>>();
	/**
	 * Both count down once per second in onGameEvent. messagesTimer starts at 0, so the first tick
	 * polls messages immediately.
	 */
	private int timer = 0, messagesTimer = 0;
	private boolean working = false;
	private static final int UPDATE_TIME = 300;
	private static final int MESSAGES_UPDATE_TIME = 180;

	/**
	 * Calls each of these accessors once when the singleton is built. The "inapps" listener
	 * registered here passes the reply's "inapps" array to the purchase storage.
	 */
	public StatProtocol() {
		if (instance!=null) {
			throw new Error("Constructor locked StatProtocol is singleton");
		}
		BankBonusForPackListener.get();
		ExchangeManager.get();
		ContentManager.getInstance();
		UserInfoDumper.UserInfoActionListener.get().init();
		addActionListener("inapps", new IServerActionListener() {
			@Override
			public void onServerAction(String actionName, JSONObject obj) throws Exception {
				InAppPurchaseData.InAppPurchaseStorage.getInstance().init(obj.getJSONArray("inapps"));
			}
		});
	}

	public static StatProtocol getInstance() {
		if (instance == null) {
			instance = new StatProtocol();
		}
		return instance;
	}

	/**
	 * With sendNow the countdown is 0, so the first tick drops it to -1 and posts statistics at
	 * once. Otherwise the first post comes after 300 ticks.
	 */
	public void start(boolean sendNow) {
		working = true;
		sendStatisticsPostTime(sendNow ? 0: UPDATE_TIME);
	}

	public void stop() {
		working = false;
	}

	/**
	 * A nonzero timer means the per-second listener is already registered, so only the countdown
	 * changes. From 0 the listener is added as well.
	 */
	public void sendStatisticsPostTime(int timeSec) {
		if (timer != 0) {
			timer = timeSec;
		} else {
			timer = timeSec;
			GameEvents.addListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
		}
	}

	@Override
	public void onGameEvent(GameEvents.Events eventType) {
		// Trace from 300: the tick bringing it to 200 runs sync if social info exists, the tick
		// bringing it to 100 sends user events, and the tick reaching 0 falls into the else
		// branch.
		--timer;
		if (--messagesTimer <= 0) {
			StatProtocol.updateMessages();
			messagesTimer = MESSAGES_UPDATE_TIME;
		}
		if ((timer > 0) && working) {
			if (timer == UPDATE_TIME - 100) {
				if (UserStorage.getSocialInfo()!=null) {
					NetworkProtocol.sync();
				}
			}

			if (timer == 100) {
				UserEventData.UserEventStorage.get().sendEvents();
			}
		}
		else {
			// The else branch also runs on the first tick after stop(), so one final post is sent
			// before the listener is removed and the timer parked at 0.
			timer = working ? UPDATE_TIME : 0;

			if (!working) {
				GameEvents.removeListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
			}
			StatProtocol.sendStatistics(new IHTTPCallback() {
				public void httpCallback(HashMap<String, Object> response) {
					try {
						// If the statistics post fails, unexpired content groups are reopened
						// locally and expired ones are dropped. Ids are gathered first and removed
						// afterwards, so the collection is not changed while it is being iterated.
						if (response.get("status").equals("error")) {
							long currentTime = MiscFuncs.getSystemTime();
							Collection<UserContentGroupData> groups = UserContentGroupData.UserContentGroupStorage.get().all();
							ArrayList<Integer> groupsForRemove = new ArrayList<Integer> ();
							for (UserContentGroupData group : groups) {
								if (group.timeEnd>currentTime) {
									ContentGroupManager.openContent(group);
								} else {
									groupsForRemove.add(group.group_id);
								}
							}

							for (Integer group_id : groupsForRemove) {
								UserContentGroupData.UserContentGroupStorage.get().remove(group_id);
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		}
	}

	public static void updateMessages() {
		NetworkProtocol.getStatus(new IHTTPCallback() {

			@Override
			public void httpCallback(HashMap<String, Object> response) {
				if (response.get("status").equals("OK")) {
					final JSONObject resp = (JSONObject) response.get("response");
					// The count is applied to the map object on the UI thread. On the map, the
					// update is skipped if the activity or the map's mc is still null.
					LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try {
								if (LiquidStorage.isOnMap()) {
									if ((LiquidStorage.getActivity()==null)||(GameObjectManager.get().getMapObject().mc==null)) {
										return;
									}
								}

								GameObjectManager.get().getMapObject().mc.setMessagesCount(resp.getInt("newPosts"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}
			}
		});
	}

	public static void crashReport(String data, String info, String save, IHTTPCallback callback) {
		// Math.round of a value in [0, 999999) gives a number from 0 to 999999. The reply must
		// echo it back, see isResponseValid.
		final String random = String.valueOf(Math.round(Math.random()*999999));
		ArrayList<NameValuePair> params = getAllStatisticParameters(ACTION_CRASH_REPORT, random);
		params.add(new BasicNameValuePair("data", data));
		params.add(new BasicNameValuePair("info", info));
		params.add(new BasicNameValuePair("save", save));
		// The last comma-separated element, "5", is added as another "ver" parameter alongside the
		// one already in the common set.
		String[] sa = "1,3,5".split(",");
		String ver = sa[sa.length-1];
		params.add(new BasicNameValuePair("ver", ver));

		final IHTTPCallback finalCallback = callback;
		// Signs the finished parameter list, so every parameter must be added before this call.
		RequestManager.hashMD5(params, random);
		RequestManager.sendRequest("http://statsrv.example/stat.php", params, true, new IHTTPCallback() {
			@Override
			public void httpCallback(HashMap<String, Object> response) {
				processingResultCommand(response, random, finalCallback);
			}
		});

	}
	
	public static void sendStatistics(IHTTPCallback callback) {
		final String random = String.valueOf(Math.round(Math.random()*999999));
		ArrayList<NameValuePair> params = getAllStatisticParameters(ACTION_STATREQUEST, random);
		params.add(new BasicNameValuePair("point", "s"));

		final IHTTPCallback finalCallback = callback;
		RequestManager.hashMD5(params, random);
		RequestManager.sendRequest("http://statsrv.example/stat.php", params, true, true, new IHTTPCallback() {
			@Override
			public void httpCallback(HashMap<String, Object> response) {
				processingResultCommand(response, random, finalCallback);
			}
		});
	}

	private static ArrayList<NameValuePair> getAllStatisticParameters(String action, String rand) {
		ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();
		// Пользовательские данные
		param.add(new BasicNameValuePair("udid", DeviceUuidFactory.uuid.toString()));
		param.add(new BasicNameValuePair("imei", SystemStatisticManager.getIMEI()));
		param.add(new BasicNameValuePair("imsi", SystemStatisticManager.getIMSI()));
		param.add(new BasicNameValuePair("mac", SystemStatisticManager.getMAC()));

		//uniq
		String guid = DeviceUuidFactory.guid;
		// "uniq" is the first 19 characters of the guid, so a non-null guid must be at least 19
		// characters long or substring throws.
		param.add(new BasicNameValuePair("uniq", (guid==null)?"":DeviceUuidFactory.guid.substring(0, 19)));

		//guid
		param.add(new BasicNameValuePair("guid", (guid==null)?"":DeviceUuidFactory.guid));

		//aid
		param.add(new BasicNameValuePair("aid", SystemStatisticManager.getAndroidID()));

		//oudid
		param.add(new BasicNameValuePair("oudid", SystemStatisticManager.getOpenUDID()));

		//odin
		param.add(new BasicNameValuePair("odin", SystemStatisticManager.getOdin()));


		// Характеристики устройства и приложения
		param.add(new BasicNameValuePair("version", SystemStatisticManager.getAppVersionCode()));
		// Both "version" and "vercode" carry the version code; the version name goes out as "ver".
		param.add(new BasicNameValuePair("vercode", SystemStatisticManager.getAppVersionCode()));
		param.add(new BasicNameValuePair("model", SystemStatisticManager.getModelDeviceName()));
		param.add(new BasicNameValuePair("res", SystemStatisticManager.getResolution()));
		param.add(new BasicNameValuePair("sysver", SystemStatisticManager.getOSVer()));
		param.add(new BasicNameValuePair("time", SystemStatisticManager.getTime().toString()));
		param.add(new BasicNameValuePair("lang", SystemStatisticManager.getLang()));
		param.add(new BasicNameValuePair("country", SystemStatisticManager.getCountry()));
		param.add(new BasicNameValuePair("ds", String.valueOf(SystemStatisticManager.getDS())));
		param.add(new BasicNameValuePair("ver", SystemStatisticManager.getAppVersion()));


		// Игровые данные
		param.add(new BasicNameValuePair("rand", rand));
		param.add(new BasicNameValuePair("action", action));
		param.add(new BasicNameValuePair("userid", GameStatisticsManager.userId()));
		param.add(new BasicNameValuePair("username", GameStatisticsManager.userName()));
		// fbid, advertising_id and referrer are sent only when non-empty.
		if (!UserStorage.facebookId.equals(""))
			param.add(new BasicNameValuePair("fbid", UserStorage.facebookId));

		if (!LiquidStorage.getGoogleAdvertId().equals("")) {
			param.add(new BasicNameValuePair("advertising_id", LiquidStorage.getGoogleAdvertId()));
		}

		if (!LiquidStorage.getInstallReferrer().equals("")) {
			param.add(new BasicNameValuePair("referrer", LiquidStorage.getInstallReferrer()));
		}

		// Статистика
		param.add(new BasicNameValuePair("level", String.valueOf(GameStatisticsManager.getLevel())));
		param.add(new BasicNameValuePair("exp", String.valueOf(GameStatisticsManager.getExp())));
		param.add(new BasicNameValuePair("m1", String.valueOf(GameStatisticsManager.getMoney())));
		param.add(new BasicNameValuePair("m2", String.valueOf(GameStatisticsManager.getRealMoney())));
		param.add(new BasicNameValuePair("m3", String.valueOf(GameStatisticsManager.getSilverMoney())));

		param.add(new BasicNameValuePair("levelEnlightenment", String.valueOf(GameStatisticsManager.getLevelEnlight())));
		param.add(new BasicNameValuePair("expEnlightenment", String.valueOf(GameStatisticsManager.getExpEnlight())));

		// Время, покупки, события и флаги
		param.add(new BasicNameValuePair("gametime", String.valueOf(GameStatisticsManager.getGameTime())));
		param.add(new BasicNameValuePair("tc", String.valueOf(GameStatisticsManager.getTimeCheat())));
		param.add(new BasicNameValuePair("g", String.valueOf(GameStatisticsManager.getPays())));
		param.add(new BasicNameValuePair("events", String.valueOf(GameStatisticsManager.getEvents())));
		param.add(new BasicNameValuePair("flags", String.valueOf(GameStatisticsManager.getFlags())));
		return param;
	}

	/**
	 * Each array element is handled in its own try. A malformed entry, or a name with no listener,
	 * is logged and skipped, and processing goes on with the rest. After the loop,
	 * GameEvents.commitEvents runs once on the UI thread even if every action failed.
	 */
	public static void processActions(JSONArray actions) {
		String an = "";
		for (int i = 0; i < actions.length(); ++i) {
			try {
				// Reset each pass so an error before the name is read does not log the previous
				// action's name.
				an = "";
				JSONObject obj = actions.getJSONObject(i);
				final String actionName = obj.getString("action");
				an = actionName;
				Log.d("StatProto|actions", "Making action " + actionName);

				if (actionListeners.containsKey(actionName)) {
					for (IServerActionListener l : actionListeners.get(actionName)) {
						l.onServerAction(actionName, obj);
					}
				} else if (!actionName.equals(ACTION_EVENT)) {
					throw new Exception("No action processor" + actionName);
				}
				// A "startEvent" that also has action listeners goes to both: first to them, then
				// to the listeners for its type.
				if (actionName.equals(ACTION_EVENT)) {
					String evType = obj.getString("type");
					an += "|"+evType;
					Log.d("StatProto|actions", "Making event " + evType);
					if (eventListeners.containsKey(evType)) {
						for (IServerActionListener l : eventListeners.get(evType)) {
							l.onServerAction(evType, obj);
						}
					} else {
						throw new Exception("No event processor" + evType);
					}
				}
			} catch (Exception ex) {
				Log.e("StatProto|processActions", "Error processing action "+an+": " + ex.toString());
			}
		}
		LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GameEvents.commitEvents();
			}
		});

	}

	/**
	 * The callback gets the same response map in every path except a "1.0" reply, where no
	 * callback is made. On a processing failure, the map is rewritten into the error shape: status
	 * "error", no "response", and the exception message as "textError".
	 */
	private static void processingResultCommand(HashMap<String, Object> response, String random, IHTTPCallback callback) {
		if(response.get("status").equals("error")) {
			// Произошла системная ошибка - логировать
			Log.e("StatProtocol|processingResultCommand. Error execute http request.", (String)response.get("textError"));
			if (callback!=null)
				callback.httpCallback(response);
		} else {
			String result = (String)response.get("response");
			Log.v("StatProtocol|processingResultCommand. Response execute http request.", result.toString());
			// ответ "1.0" игнорируется
			if (!result.equals("1.0")) {
				try {
					JSONObject json = isResponseValid(result, random);

					if (json==null || !json.isNull("error")) {
						String errMsg = "Statistics request error:";
						if (json==null) {
							errMsg = "Responce is not valid " + result;
						} else if (!json.isNull("error")) {
							errMsg = "Server error: " + json.getString("error");
						}
						throw new Exception(errMsg);
					}

					JSONArray actions = json.getJSONObject("data").getJSONArray("actions");
					// optInt passes 0 when "data" has no "advert" key.
					AdManager.getInstance().parseAdvert(json.getJSONObject("data").optInt("advert"));
					processActions(actions);

					if (callback!=null)
						callback.httpCallback(response);
				} catch (Exception ex) {
					Log.e("StatProto|callback", "Error processing result: "+ex.getMessage());
					response.put("status", "error");
					response.remove("response");
					response.put("textError", ex.getMessage());
					if (callback!=null)
						callback.httpCallback(response);
				}
			}
		}
	}

	// Проверка запроса на валидность
	private static JSONObject isResponseValid(String response, String rand) {
		JSONObject resultJSON = null; // Результат
		Integer rndRes = 0, rndReq = 0;
		String hash = null;

		try {
			// Expects a reply such as "json=<text>&hash=<text>". If a key repeats, the last
			// occurrence wins, and the reply is rejected if either key is absent.
			String[] params = response.split("&");
			String paramJSON = null;
			for (String param : params) {
				if (param.indexOf("json=")==0) {
					paramJSON = param;
				}

				if (param.indexOf("hash=")==0) {
					hash = param.substring(5);
				}
			}

			if (paramJSON==null || hash==null) {
				return null;
			}

			String jsonString = paramJSON.substring(5);

			// Контроль hash
			if(!RequestManager.checkHash(hash, jsonString)) {
				Log.e("NetworkProtocol|isResponseValid", "Hash check failed");
				return null;
			}

			// A top-level value that is not an object fails the cast, is caught below, and yields
			// null.
			resultJSON = (JSONObject) new JSONTokener(jsonString).nextValue();
			if (resultJSON!=null) {
				rndRes = new Integer(resultJSON.getInt("rand"));
				rndReq = new Integer(Integer.parseInt(rand));
				// A "rand" that differs from the number sent with this request means the reply is
				// rejected.
				if(!rndReq.equals(rndRes)) {
					return null;
				}
			}
		}
		catch (Exception e) {
			Log.e("StatProtocol|isResponseValid", "Error test valid response. "+e.toString());
			return null;
		}
		return resultJSON;
	}

	/**
	 * The list for a name is created on first use, and a listener already present (by equals) is
	 * not added again.
	 */
	public static void addActionListener(String actionName, IServerActionListener listener) {
		if (!actionListeners.containsKey(actionName)) {
			actionListeners.put(actionName,  new ArrayList<IServerActionListener>());
		}
		if (!actionListeners.get(actionName).contains(listener)) {
			actionListeners.get(actionName).add(listener);
		}
	}

	/**
	 * Returns true only if the listener was registered under this name.
	 */
	public static boolean removeActionListener(String actionName, IServerActionListener listener) {
		if (actionListeners.containsKey(actionName)) {
			return (actionListeners.get(actionName).remove(listener));
		}
		return false;
	}

	public static void addEventListener(String eventName, IServerActionListener listener) {
		if (!eventListeners.containsKey(eventName)) {
			eventListeners.put(eventName,  new ArrayList<IServerActionListener>());
		}
		if (!eventListeners.get(eventName).contains(listener)) {
			eventListeners.get(eventName).add(listener);
		}
	}

	public static boolean removeEventListener(String eventName, IServerActionListener listener) {
		if (eventListeners.containsKey(eventName)) {
			return (eventListeners.get(eventName).remove(listener));
		}
		return false;
	}

	public interface IServerActionListener {
		void onServerAction(String actionName, JSONObject obj) throws Exception;
	}
}
