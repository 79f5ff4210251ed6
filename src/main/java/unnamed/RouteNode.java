package unnamed;

/**
 * This class represents a route node that contains routing information.
 */
public final class RouteNode
{
    /** Total number of exits in this node. */
    public int exitCount;
    
    /** The exit number that describes the enter edge path. */
    public int exitNumber;
    
    /** Use flipped symbol for exit number. */
    public boolean flipped;
    
    /** Use British symbols for exit number. */
    public boolean british;
    
    /** List of edges in this node. */
    public Selection[] edges; 
    
    /** Constructor. */
    public RouteNode()
    {
        // -1 marks both counts as not yet set. getExitEdge counts enabled edges from 1, so an
        // exitNumber of -1 never matches and yields -1.
        exitCount = -1;
        exitNumber = -1;
        flipped = false;
        british = false;
    }
   
    /** Clones this object. */
    public RouteNode( RouteNode node ) 
    {
        // With a null source, every field keeps its Java default (0, false, null). It does not get
        // the -1 markers of the no-argument constructor.
        if( node != null ){
            exitCount = node.exitCount;
            exitNumber = node.exitNumber;
            flipped = node.flipped;
            british = node.british;
            Selection[] otherEdges = node.edges;
            // The source must already have its edges array. A node that never had initEdges called
            // fails here.
            int length = otherEdges.length;
            edges = new Selection[length];
            for( int i = 0; i < length ; i++ ){
                // Each Selection is copied, so spreading the edges of the copy leaves the source's
                // angles alone.
                edges[i] = new Selection(otherEdges[i]);
            }
        }
    }
    
    /**
     * Set the number of edges from this node.
     * 
     * @param total Number of edges.
     * 
     */
    public final void initEdges(int total)
    {
        edges = new Selection[total];
        for( int i = 0; i< total; i++ ){
            edges[i] = new Selection();
        }
    }
    
    /**
     * Set the index of an angle for the given edge.
     * 
     * @param index An edge number.
     * @param value Angle index.
     * @param enabled If this edge is enabled.
     * 
     */
    public final void setEdge2( int index, int value, boolean enabled )
    {
        // An index outside the array is ignored without error.
        if( index >=0 && index < edges.length ){
            edges[index].index = value;
            edges[index].enabled = enabled;
        }
    }
    
    /**
     * Returns true if the edges may stay where they are.
     * Some combinations are only accepted when the edges
     * are no more than 30 degrees apart.
     * 
     * @param sr1 First edge.
     * @param sr2 Second edge.
     * 
     * @return True if edges are compatible, otherwise false.
     */
    public final boolean isCompatible( Selection sr1, Selection sr2 )
    {
        boolean retVal = false;
        if ( sr1 != null && sr2 != null ){
            
            int i1 = sr1.index;
            int i2 = sr2.index;
            
            // set value to negative
            if( ( i1 < 180 ) && ( i2 > 180 ))
            {
                i2=i2-360;
            }
            else if( i1 > 180 && i2 < 180 )
            {
                i1=i1-360;
            }
            
            // && binds tighter than ||. The British case (second enabled, first disabled) is
            // therefore accepted at any distance. The other two cases need a gap of 30 or less.
            if ( ( british == true && sr2.enabled == true && sr1.enabled == false )
                    || ( ( british == false && sr1.enabled == true && sr2.enabled == false )
                    || ( sr1.enabled == false  && sr2.enabled == false ) )
                    && Math.abs(i1 - i2) <= 30 ){
                retVal = true;
            }
        }
        return retVal;
    }
     
    /**
     * Change the position of edges close to each other.
     * The edges array will be updated.
     */
    public final void spreadEdges( int pixels )
    {
        if( edges != null && edges.length > 1 ){
            
            // special case for 2 edges
            if( edges.length == 2 ){
                int i1 = edges[0].index;    // get angles
                int i2 = edges[1].index;

                // set value to negative
                if( ( i1 < 180 ) && ( i2 > 180 ) ) {
                    i2 -= 360;
                }
                else if( i1 > 180 && i2 < 180 ) {
                    i1 -= 360;
                }
              
                int index = Math.abs( i1 - i2 );
                
                // Two roughly opposite edges (gap above 140 and below 220), with the first in
                // (135,180] or (0,45), are both turned 45 degrees. The pair loop is then skipped.
                // For example, 170 and 350 become 125 and 305.
                if ( index > 140 && index < 220 && 
                     ( (i1 > 135 && i1 <= 180 ) || ( i1 > 0 && i1 < 45 ) ) ) {
                    
                    if ( i1 > 90 ){
                        edges[0].index -= 45;
                        edges[1].index -= 45;    
                    }
                    else {
                        edges[0].index += 45;
                        edges[1].index += 45;
                    }
                    
                    return;
                }
            }

            // Only neighbouring array entries are compared. Each pair reads the values the
            // previous step may already have moved.
            for(int i=0; i< edges.length-1; i++){
                
                int i1 = edges[i].index;    // get angles
                int i2 = edges[i+1].index;  // get angles

                // set value to negative
                if( ( i1 < 180 ) && ( i2 > 180 ))
                {
                    i2=i2-360;
                }
                else if( i1 > 180 && i2 < 180 ){
                    i1=i1-360;
                }
                
                int index = Math.abs(i1-i2);

                // pixels is compared with angle gaps, so it uses the same units. An incompatible
                // pair closer than that is moved by half of pixels each.
                if( index < pixels )
                {
                    // are they compatible?
                    if( isCompatible( edges[i], edges[i+1] ) == false )
                    {
                        // set new positions
                        edges[i].index = i1+(pixels/2);
                        edges[i+1].index = i2-(pixels/2);
                    }
                }
            }
        }
    }
    
    /**
     * Returns the edge that is enabled. The enabled edge represents 
     * the entering and exit edge that links this node with its parent and child. 
     * 
     * @return Edge number or -1 if no exit;
     */
    public final int getExitEdge(){

        // exitNumber counts enabled edges starting from 1. An exitNumber of 2 returns the array
        // index of the second enabled edge. Zero or a value larger than the enabled count returns
        // -1.
        int index = 0;
        
        for (int i=0; i<edges.length; i++){
            if (edges[i].enabled){
                index++;
                if (index == exitNumber){
                    return i;
                }
            }
        }
    
        return -1;
    }
    
    /** For DEBUG. */
    public final String toString()
    {
        String strTemp = "Node: exit number=" + exitNumber + "\n" +
                         "Total exits: " + exitCount + "\n"+
                         "Is Brittish: " + british + "\n";

        if( edges != null ){
            strTemp += "Total edges: " + edges.length + "\n";

            for( int i=0; i<edges.length; i++ ){
                strTemp +=  "setEdge(" + i + "," + edges[i].toString() + ");\n";
            }
        }
        
        return strTemp;
    }

}
