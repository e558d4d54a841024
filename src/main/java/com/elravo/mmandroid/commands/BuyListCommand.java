/*
 * Buys artikuls for the player through two parallel flows. One is map-based: it can buy several
 * artikuls at once and reports a HashMap. The other is typed: it buys a single artikul and reports
 * a BuyListCommandResult. Each flow runs an affordability check on BaseCommand.executor, then
 * validates and prices the purchase, creates the inventory items, charges the player, adds the
 * items to inventory and notifies the caller. Validation, payment and achievement checks run on
 * the executor thread. Balance updates, callbacks, the purchase sound and the ITEM_BUY event are
 * posted to the current activity's UI thread.
 */
package com.elravo.mmandroid.commands;

import android.content.Context;
import android.util.Log;

import com.elravo.mmandroid.billing.subscription.SubscriptionManager;
import com.elravo.mmandroid.commands.results.BaseCommandResult;
import com.elravo.mmandroid.commands.serverlogic.Artifact;
import com.elravo.mmandroid.commands.serverlogic.Monster;
import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.commands.serverlogic.User;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.FriendStorage;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.SettingStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.dataex.AchievGoalData;
import com.elravo.mmandroid.dataex.UserBuyData;
import com.elravo.mmandroid.dataex.UserEventData;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.SoundManager;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BuyListCommand
{
    /**
     * Pre-check for the map-based flow. It multiplies each artikul's getPriceBuy() by its count
     * and adds the result to one of three totals by priceType: 1 goes to money, 3 to serebro, and
     * any other value to real money. It returns true only if every total fits the matching
     * UserStorage balance. It ignores the sale and discount pricing that buy() charges, so buy()
     * runs its own money check before paying.
     */
    private static boolean canBuy(Map<Integer, Integer> artikuls, boolean inRoom)
    {
        int itemSumMoney = 0;
        int itemSumSerebro = 0;
        int itemSumRealMoney = 0;
        for (Integer artId : artikuls.keySet())
        {
            int count = artikuls.get(artId);
            ArtikulData artikulData = ArtikulStorage.getArtikul(artId);
            int itemCost = artikulData.getPriceBuy();

            // Если покупка происходит в комнате, то увеличиваем стоимость.
            if (inRoom)
            {
                // The surcharge is a percentage of the unit cost, rounded up. For example, with
                // roomBuyPriceInc 10 and cost 25, 250 / 100.0 = 2.5 rounds up to 3, giving 28 per
                // unit.
                itemCost += (int)Math.ceil(SettingStorage.roomBuyPriceInc * itemCost / 100.0);
            }

            if (artikulData.priceType == 1)
                itemSumMoney += count * itemCost;
            else if (artikulData.priceType == 3)
                itemSumSerebro += count * itemCost;
            else
                itemSumRealMoney += count * itemCost;
        }

        // The three totals are checked together, so a shortfall in any one currency rejects the
        // whole list.
        if (itemSumMoney <= UserStorage.getMoney() &&
                itemSumRealMoney <= UserStorage.getRealMoney() &&
                itemSumSerebro <= UserStorage.getMoneyManager().getSerebro())
            return true;
        else
            return false;
    }
    
    /**
     * Pre-check for the single-artikul flow. It multiplies count by getPriceBuy() and compares the
     * product only with the balance of the artikul's own price type. There is no room surcharge
     * here, and real-money items are compared with UserStorage.realMoneyControl() instead of
     * getRealMoney(). buyOneArtikul lowers that control value as soon as it charges.
     */
    private static boolean canBuyOneArtikul(BuyCommandData buyData)            
    {     
        ArtikulData artikulData = ArtikulStorage.getArtikul(buyData.artikulId);
        int itemCost = artikulData.getPriceBuy();
        
        if (artikulData.priceType == 1)
        {
            int itemSumMoney = buyData.count*itemCost;
            if (itemSumMoney > UserStorage.getMoney())
                return false;
        }
        else if (artikulData.priceType == 3)
        {
            int itemSumSerebro = buyData.count*itemCost;
            if (itemSumSerebro > UserStorage.getMoneyManager().getSerebro())
                return false;
        }
        else
        {
            int itemSumRealMoney = buyData.count*itemCost;
            if (itemSumRealMoney > UserStorage.realMoneyControl())
                return false;
        }
                
        return true;
    }
    
    /**
     * Entry point of the typed flow; it returns at once, and the outcome arrives only through
     * buyResult. The check and the purchase run on BaseCommand.executor. If the player cannot
     * afford the item, the need-money dialog is shown on the UI thread, and buyResult (when given)
     * gets a result with RESULT_ERROR and no items.
     */
    public void tryExecuteBuyOneArtikul(final Context context, final BuyCommandData options, final BuyResultNew buyResult)
    {
        BaseCommand.executor.execute(new Runnable()
        {
            public void run()
            {
                Log.v("BuyListCommandNew", "start");
                if (canBuyOneArtikul(options))
                    executeBuyOneArtikul(context, options, buyResult);
                else
                {
                    LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            DialogManager.getInstance().showDialog(DialogManager.DIALOG_NEED_MONEY, null, DialogManager.ShowPolicy.OVER,false);
                            if (buyResult != null)
                            {
                                BuyListCommandResult out = new BuyListCommandResult();
                                out.result = BaseCommandResult.RESULT_ERROR;
                                buyResult.getBuyResult(out);
                            }
                        }
                    });
                }
            }

        });
    }

    /**
     * Entry point of the map-based flow. options must map "artikuls" to a HashMap of artikul id to
     * count. The presence of the "inRoom" key turns on the room surcharge in canBuy, whatever its
     * value. On a failed check buyResult receives a map whose "result" is 0; a successful purchase
     * later reports "result" 1.
     */
    public void tryExecute(final Context context, final HashMap<String,Object> options, final BuyResult buyResult)
    {
        BaseCommand.executor.execute(new Runnable()
        {
            public void run()
            {
                HashMap<Integer,Integer> artikuls = (HashMap<Integer,Integer>)options.get("artikuls");
                if (canBuy(artikuls, options.containsKey("inRoom")))
                    execute(context, options, buyResult);
                else
                {
                    LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            HashMap<String,Object> doptions = new HashMap<String,Object>();
                            DialogManager.getInstance().showDialog(DialogManager.DIALOG_NEED_MONEY, doptions, DialogManager.ShowPolicy.getDefaultTouchPolicy());
                            if (buyResult != null)
                            {
                                HashMap<String,Object> out = new HashMap<String,Object>();
                                out.put("result",0);
                                buyResult.getBuyResult(out);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs on the executor thread after canBuy has passed. buy() does all validation, charging and
     * item creation. If its map holds "error", that map goes to the callback without a "result"
     * key, and nothing is saved or added to inventory. Like "inRoom", "recreateMonster" counts
     * only by the presence of its key.
     */
    private void execute(Context context, HashMap<String,Object> options, BuyResult buyResult)
    {
        HashMap<Integer,Integer> artikuls = (HashMap<Integer,Integer>)options.get("artikuls");
        boolean recreateMonster = options.containsKey("recreateMonster");
        boolean inRoom = options.containsKey("inRoom");

        HashMap<String,Object> out = buy(artikuls);

        if (out.containsKey("error"))
        {
            LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if (buyResult != null)
                        buyResult.getBuyResult(out);
                }
            });
            return;
        }

        // Reached only after buy() succeeded, so failed purchases are never recorded with
        // UserBuyStorage.
        if (artikuls != null)
            UserBuyData.UserBuyStorage.saveGoodsList(artikuls);

        out.put("result",1);
        // Inventory is updated here on the executor thread, before the UI runnable below runs. At
        // this point out carries the "artifacts_add" map built by buy() and "result" 1.
        BaseCommand.addToInventoryAndRemove(out);

        LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Monster regeneration and the quest check run on the UI thread. Their results are
                // put into out before BaseCommand.success and the callback see it, so both receive
                // "fin_quests" and, when requested, "monsters_update".
                if (recreateMonster)
                    out.put("monsters_update", Monster.monster_generate(false, 0));

                int questToFinish = 0;
                out.put("fin_quests", Quest.check_quest_fin(questToFinish, null));

                BaseCommand.success(out);
                SoundManager.playFX("Music_Purchase");
                if (buyResult != null)
                    buyResult.getBuyResult(out);
                GameEvents.dispatchEvent(GameEvents.Events.ITEM_BUY);
            }
        });
    }
    
    /**
     * Typed counterpart of execute(). On success it saves the bought record, applies inventory,
     * updates the discount counter and checks quests, all on the executor thread. Only the success
     * handling, the sound, the callback and the ITEM_BUY event go to the UI thread.
     */
    private void executeBuyOneArtikul(Context context, BuyCommandData options, BuyResultNew buyResult)
    {
        final BuyListCommandResult out = buyOneArtikul(options);
        
        if (out.error != null)
        {
            LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if (buyResult != null)
                        buyResult.getBuyResult(out);
                }
            });
            return;
        }
        
        // options still carries the original artikulId. For pack artikuls, though, buyOneArtikul
        // has already multiplied its count by pktCnt, so the saved record holds the unpacked
        // count.
        UserBuyData.UserBuyStorage.saveGoodBought(options);

        out.result = BaseCommandResult.RESULT_OK;
        BaseCommandNew.addToInventoryAndRemove(out);
        
        // Discount purchase counter and quest check
        SubscriptionManager.checkDiscountBuysCount(options.artikulId);
        out.fin_quests = Quest.check_quest_fin(0, null);

        LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                BaseCommandNew.success(out);
                SoundManager.playFX("Music_Purchase");
                if (buyResult != null)
                    buyResult.getBuyResult(out);
                GameEvents.dispatchEvent(GameEvents.Events.ITEM_BUY);
            }
        });        
    }
    
    /**
     * Validates and performs a single-artikul purchase. On failure it returns a result whose error
     * is a string key; on success artifacts_add holds the one created item. Checks run in a fixed
     * order and the first failure returns, except that friends and level failures can be waived.
     * The item is created before any payment, so a missing pack returns an error without charging.
     */
    private BuyListCommandResult buyOneArtikul(BuyCommandData buyArtikuls)
    {
        // Because price_inc is fixed at 100, the ceil terms below equal the base price exactly.
        // For example, priceSale 5 in the sale branch gives 5 + ceil(500 / 100.0) = 10 per unit.
        final int price_inc = 100;

        BuyListCommandResult out = new BuyListCommandResult();

        if (buyArtikuls.count <= 0)
        {
            out.error = "srv_error_buy_amount_not_set";
            return out;
        }
        
        ArtikulData artikul = ArtikulStorage.getArtikul(buyArtikuls.artikulId);
        if (artikul == null)
        {
            out.error = "srv_error_artikul_not_found";
            return out;
        }

        // Проверка того, что артикул доступен для покупки.
        if ((artikul.flags & 0x10) == 0)
        {
            out.error = "srv_error_artikul_not_buy";
            return out;
        }

        // Проверка того, что у артикула установлена цена
        if (artikul.getPrice() <= 0)
        {
            out.error = "srv_error_artikul_not_found";
            return out;
        }

        // Проверка того, что срок продажи артикула не истёк
        if (artikul.storeExpire > 0 && MiscFuncs.getSystemTime() > artikul.storeExpire)
        {
            out.error = "srv_error_artikul_not_buy";
            return out;
        }

        if (artikul.artikulLimitBuy > 0)
        {
            UserBuyData user_buy = UserBuyData.UserBuyStorage.get().itemByUniqueIndex(buyArtikuls.artikulId);
            // Rejects only when the stored purchase count is strictly greater than
            // artikulLimitBuy. With no stored record the limit never applies.
            if (user_buy != null && user_buy.cnt > artikul.artikulLimitBuy)
            {
                out.error = "srv_error_artikul_over_limit_buy";
                return out;
            }
        }

        // Friends and level failures set error without returning, so the check below can still
        // clear them. When the friends requirement fails, the level checks are skipped. levelMin
        // always applies, levelMax only when positive. For example, levelMin 5 with levelMax 10
        // rejects levels 4 and 11.
        if (artikul.friends > 0 && artikul.friends > FriendStorage.getNumFriends())
        {
            out.error = "srv_error_buy_need_friends";
        } else
        {
            int user_level = UserStorage.getLevel();
            if (artikul.levelMin > user_level)
            {
                out.error = "srv_error_buy_need_level";
            } else if (artikul.levelMax > 0 && artikul.levelMax < user_level)
            {
                out.error = "srv_error_buy_need_level";
            }
        }

        // A pending friends or level error is dropped when User.user_store_artikul_get returns
        // true for this artikul; otherwise it is returned.
        if (out.error != null)
        {
            if (!User.user_store_artikul_get(buyArtikuls.artikulId))
                return out;

            out.error = null;
        }

        out.artifacts_add = new ArrayList<InventoryData>();

        // discount is read from the artikul's changeable() state at the moment of purchase; the
        // UI-thread runnable later uses it to choose the event type.
        BuyData buyData = new BuyData();
        buyData.artikul_id = artikul.id;
        buyData.price_type = artikul.priceType;
        buyData.discount = artikul.changeable().discount;

        // Покупка по цене распродажи
        if ((artikul.flags & 0x20) != 0 && artikul.priceSale > 0)
        {
            buyData.cost = buyArtikuls.count * (artikul.priceSale + (int) Math.ceil(artikul.priceSale * price_inc / 100.0));
        }
        else    // Покупка по цене со скидкой
        {
            // The cost is count * (priceSale + discounted price). For example, priceSale 0,
            // discounted price 40 and count 2 give 2 * 40 = 80.
            buyData.cost = buyArtikuls.count * (artikul.priceSale + (int) Math.ceil(artikul.getPriceWithDiscount() * price_inc / 100.0));
        }

        // A pack artikul (pktArtikulId > 0) creates its contained artikul instead, with count *
        // pktCnt units. For example, 2 packs with pktCnt 10 create 20 units.
        InventoryData new_artifact = Artifact.artifact_create_new(artikul.pktArtikulId > 0 ? artikul.pktArtikulId : buyData.artikul_id,
                artikul.pktArtikulId > 0 ? buyArtikuls.count * artikul.pktCnt : buyArtikuls.count);

        if (new_artifact == null)
        {
            String message = String.format("Pack artikul is absent. Pack id: %1$d, artikul id: %2$d.", artikul.id, artikul.pktArtikulId);
            Log.e("BuyListCommand", message);
            out.error = message;
            return out;
        }

        // For price type 2, realMoneyControl is lowered at once on this thread. A following
        // canBuyOneArtikul therefore sees the spent amount before the UI-thread setRealMoney below
        // has run.
        if (buyData.price_type == 2)
        {
            UserStorage.setRealMoneyControl(UserStorage.realMoneyControl() - buyData.cost);
        }

        // The cost is passed negated, as a deduction. The analytics call reports a quantity of 1
        // whatever the count.
        User.user_make_payment(buyData.price_type, -buyData.cost);
        UserStorage.sendDevToDevItemPurchase("artikul_"+buyData.artikul_id, "buy_artikul", 1, buyData.cost, buyData.price_type);

        // The visible balance changes on the UI thread. Type 2 lowers real money and logs a gem
        // event, with the discount when one is set. Type 3 only logs a silver event. Any other
        // type lowers money and logs a coins event.
        LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (buyData.price_type == 2)
                {
                    UserStorage.setRealMoney(UserStorage.getRealMoney() - buyData.cost);
                    if (buyData.discount > 0)
                        UserEventData.UserEventStorage.get().gemItemBoughtWithDiscount(UserEventData.UserEventStorage.CategoryPurchase.bi, buyData.artikul_id, buyData.cost, buyData.discount);
                    else
                        UserEventData.UserEventStorage.get().gemItemBought(UserEventData.UserEventStorage.CategoryPurchase.bi, buyData.artikul_id, buyData.cost);
                }
                else if (buyData.price_type == 3)
                {
                    UserEventData.UserEventStorage.get().silverItemBought(buyData.artikul_id, buyData.cost);
                }
                else
                {
                    UserStorage.setMoney(UserStorage.getMoney() - buyData.cost);
                    UserEventData.UserEventStorage.get().coinsItemBought(buyData.artikul_id, buyData.cost);
                }
            }
        });

        // This changes the caller's BuyCommandData: for packs, count becomes the unpacked count,
        // and executeBuyOneArtikul later saves that same object.
        if (artikul.pktArtikulId > 0)
        {
            buyData.artikul_id = artikul.pktArtikulId;
            buyArtikuls.count *= artikul.pktCnt;
        }

        // Unlike in buy(), these BUY achievement checks are called without an amount.
        AchievCommand.checkAchiev(AchievGoalData.GoalTypes.BUY.value, "");
        AchievCommand.checkAchiev(AchievGoalData.GoalTypes.BUY.value, artikul.typeId+"");

        out.artifacts_add.add(new_artifact);

        return out;
    }

    /**
     * Validates and performs a multi-artikul purchase in three phases. First a loop prices each
     * artikul and sums the cost per price type; then each sum is checked against
     * User.user_get_money_amount; then the purchase is processed. An "error" entry in out blocks
     * every later phase. On success out holds "artifacts_add", merged from every created artifact
     * map.
     */
    private HashMap<String,Object> buy(HashMap<Integer,Integer> buyArtikuls)
    {
        final int price_inc = 100;

        HashMap<String,Integer> artikuls_add = new HashMap<String,Integer>();
        Map<Integer,Integer> total_cost = new HashMap<Integer, Integer>();

        HashMap<ArtikulData,Integer> artikuls = new HashMap<ArtikulData,Integer>();
        HashMap<String,Object> out = new HashMap<String, Object>();

        if(buyArtikuls.isEmpty())
        {
        }

        // Prepare lists
        for (Integer id : buyArtikuls.keySet()) {

            int amount = buyArtikuls.get(id);
            if (amount <= 0){
                out.put("error", "srv_error_buy_amount_not_set");
                break;
            }

            ArtikulData artikul = ArtikulStorage.getArtikul(id);
            if(artikul == null)
            {
                out.put("error", "srv_error_artikul_not_found");
                break;
            }

            // Проверка того, что артикул доступен для покупки.
            if ((artikul.flags & 0x10) == 0 )
            {
                out.put("error", "srv_error_artikul_not_buy");
                break;
            }

            // Проверка того, что у артикула установлена цена
            if(artikul.getPrice() <= 0)
            {
                out.put("error", "srv_error_artikul_not_buy");
                break;
            }

            // Проверка того, что срок продажи артикула не истёк
            if( artikul.storeExpire > 0 && MiscFuncs.getSystemTime() > artikul.storeExpire )
            {
                out.put("error", "srv_error_artikul_not_buy");
                break;
            }

            if (artikul.artikulLimitBuy > 0)
            {
                UserBuyData user_buy = UserBuyData.UserBuyStorage.get().itemByUniqueIndex(id);
                if (user_buy != null && user_buy.cnt > artikul.artikulLimitBuy)
                {
                    out.put("error", "srv_error_artikul_over_limit_buy");
                    break;
                }
            }

            // The same waivable friends and level checks as in buyOneArtikul: the error is set
            // here and removed below only if User.user_store_artikul_get(id) returns true.
            if ( artikul.friends > 0 && artikul.friends > FriendStorage.getNumFriends())
            {
                out.put("error", "srv_error_buy_need_friends");
            }
            else
            {
                int user_level = UserStorage.getLevel();
                if ( artikul.levelMin > user_level)
                {
                    out.put("error", "srv_error_buy_need_level");
                }
                else if ( artikul.levelMax > 0 && artikul.levelMax < user_level)
                {
                    out.put("error", "srv_error_buy_need_level");
                }
            }

            if(out.containsKey("error"))
            {
                if (!User.user_store_artikul_get(id))
                    break;

                out.remove("error");
            }

            if( artikul.pktArtikulId > 0 )
            {
            }

            // total_cost keeps one running sum per price type, so items sharing a currency are
            // checked together. For example, two coin items costing 30 and 50 need 80 coins.
            int price_type = artikul.priceType;
            if( !total_cost.containsKey(price_type))
                total_cost.put(price_type,0);
            int cost;

            // Покупка по цене распродажи
            int price_sale = artikul.priceSale;
            if( (artikul.flags & 0x20) != 0 && price_sale > 0 )
            {
                cost = amount * (price_sale + (int)Math.ceil(price_sale * price_inc / 100.0) );
            }
            else    // Покупка по цене со скидкой
            {
                int price = artikul.getPriceWithDiscount();
                cost = amount * (price_sale + (int)Math.ceil( price * price_inc / 100.0) );
            }

            total_cost.put(price_type, total_cost.get(price_type) + cost);
            artikuls.put(artikul,amount);
        }

        // Runs only when validation passed. The first currency whose total exceeds the amount
        // reported by User.user_get_money_amount sets srv_error_buy_need_money.
        if( !out.containsKey("error"))
        {
            //Check money
            for( Integer price_type : total_cost.keySet())
            {
                if(total_cost.get(price_type) > User.user_get_money_amount(price_type,false))
                {
                    out.put("error", "srv_error_buy_need_money");
                    break;
                }
            }
        }

        // Process
        if(!out.containsKey("error"))
        {
            HashMap<Integer,InventoryData> artifacts_add = new HashMap<Integer,InventoryData>();
            out.put("artifacts_add", artifacts_add);

            // Every artifact is created before anyone is charged. A null result or an empty map
            // returns an error before this method has made any payment.
            HashMap<ArtikulData,HashMap<Integer,InventoryData>> created = new HashMap<ArtikulData,HashMap<Integer,InventoryData>>();
            for (ArtikulData artikul : artikuls.keySet())
            {
                int create_id = artikul.pktArtikulId > 0 ? artikul.pktArtikulId : artikul.id;
                int create_amount = artikul.pktArtikulId > 0 ? artikuls.get(artikul) * artikul.pktCnt : artikuls.get(artikul);
                HashMap<Integer, InventoryData> new_artifact = Artifact.artifact_create(create_id, create_amount);

                if( new_artifact == null ) {
                    String message = String.format(
                            "Pack artikul is absent. Pack id: %1$d, artikul id: %2$d. LOL OK?",
                            artikul.id, artikul.pktArtikulId);
                    Log.e("BuyListCommand",message);
                    out.put("error",message);
                    return out;
                }

                if( new_artifact.isEmpty() ){
                    out.put("error","srv_error_buy");
                    return out;
                }

                created.put(artikul, new_artifact);
            }

            // The second pass charges and records each artikul. Its cost uses the same formula as
            // the validation loop, so it matches the totals that were checked.
            for (ArtikulData artikul : artikuls.keySet())
            {
                final BuyData buyData = new BuyData();

                int amount = artikuls.get(artikul);

                buyData.artikul_id = artikul.id;
                int flags = artikul.flags;
                int price_sale = artikul.priceSale;
                buyData.price_type = artikul.priceType;

                if( (flags & 0x20) != 0 && price_sale > 0 ) {
                    buyData.cost = amount * (price_sale + (int)Math.ceil(price_sale * price_inc / 100.0));
                }
                else
                {
                    int price = artikul.getPriceWithDiscount();
                    buyData.cost = amount * (price_sale + (int)Math.ceil(price * price_inc / 100.0));
                }

                buyData.discount = artikul.changeable().discount;

                // Payment and analytics are recorded per artikul, after every inventory item has
                // been created.
                User.user_make_payment(buyData.price_type, -buyData.cost);
                // Analytics receives the bought amount before pack expansion, unlike
                // buyOneArtikul, which always reports 1.
                UserStorage.sendDevToDevItemPurchase("artikul_"+buyData.artikul_id, "buy_artikul", amount, buyData.cost, buyData.price_type);

                // For pack artikuls, the id and amount used from here on become the contained item
                // and its count. For example, 3 packs with pktCnt 5 count as 15 for the
                // achievement checks.
                if( artikul.pktArtikulId > 0 ) {
                    buyData.artikul_id = artikul.pktArtikulId;
                    amount *= artikul.pktCnt;
                }

                HashMap<Integer, InventoryData> new_artifact = created.get(artikul);

                AchievCommand.checkAchiev(AchievGoalData.GoalTypes.BUY.value, "", amount);
                AchievCommand.checkAchiev(AchievGoalData.GoalTypes.BUY.value, artikul.typeId+"", amount);

                // putAll merges by key, so a later artifact map with the same key replaces the
                // earlier entry.
                artifacts_add.putAll(new_artifact);

                if (artikuls_add.containsKey(artikul.id))
                {
                    int add_art_id = artikuls_add.get(artikul.id);

                    if (add_art_id > 0)
                    {
                        new_artifact = Artifact.artifact_create(buyData.artikul_id, 1);
                        artifacts_add.putAll(new_artifact);
                    }
                }

                // Each artikul schedules its own UI-thread balance update with its own BuyData,
                // following the same per-currency rules as buyOneArtikul. artikul_id was switched
                // above, so pack purchases are logged under the contained artikul id.
                LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        if (buyData.price_type == 2)
                        {
                            UserStorage.setRealMoney(UserStorage.getRealMoney() - buyData.cost);
                            if (buyData.discount > 0)
                                UserEventData.UserEventStorage.get().gemItemBoughtWithDiscount(UserEventData.UserEventStorage.CategoryPurchase.bi, buyData.artikul_id, buyData.cost, buyData.discount);
                            else
                                UserEventData.UserEventStorage.get().gemItemBought(UserEventData.UserEventStorage.CategoryPurchase.bi, buyData.artikul_id, buyData.cost);
                        }
                        else if (buyData.price_type == 3)
                        {
                            UserEventData.UserEventStorage.get().silverItemBought(buyData.artikul_id, buyData.cost);
                        }
                        else
                        {
                            UserStorage.setMoney(UserStorage.getMoney() - buyData.cost);
                            UserEventData.UserEventStorage.get().coinsItemBought(buyData.artikul_id, buyData.cost);
                        }
                    }
                });
            }
        }

        return out;
    }

    /**
     * Per-purchase values shared between the pricing code and the UI-thread runnables that apply
     * balance changes and log purchase events.
     */
    private class BuyData
    {
        public int price_type = 0;
        public int cost = 0;
        public int artikul_id = 0;
        public int discount = 0;
    }
    
    /**
     * Typed result for the single-artikul flow. buyOneArtikul fills artifacts_add with one item;
     * nothing in this class sets artifacts_del.
     */
    public static class BuyListCommandResult extends BaseCommandResult
    {
        public ArrayList<InventoryData> artifacts_add = null;
        public ArrayList<InventoryData> artifacts_del = null;
    }
    
    /**
     * Callback for the map-based flow. Both tryExecute and execute invoke it only on the UI
     * thread, and only when it is not null.
     */
    public interface BuyResult
    {
        void getBuyResult(HashMap<String,Object> result);
    }
    
    /**
     * Callback for the typed flow. Like BuyResult, it is invoked only on the UI thread, and a null
     * buyResult is skipped.
     */
    public interface BuyResultNew
    {
        void getBuyResult(BuyListCommandResult result);
    }
}
