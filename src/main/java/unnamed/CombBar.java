/*
 * Draws an animated progress strip. It fills a 5-pixel-high track across 80% of the canvas width,
 * starting at 10% from the left, then paints a moving foreground block whose offset depends on
 * segment. Each animate() call advances segment. Both colours are read once from the style's
 * margins 0 and 3. Only barY, set by the constructor or setY, places the strip; the x and y passed
 * to paintContent are ignored.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CombBar extends BaseItem
{
    private static int segmentCount = 12;
    private int segment = 1;
    private int barY = 10;
    private int foreground = 0;
    private int background = 0;

    public CombBar(int index, int y)
    {
        super(index, "comb-bar", false);
        background = this.style.getMargin((byte) 0);
        foreground = this.style.getMargin((byte) 3);
        barY = y;
        defaultLength = 3;
    }

    public final int getContentWidth()
    { return 0; }

    public final int getContentHeight()
    { return 0; }

    public final void paintContent(int x, int y, int width, int height, Graphics g)
    {
        int v = MainScreenManager.getCanvas().getWidth();
        int x1 = 10 * v / 100;
        int w = 80 * v / 100;
        int y1 = foreground;
        int y2 = barY;

        g.setColor(background);
        g.setClip(x1, y2, w, 5);
        g.fillRect(x1, y2, w, 5);
        g.setColor(y1);
        // The block is w-1 wide and starts at x1-w+1+segment*2*(w-1)/12, with the clip above
        // keeping it inside the track; for w=80, segment 1 starts at x1-66 and segment 6 at x1.
        g.fillRect(x1 - w + 1 + segment * 2 * (w - 1) / segmentCount, y2, w - 1, 5);
    }

    public final Object getContent()
    { return null; }

    public final String getLabel()
    { return null; }

    public final void setContent(Object content)
    { }

    public final void setText(String text)
    { }

    public final int handleKey(int keyCode, int gameAction)
    { return 0; }

    public final boolean animate()
    {
        // Cycles 0..11, so after 11 the block jumps back to its leftmost start; the method returns
        // true on every call.
        segment = (segment + 1) % segmentCount;
        return true;
    }

    public final void setY(int y)
    {
        barY = y;
        posY = y;
    }
}
