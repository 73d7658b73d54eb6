/*
 * Hosts a web portal in a WebView and connects it to device features: location, compass accuracy,
 * a QR scanner, a camera-or-file upload picker, a push token and several settings screens.
 * onCreate requests permissions and sets up location. Once the push token attempt finishes,
 * loadStartUrl picks the start address, installs the WebView clients and arms a load timeout. The
 * page sends commands to the app as URL loads, which handleUrlOverride intercepts, and results go
 * back to the page through pageHelper calls, JavaScript calls or the upload callback. Fields such
 * as dialogShowing, filePathCallback, cameraImageUri and pendingUrl carry state between lifecycle
 * callbacks, and many failure paths recover by finishing the activity and starting it again with
 * its current intent.
 */
package elvavo.tagxter.com.siteguideportal;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.prefs.PrefKey;
import app.prefs.PreferenceUtils;

import permissions.PermissionUtils;

import com.bugsnag.android.Bugsnag;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.messaging.FirebaseMessaging;
import com.tagxter.siteguideportal.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the QR read listener so qrCodeReaderView reports decoded text and corner points
 * directly to onQRCodeRead.
 */
@SuppressLint("LogNotTimber")
public class MainActivity extends Activity implements QRCodeReaderView.OnQRCodeReadListener {

	/**
	 * MIME filter for the content picker; openFileChooser applies it only when
	 * hasStoragePermission is true.
	 */
	private static final String[] imageMimeTypes = new String[]{"image/jpeg", "image/png"};
	PageHelper pageHelper;
	ConfigHelper configHelper;
	private FusedLocationProviderClient fusedLocationClient;
	private LocationCallback locationCallback;
	private LocationRequest locationRequest;
	private LocationManager locationManager;
	/**
	 * Pending WebView upload callback. openFileChooser sets it, and onActivityResult answers it
	 * and then clears it. The dialog buttons clear it too, so no later result reaches an old
	 * callback.
	 */
	protected ValueCallback filePathCallback;
	/**
	 * Camera output target for the current chooser session. takePendingUris hands it out once and
	 * clears it, and onActivityResult deletes it when a file was picked instead or the chooser was
	 * cancelled.
	 */
	private Uri cameraImageUri;
	private AlertDialog alertDialog;
	private AdvancedWebView webView;
	private ImageView loadingScreenImage;
	private CountDownTimer timeoutTimer;
	/**
	 * Set while one of this activity's dialogs is open. loadStartUrl, showPermissionsNeeded and
	 * onPageFinished check it so dialogs do not stack and the loading screen is not removed from
	 * under a dialog.
	 */
	private boolean dialogShowing;
	private ProgressBar progressBar;
	private QRCodeReaderView qrCodeReaderView;
	private CheckBox flashlightCheckBox;
	private TextView resultTextView;
	private SensorManager sensorManager;
	private SensorEventListener compassListener;
	/**
	 * True between onStart and onStop; the compass setup runnable only schedules its next run
	 * while this holds.
	 */
	private boolean started;
	private PointsOverlayView pointsOverlayView;
	private ProgressBar qrProgressBar;
	/**
	 * Time, in epoch milliseconds, of the first sighting of lastQrContent in the current window;
	 * onQRCodeRead uses it for the hold check.
	 */
	private Long lastQrScanTime;
	/**
	 * Base start address. It already carries a query, so getDeviceTokenParam can append with an
	 * ampersand. onKeyDown compares the current URL against it.
	 */
	final private String homeUrl = "https://www.site.guide?os=android&version=1.13.2";
	/**
	 * Armed for 2 seconds after a back-press restart; a second back press inside that window
	 * closes the task.
	 */
	private boolean backPressPending;
	private String caller;
	private RelativeLayout webViewContainer;
	private AlertDialog errorDialog;
	final private Handler compassHandler = new Handler();
	final private Handler sensorHandler = new Handler();
	private boolean compassAccurate = false;
	final private Handler overlayHandler = new Handler();
	/**
	 * Starts empty so the first non-empty scan always counts as new content.
	 */
	private String lastQrContent = "";
	private final Handler exitHandler = new Handler();
	/**
	 * onCreate posts this with a 2-second delay to end the double-back-press window; exitApp
	 * removes it before finishing.
	 */
	private final Runnable clearBackPressRunnable = new Runnable() {
		@Override
		public void run() {
			backPressPending = false;
		}
	};
	/**
	 * Path fragment that marks navigation links; handleUrlOverride and openExternalUri match the
	 * same literal.
	 */
	private final String naviPathSegment = "site.guide/navi/";
	private final String appFolderName = "ElvaVo";
	/**
	 * Set once any page finishes loading. It is passed to the page on each injectPageFinished
	 * call, including those made in onResume.
	 */
	private boolean pageFinished = false;

	/**
	 * Restarts with the same Intent object. loadStartUrl clears the VIEW action after handling a
	 * deep link, so a restart then loads homeUrl and does not reopen the link.
	 */
	private void restartActivity() {
		Intent intent = getIntent();
		finish();
		startActivity(intent);
	}

	/**
	 * Stores the fix as four strings so loadLastLocation can rebuild it. All four are written
	 * together because loadLastLocation gives up when any one of them is empty.
	 */
	private void saveLastLocation(Location location) {
		PreferenceUtils.setString(this, PrefKey.LAST_LOCATION_LAT.getValue(), String.valueOf(location.getLatitude()));
		PreferenceUtils.setString(this, PrefKey.LAST_LOCATION_LNG.getValue(), String.valueOf(location.getLongitude()));
		PreferenceUtils.setString(this, PrefKey.LAST_LOCATION_ACC.getValue(), String.valueOf(location.getAccuracy()));
		PreferenceUtils.setString(this, PrefKey.LAST_LOCATION_TIME.getValue(), String.valueOf(location.getTime()));
	}

	@TargetApi(Build.VERSION_CODES.M)
	private boolean collectMissingPermission(List list, String permission) {
		if (!(ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED)) {
			list.add(permission);
			return shouldShowRequestPermissionRationale(permission);
		}
		return true;
	}

