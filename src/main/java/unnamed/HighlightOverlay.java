/*
 * Paints a one-pixel rectangle outline in a fixed colour around whatever box it is given; it has
 * no size, value or key handling of its own.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class HighlightOverlay extends UIComponent
{
    public HighlightOverlay(int id, String text)
    {
        super(id, text, false);
    }

    public final void paintContent(int x, int y, int width, int height, Graphics gc)
    {
        gc.setColor(16711680);
        // drawRect spans width + 1 pixels, so subtracting 1 keeps the outline inside the box.
        gc.drawRect(x, y, width - 1, height - 1);
    }

    public final int getContentWidth()
    {
        return 0;
    }

    public final int getContentHeight()
    {
        return 0;
    }

    public final boolean animate()
    {
        return super.animate();
    }

    public final Object getContent()
    {
        return "Highlight";
    }

    public final void setContent(Object obj)
    {
    }

    public final void setText(String text)
    {
    }

    public final String getLabel()
    {
        return null;
    }

    public final int handleKey(int keyCode, int gameAction)
    {
        return 0;
    }
}
