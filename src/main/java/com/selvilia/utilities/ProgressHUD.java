/*
 * Builds a progress dialog entirely in code. show creates the dialog, lays out a vertical panel
 * with a spinner above a message TextView, sets the cancel and dismiss listeners, styles the
 * window and shows it. It returns the live dialog, so the caller can change the text later through
 * setMessage or dismiss it. The padding, the corner radius and the gap above the message all
 * derive from one 20 dp value.
 */
package com.selvilia.utilities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small progress panel: a spinner and a message on a dark rounded box. When shown as
 * cancelable, a tap on the panel cancels it and runs its OnCancelListener; that works apart from
 * Dialog.setCancelable, which keeps governing the back key.
 */
public class ProgressHUD extends Dialog {

    private TextView mMessage;

    /**
     * Private, so the only way to make one is through show, which builds the content.
     */
    private ProgressHUD(Context context) {
        super(context);
    }

    public static ProgressHUD show(Context context, CharSequence message, boolean indeterminate, boolean cancelable,
                                   DialogInterface.OnCancelListener cancelListener,
                                   DialogInterface.OnDismissListener dismissListener) {
        final ProgressHUD dialog = new ProgressHUD(context);
        // requestWindowFeature has to come before setContentView below; Android refuses it once
        // content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                context.getResources().getDisplayMetrics());
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setPadding(padding, padding, padding, padding);
        GradientDrawable box = new GradientDrawable();
        box.setColor(Color.parseColor("#cc000000"));
        // Half the padding, so a 20 dp padding gives 10 dp corners.
        box.setCornerRadius(padding / 2f);
        panel.setBackground(box);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(indeterminate);
        panel.addView(progressBar);

        dialog.mMessage = new TextView(context);
        dialog.mMessage.setTextColor(Color.WHITE);
        dialog.mMessage.setGravity(Gravity.CENTER);
        dialog.mMessage.setPadding(0, padding / 2, 0, 0);
        panel.addView(dialog.mMessage);
        // Must come after mMessage is created, because setMessage uses that view; a null or empty
        // message starts it hidden.
        dialog.setMessage(message);

        if (cancelable) {
            panel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // cancel runs the OnCancelListener and then dismisses the dialog, so the
                    // dismiss listener runs as well.
                    dialog.cancel();
                }
            });
        }
        dialog.setContentView(panel);
        dialog.setCancelable(cancelable);
        // A tap outside the panel never cancels the dialog, even when it is cancelable; only the
        // panel tap or the back key can.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(cancelListener);
        dialog.setOnDismissListener(dismissListener);

        Window window = dialog.getWindow();
        // With a transparent window background only the rounded panel shows, over a light 0.2 dim
        // of the screen behind it.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        params.dimAmount = 0.2f;
        window.setAttributes(params);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        dialog.show();
        return dialog;
    }

    public void setMessage(CharSequence message) {
        // GONE rather than empty text, so the message's top padding leaves no gap under the
        // spinner.
        if (message == null || message.length() == 0) {
            mMessage.setVisibility(View.GONE);
        } else {
            mMessage.setText(message);
            mMessage.setVisibility(View.VISIBLE);
        }
    }
}
