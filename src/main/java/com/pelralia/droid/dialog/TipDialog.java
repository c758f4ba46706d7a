/*
 * Builds and shows an AlertDialog with one message from the stored context each time show is
 * called.
 */
package com.pelralia.droid.dialog;

import android.app.AlertDialog;
import android.content.Context;

/**
 * A modal tip: the message and an OK button that only closes it.
 */
public class TipDialog {

    private final Context context;

    public TipDialog(Context context) {
        this.context = context;
    }

    public void show(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        // Back presses and outside taps are ignored, so the OK button is the only way out.
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.create().show();
    }

}
