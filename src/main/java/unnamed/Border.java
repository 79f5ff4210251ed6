package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A 3-D bevel border, rank pixels wide, with its own colour for each edge. Light top and left
 * with dark bottom and right looks raised (buttons); the reverse looks sunken (text boxes).
 */
public final class Border extends Slot {
    private final int topColor;
    private final int bottomColor;
    private final int leftColor;
    private final int rightColor;

    public Border(int rank, int topColor, int bottomColor, int leftColor, int rightColor) {
        super(rank);
        this.topColor = topColor;
        this.bottomColor = bottomColor;
        this.leftColor = leftColor;
        this.rightColor = rightColor;
    }

    /**
     * Each ring i (0 outermost) shortens the edges by i at both ends, so the corners meet on the
     * diagonal.
     */
    public final void paint(int x, int y, int width, int height, Graphics g) {
        int right = x + width - 1;
        int bottom = y + height - 1;
        for (int i = 0; i < rank; i++) {
            g.setColor(topColor);
            g.drawLine(x + i, y + i, right - i, y + i);
            g.setColor(leftColor);
            g.drawLine(x + i, y + i, x + i, bottom - i);
            g.setColor(bottomColor);
            g.drawLine(x + i, bottom - i, right - i, bottom - i);
            g.setColor(rightColor);
            g.drawLine(right - i, y + i, right - i, bottom - i);
        }
    }

    /**
     * The border colour, as RectBorder gives it; the top edge's colour stands for the bevel.
     */
    public final int getColor() {
        return topColor;
    }
}
