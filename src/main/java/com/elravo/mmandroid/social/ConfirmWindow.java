/*
 * Shows a yes/no confirmation dialog built from an options map and reports the user's choice
 * through an OnConfirmListener. The constructor copies the recognised keys into fields, inflates
 * the confirm_text layout, and only then fills it in through initData. Clicks on the blue, red and
 * close buttons go through onClick. When with_listener_on_dismiss is set, dismiss also reports a
 * red choice, so closing the window counts as declining.
 */
package com.elravo.mmandroid.social;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.AmuletWindow;
import com.elravo.mmandroid.data.Lang;

import java.util.Map;

public class ConfirmWindow extends AmuletWindow implements View.OnClickListener {

    public interface OnConfirmListener {
        void onBlueButtonClick();
        void onRedButtonClick();
    }

    private OnConfirmListener listener;

    private String title;
    private String descr;
    private String avatar;
    private String btYesText;
    private String btNoText;
    private View content;
    private boolean withListenerOnDismiss = false;

    /**
     * Keys that are absent leave the field null, or the flag false; a value of the wrong type
     * fails its cast here.
     */
    public ConfirmWindow(Context ctx, Map<String, Object> options) {
        super(ctx);
        if (options.containsKey("listener"))
            this.listener = (OnConfirmListener) options.get("listener");
        if (options.containsKey("title"))
            this.title = (String) options.get("title");
        if (options.containsKey("descr"))
            this.descr = (String) options.get("descr");
        if (options.containsKey("avatar"))
            this.avatar = (String) options.get("avatar");
        if (options.containsKey("yes_text"))
            this.btYesText = (String) options.get("yes_text");
        if (options.containsKey("no_text"))
            this.btNoText = (String) options.get("no_text");
        if (options.containsKey("with_listener_on_dismiss"))
            this.withListenerOnDismiss = (Boolean) options.get("with_listener_on_dismiss");

        // This must run before initData, which writes the message into this inflated view.
        content = this.setContent(R.layout.confirm_text);
        this.initData();
    }

    private void initData() {
        this.setXButtonVisible(true);
        this.setTitle(Lang.text(title));
        this.setTextToTextView(R.id.text_message, content, descr, true);
        this.setImage("gfx/images/data/avatars/" + avatar, true);
        // A null text means no custom label was passed, so the localised default word is used.
        if (btYesText == null) {
            mBlueButton.setText(Lang.text("yes_word"));
        } else {
            mBlueButton.setText(btYesText);
        }
        if (btNoText == null) {
            mRedButton.setText(Lang.text("no_word"));
        } else {
            mRedButton.setText(btNoText);
        }
        this.mBlueButton.setOnClickListener(this);
        this.mRedButton.setOnClickListener(this);
        // Only the Russian locale keeps the title's default size; every other locale gets an 18 px
        // title.
        if (!Lang.getLocale().equals("ru")) {
            this.mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bttn_close:
                dismiss();
                break;

            case R.id.bttn_blue:
                if (this.listener != null)
                    this.listener.onBlueButtonClick();
                // The flag is cleared before dismiss so that the overridden dismiss does not also
                // fire onRedButtonClick after a confirm.
                this.withListenerOnDismiss = false;
                dismiss();
                break;
            case R.id.bttn_red:
                if (this.listener != null)
                    this.listener.onRedButtonClick();
                this.dismiss();
                break;
        }
        // Every click, handled or not, is also passed on to the base window's handler.
        super.onClick(view);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (withListenerOnDismiss && this.listener != null) {
            this.listener.onRedButtonClick();
        }
    }
}
