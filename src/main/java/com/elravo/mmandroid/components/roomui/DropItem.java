/*
 * Represents one collectible drop (coins, diamond, energy, experience, reputation or collection
 * item) that appears as an animated sprite in a map or room container, then pays its value to the
 * player when tapped or when its lifetime runs out. The constructor stores placement and options
 * and, for experience, credits the value at once; initDrop must then be called to choose a sprite
 * code, build the texture region, play the drop-in animation, attach the sprite and start
 * listening to second ticks. Collecting goes through addUpValues, stopTimer and removeDrop, whose
 * fly-out animation removes the drop from MapDropItemManager when it starts and detaches the
 * sprite when it ends.
 */
package com.elravo.mmandroid.components.roomui;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.View;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.andengine.extension.APKEFilesTextureAtlasSource;
import com.elravo.mmandroid.commands.serverlogic.Skill;
import com.elravo.mmandroid.components.CollectionMiniPanel;
import com.elravo.mmandroid.components.LoaderImageView;
import com.elravo.mmandroid.components.RealChestWindow;
import com.elravo.mmandroid.components.clickcount.RoomClickCountManager;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.game.RoomGameObject;
import com.elravo.mmandroid.managers.ClickManager;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.managers.SoundManager;
import com.elravo.mmandroid.managers.TextureManagerMH;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.HashMap;
import java.util.Random;
import java.util.Timer;

import org.anddev.andengine.engine.handler.timer.ITimerCallback;
import org.anddev.andengine.engine.handler.timer.TimerHandler;
import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.AlphaModifier;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.MoveModifier;
import org.anddev.andengine.entity.modifier.ParallelEntityModifier;
import org.anddev.andengine.entity.modifier.ScaleModifier;
import org.anddev.andengine.entity.modifier.SequenceEntityModifier;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.texture.ITexture;
import org.anddev.andengine.opengl.texture.TextureOptions;
import org.anddev.andengine.opengl.texture.atlas.ITextureAtlas;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.anddev.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.opengl.texture.region.TextureRegionFactory;
import org.anddev.andengine.ui.activity.BaseGameActivity;
import org.anddev.andengine.util.modifier.IModifier;
import org.anddev.andengine.util.modifier.ease.EaseCubicIn;
import org.anddev.andengine.util.modifier.ease.EaseCubicOut;
import org.anddev.andengine.util.modifier.ease.EaseQuadOut;

public class DropItem implements IGameEvent{
	/**
	 * Sprite codes for room drops; apart from MAP_DIAMOND, every code passed to createSprite is a
	 * key into MapDropItemManager.positions and dimensions, which give its rectangle in the shared
	 * drop atlas.
	 */
	public static final int ROOM_COIN_1 		= 21;
	public static final int ROOM_COIN_2 		= 22;
	public static final int ROOM_COIN_3 		= 23;
	public static final int ROOM_LIGHTING		= 24;
	public static final int ROOM_STAR 			= 25;
	
	/**
	 * Sprite codes for map drops, also used for cellar (silver and enlightenment) variants in
	 * rooms.
	 */
	public static final int MAP_COIN_1 			= 31;
	public static final int MAP_COIN_2 			= 32;
	public static final int MAP_COIN_3 			= 33;
	public static final int MAP_LIGHTING		= 34;
	public static final int MAP_STAR 			= 35;
	public static final int MAP_HEARTH 			= 36;
	public static final int MAP_COIN_SILVER		= 40;
	public static final int MAP_ENLIGHT			= 41;
	public static final int MAP_ENLIGHT_ENERGY	= 42;
	
	/**
	 * Drawn from its own diamond texture rather than from the drop atlas.
	 */
	public static final int MAP_DIAMOND 		= 666;
		
	/**
	 * Coin value thresholds in initDrop: 500 or more picks the third pile sprite, 25 to 499 the
	 * second, below 25 the first.
	 */
	private static final int COINS_BIG_PILE		= 500;
	private static final int COINS_MEDIUM_PILE	= 25;
	
