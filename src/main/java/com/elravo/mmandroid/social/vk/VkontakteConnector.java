/*
 * Connects the app to the VK social network. It restores a saved token when built, opens a login
 * activity and stores the token that activity returns, and posts text, links and photos to the
 * user's wall. Every post first goes through checkLogin, which starts a login and drops the
 * request when no session is held. A photo post runs as a chain of background steps (get an upload
 * URL, upload the bytes through VkontakteUtils, save the photo) and then goes through postToWall
 * with the saved photo as its attachment. The api, account and listener fields are shared by all
 * of these calls; api is built from the token and cleared on logout.
 */
package com.elravo.mmandroid.social.vk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.devtodev.core.DevToDev;
import com.devtodev.core.data.consts.SocialNetwork;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.perm.kate.api.Api;
import com.perm.kate.api.KException;
import com.perm.kate.api.Photo;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class VkontakteConnector
{
    public static final String TAG="vk|VkontakteConnector";
    private static VkontakteConnector instance=null;
    /**
     * Builds the single shared connector on first use, with the map activity as the context it
     * keeps for saving the account and starting login.
     */
    public static VkontakteConnector getInstance()
    {
        if(instance==null)
        {
            instance=new VkontakteConnector(LiquidStorage.getMapActivity());
        }
        return instance;
    }
    
    // api instance
    private Api api;
    /**
     * Holds the token and user id, written to and read from storage through the kept context.
     */
    private VkontakteAccount account;
    private Context context;
    
    /**
     * Passed to startActivityForResult and matched in onActivityResult, so the host activity must
     * forward its results to this connector.
     */
    public final int REQUEST_LOGIN = 1;
    private boolean isSupported = false;

    private VkontakteConnectorListener connectorListener;

    public interface VkontakteConnectorListener
    {
        public void onSuccess(long userId);

        public void onFailure();
    }

    public interface VkontaktePostListener
    {
        public void onPostSuccess();

        public void onPostFailure();
    }

    /**
     * api exists only if a token was restored, so later calls that post depend on checkLogin or on
     * an earlier login.
     */
    public VkontakteConnector(Context context)
    {
        account = new VkontakteAccount();
        this.context = context;
        account.restore(context);
        if (account.access_token != null)
            api = new Api(account.access_token, VkontakteConstant.APP_ID);
        
        // Fixed once per instance: only a "ru" locale turns the network on. Otherwise login does
        // nothing, and isSessionValid is false even when a token is stored.
        isSupported = Lang.getLocale().equals("ru");
    }

    public void login()
    {
        if(isSupported())
            startLoginActivity();
    }

    /**
     * The listener replaces any earlier one and stays set afterwards, so every later successful
     * login also reports to it.
     */
    public void login(VkontakteConnectorListener listener)
    {
        if(isSupported())
        {
            connectorListener = listener;
            startLoginActivity();
        }
    }

    /**
     * Clears the token in memory and in storage but keeps the listener and the supported flag.
     */
    public void logout()
    {
        api = null;
        account.access_token = null;
        account.user_id = 0;
        account.save(context);
    }

    public boolean isSessionValid()
    {
        return ((account.access_token != null) && isSupported);
    }
    
    public boolean isSupported()
    {
        return isSupported;
    }

    public void setConnectorListener(VkontakteConnectorListener listener)
    {
        this.connectorListener = listener;
    }

    /**
     * Only RESULT_OK for REQUEST_LOGIN is handled. A cancelled login changes nothing and calls no
     * listener.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_LOGIN)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                account.access_token = data.getStringExtra("token");
                // Defaults to 0 when the login result carries no user id.
                account.user_id = data.getLongExtra("user_id", 0);
                account.save(context);
                // Rebuilds api from the new token so that later posts use it.
                api = new Api(account.access_token, VkontakteConstant.APP_ID);

                if (connectorListener != null)
                {
                    connectorListener.onSuccess(account.user_id);
                }
                DevToDev.socialNetworkConnect(SocialNetwork.Vk);
            }
        }
    }

    /**
     * Uses for posting to wall text and attachment links on vkontakte network
     * 
     * @param text
     * @param link
     * @param attach
     */
    public void postToWall(final String text, String link, Collection<String> attach)
    {
        postToWall(text, link, attach, null);
    }
    
    /**
     * Shown through runOnUiThread, because posts finish on a worker thread.
     */
    private final Runnable successRunnable = new Runnable() 
    {
        public void run() 
        {
            Toast.makeText(LiquidStorage.getCurrentActivity(), Lang.text("android.vk.success"), Toast.LENGTH_LONG).show();
        }  
    };

    /**
     * Link handling: when attach is given, link is added to the caller's collection, so that
     * collection must be mutable. When attach is null, a new list holds only the link. With no
     * link, attach passes through as given, possibly null. If checkLogin fails, a login is started
     * and the post is dropped without any callback.
     */
    public void postToWall(final String text, String link, Collection<String> attach,
            final VkontaktePostListener callback)
    {
        if (checkLogin())
        {
            if (link != null && attach != null)
            {
                attach.add(link);
            }
            else if (link != null)
            {
                attach = new ArrayList<String>();
                attach.add(link);
            }
            // Copies the reassigned parameter into a final local so the anonymous thread can
            // capture it.
            final Collection<String> _attach = attach;

            new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        api.createWallPost(account.user_id, text, _attach, null, false, false, false, null, null,
                                null, null);
                        LiquidStorage.getCurrentActivity().runOnUiThread(successRunnable);
                        // Callbacks run on this worker thread, not on the UI thread.
                        if (callback != null)
                        {
                            callback.onPostSuccess();
                        }
                    }
                    catch (KException e1)
                    {
                        // When the API reports error code 5, a new login is started before the
                        // failure is reported.
                        if (e1.error_code == 5)
                        {
                            login();
                        }
                        Log.e(TAG, "postToWall " + "Exception|bad auth");
                        if (callback != null)
                        {
                            callback.onPostFailure();
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "postToWall " + "Exception");
                        if (callback != null)
                        {
                            callback.onPostFailure();
                        }
                    }
                }
            }.start();

        }
    }

    /**
     * There are three steps in uploading the photo to a user's wall: 1.
     * photosGetWallUploadServer gives the upload server 2. upload user photo
     * to the upload server 3. saveWallPhoto from the upload server response
     * 
     * @param text
     * @param link
     * @param image
     */
    public void postImageOnWall(String text, String link, byte[] image)
    {
        postImageOnWall(text, link, image, null);
    }
    
    /**
     * Each step runs on its own new thread, and callbacks arrive on whichever worker thread
     * finishes the chain.
     */
    public void postImageOnWall(final String text, final String link, final byte[] image, final VkontaktePostListener callback)
    {
        if (checkLogin())
        {
            new Thread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        String upload_url = api.photosGetWallUploadServer(null, null);
                        if (upload_url != null)
                        {
                            // Returns null when the upload or the parsing fails; saveWallPhoto
                            // turns that into onPostFailure.
                            JSONObject saveParams = VkontakteUtils.postImageRequest(upload_url, image);
                            saveWallPhoto(text, link, saveParams, callback);
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "postImageOnWall " + "Exception");
                        if (callback != null)
                        {
                            callback.onPostFailure();
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Needs the "server", "photo" and "hash" fields from the upload reply. A missing field throws
     * JSONException and reports failure before any thread starts.
     */
    private void saveWallPhoto(final String text, final String link, JSONObject saveParams, final VkontaktePostListener callback)
    {
        if (saveParams == null)
        {
            Log.e(TAG, "saveWallPhoto " + "invalide saveParams json");
            if (callback != null)
            {
                callback.onPostFailure();
            }
        }
        else
        {
            try
            {
                final String server = saveParams.getString("server");
                final String photo = saveParams.getString("photo");
                final String hash = saveParams.getString("hash");

                Log.d("vk", saveParams.toString());
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            ArrayList<Photo> photos = api.saveWallPhoto(server, photo, hash, account.user_id, null);
                            if (photos != null && photos.size() > 0)
                            {
                                Photo photo = photos.get(0);

                                Collection<String> attach = new ArrayList<String>();
                                // Builds the attachment id from the saved photo. For example,
                                // owner_id 42 and pid 7 give "photo42_7". postToWall then adds any
                                // link after it.
                                attach.add("photo" + photo.owner_id + "_" + photo.pid);
                                // Passes the callback through, so success or failure is reported
                                // by the final wall post.
                                postToWall(text, link, attach, callback);
                            }
                        }
                        catch (Exception e)
                        {
                            Log.e(TAG, "saveWallPhoto " + "Exception in Thread");
                            if (callback != null)
                            {
                                callback.onPostFailure();
                            }
                        }
                    }
                }).start();
            }
            catch (JSONException e)
            {
                Log.e(TAG, "saveWallPhoto " + "Exception in parse json");
                if (callback != null)
                {
                    callback.onPostFailure();
                }
            }
        }
    }

    /**
     * Returns false only when the network is supported and no token is held, and in that case it
     * starts a login. In an unsupported locale it returns true, so the post goes ahead and the API
     * call decides the outcome.
     */
    private boolean checkLogin()
    {
        boolean loggedIn = true;
        if (!isSessionValid() && isSupported())
        {
            login();
            loggedIn = false;
        }
        return loggedIn;
    }

    private void startLoginActivity()
    {
        final Intent intent = new Intent();
        intent.setClass(context, VkontakteLoginActivity.class);
        // Started from the current activity, so the result comes back to that activity with code
        // REQUEST_LOGIN.
        LiquidStorage.getCurrentActivity().startActivityForResult(intent, REQUEST_LOGIN);
    }
}
