/*
 * Maps a reputation value to its matching ReputationData entry, or a level straight to its entry.
 */
package com.elravo.mmandroid.commands.serverlogic;

import com.elravo.mmandroid.dataex.ReputationData;

import java.util.Collection;
import java.util.Iterator;

public class Reputation {

    /**
     * Keeps the entry with the highest id whose reputation threshold val reaches: thresholds 0,
     * 100 and 500 on ids 1, 2 and 3 give id 2 for val 250, and the result is null if val is below
     * every threshold.
     */
    public static ReputationData reputation_by_val(int val) {
        Collection<ReputationData> reputations = ReputationData.ReputationStorage.get().all();
        int rep_level = 0;

        ReputationData res = null;
        ReputationData _it;

        for(Iterator<ReputationData> iterator=reputations.iterator();iterator.hasNext();) {
            _it = iterator.next();
            if(val>= _it.reputation && _it.id >= rep_level) {
                res = _it;
                rep_level = _it.id;
            }
        }

        return res;
    }

    public static ReputationData reputation_by_level(int level) {
        return ReputationData.ReputationStorage.get().getData(level);
    }
}
