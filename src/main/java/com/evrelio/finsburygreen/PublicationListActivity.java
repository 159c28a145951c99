/*
 * Shows the list of publications and builds it from library XML feeds fetched over HTTP, keeping
 * the result in the static AppDetails state that other screens also read. On first launch, a
 * background lookup asks the publisher platform for this app's default library. A deep-link intent
 * instead fetches a small key/string XML that names a library or a single issue. Library parsing
 * runs in ReadLibraryXMLTask; when it finishes, onIssuesAdded saves, fetches thumbnails, opens any
 * pending publication and starts one IssueValidator per publication, which drops issues whose
 * bookinfo.xml no longer answers. Selecting an item opens its issue list or, in edit mode, offers
 * to delete it.
 */
package com.evrelio.finsburygreen;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.evrelio.finsburygreen.content.AppDetails;
import com.evrelio.finsburygreen.content.Issue;
import com.evrelio.finsburygreen.content.Publication;
import com.evrelio.finsburygreen.helper.IssueDownloadTask;
import com.evrelio.finsburygreen.helper.ThumbDownloader;
import com.evrelio.finsburygreen.helper.ThumbDownloaderQueue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * An activity representing a list of Publications, which when touched, lead to
 * an {@link IssueListActivity} listing the issues of the publication.
 */
