/*
 * Loads localized strings from XML assets into one static map and answers lookups by id. The first
 * init sets the legacy code, loads the file for the device language (English when that language is
 * not bundled), then fills the coin and gem label lists from the loaded map. Later init calls skip
 * all loading and only repeat the post-init notice when asked. load reads a root file and then
 * every file named by its part tags.
 */
package com.elravo.mmandroid.data;

import android.content.Context;
import android.util.Log;

import com.elravo.mmandroid.Version;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Lang implements IStorages {
	/**
	 * Ids longer than this are cut to this many characters by text.
	 */
	private static final int ID_LENGTH = 32;

	public static ArrayList<String> coinsTextArray = new ArrayList<String>();
	public static ArrayList<String> gemsTextArray = new ArrayList<String>();

    /**
     * Filled only by load; nothing clears it, so a later update adds to the existing entries, and
     * an id read again overwrites its earlier text.
     */
    private static HashMap<String, String> langMap = new HashMap<String, String>();
    
    @Deprecated
    public static int code = 2;

    /**
     * Keeps loading and list filling to one run; a second full run would append duplicate coin and
     * gem labels.
     */
    private static boolean inited = false;

	@Override
    public void init() throws Exception {
        init(true, LiquidStorage.getCurrentActivity());
    }

    /**
     * Works as a queue: each part path found is appended and parsed after the current file, so
     * nested parts load breadth-first. An XML or IO error ends the whole walk and is only logged,
     * while entries already read stay in the map.
     */
    private static void load(Context ctx, String path) {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setValidating(false);
			LinkedList<String> xmls = new LinkedList<String>();
			xmls.addLast(path);
			while (xmls.size() > 0) {
				XmlPullParser myxml = factory.newPullParser();
				InputStream raw = ctx.getApplicationContext().getAssets().open(xmls.poll());
				try {
				myxml.setInput(raw, null);
				int eventType = myxml.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {
						if (myxml.getName().equals("lang")) {
							String nm = myxml.getAttributeValue(null, "id");
							String txt = myxml.getAttributeValue(null, "text");
							// A lang tag with an empty id or empty text adds nothing.
							if (nm.length() > 0 && txt.length() > 0)
								langMap.put(nm, txt);
						} else
							if (eventType == XmlPullParser.START_TAG && myxml.getName().equals("part")) {
								xmls.addLast(myxml.getAttributeValue(null, "path"));
							}
	
					}
					eventType = myxml.next();
				}
				} finally {
					raw.close();
				}
			}
		} catch (XmlPullParserException e) {
			Log.e("Lang", "Error reading lang: " + e.getMessage());
		} catch (IOException e) {
			Log.e("Lang", "Error reading lang: " + e.getMessage());
		}
        
    }

    public static void update(Context context) {
        String locale = Locale.getDefault().getLanguage();
        String fileName = "lang_" + locale + ".xml";
        // For example, a device language of "de" that is not in the bundled set loads lang_en.xml
        // instead of lang_de.xml.
        if (isBundled(locale)) {
            load(context, fileName);
        } else {
            load(context, "lang_en.xml");
        }
    }

    public void init(boolean postInit, Context ctx) throws Exception {
        if (inited) {
            if (postInit) {
                StorageManager.postInitFrom(this);
            }
            return;
        }

        inited = true;
        Log.d("Lang", "Locale = " + Locale.getDefault().getLanguage());
        // Russian gives 1, every other language gives 2.
        if (Locale.getDefault().getLanguage().equals("ru"))
            code = 1;
        else
            code = 2;
        
        update(ctx);
        
        // Runs after update so the keys resolve against the loaded map; a key with no entry puts
        // the key itself into the list.
        gemsTextArray.add(Lang.text("bank.gems1"));
        gemsTextArray.add(Lang.text("bank.gems5"));
        gemsTextArray.add(Lang.text("bank.gems2"));
        coinsTextArray.add(Lang.text("bank.coins1"));
        coinsTextArray.add(Lang.text("bank.coins5"));
        coinsTextArray.add(Lang.text("bank.coins2"));
        
        Log.d("Lang", "inited");

        if (postInit) {
            StorageManager.postInitFrom(this);
        }
    }

    public static String text(String id) 
    {
    	// A null id yields the four-letter string "null", never null.
    	if( id == null )
    		return "null";
    	
        //If text id is too big let's crop it
        String id_to_check = id;
    	if (id.length() > ID_LENGTH) id = id.substring(0, ID_LENGTH);
    	if (id.length() > ID_LENGTH) id_to_check = id.substring(0, ID_LENGTH);

        String ret = langMap.get(id_to_check);

        // On a miss the caller gets the id back as the text, cut to 32 characters when it was
        // longer.
        if(ret == null)
        {
            ret = id;
        }

        return ret;
    }
    
    public static String getLocale()
    {
    	return Locale.getDefault().getLanguage();
    }
    
    public static boolean isBundled(String locale) {
    	Log.d("Lang", locale);
    	return Version.BUNDLED_LANGUAGES.contains(locale);
	}
}
