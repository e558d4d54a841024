/*
 * Describes one play mode read from a data row: its title, code, experience and money modifiers
 * and maximum count. It also declares string constants for mode codes.
 */
package com.elravo.mmandroid.data;

import com.elravo.mmandroid.dataex.AbstractDatas;
import com.elravo.mmandroid.dataex.NodeCursor;

public class ModeData extends AbstractDatas.IntKeyStorageData{
	
	public static final String NORMAL_MODE = "NORMAL";
	public static final String NIGHT_MODE = "NIGHT";
	public static final String HYPERVISION_MODE = "HYPERVISION";
	public static final String MIRROR_MODE = "MIRROR";
	public static final String REFLECTION_MODE = "REFLECTION";
	public static final String SIGNS_HELP_MODE = "SIGNS_HELP";
	/**
	 * Here the constant's name differs from its value: SILUET_ROTATION_MODE is REVERSE, while
	 * SILUET_MODE is SILHOUETTE.
	 */
	public static final String SILUET_ROTATION_MODE = "REVERSE";
	
	public static final String SIGNS_MODE = "SIGNS"; // Разные режимы Знаков
	public static final String SIGNS_ORDER_MODE = "SIGNS_ORDER";
	public static final String SILUET_MODE = "SILHOUETTE";
	public static final String MIXED_LETTERS_MODE = "MIXED_LETTERS";
	
	public int modeId;
	public String title;
	public int expModAbs;
	public int expMod;
	public int moneyModAbs;
	public int moneyMod;
	public String code;
	public int maxCnt;
	
	public ModeData(NodeCursor c) {
		super();
		modeId = c.getInt("id");
		title = c.getString("title");
		expModAbs = c.getInt("exp_mod_abs");
		expMod = c.getInt("exp_mod");
		moneyModAbs = c.getInt("money_mod_abs");
		moneyMod = c.getInt("money_mod");
		code = c.getString("code");
		maxCnt = c.getInt("max_cnt");
	}
}
