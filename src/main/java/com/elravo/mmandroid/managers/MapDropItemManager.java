/*
 * Keeps the drop items (`DropItem`) that fall onto the map or a room, mostly through static
 * methods. Helpers such as `add`, `addArtikul`, `addMoney` and `dropFromBonus` build a `DropItem`
 * with a type code, value and position. They pass it to `addToDropList`, which initialises it and
 * keeps it in the static `dropList`, capped at twelve. Bulk operations walk `dropList` filtered by
 * type, with `TYPE_ALL` matching every item in most of them. `get()` builds the singleton, loads
 * the drop atlas texture and fills the size and position tables once. Touch registration needs the
 * static `scene` set through `init` or `initScene` first.
 */
package com.elravo.mmandroid.managers;

import android.graphics.Point;
import android.util.Log;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.commands.LevelUpCommand;
import com.elravo.mmandroid.components.roomui.DropItem;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.utils.Dimension;
import com.elravo.mmandroid.utils.Rectangle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.scene.Scene;

/**
 * Класс синглтон, отвечающий за предметы, падающие на поле
 * @see DropItem
 */

public final class MapDropItemManager {
	
	/**
	 * Marked `volatile` so the double-checked locking in `get()` never exposes a half-built
	 * instance to another thread.
	 */
	private volatile static MapDropItemManager instance;
	
	/**
	 * These codes are passed to `DropItem` as its `drop_type` and compared by the filtering
	 * methods below.
	 */
	public static final int TYPE_MONEY = 1;
	public static final int TYPE_MONEY_REAL = 2;
	public static final int TYPE_MONEY_IN_ROOM = 3;
	public static final int TYPE_ENERGY = 4;
	public static final int TYPE_EXP = 5;
	public static final int TYPE_REPA = 6;
	public static final int TYPE_COLLECTION = 7;
	public static final int TYPE_EXP_ENLIGHT = 8;
	public static final int TYPE_MONEY_SEREBRO = 9;
	public static final int TYPE_ENERGY_ENLIGHT = 10;
	
	/**
	 * `TYPE_ALL` is used only as a filter argument matching every type, never as the type of a
	 * created drop.
	 */
	public static final int TYPE_ALL = -1;

	/**
	 * Сцена.
	 */
	public static Scene scene = null;
	
	/**
	 * Static and set after the first fill, so `initParameters` runs at most once even if the
	 * constructor runs again.
	 */
	private static boolean isInit = false;
	public static final int ATLAS_WIDTH = 1024;
	public static final int ATLAS_HEIGHT = 512;
	/**
	 * Used by `getDropLocation`: `margin` is the horizontal gap between neighbouring items, and
	 * `padding` is the minimum distance kept from the area's left, right and top edges.
	 */
	public static int margin = 20;
	public static int padding = 5;
	
	/**
	 * Drops beyond this count are constructed by their caller but are neither initialised nor
	 * listed.
	 */
	public static final int MAX_DROP_COUNT = 12;
	
	/**
	 * Both maps are filled with the same fourteen integer keys by `initParameters`.
	 */
	public static HashMap<Integer,Dimension> dimensions = new HashMap<Integer, Dimension>();
	public static HashMap<Integer,Point> positions = new HashMap<Integer, Point>();
	
	

	
	
	/**
	 * Конструктор (по умолчанию).
	 */
	private MapDropItemManager() {
		// Each construction loads the drop atlas texture into the engine's texture manager and
		// empties the shared `dropList`.
		if(!isInit){
			initParameters();
			isInit = true;
		}
		
		GameObjectManager.get().getEngine().getTextureManager().loadTexture(TextureManagerMH.getInstance().getAtlasDropTexture());
		dropList.clear();
	}
	
