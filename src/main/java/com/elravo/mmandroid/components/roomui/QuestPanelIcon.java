/*
 * Wraps a quest definition, and optionally the user's progress record for it, to choose icons and
 * decide how a quest panel row is shown. Icon lookup falls through from the quest's own icon to
 * the icon of its first goal, which is picked by goal type, with artikul 5087 as the fallback
 * wherever nothing else resolves. The timing methods refresh time_end from
 * QuestDataStorage.arrayOfTimes, take the smaller of the user limit and the quest limit, and feed
 * getItemViewType's bit flags. As an event listener, the object updates the timer text in view on
 * every second tick until time runs out or the quest ends. It then unsubscribes and asks for the
 * user quest list to be refreshed. The timing and view-type methods read _userQuestData, so they
 * need the UserQuestData constructor.
 */
package com.elravo.mmandroid.components.roomui;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.QuestData;
import com.elravo.mmandroid.data.QuestsStorage;
import com.elravo.mmandroid.data.RoomData;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.data.SetData;
import com.elravo.mmandroid.data.SetStorage;
import com.elravo.mmandroid.data.UserQuestData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.dataex.QuestGoalData;
import com.elravo.mmandroid.utils.MiscFuncs;
import com.elravo.mmandroid.utils.StrFuncs;

public class QuestPanelIcon implements IGameEvent
{
    /**
     * Leaves _userQuestData null, so only the icon and blocking methods can be used on such an
     * instance.
     */
    public QuestPanelIcon(QuestData data)
    {
        _questData = data;
    }

    public QuestPanelIcon(UserQuestData someData)
    {
        _userQuestData = someData;
        _questData = QuestsStorage.getQuest(_userQuestData.questId);
    }
    
    public QuestData _questData;
    public UserQuestData _userQuestData;

    /**
     * True if the quest's content group is blocked or the quest itself is blocked; the log line
     * only records the second case.
     */
    public boolean isBlockGroupContent()
    {
        if(_questData.isBlockedQuest()) Log.d("quest_data", "QuestPanelIcon | quest.id = " + _questData.id + " is BLOCKED");
        return QuestData.QuestDataStorage.getInstance().blockContentGroup(_questData.id) || _questData.isBlockedQuest();
    }
    
    /**
     * Order: the quest's own icon name, then the non-square icon of the first goal, then artikul
     * 5087; any exception during lookup counts as no icon.
     */
    public String getQuestIconName()
    {
        String res = null;

        try
        {
            if(_questData.iconName != null && !_questData.iconName.equals(""))
            {
                res = _questData.getFullIconName();
            }
            else
            {
                if(_questData.goals() != null && _questData.goals().size() != 0)
                {
                    res = getQuestGoalIconName(_questData.goals().iterator().next(), false);
                }
            }
        } catch (Exception ex) { ex.printStackTrace(); }
        
        if(res == null)
        {
            res = ArtikulStorage.getArtikul(5087).getFullFileName();
        }
        
        return res;
    }
    
