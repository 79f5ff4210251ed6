/*
 * Renders the main map screen and handles its keys. It paints map tiles, routes, flag and pin
 * markers, a heading arrow and a crosshair, then fills the bottom area with one of four things: a
 * scale bar, a scale selector, a turn-by-turn panel or a status strip. Which one depends on the
 * selector flag and the Bluetooth mode. Key presses pan the map through the navigation manager,
 * drive the scale selector, or go to numbered commands in runCommand. Images are loaded lazily by
 * onPause and released by clearMessage, and drawing falls back to plain shapes whenever an image
 * is null. rebuildLayout sends a map request only when the screen state differs from the static
 * lastMode, which all instances share.
 */
package locatioNet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The layout fields below are fixed at construction from the static screen metrics, so a later
 * change to panelWidth (as made in onActivate) does not move panelX or the columns derived from
 * it.
 */
public final class MapScaleScreen extends BaseScreen {
    /**
     * Screen state seen by the last rebuildLayout. It starts at -1, which matches no state, so the
     * first rebuild always sends a request. Being static, it persists across instances.
     */
    private static int lastMode = -1;
    /**
     * Selectable map scales, in the same units as firstSquare.mapScale. selectedIndex and
     * pendingScaleIndex index this table, and index 3 (50000) is the fallback when the current
     * scale is not listed.
     */
    private static final int[] scaleDistances = new int[]{
        5000, 10000, 25000, 50000, 100000, 250000, 500000, 1000000, 2500000
    };
    /**
     * Values passed to paintScale while the selector is open, looked up with the same
     * selectedIndex as scaleDistances. This table has 11 entries against 9, so the selector
     * reaches only its first 9.
     */
    private static final int[] scaleDistancesImperial = new int[]{
        8474, 16949, 42372, 84745, 169491, 423728, 847457, 1694914, 4237285, 8474570, 16949140
    };
    /**
     * Slot in scaleDistances highlighted by the selector. LEFT raises it and RIGHT lowers it,
     * clamped to the range 0 to length-1.
     */
    protected int selectedIndex;
    /**
     * True while the scale selector is open. It changes key handling, bottom panel drawing, the
     * soft-key labels and the menu grid.
     */
    protected boolean scaleSelecting;
    public static int pendingCount = 0;
    /**
     * Turn type whose icon is currently cached in app.pendingImage. Setting it to -1 forces the
     * next paint to rebuild the icon.
     */
    private byte arrowState;
    /**
     * Side of the square turn-icon panel, also used as the bottom panel height, never below 27
     * pixels. Example: lineHeight 14 and cellWidth 3 give max(27, 28 + 12) = 40.
     */
    private final int panelSize = Math.max(27, 2 * lineHeight + 4 * Layout.cellWidth);
    private final int panelHeight = panelSize;
    /**
     * Width of the left distance column, sized for a four-digit number padded by spaces in the
     * large font.
     */
    private final int scaleTextWidth = Fonts.largeFont.stringWidth(" 9999 ");
    /**
     * Left edge of the turn-icon panel, so the panel occupies the right end of the bottom bar.
     */
    private final int panelX = panelWidth - panelSize;
    private Image scaleSmallImage;
    private Image scaleBigImage;
    private Image redPinImage;
    private Image bluePinImage;
    private Image greenPinImage;
    private Image startFlagImage;
    private Image endFlagImage;
    private Image pinShadowImage;
    private Image flagShadowImage;
    /**
     * When true, each arrow-key pan moves by screenWidth/14; when false, it moves by 1.
     */
    boolean smoothZoom = true;
    /**
     * Scale index last committed or found by selectCurrentScale. Besides selection, it shrinks the
     * heading-arrow tolerance in paintArrow.
     */
    private int pendingScaleIndex;
    /**
     * Shared holder for the latest toScreen result from the marker painters; it is overwritten on
     * every call.
     */
    private int[] screenPoint;
    private static final int[] dxTable = new int[]{1, 0, -1, 0, 1, 1, 2, 0, -2, -1, -1};
    private static final int[] dyTable = new int[]{0, 1, 0, -1, 3, 0, 0, -2, 0, 0, 3};
    /**
     * Starting tolerance for the heading arrow. markerRadius is this value minus half of
     * pendingScaleIndex, e.g. 17 - 8/2 = 13 at index 8.
     */
    private int markerBaseRadius;
    private int markerRadius;
    private float heading;
    int[] targetScreenPos;
    private int arrowOffsetX;
    private int arrowOffsetY;
    private int textMaxWidth;
    /**
     * Horizontal centre of the road-name column, which lies between the distance column and the
     * icon panel.
     */
    private int scaleLabelX;
    private int textY;
    /**
     * Horizontal centre of the left distance column, rounded up for odd widths.
     */
    private final int lowerTextX;
    private int panelCenterX;
    private int panelCenterY;

    static {
        int[] stepX = new int[]{1, 0, -1, 0, 0, -1, 0, 1};
        int[] stepY = new int[]{0, 1, 0, -1, -2, 2, 1, 2};
        (new int[1][])[0] = new int[]{4, 5, 6, 7, 4};
        (new int[1][])[0] = new int[]{4, 5, 6, 7, 8, 9, 10, 4};
        int[] shapeX = new int[]{1, 0, -1, 0, -3, -2, -2, -2, 2, 2, 2, 3, 2, 3, 2, -2, -3, -2};
        int[] shapeY = new int[]{0, 1, 0, -1, 2, 2, 4, 5, 5, 4, 2, 2, -2, -5, -9, -9, -5, -2};
        int[][] shapeFaces = new int[][]{{4, 7, 8, 11, 13, 14, 15, 16, 4}, {4, 6, 9, 11, 4}, {5, 10, 12, 17, 5},
            {17, 12, 13, 16, 17}};
    }

    /**
     * Derives the bottom-panel column geometry from the fields initialised above; textY and
     * panelCenterY both hold the vertical middle of that panel. Example: scaleTextWidth 60 and
     * panelX 180 give textMaxWidth 118, scaleLabelX 60+1+59 = 120 and lowerTextX 30.
     */
    protected MapScaleScreen() {
        int[] outline = new int[]{7, 17, 5, 23, 3, 26, 2, 28, 1, 30, 1, 32, 0, 33, 1, 34, 2, 33, 4, 33, 5, 33, 8, 32, 9, 30, 16, 28};
        this.markerBaseRadius = 17;
        this.textMaxWidth = this.panelX - this.scaleTextWidth - 2;
        this.scaleLabelX = this.scaleTextWidth + 1 + this.textMaxWidth / 2 + this.textMaxWidth % 2;
        this.textY = bottomBarY - this.panelHeight / 2;
        this.lowerTextX = this.scaleTextWidth - this.scaleTextWidth / 2;
        this.panelCenterX = panelWidth / 2;
        this.panelCenterY = bottomBarY - this.panelHeight / 2;
        this.focusFlags = 67108864;
    }

