/*
 * Turns the chosen dialog row into a camera or gallery request sent from the picker activity,
 * storing the camera's target file on that activity.
 */
package com.pelralia.silvercrestsws.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * The image source dialog's choice: 0 takes a photo into tempFile (request 2), 1 picks one from
 * the gallery (request 1). ImagePickerActivity.onActivityResult then crops it.
 * @see ImagePickerActivity
 */
class ImageSourceClickListener implements DialogInterface.OnClickListener {

    final ImagePickerActivity activity;

    ImageSourceClickListener(ImagePickerActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any row other than 0 takes the gallery branch.
        if(which == 0){
            File dir = activity.getExternalCacheDir();
            // The external cache is null when shared storage is unavailable; the fixed name means
            // each photo replaces the last one.
            activity.tempFile = new File(dir != null ? dir : activity.getCacheDir(), "camera_photo.jpg");
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The photo is written to tempFile rather than returned in the result, which is why
            // the field must be set first.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(activity.tempFile));
            activity.startActivityForResult(intent, 2);
        }
        else{
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            activity.startActivityForResult(intent, 1);
        }
        // Dismissed after the request is sent.
        dialog.dismiss();
    }

}
