/*
 * Shows an error dialog whose text comes from the "message" entry of the params map, with a single
 * close button.
 */
package com.elravo.mmandroid.social;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.AmuletWindow;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.managers.SoundManager;

import java.util.Map;

public class OopsWindow extends AmuletWindow implements View.OnClickListener {
    /**
     * Only the red button is handled: it plays the information-window sound and then dismisses the
     * dialog.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bttn_red:
                    SoundManager.playFX("Music_Information_window");
                    OopsWindow.this.dismiss();
                    break;
            }
        }
    };

    public OopsWindow(Context context, Map<String, String> params) {
        super(context);

        View view = setContent(R.layout.confirm_text);
        TextView textView = (TextView) view.findViewById(R.id.text_message);
        textView.setText(params.get("message"));


        mRedButton.setText(Lang.text("wall.closeBtn"));
        mRedButton.setOnClickListener(onClickListener);
        // The blue button is removed from the layout, so the red close button stands alone.
        mBlueButton.setVisibility(View.GONE);

        setImage("gfx/images/data/npc/Quests_Avatar_Katarina.png");

        setTitle(Lang.text("errorTitle"));
    }
}
