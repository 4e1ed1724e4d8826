/*
 * Tests the password and pattern locks. They cover setting a password, unlocking after the app
 * comes back to the foreground, setting a pattern behind the password, and unlocking by pattern or
 * switching to the password. leaveAndReturn makes the process look cached while the screen stops
 * and in the foreground again when it restarts. movingBetweenTheAppsScreensAsksForNothing shows
 * that a plain stop and restart, without that change, opens no unlock screen. Secrets are read
 * back from the "data" preferences as MD5 digests.
 */
package com.zenvetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.widget.EditText;

import com.zenvetec.security.LocusSetActivity;
import com.zenvetec.security.LocusUnlockActivity;
import com.zenvetec.security.SecurityPassUnlockActivity;
import com.zenvetec.security.SetSecurityPassActivity;
import com.zenvetec.util.Utils;
import com.zenvetec.view.LocusPassView;
import com.zenvetec.view.SlideSwitch;
import com.teltalix.incell.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

public class SecurityTest extends AppTestBase {

	static SharedPreferences prefs() {
		return app().getSharedPreferences("data", Context.MODE_PRIVATE);
	}

	/** The app leaves the foreground and comes back, as after the home key. */
	static void leaveAndReturn(ActivityController<?> screen) {
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.processName = app().getPackageName();
		// The process is reported as cached while the screen stops, then as foreground before the
		// restart, so the screen sees the app leave the foreground and return.
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setProcesses(Collections.singletonList(process));
		screen.pause().stop();
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		screen.restart().start().resume();
		idle();
	}

	/** Draws a pattern through the pad's points, given by index. */
	static void draw(LocusPassView pad, int... points) {
		int action = MotionEvent.ACTION_DOWN;
		for (int p : points) {
			// Point p lies in column p % 3 and row p / 3, at the centre of its cell in a 3x3 grid.
			// For example, p = 5 is column 2, row 1, at 5/6 of the width and 3/6 of the height.
			touch(pad, action, pad.getWidth() * (p % 3 * 2 + 1) / 6f, pad.getHeight() * (p / 3 * 2 + 1) / 6f);
			action = MotionEvent.ACTION_MOVE;
		}
		// Lifting the finger ends the pattern. Its position does not matter.
		touch(pad, MotionEvent.ACTION_UP, 0, 0);
	}

	@Test
	public void matchingPasswordsStoreTheMd5() throws Exception {
		// A main screen with no password set opens the set-password screen first.
		SetSecurityPassActivity set = next(Robolectric.buildActivity(MainShowActivity.class).setup().get());
		type(set, R.id.securtiypasswordinput, "one");
		type(set, R.id.securtiypasswordconfirm, "two");
		click(set, R.id.done);
		assertEquals(string(R.string.passwordconflict), shadowOf(dialog()).getMessage());
		assertNull(prefs().getString("securityPassword", null));
		assertFalse(set.isFinishing());

		type(set, R.id.securtiypasswordconfirm, "one");
		click(set, R.id.done);
		// Only the MD5 digest of the password is stored, not the password itself.
		assertEquals(Utils.getMD5("one"), prefs().getString("securityPassword", null));
		assertTrue(set.isFinishing());
	}

	@Test
	public void passwordUnlocksTheAppBackInTheForeground() throws Exception {
		ActivityController<MainShowActivity> main = start();
		// Screens started at launch are cleared, so the next started activity is the one opened on
		// return.
		shadowOf(main.get()).clearNextStartedActivities();
		leaveAndReturn(main);
		SecurityPassUnlockActivity unlock = next(main.get());

		type(unlock, R.id.securityinput, "wrong");
		click(unlock, R.id.done);
		assertEquals(string(R.string.wrong_password), toast());
		// A wrong password shows a toast and empties the field for another try.
		assertEquals("", ((EditText) unlock.findViewById(R.id.securityinput)).getText().toString());
		assertFalse(unlock.isFinishing());

		type(unlock, R.id.securityinput, PASSWORD);
		click(unlock, R.id.done);
		assertTrue(unlock.isFinishing());
	}

