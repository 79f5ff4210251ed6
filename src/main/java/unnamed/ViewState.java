package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Mutable view record. Each reset takes a new id from the static counter nextId.
 */
public final class ViewState implements CommandHandler
{
    public boolean selected;

    public boolean enabled;

    /**
     * Not preserved in a copy.
     */

    public int flags = 0;

    public long id = 0L;

    public byte type;

    public long timestamp;

    public int unitIndex;

    public int count;

    public Image icon;

    public byte[] data;

    public int width;

    public int height;

    public float scale;

    /**
     * Width available for wrapped text.
     */

    public int maxWidth;

    public int offset;

    public int position;
    public int pageSize;

    public GeoPoint leftCell;
    public GeoPoint rightCell;

    /**
     * Not preserved in a copy.
     */

     public GeoPoint backup;

    /**
     * Wrapped lines of text.
     */

    public String[] lines;
    public String text;

    public int percent;

    /**
     * Zoom value of the tile, sent with its request and echoed in the reply.
     */

    public int cityId;

    /**
     * Map type of the tile (0 vector, 1 raster, 2 aerial, 3 hybrid); replies are matched on it.
     */

    public int zoomMode;

    public static long nextId = 0L;

    /**
     * Constructs a view with a new ID.
     */

    public ViewState()
    {
        reset();
        rightCell = new GeoPoint();
        leftCell = new GeoPoint();
    }

    /**
     * Copies a specified view into the view itself.  The backup,
     * flags, lines and text are not copied.
     */

    public final boolean copyFrom(ViewState view)
    {
        // The id is copied too, so both views then share it. data, icon and both cells are shared
        // by reference. Always returns true.
        id = view.id;
        selected = view.selected;
        enabled = view.enabled;
        type = view.type;
        timestamp = view.timestamp;
        count = view.count;
        data = view.data;
        icon = view.icon;
        width = view.width;
        height = view.height;
        scale = view.scale;
        maxWidth = view.maxWidth;
        offset = view.offset;
        position = view.position;
        pageSize = view.pageSize;
        leftCell = view.leftCell;
        rightCell = view.rightCell;
        unitIndex = view.unitIndex;
        percent = view.percent;
        cityId = view.cityId;
        zoomMode = view.zoomMode;
        return true;
    }

    /**
     * Reinitializes the view and allocates a new identity.
     */

    public final void reset()
    {
        // The constructor also calls reset, so every new view consumes an id.
        id = nextId++;
        selected = false;
        enabled = false;
        unitIndex = 0;
        backup = null;
        data = null;
        type = 0;
        icon = null;
        timestamp = 0L;
        count = 0;
        lines = null;
        rightCell = new GeoPoint();
        leftCell = new GeoPoint();
        height = 0;
        flags = 0;
        // width, scale, maxWidth, offset, position, pageSize and text are not reset. percent goes
        // back to 100.
        percent = 100;
    }

    public final void setBytes(byte[] data)
    { }

    public final byte[] getBytes2()
    { return null; }

    public final String getTitle()
    { return null; }

    public final void setText(String text)
    {
        TextUtils.getInstance();
        // Wraps to 95% of maxWidth with the default font, so maxWidth 200 gives 190. The text
        // field itself is not set.
        lines = TextUtils.wrapText(text, 95 * maxWidth / 100, Font.getDefaultFont());
    }

    public final void handleCommand(ScreenManager screen, int type, int index, String name, String index2)
    { }
}
