package com.elravo.mmandroid.data;

import android.database.Cursor;

/**
 * A received gift: artikul, sender, arrival time, type, and one of the three STATE constants. It
 * is built from values or a database row. The cursor constructor leaves type at 0 and state at
 * STATE_NORMAL.
 */
public class GiftData {
    /** Обычный подарок */
    public static final int STATE_NORMAL = 0;
    /** Взятый подарок */
    public static final int STATE_TOOK  = 1;
    /** Возвращенный подарок */
    public static final int STATE_SEND_BACK  = 2;
    

    public int id;
    public int artikulId;
    public int cnt;
    public int fromUserId;
    public boolean isRemoveMessage = false;
    public int state = STATE_NORMAL;
    public int type = 0;
    /** время поступления подарка */
    public long cTime;
    
    public GiftData(int i_id, int i_artikul_id, int i_from_user_id, long i_cTime, int i_type) {
        id = i_id;
        artikulId = i_artikul_id;
        fromUserId = i_from_user_id;
        cTime = i_cTime;
        // Both constructors set cnt to 1, since neither source carries a count.
        cnt = 1;
        type = i_type;
    }
    
    public GiftData(Cursor cursor) {
        id = cursor.getInt(cursor.getColumnIndex("id"));
        artikulId = cursor.getInt(cursor.getColumnIndex("artikul_id"));
        cnt = 1;
        cTime = cursor.getLong(cursor.getColumnIndex("ctime"));
        fromUserId = cursor.getInt(cursor.getColumnIndex("user_id"));
    }
    
    public ArtikulData getArtikul() {
        return ArtikulStorage.getArtikul(artikulId);
    }
    
    public boolean isValid() {
        ArtikulData artData = getArtikul();
        
        // Every field checked must be non-zero and the artikul must exist. If it belongs to a set,
        // that set must exist too: setId 7 is valid only when SetStorage.getSet(7) is non-null,
        // while setId 0 needs no set.
        return fromUserId != 0 && 
               cnt != 0 && 
               cTime != 0 &&
               artikulId != 0 &&
               artData != null && (artData.setId == 0 || SetStorage.getSet(artData.setId) != null);
    }
    
    /** Артикул в подарок - загадочный подарок */
    public boolean isMystical() {
        return SettingStorage.MYSTERY_GIFT == artikulId;
    }
}
