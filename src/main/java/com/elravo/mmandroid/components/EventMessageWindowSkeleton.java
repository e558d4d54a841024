/*
 * Abstract base for event action windows. The constructor stores the event data and parses its
 * button spec into _btnInfo. A subclass then calls constructWindowClip, which inflates and scales
 * the action layout, fills the header image, title, text and scroll area, and finally calls
 * prepareWindowClip. There the subclass adds item slots row by row with addOneItem and picks a
 * button arrangement with the show helpers. Either close control dismisses the window.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.data.EventMessageData;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;

public abstract class EventMessageWindowSkeleton extends BaseWindow implements View.OnClickListener
{
	public static final int ITEM_STANDART_HEIGHT = 58;
	public static final int ITEM_STANDART_WIDTH = 70;
	
	protected final String CLOSE_BTN_CONTROL_CLIP = "_close_button_";
	protected final String CLOSE_BTN_BACKGRND_CLIP = "_button_back_";
	protected final String ACTION_BTN_CONTROL_CLIP = "_buy_button_";
	protected final String ACTION_BTN_BACKGRND_CLIP = "_button2_back_";

	protected final boolean BTN_ENABLED = true;
	protected final boolean BTN_DISABLED = false;

	//curent action data
	protected String[] _btnInfo;
	protected EventMessageData _eMData = null;
	//dispaly elements
	protected Button _actionButton;
	protected Button _closeButton;
	
	protected TextView currentText;
	protected RelativeLayout content_layout;
	protected ArrayList<EventMessageWindowItem> _myItems;
	
	/**
	 * addOneItem only creates rows from the seventh item on, so a subclass must assign the first
	 * row before adding item 0.
	 */
	protected LinearLayout curRow;
	
	public EventMessageWindowSkeleton(Context context, EventMessageData newEMData)
	{
		super(context);
		curRow = null;
		_eMData = newEMData;
		_myItems = new ArrayList<EventMessageWindowItem>();

		MiscFuncs.scaleAll(view);

		// Needs a non-null _eMData with a non-null buttons string.
		prepareActionButtonInfo();

	}

	/**
	 * The spec is trimmed and split on "/" when it contains one, otherwise on "-". For example,
	 * "12/Go" and "12-Go" both give {"12","Go"}. An empty spec, or one such as "/" that splits to
	 * an empty array, falls back to the two-element default. A spec with no separator gives a
	 * single element.
	 */
	protected void prepareActionButtonInfo()
	{
		if (_eMData.buttons.length() != 0)
		{
			if  (_eMData.buttons.indexOf("/")>=0)
				_btnInfo = _eMData.buttons.trim().split("/");
			else
				_btnInfo = _eMData.buttons.trim().split("-");
		}
		
		if ((_btnInfo == null) || (_btnInfo.length < 1))
		{
			_btnInfo = new String[2];
			_btnInfo[0] = "";// аction id
			_btnInfo[1] = "Error";// title
		}
	}
	
	
	/**
	 * After setContentView, every findViewById resolves against the new layout. The scroll area is
	 * forced to 240 high on screens shorter than the switch threshold, otherwise it keeps the
	 * layout height. prepareWindowClip runs last so the subclass sees content_layout and
	 * currentText already set.
	 */
	protected void constructWindowClip()
	{
		LayoutInflater in = (LayoutInflater) LiquidStorage.getCurrentActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		final View layout = in.inflate(R.layout.dialog_action_window,null, true);
		
		MiscFuncs.scaleAll(layout);
		setContentView(layout);

		ImageView bckPic = (ImageView) findViewById(R.id.dialog_event_bkg);
		LoaderImageView.loadDownloadableBitmapToUi(bckPic, "gfx/drawable_resources/event_bkg_top.jpg");

		currentText = (TextView)findViewById(R.id.action_text);
		currentText.setTypeface(MapActivity.fgMediumCond);
		content_layout = (RelativeLayout) findViewById(R.id.action_content_layout);
		ScrollView content_scroll = (ScrollView) findViewById(R.id.action_content_scroll);
		RelativeLayout.LayoutParams scrollLp = (RelativeLayout.LayoutParams)content_scroll.getLayoutParams();
		if (LiquidStorage.SCR_HEIGHT < LiquidStorage.SCR_HEIGHT_FOR_CHANGE_VIEWS) {
			scrollLp.height = 240;
		}
		content_scroll.setLayoutParams(scrollLp);

		//init close button
		((Button)findViewById(R.id.close_button)).setOnClickListener(this);

		ImageView actionPic = ((ImageView)findViewById(R.id.action_pic));
		// The stub drawable is used for the header picture when the downloadable image is not
		// available.
		LoaderImageView.LoaderImageViewToExistNeedStub(actionPic, _eMData.getFullHader(), R.drawable.stub_event_header);

		setTextToTextView(R.id.action_header,  Lang.text(_eMData.title), true);
		prepareWindowClip();
	}

	/**
	 * controlId must refer to a Button, because the returned view is cast to one.
	 */
	protected Button prepareButton(int controlId, String buttonText)
	{
		Button  res = null;
		res = (Button)setTextToTextViewAndGetIt(controlId, buttonText, false);

		return res;
	}
	
	/**
	 * These helpers use _actionButton and _closeButton, which this class never assigns, so a
	 * subclass must set them first.
	 */
	protected void showBothCloseAndAction()
	{
		((FrameLayout)findViewById(R.id.button_back)).setVisibility(View.VISIBLE);
		((FrameLayout)findViewById(R.id.button2_back)).setVisibility(View.VISIBLE);

		_actionButton.setVisibility(View.VISIBLE);
		_closeButton.setVisibility(View.VISIBLE);
	}
	
	protected void showActionHideClose()
	{
		_actionButton.setVisibility(View.VISIBLE);
		((FrameLayout)findViewById(R.id.button2_back)).setVisibility(View.VISIBLE);
		((FrameLayout)findViewById(R.id.button_back)).setVisibility(View.GONE);
	}

	protected void showCloseHideAction()
	{
		((FrameLayout)findViewById(R.id.button2_back)).setVisibility(View.GONE);
		((FrameLayout)findViewById(R.id.button_back)).setVisibility(View.VISIBLE);
		_closeButton.setVisibility(View.VISIBLE);
	}
	
	abstract protected void prepareWindowClip();
	
	/**
	 * The bar and its frame are shown for any value, but colour, width and label change only for 0
	 * to 100. 0 to 32 is red, 33 to 65 yellow and 66 to 100 blue. Width is 333 times the
	 * percentage over 100, so 50 gives 166.5, truncated to 166 pixels, and the label "50%".
	 */
	protected void setProgressBar(int percents)
	{
		((ImageView)findViewById(R.id.scale)).setVisibility(View.VISIBLE);

		ProgressBar scaleProgress = (ProgressBar)findViewById(R.id.scale_progress);
		scaleProgress.setVisibility(View.VISIBLE);
		
		if ((percents > -1) && (percents < 101))
		{
			if (percents < 33){
				scaleProgress.setBackgroundResource(R.drawable.event_scale_red);
			} else if (percents < 66){
				scaleProgress.setBackgroundResource(R.drawable.event_scale_yellow);
			} else {
				scaleProgress.setBackgroundResource(R.drawable.event_scale_blue);
			}
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (333 * percents/100.0), 21);
			lp.setMargins(140, 239, 0, 0);
			scaleProgress.setLayoutParams(lp);
			((TextView)findViewById(R.id.action_timer)).setText(percents + "%");
			((TextView)findViewById(R.id.action_timer)).setTextColor(0xfffefefe);
		}
	}
	
	/**
	 * Items fill rows of six. For itemInd 6, row 1 position 0 starts a new row with id 6, placed
	 * below the previous row. Item 12 then starts a row below id 6. Items must arrive in index
	 * order and already have an initialised myClip. Each slot is 68 wide and itemsHeigh high.
	 */
	protected void addOneItem(EventMessageWindowItem item, int itemInd, int itemsNum, int itemsHeigh, int itemsWidth)
	{

		int row_num = itemInd/6;

		int pos_in_row = itemInd%6;
		
		// every 6 items start a new row below the previous one
		if ((row_num > 0) && (pos_in_row == 0))
		{
			LinearLayout tmp = curRow;
			curRow = new LinearLayout(this.getContext());
			curRow.setId(itemInd);
			curRow.setGravity(Gravity.CENTER);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(515, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.BELOW, tmp.getId());
			content_layout.addView(curRow, lp);
		}
		
		_myItems.add(item);
		
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(68, itemsHeigh);
		item.myClip.setLayoutParams(param);
		curRow.addView(item.myClip);
	}
	
	/**
	 * btnText must be non-null. An empty string keeps the button's current text and only changes
	 * its enabled state.
	 */
	protected void setButton(Button btn, boolean enabled, String btnText)
	{
		btn.setEnabled(enabled);
		if (btnText.length() != 0)
			btn.setText(btnText);
	}
	
	@Override
	public void onClick(View v){
		// The base handler is given the bttn_close view whatever was clicked. Then either close id
		// dismisses the window, and other ids do nothing more here.
		super.onClick(findViewById(R.id.bttn_close));
		switch (v.getId()){
			case R.id.close_button:
			case R.id.bttn_close:
				dismiss();
				break;
		}
	}
}
