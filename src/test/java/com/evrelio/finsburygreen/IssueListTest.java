/*
 * Tests the issue list and links: newest-first order with thumbnail refetch, dropping withdrawn
 * issues, tap to download and tap again to read, and issue and library links. Most tests enter
 * through openGardenWeeklyWithoutOlderCovers. It launches the app, deletes the November issue's
 * cover files, optionally withdraws that issue, taps Issues on the Garden Weekly cell and follows
 * the activity that was started.
 */
package com.evrelio.finsburygreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrelio.finsburygreen.content.AppDetails;
import com.evrelio.finsburygreen.content.Issue;

import java.io.File;

import org.junit.Test;

public class IssueListTest extends AppTestBase {

	/**
	 * Starts the app, forgets the older Garden Weekly issue's covers (and withdraws it from the
	 * platform when asked), then opens the issue list.
	 */
	private Activity openGardenWeeklyWithoutOlderCovers(boolean withdrawOlder) {
		// launch settles, so publications and covers are in place before they are deleted.
		Activity activity = app.launch(null).get();
		Issue older = publication("Garden_Weekly").getIssueMap().get("November_2026");
		new File(older.localUrl + "b.jpg").delete();
		// Without t.jpg, IssueListActivity queues this issue's thumbnail again when it opens.
		new File(older.localUrl + "t.jpg").delete();
		if (withdrawOlder)
			unpublish("mags/garden-weekly/2026-11");
		cell("Garden Weekly").findViewById(R.id.btnIssues).performClick();
		// follow builds the started IssueListActivity and settles, so the thumbnail fetch has
		// finished on return.
		return AppRun.follow(activity);
	}

	/**
	 * Gives "name | state", where the state is the enum name lower-cased with spaces, e.g.
	 * NOT_STARTED becomes "not started".
	 */
	private static String row(ListView list, int position) {
		View row = list.getChildAt(position);
		return ((TextView) row.findViewById(R.id.issueName)).getText() + " | "
				+ ((TextView) row.findViewById(R.id.download_msg)).getText();
	}

	/**
	 * Counts ImageViews holding a drawable anywhere under the view, so a reader with two decoded
	 * pages gives 2.
	 */
	private static int images(View view) {
		int count = view instanceof ImageView && ((ImageView) view).getDrawable() != null ? 1 : 0;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			count += images(((ViewGroup) view).getChildAt(i));
		return count;
	}

	@Test
	public void theIssuesButtonListsIssuesNewestFirstAndFetchesMissingThumbnails() {
		Activity issues = openGardenWeeklyWithoutOlderCovers(false);

		assertEquals("Garden_Weekly", issues.getIntent().getStringExtra("item_id"));
		ListView list = list(issues);
		// Two rows, December above November, because Publication.addIssue keeps the newest first.
		assertEquals(2, list.getChildCount());
		assertEquals("December 2026 | not started", row(list, 0));
		assertEquals("November 2026 | not started", row(list, 1));
		// The deleted thumbnail has been fetched and written again.
		assertTrue(new File(publication("Garden_Weekly").getIssueList().get(1).localUrl + "t.jpg").exists());
		assertNotNull(((ImageView) list.getChildAt(1).findViewById(R.id.issueThumb)).getDrawable());
	}

	@Test
	public void anIssueThePlatformNoLongerServesLeavesTheList() {
		ListView list = list(openGardenWeeklyWithoutOlderCovers(true));

		// getCount is the adapter's count, so it does not depend on how many rows are laid out.
		assertEquals(1, list.getCount());
		assertEquals("December 2026 | not started", row(list, 0));
	}

	@Test
	public void tappingAnIssueDownloadsItAndTappingItAgainShowsItsPages() {
		ListView list = list(openGardenWeeklyWithoutOlderCovers(false));
		Issue older = publication("Garden_Weekly").getIssueList().get(1);

		// An issue whose bookinfo.xml is gone is not downloaded, and can be tapped again
		unpublish("mags/garden-weekly/2026-12");
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Settling waits for the download task of the withdrawn issue to end.
		AppRun.settle();
		assertEquals("December 2026 | not started", row(list, 0));
		assertFalse(new File(publication("Garden_Weekly").getIssueList().get(0).localUrl
				+ "files/pages/large/1.jpg").exists());

		// The item click reaches IssueListActivity.open with position 1, the November issue.
		list.performItemClick(list.getChildAt(1), 1, 1);
		AppRun.settle();
		assertEquals(Issue.DownloadState.COMPLETE, older.getDownloadState());
		// Without the tablet flags, pages go to the smartphone folder; a 2.jpg there matches the
		// two images the reader shows below.
		assertTrue(new File(older.localUrl + "files/pages/smartphone/2.jpg").exists());
		assertEquals("November 2026 | complete", row(list, 1));

		// A second tap on a COMPLETE issue starts the reader instead of a download.
		list.performItemClick(list.getChildAt(1), 1, 1);
		// The list's context is the IssueListActivity, whose started reader is then built.
		Activity reader = AppRun.follow((Activity) list.getContext());
		assertEquals("November_2026", reader.getIntent().getStringExtra("item_id"));
		assertEquals(2, images(reader.findViewById(R.id.issue_detail_container)));
	}

	@Test
	public void anIssueLinkAddsTheIssueOpensItsListAndDownloadsItOnce() {
		Activity start = app.launch("/mags/garden-weekly/christmas-special/files/data/download.xml").get();
		Activity issues = AppRun.follow(start);

		assertEquals("Garden_Weekly", issues.getIntent().getStringExtra("item_id"));
		Issue special = publication("Garden_Weekly").getIssueMap().get("Christmas_Special");
		// The link's issue was added and downloaded, and both request fields were cleared
		// afterwards, so opening the list again will not repeat the download.
		assertEquals(Issue.DownloadState.COMPLETE, special.getDownloadState());
		assertTrue(new File(special.localUrl + "files/pages/large/1.jpg").exists());
		assertEquals("", AppDetails.publicationToDownload);
		assertEquals("", AppDetails.issueToDownload);

		// A link to an issue's folder, not to its download.xml, adds nothing
		AppRun.coldStart();
		app.launch("/mags/garden-weekly/christmas-special/");
		// After the cold start, the state is the same as after the first link alone: one
		// publication with one issue.
		assertEquals(1, AppDetails.publicationList.size());
		assertEquals("1 Issues available", count("Garden Weekly"));
	}

	@Test
	public void aLibraryLinkAddsThatLibrary() {
		// A link to a library's download.xml adds that library's address to libraryList.
		app.launch("/links/files/data/download.xml");

		assertTrue(AppDetails.libraryList.contains(app.platform.base() + "/seedlings/library.xml"));
		assertEquals("1 Issues available", count("Seed Catalogue"));
	}

	@Test
	public void aSavedLibraryOfOnePublicationOpensItsIssueListAtOnce() {
		app.launch("/links/files/data/download.xml");

		AppRun.coldStart();
		// library.dat survives coldStart. The plain launch reads it, finds one publication and
		// goes straight to its issue list, which follow then builds.
		Activity issues = AppRun.follow(app.launch(null).get());

		assertEquals("Seed_Catalogue", issues.getIntent().getStringExtra("item_id"));
		assertEquals(1, list(issues).getCount());
	}
}
