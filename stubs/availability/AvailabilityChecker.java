// Stand-in for Google Play services' availability check: Play services count as present when
// their package is installed on the device.
package availability;

import android.app.Activity;
import android.content.pm.PackageManager;

public class AvailabilityChecker {

	static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";
	static final int SUCCESS = 0;
	static final int SERVICE_MISSING = 1;

	private static final AvailabilityChecker instance = new AvailabilityChecker();

	public static AvailabilityChecker getInstance() {
		return instance;
	}

	public int check(Activity activity) {
		try {
			activity.getPackageManager().getPackageInfo(PLAY_SERVICES_PACKAGE, 0);
			return SUCCESS;
		} catch (PackageManager.NameNotFoundException e) {
			return SERVICE_MISSING;
		}
	}
}
