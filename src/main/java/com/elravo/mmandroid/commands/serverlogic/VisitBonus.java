/*
 * Grants three kinds of bonus from locally stored user state. visit_bonus_check runs a daily-visit
 * marathon: it keeps the visit time, count and target artifact in UserStorage, saves them through
 * User.user_save, cycles the count from 1 to 5 and awards an artifact on the fifth visit.
 * daily_bonus_check applies a configured bonus once per calendar day and returns it only when it
 * paid money. cool_meeting_check opens an event window after a gap since the last daily bonus. It
 * reads UserStorage.dailyBonusTime, which daily_bonus_check sets to today, so it sees a gap only
 * if it runs before daily_bonus_check on that day.
 */
package com.elravo.mmandroid.commands.serverlogic;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.elravo.mmandroid.commands.LevelUpCommand;
import com.elravo.mmandroid.components.EventMessageWindow;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.EventMessageData;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.MarathonStorage;
import com.elravo.mmandroid.data.SettingStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.integration.Analytics;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

public final class VisitBonus {
	
	public static HashMap<String, Object> visit_bonus_check(){
		HashMap<String, Object> res = null;
		// Returns null unless the tutorial status is negative and at least two sessions have been
		// counted.
		if( UserStorage.getTutorialStatus() < 0 && Analytics.getInstance().sessionCount() >= 2 ){
			long vbTime = UserStorage.vbTime;
			int vbCnt = UserStorage.vbCnt;
			int vbArtikulId = UserStorage.vbArtikulId;
			// A vbTime of 0 means no visit has been recorded yet, so the day comparison is
			// skipped.
			if( vbTime > 0 ){
				long day = MiscFuncs.startTimeOfDay(vbTime);
				long today = MiscFuncs.startTimeOfDay();
				// A second call on the same day returns null, so at most one visit counts per day.
				if( day == today ){
					return null;
				}
				// a missed day resets the marathon
				if( today > day + 86400L ){
					// For example, a last visit on day D and a call on D+2 days gives D+172800 >
					// D+86400, so the count restarts; a call on D+1 day keeps the streak.
					vbCnt = 0;
				}
			}
			if( MarathonStorage.artikulId == 0 ){
				// On this and the next error branch, nothing is saved and the result is null.
				Log.e("VisitBonus", "Storage not loaded");
			}
			else if( ArtikulStorage.getArtikul(MarathonStorage.artikulId) == null){
				Log.e("VisitBonus", "No marathon artikul " + 
						MarathonStorage.artikulId);
			}
			else if( InventoryStorage.getItem(MarathonStorage.artikulId) != null ){
				// The marathon prize is already owned, so the visit is stamped with a cleared
				// count and target, and null is returned.
				ContentValues cv = new ContentValues();
				vbTime = MiscFuncs.getSystemTime();
				cv.put("vb_time", vbTime);
				cv.put("vb_cnt", 0);
				cv.put("vb_artikul_id", 0);
				User.user_save(cv);
				UserStorage.vbArtikulId = 0;
				UserStorage.vbCnt = 0;
				UserStorage.vbTime = vbTime;
			}
			else{
				if( vbCnt == 5 ){
					// A count of 5 means the last cycle paid out its artifact, so a new target is
					// chosen.
					vbArtikulId = 0;
				}
				if( vbArtikulId > 0 ){
					boolean found = false;
					for( int i=0; i<MarathonStorage.artikulIds.length && !found; i++ ){
						if( MarathonStorage.artikulIds[i] == vbArtikulId ){
							found = true;
						}
					}
					// The stored target is kept only if it is still in the marathon list, not yet
					// owned and known to ArtikulStorage.
					if( !found ||
							InventoryStorage.getItem(vbArtikulId) != null ||
							ArtikulStorage.getArtikul(vbArtikulId) == null ){
						vbArtikulId = 0;
					}
				}
				if( vbArtikulId == 0 ){
					// Picks the first unowned artifact in list order; if every listed one is
					// owned, vbArtikulId stays 0 and the check below decides.
					for( int i=0; i<MarathonStorage.artikulIds.length; i++ ){
						if( InventoryStorage.getItem(MarathonStorage.artikulIds[i]) == null ){
							vbArtikulId = MarathonStorage.artikulIds[i];
							break;
						}
					}
				}
				if( ArtikulStorage.getArtikul(vbArtikulId) == null ){
					Log.e("VisitBonus", "No artikul " + vbArtikulId);
				}
				else{
					vbTime = MiscFuncs.getSystemTime();
					vbCnt++;
					// The count wraps after 5: a previous count of 5 becomes 1, and a reset count
					// of 0 also becomes 1.
					if( vbCnt == 6 ){
						vbCnt = 1;
					}
					res = new HashMap<String, Object>();
					res.put("marathon", true);
					MarathonStorage.visitCount = vbCnt;
					MarathonStorage.visitArtikulId = vbArtikulId;
					// the fifth visit gives the artifact, or the marathon prize once all parts are collected
					if( vbCnt == 5 ){
						// The current target counts as collected here, so all_artifacts is true
						// when every other listed artifact is already owned.
						boolean all_artifacts = true;
						for( int i=0; i<MarathonStorage.artikulIds.length; i++ ){
							if( MarathonStorage.artikulIds[i] != vbArtikulId &&
									InventoryStorage.getItem(MarathonStorage.artikulIds[i]) == null ){
								all_artifacts = false;
							}
						}
						if( all_artifacts ){
							// The collected parts are removed and the marathon prize is created
							// instead of the fifth part.
							HashMap<Integer, InventoryData> del =
									new HashMap<Integer, InventoryData>();
							for( int i=0; i<MarathonStorage.artikulIds.length; i++ ){
								del.putAll(Artifact.artifact_remove(
										MarathonStorage.artikulIds[i], 1, 3));
							}
							res.put("artifacts_del", del);
							res.put("artifacts_add",
									Artifact.artifact_create(MarathonStorage.artikulId, 1));
						}
						else{
							res.put("artifacts_add", Artifact.artifact_create(vbArtikulId, 1));
						}
					}
					// Memory and storage are updated together, and only on this awarding path.
					UserStorage.vbArtikulId = vbArtikulId;
					UserStorage.vbCnt = vbCnt;
					UserStorage.vbTime = vbTime;
					ContentValues cv = new ContentValues();
					cv.put("vb_time", vbTime);
					cv.put("vb_cnt", vbCnt);
					cv.put("vb_artikul_id", vbArtikulId);
					User.user_save(cv);
				}
			}
			return res;
		}
		else{
			return null;
		}
	}
	