	/**
	 * Remaining lifetime in milliseconds; set by initLiveTime and reduced by 1000 on each unpaused
	 * second tick.
	 */
	private int live_time = 0;
	/**
	 * Base lifetime in milliseconds for ordinary drops, to which initLiveTime adds 0 or 1000 at
	 * random.
	 */
	private int plus_live_time = 3000;
	private Random rand = new Random();
	public boolean timer = true;
	
	/**
	 * Atlas loaded only for a collection drop's own image; it is unloaded and cleared when the
	 * sprite finishes flying out.
	 */
	private BitmapTextureAtlas artikulTexture = null;
	
	/**
	 * Per-drop tracker of the current touch, so a drag that moves does not count as a tap on
	 * release.
	 */
	private ClickManager clickManager = new ClickManager();

	public static final String TYPE_MONEY 		   = "map_drop_item_type_money";
	public static final String TYPE_MONEY_REAL 	   = "map_drop_item_type_money_real";
	public static final String TYPE_MONEY_IN_ROOM  = "map_drop_item_type_money_in_room";
	public static final String TYPE_ENERGY 		   = "map_drop_item_type_energy";
	public static final String TYPE_EXP 		   = "map_drop_item_type_exp";
	public static final String TYPE_REPA 		   = "map_drop_item_type_repa";
	public static final String TYPE_COLLECTION 	   = "map_drop_item_type_collection";
	public Sprite coin = null;
	public boolean touchDown = false;
	public boolean inFlight = false;
	public boolean flyRightAfterTouchDown = false;
	/**
	 * Drop point in container coordinates; the sprite is centred on it, plus a random offset.
	 */
	int x,y;
	public int drop_type, artikulID = 0;
	private int _value;
	private boolean _onMap;
	/**
	 * Guards addUpValues so the value is credited at most once, even if a tap and lifetime expiry
	 * both reach it.
	 */
	private boolean _valueAdded = false;
	/**
	 * When false, preProcessUpValues skips the immediate experience credit.
	 */
	private boolean updateValue = true;
	private Entity _container;
	private Context context;
	/**
	 * Sprites removed together by removeDrop; createSprite fills it with the single coin sprite.
	 */
	private Sprite[] currentSprites;
	
	/**
	 * Assigned only for collection drops with non-null options, so the "time" lifetime override in
	 * initLiveTime applies only to them.
	 */
	private HashMap<String, Object> _options;
	private String _extImage;
	private boolean _notAdded;
	
	public Timer _coinTimer;
	
	/**
	 * Stores placement and flags; for collection drops it reads the artikul id, image path and
	 * notAdded flag from options and opens the chest window at once when the artikul is a real
	 * chest. Ends by crediting experience drops immediately through preProcessUpValues.
	 */
	public DropItem(Context context,Entity container, final int drop_type, Point p, int value, HashMap<String, Object> options, boolean onMap, boolean updateValue) {
		this.context = context;
		this._container = container;
		this.x = p.x;
		this.y = p.y;
		this.drop_type = drop_type;
		this._value = value;
		this.updateValue = updateValue;
		
		this._onMap = onMap;
		
		if (drop_type == MapDropItemManager.TYPE_COLLECTION) {
			if(options!= null)
				_options = options;
			// Cast to Integer, so options need to carry an "artikulID" for a collection drop to be
			// built.
			artikulID = (Integer) MiscFuncs.getFrom(options, "artikulID", (Object) null);
			_extImage = getImageURLByOptions(options);
			_notAdded = (Boolean)MiscFuncs.getFrom(options, "notAdded", false);
			if (ArtikulStorage.REAL_CHESTS.contains(artikulID)) {
				RealChestWindow.showCofferWindow(artikulID,true);
			}
			
		}
		
		
		preProcessUpValues(); //добавляем значения
	}
	
	public DropItem(Context context,Entity container, final int drop_type, Point p, int value, HashMap<String, Object> options, boolean onMap) {
		this(context, container, drop_type, p, value, options, onMap, true);
	}
	
