/*
 * Keeps the player's named settings as name/value rows in the "user_settings" table, found by name
 * through a unique string index, with typed bool, int and double accessors layered on setSetting
 * and getSetting. It also keeps integrity state in encoded form. FLAGS is a 16-bit bit set, TC is
 * a 32-bit time total with a 2-bit counter in flag bits 6–7, and PAYS is a list of purchase
 * counts. HASH is an md5 over user-table columns, flags and pays, rebuilt after each write to
 * those values. Server actions registered in the constructor drive flag changes, pot-of-gold
 * activation and the time-counter reset.
 */
package com.elravo.mmandroid.dataex;

import android.content.ContentValues;
import android.database.AbstractWindowedCursor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.db.DataBaseHelper_v2;
import com.elravo.mmandroid.net.StatProtocol;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSettingsData extends AbstractDatas.IntKeyStorageData {
	public String name;
	public String value;
	
	/**
	 * The most recently constructed storage becomes the instance returned by get(), and it
	 * registers itself with StatProtocol for three server messages.
	 */
	public static class UserSettingsStorage extends AbstractIntKeyUserStorage<UserSettingsData> implements StatProtocol.IServerActionListener {

		public static final int POT_OF_GOLD_X3_BONUS_ID = 870;
		public static final int POT_OF_GOLD_X2_BONUS_ID = 879;

		// names of settings
		public static final String SETTING_MONSTERS = "monsters";
		public static final String SETTING_PAYS = "PAYS";
		public static final String SETTING_FLAGS = "FLAGS";
		public static final String SETTING_TC = "TC";
		public static final String SETTING_HASH = "HASH";
		public static final String SETTING_LAST_VISIT = "LAST_VISIT";
		public static final String SETTING_ID_LAST_CHANGE_NOTIFY = "idOfLastNotify";
		public static final String SETTING_DATE_LAST_CHANGE_NOTIFY = "lastChangeNotify";
		public static final String SETTING_NOTIFY_APID = "uas_apid";
		public static final String SETTING_BANK_PURCHASE_ADDITION = "bankPurchaseAddition";
		/**
		 * Unlike its neighbours, this name is not final.
		 */
		public static String SETTING_NEED_FREE = "free_item";

		public static final String SKILL_BANK_MULT_BLOCK = "BANK_MULT_BLOCK";
		public static final String SKILL_BANK_MULT_BLOCK_QUEST = "BANK_MULT_BLOCK_QUEST";

		// names of flags for settings
		public static final String FLAG_POT_OF_GOLD_X3 = "POT_OF_GOLD_X3_ENABLED";
		public static final String FLAG_POT_OF_GOLD_X2 = "POT_OF_GOLD_X2_ENABLED";
		public static final String EID_POT_OF_GOLD_X3 = "POG3_EID";
		public static final String EID_POT_OF_GOLD_X2 = "POG2_EID";
		
		public static final String ON_VALUE = "1";
		public static final String OFF_VALUE = "0";

		// names of the user flag bits, used for logging
		private static final String[] flagnames = {"paying", "hacked", "block", "veryhacked", "tapjoy", "mail"};

		private static UserSettingsStorage _instance;
		public static boolean isNeedToShowTimeCheat=false;

		public static UserSettingsStorage get()
		{
			return _instance;
		}
		/**
		 * Maps a bonus id to the boolean setting that allows it once; bonusBlocked reads and
		 * consumes that setting.
		 */
		public HashMap<Integer, String> blockedBonuses = new HashMap<Integer, String>();

		public UserSettingsStorage(SQLiteDatabase database)
		{
			super(database, "user_settings", "name,value");
			blockedBonuses.put(POT_OF_GOLD_X3_BONUS_ID, FLAG_POT_OF_GOLD_X3);
			blockedBonuses.put(POT_OF_GOLD_X2_BONUS_ID, FLAG_POT_OF_GOLD_X2);
			
			_instance = this;
			indexes = new AbstractIndexes.IAbstractIndex[] { new AbstractIndexes.HashedUniqueStringIndex<UserSettingsData>(){

				@Override
				public String getIndexKey(UserSettingsData object) {
					return object.name;
				}} };
			StatProtocol.addEventListener("repliconsPot", this);
			StatProtocol.addActionListener("setFlag", this);
			StatProtocol.addActionListener("resetTimeCheat", this);
		}
		@Override
		protected boolean fillSaveData(UserSettingsData object, ContentValues map) {
			map.put("name", object.name);
			map.put("value", object.value);
			return true;
		}

		@Override
		protected UserSettingsData fillData(AbstractWindowedCursor cursor)
				throws Exception {
			UserSettingsData obj = new UserSettingsData();
			obj.name = cursor.getString(1);
			obj.value = cursor.getString(2);
			return obj;
		}

		/**
		 * Returns false when the bonus id is not listed or its flag is ON; a listed id whose flag
		 * row is missing or OFF stays blocked. When the flag is ON and isBlocking is true, the
		 * flag is written back OFF, so one enable lets the bonus through once.
		 */
		public boolean bonusBlocked(int bonusId, boolean isBlocking) {
			
			boolean res = blockedBonuses.containsKey(bonusId);
			if(res)
			{
				UserSettingsData flag = itemByUniqueIndex(blockedBonuses.get(bonusId));
				if (flag != null) {
					if(flag.value.equals(ON_VALUE))
						res = false;
					
					// удалим флаг, только когда изначально задали, что он включен.
					if (!res && isBlocking)
					{
						setBoolValue(blockedBonuses.get(bonusId), false);
					}
				}
			}							
			return res;
		}
		
		public void setSetting(String name, String value)
		{
			UserSettingsData data = itemByUniqueIndex(name);
			if(data == null)
			{
				data = new UserSettingsData();
				data.name = name;
			}
			data.value = value;
			save(data);
		}
		public String getSetting(String name)
		{
			UserSettingsData data = itemByUniqueIndex(name);
			
			return data==null ? null : data.value;
		}
		/**
		 * Enabling stores the event id under the matching POG*_EID name and starts that event.
		 * Disabling ends the event whose id was stored earlier, and a missing id is read as 0.
		 */
		public void setPotOfGoldEnabled(boolean x2, boolean enabled, int eid)
		{
			String name = x2 ? FLAG_POT_OF_GOLD_X2 : FLAG_POT_OF_GOLD_X3;
			setBoolValue(name, enabled);
			if(enabled)
			{
				setIntValue(x2 ? EID_POT_OF_GOLD_X2 : EID_POT_OF_GOLD_X3, eid);
	
				UserEventData.UserEventStorage.get().actionStart(eid);
			}
			else
			{
				int eidNew = getIntValue(x2 ? EID_POT_OF_GOLD_X2 : EID_POT_OF_GOLD_X3);
				
				UserEventData.UserEventStorage.get().actionEnd(eidNew);
			}
			
		}
		public void setBoolValue(String name, boolean enabled)
		{
			setSetting(name, enabled ? ON_VALUE : OFF_VALUE);
		}
		public boolean getBoolValue(String name)
		{
			String resS = getSetting(name);
			return resS!=null && resS.equals(ON_VALUE);
		}
		public void setIntValue(String name, int value)
		{
			setSetting(name, String.valueOf(value));
		}
		/**
		 * Yields 0 when the setting is missing or not a number, because parseInt's exception is
		 * swallowed; getDoubleValue behaves the same way.
		 */
		public int getIntValue(String name)
		{
			int result = 0;
			try
			{
				result = Integer.parseInt(getSetting(name));
			}
			catch (Exception e)
			{				
			}
			return result;
		}
		public final double getDoubleValue(String name)
		{
			double result = 0;
			try
			{
				result = Double.parseDouble(getSetting(name));
			}
			catch (Exception e)
			{				
			}
			return result;
		}
		@Override
		public void onServerAction(String actionOrEventName, JSONObject json) throws JSONException
		{
			if(actionOrEventName.equals("setFlag"))
			{
				// "flag" is a bit number passed to setFlag, and only the string "1" counts as
				// true.
				int flag = json.getInt("flag");
				boolean val = json.getString("value").equals("1");
				setFlag(flag, val);
				Log.i("UserSettingsData|onServerAction", String.format("Set user flags %s = %s",flagnames[flag], String.valueOf(val)));
	
			}
			else if(actionOrEventName.equals("repliconsPot"))
			{
				// The pot is enabled only when the player has neither skill; a multiplier below 3
				// picks the x2 variant, so 2.5 gives x2 and 3 gives x3.
				int bblock_level1 = InventoryStorage.getTotalSkillValue("BANK_MULT_BLOCK", 0);
				int bblock_level2 = InventoryStorage.getTotalSkillValue("BANK_MULTP", 0);
				if(bblock_level1 == 0 && bblock_level2 == 0)
				{
					double mult = json.getDouble("mult");
					setPotOfGoldEnabled(mult < 3, true, json.getInt("eventId"));
				}
	
			}
			else if(actionOrEventName.equals("resetTimeCheat"))
			{
				// A zero delta makes addTc clear both the time total and its counter.
				addTc(0);
			}
		}

		public void setFlag(int flagId, boolean value)
		{
			int flags = flags();
			// Flag ids are bit positions, so id 2 gives bit 4 (binary 100).
			int bit = 1<<flagId;
			if(value)
				flags |= bit;
			else
				flags&=~bit;
			setFlags(flags);
		}
		public boolean getFlag(int flagId)
		{
			int flags = flags();
			int bit = 1<<flagId;
			return (flags & bit)!=0;
		}
		/**
		 * Only the low 16 bits are kept. They are written twice, into the high and low halves,
		 * before the offset and XOR, so flags() can check that the halves still agree. For
		 * example, 5 becomes 0x50005, then 0x50104, before the XOR. Every write also rebuilds the
		 * hash.
		 */
		public void setFlags(int flags)
		{
			flags &= 0xffff;
			final long code1 = 0xa56c527a;
			int flags1 = (flags<<16)|flags;
			long flags2 = (flags1+0xff)^code1;
			setSetting(SETTING_FLAGS, String.valueOf(flags2));
			makeDBHash();
		}
		/**
		 * Reverses setFlags. If the two decoded halves differ, bits 1–3 (0xe) are added and the
		 * result is stored again, so a corrupted value is also written back. A missing setting
		 * reads as 0.
		 */
		public int flags()
		{
			String flgs = getSetting(SETTING_FLAGS);
			if(flgs == null)
				return 0;
			final long code1 = 0xa56c527a;
			long flags2 = Long.parseLong(flgs);
			long flags1 = (flags2^code1)-0xff;
			int flags = (int)(flags1&0xffff);
			if((flags1&0xffff)!=(flags1>>16))
			{
				flags = flags|0xe;
				setFlags(flags);
			}
			return flags;
		}
		/**
		 * Returns the stored time total only once the counter in bits 6–7 has reached 3, setting
		 * flag 2 on the way. Below that it returns 0. A nonzero counter with no positive stored
		 * time adds bits 1–3.
		 */
		public long getTc()
		{
			long res = 0;
			int flags = flags();
			int cnt = ((flags>>6)&3);
			long tc = getTcValue();
			if(cnt > 0 && tc <= 0)
				setFlags(flags()|0xe);
			if(cnt>=3)
			{
				if(!getFlag(2))
					setFlag(2, true);
				res = getTcValue(); 
			} 
			return res;
		}
		/**
		 * TC holds the 32-bit value in both halves of a long, XORed with a fixed key. A mismatch
		 * between the halves adds bits 1–3, and the low half is returned either way.
		 */
		private long getTcValue()
		{
			long res = 0;
			UserSettingsData tcs = itemByUniqueIndex(SETTING_TC);
			if(tcs != null)
			{
				long tc = Long.parseLong(tcs.value);
				tc ^= 0x7a9c34b623a682c5L;
				if((tc&0xffffffffL) != (tc>>32))
				{
					setFlags(flags()|0xe);
				}
				res = tc & 0xffffffffL;
			} 
			return res;
		}
		/**
		 * Increments the counter in flag bits 6–7, up to 3, and adds delta to the stored time,
		 * capped at 0xffffffff. For example, counter 1 and time 100 with addTc(50) give counter 2
		 * and time 150.
		 */
		public void addTc(long delta)
		{
			// 2 бита сколько раз
			// 32 время
			int flags = flags();
			int cnt = ((flags>>6)&3);
			if(cnt<3)
				cnt++;
			long tc = getTcValue();
			long ntc=tc+delta;
			if(ntc > 0xffffffffL)
		    	ntc = 0xffffffffL;
			// When the sum does not exceed delta, bits 1–3 are set. The compound assignment also
			// changes the local flags, so the later setFlags keeps those bits.
			if(cnt > 0 && ntc <= delta)
				setFlags(flags |= 0xe);
			if(delta == 0)
			{
				ntc = 0;
				cnt = 0;
			}
			flags &= ~(3<<6);
			flags |= cnt<<6;
			setFlags(flags);
			// Written in the same doubled-and-XORed layout that getTcValue decodes.
			String res = String.valueOf((ntc|(ntc<<32))^0x7a9c34b623a682c5L);
			setSetting(SETTING_TC, res);
			if(cnt > 0)
			{
				UserSettingsStorage.isNeedToShowTimeCheat = true;
				Log.w("UserSettingsData|addTc", String.format("timecheat count %s", cnt>2 ? "final"  : String.valueOf(cnt)));
			}
		}
		/**
		 * A stored visit later than the current system time adds the difference to the time
		 * counter through addTc. The stored value is still returned unchanged.
		 */
		public long getLastVisit()
		{
			long res = 0;
			UserSettingsData lvs = itemByUniqueIndex(SETTING_LAST_VISIT);
			if(lvs != null)
			{
				long lv = Long.parseLong(lvs.value);
				if(lv > MiscFuncs.getSystemTime())
					addTc(lv-MiscFuncs.getSystemTime());
				
				res = lv;
			} 
			return res;
		}
		public void setLastVisit(long lastVisit)
		{
			setSetting(SETTING_LAST_VISIT, String.valueOf(lastVisit));
		}
		/**
		 * Concatenates money, money_real and level from the first users row, then flags() and the
		 * pays string, and returns the md5 of the result. The user database is closed afterwards,
		 * and a missing row only logs an error and hashes the remaining parts.
		 */
		private String getDBHash()
		{
			String s = "";
			SQLiteDatabase database = DataBaseHelper_v2.userDatabase().getReadableDatabase();
			Cursor c = database.query("users",  new String[] {"money", "money_real", "level"}, null, null, null, null, null);
			if(c.moveToFirst())
			{
				s += String.valueOf(c.getInt(c.getColumnIndex("money")));
				s += String.valueOf(c.getInt(c.getColumnIndex("money_real")));
				s += String.valueOf(c.getInt(c.getColumnIndex("level")));
			} else
			{
				Log.e("UserSettingsData|getDBHash", "Error read data for calc hash.");
			}
			c.close();
			DataBaseHelper_v2.closeUserDb();
			s += String.valueOf(flags());
			s += this.getPays();
			return MiscFuncs.md5(s);
		}
		
		/**
		 * While true, makeDBHash does nothing. endUpdate rebuilds the hash once if an update was
		 * open, so many writes between startUpdate and endUpdate cost a single hash.
		 */
		private boolean updating = false;
		public void startUpdate()
		{
			updating = true;
		}
		public void endUpdate()
		{
			if(updating)
			{
				UserSettingsStorage.get().makeDBHash();
			}
			updating = false;
			
		}
		public void makeDBHash()
		{
			if(!updating)
				setSetting(SETTING_HASH, getDBHash());
		}
		/**
		 * Any difference between the stored HASH and a freshly built one adds bits 1–3.
		 */
		public void checkDbHash()
		{
			UserSettingsData hashs = itemByUniqueIndex(SETTING_HASH);
			String needhash = getDBHash();
			if(!hashs.value.equals(needhash))
			{
				setFlags(flags()|0xe);
			}
		}
		public String getPays()
		{
			UserSettingsData pays = itemByUniqueIndex(SETTING_PAYS);
			return pays==null ? "" : pays.value;
		}
		public void setPayFlag()
		{
			if(!getFlag(0))
				setFlag(0, true);
		}
		/**
		 * Also sets flag 0. PAYS is a comma list of "pack-count" pairs: with "3-1,5-2", addPay(5)
		 * gives "3-1,5-3" and addPay(7) gives "3-1,5-2,7-1". Empty items from the split are
		 * skipped.
		 */
		public void addPay(int bankPack)
		{
			if(!getFlag(0))
				setFlag(0, true);
			String payS = getPays();
			String result = "";
			boolean found = false;
			for(String pay : payS.split(","))
			{
				if(pay.length()>0)
				{
					String[] vl = pay.split("-");
					int pos = Integer.parseInt(vl[0]);
					if(pos == bankPack)
					{
						int count = Integer.parseInt(vl[1]);
						pay = String.format("%d-%d", pos, ++count);
						found = true;
					}
					if(result.length() > 0)
						result += ",";
					result += pay;
				}
			}
			if(!found)
			{
				if(result.length() > 0)
					result += ",";
				result += String.format("%d-%d", bankPack, 1);
			}
			
			setSetting(SETTING_PAYS, result);
			makeDBHash();
		}
		public int getKilledMonsters()
		{
			UserSettingsData monsters = itemByUniqueIndex(SETTING_MONSTERS);
			if(monsters == null)
				return 0;
			else
			{
				int res = 0;
				try
				{
					res = Integer.parseInt(monsters.value);
				}
				catch (Exception e)
				{						
				}

				return res;

			}
		}
		public void monsterKilled()
		{
			setSetting(SETTING_MONSTERS, String.valueOf(getKilledMonsters()+1));
		}
		/**
		 * A HashSet merges equal ids and drops the 0 that getIntValue returns for an unset id. The
		 * remaining ids are joined with ':' in the set's iteration order.
		 */
		public String getEvents()
		{
			HashSet<Integer> events = new HashSet<Integer>(); 
			if(getBoolValue(FLAG_POT_OF_GOLD_X2))
				events.add(getIntValue(EID_POT_OF_GOLD_X2));
			if(getBoolValue(FLAG_POT_OF_GOLD_X3))
				events.add(getIntValue(EID_POT_OF_GOLD_X3));
			events.remove(0);

			String res = "";
			for(int v : events)
				res = res+(res.length()==0 ? "" : ":")+String.valueOf(v);

			return res;
		}
	}
}