    /**
     * A goal's explicit icon always wins; otherwise the goal type picks the file, and squareIcon
     * matters only for room goals.
     */
    public static String getQuestGoalIconName(QuestGoalData goalData, boolean squareIcon)
    {
        String res = null;
        if(goalData.icon != null && !goalData.icon.equals(""))
        {
            res = goalData.getFullIconName();
        }
        else if(goalData.goalType.equals("ROOM") || goalData.goalType.equals("ROOM_MODE") || goalData.goalType.equals("RANDOM_ROOM"))
        {
            // A RANDOM_ROOM goal prefers its saved room id, where -1 means none; a missing saved
            // id, and every other room goal, uses getRoomId.
            int room_id = -1;
            if(goalData.goalType.equals("RANDOM_ROOM"))
            {
                room_id = goalData.getSavedRoomId();
            }
            if(room_id == -1)
            {
                room_id = goalData.getRoomId();
            }
            
            RoomData room = RoomDataStorage.getRoom(room_id);
            if(room != null)
            {
                if(squareIcon)
                {
                    res = room.getFullSquareIconName();
                }
                else
                {
                    res = room.getFullIconName();
                }
            }
            else
            {
                res = ArtikulStorage.getArtikul(5087).getFullFileName();
            }
        }
        else if(goalData.goalType.equals("SET_CHARGE") || goalData.goalType.equals("SET_ACTIVATE"))
        {
            // A set goal shows the icon of the set's artifact artikul, or 5087 if the set or that
            // artikul is not found.
            SetData set = SetStorage.getSet(goalData.getArtikulId());
            if(set != null && ArtikulStorage.getArtikul(set.artifactArtikulId) != null)
            {
                res = ArtikulStorage.getArtikul(set.artifactArtikulId).getFullFileName();
            }
            else
            {
                res = ArtikulStorage.getArtikul(5087).getFullFileName();
            }
        }
        else if(goalData.goalType.equals("CRAFT_ARTIFACT") || goalData.goalType.equals("ARTIFACT_USE") || goalData.goalType.equals("INSTRUMENT_USE") || goalData.goalType.equals("ARTIFACT") || goalData.goalType.equals("ARTIFACT_GET"))
        {
            if(ArtikulStorage.getArtikul(goalData.getArtikulId()) != null) res = ArtikulStorage.getArtikul(goalData.getArtikulId()).getFullFileName(); else res = ArtikulStorage.getArtikul(5087).getFullFileName();
        }
        else if(goalData.goalType.equals("HELP_EMBOLDEN_READ") || goalData.goalType.equals("HELP_HINT_READ"))
        {
            res = ArtikulStorage.getArtikul(5421).getFullFileName();
        }
        else if(goalData.goalType.equals("HELP"))
        {
            res = ArtikulStorage.getArtikul(5123).getFullFileName();
        }
        else if(goalData.goalType.equals("HELP_EMBOLDEN"))
        {
            res = ArtikulStorage.getArtikul(5124).getFullFileName();
        }
        else if(goalData.goalType.equals("HELP_HINT"))
        {
            res = ArtikulStorage.getArtikul(5125).getFullFileName();
        }
        else
        {
            res = ArtikulStorage.getArtikul(5087).getFullFileName();
        }

        return res;
    }
    
    /**
     * Static variant: a square request skips the quest's own icon and always comes from the first
     * goal; a quest without goals gets 5087.
     */
    public static final String getQuestIconName(QuestData _questData, boolean squareIcon)
    {
        if(_questData.iconName != null && !_questData.iconName.equals("") && !squareIcon)
        {
            return _questData.getFullIconName();
        }
        else
        {
            if(_questData.goals() != null && _questData.goals().size() != 0)
            {
                return getQuestGoalIconName(_questData.goals().iterator().next(), squareIcon);
            }
        }
        return ArtikulStorage.getArtikul(5087).getFullFileName();
    }

    /**
     * As a side effect, copies any override from arrayOfTimes into time_end. The quest counts as
     * limited if the user lifetime, the end time or the timeout is set.
     */
    public boolean myQuestLimitedByTime() {
        if(QuestData.QuestDataStorage.getInstance().arrayOfTimes.get(_questData.id) != null)
            _questData.time_end = QuestData.QuestDataStorage.getInstance().arrayOfTimes.get(_questData.id);

        return _userQuestData.lTime > 0 || _questData.time_end > 0 || _questData.timeout != 0;
    }

    /**
     * Returns -1 when not limited. Example: lTime 600, cTime 1000, now 1200 gives a user value of
     * 400; time_end 1500 gives a quest value of 300; the result is 300.
     */
    public long getLeftSeconds() {
        if(!myQuestLimitedByTime()) return -1;

        long userLeftSecs = Long.MAX_VALUE;
        if(_userQuestData.lTime > 0) userLeftSecs = _userQuestData.lTime - (MiscFuncs.getSystemTime() - _userQuestData.cTime);

        long questLeftSecs = Long.MAX_VALUE;
        if(QuestData.QuestDataStorage.getInstance().arrayOfTimes.get(_questData.id) != null)
            _questData.time_end = QuestData.QuestDataStorage.getInstance().arrayOfTimes.get(_questData.id);
        if(_questData.time_end > 0) questLeftSecs = _questData.time_end - MiscFuncs.getSystemTime();
        // a quest timeout counted from the quest start takes precedence over the quest end time
        if(_questData.timeout > 0) questLeftSecs = _questData.timeout + _userQuestData.cTime - MiscFuncs.getSystemTime();

        long minTime = Math.min(userLeftSecs, questLeftSecs);

        // Both values stay at MAX_VALUE when no limit applies here, for example when a negative
        // timeout counted as limited above but is ignored in this method.
        if(minTime >= Long.MAX_VALUE) return -1;

        return minTime;
    }

