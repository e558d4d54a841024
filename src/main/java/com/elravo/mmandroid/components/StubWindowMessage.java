/*
 * Shows a message dialog with default title and message texts and a fixed NPC avatar. The "title"
 * and "message" params replace the defaults. An IStubWindow passed under "callback" is told of OK
 * or cancel before the base dialog handles it.
 */
package com.elravo.mmandroid.components;

import android.content.Context;

import java.util.HashMap;

public class StubWindowMessage extends MessageDialog {

    private IStubWindow callback = null;


    public StubWindowMessage(Context context, HashMap<String, Object> _params) {
        super(context, _params);

        if( _params != null && _params.containsKey("callback")  ) {
            callback = (IStubWindow) _params.get("callback");
        }

    }

    @Override
    protected void prepare() {

        // Defaults kept when the params lack "title" or "message".
        title = "Затычка";
        message = "Временное окно";

        if( _params != null  ) {
            if( _params.containsKey("title") ) title = (String)_params.get("title");
            if( _params.containsKey("message") ) message = (String)_params.get("message");
        }

        avatarImagePath = "gfx/images/data/npc/NPC_Japanese.png";
    }

    @Override
    protected void onOK() {
        if( callback != null ) {
            callback.onClickOk();
        }

        super.onOK();
    }

    @Override
    protected void onCancel() {
        if( callback != null ) {
            callback.onClickCancel();
        }
        super.onCancel();
    }

}
