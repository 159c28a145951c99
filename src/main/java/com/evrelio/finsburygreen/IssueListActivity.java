/*
 * Resolves the publication from the item_id extra and shows its issues through an IssueAdapter
 * that is kept in AppDetails.issueAdapter. It also queues a thumbnail fetch for each issue that
 * has no t.jpg. Row taps go through open: a not-started issue starts downloading, and a complete
 * issue sets AppDetails.currentPublication and starts the reader. A pending link request in
 * publicationToDownload and issueToDownload is acted on once here and then cleared.
 */
package com.evrelio.finsburygreen;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evrelio.finsburygreen.content.AppDetails;
import com.evrelio.finsburygreen.content.Issue;
import com.evrelio.finsburygreen.content.Publication;
import com.evrelio.finsburygreen.helper.IssueAdapter;
import com.evrelio.finsburygreen.helper.IssueDownloadTask;

import java.io.File;
import java.util.ArrayList;

/**
 * The issues of one publication (extra item_id: its title; "" or " " when there is none).
 * Tapping an issue downloads it, or opens it in the reader once downloaded.
 */
public class IssueListActivity extends FragmentActivity {

	private Publication publication;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An unknown or empty title gives null. The screen then shows an empty list with no title
		// and skips everything after the content view.
		publication = AppDetails.publicationMap.get(getIntent().getStringExtra("item_id"));
		ArrayList<Issue> issues = publication == null ? new ArrayList<Issue>()
				: publication.getIssueList();
		if (publication != null)
			setTitle(" " + publication.displayName);

		// Kept in AppDetails so that it can be reached from elsewhere; the click listener also
		// reads it from there, so each new IssueListActivity replaces the adapter that earlier
		// ones used.
		AppDetails.issueAdapter = new IssueAdapter(this, issues);
		ListView list = new ListView(this);
		list.setAdapter(AppDetails.issueAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				open(AppDetails.issueAdapter.getItem(position));
			}
		});
		setContentView(list);

		if (publication == null)
			return;
		for (Issue issue : issues) {
			// Only issues with no thumbnail file are queued, under the publication's title, so
			// covers already on disk are not fetched again.
			if (!new File(issue.localUrl + "t.jpg").exists())
				AppDetails.thumbQ.addToQueue(issue, publication.title);
		}

		// An issue asked for by a link is downloaded once, here.
		Issue linked = publication.getIssueMap().get(AppDetails.issueToDownload);
		// Both fields are cleared before open so the request runs only once. If issueToDownload
		// names no issue of this publication, both fields stay set.
		if (publication.title.equals(AppDetails.publicationToDownload) && linked != null) {
			AppDetails.publicationToDownload = "";
			AppDetails.issueToDownload = "";
			open(linked);
		}
	}

	private void open(Issue issue) {
		// Setting QUEUED before the task starts means a second tap during the download matches
		// neither branch and does nothing, as QUEUED and DOWNLOADING are ignored.
		if (issue.getDownloadState() == Issue.DownloadState.NOT_STARTED) {
			issue.setDownloadState(Issue.DownloadState.QUEUED);
			new IssueDownloadTask(issue, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			AppDetails.issueAdapter.notifyDataSetChanged();
		} else if (issue.getDownloadState() == Issue.DownloadState.COMPLETE) {
			// The reader looks its issue up in currentPublication, so this must be set before
			// startActivity.
			AppDetails.currentPublication = publication;
			Intent detailIntent = new Intent(this, IssueDetailActivity.class);
			detailIntent.putExtra("item_id", issue.title);
			startActivity(detailIntent);
		}
	}
}
