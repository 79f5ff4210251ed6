/*
 * Login screen state. Its constructor sets a help title and status code 52, then fills the
 * ScreenManager with empty username and password fields, Apply and Create New User buttons, an
 * Options menu holding Help, and an Exit soft key. Apply copies both fields into the game settings
 * and sends them as a login. Unhandled commands go to NavigationState.
 */
package unnamed;

public final class LoginScreen2 extends NavigationState {

    
    private static void buildForm(ScreenManager screenmanager) {
        screenmanager.refresh();
        screenmanager.setTitle("Login");
        screenmanager.addChoice(102, "Username", new TreeNode(""), 0);
        screenmanager.addChoice(103, "Password", new TreeNode(""), 0);
        screenmanager.addBottomButton(101, "Apply");
        screenmanager.addBottomButton(104, "Create New User");
        TreeNode treenode = new TreeNode();
        treenode.addChild(new TreeNode("Help", new Integer(302)));
        screenmanager.showPrimaryMenu(120, "Options", treenode);
        screenmanager.showSecondaryText(304, "Exit");
    }
    
    public final int handleEvent(WaypointBatch waypointbatch) {
       
        // Returns 11611 only for an event whose startIndex is 6 while settings.loginState is 1.
        // Every other event yields 0.
        if (waypointbatch.startIndex == 6 && MainScreenManager.getInstance().settings.loginState == 1) {
            return 11611;
        }
       
        return 0;
    }
    
    public final int handleCommand(int i, int j, int k) {
        switch (i) {
        case 101: // 'e'
            // Field 102 is stored as userName and field 103 as alias, and the two are then passed
            // to sendLogin in that order.
            MainScreenManager.getInstance().settings.gameSettings.userName = screen.getItemContent(102).label;
            MainScreenManager.getInstance().settings.gameSettings.alias = screen.getItemContent(103).label;
            MainScreenManager.getInstance().settings.sendLogin(MainScreenManager.getInstance().settings.gameSettings.userName, MainScreenManager.getInstance().settings.gameSettings.alias);
            
            break;
            
        // Rebuilds the whole form, which brings back both fields empty.
        case 105: // 'i'
            buildForm(screen);
            break;
            
        default:
            return super.handleCommand(i, j, k);
        }
        return 0;
    }
    
    public final String toString() {
        return "Login Screen";
    }
    
    
    private void isIntervalElapsed() {
        title = "Login Help";
        statusCode = 52;
    }

    
    public final boolean isActive() 
    {
        return false;
    }
    
    public LoginScreen2(ScreenManager screenmanager) {
        super(screenmanager, 115);
        isIntervalElapsed();
        buildForm(screenmanager);
    }
}