    /**
     * Resets the viewport to the full screen above the bottom bar and recentres the crosshair. It
     * then closes the selector and any popup, and sets arrowState to -1 so the turn icon is
     * rebuilt on the next paint.
     */
    protected final void onActivate() {
        offsetX = 0;
        offsetY = 0;
        panelWidth = screenWidth;
        bottomBarY = screenHeight - bottomBarHeight;
        centerX = offsetX + panelWidth / 2;
        centerY = offsetY + bottomBarY / 2;
        this.scaleSelecting = false;
        this.onCancel();
        this.arrowState = -1;
        AngleIcons.setColor(-755109922);
        // The routing notice appears once: app.routing is cleared right after the info popup is
        // shown.
        if (app.bluetooth.active && app.routing) {
            DeviceSearchScreen.showTextInfo(2500);
            app.routing = false;
        }

    }

    /**
     * Keys are checked in priority order: Bluetooth speed keys, then the open selector, then the
     * soft keys, then the selector shortcut in state 118, and last map panning. The speed-key
     * branch does not return, so the same press also continues through the later checks.
     */
    protected final void handleKey(int keyCode, int gameAction) {
        if (app.bluetooth.active) {
            // KEY_NUM3 raises and KEY_NUM1 lowers the simulated speed, through commands 614 and
            // 615.
            if (keyCode == 51) {
                this.runCommand(614);
            }

            if (keyCode == 49) {
                this.runCommand(615);
            }
        }

        if (this.scaleSelecting) {
            // FIRE commits the highlighted scale, except when it comes from KEY_NUM5. A request is
            // queued only if the chosen scale differs from the loaded mapScale, and the selector
            // closes either way.
            if (gameAction == 8 && keyCode != 53) {
                this.pendingScaleIndex = this.selectedIndex;
                int scale;
                if ((scale = scaleDistances[this.pendingScaleIndex]) != app.navigationManager.firstSquare.mapScale) {
                    app.navigationManager.insertRequest((byte) 1, (short) 0, scale, null,
                                                        app.navigationManager.routeEnabled);
                }

                this.scaleSelecting = false;
                this.refreshState();
            } else if (keyCode == softLeftKey) {
                this.scaleSelecting = false;
                this.initMenu();
                this.refreshState();
                this.repaint();
            } else if (gameAction == 2) {
                if (this.selectedIndex < scaleDistances.length - 1) {
                    this.selectedIndex++;
                }
            } else if (gameAction == 5 && this.selectedIndex > 0) {
                this.selectedIndex--;
            }

            this.repaint();
        } else if (keyCode == softRightKey) {
            this.initMenu();
        } else if (keyCode == softLeftKey) {
            // The popup closes before the isKey checks pick a target screen. If neither matches,
            // the press only closes the popup.
            this.onCancel();
            if (this.isKey(keyCode, gameAction, 26)) {
                app.switchScreen(112, 0);
            } else if (this.isKey(keyCode, gameAction, 51)) {
                app.switchScreen(117440812, 0);
            }
        } else if (this.isKey(keyCode, gameAction, 15) && this.screenState == 118) {
            this.openScaleSelector();
        } else {
            // Maps game actions to pan directions: UP to 4, LEFT to 1, RIGHT to 2, DOWN to 3. Any
            // other action leaves 0 and does nothing.
            int direction = 0;
            switch (gameAction) {
            case 1:
                direction = 4;
                break;
            case 2:
                direction = 1;
                break;
            case 5:
                direction = 2;
                break;
            case 6:
                direction = 3;
            }

            if (direction != 0) {
                if (this.smoothZoom) {
                    // With smoothZoom the step is a fraction of the screen width, e.g. 240/14 = 17
                    // on a 240-pixel screen.
                    app.navigationManager.moveCenter((short) direction, screenWidth / 14);
                } else {
                    app.navigationManager.moveCenter((short) direction, 1);
                }

                // After the centre moves, visible pages are recomputed and requested before the
                // repaint, so newly exposed tiles get fetched.
                app.navigationManager.updateVisible();
                app.navigationManager.sendPages();
                this.repaint();
            }
        }
    }

    // Opens the scale selector at the current scale.
    private void openScaleSelector() {
        this.selectCurrentScale();
        this.scaleSelecting = true;
        this.refreshState();
        this.initMenu();
        this.repaint();
    }

    /**
     * Searches scaleDistances linearly for the loaded mapScale; e.g. 25000 gives index 2. An
     * unlisted scale falls back to index 3, so the selector never starts out of range.
     */
    private void selectCurrentScale() {
        for (int i = 0; i < scaleDistances.length; i++) {
            if (scaleDistances[i] == MapMIDlet.instance.navigationManager.firstSquare.mapScale) {
                this.selectedIndex = i;
                this.pendingScaleIndex = i;
                return;
            }
        }

        this.selectedIndex = 3;
        this.pendingScaleIndex = 3;
    }

    /**
     * Paints back to front: tiles, route lines and road point in mode 4, flags and pins, the
     * heading arrow, the location icon, the crosshair, and last the bottom area. With no zoom
     * level loaded it draws nothing, which also keeps the helpers below from reading a null
     * firstSquare.
     */
    protected final void drawContent(Graphics g) {
        if (MapMIDlet.instance.navigationManager.firstSquare == null) {
            return;
        }

        app.navigationManager.paintMap(g);
        if (app.bluetooth.mode == 4) {
            app.navigationManager.drawRoutes(g, MapsHandler.lineSteps,
                                                  app.navigationManager.firstSquare);
            // The current road point is marked only while tracker.nearTurn is positive.
            if (app.tracker.nearTurn > 0) {
                this.paintPosition(g);
            }
        }

        this.drawNetStats(g);
        this.paintArrow(g);

        if (app.bluetooth.mode == 4) {
            this.drawLocationIcon(g);
        }
        this.paintCrosshair(g);

        // Exactly one bottom area is drawn. It is the selector with a preview scale bar, or the
        // turn panel in mode 4, or the status strip in mode 3, or else the plain scale bar with
        // the info text.
        if (this.scaleSelecting) {
            this.drawIcon(g);
            this.paintScale(g, scaleDistancesImperial[this.selectedIndex]);
        } else if (app.bluetooth.mode == 4) {
            this.drawSpeedometer(g);
        } else if (app.bluetooth.mode == 3) {
            this.drawProgressBar(g);
        } else {
            this.paintScale(g, MapMIDlet.instance.navigationManager.firstSquare.scale);
            this.drawFontTest(g);
        }

    }

