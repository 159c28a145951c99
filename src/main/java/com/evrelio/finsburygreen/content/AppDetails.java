/*
 * Holds app-wide state in static fields shared by activities and helpers: device flags, screen and
 * memory figures, the live adapters, the thumbnail queue, the publications with their title index,
 * library addresses and a pending link request. save writes libraryList and then publicationList
 * to library.dat in the app's files directory with Java serialization, and load reads them back in
 * the same order and rebuilds publicationMap. Both are synchronized on the class, so a load and a
 * save never interleave.
 */
package com.evrelio.finsburygreen.content;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.evrelio.finsburygreen.helper.IssueAdapter;
import com.evrelio.finsburygreen.helper.PublicationAdapter;
import com.evrelio.finsburygreen.helper.ThumbDownloader;
import com.evrelio.finsburygreen.helper.ThumbDownloaderQueue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * State of the whole app, shared by its activities, and the saved library: its addresses, its
 * publications and their issues.
 */
public class AppDetails {
	/**
	 * Resolved against context.getFilesDir() in both load and save.
	 */
	private static final String LIBRARY_FILE = "library.dat";

	public static boolean initialised = false;
	public static boolean firstLoad = false;
	public static boolean editMode = false;
	public static boolean isTablet = false;
	public static boolean is7inchTablet = false;
	public static boolean isKindle = false;
	public static boolean externalStorageWriteable = false;

	public static ActivityManager activityManager;
	public static int memoryLimit;
	public static int screenWidth;
	public static int screenHeight;

	public static ThumbDownloaderQueue thumbQ;
	public static PublicationAdapter publicationAdapter;
	public static IssueAdapter issueAdapter;
	public static Publication currentPublication;

	public static ArrayList<Publication> publicationList = new ArrayList<Publication>();
	/**
	 * Keyed by Publication.title. load rebuilds it from publicationList, and any code that changes
	 * the list must keep it matching.
	 */
	public static HashMap<String, Publication> publicationMap = new HashMap<String, Publication>();
	public static ArrayList<String> libraryList = new ArrayList<String>();
	public static String libraryPath = "";
	/**
	 * Set from a link, with "" meaning no request. IssueListActivity clears this and
	 * issueToDownload once it has opened the issue.
	 */
	public static String publicationToDownload = "";
	public static String issueToDownload = "";

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A null active network, which the tests force, counts as unavailable.
		return info != null && info.isConnected();
	}

	/** Reads the saved library; false when nothing was saved or it can't be read. */
	@SuppressWarnings("unchecked")
	public static synchronized boolean load(Context context) {
		File file = new File(context.getFilesDir(), LIBRARY_FILE);
		// A missing file returns false without logging, the same result as an unreadable one.
		if (!file.exists())
			return false;
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try {
				// Reads must follow the order in which save writes: libraryList first, then
				// publicationList.
				libraryList = (ArrayList<String>) in.readObject();
				publicationList = (ArrayList<Publication>) in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// If the first read succeeded and the second failed, libraryList already holds the new
			// value while publicationList and publicationMap keep their old ones.
			Log.e("AppDetails", "Could not read the saved library", e);
			return false;
		}
		// A new map rather than a cleared one, so it indexes exactly the loaded list. With
		// duplicate titles, the later publication wins.
		publicationMap = new HashMap<String, Publication>();
		for (Publication publication : publicationList)
			publicationMap.put(publication.title, publication);
		return true;
	}

	public static synchronized void save(Context context) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(
					new File(context.getFilesDir(), LIBRARY_FILE)));
			try {
				// Copies of the lists are written, and the Publication and Issue objects inside
				// them are serialised; Issue's transient progress bar is not.
				out.writeObject(new ArrayList<String>(libraryList));
				out.writeObject(new ArrayList<Publication>(publicationList));
			} finally {
				out.close();
			}
		} catch (Exception e) {
			// A failure is only logged, and the caller cannot tell that nothing was saved.
			Log.e("AppDetails", "Could not save the library", e);
		}
	}

	public static float dipToPixels(Context context, float dipValue) {
		return ThumbDownloader.dipToPixels(context, dipValue);
	}
}
