/*
 * Collects GPS fixes into one shared route list, adding them only while the recording flag is set.
 * start registers for GPS updates every second with no minimum distance, and stop unregisters, so
 * clearing the flag keeps fixes arriving but drops them.
 */
package eu.velroren.velox;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.*;

/** The process-scoped GPS tracker: it keeps fixes only while recording. */
enum LocationTracker implements LocationListener {
    INSTANCE;

    boolean recording;
    final List<Location> route = new ArrayList<>();
    private LocationManager manager;

    void start(Context context) {
        manager = context.getApplicationContext().getSystemService(LocationManager.class);
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
    }

    void stop() {
        // Does nothing if start was never called, because manager is only assigned there.
        if (manager != null) manager.removeUpdates(this);
    }

    @Override public void onLocationChanged(Location location) {
        if (recording) route.add(location);
    }
}
