/*
 * Shows an update prompt built entirely in onCreateDialog from the update_styled_dialog layout,
 * with its message taken from a string resource. Cancel and the X button only dismiss it. Continue
 * dismisses it and then calls update() on the host, which must be a WebViewActivity. Outside taps
 * do not close it, and on API 21 and 22 the cancel and continue buttons get grey and green tints.
 */
package com.taltalor.handbucher;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.taltalor.library.R;

public class UpdateAlertDialogStyled extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), R.style.Dialog);

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.update_styled_dialog, null);
        TextView messageView = view.findViewById(R.id.message);
        messageView.setText(getResources().getString(R.string.update_dialog_message));

        // The layout's cancel and continue buttons must be AppCompatButtons.
        AppCompatButton cancel = view.findViewById(R.id.cancelButton);
        ColorStateList greyList = new ColorStateList(
                new int[][]{new int[]{0}},
                new int[]{
                        getResources().getColor(R.color.colorCancel)
                }
        );
        // The one-entry colour list tints the button on API 21, or on API 22 when the button is an
        // AppCompatButton, which its declared type ensures here.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP ||
                Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1 && cancel instanceof AppCompatButton) {
            cancel.setSupportBackgroundTintList(greyList);
        }
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button closeButton = view.findViewById(R.id.x_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        AppCompatButton continueButton = view.findViewById(R.id.continueButton);
        ColorStateList greenList = new ColorStateList(
                new int[][]{new int[]{0}},
                new int[]{
                        getResources().getColor(R.color.colorContinue)
                }
        );
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP ||
                Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1 && continueButton instanceof AppCompatButton) {
            continueButton.setSupportBackgroundTintList(greenList);
        }
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ((WebViewActivity) getActivity()).update();
            }
        });
        // The view goes straight into the Dialog. FLAG_NOT_TOUCH_MODAL is cleared so outside
        // touches stay with this window.
        dialog.setContentView(view);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }
}
