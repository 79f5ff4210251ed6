/*
 * Builds the tools menu on a ScreenManager and answers its commands, events and periodic updates.
 * The constructor sets the help title and status code, then buildMenu adds buttons by command id
 * depending on GPS type, light support and the settings' isOrange and connMode. handleCommand
 * chains the confirmation dialogs for ids 500 to 505 and passes other ids to the base class.
 * updateLed keeps button 68 enabled only while the map status counts as active.
 */
package unnamed;

public final class MainMenuScreen2 extends MainMenuScreen {
    public boolean navigationActive;

    public MainMenuScreen2(ScreenManager screen, int priority) {
        super(screen, priority);
        rememberSelection();
        buildMenu(screen);
    }

    private ScreenManager buildMenu(ScreenManager screen) {
        MapController settings = MainScreenManager.getInstance().settings;
        screen.setTitle(LocaleStrings.getInstance().lookup("TTools"));
        screen.addNamedButton(61, "hv-center-button",
                LocaleStrings.getInstance().lookup("TRegConf"));
        // Button 63 appears only when getGpsType returns 1.
        if (Settings.getGpsType() == 1) {
            screen.addNamedButton(63, "hv-center-button",
                    LocaleStrings.getInstance().lookup("BTSearch"));
        }
        this.screen.addNamedButton(68, "hv-center-button",
                LocaleStrings.getInstance().lookup("GPSStatsTitle"));
        this.screen.addNamedButton(33, "hv-center-button",
                LocaleStrings.getInstance().lookup("MRoutConfig"));
        // Light support 1 gives button 67; any other value gives button 66 with the plain
        // "center-button" style.
        if (Settings.getLightSupport() == 1) {
            screen.addNamedButton(67, "hv-center-button",
                    LocaleStrings.getInstance().lookup("TGeneralConf"));
        } else {
            screen.addNamedButton(66, "center-button",
                    LocaleStrings.getInstance().lookup("MSetVol"));
        }
        if (settings.isOrange) {
            // connMode 2 offers only button 500, and 1 offers 505 and 501. 0 shows a message whose
            // button carries 305 instead of adding buttons, and any other value adds nothing here.
            if (settings.connMode == 2) {
                screen.addNamedButton(500, "hv-center-button",
                        LocaleStrings.getInstance().lookup("MUnReg"));
            } else if (settings.connMode == 1) {
                screen.addNamedButton(505, "hv-center-button",
                        LocaleStrings.getInstance().lookup("MTBTRegShort"));
                screen.addNamedButton(501, "hv-center-button",
                        LocaleStrings.getInstance().lookup("MUnReg"));
            } else if (settings.connMode == 0) {
                screen.showErrorMessage(LocaleStrings.getInstance().lookup(
                        "ServiceCanceledMsg"), (byte) 2,
                        new TreeNode(LocaleStrings.getInstance().lookup("BQuit"),
                                new Integer(305)), null);
            }
        }
        screen.addNamedButton(64, "hv-center-button",
                LocaleStrings.getInstance().lookup("TSms"));
        // Stores the initial map state so updateLed only reacts to later changes.
        navigationActive = isMapActive();
        this.screen.setItemEnabled(68, navigationActive);
        // Any connMode but 0 also runs the no-argument buildMenu and sets secondary text with
        // command 300.
        if (settings.connMode != 0) {
            buildMenu();
            screen.showSecondaryText(300,
                    LocaleStrings.getInstance().lookup("BBack"));
        }
        Object value;
        // A value stored in the settings under this screen's priority must be an Integer; it is
        // passed to removeEntry.
        if ((value = settings.getData(priority)) != null) {
            screen.removeEntry(((Integer) value).intValue());
        }
        return screen;
    }

