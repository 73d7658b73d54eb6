/*
 * Replaces Robolectric's WebView shadow for AppTest. getProgress always reports 100, and
 * evaluateJavascript records each script after the default handling, so scripts holds them in the
 * order they ran.
 */
package elvavo.tagxter.com.siteguideportal;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's WebView engine for the tests: a page reports full progress, and every script the app
 * runs in it is kept in order.
 */
@Implements(WebView.class)
public class PageWebViewShadow extends ShadowWebView {

	/**
	 * The shadow never resets this list; tests clear it themselves when they want to count from a
	 * given point.
	 */
	public final List<String> scripts = new ArrayList<>();

	@Implementation
	protected int getProgress() {
		return 100;
	}

	@Override
	@Implementation
	protected void evaluateJavascript(String script, ValueCallback<String> callback) {
		super.evaluateJavascript(script, callback);
		scripts.add(script);
	}
}