	private Uri copyToTempFile(Uri uri) {
		// Copies go into a TempImageCopies subfolder of the app folder under public Pictures.
		// mkdirs is needed on first use because FileOutputStream does not create parent
		// directories.
		File tempDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ElvaVo/TempImageCopies");
		if (!tempDirectory.exists()) {
			tempDirectory.mkdirs();
		}
		// Streams the picked content into a new file through a 1024-byte buffer until read returns
		// 0 or -1, then returns a file URI for the copy. An IOException returns null, which
		// onActivityResult reports to the user as a corrupted image.
		try {
			InputStream inputStream = getContentResolver().openInputStream(uri);
			String fileName = buildCopyFileName(uri);
			File tempFile = new File(tempDirectory, fileName);
			OutputStream outputStream = new FileOutputStream(tempFile);
			byte[] buffer = new byte[1024];
			int length;
			while ((length = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, length);
			}
			inputStream.close();
			outputStream.close();
			if (tempFile.exists()) {
				tempFile.setReadable(true, false);
				tempFile.setWritable(true, false);
			}
			return Uri.fromFile(tempFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Applied to the WebView before the first load in loadStartUrl. JavaScript is required for the
	 * javascript: call that passes QR content to the page. With multiple-window support on,
	 * window.open requests reach onCreateWindow, which opens the link outside the WebView.
	 */
	private void configureWebSettings(WebSettings settings) {
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setJavaScriptEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setDatabaseEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setGeolocationEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setSupportMultipleWindows(true);
		settings.setAllowFileAccess(true);
		settings.setMediaPlaybackRequiresUserGesture(false);
	}

	/**
	 * The stored flag is checked here and set in onReviewFlowRequested, so the review is requested
	 * at most once while the preference persists. Devices without Play services skip it.
	 */
	private void maybeShowInAppReview() {
		if (!PreferenceUtils.getBoolean(this, PrefKey.IN_APP_REVIEW_SHOWN.getValue(), false) && isGooglePlayServicesAvailable(this)) {
			ReviewManager manager = ReviewManagerFactory.create(this);

			manager.requestReviewFlow().addOnCompleteListener(task -> onReviewFlowRequested(manager, task));
		}
	}

	/**
	 * Starts the camera-or-file chooser for a WebView upload. When
	 * requestMissingPermissionIfNeeded is true and camera or storage permission is missing, it
	 * only requests permissions (code 125). onRequestPermissionsResult then calls back here with
	 * false, so the chooser opens without asking again.
	 */
	private void openFileChooser(ValueCallback uploadMsg, boolean requestMissingPermissionIfNeeded) {
		filePathCallback = uploadMsg;
		if (requestMissingPermissionIfNeeded && needsCameraPermission()) {
			requestCameraPermissions();
		} else {
			filePathCallback = uploadMsg;
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			Intent[] intentArray;
			// A camera entry is offered only when some app handles ACTION_IMAGE_CAPTURE and camera
			// permission is held; otherwise intentArray stays empty and the chooser shows only the
			// content picker.
			if (takePictureIntent.resolveActivity(getPackageManager()) != null && hasCameraPermission()) {
				File photoFile = null;
				try {
					photoFile = createImageFile();
					takePictureIntent.putExtra("PhotoPath", this.photoPath);
				} catch (IOException ex) {
					photoFile = null;
				}
				if (photoFile != null) {
					this.photoPath = "file:" + photoFile.getAbsolutePath();
					// The camera writes into cameraImageUri, not into photoPath. onActivityResult
					// returns this URI through takePendingUris when no picked file comes back.
					cameraImageUri = createCameraOutputUri();
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
				} else {
					this.photoPath = null;
					takePictureIntent = null;
				}
				intentArray = takePictureIntent == null ? new Intent[0] : new Intent[]{takePictureIntent};
			} else {
				intentArray = new Intent[0];
			}
			Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
			contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
			// The all-types filter plus the JPEG/PNG list is set only when hasStoragePermission is
			// true, which is always the case on Android 11 and later.
			if (hasStoragePermission()) {
				contentSelectionIntent.setType("*/*");
				contentSelectionIntent.putExtra(Intent.EXTRA_MIME_TYPES, imageMimeTypes);
			}
			Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
			chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
			chooserIntent.putExtra(Intent.EXTRA_TITLE, "File chooser");
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
			// onActivityResult matches request code 1. onEnableGpsClick uses the same code, and
			// onActivityResult tells the two apart by whether filePathCallback is set.
			startActivityForResult(chooserIntent, 1);
		}
	}

	/**
	 * Builds a path named img_<yyyyMMdd_HHmmss>_.jpg in the app folder under public Pictures. Only
	 * the folder is created, not the file. openFileChooser uses the result only to decide whether
	 * to offer a camera entry and to set photoPath.
	 */
	private File createImageFile() throws IOException {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "img_" + timeStamp + "_";
		File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ElvaVo");
		if (!storageDir.exists()) {
			storageDir.mkdirs();
		}
		return new File(storageDir, imageFileName + ".jpg");
	}

	/**
	 * The link covers the first occurrence of the marked-link string inside the full message, and
	 * tapping it opens the location source settings through onEnableGpsClick. The dialog's
	 * positive button restarts the activity through onErrorDialogOk.
	 */
	private void showGpsUnavailable() {
		SpannableString spannableString = new SpannableString(getResources().getString(R.string.no_gps_available));
		ClickableSpan span = new ClickableSpan() {
			@Override
			public void onClick(View view) {
				onEnableGpsClick(view);
			}
		};
		final int startIndex = spannableString.toString().indexOf(getResources().getString(R.string.no_gps_available_marked_link));
		final int endIndex = startIndex + getResources().getString(R.string.no_gps_available_marked_link).length();
		spannableString.setSpan(span, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (!isFinishing()) {
			showSpannableDialog(spannableString, getResources().getString(R.string.retry), true);
		}
	}

	private void buildLocationRequest() {
		// Android 8.0 and later poll every 500 ms, older releases every locationFallbackIntervalMs
		// (1500 ms). The minimum update interval is set equal to the regular one.
		long interval = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? 500L : locationFallbackIntervalMs;
		locationRequest = new LocationRequest.Builder(locationPriority, interval).setMinUpdateIntervalMillis(interval).build();
	}

	/**
	 * Matches only the exact value 10, so the review check in recordAppStart fires on the counted
	 * start that reaches 10 and never after it.
	 */
	private boolean isTenthAppStart() {
		return PreferenceUtils.getInt(this, PrefKey.APP_START_COUNTER.getValue(), 0) == 10;
	}

	/**
	 * Builds the same link-in-text dialog as showGpsUnavailable, but links to the app details
	 * settings page. Unlike that method, it is skipped when another dialog is already showing.
	 * activityOnDismiss decides whether the buttons restart or finish the activity.
	 */
	private void showPermissionsNeeded(boolean activityOnDismiss) {
		SpannableString spannableString = new SpannableString(getResources().getString(R.string.app_needs_permissions));
		ClickableSpan span = new ClickableSpan() {
			@Override
			public void onClick(View view) {
				openAppSettings(view);
			}
		};
		final int startIndex = spannableString.toString().indexOf(getResources().getString(R.string.app_settings_marked_link));
		final int endIndex = startIndex + getResources().getString(R.string.app_settings_marked_link).length();
		spannableString.setSpan(span, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (!isFinishing() && !isDialogShowing()) {
			showSpannableDialog(spannableString, getResources().getString(R.string.retry), activityOnDismiss);
		}
	}

	/**
	 * Opens the system notification settings for this app. On Android 8.0 and later the package
	 * goes into the standard extra; on older releases it goes into plain app_package and app_uid
	 * extras.
	 */
	private void openNotificationSettings() {
		Intent intent = new Intent();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
		} else {
			intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra("app_package", getPackageName());
			intent.putExtra("app_uid", getApplicationInfo().uid);
		}
		startActivity(intent);
	}

	/**
	 * Clears the references as well as dismissing, so a later call, such as the one in onDestroy,
	 * does not act on an old dialog.
	 */
	private void dismissDialogs() {
		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
		if (errorDialog != null) {
			errorDialog.dismiss();
			errorDialog = null;
		}
	}

	/**
	 * In lock task mode only navi links may leave the app, and any other link is shown as text in
	 * a notice. Outside lock task mode the link opens in any app that handles ACTION_VIEW, with
	 * the same notice when none does. That notice does not restart the activity.
	 */
	private void openExternalUri(Uri uri) {
		final String uriString = uri.toString();
		if (isLockTaskActive() && !uriString.contains("site.guide/navi/")) {
			showNoticeDialog(getResources().getString(R.string.external_browser_not_available) + " " + uriString, getResources().getString(R.string.next), false);
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			if (intent.resolveActivity(getPackageManager()) != null) {
				startActivity(intent);
			} else {
				showNoticeDialog(getResources().getString(R.string.external_browser_not_available) + " " + uriString, getResources().getString(R.string.next), false);
			}
		}
	}

	/**
	 * Requires fine or coarse location. With Play services, fused updates arrive on the main
	 * looper at locationCallback. Otherwise the platform GPS provider is used with no minimum time
	 * or distance, but only while that provider is enabled. onResume calls this and onPause undoes
	 * it.
	 */
	private void requestLocationUpdates() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			if (isGooglePlayServicesAvailable(this)) {
				if (fusedLocationClient != null) {
					fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
				}
			} else {
				if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && locationListener != null) {
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, locationListener);
				}
			}
		}
	}

