/*
 * Holds one GPS fix as a mutable record: receiver text for time, date, ground speed and latitude
 * and longitude with their directions, plus numeric quality, dilution-of-precision values,
 * altitude, azimuth, speed and a GeoPoint position. The default constructor allocates the
 * GeoPoint, the copy constructor goes through copyFrom, and toString joins every field into one
 * debug string.
 */
package unnamed;

final public class GpsFix {

    public int quality = 0;

    public String courseMadeGood = "";

    /**
     * -1 marks an azimuth not yet set, since 0 is a valid heading; the three DOP fields use the
     * same -1 default.
     */
    public double azimuth = -1;

    public String utcTime = "";

    public String utcDate = "";

    public String utcTimeAndDate = "";

    public String groundSpeed = "";

    public int speed = 0;

    public String latitude = "";

    public String latitudeDirection = "";

    public String longitude = "";

    public String longitudeDirection = "";

    public double hdop = -1;

    public double vdop = -1;

    public double pdop = -1;

    public double altitude = 0;

    public boolean warning;

    public GeoPoint coord;

    public GpsFix() {

        coord = new GeoPoint();
    }

    /**
     * With a null argument nothing is copied: fields keep their defaults and coord is left null,
     * unlike with the no-argument constructor.
     */
    public GpsFix(GpsFix aGpsFix) {

        if (aGpsFix != null) {
            copyFrom(aGpsFix);
        }
    }

    /**
     * A null source is ignored. Strings are copied into new String objects, and coord is replaced
     * by a new GeoPoint built from the source's coord, so this object does not hold the source's
     * coord reference afterwards.
     */
    public void copyFrom(GpsFix aGpsFix) {

        if (aGpsFix != null) {
            courseMadeGood = new String(aGpsFix.courseMadeGood);
            utcTime = new String(aGpsFix.utcTime);
            utcDate = new String(aGpsFix.utcDate);
            utcTimeAndDate = new String(aGpsFix.utcTimeAndDate);
            groundSpeed = new String(aGpsFix.groundSpeed);
            latitude = new String(aGpsFix.latitude);
            latitudeDirection = new String(aGpsFix.latitudeDirection);
            longitude = new String(aGpsFix.longitude);
            longitudeDirection = new String(aGpsFix.longitudeDirection);
            quality = aGpsFix.quality;
            hdop = aGpsFix.hdop;
            vdop = aGpsFix.vdop;
            pdop = aGpsFix.pdop;
            altitude = aGpsFix.altitude;
            warning = aGpsFix.warning;
            azimuth = aGpsFix.azimuth;
            speed = aGpsFix.speed;
            coord = new GeoPoint(aGpsFix.coord);
        }
    }

    /**
     * Labels and values are appended with no separators, e.g. quality 1 followed by HDOP 1.5 reads
     * quality1HDOP1.5.
     */
    public String toString() {

        final StringBuffer strbuff = new StringBuffer();

        strbuff.append("courseMadeGoodInDegrees").append(new String(courseMadeGood));
        strbuff.append("UTCTimeOfFix").append(new String(utcTime));
        strbuff.append("UTCDateOfFix").append(new String(utcDate));
        strbuff.append("UTCTimeAndDateOfFix").append(new String(utcTimeAndDate));
        strbuff.append("groundSpeedInKnots").append(new String(groundSpeed));
        strbuff.append("lattitude").append(new String(latitude));
        strbuff.append("lattitudeDirection").append(new String(latitudeDirection));
        strbuff.append("longitude").append(new String(longitude));
        strbuff.append("longitudeDirection").append(new String(longitudeDirection));
        strbuff.append("quality").append(quality);
        strbuff.append("HDOP").append(hdop);
        strbuff.append("VDOP").append(vdop);
        strbuff.append("PDOP").append(pdop);
        strbuff.append("altitudeInMeters").append(altitude);
        strbuff.append("warning").append(warning);
        strbuff.append("azimuth").append(azimuth);
        strbuff.append("speed").append(speed);
        strbuff.append("coord").append(new GeoPoint(coord));

        return strbuff.toString();
    }
}
