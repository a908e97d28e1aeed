/*
 * Keeps a folder on external storage in step with the files listed in a remote JSON index, running
 * each request on the IntentService worker thread. A request sets up the document root, checks the
 * network, then downloads and parses the index into a set of file URLs. Each URL is fetched with
 * one retry, and the index itself is fetched last. A file is skipped when its local size matches
 * the server's Content-Length and the Last-Modified time stored in shared preferences is not older
 * than the server's. Progress, status text and the list of failed file names are all sent back
 * through the Messenger in the request's extras.
 */
package com.taltalor.handbucher;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.util.Patterns;

import com.taltalor.library.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadService extends IntentService
{
    /**
     * Name of the index, appended to BASE_URL; it is also the only failure entry reported when the
     * index cannot be parsed.
     */
    public static final String JSON_FILE = "content.json";
    /**
     * Preferences file that maps each local file path to the server Last-Modified time recorded
     * when it was saved.
     */
    public static final String SETTINGS = "Settings";
    private static String TAG = "DownloadService";
    /**
     * Request being handled. The message helpers read the Messenger from its extras, so it must be
     * assigned before any message is sent.
     */
    private Intent intent;

    /**
     * Reassigned at the start of every request; downloadUrl builds local file paths from it.
     */
    private File documentRoot = null;

    public DownloadService()
    {
	super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
	this.intent = intent;
	Log.d(TAG, "Invoked downloader service");
	// If storage is not mounted or the folder cannot be made, the RuntimeException leaves this
	// method before any message is sent.
	setDocumentRoot(createDocumentRoot());
	int max = 0;
	int progress = 0;
	// Resets both the overall bar and the single-file bar to zero before any work starts.
	sendUpdateMessage(1, progress, "");
	sendUpdateMessage(2, progress, "");
	if(isNetworkAvailable())
	{
	sendUpdateMessage(3, 0, getResources().getString(R.string.downloading_filelist));
	List<String> list = parseDownloadableUrls(getApplicationContext().getResources().getString(R.string.BASE_URL) + JSON_FILE);
	List<String> failedFiles = new ArrayList<>();
	if(list != null)
	{
	    // Appending the index URL makes content.json the last download and includes it in the
	    // total used for the overall bar.
	    list.add(getApplicationContext().getResources().getString(R.string.BASE_URL) + JSON_FILE);
	    max = list.size();
	    sendUpdateMessage(0, max, "");
	    for(String url : list)
	    {
		// The display name only undoes %20. The failed list keeps the encoded name taken from the
		// URL.
		String filename = url.substring(url.lastIndexOf("/") + 1);
		String link = filename.replace("%20", " ");
		// The post-increment reports the count before this file, so with five URLs the bar shows 0
		// through 4.
		sendUpdateMessage(1, progress ++, getResources().getString(R.string.checking_file) + " " + link);
		sendUpdateMessage(2, 0, "");
		Log.d(TAG, "Starting download url[" + url + "]");

		if(url.length() > 0)
		{
		    // Each URL gets two attempts, and its name joins the failed list only after both
		    // return false.
		    if(! downloadUrl(validateURL(url)))
		    {
			sendUpdateMessage(3, 0, getResources().getString(R.string.trying_again) + link);
			if(!downloadUrl(validateURL(url)))
			{
			    Log.e(TAG, "Added to failed list");
			    failedFiles.add(filename);
			}
		    }
		    else
		    {
			Log.d(TAG, "success loading");
		    }
		}
		else
		Log.e(TAG, "error download url[" + url + "] error");
	    }

	}
	else
	    failedFiles.add(JSON_FILE);

	sendUpdateMessage(3, 0, getResources().getString(R.string.done_text));
	// The failed list is sent after the "done" text, so the receiver gets what=3 before what=4,
	// and only when at least one file failed.
	if(failedFiles.size() > 0)
	{
	   sendFailedFiles(failedFiles);
	}

    }
    else
    sendUpdateMessage(3, 0, getResources().getString(R.string.network_not_available));
    }

    /**
     * Parses JSON file and returns all download URLs
     */

    private List<String> parseDownloadableUrls(final String url)
    {
	try
	{
	    // Missing or malformed top-level structure, or an index that could not be read, returns null;
	    // nothing is downloaded and the caller reports the index file as failed.
	    JSONObject json = new JSONObject(readContentJson(url));
	    List<String> listWithUrls = new ArrayList<String>();
	    // The set removes URLs that appear in more than one place. The returned list follows the
	    // set's iteration order, not document order.
	    Set<String> setWithUrls = new HashSet<>();
	    // The expected nesting is categories[].data.data[].data[].data[].url. A missing
	    // "categories" array or a missing category "data" object throws JSONException, and the
	    // whole parse returns null.
	    JSONArray categories = json.getJSONArray("categories");
	    for(int i1 = 0; i1 < categories.length(); i1++)
	    {
		JSONObject category = categories.getJSONObject(i1);
		JSONObject data = category.getJSONObject("data");
		JSONArray dataArray = data.getJSONArray("data");
		for(int i2 = 0; i2 < dataArray.length(); i2++)
		{
		    // A failure inside one second-level element, such as a missing "data" array, skips
		    // only that element.
		    try
		    {
			JSONObject dataObject = dataArray.getJSONObject(i2);
			JSONArray jsonObjectData = dataObject.getJSONArray("data");
			if(jsonObjectData != null)
			{
			    for(int i3 = 0; i3 < jsonObjectData.length(); i3++)
			    {
				JSONObject jsonObjectDataData = jsonObjectData.getJSONObject(i3);
				
				JSONArray newElements = jsonObjectDataData.getJSONArray("data");
				if (newElements != null) {
				    for (int i4 = 0; i4 < newElements.length(); i4++) {
				
				// An element without a "url" string is skipped on its own, and its siblings are
				// still collected.
				try
				{
				    JSONObject newElement = newElements.getJSONObject(i4);
				    String urlInner = newElement.getString("url");
				if(urlInner != null)
				{
				    setWithUrls.add(urlInner);
				}
				}
				    catch (Exception e)
				    { Log.d(TAG, "parsing error: url missing");}
				
				}}
			    }
			}
			
			
		    }
		    catch (Exception e)
		    {
			Log.d(TAG, "parsing error: data missing");
		    }
		    
		    }
		}
	    listWithUrls.addAll(setWithUrls);
	    return listWithUrls;

	}
	catch(JSONException e)
	{
	    Log.e(TAG, "Error parsing json data", e);
	    e.printStackTrace();
	}

	return null;
    }

    /**
     * Sends updated failed files list to broadcaster
     */
    private void sendFailedFiles(List<String> failedFiles)
    {
	Bundle bundle = intent.getExtras();
	Messenger messenger = (Messenger) bundle.get("messenger");
	Message msg = Message.obtain();
	// Code 4 is separate from the 0–3 status codes, and obj carries the list itself.
	msg.what = 4;
	msg.obj = failedFiles;
	try
	{
	    messenger.send(msg);
	}
	catch(RemoteException e1)
	{
	    Log.w(getClass().getName(), "Exception sending message", e1);
	}

    }

    /**
     * Sends updated status information to broadcaster
     */
    private void sendUpdateMessage(int which, int i, String text)
    {
	// The intent must carry a Messenger under "messenger". A RemoteException is only logged, so a
	// receiver that has gone away does not stop the downloads.
	Bundle bundle = intent.getExtras();
	Messenger messenger = (Messenger) bundle.get("messenger");
	Message msg = Message.obtain();
	/**
	 * 0 = max of overall (set progress bar)
	 * 1 = overall progress
	 * 2 = single file download progress
	 * 3 = loading text
	 */
	msg.what = which;
	msg.arg1 = i;
	msg.obj = text;
	try
	{
	    messenger.send(msg);
	}
	catch(RemoteException e1)
	{
	    Log.w(getClass().getName(), "Exception sending message", e1);
	}

    }

    /**
     * Reads content.json from server
     */
    private String readContentJson(String url)
    {
	URL jsonUrl = null;
	HttpURLConnection urlConnection = null;
	StringBuilder sb = new StringBuilder();
	try
	{
	    jsonUrl = new URL(url);
	}
	catch(MalformedURLException e)
	{
	    e.printStackTrace();
	}
	try
	{
	    urlConnection = (HttpURLConnection) jsonUrl.openConnection();
	    // "identity" asks the server for an uncompressed body.
	    urlConnection.setRequestProperty("Accept-Encoding", "identity");
	}
	catch(IOException e)
	{
	    e.printStackTrace();
	}
	try
	{
	    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
	    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
	    String line = null;
	    // Lines are joined with no separator. This is harmless for JSON, where line breaks only
	    // occur as whitespace between tokens.
	    while((line = reader.readLine()) != null)
		sb.append(line);
	}
	catch(IOException e1)
	{
	    // A read error returns what was read so far, possibly an empty string, which then fails
	    // JSON parsing.
	    e1.printStackTrace();
	}
	finally
	{
	    urlConnection.disconnect();
	}
	return sb.toString();
    }

    /**
     * Function which validates url in case if there is any spaces and etc.
     */
    public String validateURL(String str)
    {
	int i = str.length();
	char[] val = str.toCharArray();
	while((i > 0) && (val[(i - 1)] <= ' '))
	{
	    i--;
	}
	return str.substring(0, i).replace(" ", "%20");
    }

    /**
     * Downloads url if the local copy is missing or out of date. Calls the function for downloading the real files.
     */
    private boolean downloadUrl(final String url)
    {
	boolean success = false;
	// The URL must match Patterns.WEB_URL before any connection is opened.
	boolean isUrlValid = Patterns.WEB_URL.matcher(url).matches();
	if(isUrlValid)
	{
	    URLConnection urlConnection = null;
	    try
	    {
		urlConnection = getConnection(url);

		if(urlConnection != null)
		{
		    urlConnection.setRequestProperty("Accept-Encoding", "identity");
		    urlConnection.setReadTimeout(2 * 60 * 1000);
		    urlConnection.setConnectTimeout(2 * 60 * 1000);

		    String fileName = (url.substring(url.lastIndexOf("/") + 1));
		    // Reading headers opens the connection. getLastModified gives 0 when the header is
		    // absent, and getContentLength gives -1 when the length is unknown.
		    long timeStamp = urlConnection.getLastModified();
		    int maxLength = urlConnection.getContentLength();
		    boolean loadFile = true;
		    // When either header is missing, nothing is fetched and success stays false, so the
		    // caller retries and then counts the file as failed.
		    if(maxLength >= 0 && timeStamp > 0)
		    {
			File file = new File(getDocumentRoot() + "/" + fileName);
			// If file doesn't exists or lengths do not match, do not try to think anything else but download the file
			if(!file.exists() || (maxLength != file.length()))
			{
			    loadFile = true;
			}
			// Determine whether file is out of date by comparing last modified times
			else
			{
			    // The stored time is -1 when none was recorded, so any positive server time
			    // triggers a download.
			    if(shouldUpdate(timeStamp, getLastModifiedTime(file.getPath())))
				loadFile = true;
			    else
			    {
				Log.d(TAG, "File [" + file.getName() + "] is up to date.");
				// The finally block below still disconnects the header connection on this early
				// return.
				return true;
			    }
			}
			if(loadFile)
			{
			    String filenameString = url.substring(url.lastIndexOf("/") + 1).replace("%20", " ");
			    sendUpdateMessage(3, 0, getResources().getString(R.string.downloading_single_file) + " " + filenameString);
			    // A failed download is deleted, so the next run finds no file and fetches it
			    // again.
			    success = downloadFile(urlConnection, file);
			    if(! success)
				try
				{
				    file.delete();
				}
				catch (Exception e) {e.printStackTrace();}
			}
		    }
		    Log.d(TAG, "Completed download[" + fileName + "]");
		}
		else
		{
		    Log.e(TAG, "connection null!");
		}
	    }
	    catch (Exception e)
	    {
		Log.e(TAG, "Error while downloading file: " + e.getLocalizedMessage());
		e.printStackTrace();
	    }
	    finally
	    {
		// The header request is closed whether or not the file was fetched.
		if(urlConnection instanceof HttpURLConnection)
		    ((HttpURLConnection) urlConnection).disconnect();
	    }
	}
	else
	{
	    // When Patterns.WEB_URL checks fails, do not try to write file to a SD card
	    Log.d(TAG, "not valid url: " +url);
	}
	
	return success;
    }

    /**
     * Checks for external directory and fails if it can't be found or accessed. Creates a root directory where all
     * files will be downloaded.
     */
    private File createDocumentRoot()
    {
	if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
	{
	    File rootDirectory = new File(Environment.getExternalStorageDirectory(), getApplicationContext().getResources().getString(R.string.ROOT_DIRECTORY));
	    if(! rootDirectory.exists())
	    {
		// mkdir creates only this last folder, directly under the external storage directory.
		if(! rootDirectory.mkdir())
		{
		    throw new RuntimeException("Could not create directory[" + rootDirectory.getPath() + "]");
		}
	    }
	    return rootDirectory;
	}
	else
	{
	    throw new RuntimeException("SD card is not ready to write on");
	}

    }

    //Function for downloading media and text files
    private boolean downloadFile(URLConnection urlConnection, File file)
    {
	boolean success = false;
	DataInputStream inputStream = null;
	DataOutputStream outputStream = null;
	try
	{
	    int maxLength = urlConnection.getContentLength();
	    // Opens a new stream from the URL, which is a separate request from the connection used
	    // for the headers.
	    inputStream = new DataInputStream(urlConnection.getURL().openStream());
	    outputStream = new DataOutputStream(new FileOutputStream(file));

	    int totalBytesRead = 0;
	    if(maxLength > 0)
	    {
		// The buffer is capped at 8192 bytes and is smaller for small files, so a 500-byte file
		// uses a 500-byte buffer.
		byte[] buffer = new byte[Math.min(maxLength, 8192)];
		int bytesRead = 0;
		while(true)
		{
		    bytesRead = inputStream.read(buffer);
		    if(bytesRead > 0)
		    {
			outputStream.write(buffer, 0, bytesRead);
			totalBytesRead += bytesRead;
			// The percentage is computed in long to avoid int overflow on large files. For
			// example, 4096 of 16384 bytes gives 4096*100/16384 = 25.
			sendUpdateMessage(2, (int) (totalBytesRead * 100L / maxLength), "");
		    }
		    else
		    {
			break;
		    }
		}

		inputStream.close();

		if(totalBytesRead > 0)
		{
		    outputStream.flush();
		}
		outputStream.close();
	    }
	    //Check if something was downloaded
	    if(totalBytesRead > 0)
	    {
		long timeStamp = urlConnection.getLastModified();
		setLastModifiedTime(file.getPath(), timeStamp);
	    }
	    //Check if downloaded file size equals header size
	    if(totalBytesRead >= maxLength)
		success = true;
	    else 
		success = false;
	}
	catch (Exception e)
	{
	    Log.e(TAG, e.getLocalizedMessage());
	    e.printStackTrace();
	}
	finally
	{
	    if(inputStream != null)
	    {
		try
		{
		    inputStream.close();
		}
		catch(IOException e)
		{
		    e.printStackTrace();
		}
	    }

	    if(outputStream != null)
	    {
		try
		{
		    outputStream.close();
		}
		catch(IOException e)
		{
		    e.printStackTrace();
		}
	    }
	}
	return success;
    }

    /**
     * Returns URLConnection class for given URL
     */
    private URLConnection getConnection(String urlString)
    {
	try
	{
	    return new URL(urlString).openConnection();
	}
	catch(IOException e)
	{
	    e.printStackTrace();
	}
	return null;
    }

    /**
     * Determines whether network connection is up and running
     */
    private boolean isNetworkAvailable()
    {
	ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	// getActiveNetworkInfo returns null when there is no active network.
	return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Function for saving lastModified header value for local files
     * @param localFile
     * 		Path of the local file
     * @param lastModified
     * 		New value of lastModified
     */
    public void setLastModifiedTime(String localFile, long lastModified)
    {
	SharedPreferences shared = getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = shared.edit();
	// The key is the full local path and the value is the server time in milliseconds. commit
	// writes before returning, so the next check sees the new value.
	editor.putLong(localFile, lastModified);
	editor.commit();
    }

    /**
     * Function for retrieving lastModified value of local file
     * @param localFile
     * 		Path of the local file
     * @return Value of lastModified
     */
    public long getLastModifiedTime(String localFile)
    {
	SharedPreferences shared = getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
	// Returns -1 when the path has no recorded time.
	return shared.getLong(localFile, -1);
    }

    public File getDocumentRoot()
    {
	return documentRoot;
    }

    public void setDocumentRoot(File documentRoot)
    {
	this.documentRoot = documentRoot;
    }

    /**
     * Returns true only when the local time is strictly older. For example, server 2000 and local
     * 1000 gives true, while equal times give false.
     */
    public boolean shouldUpdate(long lastModified, long localLastModified)
    {
	if(localLastModified < lastModified)
	    return true;
	else
	    return false;
    }
}
