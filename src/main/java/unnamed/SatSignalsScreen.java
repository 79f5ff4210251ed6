/*
 * Satellite signal screen state. The constructor sets a help title of two looked-up strings joined
 * by '-' with status code 56. It then lays out a background image when one loads, a
 * NoiseScaleField, an Options menu with Help and Main, and a Back soft key. Updates are requested
 * every 1000 ms, and acceptState clears the page images.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class SatSignalsScreen extends NavigationState {
    
    
    public SatSignalsScreen(ScreenManager screenmanager, int layoutLimit) {
        super(screenmanager, layoutLimit);
        buildTitle();
        isIntervalElapsed();
    }
    
    
    private void buildTitle() {
        LocaleStrings localedstrings = LocaleStrings.getInstance();
        title = (new StringBuffer()).append(localedstrings.lookup("SatSigsTitle")).append("-").append(localedstrings.lookup("THlp")).toString();
        statusCode = 56;
    }
    
    private ScreenManager isIntervalElapsed() {
        Image image = null;        
        LocaleStrings localedstrings = LocaleStrings.getInstance();
        screen.setTitle(localedstrings.lookup("SatSigsTitle"));
        // When loadImage returns null, no page images are set instead of a one-element array.
        if ((image = LineDrawer.loadImage("app/GPSDataBackground.png")) != null) {
            screen.setPageImages(new Image[] {
                image
            });
        } else {
            screen.setPageImages((Image[])null);
        }
        screen.addItem(new NoiseScaleField(200, "body", "map", false), false);
        TreeNode treenode = new TreeNode();
        treenode.addChild(new TreeNode(localedstrings.lookup("THlp"), new Integer(302)));
        treenode.addChild(new TreeNode(localedstrings.lookup("MMain"), new Integer(301)));
        screen.showPrimaryMenu(120, localedstrings.lookup("MOptions"), treenode);
        screen.showSecondaryText(300, localedstrings.lookup("BBack"));
        return screen;
    }
    
    /**
     * Runs the parent update, then reports true.
     */
    public final boolean updateLed() {
        super.updateLed();
        return true;
    }
    
    public final int handleEvent(WaypointBatch waypointbatch) {
       
        return 0;
    }
    
    
    public final boolean acceptState(MapController controller) {
      
        screen.setPageImages((Image[])null);
     
        return true;
    }
    
 
    public final int getUpdateInterval() {
        return 1000;
    }
    
    public final String toString() {
        return null;
    }  
}
