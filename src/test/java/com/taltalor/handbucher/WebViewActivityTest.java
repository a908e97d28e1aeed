/*
 * Tests the main activity's screens and holds the static helpers the other tests import: launching
 * a fully set-up activity, finding the WebView and the object it exposes to JavaScript as Android,
 * draining the main looper, fetching a dialog fragment's dialog by tag, and resolving files under
 * the handbook's storage directory. The tests cover the first load, the back key, the offline
 * start, the terms dialog, the update prompt, links, PDFs, host lookup errors and the progress
 * screen.
 */
package com.taltalor.handbucher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taltalor.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    static WebViewActivity launch() {
        // setup takes a new activity through create, start and resume, so its dialogs and first
        // page load have already happened when this returns.
        return Robolectric.buildActivity(WebViewActivity.class).setup().get();
    }

    static WebView webView(WebViewActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    static JavaScriptInterface bridge(WebViewActivity activity) {
        // Returns the object registered under the JavaScript name Android; the cast fails if
        // anything else was registered there.
        return (JavaScriptInterface) shadowOf(webView(activity)).getJavascriptInterface("Android");
    }

    static void idle() {
        // Runs every task queued on the main looper, such as posted runnables, broadcasts and
        // fragment transactions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog of the fragment shown under tag, after pending transactions ran. */
    static Dialog dialog(WebViewActivity activity, String tag) {
        idle();
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        // Returns null when no fragment holds the tag, as after the terms have been agreed.
        return fragment == null ? null : fragment.getDialog();
    }

    static File rootFile(String name) {
        // Resolves inside the directory named by ROOT_DIRECTORY under external storage; the file
        // need not exist.
        return new File(new File(Environment.getExternalStorageDirectory(),
                RuntimeEnvironment.getApplication().getString(R.string.ROOT_DIRECTORY)), name);
    }

    @Test
    public void mainScreenLoadsTheHandbookAndSwallowsBack() {
        WebViewActivity activity = launch();

        assertEquals(activity.getString(R.string.WEBVIEW_URL), shadowOf(webView(activity)).getLastLoadedUrl());
        // Back is consumed, returning true, and does not finish the activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void offlineFirstStartOffersTryAgainAndExit() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Without an active network, the first start shows the offline dialog.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class).setup();
        WebViewActivity first = controller.get();

        AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(first.getString(R.string.offline_dialog_message), shadowOf(offline).getMessage());
        // The positive button recreates the activity: the old instance is destroyed and the
        // controller now holds a new one, which is offline as well and shows the dialog again.
        offline.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(first.isDestroyed());
        assertNotSame(first, controller.get());

        // The negative button of the new dialog finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void termsDialogOpensBothPagesAndIsAgreedOnce() {
        WebViewActivity activity = launch();
        Dialog terms = dialog(activity, "tosdialog");
        assertTrue(terms.isShowing());

        // Back does not dismiss the terms dialog; only agreeing does.
        terms.onBackPressed();
        assertTrue(terms.isShowing());
        terms.findViewById(R.id.tosbutton).performClick();
        assertEquals(activity.getString(R.string.termsOfServiceURL), shadowOf(activity).getNextStartedActivity().getDataString());
        terms.findViewById(R.id.paspbutton).performClick();
        assertEquals(activity.getString(R.string.privacyPolicyURL), shadowOf(activity).getNextStartedActivity().getDataString());
        terms.findViewById(R.id.agreebutton).performClick();
        assertFalse(terms.isShowing());

        // The agreement is remembered, so a later launch in the same test shows no terms fragment.
        assertNull(dialog(launch(), "tosdialog"));
    }

    @Test
    public void updatePromptClosesOrStartsTheUpdate() {
        WebViewActivity activity = launch();
        WebViewClient client = shadowOf(webView(activity)).getWebViewClient();
        int[] buttons = {R.id.cancelButton, R.id.x_close_button, R.id.continueButton};
        for (int button : buttons) {
            // The WebViewClient intercepts this js-call URL, returning true, and shows a fresh
            // prompt tagged alert on each pass.
            assertTrue(client.shouldOverrideUrlLoading(webView(activity), "js-call:updateNowJs"));
            Dialog prompt = dialog(activity, "alert");
            assertEquals(activity.getString(R.string.update_dialog_message),
                    ((TextView) prompt.findViewById(R.id.message)).getText().toString());
            prompt.findViewById(button).performClick();
            assertFalse(prompt.isShowing());
        }
        // By the end, the storage permission has been requested, the same first step the update
        // takes in ContentTest.
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void openInBrowserAddsMissingScheme() {
        WebViewActivity activity = launch();

        // A link without a scheme gets http prepended; one with a scheme is passed on unchanged.
        bridge(activity).openInBrowser("www.example.com");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.example.com", view.getDataString());
        bridge(activity).openInBrowser("https://example.org/a");
        assertEquals("https://example.org/a", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void openPdfSharesTheDownloadedFileOrToastsItsAbsence() throws IOException {
        WebViewActivity activity = launch();
        File pdf = rootFile("guide.pdf");
        // mkdirs returns true only when it creates the directory, so this expects the storage root
        // not to exist yet.
        assertTrue(pdf.getParentFile().mkdirs() && pdf.createNewFile());

        // The URL ends in a space and a line break; the name after BASE_URL is trimmed and opened
        // as a content URI under the handbook path of the app's file provider, with the PDF type
        // and a read grant.
        bridge(activity).openPdf(activity.getString(R.string.BASE_URL) + "guide.pdf \n");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("content://com.taltalor.handbucher.fileprovider/handbook/guide.pdf", view.getDataString());
        assertEquals("application/pdf", view.getType());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // A file that is not on storage starts nothing and toasts cant_open_file with the bare
        // name.
        bridge(activity).openPdf(activity.getString(R.string.BASE_URL) + "other.pdf");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.cant_open_file, "other.pdf"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hostLookupErrorClearsDataAndGoesOffline() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WebViewActivity activity = launch();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A host lookup error for the main page blanks the WebView and shows an alert.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "host not found", activity.getString(R.string.WEBVIEW_URL));
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        bridge(activity).updateContent("{\"categories\":[]}");
        assertTrue(rootFile("js_content.json").exists());
        // The same error for the content.json URL deletes the saved page data and sets isFirstTime
        // back to true; the check reads with a default of false, which proves the value was
        // stored.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "host not found", activity.getString(R.string.BASE_URL) + "content.json");
        assertFalse(rootFile("js_content.json").exists());
        assertTrue(activity.getSharedPreferences(WebViewActivity.SETTINGS, Context.MODE_PRIVATE).getBoolean("isFirstTime", false));
    }

    @Test
    public void progressScreenShowsItsLayout() {
        ProgressBarActivity activity = Robolectric.setupActivity(ProgressBarActivity.class);

        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof ProgressBar);
    }
}
