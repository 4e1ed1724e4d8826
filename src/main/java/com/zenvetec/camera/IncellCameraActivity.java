/*
 * Runs a full-screen landscape camera that takes one photo, encrypts it with the stored
 * "securityPassword" through AESCipher and saves it under incell/images. It then finishes and
 * returns the file's path. The surface callback opens the camera once the preview surface exists,
 * and setCameraAndDisplay sizes the picture, preview and view. switchCamera and changeFlashState
 * copy their choice into the IApplication object, so the next launch starts with it. Saving runs
 * on a worker thread that reports to SnapHandler on the main thread, while an orientation listener
 * keeps the buttons upright and the JPEG rotation current.
 */
package com.zenvetec.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zenvetec.security.AESCipher;
import com.zenvetec.util.IApplication;
import com.zenvetec.util.Utils;
import com.teltalix.incell.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

/**
 * @category customizing camera
 *
 */
public class IncellCameraActivity extends Activity {
	Camera camera;
	SurfaceView surfaceView;
	Button snap;
	/**
	 * Set by the first snap tap and cleared only by a FAIL message, so taps during a capture are
	 * ignored.
	 */
	boolean hasSnapped = false;
	
	Button switchBtn;
	Button flashBtn; 
	IOrientationEventListener iOriListener;
	View zoomLine;
	
	SharedPreferences sp;
	IApplication app;
	
	int camera_id;
	/**
	 * Index into flashDrawableId and flashStates, both ordered OFF, ON, AUTO to match the
	 * CameraUtils constants.
	 */
	int flashState=CameraUtils.FLASH_STATE_AUTO;
	int[] flashDrawableId=new int[]{R.drawable.ic_flash_off,
			R.drawable.ic_flash_on,R.drawable.ic_flash_auto};
	String[] flashStates=new String[]{Camera.Parameters.FLASH_MODE_OFF,
			Camera.Parameters.FLASH_MODE_ON,Camera.Parameters.FLASH_MODE_AUTO};
	int lastRotation=0;
	
	final String TAG = "IncellCameraActivity";
	final int SUCCESS = 233;
	final int FAIL = 234;
	/**
	 * Built during construction on the main thread, so its messages run there and may touch views
	 * and call finish.
	 */
	SnapHandler handler = new SnapHandler();
	
