/*
 * Shows a reward popup and applies social and screenshot bonuses. A constructor records the reward
 * type and, for offerwall, the diamond amount, then builds the layout. setupWidgets looks up the
 * views and fills the message and the reward line from that state. The static showWindow either
 * asks the server for a social-register bonus or, on the UI thread, applies a local bonus to the
 * inventory and queues the window while the user is on the map.
 */
package com.elravo.mmandroid.components;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.serverlogic.Bonus;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.SettingStorage;
import com.elravo.mmandroid.dataex.BonusItemData;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.net.IHTTPCallback;
import com.elravo.mmandroid.net.NetworkProtocol;
import com.elravo.mmandroid.net.StatProtocol;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.HashMap;

import org.json.JSONObject;

public class RewardWindow extends BaseWindow {

	private RewardType rewardType;
	private int realMoney;
   private TextView mWindowTitle;
   private TextView mOfferMessage;
   private TextView mRewardPaneText;
   private TextView mRewardText;
	private LinearLayout mRewardPane;

	public RewardWindow(Context context, RewardType rewardType) {
		// Passes -1 as the layout and builds it explicitly with initUI before scaling, so view is
		// set by then.
		super(context, -1, false);
      this.rewardType = rewardType;
      initUI(R.layout.dialog_reward);

      MiscFuncs.scaleAll(view);
	}

   public RewardWindow(Context context, int realMoney) {
      super(context, -1, false);
      // Only this constructor sets realMoney; the type-only constructor leaves it at 0.
      this.realMoney = realMoney;
      this.rewardType = RewardType.OFFERWALL;
      initUI(R.layout.dialog_reward);

      MiscFuncs.scaleAll(view);
   }