	/**
	 * Returns null unless this is the first call on a new day, the level threshold is met, a bonus
	 * id is set and the bonus applied with a non-zero first money amount.
	 */
	public static HashMap<String, Object> daily_bonus_check(){
		HashMap<String, Object> res = null;
		long today = MiscFuncs.startTimeOfDay();
		long dailyBonusTime = MiscFuncs.startTimeOfDay(UserStorage.dailyBonusTime);
		if( today > dailyBonusTime ){
			ContentValues cv = new ContentValues();
			// The day is used up before the level check, so users below the threshold also lose
			// that day's bonus.
			cv.put("daily_bonus_time", MiscFuncs.getSystemTime());
			User.user_save(cv);
			// Memory keeps the start of the day while storage keeps the exact time; both compare
			// equal after startTimeOfDay.
			UserStorage.dailyBonusTime = today;
			if( UserStorage.getLevel() >= SettingStorage.DAILY_BONUS_LEVEL ){
				int bonusId = SettingStorage.DAILY_BONUS_ID;
				if( bonusId != 0 ){
					res = Bonus.bonus_apply(bonusId);
					// The result key must be present, or unboxing the null value throws.
					int result = (Integer) res.get("result");
					if( result != Bonus.BONUS_STATUS_OK ){
						res = null;
					}
					if( res != null && !res.containsKey("money") ){
						res = null;
					}
					if( res != null ){
						@SuppressWarnings("unchecked")
						ArrayList<LevelUpCommand.MoneyData> money = (ArrayList<LevelUpCommand.MoneyData>) res.get("money");
						if( money.size() <= 0 || money.get(0).amount == 0 ){
							res = null;
						}
					}
				}
			}
		}
		return res;
	}
	
	/**
	 * The flag lives only in memory and resets when the process restarts; the saved counter is
	 * what limits the window across restarts.
	 */
	public static boolean COOL_MEETING_ACTIVATED = false;
	
	private static SharedPreferences getPref(){
		return LiquidStorage.getCurrentActivity().getSharedPreferences("visit_bonus",
				Context.MODE_PRIVATE);
	}
	
	private static int getCoolMeetingCount(){
		return getPref().getInt("COOL_MEETING_COUNT", 0);
	}
	
	private static void setCoolMeetingCount( final int count ){
		getPref().edit().putInt("COOL_MEETING_COUNT", count).commit();
	}
	
	public static void cool_meeting_check(){
		if( UserStorage.getLevel() < SettingStorage.DAILY_BONUS_LEVEL ){
			return;
		}
		if( COOL_MEETING_ACTIVATED ){
			return;
		}
		final GregorianCalendar calendar = new GregorianCalendar();
		final GregorianCalendar today = new GregorianCalendar();
		
		// The stored time is in seconds, so it is scaled to milliseconds.
		today.setTimeInMillis(UserStorage.dailyBonusTime*1000L);
		
		calendar.set(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		today.set(today.get(Calendar.YEAR),
				today.get(Calendar.MONTH),
				today.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		// A current date earlier than the last bonus day, for example after the clock was set
		// back, shows nothing.
		if( calendar.before(today) ){
			return;
		}
		int current = MiscFuncs.getDiffInDays(calendar, today);
		// Only gaps of 3 to 199 days qualify; a last daily bonus 5 days ago gives 5 and proceeds.
		if( current >= 3 && current <200 ){
			final EventMessageData eventData = EventMessageData.EventMessageStorage.getEvent(251);
			// A missing event or a blocked content group leaves the counter unchanged, so a later
			// call can still show the window.
			if( eventData == null ){
				return;
			}
			if( !eventData.blockContentGroup ){
				int coolMeetingWas = getCoolMeetingCount();
				// The counter is only ever raised from 0 to 1, so the window opens at most once
				// per saved preferences.
				if( coolMeetingWas <= 0 ){
					coolMeetingWas++;
					setCoolMeetingCount(coolMeetingWas);
					COOL_MEETING_ACTIVATED = true;
					EventMessageWindow.createAndOpenActionWindow(
							LiquidStorage.getCurrentActivity(), eventData);
				}
			}
		}
	}
	
	
}
