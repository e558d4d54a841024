/*
 * Builds a row of tab views for a store or inventory screen and tracks which tab is selected. The
 * tab set comes from the TabMode given to setMode and the sizes from setDimensions, so both must
 * be called before initialize. initialize inflates and places one view per tab, then selects the
 * starting tab. A click or updateTab goes through switchTab, which clears the old selection,
 * raises the new tab above the others and reports its ItemTab to the listener.
 */
package com.elravo.mmandroid.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.data.LiquidStorage;

public class ItemTabView extends RelativeLayout implements View.OnClickListener {

	private TabChangeListener listener;
	private View currentTab = null;
	private int tabWidth = LayoutParams.WRAP_CONTENT;
	private int tabHeight = LayoutParams.WRAP_CONTENT;
	private int tabSpacing = 0;
	private ItemTab firstTab = null;
	private TabMode mode = TabMode.STORE;
	private int tabResIdFirst;
	private int tabResId;

	/**
	 * Each constant pairs the view id used in store and inventory mode with an icon and a text
	 * key. The ENERGY key is chosen once, when the enum is first initialized, so a later map
	 * change does not alter it.
	 */
	public enum ItemTab {
		SPECIAL( 0, 0, R.drawable.shop_tab_special, "shop.tab_spec" ),
		ENERGY( 3, 3, R.drawable.shop_tab_energy, LiquidStorage.isOnCellarMap() ? "shop.tab_light" : "shop.tab_energy" ), 
		CHESTS( 4, 4, R.drawable.shop_tab_chests, "shop.tab_chests" ),
		CHARMS( 2, 2, R.drawable.shop_tab_charms, "shop.tab_lens" ), 
		ACCESS( 8, 8, R.drawable.shop_tab_keys, "shop.tab_keys" ), 
		WEAPON( 6, 6, R.drawable.shop_tab_weapon, "shop.tab_weapon" ), 
		TOOLS( 1, 1, R.drawable.shop_tab_tools, "shop.tab_instr" ), 
		CHARGERS( 7, 7, R.drawable.shop_tab_chargers, "shop.tab_collection" ), 
		MISC( 5, 5, R.drawable.shop_tab_misc, "shop.tab_other" ), 
		SEARCH( 9, 9, R.drawable.room_exit_icon_found, "shop.tab_search" );
		
		ItemTab( int storeTab, int invTab, int resId, String textId ) {
			this.storeTab = storeTab;
			this.invTab = invTab;
			drawableId = resId;
			textCode = textId;
		}
		
		public int storeTab;
		public int invTab;
		public int drawableId;
		public String textCode;
	}
	
	public static enum TabMode {
		/**
		 * Array order sets the left-to-right order of the tabs. INVENTORY leaves out SPECIAL and
		 * SEARCH.
		 */
		STORE( new ItemTab[] { 
				ItemTab.SPECIAL, ItemTab.ENERGY, ItemTab.CHESTS, 
				ItemTab.CHARMS, ItemTab.ACCESS, ItemTab.WEAPON, 
				ItemTab.TOOLS, ItemTab.CHARGERS, ItemTab.MISC,
				ItemTab.SEARCH } ),
		INVENTORY( new ItemTab[] { 
				ItemTab.ENERGY, ItemTab.CHARMS, ItemTab.CHESTS, 
				ItemTab.ACCESS, ItemTab.WEAPON, ItemTab.TOOLS, 
				ItemTab.CHARGERS, ItemTab.MISC } );
		
		public ItemTab[] pTabs = null;
		TabMode( ItemTab[] tabs ) {
			pTabs = tabs;
		}
	}

	public ItemTabView( Context context, AttributeSet attrs ) {
		super( context, attrs );
		
	    TypedArray arr = context.obtainStyledAttributes( attrs, R.styleable.ItemTabView);
	    tabResId = arr.getResourceId( 0, 0 );
	    // The first-tab background falls back to the normal tab background when the second
	    // attribute is absent.
	    tabResIdFirst = arr.getResourceId( 1, tabResId );
	    arr.recycle();
	}
	
	public void setDimensions( int w, int h, int spacing ) {
		tabWidth = w;
		tabHeight = h;
		tabSpacing = spacing;
	}
	
	public void setMode( TabMode mode ) {
		this.mode = mode;
	}

	public void initialize() {
		int i = 0;
		View first = null;
		// Each tab is offset by its index times width plus spacing. For width 80 and spacing -10
		// the left margins are 0, 70 and 140, so a negative spacing makes tabs overlap.
		final int spacing = tabWidth + tabSpacing;
		for ( ItemTab st : mode.pTabs ) {
			LinearLayout v = (LinearLayout) inflate( getContext(), R.layout.item_tab, null );
			LayoutParams lp = new LayoutParams( tabWidth, tabHeight );
			lp.setMargins( i * spacing, 0, 0, 0 );
			v.setLayoutParams( lp );
			
			if ( mode == TabMode.INVENTORY ) {
				v.setPadding( 0, 1, 15, 0 );
			}
			
			// Only SPECIAL has store id 0, so it alone gets the first-tab background, and in
			// INVENTORY mode no tab gets it.
			if ( st.storeTab == 0 )
				 v.setBackgroundResource( tabResIdFirst );
			else
				v.setBackgroundResource( tabResId );
			
			ImageView img = (ImageView) v.findViewById( R.id.shop_tab_img );
			img.setImageResource( st.drawableId ); 
			
			v.setTag( st );
			v.setOnClickListener( this );
			
			setTabId( v, st );
			addView( v );
			// The view for firstTab wins wherever it appears in the loop. Otherwise the first tab
			// built is the one selected.
			if ( st == firstTab )
				first = v;
			else if ( first == null )
				first = v;
			
			++i;
		}
		
		switchTab( first );
	}

	private void setTabId( View v, ItemTab st ) {
		if ( mode == TabMode.STORE )
			v.setId( st.storeTab );
		else if ( mode == TabMode.INVENTORY )
			v.setId( st.invTab );
	}

	@Override
	public void onClick(View view) {
		switchTab( view );
	}

	private void switchTab(View view) {
		unsetCurrentTab();
		setCurrentTab(view);
		if ( listener != null ) {
			ItemTab st = (ItemTab) view.getTag();
			listener.tabChanged( st );
		}
		// currentTab is set only after the listener runs, so getCurrentTab still returns the
		// previous tab during tabChanged.
		currentTab = view;
	}

	private void setCurrentTab(View view) {
		// Raising every tab in enum order gives a fixed stacking order. Raising the selected one
		// last puts it on top of its neighbours.
		for ( ItemTab st : ItemTab.values() ) {
			View c = findViewWithTag( st );
			bringChildToFront( c );
		}
		view.setSelected( true );
		bringChildToFront( view );
	}

	private void unsetCurrentTab() {
		if ( currentTab != null ) 
			currentTab.setSelected( false );		
	}
	
	public void setTabChangeListener( TabChangeListener changeListener ) {
		listener = changeListener;
	}
	
	/**
	 * Set tab from which the tab display should start.
	 * @param tab	the tab to select first
	 */
	public void setFirstTab( ItemTab tab ) {
		firstTab = tab;
	}
	
	/**
	 * Does nothing unless setFirstTab was called and initialize has already added that tab's view.
	 */
	public void updateTab() {
		if ( firstTab != null && findViewWithTag( firstTab ) != null )
			switchTab( findViewWithTag( firstTab ) );
	}
	
	public View getCurrentTab() {
		return currentTab;
	}

	public static interface TabChangeListener {
		public void tabChanged( ItemTab tab );
	}
}
