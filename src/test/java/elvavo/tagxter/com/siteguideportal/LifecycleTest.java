/*
 * Walks MainActivity through pause, resume and destroy and checks that each step reaches the
 * WebView and the stored visibility flag. Pause clears the flag, pauses the view and cancels the
 * page timeout. Resume sets the flag and sends the config and page state again. Destroy detaches
 * the view and destroys it.
 */
package elvavo.tagxter.com.siteguideportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.CountDownTimer;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import app.prefs.PrefKey;
import app.prefs.PreferenceUtils;

public class LifecycleTest extends AppTest {

	private boolean visible() {
		return PreferenceUtils.getBoolean(app, PrefKey.ACTIVITY_VISIBLE.getValue(), false);
	}

	@Test
	public void resumePauseAndDestroyFollowTheActivity() {
		// Location permission is granted so that the timeout timer exists and runs.
		grant(Manifest.permission.ACCESS_FINE_LOCATION);
		launch();
		assertTrue(visible());
		CountDownTimer timeout = ReflectionHelpers.getField(activity, "timeoutTimer");
		controller.pause();
		assertFalse(visible());
		assertTrue(page.wasOnPauseCalled());
		assertTrue(shadowOf(timeout).isCancelled());

		// Cleared so that the scripts sent on resume land at indexes 0 and 1.
		page.scripts.clear();
		controller.resume();
		assertTrue(visible());
		assertTrue(page.wasOnResumeCalled());
		assertTrue(page.scripts.get(0).startsWith("injectConfig({"));
		// The page has not finished loading in this test, so false is sent.
		assertEquals("injectPageFinished(false)", page.scripts.get(1));

		controller.pause().stop().destroy();
		assertNull(webView.getParent());
		assertTrue(page.wasDestroyCalled());
	}
}
