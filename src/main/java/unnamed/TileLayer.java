package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Lays out, draws and requests the map tiles of a MapView, and draws the route.
 */
public final class TileLayer {

    public Vector copyrightTexts;
    private final MapController controller;

    private final MapView owner;

    /**
     * Whether or not this is an overlay layer
     */
    private final boolean routeOverlay;
    /**
     * Scratch point used for layout and drawing
     */
    private GeoPoint tempCenter;
    /**
     * Screen position of the first tile drawn; other tiles are aligned to it.
     */
    private long anchorX;

    private long anchorY;
    /**
     * Current view width and height
     */
    private int viewWidth;
    /**
     * Current view width and height
     */
    private int viewHeight;
    private int width;
    private int height;
    private long scaledWidth;
    private long scaledHeight;
    private int tileWidth;
    private int tileHeight;
    /**
     * Current zoom value
     */
    private int zoomValue;
    /**
     * Current zoom mode
     */
    public int zoomMode;
    /**
     * Scale
     */
    private float scale;
    /**
     * Rounding half value
     */
    private int roundingHalf;
    private int tileStepX;
    private int tileStepY;
    /**
     * Half width of view, in map units.
     */
    private int halfViewX;
    private int halfViewY;
    /**
     * Previous zoom value, kept for when switching to and from zoom mode 0.
     */
    private int savedZoom;
    /**
     * Rectangle describing the current view.
     */
    public long viewMinX;
    /**
     * Rectangle describing the current view.
     */
    public long viewMaxX;
    /**
     * Rectangle describing the current view.
     */
    public long viewMinY;
    /**
     * Rectangle describing the current view.
     */
    public long viewMaxY;
    /**
     * Theme
     */
    public boolean isOrangeTheme;
    /**
     * Bounds for the Orange theme.
     */
    public int boundMinX;
    /**
     * Bounds for the Orange theme.
     */
    public int boundMaxX;
    /**
     * Bounds for the Orange theme.
     */
    public int boundMinY;
    /**
     * Bounds for the Orange theme.
     */
    public int boundMaxY;
    /**
     * Bounding box for the tiles.
     */
    public int bboxMinX;
    /**
     * Bounding box for the tiles.
     */
    public int bboxMaxX;
    /**
     * Bounding box for the tiles.
     */
    public int bboxMaxY;
    /**
     * Bounding box for the tiles.
     */
    public int bboxMinY;

    /**
     * Instantiates a new tile helper.
     *
     * @param owner       view to work with
     * @param aController controller of the view
     * @param viewWidth   view width
     * @param viewHeight  view height
     */
    public TileLayer(MapView owner, MapController aController, int viewWidth, int viewHeight) {
        this.owner = owner;
        copyrightTexts = new Vector();
        // Starting at -1 makes sure the first applyZoom never takes its no-change shortcut.
        zoomValue = -1;
        zoomMode = -1;
        scale = 0;
        savedZoom = 100000;
        isOrangeTheme = Settings.getTheme().equalsIgnoreCase("Orange");
        // These bounds are used only by clampToBounds, and only with the Orange theme.
        boundMinX = 0;
        boundMaxX = 400000;
        boundMinY = 700000;
        boundMaxY = 1650000;

        this.controller = aController;
        // routeOverlay is fixed at false here, so the RQRO requests below are not sent.
        this.routeOverlay = false;
        init(viewWidth, viewHeight);
    }

    /**
     * Inits the storage.
     *
     * @param viewWidth  view width
     * @param viewHeight view height
     */
    private void init(int viewWidth, int viewHeight) {
        // One ViewState is created per slot. Later code relies on no slot ever being null.
        owner.tiles = new ViewState[owner.getTileBufferSize()];
        for (int i = 0; i < owner.getTileBufferSize(); i++) {
            owner.tiles[i] = new ViewState();
        }
        owner.setViewCenter(owner, new GeoPoint(controller.getDefaultPoint()));
        owner.setPendingMove(owner, false);
        tempCenter = new GeoPoint();
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        int zoom;
        // A stored rank of 0 or less falls back to 100000.
        if ((zoom = controller.gameSettings.rank) <= 0) {
            zoom = 100000;
        }
        savedZoom = zoom;
        // The start uses mode 0 and no explicit scale, so computeScale derives the scale from the
        // zoom value.
        applyZoomDefault(zoom, 0, 0.0d);
    }

