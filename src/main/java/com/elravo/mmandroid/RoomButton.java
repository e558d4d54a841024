/*
 * Turns each room of the house map into a touchable polygon and keeps the room's overlays in step
 * with the player's data: the lock animation, the phenomenon clip, the mode icon, the needed-item
 * icon and the backlight tint. roomParametersParse must fill roomButtonsParameters from the XML
 * resource before roomButtonListInit builds the buttons, because the constructor reads five stored
 * values for each room. Each button listens for STATUS_EVENT and calls update, which reloads the
 * user room record and rebuilds the clips. A tap opens the enter-room dialog, whose callbacks lead
 * back to onOpenRoomSuccess or onRemoveFenomen. The static lists roomButtons and roomsOnMap and
 * the field lastUsedroomButton are shared by all instances.
 */
package com.elravo.mmandroid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.XmlResourceParser;
import android.graphics.Point;
import android.util.Log;

import com.elravo.mmandroid.commands.ActionCommand;
import com.elravo.mmandroid.commands.LevelUpCommand;
import com.elravo.mmandroid.components.EventElevatorNeedEnergyWindow;
import com.elravo.mmandroid.components.EventMessageWindow;
import com.elravo.mmandroid.components.FriendFreeWindow;
import com.elravo.mmandroid.components.roomui.HelpItem;
import com.elravo.mmandroid.components.roomui.RoomLauncher;
import com.elravo.mmandroid.components.roomui.RoomLockAnim;
import com.elravo.mmandroid.components.roomui.room_image.Polygon;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.EventMessageData;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.OtherUserStorage;
import com.elravo.mmandroid.data.RoomData;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.data.UserRoomData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.GameEvents.Events;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.design.components.FenomenClip;
import com.elravo.mmandroid.design.components.ModeClip;
import com.elravo.mmandroid.design.components.NeedArtikulClip;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.game.MapGameObject;
import com.elravo.mmandroid.managers.ClickManager;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.managers.SoundManager;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.MoveModifier;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.util.HorizontalAlign;
import org.anddev.andengine.util.modifier.IModifier;
import org.anddev.andengine.util.modifier.ease.EaseLinear;
import org.xmlpull.v1.XmlPullParser;

/**
 * Implements IGameEvent so that every button can refresh itself when STATUS_EVENT fires.
 */
public class RoomButton implements IGameEvent {
	
	/**
	 * The touch area and tinted overlay of the room; stored values 0 and 1 set its position and
	 * values 2 and 3 set its scale.
	 */
	public Polygon shape;
	public FenomenClip _fenomenClip;	
	public ModeClip mModeClip;
	public NeedArtikulClip needArtikulClip;
	public Text roomName;
	private Sprite arrow;
	
	/**
	 * Tint codes for setClipColor; any code other than 0 or 1 makes the shape fully transparent.
	 */
	private static final byte fenomenColor = 0;
	private static final byte blockColor = 1;
	private static final byte availableColor = 2;
	
	/**
	 * Holds every button that roomButtonListInit built; updateBackLightByFenomen walks this list.
	 * Nothing here clears it.
	 */
	public static ArrayList<RoomButton> roomButtons = new ArrayList<RoomButton>();
	/**
	 * Id of the room whose polygon last took a touch outside the tutorial; it stays -1 until then.
	 */
	public static int lastUsedroomButton = -1;
	
	/**
	 * Offset of the mode icon from the room's top-left corner, used in update.
	 */
	private static final float leftMargin = 15;
	private static final float topMargin = 5;
	
	/**
	 * One per button, so a drag on one room never affects tap detection on another.
	 */
	private ClickManager clickManager = new ClickManager();
	
	/**
	 * Pairs the flat x,y vertex list with the vertex index list that the Polygon constructor
	 * takes.
	 */
	public class ShapeData
	{
		public float[] vertices = null;
		public byte[] indexes = null;
		
		public ShapeData(float[] verts, byte[] indx) {
			vertices = verts;
			indexes = indx;
		}
	}
	
	/**
	 * Keyed by room code; after parsing, each list holds x, y, scaleX, scaleY and the vertex
	 * string, in that order. Only codes listed below get a list, so a room missing from this block
	 * never gets a button.
	 */
	public static Map<String, ArrayList<Object>> roomButtonsParameters = new HashMap<String, ArrayList<Object>>();
	// Проверка на обработанные комнаты. Для целей создания объекта с именем комнаты
	static final ArrayList<Integer> roomsOnMap = new ArrayList<Integer>();

