/*
 * Seven-bar gauge whose filled level is speed divided by azimuth, scaled to 0–7 and clamped. Its
 * content is a two-element double array of azimuth and speed. Both start at -1, which paints no
 * bars.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SignalBarsItem extends BaseItem {

    private double azimuth;
    private double speed;

    
    public final Object getContent() {
        return new double[] {azimuth, speed};
    }
    
    public final void setContent(Object obj) {
        azimuth = ((double[])obj)[0];
        speed = ((double[])obj)[1];
    }
    
    public final void setText(String s) {
    }
   
    public final boolean animate() {
        return false;
    }
      
   
    public SignalBarsItem(int i, String s, String s1, int j, int k) {
        this(i, s, s1);
        width = j;
        height = k;
    }
    
    
    
    private SignalBarsItem(int i, String s, String s1) {
        super(i, s, s1, false);
        azimuth = -1D;
        speed = -1D;
    }
    
    public final void paintContent(int i, int j, int k, int l, Graphics graphics) {
        double d = 0.0D;
        // With azimuth 10 and speed 5, d is 3.5. The loop then draws bars 7 down to 4, with bars 7
        // to 5 full and bar 4 half height, its top trimmed by l1.
        if (azimuth != -1D && speed != -1D && speed != -1D) {
            d = speed / azimuth * 7D;
        }
        if (d < 0.0D) {
            d = 0.0D;
        }
        if (d > 7D) {
            d = 7D;
        }
        // Each bar is (l - 8) / 7 high, and j1 splits the leftover space. With l = 120, bars are
        // 16 high and j1 is 1.
        int i1 = (l - 8) / 7;
        int j1 = (l - 7 * i1 - 3 * 2) / 2;
        for (int k1 = 7; (double)k1 > 7D - d; k1--) {
            int l1 = 0;
            if ((double)(k1 - 1) <= 7D - d) {
                l1 = i1 - (int)((double)i1 * (d - (7D - (double)k1)));
            }
            try {
                // Bar k1 uses palette color k1 - 1. When the palette has fewer colors, the missing
                // bars are skipped through the empty catch.
                graphics.setColor(ThemeManager.paletteColors[k1 - 1]);
                graphics.fillRoundRect(i + 1 + 1 + 1, j + 1 + j1 + (k1 - 1) * 1 + (k1 - 1) * i1 + l1 + 1, k - 1 - 2 - 2, i1 - l1 - 2, 4, 4);
            }
            catch (ArrayIndexOutOfBoundsException arrayindexoutofboundsexception) {}
        }
    }
          
     
    public final int handleKey(int keyCode, int gameAction) {
        return 0;
    }
       

    public final int getContentWidth() {
        return width;
    }
    
    public final int getContentHeight() {
        return height;
    }

    public final String getLabel() {
        return null;
    }
}
