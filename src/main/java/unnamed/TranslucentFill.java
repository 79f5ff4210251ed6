package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Fills a rectangle with a colour. Alpha 255 uses the plain fill methods; any other alpha blends
 * through drawRGB.
 */
public class TranslucentFill
{
    private int cachedHeight;
    private int cachedStep;
    private int[] pixelCache;
    public final int color;
    private int alpha;
    public boolean dirty;
    private int cornerRadius;

    public TranslucentFill(int color, int alpha, int cornerRadius)
    {
        this.color = color;
        this.alpha = alpha;
        this.cachedHeight = -1;
        this.cachedStep = -1;
        this.pixelCache = null;
        this.dirty = false;
        this.cornerRadius = cornerRadius;
    }

    public TranslucentFill(int color, int alpha)
    {
        this(color, alpha, 0);
    }

    public TranslucentFill(int color)
    {
        this(color, 255, 0);
    }

    public void paint(int x, int y, int width, int height, Graphics gc)
    {
        // The corner radius only applies here; the translucent path fills square corners.
        if (this.alpha == 255)
        {
            gc.setColor(this.color);
            if (this.cornerRadius == 0)
            {
                gc.fillRect(x, y, width, height);
            }
            else
            {
                gc.fillRoundRect(x, y, width, height, this.cornerRadius, this.cornerRadius);
            }
            return;
        }

        // A strip of ARGB pixels, a tenth of the width, is cached and drawn repeatedly.
        if (this.dirty || this.cachedHeight != height || this.cachedStep < width / 10 || this.pixelCache == null)
        {
            this.cachedHeight = height;
            // Keep the step positive so that narrow widths still advance.
            this.cachedStep = width > 0 ? Math.max(1, width / 10) : width / 10;
            this.pixelCache = new int[this.cachedHeight * this.cachedStep];
            // The alpha goes into the top byte; colour 0x0000FF with alpha 128 gives 0x800000FF.
            int argb = (this.alpha << 24) + this.color;

            for (int i = 0; i < this.cachedHeight * this.cachedStep; i++)
            {
                this.pixelCache[i] = argb;
            }
        }

        // The last strip is narrowed where it would overrun x + width (drawRGB ignores the clip on
        // some implementations); for example, width 25 uses step 2 and a last strip 1 px wide. The
        // previous clip is restored afterwards.
        int clipX = gc.getClipX();
        int clipY = gc.getClipY();
        int clipWidth = gc.getClipWidth();
        int clipHeight = gc.getClipHeight();
        gc.clipRect(x, y, width, height);

        for (int i = 0; i < width; i += this.cachedStep)
        {
            gc.drawRGB(this.pixelCache, 0, this.cachedStep, x + i, y, Math.min(this.cachedStep, width - i), this.cachedHeight, true);
        }
        gc.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static boolean isAnimated()
    {
        return false;
    }

    public final void markClean()
    {
        this.dirty = false;
    }
}
