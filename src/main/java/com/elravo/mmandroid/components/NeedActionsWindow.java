/*
 * A message dialog that fills its texts from localized keys and has no OK button, only a return
 * button.
 */
package com.elravo.mmandroid.components;

import android.content.Context;

import com.elravo.mmandroid.data.Lang;

import java.util.HashMap;

public class NeedActionsWindow extends MessageDialog {
	
	public NeedActionsWindow(Context context, HashMap<String, Object> params) {
		super (context, params);
	}
	
	@Override
	protected void prepare() {
		ok = null;
		cancel = Lang.text("naw.return");
		// Only the first sentence of the header is kept. For example, "Too tired. Rest first"
		// becomes "Too tired.".
		title = Lang.text("naw.header").split("\\.")[0] + ".";
		message = Lang.text("naw.flavor_eat");
	}
	
}
