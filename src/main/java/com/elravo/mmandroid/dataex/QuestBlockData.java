/*
 * Records that a quest needs another quest, loaded from quest_needs, with need_quest_id stored as
 * blockQuestId. The storage indexes rows with a unique index on questId at position
 * INDEX_ITEM_QUEST_ID and registers itself as the static instance.
 */
package com.elravo.mmandroid.dataex;

import android.util.Log;

public class QuestBlockData extends AbstractDatas.IntKeyStorageData  { 
	public int questId;
	public int blockQuestId;
	
	public QuestBlockData(NodeCursor cursor) {
		questId=cursor.getInt("quest_id");
		blockQuestId=cursor.getInt("need_quest_id");
		
		// Runs for every loaded row, so each record writes one debug line.
		Log.d("quest_data", "QuestBlockData | questId = " + questId + " blockQuestId = " + blockQuestId);
	}
	

	public static class QuestBlockStorage extends AbstractIntKeyStorage<QuestBlockData> {

		public static final int INDEX_ITEM_QUEST_ID = 0;

		private static QuestBlockStorage instance;
		public static QuestBlockStorage get() {
			return instance;
		}

		public QuestBlockStorage() {
			super("quest_needs");
			instance = this;
			indexes = new AbstractIndexes.IAbstractIndex[] { new AbstractIndexes.HashedUniqueIntIndex<QuestBlockData>() {
				@Override
				public Integer getIndexKey(QuestBlockData object) {
					return object.questId;
				}
			} };
		}

		@Override
		protected QuestBlockData fillData(NodeCursor cursor) throws Exception {
			return new QuestBlockData(cursor);
		}
	}

}
