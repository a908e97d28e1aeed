/*
 * Shows a terms-of-service dialog that back and outside taps cannot close; only its agree button
 * dismisses it. Two buttons open the terms and privacy URLs from string resources through
 * WebViewActivity.openInBrowser. Agree dismisses the dialog and then calls agreeTOS, so the host
 * activity must be a WebViewActivity. The layout follows the display rotation, and
 * onConfigurationChanged rebuilds it in place and sets the window to 90% of the display width.
 */
package com.taltalor.handbucher;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatButton;

import com.taltalor.library.R;

public class TOSDialogStyled extends DialogFragment {

    public TOSDialogStyled() {
        // Making the fragment non-cancelable blocks the back key; onCreateDialog also turns off
        // cancel and outside-tap cancel on the Dialog it builds.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Rotations 0 and 180 use the portrait layout; 90 and 270 use the landscape one.
        int orientation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        View view = null;
        switch (orientation) {
            case Surface.ROTATION_0:
                view = inflater.inflate(R.layout.tos_dialog_styled, null);
                break;
            case Surface.ROTATION_90:
                view = inflater.inflate(R.layout.tos_dialog_styled_land, null);
                break;
            case Surface.ROTATION_180:
                view = inflater.inflate(R.layout.tos_dialog_styled, null);
                break;
            case Surface.ROTATION_270:
                view = inflater.inflate(R.layout.tos_dialog_styled_land, null);
                break;
            default:
                break;
        }

        Button tosButton = view.findViewById(R.id.tosbutton);

        tosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((WebViewActivity) getActivity()).openInBrowser(getResources().getString(R.string.termsOfServiceURL));
            }
        });
        Button privacyButton = view.findViewById(R.id.paspbutton);

        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((WebViewActivity) getActivity()).openInBrowser(getResources().getString(R.string.privacyPolicyURL));
            }
        });

        // && binds tighter than ||, so the bold face and grey tint apply on API 21 for any button
        // and on API 22 only for an AppCompatButton.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP ||
                Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1 && tosButton instanceof AppCompatButton) {
            tosButton.setTypeface(Typeface.DEFAULT_BOLD);
            ColorStateList greyList = new ColorStateList(
                    new int[][]{new int[]{0}},
                    new int[]{
                            getResources().getColor(R.color.colorCancel)
                    }
            );
            ((AppCompatButton) tosButton).setSupportBackgroundTintList(greyList);
        }

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP ||
                Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1 && privacyButton instanceof AppCompatButton) {
            privacyButton.setTypeface(Typeface.DEFAULT_BOLD);
            ColorStateList greyList = new ColorStateList(
                    new int[][]{new int[]{0}},
                    new int[]{
                            getResources().getColor(R.color.colorCancel)
                    }
            );
            ((AppCompatButton) privacyButton).setSupportBackgroundTintList(greyList);
        }
        Button agreeButton = view.findViewById(R.id.agreebutton);
        ColorStateList greenList = new ColorStateList(
                new int[][]{new int[]{0}},
                new int[]{
                        getResources().getColor(R.color.colorSend)
                }
        );
        // Same version rule as above, with the green colorSend tint.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP ||
                Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1 && agreeButton instanceof AppCompatButton) {
            ((AppCompatButton) agreeButton).setSupportBackgroundTintList(greenList);
        }
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first, then the activity is told the terms were
                // accepted; this is the dialog's only button that closes it.
                getDialog().dismiss();
                ((WebViewActivity) getActivity()).agreeTOS();
            }
        });
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Clearing FLAG_NOT_TOUCH_MODAL keeps outside touches from reaching the windows behind,
        // and both cancel settings are off.
        Dialog dialog = new Dialog(getActivity(), R.style.Dialog);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        return dialog;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Replaces the content for the new rotation inside the same root. The old children are
        // removed, and onCreateView inflates the matching layout with fresh listeners. The window
        // width is set to 90% of the display width in each of the four rotations; for example, 720
        // px gives 648 px.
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
    public void onSaveInstanceState(Bundle outState) {
        // Nothing extra is saved, since the dialog holds no fields of its own.
        super.onSaveInstanceState(outState);
    }
}
