/*
 * One quest drop rule, linking a quest to a room, mode, phenomenon, monster type, expedition and
 * an artikul, with a count range and a probability. QuestDropStorage loads these rules from
 * quest_drop and indexes them by quest_id, so one quest can have several drops. The storage is
 * reached through getInstance(), which its constructor sets.
 */
package com.elravo.mmandroid.dataex;

public class QuestDrop extends AbstractDatas.IntKeyNativeStorageData  {

	public int quest_id = 0;
	public int room_id = 0;
	public int mode_id = 0;
	public int phenomenon_id = 0;
	public int monster_type_id = 0;
	public int help_type = 0;
	public int artikul_id = 0;
	public int count = 0;
	public int countMax = 0;
	public int prob = 0;
	public int rnd_artikul = 0;
	public int expedition_id = 0;

	public QuestDrop(){

	}

	/**
	 * Copies each of the twelve declared fields and the inherited id; the twelve are ints, so the
	 * copy shares no state with the original through them.
	 */
	public QuestDrop(QuestDrop original){
		this.artikul_id = original.artikul_id;
		this.count = original.count;
		this.countMax = original.countMax;
		this.expedition_id = original.expedition_id;
		this.help_type = original.help_type;
		this.id = original.id;
		this.mode_id = original.mode_id;
		this.monster_type_id = original.monster_type_id;
		this.phenomenon_id = original.phenomenon_id;
		this.prob = original.prob;
		this.quest_id = original.quest_id;
		this.rnd_artikul = original.rnd_artikul;
		this.room_id = original.room_id;

	}

	public static class QuestDropStorage extends AbstractNativeIntKeyStorage<QuestDrop> {

		private static QuestDropStorage instance;
		public static QuestDropStorage getInstance() {
			return instance;
		}

		public QuestDropStorage(){
			super("QuestDropStorage", "quest_drop");
			instance=this;
			indexes=new AbstractIndexes.IAbstractIndex[]{
				new AbstractIndexes.HashedIntIndex<QuestDrop>() {
					@Override
					public Integer getIndexKey(QuestDrop object) {
						return object.quest_id;
					}
				}
			};
		}

		/**
		 * Unlike the other storages, this fillData is public and declares no exception. Each
		 * missing or bad attribute reads as 0 through NodeCursor, and the count_max attribute
		 * fills countMax.
		 */
		@Override
		public QuestDrop fillData(NodeCursor c) {
			QuestDrop obj=new QuestDrop();
			obj.quest_id=c.getInt("quest_id");
			obj.room_id=c.getInt("room_id");
			obj.mode_id=c.getInt("mode_id");
			obj.phenomenon_id=c.getInt("phenomenon_id");
			obj.monster_type_id=c.getInt("monster_type_id");
			obj.help_type=c.getInt("help_type");
			obj.artikul_id=c.getInt("artikul_id");
			obj.count=c.getInt("count");
			obj.countMax=c.getInt("count_max");
			obj.prob=c.getInt("prob");
			obj.rnd_artikul=c.getInt("rnd_artikul");
			obj.expedition_id=c.getInt("expedition_id");

			return obj;
		}
	}
}
