/*
 * Runs the imp on the map as a touchable sprite that walks back and forth along two fixed diagonal
 * paths and turns taps into staged rewards and a kill roll. A tap goes through onAreaTouched to
 * hit. hit pauses the walk, takes the needed items or offers to buy them, and grants the current
 * stage's bonus, money and experience. It then either kills the imp or advances ImpManager's stage
 * and starts a new run. The stage number lives in ImpManager and indexes both the stage table and
 * the tutorial positions, while the paused flag keeps a second hit from starting during one.
 */
package com.elravo.mmandroid.managers.imp;

import android.graphics.Point;
import android.util.Log;

import com.elravo.mmandroid.commands.BaseCommand;
import com.elravo.mmandroid.commands.BuyCommandData;
import com.elravo.mmandroid.commands.BuyListCommand;
import com.elravo.mmandroid.commands.serverlogic.Bonus;
import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.commands.serverlogic.User;
import com.elravo.mmandroid.components.BonusItemInfoDialog;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.MonsterData;
import com.elravo.mmandroid.data.MonsterStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.UserSkillData;
import com.elravo.mmandroid.design.components.MonsterRibbon;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.game.MapGameObject;
import com.elravo.mmandroid.managers.ClickManager;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.MapDropItemManager;

import java.util.Collection;
import java.util.HashMap;

import org.anddev.andengine.engine.handler.timer.ITimerCallback;
import org.anddev.andengine.engine.handler.timer.TimerHandler;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.MoveModifier;
import org.anddev.andengine.entity.modifier.ScaleModifier;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.util.MathUtils;
import org.anddev.andengine.util.modifier.IModifier;

public class ImpMonsterSprite extends Sprite
{
	/**
	 * Indexed by stage minus one, so during the imp tutorial only stages 1 to 3 have a point;
	 * there the sprite stands at it instead of walking.
	 */
	private final static Point [] TUTOR_POS = {new Point(20, 480), new Point(960, 480), new Point(0, 580)};

	/**
	 * Start and end point of a run; runs alternate between this path and RIGHT_MOVE, and this one
	 * is about 707 units long ((-100, 700)), so it takes 707 / 50 ≈ 14.1 seconds at SPEED.
	 */
	private static final Point[] LEFT_MOVE = new Point[]{
			new Point(80, 80), new Point(-20, 780)
	};
	private static final Point[] RIGHT_MOVE = new Point[]{
			new Point(960, 80), new Point(1020, 780)
	};

	/**
	 * Units per second; a run's duration is its length divided by this.
	 */
	private static final float SPEED = 50;
	/**
	 * Flipped before each run; starting false means the first run takes LEFT_MOVE.
	 */
	private boolean moveOnLeft = false;
	/**
	 * End point of the current run, kept so resume can walk on to it after a pause.
	 */
	private Point currentDestination = null;
	private ClickManager clickManager = new ClickManager();
	private boolean paused = false;
	/**
	 * Stage records keyed by orderId, which is matched against ImpManager's stage number.
	 */
	private HashMap<Integer, MonsterStageData> stages = new HashMap<Integer, MonsterStageData>();
	private MonsterData moInfo = null;
	private MonsterRibbon ribbon;

	public ImpMonsterSprite()
	{
		super(0, 0, MapGameObject.walkerSpriteFactory.getImpRegion());

		if(TutorialManager.getInstance().inTutorial() && TutorialManager.isImpTutorial())
		{
			int stage = ImpManager.get().getStage();
			setPosition(TUTOR_POS[stage - 1].x, TUTOR_POS[stage - 1].y);
		}

		// Same id as ImpManager.IMP_MONSTER_ID; its record supplies the ribbon title and the item
		// a hit needs.
		moInfo = MonsterStorage.getMonsterDataById(243);
		ribbon = MapGameObject.walkerSpriteFactory.getDefaultRibbon(Lang.text(moInfo.title));

		// Centres the name ribbon horizontally and places it near the bottom edge of the sprite.
		ribbon.setPosition(getWidth() * 0.5f - ribbon.getWidth() * 0.5f, getHeight() * 0.9f);
		this.attachChild(ribbon);

		Collection<MonsterStageData> stagesData = MonsterStageDataStorage.get().all();
		for (MonsterStageData md : stagesData)
		{
			stages.put(md.orderId, md);
		}
	}
	/**
	 * Called after the buy dialog's purchase; on result 1 it closes the dialog and retries the
	 * hit, which then finds the bought item in checkNeeds.
	 */
	private BuyListCommand.BuyResultNew onBuyArtikul = new BuyListCommand.BuyResultNew()
	{
		@Override
		public void getBuyResult(BuyListCommand.BuyListCommandResult buyResult)
		{
			if(buyResult.result == 1)
			{
				dialog.dismiss();
				hit();
			}
		}
	};

