/*
 * Builds the drop list of one room, either for a master level from its mlBonusId or for a room
 * mode from its bonusId, and sorts it by descending percent. Each constructor sets only one of
 * masterLevel and modeId; the other stays 0.
 */
package com.elravo.mmandroid.data;

import com.elravo.mmandroid.dataex.BonusItemData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class RoomDropData implements Serializable
{

	private static final long			serialVersionUID	= -6442107223573980698L;
	public ArrayList<DropItemData>	dropItems           = new ArrayList<DropItemData>();
	public int						masterLevel;
	public int 						modeId;

	public RoomDropData(MasterLevelData ml)
	{
		masterLevel = ml.masterLevel;
		Collection<BonusItemData> bid = BonusItemData.BonusItemStorage.get().listByIndex(ml.mlBonusId);
		// A null bonus list leaves dropItems empty.
		if (bid != null) {
			for (BonusItemData bonus : bid) {
				dropItems.add(new DropItemData(bonus.intField(), bonus.intV1(), bonus.dropWeight, bonus.prob));
			}
		}
		Collections.sort(dropItems, new SortDrop());
	}
	
	public RoomDropData(RoomModeData modeData) {
		modeId = modeData.id;
		Collection<BonusItemData> bid = BonusItemData.BonusItemStorage.get().listByIndex(modeData.bonusId);
		if (bid != null) {
			for (BonusItemData bonus : bid) {
				if (bonus != null) {
					dropItems.add(new DropItemData(bonus.intField(), bonus.intV1(), bonus.dropWeight, bonus.prob));
				}
			}
		}
		Collections.sort(dropItems, new SortDrop());
	}
	
	class SortDrop implements Comparator<DropItemData>
	{
		@Override
		public int compare(DropItemData o1, DropItemData o2) 
		{
			// Higher percent comes first, so items with 40, 10 and 25 are sorted as 40, 25, 10.
			// Equal percents compare as 0 and keep their order.
			return o1.percent > o2.percent ? -1 : (o1.percent == o2.percent ? 0 : 1);
		}
	}
}
