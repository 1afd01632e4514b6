package com.caltaro.santavoice;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class UriHelper {

	/**
	 * A file: URI gives its path, a content: URI the DATA column of its media entry; anything
	 * else, or a content URI with no such entry, gives null.
	 */
	public static String getPathFromUri(Context context, Uri uri) {
		// Only file: and content: URIs give a path; any other scheme falls through and gives null.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		if ("content".equals(uri.getScheme())) {
			// The projection holds only DATA, so column 0 read below is that column.
			Cursor cursor = context.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
			if (cursor != null) {
				// An empty result leaves path null.
				if (cursor.moveToFirst()) {
					path = cursor.getString(0);
				}
				cursor.close();
			}
		}
		return path;
	}

	public static Uri getUriForFile(Context context, File file) {
		return Uri.fromFile(file);
	}

	public static Bitmap decodeScaledBitmap(Resources resources, int resId, int width, int height) {
		Bitmap bitmap = BitmapFactory.decodeResource(resources, resId);
		// Width and height must both be above zero; the true argument asks for filtered scaling.
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
