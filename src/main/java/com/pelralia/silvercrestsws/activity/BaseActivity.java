/*
 * Gives subclasses at most one popup and one progress dialog at a time, because each show method
 * first dismisses the previous instance before creating a new one. showRefreshDialog also
 * schedules message 65535 on the caller's handler 2000 ms later, whether or not the dialog is
 * still open then.
 */
package com.pelralia.silvercrestsws.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.pelralia.silvercrestsws.R;

/**
 * Base Activity
 */
public abstract class BaseActivity extends Activity {

    /**
     * popupWindow
     */
    protected PopupWindow popup;
    /**
     * ProgressDialog
     */
    protected ProgressDialog progressDialog;

    protected void dismissPopup() {
        if (null != popup) {
            if (popup.isShowing()) {
                popup.dismiss();
            }
        }
    }

    protected void showRefreshDialog(Handler handler) {
        dismissRefreshDialog();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.refresh_tip));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        // Only the message is scheduled here and the dialog is not closed, so closing it with
        // dismissRefreshDialog is left to whatever handles 65535.
        handler.sendEmptyMessageDelayed(65535, 2000);
    }

    protected void showPopup(View contentView,View parent) {
        dismissPopup();
        popup = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.setFocusable(true);//accept touch event.
        // Shown at the bottom of the parent's window with no offset.
        popup.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    protected void dismissRefreshDialog() {
        if (null != progressDialog) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

}