    /**
     * Drops the marker and selector images so their memory can be reclaimed; flagShadowImage is
     * kept. Painting keeps working with fallback shapes until onPause reloads them.
     */
    public final void clearMessage() {
        this.scaleSmallImage = null;
        this.scaleBigImage = null;
        this.bluePinImage = null;
        this.greenPinImage = null;
        this.redPinImage = null;
        this.startFlagImage = null;
        this.endFlagImage = null;
        this.pinShadowImage = null;
    }

    /**
     * Loads each image only if its field is null. Once everything is loaded, repeated calls do
     * nothing, and after clearMessage only the dropped images are reloaded.
     */
    public final void onPause() {
        if (this.scaleSmallImage == null) {
            this.scaleSmallImage = MapMIDlet.instance.loadImage("scaleSmall.png");
        }

        if (this.scaleBigImage == null) {
            this.scaleBigImage = MapMIDlet.instance.loadImage("scaleBig.png");
        }

        if (this.bluePinImage == null) {
            this.bluePinImage = MapMIDlet.instance.loadImage("pin_blue_lite.png");
        }

        if (this.greenPinImage == null) {
            this.greenPinImage = MapMIDlet.instance.loadImage("pin_green_lite.png");
        }

        if (this.redPinImage == null) {
            this.redPinImage = MapMIDlet.instance.loadImage("pin_red_lite.png");
        }

        if (this.startFlagImage == null) {
            this.startFlagImage = MapMIDlet.instance.loadImage("flagStart.png");
        }

        if (this.endFlagImage == null) {
            this.endFlagImage = MapMIDlet.instance.loadImage("flagEnd.png");
        }

        if (this.pinShadowImage == null) {
            this.pinShadowImage = MapMIDlet.instance.loadImage("pin_shadow_lite.png");
        }

        if (this.flagShadowImage == null) {
            this.flagShadowImage = MapMIDlet.instance.loadImage("flag_shdow.png");
        }

    }

    // Scale selector panel; the largest scale is drawn leftmost.
    private void drawIcon(Graphics g) {
        // The panel is 62 pixels high and ends 11 pixels above the bottom bar. The small and big
        // scale images sit at its left and right ends, anchored bottom-left and bottom-right.
        int top = screenHeight - bottomBarHeight - 11 - 62;
        int unused = 0;
        int cellWidth;
        // cellWidth splits the space between the 21-pixel margins evenly among the scales.
        // Example: screenWidth 240 gives (240-42)/9 = 22, barWidth 22*9+2 = 200 and inset
        // (200-198-1)/2 = 0.
        int barWidth = (cellWidth = (screenWidth - 42) / scaleDistances.length)
            * scaleDistances.length + 2;
        g.setColor(14739349);
        g.fillRect(11, top, screenWidth - 22, 62);
        g.setColor(9738594);
        g.drawRect(11, top, screenWidth - 22, 62);
        if (this.scaleSmallImage != null) {
            g.drawImage(this.scaleSmallImage, 21, top + 62 - 8 - 20, 36);
        }

        if (this.scaleBigImage != null) {
            g.drawImage(this.scaleBigImage, screenWidth - 11 - 10,
                        top + 62 - 8 - 20, 40);
        }

        g.setColor(-16777216);

        g.fillRect(21, top + 62 - 8 - 10, barWidth, 8);
        int inset = (barWidth - cellWidth * scaleDistances.length - 1) / 2;

        // Scale i is drawn in slot length-i-1, so index 0 lands at the right; with cellWidth 22 it
        // starts at 21 + 8*22 = 197. The selected slot gets an outline and a different fill
        // colour.
        for (int i = 0; i < scaleDistances.length; i++) {
            if (i != this.selectedIndex) {
                g.setColor(16777215);
            } else {
                g.setColor(4295795);
                g.drawRect(inset + 21 + (scaleDistances.length - i - 1) * cellWidth,
                           top + 62 - 8 - 10, cellWidth + 1, 7);
                g.setColor(9490148);
            }

            g.fillRect(inset + 2 + 21 + (scaleDistances.length - i - 1) * cellWidth,
                       top + 62 - 8 - 10 + 2, cellWidth - 2, 4);
        }

    }

    /**
     * Chooses the info text by zoom-level type: help text for types 2 and 3, footer text for type
     * 1, title text for type 0, and nothing otherwise. The text is right-aligned one pixel from
     * the screen edge, one line above the bottom bar.
     */
    private void drawFontTest(final Graphics g) {
        String s = null;
        int x = 0;
        g.setFont(Fonts.infoFont);
        g.setColor(-16777216);
        if (MapMIDlet.instance.navigationManager.firstSquare != null) {
            final int type = MapMIDlet.instance.navigationManager.firstSquare.type;
            if (type != 2 && type != 3) {
                if (type == 1) {
                    if (app.mapView.footerText != null) {
                        s = app.mapView.footerText;
                        x = BaseScreen.screenWidth - Fonts.infoFont.stringWidth(s) - 1;
                        // Type 1 maps get a filled box behind the footer text with white text on
                        // it, the same treatment paintScale gives its label.
                        if (s != null) {
                            g.fillRect(x - 2, BaseScreen.screenHeight - BaseScreen.bottomBarHeight - BaseScreen.lineHeight - 0, Fonts.infoFont.stringWidth(s) + 4, Fonts.infoFont.getHeight());
                        }
                        g.setColor(0xFFFFFF);
                    }
                } else if (type == 0 && app.mapView.titleText != null && (s = app.mapView.titleText) != null) {
                    x = BaseScreen.screenWidth - Fonts.infoFont.stringWidth(s) - 1;
                }
            } else if (app.mapView.helpText != null && (s = app.mapView.helpText) != null) {
                x = BaseScreen.screenWidth - Fonts.infoFont.stringWidth(s) - 1;
            }
        }
        if (s != null) {
            drawTextLeft(g, s, x, BaseScreen.screenHeight - BaseScreen.bottomBarHeight - BaseScreen.lineHeight - 0, 20);
        }
    }

