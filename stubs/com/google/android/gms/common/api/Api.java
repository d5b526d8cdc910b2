// Stand-in for Google Play services (play-services-base; GUIDE: stand-ins): names an API that a
// GoogleApiClient is built with; O is the type of its options.
package com.google.android.gms.common.api;

public final class Api<O> {
	public Api(String name) {
	}
}
