package com.elravo.mmandroid.commands;

import android.content.ContentValues;
import android.util.Log;

import com.elravo.mmandroid.commands.serverlogic.User;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.net.IHTTPCallback;
import com.elravo.mmandroid.net.NetworkProtocol;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Регистрация игрока на сервере при первом входе
 */
public class RegistrationCommand {

    /**
     * Sends the player's current avatar and profession to the server. The uid it answers with is
     * kept as the user's social info id; the names are given later in the register dialog, which
     * finds no social info yet and so registers them for free. It runs while the preloader loads,
     * before the map can show windows, so it sends in the background, without a wait window.
     */
    public static void execute() {
        String avatar = UserStorage.avatar.length() == 0 ? "0" : UserStorage.avatar;
        NetworkProtocol.register("", "", avatar, UserStorage.generateProfessionId(), true, new IHTTPCallback() {
            @Override
            public void httpCallback(HashMap<String, Object> response) {
                if (!"OK".equals(response.get("status"))) {
                    Log.e("RegistrationCommand", "register failed: " + response.get("textError"));
                    return;
                }
                try {
                    int uid = ((JSONObject) response.get("response")).getInt("uid");
                    ContentValues cv = new ContentValues();
                    cv.put("social_info_id", uid);
                    User.user_save(cv);
                    UserStorage.socialInfoId = uid;
                } catch (Exception ex) {
                    Log.e("RegistrationCommand", "bad register response: " + ex.toString());
                }
            }
        });
    }
}
