/*
 * Shows a small store window offering four artikuls whose ids come from params "items". Its texts
 * and target shop tab are chosen by the type of the first artikul. A static currentInstance points
 * at the open window and is cleared on dismiss. Using an item either reports the time left on an
 * active amulet or bonus, or runs the artikul's first action on the server. Buying opens
 * AdsBonusItemInfoDialog with this window as buy listener, and onItemBuy buys one unit. The cancel
 * button acts as a link to the full store on the matching tab.
 */
package com.elravo.mmandroid.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.ActionCommand;
import com.elravo.mmandroid.commands.BuyCommandData;
import com.elravo.mmandroid.commands.BuyListCommand;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.dataex.ArtifactArtikulActionData;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.SoundManager;
import com.elravo.mmandroid.ui.widgets.ItemTabView;
import com.elravo.mmandroid.utils.MiscFuncs;
import com.elravo.mmandroid.utils.StrFuncs;

import java.util.ArrayList;
import java.util.HashMap;

public class AdsWindow extends BaseWindow implements MinistoreItem.OnUseListener, ItemInfoDialog.OnUseItemListener, BonusItemInfoDialog.OnBuyItemListener {

	private TextView	mTitle;
	private TextView	mTextFlavour;
	private TextView	mTextFood;
	private TextView	mBtnCancel;
	private ArrayList<Integer> ads = null;
	/**
	 * The four slots require at least four ids in ads, since initDialog reads ads.get(0) to
	 * ads.get(3).
	 */
	private MinistoreItem[] items = new MinistoreItem[4];
	/**
	 * Stays SPECIAL when the first artikul's type matches none of the four checked types.
	 */
	private ItemTabView.ItemTab shopTabId = ItemTabView.ItemTab.SPECIAL;
	
	public static AdsWindow currentInstance=null;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public AdsWindow(Context context, HashMap<String, Object> params) {
		super(context, R.layout.dialog_ministore, false);
		LoaderImageView.loadDownloadableBitmapToUi((ImageView) findViewById(R.id.ministore_window_bkg),
				"gfx/drawable_resources/ministore_bg.jpg");
		MiscFuncs.scaleAll(view);
		// On a screen height of 552 the content is scaled to 95% and moved up 13 pixels.
		if (LiquidStorage.SCR_HEIGHT == 552) {
			findViewById(R.id.content).setScaleX(0.95f);
			findViewById(R.id.content).setScaleY(0.95f);
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ((RelativeLayout) findViewById(R.id.content)).getLayoutParams();
			lp.topMargin=-13;
			findViewById(R.id.content).setLayoutParams(lp);
		}

		currentInstance = this;
		// The list is cast without checks; a list of fewer than four ids fails in initDialog.
		ads = (ArrayList<Integer>) params.get("items");
	}

	public void dismiss() {
		// Cleared before the parent dismiss, so currentInstance never points at a closed window
		// opened here.
		currentInstance = null;
		super.dismiss();
	}

	@Override
	protected void initDialog() {
		super.initDialog();
		items[0] = (MinistoreItem) findViewById(R.id.ministore_item1);
		items[1] = (MinistoreItem) findViewById(R.id.ministore_item2);
		items[2] = (MinistoreItem) findViewById(R.id.ministore_item3);
		items[3] = (MinistoreItem) findViewById(R.id.ministore_item4);
		for (int i=0; i<4; i++)
			items[i].setListener(this);
		// The prefix builds text keys such as "ads.energy.flavor"; with no matching type the key
		// becomes "ads.flavor".
		String typeLang="";
		int typeId = ArtikulStorage.getArtikul(ads.get(0)).typeId;
		if (typeId==ArtikulStorage.ARTIFACT_TYPE_ENERGETIC) {
			typeLang = "energy.";
			shopTabId = ItemTabView.ItemTab.ENERGY;
		} else if (typeId==ArtikulStorage.ARTIFACT_TYPE_AMULET) {
			typeLang = "amulet.";
			shopTabId = ItemTabView.ItemTab.CHARMS;
		} else if (typeId==ArtikulStorage.ARTIFACT_TYPE_COLLECTION_REQUISITE) {
			typeLang = "requisite.";
			shopTabId = ItemTabView.ItemTab.MISC;
		} else if (typeId==ArtikulStorage.ARTIFACT_TYPE_BONUS) {
			typeLang = "tools.";
			shopTabId = ItemTabView.ItemTab.TOOLS;
		}
		mTitle.setText(Lang.text("ads.header"));
		mTextFlavour.setText(Lang.text("ads."+typeLang+"flavor"));
		mTextFood.setText(Lang.text("ads."+typeLang+"tab"));
		mBtnCancel.setText(Lang.text("ads.toShopBtn"));
		mBtnCancel.setBackgroundResource(R.drawable.room_bttn_blue_selector);
		for (int i=0; i<4; i++)
			items[i].setArtikul(ArtikulStorage.getArtikul(ads.get(i)), true);

	}

