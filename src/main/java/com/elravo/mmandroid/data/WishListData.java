/*
 * Keeps the user's wish list of at most five item ids as a shared singleton. It is built from a
 * comma-separated string, and add, remove and removeByPos each call save only when the list
 * changes. save writes the joined string into the user record, sends a short info update and
 * dispatches UPDATE_WISH_LIST.
 */
package com.elravo.mmandroid.data;

import android.content.ContentValues;
import android.util.Log;

import com.elravo.mmandroid.commands.serverlogic.User;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.net.UserInfoDumper;

import java.util.ArrayList;

public class WishListData {

    private static WishListData _instance = null;

    public static WishListData getInstance() {
        return _instance;
    }

    private int LENGTH = 5;
    public ArrayList<Integer> artikulIds = new ArrayList<Integer>();

    public WishListData(String wishlist) {
        // The most recently built list replaces any earlier one as the shared instance.
        _instance = this;
        unpack(wishlist);
    }

    private void unpack(String wishlist) {
        try {
            // Empty tokens are skipped and ids that cannot be wished are dropped, and only the
            // first five accepted ids are kept. A non-numeric token stops parsing with a log
            // entry, so "4,,abc,7" keeps only 4.
            for (String s : wishlist.split(",")) {
                if (s.length() > 0) {
                    int artId = Integer.parseInt(s);
                    if (canWishArtikul(artId)) {
                        if (artikulIds.size() < LENGTH) {
                            artikulIds.add(artId);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("WishList.unpack", "Error unpacking wish list: " + ex.toString());
        }
    }

    public boolean canWishArtikul(int artikulId) {
        if (artikulId < 1) {
            return false;
        }

        ArtikulData art = ArtikulStorage.getArtikul(artikulId);
        // An unknown item, or one whose gift type is 8 (marked NO_DROP), cannot be wished; an item
        // in a set also needs that set to be known.
        if (art == null || art.getGiftType() == 8/*NO_DROP*/) {
            return false;
        }

        return art.setId == 0 || SetStorage.getSet(art.setId) != null;
    }

    /**
     * Ignores 0 and ids already present, and does not check canWishArtikul. When the list is full
     * the last slot is overwritten, so adding 9 to [1,2,3,4,5] gives [1,2,3,4,9].
     */
    public void add(int artikulId) {
        if (artikulId == 0) {
            return;
        }
        for (int i = 0; i < artikulIds.size(); i++) {
            if (artikulId == artikulIds.get(i)) {
                return;
            }
        }
        if (artikulIds.size() >= LENGTH) {
            artikulIds.set(LENGTH - 1, artikulId);
        } else {
            artikulIds.add(artikulId);
        }
        save();
    }

    public void remove(int artikulId) {
        if (artikulIds.contains((Integer) artikulId)) {
            // Passing an Integer object removes by value; a plain int would pick the
            // List.remove(int index) overload.
            artikulIds.remove(new Integer(artikulId));
            save();
        }
    }

    public void removeByPos(int pos) {
        // Positions at or past the end are ignored and nothing is saved.
        if (artikulIds.size() > pos) {
            artikulIds.remove(pos);
            save();
        }
    }

    public boolean inWishes(int artikulId) {
        for (Integer artId : artikulIds) {
            if (artId == artikulId) {
                return true;
            }
        }
        return false;
    }

    public void save() {
        String vls = "";
        // Joins ids with commas and no trailing separator, so [4,7] is saved as "4,7".
        for (Integer i : artikulIds) {
            vls += (vls.length() > 0 ? "," : "") + i.toString();
        }

        ContentValues cv = new ContentValues();
        cv.put("wishlist", vls);
        User.user_save(cv);

        UserInfoDumper.sendShortInfo(true, false);
        GameEvents.dispatchEvent(GameEvents.Events.UPDATE_WISH_LIST);
    }
}
