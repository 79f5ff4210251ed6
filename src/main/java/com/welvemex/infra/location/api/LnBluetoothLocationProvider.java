package com.welvemex.infra.location.api;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.StreamConnection;

import unnamed.GeoMath;
import unnamed.GeoPoint;
import unnamed.GpsFix;
import unnamed.NmeaParser;
import unnamed.SatelliteSet;
import unnamed.Settings;
import unnamed.ViewHost;

/**
 * Position from a Bluetooth GPS receiver: a worker thread opens the btspp:// URL, reads its NMEA
 * sentences line by line and parses those with a good checksum into a GpsFix and a SatelliteSet.
 * A lost or refused link is opened again after a pause until stop is called.
 *
 * Status: 0 no link, 1 linked but no valid fix, 2 valid fix.
 */
public final class LnBluetoothLocationProvider implements ViewHost, Runnable {

    /** Milliseconds between two updates, as RouteTracker polls. */
    private static final int INTERVAL = 1000;

    /** Pause before the link is opened again after a failure. */
    private static final int RETRY_DELAY = 3000;

    private volatile String url;

    private Thread worker;

    private volatile boolean running;

    private StreamConnection connection;

    /** The URL of the open link, null while there is none. */
    private String linkUrl;

    private InputStream input;

    private final GpsFix fix = new GpsFix();

    private final SatelliteSet satellites = new SatelliteSet();

    private int status = 0;

    /** For Class.newInstance; the URL comes later through setData. */
    public LnBluetoothLocationProvider() {
    }

    public LnBluetoothLocationProvider(String url) {
        this.url = url;
    }

    /**
     * Sets the receiver's URL (a String). A changed URL takes effect at the next start.
     */
    public final void setData(Object obj) {
        this.url = (String) obj;
    }

    /**
     * Starts the worker, or keeps a stopping one going. A link open to another URL than the one
     * now set is closed, so the worker opens the new one.
     */
    public final void start() {
        synchronized (this) {
            if (this.url == null) {
                return;
            }
            this.running = true;
            if (this.worker == null) {
                this.worker = new Thread(this);
                this.worker.start();
                return;
            }
            if (this.linkUrl == null || this.linkUrl.equals(this.url)) {
                return;
            }
        }
        closeLink();
    }

    /**
     * Asks the worker to end and closes the link, which also ends a blocked read.
     */
    public final void stop() {
        synchronized (this) {
            this.running = false;
        }
        closeLink();
    }

    /**
     * A copy of the latest fix.
     */
    public final synchronized GpsFix getFix() {
        return new GpsFix(this.fix);
    }

    /**
     * A copy of the satellites last reported, or null while there is no link.
     */
    public final synchronized SatelliteSet getSatellites() {
        if (this.status == 0) {
            return null;
        }
        return new SatelliteSet(this.satellites);
    }

    public final synchronized int getStatus() {
        return this.status;
    }

    /**
     * True once the worker has ended and the link is closed, so the Bluetooth device is free (the
     * device search waits for this after stopping the provider).
     */
    public final synchronized boolean isStopped() {
        return this.worker == null;
    }

    public final int getInterval() {
        return INTERVAL;
    }

