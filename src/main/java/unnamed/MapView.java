package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Map view component. Draws the map tiles, the route and the markers, and deals with panning, zooming and rotation. */
public final class MapView {

    /** Zoom value at and above which the special zoom is used */
    public static int zoomThreshold;
    /** Current zoom projection; 5 while the special zoom is used */
    public static int zoomModeCurrent = 2;
    /** Zoom projection used below the zoom threshold */
    public static int defaultZoomMode = 2;
    /** Limit on number of squares */
    private final static short tileBufferSize = Settings.getLimit();
    /** Zoom bias */
    public static int zoomBias = 0;
    /** Zoom mode */
    public int zoomMode;
    /** Screen image */
    public Image mapImage;
    /** Rotated screen image */
    public Image rotatedImage;
    /** Buffer width */
    public int bufferWidth;
    /** Buffer height */
    public int bufferHeight;
    /** Rotated width */
    public int rotatedWidth;
    /** Rotated height */
    public int rotatedHeight;
    /** Offscreen graphics. */
    public Graphics offscreenGraphics = null;
    /** Holds pixels from the buffer */
    private int[] mapPixels = null;
    /** Holds pixels from the rotated image */
    private int[] rotatedPixels = null;
    /** Rotation angle */
    public double rotationAngle = 0;
    /** Rendering duration */
    public long renderDuration = 0;
    /** Index of marker with Text (i.e. has focus) */
    public int focusedIndex = 0;
    /** Last rendering time */
    public long lastRenderTime;
    /** Drawing offset x */
    public int drawOffsetX;
    /** Drawing offset y */
    public int drawOffsetY;
    /** Half of the rotated width */
    public int halfRotatedWidth;
    /** Half of the rotated height */
    public int halfRotatedHeight;
    /** Offset of the rotated area inside the buffer, x */
    public int bufferOffsetX;
    /** Offset of the rotated area inside the buffer, y */
    public int bufferOffsetY;
    /** Center of the buffer */
    public int centerX;
    public int centerY;
    /** Whether map is rotated */
    public boolean rotationActive = false;
    /** Whether to use offscreen image */
    private boolean offscreenEnabled = false;
    /** Collection of markers */
    public Vector markers;
    /** Whether the view follows the GPS location */
    public boolean trackingLocked;
    /** Object used as a lock */
    private final Object lock;
    /** View center */
    private GeoPoint viewCenter;
    /** Helper used to do some additional work with squares */
    private TileLayer helper;
    /** View panning mode */
    private boolean pendingMove = false;
    /** pan x */
    public int panDeltaX = 0;
    /** pan y */
    public int panDeltaY = 0;
    /** Collection of tiles squares */
    public ViewState[] tiles;
    /** Controller for this view */
    private MapController controller;
    /** rate for panimation */
    public int animDelay = 500;
    private boolean animDirect = false;

    private static Image northArrow = ImageRegistry.getInstance().getImage("onMap/nArrow.png");
    private static Image southArrow = ImageRegistry.getInstance().getImage("onMap/sArrow.png");
    /** highlighted point instance */
    private GeoPoint highlightPoint;

    /** Creates a new instance of MapView */
    public MapView(MapController cnlr) {
        // These fields are static, so building a view resets the zoom setup for every view. In
        // large mode the threshold is Integer.MAX_VALUE, so applyZoom enters the special zoom only
        // for a zoom of exactly that value.
        if (Settings.isBigScale() == 1) {
            zoomModeCurrent = 3;
            defaultZoomMode = 3;
            zoomBias = 100;
            zoomThreshold = Integer.MAX_VALUE;
        } else {
            zoomModeCurrent = 2;
            defaultZoomMode = 2;
            zoomBias = 0;
            zoomThreshold = 1000000;
        }
        markers = new Vector();
        // The lock must exist before the helper is built: the TileLayer constructor runs
        // applyZoom, which synchronizes on this lock.
        lock = new Object();
        this.controller = cnlr;
        // The TileLayer constructor also fills tiles and viewCenter, so nothing in this class may
        // use them before this line.
        helper = new TileLayer(this, controller, 100, 100); // initial view of 100,100 pixels
    }