    /**
     * Configures when the canvas size changes or a new zoom mode is selected.
     *
     * @param width  The view width
     * @param height The view height
     * @param mode   Zoom mode
     */
    private void configure(int width, int height, int mode) {
        this.width = width;
        this.height = height;

        // m1, the smaller screen side, sizes the square rotated area in modes 2 to 4.
        int m1 = Math.min(width, height);
        // Tiles are cleared only when the mode changes. A resize alone keeps them.
        if (owner.getZoomMode(owner) != mode) {
            clearTiles();
            owner.setZoomMode(owner, mode);
        }
        // Every mode except 0 draws through an offscreen buffer.
        owner.setOffscreenEnabled(owner, owner.getZoomMode(owner) != 0);

        switch (owner.getZoomMode(owner)) {
            case 0: {
                owner.rotatedWidth = owner.bufferWidth = width;
                owner.rotatedHeight = owner.bufferHeight = height;
                break;
            }
            // The side m1 times 0.707 is half the diagonal of the m1 square, so the buffer holds
            // that square at any angle. For m1 = 176 the buffer is 4 + 2 * 124 = 252.
            case 2: {
                // buffer size needs to be able to hold rotated image!
                owner.bufferWidth = owner.bufferHeight = 4 + (2 * (int) (m1 * 0.707106781));
                owner.rotatedHeight = owner.rotatedWidth = m1;
                owner.drawOffsetY = 0;
                owner.drawOffsetX = (width - owner.rotatedWidth) / 2;
                break;
            }
            // Mode 3 keeps a screen-sized buffer. Rotated samples that fall outside it are filled
            // in drawRotatedBlocks.
            case 3: {
                owner.rotatedHeight = owner.rotatedWidth = m1;
                owner.bufferWidth = width;
                owner.bufferHeight = height;
                owner.drawOffsetY = 0;
                owner.drawOffsetX = (width - owner.rotatedWidth) / 2;
                break;
            }
            case 4:
                owner.bufferWidth = width;
                owner.bufferHeight = height;
                // The rotated square is 80% of the smaller side. The same horizontal offset is
                // used for both axes.
                owner.rotatedWidth = owner.rotatedHeight = (m1 * 8 / 10);
                owner.drawOffsetY = owner.drawOffsetX = (width - owner.rotatedWidth) / 2;
                break;
            // The buffer side is twice the half-diagonal of the screen, plus 4. For 240x320 the
            // half-diagonal is 200, so the buffer is 404.
            case 1: {
                // buffer size needs to be able to hold rotated image!
                // calculate max sized square
                // with corners exactly touching
                double side = Math.sqrt(width * width / 4 + height * height / 4);
                // account for rounding problems
                owner.bufferWidth = owner.bufferHeight = 4 + (2 * (int) side);
                owner.rotatedWidth = width;
                owner.rotatedHeight = height;
                owner.drawOffsetX = 0;
                owner.drawOffsetY = 0;
                break;
            }
        }
        // This centres the rotated area inside the buffer, which the rotation code relies on.
        owner.bufferOffsetX = (owner.bufferWidth - owner.rotatedWidth) / 2;
        owner.bufferOffsetY = (owner.bufferHeight - owner.rotatedHeight) / 2;
        owner.centerX = owner.bufferWidth / 2;
        owner.centerY = owner.bufferHeight / 2;

        owner.halfRotatedWidth = owner.rotatedWidth / 2;
        owner.halfRotatedHeight = owner.rotatedHeight / 2;

        // The pixel arrays and rotated image may no longer match the new sizes. They are allocated
        // again on the next rotated draw.
        owner.setRotatedPixels(owner, null);
        owner.setMapPixels(owner, null);
        owner.rotatedImage = null;
        if (owner.getZoomMode(owner) != 0) {
            owner.mapImage = Image.createImage(owner.bufferWidth, owner.bufferHeight);
            owner.offscreenGraphics = owner.mapImage.getGraphics();
        }
        // Tiles are laid out over the whole buffer, including the parts that only show when
        // rotated.
        viewWidth = owner.bufferWidth;
        viewHeight = owner.bufferHeight;
        computeSizes();
    }

    /**
     * Computes info from the other calc data.
     */
    private void computeSizes() {
        // A tile is about 21% of the view. Its step in map units is forced even, so that half a
        // step (the tile centre in placeTile) is exact, and the pixel size is then derived from
        // the rounded step. For a width of 240 at scale 2.5, the step is 124 and the tile is 50
        // pixels.
        tileWidth = (21 * viewWidth) / 100;
        tileHeight = (21 * viewHeight) / 100;
        // compute step sizes; they need to be even
        tileStepX = (int) (tileWidth * scale);
        // snapToGrid divides by these steps, so tileWidth times scale must be at least 2.
        tileStepX /= 2;
        tileStepX *= 2; // make it even
        tileWidth = (int) ((tileStepX / scale) + 0.5);
        tileStepY = (int) (tileHeight * scale);
        tileStepY /= 2;
        tileStepY *= 2; // make it even
        tileHeight = (int) ((tileStepY / scale) + 0.5);
        // These are half the view in map units. They are used for the view rectangle and for
        // clampToBounds.
        halfViewX = (int) ((viewWidth * scale) / 2 + 0.5);
        halfViewY = (int) ((viewHeight * scale) / 2 + 0.5);
        scaledWidth = (long) (viewWidth * scale + 0.5);
        scaledHeight = (long) (viewHeight * scale + 0.5);
    }

