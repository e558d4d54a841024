/*
 * Shows a titled message with optional OK and Cancel buttons and an optional avatar image.
 * Subclasses set ok, cancel, title, message or avatarImagePath in prepare(), which initDialog
 * calls before it applies these fields to the views. A null ok or cancel hides that button's
 * holder. Clicks go through onClick to onOK, onCancel or onClose, and each of these only dismisses
 * the dialog unless a subclass overrides it.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.HashMap;

public class MessageDialog extends BaseWindow
{
    protected HashMap<String, Object> _params = null;

    /**
     * Button captions. Setting one to null in prepare() hides that button. These defaults last
     * only when the withoutLang constructor is used.
     */
    protected String ok = "OK";
    protected String cancel = "Cancel";
    protected String title = "Title";
    protected String message = "";
    protected ImageView avatarImage = null;
    protected String avatarImagePath = null;

    protected Button okButton = null;
    protected Button cancelButton = null;
    protected TextView messageTextView = null;

    public MessageDialog(Context context, HashMap<String, Object> params)
    {
        super(context, R.layout.dialog_message_scroll, false);
        MiscFuncs.scaleAll(view);
        _params = params;
        ok = Lang.text("gsw.ok");
        cancel = Lang.text("orw.closeBtn");
        title = Lang.text("message_header");
        avatarImage = (ImageView) findViewById(R.id.message_image_avatar);
        okButton = (Button)findViewById(R.id.bttn_ok);
        cancelButton = (Button)findViewById(R.id.bttn_cancel);
        messageTextView = (TextView)findViewById(R.id.message_text_message);
    }

    /**
     * Same as the first constructor but without the Lang lookups, so ok, cancel and title keep
     * their field defaults unless prepare() sets them. The withoutLang flag itself is not read.
     */
    public MessageDialog(Context context, HashMap<String, Object> params, boolean withoutLang)
    {
        super(context, R.layout.dialog_message_scroll, false);
        MiscFuncs.scaleAll(view);
        _params = params;
        avatarImage = (ImageView) findViewById(R.id.message_image_avatar);
        okButton = (Button)findViewById(R.id.bttn_ok);
        cancelButton = (Button)findViewById(R.id.bttn_cancel);
        messageTextView = (TextView)findViewById(R.id.message_text_message);
    }

    protected void prepare() {
    }

    @Override
    protected void initDialog()
    {
        // Runs first so that a subclass's values are in place before any of them is checked for
        // null or written to a view.
        prepare();
        if(ok == null)
        {
            findViewById(R.id.bttn_ok_holder).setVisibility(View.GONE);
        } else {
            okButton.setText(ok);
            okButton.setTypeface(MapActivity.fgMediumCond);
        }

        if(cancel == null)
        {
            findViewById(R.id.bttn_cancel_holder).setVisibility(View.GONE);
        } else {
            cancelButton.setText(cancel);
            cancelButton.setTypeface(MapActivity.fgMediumCond);
            // When a Cancel button is shown, the separate close button is hidden. When cancel is
            // null, the close button stays.
            findViewById(R.id.bttn_close).setVisibility(View.GONE);
        }

        ((TextView)findViewById(R.id.message_text_title)).setText(title);
        messageTextView.setText(message);
        messageTextView.setTypeface(MapActivity.fgMediumCond);
        // The avatar is loaded only when a path was set; otherwise the image view keeps its layout
        // content.
        if(avatarImagePath != null)
        {
            LoaderImageView.LoaderImageViewToExist(avatarImage, avatarImagePath);
        }
    }

    @Override
    protected void initListeners()
    {
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        super.initListeners();
    }

    protected void onClose()
    {
        dismiss();
    }

    protected void onOK()
    {
        dismiss();
    }

    protected void onCancel()
    {
        dismiss();
    }

    @Override
    public void onClick(View v) {
        if (v == okButton) {
            onOK();
        } else if (v == cancelButton)
        {
            onCancel();
        } else if (v == findViewById(R.id.bttn_close))
        {
            onClose();
        }
    }
}
