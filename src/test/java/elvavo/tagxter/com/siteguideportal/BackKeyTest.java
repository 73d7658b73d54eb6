/*
 * Presses back through onKeyDown and follows the activity across restarts. On the home page, back
 * leaves the activity running. Off the home page, back finishes it and restarts it with the caller
 * set to goBackUserAction. The restarted activity shows a toast, and a second back exits only
 * within two seconds.
 */
package elvavo.tagxter.com.siteguideportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.tagxter.siteguideportal.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class BackKeyTest extends AppTest {

	private void back() {
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
	}

	@Test
	public void backOffHomeRestartsAndASecondBackWithinTwoSecondsExits() {
		launch();
		back();
		assertFalse(activity.isFinishing());

		webView.loadUrl("https://www.site.guide/tour");
		back();
		assertTrue(activity.isFinishing());
		Intent restart = nextStarted();
		assertEquals("goBackUserAction", restart.getStringExtra("caller"));

		start(restart);
		assertEquals(activity.getString(R.string.click_again_to_close_app), ShadowToast.getTextOfLatestToast());
		back();
		assertTrue(activity.isFinishing());

		start(restart);
		// At 2001 ms the two-second window has just passed, so this back counts as a first press
		// and does not finish the activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001));
		back();
		assertFalse(activity.isFinishing());
	}
}