    public final void run() {
        while (true) {
            synchronized (this) {
                // The worker ends only here, under the lock, so start either sees it or not.
                if (!this.running) {
                    this.worker = null;
                    this.status = 0;
                    return;
                }
            }
            try {
                openLink();
                readSentences();
            } catch (Exception e) {
                // the link failed, was refused, or was closed by stop or start
            }
            closeLink();
            setStatus(0);
            if (this.running) {
                try {
                    Thread.sleep(RETRY_DELAY);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    private void openLink() throws IOException {
        String target = this.url;
        StreamConnection link = (StreamConnection) Connector.open(target, Connector.READ);
        InputStream in;
        try {
            in = ((InputConnection) link).openInputStream();
        } catch (IOException e) {
            link.close();
            throw e;
        }
        synchronized (this) {
            this.connection = link;
            this.input = in;
            this.linkUrl = target;
        }
        if (!this.running) {
            throw new IOException("stopped");
        }
        setStatus(1);
    }

    /**
     * Reads until the link ends. A line is the text from '$' to the line end; characters outside
     * printable ASCII start a new line.
     */
    private void readSentences() throws IOException {
        StringBuffer line = new StringBuffer();
        int c;
        while (this.running && (c = this.input.read()) != -1) {
            if (c == '\n' || c == '\r') {
                if (line.length() > 0) {
                    handleSentence(line.toString());
                    line.setLength(0);
                }
            } else if (c < 32 || c > 126 || line.length() >= 200) {
                line.setLength(0);
            } else {
                line.append((char) c);
            }
        }
    }

    private void handleSentence(String sentence) {
        if (!NmeaParser.isValidChecksum(sentence)) {
            return;
        }
        synchronized (this) {
            int type;
            try {
                type = NmeaParser.parseSentence(sentence, this.fix, this.satellites);
            } catch (Exception e) {
                // another sentence type, or one cut short
                return;
            }
            if (type == 0) {
                // RMC: position, speed and course
                if (!this.fix.warning && this.fix.latitude.length() > 0 && this.fix.longitude.length() > 0) {
                    float lat = parseLatitude(this.fix.latitude);
                    float lon = parseLongitude(this.fix.longitude);
                    if (this.fix.latitudeDirection.equals("S")) {
                        lat = -lat;
                    }
                    if (this.fix.longitudeDirection.equals("W")) {
                        lon = -lon;
                    }
                    GeoPoint point = toMapPoint(lat, lon);
                    if (point != null) {
                        this.fix.coord = point;
                    }
                }
                try {
                    // knots to metres per second
                    this.fix.speed = (int) (Double.parseDouble(this.fix.groundSpeed) * 0.514444 + 0.5);
                } catch (NumberFormatException e) {
                    this.fix.speed = 0;
                }
                try {
                    this.fix.azimuth = Double.parseDouble(this.fix.courseMadeGood);
                } catch (NumberFormatException e) {
                    // no course while standing still: the last one is kept
                }
                this.status = this.fix.warning ? 1 : 2;
            } else if (type == 1 && this.fix.quality == 0) {
                // GGA without a fix
                this.status = 1;
            }
        }
    }

    private synchronized void setStatus(int status) {
        this.status = status;
    }

    private void closeLink() {
        InputStream in;
        StreamConnection link;
        synchronized (this) {
            in = this.input;
            link = this.connection;
            this.input = null;
            this.connection = null;
            this.linkUrl = null;
        }
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        if (link != null) {
            try {
                link.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * A WGS84 position as a point of the map's grid, null when it has none: the Orange theme's map
     * keeps to the zone-1 grid (GeoMath.datumToUtm; TileLayer's bounds are in it), the others to
     * UTM.
     */
    static GeoPoint toMapPoint(double lat, double lon) {
        long[] utm = new long[4];
        if (Settings.getTheme().equalsIgnoreCase("Orange")) {
            if (GeoMath.datumToUtm(lon, lat, utm) != 1) {
                return null;
            }
        } else if (GeoMath.latLonToUtm(lon, lat, utm, 0) != 0) {
            return null;
        }
        return new GeoPoint((int) utm[0], (int) utm[1], (byte) utm[2], utm[3] == 1);
    }

    /**
     * NMEA latitude "ddmm.mmmm" in degrees, without the hemisphere; 0 for an unreadable text.
     */
    public static float parseLatitude(String lat) {
        return toDegrees(lat);
    }

    /**
     * NMEA longitude "dddmm.mmmm" in degrees, without the hemisphere; 0 for an unreadable text.
     */
    public static float parseLongitude(String lon) {
        return toDegrees(lon);
    }

    /**
     * The minutes are the two digits before the decimal point and the fraction; the digits
     * before them are the degrees.
     */
    private static float toDegrees(String text) {
        try {
            text = text.trim();
            int point = text.indexOf('.');
            if (point == -1) {
                point = text.length();
            }
            if (point < 2) {
                return Float.parseFloat(text) / 60f;
            }
            int degrees = point == 2 ? 0 : Integer.parseInt(text.substring(0, point - 2));
            float minutes = Float.parseFloat(text.substring(point - 2));
            return degrees + minutes / 60f;
        } catch (RuntimeException e) {
            return 0f;
        }
    }
}
