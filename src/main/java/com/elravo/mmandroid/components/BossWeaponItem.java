/*
 * A frame view for one boss-fight weapon, showing its image, how many the player owns, and one
 * action button. If at least one is owned, the button hits the boss; otherwise it buys one at the
 * artikul price. The intended order is the constructor, then initCallback, then initData; initData
 * resolves the artikul and inventory entry from weaponData.artikulId and calls update, which picks
 * HIT or BUY. A hit goes through the listener; on success it removes one item, takes the weapon's
 * energy and may start a cooldown. The cooldown's end time is kept in UserBossWeaponStorage, so a
 * new item for the same boss and weapon resumes it through initData, and unlock deletes the
 * record.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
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
import com.elravo.mmandroid.commands.BuyCommandData;
import com.elravo.mmandroid.commands.BuyListCommand;
import com.elravo.mmandroid.commands.serverlogic.Artifact;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.BossWeaponData;
import com.elravo.mmandroid.dataex.UserBossWeaponData;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.utils.MiscFuncs;
import com.elravo.mmandroid.utils.Timer;

import java.util.HashMap;

public class BossWeaponItem extends FrameLayout implements View.OnClickListener
{
	public static interface IOnBossHitSuccessListener
	{
		public void onHitSuccess();
		public void onHitFailure();
	}

	public static interface IOnBossWeaponUseListener
	{
		public void onWeaponUse(int damage, int artikulId, IOnBossHitSuccessListener callback);
	}

	private enum WeaponAction
	{
		HIT,
		BUY,
		SPEED,
	}

	private IOnBossWeaponUseListener callback;
	private WeaponAction actionType;
	private BossWeaponData weaponData;
	private ArtikulData artikul;
	private InventoryData invData;
	private UserBossWeaponData userWeaponData;
	/**
	 * Stored end of the cooldown, in the units of MiscFuncs.getSystemTime(); 0 means no pending
	 * cooldown, and update only calls lock when this is above 0.
	 */
	private long timeUnlock = 0;
	private Timer timer;
	private Timer timerUnblock;
	private String type = "";
	/**
	 * True from the moment a hit is sent until its callback answers or timerUnblock ends, so
	 * repeated taps can't send several hits at once.
	 */
	private boolean blocked = false;

	private ImageView imageWeapon;
	private Button btnAction;
	private TextView time;
	private View fade;
	private TextView count;
	private TextView btnText1;
	private TextView btnText2;
	private TextView btnText3;
	private View btnIcon;
	private LinearLayout btnContent;

	public BossWeaponItem(Context context, String type)
	{
		super(context);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.boss_weapon_item, this);

		imageWeapon = (ImageView) findViewById(R.id.boss_weapon_image);
		btnAction = (Button) findViewById(R.id.boss_weapon_action);
		time = (TextView) findViewById(R.id.boss_weapon_timer);
		fade = findViewById(R.id.boss_weapon_colldown);
		count = (TextView) findViewById(R.id.boss_weapon_count);
		btnText1 = (TextView) findViewById(R.id.boss_weapon_btn_text1);
		btnText2 = (TextView) findViewById(R.id.boss_weapon_btn_text2);
		btnText3 = (TextView) findViewById(R.id.boss_weapon_btn_text3);
		btnIcon = findViewById(R.id.boss_weapon_btn_icon);
		btnContent = (LinearLayout) findViewById(R.id.boss_weapon_btn_line_content);

		this.type = type;

		preInit();
	}

	private void preInit()
	{
		btnText1.setTypeface(MapActivity.fgMediumCond);
		btnText2.setTypeface(MapActivity.fgMediumCond);
		btnText3.setTypeface(MapActivity.fgDemiCond);
		count.setTypeface(MapActivity.fgDemiCond);
		time.setTypeface(MapActivity.fgDemiCond);

		fade.setVisibility(View.GONE);
		time.setVisibility(View.GONE);

		btnAction.setOnClickListener(this);
		imageWeapon.setOnClickListener(this);
	}

	public void initData(BossWeaponData weaponData, UserBossWeaponData userWeaponData)
	{
		this.weaponData = weaponData;
		this.userWeaponData = userWeaponData;
		this.artikul = ArtikulStorage.getArtikul(this.weaponData.artikulId);
		this.invData = InventoryStorage.getItem(this.weaponData.artikulId);

		initWeapon();
		update();
	}

	private void initWeapon()
	{
		if (artikul != null)
		{
			LoaderImageView.LoaderImageViewToExist(imageWeapon, artikul.getFullFileName());
		}

		if (userWeaponData != null)
		{
			this.timeUnlock = userWeaponData.timeUnlock;
		}
	}

	public void initCallback(IOnBossWeaponUseListener callback)
	{
		this.callback = callback;
	}

	/**
	 * Picks the mode from current data. If neither invData has a count nor artikul is known,
	 * neither branch runs and actionType keeps its old value, which is null on a fresh item, so
	 * onClick ignores the button.
	 */
	public void update()
	{
		if (invData != null && invData.getCnt() > 0)
		{
			count.setText(Integer.toString(invData.getCnt()));
			btnAction.setBackgroundResource(R.drawable.boss_weapon_btn_green_selector);
			btnText1.setText(Lang.text("bossAttackWnd" + type + ".kick_btn"));
			btnContent.setVisibility(GONE);
			setTextPosition(false);
			actionType = WeaponAction.HIT;
		}
		else if (artikul != null)
		{
			count.setText("0");
			btnText1.setText(Lang.text("btn.buy"));
			btnText2.setText(Lang.text("bank.for"));
			btnText3.setText(Integer.toString(artikul.getPrice()));
			btnContent.setVisibility(VISIBLE);
			setTextPosition(true);

			// moneyType 1 and 3 get red buttons with two coin icons; any other value, 0 included,
			// falls through to the diamond icon and blue button.
			if (weaponData.moneyType == 1)
			{
				btnIcon.setBackgroundResource(R.drawable.icon_coins);
				btnAction.setBackgroundResource(R.drawable.boss_weapon_btn_red_selector);
			}
			else if (weaponData.moneyType == 3)
			{
				btnIcon.setBackgroundResource(R.drawable.icon_coins_cellar);
				btnAction.setBackgroundResource(R.drawable.boss_weapon_btn_red_selector);
			}
			else
			{
				btnIcon.setBackgroundResource(R.drawable.icon_diamonds_inv);
				btnAction.setBackgroundResource(R.drawable.boss_weapon_btn_blue_big_selector);
			}

			actionType = WeaponAction.BUY;
		}

		if (timeUnlock > 0)
		{
			lock();
		}
	}

	private void lock()
	{
		fade.setVisibility(View.VISIBLE);
		time.setVisibility(View.VISIBLE);
		btnAction.setVisibility(View.GONE);
		btnText1.setVisibility(View.GONE);
		btnContent.setVisibility(View.GONE);

		// The countdown defaults to the full cooldown. When a stored unlock time exists, the
		// remaining time is used and capped at cooldown: with cooldown 60 and timeUnlock = now +
		// 90, the timer gets 60; with now + 30 it gets 30.
		int time = weaponData.cooldown;

		if (timeUnlock > 0)
		{
			time = (int) (timeUnlock - MiscFuncs.getSystemTime());

			// The stored time has already passed, so unlock restores the button. Because unlock
			// sets timeUnlock to 0 before calling update, update does not re-enter lock.
			if (time < 0)
			{
				unlock();
			}
			else if (time > weaponData.cooldown)
			{
				time = weaponData.cooldown;
			}
		}
		else
		{
			// No stored time means a fresh cooldown. The end time now + cooldown is persisted
			// under this boss and artikul id so the cooldown survives the view being rebuilt. The
			// timeUnlock field itself stays 0 here.
			UserBossWeaponData weaponData = UserBossWeaponData.UserBossWeaponStorage.get().getWeapon(this.weaponData.tbossId, this.weaponData.artikulId);
			if (weaponData == null)
			{
				weaponData = new UserBossWeaponData();
			}

			weaponData.artikulId = this.weaponData.artikulId;
			weaponData.tbossId = this.weaponData.tbossId;
			weaponData.timeUnlock = MiscFuncs.getSystemTime() + this.weaponData.cooldown;

			UserBossWeaponData.UserBossWeaponStorage.get().save(weaponData);
		}

		timer = new Timer(time, false, new Timer.OnTimerTimeOutListener()
		{
			@Override
			public void onTimeOut(int timeLeft)
			{
				BossWeaponItem.this.time.setText(MiscFuncs.getTime2StringBig(timeLeft));
			}

			@Override
			public void onTimeEnd(int timeLeft)
			{
				unlock();
			}
		});
	}

	/**
	 * Shows every button part and then calls update, which hides btnContent again and re-centres
	 * the text if the weapon is still in HIT mode. Removing the stored record keeps a later
	 * initData from locking again.
	 */
	private void unlock()
	{
		fade.setVisibility(View.GONE);
		time.setVisibility(View.GONE);
		btnAction.setVisibility(View.VISIBLE);
		btnText1.setVisibility(View.VISIBLE);
		btnContent.setVisibility(View.VISIBLE);
		setTextPosition(true);
		timeUnlock = 0;

		UserBossWeaponData weaponData = UserBossWeaponData.UserBossWeaponStorage.get().getWeapon(this.weaponData.tbossId, this.weaponData.artikulId);
		if (weaponData != null)
		{
			UserBossWeaponData.UserBossWeaponStorage.get().removeObject(weaponData);
		}

		update();
	}

	/**
	 * btnText1 is centred fully when it stands alone (HIT) and only horizontally when the price
	 * row is shown below it (BUY). The cast uses FrameLayout.LayoutParams, so btnText1's parent in
	 * the layout must be a FrameLayout.
	 */
	private void setTextPosition(boolean horizontalOnly)
	{
		LayoutParams params = (LayoutParams) btnText1.getLayoutParams();
		params.gravity = (horizontalOnly) ? Gravity.CENTER_HORIZONTAL : Gravity.CENTER;
		btnText1.setLayoutParams(params);
	}

	/**
	 * Buys one unit of the artikul. A nonzero result counts as success: invData is null when
	 * nothing was owned, so it is fetched now, and update then switches the button to HIT.
	 */
	private void buy()
	{
		BuyCommandData data = new BuyCommandData(artikul.id, 1, false);
		BuyListCommand command = new BuyListCommand();
		command.tryExecuteBuyOneArtikul(LiquidStorage.getActivity(), data, new BuyListCommand.BuyResultNew()
					{
						@Override
						public void getBuyResult(BuyListCommand.BuyListCommandResult result)
						{
							if (result.result != 0)
							{
								if (invData == null)
								{
									invData = InventoryStorage.getItem(artikul.id);
								}
								update();
							}
						}
					});
	}

	private void hit()
	{
		// With no listener set, or while a previous hit is pending, the tap is dropped.
		if (callback == null || blocked) return;

		if (weaponData.energy > 0)
		{
			try
			{
				// The energy check uses the pool that onHitSuccess later draws from: the energy
				// manager's light energy on the cellar map, the user's energy elsewhere. If the
				// energy is short, a dialog is shown and nothing is sent.
				if (LiquidStorage.isOnCellarMap())
				{
					//на подвальном уровне
					if (weaponData.energy > UserStorage.getEnergyManager().getEnergyLight())
					{
						DialogManager.getInstance().showDialog(DialogManager.DIALOG_NEED_ENERGY, null, DialogManager.ShowPolicy.getDefaultTouchPolicy());
						return;
					}
				}
				else
				{
					if (weaponData.energy > UserStorage.getEnergy())
					{
						DialogManager.getInstance().showDialog(DialogManager.DIALOG_NEED_ENERGY, null, DialogManager.ShowPolicy.getDefaultTouchPolicy());
						return;
					}
				}
			}
			catch (Exception e)
			{
				MessageBox.showMessage(Lang.text("err.start_room") + e.getMessage());
				return;
			}
		}

		// blocked is also cleared by the Timer below when it ends, so a listener that never calls
		// back can't leave the weapon unusable; a previous unblock timer is stopped first so only
		// one is running.
		blocked = true;

		if (timerUnblock != null)
			timerUnblock.stop();
		timerUnblock = new Timer(2, false, new Timer.OnTimerTimeOutListener()
		{
			@Override
			public void onTimeOut(int timeLeft)
			{
			}

			@Override
			public void onTimeEnd(int timeLeft)
			{
				blocked = false;
			}
		});

		callback.onWeaponUse(weaponData.getDamage(), weaponData.artikulId, new IOnBossHitSuccessListener()
					{
						@Override
						public void onHitSuccess()
						{
							// One unit is removed only when the player still holds some. invData
							// is then reloaded after the inventory change so update shows the new
							// count or falls back to BUY, and the cooldown starts only if
							// weaponData.cooldown is above 0.
							if (invData != null && invData.getCnt() > 0)
							{
								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put("artifacts_del", Artifact.artifact_remove(artikul.id, 1, 0));
								if (map.get("artifacts_del") != null)
								{
									InventoryCollection invCollection = new InventoryCollection(map);
									invCollection.addToInventory(true);

									invData = InventoryStorage.getItem(artikul.id);
									update();

									if (weaponData.cooldown > 0)
									{
										lock();
									}
								}
							}

							if (weaponData.energy > 0)
							{
								if (LiquidStorage.isOnCellarMap())
								{
									UserStorage.getEnergyManager().addEnergy(-weaponData.energy);
								}
								else
								{
									UserStorage.setEnergy(UserStorage.doAddEnergy(-weaponData.energy), false);
								}
							}
							blocked = false;
						}

						@Override
						public void onHitFailure()
						{
							blocked = false;
						}
					});
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.boss_weapon_action:
				{
					if (actionType == null) break;
					switch (actionType)
					{
						case BUY:
							buy();
							break;
						case HIT:
							hit();
							break;
						default:
							break;
					}
				}
				break;
			// Tapping the image opens the item info dialog, adding the weapon's damage to the
			// description.
			case R.id.boss_weapon_image:
			{
				HashMap<String, Object> options = new HashMap<String, Object>();
				options.put("artikul", artikul);
				options.put("goto_collection", true);
				options.put("add_description", Lang.text("bossTop3WndH.losses_txt") + " " + weaponData.getDamage());
				DialogManager.getInstance().showDialog(DialogManager.DIALOG_ITEM_INFO, options, DialogManager.ShowPolicy.getDefaultTouchPolicy());
				break;
			}
		}
	}

	/**
	 * Forces the HIT presentation with a displayed count of 2 whatever invData holds. invData is
	 * left unchanged, so the next update shows the real count again.
	 */
	public void tutorBossWall()
	{
		final int MONEY_COUNT = 2;

		count.setText(Integer.toString(MONEY_COUNT));
		btnAction.setBackgroundResource(R.drawable.boss_weapon_btn_green_selector);
		btnText1.setText(Lang.text("bossAttackWnd" + type + ".kick_btn"));
		btnContent.setVisibility(GONE);
		setTextPosition(false);
		actionType = WeaponAction.HIT;
	}
}
