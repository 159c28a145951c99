/*
 * Background task that fetches a cover for each queued issue and writes two scaled JPEGs into the
 * issue's local folder: b.jpg, sized for the device class, and t.jpg, in a 250dp box. addToQueue
 * appends to a shared list under its lock and starts a pass only while no pass is running.
 * doInBackground walks that list by index to its end and skips issues whose b.jpg exists. After
 * each issue, publishProgress makes onProgressUpdate refresh the publication and issue adapters on
 * the UI thread. urlExists is a separate HEAD check.
 */
package com.evrelio.finsburygreen.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.evrelio.finsburygreen.content.AppDetails;
import com.evrelio.finsburygreen.content.Issue;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class ThumbDownloader extends AsyncTask<Void, Integer, Void> {

	/**
	 * Shared by every pass and also used as the lock. Entries are never removed, so each pass
	 * starts again at index 0 and finished issues are skipped by the file check.
	 */
	private ArrayList<Issue> issuelist;
	String thumbPath, bigPath;
	public Issue temp;
	/**
	 * True while a pass is walking the queue; addToQueue reads it through pass.
	 */
	private Boolean running;
	private Boolean isPublication;
	// The task that walks the queue: this one, then a new one for each later pass
	private ThumbDownloader pass = this;

	/**
	 * The given list becomes the queue directly and may be null; addToQueue then creates one.
	 */
	public ThumbDownloader(ArrayList<Issue> issuetoUse, Boolean isPublication) {
		running = false;
		this.issuelist = issuetoUse;
		this.isPublication = isPublication;
	}

	@SuppressLint("NewApi")
	public void addToQueue(Issue issue) {
		if (issuelist == null)
			issuelist = new ArrayList<Issue>();

		synchronized (issuelist) {
			issuelist.add(issue);

			Log.d("Thumb downloader", issue.displayName
					+ " Added to thumbnail queue, Downloader is running: "
					+ pass.running.toString());
			if (!pass.running) {
				try {
					// A task runs only once, so a pass after the first is a new one
					if (pass.getStatus() != Status.PENDING)
						pass = new ThumbDownloader(issuelist, isPublication);
					// From Honeycomb on, the thread-pool executor lets this pass run alongside
					// other AsyncTasks instead of waiting behind them.
					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						pass.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						pass.running = true;
					} else {
						pass.execute();
						pass.running = true;
					}
				} catch (Exception e) {
					// A failed start leaves running false, so the next addToQueue tries again.
					Log.d("Could not start Download Queue, error: ", e.toString());
					pass.running = false;
				}
			}
		}
	}

	@Override
	protected Void doInBackground(Void... v) {
		running = true;
		try {
			// Only the presence of b.jpg decides whether an issue is fetched; t.jpg is rewritten
			// along with it.
			// Walked by index under the queue's lock, so issues added meanwhile are walked too
			for (int n = 0; ; n++) {
				Issue i;
				synchronized (issuelist) {
					// running is cleared while the lock that addToQueue holds is taken. An issue
					// queued after that sees running false and starts a new pass, and one queued
					// before it is reached by this loop.
					if (n == issuelist.size()) {
						running = false;
						break;
					}
					i = issuelist.get(n);
				}
				// Check if file exists, if not download it if it does process
				// the next
				this.thumbPath = i.localUrl + "t.jpg";
				this.bigPath = i.localUrl + "b.jpg";
				File file = new File(this.bigPath);

				if (!file.exists()) {
					Log.d("thumb_Downloader", "downloading thumb for; "
							+ i.title);

					// downloadFile reads the issue from this field.
					temp = i;

					downloadFile();
				} else {
					Log.d("thumb_Downloader", "Thumb for " + i.title
							+ " already exists");
				}
				// Sends no values; onProgressUpdate only uses the call as a signal to refresh.
				publishProgress();
			}
		} catch (Exception e) {
			Log.d("Thumb Downloader",
					"Problem occurred while downloading image");
			Log.d("Thumb Downloader", e.toString());
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		try {

			// Failures here, such as an adapter not yet set, are only logged.
			AppDetails.publicationAdapter.notifyDataSetChanged();
			AppDetails.issueAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			Log.d("Problem updating", "after downloading thumb");
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		Log.d("Thumb Downloader", "TEST");
		Log.d("Thumb Downloader", "Notify");
		running = false;
	}

	/**
	 * Fetches page 1 of the issue's smartphone pages, then scales it twice from the same decoded
	 * bitmap so the longer side fills a target box.
	 */
	public void downloadFile() {
		try {

			if (temp != null) {
				this.bigPath = temp.localUrl + "b.jpg";
				this.thumbPath = temp.localUrl + "t.jpg";

			}
			
			URL tmp = new URL(temp.remoteUrl+"/files/pages/smartphone/1.jpg");
			tmp.openConnection().connect();
			// download the file
			InputStream input = new BufferedInputStream(tmp.openStream());
			
		    BitmapFactory.Options bfrdOptions = new BitmapFactory.Options();
		    bfrdOptions.inJustDecodeBounds = true;
		    // Undecodable data returns null, and the getHeight call that follows then throws into
		    // the catch, which deletes b.jpg.
		    Bitmap bitmap = BitmapFactory.decodeStream(input);
		    int dest_max = 400*400;
		    if(bitmap.getHeight()> 400 ||bitmap.getWidth()> 400){
				int srcSize = Math.max(bitmap.getHeight(), bitmap.getWidth());
				double srcFactor =  dest_max/(double)srcSize;
				double factor = Math.log(srcFactor)/Math.log(0.5d);
				int sampleSize = (int)Math.pow(2, (int)Math.round(factor));  
			}
		    bfrdOptions = new BitmapFactory.Options();
		    	    
			// Target box in dp: 550 on larger tablets, 250 on 7-inch devices and 200 on phones.
			// Kindles are overridden to 350.
			int w = 550;
			int h = 550;
			if (!AppDetails.isTablet){
				if(AppDetails.is7inchTablet)
				{
					w = 250;
					h = 250;
				}
				else{
					w = 200;
					h = 200;}
			} else {
				if (AppDetails.is7inchTablet){
					w = 250;
					h = 250;
				}
			}
			if (AppDetails.isKindle) {
				w = 350;
				h = 350;
			}
			// Converting to pixels needs AppDetails.publicationAdapter to be set.
			int width = (int) dipToPixels(
					AppDetails.publicationAdapter.getContext(), w);
			int height = (int) dipToPixels(
					AppDetails.publicationAdapter.getContext(), h);
			int newW = 0, newH = 0;
			double srcHeight = bitmap.getHeight();
			double srcWidth = bitmap.getWidth();

			// Change origin of Width, height as check the orientation
			if (bitmap.getHeight() > bitmap.getWidth()) {
				newW = (int) (srcWidth / (srcHeight / height));
				newH = height;
			} else if (bitmap.getHeight() < bitmap.getWidth()) {
				newH = (int) (srcHeight / (srcWidth / width));
				newW = width;
			} else if (bitmap.getHeight() == bitmap.getWidth()) {

				srcHeight = bitmap.getHeight();
				srcWidth = bitmap.getWidth();
				newW = (int) (srcWidth / (srcHeight / width));
				newH = height;
			}

			Log.d("Publication Thumb Downloader", "Input size: "
					+ input.toString());
			Log.d("Publication Thumb Downloader",
					"Old Width: " + bitmap.getWidth() + ", Old Height: "
							+ bitmap.getHeight());
			Log.d("Publication Thumb Downloader", "New Width: " + newW
					+ ", New Height: " + newH);

			// Parent folders come from the path up to its last '/'; the image is written as JPEG
			// at quality 90.
			Bitmap thumb = Bitmap.createScaledBitmap(bitmap, newW, newH, true);
			File temp = new File(bigPath.substring(0,
					bigPath.lastIndexOf('/')));
			temp.mkdirs();
			File saveFile = new File(bigPath);
			saveFile.createNewFile();

			OutputStream output = new FileOutputStream(saveFile);
			thumb.compress(Bitmap.CompressFormat.JPEG, 90, output);

			output.flush();
			output.close();
			input.close();
			// createScaledBitmap hands back the source itself when the size is already right
			if (thumb != bitmap) thumb.recycle();

			// Second output, t.jpg, uses the same fit rule in a 250dp box.
			w = 250;
			h = 250;

			width = (int) dipToPixels(
					AppDetails.publicationAdapter.getContext(), w);
			height = (int) dipToPixels(
					AppDetails.publicationAdapter.getContext(), h);
			newW = 0;
			newH = 0;
			srcHeight = bitmap.getHeight();
			srcWidth = bitmap.getWidth();

			// Change origin of Width, height as check the orientation
			if (bitmap.getHeight() > bitmap.getWidth()) {
				newW = (int) (srcWidth / (srcHeight / height));
				newH = height;
			} else if (bitmap.getHeight() < bitmap.getWidth()) {
				newH = (int) (srcHeight / (srcWidth / width));
				newW = width;
			} else if (bitmap.getHeight() == bitmap.getWidth()) {

				srcHeight = bitmap.getHeight();
				srcWidth = bitmap.getWidth();
				newW = (int) (srcWidth / (srcHeight / height));
				newH = height;
			}

			Log.d("Thumb Downloader", "Input size: " + input.toString());
			Log.d("Issue Thumb Downloader",
					"Old Width: " + bitmap.getWidth() + ", Old Height: "
							+ bitmap.getHeight());
			Log.d("Issue Thumb Downloader", "New Width: " + newW
					+ ", New Height: " + newH);

			thumb = Bitmap.createScaledBitmap(bitmap, newW, newH, true);
			Log.d("Issue Thumb Downloader", "New Width: " + thumb.getWidth()
					+ ", New Height: " + thumb.getHeight());

			temp = new File(thumbPath.substring(0, thumbPath.lastIndexOf('/')));
			temp.mkdirs();
			saveFile = new File(thumbPath);
			saveFile.createNewFile();

			output = new FileOutputStream(saveFile);
			thumb.compress(Bitmap.CompressFormat.JPEG, 90, output);

			output.flush();
			output.close();
			input.close();
			bitmap.recycle();

		} catch (Exception e) {
			// Network, decode and write failures are all logged here and never rethrown. A b.jpg
			// left behind would stop the cover being fetched again.
			Log.d("thumbDownloader", e.toString());
			new File(bigPath).delete();
		}
	}

	/**
	 * Multiplies by the display density; for example, 250dp at density 1.5 gives 375 px.
	 */
	public static float dipToPixels(Context context, float dipValue) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue,
				metrics);
	}

	/**
	 * Sends a HEAD request and returns true only for a 200 response. A malformed URL or any I/O
	 * error gives false.
	 */
	public boolean urlExists(String URLName) {
		boolean exists = false;
		try {
			URL url = new URL(URLName);
			HttpURLConnection con = (HttpURLConnection) url.openConnection(); // start
																				// connection
			con.setRequestMethod("HEAD");
			con.setRequestProperty(
					"User-Agent",
					"Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.2) Gecko/20090729 Firefox/3.5.2 (.NET CLR 3.5.30729)");
			con.connect();
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK)
				exists = true;
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		}
		return exists;
	}
}
