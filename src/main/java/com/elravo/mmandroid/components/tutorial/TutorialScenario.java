/*
 * Builds the ordered step lists for each guided tutorial and returns one of them for a given
 * scenario. getScenario maps a SCENARIO value to one of six static lists, running that scenario's
 * builder before returning the list. Each builder appends TutorStep objects that carry a window
 * type, an integer, the UI targets with their arrows, the speaking character, a bubble position
 * and localized texts. Bubble positions come from TutorialParams.locations, or from
 * TutorialParams.fullHDlocations when LiquidStorage reports a full HD screen. Button callbacks do
 * one of three things: fire a next-step event to the map or room activity, remove the current
 * step's view, or stop the tutorial through the TutorialManager singleton.
 */
package com.elravo.mmandroid.components.tutorial;

import static com.elravo.mmandroid.data.events.GameEvents.Events.TUTORIAL_NEXT_STEP_MAP;
import static com.elravo.mmandroid.data.events.GameEvents.Events.TUTORIAL_NEXT_STEP_ROOM;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.OpenRoomCommand;
import com.elravo.mmandroid.components.MessageBox;
import com.elravo.mmandroid.components.tutorial.TutorBubbleView.OnTutorBubbleButtonClickListener;
import com.elravo.mmandroid.components.tutorial.TutorialParams.Arrow;
import com.elravo.mmandroid.components.tutorial.TutorialParams.Class;
import com.elravo.mmandroid.components.tutorial.TutorialParams.Location;
import com.elravo.mmandroid.components.tutorial.TutorialParams.Npc;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.QuestData;
import com.elravo.mmandroid.data.UserQuestData;
import com.elravo.mmandroid.data.events.GameEvents;

import java.util.ArrayList;

/**
 * Each instance holds only the count field. The step lists are static, so a list built through one
 * instance is the same list every other instance gets back.
 */
public class TutorialScenario
{
    /**
     * Each constant selects one list and one builder in getScenario; their declaration order has
     * no effect here.
     */
    public static enum SCENARIO {
        START, EXPEDITION, OUTDOOR, CELLAR, IMP, BOSS_WALL;
    }

    /**
     * Within each list, the order of the add calls in the builder is the order of the steps.
     * getScenario returns the list object itself rather than a copy, so anything a caller changes
     * in it is seen by later callers.
     */
    private static ArrayList<TutorStep> START_TUTORIAL = new ArrayList<TutorStep>();
    private static ArrayList<TutorStep> EXPEDITION_TUTORIAL = new ArrayList<TutorStep>();
    private static ArrayList<TutorStep> OUTDOOR_TUTORIAL = new ArrayList<TutorStep>();
    private static ArrayList<TutorStep> CELLAR_TUTORIAL = new ArrayList<TutorStep>();
    private static ArrayList<TutorStep> IMP_TUTORIAL = new ArrayList<TutorStep>();
    private static ArrayList<TutorStep> BOSS_WALL_TUTORIAL = new ArrayList<TutorStep>();

    /**
     * This array is public and mutable. Apart from 0, each entry (9, 11, 12, 14 and 18) equals the
     * integer passed second to one of the steps in initStartScenario.
     */
    public static int[] start_checkpoints = { 0, 9, 11, 12, 14, 18 };
    /**
     * Apart from 0, each entry equals the integer of a start step. Of the start integers 8 through
     * 18, only 9 and 16 are missing from this array.
     */
    public static int[] start_wnd_focus_blocked = { 0, 8, 10, 11, 12, 13, 14, 15, 17, 18 };

    public int count = 17;

    /**
     * Runs the chosen scenario's builder first, so the list is filled before the caller receives
     * it. Passing null throws a NullPointerException at the switch, because a switch on an enum
     * reads the constant's ordinal.
     */
    public ArrayList<TutorStep> getScenario(SCENARIO scenario)
    {
        ArrayList<TutorStep> scenario_tutorial = null;

        // Each case calls its builder first and then picks the matching static list; the break
        // keeps control from falling into the next scenario's builder.
        switch (scenario)
        {
            case START:
                initStartScenario();
                scenario_tutorial = START_TUTORIAL;
            break;

            case EXPEDITION:
                initExpeditionScenario();
                scenario_tutorial = EXPEDITION_TUTORIAL;
            break;

            case OUTDOOR:
                initOutdoorScenario();
                scenario_tutorial = OUTDOOR_TUTORIAL;
            break;

            case CELLAR:
                initCellarScenario();
                scenario_tutorial = CELLAR_TUTORIAL;
            break;
            
            case IMP:
            	initImpScenario();
            	scenario_tutorial = IMP_TUTORIAL;
            break;
            
            case BOSS_WALL:
            	initBossWallScenario();
            	scenario_tutorial = BOSS_WALL_TUTORIAL;
            break;

            // Reached only by a constant that has no case above. It returns the start list as it
            // stands, without calling initStartScenario.
            default:
                scenario_tutorial = START_TUTORIAL;
        }

        // The return value is never null for a non-null argument, since every branch assigns one
        // of the static lists, each created when it is declared.
        return scenario_tutorial;
    }

