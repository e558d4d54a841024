package com.elravo.mmandroid.data;

import android.database.Cursor;

/**
 * непосредственно данные о комплименте
 */
public class ComplimentData extends GiftData {

    /**время жизни комплимента*/
    public int timeExpire;
    /**состояние комплимента*/
    public int status;
    public String text;


    /**
     * Only super(cursor) runs here; timeExpire, status and text are not set.
     */
    public ComplimentData(Cursor cursor){
        super(cursor);
    }
}
