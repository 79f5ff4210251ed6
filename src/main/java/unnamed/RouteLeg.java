package unnamed;

/**
 * A class for a route leg,
 * which is any segment of road between two nodes/intersections
 */
public final class RouteLeg {
    
    // // Members
    
    public double length = -1;
    
    private double azimuth = -1; // degrees
    public double distToDriver = -1;
    private double minNodeDist = -1;
    private double perpDist = -1; // distance from center line
    
    private GeoPoint start = new GeoPoint();
    private GeoPoint end = new GeoPoint();
    public GeoPoint driverPos = new GeoPoint(); // "projected" position of driver away from center line of segment
    
    public int index = -1; // 0 to n, if needed
    
    private double grade = -1;
    
    // // Methods
    public void update( GeoPoint start, GeoPoint end, GeoPoint driverPoint ) {
        
        // Copied into this leg's own points, so later changes to the arguments do not move the
        // leg.
        this.start.set( start );
        this.end.set( end );
        
        // compute the length of this leg
        length = this.start.distanceTo( this.end );
        
        // compute the bearing from start to end
        azimuth = this.start.bearingTo( this.end );
        
        // calculate perpendicular dist to center line if driver dropped from the sky
        perpDist = projectPoint( driverPoint, this.start, this.end, driverPos );
        
        // Projected point inside the leg's box: use the perpendicular distance. Otherwise use the
        // nearer endpoint. minNodeDist is updated only on that second path.
        if( isDriverOnSegment() ) {
            
            distToDriver = perpDist;
            
        } else {
            
            double firstDriverNodeDist = driverPoint.distanceTo( this.start );
            double secondDriverNodeDist = driverPoint.distanceTo( this.end );
            
            // On a tie the start node is used.
            if( firstDriverNodeDist <= secondDriverNodeDist ) {
                
                minNodeDist = firstDriverNodeDist;
                
            } else {
                
                minNodeDist = secondDriverNodeDist;
                
            }
            
            distToDriver = minNodeDist;
            
        }
        
    }
    
    /** Returns the grade for this leg, ie the "fitness"
     *  of this leg as a candidate for the driver's current position.
     */
    public double computeGrade( double rawAzimuth, double rawSradius ) {
        
        // Higher is better. The angular part runs from 0 to 1 and the distance part has no upper
        // bound.
        double angularProximity, distProximity;
        
        // score the azimuth
        double azimuthDiff = Math.abs( rawAzimuth - azimuth );
        
        // possible values 0 to 360: pick shorter way around
        // bound 180 = worst, 0 = best
        azimuthDiff = ( azimuthDiff > 180 ) ? ( 360 - azimuthDiff ) : azimuthDiff;
        
        // azimuthDiff proportion:
        // 1 = best, 0 = worst
        angularProximity = ( 180 - azimuthDiff ) / 180;
        
        // E.g. leg 350°, heading 10°: the raw difference of 340 becomes 20, giving 160 / 180 ≈
        // 0.889.
        distProximity = 0;
        boolean exactHit = false;
        
        if( rawSradius == 0 ) {
            
            if( distToDriver == 0 ) {
                
                distProximity = 1;
                exactHit = true;
                
            } else {
                
                // A zero radius off the leg is treated as 0.1, so the ratio stays above zero.
                rawSradius = 0.1;
                
            }
            
        }
        
        // ratio of the gps radius to the distance to the driver
        if( !exactHit ) {
            // E.g. radius 20, distance 40 gives 0.5. A positive radius with distToDriver 0 gives
            // Infinity in double division.
            distProximity = rawSradius / distToDriver;
        }
        
        // E.g. 0.889 + 0.5 = 1.389.
        grade = angularProximity + distProximity;
        
        return grade;
        
    }
    
    public String toString() {
        
        StringBuffer strbuf = new StringBuffer();
        
        strbuf.append( "\n===== leg data =====\n" );
        strbuf.append( "index: " ).append( index ).append( "\n" );
        strbuf.append( "start coord: " ).append( this.start.toString() ).append( "\n" );
        strbuf.append( "end coord: " ).append( this.end.toString() ).append( "\n" );
        strbuf.append( "length: " ).append( (double)length ).append( "\n" );
        strbuf.append( "azimuth: " ).append( azimuth ).append( "\n" );
        strbuf.append( "min. dist. to node: " ).append( minNodeDist ).append( "\n" );
        strbuf.append( "perpendicular dist.: " ).append( perpDist ).append( "\n" );
        strbuf.append( "dist. to driver: " ).append( distToDriver ).append( "\n" );
        strbuf.append( "grade: " ).append( grade ).append( "\n" );
        strbuf.append( "====================" );
        
        return strbuf.toString();
        
    }
    
    // // Constructors
    public RouteLeg() {
    }
    
    public RouteLeg( int index ) {
        
        this();
        this.index = index;
        
    }
    
    /** Checks to see if the projected driver position lies
     *  within the bounding box of this leg
     */
    private boolean isDriverOnSegment() {
        
        // The bounds are inclusive. For an axis-aligned leg the box collapses to a line.
        int xMin = start.lon;
        int xMax = end.lon;
        
        if( end.lon < start.lon ) {
            xMin = end.lon;
            xMax = start.lon;
        }
        
        int yMin = start.lat;
        int yMax = end.lat;
        
        if( end.lat < start.lat ) {
            yMin = end.lat;
            yMax = start.lat;
        }
        
        if(    ( driverPos.lon >= xMin ) && ( driverPos.lon <= xMax )
            && ( driverPos.lat >= yMin ) && ( driverPos.lat <= yMax ) ) {
            
            return true;
            
        } else {
            
            return false;
            
        }
        
    }
    
    /** Finds the point on the line AB that is
     *  closest to point C
     * 
     * @param pointC point that we "drop"
     * @param lineA first end of segment
     * @param lineB second end of segment
     * @param pointD location to store closest point on line
     * @return approx distance from closest point on line to pointC
     */
    private static int projectPoint( GeoPoint pointC, GeoPoint lineA, GeoPoint lineB, GeoPoint pointD ) {
        
        // Projects C onto the infinite line through A and B. The bounding box check decides
        // whether the point lies on the leg.
        double m, mp, x, y;
        
        // A vertical line has no slope, so the foot is (A.x, C.y). A horizontal line gives (C.x,
        // A.y).
        if( lineA.lon - lineB.lon == 0 ) {
            
            x = lineA.lon;
            y = pointC.lat;
            
            pointD.lon = (int)x;
            pointD.lat = (int)y;
            
        } else if( lineA.lat - lineB.lat == 0 ) {
            
            x = pointC.lon;
            y = lineA.lat;
            
            pointD.lon = (int)x;
            pointD.lat = (int)y;
            
        } else {
            
            // The crossing point of the line with the perpendicular through C, whose slope is
            // -1/m. E.g. A(0,0), B(10,10), C(10,0) gives D(5,5) and a returned distance of 7.
            m = (double) ( lineA.lat - lineB.lat ) / ( lineA.lon - lineB.lon );
            mp = 1.0 / m;
            
            x = ( m * lineA.lon - lineA.lat + mp * pointC.lon + pointC.lat ) / ( m + mp );
            y = m * ( x - lineA.lon ) + lineA.lat;
            
            // offset 0.5 for rounding to nearest int
            pointD.lon = (int)( x + 0.5 );
            pointD.lat = (int)( y + 0.5 );
            
        }
        
        int dx = pointD.lon - pointC.lon;
        int dy = pointD.lat - pointC.lat;
        
        // Truncated to a whole unit.
        return (int)Math.sqrt( dx * dx + dy * dy );
        
    }
    
}
