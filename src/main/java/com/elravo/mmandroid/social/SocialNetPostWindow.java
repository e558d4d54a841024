/*
 * Shows the tell-friends dialog, whose embedded SocialWidget acts as the SocialView of a
 * SocialNetPost built with the caller's PostImplementation. Posting happens on cancellation: the
 * red button cancels the window, and so does touching outside it. The cancel listener then asks
 * the widget to post.
 */
package com.elravo.mmandroid.social;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.SocialWidget;
import com.elravo.mmandroid.components.AmuletWindow;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;

import java.util.Map;

public class SocialNetPostWindow extends AmuletWindow {
    public enum AuthState {AUTH, NOT_YET}

    public SocialNetPost netPost;

    private SocialWidget socialWidget;
    private TextView messageText;

    public SocialNetPostWindow(Context context, Map<String, Object> params, SocialNetPost.PostImplementation postImpl) {
        super(context);
        View view = setContent(R.layout.tell_friends);

        mBlueButton.setVisibility(View.GONE);
        mRedButton.setText(Lang.text("social.brag"));
        mRedButton.setOnClickListener(onClickListener);

        socialWidget = (SocialWidget) view.findViewById(R.id.frame_share);
        // The widget receives its listener from SocialNetPost here, so its taps reach the login
        // and posting logic there.
        netPost = new SocialNetPost(LiquidStorage.getCurrentActivity(),
                getContext(), socialWidget, postImpl);

        messageText = (TextView) view.findViewById(R.id.text_message);
        // like to post text
        TextView likeToPost = (TextView) view.findViewById(R.id.like_to_post_text);
        likeToPost.setText(Lang.text("liketoposttext"));

        setTitle(Lang.text("wall.header"));
        setImage("gfx/images/data/npc/Quests_Avatar_Katarina.png");
        // With this set, an outside touch also cancels the window and therefore also triggers
        // tryPost, not just the red button.
        setCanceledOnTouchOutside(true);

        setOnCancelListener(onCancelListener);
    }

    /**
     * This is valid only after construction, since messageText is looked up in the constructor.
     */
    public void setMessage(String msg) {
        messageText.setText(msg);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bttn_red:
                    // This calls cancel rather than dismiss, because only cancellation reaches
                    // onCancelListener and its tryPost call.
                    SocialNetPostWindow.this.cancel();
                    break;
            }
        }
    };

    private DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            socialWidget.tryPost();
        }
    };
}
