/*
 * Guides the player to quest targets by working out which room or monster type drops a quest item
 * and then pointing an arrow at a room, room portal or monster on the game map. A single shared
 * hint overlay is reused by every method here, and each one rewrites its visibility and click
 * listeners. When the target lies on another map, needAnotherFloor opens the elevator panel and
 * points at the right button. Tapping that button switches maps and then runs a deferred action.
 * The action waits on an engine timer, then on the UI thread centres the camera and shows the
 * arrow.
 */
package com.elravo.mmandroid.managers.questhint;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.RoomButton;
import com.elravo.mmandroid.components.CollectionsWindow;
import com.elravo.mmandroid.components.MessageBox;
import com.elravo.mmandroid.components.PreloaderBubble;
import com.elravo.mmandroid.components.tutorial.TutorTargetView;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.MonsterStorage;
import com.elravo.mmandroid.data.RoomData;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.data.UserQuestData;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.dataex.QuestDrop;
import com.elravo.mmandroid.dataex.QuestDrop.QuestDropStorage;
import com.elravo.mmandroid.design.components.MapMonster;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.mapartefact.MapArtefactItem;
import com.elravo.mmandroid.mapartefact.controllers.MapArtefactControllerRoomPortal;

import java.util.Collection;
import java.util.HashMap;

import org.anddev.andengine.engine.handler.timer.ITimerCallback;
import org.anddev.andengine.engine.handler.timer.TimerHandler;

/**
 * Singleton that owns one shared hint overlay, added once to the current activity's root layout. Every
 * hint method reuses this overlay and replaces its click listeners.
 */
public class QuestHintManager {
	/**
	 * Dropped and rebuilt by get() whenever the current activity differs from the one stored in
	 * the instance.
	 */
	private static QuestHintManager instance=null;
	/**
	 * Layout with id root in the owning activity; the shared overlay is added here and removed
	 * from here when get() rebuilds the instance.
	 */
	private RelativeLayout root;
	/**
	 * Only one hint can be live at a time: each show method replaces this overlay's listeners, so
	 * only the newest hint's cleanup runs on a tap.
	 */
	private HintBackground backgroundLayer=null;
	/**
	 * Compared by reference in get() to detect that the activity has changed.
	 */
	private Activity activity;
	
