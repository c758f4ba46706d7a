/*
 * Shows a tip through the inherited TipDialog.show.
 */
package com.pelralia.droid.ui;

import android.content.Context;

import com.pelralia.droid.dialog.TipDialog;

/** Other name of {@link TipDialog}, called through showTip. */
public class TipUtil extends TipDialog {

    public TipUtil(Context context) {
        super(context);
    }

    /**
     * Forwards to show unchanged.
     */
    public void showTip(String message) {
        show(message);
    }

}