	static {
		// Fills the map with empty lists so that roomParametersParse can append to them.
		roomButtonsParameters.put("_livingroom_", 		new ArrayList<Object>());
		roomButtonsParameters.put("_kitchen_",     		new ArrayList<Object>());
		roomButtonsParameters.put("_bedroom_", 	   		new ArrayList<Object>());
		roomButtonsParameters.put("_bathroom_",   		new ArrayList<Object>());
		roomButtonsParameters.put("_huntersroom_",		new ArrayList<Object>());
		roomButtonsParameters.put("_fortune_teller_", 	new ArrayList<Object>());
		roomButtonsParameters.put("_library_",    		new ArrayList<Object>());
		roomButtonsParameters.put("_hall_",   			new ArrayList<Object>());
		roomButtonsParameters.put("_cloakroom_heart_",	new ArrayList<Object>());
		roomButtonsParameters.put("_japan_", 	 		new ArrayList<Object>());
		roomButtonsParameters.put("_lab_",   			new ArrayList<Object>());

		roomButtonsParameters.put("_mistery_2_",	 	new ArrayList<Object>());
		roomButtonsParameters.put("_african_",    		new ArrayList<Object>());
		roomButtonsParameters.put("_JapRoom_",   		new ArrayList<Object>());
		roomButtonsParameters.put("_mistery_4_",   		new ArrayList<Object>());
		roomButtonsParameters.put("_elevator_",    		new ArrayList<Object>());
		roomButtonsParameters.put("_garage_room_", 		new ArrayList<Object>());
		roomButtonsParameters.put("_larder_room_",	 	new ArrayList<Object>());
		roomButtonsParameters.put("_laundry_room_", 	new ArrayList<Object>());

		roomButtonsParameters.put("_gym_room_",    		new ArrayList<Object>());
		roomButtonsParameters.put("_pool_room_",   		new ArrayList<Object>());
		roomButtonsParameters.put("_boiler_room_", 		new ArrayList<Object>());
		roomButtonsParameters.put("_sauna_room_",		new ArrayList<Object>());
		roomButtonsParameters.put("_cellar_room_", 		new ArrayList<Object>());
		roomButtonsParameters.put("_thief_room_",  		new ArrayList<Object>());
		roomButtonsParameters.put("_saloon_room_", 		new ArrayList<Object>());
		roomButtonsParameters.put("_cinema_room_", 		new ArrayList<Object>());
		roomButtonsParameters.put("_detective_room_", 	new ArrayList<Object>());
	}	
	
	
	/**
	 * The player's (or the visited player's) record for this room; it is null when no record
	 * exists, which updateLockAnim shows as a closed lock.
	 */
	public UserRoomData _userRoom;
	public RoomData rd;
	
	/**
	 * Both clips are created lazily in updateLockAnim and then reused.
	 */
	public RoomLockAnim _lockClip = null;
	public HelpItem helpClip = null;

	/**
	 * Map position after the XML transform, copied from the stored parameters.
	 */
	public float posX;
	public float posY;

	public boolean isMoving = false;

	private boolean _isOtherPlayer = false;
	private boolean _isFriend = false;

	/**
	 * Static, so it is built once at class load from whatever activity is current then; only its
	 * charge count is read here.
	 */
	private static final EventElevatorNeedEnergyWindow.ElevatorShared shared = new EventElevatorNeedEnergyWindow.ElevatorShared(LiquidStorage.getCurrentActivity());
	public float curX;
	public float curY;
	
