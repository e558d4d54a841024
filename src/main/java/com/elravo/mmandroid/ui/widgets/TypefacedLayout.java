/*
 * Contract for layouts that apply their fonts in setupTypefaces.
 */
package com.elravo.mmandroid.ui.widgets;

public interface TypefacedLayout {
	void setupTypefaces();
}
