/*
 * An ItemAvailable whose getLayoutId returns levelup_tool_item; both constructors pass straight to
 * the base class.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.util.AttributeSet;

import com.elravo.mmandroid.R;

public class ToolItemLevelUp extends ItemAvailable {

    public ToolItemLevelUp(Context context, AttributeSet attrs) {
        super( context, attrs );
    }

    public ToolItemLevelUp(Context context) {
        super( context );
    }

    @Override
    protected int getLayoutId() {
        return R.layout.levelup_tool_item;
    }
}
