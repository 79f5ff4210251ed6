package unnamed;

/**
 * This screen is shown when a navigation operation has succeeded.
 * If any message needs to be shown to the user before navigation
 * can commence, this informational screen can also be used.
 */
public final class NavigationConfirmScreen extends InfoScreen
{
    /**
     * Constructor of the screen manager.
     *
     * @param manager
     *          Reference to the screen manager instance
     */
    public NavigationConfirmScreen(ScreenManager manager, int priority) 
    {
        super(manager, priority);
    }

    /**
     * Sets up the soft keys for the message that is shown.
     */
    public final void isIntervalElapsed()
    {
        LocaleStrings localeStringInstance = LocaleStrings.getInstance();
        // The stored value must be an Object[] with the message text first, as handleEvent writes
        // it.
        Object[] res = (Object[]) MainScreenManager.getInstance().settings.getData(priority);
        String lmsg = (String) res[0];

        // navigation process is finished properly
        if (lmsg.equals(localeStringInstance.lookup( "ConfirmNav" ))) {
            TreeNode root = new TreeNode();
            root.addChild(new TreeNode(localeStringInstance.lookup("ClsMenu"), new Integer(601)));
            root.addChild(new TreeNode(localeStringInstance.lookup("MMain"), new Integer(301)));
            screen.showPrimaryMenu(120, localeStringInstance.lookup("BMenu"), root);

            // Continue navigation by pressing a button
            screen.showSecondaryText(307, localeStringInstance.lookup("BCont"));
            return;
        }

        // when the message is a route error message
        if (lmsg.equals(localeStringInstance.lookup("RouteNotFound")) || lmsg.equals(localeStringInstance.lookup("RouteTooLongForPedestrian"))) {
            TreeNode root = new TreeNode();
            root.addChild(new TreeNode(localeStringInstance.lookup("ClsMenu"), new Integer(601)));
            root.addChild(new TreeNode(localeStringInstance.lookup("MMain"), new Integer(301)));
            screen.showPrimaryMenu(120, localeStringInstance.lookup("BMenu"), root);

            // Go back by pressing a button
            screen.showSecondaryText(300, localeStringInstance.lookup("BBack"));

            return;
        }

        // leave the method as is
        super.isIntervalElapsed();
    }

    /**
     * Handles the commands issued from this screen.
     *
     * @param event
     *          Command id
     * @param context
     *          Context of the event
     * @param result
     *          Command result
     *
     * @return The next screen id
     */
    public final int handleCommand(int event, int context, int result)
    {
        switch (event)
        {
        case 307:
            restartNavigation();
            // Restart happens before the next screen id is returned.
            return 1112;
            
        case 308:
            return 10;
            
        default:
            return MainScreenManager.getInstance().handleMenuAction(event);
        }
    }
    
    /**
     * Shows the route error or the navigation confirmation.
     *
     * @param event
     *            Waypoint event
     */
    public final int handleEvent(WaypointBatch event) 
    {
        String title = LocaleStrings.getInstance().lookup("TMsg");
        Object[] message = null;
        // Only startIndex 20 is handled. Everything else returns 0.
        if (event.startIndex == 20) {
            NamedRange routeError = MainScreenManager.getInstance().settings.keyValue.range;
            if (routeError != null) {
                // display error
                String msg = routeError.name;
                // Without an error name, finish 7 selects the pedestrian message and any other
                // value the generic one.
                if ( TextUtils.isEmpty(msg)) {
                    if (routeError.finish == 7) {
                        msg = LocaleStrings.getInstance().lookup("RouteTooLongForPedestrian");
                    }
                    else {
                        msg = LocaleStrings.getInstance().lookup("RouteNotFound");
                    }
                }
                
                // check if the last item was a menu item
                UIComponent lastItem = screen.getItem(120);
                if ( lastItem != null && lastItem instanceof DropDownItem ){
                    screen.handleKeyEvent(GameScreen.keyRight, 0);
                }
                
                screen.showErrorMessage(msg, (byte) 2, new TreeNode(LocaleStrings.getInstance().lookup("CommandOk"), new Integer(308)), null);
                return 0;   
            }
            else {
                // After the first confirmation, later completions skip the message and restart
                // directly. The flag is not cleared here.
                if( MainScreenManager.getInstance().settings.confirmShown ){
                    // the confirm message was already shown
                    restartNavigation();
                    return 1112;
                }
                else {
                    //navigation process is finished properly
                    message = new Object[3];
                    message[0] = LocaleStrings.getInstance().lookup("ConfirmNav");
                    message[1] = title;
                    message[2] = new Integer(10);
                    MainScreenManager.getInstance().settings.putValue(priority, message);
                    MainScreenManager.getInstance().settings.confirmShown = true;
                    // Returning this screen's priority shows it again with the message stored
                    // above.
                    return priority;
                }
            }
        }
        
        // This event was not handled
        return 0;
    }
    
    /**
     * @return false
     */
    public final boolean isActive()
    {
        return false;
    }
    
    private static void restartNavigation(){
        // The demo replay starts only while suspended (demo chosen); guidance starts in every case.
        if(MainScreenManager.getInstance().settings.suspended ){
            MainScreenManager.getInstance().settings.startDemo();
        }
        
        MainScreenManager.getInstance().settings.resumeTracking();
    }
}