	/**
	 * Picks the sprite code from drop type, map or room and cellar state; coin piles scale with
	 * value, so a map drop worth 120 gets MAP_COIN_2 and one worth 600 gets MAP_COIN_3. Reputation
	 * and collection drops get a sprite only on the map; in a room no sprite is created for them.
	 */
	public void initDrop() {
		Log.d("vvv|initDrop", "drop_type="+drop_type+" _onMap="+_onMap+" LiquidStorage.isOnRoomFromCellar()="+LiquidStorage.isOnRoomFromCellar());
		switch(drop_type) {
			case MapDropItemManager.TYPE_MONEY_REAL:{
				createSprite(MAP_DIAMOND);
				break;
			}
			case MapDropItemManager.TYPE_MONEY:
			case MapDropItemManager.TYPE_MONEY_IN_ROOM:
				// A room entered from the cellar always shows silver coins, whatever the value.
				if (LiquidStorage.isOnRoomFromCellar()) {
					createSprite(MAP_COIN_SILVER);
				} else {
					if (_value >= COINS_BIG_PILE) {
						if (_onMap)
							createSprite(MAP_COIN_3);
						else
							createSprite(ROOM_COIN_3);
					} else if (_value >= COINS_MEDIUM_PILE) {
						if (_onMap)
							createSprite(MAP_COIN_2);
						else
							createSprite(ROOM_COIN_2);
					} else {
						if (_onMap)
							createSprite(MAP_COIN_1);
						else
							createSprite(ROOM_COIN_1);
					}
				}
				break;
			case MapDropItemManager.TYPE_ENERGY:
				if(_onMap) {
					createSprite(MAP_LIGHTING);
				} else {
					// Energy in a room uses the enlightenment energy sprite when in the cellar
					// room or on the cellar map.
					if(LiquidStorage.isOnRoomFromCellar() || LiquidStorage.isOnCellarMap())
						createSprite(MAP_ENLIGHT_ENERGY);
					else
						createSprite(ROOM_LIGHTING);
				}
				break;
			case MapDropItemManager.TYPE_EXP:
				if(LiquidStorage.isOnRoomFromCellar() || LiquidStorage.isOnCellarMap())
					createSprite(MAP_ENLIGHT);
				else {
					if(_onMap)
						createSprite(MAP_STAR);					
					else
						createSprite(ROOM_STAR);					
				}
				break;
			case MapDropItemManager.TYPE_REPA:
				if(_onMap)
					createSprite(MAP_HEARTH);
				break;
			case MapDropItemManager.TYPE_COLLECTION:
				if (_onMap) {
					// The code is only a placeholder: getTextureRegion checks the collection type
					// first and builds the region from the artikul image instead.
					createSprite(7);
				}
				break;
			case MapDropItemManager.TYPE_EXP_ENLIGHT:
				if(_onMap) 
					createSprite(MAP_ENLIGHT);
				else 
					createSprite(MAP_ENLIGHT);
				break;
			case MapDropItemManager.TYPE_MONEY_SEREBRO:
				if(_onMap)
					createSprite(MAP_COIN_SILVER);
				else
					createSprite(MAP_COIN_SILVER);
				break;
			case MapDropItemManager.TYPE_ENERGY_ENLIGHT:
				if(_onMap)
					createSprite(MAP_ENLIGHT_ENERGY);
				else
					createSprite(MAP_ENLIGHT_ENERGY);
				break;
		}
	}

