/*
 * Builds a table of monster icon and track sprite references from XML files, keyed by animation.
 * load() lists the data directory in the app's assets and parses each file not yet parsed. Each
 * file is opened from assets, or from the content directory if the asset cannot be opened. get()
 * then answers lookups from the table, which parsing fills as a side effect.
 */
package com.elravo.mmandroid.monsters;

import android.content.Context;

import com.elravo.mmandroid.dlc.ContentManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.anddev.andengine.util.StreamUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MonsterXmlDataManager {

	public static final String MONSTER_DATA_PATH = "gfx/monsters/data";
	private Map<String, MonsterXmlData> monsters = new HashMap<String, MonsterXmlData>();
	/**
	 * Names of files parsed to the end; a file that fails mid-parse is not added, is parsed again
	 * on the next load(), and keeps any records it already stored.
	 */
	private Set<String> loaded = new HashSet<String>();
	private Context context;

	public MonsterXmlDataManager(Context context) {
		this.context = context;
	}

	public MonsterXmlData get(String animation) {
		// An unknown animation gets a new record of empty strings, which is not stored in the
		// table.
		return monsters.containsKey(animation) ?
			monsters.get(animation)
		  : new MonsterXmlData();
	}

	private InputStream getInputStream(String filePath) throws FileNotFoundException {
		InputStream xmlStream;
		try {
			// Asset paths are tried first; on IOException the same relative path is resolved under
			// the content asset directory, and a missing file there surfaces as
			// FileNotFoundException.
			xmlStream = context.getAssets().open(
					MONSTER_DATA_PATH + File.separator + filePath);
		} catch (IOException e) {
			File xmlFile = new File(ContentManager.getAssetDir(context)
					+ MONSTER_DATA_PATH + File.separator + filePath);
			xmlStream = new FileInputStream(xmlFile);
		}
		return xmlStream;
	}

	private void parseXML(String filePath) {
		InputStream rawData = null;
		try {
			rawData = getInputStream(filePath);

			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			// A null encoding lets the parser detect it from the stream.
			parser.setInput(rawData, null);

			int eventType = parser.getEventType();
			MonsterXmlData monster = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String namespace = null;
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						String tag = parser.getName();
						// Tag names match case-insensitively. A monster tag starts a new current
						// record keyed by its animation attribute; a later monster with the same
						// animation replaces the earlier entry.
						if (tag.equalsIgnoreCase("monster")) {
							monster = new MonsterXmlData();
							monsters.put(parser.getAttributeValue(namespace, "animation"), monster);
						} else {
							// icon and track tags fill the monster record opened last, and any
							// that come before the first monster tag are ignored. A missing
							// attribute comes back null from getAttributeValue and overwrites the
							// empty default.
							if (monster != null) {
								if (tag.equalsIgnoreCase("icon")) {
									monster.iconId = parser.getAttributeValue(namespace, "id");
									monster.iconSpritesheet = parser.getAttributeValue(namespace, "spritesheet");
								}
								if (tag.equalsIgnoreCase("track")) {
									monster.trackId = parser.getAttributeValue(namespace, "id");
									monster.trackSpritesheet = parser.getAttributeValue(namespace, "spritesheet");
								}
							}
						}
						break;
				}
				eventType = parser.next();
			}
			loaded.add(filePath);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closes the stream both on success and after parse or read errors.
			StreamUtils.close(rawData);
		}

	}

	private void loadList(String[] xmlFiles) {
		if (xmlFiles != null) {
			for (int i = 0; i < xmlFiles.length; i++) {
				if (!loaded.contains(xmlFiles[i])) {
					parseXML(xmlFiles[i]);
				}
			}
		}
	}

	public void load() {
		String[] xmlFiles;
		try {
			// The file list comes from the assets directory only; an IOException here is printed
			// and nothing is parsed.
			xmlFiles = context.getAssets().list(MONSTER_DATA_PATH);
			loadList(xmlFiles);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public class MonsterXmlData {
		public String iconId = "";
		public String trackId = "";
		public String trackSpritesheet = "";
		public String iconSpritesheet = "";
		public String ribbonId = "";
		public String ribbonSpritesheet = "";
	}
}
