/*
 * Marks a stored user quest as viewed, saves it through Quest.user_quest_save and dispatches
 * UPDATE_USER_QUESTS so listeners refresh.
 */
package com.elravo.mmandroid.commands;

import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.data.UserQuestData;
import com.elravo.mmandroid.data.events.GameEvents;

public class ViewQuestCommand {

  static public void behavior(int userQuestId, int userQuestFlag){
    // The id must resolve to data, or setViewed throws on null.
    UserQuestData uqd = UserQuestData.UserQuestDataStorage.getInstance().getData(userQuestId);
    uqd.setViewed();
    Quest.user_quest_save(uqd);
    GameEvents.dispatchEvent(GameEvents.Events.UPDATE_USER_QUESTS);
  }

}
