/*
 * Drives the handbook update and the page's saved data through the JavaScript bridge, using
 * WebViewActivityTest's helpers and files served by StubServer. An update runs in a fixed order:
 * update() asks for the storage permission, the grant result shows a progress dialog and starts
 * DownloadService, and the test then runs that service by hand. Each test begins with external
 * storage mounted.
 */
package com.taltalor.handbucher;

import static com.taltalor.handbucher.WebViewActivityTest.bridge;
import static com.taltalor.handbucher.WebViewActivityTest.idle;
import static com.taltalor.handbucher.WebViewActivityTest.launch;
import static com.taltalor.handbucher.WebViewActivityTest.rootFile;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.TextView;

import com.taltalor.library.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ContentTest {

    /**
     * The one permission the update asks for; it is compared with the request and also handed back
     * in the simulated result.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Before
    public void mountStorage() {
        // Set before every test because the update refuses to start without mounted storage, as
        // the second test shows by removing it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Runs the service that the activity started, as the host does, and delivers its messages. */
    private static void runService(Intent intent) {
        // Robolectric only creates the service, so onHandleIntent is called directly on the test
        // thread; idle then delivers what the service posted to the main looper, such as closing
        // the progress dialog.
        Robolectric.buildService(DownloadService.class, intent).create().get().onHandleIntent(intent);
        idle();
    }

    @Test
    public void updateDownloadsTheListedFilesAndSkipsCurrentOnes() throws IOException {
        StubServer.start();
        WebViewActivity activity = launch();
        bridge(activity).update();
        // update() on its own only requests the permission; nothing downloads until the grant
        // result below arrives.
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.onRequestPermissionsResult(activity.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // The captured intent is kept so the same service run can be repeated later against
        // changed local files.
        Intent service = shadowOf(activity).getNextStartedService();
        runService(service);
        assertFalse(progress.isShowing());
        // Four matches the four file names checked below, including the one the server does not
        // have.
        assertEquals(4, progress.getMax());
        File guide = rootFile("guide.pdf");
        assertEquals(new File("stubs/guide.pdf").length(), guide.length());
        // The stored name keeps its percent escape rather than being decoded.
        assertTrue(rootFile("first%20aid.html").exists());
        assertTrue(rootFile("content.json").exists());
        assertFalse(rootFile("missing.pdf").exists());
        TextView failed = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The failure dialog shows the count, here one, then each failed name indented by five
        // spaces and ended by a newline.
        assertEquals(activity.getString(R.string.failed_to_updatefiles, "1") + "     missing.pdf\n", failed.getText().toString());
        assertFalse(activity.getSharedPreferences(WebViewActivity.SETTINGS, Context.MODE_PRIVATE).getBoolean("isFirstTime", true));
        assertEquals(activity.getString(R.string.WEBVIEW_URL), shadowOf(WebViewActivityTest.webView(activity)).getLastLoadedUrl());

        // The guide is overwritten with zeros of the same length and the page file is deleted;
        // after the rerun the zeros must still be there, so a file matching the server's length is
        // left alone, while the deleted file is fetched again.
        byte[] local = new byte[(int) guide.length()];
        Files.write(guide.toPath(), local);
        assertTrue(rootFile("first%20aid.html").delete());
        runService(service);
        assertArrayEquals(local, Files.readAllBytes(guide.toPath()));
        assertTrue(rootFile("first%20aid.html").exists());
    }

    @Test
    public void updateNeedsPermissionAndMountedStorage() {
        WebViewActivity activity = launch();
        // A denied result only shows a toast, even without a prior update call.
        activity.onRequestPermissionsResult(activity.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permission_missing), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        bridge(activity).update();
        // With the permission granted but storage removed, update stops with a toast before
        // starting any service.
        assertEquals(activity.getString(R.string.sd_card_not_writable), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void pageDataIsSavedAndReadBackWithFallbacks() throws IOException {
        WebViewActivity activity = launch();
        JavaScriptInterface bridge = bridge(activity);
        String saved = "{\"categories\":[\"saved\"]}";
        // The page's JSON is written unchanged to js_content.json, and saving it also clears
        // isFirstTime.
        bridge.updateContent(saved);
        assertEquals(saved, new String(Files.readAllBytes(rootFile("js_content.json").toPath()), StandardCharsets.UTF_8));
        assertFalse(activity.getSharedPreferences(WebViewActivity.SETTINGS, Context.MODE_PRIVATE).getBoolean("isFirstTime", true));

        String downloaded = "{\"categories\":[\"downloaded\"]}";
        Files.write(rootFile("content.json").toPath(), downloaded.getBytes(StandardCharsets.UTF_8));
        assertEquals(downloaded, bridge.getContent());
        // A downloaded content.json takes precedence; once it holds only an empty object,
        // getContent returns the earlier good text and deletes the file.
        Files.write(rootFile("content.json").toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        assertEquals(downloaded, bridge.getContent());
        assertFalse(rootFile("content.json").exists());

        // A bad js_content.json instead raises an alert, and that file is deleted.
        Files.write(rootFile("js_content.json").toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        bridge.getContent();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(rootFile("js_content.json").exists());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Without mounted storage nothing is read and the literal nodata is returned.
        assertEquals("nodata", bridge.getContent());
    }
}
