package com.zenvetec.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.zenvetec.util.Utils;
import com.teltalix.incell.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Talks to the app's server, whose address is the string resource server_url: POST /feedback
 * takes a feedback text, GET /version answers the newest version name.
 */
public class HttpPost {

	private static HttpURLConnection open(Context context, String path) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(Utils.getString(context,
				R.string.server_url) + path).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		return conn;
	}

	// when the server took the text, thanks the user and closes the feedback screen
	public static void postFeedback(final Context context, final String text) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					HttpURLConnection conn = open(context, "/feedback");
					conn.setDoOutput(true);
					OutputStream out = conn.getOutputStream();
					out.write(text.getBytes("UTF-8"));
					out.close();
					return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean sent) {
				if (sent) {
					Toast.makeText(context, Utils.getString(context, R.string.feedback_sent),
							Toast.LENGTH_SHORT).show();
					((Activity) context).finish();
				} else {
					Toast.makeText(context, Utils.getString(context, R.string.feedback_failed),
							Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}

	// shows redDot when the server has a newer version; manual checks also say so, or that this is
	// the newest, or that the server gave no answer
	public static void checkVersion(final Context context, final View redDot, final boolean manual) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					HttpURLConnection conn = open(context, "/version");
					InputStream in = conn.getInputStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] buffer = new byte[256];
					for (int n; (n = in.read(buffer)) != -1;)
						body.write(buffer, 0, n);
					in.close();
					return isNewer(body.toString("UTF-8").trim(), Utils.getVersionName(context));
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(Boolean newer) {
				if (newer == null) {
					if (manual)
						Toast.makeText(context, Utils.getString(context,
								R.string.version_check_failed), Toast.LENGTH_SHORT).show();
				} else if (newer) {
					redDot.setVisibility(View.VISIBLE);
					if (manual)
						new AlertDialog.Builder(context)
								.setMessage(Utils.getString(context, R.string.new_version))
								.setPositiveButton(Utils.getString(context, R.string.confirm), null)
								.show();
				} else {
					redDot.setVisibility(View.GONE);
					if (manual)
						Toast.makeText(context, Utils.getString(context,
								R.string.newest_version), Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}

	// compares dot-separated numbers: "1.10" is newer than "1.9", "1.0.1" than "1.0"
	private static boolean isNewer(String version, String current) {
		String[] a = version.split("\\."), b = current.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? Integer.parseInt(a[i]) : 0;
			int y = i < b.length ? Integer.parseInt(b[i]) : 0;
			if (x != y)
				return x > y;
		}
		return false;
	}
}
