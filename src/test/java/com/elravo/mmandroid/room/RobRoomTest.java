package com.elravo.mmandroid.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.RoomButton;
import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.components.NeedMoneyWindow;
import com.elravo.mmandroid.components.OpenRoomWindow;
import com.elravo.mmandroid.components.RobRoomWindow;
import com.elravo.mmandroid.components.roomui.QuestPanelIcon;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.data.UserRoomData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.UserRoomStorage;
import com.elravo.mmandroid.dataex.UserSkillData;
import com.elravo.mmandroid.managers.contextsale.ContextSaleWindow;
import com.elravo.mmandroid.progress.ProgressSteps;
import com.elravo.mmandroid.social.ConfirmWindow;
import com.elravo.mmandroid.social.SocialPostJobsTest;
import com.elravo.mmandroid.testutil.Host;
import com.elravo.mmandroid.world.WorldSteps;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
public class RobRoomTest {

	private final Host host = new Host();

	@Before
	public void setUp() throws Exception {
		RoomPlayTest.startPastTutorial(host);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
	public void robbingTheRoomFromItsCardCountsItCompletedWithoutPlaying() throws Exception {
		int count = RoomDataStorage.getUserRoom(1).totalCount;
		int energy = UserStorage.getEnergy();
		// the living room's rob asks its 10 coins: with 9 it opens the money window and takes nothing
		UserStorage.doAddMoney(1, 9);
		Dialog confirm = confirmTheRob(host, 1);
		assertEquals("Search it at once for 10 coins?", ((TextView) confirm.findViewById(R.id.text_message)).getText().toString());
		WorldSteps.touchAtCentre(host, confirm, confirm.findViewById(R.id.bttn_blue));
		Dialog need = ShadowDialog.getLatestDialog();
		assertTrue(need instanceof NeedMoneyWindow && need.isShowing());
		assertEquals("Not enough money", ((TextView) need.findViewById(R.id.message_text_title)).getText().toString());
		assertEquals(9, UserStorage.getMoney());
		assertEquals(9, SocialPostJobsTest.stored("money"));
		assertEquals(count, RoomDataStorage.getUserRoom(1).totalCount);
		assertEquals(energy, UserStorage.getEnergy());
		WorldSteps.touchAtCentre(host, need, need.findViewById(R.id.bttn_cancel));
		// with 50 the rob takes its 10; the coins it pays, shown in its window, wait in the database until they drop on the map
		UserStorage.doAddMoney(1, 41);
		// the rob, in the Silhouette mode whose share it pays, raises the room's mastery: its progress stands one round short
		UserRoomData userRoom = RoomDataStorage.getUserRoom(1);
		userRoom.count = (int) Math.ceil(100.0 / userRoom.getMasterLevelData().percentPerExec) - 1;
		userRoom._nextModeId = 2;
		UserRoomStorage.get().save(userRoom);
		int exp = UserStorage.getExp();
		Dialog window = robTheRoom(host, 1);
		assertTrue(window instanceof RobRoomWindow);
		assertEquals(count + 1, RoomDataStorage.getUserRoom(1).totalCount);
		assertTrue(UserStorage.getEnergy() < energy);
		assertEquals(40, UserStorage.getMoney());
		assertEquals("40", ((TextView) host.current.findViewById(R.id.money)).getText().toString());
		assertEquals(40 + Integer.parseInt(((TextView) window.findViewById(R.id.user_reward_coins_val)).getText().toString()), SocialPostJobsTest.stored("money"));
		// so does the experience it paid at the level it was played at, with its mode's share
		assertEquals(1, RoomDataStorage.getUserRoom(1).masterLevel);
		assertEquals(exp, UserStorage.getExp());
		assertEquals(exp + Integer.parseInt(((TextView) window.findViewById(R.id.user_reward_exp_val)).getText().toString()), UserSkillData.UserSkillStorage.get().getSkillValue("EXP"));
		assertEquals(null, com.elravo.mmandroid.game.GameObjectManager.get().getRoomGameObj());
	}

	/** The room touched on its map and robbed from its card, confirmed: the rob's window. */
	public static Dialog robTheRoom(Host host, int roomId) throws Exception {
		Dialog confirm = confirmTheRob(host, roomId);
		WorldSteps.touchAtCentre(host, confirm, confirm.findViewById(R.id.bttn_blue));
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return ShadowDialog.getLatestDialog() instanceof RobRoomWindow && ShadowDialog.getLatestDialog().isShowing();
			}
		}, 20000);
		return ShadowDialog.getLatestDialog();
	}

	/** The room touched on its map and robbed from its card: the window that asks its price. */
	static Dialog confirmTheRob(Host host, int roomId) throws Exception {
		RoomButton button = null;
		for (RoomButton rb : RoomButton.roomButtons) {
			if (rb.rd.id == roomId) button = rb;
		}
		float[] at = RoomPlayTest.inside(button.shape);
		RoomPlayTest.touch(button.shape, at[0], at[1]);
		host.settle(300);
		// from level 6 a card may come with an offer of a hint tool, drawn at random (ContextSaleManager): Back closes it
		if (ShadowDialog.getLatestDialog() instanceof ContextSaleWindow) {
			WorldSteps.back(host, ShadowDialog.getLatestDialog());
		}
		Dialog card = WorldSteps.awaitShown(host, OpenRoomWindow.class);
		assertTrue(card != null);
		// the room may be robbed (its flags) for its price: the card's cancel button asks to confirm
		WorldSteps.touchAtCentre(host, card, card.findViewById(R.id.cancel_bttn));
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm instanceof ConfirmWindow);
		return confirm;
	}

	// the Wine cellar robbed from its card, its window closed: the cellar map's quest column lists the cellar's quests
	@Test
	@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
	public void closingACellarRobListsTheCellarsQuests() throws Exception {
		ProgressSteps.enterTheCellar(host);
		// the cellar's quest, which the Wine cellar ends, in hand
		Quest.user_quest_create(Quest.quest_get(5));
		Dialog rob = robTheRoom(host, 24);
		WorldSteps.touchAtCentre(host, rob, rob.findViewById(R.id.cancel_bttn));
		final ViewGroup quests = (ViewGroup) host.current.findViewById(R.id.quest_holder);
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return questIds(quests).contains(5);
			}
		}, 5000);
		assertEquals(host.describe(), Arrays.asList(5), questIds(quests));
	}

	/** The quests the column's icons stand for, top to bottom. */
	private static List<Integer> questIds(ViewGroup quests) {
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < quests.getChildCount(); i++) {
			Object tag = quests.getChildAt(i).findViewById(R.id.questIcon).getTag();
			if (tag instanceof QuestPanelIcon) ids.add(((QuestPanelIcon) tag)._userQuestData.questId);
		}
		return ids;
	}
}
