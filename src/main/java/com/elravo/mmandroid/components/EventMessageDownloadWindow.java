/*
 * A dialog that shows download progress for a content pack tied to an event message, or for every
 * outstanding pack at once when the message code is "load_all". The constructor splits the
 * localized message into in-progress and finished text, then init builds the widgets, attaches a
 * progress listener to the ContentManager task for the pack, and sets the buttons and text from
 * the task's current state. The progress bar and text view are stored on the EventMessageData,
 * which also receives this window's finish callback through generateListener. dismiss detaches the
 * listener and clears those references. Static fields hold download-all progress shared across
 * windows: onLinkAll fills the list and count, and init averages progress over that count.
 */
package com.elravo.mmandroid.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.data.EventMessageData;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.RoomData;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.dlc.ContentManager;
import com.elravo.mmandroid.dlc.ContentManager.StateTask;

import java.util.ArrayList;

public class EventMessageDownloadWindow extends BaseWindow {

    /**
     * Shared download-all progress; init divides it by numOfPacksToDownload, so a value of 150
     * with 2 packs shows 75%.
     */
    public static int progress = 0;
    /**
     * Set by onLinkAll; while it is nonzero, init shows the averaged percentage and disables the
     * download-all button.
     */
    public static int numOfPacksToDownload = 0;
    /**
     * Pack ids gathered by onLinkAll; the final list is cleared and refilled on each run.
     */
    public final static ArrayList<String> nameOfAllPacksToDownload = new ArrayList<>();

    public interface IOnFinishDownload {
        public void onFin();
    }

    private EventMessageData eMData;
    /**
     * Set by the constructor before init runs: index 0 is the text shown while downloading and
     * index 1 the text shown once finished.
     */
    private String[] parts = null;

    /**
     * Finish callback passed to generateListener: swaps in the finished text and hides the back
     * button, relying on parts having been set in the constructor.
     */
    private final IOnFinishDownload listener = new IOnFinishDownload() {
        @Override public void onFin() {
            setTextToTextView(R.id.action_text, parts[1].trim(), false);
            findViewById(R.id.button2_back).setVisibility(View.GONE);

        }
    };

    public EventMessageDownloadWindow(Context context, EventMessageData eMData) {
        super(context);
        // Inflates through the current activity from LiquidStorage rather than through the context
        // argument.
        LayoutInflater inflater = (LayoutInflater) LiquidStorage.getCurrentActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_action_window, null, true);
        setContentView(layout);
        ImageView bkg = ((ImageView) findViewById(R.id.dialog_event_bkg));
        LoaderImageView.loadDownloadableBitmapToUi(bkg, "gfx/drawable_resources/event_bkg_top.jpg");
        this.eMData = eMData;

            String string = Lang.text(eMData.message);

