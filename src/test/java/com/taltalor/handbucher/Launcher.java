/*
 * Launches the main activity once under Robolectric with StubServer running and prints, without
 * asserting anything, the URL the WebView loaded, the HTTP status that URL answers with, and the
 * texts of the dialog on top.
 */
package com.taltalor.handbucher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command of the README, not a test: launches WebViewActivity under Robolectric with
 * the stub server up and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws IOException {
        StubServer.start();
        WebViewActivity activity = WebViewActivityTest.launch();
        // Runs queued main-looper work, such as dialog fragment transactions, so the dialog exists
        // before it is read.
        WebViewActivityTest.idle();

        String url = shadowOf(WebViewActivityTest.webView(activity)).getLastLoadedUrl();
        // A real connection is made; if nothing listens at that URL, the IOException ends the run.
        int status = ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
        System.out.println("WebView loaded: " + url + " (the stub server answers " + status + ")");
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        // The latest dialog may be null or already dismissed; the output then says none.
        if (dialog != null && dialog.isShowing()) {
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        System.out.println("Dialog on top: " + (texts.isEmpty() ? "none" : texts));
    }

    /**
     * Depth-first walk in child order that collects the text of each non-empty TextView, buttons
     * included.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
