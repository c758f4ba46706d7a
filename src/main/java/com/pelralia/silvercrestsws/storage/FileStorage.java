/*
 * Resolves the images folder under the application's files dir on every call.
 */
package com.pelralia.silvercrestsws.storage;

import com.pelralia.silvercrestsws.MyApplication;

import java.io.File;

/**
 * Where device icons are kept: the "images" folder in the app's files dir.
 */
public class FileStorage {

    /** The icon folder, created if missing. */
    public File getImageDir() {
        File dir = new File(MyApplication.getInstance().getFilesDir(), "images");
        // The exists check means mkdirs runs only while the folder is missing.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

}
