/*
 * Specializes the artefact event window for crypt objects that can offer a choice between two
 * bosses. When the artefact is a club and the message has a "#boss_select#" marker, setup shows
 * two choose buttons with avatars picked by artefact code. If the boss wall is open and already
 * holds one of the two bosses, the other button is disabled. Choosing a boss saves it, starts
 * creation of the passed-in artefact, sets the crypt controller's clip for that boss and closes
 * the dialog. Only a create result of 1 grants the bonus and applies the success.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.bosses.BossUtils;
import com.elravo.mmandroid.bosswall.BossWallPost;
import com.elravo.mmandroid.data.EventMessageData;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.mapartefact.controllers.MapArtefactControllerBase;
import com.elravo.mmandroid.mapartefact.controllers.MapArtefactControllerCrypt;

import java.util.HashMap;

public class EventMessageCryptWindow extends EventMessageArtefactWindow implements DialogInterface.OnCancelListener {
    private Button bossBtn1;
    private Button bossBtn2;
    private View.OnClickListener bossSelectListener;

    public EventMessageCryptWindow(Context context, EventMessageData newEMData, MapArtefactData mapArtData) {
        super(context, newEMData, mapArtData);
    }

    @Override
    protected void prepareWindowClip() {
        // Keeps the parent's buttons and progress reset, then adds the boss block.
        super.prepareWindowClip();

        /* Special condition for selecting bosses */
        if (mapArtData.isClub() && Lang.text(_eMData.message).contains("#boss_select#")) {
            this.findViewById(R.id.boss_container).setVisibility(View.VISIBLE);
            bossBtn1 = (Button)this.findViewById(R.id.boss_btn_1);
            bossBtn2 = (Button)this.findViewById(R.id.boss_btn_2);
            bossBtn1.setText(Lang.text("bossSelect.chooseBtn"));
            bossBtn2.setText(Lang.text("bossSelect.chooseBtn"));
            // Avatar images are chosen per artefact code; any other code leaves the avatars
            // unchanged.
            if (mapArtData.code.equals("crypt_hotel")) {
                ((ImageView)findViewById(R.id.boss_avatar_1)).setImageResource(R.drawable.mns_icehotel_m);
                ((ImageView)findViewById(R.id.boss_avatar_2)).setImageResource(R.drawable.mns_icehotel_f);
            } else if (mapArtData.code.equals("crypt_club")) {
                ((ImageView)findViewById(R.id.boss_avatar_1)).setImageResource(R.drawable.mns_striptease_m);
                ((ImageView)findViewById(R.id.boss_avatar_2)).setImageResource(R.drawable.mns_striptease_f);
            } else if (mapArtData.code.equals("crypt_house")) {
                ((ImageView)findViewById(R.id.boss_avatar_1)).setImageResource(R.drawable.mns_gensel_m);
                ((ImageView)findViewById(R.id.boss_avatar_2)).setImageResource(R.drawable.mns_gretel_f);
            } else if (mapArtData.code.equals("crypt_school2")) {
                ((ImageView)findViewById(R.id.boss_avatar_1)).setImageResource(R.drawable.mns_otorva);
                ((ImageView)findViewById(R.id.boss_avatar_2)).setImageResource(R.drawable.mns_otlichnica);
            }
            
            // One listener serves both buttons and tells them apart by view id: the first picks
            // the man, the second the woman.
            bossSelectListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.boss_btn_1) { onSelectBoss(true); }
                    else if (v.getId() == R.id.boss_btn_2) { onSelectBoss(false); }
                }
            };
            bossBtn1. setOnClickListener(bossSelectListener);
            bossBtn2.setOnClickListener(bossSelectListener);
            // With the boss wall open, the boss chosen there fixes the choice. Matching the man id
            // disables the woman button and the reverse; an id matching neither is only logged.
            if (BossWallPost.get().bossWallOpened) {
                int tbossIds[] = parseChooseButton();
                final int bossIdFromWall = BossWallPost.get().clubSelectedBossId;
                if (bossIdFromWall == tbossIds[0]) {
                    bossBtn2.setEnabled(false);
                    bossBtn2.setOnClickListener(null);
                } else if (bossIdFromWall == tbossIds[1]) {
                    bossBtn1.setEnabled(false);
                    bossBtn1.setOnClickListener(null);
                } else {
                    Log.d("bosses|error", "bossIdFromWall="+bossIdFromWall+" tbossIds="+tbossIds);
                }
            }
        }
    }

    /**
     * Saves the choice, starts creation, then switches the controller's clip. cancel comes last
     * and runs the teardown.
     */
    private void onSelectBoss(boolean isMan) {
        int tbossIds[] = parseChooseButton();
        BossUtils.saveDance(isMan ? tbossIds[0] : tbossIds[1], mapArtData.code);

        onCreateArtf();
        // Only a crypt controller gets its clip changed. The clip name comes from the club clip
        // table, or is empty when the boss id has no entry.
        MapArtefactControllerBase controller = MapArtefactData.MapArtefactStorage.getControllerByCode(mapArtData.code, mapArtData.objectLevel);
        if (controller != null && controller instanceof MapArtefactControllerCrypt) {
            controller.setClip(isMan ?
                MapArtefactData.MapArtefactStorage.bossClipNameForClub.get(tbossIds[0], "") :
                MapArtefactData.MapArtefactStorage.bossClipNameForClub.get(tbossIds[1], "")
            );
        }
        this.cancel();
    }

    /**
     * Reads boss ids from the second button-info entry, whose third and fourth underscore parts
     * are the man and woman ids: "a_b_12_34" gives {12, 34}. A non-numeric part is logged and
     * leaves that id and any after it at 0. Fewer than four parts throws
     * ArrayIndexOutOfBoundsException.
     */
    private int[] parseChooseButton() {
        int tbossIds[] = new int[] {0, 0}; // 0 - man id, 1 - woman id

        final String[] parts = _btnInfo[1].split("_");
        try {
            if (parts.length > 0) {
                tbossIds[0] = Integer.parseInt(parts[2]);
                tbossIds[1] = Integer.parseInt(parts[3]);
            }
        } catch (NumberFormatException e) {
            Log.e("EventMessageCryptWindow|parseChooseButton", "Bad params in the EVENT button! [event_id = "+String.valueOf(_eMData.id)+"]");
        }

        return tbossIds;
    }

    @Override
    protected void onCreateArtf() {
        // Unlike the parent, creation uses the constructor's artefact, and there is no bonus-only
        // path when it is null.
        if (mapArtData != null) {
            mapArtData.doMapObjectCreateCommand(new MapArtefactData.OnSuccessCommandListener() {
                @Override
                public boolean onSuccessCommand(HashMap<String, Object> p) {
                    onCreatingDone(p);
                    return false;
                }
            });
        }
    }

    @Override
    protected void onCreatingDone(HashMap<String, Object> p) {
        // Success needs a "result" entry equal to Integer 1; otherwise nothing is granted. There
        // is no follow-up window or monster refresh here.
        if (p.containsKey("result") && p.get("result").equals(1)) {
            giveBonus();

            if (mapArtData != null) {
                mapArtData.onSuccessMapObjectCreateCommand(p);
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The parent teardown runs first; then both boss buttons drop the shared listener.
        super.onCancel(dialog);

        if (bossBtn1 != null)
            bossBtn1.setOnClickListener(null);
        if (bossBtn2 != null)
            bossBtn2.setOnClickListener(null);
        if (bossSelectListener != null)
            bossSelectListener =  null;
    }
}
