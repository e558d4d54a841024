/*
 * Shows a horizontally scrolling list of offered items, two per column, with a button to buy them
 * all and a button to close. The constructor takes the "instruments" list and an optional
 * "open_window" callback from the data map. It then runs preInit for fonts and listeners, init for
 * texts and the context, initData to wrap each item in an ItemPack, and initPanelView to lay the
 * packs out; each step uses what the one before it set up. Buy-all asks for confirmation showing
 * the summed discounted price and sends one BuyListCommand for one unit of each item. Closing, by
 * button or after a purchase with a non-null result, calls the open_window callback if one was
 * given.
 */
package com.elravo.mmandroid.managers.contextsale;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.BuyListCommand;
import com.elravo.mmandroid.components.BaseWindow;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.SetData;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.social.ConfirmWindow;
import com.elravo.mmandroid.utils.MiscFuncs;
import com.elravo.mmandroid.utils.StrFuncs;

import java.util.ArrayList;
import java.util.HashMap;

public class RememberWindow extends BaseWindow
{
    private TextView title;
    private TextView title2;
    private TextView title3;

    private HorizontalScrollView scroll;
    private LinearLayout content;

    private Button buyAllBtn;
    private Button closeBtn;

    private Context context;

    private ArrayList<ArtikulData> instruments;

    /**
     * Holds one ItemPack per entry of instruments, in the same order; initData fills it.
     */
    private ArrayList<ItemPack> items = new ArrayList<ItemPack>();

    private SetData mData;

    private LinearLayout.LayoutParams miniContainerParams;
    private LinearLayout.LayoutParams itemParams;

    private ContextSaleManager.IOpenWindow openWindow;

    private static int SLOT_WIDTH = 106; // ширина слота в фаирах
    private static int SLOT_HEIGHT = 250; // высота слота в фаирах
    private static int ITEM_HEIGHT = 48;

    private static int SLOT_MARGIN_LEFT = 0; // отступ слота в списке
    private static int DURATION = 350; // длительность прокрутки

    public RememberWindow(Context _context, final HashMap<String, Object> data)
    {
        super(_context, R.layout.dialog_context_sale, true);
        // miniContainerParams sizes each two-item column that initPanelView adds to content.
        miniContainerParams = new LinearLayout.LayoutParams(SLOT_WIDTH, SLOT_HEIGHT);
        itemParams = new LinearLayout.LayoutParams(SLOT_WIDTH, SLOT_HEIGHT);

        MiscFuncs.scaleAll(view);

        title = (TextView) findViewById(R.id.title);

        title2 = (TextView) findViewById(R.id.title2);
        title3 = (TextView) findViewById(R.id.title3);

        buyAllBtn = (Button) findViewById(R.id.ok_button);
        closeBtn = (Button) findViewById(R.id.close_button);

        scroll = (HorizontalScrollView) findViewById(R.id.fair_items_scroll);
        content = (LinearLayout) findViewById(R.id.fair_items_content);

        // instruments has no null check in initData, priceOfAll or onBuyAll, so the map is
        // expected to carry it.
        if(data.containsKey("instruments"))
            instruments = (ArrayList<ArtikulData>) data.get("instruments");

        // open_window is optional. Without it, closing only dismisses the window.
        if(data.containsKey("open_window"))
            openWindow = (ContextSaleManager.IOpenWindow) data.get("open_window");

        preInit();
        init();
        initData();
        initPanelView();
    }

    private void preInit()
    {
        title.setTypeface(MapActivity.fgMediumCond);
        title2.setTypeface(MapActivity.fgDemiCond);
        title3.setTypeface(MapActivity.fgDemiCond);

        buyAllBtn.setOnClickListener(this);
        closeBtn.setOnClickListener(this);

        ((Button) findViewById(R.id.fair_scroll_left)).setOnClickListener(this);
        ((Button) findViewById(R.id.fair_scroll_right)).setOnClickListener(this);
    }

    private void init()
    {
        context = LiquidStorage.getActivity();
        title.setText(Lang.text("groupAd.headline"));
        title2.setText(Lang.text("groupAd.first.text1"));
        title3.setText(Lang.text("groupAd.first.text3"));
        buyAllBtn.setText(Lang.text("buyPrereq.buyAll"));
        closeBtn.setText(Lang.text("orw.exploreBtn"));
    }

