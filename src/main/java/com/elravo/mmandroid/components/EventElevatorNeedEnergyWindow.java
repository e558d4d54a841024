/*
 * Shows progress toward charging an elevator: each press of the build button spends ENERGY_AMOUNT
 * energy for one charge, up to ENERGY_COUNT charges. The charge count is kept in a user skill
 * record read and written through ElevatorShared, which also moves over an older count kept in
 * shared preferences. After each change, update redraws the progress, and checkFinal, once fully
 * charged, adds the map artefact's item to the inventory, removes its controllers, shows its
 * message and closes the window. With too little energy the build button opens the mini store
 * instead.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.BaseCommandNew;
import com.elravo.mmandroid.commands.BuyListCommand;
import com.elravo.mmandroid.commands.serverlogic.Artifact;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.data.UserRoomData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.dataex.UserSettingsData;
import com.elravo.mmandroid.dataex.UserSkillData;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.HashMap;

public class EventElevatorNeedEnergyWindow extends BaseWindow
{
	private TextView title, descr, needText, needCount, progressText;
	private Button close, build;
	private ProgressBar progressBar;
	/**
	 * Set by update when the player's energy is below one charge's cost; it makes the build button
	 * open the mini store.
	 */
	private boolean isLowEnergy = false;
	private MapArtefactData mapArtData;
	/**
	 * Reads and writes the charge count; its constructor may already raise it to full.
	 */
	private ElevatorShared shared;

	public EventElevatorNeedEnergyWindow(Context context, MapArtefactData _mapArtData)
	{
		super(context, R.layout.dialog_elevator_energy, false);
		MiscFuncs.scaleAll(view);

		mapArtData = _mapArtData;
		// Created before update runs, since update and checkFinal read the count through it.
		shared = new ElevatorShared(context);
		LoaderImageView.loadDownloadableBitmapToUi(findViewById(R.id.window_top), "gfx/drawable_resources/msgwnd_top.jpg");

		setupText();

		// update ends with checkFinal, so a window opened when already fully charged completes and
		// dismisses at once.
		update();
	}

	@Override
	public void setupWidgets()
	{
		title = (TextView) findViewById(R.id.title);
		descr = (TextView) findViewById(R.id.speech_bubble);
		needText = (TextView) findViewById(R.id.energy_need_text);
		needCount = (TextView) findViewById(R.id.energy_need_count);

		close = (Button) findViewById(R.id.ok_button);
		build = (Button) findViewById(R.id.buy_close);

		progressText = (TextView) findViewById(R.id.hp_text);
		progressBar = (ProgressBar) findViewById(R.id.monster_hp_bar);

		close.setOnClickListener(this);
		build.setOnClickListener(this);
	}

	@Override
	public void setupTypefaces()
	{
		title.setTypeface(MapActivity.fgDemiCond);
		descr.setTypeface(MapActivity.fgMediumCond);
		needText.setTypeface(MapActivity.fgMediumCond);
		needCount.setTypeface(MapActivity.fgDemiCond);

		close.setTypeface(MapActivity.fgMediumCond);
		build.setTypeface(MapActivity.fgDemiCond);

		progressText.setTypeface(MapActivity.fgDemiCond);
	}

	/**
	 * Uses the widget fields set in setupWidgets, so those must be assigned before this runs.
	 */
	private void setupText()
	{
		title.setText(Lang.text("map_obj.74.title"));
		descr.setText(Lang.text("map_obj.74.descr"));

		build.setText(Lang.text("bw.build2"));
		close.setText(Lang.text("close_word"));

		build.setText(Lang.text("bw.build2"));

		// Shows the energy cost of one charge, 60.
		needCount.setText(Integer.toString(ElevatorShared.ENERGY_AMOUNT));

		progressBar.setProgress(0);
	}

	/**
	 * Redraws progress as a percentage of ENERGY_COUNT: with 3 charges the text reads 3/10 and the
	 * bar 30. It then marks energy as low when the player has less than 60.
	 */
	private void update()
	{
		int count = shared.getChargeCount();

		progressText.setText(count + "/" + ElevatorShared.ENERGY_COUNT);
		int progress = (int) ((count / (double) ElevatorShared.ENERGY_COUNT) * 100.0d);
		progressBar.setProgress(progress);

		if(UserStorage.getEnergy() < ElevatorShared.ENERGY_AMOUNT)
		{
			isLowEnergy = true;
			needText.setText(Lang.text("mw.youHaveNo"));
			needText.setTextColor(mContext.getResources().getColor(R.color.red2));
		}
		else
		{
			isLowEnergy = false;
			needText.setText(Lang.text("mw.youGot"));
			needText.setTextColor(mContext.getResources().getColor(R.color.black));
		}

		checkFinal();
	}

	/**
	 * Completes only with at least ENERGY_COUNT charges and a map artefact, granting one unit of
	 * the artefact's artikul as a new artifact in the inventory.
	 */
	private void checkFinal()
	{
		if(shared.getChargeCount() >= ElevatorShared.ENERGY_COUNT && mapArtData != null)
		{
			BuyListCommand.BuyListCommandResult res = new BuyListCommand.BuyListCommandResult();

			res.artifacts_add = new ArrayList<>();

			res.artifacts_add.add(Artifact.artifact_create_new(mapArtData.artikulId, 1));

			BaseCommandNew.addToInventoryAndRemove(res);

			//удаляем из стора башну
			MapArtefactData.MapArtefactStorage.cleanControllersByCode(mapArtData);

			//покзаываем сообщащеньку с описанием
			if(mapArtData.getFullCAvatar() != null)
			{
				new MessageBox.Builder(LiquidStorage.getMapActivity()).setMessage(Lang.text(mapArtData.cText))
						.setMessageColor(R.color.black)
						.setTitle(Lang.text(mapArtData.cTitle))
						.setImagePath(mapArtData.getFullCAvatar())
						.show();
			}

			// Closes the window after completion, whether or not the message box was shown.
			dismiss();
		}
	}

	/**
	 * Spends one charge's energy and adds a charge, then refreshes the user settings hash and
	 * redraws; reaching 10 charges completes the elevator through checkFinal.
	 */
	private void takeEnergy()
	{
		UserStorage.setEnergy(UserStorage.getEnergy() - ElevatorShared.ENERGY_AMOUNT);
		shared.setChargeCount(shared.getChargeCount() + 1);

		UserSettingsData.UserSettingsStorage.get().makeDBHash();
		update();
	}

	@Override
	public void onClick(View v)
	{
		super.onClick(v);

		// The build button either opens the store or spends energy, depending on the state left by
		// the last update.
		if(v.getId() == R.id.buy_close)
		{
			if(isLowEnergy)
			{
				HashMap<String, Object> options = new HashMap<String, Object>();
				options.put("callback", new MinistoreItem.OnUseListener()
				{
					@Override
					public void onUse(final InventoryData item)
					{
						// The redraw is posted to the map activity's UI thread because it touches
						// views.
						LiquidStorage.getMapActivity().runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								update();
							}
						});
					}

					@Override
					public void onBuy(ArtikulData artikul)
					{
					}
				});

				DialogManager.getInstance().showDialog(DialogManager.DIALOG_MINI_STORE, options, DialogManager.ShowPolicy.getDefaultTouchPolicy());
			}
			else
			{
				takeEnergy();
			}
		}
		else if(v.getId() == R.id.ok_button)
		{
			dismiss();
		}
	}

	/**
	 * Keeps the charge count in the user skill "elevatorenergy"; the preference file "elevator"
	 * with key "energy" holds an older count that the constructor moves over.
	 */
	public static class ElevatorShared
	{
		public static final String KEY = "elevator";
		public static final String PARAM = "energy";

		public static final int ENERGY_AMOUNT = 60;
		public static final int ENERGY_COUNT = 10;

		private SharedPreferences prefs;

		public ElevatorShared(Context context)
		{
			prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);

			// When the preference count is higher than the skill's, it is saved as the skill and
			// the preference is removed; a lower or equal preference is left in place.
			if(prefs.contains(PARAM))
			{
				int sharedCount = prefs.getInt(PARAM, 0);
				int count = 0;

				UserSkillData userSkill = UserSkillData.UserSkillStorage.get().getSkill("elevatorenergy");

				if(userSkill != null)
				{
					count = (int) userSkill.value;
				}

				if(sharedCount > count)
				{
					UserSkillData.UserSkillStorage.get().saveSkill("elevatorenergy", sharedCount);

					//чистим шаред
					prefs.edit().remove(PARAM).commit();
				}
			}

			//если лифт был уже построен тогда полностью считаем что её заряженность 100%
			UserRoomData userRoomData = RoomDataStorage.getUserRoom(790);

			// Runs after the move from preferences, so a found room overrides any moved count with
			// the full ten.
			if(userRoomData != null)
			{
				setChargeCount(ENERGY_COUNT);
			}
		}

		/**
		 * Returns the skill value truncated to int, or 0 when the skill is absent.
		 */
		public int getChargeCount()
		{
			int count = 0;

			UserSkillData userSkill = UserSkillData.UserSkillStorage.get().getSkill("elevatorenergy");

			if(userSkill != null)
			{
				count = (int) userSkill.value;
			}

			return count;
		}

		public void setChargeCount(int count)
		{
			UserSkillData.UserSkillStorage.get().saveSkill("elevatorenergy", count);
		}
	}
}