	/**
	 * Expects the activity's layout to hold a RelativeLayout with id root. The overlay starts
	 * hidden, and this default tap listener only hides it until a hint method replaces it.
	 */
	private QuestHintManager(Activity thusAct)
	{
		activity=thusAct;
		root=(RelativeLayout)(thusAct.findViewById(R.id.root));
		backgroundLayer=new HintBackground(LiquidStorage.getCurrentActivity());
		root.addView(backgroundLayer);
		backgroundLayer.setVisibility(View.INVISIBLE);
		backgroundLayer.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				backgroundLayer.setVisibility(View.INVISIBLE);
			}
		});
	}
	
	/**
	 * The overlay is created against whichever activity is current on the first call. Later calls
	 * reuse it while that activity is still current, and rebuild it when the activity changes.
	 */
	public static QuestHintManager get() {
		if(instance!=null && instance.activity!=LiquidStorage.getCurrentActivity())
		{
			instance.root.removeView(instance.backgroundLayer);
			instance=null;
		}
		if(instance==null)
		{
			instance=new QuestHintManager(LiquidStorage.getCurrentActivity());
		}
		return instance;
	}
	
	/**
	 * Scans the drops indexed by quest id and returns the room_id of the first drop for this item
	 * with a positive room id, else null. For example, with drops (item 5, room 0) and (item 5,
	 * room 12), a lookup for item 5 skips the first and returns 12.
	 */
	public Integer findPlaceOfQuestDropArtikul(UserQuestData uqd,ArtikulData artikulData)
	{
		Integer resultRoomId=null;
		Log.d("SMH|findPlaceOfQuestDropArtikul", "artikulData="+artikulData.id+" uqd.questId="+uqd.questId);
		Collection<QuestDrop> questDropArr = QuestDropStorage.getInstance().listByIndex(0,uqd.questId);
		QdropRef:
		if(questDropArr!=null)
			for(QuestDrop qdrop:questDropArr)
			{
				if(qdrop.artikul_id==artikulData.id)
				{
					if(qdrop.room_id>0)
					{
						resultRoomId=qdrop.room_id;
						break QdropRef;
					}
				}
			}
		Log.d("SMH|findPlaceOfQuestDropArtikul", "resultRoomId="+resultRoomId);
		return resultRoomId;
	}

	
	/**
	 * Same scan as the room lookup, but a drop counts only when its monster type is positive and
	 * MonsterStorage finds a map monster of that type. Types with no such monster are skipped and
	 * the scan moves on to later drops.
	 */
	public Integer findMonsterTypeOfQuestDropArtikul(UserQuestData uqd,ArtikulData artikulData)
	{
		Integer resultMonsterTypeId=null;
		Log.d("SMH|findMonsterTypeOfQuestDropArtikul", "artikulData="+artikulData.id+" uqd.questId="+uqd.questId);
		Collection<QuestDrop> questDropArr = QuestDropStorage.getInstance().listByIndex(0,uqd.questId);
		QdropRef:
		if(questDropArr!=null)
			for(QuestDrop qdrop:questDropArr)
			{
				if(qdrop.artikul_id==artikulData.id)
				{
					if(qdrop.monster_type_id>0)
					{
						MapMonster mm=MonsterStorage.gatMapMonsterByType(qdrop.monster_type_id);
						if(mm!=null)
						{
							resultMonsterTypeId=qdrop.monster_type_id;
							break QdropRef;
						}
					}
				}
			}
		Log.d("SMH|findMonsterTypeOfQuestDropArtikul", "resultMonsterTypeId="+resultMonsterTypeId);
		return resultMonsterTypeId;
	}

	/**
	 * Resolves the room by real id first, then by plain id. Cellar rooms need map 3, rooms with
	 * floor_id 2 need the outdoor map 2, and all others need the first floor 1. If the player is
	 * on another map, the action is handed to needAnotherFloor to run after the switch; otherwise
	 * it runs at once.
	 */
	public void showArrowOnRoom(int roomId)
	{
		RoomData rd=RoomDataStorage.getRoomByRealId(roomId);
		if(rd==null)
			rd=RoomDataStorage.getRoom(roomId);
		Log.d("showArrowOnRoom", "roomData="+rd);
		OnClickListener action=new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Final copies are needed because the anonymous timer callbacks below capture
				// them, while the temp variables are assigned conditionally.
				final RoomButton targetRoom;
				final MapArtefactControllerRoomPortal roomPortal;
				RoomButton tempTargetRoom=null;
				MapArtefactControllerRoomPortal tempRoomPortal=null;
				// Matches either id form, mirroring the two lookups above.
				for(RoomButton rb:RoomButton.roomButtons)
					if(rb.rd.realId==roomId || rb.rd.id==roomId)
					{
						tempTargetRoom=rb;
						break;
					}
				// With no button for the room on the loaded map, the elevator panel is closed and
				// a room portal with that id is tried instead. If neither exists, no arrow is
				// shown.
				if(tempTargetRoom==null)
				{
					GameObjectManager.get().getMapObject().status.getElevatorController().closePanel();
					tempRoomPortal=MapArtefactData.MapArtefactStorage.findRoomPortalById(roomId);
					if(tempRoomPortal==null)
						return;
				}
				targetRoom=tempTargetRoom;
				roomPortal=tempRoomPortal;
				// Waits 0.2 s of engine time, then hops to the UI thread, since the engine timer
				// fires off the UI thread and the overlay is an Android View.
				PreloaderBubble.showBubble(true);
				GameObjectManager.get().getEngine().registerUpdateHandler(new TimerHandler(0.2f,new ITimerCallback() 
				      { 
				              public void onTimePassed(final TimerHandler pTimerHandler) 
				              { 
				            	  LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										PreloaderBubble.showBubble(false);
										// Errors while placing the arrow are only printed, so the
										// elevator panel is still closed afterwards.
										try{
											if(targetRoom!=null)
												showArrowOnRoom(targetRoom);
											else
												showArrowOnRoom(roomPortal);
										}catch(Exception ex){
											ex.printStackTrace();
										}
										GameObjectManager.get().getMapObject().status.getElevatorController().closePanel();
									}
								});
				            	  
				              } 
				      })); 
			}
		};
		if(rd.isCellarRoom())
		{
			if(!LiquidStorage.isOnCellarMap())
			{
				needAnotherFloor(3,action);
				return;
			}
		}else if(rd.floor_id==2)
		{
			if(!LiquidStorage.isOnOutdoorMap())
			{
				needAnotherFloor(2,action);
				return;
			}
		}else
		{
			if(!LiquidStorage.isOnFirstFloor())
			{
				needAnotherFloor(1,action);
				return;
			}
		}
		// Runs immediately with a null view, which the action never reads.
		action.onClick(null);
	}
	
	/**
	 * Centres the camera on the room's middle, then converts that point to screen space. Because
	 * cameraX is roomX minus half the width, arrowX always works out to half the camera width. For
	 * example, width 800 and room centre 1000 give cameraX 600 and arrowX 400.
	 */
	private void showArrowOnRoom(final RoomButton targetRoom)
	{
		float roomX=targetRoom.shape.getX()+targetRoom.shape.getWidth()*0.5f;
		float roomY=targetRoom.shape.getY()+targetRoom.shape.getHeight()*0.5f;
		Log.d("tutor", "roomX="+roomX+" roomY="+roomY);
		GameObjectManager.get().getCamera().setCenterDirect(roomX, roomY);
		backgroundLayer.setVisibility(View.VISIBLE);
		// Both a tap on the overlay and a tap on the arrow hide the overlay and the room button's
		// own arrow.
		backgroundLayer.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				backgroundLayer.setVisibility(View.INVISIBLE);
				targetRoom.hideArrow();
			}
		});
		float cameraW=GameObjectManager.get().getCamera().getWidth();
		float cameraH=GameObjectManager.get().getCamera().getHeight();
		float cameraX=roomX-cameraW*0.5f;
		float cameraY=roomY-cameraH*0.5f;
		float arrowX=roomX-cameraX;
		float arrowY=roomY-cameraY;
		Log.d("tutor", "arrowX="+arrowX+" arrowY="+arrowY);
		backgroundLayer.initArrow(new TutorTargetView(arrowX,arrowY),
				new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						backgroundLayer.setVisibility(View.INVISIBLE);
						targetRoom.hideArrow();
					}
				});
		backgroundLayer.showArrow(false);
		targetRoom.showArrow();
	}
	
	/**
	 * Portal version of the room arrow, using the same centring arithmetic. It returns without
	 * showing anything if the portal has no item or the item has no image.
	 */
	public void showArrowOnRoom(final MapArtefactControllerRoomPortal roomPortal)
	{
		final MapArtefactItem mapArtefactItem=roomPortal.getMapArtefactItem();
		if(mapArtefactItem==null || mapArtefactItem.image==null)
			return;
		float roomX=mapArtefactItem.image.getX()+mapArtefactItem.image.getWidth()*0.5f;
		float roomY=mapArtefactItem.image.getY()+mapArtefactItem.image.getHeight()*0.5f;
		Log.d("tutor", "roomX="+roomX+" roomY="+roomY);
		GameObjectManager.get().getCamera().setCenterDirect(roomX, roomY);
		backgroundLayer.setVisibility(View.VISIBLE);
		backgroundLayer.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				backgroundLayer.setVisibility(View.INVISIBLE);
				mapArtefactItem.hideArrow();
			}
		});
		float cameraW=GameObjectManager.get().getCamera().getWidth();
		float cameraH=GameObjectManager.get().getCamera().getHeight();
		float cameraX=roomX-cameraW*0.5f;
		float cameraY=roomY-cameraH*0.5f;
		float arrowX=roomX-cameraX;
		float arrowY=roomY-cameraY;
		Log.d("tutor", "arrowX="+arrowX+" arrowY="+arrowY);
		backgroundLayer.initArrow(new TutorTargetView(arrowX,arrowY),
				new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						backgroundLayer.setVisibility(View.INVISIBLE);
						mapArtefactItem.hideArrow();
					}
				});
		backgroundLayer.showArrow(false);
		mapArtefactItem.showArrow();
	}
	
	/**
	 * Opens the collections window on the given set with its hint flag on, in a new dialog layer.
	 * Any exception is reported as a message box with the exception text.
	 */
	public void goToCollection(int collectionId)
	{
		try
		{
			HashMap<String,Object> options=new HashMap<String, Object>();
			options.put("setId", collectionId);
			options.put("show_hint", true);
			CollectionsWindow w = new CollectionsWindow(LiquidStorage.getCurrentActivity(),options);
	    	w.setCanceledOnTouchOutside(true);
	    	{
	    		DialogManager.getInstance().addNewLayer("QuestInfoWindowCollectionsWWindow");
	    		DialogManager.getInstance().showDialog(w,  DialogManager.ShowPolicy.getDefaultTouchPolicy());
	    	}
		}catch(Exception ex)
		{MessageBox.showMessage(ex.toString());}
	}
	
	/**
	 * Does nothing for a null monster or one that isUsedOnMap(false) rejects. Global monsters are
	 * selected on whatever map is loaded. Others pick the map like rooms do: cellar 3, outdoor 2,
	 * otherwise first floor 1.
	 */
	private void showMonsterHint(final MapMonster mapMonster)
	{
		if(mapMonster!=null)
		{
			if(mapMonster.isUsedOnMap(false)){
				OnClickListener action=new OnClickListener()
				{
	
					@Override
					public void onClick(View v) {
						// Waits 2 s of engine time here, against 0.2 s for rooms, before selecting
						// the monster on the UI thread.
						PreloaderBubble.showBubble(true);
						GameObjectManager.get().getEngine().registerUpdateHandler(new TimerHandler(2f,new ITimerCallback() 
						      { 
						              public void onTimePassed(final TimerHandler pTimerHandler) 
						              { 
						            	  LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												PreloaderBubble.showBubble(false);
												selectMapMonster(mapMonster);
												GameObjectManager.get().getMapObject().status.getElevatorController().closePanel();
											}
										});
						            	  
						              } 
						      })); 
					}
					
				};
				Log.d("mobage|showMonsterHintByTypeId", "getMonsterDataId="+mapMonster.mMonsterData.getMonsterDataId());
				if(!mapMonster.mMonsterData.getMonsterData().isGlobal())
				{
					if(mapMonster.mMonsterData.getMonsterData().isCellar())
					{
						if(!LiquidStorage.isOnCellarMap())
						{
							needAnotherFloor(3,action);
							return;
						}
					}else if(mapMonster.mMonsterData.getMonsterData().isOutdoor())
					{
						if(!LiquidStorage.isOnOutdoorMap())
						{
							needAnotherFloor(2,action);
							return;
						}
					}else
					{
						if(!LiquidStorage.isOnFirstFloor())
						{
							needAnotherFloor(1,action);
							return;
						}
					}
				}
				selectMapMonster(mapMonster);
			}
		}
	}
	
	/**
	 * Looks the monster up by type, whereas showMonsterHintById looks it up by instance id; both
	 * then share showMonsterHint.
	 */
	public void showMonsterHintByTypeId(int monsterTypeId)
	{
		Log.d("mobage|showMonsterHintByTypeId", "monsterTypeId="+monsterTypeId);
		final MapMonster mapMonster=(MonsterStorage.gatMapMonsterByType(monsterTypeId));
		Log.d("mobage|showMonsterHintByTypeId", "mapMonster="+mapMonster);
		showMonsterHint(mapMonster);		
	}
	
	/**
	 * Pauses the monster's clip so it stays under the arrow. It reads the camera centre back after
	 * setCenterDirect rather than reusing the monster's coordinates, so the arrow matches where
	 * the camera actually ends up.
	 */
	private void selectMapMonster(final MapMonster mapMonster)
	{
		mapMonster.vc.pause();
		float monsterX=mapMonster.vc.mClip.getX();
		float monsterY=mapMonster.vc.mClip.getY();
		Log.d("tutor", "monsterX="+monsterX+" monsterY="+monsterY);
		GameObjectManager.get().getCamera().setCenterDirect(monsterX, monsterY);
		float cameraW=GameObjectManager.get().getCamera().getWidth();
		float cameraH=GameObjectManager.get().getCamera().getHeight();
		float cameraX=GameObjectManager.get().getCamera().getCenterX()-cameraW*0.5f;
		float cameraY=GameObjectManager.get().getCamera().getCenterY()-cameraH*0.5f;
		Log.d("tutor", "cameraX="+cameraX+" cameraY="+cameraY+" cameraW="+cameraW+" cameraH="+cameraH);
		backgroundLayer.setVisibility(View.VISIBLE);
		// A tap on the overlay unpauses the monster and hides its arrow.
		backgroundLayer.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				backgroundLayer.setVisibility(View.INVISIBLE);
				mapMonster.vc.unpause();
				mapMonster.hideArrow();
			}
		});
		// Adds half the clip's size to aim at its middle rather than at its x,y origin. For
		// example, with the monster at x 500 and the camera 800 wide centred there, cameraX is
		// 100, so arrowX is 400 plus half the clip width.
		float arrowX=(monsterX-cameraX)+mapMonster.vc.mClip.getWidth()*0.5f;
		float arrowY=(monsterY-cameraY)+mapMonster.vc.mClip.getHeight()*0.5f;
		Log.d("tutor", "arrowX="+arrowX+" arrowY="+arrowY);
		backgroundLayer.initArrow(new TutorTargetView(arrowX,arrowY),
				new OnClickListener() {
					
					// A tap on the arrow forwards a click to the monster itself, then hides the
					// monster's arrow.
					@Override
					public void onClick(View v) {
						backgroundLayer.setVisibility(View.INVISIBLE);
						mapMonster.onClick(null);
						mapMonster.hideArrow();
					}
				});
		backgroundLayer.showArrow(false);
		mapMonster.showArrow();
	}
	
	/**
	 * Instance-id counterpart of showMonsterHintByTypeId.
	 */
	public void showMonsterHintById(int monsterId)
	{
		Log.d("mobage|showMonsterHintById", "monsterId="+monsterId);
		final MapMonster mapMonster=(MonsterStorage.gatMapMonsterById(monsterId));
		Log.d("mobage|showMonsterHintById", "mapMonster="+mapMonster);
		showMonsterHint(mapMonster);		
	}
	
	/**
	 * Floor codes are 2 for outdoor and 3 for cellar; any other value means the first floor. A tap
	 * on the arrow switches map and then runs the given listener, which may be null. For example,
	 * with SCR_HEIGHT 800 the outdoor button target is at 636.8 px.
	 */
	public void needAnotherFloor(int needFloor,final OnClickListener onClickListener)
	{
		GameObjectManager.get().getMapObject().status.getElevatorController().openPanel();
		// arrow targets are the elevator buttons, given as fractions of the screen size
		if(needFloor==2)
		{
			backgroundLayer.initArrow(new TutorTargetView(LiquidStorage.SCR_WIDTH * 0.445f, LiquidStorage.SCR_HEIGHT*0.796f),
					new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							backgroundLayer.setVisibility(View.INVISIBLE);
							GameObjectManager.get().goToMapOutdoor();
							if(onClickListener!=null)
								onClickListener.onClick(v);
						}
					});
			backgroundLayer.showArrow(true);
		}else if(needFloor==3)
		{
			backgroundLayer.initArrow(new TutorTargetView(LiquidStorage.SCR_WIDTH * 0.445f,  LiquidStorage.SCR_HEIGHT*0.769f),
					new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							backgroundLayer.setVisibility(View.INVISIBLE);
							// Without cellar access the check-based cellar path is taken instead,
							// and the deferred action is not run; during the tutorial it is
							// skipped even with access.
							if(GameObjectManager.get().getMapObject().status.getElevatorController().isHaveAccessToCellar())
							{
								GameObjectManager.get().goToMapCellar();
								if(onClickListener!=null && !TutorialManager.getInstance().inTutorial())
									onClickListener.onClick(v);
							}else
							{
								GameObjectManager.get().getMapObject().status.getElevatorController().goToCellarWithCheck();
							}
						}
					});
			backgroundLayer.showArrow(true);
		}else
		{
			backgroundLayer.initArrow(new TutorTargetView(LiquidStorage.SCR_WIDTH * 0.445f,  LiquidStorage.SCR_HEIGHT*0.746f),
					new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							backgroundLayer.setVisibility(View.INVISIBLE);
							GameObjectManager.get().goToMapStage();
							if(onClickListener!=null)
								onClickListener.onClick(v);
						}
					});
			backgroundLayer.showArrow(true);
		}
	}
	
	/**
	 * Aims the arrow 100 px above the bottom centre of the screen, using the initArrow form that
	 * takes no listener; visibility is left to HintBackground.
	 */
	public void showBackground()
	{
		Log.d("mobage", "showBackground");
		backgroundLayer.initArrow(new TutorTargetView(LiquidStorage.SCR_WIDTH/2,LiquidStorage.SCR_HEIGHT-100));
	}
	
	/**
	 * Only hides the overlay; the last set listeners stay attached until the next hint replaces
	 * them.
	 */
	public void hideBackground()
	{
		backgroundLayer.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Builds a separate overlay on the given root rather than the shared one. A tap on it hides it
	 * and removes it from the root.
	 */
	public void showArrowOn(TutorTargetView targetView,final FrameLayout root)
	{
		// This local overlay shadows the shared field, so the listeners below remove this overlay
		// and leave the shared one alone.
		final HintBackground backgroundLayer=new HintBackground(LiquidStorage.getCurrentActivity());
		Log.d("mobage", "showArrowOn targetView="+targetView.getLocationX()+","+targetView.getLocationY());
		root.addView(backgroundLayer);
		backgroundLayer.initArrow(targetView,new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				backgroundLayer.setVisibility(View.INVISIBLE);
				root.removeView(backgroundLayer);
			}
		});
		backgroundLayer.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				backgroundLayer.setVisibility(View.INVISIBLE);
				root.removeView(backgroundLayer);
			}
		});
	}
}
