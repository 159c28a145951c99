/*
 * Looks up the issue by title in AppDetails.currentPublication, puts its display name in the
 * activity title, and stacks the issue's downloaded page images one above another in a scroll
 * view. Pages come from a folder under issue.localUrl chosen by device flags, and are numbered
 * from 1. The reader only works after IssueListActivity has set currentPublication.
 */
package com.evrelio.finsburygreen;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.evrelio.finsburygreen.content.AppDetails;
import com.evrelio.finsburygreen.content.Issue;

import java.io.File;

/**
 * The downloaded pages of one issue of AppDetails.currentPublication (argument item_id: the
 * issue's title), in order.
 */
public class IssueDetailFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Needs currentPublication set and holding an issue with this title; otherwise this line
		// or the next throws a NullPointerException.
		Issue issue = AppDetails.currentPublication.getIssueMap().get(
				getArguments().getString("item_id"));
		getActivity().setTitle(" " + issue.displayName);

		LinearLayout pages = new LinearLayout(getActivity());
		pages.setOrientation(LinearLayout.VERTICAL);
		// For example, with localUrl ".../2026-11/" and neither isTablet nor isKindle set, pages
		// are read as ".../2026-11/files/pages/smartphone/1.jpg", "2.jpg" and so on.
		String folder = issue.localUrl + "files/pages/"
				+ (AppDetails.isTablet || AppDetails.isKindle ? "tablet/" : "smartphone/");
		// The loop stops at the first missing number, so pages 1, 2 and 4 show only 1 and 2, and
		// no 1.jpg gives an empty scroll view.
		for (int i = 1; new File(folder + i + ".jpg").exists(); i++) {
			ImageView page = new ImageView(getActivity());
			// Lets the view's bounds follow the picture's aspect ratio, so each page keeps its
			// shape at full width.
			page.setAdjustViewBounds(true);
			page.setImageBitmap(BitmapFactory.decodeFile(folder + i + ".jpg"));
			pages.addView(page);
		}
		ScrollView scroll = new ScrollView(getActivity());
		scroll.addView(pages);
		return scroll;
	}
}
