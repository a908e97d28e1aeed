/*
 * Hosts a WebView that shows a handbook page from a configured URL, registers a
 * JavaScriptInterface built on this activity under the name "Android", and stores content JSON in
 * a folder on external storage. onCreate reads the first-run and agreement flags from the
 * "Settings" preferences and shows the terms dialog when not agreed. It builds the WebView only
 * when online or when content was stored before; otherwise an offline dialog offers retry or exit.
 * An update runs through update, an optional permission request and updateContent, which clears
 * caches and stored files, shows a progress dialog and starts DownloadService, which reports back
 * through updateHandler. getContent and setContent read and write content.json and
 * js_content.json, falling back to js_content.json and resetting state when data is missing or has
 * no "categories" array.
 */
package com.taltalor.handbucher;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.taltalor.library.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends AppCompatActivity {

	/**
	 * Action the receiver is registered for in onResume; a matching broadcast opens
	 * NotificationPopupActivity with its "notification" extra.
	 */
	public static String INTENT_EMAIL_EVENT = "email_event";
	/**
	 * Name of the private preferences file holding isFirstTime and isAgreed, shared by onCreate,
	 * clearData, agreeTOS, setContent and updateHandler.
	 */
	public static final String SETTINGS = "Settings";
	private static String TAG = "WebViewActivity";
	Context ctx;
	private IntentFilter mIntentFilter = new IntentFilter();
	private String emailMessage;
	private BroadcastReceiver receiver;
	/**
	 * Stays true until content has been stored; clearData can set the stored flag back to true.
	 */
	private boolean isFirstTime = true;
	private boolean isAgreed = false;
	private WebView webView = null;
	private RelativeLayout mainLayout = null;
	/**
	 * Reader used only inside getContent and closed after a full read.
	 */
	private BufferedReader in;
	/**
	 * Created by showProgressDialog and then driven by updateHandler, which dereferences it for
	 * every message except "Done", so a download must not report before the dialog exists.
	 */
	ProgressDialog pDialog;

	/**
	 * Request code that onRequestPermissionsResult matches before continuing with updateContent.
	 */
	final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 102;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		ctx = this;


		receiver = new WebViewBroadcastReceiver();

		Log.d(TAG, "SD card state" + Environment.getExternalStorageState());
		Log.d(TAG, "SD card directory" + Environment.getExternalStorageDirectory());

		SharedPreferences settings = getSharedPreferences(SETTINGS, MODE_PRIVATE);
		isFirstTime = settings.getBoolean("isFirstTime", true);
		isAgreed = settings.getBoolean("isAgreed", false);

		// The terms dialog does not block; loading goes on below while it is shown.
		if (!isAgreed)
			showTOSDialog();

		// The offline dialog appears only on a first launch without network; once content was
		// stored, the WebView is built even offline. handleError(false, false) clears nothing
		// here.
		if (isNetworkAvailable() || !isFirstTime) {
			createWebView(savedInstanceState);
		} else {
			handleError(false, false);
		}

        mIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	}

	private void createWebView(Bundle savedInstanceState) {
		// The null check makes repeat calls do nothing once the WebView is set up.
		if (webView == null) {

			if (mainLayout == null) {
				mainLayout = findViewById(R.id.main_layout);
			}

			webView = findViewById(R.id.webView);
			WebSettings mWebSettings = webView.getSettings();
			mWebSettings.setJavaScriptEnabled(true);
			mWebSettings.setDomStorageEnabled(true);
			mWebSettings.setDatabaseEnabled(true);
			mWebSettings.setLoadWithOverviewMode(true);
			mWebSettings.setUseWideViewPort(true);
			mWebSettings.setBuiltInZoomControls(false);
			mWebSettings.setSupportZoom(false);
			mWebSettings.setAllowContentAccess(true);
			mWebSettings.setAllowFileAccess(true);
			mWebSettings.setLightTouchEnabled(false);
			mWebSettings.setLoadsImagesAutomatically(true);
			mWebSettings.setAllowContentAccess(true);
			mWebSettings.setAllowFileAccess(true);
			// LOAD_CACHE_ELSE_NETWORK serves cached resources even when expired and uses the
			// network only when nothing is cached.
			mWebSettings.setAppCacheEnabled(true);
			mWebSettings.setAppCachePath(getCacheDir().getAbsolutePath());
			mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

			mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);

			// Page scripts reach the interface as window.Android.
			webView.addJavascriptInterface(new JavaScriptInterface(this),
					"Android");

			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onConsoleMessage(ConsoleMessage cmsg) {
					Log.d(TAG, "JS console message [" + cmsg.message() + "]");
					return super.onConsoleMessage(cmsg);
				}
			});

			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Log.d(TAG, "URL[" + url + "]");
					if (url.startsWith("js-call:updateNowJs")) {
						showUpdateDialog();
					}
					return true;
				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
											String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description,
							failingUrl);
					// Only host lookup failures are handled, and only for the main page URL or a
					// .json resource. A .json failure also deletes the stored content files; for
					// example, failingUrl ending in "content.json" leads to handleError(true,
					// true).
					if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
						if (failingUrl.contains(getApplicationContext()
								.getResources().getString(R.string.WEBVIEW_URL))
								|| failingUrl.contains(".json")) {
							Log.d(TAG, "Load Error [" + description + "]");
							if (failingUrl.contains(".json")) {
								handleError(true, true);
							} else {
								handleError(true, false);
							}
						}
					}

					Log.d(TAG, "Load Error [" + description + "]");
				}

				@Override
				public void onLoadResource(WebView view, String url) {
					super.onLoadResource(view, url);
					Log.d(TAG, url);
				}
			});

			mWebSettings.setDefaultTextEncodingName("UTF-8");
			// A fresh start always loads the page. After a restore, the page is loaded again only
			// in multi-window mode on API 24 or later.
			if (savedInstanceState == null) {
				webView.loadUrl(getApplicationContext().getResources().getString(R.string.WEBVIEW_URL));
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()){
				webView.loadUrl(getApplicationContext().getResources().getString(R.string.WEBVIEW_URL));
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		// Registering here and unregistering in onPause means notifications are acted on only
		// while the activity is in the foreground.
		if (receiver != null) {
			IntentFilter intentFilter = new IntentFilter(INTENT_EMAIL_EVENT);
			registerReceiver(receiver, intentFilter);
		}

	}


	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}




	private class WebViewBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(INTENT_EMAIL_EVENT))
			{
				Intent notificationIntent = new Intent(context, NotificationPopupActivity.class);
				notificationIntent.putExtra("notification", intent.getStringExtra("notification"));
				// NEW_TASK lets startActivity work when the given context is not an Activity.
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(notificationIntent);
			}
		}
	}




	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is consumed and ignored, so it neither navigates the page back nor closes the
		// activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK))
		{
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	private void showFailedDownloadDialog(List<String> failedFiles) {
		Log.d(TAG, "showFailedDownloadDialog");
		// Releases the orientation lock that showProgressDialog set for the download.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		TextView tv = new TextView(this);
		builder.setView(tv);
		// The header gets the count as a string, and each failed name is appended indented on its
		// own line.
		tv.append(String.format(getResources().getString(R.string.failed_to_updatefiles), Integer.toString(failedFiles.size())));
		for (String fileName : failedFiles) {
			tv.append("     " + fileName + "\n");
		}
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.show();
	}

	/**
	 * Clears data as asked, blanks the page and shows a dialog that cannot be dismissed. Try again
	 * calls recreate, which runs onCreate again; exit finishes the activity.
	 */
	private void handleError(boolean clearWebData, boolean removeFiles) {

		clearData(clearWebData, removeFiles, false);

		if (webView != null) {
			webView.loadUrl("about:blank");
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.offline_dialog_message));
		builder.setPositiveButton(R.string.offline_dialog_try_again,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						recreate();
					}
				});

		builder.setNegativeButton(R.string.offline_dialog_exit,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});

		builder.setCancelable(false);
		builder.show();

	}

	/**
	 * With deleteFolder false, only content.json and js_content.json are removed; with it true,
	 * the whole root folder is emptied and removed. Web data means the WebView cache and its two
	 * databases.
	 */
	private void clearData(boolean clearWebData, boolean clearContentFiles, boolean deleteFolder) {

		if (clearWebData && webView != null) {
			webView.clearCache(true);
			Context appContext = this.getApplicationContext();
			appContext.deleteDatabase("webview.db");
			appContext.deleteDatabase("webviewCache.db");
		}

		if (clearContentFiles && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			if (!deleteFolder && clearContentFiles) {

				File contentFile = new File(
						Environment.getExternalStorageDirectory(),
						getApplicationContext().getResources().getString(
								R.string.ROOT_DIRECTORY)
								+ "/content.json");
				if (contentFile.exists()) {
					try {
						contentFile.delete();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				File jsContentFile = new File(
						Environment.getExternalStorageDirectory(),
						getApplicationContext().getResources()
								.getString(R.string.ROOT_DIRECTORY)
								+ "/js_content.json");

				if (jsContentFile.exists()) {
					try {
						jsContentFile.delete();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}


			if (deleteFolder) {
				File rootDirectory = new File(
						Environment.getExternalStorageDirectory(),
						getApplicationContext().getResources().getString(
								R.string.ROOT_DIRECTORY));
				if (rootDirectory.exists()) {

					// Only entries directly inside the folder are deleted. File.delete fails on a
					// non-empty directory, so a subfolder keeps both itself and the root folder in
					// place.
					File files[] = rootDirectory.listFiles();

					for (int i = 0; i < files.length; i++) {
						try {
							files[i].delete();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				try {
					rootDirectory.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// The first-run flag is reset only when web data and some files were cleared together. For
		// example, handleError(true, true) makes the next offline launch show the offline dialog.
		if (clearWebData && (clearContentFiles || deleteFolder)) {

			SharedPreferences settings = getSharedPreferences(SETTINGS, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("isFirstTime", true);
			editor.commit();

		}
	}

	public void openPdf(String url) {
		Log.d(TAG, "openPdf url: " + url);
		url = validateURL(url);
		Log.d(TAG, "trimmed string url: " + url);
		String filename = url.substring(url.lastIndexOf("/") + 1);
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" +
				this.getApplicationContext().getResources().getString(R.string.ROOT_DIRECTORY) + "/" + filename);
		if(file.exists()) {
			Uri path = FileProvider.getUriForFile(ctx,ctx.getApplicationContext().getPackageName()+".fileprovider", file);

			Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
			pdfIntent.setDataAndType(path, "application/pdf");
			pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(pdfIntent);
		} else {
			String logMessage = String.format(getResources().getString(R.string.cant_open_file), filename);
			Log.e(TAG, logMessage);
			Toast.makeText(this, logMessage, Toast.LENGTH_LONG).show();
		}

	}

	public void openInBrowser(String url) {
		try {
			if (!url.startsWith("http://") && !url.startsWith("https://"))
				url = "http://" + url;

			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(browserIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void openMailDialog(MailMessage message) {
		DialogFragment newFragment = new EmailDialogStyled(message);
		newFragment.show(getFragmentManager(), "email");
	}

	public void update() {
		// Runtime permission requests exist only from API 23, so older versions go straight to the
		// update.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			checkSDCardPermissions();
		} else {
			updateContent();
		}
	}

	public void updateContent() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getResources().getString(R.string.sd_card_not_writable), Toast.LENGTH_SHORT).show();

		} else {
			// When online, the WebView cache, the files inside cache subfolders, the stored JSON
			// files and the web databases are cleared, and isFirstTime is reset before reloading.
			// When offline, this is skipped and the download service starts anyway.
			if (isNetworkAvailable()) {
				webView.clearCache(true);
				webView.loadUrl(getApplicationContext().getResources().getString(R.string.WEBVIEW_URL));
				webView.clearView();
				webView.removeAllViews();

				clearAppStoredCacheFolder();
				clearData(true, true, false);

				Log.d("TEST", "webview_url: " + getApplicationContext().getResources().getString(R.string.WEBVIEW_URL));
				webView.loadUrl(getApplicationContext().getResources()
						.getString(R.string.WEBVIEW_URL));
			}

			// The dialog must exist before the service starts, since updateHandler uses pDialog.
			// The Messenger carries the service's messages to updateHandler.
			showProgressDialog();

			Intent intent = new Intent(this, DownloadService.class);
			intent.putExtra("messenger", new Messenger(updateHandler));
			startService(intent);
		}
	}

	private void showTOSDialog() {
		Log.d(TAG, "showTOSDialog");
		DialogFragment newFragment = new TOSDialogStyled();
		newFragment.show(getFragmentManager(), "tosdialog");
	}

	/**
	 * Only the preference is written; the isAgreed field keeps its value until the next onCreate.
	 */
	public void agreeTOS() {
		Log.d(TAG, "agreeTOS");
		SharedPreferences settings = getSharedPreferences(SETTINGS, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("isAgreed", true);
		editor.commit();
	}

	private void showUpdateDialog() {
		Log.d(TAG, "showUpdateDialog");
		DialogFragment newFragment = new UpdateAlertDialogStyled();
		newFragment.show(getFragmentManager(), "alert");
	}

	private void showProgressDialog() {
		Log.d(TAG, "showProgressDialog");
		pDialog = new ProgressDialog(this);

		// A placeholder maximum until a what=0 message sets the real one.
		pDialog.setMax(1);

		pDialog.setMessage(getResources().getString(R.string.downloadin_file));
		pDialog.setIndeterminate(false);
		pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pDialog.setCancelable(false);
		pDialog.show();

		// Locks the current orientation so a rotation does not recreate the activity during the
		// download; the "Done" and failed-files paths release it.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
	}

	public String getEmailMessage() {
		return emailMessage;
	}

	public void setEmailMessage(String emailMessage) {
		this.emailMessage = emailMessage;
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * js_content.json is overwritten only when isJS is true or the file does not exist yet, so a
	 * call with isJS false never replaces an existing copy. It returns false when storage is not
	 * mounted, the folder cannot be made or the write fails, and only success clears the first-run
	 * flag.
	 */
	public boolean setContent(final String jsonfiles, boolean isJS) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			return false;
		}

		File rootDirectory = new File(Environment.getExternalStorageDirectory(),
				getApplicationContext().getResources().getString(
						R.string.ROOT_DIRECTORY));

		if (!rootDirectory.exists()) {
			if (!rootDirectory.mkdir()) {
				return false;
			}
		}

		File jsContentFile = new File(Environment.getExternalStorageDirectory(),
				getApplicationContext().getResources().getString(
						R.string.ROOT_DIRECTORY)
						+ "/js_content.json");

		boolean result = true;

		if (isJS || !jsContentFile.exists()) {

			try (FileWriter fw = new FileWriter(jsContentFile)) {
				fw.write(jsonfiles);
				fw.flush();
			} catch (IOException e) {
				Log.e(TAG, "Saving content data file failed");
				result = false;
			}

		}

		if (result) {
			SharedPreferences settings = getSharedPreferences(SETTINGS, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("isFirstTime", false);
			editor.commit();
		}

		return result;
	}

	/**
	 * With isJS false, content.json is read when present, otherwise js_content.json. "nodata" is
	 * returned when storage is not mounted or the js file cannot be read.
	 */
	public String getContent(boolean isJS) {

		boolean isJsFile = false;

		if (!Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {

			return "nodata";
		}

		File contentFile = null;

		if (!isJS) {
			contentFile = new File(Environment.getExternalStorageDirectory(),
					getApplicationContext().getResources().getString(
							R.string.ROOT_DIRECTORY)
							+ "/content.json");
		}
		if (isJS || contentFile == null || !contentFile.exists()) {
			contentFile = new File(Environment.getExternalStorageDirectory(),
					getApplicationContext().getResources().getString(
							R.string.ROOT_DIRECTORY)
							+ "/js_content.json");
			isJsFile = true;
		}

		StringBuilder sb = new StringBuilder();

		String line;
		try {

			in = new BufferedReader(new FileReader(contentFile));

			// readLine strips line breaks, so lines are joined with nothing between them.
			while ((line = in.readLine()) != null)
				sb.append(line);
			in.close();

		} catch (IOException e) {
			Log.e(TAG, "Loading content data failed");
			if (!isJsFile) {
				try {
					contentFile.delete();
				} catch (Exception e2) {
					e2.printStackTrace();
				}

				// Recursion goes at most one level, since the retry reads the js file and isJsFile
				// is then true.
				return getContent(true);
			} else {
				return "nodata";
			}
		}

		String data = sb.toString();

		if (data.length() == 0) {
			if (!isJsFile) {
				try {
					contentFile.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}

				return getContent(true);
			} else {
				// An empty js file clears everything and shows the offline dialog, yet the empty
				// string is still returned.
				handleError(true, true);
			}
		} else if (!isJsFile) {
			if (!checkJSON(data)) {
				try {
					contentFile.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}

				return getContent(true);
			} else {
				// A valid content.json is copied into js_content.json as the fallback for later
				// reads.
				setContent(data, true);
			}
		} else {
			if (!checkJSON(data)) {
				handleError(true, true);
			}
		}

		return data;
	}

	/**
	 * A null input counts as valid. Otherwise the text must parse as an object with a "categories"
	 * array: "{\"categories\":[]}" passes and "{}" fails.
	 */
	private boolean checkJSON(String content) {

		if (content != null) {
			try {
				JSONObject obj = new JSONObject(content);
				obj.getJSONArray("categories");
			} catch (JSONException e) {

				return false;
			}
		}
		return true;
	}

	/**
	 * Deletes only the entries one level inside each subfolder of the cache directory. Top-level
	 * files are skipped, because listFiles returns null for them, and non-empty nested folders
	 * survive.
	 */
	public void clearAppStoredCacheFolder() {
		Log.d(TAG, "clearAppStoredCacheFolder");
		File directory = getCacheDir();

		if (directory != null && directory.isDirectory()) {
			try {
				File[] files = directory.listFiles();
				if (files.length > 0) {
					for (int i = 0; i < files.length; i++) {
						File[] contents = files[i].listFiles();
						for (int j = 0; contents != null && j < contents.length; j++) {
							contents[j].delete();
						}
					}

				}
			} catch (Exception e) {
				Log.e(TAG, "failed cache clean");
			}
		}
	}

	private void checkSDCardPermissions() {
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);

		} else{
			updateContent();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
				boolean sdcardPermissionGranted = grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (!sdcardPermissionGranted) {
					Toast.makeText(this, getResources().getString(R.string.permission_missing), Toast.LENGTH_SHORT).show();
				} else {
					updateContent();
				}
				return;
			}
		}
	}

	/**
	 * Every message needs a non-null obj, since its string form is checked for "Done" first.
	 * Otherwise, what 0 sets the maximum, 1 sets progress and text, 2 sets secondary progress, 3
	 * sets text and 4 closes the dialog with a list of failed files.
	 */
	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj.toString().equals("Done")) {

				if (pDialog != null) {
					try {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
						pDialog.dismiss();
						SharedPreferences settings = getSharedPreferences(WebViewActivity.SETTINGS, MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("isFirstTime", false);
						editor.commit();
					} catch (Exception e) {
						Log.e(TAG, "exception: " + e.toString());
					}
				}

				webView.loadUrl(getApplicationContext().getResources()
						.getString(R.string.WEBVIEW_URL));
				return;
			}

			// While offline, the dialog only shows a network message and becomes cancelable; what
			// 4 still closes it.
			if (!isNetworkAvailable() && msg.what != 4) {
				pDialog.setMessage(getResources().getString(
						R.string.network_not_available));
				pDialog.setCancelable(true);
			} else {
				switch (msg.what) {
					case 0:
						pDialog.setMax(msg.arg1);
						break;
					case 1:
						pDialog.setProgress(msg.arg1);
						pDialog.setMessage(msg.obj.toString());
						break;
					case 2:
						// Secondary progress moves arg1 percent of the way from current progress
						// to max. For example, progress 3, max 10 and arg1 50 give 3 + 0.5 × 7 =
						// 6.5, which rounds to 7.
						final double current = pDialog.getProgress()
								+ (msg.arg1 / 100.0)
								* (pDialog.getMax() - pDialog
								.getProgress());
						pDialog.setSecondaryProgress((int) Math
								.round(current));
						break;
					case 3:
						pDialog.setMessage(msg.obj.toString());
						break;
					case 4:
						Log.d(TAG, "dismiss dialog");
						pDialog.dismiss();
						// obj must be a List<String> for this case; an empty list closes the
						// dialog without a report.
						List<String> failedFiles = (List<String>) msg.obj;
						if (failedFiles.size() > 0) {
							showFailedDownloadDialog(failedFiles);
						}
						break;
				}
			}
		}
	};

	/**
	 * Only trailing characters at or below space are trimmed, leading ones stay, and only spaces
	 * are encoded. For example, "a b.pdf\n" becomes "a%20b.pdf".
	 */
	public String validateURL(String url) {
		int len = url.length();
		char[] val = url.toCharArray();

		// drop trailing whitespace and control characters
		while ((len > 0) && (val[len - 1] <= ' ')) {
			len--;
		}

		url = ((len < val.length) ? url.substring(0, len) : url);

		url = url.replace(" ", "%20");
		return url;
	}

}