	@Test
	public void movingBetweenTheAppsScreensAsksForNothing() throws Exception {
		ActivityController<MainShowActivity> main = start();
		shadowOf(main.get()).clearNextStartedActivities();
		main.pause().stop().restart().start().resume();
		assertNull(shadowOf(main.get()).getNextStartedActivity());
	}

	/** Turns the drawer's pattern switch on, answering the password dialog. */
	static void switchOn(MainShowActivity main, String password) {
		SlideSwitch locusSwitch = (SlideSwitch) main.findViewById(R.id.locus_switch);
		// A press and release at (1,1) toggles the switch, which opens a dialog asking for the
		// password.
		touch(locusSwitch, MotionEvent.ACTION_DOWN, 1, 1);
		touch(locusSwitch, MotionEvent.ACTION_UP, 1, 1);
		((EditText) shadowOf(dialog()).getView()).setText(password);
		answer(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void patternLockIsSetBehindThePassword() throws Exception {
		MainShowActivity main = start().get();
		shadowOf(main).clearNextStartedActivities();
		switchOn(main, "wrong");
		// A wrong password shows a message dialog, starts no pattern screen and leaves the pattern
		// flag off.
		assertEquals(string(R.string.wrong_password), shadowOf(dialog()).getMessage());
		assertNull(shadowOf(main).getNextStartedActivity());
		assertFalse(prefs().getBoolean("useLocusPass", false));

		switchOn(main, PASSWORD);
		LocusSetActivity set = next(main);
		LocusPassView pad = (LocusPassView) set.findViewById(R.id.locusview);
		// A pattern through two points is rejected with a toast, and the screen stays open.
		draw(pad, 0, 1);
		assertEquals(string(R.string.link_atleast_three), toast());
		assertFalse(set.isFinishing());
		// Point 1 is passed a second time but recorded once, so the stored digest is of "0125".
		draw(pad, 0, 1, 2, 1, 5);
		assertTrue(set.isFinishing());
		assertEquals(Utils.getMD5("0125"), prefs().getString("locusPassword", null));
		assertTrue(prefs().getBoolean("useLocusPass", false));
		returnResult(main, set);
		assertEquals(string(R.string.locus_password_set_ok), toast());

		// Resetting the dialog shadow lets the null check below prove that turning the switch off
		// shows no dialog.
		ShadowDialog.reset();
		SlideSwitch locusSwitch = (SlideSwitch) main.findViewById(R.id.locus_switch);
		touch(locusSwitch, MotionEvent.ACTION_DOWN, 1, 1);
		touch(locusSwitch, MotionEvent.ACTION_UP, 1, 1);
		assertFalse(prefs().getBoolean("useLocusPass", true));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void patternUnlocksTheAppBackInTheForeground() throws Exception {
		ActivityController<MainShowActivity> main = start();
		switchOn(main.get(), PASSWORD);
		draw((LocusPassView) AppTestBase.<LocusSetActivity>next(main.get()).findViewById(R.id.locusview), 6, 4, 2);
		shadowOf(main.get()).clearNextStartedActivities();
		leaveAndReturn(main);
		LocusUnlockActivity unlock = next(main.get());
		LocusPassView pad = (LocusPassView) unlock.findViewById(R.id.locusview);

		// The pattern 2,4,6 is the stored 6,4,2 reversed, and it is rejected: the order of points
		// counts.
		draw(pad, 2, 4, 6);
		assertEquals(string(R.string.wrong_password), toast());
		assertFalse(unlock.isFinishing());
		draw(pad, 6, 4, 2);
		assertTrue(unlock.isFinishing());

		leaveAndReturn(main);
		unlock = next(main.get());
		// Choosing the password instead closes the pattern screen and starts the password unlock
		// screen.
		click(unlock, R.id.useSecurityPass);
		assertTrue(unlock.isFinishing());
		assertEquals(SecurityPassUnlockActivity.class.getName(),
				shadowOf(unlock).getNextStartedActivity().getComponent().getClassName());
	}
}