	/**
	 * Возвращает  объект класса.
	 * @return Экземпляр класса.
	 */
	public static MapDropItemManager get(){
		// The first unsynchronised check skips locking once the instance exists. The second check
		// inside the lock stops two threads from both constructing it.
		if(instance == null){
			synchronized (MapDropItemManager.class) {
				if(instance == null){
					instance = new MapDropItemManager();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Инициализация сцены.
	 * @param scene Сцена.
	 */
	public final void init(Scene scene){
		MapDropItemManager.scene = scene;
	}
	
	/**
	 * Инициализация сцены.
	 * @param scene Сцена.
	 */
	public void initScene(Scene scene){
		MapDropItemManager.scene = scene;
	}
	
	
	

	/**
	 * Static and shared by all callers. Only `removeAllDrop` locks it; the other methods read and
	 * change it without synchronisation.
	 */
	public static ArrayList<DropItem> dropList = new ArrayList<DropItem>();
	
	
	private static void initParameters(){
		
		dimensions.put(21, new Dimension(80, 80));
		dimensions.put(22, new Dimension(81, 79));
		dimensions.put(23, new Dimension(100, 79));
		dimensions.put(24, new Dimension(124, 116));
		dimensions.put(25, new Dimension(137, 137));
		dimensions.put(31, new Dimension(115, 91));
		dimensions.put(32, new Dimension(130, 109));
		dimensions.put(33, new Dimension(170, 109));
		dimensions.put(34, new Dimension(90, 116));
		dimensions.put(35, new Dimension(98, 106));
		dimensions.put(36, new Dimension(98, 137));
		dimensions.put(40, new Dimension(100, 70));
		dimensions.put(41, new Dimension(100, 112));
		dimensions.put(42, new Dimension(100, 93));
		
		positions.put(21, new Point(190,227));
		positions.put(22, new Point(418,0));
		positions.put(23, new Point(263,110));
		positions.put(24, new Point(138,110));
		positions.put(25, new Point(0,110));
		positions.put(31, new Point(302,0));
		positions.put(32, new Point(171,0));
		positions.put(33, new Point(0,0));
		positions.put(34, new Point(99,248));
		positions.put(35, new Point(0,248));
		positions.put(36, new Point(364,92));
		positions.put(40, new Point(512,113));
		positions.put(41, new Point(512,0));
		positions.put(42, new Point(613,0));
		
		
	}
	
	public	int x;
	public int y;
	
	/**
	 * `initDrop` is called only for drops that fit under `MAX_DROP_COUNT`. A full list discards
	 * the new drop with no error.
	 */
	private static void addToDropList(DropItem drop){
		if(dropList.size()<MAX_DROP_COUNT){
			drop.initDrop();
			dropList.add(drop);
		}
	}
	

	
	/**
	 * Only the "money" key is read, and its value must be an `ArrayList` of `MoneyData`. Amounts
	 * are summed by `moneyType`: 1 is coins, 3 is silver, and any other type counts as gems. For
	 * example, {1:10, 2:5, 3:7, 4:1} gives coins 10, silver 7 and gems 6. Each positive total then
	 * becomes a single drop at the camera centre.
	 */
	public static void dropFromBonus(HashMap<String,Object> bonus) {
		if (bonus.containsKey("money")) {
			ArrayList<LevelUpCommand.MoneyData> moneys = (ArrayList<LevelUpCommand.MoneyData>)bonus.get("money");
			int coins = 0;
			int gems = 0;
			int silver = 0;
			for (LevelUpCommand.MoneyData money : moneys) {
				if (money.moneyType == 1) {
					coins += money.amount;
				} 
				else if (money.moneyType == 3) {
					silver += money.amount;
				} 
				else {
					gems += money.amount;
				}
			}
			if (coins > 0) addMoney(coins, true);			
			if (gems > 0) add(GameObjectManager.get().getCurrentDropLayer(), MapActivity.getCenterCamera(), TYPE_MONEY_REAL, gems, null, true);
			if (silver > 0) {
				Log.d("bmp","dropMoneySerebro " + silver);
				dropMoneySerebro(silver, true);			
			}
		}
	}
	
	/**
	 * Always targets the current drop layer at the camera centre, passing `onMap` true and
	 * `notAdded` false whatever values the caller gives.
	 */
	public static void addInvAddedOnDrop(ArrayList<InventoryData> invAdded, boolean onMap, boolean notAdded) {
		addInvAdded(invAdded, GameObjectManager.get().getCurrentDropLayer(), MapActivity.getCenterCamera(), true, false);
	}
	
	/**
	 * Makes one `TYPE_COLLECTION` drop of value 1 per visible inventory entry. The options carry
	 * the artikul id and the `notAdded` flag. Each drop counts toward the cap, so at most twelve
	 * items are shown at once.
	 */
	public static void addInvAdded(ArrayList<InventoryData> invAdded, Entity target, Point p, boolean onMap, boolean notAdded) {
		HashMap<String, Object> options;
		for (InventoryData invData : invAdded) {
			if (invData.getArtikul().typeId != ArtikulStorage.ARTIFACT_TYPE_UNVISIBLE_ITEM) {
				options = new HashMap<String, Object>();
				options.put("artikulID", invData.getArtikul().id);
				options.put("notAdded", notAdded);
				add(target, p, TYPE_COLLECTION, 1, options, onMap);	
			}
		}
	}
	
	/**
	 * Entries with a null artikul are skipped here as well as invisible ones. Each remaining entry
	 * drops at the camera centre on the current drop layer.
	 */
	public static void addInvAddedOnMap(ArrayList<InventoryData> invAdded) {
		for (InventoryData invData : invAdded) {
			if (invData.getArtikul() != null && invData.getArtikul().typeId != ArtikulStorage.ARTIFACT_TYPE_UNVISIBLE_ITEM) {
				addArtikul(invData.getArtikul().id);	
			}
		}
	}
	
	public static void add(Entity container, Point p, int drop_type, int value, HashMap<String,Object> options, boolean onMap){
		addToDropList(new DropItem(LiquidStorage.getActivity(), container, drop_type, p, value, options, onMap));
	}
	
	/**
	 * Differs from the overload above only in forwarding `updateValue` to the `DropItem`
	 * constructor.
	 */
	public static void add(Entity container, Point p, int drop_type, int value, HashMap<String,Object> options, boolean onMap, boolean updateValue){
		addToDropList(new DropItem(LiquidStorage.getActivity(), container, drop_type, p, value, options, onMap, updateValue));
	}
	
	public static void addArtikul(Entity container, Point p, int artikulId, boolean onMap){
		HashMap<String,Object> options = new HashMap<String,Object>();
		options.put("artikulID", artikulId);
		addToDropList(new DropItem(LiquidStorage.getActivity(), container, MapDropItemManager.TYPE_COLLECTION, p, 1, options, onMap));
	}
	
	public static void addArtikul(int artikulId){
		HashMap<String,Object> options = new HashMap<String,Object>();
		options.put("artikulID", artikulId);
		addToDropList(new DropItem(LiquidStorage.getActivity(), GameObjectManager.get().getCurrentDropLayer(), MapDropItemManager.TYPE_COLLECTION, MapActivity.getCenterCamera(), 1, options, true));
	}
	
	/**
	 * On the map, the drop uses `MapActivity`'s camera centre and the current drop layer.
	 * Otherwise it uses the engine camera's centre, truncated to int, and the room's `LAYER_DROP`.
	 */
	public static void addMoney(int amount, boolean onMap){		
		Point p = MapActivity.getCenterCamera();
		if (!onMap) {
			p = new Point((int)GameObjectManager.get().getCamera().getCenterX(), (int)GameObjectManager.get().getCamera().getCenterY());
		}
		DropItem drop = new DropItem(
				LiquidStorage.getActivity(),
				onMap ? GameObjectManager.get().getCurrentDropLayer() : GameObjectManager.get().getRoomGameObj().LAYER_DROP,
				MapDropItemManager.TYPE_MONEY, 
				p,	
				amount, 
				null,
				onMap);
		addToDropList(drop);
	}
	
	/**
	 * Same placement rules as `addMoney`, but creates a `TYPE_MONEY_SEREBRO` drop.
	 */
	public static void dropMoneySerebro(int amount, boolean onMap) {
		Point p = MapActivity.getCenterCamera();
		if (!onMap) {
			p = new Point((int)GameObjectManager.get().getCamera().getCenterX(), (int)GameObjectManager.get().getCamera().getCenterY());
		}
		DropItem drop = new DropItem(
				LiquidStorage.getActivity(),
				onMap ? GameObjectManager.get().getCurrentDropLayer() : GameObjectManager.get().getRoomGameObj().LAYER_DROP,
				MapDropItemManager.TYPE_MONEY_SEREBRO, 
				p,	
				amount, 
				null,
				onMap);
		addToDropList(drop);
	}
	
	
	
	
	/**
	 * Only removes the item from `dropList`; the item's entity is not touched here.
	 */
	public static void remove(DropItem item){
		dropList.remove(item);
	}
	
	public static void removeAllDrop(){
		synchronized (dropList) {
			dropList.clear();
		}
	}
	
	/**
	 * Iterates a shallow copy so the loop stays valid even if `onDropClick` changes `dropList`.
	 * The list is emptied afterwards in any case.
	 */
	public static void takeAllDrop(){
		ArrayList<DropItem> copyOf_dropList = (ArrayList<DropItem>)dropList.clone();	
		for (DropItem drop : copyOf_dropList) {
			drop.onDropClick();
		}
		removeAllDrop();
	}
	
	/**
	 * With `TYPE_ALL`, this is true whenever any drop exists. An empty list always gives false.
	 */
	public static boolean areItemsOnMap(int drop_type){
		boolean found = false;
		for (DropItem item : dropList) {
			if (drop_type == TYPE_ALL || item.drop_type == drop_type){
				found = true;
				break;
			}
		}
		return found;
	}
	
	public static void addUpValues(int drop_type){
		for (DropItem item : dropList) {
			if (drop_type == TYPE_ALL || item.drop_type == drop_type){		
				item.addUpValues();
			}
		}
	}
	
	/**
	 * Only items whose type equals the argument are handled. Items not yet touched down are
	 * flagged to fly right after touching down, and the rest are collected at once through
	 * `onDropClick`.
	 */
	public static void flyItems(int drop_type){
		for (DropItem item : dropList) {
			if (item.drop_type == drop_type){	
				if ((drop_type != TYPE_ALL) && !item.touchDown) {
					item.flyRightAfterTouchDown = true;
				} else {
					item.onDropClick();
				}
			}
		}
	}
	
	public static void layItemsStill(int drop_type){
		for (DropItem item : dropList) {
			if (drop_type == TYPE_ALL || item.drop_type == drop_type){		
				// Only running timers are stopped. `resumeItemsMovement` below calls `startTimer`
				// on every matching item without such a check.
				if (item.timer) {
					item.stopTimer();
				}
			}
		}
	}
	
	public static void resumeItemsMovement(int drop_type){
		for (DropItem item : dropList) {
			if (drop_type == TYPE_ALL || item.drop_type == drop_type){	
				item.startTimer();
			}		
		}
	}
	
	/**
	 * Uses the static `scene` directly, so `init` or `initScene` must have set it first.
	 */
	public static void registerTouchArea(Scene.ITouchArea pTouchArea) {
		scene.registerTouchArea(pTouchArea);
	}
	
	/**
	 * The runnable is posted to the current activity's UI thread and reads `scene` only when it
	 * runs.
	 */
	public static void unregisterTouchArea(final Scene.ITouchArea pTouchArea) {
		LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {
		  @Override
		  public void run() {
				scene.unregisterTouchArea(pTouchArea);
		  }
		});			
	}
	
	////////////////////// для распределения по точкам предметов при дропе
	/**
	 * Функция, которая возвращает для каждого предмета <name> из <input> <coordinate> на карте
	 * из заданной области <rect>
	 * @param  rect прямоугольная область заданная <x>(x), <y>(y), <width>(ширина)
	 * @param  input набор предметов <name>(тип), <dimession>(размер картинки)
	 * @return координаты для каждого предмета
	 */
	public static HashMap<String, Point> getDropLocation(Rectangle rect, HashMap<String, Dimension> input){
		// Example with `margin` 20 and `padding` 5: two items, 80×80 and 100×79, in a rect at x
		// 500, y 300, width 1000. The row width is 80+20+100+20−20 = 200 and the height is 80, so
		// the start is (400, 220). The points are (400, 220) and (500, 220). Placement follows
		// `HashMap` iteration order, not insertion order. An empty input returns an empty map.
		HashMap<String, Point> output = new HashMap<String, Point>();
		
		int X = rect.x;
		int Y = rect.y;
		int WIDTH = rect.width;
		
		int max_w = 0;
		int max_h = 0;
		for(Iterator<Map.Entry<String, Dimension>> it = input.entrySet().iterator(); it.hasNext(); ){
			Map.Entry<String, Dimension> entry = it.next();
			max_w += entry.getValue().width + margin;
			int h = entry.getValue().height;
			if(h>=max_h) max_h = h;
		}
		// Removes the margin added after the last item, so the row's width excludes trailing
		// space.
		max_w -= margin;
		
		int _X = X-max_w/2;
		int _Y = Y-max_h;
		// When the row would end at or past `WIDTH−padding`, it is shifted left by the overflow. A
		// later left-edge correction can move it right again.
		if(X+max_w/2>=WIDTH-padding) _X-=X+max_w/2-(WIDTH-padding);
		// Example: X 50 with a 200-wide row gives 50−100 = −50, which is at most 5. `_X` becomes
		// −50+50+5 = 5, so the row starts at the padding.
		if(X-max_w/2<=padding) _X+=Math.abs(X-max_w/2)+padding;
		// Example: Y 60 with height 80 gives −20. `_Y` becomes −20+20+5 = 5, keeping the row's top
		// at the padding.
		if(Y-max_h<=padding) _Y+=Math.abs(Y-max_h)+padding;
		//TODO вылетать может за Y
		
		int sdvig = 0;
		
		for(Iterator<Map.Entry<String, Dimension>> it = input.entrySet().iterator(); it.hasNext(); ){
			Map.Entry<String, Dimension> entry = it.next();
			output.put(entry.getKey(), new Point(_X+sdvig, _Y));
			sdvig += entry.getValue().width + margin;
		}	
		return output;
	}
	
	/**
	 * Everything drops at the camera centre on the current drop layer: collection items first,
	 * then coins, then gems. A null list or non-positive amounts are skipped.
	 */
	public static void dropInvInMapCenter(ArrayList<InventoryData> added, int coins, int gems) {	
		Entity layer = GameObjectManager.get().getCurrentDropLayer();
		Point p = MapActivity.getCenterCamera();
		if (added != null) {
			addInvAdded(added, layer, p, true, false);
		}
		if (coins > 0) {
			MapDropItemManager.add(
				layer, 
				p, 
				MapDropItemManager.TYPE_MONEY, 
				coins, 
				null, 
				true
			);
		}
		if (gems > 0) {
			MapDropItemManager.add(
				layer, 
				p, 
				MapDropItemManager.TYPE_MONEY_REAL, 
				gems, 
				null, 
				true
			);
		}
	}
	
	/**
	 * Delegates coins, gems and items to the three-argument overload, then adds a silver drop at
	 * the same camera centre when `silver` is positive.
	 */
	public static void dropInvInMapCenter(ArrayList<InventoryData> added, int coins, int gems, int silver) {
		dropInvInMapCenter(added, coins, gems);
		
		Entity layer = GameObjectManager.get().getCurrentDropLayer();
		Point p = MapActivity.getCenterCamera();
		if (silver > 0) {
			MapDropItemManager.add(
				layer, 
				p, 
				MapDropItemManager.TYPE_MONEY_SEREBRO, 
				silver, 
				null, 
				true
			);
		}
	}
	
}
