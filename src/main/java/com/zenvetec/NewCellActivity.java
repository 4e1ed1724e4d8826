/*
 * Screen for composing a new cell from a mood text, up to 9 photos and an optional address from
 * the location client, which Done stores through DBManager with a timestamp. Camera shots come
 * back through onActivityResult, while library picks are encrypted off the main thread by
 * PickFromLibraryTask and then appended to the same two lists the grid adapter displays.
 * Unfinished input is parked in IApplication during onStop and reloaded by onCreate while
 * hasUnsavedData is set; Done clears that flag so a saved cell is not restored. Location updates
 * are stopped in onStop and restarted in onRestart.
 */
package com.zenvetec;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.zenvetec.adapter.CreateGridViewAdapter;
import com.zenvetec.async.DeleteFileTask;
import com.zenvetec.camera.IncellCameraActivity;
import com.zenvetec.db.Cell;
import com.zenvetec.db.DBManager;
import com.zenvetec.security.AESCipher;
import com.zenvetec.util.IApplication;
import com.zenvetec.util.PhotoLibraryUtils;
import com.zenvetec.util.Utils;
import com.teltalix.incell.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NewCellActivity extends BaseActivity implements View.OnClickListener {
	Button moodBtn;
	EditText moodEdt;
	TextView locationText, imgNumText;
	FloatingActionButton photoBtn, photoLibBtn;
	ImageView locationBtn;
	RelativeLayout backBtn, doneBtn;
	GridView gridView;
	private CreateGridViewAdapter gridAdapter;
	private DBManager dbm; // for database
	/**
	 * Photo file paths; this class always appends to photos and thumbnails together, so index i of
	 * one matches index i of the other.
	 */
	List<String> photos;
	List<Bitmap> thumbnails;
	/**
	 * isLocationEnable gates the listener, and isLocationGot decides whether Done stores the
	 * address text at all.
	 */
	boolean isLocationEnable = true, isLocationGot = false;
	IApplication app;
	ProgressDialog mProgressDialog;

	// location
	public LocationClient mLocationClient = null;
	public BDLocationListener myListener = new MyLocationListener();

	/**
	 * With a 500 ms scan span this callback repeats, overwriting locationText each time while
	 * location is enabled.
	 */
	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (isLocationEnable == false)
				return;
			String address = location.getAddrStr();
			locationText.setText(address);
			isLocationGot = true;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_cell);
		dbm = new DBManager(this);
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(Utils.getString(this, R.string.encrypting));
		initView();
		app = (IApplication) getApplication();
		// Restoring reuses the list objects kept in the application, so edits made here also
		// change the parked copies; a fresh start sets the flag at once, so onStop parks input
		// even if nothing was entered.
		if (app.hasUnsavedData) {
			photos = app.photos;
			thumbnails = app.thumbnails;
			moodEdt.setVisibility(app.moodVisibility);
			moodEdt.setText(app.mood);
		} else {
			app.hasUnsavedData = true;
			photos = new ArrayList<String>();
			thumbnails = new ArrayList<Bitmap>();
		}
		// Shown as "count/9", for example "3/9"; 9 is the same photo limit checked before opening
		// the camera or library.
		imgNumText.setText(String.valueOf(photos.size()) + "/"
				+ 9);
		gridAdapter = new CreateGridViewAdapter(this, imgNumText, photos,
				thumbnails);
		gridView.setAdapter(gridAdapter);

		// for location by baidu sdk
		mLocationClient = new LocationClient(getApplicationContext()); // 声明LocationClient类
		mLocationClient.registerLocationListener(myListener); // 注册监听函数
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
		option.setCoorType("bd09ll");// 返回的定位结果是百度经纬度
		option.setScanSpan(500);// 设置发起定位请求的间隔时间为500ms
		option.setIsNeedAddress(true);// 返回的定位结果包含地址信息
		mLocationClient.setLocOption(option);
		// Once started, the client calls myListener until onStop stops it.
		mLocationClient.start();

	}

	public void initView() {
		moodBtn = (Button) findViewById(R.id.mood_btn);
		moodEdt = (EditText) findViewById(R.id.mood_edit);
		locationText = (TextView) findViewById(R.id.location_text);
		locationBtn = (ImageView) findViewById(R.id.location_btn);
		imgNumText = (TextView) findViewById(R.id.image_num);
		photoBtn = (FloatingActionButton) findViewById(R.id.photo_btn);
		photoLibBtn = (FloatingActionButton) findViewById(R.id.photo_lib_btn);
		gridView = (GridView) findViewById(R.id.gridview);
		backBtn = (RelativeLayout) findViewById(R.id.back);
		doneBtn = (RelativeLayout) findViewById(R.id.done);
		locationBtn
				.setImageDrawable(getResources().getDrawable(R.drawable.location_yes));
		moodBtn.setOnClickListener(this);
		locationBtn.setOnClickListener(this);
		photoBtn.setOnClickListener(this);
		photoLibBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		doneBtn.setOnClickListener(this);
	}

	// Keep the unsaved input in the application so it can be restored later
	@Override
	public void onStop() {
		mLocationClient.stop();
		// Skipped after Done, which clears hasUnsavedData before onStop runs, so a saved cell is
		// not written back into the application.
		if (app.hasUnsavedData) {
			app.photos = photos;
			app.thumbnails = thumbnails;
			app.mood = moodEdt.getText().toString();
			app.moodVisibility = moodEdt.getVisibility();
		}
		super.onStop();
	}

	// Location updates stopped in onStop start again when the screen comes back.
	@Override
	protected void onRestart() {
		super.onRestart();
		mLocationClient.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.done:
			Cell t = new Cell();
			String phos = "";
			// Each path is prefixed with "##": paths a and b give "##a##b", and this leading
			// separator is why ShowCellActivity skips the first split element.
			for (int i = 0; i < photos.size(); i++) {
				phos = phos + "##" + photos.get(i);
			}
			t.mood = moodEdt.getText().toString();
			t.photos = phos;
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
					Locale.CHINA);
			t.time = df.format(new Date());
			// Without a received address the cell's location is left unset, so a "locating" text
			// or a cleared field is never stored.
			if (isLocationGot)
				t.location = (String) locationText.getText();
			dbm.addCell(t);
			// Result code 2001 lets the calling activity know a cell was added.
			this.setResult(2001);
			this.finish();
			// Clearing here, on the same click as finish, is what keeps onStop from parking the
			// saved input again.
			app.hasUnsavedData = false;
			app.clearUnsavedData();
			break;
		case R.id.back:
			finish();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
				overridePendingTransition(R.anim.slide_bottom_in,
						R.anim.slide_bottom_out);
			break;
		case R.id.location_btn:
			// Turning location back on requests a fix at once; turning it off also clears the text
			// and isLocationGot so Done stores no location.
			if (isLocationEnable == false) {
				locationBtn.setImageDrawable(getResources().getDrawable(
						R.drawable.location_yes));
				isLocationEnable = true;
				getLocation();
			} else {
				locationBtn.setImageDrawable(getResources().getDrawable(
						R.drawable.location_no));
				isLocationEnable = false;
				isLocationGot = false;
				locationText.setText("");
			}
			break;
		case R.id.mood_btn:
			if (moodEdt.getVisibility() == View.VISIBLE) {
				moodEdt.setVisibility(View.GONE);
			} else {
				moodEdt.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.photo_btn:
			// Request code 1002 is matched in onActivityResult together with result code 2002.
			if (photos.size() < 9) {
				Intent intent = new Intent(this, IncellCameraActivity.class);
				startActivityForResult(intent, 1002);
			} else {
				showReachCeilingSnackBar(v);
			}
			break;
		case R.id.photo_lib_btn:
			if (photos.size() < 9) {
				// Only JPEG content can be chosen; request code 1005 routes the result to
				// PickFromLibraryTask.
				Intent choosePic = new Intent(Intent.ACTION_GET_CONTENT);
				choosePic.addCategory(Intent.CATEGORY_OPENABLE);
				choosePic.setType("image/jpeg");
				startActivityForResult(choosePic,
						1005);
			} else {
				showReachCeilingSnackBar(v);
			}
			break;
		}
	}

	/**
	 * Reads the picked file, encrypts its bytes with AESCipher using the stored security password,
	 * writes the cipher text under the images directory and returns a compressed thumbnail built
	 * from the plain bytes.
	 */
	private class PickFromLibraryTask extends
			AsyncTask<Void, Void, Bitmap> {

		SharedPreferences sp;
		Context context;
		String path;
        String encryptFilePath;

		public PickFromLibraryTask(String path, Context context) {
			this.context = context;
			this.path = path;
			// The password is read from the private "data" preferences.
			sp = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog.show();
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap result = null;
			try {
				String securityPassword = sp.getString("securityPassword", null);
				// With no password stored nothing is read or written, and the null result makes
				// onPostExecute show the not-saved toast.
				if (securityPassword == null)
					return null;
				byte[] keyData = securityPassword.getBytes();

				InputStream in = new FileInputStream(path);
				byte[] fileBuffer = Utils.InputStreamTOByte(in,
						Utils.getFileSizeByPath(path));
                //encrypt
				byte[] encryptedData = AESCipher.encrypt(keyData, fileBuffer);
                //create thumbnail
				result = Utils.getConpressedBitmapFromByteArray(fileBuffer);

				String albumDirStr = "mnt/sdcard/incell/images/";
				File dir = new File(albumDirStr);
				if (!dir.exists()) {
					dir.mkdirs();
				}

				// For a path like "/x/y/IMG.jpg" the text after the last '/' is "IMG.jpg", which
				// gets a timestamp from Utils.addTimeStamp and the "incell_" prefix.
				encryptFilePath = albumDirStr + "incell_"
						+ Utils.addTimeStamp(path.substring(path
								.lastIndexOf('/') + 1));
				File f = new File(encryptFilePath);
				if (!f.exists()) {
					try {
						f.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// Opening the stream truncates any existing file at this path before the encrypted
				// bytes are written.
				FileOutputStream outputStream = new FileOutputStream(f);
				try {
					outputStream.write(encryptedData);
				} finally {
					outputStream.close();
				}
				// encryptFilePath is kept in a field because onPostExecute needs it on the main
				// thread to record the encrypted copy.
				return result;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Reached only after an exception: null tells onPostExecute that nothing was saved.
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			mProgressDialog.dismiss();
			// Nothing was saved, so nothing is added and the original is not offered for deletion.
			if (result == null) {
				Toast.makeText(context, Utils.getString(context, R.string.photo_not_saved),
						Toast.LENGTH_SHORT).show();
				return;
			}
			// Appended in the same order as the camera branch so thumbnails and paths stay aligned
			// for the adapter.
			thumbnails.add(result);
			photos.add(encryptFilePath);
			imgNumText.setText(String.valueOf(photos.size()) + "/"
					+ 9);
			gridAdapter.notifyDataSetChanged();
			// The dialog cannot be dismissed by back or outside taps, so the user must choose
			// whether the unencrypted original at path is deleted.
			new AlertDialog.Builder(context)
					.setMessage(
							Utils.getString(context,
									R.string.delete_public_tip))
					.setNegativeButton(
							Utils.getString(context,
									R.string.cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(
							Utils.getString(context,
									R.string.confirm),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
                                    List<String> list = new ArrayList<String>();
                                    list.add(path);
									DeleteFileTask deleteTask = new DeleteFileTask(
											list, null, context, null);
									// Deletion of the original runs on the application's shared
									// deleteExecutor instead of the default serial executor.
									deleteTask.executeOnExecutor(app.deleteExecutor);
								}
							}).setCancelable(false).show();

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent result) {
		super.onActivityResult(requestCode, resultCode, result);
		// The camera screen hands the thumbnail over through app.thumbnail, which is cleared once
		// taken so the bitmap is not held there.
		if (1002 == requestCode
				&& 2002 == resultCode) {
			thumbnails.add(app.thumbnail);
			app.thumbnail = null;
			String filePath = result.getStringExtra("path");
			photos.add(filePath);
			imgNumText.setText(String.valueOf(photos.size()) + "/"
					+ 9);
			gridAdapter.notifyDataSetChanged();
		} else if (1005 == requestCode) {
			if (result == null || result.getData() == null)
				return;
			Uri selectedImage = result.getData();
			String path = PhotoLibraryUtils.getPath(this, selectedImage);
			PickFromLibraryTask task = new PickFromLibraryTask(path,
						this);
            task.execute();
		}
	}

	/**
	 * Shows the locating text, then asks for a fresh fix only if the client exists and is running;
	 * otherwise it just logs.
	 */
	public void getLocation() {
		locationText.setText(Utils.getString(this, R.string.locating));
		if (null != mLocationClient && mLocationClient.isStarted()) {
			mLocationClient.requestLocation();
		} else
			Log.d("LocSDK5", "locClient is null or not started");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the photo path list under the key "photos".
		outState.putStringArrayList("photos", (ArrayList<String>) photos);
	}

	/**
	 * Same as the back button: the screen finishes with the slide-down animation and super is not
	 * called.
	 */
	public void onBackPressed() {
		finish();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
			overridePendingTransition(R.anim.slide_bottom_in,
					R.anim.slide_bottom_out);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Shows the photo-limit message in white; the green "got it" action has an empty listener, so
	 * tapping it only closes the bar.
	 */
	public void showReachCeilingSnackBar(View v) {
		SpannableString spanText = new SpannableString(Utils.getString(this, R.string.photo_reach_ceiling));
		spanText.setSpan(new ForegroundColorSpan(Color.WHITE), 0,
				spanText.length(),
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		SpannableString gotItText = new SpannableString(
				Utils.getString(this, R.string.got_it));
		Snackbar.make(v, spanText, Snackbar.LENGTH_LONG)
				.setActionTextColor(Color.GREEN)
				.setAction(gotItText, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
					}
				}).show();
	}
}
