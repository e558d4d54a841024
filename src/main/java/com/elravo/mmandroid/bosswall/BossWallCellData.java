/*
 * Holds the data for one boss wall row as public fields that callers fill directly, with the
 * no-argument constructor leaving the defaults. The int constructor instead builds fixed sample
 * rows.
 */
package com.elravo.mmandroid.bosswall;

import com.elravo.mmandroid.data.UserStorage;

public class BossWallCellData {

    public BossWallCellData () {
    }

    /**
     * Values 1 and 2 build other players' invitations, 3 builds the current user's own post, and 4
     * builds a blacklist entry; any other value leaves every field at its default.
     */
    public BossWallCellData(int tutor) {
        if (tutor == 1) {
            name = "Spellz";
            ttl = 4400;
            avatarId = 1;
            userCount = 1;
            damageDealt = 0;
            tbossId = 2;
        }
        if (tutor == 2) {
            name = "Oneleven";
            ttl = 3400;
            avatarId = 3;
            userCount = 2;
            damageDealt = 25;
            tbossId = 4;
        }
        if (tutor == 3) {
            name = UserStorage.getName();
            ttl = 2400;
            avatarId = 3;
            userCount = 2;
            damageDealt = 25;
            tbossId = 4;
            myPost = true;

        }
        if (tutor == 4) {
            blackListRecord = true;
            name = "John";
            avatarId = 3;
        }
    }


    public String name;
    public int avatarId;
    public int userCount;
    public int ttl;
    public int damageDealt;
    public int tbossId;
    public int messageId;
    public int bossBattleId;
    public int premium;

    /**
     * In BossWallCell.setData, myBattle is checked first; when it is false, blackListRecord picks
     * between the delete layout and the invitation layout.
     */
    public boolean myBattle = false;
    public boolean blackListRecord = false;
    public boolean myPost = false;
}
