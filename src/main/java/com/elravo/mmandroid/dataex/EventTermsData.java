/*
 * Loads event terms from event_terms, each with text, a type, one value and a sort value. Terms
 * are indexed by event id so the terms of one event can be listed together.
 */
package com.elravo.mmandroid.dataex;

public class EventTermsData extends  AbstractDatas.IntKeyStorageData {
	public String text;
	public int event_id;
	public String type;
	public Integer value1;
	public Integer sort_val;




	public static class EventTermsStorage  extends AbstractIntKeyStorage<EventTermsData> {

		private static EventTermsStorage _instance = null;
		public static EventTermsStorage get() {
			return _instance;
		}
		public EventTermsStorage() {
			super("event_terms");
			_instance = this;

			indexes = new AbstractIndexes.IAbstractIndex[] {
					new AbstractIndexes.HashedIntIndex<EventTermsData>() {
						@Override
						public Integer getIndexKey(EventTermsData info) {
							return info.event_id;
						}
					}
			};
		}

		@Override
		protected EventTermsData fillData(NodeCursor cursor) throws Exception {

			EventTermsData obj = new EventTermsData();

			/*
			 * `text`,  `event_id`,  `type`,  `value1`,  `sort_val`
			 */
			
			obj.event_id = cursor.getInt("event_id");
			obj.text = cursor.getString("text");
			obj.type = cursor.getString("type");
			obj.value1 = cursor.getInt("value1");
			// Nothing in this storage orders terms by sort_val; the value is only stored.
			obj.sort_val = cursor.getInt("sort_val");
			
			return obj;
		}

	}

}
