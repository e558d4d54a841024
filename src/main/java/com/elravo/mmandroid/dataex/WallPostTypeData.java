/*
 * Holds the wall post types: each row's code, game text, bonus id, maximum count and sn_flags are
 * read from a NodeCursor into WallPostTypeData. WallPostTypeStorage finds them by code through a
 * unique string index, and the WALL_POST_* constants are codes to look up there. The storage takes
 * no database argument and registers itself as the instance returned by get().
 */
package com.elravo.mmandroid.dataex;

public class WallPostTypeData  extends AbstractDatas.IntKeyStorageData  {

	/**
	 * Some constant names differ from their values, such as WALL_POST_TUTORIAL_BASEMENT_END
	 * holding "TUTORIAL_BASEMENT" and WALL_POST_TUTORUAL_FINISHED holding "TUTORUAL_END". Lookups
	 * must use the value.
	 */
	public static final String WALL_POST_LEVEL_UP = "LEVEL_UP";
	public static final String WALL_POST_LEVEL_UP_ENL = "LEVEL_UP_ENL";
	public static final String WALL_POST_GIFT = "GIFT";
	public static final String WALL_POST_BOSS_JOIN = "BOSS_JOIN";
	public static final String WALL_POST_FRIEND_HELPED = "FRIEND_HELPED";
	public static final String WALL_POST_FRIEND_EMBOLD = "FRIEND_EMBOLD";
	public static final String WALL_POST_FRIEND_HINT = "FRIEND_HINT";
	public static final String WALL_POST_FRIEND_SLEEP = "FRIEND_SLEEP";
	public static final String WALL_POST_FRIEND_RESCUED = "FRIEND_RESCUED";
	public static final String WALL_POST_FRIEND_RECORD = "FRIEND_RECORD";
	public static final String WALL_POST_ASK_ARTIKUL = "ASK_ARTIKUL";
	public static final String WALL_POST_ASK_ARTIKUL_ALL = "ASK_ARTIKUL_ALL";
	public static final String WALL_POST_GATHER_SET = "GATHER_SET";
	public static final String WALL_POST_ACHIEVEMENT_GOAL = "ACHIEVEMENT_GOAL";
	public static final String WALL_POST_ACHIEVEMENT_END = "ACHIEVEMENT_END";
	public static final String WALL_POST_EXPEDITION_LEVEL_UP = "EXPEDITION_LEVEL_UP";
	public static final String WALL_POST_EXPEDITION_OPEN = "EXPEDITION_OPEN";
    public static final String WALL_POST_EXPEDITION_GROUP_OPEN = "EXPEDITION_GROUP_OPEN";
    public static final String WALL_POST_TUTORIAL_BASEMENT_END = "TUTORIAL_BASEMENT";    
	public static final String WALL_POST_ENERGY = "ENERGY";
	public static final String WALL_POST_PHENO_AWAY = "PHENO_AWAY";
	public static final String WALL_POST_OPEN_ROOM = "OPEN_ROOM";
    public static final String WALL_POST_ROOM_ML = "ROOM_ML";
    public static final String WALL_POST_TUTORUAL_EXP_END = "TUTORUAL_EXP_END";
    public static final String WALL_POST_TUTORUAL_FINISHED = "TUTORUAL_END"; 
    public static final String WALL_POST_QUEST_COMPLETE = "QUEST_COMPLETE";
    public static final String WALL_POST_WISHLIST = "WISHLIST";
    public static final String WALL_POST_MY_CLAN = "MY_CLAN";
    public static final String WALL_POST_BOSS_STATE = "BOSS_STATE";
    public static final String WALL_POST_EASTER_EGG = "EASTER_EGG";
    public static final String WALL_POST_COMPLIMENT = "COMPLIMENT";
    
    
    /**
     * Key of the unique index that get().itemByUniqueIndex-style lookups use.
     */
    public String code; // type string
	public String gameText;
	public int bonusId;
	public int countMax;
	/**
	 * Filled from the "sn_flags" field, not a field named "flags".
	 */
	public int flags;

	public static class WallPostTypeStorage extends AbstractIntKeyStorage<WallPostTypeData> {

		private static WallPostTypeStorage _instance = null;

        public static WallPostTypeStorage get() {
            return _instance;
        }
		public WallPostTypeStorage()
        {
            super("wall_post_types");
            _instance = this;
            indexes = new AbstractIndexes.IAbstractIndex[] { 
            		new AbstractIndexes.HashedUniqueStringIndex<WallPostTypeData>(){

						@Override
						public String getIndexKey(WallPostTypeData object) {
							return object.code;
						}} 
            };
        }


        /**
         * Each field is read by name, not by position, so field order in the source does not
         * matter.
         */
        @Override
        protected WallPostTypeData fillData(NodeCursor cursor) throws Exception {
        	WallPostTypeData data = new WallPostTypeData();
        	data.code = cursor.getString("code"); 
        	data.gameText = cursor.getString("game_text");
        	data.bonusId = cursor.getInt("bonus_id");
        	data.countMax = cursor.getInt("count_max");
        	data.flags = cursor.getInt("sn_flags");
            
            return data;
        }
	}

}
