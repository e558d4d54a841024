package com.elravo.mmandroid.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.components.QuestInfoWindow;
import com.elravo.mmandroid.components.roomui.QuestPanelIcon;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.dataex.QuestGoalData;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.social.twitter.TwitterConnector;
import com.elravo.mmandroid.testutil.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SocialQuestsTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/** The first view under this one that passes the test. */
	private static View find(View view, Class<?> tag, int questId) {
		Object t = view.getTag();
		if (tag.isInstance(t) && (questId == 0 || ((QuestPanelIcon) t)._userQuestData.questId == questId)) {
			return view;
		}
		if (view instanceof WebView && tag == WebView.class) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), tag, questId);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The quest's icon on the quest panel, tapped: its window. */
	private QuestInfoWindow open(int questId) throws Exception {
		find(host.current.getWindow().getDecorView(), QuestPanelIcon.class, questId).performClick();
		host.settle(300);
		Dialog window = ProgressSteps.top();
		assertTrue(window instanceof QuestInfoWindow);
		return (QuestInfoWindow) window;
	}

	/** OK in the finished quest's window, and the drops picked up until that many coins came (or 5 s passed): the coins it gave. */
	private int takeTheReward(QuestInfoWindow window, int questId, int coins) throws Exception {
		int money = UserStorage.getMoney();
		window.findViewById(R.id.ok_button).performClick();
		for (int spent = 0; spent < 5000 && UserStorage.getMoney() - money < coins; spent += 300) {
			host.settle(300);
			MapDropItemManager.takeAllDrop();
		}
		host.settle(300);
		assertEquals(Quest.QUEST_STATUS_FIN, Quest.user_quest_get(questId).status);
		return UserStorage.getMoney() - money;
	}

	// the Facebook quest skipped for diamonds and the Twitter quest signed in each give their reward
	@Test
	public void theSocialQuestsSkippedOrSignedInGiveTheirRewards() throws Exception {
		ProgressSteps.startPastTutorial(host);
		UserStorage.setLevel(4);
		UserStorage.setRealMoney(10);
		Quest.check_quest_start();
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_USER_QUESTS);
		host.settle(300);

		QuestInfoWindow facebook = open(1619);
		find(facebook.getWindow().getDecorView(), QuestGoalData.class, 0).performClick();
		host.settle(300);
		assertEquals(8, UserStorage.getRealMoney());
		assertEquals(100, takeTheReward(facebook, 1619, 100));

		QuestInfoWindow twitter = open(1620);
		twitter.findViewById(R.id.authorize_fb_tw).performClick();
		Dialog login = null;
		for (int spent = 0; spent < 3000 && (!(login = ShadowDialog.getLatestDialog()).isShowing() || login == twitter); spent += 50)
			host.settle(50);
		WebView page = (WebView) find(login.getWindow().getDecorView(), WebView.class, 0);
		assertNotNull(page);
		// the player allows the game on Twitter's page, which sends the browser back to the game
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, TwitterConnector.CALLBACK_URL + "?oauth_token=t&oauth_verifier=v");
		for (int spent = 0; spent < 3000 && Quest.user_quest_get(1620).status == Quest.QUEST_STATUS_START; spent += 50)
			host.settle(50);
		// OK also posts the finished quest on Twitter, now signed in, and the server pays the day's post bonus (100 coins)
		// beside the quest's own 100
		assertEquals(200, takeTheReward(twitter, 1620, 200));
	}
}
