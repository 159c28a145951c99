/*
 * Builds the list of files an issue needs and copies each one from the issue's remote base URL
 * into its local folder, reporting percent progress as it goes. In the background step it fetches
 * and walks data/bookinfo.xml with a pull parser, adding relative paths under "files/" based on
 * tag attributes, then walks data/topbanner.xml too when the banner attribute asks for it. Each
 * listed file is then fetched with up to five attempts. The shared failed flag carries any parse
 * or download failure to the UI-thread finish, which sets the issue's download state, saves and
 * refreshes whichever list adapters exist. getUriXmlPullParser assigns the HTTP client field that
 * the background step later closes.
 */
package com.evrelio.finsburygreen.helper;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;

import com.evrelio.finsburygreen.content.AppDetails;
import com.evrelio.finsburygreen.content.Issue;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * No input, Integer percent progress and no result; doInBackground runs off the UI thread, while
 * the progress, pre and post callbacks run on it.
 */
@SuppressLint("DefaultLocale")
public class IssueDownloadTask extends AsyncTask<Void, Integer, Void> {
	private static final String TAG = IssueDownloadTask.class.getSimpleName();

	/**
	 * Its remoteUrl and localUrl are prefixed to every relative path, and the task writes its
	 * progress, colours, state and file count.
	 */
	final Issue issueInfo;
	final Context ctx;
	/**
	 * Replaced on every getUriXmlPullParser call, so each close acts on the most recent client.
	 */
	private AndroidHttpClient mHttpClient;
	private boolean bannersEnabled;
	/**
	 * Limits the adapter refresh in onProgressUpdate to once per task.
	 */
	private boolean initialised = false;
	/**
	 * Reset to 0 before each file in doInBackground and incremented at the start of every
	 * downloadFile call.
	 */
	private int attempts = 0;
	/**
	 * Set by a parse error or by a file that runs out of attempts; onPostExecute reads it to
	 * choose the final state and whether to notify.
	 */
	private boolean failed = false;

	/**
	 * Incremented before use, so the first notification this task posts has id 2.
	 */
	int mNotificationId = 1;
	NotificationManager mngr;
	Notification not;

	
/**
 * Chosen from a button tag's numeric suffix; APPLICATION is the fallback for numbers with no case,
 * and the second switch has no branch for it, so no image is added.
 */
enum BUTTON {
		AUDIO, COMMENT, DOWNLOAD, EMAIL, FLASH, JUMPTO, NOTES, VIDEO, WEBLINK, APPLICATION, INFORMATION, IMAGE_GALLERY, CART, ANIMATION, TEL
	};

	/**
	 * Leaves the notification null, so onPostExecute posts nothing.
	 */
	public IssueDownloadTask(Issue issue, Context context) {
		issueInfo = issue;
		ctx = context;
	}

	public IssueDownloadTask(Issue issue, Context context, Notification no,
			NotificationManager nm) {
		issueInfo = issue;
		ctx = context;
		not = no;
		mngr = nm;

	}

	/**
	 * Receives the percent from downloadFile, stores it on the issue and copies it to the issue's
	 * bar when one is attached; before a bar exists, no adapter is refreshed.
	 */
	protected void onProgressUpdate(Integer... progress) {
		issueInfo.setProgress(progress[0]);
		ProgressBar pb = issueInfo.getProgressBar();
		if (pb != null) {
			pb.setProgress(issueInfo.getProgress().intValue());
			pb.invalidate();
			// The issue adapter takes precedence; when it exists, the publication adapter is not
			// refreshed here.
			if (!initialised && AppDetails.issueAdapter != null) {
				initialised = true;
				AppDetails.issueAdapter.notifyDataSetChanged();
			} else if (!initialised && AppDetails.publicationAdapter != null) {
				initialised = true;
				AppDetails.publicationAdapter.notifyDataSetChanged();
			}
		}
	}

