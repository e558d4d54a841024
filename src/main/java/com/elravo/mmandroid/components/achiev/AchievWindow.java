/*
 * Shows a list of achievements with a three-way filter (all, taken, not taken) and a count of
 * stages reached, out of five per achievement. The constructor inflates and scales the layout,
 * splits the achievements into the filter lists and sums the stage count before writing the header
 * text. It then builds the filter buttons, the scroll listener and the adapter, and initDialog
 * later attaches them to the list on the UI thread. The adapter always reads whichever list the
 * selected RadioButton picks, so a filter change only needs notifyDataSetChanged. Rows get a light
 * fill in getView and a full unpack only once they are visible and scrolling has stopped.
 */
package com.elravo.mmandroid.components.achiev;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.BaseWindow;
import com.elravo.mmandroid.components.scroll.CommonScrollListener;
import com.elravo.mmandroid.components.scroll.SnapScrollListener;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.dataex.AchievData;
import com.elravo.mmandroid.dataex.AchievGoalData;
import com.elravo.mmandroid.dataex.UserAchievGoalData;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class AchievWindow extends BaseWindow implements AdapterView.OnItemClickListener {
    
    private Button mClose;
    private ListView mItemsList;
    private SetAdapter itemsAdapter;
    private RadioButton[] radioButtons;
    /**
     * allItems comes from storage; initItems fills takenItems and unTakenItems from it, placing
     * each achievement in exactly one of the two.
     */
    private List<AchievData> allItems, takenItems, unTakenItems;
    
	/**
	 * Sum of stages reached over the user's goal records, filled by initItems; it must be complete
	 * before the header text is formatted.
	 */
	private int countStagesTaken = 0;
	
    
    private CommonScrollListener onScrollListener;
    /**
     * Restored into the list with setSelection in initDialog; it starts at 0.
     */
    private int currentPosition = 0;

	public AchievWindow(Context context, HashMap<String, Object> options) {
		super(context, true);

		LayoutInflater li = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = li.inflate(R.layout.dialog_achiev, null);
		
		MiscFuncs.scaleAll(layout);
		
		setContentView(layout);

		setCancelable(true);
		
		if (LiquidStorage.SCR_HEIGHT == 552) {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)((RelativeLayout)findViewById(R.id.content)).getLayoutParams();
			lp.topMargin = 38;
			((RelativeLayout)findViewById(R.id.content)).setLayoutParams(lp);
		}
		
        initItems();
		
		// texts
		setTextToTextView(R.id.achiev_window_title, Lang.text("achievements.header"), false);
		
		// The total assumes five stages per achievement: with 12 achievements and 7 stages
		// reached, the text receives 7 and 60.
		String text1 = String.format(Lang.text("achievements.gained_text"), countStagesTaken, allItems.size() * 5);
		
		setTextToTextView(R.id.achiev_taken_status_title, text1, false);
		setTextToTextView(R.id.achiev_radio_btn_title_1,  Lang.text("achievements.all_achievs"), false);
		setTextToTextView(R.id.achiev_radio_btn_title_2, Lang.text("achievements.taken_achievs"), false);
		setTextToTextView(R.id.achiev_radio_btn_title_3,  Lang.text("achievements.not_taken_achievs"), false);
		
		// close button
		mClose = (Button)layout.findViewById(R.id.bttn_close);
		mClose.setOnClickListener(this);

		mItemsList = (ListView)layout.findViewById(R.id.items_list);
		
		initRadioButtons(layout);
		
		// The counting listener is wrapped inside SnapScrollListener and CommonScrollListener; its
		// own job is to unpack the visible rows when scrolling goes idle.
		onScrollListener = new CommonScrollListener(this, new SnapScrollListener(new CountingScrollListener()));
		itemsAdapter = new SetAdapter(context);
	}
	
	private void initRadioButtons(final View layout) {
		View title1 = layout.findViewById(R.id.achiev_radio_btn_title_1);
		View title2 = layout.findViewById(R.id.achiev_radio_btn_title_2);
		View title3 = layout.findViewById(R.id.achiev_radio_btn_title_3);
		ImageView icon1 = (ImageView)layout.findViewById(R.id.achiev_radio_btn_icon_1);
		ImageView icon2 = (ImageView)layout.findViewById(R.id.achiev_radio_btn_icon_2);
		ImageView icon3 = (ImageView)layout.findViewById(R.id.achiev_radio_btn_icon_3);
		
		final View[] icons = {icon1, icon2, icon3};
		
		radioButtons = new RadioButton[] {
			new RadioButton(title1, icon1, icons),
			new RadioButton(title2, icon2, icons),
			new RadioButton(title3, icon3, icons)
		};
		
		// The first button is selected before any listener is attached, so this initial select
		// triggers no adapter refresh while itemsAdapter is still unassigned.
		radioButtons[0].select();
		
		RadioButton.OnSelectListener onSelectListener = new RadioButton.OnSelectListener() {
			@Override
			public void onSelect() {
				Log.d("vvv", "itemsAdapter.notifyDataSetChanged();");
				itemsAdapter.notifyDataSetChanged();
				// The list's rows are rebuilt after notifyDataSetChanged, and the delayed call
				// reads the children only after that.
				mItemsList.postDelayed(new Runnable() {
					@Override
					public void run() {
						initVisibleItems();
					}
				}, 100);
			}
		};
		
		for (RadioButton radioButton : radioButtons) {
			radioButton.setOnSelectListener(onSelectListener);
		}
		
	}
	
	private void initItems() {
		allItems = AchievData.AchievStorage.getListAchievments();
		takenItems = new ArrayList<AchievData>();
		unTakenItems = new ArrayList<AchievData>();
		
		for (AchievData achievData : allItems) {			
			
			LinkedList<Integer> listAchievGoalId = AchievGoalData.AchievGoalDataStorage.mapOfFolows.get(achievData.id.intValue());
			
			// An achievement whose follow-up list holds exactly four goal ids goes to
			// unTakenItems; a missing list or any other size counts as taken.
			if (listAchievGoalId != null && listAchievGoalId.size() == 4) 
				unTakenItems.add(achievData);
			else
				takenItems.add(achievData);
				
			
		}
		
		try {
			for (UserAchievGoalData userAchievGoalData : UserAchievGoalData.UserAchievGoalDataStorage.getInstance().all()) {
			
				// для карт приключений не считаем
				
				AchievData achievData = AchievData.AchievStorage.get().getData(userAchievGoalData.achiev_id); 				
				if (achievData.isAdventureMap())
					continue;
			
				// - завершил полностью
				if (userAchievGoalData.achiev_goal_id == -1)
					countStagesTaken += 5;
				else {
					// загрузка текущей stage для его квеста
					AchievGoalData currentAchievGoal = AchievGoalData.AchievGoalDataStorage.get().getData(userAchievGoalData.achiev_goal_id);
					// The stages before the current goal count as reached, so a current goal with
					// order_id 3 adds 2 and one with order_id 1 adds nothing.
					countStagesTaken += currentAchievGoal.order_id - 1; 
				}
			}										
		} catch (Exception e) {
			// A failure stops the loop, and countStagesTaken keeps whatever was summed up to that
			// point.
			e.printStackTrace();
		}

	}
	
	@Override
	protected void initDialog() {
		// The worker thread only posts back to the UI thread, where the adapter, selection and
		// listeners are attached; onScrollListener.init runs before the listener is set on the
		// list.
		new Thread(new Runnable() {
			@Override
			public void run() {
				LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						
						mItemsList.setAdapter(itemsAdapter);
						mItemsList.setSelection(currentPosition);
						
						onScrollListener.init();
						mItemsList.setOnScrollListener(onScrollListener);
						mItemsList.setOnItemClickListener(AchievWindow.this);
						
						mItemsList.postDelayed(new Runnable() {
							@Override
							public void run() {
								initVisibleItems();
							}
						}, 100);
					}
				});
			}
		}).start();
	}
	
	private void initVisibleItems() {
		int first = mItemsList.getFirstVisiblePosition();
        int last = mItemsList.getLastVisiblePosition();
        // getChildAt takes indices among the children currently shown, not adapter positions, so
        // the loop runs from 0 to last minus first.
        for (int i = 0; i <= last - first; i++) {
        	AchievItem achievItem = (AchievItem)mItemsList.getChildAt(i);
        	if (achievItem != null)
            	achievItem.unpack();	
        }			
	}
	
    private class CountingScrollListener implements AbsListView.OnScrollListener {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == SCROLL_STATE_IDLE) {
		        initVisibleItems();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			firstVisibleItem++;
		}
	}
    
    private List<AchievData> getCurrentItems() {
    	// The filter is read from which icon is enabled, and if none is, the full list is used.
    	// Every adapter call re-evaluates this choice.
    	return radioButtons[0].isSelected() ? allItems : radioButtons[1].isSelected() ? takenItems : radioButtons[2].isSelected() ? unTakenItems : allItems;
    }
    
    public class SetAdapter extends BaseAdapter {
        private Context mContext;
        public SetAdapter(Context c) {
            mContext = c;
        }
        public int getCount() {
            return getCurrentItems().size();
        }
        public Object getItem(int position) {
            return getCurrentItems().get(position);
        }
        /**
         * The id is only the row position within the current filter list, not an achievement id.
         */
        public long getItemId(int position) {
            return position;
        }
        // reuse or create an AchievItem for each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
        	
        	// A recycled row is reused as an AchievItem and refilled with the lighter
        	// unpackLittle; the full unpack happens only in initVisibleItems.
        	AchievItem achievItem = null;
        	
            if (convertView == null) {
            	achievItem = new AchievItem(mContext);
            } else {
            	achievItem = (AchievItem) convertView;
            }
            
        	// Past the end of the current list, a recycled row keeps its earlier content and a new
        	// row stays unfilled.
        	if (position < getCurrentItems().size()) {
                AchievData achievData = getCurrentItems().get(position);
                achievItem.unpackLittle(achievData);
        	}
            return achievItem;
        }
    }
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		itemsAdapter.getItem(position);
	}
}