    private void initData()
    {
        // The ItemPacks use the activity context that init stores, so init must run before this.
        for (int i = 0; i < instruments.size(); i++)
        {
            ItemPack shopItem = new ItemPack(context, instruments.get(i));
            items.add(shopItem);
        }
    }

    private void initPanelView()
    {
        // Items are paired into vertical columns: each even index starts a column and also takes
        // the next item if there is one. For example, five items give columns {0,1}, {2,3} and
        // {4}, so three columns.
        int count = items.size();
        miniContainerParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        miniContainerParams.leftMargin = 2;
        itemParams.topMargin = 5;
        // Clearing first means a repeat call rebuilds the columns instead of appending to them.
        content.removeAllViews();
        for(int i = 0; i < count; ++i)
        {
            if (i % 2 == 0)
            {
                LinearLayout itemLayout = new LinearLayout(context);
                itemLayout.setOrientation(LinearLayout.VERTICAL);
                ItemPack item = items.get(i);
                itemLayout.addView(item);

                if (i + 1 < count)
                {
                    ItemPack item2 = items.get(i + 1);
                    itemLayout.addView(item2);
                }

                content.addView(itemLayout, miniContainerParams);
            }
        }

        // removeAllViews detaches content from the scroll view before it is added back. A
        // HorizontalScrollView takes a single child, so content ends up as its only child.
        scroll.removeAllViews();
        scroll.addView(content);
    }

    @Override
    public void onClick(View view)
    {
        // Ids are checked in order, and any other view goes to the BaseWindow handler.
        if(view != null)
        {
            if(view.getId() == R.id.close_button)
            {
                // The window is dismissed before the callback runs, so whatever the callback opens
                // appears after this window has closed.
                dismiss();
                if(openWindow != null)
                    openWindow.onOpen();
            }
            else if(view.getId() == R.id.ok_button)
            {
                // The total comes from priceOfAll and is formatted by StrFuncs.getPrice. The
                // confirm text fills the two placeholders of "exchangeWarning" with the "all"
                // label and that price.
                String cost = StrFuncs.getPrice(priceOfAll(), 2);
                String msg = String.format(Lang.text("exchangeWarning"), Lang.text("qpan.btn.all"), cost);
                // Only the blue button buys. The red one does nothing and leaves this window open.
                DialogManager.showConfirmDialog("soc_timecheatMessageTitle", msg, "Monster_Catherina.png", new ConfirmWindow.OnConfirmListener()
                {
                    @Override
                    public void onRedButtonClick()
                    {
                    }

                    @Override
                    public void onBlueButtonClick()
                    {
                        onBuyAll();
                    }
                });
            }
            else if(view.getId() == R.id.fair_scroll_left)
            {
                // Each arrow scrolls by one column width plus margin, negative for left and
                // positive for right; with the current constants that is 106 px.
                scroll.smoothScrollBy(-SLOT_WIDTH - SLOT_MARGIN_LEFT, DURATION);
            }
            else if(view.getId() == R.id.fair_scroll_right)
            {
                scroll.smoothScrollBy(SLOT_WIDTH + SLOT_MARGIN_LEFT, DURATION);
            }
            else
            {
                super.onClick(view);
            }
        }
    }

    private int priceOfAll()
    {
        // Sums getPriceWithDiscount over all instruments. For example, prices 30 and 45 give 75,
        // and an empty list gives 0.
        int cnt = 0;
        for(ArtikulData artikulData : instruments)
            cnt += artikulData.getPriceWithDiscount();

        return cnt;
    }

    private void onBuyAll()
    {
        HashMap<Integer, Integer> needCount = new HashMap<Integer, Integer>();
        // Each artikul id is bought with a quantity of 1. Duplicate ids collapse into one entry of
        // 1, while priceOfAll still counts every duplicate.
        for(ArtikulData artikulData : instruments)
            needCount.put(artikulData.id, 1);

        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("artikuls", needCount);
        BuyListCommand command = new BuyListCommand();
        command.tryExecute(LiquidStorage.getCurrentActivity(), data, new BuyListCommand.BuyResult()
        {
            @Override
            public void getBuyResult(HashMap<String, Object> result)
            {
                // A null result keeps the window open. Any non-null map closes it and runs the
                // callback.
                if(result != null)
                {
                    dismiss();
                    if(openWindow != null)
                        openWindow.onOpen();
                }
            }
        });
    }
}
