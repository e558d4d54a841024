/*
 * Builds and runs one hidden-object room scene on an AndEngine entity. The constructor reads the
 * room's XML into textures, background sprites, items with candidate slots, and pairs of slot ids
 * that block each other, then `init` must be called to place the items, apply the zodiac, night or
 * mirror mode, start click counting and start the room timer. The static mode flags and counters
 * are shared with other code and are read during construction and `init`, so they must be set
 * before a room is built. Touches on the full-size `back` rectangle drive double-tap zoom,
 * misclick counting and zodiac refocusing. `unloadResources` tears all of this down.
 */
package com.elravo.mmandroid.components.roomui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.MessageBox;
import com.elravo.mmandroid.components.clickcount.ClickCounter;
import com.elravo.mmandroid.components.clickcount.RoomClickCountManager;
import com.elravo.mmandroid.components.tutorial.Tutor;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.MLParamsData;
import com.elravo.mmandroid.data.RoomData;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.data.SlotData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.dataex.UserSettingsData;
import com.elravo.mmandroid.dlc.APKEFilesLoader;
import com.elravo.mmandroid.dlc.ContentManager;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.game.RoomGameObject;
import com.elravo.mmandroid.managers.BonusManager;
import com.elravo.mmandroid.managers.ClickManager;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.managers.PauseScreenBlockManager;
import com.elravo.mmandroid.managers.SoundManager;
import com.elravo.mmandroid.managers.TextureManagerMH;
import com.elravo.mmandroid.ui.widgets.MisclickRoomRedBlink;
import com.elravo.mmandroid.ui.widgets.NightMode;
import com.elravo.mmandroid.ui.widgets.ZodiacMode;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.opengl.texture.TextureOptions;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.anddev.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Listens for dialog show and hide events so that the room timer pauses while a dialog is open.
 */
public class RoomContainer extends Entity implements IGameEvent
{
    /**
     * Camera zoom factors. The double-tap handler switches between the two room values.
     */
    public static final float ZOOM_FACTOR_ROOM_MIN = 1f;
    public static final float ZOOM_FACTOR_ROOM_MAX = 2f;
    public static final float ZOOM_FACTOR_MAP_MIN = 1f;
    public static final float ZOOM_FACTOR_MAP_MAX = 2f;

    /**
     * The mode flags are read when the room is built. The night and zodiac atlases are loaded only
     * if their flag is already set when the constructor runs, so changing a flag afterwards has no
     * effect on the textures.
     */
    public static int currentModeId = 0;
    public static Boolean _useClickCounting = false;
    public static Boolean kadabraMode = false;
    public static Boolean siluetMode = false;
    public static Boolean randomRotationMode = false;
    public static Boolean isSignsMode = false;
    public static Boolean nightMode = false;
    public static Boolean mirrorModeY = false;
    public static Boolean mirrorModeX = false;
    public static Boolean isHyperVisionMode = false;

    /**
     * `totalItem` is the number of items to find and caps how many items stay placed.
     * `findingItem` counts the finds. `isFinishRoom` compares the two.
     */
    public static int totalItem = 0;
    public static int findingItem = 0;
    /**
     * `repeatCount` seeds the room's repeat time and `delay` seeds its time delay, both in
     * `setModeInRoom`.
     */
    public static int repeatCount = 0;
    public static float delay = 0;

    /**
     * `particle` is a 64x64 region at (0,365) of the drop atlas. `boundMap` copies the bounds of
     * `back` and is used as the rotation centre and the bonus drop point. `unloadResources` clears
     * both.
     */
    public static TextureRegion particle = null;
    public static Rectangle boundMap = null;

    /**
     * Cleared at the start of every touch on `back` and set by `onDoubleTap`, so it reports
     * whether the current touch was a double tap.
     */
    public static boolean isDoubleTap = false;

    public boolean pointerActivated = false;

    private GestureDetector gestureDetector;
    public Rectangle back = null;

    /**
     * Layers of the room. `background` holds `back`, the background sprites and the animations.
     * `lighted_objects` holds the item light sprites, `objects_is_room` holds the item sprites,
     * `special_mode` holds the zodiac overlay and `night_mode` holds the night overlay.
     */
    public Entity background = new Entity();
    public Entity lighted_objects = new Entity();
    public Entity objects_is_room = new Entity();
    public Entity misclick_red_blink = new Entity();
    public Entity special_mode = new Entity();
    public Entity night_mode = new Entity();

    public NightMode nightModeObj = null;
    public ZodiacMode zodiacModeObj = null;
    public MisclickRoomRedBlink _misclickRoomRedBlink = null;

    public Font mFont = null;

    /**
     * True means the next double tap zooms in to the room maximum, and false means it zooms back
     * out.
     */
    private boolean zoom = true;

    /**
     * Atlases keyed by the texture id from the XML `texture` tags. Background items and slots look
     * up their atlas here, so each texture must appear in the XML before the tags that use it.
     */
    public Map<Integer, BitmapTextureAtlas> textures = new HashMap<Integer, BitmapTextureAtlas>();
    public BitmapTextureAtlas atlasIconList = new BitmapTextureAtlas(256, 256, TextureOptions.DEFAULT);
    public IBitmapTextureAtlasSource atlasAssetIconList = null;
    public BitmapTextureAtlas atlasLight = new BitmapTextureAtlas(256, 256, TextureOptions.DEFAULT);

    public BitmapTextureAtlas mFontTexture = new BitmapTextureAtlas(256, 256, TextureOptions.BILINEAR_PREMULTIPLYALPHA);

    public BitmapTextureAtlas atlasNightHole = null;
    public BitmapTextureAtlas atlasNightBkg = null;

    public BitmapTextureAtlas atlasZodiacHole = null;
    public BitmapTextureAtlas atlasZodiacBkg = null;

    private ClickManager clickManager = new ClickManager();
    /**
     * Static, so the kadabra help box is shown at most once for the life of the process, not once
     * per room.
     */
    private static int amountViewKadabraHelp = 0;