	/**
	 * rd must not be null. If rd.code has no parsed parameters, the get calls below throw, and
	 * roomButtonListInit logs this and skips the room.
	 */
	public RoomButton(final RoomData rd, boolean isOtherPlayer, boolean isFriend){
		
		if(rd == null)
			throw new Error("RoomButton|RoomButton. Error create room button. Data room null pointer.");
		
		_isOtherPlayer = isOtherPlayer;
		_isFriend = isFriend;
		
		// A visited player's map reads room records from OtherUserStorage; the player's own map
		// reads them from RoomDataStorage.
		if(isOtherPlayer)
			_userRoom = OtherUserStorage.roomList.get(rd.id);
		else
			_userRoom = RoomDataStorage.getUserRoom(rd.id);
		
		this.rd = rd;
		
		ArrayList<Object> listParameters = roomButtonsParameters.get(rd.code);
				
		// The stored values are boxed Floats, so the casts unbox them.
		posX = (Float)listParameters.get(0) * 1f;
		posY = (Float)listParameters.get(1) * 1f;

		Font f = ((MapActivity)LiquidStorage.getCurrentActivity()).mFontBlack;
		
		// The polygon subclass handles touches and swaps in custom vertices for the garage and the
		// larder.
		shape = new Polygon(posX, posY, getShapeData(rd.code)){
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {

				// During the tutorial every touch on a room is consumed and does nothing.
				if (TutorialManager.getInstance().inTutorial())
					return true;

				// Reads the field first, because updateData may have replaced rd since
				// construction; the captured constructor argument is the fallback.
				final RoomData _rd = (RoomButton.this.rd == null) ? rd : RoomButton.this.rd;
				lastUsedroomButton = _rd.id;
				
				// DOWN records the start point and MOVE marks a drag; both return false below. UP
				// acts only when no drag was detected.
				switch (pSceneTouchEvent.getAction()) {
					case TouchEvent.ACTION_DOWN:
						clickManager.updateCurrentParams(pSceneTouchEvent, false);
						break;
					case TouchEvent.ACTION_MOVE:
						clickManager.checkRealyMove(pSceneTouchEvent);
						break;
					case TouchEvent.ACTION_UP:
						if(clickManager.isMoving) break;
						// Off the map, a tap only triggers the help clip, and only while its stat
						// is 0.
						if(!LiquidStorage.isOnMap()){
							if(helpClip != null && helpClip.stat == 0)
								helpClip.helpClick();
							break;								
						}
						// For room 790, a tap is declined when the shared charge count is below 10
						// and the player's level reaches levelMin, so no dialog opens.
						if (_rd.id == 790 && shared.getChargeCount() < 10 && UserStorage.getLevel() >= _rd.levelMin) {
							return false;
						}

						// Options for the enter-room dialog: the room data and two callbacks that
						// route back into this button.
						final HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("room_data", _rd);
						map.put("on_open_room_listener", new RoomLauncher.OnOpenRoomListener() {
							@Override
							public void onOpenRoomAction() {
								onOpenRoomSuccess();
							}
						});

						map.put("on_remove_fenomen_listener", new RoomLauncher.OnRemoveFenomenListener() {
							@Override
							public void onRemoveFenomenAction(ActionCommand.ActionCommandData data) {
								onRemoveFenomen(data);
							}
						});

						// When a locked friend is in this room, the friend-free dialog comes
						// first; OK pushes a new dialog layer and then opens the enter-room
						// dialog, and Cancel does nothing.
						if (GameObjectManager.get().getCurrentGameObject().friendWalkerManager.containsLockedFriend(_rd.code)) {
							HashMap<String, Object> options = new HashMap<String, Object>();
							options.put("friend_data", GameObjectManager.get().getCurrentGameObject().friendWalkerManager.getLockedFriend());
							options.put("listener", new FriendFreeWindow.OnClickListener() {
								@Override
								public void onOkClick() {
									DialogManager.getInstance().addNewLayer(FriendFreeWindow.class.getName());
									showEnterRoomDialog(map);
								}

								@Override
								public void onCancelClick() {

								}
							});
							DialogManager.getInstance().showDialog(DialogManager.DIALOG_FRIEND_FREE, options, DialogManager.ShowPolicy.getDefaultTouchPolicy());
						}
						else {
							//если на мужике кликнул
							if (GameObjectManager.get().getCurrentGameObject().friendWalkerManager.isFriendWalkersTouch(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY)) {
								return false;
							}

							showEnterRoomDialog(map);
						}
	
						// Only a handled UP returns true; every other path ends in false.
						return true;
				}

				return false;
			}

			@Override
			protected void fillVertices() {
				final RoomData _rd = (RoomButton.this.rd == null) ? rd : RoomButton.this.rd;
				if (_rd.isGarage()) {
					fillVerticesForGarage();
				} else if (_rd.isLarder()) {
					fillVerticesForLarder();
				} else {
					super.fillVertices();
				}
			}
		};
		// The scale is the one from the transform in effect when this room's tag was parsed.
		shape.setScale(1f*(Float)listParameters.get(2), 1f*(Float)listParameters.get(3));
		// roomsOnMap is static and only ever grows here, so each room id gets one name label per
		// process even if buttons are rebuilt.
		if (!roomsOnMap.contains(rd.id)) {
			roomsOnMap.add(rd.id);

			roomName = new Text(0, 0, f, Lang.text(rd.title), HorizontalAlign.LEFT);
			// Gap between the label and the bottom of the shape; room 790 gets 16 more.
			int add = 7;
			if (rd.realId == 790) { // Нужно для отображения лифта
				add = 7 + 16;
			}
			// The label is centred horizontally and sits near the bottom. Example: posX 100, shape
			// width 200, label width 80 gives x = 160; posY 50, height 150, label height 20, add 7
			// gives y = 173.
			float x = posX + (shape.getWidth() - roomName.getWidth()) * 0.5f;
			float y = posY + shape.getHeight() - roomName.getHeight() - add;
			// Fixed horizontal shifts for the garage label (right 60) and the larder label (left
			// 35).
			if (rd.isGarage()) {
				x += 60;
			} else if (rd.isLarder()) {
				x -= 35;
			}

			roomName.setPosition(x, y);

			// Cellar rooms put their label on the cellar map's name layer and all other rooms use
			// the main map's layer.
			if(rd.isCellarRoom())
				GameObjectManager.get().getCellarGameObject().getMapContainer().getLayerRoomName().attachChild(roomName);
			else
				GameObjectManager.get().getMapObject().getMapContainer().getLayerRoomName().attachChild(roomName);

			// Caps the label at 70% of the scaled shape width. Example: a scaled width of 200
			// gives a limit of 140, so a 175-wide label gets scaleX 0.8.
			float roomNameWidth = shape.getWidthScaled() * 0.7f;
			if (roomName.getWidthScaled() > roomNameWidth) {
				float scale = roomNameWidth / roomName.getWidthScaled();
				roomName.setScaleX(scale);
			}
		}
		// Builds the lock, phenomenon, mode and tint state at once, before any status event
		// arrives.
		update();
		
		// Nothing in this class removes this listener.
		GameEvents.addListener(Events.STATUS_EVENT, this);
	}

