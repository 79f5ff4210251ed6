/*
 * Shows a single image or a set of frames as a UI component, offset inside its paint area by the
 * style's alignment. Focus drives animation: applyFocusStyle chooses the start frame and sets
 * animating, and applyNormalStyle returns to frame 0 and stops. animate, called from outside,
 * steps frameIndex back and forth while looping is set. Width and height come from the first image
 * at construction, while content size and painting use the current frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageItem extends UIComponent implements Animatable {
    public boolean animating = false;
    public boolean looping = false;
    public byte verticalAlign, horizontalAlign;
    /**
     * The sign is flipped at each end of the frames so the animation runs back and forth.
     */
    public int frameStep = 1;
    private Image[] images;
    private int frameIndex;
    private String label;

    public ImageItem(int tag, String styleName, String formatName, Image[] images, boolean focusable, String label) {
        this(tag, styleName, formatName, images, focusable, label, false);
    }

    public ImageItem(int tag, String styleName, String formatName, Image[] images, boolean focusable, String label, boolean animated) {
        super(tag, styleName, formatName, focusable);
        this.label = label;
        this.images = images;
        if (images != null) {
            if (images[0] != null) {
                width = images[0].getWidth();
                height = images[0].getHeight();
            }
        }
        this.looping = animated;
        verticalAlign = style.getFlag((byte) 13);
        horizontalAlign = style.getHorizontalAlign();
    }

    public ImageItem(int tag, Image image, String formatName) {
        this(tag, "image", formatName, new Image[]{image}, false, null);
    }

    public ImageItem(int tag, Image image, String styleName, String formatName) {
        this(tag, styleName, formatName, new Image[]{image}, false, null);
    }

    public final boolean animate() {
        if (animating == false) {
            return false;
        }
        // update frame for animation
        if (images != null && images.length > 1 && looping == true) {
            // With three frames the shown index runs 0,1,2,2,1,0,0,1 and so on. Reaching 3 steps
            // back to 2 and turns downward, and reaching -1 resets to 0 and turns upward, so each
            // end frame shows twice.
            frameIndex = frameIndex + +frameStep;
            if (frameIndex == images.length) {
                frameIndex--;
                frameStep = -frameStep;
            } else if (frameIndex < 0) {
                frameStep = -frameStep;
                frameIndex = 0;
            }
            // True only when a step was taken; items that are not looping or have fewer than two
            // frames return false.
            return true;
        } else {
            return false;
        }
    }

    public final int getContentHeight() {
        if (images == null || images[frameIndex] == null) {
            return 0;
        } else {
            return images[frameIndex].getHeight();
        }
    }

    public final int exitFocus() {
        return tag;
    }

    public final int enterFocus() {
        return 0;
    }

    public final int computeWidth() {
        return width;
    }

    public final int computeHeight() {
        return height;
    }

    public final int getContentWidth() {
        if (images == null || images[frameIndex] == null) {
            return 0;
        } else {
            return images[frameIndex].getWidth();
        }
    }

    /**
     * Game action 8 is Canvas.FIRE and key code 53 is KEY_NUM5, so fire from any key but 5 returns
     * the item's tag while it is enabled.
     */
    public final int handleKey(int keyCode, int gameAction) {
        if (gameAction == 8 && keyCode != 53 && !disabled) {
            return tag;
        }
        return 0;
    }

    public final void paintContent(int x, int y, int width, int height, Graphics g) {
        if (images == null) {
            return;
        }
        int offsetX = 0;
        int offsetY = 0;
        // 1 centres and 2 right-aligns the current frame, and any other value keeps it at the
        // left. Example: width 100 and a 40-pixel frame give offsets 30 and 60.
        switch (horizontalAlign) {
            case 1:
                if (images[frameIndex] != null) {
                    offsetX = (width - images[frameIndex].getWidth()) / 2;
                }
                break;
            case 2:
                if (images[frameIndex] != null) {
                    offsetX = width - images[frameIndex].getWidth();
                }
                break;
        }
        x += offsetX;
        // The same scheme applies vertically: 1 centres and 2 aligns to the bottom.
        switch (verticalAlign) {
            case 1:
                if (images[frameIndex] != null) {
                    offsetY = (height - images[frameIndex].getHeight()) / 2;
                }
                break;
            case 2:
                if (images[frameIndex] != null) {
                    offsetY = height - images[frameIndex].getHeight();
                }
                break;
        }
        y += offsetY;
        if (images[frameIndex] != null) {
            // Anchor 20 is TOP|LEFT, so the offset x and y are the image's top-left corner.
            g.drawImage(images[frameIndex], x, y, 20);
        }
    }

    public final void setContent(Object obj) {
        // Anything but an Image[] is ignored through the failed cast. null passes the cast and
        // clears the frames, after which painting draws nothing and content size is 0.
        try {
            images = (Image[]) obj;
        } catch (ClassCastException cce) { // ignore other types
        }
    }

    public final void setImage(Image image) {
        // Width and height are not recomputed here; they keep the values taken at construction.
        this.images = new Image[1];
        images[0] = image;
    }

    public final Object getContent() {
        return images;
    }

    public final void setText(String text) {
    }

    public final String getLabel() {
        return label;
    }

    /**
     * Looping items restart at frame 0. Others show frame 1, when present, as a static focused frame, since
     * animate only steps when looping.
     */
    public final boolean applyFocusStyle() {
        super.applyFocusStyle();
        // reinit frame
        if (looping || images == null || images.length < 2) {
            frameIndex = 0;
        } else {
            frameIndex = 1;
        }
        // Lets animate start stepping once the item has focus.
        animating = true;
        return true;
    }

    public final boolean applyNormalStyle() {
        super.applyNormalStyle();
        // reinit frame
        frameIndex = 0;
        // Stops animate until focus returns.
        animating = false;
        return true;
    }

    public final void setDisabled() {
    }

    public final void setEnabled() {
    }
}
