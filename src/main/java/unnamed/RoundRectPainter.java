/*
 * Fills a rounded rectangle in the stored color, using the same corner radius for arc width and
 * height. The public constructors pass alpha 255; the radius defaults to 5.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RoundRectPainter
  extends TranslucentFill
{
  private final int cornerRadius2;
  
  private RoundRectPainter(int color, int alpha, int cornerRadius)
  {
    super(color, alpha);
    cornerRadius2 = cornerRadius;
  }
  
  public RoundRectPainter(int color, int cornerRadius)
  {
    this(color, 255, cornerRadius);
  }
  
  public RoundRectPainter(int color)
  {
    this(color, 255, 5);
  }
  
  public final void paint(int x, int y, int w, int h, Graphics graphics)
  {
    graphics.setColor(color);
    graphics.fillRoundRect(x, y, w, h, cornerRadius2, cornerRadius2);
  }
}
