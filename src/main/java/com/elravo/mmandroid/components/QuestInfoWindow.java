/*
 * Shows one quest as a dialog: the quest giver's portrait and speech, one row per goal with its
 * progress, icon and action buttons, and then either a hint section while the quest is in progress
 * or a reward section once it can be claimed. The constructor only stores the user's quest record
 * and looks up the quest definition; onCreate calls init, which inflates and fills the whole
 * layout. init runs again after a purchase, a social login, an admin finish or a paid goal, so
 * each of those replaces every view and listener with fresh ones. The close button, the OK button,
 * the back key, a cancel and a tutorial action all lead into onClick, which claims the reward when
 * the quest is finished and then dismisses. A static list of open quest ids is shared by all
 * instances: the constructor adds to it, and onClick or dismiss removes from it.
 */
package com.elravo.mmandroid.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.MapContainer;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.RoomButton;
import com.elravo.mmandroid.commands.BuyCommandData;
import com.elravo.mmandroid.commands.BuyListCommand;
import com.elravo.mmandroid.commands.QuestsCommands;
import com.elravo.mmandroid.commands.RewardQuestCommand;
import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.commands.serverlogic.VisitBonus;
import com.elravo.mmandroid.components.tutorial.TutorStep;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.components.tutorial.TutorialParams;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.DropItemData;
import com.elravo.mmandroid.data.FriendStorage;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.ModeData;
import com.elravo.mmandroid.data.MonsterStorage;
import com.elravo.mmandroid.data.QuestData;
import com.elravo.mmandroid.data.QuestRewardData;
import com.elravo.mmandroid.data.QuestsStorage;
import com.elravo.mmandroid.data.RoomData;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.data.SetData;
import com.elravo.mmandroid.data.SetStorage;
import com.elravo.mmandroid.data.UserQuestData;
import com.elravo.mmandroid.data.UserSocialInfoData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.dataex.BossData;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.dataex.QuestGoalData;
import com.elravo.mmandroid.dataex.UserEventData;
import com.elravo.mmandroid.dataex.UserMapArtefactData;
import com.elravo.mmandroid.dataex.UserQuestGoalData;
import com.elravo.mmandroid.dataex.UserSetData;
import com.elravo.mmandroid.design.components.MapMonster;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.managers.SoundManager;
import com.elravo.mmandroid.managers.questhint.QuestHintManager;
import com.elravo.mmandroid.managers.randomquests.UserRandomQuestData;
import com.elravo.mmandroid.social.facebook.FacebookConnector;
import com.elravo.mmandroid.social.twitter.TwitterConnector;
import com.elravo.mmandroid.social.twitter.TwitterDialogListener;
import com.elravo.mmandroid.social.vksdk.VKManager;
import com.elravo.mmandroid.ui.widgets.SocialNetPostView;
import com.elravo.mmandroid.utils.MiscFuncs;
import com.elravo.mmandroid.wall.WallMessagePost;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Each listener interface routes one kind of input back into this window. The close and OK buttons
 * call onClick, a cancel is turned into the same onClick, tutorial events arrive through
 * onGameEvent, and onTouch can freeze a goal list that has only one row.
 */
