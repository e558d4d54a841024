/*
 * Builds a horizontally scrolling main menu bar. init inflates the layout and scales the scroll
 * panel, initMenu fills the content row with one MenuItem per dialog id, and initScroller wires
 * the arrow buttons and sets margins that depend on the screen. Arrow clicks scroll by a fixed
 * step, and both those clicks and the scroll widget's listener call onMenuScroll, which enables or
 * disables each arrow by the current offset. While the tutorial runs, touches on the scroll area
 * are consumed and arrow clicks do nothing. updateInventory posts its badge change to the main
 * looper, so other threads can call it.
 */
package com.elravo.mmandroid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.managers.MobileWindowManager;
import com.elravo.mmandroid.ui.widgets.BackgroundFeature;
import com.elravo.mmandroid.ui.widgets.HorizontalScrollViewWidget;
import com.elravo.mmandroid.ui.widgets.MenuItem;
import com.elravo.mmandroid.utils.MiscFuncs;

public class MenuController_v2 extends RelativeLayout implements View.OnClickListener, View.OnTouchListener, BackgroundFeature {
	
	
	/**
	 * dialogs and icons are paired by index, so entry i of each goes into the same MenuItem; both
	 * arrays must keep the same order, and icons must be at least as long as dialogs or initMenu
	 * fails.
	 */
	private static final int[] dialogs = new int[] { 6, 8, 9, 
													 10, 12, 27, 28, 
													 43, 45, 46 };
	
	private static final int[] icons = new int[] { R.drawable.button_inventory_selector, R.drawable.button_shop_selector, 
		 										   R.drawable.button_collections_selector, R.drawable.button_gifts_selector, 
		 										   R.drawable.button_messages_selector, R.drawable.button_friends_selector,
		 										   R.drawable.button_rating_selector, R.drawable.button_achiev_selector, 
		 										   R.drawable.button_wall_selector,
		 										   R.drawable.button_expedition_selector };
	
	private MenuItem[] menuItems;
	
	/**
	 * Item size is passed straight to LayoutParams as raw pixels; no density scaling is applied
	 * here.
	 */
	private final int WIDTH_ITEM = 102;
	private final int HEIGHT_ITEM = 102;
	
	/**
	 * Maximum horizontal scroll offset. It stays 0 until onMenuScroll first computes it, and it is
	 * recomputed only while it is still 0.
	 */
	private int paddingX;
	private LinearLayout content;
	/**
	 * One LayoutParams instance is shared by every menu item, so changing it after initMenu
	 * affects all of them.
	 */
	private LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(WIDTH_ITEM, HEIGHT_ITEM);
	
	private HorizontalScrollViewWidget scroll;
	private Button btnLeft;
	private Button btnRight;
	
	
	
	public MenuController_v2(Context context) {
		super(context);
		init(context);
	}


