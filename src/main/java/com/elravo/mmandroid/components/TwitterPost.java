/*
 * A dialog for editing a message and handing it to a TwitterPostListener. Pressing Send checks the
 * text with twitter4j's CharacterUtil length rule. Text over the limit shows a toast and leaves
 * the dialog open; otherwise the text goes to the listener and the dialog is dismissed. A
 * TextWatcher keeps a remaining-character counter up to date, red when negative, and Cancel only
 * dismisses.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elravo.mmandroid.R;

import twitter4j.util.CharacterUtil;

public class TwitterPost extends BaseWindow {
	
	private TwitterPostListener mListener;
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.send_button:
				// The text is measured with twitter4j's counting rule, not String.length(), so the
				// check uses the same measure as the counter in onTextChanged.
				if (CharacterUtil.isExceedingLengthLimitation(mEditText.getText().toString())) {
					Toast.makeText(getContext(),
							"Twitter posts can only be 140 characters in length.", Toast.LENGTH_SHORT).show();
				} else {
					// mListener is never null-checked, so the constructor's listener must be
					// non-null or Send throws.
					mListener.onPost(mEditText.getText().toString());
					dismiss();
				}
				break;
			case R.id.cancel_button:
				dismiss();
				break;
			}
		}
	};

	private EditText mEditText;
	private TextView mCountText;
	
	public TwitterPost(Context context, String message, TwitterPostListener listener) {
		super(context, R.layout.twitter_post, false);
		mListener = listener;
		findViewById(R.id.send_button).setOnClickListener(clickListener);
		findViewById(R.id.cancel_button).setOnClickListener(clickListener);
		
		((Button) findViewById(R.id.cancel_button)).setText("Cancel");
		((Button) findViewById(R.id.send_button)).setText("Send to Twitter");
		
		mEditText = (EditText) findViewById(R.id.message);
		// The message is set before the watcher is attached, so this first setText does not update
		// the counter.
		mEditText.setText(message);
        mCountText = (TextView) findViewById(R.id.text_count);
        // The counter starts hidden; onTextChanged sets its text and colour but not its
        // visibility.
        mCountText.setVisibility(View.GONE);
        mEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Example: text that counts as 150 characters gives 140 - 150 = -10, which takes
				// the red branch below and is shown as "-10".
				final int symbolsLeft = 140 - CharacterUtil.count(s.toString());
				
				if (symbolsLeft < 0) {
					mCountText.setTextColor(getContext().getResources().getColor(R.color.red4));
				} else {
					mCountText.setTextColor(getContext().getResources().getColor(R.color.black));
				}
				
                mCountText.setText(String.valueOf(symbolsLeft));
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
        });
        mEditText = (EditText) setTextToTextViewAndGetIt(R.id.message, message, false);
	}
	
	public interface TwitterPostListener {
		public void onPost(String message);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
