/*
 * Lays out and paints a TextItem beside an image. wrapText and getContentWidth reserve the image
 * width plus, for left or right alignment, the matching style margin, so the text wraps into the
 * space left over. getContentHeight takes the taller of text and image. paintContent shifts or
 * narrows the text box to match, then draws the image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A text item with an optional image. The style alignment places the image on the left (0),
 * centred (1) or on the right (2).
 */
public final class ImageLabelItem extends TextItem
{
    private Image image;

    public ImageLabelItem(String text, int id, String label, String actionCmd, Object value, Image img, boolean focusable)
    {
        super(text, id, label, actionCmd, value, focusable);
        this.image = img;

        this.style.getHorizontalAlign();
    }

    public final void wrapText(int maxWidth)
    {
        // Centred alignment reserves only the image width, with no margin.
        int availableWidth = maxWidth;

        if (this.image != null)
        {
            availableWidth -= this.image.getWidth();
            if (this.style.getHorizontalAlign() == 0)
            {
                availableWidth -= this.style.getMargin((byte)4);
            }
            else if (this.style.getHorizontalAlign() == 2)
            {
                availableWidth -= this.style.getMargin((byte)6);
            }
        }

        super.wrapText(availableWidth);
    }

    public final int getContentWidth()
    {
        int width = super.getContentWidth();
        if (this.image != null)
        {
            width += this.image.getWidth();
            if (this.style.getHorizontalAlign() == 0)
            {
                width += this.style.getMargin((byte)4);
            }
            else if (this.style.getHorizontalAlign() == 2)
            {
                width += this.style.getMargin((byte)6);
            }
        }
        return width;
    }

    public final int getContentHeight()
    {
        int height = super.getContentHeight();
        // The taller of text and image decides the height; two 12-pixel lines beside a 30-pixel
        // image give 30.
        if (this.image != null && this.image.getHeight() > height)
        {
            height = this.image.getHeight();
        }
        return height;
    }

    public final void paintContent(int x, int y, int width, int height, Graphics gc)
    {
        byte align = this.style.getHorizontalAlign();
        // The clip is saved before the text is painted and restored before the image is drawn, so
        // the image uses the clip the caller set.
        int clipX = gc.getClipX();
        int clipY = gc.getClipY();
        int clipWidth = gc.getClipWidth();
        int clipHeight = gc.getClipHeight();

        if (this.image == null)
        {
            super.paintContent(x, y, width, height, gc);
            return;
        }

        // The text is painted beside the image; other alignments paint only the image.
        switch (align)
        {
            case 0:
                // With an image width of 16 and a margin of 4, the text starts at x + 20 with
                // width − 20.
                super.paintContent(x + (this.image.getWidth() + this.style.getMargin((byte)4)), y, width - (this.image.getWidth() + this.style.getMargin((byte)4)), height, gc);
                break;
            case 1:
                super.paintContent(x, y, width - this.image.getWidth(), height, gc);
                break;
            case 2:
                super.paintContent(x, y, width - (this.image.getWidth() + this.style.getMargin((byte)6)), height, gc);
                break;
        }

        // Any other alignment value leaves imageX at 0, an absolute position rather than one
        // relative to x.
        int imageX = 0;
        switch (align)
        {
            case 0:
                imageX = x;
                break;
            case 1:
                imageX = x + (width - this.image.getWidth()) / 2;
                break;
            case 2:
                imageX = x + (width - this.image.getWidth());
                break;
        }

        gc.setClip(clipX, clipY, clipWidth, clipHeight);
        // Anchor 20 is TOP | LEFT, so imageX and y give the image's top-left corner.
        gc.drawImage(this.image, imageX, y, 20);
    }
}
