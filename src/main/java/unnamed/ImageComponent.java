package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Paints one or more aligned images, or a white fill
 * when there are no images.
 */
public final class ImageComponent extends TranslucentFill
{
    /** Array of images. */
    private final Image[] defaultImages;
    
    /** Allows definition of temporary override images to use. */
    public Image[] overrideImages;

    /** Array of image alignments. */
    private final int[] imageAlignments;
    
    /**
     * Constructor of the container.
     *
     * @param image
     *          The image
     * @param bgColor
     *          The background color of the container
     * @param imageAlignment
     *          The alignment of the image relative to the container's viewport
     */
    public ImageComponent(Image image, int bgColor, int imageAlignment) 
    {
        // A single image becomes a one-element set with its alignment at the same position.
        this(new Image[]{image}, bgColor, new int[]{imageAlignment});
    }
    
    /**
     * Constructor of the container.
     * 
     * @param image
     *          The array of images
     * @param bgColor
     *          The background color of the container 
     * @param imageAlignments
     *          The alignment of the images relative to the container's viewport
     */
    public ImageComponent(Image[] image, int bgColor, int[] imageAlignments) 
    {
        // Pass-through to the TranslucentFill's constructor
        super(0, bgColor);
        
        // Both arrays are kept by reference, so later changes by the caller show in painting.
        this.defaultImages = image;
        this.imageAlignments = imageAlignments;
    }
    
    /**
     * Paints the layered images on the container.
     * 
     * @param startX
     *          The x coordinate from where the images will be painted
     * @param startY
     *          The y coordinate from where the images will be painted
     * @param width
     *          The width of the area
     * @param height
     *          The height of the area
     * @param g
     *          Graphics context to paint into
     */
    public final void paint(int startX, int startY, int width, int height, Graphics g)
    {
        // Check that the image has a non null value
        Image[] activeImages;
        
        // Overrides replace the default set entirely. Alignments are read by the same index, so an
        // override set must not be longer than imageAlignments.
        if ((activeImages = overrideImages == null ? defaultImages : overrideImages) != null) {
            for (int x = 0; x < activeImages.length; ++x) {
                // 1 centres the image. 2 aligns right in left-to-right layouts and left otherwise,
                // and 3 is the mirror of 2. Any other value draws nothing.
                if (imageAlignments[x] == 1) {
                    g.drawImage(activeImages[x], startX + width / 2, startY + height / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
                else if (imageAlignments[x] == 2 && ThemeManager.isLeftToRight() ||
                         imageAlignments[x] == 3 && !ThemeManager.isLeftToRight())
                {
                    // The image is right-aligned. Width 100 and an image 20 wide draw at startX +
                    // 80.
                    g.drawImage(activeImages[x], startX + width - (activeImages[x].getWidth()), startY, 0);
                }
                else if (imageAlignments[x] == 2 && !ThemeManager.isLeftToRight() ||
                        imageAlignments[x] == 3 && ThemeManager.isLeftToRight()) 
                {
                    g.drawImage(activeImages[x], startX, startY, 0);
                }
            }
        }
        else {
            // No image
            g.setColor(0xFFFFFF);
            // The white fill happens only when both sets are null. An empty array draws nothing.
            g.fillRect(startX, startY, width, height);
        }
    }
    
    /**
     * Returns the height of the image.
     * 
     * @return
     *          The height of the image
     */
    public final int getImageHeight() 
    {
        // Return the height
        if (defaultImages == null || defaultImages.length == 0 || defaultImages[0] == null) {
            // Size comes from the first default image only, never from overrides.
            return 0;
        }
        
        return defaultImages[0].getHeight();
    }
    
    /**
     * Returns the width of the image.
     *
     * @return
     *          The width of the image
     */
    public final int getImageWidth() 
    {
        // Return the width
        if (defaultImages == null || defaultImages.length == 0 || defaultImages[0] == null) {
            return 0;
        }

        return defaultImages[0].getWidth();
    }
    
    /**
     * Resets the override image to use
     * 
     */
    public final void resetOverride()
    {
        overrideImages = null;
    }
}
