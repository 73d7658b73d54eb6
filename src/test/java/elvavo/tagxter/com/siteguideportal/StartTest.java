/*
 * Checks what the activity loads when it starts. A launcher start loads HOME behind the loading
 * image and progress bar. Once the page finishes, both hide, the config and page-finished scripts
 * are injected, and the start counter reaches 1. Links into site.guide load as given, with os,
 * version and device token added, and any other link loads HOME.
 */
package elvavo.tagxter.com.siteguideportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.tagxter.siteguideportal.R;

import org.junit.Test;

import app.prefs.PrefKey;
import app.prefs.PreferenceUtils;

public class StartTest extends AppTest {

	@Test
	public void launcherStartLoadsHomeAndFinishesPage() {
		grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
		launch();
		assertEquals(HOME, page.getLastLoadedUrl());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingScreenImage).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());

		// Cleared so that indexes 0 and 1 hold only the scripts run when the page finishes.
		page.scripts.clear();
		finishPage();

		assertEquals(View.GONE, activity.findViewById(R.id.loadingScreenImage).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
		assertTrue(page.scripts.get(0).startsWith("injectConfig({"));
		assertEquals("injectPageFinished(true)", page.scripts.get(1));
		assertEquals(1, PreferenceUtils.getInt(activity, PrefKey.APP_START_COUNTER.getValue(), 0));
	}

	@Test
	public void deepLinksLoadSiteGuideWithVersionAndOthersLoadHome() {
		// The space comes back as + in the URL, showing the token is form-encoded.
		PreferenceUtils.setString(app, PrefKey.DEVICE_TOKEN.getValue(), "a b");
		open("https://tours.site.guide/tour");
		assertEquals("https://tours.site.guide/tour?os=android&version=1.13.2&device_token=a+b", page.getLastLoadedUrl());

		// site.guide appearing only in the path is no deep link; HOME already has a query, so the
		// token follows with &.
		open("https://example.com/site.guide");
		assertEquals(HOME + "&device_token=a+b", page.getLastLoadedUrl());

		controller.pause();
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://site.guide/tour?id=7")));
		controller.resume();
		assertEquals("http://site.guide/tour?id=7&os=android&version=1.13.2&device_token=a+b", page.getLastLoadedUrl());
		webView.loadUrl(HOME);
		controller.pause().resume();
		assertEquals(HOME, page.getLastLoadedUrl());
	}
}
