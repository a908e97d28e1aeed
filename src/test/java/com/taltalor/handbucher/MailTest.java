/*
 * Covers the mail path from the page: sendMail on the bridge opens a dialog fragment tagged email
 * that shows the body decoded and styled, checks the typed addresses, and sends an ACTION_SEND
 * intent with the body still encoded. It also checks how Utils.getShareAppChooser picks mail apps,
 * and that an INTENT_EMAIL_EVENT broadcast opens NotificationPopupActivity.
 */
package com.taltalor.handbucher;

import static com.taltalor.handbucher.WebViewActivityTest.bridge;
import static com.taltalor.handbucher.WebViewActivityTest.dialog;
import static com.taltalor.handbucher.WebViewActivityTest.idle;
import static com.taltalor.handbucher.WebViewActivityTest.launch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Parcelable;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.taltalor.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MailTest {

    @Test
    public void mailDialogShowsTheBodyChecksAddressesAndSends() {
        WebViewActivity activity = launch();
        // The percent escapes stand for spaces and line breaks; the dialog shows them decoded,
        // while the sent intent carries this text unchanged.
        String body = "Read%20the%20handbook:%0Ahttp://www.example.com/my%20guide%0AThanks";
        bridge(activity).sendMail("", body);
        Dialog mail = dialog(activity, "email");

        TextView message = mail.findViewById(R.id.message);
        Spanned shown = (Spanned) message.getText();
        assertEquals("Read the handbook:\nhttp://www.example.com/my guide\nThanks", shown.toString());
        ForegroundColorSpan grey = shown.getSpans(0, shown.length(), ForegroundColorSpan.class)[0];
        assertEquals(Color.GRAY, grey.getForegroundColor());
        // The grey span covers exactly the middle line holding the link: it starts after the first
        // line break and ends before the last one.
        assertEquals("Read the handbook:\n".length(), shown.getSpanStart(grey));
        assertEquals(shown.length() - "\nThanks".length(), shown.getSpanEnd(grey));
        // A size span of 12 is applied as well.
        assertEquals(12, shown.getSpans(0, shown.length(), AbsoluteSizeSpan.class)[0].getSize());

        EditText to = mail.findViewById(R.id.to);
        // An empty field and a list with an incomplete second address are both rejected; each
        // shows the check_email_address alert, and its positive button leaves the mail dialog
        // open.
        for (String bad : new String[] {"", "a@example.com, b@example"}) {
            to.setText(bad);
            mail.findViewById(R.id.sendButton).performClick();
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.check_email_address), shadowOf(alert).getMessage());
            alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(mail.isShowing());
        }
        // Neither rejected attempt started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        to.setText("a@example.com, b@example.org");
        mail.findViewById(R.id.sendButton).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Addresses are split at the comma only, so the second one keeps its leading space.
        assertArrayEquals(new String[] {"a@example.com", " b@example.org"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The body is sent exactly as the page passed it, still escaped.
        assertEquals(body, send.getStringExtra(Intent.EXTRA_TEXT));
        // The subject is a fixed text, even though sendMail got an empty first argument.
        assertEquals("Acme sales", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // A successful send dismisses the dialog.
        assertFalse(mail.isShowing());

        // A second call opens a new dialog; a body without escapes is shown unchanged, and the
        // close button dismisses it.
        bridge(activity).sendMail("", "http://www.example.com");
        Dialog second = dialog(activity, "email");
        assertEquals("http://www.example.com", ((TextView) second.findViewById(R.id.message)).getText().toString());
        second.findViewById(R.id.x_close_button).performClick();
        assertFalse(second.isShowing());
    }

    @Test
    public void chooserListsOnlyMailAppsOrNothing() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent email = new Intent(Intent.ACTION_SEND).setType("message/rfc822");
        shadowOf(pm).addResolveInfoForIntent(email, app("com.example.notes"));
        // When the only matching app is not one the helper accepts as a mail app, the helper
        // returns null rather than an empty chooser.
        assertNull(Utils.getShareAppChooser(email, pm, "Mail"));

        shadowOf(pm).addResolveInfoForIntent(email, app("com.google.android.gm"));
        shadowOf(pm).addResolveInfoForIntent(email, app("org.example.mailer"));
        Intent chooser = Utils.getShareAppChooser(email, pm, "Mail");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // With mail apps present, one becomes the chooser's main target and the rest go into
        // EXTRA_INITIAL_INTENTS; the rejected app appears in neither, so only one extra intent
        // remains.
        assertEquals("com.google.android.gm", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
        Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, others.length);
        assertEquals("org.example.mailer", ((Intent) others[0]).getPackage());
        // The targets are separate intents, so the caller's intent is left without a package.
        assertNull(email.getPackage());
    }

    /**
     * Builds a minimal resolver entry: the package is set on both activityInfo and its
     * applicationInfo, with an activity class name derived from it.
     */
    private static ResolveInfo app(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Compose";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        return info;
    }

    @Test
    public void mailEventShowsTheNotificationPopup() {
        WebViewActivity activity = launch();
        // The notification extra becomes the popup's message.
        activity.sendBroadcast(new Intent(WebViewActivity.INTENT_EMAIL_EVENT).putExtra("notification", "New mail"));
        idle();

        Intent popup = shadowOf(activity).getNextStartedActivity();
        assertEquals(NotificationPopupActivity.class.getName(), popup.getComponent().getClassName());
        // Robolectric records started activities but does not launch them, so the popup is built
        // from the captured intent.
        NotificationPopupActivity popupActivity = Robolectric.buildActivity(NotificationPopupActivity.class, popup).setup().get();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New mail", shadowOf(alert).getMessage());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button finishes the popup activity.
        assertTrue(popupActivity.isFinishing());
    }
}
