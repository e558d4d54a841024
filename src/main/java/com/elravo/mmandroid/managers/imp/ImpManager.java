package com.elravo.mmandroid.managers.imp;

import android.view.ViewGroup;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.serverlogic.Artifact;
import com.elravo.mmandroid.components.MessageBox;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.components.tutorial.imp.TutorialImpManager;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.dataex.UserSkillData;
import com.elravo.mmandroid.game.GameObjectManager;

import java.util.HashMap;

import org.anddev.andengine.entity.scene.Scene;

/**
 * Чертов Сюрприз класс менеджер (управляет сохранением стадий до кильнутия импа)
 */
public class ImpManager
{
	public static final int IMP_QUEST_ID = 2154;
	public static final int IMP_NEED_INVISIBLE_ARTIKUL_ID = 11421;
	public static final int IMP_MONSTER_ID = 243;
	public static final int IMP_MONSTER_ITEM_ID = 11382;

	private static ImpManager instance = null;

	public static ImpManager get()
	{
		if(null == instance)
		{
			instance = new ImpManager();
		}
		return instance;
	}

	private int stage = 0;
	private int floorId = -1;

	/**
	 * Restores stage and floor from the user skill storage under "IMP_STAGE" and "IMP_FLOOR". If
	 * no stage is stored, it saves stage 0 and floor -1. If a stage is stored but no floor, the
	 * floor stays -1.
	 */
	private ImpManager()
	{
		UserSkillData stageData = UserSkillData.UserSkillStorage.get().itemByUniqueIndex("IMP_STAGE");
		if (stageData == null)
		{
			stage = 0;
			UserSkillData.UserSkillStorage.get().saveSkill("IMP_STAGE", stage);
			UserSkillData.UserSkillStorage.get().saveSkill("IMP_FLOOR", floorId);
		}
		else
		{
			stage = (int) stageData.value;
			UserSkillData floorData = UserSkillData.UserSkillStorage.get().itemByUniqueIndex("IMP_FLOOR");
			if (floorData != null)
				floorId = (int) floorData.value;
		}
	}

	/**
	 * Only the stage is saved here. The floor saved at creation is kept.
	 */
	public void setStage(int stage)
	{
		this.stage = stage;
		UserSkillData.UserSkillStorage.get().saveSkill("IMP_STAGE", stage);
	}
	public int getStage()
	{
		return stage;
	}

	/**
	 * While an imp is active (stage above 0), this only shows a message and consumes nothing.
	 * Otherwise stage 1 and the floor (3 in the cellar, else 1) are saved before the item is
	 * removed and the imp is placed.
	 */
	public void tryCreateImp(InventoryData inventoryItem)
	{
		if(stage > 0)
		{
			new MessageBox.Builder(LiquidStorage.getCurrentActivity())
					.setMessage(Lang.text("imp.message"))
					.setMessageColor(R.color.black)
					.setTitle(Lang.text("error_header"))
					.setImagePath("gfx/images/data/npc/Quests_Avatar_Katarina.png")
					.setListener(new MessageBox.MessageBoxListener()
					{
						@Override
						public void onClose(final int status) {}
					})
					.show();
		}
		else
		{
			stage = 1;
			UserSkillData.UserSkillStorage.get().saveSkill("IMP_STAGE", stage);
			floorId = LiquidStorage.isOnCellarMap() ? 3 : 1;
			UserSkillData.UserSkillStorage.get().saveSkill("IMP_FLOOR", floorId);


			// A null item skips removal. Otherwise one unit of its artikul is removed.
			if(null != inventoryItem)
			{
				final HashMap<String, Object> delart = new HashMap<String, Object>();
				delart.put("artifacts_del", Artifact.artifact_remove(
						inventoryItem.artikulId, 1, 0));

				if(null != delart.get("artifacts_del"))
				{
					new InventoryCollection(delart).addToInventory(true);
				}
			}
			addImpToMap();
		}
	}

	public void addImpToMap()
	{
		//не на втором этаже
		if (stage <= 0 || floorId == 2)
			return;

		if (floorId == 1 ? LiquidStorage.isOnCellarMap() : LiquidStorage.isOnFirstFloor())
			return;

		// One sprite is kept for a map screen and reused, even after a kill detaches it. It is attached
		// only when it has no parent, so repeated calls never attach it twice or restart its run.
		if (imp == null)
			imp = new ImpMonsterSprite();
		if (!imp.hasParent())
		{
			GameObjectManager.get().getCurrentGameObject().getMapContainer().getLayerFloater().attachChild(imp);
			// Posted as the room cards' touch areas are (MapContainer.addRooms), so it comes after those
			// of a map set up just before and takes a touch over a card.
			final Scene scene = GameObjectManager.get().getCurrentGameObject().getScene();
			final ImpMonsterSprite sprite = imp;
			scene.postRunnable(new Runnable()
			{
				@Override
				public void run()
				{
					scene.registerTouchArea(sprite);
				}
			});
			// startNewRun below overrides this position on both of its paths.
			imp.setPosition(100, 100);
			imp.startNewRun();
		}

		imp.setVisible(true);
	}
	private ImpMonsterSprite imp;
	/**
	 * A new map activity makes the imp again on its own maps and scene.
	 */
	public void clearMapImp()
	{
		imp = null;
	}
	/**
	 * Hiding keeps the sprite attached and does not stop its movement.
	 */
	public void hide()
	{
		if (imp != null)
			imp.setVisible(false);
	}
	public ImpMonsterSprite getImp()
	{
		return imp;
	}

	public void startTutorial(boolean reset)
	{
		TutorialImpManager.setImpTutorial();
		// The tutorial UI is set up only if the manager reports being in a tutorial after
		// setImpTutorial.
		if (TutorialManager.getInstance().inTutorial())
		{
			TutorialManager.getInstance().init((ViewGroup) LiquidStorage.getActivity().findViewById(R.id.root));
			GameEvents.addListener(GameEvents.Events.TUTORIAL_NEXT_STEP_MAP, LiquidStorage.getActivity());
			GameEvents.dispatchEvent(GameEvents.Events.TUTORIAL_NEXT_STEP_MAP);
		}
	}
}
