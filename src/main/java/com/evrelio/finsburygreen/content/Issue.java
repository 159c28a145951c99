package com.evrelio.finsburygreen.content;

import android.widget.ProgressBar;

import java.io.Serializable;
import java.util.Date;

/**
 * One issue of a publication: where it is served (remoteUrl) and where it is downloaded to
 * (localUrl), with its download state and progress.
 */
public class Issue implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum DownloadState {
		NOT_STARTED, QUEUED, DOWNLOADING, COMPLETE
	}

	public String title;
	public String displayName;
	public String remoteUrl;
	public String localUrl;
	public Date date;
	public String companyid;
	public String preloaderColour;
	public String bgColour;
	public String bgImage;

	private DownloadState downloadState = DownloadState.NOT_STARTED;
	private boolean firstView;
	private Integer progress = 0;
	private int numFilesToDownload;
	private transient ProgressBar progressBar;

	public Issue(String title, String remoteUrl, Date date, String localUrl) {
		this.title = title;
		this.displayName = title.replace("_", " ");
		this.remoteUrl = remoteUrl;
		this.date = date;
		this.localUrl = localUrl;
	}

	/**
	 * Takes the address and date of the same issue read again from a library, keeping what was
	 * downloaded.
	 */
	public void merge(Issue issue) {
		remoteUrl = issue.remoteUrl;
		date = issue.date;
		localUrl = issue.localUrl;
	}

	public DownloadState getDownloadState() {
		return downloadState;
	}

	public void setDownloadState(DownloadState downloadState) {
		this.downloadState = downloadState;
	}

	public void setFirstView(boolean firstView) {
		this.firstView = firstView;
	}

	public Integer getProgress() {
		return progress;
	}

	public void setProgress(Integer progress) {
		this.progress = progress;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	public int getNumFilesToDownload() {
		return numFilesToDownload;
	}

	public void setNumFilesToDownload(int numFilesToDownload) {
		this.numFilesToDownload = numFilesToDownload;
	}
}
