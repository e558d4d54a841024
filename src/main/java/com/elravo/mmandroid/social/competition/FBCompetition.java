package com.elravo.mmandroid.social.competition;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.net.IHTTPCallback;
import com.elravo.mmandroid.net.NetworkProtocol;
import com.elravo.mmandroid.net.RequestManager;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.GregorianCalendar;
import java.util.HashMap;

import org.json.JSONObject;

public class FBCompetition {

	/**
	 * Произошла регистрация на соревнование в FaceBook
	 */
	public static final int EVENT_REGISTRATION_ID = 256;	
	/**
	 * Обновилось состояние соревнование (осталось времени, лидеры и т.п.) 
	 */
	public static final int EVENT_COMPETITION_ID = 257;	
	/**
	 * Получили новые результаты предыдущего турнира (после финиша) 
	 */
	public static final int EVENT_RESULTS_ID = 258;	
	
	
	
	private static final String PREF_NAME = "game_fbcomp";
	private static final String PREF_REWARD_TAKE_LAST_COMP  = "PREF_REWARD_TAKE_LAST_COMP";

	private static int myUid = 0;//сохраняем здесь свой id
	
	/**
	 * флаг: текущее состояние competition берется с сервера...
	 */
	private static boolean timeEndReadingFromServer = false;
	private static int requestsWas = 0;
	
	
	private static SharedPreferences getPref (){
		return LiquidStorage.getCurrentActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}
	
	/** Определяет: правда ли id соответствует Event, связанному с соревнованиями на FB*/
	public static boolean isCompetitionEvent (int id){
		return (id == EVENT_COMPETITION_ID || id == EVENT_REGISTRATION_ID || id == EVENT_RESULTS_ID);
	}
	
	
	
	/**
	 * Текущий статус регистрации на соревнование (выполнен ли вход на FaceBook)
	 */
	public static boolean isRegisteredOnFacebook(){
		return LiquidStorage.getActivity().facebook.isSessionValid();
	}

	/**Принудительное обновление всех данных о соревнованиях с сервера*/
	public static void refreshCompetitionStatus(){
		// Until the new response arrives, getCompetitionEndTime returns null and isCompetitionEnds
		// returns false.
		currentCompetition = null;
		lastFinishedCompetition = null;
		initCompetitionStatus();
	}
	
	/**
	 * время конца текущего соревнования
	 * может вернуть null если соревнование неизвестно и загрузка данных еще не выполнена
	 */
	public static Long getCompetitionEndTime(){
		Long res = null;
		// Only starts the request and returns null; the value is available after the response
		// arrives.
		if (currentCompetition == null) initCompetitionStatus();
		else res = currentCompetition.endTime;
		return res;
	}
	
	/**
	 * Текущие данные о соревновании на данный момент
	 */
	private static CompetitionData currentCompetition = null;	//информация о Competition
	private static CompetitionData lastFinishedCompetition = null;	//информация о завершившемся последнем соревновании (если был)
	
	


	private static void initCompetitionStatus() {
		getCompetitionStatusJSON();
	}



