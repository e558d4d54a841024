/*
 * Adapts the bonus item dialog for items offered by the ads window. The cancel button is enabled
 * and relabelled as a close button. The OK button either buys the artikul or asks the user to
 * invite friends, depending on price, friend count and unlock state. Every other click falls
 * through to the parent's handling.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.data.FriendStorage;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.Lang;

import java.util.HashMap;

public class AdsBonusItemInfoDialog extends BonusItemInfoDialog {

	public AdsBonusItemInfoDialog(Context context, HashMap<String, Object> initialParams) {
		super(context, initialParams);
	}

	@Override
	protected void initDialog() {
		super.initDialog();
		((Button) findViewById(R.id.bttn_cancel)).setEnabled(true);
		((Button) findViewById(R.id.bttn_cancel)).setText(Lang.text("close_word"));
		((Button) findViewById(R.id.bttn_cancel)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.bttn_cancel) {
			removeListeners();
			dismiss();
		} else if (v.getId() == R.id.bttn_ok) {
			// Buying needs a non-zero price plus either enough friends or an unlocked item;
			// needing 3 friends with 5 passes. The dialog closes only when the buy listener
			// returns true.
			if (mArtikul.getPrice() != 0 && (mArtikul.friends <= FriendStorage.getNumFriends() || InventoryStorage.unlockedItems.contains(mArtikul.id))) {
				if (listenerOnBuy != null) {
					if (listenerOnBuy.onItemBuy(this, mArtikul)) {
						dismiss();
					}
				}
			} else if (mArtikul.friends > 0 && mArtikul.friends > FriendStorage.getNumFriends() && !InventoryStorage.unlockedItems.contains(mArtikul.id)) {
				if (listenerOnInvite != null) {
					// Listeners are removed before dismissing, and the invite callback runs after
					// the dialog is gone.
					removeListeners();
					dismiss();
					listenerOnInvite.onInviteFriends(this, mArtikul);
				}
			}
			return;
		} else {
			super.onClick(v);
		}
	}

}