    /** Adds a marker to the collection. */
    public final void addMarker(MapMarker m) {
        markers.addElement(m);
    }

    /** Clears all markers. */
    public final void clearMarkers() {
        markers.removeAllElements();
    }

    /** Draw the view in given graphics. */
    public final void paintAt(Graphics g, int offx, int offy) {
        long t = System.currentTimeMillis();
        // With an offscreen buffer, tiles and route go into mapImage and reach g only through
        // drawMap. Markers and the highlight are always drawn on g, so they are never rotated.
        Graphics target = g;
        if (offscreenEnabled) {
            target = offscreenGraphics;
        }
        synchronized (lock) {
            // draw tiles either to the off screen image or direct to the display
            for (int i = 0; i < tileBufferSize; i++) {
                // Only tiles laid out for the current view are drawn. Evictable tiles that are
                // still selected but disabled are skipped.
                if (tiles[i].selected && tiles[i].enabled)
                    helper.drawTile(helper, target, offx, offy, tiles[i], i);
            }
            // draw the route
            if (!helper.isSpecialZoom() && !(MainScreenManager.getInstance().settings.blockSize && helper.getScale(helper) > 50.0f))
                helper.drawRouteSegments(target, offx, offy, 5);
            else
                helper.drawRoute(target, offx, offy, 5);

            // drawMap must come after the tiles and route are in the buffer. The compass goes into
            // the buffer before rotation, so it turns with the map.
            if (offscreenEnabled) { // if using an off-screen image redrawMap
                if (isRotated())
                    drawCompass(target);

                drawMap(g, offx, offy);
            }

            MapMarker currentMarker = null;
            int s = markers.size();
            MapMarker m;
            // draw extras for all markers
            for (int i = 0; i < s; i++) {
                // Null entries are skipped. Every other entry must be a TaggedMarker, or the cast
                // throws.
                m = (MapMarker) markers.elementAt(i);
                if (m != null) {
                    // The focused marker is held back so that it is drawn last, on top of all the
                    // others.
                    if (((UIComponent) m).tag == this.focusedIndex) {
                        currentMarker = m;
                    } else {
                        m.drawExtras(g);
                    }
                }
            }
            // draw icons for all markers
            for (int i = 0; i < s; i++) {
                // Icons go in a second pass so that no other marker's extras cover them.
                m = (MapMarker) markers.elementAt(i);
                if ((m != null) && ((UIComponent) m).tag != this.focusedIndex) {
                    m.drawIcon(g);
                }
            }

            // The focused marker's extras and icon are drawn after every other marker.
            if (currentMarker != null) {
                currentMarker.drawExtras(g);
                currentMarker.drawIcon(g);
            }
            drawHighlight(g);
        }
    }

