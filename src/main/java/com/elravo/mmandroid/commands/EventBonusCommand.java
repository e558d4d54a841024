/*
 * Exchanges the items collected for an event notice for its bonus. It first checks each required
 * artikul: compliments are counted in GiftStorage.complimentsList and other items through
 * Artifact.artifact_count. An unknown artikul or any shortfall stores an error and returns at
 * once. Otherwise the non-compliment items are removed unless a flag is set, the bonus is applied,
 * and the results are passed to BaseCommand. New bonus items also trigger a quest check, and
 * monsters are regenerated at the end.
 */
package com.elravo.mmandroid.commands;

import com.elravo.mmandroid.commands.serverlogic.Artifact;
import com.elravo.mmandroid.commands.serverlogic.Bonus;
import com.elravo.mmandroid.commands.serverlogic.Event;
import com.elravo.mmandroid.commands.serverlogic.Monster;
import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.ComplimentData;
import com.elravo.mmandroid.data.EventMessageData;
import com.elravo.mmandroid.data.GiftStorage;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.dataex.EventNoticeArtikulsData;
import com.elravo.mmandroid.dataex.EventNoticeBonusesData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Получение бонуса по ивент анонса
 *
 */
public class EventBonusCommand {

    /**
     * Bit in event_notice.flags. When it is set, the required items are still checked but none are
     * taken.
     */
    private static final int EVENT_FLAG_DONT_TAKE_ITEMS = 1;


    public static HashMap<String, Object> behavior(int eventNoticeId) {

        HashMap<String, Object> out = new HashMap<>();
        // Every error path returns with this value. It becomes 1 only at the end of the success
        // branch.
        out.put("result", 8);


        EventMessageData event_notice = Event.event_notice_get(eventNoticeId);
        // A missing notice or a zero bonusArtikulId produces only an error, and nothing is
        // checked, taken or applied.
        if (event_notice == null) out.put("error", "не найдена акция");
        else if (event_notice.bonusArtikulId == 0) out.put("error", "не установлен бонус");
        else {
            //хватает ли предметов для обмена
            Collection<EventNoticeArtikulsData> event_notice_artikul_list = Event.event_notice_artikul_list(eventNoticeId);
            // With a null list nothing is checked or removed and "artifacts_del" is never put, but
            // the bonus below is still applied.
            if( null != event_notice_artikul_list ) {
                ArrayList<EventNoticeArtikulsData> need_artikuls = new ArrayList<>(event_notice_artikul_list);
                HashMap<Integer, Integer> cmp_artikuls = new HashMap<>();

                // Each break stops at the first failing artikul. The error it leaves makes the
                // check after the loop return.
                for (EventNoticeArtikulsData need_artikul : need_artikuls) {
                    ArtikulData artikul = Artifact.artifact_artikul_get(need_artikul.artikul_id);

                    if (artikul == null) {
                        out.put("error", "Артикул не найден");
                        break;
                    } else if (artikul.typeId == ArtikulStorage.ARTIFACT_TYPE_COMPLIMENT) {
                        // Every entry in complimentsList with a matching artikulId counts once.
                        // For example, a need of 3 with two matching entries gives the error.
                        int cnt = 0;
                        for (ComplimentData data : GiftStorage.complimentsList) {
                            if (data.artikulId == artikul.id) {
                                cnt++;
                            }
                        }

                        if (cnt < need_artikul.cnt) {
                            out.put("error", "Не собраны все предметы");
                            break;
                        } else {
                            // Used as a set, so the removal loop below skips compliments and they
                            // are never taken.
                            cmp_artikuls.put(artikul.id, artikul.id);
                        }
                    } else {
                        int cnt = Artifact.artifact_count(need_artikul.artikul_id, true, 3);
                        if (cnt < need_artikul.cnt) {
                            out.put("error", "Не собраны все предметы");
                            break;
                        }
                    }
                }

                // Returning before any removal means a failed check leaves the inventory as it
                // was.
                if (out.containsKey("error")) {
                    return out;
                }

                HashMap<Integer, InventoryData> outArtifactsDel = new HashMap<>();
                // For example, flags 3 has bit 1 set, so nothing is removed, yet an empty
                // "artifacts_del" map is still put.
                if ((event_notice.flags & EVENT_FLAG_DONT_TAKE_ITEMS) == 0) {
                    for (EventNoticeArtikulsData need_artikul : need_artikuls) {
                        if (null != cmp_artikuls.get(need_artikul.artikul_id)) {
                            continue;//compliment
                        }

                        // Results are merged by key, so a later removal with the same key replaces
                        // an earlier one.
                        HashMap<Integer, InventoryData> data = Artifact.artifact_remove(need_artikul.artikul_id, need_artikul.cnt, 3);
                        if (null != data && !data.isEmpty()) {
                            outArtifactsDel.putAll(data);
                        }
                    } // for
                } // if

                out.put("artifacts_del", outArtifactsDel);
            } //if ( null != event_notice_artikul_list )

            //применяем бонус
            HashMap<String, Object> outBonus = Bonus.bonus_apply(event_notice.bonusId);
            out.put("bonus", outBonus);

            Collection<EventNoticeBonusesData> notice_bonuses = Event.event_notice_bonus_list(eventNoticeId);
            ArrayList<EventNoticeBonusesData> bonus_list = null;
            if (notice_bonuses != null) bonus_list = new ArrayList<>(notice_bonuses);

            if (bonus_list != null && !bonus_list.isEmpty()) {
            }

            // Called once "artifacts_del" and "bonus" are both in out.
            BaseCommand.addToInventoryAndRemove(out);

            // если есть новые предметы то проверяем на выполнение квеста с принесением артефакта
            Object newItems = outBonus.get("artifacts_add");

            boolean isEmpty = true;

            // "artifacts_add" may come back as a list or as a map, so both shapes are tested. A
            // bonus past its apply count comes back without it.
            if ( newItems instanceof ArrayList ) {
                isEmpty = ((ArrayList<InventoryData>)newItems).isEmpty();
            } else if ( newItems != null ) {
                isEmpty = ((HashMap<Integer, InventoryData>)newItems).isEmpty();
            }

            if( !isEmpty ) {
                // The bonus map is passed a second time on its own, but only when it actually
                // added items.
                BaseCommand.addToInventoryAndRemove(outBonus);

                // quest
                out.put("fin_quests", Quest.check_quest_fin(0, null));
            }


            //обновим всех монстров
            out.put("monsters_update", Monster.monster_generate(false, 0));

            // Called before "result" is set to 1, so anything it puts in out comes before that
            // value.
            BaseCommand.success(out);
            out.put("result", 1);

        }



        return out;
    }

}
