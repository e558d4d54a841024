package com.elravo.mmandroid.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.elravo.mmandroid.progress.ProgressSteps.*;

import android.app.Dialog;
import android.view.View;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.components.FinishRoomWindow;
import com.elravo.mmandroid.components.OpenRoomWindow;
import com.elravo.mmandroid.components.QuestInfoWindow;
import com.elravo.mmandroid.components.UnlockRoomWindow;
import com.elravo.mmandroid.components.tutorial.TutorBackground;
import com.elravo.mmandroid.components.tutorial.TutorHoleView;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.game.RoomGameObject;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.room.RoomPlayTest;
import com.elravo.mmandroid.social.ConfirmWindow;
import com.elravo.mmandroid.testutil.Host;
import com.elravo.mmandroid.world.WorldSteps;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CellarTutorialTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	// access to the cellar bought in the elevator by a player who got "The cellar door" (1645) at
	// level 7 starts the cellar tutorial, which leads the player through the quest it starts, the round in the garage
	// and that quest's end to its own end
	@Test
	public void theBoughtCellarLeadsThroughItsTutorialToTheEnd() throws Exception {
		ProgressSteps.startPastTutorial(host);
		// the yard's tutorial, which the level-up window starts from level 5, passed as the game stores it
		LiquidStorage.setTutorOutdoorStatus(-1);
		// a round in the living room, with experience from the server to just short of level 7 (1200) on the way: the
		// round's own experience brings level 7, and its quest check gives "The cellar door"
		RoomGameObject room = RoomPlayTest.enterRoom(host, 1);
		UserStorage.doAddExp(1199 - UserStorage.getExp());
		host.settle(1000);
		RoomPlayTest.findAllItems(host, room);
		host.settle(3000);
		assertEquals(7, UserStorage.getLevel());
		assertEquals(Quest.QUEST_STATUS_START, Quest.user_quest_get(1645).status);
		closeWindows();
		UserStorage.setRealMoney(60);
		host.current.findViewById(R.id.elevator_button_main).performClick();
		host.current.findViewById(R.id.elevator_button2).performClick();
		host.settle(500);
		// "Unlock", then the purchase confirmed
		awaitWindow(host, ConfirmWindow.class).findViewById(R.id.bttn_red).performClick();
		host.settle(500);
		awaitWindow(host, ConfirmWindow.class).findViewById(R.id.bttn_blue).performClick();
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return LiquidStorage.isOnCellarMap();
			}
		}, 20000);
		assertEquals(10, UserStorage.getRealMoney());
		assertEquals(Quest.QUEST_STATUS_START, Quest.user_quest_get(1671).status);

		// the cellar's welcome, and the quest it starts, from its icon
		awaitStep(host, 1);
		touch(overlay().findViewById(R.id.tutor_bubble_button));
		awaitStep(host, 2);
		touch(find(overlay(), TutorHoleView.class));
		assertEquals(1671, awaitWindow(host, QuestInfoWindow.class)._questData.id.intValue());
		awaitStep(host, 3);
		touch(find(overlay(), TutorHoleView.class));

		// the garage, opened and explored
		awaitStep(host, 4);
		touch(find(overlay(), TutorHoleView.class));
		awaitWindow(host, UnlockRoomWindow.class);
		awaitStep(host, 5);
		touch(find(overlay(), TutorHoleView.class));
		awaitStep(host, 6);
		touch(find(overlay(), TutorHoleView.class));
		awaitWindow(host, OpenRoomWindow.class);
		awaitStep(host, 7);
		touch(find(overlay(), TutorHoleView.class));

		// in the garage: the compass, then the items to find
		awaitStep(host, 8);
		touch(find(overlay(), TutorHoleView.class));
		awaitStep(host, 9);
		touch(find(overlay(), TutorBackground.class));
		findTheOtherItems(host);

		// the round's reward, then the quest the round finished, each carrying its step
		awaitWindow(host, FinishRoomWindow.class);
		awaitStep(host, 10);
		touch(find(overlay(), TutorHoleView.class));
		QuestInfoWindow done = awaitWindow(host, QuestInfoWindow.class);
		assertEquals(1671, done._questData.id.intValue());
		awaitStep(host, 11);
		touch(find(overlay(), TutorHoleView.class));

		awaitStep(host, 12);
		assertEquals(Quest.QUEST_STATUS_FIN, Quest.user_quest_get(1671).status);
		touch(overlay().findViewById(R.id.tutor_bubble_button));
		host.settle(500);
		assertEquals(-1, LiquidStorage.getTutorCellarStatus());

		// the quest the tutorial's quest starts, done in the wine cellar, shows its end back on the cellar map
		assertEquals(Quest.QUEST_STATUS_START, Quest.user_quest_get(5).status);
		closeWindows();
		RoomPlayTest.findAllItems(host, RoomPlayTest.enterRoom(host, 24));
		awaitWindow(host, FinishRoomWindow.class).findViewById(R.id.cancel_bttn).performClick();
		// "The cellar door", which the purchase gave again, ends with this room too; quest 5's window waits behind
		// its window, as the house's quests' do
		assertEquals(1645, awaitWindow(host, QuestInfoWindow.class)._questData.id.intValue());
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return DialogManager.getInstance().isQuestAlreadyInQueue(5);
			}
		}, 5000);
		assertTrue(DialogManager.getInstance().isQuestAlreadyInQueue(5));
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
		host.settle(1000);
		QuestInfoWindow cellar = awaitWindow(host, QuestInfoWindow.class);
		assertEquals(5, cellar._questData.id.intValue());
		assertTrue(LiquidStorage.isOnCellarMap());
		String shown = host.describe();
		assertTrue(shown, shown.contains("money: Silver\n  money_add: 30\n  experience: Enlightenment\n  experience_add: 100"));

		// its Take pays the 30 silver its window shows once; the coins, silver and experience the
		// quests and rounds paid on the way are the ones kept, the same after a restart
		long silver = UserStorage.getMoneyManager().getSerebro() + 30;
		WorldSteps.touchAtCentre(host, cellar, cellar.findViewById(R.id.ok_button));
		MapDropItemManager.takeAllDrop();
		assertEquals(silver, UserStorage.getMoneyManager().getSerebro());
		int money = UserStorage.getMoney();
		int exp = UserStorage.getExp();
		RoomPlayTest.restart(host);
		assertEquals(money, UserStorage.getMoney());
		assertEquals(exp, UserStorage.getExp());
		assertEquals(silver, UserStorage.getMoneyManager().getSerebro());
	}

	/** Closes the windows over the map one by one, each by its own control, until none comes for a while. */
	private void closeWindows() throws Exception {
		for (int quiet = 0, i = 0; quiet < 3 && i < 30; i++) {
			host.settle(1000);
			quiet++;
			for (Dialog window : ShadowDialog.getShownDialogs()) {
				View close = null;
				for (int id : new int[] { R.id.bttn_close, R.id.btn_share, R.id.ok_button, R.id.cancel_bttn }) {
					if (window.findViewById(id) != null && window.findViewById(id).isShown()) close = window.findViewById(id);
				}
				if (window.isShowing()) {
					quiet = 0;
					close.performClick();
				}
			}
		}
	}
}
