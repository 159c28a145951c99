/*
 * Base for the Robolectric tests. Before each test it copies stubs/platform/content into a fresh
 * temporary folder, serves that copy through AppRun and resets the app's static state with
 * coldStart. After each test it lets background work finish and then stops the server. Helpers
 * reach grid cells through PublicationGridViewFragment.mGridview, look up publications, cut the
 * network, and withdraw an issue by deleting its bookinfo.xml, so tests can change content without
 * touching the source folder.
 */
package com.evrelio.finsburygreen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrelio.finsburygreen.content.AppDetails;
import com.evrelio.finsburygreen.content.Publication;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each test starts the app's process anew, against a copy of the stand-in's sample content. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * A new folder for each test, removed afterwards by the rule.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	protected File content;
	protected AppRun app;

	@Before
	public void startPlatform() throws Exception {
		content = temp.newFolder("content");
		Path from = new File("stubs/platform/content").toPath();
		// Files.walk yields the root first and each directory before its contents, so every
		// directory is created before its files are copied into it. REPLACE_EXISTING is needed
		// because the root "content" already exists from newFolder.
		try (Stream<Path> files = Files.walk(from)) {
			for (Path file : (Iterable<Path>) files::iterator)
				Files.copy(file, content.toPath().resolve(from.relativize(file).toString()),
						StandardCopyOption.REPLACE_EXISTING);
		}
		app = new AppRun(content);
		// Clears static state that an earlier test in the same process may have left.
		AppRun.coldStart();
	}

	@After
	public void stopPlatform() {
		// Settling first lets background tasks finish before the server they talk to stops.
		AppRun.settle();
		app.platform.stop();
	}

	/** The grid cell that shows the publication with this display name, or null. */
	protected static View cell(String name) {
		GridView grid = PublicationGridViewFragment.mGridview;
		for (int i = 0; i < grid.getChildCount(); i++) {
			View cell = grid.getChildAt(i);
			// Matches on the display name with spaces, e.g. "Garden Weekly", which the cell shows
			// in issueName; only cells the grid has laid out are searched.
			if (((TextView) cell.findViewById(R.id.issueName)).getText().toString().equals(name))
				return cell;
		}
		return null;
	}

	/**
	 * Returns the cell's date text, which for publications reads like "2 Issues available". Throws
	 * a NullPointerException when no cell has that name.
	 */
	protected static String count(String name) {
		return ((TextView) cell(name).findViewById(R.id.date)).getText().toString();
	}

	protected static Publication publication(String title) {
		return AppDetails.publicationMap.get(title);
	}

	protected static void noNetwork() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info, AppDetails.isNetworkAvailable returns false.
		shadowOf(connectivity).setActiveNetworkInfo(null);
	}

	protected static ListView list(Activity activity) {
		// IssueListActivity sets the ListView as its whole content view, so it is the first child
		// of the content frame.
		return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	protected void unpublish(String path) {
		// The path is relative to the served copy, e.g. "mags/garden-weekly/2026-11"; the issue's
		// download.xml and pages stay in place.
		new File(content, path + "/files/data/bookinfo.xml").delete();
	}
}