	/**
	 * Red at alpha 0.2 marks a phenomenon, brown at alpha 0.5 marks a blocked room, and anything
	 * else is invisible. It does nothing while shape is null.
	 */
	private void setClipColor(byte typeColor){
		if(shape != null){
			if(typeColor == fenomenColor)
				shape.setColor(1.f, 0.f, 0.f, 0.2f);
			else if(typeColor == blockColor)
				shape.setColor(0.274f, 0.188f, 0.098f, 0.5f);
			else	
				shape.setColor(0.f, 0.f, 0.f, 0.f);
		}
	}
	
	/**
	 * Builds buttons for the main map or the cellar map only, never both in one call. Keys come in
	 * HashMap order, and new buttons are appended to roomButtons without clearing it.
	 */
	public static void roomButtonListInit(boolean isOtherPlayer, boolean isFriend, boolean isCellarMap){
		for(String currentkey:roomButtonsParameters.keySet()){
			final RoomData roomData = RoomDataStorage.getRoomByCode(currentkey);
			if ((!isCellarMap && roomData.isCellarRoom())
					|| (isCellarMap && !roomData.isCellarRoom()))
			{
				continue;
			}
			RoomButton rb;
			// A room whose construction throws an Exception is logged and skipped, so the other
			// rooms are still built.
			try{
				rb = new RoomButton(roomData, isOtherPlayer, isFriend);
			}catch (Exception e) {
				Log.e("RoomButton|roomButtonListInit", "Error create room button. "+e.toString());
				continue;
			}
			roomButtons.add(rb);
		}
	}
	
	/**
	 * Clears needToShowDownloadAll before the dialog opens.
	 */
	private void showEnterRoomDialog(HashMap<String, Object> options) {
		LiquidStorage.needToShowDownloadAll = false;
		DialogManager.getInstance().showDialog(DialogManager.DIALOG_ENTER_ROOM, options, DialogManager.ShowPolicy.getDefaultTouchPolicy());
}

	@Override
	public void onGameEvent(Events eventType) {
		if(eventType == Events.STATUS_EVENT){
			if(!_isOtherPlayer)
			update();
		}
	}
	
	private void dialogRoomNotAvailable(String description) {
		AlertDialog.Builder builder = new AlertDialog.Builder(LiquidStorage.getCurrentActivity());
		builder.setMessage(description)
		       .setCancelable(true)
		       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		
		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(true);
		alert.show();
	}
	
	/**
	 * An unavailable room is always tinted as blocked. An available room is re-tinted only when it
	 * has a record and a shape; otherwise its tint stays as it was.
	 */
	public void updateBacklight(){
		if(!rd.isAvailable())
			setClipColor(blockColor);
		else if(_userRoom != null && shape != null){
			if(_userRoom.fenomen != null || _userRoom.fenomenClipLinks.size() > 0){
				setClipColor(fenomenColor);
			}else{
				setClipColor(availableColor);
			}	
		}
	}
	
