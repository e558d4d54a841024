/*
 * Loads rows of event_notice_bonuses, keeping the notice id and a progress value. Rows are indexed
 * by event_notice_id so all rows of one notice can be listed together.
 */
package com.elravo.mmandroid.dataex;

public class EventNoticeBonusesData extends  AbstractDatas.IntKeyStorageData {

	public int event_notice_id;
	public int progress; // Bonus progress value
	
	public static class EventNoticeBonusesStorage  extends AbstractIntKeyStorage<EventNoticeBonusesData> {

		private static EventNoticeBonusesStorage _instance = null;
		public static EventNoticeBonusesStorage get() {
			return _instance;
		}
		public EventNoticeBonusesStorage() {
			super("event_notice_bonuses");
			_instance = this;

			// Index 0 is the notice-id index, and a single notice can own several rows.
			indexes = new AbstractIndexes.IAbstractIndex[] {
					new AbstractIndexes.HashedIntIndex<EventNoticeBonusesData>() {
						@Override
						public Integer getIndexKey(EventNoticeBonusesData info) {
							return info.event_notice_id;
						}
					}
			};
		}

		@Override
		protected EventNoticeBonusesData fillData(NodeCursor cursor) throws Exception {

			EventNoticeBonusesData obj = new EventNoticeBonusesData();

			/*
			 `event_notice_id`,  `progress`
			 */
			
			obj.event_notice_id = cursor.getInt("event_notice_id");
			obj.progress = cursor.getInt("progress");
			
			return obj;
		}

	}

}
