/*
 * A bare LinearLayout subclass whose static getQuestIconName returns an empty string for every
 * quest and icon shape.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.widget.LinearLayout;

import com.elravo.mmandroid.data.QuestData;

public class QuestStackItem extends LinearLayout {

	public QuestStackItem(Context context) {
		super(context);
	}
	
	public static String getQuestIconName(QuestData _questData, Boolean squareIcon) {
		return "";
	}

}
