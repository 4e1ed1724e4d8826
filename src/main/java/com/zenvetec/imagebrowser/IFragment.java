/*
 * Shows one encrypted image on a black background as a single pager page. The image path and page
 * position travel in the fragment arguments, and decoded bitmaps go into the application's browse
 * LruCache under Utils.getMD5 of the path. Each onResume runs setBitmap, which shows the cached
 * bitmap or starts LoadBitmapTask. The task reads the file, decrypts it with AESCipher, decodes it
 * downsampled for the view and caches it.
 */
package com.zenvetec.imagebrowser;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenvetec.security.AESCipher;
import com.zenvetec.util.IApplication;
import com.zenvetec.util.Utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class IFragment extends Fragment  {

	/**
	 * Non-null while a tap's delayed finish is pending, and still set after that finish has run.
	 */
	private Timer clickTimer;
	public BrowserImageView img;
	LruCache<String, Bitmap> cache;
	SharedPreferences sp;
	private String path;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fragment the system rebuilt with the no-arg constructor gets its page back from its
		// arguments, and the cache from the application.
		path = getArguments().getString("path");
		pos = getArguments().getInt("pos");
		cache = ((IApplication) getActivity().getApplication()).getBrowseCache();
	}

	public IFragment(){
		
	}
	/**
	 * onCreate reads path and pos back from this bundle for every instance and replaces the cache
	 * given here with the application's browse cache.
	 */
	public IFragment(String path,int pos,LruCache<String, Bitmap> cache) {
		this.path = path;
		this.pos = pos;
		this.cache = cache;
		Bundle args = new Bundle();
		args.putString("path", path);
		args.putInt("pos", pos);
		setArguments(args);
	}

	/**
	 * Used only in log messages.
	 */
	private int pos;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.v("browser", pos + " onCreateview");
		// The same "data" preferences file the security screens write; LoadBitmapTask reads
		// securityPassword from it.
		sp = getActivity().getSharedPreferences("data", Context.MODE_PRIVATE);
		RelativeLayout relativeLayout = new RelativeLayout(this.getActivity());
		relativeLayout.setBackgroundColor(getResources().getColor(
				android.R.color.black));
		BrowserImageView bimg = new BrowserImageView(this.getActivity());
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		bimg.setScaleType(ImageView.ScaleType.MATRIX);
		bimg.setClickable(true);
		relativeLayout.addView(bimg, lp);
		img = bimg;
		// a single tap closes the browser after a short delay, a second tap within it cancels
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickTimer == null) {
					clickTimer = new Timer();
					TimerTask task = new TimerTask() {
						@Override
						public void run() {
							getActivity().finish();
						}
					};
					clickTimer.schedule(task, 200L);
				} else {
					// Cancelling drops the pending finish, and the null lets a later tap start a
					// new delay.
					clickTimer.cancel();
					clickTimer = null;
				}
			}
		});
		return relativeLayout;
	}

	@Override
	public void onDestroy() {
		Log.v("browser", pos + " onDestroy");
		super.onDestroy();

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		Log.v("browser", pos + " onResume");
		super.onResume();
		setBitmap();
	}

	@Override
	public void onStop() {
		Log.v("browser", pos + " onStop");
		super.onStop();
	}

	public void setBitmap() {
		// A cache hit is shown at once; on a miss the bitmap appears when the task finishes.
		Bitmap bitmap = getBitmapFromMemCache(Utils.getMD5(path));
		if (bitmap == null) {
			LoadBitmapTask task = new LoadBitmapTask();
			task.execute();
		}else{
			// BitmapSize is an inner class of BrowserImageView, so it is created through the img
			// instance.
			BrowserImageView.BitmapSize bs = img.new BitmapSize(bitmap.getWidth(), bitmap.getHeight());
			img.setBitmapSize(bs);
			img.setImageBitmap(bitmap);
		}
	}

	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		cache.put(key, bitmap);
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return cache.get(key);
	}

	class LoadBitmapTask extends AsyncTask<Void, Void, Bitmap> {
		
		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap = null;
			try {
				String pass = sp.getString("securityPassword", null);
				// With no security password stored the file is never opened and the result is
				// null.
				if(pass==null){
					return bitmap;
				}
				// The key is the bytes of the stored value, which SetSecurityPassActivity saves as
				// Utils.getMD5 of the password rather than the password itself.
				byte[] key = pass.getBytes();
				FileInputStream fin = new FileInputStream(path);
				byte[] encryptData = Utils.InputStreamTOByte(fin,
						Utils.getFileSizeByPath(path));
				byte[] decryptData = AESCipher.decrypt(key, encryptData);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// This first decode only fills options with the image's width and height, which
				// calculateInSampleSizeForBrowse compares with the view's measured size.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(decryptData, 0, decryptData.length, options);
				// RGB_565 uses 2 bytes per pixel instead of 4, so a 1000 by 1000 image needs about
				// 2 MB rather than 4 MB.
				options.inPreferredConfig = Bitmap.Config.RGB_565;//压缩图片的色彩
				options.inJustDecodeBounds = false;
				options.inSampleSize = Utils
						.calculateInSampleSizeForBrowse(options,
								img.getMeasuredWidth(), img.getMeasuredHeight());
				Log.v("IFragment", "insamplesize " + options.inSampleSize);
				Bitmap image = null;
				try {
					image = BitmapFactory.decodeByteArray(decryptData, 0, decryptData.length, options);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
				bitmap = image;
				addBitmapToMemoryCache(Utils.getMD5(path), image);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return bitmap;
			} catch (IOException e) {
				e.printStackTrace();
				return bitmap;
			} catch (Exception e) {
				e.printStackTrace();
				return bitmap;
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// A null result leaves the view without an image.
			if(result!=null){
				super.onPostExecute(result);
				BrowserImageView.BitmapSize bs = img.new BitmapSize(result.getWidth(), result.getHeight());
				img.setBitmapSize(bs);
				img.setImageBitmap(result);
			}
		}
	}
}