    /**
     * Flags are drawn only while a route is enabled or in mode 4. Pins depend on listType: 0 draws
     * the single shared point in green. 1 and 3 draw every entry of the matching group in blue,
     * except the entry whose index equals MapsHandler.pendingCount or MapsHandler.errorCount,
     * which is drawn in red. Other list types draw no pins.
     */
    private void drawNetStats(Graphics g) {
        if (MapMIDlet.instance.navigationManager.routeEnabled
            || app.bluetooth.mode == 4) {
            this.paintMarker(g, this.startFlagImage, app.mapView.startPoint);
            this.paintMarker(g, this.endFlagImage, app.mapView.endPoint);
        }

        switch (app.mapView.listType) {
        case 0:
            if (MapsHandler.sharedPoint != null) {
                this.paintPinWithColor(g, this.greenPinImage, MapsHandler.sharedPoint,
                                       9738594);
            }
            break;
        case 1:
            if (app.mapView.entryGroups[1] != null) {
                int selected = -1;

                for (int i = 0; i < app.mapView.entryGroups[1].length; i++) {
                    // If the counter lies outside the group, selected stays -1 and no red pin
                    // appears.
                    if (i == MapsHandler.pendingCount) {
                        selected = i;
                    } else {
                        this.paintPinWithColor(g, this.bluePinImage,
                                               app.mapView.entryGroups[1][i].subItem, -9596417);
                    }
                }

                // The selected pin is drawn last so it stays on top.
                if (selected != -1) {
                    this.paintPinWithColor(g, this.redPinImage,
                                           app.mapView.entryGroups[1][selected].subItem, 5570560);
                }
            }
            break;
        case 3:
            if (app.mapView.entryGroups[3] != null) {
                int selected = -1;

                for (int i = 0; i < app.mapView.entryGroups[3].length; i++) {
                    if (i == MapsHandler.errorCount) {
                        selected = i;
                    } else {
                        this.paintPinWithColor(g, this.bluePinImage,
                                               app.mapView.entryGroups[3][i].subItem, -9596417);
                    }
                }

                if (selected != -1) {
                    this.paintPinWithColor(g, this.redPinImage,
                                           app.mapView.entryGroups[3][selected].subItem, 5570560);
                }
            }
            break;
        default:
            break;
        }

    }

    /**
     * With both images present, the flag is drawn with its left edge at the point and its bottom
     * edge on it, shadow first; the bounds test still draws flags partly off the left or top edge.
     * Without images, an 11-pixel square and a 15-pixel outline are centred on the point, and only
     * when the point itself is on screen.
     */
    private void paintMarker(Graphics g, Image image, MapPoint point) {
        this.screenPoint = app.navigationManager.toScreen(point);
        if (image != null && this.flagShadowImage != null) {
            if (this.screenPoint[0] >= -image.getWidth()
                && this.screenPoint[0] <= screenWidth
                && this.screenPoint[1] >= -image.getHeight()
                && this.screenPoint[1] <= screenHeight) {
                g.drawImage(this.flagShadowImage, this.screenPoint[0],
                            this.screenPoint[1] - this.flagShadowImage.getHeight(), 0);
                g.drawImage(image, this.screenPoint[0],
                            this.screenPoint[1] - image.getHeight(), 0);
            }
        } else if (this.screenPoint[0] >= 0 && this.screenPoint[0] <= screenWidth
                   && this.screenPoint[1] >= 0 && this.screenPoint[1] <= screenHeight) {
            g.setColor(9738594);
            g.fillRoundRect(this.screenPoint[0] - 5, this.screenPoint[1] - 5, 11, 11, 4, 4);
            g.drawRoundRect(this.screenPoint[0] - 7, this.screenPoint[1] - 7, 15, 15, 7, 7);
        }

    }

    /**
     * Uses the same placement and culling as paintMarker but with the pin shadow. color is used
     * only for the fallback shapes drawn when the pin or its shadow image is missing.
     */
    private void paintPinWithColor(Graphics g, Image image, MapPoint point, int color) {
        this.screenPoint = app.navigationManager.toScreen(point);
        if (image != null && this.pinShadowImage != null) {
            if (this.screenPoint[0] >= -image.getWidth()
                && this.screenPoint[0] <= screenWidth
                && this.screenPoint[1] >= -image.getHeight()
                && this.screenPoint[1] <= screenHeight) {
                g.drawImage(this.pinShadowImage, this.screenPoint[0],
                            this.screenPoint[1] - this.pinShadowImage.getHeight(), 0);
                g.drawImage(image, this.screenPoint[0],
                            this.screenPoint[1] - image.getHeight(), 0);
            }
        } else if (this.screenPoint[0] >= 0 && this.screenPoint[0] <= screenWidth
                   && this.screenPoint[1] >= 0 && this.screenPoint[1] <= screenHeight) {
            g.setColor(color);
            g.fillRoundRect(this.screenPoint[0] - 5, this.screenPoint[1] - 5, 11, 11, 4, 4);
            g.drawRoundRect(this.screenPoint[0] - 7, this.screenPoint[1] - 7, 15, 15, 7, 7);
        }

    }

    /**
     * Each arm extends screenWidth/15 from the centre, e.g. 16 pixels on a 240-pixel screen.
     */
    private void paintCrosshair(Graphics g) {
        g.setColor(-16777216);
        g.drawLine(centerX - screenWidth / 15, centerY, centerX + screenWidth / 15, centerY);
        g.drawLine(centerX, centerY - screenWidth / 15, centerX, centerY + screenWidth / 15);
    }

    /**
     * Computes the ground distance covered by a fifth of the screen, rounds it down to a round
     * label value, and derives the bar width from that value. Example: screenWidth 240 and scale
     * 50000 give rawLength (48*50000+5000)/10000 = 240, label 200 and barWidth 10000*200/50000 =
     * 40 pixels.
     */
    private void paintScale(Graphics g, int scale) {
        boolean inKilometers = false;
        int labelValue;
        int rawLength;
        int barWidth;
        // Below 100 the label is rounded down to tens, below 1000 to hundreds, and from 1000 up to
        // thousands shown with the second unit string. A rawLength under 10 yields label 0 and a
        // zero-width bar. Example: scale 250000 on 240 pixels gives rawLength 1200, rounded 1000,
        // bar 40 and label 1.
        if ((rawLength = (screenWidth / 5 * scale + 5000) / 10000) < 100) {
            labelValue = rawLength / 10 * 10;
            barWidth = 10000 * labelValue / scale;
        } else if (rawLength < 1000) {
            labelValue = rawLength / 100 * 100;
            barWidth = 10000 * labelValue / scale;
        } else {
            int rounded = rawLength / 1000 * 1000;
            barWidth = 10000 * rounded / scale;
            labelValue = rounded / 1000;
            inKilometers = true;
        }

        int left;
        int top;
        // In the selector the bar sits a third of the way across, above the slot strip drawn by
        // drawIcon. Otherwise it sits 6 pixels in from the viewport's left edge, just above the
        // bottom bar.
        if (this.scaleSelecting) {
            left = screenWidth / 3;
            top = screenHeight - 8 - bottomBarHeight - 20 - 11 - 6;
        } else {
            left = offsetX + 6;
            top = screenHeight - bottomBarHeight - 6 - 4;
        }

        // The bar is painted black, then the second and fourth quarters are filled white, giving
        // alternating segments. Example: barWidth 40 gives step 10 and white boxes at left+10 and
        // left+30, each 9 pixels wide.
        int step = barWidth / 4;
        g.setColor(-16777216);
        g.fillRect(left, top, barWidth, 6);
        g.setColor(255, 255, 255);

        for (long x = left + step; x < left + barWidth; x += (long) (step * 2)) {
            g.fillRect((int) x, top + 1, step - 1, 4);
        }

        String label;
        if (!inKilometers) {
            label = new StringBuffer().append(labelValue).append(Strings.text[196]).toString();
        } else {
            label = new StringBuffer().append(labelValue).append(Strings.text[197]).toString();
        }

        g.setColor(-16777216);
        g.setFont(Fonts.infoFont);
        // Outside the selector on type 1 maps, the label gets a black box and white text;
        // elsewhere it is drawn in black directly.
        if (!this.scaleSelecting && app.navigationManager.firstSquare.type == 1) {
            g.fillRect(left - 1, top - lineHeight - 2 - 1,
                       Fonts.infoFont.stringWidth(label) + 2, lineHeight);
            g.setColor(16777215);
        }

        drawTextLeft(g, label, left, top - lineHeight - 2 - 1, 20);
    }