    /**
     * Number of coins dropped for each completed right-click stage, computed in
     * `_initClickCounting`.
     */
    private int _clickSeriesBonus = 0;

    private String baseRoomPath = null;
    private String texturePath = null;

    public ArrayList<RoomItem> listRoomItem = new ArrayList<RoomItem>();
    /**
     * Each entry holds the comma-split text of one `intersectionIds` tag. Element [0] is a slot id
     * and element [1] is the slot id it blocks.
     */
    private ArrayList<String[]> listIntersections = new ArrayList<String[]>();
    /**
     * Slot ids that may no longer be used because an already chosen slot blocks them.
     */
    private ArrayList<Integer> disableSlotIds = new ArrayList<Integer>();

    public RoomData roomData = null;
    private RoomAnimationManager roomAnimationManager = null;

    /**
     * Builds all textures and the item list at once. `init` has to follow before the room is
     * usable.
     */
    public RoomContainer(Context context, int roomId, boolean restoreMode) {
        roomData = RoomDataStorage.getRoom(roomId);
        // The base path depends on `isSignsMode` at construction time. It names the icon list
        // image, `<base>_list.png`.
        baseRoomPath = "gfx/rooms/" + roomData.getFullSwfPath(isSignsMode);
        // Folder under which the texture files named in the XML are loaded.
        texturePath = "gfx/rooms/" + roomData.swfName + "/";
        initResourceRoom(restoreMode);
    }

    /**
     * Must run after the constructor, since it registers `back` and uses the item list built
     * there.
     */
    public void init(boolean restoreMode) {
        // The font has to exist before `setModeInRoom`, because `_initRedBlinks` passes it to the
        // misclick blink.
        mFont = new Font(mFontTexture, Typeface.create(Typeface.DEFAULT, Typeface.BOLD), 56, true, Color.WHITE);

        // Подключаем callback на нажатие
        GameObjectManager.get().getRoomScene().registerTouchArea(back);
        //  Добавляем рандомные предметы
        setGameObjectInRoom(restoreMode);
        // Runs after `setGameObjectInRoom` because placement trims `listRoomItem` and lowers
        // `totalItem`. The zodiac overlay, the click-bonus formula and `setDropParams` all need
        // those final values.
        setModeInRoom(restoreMode);

        if (null != roomAnimationManager)
            roomAnimationManager.load();

        BonusManager.setDropParams(RoomContainer.totalItem, RoomDataStorage.getUserRoom(roomData.id).getMasterLevelData());

        // With these listeners, any dialog pauses the room timer and hiding it resumes the timer.
        GameEvents.addListener(GameEvents.Events.DIALOG_SHOW, this);
        GameEvents.addListener(GameEvents.Events.DIALOG_HIDE, this);

        GameEvents.dispatchEvent(GameEvents.Events.COMMAND_FINISH);
    }

    /**
     * Shuffles the items, applies the display mode, sets up misclicks and click counting, then
     * starts the timer unless the kadabra help box takes over that start.
     */
    private void setModeInRoom(boolean restoreMode) {

        // Reorders by repeatedly moving a random element to a new list. The tutorial keeps its
        // fixed order and a restored room keeps its saved order. Example with three items: the
        // first draw picks from 3, the next from 2, the last from 1.
        if (!TutorialManager.getInstance().inTutorial() && !restoreMode) {
            ArrayList<RoomItem> newList = new ArrayList<RoomItem>();
            Random rand = new Random();
            int lenght = listRoomItem.size();
            while (lenght-- != 0) {
                int index = rand.nextInt(listRoomItem.size());
                newList.add(listRoomItem.get(index));
                listRoomItem.remove(index);
            }
            listRoomItem = newList;
        }

        if (RoomContainer.isHyperVisionMode) {
        }

        // Zodiac takes precedence: if both the signs and night flags are set, only the zodiac
        // overlay is built.
        if (RoomContainer.isSignsMode) {
            // Create Mode ( Zodiac Mode )
            zodiacModeObj = new ZodiacMode(listRoomItem);
            special_mode.attachChild(zodiacModeObj.createZodiacMode(atlasZodiacHole, atlasZodiacBkg, 1.0f));
        } else if (RoomContainer.nightMode) {
            // Create Mode ( Night Mode )
            nightModeObj = new NightMode();
            // The transparency is stored as a percentage, so 60 becomes 0.6. The float cast comes
            // before the division, so it is not an integer division.
            night_mode.attachChild(nightModeObj.createNightMode(atlasNightHole, atlasNightBkg, 1.8f, (float) roomData.transparency / 100));
        }


        setMirrorMode();
        _initRedBlinks();
        _initClickCounting();

        // Seeds the timer from `repeatCount`. A restored room then overrides it with the saved
        // `rr_time`, so the order of these two calls matters.
        GameObjectManager.get().getRoomGameObj().roomItemFindList.setRepeatTimeRoom(RoomContainer.repeatCount);

        if (restoreMode)
            GameObjectManager.get().getRoomGameObj().roomItemFindList.setRepeatTimeRoom(UserSettingsData.UserSettingsStorage.get().getIntValue("rr_time"));

        GameObjectManager.get().getRoomGameObj().roomItemFindList.setTimeDelayRoom(RoomContainer.delay);
        // When the help box is shown, the timer starts only from its close handler. Otherwise a
        // restored room first leaves pause mode and then starts the timer.
        if (!checkPromtMode()) {    
            if (restoreMode && PauseScreenBlockManager.getInstance().isPaused()) {
                PauseScreenBlockManager.getInstance().switchPauseMode(null);
            }  
            startTimerInRoom(true);
        }    
    }

