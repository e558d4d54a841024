/*
 * Loads artikul entries for event notices from event_notice_artikuls, indexed by event_notice_id.
 * gCount is not read from the row. It starts at 0, and getGCountText abbreviates it for display.
 */
package com.elravo.mmandroid.dataex;

import com.elravo.mmandroid.data.Lang;

public class EventNoticeArtikulsData extends AbstractDatas.IntKeyStorageData {

	public int event_notice_id;
	public int artikul_id;
	public int cnt; // Artikuls cnt

	public int gCount = 0;


	public String getGCountText(){
		int num = gCount;
		// Integer division truncates before floor is applied. 2,500,000 shows as 2 plus the
		// million word, and 1,500 shows as 1 plus the thousand word. Exactly 1,000 is not above
		// the threshold and shows as 1000.
		if(num > 1000000){
			return String.valueOf ( (int) Math.floor(num / 1000000) + " " + Lang.text("emw.milion") );
		} else if(num > 1000){

			return String.valueOf ( (int) Math.floor(num / 1000) + " " + Lang.text("emw.thousand") );
		}
		return String.valueOf (num);
	}

	public static class EventNoticeArtikulsStorage  extends AbstractIntKeyStorage<EventNoticeArtikulsData> {

		private static EventNoticeArtikulsStorage _instance = null;
		public static EventNoticeArtikulsStorage get() {
			return _instance;
		}
		public EventNoticeArtikulsStorage() {
			super("event_notice_artikuls");
			_instance = this;

			indexes = new AbstractIndexes.IAbstractIndex[] {
					new AbstractIndexes.HashedIntIndex<EventNoticeArtikulsData>() {
						@Override
						public Integer getIndexKey(EventNoticeArtikulsData info) {
							return info.event_notice_id;
						}
					}
			};
		}

		@Override
		protected EventNoticeArtikulsData fillData(NodeCursor cursor) throws Exception {

			EventNoticeArtikulsData obj = new EventNoticeArtikulsData();

			/*
			  `event_notice_id`,  `artikul_id`,  `cnt`,  
			 */
			
			obj.event_notice_id = cursor.getInt("event_notice_id");
			obj.artikul_id = cursor.getInt("artikul_id");
			obj.cnt = cursor.getInt("cnt");
			
			return obj;
		}

	}

}
