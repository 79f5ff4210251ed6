package unnamed;

/**
 * Screen 115 for the car brand with a GPS receiver (settings.gpsEnabled). The account is logged in
 * on the plan without turn-by-turn (connMode 1); this screen offers the turn-by-turn registration.
 */
public final class LoginScreen extends NavigationState {

    /**
     * 505 registers for turn-by-turn, 302 opens the help and 304 exits.
     */
    private static void buildForm(ScreenManager screenmanager) {
        LocaleStrings strings = LocaleStrings.getInstance();
        screenmanager.refresh();
        screenmanager.setTitle(strings.lookup("MTBTRegShort"));
        screenmanager.addNamedButton(505, "hv-center-button", strings.lookup("MTBTRegShort"));
        TreeNode treenode = new TreeNode();
        treenode.addChild(new TreeNode(strings.lookup("THlp"), new Integer(302)));
        screenmanager.showPrimaryMenu(120, strings.lookup("MOptions"), treenode);
        screenmanager.showSecondaryText(304, strings.lookup("MExit"));
    }

    /**
     * A status answer (startIndex 7) with a callback shows the provision error. Once the plan is
     * turn-by-turn (connMode 2), the start-up screen 100 takes over again.
     */
    public final int handleEvent(WaypointBatch waypointbatch) {
        if (waypointbatch.startIndex == 7) {
            if (waypointbatch.callback != null) {
                screen.removeMessage(2000);
                RouteChecker.showProvisionError(waypointbatch, screen);
                return -20000;
            }
            if (MainScreenManager.getInstance().settings.connMode == 2) {
                MainScreenManager.getInstance().settings.gpsEnabled = false;
                return 100;
            }
        }
        return 0;
    }

    public final int handleCommand(int i, int j, int k) {
        switch (i) {
        case 505:
            // The same request as the short registration of the Tools menu (MainMenuScreen2).
            MainScreenManager.getInstance().settings.requestChange(true, 2);
            screen.showErrorMessage(LocaleStrings.getInstance().lookup("MsgWaitRegTBT"),
                    (byte) 2, (TreeNode) null, (TreeNode) null);
            break;

        default:
            return super.handleCommand(i, j, k);
        }
        return 0;
    }

    public final String toString() {
        return "Login Screen";
    }

    private void setHelp() {
        title = LocaleStrings.getInstance().lookup("MTBTRegShort") + "-"
                + LocaleStrings.getInstance().lookup("THlp");
        statusCode = 52;
    }

    public final boolean isActive()
    {
        return false;
    }

    public LoginScreen(ScreenManager screenmanager) {
        super(screenmanager, 115);
        // The help title and status code are set before the form is built.
        setHelp();
        buildForm(screenmanager);
    }
}
