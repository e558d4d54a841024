/*
 * Room window built from a context alone, with null as its second constructor argument.
 */
package com.elravo.mmandroid.components;

import android.content.Context;

public class ComplimentWindow extends BaseRoomWindow
{
	public ComplimentWindow(Context context)
	{
		super(context, null);
	}
}
