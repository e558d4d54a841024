/*
 * Pairs a phenomenon with a mode type, loaded from phenomenon_smodes; the storage registers itself
 * as the static instance when built.
 */
package com.elravo.mmandroid.dataex;

public class PhenomenonSModeData extends AbstractDatas.IntKeyStorageData {
	public int phenomenonId;
	public int modeTypeId;
	
	public static class PhenomenonSModeStorage extends AbstractIntKeyStorage<PhenomenonSModeData> {
		
		private static PhenomenonSModeStorage _instance;
		
		public static PhenomenonSModeStorage get() {
			return _instance;
		}
		
		public PhenomenonSModeStorage() {
			super("phenomenon_smodes");
			_instance = this;
			indexes = new AbstractIndexes.IAbstractIndex[] {
					new AbstractIndexes.SimpleCheckIntIndex<PhenomenonSModeData>() {
						@Override
						public boolean check(PhenomenonSModeData obj, Integer val) {
							return obj.phenomenonId == val;
						}
						
					}	
			};
		}

		/* (non-Javadoc)
		 * @see com.elravo.mmandroid.dataex.AbstractIntKeyStorage#fillData(com.elravo.mmandroid.dataex.NodeCursor)
		 */
		@Override
		protected PhenomenonSModeData fillData(NodeCursor cursor)
				throws Exception {
			PhenomenonSModeData obj = new PhenomenonSModeData();
			
			obj.phenomenonId = cursor.getInt("phenomenon_id");
			obj.modeTypeId = cursor.getInt("mode_type_id");
			
			return obj;
		}
	}
}
