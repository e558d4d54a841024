/*
 * Shows one owner's wall as a dialog. The constructor loads the background, scales the layout and
 * copies the listener, both uids and the shared message list from WallMessagePost. onCreate binds
 * the views, shows the avatar and name of either the visited player or the user, and attaches an
 * adapter over that list. WallMessagePost changes the list and then calls refresh, which redraws
 * the rows and switches the empty-wall text on or off.
 */
package com.elravo.mmandroid.wall;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.BaseWindow;
import com.elravo.mmandroid.components.LoaderImageView;
import com.elravo.mmandroid.data.FriendStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.OtherUserStorage;
import com.elravo.mmandroid.data.UserSocialInfoData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.List;

public class WallWindow extends BaseWindow {

    private MessageAdapter adapter;
    private TextView emptyMessage;

    private WallMessagePost.OnMessagePostListener postListener;
    private WallMessagePost.WallMessageListener messageListener;
    private int uid;
    private int posterUid;
    private List<WallMessageData> messages;

    private ListView messageList;
    private Button postOnWall;
    private ImageView avatar;

    private TextView title, name;

    public interface OnLoadListener{
        public void onLoadComplete();
    }

    /**
     * setScaleX and setScaleY below need API level 11.
     */
    @TargetApi(11)
    public WallWindow(Context context, WallMessagePost controller) {
        super(context, R.layout.wall_window, false);

        LoaderImageView.loadDownloadableBitmapToUi(((ImageView) findViewById(R.id.wall_window_bkg)),
                "gfx/drawable_resources/wall_window_bg.jpg");

        // Scales the whole view tree from root to the device screen.
        MiscFuncs.scaleAll(findViewById(R.id.root));

        if(LiquidStorage.SCR_HEIGHT==552){
            // shrink the content to fit 552px-high screens
            View content = findViewById(R.id.content);
            FrameLayout.LayoutParams lp=(FrameLayout.LayoutParams) content.getLayoutParams();
            lp.topMargin=-16;
            content.setLayoutParams(lp);
            content.setScaleX(0.93f);
            content.setScaleY(0.93f);
        }

        // The same controller object serves both roles: the post button and each WallCell.
        this.postListener=controller.listener;
        this.messageListener=controller.listener;
        this.uid=controller.wallOwnerUid;
        // The reference is kept, not copied, so later changes made by WallMessagePost show up
        // after refresh.
        this.messages=controller.messages;
        this.posterUid=controller.posterUid;
        // Touching outside the dialog cancels it.
        this.setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        postOnWall = (Button)findViewById(R.id.bttn_post);
        avatar = (ImageView)findViewById(R.id.avatar);
        messageList = (ListView)findViewById(R.id.message_list);
        emptyMessage = (TextView) findViewById(R.id.message_empty);
        setTextToTextView(R.id.message_empty, Lang.text("soc_wall_noMessages"), false);

        // Posting is disabled only when the owner has no friend social info and the user has none
        // either.
        if(FriendStorage.getFriendSocialInfoData(uid) == null && UserStorage.getSocialInfo() == null){
            postOnWall.setEnabled(false);
        }

        int avatarId;
        if(LiquidStorage.isOtherPlayer()) {
            avatarId = UserSocialInfoData.getAvatarLargeResourceId(OtherUserStorage.getAvatarId());
        }
        else{
            // The avatar resource id falls back to 0 when the user has no social info.
            avatarId = UserStorage.getSocialInfo() != null ? UserStorage.getSocialInfo().avatarLargeResourceId() : 0;
        }
        avatar.setImageResource(avatarId);

        postOnWall.setOnClickListener(listener);
        postOnWall.setText(Lang.text("soc_wall_write"));

        title = (TextView)findViewById(R.id.title);
        title.setText(Lang.text("soc_wall_title"));
        name = (TextView)findViewById(R.id.name);

        String playerName;
        if(LiquidStorage.isOtherPlayer()) {
            playerName = OtherUserStorage.getName();
        }else{
            playerName = UserStorage.getSocialInfo() != null ? UserStorage.getSocialInfo().nickname : "";
        }
        name.setText(playerName);

        adapter = new MessageAdapter();
        messageList.setAdapter(adapter);


        postOnWall.setTypeface(MapActivity.fgMediumCond);
        title.setTypeface(MapActivity.fgDemiCond);
        name.setTypeface(MapActivity.fgDemiCond);
    }
    private View.OnClickListener listener=new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // uid is the wall owner, so the text input posts to the owner's wall.
            postListener.onMessagePost(uid);
        }

    };

    /**
     * Reads the shared list directly, so the row count and contents follow every messagesLoaded
     * swap.
     */
    private class MessageAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            WallCell messageView;
            // Recycled rows are reused as WallCell. New ones get a fixed 519 by 97 layout size.
            if(convertView == null){
                messageView = new WallCell(getContext(), messageListener, uid, posterUid);
                messageView.setLayoutParams(new AbsListView.LayoutParams(519, 97));
            }
            else{
                messageView = (WallCell)convertView;
            }
            WallMessageData messageData = (WallMessageData)getItem(position);
            messageView.setData(messageData);
            messageView.setWindow(WallWindow.this);
            // Only row 0 can be highlighted, and only when its poster is the owner. Because
            // sorting puts the owner's posts first, this marks the owner's newest post.
            messageView.setHighlightedBackground(position == 0 && uid == messageData.uid);
            return messageView;
        }
    }

    public void refresh(){
        // views are only set up once onCreate has run
        if(messageList != null) {
            // notifyDataSetChanged picks up the changed list, and invalidateViews forces the
            // visible rows to redraw.
            adapter.notifyDataSetChanged();
            messageList.invalidateViews();
            if (adapter.getCount() == 0) {
                emptyMessage.setVisibility(View.VISIBLE);
            }
            else {
                // INVISIBLE hides the empty-wall text but keeps its layout space.
                emptyMessage.setVisibility(View.INVISIBLE);
            }
        }
    }
}
