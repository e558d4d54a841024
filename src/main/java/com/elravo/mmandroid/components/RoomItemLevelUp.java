/*
 * A room item view that differs from ItemAvailable only in the layout it inflates for level-up
 * display.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.util.AttributeSet;

import com.elravo.mmandroid.R;

public class RoomItemLevelUp extends ItemAvailable {

    
    public RoomItemLevelUp(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoomItemLevelUp(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutId() {
        // ItemAvailable asks for this id, which swaps in the level-up item layout.
        return R.layout.levelup_room_item;
    }
}