    /**
     * Runs menu and key commands by number. Commands 0 to 3 close the popup and set screen state
     * 303, 120, 118 or 121 with the pending action; that state later decides the request made in
     * rebuildLayout. Commands 4 and 7 and unknown numbers do nothing.
     */
    protected final void runCommand(int command) {
        switch (command) {
        case 0:
            this.onCancel();
            this.setState(303, this.pendingAction);
            break;
        case 1:
            this.onCancel();
            this.setState(120, this.pendingAction);
            break;
        case 2:
            this.onCancel();
            this.setState(118, this.pendingAction);
            break;
        case 3:
            this.onCancel();
            this.setState(121, this.pendingAction);
            break;
        case 4:
        case 7:
        default:
            break;
        case 5:
            this.onCancel();
            this.openScaleSelector();
            break;
        case 6:
            app.switchScreen(83886085, this.pendingAction);
            break;
        case 8:
            // Commands 8 and 17 both stop an active Bluetooth session before switching screens.
            if (app.bluetooth.active) {
                app.bluetooth.active = false;
                app.bluetooth.reset();
            }

            app.switchScreen(33554546, 0);
            break;
        case 9:
            app.switchScreen(112, this.pendingAction);
            break;
        case 10:
            // Opens a screen chosen by context: one screen for the selector, otherwise one per
            // zoom-level type 0 to 3. With no zoom level loaded it returns, and any other type
            // does nothing.
            if (this.scaleSelecting) {
                app.switchScreen(100663530, 0);
            } else {
                ZoomLevel zoom;
                if ((zoom = MapMIDlet.instance.navigationManager.firstSquare) == null) {
                    return;
                }

                if (zoom.type == 0) {
                    app.switchScreen(100663526, 0);
                } else if (zoom.type == 2) {
                    app.switchScreen(100663527, 0);
                } else if (zoom.type == 1) {
                    app.switchScreen(100663528, 0);
                } else if (zoom.type == 3) {
                    app.switchScreen(100663529, 0);
                }
            }
            break;
        case 11:
            this.onCancel();
            break;
        case 12:
            this.onCancel();
            app.toggleTracking();
            break;
        case 13:
            // Menu labels depend on the mode, so buildMenuItems runs again after the toggle.
            // Entering mode 2 also clears the stack when the matching screen id is found there.
            app.bluetooth.toggleMode();
            if (app.bluetooth.mode == 2
                && app.peekStack(3) == 117440812) {
                app.clearStack();
            }

            this.menuItems = this.buildMenuItems();
            this.onCancel();
            break;
        case 14:
            // Idles Bluetooth, clears the stack if it holds the same screen id, marks Bluetooth
            // inactive and rebuilds the mode-dependent labels.
            app.bluetooth.idle();
            if (app.peekStack(3) == 117440812) {
                app.clearStack();
            }

            if (app.bluetooth.active) {
                app.bluetooth.active = false;
            }

            this.menuItems = this.buildMenuItems();
            this.onCancel();
            break;
        case 15:
            app.switchScreen(117440812, this.pendingAction);
            break;
        case 16:
            // Toggles sound, rebuilds the menu so its label flips, then starts or stops the player
            // to match the new flag.
            app.soundPlayer.enabled = !app.soundPlayer.enabled;
            this.onCancel();
            this.initMenu();
            if (app.soundPlayer.enabled) {
                app.soundPlayer.start();
            } else {
                app.soundPlayer.stop();
            }
            break;
        case 17:
            this.onCancel();
            if (app.bluetooth.active) {
                app.bluetooth.active = false;
                app.bluetooth.reset();
            }

            app.switchScreen(50331653, this.pendingAction);
            break;
        case 18:
            this.onCancel();
            // Navigates from the Bluetooth fix position to the current map centre.
            app.navigate(app.bluetooth.position,
                         app.navigationManager.center);
            break;
        case 614:
            // Command 614 adds 5 only while the speed is below 45, so from multiples of 5 it stops
            // at 45. Command 615 subtracts 5 only while the speed is above 0. Both show the info
            // popup even when the speed did not change.
            if (app.bluetooth.getSimulatedSpeed() < 45) {
                app.bluetooth.changeSimulatedSpeed(5);
            }

            DeviceSearchScreen.showTextInfo(2500);
            break;
        case 615:
            if (app.bluetooth.getSimulatedSpeed() > 0) {
                app.bluetooth.changeSimulatedSpeed(-5);
            }

            DeviceSearchScreen.showTextInfo(2500);
        }

    }

    /**
     * An open popup keeps its own status and hint labels. Otherwise the right label is always text
     * 86. The left label is text 88 in the selector, the navigation label in modes 3 and 4, and
     * text 89 elsewhere. State 118 adds a centre label with id 15, the same id handleKey checks
     * before opening the selector.
     */
    protected final void refreshState() {
        if (this.popupLines != null && this.popupLines.length > 0) {
            this.setLeftLabel(statusText, spacing);
            this.setRightLabel(hintText, margin);
            return;
        }

        this.setRightLabel(Strings.text[86], 1);
        this.setLeftLabel(Strings.text[88], 27);
        if (this.scaleSelecting) {
            this.setRightLabel(Strings.text[86], 1);
            this.setLeftLabel(Strings.text[88], 27);
            return;
        }

        if (this.screenState == 118) {
            this.setCenterLabel(Strings.text[96], 15);
        }

        this.setRightLabel(Strings.text[86], 1);
        if (app.bluetooth.mode != 4 && app.bluetooth.mode != 3) {
            this.setLeftLabel(Strings.text[89], 26);
            return;
        }

        this.setLeftLabel(Strings.text[Strings.NAVIGATION_LABEL], 51);
    }

