/*
 * Checks how shouldOverrideUrlLoading treats URLs the page navigates to. tel and mailto open the
 * dialer and the mail app, elvavo:open-store opens this app's store page,
 * elvavo:open-push-notifications-settings opens this app's notification settings, and a web URL
 * that another app handles is passed to that app. Any other URL stays in the WebView. A command
 * with no app to handle it ends in a toast. A link that asks for a new window opens outside the
 * app; in lock task mode, or when no app can open it, a notice ending with the URL is shown
 * instead.
 */
package elvavo.tagxter.com.siteguideportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class PageCommandsTest extends AppTest {

	/**
	 * true means the app took the URL, so the WebView does not load it.
	 */
	private boolean command(String url) {
		WebViewClient client = page.getWebViewClient();
		return client.shouldOverrideUrlLoading(webView, url);
	}

	@Test
	public void commandsOpenTheirAppsAndOtherUrlsStayInTheWebView() {
		launch();
		handles(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:123")));
		handles(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:a@b.c")));
		handles(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.tagxter.siteguideportal")));
		// Registering a handler for this navi link is what makes the app pass it on; the tour link
		// below has none and stays in the WebView.
		handles(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.site.guide/navi/7")));

		assertTrue(command("tel:123"));
		assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());
		assertTrue(command("mailto:a@b.c"));
		assertEquals(Intent.ACTION_SENDTO, nextStarted().getAction());
		assertTrue(command("elvavo:open-store"));
		assertEquals("market://details?id=com.tagxter.siteguideportal", nextStarted().getDataString());
		assertTrue(command("elvavo:open-push-notifications-settings"));
		Intent settings = nextStarted();
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
		assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
		assertTrue(command("https://www.site.guide/navi/7"));
		assertEquals("https://www.site.guide/navi/7", nextStarted().getDataString());

		// No app is registered for this URL, so it stays in the WebView and nothing is started.
		assertFalse(command("https://www.site.guide/tour"));
		assertNull(nextStarted());
	}

	@Test
	public void commandsWithoutAnAppToastOrNotice() {
		launch();
		// No handlers are registered in this test, so each command ends in a toast instead of an
		// intent.
		command("tel:123");
		assertEquals(activity.getString(com.tagxter.siteguideportal.R.string.telephony_not_possible), ShadowToast.getTextOfLatestToast());
		command("mailto:a@b.c");
		assertEquals(activity.getString(com.tagxter.siteguideportal.R.string.mail_not_possible), ShadowToast.getTextOfLatestToast());
		command("elvavo:open-store");
		assertEquals(activity.getString(com.tagxter.siteguideportal.R.string.play_store_app_not_available), ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());
	}

	@Test
	public void newWindowLinksOpenOutsideWithANoticeWhereTheyCannot() {
		launch();
		handles(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.org/")));
		// onCreateWindow gets no URL of its own, so the link's URL comes from the hit test result
		// set here.
		page.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://other.org/"));
		// false means no new WebView window is created; the link is opened outside the app
		// instead.
		assertFalse(page.getWebChromeClient().onCreateWindow(webView, false, true, null));
		assertEquals("https://other.org/", nextStarted().getDataString());

		ActivityManager activityManager = activity.getSystemService(ActivityManager.class);
		// In locked task mode the link is not opened, and it appears in the notice instead.
		shadowOf(activityManager).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_LOCKED);
		page.getWebChromeClient().onCreateWindow(webView, false, true, null);
		assertNull(nextStarted());
		assertTrue(dialogText().endsWith(" https://other.org/"));

		shadowOf(activityManager).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_NONE);
		// No app handles this URL, so it also ends in the notice.
		page.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://none.org/"));
		page.getWebChromeClient().onCreateWindow(webView, false, true, null);
		assertNull(nextStarted());
		assertTrue(dialogText().endsWith(" https://none.org/"));
	}
}
