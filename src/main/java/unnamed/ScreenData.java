/*
 * Holds the text entries, route segments and geo points given to the constructor in public arrays,
 * storing the references. Its CommandHandler methods do nothing, and getTitle and getBytes2 return
 * null.
 */
package unnamed;

public final class ScreenData implements CommandHandler
{
    public GeoPoint[] menuItems;
    public TextEntry[] textFields;
    public RouteSegment[] options;

    public ScreenData(TextEntry[] textFields, RouteSegment[] options, GeoPoint[] menuItems)
    {
        this.textFields = textFields;
        this.options = options;
        this.menuItems = menuItems;
    }

    public final String getTitle()
    {
        return null;
    }

    public final void handleCommand(ScreenManager screen, int type, int index, String name, String value)
    {
    }

    public final void setBytes(byte[] data)
    {
    }

    public final byte[] getBytes2()
    {
        return null;
    }
}
