/*
 * Makes a menu button: the frame inflates a layout holding one button, uses the icon resource as
 * that button's background, and listens for its clicks. A click passes through a repeat-click gate
 * and a tutorial check. Then, for the gifts and friends dialogs, it makes users who lack a social
 * id register first. Otherwise it opens the screen tied to dialogId, unless the current state is
 * ON_ROOM.
 */
package com.elravo.mmandroid.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.bosswall.BossWallPost;
import com.elravo.mmandroid.components.EventMessageWindow;
import com.elravo.mmandroid.components.MessageBox;
import com.elravo.mmandroid.components.RegisterDialog;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.EventMessageData;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserSocialInfoData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.utils.MiscFuncs;
import com.elravo.mmandroid.wall.WallMessagePost;

import java.util.HashMap;

/**
 * MenuItem
 * Widget for menu button
 */
public class MenuItem extends FrameLayout implements View.OnClickListener {

    private Button button;
    private int dialogId;
    /**
     * Default background, used until the constructor or setIconId replaces it.
     */
    private int iconId = R.drawable.menu_item_cup;
    /**
     * -1 means no click has been seen yet, so the first click is never throttled.
     */
    private long lastTimeClick = -1;

    public MenuItem(Context context, int dialogId, int iconId) {
        super(context);

        LayoutInflater inf = LayoutInflater.from(context);
        // The layout is attached to this frame, which is why findViewById below can find the
        // button.
        inf.inflate(R.layout.menu_item, this);
        this.dialogId = dialogId;
        this.iconId = iconId;

        button = (Button)findViewById(R.id.menu_item_button);
        button.setOnClickListener(this);

        initIcon();
    }

    public MenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void initIcon() {
        button.setBackgroundResource(iconId);
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
        initIcon();
    }

    /**
     * Returns true only when it opened the register dialog in place of the requested one. The
     * caller then skips showDialog. Once names change, the friends dialog is enqueued, even if the
     * click was for gifts.
     */
    private boolean checkRegister() {
        boolean result = false;
        if (dialogId == DialogManager.DIALOG_GIFTS || dialogId == DialogManager.DIALOG_FRIENDS) {
            UserSocialInfoData socialInfo = UserStorage.getSocialInfo();
            if (socialInfo == null || socialInfo.id == 0) {
                HashMap<String, Object> options = new HashMap<String, Object>();
                options.put("mode", 1);
                options.put("listener", new RegisterDialog.OnNamesChangeListener() {
                    @Override
                    public void onNamesChanged() {
                        DialogManager.getInstance().showDialog(DialogManager.DIALOG_FRIENDS, null,
                                DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
                    }
                });
                DialogManager.getInstance().showDialog(DialogManager.DIALOG_REGISTER, options,
                        DialogManager.ShowPolicy.getDefaultTouchPolicy());
                result = true;
            }
        }
        return result;
    }

    private void showDialog() {
        // While in the ON_ROOM state, no menu dialog opens at all.
        if (LiquidStorage.currentState != LiquidStorage.STATES.ON_ROOM) {
            switch (dialogId) {
                case DialogManager.DIALOG_ACHIEV:
                    DialogManager.getInstance().showDialog(DialogManager.DIALOG_ACHIEV, null, DialogManager.ShowPolicy.getDefaultTouchPolicy());
                    break;
                case 45:
                    //send to our wall
                    WallMessagePost postMessage = new WallMessagePost(LiquidStorage.getMapActivity());
                    postMessage.showWallWindow();
                    break;
                case 46:
                    // Players below level 10 get a blocked message instead of the wall.
                    if (UserStorage.getLevel()<10){
                        MessageBox.showMessage(Lang.text("boss.wall.block"), Lang.text("soc_timecheatMessageTitle"));
                    }else{
                        // A tutorial status of -1 opens the boss wall directly. Any other status
                        // opens the event message with id 366 as an action window, or does nothing
                        // if that data is absent.
                        if (LiquidStorage.getTutorBossWallStatus()==-1) {
                            BossWallPost.get().showWallWindow();
                        }else{
                            EventMessageData EMD = EventMessageData.EventMessageStorage.get().getData(366);
                            if (EMD!=null){
                                EventMessageWindow.createAndOpenActionWindow(LiquidStorage.getCurrentActivity(),EMD);
                            }
                        }
                    }
                    break;
                default:
                    // Every other id goes straight to DialogManager with the touch policy.
                    DialogManager.getInstance().showDialog(dialogId, null, DialogManager.ShowPolicy.getDefaultTouchPolicy());
            }
        }
    }

    public void onClick(View v) {
        long now = MiscFuncs.getSystemTime();
        // ignore repeated clicks that come too soon after the previous one
        if (lastTimeClick > -1 && now - lastTimeClick < 2) {
            return;
        }
        // The time is stored before the tutorial check, so clicks ignored during a tutorial still
        // restart the repeat-click gate.
        lastTimeClick = now;
        if (v.getId() == R.id.menu_item_button) {
            if (TutorialManager.getInstance().inTutorial()) {
                return;
            }
            // For example, with dialogId DIALOG_FRIENDS and a social id of 0, only the register
            // dialog appears.
            if (!checkRegister()) {
                showDialog();
            }
        }
    }
}