    /**
     * Closes any message and the selector, rebuilds the menu, and resets tiles that have neither
     * data nor an image so they can be requested again. It then sends a request only when the
     * state changed since the last rebuild. State 118 re-requests the current scale and loads the
     * banner. States 120, 121 and 303 clear the banner and centre label and request scale 50000,
     * each with its own request type.
     */
    protected final void rebuildLayout() {
        this.showMessage(null);
        this.scaleSelecting = false;
        this.initMenu();

        for (Tile tile = MapMIDlet.instance.navigationManager.firstSquare.firstTile; tile != null; tile = tile.next) {
            if (tile.imageData == null && tile.image == null) {
                tile.reset();
            }
        }

        if (lastMode != this.screenState) {
            switch (this.screenState) {
            case 118:
                this.selectCurrentScale();
                if (this.bannerImage == null) {
                    this.bannerImage = MapMIDlet.instance.loadImage("magnify.png");
                }

                int currentScale = MapMIDlet.instance.navigationManager.firstSquare.mapScale;
                MapMIDlet.instance.navigationManager.insertRequest((byte) 1, (short) -1, currentScale, null,
                                                                   app.navigationManager.routeEnabled);
                break;
            case 120:
                this.bannerImage = null;
                this.centerLabel = null;
                MapMIDlet.instance.navigationManager.insertRequest((byte) 2, (short) -1,
                                                                   50000, null,
                                                                   app.navigationManager.routeEnabled);
                break;
            case 121:
                this.bannerImage = null;
                this.centerLabel = null;
                MapMIDlet.instance.navigationManager.insertRequest((byte) 127, (short) -1,
                                                                   50000, null,
                                                                   app.navigationManager.routeEnabled);
                break;
            case 303:
                this.bannerImage = null;
                this.centerLabel = null;
                MapMIDlet.instance.navigationManager.insertRequest((byte) 64, (short) -1,
                                                                   50000, null,
                                                                   app.navigationManager.routeEnabled);
            }
        }

        // These lines run on every rebuild, so lastMode and lineStyle match the current state
        // afterwards even when no request was sent.
        MapMIDlet.instance.navigationManager.setShowPages(true);
        lastMode = this.screenState;
        app.navigationManager.lineStyle = this.screenState;
    }

    /**
     * Returns 19 labels in fixed positions. Only entries 13, 14 and 17 vary: the first two follow
     * the Bluetooth mode and the last follows the sound flag, so callers rebuild the array after
     * those change.
     */
    protected final String[] buildMenuItems() {
        return new String[]{
                   MapMIDlet.stringTable.get(52), MapMIDlet.stringTable.get(89),
                   MapMIDlet.stringTable.get(82), MapMIDlet.stringTable.get(96),
                   MapMIDlet.stringTable.get(76), MapMIDlet.stringTable.get(182),
                   MapMIDlet.stringTable.get(50), MapMIDlet.stringTable.get(62),
                   MapMIDlet.stringTable.get(61), MapMIDlet.stringTable.get(60),
                   MapMIDlet.stringTable.get(224), MapMIDlet.stringTable.get(55),
                   MapMIDlet.stringTable.get(181),
                   app.bluetooth.mode != 1
                   ? MapMIDlet.stringTable.get(Strings.TRACK_START)
                   : MapMIDlet.stringTable.get(Strings.TRACK_STOP),
                   app.bluetooth.mode != 2
                   && app.bluetooth.mode != 1 ? MapMIDlet.stringTable.get(Strings.ZOOM_OUT)
                   : MapMIDlet.stringTable.get(Strings.ZOOM_IN), MapMIDlet.stringTable.get(Strings.ITEM_PLACES),
                   MapMIDlet.stringTable.get(Strings.ITEM_SIGNAL), app.soundPlayer.enabled ? MapMIDlet.stringTable.get(Strings.SOUND_ON)
                   : MapMIDlet.stringTable.get(Strings.SOUND_OFF), MapMIDlet.stringTable.get(Strings.ITEM_BACK)
               };
    }

    /**
     * Returns two groups of integer triples. The first depends on the Bluetooth mode: six rows in
     * mode 4, five in mode 2 or in mode 1 after mode 2, four in mode 0 or in mode 1 otherwise,
     * three in any other mode. In mode 4 the third row's values shift by one depending on whether
     * Bluetooth is active.
     */
    protected final int[][][] buildMenuGrid() {
        int[][] modeItems;
        if (app.bluetooth.mode == 4) {
            modeItems = new int[][]{
                {17, 50, 16}, {0, 49, 1}, {app.bluetooth.active
                                           ? 15 : 14, 50, app.bluetooth.active
                                           ? 14 : 13}, {16, 50, 15}, {11, 34, 10}, {6, 50, 8}
            };
        } else if (app.bluetooth.mode == 2) {
            modeItems = new int[][]{
                {0, 49, 1}, {14, 50, 13}, {13, 50, 12}, {11, 34, 10}, {6, 50, 8}
            };
        } else if (app.bluetooth.mode == 0) {
            modeItems = new int[][]{
                {0, 49, 1}, {13, 50, 12}, {11, 34, 10}, {6, 50, 8}
            };
        } else if (app.bluetooth.mode == 1) {
            if (app.bluetooth.previousMode == 2) {
                modeItems = new int[][]{
                    {0, 49, 1}, {14, 50, 13}, {13, 50, 12}, {11, 34, 10}, {6, 50, 8}
                };
            } else {
                modeItems = new int[][]{
                    {0, 49, 1}, {13, 50, 12}, {11, 34, 10}, {6, 50, 8}
                };
            }
        } else {
            modeItems = new int[][]{
                {0, 49, 1}, {11, 34, 10}, {6, 50, 8}
            };
        }

        int[][] stateItems = null;
        switch (this.screenState) {
        case 120:
            stateItems = new int[][]{
                {9, 50, 2}, {10, 50, 3}, {7, 50, 0}
            };
            break;
        case 121:
            stateItems = new int[][]{
                {9, 50, 2}, {8, 34, 1}, {7, 18, 0}
            };
            break;
        case 303:
            stateItems = new int[][]{
                {9, 50, 2}, {8, 34, 1}, {10, 50, 3}
            };
            break;
        // Any state other than 120, 121 and 303 uses these default rows; the selector variant
        // drops the fourth row.
        default:
            if (this.scaleSelecting) {
                stateItems = new int[][]{
                    {8, 50, 1}, {10, 50, 3}, {7, 18, 0}
                };
            } else {
                stateItems = new int[][]{
                    {8, 50, 1}, {10, 50, 3}, {7, 18, 0}, {3, 2, 5}
                };
            }
        }

        return new int[][][]{
            modeItems, stateItems
        };
    }

    /**
     * True when (x, y) lies inside the map viewport grown by tolerance on every side; tolerance 0
     * means the exact viewport.
     */
    public final boolean isInside(int x, int y, int tolerance) {
        return x >= offsetX - tolerance && x <= panelWidth + tolerance
               && y >= offsetY - tolerance && y <= bottomBarY + tolerance;
    }