	@SuppressLint("DefaultLocale")
	@Override
	protected Void doInBackground(Void... arg0) {
		// Reset on every run so that only this run's bookinfo.xml can enable banner parsing.
		bannersEnabled = false;
		Log.d(TAG, "Starting download for " + issueInfo.title);
		issueInfo.setDownloadState(Issue.DownloadState.DOWNLOADING);

		// Paths stay relative to "files/"; downloadFile joins them to remoteUrl to fetch and to
		// localUrl to save.
		String filesUrl = "files/";
		ArrayList<String> filesToDownload = new ArrayList<String>();
		// These four entries are always listed first, before anything found while parsing.
		filesToDownload.add(filesUrl + "assets/preloader/pl.png");
		filesToDownload.add(filesUrl + "assets/sounds/rollover.mp3");
		filesToDownload.add(filesUrl + "assets/sounds/rollout.mp3");
		filesToDownload.add(filesUrl + "data/bookinfo.xml");
		try {
			String url = issueInfo.remoteUrl + filesUrl + "data/bookinfo.xml";
			XmlPullParser xpp = getUriXmlPullParser(url);
			// A null parser becomes an IOException, so the catch sets failed and no file is
			// copied.
			if (xpp == null) throw new IOException("Could not read " + url);

			int eventType = xpp.getEventType();
			boolean isAudioBookEnabled = false;
			// Only START_TAG events are inspected; every other event just advances the parser.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String name = xpp.getName();
					if (name.equalsIgnoreCase("value030")) {
						// value040 must be a decimal integer, since parseInt throws on anything
						// else.
						int numPages = Integer.parseInt(xpp
								.getAttributeValue(null, "value040"));
						// Round-tripping through int normalises the value, for example "007"
						// becomes "7"; a missing or bad value leaves companyid unchanged.
						try {
							issueInfo.companyid =""+ Integer.parseInt(xpp
									.getAttributeValue(null, "value702"));
						} catch (Exception ex) {

						}
						// For 3 pages this adds 3 thumbs, 3 large and 3 tablet or smartphone
						// images, which is 9 entries.
						for (int i = 1; i <= numPages; i++) {
							filesToDownload.add(filesUrl + "pages/thumbs/" + i
									+ ".jpg");
							filesToDownload.add(filesUrl + "pages/large/" + i
									+ ".jpg");

							if (AppDetails.isTablet || AppDetails.isKindle) {
								filesToDownload.add(filesUrl + "pages/tablet/"
										+ i + ".jpg");
							} else {
								filesToDownload.add(filesUrl
										+ "pages/smartphone/" + i + ".jpg");
							}
						}
						// This flag only affects value011 tags that the parser reaches after this
						// element.
						String value = xpp
								.getAttributeValue(null, "value189");
						if (value != null) {
							isAudioBookEnabled = value
									.equalsIgnoreCase("true");
						}

						String value210 = xpp.getAttributeValue(null,
								"value210");
						if (value210 != null) {
							bannersEnabled = value210
									.equalsIgnoreCase("true");
							if (bannersEnabled) {
								filesToDownload.add(filesUrl
										+ "data/topbanner.xml");
							}
						}
						
						value = xpp.getAttributeValue(null, "value190");
						if (value != null) {
							boolean enabled = value
									.equalsIgnoreCase("true");
							if(enabled){
								filesToDownload.add(filesUrl + "assets/background/background.mp3");
							}
						}

						value = xpp.getAttributeValue(null, "value051");
						// Lower-casing first means ".SWF" and ".swf" are both excluded.
						if (!value.equals("") && value.toLowerCase().indexOf(".swf") == -1) {
							filesToDownload.add(filesUrl + value);
						}
						
						value = xpp.getAttributeValue(null, "value052d");
						// The "0x" prefix is replaced by "#", so "0xFF8800" becomes "#FF8800".
						issueInfo.preloaderColour = value.replace("0x", "#");

						// When value213a is "1", no background setting is read; otherwise
						// value213b selects a colour (0) or an image (any other number).
						value = xpp.getAttributeValue(null, "value213a");
						boolean isDefaultEnabled = value
								.equalsIgnoreCase("1");
						if (!isDefaultEnabled) {
							value = xpp.getAttributeValue(null, "value213b");
							int type = Integer.parseInt(value);
							if (type == 0) {
								value = xpp.getAttributeValue(null, "value213d");
								issueInfo.bgColour = value.replace("0x", "#");
							} else {
								value = xpp.getAttributeValue(null, "value213c");
								value = filesUrl + value;
								// An empty value213c leaves value equal to "files/", and that case
								// is skipped.
								if (!value.equalsIgnoreCase(filesUrl)) {
									filesToDownload.add(value);
									issueInfo.bgImage = value;
								}
							}
						}

						value = xpp.getAttributeValue(null, "value034");
						int value034 = Integer.parseInt(value);
						if (value034 > 0) {
							filesToDownload.add(filesUrl + "data/menuinfo.xml");
						}

						value = xpp.getAttributeValue(null, "value038");
						int value038 = Integer.parseInt(value);
						if (value038 > 0) {
							filesToDownload.add(filesUrl + "data/search.html");
						}

					} else if (name.equalsIgnoreCase("ibuttons")) {
						// nextTag moves to the first child; the loop then runs while child names
						// are seven characters long.
						xpp.nextTag();
						name = xpp.getName();
						// Button tags are seven characters long, the button number follows the fifth
						while (name.length() == 7) {
							BUTTON b = BUTTON.APPLICATION;
							// For a seven-character name ending in "12", substring(5) gives "12",
							// which selects IMAGE_GALLERY.
							int type = Integer
									.parseInt(name.substring(5));

							switch (type) {
							case 1:
								b = BUTTON.AUDIO;
								break;
							case 2:
								b = BUTTON.COMMENT;
								break;
							case 4:
								b = BUTTON.EMAIL;
								break;
							case 6:
								b = BUTTON.JUMPTO;
								break;
							case 8:
								b = BUTTON.VIDEO;
								break;
							case 9:
								b = BUTTON.WEBLINK;
								break;
							case 11:
									b = BUTTON.INFORMATION;
							break;
							case 12:
								b = BUTTON.IMAGE_GALLERY;
								break;
							case 13:
									b = BUTTON.CART;
								break;
							case 14:
								b = BUTTON.ANIMATION;
								break;
							case 15:
									b = BUTTON.TEL;
								break;
							}

							// nextText leaves the parser on this element's end tag, so the nextTag
							// below reaches the next sibling or the closing "ibuttons" tag, whose
							// eight characters end the loop.
							String value = xpp.nextText();

							switch (b) {
							case AUDIO:
								// Text equal to "dot" in any case means this button's image is not
								// downloaded.
								if (!value.equalsIgnoreCase("dot")) {
									filesToDownload.add(filesUrl
											+ "assets/buttons/ao.png");
								}
								break;
							case COMMENT:
								if (!value.equalsIgnoreCase("dot")) {
									filesToDownload.add(filesUrl
											+ "assets/buttons/ct.png");
								}
								break;
							
								
							case EMAIL:
								if (!value.equalsIgnoreCase("dot")) {
									filesToDownload.add(filesUrl
											+ "assets/buttons/el.png");
								}
								break;
							case JUMPTO:
								if (!value.equalsIgnoreCase("dot")) {
									filesToDownload.add(filesUrl
											+ "assets/buttons/jt.png");
								}
								break;
							case VIDEO:
								if (!value.equalsIgnoreCase("dot")) {
									filesToDownload.add(filesUrl
											+ "assets/buttons/vo.png");
								}
								break;
							case WEBLINK:
								if (!value.equalsIgnoreCase("dot")) {
									filesToDownload.add(filesUrl
											+ "assets/buttons/wk.png");
								}
								break;
							case INFORMATION:
								if (!value.equalsIgnoreCase("dot")) {
									filesToDownload.add(filesUrl
											+ "assets/buttons/in.png");
								}
								break;
							case IMAGE_GALLERY:
								if (!value.equalsIgnoreCase("dot")) {
									filesToDownload.add(filesUrl
											+ "assets/buttons/ig.png");
								}
								break;
							case CART:
								if (!value.equalsIgnoreCase("dot")) {
									filesToDownload.add(filesUrl
											+ "assets/buttons/sc.png");
								}
								break;
							case ANIMATION:
								if (!value.equalsIgnoreCase("dot")) {
									filesToDownload.add(filesUrl
											+ "assets/buttons/an.png");
								}
								break;
							case TEL:
								if (!value.equalsIgnoreCase("dot")) {
									filesToDownload.add(filesUrl
											+ "assets/buttons/ph.png");
								}
								break;
							}

							xpp.nextTag();
							name = xpp.getName();
						}
					}  else if (name.equalsIgnoreCase("value012")) {
						String value = xpp
								.getAttributeValue(null, "value013");

						// A "hot" type defers to value013a for the real type before the media
						// check.
						if (value.equalsIgnoreCase("hot")) {
							value = xpp.getAttributeValue(null,
									"value013a");
						}

						if (value.equalsIgnoreCase("vos")
								|| value.equalsIgnoreCase("pvl")
								|| value.equalsIgnoreCase("vema")
								|| value.equalsIgnoreCase("vemp")
								|| value.equalsIgnoreCase("aos")
								|| value.equalsIgnoreCase("pal")) {
							String mediaUrl = filesUrl + xpp
									.getAttributeValue(null, "value020");
							// The contains checks stop a media path that several tags reference
							// from being listed twice.
							if (!mediaUrl.equalsIgnoreCase(filesUrl) && !filesToDownload.contains(mediaUrl)) {
								filesToDownload.add(mediaUrl);
							}
							
							// If it's a video, and we have a poster image,
							// download that too. 
							
							if(value.equalsIgnoreCase("vema") || value.equalsIgnoreCase("vemp")) {
								
								// Get the RELATIVE url
								value = xpp.getAttributeValue(null, "value020a");
								// Build the FULL url
								String posterURL = filesUrl + value;
								
								Log.i("Download Manager", "Checking Poster Image, posterURL: " + posterURL);
								// The check is on value and not posterURL because a null attribute
								// would give "files/null", which is not empty.
								if(value != null && !value.equalsIgnoreCase("") && !filesToDownload.contains(posterURL)) {
									filesToDownload.add(posterURL);
								} else {
									Log.i("Download Manager", "Poster image not added");
								}
							}
						}

					}else if (isAudioBookEnabled
							&& name.equalsIgnoreCase("value011")) {
						String value = xpp
								.getAttributeValue(null, "value013");
						if (value.equalsIgnoreCase("aud")) {
							value = xpp
									.getAttributeValue(null, "value020");
							value = filesUrl + value;
							if (!value.equalsIgnoreCase(filesUrl) && !filesToDownload.contains(value)) {
								filesToDownload.add(value);
							}
						}

					} else if (name.equalsIgnoreCase("value010")) {
						String value = xpp
								.getAttributeValue(null, "value020");
						value = filesUrl + value;
						if (!value.equalsIgnoreCase(filesUrl) && !filesToDownload.contains(value)) {
							filesToDownload.add(value);
						}
						
						value = xpp.getAttributeValue(null, "value020c");
						// A missing value020c maps to "files/" and is therefore skipped.
						value = value == null ? filesUrl : filesUrl + value;
						if (!value.equalsIgnoreCase(filesUrl) && !filesToDownload.contains(value)) {
							filesToDownload.add(value);
						}
						
					}
				}
				// next() advances one event at a time, so nested tags are visited in document
				// order.
				eventType = xpp.next();
			}
			