	@Override
	protected void initListeners() {
		super.initListeners();
		mBtnCancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// The parent handles the click first; only the cancel button is handled here.
		if (v==mBtnCancel) {
			dismiss();
			HashMap<String, Object> options = new HashMap<String, Object>();
			options.put("tab", shopTabId);
			DialogManager.getInstance().showDialog(DialogManager.DIALOG_STORE, options, DialogManager.ShowPolicy.ENQUEUE, false, true);
			// показать окно шопа с табом shopTab
		}
	}

	@Override
	public void onUse(InventoryData item) {
		// A non-null result from actionLocked or the bonus group marks the item as already active,
		// so it is not used again.
		InventoryData invData = item.actionLocked();
		if (invData == null) {
			invData = InventoryStorage.checkBonusGroup(item.getArtikul());
		}
		if (invData != null) {
			// An expired item fires AMULET_TIME_OFF before the message shows the remaining time.
			if	(invData.expire() <= 0) {
				invData.onGameEvent(GameEvents.Events.AMULET_TIME_OFF);
			}
			// Daily energetic items use their own message text; the remaining time is appended in
			// days form.
			String msg = Lang.text(item.getArtikul().typeId == ArtikulStorage.ARTIFACT_TYPE_ENERGETIC_DAILY ? "amulet_window.messageEnergetic" : "amulet_window.message");
			msg += " " + StrFuncs.getTimeWithDaysString(invData.expire());
			MessageBox.showMessage(msg,Lang.text("amulet_window.header"));
		} else {
			Log.d("ministore", String.format("use item %d (%s)", item.artikulId, Lang.text(item.getArtikul().title)));

			ArrayList<ArtifactArtikulActionData> actions = item.getArtikul().actions();
			// Only the first action of the artikul is run; an artikul without actions makes the
			// tap do nothing.
			if (actions != null && actions.size() > 0) {
				new ActionCommand().execute(
						"ARTIFACT",
						actions.get(0).id,
						item.artikulId,
						new ActionCommand.ActionResult() {
							@Override
							public void actionResult(ActionCommand.ActionCommandData result) {
								// A result of 1 means success. Anything else shows the server's
								// error, and the window stays open.
								if ((Integer) result.result.get("result") != 1) {
									result.showErrorMessage();
								} else {
									SoundManager.playFX("Music_Useofasubjectfromstock");
									HashMap<String, Object> action_result = (HashMap<String, Object>) result.result.get("action_result");
									UserStorage.updateParamsFromSkill(action_result);
									Log.d("ministore", "item used");
									dismiss();
								}
							}
						});
			}
		}
	}

	@Override
	public void onBuy(ArtikulData artikul) {
		// The owned inventory entry is passed along only when the user already has this artikul.
		InventoryData item = InventoryStorage.getItem(artikul.id);
		HashMap<String, Object> options = new HashMap<String, Object>();
		if (item != null) {
			options.put("item", item);
		}

		options.put("artikul", artikul);
		options.put("listenerToBuy", this);
		options.put("listener", this);
		AdsBonusItemInfoDialog buy_dialog = new AdsBonusItemInfoDialog(mContext, options);
		DialogManager.getInstance().showDialog(buy_dialog, DialogManager.ShowPolicy.getDefaultTouchPolicy(), false);
		// This window stays registered as the buy listener after it is dismissed, so onItemBuy can
		// still run from the buy dialog.
		dismiss();
	}

	@Override
	public void setupWidgets() {
		mTitle = (TextView)findViewById(R.id.ministore_text_title);
		mTextFlavour = (TextView)findViewById(R.id.ministore_text_flavour);
		mTextFood = (TextView)findViewById(R.id.ministore_text_food);
		mBtnCancel = (Button)findViewById(R.id.ministore_button_cancel);
	}

	@Override
	public void setupTypefaces() {
		Typeface demi = MapActivity.fgDemiCond;
		mTitle.setTypeface(demi);
		mTextFlavour.setTypeface(demi);
		mTextFood.setTypeface(demi);
		mBtnCancel.setTypeface(demi);
	}
	
	@Override
	public void onItemUse(ItemInfoDialog dialog, InventoryData item, ItemInfoDialog.OnUseItemListenerResult resultItemUse) {
		dismiss();
	}

	@Override
	public boolean onItemBuy(BonusItemInfoDialog dialog, ArtikulData artikul) {
		// Always buys a single unit of the artikul.
		BuyCommandData options = new BuyCommandData(artikul.id, 1, false);
		new BuyListCommand().tryExecuteBuyOneArtikul(LiquidStorage.getCurrentActivity(), options, null);
		// Returning true makes AdsBonusItemInfoDialog dismiss itself right after the purchase
		// starts.
		return true;
	}
}
