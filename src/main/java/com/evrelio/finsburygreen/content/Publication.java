package com.evrelio.finsburygreen.content;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A publication and its issues, newest first: index 0 of the issue list is the latest issue.
 */
public class Publication implements Serializable {
	private static final long serialVersionUID = 1L;

	public String title;
	public String displayName;
	private ArrayList<Issue> issueList = new ArrayList<Issue>();
	private HashMap<String, Issue> issueMap = new HashMap<String, Issue>();

	public Publication(String title) {
		this.title = title;
		this.displayName = title.replace("_", " ");
	}

	public ArrayList<Issue> getIssueList() {
		return issueList;
	}

	public HashMap<String, Issue> getIssueMap() {
		return issueMap;
	}

	/** Places the issue before the first one older than it; issues without a date go last. */
	public void addIssue(Issue issue) {
		int i = 0;
		if (issue.date == null)
			i = issueList.size();
		else
			while (i < issueList.size() && issueList.get(i).date != null
					&& !issue.date.after(issueList.get(i).date))
				i++;
		issueList.add(i, issue);
		issueMap.put(issue.title, issue);
	}

	/** Removes the issue, and its downloaded files when deleteFiles is true. */
	public void removeIssue(Issue issue, boolean deleteFiles) {
		issueList.remove(issue);
		issueMap.remove(issue.title);
		if (deleteFiles)
			deleteRecursive(new File(issue.localUrl));
	}

	/** Deletes the downloaded files of every issue, and the publication's folder. */
	public void delete() {
		for (Issue issue : new ArrayList<Issue>(issueList)) {
			removeIssue(issue, true);
			new File(issue.localUrl).getParentFile().delete();
		}
	}

	private static void deleteRecursive(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				deleteRecursive(child);
		file.delete();
	}
}
