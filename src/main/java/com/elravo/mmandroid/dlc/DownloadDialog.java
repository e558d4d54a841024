/*
 * Dialog in the amulet window style that lets the user start content downloads and shows one
 * progress row per download. The blue button and cancelling are both forwarded to the
 * DownloadDialogListener; the red button is hidden. getDownloadView creates and adds progress
 * rows, and removeDownloadView takes them out.
 */
package com.elravo.mmandroid.dlc;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.AmuletWindow;
import com.elravo.mmandroid.data.Lang;

public class DownloadDialog extends AmuletWindow {
	
	private TextView downloadText;
	private LinearLayout mProgressList;
	private DownloadDialogListener listener;
	
	public DownloadDialog(Context context, DownloadDialogListener listener) {
		super(context);
		this.listener = listener;
	}
	
	/**
	 * Views are looked up here, so getDownloadView, setText and setButtonText depend on onCreate
	 * having run first; before that the fields are null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		
		View v = setContent(R.layout.download_dialog);
		
		downloadText = (TextView)v.findViewById(R.id.text_download);
		mProgressList = (LinearLayout)v.findViewById(R.id.progress_list);
		
		mRedButton.setVisibility(View.GONE);
		mBlueButton.setOnClickListener(onClickListener);
		mBlueButton.setText(Lang.text("download.btn_start"));
		
		setOnCancelListener(onCancelListener);
		setImage("gfx/images/data/npc/Quests_Avatar_Katarina.png");
		setTitle(Lang.text("download.title"));
		setText(Lang.text("download.text"));
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch(view.getId()) {
			case R.id.bttn_blue:
				listener.onButtonClick();
				break;
			}
		}
	};
	
	private DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			listener.onClose();
		}
	};	
	
	public DownloadView getDownloadView() {
		DownloadView progressView = new DownloadView(getContext());
		mProgressList.addView(progressView);
		return progressView;
	}
	
	public void removeDownloadView(View view) {
		mProgressList.removeView(view);
	}
	
	public void setButtonText(String text) {
		mBlueButton.setText(text);
	}
	
	/**
	 * Overrides the window's setText to write into this layout's own text view, so the call in
	 * onCreate fills that view after it has been found.
	 */
	public void setText(String text) {
		downloadText.setText(text);
	}
}
