/*
 * Start/stop source exposing a GPS fix, satellites, status and interval, and accepting data.
 */
package unnamed;

public interface ViewHost {
   

    public void start();

    public void stop();

    public GpsFix getFix();

    public SatelliteSet getSatellites();

    public int getStatus();

    public boolean isStopped();
    
    public int getInterval();

    public void setData(Object obj);


}
