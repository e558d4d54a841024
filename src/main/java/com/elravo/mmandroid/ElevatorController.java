/*
 * Drives the elevator panel that moves the player between the main map, the cellar and the yard.
 * The constructor binds the buttons, sets their localized labels and click handlers, then leaves
 * the panel closed; the main button toggles it open and shut. Opening moves the cogwheel and arrow
 * to the current floor and disables that floor's button. Each floor button switches the game stage
 * and closes the panel 200 ms later. The cellar button is gated by level and access status and can
 * lead to a paid unlock, which runs partly on a worker thread and returns through the handler.
 */
package com.elravo.mmandroid;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elravo.mmandroid.commands.serverlogic.Artifact;
import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.commands.serverlogic.User;
import com.elravo.mmandroid.components.EventMessageWindow;
import com.elravo.mmandroid.components.MessageBox;
import com.elravo.mmandroid.components.PreloaderBubble;
import com.elravo.mmandroid.data.EventMessageData;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.dataex.UserEventData;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.social.ConfirmWindow;

import java.util.HashMap;

public class ElevatorController {

    private RelativeLayout panelElevator;
    private LinearLayout panelButons;

    private Button btMain;
    private Button btFloor1;
    private Button btFloor2;
    private Button btFloor3;

    private View cogwheel;
    private View arrow;
    /**
     * Tracks whether the floor buttons are showing; only openPanel and closePanel change it.
     */
    private boolean opened = false;

    /**
     * Bound to the looper of the thread that builds the controller, so the payment, cellar switch
     * and delayed close all run on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Price of the cellar unlock: formatted into the offer text, compared with the real money
     * balance and deducted after a successful payment.
     */
    private static final int PRICE_CELLAR_ACCESS = 50;