    /**
     * Builds the eighteen start steps, whose integers run from 1 to 18 in the order they are
     * added, all voiced by Npc.CATHERINE. The steps move between AndEngineLayoutActivity and
     * window types such as OpenRoomWindow, FinishRoomWindow, LevelUpDialog, UnlockRoomWindow and
     * QuestInfoWindow.
     */
    private void initStartScenario()
    {
        // This screen check chooses the position table; from here on, locations[n] indexes
        // whichever table was chosen, normal or full HD.
        boolean hdpPhone = LiquidStorage.isFullHD();
        Location[] locations = TutorialParams.locations;

        if (hdpPhone)
            locations = TutorialParams.fullHDlocations;

        // Step 1 has no target and shows a button labelled with the andr_tutor.btn text. Pressing
        // it registers the map activity for TUTORIAL_NEXT_STEP_MAP and then fires that event.
        START_TUTORIAL.add(
                new TutorStep(
                        Class.AndEngineLayoutActivity,
                        1,
                        new int[] {Tutor.NONE_TARGET},
                        new Arrow[] {Arrow.DOWN},
                        Npc.CATHERINE,
                        locations[1],
                        Lang.text("andr_tutor.rep1"), Lang.text("andr_tutor.btn"), new OnTutorBubbleButtonClickListener() {
                            @Override
                            public void onTutorBubbleButtonClick() {
                                // The map activity is registered before the dispatch so that it is
                                // already subscribed when the event goes out. Swapping the two
                                // lines could fire the event before this activity is listening.
                                GameEvents.addListener(TUTORIAL_NEXT_STEP_MAP, LiquidStorage.getMapActivity());
                                GameEvents.dispatchEvent(TUTORIAL_NEXT_STEP_MAP);
                            }
                        }));

        // Step 2 points down at target 1. It passes null for both the button text and the
        // listener, so its bubble has no callback of its own.
        START_TUTORIAL.add(
                new TutorStep(
                        Class.AndEngineLayoutActivity,
                        2,
                        new int[] {1},
                        new Arrow[] {Arrow.DOWN},
                        Npc.CATHERINE,
                        locations[1],
                        Lang.text("andr_tutor.rep2"), null, null));

        // The screen type affects the position twice here. On full HD, locations already refers to
        // fullHDlocations, so the ternary reads fullHDlocations[6]; otherwise it reads
        // locations[1] of the normal table.
        START_TUTORIAL.add(
                new TutorStep(
                        Class.OpenRoomWindow,
                        3,
                        new int[] {R.id.to_explore_bttn},
                        new Arrow[] {Arrow.DOWN},
                        Npc.CATHERINE,
                        LiquidStorage.isFullHD()?locations[6]:locations[1],
                        Lang.text("andr_tutor.rep3"), null, null));

        // Step 4 is the only start step with two targets, and its two arrows are listed in the
        // same order: the find list gets Arrow.RIGHT and the first room item gets Arrow.DOWN.
        // Every other step in this class pairs one target with one arrow.
        START_TUTORIAL.add(
                new TutorStep(
                        Class.AndEngineLayoutActivity,
                        4,
                        new int[] {Tutor.ROOM_ITEM_FIND_LIST_ID, Tutor.ROOM_ITEM_FIRST_ID},
                        new Arrow[] {Arrow.RIGHT, Arrow.DOWN},
                        Npc.CATHERINE,
                        locations[5],
                        Lang.text("andr_tutor.rep4"), null, new OnTutorBubbleButtonClickListener() {
                            @Override
                            public void onTutorBubbleButtonClick() {
                                // Room steps fire TUTORIAL_NEXT_STEP_ROOM and register
                                // LiquidStorage.getActivity() instead of the map activity, so the
                                // event reaches whichever activity that call returns when the
                                // button is pressed.
                                GameEvents.addListener(TUTORIAL_NEXT_STEP_ROOM, LiquidStorage.getActivity());
                                GameEvents.dispatchEvent(TUTORIAL_NEXT_STEP_ROOM);
                            }
                        }));

        // Step 5 points left at Tutor.INSTUMENT_LIST_ID, places the bubble at locations[1], and
        // moves on with the same room event as step 4.
        START_TUTORIAL.add(
                new TutorStep(
                        Class.AndEngineLayoutActivity,
                        5,
                        new int[] {Tutor.INSTUMENT_LIST_ID},
                        new Arrow[] {Arrow.LEFT},
                        Npc.CATHERINE,
                        locations[1],
                        Lang.text("andr_tutor.rep5"), null, new OnTutorBubbleButtonClickListener() {
                            @Override
                            public void onTutorBubbleButtonClick() {
                                GameEvents.addListener(TUTORIAL_NEXT_STEP_ROOM, LiquidStorage.getActivity());
                                GameEvents.dispatchEvent(TUTORIAL_NEXT_STEP_ROOM);
                            }
                        }));

        // Step 6 points down at the second room item, places the bubble at locations[2], and moves
        // on through the room event.
        START_TUTORIAL.add(
                new TutorStep(
                        Class.AndEngineLayoutActivity,
                        6,
                        new int[] {Tutor.ROOM_ITEM_SECOND_ID},
                        new Arrow[] {Arrow.DOWN},
                        Npc.CATHERINE,
                        locations[2],
                        Lang.text("andr_tutor.rep6"), null, new OnTutorBubbleButtonClickListener() {
                            @Override
                            public void onTutorBubbleButtonClick() {
                                GameEvents.addListener(TUTORIAL_NEXT_STEP_ROOM, LiquidStorage.getActivity());
                                GameEvents.dispatchEvent(TUTORIAL_NEXT_STEP_ROOM);
                            }
                        }));

        // Step 7 has no target. Its callback only removes the current step's tutorial view and
        // fires no event, so this step does not itself request the next one.
        START_TUTORIAL.add(
                new TutorStep(
                        Class.AndEngineLayoutActivity,
                        7,
                        new int[] {Tutor.NONE_TARGET},
                        new Arrow[] {Arrow.DOWN},
                        Npc.CATHERINE,
                        locations[1],
                        Lang.text("andr_tutor.rep7"), null, new OnTutorBubbleButtonClickListener() {
                            @Override
                            public void onTutorBubbleButtonClick() {
                                // getCurrentStep() is evaluated when the button is clicked, so the
                                // view removed belongs to whichever step TutorialManager holds as
                                // current at that moment.
                                TutorialManager.getInstance().getCurrentStep().removeTutorailView();
                            }
                        }));

        // Step 8 points up at FinishRoomWindow's cancel button. Its callback removes the view in
        // the same way as step 7.
        START_TUTORIAL.add(
                new TutorStep(
                        Class.FinishRoomWindow,
                        8,
                        new int[] {R.id.cancel_bttn},
                        new Arrow[] {Arrow.UP},
                        Npc.CATHERINE,
                        LiquidStorage.isFullHD()?locations[6]:locations[1],
                        Lang.text("andr_tutor.rep8"), null, new OnTutorBubbleButtonClickListener() {
                            @Override
                            public void onTutorBubbleButtonClick() {
                                TutorialManager.getInstance().getCurrentStep().removeTutorailView();
                            }
                        }));

        // Step 9 points down at LevelUpDialog's share button and moves on through the map event.
        // Its integer, 9, appears in start_checkpoints but not in start_wnd_focus_blocked.
        START_TUTORIAL.add(
                new TutorStep(
                        Class.LevelUpDialog,
                        9,
                        new int[] {R.id.btn_share},
                        new Arrow[] {Arrow.DOWN},
                        Npc.CATHERINE,
                        LiquidStorage.isFullHD()?locations[6]:locations[1],
                        Lang.text("andr_tutor.rep9"), null, new OnTutorBubbleButtonClickListener() {
                            @Override
                            public void onTutorBubbleButtonClick() {
                                GameEvents.addListener(TUTORIAL_NEXT_STEP_MAP, LiquidStorage.getMapActivity());
                                GameEvents.dispatchEvent(TUTORIAL_NEXT_STEP_MAP);
                            }
                        }));

        // Step 10 targets the literal id 755 rather than an R.id or Tutor constant; step 15 uses
        // the same id. Neither step has a callback.
        START_TUTORIAL.add(
                new TutorStep(
                        Class.AndEngineLayoutActivity,
                        10,
                        new int[] {755},
                        new Arrow[] {Arrow.DOWN},
                        Npc.CATHERINE,
                        locations[2],
                        Lang.text("andr_tutor.rep10"), null, null));

        // Step 11 points up at UnlockRoomWindow's user_items2_button and uses the 7-or-2 position
        // pair: fullHDlocations[7] on full HD, locations[2] otherwise.
        START_TUTORIAL.add(
                new TutorStep(
                        Class.UnlockRoomWindow,
                        11,
                        new int[] {R.id.user_items2_button},
                        new Arrow[] {Arrow.UP},
                        Npc.CATHERINE,
                        LiquidStorage.isFullHD()?locations[7]:locations[2],
                        Lang.text("andr_tutor.rep11"), null, new OnTutorBubbleButtonClickListener() {
                            @Override
                            public void onTutorBubbleButtonClick() {
                                GameEvents.addListener(TUTORIAL_NEXT_STEP_MAP, LiquidStorage.getMapActivity());
                                GameEvents.dispatchEvent(TUTORIAL_NEXT_STEP_MAP);
                            }
                        }));

        // Step 12 follows the same pattern as step 1: no target, an andr_tutor.btn button, and a
        // map event on click. Unlike step 1, its arrow is Arrow.UP.
        START_TUTORIAL.add(
                new TutorStep(
                        Class.AndEngineLayoutActivity,
                        12,
                        new int[] {Tutor.NONE_TARGET},
                        new Arrow[] {Arrow.UP},
                        Npc.CATHERINE,
                        locations[1],
                        Lang.text("andr_tutor.rep11_2"), Lang.text("andr_tutor.btn"), new OnTutorBubbleButtonClickListener() {
                            @Override
                            public void onTutorBubbleButtonClick() {
                                GameEvents.addListener(TUTORIAL_NEXT_STEP_MAP, LiquidStorage.getMapActivity());
                                GameEvents.dispatchEvent(TUTORIAL_NEXT_STEP_MAP);
                            }
                        }));

        // Step 13 points left at Tutor.QUEST_ITEM_ID with no callback; CELLAR_TUTORIAL reuses this
        // exact target, arrow and integer.
        START_TUTORIAL.add(
                new TutorStep(
                        Class.AndEngineLayoutActivity,
                        13,
                        new int[] {Tutor.QUEST_ITEM_ID},
                        new Arrow[] {Arrow.LEFT},
                        Npc.CATHERINE,
                        locations[2],
                        Lang.text("andr_tutor.rep12"), null, null));

        // Step 14 points down at QuestInfoWindow's ok_button and moves on through the map event
        // when the bubble is clicked.
        START_TUTORIAL.add(
                new TutorStep(
                        Class.QuestInfoWindow,
                        14,
                        new int[] {R.id.ok_button},
                        new Arrow[] {Arrow.DOWN},
                        Npc.CATHERINE,
                        LiquidStorage.isFullHD()?locations[7]:locations[2],
                        Lang.text("andr_tutor.rep13"), null, new OnTutorBubbleButtonClickListener() {
                            @Override
                            public void onTutorBubbleButtonClick() {
                                GameEvents.addListener(TUTORIAL_NEXT_STEP_MAP, LiquidStorage.getMapActivity());
                                GameEvents.dispatchEvent(TUTORIAL_NEXT_STEP_MAP);
                            }
                        }));

        // Step 15 points at the same literal id as step 10, with its own text, andr_tutor.rep14.
        START_TUTORIAL.add(
                new TutorStep(
                        Class.AndEngineLayoutActivity,
                        15,
                        new int[] {755},
                        new Arrow[] {Arrow.DOWN},
                        Npc.CATHERINE,
                        locations[2],
                        Lang.text("andr_tutor.rep14"), null, null));

        // Step 16 has the same window, target and position pair as step 3, but on click it removes
        // its view instead of having no callback.
        START_TUTORIAL.add(
                new TutorStep(
                        Class.OpenRoomWindow,
                        16,
                        new int[] {R.id.to_explore_bttn},
                        new Arrow[] {Arrow.DOWN},
                        Npc.CATHERINE,
                        LiquidStorage.isFullHD()?locations[6]:locations[1],
                        Lang.text("andr_tutor.rep15"), null, new OnTutorBubbleButtonClickListener() {
                            @Override
                            public void onTutorBubbleButtonClick() {
                                TutorialManager.getInstance().getCurrentStep().removeTutorailView();
                            }
                        }));

        // Step 17 also targets QuestInfoWindow's ok_button, but with an up arrow instead of step
        // 14's down arrow.
        START_TUTORIAL.add(
                new TutorStep(
                        Class.QuestInfoWindow,
                        17,
                        new int[] {R.id.ok_button},
                        new Arrow[] {Arrow.UP},
                        Npc.CATHERINE,
                        LiquidStorage.isFullHD()?locations[7]:locations[2],
                        Lang.text("andr_tutor.rep17"), null, new OnTutorBubbleButtonClickListener() {
                            @Override
                            public void onTutorBubbleButtonClick() {
                                GameEvents.addListener(TUTORIAL_NEXT_STEP_MAP, LiquidStorage.getMapActivity());
                                GameEvents.dispatchEvent(TUTORIAL_NEXT_STEP_MAP);
                            }
                        }));

        // Step 18 is the last start step. It has no target, and its button uses the
        // andr_tutor.btn_end text.
        START_TUTORIAL.add(
                new TutorStep(
                        Class.AndEngineLayoutActivity,
                        18,
                        new int[] {Tutor.NONE_TARGET},
                        new Arrow[] {Arrow.DOWN},
                        Npc.CATHERINE,
                        locations[2],
                        Lang.text("andr_tutor.rep18"), Lang.text("andr_tutor.btn_end"), new OnTutorBubbleButtonClickListener() {
                            @Override
                            public void onTutorBubbleButtonClick() {
                                // This stops the tutorial through the singleton and fires no
                                // next-step event.
                                TutorialManager.getInstance().stopTutorial();
                            }
                        }));
    }

