package com.evrelio.finsburygreen;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): launches it twice, as its launcher does or from the link given as
 * -Dlink=PATH on the platform stand-in, prints what each screen shows and writes its picture
 * under target/start/. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		AppRun app = new AppRun(new File("stubs/platform/content"));
		String link = System.getProperty("link", "");
		try {
			for (int run = 1; run <= 2; run++) {
				AppRun.coldStart();
				System.out.println("\n=== Start " + run + (run == 1 ? "" : " (reads the saved library)"));
				Activity activity = app.launch(run == 1 && !link.isEmpty() ? link : null).get();
				show(activity, "start-" + run);
				Activity next = AppRun.follow(activity);
				if (next != null)
					show(next, "start-" + run + "-next");
				AppRun.settle();
			}
		} finally {
			app.platform.stop();
		}
	}

	private static void show(Activity activity, String name) throws Exception {
		File picture = new File("target/start/" + name + ".png");
		AppRun.screenshot(activity, picture);
		System.out.print(AppRun.describe(activity));
		System.out.println("  (picture: " + picture + ")");
	}
}
