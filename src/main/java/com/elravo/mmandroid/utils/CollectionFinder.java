/*
 * Filters sets and artikuls by a text query against their localized titles, through a lazily
 * created shared instance. Matching is a plain substring test on each title from Lang.text,
 * lowercased. The query is used as given, so it should already be lowercase, and an empty query
 * matches everything.
 */
package com.elravo.mmandroid.utils;

import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.SetData;

import java.util.ArrayList;
import java.util.List;

public class CollectionFinder {
    public static CollectionFinder instance = null;
    private ArrayList<SetData> result = new ArrayList<SetData>();
    private ArrayList<ArtikulData> resultArtikuls = new ArrayList<ArtikulData>();

    public static CollectionFinder get() {
        if(instance == null) {
            instance = new CollectionFinder();
        }

        return instance;
    }

    private CollectionFinder() {

    }

    /**
     * A set matches on its own title, then on its main artifact's title, then on any of its item
     * titles. The continue and break stop at the first hit, so each set is added once.
     */
    public ArrayList<SetData> find(String searchTex, List<SetData> l) {

        result.clear();

        for(SetData elem : l) {
            String title = Lang.text(elem.title);
            if(title.toLowerCase().contains(searchTex)){
                result.add(elem);
                continue;
            }

            ArtikulData main_art = ArtikulStorage.getArtikul(elem.artifactArtikulId);
            title = Lang.text(main_art.title);
            if(title.toLowerCase().contains(searchTex)){
                result.add(elem);
                continue;
            }

            ArrayList<Integer> items = elem.getArtikuls();
            for(Integer item_id : items ) {
                ArtikulData item = ArtikulStorage.getArtikul(item_id);
                title = Lang.text(item.title);
                if(title.toLowerCase().contains(searchTex)){
                    result.add(elem);
                    break;
                }
            }
        }

        // A copy is returned because result is reused and cleared by the next call.
        return new ArrayList<SetData>(result);
    }

    public ArrayList<ArtikulData> findArtikuls(String searchTex, List<ArtikulData> l) {
        resultArtikuls.clear();

        for(ArtikulData elem : l) {
            String pkt = "";
            // Only a positive pktArtikulId is looked up; otherwise pkt stays empty and only the
            // artikul's own title can match.
            if(elem.pktArtikulId > 0) {
                ArtikulData pktArtikul = ArtikulStorage.getArtikul(elem.pktArtikulId);
                pkt = Lang.text(pktArtikul.title);
            }

            String title = Lang.text(elem.title);

            if(!title.toLowerCase().contains(searchTex)) {
                if(!pkt.toLowerCase().contains(searchTex) ) continue;
            }
            resultArtikuls.add(elem);
        }

        return new ArrayList<ArtikulData>(resultArtikuls);
    }
}
