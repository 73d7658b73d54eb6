/*
 * Drives the QR scanner through the activity. The page asks for the scanner with the
 * elvavo:start-scanner URL, and the activity checks for a camera and the CAMERA permission. It
 * then swaps the web view for the scanner and hands a read to the page as an escaped JavaScript
 * string. The reader view never decodes frames, so reads are fed straight to
 * activity.onQRCodeRead. Time moves only when the main looper is idled, and both the read gate and
 * the overlay hide wait on it.
 */
package elvavo.tagxter.com.siteguideportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.tagxter.siteguideportal.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class QrScannerTest extends AppTest {

	private final PointF[] points = {new PointF(1, 2)};

	private void startScanner() {
		page.getWebViewClient().shouldOverrideUrlLoading(webView, "elvavo:start-scanner");
	}

	private void openScannerWithCamera() {
		// Without this feature the scanner stops at the no_camera_available toast, as
		// noCameraGivesAToast shows.
		shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.camera.any", true);
		grant(Manifest.permission.CAMERA);
		launch();
		startScanner();
	}

	private void after(long ms) {
		// Runs the delayed tasks that fall due within ms; the points overlay hide and the read
		// timing both depend on this clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	private boolean injected() {
		// A read counts as delivered once page.scripts holds a call to injectQrCodeContent.
		return page.scripts.stream().anyMatch(script -> script.startsWith("injectQrCodeContent"));
	}

	@Test
	public void noCameraGivesAToast() {
		launch();
		startScanner();
		assertEquals(activity.getString(R.string.no_camera_available), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, visibility(R.id.qr_code_view));
	}

	@Test
	public void scannerAsksForTheCameraThenHandsAReadToThePage() {
		shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.camera.any", true);
		launch();
		startScanner();
		// The denied and granted answers below are sent back with this same request code.
		assertEquals(126, shadowOf(activity).getLastRequestedPermission().requestCode);
		activity.onRequestPermissionsResult(126, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
		assertEquals(activity.getString(R.string.camera_permission_denied_qr_code_scanner), dialogText());
		assertEquals(View.GONE, visibility(R.id.qr_code_view));

		grant(Manifest.permission.CAMERA);
		activity.onRequestPermissionsResult(126, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals(View.VISIBLE, visibility(R.id.qr_code_view));
		assertEquals(View.VISIBLE, visibility(R.id.flashlight_checkbox));
		assertEquals(View.GONE, visibility(R.id.webView));

		// The first read only flashes the overlay, which is gone within 400 ms; the same text read
		// 2100 ms later passes the gate and is injected.
		activity.onQRCodeRead("a\"b\\c", points);
		assertEquals(View.VISIBLE, visibility(R.id.points_overlay_view));
		after(400);
		assertEquals(View.GONE, visibility(R.id.points_overlay_view));
		after(1700);
		activity.onQRCodeRead("a\"b\\c", points);
		// The quote and the backslash of the read come out backslash-escaped inside the string
		// literal.
		assertEquals("injectQrCodeContent(\"a\\\"b\\\\c\")", lastScript());
		assertEquals(View.VISIBLE, visibility(R.id.webView));
		assertEquals(View.GONE, visibility(R.id.qr_code_view));
	}

	@Test
	public void aReadCountsOnlyMoreThanTwoAndUnderThreeSecondsAfterTheFirst() {
		openScannerWithCamera();
		// Reads land at 0, 1900, 3100 and 5200 ms: 1900 is too soon, and 3100 is too late and
		// starts a new window. 5200 is 2100 ms into that window, so only that read is injected.
		activity.onQRCodeRead("code", points);
		after(1900);
		activity.onQRCodeRead("code", points);
		assertFalse(injected());
		after(1200);
		activity.onQRCodeRead("code", points);
		assertFalse(injected());
		after(2100);
		activity.onQRCodeRead("code", points);
		assertTrue(injected());
	}

	@Test
	public void backFromTheScannerReturnsToThePage() {
		openScannerWithCamera();
		// Back is consumed while the scanner shows, closing the scanner instead of finishing the
		// activity.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(View.VISIBLE, visibility(R.id.webView));
		assertEquals(View.GONE, visibility(R.id.qr_code_view));
		assertFalse(activity.isFinishing());
	}
}
