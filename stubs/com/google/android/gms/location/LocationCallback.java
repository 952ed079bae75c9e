/* Stand-in for Google Play services' LocationCallback: told of each fix by the stand-in client. */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult locationResult) {
    }
}
