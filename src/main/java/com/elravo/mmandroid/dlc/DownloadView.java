/*
 * A FrameLayout inflated from download_progress that shows a progress bar and a text line and
 * forwards taps on its touch_zone view to a single DownloadViewListener.
 */
package com.elravo.mmandroid.dlc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elravo.mmandroid.R;

public class DownloadView extends FrameLayout implements DownloadItem,
		View.OnClickListener {
	private ProgressBar mProgress;
	private TextView mText;

	private DownloadViewListener listener;

	public DownloadView(Context context) {
		super(context);
		init();
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.download_progress, this, true);
		findViewById(R.id.touch_zone).setOnClickListener(this);
		mProgress = (ProgressBar) findViewById(R.id.progress);
		mText = (TextView) findViewById(R.id.bundle_text);
	}

	@Override
	public void setProgress(final int value) {
		// Posted to the view's queue so callers on other threads can update progress, and the
		// change is applied on the UI thread.
		mProgress.post(new Runnable() {
			@Override
			public void run() {
				mProgress.setProgress(value);
			}
		});
	}

	@Override
	public void setText(final String text) {
		// Posted through the same view as setProgress, so text and progress updates are applied in
		// the order they were made.
		mProgress.post(new Runnable() {
			@Override
			public void run() {
				mText.setText(text);
			}
		});
	}
	
	@Override
	public void setMax(int max) {
		// Unlike the two setters above, this is applied at once and not posted.
		mProgress.setMax(max);		
	}

	@Override
	public void setDownloadViewListener(DownloadViewListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.touch_zone:
			// Only one listener is held, and while it is null taps are ignored.
			if (listener != null)
				listener.onClick();
			break;

		}
	}

}
