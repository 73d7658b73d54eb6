/*
 * Covers the notices MainActivity shows in a dialog and what their buttons and links do. No
 * network leads to a restart, GPS off links to location settings, and a denied location permission
 * links to the app's settings while a granted one reloads the page. A page that has not finished
 * after 30 seconds shows the offline notice and logs a report. Each case sets host state before
 * launch, then reads the dialog text and the intent that was started.
 */
package elvavo.tagxter.com.siteguideportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.CountDownTimer;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.tagxter.siteguideportal.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

public class DialogsTest extends AppTest {

	/**
	 * Finds the one clickable span in the dialog's message and clicks it, and fails if there is
	 * not exactly one span.
	 */
	private void clickMarkedLink() {
		TextView text = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.mobile_state_alert_dialog);
		Spanned message = (Spanned) text.getText();
		ClickableSpan[] links = message.getSpans(0, message.length(), ClickableSpan.class);
		assertEquals(1, links.length);
		links[0].onClick(text);
	}

	@Test
	public void offlineNoticeRestartsTheApp() {
		// An inactive default network is what makes the launch treat the device as offline here.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
		launch();
		assertEquals(activity.getString(R.string.no_internet_available), dialogText());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The restart is seen only after the main looper has been idled following the click.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void gpsOffDialogLinksToLocationSettings() {
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		launch();
		assertEquals(activity.getString(R.string.no_gps_available), dialogText());
		clickMarkedLink();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void locationPermissionResultReloadsOrLinksToAppSettings() {
		launch();
		// 124 is the request code the activity uses for location. Robolectric does not answer the
		// request, so the result is delivered by hand below.
		assertEquals(124, shadowOf(activity).getLastRequestedPermission().requestCode);
		activity.onRequestPermissionsResult(124, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
		assertEquals(activity.getString(R.string.app_needs_permissions), dialogText());
		clickMarkedLink();
		assertEquals("package:" + app.getPackageName(), nextStarted().getDataString());
		// A denial must not reload the page.
		assertEquals(0, page.getReloadInvocations());

		grant(Manifest.permission.ACCESS_FINE_LOCATION);
		activity.onRequestPermissionsResult(124, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals(1, page.getReloadInvocations());
	}

	@Test
	public void pageNotFinishedIn30SecondsStopsWithANoticeAndAReport() {
		launch();
		// Without the location permission, the timeout timer is never started.
		CountDownTimer timeout = ReflectionHelpers.getField(activity, "timeoutTimer");
		assertFalse(shadowOf(timeout).hasStarted());

		grant(Manifest.permission.ACCESS_FINE_LOCATION);
		// A second launch, with permission granted, builds a new activity whose timer does run.
		launch();
		timeout = ReflectionHelpers.getField(activity, "timeoutTimer");
		assertEquals(30_000L, shadowOf(timeout).getMillisInFuture());
		// invokeFinish fires the timer's finish at once instead of waiting 30 seconds.
		shadowOf(timeout).invokeFinish();
		assertEquals(activity.getString(R.string.no_internet_available), dialogText());
		// The report is found as the first log entry that carries a throwable, and it must have
		// been logged under the Bugsnag tag.
		assertEquals("Bugsnag", ShadowLog.getLogs().stream().filter(log -> log.throwable != null).findFirst().get().tag);
	}
}
