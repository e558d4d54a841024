/*
 * Shows a short-lived panel with up to five items from the collection that a newly received
 * artikul belongs to, then moves that artikul's count from its old value to its new one. A single
 * instance is created on first use and added to the current activity's root layout. Static
 * showForArtikul fills it from ArtikulStorage, InventoryStorage and SetStorage. It then starts a
 * TimeLine that refreshes the highlighted item partway through and hides the panel near the end.
 * Tapping the visible panel opens the collections dialog for the shown set.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.SetData;
import com.elravo.mmandroid.data.SetStorage;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.ui.widgets.FrameLayout;
import com.elravo.mmandroid.utils.MiscFuncs;
import com.elravo.mmandroid.utils.TimeLine;

import java.util.ArrayList;
import java.util.HashMap;

public class CollectionMiniPanel extends FrameLayout implements View.OnClickListener {

	private final static String TAG = "minipanel";

	/**
	 * Unscaled panel size. setupLayoutParams multiplies both values by the view's scale, but the
	 * centering margin uses the unscaled width.
	 */
	public final static int PANEL_WIDTH = 322;
	public final static int PANEL_HEIGHT = 125;

	/**
	 * Number of item slots in the layout. setupItems looks up exactly this many, and
	 * setupWithArtikul reads this many entries of the set's list.
	 */
	private final static int MAX_ITEMS = 5;
	/**
	 * Length of one TimeLine run per showing; the hide callback is placed 0.1 before its end.
	 */
	private final static float TIME_FOR_SHOW = 5;
	/**
	 * Image alpha for owned items, and the dimmed alpha used when the count is zero.
	 */
	private final static int ALPHA_EXIST = 255;
	private final static int ALPHA_NOT_EXIST = 100;

	/**
	 * Counts the panels shown, across all calls; it is read only by the item animation log line.
	 */
	private static int ind = 0;

	private TimeLine timeLine;
	/**
	 * True from show until hide or hidePanel; showForArtikul ignores new artikuls while it is set.
	 */
	private boolean visible = false;
	private Animation animPanelIn, animPanelOut, animItem;
	private ArtikulData artikulData;

	/**
	 * Set and slot of the artikul being shown, plus how many were just added. artikulIndex selects
	 * which background flashes and which count is first shown reduced.
	 */
	private int setId = -1;
	private int artikulIndex = -1;
	private int artikulCount = -1;

	private android.widget.FrameLayout content;
	private SetData setData;
	private ViewGroup[] items;
	private ImageView[] images;
	private ImageView[] bkgs;
	private TextView[] counts;
	private TextView title;

	/**
	 * One panel is reused for every showing; it is built with the activity that is current on
	 * first use.
	 */
	private static CollectionMiniPanel instance = null;

	/**
	 * Order matters here. The layout params need the scaled view, and the panel is added to the
	 * root layout but kept GONE until first shown.
	 */
	public CollectionMiniPanel(Context context) {
		super(context, R.layout.collection_minipanel);
		MiscFuncs.scaleAll(view);
		setupLayoutParams();
		createTimeLine();
		initAnimation();
		setOnClickListener(this);
		attachMiniPanel();
		setVisibility(View.GONE);
	}

	public static void showForArtikul(int artikulId, int count) {
		showForArtikul(artikulId, count, false);
	}

	/**
	 * Calls made while the panel is visible are dropped, so an artikul received during a showing
	 * is not displayed. The panel appears only when setupWithArtikul found the set, because it
	 * sets setData to null before each lookup.
	 */
	public static void showForArtikul(int artikulId, int count, boolean notAdded) {
		checkAndInit();
		if (instance.visible) return;
		instance.setupWithArtikul(artikulId, count, notAdded);
		if (instance.setData != null) {
			ind++;
			instance.show();
		}
	}

	/**
	 * Hides at once without the out animation. It stops the timer so the hide cue cannot fire
	 * later, and posts the GONE change to the view's queue. It does nothing before the first
	 * showing or while hidden.
	 */
	public static void hidePanel() {
		if (instance != null && instance.visible) {
			instance.timeLine.stop();
			instance.post(new Runnable() {
				@Override
				public void run() {
					instance.setVisibility(View.GONE);
				}
			});
			instance.visible = false;
		}
	}

	private static void checkAndInit() {
		if (instance == null)
			instance = new CollectionMiniPanel(LiquidStorage.getCurrentActivity());
	}

	/**
	 * Two fixed cues per run. At 0.8 the highlighted item switches to its current count and
	 * flashes; at TIME_FOR_SHOW minus 0.1, which is 4.9, the panel slides out.
	 */
	private void createTimeLine() {
		timeLine = new TimeLine(TIME_FOR_SHOW);
		timeLine.addCallback(new TimeLine.TimeLineCallback() {
			@Override
			public void onTime() {
				startItemUpdate();
			}
		}, 0.8f);
		timeLine.addCallback(new TimeLine.TimeLineCallback() {
			@Override
			public void onTime() {
				hide();
			}
		}, TIME_FOR_SHOW - 0.1f);
	}

	/**
	 * The out animation's listener makes the view GONE only after it has slid out, so hide()
	 * leaves it drawn while the animation runs.
	 */
	private void initAnimation() {
		animItem = AnimationUtils.loadAnimation(LiquidStorage.getCurrentActivity(), R.anim.collection_minipanel_item_anim);
		animPanelIn = AnimationUtils.loadAnimation(LiquidStorage.getCurrentActivity(), R.anim.collection_minipanel_in);
		animPanelOut = AnimationUtils.loadAnimation(LiquidStorage.getCurrentActivity(), R.anim.collection_minipanel_out);
		animItem.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				bkgs[artikulIndex].clearAnimation();
				bkgs[artikulIndex].setVisibility(View.GONE);
			}
		});
		animPanelOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				instance.setVisibility(View.GONE);
			}
		});
	}

	private void setupItemsBkg() {
		if (bkgs != null)
			for (ImageView bkg : bkgs) {
				bkg.setVisibility(View.GONE);
			}
	}

	/**
	 * Clears any leftover highlight, animates in only when hidden, and always restarts the
	 * timeline from zero.
	 */
	private void show() {
		setupItemsBkg();
		if (!visible) {
			setVisibility(View.VISIBLE);
			startPanelAnimation(true);
			visible = true;
		}
		timeLine.stop();
		timeLine.restart();
	}

	private void hide() {
		startPanelAnimation(false);
		visible = false;
		timeLine.stop();
	}

	private void startPanelAnimation(boolean in) {
		startAnimation(in ? animPanelIn : animPanelOut);
	}

	/**
	 * Flashes the slot background for 200 ms by showing it and posting a delayed hide on the same
	 * view.
	 */
	private void startItemBkgAnimation() {
		Log.d(TAG, "item_anim: ind = " + ind + " artikul = " + artikulData.id);
		bkgs[artikulIndex].setVisibility(View.VISIBLE);
		bkgs[artikulIndex].postDelayed(new Runnable() {
			@Override
			public void run() {
				bkgs[artikulIndex].setVisibility(View.GONE);
			}
		}, 200);
	}

	/**
	 * Re-renders the highlighted slot with lastAdd false, so the count now includes the added
	 * amount.
	 */
	private void startItemUpdate() {
		updateArtikulCount(artikulData, artikulIndex, false);
		startItemBkgAnimation();
	}

	/**
	 * Returns early, leaving setData null, when the artikul or its set is unknown or the player
	 * holds none of the artikul. After that, slot images are loaded for the first MAX_ITEMS
	 * entries of the set, skipping ids unknown to ArtikulStorage. The slot whose id matches the
	 * received artikul becomes artikulIndex.
	 */
	private void setupWithArtikul(int artikulId, int count, boolean notAdded) {
		this.artikulCount = count;
		setData = null;
		artikulData = ArtikulStorage.getArtikul(artikulId);
		if (artikulData == null) {
			Log.d(TAG, "artData == null");
			return;
		}
		if (InventoryStorage.getItemCnt(artikulId) == 0) return;
		setId = artikulData.setId;
		setData = SetStorage.getSet(setId);
		if (setData == null) {
			Log.d(TAG, "setData == null");
			return;
		}
		title.setText(Lang.text(setData.title));
		ArrayList<Integer> artikuls = setData.getArtikuls();
		if (artikuls == null) {
			Log.d(TAG, "setArtikuls == null");
			return;
		}
		Log.d("Collections|debug", "setData.id=" + setData.id + " artikuls.size=" + artikuls.size());
		for (int i = 0; i < MAX_ITEMS; i++) {
			ArtikulData artData = ArtikulStorage.getArtikul(artikuls.get(i));
			if (artData == null)
				continue;
			LoaderImageView.LoaderImageViewToExist(images[i], artData.getFullFileName());
			if (artData.id.equals(artikulData.id)) {
				// This must be set before the call below, which compares index with artikulIndex
				// to decide whether to subtract the added amount.
				artikulIndex = i;
				updateArtikulCount(artData, i, true);
			} else
				updateArtikulCount(artData, i, false);
		}
	}

	/**
	 * With lastAdd on the highlighted slot, the count shown is the one before the addition. For
	 * example, holding 3 after receiving 1 first reads 2, then 3 at the timeline cue. Negative
	 * results clamp to 0. Multi-piece artikuls show owned/required, e.g. 2/5; single-piece ones
	 * show x followed by the count, or nothing at zero. Both forms dim the icon at zero.
	 */
	private void updateArtikulCount(ArtikulData artData, int index, boolean lastAdd) {
		InventoryData invData = InventoryStorage.getItem(artData.id);
		int itemCnt = invData == null ? 0 : invData.getCnt();
		if (artikulIndex == index && lastAdd) {
			itemCnt -= artikulCount;
		}
		if (itemCnt < 0) itemCnt = 0;
		if (artData.setCnt > 1) {
			images[index].setAlpha(
					itemCnt > 0 ? ALPHA_EXIST : ALPHA_NOT_EXIST);
			counts[index].setText(itemCnt + "/" + artData.setCnt);
		} else {
			images[index].setAlpha(
					itemCnt > 0 ? ALPHA_EXIST : ALPHA_NOT_EXIST);
			counts[index].setText(itemCnt > 0 ? "x" + itemCnt : "");
		}
	}

	private void attachMiniPanel() {
		RelativeLayout rlMain = (RelativeLayout) LiquidStorage.getCurrentActivity().findViewById(R.id.root);
		rlMain.addView(this);
	}

	private void detachMiniPanel() {
		RelativeLayout rlMain = (RelativeLayout) LiquidStorage.getCurrentActivity().findViewById(R.id.root);
		rlMain.removeView(this);
	}

	/**
	 * Example: with SCR_WIDTH 1280 the left margin is (1280 - 322) / 2 = 479 and the top margin is
	 * 80. On full HD screens the panel moves to top 200 and sits 100 further left.
	 */
	private void setupLayoutParams() {
		float scale = MiscFuncs.isOldAndroid() ? 1 : view.getScaleX();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				(int) (PANEL_WIDTH * scale),
				(int) (PANEL_HEIGHT * scale));
		params.setMargins((LiquidStorage.SCR_WIDTH - PANEL_WIDTH) / 2, 80, 0, 0);
		if (LiquidStorage.isFullHD()) {
			params.topMargin = 200;
			params.leftMargin = (LiquidStorage.SCR_WIDTH - PANEL_WIDTH) / 2 - 100;
		}
		setLayoutParams(params);
	}

	/**
	 * Each of the five slot layouts holds an image, a count and a background view with the same
	 * ids. The three arrays therefore share indices with the set's artikul order.
	 */
	private void setupItems() {
		items = new ViewGroup[MAX_ITEMS];
		items[0] = (ViewGroup) content.findViewById(R.id.minipanel_item1);
		items[1] = (ViewGroup) content.findViewById(R.id.minipanel_item2);
		items[2] = (ViewGroup) content.findViewById(R.id.minipanel_item3);
		items[3] = (ViewGroup) content.findViewById(R.id.minipanel_item4);
		items[4] = (ViewGroup) content.findViewById(R.id.minipanel_item5);
		images = new ImageView[MAX_ITEMS];
		counts = new TextView[MAX_ITEMS];
		bkgs = new ImageView[MAX_ITEMS];
		for (int i = 0; i < MAX_ITEMS; i++) {
			images[i] = (ImageView) items[i].findViewById(R.id.item_artifact_image);
			counts[i] = (TextView) items[i].findViewById(R.id.item_artifact_count);
			bkgs[i] = (ImageView) items[i].findViewById(R.id.item_artifact_bkg);
		}
	}

	/**
	 * title and the slot arrays are read by setupWithArtikul and setupTypefaces, so this must run
	 * before either of them.
	 */
	@Override
	public void setupWidgets() {
		title = (TextView) findViewById(R.id.collection_mini_title);
		content = (android.widget.FrameLayout) findViewById(R.id.minipanel_content);
		setupItems();
	}

	@Override
	public void setupTypefaces() {
		title.setTypeface(MapActivity.fgDemiCond);
		for (TextView t : counts) {
			t.setTypeface(MapActivity.fgMediumCond);
		}
	}

	/**
	 * Ignored during the tutorial and while hidden. Otherwise it opens the collections dialog for
	 * the last shown set, on a new dialog layer named after this class.
	 */
	@Override
	public void onClick(View v) {
		if (TutorialManager.getInstance().inTutorial() || !visible)
			return;
		if (v.equals(this)) {
			HashMap<String, Object> options = new HashMap<String, Object>();
			options.put("setId", setId);
			DialogManager.getInstance().addNewLayer(CollectionMiniPanel.class.getName());
			DialogManager.getInstance().showDialog(DialogManager.DIALOG_COLLECTIONS, options, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
		}
	}
}
