/*
 * Shows a dialog that lists the items a collection set needs and how many of each the player
 * holds, followed by a final cell that offers gifts or lets the set be assembled once nothing is
 * missing. The constructor runs in a fixed order: the views are looked up first because initData
 * writes into mTitle and mDescr, then texts, the grid adapter over mData.needs, listeners and an
 * initial check. Buy all prices the missing items, asks for confirmation and buys them all in one
 * BuyListCommand. Purchases of single cells report back through updateWindow(false). A static flag
 * stops a second window from being queued until dismiss clears it.
 */
package com.elravo.mmandroid.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.BuyListCommand;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.SetData;
import com.elravo.mmandroid.data.SetNeedData;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.dataex.MapArtefactNeedData;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.SoundManager;
import com.elravo.mmandroid.social.ConfirmWindow;
import com.elravo.mmandroid.utils.MiscFuncs;
import com.elravo.mmandroid.utils.StrFuncs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Also listens to its own buttons and to the grid's scrolling, which it uses to hold the grid at
 * its first row.
 */
public class BuyPrerequisiteWindow extends BaseRoomWindow implements View.OnClickListener, AbsListView.OnScrollListener {

    protected SetData mData;
    protected GridView mNeeds;
    protected ImageView mImage;
    protected Button mBuyAll;
    protected Button mClose;
    protected Button mCloseX;
    protected TextView mTitle;
    protected TextView mDescr;
    protected TextView mYouNeed;
    protected FrameLayout mImageFrame;
    /**
     * Typed to SetNeedData here, although the adapter can also read MapArtefactNeedData entries.
     */
    protected NeedsAdapter<SetNeedData> adapter;
    /**
     * Set to true once nothing is missing or a bulk purchase succeeds, and passed on to map
     * artefact cells; nothing in this class sets it back to false.
     */
    protected boolean isEnable = false;
    
    /**
     * True only when the constructor received a non-null data map; it selects the collection
     * branch of the final grid cell over the map artefact branch.
     */
    protected boolean isPrerequisite;
    /**
     * Read from the "assembleListener" key and may stay null, so each use checks it first.
     */
    private OnCollectItemListener assembleListener;
    
    /**
     * Shared by every instance: tryShowWindow sets it and dismiss clears it, so only one request
     * is queued while a window is open or waiting.
     */
    private static boolean shown = false;

    /**
     * Data is passed to the constructor and needs a SetData under "data", because bindAdapter
     * reads mData.needs.
     */
    public static void tryShowWindow(HashMap<String, Object> data) {
        if (!shown){
            shown = true;
            // Opens a dialog layer keyed by the CollectionsSet class name before queueing with the
            // default enqueue policy.
            DialogManager.getInstance().addNewLayer(CollectionsSet.class.getName());
            DialogManager.getInstance().showDialog(DialogManager.DIALOG_BUY_PREREQUISITE, data, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
        }
    }

    public BuyPrerequisiteWindow(Context context, HashMap<String, Object> data) {
        super(context, null);
        // The views must exist before initData sets their texts, and mData must be set before
        // bindAdapter and updateWindow read its needs.
        initLayout();
        initData(data);
        initCommonData();
        bindAdapter();
        initListener();
        // If every need is already held, this redraws the grid in its enabled state and disables
        // Buy all.
        updateWindow(false);
    }
    
    @Override
    public void dismiss() {
        // The flag is cleared so tryShowWindow can queue a new window after this one closes.
        shown = false;
        super.dismiss();
    }

    @TargetApi(11)
    protected void initLayout() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_prerequisite, null);
        // Scaling is applied to the inflated tree before it becomes the content view.
        MiscFuncs.scaleAll(layout);

        View top = layout.findViewById(R.id.window_top);
        LoaderImageView.loadDownloadableBitmapToUi((ImageView) top, "gfx/drawable_resources/charge_bg_top.jpg");

