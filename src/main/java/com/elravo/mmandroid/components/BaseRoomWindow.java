/*
 * Base dialog for a room's information window. Callers or subclasses fill its public fields
 * (energy need, rewards, mastery, mode, drop items) and assign roomData and userRoom; the helper
 * methods then write those values into views found by id. It also runs the "rob" flow.
 * startRobCommand checks energy, then any required artifacts (offering to buy the shortfall), then
 * asks for confirmation of the price. After confirmation it deducts items, money and energy and
 * sends RobRoomCommand. Closing through the close button, close area, finish button or back key is
 * ignored while the tutorial is active.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.billing.inapp.InAppPurchaseManager;
import com.elravo.mmandroid.commands.BuyListCommand;
import com.elravo.mmandroid.commands.RobRoomCommand;
import com.elravo.mmandroid.commands.serverlogic.Artifact;
import com.elravo.mmandroid.commands.serverlogic.Room;
import com.elravo.mmandroid.commands.serverlogic.User;
import com.elravo.mmandroid.components.roomui.RoomLauncher;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.DropItemData;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.MasterLevelData;
import com.elravo.mmandroid.data.ModeData;
import com.elravo.mmandroid.data.RoomData;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.data.RoomModeData;
import com.elravo.mmandroid.data.UserRoomData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.UserEventData;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.Hinter;
import com.elravo.mmandroid.managers.SoundManager;
import com.elravo.mmandroid.social.ConfirmWindow;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The dialog is its own click, cancel and show listener. Many methods dereference roomData,
 * userRoom or dropItems, so these must be assigned before initData, showDropItems,
 * checkRobButtonStatus, setRoomPic or startRobCommand run.
 */
