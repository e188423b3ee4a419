package com.misatix.android.bothermenotes;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * For the tests that reach the stand-in web server (stubs/webserver, started by .ci/servers):
 * runs the app's AsyncTasks on threads the tests can wait for, fetches pages, and finds the
 * folder where the server keeps what was posted to it.
 */
final class StandInWeb {
	private static final ExecutorService POOL = Executors.newCachedThreadPool();
	private static final AtomicInteger RUNNING = new AtomicInteger();

	/** Runs every AsyncTask of the app on a counted background thread. */
	static void countTasks() {
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			RUNNING.incrementAndGet();
			POOL.execute(() -> {
				try {
					r.run();
				} finally {
					RUNNING.decrementAndGet();
				}
			});
		});
	}

	/**
	 * Runs the main looper until all AsyncTasks started so far (and those they start) are done.
	 * The main looper waits for the background work of those started so far first: Robolectric's
	 * BitmapFactory.decodeFile creates the missing file it is asked for (a device's does not), so a
	 * list laid out before its previews are in leaves an empty template file behind (T<id>.png),
	 * which then counts as downloaded.
	 */
	static void finishTasks() throws InterruptedException {
		for (long end = System.nanoTime() + 60_000_000_000L; RUNNING.get() > 0 && System.nanoTime() < end; )
			Thread.sleep(20);
		waitFor(() -> RUNNING.get() == 0);
	}

	/** Runs the main looper until the condition holds (at most 60 s). */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.nanoTime() + 60_000_000_000L;
		while (System.nanoTime() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	static String fetch(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The folder where the running stand-in keeps uploads, crash reports and clicks. */
	static File store() throws Exception {
		return new File(fetch("https://www.notes-server.example/stand-in/store").trim());
	}
}
