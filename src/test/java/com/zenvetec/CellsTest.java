/*
 * Walks through the cell screens end to end: the main list, a cell's photo grid and the image
 * browser, deleting a cell, exporting photos with the password, the all-photos grid, the mood and
 * introduction screens, and the side drawer. Cells are stored through addCell before the main
 * screen opens, and start() sets the password the encrypted photos are read with. Background work
 * is waited for with await; steps that run on the main thread are settled by the helpers' looper
 * idling.
 */
package com.zenvetec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvetec.db.DBManager;
import com.zenvetec.security.AESCipher;
import com.zenvetec.security.SetSecurityPassActivity;
import com.teltalix.incell.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

public class CellsTest extends AppTestBase {

	/**
	 * The row is built fresh from the adapter, not taken from the list's children, so it works
	 * even when the list has not been laid out.
	 */
	static View row(MainShowActivity main, int index) {
		ListView list = (ListView) main.findViewById(R.id.main_listview);
		return list.getAdapter().getView(index, null, list);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Whether the grid item shows its decrypted 64 x 48 photo. */
	static boolean loaded(GridView grid, int index) {
		View item = grid.getChildAt(index);
		Drawable d = item == null ? null : ((ImageView) item.findViewById(R.id.img)).getDrawable();
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 64;
	}

	static ShowCellActivity showCell(MainShowActivity main) throws Exception {
		// Drops earlier starts, such as the password screen from start(), so next opens the screen
		// this click starts.
		shadowOf(main).clearNextStartedActivities();
		click(row(main, 0).findViewById(R.id.img));
		return next(main);
	}

	@Test
	public void startListsTheCellsNewestFirstBesideTheDrawer() throws Exception {
		addCell("first");
		addCell("second");
		MainShowActivity main = Robolectric.buildActivity(MainShowActivity.class).setup().get();
		// Two cells give a count of 3, one more entry than there are cells.
		assertEquals(3, ((ListView) main.findViewById(R.id.main_listview)).getCount());
		// The cell added last, "second", comes first, and moods are shown after a bullet.
		assertEquals("\u2022 second", text(row(main, 0), R.id.mood));
		assertEquals("\u2022 first", text(row(main, 1), R.id.mood));
		// Looked up through the decor view because the text sits in the drawer, not in the list.
		assertEquals("Version 1.0", text(main.getWindow().getDecorView(), R.id.version));
		// Each drawer entry must be attached to a parent, that is, present in the layout.
		for (int id : new int[] { R.id.locus_switch, R.id.all_pic, R.id.feedback, R.id.introduction })
			assertTrue(main.findViewById(id).getParent() != null);
		// Without start() no password is set, so opening the main screen starts the password
		// screen.
		assertEquals(SetSecurityPassActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cellShowsDecryptedPhotosAndTheBrowserPagesThem() throws Exception {
		addCell("trip", "incell_a.jpg", "incell_b.jpg");
		ShowCellActivity show = showCell(start().get());
		GridView grid = (GridView) show.findViewById(R.id.gridview);
		// Photos are decrypted on background threads, so the test waits for both grid items.
		await(() -> loaded(grid, 0) && loaded(grid, 1));

		click(grid.getChildAt(1).findViewById(R.id.img));
		// turned, the browser is built again and its pages come back from saved state
		LANBrowserImageActivity browser = CellsTest.<LANBrowserImageActivity>open(show).recreate().get();
		// Tapping the second photo gives "2" of "2" even after recreation.
		assertEquals("2", text(browser.getWindow().getDecorView(), R.id.numerator));
		assertEquals("2", text(browser.getWindow().getDecorView(), R.id.denominator));
		ViewPager pager = (ViewPager) browser.findViewById(R.id.viewpager);
		// Page indexes count from zero, so the second photo is item 1.
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(0);
		idle();
		assertEquals("1", text(browser.getWindow().getDecorView(), R.id.numerator));
		// Each page's first child is the photo view.
		ImageView photo = (ImageView) ((android.view.ViewGroup) pager.getChildAt(0)).getChildAt(0);
		await(() -> photo.getDrawable() != null);
		// Tapping a photo closes the browser.
		click(photo);
		await(browser::isFinishing);
	}

	@Test
	public void deletedCellLeavesTheListWithItsFiles() throws Exception {
		List<String> photos = addCell("trip", "incell_a.jpg");
		MainShowActivity main = start().get();
		ShowCellActivity show = showCell(main);
		click(show, R.id.delete);
		// Confirming the dialog finishes the cell screen; returnResult then lets the main screen
		// refresh its list.
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(show.isFinishing());
		returnResult(main, show);
		// With no cells left, only the one extra entry remains.
		assertEquals(1, ((ListView) main.findViewById(R.id.main_listview)).getCount());
		assertTrue(new DBManager(app()).query().isEmpty());
		// The photo file is removed along with the database row.
		assertFalse(new File(photos.get(0)).exists());
	}

	/** Chooses the grid's first photo and exports it with the password given. */
	static void export(ShowCellActivity show, String password) {
		GridView grid = (GridView) show.findViewById(R.id.gridview);
		// A long press starts choosing and shows the release bar.
		grid.getChildAt(0).findViewById(R.id.img).performLongClick();
		assertEquals(View.VISIBLE, show.findViewById(R.id.release_dialog).getVisibility());
		// Confirming asks for the password in a dialog whose view is the text field set next.
		click(show, R.id.release_confirm);
		((EditText) shadowOf(dialog()).getView()).setText(password);
		answer(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void exportWritesDecryptedCopiesOnlyWithThePassword() throws Exception {
		List<String> photos = addCell("trip", "incell_a.jpg", "incell_b.jpg");
		ShowCellActivity show = showCell(start().get());
		// A wrong password only shows a toast.
		export(show, "wrong");
		assertEquals(string(R.string.wrong_password), toast());
		File copy = new File(MNT, "sdcard/incell/public_images/a.jpg");
		// Gives any background export time to finish and post before checking that no folder was
		// made.
		Thread.sleep(200);
		idle();
		assertFalse(copy.getParentFile().exists());

		// a file stands where the export folder belongs
		copy.getParentFile().createNewFile();
		// With a plain file where the folder should be, the copy cannot be written and the failure
		// toast shows.
		export(show, PASSWORD);
		await(() -> string(R.string.photo_not_saved).equals(toast()));
		// Removing the blocking file lets the next export succeed.
		copy.getParentFile().delete();

		export(show, PASSWORD);
		// The success toast adds the export folder on a new line.
		await(() -> (string(R.string.release_photo_saved) + "\nmnt/sdcard/incell/public_images/").equals(toast()));
		// The copy of incell_a.jpg is named a.jpg and holds exactly the decrypted bytes of the
		// stored file.
		assertArrayEquals(AESCipher.decrypt(key(), Files.readAllBytes(new File(photos.get(0)).toPath())),
				Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void allPhotosShowsEveryCellsPhotosAndDeletesChosenOnes() throws Exception {
		List<String> first = addCell("one", "incell_a.jpg");
		List<String> second = addCell("two", "incell_b.jpg", "incell_c.jpg");
		MainShowActivity main = start().get();
		shadowOf(main).clearNextStartedActivities();
		click(main, R.id.all_pic);
		ShowAllActivity all = next(main);
		GridView grid = (GridView) all.findViewById(R.id.gridview);
		// Two cells with one and two photos give three grid items.
		assertEquals(3, grid.getAdapter().getCount());
		// Waiting for the last item means the whole grid is drawn before the long press.
		await(() -> loaded(grid, 2));

		// Grid item 0 is the newer cell's first photo, so that file is deleted and the older
		// cell's file stays.
		grid.getChildAt(0).findViewById(R.id.img).performLongClick();
		assertEquals(View.VISIBLE, all.findViewById(R.id.release_delete).getVisibility());
		click(all, R.id.release_delete);
		answer(AlertDialog.BUTTON_POSITIVE);
		// The count drops once the background delete has removed the path from the list.
		await(() -> grid.getAdapter().getCount() == 2);
		assertFalse(new File(second.get(0)).exists());
		assertTrue(new File(first.get(0)).exists());
	}

	@Test
	public void moodDetailShowsTheWholeMoodUntilATouch() throws Exception {
		// A mood too long for a list row, so the detail must show what the row cuts off.
		String mood = "A long day by the sea, with more words than a list row has room for.";
		addCell(mood);
		MainShowActivity main = start().get();
		shadowOf(main).clearNextStartedActivities();
		click(row(main, 0).findViewById(R.id.mood));
		MoodDetailActivity detail = next(main);
		assertEquals(mood, text(detail.getWindow().getDecorView(), R.id.mood_detail));
		// Any lifted touch on the detail screen finishes it.
		detail.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		assertTrue(detail.isFinishing());
	}

	@Test
	public void introductionShowsTheAppsIntroduction() throws Exception {
		MainShowActivity main = start().get();
		shadowOf(main).clearNextStartedActivities();
		click(main, R.id.introduction);
		IntroductionDetailActivity intro = next(main);
		// The introduction text is looked for anywhere in the window with NewCellTest.shows.
		assertTrue(NewCellTest.shows(intro.getWindow().getDecorView(), string(R.string.introduction_text)));
	}

	/** Lets the drawer's slide run its frames, as drawing would. */
	static void slide(DrawerLayout drawer) {
		// Twenty 50 ms steps give one second of looper time, and computeScroll moves the drawer's
		// scroller on each step.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			drawer.computeScroll();
		}
	}

	@Test
	public void touchAreaOpensAndClosesTheDrawerAndBackGoesHome() throws Exception {
		MainShowActivity main = start().get();
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer);
		// The left touch area opens the drawer when closed and closes it when open.
		click(main, R.id.touch_area_left);
		slide(drawer);
		assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
		click(main, R.id.touch_area_left);
		slide(drawer);
		assertFalse(drawer.isDrawerOpen(Gravity.LEFT));

		shadowOf(main).clearNextStartedActivities();
		// Back on the main screen starts the home screen instead of finishing, so the app stays in
		// place.
		main.onBackPressed();
		Intent home = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertFalse(main.isFinishing());
	}
}
