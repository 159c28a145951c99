/*
 * Keeps a first-in-first-out queue of issues and fetches a cover image for each, one at a time.
 * addToQueue and next set temp to the head of the list and start a DownloaderQueue task. In the
 * background, the task checks that the issue's remote bookinfo.xml answers. If the local b.jpg is
 * missing, it downloads the first smartphone page and writes a large and a small JPEG. On the main
 * thread, onPostExecute drops issues that failed the check from their publication, refreshes the
 * adapters, pops the head of both lists and then calls next or clears running.
 */
package com.evrelio.finsburygreen.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.evrelio.finsburygreen.content.AppDetails;
import com.evrelio.finsburygreen.content.Issue;
import com.evrelio.finsburygreen.content.Publication;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class ThumbDownloaderQueue
{
	/**
	 * Issue the current task works on. It is set from issuelist.get(0) just before each task
	 * starts and read from both the background and main-thread callbacks.
	 */
	public Issue temp;
	/**
	 * issuelist and publications are parallel lists, and index 0 of each is the item in progress.
	 * They are only added to or removed from together, which keeps the indexes matched.
	 */
	public ArrayList<Issue> issuelist;
	public ArrayList<String> publications;
    /**
     * True while a task is in flight. addToQueue starts a task only when this is false, so at most
     * one download chain runs at a time.
     */
    private Boolean running = false;
    /**
     * Local file paths for the current issue's large (b.jpg) and small (t.jpg) covers. Both are
     * rebuilt from temp.localUrl before use.
     */
    String thumbImagePath;
    String bigImagePath;
	
	@SuppressLint("NewApi")
	public void addToQueue(Issue issue, String forPub)
	{
		// The lists are created on first use; before that, clearQueue has nothing to clear.
		if(issuelist == null)
			issuelist = new ArrayList<Issue>();
		
		if(publications == null)
			publications = new ArrayList<String>();
		
		 // A duplicate issue, as judged by contains, is skipped along with its publication name,
		 // so the two lists never drift out of step.
		 if(!issuelist.contains(issue))
		 {
			 issuelist.add(issue);
			 publications.add(forPub);
			 
			 Log.d("Validation Queue", issue.title + " added to queue");
		 }

        // When a task is already running, the new issue just waits in the list; onPostExecute
        // reaches it later through next().
        if(!running)
        {
            // This takes the head of the list, which may be an older waiting issue rather than the
            // one just added.
            temp = issuelist.get(0);

            try
            {
                // From API 11 on, executeOnExecutor puts the task on the shared thread pool; older
                // versions use plain execute.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                {
                    new DownloaderQueue().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    running = true;
                }
                else
                {
                    new DownloaderQueue().execute();
                    running = true;
                }
            }
            catch(Exception e)
            {
                Log.d("Could not start Download Queue, error: ", e.toString());
                running = false;
            }
        }
	}

    @SuppressLint("NewApi")
    private void next(){

        Log.d("DOwnload Queue", "NEXT");

        // Needs a non-empty list; onPostExecute calls this only when issuelist.size() is above 0
        // after popping the head.
        temp = issuelist.get(0);

        try
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                new DownloaderQueue().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                running = true;
            }
            else
            {
                new DownloaderQueue().execute();
                running = true;
            }
        }
        catch(Exception e)
        {
            Log.d("NEXT METHOD Could not start Download Queue, error: ", e.toString());
            running = false;
        }
    }

    public void clearQueue()
    {
        if(issuelist != null && issuelist.size() > 0)
        {
            try
            {
                // Drops every waiting item, then puts back temp and the first publication name.
                // The in-flight task's remove(0) in onPostExecute then still removes its own entry
                // and finds nothing left to run.
                issuelist.removeAll(issuelist);
                ArrayList<String> temppubs = new ArrayList<String>();
                issuelist.add(temp);
                temppubs.add(publications.get(0));
                publications = temppubs;
            }
            catch(Exception e)
            {
                Log.d("Clearing queue", e.toString());
            }

        }
    }

    /**
     * Scales by the screen density. For example, 250 dp on a density of 2.0 gives 500 px; the
     * caller truncates the result to int.
     */
    public static float dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }
	
	/**
	 * Runs one queue step for temp: validation and download off the main thread, then list and
	 * adapter updates back on it.
	 */
	private class DownloaderQueue extends AsyncTask<Void, Integer, Boolean>
   	{
		@Override
		protected Boolean doInBackground(Void... arg0)
		{
			running = true;
			
			try 
			{
				if(temp == null)
				{
					Log.d("Download queue", "Temp is null");
					return false;
				}
				
				// Paths are plain concatenations, so localUrl must already end with the directory
				// separator for the files to land inside it.
				thumbImagePath = temp.localUrl + "t.jpg";
				bigImagePath = temp.localUrl + "b.jpg";
									
				File f = new File(bigImagePath);
				
				// An issue whose bookinfo.xml does not validate gets false, and onPostExecute then
				// removes it from its publication.
				if(!this.validate(temp.remoteUrl + "files/data/bookinfo.xml"))
				{
			        return false;
				}
	        	
		        // Only b.jpg is checked; a present b.jpg counts as the whole cover set being done.
		        if(!f.exists()) 
	        	{
		        	Log.d("thumb_Downloader", "downloading thumb for; " + temp.title);
		        	downloadFile();
		   
		        	// downloadFile catches its own errors, so this returns true even when the
		        	// image could not be written.
		        	return true;
		        }
		        else
		        {
		        	Log.d("thumb_Downloader", "Thumb for " + temp.title + " already exists");
		        }	        
			} 
		    catch (Exception e) 
		    {
		    	Log.d("Thumb Downloader","Problem occurred while downloading image");
		        Log.d("Thumb Downloader",e.toString());
		        return false;
		    }
			
			return true;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			super.onProgressUpdate(progress);
		}
		
		@Override
		protected void onPostExecute(Boolean results)
		{
			Log.d("Thumb Downloader", "TEST");
			try
			{
				// Only a false result changes the data; true or false, the code after the try
				// still updates the cell and advances the queue.
				if(!(results))
				{
                    // A pending download request that points at this very issue and publication is
                    // cleared so it is not acted on later.
                    if(TextUtils.equals(AppDetails.publicationToDownload, publications.get(0)) && TextUtils.equals(AppDetails.issueToDownload, temp.title))
                    {
                        AppDetails.publicationToDownload = "";
                        AppDetails.issueToDownload = "";
                    }
                    // Map keys use underscores for spaces, so the publication "Weekly News" is
                    // looked up as "Weekly_News".
                    Publication temp_pub = AppDetails.publicationMap.get(publications.get(0).replace(' ', '_'));

                    temp_pub.removeIssue(temp, false);

                    // The publication is removed and added back only while it still has issues.
                    // Re-adding it places it at the end of publicationList.
                    AppDetails.publicationList.remove(temp_pub);

                    if(temp_pub.getIssueList().size() > 0)
                    {
                        AppDetails.publicationList.add(temp_pub);
                    }

					AppDetails.publicationAdapter.notifyDataSetChanged();
		            AppDetails.issueAdapter.notifyDataSetChanged();
				}
			}
			catch(Exception e)
			{
				Log.v("Problem", e.toString());
			}
			
			Log.d("Thumb Downloader", "Notify");
            AppDetails.publicationAdapter.notifyDataSetChanged();
            // When temp is null, the head of issuelist is used instead to pick the cell to
            // refresh.
            if(temp == null)
            {
            	AppDetails.issueAdapter.updateCell(issuelist.get(0));
            }
            else
            {
            	AppDetails.issueAdapter.updateCell(temp);
            }
            // The head must leave both lists before next() runs; otherwise next would pick the
            // same issue again.
            issuelist.remove(0);
            publications.remove(0);
            if(issuelist.size() > 0)
                next();
            else
                running = false;

		}

        public void downloadFile(){

            if(temp != null)
            {
                bigImagePath = temp.localUrl + "b.jpg";
                thumbImagePath = temp.localUrl + "t.jpg";
            }

            try {
                // The cover source is always page 1 of the issue's smartphone page set under
                // remoteUrl.
                URL url = new URL(temp.remoteUrl + "files/pages/smartphone/1.jpg");

                URLConnection conn = url.openConnection();
                conn.setRequestProperty("User-agent","Mozilla/5.0");
                conn.connect();

                InputStream is = new BufferedInputStream(url.openStream());

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;

                Bitmap thumbBM = BitmapFactory.decodeStream(is);

                if (thumbBM.getHeight() >= 400 || thumbBM.getWidth() >= 400)
                {
                    options.inSampleSize = (int) Math.pow(2,(int) Math.round(Math.log((400*400)/(double) Math.max(thumbBM.getHeight(), thumbBM.getWidth())) / Math.log(0.5)));
                }

                BitmapFactory.Options o2 = new BitmapFactory.Options();

                // The width in dp is 550 by default. Phones use 250 with the 7-inch flag or 200
                // without it, tablets use 250 with the 7-inch flag, and the Kindle flag overrides
                // every case with 350.
                int bigNewWidth = 550;
                int thumbNewWidth = 550;

                if (!AppDetails.isTablet)
                {
                    if (AppDetails.is7inchTablet)
                    {
                        bigNewWidth = 250;
                        thumbNewWidth = 250;
                    }
                    else
                    {
                        bigNewWidth = 200;
                        thumbNewWidth = 200;
                    }
                }
                else
                {
                    if (AppDetails.is7inchTablet)
                    {
                        bigNewWidth = 250;
                        thumbNewWidth = 250;
                    }
                }
                if(AppDetails.isKindle)
                {
                    bigNewWidth = 350;
                    thumbNewWidth = 350;
                }

                // Converts the chosen dp widths to pixels through the adapter's context, so the
                // adapter must already exist.
                bigNewWidth = (int) dipToPixels(AppDetails.publicationAdapter.getContext(), bigNewWidth);
                thumbNewWidth = (int) dipToPixels(AppDetails.publicationAdapter.getContext(), thumbNewWidth);

                int bigNewHeight = 0;
				
				double y = thumbBM.getHeight();
				double x = thumbBM.getWidth();
				
				// Portrait pages make the target the height. For a 600x900 source and a 500 px
				// target, the height is 500 and the width is 600/(900/500) = 333. Landscape and
				// square pages keep the width; a 900x600 source gives 500x333.
				if (thumbBM.getHeight() > thumbBM.getWidth())
				{
					bigNewHeight = bigNewWidth;
					bigNewWidth = (int)(x / (y / bigNewHeight));
				}
				else if (thumbBM.getHeight() < thumbBM.getWidth())
				{
					bigNewHeight = (int)(y / (x / bigNewWidth));
				}
				else if (thumbBM.getHeight() == thumbBM.getWidth())
				{
					bigNewHeight = (int)(y / (x / bigNewWidth));
				}

                Log.d("Publication Thumb Downloader", "Old Width: " + thumbBM.getWidth() + ", Old Height: " + thumbBM.getHeight());
                Log.d("Publication Thumb Downloader", "New Width: " + bigNewWidth + ", New Height: " + bigNewHeight);

                Bitmap newBigThumb = Bitmap.createScaledBitmap(thumbBM, bigNewWidth, bigNewHeight, true);

                // Parent directories are created first. b.jpg is written before t.jpg, so a
                // failure while writing t.jpg also reaches the catch below, which deletes b.jpg
                // and lets the next run redo both.
                File f = new File(bigImagePath.substring(0,bigImagePath.lastIndexOf('/')));
                f.mkdirs();
                f = new File(bigImagePath);
                f.createNewFile();

                OutputStream outStream = new FileOutputStream(f);
                newBigThumb.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
                outStream.flush();
                outStream.close();

                is.close();
                // createScaledBitmap hands back the source itself when the size is already right
                if (newBigThumb != thumbBM) newBigThumb.recycle();

                // The small cover always uses 250 dp regardless of the device flags, with the same
                // aspect rule as above.
                bigNewWidth = (int) dipToPixels(AppDetails.publicationAdapter.getContext(), 250);
                thumbNewWidth = (int) dipToPixels(AppDetails.publicationAdapter.getContext(), 250);

                bigNewHeight = 0;

                y = thumbBM.getHeight();
                x = thumbBM.getWidth();

                if (thumbBM.getHeight() > thumbBM.getWidth())
                {
                	bigNewHeight = bigNewWidth;
                    bigNewWidth = (int)(x / (y / bigNewHeight));
                }
                else if (thumbBM.getHeight() < thumbBM.getWidth())
                {
                    bigNewHeight = (int)(y / (x / bigNewWidth));
                }
                else if (thumbBM.getHeight() == thumbBM.getWidth())
                {
                    bigNewHeight = (int)(y / (x / bigNewWidth));
                }

                Bitmap newThumb = Bitmap.createScaledBitmap(thumbBM, bigNewWidth, bigNewHeight, true);

                f = new File(thumbImagePath.substring(0,thumbImagePath.lastIndexOf('/')));
                f.mkdirs();
                f = new File(thumbImagePath);
                f.createNewFile();

                outStream = new FileOutputStream(f);
                newThumb.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
                outStream.flush();
                outStream.close();

                is.close();
                // The source bitmap is recycled only after both scaled copies have been written
                // from it.
                thumbBM.recycle();
            } catch (Exception e) {
                Log.d("thumbDownloader", e.toString());
                // A b.jpg left behind would stop the cover being fetched again
                new File(bigImagePath).delete();
            }

        }

        /**
         * Sends a HEAD request with a browser User-Agent. It is true only on HTTP 200; bad URLs
         * and I/O errors give false.
         */
        public boolean urlExists(String URLName){
            try {

                URL myUrl = new URL(URLName);

                HttpURLConnection con = null;

                con = (HttpURLConnection) myUrl.openConnection();
                con.setRequestMethod("HEAD");
                con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.2) Gecko/20090729 Firefox/3.5.2 (.NET CLR 3.5.30729)");
                con.connect();

                if(con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    return true;
                }

            }catch (MalformedURLException e)
            {
            }
            catch (IOException e) {
            }
            return false;
        } // end urlExists() method

        /**
         * First tries HEAD with 1-second timeouts. A 406 answer or any exception triggers one GET
         * retry. Any other non-200 HEAD reply returns false without a retry.
         */
        public boolean validate(String url)
        {
            HttpURLConnection con;
            Boolean toDisplay = true;
            boolean toReturn = false;

            try
            {
                Log.d("Validator", "Checking Issue: " + url);

                URL myUrl;
                myUrl = new URL(url);

                con = (HttpURLConnection) myUrl.openConnection();
                con.setRequestMethod("HEAD");

                // A slow server trips these timeouts, and the exception sends the request to the
                // GET retry rather than failing outright.
                con.setConnectTimeout(1000);
                con.setReadTimeout(1000);

                con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.2) Gecko/20090729 Firefox/3.5.2 (.NET CLR 3.5.30729)");
                con.connect();

                toDisplay = con.getResponseCode() == HttpURLConnection.HTTP_OK;

                // A 406 answer to HEAD falls through to the GET retry below
                if(con.getResponseCode() == HttpURLConnection.HTTP_NOT_ACCEPTABLE)
                {
                    throw new NullPointerException();
                }

                con.disconnect();
                if(toDisplay)
                {
                    Log.d("Validator", "200, URL: " + con.getURL().toString());
                }

                toReturn = toDisplay;
            }
            catch(Exception e)
            {
                Log.d("Validator:", e.toString());

                URL myUrl;
                try
                {
                    myUrl = new URL(url);

                    Log.d("Validator", "Retrying: " + url);

                    con = (HttpURLConnection) myUrl.openConnection();
                    // The retry sets no timeouts, so it waits as long as the platform defaults
                    // allow.
                    con.setRequestMethod("GET");

                    con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.2) Gecko/20090729 Firefox/3.5.2 (.NET CLR 3.5.30729)");
                    con.connect();

                    toDisplay = con.getResponseCode() == HttpURLConnection.HTTP_OK;

                    // On 404 the result stays false. Any other code gives true only when it is
                    // 200.
                    if(con.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND)
                    {
                        toReturn = false;
                    }
                    else
                    {
                        con.disconnect();
                        if(toDisplay)
                        {
                            Log.d("Validator", "200, URL: " + con.getURL().toString());
                        }

                        toReturn =  toDisplay;
                    }

                }
                catch(Exception e1)
                {
                    Log.d("Validator:", e1.toString());
                }

            }

            // Stays false when both attempts fail with exceptions.
            return toReturn;
        }

   	}
}
