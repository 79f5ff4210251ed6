/*
 * Base for navigation screens: it routes menu commands, refreshes the status LED icon on a
 * throttled schedule, and fills address pickers. handleCommand maps start-navigation and related
 * commands to screen result codes and passes the rest to MainScreenManager. shouldUpdate consults
 * updateLed only once getUpdateInterval milliseconds have passed, and updateLed maps the
 * MapController status code to an icon path. The address helpers build TreeNode lists from the
 * MapController address choices. startNavigation loads a route between the two cached addresses
 * unless the retries setting is 1.
 */
package unnamed;

public abstract class NavigationState {
    private static final String LED_ON = "notifications/ledgreen.png";
    private static final String LED_OFF = "notifications/ledgray.png";
    private static final String LED_SERVER_ALARM = "notifications/ledred.png";
    private static final String LED_DEMO = "notifications/ledsimulation.png";
    /**
     * Starts at -2 so that the first updateLed sets the icon, unless the status code is itself -2.
     */
    private int ledState = -2;
    public int priority;
    public ScreenManager screen;
    public long lastUpdateTime = 0;
    private boolean dirty = false;
    public String title;
    public int statusCode;

    public NavigationState(ScreenManager screen, int priority) {
        this.screen = screen;
        this.priority = priority;

        // Passes this state to settings.handleResponse only when the settings object already
        // exists.
        if (MainScreenManager.getInstance().settings != null) {
            MainScreenManager.getInstance().settings.handleResponse(this);
        }

        if (screen != null) {
            // Reserves 18% of the free height with integer division: 200 free pixels give 36.
            screen.setHeightOverride((screen.getFreeHeight() * 18) / 100);
        }
    }

    /**
     * The screen argument is ignored; only the priority changes.
     */
    public void setPriority(ScreenManager screen, int priority) {
        this.priority = priority;
    }

    public int handleCommand(int data, int level, int info) {
        MapController mc = MainScreenManager.getInstance().settings;
        switch (data) {
            // Commands 123 and 124 both reset the start address to the default location before
            // starting navigation, with and without an alternative route respectively.
            case 123: {
                mc.cacheA.subAddress = MainScreenManager.getInstance().settings.createDefaultLocation();
                return this.startNavigation(true);
            }
            case 124: {
                mc.cacheA.subAddress = MainScreenManager.getInstance().settings.createDefaultLocation();
                return this.startNavigation(false);
            }
            case 125: {
                return 1163;
            }
            case 126: {
                return 121;
            }
            case 302: {
                // Drops the value stored under this state's status code, then stores null, the
                // title and the status code under key 117 before returning 117.
                mc.removeValue(this.statusCode);
                mc.putValue(117, new Object[]{null, this.title, new Integer(this.statusCode)});
                return 117;
            }
            case 5053: {
                mc.requestChange(true, 2);
                this.screen.showErrorMessage(LocaleStrings.getInstance().lookup("MsgWaitRegTBT"), (byte) 2, (TreeNode) null, (TreeNode) null);
                return 0;
            }
            case 5054: {
                this.screen.removeMessage(2000);
                return 0;
            }
        }
        // Any command not handled above goes to the global menu handler.
        return MainScreenManager.getInstance().handleMenuAction(data);
    }

    public abstract int handleEvent(WaypointBatch batch);

    public abstract String toString();

    public final boolean shouldUpdate() {
        if (!this.isIntervalElapsed()) {
            return false;
        }
        return this.updateLed();
    }

    public boolean updateLed() {
        // dirty is consumed here; it is cleared even when no refresh follows.
        boolean refresh = this.dirty;
        this.dirty = false;

        int ledState = MainScreenManager.getInstance().settings.getStatusCode();
        if (this.ledState != ledState) {
            // A status other than 1, 2, 3 or -1 shows the gray LED, and -1 clears the icon with a
            // null path.
            String path = LED_OFF;
            switch (ledState) {
                case 1: {
                    path = LED_SERVER_ALARM;
                    break;
                }
                case 2: {
                    path = LED_ON;
                    break;
                }
                case 3: {
                    path = LED_DEMO;
                    break;
                }
                case -1: {
                    path = null;
                }
            }
            this.screen.setIconPath(path);
            this.ledState = ledState;
            refresh = true;
        }
        // When a refresh is already due, the deadline is still checked but its result is ignored.
        // Otherwise the deadline check alone decides the result.
        if (refresh) {
            this.screen.checkDeadline();
            return true;
        }
        return this.screen.checkDeadline();
    }