    /**
     * Finds the first available square.
     */
    private int findFreeTile() {
        // An unselected slot is used first.
        int freeIndex = -1;
        // first find if there are any free tiles
        for (int i = 0; i < owner.getTileBufferSize(); i++) {
            if (!owner.tiles[i].selected) {
                freeIndex = i;
                break;
            }
        }
        // If all slots are taken, the oldest tile that is disabled and lies wholly outside the
        // view is evicted. If there is none, slot 0 is reset.
        if (freeIndex == -1) {
            freeIndex = 0;
            // want lowest ts, but not if it is currently enabled.
            long ts = System.currentTimeMillis() + 10;
            // The limit starts slightly in the future, so any tile stamped by drawTile can
            // qualify.
            for (int i = 0; i < owner.getTileBufferSize(); i++) {
                if (!owner.tiles[i].enabled && // not an enabled square
                        ((owner.tiles[i].rightCell.lon + owner.tiles[i].position < viewMinX) // past west
                        || (owner.tiles[i].rightCell.lon > viewMaxX) // past east
                        || ((owner.tiles[i].rightCell.lat - owner.tiles[i].pageSize) > viewMaxY) // past north
                        || (owner.tiles[i].rightCell.lat < viewMinY) // past south
                        ) && owner.tiles[i].timestamp < ts) {
                    ts = owner.tiles[i].timestamp;
                    freeIndex = i;
                }
            }
            (owner.tiles[freeIndex]).reset();
        }
        return freeIndex;
    }

    /**
     * Snaps the given point to the tile grid.
     */
    private void snapToGrid(GeoPoint initialPoint, GeoPoint pos) {
        // Integer division truncates toward zero, so negative values are moved one step further
        // down.
        pos.lon = (int) ((((long) initialPoint.lon) / tileStepX) * tileStepX);
        if (initialPoint.lon < 0) {
            pos.lon = pos.lon - tileStepX;
        }
        // lat is the north edge of the cell. For 130 with a step of 40 it is 160.
        pos.lat = (int) ((((long) initialPoint.lat) / tileStepY) * tileStepY + tileStepY);
        if (initialPoint.lat < 0) {
            pos.lat = pos.lat - tileStepY;
        }
        pos.setNorth(initialPoint.isNorth());
    }

    /**
     * Find a suitable tile to add/update
     *
     * @param pos   The grid position of the tile
     * @param rank  order of the tile in the layout; 0 keeps it at index 0
     * @param distf Distance to centre of view.
     */
    private void placeTile(GeoPoint pos, int rank, int distf) {
        boolean fresh = false;
        int i = -1;
        // A selected tile already at this grid position is reused instead of being placed twice.
        for (int idx = 0; idx < owner.getTileBufferSize(); idx++) {
            if (owner.tiles[idx].selected && owner.tiles[idx].rightCell.equals(pos)) {
                // found existing one
                i = idx;
                break;
            }
        }
        if (i == -1) {
            // need a new one
            i = findFreeTile();
            fresh = true;
        }
        // drawTile aligns every tile to slot 0, so the first tile placed (rank 0) is swapped into
        // slot 0 by value.
        if (rank == 0 && i != 0) {
            // want to maintain the central tile at index 0
            ViewState temp = new ViewState();
            temp.copyFrom(owner.tiles[0]);
            owner.tiles[0].copyFrom(owner.tiles[i]);
            owner.tiles[i].copyFrom(temp);
            i = 0;
        }
        if (fresh) {
            ViewState tli = owner.tiles[i];
            tli.rightCell.set(pos);
            tli.leftCell.set(pos);
            // leftCell is the tile's centre, half a step east and south of its north-west corner.
            // handleEvent matches replies on it.
            tli.leftCell.lon = tli.leftCell.lon + (tileStepX / 2);
            tli.leftCell.lat = tli.leftCell.lat - (tileStepY / 2);
            tli.cityId = zoomValue;
            tli.zoomMode = zoomMode;
            tli.scale = scale;
            tli.maxWidth = tileWidth;
            tli.offset = tileHeight;
            tli.position = tileStepX;
            tli.pageSize = tileStepY;
            tli.selected = true;
            // New tiles start with a timestamp of 0, so they are the oldest candidates for
            // eviction until they are drawn.
            tli.flags = 0;
            tli.timestamp = 0;
        }
        // Reused tiles are enabled again, because fillVisibleTiles disabled all of them.
        owner.tiles[i].enabled = true;
        owner.tiles[i].percent = distf;
        updateBounds(i);
    }

    /**
     * Moves the view center by the offset between the tile's position and its backup location.
     */
    private void recenterOn(ViewState tile) {
        // The view keeps its offset from the tile while moving into the tile's backup zone and
        // position.
        int dx = owner.getViewCenter(owner).lon - tile.rightCell.lon;
        int dy = owner.getViewCenter(owner).lat - tile.rightCell.lat;
        owner.getViewCenter(owner).setZone(tile.backup.getZone());
        owner.getViewCenter(owner).lon = tile.backup.lon + dx;
        owner.getViewCenter(owner).lat = tile.backup.lat + dy;
    }

