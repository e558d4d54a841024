/*
 * Builds the room's scrollable tool panel. initData reads the bonus slots for one floor from
 * BonusSlotStorage, wraps each in a BonusItem, sorts them by id and adds one InstrumentItem per
 * item to the scroll content. The slots share these BonusItem objects, so getActiveBonusesString
 * reads their running timers, and restoreBonuses feeds saved "artikul=seconds" pairs back to every
 * slot. initData must run before restoreBonuses, getActiveBonusesString or clearInstrumentList,
 * and because clearInstrumentList nulls both lists, initData is needed again after it.
 */
package com.elravo.mmandroid.ui.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.roomui.BonusItem;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.BonusSlotData;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.dataex.UserSettingsData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class InstrumentsList extends RelativeLayout implements
		View.OnClickListener, View.OnTouchListener {
	/**
	 * Filled by initData and sorted by id; null before initData and after clearInstrumentList.
	 */
	public ArrayList<BonusItem> bonuses;
	/**
	 * One InstrumentItem per bonus, in the same order; used to restore and release the slots.
	 */
	public ArrayList<InstrumentItem> listReferences;

	private ScrollView scroll;
	private LinearLayout content;
	private TextView headerText;
	private Button buttonUp, buttonDown;
	private View buttonUpTouchView, buttonDownTouchView;
	private Context context;

	private int floorId;

	/**
	 * Shared by every slot view; initPanelView sets its gravity and top margin.
	 */
	private LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
			SLOT_WIDTH, SLOT_HEIGHT);

	private LinearLayout.LayoutParams itemParamsFirst = new LinearLayout.LayoutParams(
			SLOT_WIDTH, SLOT_HEIGHT);

	/**
	 * Slot size in pixels; also used for the scroll step and the tutorial rectangle.
	 */
	private static int SLOT_WIDTH = 109;
	private static int SLOT_HEIGHT = 46;
	private static int SLOT_MARGIN_TOP = 5;
	private static int DURATION = 250;

	public InstrumentsList(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.instruments_list, this);

		scroll = (ScrollView) findViewById(R.id.instrument_list_scroll);
		content = (LinearLayout) findViewById(R.id.instrument_list_content);
		headerText = (TextView) findViewById(R.id.instruments_list_header);
		headerText.setTypeface(MapActivity.fgDemiCond);
		headerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18);
		headerText.setText(Lang.text("bl.header"));

		// On screens shorter than SCR_HEIGHT_FOR_CHANGE_VIEWS, the header margins shrink and a 260
		// px background is used.
		if (LiquidStorage.SCR_HEIGHT < LiquidStorage.SCR_HEIGHT_FOR_CHANGE_VIEWS) {
			RelativeLayout.LayoutParams hlp = (LayoutParams) headerText
					.getLayoutParams();
			hlp.setMargins(12, 2, 0, 0);

			ImageView bkgNew = (ImageView) findViewById(R.id.instruments_bkg);
			bkgNew.setBackgroundResource(R.drawable.instruments_bkg_new2);
			RelativeLayout.LayoutParams lp = (LayoutParams) bkgNew
					.getLayoutParams();
			lp.height = 260;
			bkgNew.setLayoutParams(lp);
		}

		buttonUp = (Button) findViewById(R.id.instr_scroll_up);
		buttonDown = (Button) findViewById(R.id.instr_scroll_down);
		buttonUp.setOnClickListener(this);
		buttonDown.setOnClickListener(this);

		scroll.setOnTouchListener(this);
		content.setOnTouchListener(this);
		buttonUpTouchView = findViewById(R.id.instr_scroll_up_touch);
		buttonDownTouchView = findViewById(R.id.instr_scroll_down_touch);
		buttonUpTouchView.setOnClickListener(this);
		buttonDownTouchView.setOnClickListener(this);
	}

	/**
	 * Init some stuff
	 */
	public void initData(int floorId) {
		// context is replaced by the current activity, which the slots are created with.
		context = LiquidStorage.getActivity();
		bonuses = new ArrayList<BonusItem>();
		this.floorId = floorId;
		// Any floor other than 3 becomes 1, so floor 2 or 0 both load floor 1's slots.
		if (this.floorId != 3) {
			this.floorId = 1;
		}

		listReferences = new ArrayList<InstrumentItem>();
		initDataFromStorage();
		initPanelView();
	}

	public void initData() {
		initData(1);
	}

	/**
	 * Init view bonus panel
	 */
	private void initPanelView() {
		int count = bonuses.size();
		int i;

		itemParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		itemParams.topMargin = SLOT_MARGIN_TOP;

		itemParamsFirst.leftMargin = 0;
		itemParamsFirst.topMargin = 2;

		content.removeAllViews();
		// Sorted ascending by BonusItem id, e.g. ids 5, 2, 9 become 2, 5, 9, which sets the slot
		// order from top to bottom.
		Collections.sort(bonuses, new Comparator<BonusItem>() {
			@Override
			public int compare(BonusItem it1, BonusItem it2) {
				return it1.getId() - it2.getId();
			}
		});

		for (i = 0; i < count; i++) {
			InstrumentItem item = new InstrumentItem(this.context, bonuses.get(i));
			content.addView(item, itemParams);
			listReferences.add(item);
		}

		
		// content is put back as the scroll's only child after being filled.
		scroll.removeAllViews();
		scroll.addView(content);
	}

	/**
	 * Init data from storage
	 */
	private void initDataFromStorage() {
		Collection<BonusSlotData> bonusSlots = BonusSlotData.BonusSlotStorage
				.get().all();
		for (BonusSlotData bonusSlot : bonusSlots) {
			if (bonusSlot.floorId == floorId) {
				BonusItem item = new BonusItem(bonusSlot);
				item.updateArtifact();
				bonuses.add(item);
			}
		}
	}

	public void restoreBonuses() {
		// usingNow is emptied first, so restored actions start with no artikul marked as in use.
		InstrumentAction.usingNow.clear();
		// The rr_bonus setting has the form built by getActiveBonusesString, e.g. "12=30,15=7".
		// Empty entries, entries without exactly one "=", and non-numeric parts are skipped.
		for (String s : UserSettingsData.UserSettingsStorage.get().getSetting("rr_bonus").split(
				",")) {
			if (s.length() == 0)
				continue;
			Log.d("RestoreBonus", s);
			String v[] = s.split("=");
			if (v.length != 2)
				continue;
			try {
				int art = Integer.parseInt(v[0]);
				int tm = Integer.parseInt(v[1]);
				// Each pair goes to every slot; only the slot with that artikul acts on it.
				for (InstrumentItem b : listReferences) {
					b.restoreBonus(art, tm);
				}
			} catch (Exception e) {
				continue;
			}
		}
	}

	/**
	 * Releases every slot through clearSelf, then nulls both lists and context.
	 */
	public void clearInstrumentList() {
		content.removeAllViews();
		for (InstrumentItem curInstr : listReferences) {
			curInstr.clearSelf();
		}
		listReferences.clear();
		listReferences = null;
		bonuses.clear();
		bonuses = null;
		scroll.removeAllViews();
		context = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.instr_scroll_up_touch: {
			// Scrolls up by one slot plus its margin, 46 + 5 = 51 px; the down area scrolls the
			// same amount down.
			scroll.smoothScrollBy(DURATION, -(SLOT_HEIGHT + SLOT_MARGIN_TOP));
			break;
		}
		case R.id.instr_scroll_down_touch:
			scroll.smoothScrollBy(DURATION, SLOT_HEIGHT + SLOT_MARGIN_TOP);
			break;
		}

	}

	public Rect getRectForTutor() {
		// The default area is the rightmost 110 px from y 355 to 400. If a first slot exists, its
		// screen position, moved up by the tutorial root margin, gives a 109 x 46 rectangle
		// instead.
		Rect rect = new Rect(LiquidStorage.SCR_WIDTH - 110, 355,
				LiquidStorage.SCR_WIDTH, 400);
		View item = content.getChildAt(0);
		if (item != null) {
			int[] loc = new int[2];
			item.getLocationOnScreen(loc);
			loc[1] -= TutorialManager.getInstance().getRootMarginTopInRoom();
			rect.set(loc[0], loc[1], loc[0] + SLOT_WIDTH, loc[1] + SLOT_HEIGHT);
		}

		return rect;
	}

	public Rect getRectForCompas() {
		return new Rect();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes the touch, so the list cannot be dragged during the tutorial.
		return TutorialManager.getInstance().inTutorial();
	}

	/**
	 * Joins the running timers as "artikul=seconds" with commas: artikul 12 at 30 s and 15 at 7 s
	 * give "12=30,15=7", and no running timers give an empty string.
	 */
	public String getActiveBonusesString() {
		String res = "";
		for (BonusItem bi : bonuses) {
			if (bi.isTimerRun) {
				res += (res.length() > 0 ? "," : "")
						+ String.valueOf(bi.getArtikulId()) + "=" + bi.time;
			}
		}
		return res;
	}
	
}