    // Draws the heading arrow at the navigation target.
    private void paintArrow(Graphics g) {
        // Nothing is drawn without a fix position. The arrow is also skipped when the position
        // lies more than markerRadius outside the viewport.
        if (!app.bluetooth.position.isEmpty()) {
            this.targetScreenPos = app.navigationManager.toScreen(app.bluetooth.position);
            // markerRadius shrinks as the scale index grows: 17 at index 0 or 1, down to 13 at
            // index 8.
            this.markerRadius = this.markerBaseRadius - this.pendingScaleIndex / 2;
            int x = this.targetScreenPos[0];
            int y = this.targetScreenPos[1];
            if (this.isInside(x, y, this.markerRadius)) {
                this.heading = 0.0F;

                try {
                    // A heading that fails to parse leaves 0, so the arrow points up.
                    this.heading = Integer.parseInt(app.bluetooth.fix.headingInt);
                } catch (Exception ignored) {
                }

                // Converts degrees to radians. Because screen y grows downward, the tip lies at (x
                // + 33 sin, y - 33 cos), so 0 points up and 90 points right. Example heading 90:
                // tip (x+33, y), wing ends (x-17, y-10) and (x-17, y+10), notch (x-8, y).
                double angle = this.heading / 180.0 * Math.PI;
                g.setColor(255);
                g.drawLine(x - 5, y, x + 5, y);
                g.drawLine(x, y - 5, x, y + 5);
                byte tipLength = 33;
                byte tailLength = 17;
                byte notchLength = 8;
                byte halfWidth = 10;
                double tipX = x + tipLength * Math.sin(angle);
                double tipY = y - tipLength * Math.cos(angle);
                double notchX;
                double leftX = (x - tailLength * Math.sin(angle))
                               - halfWidth * Math.cos(angle);
                double leftY = (y + tailLength * Math.cos(angle))
                               - halfWidth * Math.sin(angle);
                double rightX = (x - tailLength * Math.sin(angle))
                                + halfWidth * Math.cos(angle);
                double rightY = (y + tailLength * Math.cos(angle))
                                + halfWidth * Math.sin(angle);
                notchX = x - notchLength * Math.sin(angle);
                double notchY = y + notchLength * Math.cos(angle);
                // Four 3-pixel segments, notch to left to tip to right to notch, outline a
                // chevron; the notch sits inside the tail, so the back edge is indented.
                app.navigationManager.drawThickLine(g, 3, (int) notchX, (int) notchY,
                                                    (int) leftX, (int) leftY, 255,
                                                    29116);
                app.navigationManager.drawThickLine(g, 3, (int) leftX, (int) leftY,
                                                    (int) tipX, (int) tipY, 255,
                                                    29116);
                app.navigationManager.drawThickLine(g, 3, (int) tipX, (int) tipY,
                                                    (int) rightX, (int) rightY, 255,
                                                    29116);
                app.navigationManager.drawThickLine(g, 3, (int) rightX, (int) rightY,
                                                    (int) notchX, (int) notchY, 255,
                                                    29116);
            }

        }
    }

    /**
     * Marks the road point at tracker.roadIndex with three concentric rings of radius 5, 6 and 7,
     * only when the point is inside the viewport. An index past the end falls back to the last
     * point.
     */
    public final void paintPosition(Graphics g) {
        MapPoint point;
        try {
            point = app.mapView.points[app.tracker.roadIndex];
        } catch (IndexOutOfBoundsException e) {
            point = app.mapView.points[app.mapView.points.length - 1];
        }

        int[] position;
        int x = (position = app.navigationManager.toScreen(point))[0];
        int y = position[1];
        if (this.isInside(x, y, 0)) {
            g.setColor(15538979);
            g.drawArc(x - 5, y - 5, 10, 10, 0, 360);
            g.drawArc(x - 6, y - 6, 12, 12, 0, 360);
            g.drawArc(x - 7, y - 7, 14, 14, 0, 360);
        }

    }

    /**
     * Builds the bottom turn panel in layers: strip background, turn icon on the right, road name
     * in the middle, distance on the left. The later calls draw their divider lines over the
     * strip.
     */
    private void drawSpeedometer(Graphics g) {
        this.paintBackdrop(g);
        this.paintNameLabel(g);
        this.paintDistanceLabel(g);
        this.paintDistanceText(g);
    }

    /**
     * Fills the full-width strip, then frames the part left of the icon panel.
     */
    private void paintBackdrop(Graphics g) {
        AngleIcons.paintStrip(g, 0, bottomBarY - this.panelHeight, panelWidth,
                              this.panelSize);
        g.setColor(0, 0, 85);
        g.drawRect(0, bottomBarY - this.panelHeight, panelWidth - this.panelSize,
                   this.panelSize);
    }

    /**
     * Paints the turn icon, cached in app.pendingImage and rebuilt only when tracker.turnType
     * differs from arrowState. Types 1 to 10 generate a panelSize square shape, 0 clears the icon,
     * 11 loads an image, and other values keep the previous icon.
     */
    private void paintNameLabel(Graphics g) {
        // mirrored is set on every frame but only affects icons built after it, since a cached
        // icon is reused unchanged.
        AngleIcons.mirrored = app.tracker.reversed;

        try {
            if (this.arrowState != app.tracker.turnType) {
                this.arrowOffsetX = 0;
                this.arrowOffsetY = 0;
                this.arrowState = app.tracker.turnType;
                switch (app.tracker.turnType) {
                case 0:
                    app.pendingImage = null;
                    break;
                case 1:
                    app.pendingImage = AngleIcons.createAngleImage(this.panelSize, this.panelSize, 90);
                    break;
                case 2:
                    app.pendingImage = AngleIcons.createMultiAngleImage(this.panelSize, this.panelSize, 3, 1);
                    break;
                case 3:
                    app.pendingImage = AngleIcons.createRampImage(this.panelSize, this.panelSize, 1);
                    break;
                case 4:
                    app.pendingImage = AngleIcons.createAngleImage(this.panelSize, this.panelSize, -90);
                    break;
                case 5:
                    app.pendingImage = AngleIcons.createMultiAngleImage(this.panelSize, this.panelSize, 3, 3);
                    break;
                case 6:
                    app.pendingImage = AngleIcons.createRampImage(this.panelSize, this.panelSize, -1);
                    break;
                case 7:
                    app.pendingImage = AngleIcons.createAngleImage(this.panelSize, this.panelSize, 0);
                    break;
                case 8:
                    app.pendingImage = AngleIcons.createEquilateralImage(this.panelSize, this.panelSize, 1);
                    break;
                case 9:
                    app.pendingImage = AngleIcons.createEquilateralImage(this.panelSize, this.panelSize, -1);
                    break;
                case 10:
                    app.pendingImage = AngleIcons.createDefaultAngleImage(this.panelSize, this.panelSize);
                    break;
                case 11:
                    app.pendingImage = app.loadImage("arrival_small.png");
                    // Centres the loaded image in the square panel, e.g. a 30-pixel image in a
                    // 40-pixel panel gets offsets of 5.
                    this.arrowOffsetX = (this.panelSize - app.pendingImage.getWidth()) / 2;
                    this.arrowOffsetY = (this.panelSize - app.pendingImage.getHeight()) / 2;
                }
            }

            if (app.pendingImage != null) {
                g.drawImage(app.pendingImage, this.panelX + this.arrowOffsetX,
                            bottomBarY - this.panelHeight + this.arrowOffsetY, 20);
            }
        } catch (Exception ignored) {
        }

        g.setColor(0, 0, 85);
        g.drawRect(this.panelX, bottomBarY - this.panelHeight, this.panelSize,
                   this.panelSize);
    }