    /**
     * Fills the tile square layout to fill the view. Nothing is deleted, just re-used.
     */
    private boolean fillVisibleTiles() {
        int m = 1;
        int i = 1;
        int tilesAdded = 0;
        // Only while this rectangle stays inside the placed tiles is the layout skipped.
        viewMinX = owner.getViewCenter(owner).lon - halfViewX;
        viewMaxX = owner.getViewCenter(owner).lon + halfViewX;
        viewMinY = owner.getViewCenter(owner).lat - halfViewY;
        viewMaxY = owner.getViewCenter(owner).lat + halfViewY;
        if (isSpecialZoom()) {
            // wrap the view around when it lies wholly beyond +-180 degrees
            if (viewMinX < -180000000 && viewMaxX < -180000000) {
                // Units are millionths of a degree. The view is shifted by 360 degrees only when
                // it lies wholly past one side.
                owner.getViewCenter(owner).lon = owner.getViewCenter(owner).lon + 360000000;
                viewMinX = viewMinX + 360000000;
                viewMaxX = viewMaxX + 360000000;
            } else if (viewMinX > 180000000 && viewMaxX > 180000000) {
                owner.getViewCenter(owner).lon = owner.getViewCenter(owner).lon - 360000000;
                viewMinX = viewMinX - 360000000;
                viewMaxX = viewMaxX - 360000000;
            }
        }
        if (isInsideBounds()) return true;
        // Clearing the box and disabling all tiles makes placeTile enable exactly the tiles of
        // this layout.
        clearBounds();
        for (int idx = 0; idx < owner.tiles.length; idx++)
            owner.tiles[idx].enabled = false;

        GeoPoint pos = new GeoPoint();
        int count = 0;
        tempCenter.set(owner.getViewCenter(owner));
        pos.set(owner.getViewCenter(owner));

        // Columns run west to east and rows north to south, one step at a time. The last column
        // and row are clamped to the view edge, so the edges are covered and the loops stop on
        // equality.
        tempCenter.lon = (int) viewMinX;
        while (tempCenter.lon <= viewMaxX) {
            tempCenter.lat = (int) viewMaxY;
            while (tempCenter.lat >= viewMinY) {
                snapToGrid(tempCenter, pos);
                applyHemisphere(pos);
                // The weight is smallest near grid position 3.5. At m = i = 1 it is 25, and at m =
                // i = 3 it is 1.
                placeTile(pos, count, (int) (2d * ((m - 3.5) * (m - 3.5) + (i - 3.5) * (i - 3.5))));
                count++;
                if (tempCenter.lat == viewMinY) {
                    break;
                }
                tempCenter.lat = tempCenter.lat - tileStepY;
                if (tempCenter.lat < viewMinY) {
                    tempCenter.lat = (int) viewMinY;
                }
                i++;
            }
            if (tempCenter.lon == viewMaxX) {
                return true;
            }
            tempCenter.lon = tempCenter.lon + tileStepX;
            if (tempCenter.lon > viewMaxX) {
                tempCenter.lon = (int) viewMaxX;
            }
            m++;
            i = 1;
        }
        return true;
    }

    /**
     * Updates the bounding box of the placed tiles
     */
    private void updateBounds(int idx) {
        int x = (int) owner.tiles[idx].rightCell.lon;
        int y = (int) owner.tiles[idx].rightCell.lat;
        int w = owner.tiles[idx].position;
        int h = owner.tiles[idx].pageSize;

        // Zero marks an empty box, so a real edge at 0 is treated as unset.
        if (bboxMinX == 0 || x < bboxMinX) bboxMinX = x;
        if (x + w > bboxMaxX) bboxMaxX = x + w;
        if (y > bboxMaxY) bboxMaxY = y;
        if (bboxMinY == 0 || y - h < bboxMinY) bboxMinY = y - h;
    }

    public final void resetPan() {
        owner.setPendingMove(owner, false);
        owner.panDeltaY = 0;
        owner.panDeltaX = 0;
    }

    /**
     * Are we still inside the bounding box of the placed tiles
     */
    private boolean isInsideBounds() {
        // An empty box never counts as inside.
        if (viewMinX < bboxMinX || bboxMinX == 0) return false;
        if (viewMaxX > bboxMaxX) return false;
        if (viewMaxY > bboxMaxY) return false;
        if (viewMinY < bboxMinY || bboxMinY == 0) return false;
        return true;
    }

    /**
     * Clear the bounding box
     */
    private void clearBounds() {
        bboxMinX = 0;
        bboxMaxX = 0;
        bboxMaxY = 0;
        bboxMinY = 0;
    }

    /**
     * Keeps the point within the bounds when the Orange theme is used
     */
    public final void clampToBounds(GeoPoint point) {
        // The whole view, centre plus or minus half the view, is kept inside the bounds. Any clamp
        // ends a pending pan, so it stops pushing against the edge.
        if (!isOrangeTheme) return;
        int x = point.lon, y = point.lat;
        if (x - halfViewX < boundMinX) {
            point.lon = boundMinX + halfViewX;
            resetPan();
        } else if (x + halfViewX > boundMaxX) {
            point.lon = boundMaxX - halfViewX;
            resetPan();
        }
        if (y + halfViewY > boundMaxY) {
            point.lat = boundMaxY - halfViewY;
            resetPan();
        } else if (y - halfViewY < boundMinY) {
            point.lat = boundMinY + halfViewY;
            resetPan();
        }
    }

    private void applyHemisphere(GeoPoint point) {
        // The hemisphere is set from the sign of lat only in the special zoom.
        if (!isSpecialZoom()) return;
        if (point.lat >= 0) point.setNorth(true);
        else point.setNorth(false);
    }

    /**
     * Clears all stored tile squares and frees up images.
     */
    private void clearTiles() {
        for (int i = 0; i < owner.getTileBufferSize(); i++) {
            if (owner.tiles[i].selected) {
                owner.tiles[i].reset();
            }
        }
        // Clearing the box forces the next fillVisibleTiles to lay out again.
        clearBounds();
        System.gc();
    }

