/*
 * Loads reputation tiers, each pairing a reputation threshold with a help count, and picks the
 * tier that applies to a given reputation by walking all tiers sorted by threshold.
 */
package com.elravo.mmandroid.dataex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ReputationData extends AbstractDatas.IntKeyStorageData {
	
	public int reputation;
	public int helpCount;
	
	public static class ReputationStorage extends AbstractIntKeyStorage<ReputationData> {
		
		private static ReputationStorage _instance;
		
		public static ReputationStorage get() {
			return _instance;
		}

		public ReputationStorage() {
			super("reputations");
			_instance = this;
		}
		@Override
		protected ReputationData fillData(NodeCursor cursor) throws Exception {
			ReputationData obj = new ReputationData();
			obj.reputation = cursor.getInt("reputation");
			obj.helpCount = cursor.getInt("help_count");
			return obj;
		}
		
		/**
		 * Returns the highest tier whose threshold is strictly below rep, or the lowest tier if
		 * none is below. With thresholds 0, 100 and 250, rep 100 stops at 100 and returns the 0
		 * tier, while rep 101 returns the 100 tier. With no tiers loaded, sorted.get(0) throws
		 * IndexOutOfBoundsException.
		 */
		public ReputationData getReputationData(int rep) {
			ArrayList<ReputationData> sorted = new ArrayList<ReputationData>(all());
			Collections.sort(sorted, new Comparator<ReputationData>() {
				@Override
				public int compare(ReputationData lhs, ReputationData rhs) {
					return (lhs.reputation < rhs.reputation ? -1 : (lhs.reputation == rhs.reputation ? 0 : 1));
				}
			});
			
			ReputationData result = sorted.get(0);
			for(int i=0; i<sorted.size(); i++) {
				ReputationData repData = sorted.get(i);
				if(repData.reputation >= rep) {
					break;
				} else {
					result = repData;
				}
			}
			return result;
		}
		
	}

}
