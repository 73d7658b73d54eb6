/*
 * Builds "javascript:" calls to the page's injectConfig, injectPageFinished and injectLocation
 * functions, and runs each one through AdvancedWebView.loadJavascript, which strips the prefix
 * before evaluating.
 */
package elvavo.tagxter.com.siteguideportal;

import android.content.Context;
import android.location.Location;

/**
 * Hands the app's state to the page by calling its JavaScript functions.
 */
public class PageHelper {

	/**
	 * The context is not kept or used.
	 */
	public PageHelper(Context context) {
	}

	public void injectConfig(AdvancedWebView webView, String config) {
		// The config text is pasted in as it is, so it must already be a JavaScript expression,
		// such as the JSON from ConfigHelper.buildConfig.
		webView.loadJavascript("javascript:injectConfig(" + config + ")", webView);
	}

	public void injectPageFinished(AdvancedWebView webView, boolean pageFinished) {
		webView.loadJavascript("javascript:injectPageFinished(" + pageFinished + ")", webView);
	}

	public void injectLocation(AdvancedWebView webView, Location location, boolean compassAccurate) {
		// The values are joined with Java's default formatting, so a fix at 47.5, 8.25 with float
		// accuracy 4 and no compass gives injectLocation(47.5, 8.25, 4.0, false).
		webView.loadJavascript("javascript:injectLocation(" + location.getLatitude() + ", " + location.getLongitude()
				+ ", " + location.getAccuracy() + ", " + compassAccurate + ")", webView);
	}
}
