// Stand-in for Google Play services' LocationRequest: the update interval of a request.
package com.google.android.gms.location;

public class LocationRequest {

	private final long intervalMillis;

	LocationRequest(long intervalMillis) {
		this.intervalMillis = intervalMillis;
	}

	public long getIntervalMillis() {
		return intervalMillis;
	}

	public static class Builder {

		private final long intervalMillis;

		/** The framework's GPS provider behind the stand-in client takes no priority. */
		public Builder(int priority, long intervalMillis) {
			this.intervalMillis = intervalMillis;
		}

		/** Sets the shortest interval; the framework's provider takes only the interval itself. */
		public Builder setMinUpdateIntervalMillis(long minUpdateIntervalMillis) {
			return this;
		}

		/** Builds the request. */
		public LocationRequest build() {
			return new LocationRequest(intervalMillis);
		}
	}
}
