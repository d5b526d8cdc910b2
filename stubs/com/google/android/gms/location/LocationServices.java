// Stand-in for Google Play services location (play-services-location needs Google's Play services
// app on the device; GUIDE: stand-ins).
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {
	public static final Api<Void> API = new Api<>("LocationServices.API");

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
