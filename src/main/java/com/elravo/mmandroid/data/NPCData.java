/*
 * Reads non-player character rows from the "npcs" table, each holding an id, a title and two
 * picture names. The nested storage loads them and records its latest instance for getInstance.
 */
package com.elravo.mmandroid.data;

import com.elravo.mmandroid.dataex.AbstractDatas;
import com.elravo.mmandroid.dataex.AbstractIntKeyStorage;
import com.elravo.mmandroid.dataex.NodeCursor;

public class NPCData extends AbstractDatas.IntKeyStorageData {

    public int id;

    public String title;

    public String picture;

    public String wallPostPicture;

    public NPCData(NodeCursor c) {
        id = c.getInt("id");
        title = c.getString("title");
        picture = c.getString("picture");
        wallPostPicture = c.getString("wall_post_picture");
    }

    /**
     * The first argument of replaceAll is a regular expression, so the dot matches any character.
     * For example, "boss.swf" becomes "gfx/images/data/npc/boss.png".
     */
    public String getFullFileName() {
        return "gfx/images/data/npc/" + picture.replaceAll(".swf", ".png");
    }

    /**
     * An empty name is returned as empty, and any other value is returned unchanged, with no
     * folder prefix.
     */
    public String getFullWallFilename() {
        if (wallPostPicture.equals(""))
            return "";
        return "" + wallPostPicture;
    }

    public static class NPCDataStorage extends AbstractIntKeyStorage<NPCData> {

        private static NPCDataStorage instance;

        public static NPCDataStorage getInstance() {
            return instance;
        }

        /**
         * Each construction replaces the instance returned by getInstance, which stays null until
         * the first one is built.
         */
        public NPCDataStorage() {
            super("npcs");
            instance = this;
        }

        @Override
        protected NPCData fillData(NodeCursor cursor) throws Exception {
            return new NPCData(cursor);
        }
    }

}