    /**
     * Draws the square at given offset
     */
    private void drawTile(Graphics g, int xOff, int yOff, ViewState tile, int index) {
        Image im = null;
        // tempCenter becomes the north-west corner of the view in map units.
        tempCenter.set(owner.getViewCenter(owner));
        tempCenter.lon = (int) (tempCenter.lon - (scaledWidth / 2));
        tempCenter.lat = (int) (tempCenter.lat + (scaledHeight / 2));
        // Adding roundingHalf, about half the scale, away from zero rounds to the nearest pixel. y
        // is negated because screen y grows downward.
        long x = (long) (((long) (tile.rightCell.lon - tempCenter.lon) + ((tile.rightCell.lon - tempCenter.lon < 0) ? -roundingHalf : roundingHalf)) / scale);
        long y = -(long) (((long) (tile.rightCell.lat - tempCenter.lat) + ((tile.rightCell.lat - tempCenter.lat < 0) ? -roundingHalf : roundingHalf)) / scale);
        // Slot 0 is drawn first and sets the anchor. Other tiles snap to a whole number of tile
        // sizes from it, with 5 pixels of slack so that rounding leaves no gaps. With anchor 10,
        // width 50 and x 58, x becomes 60.
        if (index == 0) {
            anchorX = x;
            anchorY = y;
        } else {
            // align to a whole number of tiles from the first one
            long xc = x - anchorX + 5;
            x = anchorX + (tile.maxWidth * (xc / tile.maxWidth));
            long yc = y - anchorY + 5;
            y = anchorY + (tile.offset * (yc / tile.offset));
        }
        if (tile.data == null && tile.icon == null) {
            // have failed or nothing downloaded yet
            drawBox(g, (int) x + xOff, (int) y + yOff, tile.maxWidth, tile.offset, tile.lines, true);
        } else {
            // The data is decoded on first draw and then dropped, keeping only the image. If
            // decoding fails, the data is dropped and the placeholder box is drawn instead.
            if (tile.icon == null) {
                try {
                    im = Image.createImage(tile.data, 0, tile.data.length);
                } catch (Exception e) {
                    e.printStackTrace();
                    tile.data = null;
                }
            }
            if (im != null) {
                tile.icon = im;
                tile.data = null;
            }
            if (tile.icon != null) {
                g.drawImage(tile.icon, (int) x + xOff, (int) y + yOff, Graphics.TOP | Graphics.LEFT);
            } else {
                drawBox(g, (int) x + xOff, (int) y + yOff, tile.maxWidth, tile.offset, tile.lines, true);
            }
        }
        // This stamp is what findFreeTile uses to pick the oldest tile.
        tile.timestamp = System.currentTimeMillis();
    }

    /**
     * Draws a box, optionally filled, with optional lines of text
     */
    private static void drawBox(Graphics g, int x, int y, int wd, int ht, String[] text, boolean bdr) {
        if (bdr) {
            g.setColor(ThemeManager.defaultColor);
            g.fillRect(x, y, wd, ht);
        }
        // The outline is drawn even when the box is not filled. The text lines are centred both
        // ways.
        g.setColor(0x71bc);
        g.drawRect(x, y, wd, ht);
        if (text != null) {
            TextStyle ts = ThemeManager.getStyle("small_font");
            int ypos = y + ((ht / 2)) - (text.length * (ts.getLineHeight() + 1) / 2);
            for (int i = 0; i < text.length; i++) {
                g.setFont(ts.getFont());
                TextUtils.drawText(g, text[i], x + ((wd / 2)) - (ts.getFont().stringWidth(text[i]) / 2), ypos, 0, ts);
                ypos += ts.getLineHeight() + 2;
            }
        }
    }

    /**
     * Paints the route using every 25th point.
     *
     * @param g
     * @param xOff
     * @param yOff
     * @param lineWidth
     */
    public final void drawRoute(Graphics g, int xOff, int yOff, int lineWidth) {
        // Only every 25th point is joined, so the last point is skipped unless its index is a
        // multiple of 25. Zones are not checked here.
        if (controller.screenData == null || controller.screenData.menuItems == null) return;
        GeoPoint[] path = controller.screenData.menuItems;
        int pts = path.length;
        if (pts < 2 || path == null) return;

        long currentX = owner.getViewCenter(owner).lon;
        long currentY = owner.getViewCenter(owner).lat;

        // Iterate the array and draw all the points by drawing the lines between them.
        int prevX = 0;
        int prevY = 0;
        int x;
        int y;
        int px = 0;
        int py = 0;
        int increment = 25;
        g.setColor(0x00ffff);
        for (int i = 0; i < pts; i += increment) {
            if (i >= pts) return;
            if (i == 0) {
                // Positions are relative to the view centre and placed at the buffer centre, so
                // the route lands in buffer coordinates.
                px = (int) (((path[i]).lon - currentX) / scale);
                prevX = xOff + (owner.centerX) + px;
                py = (int) (((path[i]).lat - currentY) / scale);
                prevY = yOff + (owner.centerY) - py;
            } else {
                px = (int) ((path[i].lon - currentX) / this.scale);
                x = xOff + (owner.centerX) + px;
                py = (int) ((path[i].lat - currentY) / this.scale);
                y = yOff + (owner.centerY) - py;
                if (isLineVisible(prevX, prevY, x, y)) {
                    if (lineWidth > 1)
                        LineDrawer.drawArrowLine(g, lineWidth, prevX, prevY, x, y, 0x00ffff, 0x00ffff);
                    else
                        g.drawLine(x, y, prevX, prevY);
                }
                prevX = x;
                prevY = y;
            }
        }
    }

