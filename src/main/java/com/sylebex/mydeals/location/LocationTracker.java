/*
 * Wraps the Android location service to give a latitude and longitude for the app. The constructor
 * runs getLocation at once. That call reads which providers are on, registers this object for
 * updates and copies the last-known fix into lastLocation, latitude and longitude. getLatitude and
 * getLongitude read that stored fix, isLocationAvailable reports whether any provider was on, and
 * stopLocationUpdates undoes the registration. The listener callbacks are empty, so the stored fix
 * changes only when getLocation runs again; showSettingsAlert offers a jump to the system location
 * settings.
 */
package com.sylebex.mydeals.location;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

public class LocationTracker implements LocationListener {

    private final Context context;
     
    /**
     * Set by each getLocation call from isProviderEnabled, and false until the first one finishes.
     */
    boolean gpsEnabled = false;
    boolean networkEnabled = false;
 
    /**
     * Becomes true once either provider is on and is never reset to false, even if a later call
     * finds both off.
     */
    boolean locationAvailable = false;
 
    Location lastLocation; // location

    /**
     * This field and longitude hold the last copied fix and stay 0.0 while no provider has given a
     * last-known location.
     */
    double latitude; // latitude
    double longitude; // longitude

    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters
 
    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60; // 1 minute
 
    // Declaring a Location Manager
    protected LocationManager locationManager;
 
    /**
     * The context is used for LOCATION_SERVICE and, in showSettingsAlert, for a dialog and an
     * activity start. Because getLocation runs here, the listener is registered as soon as the
     * tracker exists.
     */
    public LocationTracker(Context context) {
        this.context = context;
        getLocation();
    }
 
    /**
     * The network provider is tried first. GPS is asked only when the network gave no last-known
     * fix. Each call registers this listener again, until stopLocationUpdates removes it.
     */
    public Location getLocation() {
        try {
            locationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
 
            gpsEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
 
            networkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
 
            // With both providers off nothing is registered, and the method returns lastLocation
            // unchanged, which is null on a first call.
            if (!gpsEnabled && !networkEnabled) {
                // no network provider is enabled
            } else {
                locationAvailable = true;
                if (networkEnabled) {
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    if (locationManager != null) {
                        lastLocation = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (lastLocation != null) {
                            latitude = lastLocation.getLatitude();
                            longitude = lastLocation.getLongitude();
                        }
                    }
                }
 
                // If GPS enabled, get latitude/longitude using GPS Services
                if (gpsEnabled && lastLocation == null) {
                    // Runs also when the network was on but had no cached fix, so both providers
                    // can end up registered. lastLocation is not cleared at the start of
                    // getLocation, so on a repeat call with the network off, a fix kept from
                    // before skips this branch.
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

                    if (locationManager != null) {
                        lastLocation = locationManager
                                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (lastLocation != null) {
                            latitude = lastLocation.getLatitude();
                            longitude = lastLocation.getLongitude();
                        }
                    }
                }
            }
 
        } catch (Exception e) {
            // Any exception, such as the SecurityException the location service throws without
            // permission, is printed and swallowed; the method then returns whatever lastLocation
            // already held.
            e.printStackTrace();
        }
 
        return lastLocation;
    }

    /**
     * Refreshes the field from lastLocation when one exists; otherwise returns the last copied
     * value, or 0.0 if none was ever copied. getLongitude works the same way.
     */
    public double getLatitude(){
        if(lastLocation != null){
        	latitude = lastLocation.getLatitude();
        }
        return latitude;
    }
     
    public double getLongitude(){
        if(lastLocation != null){
        	longitude = lastLocation.getLongitude();
        }
         
        return longitude;
    }
    
    /**
     * Removes this listener from the location service. The screen that made the tracker calls it
     * when it pauses or ends.
     */
    public void stopLocationUpdates() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    public boolean isLocationAvailable(){
        return this.locationAvailable;
    }
     
    /**
     * The context must be able to host an AlertDialog. The Settings button starts
     * ACTION_LOCATION_SOURCE_SETTINGS, and Cancel only closes the dialog.
     */
    public void showSettingsAlert(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
         
        alertDialog.setTitle("GPS Settings");
        alertDialog.setMessage("GPS is not enabled. Do you want to go to settings menu?");
 
        alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                context.startActivity(intent);
            }
        });
 
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
            }
        });
 
        alertDialog.show();
    }
 
    /**
     * Empty, so fixes delivered to this listener after registration are not stored.
     */
    @Override
    public void onLocationChanged(Location location) {
    }
 
    @Override
    public void onProviderDisabled(String provider) {
    }
 
    @Override
    public void onProviderEnabled(String provider) {
    }
 
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

 
}
