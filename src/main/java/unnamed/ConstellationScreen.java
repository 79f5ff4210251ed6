/*
 * Builds a screen showing a background image, a radar overlay item and an options menu, refreshing
 * every 1000 ms. The constructor first sets title and statusCode through initTitle, then fills the
 * shared ScreenManager through isIntervalElapsed. acceptState drops the page images and always
 * accepts.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ConstellationScreen extends NavigationState
{
    public final int getUpdateInterval()
    {
        return 1000;
    }

    public ConstellationScreen(ScreenManager screen, int status)
    {
        super(screen, status);
        initTitle();
        isIntervalElapsed();
    }

    /**
     * Sets the localized title and the background, passing null images when the resource fails to
     * load. It adds overlay item 200, a menu under key 120 with help (302) and main (301) entries,
     * and back text under 300, and returns the same screen it was given.
     */
    private ScreenManager isIntervalElapsed()
    {
        LocaleStrings strings = LocaleStrings.getInstance();
        screen.setTitle(strings.lookup("ConstellationTitle"));

        Image background;
        if ((background = LineDrawer.loadImage("app/GPSDataBackground.png")) != null) {
            screen.setPageImages(new Image[] { background });
        } else {
            screen.setPageImages((Image[]) null);
        }

        screen.addItem(new RadarOverlay(200, "body", "map", false), false);

        TreeNode food = new TreeNode();
        food.addChild(new TreeNode(strings.lookup("THlp"),
                new Integer(302)));
        food.addChild(new TreeNode(strings.lookup("MMain"),
                new Integer(301)));
        screen.showPrimaryMenu(120,
                strings.lookup("MOptions"), food);
        screen.showSecondaryText(300, strings.lookup("BBack"));
        return screen;
    }

    private void initTitle() {
        LocaleStrings strings = LocaleStrings.getInstance();
        // The title joins the localized screen title and the help text with a hyphen, giving a
        // string of the form "<title>-<help>".
        title = new StringBuffer().
                append(strings.lookup("ConstellationTitle")).
                append("-").
                append(strings.lookup("THlp")).toString();
        statusCode = 55;
    }

    public final boolean updateLed()
    {
        super.updateLed();
        return true;
    }

    public final boolean acceptState(MapController controller)
    {
        screen.setPageImages((Image[]) null);
        return true;
    }

    public final int handleEvent(WaypointBatch event)
    { return 0; }

    public final String toString()
    { return null; }
}
