package unnamed;

import java.util.Vector;

/**
 * Checks made before a search or a route starts, and the search menus built from the brand
 * configuration. A failed check shows its message on the screen and returns false.
 */
public final class RouteChecker {

    private RouteChecker() {
    }

    /**
     * Navigation needs a login with the turn-by-turn subscription (connection mode 2). Without it
     * the subscription is offered: Yes sends 5053 (subscribe and wait), No sends 5054 (close).
     */
    public static boolean checkRegistered(ScreenManager screen) {
        MapController controller = MainScreenManager.getInstance().settings;
        if (controller.loginState == 1 && controller.connMode == 2) {
            return true;
        }
        LocaleStrings strings = LocaleStrings.getInstance();
        screen.showErrorMessage(strings.lookup("MTBTRegShort"), (byte) 2,
                new TreeNode(strings.lookup("BYes"), new Integer(5053)),
                new TreeNode(strings.lookup("BNo"), new Integer(5054)));
        return false;
    }

    /**
     * Shows the error range of a subscription (type 7) answer.
     */
    public static void showProvisionError(WaypointBatch batch, ScreenManager screen) {
        LocaleStrings strings = LocaleStrings.getInstance();
        String text = batch.callback == null ? null : batch.callback.name;
        if (TextUtils.isEmpty(text)) {
            text = strings.lookup("EComProb");
        }
        screen.showErrorMessage(text, (byte) 2, new TreeNode(strings.lookup("BOk"), new Integer(0)), null);
    }

    /**
     * A place labelled as the GPS position needs a fix (or the demo); with lastKnownOk the last
     * known position will do. With needsRegistration the subscription is checked first.
     */
    public static boolean validateLocation(ScreenManager screen, String label, boolean lastKnownOk,
                                           boolean needsRegistration) {
        if (needsRegistration && !checkRegistered(screen)) {
            return false;
        }
        LocaleStrings strings = LocaleStrings.getInstance();
        if (label == null || !label.equals(strings.lookup("GPSPos"))) {
            return true;
        }
        MapController controller = MainScreenManager.getInstance().settings;
        int status = controller.getStatusCode();
        if (status == 2 || status == 3) {
            return true;
        }
        if (lastKnownOk) {
            GeoPoint last = controller.getLastPosition();
            if (last != null && !last.isEmpty()) {
                return true;
            }
        }
        screen.showErrorMessage(strings.lookup("CheckGPS"), (byte) 2,
                new TreeNode(strings.lookup("BOk"), new Integer(0)), null);
        return false;
    }

    /**
     * Both items must hold a place: an Address with a point, or the GPS position, which must then
     * pass validateLocation. The subscription is checked once, with the source.
     */
    public static boolean validateRoute(ScreenManager screen, int sourceId, int destinationId,
                                        boolean lastKnownOk, boolean needsRegistration) {
        LocaleStrings strings = LocaleStrings.getInstance();
        TreeNode source = screen.getItemContent(sourceId);
        TreeNode destination = screen.getItemContent(destinationId);
        String missing = "";
        if (!isPlace(source)) {
            missing = strings.lookup("Src");
        }
        if (!isPlace(destination)) {
            missing = missing.length() == 0 ? strings.lookup("Dst")
                    : strings.lookup("Dst") + " " + "," + " " + missing;
        }
        if (missing.length() > 0) {
            screen.showErrorMessage(strings.lookup("MsgYouShouldFillNextFields") + missing, (byte) 2,
                    new TreeNode(strings.lookup("CommandOk"), new Integer(-1)), null);
            return false;
        }
        return validateLocation(screen, source.label, lastKnownOk, needsRegistration)
                && validateLocation(screen, destination.label, lastKnownOk, false);
    }

    /**
     * validateRoute for starting guidance; a demo runs without a fix, so the last known position
     * is enough for it.
     */
    public static boolean validateRouteEndpoints(ScreenManager screen, int sourceId, int destinationId,
                                                 boolean lastKnownOk, boolean needsRegistration, boolean demo) {
        return validateRoute(screen, sourceId, destinationId, lastKnownOk || demo, needsRegistration);
    }

    private static boolean isPlace(TreeNode item) {
        if (item == null || !(item.value instanceof Address)) {
            return false;
        }
        if (((Address) item.value).subAddress != null) {
            return true;
        }
        return item.label != null && item.label.equals(LocaleStrings.getInstance().lookup("GPSPos"));
    }

    /**
     * Lists the datasets of the POI sections (poi, the brand's own route type) or of the other
     * sections, one menu entry per dataset name with a child per section that has it (label the
     * section name, value the dataset tag). The list is stored under 2102 for the menu screen,
     * whose id is returned: 1022 or 10222. Returns 0 when there is nothing to list.
     */
    public static int selectRoutes(boolean poi) {
        MapController controller = MainScreenManager.getInstance().settings;
        RouteSection[] sections = controller.gameSettings.entries;
        String ownType = controller.gameSettings.address;
        Vector items = new Vector();
        for (int i = 0; sections != null && i < sections.length; i++) {
            if (sections[i] == null || sections[i].routeType.equals(ownType) != poi) {
                continue;
            }
            for (int j = 0; j < sections[i].getSegmentCount(); j++) {
                StringTable segment = sections[i].getSegment(j);
                TreeNode item = null;
                for (int k = 0; k < items.size(); k++) {
                    if (((TreeNode) items.elementAt(k)).label.equals(segment.name)) {
                        item = (TreeNode) items.elementAt(k);
                        break;
                    }
                }
                if (item == null) {
                    item = new TreeNode(segment.name);
                    items.addElement(item);
                }
                item.addChild(new TreeNode(sections[i].name, segment.tag));
            }
        }
        if (items.size() == 0) {
            return 0;
        }
        controller.putValue(2102, items);
        return poi ? 1022 : 10222;
    }
}
