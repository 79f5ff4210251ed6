/*
 * Draws a sky-view radar: the radar image centred in the item's box, then one circle and PRN label
 * per satellite from the model's SatelliteSet, placed by elevation and azimuth. The colour shows
 * whether each satellite is valid, with separate colours in night mode, which is read once at
 * construction.
 */
package unnamed;

import com.welvemex.infra.ui.SkinManagerOrange;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RadarOverlay extends BaseItem
{
    private Image radarImage = null;
    private boolean nightMode = false;

    public RadarOverlay(int id, String name, String text, boolean focusable)
    {
        super(id, name, text, focusable);
        MapController mapModel = MainScreenManager.getInstance().settings;
        this.nightMode = mapModel.nightMode;
        this.radarImage = LineDrawer.loadImage("app/Radar.png");
    }

    public final void paintContent(int contentX, int contentY, int contentWidth, int contentHeight, Graphics graphics)
    {
        // Adding 0.5 rounds the half-size, so a 101-pixel width puts the centre at x + 51.
        int center_x = contentX + (int)((double)contentWidth / 2.0D + 0.5D);
        int center_y = contentY + (int)((double)contentHeight / 2.0D + 0.5D);

        graphics.drawImage(this.radarImage, center_x, center_y, Graphics.HCENTER | Graphics.VCENTER);

        MapController mapModel = MainScreenManager.getInstance().settings;
        SatelliteSet s;
        if ((s = mapModel.getSatellites()) != null)
        {
            drawSatellites(s, graphics, center_x, center_y);
        }
    }

    private void drawSatellites(SatelliteSet s, Graphics gc, int center_x, int center_y)
    {
        int[] coords = new int[] {0, 0};
        Font font = this.style.getFont();
        int txtHeight = this.style.getLineHeight();
        // Shifts the baseline-anchored label so the text's vertical centre sits on the satellite
        // point.
        int y_ofs = font.getBaselinePosition() - txtHeight / 2;
        int txtWidth = font.stringWidth("99");
        // The circle fits the wider of "99" and a line height, plus 2 pixels on each side.
        int width = Math.max(txtWidth, txtHeight);
        int radius = width / 2 + 2;
        int diameter = 2 * radius;
        int count = s.getSatelliteCount();

        for (int i = 0; i < count; i++)
        {
            SatelliteInfo sat;
            if ((sat = s.getSatellite(i)) != null)
            {
                // coords is reused for every satellite and refilled before each one is drawn.
                computeOffset(sat.elevation, sat.azimuth, coords);
                if (sat.valid)
                {
                    if (this.nightMode)
                    {
                        gc.setColor(SkinManagerOrange.orangeColor);
                    }
                    else
                    {
                        gc.setColor(1044495);
                    }
                }
                else if (this.nightMode)
                {
                    gc.setColor(8882055);
                }
                else
                {
                    gc.setColor(15538979);
                }

                // coords[1] grows upwards, so it is subtracted from the screen y, which grows
                // downwards.
                gc.drawArc(center_x + coords[0] - radius, center_y - coords[1] - radius, diameter - 1, diameter - 1, 0, 360);
                gc.setColor(-16777216);
                gc.drawString(sat.randomCode, center_x + coords[0], center_y - coords[1] + y_ofs, Graphics.BASELINE | Graphics.HCENTER);
            }
        }
    }

    // Projects elevation and azimuth onto the radar image, relative to its centre.
    private void computeOffset(int elev, int azm, int[] coords)
    {
        // Azimuth 0 points up and 90 points right; elevation 90 maps to the centre and 0 to the
        // edge at half the image size. For a 100-pixel image, elevation 60 and azimuth 90 give x =
        // 50 × 1 × 0.5 + 0.5, truncated to 25, and y = 0. An elevation of -1 from a missing field
        // lands at the edge.
        coords[0] = (int)((this.radarImage.getWidth() / 2.0D) * Math.sin(Math.toRadians(azm)) * Math.cos(Math.toRadians(elev)) + 0.5D);
        coords[1] = (int)((this.radarImage.getHeight() / 2.0D) * Math.cos(Math.toRadians(azm)) * Math.cos(Math.toRadians(elev)) + 0.5D);
    }

    /**
     * Reports zero size, has no label or value, and consumes no keys.
     */
    public final int getContentWidth()
    {
        return 0;
    }

    public final String getLabel()
    {
        return null;
    }

    public final void setContent(Object obj)
    {
    }

    public final Object getContent()
    {
        return null;
    }

    public final int handleKey(int keyCode, int gameAction)
    {
        return 0;
    }

    public final boolean animate()
    {
        return false;
    }

    public final int getContentHeight()
    {
        return 0;
    }

    public final void setText(String text)
    {
    }
}