@SuppressLint("DefaultLocale")
public class PublicationListActivity extends FragmentActivity implements

		PublicationGridViewFragment.Callbacks {

	/**
	 * Which AppDetails field the next <string> element sets while ReadOfflineXMLTask walks a
	 * key/string document: a <key> reading library or publication picks those, and any other key
	 * text picks ISSUE.
	 */
	enum KEY{
		LIBRARY,
		PUBLICATION,
		ISSUE;
	}

	private AndroidHttpClient mHttpClient;
	/**
	 * The incoming deep link with the app scheme already rewritten to http;
	 * ReadOfflineXMLTask.onPostExecute reads it to decide whether the link names an issue and to
	 * derive that issue's remote folder.
	 */
	private String downloadLink;
	
	/**
	 * Prepared in onCreate before libraryFinder runs, so that libraryFinder.onPostExecute can open
	 * the issue list when no default library could be fetched.
	 */
	public Intent libraryFinderIntent;
	ProgressDialog progressDialog;
	
	private String defaultLibrary;
	/**
	 * Set in onStop and read in onResume, so library feeds are re-read only when the activity
	 * returns after having been stopped, not on its first resume.
	 */
	private Boolean background;
	private IssueValidator validator = new IssueValidator();
	private String urlScheme = "tdifinsbury://";

	/**
	 * Set when the first stored library answers 404 or 301; it makes getDefaultLibrary overwrite
	 * slot 0 of libraryList and makes ReadLibraryXMLTask skip parsing the old address.
	 */
	private Boolean check404 = false;

		
	private ArrayList<Issue> issues = new ArrayList<Issue>();
	/**
	 * One flag per position in publicationList, reset to 0 by onIssuesAdded; an IssueValidator
	 * sets its publication's flag to 1 and returns at once if it is already 1.
	 */
	private ArrayList<Integer> queues;
	public ArrayList<Publication> values;
	
	static {
        // Permitting everything lets network calls run on the UI thread; isMagazineValid is called
        // from viewLatest on that thread and would otherwise be rejected by StrictMode on newer
        // platforms.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		background=false;
		
		Log.d("View","View is set");
		
		// AppDetails is static, so the stored library is loaded only once per process even if this
		// activity is created again.
		if(!AppDetails.initialised){
			AppDetails.initialised=true;
			loadApplicationDetails();
		}
		
		// A throwaway WebView is used to enable database and DOM storage settings and to read the
		// device user agent, then destroyed further down.
		WebView tempWebView = new WebView(this);
		tempWebView.getSettings().setDatabaseEnabled(true);
		tempWebView.getSettings().setDatabasePath(tempWebView.getContext().getFilesDir().getPath() + "/data/");
		tempWebView.getSettings().setDomStorageEnabled(true);
		
		String userAgent = tempWebView.getSettings().getUserAgentString().toLowerCase();
		Log.i("Device User Agent", userAgent);
		// Tablet when the lowercased user agent lacks "mobile" or contains "tablet"; for example
		// "... linux; android 4.2; nexus 7 build ..." has no "mobile" and counts as a tablet.
		AppDetails.isTablet = (((userAgent.indexOf("mobile"))==-1) || ((userAgent.indexOf("tablet"))!=-1));
		AppDetails.is7inchTablet = (userAgent.indexOf("nexus 7")>0);
		// A user agent containing any of these three markers sets both the 7-inch and the Kindle
		// flags.
		if( (userAgent.indexOf("kfjwa")!=-1) || (userAgent.indexOf("kfjwi")!=-1) || (userAgent.indexOf("kftt")!=-1)){
			AppDetails.is7inchTablet=true;
			AppDetails.isKindle=true;
		}
		 
		AppDetails.activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// From Honeycomb on, the large memory class is used as the app's limit; older platforms
		// only offer the normal class.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
			AppDetails.memoryLimit = AppDetails.activityManager.getLargeMemoryClass();
		} else {
			AppDetails.memoryLimit = AppDetails.activityManager.getMemoryClass();
		}
		
		Log.i("Publisher App Setup", "Memory Limit for App is: " + AppDetails.memoryLimit);
		
		tempWebView.destroy();
		
		AppDetails.thumbQ = new ThumbDownloaderQueue();
		
		progressDialog = new ProgressDialog(this); // Progress Dialog
		progressDialog.setTitle(getResources().getString(R.string.loading_title));
		progressDialog.setMessage(getResources().getString(R.string.get_library));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(true);
		progressDialog.setCanceledOnTouchOutside(false);
		
		Uri data = getIntent().getData();
		if (data != null) {
			Log.d("Inout URL: ",data.toString());
			AppDetails.firstLoad = false;
			AppDetails.editMode=false;
			downloadLink = data.toString().replace(urlScheme,"http://");
			this.readOfflineXML(downloadLink);
		}

		setContentView(R.layout.activity_publication_lists);
		setTitle(R.string.title_publication_list);
		setTitle(" " +getTitle());
		
		if(AppDetails.firstLoad) {
			// Check network access
			if (AppDetails.isNetworkAvailable(this)&&!urlScheme.equals("threedissue://")) {
				libraryFinderIntent = new Intent(this, IssueListActivity.class);
				progressDialog.show();
				new libraryFinder().execute();
				Log.d("Library Primer","Getting library from CDN");
			} else { // Network Unavailable
				Log.d("Library Primer","No Network Available, or is Publisher default app");
				Intent issueListIntent = new Intent(this, IssueListActivity.class);
				issueListIntent.putExtra("item_id"," ");
				startActivity(issueListIntent);
			}
		}
		
		// With exactly one publication the list is skipped and that publication is selected as if
		// tapped.
		if (AppDetails.publicationList.size() == 1) {
			onItemSelected(AppDetails.publicationList.get(0)); // Selects a publication in the list
		}
		
	}

	/**
	 * Runs on the libraryFinder background thread. It asks the platform for the library file
	 * registered to urlScheme and returns false on a non-200 status or on any exception. When a
	 * library address is found, it is read with readLibraryXML; when none is found, the progress
	 * dialog is closed and the issue list opens with an empty item_id. In both of those cases the
	 * method goes on to store defaultLibrary in libraryList and returns true.
	 */
	private boolean getDefaultLibrary() {
		if (urlScheme.equalsIgnoreCase("threedissue://")) return false;
		Log.d("Custom App","loading default library");
		try {

			URI customLibsURL = new URI(platformUrl("https://www.publisher-platform.example")+"/rest/apps/library?urlScheme="+urlScheme);
			HttpClient httpclient = new DefaultHttpClient();
			Log.d("HTTP GET URL: ",customLibsURL.toString());
			HttpGet request = new HttpGet(customLibsURL);
			request.setHeader("Content-Type", "text/xml");
			HttpResponse response = httpclient.execute(request);
			StatusLine statusLine = response.getStatusLine();

			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				Log.d("Request Status","OK");
				String readData = EntityUtils.toString(response.getEntity());
				Log.d("Response content: ",readData);
				
				// The first 38 characters of the response are dropped before it is handed to the
				// parser.
				readData = readData.substring(38, readData.length()); // Static for now - we need to parse the return header correctly
				
				// Begin parsing
				boolean stop = false;
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();  
				factory.setNamespaceAware(true);  
				XmlPullParser xpp = factory.newPullParser();  
				String tagName;  
				int eventType = xpp.getEventType();

				xpp.setInput( new StringReader ( readData ) );

				// Parsing stops at the first libraryfile element, or at the closing
				// customAppLibraryFileDTO tag when there is none; any text containing "null"
				// counts as no library.
				while (eventType != XmlPullParser.END_DOCUMENT && !stop){
					tagName = xpp.getName();
					switch (eventType){  
						case XmlPullParser.START_DOCUMENT:{break;}
						case XmlPullParser.START_TAG:{
							if (tagName.equalsIgnoreCase("libraryfile")) {

								defaultLibrary = xpp.nextText();
								if (defaultLibrary.contains("null")) defaultLibrary = null;
								stop=true;
							}
							break;  
						}	     
	
						case XmlPullParser.END_TAG:{
							if (tagName.equalsIgnoreCase("libraryFile")) stop=true;
							if (tagName.equalsIgnoreCase("customAppLibraryFileDTO")) stop=true;
							break;  
						}  
			        }  
	
					eventType = xpp.next();  
				}
				Log.d("METHOD END: ","Ended request & parse");
				
				if (defaultLibrary!=null){
					Log.d("Default Library URL: ",defaultLibrary);
					readLibraryXML(defaultLibrary);
				} else {
					Log.d("No default Library on server: ","null");
					progressDialog.dismiss();
					Intent issueListIntent = new Intent(this, IssueListActivity.class);
					issueListIntent.putExtra("item_id","");
					startActivity(issueListIntent);
				}

			} else {
				Log.d("Request Status","Not OK");
				Log.d("Status line",statusLine.toString());
				return false;
			}
        } catch (Exception e){
        	Log.d("Problem occurred getting DefaultLibrary",e.toString());
        	return false;
        }
		
		//adds the default library so it can be read
		if (AppDetails.libraryList.size()>0||check404){
        	AppDetails.libraryList.set(0, defaultLibrary);
        } else AppDetails.libraryList.add(defaultLibrary);
		
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		switch (item.getItemId()) {
			case R.id.menu_edit:
				
				// Toggling edit mode redraws the adapter so its items reflect the new mode;
				// onItemSelected and onBackPressed both read this flag.
				AppDetails.editMode = !AppDetails.editMode;
				AppDetails.publicationAdapter.notifyDataSetChanged();
				break;
				
			default:
				returnValue = super.onOptionsItemSelected(item);
				break;
		}

		return returnValue;
	}

	@Override
	public void onBackPressed() {
		// While editing, Back only leaves edit mode; a second Back goes on to the normal
		// behaviour.
		if(AppDetails.editMode) {
			AppDetails.editMode = false;
			AppDetails.publicationAdapter.notifyDataSetChanged();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Callback method from
	 * {@link PublicationGridViewFragment.Callbacks}
	 * indicating that the item with the given ID was selected.
	 */
	@Override
	public void onItemSelected(Publication item) {
		
		// In edit mode a tap asks for confirmation; Ok removes the thumbnail, deletes the
		// publication, takes it out of both publicationMap and publicationList and persists the
		// change with save.
		if(AppDetails.editMode) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.delete);
			adb.setMessage(getResources().getString(R.string.confirm_delete) + " " +item.title);
			final Publication publicationToDelete = item;
			adb.setNegativeButton("Cancel", null);
			adb.setPositiveButton("Ok", new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					AppDetails.publicationAdapter.removeImage(publicationToDelete);
					publicationToDelete.delete();

					AppDetails.publicationMap.remove(publicationToDelete.title);
					AppDetails.publicationList.remove(publicationToDelete);
					
					save();
					
					AppDetails.publicationAdapter.notifyDataSetChanged();
				}});
			adb.show();
		} else {
			// The publication title is the key IssueListActivity receives as item_id.
			Intent issueListIntent = new Intent(this, IssueListActivity.class);
			issueListIntent.putExtra("item_id", item.title);
			startActivity(issueListIntent);
		}
	}

	@SuppressLint("NewApi")
	public void viewLatest(Publication publication) {
		// Acts on the first issue in the publication's list and asks the platform whether its
		// remote address is valid before doing anything else.
		final Issue issue = publication.getIssueList().get(0);
		if (!isMagazineValid(issue.remoteUrl)) {
			final AlertDialog.Builder adb=new AlertDialog.Builder(this);
			adb.setTitle(R.string.magazine_error_title);
			adb.setMessage(getResources().getString(R.string.magazine_error_message));
			adb.show();
		} else {
		Log.d("abc", issue.getDownloadState().toString());
		// A not-started issue is queued and downloaded when there is network; a complete one is
		// opened; any other state, such as queued, does nothing.
		if(issue.getDownloadState() == Issue.DownloadState.NOT_STARTED) {
			if (AppDetails.isNetworkAvailable(this)) {
				// Notification stuff
				NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			    int icon = R.drawable.ic_launcher;
			    CharSequence tickerText = getResources().getString(R.string.download_c);
			    long when = System.currentTimeMillis();
	
			    Notification notification = new Notification(icon, tickerText, when);
			    CharSequence contentTitle = "";
			    CharSequence contentText = getResources().getString(R.string.download_f);
	
			    Intent notificationIntent = new Intent(this, PublicationListActivity.class);
			    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			    
			    //Just identify title
			    contentTitle = issue.title.replace("_", " ");
			    
			    notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
				// The state is set to QUEUED before the task starts, so a second tap cannot queue
				// the same issue again.
				issue.setDownloadState(Issue.DownloadState.QUEUED);
				Log.d("SET DOWNLOAD STATE", issue.getDownloadState().toString());
				IssueDownloadTask task = new IssueDownloadTask(issue, this, notification,mNotifyMgr);
				// From Honeycomb on, the thread-pool executor lets this download run alongside
				// other AsyncTasks instead of waiting behind them.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else task.execute();
				if(AppDetails.publicationAdapter != null) {
					AppDetails.publicationAdapter.notifyDataSetChanged();
				}
			} else {
				// Network Unavailable
				final AlertDialog.Builder adb=new AlertDialog.Builder(this);
				adb.setTitle(R.string.network_error_title);
				adb.setMessage(getResources().getString(R.string.network_error_message1) + "\n" + getResources().getString(R.string.network_error_message2));
				adb.setNegativeButton("Ok", new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}});
				adb.show();
			}
		} else if (issue.getDownloadState() == Issue.DownloadState.COMPLETE) {
			issue.setFirstView(false);
			// Launch issue view
			Boolean mTwoPane = false;
			if (mTwoPane) {
				// In two-pane mode, show the detail view in this activity by
				// adding or replacing the detail fragment using a
				// fragment transaction.
				Bundle arguments = new Bundle();
				arguments.putString("item_id", issue.title);
				IssueDetailFragment fragment = new IssueDetailFragment();
				fragment.setArguments(arguments);
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.issue_detail_container, fragment).commit();

			} else {

				// In single-pane mode, simply start the detail activity
				// for the selected item ID.
				Intent detailIntent = new Intent(this, IssueDetailActivity.class);
				// The detail screen reads the current publication from AppDetails, so it must be
				// set before the activity starts.
				AppDetails.currentPublication = publication;
				detailIntent.putExtra("item_id", issue.title);
				startActivity(detailIntent);
			}
		}
	}
	}

	/**
	 * Resets the pending-download names, then loads saved state. If loading fails, empty
	 * structures are created and a first load is flagged; a saved state with no libraries also
	 * flags a first load. Otherwise every saved library feed is fetched again. Screen size and
	 * external-storage availability are recorded for later thumbnail and file use.
	 */
	private void loadApplicationDetails() {
		// Default values
		AppDetails.publicationToDownload = "";
		AppDetails.issueToDownload = "";
		
		// Load from file: Library
		if(!AppDetails.load(this)) {
			// If, for some reason, we couldn't load the library data from a file
			// reinitialise our data structures
			AppDetails.publicationMap = new HashMap<String, Publication>();
			AppDetails.publicationList = new ArrayList<Publication>();
			AppDetails.libraryList = new ArrayList<String>();
			AppDetails.firstLoad = true;
		} else {
			if (AppDetails.libraryList.size() == 0) {
				AppDetails.firstLoad = true;
			} else {
				int len = AppDetails.libraryList.size();
				for (int i = 0; i < len; i++){
					readLibraryXML(AppDetails.libraryList.get(i));
				}
			}
		}
		
		// Set screen resolution for use with thumbnail downloading 
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		AppDetails.screenWidth=metrics.widthPixels;
		AppDetails.screenHeight=metrics.heightPixels;
		
		// Check if external storage media is available
		String state = Environment.getExternalStorageState();
		AppDetails.externalStorageWriteable = Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Only when the network is available; otherwise a network error dialog is shown and the link
	 * is dropped.
	 */
	public void readOfflineXML(String url) {
		if (AppDetails.isNetworkAvailable(this)) {
		Log.d("URL:", url);
		url = url.replace("threedissue", "http");
		new ReadOfflineXMLTask().execute(url);
		} else {
			final AlertDialog.Builder adb=new AlertDialog.Builder(this);
			adb.setTitle(R.string.network_error_title);
			adb.setMessage(getResources().getString(R.string.network_error_message1) + "\n" + getResources().getString(R.string.network_error_message2));
			adb.show();
		}
	}

	/**
	 * Without network nothing happens and no completion callback follows.
	 */
	public void readLibraryXML(String url) {
		if (AppDetails.isNetworkAvailable(this)) {
			new ReadLibraryXMLTask().execute(url);
		}
	}
	
	public void save() {
		AppDetails.save(this);
	}

	/**
	 * Probes with a HEAD request using one-second timeouts and returns true only on 200. Any
	 * exception, including the NullPointerException thrown on a 406, falls into a retry with a
	 * plain GET that has no timeouts set. The GET returns false on 404 and true only on 200, and
	 * any failure in the retry returns false.
	 */
	public boolean urlExists(String URLName){
		boolean siteExists=true;
		try {
			URL u = new URL(URLName);

			HttpURLConnection huc =
					(HttpURLConnection)  u.openConnection();

			huc.setRequestMethod("HEAD");
			huc.setConnectTimeout(1000); // in milliseconds
			huc.setReadTimeout(1000);
			huc.setRequestProperty ( "User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.2) Gecko/20090729 Firefox/3.5.2 (.NET CLR 3.5.30729)" );
			huc.connect(); // throws SocketTimeoutException

			siteExists = (huc.getResponseCode() == HttpURLConnection.HTTP_OK);
			if (huc.getResponseCode()==HttpURLConnection.HTTP_NOT_ACCEPTABLE){
				throw new NullPointerException();
			}
			huc.disconnect();
			if (siteExists) Log.d("Validator","200, URL: " + huc.getURL().toString());
			return siteExists;

		} catch (Exception e) {
			Log.d("Validator:",e.toString());
				try {
					URL u = new URL(URLName);
					Log.d("Validator","Retrying: "+URLName);

					HttpURLConnection huc =
							(HttpURLConnection)  u.openConnection();

					huc.setRequestMethod("GET");
					
					huc.setRequestProperty ( "User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.2) Gecko/20090729 Firefox/3.5.2 (.NET CLR 3.5.30729)" );
					huc.connect(); // throws SocketTimeoutException

					siteExists = (huc.getResponseCode() == HttpURLConnection.HTTP_OK);
					if (huc.getResponseCode()==HttpURLConnection.HTTP_NOT_FOUND){
						return false;
					}
					huc.disconnect();
					if (siteExists) Log.d("Validator","200, URL: " + huc.getURL().toString());
					return siteExists;

				} catch (Exception d) {Log.d("Validator:",d.toString());
				 return false;
				}
		}
	}

	/**
	 * Called when a feed task finishes. It saves state, fetches thumbnails for each publication's
	 * first issue and marks the first load as done. It then opens any pending publication named by
	 * a deep link, clearing the pending names if that publication no longer exists. Last, it
	 * resets the queues flags and starts one validator per publication.
	 */
	@SuppressLint("NewApi")
	private void onIssuesAdded() {
		progressDialog.dismiss();
		Log.d("Library XML Parser: ", "ON ISSUES ADDED");
		if(AppDetails.publicationAdapter != null) {
			AppDetails.publicationAdapter.notifyDataSetChanged();
		}
		
		save();
		
		ArrayList<Issue> latestIssues = new ArrayList<Issue>();
		for (int i = 0; i < AppDetails.publicationList.size(); i++) {
			Publication pub = AppDetails.publicationList.get(i);
			if (pub.getIssueList().size()==0) continue;
			latestIssues.add(pub.getIssueList().get(0));
		}
		
		try {
        // An exception while starting the thumbnail task is ignored.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
			new ThumbDownloader(latestIssues,false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new ThumbDownloader(latestIssues,false).execute();
		}
		} catch (Exception e){
			// Already executing
		}

		// at this point we can only say that, if it was the first time we loaded from a library.xml, we can now turn it off
		AppDetails.firstLoad = false;
		
		// If we were downloading an issue in a custom app, we need to start it now
		if (AppDetails.publicationToDownload.equalsIgnoreCase("") || AppDetails.issueToDownload.equalsIgnoreCase("")) {
		} else {
			Publication pub = AppDetails.publicationMap.get(AppDetails.publicationToDownload);
			
			if (pub==null){ // In case of removed issue - issue does not exist any more
				AppDetails.publicationToDownload = "";
				AppDetails.issueToDownload = "";
			} else {
				onItemSelected(pub);
			}
		}
		queues= new ArrayList<Integer>();
		for (int i=0;i<AppDetails.publicationList.size();i++){
			queues.add(0);
		}
		// The loop runs over a copy because validators remove or move publications in
		// publicationList while it runs.
		for (Publication pub : new ArrayList<Publication>(AppDetails.publicationList)){
			validateAndDownload(pub);
		}
		
	}

	// Parsing stuff

	protected XmlPullParser getUriXmlPullParser(String url){
		XmlPullParser xpp=null;
		XmlPullParser newParser;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();  
			factory.setNamespaceAware(true);  
			newParser = factory.newPullParser();  
		} catch (XmlPullParserException e) {
			Log.e("getUriXmlPullParser", "Unable to create XmlPullParser", e);
			return xpp;
		}
		try{   
			HttpGet uriHttpGet = new HttpGet(url);
			InputStream is = null;
			mHttpClient = AndroidHttpClient.newInstance("Android");
			HttpResponse response = mHttpClient.execute(uriHttpGet);
			Log.d("Response",response.getStatusLine().toString());
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					is = entity.getContent();
				}
			}
			newParser.setInput(is, null);
			xpp = newParser;
		} catch (Exception e){
	
		}
	    return xpp;  }

	@SuppressLint("SimpleDateFormat")
	private class ReadOfflineXMLTask extends AsyncTask<String, Integer, Long> {
		private boolean libraryExists;

		@Override
		protected Long doInBackground(String... urls) {

			XmlPullParser xpp=null;
			KEY currentKey = null;

			try {

				// Stays END_DOCUMENT when there is no url or no parser, so the loop below is
				// skipped and the task still reports success.
				int eventType=XmlPullParser.END_DOCUMENT;
				if (urls[0]!=null) {
					Log.d("intent",urls[0]);
					xpp = getUriXmlPullParser(urls[0]);
					if (xpp != null) eventType = xpp.getEventType();
				} else {
					Log.d("intent","No url sent");
				}

				while (eventType != XmlPullParser.END_DOCUMENT){

					String tagName = xpp.getName();
					switch (eventType){

						case XmlPullParser.START_TAG:{
							// The text right after a <key> tag selects the field for the following
							// <string>; for example <key>publication</key><string>My Mag</string>
							// stores My_Mag.
							if (tagName.equalsIgnoreCase("key")) {
								// block for getting keys
								xpp.next();
								if (xpp.getText().equalsIgnoreCase("library")) {
									currentKey = KEY.LIBRARY;
								}
								else if (xpp.getText().equalsIgnoreCase("publication")) {
									currentKey = KEY.PUBLICATION;
								}
								else {
									currentKey = KEY.ISSUE;
								}
							} else if (tagName.equalsIgnoreCase("string")) {
								xpp.next();
								switch ((currentKey))
								{
									case LIBRARY: 
										AppDetails.libraryPath = xpp.getText();
										break;
									case PUBLICATION:
										AppDetails.publicationToDownload = xpp.getText();
										AppDetails.publicationToDownload = AppDetails.publicationToDownload.replace(" ", "_"); // ALLOW THE USER TO PUT STRINGS THROUGH WITH SPACES
										break;
									// After the issue name is stored, control falls through to the
									// default branch, which only breaks.
									case ISSUE:
										AppDetails.issueToDownload = xpp.getText();
										AppDetails.issueToDownload = AppDetails.issueToDownload.replace(" ", "_");
									default:
										break;
								}
							}
							break;  
						}
						default:
							break;
					}  

					eventType = xpp.next();  
				}
				mHttpClient.close();

			} catch (XmlPullParserException e) {  
				return 0L;
			} catch (IOException e) {  
				return 0L;
			}    
			// The library probe is done here, off the UI thread, because urlExists makes network
			// calls.
			libraryExists = !AppDetails.libraryPath.equalsIgnoreCase("") && urlExists(AppDetails.libraryPath);
			return 1L;
		}

		@Override
		protected void onProgressUpdate(Integer...progresses) {

		}

		@Override
		protected void onPostExecute(Long result) {
			if (result == 0) return; // The link's document could not be read

			// A reachable library is added to libraryList if absent and then read. Otherwise the
			// link must contain files/data/download.xml to be treated as a single issue; any other
			// link clears the pending names.
			if (libraryExists) {
				if (!AppDetails.libraryList.contains(AppDetails.libraryPath)) AppDetails.libraryList.add(AppDetails.libraryPath);
				readLibraryXML(AppDetails.libraryPath);
			} else if (!downloadLink.contains("files/data/download.xml")) { // Neither a library nor an issue
				Log.e("Offline XML", "Link names no issue: " + downloadLink);
				AppDetails.publicationToDownload = "";
				AppDetails.issueToDownload = "";
			} else { // We didn't have a library
				String pubTitle = AppDetails.publicationToDownload;
				Publication currentPublication;
				if(!AppDetails.publicationMap.containsKey(pubTitle)) {
					currentPublication = new Publication(pubTitle);
					AppDetails.publicationMap.put(pubTitle, currentPublication);
					AppDetails.publicationList.add(currentPublication);
				} else {
					currentPublication = AppDetails.publicationMap.get(pubTitle);
				}
				
				// Get issue info
				String issueTitle = AppDetails.issueToDownload;
				String issueRemoteUrl = downloadLink.substring(0,downloadLink.lastIndexOf("files/data/download.xml"));

				Date issueDate = null;
				try {
					DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
	
					// Formatting today's date as yyyy-MM-dd and parsing it back gives today at
					// midnight as the issue date.
					String dateStr = formatter.format(new Date());
	
					issueDate = formatter.parse(dateStr);
				} catch (ParseException e) {
					Log.e("ParseException", "Exception retrieving date from library.xml: ", e);
				}
				String baseDir = String.valueOf(AppDetails.externalStorageWriteable ? getExternalFilesDir(null) : getFilesDir());
				String localUrl = baseDir + "/" + currentPublication.title + "/" + issueTitle + "/";
				// The folder is built from titles taken from the link, so it is resolved and must
				// stay under the base directory; a title such as ../x that resolves outside aborts
				// the link and clears the pending names.
				if (!isInsideDir(baseDir, localUrl)) {
					Log.e("Offline XML", "Issue folder outside of app storage: " + localUrl);
					AppDetails.publicationToDownload = "";
					AppDetails.issueToDownload = "";
					return;
				}
	
				File issueDir = new File(localUrl);
				if (!issueDir.exists()) {
					issueDir.mkdirs();
				}
	
				HashMap<String, Issue> issueMapForPublication = currentPublication.getIssueMap();
				Issue currentIssue = new Issue(issueTitle, issueRemoteUrl, issueDate, localUrl);
				// A known title merges the new details into the stored issue instead of adding a
				// duplicate.
				if(!issueMapForPublication.containsKey(issueTitle)) {
					currentPublication.addIssue(currentIssue);
				} else {
					Issue storedIssue = issueMapForPublication.get(issueTitle);
					storedIssue.merge(currentIssue);
				}
				
				onIssuesAdded();
			}
		}
	}

	/**
	 * Reads one library feed. Items without a URL or date create or select a publication, and the
	 * other items become issues of the most recent publication before them. onIssuesAdded always
	 * runs afterwards, including after parse errors.
	 */
	private class ReadLibraryXMLTask extends AsyncTask<String, Integer, Long> {

		@SuppressLint("SimpleDateFormat")
		@Override
		protected Long doInBackground(String... urls) {
			if (urls==null){
				Log.e("Library XML Task","No URLS exist for ReadLibraryXMLTask ERR1");
				return 0L;
			}
			if (urls[0]==null){
				Log.e("Library XML Task","No URLS exist for ReadLibraryXMLTask ERR0");
				return 0L;
			}
			Log.d("Library XML Parser: ", "Started");
			try {
					// Only the first stored library is probed; a 404 or 301 there makes
					// getDefaultLibrary fetch the platform's current library into slot 0, and the
					// old address is then not parsed.
					if (urls[0].equalsIgnoreCase(AppDetails.libraryList.get(0)))
					{
			        	HttpClient httpclient = new DefaultHttpClient();
			        	try {
							URI customLibsURL = new URI(urls[0]);
							HttpGet request = new HttpGet(customLibsURL);
							request.setHeader("Content-Type", "text/xml");
							HttpResponse response = httpclient.execute(request);
							StatusLine statusLine = response.getStatusLine();
							if (statusLine.getStatusCode() == HttpStatus.SC_NOT_FOUND || statusLine.getStatusCode()==HttpStatus.SC_MOVED_PERMANENTLY) {
								check404=true;
								getDefaultLibrary();
							} 
			        	} catch (Exception e){}
					}

					if (!check404){
						
					XmlPullParser xpp = getUriXmlPullParser(urls[0]);
					Log.d("Library XML Parser: ", "URL: " + urls[0]);
					// If no parser was built, getEventType throws and the loop is skipped by
					// treating the feed as ended.
					int eventType = -1;
					try{
						eventType = xpp.getEventType();
					} catch (Exception e){
						Log.e("Publication List Activity",e.toString());
						eventType = XmlPullParser.END_DOCUMENT;
					}

					Publication currentPublication = null;

					while (eventType != XmlPullParser.END_DOCUMENT){
						if (eventType == XmlPullParser.START_TAG) {
							Log.d("Library XML Parser: ", "TAG NAME:" + xpp.getName());
							String tagName = "";
							try {
								tagName = xpp.getName();
							} catch (Exception e){
								Log.d("Problem in parser",e.toString());
							}

							// Entering a <item> tag
							if (tagName.equalsIgnoreCase("item")) {
								String title = "";
								String remoteUrl = "";
								Date issueDate = null;

								// Loop through all attributes to create a new Issue object
								int len = xpp.getAttributeCount();
								for (int i = 0; i < len; i++) {
									String attName = xpp.getAttributeName(i);
									String attValue = xpp.getAttributeValue(i);

									if (attName.equalsIgnoreCase("sTitle")) {
										title = attValue.replace(" ", "_");
									} else if (attName.equalsIgnoreCase("sURL")
											&& !attValue.equals("")) {
										if (attValue.contains("index.html")) {
											remoteUrl = attValue.substring(0,
													attValue.lastIndexOf("index.html"));
										} else if (attValue.contains("index.php")) {
											remoteUrl = attValue.substring(0,
													attValue.lastIndexOf("index.php"));
										} else if (attValue.contains(".html")) {
											remoteUrl = attValue.substring(0,
													attValue.lastIndexOf("/") + 1);
										} else if (attValue.substring(
												attValue.length() - 1).equalsIgnoreCase("/")) {
											remoteUrl = attValue;
										} else {
											remoteUrl = attValue + "/";
										}
									} else if (attName.equalsIgnoreCase("sDate")) {
										try {
											DateFormat formatter = new SimpleDateFormat(
													"yyyy-MM-dd");
											
											// An empty date on an item that has a URL gets the
											// fixed date 2013-01-01; any date on an item without a
											// URL is ignored. remoteUrl is only set if sURL came
											// before sDate in the attribute order.
											if (attValue.equalsIgnoreCase("") && !remoteUrl.equalsIgnoreCase("")) { // We print a library where there isn't a date specified - and auto-assign a date
												issueDate = formatter.parse("2013-01-01");										
											} else { 
											if (remoteUrl.equalsIgnoreCase("")){
												issueDate = null;
											} else {
													issueDate = formatter.parse(attValue);
											}
											}
										} catch (ParseException e) {
											Log.e("ParseException", "Exception retrieving date from library.xml: ", e);
										}
									}
								}

								// Items without URL and date are publications, the others are issues
								if (remoteUrl.equalsIgnoreCase("") && issueDate==null) {
									if (!AppDetails.publicationMap.containsKey(title)) {
										currentPublication = new Publication(title);
										AppDetails.publicationMap.put(title, currentPublication);
										AppDetails.publicationList.add(currentPublication);
										// When a default library was found, each newly added
										// publication becomes the pending one, so the last new
										// publication in the feed wins.
										if(defaultLibrary!=null){
											AppDetails.publicationToDownload = title;
											AppDetails.publicationToDownload = AppDetails.publicationToDownload.replace(" ", "_"); // ALLOW THE USER TO PUT STRINGS THROUGH WITH SPACES
										}
									} else {
										currentPublication = AppDetails.publicationMap.get(title);
									}
								}
								else {
									String baseDir = String.valueOf(AppDetails.externalStorageWriteable ? getExternalFilesDir(null) : getFilesDir());
									String localUrl = baseDir + "/" + currentPublication.title + "/" + title + "/";

									// An issue whose folder would resolve outside the base
									// directory is skipped; the parser is advanced before continue
									// because the usual advance at the loop's end is bypassed.
									if (!isInsideDir(baseDir, localUrl)) {
										Log.e("Library XML Parser: ", "Issue folder outside of app storage: " + localUrl);
										eventType = xpp.next();
										continue;
									}

									File issueDir = new File(localUrl);
									if (!issueDir.exists()) {
										issueDir.mkdirs();
									}

										HashMap<String,Issue> issueMapForPublication = currentPublication.getIssueMap();
										
										Issue currentIssue = new Issue(title, remoteUrl, issueDate,
												localUrl);
										if(!issueMapForPublication.containsKey(title)){
											currentPublication.addIssue(currentIssue);
											Log.d("Added Issue",currentIssue.displayName);
											// New issues are also kept in the activity's issues
											// list; merged ones are not.
											issues.add(currentIssue);
										} else {
											Issue storedIssue = issueMapForPublication.get(title);
											storedIssue.merge(currentIssue);
										}
									
								}
							}
						}
						eventType = xpp.next();
					}
					mHttpClient.close();
					}
					// Cleared after each run so that only the run that saw the 404 or 301 skips
					// parsing.
					check404=false;
			} catch (XmlPullParserException xppException) {
				
			} catch (IOException ioe) {
			}
			return 1L;
		}

		@Override
		protected void onProgressUpdate(Integer...progresses) {

		}

		@Override
		protected void onPostExecute(Long result) {
						
			onIssuesAdded();
			
		}
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		try{
			// Any exception while cleaning up, such as a missing adapter, is logged and ignored.
			AppDetails.publicationAdapter.cleanAllImages();
		} catch (Exception e) {Log.d("Clean all images",e.toString());}
	}

	private void validateAndDownload(Publication pub) {
		// A new validator is made for each publication because an AsyncTask can be executed only
		// once.
		validator = new IssueValidator();
		validator.configure(pub);
		validator.execute();
	}

	/**
	 * Checks one publication's issues in the background. Any issue without a local b.jpg cover is
	 * probed through its bookinfo.xml; an issue that does not answer is removed, and one that
	 * answers has its thumbnail downloaded. A publication left with no issues is removed from both
	 * the map and the list.
	 */
	private class IssueValidator extends AsyncTask<Void, Integer, Void> {
		Publication publication;
		ThumbDownloader thumbDownloader = new ThumbDownloader(null, false);

		public void configure(Publication pub) {
			this.publication = pub;

		}

		@Override
		protected Void doInBackground(Void... params) {
			// A publication already deleted from the map is only taken out of the list.
			if (!AppDetails.publicationMap.containsKey(publication.title)) {
				AppDetails.publicationList.remove(publication);
			} else {
				try {
					// A publication no longer in the list gives index -1, so get throws and the
					// validator returns without work.
					if (queues.get(AppDetails.publicationList.indexOf(publication))==1){
						return null;
					} else queues.set(AppDetails.publicationList.indexOf(publication),1);
				} catch (Exception e){
					return null;
				}

				ArrayList<Issue> issueList = publication.getIssueList();
				try {
					// Walk backwards so issues can be removed while iterating
					for (int j = issueList.size() - 1; j >= 0; j--) {
						Issue issue = issueList.get(j);
						File temp = new File(issue.localUrl + "b.jpg");
						if (!temp.exists()) {
							// if image doesn't exist
							String imgSrc = issue.remoteUrl + "files/data/bookinfo.xml";
							if (!urlExists(imgSrc)) {
								// A removed issue that was the pending deep-link download clears
								// the pending names so onIssuesAdded will not try to open it.
								if (TextUtils.equals(AppDetails.publicationToDownload, publication.title) && TextUtils.equals(AppDetails.issueToDownload, issue.title)) {
									AppDetails.publicationToDownload = "";
									AppDetails.issueToDownload = "";
								}
								// At this point we know that Issue xml doesn't exist & thus it is removed
								publication.removeIssue(issue,false);
								// The publication is moved to the end of publicationList.
								AppDetails.publicationList.remove(publication);
								AppDetails.publicationList.add(publication);
								continue;
							}
							thumbDownloader.temp = issue;
							thumbDownloader.downloadFile();
							Log.d("Issue validated", "Thumbnail added to queue");
						}
					}
				} catch (IndexOutOfBoundsException e) {
					return null;
				}
				if (publication.getIssueList().size()==0) {
					// Remove empty publications
					AppDetails.publicationMap.remove(publication.title);
					AppDetails.publicationList.remove(publication);
				}
				publishProgress();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... p) {
			// Runs on the UI thread once a publication has been checked; it only logs.
			Log.i("Just another check",this.publication.displayName);
		}

		@Override
		protected void onPostExecute(Void p) {
		}


	}

	// Looks up the default library of this app
	private class libraryFinder extends AsyncTask<Void, Integer,Boolean>{

		protected Boolean doInBackground(Void... params) {
			return getDefaultLibrary();
		}

		protected void onPostExecute(Boolean p) {
			// On failure the dialog closes and the issue list opens with an empty item_id; on
			// success the dialog stays up with the issues message until onIssuesAdded dismisses
			// it.
			if (!p){
				progressDialog.dismiss();
				libraryFinderIntent.putExtra("item_id", "");
				startActivity(libraryFinderIntent);
			} else {
				if(!progressDialog.isShowing()) progressDialog.show();
				progressDialog.setMessage(getResources().getString(R.string.issues));
			}

		}

	}
	
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private boolean isMagazineValid (String url){
		// Starts as valid, so having no network or getting an empty answer leaves the issue valid;
		// only a non-empty answer failing isValidAnswer makes it invalid.
		boolean isValidMagazine = true;
		if(isNetworkConnected()){
			HttpURLConnection urlConnection = null;
			URL mURL;
			InputStream inp = null;
			BufferedReader br = null;
			String response = "";
			try {
				mURL = new URL(platformUrl("https://publisher-platform.example")+"/rest/url/isValid?url="+url);
				urlConnection = (HttpURLConnection) mURL.openConnection();
				urlConnection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
				inp = urlConnection.getInputStream();
				br = new BufferedReader(new InputStreamReader(inp));
			    String inline;
			    while ((inline = br.readLine()) != null){
			    	response += inline;
			    }
			    // Not redirected to another host, and answered as valid: valid
			    if (mURL.getHost().equals(urlConnection.getURL().getHost()) && isValidAnswer(response)) {
			    	return true;
			    }
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally{
			 	urlConnection.disconnect();
			 	try {
					if(inp != null){
					 	inp.close();
					}
					if(br != null){
					 	br.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// response keeps the initial literal unless a line was read, so this identity check
			// only passes after at least one line was read.
			if (response!="" && !isValidAnswer(response)){
				isValidMagazine = false;
			}
			
		}
		return isValidMagazine;
	}
	
	private boolean isValidAnswer(String response) {
		// Both markers must appear anywhere in the response text.
		return response.indexOf("<isValid>true</isValid>") != -1 && response.indexOf("<code>1</code>") != -1;
	}

	// The publisher platform's address: the setting platform_url where it is given
	private String platformUrl(String address) {
		// Falls back to the given address when the settings preferences hold no platform_url.
		return getSharedPreferences("settings", MODE_PRIVATE).getString("platform_url", address);
	}

	private boolean isInsideDir(String baseDir, String path) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// Canonical paths resolve .. and links, so /files/a/../../x does not pass as inside
			// /files; the base itself or anything under base plus a separator does, and an I/O
			// error counts as outside.
			return target.equals(base) || target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// Any active network counts, whether or not it is connected.
		if (ni == null) {
			return false;
		}
		return true;
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Re-reads every library feed only after the activity has been stopped once, there are
		// libraries to read and the first load is over.
		if (!AppDetails.firstLoad && AppDetails.libraryList.size() > 0 && background){ // Check that we haven't already loaded
			int len = AppDetails.libraryList.size();
			for (int i = 0; i < len; i++)
				readLibraryXML(AppDetails.libraryList.get(i));
		}
	}
	
	@Override
	public void onStop() {
        super.onStop();
		background=true;
	}
}