    /**
     * Returns true and records the time once the update interval has passed since the last accepted update
     */
    private final boolean isIntervalElapsed() {
        long timeStamp = System.currentTimeMillis();
        if (timeStamp - this.lastUpdateTime >= (long) this.getUpdateInterval()) {
            this.lastUpdateTime = timeStamp;
            return true;
        }
        return false;
    }

    /**
     * Minimum time between updates in milliseconds
     */
    public int getUpdateInterval() {
        return 300;
    }

    public boolean acceptState(MapController m) {
        return true;
    }

    public void onIdle() {
    }

    /**
     * Shorthand for addRouteItemFull with no extra node and placeFirst and clearID off.
     */
    public final void addRouteItem(String title, Address inputAddr, Address existingAddr, int[] fields,
                                   int itemId, boolean singleItem, boolean sort) {
        this.addRouteItemFull(title, inputAddr, existingAddr, fields, itemId, singleItem, sort, null, false, false);
    }

    public final void addRouteItemFull(String title, Address inputAddr, Address existingAddr,
                                       int[] appendFields, int itemId, boolean singleValue, boolean resetList,
                                       TreeNode addressData, boolean placeFirst, boolean clearID) {
        TreeNode addrNode = MainScreenManager.getInstance().settings.getAddressChoices(existingAddr, appendFields);
        TreeNode addrList = null;
        Address matched = null;

        // With an input address, the list label is its formatted fields. The value is the first
        // choice that matches on appendFields, or the same formatted text when none matches. All
        // choices are then appended as children.
        if (inputAddr != null) {
            if (addrNode != null) {
                for (int i = 0; i < addrNode.childCount(); i++) {
                    Address candidate = (Address) addrNode.getChild(i).value;

                    if (candidate.matchesAll(inputAddr, appendFields)) {
                        matched = candidate;
                        break;
                    }
                }
            }

            if (matched != null) {
                addrList = new TreeNode(inputAddr.formatFields(appendFields), matched);
            } else {
                addrList = new TreeNode(inputAddr.formatFields(appendFields), inputAddr.formatFields(appendFields));
            }

            if (addrNode != null) {
                for (int i = 0; i < addrNode.childCount(); i++) {
                    addrList.addChild(addrNode.getChild(i));
                }
            }
        }

        // resetList adds a new list item. Without an input address it reuses the choices node, or
        // an empty node when there are no choices but addressData is given. With neither, null is
        // passed.
        if (resetList) {
            if (addrList == null) {
                addrList = (addrNode != null || addressData == null) ? addrNode : new TreeNode();
            }
            if (addressData != null) {
                // addressData becomes child 0. placeFirst copies its value into the list, and
                // clearID then overrides that value with an empty Address and an empty label.
                addrList.insertChild(addressData, 0);
                if (placeFirst) {
                    addrList.value = addressData.value;
                }
                if (clearID) {
                    addrList.value = new Address();
                    addrList.label = "";
                }
            }
            this.screen.addListItem(itemId, LocaleStrings.getInstance().lookup(title), addrList, singleValue, 0);
            return;
        }

        // Without resetList, the item's combo content is replaced by the choices. A String value
        // already shown in the item is kept as both label and value.
        TreeNode mergedList;
        if (addrNode != null) {
            mergedList = addrNode;
        } else {
            mergedList = new TreeNode();
        }

        Object itemContent = this.screen.getItemContent(itemId).value;
        if (itemContent != null && !(itemContent instanceof Address) && (itemContent instanceof String)) {
            mergedList.label = (String) itemContent;
            mergedList.value = itemContent;
        }
        this.screen.setComboContent(itemId, mergedList);
    }

