/*
 * Draws a zoom-scale selector over the map and lets keys pick a scale, applying it to the map view
 * on confirm. The constructor loads two shared icons and a language-specific legend image, then
 * sizes the panel from them; paintContent draws either the full panel with one segment per scale
 * or a compact box with just the label. handleKey moves scaleIndex and sets changed, which animate
 * reports once and then clears; closing keys remove the item from its parent LayoutContainer and
 * return -1001.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class KeyItem extends MapScaleBar implements SoftKeyLabels, KeyListener {
    /**
     * Gap in pixels between the legend image, the panel top and the divider line below the legend.
     */
    private static int spacing = 2;
    /**
     * Icons are static, so one load serves every instance; loadIcons only fills them while null.
     */
    private static Image smallIcon = null;
    private static Image bigIcon = null;
    public Image legend = null;
    private boolean changed = false;
    private boolean withButtons = true;
    /**
     * The tallest of fillHeight and the two icons, plus 28, plus the legend height; e.g.
     * fillHeight 10, icons 20 and 16, legend 30 give 20 + 28 + 30 = 78.
     */
    private int panelHeight;

    public KeyItem(int scaleIndex, int scaleWindow) {
        this(scaleIndex, scaleWindow, true);
    }

    public KeyItem(int scaleIndex, int scaleWindow, boolean withButtons) {
        super(scaleIndex, scaleWindow, withButtons);
        // Icons and the legend must be loaded before the height is measured, since both feed
        // panelHeight.
        this.loadIcons();
        Image bigImage = this.getBigIcon();
        Image smallImage = this.getSmallIcon();
        this.panelHeight = this.fillHeight;
        if (bigImage != null && bigImage.getHeight() > this.panelHeight) {
            this.panelHeight = bigImage.getHeight();
        }

        if (smallImage != null && smallImage.getHeight() > this.panelHeight) {
            this.panelHeight = smallImage.getHeight();
        }

        this.panelHeight += 28;
        if (this.legend != null) {
            this.panelHeight += this.legend.getHeight();
        }

        // Chooses between the full and compact paint and decides whether soft-key labels are
        // offered.
        this.withButtons = withButtons;
    }

    public final int getContentWidth() {
        return 0;
    }

    public final int getContentHeight() {
        return 0;
    }

    public final void paintContent(int x, int y, int width, int height, Graphics g) {
        if (this.withButtons) {
            this.paintFull(y, width, height, g);
        } else {
            this.paintCompact(y, height, g);
        }

    }

    public final void paintCompact(int y, int height, Graphics g) {
        int h = MainScreenManager.getCanvas().getHeight();
        // The compact box is a fixed 50-pixel square whose top sits fillHeight + 8 + 53 above the
        // canvas bottom; height 320 with fillHeight 10 gives 249.
        int top = h - this.fillHeight - 8 - 53;
        g.setColor(15538979);
        g.fillRect(5, top, 50, 50);
        // The label width is the whole canvas width, and the last argument tells formatLabel
        // whether the index falls in the range starting at v2ZoomStartIndex.
        this.drawBar(g, 8, top, this.formatLabel(MapScaleBar.fillings[this.scaleIndex], MainScreenManager.getCanvas().getWidth(), this.scaleIndex >= MapScaleBar.v2ZoomStartIndex));
    }

    public final void paintFull(int y, int width, int height, Graphics g) {
        int w = MainScreenManager.getCanvas().getWidth();
        int h = MainScreenManager.getCanvas().getHeight();
        // Resets the clip to the whole canvas, since the panel is placed by canvas size rather
        // than by the x and y passed in.
        g.setClip(0, 0, w, h);
        int top = h - this.fillHeight - 8 - this.panelHeight;
        // Each scale gets an equal share of the width less 30 pixels; width 240 with 5 scales
        // gives 42-pixel segments and a 212-pixel bar, 2 pixels of it border.
        int segmentWidth = (w - 30) / this.getScales().length;
        int barWidth = segmentWidth * this.getScales().length + 2;
        g.setColor(ThemeManager.bgColorLight);
        g.fillRect(8, top, w - 16, this.panelHeight);
        g.setColor(ThemeManager.bgColorMid);
        g.drawRect(8, top, w - 16, this.panelHeight);
        if (this.legend != null) {
            int legendLeft = w / 2 - this.legend.getWidth() / 2;
            // With BOTTOM anchoring, the image top lands spacing pixels below the panel top, and
            // the divider sits spacing pixels under the image.
            int legendBottom = top + this.legend.getHeight() + spacing;
            g.drawImage(this.legend, legendLeft, legendBottom, Graphics.BOTTOM | Graphics.LEFT);
            g.drawLine(7, legendBottom + spacing, w - 8, legendBottom + spacing);
        }

        // Icons share a baseline 21 pixels above the panel bottom, left and right of the bar, and
        // the label is drawn on it too.
        int iconBottom = top + this.panelHeight - 7 - 14;
        if (this.getSmallIcon() != null) {
            g.drawImage(this.getSmallIcon(), 15, iconBottom, Graphics.BOTTOM | Graphics.LEFT);
        }

        if (this.getBigIcon() != null) {
            g.drawImage(this.getBigIcon(), w - 8 - 7, iconBottom, Graphics.BOTTOM | Graphics.RIGHT);
        }

        g.setColor(ThemeManager.colorBlack);
        g.fillRect(15, top + this.panelHeight - 7 - 7, barWidth, 7);
        // barWidth is always segment width times count plus 2, so this is (2 - 1) / 2, which is 0
        // in integer division.
        int barOffset = (barWidth - segmentWidth * this.getScales().length - 1) / 2;

        // Segments are drawn right to left, highlighting the selected scale.
        for (int index = 0; index < this.getScales().length; ++index) {
            if (this.scaleIndex != index) {
                g.setColor(ThemeManager.colorWhite);
            } else {
                g.setColor(ThemeManager.colorAccent);
                // Index 0 is the rightmost segment; the selected one gets an accent outline and a
                // dark fill instead of white.
                g.drawRect(barOffset + 15 + (this.getScales().length - index - 1) * segmentWidth, top + this.panelHeight - 7 - 7, segmentWidth + 1, 6);
                g.setColor(ThemeManager.colorDark);
            }

            g.fillRect(barOffset + 2 + 15 + (this.getScales().length - index - 1) * segmentWidth, top + this.panelHeight - 7 - 7 + 2, segmentWidth - 2, 3);
        }

        g.setColor(-16777216);
        this.drawLabel(g, barOffset + barWidth / 2, iconBottom);
    }

    /**
     * Uses the item's own width for the label, unlike paintCompact, which uses the canvas width.
     */
    public void drawLabel(Graphics g, int x, int y) {
        this.drawBar(g, x, y, this.formatLabel(MapScaleBar.fillings[this.scaleIndex], this.width, this.scaleIndex >= MapScaleBar.v2ZoomStartIndex));
    }

    public void loadIcons() {
        if (this.getSmallIcon() == null) {
            smallIcon = LineDrawer.loadImage("app/scaleSmall.png");
        }

        if (this.getBigIcon() == null) {
            bigIcon = LineDrawer.loadImage("app/scaleBig.png");
        }

        if (this.legend == null) {
            TextUtils.getInstance();
            // The file name is built by putting the current language setting in place of {0}, so
            // each language loads its own legend image.
            this.legend = LineDrawer.loadImage(TextUtils.replaceAll("app/{0}RTTILegend.png", "{0}", MainScreenManager.getInstance().settings.gameSettings.getLanguage()));
        }

    }

    public final Object getContent() {
        return null;
    }

    public final void setContent(Object content) {
    }

    public final String getLabel() {
        return null;
    }

    public final void setText(String label) {
    }

    public int handleKey(int keyCode, int gameAction) {
        // Game action 2 is LEFT and 5 is RIGHT in MIDP Canvas; since segments run right to left,
        // LEFT raises scaleIndex. changed is set even when the index is already at its end.
        switch (gameAction) {
            case 2:
                if (this.scaleIndex < this.getScales().length - 1) {
                    ++this.scaleIndex;
                }

                this.changed = true;
                return 0;
            case 5:
                if (this.scaleIndex > 0) {
                    --this.scaleIndex;
                }

                this.changed = true;
                return 0;
            default:
                // keyRight closes without applying; keyLeft or keyMenu first sets the map zoom to
                // the selected scale, then closes. Both return -1001 after detaching from the
                // parent.
                if (keyCode == GameScreen.keyRight) {
                    ((LayoutContainer) this.parent).removeChild(this);
                    return -1001;
                } else {
                    if (keyCode == GameScreen.keyLeft || keyCode == GameScreen.keyMenu) {
                        MainScreenManager.getInstance().settings.mapView.setZoomLevel(this.getScales()[this.scaleIndex], 0);
                        ((LayoutContainer) this.parent).removeChild(this);
                        return -1001;
                    }

                    return 0;
                }
        }
    }

    public final boolean animate() {
        // Returns true once per change and clears the flag, so each change is reported to the
        // caller only once.
        if (this.changed) {
            this.changed = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Both soft-key labels come from LocaleStrings only when withButtons is true, and are null
     * otherwise.
     */
    public final String getSelectLabel() {
        String label = null;
        if (this.withButtons) {
            label = LocaleStrings.getInstance().lookup("BSelect");
        }

        return label;
    }

    public final String getCloseLabel() {
        String label = null;
        if (this.withButtons) {
            label = LocaleStrings.getInstance().lookup("BClose");
        }

        return label;
    }

    public final int getLeftAction() {
        return 0;
    }

    public final int getRightAction() {
        return 0;
    }

    public final void onShow() {
    }

    public final void onHide() {
    }

    public Image getBigIcon() {
        return bigIcon;
    }

    public Image getSmallIcon() {
        return smallIcon;
    }
}