	private BonusItemInfoDialog dialog;

	private BonusItemInfoDialog.OnBuyItemListener onBuy = new BonusItemInfoDialog.OnBuyItemListener()
	{
		@Override
		public boolean onItemBuy(BonusItemInfoDialog dialog, ArtikulData artikul)
		{
			BuyCommandData bcdata = new BuyCommandData(artikul.id, 1, false);
			BuyListCommand buy = new BuyListCommand();
			// Returns true at once; the hit only happens later in onBuyArtikul, once the purchase
			// reports success.
			buy.tryExecuteBuyOneArtikul(LiquidStorage.getCurrentActivity(), bcdata, onBuyArtikul);

			return true;
		}
	};
	/**
	 * During the tutorial the touch is swallowed and never hits, because tutorHit drives the
	 * stages. A tap that hits is swallowed too, so the room beneath does not open; other touches
	 * return false so other areas still get them. An invisible imp ignores touches.
	 */
	@Override
	public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY)
	{
		boolean preventNextTouches = false;

		if(TutorialManager.getInstance().inTutorial())
		{
			preventNextTouches = true;
		}
		else if (isVisible())
			switch (pSceneTouchEvent.getAction())
			{
				case TouchEvent.ACTION_DOWN:
					// Records where the press began so ClickManager can tell a tap from a drag.
					clickManager.updateCurrentParams(pSceneTouchEvent, false);
					break;

				case TouchEvent.ACTION_UP:
					// Only a press released without real movement counts as a hit, so dragging the
					// map across the imp does nothing.
					if (!clickManager.isMoving)
					{
						hit();
						preventNextTouches = true;
					}
					break;

				case TouchEvent.ACTION_MOVE:
					clickManager.checkRealyMove(pSceneTouchEvent);
					break;
			}
		return preventNextTouches;
	}

	/**
	 * Drives the tutorial: grants the bonus of the stage still stored, then either moves to the
	 * given stage and jumps to its tutorial point, or kills the imp when the given stage is zero
	 * or less.
	 */
	public void tutorHit(int stage)
	{
		pause();
		processBonus();

		if (stage > 0)
		{
			ImpManager.get().setStage(stage);
			startNewRun();
		}
		else
			killed();
	}

	private void hit()
	{
		// A hit in progress or a finished kill leaves the sprite paused, so taps are ignored until
		// runTo clears the flag.
		if (paused)
			return;

		pause();
		// Without the needed items the imp walks on; the buy dialog opened by checkNeeds can start
		// the hit again.
		if (!checkNeeds())
		{
			resume();
			return;
		}
		processBonus();

		int stage = ImpManager.get().getStage();
		MonsterStageData msd = stages.get(stage);
		if (msd != null)
		{
			int skillDelAdd = 0;
			UserSkillData skillImpKillChance = UserSkillData.UserSkillStorage.get().itemByUniqueIndex("IMP_KILL_CHANCE");
			if (skillImpKillChance != null)
			{
				skillDelAdd = (int) skillImpKillChance.value;
				Log.d("Imp|hit", "amuletChance=" + skillDelAdd);
			}

			// The stage's delete chance plus any IMP_KILL_CHANCE skill value; with 30 + 10 = 40,
			// rolls 0 to 39 kill and rolls 40 to 100 advance the stage, as the roll includes both
			// ends.
			int chance = msd.delChance + skillDelAdd;
			int roll = MathUtils.random(0, 100);
			Log.d("Imp|hit", "stage="+stage+" chance="+chance+" random="+roll);
			if (chance > roll)
				killed();
			else
				nextStage(stage);
		}
		else
			resume();
	}

	/**
	 * Stores the next stage number and starts a fresh run from the other path; a stage with no
	 * record later makes hit just resume.
	 */
	private void nextStage(int stage)
	{
		ImpManager.get().setStage(stage + 1);
		startNewRun();
	}
	private void killed()
	{
		// Stage 0 is stored at once, so ImpManager treats the imp as gone while the shrink
		// animation still plays.
		ImpManager.get().setStage(0);

		//анимация ухода
		final ScaleModifier sm = new ScaleModifier(0.5f, 1f, 0.01f, new IEntityModifier.IEntityModifierListener()
		{

			@Override
			public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem)
			{}
			@Override
			public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem)
			{
				GameObjectManager.get().getEngine().registerUpdateHandler(new TimerHandler(0.1f, new ITimerCallback()
				{
					@Override
					public void onTimePassed(final TimerHandler pTimerHandler) {
						ImpMonsterSprite.this.clearEntityModifiers();
						ImpMonsterSprite.this.clearUpdateHandlers();
						ImpMonsterSprite.this.detachSelf();
					}
				}));
			}
		});
		// Shrinks the sprite to 1% over half a second, then a 0.1 second timer clears its
		// modifiers and handlers and detaches it; startNewRun restores the scale if ImpManager
		// attaches the same sprite again.
		registerEntityModifier(sm);

		//!сам себе квест апдейтит
		Quest.quest_update_goal("MONSTER_DEL", 243, 1);
		// The kill is reported to the local quest logic, and any quests it finishes are applied
		// through BaseCommand.success.
		HashMap<String, Object> out = new HashMap<String, Object>();
		out.put("fin_quests", Quest.check_quest_fin(0,null));
		BaseCommand.success(out);
	}

	/**
	 * Returns true only when the monster needs a positive count of an item and the inventory holds
	 * enough, in which case that count is removed; when the inventory is short it opens a buy
	 * dialog for the item and returns false.
	 */
	private boolean checkNeeds()
	{
		boolean result = false;
		int artId = moInfo.needArtikulId;
		int artCount = moInfo.needArtikulCnt;

		if (artId > 0 && artCount > 0)
		{
			int countHas = InventoryStorage.getItemCnt(artId);
			if (countHas < artCount) {
				ArtikulData artData = ArtikulStorage.getArtikul(artId);
				//получить постороить диалог с покупкой этого арта
				HashMap<String, Object> buyStorage = new HashMap<String, Object>();
				// Shows the user's own stack of the item in the dialog when there is one.
				InventoryData inviData = InventoryStorage.getItem(artData.id);
				if (null != inviData)
				{
					buyStorage.put("item", inviData);
				}
				buyStorage.put("artikul", artData);
				buyStorage.put("listenerToBuy", onBuy);
				dialog = new BonusItemInfoDialog(LiquidStorage.getActivity(),
						buyStorage);
				DialogManager.getInstance().showDialog(dialog, DialogManager.ShowPolicy.getDefaultTouchPolicy());
			}
			else
			{
				InventoryStorage.fullRemoveArtifact(artId, artCount, 0);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Pays out the current stage's rewards: on the cellar map it uses the cellar bonus, payment
	 * type 3, dropMoneySerebro and the level manager, otherwise the floor bonus, type 1, addMoney
	 * and doAddExp.
	 */
	private void processBonus()
	{
		int stage = ImpManager.get().getStage();
		MonsterStageData msd = stages.get(stage);
		if (msd != null)
		{
			int bonusId;
			if (LiquidStorage.isOnCellarMap())
				bonusId = msd.bonusCellarId;
			else
				bonusId = msd.bonusFloorId;

			//свой БОНУС
			HashMap<String, Object> out = Bonus.bonus_apply(bonusId);
			final InventoryCollection invUpdate = new InventoryCollection(out);
			invUpdate.addToInventory(false);

			int money = msd.money;
			int exp = msd.exp;
			User.user_make_payment(LiquidStorage.isOnCellarMap() ? 3 : 1, money);
			if (LiquidStorage.isOnCellarMap())
			{
				MapDropItemManager.dropMoneySerebro(money, true);
				UserStorage.getLevelManager().addExp(exp);
			}
			else
			{
				MapDropItemManager.addMoney(money, true);
				UserStorage.doAddExp(exp);
			}

			// The drop animations are posted to the UI thread and start from the sprite's position
			// at the moment they run.
			LiquidStorage.getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Point pos = new Point((int)getX(), (int)getY());
					MapDropItemManager.addInvAdded(invUpdate.pAdded, GameObjectManager.get().getCurrentDropLayer(), pos, true, false);
					MapDropItemManager.add(GameObjectManager.get().getCurrentDropLayer(), pos, LiquidStorage.isOnCellarMap() ? 8 : 5, exp, null, true, false);
				}
			});
		}
	}

	private Point[] getMovePath()
	{
		moveOnLeft = !moveOnLeft;

		return !moveOnLeft ? RIGHT_MOVE : LEFT_MOVE;
	}


	/**
	 * In the imp tutorial it only jumps to the stage's fixed point. Otherwise it restores full
	 * scale after a kill's shrink, jumps to the next path's start and walks to its end, and the
	 * finish listener calls this again, so runs repeat without end.
	 */
	public void startNewRun()
	{
		if (TutorialManager.getInstance().inTutorial() && TutorialManager.isImpTutorial())
		{
			int stage = ImpManager.get().getStage();
			setPosition(TUTOR_POS[stage-1].x, TUTOR_POS[stage-1].y);
			return;
		}
		this.setScale(1f);
		Point[] ways = getMovePath();
		this.setPosition(ways[0].x, ways[0].y);
		currentDestination = ways[1];
		runTo(ways[1].x, ways[1].y);
	}

	private void run(final float startX, final float startY, final float endX, final float endY)
	{
		final float duration = MathUtils.distance(startX, endX, startY, endY) / SPEED;

		final IEntityModifier.IEntityModifierListener listener = new IEntityModifier.IEntityModifierListener()
		{
			@Override
			public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pEntity)
			{}
			@Override
			public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pEntity)
			{
				startNewRun();
			}
		};

		MoveModifier mm = new MoveModifier(duration, startX, endX, startY, endY, listener);
		registerEntityModifier(mm);
	}

	/**
	 * Walks from wherever the sprite is now, so resume finishes a paused run with a duration
	 * scaled to the distance left; clearing paused here lets hits through again.
	 */
	private void runTo(float x, float y)
	{
		paused = false;
		final float startX = this.getX();
		final float startY = this.getY();
		final float endX = x;
		final float endY = y;

		final float duration = MathUtils.distance(startX, startY, endX, endY) / SPEED;

        final IEntityModifier.IEntityModifierListener listener = new IEntityModifier.IEntityModifierListener()
		{
            @Override
            public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pEntity) {}
            @Override
            public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pEntity)
			{
				startNewRun();
            }
        };

		MoveModifier mm = new MoveModifier(duration, startX, endX, startY, endY, listener);
		registerEntityModifier(mm);
	}

	/**
	 * Removing the move modifier freezes the sprite where it stands without firing its finish
	 * listener, so no new run starts until resume or startNewRun.
	 */
	public void pause()
	{
		clearEntityModifiers();
		paused = true;
	}
	/**
	 * Needs a prior walking run, since currentDestination stays null until startNewRun sets it
	 * outside the tutorial.
	 */
	public void resume()
	{
		runTo(currentDestination.x, currentDestination.y);
	}

	/**
	 * Centre in the parent's coordinates, since getX and getY give the top-left corner.
	 */
	public float getCenterX() {
        return getX()+getWidth()*0.5f;
    }
    public float getCenterY() {
        return getY()+getHeight()*0.5f;
    }
}
