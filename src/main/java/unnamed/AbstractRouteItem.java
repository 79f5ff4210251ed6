/*
 * Base for route items: holds a public coordinate index and leaves command handling, title and
 * byte conversion to subclasses.
 */
package unnamed;

public abstract class AbstractRouteItem implements CommandHandler {
    public int coordIndex;

    public abstract void handleCommand(ScreenManager manager, int cmd, int resultCode, String streetName, String region);

    public abstract String getTitle();

    public abstract void setBytes(byte[] bytes);

    public abstract byte[] getBytes2();
}
