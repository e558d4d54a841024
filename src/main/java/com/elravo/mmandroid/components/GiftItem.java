/*
 * Renders one cell of a gift list in one of three styles (received, send or collection) and
 * reports taps to an OnItemClickListener by row position. setData picks the style, an alternating
 * box background and the data binder to run. setStyle resets the shared widgets, then
 * setArtikulData fills the name and icon and, in send style, the price label, lock ribbon and
 * button; setInventoryData and setGiftData add the count or sender details on top. The _formoney
 * and _locked flags set while binding decide which action code onClick reports for the send
 * button.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.FriendStorage;
import com.elravo.mmandroid.data.GiftData;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.UserSocialInfoData;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class GiftItem extends LinearLayout implements View.OnClickListener {
    /**
     * Target the image loader draws the gift icon into; it is the only child view kept in a field,
     * and every other view is looked up by id on each use.
     */
    private ImageView mIcon;
	
    /**
     * Action codes passed to onItemSendClick; onClick picks one from the flags set while binding.
     */
    public static final int ACTION_SEND = 0;
    public static final int ACTION_SEND_FOR_MONEY = 1;
    public static final int ACTION_UNLOCK = 2;
    
	/**
	 * These style codes are also the tab argument of setData.
	 */
	public static final int STYLE_RECEIVED = 0;
	public static final int STYLE_SEND = 1;
	public static final int STYLE_COLLECTION = 2;
	
	/**
	 * -1 matches no style, so the first setStyle call never takes the early return.
	 */
	private int _style = -1;
	/**
	 * Only the third constructor sets this; while it is null, onClick and the replacement click
	 * handlers do nothing.
	 */
	private OnItemClickListener _listener = null;
	/**
	 * Row position from setData, reported back to the listener; it is -1 before the first binding.
	 */
	private int _tag = -1;
	/**
	 * Marks a locked gift whose send button asks for an unlock; onClick checks it after _formoney,
	 * so it wins when both are set.
	 */
	private boolean _locked = false;
	private boolean _formoney = false;
	
	public String description = "";
	
	
	public GiftItem(Context context)  {
        super(context);
        init();
	}

	public GiftItem(Context context, AttributeSet attrs)  {
        super(context,attrs);
        init();
	}
    
	public GiftItem(Context context, OnItemClickListener listener)  {
        super(context);
        _listener = listener;
        init();
	}
    
    
	/**
	 * Inflates gift_item into this layout itself (attach is true), so the lookups below find the
	 * inflated children; the send button and the background image both route their taps to
	 * onClick.
	 */
	private void init()  
    {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.gift_item, this, true);
		
		findViewById(R.id.giftitem_button_send).setOnClickListener(this);
		findViewById(R.id.giftitem_image_bg).setOnClickListener(this);
		
		mIcon = (ImageView) findViewById(R.id.giftitem_image_icon);
    }
	
	/**
	 * Returns early when the style is unchanged, so the resets below run only on a style switch.
	 */
	private void setStyle(int style)  {
		if (_style == style) return;
		
		_style = style;
		
		findViewById(R.id.giftitem_image_bg).setVisibility(View.VISIBLE);
		findViewById(R.id.giftitem_text_count).setVisibility(_style == STYLE_COLLECTION?View.VISIBLE:View.INVISIBLE);
		
		TextView name = (TextView)findViewById(R.id.giftitem_text_name);
		// Collection names are white and the others brown; only received names are left-aligned.
		name.setTextColor(_style == STYLE_COLLECTION?0xFFFFFFFF:0xFF6C4317);
		name.setGravity(_style == STYLE_RECEIVED?Gravity.LEFT:Gravity.CENTER_HORIZONTAL);
		
		findViewById(R.id.giftitem_layout_lenta).setVisibility(View.INVISIBLE);
		findViewById(R.id.giftitem_layout_lenta_label).setVisibility(View.INVISIBLE);
		findViewById(R.id.giftitem_layout_price).setVisibility(View.INVISIBLE);
		findViewById(R.id.giftitem_layout_friend).setVisibility(_style == STYLE_RECEIVED?View.VISIBLE:View.INVISIBLE);
		
		
		View v = findViewById(R.id.giftitem_layout_main);
		findViewById(R.id.giftitem_layout_friend_big).setVisibility(View.INVISIBLE);
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)v.getLayoutParams();
		// Received rows indent the main block by 30 px; the other styles reset the margin to 0.
		p.setMargins(_style == STYLE_RECEIVED?30:0, 0, 0, 0);
		v.setLayoutParams(p);
		
		((Button)findViewById(R.id.giftitem_button_send)).setBackgroundResource(_style == STYLE_RECEIVED?RED_BUTTON:GREEN_BUTTON);
		((TextView)findViewById(R.id.giftitem_text_btn)).setText(_style == STYLE_RECEIVED?Lang.text("gifts.get"):Lang.text("gifts.send"));
		// The price amount and currency icon stay hidden until setBtnPrice shows them.
		findViewById(R.id.giftitem_text_btn_price).setVisibility(View.GONE);
		findViewById(R.id.giftitem_image_btn).setVisibility(View.GONE);
		((TextView)findViewById(R.id.giftitem_text_btn)).setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_BIG);
        _formoney = false;
		_locked = false;
	}

    /**
     * Button backgrounds; the grey one marks a send button whose taps open the description instead
     * of sending.
     */
    private static final int GREEN_BUTTON = R.drawable.gifts_green_button;
    private static final int GREY_BUTTON = R.drawable.btn_disabled1;
    private static final int BLUE_BUTTON = R.drawable.room_bttn_blue_selector;
    private static final int RED_BUTTON =  R.drawable.room_bttn_red_selector;

    /**
     * Raw pixel sizes, since every setTextSize call here uses COMPLEX_UNIT_PX.
     */
    private static final int TEXTSIZE_BIG = 14;
    private static final int TEXTSIZE_SMALL = 12;




	/**
	 * A nonzero price gives a blue button with the amount, a currency icon and the given text, and
	 * zero restores the free green send look. Type 1 picks coins, 3 the cellar coins icon and
	 * anything else diamonds; the amount is 12 px only for type 2 and 10 px otherwise. Example:
	 * price 50 with type 1 shows a blue button reading 50 with the coins icon at 10 px.
	 */
	private void setBtnPrice(int price, int type, String text)  {
        Button btn = (Button) (findViewById(R.id.giftitem_button_send));
        TextView cnt = (TextView)(findViewById(R.id.giftitem_text_btn_price));
        ImageView image = (ImageView)(findViewById(R.id.giftitem_image_btn));
        TextView txt = (TextView)(findViewById(R.id.giftitem_text_btn));
		if (price != 0) {
            // send for money and unlock send
            btn.setBackgroundResource(BLUE_BUTTON);
            cnt.setVisibility(View.VISIBLE);
            cnt.setText(String.valueOf(price));
            cnt.setTypeface(MapActivity.fgMediumCond);
            cnt.setTextSize(TypedValue.COMPLEX_UNIT_PX, type == 2?TEXTSIZE_SMALL:10);
            image.setVisibility(View.VISIBLE);
            final int img_id;
            if (type == 1) {
                img_id = R.drawable.icon_coins;
            } else if (type == 3) {
                img_id = R.drawable.icon_coins_cellar;
            } else {
                img_id = R.drawable.icon_diamonds;
            }
            image.setImageResource(img_id);
            txt.setText(text);
            txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_SMALL);
            txt.setTypeface(MapActivity.fgMediumCond);

        } else {
            // normal (free) gift
            btn.setBackgroundResource(GREEN_BUTTON);
            cnt.setVisibility(View.GONE);
            image.setVisibility(View.GONE);
            txt.setText(Lang.text("gifts.send"));
            txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_BIG);
            txt.setTypeface(MapActivity.fgMediumCond);
        }
	}
	
	/**
	 * Sets the title, then loads the icon asynchronously through the shared ImageLoader, which
	 * shows the stub while loading and caches the result in memory.
	 */
	private void setArtikulData(ArtikulData obj)  {
        TextView giftItemName = (TextView)(findViewById(R.id.giftitem_text_name));
		giftItemName.setText(Lang.text(obj.title));
		giftItemName.setTypeface(MapActivity.fgDemiCond);
        giftItemName.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_BIG);
        giftItemName.setLineSpacing(0, (float)0.8);


        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .showImageOnLoading(R.drawable.stub)
                .build();

		ImageLoader.getInstance().displayImage(obj.getFullFileName(), mIcon, options);
		
		// Only send style gets pricing and lock state. Each call first resets both flags and the
		// button to the free look, so nothing carries over from the artikul this row showed
		// before.
		if (_style == STYLE_SEND) {
            _formoney = false;
            _locked = false;
            setBtnPrice(0, 0, "");
            // A giftTypeState of 3 marks a paid gift. The label's background, text colour and text
            // offset follow giftPriceType, split the same way as in setBtnPrice: 1, 3, or anything
            // else.
            if (obj.changeable().giftTypeState == 3) {
                // send for money
                _formoney = true;
                TextView price = (TextView)(findViewById(R.id.giftitem_text_price));
                View l = findViewById(R.id.giftitem_layout_price);
                FrameLayout.LayoutParams p;
                if (obj.giftPriceType == 1) {
                    l.setBackgroundResource(R.drawable.gifts_label_coins);
                    price.setTextColor(getResources().getColor(R.color.red));
                    p = (FrameLayout.LayoutParams)price.getLayoutParams();
                    p.setMargins(6, 12, 0, 0);
                    price.setLayoutParams(p);
                } else if (obj.giftPriceType == 3) {
                    l.setBackgroundResource(R.drawable.gifts_label_silver);
                    price.setTextColor(getResources().getColor(R.color.white));
                    p = (FrameLayout.LayoutParams)price.getLayoutParams();
                    p.setMargins(10, 12, 0, 0);
                    price.setLayoutParams(p);
                } else {
                    l.setBackgroundResource(R.drawable.gifts_label_gems);
                    price.setTextColor(getResources().getColor(R.color.yellow2));
                    p = (FrameLayout.LayoutParams)price.getLayoutParams();
                    p.setMargins(19, 10, 0, 0);
                    price.setLayoutParams(p);
                }
                price.setText(String.valueOf(obj.giftPrice));

                findViewById(R.id.giftitem_layout_price).setVisibility(View.VISIBLE);
                setBtnPrice(obj.giftPrice, obj.giftPriceType, Lang.text("gifts.btnGiftFor"));
            } else {
                // simple
                findViewById(R.id.giftitem_layout_price).setVisibility(View.INVISIBLE);
            }

			// A giftableStateLimit of 0 or 10 leaves the gift unrestricted; any other value greys
			// the button, and giftableStateNoLimit then picks the reason shown.
			int state = obj.changeable().giftableStateLimit;
			if (state == 0 || state == 10) {
                findViewById(R.id.giftitem_layout_lenta).setVisibility(View.INVISIBLE);
                findViewById(R.id.giftitem_layout_lenta_label).setVisibility(View.INVISIBLE);
            } else {
                Button b = (Button)(findViewById(R.id.giftitem_button_send));
                boolean disabled = false;
                b.setBackgroundResource(GREY_BUTTON);

                state = obj.changeable().giftableStateNoLimit;
                switch (state) {
                    case 3:
                    case 4:
                        // locked until enough friends (3) or level (4)
                        _locked = true;
                        // The ribbon reads the need text, then the required level or friend count
                        // padded with spaces, then the unit text.
                        final boolean level = (state == 4);

                        ((TextView)findViewById(R.id.giftitem_text_need_level)).setText(" " + (level?String.valueOf(obj.giftLevel):String.valueOf(obj.giftFriends)) + " ");
                        ((TextView)findViewById(R.id.giftitem_text_need_start)).setText(Lang.text(level?"gifts.lent.need":"gifts.lent.needFriends"));
                        ((TextView)findViewById(R.id.giftitem_text_need_end)).setText(Lang.text(level?"gifts.lent.level":"gifts.lent.friends"));

                        findViewById(R.id.giftitem_layout_lenta).setVisibility(View.VISIBLE);
                        findViewById(R.id.giftitem_layout_lenta_label).setVisibility(View.VISIBLE);
                        disabled = true;
                        // The unlock price uses type 2, so it shows the diamonds icon and a 12 px
                        // amount; setBtnPrice also swaps the grey background for blue, or for
                        // green if giftPriceOpen is 0.
                        setBtnPrice(obj.giftPriceOpen, 2, Lang.text("gifts.btnUnlockFor"));
                        break;
                    case 11:
                    case 12:
                        // locked by minimum (11) or maximum (12) gift level
                        _locked = true;
                        final boolean min = (state == 11);

                        ((TextView)findViewById(R.id.giftitem_text_need_level)).setText(" " +(min?String.valueOf(obj.enlightMinGiftLevel):String.valueOf(obj.enlightMaxGiftLevel)) + " ");
                        ((TextView)findViewById(R.id.giftitem_text_need_start)).setText(Lang.text(min?"gifts.lent.need":"gifts.lent.need.max"));
                        ((TextView)findViewById(R.id.giftitem_text_need_end)).setText(Lang.text(min?"gifts.lent.level":"gifts.lent.level.max"));

                        findViewById(R.id.giftitem_layout_lenta).setVisibility(View.VISIBLE);
                        findViewById(R.id.giftitem_layout_lenta_label).setVisibility(View.VISIBLE);
                        disabled = true;
                        setBtnPrice(obj.giftPriceOpen, 2, Lang.text("gifts.btnUnlockFor"));
                        break;
                    // Any other reason keeps the grey button and hides the ribbon.
                    default:
                        findViewById(R.id.giftitem_layout_lenta).setVisibility(View.INVISIBLE);
                        findViewById(R.id.giftitem_layout_lenta_label).setVisibility(View.INVISIBLE);
                        break;
                }

                // Locked gifts keep this class as the click listener, so onClick reports
                // ACTION_UNLOCK; in the default case the grey button opens the description
                // instead.
                if (!disabled)  {
                    b.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (_listener != null)  {
                                _listener.onItemDescriptionClick(_tag);
                            }
                        }
                    });
                }
			}
		}
	}
	
	/**
	 * Binds the artikul in collection style, then shows the owned count as "x" followed by the
	 * number, for example x3.
	 */
	private void setInventoryData(InventoryData obj, boolean bagLimit)  {
		setArtikulData(obj.getArtikul());
		
		((TextView)findViewById(R.id.giftitem_text_count)).setText("x" + String.valueOf(obj.getCnt()));
		
		// With bagLimit set, only artikuls with flag bit 0x40000 stay sendable; the rest get the
		// grey button, whose taps open the description.
		boolean disabled = bagLimit && (obj.getArtikul().flags & 0x40000) == 0;
		
		Button b = (Button)(findViewById(R.id.giftitem_button_send));
		b.setEnabled(true);
		b.setBackgroundResource(disabled?GREY_BUTTON:R.drawable.gifts_green_button);
		if (disabled) {
            b.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_listener != null)  {
                        _listener.onItemDescriptionClick(_tag);
                    }
                }
            });
		}
	}
		
	/**
	 * A gift with state 1 shows as taken: the sender's big avatar and name replace the gift image,
	 * and the button offers thanks. Otherwise the small sender column shows with a red get button.
	 * An unknown sender gives an empty name, and getAvatarResourceId receives the sender info even
	 * when it is null.
	 */
	private void setGiftData(GiftData obj)  {
		setArtikulData(obj.getArtikul());
		
		boolean taken = obj.state == 1;
		UserSocialInfoData udata = FriendStorage.getFriendUserSocialInfo(obj.fromUserId);
		String uname = udata == null?"":udata.nickname;
		int ava = UserSocialInfoData.getAvatarResourceId(udata);
		if (taken)  {
			((TextView)findViewById(R.id.giftitem_text_friend_big)).setText(uname);
			((Button)findViewById(R.id.giftitem_button_send)).setBackgroundResource(GREEN_BUTTON);
			((TextView)findViewById(R.id.giftitem_text_btn)).setText(Lang.text("gifts.btnThank"));
            ((TextView)findViewById(R.id.giftitem_text_btn)).setTextSize(TypedValue.COMPLEX_UNIT_PX, 12);
			
			findViewById(R.id.giftitem_image_bg).setVisibility(View.INVISIBLE);
			findViewById(R.id.giftitem_layout_friend_big).setVisibility(View.VISIBLE);
			findViewById(R.id.giftitem_layout_friend).setVisibility(View.INVISIBLE);
			((ImageView)findViewById(R.id.giftitem_image_friend_big)).setImageResource(ava);
		} else {
			((TextView)findViewById(R.id.giftitem_text_friend)).setText(uname);
			((Button)findViewById(R.id.giftitem_button_send)).setBackgroundResource(RED_BUTTON);
			((TextView)findViewById(R.id.giftitem_text_btn)).setText(Lang.text("gifts.get"));
			((TextView)findViewById(R.id.giftitem_text_btn)).setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_BIG);
			findViewById(R.id.giftitem_image_bg).setVisibility(View.VISIBLE);
			findViewById(R.id.giftitem_layout_friend_big).setVisibility(View.INVISIBLE);
			findViewById(R.id.giftitem_layout_friend).setVisibility(View.VISIBLE);
			((ImageView)findViewById(R.id.giftitem_image_friend)).setImageResource(ava);
		}
	}
	
	/**
	 * Binds one row. The obj type must match tab: an Integer artikul id for send, InventoryData
	 * for collection, GiftData otherwise. A mismatch throws ClassCastException. The send button is
	 * re-enabled and re-pointed at this class because a previous binding may have replaced its
	 * listener.
	 */
	public void setData(int pos, int tab, Object obj, boolean bagLimit) {
		// Stored first, so every listener call from this binding reports the new position.
		_tag = pos;
		setStyle(tab);
		int bgid;
		ImageView image = (ImageView)findViewById(R.id.giftitem_image);
		// Even positions use giftbox2 or giftbox4 and odd ones giftbox or giftbox3, so the look
		// alternates from row to row; collection boxes also sit 15 px lower.
		if (tab != GiftItem.STYLE_COLLECTION) {
			bgid = (pos % 2 == 0)?
					R.drawable.giftbox2:
					R.drawable.giftbox;
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)image.getLayoutParams();
			lp.setMargins(0, 0, 0, 0);
			image.setLayoutParams(lp);
		} else {
			bgid = (pos % 2 == 0)?
					R.drawable.giftbox4:
					R.drawable.giftbox3;
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)image.getLayoutParams();
			lp.setMargins(0, 15, 0, 0);
			image.setLayoutParams(lp);
		}
		image.setBackgroundResource(bgid);

        ((Button)findViewById(R.id.giftitem_button_send)).setEnabled(true);
        ((Button)findViewById(R.id.giftitem_button_send)).setOnClickListener(this);

		if (tab == GiftItem.STYLE_SEND) {
			setArtikulData(ArtikulStorage.getArtikul((Integer)obj));
		} else if (tab == GiftItem.STYLE_COLLECTION) {
			setInventoryData((InventoryData)obj, bagLimit);
		} else {
			setGiftData((GiftData)obj);	
		}
	}
	
	
	/**
	 * Callbacks for one cell, keyed by the position given to setData.
	 */
	public interface OnItemClickListener {
		public void onItemSendClick(int pos, int action);
		public void onItemDescriptionClick(int pos);
	};
	
	
	@Override
	public void onClick(View v) {
		if (_listener == null) return;
        int action;
		// Send button taps report ACTION_SEND by default, ACTION_SEND_FOR_MONEY for a paid gift,
		// or ACTION_UNLOCK when the gift is locked, which overrides the paid case; taps on the
		// background image open the description.
		if (v.getId() == R.id.giftitem_button_send) {
            action = ACTION_SEND;
            if (_formoney) action = ACTION_SEND_FOR_MONEY;
            if (_locked) action = ACTION_UNLOCK;
			_listener.onItemSendClick(_tag, action);
		} else {
			_listener.onItemDescriptionClick(_tag);
		}
	}
}