    /**
     * Draws the double divider at the icon panel's left edge and the road name in the middle
     * column; an empty name leaves the column blank.
     */
    private void paintDistanceLabel(Graphics g) {
        g.setColor(0, 0, 85);
        g.drawLine(this.panelX, bottomBarY - this.panelHeight, this.panelX,
                   bottomBarY);
        g.drawLine(this.panelX + 1, bottomBarY - this.panelHeight, this.panelX + 1,
                   bottomBarY);
        String text;
        if ((text = app.tracker.roadName).length() != 0) {
            try {
                String[] lines;

                // Trim leading characters until the text fits in two lines.
                for (; (lines = wrapTextPaged(text, this.textMaxWidth, 0,
                                              Fonts.largeFont, 2)).length
                     > 2; text = text.substring(1)) {
                }

                // One line is drawn in the large font, centred on textY. Two lines switch to the
                // bold font and stack from one cell below the panel top. Right-to-left layouts
                // shift the text right by a cell or half a cell.
                if (lines.length == 1) {
                    g.setFont(Fonts.largeFont);
                    g.setColor(-16777216);
                    drawTextCenter(g, lines[0], this.scaleLabelX + (rightToLeft ? Layout.cellWidth : 0),
                                   this.textY - fontHeightAlt / 2, 17);
                } else {
                    g.setFont(Fonts.boldFont);
                    g.setColor(-16777216);
                    int lineY = bottomBarY - this.panelHeight + Layout.cellWidth;
                    drawTextLeft(g, lines[0], this.scaleLabelX + (rightToLeft ? Layout.cellWidth / 2 : 0),
                                 lineY, 17);
                    lineY += lineHeight + Layout.cellWidth;
                    drawTextLeft(g, lines[1], this.scaleLabelX + (rightToLeft ? Layout.cellWidth / 2 : 0),
                                 lineY, 17);
                }
            } catch (Exception ignored) {
            }

        }
    }

    /**
     * Draws the divider after the distance column and the remaining distance inside it. A distance
     * of -1 leaves only the divider.
     */
    private void paintDistanceText(Graphics g) {
        g.setColor(0, 0, 85);
        g.drawLine(this.scaleTextWidth, bottomBarY - this.panelHeight, this.scaleTextWidth,
                   bottomBarY);
        g.drawLine(this.scaleTextWidth + 1, bottomBarY - this.panelHeight, this.scaleTextWidth + 1,
                   bottomBarY);
        if (app.tracker.distance == -1) {
            return;
        }

        Font font = Fonts.largeFont;
        int fontHeight = fontHeightAlt;
        g.setColor(-16777216);
        g.setFont(font);
        try {
            String text;
            // Under 1000 the value is shown as is with the metre unit. Below 100 km it gets one
            // truncated decimal, e.g. 12345 gives 12.3 and 1999 gives 1.9. From 100 km only whole
            // kilometres are shown, e.g. 123456 gives 123.
            if (app.tracker.distance < 1000) {
                text = new StringBuffer().append(app.tracker.distance).append(" ")
                    .append(Strings.text[Strings.METERS]).toString();
            } else {
                int kilometers = app.tracker.distance / 1000;
                int tenths = app.tracker.distance % 1000 / 100;
                if (kilometers < 100) {
                    text = new StringBuffer().append(kilometers).append(".").append(tenths).append(" ")
                        .append(Strings.text[Strings.KILOMETERS]).toString();
                } else {
                    text = new StringBuffer().append(kilometers).append(" ")
                        .append(Strings.text[Strings.KILOMETERS]).toString();
                }
            }

            String[] lines;
            // As with the road name, leading characters are dropped one at a time until the text
            // wraps into at most two lines of the column width.
            for (; (lines = wrapTextPaged(text, this.scaleTextWidth, 0, font, 2)).length
                 > 2; text = text.substring(1)) {
            }

            if (lines.length == 1) {
                g.setFont(font);
                g.setColor(-16777216);
                // The single line is centred in the distance column at the same vertical middle as
                // the road name.
                drawTextCenter(g, lines[0], this.lowerTextX + (rightToLeft ? Layout.cellWidth : 0),
                               this.textY - (fontHeight + 1) / 2, 17);
                return;
            }

            g.setFont(font);
            g.setColor(-16777216);
            int firstY = bottomBarY - this.panelHeight + (Layout.cellWidth + 1) / 2;
            drawTextLeft(g, lines[0], this.lowerTextX + (rightToLeft ? Layout.cellWidth / 2 : 0),
                         firstY, 17);
            int secondY = firstY + fontHeight + (Layout.cellWidth + 1) / 2;
            drawTextLeft(g, lines[1], this.lowerTextX + (rightToLeft ? Layout.cellWidth / 2 : 0),
                         secondY, 17);
        } catch (Exception ignored) {
        }
    }

    /**
     * Fills the bottom panel with the strip and shows one fixed string, trimmed from the front
     * until it fits two lines of the full panel width. One line is centred in the large font; two
     * lines use the bold font around panelCenterY.
     */
    private void drawProgressBar(Graphics g) {
        String[] lines;
        for (String text = Strings.text[Strings.UNIT_KM]; (lines = wrapTextPaged(text, panelWidth, 0, Fonts.largeFont, 2)).length
             > 2; text = text.substring(1)) {
        }

        AngleIcons.paintStrip(g, 0, bottomBarY - this.panelHeight, panelWidth,
                              this.panelSize);
        if (lines.length == 1) {
            g.setFont(Fonts.largeFont);
            g.setColor(-16777216);
            drawTextCenter(g, lines[0], this.panelCenterX, this.panelCenterY - fontHeightAlt / 2, 17);
        } else {
            g.setFont(Fonts.boldFont);
            g.setColor(-16777216);
            drawTextLeft(g, lines[0], this.panelCenterX, this.panelCenterY - lineHeight, 17);
            drawTextLeft(g, lines[1], this.panelCenterX, this.panelCenterY + Layout.cellWidth, 17);
        }

    }

    /**
     * Ignores which item was chosen and only sets debugFlag.
     */
    public final void onMenuSelect(int item) {
        debugFlag = true;
    }

    final void onInit() {}
}