	/**
	 * Hands the mailto URL to any app that handles SENDTO; a toast reports when no such app
	 * exists.
	 */
	private void sendMail(String url) {
		Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
		if (email.resolveActivity(getPackageManager()) != null) {
			startActivity(email);
		} else {
			Toast.makeText(this, R.string.mail_not_possible, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Picks the separator for the os and version parameters: a link that already contains "?" gets
	 * the variant starting with "&", a link without one gets the variant starting with "?".
	 */
	private String getVersionQuery(String dataString) {
		return dataString.contains("?") ? "&os=android&version=" : "?os=android&version=";
	}

	/**
	 * Accepts only http or https, in any letter case, with the fixed host either exactly or as a
	 * subdomain. The leading dot in the suffix check means x.<host> passes while my<host> fails. A
	 * missing scheme or host fails.
	 */
	private boolean isElvaVoUri(Uri uri) {
		String scheme = uri.getScheme();
		String host = uri.getHost();
		if (scheme == null || host == null) {
			return false;
		}
		if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
			return false;
		}
		String lowerHost = host.toLowerCase(java.util.Locale.ROOT);
		return lowerHost.equals("site.guide") || lowerHost.endsWith(".site.guide");
	}

	/**
	 * Opens the store link in any app that handles it; a toast reports when none does.
	 */
	private void openPlayStore(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivity(intent);
		} else {
			Toast.makeText(this, R.string.play_store_app_not_available, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns an empty string when no token is stored, otherwise an ampersand parameter with the
	 * token URL-encoded as UTF-8. Because it starts with "&", the base URL needs a query already:
	 * homeUrl has one, and getVersionQuery adds one for deep links.
	 */
	private String getDeviceTokenParam() {
		if (PreferenceUtils.getString(this, PrefKey.DEVICE_TOKEN.getValue()).isEmpty()) {
			return "";
		}
		try {
			return "&device_token=" + URLEncoder.encode(PreferenceUtils.getString(this, PrefKey.DEVICE_TOKEN.getValue()), "utf-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * ACTION_DIAL only fills in the dialer, so no call permission is needed; a toast reports when
	 * nothing can dial.
	 */
	private void dialPhone(String url) {
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivity(intent);
		} else {
			Toast.makeText(this, R.string.telephony_not_possible, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns the DISPLAY_NAME column of the first row for content URIs and the last path segment
	 * for file URIs. Other schemes, or a query with no rows, give null. The cursor is closed in
	 * the finally block even if the column lookup throws.
	 */
	public static String getDisplayName(Uri uri, ContentResolver contentResolver) {
		Cursor cursor = null;
		String displayName = null;
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			String[] projection = new String[]{OpenableColumns.DISPLAY_NAME};
			try {
				cursor = contentResolver.query(uri, projection, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					displayName = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} else if ("file".equalsIgnoreCase(uri.getScheme())) {
			displayName = uri.getLastPathSegment();
		}
		return displayName;
	}

	/**
	 * Mirrors requestLocationUpdates: fused updates are removed when Play services are present,
	 * otherwise the platform listener is removed.
	 */
	private void stopLocationUpdates() {
		if (isGooglePlayServicesAvailable(this) && fusedLocationClient != null) {
			fusedLocationClient.removeLocationUpdates(locationCallback);
			return;
		}
		if (locationManager != null && locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}
	}

	/**
	 * On Q and later a MediaStore row under Pictures/ElvaVo is inserted for the camera to write
	 * into. On older releases a plain file URI in the same folder is used.
	 */
	private Uri createCameraOutputUri() {
		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			ContentValues values = new ContentValues();
			String fileName = System.currentTimeMillis() + ".jpg";
			values.put(MediaStore.MediaColumns.TITLE, fileName);
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
			values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
			// DATE_ADDED is stored in seconds while DATE_TAKEN is in milliseconds, hence the
			// division by 1000 only here.
			values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
			values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/ElvaVo");
			uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} else {
			File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator + "ElvaVo");
			storageDir.mkdirs();
			String imagePath = storageDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
			uri = Uri.fromFile(new File(imagePath));
		}
		return uri;
	}

	/**
	 * Rebuilds the fix saved by saveLastLocation. It returns null when any of the four values is
	 * empty or fails to parse. Only latitude, longitude, accuracy and time are restored.
	 */
	private Location loadLastLocation() {
		if (PreferenceUtils.getString(this, PrefKey.LAST_LOCATION_LAT.getValue()).isEmpty()
				|| PreferenceUtils.getString(this, PrefKey.LAST_LOCATION_LNG.getValue()).isEmpty()
				|| PreferenceUtils.getString(this, PrefKey.LAST_LOCATION_ACC.getValue()).isEmpty()
				|| PreferenceUtils.getString(this, PrefKey.LAST_LOCATION_TIME.getValue()).isEmpty()) {
			return null;
		}
		Location location;
		try {
			location = new Location("");
			location.setLatitude(Double.parseDouble(PreferenceUtils.getString(this, PrefKey.LAST_LOCATION_LAT.getValue())));
			location.setLongitude(Double.parseDouble(PreferenceUtils.getString(this, PrefKey.LAST_LOCATION_LNG.getValue())));
			location.setAccuracy(Float.parseFloat(PreferenceUtils.getString(this, PrefKey.LAST_LOCATION_ACC.getValue())));
			location.setTime(Long.parseLong(PreferenceUtils.getString(this, PrefKey.LAST_LOCATION_TIME.getValue())));
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return null;
		}
		return location;
	}

	/**
	 * Keeps only the text after the last dot. For example, "scan.v2.png" picked at time 1234 gives
	 * "ElvaVo1234.png". A name without a dot gives "ElvaVo1234".
	 */
	private String buildCopyFileName(Uri uri) {
		long timestamp = System.currentTimeMillis();
		String displayName = getDisplayName(uri, getContentResolver());
		if (displayName != null && displayName.contains(".")) {
			String extension = displayName.substring(displayName.lastIndexOf(".") + 1);
			return "ElvaVo" + timestamp + "." + extension;
		}
		return "ElvaVo" + timestamp;
	}

	private void readCallerExtra() {
		setCaller(getIntent().getStringExtra("caller"));
	}

	/**
	 * Acts only inside the double-press window; finishAndRemoveTask also removes the task from the
	 * recents list.
	 */
	private void exitApp() {
		if (backPressPending) {
			exitHandler.removeCallbacks(clearBackPressRunnable);
			finishAndRemoveTask();
		}
	}

	// True when no start was recorded yet or the last one is more than a day ago.
	private boolean isMoreThanADaySinceLastStart() {
		// Example: a stored start at T counts as more than a day old only when the current time is
		// later than T + 86,400,000 ms.
		return PreferenceUtils.getString(this, PrefKey.TIMESTAMP_LAST_APP_START.getValue()).isEmpty()
				|| System.currentTimeMillis() > Long.parseLong(PreferenceUtils.getString(this, PrefKey.TIMESTAMP_LAST_APP_START.getValue())) + oneDayMs;
	}

	/**
	 * Runs on each finished page load when no dialog is showing. The counter grows only when the
	 * previous recorded load is over a day old, but the timestamp is rewritten every time. Loads
	 * at hours 0, 12 and 30 therefore count only the first: at hour 30 the last stamp is hour 12,
	 * just 18 hours earlier.
	 */
	private void recordAppStart() {
		if (isMoreThanADaySinceLastStart()) {
			int startCount = PreferenceUtils.getInt(this, PrefKey.APP_START_COUNTER.getValue(), 0);
			PreferenceUtils.setInt(this, PrefKey.APP_START_COUNTER.getValue(), startCount + 1);
			if (isTenthAppStart()) {
				maybeShowInAppReview();
			}
		}
		PreferenceUtils.setString(this, PrefKey.TIMESTAMP_LAST_APP_START.getValue(), String.valueOf(System.currentTimeMillis()));
	}

	/**
	 * Picks one location backend for the life of the activity. With Play services it uses the
	 * fused client with locationRequest and a callback that forwards each batched fix to
	 * onLocation. Without them it uses the platform LocationManager. requestLocationUpdates and
	 * stopLocationUpdates repeat the same availability check.
	 */
	private void initLocation() {
		if (isGooglePlayServicesAvailable(this)) {
			fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
			buildLocationRequest();
			locationCallback = new LocationCallback() {
				@Override
				public void onLocationResult(LocationResult locationResult) {
					for (Location location : locationResult.getLocations()) {
						onLocation(location);
					}
				}
			};
		} else {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		}
	}

	/**
	 * Passed to LocationRequest.Builder as the request priority.
	 */
	private final int locationPriority = 100;

	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms.
	 */
	private final long oneDayMs = 1000L * 60 * 60 * 24;

	private final int compassRetryMs = 500;

	private final int sensorRateMs = 500;

	private final int locationFallbackIntervalMs = 1500;

	private final int locationIntervalMs = 1500;

	private final int overlayClearDelayMs = 400;

	/**
	 * onPageFinished does not inject saved fixes that are 60 seconds old or older.
	 */
	private final int staleLocationMs = 60000;

	/**
	 * Together with qrResetMs, this bounds the hold window that onQRCodeRead requires before
	 * forwarding content.
	 */
	private final int qrRescanDelayMs = 2_000;

	private final int qrResetMs = 3_000;

	/**
	 * True on Android 10 and older, where requestCameraPermissions also asks for
	 * WRITE_EXTERNAL_STORAGE.
	 */
	private boolean isLegacyStorageSdk() {
		return Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q;
	}

	/**
	 * A missing LocationManager counts as GPS disabled, so loadStartUrl and onResume then show the
	 * GPS dialog.
	 */
	public static boolean isGpsDisabled(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return locationManager == null || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	private static void onReviewComplete(Task<Void> task) {

	}

	/**
	 * The shown flag is saved before the review flow launches, so the review is not requested
	 * again afterwards, whatever the flow's outcome.
	 */
	private void onReviewFlowRequested(ReviewManager manager, Task<ReviewInfo> task) {
		if (task.isSuccessful()) {
			PreferenceUtils.setBoolean(this, PrefKey.IN_APP_REVIEW_SHOWN.getValue(), true);
			manager.launchReviewFlow(this, task.getResult()).addOnCompleteListener(completeTask -> onReviewComplete(completeTask));
		}
	}

	/**
	 * Positive button of the link dialogs. With activityOnDismiss the activity restarts; in every
	 * case filePathCallback is cleared and the dialog flag is reset.
	 */
	private void onErrorDialogOk(boolean activityOnDismiss, DialogInterface dialog, int which) {
		if (activityOnDismiss) {
			finish();
			startActivity(getIntent());
		}
		filePathCallback = null;
		setDialogShowing(false);
	}

	private final String appPackage = "com.tagxter.siteguideportal";
	/**
	 * Posted 400 ms after the latest QR read. Exceptions from the views are printed and ignored.
	 */
	private void hideOverlay() {
		try {
			setOverlayVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs whether or not a token was obtained. A successful token is stored first so
	 * getDeviceTokenParam can add it to the start URL that loadStartUrl builds.
	 */
	private void onPushTokenReceived(Task<String> task) {
		if (task.isSuccessful()) {
			PreferenceUtils.setString(getApplicationContext(), PrefKey.DEVICE_TOKEN.getValue(), task.getResult());
		}
		loadStartUrl();
	}

	/**
	 * Checks run in order. Offline gives a restarting notice, GPS off gives the GPS dialog, and
	 * only then is the WebView configured and loaded. A VIEW intent with an accepted URI loads
	 * that URI plus the version and token parameters; any other intent loads homeUrl plus the
	 * token.
	 */
	private void loadStartUrl() {
		if (isOffline()) {
			if (!isFinishing()) {
				showNoticeDialog(getResources().getString(R.string.no_internet_available), getResources().getString(R.string.retry), true);
			}
		} else {
			if (isGpsDisabled(this)) {
				if (!isFinishing() && !isDialogShowing()) {
					showGpsUnavailable();
				}
			} else {
				if (webView != null) {
					configureWebSettings(webView.getSettings());
					Intent intent = getIntent();
					if (intent != null) {
						String action = intent.getAction();
						Uri data = intent.getData();
						if (Intent.ACTION_VIEW.equals(action) && data != null) {
							if (isElvaVoUri(data)) {
								webView.loadUrl(intent.getDataString() + getVersionQuery(intent.getDataString()) + "1.13.2" + getDeviceTokenParam());
							} else {
								webView.loadUrl(homeUrl + getDeviceTokenParam());
							}
							// Clearing the action marks the deep link as handled, so a later
							// restart through getIntent loads homeUrl.
							intent.setAction(null);
						} else {
							webView.loadUrl(homeUrl + getDeviceTokenParam());
						}
					} else {
						webView.loadUrl(homeUrl + getDeviceTokenParam());
					}
					webView.setWebChromeClient(new WebChromeClient() {
						public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
							// Grants geolocation to every origin that asks, without remembering
							// the decision (third argument false).
							callback.invoke(origin, true, false);
						}

						public void onProgressChanged(WebView view, int newProgress) {
							super.onProgressChanged(view, newProgress);
						}

						// Returning true takes ownership of filePath; onActivityResult or the
						// dialog buttons later answer it or clear it.
						public boolean onShowFileChooser(WebView view, ValueCallback filePath, FileChooserParams fileChooserParams) {
							MainActivity.this.openFileChooser(filePath, true);
							return true;
						}

						public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, android.os.Message resultMsg) {
							// Turns window.open requests into external opens. The hit test extra
							// holds the link under the user's touch, and returning false means no
							// new WebView window is created.
							WebView.HitTestResult result = view.getHitTestResult();
							if (result == null) {
								return false;
							}
							String uriString = result.getExtra();
							if (uriString != null) {
							    openExternalUri(Uri.parse(uriString));
							}
							return false;
						}

					});
					webView.setWebViewClient(new WebViewClient() {
						// Both overloads pass into handleUrlOverride, so older and newer Android
						// releases take the same route.
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							return handleUrlOverride(url);
						}

						@TargetApi(Build.VERSION_CODES.N)
						public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
							return handleUrlOverride(request.getUrl().toString());
						}

						public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
						}

						public void onPageStarted(WebView view, String url, Bitmap favicon) {
							super.onPageStarted(view, url, favicon);
							// A page that starts loading while offline shows the no-internet
							// notice, which restarts the activity.
							if (isOffline()) {
								showNoticeDialog(getResources().getString(R.string.no_internet_available), getResources().getString(R.string.retry), true);
							}
						}

						@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
						public void onPageFinished(WebView view, String url) {
							super.onPageFinished(view, url);
							pageFinished = true;
							// Config and the finished flag are injected only when progress has
							// reached 100.
							if (view.getProgress() == 100) {
								pageHelper.injectConfig(webView, configHelper.buildConfig());
								pageHelper.injectPageFinished(webView, pageFinished);
							}
							// While a dialog is up, the loading screen stays and the start is not
							// recorded, so error paths neither uncover the page nor count toward
							// the review prompt.
							if (!isDialogShowing()) {
								loadingScreenImage.setVisibility(View.GONE);
								progressBar.setVisibility(View.GONE);
								recordAppStart();
							}
							if (timeoutTimer != null) {
								timeoutTimer.cancel();
							}
							// A stored fix younger than 60 seconds is pushed to the page at once,
							// before the next live update arrives.
							if(loadLastLocation() != null) {
								if (!isLocationStale(loadLastLocation())) {
									pageHelper.injectLocation(webView, loadLastLocation(), compassAccurate);
									pageHelper.injectConfig(webView, configHelper.buildConfig());
								}
							}
						}

					});
					// 30-second load timeout; the 1-second ticks do nothing. onPageFinished and
					// onPause cancel it. On expiry it stops loading, shows the restarting
					// no-internet notice and reports the timeout to Bugsnag. It starts only when
					// fine location is granted.
					timeoutTimer = new CountDownTimer(30000L, 1000L) {
						public void onFinish() {
							webView.stopLoading();
							showNoticeDialog(getResources().getString(R.string.no_internet_available), getResources().getString(R.string.retry), true);
							Bugsnag.notify(new Throwable("Webview timeout nach 30 Sekunden "));
						}

						public void onTick(long millisUntilFinished) {
						}

					};
					if (hasFineLocationPermission()) {
						timeoutTimer.start();
					}
				}
			}
		}
	}

	private String photoPath = null;

	/**
	 * Requires a camera of any kind. Without camera permission it asks under request code 126,
	 * whose result calls back here. With permission it configures and starts the scanner, looks up
	 * the flashlight and result views, and switches from the WebView to the scanner UI. The
	 * flashlight checkbox then drives the torch.
	 */
	private void startQrScanner() {
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
			Toast.makeText(this, getResources().getString(R.string.no_camera_available), Toast.LENGTH_SHORT).show();
		} else {
			if (PermissionUtils.hasPermission(getApplicationContext(), Manifest.permission.CAMERA)) {
				qrCodeReaderView.setOnQRCodeReadListener(this);
				qrCodeReaderView.setQRDecodingEnabled(true);
				qrCodeReaderView.setAutofocusInterval(2_000L);
				qrCodeReaderView.setTorchEnabled(true);
				qrCodeReaderView.setFrontCamera();
				qrCodeReaderView.setBackCamera();
				qrCodeReaderView.startCamera();
				flashlightCheckBox = findViewById(R.id.flashlight_checkbox);
				resultTextView = findViewById(R.id.result_text_view);
				resultTextView.setText(R.string.qr_code_scanner);
				showQrView();
				flashlightCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						qrCodeReaderView.setTorchEnabled(isChecked);
					}
				});
			} else {
				requestPermission(Manifest.permission.CAMERA, 126);
			}
		}
	}

	/**
	 * Notice dialog whose button restarts the activity, not just finishes it, when
	 * activityOnDismiss is true.
	 */
	private void showNoticeDialog(String alertMessage, String alertPositiveButton, boolean activityOnDismiss) {
		showMessageDialog(alertMessage, alertPositiveButton, activityOnDismiss, false);
	}

	/**
	 * Sets dialogShowing before the dialog appears. When the dialog will end the activity, the
	 * loading screen is shown behind it. The dialog cannot be cancelled, so only its button
	 * dismisses it. Failures of show, including Errors, are swallowed.
	 */
	private void showMessageDialog(String alertMessage, String alertPositiveButton, final boolean activityOnDismiss, final boolean appIsRestart) {
		setDialogShowing(true);
		if (activityOnDismiss || appIsRestart) {
			loadingScreenImage.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
		}
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.mobile_state_alert_dialog, null);
		TextView textView = layout.findViewById(R.id.mobile_state_alert_dialog);
		textView.setText(alertMessage);
		alertDialog = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
				.setTitle(R.string.information)
				.setCancelable(false)
				.setPositiveButton(alertPositiveButton, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setDialogShowing(false);
						// With activityOnDismiss the activity finishes, then starts again unless
						// appIsRestart is true.
						if (activityOnDismiss) {
							finish();
							if (!appIsRestart) {
								startActivity(getIntent());
							}
						}
					}

				}).setView(layout).create();
		if (!isFinishing()) {
			try {
				alertDialog.show();
			} catch (Exception ignored) {
			} catch (Error ignored) {
			}
		}
	}

	/**
	 * Link dialog that cannot be cancelled, stored in errorDialog. Without LinkMovementMethod,
	 * taps would not reach the ClickableSpan. The positive button runs onErrorDialogOk. The
	 * negative button clears the callback and the flag and, with activityOnDismiss, finishes
	 * without restarting.
	 */
	private void showSpannableDialog(SpannableString alertMessage, String alertPositiveButton, final boolean activityOnDismiss) {
		setDialogShowing(true);
		LayoutInflater inflater = this.getLayoutInflater();
		View layout = inflater.inflate(R.layout.mobile_state_alert_dialog, null);
		TextView textView = layout.findViewById(R.id.mobile_state_alert_dialog);
		textView.setText(alertMessage);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		errorDialog = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
				.setTitle(R.string.information)
				.setCancelable(false)
				.setPositiveButton(alertPositiveButton, (dialog, which) -> onErrorDialogOk(activityOnDismiss, dialog, which))
				.setNegativeButton(R.string.alert_dialog_accept_general_terms_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (activityOnDismiss) {
							finish();
						}
						filePathCallback = null;
						setDialogShowing(false);
					}

				}).setView(layout).create();
		if (!isFinishing()) {
			errorDialog.show();
		}
	}

	/**
	 * App-specific "elvavo:" commands, phone, mail and navi links are handled here. Returning
	 * false lets the WebView load everything else itself.
	 */
	private boolean handleUrlOverride(String url) {
		// Checks run in this order, so a tel: or mailto: URL that also contains the navi path is
		// still handled as phone or mail.
		if (url.startsWith("tel:")) {
			dialPhone(url);
			return true;
		}
		if (url.equals("elvavo:start-scanner")) {
			startQrScanner();
			return true;
		}
		if (url.equals("elvavo:open-store")) {
			// Builds a market: URI for this app's package; openPlayStore shows a toast if no store
			// app handles it.
			openPlayStore(Uri.parse("market://details?id=" + appPackage));
			return true;
		}
		if (url.equals("elvavo:open-push-notifications-settings")) {
			openNotificationSettings();
			return true;
		}
		if (url.startsWith("mailto:")) {
			sendMail(url);
			return true;
		}
		if (url.contains("site.guide/navi/")) {
			openExternalUri(Uri.parse(url));
			return true;
		}
		return false;
	}

	private final String goBackAction = "goBackUserAction";

	// Compass accuracy check, repeated while the activity is started.
	private void postCompassCheck(boolean immediate, Runnable retryRunnable) {
		PackageManager packageManager = getPackageManager();
			// Without both compass and accelerometer features, accuracy is forced to false and
			// nothing is scheduled, which ends any running cycle. When immediate is true the setup
			// is posted now; otherwise retryRunnable, which is the setup runnable itself, runs
			// again after 10 seconds.
			if (!packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS)
					|| !packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)) {
				compassAccurate = false;
			} else if (immediate) {
				compassHandler.post(compassSetupRunnable);
			} else {
				compassHandler.postDelayed(retryRunnable, 10000);
			}
		}

	private final Runnable hideOverlayRunnable = () -> hideOverlay();

	/**
	 * Each run registers a new magnetic-field listener and removes it 500 ms later. Its accuracy
	 * callback sets compassAccurate to true only at SENSOR_STATUS_ACCURACY_HIGH. The sensor is
	 * therefore sampled for half a second about every 10 seconds while started, and
	 * compassAccurate keeps its last value between samples. If started is false when a run
	 * happens, the cycle stops.
	 */
	private final Runnable compassSetupRunnable = new Runnable() {
		@Override
		public void run() {
			compassListener = new SensorEventListener() {
				@Override
				public void onSensorChanged(SensorEvent event) {
				}

				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {
					compassAccurate = accuracy >= SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
				}
			};
			if (sensorManager != null) {
				sensorManager.registerListener(compassListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
			}
			sensorHandler.postDelayed(unregisterCompassRunnable, 500);
			if (started) {
				postCompassCheck(false, this);
			}
		}
	};

	private final Runnable unregisterCompassRunnable = new Runnable() {
		@Override
		public void run() {
			if (sensorManager != null && compassListener != null) {
				sensorManager.unregisterListener(compassListener);
			}
		}

	};
	/**
	 * Platform listener used without Play services; each fix goes to onLocation. Disabling the
	 * provider restarts the activity, whose start-up path then shows the GPS dialog.
	 */
	final LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			onLocation(location);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
			restartActivity();
		}

	};

	/**
	 * Uses request code 125. On Android 10 and older it asks for camera and storage together, and
	 * only when one of them is missing. On newer releases it asks for camera alone on every call.
	 */
	public void requestCameraPermissions() {
		if (isLegacyStorageSdk()) {
			if (!hasStoragePermission() || !hasCameraPermission()) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 125);
			}
		} else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 125);
		}
	}

	public void setCaller(String caller) {
		this.caller = caller;
	}

	/**
	 * pointsOverlayView and qrProgressBar are always shown and hidden together.
	 */
	void setOverlayVisibility(int visibility) {
		pointsOverlayView.setVisibility(visibility);
		qrProgressBar.setVisibility(visibility);
	}

	/**
	 * True if either permission is missing. hasStoragePermission is always true on Android 11 and
	 * later, so there this depends on the camera alone.
	 */
	public boolean needsCameraPermission() {
		return !hasCameraPermission() || !hasStoragePermission();
	}

	public void setDialogShowing(boolean dialogShowing) {
		this.dialogShowing = dialogShowing;
	}

	/**
	 * Detaches the WebView from its container before destroying it. Exceptions and Errors are
	 * printed and ignored.
	 */
	public void destroyWebView() {
		try {
			if (webView != null) {
				if (webViewContainer != null) {
					webViewContainer.removeView(webView);
				}
				webView.removeAllViews();
				webView.stopLoading();
				webView.destroy();
			}
		} catch (Exception | Error e) {
			e.printStackTrace();
		}
	}

	void showWebView() {
		// The null checks matter because flashlightCheckBox and resultTextView are only looked up
		// in startQrScanner. Before the first scanner start, both showWebView and showQrView do
		// nothing.
		if ((qrCodeReaderView != null) && (flashlightCheckBox != null) && (resultTextView != null)) {
			qrCodeReaderView.setVisibility(View.GONE);
			flashlightCheckBox.setVisibility(View.GONE);
			resultTextView.setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);
			setOverlayVisibility(View.GONE);
		}
	}

	void showQrView() {
		if ((qrCodeReaderView != null) && (flashlightCheckBox != null) && (resultTextView != null)) {
			qrCodeReaderView.setVisibility(View.VISIBLE);
			flashlightCheckBox.setVisibility(View.VISIBLE);
			flashlightCheckBox.setChecked(false);
			resultTextView.setVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);
		}
	}

	/**
	 * Hands out the camera URI at most once: it returns a one-element array and clears the field,
	 * or returns null when no camera capture is pending.
	 */
	public Uri[] takePendingUris() {
		Uri[] results = null;
		if (cameraImageUri != null) {
			results = new Uri[]{cameraImageUri};
			cameraImageUri = null;
		}
		return results;
	}

	public String getCallerExtra() {
		return caller;
	}

	public void onLocation(Location location) {
		// Saving first lets a later onPageFinished inject the fix again while it is under 60
		// seconds old.
		saveLastLocation(location);
		pageHelper.injectLocation(webView, location, compassAccurate);
	}

	@Override
	public void onQRCodeRead(String text, PointF[] points) {
		// The overlay shows the detected points. Its hide is moved to 400 ms after the latest
		// read, so the overlay stays visible while reads keep arriving.
		pointsOverlayView.setPoints(points);
		setOverlayVisibility(View.VISIBLE);
		overlayHandler.removeCallbacks(hideOverlayRunnable);
		overlayHandler.postDelayed(hideOverlayRunnable, overlayClearDelayMs);
		if (webView == null) {
			return;
		}
		// Content is forwarded only when the same text is still being read more than 2 and at most
		// 3 seconds after its first sighting. Example: first read at 0 ms, then reads at 1000 and
		// 2100 ms. At 2100 the gap is over 2000 and not over 3000, so the text is injected and the
		// WebView shown. If the next read came at 3500 instead, the gap would exceed 3000 and the
		// window would restart from 3500.
		long now = System.currentTimeMillis();
		if (!text.equals(lastQrContent)) {
			lastQrContent = text;
			lastQrScanTime = now;
		} else {
			if (now - lastQrScanTime > qrResetMs) {
				lastQrScanTime = now;
			} else if (now - lastQrScanTime > qrRescanDelayMs) {
				// Backslashes are doubled before quotes are escaped so the new quote escapes are
				// not doubled again; a"b\c becomes a\"b\\c inside the JavaScript string literal.
				String safe = text.replace("\\", "\\\\").replace("\"", "\\\"");
				webView.loadJavascript("javascript:injectQrCodeContent(\"" + safe + "\")", webView);
				showWebView();
			}
		}
	}

	/**
	 * True in any lock task mode other than none; openExternalUri then lets only navi links leave
	 * the app.
	 */
	public boolean isLockTaskActive() {
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		return activityManager != null && activityManager.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
	}

	public boolean hasCameraPermission() {
		return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Play services count as available only when the check returns SUCCESS.
	 */
	public boolean isGooglePlayServicesAvailable(Activity activity) {
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
	}

	/**
	 * Age is the current time minus the fix time. A fix 59,999 ms old is fresh; one 60,000 ms old
	 * is stale.
	 */
	public boolean isLocationStale(Location location) {
		return new Date().getTime() - location.getTime() >= staleLocationMs;
	}

	public boolean hasFineLocationPermission() {
		return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Counts as online only when the active network reports Wi-Fi, cellular or Ethernet transport.
	 * No manager, no active network, missing capabilities or any other transport all count as
	 * offline.
	 */
	public boolean isOffline() {
		ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			return true;
		}
		Network network = connectivityManager.getActiveNetwork();
		if (network == null) {
			return true;
		}
		NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
		if (networkCapabilities != null) {
			if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
					|| networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
					|| networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * onCreate uses the result only on Android 13 and later, where POST_NOTIFICATIONS is a runtime
	 * permission.
	 */
	public boolean needsNotificationPermission() {
		return ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED;
	}

	public boolean isDialogShowing() {
		return dialogShowing;
	}

	public boolean hasStoragePermission() {
		// Android 11 and later count as granted without any check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			return true;
		}
		return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Uri[] result = null;
		// Request code 1 with a pending callback is the upload chooser. Anything else, including a
		// return from location settings through onEnableGpsClick, restarts the activity so the
		// start-up checks run again.
		if ((requestCode != 1) || (filePathCallback == null)) {
			super.onActivityResult(requestCode, resultCode, data);
			restartActivity();
		} else if (resultCode == Activity.RESULT_CANCELED) {
			try {
				getContentResolver().delete(cameraImageUri, null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				filePathCallback.onReceiveValue(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			filePathCallback = null;
		} else if (resultCode == Activity.RESULT_OK) {
			// A data string means a file was picked. It is copied, the copy is returned and the
			// unused camera target is deleted. A failed copy answers null with a corrupted-image
			// toast and returns early.
			if (data != null) {
				try {
					String dataString = data.getDataString();
					if (dataString != null) {
						Uri workingUri = copyToTempFile(Uri.parse(dataString));
						if (workingUri == null) {
							if (filePathCallback != null) {
								filePathCallback.onReceiveValue(null);
								filePathCallback = null;
								Toast.makeText(this, R.string.corrupted_image, Toast.LENGTH_LONG).show();
							}
							return;
						}
						result = new Uri[]{workingUri};
					}
				} catch (Exception ignored) {
					result = null;
				}
				// An intent without a usable data string falls back to the camera URI.
				if (result == null) {
					result = takePendingUris();
				} else {
					try {
						getContentResolver().delete(cameraImageUri, null, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				filePathCallback.onReceiveValue(result);
				filePathCallback = null;
			} else {
				// A result with no intent at all is treated as a camera capture, so the camera URI
				// is returned.
				result = takePendingUris();
				filePathCallback.onReceiveValue(result);
				filePathCallback = null;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Keeps the screen on while this window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		readCallerExtra();
		setDialogShowing(false);
		// pageHelper and configHelper are created before any load can finish, because
		// onPageFinished and onResume use them.
		pageHelper = new PageHelper(this);
		configHelper = new ConfigHelper(this);
		webViewContainer = findViewById(R.id.relativeLayoutWebView);
		webView = findViewById(R.id.webView);
		webView.setBackgroundColor(Color.WHITE);
		loadingScreenImage = findViewById(R.id.loadingScreenImage);
		loadingScreenImage.setVisibility(View.VISIBLE);
		progressBar = findViewById(R.id.progressBar);
		progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.black), PorterDuff.Mode.SRC_IN);
		progressBar.setVisibility(View.VISIBLE);
		qrProgressBar = findViewById(R.id.progressBarQrCodeScan);
		qrCodeReaderView = findViewById(R.id.qr_code_view);
		pointsOverlayView = findViewById(R.id.points_overlay_view);
		// Fine location, and on Android 13 and later notifications, are requested together under
		// code 124. The result either reloads the page or shows the permissions dialog.
		if ((!hasFineLocationPermission() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && needsNotificationPermission()))) {
			List<String> permissions = new ArrayList<String>();
			if (!hasFineLocationPermission()) {
				permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
			}
			if (needsNotificationPermission() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				permissions.add(Manifest.permission.POST_NOTIFICATIONS);
			}
			if(!permissions.isEmpty()) {
				requestPermissions(permissions.toArray(new String[permissions.size()]), 124);
			}
		}
		// initLocation runs before loadStartUrl and onResume, since requestLocationUpdates uses
		// the client or manager it sets up.
		initLocation();
		dismissDialogs();
		// With Play services, the start URL waits for the push token attempt so the token can be
		// appended; if requesting the token throws, the page loads at once without it. Without
		// Play services the page loads immediately.
		if (isGooglePlayServicesAvailable(this)) {
			try {
				FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> onPushTokenReceived(task));
			} catch (Exception ignored) {
				loadStartUrl();
			}
			// Starts a separate ConfigHelper instance, distinct from the configHelper field.
			new ConfigHelper(this).start();
		} else {
			loadStartUrl();
		}
		// sensorManager is set before the first compass setup runs, because the setup skips
		// registration while it is null.
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		postCompassCheck(true, null);
		// A restart from the back key carries goBackAction. The toast asks for a second press, and
		// backPressPending stays armed for 2 seconds.
		if (getCallerExtra() != null) {
			if (getCallerExtra().equals(goBackAction)) {
				Toast.makeText(this, getResources().getString(R.string.click_again_to_close_app), Toast.LENGTH_SHORT).show();
				backPressPending = true;
				exitHandler.postDelayed(clearBackPressRunnable, 2_000L);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyWebView();
		dismissDialogs();
	}

	public void onEnableGpsClick(View view) {
		// Opens location source settings with request code 1. When no upload callback is pending,
		// onActivityResult restarts the activity on return.
		Intent gpsOptionsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivityForResult(gpsOptionsIntent, 1);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the scanner first. Otherwise a press inside the 2-second window exits. On
		// any page other than homeUrl, the activity restarts with goBackAction, which reloads the
		// start page and arms that window. The key is always consumed, so on homeUrl itself a
		// single press does nothing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (qrCodeReaderView.getVisibility() == View.VISIBLE) {
				showWebView();
			} else {
				if (backPressPending) {
					exitApp();
				} else {
					if (webView != null && webView.getUrl() != null && !webView.getUrl().equals(homeUrl)) {
						final Intent intent = getIntent();
						intent.putExtra("caller", goBackAction);
						finish();
						startActivity(intent);
					}
				}
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private String pendingUrl = "";
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A VIEW link with an accepted URI is only stored here, and onResume loads it. Any other
		// intent clears an earlier pending link.
		String action = intent.getAction();
		Uri data = intent.getData();
		if (Intent.ACTION_VIEW.equals(action) && data != null && isElvaVoUri(data)) {
			pendingUrl = intent.getDataString() + getVersionQuery(intent.getDataString()) + "1.13.2" + getDeviceTokenParam();
		} else {
			pendingUrl = "";
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops location updates, the camera and the load timer, and pauses the WebView.
		// pauseTimers affects the JavaScript timers of all WebViews in the process.
		// ACTIVITY_VISIBLE is stored as false here and as true in onResume.
		stopLocationUpdates();
		PreferenceUtils.setBoolean(this, PrefKey.ACTIVITY_VISIBLE.getValue(), false);
		if (qrCodeReaderView != null) {
			qrCodeReaderView.stopCamera();
		}
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
		if (webView != null) {
			webView.onPause();
			webView.pauseTimers();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Empty arrays, as returned when a request is interrupted, are ignored.
		if (permissions.length == 0) {
			return;
		}
		if (grantResults.length == 0) {
			return;
		}
		switch (requestCode) {
			case 124:
				// Code 124: an offline device first gets the restarting notice. Fine location then
				// decides between reloading the page and showing the permissions dialog, which
				// restarts on retry.
				if (isOffline()) {
					if (!isFinishing()) {
						showNoticeDialog(getResources().getString(R.string.no_internet_available), getResources().getString(R.string.retry), true);
					}
				}
				if (hasFineLocationPermission()) {
					if (webView != null) {
						webView.reload();
					}
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
					break;
				} else {
					showPermissionsNeeded(true);
					break;
				}
			case 125:
				// Code 125 on Android 10 and older: with both permissions granted, the chooser
				// reopens for the stored callback; otherwise the permissions dialog appears and
				// the page receives null.
				if (isLegacyStorageSdk()) {
					if (hasCameraPermission() && hasStoragePermission()) {
						openFileChooser(filePathCallback, false);
					}
					if (hasCameraPermission() && hasStoragePermission()) {
						break;
					} else {
						showPermissionsNeeded(false);
						if (filePathCallback != null) {
							filePathCallback.onReceiveValue(null);
						}
						break;
					}
				} else {
					// Newer releases reopen the chooser either way. Without camera permission,
					// openFileChooser leaves out the camera entry, so only the file picker
					// remains.
					if (!hasCameraPermission()) {
						Toast.makeText(this, R.string.camera_permission_denied, Toast.LENGTH_LONG).show();
						openFileChooser(filePathCallback, false);
						break;
					} else {
						openFileChooser(filePathCallback, false);
						break;
					}
				}
			case 126:
				Map<String, Integer> perms = new HashMap<String, Integer>();
				// Only the first permission and result are read.
				perms.put(permissions[0], grantResults[0]);
				// The scanner restarts only when that first result is a CAMERA grant; otherwise a
				// notice without restart explains that the scanner needs the camera.
				if (perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
					startQrScanner();
				} else {
					showNoticeDialog(getResources().getString(R.string.camera_permission_denied_qr_code_scanner), getResources().getString(R.string.next), false);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		PreferenceUtils.setBoolean(this, PrefKey.ACTIVITY_VISIBLE.getValue(), true);
		// With GPS off, only the GPS dialog appears and the WebView stays paused. Otherwise each
		// resume injects config and the page-finished flag again, loads a link stored by
		// onNewIntent once, and restarts location updates.
		if (isGpsDisabled(this)) {
			showGpsUnavailable();
		} else {
			webView.onResume();
			webView.resumeTimers();
			pageHelper.injectConfig(webView, configHelper.buildConfig());
			pageHelper.injectPageFinished(webView, pageFinished);
			if (!pendingUrl.isEmpty()) {
				webView.loadUrl(pendingUrl);
				pendingUrl = "";
			}
			requestLocationUpdates();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		started = true;
	}

	@Override
	protected void onStop() {
		started = false;
		// Flushing writes WebView cookies to persistent storage before the activity may be killed.
		CookieManager.getInstance().flush();
		super.onStop();
	}

	/**
	 * Opens this app's details page in system settings; the permissions dialog uses it as its
	 * link.
	 */
	public void openAppSettings(View view) {
		Intent settingsIntent = new Intent();
		settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", getPackageName(), null);
		settingsIntent.setData(uri);
		startActivity(settingsIntent);
	}

	@TargetApi(Build.VERSION_CODES.M)
	public void requestPermission(String permission, int requestCode) {
		List<String> permissions = new ArrayList<String>();
		// Requests the permission under requestCode whenever it is missing. When it is granted the
		// list stays empty and no request is made.
		if (!collectMissingPermission(permissions, permission)) {
			permissions.add(permission);
		}
		if (permissions.size() > 0) {
			requestPermissions(permissions.toArray(new String[permissions.size()]), requestCode);
		}
	}

}