    /**
     * All points are used, but only the first run of points in the view centre's zone and
     * hemisphere. If no point matches, nothing is drawn.
     */
    public final void drawRouteSegments(Graphics g, int xOff, int yOff, int lineWidth) {
        if (controller.screenData == null || controller.screenData.menuItems == null) return;
        GeoPoint[] path = controller.screenData.menuItems;
        int pts = path.length;
        if (pts < 2)
            return;

        int currentX = owner.getViewCenter(owner).lon;
        int currentY = owner.getViewCenter(owner).lat;
        boolean currentNorth = owner.getViewCenter(owner).isNorth();
        byte currentZone = owner.getViewCenter(owner).getZone();

        // Iterate the array and draw all the points by drawing the lines between them.
        int px = 0;
        int py = 0;
        int x = 0;
        int y = 0;
        int prevX = 0;
        int prevY = 0;
        boolean lock = false;
        g.setColor(0x00ffff);
        int i = 0;
        // Points in other zones at the start are skipped.
        while (i < pts) { // seek the first point in the current zone
            if (currentNorth != path[i].isNorth() || currentZone != path[i].getZone()) {
                i++;
                continue;
            }
            px = (int) ((path[i].lon - currentX) / this.scale);
            prevX = xOff + (owner.centerX) + px;
            py = (int) ((path[i].lat - currentY) / this.scale);
            prevY = yOff + (owner.centerY) - py;
            break;
        }
        // draw until the route leaves the current zone
        for (i++; i < pts && !lock; i++) {
            // Drawing stops at the first point outside the zone, even if the route comes back
            // later.
            if (currentNorth == path[i].isNorth() && currentZone == path[i].getZone()) {
                px = (int) ((path[i].lon - currentX) / this.scale);
                x = xOff + (owner.centerX) + px;
                py = (int) ((path[i].lat - currentY) / this.scale);
                y = yOff + (owner.centerY) - py;
                if (isLineVisible(prevX, prevY, x, y)) {
                    if (lineWidth > 1)
                        LineDrawer.drawArrowLine(g, lineWidth, prevX, prevY, x, y, 0x00ffff, 0x00ffff);
                    else
                        g.drawLine(x, y, prevX, prevY);
                }
                prevX = x;
                prevY = y;
            } else {
                lock = true;
            }
        }
    }

    /**
     * Checks only whether line ends are in the screen region.
     * So this would exclude lines passing through the display, but nobody would notice.
     */
    private boolean isLineVisible(int p_x1, int p_y1, int p_x2, int p_y2) {
        // The test area is three times the buffer, one buffer on each side. A 252-pixel buffer
        // gives -252 to 504.
        int y1 = -owner.bufferHeight;
        int x1 = -owner.bufferWidth;
        int y2 = 2 * owner.bufferHeight;
        int x2 = 2 * owner.bufferWidth;
        int r1 = 0;
        int r2 = 0;
        int r = 0;
        // west, east
        if (p_x1 < x1) r1 = 1;
        else if (p_x1 > x2) r1 = 2;
        if (p_y1 > y2) r1 |= 4;
        else if (p_y1 < y1) r1 |= 8;
        if (p_x2 < x1) r2 = 1;
        else if (p_x2 > x2) r2 = 2;
        if (p_y2 > y2) r2 |= 4;
        else if (p_y2 < y1) r2 |= 8;
        // These are outcodes. A line is dropped only when both ends lie beyond the same side.
        r = r1 & r2;
        return r == 0;
    }

    /**
     * Converts real coordinates to screen points.
     */
    public final int[] toScreenPosition(GeoPoint pos) {
        return toScreenPosition(pos, true);
    }

    /**
     * Converts real coordinates to screen points. If allowRotate is true, rotation will be applied if able.
     */
    private int[] toScreenPosition(GeoPoint position, boolean allowRotate) {
        int[] res = new int[2]; // to hold results
        long x, y;
        if (isSpecialZoom()) {
            // The passed point itself is converted, not a copy.
            GeoMath.toProjected(position);
            x = position.lon;
            y = position.lat;
        } else {
            if (owner.getViewCenter(owner).getZone() != position.getZone()) {
                // crossing zones - need a translation
                GeoPoint a = new GeoPoint(position);
                double[] e = GeoMath.utmToLatLon(a);
                long[] ret = new long[4];
                // A point from another zone is converted into the view centre's zone. ret holds
                // lon, lat, zone and a north flag equal to 1.
                GeoMath.latLonToUtm(e[1], e[0], ret, owner.getViewCenter(owner).getZone());
                a.lon = (int) ret[0];
                a.lat = (int) ret[1];
                a.setZone((byte) ret[2]);
                a.setNorth(ret[3] == 1);
                x = a.lon;
                y = a.lat;
            } else {
                x = position.lon;
                y = position.lat;
            }
        }
        double sx = ((x - owner.getViewCenter(owner).lon) / scale);
        double sy = ((y - owner.getViewCenter(owner).lat) / scale);
        // This uses the same rotation as the map, so markers stay on the rotated image.
        if (owner.isRotated() && allowRotate) {
            // If screen is rotated, simply apply same rotation
            double heading = Math.toRadians(owner.rotationAngle);
            double d_s = Math.sin(heading);
            double d_c = Math.cos(heading);
            double prevx = sx;
            double prevy = sy;

            sx = (prevx * d_c + prevy * d_s);
            sy = (-prevx * d_s + prevy * d_c);
        }
        // The result is centred on the view size, not the buffer. Adding 0.5 rounds to the nearest
        // pixel.
        res[0] = (int) ((width / 2.0) + sx + 0.5);
        res[1] = (int) ((height / 2.0) - sy + 0.5);
        return res;        // screen y is down, north is up
    }

