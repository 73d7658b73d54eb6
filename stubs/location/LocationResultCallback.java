// Stand-in for Google Play services' fused location callback.
package location;

import com.google.android.gms.location.LocationResult;

public abstract class LocationResultCallback {

	public abstract void onLocationResult(LocationResult locationResult);
}
