/*
 * Builds a bare FrameLayout with a fixed id as the whole screen. On first creation only, it adds
 * an IssueDetailFragment into that frame and hands on the item_id extra as the fragment's
 * argument.
 */
package com.evrelio.finsburygreen;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

/**
 * The reader: hosts {@link IssueDetailFragment} for the issue named by the extra item_id.
 */
public class IssueDetailActivity extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout container = new FrameLayout(this);
		// The id has to be set before the transaction below names this frame as the container, and
		// a restored fragment finds its container by the same id.
		container.setId(R.id.issue_detail_container);
		setContentView(container);

		// On re-creation the fragment manager restores the fragment that was already added, so
		// adding another here would stack a second copy.
		if (savedInstanceState == null) {
			Bundle arguments = new Bundle();
			arguments.putString("item_id", getIntent().getStringExtra("item_id"));
			IssueDetailFragment fragment = new IssueDetailFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.issue_detail_container, fragment).commit();
		}
	}
}
