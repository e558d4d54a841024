/*
 * Wraps the Facebook SDK session for the game. It opens a session, or migrates one from an old
 * stored token, and reacts to login through statusCallback: it saves session state, fetches the
 * user and friends, tracks country, shows the first-login reward and records the connection in
 * analytics. Photo, feed and Open Graph posts run asynchronously. A failed request is kept in
 * lastRequest, handleError decides whether to log in again or ask for publish permission, and
 * execLastRequest resends the request once the token is updated. The logEvent methods forward app
 * events to the AppEventsLogger given to setLogger.
 */
package com.elravo.mmandroid.social.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.devtodev.core.DevToDev;
import com.devtodev.core.data.consts.SocialNetwork;
import com.facebook.AccessToken;
import com.facebook.AppEventsLogger;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.components.MessageBox;
import com.elravo.mmandroid.components.RewardType;
import com.elravo.mmandroid.components.RewardWindow;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.UserFacebookData;
import com.elravo.mmandroid.integration.Analytics;
import com.elravo.mmandroid.integration.AnalyticsType;
import com.elravo.mmandroid.net.DeviceUuidFactory;
import com.elravo.mmandroid.social.SocialNetPost;
import com.elravo.mmandroid.social.facebook.opengraph.OpenGraphManager;
import com.elravo.mmandroid.utils.MiscFuncs;
import com.elravo.mmandroid.utils.Timer;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

public class FacebookConnector
{
    /**
     * Request code set on the publish-permission requests made by requestPublishPermissions.
     */
    private static final int REAUTH_ACTIVITY_CODE = 100;
    private static final List<String> PERMISSIONS = Arrays.asList("user_photos", "user_games_activity", "friends_games_activity", "photo_upload");
    private static final List<String> PERMISSIONS_WRITE = Arrays.asList("publish_stream", "publish_actions", "publish_checkins");
    /**
     * The permission that tryPublishStory checks for and that requestPublishPermissions asks for.
     */
    private static final List<String> PERMISSIONS_FOR_PUBLISH = Arrays.asList("publish_actions");
    /**
     * Current SDK session. statusCallback replaces it on every reported state change. Most
     * requests use this field, but postMessageOnWall, publishOpenGraph's request, login, logout
     * and tryRelogin use Session.getActiveSession() instead.
     */
    private Session session = null;
    /**
     * Null until setLogger is called. Before that, each logEvent method throws inside its try
     * block and only prints the stack trace.
     */
    private AppEventsLogger logger = null;
    private Activity activity;
    /**
     * Listener from the latest login call. statusCallback reports success or failure to it, and
     * login(activity) resets it to null.
     */
    private AuthListener authListener = null;
    /**
     * One day in seconds. It is compared with MiscFuncs.getSystemTime() differences and also used
     * as the friends-sync timer delay.
     */
    private static final int DAY = 86400; // 60*60*24;
    /**
     * Minimum gap of one hour, in seconds, between relogin attempts in tryRelogin unless
     * forceRelogin is set.
     */
    private static final long RELOGIN_PAUSE = 60 * 60; /*1 hour*/

    private Analytics analytics;

