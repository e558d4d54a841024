/*
 * Shows the list of items the player must find in a room, either as text names or as silhouette
 * bitmaps cut from a texture atlas, and runs the room countdown. initData fills listRoomItem and a
 * CustomAdapter in the same order, one adapter entry per item, so a position in one matches the
 * other. deleteItem removes the item from both lists, the adapter row only after a short removal
 * animation. The countdown runs while startTimeRoom(true) keeps this view registered for
 * UPDATE_SECOND_TIMER events. Each event updates tick on the UI queue and, once tick reaches zero,
 * dispatches TIMER_IN_ROOM_COMPLETE.
 */
package com.elravo.mmandroid.components.roomui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.managers.PauseScreenBlockManager;
import com.elravo.mmandroid.ui.widgets.InstrumentAction;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.Random;

public class RoomItemFindList extends RelativeLayout implements AbsListView.OnScrollListener, IGameEvent {
	
	private Context context;
	
	private ListView list;
	public CustomAdapter mAdapter;
	
	private TextView timer;
	private TextView title;
	/**
	 * Static, so every instance shares it; initData resets it per mode and deleteItem lowers it.
	 * The to-find, random and by-index lookups only look at the first MAX_ITEM_TO_FIND entries of
	 * listRoomItem.
	 */
	public static int MAX_ITEM_TO_FIND = 4;
	public static int MAX_ITEM_TO_FIND_WORD = 5;
	public static int MAX_ITEM_TO_FIND_SILUET = 4;
	
	private boolean work_timer = true;
	/**
	 * Remaining time shown on the timer; each UPDATE_SECOND_TIMER event subtracts 1/delay, so with
	 * delay 1 it drops by 1 per event.
	 */
	private float tick = 220; //Variable required for timer
	/**
	 * Seconds per tick; setTimeDelayRoom(500) stores 0.5, which makes tick drop by 2 per event.
	 */
	private float delay = 1; //Time delay in seconds
	
	private boolean siluetMode = false;
	private ImageView timerBkg;
	private ArrayList<RoomItem> listRoomItem = new ArrayList<RoomItem>();// список вещей в комнате
	public RoomItemFindList(Context context, AttributeSet attrs) {
		super(context, attrs);

		View view = LayoutInflater.from(context).inflate(R.layout.room_item_find_list, this);
		MiscFuncs.scaleAll(view);
		initUI();
	}
	
	/**
	 * Init UI variables
	 */
	private void initUI() {
		this.context = LiquidStorage.getActivity();
		
		this.timer = (TextView) this.findViewById(R.id.room_find_list_timer);
		this.title = (TextView) this.findViewById(R.id.room_find_list_title);
		this.title.setTypeface(MapActivity.fgDemiCond);
		
		this.list = (ListView) this.findViewById(R.id.room_find_list);
		
		this.timerBkg = (ImageView) this.findViewById(R.id.room_find_list_timer_bkg);
		
		this.list.setOnScrollListener(this);
		
		if (LiquidStorage.isFullHD())
		{
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)this.list.getLayoutParams();
			params.topMargin = 20;
		}
		