    private void drawMap(Graphics g, int offx, int offy) {
        long st = System.currentTimeMillis();
        if (isRotated()) {
            // Mode 1 rotates the whole buffer in one go. Modes 2 to 4 work in strips. Mode 0 never
            // gets here, because isRotated needs the offscreen buffer.
            switch (zoomMode) {
                case 1:
                    drawRotatedNearest(rotationAngle);
                    break;
                case 2:
                case 3:
                    drawRotatedBlocks(rotationAngle);
                    break;
                case 4:
                    drawRotatedBlocks(rotationAngle);
                    break;
            }
            lastRenderTime = System.currentTimeMillis();
            renderDuration = lastRenderTime - st;

            if (rotatedImage != null) {
                g.drawImage(rotatedImage, offx + drawOffsetX, offy + drawOffsetY, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // Without rotation the pixel arrays are not needed, so they are freed on every
            // unrotated draw.
            releaseBuffers();
            // The buffer can be larger than the view, so it is centred by a negative offset. For a
            // 252-pixel buffer and a 176-pixel view, xi is -38.
            int xi = -(mapImage.getWidth() - helper.getWidth(helper)) / 2;
            int yi = -(mapImage.getHeight() - helper.getHeight(helper)) / 2;
            g.drawImage(mapImage, offx + xi, offy + yi, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * This only acts when a pixel array exists, so repeated calls do not trigger System.gc each
     * time.
     */
    private void releaseBuffers() {
        if (mapPixels != null) {
            mapPixels = null;
            rotatedPixels = null;
            rotatedImage = null;
            renderDuration = 0;
            System.gc();
        }
    }

    /** Frees some resources used when drawing the map (which aren't needed for other operations). */
    public final void clearCache() {
        releaseBuffers();
    }

    /** Updates the view position; returns true if the view needs repainting. */
    public final boolean consumeRefresh() {
        GeoPoint newCenter;

        boolean ret = false;
        boolean available = false;
        // A pending pan takes priority over location tracking until stepPan ends it.
        if (pendingMove) {
            ret = stepPan();
        } else {
            animDelay = 500;
            newCenter = controller.createDefaultLocation();
            // While animating, the view follows controller.createDefaultLocation. animDirect
            // forces one move even when the position has not moved.
            if (trackingLocked) {
                if (controller.hasMoved() || animDirect) {
                    animDirect = false;
                    // When rotated, the angle is taken from the negated controller.getAzimuth()
                    // value before the centre is moved.
                    if (isRotated()) {
                        synchronized (lock) {
                            rotationAngle = -controller.getAzimuth();
                        }
                        applyRotatedMove(newCenter);
                    } else {
                        setCenter(newCenter);
                    }
                    ret = true;
                    pendingMove = false;
                }
            } else {
                // When not animating, the view does not move. The result is true only if the
                // location lies strictly inside the current view rectangle.
                if (((newCenter.lon > helper.viewMinX) && (newCenter.lon < helper.viewMaxX))
                        && ((newCenter.lat > helper.viewMinY) && (newCenter.lat < helper.viewMaxY))
                        && controller.hasMoved()) {
                    available = true;
                }
            }
        }
        // Tiles are laid out again only when the centre actually moved.
        if (ret) refreshTiles();
        if ((ret || available)) return true;
        return false;
    }

    /**
     * Each call moves the centre by what is left after taking off 40% of the pending delta, or at
     * least scale, and keeps that part pending. For a delta of 100 at scale 1, the steps are 60,
     * 24, 10, 4 and 1. A remainder of scale or less is dropped, and the pan then ends.
     */
    private boolean stepPan() {
        boolean repaint = false;
        int od = panDeltaX;
        int ds = panDeltaY;
        // The scale is rounded to whole map units and is the smallest step taken.
        int scale = (int) (getZoomScale() + 0.5);
        if (ds != 0) {
            int move = 0;
            if (ds > 0) {
                move = Math.max(scale, (40 * ds) / 100);
            } else {
                move = Math.min(-scale, (40 * ds) / 100);
            }
            if (Math.abs(ds) <= scale) {
                ds = 0;
            } else {
                ds -= move;
            }
            repaint = true;
        }
        if (od != 0) {
            int move = 0;
            if (od > 0) {
                move = Math.max(scale, (40 * od) / 100);
            } else {
                move = Math.min(-scale, (40 * od) / 100);
            }
            if (Math.abs(od) <= scale) {
                od = 0;
            } else {
                od -= move;
            }
            repaint = true;
        }
        int cdx = od;
        int cdy = ds;
        // A zero movement on both axes ends the pan through resetPan. The method still returns
        // true, so the view repaints once more.
        if (repaint && (cdx != 0 || cdy != 0)) {
            int dx, dy;
            // In the special zoom, deltas are divided by the same factor that computeScale applies
            // above zoomThreshold.
            if (helper.isSpecialZoom()) {
                dx = (int) (cdx / 8.982708287);
                dy = (int) (cdy / 8.982708287);
            } else {
                dx = cdx;
                dy = cdy;
            }
            // copyCenter and setCenter convert between geographic and projected form, so the delta
            // is applied in the units of copyCenter.
            GeoPoint newCenter = copyCenter();
            newCenter.lon = newCenter.lon + dx;
            newCenter.lat = newCenter.lat + dy;
            // What remains pending is the part not applied in this step.
            panDeltaY -= ds;
            panDeltaX -= od;
            setCenter(newCenter);
        } else {
            helper.resetPan();
            repaint = true;
        }
        return repaint;
    }

    /** update rotation of view */
    private void applyRotatedMove(GeoPoint newCenter) {
        double heading = Math.toRadians(rotationAngle);
        double d_s = Math.sin(heading);
        double d_c = Math.cos(heading);

        // The centre is pushed a sixth of the view height ahead along the heading, so the tracked
        // location sits below the centre. For a height of 180 this is 30 pixels times the scale.
        double keepHeight = helper.getHeight(helper) / 6;
        int su = (int) (keepHeight * helper.getScale(helper) * d_s);
        int sv = (int) (keepHeight * helper.getScale(helper) * d_c);

        if (helper.isSpecialZoom()) {
            su = (int) (su / 8.982708287);
            sv = (int) (sv / 8.982708287);
        }

        newCenter.lon = newCenter.lon - su;
        newCenter.lat = newCenter.lat + sv;

        setCenter(newCenter);
    }

    public final void refreshTiles() {
        helper.refreshTiles(helper);
    }

    /** Retrieves current map center as a GeoPoint. */
    public final GeoPoint copyCenter() {
        // Callers get a copy and may change it. In the special zoom the copy is converted back to
        // geographic form.
        GeoPoint c = new GeoPoint(viewCenter);
        if (helper.isSpecialZoom()) {
            GeoMath.toGeographic(c);
        }
        return c;
    }

    /** Centers map to given GeoPoint. */
    public final void setCenter(GeoPoint c) {
        // The passed point itself is converted and may be clamped. Callers must not reuse it
        // expecting the original values.
        if (helper.isSpecialZoom()) {
            GeoMath.toProjected(c);
        }
        synchronized (lock) {
            // check to see if we are allowed to go here!
            helper.clampToBounds(c);
            viewCenter.set(c);
        }
    }

    /** center map on a GeoPoint. */
    public final void moveTo(GeoPoint c) {
        // An unchanged centre skips the tile relayout.
        if (c.equals(viewCenter)) {
            return;
        }
        setCenter(c);
        refreshTiles();
    }

    /** Smoothly moves to given GeoPoint. */
    public final void animateTo(GeoPoint dest) {
        GeoPoint current = copyCenter();
        // Deltas are only taken between points in the same zone and hemisphere. Otherwise the view
        // jumps without animation.
        if ((current.isNorth() == dest.isNorth()) && (current.getZone() == dest.getZone())) {// if we are in the same zone
            panDeltaX = dest.lon - current.lon;
            panDeltaY = dest.lat - current.lat;
            animDelay = 100;
            pendingMove = true;
        } else {
            moveTo(dest);
        }
    }

    /** Sets zoom parameters. */
    public final void setZoom(int aWidth, int aHeight, int aMode, boolean force) {
        synchronized (lock) {
            // A change of view size or mode forces tiles to be reloaded, even if the caller passed
            // false.
            if ((helper.getWidth(helper) != aWidth) || (helper.getHeight(helper) != aHeight)) force = true;
            if (aMode != zoomMode) force = true;
            // configure updates zoomMode here. applyZoom then reuses the helper's own zoom value
            // and mode.
            helper.configure(helper, aWidth, aHeight, aMode);
            helper.applyZoom(helper, helper.getZoomValue(helper), helper.zoomMode, 0, force);
        }
        // This runs outside the lock. requestTiles takes the same lock itself.
        helper.refreshTiles(helper);
    }

    public final void reloadTiles() {
        helper.clearTiles(helper);
    }

    /** Pans in given direction by given number of pixels. Returns true if move could be done. */
    public final boolean pan(int direction, int pixels) {
        double sin = 0;
        double cos = 1;
        if (isRotated()) {
            double heading = Math.toRadians(rotationAngle);
            sin = Math.sin(heading);
            cos = Math.cos(heading);
        }

        int dx = 0;
        int dy = 0;

        // Screen pixels become map units. Ten pixels at scale 2.5 gives 25.
        dx = (int)(pixels * helper.getScale(helper));
        dy = (int)(pixels * helper.getScale(helper));

        // Direction codes are 1 up, 6 down, 2 left and 5 right. When rotated, the delta is turned
        // by the heading, so the pan follows the screen axes.
        switch (direction) {
            case 1: // up
                panDeltaY += (int) (dy * cos);
                panDeltaX -= (int) (dx * sin);
                break;
            case 6: // down
                panDeltaY -= (int) (dy * cos);
                panDeltaX += (int) (dx * sin);
                break;
            case 2: // left
                panDeltaY -= (int) (dy * sin);
                panDeltaX -= (int) (dx * cos);
                break;
            case 5: // right
                panDeltaY += (int) (dy * sin);
                panDeltaX += (int) (dx * cos);
                break;
            // An unknown direction changes nothing and returns false.
            default:
                return false;
        }
        animDelay = 100;
        pendingMove = true;
        return true;
    }

    /** Sets the desired zoom level for the main zoom modes. */
    public final boolean setZoomLevel(int newRank, int newModeDir) {
        releaseBuffers();
        // A negative mode is treated as mode 0. A rank of 0 or less keeps the current zoom value
        // and only changes the mode.
        if (newModeDir < 0) {
            newModeDir = 0;
        }
        // A positive rank is also stored in the settings.
        if (newRank > 0) {
            controller.gameSettings.rank = newRank;
            helper.applyZoomDefault(helper, newRank, newModeDir, 0);
        } else {
            helper.applyZoomDefault(helper, helper.getZoomValue(helper), newModeDir, 0);
        }
        helper.refreshTiles(helper);
        return true;
    }

    /** Handles the given tile event. */
    public final boolean handleEvent(WaypointBatch event) {
        return helper.handleEvent(event);
    }

    /** Switches following the GPS location on or off and resets the rotation. */
    public final void setVisible(boolean isAnimating) {
        trackingLocked = isAnimating;
        rotationAngle = 0;
        // This makes the next consumeRefresh move the view even if the controller is not
        // available.
        animDirect = true;
    }

    /** Converts real coordinates to screen points. */
    public final int[] toScreen(GeoPoint c) {
        return helper.toScreenPosition(c);
    }

    /** Returns the current map type (0 vector, 1 raster, 2 aerial, 3 hybrid). */
    public final int getMapType() {
        return helper.zoomMode;
    }

    /** Whether the map is currently rotated */
    public final boolean isRotated() {
        // Rotation needs both the flag and an offscreen buffer, so mode 0 is never rotated.
        if (offscreenEnabled && rotationActive)
            return true;
        else
            return false;
    }

    /*
     * Nearest-neighbour rotation of the whole buffer into the rotated image.
     */
    private void drawRotatedNearest(double degrees) {
        // The arrays are allocated once. configure sets them to null whenever the sizes may
        // change.
        if (rotatedPixels == null) {
            rotatedPixels = new int[rotatedWidth * rotatedHeight];
        }
        if (mapPixels == null) {
            mapPixels = new int[mapImage.getWidth() * mapImage.getHeight()];
        }
        if (mapImage != null) {
            mapImage.getRGB(mapPixels, 0, bufferWidth, 0, 0, bufferWidth, bufferHeight);
        }

        double theta = Math.toRadians(degrees);
        double d_c;
        double d_s;
        d_s = Math.sin(theta);
        d_c = Math.cos(theta);
        // 16.16 fixed point
        int one = 1 << 16;
        // The sine and cosine are stored in 16.16 fixed point, so the inner loop adds integers
        // only. A shift by 16 gives the whole pixel.
        int i_c = (int) (d_c * one);
        int i_s = (int) (d_s * one);
        int ni_s = (int) (-d_s * one);

        double dx;
        double dy;

        // dx and dy are the source position of the top-left corner of the rotated area. Adding 0.5
        // makes the later truncation round to the nearest pixel.
        dx = bufferOffsetX + halfRotatedWidth - (halfRotatedWidth * d_c) - (halfRotatedHeight * d_s) + 0.5;
        dy = bufferOffsetY + halfRotatedHeight - (-halfRotatedWidth * d_s) - (halfRotatedHeight * d_c) + 0.5;

        int dx_r = (int) (dx * one);
        int dy_r = (int) (dy * one);

        int x, y;

        // Each destination column steps the source by (sin, cos) per row, and each new column by
        // (cos, -sin).
        for (int x_src = 0; x_src < rotatedWidth; x_src++) {
            x = dx_r;
            y = dy_r;
            for (int y_src = 0; y_src < rotatedHeight; y_src++) {
                // Source indices are not range-checked here. The mode 1 buffer in configure is
                // sized so that the rotated area stays inside it at any angle.
                rotatedPixels[x_src + y_src * rotatedWidth] = mapPixels[(x >> 16) + ((y >> 16) * bufferWidth)];
                x = x + i_s;
                y = y + i_c;
            }
            dx_r = dx_r + i_c;
            dy_r = dy_r + ni_s;
        }

        try {
            rotatedImage = Image.createRGBImage(rotatedPixels, rotatedWidth, rotatedHeight, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /*
     * Rotation drawn in strips of 16 rows.
     */
    private void drawRotatedBlocks(double degrees) {
        double theta = Math.toRadians(degrees);

        // Only 16 rows are converted at a time. blockSize is 1024, so positions have 10 fractional
        // bits and are read with a shift by 10.
        final int block = 16;
        final int blockSize = 2 << 9;
        int row = 0;

        // The strip buffer holds rotatedWidth times 16 pixels.
        if (rotatedPixels == null) {
            rotatedPixels = new int[rotatedWidth * block];
        }
        if (mapPixels == null) {
            mapPixels = new int[mapImage.getWidth() * mapImage.getHeight()];
        }
        if (mapImage != null) {
            mapImage.getRGB(mapPixels, 0, bufferWidth, 0, 0, bufferWidth, bufferHeight);
        }
        // rotatedImage is created once and redrawn in place. configure clears it when the sizes
        // change.
        if (rotatedImage == null) {
            rotatedImage = Image.createImage(rotatedWidth, rotatedHeight);
        }

        Graphics g = rotatedImage.getGraphics();

        double d_c;
        double d_s;

        d_s = Math.sin(theta);
        d_c = Math.cos(theta);

        int i_c = (int) (d_c * blockSize);
        int i_s = (int) (d_s * blockSize);
        int ni_s = (int) (-d_s * blockSize);

        double dx = bufferOffsetX + halfRotatedWidth - (halfRotatedWidth * d_c) - (halfRotatedHeight * d_s);
        double dy = bufferOffsetY + halfRotatedHeight - (-halfRotatedWidth * d_s) - (halfRotatedHeight * d_c);

        int dx_r = (int) (dx * blockSize);
        int dy_r = (int) (dy * blockSize);

        int x, y;

        // Along a row the source steps by (cos, -sin). Each new row starts (sin, cos) further on.
        switch (zoomMode) {
            case 2:
                for (int y_src = 0; y_src < rotatedHeight; y_src++) {
                    x = dx_r;
                    y = dy_r;
                    for (int x_fill = 0; x_fill < rotatedWidth; x_fill++) {
                        // Mode 2 reads without range checks. Its buffer in configure is sized so
                        // that the rotated square stays inside at any angle.
                        rotatedPixels[x_fill + row * rotatedWidth] = mapPixels[(x >> 10) + ((y >> 10) * bufferWidth)];
                        x = x + i_c;
                        y = y + ni_s;
                    }
                    // A strip is flushed when it holds 16 rows or the last row is done. It is
                    // drawn at the strip's first row, y_src - row.
                    if (row != block - 1 && y_src + 1 != rotatedHeight) {
                        row++;
                    } else {
                        // The last strip may be shorter. Its unused rows lie below the bottom of
                        // rotatedImage.
                        g.drawImage(Image.createRGBImage(rotatedPixels, rotatedWidth, block, true), 0, y_src - row, Graphics.TOP | Graphics.LEFT);
                        row = 0;
                    }
                    dx_r = dx_r + i_s;
                    dy_r = dy_r + i_c;
                }
                break;
            case 3:
            case 4:
                for (int y_src = 0; y_src < rotatedHeight; y_src++) {
                    x = dx_r;
                    y = dy_r;
                    for (int x_fill = 0; x_fill < rotatedWidth; x_fill++) {
                        int dxx = x >> 10;
                        int dyy = y >> 10;
                        // In modes 3 and 4 the buffer is only screen-sized, so samples outside it
                        // are filled with the same colour as the tile box outline.
                        if (dxx >= 0 && dxx < bufferWidth && dyy >= 0 && dyy < bufferHeight) {
                            rotatedPixels[x_fill + row * rotatedWidth] = mapPixels[dxx + dyy * bufferWidth];
                        } else {
                            rotatedPixels[x_fill + row * rotatedWidth] = 0x71bc;
                        }
                        x = x + i_c;
                        y = y + ni_s;
                    }
                    if (row != block - 1 && y_src + 1 != rotatedHeight) {
                        row++;
                    } else {
                        g.drawImage(Image.createRGBImage(rotatedPixels, rotatedWidth, block, true), 0, y_src - row, Graphics.TOP | Graphics.LEFT);
                        row = 0;
                    }
                    dx_r = dx_r + i_s;
                    dy_r = dy_r + i_c;
                }
                break;
        }
    }

    /** Draws a compass on rotated map views. */
    private void drawCompass(Graphics g) {
        g.setColor(0x0000ff);
        // The ring diameter is the smaller rotated side. Drawing it twice, one pixel inset, gives
        // a 2-pixel line.
        int radius = Math.min(rotatedWidth, rotatedHeight);
        g.drawArc(bufferWidth / 2 - (radius / 2), bufferHeight / 2 - (radius / 2), radius, radius, 0, 360);
        g.drawArc(bufferWidth / 2 - (radius / 2) + 1, bufferHeight / 2 - (radius / 2) + 1, radius - 2, radius - 2, 0, 360);

        // The arrows sit on the top and bottom of the ring. A missing image just skips its arrow.
        if (northArrow != null)
            g.drawImage(northArrow, bufferWidth / 2 - northArrow.getWidth() / 2, bufferHeight / 2 - (radius / 2), Graphics.TOP | Graphics.LEFT);
        if (southArrow != null)
            g.drawImage(southArrow, bufferWidth / 2 - southArrow.getWidth() / 2, bufferHeight / 2 + (radius / 2) - southArrow.getHeight(), Graphics.TOP | Graphics.LEFT);
    }

    /** Returns current copyright text(s). */
    public final String getLocationText() {
        StringBuffer result = new StringBuffer();
        // With no texts the result is empty, and there is no © sign.
        if (helper.copyrightTexts != null && helper.copyrightTexts.size() > 0) {
            result.append('\u00A9');
            for (int i = 0; i < helper.copyrightTexts.size(); i++) {
                result.append(helper.copyrightTexts.elementAt(i));
                if (i < helper.copyrightTexts.size() - 1) {
                    result.append(", ");
                }
            }
        }
        // Every '^' becomes ',', including inside the texts. ["A^B", "C"] gives "©A,B, C".
        return result.toString().replace('^', ',');
    }

    /** Sets a point to highlight, or clears it when null. */
    public final void setHighlight(GeoPoint point) {
        if (point == null) {
            highlightPoint = null;
        } else {
            // The point is copied into a field owned by this view. Later changes to the caller's
            // point do not move the highlight.
            if (highlightPoint == null)
                highlightPoint = new GeoPoint(point);
            else
                highlightPoint.set(point);
        }
    }

    /** Draws the circles around the highlighted point. */
    private void drawHighlight(Graphics g) {
        if (highlightPoint == null) return;
        // toScreenPosition rotates the point with the map, so the circles stay on the highlighted
        // place.
        int[] point = helper.toScreenPosition(highlightPoint);
        int px = point[0];
        int py = point[1];
        g.setColor(0xed1b23);
        // Diameters of 10, 12 and 14 give a 3-pixel ring around the point.
        g.drawArc(px - 5, py - 5, 10, 10, 0, 360);
        g.drawArc(px - 6, py - 6, 12, 12, 0, 360);
        g.drawArc(px - 7, py - 7, 14, 14, 0, 360);

    }

    /** Resets the type of the first tile with the given id. Always returns null. */
    public final ViewState markTileStale(long id) {
        int i;
        int s = tiles.length;
        synchronized (lock) {
            // Only the first tile with this id is changed. Null slots are skipped.
            for (i = 0; i < s; i++) {
                if (tiles[i] != null && tiles[i].id == id) {
                    // we found the square with correct id
                    tiles[i].type = 0;
                    break;
                }
            }
        }
        return null;
    }

    /** Gives the focus to the marker last drawn nearest to the centre of the view. */
    public final void selectAtCenter() {
        int cx = helper.getWidth(helper) / 2;
        int cy = helper.getHeight(helper) / 2;
        long best = Long.MAX_VALUE;
        for (int i = 0; i < markers.size(); i++) {
            MapMarker m = (MapMarker) markers.elementAt(i);
            // Markers not drawn yet have no screen position and cannot be chosen.
            if (m != null && m.drawPosition != null) {
                long dx = m.drawPosition[0] - cx;
                long dy = m.drawPosition[1] - cy;
                if (dx * dx + dy * dy < best) {
                    best = dx * dx + dy * dy;
                    focusedIndex = ((UIComponent) m).tag;
                }
            }
        }
    }

    /** Returns current scale. */
    public final float getZoomScale() {
        return helper.getScale(helper);
    }

    /** Clears the copyright texts. */
    public final void clearPath() {
        helper.copyrightTexts.removeAllElements();
    }


    /**
     * These static accessors give TileLayer access to this view's private state.
     */
    public static ViewState[] setTiles(MapView view, ViewState[] value) {
        return view.tiles = value;
    }

    public static int getTileBufferSize() {
        return tileBufferSize;
    }

    public static ViewState[] getTiles(MapView view) {
        return view.tiles;
    }

    public static GeoPoint setViewCenter(MapView view, GeoPoint value) {
        return view.viewCenter = value;
    }

    public static boolean setPendingMove(MapView view, boolean value) {
        return view.pendingMove = value;
    }

    public static int getZoomMode(MapView view) {
        return view.zoomMode;
    }

    public static int setZoomMode(MapView view, int value) {
        return view.zoomMode = value;
    }

    public static boolean setOffscreenEnabled(MapView view, boolean value) {
        return view.offscreenEnabled = value;
    }

    public static TileLayer getHelper(MapView view) {
        return view.helper;
    }

    public static int[] setRotatedPixels(MapView view, int[] value) {
        return view.rotatedPixels = value;
    }


    public static int[] setMapPixels(MapView view, int[] value) {
        return view.mapPixels = value;
    }

    public static GeoPoint getViewCenter(MapView view) {
        return view.viewCenter;
    }

    public static Object getLock(MapView view) {
        return view.lock;
    }

    public static boolean isPendingMove(MapView view) {
        return view.pendingMove;
    }
}
