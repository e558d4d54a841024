/*
 * A dialog advertising a free-currency offer described by an EventMessageData. A code of
 * "ad_adcolony" selects the video path, and any other code selects the offer wall. The base class
 * inflates dialog_advert, and setupText fills the widgets, so setupWidgets must have bound them
 * first. Tapping the go button dismisses the dialog, then opens AdColonyManager's video or
 * SponsorpayAdManager's offer wall and logs a Flurry tap event. Dismissing also frees the message
 * id in EventMessageWindow.alreadyShowingWindows so the message can be shown again.
 */
package com.elravo.mmandroid.integration.ads;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.BaseWindow;
import com.elravo.mmandroid.components.EventMessageWindow;
import com.elravo.mmandroid.components.LoaderImageView;
import com.elravo.mmandroid.data.EventMessageData;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.utils.MiscFuncs;

public class AdEventWindow extends BaseWindow
{
	
	private EventMessageData eMData = null;
	
	private TextView title;
	private TextView logo1;
	private TextView logo2;
	private TextView descr;
	private TextView btnText;
	
	private Button closeBtn;
	private FrameLayout btnGo;
	
	public AdEventWindow(Context context, EventMessageData eMData)
	{
		super(context, R.layout.dialog_advert, false);
		MiscFuncs.scaleAll(view);
		this.eMData = eMData;
		setupText();
		LoaderImageView.loadDownloadableBitmapToUi(findViewById(R.id.window_bkg), "gfx/drawable_resources/getjar_wnd_bkg.png");

		// The view event logged here matches the path that onAdClick will take for the same code.
		if (isVideoAd()) {
			FlurryAgent.logEvent("MysteryManorAndroid_VideoOffer_ButtonFreeCoins_View");
		} else {
			FlurryAgent.logEvent("MysteryManorAndroid_Offerwall_Action_View");
		}

	}

    private boolean isVideoAd() {
        // eMData and its code must be non-null, since equals is called on the code itself.
        return eMData.code.equals( "ad_adcolony");
    }

	@Override
	public void setupWidgets() {
		title = (TextView) findViewById(R.id.title);		
		logo1 = (TextView) findViewById(R.id.content_text_1);
		logo2 = (TextView) findViewById(R.id.content_text_2);
		descr = (TextView) findViewById(R.id.content_text_3);
		btnText = (TextView) findViewById(R.id.advert_btn_text);
		closeBtn = (Button) findViewById(R.id.ok_button);
		btnGo = (FrameLayout) findViewById(R.id.advert_btn);
		closeBtn.setOnClickListener(this);
		btnGo.setOnClickListener(this);
	}

	@Override
	public void setupTypefaces() {
		title.setTypeface(MapActivity.fgMediumCond);
		logo1.setTypeface(MapActivity.fgMediumCond);
		logo2.setTypeface(MapActivity.fgMediumCond);
		descr.setTypeface(MapActivity.fgMediumCond);
		btnText.setTypeface(MapActivity.fgMediumCond);
		closeBtn.setTypeface(MapActivity.fgMediumCond);
		
	}
	
	private void setupText()
	{
		// Title and message are treated as Lang keys, not literal text.
		title.setText(Lang.text(eMData.title));
		logo1.setText(Lang.text("advert.logo1"));
		logo2.setText(Lang.text("advert.logo2"));
		descr.setText(Lang.text(eMData.message));
		btnText.setText(Lang.text("advert.go"));
		closeBtn.setText(Lang.text("mw.close"));
		// The same title and message are also written into the action_header and action_text views
		// of the layout.
		setTextToTextView(R.id.action_header, Lang.text(eMData.title), true);
		setTextToTextView(R.id.action_text, Lang.text(eMData.message), true);
	}
	
	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		switch (v.getId())
		{
			case R.id.ok_button:
				dismiss();
				break;
			case R.id.advert_btn:
				onAdClick();
				break;				
			default: break;
		}
	}
	
	private void onAdClick()
	{
		// The dialog is dismissed before the ad opens, so its id is already removed from
		// alreadyShowingWindows when the ad appears.
		dismiss();
        if ( isVideoAd() ) {
            AdColonyManager.getInstance().showVideoOfferAd();
            FlurryAgent.logEvent("MysteryManorAndroid_VideoOffer_ButtonFreeCoins_Tap");
        } else {
            SponsorpayAdManager.getInstance().showOfferWall();
            FlurryAgent.logEvent("MysteryManorAndroid_Offerwall_ButtonFreeDiamonds_Tap");
        }

	}
	
	@Override
	public void dismiss()
	{
		super.dismiss();
		// The contains check guarantees indexOf returns a valid index; only the first matching
		// entry is removed if the id appears more than once.
		if (EventMessageWindow.alreadyShowingWindows.contains(eMData.id))
			EventMessageWindow.alreadyShowingWindows.remove(EventMessageWindow.alreadyShowingWindows.indexOf(eMData.id));
	}

}