            // Text before "#end#" is shown while downloading, text after it once finished
            if (string.contains("#end#")) {
                // The limit of -1 keeps trailing empty strings, so "Loading#end#" yields
                // ["Loading", ""] and parts[1] still exists.
                parts = string.split("#end#", -1);
            } else {
                // Without the marker, both states show the same text.
                parts = new String[]{string, string};
            }
            init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB) private void init() {


        // Used when buttons has no "-"; "x-y" instead splits into ["x", "y"], and index 1 becomes
        // the buy button label.
        String[] butInfo = new String[] {"null", "null"};
        if (eMData.buttons.contains("-")) {
            butInfo = eMData.buttons.trim().split("-");
        }
        boolean isDownloadFinished = false;

        // Shrink the dialog slightly on 552px-high screens
        if (LiquidStorage.SCR_HEIGHT == 552) {
            findViewById(R.id.content).setScaleX(0.93f);
            findViewById(R.id.content).setScaleY(0.93f);

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ((RelativeLayout) findViewById(R.id.content)).getLayoutParams();
            lp.topMargin = -31;
            findViewById(R.id.content).setLayoutParams(lp);
        }

        setTextToButton(R.id.close_button, Lang.text("download.btn_close"), false);
        ((ImageView) findViewById(R.id.scale)).setVisibility(View.VISIBLE);
        eMData.scaleProgress = (ProgressBar) findViewById(R.id.scale_progress);
        eMData.scaleProgress.setVisibility(View.VISIBLE);
        eMData.progressText = (TextView) findViewById(R.id.action_timer);
        eMData.progressText.setVisibility(View.VISIBLE);
        eMData.progressText.setText("");


        // Guards the division by zero when no download-all run is counted.
        if(numOfPacksToDownload != 0) {
            int prog = progress / numOfPacksToDownload;
            eMData.progressText.setText(Integer.toString(prog) + "%");
            eMData.scaleProgress.setProgress(prog);
        }

        final String nameOfContentPack = eMData.getDownloadTaskPackIdFromButton();
        // A listener that already exists on the data is reused. For load_all, no per-pack listener
        // is made here because onLinkAll attaches a global one.
        if((eMData.updateListenerForEventMessageWindow==null)&&(!eMData.code.equals("load_all"))) {


            eMData.generateListener(nameOfContentPack, listener);

            ContentManager.getInstance().setListenerDTask(nameOfContentPack, eMData.updateListenerForEventMessageWindow);

        }


        StateTask stateOfTask = ContentManager.getInstance().getDTaskState(nameOfContentPack);
        // A download-all has no single task, so its state comes from the static
        // EventMessageData.state.
        if(eMData.code.equals("load_all")) {
            stateOfTask = EventMessageData.state;
        }
        // Only FINISHED_OK counts as done. A finished window drops its listener, shows the
        // complete text with a full bar, and refreshes the amulets list.
        if ((stateOfTask == StateTask.FINISHED_OK)) {
            isDownloadFinished = true;
        }
        if (isDownloadFinished) {
            ContentManager.getInstance().removeListenerDTask(nameOfContentPack, eMData.updateListenerForEventMessageWindow);
            eMData.progressText.setText(Lang.text("download_complete.title0"));
            eMData.scaleProgress.setProgress(100);
            GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
        }

        setTextToTextView(R.id.action_header, Lang.text(eMData.title), true);
        // Picks the finished or in-progress half of the message to match the state found above.
        setTextToTextView(R.id.action_text, isDownloadFinished ? parts[1].trim() : parts[0].trim(), false);

        TextView currentText = ((TextView) findViewById(R.id.action_text));
        currentText.setTypeface(MapActivity.fgMediumCond);

        ScrollView content_scroll = (ScrollView) findViewById(R.id.action_content_scroll);
        RelativeLayout.LayoutParams content_scroll_params = (RelativeLayout.LayoutParams) content_scroll.getLayoutParams();
        // Screens shorter than the threshold cap the scroll area at 260 pixels.
        if (LiquidStorage.SCR_HEIGHT < LiquidStorage.SCR_HEIGHT_FOR_CHANGE_VIEWS) {
            content_scroll_params.height = 260;
        }
        content_scroll.setLayoutParams(content_scroll_params);

        ImageView imageView = (ImageView) findViewById(R.id.action_pic);
        imageView.setImageBitmap(ImagePreloader.getInstance().get(eMData.getFullHader()));
        // A single-pack window gets a shortcut to the download-all window plus a buy button that
        // starts this pack. The button disables itself after one click so the bundle is not queued
        // twice.
        if(!eMData.code.equals("load_all")) {
            findViewById(R.id.button_loadall_back).setVisibility(View.VISIBLE);
            Button loadAll = (Button) findViewById(R.id.load_all_button);
            loadAll.setText(Lang.text("download_all.btn"));
            loadAll.setTypeface(MapActivity.fgMediumCond);
            loadAll.setOnClickListener(this);

            // Uses the translation of butInfo[1] when it is non-empty, otherwise the raw text of
            // butInfo[1].
            final Button  buy_button = (Button) setTextToTextViewAndGetIt(R.id.buy_button, (!Lang.text(butInfo[1]).equals(""))? Lang.text(butInfo[1]) : butInfo[1], false);
            buy_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLink(nameOfContentPack);
                    buy_button.setEnabled(false);
                }
            });
        } else {
            final Button  buy_button = (Button) setTextToTextViewAndGetIt(R.id.buy_button, Lang.text("download_all.btn"), false);
            // Starting another download-all is blocked while a run is counted.
            if(numOfPacksToDownload !=0) {
                buy_button.setEnabled(false);
            }
            buy_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLinkAll();
                    buy_button.setEnabled(false);
                }
            });

        }

        // The buy button stays enabled only when no task exists (PACK_NONE) or the last attempt
        // failed (FINISHED_ERROR), which lets a failed download be retried.
        if((stateOfTask != StateTask.PACK_NONE)&&(stateOfTask != StateTask.FINISHED_ERROR)) {
            ((Button)findViewById(R.id.buy_button)).setEnabled(false);
        }

        ((ImageView)findViewById(R.id.dialog_action_big_bkg)).setImageResource(R.drawable.item_bkg_big_green);

        // Each code places slot_big below the message text. A room pack also shows the room's
        // picture loaded from its fileName.
        if (eMData.code.equals("load_room_pack")) {
            findViewById(R.id.img).setVisibility(View.GONE);
            findViewById(R.id.dialog_action_room_frame).setVisibility(View.VISIBLE);
            findViewById(R.id.dialog_action_room_image).setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)findViewById(R.id.slot_big).getLayoutParams();
            lp.addRule(RelativeLayout.BELOW, R.id.action_text);
            lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            findViewById(R.id.slot_big).setLayoutParams(lp);

            RoomData rd = RoomDataStorage.roomWithDownloadAction(eMData.id);
            findViewById(R.id.take_button2).setVisibility(View.GONE);
            ImageView img = (ImageView) findViewById(R.id.img);
            FrameLayout.LayoutParams lp1 = (FrameLayout.LayoutParams) img.getLayoutParams();
            lp1.width = 90;
            lp1.height = 90;
            img.setLayoutParams(lp1);

            // The path is built from the file name of the room found by this event's id.
            LoaderImageView.LoaderImageViewToExist((ImageView) findViewById(R.id.dialog_action_room_image), "gfx/images/data/rooms/" + rd.fileName + ".jpg");
        } else if(eMData.code.equals("load_pack")) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)findViewById(R.id.slot_big).getLayoutParams();
            lp.addRule(RelativeLayout.BELOW, R.id.action_text);
            lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            findViewById(R.id.slot_big).setLayoutParams(lp);
            findViewById(R.id.take_button2).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.img)).setImageResource(R.drawable.item);
        } else if(eMData.code.equals("load_all")) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)findViewById(R.id.slot_big).getLayoutParams();
            lp.addRule(RelativeLayout.BELOW, R.id.action_text);
            lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            findViewById(R.id.slot_big).setLayoutParams(lp);
            findViewById(R.id.take_button2).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.img)).setImageResource(R.drawable.img_load_all);
        }



        // Both take buttons are hidden whatever the code, even though some branches above already
        // hid take_button2.
        findViewById(R.id.take_button).setVisibility(View.GONE);
        findViewById(R.id.take_button2).setVisibility(View.GONE);
        findViewById(R.id.button_back).setOnClickListener(this);

        findViewById(R.id.close_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Close and back only dismiss. load_all_button dismisses, then opens the download-all
        // event window if storage has one.
        if ((v.getId() == R.id.close_button) || (v.getId() == R.id.button_back)) {
            dismiss();
        } else if (v.getId() == R.id.load_all_button) {
            dismiss();
            EventMessageData emd = EventMessageData.EventMessageStorage.getEventForDownloadAll();
            if(emd!=null) {
                EventMessageWindow.createAndOpenActionWindow(mContext, emd);

            }

        }

    }

    /**
     * Queues the bundle, makes sure a listener exists for it, attaches that listener to the task,
     * and refreshes the amulets list.
     */
    private void onLink(String nameOfContentPack) {
        ContentManager.getInstance().addBundle(nameOfContentPack);

        if(eMData.updateListenerForEventMessageWindow==null) {
            eMData.generateListener(nameOfContentPack, listener);
        }
        ContentManager.getInstance().setListenerDTask(nameOfContentPack, eMData.updateListenerForEventMessageWindow);

        GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
    }

    /**
     * Collects every download-pack event whose task state is PACK_NONE and whose bundle is not
     * loaded yet, then records the count.
     */
    private void onLinkAll() {
        nameOfAllPacksToDownload.clear();
        for(EventMessageData emd : EventMessageData.EventMessageStorage.get().all()) {
            if(emd.getIsDownloadPack()) {
                String bundle = emd.getDownloadTaskPackIdFromButton();
                if((ContentManager.getInstance().getDTaskState(bundle).equals(StateTask.PACK_NONE)) && (!ContentManager.getInstance().isBundleLoaded(bundle))) {
                    nameOfAllPacksToDownload.add(bundle);
                }
            }
        }

        numOfPacksToDownload = nameOfAllPacksToDownload.size();

        // With nothing left to fetch, only the amulets list is refreshed.
        if(numOfPacksToDownload == 0){
            GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
        } else {
            // Only the first collected pack is queued here, with a global listener from
            // generateGlobalListener attached to it.
            ContentManager.getInstance().addBundle(nameOfAllPacksToDownload.get(0));

            eMData.generateGlobalListener(nameOfAllPacksToDownload.get(0));
            ContentManager.getInstance().setListenerDTask(nameOfAllPacksToDownload.get(0), eMData.updateListenerForEventMessageWindow);

            GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
        }

    }

    @Override
    public void dismiss() {
        super.dismiss();
        // For a single pack, the listener and task entry are removed and the stored references
        // cleared, so init builds a fresh listener the next time the window opens.
        if((eMData.updateListenerForEventMessageWindow != null)&&(!eMData.code.equals("load_all"))) {
            final String packName = eMData.getDownloadTaskPackIdFromButton();
            ContentManager.getInstance().removeListenerDTask(packName, eMData.updateListenerForEventMessageWindow);
            ContentManager.getInstance().removeDTask(packName);
            eMData.updateListenerForEventMessageWindow = null;
            eMData.scaleProgress = null;
            eMData.progressText = null;
        }  else if(eMData.code.equals("load_all")){

            // A download-all keeps its global listener attached; only the view references are
            // cleared, since they point at this closed dialog.
            eMData.scaleProgress = null;
            eMData.progressText = null;
        }
        if(eMData.code.equals("load_all")){
            // Records that the download-all window needs to be shown again.
            LiquidStorage.needToShowDownloadAll = true;
        }

        // Removes this event's id from the shared list of windows already showing.
        if(EventMessageWindow.alreadyShowingWindows.contains(eMData.id)) {
            EventMessageWindow.alreadyShowingWindows.remove(EventMessageWindow.alreadyShowingWindows.indexOf(eMData.id));
        }
    }
}
