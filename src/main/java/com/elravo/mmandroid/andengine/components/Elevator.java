/*
 * Elevator control for switching between the main map, the cellar and the outdoor yard. A main
 * button toggles a board that slides out from behind the cabin. The board carries three floor
 * buttons, plus an arrow and a cogwheel that travel to the current floor's button. The opened and
 * animating flags allow only one slide at a time and make open and close alternate. A floor button
 * asks GameObjectManager to change map only when the player is not already there and not inside a
 * room.
 */
package com.elravo.mmandroid.andengine.components;

import android.view.View;

import com.elravo.mmandroid.andengine.textures.MainUI;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.game.GameObjectManager;

import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.MoveYModifier;
import org.anddev.andengine.entity.modifier.RotationByModifier;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackTextureRegionLibrary;
import org.anddev.andengine.util.modifier.IModifier;
import org.anddev.andengine.util.modifier.ease.EaseSineIn;
import org.anddev.andengine.util.modifier.ease.EaseSineOut;

public class Elevator extends BaseComponent implements MainUI {

    private Sprite elevator;
    private Sprite board;
    private Sprite arrow;
    private Sprite cogwheel;
    /**
     * Container that slides vertically, holding the cogwheel and board so both move together.
     */
    private Entity movingBoard;
    
    private Button btMain;
    private Button btFloor1;
    private Button btFloor2;
    private Button btFloor3;
    
    /**
     * opened becomes true only once an open slide has finished; animating is true from the start
     * of a slide until its finish callback.
     */
    private boolean opened = false;
    private boolean animating = false;
    
    public Elevator(TexturePackTextureRegionLibrary regionLibrary) {
        super(regionLibrary);
    }
    
