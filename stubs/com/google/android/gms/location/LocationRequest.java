/* Stand-in for Google Play services' LocationRequest: the interval and priority that the stand-in client reads. */
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    long interval;
    int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setFastestInterval(long fastestInterval) {
        // LocationManager takes one interval only
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
