/*
 * Wraps a GridView in a layout with four arrow buttons so a grid of items can be shown one page at
 * a time. Grid size, column and row counts, the arrow offset and slider mode come from styled
 * attributes read once in the constructor. Callers set an adapter, then call invalidateContent
 * with the item count to recompute the page count. Arrow clicks move mCurrentPage, and
 * doSwitchPage tells the listener, refreshes the arrow states and redraws the grid. With slider
 * mode off, the arrows are hidden and the page count is never computed.
 */
package com.elravo.mmandroid.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.data.LiquidStorage;

public class ItemSlider extends RelativeLayout implements View.OnClickListener {

	private int mNumRows = 0;
	private int mNumColumns = 0;
	private boolean sliderMode = true;
	public boolean isSlider() {
		return sliderMode;
	}
	private GridView gridView;
	private OnPageChangedListener listener;
	private int mCurrentPage = 0;
	private int mPageCount = 0;
	
	/**
	 * Order matters: indices 0 and 2 are the backward buttons and 1 and 3 the forward ones, and
	 * both the margin loop and doSwitchPage rely on that.
	 */
	private static final int[] ARROWS = new int[]{R.id.btn_prev,R.id.btn_next,R.id.btn_prev_all, R.id.btn_next_all};

	public ItemSlider( Context context, AttributeSet attrs ) {
		super( context, attrs );
		inflate( getContext(), R.layout.item_slider, this );
		
		TypedArray arr = context.obtainStyledAttributes( attrs, R.styleable.ItemSlider );		
		int arrowsMarginTop = arr.getDimensionPixelSize(0, 0);
		
		// Read before initializeGrid, which checks sliderMode to decide whether to block scrolling
		// inside the grid.
		sliderMode = arr.getBoolean( 6, true );		
		initializeGrid( arr );
		arr.recycle();
		
		int i = -1;
		for ( int arrow : ARROWS ) {
			++i;
			View a = findViewById( arrow );
			if ( ! sliderMode ) {
				a.setVisibility( GONE );
				continue;
			}
			LayoutParams lp = (LayoutParams)a.getLayoutParams();
			// The jump-to-end buttons (indices 2 and 3) get only the top offset. The single-step
			// buttons keep their side margins and sit a further 116 pixels lower.
			if (i >= 2)
				lp.setMargins( 0, arrowsMarginTop, 0, 0);
			else
				lp.setMargins( lp.leftMargin, arrowsMarginTop + 116, lp.rightMargin, 0 );
			a.setLayoutParams( lp );
			a.setOnClickListener( this );
		}
	}
	
	private void initializeGrid(TypedArray arr) {
		gridView = (GridView)findViewById( R.id.slider_grid );
		int gridWidth = arr.getDimensionPixelSize(1, LayoutParams.WRAP_CONTENT);
		int gridHeight = arr.getDimensionPixelSize(2, LayoutParams.WRAP_CONTENT);
		int columnWidth = arr.getDimensionPixelSize(3, LayoutParams.WRAP_CONTENT);
		mNumColumns = arr.getInt(4, 0);
		mNumRows = arr.getInt(5, 0);
		LayoutParams lp = (LayoutParams) gridView.getLayoutParams();
		lp.width = gridWidth;
		lp.height = gridHeight;
		gridView.setLayoutParams( lp );
		gridView.setColumnWidth( columnWidth );
		gridView.setNumColumns( mNumColumns );
		if ( sliderMode ) {
			// Consuming ACTION_MOVE stops finger scrolling inside the grid, so pages change only
			// through the arrows. Taps still pass through because every other action returns
			// false.
			gridView.setOnTouchListener(new OnTouchListener() {				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return event.getAction() == MotionEvent.ACTION_MOVE ? true : false;
				}
			});
		}
		
	}
	
	public void setGridAdapter( BaseAdapter adapter ) {
		gridView.setAdapter( adapter );
	}
	
	public void setPageChangeListener( OnPageChangedListener listener ) {
		this.listener = listener;
	}
	
	public GridView getGridView() {
		return gridView;
	}

	@Override
	public void onClick(View view) {
		final int id = view.getId();
		// When a step button is already at a bound, the chain falls through with no change.
		// doSwitchPage still runs, so the listener hears the same page again.
		if ( id == R.id.btn_prev && mCurrentPage > 0 )			
			--mCurrentPage;
		else if ( id == R.id.btn_next && mCurrentPage < mPageCount - 1 )
			++mCurrentPage;
		else if ( id == R.id.btn_prev_all )
			mCurrentPage = 0;
		else if ( id == R.id.btn_next_all )
			mCurrentPage = mPageCount - 1;
		doSwitchPage();
	}
	
	private void doSwitchPage() {
		if (listener != null)
			listener.pageChanged( mCurrentPage, mPageCount );
		boolean disableLeft = mCurrentPage == 0;		
		findViewById( ARROWS[0] ).setEnabled( ! disableLeft );
		findViewById( ARROWS[2] ).setEnabled( ! disableLeft );		
		// The >= test means a page count of 0 or 1 disables both forward arrows along with the
		// backward ones.
		boolean disableRight = mCurrentPage >= mPageCount - 1;
		findViewById( ARROWS[1] ).setEnabled( ! disableRight );
		findViewById( ARROWS[3] ).setEnabled( ! disableRight );
		gridView.invalidateViews();
		// Posted so the scroll back to the first row runs on a later UI pass, after the redraw
		// queued above.
		gridView.post( new Runnable() {			
			@Override
			public void run() {
				gridView.setSelection( 0 );
			}
		});
	}

	public void invalidateContent(int itemCount) {
		if ( sliderMode && mNumColumns > 0 && mNumRows > 0 ) {
			// Rounded-up division, for example 4 columns × 2 rows with 16 items gives 2 pages and 17 gives 3. It is
			// skipped when rows or columns are unset, which avoids dividing by zero.
			mPageCount = (itemCount + mNumColumns * mNumRows - 1) / (mNumColumns * mNumRows);
			mCurrentPage = 0;
		}
		if ( itemCount == 0 || ! sliderMode ) {
			for ( int arrow : ARROWS ) {
				findViewById( arrow ).setEnabled( false );
			}
		}
		doSwitchPage();
	}

	/**
	 * Returns 0 when rows or columns were not set in the attributes.
	 */
	public int getItemsPerPage() {
		return mNumColumns * mNumRows;
	}
	
	public int getCurrentPage() {
		return mCurrentPage;
	}
	
	public static interface OnPageChangedListener {
		public void pageChanged( int currentPage, int pageCount );
	}
	
	public void invalidateViews() {
		// Hops to the UI thread of the current activity so code on other threads can ask for a
		// redraw.
		LiquidStorage.getCurrentActivity().runOnUiThread( new Runnable() {			
			@Override
			public void run() {
				gridView.invalidateViews();				
			}
		});
	}
}
