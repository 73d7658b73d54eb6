package elvavo.tagxter.com.siteguideportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import com.tagxter.siteguideportal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import app.prefs.PrefKey;
import app.prefs.PreferenceUtils;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebViewShadow.class)
public class StartTest {

	@Test
	public void launcherStartLoadsHomeAndFinishesPage() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.POST_NOTIFICATIONS);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		AdvancedWebView webView = activity.findViewById(R.id.webView);
		PageWebViewShadow page = Shadow.extract(webView);
		assertEquals("https://www.site.guide?os=android&version=1.13.2", page.getLastLoadedUrl());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingScreenImage).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());

		page.scripts.clear();
		page.getWebViewClient().onPageFinished(webView, page.getLastLoadedUrl());

		assertEquals(View.GONE, activity.findViewById(R.id.loadingScreenImage).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
		assertTrue(page.scripts.get(0).startsWith("injectConfig({"));
		assertEquals("injectPageFinished(true)", page.scripts.get(1));
		assertEquals(1, PreferenceUtils.getInt(activity, PrefKey.APP_START_COUNTER.getValue(), 0));
	}
}
