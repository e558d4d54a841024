package com.elravo.mmandroid.social.facebook.opengraph;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.Version;
import com.elravo.mmandroid.data.LiquidStorage;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Open Graph stories: the player increased a level or completed a quest. Each object is a page on
 * the game's Facebook host.
 */
public class OpenGraphManager {

	/**
	 * For example ("level", "12") gives http://fb.game.example/opengraph/level.php?value=12.
	 */
	public static String getURL(String object, String value) {
		try {
			return Version.URL_FB_HOST + "/opengraph/" + object + ".php?value=" + URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public static void postIncreaseLevel(String level) {
		publish("increase", "level", level);
	}

	public static void postCompleteQuest(String quest) {
		publish("complete", "quest", quest);
	}

	private static void publish(String action, String object, String value) {
		MapActivity activity = LiquidStorage.getMapActivity();
		if (activity != null && activity.facebook != null) {
			activity.facebook.publishOpenGraph(action, object, value);
		}
	}
}
