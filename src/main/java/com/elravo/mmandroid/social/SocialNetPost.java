/*
 * Coordinates posting to Facebook, Twitter and VK: it tracks which networks are logged in, drives
 * their login flows, and passes the user's choices to a caller-supplied PostImplementation. The
 * constructor picks up the map activity's Facebook connector and creates a Twitter connector. When
 * a SocialView is given, it wires that view to mWallPostListener and primes its buttons and check
 * boxes. The view then calls back into the listener for logins, posting and saving check states,
 * which are stored through SocialNetPostSettingsStore. A single authLock flag is shared by all
 * three login flows, so only one can be in progress at a time.
 */
package com.elravo.mmandroid.social;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.components.MessageBox;
import com.elravo.mmandroid.components.RewardType;
import com.elravo.mmandroid.components.RewardWindow;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.integration.Analytics;
import com.elravo.mmandroid.social.facebook.FacebookConnector;
import com.elravo.mmandroid.social.twitter.TwitterConnector;
import com.elravo.mmandroid.social.twitter.TwitterDialogListener;
import com.elravo.mmandroid.social.vksdk.VKManager;

public class SocialNetPost {
    public enum SocialType {TWITTER, FACEBOOK};

    public interface DialogWallPostListener {
        public void onPost(boolean alsoToFacebook, boolean alsoToTwitter, boolean alsoToVkontakte);
        public void onAuthFacebook();
        public void onAuthTwitter();
        public void onAuthVkontakte();
        void onCheckersSave(boolean facebook, boolean twitter, boolean vkontakte);
    }
    public interface PostImplementation {
        void onPost(FacebookConnector fb, boolean doFacebook,
                    TwitterConnector tw, boolean doTwitter,
                    boolean doVK);
    }
    public interface SocialView {
        void setListener(DialogWallPostListener listener);

        void setFacebookButtonState(boolean state);

        void setTwitterButtonState(boolean state);

        void setVkButtonState(boolean state);

        void setFacebookChecked(boolean state);

        void setTwitterChecked(boolean state);

        void setVkChecked(boolean state);
    }

    /**
     * This stays null when no view is passed in, and the login callbacks then skip their button
     * updates.
     */
    private SocialView dialog;
    public SocialNetPost(Activity act, Context context, SocialView view, PostImplementation postImpl){
        this.context = context;
        this.activity = act;

        facebook = LiquidStorage.getMapActivity().facebook;
        facebook.updateSession();
        twitter = new TwitterConnector(context);

        // Without a view, only the connectors, postImpl and analytics are set up, and nothing
        // registers mWallPostListener.
        if (view != null) {
            initView(view);
        }

        post = postImpl;

        analytics = Analytics.getInstance();
    }

    private void initView(SocialView view){
        dialog = view;
        dialog.setListener(mWallPostListener);

        // The button states show whether each network is logged in right now. The check boxes show
        // the user's last saved choice, which defaults to checked.
        boolean twitterAuth, facebookAuth, vkAuth;
        twitterAuth = twitter.isAuthenticated();
        facebookAuth = facebook.isSessionValid();
        vkAuth = VKManager.get().isLoggedIn();

        boolean fc = SocialNetPostSettingsStore.isFacebookChecked(context);
        boolean tc = SocialNetPostSettingsStore.isTwitterChecked(context);
        boolean vc = SocialNetPostSettingsStore.isVkChecked(context);

        dialog.setFacebookButtonState(facebookAuth);
        dialog.setTwitterButtonState(twitterAuth);
        dialog.setVkButtonState(vkAuth);

        dialog.setFacebookChecked(fc);
        dialog.setTwitterChecked(tc);
        dialog.setVkChecked(vc);
    }

    private DialogWallPostListener mWallPostListener = new DialogWallPostListener() {

        @Override
        public void onAuthTwitter() {
            // This is ignored when already logged in or while any network's login is pending. The
            // lock set here is released by every outcome of twitterAuthListener.
            if (!twitter.isAuthenticated() && !authLock) {
                GameEvents.dispatchEvent(GameEvents.Events.STOP_ANIMATION, true);
                setAuthLock(true);
                twitter.login(twitterAuthListener);
            }
        }

        @Override
        public void onAuthFacebook() {
            if (!facebook.isSessionValid() && !authLock) {
                setAuthLock(true);
                facebook.login(activity, new FacebookConnector.AuthListener() {
                    @Override
                    public void onAuthSucceed() {
                        if (dialog != null) {
                            dialog.setFacebookButtonState(true);
                            // The Facebook auth reward window is shown only when a view is
                            // attached and analytics reports no earlier Facebook authorisation.
                            if(!analytics.alreadyAuthorized(SocialType.FACEBOOK))
                                RewardWindow.showWindow(RewardType.FB_AUTH);
                        }
                        setAuthLock(false);
                    }

                    @Override
                    public void onAuthFail(String error) {
                        Log.d("fb|SocialNetPost", "onAuthFail error=" + error);
                        // Failure releases the lock so the user can try any network again.
                        setAuthLock(false);
                    }
                });
            }
        }

        @Override
        public void onAuthVkontakte() {
            if (!VKManager.get().isLoggedIn() && !authLock) {
                setAuthLock(true);
                VKManager.get().login(new VKManager.VKLoginListener() {
                    @Override
                    public void onSuccess(String user_id) {
                        if (dialog != null) {
                            dialog.setVkButtonState(true);
                        }
                        setAuthLock(false);
                    }

                    @Override
                    public void onFailure() {
                        setAuthLock(false);
                    }
                });
            }
        }

        @Override
        public void onPost(boolean onFacebook, boolean onTwitter, boolean onVkontakte) {
            // Each requested network is also checked against its current login, so a box left
            // ticked for a logged-out network is skipped. For example, onTwitter true with no
            // Twitter login passes doTwitter false.
            post.onPost(facebook, onFacebook && facebook.isSessionValid(),
                    twitter, onTwitter && twitter.isAuthenticated(),
                    onVkontakte && VKManager.get().isLoggedIn());
            // The ticks are saved as the user set them, not as the login-filtered values, so they
            // come back the next time the view opens.
            SocialNetPostSettingsStore.save(onFacebook, onTwitter, onVkontakte, context);
        }

        @Override
        public void onCheckersSave(boolean facebook, boolean twitter, boolean vkontakte) {
            SocialNetPostSettingsStore.save(facebook, twitter, vkontakte, context);
        }
    };

    private TwitterDialogListener twitterAuthListener = new TwitterDialogListener() {
        public void onComplete(Bundle values) {
            if (dialog != null) {
                dialog.setTwitterButtonState(true);
            }
            // The lock is released on every outcome (complete, error, cancel and Twitter error);
            // otherwise all later login taps would be ignored.
            setAuthLock(false);
            Quest.check_quest_fin(0, null);
        }

        public void onError() {
            setAuthLock(false);
            MessageBox.showMessage(Lang.text("twitter.auth.error"));
        }

        public void onCancel(){
            setAuthLock(false);
        }

        @Override
        public void onTwitterError() {
            setAuthLock(false);
            MessageBox.showMessage(Lang.text("twitter.error"));
        }
    };

    private void setAuthLock(boolean lock){
        authLock = lock;
    }

    private Context context;
    private Activity activity;
    private FacebookConnector facebook;
    private TwitterConnector twitter;

    private PostImplementation post;

    /**
     * This is true while a login started from this object has not reported back; it is set and
     * cleared only through setAuthLock.
     */
    private boolean authLock;

    private Analytics analytics;
}
