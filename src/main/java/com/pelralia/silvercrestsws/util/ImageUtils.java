/*
 * Static bitmap helpers. Loading falls back from a stored file to a built-in drawable. The two
 * transforms draw the source into a new ARGB_8888 bitmap of the same size and leave the input
 * unchanged.
 */
package com.pelralia.silvercrestsws.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.pelralia.silvercrestsws.R;
import com.pelralia.silvercrestsws.storage.FileStorage;

import java.io.File;

/**
 * Device icons: loading by image name, rounded corners and grey.
 */
public class ImageUtils {

	/** The built-in icons, named "0.png".."6.png" by the image picker. */
	private static final int[] COLOR_ICONS = {
		R.drawable.color_icon_0, R.drawable.color_icon_1, R.drawable.color_icon_2, R.drawable.color_icon_3,
		R.drawable.color_icon_4, R.drawable.color_icon_5, R.drawable.color_icon_6
	};

	/**
	 * The icon stored as imageName in the image folder. When there is no such file, "N.png" gives
	 * the built-in icon N and any other name (null too) the first one, so the result is never null.
	 */
	public static Bitmap loadBitmap(Context context, String imageName) {
		Bitmap bmp = null;
		if (imageName != null && imageName.length() > 0) {
			File file = new File(new FileStorage().getImageDir(), imageName);
			// A file that exists but cannot be decoded leaves bmp null, so it also falls back.
			if (file.exists()) {
				bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
			}
		}
		if (bmp == null) {
			int index = 0;
			if (imageName != null && imageName.matches("[0-6]\\.png")) {
				// '3' - '0' is 3, so "3.png" picks color_icon_3; "7.png" fails the pattern and
				// gets index 0.
				index = imageName.charAt(0) - '0';
			}
			bmp = BitmapFactory.decodeResource(context.getResources(), COLOR_ICONS[index]);
		}
		return bmp;
	}

	/** A copy of bitmap with its corners rounded to the given radius in pixels. */
	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// Clears the new bitmap to fully transparent.
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
		// SRC_IN keeps source pixels only where the rounded rectangle was drawn, so the corners
		// stay transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/** A grey copy of bitmap (saturation 0). */
	public static Bitmap toGray(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		ColorMatrix matrix = new ColorMatrix();
		// Zero saturation maps each colour to its luminance and keeps alpha.
		matrix.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}

}
