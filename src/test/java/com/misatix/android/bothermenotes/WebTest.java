/*
 * Drives WebViewerActivity under Robolectric and checks what it loads against the test web server
 * reached through StandInWeb. It covers the website and privacy policy URLs, the flower page whose
 * HTML comes from the server after TemplateManager refreshes, and the click line the server
 * records when that page's link is followed. The no-network toast is triggered by calling the
 * WebViewClient error callback directly. The crash test logs a crash, starts again and waits until
 * the log is posted to the server's crashreports folder and deleted. setUp saves the process-wide
 * uncaught-exception handler and tearDown puts it back, so a handler installed during a test does
 * not reach later tests.
 */
package com.misatix.android.bothermenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Web pages, the flower page's click counter and crash reports, against the stand-in web server. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {
	/**
	 * The default handler seen before each test; NewFeatureActivity's startup in the crash test
	 * replaces it.
	 */
	private Thread.UncaughtExceptionHandler handlerBefore;

	@Before
	public void setUp() {
		handlerBefore = Thread.getDefaultUncaughtExceptionHandler();
		StandInWeb.countTasks();
	}

	@After
	public void tearDown() {
		// Restored even when a test fails, because the default handler is global to the JVM.
		Thread.setDefaultUncaughtExceptionHandler(handlerBefore);
	}

	/**
	 * Builds a WebViewerActivity, optionally with one boolean extra set to true, and returns its
	 * WebView; with null the activity gets no extra and opens the website.
	 */
	private static WebView viewer(String extra) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewerActivity.class);
		if (extra != null)
			intent.putExtra(extra, true);
		// setup() runs the activity through create, start and resume, so the page has already been
		// loaded when callers query the shadow.
		return (WebView) Robolectric.buildActivity(WebViewerActivity.class, intent).setup().get().findViewById(R.id.webView);
	}

	@Test
	public void showsWebsiteAndPrivacyPolicy() throws Exception {
		// The URL the activity passed to loadUrl.
		String site = shadowOf(viewer(null)).getLastLoadedUrl();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.nosapp_website_url), site);
		assertTrue(StandInWeb.fetch(site).contains("<h1>BotherMe Notes</h1>"));
		String policy = shadowOf(viewer("EXTRA_SHOW_PRIVACY_POLICY")).getLastLoadedUrl();
		assertTrue(StandInWeb.fetch(policy).contains("<h1>Privacy policy</h1>"));
	}

	/**
	 * The mcc310 qualifier runs this test with mobile country code 310 as the device
	 * configuration.
	 */
	@Test
	@Config(qualifiers = "mcc310")
	public void showsFlowerPageFromServerAndCountsItsClick() throws Exception {
		// Templates are reset and refreshed from the server, and StandInWeb finishes its pending
		// work before the page is read.
		TemplateManager.reInit();
		TemplateManager.actualizeCategories(RuntimeEnvironment.getApplication());
		StandInWeb.finishTasks();
		String page = StandInWeb.fetch("https://www.notes-server.example/templates/flowerb.html").trim();

		WebView webView = viewer("EXTRA_SHOW_1800FLOWERS");
		// The flower page is not loaded by URL but as data with a base URL, and that data must
		// equal the server file with surrounding whitespace trimmed.
		assertEquals(page, shadowOf(webView).getLastLoadDataWithBaseURL().data);
		File clicks = new File(StandInWeb.store(), "clicks.txt");
		long before = count(clicks);
		// (?s) lets . cross newlines, and the leading .* is greedy, so the last href in the page
		// wins: for <a href="x">…<a href="y"> the result is y.
		String link = page.replaceFirst("(?s).*href=\"([^\"]*)\".*", "$1");
		// false means the WebView follows the link itself instead of the client taking it over.
		assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
		// The server appends one line per counted click; waiting for exactly one more than before
		// ignores clicks from earlier runs.
		StandInWeb.waitFor(() -> count(clicks) == before + 1);
	}

	/**
	 * Counts the lines equal to fl_botherme, 0 when the file does not exist yet; I/O errors are
	 * rethrown unchecked so the lambda passed to waitFor can call it.
	 */
	private static long count(File clicks) {
		try {
			return clicks.exists() ? Files.readAllLines(clicks.toPath()).stream().filter("fl_botherme"::equals).count() : 0;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void pageErrorShowsNoNetworkToast() {
		WebView webView = viewer(null);
		shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", "https://www.appmaker.example/");
		// The toast joins the no_network string, a colon and space, and the error description.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_network) + ": net::ERR_NAME_NOT_RESOLVED",
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void crashIsLoggedThenPostedAndDeleted() throws Exception {
		NewFeatureActivity first = Robolectric.buildActivity(NewFeatureActivity.class).setup().get();
		// The startup path must install the app's crash handling before the thread below dies.
		first.continueStartup(null);
		long started = System.currentTimeMillis();
		// The log stamp has only whole seconds; sleeping over a second makes the crash fall into a
		// later second than the start.
		Thread.sleep(1100);
		// nanoTime makes the marker unique, so an entry left by another run cannot match.
		String marker = "stand-in crash " + System.nanoTime();
		Thread crashing = new Thread(() -> { throw new IllegalStateException(marker); });
		crashing.start();
		// join returns after the uncaught-exception handler has run on the crashing thread, so the
		// log is written.
		crashing.join();
		File log = first.getFileStreamPath("crashlog.txt");
		String entry = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertTrue(entry.contains("java.lang.IllegalStateException: " + marker));
		assertTrue(entry.endsWith("\n=================\n"));
		// the entry carries the time of the crash, not of the start
		long stamp = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(entry.substring(0, entry.indexOf('\n'))).getTime();
		// With started at 12345678 ms the bound is 12345000 + 1000 = 12346000; a stamp taken at
		// start, rounded down, would be 12345000 and fail.
		assertTrue(stamp >= started / 1000 * 1000 + 1000);

		// the next start posts the log and deletes it
		Robolectric.buildActivity(NewFeatureActivity.class).setup().get().continueStartup(null);
		// Deletion is the signal that posting has finished.
		StandInWeb.waitFor(() -> !log.exists());
		File[] reports = new File(StandInWeb.store(), "crashreports").listFiles();
		// True once any report on the server equals the whole logged entry byte for byte.
		boolean posted = false;
		for (File report : reports)
			posted |= new String(Files.readAllBytes(report.toPath()), "UTF-8").equals(entry);
		assertTrue(posted);
	}
}