	private static void getCompetitionStatusJSON() {
		if (!timeEndReadingFromServer){
			// The counter rises on every response and a running competition resets it, so after six
			// responses without one no further request is sent.
			if (requestsWas > 5){
				Log.e("Requests", "stop FBCompetition requests! To many requests=" + requestsWas);
				return;	
			}
			// Set before sending so repeated calls do not start a second request while one is
			// pending.
			timeEndReadingFromServer = true;
			NetworkProtocol.facebookCompetitionStatus(new IHTTPCallback() {
				@Override
				public void httpCallback(HashMap<String, Object> response) {
					requestsWas ++;
					if (response.get("status").equals("OK")){
						try {
							JSONObject jsonObj = (JSONObject) response.get("response");
							// Assigned before parsing, so if parsing throws, a partly filled
							// object remains and the event below is still dispatched.
							currentCompetition = new CompetitionData();
							currentCompetition.endTime = jsonObj.getLong("endTime");
							if (currentCompetition.endTime > MiscFuncs.getSystemTime()) requestsWas = 0;
							
							//считаем время начала соревнования как неделя до его конца
							GregorianCalendar gc = new GregorianCalendar();
							// Times are Unix seconds. Calendar days follow the local zone, so
							// across a clock change the start lies 604800 ± 3600 s before the end,
							// not exactly 604800.
							gc.setTimeInMillis(currentCompetition.endTime*1000L);
							gc.add(GregorianCalendar.DATE, -7);//минус неделя
							currentCompetition.startTime = gc.getTimeInMillis() / 1000;

							if (jsonObj.has("result")){
								JSONObject jsonResult = jsonObj.getJSONObject("result");

								// Replaced only when "result" is present; otherwise the previous
								// value is kept unless a refresh cleared it.
								lastFinishedCompetition = new CompetitionData();
								lastFinishedCompetition.endTime = jsonResult.getLong("endTime");
					
								//считаем время начала соревнования как неделя до его конца
								gc = new GregorianCalendar();
								gc.setTimeInMillis(lastFinishedCompetition.endTime*1000L);
								gc.add(GregorianCalendar.DATE, -7);//минус неделя
								lastFinishedCompetition.startTime = gc.getTimeInMillis() / 1000;

								
								
								//топы
								for (int i=0;i<3;i++){
									if (jsonResult.has("pos"+(i+1))){
										JSONObject jsonPos = jsonResult.getJSONObject("pos"+(i+1));
										lastFinishedCompetition.topUid[i] = jsonPos.getString("uid");
										lastFinishedCompetition.topName[i] = jsonPos.getString("name");
										lastFinishedCompetition.topExp[i] = jsonPos.getString("exp");
										lastFinishedCompetition.topFBID[i] = jsonPos.getString("fbid");										

										//проверим, совпадает ли id - я победитель
										if (lastFinishedCompetition.topUid[i].equals(getMyUId()+"") ) {
											lastFinishedCompetition.winnerPlace = i+1;
										}
									} else {
										lastFinishedCompetition.topUid[i] = null;
									}
								}
								
							}

							
							
						} catch (Exception ex){
							ex.printStackTrace();							
						}
					}
					
					//Гасим диалог, он ждет здесь
					RequestManager.RequestManagerImpl.get().hideDialog();
					
					// Cleared on both success and failure, so a later call can request again.
					timeEndReadingFromServer = false;
					
					if (currentCompetition != null){
						GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
					}
					
				}
			});
		} 
	}

	private static int getMyUId() {
		// 0 means not yet known, so the lookup is retried on each call until social info appears.
		if ((myUid == 0) && (UserStorage.getSocialInfo() != null))
		myUid = UserStorage.getSocialInfo().id;
		
		return myUid;
	}


	
	
	/**Закончилось ли соревнование (а значит начинаем показывать кнопку на получение бонуса) */
	public static boolean isCompetitionEnds(){
		return lastFinishedCompetition != null;
	}
	
	public static CompetitionData getLastFinishedCompetition(){
		return lastFinishedCompetition;
	}

	/**
	 * Информация о времени окончания завершенного соревнования награду за которое мы взяли
	 */
	private static long getLastCompetitionWhenRewardWasTaken(){
		return getPref().getLong(PREF_REWARD_TAKE_LAST_COMP, 0);
	}
	
	
	/**
	 * Сохраняем информацию, что награда за этот турнир взята
	 */
	public static void setRewardTaken(){
		// Requires a finished competition to be loaded; its end time identifies the rewarded
		// competition.
		getPref().edit().putLong(PREF_REWARD_TAKE_LAST_COMP, lastFinishedCompetition.endTime).commit();
	}
	
	/**Определяет получили ли мы бонус за недавний конкурс
	 * === Последний закончившийся конкурс == тот на который получили бонус
	 */
	public static boolean isCurrentRewardTaken(){
		long rewardTakenCompTime = getLastCompetitionWhenRewardWasTaken();
		// 0 is the stored default, meaning no reward has been taken yet.
		return (rewardTakenCompTime != 0) && (rewardTakenCompTime == lastFinishedCompetition.endTime);
	}
	
	/**
	 * Определяет победил ли я или нет в последнем завершенном конкурсе
	 */
	public static boolean isWinner (){
		return (lastFinishedCompetition != null) && (lastFinishedCompetition.winnerPlace != null);
	}
	
}
