/*
 * Dialog for the last two dragon stages, LEVEL_DRAGON_FLY_AWAY and LEVEL_DRAGON_DROP_CHEST, whose
 * state is kept in DragonManager. In the fly-away stage it counts down each second to the chest
 * and offers a paid speed-up. When the count reaches zero or the payment succeeds, the level moves
 * to drop-chest and setupText redraws the same views. In the drop-chest stage the button applies
 * the dragon bonus, shows the dropped items on the map, sets the level back to fly-away and
 * closes. dismiss clears DragonManager's dialogIsVisible flag and the timer listener.
 */
package com.elravo.mmandroid.managers.dragon;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.serverlogic.Bonus;
import com.elravo.mmandroid.commands.serverlogic.User;
import com.elravo.mmandroid.components.BaseWindow;
import com.elravo.mmandroid.components.LoaderImageView;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.dataex.UserEventData;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.HashMap;

public class DragonGiftWindow extends BaseWindow implements IGameEvent
{
    /**
     * Kept as a field so onGameEvent can refresh the countdown each second.
     */
    private TextView timer;

    public DragonGiftWindow(Context _context)
    {
        super(_context, R.layout.dialog_dragon_gift, false);

        ImageView imgView = (ImageView) findViewById(R.id.avatar);
        LoaderImageView.LoaderImageViewToExist(imgView, "gfx/images/data/avatars/Mns_dragon.png");

        setupText();

        MiscFuncs.scaleAll(view);
    }

    private void setupText()
    {
        Button btn = (Button)findViewById(R.id.bttn_ok);

        TextView title = (TextView)findViewById(R.id.title);
        TextView message = (TextView)findViewById(R.id.message);
        TextView timerHeader  = (TextView)findViewById(R.id.timer_header);
        timer = (TextView)findViewById(R.id.timer);

        title.setText(Lang.text("dragon.infowin.title"));
        message.setText(Lang.text("dragon.infowin.descr"));
        timerHeader.setText(Lang.text("dragon.time.text"));

        btn.setOnClickListener(this);

        // Only the fly-away stage subscribes to the per-second timer. Its button shows the
        // speed-up label followed by the price.
        if (DragonManager.get().getDragonLevel() == DragonManager.LEVEL_DRAGON_FLY_AWAY )
        {
            GameEvents.addListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
            btn.setText(Lang.text("mapart.speedup") + " " + DragonManager.get().getPriceForChestSpeedUp());
        }
        else if (DragonManager.get().getDragonLevel() == DragonManager.LEVEL_DRAGON_DROP_CHEST)
        {
            // The drop-chest view hides the timer header and content pane completely, and makes
            // the diamond icon invisible while keeping its space. When setupText runs again on the
            // same views after fly-away, these changes switch the window in place.
            findViewById(R.id.timer_header).setVisibility(View.GONE);
            findViewById(R.id.content_pane).setVisibility(View.GONE);

            btn.setText(Lang.text("superprize.btn.take"));
            findViewById(R.id.icon_diamond).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void dismiss()
    {
        // The flag is reset so DragonManager.showDragonWindow can open a window again. Removing
        // the listener stops timer ticks from reaching a closed window.
        DragonManager.get().dialogIsVisible = false;
        GameEvents.removeListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
        super.dismiss();
    }

    @Override
    public void onClick(View view)
    {
        super.onClick(view);

        if (view.getId() == R.id.bttn_ok)
        {
            if (DragonManager.get().getDragonLevel() == DragonManager.LEVEL_DRAGON_FLY_AWAY )
            {
                int price = DragonManager.get().getPriceForChestSpeedUp();
                // user_make_payment is called with the negated price. Only if it returns true is
                // the local balance lowered by the same price, the purchase reported, and the
                // level moved to drop-chest. setupText then redraws the window for that stage.
                if (User.user_make_payment(2, -price))
                {
                    UserStorage.setRealMoney(UserStorage.getRealMoney() - price);
                    UserStorage.sendDevToDevItemPurchaseForDiamonds("speed_up_dragon", "dragon", 1, price);
                    DragonManager.get().setDragonLevel(DragonManager.LEVEL_DRAGON_DROP_CHEST);
                    setupText();

                    UserEventData.UserEventStorage.get().dragonBonusChestSpeedUp(price, UserStorage.getLevel());
                }
            }
            else if (DragonManager.get().getDragonLevel() == DragonManager.LEVEL_DRAGON_DROP_CHEST)
            {
                // getInAppDragon is read without a null check. showDragonWindow returns early when
                // the in-app data is null, so windows it opens always have it set.
                int bonusId = DragonManager.get().getInAppDragon().bonusId;
                HashMap<String, Object> bonus = Bonus.bonus_apply(bonusId);
                final InventoryCollection invUpdate = new InventoryCollection(bonus);
                invUpdate.addToInventory(false);

                // The map drop needs the camera centre and uses invUpdate.pAdded, which is why
                // invUpdate is final. It is posted to the UI thread.
                LiquidStorage.getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Point p = MapActivity.getCenterCamera();
                        MapDropItemManager.addInvAdded(invUpdate.pAdded, GameObjectManager.get().getCurrentDropLayer(), p, true, false);
                    }
                });

                // setDragonLevel stamps the current time for FLY_AWAY, which restarts the
                // countdown for the next chest.
                DragonManager.get().setDragonLevel(DragonManager.LEVEL_DRAGON_FLY_AWAY);

                UserEventData.UserEventStorage.get().dragonBonusChestGet(bonusId, UserStorage.getLevel());

                dismiss();
            }
        }
    }

    @Override
    public void onGameEvent(GameEvents.Events eventType)
    {
        if (eventType == GameEvents.Events.UPDATE_SECOND_TIMER)
        {
            // timeLeft = start + chest delay - now, in the units of MiscFuncs.getSystemTime. For
            // example, start 1000, delay 3600 and now 2000 give 2600, which is shown via
            // getTimeLeft. At now 4600 or later the window switches to drop-chest.
            long timeBegin = DragonManager.get().getTime();
            long timeDelay = DragonManager.get().getTimeDelayForChestBonus();
            long t = MiscFuncs.getSystemTime();
            long timeLeft = timeBegin + timeDelay - t;
            if (timeLeft <= 0) // time out
            {
                // The listener is removed before the stage changes, so no further ticks recompute
                // the countdown.
                GameEvents.removeListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
                DragonManager.get().setDragonLevel(DragonManager.LEVEL_DRAGON_DROP_CHEST);
                setupText();
            }
            else
            {
                timer.setText("" + MiscFuncs.getTimeLeft((int)timeLeft));
            }
        }
    }
}
