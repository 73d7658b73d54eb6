/*
 * The link comes from a system property. An empty or absent value picks the launcher intent, and
 * any other value is parsed as a URI for a VIEW intent. setup drives the activity through create,
 * start and resume before the WebView's last loaded URL is read through its shadow.
 */
package elvavo.tagxter.com.siteguideportal;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, as README shows: MainActivity from its launcher intent, or
 * from a VIEW intent for the link given as -Dlink=..., and prints the URL its WebView loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		String link = System.getProperty("link", "");
		Intent intent = link.isEmpty()
				? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				: new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// String concatenation prints "null" when nothing was loaded, and the test asserts
		// nothing, so it passes whatever URL was loaded.
		System.out.println("Loaded: " + shadowOf((android.webkit.WebView) activity.findViewById(com.tagxter.siteguideportal.R.id.webView)).getLastLoadedUrl());
	}
}