    /**
     * Returns true if the special zoom is in use.
     */
    public static boolean isSpecialZoom() {
        if (MapView.zoomModeCurrent == 5) return true;
        return false;
    }

    /**
     * Queries the controller about the tiles and clears the copyright texts if it reports any.
     */
    private boolean pruneCopyrights() {
        int mode;
        // The mode passed to queryTiles depends only on whether an offscreen buffer is used.
        if (owner.getZoomMode(owner) != 0) mode = 6;
        else mode = 8;

        int cnt = controller.sendQueuedItems(owner.tiles, mode);
        if (cnt > 0) {
            copyrightTexts.removeAllElements();
        }

        return true;
    }

    /**
     * Zooms as requested.
     */
    private boolean applyZoomDefault(int newZoom, int newMode, double scale) {

        return applyZoom(newZoom, newMode, scale, false);
    }

    private boolean applyZoom(int newZoom, int newMode, double scale, boolean forceReloadRequest) {
        synchronized (owner.getLock(owner)) {
            // Nothing is done when zoom and mode are unchanged, unless a reload is forced or a
            // scale is given.
            if (!forceReloadRequest && zoomValue == newZoom && zoomMode == newMode && scale <= 0.0d) return true;
            clearTiles();

            controller.sendRequest("RQMA");
            if (routeOverlay) controller.sendRequest("RQRO");

            // Switching to mode 0 restores the saved zoom. Leaving mode 0 saves the current one.
            if (newMode == 0 && zoomMode != 0) {
                newZoom = savedZoom;
            } else if (zoomMode == 0 && newMode != 0) {
                savedZoom = zoomValue;
            }
            // The centre's projection changes only when the threshold is crossed. The check needs
            // the old zoomValue, so zoomValue must be assigned after it.
            if (newZoom >= MapView.zoomThreshold && zoomValue < MapView.zoomThreshold) {
                MapView.zoomModeCurrent = 5;
                GeoMath.toProjected(owner.getViewCenter(owner));
            } else if (newZoom < MapView.zoomThreshold && zoomValue >= MapView.zoomThreshold) {
                MapView.zoomModeCurrent = MapView.defaultZoomMode;
                GeoMath.toGeographic(owner.getViewCenter(owner));
            }

            zoomValue = newZoom;
            zoomMode = newMode;
            // The scale must be set before computeSizes, which derives every size from it.
            computeScale(scale);
            computeSizes();
            return true;
        }
    }

    /** default map settings */
    private void computeScale(double curZoom) {
        // The scale is stored in ten-thousandths. An explicit zoom of 3.0 gives an ms of 30000 and
        // a scale of 3.0.
        double ms;
        // In mode 2 without an explicit scale, the stored aerial scale is used, or 30000 when it
        // is not positive.
        if (zoomMode == 2) {
            if (curZoom == 0.0d) {
                ms = controller.gameSettings.ratioB;
                if (ms <= 0) ms = 30000.0d;
            } else {
                ms = curZoom * 10000.0d;
            }
        } else if (zoomMode == 3) {
            if (curZoom != 0.0d) {
                ms = curZoom * 10000.0d;
            } else {
                ms = controller.gameSettings.ratioC;
                // A stored hybrid scale of -1 means unset, so the scale is derived from the zoom
                // value.
                if (ms == -1) ms = 1.694914d * zoomValue;
            }
        } else if (zoomMode == 1) {
            // Mode 1 ignores the explicit scale and forces zoomValue to 50000.
            ms = controller.gameSettings.ratioA;
            zoomValue = 50000;
            if (ms == -1) ms = 80060;
        } else if (zoomValue >= MapView.zoomThreshold) {
            ms = 1.694914d * zoomValue * 8.982708287;
        } else {
            ms = 1.694914d * zoomValue;
        }
        applyScale(ms);
    }

    /** assign calculated scale to field */
    private void applyScale(double ms) {
        // roundingHalf is half the scale, truncated to whole units. For an ms of 25000 it is 1.
        roundingHalf = (int) ((ms + 1) / 2);
        roundingHalf /= 10000;
        scale = (float) (ms / 10000.0d);
    }

