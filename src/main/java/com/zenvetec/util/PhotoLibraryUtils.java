package com.zenvetec.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class PhotoLibraryUtils {

	// the file behind a picked image: a file: Uri's path, or a content: Uri's MediaStore DATA
	public static String getPath(Context context, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme()))
			return uri.getPath();
		String path = null;
		Cursor c = context.getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (c != null) {
			if (c.moveToFirst())
				path = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			c.close();
		}
		return path;
	}
}
