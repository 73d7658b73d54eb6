// Stand-in for the Play Store's in-app review manager: a flow can be had only where the Play
// Store app is installed; the store's review dialog itself is not rebuilt.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ReviewManager {

	static final String PLAY_STORE_PACKAGE = "com.android.vending";

	private final Context context;

	ReviewManager(Context context) {
		this.context = context;
	}

	public Task<ReviewInfo> requestReviewFlow() {
		try {
			context.getPackageManager().getPackageInfo(PLAY_STORE_PACKAGE, 0);
			return Tasks.forResult(new ReviewInfo());
		} catch (PackageManager.NameNotFoundException e) {
			// The failure carries NameNotFoundException rather than the ReviewException that
			// Play's review API gives.
			return Tasks.forException(e);
		}
	}

	public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
		return Tasks.forResult(null);
	}
}