    /**
     * Lays out the tiles for the view and requests them from the controller
     */
    private void requestTiles() {
        // The layout and the request happen under the view lock, so drawing never sees a
        // half-filled layout.
        synchronized (owner.getLock(owner)) {
            if (this.fillVisibleTiles()) {
                controller.sendRequest("RQMA", owner.tiles);
                if (!owner.isPendingMove(owner))
                    pruneCopyrights();
            }
        }
    }

    /**
     * Handles tile event completion, including updating on the screen
     */
    public final boolean handleEvent(WaypointBatch event) {
        ViewState tiles[] = (ViewState[]) event.waypoints;
        NamedRange nr = event.callback;
        // first a little sanity check on the event
        if (tiles != null && tiles.length > 0) {
            // Only the first tile of the event is used. It is matched by being selected and by its
            // zoom mode and centre point.
            ViewState tli = tiles[0];
            int index = -1;
            synchronized (owner.getLock(owner)) {
                int i = 0;
                while (i < owner.getTileBufferSize()) {
                    if (!owner.tiles[i].selected || owner.tiles[i].zoomMode != tli.zoomMode || !owner.tiles[i].leftCell.equals(tli.leftCell)) {
                        i++;
                        continue;
                    }
                    index = i;
                    if (tli.text != null && !copyrightTexts.contains(tli.text)) {
                        copyrightTexts.addElement(tli.text);
                    }
                    break;
                }
                if (index >= 0 && index < owner.tiles.length) {
                    // A tile with a backup location moves the view and starts a new layout. False
                    // means this reply is not used.
                    if (tli.backup != null) {
                        // the tile came with a corrected location
                        recenterOn(tli);
                        controller.sendRequest("RQMA");
                        if (routeOverlay) controller.sendRequest("RQRO");
                        requestTiles();
                        return false;
                    }
                    // A reply at another scale changes the zoom to it and stores that scale, times
                    // 10000 as applyScale expects, in the settings for the mode.
                    if (owner.getMapType() != 0 && tli.scale != owner.tiles[index].scale) {
                        // the tile has another scale: zoom to it and store it in the settings
                        applyZoomDefault(savedZoom, owner.getMapType(), tli.scale);
                        GameSettings mp = controller.gameSettings;
                        switch (owner.getMapType()) {
                            case 1:
                                mp.ratioA = tli.scale * 10000;
                                break;
                            case 2:
                                mp.ratioB = tli.scale * 10000;
                                break;
                            case 3:
                                mp.ratioC = tli.scale * 10000;
                                break;
                        }
                        controller.sendRequest("RQMA");
                        requestTiles();
                        return false;
                    }
                    // Only the data is moved onto the stored tile. The type changes below apply to
                    // the event's own tile.
                    if (tli.data != null) {
                        owner.tiles[index].data = tli.data;
                        tli.lines = null;
                    } else {
                        tli.type = 0;
                    }
                    if (nr != null) {
                        tli.type = 0;
                    }
                } else if (nr != null) {
                    // tile not found: label the matching tiles as having no data
                    for (int j = 0; j < owner.tiles.length; j++) {
                        // A tile that was not found but has a range labels every tile with the
                        // same flags as having no data for its mode.
                        if (tli.flags == owner.tiles[j].flags) {
                            if (owner.tiles[j].zoomMode == 2)
                                owner.tiles[j].setText(LocaleStrings.getInstance().lookup("ENoDataAerial"));
                            else if (owner.tiles[j].zoomMode == 1)
                                owner.tiles[j].setText(LocaleStrings.getInstance().lookup("ENoDataRaster"));
                            else if (owner.tiles[j].zoomMode == 0)
                                owner.tiles[j].setText(LocaleStrings.getInstance().lookup("ENoDataVector"));
                            else if (owner.tiles[j].zoomMode == 3)
                                owner.tiles[j].setText(LocaleStrings.getInstance().lookup("ENoDataHybrid"));
                        }
                        // This runs for every tile, not only those with matching flags.
                        owner.tiles[j].type = 0;
                    }
                }
                return true;
            }
        }
        return true;
    }

    /**
     * These static wrappers are what MapView calls into.
     */
    public static void drawTile(TileLayer layer, Graphics g, int xOff, int yOff, ViewState tile, int index) {
        layer.drawTile(g, xOff, yOff, tile, index);
    }

    public static float getScale(TileLayer layer) {
        return layer.scale;
    }

    public static int getWidth(TileLayer layer) {
        return layer.width;
    }

    public static int getHeight(TileLayer layer) {
        return layer.height;
    }

    public static void refreshTiles(TileLayer layer) {
        layer.requestTiles();
    }

    public static void configure(TileLayer layer, int width, int height, int mode) {
        layer.configure(width, height, mode);
    }

    public static int getZoomValue(TileLayer layer) {
        return layer.zoomValue;
    }

    public static boolean applyZoom(TileLayer layer, int newZoom, int newMode, double scale, boolean forceReloadRequest) {
        return layer.applyZoom(newZoom, newMode, scale, forceReloadRequest);
    }

    public static void clearTiles(TileLayer layer) {
        layer.clearTiles();
    }

    public static boolean applyZoomDefault(TileLayer layer, int newZoom, int newMode, double scale) {
        return layer.applyZoomDefault(newZoom, newMode, scale);
    }
}
