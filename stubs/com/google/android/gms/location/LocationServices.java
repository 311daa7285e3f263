// Stand-in for Play services' location APIs, written for this project: locations come from
// Android's own LocationManager. A request listens to the best enabled provider for its priority
// (GPS for high accuracy) and stops after its number of updates. The settings check succeeds when
// that provider is enabled; otherwise it asks for a resolution, the system's location settings.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public final class LocationServices {
    public static final Api<Void> API = new Api<>();
    public static final FusedLocationProviderApi FusedLocationApi = new Fused();
    public static final SettingsApi SettingsApi = new LocationSettings();

    private LocationServices() {
    }

    static String provider(Context context, LocationRequest request) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // Every priority other than high accuracy asks for a coarse provider, so even a no-power
        // request turns one on here, unlike Play services.
        criteria.setAccuracy(request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY ? Criteria.ACCURACY_FINE : Criteria.ACCURACY_COARSE);
        return manager.getBestProvider(criteria, true);
    }

    private static final class Fused implements FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

        @Override
        public synchronized PendingResult<Status> requestLocationUpdates(GoogleApiClient client, final LocationRequest request, final LocationListener listener) {
            final LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            String provider = provider(client.getContext(), request);
            if (provider == null) return new PendingResult<>(new Status(8));
            android.location.LocationListener forward = new android.location.LocationListener() {
                int count;

                @Override
                public void onLocationChanged(Location location) {
                    if (++count >= request.numUpdates) removeLocationUpdates(client, listener);
                    listener.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            removeLocationUpdates(client, listener);
            listeners.put(listener, forward);
            // Updates arrive on the main looper at the provider's own pace, since no interval is
            // set; Play services calls the listener on the calling thread's looper at the
            // request's interval.
            manager.requestLocationUpdates(provider, 0L, 0f, forward, Looper.getMainLooper());
            return new PendingResult<>(new Status(0));
        }

        @Override
        public synchronized PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forward = listeners.remove(listener);
            if (forward != null) {
                ((LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(forward);
            }
            return new PendingResult<>(new Status(0));
        }
    }

    private static final class LocationSettings implements SettingsApi {
        @Override
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
            Context context = client.getContext();
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            boolean met = true;
            for (LocationRequest r : request.requests) {
                met &= provider(context, r) != null && (gps || r.priority != LocationRequest.PRIORITY_HIGH_ACCURACY);
            }
            Status status = met ? new Status(0) : new Status(6, null, PendingIntent.getActivity(context, 0,
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE));
            return new PendingResult<>(new LocationSettingsResult(status, new LocationSettingsStates()));
        }
    }
}
