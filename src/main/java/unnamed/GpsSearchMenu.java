/*
 * Shows one centred button per search result from the model's data key 2102, titled as POI results
 * or as GPS search depending on the first result. Pressing a button records its index, and
 * handleCommand returns a follow-up code chosen by priority. acceptState then stores the chosen
 * TreeNode in the model under the priority key.
 */
package unnamed;

import java.util.Vector;

public final class GpsSearchMenu extends MainMenuScreen
{
    private Vector items;
    private int selectedIndex;

    public GpsSearchMenu(ScreenManager mainMenu, int screenType)
    {
        super(mainMenu, screenType);
        buildMenu(mainMenu);
    }

    private void buildMenu(ScreenManager mainMenu)
    {
        MapController mapModel = MainScreenManager.getInstance().settings;
        // The vector must hold at least one TreeNode, since elementAt(0) throws on an empty one.
        this.items = (Vector)mapModel.getData(2102);

        boolean isPOI = isCurrentPoi((TreeNode)this.items.elementAt(0));
        if (isPOI)
        {
            mainMenu.setTitle(LocaleStrings.getInstance().lookup("MRsltPoi"));
        }
        else
        {
            mainMenu.setTitle(LocaleStrings.getInstance().lookup("MSearchGP"));
        }

        for (int i = 0; i < this.items.size(); i++)
        {
            String label = ((TreeNode)this.items.elementAt(i)).label;
            // Button ids are 100 + index; handleCommand accepts one id per entry.
            mainMenu.addNamedButton(100 + i, "hv-center-button", LocaleStrings.getInstance().lookup(label));
        }

        super.buildMenu();
        mainMenu.showSecondaryText(300, LocaleStrings.getInstance().lookup("BBack"));
    }

    public final int handleEvent(WaypointBatch waypointBatch)
    {
        return 0;
    }

    public final int handleCommand(int cmd, int param1, int param2)
    {
        // Ids outside 100 to 99 + size, such as the back command, go to the superclass.
        if (cmd >= 100 && cmd < 100 + this.items.size())
        {
            this.selectedIndex = cmd - 100;

            if (this.priority == 1022)
            {
                return 10221;
            }
            return 10223;
        }

        return super.handleCommand(cmd, param1, param2);
    }

    public final boolean acceptState(MapController state)
    {
        // Uses the index from the last handleCommand; before any selection it is 0, the first
        // result.
        state.putValue(this.priority, this.items.elementAt(this.selectedIndex));
        return true;
    }

    public final String toString()
    {
        return null;
    }

    private static boolean isCurrentPoi(TreeNode obj)
    {
        MapController mapModel = MainScreenManager.getInstance().settings;
        // The first child's value picks a section by hundreds: a value of 305 selects entries[3],
        // whose routeType is compared with address.
        Integer routeType = Integer.valueOf(mapModel.gameSettings.address);
        Integer poiField = (Integer)obj.getChild(0).value;
        RouteSection section;
        return routeType.equals(Integer.valueOf((section = mapModel.gameSettings.entries[poiField.intValue() / 100]).routeType));
    }
}
