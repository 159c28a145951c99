package com.evrelio.finsburygreen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrelio.finsburygreen.content.AppDetails;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import publisher.PlatformServer;

/**
 * Runs the app on Robolectric as its launcher or a link starts it, against the platform
 * stand-in on loopback, and tells what its screens show. Used by the start and by the tests.
 */
public class AppRun {
	public final PlatformServer platform;

	/** Serves the folder and points the app's platform_url setting at it. */
	public AppRun(File content) throws IOException {
		platform = new PlatformServer(content);
		RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
				.putString("platform_url", platform.base()).commit();
	}

	/** A start of the app's process: nothing is held from before but what it saved. */
	public static void coldStart() {
		AppDetails.initialised = false;
		AppDetails.editMode = false;
		AppDetails.libraryPath = "";
		AppDetails.publicationAdapter = null;
		AppDetails.issueAdapter = null;
	}

	/** Launches PublicationListActivity, from a tdifinsbury:// link when path is given. */
	public ActivityController<PublicationListActivity> launch(String path) {
		Intent intent = path == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				: new Intent(Intent.ACTION_VIEW, Uri.parse(platform.base().replace("http://",
						"tdifinsbury://") + path));
		ActivityController<PublicationListActivity> controller = Robolectric.buildActivity(
				PublicationListActivity.class, intent).setup();
		settle();
		return controller;
	}

	/** Opens the activity that the given one started last, if any, as Android would. */
	public static Activity follow(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null)
			return null;
		Class<? extends Activity> type = next.getComponent().getClassName().endsWith(
				"IssueListActivity") ? IssueListActivity.class : IssueDetailActivity.class;
		Activity activity = Robolectric.buildActivity(type, next).setup().get();
		settle();
		return activity;
	}

	/** Runs the main looper until the app's background tasks and messages are all done. */
	public static void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		int quiet = 0;
		for (int i = 0; i < 600 && quiet < 5; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
			quiet = busy ? 0 : quiet + 1;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** The texts that the activity's screen shows, a line each, and any dialog above it. */
	public static String describe(Activity activity) {
		StringBuilder out = new StringBuilder(activity.getClass().getSimpleName() + ": "
				+ activity.getTitle() + "\n");
		describe(activity.getWindow().getDecorView(), out);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			out.append("Dialog:");
			describe(dialog.getWindow().getDecorView(), out);
		}
		return out.toString();
	}

	private static void describe(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append("  ").append(((TextView) view).getText()).append("\n");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				describe(((ViewGroup) view).getChildAt(i), out);
	}

	/** Writes a PNG picture of the activity's screen. */
	public static void screenshot(Activity activity, File file) throws IOException {
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
				Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
