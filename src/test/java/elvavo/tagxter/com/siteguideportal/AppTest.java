/*
 * Base class for the app's Robolectric tests. Every test starts MainActivity through start, which
 * builds and resumes the activity, then picks out the WebView and its PageWebViewShadow so the
 * test can inspect scripts, loads and clients. The helpers change host state before or after a
 * start, by granting permissions, installing packages or registering intent handlers, and they
 * read results back as the last script, the latest dialog's text or the next started activity.
 * Each start overwrites the fields, so a test that starts twice sees only the newest activity.
 */
package elvavo.tagxter.com.siteguideportal;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import com.tagxter.siteguideportal.R;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts MainActivity as the host does and reaches the host's side: permissions, packages and the
 * page in the WebView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebViewShadow.class, instrumentedPackages = "elvavo.tagxter.com.siteguideportal")
public abstract class AppTest {

	/**
	 * The start URL expected for a launch; tests append the push token to it when one is stored.
	 */
	static final String HOME = "https://www.site.guide?os=android&version=1.13.2";

	final Application app = RuntimeEnvironment.getApplication();
	ActivityController<MainActivity> controller;
	MainActivity activity;
	AdvancedWebView webView;
	PageWebViewShadow page;

	MainActivity start(Intent intent) {
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		webView = activity.findViewById(R.id.webView);
		// This cast works only because the class config installs PageWebViewShadow for WebView.
		page = Shadow.extract(webView);
		// Drops whatever the activity started during setup, so nextStarted sees only what the test
		// itself triggers.
		shadowOf(activity).clearNextStartedActivities();
		return activity;
	}

	MainActivity launch() {
		return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	MainActivity open(String link) {
		return start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
	}

	void grant(String... permissions) {
		shadowOf(app).grantPermissions(permissions);
	}

	void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	void installPlayServices() {
		install("com.google.android.gms");
	}

	/** Lets an app handle intents like this one. */
	void handles(Intent intent) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new android.content.pm.ActivityInfo();
		info.activityInfo.packageName = "handler.app";
		info.activityInfo.name = "handler.app.Handler";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	void finishPage() {
		page.getWebViewClient().onPageFinished(webView, page.getLastLoadedUrl());
	}

	String lastScript() {
		// Throws if no script has run yet.
		return page.scripts.get(page.scripts.size() - 1);
	}

	static String dialogText() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Expects the latest dialog to contain the view with id mobile_state_alert_dialog; it
		// fails if no dialog was shown.
		return ((TextView) dialog.findViewById(R.id.mobile_state_alert_dialog)).getText().toString();
	}

	Intent nextStarted() {
		// Returns null when nothing was started, and Robolectric removes the intent it returns, so
		// each started activity is seen once.
		return shadowOf(activity).getNextStartedActivity();
	}
}
