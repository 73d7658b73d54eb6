// Stand-in for Google Play services' LocationServices: makes the fused location client.
package location;

import android.content.Context;

public class LocationClientFactory {

	public static LocationClient create(Context context) {
		return new LocationClient(context);
	}
}
