/*
 * Signs in to Twitter from the tutorial-end share window and tweets, expecting 100 more coins in
 * the user database. The return from the sign-in is simulated by handing the page's client a
 * callback URL with a token and a verifier, after which a new connector must report the player
 * signed in. The other social tests read the stored helper too.
 */
package com.elravo.mmandroid.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.serverlogic.User;
import com.elravo.mmandroid.db.DataBaseHelper_v2;
import com.elravo.mmandroid.social.twitter.TwitterConnector;
import com.elravo.mmandroid.testutil.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SocialPostJobsTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/** The tutorial-end share window signs in to Twitter through its login page, tweets, and the game gives the post bonus. */
	@Test
	public void aTweetFromTheShareWindowGivesThePostBonus() throws Exception {
		Activity map = GiftsJobsTest.startPastTutorial(host);
		new SocialPost(map).postTutorPassed();
		host.settle(200);
		Dialog share = ShadowDialog.getLatestDialog();
		assertTrue(share instanceof SocialNetPostWindow);

		share.findViewById(R.id.btn_twitter).performClick();
		Dialog login = null;
		// Re-reads the latest dialog on each pass and stops once one other than the share window
		// is showing, or after 3000 ms.
		for (int spent = 0; spent < 3000 && (!(login = ShadowDialog.getLatestDialog()).isShowing() || login == share); spent += 50)
			host.settle(50);
		WebView page = findWebView(login);
		// Before the return is simulated, the page has loaded a URL that carries an oauth token.
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("oauth_token="));
		// the player allows the game on Twitter's page, which sends the browser back to the game
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, TwitterConnector.CALLBACK_URL + "?oauth_token=t&oauth_verifier=v");
		for (int spent = 0; spent < 3000 && !new TwitterConnector(map).isAuthenticated(); spent += 50)
			host.settle(50);
		assertTrue(new TwitterConnector(map).isAuthenticated());

		((CheckBox) share.findViewById(R.id.img_check_facebook)).setChecked(false);
		((CheckBox) share.findViewById(R.id.img_check_vk)).setChecked(false);
		((CheckBox) share.findViewById(R.id.img_check_twitter)).setChecked(true);
		int money = stored("money");
		share.findViewById(R.id.bttn_red).performClick();
		for (int spent = 0; spent < 3000 && stored("money") == money; spent += 50)
			host.settle(50);
		assertEquals("the post bonus is paid in coins", money + 100, stored("money"));
	}

	/** A money column of the player as the user database holds it (a bonus drops on the map until picked up). */
	public static int stored(String column) {
		// The column name is spliced into the query as given and no row is filtered out, so the
		// value comes from the first row of the users table.
		Cursor c = DataBaseHelper_v2.userDatabase().getReadableDatabase().rawQuery("SELECT " + column + " FROM " + User.TABLE_USERS, null);
		try {
			c.moveToFirst();
			return c.getInt(0);
		} finally {
			// Both the cursor and the user database are closed on every read, even when getInt
			// throws, so repeated polling leaves nothing open.
			c.close();
			DataBaseHelper_v2.closeUserDb();
		}
	}

	private static WebView findWebView(Dialog dialog) {
		return findWebView(dialog.getWindow().getDecorView());
	}

	/**
	 * Searches the view tree depth-first, children in order, and returns the first WebView found,
	 * or null when there is none.
	 */
	private static WebView findWebView(android.view.View view) {
		if (view instanceof WebView)
			return (WebView) view;
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				WebView found = findWebView(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}
}
