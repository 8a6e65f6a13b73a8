/*
 * Decides whether a location fix may be used: it must exist, report accuracy above 0 and at most
 * 150 metres, have finite in-range coordinates, and be no more than 60 seconds old.
 */
package gr.lorranex.proof;

import android.location.Location;
import android.os.SystemClock;

final class ArrivalLocation {
    /** Accepts only recent fixes with sane accuracy and coordinates. */
    static boolean isUsable(Location location) {
        if (location == null || !location.hasAccuracy() || !Float.isFinite(location.getAccuracy())) return false;
        if (location.getAccuracy() <= 0 || location.getAccuracy() > 150f) return false;
        if (!Double.isFinite(location.getLatitude()) || !Double.isFinite(location.getLongitude())) return false;
        if (Math.abs(location.getLatitude()) > 90 || Math.abs(location.getLongitude()) > 180) return false;
        // Age in milliseconds comes from the monotonic elapsed-realtime clock when the fix carries
        // it, else from wall-clock time; up to 1 second in the future is tolerated for clock skew.
        final long age = location.getElapsedRealtimeNanos() > 0
                ? (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1_000_000L
                : System.currentTimeMillis() - location.getTime();
        return age >= -1_000L && age <= 60_000L;
    }
}