    @Override
    protected void onInit() {
        
        // The cabin must be created first, because getWidth and getHeight read its size and are
        // used just below.
        elevator = new Sprite(0, 0,
                regionLibrary.get(ELEVATOR_CABIN_ID));

        movingBoard = new Entity();
        // Starts 20 units above the cabin's bottom and hidden; openPanel's slide always begins
        // from y 120 regardless.
        movingBoard.setPosition(0, getHeight() - 20);
        movingBoard.setVisible(false);
        
        board = new Sprite(0, 0,
                regionLibrary.get(ELEVATOR_BOARD_ID));

        // Centres the board horizontally on the cabin.
        board.setPosition(getWidth() * 0.5f - board.getWidth() * 0.5f, 0);
        
        cogwheel = new Sprite(0, 0,
                regionLibrary.get(ELEVATOR_COGWHEEL_ID));
        // The cogwheel shares the board's left edge; only its y changes later.
        cogwheel.setPosition(board.getX(), 0);
        
        arrow = new Sprite(0, 0,
                regionLibrary.get(ELEVATOR_ARROW_ID));
        arrow.setPosition(arrow.getWidth() * 0.5f, 0);

        btMain = new Button(regionLibrary.get(ELEVATOR_BT_MAIN_ID), LiquidStorage.getMapActivity().mFontBlack);
        btMain.setText(Lang.text("elevator.text.main"));
        // Centred horizontally and placed 3 units above the cabin's bottom edge.
        btMain.setPosition(elevator.getX() + elevator.getWidth() * 0.5f - btMain.getWidth() * 0.5f, elevator.getY() + elevator.getHeight() - btMain.getHeight() - 3);
        btMain.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                // While a slide is running, openPanel and closePanel ignore the toggle.
                if (opened) {
                    closePanel();
                } else {
                    openPanel();
                }
            }
        });

        // Floor buttons start 23 units in from the board's top-left corner and are stacked
        // downward by button height.
        float x = 23;
        float y = 23;
        
        btFloor1 = new Button(regionLibrary.get(ELEVATOR_BT_FLOOR_ID), LiquidStorage.getMapActivity().mFontSerif12);
        btFloor1.setSelectedSprite(regionLibrary.get(ELEVATOR_BT_FLOOR_SELECTED_ID));
        btFloor1.setText(Lang.text("elevator.text.1_floor"));
        btFloor1.setPosition(x, y);
        btFloor1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                goToMapStage();
            }
        });
        
        y += btFloor1.getHeight();
        
        btFloor2 = new Button(regionLibrary.get(ELEVATOR_BT_FLOOR_ID), LiquidStorage.getMapActivity().mFontSerif12);
        btFloor2.setSelectedSprite(regionLibrary.get(ELEVATOR_BT_FLOOR_SELECTED_ID));
        btFloor2.setText(Lang.text("elevator.text.cellar"));
        btFloor2.setPosition(x, y);
        btFloor2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                goToMapCellar();
            }
        });

        y += btFloor1.getHeight();
        
        btFloor3 = new Button(regionLibrary.get(ELEVATOR_BT_FLOOR_ID), LiquidStorage.getMapActivity().mFontSerif12);
        btFloor3.setSelectedSprite(regionLibrary.get(ELEVATOR_BT_FLOOR_SELECTED_ID));
        btFloor3.setText(Lang.text("elevator.text.yard"));
        btFloor3.setPosition(x, y);
        btFloor3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                goToMapOutdoor();
            }
        });
        
        // Attachment order sets draw order: the sliding board goes first, so the cabin and main
        // button are drawn over it. Floor buttons and the arrow are children of the board, so they
        // slide with it.
        attachChild(movingBoard);
        movingBoard.attachChild(cogwheel);
        movingBoard.attachChild(board);
        attachChild(elevator);
        attachChild(btMain);
        board.attachChild(btFloor1);
        board.attachChild(btFloor2);
        board.attachChild(btFloor3);
        board.attachChild(arrow);
        
        // BaseComponent registers these with the HUD on attach.
        addTouchableObject(btFloor1);
        addTouchableObject(btFloor2);
        addTouchableObject(btFloor3);
        addTouchableObject(btMain);
        
        // Starts with no floor highlighted; openPanel selects the current one.
        enableFloorButtons();
    }

    private void enableFloorButtons() {
        btFloor1.setSelected(false);
        btFloor2.setSelected(false);
        btFloor3.setSelected(false);
        
        btFloor1.setTextColor(0, 0, 0);
        btFloor2.setTextColor(0, 0, 0);
        btFloor3.setTextColor(0, 0, 0);
        
    }

    /**
     * Highlights floor 1 in gold, resets the other two, and moves the indicator to it.
     */
    private void setUIOnMap(boolean withAnimation) {
        moveCogwheel(btFloor1, withAnimation);
        enableFloorButtons();
        btFloor1.setSelected(true);
        btFloor1.setTextColor(1.0f, 0.8f, 0.1f);
    }

    private void goToMapStage() {
        // Skipped when already on the main map or inside a room, so the indicator and the map
        // change only on a real move.
        if (LiquidStorage.currentState != LiquidStorage.STATES.ON_MAP && !LiquidStorage.isOnRoom()) {
            setUIOnMap(true);
            GameObjectManager.get().goToMapStage();
        }
    }

    private void setUIOnOutdoorMap(boolean withAnimation) {
        moveCogwheel(btFloor3, withAnimation);
        enableFloorButtons();
        btFloor3.setSelected(true);
        btFloor3.setTextColor(1.0f, 0.8f, 0.1f);
    }

    private void goToMapOutdoor() {
        if (!LiquidStorage.isOnOutdoorMap() && !LiquidStorage.isOnRoom()) {
            setUIOnOutdoorMap(true);
            GameObjectManager.get().goToMapOutdoor();
        }
    }

    private void setUIOnCellarMap(boolean withAnimation) {
        moveCogwheel(btFloor2, withAnimation);
        enableFloorButtons();
        btFloor2.setSelected(true);
        btFloor2.setTextColor(1.0f, 0.8f, 0.1f);
    }

    private void goToMapCellar() {
        if (!LiquidStorage.isOnCellarMap() && !LiquidStorage.isOnRoom()) {
            setUIOnCellarMap(true);
            GameObjectManager.get().goToMapCellar();
        }
    }
    
    /**
     * The arrow is centred vertically on the chosen button, and the cogwheel is centred on the
     * arrow. Example: a button at y 23 with height 40, an arrow of height 20 and a cogwheel of
     * height 50 give arrowNewY 33 and cogwheelNewY 18.
     */
    private void moveCogwheel(Button selectedButton, boolean withAnimation) {
        float arrowNewY = selectedButton.getY() + selectedButton.getHeight() * 0.5f - arrow.getHeight() * 0.5f;
        
        float cogwheelNewY = arrowNewY + arrow.getHeight() * 0.5f - cogwheel.getHeight() * 0.5f;

        if (!withAnimation) {
            arrow.setPosition(arrow.getX(), arrowNewY);
            cogwheel.setPosition(cogwheel.getX(), arrowNewY + arrow.getHeight() * 0.5f - cogwheel.getHeight() * 0.5f);
        } else {
            arrow.registerEntityModifier(new MoveYModifier(0.5f, arrow.getY(), arrowNewY, null, EaseSineOut.getInstance()));
            cogwheel.registerEntityModifier(new MoveYModifier(0.5f, cogwheel.getY(),
                    cogwheelNewY, null, EaseSineOut.getInstance()));
            // The cogwheel spins a full turn over the same half second: +360 when its target y is
            // smaller (moving up the screen), -360 when moving down.
            cogwheel.registerEntityModifier(new RotationByModifier(0.5f, cogwheel.getY() > cogwheelNewY ? 360 : -360));
        }

    }

    private static final boolean HIDE_PANEL_AFTER_MOVE = false;
    
    
    public void openPanel() {
        // Ignored while open or mid-slide, so repeated taps cannot start overlapping modifiers.
        if (!opened && !animating) {
            animating = true;
            movingBoard.setVisible(true);
            
            // The indicator snaps to the current map without animation; if no state matches, it
            // keeps its previous position.
            if (LiquidStorage.currentState == LiquidStorage.STATES.ON_MAP) {
                setUIOnMap(false);
             } else if (LiquidStorage.isOnOutdoorMap()) {
                 setUIOnOutdoorMap(false);
             } else if (LiquidStorage.isOnCellarMap()) {
                 setUIOnCellarMap(false);
             }
            
            // Slides from y 120 to -63 over 0.6 s with ease-out; opened turns true only when the
            // slide finishes.
            movingBoard.registerEntityModifier(new MoveYModifier(0.6f, 120, -63, new ModifierListener() {
                
                @Override
                public void onModifierFinished(IModifier<IEntity> arg0, IEntity arg1) {
                    animating = false;
                    opened = true;
                }
            }, EaseSineOut.getInstance()));
        }
    }

    public void closePanel() {
        if (opened && !animating) {
            animating = true;
            // The reverse slide eases in, and the board is hidden only after it reaches y 120.
            movingBoard.registerEntityModifier(new MoveYModifier(0.6f, -63, 120, new ModifierListener() {
                
                @Override
                public void onModifierFinished(IModifier<IEntity> arg0, IEntity arg1) {
                    animating = false;
                    opened = false;
                    movingBoard.setVisible(false);
                }
            }, EaseSineIn.getInstance()));
        }
    }
    
    @Override
    public float getWidth() {
        return elevator.getWidth();
    }

    @Override
    public float getHeight() {
        return elevator.getHeight();
    }
    

}
