package com.elravo.mmandroid.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.MarketBillingService;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.ui.activity.BaseGameActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/**
 * The host's part of a start, as Android does it: the stand-in server up, the expansion file where the store's
 * download puts it, the launcher activity from the manifest, each activity it starts in turn, the main looper run.
 * It calls none of the game's own classes.
 */
public final class Host {

	/** The main expansion file the preloader checks: version 297, exactly 281751879 bytes. */
	public static final int EXPANSION_VERSION = 297;
	public static final long EXPANSION_SIZE = 281751879L;
	/** The Play Store's package. */
	private static final String STORE = "com.android.vending";

	public Activity current;
	/** The store's in-app billing service on the device; a test may put one that answers paid in its place before the start. */
	public IBinder billing;
	/** The activity that started the current one through an intent sender, and its request: it gets the result back. */
	private Activity asker;
	private ShadowActivity.IntentSenderRequest asked;
	/** When set, each screen is printed and pictured before the next activity replaces it, and at the end. */
	public boolean show;
	private int screens;

	/** Lays the expansion file, starts the launcher activity and follows the activities it starts until quiet. */
	public Activity start(long settleMillis) throws Exception {
		Application app = prepareDevice();
		layExpansionFile(app);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
		launch.setClassName(app, found.get(0).activityInfo.name);
		open(launch);
		// the launcher loads on a thread of its own, in real time, before it starts the next activity
		follow(60000);
		settle(settleMillis);
		show();
		return current;
	}

	/** The device the game runs on, with the stand-in server up: everything but the expansion file. */
	public Application prepareDevice() {
		gameserver.GameServer.start();
		Application app = RuntimeEnvironment.getApplication();
		// a device with the Play Store, whose billing services answer as they do for a player who pays nothing
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(STORE),
				new ComponentName(STORE, "com.android.vending.billing.InAppBillingService"), billing != null ? billing : new InAppBillingService(app));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage(STORE),
				new ComponentName(STORE, "com.android.vending.billing.MarketBillingService"), new MarketBillingService());
		// a device whose shared storage is mounted, as the store's download needs
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the device's own id, which every device has
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c1a2b4d6e7f80");
		// a display whose frames come with the clock, as a device's do: an animation that runs on (a spinner,
		// a pulsing icon) then can't keep the main looper from going idle
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(10));
		return app;
	}

	/** Runs the main looper until another activity is on top or a window asks the player, or the real time is up. */
	public Activity follow(long realMillis) throws Exception {
		final Activity from = current;
		settleUntil(new Condition() {
			@Override
			public boolean holds() {
				Dialog window = ShadowDialog.getLatestDialog();
				return current != from || (window != null && window.isShowing());
			}
		}, realMillis);
		return current;
	}

	/** What a test waits for while the game's own threads work in real time. */
	public interface Condition {
		boolean holds();
	}

	/** Runs the main looper until the condition holds, or the real time is up. */
	public void settleUntil(Condition condition, long realMillis) throws Exception {
		long end = System.currentTimeMillis() + realMillis;
		while (!condition.holds() && System.currentTimeMillis() < end) {
			settle(50);
		}
	}

	public void stop() {
		gameserver.GameServer.stop();
	}

	public static void layExpansionFile(Application app) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName());
		dir.mkdirs();
		File file = new File(dir, "main." + EXPANSION_VERSION + "." + app.getPackageName() + ".obb");
		if (file.length() != EXPANSION_SIZE) {
			ExpansionFile.build(new File("src/main/expansion"), file, EXPANSION_SIZE);
		}
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent) throws Exception {
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
		current = controller.setup().get();
	}

	/** Runs the main looper (and lets the game's own threads run) until the time is up, following started activities. */
	public void settle(long millis) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		for (long spent = 0; spent < millis; spent += 50) {
			for (int frame = 0; frame < 50; frame += 10) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			}
			Thread.sleep(5);
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next == null && current != null) {
				next = shadowOf(current).getNextStartedActivity();
			}
			if (next != null && next.getComponent() != null) {
				ShadowActivity.IntentSenderRequest request = current == null ? null : shadowOf(current).getLastIntentSenderRequest();
				if (request != null && request != asked && request.intentSender instanceof RoboIntentSender
						&& next.filterEquals(shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent())) {
					asker = current;
					asked = request;
				}
				show();
				open(next);
			} else if (asker != null && current.isFinishing()) {
				// the finished screen's result goes back to the activity that asked for it, which comes on top again
				Activity back = asker;
				asker = null;
				shadowOf(back).callOnActivityResult(asked.requestCode, shadowOf(current).getResultCode(), shadowOf(current).getResultIntent());
				current = back;
			}
		}
	}

	private void show() throws Exception {
		if (show) {
			System.out.print(describe());
			System.out.println("picture: " + picture("start-" + (++screens) + "-" + current.getClass().getSimpleName()));
		}
	}

	/** What the screen shows: the activity, the texts and buttons of its views and of the windows on top. */
	public String describe() {
		StringBuilder out = new StringBuilder("== " + current.getClass().getSimpleName() + " ==\n");
		describe(current.getWindow().getDecorView(), out, "  ");
		if (current instanceof BaseGameActivity && ((BaseGameActivity) current).getEngine().getScene() != null) {
			out.append("-- engine scene --\n");
			describe(((BaseGameActivity) current).getEngine().getScene(), out);
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				out.append("-- window ").append(dialog.getClass().getSimpleName()).append(" --\n");
				describe(dialog.getWindow().getDecorView(), out, "  ");
			}
		}
		return out.toString();
	}

	/** The texts the engine's scene shows (room names on the map, labels). */
	private static void describe(IEntity entity, StringBuilder out) {
		if (!entity.isVisible()) {
			return;
		}
		if (entity instanceof Text) {
			out.append("  ").append(((Text) entity).getText()).append('\n');
		}
		for (int i = 0; i < entity.getChildCount(); i++) {
			describe(entity.getChild(i), out);
		}
	}

	private static void describe(View view, StringBuilder out, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
			if (view instanceof Button || text.length() > 0) {
				out.append(indent).append(view instanceof Button ? "[button] " : "").append(name).append(": ").append(text).append('\n');
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				describe(group.getChildAt(i), out, indent);
			}
		}
	}

	/** Measures and lays out a window at the screen's size, as the device does before it draws it. */
	public void layOut(Dialog dialog) throws Exception {
		final View root = dialog.getWindow().getDecorView();
		// a window just shown is put on the screen at the next frame: until then its views have no place in it
		settleUntil(new Condition() {
			@Override
			public boolean holds() {
				return root.isAttachedToWindow();
			}
		}, 5000);
		View screen = current.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.AT_MOST));
		root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
	}

	/** Writes a PNG of the screen and the windows on top under target/. */
	public File picture(String name) throws Exception {
		View root = current.getWindow().getDecorView();
		int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				dialog.getWindow().getDecorView().draw(canvas);
			}
		}
		File file = new File("target", name + ".png");
		try (FileOutputStream stream = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		return file;
	}
}