	/**
	 * Places and sets the lock clip on the crystals layer of the current map. Rooms 790, 792 and
	 * 793 get fixed offsets from the shape's centre.
	 */
	private void updateLockAnim(){	

        Entity LAYER;

        if(rd.isCellarRoom())
            LAYER = GameObjectManager.get().getCellarGameObject().getMapContainer().getLayerCrystals();
        else
            LAYER = GameObjectManager.get().getMapObject().getMapContainer().getLayerCrystals();
		int add = 0;
		if (rd.realId == 790) {
			add = 27;
		}
		float addX = 0;
		if (rd.realId == 793) {
			addX = -26;
		} else if (rd.realId == 792) {
			addX = 26;
		}
		if(rd.isAvailable()){
			// On a friend's map, an opened available room gets a help clip at its centre, created
			// once.
			if(_isOtherPlayer && _isFriend && helpClip == null && _userRoom != null){
				helpClip = new HelpItem(posX + shape.getWidth()*0.5f,posY + shape.getHeight()*0.5f);
			}
			
			// Available but not opened: the lock is created if needed and set to state 1. Opened:
			// an existing lock goes to state 2, and none is created.
			if(_userRoom == null){
				if(_lockClip == null)
					_lockClip = new RoomLockAnim(LAYER,posX + shape.getWidth()*0.5f + addX, posY + shape.getHeight()*0.5f - add);
				_lockClip.setState((byte)1);
			}else
			{
				if(_lockClip != null)
					_lockClip.setState((byte)2);
			}
		}
		else{
			// Unavailable rooms always get a lock: state 1 when the room status is non-zero,
			// otherwise state 0.
			if(_lockClip == null)
				_lockClip = new RoomLockAnim(LAYER,posX + shape.getWidth()*0.5f + addX, posY + shape.getHeight()*0.5f - add);


            if(rd.getStatus() != 0)
				_lockClip.setState((byte)1);
			else
				_lockClip.setState((byte)0);

		}		
	}
	
	/**
	 * Replaces rd by looking up the code; the touch handler reads the field, so later taps use the
	 * new data.
	 */
	public void updateData(String code){
		rd = RoomDataStorage.getRoomByCode(code);
	}
	
	/**
	 * The order matters. It reloads the record, updates the lock and all phenomena, and removes
	 * the old mode clip. It then drops a stale phenomenon clip, builds a phenomenon clip or a mode
	 * clip, and refreshes the needed-item icon. The tint comes last so it reflects the fresh
	 * record.
	 */
	public void update (){
		if(_isOtherPlayer)
			_userRoom = OtherUserStorage.roomList.get(rd.id);
		else
			_userRoom = RoomDataStorage.getUserRoom(rd.id);
		updateLockAnim();
		RoomDataStorage.updateAllFenomen();
		if (mModeClip != null) {
			mModeClip.show(false);
			mModeClip.remove();
			mModeClip = null;
		}
		
		// Removes the phenomenon clip once the record is gone or the phenomenon has been cleared.
		if((_userRoom == null || _userRoom.fenomen == null) && _fenomenClip != null){
			_fenomenClip.removeClip();
			_fenomenClip = null;
		}				


		if(rd.isAvailable()){
			// A phenomenon clip is created only when none exists, so repeated updates do not stack
			// clips.
			if((_userRoom != null && _userRoom.fenomen != null) && _fenomenClip == null){
                Entity layer;
                if(rd.isCellarRoom())
                {
                    layer =  GameObjectManager.get().getCellarGameObject().getMapContainer().getLayerPhenomens();
                }
                else
                {
                    layer =  GameObjectManager.get().getMapObject().getMapContainer().getLayerPhenomens();
                }
				_fenomenClip = new FenomenClip(layer, _userRoom.fenomen,posX + shape.getWidth()/2,posY + shape.getHeight()/2);
			}else
			if(_userRoom != null){
				// The next mode id is clamped to at least 1; for example, 0 or -1 selects label 1,
				// and 3 selects label 3.
				String type = RoomLauncher.modeClipLabelNames[Math.max(_userRoom._nextModeId, 1)];
				try {
					// This branch is also reached when a phenomenon clip already exists; this
					// check keeps the mode icon away from rooms that hold a phenomenon.
					if(_userRoom.fenomen == null)
                    {
                         Entity LAYER;
                         if(rd.isCellarRoom())
                             LAYER = GameObjectManager.get().getCellarGameObject().getMapContainer().getLayerCrystals();
                         else
                             LAYER = GameObjectManager.get().getMapObject().getMapContainer().getLayerCrystals();
						mModeClip = new ModeClip(LAYER, type, posX + leftMargin, posY + topMargin);
                    }
				} catch (Error e) {
					Log.e("RoomButton|updateModeIcon", "Error create mode room sprite. "+e.toString());
				}
			}
		}
		
		updateNeedArtikul();
				
		updateBacklight();
	}
	
