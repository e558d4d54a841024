/*
 * Contract for views built from a layout id, with a step that binds widgets.
 */
package com.elravo.mmandroid.ui.widgets;

public interface WidgetContainer {
	void initUI(int layoutID);
	void setupWidgets();
}
