/*
 * Holds a point, title, index and description as a route item, with a checked flag that starts
 * false and flips on toggle.
 */
package unnamed;

public final class TextEntry
  extends AbstractRouteItem
{
  public TextEntry(GeoPoint point, String label, int index, String description)
  {
    target = point;
    title = label;
    coordIndex = index;
    detail = description;
    checked = false;
  }
  
  /**
   * Byte loading, getBytes2 and handleCommand do nothing here; getBytes2 returns null.
   */
  public void setBytes(byte[] data)
  {
  }
  
  public byte[] getBytes2()
  {
    return null;
  }
  
  public String getTitle()
  {
    return title;
  }
  
  public void toggle()
  {
    checked = (!checked);
  }
  
  public void handleCommand(ScreenManager screenDriver, int arg, int arg2, String desc, String label)
  {
  }
  
  public GeoPoint target;
  public String title;
  public String detail;
  public boolean checked;
}
