/*
 * Places a room phenomenon on one of the user's rooms, either by a random drop or by applying an
 * inventory item that names a phenomenon and a percent chance. Both drop paths filter the user's
 * rooms (not disabled, next mode not in Room.room_mode_type_exc_list), pick one at random and roll
 * against a percentage. They then check the room's statistic against the phenomenon's cntPerDay
 * and write phenomenonId, the next mode and a reset lastPhenomenonStep to the stored room before
 * updating or creating the statistic. processPhenomenApply reads the item's skills and hands off
 * to the two-argument drop. Each method returns the chosen room id, or 0 when nothing was placed.
 */
package com.elravo.mmandroid.commands.serverlogic;

import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.FenomenData;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.data.SettingStorage;
import com.elravo.mmandroid.data.UserRoomData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.ArtifactArtikulSkillsData;
import com.elravo.mmandroid.dataex.PhenomenonRoomData;
import com.elravo.mmandroid.dataex.PhenomenonStatData;
import com.elravo.mmandroid.dataex.UserRoomStorage;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Random;

public class Phenomenon {
	
	/**
	 * Random drop: returns 0 at once below SettingStorage.PHENOMENON_LEVEL, with no user rooms, or
	 * with no room-to-phenomenon links at all.
	 */
	public static int phenomenon_drop() {
		
		//Находим случайную комнату, которая не имеет явления и добавляем комнате фенамен
		int res = 0;
		
		// проверка уровня
		if(UserStorage.getLevel() >= SettingStorage.PHENOMENON_LEVEL){
			
			Collection<UserRoomData> user_rooms = UserRoomStorage.get().all();
			if(user_rooms == null || user_rooms.isEmpty()){
				return res;
			}
			
			PhenomenonRoomData.PhenomenonRoomStorage ph_rooms = PhenomenonRoomData.PhenomenonRoomStorage.get();
			if(ph_rooms == null || ph_rooms.all().isEmpty()){
				return res;
			}
			
			ArrayList<Integer> mode_types_exc = Room.room_mode_type_exc_list();
			ArrayList<UserRoomData> res_rooms = new ArrayList<UserRoomData>();
			UserRoomData user_room;
			int phenomenon_count = 0;
			for(Iterator<UserRoomData> iterator=user_rooms.iterator();iterator.hasNext();){
				user_room = iterator.next();
				// A room qualifies only if the link lookup for its roomId is non-null; rooms
				// already holding a phenomenon are counted toward the cap but never picked again.
				if (ph_rooms.listByIndex(0, user_room.roomId) != null &&
					// проверка на блок комнаты
					!RoomDataStorage.getRoom(user_room.roomId).disabled && 
					// проверка на призрака
					!mode_types_exc.contains(user_room.getNextModeId())
				){
					// считаем количество текущих феменов
					if(user_room.phenomenonId != 0){
						phenomenon_count++;
						continue;
					}
					// A free room needs more than one execution since its last phenomenon: with
					// lastPhenomenonStep 0 the room needs a totalCount of at least 2.
					if(user_room.totalCount > user_room.lastPhenomenonStep+1){
						// отбор комнат без явления, где с прошлого явления было больше одного исполнения
						res_rooms.add(user_room);
					}
				}
			}
			
			// не выдаем если половина комнат явления
			if(phenomenon_count >= user_rooms.size()/2 || res_rooms.isEmpty()){
				// size()/2 uses integer division: with 5 rooms, two active phenomena already stop
				// the drop, and with a single room the limit is 0, so that room never receives one
				// here.
				return res;
			}
			
			
			//выбираем комнату
			Random rand = new Random();
			int room_number = rand.nextInt(res_rooms.size());
			user_room = res_rooms.get(room_number);
				
			// получаем явления, доступные для комнаты
			Collection<PhenomenonRoomData> phenomenons_for_room = PhenomenonRoomData.PhenomenonRoomStorage.get().listByIndex(0, user_room.roomId);
			if(phenomenons_for_room == null || phenomenons_for_room.isEmpty()){
				return res;
			}
			
			// перебираем и добавляем все доступные
			ArrayList<FenomenData> res_phenomenons = new ArrayList<FenomenData>();
			PhenomenonRoomData phenomenon_for_room;
			for(Iterator<PhenomenonRoomData> iterator=phenomenons_for_room.iterator();iterator.hasNext();){
				phenomenon_for_room = iterator.next();
				int ph_id = phenomenon_for_room.phenomenonId;
				// Phenomena above the user's level are skipped; for the rest, the room link's prob
				// and cntPerDay are written onto the FenomenData returned by getFenomen, and those
				// values drive the checks below.
				FenomenData phenomenon = RoomDataStorage.getFenomen(ph_id);
				// проверка уровня
				if(phenomenon != null && UserStorage.getLevel() >= phenomenon.level){
					// берем параметры для комнаты
					phenomenon.prob = phenomenon_for_room.prob;
					phenomenon.cntPerDay = phenomenon_for_room.cntPerDay;
					
					res_phenomenons.add(phenomenon);
				}
			}
			// выбираем случайное явление 
			if(res_phenomenons.isEmpty()){
				return res;
			}
			int index = rand.nextInt(res_phenomenons.size());
			FenomenData phenomenon = res_phenomenons.get(index);
			
			
			// проверка вероятности выдачи
			if(phenomenon == null || phenomenon.prob < rand.nextInt(100)){
				// The roll passes when prob is at least a draw from 0 to 99: prob 30 passes on 31
				// of the 100 draws, and prob 99 or more always passes.
				return res;
			}
			
			// получаем статистику
			Collection<PhenomenonStatData> stats = PhenomenonStatData.PhenomenonStatStorage.get().listByIndex(0, user_room.roomId);
			// The last statistic in the room's list with a matching phenomenon id is used;
			// placement is refused only when its cTime equals the current
			// MiscFuncs.getSystemTime() value and cnt has already reached cntPerDay.
			PhenomenonStatData stat = null;
			if(stats != null){
				for(Iterator<PhenomenonStatData> iterator=stats.iterator();iterator.hasNext();){
					PhenomenonStatData roomStat = iterator.next();
					if(roomStat.phenomenId == phenomenon.id){
						stat = roomStat;
					}
				}
				
				if (stat != null && stat.cTime == MiscFuncs.getSystemTime() && stat.cnt >= phenomenon.cntPerDay){
					//если этот день, и такое явление выпадало cntPerDay в день
					return res;
				}
			}
					
			//вешаем на комнату
			UserRoomData roomData = UserRoomStorage.get().itemByUniqueIndex(0, user_room.roomId);
			roomData.phenomenonId = phenomenon.id;
			roomData.setNextModeId(phenomenon.modeTypeId);
			roomData.lastPhenomenonStep = 0;
			UserRoomStorage.get().save(roomData);

			//накриваем статистику
			if (stat != null) {
				// A statistic with a different time value restarts at 1 with the current time,
				// while one with the same value counts up; this count is what the cntPerDay limit
				// reads on the next drop.
				if (stat.cTime == MiscFuncs.getSystemTime()) {
					stat.cnt++;
				} else {
					stat.cnt = 1;
					stat.cTime = MiscFuncs.getSystemTime();
				}
				PhenomenonStatData.PhenomenonStatStorage.get().save(stat);
			}//создаем и накручиваем
			else {
				PhenomenonStatData nstat = new PhenomenonStatData();
				nstat.roomId = user_room.roomId;
				nstat.phenomenId = phenomenon.id;
				nstat.cTime = MiscFuncs.getSystemTime();
				nstat.cnt = 1;
				PhenomenonStatData.PhenomenonStatStorage.get().save(nstat);
			}
			
			
			
			res = user_room.roomId; //возвращаем id комнаты 
			
		}
		
		
		
		return res;
	}
	
	
	/**
	 * Reads the item's artikul skills: PHENOMENON gives the phenomenon id and
	 * PHENOMENON_PERCENTAGE the chance, and the last matching skill of each kind wins. If either
	 * is missing it stays 0, and the two-argument drop returns 0 at once.
	 */
	public static int processPhenomenApply(InventoryData invData){
		int roomId = 0;
		
		if(invData == null) return roomId;
		ArtikulData artData = invData.getArtikul();
		if(artData == null) return roomId;
		
		Collection<ArtifactArtikulSkillsData> skills = ArtifactArtikulSkillsData.ArtifactArtikulSkillsStorage.get().listByIndex(0, artData.id);
		if(skills == null) return roomId;
		
		int fenomenId = 0;
		int chance = 0;
		for(ArtifactArtikulSkillsData skill : skills){
			
			if(skill.skillId.equals("PHENOMENON"))
				fenomenId = skill.value;
			if(skill.skillId.equals("PHENOMENON_PERCENTAGE"))
				chance = skill.value;
			
		}
		
		roomId = phenomenon_drop(fenomenId, chance);
		
		
		return roomId;
	}
	
	
	
