// Stand-in for the Play Store's in-app review manager: a flow can be had only where the Play
// Store app is installed; the store's review dialog itself is not rebuilt.
package review;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import tasks.ResultTask;

public class ReviewManager {

	static final String PLAY_STORE_PACKAGE = "com.android.vending";

	private final Context context;

	ReviewManager(Context context) {
		this.context = context;
	}

	public ResultTask requestReviewFlow() {
		try {
			context.getPackageManager().getPackageInfo(PLAY_STORE_PACKAGE, 0);
			return new ResultTask(true, new ReviewInfo());
		} catch (PackageManager.NameNotFoundException e) {
			return new ResultTask(false, null);
		}
	}

	public ResultTask launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
		return new ResultTask(true, null);
	}
}
