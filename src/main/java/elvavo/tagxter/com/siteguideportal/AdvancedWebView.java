/*
 * A WebView that adds one way to run a script given as a "javascript:" URL without navigating; the
 * three constructors only pass their arguments to WebView.
 */
package elvavo.tagxter.com.siteguideportal;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class AdvancedWebView extends WebView {

	public AdvancedWebView(Context context) {
		super(context);
	}

	public AdvancedWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdvancedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Runs a "javascript:" script in the given view. evaluateJavascript leaves the page's URL as it
	 * is, where loadUrl would replace it.
	 */
	public void loadJavascript(String script, WebView view) {
		// The prefix is cut off by its length, whether or not the script starts with it, and the
		// view passed in runs the script, not this one; the result callback is null, so any value
		// the script returns is dropped.
		view.evaluateJavascript(script.substring("javascript:".length()), null);
	}
}
