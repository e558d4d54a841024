/*
 * Loads rows of the quest_rnd_artikul_ex table into records pairing a quest id with an artikul id.
 * The most recently constructed storage is reachable through get().
 */
package com.elravo.mmandroid.dataex;

public class QuestRndArtikulExData extends AbstractDatas.IntKeyStorageData {
	
	public int questId;
	public int artikulId;
	
	public static class QuestRndArtikulExStorage extends AbstractIntKeyStorage<QuestRndArtikulExData> {
		
		private static QuestRndArtikulExStorage _instance;
		
		public static QuestRndArtikulExStorage get() {
			return _instance;
		}

		public QuestRndArtikulExStorage() {
			super("quest_rnd_artikul_ex");
			// get() returns null until this constructor has run, and each new instance replaces
			// the previous one.
			_instance = this;
		}

		@Override
		protected QuestRndArtikulExData fillData(NodeCursor cursor) throws Exception {
			QuestRndArtikulExData obj = new QuestRndArtikulExData();
			obj.questId = cursor.getInt("quest_id");
			obj.artikulId = cursor.getInt("artikul_id");
			return obj;
		}
		
	}
	
}
