/*
 * Exposes methods to page JavaScript through @JavascriptInterface and forwards each call to the
 * hosting WebViewActivity. The context passed in must therefore be that activity, or each call
 * fails on the cast. sendMail wraps its arguments in a MailMessage and opens the mail dialog.
 * updateContent and getContent pass false to the activity's content methods.
 */
package com.taltalor.handbucher;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

public class JavaScriptInterface {
    private Context mContext;

    JavaScriptInterface(Context context) {
        mContext = context;
    }

    @JavascriptInterface
    public void sendMail(String to, String body) {
        Log.d(JavaScriptInterface.class.getSimpleName(), "sendMail()");
        // If building the message with true as the last argument throws
        // UnsupportedEncodingException, the same arguments are retried with false. A second
        // failure is only logged.
        try {
            ((WebViewActivity) mContext).openMailDialog(new MailMessage(to, null, body, true));
        } catch (java.io.UnsupportedEncodingException e) {
            Log.e(JavaScriptInterface.class.getSimpleName(), "MESSAGE ENCODING FAILED");
            try {
                ((WebViewActivity) mContext).openMailDialog(new MailMessage(to, null, body, false));
            } catch (java.io.UnsupportedEncodingException en) {
                en.printStackTrace();
                Log.e(JavaScriptInterface.class.getSimpleName(), "Error while creating MailMessage");
            }
        }
    }

    @JavascriptInterface
    public void update() {
        Log.d(JavaScriptInterface.class.getSimpleName(), "updateNow()");
        ((WebViewActivity) mContext).update();
    }

    @JavascriptInterface
    public void openInBrowser(String url) {
        Log.d(JavaScriptInterface.class.getSimpleName(), "openInBrowser");
        ((WebViewActivity) mContext).openInBrowser(url);
    }

    @JavascriptInterface
    public void openPdf(String url) {
        Log.d(JavaScriptInterface.class.getSimpleName(), "openPdf");
        ((WebViewActivity) mContext).openPdf(url);
    }

    @JavascriptInterface
    public void updateContent(String content) {
        Log.d(JavaScriptInterface.class.getSimpleName(), "updateContent");
        ((WebViewActivity) mContext).setContent(content, false);
    }

    @JavascriptInterface
    public String getContent() {
        Log.d(JavaScriptInterface.class.getSimpleName(), "getContent");
        // The activity's string is handed back to the page as the result of the JavaScript call.
        return ((WebViewActivity) mContext).getContent(false);
    }
}
