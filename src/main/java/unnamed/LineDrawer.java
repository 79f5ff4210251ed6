package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static drawing helpers: bundled image loading, thick lines and the small scroll triangles.
 */
public final class LineDrawer {

    private LineDrawer() {
    }

    /**
     * Loads a bundled image. Paths are given without the leading '/' ("app/Radar.png"), so it is
     * added here. Returns null when the path is null or the image is missing or unreadable.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path.charAt(0) == '/' ? path : "/" + path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Draws a line lineWidth pixels thick from (x1, y1) to (x2, y2) in color, with round ends so
     * that the segments of a polyline join without gaps. When color2 differs, the two long edges
     * are outlined in it.
     */
    public static void drawArrowLine(Graphics g, int lineWidth, int x1, int y1, int x2, int y2, int color, int color2) {
        int half = lineWidth / 2;
        g.setColor(color);
        g.fillArc(x1 - half, y1 - half, lineWidth, lineWidth, 0, 360);
        g.fillArc(x2 - half, y2 - half, lineWidth, lineWidth, 0, 360);
        double dx = x2 - x1;
        double dy = y2 - y1;
        double length = Math.sqrt(dx * dx + dy * dy);
        if (length == 0.0D) {
            return;
        }
        // Offset of the edges from the centre line, perpendicular to it.
        int ox = (int) Math.floor(-dy * lineWidth / (2.0D * length) + 0.5D);
        int oy = (int) Math.floor(dx * lineWidth / (2.0D * length) + 0.5D);
        g.fillTriangle(x1 + ox, y1 + oy, x2 + ox, y2 + oy, x2 - ox, y2 - oy);
        g.fillTriangle(x1 + ox, y1 + oy, x2 - ox, y2 - oy, x1 - ox, y1 - oy);
        if (color2 != color) {
            g.setColor(color2);
            g.drawLine(x1 + ox, y1 + oy, x2 + ox, y2 + oy);
            g.drawLine(x1 - ox, y1 - oy, x2 - ox, y2 - oy);
        }
    }

    /**
     * Fills a triangle size pixels wide and height pixels high whose top-left corner is (x, y), in
     * the current colour. Direction 3 points it up and 4 down; other values draw nothing. Size 7
     * and height 4 give rows 1, 3, 5 and 7 pixels wide.
     */
    public static void drawRulerScale(Graphics g, int x, int y, int size, int height, int direction) {
        if (direction != 3 && direction != 4) {
            return;
        }
        int cx = x + size / 2;
        for (int row = 0; row < height; row++) {
            int half = (height > 1) ? (size / 2) * row / (height - 1) : size / 2;
            int rowY = (direction == 3) ? y + row : y + height - 1 - row;
            g.drawLine(cx - half, rowY, cx + half, rowY);
        }
    }
}
