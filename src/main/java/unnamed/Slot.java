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

    public abstract void paint(final int p0, final int p1, final int p2, final int p3, final Graphics p4);

    public abstract int getColor();
}