	/**
	 * Builds the region, sets the lifetime, creates a touchable sprite centred near the drop
	 * point, registers it as a touch area, runs the drop-in animation, starts the second-tick
	 * listener and attaches the sprite to the container.
	 */
	private void createSprite(int SPRITE_ID){
		TextureRegion mRegionHead;
		
		mRegionHead = getTextureRegion(SPRITE_ID);		
		initLiveTime();
		// Centres the region on the drop point and adds a random offset between -79 and 79 px on
		// each axis.
		final int centerX_head = x - mRegionHead.getWidth() / 2 + getRandomShift();
		final int centerY_head = y - mRegionHead.getHeight() / 2 + getRandomShift();
		
		coin = new Sprite(centerX_head, centerY_head+80, mRegionHead){
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY){
				
				boolean res = false;
				switch (pSceneTouchEvent.getAction()) {
	                case TouchEvent.ACTION_DOWN:
	                	// Remembers where the touch began; clickManager later reports through
	                	// isMoving whether the finger dragged.
	                	clickManager.updateCurrentParams(pSceneTouchEvent, false);
	                	if(LiquidStorage.currentState == LiquidStorage.STATES.ON_ROOM)
	                		RoomClickCountManager.countRightClick();
	                	res = true;
	                    break;
	                case TouchEvent.ACTION_UP:
	                case TouchEvent.ACTION_CANCEL:
	                	// Release or cancel collects the drop only when the touch did not move, so
	                	// panning over a drop leaves it in place.
	                	if(!clickManager.isMoving) {
	                		onDropClick();
	                		res = true;
	                	}
	                	break;
	                case TouchEvent.ACTION_MOVE:
	                	// Moves are consumed so the touch stays with this sprite until it is
	                	// released.
	                	res = true;
	                	break;
	           	}
	            return res;

			}	
		};
		// Ordinary drops grow from zero size; a collection drop starts at full size, so its first
		// phase shrinks it to 0.7.
		float scaleFrom = 0;
		if(drop_type == MapDropItemManager.TYPE_COLLECTION) {
			scaleFrom = 1.0f;
		}
		coin.setScale(scaleFrom);
				
		// Must be registered for onAreaTouched to receive taps; removeSpriteAnimated unregisters
		// it again.
		MapDropItemManager.registerTouchArea(coin);
		//calculate random shift
		Random r = new Random();
		// Sideways landing offset between -40 and 39 px, applied in the second phase of the
		// drop-in.
		final int rand_shift = r.nextInt(80) - 40;
		
		final IEntityModifier modifier = createDropInModifier(centerX_head, centerY_head, scaleFrom,
																	  0.7f, 0.2f, rand_shift);		
		
