/*
 * Shows one offer-wall offer in a dialog. setupWidgets copies the OfferObj's title, terms, name,
 * description, cost, reward amount and button text into the layout, and setupTypefaces then sets
 * fonts on the views it found. setupTypefaces depends on setupWidgets having run first, because it
 * uses the fields that method assigns. The offer icon is fetched on a background thread by the
 * inner ImageDownloader and set on the UI thread once decoded. Tapping the action area opens the
 * offer's appURL with a VIEW intent from the current activity.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.data.LiquidStorage;
import com.garsanex.offerwall.OfferObj;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class OfferWindow extends BaseWindow {
	
	private OfferObj mOffer;
	
	private TextView mWindowTitle;
	private TextView mOfferName;
	private TextView mOfferDescription;
	private TextView mOfferPriceCount;
	private TextView mActionButtonReward;
	private TextView mActionButton;
	private TextView mOfferPrice;
	private LinearLayout mActionLayout;
	private TextView mOfferTerms;
	
	public OfferWindow(Context context, OfferObj offer) {
		super(context, -1, true);
		
		// Stored before initUI is called, so the offer is already set for any widget setup that
		// the layout initialization leads to.
		mOffer = offer;
		
		initUI(R.layout.dialog_offer);
	}

	@Override
	public void setupWidgets() {
		
		// Load background image
		LoaderImageView.loadDownloadableBitmapToUi(findViewById(R.id.img_background), "gfx/drawable_resources/msgwnd_top.jpg");
		
		initListeners();	// initialize listeners

		mWindowTitle = (TextView)findViewById(R.id.txt_title);
		mWindowTitle.setText(mOffer.windowTitle);
		
		mOfferTerms = (TextView)findViewById(R.id.txt_offer_terms);
		mOfferTerms.setText(mOffer.terms);
		
		ImageView mOfferImage = (ImageView)findViewById(R.id.img_game);
		new ImageDownloader(mOffer.iconURL).applyTo(mOfferImage);
		
		mOfferName = (TextView)findViewById(R.id.txt_offer_name);
		mOfferName.setText(mOffer.name);
				
		mOfferDescription = (TextView)findViewById(R.id.txt_offer_description);
		String description = mOffer.description;		
		// An empty description hides the view with GONE, so it takes no space. The description
		// must not be null, since equals is called on it.
		if(description.equals("")) mOfferDescription.setVisibility(View.GONE);
		else mOfferDescription.setText(description);
		
		mOfferPrice = (TextView)findViewById(R.id.txt_offer_price);
		mOfferPrice.setText("Price");
		
		// Costs other than "Free" are wrapped in parentheses, so "$0.99" becomes "($0.99)". The
		// offer object itself is changed, so running this again would give "(($0.99))".
		if(!mOffer.cost.equals("Free")) {
			mOffer.cost = String.format("(%1$s)", mOffer.cost);
		}
		
		mOfferPriceCount = (TextView)findViewById(R.id.txt_offer_price_count);
		mOfferPriceCount.setText(mOffer.cost);
		
		mActionButtonReward = (TextView)findViewById(R.id.btn_action_reward);
		mActionButtonReward.setText(Integer.toString(mOffer.amount));
		
		mActionLayout = (LinearLayout)findViewById(R.id.btn_action_layout);
		mActionButton = (TextView)findViewById(R.id.btn_action);
		mActionButton.setText(mOffer.buttonText);
		
		mActionLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The action string equals Intent.ACTION_VIEW, so the system picks an activity
				// that can view appURL. It is started from the current activity, not from the
				// dialog's context.
				Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(mOffer.appURL));
				LiquidStorage.getCurrentActivity().startActivity(browserIntent);
			}
		}); 
	}
	
	/* Additional widget configurations - fonts, icons, adjusts, etc */
	@Override
	public void setupTypefaces() {
		// Set font
		mWindowTitle.setTypeface(MapActivity.fgDemiCond);
		mActionButton.setTypeface(MapActivity.fgDemiCond);
		mOfferName.setTypeface(MapActivity.fgDemiCond);
				
		mOfferDescription.setTypeface(MapActivity.fgMediumCond);
		mActionButtonReward.setTypeface(MapActivity.fgMediumCond);
				
		mOfferPriceCount.setTypeface(MapActivity.fgDemiCond);
		mOfferTerms.setTypeface(MapActivity.fgMediumCond);
	}
	
	// ImageView downloader
	private class ImageDownloader {
		public ImageView view;
		public Bitmap bm = null;
		public String imgURL;
		
		public ImageDownloader(String url) {
			super();
			imgURL = url;
		}
		public void applyTo(ImageView imageView) {
			view = imageView;
			new Thread(new Runnable() {
				@Override
				public void run() {
					obtainBitmapFromUrl();
				}
			}).start();
		}
		/**
		 * Runs on the worker thread started by applyTo and decodes the bitmap straight from the
		 * connection stream. It then hands the bitmap to the UI thread with runOnUiThread, since
		 * views are changed only there. If the data cannot be decoded, BitmapFactory returns null
		 * and setImageBitmap clears the view. An IOException leaves the view unchanged, and any
		 * other Throwable is rethrown out of the thread.
		 */
		private void obtainBitmapFromUrl() {
			try {
				URL aURL = new URL(imgURL);
	            URLConnection conn = aURL.openConnection();
	            conn.connect();
	            InputStream is = conn.getInputStream();
	            BufferedInputStream bis = new BufferedInputStream(is);
	            bm = BitmapFactory.decodeStream(bis);
	            LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.e("OfferWindow", Thread.currentThread().getName());
						view.setImageBitmap(bm);
					}
				});
	            bis.close();
	            is.close();
			} catch (IOException e) {
			} catch (Throwable e) {
				throw e;
			}
		}
	}
}
