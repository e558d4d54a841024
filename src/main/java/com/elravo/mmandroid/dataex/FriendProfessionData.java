/*
 * Describes friend professions from friend_professions and reduces each to a single bonus kind.
 * Drop chance takes priority over money percent, which takes priority over experience percent.
 * getValue turns that kind into a percentage, getMultiplier into a factor and getBonusDescription
 * into localized text. getDummyProfession returns an empty profession titled Dummy with kind NONE.
 */
package com.elravo.mmandroid.dataex;

import com.elravo.mmandroid.data.Lang;

public class FriendProfessionData extends AbstractDatas.IntKeyStorageData {

	public int money;
	public int exp;
	public int drop_chance;
	
	public int money_p;
	public int exp_p;
	
	public String title = "Dummy";
	
	public enum BonusType {
		DROP,
		MONEY,
		EXP,
		NONE
	}
	
	public BonusType getBonusType() {
		BonusType type = BonusType.NONE;
		// Only the first positive field counts: drop_chance 5 with money_p 10 gives DROP, and
		// money_p is ignored.
		if (drop_chance > 0) {
			type = BonusType.DROP;
		} else if (money_p > 0 ) {
			type = BonusType.MONEY;
		} else if (exp_p > 0) {
			type = BonusType.EXP;
		}
		
		return type;
	}
	
	public static FriendProfessionData getDummyProfession() {
		return new FriendProfessionData();
	}
	
	public int getValue() {
		int val = 0;
		switch(getBonusType()) {
		case DROP:
			val = drop_chance;
			break;
		case EXP:
			val = exp_p;
			break;
		case MONEY:
			val = money_p;
			break;
		case NONE:
			break;
		}
		
		return val;
	}
	
	public double getMultiplier() {
		double res = 1.0;
		// Turns a percentage into a factor: exp_p 25 gives 1.25, and NONE gives 1.0.
		res += (getValue() / 100.0);
		return res;
	}
	
	public String getBonusDescription() {
		String res = null;
		switch(getBonusType()) {
		case DROP:
			res = Lang.text("mfw.bonus_drop");
			break;
		case EXP:
			res = Lang.text("mfw.bonus_exp");
			break;
		case MONEY:
			res = Lang.text("mfw.bonus_money");
			break;
		case NONE:
			res = "Empty description";
			break;
		}
		
		return res;
	}
	
	public String getTitle() {
		// title is used as a Lang key; the dummy's Dummy title goes through the same lookup.
		return Lang.text(title);
	}

	public static class FriendProfessionStorage  extends AbstractIntKeyStorage<FriendProfessionData> {

		private static final String FRIEND_PROFESSIONS_TABLE = "friend_professions";

		private static FriendProfessionStorage _instance = null;
	    public static FriendProfessionStorage get() {
	        return _instance;
	    }
	    public FriendProfessionStorage() {
	    	super (FRIEND_PROFESSIONS_TABLE);
	        _instance = this;
	    }

		@Override
		protected FriendProfessionData fillData(NodeCursor cursor) throws Exception {

			FriendProfessionData data = new FriendProfessionData();

			data.title = cursor.getString("title");
			data.money = cursor.getInt("money");
			data.exp = cursor.getInt("exp");
			data.drop_chance = cursor.getInt("drop_chance");

			data.money_p   = cursor.getInt("money_p");
			data.exp_p   = cursor.getInt("exp_p");


			return data;
		}

	}

}