    private void initExpeditionScenario()
    {
    }

    /**
     * The isEmpty guard means the body runs only while the list is empty. Later calls return the
     * already filled list, so the screen type and the Lang.text strings are the ones captured on
     * the first build.
     */
    private void initOutdoorScenario()
    {
        if (OUTDOOR_TUTORIAL.isEmpty())
        {
            boolean hdpPhone = LiquidStorage.isFullHD();
            Location[] locations = TutorialParams.locations;

            if (hdpPhone)
                locations = TutorialParams.fullHDlocations;

            // Both outdoor steps pass 20 as their integer. This first one points down at
            // elevator_button3 and has no callback.
            OUTDOOR_TUTORIAL.add(
                    new TutorStep(
                            Class.AndEngineLayoutActivity,
                            20,
                            new int[] {R.id.elevator_button3},
                            new Arrow[] {Arrow.DOWN},
                            Npc.CATHERINE,
                            locations[1],
                            Lang.text("andr_tutor.2.rep1"), null, null));

            // The second outdoor step has no target and ends the tutorial from its btn_end button,
            // just as the last start step does.
            OUTDOOR_TUTORIAL.add(
                    new TutorStep(
                            Class.AndEngineLayoutActivity,
                            20,
                            new int[] {Tutor.NONE_TARGET},
                            new Arrow[] {Arrow.DOWN},
                            Npc.CATHERINE,
                            locations[2],
                            Lang.text("andr_tutor.2.rep2"), Lang.text("andr_tutor.btn_end"), new OnTutorBubbleButtonClickListener() {
                                @Override
                                public void onTutorBubbleButtonClick() {
                                    TutorialManager.getInstance().stopTutorial();
                                }
                            }));
        }
    }

