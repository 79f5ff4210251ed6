package com.welvemex.infra.location.api;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

import unnamed.GeoPoint;
import unnamed.GpsFix;
import unnamed.SatelliteSet;
import unnamed.ViewHost;

/**
 * Position from the phone's own GPS through the Location API (JSR-179): a listener gets a
 * position once a second. The fix holds the latitude and longitude as decimal degrees text.
 *
 * Status: 0 no provider or out of service, 1 no valid position, 2 valid position.
 */
public final class LnInternalLocationProvider implements ViewHost, LocationListener {

    /** Seconds between two positions. */
    private static final int INTERVAL = 1;

    private LocationProvider provider;

    private final GpsFix fix = new GpsFix();

    private int status = 0;

    /** Made by name, with Class.newInstance. */
    public LnInternalLocationProvider() {
    }

    /**
     * The phone's GPS needs no address: nothing to set.
     */
    public final void setData(Object obj) {
    }

    public final synchronized void start() {
        if (this.provider != null) {
            return;
        }
        try {
            this.provider = LocationProvider.getInstance(new Criteria());
        } catch (Exception e) {
            this.provider = null;
        }
        if (this.provider == null) {
            this.status = 0;
            return;
        }
        this.status = this.provider.getState() == LocationProvider.OUT_OF_SERVICE ? 0 : 1;
        this.provider.setLocationListener(this, INTERVAL, -1, -1);
    }

    public final synchronized void stop() {
        if (this.provider != null) {
            this.provider.setLocationListener(null, -1, -1, -1);
            this.provider = null;
        }
        this.status = 0;
    }

    /**
     * A copy of the latest fix.
     */
    public final synchronized GpsFix getFix() {
        return new GpsFix(this.fix);
    }

    /**
     * The Location API reports no satellites.
     */
    public final SatelliteSet getSatellites() {
        return null;
    }

    public final synchronized int getStatus() {
        return this.status;
    }

    /**
     * True while stopped, when the provider holds no GPS.
     */
    public final synchronized boolean isStopped() {
        return this.provider == null;
    }

    public final int getInterval() {
        return INTERVAL * 1000;
    }

    public final synchronized void locationUpdated(LocationProvider source, Location location) {
        if (source != this.provider) {
            return;
        }
        QualifiedCoordinates point = location.getQualifiedCoordinates();
        if (!location.isValid() || point == null) {
            this.fix.quality = 0;
            this.status = 1;
            return;
        }
        double lat = point.getLatitude();
        double lon = point.getLongitude();
        this.fix.quality = 1;
        this.fix.warning = false;
        this.fix.latitude = Double.toString(lat);
        this.fix.longitude = Double.toString(lon);
        this.fix.latitudeDirection = lat < 0 ? "S" : "N";
        this.fix.longitudeDirection = lon < 0 ? "W" : "E";
        GeoPoint mapPoint = LnBluetoothLocationProvider.toMapPoint(lat, lon);
        if (mapPoint != null) {
            this.fix.coord = mapPoint;
        }
        float altitude = point.getAltitude();
        if (!Float.isNaN(altitude)) {
            this.fix.altitude = altitude;
        }
        float speed = location.getSpeed();
        this.fix.speed = Float.isNaN(speed) ? 0 : (int) (speed + 0.5f);
        float course = location.getCourse();
        if (!Float.isNaN(course)) {
            this.fix.azimuth = course;
        }
        setTime(location.getTimestamp());
        this.status = 2;
    }

    public final synchronized void providerStateChanged(LocationProvider source, int newState) {
        if (source != this.provider) {
            return;
        }
        if (newState == LocationProvider.OUT_OF_SERVICE) {
            this.status = 0;
        } else if (newState == LocationProvider.TEMPORARILY_UNAVAILABLE) {
            this.status = 1;
        }
    }

    /**
     * The fix's time "hh:mm:ss" and date "dd.mm.yy" in UTC, as NmeaParser writes them.
     */
    private void setTime(long millis) {
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        time.setTime(new Date(millis));
        this.fix.utcTime = twoDigits(time.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(time.get(Calendar.MINUTE)) + ":"
                + twoDigits(time.get(Calendar.SECOND));
        this.fix.utcDate = twoDigits(time.get(Calendar.DAY_OF_MONTH)) + "." + twoDigits(time.get(Calendar.MONTH) + 1) + "."
                + twoDigits(time.get(Calendar.YEAR) % 100);
        this.fix.utcTimeAndDate = this.fix.utcTime + "/" + this.fix.utcDate;
    }

    private static String twoDigits(int value) {
        return value < 10 ? "0" + value : Integer.toString(value);
    }
}
