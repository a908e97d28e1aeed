/*
 * Shows a styled dialog that previews a mail body and sends it to addresses the user types. The
 * MailMessage body is URL-decoded for display, and the first web link found in it is drawn small
 * and grey. The send button checks each comma-separated address against EMAIL_ADDRESS_PATTERN. It
 * then builds an ACTION_SEND intent and passes it through Utils.getShareAppChooser so that mail
 * apps are offered. The message is kept in the saved state so a recreated fragment can rebuild its
 * view, and onConfigurationChanged swaps in the layout for the new rotation.
 */
package com.taltalor.handbucher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.taltalor.library.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailDialogStyled extends DialogFragment {

    /**
     * Message shown and sent. It is set by the one-argument constructor or restored from the saved
     * state in onCreateView, and it is read on every view rebuild and on send.
     */
    private MailMessage mailMessage;
    private final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
            "^[-A-Za-z0-9_]+[-A-Za-z0-9_.]*[@]{1}[-A-Za-z0-9_]+[-A-Za-z0-9_.]*[.]{1}[A-Za-z]{2,5}$"
    );

    /**
     * The framework uses this constructor when it recreates the fragment; mailMessage then comes
     * only from the saved state.
     */
    public EmailDialogStyled() {
    }

    public EmailDialogStyled(MailMessage mailMessage) {
        this.mailMessage = mailMessage;
    }

    /**
     * Stores mailMessage under "mailMessage" for onCreateView to read back, so MailMessage must be
     * Serializable.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("mailMessage", mailMessage);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Rebuilds the content in place for the new rotation. The old children are removed, and
     * onCreateView inflates a fresh view with no saved state, so its text comes from the
     * mailMessage field. The window is then set to 90% of the display width; a 1080 px wide
     * display gives (int)(0.9 * 1080) = 972 px in each of the four rotations.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ViewGroup root =
                (ViewGroup) getView();
        root.removeAllViewsInLayout();
        View v = onCreateView(getActivity().getLayoutInflater(), root, null);
        int orientation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        switch (orientation) {
            case Surface.ROTATION_0:
                getDialog().getWindow().setLayout((int) (0.9 * getResources().getDisplayMetrics().widthPixels),
                        WindowManager.LayoutParams.WRAP_CONTENT);
                break;

            case Surface.ROTATION_90:
                getDialog().getWindow().setLayout((int) (0.9 * getResources().getDisplayMetrics().widthPixels),
                        WindowManager.LayoutParams.WRAP_CONTENT);
                break;

            case Surface.ROTATION_180:
                getDialog().getWindow().setLayout((int) (0.9 * getResources().getDisplayMetrics().widthPixels),
                        WindowManager.LayoutParams.WRAP_CONTENT);
                break;

            case Surface.ROTATION_270:
                getDialog().getWindow().setLayout((int) (0.9 * getResources().getDisplayMetrics().widthPixels),
                        WindowManager.LayoutParams.WRAP_CONTENT);
                break;
            default:
                break;
        }
        root.addView(v);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Rotations 0 and 180 use the portrait layout; 90 and 270 use the landscape one.
        int orientation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        View view = null;
        switch (orientation) {
            case Surface.ROTATION_0:
                view = inflater.inflate(R.layout.email_dialog_styled, null);
                break;

            case Surface.ROTATION_90:
                view = inflater.inflate(R.layout.email_dialog_styled_land, null);
                break;

            case Surface.ROTATION_180:
                view = inflater.inflate(R.layout.email_dialog_styled, null);
                break;

            case Surface.ROTATION_270:
                view = inflater.inflate(R.layout.email_dialog_styled_land, null);
                break;
            default:
                break;
        }

        final EditText toField = view.findViewById(R.id.to);
        TextView messageView = view.findViewById(R.id.message);
        StringBuffer content = new StringBuffer();
        // A saved message replaces the constructor's one, which is absent after the framework
        // recreates the fragment.
        if (savedInstanceState != null && savedInstanceState.getSerializable("mailMessage") != null) {
            mailMessage = (MailMessage) savedInstanceState.getSerializable("mailMessage");
        }
        try {
            // Rewriting "%u" as "%25u" makes a sequence such as "%u00e9", which URLDecoder
            // rejects, decode to the literal text "%u00e9". Any other bad escape raises
            // IllegalArgumentException, and the raw body is shown instead. URLDecoder also turns
            // each '+' into a space.
            content.append(URLDecoder.decode(mailMessage.getBody().replaceAll("%u", "%25u"), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.d(EmailDialogStyled.class.getSimpleName(), "Problem decoding url", e);
        } catch (IllegalArgumentException ex) {
            try {
                content.append(mailMessage.getBody());
            } catch (Exception e) {
                Log.d(EmailDialogStyled.class.getSimpleName(), "Problem decoding url", e);
            }
        } catch (Exception e) {
            Log.d(EmailDialogStyled.class.getSimpleName(), "Problem decoding url", e);
        }

        String[] urls = extractLinks(content.toString().replace(" ", "%20"));
        String linkText = null;
        try {
            // With no links the array is empty and urls[0] throws; the catch below absorbs this,
            // so linkText stays null and the body is shown plain.
            if (urls != null && urls[0].length() > 0) {
                linkText = urls[0];
                Log.d(EmailDialogStyled.class.getSimpleName(), "urlsFromString url: " + linkText);
            }

        } catch (Exception e) {
            Log.d(EmailDialogStyled.class.getSimpleName(), "invalid url to set grayed url", e);
        }
        if (linkText != null) {
            linkText = linkText.replace("%20", " ");
            // The limit keeps the text after the link, and an empty first part when the body starts
            // with the link.
            String[] strings = content.toString().split(Pattern.quote(linkText), 2);
            final SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
            stringBuilder.append(strings[0]);
            Log.d(EmailDialogStyled.class.getSimpleName(), "stringformatting content: " + stringBuilder);
            int linkStart = stringBuilder.length();
            stringBuilder.append(linkText);
            Log.d(EmailDialogStyled.class.getSimpleName(), "stringformatting content II: " + stringBuilder);
            // Both spans cover only the appended link, from linkStart to its end; the text after the
            // link is appended once they are set. The size is 12 dp because the second argument is true.
            stringBuilder.setSpan(new ForegroundColorSpan(Color.GRAY), linkStart, stringBuilder.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            stringBuilder.setSpan(new AbsoluteSizeSpan(12, true), linkStart, stringBuilder.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // A positive split limit keeps a trailing empty part, so there are two parts whenever
            // linkText occurs in content, even at its very end.
            if (strings.length > 1) {
                stringBuilder.append(strings[1]);
            }
            messageView.setText(stringBuilder);

        } else {
            messageView.setText(content);
        }

        Button closeButton = view.findViewById(R.id.x_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });
        AppCompatButton sendButton = view.findViewById(R.id.sendButton);
        ColorStateList greenList = new ColorStateList(
                new int[][]{new int[]{0}},
                new int[]{
                        getResources().getColor(R.color.colorSend)
                }
        );

        // The tint is set only on API 21, or on API 22 where the AppCompatButton test holds
        // because of the declared type.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP ||
                (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1 && sendButton instanceof AppCompatButton)) {
            sendButton.setSupportBackgroundTintList(greenList);
        }

        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String[] receivers;

                // Each comma-separated part is trimmed and checked. One bad part shows the alert
                // and returns before dismissing, so the user can fix the field. An empty field
                // splits to [""], which fails the check. Input made only of commas, such as ",,",
                // splits to an empty array, so nothing is checked or sent and the dialog just
                // closes.
                if (toField.getText() != null) {
                    String plainTo = toField.getText().toString();

                    receivers = plainTo.split(",");
                    boolean isValid = true;
                    for (String email : receivers) {
                        if (!validateEmail(email.trim())) {
                            isValid = false;
                        }
                    }
                    if (!isValid) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(R.string.check_email_address)
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                        builder.create().show();
                        return;
                    }
                    if (receivers.length > 0) {
                        mailMessage.setTo(plainTo);
                        mailMessage.setSubject("Acme sales");
                        final Intent email = new Intent(android.content.Intent.ACTION_SEND);
                        // EXTRA_EMAIL gets the untrimmed parts, and EXTRA_TEXT gets the raw body,
                        // not the decoded text shown above.
                        email.putExtra(android.content.Intent.EXTRA_EMAIL, receivers);
                        email.putExtra(android.content.Intent.EXTRA_SUBJECT, mailMessage.getSubject());
                        email.putExtra(android.content.Intent.EXTRA_TEXT, mailMessage.getBody());
                        email.setType("message/rfc822");

                        // Utils returns null when no known mail app handles the intent; the plain
                        // intent is then started instead.
                        Intent alt = Utils.getShareAppChooser(email, getActivity().getPackageManager(), mailMessage.getSubject());
                        startActivity(alt != null ? alt : email);
                    }
                }
                getDialog().dismiss();
            }
        });
        return view;
    }

    /**
     * Clearing FLAG_NOT_TOUCH_MODAL keeps touches outside the dialog from reaching the windows
     * behind it, and outside taps do not cancel it.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.Dialog);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public static String[] extractLinks(String text) {
        List<String> links = new ArrayList<String>();
        String regex = "\\(?\\b(https?://|www[.])[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]";
        Matcher m = Pattern.compile(regex).matcher(text);
        while (m.find()) {
            String urlStr = m.group();
            Log.d(EmailDialogStyled.class.getSimpleName(), "URL extracted: " + urlStr);
            links.add(urlStr);
        }
        return links.toArray(new String[links.size()]);
    }

    /**
     * Whole-string match, so surrounding spaces fail; the send handler trims before calling.
     */
    private boolean validateEmail(final String email) {
        return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
    }
}
