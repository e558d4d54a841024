/*
 * Tracks time-limited bank bonuses sent by the server, each tied to a bank position, an artikul
 * value, an expiry time and an event id. onServerAction turns a bonusForPackPurchase message into
 * entries, stores them as one user setting string and starts the event. The constructor reloads
 * that string and drops expired entries. bonusForPosition reads an entry and, once it has expired,
 * removes it, saves and ends its event; the get() singleton registers itself as the server
 * listener when first created.
 */
package com.elravo.mmandroid.net;

import android.util.Log;

import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.dataex.UserEventData;
import com.elravo.mmandroid.dataex.UserSettingsData;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class BankBonusForPackListener implements StatProtocol.IServerActionListener {

	private static final String SETTING_BANK_BONUSES = "BANK_BONUSES";
	static public BankBonusForPackListener _instance = null;

	static public BankBonusForPackListener get() {
		if (_instance == null) {
			_instance = new BankBonusForPackListener();
		}
		return _instance;
	}

	static public long getFirstBonusExpire() {
		// Gives the expiry of the first stored entry, or 0 when there are none; entries keep the
		// order in which they were first created, so this is not necessarily the earliest expiry.
		return get().bonuses.size() != 0 ? get().bonuses.get(0).expire : 0;
	}
	
	static public String getBonusArtikulList() {
		// Joins the artikuls of at most the first six entries with '-', so entries 95 and 93 give
		// "95-93"; the trailing dash is cut, and an empty list gives an empty string.
		int rank = 0;
		String result = new String();
		for (BonusInfo bonusInfo : get().bonuses) {
			result += bonusInfo.artikul + "-";
			rank++;
			if (rank == 6) break;
		}
		if (result.length() != 0) {
			result = result.substring(0, result.length()-1);
		}
		return result;
	}

	class BonusInfo {
		public int position;
		public int artikul;
		public long expire;
		public int eventId;
	}

	private ArrayList<BonusInfo> bonuses = new ArrayList<BonusInfo>();

	public BankBonusForPackListener() {
		// Because registration happens here, server actions reach this listener only after get()
		// has created the instance.
		StatProtocol.addEventListener("bonusForPackPurchase", this);
		
		UserSettingsData opt = UserSettingsData.UserSettingsStorage.get().itemByUniqueIndex(SETTING_BANK_BONUSES);
		Set<Integer> removedEvents = new HashSet<Integer>();
		boolean changed = false;
		if (opt != null && opt.value != null && opt.value.length() != 0)
		{
			// Each entry is position-artikul-expire-eventId, the format save() writes; for example
			// "8-96-5000-495" gives position 8, artikul 96, expiry 5000 and event 495.
			final String bonuses[] = opt.value.split(",");
			for (final String b : bonuses) {
				final String data[] = b.split("-");
				final long expire = Long.parseLong(data[2]);
				if ( expire > MiscFuncs.getSystemTime())
					setBonus(Integer.parseInt(data[0]), Integer.parseInt(data[1]), expire, Integer.parseInt(data[3]));
				else {
					changed = true;
					// Expired entries are not kept, and their event ids are collected so each
					// distinct id gets one actionEnd after the pruned list is saved.
					removedEvents.add(Integer.parseInt(data[3]));
				}
			}
		}
		if (changed) {
			save();
			for (Integer eid : removedEvents) {
				UserEventData.UserEventStorage.get().actionEnd(eid);
			}
		}
	}
	
	/*
	 * JSON
		
		{
			action: "bonusForPackPurchase",
			options: {
				bonuses: {
					com.elravo.mmandroid.coins9:95,
					com.elravo.mmandroid.coins8:93,
					com.elravo.mmandroid.gems8:87,
					com.elravo.mmandroid.gems7:85,
					com.elravo.mmandroid.coins7:88,
					com.elravo.mmandroid.coins6:89,
					com.elravo.mmandroid.gems9:88,
					com.elravo.mmandroid.coins5:93,
					com.elravo.mmandroid.coins4:95,
					com.elravo.mmandroid.gems6:88,
					com.elravo.mmandroid.gems4:90,
					com.elravo.mmandroid.coins3:93,
					com.elravo.mmandroid.gems3:93,
					com.elravo.mmandroid.gems5:98,
					com.elravo.mmandroid.coins2:94,
					com.elravo.mmandroid.coins1:96,
					com.elravo.mmandroid.coins0:115,
					com.elravo.mmandroid.gems2:96,
					com.elravo.mmandroid.gems1:110,
					com.elravo.mmandroid.gems0:140
				}
			},
			eventId:495,
			duration:300
		}
	*/

	@Override
	public void onServerAction(String str, org.json.JSONObject options) throws Exception {
		// A negative duration is clamped to zero and then ignored like zero, so no bonus is set,
		// nothing is saved and no event starts.
		final long dur = Math.max(0, options.getLong("duration"));
		if ( dur == 0 ) return;
		
		final int eventId = options.getInt("eventId");
		
		final JSONObject obonuses = options.getJSONObject("options").getJSONObject("bonuses");

		final JSONArray names = obonuses.names();
		for (int i=0;i<names.length(); ++i) {
			String nm = names.getString(i);
			final int art = obonuses.getInt(nm);
			
			int pos;
			// Pack names map to positions: coinsN becomes N and gemsN becomes 6+N, so
			// com.elravo.mmandroid.gems2 becomes position 8.
			nm = nm.replaceFirst("com.elravo.mmandroid.", "");
			try {
				if (nm.startsWith("coins")) {
					pos = Integer.parseInt(nm.replaceFirst("coins", ""));
				} else
				if (nm.startsWith("gems")) {
					pos = 6 + Integer.parseInt(nm.replaceFirst("gems", ""));
				} else {
					throw new Exception("Unknown pack " + nm);
				}
				if (pos < 0) throw new Exception("Bad bank position");
			} catch (final Exception ex) {
				Log.e("BankBonusForPackListener.onServerAction", "Bad pack parameter: " + ex.toString()
				);
				// An unknown or negative pack stops the whole message: entries already set in this
				// loop stay in memory but are not saved, and the event is not started.
				return;
			}
			// Expiry is the current system time plus the duration, so both are in the unit of
			// MiscFuncs.getSystemTime().
			setBonus(pos, art, MiscFuncs.getSystemTime() + dur, eventId);
			Log.d("BankBonusForPackListener",
					String.format("Bank bonus event pos %d, art %d, dur %d ",
							pos, art, dur));
		}

		save();
		UserEventData.UserEventStorage.get().actionStart(eventId);
		
		showWindow(options);
	}
	
	public void showWindow(JSONObject options) {
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
	}

	private void save() {
		String map = "";
		for (final BonusInfo bi : bonuses) {
			// Entries are comma-separated and written in list order, the format the constructor
			// parses back.
			if (map.length() > 0) map += ",";
			map += String.format("%d-%d-%d-%d", bi.position, bi.artikul, bi.expire, bi.eventId);
		}

		UserSettingsData opt = UserSettingsData.UserSettingsStorage.get().itemByUniqueIndex(SETTING_BANK_BONUSES);
		if (opt == null) {
			opt = new UserSettingsData();
			opt.name = SETTING_BANK_BONUSES;
		}
		opt.value = map;
		UserSettingsData.UserSettingsStorage.get().save(opt);
	}

	/**
	 * Keeps at most one entry per position: a matching entry is overwritten in place, and
	 * otherwise a new one is appended.
	 */
	private BonusInfo setBonus(final int position, final int artikul, final long expire, final int eventId) {
		BonusInfo res = null;

		for (final BonusInfo bi : bonuses) {
			if (bi.position == position)
				res = bi;
		}
		
		if (res == null) {
			res = new BonusInfo();
			bonuses.add(res);
		}
		
		res.position = position;
		res.artikul = artikul;
		res.expire = expire;
		res.eventId = eventId;
		
		return res;
	}

	public String getEvents() {
		// Joins the distinct event ids with ':'; the set gives no fixed order, and an empty list
		// gives an empty string.
		Set<Integer> eids = new HashSet<Integer>();
		for (final BonusInfo bi : bonuses) {
			eids.add(bi.eventId);
		}
		String res = "";
		for (final Integer eid : eids) {
			res += (res.length() == 0 ? "" : ":") + String.valueOf(eid);
		}
		return res;
	}

	public int bonusForPosition(final int position) {
		int res = 0;
		// removing the expired bonuses
		for ( Iterator<BonusInfo> iterator = bonuses.iterator(); iterator.hasNext(); ) {
			BonusInfo bi = iterator.next();
			
			// Only the first entry for the position is checked. An active entry returns its
			// artikul; an expired one ends its event, is removed and saved, and the method returns
			// 0, as it does when no entry matches.
			if (bi.position == position) {
				if (bi.expire > MiscFuncs.getSystemTime()) {
					return bi.artikul;
				}
				
				UserEventData.UserEventStorage.get().actionEnd(bi.eventId);
				
				iterator.remove();
				
				save();
				break;
			}
		}
		return res;
	}

}
