package com.zenvetec.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class Utils {
	// true while the app is in use; cleared when it leaves the foreground (see BaseActivity)
	public static boolean isActive = false;

	// whether this app's process is the one in the foreground
	public static boolean isForeground(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo p : processes) {
				if (context.getPackageName().equals(p.processName))
					return p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		return false;
	}

	public static String getString(Context context, int id) {
		return context.getResources().getString(id);
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	// lower-case hex MD5 of the string's UTF-8 bytes
	public static String getMD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					str.getBytes(Charset.forName("UTF-8")));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// reads the whole stream, size being the expected length, and closes it
	public static byte[] InputStreamTOByte(InputStream in, int size) throws IOException {
		try {
			byte[] data = new byte[size];
			int read = 0, n;
			while (read < size && (n = in.read(data, read, size - read)) != -1)
				read += n;
			return data;
		} finally {
			in.close();
		}
	}

	public static int getFileSizeByPath(String path) {
		return (int) new File(path).length();
	}

	// a thumbnail of about 200 pixels a side, decoded from plain JPEG bytes
	public static Bitmap getConpressedBitmapFromByteArray(byte[] data) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		options.inSampleSize = calculateInSampleSize(options, 200, 200);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	// "a.jpg" gives "a_<milliseconds>.jpg"
	public static String addTimeStamp(String name) {
		int dot = name.lastIndexOf('.');
		if (dot < 0)
			dot = name.length();
		return name.substring(0, dot) + "_" + System.currentTimeMillis()
				+ name.substring(dot);
	}

	// for a grid cell, which crops the picture: both sides stay at least the requested size
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		return sampleSize(options, reqWidth, reqHeight, true);
	}

	// for the browser, which fits the whole picture in the view: one side stays at least the view's
	public static int calculateInSampleSizeForBrowse(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		return sampleSize(options, reqWidth, reqHeight, false);
	}

	// the largest power of two that keeps both sides, or one, at least the requested size; 1 for a
	// view not yet measured
	private static int sampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight,
			boolean bothSides) {
		int inSampleSize = 1;
		if (reqWidth <= 0 || reqHeight <= 0)
			return inSampleSize;
		while (true) {
			boolean wide = options.outWidth / (inSampleSize * 2) >= reqWidth;
			boolean high = options.outHeight / (inSampleSize * 2) >= reqHeight;
			if (bothSides ? !(wide && high) : !(wide || high))
				return inSampleSize;
			inSampleSize *= 2;
		}
	}

	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}
}