    public ElevatorController(Activity activity) {
        panelElevator = (RelativeLayout) activity.findViewById(R.id.elevator_panel);
        panelButons = (LinearLayout) panelElevator.findViewById(R.id.elevator_buttons_layout);

        cogwheel = activity.findViewById(R.id.elevator_cogwheel);
        arrow = activity.findViewById(R.id.elevator_arrow);

        btMain = (Button) panelElevator.findViewById(R.id.elevator_button_main);
        btFloor1 = (Button) panelButons.findViewById(R.id.elevator_button1);
        btFloor2 = (Button) panelButons.findViewById(R.id.elevator_button2);
        btFloor3 = (Button) panelButons.findViewById(R.id.elevator_button3);

        btMain.setText(Lang.text("elevator.text.main"));
        btFloor1.setText(Lang.text("elevator.text.1_floor"));
        btFloor2.setText(Lang.text("elevator.text.cellar"));
        btFloor3.setText(Lang.text("elevator.text.yard"));

        btMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (opened) {
                    closePanel();
                } else {
                    openPanel();
                }
            }
        });

        btFloor1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToMapStage();
            }
        });

        btFloor2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Admins skip every check below and go straight to the cellar.
                if (!UserStorage.isAdmin()) {
                    // Players below level 7 only get a message and stay where they are.
                    if (UserStorage.getLevel() < 7) {
                        MessageBox.showMessage(Lang.text("elevator.blo\u0441k4_new"),
                            Lang.text("elevator.text.cellar"));
                        return;
                    }
                    boolean haveAccessToCellar = false;
                    // Access comes from a stored status of 1, or from level 25 when no event
                    // message 301 is stored; a level 30 player without that event passes, one with
                    // it does not.
                    if (LiquidStorage.getCellarAccessStatus() == 1) {
                        haveAccessToCellar = true;
                    } else if (UserStorage.getLevel() >= 25) {
                        EventMessageData eventCellar =
                            EventMessageData.EventMessageStorage.searchForEventMessageData(301);
                        if (eventCellar == null) {
                            haveAccessToCellar = true;
                        }
                    }
                    // Without access, an offer dialog is shown instead of moving: its red button
                    // starts the purchase flow, and its blue button opens event 301's window when
                    // that event data exists.
                    if (!haveAccessToCellar) {
                        HashMap<String, Object> options = new HashMap<String, Object>();
                        options.put("title", "elevator.b4.title");
                        options.put("descr", String.format(Lang.text("elevator.b4.descr"), PRICE_CELLAR_ACCESS));
                        options.put("avatar", "Monster_Catherina.png");
                        options.put("yes_text", Lang.text("elevator.b4.btn.blue"));
                        options.put("no_text", Lang.text("uliw.unlock"));

                        DialogManager.showConfirmDialog(options, new ConfirmWindow.OnConfirmListener() {
							
							@Override
							public void onRedButtonClick() {
								showBuyAccessToCellar();
							}
							
							@Override
							public void onBlueButtonClick() {
	                             EventMessageData EMD = EventMessageData.EventMessageStorage.get().getData(301);
	                             if(EMD != null){
	                                 DialogManager.getInstance().addNewLayer("CellarEvent");
                                     EventMessageWindow.createAndOpenActionWindow(LiquidStorage.getCurrentActivity(),EMD);
	                             }
							}
							
						});
                        
                        return;
                    }
                }
                goToMapCellar();
            }
        });

        btFloor3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The yard opens at level 5; lower levels only get a message.
                if (UserStorage.getLevel() < 5) {
                    MessageBox.showMessage(Lang.text("elevator.block3"),
                        Lang.text("elevator.text.yard"));
                    return;
                } else {
                    goToMapOutdoor();
                }
            }
        });

        // Starting closed also hides the floor buttons, cogwheel and arrow.
        closePanel();

    }
    
    /**
     * With less than 50 real money, the need-money dialog is queued instead. Otherwise a
     * confirmation is shown whose blue button shows the preloader and runs the purchase on a new
     * thread; its red button does nothing.
     */
    private void showBuyAccessToCellar(){
        if (UserStorage.getRealMoney() < PRICE_CELLAR_ACCESS) {
            DialogManager.getInstance().addNewLayer("registerNeedMoney");
            DialogManager.getInstance().showDialog(DialogManager.DIALOG_NEED_MONEY,
                null, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
            return;
        }        
        
        DialogManager.showConfirmDialog(new ConfirmWindow.OnConfirmListener() {
			
			@Override
			public void onRedButtonClick() {
			}
			
			@Override
			public void onBlueButtonClick() {
			    PreloaderBubble.showBubble(true);
			    new Thread(new Runnable() {
                    
                    @Override
                    public void run() {
                        try {
                            goToCellarForMoney();
                        } catch (Exception ex) {
                            // The preloader is hidden here because the final posted step of
                            // goToCellarForMoney, which also hides it, may not be reached when an
                            // exception escapes.
                            ex.printStackTrace();
                            PreloaderBubble.showBubble(false);
                        }
                        
                    }
                }).start();
				
			}
		});
    }
    
    /**
     * Runs on the worker thread. The payment is posted to the handler, while the rest continues
     * here without waiting for its result: the purchase is recorded, access status becomes 1,
     * artifacts are added and the quests are updated. Both posts go to the same handler queue, so
     * the payment runnable runs before the final cellar switch.
     */
    private void goToCellarForMoney() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                // The local balance drops by the price, and the purchase is reported, only when
                // the payment call returns true.
                if(User.user_make_payment(2,-50)){
                	UserStorage.setRealMoney(UserStorage.getRealMoney()-PRICE_CELLAR_ACCESS);
                	UserStorage.sendDevToDevItemPurchaseForDiamonds("cellar","access",1,PRICE_CELLAR_ACCESS);
                }
                
            }
        });
        
        UserEventData.UserEventStorage.get().specItemBought();
        // Status 1 is the value that the cellar button and isHaveAccessToCellar treat as granted
        // access.
        LiquidStorage.setCellarAccessStatus(1);
        
        try {
            HashMap<String, Object> add = new HashMap<String, Object>();
            add.put("artifacts_add", Artifact.artifact_create(10061, 5));
            // An inventory failure is only printed, so the quest updates below still run.
            new InventoryCollection(add).addToInventory(false);     
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        com.elravo.mmandroid.commands.serverlogic.Quest.justFinishQuest(1645);
        Quest.check_quest_start();
        GameEvents.dispatchEvent(GameEvents.Events.UPDATE_USER_QUESTS);
        
        // Switches to the cellar and hides the preloader on the handler's thread, after the
        // payment runnable posted above.
        handler.post(new Runnable() {
            
            @Override
            public void run() {
                
                goToMapCellar();
                PreloaderBubble.showBubble(false);
            }
        });
        
    }
    
    /**
     * Same rule as the cellar button, but with no admin bypass and no dialog; any level below 7
     * returns false before the status is read.
     */
    public boolean isHaveAccessToCellar(){
        boolean haveAccessToCellar = false;
        if (UserStorage.getLevel() < 7) {
            haveAccessToCellar = false;
        } else if (LiquidStorage.getCellarAccessStatus() == 1) {
            haveAccessToCellar = true;
        } else if (UserStorage.getLevel() >= 25) {
            EventMessageData eventCellar =
                EventMessageData.EventMessageStorage.searchForEventMessageData(301);
            if (eventCellar == null) {
                haveAccessToCellar = true;
            }
        }  
        
        return haveAccessToCellar;
    }
    
    public void goToCellarWithCheck(){
        // Simulates a tap, so the cellar button's level checks, offer dialog and purchase flow all
        // apply.
        btFloor2.performClick();
    }

    public void openPanel() {
        opened = true;
        panelElevator.setBackgroundResource(R.drawable.elevator_opened);
        panelButons.setVisibility(View.VISIBLE);
        cogwheel.setVisibility(View.VISIBLE);
        arrow.setVisibility(View.VISIBLE);

        // Checked in this order; if no state matches, the indicator keeps its previous position
        // and the buttons keep their previous enabled state.
        if (LiquidStorage.currentState == LiquidStorage.STATES.ON_MAP) {
            setUIOnMap();
        } else if (LiquidStorage.isOnOutdoorMap()) {
            setUIOnOutdoorMap();
        } else if ((LiquidStorage.isOnCellarMap())) {
            setUIOnCellarMap();
        }
    }

    public void closePanel() {
        opened = false;
        panelElevator.setBackgroundResource(R.drawable.elevator_closed);
        panelButons.setVisibility(View.GONE);
        cogwheel.setVisibility(View.GONE);
        arrow.setVisibility(View.GONE);
    }

    private void enableFloorButtons() {
        btFloor1.setEnabled(true);
        btFloor2.setEnabled(true);
        btFloor3.setEnabled(true);

        btFloor1.setTextColor(Color.BLACK);
        btFloor2.setTextColor(Color.BLACK);
        btFloor3.setTextColor(Color.BLACK);
    }

    /**
     * Moves the cogwheel and arrow to the main floor mark in pixels, re-enables all buttons, then
     * disables and highlights the main floor button.
     */
    private void setUIOnMap() {
        ViewGroup.MarginLayoutParams paramsCogwheel =
            (ViewGroup.MarginLayoutParams) cogwheel.getLayoutParams();
        ViewGroup.MarginLayoutParams paramsArrow =
            (ViewGroup.MarginLayoutParams) arrow.getLayoutParams();

        paramsCogwheel.topMargin = 18;
        paramsArrow.topMargin = 28;

        // Setting the params back makes both views lay out again with the new margins.
        arrow.setLayoutParams(paramsArrow);
        cogwheel.setLayoutParams(paramsCogwheel);

        enableFloorButtons();
        btFloor1.setEnabled(false);
        btFloor1.setTextColor(Color.YELLOW);
    }

    private void goToMapStage() {
        // Does nothing when already on the main map or while inside a room.
        if ((LiquidStorage.currentState != LiquidStorage.STATES.ON_MAP) && !LiquidStorage.isOnRoom()) {
            setUIOnMap();
            GameObjectManager.get().goToMapStage();
            closeWithDelay();
        }
    }

    /**
     * Yard mark: top margins 70 and 80, with the yard button disabled.
     */
    private void setUIOnOutdoorMap() {
        ViewGroup.MarginLayoutParams paramsCogwheel =
            (ViewGroup.MarginLayoutParams) cogwheel.getLayoutParams();
        ViewGroup.MarginLayoutParams paramsArrow =
            (ViewGroup.MarginLayoutParams) arrow.getLayoutParams();

        paramsCogwheel.topMargin = 70;
        paramsArrow.topMargin = 80;

        arrow.setLayoutParams(paramsArrow);
        cogwheel.setLayoutParams(paramsCogwheel);

        enableFloorButtons();
        btFloor3.setEnabled(false);
        btFloor3.setTextColor(Color.YELLOW);
    }

    private void goToMapOutdoor() {
        if (!LiquidStorage.isOnOutdoorMap() && !LiquidStorage.isOnRoom()) {
            setUIOnOutdoorMap();
            GameObjectManager.get().goToMapOutdoor();
            closeWithDelay();
        }
    }

    /**
     * Cellar mark: top margins 43 and 53, between the main and yard marks.
     */
    private void setUIOnCellarMap() {
        ViewGroup.MarginLayoutParams paramsCogwheel =
            (ViewGroup.MarginLayoutParams) cogwheel.getLayoutParams();
        ViewGroup.MarginLayoutParams paramsArrow =
            (ViewGroup.MarginLayoutParams) arrow.getLayoutParams();

        paramsCogwheel.topMargin = 43;
        paramsArrow.topMargin = 53;

        arrow.setLayoutParams(paramsArrow);
        cogwheel.setLayoutParams(paramsCogwheel);

        enableFloorButtons();
        btFloor2.setEnabled(false);
        btFloor2.setTextColor(Color.YELLOW);
    }

    private void goToMapCellar() {
        // Does nothing when already in the cellar or while inside a room.
        if (!LiquidStorage.isOnCellarMap() && !LiquidStorage.isOnRoom()) {
            setUIOnCellarMap();
            GameObjectManager.get().goToMapCellar();
            closeWithDelay();
        }
    }

    public void closeWithDelay() {
        // The delayed close is never cancelled, so opening the panel again within 200 ms still
        // closes it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                closePanel();
            }
        }, 200L);
    }

    public void hide() {
        // Closes first, so a later show brings the panel back with its floor buttons folded.
        closePanel();
        cogwheel.setVisibility(View.GONE);
        panelElevator.setVisibility(View.GONE);
        // In the engine UI test mode, the frame around the engine view is hidden along with the
        // panel; show makes it visible again.
        if (LiquidStorage.TEST_ANDENGINE_UI)
            LiquidStorage.getActivity().findViewById(R.id.frameAroundTheEngine)
                .setVisibility(View.GONE);
    }

    public void show() {
        panelElevator.setVisibility(View.VISIBLE);
        if (LiquidStorage.TEST_ANDENGINE_UI)
            LiquidStorage.getActivity().findViewById(R.id.frameAroundTheEngine)
                .setVisibility(View.VISIBLE);
    }

    public boolean isVisible() {
        // Reports only the outer panel's visibility, not whether the floor buttons are open.
        return (panelElevator.getVisibility() == View.VISIBLE);
    }

}
