/*
 * Wraps one map monster's data in a clickable walker on the map graph. The constructor builds the
 * sprite and visual component from the game object, makes itself the click handler and creates a
 * GraphWalker with a monster vertex policy. putOnMap hands that walker to the shared walker
 * manager at most once, and removeFromMap takes it back. A click pauses the walker and opens the
 * monster dialog.
 */
package com.elravo.mmandroid.design.components;

import com.elravo.mmandroid.data.MapMonsterData;
import com.elravo.mmandroid.game.MapGameObject;
import com.elravo.mmandroid.graph.Graph;
import com.elravo.mmandroid.graph.GraphWalker;
import com.elravo.mmandroid.graph.MonsterVertexPolicy;
import com.elravo.mmandroid.graph.WalkerManager;
import com.elravo.mmandroid.graph.WalkerVisualComponent;
import com.elravo.mmandroid.managers.DialogManager;

import java.util.HashMap;

public class MapMonster implements WalkerVisualComponent.ClickHandler
{

	/**
	 * Guards putOnMap. removeFromMap does not clear it, so a later putOnMap after removal adds
	 * nothing.
	 */
	private boolean isAlreadyOnMap = false;

	public MapMonsterData mMonsterData;

	public WalkerVisualComponent vc;
	public GraphWalker monster;
	private WalkerManager walkerManager;


	public MapMonster(MapMonsterData monsterData, MapGameObject gameObject)
	{
		mMonsterData = monsterData;

		walkerManager = gameObject.walkerManager;

		Graph graph = gameObject.graph;
		WalkerSprite icon = MapGameObject.walkerSpriteFactory.getSprite(monsterData.getMonsterData(), gameObject);
		vc = WalkerVisualComponent.getMonster(gameObject.getMapContainer().getLayerFloater(), gameObject.getScene(), icon);
		
		vc.setClickHandler(this);
		
		monster = new GraphWalker(graph, vc, new MonsterVertexPolicy());
	}

	public void putOnMap()
	{
		if(!isAlreadyOnMap)
		{
			isAlreadyOnMap = true;
			walkerManager.addMonster(monster);
		}
	}
	
	public void removeFromMap() {
		walkerManager.remove(monster);
	}


	public boolean isUsedOnMap(boolean isOtherPlayerMap) {
		return mMonsterData.isInUseOnMap(isOtherPlayerMap);
	}

	@Override
	public void onClick(WalkerVisualComponent walker) {
		
		// The dialog receives the monster data under "monster_data" and this object under
		// "caller".
		HashMap<String, Object> options = new HashMap<String, Object>();
		options.put("monster_data", mMonsterData);
		options.put("caller", this);
		
		// Pausing the visual component stops the walker while the dialog is queued and shown.
		vc.pause();
		DialogManager.getInstance().addNewLayer("MonsterDialog");
		DialogManager.getInstance().showDialog(DialogManager.DIALOG_MONSTER, options, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
		
	}


	public boolean getAlreadyOnMap() {
		return isAlreadyOnMap;
	}


	public void showArrow() {
		vc.showArrow();
	}


	public void hideArrow() {
		vc.hideArrow();
	}

}
