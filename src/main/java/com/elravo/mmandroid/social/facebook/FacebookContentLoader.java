/*
 * Downloads Facebook profile pictures on a background thread and caches them by user id in
 * UserFacebookData.UserFacebookStorage.drawables. After a new image is added, the map activity's
 * UI thread either refreshes the top-window avatar at the given position or calls the supplied
 * IFacebookLoader. Ids already in the cache produce no callback.
 */
package com.elravo.mmandroid.social.facebook;

import android.graphics.drawable.Drawable;
import android.util.Log;

import com.elravo.mmandroid.components.TopWindow;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.dataex.UserFacebookData;
import com.elravo.mmandroid.utils.MiscFuncs;

public class FacebookContentLoader
{
    /**
     * Only onComplete is invoked here, on the UI thread after a new image is cached.
     */
    public interface IFacebookLoader
    {
        public void onFailure();
        public void onComplete();
    }

    public static final String URL_GRAPH = "https://graph.facebook.com/";
    public static final String URL_SUFFIX = "/picture";

    /**
     * Only logs when the cache map is null or fbuid is empty, and a null fbuid throws at the
     * equals check. Example: fbuid 12345 loads URL_GRAPH + 12345 + /picture.
     */
    public static void loadImageTop(final String fbuid, final int pos, final IFacebookLoader callback)
    {
        if (UserFacebookData.UserFacebookStorage.drawables != null && !fbuid.equals(""))
        {
            Thread thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try{

                        if (!UserFacebookData.UserFacebookStorage.drawables.containsKey(fbuid))
                        {
                            Drawable dr =
                                MiscFuncs.grabImageFromUrl(URL_GRAPH + fbuid + URL_SUFFIX);
                            // The put locks on the map itself, the same object that other
                            // synchronized blocks on it would use.
                            synchronized (UserFacebookData.UserFacebookStorage.drawables){
                                UserFacebookData.UserFacebookStorage.drawables.put(fbuid , dr);
                            }
                            LiquidStorage.getMapActivity().runOnUiThread(new Runnable(){

                                @Override
                                public void run() {

                                    // Without a callback, the top-window avatar slot pos is
                                    // refreshed instead.
                                    if(callback == null)
                                    {
                                        TopWindow.updateAvatarFB(pos, fbuid);
                                    }
                                    else
                                    {
                                        callback.onComplete();
                                    }
                                }

                            });

                        }
                        // Also logged when the id was already cached and nothing was fetched.
                        Log.d("fb", "FacebookContentLoader|loadImage: fbuid = " + fbuid + " got avatar!");

                    }
                    catch(Exception e)
                    {
                        // Download or UI-posting failures are only logged, and the callback's
                        // onFailure is not called.
                        Log.e("fb", "FacebookContentLoader|loadImage: error in loading image");
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
        }
        else
        {
            Log.e("fb", "FacebookContentLoader|loadImage: drawables == null OR fbuid == " + fbuid);
        }
    }

}