    /**
     * Every cellar step is voiced by Npc.ALCHIMIST and uses a_tutor.3 text keys. The steps reuse
     * the start integers 1, 7, 8, 13, 14 and 18 alongside 31 to 34, and 14 and 31 each appear
     * twice.
     */
    private void initCellarScenario()
    {
        if (CELLAR_TUTORIAL.isEmpty())
        {
            boolean hdpPhone = LiquidStorage.isFullHD();
            Location[] locations = TutorialParams.locations;

            if (hdpPhone)
                locations = TutorialParams.fullHDlocations;

            // The first cellar step's button does three things in order: it closes the room, makes
            // sure the inventory holds the item, and fires the map event.
            CELLAR_TUTORIAL.add(
                    new TutorStep(
                            Class.AndEngineLayoutActivity,
                            1,
                            new int[] {Tutor.NONE_TARGET},
                            new Arrow[] {Arrow.DOWN},
                            Npc.ALCHIMIST,
                            locations[1],
                            Lang.text("a_tutor.3.rep1"), Lang.text("andr_tutor.btn"), new OnTutorBubbleButtonClickListener() {
                        @Override
                        public void onTutorBubbleButtonClick() 
                        {
                        	// If closing the room or adding the item throws, the stack trace is
                        	// printed and the exception text is shown with MessageBox.showMessage.
                        	// Execution then continues to the dispatch below.
                        	try
							{
								// closeRoom runs before the inventory check. If it throws, the
								// rest of the try block is skipped and the item is not added.
								OpenRoomCommand.closeRoom();
								
								// Give the user item 10060 if the inventory doesn't have it yet
								if(InventoryStorage.getItem(10060) == null)
								{
									InventoryStorage.addItem(10060, 1, true);
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
								MessageBox.showMessage(e.toString());
							}

                            // These two calls sit outside the try, so the map event is fired
                            // whether or not the block above threw.
                            GameEvents.addListener(TUTORIAL_NEXT_STEP_MAP, LiquidStorage.getMapActivity());
                            GameEvents.dispatchEvent(TUTORIAL_NEXT_STEP_MAP);
                        }
                    }));

            // This step repeats start step 13's quest item target and left arrow, with cellar
            // text.
            CELLAR_TUTORIAL.add(
                    new TutorStep(
                            Class.AndEngineLayoutActivity,
                            13,
                            new int[] {Tutor.QUEST_ITEM_ID},
                            new Arrow[] {Arrow.LEFT},
                            Npc.ALCHIMIST,
                            locations[2],
                            Lang.text("a_tutor.3.rep2"), null, null));
           
            // This step repeats start step 14 on QuestInfoWindow, including its map event on
            // click.
            CELLAR_TUTORIAL.add(
                    new TutorStep(
                            Class.QuestInfoWindow,
                            14,
                            new int[] {R.id.ok_button},
                            new Arrow[] {Arrow.DOWN},
                            Npc.ALCHIMIST,
                            LiquidStorage.isFullHD()?locations[7]:locations[2],
                            Lang.text("a_tutor.3.rep3"), null, new OnTutorBubbleButtonClickListener() {
                        @Override
                        public void onTutorBubbleButtonClick() {
                            GameEvents.addListener(TUTORIAL_NEXT_STEP_MAP, LiquidStorage.getMapActivity());
                            GameEvents.dispatchEvent(TUTORIAL_NEXT_STEP_MAP);
                        }
                    }));

            // This step and the one added after UnlockRoomWindow both pass 31 and point down at
            // the literal id 792; only their text keys differ, rep4 and rep5.1.
            CELLAR_TUTORIAL.add(
                    new TutorStep(
                            Class.AndEngineLayoutActivity,
                            31,
                            new int[] {792},
                            new Arrow[] {Arrow.DOWN},
                            Npc.ALCHIMIST,
                            locations[2],
                            Lang.text("a_tutor.3.rep4"), null, null));

            // Step 33 points up at UnlockRoomWindow's user_items2_button, with the same position
            // pair and map event as start step 11.
            CELLAR_TUTORIAL.add(
                    new TutorStep(
                            Class.UnlockRoomWindow,
                            33,
                            new int[] {R.id.user_items2_button},
                            new Arrow[] {Arrow.UP},
                            Npc.ALCHIMIST,
                            LiquidStorage.isFullHD()?locations[7]:locations[2],
                            Lang.text("a_tutor.3.rep5"), null, new OnTutorBubbleButtonClickListener() {
                        @Override
                        public void onTutorBubbleButtonClick() {
                            GameEvents.addListener(TUTORIAL_NEXT_STEP_MAP, LiquidStorage.getMapActivity());
                            GameEvents.dispatchEvent(TUTORIAL_NEXT_STEP_MAP);
                        }
                    }));

            CELLAR_TUTORIAL.add(
                    new TutorStep(
                            Class.AndEngineLayoutActivity,
                            31,
                            new int[] {792},
                            new Arrow[] {Arrow.DOWN},
                            Npc.ALCHIMIST,
                            locations[2],
                            Lang.text("a_tutor.3.rep5.1"), null, null));
            
            // Step 32 points down at OpenRoomWindow's to_explore_bttn; on click it removes the
            // current view rather than firing an event.
            CELLAR_TUTORIAL.add(
                    new TutorStep(
                            Class.OpenRoomWindow,
                            32,
                            new int[] {R.id.to_explore_bttn},
                            new Arrow[] {Arrow.DOWN},
                            Npc.ALCHIMIST,
                            LiquidStorage.isFullHD()?locations[6]:locations[1],
                            Lang.text("a_tutor.3.rep6"), null, new OnTutorBubbleButtonClickListener() {
                        @Override
                        public void onTutorBubbleButtonClick() {
                            TutorialManager.getInstance().getCurrentStep().removeTutorailView();
                        }
                    }));

            // Step 34 points left at the instrument list and moves on through the room event,
            // registering LiquidStorage.getActivity(), as start step 5 does.
            CELLAR_TUTORIAL.add(
                    new TutorStep(
                            Class.AndEngineLayoutActivity,
                            34,
                            new int[] {Tutor.INSTUMENT_LIST_ID},
                            new Arrow[] {Arrow.LEFT},
                            Npc.ALCHIMIST,
                            locations[1],
                            Lang.text("a_tutor.3.rep7"), null, new OnTutorBubbleButtonClickListener() {
                        @Override
                        public void onTutorBubbleButtonClick() {
                            GameEvents.addListener(TUTORIAL_NEXT_STEP_ROOM, LiquidStorage.getActivity());
                            GameEvents.dispatchEvent(TUTORIAL_NEXT_STEP_ROOM);
                        }
                    }));
           
            // This step reuses integer 7 and start step 7's view-removing callback.
            CELLAR_TUTORIAL.add(
                    new TutorStep(
                            Class.AndEngineLayoutActivity,
                            7,
                            new int[] {Tutor.NONE_TARGET},
                            new Arrow[] {Arrow.DOWN},
                            Npc.ALCHIMIST,
                            locations[1],
                            Lang.text("a_tutor.3.rep8"), null, new OnTutorBubbleButtonClickListener() {
                        @Override
                        public void onTutorBubbleButtonClick() {
                            TutorialManager.getInstance().getCurrentStep().removeTutorailView();
                        }
                    }));

            // This step reuses integer 8 and start step 8's FinishRoomWindow cancel target.
            CELLAR_TUTORIAL.add(
                    new TutorStep(
                            Class.FinishRoomWindow,
                            8,
                            new int[] {R.id.cancel_bttn},
                            new Arrow[] {Arrow.UP},
                            Npc.ALCHIMIST,
                            LiquidStorage.isFullHD()?locations[6]:locations[1],
                            Lang.text("a_tutor.3.rep9"), null, new OnTutorBubbleButtonClickListener() {
                        @Override
                        public void onTutorBubbleButtonClick() {
                            TutorialManager.getInstance().getCurrentStep().removeTutorailView();
                        }
                    }));
             
            // This is the second QuestInfoWindow step with integer 14 in this list; it carries its
            // own text, rep11.
            CELLAR_TUTORIAL.add(
                    new TutorStep(
                            Class.QuestInfoWindow,
                            14,
                            new int[] {R.id.ok_button},
                            new Arrow[] {Arrow.DOWN},
                            Npc.ALCHIMIST,
                            LiquidStorage.isFullHD()?locations[7]:locations[2],
                            Lang.text("a_tutor.3.rep11"), null, new OnTutorBubbleButtonClickListener() {
                        @Override
                        public void onTutorBubbleButtonClick() {
                            GameEvents.addListener(TUTORIAL_NEXT_STEP_MAP, LiquidStorage.getMapActivity());
                            GameEvents.dispatchEvent(TUTORIAL_NEXT_STEP_MAP);
                        }
                    }));
            
            // The last cellar step ends the tutorial from its btn_end button.
            CELLAR_TUTORIAL.add(
                    new TutorStep(
                            Class.AndEngineLayoutActivity,
                            18,
                            new int[] {Tutor.NONE_TARGET},
                            new Arrow[] {Arrow.DOWN},
                            Npc.ALCHIMIST,
                            locations[2],
                            Lang.text("a_tutor.3.rep12"), Lang.text("andr_tutor.btn_end"), new OnTutorBubbleButtonClickListener() {
                        @Override
                        public void onTutorBubbleButtonClick() {
                            TutorialManager.getInstance().stopTutorial();
                        }
                    }));
        }
    }
    
    /**
     * All imp steps are voiced by Npc.IMP. The first five are added unconditionally, a quest step
     * is added only when a condition holds, and a closing step comes last.
     */
    private void initImpScenario()
    {
        if (IMP_TUTORIAL.isEmpty())
        {
            boolean hdpPhone = LiquidStorage.isFullHD();
            Location[] locations = TutorialParams.locations;

            if (hdpPhone)
                locations = TutorialParams.fullHDlocations;

            // Step 41 points up at touch_inventory and has no callback.
            IMP_TUTORIAL.add(
                    new TutorStep(
                            Class.AndEngineLayoutActivity,
                            41,
                            new int[] {R.id.touch_inventory},
                            new Arrow[] {Arrow.UP},
                            Npc.IMP,
                            locations[1],
                            Lang.text("imp_tutor.rep1"), null, null));

            // Step 42 points up at InventoryWindow's item_slider and uses the 6-or-1 position
            // pair.
            IMP_TUTORIAL.add(
                    new TutorStep(
                    		Class.InventoryWindow,
                    		42,
                            new int[] {R.id.item_slider},
                            new Arrow[] {Arrow.UP},
                            Npc.IMP,
                            LiquidStorage.isFullHD()?locations[6]:locations[1],
                            Lang.text("imp_tutor.rep2"), null, null));
            
            // Steps 43, 44 and 45 all point down at Tutor.IMP1. They differ in text, and step 45
            // places its bubble at locations[5] instead of locations[2].
            IMP_TUTORIAL.add(
                    new TutorStep(
                            Class.AndEngineLayoutActivity,
                            43,
                            new int[] {Tutor.IMP1},
                            new Arrow[] {Arrow.DOWN},
                            Npc.IMP,
                            locations[2],
                            Lang.text("imp_tutor.rep3"), null, null));
            
            IMP_TUTORIAL.add(
                    new TutorStep(
                            Class.AndEngineLayoutActivity,
                            44,
                            new int[] {Tutor.IMP1},
                            new Arrow[] {Arrow.DOWN},
                            Npc.IMP,
                            locations[2],
                            Lang.text("imp_tutor.rep4"), null, null));
            
           
            IMP_TUTORIAL.add(
                    new TutorStep(
                            Class.AndEngineLayoutActivity,
                            45,
                            new int[] {Tutor.IMP1},
                            new Arrow[] {Arrow.DOWN},
                            Npc.IMP,
                            locations[5],
                            Lang.text("imp_tutor.rep5"), null, null));
            
            // Looks up the quest record with unique index 2154 at build time. Because the list is
            // built only while it is empty, the result of this lookup holds for every later
            // getScenario(IMP) call.
            UserQuestData questData = UserQuestData.UserQuestDataStorage.getInstance().itemByUniqueIndex(2154);
            
            // The QuestInfoWindow step is added only when the record exists and its status is not
            // QuestData.QUEST_STATUS_FIN. A missing record or a finished quest skips it, leaving
            // six imp steps instead of seven.
            if (questData != null && questData.status != QuestData.QUEST_STATUS_FIN)
            {
	            // This step reads the hdpPhone flag taken at the top of the builder rather than
	            // calling LiquidStorage.isFullHD() again, so it picks fullHDlocations[7] or
	            // locations[2].
	            IMP_TUTORIAL.add(
	                    new TutorStep(
	                            Class.QuestInfoWindow,
	                            14,
	                            new int[] {R.id.ok_button},
	                            new Arrow[] {Arrow.DOWN},
	                            Npc.IMP,
	                            hdpPhone?locations[7]:locations[2],
	                            Lang.text("imp_tutor.rep6"), null, new OnTutorBubbleButtonClickListener() {
			                        @Override
			                        public void onTutorBubbleButtonClick() {
			                            GameEvents.addListener(TUTORIAL_NEXT_STEP_MAP, LiquidStorage.getMapActivity());
			                            GameEvents.dispatchEvent(TUTORIAL_NEXT_STEP_MAP);
			                        }
			                }));
            }
           
            // The last imp step has no target and stops the tutorial from its btn_end button.
            IMP_TUTORIAL.add(
                    new TutorStep(
                            Class.AndEngineLayoutActivity,
                            18,
                            new int[] {Tutor.NONE_TARGET},
                            new Arrow[] {Arrow.DOWN},
                            Npc.IMP,
                            locations[2],
                            Lang.text("imp_tutor.rep7"), Lang.text("andr_tutor.btn_end"), new OnTutorBubbleButtonClickListener() {
                                @Override
                                public void onTutorBubbleButtonClick() {
                                    TutorialManager.getInstance().stopTutorial();
                                }
                            }));
        }
    }
    
    /**
     * Every boss wall step belongs to BossBattleWindow and is voiced by Npc.CATHERINE. Only the
     * last step has a listener; the other steps pass null for their callback.
     */
    private void initBossWallScenario()
    {
        if (BOSS_WALL_TUTORIAL.isEmpty())
        {
            boolean hdpPhone = LiquidStorage.isFullHD();
            Location[] locations = TutorialParams.locations;

            if (hdpPhone)
                locations = TutorialParams.fullHDlocations;

            // The first four steps choose Location constants directly instead of indexing the
            // table. Here, full HD gets LEFT_BOTTOM_HD_DIALOG and other screens get RIGHT_BOTTOM.
            BOSS_WALL_TUTORIAL.add(
                    new TutorStep(
                    		Class.BossBattleWindow,
                    		51,
                            new int[] {R.id.boss_weapon_action},
                            new Arrow[] {Arrow.UP},
                            Npc.CATHERINE,
                            LiquidStorage.isFullHD()?Location.LEFT_BOTTOM_HD_DIALOG:Location.RIGHT_BOTTOM,
                            Lang.text("wallboss_tutor.rep0"), null, null));
            
            // Step 52 points up at boss_team_btn. Its position is LEFT_MIDDLE_HD_DIALOG on full
            // HD, RIGHT_MIDDLE otherwise.
            BOSS_WALL_TUTORIAL.add(
                    new TutorStep(
                    		Class.BossBattleWindow,
                    		52,
                            new int[] {R.id.boss_team_btn},
                            new Arrow[] {Arrow.UP},
                            Npc.CATHERINE,
                            LiquidStorage.isFullHD()?Location.LEFT_MIDDLE_HD_DIALOG:Location.RIGHT_MIDDLE,
                            Lang.text("wallboss_tutor.rep1"), null, null));
            
            // Step 53 points up at bttn_ok. Unlike step 51, its non-full-HD position is
            // LEFT_BOTTOM.
            BOSS_WALL_TUTORIAL.add(
                    new TutorStep(
                    		Class.BossBattleWindow,
                    		53,
                            new int[] {R.id.bttn_ok},
                            new Arrow[] {Arrow.UP},
                            Npc.CATHERINE,
                            LiquidStorage.isFullHD()?Location.LEFT_BOTTOM_HD_DIALOG:Location.LEFT_BOTTOM,
                            Lang.text("wallboss_tutor.rep2"), null, null));
            
            // Integer 54 is used by seven boss wall steps, some with no target and some pointing
            // at buttons. This one has no target and shows an andr_tutor.btn button with a null
            // listener.
            BOSS_WALL_TUTORIAL.add(
                    new TutorStep(
                    		Class.BossBattleWindow,
                    		54,
                            new int[] {Tutor.NONE_TARGET},
                            new Arrow[] {Arrow.UP},
                            Npc.CATHERINE,
                            LiquidStorage.isFullHD()?Location.LEFT_MIDDLE_HD_DIALOG:Location.LEFT_MIDDLE,
                            Lang.text("wallboss_tutor.rep3"), Lang.text("andr_tutor.btn"), null));
            
            // From here on, positions go back to the table: fullHDlocations[6] on full HD,
            // locations[1] otherwise. This step points up at buy_for.
            BOSS_WALL_TUTORIAL.add(
                    new TutorStep(
                    		Class.BossBattleWindow,
                    		55,
                            new int[] {R.id.buy_for},
                            new Arrow[] {Arrow.UP},
                            Npc.CATHERINE,
                            LiquidStorage.isFullHD()?locations[6]:locations[1],
                            Lang.text("wallboss_tutor.rep4"), null, null));
            
            // The next two steps are text-only, each with an andr_tutor.btn button and no
            // listener.
            BOSS_WALL_TUTORIAL.add(
                    new TutorStep(
                    		Class.BossBattleWindow,
                    		54,
                            new int[] {Tutor.NONE_TARGET},
                            new Arrow[] {Arrow.UP},
                            Npc.CATHERINE,
                            LiquidStorage.isFullHD()?locations[6]:locations[1],
                            Lang.text("wallboss_tutor.rep5"), Lang.text("andr_tutor.btn"), null));
            
            BOSS_WALL_TUTORIAL.add(
                    new TutorStep(
                    		Class.BossBattleWindow,
                    		54,
                            new int[] {Tutor.NONE_TARGET},
                            new Arrow[] {Arrow.UP},
                            Npc.CATHERINE,
                            LiquidStorage.isFullHD()?locations[6]:locations[1],
                            Lang.text("wallboss_tutor.rep6"), Lang.text("andr_tutor.btn"), null));
            
            // Step 56 points up at the inactive mybattles tab.
            BOSS_WALL_TUTORIAL.add(
                    new TutorStep(
                    		Class.BossBattleWindow,
                    		56,
                            new int[] {R.id.mybattles_tab_inactive},
                            new Arrow[] {Arrow.UP},
                            Npc.CATHERINE,
                            LiquidStorage.isFullHD()?locations[6]:locations[1],
                            Lang.text("wallboss_tutor.rep7"), null, null));
            
            // This step and the three after it each reuse 54 and point up at my_fights_button,
            // my_invites_button, black_list_button and marker_control_fights, in that order.
            BOSS_WALL_TUTORIAL.add(
                    new TutorStep(
                    		Class.BossBattleWindow,
                    		54,
                            new int[] {R.id.my_fights_button},
                            new Arrow[] {Arrow.UP},
                            Npc.CATHERINE,
                            LiquidStorage.isFullHD()?locations[6]:locations[1],
                            Lang.text("wallboss_tutor.rep8"), null, null));
            
            BOSS_WALL_TUTORIAL.add(
                    new TutorStep(
                    		Class.BossBattleWindow,
                    		54,
                            new int[] {R.id.my_invites_button},
                            new Arrow[] {Arrow.UP},
                            Npc.CATHERINE,
                            LiquidStorage.isFullHD()?locations[6]:locations[1],
                            Lang.text("wallboss_tutor.rep9"), null, null));
            
            BOSS_WALL_TUTORIAL.add(
                    new TutorStep(
                    		Class.BossBattleWindow,
                    		54,
                            new int[] {R.id.black_list_button},
                            new Arrow[] {Arrow.UP},
                            Npc.CATHERINE,
                            LiquidStorage.isFullHD()?locations[6]:locations[1],
                            Lang.text("wallboss_tutor.rep10"), null, null));
            
            BOSS_WALL_TUTORIAL.add(
                    new TutorStep(
                    		Class.BossBattleWindow,
                    		54,
                            new int[] {R.id.marker_control_fights},
                            new Arrow[] {Arrow.UP},
                            Npc.CATHERINE,
                            LiquidStorage.isFullHD()?locations[6]:locations[1],
                            Lang.text("wallboss_tutor.rep11"), null, null));
            
            // The last boss wall step, 57, points down with no target. On screens other than full
            // HD it uses locations[5] instead of locations[1], and its btn_end button stops the
            // tutorial.
            BOSS_WALL_TUTORIAL.add(
                    new TutorStep(
                    		Class.BossBattleWindow,
                    		57,
                            new int[] {Tutor.NONE_TARGET},
                            new Arrow[] {Arrow.DOWN},
                            Npc.CATHERINE,
                            LiquidStorage.isFullHD()?locations[6]:locations[5],
                            Lang.text("wallboss_tutor.rep12"), Lang.text("andr_tutor.btn_end"), new OnTutorBubbleButtonClickListener() {
                                @Override
                                public void onTutorBubbleButtonClick() {
                                    TutorialManager.getInstance().stopTutorial();
                                }
                            }));
        }
    }
}
