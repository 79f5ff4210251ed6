package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A border rank pixels wide, drawn in getColor(), with rank defaulting to 1.
 */
public abstract class Slot {
    public int rank;

    public Slot(final int rank) {
        this.rank = rank;
    }

    public Slot() {
        this(1);
    }

    public abstract void paint(final int x, final int y, final int width, final int height, final Graphics g);

    public abstract int getColor();
}
