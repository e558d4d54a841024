/*
 * Holds the settings of one tutorial step and builds the TutorialView that shows it. The settings
 * are the class, action id, target ids, arrows, character, location, and the bubble text with its
 * button callback. initTutorialView turns each target id into an on-screen Rect or a View, keeps
 * the order of targetIds, and hands both arrays to TutorialView.initTutorial. Map targets are
 * converted from map coordinates to screen pixels through the camera and TutorialManager's surface
 * coefficients. Fixed buttons are placed at fractions of the screen size, and any other id is
 * looked up as a view in the parent. removeTutorailView tears the built view down again.
 */
package com.elravo.mmandroid.components.tutorial;

import android.app.Activity;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.RoomButton;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.managers.imp.ImpManager;
import com.elravo.mmandroid.managers.imp.ImpMonsterSprite;
import com.elravo.mmandroid.ui.widgets.Dialog;

import java.util.Iterator;

public class TutorStep {

    /**
     * Compared by isValidClass. It stays None for steps built with the empty constructor.
     */
    public TutorialParams.Class classId = TutorialParams.Class.None;
    /**
     * The constructor without an action id sets this to 0.
     */
    public Integer actionId = 0;
    /**
     * Resolved one by one in initTutorialView, and that order is kept in the array passed to
     * TutorialView.
     */
    public int[] targetIds;
    public TutorialParams.Npc npcId;
    public TutorialParams.Location locationId;
    public TutorialParams.Arrow[] arrows;
    public String bubbleText;
    public String bubbleButtonText;
    public TutorialView tutorialView;
    public TutorBubbleView.OnTutorBubbleButtonClickListener bubbleCallback;
    public int id;

    public TutorStep(){}

    public TutorStep(TutorialParams.Class classId, int actionId, int[] targetId, TutorialParams.Arrow[] arrows, TutorialParams.Npc npcId, TutorialParams.Location locationId, String text, String buttonText, TutorBubbleView.OnTutorBubbleButtonClickListener bubbleCallback){
        this.classId = classId;
        this.actionId = actionId;
        this.targetIds = targetId;
        this.npcId = npcId;
        this.locationId = locationId;
        this.arrows = arrows;
        this.bubbleText = text;
        this.bubbleButtonText = buttonText;
        this.bubbleCallback = bubbleCallback;
    }

    public TutorStep(TutorialParams.Class classId, int[] targetId, TutorialParams.Arrow[] arrows, TutorialParams.Npc npcId, TutorialParams.Location loc, String text, String buttonText, TutorBubbleView.OnTutorBubbleButtonClickListener bubbleCallback){
        this.classId = classId;
        this.actionId = 0;
        this.targetIds = targetId;
        this.npcId = npcId;
        this.locationId = loc;
        this.arrows = arrows;
        this.bubbleText = text;
        this.bubbleButtonText = buttonText;
        this.bubbleCallback = bubbleCallback;
    }

    public boolean isValidClass(TutorialParams.Class classId){
        return this.classId == classId;
    }

    public TutorialView getTutorialView(){
        return tutorialView;
    }

    /**
     * Stops animations, hides the view and empties it before dropping the reference, so
     * getTutorialView returns null afterwards. With no view built, it only assigns null.
     */
    public void removeTutorailView(){
        if(tutorialView != null){
            tutorialView.stopAllAnimation();
            tutorialView.setVisibility(View.INVISIBLE);
            tutorialView.removeAllViews();
            tutorialView.removeAll();
        }
        tutorialView = null;
    }

