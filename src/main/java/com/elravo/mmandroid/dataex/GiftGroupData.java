/*
 * Registers the gift_groups table with a storage that creates an empty GiftGroupData for each row,
 * reading no columns. The most recently constructed storage is returned by get().
 */
package com.elravo.mmandroid.dataex;

public class GiftGroupData  extends AbstractDatas.IntKeyStorageData {

	public static class GiftGroupStorage  extends AbstractIntKeyStorage<GiftGroupData> {

		private static GiftGroupStorage _instance = null;
		public static GiftGroupStorage get() {
			return _instance;
		}
		public GiftGroupStorage() {
			super("gift_groups");
			_instance = this;
		}

		@Override
		protected GiftGroupData fillData(NodeCursor cursor) throws Exception {

			return new GiftGroupData();
		}

	}

}
