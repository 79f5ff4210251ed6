package unnamed;

/**
 * The turn-by-turn ruler laid over the map while guidance runs: the next maneuver's icon, the
 * distance to it and the distance left to the destination, in a band along the bottom of the body
 * ("tbt-ruller": full width, 20 % of the body high). It listens to the route tracker from its
 * creation until stopListening detaches it.
 */
public final class TbtRulerScreen extends LayoutContainer implements EventSink {
    private final LayoutContainer body;
    private final ImageItem turnIcon;
    private final TextItem turnDistance;
    private final TextItem remaining;

    public TbtRulerScreen(int id, LayoutContainer body) {
        super(id, "tbtruler", "tbt-ruller", false);
        this.body = body;
        turnIcon = new ImageItem(1, null, "tbtruler_components", "tbt-ruller-side");
        turnDistance = new TextItem("tbt-ruller-middle", 2, "tbtruler_components", "");
        remaining = new TextItem("tbt-ruller-side2", 3, "tbtruler_side2", "");
        addChild(turnIcon);
        addChild(turnDistance);
        addChild(remaining);
        // A level above the map, which fills the body: laid out and painted over its bottom.
        defaultLength = 1;
        MainScreenManager.getInstance().settings.addListener(this);
        // The maneuvers current when the ruler comes up; the tracker reports only changes.
        onChange(MainScreenManager.getInstance().settings.segmentFrom, MainScreenManager.getInstance().settings.nextSegment);
    }

    /**
     * Called once guidance has stopped, next to the removal of the ruler: stops listening to the
     * route tracker.
     */
    public final void stopListening() {
        MainScreenManager.getInstance().settings.removeListener(this);
    }

    /**
     * Distances in metres; -1 clears the field.
     */
    public final void onKey(int distanceToTurn, int timeLeft, int distanceLeft) {
        turnDistance.setText(formatDistance(distanceToTurn, true));
        remaining.setText(formatDistance(distanceLeft, false));
    }

    /**
     * The icon follows the next maneuver and is sized to the ruler's share of the body height.
     */
    public final void onChange(RouteSegment current, RouteSegment next) {
        int size = body.height * activeStyle.getMargin((byte) 3) / 100
                - turnIcon.getTopInset() - turnIcon.getBottomInset();
        if (size < 1) {
            size = 1;
        }
        turnIcon.setImage(next != null ? next.getIcon(size, size) : null);
        invalidateLayout();
    }

    public final void onStart() {
        turnIcon.setImage(null);
        turnDistance.setText(LocaleStrings.getInstance().lookup("CalcNewRoute"));
        remaining.setText("");
    }

    public final void onDone() {
        turnIcon.setImage(null);
        turnDistance.setText(LocaleStrings.getInstance().lookup("Arrival"));
        remaining.setText("");
    }

    private static String formatDistance(int meters, boolean unitLong) {
        if (meters < 0) {
            return "";
        }
        String[] parts = new String[2];
        TextUtils.getInstance().formatDistance(meters,
                MainScreenManager.getInstance().settings.gameSettings.speedIndex, parts, false, unitLong, unitLong);
        return TextUtils.join(parts, " ");
    }
}
