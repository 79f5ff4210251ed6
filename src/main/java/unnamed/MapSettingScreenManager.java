/*
 * Builds a settings screen with a weather choice, added only when weather is supported, a
 * five-option choice stored as volume, and an Apply button. savedChoices keeps the choices last
 * applied; every list change compares current labels with them and enables Apply only when one
 * differs. Apply snapshots first, then saves both values to GameSettings and persists them through
 * DataStore, while RESET puts the snapshot back into the lists. setupScreen must add the lists
 * before rememberChoices reads them.
 */
package unnamed;

public final class MapSettingScreenManager extends NavigationState {
    private static final int APPLY = 7;
    private static final int WEATHER = 5;
    private static final int VOLUME = 6;
    private static final int RESET = 8;
    private static final int HELP_CMD = 302;
    private static final int MAIN_CMD = 301;
    /**
     * Two entries: index 0 for the weather list and index 1 for the volume list.
     */
    private TreeNode[] savedChoices;

    public MapSettingScreenManager(ScreenManager display, int interactivity) {
        super(display, interactivity);
        initTitle();
        setupScreen(display);
    }

    private ScreenManager setupScreen(ScreenManager display) {
        LocaleStrings local = LocaleStrings.getInstance();
        display.refresh();
        display.setTitle(local.lookup("TMapConf"));
        TreeNode weather;
        // The weather list exists only when Settings.isWeather() is 1. Its value is read from and
        // saved to settings.score.
        if (Settings.isWeather() == 1) {
            weather = new TreeNode();
            // The list value starts as the stored setting; the two children carry values 1 and 0.
            weather.value = new Integer(MainScreenManager.getInstance().settings.gameSettings.score);
            weather.addChild(new TreeNode(local.lookup("FEna"), new Integer(1)));
            weather.addChild(new TreeNode(local.lookup("FDis"), new Integer(0)));

            display.addTitledText(-1, "label", "top-full", local.lookup("FWeaSet"));
            display.addListItem(WEATHER, null, weather, false, 0);
        }


        TreeNode volume = new TreeNode();
        // Volume options carry values 0 to 4, in the order shown.
        volume.value = new Integer(MainScreenManager.getInstance().settings.gameSettings.volume);
        volume.addChild(new TreeNode(local.lookup("FRotDisabled"), new Integer(0)));
        volume.addChild(new TreeNode(local.lookup("FRotH"), new Integer(1)));
        volume.addChild(new TreeNode(local.lookup("FRotM"), new Integer(2)));
        volume.addChild(new TreeNode(local.lookup("FRotL"), new Integer(3)));
        volume.addChild(new TreeNode(local.lookup("FRotP"), new Integer(4)));
        display.addTitledText(-1, "label_wrapped", "top-full", local.lookup("FRotSet"));
        display.addListItem(VOLUME, null, volume, false, 0);

        display.addNamedButton(7, "bottomButSmall", local.lookup("BApply"));
        // Apply starts disabled because nothing differs yet from the snapshot taken at the end of
        // setup.
        screen.setItemEnabled(APPLY, false);

        TreeNode menus = new TreeNode();
        menus.addChild(new TreeNode(local.lookup("THlp"), new Integer(HELP_CMD)));
        menus.addChild(new TreeNode(local.lookup("MMain"), new Integer(MAIN_CMD)));
        display.showPrimaryMenu(120, local.lookup("BMenu"), menus);
        display.showSecondaryText(300, local.lookup("BBack"));
        // The snapshot is taken only after the lists exist, since it reads their contents.
        rememberChoices();
        return display;
    }

    public final int handleCommand(int command, int origin, int list) {
        switch (command) {
            case WEATHER:
            case VOLUME:
                // Any list change only re-evaluates whether Apply is enabled; nothing is saved
                // until APPLY.
                updateApplyState();
                return 0;
            case APPLY:
                // Snapshotting before updateApplyState means the comparison finds no difference
                // and Apply is disabled again.
                rememberChoices();
                updateApplyState();
                saveSettings();
                return 0;
            case RESET:
                // Puts the snapshot back into both lists, then recomputes the Apply state.
                screen.updateItemContent(WEATHER, savedChoices[0]);
                screen.updateItemContent(VOLUME, savedChoices[1]);
                updateApplyState();
                return 0;
            default:
                // Unhandled commands, including HELP_CMD and MAIN_CMD, go to NavigationState.
                return super.handleCommand(command, origin, list);
        }
    }


    private void saveSettings() {
        GameSettings settings = MainScreenManager.getInstance().settings.gameSettings;
        if (Settings.isWeather() == 1) {
            // score holds the weather choice and volume the five-way choice; each is read as the
            // Integer value of its list's selected node.
            settings.score = ((Integer) screen.getItemContent(5).value).intValue();
        }

        settings.volume = ((Integer) screen.getItemContent(VOLUME).value).intValue();
        DataStore.getInstance().savePreferences(settings);
        // The message expires five seconds from now, passed as an absolute time in milliseconds.
        screen.showTimedMessage(LocaleStrings.getInstance().lookup("MsgLoadOk"), System.currentTimeMillis() + 5000L);
    }

    public final int handleEvent(WaypointBatch event) {
        return 0;
    }

    public final String toString() {
        return "MapSettingScreenManager";
    }

    private void rememberChoices() {
        savedChoices = new TreeNode[2];
        if (Settings.isWeather() == 1) {
            savedChoices[0] = screen.getItemContent(WEATHER);
        } else {
            // Without weather, slot 0 gets a fresh TreeNode("") so both arrays keep two entries at
            // the same indexes.
            savedChoices[0] = new TreeNode("");
        }

        savedChoices[1] = screen.getItemContent(6);
    }

    private void updateApplyState() {
        TreeNode[] currentChoices = new TreeNode[2];
        if (Settings.isWeather() == 1) {
            currentChoices[0] = screen.getItemContent(WEATHER);
        } else {
            currentChoices[0] = new TreeNode("");
        }

        currentChoices[1] = screen.getItemContent(6);
        // Apply is enabled as soon as any label differs from its snapshot; the loop stops at the
        // first difference.
        boolean allSelected = true;
        for (int i = 0; i < currentChoices.length; ++i) {
            if (!currentChoices[i].label.equals(savedChoices[i].label)) {
                allSelected = false;
                break;
            }
        }
        screen.setItemEnabled(7, !allSelected);
    }

    private void initTitle() {
        // The title joins the TMapConf and THlp strings with a dash.
        title = new StringBuffer().append(LocaleStrings.getInstance().lookup("TMapConf")).append("-").append(LocaleStrings.getInstance().lookup("THlp")).toString();
        statusCode = 49;
    }
}