	/**
	 * Works only on the map. It always removes the old icon first, then shows a new one only for a
	 * room with no phenomenon that needs a positive item id other than 14175.
	 */
	public void updateNeedArtikul(){
		if (LiquidStorage.isOnMap()) {
			if (needArtikulClip != null) { // если уже создан
				needArtikulClip.remove();
				needArtikulClip = null;
			}
			
			if (_userRoom != null) {
				int artikulId = _userRoom.getNeedArtikulId();
				Log.w("RomButton|updateNeedArtikul", "Room " + rd.id + " need artikul: " + artikulId);
				try {
					if (_userRoom.fenomen == null && artikulId > 0 && artikulId != 14175) {
                        Entity LAYER;
                        if(rd.isCellarRoom())
                            LAYER = GameObjectManager.get().getCellarGameObject().getMapContainer().getLayerCrystals();
                        else
                            LAYER = GameObjectManager.get().getMapObject().getMapContainer().getLayerCrystals();
						needArtikulClip = new NeedArtikulClip(LAYER, artikulId,  posX + shape.getWidth()/2, posY + shape.getHeight()/2);
					}
				} catch (Error e) {
					Log.e("RoomButton|updateNeedArtikul", "Error create mode room sprite. "+e.toString());
				}
			}
		}
	}
	
