/*
 * Draws the current-position marker on the map at the screen point that the map view projects for
 * the model's default location. The constructor reads the arrow bitmap into arrowRgb once and
 * sizes a smaller square buffer. On each paint, rotateArrow resamples that buffer into
 * rotatedArrow when rotation is supported, the map itself is not rotated and the azimuth is
 * non-zero. Otherwise paintContent draws the unrotated bitmap on a rotated map, or a vector arrow
 * from drawPrimitiveArrow. With logging enabled, drawMarkers adds route debugging marks on top.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GpsArrowIcon extends BaseItem implements SoftKeyLabels
{
    private MapController mapModel;

    public int arrowWidth;
    public int arrowHeight;
    public Image arrowImage;
    /**
     * Source pixels, filled once in the constructor and read by every rotateArrow call.
     */
    public int[] arrowRgb = null;

    public Image rotatedArrow;
    /**
     * Output buffer of rotatedWidth × rotatedHeight pixels, overwritten on each rotation and
     * wrapped into rotatedArrow.
     */
    public int[] rotatedRgb = null;
    public int rotatedWidth;
    public int rotatedHeight;

    /**
     * Top-left of the rotated square inside the source image; at heading 0 the rotation samples
     * exactly the square starting here.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Half of the rotated square's size, used both as the rotation pivot and to centre the rotated
     * image on the position.
     */
    public int centerX;
    public int centerY;

    /**
     * Read once at construction; when false the bitmap is never rotated, and a moving position is
     * drawn as a vector arrow.
     */
    public boolean rotationEnabled = Settings.isTransparentRotationSupported();

    public GpsArrowIcon(int id)
    {
        super(id, "GpsIcon", false);

        this.mapModel = MainScreenManager.getInstance().settings;

        this.arrowImage = ImageRegistry.getInstance().getImage("onMap/arrow.png");
        this.arrowWidth = this.arrowImage.getWidth();
        this.arrowHeight = this.arrowImage.getHeight();

        // The largest square that stays inside the source image at any rotation.
        this.rotatedWidth = (int)((double)(this.arrowWidth - 2) * 0.707106781D);
        this.rotatedHeight = this.rotatedWidth;
        // For a 34-pixel-wide arrow: (34 − 2) × 0.7071 = 22.6, truncated to 22, so the centre is
        // 11 and the offset is (34 − 22) / 2 = 6.
        this.centerX = this.rotatedWidth / 2;
        this.centerY = this.rotatedHeight / 2;
        this.offsetX = (this.arrowWidth - this.rotatedWidth) / 2;
        this.offsetY = (this.arrowHeight - this.rotatedHeight) / 2;

        if (this.rotatedRgb == null)
        {
            this.rotatedRgb = new int[this.rotatedWidth * this.rotatedHeight];
        }

        if (this.arrowRgb == null)
        {
            this.arrowRgb = new int[this.arrowWidth * this.arrowHeight];
        }

        if (this.arrowRgb != null)
        {
            this.arrowImage.getRGB(this.arrowRgb, 0, this.arrowWidth, 0, 0, this.arrowWidth, this.arrowHeight);
        }
    }

    /**
     * Reports zero size and consumes no keys; paintContent ignores its layout box and places the
     * icon from the projected location instead.
     */
    public final int handleKey(int keyCode, int gameAction)
    {
        return 0;
    }

    public final int getContentWidth()
    {
        return 0;
    }

    public final int getContentHeight()
    {
        return 0;
    }

    public final void paintContent(int contentX, int contentY, int contentWidth, int contentHeight, Graphics gc)
    {
        Image arrowToUse;

        MapView mapView = this.mapModel.mapView;
        arrowToUse = this.arrowImage;
        boolean hasImage = this.arrowImage != null;
        boolean isMoving = false;

        GeoPoint location = this.mapModel.createDefaultLocation();
        int[] coords = mapView.toScreen(location);
        int centerX = coords[0];
        int centerY = coords[1];

        // Restricts drawing to the content area below contentTop across the full screen width.
        gc.setClip(0, ScreenLayout.contentTop, ScreenLayout.getScreenWidth(), ScreenLayout.getContentAreaHeight());

        double speed = 0.0D;
        // The getAzimuth result is used as the angle in degrees below; a value of 0 takes the
        // unrotated path.
        speed = this.mapModel.getAzimuth();

        // isMoving is only set here, and only when the map is not rotated, so the rotated-map
        // branch below always draws the unrotated bitmap.
        if (this.rotationEnabled && !this.mapModel.mapView.isRotated() && speed != 0.0D)
        {
            isMoving = true;
            if (hasImage)
            {
                // If image creation fails, hasImage becomes false and the vector arrow is drawn
                // instead.
                hasImage = rotateArrow(speed);
                if (hasImage)
                {
                    arrowToUse = this.rotatedArrow;
                }
            }
        }

        if (hasImage && !isMoving && this.mapModel.mapView.isRotated())
        {
            gc.drawImage(arrowToUse, centerX - arrowToUse.getWidth() / 2, centerY - arrowToUse.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        }
        else if (hasImage && isMoving && this.rotationEnabled)
        {
            // The rotated image is rotatedWidth square, so subtracting the half-size fields
            // centres it; the local centerX and centerY are the projected screen point and shadow
            // those fields.
            gc.drawImage(arrowToUse, centerX - this.centerX, centerY - this.centerY, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            // Reached when rotation is unsupported, when the map is upright with azimuth 0, or
            // when rotation failed.
            drawPrimitiveArrow(gc, speed, centerX, centerY);
        }

        if (Logger.getLevel() > 0)
        {
            drawMarkers(gc);
        }
    }

    /**
     * Draws a 10-pixel cross at the point and a notched chevron turned by the heading in degrees,
     * measured clockwise from screen-up.
     */
    private void drawPrimitiveArrow(Graphics gc, double heading, int x, int y)
    {
        double rad = heading / 180.0D * 3.141592653589793D;

        gc.setColor(255);
        gc.drawLine(x - 5, y, x + 5, y);
        gc.drawLine(x, y - 5, x, y + 5);

        int outerRadius = 33;
        int innerBaseWidth = 17;
        int baseDepth = 8;
        double wingSpan = 10.0D;

        // At heading 0 the tip lies 33 px above (x, y), the back corners at (x ± 10, y + 17) and
        // the notch at (x, y + 8); at heading 90 the tip moves to (x + 33, y).
        double tipX = (double)x + (double)outerRadius * Math.sin(rad);
        double tipY = (double)y - (double)outerRadius * Math.cos(rad);
        double baseCenterX = (double)x - (double)innerBaseWidth * Math.sin(rad);
        double baseCenterY = (double)y + (double)innerBaseWidth * Math.cos(rad);
        double innerX = (double)x - (double)baseDepth * Math.sin(rad);
        double innerY = (double)y + (double)baseDepth * Math.cos(rad);
        double leftX = baseCenterX - wingSpan * Math.cos(rad);
        double leftY = baseCenterY - wingSpan * Math.sin(rad);
        double rightX = baseCenterX + wingSpan * Math.cos(rad);
        double rightY = baseCenterY + wingSpan * Math.sin(rad);

        LineDrawer.drawArrowLine(gc, 4, (int)innerX, (int)innerY, (int)leftX, (int)leftY, 255, 255);
        LineDrawer.drawArrowLine(gc, 4, (int)leftX, (int)leftY, (int)tipX, (int)tipY, 255, 255);
        LineDrawer.drawArrowLine(gc, 4, (int)tipX, (int)tipY, (int)rightX, (int)rightY, 255, 255);
        LineDrawer.drawArrowLine(gc, 4, (int)rightX, (int)rightY, (int)innerX, (int)innerY, 255, 255);
    }

    /**
     * Debug overlay: circles at every route polyline point, a thick line along the tracker's
     * current segment, three rings at the snapped position and a 14 px heading tick. Nothing is
     * drawn without a route tracker.
     */
    private void drawMarkers(Graphics gc)
    {
        if (this.mapModel.routeTracker == null)
        {
            return;
        }

        GeoPoint[] polyline = this.mapModel.screenData.menuItems;
        MapView mapView = this.mapModel.mapView;

        if (polyline != null)
        {
            gc.setColor(16708075);

            for (int i = 0; i < polyline.length; i++)
            {
                int[] coords = mapView.toScreen(polyline[i]);
                gc.drawArc(coords[0] - 5, coords[1] - 5, 10, 10, 0, 360);
            }

            // The segment needs a following point, so segmentIdx must be at most length − 2; with
            // 5 points, indices 0 to 3 draw.
            if (this.mapModel.routeTracker.segmentIdx >= 0 && this.mapModel.routeTracker.segmentIdx < polyline.length - 1)
            {
                // New GeoPoint objects are built from the polyline points and set to mode 1 and
                // fixed before projection, so these settings go on the new objects.
                GeoPoint clippedStart = new GeoPoint(polyline[this.mapModel.routeTracker.segmentIdx]);
                clippedStart.setMode((byte)1);
                clippedStart.setFixed(true);
                int[] startCoords = mapView.toScreen(clippedStart);

                GeoPoint clippedEnd = new GeoPoint(polyline[this.mapModel.routeTracker.segmentIdx + 1]);
                clippedEnd.setMode((byte)1);
                clippedEnd.setFixed(true);
                int[] endCoords = mapView.toScreen(clippedEnd);

                LineDrawer.drawArrowLine(gc, 5,
                    startCoords[0], startCoords[1],
                    endCoords[0], endCoords[1],
                    15538979, 15538979);
            }
        }

        GeoPoint positionWithUncertainty = new GeoPoint(this.mapModel.routeTracker.snapped);
        positionWithUncertainty.setMode((byte)1);
        positionWithUncertainty.setFixed(true);

        int[] posCoords = mapView.toScreen(positionWithUncertainty);
        int markerLen = 14;

        gc.setColor(16773137);
        int radius = 5;
        // Radii 5, 6 and 7, one pixel apart, make a ring three pixels thick.
        gc.drawArc(posCoords[0] - radius, posCoords[1] - radius, radius * 2, radius * 2, 0, 360);
        gc.drawArc(posCoords[0] - radius - 1, posCoords[1] - radius - 1, (radius + 1) * 2, (radius + 1) * 2, 0, 360);
        gc.drawArc(posCoords[0] - radius - 2, posCoords[1] - radius - 2, (radius + 2) * 2, (radius + 2) * 2, 0, 360);

        double direction = 0.0D;
        direction = this.mapModel.getAzimuth();
        // Adding 0.5 before the int cast rounds the tick end; at azimuth 90 it ends 14 px to the
        // right.
        gc.drawLine(posCoords[0], posCoords[1],
            posCoords[0] + (int)((double)markerLen * Math.sin(Math.toRadians(direction)) + 0.5D),
            posCoords[1] - (int)((double)markerLen * Math.cos(Math.toRadians(direction)) + 0.5D));
    }

    /**
     * The soft-key labels and content accessors are empty, so the icon carries no text or value.
     */
    public final String getSelectLabel()
    {
        return null;
    }

    public final String getCloseLabel()
    {
        return null;
    }

    public final String getLabel()
    {
        return null;
    }

    public final Object getContent()
    {
        return null;
    }

    public final void setContent(Object obj)
    {
    }

    public final void setText(String text)
    {
    }

    public final boolean animate()
    {
        return false;
    }

    // Rotates the arrow pixels by the heading using 16.16 fixed-point sampling.
    private boolean rotateArrow(double heading)
    {
        // Each destination pixel takes the nearest source pixel. One column step moves the sample
        // by (cos, −sin) and one row step by (sin, cos), both scaled by 65536.
        double rad = Math.toRadians(heading);

        double sinTheta = Math.sin(rad);
        double cosTheta = Math.cos(rad);

        int scale = 65536;
        int stepColX = (int)(cosTheta * (double)scale);
        int stepColY = (int)(sinTheta * (double)scale);
        int stepRowX = (int)(-sinTheta * (double)scale);
        int stepRowY = (int)(cosTheta * (double)scale);

        // The start point is chosen so the square's centre maps to the pivot at offset + center;
        // at heading 0 it reduces to (offsetX, offsetY), a plain crop.
        double origX = (double)this.offsetX + (double)this.centerX + -(double)this.centerX * cosTheta + -(double)this.centerY * sinTheta;
        double origY = (double)this.offsetY + (double)this.centerY - -(double)this.centerX * sinTheta + -(double)this.centerY * cosTheta;

        // Adding 0.5 before scaling makes the >> 16 below round to the nearest pixel instead of
        // truncating.
        int rowX = (int)((origX + 0.5D) * (double)scale);
        int rowY = (int)((origY + 0.5D) * (double)scale);

        // The outer loop walks destination columns and the inner loop walks rows; the buffer index
        // x + y * rotatedWidth is row-major either way.
        for (int x = 0; x < this.rotatedWidth; x++)
        {
            int curX = rowX;
            int curY = rowY;

            for (int y = 0; y < this.rotatedHeight; y++)
            {
                int srcX = curX >> 16;
                int srcY = curY >> 16;

                this.rotatedRgb[x + y * this.rotatedWidth] =
                    this.arrowRgb[srcX + srcY * this.arrowWidth];

                curX += stepColY;
                curY += stepRowY;
            }

            rowX += stepColX;
            rowY += stepRowX;
        }

        try
        {
            // Cleared first so that a failed creation leaves no earlier image behind. Passing
            // processAlpha true keeps the arrow's transparent background.
            this.rotatedArrow = null;
            this.rotatedArrow = Image.createRGBImage(this.rotatedRgb, this.rotatedWidth, this.rotatedHeight, true);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
