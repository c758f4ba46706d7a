/*
 * Adds nothing to TipDialog; it is built with a Context and shown with show.
 */
package com.pelralia.droid.ui;

import android.content.Context;

import com.pelralia.droid.dialog.TipDialog;

/** Other name of {@link TipDialog}. */
public class AlertHelper extends TipDialog {

    public AlertHelper(Context context) {
        super(context);
    }

}
