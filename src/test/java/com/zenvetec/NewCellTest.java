/*
 * Robolectric tests drive the new-cell screen from the main list: fixing a location, typing a
 * mood, taking or picking photos, removing them, and saving or leaving the entry. The helpers
 * chain together. newCell taps the add button and takes the screen it started. openCamera opens
 * the camera screen and gives it a surface. snap shoots, waits for the camera to finish and hands
 * its result back to the new-cell screen. fix feeds a geocoder answer and a GPS location, then
 * waits for the address to show. Saved photos land under IMAGES, and tests read them back and
 * decrypt them with the base class's key.
 */
package com.zenvetec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvetec.camera.IncellCameraActivity;
import com.zenvetec.db.Cell;
import com.zenvetec.db.DBManager;
import com.zenvetec.security.AESCipher;
import com.teltalix.incell.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The shadow camera installed here returns JpegCamera.picture when a photo is taken, so tests can
 * compare the stored file's decrypted bytes with it.
 */
@Config(shadows = AppTestBase.JpegCamera.class)
public class NewCellTest extends AppTestBase {
	/**
	 * The same folder is recorded in a cell's photos field as "##mnt/sdcard/incell/images/"
	 * followed by the file name.
	 */
	static final File IMAGES = new File(MNT, "sdcard/incell/images");

