/*
 * Shows a notice that a collection set has been gathered, with the set's artifact image. The red
 * button closes it and plays the information sound. The blue button closes it and opens the
 * collections dialog on that set, unless that dialog is already showing.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.SetData;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.SoundManager;

import java.util.HashMap;
import java.util.Map;

public class CollectionGatheredDialog extends AmuletWindow implements View.OnClickListener{

    
    
    /**
     * data must hold a SetData under "setdata"; its artifact artikul id is read here and its id is
     * read when the blue button is pressed.
     */
    public CollectionGatheredDialog(Context context, Map<String, Object> data) {
        super(context);
        
        final SetData setData = (SetData) data.get("setdata");
        View content = setContent(R.layout.confirm_text);
        TextView text = (TextView) content.findViewById(R.id.text_message);
        text.setText(Lang.text("caw.flavor"));
        mRedButton.setText(Lang.text("wall.closeBtn"));
        mRedButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                SoundManager.playFX("Music_Information_window");
                dismiss();
            }
        });
        mBlueButton.setText(Lang.text("caw.charge"));
        mBlueButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dismiss();
                
                // Nothing is queued when DialogManager reports the collections window already
                // shown, so no second copy is stacked.
                if (!DialogManager.getInstance().isCollectionsWindowShowedAlready(DialogManager.DIALOG_COLLECTIONS)) {
                    HashMap<String, Object> hashMap = new HashMap<String, Object>();
                    hashMap.put("setId", setData.id);
                    DialogManager.getInstance().showDialog(DialogManager.DIALOG_COLLECTIONS, hashMap, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
                }
            }
        });
        // The image uses the full file name of the set's artifact artikul.
        setImage(ArtikulStorage.getArtikul(setData.artifactArtikulId).getFullFileName());
        setTitle(Lang.text("wall_pos.4.wall.header"));
    }   
}