			// Closes the client that fetched bookinfo.xml before getUriXmlPullParser creates a new
			// one for the banner file.
			mHttpClient.close();

			if (bannersEnabled) {
				String urlb = issueInfo.remoteUrl + filesUrl
						+ "data/topbanner.xml";
				XmlPullParser xppb = getUriXmlPullParser(urlb);
				if (xppb == null) throw new IOException("Could not read " + urlb);

				int eventTypeb = xppb.getEventType();
				boolean isText = false;
				while (eventTypeb != XmlPullParser.END_DOCUMENT) {
					if (eventTypeb == XmlPullParser.START_TAG) {
						String name = xppb.getName();
						// Marks that the next text event holds a banner image name.
						if (name.equalsIgnoreCase("image")) {
							isText = true;
						}
					}
					if (eventTypeb == XmlPullParser.TEXT && isText) {
						// Clearing the flag limits each image tag to its first text event.
						isText = false;
						if (!xppb.getText().contains(".swf")) {
							String value = filesUrl + "assets/banner/"
									+ xppb.getText();
							filesToDownload.add(value);
						}
					}
					eventTypeb = xppb.next();
				}
			}
			mHttpClient.close();
		} catch (XmlPullParserException e) {
			failed = true;
		} catch (IOException e) {
			failed = true;
		}
		// Reached after a caught exception as well, so the client is also closed when parsing
		// fails.
		mHttpClient.close();
		// A failed parse returns before any copy, and onPostExecute sets NOT_STARTED so that the
		// download can be started again.
		if (failed) return null;

		issueInfo.setNumFilesToDownload(filesToDownload.size());
		
		int len = issueInfo.getNumFilesToDownload();
		for (int i = 0; i < len; i++) {
			// Resetting here gives each file its own five attempts.
			attempts=0;
			downloadFile(filesToDownload.get(i), i, len);
		}
		return null;
	}

	/**
	 * Each call is one attempt, and a failure recurses until attempts reaches 5, then fails the
	 * download. Progress is published only when a copy completes, so skipped or failed files leave
	 * the bar where it was.
	 */
	private void downloadFile(String file, int progress, int total) {
		InputStream input;
		OutputStream output;
		try {
			attempts++;

			// A path that resolves outside localUrl is skipped without setting failed and without
			// publishing progress.
			if (!isInsideLocalFolder(file)) {
				Log.w(TAG, "Skipping file outside issue folder: " + file);
				return;
			}

			URL url = new URL(issueInfo.remoteUrl + file);
			Log.i(" Started Downloading File", url.toString());
			URLConnection connection = url.openConnection();
			connection.connect();
			input = new BufferedInputStream(url.openStream());

			// For "files/pages/large/3.jpg" this gives "files/pages/large", which is created under
			// localUrl; plain concatenation means localUrl must end with a separator.
			String subPath = file.substring(0, file.lastIndexOf('/'));
			File dirs = new File(issueInfo.localUrl + subPath);
			dirs.mkdirs();
			File f = new File(issueInfo.localUrl + file);
			// If the file already exists, the FileOutputStream below truncates and overwrites it.
			f.createNewFile();
			output = new FileOutputStream(f);
			byte data[] = new byte[1024];
			int count;
			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
			}
			output.flush();
			// closing streams

			output.close();
			input.close();
			Log.i("Finished Downloading File", url.toString());
			// Multiplying before dividing keeps integer precision: index 0 of 3 gives (1*100)/3 =
			// 33, and the last file gives 100.
			publishProgress(((progress + 1) * 100) / total);
			// An interrupt during this sleep lands in the catch and counts as a failed attempt, so
			// the file is fetched again.
			Thread.sleep(16);
		} catch (Exception e) {
			// attempts is incremented at the top of every call, so there are at most five calls
			// per file before failed is set.
			if (attempts < 5) {
				downloadFile(file, progress, total);
			} else {
				failed = true;
			}
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links, and the separator appended to base stops
	 * "/x/issue1" from matching "/x/issue10/a.jpg"; the IOException this can throw is counted as
	 * an attempt by downloadFile's catch.
	 */
	private boolean isInsideLocalFolder(String file) throws IOException {
		String base = new File(issueInfo.localUrl).getCanonicalPath();
		String target = new File(issueInfo.localUrl + file).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}

	@Override
	protected void onPreExecute() {
		// Refreshes the issue list on the UI thread before the background work begins.
		if (AppDetails.issueAdapter != null) {
			AppDetails.issueAdapter.notifyDataSetChanged();
		}
	}

	protected void onPostExecute(Void v) {
		// A notification is posted only when one was supplied and nothing failed.
		if (not != null && !failed) {
			mNotificationId = mNotificationId + 1;
			mngr.notify(mNotificationId, not);
		}
		// A failed download can be started again
		issueInfo.setDownloadState(failed ? Issue.DownloadState.NOT_STARTED : Issue.DownloadState.COMPLETE);
		issueInfo.setFirstView(true);
		// Clears the bar reference the issue held during the download.
		issueInfo.setProgressBar(null);
		AppDetails.save(ctx);

		if (AppDetails.issueAdapter != null) {
			AppDetails.issueAdapter.notifyDataSetChanged();
		}

		if (AppDetails.publicationAdapter != null) {
			AppDetails.publicationAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Returns null if the parser cannot be created, the request throws or it answers no content.
	 */
	protected XmlPullParser getUriXmlPullParser(String sourceUrl) {
		XmlPullParser result = null;
		XmlPullParser parser;

		try {
			// The factory is namespace aware, so the tag names read in doInBackground are local
			// names.
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			parser = factory.newPullParser();
		} catch (XmlPullParserException xppe) {
			Log.e("getUriXmlPullParser", "Unable to create XmlPullParser", xppe);
			return result;
		}

		InputStream inputStream = null;

		try {
			HttpGet get = new HttpGet(sourceUrl);
			// A new client is created on every call and stored in the field that doInBackground
			// closes.
			mHttpClient = AndroidHttpClient.newInstance("Android");
			Log.d("Downloader", "Before get: " + sourceUrl);
			HttpResponse response = mHttpClient.execute(get);
			Log.d("Downloader", response.getStatusLine().toString());

			// Only one 301 is followed, using the last Location header; any other status except
			// 200 yields null.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_PERMANENTLY) {
				// Redirect required
				String newUrl = "";
				try {
					Header[] arr = response.getHeaders("Location");
					if (arr != null && arr.length != 0) {
						newUrl = arr[arr.length - 1].getValue();
					} 
					Log.d("Downloader", "New URL: " + newUrl);
					get.setURI(new URI(newUrl));
					// If the URI cannot be built, the exception is swallowed and the 301 response
					// is kept, which then yields null below.
					response = mHttpClient.execute(get);
				} catch (URISyntaxException use) {

				}
			}

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// Get response data
				HttpEntity entity = response.getEntity();

				if (entity != null) {
					inputStream = entity.getContent();
				}
			}
		} catch (IOException ie) {
			return result;
		}
		if (inputStream == null) return result;

		try {
			// A null encoding lets the parser detect the document's own encoding.
			parser.setInput(inputStream, null);
			result = parser;
		} catch (XmlPullParserException e) {
		}
		return result;
	}

}
