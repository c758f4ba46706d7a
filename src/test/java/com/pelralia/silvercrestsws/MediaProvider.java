/*
 * Handles the scan-file call by giving each file path a content URI whose id is that path's index
 * in a list, then opens that same file when the URI is opened. The other provider operations store
 * nothing.
 */
package com.pelralia.silvercrestsws;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The system's media provider, as far as this host lacks it: for apps below API 30 Android hands a camera's file://
 * target to it to scan into a content URI, through which the camera then writes the photo.
 */
public class MediaProvider extends ContentProvider {
    /**
     * An id is a list index: the first scanned file gets 0, and scanning the same path twice adds
     * a second entry with a new id.
     */
    final List<File> files = new ArrayList<>();

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) return null;
        files.add(new File(arg));
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.size() - 1));
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The id from the URI picks the file back out of the list, so only URIs this provider
        // handed out can be opened.
        return ParcelFileDescriptor.open(files.get((int) ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    /**
     * Every URI reports the JPEG type, whatever it points to.
     */
    @Override public String getType(Uri uri) { return "image/jpeg"; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
