/*
 * Lazy singleton that fetches the device location once per request. requestLocation stores a
 * callback, picks the GPS provider if enabled and otherwise the network provider, reports the last
 * known fix straight away, then subscribes to updates. The first update is forwarded to the
 * callback and unsubscribes, and a six-second timer unsubscribes anyway if no fix arrives. With
 * neither provider enabled it opens the system location settings instead. getDistanceText is a
 * separate static helper that computes great-circle distance.
 */
package com.ralbetor.edu.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import java.util.List;

@SuppressLint("MissingPermission")
public class GPSUtils {
    /**
     * Created under the class lock in getInstance; it keeps the Context passed on the first call,
     * and later contexts are ignored.
     */
    private static GPSUtils instance;
    private Context context;
    private LocationManager locationManager;

    private OnLocationResultListener resultListener;

    public LocationListener locationListener;

    private GPSUtils(Context context) {
        this.context = context;
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (resultListener != null) {
                    resultListener.onLocationUpdated(location);
                }
                // Unsubscribing here means one fix ends the request.
                GPSUtils.this.stopLocationUpdates();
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
    }

    public static GPSUtils getInstance(Context context) {
        synchronized (GPSUtils.class) {
            if (null == instance) {
                instance = new GPSUtils(context);
            }
            return instance;
        }
    }

    /**
     * Parses "lng,lat" text, longitude first, and returns the haversine distance to the given
     * location in kilometres with two decimals, e.g. "1.23km". Text with no comma or a non-numeric
     * part throws.
     */
    public static String getDistanceText(String lngAndLat, Location location) {
        double longitude = location.getLongitude();
        double latitude = location.getLatitude();
        String[] split = lngAndLat.split(",");
        double longitude2 = Double.parseDouble(split[0]);
        double latitude2 = Double.parseDouble(split[1]);


        // Equatorial radius in km; the result is the central angle times this, so an angle of
        // 0.001 rad gives "6.38km".
        double EARTH_RADIUS = 6378.137;
        double radLat1 = latitude * Math.PI / 180.0;
        double radLat2 = latitude2 * Math.PI / 180.0;
        double latDifference = radLat1 - radLat2;
        double lngDifference = (longitude - longitude2) * Math.PI / 180.0;
        double distance = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(latDifference / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(lngDifference / 2), 2)));
        distance = distance * EARTH_RADIUS;

        return String.format("%.2fkm", distance);
    }

    public void requestLocation(OnLocationResultListener onLocationResultListener) {
        this.resultListener = onLocationResultListener;
        // The manager is only fetched here, so stopLocationUpdates needs requestLocation to have
        // run first.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> enabledProviders = locationManager.getProviders(true);
        String provider;
        if (enabledProviders.contains(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        } else if (enabledProviders.contains(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        } else {
            // 没有可用的位置提供器时，打开位置设置页面
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            context.startActivity(intent);
            return;
        }
        Location location = locationManager.getLastKnownLocation(provider);
        if (location != null && resultListener != null) {
            resultListener.onLastKnownLocation(location);
        }
        // Asks for updates at most every 3000 ms and after at least 1 m of movement.
        locationManager.requestLocationUpdates(provider, 3000, 1, locationListener);
        // Handler binds to the calling thread's Looper, so requestLocation must run on a Looper
        // thread such as the main thread. After 6000 ms updates are removed even if no fix came.
        new Handler().postDelayed(this::stopAfterTimeout, 1000 * 6);
    }

    private void stopAfterTimeout() {
        this.stopLocationUpdates();
    }

    public void stopLocationUpdates() {
        locationManager.removeUpdates(locationListener);
    }

    /**
     * onLastKnownLocation can fire synchronously inside requestLocation with a cached fix, before
     * onLocationUpdated delivers a fresh one.
     */
    public interface OnLocationResultListener {
        void onLastKnownLocation(Location location);

        void onLocationUpdated(Location location);
    }
}
