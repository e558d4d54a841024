/*
 * Shows a modal wait dialog with a single cancel button while a request runs. Any cancel, from the
 * button or from the dialog's own cancel path, is ignored until more than 6 units of
 * MiscFuncs.getSystemTime have passed since the dialog was built. Once a cancel goes through, the
 * cancel listener passes it on to the RequestCancelHandle.
 */
package com.elravo.mmandroid.net;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.AmuletWindow;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.utils.MiscFuncs;

public class WaitDialog extends AmuletWindow {
	
	private long startTime = 0;
	private TextView waitText;
	
	public WaitDialog(Context context, RequestManager.RequestCancelHandle listener) {
		super(context);
		// The cancel delay is measured from construction, not from when the dialog is first shown.
		startTime = MiscFuncs.getSystemTime();
		this.listener = listener;
		// No window animation and null sounds make the dialog appear and disappear with no
		// transition or audio.
		getWindow().getAttributes().windowAnimations = 0;
		closeSound = null;
		openSound = null;
		setCanceledOnTouchOutside(false);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		waitText = (TextView) setContent(R.layout.download_wait).findViewById(R.id.text_wait);
		mBlueButton.setVisibility(View.GONE);
		mRedButton.setText(Lang.text("cancel_word"));
	
		waitText.setText(Lang.text("pleaseWait"));
		
		// cancelListener only runs after super.cancel() goes through, so the handle hears only
		// about cancels that passed the delay check.
		setOnCancelListener(cancelListener);
		mRedButton.setOnClickListener(clickListener);
		
		setImage("gfx/images/data/npc/Quests_Avatar_Katarina.png");
		setXButtonVisible(false);
	}
	
	private RequestManager.RequestCancelHandle listener;
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			if (listener != null)
				listener.onCancel();
		}
	};
	
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			long nowTime = MiscFuncs.getSystemTime();
			if ((nowTime - startTime) > 6)
				cancel();
		}
	};
	
	@Override
	public void cancel() {
		long nowTime = MiscFuncs.getSystemTime();
		if ((nowTime - startTime) > 6)
			super.cancel();
	}
}
