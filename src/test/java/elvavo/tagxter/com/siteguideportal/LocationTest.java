/*
 * Feeds simulated GPS fixes to MainActivity and checks what reaches the page and the preferences.
 * Without Play Services the activity listens to the GPS provider directly; with them it uses a
 * fused client, seen here as a GPS request every 500 ms. Each fix is stored and injected along
 * with a compass-accuracy flag, and a page that finishes gets the stored fix only if that fix is
 * under a minute old. Turning GPS off restarts the activity into its GPS dialog, and the compass
 * is listened to for 500 ms out of every 10 seconds.
 */
package elvavo.tagxter.com.siteguideportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.tagxter.siteguideportal.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

import app.prefs.PrefKey;
import app.prefs.PreferenceUtils;

public class LocationTest extends AppTest {

	private ShadowLocationManager gps;

	@Before
	public void grantLocation() {
		grant(Manifest.permission.ACCESS_FINE_LOCATION);
		gps = shadowOf(app.getSystemService(LocationManager.class));
	}

	/**
	 * Every fix is at 47.5, 8.25 with accuracy 4; only the time differs between tests, because the
	 * time decides the one-minute age check.
	 */
	private Location fix(long time) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(47.5);
		location.setLongitude(8.25);
		location.setAccuracy(4f);
		location.setTime(time);
		return location;
	}

	private void deliver(Location location) {
		gps.simulateLocation(location);
		// Idling the main looper lets the listener handle the fix before the test checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void withoutPlayServicesGpsFixesAreStoredAndInjectedUntilPause() {
		launch();
		deliver(fix(1234L));
		// The float accuracy 4f prints as 4.0, and the flag is false because no compass accuracy
		// was reported.
		assertEquals("injectLocation(47.5, 8.25, 4.0, false)", lastScript());
		assertEquals("1234", PreferenceUtils.getString(app, PrefKey.LAST_LOCATION_TIME.getValue()));
		assertEquals("47.5", PreferenceUtils.getString(app, PrefKey.LAST_LOCATION_LAT.getValue()));
		controller.pause();
		// Pausing removes the location listener.
		assertTrue(gps.getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void withPlayServicesTheFusedClientAsksEvery500Ms() {
		installPlayServices();
		launch();
		assertEquals(500L, gps.getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
		deliver(fix(1234L));
		assertEquals("injectLocation(47.5, 8.25, 4.0, false)", lastScript());
		controller.pause();
		assertTrue(gps.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
	}

	@Test
	public void onlyAStoredFixUnderAMinuteOldIsInjectedWhenAPageFinishes() {
		launch();
		// This fix is 61 seconds old, past the one-minute limit, so the finished page must not
		// receive it.
		deliver(fix(System.currentTimeMillis() - 61_000L));
		page.scripts.clear();
		finishPage();
		assertFalse(page.scripts.stream().anyMatch(script -> script.startsWith("injectLocation")));

		deliver(fix(System.currentTimeMillis() - 59_000L));
		page.scripts.clear();
		finishPage();
		// At 59 seconds old the fix qualifies; it arrives as the third script, after two others
		// sent when the page finishes.
		assertEquals("injectLocation(47.5, 8.25, 4.0, false)", page.scripts.get(2));
	}

	@Test
	public void gpsTurnedOffRestartsWithTheGpsDialog() {
		launch();
		// Turning the provider off while the activity runs makes it finish and start itself again.
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		Intent restart = nextStarted();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		start(restart);
		assertEquals(activity.getString(R.string.no_gps_available), dialogText());
	}

	@Test
	public void compassIsSampledFor500MsEvery10SecondsAndSetsTheFlag() {
		// Both sensor features are declared so that the activity sets up the compass.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
		SensorManager sensors = app.getSystemService(SensorManager.class);
		Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sensors).addSensor(magnetometer);
		launch();
		shadowOf(Looper.getMainLooper()).idle();
		// The first registered sensor listener is taken as the compass.
		SensorEventListener compass = shadowOf(sensors).getListeners().get(0);
		// High accuracy makes the flag true in the next injected location.
		compass.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
		deliver(fix(1234L));
		assertEquals("injectLocation(47.5, 8.25, 4.0, true)", lastScript());

		// After 500 ms the listener is removed, and 9500 ms later, 10 seconds after it started, a
		// new one is registered.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9500));
		assertEquals(1, shadowOf(sensors).getListeners().size());
		// Low accuracy from the new listener turns the flag back to false.
		shadowOf(sensors).getListeners().get(0).onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
		deliver(fix(1234L));
		assertEquals("injectLocation(47.5, 8.25, 4.0, false)", lastScript());
	}
}
