/*
 * Stand-in for Google Play services' GoogleApiClient (play-services-base), which cannot run here:
 * there is no Play services app to connect to. connect() succeeds on the main looper, and the
 * location requests made through LocationServices.FusedLocationApi are handed on to the
 * platform's LocationManager: its last known position at once, then its updates. Disconnecting
 * drops the client's requests.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            // The listener is dropped, so connection failures are never reported. The Play
            // services class keeps the listener and calls it when connecting fails.
            return this;
        }

        /**
         * The API is ignored and every client can make location requests. The Play services client
         * gives access only to the APIs it was built with.
         */
        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<LocationListener, android.location.LocationListener> requests =
            new HashMap<LocationListener, android.location.LocationListener>();
    private boolean connecting;
    private boolean connected;

    GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.callbacks = callbacks;
    }

    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return;
                }
                connecting = false;
                connected = true;
                for (ConnectionCallbacks c : new ArrayList<ConnectionCallbacks>(callbacks)) {
                    c.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
        for (LocationListener listener : new ArrayList<LocationListener>(requests.keySet())) {
            removeLocationUpdates(listener);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /** Called by LocationServices.FusedLocationApi. */
    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        if (!connected) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        removeLocationUpdates(listener);
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (requests.get(listener) == this) {
                    listener.onLocationChanged(location);
                }
            }
        };
        requests.put(listener, forward);
        Location last = null;
        for (String provider : manager.getProviders(true)) {
            if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                continue;
            }
            // The LocationRequest's interval and priority are not used. Every enabled provider
            // except the passive one is asked for all updates, with zero time and zero distance
            // between them, where the fused provider would follow the request.
            manager.requestLocationUpdates(provider, 0, 0, forward, Looper.getMainLooper());
            Location l = manager.getLastKnownLocation(provider);
            if (l != null && (last == null || l.getTime() > last.getTime())) {
                last = l;
            }
        }
        if (last != null) {
            final Location first = last;
            final android.location.LocationListener f = forward;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    f.onLocationChanged(first);
                }
            });
        }
    }

    /** Called by LocationServices.FusedLocationApi. */
    public void removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener forward = requests.remove(listener);
        if (forward != null) {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(forward);
        }
    }
}