    /**
     * 500 asks for confirmation, with Yes carrying 502 and No 0; 502 asks a second question whose
     * Yes gives 503 and No 504. 501, 503, 504 and 505 each call requestChange with their own flag
     * and number and show a wait message with null buttons. Handled ids return 0.
     */
    public final int handleCommand(int cmd, int type, int point) {
        switch (cmd) {
            case 500: {
                screen.showErrorMessage(LocaleStrings.getInstance().lookup(
                        "MsgConfirmUnreg"), (byte) 2,
                        new TreeNode(LocaleStrings.getInstance().lookup("BYes"),
                                new Integer(502)), new TreeNode(LocaleStrings.getInstance().lookup(
                                "BNo"), new Integer(0)));
                break;
            }
            case 501: {
                MainScreenManager.getInstance().settings.requestChange(false, 3);
                screen.showErrorMessage(LocaleStrings.getInstance().lookup(
                        "MsgWaitCancelMyMap"), (byte) 2, (TreeNode) null, (TreeNode) null);
                break;
            }
            case 502: {
                screen.showErrorMessage(LocaleStrings.getInstance().lookup(
                        "MsgKeepMyMap"), (byte) 2,
                        new TreeNode(LocaleStrings.getInstance().lookup("BYes"),
                                new Integer(503)), new TreeNode(LocaleStrings.getInstance().lookup(
                                "BNo"), new Integer(504)));
                break;
            }
            case 503: {
                MainScreenManager.getInstance().settings.requestChange(false, 2);
                screen.showErrorMessage(LocaleStrings.getInstance().lookup(
                        "MsgWaitChangeTBTToMyMap"), (byte) 2, (TreeNode) null, (TreeNode) null);
                break;
            }
            case 504: {
                MainScreenManager.getInstance().settings.requestChange(true, 3);
                screen.showErrorMessage(LocaleStrings.getInstance().lookup(
                        "MsgWaitCancelTBT"), (byte) 2, (TreeNode) null, (TreeNode) null);
                break;
            }
            case 505: {
                MainScreenManager.getInstance().settings.requestChange(true, 2);
                screen.showErrorMessage(LocaleStrings.getInstance().lookup(
                        "MsgWaitRegTBT"), (byte) 2, (TreeNode) null, (TreeNode) null);
                break;
            }
            default: {
                return super.handleCommand(cmd, type, point);
            }
        }
        return 0;
    }

    public final int handleEvent(WaypointBatch event) {
        // Type 7 with an error range shows it and is answered with -20000; without one it returns
        // priority; any other type returns 0.
        if (event.startIndex == 7) {
            if (event.callback != null) {
                screen.removeMessage(2000);
                RouteChecker.showProvisionError(event, screen);
                return -20000;
            }
            return priority;
        }
        return 0;
    }

    public final String toString() {
        return "MainMenuScreenManager";
    }

    /**
     * Sets the help title and status code.
     */
    private void rememberSelection() {
        title = LocaleStrings.getInstance().lookup("TTools") + "-"
                + LocaleStrings.getInstance().lookup("THlp");
        statusCode = 15;
    }

    public final int getUpdateInterval() {
        return 1000;
    }

    /**
     * Reports a change when the base class does or when the map state flipped. For example, status
     * moving from 1 to 3 makes isMapActive false, so button 68 is disabled and true is returned.
     */
    public final boolean updateLed() {
        boolean modified = super.updateLed();
        boolean temp = isMapActive();
        boolean navActiveChanged = temp != navigationActive;
        if (navActiveChanged) {
            navigationActive = temp;
            screen.setItemEnabled(68, navigationActive);
        }
        if (modified || navActiveChanged) {
            return true;
        }
        return false;
    }

    /**
     * Status codes 0, 1 and 2 count as active; every other code leaves button 68 disabled.
     */
    private static boolean isMapActive() {
        int mode = MainScreenManager.getInstance().settings.getStatusCode();
        if (mode == 2 || mode == 1 || mode == 0) {
            return true;
        }
        return false;
    }

    /**
     * Saves the focused index under this screen's priority before the base class handles the
     * state.
     */
    public final boolean acceptState(MapController settings) {
        settings.putValue(priority, new Integer(screen.getFocusedIndex()));
        return super.acceptState(settings);
    }
}
