package com.welvemex.infra.location.api;

import unnamed.GeoPoint;
import unnamed.GpsFix;
import unnamed.SatelliteSet;

/**
 * Replays a route as if driven along it: once per period a worker thread moves the position the
 * current speed's distance further along the route's points (map metres), with the course of the
 * segment it is on. At the last point it stays there with speed 0 until stopped.
 */
public final class LnDemoLocationProvider implements Runnable {

    private final GeoPoint[] route;

    /** Speed in metres per second. */
    private int speed;

    /** Update period in milliseconds. */
    private final int period;

    /** Index of the route point the position moves toward. */
    private int next;

    private final GpsFix fix = new GpsFix();

    private Thread worker;

    private volatile boolean running;

    /**
     * @param route the points to drive along
     * @param speed the starting speed in metres per second
     * @param seconds the update period in seconds
     */
    public LnDemoLocationProvider(GeoPoint[] route, int speed, int seconds) {
        this.route = route;
        this.speed = speed < 0 ? 0 : speed;
        this.period = (seconds < 1 ? 1 : seconds) * 1000;
        this.next = 1;
        if (route != null && route.length > 0 && route[0] != null) {
            this.fix.coord = new GeoPoint(route[0]);
            this.fix.quality = 1;
            if (route.length > 1) {
                this.fix.azimuth = route[0].bearingTo(route[1]);
            }
        }
    }

    /**
     * Starts the replay from where it stands; a route without points is not replayed.
     */
    public final synchronized void start() {
        if (this.route == null || this.route.length == 0 || this.route[0] == null) {
            return;
        }
        this.running = true;
        if (this.worker == null) {
            this.worker = new Thread(this);
            this.worker.start();
        }
    }

    public final synchronized void stop() {
        this.running = false;
        notifyAll();
    }

    /**
     * A copy of the current fix.
     */
    public final synchronized GpsFix getFix() {
        GpsFix copy = new GpsFix(this.fix);
        copy.speed = this.next < this.route.length ? this.speed : 0;
        return copy;
    }

    /**
     * A replay has no satellites: an empty set.
     */
    public final SatelliteSet getSatellites() {
        return new SatelliteSet();
    }

    public final int getInterval() {
        return this.period;
    }

    public final synchronized boolean isRunning() {
        return this.running;
    }

    /**
     * Raises the speed by step metres per second.
     */
    public final synchronized void raiseSpeed(int step) {
        this.speed += step;
    }

    /**
     * Lowers the speed by step metres per second, not below 0.
     */
    public final synchronized void lowerSpeed(int step) {
        this.speed -= step;
        if (this.speed < 0) {
            this.speed = 0;
        }
    }

    /**
     * Metres covered in the given number of seconds at the current speed; distanceIn(1) is the speed in
     * metres per second.
     */
    public final synchronized long distanceIn(int seconds) {
        return (long) this.speed * seconds;
    }

    public final void run() {
        while (true) {
            synchronized (this) {
                if (!this.running) {
                    this.worker = null;
                    return;
                }
                try {
                    wait(this.period);
                } catch (InterruptedException e) {
                }
                if (!this.running) {
                    this.worker = null;
                    return;
                }
                advance(this.speed * this.period / 1000);
            }
        }
    }

    /**
     * Moves distance metres along the route, across as many points as that takes.
     */
    private void advance(int distance) {
        GeoPoint position = this.fix.coord;
        double left = distance;
        while (left > 0 && this.next < this.route.length) {
            GeoPoint target = this.route[this.next];
            if (target == null) {
                this.next++;
                continue;
            }
            double gap = position.distanceTo(target);
            if (gap > 0) {
                this.fix.azimuth = position.bearingTo(target);
            }
            if (gap <= left) {
                position.set(target);
                left -= gap;
                this.next++;
            } else {
                position.lon += (int) Math.floor((target.lon - position.lon) * left / gap + 0.5);
                position.lat += (int) Math.floor((target.lat - position.lat) * left / gap + 0.5);
                left = 0;
            }
        }
    }
}
