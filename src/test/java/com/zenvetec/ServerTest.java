/*
 * Runs a local HTTP server on the port named in the app's server_url string. The server records
 * posted feedback in a file and reports a version string. Tests check posting feedback, keeping
 * unsent feedback as a draft, and the version check with a newer version, an older version and no
 * server. The server is stopped after each test.
 */
package com.zenvetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;
import com.teltalix.incell.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import incellserver.IncellServer;

/** Feedback and the version check against the stand-in server, at the address the app's setting names. */
public class ServerTest extends AppTestBase {
	final File received = new File(MNT, "feedback.txt");
	HttpServer server;

	void serve(String version) throws Exception {
		MNT.mkdirs();
		// MNT is created first because the feedback file lives there. The port is taken from the
		// app's own setting so the app reaches this server.
		server = IncellServer.start(Uri.parse(string(R.string.server_url)).getPort(), received.toPath(), version);
	}

	@After
	public void stop() {
		// A test may stop the server itself and set the field to null, so it is only stopped here
		// if it is still set.
		if (server != null)
			server.stop(0);
	}

	@Test
	public void feedbackIsPostedAndUnsentTextKeptAsADraft() throws Exception {
		serve("1.0");
		MainShowActivity main = start().get();
		shadowOf(main).clearNextStartedActivities();
		click(main, R.id.feedback);
		ActivityController<FeedbackActivity> first = open(main);
		View submit = first.get().findViewById(R.id.submit);
		// Submit is enabled only while the feedback text is not empty.
		assertFalse(submit.isEnabled());
		type(first.get(), R.id.feedback, "more colours");
		assertTrue(submit.isEnabled());
		type(first.get(), R.id.feedback, "");
		assertFalse(submit.isEnabled());
		type(first.get(), R.id.feedback, "more colours");
		click(first.get(), R.id.back);
		// The screen is left with back and destroyed, so the typed text must return from the draft
		// when the screen is reopened.
		first.pause().stop().destroy();

		click(main, R.id.feedback);
		FeedbackActivity again = next(main);
		assertEquals("more colours", ((EditText) again.findViewById(R.id.feedback)).getText().toString());
		click(again, R.id.submit);
		await(again::isFinishing);
		assertEquals(string(R.string.feedback_sent), toast());
		// The server writes the feedback text followed by a newline.
		assertEquals("more colours\n", new String(Files.readAllBytes(received.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void newerVersionShowsTheRedDotAndTheTapSaysSo() throws Exception {
		serve("1.0.1");
		MainShowActivity main = start().get();
		View redDot = main.findViewById(R.id.red_dot);
		// With server version 1.0.1, the red dot appears without any tap and no dialog is shown
		// until the version entry is tapped.
		await(() -> redDot.getVisibility() == View.VISIBLE);
		assertNull(dialog());
		click(main, R.id.version);
		await(() -> showing(R.string.new_version));
	}

	@Test
	public void versionCheckAnswersWhenNoNewerOneOrNoServer() throws Exception {
		// With server version 0.9, the tap answers with the newest-version toast and the red dot
		// stays hidden.
		serve("0.9");
		MainShowActivity main = start().get();
		click(main, R.id.version);
		await(() -> string(R.string.newest_version).equals(toast()));
		assertEquals(View.GONE, main.findViewById(R.id.red_dot).getVisibility());

		// Stopping the server makes the next check fail, which is reported by its own toast.
		server.stop(0);
		server = null;
		click(main, R.id.version);
		await(() -> string(R.string.version_check_failed).equals(toast()));
	}
}
