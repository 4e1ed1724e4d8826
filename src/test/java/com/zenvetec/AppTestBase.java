/*
 * Base for Robolectric tests that drive the app through its screens. Each test starts with
 * Utils.isActive cleared and the mnt tree deleted; addCell writes encrypted photo files under that
 * tree. Helpers open the screen a step started, hand results back, type, click and touch, and read
 * dialogs and toasts. After each step they run the main looper so posted work runs. await polls
 * for work done on background threads, and JpegCamera hands the camera's jpeg callback the bytes a
 * test puts in picture.
 */
package com.zenvetec;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.zenvetec.db.Cell;
import com.zenvetec.db.DBManager;
import com.zenvetec.security.AESCipher;
import com.zenvetec.security.SetSecurityPassActivity;
import com.zenvetec.util.Utils;
import com.teltalix.incell.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** Drives the app as a user would: screens are opened from the intents the app starts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * key() is derived from this password, so decryption in tests only matches what start() sets.
	 */
	static final String PASSWORD = "secret";
	/**
	 * A relative path, resolved against the working directory; addCell records paths that begin
	 * with "mnt/" to match.
	 */
	static final File MNT = new File("mnt");

	@Before
	public void clean() {
		// The flag is static and lives on from one test to the next in the same JVM, so it is
		// reset here.
		Utils.isActive = false;
		delete(MNT);
	}

	@After
	public void cleanAfter() {
		delete(MNT);
	}

	/**
	 * Children are deleted first because File.delete fails on a directory that is not empty.
	 */
	static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until cond holds: background tasks run on real threads. */
	static void await(Callable<Boolean> cond) throws Exception {
		// 1000 tries with a 10 ms sleep between them give about ten seconds before the test fails.
		for (int i = 0; i < 1000; i++) {
			idle();
			if (cond.call())
				return;
			Thread.sleep(10);
		}
		fail("timed out");
	}

	/** Opens the screen that from started last. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> open(Activity from) throws Exception {
		// Takes an intent off the shadow's record of started activities; tests clear that record
		// first so the intent taken is the start they just caused.
		Intent intent = shadowOf(from).getNextStartedActivity();
		Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
		// The screen is built with the intent it was started with, so its getIntent sees the
		// caller's extras.
		ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
		idle();
		return c;
	}

	static <T extends Activity> T next(Activity from) throws Exception {
		ActivityController<T> c = open(from);
		return c.get();
	}

	/** Hands the result that child finished with back to parent, which started it. */
	static void returnResult(Activity parent, Activity child) {
		// The child's own intent is passed as the request, so the parent's onActivityResult can
		// match it to the call that started the child.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
		idle();
	}

	/** The first start: MainShowActivity asks for a password, which is set. */
	static ActivityController<MainShowActivity> start() throws Exception {
		ActivityController<MainShowActivity> main = Robolectric.buildActivity(MainShowActivity.class).setup();
		SetSecurityPassActivity set = next(main.get());
		type(set, R.id.securtiypasswordinput, PASSWORD);
		type(set, R.id.securtiypasswordconfirm, PASSWORD);
		// click runs the looper, so the password is stored before main is handed back.
		click(set, R.id.done);
		return main;
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void click(Activity a, int id) {
		click(a.findViewById(id));
	}

	static void click(View v) {
		v.performClick();
		idle();
	}

	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are the same instant, with no meta keys held.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
		idle();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Whether the latest dialog shows with that message. */
	static boolean showing(int message) {
		// getMessage gives a CharSequence; String.valueOf turns null into "null" rather than
		// throwing.
		return dialog() != null && dialog().isShowing()
				&& string(message).equals(String.valueOf(shadowOf(dialog()).getMessage()));
	}

	static void answer(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static String string(int id) {
		return app().getString(id);
	}

	static byte[] jpeg(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An all-black image of the given size; tests only rely on its size, for example the
		// 64-pixel width that CellsTest.loaded checks.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	static byte[] key() {
		// The 32 hex characters of the MD5 become 32 bytes, the AES-256 key size AESCipher takes.
		return Utils.getMD5(PASSWORD).getBytes();
	}

	/** Stores a cell whose photos are encrypted JPEG files, as NewCellActivity stores one. */
	static List<String> addCell(String mood, String... names) throws Exception {
		File dir = new File(MNT, "sdcard/incell/images");
		dir.mkdirs();
		List<String> paths = new ArrayList<String>();
		Cell cell = new Cell();
		cell.mood = mood;
		cell.time = "2026-12-17 10:00:00";
		for (String name : names) {
			FileOutputStream out = new FileOutputStream(new File(dir, name));
			// Each file gets its own random IV, so two files with the same picture differ on disk.
			out.write(AESCipher.encrypt(key(), jpeg(64, 48)));
			out.close();
			paths.add("mnt/sdcard/incell/images/" + name);
			// Each path is put after a "##", the form ShowAllActivity splits, where it skips the
			// piece before the first separator.
			cell.photos += "##" + paths.get(paths.size() - 1);
		}
		new DBManager(app()).addCell(cell);
		return paths;
	}

	/** Robolectric's camera, handing the jpeg callback a real picture. */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		/**
		 * Static so a test can set it before the camera fires; it stays set for later tests unless
		 * they change it.
		 */
		static byte[] picture;
		@RealObject
		Camera camera;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
				Camera.PictureCallback jpeg) {
			// The shutter and raw callbacks are never called; only the jpeg callback gets the
			// picture.
			jpeg.onPictureTaken(picture, camera);
		}
	}
}