        setContentView(layout);
        // At this screen height the body is pulled up by 20 pixels; every other height keeps the
        // margin from the layout.
        if (LiquidStorage.SCR_HEIGHT == 552) {
            FrameLayout.LayoutParams bodyParams = (FrameLayout.LayoutParams) findViewById(R.id.main_content)
                    .getLayoutParams();
            bodyParams.topMargin = -20;
        }

        mTitle = (TextView) layout.findViewById(R.id.title);
        mDescr = (TextView) layout.findViewById(R.id.descr);
        mBuyAll = (Button) layout.findViewById(R.id.bttn_buy_all);
        mClose = (Button) layout.findViewById(R.id.bttn_close);
        mCloseX = (Button) layout.findViewById(R.id.bttn_x);
        mImage = (ImageView) layout.findViewById(R.id.image);
        mImageFrame = (FrameLayout) layout.findViewById(R.id.image_frame);
        mYouNeed = (TextView) layout.findViewById(R.id.you_need);
        mNeeds = (GridView) layout.findViewById(R.id.needs);
    }

    protected void initData(HashMap<String, Object> data) {
        // Without a map, isPrerequisite stays false and no set data is read.
        if (data != null) {
            isPrerequisite = true;
            if (data.containsKey("data")) {
                mData = (SetData) data.get("data");
            }
            if (data.containsKey("assembleListener")) {
                assembleListener = (OnCollectItemListener) data.get("assembleListener");
            }

            // The header, the flavour text with the localised set title, and the artifact image
            // are filled only when a set was supplied.
            if (mData != null) {
                mTitle.setTypeface(MapActivity.fgDemiCond);
                mTitle.setText(Lang.text("buyPrereq.newHeader"));
                mDescr.setTypeface(MapActivity.fgDemiCond);
                mDescr.setText(String.format(Lang.text("buyPrereq.newFlavor"), Lang.text(mData.title)));

                ArtikulData artifact = ArtikulStorage.getArtikul(mData.artifactArtikulId);
                LoaderImageView.LoaderImageViewToExist(mImage, "gfx/images/data/artifacts/" + artifact.fileName);

                // The frame's layout params are replaced with a wrap-content size and a fixed
                // offset of 25 left and 60 top.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(25, 60, 0, 0);
                mImageFrame.setLayoutParams(params);
            }
        }
    }

    protected void initCommonData() {
        mBuyAll.setText(Lang.text("buyPrereq.buyAll"));
        mClose.setText(Lang.text("orw.closeBtn"));
        mYouNeed.setText(Lang.text("mapart.need"));

        mBuyAll.setTypeface(MapActivity.fgDemiCond);
        mClose.setTypeface(MapActivity.fgDemiCond);
        mYouNeed.setTypeface(MapActivity.fgDemiCond);
    }

    protected void bindAdapter() {
        adapter = new NeedsAdapter<SetNeedData>(context);
        // The adapter keeps the needs list for the item cells and the whole set for the final
        // assemble cell.
        adapter.setUpdateAskButton(true);
        adapter.setData(mData.needs);
        adapter.setCollectionData(mData);
        mNeeds.setAdapter(adapter);
    }

    protected void initListener() {
        mBuyAll.setOnClickListener(this);
        mClose.setOnClickListener(this);
        mCloseX.setOnClickListener(this);
        mNeeds.setOnScrollListener(this);
    }

    /**
     * Maps each artikul id to its missing count and leaves out needs that are already met. For
     * example, need 5 and hold 2 puts 3, while need 1 and hold 4 is skipped. Nothing happens
     * outside the collection branch.
     */
    protected void onBuyAll() {
        if (isPrerequisite) {
            HashMap<Integer, Integer> argsStorage = new HashMap<Integer, Integer>();
           
            int totalCount;
            for (SetNeedData need : mData.needs) {
                totalCount = need.getArtikulCount() - InventoryStorage.getItemCnt(need.artikulId());
                if (totalCount > 0) {
                    argsStorage.put(need.artikulId(), totalCount);
                }
            }

            HashMap<String, Object> args = new HashMap<String, Object>();
            args.put("artikuls", argsStorage);
            // A null result leaves the window as it is; any other result disables Buy all and
            // redraws the grid as enabled.
            new BuyListCommand().tryExecute(LiquidStorage.getCurrentActivity(), args, new BuyListCommand.BuyResult() {

                @Override
                public void getBuyResult(HashMap<String, Object> result) {
                    if (result != null) {
                        mBuyAll.setEnabled(false);
                        updateWindow(true);
                    }
                }
            });
        }
    }

    /**
     * @param onItemBuy true when the missing items have just been bought
     * @return true if nothing is missing any more
     */
    protected boolean updateWindow(boolean onItemBuy) {
        boolean res = false;
        // After a bulk purchase the inventory is not counted again: the grid is redrawn with
        // isEnable set, Buy all is disabled, and the method still returns false.
        if (onItemBuy) {
            isEnable = true;
            mNeeds.invalidateViews();
            mBuyAll.setEnabled(false);
        } 
        else {
            // Here onItemBuy is false, so a zero missing count disables Buy all and returns true
            // to tell the caller the set is complete.
            if (countOfNeed() == 0) {
                isEnable = true;
                mNeeds.invalidateViews();
                mBuyAll.setEnabled(onItemBuy);
                res = true;
    
            }
        }
        
        return res;
    }

    /**
     * Sums the discounted price times the missing count. A surplus gives a negative count, which
     * is skipped so spare items never lower the total. Example: at price 10, need 5 and hold 2
     * adds 30, while need 1 and hold 3 adds nothing.
     */
    protected int priceOfNeed() {
        int price = 0;
        int artikulId;
        ArtikulData artikul;
        int count = 0;
        for (SetNeedData need : mData.needs) {
            artikulId = need.artikulId();
            artikul = ArtikulStorage.getArtikul(artikulId);
            count = need.getArtikulCount() - InventoryStorage.getItemCnt(need.artikulId()); 
            if (count >= 0) {
                price += artikul.getPriceWithDiscount() * count;
            }
        }
        return price;
    }

    /**
     * Totals the missing pieces across all needs and counts any surplus as zero; need 4 hold 1
     * plus need 2 hold 5 gives 3.
     */
    protected int countOfNeed() {
        int total = 0;
        int count;
        for (SetNeedData need : mData.needs) {
            count = need.getArtikulCount() - InventoryStorage.getItemCnt(need.artikulId());
            if (count >= 0) {
                total += count;
            }
        }
        return total;
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bttn_buy_all:
                // The price comes from the inventory at click time, and the purchase runs only
                // when the player picks the blue button.
                String price = StrFuncs.getPrice(priceOfNeed(), 2);
                String text = String.format(Lang.text("exchangeWarning"), Lang.text("qpan.btn.all"), price);
                DialogManager.showConfirmDialog("soc_timecheatMessageTitle", text, "Monster_Catherina.png", new ConfirmWindow.OnConfirmListener() {
                    
                    // Declining takes no further action.
                    @Override
                    public void onRedButtonClick() {
                    }
                    
                    @Override
                    public void onBlueButtonClick() {
                        onBuyAll();
                    }
                });
                break;
            // Both close buttons dismiss first and then play the information sound; the collect
            // callbacks reuse this path by passing in the close button view.
            case R.id.bttn_close: 
            case R.id.bttn_x:
                dismiss();
                SoundManager.playFX("Music_Information_window");
                break;
        }
    }

    /**
     * Returns true as soon as any need has fewer items in inventory than required; an empty list
     * gives false.
     */
    public static boolean isSomeOfNeedForCollection(List<SetNeedData> needs) {
        for (SetNeedData need : needs) {
            if (need.getArtikulCount() - InventoryStorage.getItemCnt(need.artikulId()) > 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Every scroll state change and scroll event jumps the grid back to its first item, which
        // keeps it pinned at the top.
        mNeeds.setSelection(0);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        mNeeds.setSelection(0);
    }

    /**
     * Returns the result of updateWindow(false) after a single cell's purchase, which is true when
     * nothing is missing any more.
     */
    public interface OnBuyItemListener {
        
        public boolean onBuyItem();
    }
   
    
    /**
     * Final cell callbacks: one runs when the set is assembled and the other when a repeated
     * assembly is blocked.
     */
    public interface OnCollectItemListener{
        
        public void onCollectItem();
        public void onBlockDubleCollect();
    }

    @Override
    public void onStop() {
        mBuyAll.setOnClickListener(null);
        mClose.setOnClickListener(null);
        mCloseX.setOnClickListener(null);
        mNeeds.setAdapter(null);
        mImage.setImageBitmap(null);
        
        mBuyAll = null;
        mClose = null;
        mCloseX = null;
        mNeeds = null;
        mImage = null;
    }
    
    /**
     * Generic over the need type so one grid can show set needs or map artefact needs; the final
     * cell's behaviour depends on the outer isPrerequisite.
     */
    protected class NeedsAdapter<T> extends BaseAdapter {

        private Context mContext;
        private List<T> mNeedsData = new ArrayList<T>();
        private int needCount = 0;
        
        private boolean updateAskButton = false;
        private SetData setData;
        /**
         * Set only through setMapArtData and used only by the map artefact branch of the final
         * cell.
         */
        private MapArtefactData data;

        public NeedsAdapter(Context c) {
            mContext = c;
        }

        @Override
        public int getCount() {

            // Adds one cell for the final assemble or gift cell. With three needs an invisible
            // spacer is added at index 3 so the final cell lands at index 4; with two needs the
            // count is 3 and the final cell is at index 2.
            return needCount == 3 ? 5 : (needCount + 1);
        }

        public void setData(List<T> needsData) {
            // Keeps the caller's list and caches its size for getCount.
            needCount = needsData.size();
            mNeedsData = needsData;
            notifyDataSetChanged();
        }

        public void setUpdateAskButton(boolean needUpdate) {
            updateAskButton = needUpdate;

        }

        @Override
        public Object getItem(int position) {
            // Indexes the needs list directly, so only positions below needCount match an entry.
            return mNeedsData.get(position);
        }

        @Override
        public long getItemId(int position) {

            // Every position reports id 0.
            return 0;
        }

        public void setMapArtData(MapArtefactData artData) {
            data = artData;
        }

        public void setCollectionData(SetData collectionData) {
            setData = collectionData;
        }

        // the last cell is the assemble/gift cell, the others show the needed items
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PrerequisiteItem prerequisiteItem;
            // A cell is reused when the grid supplies one; new cells get a fixed 227 by 153 size.
            if (convertView == null) {
                prerequisiteItem = new PrerequisiteItem(mContext);
                prerequisiteItem.setLayoutParams(new GridView.LayoutParams(227, 153));
            } else {
                prerequisiteItem = (PrerequisiteItem) convertView;
            }
            // These are reset first because a recycled cell may last have been a gift cell or the
            // spacer.
            prerequisiteItem.mGiftButton.setVisibility(View.GONE);
            prerequisiteItem.setVisibility(View.VISIBLE);
            if (needCount == 3 && position == getCount() - 2) {
                prerequisiteItem.setVisibility(View.INVISIBLE);
            }else{
                try {
                    // In the collection branch the final cell shows the gift state while any need
                    // is short, and otherwise the assemble state, which closes the window and
                    // notifies assembleListener.
                    if (position == getCount() - 1 && isPrerequisite) {
                        if (isSomeOfNeedForCollection((List<SetNeedData>) mNeedsData)) {
                            prerequisiteItem.setGiftState();
                        }else{
                             prerequisiteItem.setCollectionState(setData, new OnCollectItemListener() {
                                 
                                 @Override
                                 public void onCollectItem() {
                                    // Closing goes through the normal close path, so the static
                                    // flag is cleared and the sound plays.
                                    onClick(findViewById(R.id.bttn_close));
                                    
                                    // notify the listener shortly after the window has been closed
                                    new Thread(new Runnable() {
                                        
                                        @Override
                                        public void run() {
                                            // assembleListener is called about 200 ms after
                                            // closing: a background thread sleeps, then posts the
                                            // call to the map activity's UI thread.
                                            try {
                                                Thread.sleep(200);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            LiquidStorage.getMapActivity().runOnUiThread(new Runnable() {
                                            
                                                @Override
                                                public void run() {
                                                 if (assembleListener != null) {
                                                    assembleListener.onCollectItem();
                                                 }
                                                }
                                            });

                                           
                                        }
                                    }).start();
                                 }
                                 
                                @Override
                                public void onBlockDubleCollect() {
                                    // This one is forwarded on the UI thread with no delay.
                                    LiquidStorage.getMapActivity().runOnUiThread(new Runnable() {
                                        
                                        @Override
                                        public void run() {
                                           if (assembleListener != null) {
                                               assembleListener.onBlockDubleCollect();
                                            }
                                           
                                        }
                                    });

                                    
                                }
                             });
                             
                         }
                        return prerequisiteItem;
                    }else {
                        if (position == getCount() - 1 && !isPrerequisite) {
                            // In the map artefact branch the same gift check runs against map
                            // needs; otherwise the artefact cell follows isEnable, and assembling
                            // there only closes the window.
                            if (NewXmasTreeNeedsWindows.isSomeOfNeedForMapObj((List) mNeedsData)) {
                                prerequisiteItem.setGiftState();
                            }else{
                                prerequisiteItem.setMapArtefactState(data, isEnable, new OnCollectItemListener() {
                                    
                                    @Override
                                    public void onCollectItem() {
                                     onClick(findViewById(R.id.bttn_close));
                                        
                                    }
    
                                    @Override
                                    public void onBlockDubleCollect() {
                                    }
                                });

                            }
                            return prerequisiteItem;
                        }
                    }
                } catch (ClassCastException e) {
                    // A cast failure is logged, and the position falls through to the ordinary
                    // item rendering below.
                    Log.e(BuyPrerequisiteWindow.class.getName() , e.getMessage());
                } 

                // The artikul id and required count come from whichever need type the entry is;
                // any other type leaves the id at 0.
                T needData = mNeedsData.get(position);
                int artikulId = 0;
                int count = 0;
                if (needData instanceof MapArtefactNeedData) {
                    artikulId = ((MapArtefactNeedData) needData).getArtikulId();
                    count = ((MapArtefactNeedData) needData).getArtikulCount();
                }
                if (needData instanceof SetNeedData) {
                    artikulId = ((SetNeedData) needData).artikulId();
                    count = ((SetNeedData) needData).getArtikulCount();
                }
                ArtikulData artikul = ArtikulStorage.getArtikul(artikulId);
                // An unknown artikul leaves the cell's item fields as they were.
                if (artikul != null) {
                    prerequisiteItem.setImage(artikul.fileName);
                    prerequisiteItem.setName(Lang.text(artikul.title));
                    prerequisiteItem.setPrice(artikul.getPriceWithDiscount());
                    prerequisiteItem.setArtikulId(artikulId, updateAskButton);
                    prerequisiteItem.setCount(InventoryStorage.getItemCnt(artikulId), count);
                    prerequisiteItem.setOnBuyListener(new OnBuyItemListener() {
                        
                        @Override
                        public boolean onBuyItem() {
                            // A single purchase rechecks every need, and true means the set is now
                            // complete.
                            return updateWindow(false);
                        }
                    });
                }
                
            }
            return prerequisiteItem;
        }
    }
}