		coin.registerEntityModifier(modifier);
		currentSprites =new Sprite[1];
		currentSprites[0] = coin;
		// The lifetime countdown starts as soon as the sprite is built, while the drop-in
		// animation is still playing.
		startTimer();
		_container.attachChild(coin);
	}
	
	/**
	 * Returns 0 to 79 and negates it on about half the calls, giving a range of -79 to 79.
	 */
	private int getRandomShift() {
		int r = (rand.nextInt(80));
		if (rand.nextFloat() > 0.5) {
			r = r * (-1);
		}
		
		return r;
	}
	
	//init time of life for drop
	private void initLiveTime() {
		// Tutorial drops get 0 ms so the first counted tick expires them; with the magnet effect
		// one tick is enough; a collection drop may set its own "time" in ms; otherwise the life
		// is 3000 or 4000 ms, so three or four ticks.
		if (TutorialManager.getInstance().inTutorial()) {
			live_time = 0;
		} else if(RoomGameObject.isMagnetEffect) {
			live_time = 1000;
		} else if(_options != null && _options.get("time") != null) {
			live_time = (Integer) _options.get("time");
		} else {
			live_time = rand.nextInt(2) * 1000 + plus_live_time;			
		}
	}
	
	/**
	 * Tap path: credits the value, stops the countdown so expiry cannot fire later, then flies the
	 * sprite out.
	 */
	public void onDropClick() {
		addUpValues(); //добавляем значения
		stopTimer(); 
		removeDrop(currentSprites);
	}
		
	public void addUpValues() {
		// Experience is already credited in preProcessUpValues, so its case only dispatches
		// UPDATE_EXP; collection and enlightenment energy drops credit nothing here.
		if(!_valueAdded) {
			switch(drop_type) {
				case MapDropItemManager.TYPE_MONEY_REAL:
					UserStorage.setRealMoney(UserStorage.getRealMoney() + _value);
					UserStorage.sendDevToDevMoneyEarned("DIAMOND", _value);
					break;
				case MapDropItemManager.TYPE_MONEY: 
					UserStorage.setMoney(UserStorage.getMoney() + _value);
					break;
				case MapDropItemManager.TYPE_MONEY_IN_ROOM:
					// Room money is accumulated into moneyDiff instead of being set on the balance
					// directly.
					UserStorage.moneyDiff += _value;
					GameEvents.dispatchEvent(GameEvents.Events.UPDATE_MONEY);
					break;
				case MapDropItemManager.TYPE_MONEY_SEREBRO:
					// silver is paid with the reward, by the money manager
					GameEvents.dispatchEvent(GameEvents.Events.UPDATE_MONEY);
					break;
				case MapDropItemManager.TYPE_ENERGY:
					if(LiquidStorage.isOnCellarMap()) {
						UserStorage.getEnergyManager().addEnergy(_value);					
					} else {
						UserStorage.setEnergy(UserStorage.getEnergy() + _value);
					}
					break;
				case MapDropItemManager.TYPE_EXP: 
					GameEvents.dispatchEvent(GameEvents.Events.UPDATE_EXP);
					break;
				case MapDropItemManager.TYPE_REPA:
					UserStorage.setReputation(UserStorage.getReputation() + _value );
					Skill.skill_object_set_value("REPUTATION", UserStorage.getReputation());
					break;
				case MapDropItemManager.TYPE_EXP_ENLIGHT:
					GameEvents.dispatchEvent(GameEvents.Events.UPDATE_EXP_ENLIGHT);
					break;
			}
			// Set for every type, including those with no case, so later calls do nothing.
			_valueAdded = true;
		}
	}
	
	/**
	 * Returns the artikul's full file name when options carry "artikulID", else the "extImage"
	 * string; an unknown artikul, missing keys or null options give an empty string.
	 */
	public static String getImageURLByOptions(HashMap<String, Object> options) {
		String imgURL = "";
		if(options != null) {
			if(options.containsKey("artikulID")) {
				ArtikulData artikulData = ArtikulStorage.getArtikul((Integer)options.get("artikulID"));
				if(artikulData != null) {
					imgURL =  artikulData.getFullFileName();
				}
			} else if(options.containsKey("extImage")) {
				imgURL = (String)options.get("extImage");
			} 
		}
		return imgURL;
	}

	/**
	 * Credits experience to storage at construction time without refreshing the UI; the later tap
	 * or expiry only dispatches UPDATE_EXP to show it.
	 */
	public void preProcessUpValues() {
		// a cellar room's experience drop is enlightenment, which the finish command pays
		if (updateValue && drop_type == MapDropItemManager.TYPE_EXP && (_onMap || !LiquidStorage.isOnRoomFromCellar())) {
			UserStorage.setExpNotSendUpdateUI(UserStorage.getExp() + _value);
		}
	}
	
	/**
	 * Collection drops load their own image into a new 128x128 atlas; other drops cut a rectangle
	 * from a shared texture, with the diamond at a fixed 43 by 42 offset region and the rest
	 * looked up by sprite code.
	 */
	private TextureRegion getTextureRegion(int sprite_code) {
		TextureRegion region;
		if(drop_type == MapDropItemManager.TYPE_COLLECTION) {			
			// The container stays hidden at scale 0 until the artikul texture reaches the
			// hardware, so no blank sprite is shown.
			_container.setScale(0);

			artikulTexture = new BitmapTextureAtlas(128, 128, TextureOptions.BILINEAR, new ITextureAtlas.ITextureAtlasStateListener<IBitmapTextureAtlasSource>() {
				
				public void onTextureAtlasSourceLoadExeption(ITextureAtlas<IBitmapTextureAtlasSource> pTextureAtlas, IBitmapTextureAtlasSource pTextureAtlasSource, Throwable pThrowable) {
				}
				
				public void onLoadedToHardware(ITexture pTexture) {
					// Restores the container's scale 0.1 s after the texture is on the hardware.
					_container.registerUpdateHandler(new TimerHandler(0.1f, new ITimerCallback() { 
						  public void onTimePassed(final TimerHandler pTimerHandler) { 
							  _container.setScale(1);
						} 
					}));
				}
				
				public void onUnloadedFromHardware(ITexture pTexture) {
				}
			});
			
			IBitmapTextureAtlasSource aTexture = getValideTextureForArtikul(_extImage);
			
			BitmapTextureAtlasTextureRegionFactory.createFromSource(artikulTexture, aTexture, 0, 0);
			GameObjectManager.get().getEngine().getTextureManager().loadTexture(artikulTexture);
			// Width and height minus one match the extent convention also used for the atlas
			// lookups below.
			region = TextureRegionFactory.extractFromTexture(artikulTexture, 0, 0, aTexture.getWidth()-1, aTexture.getHeight()-1, true);
		} else {
			if(sprite_code == MAP_DIAMOND) {
				region = TextureRegionFactory.extractFromTexture(TextureManagerMH.getInstance().getDiamondDropTexture(), 
						0,
						0,
						43,
						42,
						true);
			} else {
				region = TextureRegionFactory.extractFromTexture(TextureManagerMH.getInstance().getAtlasDropTexture(),
						MapDropItemManager.positions.get(sprite_code).x,
						MapDropItemManager.positions.get(sprite_code).y,
						MapDropItemManager.dimensions.get(sprite_code).width-1,
						MapDropItemManager.dimensions.get(sprite_code).height-1,
						true);
			}
		}
		
		return region;
	}
	
	private IBitmapTextureAtlasSource getValideTextureForArtikul(String filePath) {
		return new APKEFilesTextureAtlasSource(LoaderImageView.processFilePath(filePath), 0,0);
	}
	
    /**
     * Starts the fly-out animation for each sprite, then plays a sound by drop type; a collection
     * drop also shows the collection mini panel when on the map.
     */
    private void removeDrop(Sprite... sprites) {
        for(int i = 0; i < sprites.length; i++) {
            removeSpriteAnimated(sprites[i]);
        }
        switch(drop_type) {
        case MapDropItemManager.TYPE_MONEY:
        case MapDropItemManager.TYPE_MONEY_REAL:
        case MapDropItemManager.TYPE_MONEY_IN_ROOM:
        case MapDropItemManager.TYPE_MONEY_SEREBRO:
            SoundManager.playFX("Music_Bonus_Coins");
            break;
            
        case MapDropItemManager.TYPE_ENERGY:
        case MapDropItemManager.TYPE_ENERGY_ENLIGHT:
            SoundManager.playFX("Music_Bonus_Energy");
            break;
            
        case MapDropItemManager.TYPE_EXP:
        case MapDropItemManager.TYPE_REPA:
        case MapDropItemManager.TYPE_EXP_ENLIGHT:
            SoundManager.playFX("Music_Bonus_Asterisk");
            break;
            
        case MapDropItemManager.TYPE_COLLECTION:
        	if (LiquidStorage.isOnMap()) {
        		CollectionMiniPanel.showForArtikul(artikulID, _value);  
        	}
        	
            SoundManager.playFX("Music_Cliques_in_subject");
            break;
        }
    }	
	/**
	 * Two 0.2 s phases run in sequence (with the values passed by createSprite): first the sprite
	 * grows to 0.7, fades in and rises 80 px with cubic ease-out; then it grows to full size and
	 * falls back to its start height, shifted sideways by shift, with cubic ease-in.
	 */
	private IEntityModifier createDropInModifier(final float centerX, final float centerY, float pFromScale,
			float pToScale, float pDuration, int shift) {
	
		ScaleModifier scaleModifier1 = new ScaleModifier(pDuration, pFromScale, pToScale);
		AlphaModifier alphaModifier1 = new AlphaModifier(0.2f, 0, 1.0f);
		MoveModifier moveModifier = new MoveModifier(pDuration, centerX, centerX, centerY, centerY-80, EaseCubicOut.getInstance());	
		
		final ParallelEntityModifier parallelModifier11 = new ParallelEntityModifier(scaleModifier1, alphaModifier1, moveModifier);
		
		ScaleModifier scaleModifier2 = new ScaleModifier(pDuration, pToScale, 1.0f);
		MoveModifier moveModifier2 = new MoveModifier(pDuration, centerX, centerX + shift,  centerY-80, centerY, EaseCubicIn.getInstance());
		
		final ParallelEntityModifier parallelModifier22 = new ParallelEntityModifier(scaleModifier2, moveModifier2);
		
		return new SequenceEntityModifier(parallelModifier11, parallelModifier22);
	}
	
	/**
	 * A single eased move of pDuration seconds whose listener ties the drop's removal from the
	 * manager and the sprite's detachment to the start and end of the flight.
	 */
	private IEntityModifier createDropOutModifier(float pFromX, float pToX, float pFromY,
			float pToY, float pDuration, final Sprite sprite) {		
		
		MoveModifier moveModifier = new MoveModifier(pDuration, pFromX, pToX, pFromY, pToY, new IEntityModifier.IEntityModifierListener() {
			
			public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
				// Removal from MapDropItemManager is posted to the UI thread as soon as the flight
				// starts.
				LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {
					public void run() {
						onRemove();							
					}
				});
			}
			
			// Detaching and texture unloading are posted to the engine update thread, and are
			// skipped when no current activity exists.
			public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
				if(LiquidStorage.getCurrentActivity()!=null) {
					((BaseGameActivity)LiquidStorage.getCurrentActivity()).runOnUpdateThread(new Runnable() {						
						public void run() {
							_container.detachChild(sprite);
							if(drop_type == MapDropItemManager.TYPE_COLLECTION) {
								if(artikulTexture!=null) {
									GameObjectManager.get().getEngine().getTextureManager().unloadTexture(artikulTexture);
									artikulTexture.clearTextureAtlasSources();
								}
								artikulTexture = null;
							}
						}
					});				
				}				
			}
		}, EaseQuadOut.getInstance());
		
		return new SequenceEntityModifier(moveModifier);
	}
	
	private void onRemove() {
		MapDropItemManager.remove(this);
	}
	
	/**
	 * Unregisters the touch area first so the sprite cannot be tapped during its 0.3 s flight. By
	 * default it flies to (-150, 150); a collection item belonging to a set flies to the camera
	 * centre x at y 50, and with the magnet effect other drops fly to y 30.
	 */
	private void removeSpriteAnimated(Sprite sprite) {
		float dur = 0.3f;		
		
		MapDropItemManager.unregisterTouchArea(sprite);
		
		float toY = 150;
		float toX = -150;
		
		if(drop_type == MapDropItemManager.TYPE_COLLECTION) {
			if(ArtikulStorage.getArtikul(artikulID).setId!=0) {
				Point p = MapActivity.getCenterCamera();
				toX = p.x ;
				toY = 50; 	
			}
		}
		if(drop_type != MapDropItemManager.TYPE_COLLECTION ) {
			if(RoomGameObject.isMagnetEffect)
				toY = 30; 	
		}
		
		sprite.registerEntityModifier(createDropOutModifier(sprite.getX(), toX, sprite.getY(), toY, dur, sprite));
								
	}	
	
	
	/**
	 * Subscribes to second ticks; the timer flag mirrors whether this drop is listening.
	 */
	public void startTimer() {
		timer = true;
		GameEvents.addListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
	}
	
	/**
	 * Unsubscribing means a collected or expired drop gets no further ticks.
	 */
	public void stopTimer (){
		timer = false;
		GameEvents.removeListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
	}

	@Override
	public void onGameEvent(GameEvents.Events eventType) {
		if(eventType == GameEvents.Events.UPDATE_SECOND_TIMER) {
			// the drop only ages while no dialog is open and the bubble widget is hidden
			if(DialogManager.getInstance().getOpenDialogCount()>0 || LiquidStorage.getActivity().bubbleWidget.getVisibility() != View.GONE) {
				return;
			}
			
			// Each counted tick removes one second; a 3000 ms drop expires on the third counted
			// tick.
			live_time -= 1000;
			
			if(live_time <= 0) {
				stopTimer();
				removeDrop(currentSprites);
				// On expiry the drop is still credited, unless it is marked inFlight.
				if(!inFlight)
					addUpValues(); //добавляем значения
			}
		}
	}
}
