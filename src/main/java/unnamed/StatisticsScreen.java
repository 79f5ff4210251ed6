/*
 * Debug panel of six text rows. refreshRows reads the MainScreenManager settings and writes a
 * refresh count, paint and render timings, GPS position with azimuth and speed, GPS state with fix
 * time, free memory and error details into children 1 to 6. paint times itself into
 * lastPaintMillis, and layout sizes the panel to the full canvas regardless of its arguments.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StatisticsScreen extends LayoutContainer {
    
    /**
     * Static, so one count is shared by all instances and keeps growing across them.
     */
    private static int refreshCount = 0;
    private long lastPaintMillis;
     
    public final void refreshRows() {
        
        MapController map = MainScreenManager.getInstance().settings;
        if (map == null) {
            return;
        }
        try {
            
            refreshCount++;
            
            // Shifting right by 10 turns bytes into kilobytes, so 2,097,152 free bytes show as
            // 2048 k.
            int freeMemory = (int) (Runtime.getRuntime().freeMemory() >> 10);
            
            String memoryInfo = "" + freeMemory + " k";
            
            GeoPoint p = map.getLastPosition();
            double speed = map.getAzimuth();
            String gpsInfo = (new StringBuffer()).append("GPS ").append(p != null ? p.toString() : "no reception").toString();
            String gpsInfo2 = (new StringBuffer()).append(gpsInfo).append(" azi ").append(speed).append(" spd ").append(map.getCurrentData().speed).toString();
            String gpsOutput = (new StringBuffer()).append("GPS state ").append(map.getStatusCode()).toString();
            String gpsFixTime = (new StringBuffer()).append("GPS fix time: ").append(map.getCurrentData().utcTime).toString();
            String paintTimeInfo = "";
           
            // PT is the root container's last paint duration minus this panel's own paint time,
            // and is shown only once the panel has a parent.
            if (super.parent != null) {
                paintTimeInfo = (new StringBuffer()).append(" PT ").append(this.getRootContainer().getLastPaintDuration() - lastPaintMillis).toString();
            }
            
            String paintCountInfo = (new StringBuffer()).append(" PC ").append(refreshCount).toString();
            String routeComputationTime = (new StringBuffer()).append(paintTimeInfo).append(" RT ").append(map.mapView.renderDuration).toString();
            
            getChildById(1).setText(paintCountInfo);
            getChildById(2).setText(routeComputationTime);
            getChildById(3).setText(gpsInfo2.trim()); // gps info
            getChildById(4).setText((new StringBuffer()).append(gpsOutput).append(" ").append(gpsFixTime).toString()); // gps output
            getChildById(5).setText(memoryInfo.trim()); // memory info
            
            getChildById(6).setText(map.getErrorDetails());
             
            return;
        } catch (NullPointerException nullpointerexception) {
            return;
        }
    }
    
    public final void layout(int hintWidth, int availableWidth, int hintHeight, int availableHeight) {
        // Both width arguments get the canvas width and both height arguments its height, so the
        // hints are never used.
        super.layout(MainScreenManager.getCanvas().getWidth(), MainScreenManager.getCanvas().getWidth(), MainScreenManager.getCanvas().getHeight(), MainScreenManager.getCanvas().getHeight());
        width = computeWidth();
    }
    
    public final void paint(Graphics graphics) {
        // Time spent in the parent paint feeds the PT row.
        long lastPaintStartMillis = System.currentTimeMillis();
        super.paint(graphics);
        lastPaintMillis = System.currentTimeMillis() - lastPaintStartMillis;
    }
    
  
      
    public final Object getContent() {
        return null;
    }
       
    
    public final String getLabel() {
        return super.getLabel();
    }
    
    
    
    public final int getPriority() {
        return -1000;
    }
    
    
    public StatisticsScreen() {
        super(2002, "STYLE_NAME_STATISTIC_DATA", "top-full", false);
        lastPaintMillis = 0L;
     
        // Child ids 1 to 6 all share one style and start empty until refreshRows fills them.
        TextItem aobj[] = {
            new TextItem("statictic-format", 1, "STYLE_NAME_STATISTIC_DATA", ""), 
            new TextItem("statictic-format", 2, "STYLE_NAME_STATISTIC_DATA", ""), 
            new TextItem("statictic-format", 3, "STYLE_NAME_STATISTIC_DATA", ""), 
            new TextItem("statictic-format", 4, "STYLE_NAME_STATISTIC_DATA", ""), 
            new TextItem("statictic-format", 5, "STYLE_NAME_STATISTIC_DATA", ""), 
            new TextItem("statictic-format", 6, "STYLE_NAME_STATISTIC_DATA", "") 
        };
        
        for (int ii = 0; ii < aobj.length; ii ++)
             addChild(aobj[ii]);
        
        defaultLength = 8;
    }
}