    /**
     * Builds the search-source menu under a root labelled with the address title, prefixed by its
     * version text and " - " when that text is present. The entry whose type id equals addressType
     * is left out. GPS position appears only when includeCurrentPos is set, and the two POI
     * searches appear only when hasMismatch or hasMatch respectively is set. Entries are
     * recognised by their localized text.
     */
    public static TreeNode buildSearchList(int addressType, Address addressData, boolean includeCurrentPos) {
        // Menu labels
        String usrPosition = LocaleStrings.getInstance().lookup("GPSPos");
        String uFavoritesList = LocaleStrings.getInstance().lookup("MFavorit");
        String uLastResList = LocaleStrings.getInstance().lookup("MLastRes");
        String uByAddress = LocaleStrings.getInstance().lookup("MSearchAdr");
        String uGooglePOIList = LocaleStrings.getInstance().lookup("MSearchGP");
        String uNavitelPOIList = LocaleStrings.getInstance().lookup("MSearchPoi");

        String[] inputText = {usrPosition, uFavoritesList, uLastResList, uByAddress, uGooglePOIList, uNavitelPOIList};
        Integer[] inputType = {
                new Integer(-20), new Integer(114), new Integer(107),
                new Integer(1021), new Integer(10222), new Integer(1022)
        };

        TreeNode root = new TreeNode(inputText.length);
        if (addressData != null) {
            String additionalInfo;
            if ((additionalInfo = addressData.getVersionText()) != null && additionalInfo.length() > 0) {
                additionalInfo = additionalInfo + " - ";
            } else {
                additionalInfo = "";
            }
            root.label = additionalInfo + addressData.getTitle();
            root.value = addressData;
        }

        String origin = LocaleStrings.getInstance().lookup("MSearchGP");
        String destination = LocaleStrings.getInstance().lookup("MSearchPoi");

        for (int i = 0; i < inputText.length; i++) {
            if (inputType[i].intValue() == addressType) {
                continue;
            }

            if (inputText[i].equals(origin) || inputText[i].equals(destination)) {
                if ((inputText[i].equals(origin) && MainScreenManager.getInstance().settings.gameSettings.hasMismatch) || (inputText[i].equals(destination) && MainScreenManager.getInstance().settings.gameSettings.hasMatch)) {
                    root.addChild(new TreeNode(inputText[i], inputType[i]));
                }
            } else {
                if (inputText[i].equals(LocaleStrings.getInstance().lookup("GPSPos"))) {
                    if (includeCurrentPos) {
                        root.addChild(new TreeNode(inputText[i], inputType[i]));
                    }
                } else {
                    root.addChild(new TreeNode(inputText[i], inputType[i]));
                }
            }
        }

        return root;
    }

    /**
     * Always stores the message entry under key 118 first. When retries is 1, it returns 1123 or
     * 1124 without loading. Otherwise it refreshes the start position, loads the map between the
     * two cached addresses, and returns 118 with an alternative route or 113 without.
     */
    public final int startNavigation(boolean withAlternative) {
        MainScreenManager.getInstance().settings.putValue(118, new Object[]{"", LocaleStrings.getInstance().lookup("TMsg"), new Integer(10)});

        if (MainScreenManager.getInstance().settings.gameSettings.retries == 1) {
            if (withAlternative) {
                return 1123;
            }
            return 1124;
        }
        syncGpsPosition();

        MainScreenManager.getInstance().settings.loadMap(MainScreenManager.getInstance().settings.cacheA.subAddress, MainScreenManager.getInstance().settings.cacheB.subAddress, withAlternative);

        if (withAlternative) {
            return 118;
        }
        return 113;
    }

    public boolean isActive() {
        return true;
    }

    /**
     * Replaces the start address with the default location only when its note equals the localized
     * GPS position label and the status code is 2.
     */
    public static void syncGpsPosition() {
        if (LocaleStrings.getInstance().lookup("GPSPos").equals(MainScreenManager.getInstance().settings.cacheA.note)) {
            if (MainScreenManager.getInstance().settings.getStatusCode() == 2) {
                MainScreenManager.getInstance().settings.cacheA.subAddress = MainScreenManager.getInstance().settings.createDefaultLocation();
            }
        }
    }

    public boolean canExit() {
        return true;
    }

    public final void flushScreen() {
        this.screen.showWaiting();
    }

    /**
     * Only forwards the active flag to the screen's communication-problem display; blob and type
     * are unused here.
     */
    public void onStateChanged(boolean active, KeyedBlob blob, int type) {
        this.screen.showCommProblem(active);
    }

    /**
     * Marks the state dirty so that the next updateLed returns true, and dismisses the top
     * message.
     */
    public final void requestRefresh() {
        this.dirty = true;
        this.screen.dismissTopMessage();
    }
}
