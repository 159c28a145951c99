/*
 * Builds the grid cells for a list of publications. Each cell gets a cover image, a name, an issue
 * count and a download progress bar for the first issue, and its layout (left or right by position
 * parity, delete variants in edit mode) is chosen per call. Covers are decoded from the first
 * issue's local "b.jpg" and cached in weak references whose indexes follow values. Buttons and the
 * cover carry their position as a tag, which the shared click listeners parse back, resolve
 * against AppDetails.publicationList rather than values, and pass to the hosting
 * PublicationListActivity. cleanAllImages and removeImage recycle cached bitmaps.
 */
package com.evrelio.finsburygreen.helper;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrelio.finsburygreen.PublicationGridViewFragment;
import com.evrelio.finsburygreen.PublicationListActivity;
import com.evrelio.finsburygreen.R;
import com.evrelio.finsburygreen.content.AppDetails;
import com.evrelio.finsburygreen.content.Issue;
import com.evrelio.finsburygreen.content.Publication;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PublicationAdapter extends ArrayAdapter<Publication> {
	private final Context context;
	/**
	 * Kept by reference, so entries a caller adds to the same list appear on the next getView;
	 * imgRef is padded there to match.
	 */
	public final ArrayList<Publication> values;
	/**
	 * One weak slot per position in values; a slot whose bitmap has been collected reads null, and
	 * getView then decodes the cover from disk again.
	 */
	private ArrayList<WeakReference<Bitmap>> imgRef;
	/**
	 * Cover path of the cell built most recently; each getView call that misses the cache
	 * overwrites it.
	 */
	private String path;
	ProgressDialog progressDialog;
	public Boolean tried = false;
	ImageView viewIssues;
	/**
	 * dlt is the delete icon at resource size; delete is its scaled copy, drawn over covers in
	 * edit mode.
	 */
	public Bitmap dlt, delete;
	public Button btnIssues, btnViewLatest;
	public FrameLayout thumbFrame;
	public WeakReference<GridView> mGridview;
	public View.OnTouchListener issuesbtn, viewLatestbtn;
	public View.OnClickListener issueListener, viewLatestListener;

	/**
	 * Cast to PublicationListActivity in both click listeners, so a click fails with
	 * ClassCastException unless the adapter was built with that activity as its context.
	 */
	private Context mContext;

	public PublicationAdapter(Context context, ArrayList<Publication> values) {
		super(context, R.layout.tab_pub_left_grid, R.id.issueName, values);

		dlt = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.delete);

		// Delete icon size is 50dp on non-Kindle 7-inch tablets and 35dp on other tablets; at
		// density 2.0, 50dp gives 100 px. Phones use a fixed 70 px.
		if (AppDetails.isTablet) {
			int deletepx = 0;
			if (AppDetails.is7inchTablet && !AppDetails.isKindle)
				deletepx = Math.round(AppDetails.dipToPixels(getContext(), 50));
			else
				deletepx = Math.round(AppDetails.dipToPixels(getContext(), 35));
			delete = Bitmap.createScaledBitmap(dlt, deletepx,
					deletepx, true);
		} else
			delete = Bitmap.createScaledBitmap(dlt, 70, 70,
					true);
		// Darkens the button while it is pressed and lightens it on release.
		issuesbtn = new View.OnTouchListener() {
			Button temp;

			@Override
			@SuppressLint("NewApi")
			public boolean onTouch(View b, MotionEvent ev) {
				temp = (Button) b;
				if (ev.getAction() == MotionEvent.ACTION_DOWN) {

					// setBackground exists only from API 16; older devices use
					// setBackgroundDrawable.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
						temp.setBackground(b.getResources().getDrawable(
								R.drawable.dark_button));
					} else {
						temp.setBackgroundDrawable(b.getResources()
								.getDrawable(R.drawable.dark_button));
					}
				}

				if (ev.getAction() == MotionEvent.ACTION_UP) {
					{
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
							temp.setBackground(b.getResources().getDrawable(
									R.drawable.light_button));
						} else {
							temp.setBackgroundDrawable(b.getResources()
									.getDrawable(R.drawable.light_button));
						}
					}
				}
				// Returning false leaves the event unconsumed, so the button's OnClickListener
				// still fires.
				return false;
			}

		};

		// Same as issuesbtn with the colours swapped: light while pressed, dark at rest.
		viewLatestbtn = new View.OnTouchListener() {
			Button temp;

			@Override
			@SuppressLint("NewApi")
			public boolean onTouch(View b, MotionEvent ev) {
				temp = (Button) b;
				if (ev.getAction() == MotionEvent.ACTION_DOWN) {

					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
						temp.setBackground(b.getResources().getDrawable(
								R.drawable.light_button));
					} else {
						temp.setBackgroundDrawable(b.getResources()
								.getDrawable(R.drawable.light_button));
					}
				}

				if (ev.getAction() == MotionEvent.ACTION_UP) {
					{
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
							temp.setBackground(b.getResources().getDrawable(
									R.drawable.dark_button));
						} else {
							temp.setBackgroundDrawable(b.getResources()
									.getDrawable(R.drawable.dark_button));
						}
					}
				}
				return false;
			}
		};
		
		// In edit mode only clicks on the cover act; otherwise only Button clicks act. Both kinds
		// of view carry the position set as their tag in getView.
		issueListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("Bla bla", " Got click in listener");
				if (AppDetails.editMode) {

					// The view's kind is told from the class name that View.toString starts with.
					if (v.toString().contains("ImageView")) {
						((PublicationListActivity) mContext)
								.onItemSelected(AppDetails.publicationList
										.get(Integer.parseInt(((ImageView) v)
												.getTag().toString())));
					}
				} else {

					if (v.toString().contains("Button")) {

						Publication temp = AppDetails.publicationList
								.get(Integer.parseInt(((Button) v).getTag()
										.toString()));
						if (temp != null) {
							Log.i("Name of pub selected", temp.displayName);
						}

						((PublicationListActivity) mContext)
								.onItemSelected(AppDetails.publicationList
										.get(Integer.parseInt(((Button) v)
												.getTag().toString())));
					}
					else{

						Log.d("Adapter View","CAUGHT A CLICK from: " + v
								.toString());
						
					}
				}

			}

		};
		
		// Does nothing in edit mode; otherwise both the button and the cover open the
		// publication's latest issue through viewLatest.
		viewLatestListener = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(!AppDetails.editMode){
					if (v.toString().contains("Button")) {
						Publication temp = AppDetails.publicationList.get(Integer.parseInt(((Button) v).getTag().toString()));
						if(temp!=null)
							Log.i("Name of pub selected", temp.displayName);
						
						((PublicationListActivity) mContext).viewLatest(temp);
					}
					else if(v.toString().contains("ImageView")){
						
						Publication temp = AppDetails.publicationList.get(Integer.parseInt(((ImageView) v).getTag().toString()));
						if(temp!=null)
							Log.i("Name of pub selected", temp.displayName);
						((PublicationListActivity) mContext).viewLatest(temp);
					}
					else{
						Log.d("Adapter View","CAUGHT A CLICK from: " + v.toString());
					}
				}				
			}
			
		};

		this.context = context;
		mContext = context;

		this.values = values;

		// Pre-filled with empty references so imgRef.get(position) is valid for every starting
		// position.
		imgRef = new ArrayList<WeakReference<Bitmap>>();
		for (int i = 0; i < values.size(); i++) {
			imgRef.add(new WeakReference<Bitmap>(null));
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = null;

		// Large (not 7-inch) tablets use the tablet delete layouts, and all other devices use the
		// phone ones. Even positions get the left variant and odd positions the right one.
		if (AppDetails.editMode) {
			if (AppDetails.isTablet && !AppDetails.is7inchTablet) {
				if (position % 2 == 0)
					rowView = inflater.inflate(R.layout.tab_pub_delete_left,
							parent, false);
				else
					rowView = inflater.inflate(R.layout.tab_pub_delete_right,
							parent, false);
			} else {
				if (position % 2 == 0)
					rowView = inflater.inflate(R.layout.phn_pub_delete_left,
							parent, false);
				else
					rowView = inflater.inflate(R.layout.phn_pub_delete_right,
							parent, false);
			}
		} else {
			// With more than one publication, cells alternate left and right; a single publication
			// always gets the left layout. The static grid in PublicationGridViewFragment is
			// dereferenced here, so it must exist before the first cell is built.
			if (values.size() > 1) {
				if (AppDetails.isTablet && !AppDetails.is7inchTablet) {
					PublicationGridViewFragment.mGridview.setNumColumns(1);
					if (position % 2 == 0)
						rowView = inflater.inflate(R.layout.tab_pub_left_grid,
								parent, false);
					else
						rowView = inflater.inflate(R.layout.tab_pub_right_grid,
								parent, false);

				} else {
					PublicationGridViewFragment.mGridview.setNumColumns(1);
					if (position % 2 == 0)
						rowView = inflater.inflate(R.layout.phn_pub_gridcell_left,
								parent, false);
					else
						rowView = inflater.inflate(
								R.layout.phn_pub_gridcell_right, parent, false);
				}
			} else {
				if (AppDetails.isTablet && !AppDetails.is7inchTablet) {
					rowView = inflater.inflate(R.layout.tab_pub_left_grid,
							parent, false);
					PublicationGridViewFragment.mGridview.setNumColumns(1);

				} else
					rowView = inflater
							.inflate(R.layout.phn_pub_gridcell_left, parent, false);
			}
		}

		// Kindle cells get a fixed height of 570 px.
		if (AppDetails.isKindle)
			rowView.getLayoutParams().height = 570;

		ImageView thumb = (ImageView) rowView.findViewById(R.id.issueThumb);
		final Configuration config = thumb.getResources().getConfiguration();

		// In landscape on tablets and Kindles the cell gets 120 px of padding on both sides.
		if ((AppDetails.isTablet || AppDetails.isKindle)
				&& config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			try {
				int incr = 120;

				if (AppDetails.isKindle)
					rowView.setPadding(incr, 0, incr,
							0);
				else
					rowView.setPadding(incr, 0, incr,
							0);
			} catch (Exception e) {
				Log.d("Publication Adapter", e.toString());
			}
		}

		thumb.setTag(position);
		// values may have grown since construction; for example, 5 values and 3 slots append 2
		// empty slots. The list is never shrunk here.
		if (values.size() > imgRef.size()) {
			int i = values.size() - imgRef.size();
			for (int j = 0; j < i; j++)
				imgRef.add(new WeakReference<Bitmap>(null));
		}

		// A cache hit reuses the plain cover. In edit mode overlay draws a new composite each
		// time, so the cached bitmap never carries the delete icon.
		if (imgRef.get(position).get() != null) {
			if (AppDetails.editMode)
				thumb.setImageBitmap(overlay(imgRef.get(position).get(),
						delete));
			else
				thumb.setImageBitmap(imgRef.get(position).get());

			// When the thumb's layout height is less than its width, bottom padding is (500 -
			// height) / 2; for example, a height of 300 gives 100 px.
			if (AppDetails.isTablet || AppDetails.is7inchTablet) {
				if (thumb.getLayoutParams().height < thumb.getLayoutParams().width) {
					thumb.setPadding(0, 0, 0, (500 - thumb.getLayoutParams().height) / 2);
				}
			} 
			else {
				if (thumb.getLayoutParams().height < thumb.getLayoutParams().width) {
					thumb.setPadding(0, 0, 0, (500 - thumb.getLayoutParams().height) / 2);
				}
			}
		} else {

			// Get the issue thumb image to use
			if (values.get(position).getIssueList().size() > 0)
				path = values.get(position).getIssueList().get(0).localUrl
						+ "b.jpg";
			else
				path = "tdituff";
			// The plain decoded bitmap is cached before any overlay. A failed decode stores a null
			// reference, so the next call tries the file again.
			File file = new File(path);
			if (file.exists()) {
				Log.d("Publication thumb", " File Exists");
				Bitmap b = decodeFile(path, thumb);
				imgRef.set(position, new WeakReference<Bitmap>(b));
				if (b != null) {
					if (AppDetails.editMode)
						b = overlay(b, delete);

					thumb.setImageBitmap(b);

					// Phones only: bottom padding is 60 px for layouts up to 150 px tall and 30 px
					// otherwise.
					if (!AppDetails.isTablet && !AppDetails.is7inchTablet) {
						if (thumb.getLayoutParams().height <= 150) {
							thumb.setPadding(0, 0, 0, 60);
						} else {
							thumb.setPadding(0, 0, 0, 30);
						}
					}
				}
			} else {

				// With no cover on disk a spinner is shown instead. ThumbDownloader calls
				// notifyDataSetChanged on AppDetails.publicationAdapter after each issue, which
				// rebuilds the cell once b.jpg has been written. A layout without the spinner
				// throws, and that is only logged.
				ProgressBar spinner = (ProgressBar) rowView
						.findViewById(R.id.pSpinner);
				thumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

				try {
					spinner.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					Log.d("Get view", e.toString());
				}
			}
		}

		ProgressBar progressBar = (ProgressBar) rowView
				.findViewById(R.id.downloadProgressBar);
		TextView downloadmsg = (TextView) rowView
				.findViewById(R.id.download_msg);

		// Only the first issue's state is shown. Any state other than NOT_STARTED or COMPLETE dims
		// the cover to alpha 128 and shows the bar and message; otherwise they are hidden and
		// alpha returns to 255. A missing bar, message or thumb background throws into the catch
		// below.
		if (values.get(position).getIssueList().size() > 0) {
			Issue issue = values.get(position).getIssueList().get(0);

			try {
				if (progressBar == null || issue == null) // if progress bar
															// not found or
															// Issue not found,
															// throw Null
															// pointer
															// exception
					throw new NullPointerException();
				else {
					// issue not null
					
					if (issue.getDownloadState() != Issue.DownloadState.NOT_STARTED && issue.getDownloadState() != Issue.DownloadState.COMPLETE) {
						thumb.setAlpha(128);
						thumb.getBackground().setAlpha(128);
						progressBar.setVisibility(View.VISIBLE);
						downloadmsg.setVisibility(View.VISIBLE);
						progressBar.bringToFront();
						downloadmsg.bringToFront();
					} else {
						progressBar.setVisibility(View.INVISIBLE);
						downloadmsg.setVisibility(View.INVISIBLE);
						thumb.getBackground().setAlpha(255);
						thumb.setAlpha(255);
					}

					progressBar.setProgress(issue.getProgress().intValue()); 
					progressBar.setMax(100);
					// Each getView hands the newly inflated bar to the issue.
					issue.setProgressBar(progressBar);
				}
			} catch (Exception e) {

				Log.i("VIEW LATEST", " Problem Occurred -- While displaying Progress bar: /n"
						+ e.toString());
			}
		}

		// If either button is missing from the inflated layout, the exception also skips setting
		// the cover's click listener.
		try {
			Button btnIssues = (Button) rowView.findViewById(R.id.btnIssues);
			Button btnViewLatest = (Button) rowView.findViewById(R.id.btnViewLatest);

			btnIssues.setTag(position);
			btnIssues.setOnTouchListener(issuesbtn);
			btnIssues.setOnClickListener(issueListener);

			btnViewLatest.setTag(position);
			btnViewLatest.setOnTouchListener(viewLatestbtn);
			btnViewLatest.setOnClickListener(viewLatestListener);
			
			if(AppDetails.editMode)
				thumb.setOnClickListener(issueListener);
			else
				thumb.setOnClickListener(viewLatestListener);

		} catch (Exception e) {
			Log.i("Problem getting buttons", " Problem Occurred -- While displaying Progress bar: /n"
					+ e.toString());
		}

		TextView textView = (TextView) rowView.findViewById(R.id.issueName);
		TextView date = (TextView) rowView.findViewById(R.id.date);

		textView.setText(values.get(position).displayName);

		// For example, 3 issues gives "3 Issues available".
		String txt = values.get(position).getIssueList().size()
				+ " Issues available";
		date.setText(txt);
		return rowView;
	}

	/**
	 * Builds a new bitmap the size and config of bmp1, draws bmp1 and then bmp2 unscaled at the
	 * top-left corner, and returns null if either input is null.
	 */
	private Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
		Bitmap bmOverlay = null;
		if (bmp1 != null && bmp2 != null) {
			bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(),
					bmp1.getConfig());
			Canvas canvas = new Canvas(bmOverlay);
			canvas.drawBitmap(bmp1, new Matrix(), null);
			canvas.drawBitmap(bmp2, new Matrix(), null);
		}

		return bmOverlay;
	}

	/**
	 * Decodes the whole file at its full size with default options; any failure, including a
	 * missing file, returns null.
	 */
	private Bitmap decodeFile(String file, ImageView img) {
		Bitmap b = null;

		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;

		File f = new File(file);
		try {
			FileInputStream fis = new FileInputStream(f);
			BitmapFactory.Options options = new BitmapFactory.Options();
			b = BitmapFactory.decodeStream(fis, null, options);
			fis.close();
		} catch (Exception e) {
		}

		return b;
	}

	/**
	 * Recycles every cached bitmap that is still reachable and not yet recycled; the slots
	 * themselves remain.
	 */
	public void cleanAllImages() {
		for (WeakReference<Bitmap> r : imgRef) {
			if (r.get() != null) {
				if (!r.get().isRecycled()) {
					r.get().recycle();
				}
			}
		}
	}

	/**
	 * Drops the cache slot at the last position equal to publication and recycles its bitmap. Later
	 * slots shift down by one, so values must lose the same entry to stay aligned. A cleared
	 * reference throws here and is only logged.
	 */
	public void removeImage(Publication publication) {
		int index = -1;
		for (Publication i : values)
			if (i.equals(publication))
				index = values.indexOf(i);

		if (index > -1) {
			try {
				WeakReference<Bitmap> tmp = imgRef.get(index);
				// The reference is read before the slot is removed so its bitmap can still be
				// recycled afterwards.
				imgRef.remove(index);
				tmp.get().recycle();
			} catch (Exception e) {
				Log.d("Remove image", e.toString());
			}

		}

	}
}
