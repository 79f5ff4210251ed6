/*
 * Paints a border of rank nested rounded rectangles in the border color, each one pixel further
 * inside the last.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RoundedFrame extends RectBorder {
    private final int cornerRadius;
    private int extraPixel;

    public RoundedFrame(int width, int height, int cornerRadius) {
        super(width, height);
        this.cornerRadius = cornerRadius;
        // When the setting is on, each rectangle is drawn one pixel narrower and shorter.
        this.extraPixel = Settings.isRoundRectExtraPixel() ? 1 : 0;
    }

    public RoundedFrame(int height, int cornerRadius) {
        this(1, height, cornerRadius);
    }

    public RoundedFrame() {
        this(1, 0, 1);
    }

    public final void paint(int x, int y, int width, int height, Graphics g) {
        int s = this.rank;
        g.setColor(this.color);
        // Counts down from rank to 0, so rank 2 draws at insets 1 then 0, and rank 0 draws
        // nothing.
        while (s > 0) {
            --s;
            g.drawRoundRect(x + s, y + s, width - 2 * s - 1 - this.extraPixel, height - 2 * s - 1 - this.extraPixel, this.cornerRadius, this.cornerRadius);
        }
    }
}
