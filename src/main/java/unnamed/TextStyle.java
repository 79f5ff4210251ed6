/*
 * Describes a named display style whose attributes sit in numbered slots of the AttributeHolder
 * base and fall back to a parent style. The background, border and font getters read their slot
 * and treat an empty slot, or one of the wrong type, as unset. They then ask the parent, returning
 * null at the root. Alignment flags are mirrored for right-to-left layouts. The two font metrics
 * behind getLineHeight and getCharWidth are measured once, by drawing glyphs white on black into a
 * narrow offscreen image and scanning for lit rows.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextStyle extends AttributeHolder {
    /**
     * -1 means not measured yet. Both caches are filled from the same fontMetrics pair, and
     * nothing in this class resets them.
     */
    private int cachedHeight = -1;
    private int cachedWidth = -1;
    private int[] fontMetrics;

    public TextStyle(String name, TextStyle parent) {
        super(name, parent, 20);
    }

    public TextStyle(String name, TextStyle parent, String backgroundImage, String borderStyle,
                     int borderWidth, int borderColor, int topMargin, int rightMargin,
                     int bottomMargin, int leftMargin, int topPadding, int rightPadding, int bottomPadding, int leftPadding,
                     int minWidth, byte horizontalAlign, byte verticalAlign, boolean wrapText,
                     int lineLimit, byte layoutMode, int extra) {
        this(name, parent);
        if (backgroundImage != null) {
            // A null backgroundImage leaves slot 0 empty, so getBackground falls back to the
            // parent.
            setAttribute((byte) 0, loadImagePaint(backgroundImage));
        }
        setAttribute((byte) 1, createBorder(borderStyle, borderWidth, borderColor));
        // The font slot always gets getFont(0, 0), whatever the other arguments.
        setAttribute((byte) 2, getFont(0, 0));
        setAttribute((byte) 3, topMargin);
        setAttribute((byte) 4, rightMargin);
        setAttribute((byte) 5, bottomMargin);
        setAttribute((byte) 6, leftMargin);
        setAttribute((byte) 7, topPadding);
        setAttribute((byte) 8, rightPadding);
        setAttribute((byte) 9, bottomPadding);
        setAttribute((byte) 10, leftPadding);
        setAttribute((byte) 11, minWidth);
        setAttribute((byte) 12, horizontalAlign);
        setAttribute((byte) 13, verticalAlign);
        setAttribute((byte) 14, wrapText);
        setAttribute((byte) 15, lineLimit);
        setAttribute((byte) 16, layoutMode);
        setAttribute((byte) 18, extra);
    }

    /**
     * A missing value, or one that is not a TranslucentFill, is skipped and the parent chain is
     * searched, with the parent cast to TextStyle.
     */
    public final TranslucentFill getBackground() {
        try {
            Object value;
            if ((value = getAttribute((byte) 0)) != null) {
                return (TranslucentFill) value;
            }
        } catch (ClassCastException cce) {
        }
        if (parent == null) {
            return null;
        }
        return ((TextStyle) parent).getBackground();
    }

    /**
     * Same lookup as getBackground, for slot 1 and expecting a Slot.
     */
    public final Slot getBorder() {
        try {
            Object value;
            if ((value = getAttribute((byte) 1)) != null) {
                return (Slot) value;
            }
        } catch (ClassCastException cce) {
        }
        if (parent == null) {
            return null;
        }
        return ((TextStyle) parent).getBorder();
    }

    /**
     * The first call of either metric getter measures the font, and the result is reused even if
     * slot 2 changes later.
     */
    public final int getLineHeight() {
        if (cachedHeight == -1) {
            if (fontMetrics == null) {
                fontMetrics = measureFontWithSample(getFont());
            }
            cachedHeight = fontMetrics[1];
        }
        return cachedHeight;
    }

    public final int getCharWidth() {
        if (cachedWidth == -1) {
            if (fontMetrics == null) {
                fontMetrics = measureFontWithSample(getFont());
            }
            cachedWidth = fontMetrics[0];
        }
        return cachedWidth;
    }

    /**
     * The same parent lookup runs for slot 2, so a style without a font uses the nearest
     * ancestor's.
     */
    public final Font getFont() {
        try {
            Object value;
            if ((value = getAttribute((byte) 2)) != null) {
                return (Font) value;
            }
        } catch (ClassCastException cce) {
        }
        if (parent == null) {
            return null;
        }
        return ((TextStyle) parent).getFont();
    }

    public final byte getHorizontalAlign() {
        return readAlign(true);
    }

    public final byte getVerticalAlign() {
        return readAlign(false);
    }

    /**
     * Horizontal alignment is flag 12 and vertical alignment is flag 17. Right-to-left layouts
     * swap 0 and 2 and keep 1, so flag 0 reads as 2 there.
     */
    private byte readAlign(boolean horizontal) {
        byte align = getFlag(horizontal ? (byte) 12 : (byte) 17);
        if (!ThemeManager.isLeftToRight()) {
            if (align == 0) {
                align = 2;
            } else if (align == 2) {
                align = 0;
            }
        }
        return align;
    }

    /**
     * Styles are compared with ==, by identity. "none" gives no border, "rounded" gives a
     * RoundedFrame with 8 as its third argument, and every other value, "groove" and "ridge"
     * included, gives a RectBorder of the given width and color.
     */
    public static Slot createBorder(String style, int width, int color) {
        Slot border;
        if (style == "none") {
            border = null;
        } else if (style == "rounded") {
            border = new RoundedFrame(width, color, 8);
        } else if (style == "groove") {
            border = new RectBorder(width, color);
        } else if (style == "ridge") {
            border = new RectBorder(width, color);
        } else {
            border = new RectBorder(width, color);
        }
        return border;
    }

    /**
     * A null path, or an image that LineDrawer cannot load, gives null instead of a paint.
     */
    public static TranslucentFill createImagePaint(String path, int alignment, int tileMode) {
        Image image;
        if (path != null) {
            image = LineDrawer.loadImage(path);
        } else {
            image = null;
        }
        if (image != null) {
            return new ImageComponent(image, alignment, tileMode);
        }
        return null;
    }

    /**
     * If one frame fails to load, the whole array drops to null, yet an ImageComponent is still
     * returned.
     */
    public static TranslucentFill createAnimatedImagePaint(String[] paths, int alignment, int[] frames) {
        Image[] images;
        if (paths != null) {
            images = new Image[paths.length];
            for (int i = 0; i < paths.length; i++) {
                images[i] = LineDrawer.loadImage(paths[i]);
                if (images[i] == null) {
                    images = null;
                    break;
                }
            }
        } else {
            images = null;
        }
        return new ImageComponent(images, alignment, frames);
    }

    public static TranslucentFill loadImagePaint(String path) {
        return createImagePaint(path, 255, 1);
    }

    public static TranslucentFill createPaint(int mode, int color) {
        return new TranslucentFill(mode, color);
    }

    public static TranslucentFill createPaint(int mode) {
        return new TranslucentFill(mode);
    }

    /**
     * Face 0 is Font.FACE_SYSTEM; the two arguments go to Font.getFont's style and size positions,
     * in that order.
     */
    public static Font getFont(int size, int modifier) {
        Font font;
        return font = Font.getFont(0, size, modifier);
    }

    /**
     * Draws N, F, H and R on top of each other with anchor TOP|LEFT at y 20, white on black, into
     * a 4-pixel-wide strip a third of the canvas tall. Their union forms one band in the sampled
     * columns.
     */
    private static int[] measureFont(Font font) {
        int viewHeight;
        Image img;
        Graphics gc;
        int[] metrics;
        int yAdj;
        int row;
        int[] pixels;
        viewHeight = MainScreenManager.getCanvas().getHeight() / 3;
        int topRow = 0;
        int bottomRow = 0;
        metrics = new int[2];
        img = Image.createImage(4, viewHeight);
        (gc = img.getGraphics()).setFont(font);
        gc.setColor(0x000000);
        gc.fillRect(0, 0, 4, viewHeight);
        gc.setColor(0xffffff);
        gc.drawString("N", 0, 20, 20);
        gc.drawString("F", 0, 20, 20);
        gc.drawString("H", 0, 20, 20);
        gc.drawString("R", 0, 20, 20);
        pixels = new int[viewHeight * 4];
        img.getRGB(pixels, 0, 4, 0, 0, 4, viewHeight);
        // yAdj ends as 20 minus the first lit row, which is the glyph top's offset from the draw
        // position.
        yAdj = 20;
        int scan = 0;
        // -16777216 is 0xFF000000, the opaque black the image was cleared to, so any other value
        // is a glyph pixel.
        for (; scan < viewHeight * 4; scan += 4) {
            if (pixels[scan] != -16777216 || pixels[scan + 1]
                    != -16777216 || pixels[scan + 2] != -16777216
                    || pixels[scan + 3] != -16777216) {
                break;
            }
            yAdj--;
        }
        row = 0;
        // row counts lit rows until the first fully black one, giving the glyph height.
        for (; scan < viewHeight * 4; scan += 4) {
            if (pixels[scan] == -16777216 && pixels[scan
                    + 1] == -16777216 && pixels[scan + 2]
                    == -16777216 && pixels[scan + 3] == -16777216) {
                break;
            }
            row++;
        }
        // Pads 40 percent of the height, rounded, above and below. For a band at rows 22 to 31
        // this gives yAdj -2, row 10 and pad 4, so the metrics are 2 and 18.
        int pad = (int) ((double) row * 0.4D + 0.5D);
        metrics[0] = pad + yAdj;
        metrics[1] = row + (pad * 2);
        return metrics;
    }

    private int[] measureFontWithSample(Font font) {
        // Without settings, the fixed-letter measurement is used instead.
        if (MainScreenManager.getInstance().settings == null) {
            return measureFont(font);
        }
        int[] metrics = new int[2];
        int viewHeight = MainScreenManager.getCanvas().getHeight() / 3;
        Image img = Image.createImage(4, viewHeight);
        Graphics gc = img.getGraphics();
        gc.setFont(font);
        String sample = "fontChecker";
        if (MainScreenManager.getInstance().settings != null) {
            sample = LocaleStrings.getInstance().lookup(sample);
        }
        // The looked-up text must hold at least two '-'. "AB-xy-12" splits into "AB", "xy" and
        // "12"; the first two are drawn together and the last is measured alone.
        String sampleUpper = sample.substring(0, sample.indexOf('-'));
        sample = sample.substring(sample.indexOf('-') + 1);
        String sampleLower = sample.substring(0, sample.indexOf('-'));
        String sampleDigit = sample.substring(sample.indexOf('-') + 1);
        gc.setColor(0x000000);
        gc.fillRect(0, 0, 4, viewHeight);
        gc.setColor(0xffffff);
        for (int i = 0; i < sampleUpper.length(); i++) {
            gc.drawString("" + sampleUpper.charAt(i), 0, 20, 20);
        }
        for (int i = 0; i < sampleLower.length(); i++) {
            gc.drawString("" + sampleLower.charAt(i), 0, 20, 20);
        }
        int[] pixels = new int[viewHeight * 4];
        img.getRGB(pixels, 0, 4, 0, 0, 4, viewHeight);
        int scan = 0;
        int upperTop = -1;
        int upperBottom = -1;
        // first lit row and the first blank row after it
        for (scan = 0; scan < viewHeight * 4; scan += 4) {
            if (pixels[scan] != -16777216 || pixels[scan + 1]
                    != -16777216 || pixels[scan + 2] != -16777216
                    || pixels[scan + 3] != -16777216) {
                upperTop = scan / 4;
                break;
            }
        }
        for (scan = upperTop * 4; scan < viewHeight * 4; scan += 4) {
            if (pixels[scan] == -16777216 && pixels[scan
                    + 1] == -16777216 && pixels[scan + 2]
                    == -16777216 && pixels[scan + 3] == -16777216) {
                upperBottom = scan / 4;
                break;
            }
        }
        // measure the last group on its own
        gc.setColor(0x000000);
        gc.fillRect(0, 0, 4, viewHeight);
        gc.setColor(0xffffff);
        for (int i = 0; i < sampleDigit.length(); i++) {
            gc.drawString("" + sampleDigit.charAt(i), 0, 20, 20);
        }
        pixels = new int[viewHeight * 4];
        img.getRGB(pixels, 0, 4, 0, 0, 4, viewHeight);
        scan = 0;
        int digitTop = -1;
        int digitBottom = -1;
        for (scan = 0; scan < viewHeight * 4; scan += 4) {
            if (pixels[scan] != -16777216 || pixels[scan + 1]
                    != -16777216 || pixels[scan + 2] != -16777216
                    || pixels[scan + 3] != -16777216) {
                digitTop = scan / 4;
                break;
            }
        }
        for (scan = digitTop * 4; scan < viewHeight * 4; scan += 4) {
            if (pixels[scan] == -16777216 && pixels[scan
                    + 1] == -16777216 && pixels[scan + 2]
                    == -16777216 && pixels[scan + 3] == -16777216) {
                digitBottom = scan / 4;
                break;
            }
        }
        // Widens the first band so the last group has equal room above and below. A band of 20 to
        // 34 and a group of 21 to 32 give topDiff 1 and bottomDiff 2, so the top moves to 19 and
        // the result is 1 and 15.
        int topDiff = digitTop - upperTop;
        int bottomDiff = upperBottom - digitBottom;
        if (topDiff > bottomDiff) {
            // When the last group sits lower, the bottom moves down instead: a band of 20 to 32
            // and a group of 23 to 32 make both bottoms 35.
            digitBottom = digitBottom + topDiff;
            upperBottom = digitBottom;
        } else if (bottomDiff > topDiff) {
            upperTop = digitTop - bottomDiff;
        }
        // metrics[0] is the distance from the band top to the draw y of 20, and metrics[1] is the
        // band height.
        metrics[0] = 20 - upperTop;
        metrics[1] = upperBottom - upperTop;
        return metrics;
    }
}
