/*
 * Checks the helpers that storing, showing and deleting photos rely on: encryption, bitmap sample
 * sizes, the browser's fit-and-centre matrix, the browser closing when it has no photos, name
 * stamping, stream reading and the delete task. Each test works on one helper with fixed inputs
 * and exact expected results.
 */
package com.zenvetec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.widget.ImageView;

import com.zenvetec.async.DeleteFileTask;
import com.zenvetec.imagebrowser.BrowserImageView;
import com.zenvetec.security.AESCipher;
import com.zenvetec.util.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules that storing, showing and deleting photos rest on, where a fault would hide. */
public class RulesTest extends AppTestBase {

	@Test
	public void cipherGivesTheDataBackOnlyForTheRightKey() throws Exception {
		byte[] photo = jpeg(32, 32);
		byte[] sealed = AESCipher.encrypt(key(), photo);
		assertArrayEquals(photo, AESCipher.decrypt(key(), sealed));
		try {
			// A key made from another string's digest must make decryption throw a
			// GeneralSecurityException rather than return bytes.
			AESCipher.decrypt(Utils.getMD5("other").getBytes(), sealed);
			fail("a wrong key gave data back");
		} catch (GeneralSecurityException expected) {
		}
	}

	@Test
	public void sampleSizesArePowersOfTwoAndOneForAnUnmeasuredView() {
		BitmapFactory.Options photo = new BitmapFactory.Options();
		photo.outWidth = 1000;
		photo.outHeight = 800;
		// For a 1000x800 image, a view of 0x0 gives 1 from both methods, and a 200x200 view gives
		// 4.
		assertEquals(1, Utils.calculateInSampleSize(photo, 0, 0));
		assertEquals(1, Utils.calculateInSampleSizeForBrowse(photo, 0, 0));
		assertEquals(4, Utils.calculateInSampleSize(photo, 200, 200));
		// a thumbnail keeps both sides, the browser only the side that fills the view
		assertEquals(1, Utils.calculateInSampleSize(photo, 100, 700));
		assertEquals(8, Utils.calculateInSampleSizeForBrowse(photo, 100, 700));
	}

	@Test
	public void browserFitsTheWholePictureCentredOnceItHasItsSize() {
		BrowserImageView view = new BrowserImageView(app());
		view.setScaleType(ImageView.ScaleType.MATRIX);
		// The bitmap size is set before the bitmap and the layout, so the matrix is computed once
		// the view's size is known.
		view.setBitmapSize(view.new BitmapSize(200, 100));
		view.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.RGB_565));
		view.layout(0, 0, 400, 400);
		float[] m = new float[9];
		view.getImageMatrix().getValues(m);
		// Worked example: a 200x100 picture in a 400x400 view scales by 2 to fill the width,
		// becoming 400x200. It is then shifted down by (400 - 200) / 2 = 100 to centre it
		// vertically.
		assertEquals(2f, m[Matrix.MSCALE_X], 0);
		assertEquals(2f, m[Matrix.MSCALE_Y], 0);
		assertEquals(0f, m[Matrix.MTRANS_X], 0);
		assertEquals(100f, m[Matrix.MTRANS_Y], 0);
	}

	@Test
	public void browserWithoutPhotosCloses() {
		LANBrowserImageActivity browser = Robolectric.buildActivity(LANBrowserImageActivity.class,
				new Intent()).setup().get();
		assertTrue(browser.isFinishing());
	}

	@Test
	public void namesAndDigests() throws Exception {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.getMD5("abc"));
		// The timestamp is inserted as an underscore and digits before the last dot, or appended
		// when the name has no dot.
		assertTrue(Utils.addTimeStamp("a.b.jpg").matches("a\\.b_\\d+\\.jpg"));
		assertTrue(Utils.addTimeStamp("photo").matches("photo_\\d+"));
		final boolean[] closed = { false };
		// The overridden close records that InputStreamTOByte closes the stream after reading the
		// three requested bytes.
		byte[] read = Utils.InputStreamTOByte(new ByteArrayInputStream(new byte[] { 1, 2, 3 }) {
			@Override
			public void close() {
				closed[0] = true;
			}
		}, 3);
		assertArrayEquals(new byte[] { 1, 2, 3 }, read);
		assertTrue(closed[0]);
	}

	@Test
	public void deleteTaskKeepsPhotosWhoseFilesWereNotDeleted() throws Exception {
		// addCell returns the stored photo paths. A path with no file behind it is appended, so
		// the task meets one file it can delete and one it cannot.
		List<String> paths = addCell("one", "incell_a.jpg");
		paths.add("mnt/missing.jpg");
		final List<String> photos = new ArrayList<String>(paths);
		new DeleteFileTask(new ArrayList<String>(paths), photos, app(), null).execute();
		// The task runs asynchronously and removes from the list only the paths whose files it
		// deleted, so the missing path is the only one left.
		await(() -> photos.size() == 1);
		assertEquals(Arrays.asList("mnt/missing.jpg"), photos);
		assertTrue(!new File(paths.get(0)).exists());
	}
}