	/**
	 * Registers camera 0 facing back and camera 1 facing front, so the switch button has two
	 * cameras to move between.
	 */
	@Before
	public void cameras() throws Exception {
		for (int facing = 0; facing < 2; facing++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = facing;
			ShadowCamera.addCameraInfo(facing, info);
		}
		JpegCamera.picture = jpeg(640, 480);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static GridView grid(Activity a) {
		return (GridView) a.findViewById(R.id.gridview);
	}

	/**
	 * T is inferred from the assignment target, so callers get the started activity already cast
	 * to the type they expect.
	 */
	static <T extends Activity> T newCell(ActivityController<MainShowActivity> main) throws Exception {
		click(main.get(), R.id.add_cell);
		return next(main.get());
	}

	static IncellCameraActivity openCamera(Activity newCell) throws Exception {
		click(newCell, R.id.photo_btn);
		IncellCameraActivity camera = next(newCell);
		// The fake surface holder's callbacks are called by hand, created before changed, at
		// 640x480, so the camera screen runs the same setup a real surface would trigger.
		SurfaceHolder holder = ((SurfaceView) camera.findViewById(R.id.surfaceView)).getHolder();
		for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) camera.findViewById(R.id.surfaceView))
				.getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, 640, 480);
		}
		return camera;
	}

	static void snap(Activity newCell) throws Exception {
		final IncellCameraActivity camera = openCamera(newCell);
		click(camera, R.id.snap);
		// Polls until the camera screen finishes, because saving the picture completes after the
		// click returns.
		await(camera::isFinishing);
		returnResult(newCell, camera);
	}

	/** A location fix with the given address arrives. */
	static void fix(NewCellActivity newCell, final String address) throws Exception {
		Address a = new Address(Locale.CHINA);
		a.setAddressLine(0, address);
		// Reads the client's own geocoder, so the shadow answer set on it is the one the client's
		// fix listener receives.
		Geocoder geocoder = ReflectionHelpers.getField(newCell.mLocationClient, "geocoder");
		shadowOf(geocoder).setFromLocation(Collections.singletonList(a));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(31.2);
		location.setLongitude(121.5);
		// The client geocodes each fix on a worker thread and posts the address back to the main
		// thread, so the text only changes later and fix has to wait for it.
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		await(() -> address.equals(text(newCell, R.id.location_text)));
	}

	@Test
	public void doneStoresTheCellAtTheTopOfTheList() throws Exception {
		ActivityController<MainShowActivity> main = start();
		// An older cell is stored first, so the new cell has something to appear above.
		addCell("older");
		NewCellActivity newCell = newCell(main);
		fix(newCell, "1 Bund Road, Shanghai");
		click(newCell, R.id.mood_btn);
		type(newCell, R.id.mood_edit, "sunny day");
		snap(newCell);
		click(newCell, R.id.done);
		assertTrue(newCell.isFinishing());
		// Handing the finished screen's result to the main screen makes the main screen refresh
		// its list before the top row is read.
		returnResult(main.get(), newCell);

		Cell cell = new DBManager(app()).queryLatest();
		assertEquals("sunny day", cell.mood);
		assertEquals("1 Bund Road, Shanghai", cell.location);
		// Exactly one photo was snapped, so the folder's only file is the one the cell must name.
		assertEquals("##mnt/sdcard/incell/images/" + IMAGES.list()[0], cell.photos);
		// The stored time must have the form yyyy-MM-dd HH:mm:ss.
		assertTrue(cell.time.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		android.widget.ListView list = (android.widget.ListView) main.get().findViewById(R.id.main_listview);
		View top = list.getAdapter().getView(0, null, list);
		assertEquals("\u2022 sunny day", ((TextView) top.findViewById(R.id.mood)).getText().toString());
	}

	@Test
	public void snapStoresAnEncryptedPhotoAndItsThumbnail() throws Exception {
		NewCellActivity newCell = newCell(start());
		// a file stands where the photo folder belongs: the snap fails and can be taken again
		IMAGES.getParentFile().mkdirs();
		IMAGES.createNewFile();
		IncellCameraActivity camera = openCamera(newCell);
		click(camera, R.id.snap);
		await(() -> string(R.string.photo_not_saved).equals(toast()));
		IMAGES.delete();
		// snaps in the afternoon, whose hour a 12-hour clock would share with the morning's
		TimeZone zone = TimeZone.getDefault();
		// Worked example: if the hour in UTC is 9, the zone becomes GMT+05:00 and the local hour
		// is 14. An hour of 0 gives +14 and an hour of 23 gives -09.
		int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 14 - hour)));
		try {
			click(camera, R.id.snap);
			await(camera::isFinishing);
		} finally {
			// The default zone is restored even if the snap fails, so other tests keep the zone
			// they started with.
			TimeZone.setDefault(zone);
		}
		returnResult(newCell, camera);
		File[] files = IMAGES.listFiles();
		assertEquals(1, files.length);
		// The name is the date in eight digits followed by the time in six digits. The hour is 14,
		// or 15 if the hour turns during the snap. A 12-hour clock would write 02 and fail the
		// match.
		assertTrue(files[0].getName().matches("incell_\\d{8}_1[45]\\d{4}\\.jpg"));
		assertArrayEquals(JpegCamera.picture, AESCipher.decrypt(key(), Files.readAllBytes(files[0].toPath())));
		// The count is shown against a cap of nine photos.
		assertEquals("1/9", text(newCell, R.id.image_num));
		ImageView thumbnail = (ImageView) grid(newCell).getChildAt(0).findViewById(R.id.img);
		// The grid's thumbnail is 320 pixels wide, half the 640-pixel picture.
		assertEquals(320, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void cameraSwitchesFlashesAndZooms() throws Exception {
		IncellCameraActivity camera = openCamera(newCell(start()));
		Camera device = ReflectionHelpers.getField(camera, "camera");
		// Three clicks step the flash mode through off, then on, then back to auto.
		click(camera, R.id.flash_btn);
		assertEquals("off", device.getParameters().getFlashMode());
		click(camera, R.id.flash_btn);
		assertEquals("on", device.getParameters().getFlashMode());
		click(camera, R.id.flash_btn);
		assertEquals("auto", device.getParameters().getFlashMode());

		// Zoom support with a maximum of 2 is turned on, so the drag below has a range to move
		// through.
		Camera.Parameters params = device.getParameters();
		params.set("zoom-supported", "true");
		params.set("max-zoom", "2");
		device.setParameters(params);
		View surface = camera.findViewById(R.id.surfaceView);
		// The drag starts at x 300. Moving left to 100 (200 pixels) reaches the maximum zoom of 2.
		// Moving back to 200 (100 pixels from the start) lowers it to 1. Lifting the finger hides
		// the zoom line.
		touch(surface, MotionEvent.ACTION_DOWN, 300, 100);
		assertEquals(View.VISIBLE, camera.findViewById(R.id.zoom_line).getVisibility());
		for (int x = 250; x >= 100; x -= 50)
			touch(surface, MotionEvent.ACTION_MOVE, x, 100);
		assertEquals(2, device.getParameters().getZoom());
		touch(surface, MotionEvent.ACTION_MOVE, 200, 100);
		assertEquals(1, device.getParameters().getZoom());
		touch(surface, MotionEvent.ACTION_UP, 200, 100);
		assertEquals(View.GONE, camera.findViewById(R.id.zoom_line).getVisibility());

		// Switching opens the front camera, id 1, and hides the flash button. Switching again
		// reopens camera 0 and shows the button.
		click(camera, R.id.switch_btn);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertEquals(View.GONE, camera.findViewById(R.id.flash_btn).getVisibility());
		click(camera, R.id.switch_btn);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertEquals(View.VISIBLE, camera.findViewById(R.id.flash_btn).getVisibility());
	}

	/** The media store, answering the file behind a picked image. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Every query returns one row whose DATA column holds this path, whatever the URI. Tests
		 * set the path before delivering a picked image.
		 */
		static String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void galleryPhotoIsCopiedEncryptedAndTheOriginalDeleted() throws Exception {
		NewCellActivity newCell = newCell(start());
		click(newCell, R.id.photo_lib_btn);
		Intent pick = shadowOf(newCell).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/jpeg", pick.getType());

		final File original = new File(MNT, "sdcard/DCIM/beach.jpg");
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		Intent picked = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
		// a picked file that is gone adds nothing and offers no deletion
		MediaStoreProvider.path = original.getPath();
		shadowOf(newCell).receiveResult(pick, Activity.RESULT_OK, picked);
		await(() -> string(R.string.photo_not_saved).equals(toast()));
		assertEquals("0/9", text(newCell, R.id.image_num));

		original.getParentFile().mkdirs();
		byte[] picture = jpeg(320, 240);
		FileOutputStream out = new FileOutputStream(original);
		out.write(picture);
		out.close();
		// Once the original exists, the same result yields an encrypted copy and a dialog offering
		// to delete the public original.
		shadowOf(newCell).receiveResult(pick, Activity.RESULT_OK, picked);
		await(() -> showing(R.string.delete_public_tip));
		assertEquals("1/9", text(newCell, R.id.image_num));
		assertEquals(1, grid(newCell).getAdapter().getCount());
		File[] copies = IMAGES.listFiles();
		// The copy keeps the original name with an underscore and digits inserted before the
		// extension.
		assertTrue(copies[0].getName().matches("incell_beach_\\d+\\.jpg"));
		assertArrayEquals(picture, AESCipher.decrypt(key(), Files.readAllBytes(copies[0].toPath())));

		answer(AlertDialog.BUTTON_POSITIVE);
		// Deleting the original finishes after the dialog answer, so the test polls for the file
		// to disappear.
		await(() -> !original.exists());
	}

	@Test
	public void longPressRemovesAPhotoUnlessCancelled() throws Exception {
		NewCellActivity newCell = newCell(start());
		snap(newCell);
		View item = grid(newCell).getChildAt(0);
		// A long press marks the photo as chosen. Cancelling clears the mark and keeps the file.
		// Confirming removes the file, the grid entry and the count.
		item.findViewById(R.id.img).performLongClick();
		assertEquals(View.VISIBLE, item.findViewById(R.id.chosen_flag).getVisibility());
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(View.GONE, item.findViewById(R.id.chosen_flag).getVisibility());
		assertEquals(1, IMAGES.list().length);
		assertEquals(1, grid(newCell).getAdapter().getCount());

		item.findViewById(R.id.img).performLongClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, IMAGES.list().length);
		assertEquals(0, grid(newCell).getAdapter().getCount());
		assertEquals("0/9", text(newCell, R.id.image_num));
	}

	/**
	 * Searches the view tree depth first and returns true at the first TextView whose text equals
	 * the given text exactly.
	 */
	static boolean shows(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (shows(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	@Test
	public void ninePhotosAreTheCap() throws Exception {
		NewCellActivity newCell = newCell(start());
		for (int i = 0; i < 9; i++)
			snap(newCell);
		assertEquals("9/9", text(newCell, R.id.image_num));
		click(newCell, R.id.photo_btn);
		click(newCell, R.id.photo_lib_btn);
		// getNextStartedActivity takes one started intent at a time, so null here shows that
		// neither button started anything once nine photos were taken.
		assertNull(shadowOf(newCell).getNextStartedActivity());
		assertTrue(shows(newCell.getWindow().getDecorView(), string(R.string.photo_reach_ceiling)));
	}

	@Test
	public void unsavedCellComesBackAsADraft() throws Exception {
		ActivityController<MainShowActivity> main = start();
		click(main.get(), R.id.add_cell);
		// The screen is opened through a controller so the test can destroy it, as the system
		// would.
		ActivityController<NewCellActivity> first = open(main.get());
		snap(first.get());
		click(first.get(), R.id.mood_btn);
		type(first.get(), R.id.mood_edit, "half a thought");
		click(first.get(), R.id.back);
		first.pause().stop().destroy();

		// Reopening restores the draft: the photo, its grid entry, the mood text and the visible
		// mood field.
		NewCellActivity again = newCell(main);
		assertEquals("1/9", text(again, R.id.image_num));
		assertEquals(1, grid(again).getAdapter().getCount());
		assertEquals("half a thought", text(again, R.id.mood_edit));
		assertEquals(View.VISIBLE, again.findViewById(R.id.mood_edit).getVisibility());
	}

	@Test
	public void addressIsClearedWhenLocationIsOffAndFoundAgainWhenOn() throws Exception {
		ActivityController<MainShowActivity> main = start();
		click(main.get(), R.id.add_cell);
		ActivityController<NewCellActivity> first = open(main.get());
		// the camera covers the screen, which Android stops and then restarts
		first.pause().stop();
		snap(first.get());
		first.restart().start().resume();
		fix(first.get(), "3 Huaihai Road, Shanghai");
		click(first.get(), R.id.done);
		assertEquals("3 Huaihai Road, Shanghai", new DBManager(app()).queryLatest().location);

		NewCellActivity newCell = newCell(main);
		fix(newCell, "1 Bund Road, Shanghai");
		// Turning location off clears the address. Turning it back on shows the locating text
		// until a fix arrives. Turning it off again before saving stores an empty location, not
		// the last fix.
		click(newCell, R.id.location_btn);
		assertEquals("", text(newCell, R.id.location_text));
		click(newCell, R.id.location_btn);
		assertEquals(string(R.string.locating), text(newCell, R.id.location_text));
		fix(newCell, "2 Nanjing Road, Shanghai");
		click(newCell, R.id.location_btn);
		click(newCell, R.id.done);
		assertEquals("", new DBManager(app()).queryLatest().location);
	}
}
