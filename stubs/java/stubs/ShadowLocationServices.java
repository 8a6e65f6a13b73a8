/*
 * Plain stand-in for Google Play services' location service, which no machine here has: a
 * Robolectric shadow of LocationServices (named in robolectric.properties) whose geofencing client
 * keeps the geofences per PendingIntent and sends ENTER, as Play services does, to each PendingIntent
 * whose geofences come to hold the device: at registration with INITIAL_TRIGGER_ENTER, and when
 * moveTo moves the device. The fused client's current location is Android's last known GPS fix;
 * without one it fails, as on a phone without a fix. The real play-services-location package stays.
 */
package stubs;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static org.robolectric.Shadows.shadowOf;

@Implements(LocationServices.class)
public class ShadowLocationServices {
    /** The registered geofences, per PendingIntent. */
    public static final Map<PendingIntent, List<Geofence>> geofences = new LinkedHashMap<>();
    /** How many times addGeofences was called. */
    public static int registrations;

    public static void reset() {
        geofences.clear();
        registrations = 0;
    }

    @Implementation
    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient() {
            @Override public Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
                synchronized (geofences) {
                    registrations++;
                    List<Geofence> kept = geofences.computeIfAbsent(intent, key -> new ArrayList<>());
                    for (Geofence added : request.getGeofences()) {
                        kept.removeIf(g -> g.getRequestId().equals(added.getRequestId()));
                        kept.add(added);
                    }
                    Location here = here(context);
                    if ((request.getInitialTrigger() & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0 && here != null) {
                        enter(context, intent, request.getGeofences(), null, here);
                    }
                }
                return Tasks.forResult(null);
            }

            @Override public Task<Void> removeGeofences(PendingIntent intent) {
                synchronized (geofences) { geofences.remove(intent); }
                return Tasks.forResult(null);
            }

            @Override public Task<Void> removeGeofences(List<String> ids) {
                synchronized (geofences) { for (List<Geofence> kept : geofences.values()) kept.removeIf(g -> ids.contains(g.getRequestId())); }
                return Tasks.forResult(null);
            }

            @Override public ApiKey<Api.ApiOptions.NoOptions> getApiKey() { return null; }
        };
    }

    @Implementation
    public static GeofencingClient getGeofencingClient(Activity activity) {
        return getGeofencingClient((Context) activity);
    }

    /** Only getCurrentLocation is answered; the app calls nothing else. */
    @Implementation
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[]{FusedLocationProviderClient.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("getCurrentLocation")) throw new UnsupportedOperationException(method.getName());
                    Location here = here(context);
                    return here != null ? Tasks.forResult(here) : Tasks.forException(new IllegalStateException("No location fix."));
                });
    }

    /**
     * Moves the device: Android's GPS fix becomes the new place, and each PendingIntent gets ENTER
     * for its geofences that hold the new place and did not hold the old one.
     */
    public static void moveTo(Context context, double latitude, double longitude) {
        Location before = here(context);
        Location after = new Location(LocationManager.GPS_PROVIDER);
        after.setLatitude(latitude); after.setLongitude(longitude); after.setAccuracy(10f);
        after.setTime(System.currentTimeMillis()); after.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(after);
        synchronized (geofences) {
            for (Map.Entry<PendingIntent, List<Geofence>> entry : geofences.entrySet()) enter(context, entry.getKey(), entry.getValue(), before, after);
        }
    }

    private static Location here(Context context) {
        return ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    private static boolean holds(Geofence geofence, Location place) {
        if (place == null) return false;
        float[] metres = new float[1];
        Location.distanceBetween(place.getLatitude(), place.getLongitude(), geofence.getLatitude(), geofence.getLongitude(), metres);
        return metres[0] <= geofence.getRadius();
    }

    /** Sends one ENTER event, in the form GeofencingEvent.fromIntent reads, for the geofences entered. */
    private static void enter(Context context, PendingIntent intent, List<Geofence> candidates, Location before, Location after) {
        ArrayList<byte[]> entered = new ArrayList<>();
        for (Geofence geofence : candidates) {
            if ((geofence.getTransitionTypes() & Geofence.GEOFENCE_TRANSITION_ENTER) == 0 || !holds(geofence, after) || holds(geofence, before)) continue;
            Parcel parcel = Parcel.obtain();
            ((Parcelable) geofence).writeToParcel(parcel, 0);
            entered.add(parcel.marshall());
            parcel.recycle();
        }
        if (entered.isEmpty()) return;
        Intent event = new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", entered)
                .putExtra("com.google.android.location.intent.extra.triggering_location", after);
        try {
            intent.send(context, 0, event);
        } catch (PendingIntent.CanceledException cancelled) {
            geofences.remove(intent);
        }
    }
}
