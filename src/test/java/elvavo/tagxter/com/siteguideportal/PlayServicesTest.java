/*
 * Covers what MainActivity does once Play Services are installed. It stores a push token, puts the
 * token in the start URL and creates the notification channel. It also counts at most one start
 * per day and launches the in-app review on the tenth counted start. The review is marked as shown
 * only when the store app is installed too, and a start within a day of the last recorded one
 * leaves the counter unchanged.
 */
package elvavo.tagxter.com.siteguideportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.URLEncoder;
import java.time.Duration;

import app.prefs.PrefKey;
import app.prefs.PreferenceUtils;

public class PlayServicesTest extends AppTest {

	private boolean reviewShown() {
		return PreferenceUtils.getBoolean(app, PrefKey.IN_APP_REVIEW_SHOWN.getValue(), false);
	}

	private int startCount() {
		return PreferenceUtils.getInt(app, PrefKey.APP_START_COUNTER.getValue(), 0);
	}

	/** A start a day and a minute after the last recorded one, with this many counted before. */
	private void startNextDay(int countedStarts) {
		PreferenceUtils.setInt(app, PrefKey.APP_START_COUNTER.getValue(), countedStarts);
		// With the last start recorded at 0 and the clock moved on by a day and a minute, the next
		// launch counts as a new day.
		PreferenceUtils.setString(app, PrefKey.TIMESTAMP_LAST_APP_START.getValue(), "0");
		ShadowSystemClock.advanceBy(Duration.ofDays(1).plusMinutes(1));
		launch();
		finishPage();
		// Idling lets the work posted after the page finishes, including any review request, run
		// before the test checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pushTokenIsStoredAndCarriedByTheStartUrl() throws Exception {
		installPlayServices();
		launch();
		String token = PreferenceUtils.getString(app, PrefKey.DEVICE_TOKEN.getValue());
		assertFalse(token.isEmpty());
		// The token is URL-encoded in UTF-8 and appended as the last query parameter.
		assertEquals(HOME + "&device_token=" + URLEncoder.encode(token, "utf-8"), page.getLastLoadedUrl());
		assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(ConfigHelper.NOTIFICATION_CHANNEL_ID));
	}

	@Test
	public void reviewIsLaunchedOnTheTenthDailyStartOnly() {
		installPlayServices();
		install("com.android.vending");
		// 8 counted starts become 9, which is not yet the tenth, so no review is shown.
		startNextDay(8);
		assertEquals(9, startCount());
		assertFalse(reviewShown());

		startNextDay(9);
		assertEquals(10, startCount());
		assertTrue(reviewShown());
	}

	@Test
	public void startsWithinADayAreNotCountedAndAFailedReviewRequestIsNotMarked() {
		installPlayServices();
		PreferenceUtils.setInt(app, PrefKey.APP_START_COUNTER.getValue(), 9);
		// The clock is not advanced, so this start falls within a day of the recorded time 0 and
		// the counter stays at 9.
		PreferenceUtils.setString(app, PrefKey.TIMESTAMP_LAST_APP_START.getValue(), "0");
		launch();
		finishPage();
		assertEquals(9, startCount());

		// The tenth start is counted, but without the store app installed the review is not marked
		// as shown.
		startNextDay(9);
		assertEquals(10, startCount());
		assertFalse(reviewShown());
	}
}
