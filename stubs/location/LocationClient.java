// Stand-in for Google Play services' fused location client: hands each request on to the
// framework's LocationManager (GPS provider, the request's interval).
package location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LocationClient {

	private final LocationManager locationManager;
	private final Map<LocationResultCallback, LocationListener> listeners = new HashMap<>();

	LocationClient(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void requestUpdates(LocationRequest request, LocationResultCallback callback, Looper looper) {
		removeUpdates(callback);
		LocationListener listener = location -> callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
		listeners.put(callback, listener);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getIntervalMillis(), 0f, listener, looper);
	}

	public void removeUpdates(LocationResultCallback callback) {
		LocationListener listener = listeners.remove(callback);
		if (listener != null) {
			locationManager.removeUpdates(listener);
		}
	}
}
