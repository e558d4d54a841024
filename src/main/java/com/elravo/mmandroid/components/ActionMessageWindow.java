/*
 * Shows a one-button message dialog built from a JSON object. It shows either the given text and
 * button label, or a "you get" line with the image of the artikul named by bonusType. When the
 * JSON carries a non-null bonus_id, cancelling the dialog claims that bonus and rechecks friends.
 * The blue button cancels the dialog and then reports finished quests through BaseCommand.success.
 * A window built with only a Context has no JSON, so it shows the bare layout with an unwired
 * button.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.BaseCommand;
import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.FriendStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionMessageWindow extends AmuletWindow {

	private JSONObject jsonData;
	private TextView actionMessage;
	private ImageView image;

	public ActionMessageWindow(Context context) {
		super(context);
	}

	/**
	 * Expects a JSONObject stored under "json".
	 */
	public ActionMessageWindow(Context context, Map<String, Object> aData) {
		super(context);
		jsonData = (JSONObject) aData.get("json");
	}

	public ActionMessageWindow(Context context, JSONObject initialParams) {
		super(context);
		jsonData = initialParams;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View layout = setContent(R.layout.action_message_dialog);
		MiscFuncs.scaleAll(view);
		// Returns before the button listener is set, so without data the blue button does nothing.
		if (jsonData == null) {
			return;
		}
		mBlueButton.setOnClickListener(clickListener);
		try {
			actionMessage = (TextView) layout.findViewById(R.id.action_message);
			actionMessage.setTypeface(MapActivity.fgMediumCond);
			image = (ImageView) layout.findViewById(R.id.action_bonus_image);
			
			// The cancel listener is installed only here, so the bonus is claimed only when
			// bonus_id holds a value.
			if (jsonData.has("bonus_id") && !jsonData.isNull("bonus_id")) {
				setOnCancelListener(cancelListener);	
				image.setVisibility(View.VISIBLE);
			} else {
				image.setVisibility(View.GONE);
			}
			boolean need_title = false;
			// The text branch needs both "text" and "text1"; "title" is honoured only inside this
			// branch.
			if (jsonData.has("text") && jsonData.has("text1")) {
				if (jsonData.has("title"))
					need_title = true;
				String message = jsonData.getString("text");
				// Messages containing a link are rendered as HTML, and LinkMovementMethod makes
				// the links tappable.
				if (message.contains("<a href")) {
					actionMessage.setText(Html.fromHtml(message));
					actionMessage.setClickable(true);
					actionMessage.setMovementMethod(LinkMovementMethod.getInstance());
				} else {
					actionMessage.setText(message);
				}
				mBlueButton.setText(jsonData.getString("text1"));
			} else {
				// A missing "bonusType" throws JSONException, and the catch below dismisses the
				// dialog. An unknown artikul keeps the layout's default text.
				ArtikulData art = ArtikulStorage.getArtikul(jsonData.getInt("bonusType"));
				mBlueButton.setText(Lang.text("gifts.get"));
				if (art!=null) {
					actionMessage.setText(String.format(Lang.text("you.get"), Lang.text(art.title)));
					image.setVisibility(View.VISIBLE);
					LoaderImageView.LoaderImageViewToExistNeedStub(image,art.getFullFileName(), R.drawable.diamond);
				}
			}
			if (!need_title)
				setTitle(Lang.text("your.gift"));
			else
				setTitle(jsonData.getString("title"));
			
			mRedButton.setVisibility(View.GONE);
			setImage("gfx/images/data/npc/Quests_Avatar_Katarina.png");

		} catch (JSONException e) {
			e.printStackTrace();
			dismiss();
		}
	}

	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			try {
				UserStorage.addBonus(jsonData.getInt("bonus_id"), true);
				FriendStorage.checkFriends(null);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	};

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Cancelling first runs the bonus-claim listener, so the bonus is added before
			// finished quests are checked.
			cancel();
			HashMap<String, Object> result = new HashMap<String, Object>();
			result.put("fin_quests", Quest.check_quest_fin(0, null));
			BaseCommand.success(result);
		}

	};
}
