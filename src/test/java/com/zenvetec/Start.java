/*
 * Launches the manifest's launcher activity with Robolectric, runs pending main-thread work, then
 * prints the application class, the first screen's class, the visible text, list sizes and any
 * activity the screen started. print walks the view tree depth first, skips GONE subtrees and
 * marks views that are not shown.
 */
package com.zenvetec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches the manifest's launcher activity in Robolectric, as the host starts the app,
 * and prints what the first screen shows. Run: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The launch intent names the launcher activity, and the class is loaded by name from it.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent()
				.getClassName()).asSubclass(Activity.class), launch).setup().get();
		// Work posted to the main looper during setup is run before anything is printed.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("application: " + app.getClass().getName());
		System.out.println("screen: " + screen.getClass().getName());
		print(screen.getWindow().getDecorView());
		// Only the first activity the screen started is printed, or "nothing" if it started none.
		Intent next = shadowOf(screen).getNextStartedActivity();
		System.out.println("opened next: " + (next == null ? "nothing" : next.getComponent().getClassName()));
	}

	private static void print(View v) {
		if (v.getVisibility() == View.GONE)
			return;
		// isShown is false when an ancestor is hidden, so such views are still printed but marked
		// off screen.
		String where = v.isShown() ? "  " : "  (off screen) ";
		if (v instanceof ListView)
			System.out.println(where + "list: " + (((ListView) v).getCount() - 1) + " cells");
		else if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(where + "text: " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
