/*
 * Tests the publication grid. View Latest downloads and then opens the reader, and an unserved
 * magazine or a missing network shows an error dialog. Other cases cover how progress is drawn,
 * deletion in edit mode, reading the library again on return, and covers and withdrawn issues at
 * launch. Each test launches PublicationListActivity through AppRun and reaches cells with
 * AppTestBase.cell.
 */
package com.evrelio.finsburygreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.evrelio.finsburygreen.content.AppDetails;
import com.evrelio.finsburygreen.content.Issue;
import com.evrelio.finsburygreen.content.Publication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class PublicationGridTest extends AppTestBase {

	@Test
	public void viewLatestDownloadsTheLatestIssueThenOpensTheReader() {
		PublicationListActivity activity = app.launch(null).get();
		// Index 0 is the newest issue, which View Latest acts on.
		Issue latest = publication("Garden_Weekly").getIssueList().get(0);

		cell("Garden Weekly").findViewById(R.id.btnViewLatest).performClick();
		// Waits for the download task, so the checks below see finished files.
		AppRun.settle();

		assertEquals(Issue.DownloadState.COMPLETE, latest.getDownloadState());
		assertTrue(new File(latest.localUrl + "files/data/bookinfo.xml").exists());
		assertTrue(new File(latest.localUrl + "files/pages/smartphone/2.jpg").exists());
		// Both the smartphone and the large page folders are written by one download.
		assertTrue(new File(latest.localUrl + "files/pages/large/2.jpg").exists());
		NotificationManager notifications = (NotificationManager) activity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The finished download posts one notification.
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());

		// Tapping the cover of a publication whose latest issue is complete starts the reader for
		// that issue.
		cell("Garden Weekly").findViewById(R.id.issueThumb).performClick();
		Intent reader = shadowOf(activity).getNextStartedActivity();
		assertEquals(IssueDetailActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals("December_2026", reader.getStringExtra("item_id"));
	}

	@Test
	public void aMagazineThePlatformDoesNotServeShowsTheMagazineError() {
		PublicationListActivity activity = app.launch(null).get();
		Issue latest = publication("Garden_Weekly").getIssueList().get(0);
		// Points the latest issue at an address the server does not serve.
		latest.remoteUrl = app.platform.base() + "/mags/withdrawn/";

		cell("Garden Weekly").findViewById(R.id.btnViewLatest).performClick();

		// Kept so the next dialog can be told apart from this one.
		AlertDialog redirected = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.magazine_error_title), shadowOf(redirected).getTitle());
		assertEquals(Issue.DownloadState.NOT_STARTED, latest.getDownloadState());

		// The platform answers at the host asked, without a redirect
		activity.getSharedPreferences("settings", 0).edit().putString("platform_url",
				app.platform.base().replace("127.0.0.1", "localhost")).commit();
		// Same tap, now with the app's platform address on another host name for the same server.
		cell("Garden Weekly").findViewById(R.id.btnViewLatest).performClick();

		// A different dialog object proves that the second tap showed its own error.
		assertNotSame(redirected, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(activity.getString(R.string.magazine_error_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(Issue.DownloadState.NOT_STARTED, latest.getDownloadState());
	}

	@Test
	public void withoutNetworkViewLatestShowsTheNetworkError() {
		PublicationListActivity activity = app.launch(null).get();
		// Cut after launch, so launch-time loading ran with a network.
		noNetwork();

		cell("Allotment Quarterly").findViewById(R.id.btnViewLatest).performClick();

		assertEquals(activity.getString(R.string.network_error_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(Issue.DownloadState.NOT_STARTED,
				publication("Allotment_Quarterly").getIssueList().get(0).getDownloadState());
	}

	@Test
	public void aDownloadDimsTheCoverAndFillsTheBarByItsShareDone() {
		app.launch(null);
		Publication publication = publication("Garden_Weekly");
		Issue latest = publication.getIssueList().get(0);
		// State and counts are set directly, without a download task, to drive the cell's drawing.
		latest.setDownloadState(Issue.DownloadState.DOWNLOADING);
		latest.setNumFilesToDownload(12);
		latest.setProgress(50);

		GridView grid = PublicationGridViewFragment.mGridview;
		// Calls getView for a fresh cell, so it reflects the values just set rather than a cell
		// laid out earlier.
		View cell = AppDetails.publicationAdapter.getView(
				AppDetails.publicationList.indexOf(publication), null, grid);

		ProgressBar bar = (ProgressBar) cell.findViewById(R.id.downloadProgressBar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Checks the bar's share rather than raw values: progress 6 of max 12 and progress 50 of
		// max 100 both give 50.
		assertEquals(50, bar.getProgress() * 100 / bar.getMax());
		// An alpha of 128 out of 255 draws the cover at about half strength while downloading.
		assertEquals(128, ((ImageView) cell.findViewById(R.id.issueThumb)).getImageAlpha());
	}

	@Test
	public void editModeDeletesAPublicationAndBackLeavesIt() {
		PublicationListActivity activity = app.launch(null).get();
		// The parent of the latest issue's folder is the publication's folder, which deletion
		// removes.
		String folder = new File(publication("Garden_Weekly").getIssueList().get(0).localUrl)
				.getParent();

		shadowOf(activity).clickMenuItem(R.id.menu_edit);
		AppRun.settle();
		assertTrue(AppDetails.editMode);
		// In edit mode a cover tap asks to delete the publication; the positive button confirms.
		cell("Garden Weekly").findViewById(R.id.issueThumb).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.settle();

		assertNull(cell("Garden Weekly"));
		assertFalse(new File(folder).exists());
		// Reading library.dat again shows that the deletion was saved, not only removed from
		// memory.
		AppDetails.load(activity);
		assertNull(publication("Garden_Weekly"));
		assertTrue(AppDetails.publicationMap.containsKey("Allotment_Quarterly"));

		// The first back press leaves edit mode instead of finishing the activity.
		activity.onBackPressed();
		assertFalse(AppDetails.editMode);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void onReturnTheLibraryIsReadAgain() throws Exception {
		ActivityController<PublicationListActivity> controller = app.launch(null);
		// Edits the served copy, so the source folder stays unchanged.
		Path library = new File(content, "tdifinsbury/library.xml").toPath();
		String xml = new String(Files.readAllBytes(library), StandardCharsets.UTF_8);
		// Adds a newer, dated January 2027 item to Garden Weekly, ahead of the Allotment Quarterly
		// entry, using the November folder's address.
		Files.write(library, xml.replace("<item sTitle=\"Allotment Quarterly\" />",
				"<item sTitle=\"January 2027\" sURL=\"${base}/mags/garden-weekly/2026-11/\" sDate=\"2027-01-05\" />\n"
						+ "\t<item sTitle=\"Allotment Quarterly\" />").getBytes(StandardCharsets.UTF_8));

		// The pause, stop, restart, start and resume cycle is what makes the activity read the
		// library again.
		controller.pause().stop().restart().start().resume();
		AppRun.settle();

		// Two issues plus the added one gives 3, and its newer date puts it at index 0.
		assertEquals("3 Issues available", count("Garden Weekly"));
		assertEquals("January_2027", publication("Garden_Weekly").getIssueList().get(0).title);
	}

	@Test
	public void coversAreWrittenAndIssuesThePlatformNoLongerServesLeave() {
		// Withdrawn before launch, so the first load already leaves this issue out.
		unpublish("mags/allotment-quarterly/2026-autumn");

		app.launch(null);

		for (String title : new String[] {"Garden_Weekly", "Allotment_Quarterly"}) {
			Issue latest = publication(title).getIssueList().get(0);
			// Launch writes both the large cover b.jpg and the thumbnail t.jpg for each
			// publication's latest issue.
			assertTrue(new File(latest.localUrl + "b.jpg").exists());
			assertTrue(new File(latest.localUrl + "t.jpg").exists());
		}
		// The withdrawn autumn issue is not counted.
		assertEquals("1 Issues available", count("Allotment Quarterly"));
		assertEquals("2 Issues available", count("Garden Weekly"));
		assertTrue(((ImageView) cell("Garden Weekly").findViewById(R.id.issueThumb)).getDrawable() != null);
	}
}
