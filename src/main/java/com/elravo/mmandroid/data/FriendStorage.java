/*
 * Keeps the client's social state in static fields shared by all callers: the player's own social
 * info, the deprecated friendList, and three UserSocialInfoData lists chosen by status (0
 * community, 1 friend, 2 or 3 invitations). userInfoAdd and userInfoDelete route records to the
 * right list by that status. Server actions each create a new UserSocialInfoCommand carrying the
 * caller's callback. Count and filter helpers scan socialInfoList and build fresh lists. A daily
 * visit-reward counter lives on the player's own social info and starts over at the start of each
 * day.
 */
package com.elravo.mmandroid.data;

import com.elravo.mmandroid.commands.FriendsCommand;
import com.elravo.mmandroid.commands.UserSocialInfoCommand;
import com.elravo.mmandroid.commands.serverlogic.UserSocialInfo;
import com.elravo.mmandroid.dataex.FriendProfessionData;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class FriendStorage implements IStorages {

    public static int expire = 0;
        /**
     * id игрока которому взято последнее приглашение 
     */
    public static int takenFriendId = 0;
    
    /**
     * Зацикленно переиспользуемый айди друга, которые дает бесплатный подарок
     */
    public static int freeFriendId = 0;
    /**
     *  Время без изменения списков соцсетей в сек на клиенте (чтобы не слишком много запросов делать)
     */
    public static int timeBeforeUpdateCommunity = 0;
    
    public static long timeUpdateCommunity = 0;
    /** социальная информация о себе */
    public static UserSocialInfoData mySocialInfo = null;
    /** список друзей */
    public static ArrayList<FriendData> friendList = new ArrayList<FriendData>();
    /** список друзей (расширеный) */
    public static ArrayList<UserSocialInfoData> socialInfoList = new ArrayList<UserSocialInfoData>();
    /** список пользователей игры (не друзей ) */
    public static ArrayList<UserSocialInfoData> socialCommunityList = new ArrayList<UserSocialInfoData>();
    /** список друзей для приглашения в игру */
    public static ArrayList<UserSocialInfoData> socialToInviteList = new ArrayList<UserSocialInfoData>();

    /**
     * @see IStorages#init()
     */
    @Override
    public void init() throws Exception {
        // The local database load runs first. The server friend check runs only for user level 3
        // and up, with a null callback, and postInitFrom runs after both have been issued.
        new FriendsCommand().fillFromDB();
        if(UserStorage.getLevel() > 2){
            FriendStorage.checkFriends(null);
        }
        StorageManager.postInitFrom(this);
    }
    
    /** Возвращает количество уже подключенных друзей */
    public static int getNumFriends(){
        int num = 0;
        // num is 0 at this point, so the result is simply socialInfoList.size().
        num = socialInfoList.size() - num; 
        return num;
    }
    
    /** Возвращает количество уже пришедших приглашений*/
    public static int getNumFriendsToInvite(){
        return socialToInviteList.size();
    }
    
    /** Возвращает количество пользователей сообщества*/
    public static int getNumCommunity(){
        return socialCommunityList.size();
    }
    
    /**
     * Counts friends whose receivedFreeGiftToday is 0. The player's own record is skipped by
     * object identity, not by id, so it is excluded only if it is the same object UserStorage
     * returns.
     */
    public static int getNumFriendsCanReceiveFreeGift() {
        int num = 0;
        UserSocialInfoData mySoc = UserStorage.getSocialInfo();
        for (UserSocialInfoData soc : FriendStorage.socialInfoList) {
            if (soc.receivedFreeGiftToday == 0 && mySoc != soc) {
                num++;
            }
        }
        return num;
    }
    
    public static int getFreeFriendsCount(){
        return getFreeFriends().size();
    }
    
    /**
     * Returns the first locked friend in list order, or null if none is locked.
     */
    public static UserSocialInfoData getLockedFriend(){
        for (UserSocialInfoData f : socialInfoList) {
            if(f.locked){
                return f;
            }
        }
        return null;
    }
    
    /**
     * Builds a new list on each call, so callers may change it without touching socialInfoList.
     * getFreeFriendsCount builds this whole list just to take its size.
     */
    public static List<UserSocialInfoData> getFreeFriends() {
        List<UserSocialInfoData> result = new LinkedList<>();
        for (UserSocialInfoData friend : FriendStorage.socialInfoList) {
            if (!friend.locked) {
                result.add(friend);
            }
        }
        
        return result;
    }
    
    public static List<UserSocialInfoData> getFriendsCanRequestGift() {
        UserSocialInfoData mySoc = UserStorage.getSocialInfo();
        List<UserSocialInfoData> result = new LinkedList<>();
        // прошли сутки
        for (UserSocialInfoData soc : socialInfoList) {
            // A friend qualifies once at least 24 hours have passed since giftRequestTime. For
            // example, a request 25 hours ago is included and one 23 hours ago is not. The
            // player's own record is skipped by identity.
            if(MiscFuncs.TimeUnit.HOURS.getElapsedTime(soc.giftRequestTime) >= 24 && mySoc != soc){
              result.add(soc);
            }
        }
        return result;
    }
    
    /** Возвращает данные соц.информуации
     * @param id - id друга
     */
    public static UserSocialInfoData getFriendSocialInfoData(int id){
        // Linear scan that returns the first entry with a matching id, or null.
        for (UserSocialInfoData frData : socialInfoList) {
            if(frData.id == id) return frData;
        }
        return null;
    }
    
    /** Возвращает данные друга
     * @param id - id друга
     */
	@Deprecated
    public static FriendData getFriend(int id){
        for (FriendData frData : friendList) {
            if(frData.id == id) return frData;
        }
        return null;
    }
    
    /** Проверка друзей */
    public static void checkFriends(UserSocialInfoCommand.OnSocialConnectionListener callback){
        // A null callback is allowed here, as init passes one.
        new UserSocialInfoCommand(callback).friendList();
    }
    /** Загружает список для сообщества 
     * @param reset - новый список (true) или проверить есть ли дополнительные юзеры (false)*/
    public static void checkCommunityList(boolean reset, UserSocialInfoCommand.OnSocialConnectionListener callback){
        new UserSocialInfoCommand(callback).getCommunityUserList(reset);
    }
    /** добавляет в друзья пользователя из сообщества по id */
    public static void addFriendTry(int user_id, UserSocialInfoCommand.OnSocialConnectionListener callback){
        new UserSocialInfoCommand(callback).communityFriendAdd(user_id);
    }
    
    /** подтверждение добавления в друзья пользователем по id */
    public static void confirmAddFriend(int user_id, UserSocialInfoCommand.OnSocialConnectionListener callback){
        new UserSocialInfoCommand(callback).friendRequestAnswer(user_id, true);
    }
    
    /** отклонение запрос на добавление в друзья пользователем по id */
    public static void rejectAddFriend(int user_id, UserSocialInfoCommand.OnSocialConnectionListener callback){
        new UserSocialInfoCommand(callback).friendRequestAnswer(user_id, false);
    }

    /** удаление из друзей пользователя по id*/
    public static void deleteFriend(int user_id, UserSocialInfoCommand.OnSocialConnectionListener callback){
        new UserSocialInfoCommand(callback).friendDelete(user_id);
    }
    
    /**
     * Statuses other than 0 to 3 match no case and the record is stored nowhere. Ids are not
     * checked for duplicates, so adding the same user twice gives two entries.
     */
    public static void userInfoAdd(UserSocialInfoData usd){
        switch (usd.status) {
            // из сообщества 
            case 0:
                socialCommunityList.add(usd);
                break;
            // друг
            case 1:
                socialInfoList.add(usd);
                break;
            // подтвердите (приглашение)
            case 2:
            // изъявил желание дружить
            case 3:
                socialToInviteList.add(usd);
                break;
        }
    }
    
    /**
     * Uses the given status rather than a record's, so it must name the list the user is actually
     * in. An unknown status removes nothing.
     */
    public static void userInfoDelete(int user_id, int status){
        switch (status) {
            // из сообщества 
            case 0:
                deleteUserFromCommunityList(user_id);
                break;
            // друг
            case 1:
                deleteUserSocialInfo(user_id);
                break;
            // подтвердите (приглашение)
            case 2:
            // изъявил желание дружить
            case 3:
                deleteUserSocialToInvite(user_id);
                break;
        }
    }
    
    public static void userInfoDelete(UserSocialInfoData usd){
        // Relies on usd.status still matching the list the record was added to. If the status
        // changed after userInfoAdd, the removal targets the wrong list.
        switch (usd.status) {
            // из сообщества 
            case 0:
                deleteUserFromCommunityList(usd.id);
                break;
            // друг
            case 1:
                deleteUserSocialInfo(usd.id);
                break;
            // подтвердите (приглашение)
            case 2:
            // изъявил желание дружить
            case 3:
                deleteUserSocialToInvite(usd.id);
                break;
        }
    }
    
    public static void deleteUserSocialInfo(int user_id){
        // The lookup may return mySocialInfo or an invitation entry, or null. socialInfoList is
        // left as is unless it holds that exact object.
        socialInfoList.remove(getFriendUserSocialInfo(user_id));
    }
    
    public static boolean deleteUserFromCommunityList(int user_id){
        boolean result = false;
        int pos = -1;
        // Stops at the first matching id. Any later duplicate stays in the list.
        for(int i = 0; i < socialCommunityList.size(); i++){
            UserSocialInfoData data = socialCommunityList.get(i);
            if(data.id == user_id) {
                pos = i;
                break;
            }
        }
        if(pos != -1){
            // Removes by int index, not by object. The method returns true only when an entry was
            // found and removed.
            socialCommunityList.remove(pos);
            result = true;
    	}
    	return result;
    }
    
    public static boolean deleteUserSocialToInvite(int user_id){
        boolean result = false;
        int pos = -1;
        // Same first-match search as the community list. It returns false when no entry with this
        // id exists.
        for(int i = 0; i < socialToInviteList.size(); i++){
            UserSocialInfoData data = socialToInviteList.get(i);
            if(data.id == user_id) {
                pos = i;
                break;
            }
        }
        if(pos != -1){
            socialToInviteList.remove(pos);
            result = true;
        }
        return result;
    }
    
    /** Ищет пользователя среди себя, друзей и приглашений */
    public static UserSocialInfoData getFriendUserSocialInfo(int userId) {

      // Searches the player's own info first, then friends, then invitations. The community list
      // is never searched, so community users give null.
      if(mySocialInfo != null && userId == mySocialInfo.id) {
          return mySocialInfo;
      } else {
    	  for (UserSocialInfoData data : socialInfoList) {
            if (data.id == userId) {
              return data;
            }
          }
    	  for (UserSocialInfoData data : socialToInviteList) {
              if (data.id == userId) {
                return data;
              }
            }
    	  return null;
      }
    }
    
    public static void accountReceivedGift(GiftSendsData data) {
        // Only free gifts are counted. The counter goes up on whichever record the lookup finds: a
        // friend, an invitation, or the player's own.
        if(data.type == GiftStorage.GIFT_TYPE_FREE) {
            UserSocialInfoData soc = FriendStorage.getFriendUserSocialInfo(data.toUserId);
            if(soc != null){
                soc.receivedFreeGiftToday++;
            }
        }
    }
    
    public static void resetReceivedGifts() {
        // Only entries in socialInfoList are reset. Invitation entries, and mySocialInfo if it is
        // not in that list, keep their counts.
        for (UserSocialInfoData soc : socialInfoList) {
            soc.receivedFreeGiftToday = 0;
        }
    }
    
    public static ArrayList<FriendProfessionData> getProfessionList(){
        // The cast throws ClassCastException at runtime if all() returns a collection that is not
        // an ArrayList.
        return (ArrayList<FriendProfessionData>) FriendProfessionData.FriendProfessionStorage.get().all();
    }
    
    public static FriendProfessionData getProfession(int professionId){
        Collection<FriendProfessionData> professionList = FriendProfessionData.FriendProfessionStorage.get().all();
        for(FriendProfessionData profData : professionList){
            if(profData.id == professionId) return profData;
        }
        // A new default FriendProfessionData is returned for an unknown id, so callers need no
        // null check.
        return new FriendProfessionData();
    }
    
    public static void clearCommunity(){
        socialCommunityList.clear();
    }
    
    /** Получаем текущее количество обьектов для просмотра, сброс происходит в 0 часов  */
    public static int rewardsForVisitCount(){
        UserSocialInfoData usd = UserStorage.getSocialInfo();
        // Yesterday's count is treated as expired. hintsLeft is returned only when lastVisitTime
        // falls at or after today's start, otherwise 0.
        if(usd != null && usd.lastVisitTime >= MiscFuncs.startTimeOfDay()) {
            return usd.hintsLeft;
        }
        return 0;
    }
    /** Добавляет количество обьектов для просмотра */
    public static void addRewardForVisit(){
        UserSocialInfoData usd = UserStorage.getSocialInfo();
        if(usd != null) {
            // если сегодня не просматривали, то обнулим
            if(usd.lastVisitTime < MiscFuncs.startTimeOfDay()) {
                usd.hintsLeft = 0;
                // Stamping the start of the day rather than the current time still passes the
                // check in rewardsForVisitCount for the rest of the day.
                usd.lastVisitTime = MiscFuncs.startTimeOfDay();
            }
            usd.hintsLeft += 1;
            // Saves the record after every increment, whether or not a reset happened.
            UserSocialInfo.social_info_save(usd, false);
        }
    }
    
	public static List<UserSocialInfoData> getActiveFriends() {
		List<UserSocialInfoData> activeFriends = new LinkedList<UserSocialInfoData>();
		for (UserSocialInfoData user : FriendStorage.socialInfoList) {
			if (user.isActive()) {
				activeFriends.add(user);
			}
		}
		return activeFriends;
	}
}
