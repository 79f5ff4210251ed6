/*
 * Chooses where position fixes come from and tracks movement between fixes. A running demo
 * provider takes precedence over the provider held in btProvider for fixes, satellites, status and
 * interval. With neither provider, a new GpsFix or a fixed default is returned. getLocation copies
 * each fix into primaryTracker, and updateIfMoved compares it with secondaryTracker. Locations
 * must therefore be fetched before asking whether the position moved.
 */
package unnamed;

import com.welvemex.infra.location.api.LnBluetoothLocationProvider;
import com.welvemex.infra.location.api.LnDemoLocationProvider;

public final class LocationManager {
    private GpsFix primaryTracker;
    private GpsFix secondaryTracker;
    private ViewHost btProvider;
    private LnDemoLocationProvider demoProvider;

    public LocationManager() {
        // Passes a null URL, so no external provider exists until switchProvider creates one.
        this((String) null);
    }

    private LocationManager(String url) {
        // Only a URL that is not blank after trimming creates a Bluetooth provider.
        if (url != null && !url.trim().equals("")) {
            btProvider = new LnBluetoothLocationProvider(url);
        }
        demoProvider = null;
        primaryTracker = new GpsFix();
        secondaryTracker = new GpsFix();
    }

    public final void updateLocation(GeoPoint pos) {
        primaryTracker.coord.set(pos);
        secondaryTracker.coord.set(pos);
    }

    public final void startDemo(GeoPoint[] route, int speed) {
        // Stops any earlier demo before replacing it with a new provider built from the route and
        // speed.
        stopDemo();
        demoProvider = new LnDemoLocationProvider(route, speed, 1);
        demoProvider.start();
    }

    /**
     * Stops the demo but keeps the reference. restartProvider can then start it again, and speed
     * changes still reach it.
     */
    public final void stopDemo() {
        if (demoProvider != null) {
            demoProvider.stop();
        }
    }

    /**
     * Restarts the external provider when one exists; otherwise restarts the stopped demo
     * provider.
     */
    public final void restartProvider() {
        stopDemo();

        if (btProvider != null) {
            btProvider.start();
        } else if (demoProvider != null) {
            demoProvider.start();
        }
    }

    public final boolean isDemoRunning() {
        return demoProvider != null && demoProvider.isRunning();
    }

    /**
     * Types 1 and 3 create the Bluetooth provider by reflection if it is absent, then pass params
     * to it as a data string. Type 2 stops the current provider and replaces it with the internal
     * provider. Any exception, including a ClassCastException from params, returns false, as does
     * any other type.
     */
    public final boolean switchProvider(int type, Object params) {
        String classPath = "com.welvemex.infra.location.api.LnBluetoothLocationProvider";
        try {
            switch (type) {
                case 1:
                case 3: {
                    if (btProvider == null) {
                        Class btProviderClass = Class.forName(classPath);
                        this.btProvider = (ViewHost) btProviderClass.newInstance();
                    }
                    btProvider.setData((String) params);
                    return true;
                }
                case 2: {
                    classPath = "com.welvemex.infra.location.api.LnInternalLocationProvider";
                    Class btProviderClass = Class.forName(classPath);
                    ViewHost newProvider = (ViewHost) btProviderClass.newInstance();
                    if (btProvider != null) {
                        btProvider.stop();
                    }
                    this.btProvider = newProvider;
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Synchronized so that the fix returned and the copy kept in primaryTracker are the same one
     * that updateIfMoved later compares.
     */
    public final synchronized GpsFix getLocation() {
        GpsFix loc;
        this.primaryTracker.copyFrom(loc = this.currentLocation());
        return loc;
    }

    private synchronized GpsFix currentLocation() {
        GpsFix loc;

        if (this.demoProvider != null && this.demoProvider.isRunning()) {
            loc = this.demoProvider.getFix();
        } else {
            loc = btProvider != null ? btProvider.getFix() : new GpsFix();
        }

        return loc;
    }

    public final SatelliteSet getSatellites() {
        SatelliteSet s;

        if (this.demoProvider != null && this.demoProvider.isRunning()) {
            s = this.demoProvider.getSatellites();
        } else {
            s = btProvider != null ? btProvider.getSatellites() : null;
        }

        return s;
    }

    public final synchronized boolean updateIfMoved(int threshold) {
        // Reports a move when either coordinate differs by more than threshold or the azimuth
        // changed at all. For example, with threshold 5, latitudes 100 and 104, equal longitude
        // and equal azimuth, it returns false. On a move, the baseline is reset to the current
        // fix.
        if (Math.abs(this.secondaryTracker.coord.lat - this.primaryTracker.coord.lat) <= threshold && Math.abs(this.secondaryTracker.coord.lon - this.primaryTracker.coord.lon) <= threshold && this.secondaryTracker.azimuth == this.primaryTracker.azimuth) {
            return false;
        }
        this.secondaryTracker.copyFrom(this.primaryTracker);
        return true;
    }

    public final void release() {
        this.stopDemo();
        if (btProvider != null) {
            btProvider.stop();
        }
    }

    /**
     * Ready when there is no external provider, or when that provider reports it has stopped.
     */
    public final boolean isReady() {
        if (btProvider == null) {
            return true;
        }
        return btProvider.isStopped();
    }

    public final int getStatus() {
        // Status 3 marks a running demo, and -1 means there is no provider at all.
        if (demoProvider != null && demoProvider.isRunning()) {
            return 3;
        }
        if (btProvider != null) {
            return btProvider.getStatus();
        }
        return -1;
    }

    public final int getInterval() {
        if (demoProvider != null && demoProvider.isRunning()) {
            return demoProvider.getInterval();
        }
        if (btProvider != null) {
            return btProvider.getInterval();
        }
        // Falls back to 1000 when neither provider can supply an interval.
        return 1000;
    }

    public final void raiseDemoSpeed(int adj) {
        if (demoProvider != null) {
            demoProvider.raiseSpeed(adj);
        }
    }

    public final void lowerDemoSpeed(int adj) {
        if (demoProvider != null) {
            demoProvider.lowerSpeed(adj);
        }
    }

    public final int getDemoSpeed() {
        if (demoProvider != null) {
            // Reports the demo provider's distanceIn(1), truncated to int, as the demo speed.
            // Returns 0 without a demo provider.
            return (int) demoProvider.distanceIn(1);
        }
        return 0;
    }
}
