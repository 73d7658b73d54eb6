/*
 * Follows a page's file input through MainActivity. onShowFileChooser asks for the camera
 * permission with request code 125 when it is missing, then starts a chooser for content that also
 * offers camera capture when a camera app exists and the permission is granted. The result goes
 * back through the page's ValueCallback, recorded here in handedToPage. A picked file is copied
 * under a new name into Pictures/ElvaVo/TempImageCopies, an OK result without data gives the
 * camera's output URI, and a cancel or an unreadable file gives null.
 */
package elvavo.tagxter.com.siteguideportal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.webkit.ValueCallback;

import com.tagxter.siteguideportal.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class FileUploadTest extends AppTest {

	private final List<Uri[]> handedToPage = new ArrayList<>();
	/**
	 * Each callback appends one entry, so the nth result is at index n-1; null results are kept as
	 * entries too.
	 */
	private final ValueCallback<Uri[]> callback = handedToPage::add;

	@Before
	public void startWithACamera() {
		// Registering a handler for image capture is what lets the chooser offer the camera;
		// @Before runs this ahead of every test.
		handles(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
		launch();
	}

	private void fileInput() {
		page.getWebChromeClient().onShowFileChooser(webView, callback, null);
	}

	private Intent chooser() {
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser;
	}

	private Uri cameraUri(Intent chooser) {
		Parcelable[] initial = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		// The first initial intent is the camera one, and its output extra is the URI a photo
		// would be written to.
		return ((Intent) initial[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
	}

	private Intent chooserWithCamera() {
		// Granting first skips the permission request, so the chooser is started at once.
		grant(Manifest.permission.CAMERA);
		fileInput();
		return chooser();
	}

	@Test
	public void fileInputAsksForTheCameraThenCopiesThePickedImage() throws Exception {
		fileInput();
		assertEquals(125, shadowOf(activity).getLastRequestedPermission().requestCode);
		grant(Manifest.permission.CAMERA);
		activity.onRequestPermissionsResult(125, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
		Intent chooser = chooser();
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getAction());

		File picked = new File(app.getCacheDir(), "scan.v2.png");
		Files.write(picked.toPath(), new byte[]{1, 2, 3});
		// Returning RESULT_OK with the file's URI as data counts as picking that file.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

		File copy = new File(handedToPage.get(0)[0].getPath());
		// The copy gets a new name of digits with the .png extension; the source name scan.v2.png
		// is not kept.
		assertTrue(copy.getName().matches("ElvaVo\\d+\\.png"));
		assertTrue(copy.getParent().endsWith("Pictures/ElvaVo/TempImageCopies"));
		assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void deniedCameraStillOpensTheChooserWithoutIt() {
		fileInput();
		activity.onRequestPermissionsResult(125, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
		assertEquals(activity.getString(R.string.camera_permission_denied), ShadowToast.getTextOfLatestToast());
		// When the permission is denied, the chooser has no camera entry.
		assertEquals(0, chooser().getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
	}

	@Test
	public void cancelNoDataAndFailedCopyResults() {
		Intent chooser = chooserWithCamera();
		Uri camera = cameraUri(chooser);
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		assertNull(handedToPage.get(0));
		// Cancelling deletes the camera URI that was set up for the unused capture.
		assertTrue(shadowOf(app.getContentResolver()).getDeletedUris().contains(camera));

		chooser = chooserWithCamera();
		camera = cameraUri(chooser);
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
		// OK without data is taken as a photo from the camera, so the camera URI goes to the page.
		assertArrayEquals(new Uri[]{camera}, handedToPage.get(1));

		chooser = chooserWithCamera();
		// This file does not exist, so the copy fails, the page gets null and a toast is shown.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///missing/a.png")));
		assertNull(handedToPage.get(2));
		assertEquals(activity.getString(R.string.corrupted_image), ShadowToast.getTextOfLatestToast());
	}
}