public class BaseRoomWindow extends
		com.elravo.mmandroid.ui.widgets.Dialog implements
		android.view.View.OnClickListener, DialogInterface.OnCancelListener,
		DialogInterface.OnShowListener {

	public final static int ON_ENTER_ROOM = 0;
	public final static int CLOSE = 1;
	public final static int CLOSE_X = 2;
	/**
	 * Maps a mode token wrapped in underscores to the base name of its small picture. It is filled
	 * once by initListModes from the constructor.
	 */
	protected HashMap<String, String> modeFileNames;
	public String roomName;
	public int needEnergyValue;
	public String needEnergyString;
	public String expValue;
	public String expModValue;
	public String expModPValue;
	public int expModRoomValue;
	public int expModPRoomValue;
	public String moneyValue;
	public String moneyModValue;
	public String moneyModPValue;
	public int moneyModRoomValue;
	public int moneyModPRoomValue;
	public int masterLevel;
	public String masterTitle;
	public double masterProgress;
	public String roomDescription;
	public int modeId;
	public String modeLabel;
	public String modeName;
	public String roomPic;
	public int friendId;
	public ArrayList<DropItemData> dropItems;
	protected RoomData roomData; // информация об этой комнате
	protected UserRoomData userRoom; // информация об этой комнате для данного
										// пользователя
	protected TextView coinsVal;
	protected TextView expVal;
	protected Handler handler;
	protected long allExpAdd = 0;
	protected Context context;
	protected RoomLauncher roomLauncher = null;
	/**
	 * Full width of the mastery bar in pixels. BAR_FACTOR turns a percent into pixels: 168 / 100 =
	 * 1.68 pixels per percent.
	 */
	public static final int BAR_LENGTH = 168, BAR_HEIGHT = 9;
	public static final String ROOM_PIC_EXT = ".jpg";
	public static final String ROOM_MODE_EXT = ".png";
	public static final float BAR_FACTOR = ((float) BAR_LENGTH) / 100;
	private TextView mPercentText;
	private TextView mModeText;

	/**
	 * lay is handed to the superclass as the layout. With lay == -1, which the two-argument
	 * constructor passes, the top banner image is not loaded.
	 */
	public BaseRoomWindow(Context context, RoomLauncher rl, int lay) {
		super(context, R.style.BaseWindowStyle, lay);
		handler = new Handler();
		modeFileNames = new HashMap<String, String>();
		roomName = "";
		needEnergyValue = 0;
		needEnergyString = "";
		expValue = "'";
		expModValue = "";
		expModPValue = "";
		expModRoomValue = 0;
		expModPRoomValue = 0;
		moneyValue = "";
		moneyModValue = "";
		moneyModPValue = "";
		moneyModRoomValue = 0;
		moneyModPRoomValue = 0;
		masterLevel = 0;
		masterTitle = "";
		masterProgress = 0;
		roomDescription = "";
		modeId = 0;
		modeLabel = "";
		modeName = "";
		roomPic = "";
		roomLauncher = null;
		if (lay != -1) {
			LoaderImageView
					.loadDownloadableBitmapToUi(
							(ImageView) findViewById(R.id.window_top),
							"gfx/drawable_resources/room_window_top.jpg");
		}
		this.context = context;
		this.roomLauncher = rl;
		// Must come after modeFileNames is created above, since initListModes writes into it.
		initListModes();
		// Outside touches cancel the dialog only when no tutorial is running. The check happens
		// once, at construction time.
		setCanceledOnTouchOutside(!TutorialManager.getInstance().inTutorial());
	}

	public BaseRoomWindow(Context context, RoomLauncher rl) {
		this(context, rl, -1);
	}

	/**
	 * Wires the optional close views, plays the information-window sound and makes the window
	 * fullscreen.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initListeners();
		SoundManager.playFX("Music_Information_window");
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Uses needEnergyString for the label and needEnergyValue for the comparison, so both must be
	 * set first. Example: needEnergyValue 12 with 10 ordinary energy turns both texts red and also
	 * asks InAppPurchaseManager to check the energy offer. Cellar rooms never trigger that check.
	 */
	public void initData() {
		TextView needEnergyValText = setTextToTextViewAndGetIt(
				R.id.user_needs_energy_val, needEnergyString, false);
		// Cellar rooms compare against light energy and use the cellar energy icon. The
		// requirement turns red when it is more than the user has.
		if (roomData.isCellarRoom()) {
			TextView needEnergyLight = setTextToTextViewAndGetIt(
					R.id.user_needs_energy, Lang.text("orw.energy_light"),
					false);
			if (needEnergyValue > UserStorage.getEnergyManager()
					.getEnergyLight()) {
				needEnergyValText.setTextColor(getContext().getResources().getColor(
						R.color.red));
				needEnergyLight.setTextColor(getContext().getResources()
						.getColor(R.color.red));
			}
			// If the icon view is absent, the cast and call throw. The exception is only printed,
			// so initData still returns normally.
			try {
				((ImageView) findViewById(R.id.user_needs_energy_icon))
						.setBackgroundResource(R.drawable.icon_energy_cellar);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			TextView txtView = setTextToTextViewAndGetIt(R.id.user_needs_energy,
					Lang.text("orw.energy"), false);
			if (needEnergyValue > UserStorage.getEnergy()) {
				InAppPurchaseManager.getInstance().checkInApp(
						InAppPurchaseManager.InAppPurchaseType.ENERGY);
				needEnergyValText.setTextColor(getContext().getResources().getColor(
						R.color.red));
				txtView.setTextColor(getContext().getResources().getColor(
						R.color.red));
			}
		}
	}

	/**
	 * Both close views are optional per layout. The null checks let a layout omit either one
	 * without a crash.
	 */
	protected void initListeners() {
		if (findViewById(R.id.bttn_close) != null) {
			findViewById(R.id.bttn_close).setOnClickListener(this);
		}
		if (findViewById(R.id.close_area) != null) {
			((FrameLayout) findViewById(R.id.close_area))
					.setOnClickListener(this);
		}
	}

	/**
	 * Clears the scroll first, so repeated calls rebuild the list instead of appending duplicates.
	 * Entries with no artikul or of the invisible item type are skipped.
	 */
	protected void showDropItems() {
		LinearLayout items_scroll = (LinearLayout) findViewById(R.id.room_items_scroll_layout);
		items_scroll.removeAllViews();
		for (DropItemData i : dropItems) {
			ArtikulData art = i.getArtikul();
			if (art != null) {
				if (art.typeId == ArtikulStorage.ARTIFACT_TYPE_UNVISIBLE_ITEM) {
					continue;
				}
				addArtikulInScroll(art);
			}
		}
	}

	/**
	 * Same as setTextToTextView but returns the view, which is null when the id is not in the
	 * layout. title selects the demi-condensed face, otherwise the medium-condensed one.
	 */
	protected TextView setTextToTextViewAndGetIt(int resourceID, String text,
			boolean title) {
		TextView txV = (TextView) findViewById(resourceID);
		if (txV != null) {
			txV.setText(text);
			txV.setTypeface(title ? MapActivity.fgDemiCond
					: MapActivity.fgMediumCond);
		}
		return txV;
	}

	protected void setTextToTextView(int resourceID, String text, boolean title) {
		TextView txV = (TextView) findViewById(resourceID);
		if (txV != null) {
			txV.setText(text);
			txV.setTypeface(title ? MapActivity.fgDemiCond
					: MapActivity.fgMediumCond);
		}
	}

	/**
	 * Variant that searches inside the given view instead of the dialog, for rows built outside
	 * the main layout.
	 */
	protected void setTextToTextView(int resourceID, View view, String text,
			boolean title) {
		TextView txV = (TextView) view.findViewById(resourceID);
		if (txV != null) {
			txV.setText(text);
			txV.setTypeface(title ? MapActivity.fgDemiCond
					: MapActivity.fgMediumCond);
		}
	}

	/**
	 * Labels the finish button. When no explore button is wanted, it hides linlay1 and moves the
	 * whole control block by fixed margins.
	 */
	protected void setDialogControl(boolean btnWithToExplore,
			CharSequence textToExplore, CharSequence textFinish) {
		Button cancel = (Button) findViewById(R.id.cancel_bttn);
		cancel.setText(textFinish);
		cancel.setTypeface(MapActivity.fgMediumCond);
		if (btnWithToExplore) {
			Button toExplore = (Button) findViewById(R.id.to_explore_bttn);
			toExplore.setText(textToExplore);
			toExplore.setTypeface(MapActivity.fgMediumCond);
		} else {
			findViewById(R.id.linlay1).setVisibility(View.GONE);
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.dialog_control);
			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) layout
					.getLayoutParams();
			rlp.setMargins(365, -15, 0, 0);
			layout.setLayoutParams(rlp);
		}
	}

	/**
	 * Only when userRoom reports robbing as available does the finish button become a rob button.
	 * Money type 1 shows coins, 3 cellar coins and 2 diamonds; any other value leaves the button's
	 * drawables unchanged.
	 */
	protected void checkRobButtonStatus() {
		if (userRoom.isRobAvailable()) {
			Button cancel = (Button) findViewById(R.id.cancel_bttn);
			cancel.setText(Lang.text("room.rob"));
			int money_type = roomData.fin_btn_money_type;
			if (money_type == 1)
				cancel.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.icon_coins, 0);
			if (money_type == 3)
				cancel.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.icon_coins_cellar, 0);
			if (money_type == 2)
				cancel.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.icon_diamonds, 0);
		}
	}

	/**
	 * The mode comes from the launcher's current mode id looked up in roomData. For codes
	 * containing "REFLECTION", the bitmap is copied rotated 180 degrees about its centre, which
	 * keeps the same width and height. Other modes hand the path to LoaderImageView unchanged.
	 */
	protected void setRoomPic(String folder) {
		ModeData modeData = RoomDataStorage.getModeData(roomData
				.getRoomModeData(roomLauncher.getCurrentModeId()).modeId);
		// reflection modes show the picture turned upside down
		if (modeData.code.indexOf("REFLECTION") >= 0) {
			Bitmap b = LoaderImageView.getBitmap(folder);
			ImageView im = ((ImageView) findViewById(R.id.roompic));
			Matrix mx = new Matrix();
			mx.setRotate(180, b.getWidth() / 2, b.getHeight() / 2);
			im.setImageBitmap(Bitmap.createBitmap(b, 0, 0, b.getWidth(),
					b.getHeight(), mx, true));
		} else {
			LoaderImageView.LoaderImageViewToExist(
					(ImageView) findViewById(R.id.roompic), folder);
		}
	}

	/**
	 * Resolves views by name: type "items2_item1" gives ids such as user_items2_item1_count and
	 * user_items2_item1_price. With enough items the slot says the user has them and shows "x"
	 * plus the needed count. Otherwise it turns red and shows the shortfall and its cost. Example:
	 * countNW 5, owned 2, buy price 10 gives "x3" and price "30".
	 */
	public void initGraphRWCISlot(String type, int artId, int countNW) {
		ArtikulData art = ArtikulStorage.getArtikul(artId);

		Resources res = context.getResources();

		int Id_title = res.getIdentifier("user_" + type + "_title", "id",
				"com.elravo.mmandroid");
		int Id_count = res.getIdentifier("user_" + type + "_count", "id",
				"com.elravo.mmandroid");
		int id_bkg = res.getIdentifier("user_" + type + "_bkg", "id",
				"com.elravo.mmandroid");
		int id_icon = res.getIdentifier("user_" + type + "_icon", "id",
				"com.elravo.mmandroid");
		int Id_price = res.getIdentifier("user_" + type + "_price", "id",
				"com.elravo.mmandroid");
		LoaderImageView itemImage = new LoaderImageView(art.getFullFileName());
		TextView count = (TextView) findViewById(Id_count), title = (TextView) findViewById(Id_title), price = (TextView) findViewById(Id_price);
		ImageView icon = (ImageView) findViewById(id_icon);
		count.setTypeface(MapActivity.fgMediumCond);
		title.setTypeface(MapActivity.fgMediumCond);
		price.setTypeface(MapActivity.fgMediumCond);
		// The count label is shown only when more than one item is needed.
		if (countNW > 1)
			count.setVisibility(View.VISIBLE);
		else
			count.setVisibility(View.INVISIBLE);
		int cc = InventoryStorage.getItemCnt(artId);
		LinearLayout bkg = (LinearLayout) findViewById(id_bkg);
		// Drops images added by earlier calls, so refreshing the slot (as after a purchase in
		// confirmBuyPrerequisites) does not stack pictures.
		for (int i = bkg.getChildCount() - 1; i >= 0; i--) {
			if (bkg.getChildAt(i) instanceof LoaderImageView)
				bkg.removeViewAt(i);
		}
		if (cc >= countNW) {
			// The original background is stored as a tag keyed by the red drawable id before the
			// slot turns red, and restored here once the user has enough.
			Object oldBkg = bkg.getTag(R.drawable.room_window_item_bkg_red);
			if (oldBkg != null)
				bkg.setBackgroundDrawable((Drawable) oldBkg);
			((LinearLayout) findViewById(id_bkg)).addView(itemImage);
			icon.setVisibility(View.GONE);
			price.setVisibility(View.GONE);
			title.setText(Lang.text("mw.youGot"));
			count.setText("x" + countNW);
		} else {
			if (bkg.getTag(R.drawable.room_window_item_bkg_red) == null)
				bkg.setTag(R.drawable.room_window_item_bkg_red, bkg.getBackground() != null ? bkg.getBackground() : new ColorDrawable(0));
			((LinearLayout) findViewById(id_bkg))
					.setBackgroundResource(R.drawable.room_window_item_bkg_red);
			((LinearLayout) findViewById(id_bkg)).addView(itemImage);
			title.setText(cc == 0 ? Lang.text("mw.youHaveNo")
					: Lang.text("mw.youNeedMore"));
			// Items with buy price 0 show no price or currency icon. Price type 2 shows diamonds
			// and 3 cellar coins; other types keep the layout's default icon.
			if (art.getPriceBuy() == 0) {
				icon.setVisibility(View.GONE);
				price.setVisibility(View.GONE);
			} else {
				icon.setVisibility(View.VISIBLE);
				price.setVisibility(View.VISIBLE);
				price.setText(String
						.valueOf((countNW - cc) * art.getPriceBuy()));
				count.setText("x" + (countNW - cc));
				if (art.priceType == 2)
					icon.setBackgroundResource(R.drawable.icon_diamonds);
				else if (art.priceType == 3)
					icon.setBackgroundResource(R.drawable.icon_coins_cellar);
			}
		}
	}

	protected void addArtikulInScroll(ArtikulData art) {
		if (art != null) {
			LinearLayout items_scroll = (LinearLayout) findViewById(R.id.room_items_scroll_layout);
			Item item = new Item(context, art.getFullFileName(), 0);
			item.setArtikulData(art);
			items_scroll.addView(item);
		}
	}

	/**
	 * Drops the room references. Any later call that reads roomData or userRoom will fail, so
	 * nothing room-related may run after this.
	 */
	protected void doClean() {
		roomData = null;
		userRoom = null;
		System.gc();
	}

	public final String pack = "com.elravo.mmandroid";

	/**
	 * Keys are mode tokens with surrounding underscores, values are small picture base names.
	 * Adding a mode means adding an entry here.
	 */
	private void initListModes() {
		modeFileNames.put("_abracadabra_", "room_mixed_letters_small");
		modeFileNames.put("_night_", "room_night_small");
		modeFileNames.put("_siluette_", "room_silhouette_small");
		modeFileNames.put("_word_", "room_word_small");
		modeFileNames.put("_smoke_", "room_fog_small");
		modeFileNames.put("_light_", "room_light_small");
		modeFileNames.put("_idol_", "room_idol_small");
		modeFileNames.put("_lock_", "room_lock_small");
		modeFileNames.put("_zodiac_", "room_zodiac_small");
		modeFileNames.put("_ufo_", "room_ufo_small");
		modeFileNames.put("_golem_", "room_golem_small");
		modeFileNames.put("_light2_", "room_light2_small");
		modeFileNames.put("_mirr_night_", "room_mirror_night_small");
		modeFileNames.put("_mirror_", "room_mirror_small");
		modeFileNames.put("_storm_", "room_storm_small");
	}

	/**
	 * Values above 100 are clamped, values below are not. Example: 50 gives width round(1.68 × 50)
	 * = 84 and "50%"; 150 is clamped to 100, giving width 168 and "100%". The percent text
	 * truncates, so 99.7 shows "99%". mPercentText must have been set by setupWidgets.
	 */
	protected void setUserProgress(double progress) {
		ImageView bar = (ImageView) findViewById(R.id.user_mastery_progress);
		RelativeLayout.LayoutParams lp = ((RelativeLayout.LayoutParams) bar
				.getLayoutParams());
		if (progress > 100)
			progress = 100;
		lp.width = (int) Math.round(BAR_FACTOR * progress);
		lp.height = BAR_HEIGHT;
		mPercentText.setText(((int) progress) + "%");
	}

	/**
	 * The same information-window sound plays when the dialog stops as when it is created.
	 */
	@Override
	protected void onStop() {
		SoundManager.playFX("Music_Information_window");
		super.onStop();
	}

	/**
	 * Close button, close area and finish button share one path. Hints are always cleared. During
	 * the tutorial the dialog stays open; otherwise it flags the download-all prompt and cancels.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bttn_close:
		case R.id.close_area:// close window.
		case R.id.cancel_bttn:// finish room
			Hinter.clearAll();
			if (!TutorialManager.getInstance().inTutorial()) {
				LiquidStorage.needToShowDownloadAll = true;
				cancel();
			}
			break;
		}
	}

	/**
	 * Price type 2 is compared with realMoneyControl, 3 with silver, and any other type with
	 * ordinary money. A price equal to the balance is enough.
	 */
	private boolean isMoneyEnoughForRob(final int priceType, final int price) {
		boolean moneyEnough = true;
		if (priceType == 2) {
			if (price > UserStorage.realMoneyControl()) {
				moneyEnough = false;
			}
		} else if (priceType == 3) {
			if (price > UserStorage.getMoneyManager().getSerebro()) {
				moneyEnough = false;
			}
		} else {
			if (price > UserStorage.getMoney()) {
				moneyEnough = false;
			}
		}
		return moneyEnough;
	}

	/**
	 * Cellar rooms check light energy, other rooms ordinary energy. Having exactly needEnergyValue
	 * is enough.
	 */
	private boolean isEnergyEnoughForRob() {
		boolean energyEnough = false;
		int need_energy = needEnergyValue;
		Log.d("isEnergyEnoughForRob|RobRoom", "needEnergy=" + need_energy);
		if (roomData.isCellarRoom()) {
			if (UserStorage.getEnergyManager().getEnergyLight() >= need_energy)
				energyEnough = true;
		} else {
			if (UserStorage.getEnergy() >= need_energy)
				energyEnough = true;
		}
		return energyEnough;
	}

	/**
	 * Applies only when userRoom.phenomenonId is 0. The mode's required artifact takes precedence;
	 * the master level's requirement is used only when the mode sets none. outValues (length at
	 * least 3) gets id, needed and owned counts only when something is required. Otherwise it
	 * keeps its zeros and the method returns true.
	 */
	private boolean isEnoughNeedArtikuls(int[] outValues) {
		boolean isEnough = true;
		if (userRoom.phenomenonId == 0) {
			ModeData modeData = Room.room_mode_type_get(userRoom._nextModeId);
			RoomModeData roomModeData = Room.room_mode_get(roomData.realId, modeData.modeId);
			int needArtId = 0;
			int needCount = 0;
			if (roomModeData.needArtikulId > 0 && roomModeData.needArtikulCnt > 0) {
				needArtId = roomModeData.needArtikulId;
				needCount = roomModeData.needArtikulCnt;
			} else {
				MasterLevelData masterLevelData = Room.room_master_level_get(roomData.realId, userRoom.masterLevel);
				if (!(masterLevelData.getNeedArtikulId() == 0 || masterLevelData.needArticulCnt == 0)) {
					needArtId = masterLevelData.getNeedArtikulId();
					needCount = masterLevelData.needArticulCnt;
				}
			}
			if (needCount > 0) {
				int countHave = Artifact.artifact_count(needArtId, true, 3);
				outValues[0] = needArtId;
				outValues[1] = needCount;
				outValues[2] = countHave;
				if (countHave < needCount) {
					isEnough = false;
				}
			}
		}
		return isEnough;
	}

	/**
	 * Reuses the id and count written by isEnoughNeedArtikuls. A zero count removes nothing. The
	 * removal status is wrapped under "artifacts_del" so InventoryCollection can apply it to the
	 * local inventory.
	 */
	private void removeNeedArtikulsForRob(int[] outValues) {
		if (userRoom.phenomenonId == 0) {
			int needArtId = outValues[0];
			int needCount = outValues[1];
			HashMap<String, Object> out = new HashMap<String, Object>();
			if (needCount > 0) {
				HashMap<Integer, InventoryData> status = Artifact.artifact_remove(needArtId, needCount, 3);
				out.put("artifacts_del", status);
				InventoryCollection invUpdate = new InventoryCollection(out);
				invUpdate.addToInventory(true);
			}
		}
	}

	/**
	 * Checks run in order: energy, then required artifacts, then a price confirmation, then money
	 * at click time. A missing artifact leads only to a buy offer; the rob must be started again
	 * afterwards.
	 */
	protected void startRobCommand() {
		if (!isEnergyEnoughForRob()) {
			LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					DialogManager.getInstance().addNewLayer("robNeedEnergy");
					DialogManager.getInstance().showDialog(DialogManager.DIALOG_NEED_ENERGY, null, DialogManager.ShowPolicy.getDefaultTouchPolicy());
				}
			});
		} else {
			final int[] outValues = new int[3];
			if (!isEnoughNeedArtikuls(outValues)) {
				int needArtId = outValues[0];
				int needCount = outValues[1];
				int countHave = outValues[2];
				confirmBuyPrerequisites(needArtId, needCount, countHave);
			} else {
				// The price label's currency follows the same type codes as the money check: 2
				// gems, 3 silver, otherwise gold.
				final int priceType = roomData.fin_btn_money_type;
				final int price = roomData.fin_btn_money;
				String priceString;
				if (priceType == 2) {
					priceString = price + " " + Lang.text("bank.gems5");
				} else if (priceType == 3) {
					priceString = price + " " + Lang.text("silver.coins");
				} else {
					priceString = price + " " + Lang.text("gold.coins");
				}

				HashMap<String, Object> options = new HashMap<String, Object>();
				options.put("title", "soc_timecheatMessageTitle");
				String descr = String.format(Lang.text("rob.for"), priceString);
				options.put("descr", descr);
				options.put("avatar", "Monster_Catherina.png");
				DialogManager.showConfirmDialog(options, new ConfirmWindow.OnConfirmListener() {
					@Override
					public void onRedButtonClick() {
					}

					@Override
					public void onBlueButtonClick() {
						// Money is rechecked when the button is pressed, not when the dialog
						// opened. The window is dismissed on both outcomes.
						if (!isMoneyEnoughForRob(priceType, price)) {
							dismiss();
							LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									DialogManager.getInstance().addNewLayer("registerNeedMoney");
									DialogManager.getInstance().showDialog(DialogManager.DIALOG_NEED_MONEY,
											null, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
								}
							});
						} else {
							dismiss();
							// Items are removed before payment. For gems, realMoneyControl is
							// lowered right away, while the displayed gem and gold balances are
							// updated on the UI thread. Silver has no separate local update here.
							removeNeedArtikulsForRob(outValues);
							if (priceType == 2) {
								UserStorage.setRealMoneyControl(UserStorage
										.getRealMoney() - price);
							}
							User.user_make_payment(priceType, -price);
							UserStorage.sendDevToDevItemPurchase("room_" + roomData.id, "room_rob", 1, price, priceType);
							LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (priceType == 2) {
										UserStorage.setRealMoney(UserStorage
												.getRealMoney() - price);
									} else if (priceType != 3) {
										UserStorage.setMoney(UserStorage
												.getMoney() - price);
									}
									UserEventData.UserEventStorage.get().roomRob(
											roomData.id.intValue(), priceType, price);
								}
							});

							// Energy is taken from the same pool that isEnergyEnoughForRob
							// checked: light energy for cellar rooms, ordinary energy otherwise.
							if (roomData.isCellarRoom()) {
								UserStorage.getEnergyManager().addEnergy(
										-needEnergyValue);
							} else {
								UserStorage.setEnergy(UserStorage
										.doAddEnergy(-needEnergyValue), false);
							}
							HashMap<String, Object> form = new HashMap<String, Object>();
							form.put("room_id", roomData);
							// The mode sent is at least 1. A next mode id of 0 is sent as 1.
							form.put("mode_id", Math.max(1,
									RoomDataStorage
											.getUserRoom(roomData.id.intValue())._nextModeId));
							// Any pending moneyDiff is folded into money and reset to 0 before the
							// command is sent.
							UserStorage.setMoney(UserStorage.getMoney()
									+ UserStorage.moneyDiff);
							UserStorage.moneyDiff = 0;
							Log.d("startFinishRoomCommand", "startRobCommand send");

							new RobRoomCommand().execute(
									LiquidStorage.getActivity(), form, true);
						}
					}
				});
			}
		}
	}

	/**
	 * Offers to buy only the shortfall. Example: need 3, own 1, buy price 20 gives a total of 40,
	 * shown as a bare number without currency. After a successful purchase (non-null result), slot
	 * "items2_item1" is redrawn against the full needed count; errors there are only printed.
	 */
	private void confirmBuyPrerequisites(final int needArtId, final int needCount, final int countHave) {
		final ArtikulData artData = ArtikulStorage.getArtikul(needArtId);
		HashMap<String, Object> options = new HashMap<String, Object>();
		options.put("title", "soc_timecheatMessageTitle");
		int priceAll = (needCount - countHave) * artData.getPriceBuy();
		String descr = String.format(Lang.text("rob.no.keys"), "" + priceAll);
		options.put("descr", descr);
		options.put("avatar", "Monster_Catherina.png");

		DialogManager.showConfirmDialog(options, new ConfirmWindow.OnConfirmListener() {

			@Override
			public void onRedButtonClick() {
			}

			@Override
			public void onBlueButtonClick() {
				HashMap<Integer, Integer> needCountParams = new HashMap<Integer, Integer>();
				HashMap<String, Object> options = new HashMap<String, Object>();
				needCountParams.put(needArtId, needCount - countHave);
				options.put("artikuls", needCountParams);
				BuyListCommand bl = new BuyListCommand();
				bl.tryExecute(LiquidStorage.getCurrentActivity(), options,
						new BuyListCommand.BuyResult() {

							@Override
							public void getBuyResult(HashMap<String, Object> result) {
								if (result != null) {
									try {
										initGraphRWCISlot("items2_item1", needArtId, needCount);
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}
							}
						});
			}
		});
	}

	/**
	 * Tooltips are cleared whenever the dialog is cancelled.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		Hinter.clearAll();
	}

	/**
	 * During the tutorial every key is swallowed. Back is routed through onClick as if the close
	 * button were pressed, so it obeys the same tutorial rule.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (TutorialManager.getInstance().inTutorial()) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onClick(findViewById(R.id.bttn_close));
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A null name hides the mode label and uses the require-key tooltip. The tooltip goes on both
	 * the mode icon and the label even when the label view is absent, in which case the hint is
	 * empty.
	 */
	public void setModeName(String langModeName) {
		mModeText = (TextView) findViewById(R.id.room_text_mode_name);
		String hint = "";
		if (mModeText != null) {
			if (langModeName == null) {
				mModeText.setVisibility(View.INVISIBLE);
				hint = Lang.text("tooltip.roomwnd.require_key");
			} else {
				mModeText.setText(langModeName);
				mModeText.setVisibility(View.VISIBLE);
				mModeText.setTypeface(MapActivity.fgDemiCond);
				hint = Lang.text("tooltip.roomwnd.mode") + " " + langModeName;
			}
		}
		Hinter.addToolTip(findViewById(R.id.window_mode), hint);
		Hinter.addToolTip(findViewById(R.id.room_text_mode_name), hint);
	}

	/**
	 * Caches the two views that setUserProgress and setupTypefaces use.
	 */
	@Override
	public void setupWidgets() {
		mModeText = (TextView) findViewById(R.id.room_text_mode_name);
		mPercentText = (TextView) findViewById(R.id.user_mastery_prog_percent);
	}

	/**
	 * Both views are null-checked, since a layout may lack either one.
	 */
	@Override
	public void setupTypefaces() {
		Typeface bigfont = MapActivity.fgDemiCond;
		if (mModeText != null) {
			mModeText.setTypeface(bigfont);
		}
		if (mPercentText != null) {
			mPercentText.setTypeface(bigfont);
		}
	}

	/**
	 * Implements OnShowListener; showing needs no extra work.
	 */
	@Override
	public void onShow(DialogInterface dialog) {
	}

}