    /**
     * Callback for the opens started in importFromFB2 and login. OPENED runs the login steps and
     * notifies authListener. OPENED_TOKEN_UPDATED does the same and then resends lastRequest.
     * CLOSED_LOGIN_FAILED reports the exception message to the listener and a message box. Any
     * other state is only logged.
     */
    private Session.StatusCallback statusCallback =
        new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {

                // Exceptions from the login steps or listeners are printed and swallowed, so
                // nothing propagates back into the SDK.
                try {
                    String exc = "null";
                    if (exception != null) {
                        exc = exception.getMessage();
                    }
                    Log.d("fb|statusCallback", "session=" + session + " state=" + state + " exception=" + exc);
                    // The field follows whatever session the SDK reports, including a failed one.
                    FacebookConnector.this.session = session;

                    if (state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
                        onLoginComlete();

                        if (authListener != null) {
                            authListener.onAuthSucceed();
                        }
                        // A refreshed token follows an auth-error retry, so the failed request
                        // stored earlier is sent again.
                        execLastRequest();
                    }

                    else if (state.equals(SessionState.OPENED)) {
                        onLoginComlete();

                        if (authListener != null) {
                            authListener.onAuthSucceed();
                        }
                    }

                    else if (state.equals(SessionState.CLOSED_LOGIN_FAILED)) {
                        // When no exception is given, the listener is not told of the failure at
                        // all.
                        if (authListener != null && exception != null) {
                            authListener.onAuthFail(exception.getMessage());
                        }
                        if (exception != null) {
                            MessageBox.showMessage(exception.getMessage());
                        }
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        };

    /**
     * The Graph request that last failed with an error, kept for resending after relogin or new
     * permissions. It is cleared on success, when a retry is skipped, and once it has been resent.
     */
    private Request lastRequest = null;

    /**
     * Prefers migrating an old stored token. Otherwise it reuses the SDK's active session or
     * creates a new unopened one for the activity. The SessionStore restore calls run in both
     * cases.
     */
    public FacebookConnector(Activity activity) {
        this.activity = activity;

        analytics = Analytics.getInstance();

        Log.d("fb|FacebookConnector", "init");
        if (!importFromFB2()) {
            session = Session.getActiveSession();
            if (session == null)
            {
                session = new Session(activity);
            }
        }
        SessionStore.restore(activity);

        SessionStore.restoreSyncTime(activity);
    }

    /**
     * Returns true once an open has started from an old token, and false when no token is stored
     * or any step throws. Because the token is removed before opening, an open that throws leaves
     * it gone, and the constructor falls back to the active or a new session.
     */
    public boolean importFromFB2()
    {
        // opens a session from the old stored access token and removes it from the store
        try{
            String access_token = SessionStore.getAccessToken(activity);
            Log.d("fb|migrateFromFB2", "access_token present=" + (access_token != null));
            if (access_token != null)
            {
                SessionStore.removeAccessToken(activity);
                Log.d("fb|migrateFromFB2", "old access_token removed");

                // Only the token string is known, so expiry, permissions, source and refresh time
                // are passed as null.
                AccessToken accessToken = AccessToken.createFromExistingAccessToken(access_token, null, null, null, null);


                session = Session.openActiveSessionWithAccessToken(activity, accessToken, statusCallback);
                Log.d("fb|migrateFromFB2", "opened session = " + session);
                return true;
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Login without a listener, which also replaces any earlier authListener with null.
     */
    public void login(Activity activity)
    {
        login(activity, null);
    }

    public void setLogger(AppEventsLogger logger)
    {
        this.logger = logger;
    }

    /**
     * An active session that is neither opened, closed nor opening is opened for read with
     * statusCallback. Every other case, including a missing, already opened or opening session,
     * goes through openActiveSession with login UI allowed.
     */
    public void login(Activity activity, AuthListener authListener)
    {
        this.authListener = authListener;
        // Works on the SDK's active session, not the session field.
        Session session = Session.getActiveSession();
        Log.d("fb|login", "session=" + session);

        if (session != null)
        {

            if (!session.isOpened() && !session.isClosed()
                && session.getState() != SessionState.OPENING)
            {
                Log.d("fb|login", "!session.isOpened()");
                Session.OpenRequest request = new Session.OpenRequest(activity).
                    setCallback(statusCallback);
                session.openForRead(request);
            }
            else
            {
                Log.d("fb|login", "session.isClosed()");
                Session
                    .openActiveSession(activity, true,
                        statusCallback);
            }
        }
        else
        {
            Log.d("fb|login", "session==null");
            Session
                .openActiveSession(activity, true,
                    statusCallback);
        }
    }


    /**
     * Runs for both OPENED and OPENED_TOKEN_UPDATED, so a token refresh repeats all of these
     * steps: store save and restore, user fetch, quest check 0, SessionEvents, friends sync,
     * country tracking, reward window and DevToDev report.
     */
    private void onLoginComlete() {
        Log.d("fb|onLoginComplete", "onLoginComplete");
        SessionStore.save(activity);
        myself();
        updateSession();

        Quest.check_quest_fin(0, null);
        SessionEvents.onLoginSuccess();

        syncFriends();

        Request request = Request.newMeRequest(session,
            new Request.GraphUserCallback()
            {
                @Override
                public void onCompleted(GraphUser user, Response response)
                {

                    // A failed me request or a user without a location produces no country event.
                    if (user == null || user.getLocation() == null)
                    {
                        return;
                    }
                    String countryName = user.getLocation().getName();
                    Log.d("fb|onLoginComlete", "countryName=" + countryName);
                    // The Google event carries the device UUID as its label, while the Flurry
                    // event gets none.
                    analytics.trackEvent(AnalyticsType.GOOGLE, "Country", countryName, DeviceUuidFactory.getDeviceUuid().toString(), 1);
                    analytics.trackEvent(AnalyticsType.FLURRY, "country", countryName, null, 1);
                }
            });

        request.executeAsync();

        // The reward window appears only while Analytics has no Facebook authorization recorded.
        if (!analytics.alreadyAuthorized(SocialNetPost.SocialType.FACEBOOK))
        {
            RewardWindow.showWindow(RewardType.FB_AUTH);
        }

        DevToDev.socialNetworkConnect(SocialNetwork.Facebook);

    }

    public void save() {
        SessionStore.save(activity);
    }

    /**
     * Returns true if the current session is valid.
     */
    public boolean isSessionValid() {

        // Reads only the session field, which can differ from Session.getActiveSession(). A null
        // field gives false.
        boolean validSession = false;
        if (session == null)
        {
            Log.d("fb|isSessionValid", "session==null");
        }
        else if (session.isOpened() && !session.isClosed())
        {
            validSession = true;
        }

        return validSession;
    }

    public void logout() {
        // Closes the active session, not the session field, so the two are expected to be the same
        // object.
        Session.getActiveSession().closeAndClearTokenInformation();
        SessionEvents.onLogoutFinish();
    }

    /**
     * Receives the outcome of login(activity, listener). statusCallback calls onAuthSucceed for
     * OPENED and OPENED_TOKEN_UPDATED, and calls onAuthFail only for CLOSED_LOGIN_FAILED with an
     * exception.
     */
    public interface AuthListener
    {
        public void onAuthSucceed();

        public void onAuthFail(String error);
    }

    /**
     * Sets a Timer whose end calls syncFriends. With full the delay is a whole DAY. Otherwise it
     * is the rest of the day since SessionStore.syncTime: a sync 80000 s ago gives 86400 - 80000 =
     * 6400. A gap longer than a day gives zero or a negative delay.
     */
    public void initTimerForSync(boolean full)
    {
        int delay = 0;
        if (full)
        {
            delay = DAY;
        }
        else
        {
            long nextSync = DAY - (MiscFuncs.getSystemTime() - SessionStore.syncTime);
            // The long result is narrowed to int, which fits as long as the gap stays near a day.
            delay = (int)nextSync;
        }
        new Timer(delay, false, new Timer.OnTimerTimeOutListener() {
            @Override
            public void onTimeOut(int second) {

            }

            @Override
            public void onTimeEnd(int second) {
                syncFriends();
            }
        });

    }

    /**
     * Fetches friends when the last sync is more than DAY old or a resync is flagged, clearing the
     * flag right after queueing the request. Otherwise it arms the timer for the rest of the day,
     * and the timer calls back here. An invalid session is only logged, and no timer is set.
     */
    public void syncFriends()
    {
        if (isSessionValid())
        {
            long currentSysTime = MiscFuncs.getSystemTime();
            // Example: syncTime 1000 and now 90000 give 1000 + 86400 = 87400 < 90000, so the
            // request runs.
            if ((SessionStore.syncTime + DAY) < currentSysTime
                || UserFacebookData.UserFacebookStorage.needToResync) {
                Request.newMyFriendsRequest(session, new FriendRequestListener()).executeAsync();
                UserFacebookData.UserFacebookStorage.needToResync = false;
            }
            else
            {
                initTimerForSync(false);
            }
        }
        else
        {
            Log.e("fb", "session is not valid");
        }

    }

    /**
     * Unlike syncMyself, this sends the me request without checking isSessionValid. Results go to
     * MyselfRequestListener.
     */
    public void myself()
    {
        Request.newMeRequest(session, new MyselfRequestListener()).executeAsync();
    }

    /**
     * Lets the caller handle the me response. When the session is not valid, nothing is sent and
     * the callback is never called.
     */
    public void syncMyself(Request.GraphUserCallback requestListener)
    {
        if (isSessionValid())
        {
            Request.newMeRequest(session, requestListener).executeAsync();
        }
        else
        {
            Log.e("fb", "session is not valid");
        }
    }

    /**
     * Tags objectId on the photo at position x=1, y=1. The result is only logged, and an error
     * causes no retry or relogin.
     */
    private void tagPicture(String photoId, String objectId)
    {
        Log.d("fb|tagPicture", "start");
        Request.Callback callback= new Request.Callback() {
            public void onCompleted(Response response) {

                try
                {
                    FacebookRequestError error = response.getError();
                    if (error != null)
                    {
                        Log.d("fb|tagPicture", "error=" + error.getErrorMessage());
                    }
                    else{
                        Log.d("fb|tagPicture", "No errors");
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

            }
        };

        Bundle params = new Bundle();
        params.putString("to", objectId);
        params.putString("x", "1");
        params.putString("y", "1");
        Request request = new Request(session, photoId+"/tags", params, HttpMethod.POST, callback);
        new RequestAsyncTask(request).execute();
    }

    /**
     * Uploads the bytes to me/photos. On error the request becomes lastRequest and handleError
     * forces a relogin. On success the new photo id is read from the response and tagged, then a
     * success toast is shown. Exceptions while building or parsing are printed only.
     */
    public void postPictureOnWall(byte[] picture, String name)
    {
        try
        {
            Log.d("fb|postPictureOnWall", "start");
            Bundle parameters = new Bundle();
            parameters.putByteArray("pictureData", picture);

            // First request uploads the photo.
            final Request request = new Request(session, "me/photos", parameters,
                HttpMethod.POST);

            Request.Callback callback = new Request.Callback() {
                @Override
                public void onCompleted(Response response) {
                    try
                    {
                        FacebookRequestError error = response.getError();
                        if (error != null)
                        {
                            Log.d("fb|postPictureOnWall", "error=" + error.getErrorMessage());
                            // Stored before handleError so an OPENED_TOKEN_UPDATED after relogin
                            // can resend the same upload.
                            FacebookConnector.this.lastRequest = request;
                            handleError(error, true);
                        }
                        else{
                            FacebookConnector.this.lastRequest = null;
                            Log.d("fb|postPictureOnWall", "No errors");

                            JSONObject obj = response.getGraphObject().getInnerJSONObject();
                            String picId = obj.getString("id");
                            // Second request tags the photo once it is posted.
                            tagPicture(picId, "222650567849780");

                            FacebookConnector.messageSuccess();
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }

                }
            };
            request.setCallback(callback);

            new RequestAsyncTask(request).execute();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Posts the parameters to me/feed with the active session. The caller's callback sees only
     * successful responses. A failure is stored in lastRequest and passed to handleError with
     * forced relogin.
     */
    public void postMessageOnWall(Bundle parameters, final Request.Callback callback)
    {
        final Request request = new Request(Session.getActiveSession(), "me/feed", parameters, HttpMethod.POST);
        request.setCallback(new Request.Callback() {
            @Override
            public void onCompleted(Response response) {

                if (response.getError() == null)
                {
                    if (callback != null)
                    {
                        callback.onCompleted(response);
                    }
                    FacebookConnector.messageSuccess();
                } else {
                    FacebookConnector.this.lastRequest = request;
                    handleError(response.getError(), true);
                }
            }
        });
        request.executeAsync();
    }

    /**
     * Runs SessionStore.restore again; onLoginComlete calls it right after saving.
     */
    public void updateSession()
    {
        SessionStore.restore(activity);
    }

    /**
     * Posts an Open Graph action to a path built from a fixed prefix and action. The single
     * property, named by object, is the URL OpenGraphManager builds from object and value. Nothing
     * happens unless the session field is opened. Failures go to handleError without forced
     * relogin, so the one-hour pause applies.
     */
    public void publishOpenGraph(String action, String object, String value)
    {
        Log.d("fb|publishOpenGraph", "publishOpenGraph");
        // The session field is dereferenced directly, so the constructor must have set it.
        if (session.isOpened())
        {
            Log.d("fb|publishOpenGraph", "isSessionValid=true publishOpenGraph");
            Bundle params = new Bundle();
            params.putString(object, OpenGraphManager.getURL(object, value));

            final Request request = new Request(Session.getActiveSession(), "me/mmhafbog:" + action, params, HttpMethod.POST);
            request.setCallback(new Request.Callback() {
                public void onCompleted(Response response) {
                    if  (response.getError() != null){
                        Log.d("fb|publishOpenGraph", "error!");
                        FacebookConnector.this.lastRequest = request;
                        handleError(response.getError(), false);

                    }
                    else{
                        FacebookConnector.this.lastRequest = null;
                        Log.d("fb|publishOpenGraph", "no error");
                        FacebookConnector.messageSuccess();
                    }
                }
            });
            request.executeAsync();
        }
    }

    /**
     * Maps the error category to a log label. Only AUTHENTICATION_REOPEN_SESSION and PERMISSION
     * act: tryRelogin runs at once by calling the listener with a null dialog, and no dialog is
     * shown. OTHER, CLIENT and unknown categories show the localized err.io message when offline.
     * Other categories leave lastRequest set without a retry.
     */
    private void handleError(FacebookRequestError error, final boolean forceRelogin){
        Log.d("fb|handleError", "error=" + error.getErrorMessage());
        boolean notOnline = false;
        String message = null;
        DialogInterface.OnClickListener onClickListener = null;

        switch (error.getCategory()) {
            case AUTHENTICATION_RETRY:
                message = "AUTHENTICATION_RETRY";
                break;

            case AUTHENTICATION_REOPEN_SESSION:
                message = "AUTHENTICATION_REOPEN_SESSION";
                // reopen session
                onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("fb|tryRelogin", "onClick");
                        tryRelogin(false, forceRelogin);
                    }
                };

                break;
            case PERMISSION:
                message = "PERMISSION";
                onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tryRelogin(true, forceRelogin);
                    }
                };
                break;
            case SERVER:
            // SERVER falls through and gets the same label as THROTTLING.
            case THROTTLING:
                message = "THROTTLING";
                break;

            case BAD_REQUEST:
                message = "BAD_REQUEST";
                break;

            case OTHER:
            case CLIENT:
            default:
                if (!isOnline()){
                    notOnline = true;
                }else{
                    message = "unknown issue";

                }
                break;
        }

        if (notOnline){
            MessageBox.showMessage(Lang.text("err.io"));
        }else{
            Log.d("fb|handleError", "error=" + message);
            if (onClickListener != null) {
                onClickListener.onClick(null, 0);
            }
        }
    }

    /**
     * True only when an active network is reported as connected. No network, a null manager or any
     * exception gives false.
     */
    public boolean isOnline(){

        try
        {
            ConnectivityManager cm =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected())
            {
                return true;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * A non-permission error first closes the active session and clears its token. Without
     * forceRelogin, an attempt within RELOGIN_PAUSE of the stored time is dropped and lastRequest
     * is discarded. Example: stored 10000 and now 13000 give a next try of 13600, so 13000 <=
     * 13600 skips it. A stored time of 0 never blocks. The time is saved only on the permission
     * path.
     */
    private void tryRelogin(boolean permissionError, boolean forceRelogin)
    {
        Log.d("fb|tryRelogin", "start");

        Session session = Session.getActiveSession();

        // Permission errors keep the session open, because new permissions are requested on it.
        if (!permissionError && session != null && !session.isClosed()){
            session.closeAndClearTokenInformation();
        }

        long lastReloginTry = SessionStore.getReloginTime(activity);
        long now = MiscFuncs.getSystemTime();
        long nextTry = lastReloginTry + RELOGIN_PAUSE;
        Log.d("fb|tryRelogin", "now=" + now + " nextTry=" + nextTry);
        Log.d("fb|tryRelogin", "now=" + MiscFuncs.getFormatDateTime(now) + " nextTry=" + MiscFuncs.getFormatDateTime(nextTry));
        if (!forceRelogin && lastReloginTry != 0 && now <= nextTry)
        {
            Log.d("fb|tryRelogin", "was");
            lastRequest = null;
        }
        else if (permissionError)
        {
            SessionStore.saveReloginTime(activity);
            messagePermissionNeeds();
            // lastRequest is resent only when the token is updated; every other reported state
            // drops it.
            requestPublishPermissions(session, new Session.StatusCallback()
            {
                public void call(Session s, SessionState state, Exception exception)
                {
                    Log.d("fb|tryRelogin", "call session=" + s + " state=" + state + " exception=" + exception);

                    if (state.equals(SessionState.OPENED_TOKEN_UPDATED))
                    {
                        Log.d("fb|tryRelogin", "state.equals(SessionState.OPENED_TOKEN_UPDATED");
                        execLastRequest();
                    }
                    else
                    {
                        lastRequest = null;
                    }
                }
            });
        }
        else
        {
            // statusCallback calls onAuthSucceed before execLastRequest, so the lastRequest
            // cleared here is not resent after this login.
            login(activity, new AuthListener(){

                @Override
                public void onAuthSucceed() {
                    lastRequest = null;

                }

                @Override
                public void onAuthFail(String error) {
                    lastRequest = null;

                }

            });
        }
    }

    /**
     * Does nothing for a null session. Otherwise it asks for publish_actions and reports to the
     * given callback, not to statusCallback.
     */
    private void requestPublishPermissions(Session session, Session.StatusCallback callback)
    {
        Log.d("fb|requestPublishPermissions", "start");
        if  (session != null){
            Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
                activity, PERMISSIONS_FOR_PUBLISH);
            newPermissionsRequest.setRequestCode(REAUTH_ACTIVITY_CODE);
            newPermissionsRequest.setCallback(callback);
            session.requestNewPublishPermissions(newPermissionsRequest);
        }
    }

    /**
     * Sends the stored request once and clears it, so a second call does nothing.
     */
    public void execLastRequest()
    {
        Log.d("fb|execLastRequest", "lastRequest=" + lastRequest);
        if (lastRequest != null){
            Log.d("fb|execLastRequest", "start lastRequest=" + lastRequest);
            lastRequest.executeAsync();
            lastRequest = null;
        }
    }

    public static void messageSuccess()
    {
        message("android.fb.success");
    }

    public static void messagePermissionNeeds()
    {
        message("android.fb.permissions");
    }

    /**
     * Posts a long toast with the Lang text for the key onto the UI thread of LiquidStorage's
     * current activity, so callers need not be on the UI thread.
     */
    private static void message(final String message)
    {
        LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(LiquidStorage.getCurrentActivity(), Lang.text(message), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Asks for the user's custom-audience third-party id and stores it with LiquidStorage. A
     * missing graph object or property leaves the stored value unchanged.
     */
    public void requestUserAppId()
    {
        if (session != null && isSessionValid())
        {
            Request request = Request.newCustomAudienceThirdPartyIdRequest(session, activity, new Request.Callback() {
                @Override
                public void onCompleted(Response response) {
                    GraphObject graphObject = response.getGraphObject();
                    String userAppId = null;
                    if (graphObject != null)
                    {
                        userAppId = (String)graphObject.getProperty("custom_audience_third_party_id");
                    }
                    if (userAppId != null)
                    {
                        LiquidStorage.setFacebookUserAppId(userAppId);
                    }
                }

            });
            request.executeAsync();
        }
    }

    /**
     * Logs the tutorial completion event with success 1 and content id tutor_main. Any failure,
     * including an unset logger, is printed only.
     */
    public void logEventTutorCompleted()
    {
        try
        {
            Bundle parameters = new Bundle();
            parameters.putString("fb_success", "1");
            parameters.putString("fb_content_id", "tutor_main");

            logger.logEvent("fb_mobile_tutorial_completion", parameters);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Parameters are built by string concatenation, so a null argument is sent as the text null.
     * price is parsed as the value to sum; a null or unparsable price throws, and no event is
     * logged.
     */
    public void logEventPurchased(int numItems, String contentType, String contentId, String currency, String price)
    {
        try
        {
            Log.d("fb|logEventPurchased", "numItems=" + numItems +" contentType=" + contentType + " contentId=" + contentId
                + " currency=" + currency + " price=" + price);
            Bundle parameters = new Bundle();
            parameters.putString("fb_num_items", "" + numItems);
            parameters.putString("fb_content_type", "" + contentType);
            parameters.putString("fb_content_id", "" + contentId);
            parameters.putString("fb_currency", "" + currency);

            logger.logEvent("fb_mobile_purchase", Double.parseDouble(price), parameters);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void logEventActivatedApp()
    {
        try
        {
            logger.logEvent("fb_mobile_activate_app");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    /**
     * Sends the level UserStorage holds at the time of the call.
     */
    public void logEventAchievedLevel()
    {
        try
        {
            Bundle parameters = new Bundle();
            parameters.putString("fb_level", "" + UserStorage.getLevel());
            logger.logEvent("fb_mobile_level_achieved", parameters);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }



    /**
     * Posts an Open Graph level increase with the fixed value 1.
     */
    private void publishTestOpenGraph()
    {
        OpenGraphManager.postIncreaseLevel("1");
    }

    /**
     * Needs the session field to be opened. When it is null or not opened, this logs in and calls
     * itself again on success. When publish_actions is missing, it requests it and posts only once
     * the token is updated. Otherwise it posts right away. A failed login ends the attempt.
     */
    public void tryPublishStory()
    {
        Log.d("fb|tryPublishStory", "tryPublishStory");
        if (session != null && session.isOpened())
        {
            Log.d("fb|tryPublishStory", "session.getPermissions()=" + session.getPermissions());
            List<String> permissions = session.getPermissions();
            if (!permissions.containsAll(PERMISSIONS_FOR_PUBLISH))
            {
                Log.d("fb|tryPublishStory", "no permissions, try to request");
                requestPublishPermissions(session, new Session.StatusCallback()
                {
                    public void call(Session s, SessionState state, Exception exception)
                    {
                        Log.d("fb|tryPublishStory", "call session=" + s + " state=" + state + " exception=" + exception);

                        if (state.equals(SessionState.OPENED_TOKEN_UPDATED))
                        {
                            Log.d("fb|tryPublishStory", "state.equals(SessionState.OPENED_TOKEN_UPDATED");
                            publishTestOpenGraph();
                        }
                    }
                });
            }

            else{
                publishTestOpenGraph();
            }
        }

        else{
            Log.d("fb", "not opened, open for Read");
            login(activity, new AuthListener(){
                @Override
                public void onAuthSucceed() {

                    tryPublishStory();
                }

                @Override
                public void onAuthFail(String error) {
                    Log.d("fb|FacebookConnector", "onAuthFail error=" + error);
                }

            });


        }


    }



}
