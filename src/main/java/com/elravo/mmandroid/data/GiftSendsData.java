package com.elravo.mmandroid.data;

import android.database.Cursor;

import com.elravo.mmandroid.utils.MiscFuncs;

/**
 * Структура, описывающая сколько кому вы уже отправили подарков
 */
public class GiftSendsData {
  /**
   * Кому отправили
   */
  public int toUserId;

  /**
   * sn_id
   */
  public String toSnId;

  /**
   * Какой тип (бесплатный или запрошеный)
   */
  public int type;

  /**
   * Какой предмет отправлен
   */
  public int artikulId;

  /**
   * Когда, в виде unixtime
   */
  public long cTime;
  
  public GiftSendsData(Cursor c) {
    toUserId = c.getInt(c.getColumnIndex("to_user_id"));
    toSnId = c.getString(c.getColumnIndex("to_sn_id"));
    type = c.getInt(c.getColumnIndex("type"));
    artikulId = c.getInt(c.getColumnIndex("artikul_id"));
    cTime = c.getLong(c.getColumnIndex("ctime"));
  }

  public GiftSendsData(int i_artikul_id, int i_to_user_id,
      int i_type) {
    artikulId = i_artikul_id;
    toUserId = i_to_user_id;
    type = i_type;
    // Locally created sends get an empty toSnId, never null.
    toSnId = "";
    // Stamped with the current time, so a new send passes the today check in isValid.
    cTime = MiscFuncs.getSystemTime();
  }

  public boolean isValid() {
    // Only sends from today count: cTime must be at or after GiftStorage.startOfToday. Type 0 is
    // rejected.
    return toUserId != 0 && type != 0 && cTime != 0 && cTime >= GiftStorage.startOfToday && 
        artikulId != 0 && ArtikulStorage.getArtikul(artikulId) != null;
  }
}