	/**
	 * Toggles between back and front camera and reopens the last camera index with that facing.
	 * Front cameras hide the flash button; returning to the back camera animates both buttons to
	 * -lastRotation, the sign the listener uses for back cameras.
	 */
	public void switchCamera(){
		if(camera_direction==Camera.CameraInfo.CAMERA_FACING_BACK){ //turn rear Camera to front Camera
			camera_direction=Camera.CameraInfo.CAMERA_FACING_FRONT;
			flashBtn.setVisibility(View.GONE);
			flashBtn.clearAnimation();
		}else{ //turn front Camera to rear Camera
			camera_direction=Camera.CameraInfo.CAMERA_FACING_BACK;
			flashBtn.setVisibility(View.VISIBLE);
			RotateAnimation animation =new RotateAnimation(0f, -lastRotation,  Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
			animation.setDuration(100);
			animation.setFillAfter(true);
			switchBtn.startAnimation(animation);
			flashBtn.startAnimation(animation);
		}
		int numberOfCameras=Camera.getNumberOfCameras();
		Camera.CameraInfo info=new Camera.CameraInfo();
		boolean success=false;
		for(int i=0;i<numberOfCameras;i++){
			Camera.getCameraInfo(i, info);
			if(info.facing==camera_direction){
				camera_id=i;
				success=true;
			}
		}
		// With no camera of the new facing, only a toast is shown and the open camera is left
		// untouched.
		if(!success){
			Toast.makeText(this, Utils.getString(this, R.string.switch_camera_fail), Toast.LENGTH_SHORT).show();
		}else{
			// The current device is stopped and released before another is opened.
			if(camera!=null){
				camera.stopPreview();
				camera.release();
				camera = null;
			}
			try{
				camera=Camera.open(camera_id);
				camera.setPreviewDisplay(surfaceView.getHolder());
				camera.startPreview();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			app.camera_direction = camera_direction;
			// Reapplies sizes and flash mode for the new device; if opening failed, camera is null
			// and this call finishes the activity.
			setCameraAndDisplay(surfaceView.getWidth(), surfaceView.getHeight());
		}
		
	}
	int camera_direction=Camera.CameraInfo.CAMERA_FACING_BACK;
	/**
	 * Cycles OFF to ON to AUTO to OFF, applying the mode to an open camera and swapping the icon;
	 * without a camera the state is still kept and applied later by setCameraAndDisplay.
	 */
	public void changeFlashState(){
		if(flashState==CameraUtils.FLASH_STATE_OFF){
			if(camera!=null){
				Camera.Parameters parameters=camera.getParameters();
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
				camera.setParameters(parameters);
			}
			flashState=CameraUtils.FLASH_STATE_ON;
			flashBtn.setBackgroundResource(R.drawable.ic_flash_on);
		}else if(CameraUtils.FLASH_STATE_ON==flashState){
			if(camera!=null){
				Camera.Parameters parameters=camera.getParameters();
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
				camera.setParameters(parameters);
			}
			flashState=CameraUtils.FLASH_STATE_AUTO;
			flashBtn.setBackgroundResource(R.drawable.ic_flash_auto);
		}else{
			if(camera!=null){
				Camera.Parameters parameters=camera.getParameters();
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				camera.setParameters(parameters);
			}
			flashState=CameraUtils.FLASH_STATE_OFF;
			flashBtn.setBackgroundResource(R.drawable.ic_flash_off);
		}
		app.flashState = flashState;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.activity_incell_camera);
		surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		
		switchBtn=(Button) findViewById(R.id.switch_btn);
		flashBtn=(Button) findViewById(R.id.flash_btn);
		zoomLine=findViewById(R.id.zoom_line);
		switchBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				switchCamera();
			}
		});
		flashBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				changeFlashState();
			}
			
		});
		sp = this.getSharedPreferences("data",
				Context.MODE_PRIVATE);
		app=(IApplication) getApplication();
		// Restores the facing and flash state saved in IApplication by an earlier run.
		camera_direction = app.camera_direction;
		flashState = app.flashState;
		flashBtn.setBackgroundResource(flashDrawableId[flashState]);
		if(Camera.CameraInfo.CAMERA_FACING_FRONT==camera_direction)
			flashBtn.setVisibility(View.GONE);
		snap = (Button) findViewById(R.id.snap);
		snap.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!hasSnapped){
					Log.v(TAG, "snap clicked");
					hasSnapped = true;
					// Rotation updates stop so the JPEG rotation cannot change mid-capture;
					// SnapHandler re-enables them on failure.
					iOriListener.disable();
					camera.takePicture(null, null, new Camera.PictureCallback() {
							
							public void onPictureTaken(final byte[] data, Camera camera) {
								// Encryption and file writing run on a new thread so the callback
								// returns at once; the outcome reaches SnapHandler as a message.
								Thread thread= new Thread(new Runnable(){
	
									public void run() {
										String securityPassword=sp.getString("securityPassword", null);
										if(securityPassword==null){
										Log.v(TAG, "fail to get key");
										}else{
											byte[] key_byte = securityPassword.getBytes();
											try{
												Log.v(TAG, "begin to encrypt data");
												byte[] encryptedData=AESCipher.encrypt(key_byte, data);
												Log.v(TAG, "begin to create dir");
												File f=new File("mnt/sdcard/incell/images/");
												if(!f.exists()){
													f.mkdirs();
												}
												// The name is "incell_" plus a yyyyMMdd_HHmmss
												// timestamp plus ".jpg"; ReleaseFileTask strips that
												// prefix when releasing the file.
												String name="incell_"+DateFormat.format("yyyyMMdd_HHmmss",Calendar.getInstance()) + ".jpg";
												f=new File("mnt/sdcard/incell/images/" +name);
												if(!f.exists()){
													try {
														f.createNewFile();
													} catch (IOException e) {
														e.printStackTrace();
													}
												}
												FileOutputStream fos=new FileOutputStream(f);
												try{
													fos.write(encryptedData);
												}finally{
													fos.close();
												}
												
												// The thumbnail is built from the unencrypted JPEG
												// bytes and passed through the shared IApplication
												// object, not the message.
												Bitmap b=Utils.getConpressedBitmapFromByteArray(data);
												Message msg = Message.obtain();
												app.thumbnail = b;
												Bundle bundle = new Bundle();
												bundle.putString("path", "mnt/sdcard/incell/images/" + name);
												msg.setData(bundle);
												msg.what = SUCCESS;
												handler.sendMessage(msg);
												return;
											}catch (Exception e) {
												e.printStackTrace();
											}
										}
										// nothing was saved, so the handler lets the user snap again
										handler.sendEmptyMessage(FAIL);
									}
								});
								Log.v(TAG, "start thread");
								thread.start();
							}
	
						});
				}
			}
		});
		surfaceView.setOnTouchListener(new ZoomTouchListener());
		surfaceView.getHolder().setKeepScreenOn(true);
		SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {

			public void surfaceCreated(SurfaceHolder holder) {
				//初始化时确定camera_id
				Camera.CameraInfo info=new Camera.CameraInfo();
				int numberOfCameras=Camera.getNumberOfCameras();
				// When several cameras share the facing, the last index wins.
				for(int i=0;i<numberOfCameras;i++){
					Camera.getCameraInfo(i, info);
					if(info.facing==camera_direction){
						camera_id=i;
					}
				}
				
				try {
					camera = Camera.open(camera_id);
					camera.setPreviewDisplay(holder);
					camera.startPreview();
					// If opening fails the error is only logged; camera can then be null, and the
					// following surfaceChanged call finishes the activity.
					iOriListener.enable();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}

			public void surfaceChanged(SurfaceHolder holder, int format, int width,
					int height) {
				setCameraAndDisplay(width, height);
			}

			public void surfaceDestroyed(SurfaceHolder holder) {
				if(camera != null) {
					camera.release();
					camera = null;
				}
			}
		};
		surfaceView.getHolder().addCallback(callback);
		iOriListener=new IOrientationEventListener(IncellCameraActivity.this);
	}
	protected void onDestroy() {
		super.onDestroy();
		iOriListener.disable();
	}
	/**
	 * Configures the open camera for a surface of width by height: flash from flashState, picture
	 * and preview sizes matching width/height, full JPEG quality, and continuous focus when
	 * supported. With no camera the activity finishes instead.
	 */
	public void setCameraAndDisplay(int width,int height){
		if(camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setFlashMode(flashStates[flashState]);
			List<Camera.Size> picSizeList = parameters.getSupportedPictureSizes();
			Camera.Size picSize;
			for(int i = 0; i < picSizeList.size(); i++) {
				Log.v(TAG, "picSizeList  "+i+": " + picSizeList.get(i).width + " * " + picSizeList.get(i).height);
			}
			float displayRatio = (float) width / height;
			float size_picture_ratio=1;
			picSize = CameraUtils.getProperSize(picSizeList, displayRatio,CameraUtils.GET_PICTURE);
			if(picSize != null) {
				Log.v(TAG, "picSize " + picSize.width + " * " +picSize.height);
				parameters.setPictureSize(picSize.width, picSize.height);
			} else {
				// Without a matching size the camera's current picture size is kept, so the ratio
				// below still has a size.
				picSize = parameters.getPictureSize();
			}
			List<Camera.Size> previewSizeList = parameters.getSupportedPreviewSizes();
			Camera.Size preSize = CameraUtils.getProperSize(previewSizeList, displayRatio,CameraUtils.GET_PREVIEW);
			if(preSize != null) {
				Log.v("TestCameraActivityTag", preSize.width+","+preSize.height);
				parameters.setPreviewSize(preSize.width, preSize.height);
			}

			size_picture_ratio=((float)picSize.width)/picSize.height;
			
			// The view gets the picture's ratio at full height so the preview is not stretched,
			// e.g. height 1080 with a 4:3 picture gives width 1440.
			surfaceView.setLayoutParams(new RelativeLayout.
					LayoutParams(
							(int)(height*size_picture_ratio),
							height));
			
			parameters.setJpegQuality(100);
			if(parameters.getSupportedFocusModes().contains("continuous-picture")) {
				parameters.setFocusMode("continuous-picture");
			}
			camera.cancelAutoFocus();
			camera.setDisplayOrientation(0); // set the preview orientation horizontally
			camera.setParameters(parameters);
		} else {
			finish();
		}
	}

	/**
	 * Drag zoom: each move toward smaller x raises zoom one step up to getMaxZoom, any other move
	 * lowers it one step to 0. zoomLine shows while a finger is down; without a camera or zoom
	 * support the event is not consumed.
	 */
	class ZoomTouchListener implements View.OnTouchListener{
		int curZoom = 0;
		Float lastX;
		public boolean onTouch(View v, MotionEvent event) {
			boolean result=false;
			if(camera != null) {
				Camera.Parameters params = camera.getParameters();
				if(params.isZoomSupported() == false)
					return result;
				switch(event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					lastX=event.getX();
					zoomLine.setVisibility(View.VISIBLE);
					break;
				case MotionEvent.ACTION_UP:
					zoomLine.setVisibility(View.GONE);
					break;
				case MotionEvent.ACTION_MOVE:
					float curX=event.getX();
					if(curX<lastX){
						params = camera.getParameters();
						// curZoom lives in the listener, not the camera, so it starts at 0 for
						// each activity.
						curZoom = curZoom < params.getMaxZoom() ? curZoom + 1 : params.getMaxZoom();
						params.setZoom(curZoom);
						camera.setParameters(params);
					}else{
						params = camera.getParameters();
						curZoom = curZoom > 0 ? curZoom - 1 : 0;
						params.setZoom(curZoom);
						camera.setParameters(params);
					}
					lastX=curX;
					break;
				}
				result=true;
			}
			return result;
		}	
	}
	
	/**
	 * Handles the worker's result on the main thread: SUCCESS returns the saved path under result
	 * code 2002 and closes; FAIL shows a toast and undoes the snap tap's changes so another photo
	 * can be taken.
	 */
	class SnapHandler extends Handler{
		public void handleMessage(Message msg) {
		super.handleMessage(msg);
			if(msg.what == SUCCESS){
				Intent i=new Intent();
				i.putExtra("path", msg.getData().getString("path"));
				setResult(2002, i);
				finish();
			}else if(msg.what == FAIL){
				Toast.makeText(IncellCameraActivity.this, Utils.getString(IncellCameraActivity.this, R.string.photo_not_saved), Toast.LENGTH_SHORT).show();
				hasSnapped = false;
				iOriListener.enable();
				// The preview has to be restarted because it stops after takePicture.
				if(camera != null)
					camera.startPreview();
			}
		}
	}
	
	/**
	 * Rounds the sensor angle to the nearest multiple of 90 and combines it with the camera's
	 * mounting angle. It rotates the buttons when the result changes and writes it to the camera
	 * as the JPEG rotation.
	 */
	public class IOrientationEventListener extends OrientationEventListener {

		public IOrientationEventListener(Context context) {
			super(context);
		}
		@Override
		public void onOrientationChanged(int orientation) {
			// -1 means no angle is known, for instance when the device lies flat.
			if(-1==orientation)return;
			Camera.CameraInfo info=new Camera.CameraInfo();
			Camera.getCameraInfo(camera_id, info);
			// Example: 50 becomes 90 and 350 becomes 360, which the modulo below treats like 0.
			orientation=((orientation+45)/90)*90;
			
			int rotation = 0;
			if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
				// Front cameras subtract the device angle, e.g. mounting 270 and device 90 give
				// 180.
				rotation = (info.orientation-orientation+360) % 360;
				if(rotation != lastRotation){
					RotateAnimation animation =new RotateAnimation(lastRotation, rotation, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
					animation.setDuration(500);
					animation.setFillAfter(true);
					switchBtn.startAnimation(animation);
				}
				lastRotation = rotation;
			}else{ 
				// Back cameras add it, e.g. mounting 90 and device 90 give 180; the buttons turn
				// by the negative value.
				rotation = (info.orientation+orientation) % 360;
				if(rotation != lastRotation){
					RotateAnimation animation =new RotateAnimation(-lastRotation, -rotation, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
					animation.setDuration(500);
					animation.setFillAfter(true);
					switchBtn.startAnimation(animation);
					flashBtn.startAnimation(animation);
					flashBtn.setVisibility(View.VISIBLE);
				}
				lastRotation = rotation;
			}
			if(camera != null){
				Camera.Parameters p  = camera.getParameters();
				p.setRotation(rotation);
				camera.setParameters(p);
			}

		}
	}
}