    public void initTutorialView(Object parent){
        // Parallel to targetIds: entry i holds the Rect or View for targetIds[i], or null when
        // nothing is found.
        Object[] array = new Object[targetIds.length];
        // These are shared by every iteration, so a target that does not assign them reuses values
        // left by an earlier target, or zeros.
        int x = 0,y = 0,w = 0,h = 0,d = 0;
        for(int i=0;i<targetIds.length;i++){
            switch(targetIds[i]){
                case Tutor.NONE_TARGET:
                    // NONE_TARGET replaces the whole array with null.
                    array=null;
                    break;
                // map room buttons
                case 1:
                case 755:
                case 792:
                	// Ratio of the render surface width to the camera_house_width_max dimension.
                	// It is stored on TutorialManager and also read by the imp case below.
                	TutorialManager.getInstance().coeffSurfaceX = GameObjectManager.get().getRenderSurface().getWidth() / LiquidStorage.getMapActivity().getResources().getDimension(R.dimen.camera_house_width_max);
                    Iterator<RoomButton> it = RoomButton.roomButtons.iterator();
                    while (it.hasNext()){
                        RoomButton rb = it.next();
                        // Room buttons are matched by room id, and the loop stops at the first
                        // match. Screen position is (map position minus camera minimum) times the
                        // coefficient; for example, shape X 500, camera minX 200 and coefficient
                        // 1.5 give x = 450.
                        if ( rb.rd.id== targetIds[i] ){
                            x = (int) ((rb.shape.getX()-MapActivity.mCamera.getMinX()) * TutorialManager.getInstance().coeffSurfaceX );
                        	y = (int) ((rb.shape.getY()-MapActivity.mCamera.getMinY()) * TutorialManager.getInstance().coeffSurfaceY );
                            h = (int) (rb.shape.getHeight() * TutorialManager.getInstance().coeffSurfaceX );
                            w = (int) (rb.shape.getWidth() * TutorialManager.getInstance().coeffSurfaceY );
                            Log.e("TutorialStep|initTutorialView", "RECT: x = "+x + " y = "+y + " w = "+w + " h = "+h+ " mapX = "+GameObjectManager.get().getMapBounds().getX()+" mapY = "+GameObjectManager.get().getMapBounds().getY());
                            break;
                        }
                    }
                    // When no button matches, this uses whatever x, y, w and h already hold.
                    array[i]=new Rect(x, y, x+w, y+h);
                    break;
                case Tutor.QUEST_ITEM_ID:
                    array[i]= LiquidStorage.getMapActivity().getRectQuestForTutor();
                    break;
                case Tutor.ROOM_ITEM_FIND_LIST_ID:
                    array[i] = GameObjectManager.get().getRoomGameObj().roomItemFindList.getRectForTutor();
                    break;
                case Tutor.INSTUMENT_LIST_ID:
                    array[i] = GameObjectManager.get().getRoomGameObj().instrumentList.getRectForTutor();
                    break;
                case Tutor.ROOM_ITEM_FIRST_ID:
                    array[i] = GameObjectManager.get().getRoomGameObj().roomContainer.getRoomItemRectForTutor(Tutor.ROOM_ITEM_FIRST_ID);
                    break;
                case Tutor.ROOM_ITEM_SECOND_ID:
                    array[i] = GameObjectManager.get().getRoomGameObj().roomContainer.getRoomItemRectForTutor(Tutor.ROOM_ITEM_SECOND_ID);
                    break;
                // imp on the map
                case Tutor.IMP1:
                    ImpMonsterSprite imp = ImpManager.get().getImp();
                    // If no imp exists one is created. The imp is then paused before its position
                    // is read.
                    if (imp==null){
                    	ImpManager.get().tryCreateImp(null);
                    	imp = ImpManager.get().getImp();
                    }
                    imp.pause();
                    // The camera is centered on the imp first, because the rectangle below is
                    // measured from the camera's new minimum.
                    GameObjectManager.get().getCamera().setCenterDirect(imp.getCenterX(), imp.getCenterY());
                    h = (int)(imp.getHeight() * TutorialManager.getInstance().coeffSurfaceX);
                    w = (int)(imp.getWidth() * TutorialManager.getInstance().coeffSurfaceY);
                    x = (int)(TutorialManager.getInstance().coeffSurfaceX * (imp.getCenterX() - GameObjectManager.get().getCamera().getMinX()) + (LiquidStorage.isFullHD() ? 10 : 0));
                    y = (int)(TutorialManager.getInstance().coeffSurfaceY * (imp.getY() - GameObjectManager.get().getCamera().getMinY()) + (LiquidStorage.isFullHD() ? 40 * LiquidStorage.SCALE : 0));
                    // Centered on (x, y) with half sizes w/2 and h/2; for example, x 300 and w 80
                    // give left 260 and right 340. Full HD screens shift x by 10 and y by 40 times
                    // SCALE.
                    array[i] = new Rect(x-w/2, y-h/2, x+w/2, y+h/2);
                    break;
                case R.id.marker_control_fights:
                    // On screens taller than 600, the fractional position is divided by SCALE;
                    // smaller screens use the fraction of the raw size. For example, SCR_WIDTH
                    // 1280 and SCALE 2 give x = round(1280 * 0.5 / 2) = 320.
                    if(LiquidStorage.SCR_HEIGHT > 600){
                        x = Math.round(TutorialManager.SCR_WIDTH*0.5f/LiquidStorage.SCALE);
                        y = Math.round(TutorialManager.SCR_HEIGHT*0.36f/LiquidStorage.SCALE);
                    } else {
                        x = Math.round(TutorialManager.SCR_WIDTH*0.499f);
                        y = Math.round(TutorialManager.SCR_HEIGHT*0.485f);
                    }
                    // Half size of the small rectangle. Integer truncation gives 2 for SCALE 2,
                    // and 0 once SCALE exceeds 5, which makes a zero-size rectangle at the point.
                    d = (int) (5/LiquidStorage.SCALE);
                    array[i] = new Rect(x-d, y-d, x+d, y+d);
                    break;
                case R.id.boss_weapon_action:
                    if(LiquidStorage.SCR_HEIGHT > 600){
                        x = Math.round(TutorialManager.SCR_WIDTH*0.45f/LiquidStorage.SCALE);
                        y = Math.round(TutorialManager.SCR_HEIGHT*0.416f/LiquidStorage.SCALE);
                    } else {
                        x = Math.round(TutorialManager.SCR_WIDTH*0.436f);
                        y = Math.round(TutorialManager.SCR_HEIGHT*0.553f);
                    }
                    d = (int) (5/LiquidStorage.SCALE);
                    array[i] = new Rect(x-d, y-d, x+d, y+d);
                    break;
                case R.id.bttn_ok:
                    // These fixed points always divide by SCALE, whatever the screen height.
                    x = Math.round(TutorialManager.SCR_WIDTH*0.492f/LiquidStorage.SCALE);
                    y = Math.round(TutorialManager.SCR_HEIGHT*0.535f/LiquidStorage.SCALE);
                    d = (int) (5/LiquidStorage.SCALE);
                    array[i] = new Rect(x-d, y-d, x+d, y+d);
                    break;
                case R.id.boss_team_btn:
                    if(LiquidStorage.SCR_HEIGHT > 600){
                        x = Math.round(TutorialManager.SCR_WIDTH*0.46f/LiquidStorage.SCALE);
                        y = Math.round(TutorialManager.SCR_HEIGHT*0.85f/LiquidStorage.SCALE);
                    } else {
                        x = Math.round(TutorialManager.SCR_WIDTH*0.448f);
                        y = Math.round(TutorialManager.SCR_HEIGHT*0.86f);
                    }
                    d = (int) (5/LiquidStorage.SCALE);
                    array[i] = new Rect(x-d, y-d, x+d, y+d);
                    break;
                case R.id.buy_for:
                    x = Math.round(TutorialManager.SCR_WIDTH*0.557f/LiquidStorage.SCALE);
                    y = Math.round(TutorialManager.SCR_HEIGHT*0.85f/LiquidStorage.SCALE);
                    d = (int) (5/LiquidStorage.SCALE);
                    array[i] = new Rect(x-d, y-d, x+d, y+d);
                    break;
                case R.id.mybattles_tab_inactive:
                    x = Math.round(TutorialManager.SCR_WIDTH*0.558f/LiquidStorage.SCALE);
                    y = Math.round(TutorialManager.SCR_HEIGHT*0.045f/LiquidStorage.SCALE);
                    d = (int) (5/LiquidStorage.SCALE);
                    array[i] = new Rect(x-d, y-d, x+d, y+d);
                    break;
                case R.id.item_slider:
                    x = Math.round(TutorialManager.SCR_WIDTH*0.28f/LiquidStorage.SCALE);
                    y = Math.round(TutorialManager.SCR_HEIGHT*0.65f/LiquidStorage.SCALE);
                    d = (int) (5/LiquidStorage.SCALE);
                    array[i] = new Rect(x-d, y-d, x+d, y+d);
                    break;
                case R.id.my_fights_button:
                    x = Math.round(TutorialManager.SCR_WIDTH*0.385f/LiquidStorage.SCALE);
                    y = Math.round(TutorialManager.SCR_HEIGHT*0.123f/LiquidStorage.SCALE);
                    d = (int) (5/LiquidStorage.SCALE);
                    array[i] = new Rect(x-d, y-d, x+d, y+d);
                    break;
                case R.id.my_invites_button:
                    x = Math.round(TutorialManager.SCR_WIDTH*0.492f/LiquidStorage.SCALE);
                    y = Math.round(TutorialManager.SCR_HEIGHT*0.123f/LiquidStorage.SCALE);
                    d = (int) (5/LiquidStorage.SCALE);
                    array[i] = new Rect(x-d, y-d, x+d, y+d);
                    break;
                case R.id.black_list_button:
                    x = Math.round(TutorialManager.SCR_WIDTH*0.601f/LiquidStorage.SCALE);
                    y = Math.round(TutorialManager.SCR_HEIGHT*0.123f/LiquidStorage.SCALE);
                    d = (int) (5/LiquidStorage.SCALE);
                    array[i] = new Rect(x-d, y-d, x+d, y+d);
                    break;
                case R.id.touch_inventory:
                    x = Math.round(TutorialManager.SCR_WIDTH * 0.453f/LiquidStorage.SCALE);
                    y = Math.round(TutorialManager.SCR_HEIGHT * 0.548f/LiquidStorage.SCALE);
                    // Uses a fixed half size of 5 rather than one derived from SCALE.
                    array[i] = new Rect(x-5,y-5,x+5,y+5);
                    break;
                default:
                    // Any other id is looked up as a view in the parent Activity or Dialog, and
                    // findViewById yields null when the id is absent. Any other parent type leaves
                    // the entry null.
                    if (parent instanceof Activity) array[i] = ((Activity)parent).findViewById(targetIds[i]);
                    if (parent instanceof Dialog) array[i] = ((Dialog)parent).findViewById(targetIds[i]);
                    break;
            }
        }
        // Built in the current activity, which is not necessarily the parent, and initialized with
        // the resolved targets in targetIds order.
        tutorialView = new TutorialView(LiquidStorage.getCurrentActivity());
        tutorialView.initTutorial(array, targetIds, arrows, bubbleText, bubbleButtonText, bubbleCallback, npcId, locationId);
    }

}