		this.title.setText(Lang.text("il.header"));
		this.timer.setText("0 0  0 0");
	}
	
	/**
	 * Init data
	 * @param pTexture - texture for silueta mode
	 * @param roomItems list of room items
	 * @param _siluetMode true if this mode is silueta mode
	 * @param needReplaceText - show kadabra names instead of plain item names
	 */
	public void initData(Bitmap pTexture, ArrayList<RoomItem> roomItems, boolean _siluetMode, boolean needReplaceText){
		
		// Views are looked up again on every init, and context is taken from LiquidStorage again
		// because clearAll sets it to null.
		initUI();
		
		setTimerBkg(false);
		
		this.siluetMode = _siluetMode;
		this.listRoomItem.clear();
		// The caller's list object itself is kept, so removals in deleteItem also change the list
		// the caller passed in.
		this.listRoomItem = roomItems;
		this.mAdapter = new CustomAdapter();
		
		work_timer = true;
		
		int n = roomItems.size();
		
		// The cap is the mode limit or the item count, whichever is smaller: 3 items in silhouette
		// mode give 3, and 7 items in word mode give 5.
		if(_siluetMode){
			
			MAX_ITEM_TO_FIND = MAX_ITEM_TO_FIND_SILUET;
			if(n < MAX_ITEM_TO_FIND) MAX_ITEM_TO_FIND = n;
			
			for(RoomItem ri: listRoomItem){
				// Each silhouette is cropped from pTexture at the item's atlas bounds, so pTexture
				// must be non-null in silhouette mode.
				int w = (int)ri.siluetBoundInAtlas.getWidth();
				int h = (int)ri.siluetBoundInAtlas.getHeight();
				int x = (int)ri.siluetBoundInAtlas.getX();
				int y = (int)ri.siluetBoundInAtlas.getY();
				Matrix m = new Matrix();
				m.postTranslate(35, 1);
				Bitmap img = Bitmap.createBitmap(pTexture, x, y, w, h, m, true);
				this.addItem(img);
			}
		} else {
			
			MAX_ITEM_TO_FIND = MAX_ITEM_TO_FIND_WORD;
			if(n < MAX_ITEM_TO_FIND) MAX_ITEM_TO_FIND = n;
			
			for(RoomItem ri: listRoomItem){
				this.addItem(!needReplaceText ? ri.name : ri.getKadabraName());
			}
		}
		
		this.list.setAdapter(mAdapter);
		
		// The texture is recycled once every crop is made, so callers must not use it after
		// initData; a null texture is skipped here.
		if(pTexture != null) pTexture.recycle();
		
	}
	
	/**
	 * Add item to mAdapter
	 * @param src
	 */
	public void addItem(Object src){
		mAdapter.addItem(src);
	}
	
	/**
	 * Delete item from mAdapter
	 * @param roomItem
	 */
	public void deleteItem(RoomItem roomItem){
		// The index is taken before removal so it still matches the adapter row; an item not in
		// the list gives -1, and then neither the animation nor the deletion happens.
		final int position = listRoomItem.indexOf(roomItem);
		listRoomItem.remove(roomItem);
		// Keeps the cap no larger than what is left: a cap of 5 with 4 items remaining becomes 4.
		if (listRoomItem.size() < MAX_ITEM_TO_FIND)
			MAX_ITEM_TO_FIND = listRoomItem.size();
		if (position >= 0 && position < mAdapter.getCount())
		{
			Log.v("RoomItemFindList", "Element with number = " + position + " deleted");
			
			try {
				// getChildAt counts visible rows, which match adapter positions because the scroll
				// callbacks keep the list at row 0; a missing child throws, the throw is caught,
				// and the removal is still scheduled.
				list.getChildAt(position).startAnimation(AnimationUtils.loadAnimation(context, R.anim.item_removing));
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}
			
			// remove the entry once the removing animation has played
			list.postDelayed(new Runnable() 
			{			
				@Override
				public void run() 
				{
					try
					{
						// clearAll may have emptied the list since (the round over and left)
						if (mAdapter != null && position < mAdapter.getCount())
							mAdapter.deleteItem(position);
						
						if (list != null)
							list.invalidateViews();
					}catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}, 310);
		}
	}
	
	/**
	 * Return rooms item list to find
	 */
	public ArrayList<RoomItem> getListRoomItemToFind(){
		ArrayList<RoomItem> list = new ArrayList<RoomItem>();
		// Copies the first MAX_ITEM_TO_FIND entries; an index past the end throws and is caught,
		// so the result can be shorter than the cap.
		for(int i=0; i<MAX_ITEM_TO_FIND; i++){
		try{
			list.add(listRoomItem.get(i));
		}catch(Exception e){
			e.printStackTrace();
		}
		}
		return list;
	}
	
	/**
	 * Return random room item
	 */
	public RoomItem getRandomRoomItem(){
		Random rand = new Random();
		// nextInt needs a positive bound, so a cap of 0 becomes 1; ind is then 0, and an empty
		// list returns null.
		int ind = rand.nextInt(Math.max(1, MAX_ITEM_TO_FIND));
		RoomItem ri = null;
		if(listRoomItem.size() > ind){
			ri = listRoomItem.get(ind);
		}
		return ri;
	}
	
	/**
	 * Return room item by index, or a random one for index -1
	 */
	public RoomItem getRoomItemByIndex(int index){
		
		// Clamps to the last slot inside the cap: with a cap of 4, index 9 becomes 3. With a cap
		// of 0 the index becomes -1 and takes the random branch.
		if(index >= MAX_ITEM_TO_FIND) index=MAX_ITEM_TO_FIND - 1;
		
		RoomItem result = null;
		
		if(index == -1){
			result = getRandomRoomItem();
		} else{
			if(listRoomItem.size() > index){
				result = listRoomItem.get(index);
			}
		}
		
		return result;
	}
	
	/**
	 * Check an room item is exist in list to find room items
	 * @param item roomItem for check
	 */
	public boolean isRoomItemInListToFind(RoomItem item){
		return  this.getListRoomItemToFind().contains(item) ;
	}
	
	// keep the list pinned to its first entry
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		list.setSelection(0);
		
	}
	
	/**
	 * Any scroll state change also snaps the list back to the first row.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		list.setSelection(0);
		
	}
	
	public void setTimerBkg(boolean red){
		timerBkg.setImageResource(red ? R.drawable.r_item_list_timer_red : R.drawable.r_item_list_timer_blue);
	}
	/**
	 * Setup room game repeated timer
	 * @param sec repeated timer repeat count
	 */
	public void setRepeatTimeRoom(int sec) {
		this.timer.setText(MiscFuncs.getTime2String(sec));
		this.tick = sec;
	}
	
	/**
	 * Get current count of timer on calling this method
	 */
	public int getCurrentCountRepeatTimeRoom() {
		return (int) this.tick;
	}
	
	/**
	 * Set timer delay
	 * @param delay milliseconds
	 */
	public void setTimeDelayRoom(float delay) {
		// Converts milliseconds to seconds.
		this.delay = 0.001f * delay;
	}
	
	
	/**
	 * Start or stop the room timer
	 * @param flag true for activate timer, false it deactive
	 */
	public void startTimeRoom(boolean flag){
		if(flag){
			// A start request is ignored while the game is paused, a tutorial runs or either
			// instrument is in use; a stop request always unregisters.
			if(PauseScreenBlockManager.getInstance().isPaused() || InstrumentAction.usingNow.contains(4869)  || InstrumentAction.usingNow.contains(10064) || TutorialManager.getInstance().inTutorial()) {
				return;
			}
			GameEvents.addListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
		} else {
			GameEvents.removeListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
		}
	}
	
	
	private void finishRoomByTimer(){
		// The flag is cleared before unregistering, so any further UPDATE_SECOND_TIMER events skip
		// the update.
		work_timer = false;
		this.startTimeRoom(false);
		GameEvents.dispatchEvent(GameEvents.Events.TIMER_IN_ROOM_COMPLETE);
	}
	
	@Override
	public void onGameEvent(GameEvents.Events eventType) {
		if (eventType == GameEvents.Events.UPDATE_SECOND_TIMER) {
				if(work_timer && timer != null){
					// The text update and countdown are queued on the timer view's message queue
					// rather than run inside the event callback.
					timer.post(new Runnable() {
						@Override
						public void run() {
							if(timer!=null){
								timer.setText(MiscFuncs.getTime2String((int) tick));
							}
							RoomContainer.updateMainRoomTimer();
							
							// The check comes before the decrement, so zero is shown once before
							// finishing: with delay 1, tick 1 shows 1 and becomes 0, then the next
							// event shows 0 and finishes.
							if(tick <= 0){
								finishRoomByTimer();
							}
							tick -= (1/delay);
						}
					});
				}
		}
		
	}
	
	public Rect getRectForTutor() {
		int[] location = new int[2];
		getLocationOnScreen(location);

		// The rectangle reaches 90 px above the view's top edge on screen.
		return new Rect(location[0], location[1]-90, location[0]+this.getWidth(), location[1] + this.getHeight());
	}
	
	public void clearAll(){
		timerBkg.setBackgroundDrawable(null);
		this.work_timer = false;
		// Empties the adapter data without notifying it; the delayed removal in deleteItem checks
		// getCount first for this case.
		mAdapter.mData.clear();
		this.list.setOnScrollListener(null);
		this.list.removeAllViewsInLayout();
		
		this.context = null;
	}
	
	public String getItemsToFindString(){
		
		String res = ""; 
		for(RoomItem ri: this.listRoomItem){
			// Builds comma-separated clip=slot pairs, such as "a=3,b=7", over the whole list, not
			// only the first MAX_ITEM_TO_FIND entries.
			res+=(res.length() > 0 ? "," : "") + ri.baseClipName + "=" + ri.getSlot(false).id;
		}
		
		return res;
		
	}

	/*
	 * Custom list-view adapter
	 */
	
	public class CustomAdapter extends BaseAdapter{
		
		private static final int TYPE_ITEM_TEXT = 0;
 		private static final int TYPE_ITEM_IMAGE = 1;
 		private static final int TYPE_MAX_COUNT = 1;
		
		public ArrayList<Object> mData = new ArrayList<Object>();
		private LayoutInflater mInflater;
		
		public CustomAdapter() {
		    mInflater = (LayoutInflater)LiquidStorage.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		private void addItem(Object item) {
		    mData.add(item);
		    notifyDataSetChanged();
		}
		
		private void deleteItem(int id){
			if(siluetMode && id != 0){
				((Bitmap)mData.get(id)).recycle();
			}
			
			// Removing by index shifts later rows up, just as removing the item from listRoomItem
			// does.
			mData.remove(id);
			notifyDataSetChanged();
		}
		
		/**
		 * The object must be in mData; otherwise indexOf gives -1, which remove(int) rejects with
		 * an exception.
		 */
		public void deleteItem(Object obj){
			this.deleteItem(mData.indexOf(obj));
		}
		
		@Override
		public int getItemViewType(int position) {
		    // The type depends on the mode, not on the entry, so all rows use one layout.
		    return siluetMode ? TYPE_ITEM_IMAGE : TYPE_ITEM_TEXT;
		}

		@Override
		public int getViewTypeCount() {
		   return TYPE_MAX_COUNT;
		}
		
		@Override
		public int getCount() {
		   return mData.size();
		}

		@Override
		public Object getItem(int position) {
		    return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
		    return position;
		}
		
		/**
		 * Rows are disabled, so they do not react to touches or selection.
		 */
		public boolean isEnabled(int position) {
		    return false;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    ViewHolder holder = null;
		    int type = getItemViewType(position);
		    
		    // The holder is stored as the view's tag, so recycled rows skip findViewById.
		    if (convertView == null) {
		        holder = new ViewHolder();
		        switch (type) {
		        case TYPE_ITEM_TEXT:
		            convertView = mInflater.inflate(R.layout.find_item_text, null);
		            holder.textView = (TextView)convertView.findViewById(R.id.text);
		            break;
		        case TYPE_ITEM_IMAGE:
		            convertView = mInflater.inflate(R.layout.find_item_img, null);
		            holder.imageView = (ImageView)convertView.findViewById(R.id.image);
		            break;
		        }
		        convertView.setTag(holder);
		    } else {
		        holder = (ViewHolder)convertView.getTag();
		    }
		    
		    switch (type) {
	        case TYPE_ITEM_TEXT:
	        	
	            holder.textView.setText((String)mData.get(position));
	            // The size is in raw pixels, so it does not scale with screen density.
	            holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 17);
	            holder.textView.setTextColor(0xFF663100);
	            holder.textView.setTypeface(MapActivity.fgMediumCond, Typeface.BOLD);
	            break;
	        case TYPE_ITEM_IMAGE:
	            holder.imageView.setImageBitmap((Bitmap)mData.get(position));
	            // A grey multiply filter darkens the silhouette image.
	            holder.imageView.setColorFilter(holder.imageView.getContext().getResources().getColor(R.color.grey), PorterDuff.Mode.MULTIPLY);
	            break;
	        }
		    
		    return convertView;
		}
		}
	
	/**
	 * Holder for find items
	 */
	public static class ViewHolder {
	    public TextView textView;
	    public ImageView imageView;
	}
	
	/**
	 * While false, onGameEvent ignores timer events even though the view stays registered.
	 */
	public void setWorkTimer(boolean work) {
		work_timer = work;
	}
	
	public boolean isWorkTimer() {
		return work_timer;
	}
	
}
