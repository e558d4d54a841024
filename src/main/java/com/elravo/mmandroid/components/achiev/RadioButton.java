/*
 * Implements a single-choice group by hand. Clicking a title selects its button, which disables
 * every icon in the shared group and enables only its own; isSelected reads that enabled state
 * back as the selection. The listener fires on every select call, even when the same button is
 * selected again.
 */
package com.elravo.mmandroid.components.achiev;

import android.view.View;

public class RadioButton {
	
	private OnSelectListener onSelectListener;
	private View title, icon;
	private View[] group;
	
	public RadioButton(View title, View icon, View[] group) {
		this.title = title;
		this.icon = icon;
		this.group = group;
		
		initClickListener();
	}
	
	private void initClickListener() {
		title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				select();
			}
		});
	}
	
	public void select() {
		for (View view : group) {
			view.setEnabled(false);
		}
		
		icon.setEnabled(true);
		
		if (onSelectListener != null)
			onSelectListener.onSelect();
	}
	
	public boolean isSelected() {
		return icon.isEnabled() ? true : false;
	}
	
	public void setOnSelectListener(OnSelectListener onSelectListener) {
		this.onSelectListener = onSelectListener;
	}
	
	public static interface OnSelectListener {
		public void onSelect();
	}

}
