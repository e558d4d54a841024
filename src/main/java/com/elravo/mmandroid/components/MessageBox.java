/*
 * Shows a modal message with a title, text and up to two buttons, and reports how it closed to an
 * optional MessageBoxListener. Callers use either the static showMessage overloads or the Builder.
 * Both pack their settings into an options map under fixed keys and ask DialogManager, on the UI
 * thread, to open DIALOG_MESSAGE_BOX. When the dialog is built, prepare reads those keys back into
 * fields, onOK and onCancel record a status, and dismiss passes that status to the listener. A box
 * marked as a tutorial step closes itself on a TUTORIAL_ACTION game event and then opens the boss
 * wall.
 */
package com.elravo.mmandroid.components;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.bosswall.BossWallPost;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.components.tutorial.TutorialParams;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.managers.DialogManager;

import java.util.HashMap;

public class MessageBox extends MessageDialog implements IGameEvent{
    /**
     * Passing this exact constant as ok or cancel text hides that button; prepare compares by
     * reference, not by content.
     */
    public static final String NULL_BTN = "";

    /**
     * Collects settings and hands them to DialogManager in show(). Unlike the static helpers, it
     * also supports an image, a tutorial-step flag and a custom ShowPolicy.
     */
    public static class Builder {
        private DialogManager.ShowPolicy showPolicy = DialogManager.ShowPolicy.getDefaultTouchPolicy();
        private String title;
        private String message;
        private int msgColorResourceId = 0;
        private MessageBoxListener listener;
        private String textOk;
        private String textCancel;
        private String imagePath;
        private boolean asTutorStep = false;
        private Activity activity;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setListener(MessageBoxListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setMessageColor(int msgColorResourceId) {
            this.msgColorResourceId = msgColorResourceId;
            return this;
        }

        public Builder setShowPolicy(DialogManager.ShowPolicy showPolicy) {
            this.showPolicy = showPolicy;
            return this;
        }

        public Builder setTextCancel(String textCancel) {
            this.textCancel = textCancel;
            return this;
        }

        public Builder setTextOk(String textOk) {
            this.textOk = textOk;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setImagePath(String imagePath) {
            this.imagePath = imagePath;
            return this;
        }

        /**
         * Returns void, so it cannot be chained like the other setters.
         */
        public void setAsTutorStep(boolean asTutorStep) {
            this.asTutorStep = asTutorStep;
        }

        /**
         * Only values that were set are written to the map, so prepare's defaults apply to the
         * rest, and a missing title becomes Lang.text("error_header"). The dialog opens on the
         * activity's UI thread after a new DialogManager layer named after this class is added.
         */
        public void show() {
            final HashMap<String, Object> options = new HashMap<String, Object>();
            options.put("title", title == null ? Lang.text("error_header") : title);
            options.put("message", message);
            if (msgColorResourceId != 0)
                options.put("color", msgColorResourceId);
            if (textOk != null)
                options.put("ok", textOk);
            if (textCancel != null)
                options.put("cancel", textCancel);
            if (listener != null)
                options.put("listener", listener);
            if (imagePath != null)
                options.put("image", imagePath);
            if (asTutorStep)
                options.put("asTutorStep", asTutorStep);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogManager.getInstance().addNewLayer(MessageBox.class.getSimpleName());
                    DialogManager.getInstance().showDialog(
                            DialogManager.DIALOG_MESSAGE_BOX,
                            options,
                            showPolicy);
                }
            });
        }
    }

    public MessageBox(Context context, HashMap<String, Object> params) {
        super(context, params);
    }

    /**
     * Both sound fields are cleared after the superclass constructor runs, whatever noSound holds.
     */
    public MessageBox(Context context, HashMap<String, Object> params, boolean noSound) {
        super(context, params, noSound);
        closeSound = null;
        openSound = null;
    }

	@Override
    protected void prepare() {
		if (_params.containsKey("listener"))
			listener = (MessageBoxListener) _params.get("listener");
		
		// The defaults give a single button labeled OK on the cancel side and no ok button. An
		// "ok" entry adds a second button, and NULL_BTN under "cancel" removes the default one.
		cancel = "OK";
		ok = null;
		if (_params.containsKey("ok"))
			if (_params.get("ok") == NULL_BTN)
				ok = null;
			else
				ok = (String) _params.get("ok");
		
		if (_params.containsKey("cancel"))
			if (_params.get("cancel") == NULL_BTN)
				cancel = null;
			else
				cancel = (String) _params.get("cancel");
		
		// Both show paths always supply a title, so the Lang.text("error") default only applies to
		// maps without one.
		title = _params.containsKey("title") ? (String) _params.get("title") : Lang.text("error");
		message = (String) _params.get("message");
		
		// Message text is red unless a color resource id is given. The showMessage overload that
		// takes an ok button and a listener passes R.color.black.
		int color = R.color.red;
		if (_params.containsKey("color"))
			color = (Integer) _params.get("color");
		if (_params.containsKey("image"))
			avatarImagePath = (String) _params.get("image");

        if (_params.containsKey("asTutorStep"))
            asTutorStep = (Boolean) _params.get("asTutorStep");

		// Resolves the resource id to a color; messageTextView must already be bound when prepare
		// runs.
		messageTextView.setTextColor(getContext().getResources().getColor(color));
	}

	@Override
	protected void onStart() {
		super.onStart();
        // The full-screen layout is applied only while TutorialManager reports an active tutorial.
        // The step update and event registration run for every tutorial-step box.
        if (asTutorStep) {
            if (TutorialManager.getInstance().inTutorial()) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)findViewById(R.id.root).getLayoutParams();
                params.leftMargin = 0;
                params.width = LiquidStorage.SCR_WIDTH;
                params.height = LiquidStorage.SCR_HEIGHT;
                findViewById(R.id.root).setLayoutParams(params);

                ViewGroup.MarginLayoutParams params1 = (ViewGroup.MarginLayoutParams)findViewById(R.id.window).getLayoutParams();
                // Centers a 440x320 window in unscaled units: with SCR_WIDTH 1280 and SCALE 2,
                // leftMargin is (640 - 440) / 2 = 100.
                params1.leftMargin = (int) ((LiquidStorage.SCR_WIDTH / LiquidStorage.SCALE - 440.f) / 2);
                params1.topMargin = (int) ((LiquidStorage.SCR_HEIGHT / LiquidStorage.SCALE - 320.f) / 2);
                findViewById(R.id.window).setLayoutParams(params1);
            }
            onTutorialStepUpdate(TutorialParams.Class.BossBattleWindow);
            onTutorialStepVisible();
            GameEvents.addListener(GameEvents.Events.TUTORIAL_ACTION, this);
        }
	}

    private MessageBoxListener listener = null;
	
	/**
	 * Stays STATUS_CLOSE unless onOK or onCancel ran, so a box closed any other way reports 0 to
	 * the listener.
	 */
	private int result = STATUS_CLOSE;
	
	public static final int STATUS_CLOSE = 0;
	public static final int STATUS_OK = 1;
	public static final int STATUS_CANCEL = 2;
	/**
	 * One-shot flag. It is set by showMessage(message, title, true), then read and reset by the
	 * next initDialog, so only the next box built gets the 18 px title.
	 */
	private static boolean isSmallTitle = false;
	
	@Override
	protected void initDialog() {
		super.initDialog();
		if (isSmallTitle) {
			((TextView) findViewById(R.id.message_text_title)).setTextSize(TypedValue.COMPLEX_UNIT_PX, 18);
		}
		isSmallTitle = false;
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		if (asTutorStep) {
			GameEvents.removeListener(GameEvents.Events.TUTORIAL_ACTION, this);
		}
		if (listener != null) {
			listener.onClose(result);
		}
	}
	
	@Override
	protected void onOK() {
		// The status is recorded before the superclass handler runs, so it is already set if that
		// handler dismisses and the listener is notified.
		result = STATUS_OK;
		super.onOK();
	}
	
	@Override
	protected void onCancel() {
		result = STATUS_CANCEL;
		super.onCancel();
	}

    private boolean asTutorStep = false;

    @Override
    public void onGameEvent(GameEvents.Events eventType) {
        if (eventType == GameEvents.Events.TUTORIAL_ACTION) {
            dismiss();
            BossWallPost.get().showWallWindow();
            GameEvents.removeListener(GameEvents.Events.TUTORIAL_ACTION, this);
        }
    }

    public interface MessageBoxListener {
		public void onClose(int result);
	}
	
	public static void showMessage(String message, String title, boolean isSmallTitle) {
		MessageBox.isSmallTitle = isSmallTitle;
		showMessage(message, title);
	}
	
	/**
	 * All the convenience overloads end in the six-argument showMessage, and a 0 color keeps
	 * prepare's red default.
	 */
	public static void showMessage(String message) {
		showMessage(message, null);
	}
	
    public static void showMessage(String message, String title) {
        showMessage(message, title, 0, null, null, null);
    }
    
	public static void showMessage(String message, String title, int msgColorResourceId) {
        showMessage(message, title, msgColorResourceId, null, null, null);
    }
	
	public static void showMessage(String message, String title, String cancelBtn) {
		showMessage(message, title, 0, null, cancelBtn, null);
	}
	
	public static void showMessage(String message, String title, String okBtn, MessageBoxListener listener) {
		showMessage(message, title, R.color.black, okBtn, null, listener);
	}
	
	/**
	 * Unlike Builder.show, this adds no new DialogManager layer and always uses the default touch
	 * policy. The options map is final so the UI-thread runnable can read it.
	 */
	public static void showMessage(String message, String title, int msgColorResourceId, String okBtn, String cancelBtn, MessageBoxListener listener) {
		final HashMap<String, Object> options = new HashMap<String, Object>();
		options.put("title", title == null ? Lang.text("error_header") : title);
		options.put("message", message);
		if (msgColorResourceId != 0)
			options.put("color", msgColorResourceId);
		if (okBtn != null)
			options.put("ok", okBtn);
		if (cancelBtn != null)
			options.put("cancel", cancelBtn);
		if (listener != null)
			options.put("listener", listener);
		LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
                DialogManager.getInstance().showDialog(
                        DialogManager.DIALOG_MESSAGE_BOX,
                        options,
                        DialogManager.ShowPolicy.getDefaultTouchPolicy());
			}
		});			
	}
}
