/*
 * Shows an artikul's title, description and icon in a dialog configured by a parameter map. The
 * constructor reads the map into fields, and initDialog builds the text and button layout from
 * them using widgets bound in setupWidgets. OK either passes the inventory item to a listener,
 * whose result callback dismisses the dialog on success, or opens the collections window for the
 * artikul's set.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.SetData;
import com.elravo.mmandroid.data.SetStorage;
import com.elravo.mmandroid.dataex.ArtifactArtikulActionData;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.HashMap;

public class ItemInfoDialog extends BaseWindow {

	/**
	 * A result of true dismisses the dialog; false leaves it open.
	 */
	public interface OnUseItemListenerResult {
		public void onItemUseResult(boolean resultItemUse);
	};
	
	/**
	 * Gets the dialog, the inventory item and a result callback that the listener calls once use
	 * has finished.
	 */
	public interface OnUseItemListener {
		public void onItemUse(ItemInfoDialog window, InventoryData item, OnUseItemListenerResult onUseItemListenerResult);
	};
	
	protected InventoryData mItem = null;
	protected ArtikulData mArtikul = null;
	protected OnUseItemListener mUseListener = null;
	protected String mDescription = null;
	protected boolean mUsable = true;
	protected boolean mGotoCollection = false;
	protected boolean mNoneDescription = false;
	protected boolean mOnlyInfo = false;
	protected boolean hideRedButton = false;
	/**
	 * Only this default-layout constructor scales the view; the layout-taking constructor does
	 * not.
	 */
	public ItemInfoDialog(Context context, HashMap<String, Object> param) {
		this(context, param, R.layout.dialog_item_info);
		MiscFuncs.scaleAll(view);
	}
	public ItemInfoDialog(Context context, HashMap<String, Object> param, int dialog_resource) {
		super(context, dialog_resource, false);
		// "item" sets both the item and its artikul; an "artikul" entry, read next, overrides that
		// artikul.
		if(param.containsKey("item")) {
			mItem = (InventoryData)param.get("item");
			mArtikul = mItem.getArtikul();
		}
		if(param.containsKey("artikul")) {
			mArtikul = (ArtikulData)param.get("artikul");
		}
		if(param.containsKey("listener")) {
			mUseListener = (OnUseItemListener)param.get("listener");
		}
		if(param.containsKey("add_description")) {
			mDescription = (String)param.get("add_description");
		}
		// goto_collection counts only for collection items, so for other artikuls it stays false
		// whatever the map holds.
		if (isCollectionItem(mArtikul) && (param.containsKey("goto_collection"))) {
			mGotoCollection = (Boolean)param.get("goto_collection");
		}
		if(param.containsKey("none_description")) {
			mNoneDescription = (Boolean)param.get("none_description");
		}
		if (param.containsKey("only_info")) {
			mOnlyInfo = (Boolean)param.get("only_info");
		}
		// The key's presence alone hides the cancel button; its value is not read.
		if (param.containsKey("hideRedButton")) {
			hideRedButton = true;
		}
		// Worked out from the final artikul, after any "artikul" override.
		mUsable = ArtifactArtikulActionData.isManuallyUsable(mArtikul);
		setCancelable(true);
	}

	/**
	 * True only for an artikul that belongs to a set (setId above 0) and has the collection-item
	 * type.
	 */
	private static boolean isCollectionItem(ArtikulData artikulData) {
		return artikulData != null && artikulData.setId > 0 && artikulData.typeId == ArtikulStorage.ARTIFACT_TYPE_COLLECTION_ITEM;
	}
	
	/**
	 * Needs a non-null mArtikul and the widgets from setupWidgets.
	 */
	protected void initDialog() {
		txtTitle.setText(Lang.text(mArtikul.title));
		
		txtCount.setVisibility(View.GONE);
		
		final StringBuilder descr = new StringBuilder();
		final SetData set = SetStorage.getSet(mArtikul.setId);
		// The collection text is used whenever the artikul's set exists.
		if (set == null) {
			// Without a set, the description is used if it is non-empty, otherwise the title;
			// none_description suppresses both. Any added description follows after a blank line,
			// so title "Ring" with extra text "Used once" gives "Ring\n\nUsed once".
			if ((mArtikul.description != null) && (mArtikul.description.length() > 0) && !mNoneDescription) {
				descr.append(Lang.text(mArtikul.description));
			} else {
				if (!mNoneDescription) {
					descr.append(Lang.text(mArtikul.title));
				}
			}
			if(mDescription != null) {
				if(descr.length() > 0) {
					descr.append("\n\n");
				}
				descr.append(mDescription);
			}
		} else {
			// The from_collection format gets the artikul title and the set title as its two
			// arguments.
			descr.append(String.format(Lang.text("from_collection"), Lang.text(mArtikul.title), Lang.text(set.title)));
			if (mDescription != null) {
				if (descr.length() > 0) {
					descr.append("\n\n");
				}
				descr.append(mDescription);
			}
		}
		txtDescription.setText(descr);
		
		final String fileName = mArtikul.getFullFileName();
        LoaderImageView.LoaderImageViewToExist(imgIcon, fileName);
        
        // Icons whose file name contains "Pic90_" are enlarged to 125 by 120 and centre-cropped.
        if (fileName.contains("Pic90_")) {
			RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)imgIcon.getLayoutParams();
			p.width = 125;
			p.height = 120;
			imgIcon.setLayoutParams(p);
			imgIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        
        // The OK row is hidden when the item can be neither used nor sent to its collection, or
        // when only_info is set. Otherwise OK is disabled when there is no inventory item and no
        // collection jump.
        if ((!mUsable && !mGotoCollection) || mOnlyInfo) {
        	findViewById(R.id.iteminfo_layout_okholder).setVisibility(View.GONE);
        } else if ((mItem == null) && !mGotoCollection) {
        	btnOk.setEnabled(false);
        }
        
        // A usable artikul gets the submit label, and any other artikul gets the go-to-collection
        // label.
        if (mUsable) {
        	btnOk.setText(Lang.text("btn_submit"));
        } else {
        	btnOk.setText(Lang.text("btn_goto_collection"));
        }
        btnCancel.setText(Lang.text("orw.closeBtn"));
        if(hideRedButton) {
        	 findViewById(R.id.iteminfo_layout_cancelholder).setVisibility(View.GONE);
        }
	}
	
	protected void initListeners() {
		super.initListeners();
		btnCancel.setOnClickListener(this);
		btnOk.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bttn_close:
			case R.id.bttn_cancel: {
				dismiss();
				break;
			}
			// With a listener set and goto-collection off, mItem must be non-null, because the
			// check reads mItem.getArtikul() unless mArtikul is a chest.
			case R.id.bttn_ok: {
				// the listener closes the dialog itself unless the item is a chest, lamp, imp action or chest key
				boolean isDismiss = !(mUseListener != null && !mGotoCollection && !mArtikul.isChest()
						&& !mItem.getArtikul().isLampGenie() && !mItem.getArtikul().isImpAction()
						&& !mItem.getArtikul().isChestKey());
				// A listener takes priority, so the collections window is not opened even when
				// goto-collection is on. When isDismiss is false, the dialog stays open until the
				// callback reports true.
				if (mUseListener != null) {
					mUseListener.onItemUse(this, mItem, new OnUseItemListenerResult() {
						@Override
						public void onItemUseResult(boolean resultItemUse) {
							if (resultItemUse) {
								dismiss();
							}
						}
					} );
				} else if (mGotoCollection) {
					// Opens the collections window at the artikul's set, queued through
					// DialogManager.
					HashMap<String, Object> options = new HashMap<String, Object>();
					options.put("setId", mArtikul.setId);
					CollectionsWindow dialog = new CollectionsWindow(mContext, options);
					DialogManager.getInstance().showDialog(
							dialog, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
				}
				if ( isDismiss )
					dismiss();
				break;
			}
		}
	}

	protected Button btnOk;
	protected Button btnCancel;
	
	protected ImageView imgIcon;
	
	protected TextView txtDescription;
	protected TextView txtCount;
	protected TextView txtTitle;
	
	/**
	 * Starts at 0; this class itself never changes it.
	 */
	protected int buyCnt=0;
	public int getBuyCnt() {
		return buyCnt;
	}
	
	@Override
	public void setupWidgets() {
		// Both buttons get a top padding of -5 through the base window helper.
		btnOk = (Button) findViewById(R.id.bttn_ok);
		setPadding(btnOk, 0, -5, 0, 0);
		btnCancel = (Button) findViewById(R.id.bttn_cancel);
		setPadding(btnCancel, 0, -5, 0, 0);
		imgIcon = (ImageView) findViewById(R.id.iteminfo_image_icon);
		txtDescription = (TextView) findViewById(R.id.iteminfo_text_description);
		txtCount = (TextView) findViewById(R.id.iteminfo_text_count);
		txtTitle = (TextView) findViewById(R.id.iteminfo_text_title);
	}

	@Override
	public void setupTypefaces() {
		Typeface medium = MapActivity.fgMediumCond;
		txtTitle.setTypeface(medium);
		txtCount.setTypeface(MapActivity.fgDemiCond);
		txtDescription.setTypeface(medium);
		btnOk.setTypeface(medium);
		btnCancel.setTypeface(medium);
	}
	
}
