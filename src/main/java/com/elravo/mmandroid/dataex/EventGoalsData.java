/*
 * Loads event goals from the event_goals table, indexed by event id. Each goal has a count, a goal
 * kind and one value. The isGoal methods compare the kind against the MONSTER and ARTIKUL
 * constants.
 */
package com.elravo.mmandroid.dataex;

public class EventGoalsData extends  AbstractDatas.IntKeyStorageData {
	public static final String GOAL_MONSTER = "MONSTER";
	public static final String GOAL_ARTIKUL = "ARTIKUL";

	public int event_id;
	public int cnt;

	public String goal; // MONSTER или ARTIKUL

	public Integer value1;

	/**
	 * Case-sensitive comparison. Requires goal to be non-null, since equals is called on it.
	 */
	public boolean isGoalMonster() {
		return goal.equals(GOAL_MONSTER);
	}

	public boolean isGoalArtefact() {
		return goal.equals(GOAL_ARTIKUL);
	}

	public static class EventGoalsStorage  extends AbstractIntKeyStorage<EventGoalsData> {

		private static EventGoalsStorage _instance = null;
		public static EventGoalsStorage get() {
	        return _instance;
	    }
		public EventGoalsStorage() {
			super("event_goals");
			_instance = this;

			// Index 0 groups goals by event_id, so one event can have several goals.
			indexes = new AbstractIndexes.IAbstractIndex[] {
					new AbstractIndexes.HashedIntIndex<EventGoalsData>() {
						@Override
						public Integer getIndexKey(EventGoalsData info) {
							return info.event_id;
						}
					}
			};
		}

		@Override
		protected EventGoalsData fillData(NodeCursor cursor) throws Exception {

			EventGoalsData obj = new EventGoalsData();

			/*
			 `event_id`,  `cnt`,  `goal`,  `value1`,
			 */
			
			obj.event_id = cursor.getInt("event_id");
			obj.cnt = cursor.getInt("cnt");
			obj.goal = cursor.getString("goal");
			obj.value1 = cursor.getInt("value1");
			
			return obj;
		}

	}

}