	/**
	 * Reads R.xml.rooms. Each transform tag sets the translate and scale used by the room tags
	 * that follow it, until the next transform tag. Attributes are read by position: transform
	 * (tx, ty, sx, sy) and room (code, x, y, vertex string).
	 */
	public static void roomParametersParse(){
		float shapeTranslateX = 0.0f;
		float shapeTranslateY = 0.0f;
		float shapeScaleX = 1.f;
		float shapeScaleY = 1.f;
		
		XmlResourceParser xpp = null;
		try {
			xpp = LiquidStorage.getCurrentActivity().getResources().getXml(R.xml.rooms);
			while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
		        if (xpp.getEventType() == XmlPullParser.START_TAG) {
		        	if(xpp.getName().equals("transform")){
		        		shapeTranslateX = Float.valueOf(xpp.getAttributeValue(0));
			        	shapeTranslateY = Float.valueOf(xpp.getAttributeValue(1));
			        	shapeScaleX = Float.valueOf(xpp.getAttributeValue(2));
			        	shapeScaleY = Float.valueOf(xpp.getAttributeValue(3));
		        	}else
		        	if(xpp.getName().equals("room")){
		        		String roomId = xpp.getAttributeValue(0);
		        		// A room code not present in the static map gives a null list; the
		        		// resulting throw ends the whole parse.
		        		ArrayList<Object> lisrRoomParams = roomButtonsParameters.get(roomId);
		        		// Example: after transform tx=10, ty=0, sx=0.5, sy=0.5, a room at x=90,
		        		// y=40 is stored as x=(90+10)*0.5=50 and y=(40+0)*0.5=20, with scale 0.5,
		        		// 0.5.
		        		lisrRoomParams.add((Float.parseFloat(xpp.getAttributeValue(1))+shapeTranslateX)*shapeScaleX);
		        		lisrRoomParams.add((Float.parseFloat(xpp.getAttributeValue(2))+shapeTranslateY)*shapeScaleY);
		        		lisrRoomParams.add(shapeScaleX);
			        	lisrRoomParams.add(shapeScaleY);
			        	lisrRoomParams.add(xpp.getAttributeValue(3));
		        	}
		        }
		        xpp.next();
		    }
		
		} catch (Throwable t) {
			// Any failure logs and stops parsing, so rooms after the failing tag keep empty lists
			// and their buttons later fail in the constructor. The finally block closes the parser
			// in every case.
			Log.e("RoomButton|roomParametersParse", "Error parse rooms parameters from xml. "+t.toString());
		} finally {
			if (xpp != null)
				xpp.close();
		}
		
	}
	
	/**
	 * Splits the stored vertex string on commas into x,y pairs, and gives the indices 0 to n-1 for
	 * n pairs. Example: "0,0,10,0,10,10" yields six floats and the indices [0,1,2].
	 */
	private ShapeData getShapeData(String roomCode){
		String[] listShapeVertexString = ((String)roomButtonsParameters.get(roomCode).get(4)).split(",");
		float[] listShapeVertex = new float[listShapeVertexString.length];
		byte[] listShapeIndex = new byte[(int)(listShapeVertexString.length*0.5)];
		for(int i = 0; i < listShapeVertexString.length; i++){
			listShapeVertex[i] = Float.parseFloat(listShapeVertexString[i]);
			if(i< listShapeVertexString.length*0.5)
				listShapeIndex[i] = (byte)i;
		}
		return new ShapeData(listShapeVertex,listShapeIndex);
	}
	
	/**
	 * Runs after the dialog reports that the room opened. It plays the unlock sound, refreshes
	 * friend walkers and opens the room's action window when actionId is non-zero.
	 */
	private void onOpenRoomSuccess() {
		Log.d("RoomButton|onOpenRoomSuccess", "Open room id = " + rd.id);
        // A one-shot listener: it waits until no dialog is open, then removes itself, sets the
        // lock to state 2 and calls update.
        GameEvents.addListener(GameEvents.Events.DIALOG_HIDE, new IGameEvent() {
			@Override
			public void onGameEvent(Events eventType) {
				if (DialogManager.getInstance().getOpenDialogCount() <= 0) {
                    GameEvents.removeListener(GameEvents.Events.DIALOG_HIDE, this);
                    if (_lockClip != null)
					    _lockClip.setState((byte)2);
					update();
                }
			}
		});

        SoundManager.playFX("Music_Lockopening");

        if(!TutorialManager.getInstance().inTutorial()) {
        }

		GameObjectManager.get().getCurrentGameObject().friendWalkerManager.updateFriends();
		
		if(rd.actionId != 0) {
			EventMessageWindow.createAndOpenActionWindow(LiquidStorage.getActivity(), EventMessageData.EventMessageStorage.getEvent(rd.actionId));
		}
	}

	/**
	 * A null data means there is no result to show; the phenomenon is still cleared. Otherwise the
	 * drops are shown and a friend is locked. This method needs _userRoom to be non-null.
	 */
	public void onRemoveFenomen(final ActionCommand.ActionCommandData data) {
		if(data != null) {
			HashMap<String, Object> action_result = (HashMap<String, Object>) data.result.get("action_result");
			showFenomenRemoveDrop(action_result);
			GameObjectManager.get().getCurrentGameObject().friendWalkerManager.lockFriend();
		}
		_userRoom.removeFenomenLinks();
		_userRoom.fenomen = null;
		update();
		// Rooms linked to this one may have been tinted because of this phenomenon, so their tint
		// is refreshed after the removal.
		updateBackLightByFenomen();
		GameObjectManager.get().getCurrentGameObject().friendWalkerManager.updateFriends();
	}


	/**
	 * Re-tints every button whose linksIds contain this room's id. A failure on one button is
	 * printed and the loop goes on.
	 */
	private void updateBackLightByFenomen(){
		for(RoomButton roomBtn:roomButtons){
            try{
                if(roomBtn.rd.linksIds.contains(rd.id))
                    roomBtn.updateBacklight();
            }catch (Exception e){
               e.printStackTrace();
            }
		}
	}

	/**
	 * Merges items from the top-level result and from five bonus sections into one inventory
	 * change. It shows the drops at the camera centre; the cellar uses its own money and
	 * experience types.
	 */
	private void showFenomenRemoveDrop(HashMap<String, Object> result) {
		int moneyAdd = 0, expAdd = 0, energyAdd = 0;

		// Missing keys leave the amount at 0, and a zero amount creates no drop.
		if (result.containsKey("money_add")) moneyAdd = (Integer) result.get("money_add");
		if (result.containsKey("exp_add")) expAdd = (Integer) result.get("exp_add");

			Point p = new Point((int)MapContainer.mCamera.getCenterX(), (int)MapContainer.mCamera.getCenterY());

			HashMap<String, Object> invColl = new HashMap<String, Object>();
			HashMap<Integer, InventoryData> mapAdd = new HashMap<Integer, InventoryData>();
			invColl.put("artifacts_add", mapAdd);
			invColl.put("artifacts_del", new HashMap<Integer, Integer>());
			if (result.containsKey("artifacts_add")) {
				MiscFuncs.moveAddItemsToResult(mapAdd, result.get("artifacts_add"));
			}
			if (result.containsKey("artifacts_del")) {
				((HashMap<Integer, Integer>)invColl.get("artifacts_del")).putAll((Map<Integer, Integer>)result.get("artifacts_del"));
			}
			// Missing bonus sections are skipped; items from the ones present are added to the
			// same add and delete maps.
			for (String s : new String[] {"ml_bonus", "room_bonus", "event_bonus", "mode_bonus", "phenomenon_del_bonus"}) {
				HashMap<String, Object> res = (HashMap<String, Object>) result.get(s);

				if (res != null && res.containsKey("artifacts_add")) {
					MiscFuncs.moveAddItemsToResult(mapAdd, res.get("artifacts_add"));
				}
				if (res != null && res.containsKey("artifacts_del")) {
					((HashMap<Integer, Integer>)invColl.get("artifacts_del")).putAll((Map<Integer, Integer>)res.get("artifacts_del"));
				}
			}

			InventoryCollection invUpdate = new InventoryCollection(invColl);
			ArrayList<InventoryData> invUpdateAdded;
			// An empty fallback list still gives quest drop items a list to join.
			if (invUpdate.getAdded().size() > 0) {
				invUpdateAdded = invUpdate.getAdded();
			} else {
				invUpdateAdded = new ArrayList<InventoryData>();
			}
		// Quest drop items are added to the list shown as map drops.
		if (result.containsKey("quest_drop")) {
			HashMap<String, Object> quest_drop = (HashMap<String, Object>) result.get("quest_drop");
			if (quest_drop.containsKey("artifacts_add")) {
				invUpdateAdded.addAll((ArrayList<InventoryData>) quest_drop.get("artifacts_add"));
			}
		}
		invUpdate.addToInventory(false);

			MapDropItemManager.addInvAdded(invUpdateAdded, GameObjectManager.get().getCurrentDropLayer(), p, true, false);

			boolean isCellarDrop = false;
			// The cellar flag is set both on the cellar map and inside a room entered from it.
			if (LiquidStorage.isOnCellarMap() || LiquidStorage.isOnRoomFromCellar()) {
				isCellarDrop = true;
			}

			if (moneyAdd > 0) MapDropItemManager.add(GameObjectManager.get().getCurrentDropLayer(), p, (isCellarDrop) ? MapDropItemManager.TYPE_MONEY_SEREBRO : MapDropItemManager.TYPE_MONEY, moneyAdd, null, true);
			if (expAdd > 0) MapDropItemManager.add(GameObjectManager.get().getCurrentDropLayer(), p, (isCellarDrop) ? MapDropItemManager.TYPE_EXP_ENLIGHT : MapDropItemManager.TYPE_EXP, expAdd, null, true);
			if (energyAdd > 0) MapDropItemManager.add(GameObjectManager.get().getCurrentDropLayer(), p, (isCellarDrop) ? MapDropItemManager.TYPE_ENERGY_ENLIGHT : MapDropItemManager.TYPE_ENERGY, energyAdd, null, true);

		// Level-up runs last, after all drops have been shown.
		if (result.containsKey("levelup")) UserStorage.checkLevelUp((LevelUpCommand.LevelUpData) result.get("levelup"));
	}

	/**
	 * Creates the arrow once, centred on the shape and raised by 85% of its height. Example: shape
	 * width 200 and arrow width 40 give x = 80. Rooms 809 and 790 get extra offsets. Later calls
	 * only reattach an arrow that hideArrow detached.
	 */
	public void showArrow() {
		if (arrow == null) {
			float dx = 0;
			float dy = 0;
			if (rd.id == 809) {
				dx = - 50;
				dy = -20;
			}
			if (rd.id == 790) {
				dy = -50;
			}
			arrow = new Sprite(0, 0, MapGameObject.walkerSpriteFactory.getArrowDownRegion());
			float x = shape.getWidth() *0.5f - arrow.getWidth() * 0.5f;
			float y = shape.getHeight() * 0.5f - arrow.getHeight() *0.85f;
			arrow.setPosition(shape.getX() + x + dx, shape.getY() + y + dy);
			GameObjectManager.get().getCurrentDropLayer().attachChild(arrow);
			registerMoveDown();
		} else {
			if (arrow.getParent() == null) GameObjectManager.get().getCurrentDropLayer().attachChild(arrow);
		}
	}

	/**
	 * Moves down and up in turns: each leg lasts 0.5 s over 20 px, and finishing one leg registers
	 * the other, so the arrow bobs without end from its current position.
	 */
	private void registerMoveDown() {
		arrow.registerEntityModifier(new MoveModifier(0.5f, arrow.getX(), arrow.getX(), arrow.getY(),arrow.getY() + 20, new IEntityModifier.IEntityModifierListener() {
			@Override
			public void onModifierStarted(IModifier<IEntity> iModifier, IEntity iEntity) {

			}

			@Override
			public void onModifierFinished(IModifier<IEntity> iModifier, IEntity iEntity) {
				registerMoveUp();
			}
		}, EaseLinear.getInstance()));
	}

	private void registerMoveUp() {
		arrow.registerEntityModifier(new MoveModifier(0.5f, arrow.getX(), arrow.getX(), arrow.getY(),arrow.getY() - 20, new IEntityModifier.IEntityModifierListener() {
			@Override
			public void onModifierStarted(IModifier<IEntity> iModifier, IEntity iEntity) {

			}

			@Override
			public void onModifierFinished(IModifier<IEntity> iModifier, IEntity iEntity) {
				registerMoveDown();
			}
		}, EaseLinear.getInstance()));
	}

	/**
	 * Detaches the sprite but keeps it, so showArrow can reattach the same arrow.
	 */
	public void hideArrow() {
		try
		{
			if (arrow != null) arrow.detachSelf();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
