package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Singleton that reads application properties from the app's {@link MIDlet}.
 * The {@link #midlet} field must be set at startup; until then, and for
 * properties that are not defined, the given default value is returned.
 */
final public class AppProperties {
	
    public MIDlet midlet;
    
    private static AppProperties instance;
    
    private AppProperties(){
        
    }
    
    /**
     * Created on first call. Set midlet before reading properties.
     */
    public static AppProperties getInstance(){
        if( instance == null ){
            instance = new AppProperties();
        }
        return instance;
    }
    
    public int getIntProperty( String aPropertyNameIn, int aDefaultValueIn ) {

        if ( midlet == null ) {
            return aDefaultValueIn;
        }

        final String property;

		property = ( String ) midlet.getAppProperty( aPropertyNameIn );
		
        if ( property != null ) {
            // Only a missing property yields the default. A value that is not an integer throws
            // NumberFormatException.
            return Integer.parseInt(property);
        } else {
            return aDefaultValueIn;
        }
    }
    
    public String getProperty( String aPropertyNameIn, String aDefaultValueIn ){
        if ( midlet == null ) {
            return aDefaultValueIn;
        }
        
        final String property;
                
        property = ( String ) midlet.getAppProperty( aPropertyNameIn );
        
        if ( property != null ) {
            return property;
        } else {
            return aDefaultValueIn;
        }
    }
}