    /**
     * Returns a bitmask; the timer bit 1 << 15 sits apart from the low state bits. For example, a
     * new quest with a running timer gives 1 | 32768 = 32769.
     */
    public int getItemViewType()
    {
        int res = TYPE_SIMPLE;
        if(myQuestLimitedByTime() && getLeftSeconds() > 0 && _userQuestData.status != QuestData.QUEST_STATUS_REWARD && _userQuestData.status != QuestData.QUEST_STATUS_FIN) res |= TYPE_WITH_TIMER;

        // A quest awaiting its reward is shown as finishable when it costs nothing or the user has
        // at least finNeedMoney.
        if(_userQuestData.status == QuestData.QUEST_STATUS_REWARD)
        {
            if(_questData.finNeedMoney == 0)
            {
                res |= TYPE_FIN;
            }
            else if(_questData.finNeedMoney > 0 && _questData.finNeedMoney <= UserStorage.getMoney())
            {
                res |= TYPE_FIN;
            }
            else
            {
                res |= TYPE_SIMPLE;
            }
        }
        else if(_userQuestData.status == QuestData.QUEST_STATUS_START && _userQuestData.flag == 0)
        {
            res |= TYPE_NEW;
        }
        else if((_userQuestData.status == QuestData.QUEST_STATUS_START && _userQuestData.flag == 1 && _userQuestData.goalsChanged()) || (_userQuestData.status == QuestData.QUEST_STATUS_START && _questData.finNeedMoney > 0 && _questData.finNeedMoney <= UserStorage.getMoney()))
        {
            res |= TYPE_UPDATE;
        }
        
        return res;
    }

    /**
     * The low values are separate bits, so they can be combined with the timer flag using |.
     */
    public final static int TYPE_SIMPLE = 0;
    public final static int TYPE_NEW    = 1;
    public final static int TYPE_UPDATE = 2;
    public final static int TYPE_FIN    = 4;
    public final static int TYPE_COUNT  = 5;

    public final static int TYPE_WITH_TIMER = 1 << 15;

    /**
     * Must be set to the row's view before timer events arrive, because onGameEvent reads the
     * timer text from it.
     */
    public View view = null;

    @Override
    public void onGameEvent(final GameEvents.Events event) {

        if(event == GameEvents.Events.UPDATE_SECOND_TIMER) {

            // Stops the countdown once time has run out or the quest is awaiting its reward or
            // finished.
            if(!myQuestLimitedByTime() || getLeftSeconds() <= 0 || _userQuestData.status == QuestData.QUEST_STATUS_REWARD || _userQuestData.status == QuestData.QUEST_STATUS_FIN) {

                view.findViewById(R.id.quest_item_timer_text).setVisibility(View.GONE);
                // An expired timeout marks the quest finished with counter 1 and saves the record
                // before the quest list refresh.
                if(_questData.timeout > 0)
                {
                    _userQuestData.status = QuestData.QUEST_STATUS_FIN;
                    _userQuestData.counter = 1;
                    UserQuestData.UserQuestDataStorage.getInstance().save(_userQuestData);
                }

                // Unsubscribes so later ticks no longer touch this view, then asks for the user
                // quest list to be rebuilt.
                GameEvents.removeListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
                GameEvents.dispatchEvent(GameEvents.Events.UPDATE_USER_QUESTS);

            } else {

                ((TextView)view.findViewById(R.id.quest_item_timer_text)).setText(StrFuncs.getTimeWithDaysString(getLeftSeconds()));

            }

        }

    }
}
