/*
 * Drives the app under Robolectric as a user would open it. start() resolves the package's
 * launcher intent and builds that activity, then loops over up to five screens. Each time round it
 * idles the main looper, hands the activity to show(), and builds whichever activity the current
 * one started. show() prints the window's visible texts plus the title, message and texts of any
 * showing dialog, then passes the dialog's or the activity's root view to save(). save() lays the
 * view out at a minimum size and writes it as a PNG.
 */
package com.misatix.android.bothermenotes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start on Robolectric, the host here (README: "Start the app"): builds the launcher
 * activity from the launcher intent, runs the main looper, follows the activities it starts, prints
 * what each screen and dialog shows and saves a screenshot of each under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		// The launcher intent comes from the manifest, so the first screen's class is read from
		// its component rather than named here.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		// The walk ends after screen 5 even if activities keep starting others, or earlier when no
		// activity was started.
		for (int screen = 1; activity != null && screen <= 5; screen++) {
			// Idling first lets posted work run before anything is printed, such as showing a
			// dialog or starting the next activity.
			shadowOf(Looper.getMainLooper()).idle();
			show(activity, screen);
			Intent next = shadowOf(activity).getNextStartedActivity();
			// An intent without a component (an implicit one) names no class to build, so it also
			// ends the walk.
			if (next == null || next.getComponent() == null)
				break;
			System.out.println("-> starts " + next.getComponent().getClassName());
			activity = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
	}

	private static void show(Activity activity, int screen) throws Exception {
		System.out.println("== Screen " + screen + ": " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
		View root = activity.getWindow().getDecorView();
		printTexts(root, "   ");
		// The latest dialog is looked up globally, so it may belong to an earlier screen; only one
		// still showing is printed, and its window then replaces the activity's as the screenshot
		// root.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("   Dialog:");
			if (dialog instanceof AlertDialog)
				System.out.println("     " + shadowOf((AlertDialog) dialog).getTitle() + ": " + shadowOf((AlertDialog) dialog).getMessage());
			printTexts(dialog.getWindow().getDecorView(), "     ");
			root = dialog.getWindow().getDecorView();
		}
		save(root.getRootView(), new File("target/screen" + screen + "-" + activity.getClass().getSimpleName() + ".png"));
	}

	private static void printTexts(View v, String indent) {
		// A hidden or gone view is skipped together with all its children, so texts inside a
		// hidden container are not printed.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(indent + "[" + v.getClass().getSimpleName() + "] " + ((TextView) v).getText());
		// The recursion is depth first, so texts come out in layout order, all at the same indent.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i), indent);
	}

	private static void save(View view, File file) throws Exception {
		// A view that was never laid out reports 0 by 0 and is drawn at 320 by 470; a view laid
		// out at 1080 by 1920 keeps that size, since only smaller sides are raised.
		int w = Math.max(view.getWidth(), 320), h = Math.max(view.getHeight(), 470);
		// Measuring and laying out at exactly w by h is needed before draw, or an unlaid-out view
		// would draw nothing.
		view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The target/ directory is created on the first run; mkdirs leaves an existing one as it
		// is.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   screenshot: " + file.getPath());
	}
}