	/**
	 * Targeted drop: unlike the random one, it has no overall level gate, no half-of-rooms cap and
	 * no execution-gap rule. It starts from the rooms linked to this phenomenon through link index
	 * 1 and requires them to have neither a fenomen object nor a phenomenonId.
	 */
	public static int phenomenon_drop( int fenomenId, int chance) {
		
		//Находим случайную комнату, которая не имеет явления и добавляем комнате фенамен
		// вешает на комнату указанный явление по шансу
			
			int res = 0;
			if(fenomenId == 0 || chance == 0){
				return res;
			}
			
			Collection<UserRoomData> user_rooms = UserRoomStorage.get().all();
			if(user_rooms == null || user_rooms.isEmpty()){
				return res;
			}
			
			ArrayList<Integer> mode_types_exc = Room.room_mode_type_exc_list();
			
			// находим все комнаты в которых выпадает это явление
			Collection<PhenomenonRoomData> roomListFenomen = PhenomenonRoomData.PhenomenonRoomStorage.get().listByIndex(1, fenomenId);
			if(roomListFenomen == null || roomListFenomen.size() == 0) return res;
			
			// список комнат на которых можно поставить явление
			ArrayList<UserRoomData> selectRooms = new ArrayList<UserRoomData>();
			
			PhenomenonRoomData roomFenomen;
			UserRoomData userRoomData;
			for(Iterator<PhenomenonRoomData> iterator=roomListFenomen.iterator();iterator.hasNext();){
				roomFenomen = iterator.next();
				userRoomData = UserRoomStorage.get().itemByUniqueIndex(roomFenomen.roomId);
				
				if (userRoomData != null && 
					// проверка на блок комнаты 
					!RoomDataStorage.getRoom(userRoomData.roomId).disabled &&
					// проверка на явление
					userRoomData.fenomen == null && 
					userRoomData.phenomenonId == 0 &&
					// проверка на призрака
					!mode_types_exc.contains(userRoomData.getNextModeId())
				){
					// отбираем комнаты
					selectRooms.add(userRoomData);
				}
			}
			
			if (selectRooms.isEmpty()) return res;
			
			// выбираем рандомную комнату
			Random rand = new Random();
			int room_number = rand.nextInt(selectRooms.size());
			userRoomData = selectRooms.get(room_number);
			
			// выбранное явление
			FenomenData selectedFenomen = RoomDataStorage.getFenomen(fenomenId);
			
			// проверки перед выдачей (уровень и шанс + лимиты)
			if(selectedFenomen == null || 
				(!selectedFenomen.isCellarFenomen() && selectedFenomen.level>UserStorage.getLevel()) ||
				selectedFenomen.isCellarFenomen() && selectedFenomen.level > UserStorage.getLevelManager().getEnlightLevel() ||
				chance < rand.nextInt(100)
			){
				// Cellar phenomena are gated by the enlight level from the level manager, others
				// by the user level; the chance roll works as in the random drop, so chance 50
				// passes on 51 of 100 draws. The room is chosen before these checks, so a failure
				// here places nothing rather than trying another room.
				return res;
			}
			
			// получаем статистику
			Collection<PhenomenonStatData> stats = PhenomenonStatData.PhenomenonStatStorage.get().listByIndex(0, userRoomData.roomId);
			// Same daily-limit check as the random drop, but cntPerDay is read from the
			// FenomenData as returned, with no room-link values applied on this path.
			PhenomenonStatData stat = null;
			if(stats != null){
				for(Iterator<PhenomenonStatData> iterator=stats.iterator();iterator.hasNext();){
					PhenomenonStatData roomStat = iterator.next();
					if(roomStat.phenomenId == selectedFenomen.id){
						stat = roomStat;
					}
				}
				
				if (stat != null && stat.cTime == MiscFuncs.getSystemTime() && stat.cnt >= selectedFenomen.cntPerDay){
					//если этот день, и такое явление выпадало cntPerDay в день
					return res;
				}
			}
			
					
			//вешаем на комнату
			UserRoomData roomData = UserRoomStorage.get().itemByUniqueIndex(0, userRoomData.roomId);
			roomData.phenomenonId = selectedFenomen.id;
			roomData.setNextModeId(selectedFenomen.modeTypeId);
			roomData.lastPhenomenonStep = 0;
			UserRoomStorage.get().save(roomData);

			//накриваем статистику
			if (stat != null) {
				if (stat.cTime == MiscFuncs.getSystemTime()) {
					stat.cnt++;
				} else {
					stat.cnt = 1;
					stat.cTime = MiscFuncs.getSystemTime();
				}
				PhenomenonStatData.PhenomenonStatStorage.get().save(stat);
			}//создаем и накручиваем
			else {
				PhenomenonStatData nstat = new PhenomenonStatData();
				nstat.roomId = userRoomData.roomId;
				nstat.phenomenId = selectedFenomen.id;
				nstat.cTime = MiscFuncs.getSystemTime();
				nstat.cnt = 1;
				PhenomenonStatData.PhenomenonStatStorage.get().save(nstat);
			}
			
			
			
			res = userRoomData.roomId; //возвращаем id комнаты 
			
		
		return res;
	}
}
