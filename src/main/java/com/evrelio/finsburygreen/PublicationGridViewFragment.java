/*
 * Creates a one-column GridView whose adapter is a new PublicationAdapter over
 * AppDetails.publicationList. It publishes both statically, the grid in mGridview and the adapter
 * in AppDetails.publicationAdapter, so each new view replaces the ones before it.
 */
package com.evrelio.finsburygreen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.evrelio.finsburygreen.content.AppDetails;
import com.evrelio.finsburygreen.content.Publication;
import com.evrelio.finsburygreen.helper.PublicationAdapter;

/**
 * The grid of publications. Its cells' buttons and covers call the activity, which implements
 * {@link Callbacks}.
 */
public class PublicationGridViewFragment extends Fragment {

	public interface Callbacks {
		void onItemSelected(Publication item);
	}

	/**
	 * Static, so it points at the grid of the most recent view created; the tests read cells
	 * through it.
	 */
	public static GridView mGridview;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mGridview = new GridView(getActivity());
		mGridview.setNumColumns(1);
		// The adapter gets the list object that is current now. AppDetails.load assigns a new list
		// object rather than refilling this one.
		AppDetails.publicationAdapter = new PublicationAdapter(getActivity(),
				AppDetails.publicationList);
		mGridview.setAdapter(AppDetails.publicationAdapter);
		return mGridview;
	}
}