public class QuestInfoWindow extends BaseWindow
	implements View.OnClickListener, DialogInterface.OnCancelListener, IGameEvent, View.OnTouchListener
{
    /**
     * Shared by every window. The constructor adds the quest id, and onClick or dismiss removes
     * that one occurrence. Two windows open for the same quest leave two entries.
     */
    public static ArrayList<Integer> finishQuestIds = new ArrayList<Integer>();
    /**
     * The user's progress record for this quest. Its status and goal list decide what init draws.
     * onAdminFinishButton sets the status to REWARD and onFinishQuest sets it to FIN, both
     * locally.
     */
    private UserQuestData _userQuestData;
    /**
     * The static quest definition, looked up once in the constructor from the record's quest id.
     * init reads this field and does not reload it, so rebuilds keep the same definition.
     */
    public QuestData _questData;
    /**
     * Set to true only inside init's reward branch, and init never sets it back to false. onClick
     * reads it to decide whether closing also claims the reward.
     */
    private boolean questFinished;
    /**
     * Refers to the icon view of the goal row that is being built at the moment. initQuestGoalIcon
     * writes into whatever this holds, so each row assigns it before any icon call for that row.
     */
    private ImageView questGoalIcon;
    /**
     * Assigned only in init's reward branch. onClick calls tryPost on it only when questFinished
     * is true, and that flag is set in the same branch.
     */
    private SocialNetPostView socialView;
    /**
     * Makes onClick act only on its first call for this window. The buttons, back key, cancel and
     * tutorial action all lead there, so a second trigger cannot claim the reward twice or dismiss
     * twice.
     */
    private boolean isClickOk = false;
    /**
     * Records that this window has already taken out its single entry from finishQuestIds. Without
     * it, onClick followed by dismiss would remove one entry too many when another window has the
     * same quest open.
     */
    private boolean questIdRemoved = false;
    /**
     * A purchase waiting to be reported. setStatisticsData sets it after a successful buy, and
     * sendStatistics at the end of the next init reports it and clears it.
     */
    private ArtikulData boughtGoalArtikul = null;

    /**
     * Read once, when the class is initialised, from whichever activity is current at that moment.
     * Later changes to the display height are not picked up.
     */
    private static final int SCREEN_HEIGHT = LiquidStorage.getCurrentActivity().getWindowManager().getDefaultDisplay().getHeight();
    /**
     * Pixel height the dialog content needs, compared against the screen height to choose the
     * layout of the speech bubble.
     */
    private static final int HEIGHT_CONTENT = 700;
    /**
     * True when the screen is shorter than the content. For example, a 600 px display gives 700 >
     * 600, so init gives the speech bubble a fixed 80 px height with scrolling.
     */
    private static boolean SMALL_SCREEN = HEIGHT_CONTENT > SCREEN_HEIGHT;
    /**
     * Stores the record and registers its quest id but builds no views. The layout is created when
     * the dialog system calls onCreate, which runs init.
     */
    public QuestInfoWindow(Context context, UserQuestData userQuestData)
    {
        super(context);

        _userQuestData = userQuestData;

        // Added on every construction, even if the window is never shown. Only dismiss or onClick
        // take it out again, through removeFinishQuestId.
        finishQuestIds.add(userQuestData.questId);

        _questData = QuestsStorage.getQuest(_userQuestData.questId);

        // During the tutorial a tap outside the dialog must not close it, because that would skip
        // the step waiting on this window.
        if (TutorialManager.getInstance().inTutorial())
        {
            setCanceledOnTouchOutside(false);
        }
    }

    /*********** ADMIN ******************/
    private final void onAdminFinishButton()
    {
        // Asks the server to finish the quest and waits for the answer. Only a result of 1 changes
        // anything: the status becomes REWARD and init rebuilds. The reward section then appears
        // unless the user still lacks the money the quest requires.
        if((Integer)QuestsCommands.quest_fin(_userQuestData.questId).get("result") == 1)
        {
            _userQuestData.status = QuestData.QUEST_STATUS_REWARD;
            init(_userQuestData);
            // A quest that also exists as a random quest has that record marked finished, so the
            // two stay in step.
            UserRandomQuestData userRandomQuestData = UserRandomQuestData.UserRandomQuestStorage.get().getUserRandomQuestData(_userQuestData.questId);
        	if(userRandomQuestData != null)
        		userRandomQuestData.finish();
        }
    }
    
    /**
     * Sets the bitmap on the current row's icon, which is whichever view questGoalIcon points to
     * when this runs.
     */
    private final void initQuestGoalIcon(Bitmap bmp){
        questGoalIcon.setImageBitmap(bmp);
    }
    
    /**
     * The annotation covers setScaleX and setScaleY near the end of init, which need API level 11.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private final void init(UserQuestData userQuestData)
    {
        // Each call inflates a new layout and installs it with setContentView. Any previous views,
        // stubs and listeners are thrown away, which is what makes running init again a full
        // refresh.
        LayoutInflater inflater = (LayoutInflater) LiquidStorage.getCurrentActivity().getSystemService( "layout_inflater" );
        View layout = inflater.inflate( R.layout.dialog_quest_info, null, true );
        setContentView(layout);
        MiscFuncs.scaleAll(layout);

        // On full-HD screens the content loses its centring gravity. In the tutorial it is also
        // pushed 200 px from the left and 100 px from the top.
        if(LiquidStorage.isFullHD())
        {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)findViewById(R.id.main_content).getLayoutParams();
            lp.gravity = 0;
            if (TutorialManager.getInstance().inTutorial())
            {
                ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams)findViewById(R.id.main_content).getLayoutParams();
                mp.leftMargin = 200;
                mp.topMargin = 100;
            }
        }

        // Loads the banner image at the top from a downloadable resource path rather than from a
        // packaged drawable.
        LoaderImageView.loadDownloadableBitmapToUi( findViewById( R.id.window_quest_top ), "gfx/drawable_resources/quest_top.jpg" );
        TextView quest_speech_bubble = (TextView)findViewById(R.id.quest_speech_bubble);
        // On short screens the bubble becomes a fixed 80 px box with its own scrolling. Otherwise
        // it wraps its text with no scrollbar.
        if (SMALL_SCREEN)
        {
            quest_speech_bubble.setMovementMethod(new ScrollingMovementMethod());
            quest_speech_bubble.setHeight(80);
        }
        else
        {
            quest_speech_bubble.setScrollbarFadingEnabled(false);
            quest_speech_bubble.setVerticalScrollBarEnabled(false);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)quest_speech_bubble.getLayoutParams();
            lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            quest_speech_bubble.setLayoutParams(lp);
        }

        quest_speech_bubble.setTypeface(MapActivity.fgDemiCond);
        // Sizes are given in raw pixels, so they are not changed by screen density.
        quest_speech_bubble.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16);
        
        LinearLayout target_layout = (LinearLayout) findViewById( R.id.content_scroll );

        // Counts the rows added: one per goal, plus one when the quest needs money. A count of
        // exactly one makes the list fixed and unscrollable. More than one, on a 552 px display,
        // scales the content down.
        int num_of_targets = 0;

        // Every caller passes the field itself, so this assignment keeps the same object.
        this._userQuestData = userQuestData;

        // Uses the definition cached by the constructor, so a rebuild never looks the quest up
        // again.
        QuestData questData = _questData;
        LoaderImageView.LoaderImageViewToExist((ImageView) findViewById( R.id.avatar_npc ), questData.npc().getFullFileName() );
        TextView quest_window_header = (TextView)findViewById(R.id.quest_window_header_txt);
        quest_window_header.setText(Lang.text("qinfownd_header"));
        quest_window_header.setTypeface(MapActivity.fgDemiCond);
        
        
        TextView quest_char_name = ((TextView) findViewById( R.id.quest_char_name ));
        quest_char_name.setTypeface(MapActivity.fgDemiCond);
        // Names longer than 10 characters use a smaller font. For example, a 12-character name is
        // drawn at 16 px and an 8-character name at 20 px.
        String charNameString = Lang.text(questData.npc().title);
        if(charNameString.length() >10)
        {
        	quest_char_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16);
        }else{
        	  quest_char_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20);
        }
        quest_char_name.setText(charNameString);
        
        TextView quest_name = ((TextView) findViewById( R.id.quest_name ));
        quest_name.setText( Lang.text(questData.title ));
        quest_name.setTypeface(MapActivity.fgDemiCond);

        // Set once before the loop and not reset for each goal. A branch that does not assign it
        // (an unrecognised goal type, a zero value1, or a missing map object) keeps the value left
        // by the previous goal.
        boolean goalUnDone = true;
        // After the loop this holds the LayoutParams of the last row added, so its bottom margin
        // can be set back to 0 further down.
        LinearLayout.LayoutParams params = null;
        if ( _userQuestData.goals != null )
        {
        	// Each goal gets its own row from quest_goal_layout. The branches below fill in its
        	// caption, its progress text and its icon, and may add buttons.
        	for(UserQuestGoalData questGoal : _userQuestData.goals)
            {
                InventoryData goal_inv_data = null;

                View quest_goal_view = inflater.inflate( R.layout.quest_goal_layout, null );
                // Must be rebound before any icon call in this row. Otherwise the icon would be
                // drawn into the previous row.
                questGoalIcon = (ImageView)quest_goal_view.findViewById(R.id.quest_icon);


                // The static goal definition that matches this user goal. It can be null, and
                // every use of its icon, flag or finPrice below sits behind a null check.
                QuestGoalData goalType = QuestsStorage.findQuestGoalsData(questData.id, questGoal);

                // Most branches show progress as min(counter, need) + "/" + need, so overshooting
                // is capped. For example, a counter of 7 with value2 of 5 shows "5/5", and the
                // goal counts as done once the counter is at least the need.
                if(questGoal.goalType.equals("PHENOMENON_DEL"))
                {
                    // For this type value1 identifies the phenomenon, used in the text key, and
                    // value2 is how many are needed.
                    int countNeed = questGoal.value2;
                    goalUnDone = (questGoal.counter < countNeed)? true: false;
                    ((TextView) quest_goal_view.findViewById(R.id.point_progress_done)).setText( Math.min(questGoal.counter, countNeed) + "/" + countNeed );
                    ((TextView) quest_goal_view.findViewById(R.id.point_txt)).setText( Lang.text(String.format("phenom.%s.del", questGoal.value1)) );
                    if(goalType != null && goalType.icon != null && !goalType.icon.equals("")){
                        initQuestGoalIcon(ImagePreloader.getInstance().get(goalType.getFullIconName()));
                    }
                }else if(questGoal.goalType.equals("BOSS_KILL"))
                {
                        // value1 is the boss id and value2 the number of kills needed. The boss
                        // data is used for the caption and for the fallback icon.
                        int bossId = questGoal.value1;
                        int countNeed = questGoal.value2;
                        BossData bossData = BossData.BossStorage.get().getData(bossId);

                        goalUnDone = (questGoal.counter < countNeed)? true: false;
                        ((TextView) quest_goal_view.findViewById(R.id.point_progress_done)).setText( Math.min(questGoal.counter, countNeed) + "/" + countNeed );
                        ((TextView) quest_goal_view.findViewById(R.id.point_txt)).setText( Lang.text( bossData.title ) );
                        if(goalType != null && goalType.icon != null && !goalType.icon.equals("")){
                            initQuestGoalIcon(ImagePreloader.getInstance().get(goalType.getFullIconName()));
                        }else{
                            // Without an icon in the goal definition, the boss's wall-post picture
                            // is used.
                            initQuestGoalIcon(ImagePreloader.getInstance().get("gfx/images/data/bosses/wall_posts/"+bossData.wndInvitePicture));
                        }
                        Button collect = (Button)quest_goal_view.findViewById(R.id.collections);
                        // Leaves the button untouched when viewing another player's map or when
                        // there is no boss id.
                        initButtonTargetBoss(bossId, collect);

                }
                else if ( questGoal.goalType.equals( "FIND_RANDOM_ARTEFACT_BY_TYPE" ))
                {
                    // A value1 of zero leaves the row with the layout's default texts and does not
                    // change goalUnDone.
                    if ( questGoal.value1 != 0 )
                    {
                        ((TextView) quest_goal_view.findViewById(R.id.point_txt)).setText( Lang.text( String.format( "artifact_typ.%s.title", questGoal.value1 ) ) );
                        goalUnDone = (questGoal.counter < questGoal.value2)? true: false;
                        ((TextView) quest_goal_view.findViewById(R.id.point_progress_done)).setText( Math.min(questGoal.counter, questGoal.value2) + "/" + questGoal.value2 );
                        if (goalType != null)
                            initQuestGoalIcon(ImagePreloader.getInstance().get(goalType.getFullIconName()));
                    }
                }
                else if ( questGoal.goalType.equals( "MAP_OBJECT_CREATE" ))
                {
                    if ( questGoal.value1 != 0 )
                    {
                        ((TextView) quest_goal_view.findViewById(R.id.point_txt)).setText( Lang.text( String.format( "map_obj.%s.title", questGoal.value1 ) ) );
                        // Done or not depends only on whether the user has a map object found by
                        // itemByUniqueIndex(0, value1). The counter is ignored, so progress reads
                        // only "0/1" or "1/1".
                        int needMapObjectId = questGoal.value1;
                        UserMapArtefactData user_map_object = UserMapArtefactData.UserMapArtefactStorage.get().itemByUniqueIndex( 0, needMapObjectId );
                        String s = "0/1";
                        if ( user_map_object != null )
                        {
                            goalUnDone = false;
                            s = "1/1";
                        }
                        ((TextView) quest_goal_view.findViewById(R.id.point_progress_done)).setText( s );
                        if(goalType != null && goalType.icon != null && !goalType.icon.equals("")){
                            initQuestGoalIcon(ImagePreloader.getInstance().get(goalType.getFullIconName()));
                        } else {
                            // Without an icon in the goal definition, the icon comes from the
                            // artikul with the same id as value1.
                            initQuestGoalIcon( ImagePreloader.getInstance().get( ArtikulStorage.getArtikul(questGoal.value1).getFullFileName() ) );
                        }
                    }
                }
                else if ( questGoal.goalType.equals( "ARTIFACT" ) )
                {
                    // Progress comes from the inventory, not the goal counter. The goal counts as
                    // done when the quest is FIN, when the goal is FIN, or when the inventory
                    // holds at least value2. For example, needing 3 with 2 held and nothing
                    // finished shows "2/3" as undone.
                    goal_inv_data = InventoryStorage.getItem(questGoal.value1);
                    goalUnDone = (_userQuestData.status != QuestData.QUEST_STATUS_FIN && questGoal.status != QuestData.QUEST_GOAL_STATUS_FIN && (goal_inv_data == null || goal_inv_data.getCnt() < questGoal.value2))? true: false;
                    ArtikulData artikulData = ArtikulStorage.getArtikul(questGoal.value1);
                    
                    if(artikulData != null){
                        ((TextView) quest_goal_view.findViewById(R.id.point_txt)).setText(Lang.text(artikulData.title) );

                        // The shown count is the inventory count capped at value2, or "0" when the
                        // item is absent.
                        String s = ((InventoryStorage.getItem(questGoal.value1) != null)? Integer.toString( Math.min( InventoryStorage.getItem(questGoal.value1).getCnt(), questGoal.value2 ) ):"0") + "/" + questGoal.value2;
                        if ( goalUnDone == false )
                        {
                            // A goal already counted as done shows full progress even if the
                            // inventory has since dropped. For example, a finished goal needing 3
                            // with 1 left in stock shows "3/3".
                            s = questGoal.value2 + "/" + questGoal.value2;
                        }

                        ((TextView) quest_goal_view.findViewById(R.id.point_progress_done)).setText( s );
                        if(goalType != null && goalType.icon != null && !goalType.icon.equals("")){
                            initQuestGoalIcon(ImagePreloader.getInstance().get(goalType.getFullIconName()));
                        } else {
                            initQuestGoalIcon(ImagePreloader.getInstance().get(artikulData.getFullFileName()));
                        }
                        Button collect = (Button)quest_goal_view.findViewById(R.id.collections);
                        // Looks for a room where the artifact drops first. Only when there is none
                        // does it look for a monster type that drops it. A null monster type
                        // leaves the button hidden, because initButtonTargetMonster returns early.
                        Integer roomId = QuestHintManager.get().findPlaceOfQuestDropArtikul(_userQuestData, artikulData);
                        if (roomId != null)
                        {
                            initButtonTargetRoom(roomId, collect);
                        }
                        else
                        {
                            Integer monsterTypeId = QuestHintManager.get().findMonsterTypeOfQuestDropArtikul(_userQuestData, artikulData);
                            initButtonTargetMonster(monsterTypeId, true, collect);
                        }
                    } else{
                        ((TextView) quest_goal_view.findViewById(R.id.point_txt)).setText(Lang.text(ArtikulStorage.getArtikul(5087).title) );

                        String s = ((InventoryStorage.getItem(questGoal.value1) != null)? Integer.toString( Math.min( InventoryStorage.getItem(questGoal.value1).getCnt(), questGoal.value2 ) ):"0") + "/" + questGoal.value2;

                        ((TextView) quest_goal_view.findViewById(R.id.point_progress_done)).setText( s );
                        initQuestGoalIcon(ImagePreloader.getInstance().get(ArtikulStorage.getArtikul(5087).getFullFileName()));
                    }

                } else if ( questGoal.goalType.equals( "ARTIFACT_GET" ) )
                {
                    // Unlike ARTIFACT, this type counts what was obtained through the goal's
                    // counter, so items already in the inventory do not count.
                    goalUnDone = (questGoal.counter < questGoal.value2)? true: false;
                    ((TextView) quest_goal_view.findViewById(R.id.point_progress_done)).setText( Math.min(questGoal.counter, questGoal.value2) + "/" + questGoal.value2 );
                    ArtikulData artikulData = ArtikulStorage.getArtikul(questGoal.value1); 
                    if(artikulData != null){
                        ((TextView) quest_goal_view.findViewById(R.id.point_txt)).setText(Lang.text(artikulData.title) );

                        if(goalType != null && !goalType.icon.equals(""))
                            initQuestGoalIcon(ImagePreloader.getInstance().get(goalType.getFullIconName()));
                        else{
                            initQuestGoalIcon(ImagePreloader.getInstance().get(artikulData.getFullFileName()));
                        }
                        Button collect = (Button)quest_goal_view.findViewById(R.id.collections);
                        Integer roomId = QuestHintManager.get().findPlaceOfQuestDropArtikul(_userQuestData, artikulData);
                        // roomId may be null here, and initButtonTargetRoom then returns without
                        // showing the button.
                        initButtonTargetRoom(roomId, collect);
                    } else{
                        ((TextView) quest_goal_view.findViewById(R.id.point_txt)).setText(Lang.text(ArtikulStorage.getArtikul(5087).title) );
                        initQuestGoalIcon(ImagePreloader.getInstance().get(ArtikulStorage.getArtikul(5087).getFullFileName()));
                    }

                }else if(questGoal.goalType.equals("ROOM") || questGoal.goalType.equals("RANDOM_ROOM"))
                {
                    // value1 is the room id. It is used for the caption, the fallback icon and the
                    // target button, while value2 is the count needed.
                    goalUnDone = (questGoal.counter < questGoal.value2)? true: false;
                    ((TextView) quest_goal_view.findViewById(R.id.point_progress_done)).setText( Math.min(questGoal.counter, questGoal.value2) + "/" + questGoal.value2 );
                    ((TextView) quest_goal_view.findViewById(R.id.point_txt)).setText( Lang.text( RoomDataStorage.getRoom(questGoal.value1).title ) );

                    if(goalType != null && goalType.icon != null && !goalType.icon.equals("")){
                        initQuestGoalIcon(ImagePreloader.getInstance().get(goalType.getFullIconName()));
                    }else {
                        initQuestGoalIcon( ImagePreloader.getInstance().get( RoomDataStorage.getRoom(questGoal.value1).getFullLargeIconName()));
                    }

                    Button collect = (Button)quest_goal_view.findViewById(R.id.collections);
                    initButtonTargetRoom(questGoal.value1, collect);
                } else if(questGoal.goalType.equals("ROOM_RANDOM"))
                {
                    goalUnDone = (questGoal.counter < questGoal.value2)? true: false;
                    ((TextView) quest_goal_view.findViewById(R.id.point_progress_done)).setText( Math.min(questGoal.counter, questGoal.value2) + "/" + questGoal.value2 );
                    ((TextView) quest_goal_view.findViewById(R.id.point_txt)).setText( Lang.text( "qgoal.any_room" ) );

                    if(goalType != null && goalType.icon != null && !goalType.icon.equals("")){
                        initQuestGoalIcon(ImagePreloader.getInstance().get(goalType.getFullIconName()));
                    }else {
                        initQuestGoalIcon( ImagePreloader.getInstance().get( RoomDataStorage.getRoom(questGoal.value1).getFullLargeIconName()));
                    }
                } else if(questGoal.goalType.equals("HELP_HINT") || questGoal.goalType.equals("HELP") || questGoal.goalType.equals("HELP_EMBOLDEN"))
                {
                    if(questGoal.goalType.equals("HELP") ){
                        ((TextView) quest_goal_view.findViewById(R.id.point_txt)).setText(Lang.text("qicon_friend_help"));
                    }

                    if(questGoal.goalType.equals("HELP_EMBOLDEN") ){
                        ((TextView) quest_goal_view.findViewById(R.id.point_txt)).setText(Lang.text("qicon_friend_embold"));
                    }

                    if(questGoal.goalType.equals("HELP_HINT") ){
                        ((TextView) quest_goal_view.findViewById(R.id.point_txt)).setText(Lang.text("qicon_friend_hint"));
                    }

                    goalUnDone = (questGoal.counter < questGoal.value2)? true: false;
                    ((TextView) quest_goal_view.findViewById(R.id.point_progress_done)).setText( Math.min(questGoal.counter, questGoal.value2) + "/" + questGoal.value2 );
                    if(goalType != null && goalType.icon != null && !goalType.icon.equals("")){
                        initQuestGoalIcon(ImagePreloader.getInstance().get(goalType.getFullIconName()));
                    } else {
                        // Without an icon in the goal definition, help goals show the icon of
                        // artikul 5087.
                        initQuestGoalIcon(ImagePreloader.getInstance().get(ArtikulStorage.getArtikul(5087).getFullFileName()));
                    }
                } else if(questGoal.goalType.equals("MONSTER_TYPE_DEL") || questGoal.goalType.equals("MONSTER_DEL"))
                {
                    // For MONSTER_TYPE_DEL value1 is a monster type id. For MONSTER_DEL it is a
                    // single monster id. The same flag chooses which lookup the target button
                    // uses.
                    goalUnDone = (questGoal.counter < questGoal.value2)? true: false;
                    ((TextView) quest_goal_view.findViewById(R.id.point_progress_done)).setText(Math.min(questGoal.counter, questGoal.value2) + "/" + questGoal.value2);
                    
                    if(questGoal.goalType.equals("MONSTER_TYPE_DEL"))
                        ((TextView) quest_goal_view.findViewById(R.id.point_txt)).setText(Lang.text(MonsterStorage.getMonsterByTypeId(questGoal.value1).title));
                    else
                        ((TextView) quest_goal_view.findViewById(R.id.point_txt)).setText(Lang.text(MonsterStorage.getMonsterDataById(questGoal.value1).title));
                    if(goalType != null && goalType.icon != null && !goalType.icon.equals("")){
                        initQuestGoalIcon(ImagePreloader.getInstance().get(goalType.getFullIconName()));
                    } else {
                        initQuestGoalIcon(ImagePreloader.getInstance().get(ArtikulStorage.getArtikul(5087).getFullFileName()));
                    }
                    Button collect = (Button)quest_goal_view.findViewById(R.id.collections);
                    // The button appears only if such a monster is on the current map;
                    // initButtonTargetMonster checks this.
                    initButtonTargetMonster(questGoal.value1, questGoal.goalType.equals("MONSTER_TYPE_DEL"), collect);
                } else if(questGoal.goalType.equals("MONSTER_DEL_ANY"))
                {
                    // Counts banishing any monster, so the caption is a fixed text and no target
                    // button is offered.
                    goalUnDone = (questGoal.counter < questGoal.value2)? true: false;
                    ((TextView) quest_goal_view.findViewById(R.id.point_progress_done)).setText(Math.min(questGoal.counter, questGoal.value2) + "/" + questGoal.value2);
                    ((TextView) quest_goal_view.findViewById(R.id.point_txt)).setText(Lang.text("quests.moster.banish"));

                    if(goalType != null && goalType.icon != null && !goalType.icon.equals("")){
                        initQuestGoalIcon(ImagePreloader.getInstance().get(goalType.getFullIconName()));
                    } else {
                        initQuestGoalIcon(ImagePreloader.getInstance().get(ArtikulStorage.getArtikul(5087).getFullFileName()));
                    }

                }else if(questGoal.goalType.equals("FRIEND_DEAL"))
                {
                    // value1 is not used for this type: the caption is fixed and only counter and
                    // value2 matter.
                    goalUnDone = (questGoal.counter < questGoal.value2)? true: false;
                    ((TextView) quest_goal_view.findViewById(R.id.point_progress_done)).setText(Math.min(questGoal.counter, questGoal.value2) + "/" + questGoal.value2);
                    
                    ((TextView) quest_goal_view.findViewById(R.id.point_txt)).setText(Lang.text("qgoal.friend.deal"));
                    if(goalType != null && goalType.icon != null && !goalType.icon.equals("")){
                        initQuestGoalIcon(ImagePreloader.getInstance().get(goalType.getFullIconName()));
                    } else {
                        initQuestGoalIcon(ImagePreloader.getInstance().get(ArtikulStorage.getArtikul(5087).getFullFileName()));
                    }
                }else if(questGoal.goalType.equals("FRIEND_FREE"))
                {
                    goalUnDone = (questGoal.counter < questGoal.value2)? true: false;
                    ((TextView) quest_goal_view.findViewById(R.id.point_progress_done)).setText(Math.min(questGoal.counter, questGoal.value2) + "/" + questGoal.value2);

                    ((TextView) quest_goal_view.findViewById(R.id.point_txt)).setText(Lang.text("qgoal.friend.free"));

                    // With no friends at all, the collections button is reused to open the friends
                    // list, so the user has a way to get friends for this goal.
                    if (FriendStorage.getNumFriends() == 0)
                    {
                        Button collect = (Button)quest_goal_view.findViewById(R.id.collections);
                        collect.setVisibility(View.VISIBLE);
                        collect.setText(Lang.text("user_friends"));
                        collect.setTypeface(MapActivity.fgMediumCond);
                        collect.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18);
                        collect.setPadding(0, -5, 0, 0);
                        collect.setOnClickListener(
                                new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        UserSocialInfoData socialInfo = UserStorage.getSocialInfo();
                                        // A missing social record or an id of 0 counts as
                                        // unregistered. The register dialog opens first, and its
                                        // listener opens the friends list once the names are set.
                                        if (socialInfo==null || socialInfo.id==0)
                                        {
                                            HashMap<String, Object> options = new HashMap<String, Object>();
                                            options.put("mode", 1);
                                            options.put("listener", new RegisterDialog.OnNamesChangeListener()
                                            {
                                                @Override
                                                public void onNamesChanged()
                                                {
                                                    DialogManager.getInstance().showDialog(DialogManager.DIALOG_FRIENDS, null, DialogManager.ShowPolicy.getDefaultTouchPolicy());
                                                }
                                            });
                                            DialogManager.getInstance().showDialog(DialogManager.DIALOG_REGISTER, options, DialogManager.ShowPolicy.getDefaultTouchPolicy());
                                        }
                                        else
                                        {
                                            DialogManager.getInstance().showDialog(DialogManager.DIALOG_FRIENDS, null, DialogManager.ShowPolicy.getDefaultTouchPolicy());
                                        }
                                    }
                                }
                        );
                    }

                    if(goalType != null && goalType.icon != null && !goalType.icon.equals("")){
                        initQuestGoalIcon(ImagePreloader.getInstance().get(goalType.getFullIconName()));
                    } else {
                        initQuestGoalIcon(ImagePreloader.getInstance().get(ArtikulStorage.getArtikul(5087).getFullFileName()));
                    }
                } else if(questGoal.goalType.equals("CRAFT_ARTIFACT"))
                {
                    // value1 is the artikul to craft and supplies both the caption and the
                    // fallback icon.
                    goalUnDone = (questGoal.counter < questGoal.value2)? true: false;
                    ((TextView) quest_goal_view.findViewById(R.id.point_progress_done)).setText(Math.min(questGoal.counter, questGoal.value2) + "/" + questGoal.value2);
                    
                    ((TextView) quest_goal_view.findViewById(R.id.point_txt)).setText(Lang.text(ArtikulStorage.getArtikul(questGoal.value1).title));

                    if(goalType != null && goalType.icon != null && !goalType.icon.equals("")){
                        initQuestGoalIcon(ImagePreloader.getInstance().get(goalType.getFullIconName()));
                    } else {
                        initQuestGoalIcon(ImagePreloader.getInstance().get(ArtikulStorage.getArtikul(questGoal.value1).getFullFileName()));
                    }
                }
                else if(questGoal.goalType.equals("SET_CHARGE"))
                {
                    // value1 is a set id. The fallback icon is the set's artifact artikul.
                    goalUnDone = (questGoal.counter < questGoal.value2)? true: false;
                    ((TextView) quest_goal_view.findViewById(R.id.point_progress_done)).setText(Math.min(questGoal.counter, questGoal.value2) + "/" + questGoal.value2);

                    ((TextView) quest_goal_view.findViewById(R.id.point_txt)).setText(Lang.text(SetStorage.getSet(questGoal.value1).title));

                    if(goalType != null && !goalType.icon.equals("")){
                        initQuestGoalIcon(ImagePreloader.getInstance().get(goalType.getFullIconName()));
                    } else {
                        initQuestGoalIcon(ImagePreloader.getInstance().get(ArtikulStorage.getArtikul(SetStorage.getSet(questGoal.value1).artifactArtikulId).getFullFileName()));

                    }
                }
                else if(questGoal.goalType.equals("SET_ACTIVATE"))
                {
                    // Progress comes from the user's set ecount, not the goal counter. A missing
                    // user set counts as 0. For example, an ecount of 2 against a need of 3 shows
                    // "2/3" as undone.
                    goalUnDone = true;
                    UserSetData set = UserSetData.UserSetStorage.get().getUserSetBySetId(questGoal.value1);
                    int counter = 0;
                    if ( set != null )
                        counter = set.ecount;
                    if ( counter >= questGoal.value2 )
                    {
                        goalUnDone = false;
                    }
                    ((TextView) quest_goal_view.findViewById(R.id.point_progress_done)).setText(Math.min(counter, questGoal.value2) + "/" + questGoal.value2);

                    ((TextView) quest_goal_view.findViewById(R.id.point_txt)).setText(Lang.text(SetStorage.getSet(questGoal.value1).title));

                    // An icon value of "[-]" is treated the same as an empty one, so the set
                    // artifact icon is used.
                    if( goalType != null && !goalType.icon.equals( "" ) && !goalType.icon.equals( "[-]" ) )
                    {
                    	initQuestGoalIcon(ImagePreloader.getInstance().get(goalType.getFullIconName()));
                    }
                    else
                    {
                    	initQuestGoalIcon(ImagePreloader.getInstance().get(ArtikulStorage.getArtikul( SetStorage.getSet(questGoal.value1).artifactArtikulId).getFullFileName()));
                    }
                }
                else if(questGoal.goalType.equals("ARTIFACT_USE"))
                {
                    goalUnDone = (questGoal.counter < questGoal.value2)? true: false;
                    ((TextView) quest_goal_view.findViewById(R.id.point_progress_done)).setText(Math.min(questGoal.counter, questGoal.value2) + "/" + questGoal.value2);
                    
                    ((TextView) quest_goal_view.findViewById(R.id.point_txt)).setText(String.format(Lang.text("quest.goal.use.item.text"), Lang.text(ArtikulStorage.getArtikul(questGoal.value1).title)));

                    if(goalType != null && goalType.icon != null && !goalType.icon.equals("")){
                    	initQuestGoalIcon(ImagePreloader.getInstance().get(goalType.getFullIconName()));
                    } else {
                    	initQuestGoalIcon(ImagePreloader.getInstance().get(ArtikulStorage.getArtikul(questGoal.value1).getFullFileName()));
                    }
                }
                else if(questGoal.goalType.equals("ROOM_MODE_TYPE"))
                {
                    // A goal the server marks FIN counts as done whatever its counter says.
                    if (questGoal.status == QuestData.QUEST_GOAL_STATUS_FIN)
                    {
                        ((TextView) quest_goal_view.findViewById(R.id.point_progress_done)).setText(Math.min(questGoal.counter, questGoal.value2) + "/" + questGoal.value2);
                        goalUnDone = false;
                    }
                    else
                    {
                        goalUnDone = (questGoal.counter < questGoal.value2)? true: false;
                        ((TextView) quest_goal_view.findViewById(R.id.point_progress_done)).setText(Math.min(questGoal.counter, questGoal.value2) + "/" + questGoal.value2);
                    }
                    // The caption names the mode taken from the goal definition's artikul id, so
                    // it is set only when a definition exists.
                    if (goalType != null)
                        ((TextView) quest_goal_view.findViewById(R.id.point_txt)).setText(String.format(Lang.text("qgoal.rmode"), Lang.text(RoomDataStorage.getModeData(goalType.getArtikulId()).title)));

                    if(goalType != null && goalType.icon != null && !goalType.icon.equals("")){
                    	initQuestGoalIcon(ImagePreloader.getInstance().get(goalType.getFullIconName()));
                    }
                }
                else if(questGoal.goalType.equals("ROOM_MODE"))
                {
                    // Here the needed count is value3 of the definition's changeable data, because
                    // value1 holds the room id and value2 the mode id.
                    int countNeed = QuestsStorage.findQuestGoalsData(questGoal.quest_id, questGoal).changeable().value3;
                    if ((questGoal.status == QuestData.QUEST_GOAL_STATUS_FIN))
                    {
                        goalUnDone = false;
                    }
                    else
                    {
                        goalUnDone = (questGoal.counter < countNeed)? true: false;
                    }
                    ((TextView) quest_goal_view.findViewById(R.id.point_progress_done)).setText(Math.min(questGoal.counter, countNeed) + "/" + countNeed );
                    ModeData mode = RoomDataStorage.getModeData(questGoal.value2);
                    RoomData room = RoomDataStorage.getRoom(questGoal.value1);
                    ((TextView) quest_goal_view.findViewById(R.id.point_txt)).setText(String.format(Lang.text("qgoal.room_in_mode"), room!=null?Lang.text(room.title):"", mode!=null?Lang.text(mode.title):""));

                    if(goalType != null && goalType.icon != null && !goalType.icon.equals("")){
                    	initQuestGoalIcon(ImagePreloader.getInstance().get(goalType.getFullIconName()));
                    }else {
                    	initQuestGoalIcon(ImagePreloader.getInstance().get( RoomDataStorage.getRoom(questGoal.value1).getFullLargeIconName()));
                    }

                    // The target button points at the room the mode applies to.
                    Integer roomId = questGoal.value1;
                    initButtonTargetRoom(roomId, (Button)quest_goal_view.findViewById(R.id.collections));
                }
                else if(questGoal.goalType.equals("INSTRUMENT_USE"))
                {
                    // Progress works like the other counter goals. The caption wraps the
                    // instrument's title in the "use item" text.
                    goalUnDone = (questGoal.counter < questGoal.value2)? true: false;
                    ((TextView) quest_goal_view.findViewById(R.id.point_progress_done)).setText(Math.min(questGoal.counter, questGoal.value2) + "/" + questGoal.value2);
                    if (ArtikulStorage.getArtikul(questGoal.value1) != null)
                    {
                        ((TextView) quest_goal_view.findViewById(R.id.point_txt)).setText(String.format(Lang.text("quest.goal.use.item.text"), Lang.text(ArtikulStorage.getArtikul(questGoal.value1).title)));

                        if(goalType != null && !goalType.icon.equals("")){
                        	initQuestGoalIcon(ImagePreloader.getInstance().get(goalType.getFullIconName()));
                        }
                        else
                        {
                        	initQuestGoalIcon(ImagePreloader.getInstance().get(ArtikulStorage.getArtikul(questGoal.value1).getFullFileName()));
                        }
                    }
                    else
                    {
                    	((TextView) quest_goal_view.findViewById(R.id.point_txt)).setText(Lang.text(ArtikulStorage.getArtikul(5087).title));
                        initQuestGoalIcon(ImagePreloader.getInstance().get(ArtikulStorage.getArtikul(5087).getFullFileName()));
                    }
                }
                else if(questGoal.goalType.equals("AUTHORIZE_FB"))
                {
                    // Done depends only on the goal's FIN status. Until then a login button is
                    // shown, and it starts a login only when there is no valid session.
                    if (questGoal.status == QuestData.QUEST_GOAL_STATUS_FIN)
                    {
                        ((TextView) quest_goal_view.findViewById(R.id.point_progress_done)).setText("1/1");
                        goalUnDone = false;
                    }
                    else
                    {
                        ((TextView) quest_goal_view.findViewById(R.id.point_progress_done)).setText("0/1");
                        goalUnDone = true;
                        Button loginFBButton = (Button)quest_goal_view.findViewById(R.id.authorize_fb_tw);
                        loginFBButton.setVisibility(View.VISIBLE);
                        loginFBButton.setTypeface(MapActivity.fgMediumCond);
                        loginFBButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18);
                        loginFBButton.setText(Lang.text("authorize_fb_tw"));
                        loginFBButton.setPadding(0, -5, 0, 0);
                        loginFBButton.setOnClickListener(new View.OnClickListener()
                        {
                            public void onClick(View v)
                            {
                                if (!LiquidStorage.getMapActivity().facebook.isSessionValid()) {
                                    LiquidStorage.getMapActivity().facebook.login(LiquidStorage.getMapActivity(), new FacebookConnector.AuthListener()
                                    {
                                        @Override
                                        public void onAuthSucceed()
                                        {
                                            // A successful login rebuilds the window so the row
                                            // shows its new state.
                                            init(_userQuestData);
                                        }

                                        @Override
                                        public void onAuthFail(String error)
                                        {
                                            Log.d("fb|QuestInfoWindow", "onAuthFail error="+error);
                                        }
                                    });
                                }
                            }
                        });
                    }
                    if (goalType != null)
                        initQuestGoalIcon(ImagePreloader.getInstance().get(goalType.getFullIconName()));
                    ((TextView) quest_goal_view.findViewById(R.id.point_txt)).setText( Lang.text("qgoal.authorize_fb"));
                }
                else if(questGoal.goalType.equals("AUTHORIZE_TW"))
                {
                    // Each click creates a new connector and starts a login. Only onComplete acts:
                    // it asks the server to check whether the quest is finished, then rebuilds.
                    // Errors and cancels do nothing.
                    if (questGoal.status == QuestData.QUEST_GOAL_STATUS_FIN)
                    {
                        ((TextView) quest_goal_view.findViewById(R.id.point_progress_done)).setText("1/1");
                        goalUnDone = false;
                    }
                    else
                    {
                        ((TextView) quest_goal_view.findViewById(R.id.point_progress_done)).setText("0/1");
                        goalUnDone = true;
                        Button loginFBButton = (Button)quest_goal_view.findViewById(R.id.authorize_fb_tw);
                        loginFBButton.setVisibility(View.VISIBLE);
                        loginFBButton.setTypeface(MapActivity.fgMediumCond);
                        loginFBButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18);
                        loginFBButton.setText(Lang.text("authorize_fb_tw"));
                        loginFBButton.setPadding(0, -5, 0, 0);
                        loginFBButton.setOnClickListener(new View.OnClickListener()
                        {
                            public void onClick(View v)
                            {

                                new TwitterConnector(LiquidStorage.getMapActivity()).login(new TwitterDialogListener()
                                    {
                                        @Override
                                        public void onError()
                                        {

                                        }

                                        @Override
                                        public void onComplete(Bundle values)
                                        {
                                            Quest.check_quest_fin(_questData.id, null);
                                            init(_userQuestData);
                                        }

                                        @Override
                                        public void onCancel()
                                        {

                                        }

                                        @Override
                                        public void onTwitterError()
                                        {

                                        }
                                    }
                                );
                            }
                        });
                    }
                    if (goalType != null)
                        initQuestGoalIcon(ImagePreloader.getInstance().get(goalType.getFullIconName()));
                    ((TextView) quest_goal_view.findViewById(R.id.point_txt)).setText( Lang.text("qgoal.authorize_twi"));
                }
                else if(questGoal.goalType.equals("AUTHORIZE_VK"))
                {
                    // The button starts a login only when the user is not already logged in.
                    // Success asks the server to check the quest and then rebuilds the window.
                    if (questGoal.status == QuestData.QUEST_GOAL_STATUS_FIN)
                    {
                        ((TextView) quest_goal_view.findViewById(R.id.point_progress_done)).setText("1/1");
                        goalUnDone = false;
                    }
                    else
                    {
                        ((TextView) quest_goal_view.findViewById(R.id.point_progress_done)).setText("0/1");
                        goalUnDone = true;
                        Button loginFBButton = (Button)quest_goal_view.findViewById(R.id.authorize_fb_tw);
                        loginFBButton.setVisibility(View.VISIBLE);
                        loginFBButton.setTypeface(MapActivity.fgMediumCond);
                        loginFBButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18);
                        loginFBButton.setText(Lang.text("authorize_fb_tw"));
                        loginFBButton.setPadding(0, -5, 0, 0);
                        loginFBButton.setOnClickListener(new View.OnClickListener()
                        {
                            public void onClick(View v)
                            {
                                if (!VKManager.get().isLoggedIn())
                                {
                                    VKManager.get().login(new VKManager.VKLoginListener()
                                    {
                                        @Override
                                        public void onSuccess(final String user_id)
                                        {
                                            Quest.check_quest_fin(_questData.id, null);
                                            init(_userQuestData);
                                        }

                                        @Override
                                        public void onFailure()
                                        {

                                        }
                                    });
                                }
                            }
                        });
                    }
                    if (goalType != null)
                        initQuestGoalIcon(ImagePreloader.getInstance().get(goalType.getFullIconName()));
                    ((TextView) quest_goal_view.findViewById(R.id.point_txt)).setText( Lang.text("qgoal.authorize_vk"));
                }
                ((ImageView) quest_goal_view.findViewById(R.id.quest_complete_image)).setVisibility(!goalUnDone ? View.VISIBLE : View.GONE);
                ((TextView) quest_goal_view.findViewById( R.id.point_txt )).setTypeface(MapActivity.fgDemiCond);
                ((TextView) quest_goal_view.findViewById( R.id.point_txt )).setTextSize(TypedValue.COMPLEX_UNIT_PX, 17);

                ((TextView) quest_goal_view.findViewById( R.id.point_progress_done )).setTypeface(MapActivity.fgDemiCond);
                ((TextView) quest_goal_view.findViewById( R.id.point_progress_done )).setTextSize(TypedValue.COMPLEX_UNIT_PX, 20);

                // A goal that is already done hides its collections or target button, even if a
                // branch above made it visible.
                if ( !goalUnDone )
                    try
                    {
                        quest_goal_view.findViewById(R.id.collections).setVisibility(View.GONE);
                    }
                    catch (Exception e) {}

                // Only unfinished goals with a definition get extra actions, chosen by the flag
                // value. 0x01 adds a buy button, 0x02 an ask-a-friend button, 0x03 both, 0x04 a
                // collections button and 0x08 a craft button.
                if( goalUnDone && goalType != null )
                {
                    switch( goalType.flag )
                    {
                        case 0x01 :
                        {
                            if ((goalType.goalType.equals("ARTIFACT") || goalType.goalType.equals("ARTIFACT_GET"))) {
                                ArtikulData artikul = ArtikulStorage.getArtikul(goalType.getArtikulId());
                                if( artikul != null )
                                {
                                    ViewStub stub = null;
                                    // priceType 1, 2 or 3 picks one of three buy stubs. A ViewStub
                                    // can be inflated only once, and inflating it replaces the
                                    // stub in the row.
                                    if( artikul.priceType == 1 )
                                        stub = ( ViewStub ) quest_goal_view.findViewById( R.id.quest_stub1 );
                                    else if ( artikul.priceType == 2 )
                                        stub = ( ViewStub ) quest_goal_view.findViewById( R.id.quest_stub2 );
                                    else if ( artikul.priceType == 3 )
                                        stub = ( ViewStub ) quest_goal_view.findViewById( R.id.quest_stub3 );

                                    View inflated = stub.inflate();

                                    TextView buyFor = ( TextView ) inflated.findViewById( R.id.buy_for );
                                    buyFor.setText( Lang.text( "goal.btn.buy" ) );
                                    buyFor.setTypeface( MapActivity.fgDemiCond );
                                    buyFor.setTextSize( TypedValue.COMPLEX_UNIT_PX, 14 );

                                    TextView buyForAmount = ( TextView ) inflated.findViewById( R.id.buy_for_amount );
                                    // The amount to buy starts at the definition's buyCount and is
                                    // lowered to what is still missing. For example, amount 10
                                    // with 7 counted and buyCount 5 gives a balance of 3, so 3 are
                                    // offered.
                                    int cntReal = goalType.buyCount;
                                    InventoryData invData = InventoryStorage.getItem(artikul.id);
                                    if (invData != null)
                                    {
                                        // ARTIFACT_GET counts progress through the goal counter,
                                        // while ARTIFACT counts the inventory.
                                        int i = (goalType.goalType.equals("ARTIFACT_GET"))?questGoal.counter:invData.getCnt();
                                        int balance = goalType.amount - i;
                                        if (balance < goalType.buyCount)
                                        {
                                            cntReal = balance;
                                        }
                                    }
                                    // The price shown is the discounted unit price times the
                                    // amount, using 1 when the amount is zero or negative.
                                    buyForAmount.setText(Integer.toString(artikul.getPriceWithDiscount() * ((cntReal > 0)? cntReal:1)));
                                    buyForAmount.setTypeface( MapActivity.fgDemiCond );
                                    buyForAmount.setTextSize( TypedValue.COMPLEX_UNIT_PX, 14 );

                                    // A buyCount of 0 means buy a single item. Otherwise the
                                    // lowered amount is passed on, and it is final so the click
                                    // listener can capture it.
                                    final int toBuyCnt = (goalType.buyCount > 0)? cntReal:1;
                                    inflated.setTag( artikul.id );
                                    inflated.setOnClickListener
                                    (
                                        new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v)
                                            {
                                                // The actual buy happens in onBuyNeedItemNew through
                                                // an item info dialog, not directly on this click.
                                                onBuyNeedItemNew(artikul, toBuyCnt);
                                            }
                                        }
                                    );
                                }
                            }
                        }
                        break;

                        case 0x02 :
                        {
                            // Only artifact goals get the ask button, and only when the artikul
                            // exists.
                            if ( ( goalType.goalType.equals( "ARTIFACT" ) || goalType.goalType.equals( "ARTIFACT_GET" ) ) )
                            {
                            
                            	final ArtikulData artikul = ArtikulStorage.getArtikul( goalType.getArtikulId() );
                                if( artikul != null )
                                {
                                	Button ask = (Button)quest_goal_view.findViewById(R.id.ask);
                                	setTextToTextView(R.id.ask, quest_goal_view, Lang.text("goal.btn.ask"), true);
                                	ask.setVisibility(View.VISIBLE);                                   
                                    ask.setOnClickListener(new View.OnClickListener() 
	                            	{
	                                    @Override
	                                    public void onClick(View v)
	                                    {
	                                        // askFriend routes through registration first when the
	                                        // user has no social id.
	                                        askFriend(artikul.id);
	                                    }
	                                });                                    
                                }
                            }
                        }
                        break;

                        case 0x03:
                        {
                            // Combines the buy stub and the ask button. In this case the remaining
                            // balance is always taken from the inventory count, even for
                            // ARTIFACT_GET.
                            if ( ( goalType.goalType.equals( "ARTIFACT" ) || goalType.goalType.equals( "ARTIFACT_GET" ) ) )
                            {
	                           	 final ArtikulData artikul = ArtikulStorage.getArtikul( goalType.getArtikulId() );
                                 if( artikul != null )
                                 {
                                	 ViewStub stub = null;
	                                 if( artikul.priceType == 1 )
	                                 	stub = ( ViewStub ) quest_goal_view.findViewById( R.id.quest_stub1 );
	                                 else if ( artikul.priceType == 2 )
	                                 	stub = ( ViewStub ) quest_goal_view.findViewById( R.id.quest_stub2 );
	                                 else if ( artikul.priceType == 3 )
	                                 	stub = ( ViewStub ) quest_goal_view.findViewById( R.id.quest_stub3 );

	                                 View inflated = stub.inflate();

	                                 TextView buyFor = ( TextView ) inflated.findViewById( R.id.buy_for );
	                                 buyFor.setText( Lang.text( "goal.btn.buy" ) );
	                                 buyFor.setTypeface( MapActivity.fgDemiCond );
	                                 buyFor.setTextSize( TypedValue.COMPLEX_UNIT_PX, 14 );

	                                 TextView buyForAmount = ( TextView ) inflated.findViewById( R.id.buy_for_amount );
	                                 int cntReal = goalType.buyCount;
	                                 InventoryData invData = InventoryStorage.getItem( artikul.id );
	                                 if( invData != null )
	                                 {
	                                 	int balance = goalType.amount - invData.getCnt();
	                                 	if( balance < goalType.buyCount )
	                                         cntReal = balance;
	                                 }
	                                 buyForAmount.setText(Integer.toString(artikul.getPriceWithDiscount() * ((cntReal > 0)? cntReal:1)));
	                                 buyForAmount.setTypeface( MapActivity.fgDemiCond );
	                                 buyForAmount.setTextSize( TypedValue.COMPLEX_UNIT_PX, 14 );
	
	                                 final int toBuyCnt = (goalType.buyCount > 0)? cntReal:1;
	                                 inflated.setTag( artikul.id );
	                            	 inflated.setOnClickListener
	                                 (
	                                     new View.OnClickListener()
	                                     {
	                                         @Override
	                                         public void onClick( View v )
	                                         {
	                                             onBuyNeedItemNew( artikul, toBuyCnt );
	                                         }
	                                     }
	                                 );
	                                 
	                                 
	                                 Button ask = (Button)quest_goal_view.findViewById(R.id.ask);
	                                 
	                                 setTextToTextView(R.id.ask, quest_goal_view, Lang.text("goal.btn.ask"), true);
	                                 
	                                 ask.setVisibility(View.VISIBLE);                                   
	                                 ask.setOnClickListener(new View.OnClickListener() 
		                             {
		                                 @Override
		                                 public void onClick(View v)
		                                 {
		                                     askFriend(artikul.id);
		                                 }
		                             });
                              
                                 }
                            }
                        }
                        break;

                        case 0x04:
                        {
                            if ( ( goalType.goalType.equals( "ARTIFACT" ) || goalType.goalType.equals( "ARTIFACT_GET" ) || goalType.goalType.equals("SET_CHARGE") || goalType.goalType.equals("SET_ACTIVATE")))
                            {
                            	// Set goals look up the set by the definition's artikul id.
                            	// Artifact goals look up the set that contains the artifact.
                            	// Without either, no button is shown.
                            	final ArtikulData coll = ArtikulStorage.getArtikul( goalType.getArtikulId() );
                            	SetData set = null;
                            	if(goalType.goalType.equals("SET_CHARGE") || goalType.goalType.equals("SET_ACTIVATE")){
                            	    set = SetStorage.getSet( goalType.getArtikulId() );
                                }
                                if( coll != null || set != null )
                                {
                                	if(set == null)
                                		set = SetStorage.getSetByArtifact(coll.id);
                                	if(set != null){
                                		// Copied to a final local so the click listener can
                                		// capture the set id.
                                		final int setId = set.id;
	                                	Button collect = (Button)quest_goal_view.findViewById(R.id.collections);
	                                	collect.setVisibility(View.VISIBLE);
	                                 	collect.setText(Lang.text("goal.btn.coll"));
	                                 	collect.setTypeface(MapActivity.fgMediumCond);
	                                 	collect.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18);
	                                 	collect.setPadding(0, -5, 0, 0);
	                                 	collect.setOnClickListener(new View.OnClickListener() 
	                                 	{
	                                        @Override
	                                        public void onClick(View v) 
	                                        {
	                                            // This window is dismissed before the collections
	                                            // window opens at the set, with its hint arrow.
	                                            dismiss();                                                
                                                QuestHintManager.get().goToCollection(setId);
	                                        }
	                                 	});
                                	}
                                }
                            }
                        }
                        break;
                        case 0x08:
                        {
                            // Only CRAFT_ARTIFACT goals whose artikul exists get the craft button.
                            if ( ( goalType.goalType.equals( "CRAFT_ARTIFACT" ) ) )
                            {
	                           	final ArtikulData artikul = ArtikulStorage.getArtikul( goalType.getArtikulId() );
                                if( artikul != null )
                                {
	                                Button collect = (Button)quest_goal_view.findViewById(R.id.collections);
	                                collect.setVisibility(View.VISIBLE);
	                                collect.setText(Lang.text("goal.btn.craft"));
	                                collect.setTypeface(MapActivity.fgMediumCond);
	                                collect.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18);
	                                collect.setPadding(0, -5, 0, 0);
	                                collect.setOnClickListener(new View.OnClickListener()
	                                {
	                                    @Override
	                                    public void onClick(View v)
	                                    {
	                                        // This window closes before the collections window
	                                        // opens on a new dialog layer with no options.
	                                        dismiss();                                                
                                            final HashMap<String, Object> options = null;
                                            CollectionsWindow w = new CollectionsWindow(LiquidStorage.getCurrentActivity(), options);           
                                            w.setCanceledOnTouchOutside(true);
                                            DialogManager.getInstance().addNewLayer("QuestInfoWindowCollectionsWWindow");
                                            DialogManager.getInstance().showDialog(w, DialogManager.ShowPolicy.getDefaultTouchPolicy());
	                                    }
	                                });
                                }
                            }
                        }
                        break;
                        
                    }
                }

                // A non-zero finPrice offers to pay for finishing the goal, using the second stub.
                // If the flag branch already inflated that stub, findViewById no longer finds it
                // and this offer is skipped.
                if ( goalType != null && goalType.finPrice != 0 )
                {
                    ViewStub stub = ( ViewStub ) quest_goal_view.findViewById( R.id.quest_stub2 );
                    if (stub != null) {
                        View inflated = stub.inflate();

                        // For a goal already done the inflated offer is hidden rather than
                        // removed.
                        if ( goalUnDone )
                        {
                            TextView buyFor = ( TextView ) inflated.findViewById( R.id.buy_for );
                            buyFor.setText( Lang.text( "quest.quest_goal_buy" ) );
                            buyFor.setTypeface( MapActivity.fgDemiCond );
                            buyFor.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14);

                            TextView buyForAmount = (TextView) inflated.findViewById(R.id.buy_for_amount);
                            buyForAmount.setText(Integer.toString(goalType.finPrice));
                            buyForAmount.setTypeface(MapActivity.fgDemiCond);
                            buyForAmount.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14);

                            inflated.setTag(goalType);
                            final QuestGoalData goalData = goalType;
                            inflated.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // buyingQuestGoal compares the price with real money before
                                    // asking the server.
                                    buyingQuestGoal(goalData);
                                }
                            });
                        } else {
                            inflated.setVisibility(View.GONE);
                        }
                    }
                }

                // The rows overlap by 20 px through a negative bottom margin. The last row's
                // margin is set back to 0 after the loop.
                target_layout.addView( quest_goal_view );
                num_of_targets++;
                params = (LinearLayout.LayoutParams)quest_goal_view.getLayoutParams();
                params.bottomMargin = -20;
                quest_goal_view.setLayoutParams(params);

            }
              
        }

        // A quest that needs money gets an extra row with the title and icon of artikul 5250. Its
        // progress is the user's money capped at the need. For example, 300 held against 500
        // needed shows "300/500" as undone.
        if ( questData.finNeedMoney > 0 )
        {
            View quest_goal_view = inflater.inflate( R.layout.quest_goal_layout, null );
            questGoalIcon = (ImageView)quest_goal_view.findViewById(R.id.quest_icon);
            
            if ( UserStorage.getMoney() < questData.finNeedMoney )
            {
                goalUnDone = true;
            }
            else
            {
                goalUnDone = false;
            }
            ((TextView) quest_goal_view.findViewById(R.id.point_txt)).setText(Lang.text(ArtikulStorage.getArtikul(5250).title));
            ((TextView) quest_goal_view.findViewById(R.id.point_progress_done)).setText( Math.min(UserStorage.getMoney(), questData.finNeedMoney) + "/" + questData.finNeedMoney );
            initQuestGoalIcon(ImagePreloader.getInstance().get(ArtikulStorage.getArtikul(5250).getFullFileName()));
            ((ImageView)quest_goal_view.findViewById(R.id.quest_complete_image)).setVisibility(!goalUnDone ? View.VISIBLE : View.GONE);

            target_layout.addView( quest_goal_view );
            num_of_targets++;
            params = (LinearLayout.LayoutParams)quest_goal_view.getLayoutParams();
            params.bottomMargin = -20;
            params.leftMargin = 4;
            quest_goal_view.setLayoutParams(params);
         }

        // With a single row the scroll area is fixed at 110 px, and onTouch swallows its touches
        // so it cannot scroll.
        if (num_of_targets == 1)
        {
            ScrollView scrollView = (ScrollView) findViewById(R.id.content);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)scrollView.getLayoutParams();
            lp.height = 110;
            scrollView.setLayoutParams(lp);
            scrollView.setOnTouchListener(this);
        }
        
        // The progress section shows while the quest is START or while money is short. For
        // example, a quest in REWARD status still shows hints when the user has 400 of the 500
        // needed. Any other case shows the reward section.
        if (_userQuestData.status == QuestData.QUEST_STATUS_START || UserStorage.getMoney() < questData.finNeedMoney )
        {
        	LinearLayout layout_hint = (LinearLayout) findViewById(R.id.layout_hint);
        	layout_hint.setGravity(Gravity.LEFT);
        	
            // Если не получили награду 
        	View progress = ( ( ViewStub )findViewById( R.id.quest_progress_stub )).inflate();
        	 // In progress, the OK button is a red close button. The bottom of init sets its
        	 // listener to this window anyway.
        	 Button ok_buttn = (Button)findViewById(R.id.ok_button);
        	 ok_buttn.setBackgroundResource(R.drawable.btn_red);
        	 ok_buttn.setText(Lang.text("qinfownd_close") );
        	 ok_buttn.setTypeface(MapActivity.fgDemiCond);
        	 ok_buttn.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15);
        	 ok_buttn.setPadding(0, -7, 0, 0);
        	 ok_buttn.setOnClickListener(this);

            quest_speech_bubble.setText( Lang.text( questData.startReplic ) );
        	 TextView tip_header = (TextView)progress.findViewById(R.id.tip_header_txt);
      		tip_header.setText(Lang.text("qinfownd_hint")+":");
       		tip_header.setTypeface( MapActivity.fgDemiCond );
       		tip_header.setTextSize( TypedValue.COMPLEX_UNIT_PX, 18 );

       		// A hint containing "%s" gets the title of the first RANDOM_ROOM goal's room in its
       		// place. Without such a goal the hint keeps the literal "%s" and an error is logged.
       		String hintTextString = Lang.text( questData.hint );
            if( hintTextString.contains("%s") )
            {
                String randomRoomName = null;

                try
                {
                    // Every occurrence of "%s" is replaced, and exceptions from the lookups are
                    // printed without stopping the rest of init.
                    for(UserQuestGoalData questGoal : _userQuestData.goals)
                        if(questGoal.goalType.equals("RANDOM_ROOM"))
                        {
                            randomRoomName = Lang.text( RoomDataStorage.getRoom( (Integer)questGoal.value1 ).title );
                            break;
                        }

                    if( randomRoomName != null )
                    {
                        hintTextString = hintTextString.replace("%s", randomRoomName);
                    }
                    else
                    {
                        Log.e( "QuestInfoWindow", "Name of RandomRoom not found!" );
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }

            TextView hintText = (TextView)progress.findViewById(R.id.hintText);
            hintText.setText( hintTextString );
            hintText.setTypeface( MapActivity.fgMediumCond );
            hintText.setTextSize( TypedValue.COMPLEX_UNIT_PX, 16 );
            
            // Only admins see the button that finishes the quest at once through the server.
            if(UserStorage.isAdmin())
            {
            	((Button)findViewById(R.id.admin_fin)).setVisibility(View.VISIBLE);
            	((Button)findViewById(R.id.admin_fin)).setOnClickListener(new View.OnClickListener()
				{ 
					@Override
					public void onClick(View arg0)
					{
						onAdminFinishButton();
					} 
				});
            }
        }
        else
        {
        	// From here the window is in its reward state, and closing it claims the reward
        	// through onClick.
        	questFinished = true;
            quest_speech_bubble.setText( Lang.text( questData.finReplic ) );

            // The reward stub is inflated only in this branch. The progress stub is inflated only
            // in the other one.
            View end = ( ( ViewStub )findViewById( R.id.quest_end_stub ) ).inflate();
            TextView quest_award_header= (TextView)end.findViewById(R.id.quest_award_header);
            quest_award_header.setText(Lang.text("qinfownd_reward"));
            quest_award_header.setTypeface(MapActivity.fgDemiCond);
            TextView money = (TextView)end.findViewById(R.id.money);
            money.setText(Lang.text("qinfownd_money"));
            money.setTypeface(MapActivity.fgDemiCond);
            TextView experience = (TextView)end.findViewById(R.id.experience);
            experience.setText(Lang.text("qinfownd_exp"));
            experience.setTypeface(MapActivity.fgDemiCond);

        	Button ok_button = (Button)findViewById(R.id.ok_button);
        	ok_button.setText(Lang.text("qinfownd_share"));
        	ok_button.setTypeface(MapActivity.fgDemiCond);
            ok_button.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16);
        	// This listener is replaced with this window at the end of init, so a click on the
        	// share button reaches onClick, which posts and claims the reward itself.
        	ok_button.setOnClickListener(new View.OnClickListener()
    			{ 
    				@Override
    				public void onClick(View arg0)
    				{
    					onClickGetRewardButton();
    				} 
    			});
        	
        	// Called before getReward is read, so the figures shown come after that reset.
        	QuestRewardData.setExpBonusZero();
        	QuestRewardData _questRewardData = questData.getReward();
        	
        	// A money range is shown as "min - max" when the two differ. For example, 100 and 150
        	// show "100 - 150", and equal values show just "100".
        	String addString = "";
        	if(_questRewardData.rewardMoneyMin != _questRewardData.rewardMoneyMax){
        		addString = " - "+_questRewardData.rewardMoneyMax;
        	}
        	
        	TextView experience_add = (TextView) end.findViewById( R.id.experience_add );
            experience_add.setText(Integer.toString(_questRewardData.rewardExp));
            experience_add.setTypeface( MapActivity.fgDemiCond );
        	
            TextView money_add = (TextView) end.findViewById( R.id.money_add );
            money_add.setText(_questRewardData.rewardMoneyMin + addString);
            money_add.setTypeface( MapActivity.fgDemiCond );
            // Cellar quests, and rewards with moneyType 3, use the silver and enlightenment
            // labels and icons.
            if(questData.isCellar() || _questRewardData.moneyType == 3){
            	money.setText(Lang.text("orw.money_silver"));
            	experience.setText(Lang.text("orw.exp_enlight"));
            	((ImageView)end.findViewById(R.id.icon_coins)).setBackgroundResource(R.drawable.icon_coins_cellar);
                ((ImageView)end.findViewById(R.id.icon_experience)).setBackgroundResource(R.drawable.icon_exp_cellar);
            }
            // Reward items with a negative count, or of the invisible artifact type, are not
            // shown. A missing or empty reward list hides the whole item block.
            if(_questRewardData.rewardArtefact != null && _questRewardData.rewardArtefact.size() > 0)
            {
                // set artefact count
                LinearLayout reward_items = (LinearLayout)end.findViewById(R.id.quest_reward_items_scroll);
                // Clears any views from the layout so that only the rewards added below are shown.
                reward_items.removeAllViews();
                for(DropItemData goal : _questRewardData.rewardArtefact)
                {
                    if ((goal.count >= 0) && (goal.getArtikul().typeId != ArtikulStorage.ARTIFACT_TYPE_UNVISIBLE_ITEM))
                    {
                        final ItemOut itemOut = new ItemOut( LiquidStorage.getCurrentActivity(), goal.getArtikul().getFullFileName(), 0);
                        itemOut.setCount(goal.count, 0, false);
                        reward_items.addView(itemOut);
                    }
                }
            }
            else
            {
                ((RelativeLayout)end.findViewById(R.id.quest_rewards_basic_layout)).setVisibility(View.GONE);
            }

            // The share view gets the quest title now, and onClick calls tryPost when the window
            // closes.
            socialView = (SocialNetPostView) findViewById(R.id.frame_share);
            socialView.initQuestFinished( Lang.text(questData.title) );
            
        }

        // Sets the last row's margin back to 0 so it does not overlap what follows the list. The
        // object is that view's live LayoutParams, so no second set call is made.
        if(params != null)
        {
            params.bottomMargin = 0;
        }

        ((Button)findViewById(R.id.bttn_close)).setOnClickListener( this );
        ((Button)findViewById(R.id.ok_button)).setOnClickListener( this );

        // A cancel, for example a tap outside, is handled like the OK button.
        setOnCancelListener( this );

        // Tutorial listeners are registered on every run of init. Each one is removed after its
        // event fires, and onClick removes all three.
        if (TutorialManager.getInstance().inTutorial())
        {
            GameEvents.addListener(GameEvents.Events.TRY_TO_UPDATE_TUTORIAL, this);
            GameEvents.addListener(GameEvents.Events.TRY_TO_VISIBLE_TUTORIAL, this);
            GameEvents.addListener(GameEvents.Events.TUTORIAL_ACTION, this);
        }

        // When there is more than one row on a display whose height is 552, the content is scaled
        // to 92 percent. A finished quest also gets a fixed 650 px height 5 px from the top.
        if ( num_of_targets > 1 && LiquidStorage.SCR_HEIGHT == 552 )
        {
            findViewById(R.id.main_content).setScaleX(0.92f);
            findViewById(R.id.main_content).setScaleY(0.92f);

            if (questFinished)
            {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)findViewById(R.id.main_content).getLayoutParams();
                lp.height = 650;
                lp.topMargin = 5;
                findViewById(R.id.main_content).setLayoutParams(lp);
            }
        }

        // Runs last, so a purchase recorded before the rebuild is reported together with the quest
        // state the rebuild found.
        sendStatistics();
    }

    /**
     * A registered user goes straight to the gift request window. Otherwise the register dialog
     * opens, and its listener opens the same window once the names are set.
     */
    private void askFriend(int artikulId){
        UserSocialInfoData socialInfo = UserStorage.getSocialInfo();
        if(socialInfo != null && socialInfo.id != 0 ){
            WallMessagePost wallMessage = new WallMessagePost(getContext());
            wallMessage.showAskGiftWindow(artikulId);
        }else{
            final HashMap<String, Object> options = new HashMap<String, Object>();
            options.put("mode", 1);
            options.put("listener", new RegisterDialog.OnNamesChangeListener()
            {
                @Override
                public void onNamesChanged()
                {
                    WallMessagePost wallMessage = new WallMessagePost(getContext());
                    wallMessage.showAskGiftWindow(artikulId);
                }
            });
            DialogManager.getInstance().showDialog(DialogManager.DIALOG_REGISTER, options, DialogManager.ShowPolicy.getDefaultTouchPolicy());
        }
    }

    private void sendStatistics()
    {
        // Reports the purchase with its discounted price and 1 or 0 for whether the quest is
        // finished, then clears it so it is reported only once.
        if (boughtGoalArtikul != null)
        {
            UserEventData.UserEventStorage.get().gemItemBoughtQuest(UserEventData.UserEventStorage.CategoryPurchase.eq, boughtGoalArtikul.id, boughtGoalArtikul.getPriceWithDiscount(), (questFinished?1:0));
            boughtGoalArtikul = null;
        }
    }

    private void setStatisticsData(int artId)
    {
        ArtikulData artikulData = ArtikulStorage.getArtikul(artId);
        // Only purchases with priceType 2 are recorded for statistics. All other purchases leave
        // boughtGoalArtikul as it was.
        if (artikulData != null && artikulData.priceType == 2)
        {
            boughtGoalArtikul = artikulData;
        }
    }

    /**
     * Plays the window sound, then builds the whole layout. The constructor leaves all view work
     * to this point.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SoundManager.playFX("Music_Information_window");
        init(_userQuestData);
    }

    @Override
    public void dismiss() 
    {
        // Takes out this window's quest id before the base class closes the dialog, so every route
        // that closes the window keeps the shared list accurate.
        removeFinishQuestId();
        super.dismiss();
    }

    /**
     * Removes the one finishQuestIds entry this window added. onClick and dismiss both call it,
     * and at most one entry is removed per window.
     */
    private void removeFinishQuestId()
    {
    	if(!questIdRemoved && finishQuestIds.contains(_userQuestData.questId)){
    	       questIdRemoved = true;
    	       finishQuestIds.remove(finishQuestIds.indexOf(_userQuestData.questId));
    	}
    }
    
    /**
     * Opens the item info dialog with the artikul, the amount and two listeners. Buying starts a
     * buy command whose callback refreshes this window. Inviting opens the friends list, or
     * registration for an unregistered user.
     */
    private void onBuyNeedItemNew(final ArtikulData artData, final int buyCnt)
    {
        BuyListCommand.BuyResultNew buyResult = new BuyListCommand.BuyResultNew()
	    {
	        @Override
	        public void getBuyResult(BuyListCommand.BuyListCommandResult buyResult)
	        {
	            // Success records the purchase for statistics and rebuilds. The need-friends
	            // server error opens a window naming how many friends the artikul requires. Other
	            // failures do nothing.
	            if (buyResult != null && buyResult.result == 1)
	            {
                    setStatisticsData(artData.id);
		            // The scroll offset must be read before init, because init replaces the scroll
		            // view.
		            int ofs = ((ScrollView) findViewById(R.id.content)).getScrollY();
	
		            init(_userQuestData);
		
		            if( ofs > 0 )
		            {
		                final ScrollView scroll = ( ScrollView ) findViewById( R.id.content );
		
		                // The new scroll view stays hidden until the posted task runs after
		                // layout, so the list does not visibly jump from the top back to its old
		                // position.
		                scroll.setVisibility( View.INVISIBLE );
		                scroll.post
		                (
		                    new Runnable()
		                    {
		                        @Override
		                        public void run()
		                        {
		                            scroll.scrollTo( 0, ofs );
		                            scroll.setVisibility( View.VISIBLE );
		                        }
		                    }
		                );
		            }
                }
                else if (buyResult != null && buyResult.error != null && buyResult.error.equals("srv_error_buy_need_friends"))
                {
                    NeedMoreFriendsWindow nmfw = new NeedMoreFriendsWindow(mContext, String.format(Lang.text("biw.needFriends"),artData.friends));
                    DialogManager.getInstance().addNewLayer("QuestInfoWindowNeedMoreFriends");
                    DialogManager.getInstance().showDialog(nmfw, DialogManager.ShowPolicy.getDefaultTouchPolicy());
                }
            }
        };

    	
        final HashMap<String, Object> optionsDlg = new HashMap<String, Object>();
    	optionsDlg.put("artikul", artData);
    	optionsDlg.put("buy_cnt", buyCnt);

        BonusItemInfoDialog.OnBuyItemListener listenerToBuy = new BonusItemInfoDialog.OnBuyItemListener()
    	{
			@Override
			public boolean onItemBuy(BonusItemInfoDialog dialog, ArtikulData artikul)
			{
				Log.d( "QuestInfoWindow|onBuyNeedItemNew",  "onItemBuy artikul.id="+String.valueOf(artikul.id)+" mData.id="+String.valueOf(artikul.id) );

                // The amount comes from the captured buyCnt, not from the dialog, so the amount
                // offered on the row is the amount bought.
                BuyCommandData options = new BuyCommandData(artikul.id, buyCnt, false);
			    BuyListCommand buyListCommand = new BuyListCommand();
                buyListCommand.tryExecuteBuyOneArtikul(LiquidStorage.getCurrentActivity(),options,buyResult);

                // The info dialog closes right after the command starts. The outcome arrives later
                // through buyResult.
                dialog.cancel();

				return true;
			}
		};
		optionsDlg.put("listenerToBuy", listenerToBuy);
		
		

		BonusItemInfoDialog.OnInviteFriendsListener listenerToInviteFriends = new BonusItemInfoDialog.OnInviteFriendsListener()
		{
			@Override
			public boolean onInviteFriends( BonusItemInfoDialog dialog, ArtikulData artikul )
			{
				Log.d( "QuestInfoWindow|onInviteFriends",  "onItemBuy artikul.id="+String.valueOf(artikul.id)+" mData.id="+String.valueOf(artikul.id) );
				
				final HashMap<String, Object> options = new HashMap<String, Object>();
				
				UserSocialInfoData si = UserStorage.getSocialInfo();
				// A user with a social id sees the friends list. Anyone else gets the register
				// dialog in mode 1, with no listener to follow it.
				if ((si!=null) && (si.id!=0))
				{
					DialogManager.getInstance().showDialog(DialogManager.DIALOG_FRIENDS, options, DialogManager.ShowPolicy.getDefaultTouchPolicy());
				}
				else
				{
					options.put("mode", 1);					
	                DialogManager.getInstance().showDialog(DialogManager.DIALOG_REGISTER, options, DialogManager.ShowPolicy.getDefaultTouchPolicy());
				}
				
				return true;
			}
		};
		optionsDlg.put("listenerToInviteFriends", listenerToInviteFriends);

        DialogManager.getInstance().showDialog( DialogManager.DIALOG_ITEM_INFO_MORE, optionsDlg, DialogManager.ShowPolicy.getDefaultTouchPolicy());
    }

    /**
     * Buys a single item of the artikul whose id is stored in the clicked view's tag, then handles
     * the result the same way as onBuyNeedItemNew.
     */
    private void onBuyNeedItem(final View v)
    {
        final int artId = (Integer) v.getTag();

        HashMap<String, Object> options = new HashMap<String, Object>();
        HashMap<Integer, Integer> artifacts = new HashMap<Integer, Integer>();
        artifacts.put(artId, 1);
        options.put("artikuls", artifacts);

        new BuyListCommand().tryExecute(mContext, options, new BuyListCommand.BuyResult()
        {
            @Override
            public void getBuyResult(HashMap<String, Object> buyResult)
            {
                // The result map must hold an Integer result of 1. The error branch looks the
                // artikul up again to name its friend requirement.
                if (buyResult != null && buyResult.containsKey("result") && ((Integer) buyResult.get("result")) == 1)
                {
                    setStatisticsData(artId);
                    int ofs = ((ScrollView) findViewById(R.id.content)).getScrollY();

                    init(_userQuestData);

                    if( ofs > 0 )
                    {
                        final ScrollView scroll = ( ScrollView ) findViewById( R.id.content );

                        scroll.setVisibility( View.INVISIBLE );
                        scroll.post
                        (
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scroll.scrollTo( 0, ofs );
                                    scroll.setVisibility( View.VISIBLE );
                                }
                            }
                        );
                    }
                }
                else
                if (buyResult != null && buyResult.containsKey("error") && ((String)buyResult.get("error")).equals("srv_error_buy_need_friends"))
                {
                    ArtikulData artData = ArtikulStorage.getArtikul( artId );
                    NeedMoreFriendsWindow nmfw = new NeedMoreFriendsWindow(mContext, String.format(Lang.text("biw.needFriends"),artData.friends));
                    DialogManager.getInstance().addNewLayer("QuestInfoWindowNeedMoreFriends");
                    DialogManager.getInstance().showDialog(nmfw, DialogManager.ShowPolicy.getDefaultTouchPolicy());
                }
            }
        });
    }

    @Override
    public void onClick(View v)
    {
        // The flag is set before anything else so that any later call, from another button, the
        // back key or a cancel, does nothing.
        if (!isClickOk)
        {
            isClickOk = true;
            try
            {
                removeFinishQuestId();
            }
            catch (Exception ex) {ex.printStackTrace();}

            SoundManager.playFX("Music_Information_window");

            if ( questFinished )
            {
                // A finished quest is posted to the share view, the reward is claimed from the
                // server, and its reply goes to onFinishQuest. Quest lists and map artefacts tied
                // to this quest are then told to refresh.
                socialView.tryPost();
                onFinishQuest(RewardQuestCommand.behavior(_userQuestData.questId));
                GameEvents.dispatchEvent(GameEvents.Events.UPDATE_USER_QUESTS);
                MapArtefactData.MapArtefactStorage.updateAllMapArtefactControllersByQuest(_userQuestData.questId);
            }
            if (TutorialManager.getInstance().inTutorial())
            {
                // getCurrentStep is used without a null check, so this branch expects a running
                // tutorial to have a current step.
                TutorStep step = TutorialManager.getInstance().getCurrentStep();
                // The tutorial overlay and listeners are removed before dismiss. The tutorial
                // stops only when it reports itself completed. A quest finished in a room shows
                // its window over another step's overlay, which stays.
                if (step.tutorialView != null && step.tutorialView.getParent() == findViewById(R.id.root))
                    step.removeTutorailView();

                // Removed here as well as in onGameEvent, because events that never fired would
                // otherwise keep this closed window registered.
                GameEvents.removeListener(GameEvents.Events.TRY_TO_UPDATE_TUTORIAL, this);
                GameEvents.removeListener(GameEvents.Events.TRY_TO_VISIBLE_TUTORIAL, this);
                GameEvents.removeListener(GameEvents.Events.TUTORIAL_ACTION, this);

                if (TutorialManager.getInstance().isTutorialCompleted())
                {
                    TutorialManager.getInstance().stopTutorial();
                }

                dismiss();
            }
            else
            {
                // Outside the tutorial the window simply closes. The finished-quest work above has
                // already run.
                dismiss();
            }
        }
    }

    /**
     * Claims the reward and announces the quest update without dismissing. Unlike onClick it is
     * not guarded by isClickOk.
     */
    private void onClickGetRewardButton()
    {
        //получить награду
        onFinishQuest(RewardQuestCommand.behavior(_userQuestData.questId));
        GameEvents.dispatchEvent(GameEvents.Events.UPDATE_USER_QUESTS);
    }

    /**
     * Outside the tutorial, back works like the OK button, so a finished quest is claimed on the
     * way out. During the tutorial every key is swallowed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!TutorialManager.getInstance().inTutorial())
        {
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_BACK:
                    onClick(findViewById(R.id.ok_button));
                    return true;
            }
            return super.onKeyDown(keyCode, event);
        }
        else
        {
            return true;
        }
    }

    /**
     * Closing by cancel goes through onClick, so a cancelled finished quest still claims its
     * reward.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        onClick(findViewById(R.id.ok_button));
    }

    /**
     * Takes the server's reward reply. The artifacts_del, bonus and artifacts_add entries drive
     * the dialogs and the drop animations, while the money, experience and energy figures come
     * from the quest definition.
     */
    private void onFinishQuest(HashMap<String,Object> value) 
    {
    	
    	SoundManager.playFX("Music_Awardonaquest");
    	
        // Marks the local record FIN so the rest of the game sees the quest as done without
        // waiting for a reload.
        _userQuestData.status = QuestData.QUEST_STATUS_FIN;

        boolean cellar = _questData.isCellar();
        QuestRewardData _questRewardData = _questData.getReward();
        // The animation uses the minimum money reward. When the definition has a range, the amount
        // shown on the map can differ from what the server credited.
        int moneyAdd =  _questRewardData.rewardMoneyMin;
        int expAdd =  _questRewardData.rewardExp;
        int energyAdd =  _questRewardData.rewardEnergy;

        final ArrayList<InventoryData> invDel = (ArrayList<InventoryData>)value.get( "artifacts_del" );
        // The removal window shows only when at least one removed item is visible. It is queued so
        // it waits behind any dialog already showing.
        if ( invDel != null && invDel.size() > 0 )
        {
        	boolean isThereVisibles = false;
        	for(InventoryData toDel : invDel)
        	{
        		if (toDel.getArtikul().typeId != ArtikulStorage.ARTIFACT_TYPE_UNVISIBLE_ITEM)
        		{
        			isThereVisibles = true;
        			break;
        		}
        	}
        	if (isThereVisibles)
        	{
	        	QuestDerewardWindow qdw = new QuestDerewardWindow(mContext,
	        													  invDel, 
	        													  Lang.text("dqw.title"),
	                                                              String.format(Lang.text("dqw.description"), Lang.text(_questData.title)),
	        													  Lang.text("dqw.tab"),
	        													  _questData.npc().getFullFileName(),
	        													  _questData.npc().title);
	            DialogManager.getInstance().showDialog(qdw, DialogManager.ShowPolicy.ENQUEUE, false);
        	}
        }

        HashMap<String, Object> result = (HashMap<String, Object>)value.get( "bonus" );
        // The bonus entry is passed on unchecked, so checkLevelUp receives null when the reply
        // lacks it.
        UserStorage.checkLevelUp(result);

        // Money, experience and item drops appear at the camera centre. Energy uses the centre of
        // the tutorial layer instead.
        Point centerPoint = new Point((int)MapContainer.mCamera.getCenterX(), (int)MapContainer.mCamera.getCenterY());

        if(moneyAdd > 0){
            // Cellar quests drop the silver and enlightenment variants instead of normal money and
            // experience.
            MapDropItemManager.add(GameObjectManager.get().getCurrentDropLayer(), centerPoint, (cellar?MapDropItemManager.TYPE_MONEY_SEREBRO:MapDropItemManager.TYPE_MONEY), moneyAdd, null, true);
        }
        if(expAdd > 0){
            MapDropItemManager.add(GameObjectManager.get().getCurrentDropLayer(), centerPoint, (cellar?MapDropItemManager.TYPE_EXP_ENLIGHT:MapDropItemManager.TYPE_EXP), expAdd, null, true);  
        }
        if(energyAdd > 0){
            MapDropItemManager.add(GameObjectManager.get().getCurrentDropLayer(),
                                   new Point((int)MapContainer.LAYER_TUTOR.getScaleCenterX(), (int)MapContainer.LAYER_TUTOR.getScaleCenterY()),
                                   (cellar?MapDropItemManager.TYPE_ENERGY_ENLIGHT:MapDropItemManager.TYPE_ENERGY),
                                   energyAdd, 
                                   null,
                                   true);
        }
        final ArrayList<InventoryData> invAdd = (ArrayList<InventoryData>)value.get( "artifacts_add" );
        MapDropItemManager.addInvAdded(invAdd, GameObjectManager.get().getCurrentDropLayer(), centerPoint, true, false );
        // Cleanup of quest records happens after every reward effect. An exception here is printed
        // and leaves those effects in place.
        try
        {
            QuestData questData = QuestData.QuestDataStorage.getInstance().getData(_userQuestData.questId);

            // Quests in group 60 clear the meeting flag and remove this user record from storage.
            if(questData.group_id == 60)
            {
                VisitBonus.COOL_MEETING_ACTIVATED = false;
                UserQuestData.UserQuestDataStorage.getInstance().removeObject(_userQuestData);
            }

            // Type 5 quests with bit 3 set in their flags remove the user records of every quest
            // in their group. For example, flags 9 give 9 & 8 = 8, so the group is cleared.
            if(questData.type == 5 && (questData.flags & (1 << 3)) != 0)
            {
                Collection<QuestData> group_quests = QuestData.QuestDataStorage.getInstance().listByIndex(QuestData.QuestDataStorage.INDEX_GROUP, questData.group_id);
                for(QuestData quest: group_quests)
                {
                    UserQuestData userQuestData = UserQuestData.UserQuestDataStorage.getInstance().itemByUniqueIndex(quest.id);
                    UserQuestData.UserQuestDataStorage.getInstance().removeObject(userQuestData);
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void buyingQuestGoal(QuestGoalData goalData)
    {
        // The price is compared with real money, not normal money. Too little opens the need-money
        // window and sends nothing to the server.
        if (goalData.finPrice > UserStorage.getRealMoney())
        {
            NeedMoneyWindow nmw = new NeedMoneyWindow(mContext, null);
            nmw.setCanceledOnTouchOutside(true);
            DialogManager.getInstance().showDialog(nmw, DialogManager.ShowPolicy.getDefaultTouchPolicy());
        }
        else
        {
            ArrayList<Integer> goal_ids = new ArrayList<Integer>();
            goal_ids.add(goalData.id);
            // Asks the server to finish just this goal. A result of 1 rebuilds the window so the
            // goal shows as done.
            HashMap<String, Object> out = QuestsCommands.quest_goals_fin(_userQuestData.questId, goal_ids);
            if (out != null)
            {
                if (out.containsKey("result") && ((Integer)out.get("result")) == 1)
                {
                    init(_userQuestData);
                }
            }
            // The real-money update event is sent whether the purchase succeeded or not.
            GameEvents.dispatchEvent(GameEvents.Events.UPDATE_REAL_MONEY);
        }
    }

    /**
     * A tutorial action closes the window through onClick, which does not use its view argument,
     * so null is passed.
     */
    public void onTutorialAction()
    {
        super.onTutorialAction();
        onClick(null);
    }

    /**
     * Each tutorial event is handled once: its listener is removed right after it runs.
     */
    public void onGameEvent(GameEvents.Events eventType)
    {
        Log.e("tutor", "QuestInfoWindow|eventType = "+eventType);
        if (eventType == GameEvents.Events.TRY_TO_UPDATE_TUTORIAL)
        {
            onTutorialStepUpdate(TutorialParams.Class.QuestInfoWindow);
            GameEvents.removeListener(GameEvents.Events.TRY_TO_UPDATE_TUTORIAL, this);
        }
        else if(eventType == GameEvents.Events.TRY_TO_VISIBLE_TUTORIAL)
        {
            onTutorialStepVisible();
            GameEvents.removeListener(GameEvents.Events.TRY_TO_VISIBLE_TUTORIAL, this);

        } else if (eventType == GameEvents.Events.TUTORIAL_ACTION)
        {
            onTutorialAction();
            GameEvents.removeListener(GameEvents.Events.TUTORIAL_ACTION, this);
        }
    }


    /**
     * Attached only to the scroll view, and only when the list has exactly one row.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // consume touches on the goal list so it does not scroll
        if( v.getId() == R.id.content)
        {
            return true;
        }
        return false;
    }

    /**
     * Leaves the button untouched when viewing another player's map or when no boss id is given.
     */
    private void initButtonTargetBoss(Integer bossId, Button collect)
    {
        if ( LiquidStorage.isOtherPlayer() || bossId == null )
        {
            return;
        }
        
        MapArtefactData mapArtefactData = MapArtefactData.MapArtefactStorage.get().getMapArtefactByBossId(bossId);
        
        if(mapArtefactData != null)
        {
	    	final int floor = mapArtefactData.floor_id;
	        switch(floor)
		        {
		        	case 3:
		        		{
		        			if (LiquidStorage.isOnCellarMap())
		        			{
		        			}
		        		}
		        		break;
		        	case 2:
		        		{
		        			if (LiquidStorage.isOnOutdoorMap())
		        			{
		        			}
		        		}
		        		break;
		        	default:
		        		{
		        			if (LiquidStorage.isOnFirstFloor())
		        			{
		        			}
		        		}
		        		break;
		        }
        }
    }
    
    /**
     * Shows a target button that closes the window and points an arrow at the room. A room with a
     * button on the current map always qualifies. Otherwise the room's map is worked out, and the
     * button is withheld only when the player is on that map and no portal leads to the room.
     */
    private void initButtonTargetRoom(Integer roomId, Button collect)
    {
        if ( LiquidStorage.isOtherPlayer() || roomId == null )
        {
            return;
        }

        RoomButton targetRoom = null;
        for (RoomButton roomButton : RoomButton.roomButtons)
        {
            // A room button matches on either its real id or its data id, since callers pass
            // either kind.
            if (roomButton.rd.realId == roomId.intValue() || roomButton.rd.id.intValue() == roomId.intValue())
            {
                targetRoom = roomButton;
                break;
            }
        }
        if (targetRoom == null)
        {
            RoomData roomData = RoomDataStorage.getRoomByRealId(roomId);
        	// For example, a cellar room seen from the cellar map needs a portal found by
        	// findRoomPortalById. The same room seen from another map gets the button with no
        	// portal check.
        	if (roomData.isCellarRoom())
        	{
        		if (LiquidStorage.isOnCellarMap())
        		{
                    if (MapArtefactData.MapArtefactStorage.findRoomPortalById(roomId) == null)
                    {
                        return;
                    }
        		}
			}
        	else
        	{
        		// Floor 2 rooms are checked against the outdoor map. Every other floor is checked
        		// against the first floor.
        		if (roomData.floor_id == 2)
        		{
        			if (LiquidStorage.isOnOutdoorMap())
	        		{
                        if (MapArtefactData.MapArtefactStorage.findRoomPortalById(roomId) == null)
                        {
                            return;
                        }
	        		}
        		}
            	else
            	{
            		if (LiquidStorage.isOnFirstFloor())
            		{
                        if (MapArtefactData.MapArtefactStorage.findRoomPortalById(roomId) == null)
                        {
                            return;
                        }
            		}
            	}
			}
        }

    	collect.setVisibility(View.VISIBLE);
        collect.setText(Lang.text("quest.target"));
        collect.setTypeface(MapActivity.fgMediumCond);
        collect.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18);
        collect.setPadding(0, -5, 0, 0);
        collect.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Dismissing first frees the map, so the arrow is visible once it is shown.
                dismiss();

                QuestHintManager.get().showArrowOnRoom(roomId);
            }
        });
    }

    /**
     * The button appears only when a matching monster exists on the map, looked up by type id or
     * by monster id according to byMonsterType. Clicking it closes the window and shows the
     * matching hint.
     */
    private void initButtonTargetMonster(final Integer id, final boolean byMonsterType, Button collect)
    {
        if(id== null || LiquidStorage.isOtherPlayer()  )
        {
            return;
        }

        if (byMonsterType){
            MapMonster mapMonster = MonsterStorage.gatMapMonsterByType(id);
            if(mapMonster == null) return;
        } else {
            MapMonster mapMonster = MonsterStorage.gatMapMonsterById(id);
            if(mapMonster == null) return;
        }
        collect.setVisibility(View.VISIBLE);
        collect.setText(Lang.text("quest.target"));
        collect.setTypeface(MapActivity.fgMediumCond);
        collect.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18);
        collect.setPadding(0, -5, 0, 0);
        collect.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
                if ( byMonsterType )
                    QuestHintManager.get().showMonsterHintByTypeId(id);
                else
                    QuestHintManager.get().showMonsterHintById(id);
            }
        });

    }

}
