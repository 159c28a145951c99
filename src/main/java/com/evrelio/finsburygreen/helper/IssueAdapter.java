package com.evrelio.finsburygreen.helper;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrelio.finsburygreen.R;
import com.evrelio.finsburygreen.content.Issue;

import java.io.File;
import java.text.DateFormat;
import java.util.List;

/**
 * Rows of the issue list: thumbnail (t.jpg), name, date and download state with its progress.
 */
public class IssueAdapter extends ArrayAdapter<Issue> {

	public IssueAdapter(Context context, List<Issue> issues) {
		super(context, R.layout.issue_row, R.id.issueName, issues);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row each time, so a progress bar stays with the issue that it shows.
		View row = LayoutInflater.from(getContext()).inflate(R.layout.issue_row, parent, false);
		Issue issue = getItem(position);

		File thumb = new File(issue.localUrl + "t.jpg");
		((ImageView) row.findViewById(R.id.issueThumb)).setImageBitmap(
				thumb.exists() ? BitmapFactory.decodeFile(thumb.getPath()) : null);
		((TextView) row.findViewById(R.id.issueName)).setText(issue.displayName);
		((TextView) row.findViewById(R.id.date)).setText(issue.date == null ? ""
				: DateFormat.getDateInstance().format(issue.date));
		((TextView) row.findViewById(R.id.download_msg)).setText(issue.getDownloadState()
				.toString().replace('_', ' ').toLowerCase());

		ProgressBar progressBar = (ProgressBar) row.findViewById(R.id.downloadProgressBar);
		boolean downloading = issue.getDownloadState() == Issue.DownloadState.QUEUED
				|| issue.getDownloadState() == Issue.DownloadState.DOWNLOADING;
		progressBar.setVisibility(downloading ? View.VISIBLE : View.GONE);
		progressBar.setProgress(issue.getProgress().intValue());
		if (downloading)
			issue.setProgressBar(progressBar);
		return row;
	}

	/** Shows the issue's row again, once its thumbnail or state has changed. */
	public void updateCell(Issue issue) {
		notifyDataSetChanged();
	}
}