   @Override
   public void setupWidgets() {
      LoaderImageView.loadDownloadableBitmapToUi(findViewById(R.id.img_background), "gfx/drawable_resources/msgwnd_top.jpg");

      initListeners();

      mWindowTitle = (TextView) findViewById(R.id.txt_title);
      mWindowTitle.setText(Lang.text("frw.award"));
      mRewardPaneText = (TextView) findViewById(R.id.txt_reward_pane);
      mRewardPaneText.setText(Lang.text("offer_reward_pane"));
      mOfferMessage = (TextView) findViewById(R.id.txt_offer_message);

		mRewardPane  = (LinearLayout) findViewById(R.id.container_reward);
      mRewardText = (TextView) findViewById(R.id.txt_reward);

      Button mOkButton = (Button) findViewById(R.id.btn_ok);
      mOkButton.setText("OK");
      mOkButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            RewardWindow.this.dismiss();
         }
      });

      setMessage();
      setReward();
   }

   @Override
   public void setupTypefaces() {
      // Uses the views found in setupWidgets, so it must run after them.
      mWindowTitle.setTypeface(MapActivity.fgDemiCond);
      mOfferMessage.setTypeface(MapActivity.fgDemiCond);
      mRewardPaneText.setTypeface(MapActivity.fgMediumCond);
   }

   /**
    * Picks the text for the reward type; a null type leaves the message null.
    */
   public void setMessage(){
      String messageText = null;
      if(rewardType == RewardType.OFFERWALL){
         messageText = Lang.text("offer_reward_text");
      }
      else if(rewardType == RewardType.FB_AUTH){
         messageText = Lang.text("reward_window_fb");
      }
      else if(rewardType == RewardType.TW_AUTH){
         messageText = Lang.text("reward_window_tw");
      }
      else if(rewardType == RewardType.SCREENSHOT){
         messageText = Lang.text("reward_window_screen");
      }
      mOfferMessage.setText(messageText);
   }

   public void setReward() {
      // For OFFERWALL this shows realMoney diamonds; other types have no bonus item here, so the
      // count stays 0 and the reward text is left unchanged.
      setReward(null, 0);
   }

   /**
    * For non-offerwall types the count comes from intV1. An ARTIFACT bonus replaces the reward
    * pane with the artikul's icon and title and returns early. Otherwise intField 1 picks the coin
    * icon, and any other value picks diamonds.
    */
   public void setReward(BonusItemData bonusItem, int artikulId) {
      String message = null;
      int rewardCount = 0;
      int iconRes = 0;
      if (rewardType == RewardType.OFFERWALL) {
         message = Lang.text("char.diam");
         iconRes = R.drawable.icon_diamonds;
         rewardCount = realMoney;
      }
      else {
         if(bonusItem != null ){
            rewardCount = bonusItem.intV1();
            if (bonusItem.type.equals("ARTIFACT")){
               ArtikulData artikulData = ArtikulStorage.getArtikul(artikulId);
               ToolItemLevelUp toolItem = new ToolItemLevelUp(mContext);
               toolItem.setIcon(artikulData.getFullFileName());
               toolItem.setDescription(Lang.text(artikulData.title));
               mRewardText.setVisibility(View.GONE);
               mRewardPane.removeAllViews();
               mRewardPane.addView(toolItem);
               return;
            }
            else if (bonusItem.intField() == 1){
               iconRes = R.drawable.icon_coins;
            }
            else {
               iconRes = R.drawable.icon_diamonds;
            }
         }
      }

      // With a zero or negative count, no reward line is written.
      if (rewardCount > 0) {
         // the trailing space is replaced by the currency icon
         message = (message == null ? "" : message) + " ";

         Resources res = LiquidStorage.getCurrentActivity().getResources();
         Bitmap iconBitmap = BitmapFactory.decodeResource(res, iconRes);
         SpannableStringBuilder ssb = new SpannableStringBuilder();
         ssb.append(message);
         ImageSpan span = new ImageSpan(iconBitmap, DynamicDrawableSpan.ALIGN_BASELINE);
         // The icon span covers only the last character. For example, "Diamonds" with 50 becomes
         // "Diamonds", then the icon, then " 50".
         ssb.setSpan(span, message.length() - 1, message.length(),
               256);
         ssb.append(" ").append(String.valueOf(rewardCount));
         mRewardText.setText(ssb);
      }
   }

   public static void showWindow(RewardType type) {
		// Facebook and Twitter rewards go only to the server's SocialRegister bonus, and its
		// returned actions are processed; no window is built here.
		if(type==RewardType.FB_AUTH || type==RewardType.TW_AUTH) {
			NetworkProtocol.getBonus("SocialRegister", new IHTTPCallback() {
				@Override
				public void httpCallback(HashMap<String, Object> response) {
					if(response.get("status").equals("OK")) {
						try {
							StatProtocol.processActions(((JSONObject)response.get("response")).getJSONArray("actions"));
						} catch(Exception ex) {
							Log.e("RewardWindow","error in SocialRegisterBonus "+ex.toString());
						}
					}
				}
			});
		} else {
			final Activity activity = LiquidStorage.getCurrentActivity();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					RewardWindow window = new RewardWindow(activity, type);
					// This branch only sees OFFERWALL or SCREENSHOT, so only SCREENSHOT gets a
					// bonus id; OFFERWALL leaves 0, and nothing is applied or shown.
					int bonusId = 0;
					if (type == RewardType.FB_AUTH) {
						bonusId = SettingStorage.FACEBOOK_CON_BONUS_ID;
					} else if (type == RewardType.TW_AUTH) {
						bonusId = SettingStorage.TWITTER_CON_BONUS_ID;
					} else if (type == RewardType.SCREENSHOT) {
						bonusId = SettingStorage.SCREENSHOT_BONUS_ID;
					}
					if (bonusId > 0) {
						HashMap<String, Object> bonus = Bonus.bonus_apply(bonusId);
						InventoryCollection invUpdate = new InventoryCollection(bonus);
						InventoryData invItem = InventoryCollection.getFirstItemData(invUpdate);
						if (invItem != null) {
							// The first inventory item's artikul id is passed so an ARTIFACT
							// reward can show that item; with no item, 0 is used.
							window.setReward(Bonus.getFirstItemData(bonusId), invItem.artikulId);
						} else {
							window.setReward(Bonus.getFirstItemData(bonusId), 0);
						}
			
						// The bonus goes into the inventory whether or not the window is shown,
						// and the window is queued only when the user is on the map.
						invUpdate.addToInventory(false);
						if (LiquidStorage.isOnMap()) {
							MapDropItemManager.addInvAddedOnMap(invUpdate.getAdded());
							DialogManager.getInstance().showDialog(window, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
						}
					}
				}
			});
		}
   }
}