	public MenuController_v2(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	
	private void init(Context context) {
		
		// Inflates into this view itself, so the findViewById calls below search the inflated
		// children; initMenu and initScroller depend on the scroll and content fields set here.
		LayoutInflater.from(context).inflate(R.layout.main_menu, this);
		
		scroll =	(HorizontalScrollViewWidget)findViewById(R.id.main_menu_scroll);
		content =	(LinearLayout)findViewById(R.id.main_menu_content);
		scroll.setOnTouchListener(this);
		content.setOnTouchListener(this);
		
		MiscFuncs.scalePanel(scroll);
		initMenu();
		initScroller();
	}
	
	
	private void initMenu() {

		menuItems = new MenuItem[dialogs.length];
		// The margin must be set before the loop because each addView call reuses the shared
		// params.
		itemParams.leftMargin = MobileWindowManager.isWideScreen() ? 3 : 12;
		
		for (int i = 0; i < dialogs.length; i++) {
			menuItems[i] = new MenuItem(getContext(), dialogs[i], icons[i]);
			content.addView(menuItems[i], itemParams);
		}
		
	}
	
	/**
	 * A count of 0 hides the badge on the first menu item, and any other value shows the badge
	 * with that number.
	 */
	public void updateInventory(final int newCount) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				View view = menuItems[0].findViewById(R.id.bager);
				if(newCount == 0) {
					view.setVisibility(View.GONE);
				} else {
					view.setVisibility(View.VISIBLE);
					TextView text = (TextView) view.findViewById(R.id.text_bager);
					text.setText(newCount+"");
				}
				
			}
		});
		
	}
	
	private void initScroller () {
		
		btnLeft =	(Button)findViewById(R.id.menu_button_forward_left);
		btnRight =	(Button)findViewById(R.id.menu_button_forward_right);
		
		// The menu starts at offset 0, so the left arrow starts disabled.
		btnLeft.setEnabled(false);
		btnLeft.setOnClickListener(this);
		btnRight.setOnClickListener(this);
		
		scroll.setOnScrollListener(new HorizontalScrollViewWidget.OnScrollWidgetListener() {

			@Override
			public void onScroll() {
				onMenuScroll();
				
			}
		});
		// coeff becomes 2 on retina XHDPI screens. For example, with SCR_WIDTH 800 the right
		// margin is 165, or 330 when coeff is 2, and the bottom margin is 11, or 22.
		int coeff = 1;
		
		if (MobileWindowManager.isRetinaXHDPIScreen())
			coeff *= 2;
		
		// coeff exceeds 1 only when isRetinaXHDPIScreen returned true, so retina screens take this
		// branch even when isXHDPIScreen is false; full-HD is checked only otherwise.
		if (MobileWindowManager.isXHDPIScreen() || coeff > 1) {
			
			RelativeLayout.LayoutParams par =	(RelativeLayout.LayoutParams)findViewById(R.id.main_menu_scroll).getLayoutParams();
			par.rightMargin = 165 - (800 - LiquidStorage.SCR_WIDTH);
			par.rightMargin *= coeff;
			par.bottomMargin = coeff * 11;
			findViewById(R.id.main_menu_scroll).setLayoutParams(par);	
		
		} else if (MobileWindowManager.isFULLHDScreen()) {
			
			RelativeLayout.LayoutParams par =	(RelativeLayout.LayoutParams)findViewById(R.id.main_menu_scroll).getLayoutParams();
			// With SCR_WIDTH 800 the right margin is 142, and a narrower screen lowers it by the
			// difference. The root and side heights below are written into their existing params
			// objects.
			par.rightMargin = 142 - (800 - LiquidStorage.SCR_WIDTH);
			par.bottomMargin = 47;
			findViewById(R.id.main_menu_scroll).setLayoutParams(par);
			
			ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)findViewById(R.id.main_menu_root).getLayoutParams();
			param.height = 180;
			
			param = (ViewGroup.MarginLayoutParams)findViewById(R.id.main_menu_left).getLayoutParams();
			param.height = 146;
			
			param = (ViewGroup.MarginLayoutParams)findViewById(R.id.main_menu_right).getLayoutParams();
			param.height = 146;
		}	
		
	}

	
	@Override
	public void onClick(View v) {
		// During the tutorial, arrow clicks are ignored. Otherwise each click scrolls a fixed 113
		// pixels, and onMenuScroll runs at once so the arrows reflect the new offset.
		if (!TutorialManager.getInstance().inTutorial())
			switch (v.getId()) {
			case R.id.menu_button_forward_left:
				scroll.scrollBy(-113, 0);
				onMenuScroll();
				break;
			case R.id.menu_button_forward_right:
				scroll.scrollBy(113, 0);
				onMenuScroll();
				break;
			}
		
	}
	
	
	private void onMenuScroll () {
		// Content width minus viewport width gives the offset at the right end. For example,
		// content 1140 wide in a 600-wide viewport gives 540.
		if (paddingX == 0) 
			paddingX = content.getWidth() - scroll.getWidth();
		
		if (scroll.getScrollX() == 0) 
			btnLeft.setEnabled(false);
		else btnLeft.setEnabled(true);
		
		// The right arrow is disabled only when the offset equals paddingX exactly.
		if (scroll.getScrollX() == paddingX) 
			btnRight.setEnabled(false);
		else btnRight.setEnabled(true);
	}

	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes the touch and blocks manual scrolling during the tutorial.
		// Otherwise the event passes through to the views.
		return TutorialManager.getInstance().inTutorial();
	}


	@Override
	public void backgroundFeature() {
		if (MobileWindowManager.isWideScreen())
			this.setBackgroundResource(R.drawable.main_menu_bkg_medium);
		else this.setBackgroundResource(R.drawable.main_menu_bkg_small);
	}
	
	/**
	 * INVISIBLE, unlike GONE, keeps the menu's space in the layout while it is hidden.
	 */
	public void showMC(boolean isShow) {
		setVisibility(isShow ? VISIBLE : INVISIBLE);
	}
	
	
}