    /**
     * Shows the kadabra help only in kadabra mode, for players of level 9 or lower, and only the
     * first time. It returns true when the box was shown. Any button that closes the box starts
     * the timer.
     */
    private Boolean checkPromtMode() {
        if (RoomContainer.kadabraMode && UserStorage.getLevel() <= 9 && amountViewKadabraHelp <= 0) {
            amountViewKadabraHelp++;
            new MessageBox.Builder(LiquidStorage.getCurrentActivity())
                    .setTitle(Lang.text("rooms.kadabraHelpDesc"))
                    .setMessage(Lang.text("rooms.kadabraHelp"))
                    .setMessageColor(R.color.black)
                    .setTextOk(Lang.text("ok_word"))
                    .setTextCancel("")
                    .setShowPolicy(DialogManager.ShowPolicy.getDefaultEnqueuePolicy())
                    .setListener(new MessageBox.MessageBoxListener() {
                                @Override
                                public void onClose(int button) {
                                    startTimerInRoom(true);
                                }
                            }
                    ).show();
            return true;
        }
        return false;
    }

    /**
     * True starts the room timer and false stops it. Either way, the first call also runs any
     * pending start-room callback.
     */
    private void startTimerInRoom(boolean state) {
        if (GameObjectManager.get().getRoomGameObj().roomItemFindList != null) {
            GameObjectManager.get().getRoomGameObj().roomItemFindList.startTimeRoom(state);
            removePrerequisiteRoom();
        }
    }

    /**
     * Clearing the command after running it makes its callback fire only once, even though the
     * timer is started and stopped many times.
     */
    private void removePrerequisiteRoom() {
        if (LiquidStorage.startRoomCommand != null) {
            LiquidStorage.startRoomCommand.executeCallback();
            LiquidStorage.startRoomCommand = null;
        }
    }

    /**
     * For `mirrorModeY`, turns the background, light, object and zodiac layers 180 degrees about
     * the centre of `boundMap`. For example, bounds of 800x480 turn about (400,240). The night and
     * misclick layers are left unturned.
     */
    private void setMirrorMode() {
        if (RoomContainer.mirrorModeX) {
        }
        if (RoomContainer.mirrorModeY) {
            background.setRotationCenter(boundMap.getWidth() / 2, boundMap.getHeight() / 2);
            background.setRotation(180);
            lighted_objects.setRotationCenter(boundMap.getWidth() / 2, boundMap.getHeight() / 2);
            lighted_objects.setRotation(180);
            objects_is_room.setRotationCenter(boundMap.getWidth() / 2, boundMap.getHeight() / 2);
            objects_is_room.setRotation(180);
            special_mode.setRotationCenter(boundMap.getWidth() / 2, boundMap.getHeight() / 2);
            special_mode.setRotation(180);
        }
    }

