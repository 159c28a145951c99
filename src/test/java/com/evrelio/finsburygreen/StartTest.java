/*
 * Tests how the app builds its publication library at start, against the platform at
 * app.platform.base(). The cases are a fresh start, a start without network, a platform with no
 * library for the app, and a saved library address that no longer answers. Some tests call
 * AppRun.coldStart between launches, so the next launch must rebuild its state from what was
 * saved.
 */
package com.evrelio.finsburygreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evrelio.finsburygreen.content.AppDetails;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestBase {

	@Test
	public void firstStartShowsThePlatformsLibraryAndTheNextStartReadsItsSave() {
		Activity activity = app.launch(null).get();

		assertEquals("2 Issues available", count("Garden Weekly"));
		assertEquals("2 Issues available", count("Allotment Quarterly"));
		// The library address comes from the platform's lookup for the tdifinsbury scheme.
		assertEquals(app.platform.base() + "/tdifinsbury/library.xml", AppDetails.libraryList.get(0));
		assertTrue(new File(publication("Garden_Weekly").getIssueList().get(0).localUrl + "b.jpg").exists());
		assertTrue(new File(activity.getFilesDir(), "library.dat").exists());

		// With the network off and the in-memory lists emptied, the second launch can only get its
		// two publications from library.dat.
		noNetwork();
		AppRun.coldStart();
		AppDetails.publicationList = new ArrayList<>();
		AppDetails.publicationMap.clear();
		app.launch(null);

		assertFalse(AppDetails.firstLoad);
		assertEquals("2 Issues available", count("Garden Weekly"));
		assertEquals("2 Issues available", count("Allotment Quarterly"));
	}

	@Test
	public void withoutNetworkTheIssueListOpensEmpty() {
		noNetwork();
		Activity issues = AppRun.follow(app.launch(null).get());

		// Without network the issue list opens with item_id " ", a single space, unlike the "" of
		// the no-library cases below.
		assertEquals(" ", issues.getIntent().getStringExtra("item_id"));
		assertEquals(0, list(issues).getCount());
		assertTrue(AppDetails.publicationList.isEmpty());
	}

	@Test
	public void aPlatformWithoutALibraryForTheAppOpensTheIssueListEmpty() throws Exception {
		// The platform's library lookup answers 404
		RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
				.putString("platform_url", app.platform.base() + "/gone").commit();
		PublicationListActivity start = app.launch(null).get();

		assertEquals("", AppRun.follow(start).getIntent().getStringExtra("item_id"));
		// The progress dialog must be closed even though the library lookup failed.
		assertFalse(start.progressDialog.isShowing());
		assertTrue(AppDetails.libraryList.isEmpty());

		RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
				.putString("platform_url", app.platform.base()).commit();
		AppRun.coldStart();
		// With library.xml removed, the platform's lookup answers "null" for this scheme.
		new File(content, "tdifinsbury/library.xml").delete();

		Activity issues = AppRun.follow(app.launch(null).get());

		assertEquals("", issues.getIntent().getStringExtra("item_id"));
		assertEquals(0, list(issues).getCount());
	}

	@Test
	public void aSavedLibraryThatIsGoneIsAskedOfThePlatformAgain() {
		app.launch(null);
		// Saving an address with no file behind it forces the next start to ask the platform again
		// and restore the original address.
		AppDetails.libraryList.set(0, app.platform.base() + "/moved/library.xml");
		AppDetails.save(RuntimeEnvironment.getApplication());

		AppRun.coldStart();
		app.launch(null);

		assertEquals(app.platform.base() + "/tdifinsbury/library.xml", AppDetails.libraryList.get(0));
		assertEquals("2 Issues available", count("Garden Weekly"));
	}
}