    /**
     * Loads the mode textures, creates the touch rectangle, loads icons and animations, and parses
     * the room XML into `textures`, `background` and `listRoomItem`. In restore mode it keeps only
     * the saved items and slots, in their saved order.
     */
    private void initResourceRoom(boolean restoreMode) {

        // Create night mode
        if (RoomContainer.nightMode) {
            atlasNightHole = new BitmapTextureAtlas(128, 128, TextureOptions.DEFAULT);
            atlasNightBkg = new BitmapTextureAtlas(16, 16, TextureOptions.DEFAULT);

            BitmapTextureAtlasTextureRegionFactory.createFromAsset(atlasNightHole, LiquidStorage.getCurrentActivity(), "gfx/night/night_128.png", 0, 0);
            BitmapTextureAtlasTextureRegionFactory.createFromAsset(atlasNightBkg, LiquidStorage.getCurrentActivity(), "gfx/night/tile_bkg.png", 0, 0);
        }

        // Create Zodiac
        if (RoomContainer.isSignsMode) {

            atlasZodiacHole = new BitmapTextureAtlas(256, 256, TextureOptions.DEFAULT);
            atlasZodiacBkg = new BitmapTextureAtlas(16, 16, TextureOptions.DEFAULT);

            BitmapTextureAtlasTextureRegionFactory.createFromAsset(atlasZodiacHole, LiquidStorage.getCurrentActivity(), "gfx/zodiac/zodiac_256.png", 0, 0);
            BitmapTextureAtlasTextureRegionFactory.createFromAsset(atlasZodiacBkg, LiquidStorage.getCurrentActivity(), "gfx/zodiac/tile_bkg.png", 0, 0);
        }

        // Создаем куську пыли
        particle = new TextureRegion(TextureManagerMH.getInstance().getAtlasDropTexture(), 0, 365, 64, 64);

        // Receives every touch on `back`, so double taps are detected before single-touch
        // handling.
        gestureDetector = new GestureDetector(LiquidStorage.getCurrentActivity(), new GestureListener());

        // Создаем комнату
        back = new Rectangle(0, 0, (int) LiquidStorage.getActivity().getResources().getDimension(R.dimen.camera_room_width_max), (int) LiquidStorage.getActivity().getResources().getDimension(R.dimen.camera_room_height_max)) {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                // Cleared on each event so that `isDoubleTap` refers only to this touch.
                isDoubleTap = false;
                // If the gesture detector handles the event, for example as a double tap, nothing
                // below runs.
                if (gestureDetector.onTouchEvent(pSceneTouchEvent.getMotionEvent())) {
                    return true;
                }

                switch (pSceneTouchEvent.getAction()) {
                    // In zodiac mode, a press that lands on none of the items still to find shifts
                    // the zodiac centre. The loop breaks on a hit, so `index` equals the size only
                    // on a miss. Example: with 5 items and no hit, `index` reaches 5 and the
                    // centre moves.
                    case TouchEvent.ACTION_DOWN:

                        clickManager.updateCurrentParams(pSceneTouchEvent, false);

                        // Смена фокуса камеры с позиции на позицию
                        if (zodiacModeObj != null && GameObjectManager.get().getRoomGameObj().roomItemFindList != null) {

                            // Находим предметов
                            ArrayList<RoomItem> _listRoomItem = GameObjectManager.get().getRoomGameObj().roomItemFindList.getListRoomItemToFind();

                            // Не найдено ни 1 методом
                            int index = 0;
                            for (RoomItem roomItem : _listRoomItem) {

                                if (roomItem.touchAreaRect.contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY())) {
                                    break;
                                }

                                index++;
                            }

                            if (index == _listRoomItem.size() && zodiacModeObj != null) {
                                zodiacModeObj.offsetCenterPosition();
                            }
                        }
                        break;
                    case TouchEvent.ACTION_MOVE: {

                        // Lets the click manager decide whether the finger has really moved. Its
                        // `isMoving` flag then stops the release from counting as a tap.
                        clickManager.checkRealyMove(pSceneTouchEvent);
                    }
                    break;
                    case TouchEvent.ACTION_UP:
                    case TouchEvent.ACTION_CANCEL:

                        // Only releases that were not drags are judged as clicks.
                        if (!clickManager.isMoving) {

                            // Не кликаем по дропу?
                            for (DropItem it : MapDropItemManager.dropList) {

                                // A tap on a drop coin returns false without counting a misclick.
                                if (it.coin.contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY())) {

                                    return false;
                                }
                            }

                            // Without a find list there is nothing to judge, so the tap is
                            // consumed.
                            if (GameObjectManager.get().getRoomGameObj().roomItemFindList == null) {
                                return true;
                            }

                            // Находим предметов
                            ArrayList<RoomItem> listRoomItem = GameObjectManager.get().getRoomGameObj().roomItemFindList.getListRoomItemToFind();

                            // Не найдено ни 1 методом
                            int index = 0;
                            for (RoomItem roomItem : listRoomItem) {

                                // A tap inside any item's touch area returns false and is not
                                // counted as a misclick.
                                if (roomItem.touchAreaRect.contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY())) {
                                    return false;
                                }

                                ++index;
                            }

                            // A tap on empty room space counts as a wrong click. The click sound
                            // plays only when `countWrongClick` returns false.
                            if (!RoomClickCountManager.countWrongClick()) {
                                SoundManager.playFX("Music_Clique");
                            }

                            return true;
                        }
                        break;
                }

                return false;
            }
        };

        // Находим размер рабочей области
        boundMap = new Rectangle(back.getX(), back.getY(), back.getWidth(), back.getHeight());

        // `back` sits in `background`, so it turns with the mirror rotation.
        background.attachChild(back);

        atlasAssetIconList = ContentManager.getTextureSource(LiquidStorage.getActivity(), baseRoomPath + "_list.png");

		/* Создаем региона для лампы */
        BitmapTextureAtlasTextureRegionFactory.createFromSource(atlasIconList, atlasAssetIconList, 0, 0);
        BitmapTextureAtlasTextureRegionFactory.createFromResource(atlasLight, LiquidStorage.getActivity(), R.drawable.flash1, 0, 0);

        // The animations live under the room's swf folder and depend on the user's next mode id.
        // They are configured after the XML is parsed and loaded in `init`.
        roomAnimationManager = new RoomAnimationManager(LiquidStorage.getActivity(), background, "gfx/rooms/" + roomData.swfName, RoomDataStorage.getUserRoom(roomData.id)._nextModeId);

        HashMap<String, Integer[]> restoredSlots = null;

        // The `rr_items` setting is a comma list of `clipName=slotId` pairs. Each clip maps to
        // [slot id, list position]. For example, `lamp=4,book=7` gives lamp -> [4,0] and book ->
        // [7,1].
        if(restoreMode) {
            restoredSlots = new HashMap<String, Integer[]>();
            String[] vls = UserSettingsData.UserSettingsStorage.get().getSetting("rr_items").split(",");
            
            for(int i=0; i<vls.length; ++i) {
                Log.d("RoomRestore", "restore item " + vls[i]);
                String[] dt = vls[i].split("=");
                restoredSlots.put(dt[0], new Integer[] { Integer.parseInt(dt[1]), i } );
            }
        }
        
        /* 
         * Загружаем xml из assets
         * Строим комнату и добавляем предметы с повторами
         * */
        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setValidating(false);

            XmlPullParser xmlData = parserFactory.newPullParser();

            InputStream bx;
            // In signs mode the XML name comes from `swfNameSigns`, but the folder is still
            // `swfName`.
            String xmlName = roomData.xmlName;
            if (RoomContainer.isSignsMode) {
                xmlName = roomData.swfNameSigns + ".xml";
            }
            bx = null;

            // The XML is read from the APK assets first and from the expansion file loader only
            // when opening the asset throws.
            try {
                bx = LiquidStorage.getActivity().getAssets().open("gfx/rooms/" + roomData.swfName + "/" + xmlName);
            } catch (IOException e) {
                bx = APKEFilesLoader.getInstanceNew().getStream("gfx/rooms/" + roomData.swfName + "/" + xmlName);
            }

            xmlData.setInput(bx, null);

            // Set by an `intersectionIds` start tag and consumed by the next text event.
            boolean intersectionsText = false;

            RoomItem item = null;
            // Remembers the section being parsed, because `item` means different things under
            // `items` and under `background`.
            Tag openTag = Tag.NONE;
            while (xmlData.getEventType() != XmlPullParser.END_DOCUMENT) {

                switch (xmlData.getEventType()) {
                    case XmlPullParser.START_DOCUMENT:

                        break;
                    case XmlPullParser.END_DOCUMENT:

                        break;
                    case XmlPullParser.START_TAG:

                        String name = xmlData.getName();

				/* Начало тега с контекстом */
                        if (name.equalsIgnoreCase("textures")) {
                            openTag = Tag.TEXTURES;
                        }
                        ;
                        if (name.equalsIgnoreCase("background")) {
                            openTag = Tag.BACKGROUND;
                        }
                        ;
                        if (name.equalsIgnoreCase("items")) {
                            openTag = Tag.ITEMS;
                        }
                        ;
                        if (name.equalsIgnoreCase("intersections")) {
                            openTag = Tag.INTERSECTIONS;
                        }
                        ;

                        // The last item created stays in `item` even when it is not kept, so the
                        // `slot` tags that follow always have an item to attach to. Restore keeps
                        // only the saved clips. Tutorial step 3 keeps only the living-room names
                        // and sets `totalItem` to their count. Otherwise every item is kept.
                        if (name.equalsIgnoreCase("item") && openTag == Tag.ITEMS) {
                            // Имя предмета и имя файла текстуры предмета
                            String clipName = xmlData.getAttributeValue(null, "clipName");
                            String itemname = Lang.text(xmlData.getAttributeValue(null, "name"));

                            Rectangle silueBound = new Rectangle(Integer.parseInt(xmlData.getAttributeValue(null, "s_a_x")),      // X cилуэта
                                    Integer.parseInt(xmlData.getAttributeValue(null, "s_a_y")),      // Y cилуэта
                                    Integer.parseInt(xmlData.getAttributeValue(null, "s_a_w")),     // Ширина cилуэта
                                    Integer.parseInt(xmlData.getAttributeValue(null, "s_a_h"))); // Высота cилуэта

                            item = new RoomItem(silueBound, atlasLight, clipName, itemname);
                            if(restoreMode) {
                               
                                if (restoredSlots.containsKey(clipName)) {
                                    listRoomItem.add(item);
                                }
                            } else if (TutorialManager.getInstance().inTutorial() && TutorialManager.getInstance().getStepNumber() == 3) {
                                if (TutorialManager.LIVINGROOM_ITEM_NAMES.contains(clipName)) {
                                    listRoomItem.add(item);
                                    totalItem = TutorialManager.LIVINGROOM_ITEM_NAMES.size();
                                }
                            } else {
                                listRoomItem.add(item);
                            }

                        } else if (name.equalsIgnoreCase("item") && openTag == Tag.BACKGROUND) {
                            // A background piece uses its texture's atlas from the origin with the
                            // given width and height, and is placed at x,y in `background`.
                            int id = Integer.parseInt(xmlData.getAttributeValue(null, "texture_id"));
                            TextureRegion backgroundItemRegion = new TextureRegion(textures.get(id),
                                    0,
                                    0,
                                    Integer.parseInt(xmlData.getAttributeValue(null, "width")),
                                    Integer.parseInt(xmlData.getAttributeValue(null, "height")));
                            Sprite backgroundItem = new Sprite(Integer.parseInt(xmlData.getAttributeValue(null, "x")),
                                    Integer.parseInt(xmlData.getAttributeValue(null, "y")),
                                    backgroundItemRegion);
                            background.attachChild(backgroundItem);
                        } else if (name.equalsIgnoreCase("texture") && openTag == Tag.TEXTURES) {
                            // Each texture gets its own atlas of the declared size, filled from
                            // the texture folder and stored by id for later tags.
                            int id = Integer.parseInt(xmlData.getAttributeValue(null, "id"));
                            String nameTexture = xmlData.getAttributeValue(null, "file");

                            BitmapTextureAtlas textureAtlas = new BitmapTextureAtlas(Integer.parseInt(xmlData.getAttributeValue(null, "width")),
                                    Integer.parseInt(xmlData.getAttributeValue(null, "height")),
                                    TextureOptions.BILINEAR);

                            IBitmapTextureAtlasSource txtOne = ContentManager.getTextureSource(LiquidStorage.getCurrentActivity(), texturePath + nameTexture);
                            BitmapTextureAtlasTextureRegionFactory.createFromSource(textureAtlas, txtOne, 0, 0);

                            textures.put(id, textureAtlas);
                        } else if (name.equalsIgnoreCase("slot") && openTag == Tag.ITEMS) {
                            // A slot is one candidate position for the most recent `item`. In
                            // restore mode only the saved slot id is kept. Example: with lamp ->
                            // [4,0] and slots 3, 4 and 5, only slot 4 is added to lamp.
                            int id = Integer.parseInt(xmlData.getAttributeValue(null, "id"));
                            PointF position = new PointF(Float.parseFloat(xmlData.getAttributeValue(null, "r_x")),
                                    Float.parseFloat(xmlData.getAttributeValue(null, "r_y")));
                            Rectangle objectBoundInAtlas = new Rectangle(Integer.parseInt(xmlData.getAttributeValue(null, "a_x")),      // X предмета
                                    Integer.parseInt(xmlData.getAttributeValue(null, "a_y")),      // Y предмета
                                    Integer.parseInt(xmlData.getAttributeValue(null, "a_w")),      // Ширина предмета
                                    Integer.parseInt(xmlData.getAttributeValue(null, "a_h")));     // Высота предмета
                            int textureId = Integer.parseInt(xmlData.getAttributeValue(null, "texture_id"));
                            
                            if (!restoreMode || restoredSlots.get(item.baseClipName) == null
                                    || restoredSlots.get(item.baseClipName)[0] == id) {
                                item.addNewSlot(id, position, objectBoundInAtlas, textures.get(textureId));
                            }

                        } else if (name.equalsIgnoreCase("intersectionIds") && openTag == Tag.ITEMS) {
                            // The `intersectionIds` text is read only while the `items` section is
                            // open.
                            intersectionsText = true;
                        }

                        break;
                    case XmlPullParser.TEXT:
                        if (intersectionsText == true) {
                            intersectionsText = false;
                            // Splits text such as "12,15" into ["12","15"], which
                            // `checkIntersections` reads as an id and the id it blocks.
                            listIntersections.add(xmlData.getText().split(","));
                        }

                        break;
                    case XmlPullParser.END_TAG:

                        break;
                }
                xmlData.next();
            }

            bx.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Rebuilds the list in saved order by looking up each item's saved position. Example: with
        // lamp at 0 and book at 1, a parsed list [book, lamp] becomes [lamp, book].
        if(restoreMode) {
            ArrayList<RoomItem> lst = new ArrayList<RoomItem>();

            for(int i=0; i<restoredSlots.size(); ++i) {
                for(int j=0; j<listRoomItem.size(); ++j) { 
                    if(restoredSlots.get(listRoomItem.get(j).baseClipName)[1]==i)
                        lst.add(listRoomItem.get(j));
                }
            }   
            
            
            listRoomItem = lst;  
            
            // A restored room takes its target and found counts from settings instead of the XML.
            totalItem = UserSettingsData.UserSettingsStorage.get().getIntValue("rr_total");
            findingItem = UserSettingsData.UserSettingsStorage.get().getIntValue("rr_found");
        }

        // Runs after the XML parse, once the room's own data is loaded.
        roomAnimationManager.configureFromFile();
    }

    /**
     * Places each item in one slot and attaches its sprites. Items whose slot is blocked, whose
     * touch area overlaps an already placed item, or that go beyond `totalItem` are removed from
     * `listRoomItem`. Tutorial step 3 and restored rooms keep their order. Everything else is
     * shuffled first.
     */
    public void setGameObjectInRoom(boolean restoreMode) {
        ArrayList<Sprite> listObjectInRoom = new ArrayList<Sprite>();
        if (!restoreMode && (!TutorialManager.getInstance().inTutorial() || TutorialManager.getInstance().getStepNumber() != 3))
            Collections.shuffle(listRoomItem);
            
        int index = 0;
        for (Iterator<RoomItem> iterator = listRoomItem.iterator(); iterator.hasNext(); ) {
            RoomItem item = iterator.next();
            /* Выбираем и размещаем рандомную поду по предмету */

            int count = item.slots.size();
            while (!checkIntersections(item.getSlot(true).id) && --count > 0) ;

            /* Проверка 1: Слот не присутствует в списке блокированных */
            if (disableSlotIds.indexOf(item.getSlot(false).id) != -1) {
                // Reached when every try hit a blocked slot, so the item cannot be placed.
                Log.v("RoomContainer|setGameObjectInRoom", "Intersect xml data object!");
                // Предмет удаляется из списка
                iterator.remove();
                continue;
            }

            /* Добавляем в рандомное положение наш image и его отражение для lighted_objects( slider ) */
            Sprite objectToContainer = item.getSprite(this);
            Sprite objectLightedToContainer = item.getSpriteLight(this);

            /* Проверка 2: Зона касания не присутствует внутри других список блокированных */
            Boolean intersects = false;
            for (Sprite child : listObjectInRoom) {

                // Child 0 of each sprite is treated as its touch rectangle. Overlapping touch
                // areas would make one tap hit two items.
                if (((Rectangle) objectToContainer.getChild(0)).collidesWith(((Rectangle) child.getChild(0)))) {
                    intersects = true;
                    break;
                }
            }

            if (!intersects) {

                int idSlot = item.slots.get(item.currentSlot).id;

                lighted_objects.attachChild(objectLightedToContainer);
                objects_is_room.attachChild(objectToContainer);
                listObjectInRoom.add(objectToContainer);
                index++;

                // Items are attached first and counted, then any item beyond the target is
                // released and dropped. Example: with `totalItem` 10 and 12 clean placements, the
                // 11th and 12th are removed.
                if (index > totalItem) {
                    item.releaseCurrentSprite(false);
                    iterator.remove();
                    Log.v("RoomContainer|setGameObjectInRoom", "Remove object to masterlevel!");
                }
            } else {

                // Предмет пересечений с другим предметом
                item.releaseCurrentSprite(true);
                iterator.remove();
                Log.v("RoomContainer|setGameObjectInRoom", "Intersect touch area object!");
            }

        }

        // Admin users see the touch areas at 0.4 alpha. For everyone else they are invisible but
        // still touchable.
        for (RoomItem iter : listRoomItem) {
            if (UserStorage.isAdmin())
                iter.touchAreaRect.setAlpha(0.4f);
            else
                iter.touchAreaRect.setAlpha(0f);
        }

        // If fewer items fit than requested, the target shrinks to match. For example, a target of
        // 10 with 8 placed becomes 8. A restored room keeps its saved total.
        if (!restoreMode && totalItem >= listRoomItem.size())
            totalItem = listRoomItem.size();

    }

    /**
     * Returns false if the id is already blocked. Otherwise it blocks every id paired with this
     * one and returns true. Example: with pairs [12,15] and [12,18], accepting 12 blocks 15 and
     * 18, so a later try of slot 15 is rejected.
     */
    public Boolean checkIntersections(int id) {
        if (disableSlotIds.indexOf(id) >= 0) {
            return false;
        } else {
            for (int i = 0; i < listIntersections.size(); i++) {
                if (Integer.parseInt(listIntersections.get(i)[0]) == id) {
                    disableSlotIds.add(Integer.parseInt(listIntersections.get(i)[1]));
                }
            }
        }

        return true;

    }

    public static Boolean getCanUseClickCounting() {
        return _useClickCounting;
    }

    /**
     * Returns the value just stored.
     */
    public static Boolean setCanUseClickCounting(Boolean st) {
        _useClickCounting = st;
        return _useClickCounting;
    }


    /**
     * Updates the progress bar as a percentage. For example, 3 found of 12 gives 25. It then
     * announces the find.
     */
    public static void addFindindItem() {
        ++findingItem;
        GameObjectManager.get().getRoomGameObj().room_progress.setProgress(((double) findingItem / (double) totalItem) * 100);

        GameEvents.dispatchEvent(GameEvents.Events.ROOM_ITEM_WAS_FOUND, true);
    }

    /**
     * The room is finished once the found count reaches the target. Each call that returns true
     * also stops the timer and triggers the win result, so it has side effects.
     */
    public static Boolean isFinishRoom() {

        if (RoomContainer.totalItem > RoomContainer.findingItem) {
            return false;
        } else {
            // Обработчик для резулитат
            GameObjectManager.get().getRoomGameObj().roomItemFindList.startTimeRoom(false);
            GameObjectManager.get().getRoomGameObj().finishRoomResult = "fin_room_win";
            GameObjectManager.get().getRoomGameObj().finishRoom();
            return true;
        }

    }

    @Override
    public void onGameEvent(GameEvents.Events event) {
        if (event == GameEvents.Events.DIALOG_SHOW) {
            startTimerInRoom(false);
        } else if (event == GameEvents.Events.DIALOG_HIDE) {
            startTimerInRoom(true);
        }
    }

    /**
     * Click counting runs only outside signs mode and when both the misclick penalty and the click
     * bonus are non-zero. Otherwise counting stops. The right-click and misclick stage listeners
     * route to the bonus and penalty methods.
     */
    private void _initClickCounting() {
        MLParamsData mlParams = RoomDataStorage.getMLParams(roomData.id);
        if (!RoomContainer.isSignsMode && mlParams != null && mlParams.misclickPenalty != 0 && mlParams.clickBonus != 0) {
            // Считаем бонус за правильные клики
            _clickSeriesBonus = (int) Math.floor(mlParams.clickBonusRoom / (1L + ((RoomContainer.totalItem + BonusManager.getPlannedDropItemsCount()) - mlParams.clickSets.stageLengthAtStart) / mlParams.clickSets.stageLengthAtEnd));

            Log.d("RoomContainer|_initClickCounting", "Кол-во предметов в комнате = " + RoomContainer.totalItem);
            Log.d("RoomContainer|_initClickCounting", "Кол-во бонусов = " + BonusManager.getPlannedDropItemsCount());
            Log.d("RoomContainer|_initClickCounting", "Бонус за серию кликов = " + _clickSeriesBonus);

            ClickCounter.OnStageCompleteListener right = new ClickCounter.OnStageCompleteListener() {
                @Override
                public boolean onStageCompleteFunc() {
                    doRightClickBonus();
                    return true;
                }
            };

            ClickCounter.OnStageCompleteListener misclick = new ClickCounter.OnStageCompleteListener() {
                @Override
                public boolean onStageCompleteFunc() {
                    doMisclickPenalty();
                    return true;
                }
            };

            RoomClickCountManager.beginRoomCounting(mlParams.clickSets, right, mlParams.misclickSets, misclick);
        } else {
            RoomClickCountManager.stopRoomCounting();
        }
    }

    /**
     * The blink stays hidden until a penalty shows it, and it is registered so it can receive
     * touches.
     */
    private void _initRedBlinks() {
        _misclickRoomRedBlink = new MisclickRoomRedBlink(mFont, Lang.text("misclick.penalty.msg"));
        _misclickRoomRedBlink.setVisible(false);
        misclick_red_blink.attachChild(_misclickRoomRedBlink);
        GameObjectManager.get().getRoomScene().registerTouchArea(_misclickRoomRedBlink);
    }

    private void doRightClickBonus() {
        //Bonus drop for a series of right clicks

        MLParamsData mlParams = RoomDataStorage.getMLParams(roomData.id);
        RoomGameObject room = GameObjectManager.get().getRoomGameObj();
        // Caps the total paid out in the room at `clickBonusRoom`. Example: per-stage 33, cap 100,
        // 80 already paid gives 20 now, and then no further stage drops anything.
        if (mlParams != null && mlParams.clickBonus != 0 && room._clickSeriesBonusSum < mlParams.clickBonusRoom) {
            int count = Math.min(_clickSeriesBonus, mlParams.clickBonusRoom - room._clickSeriesBonusSum);
            // The bonus drops from the centre of the room bounds, with the count fixed by
            // _initClickCounting, up to the clickBonusRoom the finish command pays.
            int dropX = (int) boundMap.getWidth() / 2;
            int dropY = (int) boundMap.getHeight() / 2;
            MapDropItemManager.add(GameObjectManager.get().getRoomGameObj().LAYER_DROP, new Point(dropX, dropY), MapDropItemManager.TYPE_MONEY_IN_ROOM, count, null, false);
            room._clickSeriesBonusSum += count;

            SoundManager.playFX("Music_Useofasubjectfromstock");
        }
    }

    /**
     * Takes the penalty out of the remaining repeat time when more than the penalty is left.
     * Otherwise it sets the time to its current value plus one. Example: 40 left with a penalty of
     * 15 becomes 25, and 10 left becomes 11. It then updates the clock sound and flashes the red
     * blink.
     */
    private void doMisclickPenalty() {
        //Penalty for wrong clicks

        MLParamsData mlParams = RoomDataStorage.getMLParams(roomData.id);
        if (mlParams != null && mlParams.misclickPenalty != 0) {
            int penaltyTime = mlParams.misclickPenalty;
            if (penaltyTime < GameObjectManager.get().getRoomGameObj().roomItemFindList.getCurrentCountRepeatTimeRoom()) {
                GameObjectManager.get().getRoomGameObj().roomItemFindList.setRepeatTimeRoom(GameObjectManager.get().getRoomGameObj().roomItemFindList.getCurrentCountRepeatTimeRoom() - penaltyTime);
            } else {
                GameObjectManager.get().getRoomGameObj().roomItemFindList.setRepeatTimeRoom(GameObjectManager.get().getRoomGameObj().roomItemFindList.getCurrentCountRepeatTimeRoom() + 1);
            }
            Log.d("RoomContainer|doMisclickPenalty", "Penalty time = " + penaltyTime);

            updateMainRoomTimer();

            SoundManager.playFX("Music_Charge_collection_fail");

            if (_misclickRoomRedBlink != null) {
                _misclickRoomRedBlink.setVisible(true);
                _misclickRoomRedBlink.runAnimationBlink();
            }
        }

    }

    /**
     * Chooses the clock sound from the remaining seconds: 10 or less, 20 or less, or 30 or less.
     * The last band also switches on the timer background, and more than 30 stops the clock. For
     * example, 25 seconds plays the 30-second clock. A null reference anywhere in the chain is
     * caught and logged.
     */
    public static void updateMainRoomTimer() {
        try {
            if (GameObjectManager.get().getRoomGameObj().roomItemFindList != null) {
                int seconds = GameObjectManager.get().getRoomGameObj().roomItemFindList.getCurrentCountRepeatTimeRoom();
                if (seconds <= 10) {
                    SoundManager.playClock("Music_Clocks_10");
                } else if (seconds <= 20) {
                    SoundManager.playClock("Music_Clocks_20");
                } else if (seconds <= 30) {
                    GameObjectManager.get().getRoomGameObj().roomItemFindList.setTimerBkg(true);
                    SoundManager.playClock("Music_Clocks_30");
                } else {
                    SoundManager.stopClock();
                }
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    public void setSlowTimer(float power, float duration) {

    }

    /**
     * The effect time is scaled by 1000, so 3 sets a delay of 3000. Turning the effect off sets
     * 1000.
     */
    public void slowTime(boolean isUse, int effectTime) {
        if (isUse) {
            GameObjectManager.get().getRoomGameObj().roomItemFindList.setTimeDelayRoom(effectTime * 1000);

        } else {
            GameObjectManager.get().getRoomGameObj().roomItemFindList.setTimeDelayRoom(1 * 1000);
        }

    }

    /**
     * True stops the room timer and false restarts it. This also goes through the start-room
     * callback path.
     */
    public void freezeTime(boolean isUse) {
        startTimerInRoom(!isUse);

    }

    public void addTime(float time) {

    }

    public void antiKadabra() {

    }

    public void lightStick(float floatValue) {

    }

    public void activatePointer(boolean state) {
        pointerActivated = state;
    }

    public boolean isPointerActive() {
        return pointerActivated;
    }

    /**
     * Both tutorial item ids map to list index 0, and any other value is used directly as a list
     * index. The touch area origin is converted to scene coordinates and then scaled and offset to
     * screen pixels. Example: scene (100,50), coefficients 2 and margins (10,20) give x=210 and
     * y=120, and a width of 40 gives a right edge of 290.
     */
    public Rect getRoomItemRectForTutor(int tutor) {
        if (tutor == Tutor.ROOM_ITEM_FIRST_ID || tutor == Tutor.ROOM_ITEM_SECOND_ID) {
            tutor = 0;
        }
        RoomItem item = listRoomItem.get(tutor);
        Rectangle tRect = item.touchAreaRect;
        float[] point = tRect.convertLocalToSceneCoordinates(0, 0);
        int x = (int) (TutorialManager.getInstance().getRootMarginLeftInRoom() + point[0] * TutorialManager.getInstance().coeffSurfaceX);
        int y = (int) (TutorialManager.getInstance().getRootMarginTopInRoom() + point[1] * TutorialManager.getInstance().coeffSurfaceY);
        return new Rect(x, y, (int) (x + tRect.getWidth() * TutorialManager.getInstance().coeffSurfaceX), (int) (y + tRect.getHeight() * TutorialManager.getInstance().coeffSurfaceY));
    }

    /**
     * Releases the animations and click counting, unregisters `back` while it is still referenced,
     * and nulls the layers, lists and slot data. After this the container cannot be used again,
     * and the static `particle` and `boundMap` are cleared for every caller.
     */
    public void unloadResources() {
        if (null != roomAnimationManager) {
            roomAnimationManager.unload();
        }

        roomAnimationManager = null;

        // Removing all things
        RoomClickCountManager.clearAll();

        particle = null;
        GameObjectManager.get().getRoomScene().unregisterTouchArea(back);

        boundMap = null;

        back = null;
        background = null;
        lighted_objects = null;
        objects_is_room = null;
        misclick_red_blink = null;
        special_mode = null;

        clickManager = null;

        for (RoomItem roomItem : listRoomItem) {
            roomItem.atlasLight = null;
            for (SlotData slotItem : roomItem.slots) {
                slotItem.objectBoundInAtlas = null;
                slotItem.position = null;
                if (slotItem.sprite != null)
                    slotItem.sprite.detachChildren();
                slotItem.sprite = null;
                slotItem.spriteLight = null;
            }
            roomItem.slots.clear();
            roomItem.slots = null;
        }

        listRoomItem.clear();
        listRoomItem = null;

        listIntersections.clear();
        listIntersections = null;

        disableSlotIds.clear();
        disableSlotIds = null;

        atlasIconList = null;
        mFontTexture = null;

        atlasNightHole = null;
        atlasNightBkg = null;

        nightModeObj = null;

        if (null != atlasAssetIconList)
            atlasAssetIconList = null;
    }

    /**
     * Has an effect only when the night overlay was created, and toggles both its visibility and
     * its clickability.
     */
    public void setNightMode(boolean pSet) {
        if (nightModeObj != null) {
            night_mode.setVisible(pSet);
            nightModeObj.setClickable(pSet);
        }
    }


    /**
     * Section of the room XML being parsed. It decides how an `item` or `slot` tag is read.
     */
    private enum Tag {
        TEXTURES,
        BACKGROUND,
        ITEMS,
        INTERSECTIONS,
        NONE;
    }

    /**
     * A double tap outside the tutorial toggles between the room zoom limits, counts as a right
     * click and marks the touch as a double tap. Returning true makes the touch handler on `back`
     * stop early.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (TutorialManager.getInstance().inTutorial())
                return false;

            if (zoom) {
                GameObjectManager.get().getCamera().setZoomFactor(ZOOM_FACTOR_ROOM_MAX);
            } else {
                GameObjectManager.get().getCamera().setZoomFactor(ZOOM_FACTOR_ROOM_MIN);
            }
            zoom = !zoom;
            RoomClickCountManager.countRightClick();
            isDoubleTap = true;
            return true;
        }
    }

}
