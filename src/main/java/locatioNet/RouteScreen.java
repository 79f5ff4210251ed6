/*
 * Runs a multi-state form screen where the user fills in search criteria and route endpoints, then
 * launches address, point, favourite or route searches. Each screen state (0 to 8) shows one row
 * list from stateItems, and every row is an item number that indexes the per-item tables for
 * label, kind, record, field and option set. Item values live in the shared records in
 * BaseScreen.app.mapView.cellValues: states 6 to 8 share record 1, and route state reads slots 5,
 * 6 and 4. layoutRows fills parallel row arrays that drawContent and handleKey then index by the
 * selected row, so layout must run before any paint or key press. Choosing a row opens either a
 * ListMenu choice list, whose picks arrive in handleSoftAction, or a TextBox whose text applyEdit
 * writes back.
 */
package locatioNet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * Per-item tables are indexed by the item number stored in rowItems, not by row position, so the
 * same item (for example 7 or 25) behaves the same in every state that lists it.
 */
public final class RouteScreen extends BaseScreen {

    // Maps every item to the field index of its record
    private static final int[] ITEM_VALUE_ALIGN = { 0, 101, 100, 8, 9, 0, 101, 11, 16, 17, 105, 105, 0, 0, 1, 2, 11, 13,
            101, 100, 12, 11, 13, 101, 105, 999, 105, 999, 999 };

    // Input constraints of the text box opened for an item
    private static final int[] ITEM_INPUTTYPE = { 0, 0, 0, 2, 2, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0 };

    // Extra width of the popup list of an item
    private final int[] itemExtra = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            BaseScreen.screenWidth / 6, 0, 0, 0, 0 };

    // Kind of every item (0 = button, 1 = text field, anything else = list)
    private final int[] itemKind = { 8, 7, 5, 1, 1, 7, 4, 5, 4, 4, 6, 6, 1, 3, 4, 3, 1, 1, 5, 5, 5, 5, 5, 5, 8, 0, 1, 0,
            0 };

    // Record index an item belongs to
    private static final int[] groupList = { 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 5, 5, 5, 4, 4, 4, 2, 2, 2, 2, 3, 3, 3, 3,
            999, 999, 999, 999, 999 };

    // Fields written by an edit: the first receives the text, the others are cleared
    private static final int[][] itemFlags = { { 0, 2 }, { 3, 2, 4 }, { 5, 6, 7 }, { 8 }, { 9 }, { 0, 2 }, { 3, 2, 4 },
            { 11 }, { 16 }, { 17 }, new int[0], new int[0], new int[0], { 0 }, { 1 }, { 2 }, { 11 }, { 13 },
            { 3, 2, 4 }, { 5, 6, 7 }, { 12 }, { 11 }, { 13 }, { 3, 2, 4, 13 }, new int[0] };

    // Screen titles
    private String[] titleMenu = { MapMIDlet.stringTable.get(24), MapMIDlet.stringTable.get(25), MapMIDlet.stringTable.get(28),
            MapMIDlet.stringTable.get(29), MapMIDlet.stringTable.get(37), MapMIDlet.stringTable.get(Strings.ROUTE_TITLE),
            MapMIDlet.stringTable.get(84), MapMIDlet.stringTable.get(26), MapMIDlet.stringTable.get(27) };

    // Item labels
    private String[] menuItemNames = { MapMIDlet.stringTable.get(219), // 0
            MapMIDlet.stringTable.get(104), // 1
            MapMIDlet.stringTable.get(105), // 2
            MapMIDlet.stringTable.get(106), // 3
            MapMIDlet.stringTable.get(107), // 4
            MapMIDlet.stringTable.get(219), // 5
            MapMIDlet.stringTable.get(108), // 6
            MapMIDlet.stringTable.get(109), // 7
            MapMIDlet.stringTable.get(110), // 8
            MapMIDlet.stringTable.get(111), // 9
            MapMIDlet.stringTable.get(112), // 10
            MapMIDlet.stringTable.get(113), // 11
            MapMIDlet.stringTable.get(114), // 12
            MapMIDlet.stringTable.get(115), // 13
            MapMIDlet.stringTable.get(116), // 14
            MapMIDlet.stringTable.get(117), // 15
            MapMIDlet.stringTable.get(118), // 16
            MapMIDlet.stringTable.get(119), // 17
            MapMIDlet.stringTable.get(104), // 18
            MapMIDlet.stringTable.get(105), // 19
            MapMIDlet.stringTable.get(121), // 20
            MapMIDlet.stringTable.get(220), // 21
            MapMIDlet.stringTable.get(122), // 22
            MapMIDlet.stringTable.get(104), // 23
            MapMIDlet.stringTable.get(120), // 24
            MapMIDlet.stringTable.get(85), // 25
            MapMIDlet.stringTable.get(190), // 26
            MapMIDlet.stringTable.get(Strings.START_TRIP), // 27
            MapMIDlet.stringTable.get(Strings.SHOW_ROUTE) }; // 28

    /**
     * True when the route origin is the live GPS position. It is set in the constructor when a GPS
     * device exists and by origin choice 0 in handleSoftAction. It makes valueOf(10) show the
     * current-position text, keeps slot 5 in resetRecords and changes two flags in buildMenuGrid.
     */
    private boolean hasRoute;

    /**
     * Static, so the route-state row survives a new instance. moveSelection writes it only in
     * state 5, validateSelection points it at the missing endpoint, and rebuildLayout restores it
     * on entering state 5.
     */
    private static int lastSelected = 0;
    /**
     * Row position into rowItems and the other row arrays, not an item number. rowItems[selected]
     * yields the item whose tables apply.
     */
    private int selected = 0;
    /**
     * True while a choice list or result popup is open. handleKey then feeds keys to that list.
     * Only the two show methods set it, and resetMenus and closeEditor clear it.
     */
    private boolean inDialog = false;

    // Items shown on every screen state
    private final int[][] stateItems = { { 1, 2, 3, 25 }, { 7, 6, 8, 9, 25 }, { 16, 17, 18, 19, 25 },
            { 20, 21, 22, 23, 25 }, { 13, 14, 15 }, { 10, 11, 27, 25 }, { 7, 9, 25 }, { 7, 6, 25 },
            { 24, 7, 9, 25 } };

    /**
     * Width of every value field and of the choice list popup. It is screenWidth - valueColumnX -
     * 18 in the side-by-side layout and screenWidth - 18 in route state.
     */
    private int labelWidth;
    /**
     * Widest label in labelFont plus 7. Value fields start 9 pixels to the right of it in
     * left-to-right layout.
     */
    private int valueColumnX;
    /**
     * Copy of the state's item list. It and rowHeights, rowWidths, rowY, rowX, rowIconX and
     * rowTextY always have equal length because layoutRows reallocates them together.
     */
    private int[] rowItems;
    private int[] rowHeights;
    private int[] rowWidths;
    /**
     * Top of each row's value field or button. drawRow draws the field there and drawPopup uses it
     * as the preferred top of a list.
     */
    private int[] rowY;
    /**
     * Left edge of each value field or button, used for both the field rectangle and the choice
     * list position.
     */
    private int[] rowX;
    /**
     * Horizontal anchor of the label, 9 pixels in from the left edge, or from the right edge when
     * text runs right to left.
     */
    private int[] rowIconX;
    /**
     * Vertical position of each row's label. It sits 5 below the field top side by side, or above
     * the field in route state.
     */
    private int[] rowTextY;

    // TextBox object used for editing
    private TextBox editBox;
    // ListMenu object used for the choice list of an item
    private ListMenu listMain;

    // ListMenu object used for the result list
    private ListMenu listPopup;

    // History search parameters
    private static final int[] LOGS_INDEX = { 2, 3 };

    /**
     * Used as the search key indexes for items 1, 6 and 23, while LOGS_INDEX serves item 2. Both
     * go to findHistory with a prefix from the current record.
     */
    private static final int[] LOGS_ITEMS = { 0, 2 };

    // Characters not allowed in edited values
    private static final char[] RESERVED_CHARS = { '#', '$', '^', '\n', ',' };

    // Line height varies depending on device resolution
    private static int rowHeight;

    // Background images of some screen states
    Image backImage = null, mapBackImage = null;

    // Index of the option set used for an item's choice list
    public int[] itemOptType = { 1, 3, 2, 0, 0, 1, 2, 3, 4, 5, 9, 10, 0, 6, 7, 8, 0, 0, 2, 3, 11, 11, 11, 11 };

    // Option sets for the choice lists
    private String[][] OPTTYPE = { new String[0], new String[0], new String[0], new String[0],
            { Strings.text[179], Strings.text[162], Strings.text[163] },
            { "1 " + Strings.text[14], "5 " + Strings.text[14], "10 " + Strings.text[14] },
            { Strings.text[164], Strings.text[165] },
            { Strings.text[166], Strings.text[167], Strings.text[168], Strings.text[169], Strings.text[170],
                    Strings.text[171], Strings.text[172], Strings.text[173] },
            { Strings.text[174], Strings.text[175] },
            { Strings.text[Strings.CURRENT_POSITION], Strings.text[64], Strings.text[69], Strings.text[65],
                    Strings.text[23], Strings.text[67], Strings.text[203] },
            { Strings.text[64], Strings.text[69], Strings.text[65], Strings.text[23], Strings.text[67],
                    Strings.text[203] },
            { "1", "2" } };

    // Default values of the search settings
    public String[] defaultNames = { MapMIDlet.stringTable.get(179), MapMIDlet.stringTable.get(162),
            MapMIDlet.stringTable.get(163) };
    /**
     * Default text for record 4 field 0, picked by stored search setting 3 in onActivate and
     * resetRecords, so that setting must be 0 or 1 to stay inside this two-entry array.
     */
    public String[] menuItemValues2 = { MapMIDlet.stringTable.get(164), MapMIDlet.stringTable.get(165) };
    /**
     * Default text for record 4 field 1, indexed by stored search setting 4, which must lie in 0
     * to 7.
     */
    public String[] menuItemNames2 = { MapMIDlet.stringTable.get(166), MapMIDlet.stringTable.get(167), MapMIDlet.stringTable.get(168),
            MapMIDlet.stringTable.get(169), MapMIDlet.stringTable.get(170), MapMIDlet.stringTable.get(171), MapMIDlet.stringTable.get(172),
            MapMIDlet.stringTable.get(173) };
    /**
     * Default text for record 4 field 2, indexed by stored search setting 5, which must be 0 or 1.
     */
    public String[] menuItemLabels = { MapMIDlet.stringTable.get(174), MapMIDlet.stringTable.get(175) };

    /**
     * Text colour passed to drawButton for the most recent button: white when highlighted, opaque
     * black otherwise.
     */
    int lastColor;

    // Constructor of route screen
    protected RouteScreen() {
        // With at least one GPS device, slot 5 (the route origin) is seeded from a new MapPoint
        // built from the current GPS point, so route state starts from the current position and
        // hasRoute reflects that.
        if (BaseScreen.app.bluetooth.startCount > 0) {
            BaseScreen.app.mapView.cellValues[5] = new ItemRecord(0);
            BaseScreen.app.mapView.cellValues[5].subItem = new MapPoint(BaseScreen.app.bluetooth.position);
            hasRoute = true;
        } else
            hasRoute = false;
    }

    // Method called before screen is displayed
    protected final void onActivate() {
        // The options menu is closed first, so a menu left open on an earlier visit does not cover
        // the freshly prepared form.
        closeMenu(false);

        // Records 0, 2, 3 and 4 are created only when absent, so values typed on earlier visits
        // survive. Each new record is pre-filled with the app's current nation and region names in
        // fields 0 and 1.
        if (BaseScreen.app.mapView.cellValues[0] == null) {
            BaseScreen.app.mapView.cellValues[0] = new ItemRecord(0);
            BaseScreen.app.mapView.cellValues[0].subItem = new MapPoint();
            BaseScreen.app.mapView.cellValues[0].fields[0] = MapMIDlet.instance.nation;
            BaseScreen.app.mapView.cellValues[0].fields[1] = MapMIDlet.instance.regionName;
        }

        // Record 1, used by states 6 to 8, is rebuilt on every activation, unlike the others. Its
        // old values, and the favourite label cleared next, never carry over.
        BaseScreen.app.mapView.cellValues[1] = new ItemRecord(1);
        BaseScreen.app.mapView.searchLabelText = "";

        BaseScreen.app.mapView.cellValues[1].subItem = new MapPoint();

        BaseScreen.app.mapView.cellValues[1].fields[0] = MapMIDlet.instance.nation;
        BaseScreen.app.mapView.cellValues[1].fields[1] = MapMIDlet.instance.regionName;

        // Field 16 takes the default name chosen by stored setting 1. defaultNames holds one
        // entry per choice of item 8.
        BaseScreen.app.mapView.cellValues[1].fields[16] = defaultNames[BaseScreen.app.readSearchSetting(1)];
        // Setting 2 is stored as its decimal string. valueOf(9) parses it back with
        // Integer.parseInt to pick the entry of option set 5, so the field must stay numeric.
        BaseScreen.app.mapView.cellValues[1].fields[17] = BaseScreen.app.readSearchSetting(2) + "";

        if (BaseScreen.app.mapView.cellValues[2] == null) {
            BaseScreen.app.mapView.cellValues[2] = new ItemRecord(2);
            BaseScreen.app.mapView.cellValues[2].subItem = new MapPoint();
            BaseScreen.app.mapView.cellValues[2].fields[0] = MapMIDlet.instance.nation;
            BaseScreen.app.mapView.cellValues[2].fields[1] = MapMIDlet.instance.regionName;
        }

        if (BaseScreen.app.mapView.cellValues[3] == null) {
            BaseScreen.app.mapView.cellValues[3] = new ItemRecord(3);
            BaseScreen.app.mapView.cellValues[3].subItem = new MapPoint();
            BaseScreen.app.mapView.cellValues[3].fields[0] = MapMIDlet.instance.nation;
            BaseScreen.app.mapView.cellValues[3].fields[1] = MapMIDlet.instance.regionName;
            // Fields 12 and 13 start as empty strings because activateItem, valueOf(22) and action
            // 240 call length() or trim() on them directly.
            BaseScreen.app.mapView.cellValues[3].fields[12] = "";
            BaseScreen.app.mapView.cellValues[3].fields[13] = "";
        }

        if (BaseScreen.app.mapView.cellValues[4] == null) {
            BaseScreen.app.mapView.cellValues[4] = new ItemRecord(4);

            // Record 4 gets no position. It only holds three option texts, taken from the stored
            // settings 3, 4 and 5.
            BaseScreen.app.mapView.cellValues[4].fields[0] = menuItemValues2[BaseScreen.app.readSearchSetting(3)];
            BaseScreen.app.mapView.cellValues[4].fields[1] = menuItemNames2[BaseScreen.app.readSearchSetting(4)];
            BaseScreen.app.mapView.cellValues[4].fields[2] = menuItemLabels[BaseScreen.app.readSearchSetting(5)];
        }

        // Both lists are reused across visits. reset empties them, and size() of zero is what
        // refreshState, handleKey and drawContent treat as no list shown.
        if (listMain == null) {
            listMain = new ListMenu(false, this);
        } else {
            listMain.reset();
        }
        if (listPopup == null) {
            listPopup = new ListMenu(false, this);
            // A freshly created popup is already empty, so the return only skips the redundant
            // reset.
            return;
        }
        listPopup.reset();
    }

    // Rebuild screen on layout
    protected final void rebuildLayout() {
        // Update the search label and the records
        if (screenState == 5) {
            // In route state, button item 25 gets the label of text 217 instead of the search
            // label 85.
            menuItemNames[25] = MapMIDlet.stringTable.get(217);
        } else {
            menuItemNames[25] = MapMIDlet.stringTable.get(85);
            // Outside route state, a nonzero pendingAction value makes resetRecords clear the
            // state's record and move the selection to the top before the rows are laid out.
            if (pendingAction != 0)
                resetRecords();
        }

        // initMenu runs before layout so the options menu built from buildMenuGrid matches the new
        // screenState and the current hasRoute value.
        initMenu();

        String title = "";
        // A mode suffix is appended to the title only outside states 4 and 5. Flags 65536 and
        // 131072 choose text 98 or 99, and any other value leaves the plain title.
        if (screenState != 5 && screenState != 4)
            if (pendingAction == 65536)
                title = " (" + Strings.text[98] + ")";
            else if (pendingAction == 131072)
                title = " (" + Strings.text[99] + ")";

        // titleMenu is indexed directly by screenState, so states must stay within 0 to 8.
        showMessage(titleMenu[screenState] + title);

        // Layout all the rows according to the current screen state
        layoutRows(stateItems[screenState]);

        // Loads up the background images
        if (screenState == 3)
            backImage = BaseScreen.app.loadImage("gpBack.png");
        else
            backImage = null;

        // Only states 7 and 8 load the map background. Other states drop the reference so
        // drawStateImage skips drawing it.
        if (screenState != 7 && screenState != 8)
            mapBackImage = null;
        else
            mapBackImage = BaseScreen.app.loadImage("mapaBack.png");

        // Selects the proper menu item for highlight
        if (screenState == 5) {
            // Route state restores the remembered row, then clears the app stack and pushes two
            // fixed entries each time it is laid out. Every other state starts at row 0.
            selected = lastSelected;
            // The stack is cleared before the two pushes, so repeated layouts of route state do
            // not stack up extra entries.
            BaseScreen.app.clearStack();
            BaseScreen.app.pushStack(0);
            BaseScreen.app.pushStack(50331653);
        } else {
            selected = 0;
        }

        String[] favorites;
        // The assignment inside the condition runs only in state 8, and the null test comes before
        // the length test, so a null favourites array never reaches the length call.
        if (screenState == 8 && ((favorites = BaseScreen.app.getFavoriteNames()) == null || favorites.length == 0)) {
            MapMIDlet.instance.showMessage(Strings.text[144], 3, Strings.text[89], 0, Strings.text[190], 2, false);
        }
    }

    // Method called when new state is being set
    protected final void refreshState() {
        // When a dialog is being shown set just the dialog commands
        if (popupLines != null && popupLines.length > 0) {
            // While popup lines exist, only OK and Back are offered and the list-dependent labels
            // below are skipped.
            setLeftLabel(BaseScreen.statusText, BaseScreen.spacing);
            setRightLabel(BaseScreen.hintText, BaseScreen.margin);
            return;
        }
        // Set the center button label
        setCenterLabel(Strings.text[190], 5);
        // Set the left button label
        if (listMain.size() <= 0 && listPopup.size() <= 0) {
            // With no list open, the left key offers the options menu (command 26). With a list
            // open, it offers command 7, which handleKey uses to close the list.
            setLeftLabel(Strings.text[89], 26);
        } else {
            setLeftLabel(Strings.text[88], 7);
        }
        // Set the right button label
        setRightLabel(Strings.text[86], 1);
    }

    // Method that lays out all the items of the screen
    private void layoutRows(int[] menuItems) {
        // Helper variables for calculating the layout
        int totalH, rowGap, startY;
        // Rowheight is platform dependent
        rowHeight = 16 * BaseScreen.lineHeight / 10 + 2;
        // Every row array is reallocated to the item count, so a state change never leaves stale
        // rows from a longer list.
        rowItems = new int[menuItems.length];
        rowHeights = new int[menuItems.length];
        rowWidths = new int[menuItems.length];
        rowY = new int[menuItems.length];
        rowTextY = new int[menuItems.length];
        rowX = new int[menuItems.length];
        rowIconX = new int[menuItems.length];
        // rowItems holds a copy, so later layouts cannot alter the shared stateItems rows through
        // it.
        System.arraycopy(menuItems, 0, rowItems, 0, menuItems.length);
        valueColumnX = 0;
        totalH = 0;
        // Calculate how much space each row needs
        for (int i = 0; i < menuItems.length; i++) {
            // valueColumnX accumulates the widest label width across all items of the state.
            valueColumnX = Math.max(valueColumnX, Fonts.menuFont.stringWidth(labelOf(menuItems[i])));
            rowHeights[i] = rowHeight;
            // The 42 percent width is used only by buttons. On a 240-pixel screen it gives 100
            // pixels, and route state may widen it later.
            rowWidths[i] = 42 * BaseScreen.screenWidth / 100;
        }
        int rowCount;
        // Route state puts every label above its value
        if (screenState != 5) {
            // Side-by-side states need one row height per item.
            rowCount = menuItems.length;
        } else {
            // Route state needs two more rows than items. With items {10, 11, 27, 25}, each of the
            // two field items uses two rows (label over value) and each button one, so 4 items
            // count 6 rows.
            rowCount = menuItems.length + 2;
        }
        // Row total height
        totalH = rowHeight * rowCount;
        // Adding some space to the value column
        valueColumnX += 7;
        // Spread the remaining space between the rows
        rowGap = (BaseScreen.screenHeight - BaseScreen.bottomBarHeight - BaseScreen.topBarHeight - totalH + rowCount / 2) / (rowCount + 1);

        // Determine Y starting point for the first row
        startY = (BaseScreen.screenHeight - BaseScreen.bottomBarHeight - BaseScreen.topBarHeight - totalH - rowGap * (rowCount + 1)) / 2;

        int rowYPos;
        if (screenState != 5) {
            // The first row starts below the top bar by one gap plus the centring offset.
            rowYPos = BaseScreen.topBarHeight + rowGap + startY;

            // Column X Starting positions
            labelWidth = BaseScreen.screenWidth - valueColumnX - 18;
            for (int i = 0; i < menuItems.length; i++) {
                // Assign values according to current language orientation
                if (BaseScreen.rightToLeft) {
                    // Right-to-left labels anchor 9 pixels in from the right edge. drawRow pairs
                    // this with RIGHT alignment.
                    rowIconX[i] = BaseScreen.screenWidth - 9;
                } else {
                    rowIconX[i] = 9;
                }
                if (BaseScreen.rightToLeft) {
                    // Substituting labelWidth gives screenWidth - 9 - valueColumnX - (screenWidth
                    // - valueColumnX - 18) = 9, so right-to-left fields sit flush left at 9 while
                    // labels take the right side.
                    rowX[i] = BaseScreen.screenWidth - 9 - valueColumnX - labelWidth;
                } else {
                    rowX[i] = valueColumnX + 9;
                }
                rowY[i] = rowYPos;
                // The label is drawn 5 pixels below the field top so it lines up with the value
                // text.
                rowTextY[i] = (rowYPos + 5);
                rowYPos += (rowHeight + rowGap);
            }
            // The early return keeps the stacked route layout below from overwriting these
            // positions.
            return;
        }

        rowYPos = BaseScreen.topBarHeight + rowGap + startY;
        // Column X Starting positions
        labelWidth = BaseScreen.screenWidth - 18;
        // Only the field items are placed here. The last two entries of every route row list are
        // buttons and are placed after the loop.
        for (int i = 0; i < menuItems.length - 2; i++) {
            // Assign values according to current language orientation
            if (BaseScreen.rightToLeft) {
                rowIconX[i] = BaseScreen.screenWidth - 9;
                // This evaluates to 9 as well, so both text directions place the full-width field
                // at the same x.
                rowX[i] = BaseScreen.screenWidth - 9 - labelWidth;
            } else {
                rowIconX[i] = 9;
                rowX[i] = 9;
            }

            // The label takes the top of the slot and the field starts lineHeight + 5 below it.
            // The slot then consumes two row heights and two gaps, matching the doubled rowCount.
            rowTextY[i] = rowYPos;
            rowY[i] = (rowYPos + BaseScreen.lineHeight + 5);
            rowYPos += (rowHeight * 2 + rowGap * 2);
        }
        // The last two rows are buttons
        int w = Fonts.titleFont.stringWidth(menuItemNames[menuItems[menuItems.length - 1]]);

        if (Fonts.titleFont.stringWidth(menuItemNames[menuItems[menuItems.length - 2]]) > w)
            w = Fonts.titleFont.stringWidth(menuItemNames[menuItems[menuItems.length - 2]]);
        // The width is 131 percent of the text, clamped between 42 and 91 percent of the screen.
        // On a 240-pixel screen, an 80-pixel label gives 104, which lies between 100 and 218.
        w = Math.min(Math.max(BaseScreen.screenWidth * 42 / 100, w * 131 / 100), BaseScreen.screenWidth * 91 / 100);

        // Assign values according to current language orientation
        if (BaseScreen.rightToLeft) {
            rowY[menuItems.length - 2] = rowYPos;
            rowWidths[menuItems.length - 2] = w;
            rowX[menuItems.length - 2] = (BaseScreen.screenWidth - rowWidths[menuItems.length - 2]) / 2;
            rowX[menuItems.length - 2] = 9;
            rowYPos += (rowHeight + rowGap);
            rowY[menuItems.length - 1] = rowYPos;
            rowWidths[menuItems.length - 1] = w;
            rowX[menuItems.length - 1] = (BaseScreen.screenWidth - rowWidths[menuItems.length - 1]) / 2;
            rowX[menuItems.length - 1] = 9;
        } else {
            rowY[menuItems.length - 2] = rowYPos;
            rowWidths[menuItems.length - 2] = w;
            rowX[menuItems.length - 2] = (BaseScreen.screenWidth - rowWidths[menuItems.length - 2]) / 2;
            rowX[menuItems.length - 2] = 9;
            rowYPos += (rowHeight + rowGap);
            rowY[menuItems.length - 1] = rowYPos;
            rowWidths[menuItems.length - 1] = w;
            rowX[menuItems.length - 1] = (BaseScreen.screenWidth - rowWidths[menuItems.length - 1]) / 2;
            rowX[menuItems.length - 1] = 9;
        }
    }

    // Method called for handling key presses
    protected final void handleKey(int keyCode, int action) {

        // The item number is read before any branch, so a key press needs layoutRows to have
        // filled rowItems.
        int arrayInt = rowItems[selected];

        // Right softkey closes the lists
        if (keyCode == BaseScreen.softRightKey) {
            // Closing while the result popup is open also clears record 3 field 12, discarding the
            // name that started that result search.
            if (listPopup.size() > 0)
                BaseScreen.app.mapView.cellValues[3].fields[12] = "";
            resetMenus();
            return;
        }

        // Left softkey
        if (keyCode == BaseScreen.softLeftKey) {

            // With no list open, the left softkey acts like menu action 239.
            if (listMain.size() <= 0 && listPopup.size() <= 0) {
                runCommand(239);
                return;
            }
            if (listPopup.size() > 0)
                BaseScreen.app.mapView.cellValues[3].fields[12] = "";
            resetMenus();
            return;
        }
        // While a list is shown the keys go to the list
        if (inDialog) {
            ListMenu tobject;
            // The result popup takes precedence over the choice list, as it does in
            // handleSoftAction and drawContent.
            if (listPopup.size() > 0) {
                tobject = listPopup;
            } else {
                tobject = listMain;
            }
            if (isKey(keyCode, action, 6)) {
                // Confirm passes the list's selected entry index. handleSoftAction treats any
                // action up to 224 as a list pick while the menu panel has no selection.
                runCommand(tobject.getSelected());
            } else if (isKey(keyCode, action, 7)) {
                if (listPopup.size() > 0)
                    BaseScreen.app.mapView.cellValues[3].fields[12] = "";
                resetMenus();
            } else
                tobject.handleKey(keyCode, action);
            return;
        }

        // Open the menu
        if (isKey(keyCode, action, 26)) {
            // Command 26, the left label set by refreshState, opens screen 112 with the current
            // flags.
            BaseScreen.app.switchScreen(112, pendingAction);
            return;
        }
        // Activate select button/open editor
        else if (isKey(keyCode, action, 5)) {
            openItemEditor();
            return;
        }
        // Digit keys open the editor of list and text items directly
        else if ((!hasSpaceField(arrayInt) && itemKind[arrayInt] != 1) || keyCode < '1' || keyCode > '9') {
            if (isKey(keyCode, action, 4)) {
                activateItem();
                return;
            } else if (isKey(keyCode, action, 47)) {
                startTrip();
                return;
            } else if (isKey(keyCode, action, 48)) {
                commitRoute();
                return;
            } else if (isKey(keyCode, action, 11)) {
                setState(5, 0);
                return;
            }
            // Any key not matched by the commands above is handed to moveSelection, which ignores
            // actions other than the four directions.
            moveSelection(action, keyCode);
        } else if (arrayInt == 25 || arrayInt == 27 || arrayInt == 28)
            return;
        else {
            if (arrayInt == 11 || arrayInt == 10) {
                openItemEditor();
                return;
            }

            // Items 3 and 4 get a fixed 7-character box with input constraint 2. Others allow at
            // least 30 characters, or the current value's length when that is longer.
            if (arrayInt == 3 || arrayInt == 4) {
                editBox = openTextBox(labelOf(arrayInt), valueOf(arrayInt), 7, ITEM_INPUTTYPE[arrayInt]);
            } else {
                editBox = openTextBox(labelOf(arrayInt), valueOf(arrayInt), Math.max(valueOf(arrayInt).length(), 30), ITEM_INPUTTYPE[arrayInt]);
            }
            // The TextBox replaces this canvas. Its commands come back through commandAction, and
            // applyEdit writes the text to the selected item.
            BaseScreen.app.showDisplayable(editBox);

        }
    }

    // Moves the list focus and updates the visuals
    private void moveSelection(int keyAction, int key) {
        switch (keyAction) {
        case Canvas.UP:
            // Up wraps from the first row to the last. With 4 rows, (0 - 1 + 4) % 4 = 3.
            selected = (selected - 1 + rowItems.length) % rowItems.length;
            break;
        case Canvas.LEFT:
        case Canvas.RIGHT:
            // Switch between the third and the fourth item
            if (selected == 2) {
                selected++;
                break;
            } else if (selected == 3) {
                selected--;
                break;
            }
            break;
        case Canvas.DOWN:
            // Down wraps from the last row back to 0.
            selected = (selected + 1) % rowItems.length;
            break;
        }
        // Remember the position on the route screen
        if (screenState == 5)
            lastSelected = selected;
        repaint();

    }

    // Method replaces reserved characters in edited values by spaces
    private String stripEscape(String value) {

        // Transform the string into a character array
        char[] data = new char[value.length()];
        // Walk trough all the letters
        for (int i = 0; i < data.length; i++) {
            // Each character that matches an entry of RESERVED_CHARS becomes a space, so the length
            // never changes. "a,b#" becomes "a b ", and an empty string stays empty.
            data[i] = value.charAt(i);
            for (int j = 0; j < RESERVED_CHARS.length; j++) {
                if (data[i] == RESERVED_CHARS[j]) {
                    data[i] = ' ';
                    break;
                }
            }
        }
        // Create a new string object from the character array
        return new String(data);
    }

    /**
     * Shows the route between the stored origin (slot 5) and destination (slot 6) through
     * navigateSilently, after validateSelection has confirmed both are set.
     */
    private void commitRoute() {
        // First check if origin and destination are set
        if (!validateSelection())
            return;
        BaseScreen.app.navigateSilently(BaseScreen.app.mapView.cellValues[5].subItem,
                BaseScreen.app.mapView.cellValues[6].subItem);
    }

    // Method starts a trip from the current position
    private void startTrip() {
        // A trip needs the origin to be the live GPS position. It navigates from the current GPS
        // point rather than from slot 5, though validateSelection still requires slot 5 to be set.
        if (hasRoute) {
            if (!validateSelection())
                return;
            BaseScreen.app.navigate(BaseScreen.app.bluetooth.position,
                    BaseScreen.app.mapView.cellValues[6].subItem);
        } else {
            // Without a GPS origin, a message replaces the trip.
            BaseScreen.app.showMessage(Strings.text[Strings.NO_GPS_MESSAGE], 0, "", 14, Strings.text[91], 2, false);
        }
    }

    // Starts the search of the current screen state
    private void activateItem() {
        // Close the options menu
        if (menuPanel.getLevel() >= 0)
            onCancel();

        // Each state runs its own validation. On failure it shows a message and moves the
        // selection to the row that needs input. States 6 to 8 fall through to the shared address
        // search after the switch.
        switch (screenState) {
        case 0:
            // First check if anything to search for is defined
            if (BaseScreen.app.mapView.cellValues[0].fields[3].length() == 0 &&
                    BaseScreen.app.mapView.cellValues[0].fields[9].length() == 0 &&
                    BaseScreen.app.mapView.cellValues[0].fields[2].length() == 0) {
                BaseScreen.app.showMessage(Strings.text[125], 0, Strings.text[190], 14, Strings.text[91], 2, false);
                selected = 0;
                repaint();
                return;
            }
            else if (BaseScreen.app.mapView.cellValues[0].fields[8].length() > 0 && BaseScreen.app.mapView.cellValues[0].fields[5].length() == 0) {
                BaseScreen.app.showMessage(Strings.text[126], 0, Strings.text[190], 14, Strings.text[91], 2, false);
                selected = 1;
                repaint();
                return;
            }
            // Start the search activity
            BaseScreen.app.mapView.entryGroups[0] = null;
            if (BaseScreen.app.mapView.defaultEntries[0] != null)
                BaseScreen.app.mapView.defaultEntries[0].copyFrom(BaseScreen.app.mapView.cellValues[0]);
            else {
                BaseScreen.app.mapView.defaultEntries[0] = new ItemRecord(BaseScreen.app.mapView.cellValues[0]);
            }
            BaseScreen.app.mapView.sendSimpleCommand(83886080, 2, String.valueOf(1));
            BaseScreen.app.switchScreen(83886080, pendingAction);
            return;

        // State 2 never searches. It only shows message 153.
        case 2:
            BaseScreen.app.showMessage(Strings.text[153], 0, Strings.text[190], 14, Strings.text[91], 2, false);
            repaint();
            return;

        case 3:
            // The point search in state 3 needs field 11 or field 12 of record 3.
            if (BaseScreen.app.mapView.cellValues[3].fields[11].length() == 0
                    && BaseScreen.app.mapView.cellValues[3].fields[12].length() == 0) {
                BaseScreen.app.showMessage(Strings.text[201], 0, Strings.text[190], 14, Strings.text[91], 2, false);
                selected = 1;
                repaint();
                return;
            }
            BaseScreen.app.mapView.entryGroups[3] = null;
            if (BaseScreen.app.mapView.defaultEntries[3] != null)
                BaseScreen.app.mapView.defaultEntries[3].copyFrom(BaseScreen.app.mapView.cellValues[3]);
            else {
                BaseScreen.app.mapView.defaultEntries[3] = new ItemRecord(BaseScreen.app.mapView.cellValues[3]);
            }
            BaseScreen.app.mapView.sendSimpleCommand(83886083, 4, String.valueOf(1));
            BaseScreen.app.switchScreen(83886083, pendingAction);
            return;

        // Handles the routing
        case 5:
            // Route search runs only after both endpoints pass validateSelection.
            if (validateSelection()) {
                BaseScreen.app.mapView.resetState();

                // Route from the current position
                if (hasRoute) {
                    // lastRoute is allocated once and then overwritten with copyFrom, so the same
                    // object keeps holding the GPS point captured when the route started.
                    if (BaseScreen.app.mapView.startPoint == null)
                        BaseScreen.app.mapView.startPoint = new MapPoint();
                    BaseScreen.app.mapView.startPoint.copyFrom(BaseScreen.app.bluetooth.position);
                }

                BaseScreen.app.mapView.sendSimpleCommand(83886085, 5, String.valueOf(1));
                BaseScreen.app.switchScreen(83886085, pendingAction);
                return;
            }
            return;

        // States 6 and 7 break straight to the shared address search.
        case 6:
        case 7:
            break;

        case 8:
            // State 8 searches only once a favourite has given searchLabelText a non-empty value.
            if (BaseScreen.app.mapView.searchLabelText != null && BaseScreen.app.mapView.searchLabelText.length() != 0) {
                break;
            }
            BaseScreen.app.showMessage(Strings.text[123], 0, Strings.text[190], 14, Strings.text[91], 2, false);
            repaint();
            selected = 0;
            return;

        default:
            return;
        }

        // Address search of states 6, 7 and 8
        if (BaseScreen.app.mapView.cellValues[1].fields[11].length() == 0) {
            BaseScreen.app.showMessage(Strings.text[124], 0, Strings.text[190], 14, Strings.text[91], 2, false);
            selected = 0;
            repaint();
            return;
        }
        BaseScreen.app.mapView.entryGroups[1] = null;
        if (BaseScreen.app.mapView.defaultEntries[1] != null)
            BaseScreen.app.mapView.defaultEntries[1].copyFrom(BaseScreen.app.mapView.cellValues[1]);
        else {
            BaseScreen.app.mapView.defaultEntries[1] = new ItemRecord(BaseScreen.app.mapView.cellValues[1]);
        }
        // The target code ORs in screenState, so each of states 6, 7 and 8 opens and switches to
        // its own code, and the state is also passed as the byte type.
        BaseScreen.app.mapView.sendSimpleCommand(0x5000000 | screenState, (byte) screenState, String.valueOf(1));
        BaseScreen.app.switchScreen(0x5000000 | screenState, pendingAction);
    }

    // Method verifies if origin and destination of a route are set
    private boolean validateSelection() {

        // Check to see if the origin is defined
        if (BaseScreen.app.mapView.cellValues[5] != null && BaseScreen.app.mapView.cellValues[5].subItem.easting != 0) {
            // Check to see if the destination is defined
            if (BaseScreen.app.mapView.cellValues[6] != null &&
                    BaseScreen.app.mapView.cellValues[6].subItem.easting != 0)
                return true;
            else {
                // A missing destination selects row 1, the destination row of route state, in both
                // the live and remembered selection.
                BaseScreen.app.showMessage(Strings.text[128], 0, Strings.text[190], 14, Strings.text[91], 2, false);
                selected = 1;
                lastSelected = 1;
                repaint();
                return false;
            }
        }
        else {
            // A missing origin selects row 0.
            BaseScreen.app.showMessage(Strings.text[127], 0, Strings.text[190], 14, Strings.text[91], 2, false);
            selected = 0;
            lastSelected = 0;
            repaint();
            return false;
        }
    }

    // Method handles the activation of a menu command
    protected final void runCommand(int action) {
        // A plain command index becomes a soft action with no extra command or key.
        handleSoftAction(action, 0, 0);
    }

    // Method handles a list choice or a menu command
    protected final void handleSoftAction(int action, int cmdAction, int key) {
        // Mode used when switching screens from an origin or destination item
        int mode = rowItems[selected] == 10 ? 65536 : rowItems[selected] == 11 ? 131072 : 0;
        // With no menu entry selected, actions up to 224 are list picks. Menu commands use 225 to
        // 240 and are handled after this block.
        if (menuPanel.getLevel() < 0 && action <= 224) {
            boolean openEditBox = false;
            // Get the text of the chosen list entry
            String menuItemText = null;
            // The entry text comes from the result popup when it is open, otherwise from the
            // choice list, matching the list that handleKey fed keys to.
            if (listPopup != null && listPopup.size() > 0)
                menuItemText = listPopup.getItemTitle(action);

            else if (listMain != null && listMain.size() > 0)
                menuItemText = listMain.getItemTitle(action);

            // Handled if the chosen entry isn't "cancel"
            if (action != -1 && !menuItemText.equals(Strings.text[185])) {

                final int itemIndex = rowItems[selected];
                String itemValue = valueOf(itemIndex);

                switch (itemIndex) {
                case 1:
                    // The first entry opens the editor
                    if (action == 0) {
                        openEditBox = true;
                        editBox = openTextBox(labelOf(itemIndex), itemValue, Math.max(itemValue.length(), 30), ITEM_INPUTTYPE[itemIndex]);
                        break;
                    }
                    {
                        // A choice of the form "A, B" is split at the first comma-space:
                        // "Lakeside, Main St" puts "Lakeside" in field 4 and "Main St" in field 3.
                        // Text without one goes whole to field 3 and empties field 4.
                        final int splitIndex = menuItemText.indexOf(", ");
                        if (splitIndex == -1) {
                            BaseScreen.app.mapView.cellValues[0].fields[3] = menuItemText;
                            BaseScreen.app.mapView.cellValues[0].fields[4] = "";
                        } else {
                            BaseScreen.app.mapView.cellValues[0].fields[4] = menuItemText.substring(0, splitIndex);
                            BaseScreen.app.mapView.cellValues[0].fields[3] = menuItemText.substring(splitIndex + 2);
                        }
                        // Field 2 of record 0 is cleared whenever a choice fills the name fields.
                        BaseScreen.app.mapView.cellValues[0].fields[2] = "";
                    }
                    break;
                case 2:
                    if (action == 0) {
                        openEditBox = true;
                        editBox = openTextBox(labelOf(itemIndex), itemValue, Math.max(itemValue.length(), 30), ITEM_INPUTTYPE[itemIndex]);
                        break;
                    }
                    BaseScreen.app.mapView.cellValues[0].fields[5] = menuItemText;
                    break;
                case 3:
                case 4:
                    // Items 3 and 4 act only on entry 0, which opens the 7-character box.
                    if (action == 0) {
                        openEditBox = true;
                        editBox = openTextBox(labelOf(itemIndex), itemValue, 7, ITEM_INPUTTYPE[itemIndex]);
                    }
                    break;
                case 5:
                    // If the country is being changed - resets the other fields
                    if (!MapMIDlet.instance.nation.equals(menuItemText)) {
                        BaseScreen.app.mapView.cellValues[1].fields[4] = "";
                        BaseScreen.app.mapView.cellValues[1].fields[3] = "";
                        BaseScreen.app.mapView.cellValues[1].fields[11] = "";
                    }

                    // The chosen text becomes both the app nation and the region name, and the
                    // same text goes into record 1 fields 0 and 1.
                    MapMIDlet.instance.nation = menuItemText;
                    MapMIDlet.instance.regionName = menuItemText;

                    BaseScreen.app.mapView.cellValues[1].fields[0] = menuItemText;
                    BaseScreen.app.mapView.cellValues[1].fields[2] = "";
                    BaseScreen.app.mapView.cellValues[1].fields[1] = menuItemText;
                    break;
                case 6:
                    if (action == 0) {
                        openEditBox = true;
                        editBox = openTextBox(labelOf(itemIndex), itemValue, Math.max(itemValue.length(), 30), ITEM_INPUTTYPE[itemIndex]);
                        break;
                    }
                    {
                        final int splitIndex = menuItemText.indexOf(", ");
                        if (splitIndex == -1) {
                            BaseScreen.app.mapView.cellValues[1].fields[3] = menuItemText;
                            BaseScreen.app.mapView.cellValues[1].fields[4] = "";
                        } else {
                            BaseScreen.app.mapView.cellValues[1].fields[4] = menuItemText.substring(0, splitIndex);
                            BaseScreen.app.mapView.cellValues[1].fields[3] = menuItemText.substring(splitIndex + 2);
                        }
                        BaseScreen.app.mapView.cellValues[1].fields[2] = "";
                    }
                    break;
                case 7:
                    if (action == 0) {
                        openEditBox = true;
                        editBox = openTextBox(labelOf(itemIndex), itemValue, Math.max(itemValue.length(), 30), ITEM_INPUTTYPE[itemIndex]);
                        break;
                    }
                    BaseScreen.app.mapView.cellValues[1].fields[11] = menuItemText;
                    break;
                case 8:
                    BaseScreen.app.mapView.cellValues[1].fields[16] = menuItemText;
                    // The list index is persisted as setting 1. onActivate reads it back to index
                    // defaultNames.
                    BaseScreen.app.writeSearchSetting(1, action);
                    break;
                case 9:
                    // The index is stored as a decimal string that valueOf(9) later parses.
                    BaseScreen.app.mapView.cellValues[1].fields[17] = action + "";
                    BaseScreen.app.writeSearchSetting(2, action);
                    break;
                case 10:
                    // Origin: current position or a screen to pick it
                    resetMenus();
                    repaint();
                    hasRoute = action == 0;
                    initMenu();
                    // Choice 0 makes the live position the origin and seeds slot 5 from the GPS
                    // point. Every other choice empties slot 5 and opens a picking screen with
                    // origin mode 65536.
                    if (hasRoute) {
                        BaseScreen.app.mapView.cellValues[5] = new ItemRecord(0);
                        BaseScreen.app.mapView.cellValues[5].subItem = new MapPoint(BaseScreen.app.bluetooth.position);
                        break;
                    }
                    BaseScreen.app.mapView.cellValues[5] = null;
                    if (action == 1) {
                        BaseScreen.app.switchScreen(50331648, 65536);
                        break;
                    }
                    if (action == 2) {
                        BaseScreen.app.switchScreen(50331651, 65536);
                        break;
                    }
                    if (action == 3) {
                        BaseScreen.app.switchScreen(50331655, 65536);
                        break;
                    }
                    if (action == 4) {
                        BaseScreen.app.switchScreen(83886090, 65536);
                        break;
                    }
                    if (action == 5) {
                        BaseScreen.app.switchScreen(50331656, 65536);
                        break;
                    }
                    // Choice 6 reopens the screen of the last search type: types 0, 1 and 3 map to
                    // their own target codes.
                    if (action == 6) {
                        switch (BaseScreen.app.mapView.listType) {
                        case 0:
                            action = 83886080;
                            break;
                        case 1:
                            action = 83886081;
                            break;
                        case 3:
                            action = 83886083;
                            break;
                        default:
                            break;
                        }
                        BaseScreen.app.switchScreen(action, 65536);
                    }
                    break;
                case 11:
                    // Destination: a screen to pick it
                    resetMenus();
                    repaint();
                    // The destination list has no current-position entry, so each choice is one
                    // lower than the matching origin choice. Destination 0 opens the same screen
                    // as origin 1, with destination mode 131072.
                    if (action == 0) {
                        BaseScreen.app.switchScreen(50331648, 131072);
                        break;
                    }
                    if (action == 1) {
                        BaseScreen.app.switchScreen(50331651, 131072);
                        break;
                    }
                    if (action == 2) {
                        BaseScreen.app.switchScreen(50331655, 131072);
                        break;
                    }
                    if (action == 3) {
                        BaseScreen.app.switchScreen(83886090, 131072);
                        break;
                    }
                    if (action == 4) {
                        BaseScreen.app.switchScreen(50331656, 131072);
                        break;
                    }
                    if (action == 5) {
                        switch (BaseScreen.app.mapView.listType) {
                        case 0:
                            action = 83886080;
                            break;
                        case 1:
                            action = 83886081;
                            break;
                        case 3:
                            action = 83886083;
                            break;
                        default:
                            break;
                        }
                        BaseScreen.app.switchScreen(action, 131072);
                    }
                    break;
                case 13:
                    // Items 13 to 15 each write one field of record 4 and persist the index as
                    // settings 3 to 5. These are the same settings onActivate and resetRecords
                    // read back.
                    BaseScreen.app.mapView.cellValues[4].fields[0] = menuItemText;
                    BaseScreen.app.writeSearchSetting(3, action);
                    break;
                case 14:
                    BaseScreen.app.mapView.cellValues[4].fields[1] = menuItemText;
                    BaseScreen.app.writeSearchSetting(4, action);
                    break;
                case 15:
                    BaseScreen.app.mapView.cellValues[4].fields[2] = menuItemText;
                    BaseScreen.app.writeSearchSetting(5, action);
                    break;
                case 16:
                    // Items 16 and 17 open the editor whatever entry was picked.
                    openEditBox = true;
                    editBox = openTextBox(labelOf(itemIndex), itemValue, Math.max(itemValue.length(), 30), ITEM_INPUTTYPE[itemIndex]);
                    break;
                case 17:
                    openEditBox = true;
                    editBox = openTextBox(labelOf(itemIndex), itemValue, Math.max(itemValue.length(), 30), ITEM_INPUTTYPE[itemIndex]);
                    break;
                case 18:
                    if (action == 0) {
                        openEditBox = true;
                        editBox = openTextBox(labelOf(itemIndex), itemValue, Math.max(itemValue.length(), 30), ITEM_INPUTTYPE[itemIndex]);
                        break;
                    }
                    {
                        final int splitIndex = menuItemText.indexOf(", ");
                        if (splitIndex == -1) {
                            BaseScreen.app.mapView.cellValues[2].fields[3] = menuItemText;
                            BaseScreen.app.mapView.cellValues[2].fields[4] = "";
                        } else {
                            BaseScreen.app.mapView.cellValues[2].fields[4] = menuItemText.substring(0, splitIndex);
                            BaseScreen.app.mapView.cellValues[2].fields[3] = menuItemText.substring(splitIndex + 2);
                        }
                        BaseScreen.app.mapView.cellValues[2].fields[2] = "";
                    }
                    break;
                case 19:
                    if (action == 0) {
                        openEditBox = true;
                        editBox = openTextBox(labelOf(itemIndex), itemValue, Math.max(itemValue.length(), 30), ITEM_INPUTTYPE[itemIndex]);
                        break;
                    }
                    BaseScreen.app.mapView.cellValues[2].fields[5] = menuItemText;
                    break;
                case 20:
                    // With the result popup open, the picked result becomes record 3 field 12.
                    if (listPopup.size() > 0) {
                        BaseScreen.app.mapView.cellValues[3].fields[12] = menuItemText;
                        break;
                    }
                    // Without the popup, entry 0 of a non-empty choice list opens the editor, and
                    // any other entry becomes field 12.
                    if (action == 0 && listMain.size() > 0) {
                        openEditBox = true;
                        editBox = openTextBox(labelOf(itemIndex), itemValue, Math.max(itemValue.length(), 30), ITEM_INPUTTYPE[itemIndex]);
                        break;
                    }
                    BaseScreen.app.mapView.cellValues[3].fields[12] = menuItemText;
                    break;
                case 21:
                    if (action == 0) {
                        openEditBox = true;
                        editBox = openTextBox(labelOf(itemIndex), itemValue, Math.max(itemValue.length(), 30), ITEM_INPUTTYPE[itemIndex]);
                        break;
                    }
                    BaseScreen.app.mapView.cellValues[3].fields[11] = menuItemText;
                    break;
                case 22:
                    // The category is always a list
                    if (menuItemText.length() == 0)
                        menuItemText = Strings.text[179];
                    BaseScreen.app.mapView.cellValues[3].fields[13] = menuItemText;
                    // Invalidate the other search fields for the point
                    if (BaseScreen.app.mapView.cellValues[3].fields[13].length() > 0) {
                        BaseScreen.app.mapView.cellValues[3].fields[3] = "";
                        BaseScreen.app.mapView.cellValues[3].fields[2] = "";
                        BaseScreen.app.mapView.cellValues[3].fields[4] = "";
                    }
                    break;
                case 23:
                    if (action == 0) {
                        openEditBox = true;
                        String title = labelOf(itemIndex);
                        valueOf(23);
                        editBox = openTextBox(title, itemValue, Math.max(itemValue.length(), 30), ITEM_INPUTTYPE[itemIndex]);
                        break;
                    }
                    // A picked name clears the category field 13, so name and category are never
                    // both kept from a list pick.
                    BaseScreen.app.mapView.cellValues[3].fields[3] = menuItemText;
                    BaseScreen.app.mapView.cellValues[3].fields[13] = "";
                    break;
                case 24:
                    // A favourite pick sets the label that state 8 requires and gives record 1 the
                    // favourite's position at the picked index.
                    BaseScreen.app.mapView.searchLabelText = menuItemText;
                    BaseScreen.app.mapView.cellValues[1].subItem = BaseScreen.app.getFavoriteAt(action).subItem;
                    break;
                default:
                    break;
                }
            }
            // Cancel chosen --> reset the result choice
            else if (listPopup.size() > 0) {
                BaseScreen.app.mapView.cellValues[3].fields[12] = "";
            }
            // Opens up an edit box
            if (openEditBox)
                BaseScreen.app.showDisplayable(editBox);
            resetMenus();
            return;
        }
        // Handle an option from the menu
        menuPanel.clearSelection();
        switch (action) {
        case 225:
            activateItem();
            return;
        case 226:
            // Action 226 clears the current state's record and then restores the soft key labels.
            resetRecords();
            refreshState();
            return;
        case 227:
            BaseScreen.app.switchScreen(33554546, 0);
            return;
        case 228:
            // The picking screens of 228, 229 and 231 receive mode, so they know whether they are
            // filling the origin or the destination.
            BaseScreen.app.switchScreen(50331648, mode);
            return;
        case 229:
            BaseScreen.app.switchScreen(50331655, mode);
            return;
        case 230:
            return;
        case 231:
            BaseScreen.app.switchScreen(50331651, mode);
            return;
        case 232:
            BaseScreen.app.switchScreen(83886089, mode);
            return;
        case 233:
            BaseScreen.app.switchScreen(83886089, mode);
            return;
        case 234:
            // Route and trip actions close the options menu afterwards, whether or not validation
            // passed.
            commitRoute();
            onCancel();
            return;
        case 235:
            startTrip();
            onCancel();
            return;
        case 236:
            // The target screen depends on the state. States 2, 6 and 7 share a target, and states
            // not listed do nothing.
            switch (screenState) {
            case 0:
                BaseScreen.app.switchScreen(100663502, pendingAction);
                return;
            case 2:
            case 6:
            case 7:
                BaseScreen.app.switchScreen(100663503, pendingAction);
                return;
            case 3:
                BaseScreen.app.switchScreen(100663505, pendingAction);
                return;
            case 4:
                BaseScreen.app.switchScreen(100663507, pendingAction);
                return;
            case 5:
                BaseScreen.app.switchScreen(100663506, pendingAction);
                return;
            case 8:
                BaseScreen.app.switchScreen(100663504, pendingAction);
                return;
            default:
                return;
            }
        case 237:
            // The menu is closed before switching to the target screen.
            closeMenu(false);
            BaseScreen.app.switchScreen(50331652, pendingAction);
            return;
        case 238:
            onCancel();
            return;
        case 239:
            BaseScreen.app.switchScreen(112, pendingAction);
            return;
        case 240:
            // Search for the entered name
            if (BaseScreen.app.mapView.cellValues[3].fields[12].trim().length() == 0)
                return;
            BaseScreen.app.mapView.sendSimpleCommand(50331651, 22, String.valueOf(1));
            BaseScreen.app.showMessage(Strings.text[213], 0, Strings.text[190], 0, Strings.text[190], 2, false);
            return;
        default:
            return;
        }
    }

    // Stops showing the lists
    private void resetMenus() {
        // Only non-empty lists are reset. Clearing inDialog hands keys back to row navigation, and
        // refreshState restores the labels for no open list.
        if (listPopup.size() > 0)
            listPopup.reset();
        if (listMain.size() > 0)
            listMain.reset();
        inDialog = false;
        refreshState();
        repaint();
    }

    // Opens the choice list or the editor of the selected item
    private void openItemEditor() {
        final int curIndex = rowItems[selected];
        // Buttons
        if (rowType(rowItems[selected]) == 2) {
            if (curIndex == 25) {
                activateItem();
                return;
            }
            if (curIndex == 27) {
                startTrip();
                repaint();
                return;
            }
            if (curIndex == 28) {
                commitRoute();
                return;
            }
        } else {
            if (rowType(rowItems[selected]) == 1) {
                String[] items;
                // History supported fields
                if (curIndex == 1) {
                    String prefix;
                    if ((prefix = BaseScreen.app.mapView.cellValues[screenState].getValue(0)) != null && prefix.length() > 0) {
                        items = BaseScreen.app.findHistory(LOGS_ITEMS, prefix, new int[] { 3 }, BaseScreen.app.historyLimit);
                    } else {
                        items = BaseScreen.app.defaultHistory();
                    }
                } else if (curIndex == 6) {
                    // Item 6 takes its prefix from record 1, since states 6 to 8 share that record
                    // rather than using their own.
                    String prefix;
                    if ((prefix = BaseScreen.app.mapView.cellValues[1].getValue(0)) != null && prefix.length() > 0) {
                        items = BaseScreen.app.findHistory(LOGS_ITEMS, prefix, new int[] { 3 }, BaseScreen.app.historyLimit);
                    } else {
                        items = BaseScreen.app.defaultHistory();
                    }
                } else if (curIndex == 2) {
                    // Item 2 searches with LOGS_INDEX on field 3, or lists history kind 100 when
                    // that field is empty.
                    String prefix;
                    if ((prefix = BaseScreen.app.mapView.cellValues[screenState].getValue(3)) != null && prefix.length() > 0) {
                        items = BaseScreen.app.findHistory(LOGS_INDEX, prefix, new int[] { 100 }, BaseScreen.app.historyLimit);
                    } else {
                        items = BaseScreen.app.searchHistory(100, BaseScreen.app.historyLimit);
                    }
                } else if (curIndex != 7 && curIndex != 21) {
                    // Items 20 and 22 use the lists held by mapView, item 24 uses the favourites,
                    // and every other list item uses its fixed option set.
                    if (curIndex == 20) {
                        items = BaseScreen.app.mapView.itemValues;
                    } else if (curIndex == 22) {
                        items = BaseScreen.app.mapView.itemCodeNames;
                    } else if (curIndex == 23) {
                        String prefix;
                        if ((prefix = BaseScreen.app.mapView.cellValues[screenState].getValue(0)) != null && prefix.length() > 0) {
                            items = BaseScreen.app.findHistory(LOGS_ITEMS, prefix, new int[] { 3 }, BaseScreen.app.historyLimit);
                        } else {
                            items = BaseScreen.app.defaultHistory();
                        }
                    } else if (curIndex == 24) {
                        items = BaseScreen.app.getFavoriteNames();
                    } else {
                        items = stringSetFor(curIndex);
                    }
                } else {
                    // Items 7 and 21 list history kind 11.
                    items = BaseScreen.app.searchHistory(11, BaseScreen.app.historyLimit);
                }
                // Show the list if there is anything to choose, else edit
                if (countList(items) > 0) {
                    showChoiceList(curIndex, items);
                    return;
                }
                editBox = openTextBox(labelOf(curIndex), valueOf(curIndex), Math.max(valueOf(curIndex).length(),
                        60), ITEM_INPUTTYPE[curIndex]);
                BaseScreen.app.showDisplayable(editBox);
                return;
            }
            // Text fields 3 and 4 get 7 characters. Other text fields allow at least 60
            // characters, or the value's length when that is longer.
            if (curIndex == 4) {
                editBox = openTextBox(labelOf(curIndex), valueOf(curIndex), 7, ITEM_INPUTTYPE[curIndex]);
            } else if (curIndex == 3) {
                editBox = openTextBox(labelOf(curIndex), valueOf(curIndex), 7, ITEM_INPUTTYPE[curIndex]);
            } else {
                editBox = openTextBox(labelOf(curIndex), valueOf(curIndex), Math.max(valueOf(curIndex).length(),
                        60), ITEM_INPUTTYPE[curIndex]);
            }
            // Otherwise open a textbox item editing mode
            BaseScreen.app.showDisplayable(editBox);
        }
    }

    // Popup list with the results of a search
    private void showListPopup(final String[] items) {
        if (listPopup == null) {
            listPopup = new ListMenu(false, this);
        } else {
            listPopup.reset();
        }
        listPopup.setCompact(BaseScreen.loaded);
        listPopup.setNumbered(false);

        // Dynamically generate list of items from string array
        final int elementCount = countList(items);

        // One extra slot is allocated for Cancel. Null entries are skipped, so entry indexes count
        // only the non-null items.
        listPopup.allocateItems(elementCount + 1);

        for (int e = 0; e < elementCount; e++) {
            if (items[e] == null)
                continue;
            listPopup.addItem(items[e]);
        }
        listPopup.addItem(Strings.text[185]);
        listPopup.rebuildVisible(true);
        refreshState();
        // The centre key switches to command 6, which handleKey uses to confirm the highlighted
        // entry.
        setCenterLabel(Strings.text[190], 6);
        // Set the new dialog mode
        inDialog = true;
        repaint();
    }

    // Shows the choice list of an item
    private void showChoiceList(final int index, String[] items) {

        // Items with a leading edit entry get text 4 as entry 0, and item 6 adds text 179 after
        // it. Both shift the real choices to higher indexes.
        final boolean hasFirst = hasSpaceField(index);
        final boolean hasLast = index == 6;

        final int auto = 0;

        if (listMain == null) {
            listMain = new ListMenu(false, this);

        } else
            listMain.reset();
        listMain.setCompact(BaseScreen.loaded);
        listMain.setNumbered(false);

        // Dynamically generate list of items from string array
        final int elementCount = countList(items);
        final String value = valueOf(index);
        // The capacity covers the items, the optional extra entries and the trailing Cancel.
        listMain.allocateItems(elementCount + (hasFirst ? 1 : 0)
                + (hasLast ? 1 : 0) + auto + 1);
        // The first entry opens the editor
        if (hasFirst) {
            listMain.addItem(Strings.text[4]);
        }
        if (hasLast) {
            listMain.addItem(Strings.text[179]);
        }
        // Insert all elements of the list
        for (int e = 0; e < elementCount; e++) {
            if (items[e] == null)
                continue;
            listMain.addItem(items[e]);
        }
        // Insert the Cancel entry
        listMain.addItem(Strings.text[185]);
        listMain.rebuildVisible(true);
        refreshState();
        // Set the center button label
        setCenterLabel(Strings.text[190], 6);
        // Set the new dialog mode
        inDialog = true;
        repaint();
    }

    // Returns whether the choice list of an item starts with an entry opening the editor
    private boolean hasSpaceField(final int index) {
        // These items open the editor from list entry 0 and also let digit keys open the editor
        // straight from the row.
        switch (index) {
        case 2:
        case 1:
        case 23:
        case 21:
        case 20:
        case 19:
        case 18:
        case 6:
        case 7:
            return true;
        }
        return false;
    }

    // Draws the background image of the screen state
    private void drawStateImage(Graphics graphic) {
        // State 3 draws its image at the bottom right corner, 2 units from the panel edge and 4
        // units above the bottom bar.
        if (screenState == 3) {
            if (backImage != null) {
                graphic.drawImage(backImage,
                        BaseScreen.panelWidth - backImage.getWidth()
                                - 2 * Layout.cellWidth,
                        BaseScreen.bottomBarY - backImage.getHeight() - 4 * Layout.cellWidth, 0);
            }
            graphic.setColor(0, 0, 0);

        }

        // States 7 and 8 draw the map image 8 units above the bottom bar instead of 4.
        if (screenState == 7 || screenState == 8) {
            if (mapBackImage != null) {
                graphic.drawImage(
                        mapBackImage,
                        BaseScreen.panelWidth - mapBackImage.getWidth() - 2
                                * Layout.cellWidth,
                        BaseScreen.bottomBarY - mapBackImage.getHeight() - 8
                                * Layout.cellWidth, 0);
            }
            graphic.setColor(0, 0, 0);

        }
    }

    // Method responsable for rendering the screen
    protected final void drawContent(Graphics g) {

        // Show a pending result list once
        if (BaseScreen.app.mapView.kindsArrived) {
            // kindsArrived marks results that arrived since the last paint. openItemEditor first
            // reopens the selected item's own list or editor, then the result popup is shown above
            // it. Clearing the flag means this happens only once.
            if (BaseScreen.app.mapView.kinds.length > 0) {
                openItemEditor();
                showListPopup(BaseScreen.app.mapView.kinds);
            }
            else {
                // With no results, the typed name is cleared and message 214 is shown.
                BaseScreen.app.mapView.cellValues[3].fields[12] = "";
                MapMIDlet.instance.showMessage(Strings.text[214], 14, Strings.text[91], 0, Strings.text[190], 2, false);
            }
            BaseScreen.app.mapView.kindsArrived = false;
        }
        drawStateImage(g);
        // Rows are drawn first, then the choice list, then the result popup last so it stays on
        // top.
        for (int i = 0; i < rowItems.length; i++)
            drawRow(g, i, rowY[i], rowTextY[i], (i == selected));

        if (listMain != null && listMain.size() > 0)
            drawPopup(g, listMain, false);
        if (listPopup != null && listPopup.size() > 0)
            drawPopup(g, listPopup, true);

    }

    // Draws a list next to the selected row
    private void drawPopup(Graphics g, ListMenu tobject, boolean auto) {
        final int a = BaseScreen.lineHeight + 2 + 2;
        // The list height comes from getItemY given the selected item's kind. The result popup
        // adds a = lineHeight + 4 for its offset.
        int h = tobject
                .getItemY(kindOf(rowItems[selected]));
        if (auto) {
            h += a;
        }
        // The top is pulled up when needed so the list ends above the bottom bar instead of
        // running past it.
        int top = Math.min(rowY[selected], BaseScreen.screenHeight - BaseScreen.bottomBarHeight - h);

        tobject.backgroundColor = 16708075;
        tobject.textColor = 16317885;
        tobject.borderColor = 14266526;

        tobject.setCompact(BaseScreen.loaded);
        int w, x;
        if (auto) {
            // The result popup is centred in two thirds of the screen. A 240-pixel screen gives x
            // = 40 and width 160.
            x = BaseScreen.screenWidth / 6;
            w = BaseScreen.screenWidth - BaseScreen.screenWidth / 3;
        } else {
            x = rowX[selected];
            // A choice list lines up with the value field. Item 24 is widened by a sixth of the
            // screen through itemExtra.
            w = labelWidth + itemExtra[rowItems[selected]];
        }
        tobject.paint(g, x, top + (auto ? a : 0), w, h, Fonts.mediumFont);
        g.setColor(14266526);
        g.drawRect(x, top + (auto ? a : 0), w, h);
    }

    private void drawRow(Graphics g, int index, int y, int textY, boolean highlight) {
        // Kind 0 rows are drawn as buttons with their title and no label, using one colour set
        // when highlighted and another otherwise.
        if (itemKind[rowItems[index]] == 0) {
            // Distinguish between not selected and selected state
            if (highlight) {
                lastColor = 16777215;
                BaseScreen.drawButton(g, menuItemNames[rowItems[index]],
                        rowX[index], y, rowWidths[index],
                        Layout.innerMargin, 3, lastColor, 29116, 19072,
                        9490148, Fonts.titleFont);
                return;
            }
            lastColor = -16777216;

            BaseScreen.drawButton(g, menuItemNames[rowItems[index]],
                    rowX[index], y, rowWidths[index],
                    Layout.innerMargin, 3, lastColor, 15071487, 9490148,
                    6326937, Fonts.titleFont);
            return;
        }
        g.setFont(Fonts.menuFont);
        g.setColor(-16777216);
        int posX, alignX;
        // Draw the label of the row
        if (BaseScreen.rightToLeft) {
            BaseScreen.drawTextLeft(g, labelOf(rowItems[index]),
                    rowIconX[index], textY, Graphics.TOP | Graphics.RIGHT);
        } else {
            BaseScreen.drawTextLeft(g, labelOf(rowItems[index]),
                    rowIconX[index], textY, Graphics.TOP | Graphics.LEFT);
        }

        // Column X Starting positions depends on the text alignment
        if (!BaseScreen.loaded) {
            posX = rowX[index] + 3;
            alignX = Graphics.TOP | Graphics.LEFT;
        } else {
            posX = rowX[index] - 3 + labelWidth;
            alignX = Graphics.TOP | Graphics.RIGHT;
        }

        // Draw the value and an arrow for list items
        textY = y + (rowHeight - BaseScreen.lineHeight - 1) / 2;
        if (highlight) {
            BaseScreen.drawPanel(g, valueOf(rowItems[index]), rowX[index], y, labelWidth,
                    rowHeight, 1, -16777216, 16708075, 14266526, 14266526, posX, textY,
                    alignX, 2, Fonts.mediumFont,
                    null);
            // Every non-text-field row gets the arrow box marking it as a list.
            if (rowType(rowItems[index]) != 0) {
                drawArrow(g, rowX[index], y, labelWidth, rowHeight, 10913401,
                        16770522, 14266526);
            }
        } else {
            BaseScreen.drawPanel(g, valueOf(rowItems[index]), rowX[index], y, labelWidth,
                    rowHeight, 1, -16777216, 13107180, 4295795, 4295795, posX, textY,
                    alignX, 2, Fonts.mediumFont,
                    null);
            if (rowType(rowItems[index]) != 0) {
                drawArrow(g, rowX[index], y, labelWidth, rowHeight, 4295795,
                        11131080, 4295795);
            }
        }
    }

    private void drawArrow(Graphics g, int x, int y, int w, int h, int tA, int tF,
            int tB) {
        g.setColor(tF);
        // The 7-pixel arrow strip sits at the field's left edge when loaded is set, otherwise at
        // its right edge.
        if (BaseScreen.loaded) {
            g.fillRect(x + 1, y + 1, 7, h - 2);
        } else {
            g.fillRect(x + w - 8, y + 1, 7, h - 2);
        }
        // Draw the boundaries of the arrow box
        g.setColor(tB);
        if (BaseScreen.loaded) {
            // The separator line lies 8 pixels inside the field, just beside the filled strip.
            g.drawLine(x + 8, y, x + 8, y + h - 1);
        } else {
            g.drawLine(x + w - 1 - 8, y, x + w - 1 - 8, y + h - 1);
        }
        // Draw the arrow
        g.setColor(tA);
        if (BaseScreen.loaded) {
            // Three lines of 5, 3 and 1 pixels, each one row lower and one pixel further in, form
            // a downward triangle. Its centre is x + 4 on the left, or x + w - 5 on the right.
            g.drawLine(x + 1 + 1, y + (h - 3) / 2, x + 1 + 5, y
                    + (h - 3) / 2);
            g.drawLine(x + 2 + 1, y + (h - 3) / 2 + 1, x + 2 + 3, y
                    + (h - 3) / 2 + 1);
            g.drawLine(x + 3 + 1, y + (h - 3) / 2 + 2, x + 3 + 1, y
                    + (h - 3) / 2 + 2);

        } else {
            g.drawLine(x + w - 8 + 1, y + (h - 3) / 2,
                    x + w - 8 - 1 + 1 + 5, y + (h - 3) / 2);
            g.drawLine(x + w - 8 + 2, y + (h - 3) / 2 + 1, x + w - 8 - 1 + 2
                    + 3, y + (h - 3) / 2 + 1);
            g.drawLine(x + w - 8 + 3, y + (h - 3) / 2 + 2, x + w - 8 - 1 + 3
                    + 1, y + (h - 3) / 2 + 2);
        }
    }

    // Method returns the label of an item
    private String labelOf(int index) {
        // menuItemNames is indexed by item number, and item 25's entry is replaced in
        // rebuildLayout according to the state.
        return menuItemNames[index];
    }

    // Method returns the kind of an item
    private int kindOf(int index) {
        // Item kind as stored in itemKind, used by rowType and as the index into getItemY in
        // drawPopup.
        return itemKind[index];
    }

    // Method returns what kind of row entry an item is
    private int rowType(int index) {
        // A button
        if (kindOf(index) == 0)
            return 2;
        // A text field
        if (kindOf(index) == 1)
            return 0;
        // A list
        return 1;
    }

    // Method returns the current value of an item
    private String valueOf(final int index) {
        // States 0 to 4 read their own record with the same index as the state.
        int mapIndex = screenState;
        switch (screenState) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
            break;
        case 5:
            // Route state computes only items 10, 11 and 13 to 15 here. The origin shows the
            // current-position text when hasRoute is set and an empty string when slot 5 is
            // absent.
            if (index == 10) {
                if (hasRoute)
                    return Strings.text[Strings.CURRENT_POSITION];
                if (BaseScreen.app.mapView.cellValues[5] == null)
                    return "";
                return NavProtocol.passThrough(BaseScreen.app.mapView.cellValues[5].getValue(ITEM_VALUE_ALIGN[index]));
            }
            if (index == 11) {
                if (BaseScreen.app.mapView.cellValues[6] == null)
                    return "";
                return NavProtocol.passThrough(BaseScreen.app.mapView.cellValues[6].getValue(ITEM_VALUE_ALIGN[index]));
            }
            if (index == 13) {
                return NavProtocol.passThrough(BaseScreen.app.mapView.cellValues[4].getValue(ITEM_VALUE_ALIGN[index]));
            }
            if (index == 14) {
                return NavProtocol.passThrough(BaseScreen.app.mapView.cellValues[4].getValue(ITEM_VALUE_ALIGN[index]));
            }
            if (index == 15) {
                return NavProtocol.passThrough(BaseScreen.app.mapView.cellValues[4].getValue(ITEM_VALUE_ALIGN[index]));
            }
            // Other items of the route screen fall through to an empty value
        default:
            return "";
        case 6:
        case 7:
        case 8:
            // States 6 to 8 all edit the shared record 1.
            mapIndex = 1;
            break;
        }
        // The category is always read from record 3, whatever the current state.
        if (index == 22) {
            if (BaseScreen.app.mapView.cellValues[3].fields[13].length() == 0)
                return "";
            return BaseScreen.app.mapView.cellValues[3].fields[13];
        }
        if (index == 24) {
            return BaseScreen.app.mapView.searchLabelText;
        }
        if (index == 9) {
            // Field 17 holds a decimal index into option set 5. A stored "1" selects the second
            // entry.
            int searchSettingIndex = Integer.parseInt(BaseScreen.app.mapView.cellValues[mapIndex].getValue(17));
            return stringSetFor(9)[searchSettingIndex];
        }
        // Default value from the record
        return BaseScreen.app.mapView.cellValues[mapIndex].getValue(ITEM_VALUE_ALIGN[index]);
    }

    // Handles the commands of the text box
    public final void commandAction(Command cmd, Displayable src) {
        // leftCommand applies the TextBox text and rightCommand discards it. Any other command is
        // ignored.
        if (cmd == leftCommand) {
            applyEdit();
            return;
        }
        if (cmd == rightCommand) {
            cancelEdit();
        }
    }

    // Method is used for applying the edited text to the item's record
    protected final void applyEdit() {

        // The target comes from the current selection, so the selection must not change while the
        // editor is open.
        final int index = rowItems[selected];

        // Items whose field list is empty write nothing, and only the editor closes.
        if (itemFlags[index].length >= 1) {
            // Find what record the item belongs to
            final int group = groupList[index];

            final int off = itemFlags[index][0];
            // Apply the primary value
            BaseScreen.app.mapView.cellValues[group].fields[off] = stripEscape(editBox.getString());

            // Reset all the other values to empty
            for (int i = 1; i < itemFlags[index].length; i++) {
                // The remaining fields are emptied. For item 1 that clears fields 2 and 4, so
                // stale parts of an earlier choice do not mix with the typed text.
                final int field = itemFlags[index][i];

                BaseScreen.app.mapView.cellValues[group].fields[field] = "";

            }
        }

        // Updates this interface to the change
        closeEditor();
        // Start the search when the name was entered
        if (groupList[index] == 3 && index == 20) {
            runCommand(240);
        }

    }

    // Method for cancelling the editing process
    protected final void cancelEdit() {
        // Cancelling only returns to the screen and leaves every record unchanged.
        closeEditor();
    }

    // Helper method for leaving the editor
    private void closeEditor() {
        // The dialog flag is cleared before the screen returns, so keys go to row navigation
        // again.
        inDialog = false;
        // Returns back to this display
        BaseScreen.app.showDisplayable(this);
        refreshState();
    }

    // Method returns the menu item texts
    protected final String[] buildMenuItems() {
        // Each entry is a menu label. buildMenuGrid refers to them by position, such as 18 for
        // start trip and 19 for show route.
        return new String[] { Strings.text[85], Strings.text[101], Strings.text[181], Strings.text[50],
                Strings.text[64], Strings.text[65], Strings.text[68], Strings.text[69], Strings.text[44],
                Strings.text[23], Strings.text[176], Strings.text[55], Strings.text[37], Strings.text[112],
                Strings.text[113], Strings.text[84], Strings.text[66], Strings.text[67],
                Strings.text[Strings.START_TRIP], Strings.text[Strings.SHOW_ROUTE] };
    }

    // Method returns the menu grid of the screen state
    protected final int[][][] buildMenuGrid() {
        int[][][] menuGrid;
        // Each triple holds a label index from buildMenuItems, a flag value and the action
        // handleSoftAction receives. In route state the show-route and start-trip entries swap
        // flags depending on hasRoute.
        if (screenState == 5)
            menuGrid = new int[][][] {
                    { { 19, 2 | (hasRoute ? 111 : 16), 234 }, { 18, 2 | (hasRoute ? 16 : 111), 235 },
                            { 12, 18, 237 }, { 1, 18, 226 }, { 11, 18, 236 }, { 3, 18, 227 } },
                    { { 4, 18, 228 }, { 5, 17, 2 }, { 9, 18, 233 } },
                    { { 16, 18, 229 }, { 17, 18, 229 } } };
        else if (screenState == 4)
            menuGrid = new int[][][] { { { 11, 18, 236 }, { 3, 18, 227 } } };
        else
            menuGrid = new int[][][] { { { 1, 18, 226 }, { 11, 18, 236 }, { 3, 18, 227 } } };
        return menuGrid;
    }

    private void resetRecords() {
        // onCancel runs first so an open menu does not stay over the emptied form.
        onCancel();
        // Reset the records of the screen state
        switch (screenState) {
        // Each case rebuilds only the current state's record with the same defaults onActivate
        // uses, leaving the other states' values untouched.
        case 0:
            BaseScreen.app.mapView.cellValues[0] = new ItemRecord(0);
            BaseScreen.app.mapView.cellValues[0].subItem = new MapPoint();
            BaseScreen.app.mapView.cellValues[0].fields[0] = MapMIDlet.instance.nation;
            BaseScreen.app.mapView.cellValues[0].fields[1] = MapMIDlet.instance.regionName;
            break;
        case 2:
            BaseScreen.app.mapView.cellValues[2] = new ItemRecord(2);
            BaseScreen.app.mapView.cellValues[2].subItem = new MapPoint();
            BaseScreen.app.mapView.cellValues[2].fields[0] = MapMIDlet.instance.nation;
            BaseScreen.app.mapView.cellValues[2].fields[1] = MapMIDlet.instance.regionName;

            break;
        case 3:
            BaseScreen.app.mapView.cellValues[3] = new ItemRecord(3);
            BaseScreen.app.mapView.cellValues[3].subItem = new MapPoint();

            BaseScreen.app.mapView.cellValues[3].fields[0] = MapMIDlet.instance.nation;
            BaseScreen.app.mapView.cellValues[3].fields[1] = MapMIDlet.instance.regionName;

            // Fields 12 and 3 are reset to empty strings along with the new record.
            BaseScreen.app.mapView.cellValues[3].fields[12] = "";
            BaseScreen.app.mapView.cellValues[3].fields[3] = "";
            break;
        case 4:
            BaseScreen.app.mapView.cellValues[4] = new ItemRecord(4);
            BaseScreen.app.mapView.cellValues[4].fields[0] = menuItemValues2[BaseScreen.app.readSearchSetting(3)];
            BaseScreen.app.mapView.cellValues[4].fields[1] = menuItemNames2[BaseScreen.app.readSearchSetting(4)];
            BaseScreen.app.mapView.cellValues[4].fields[2] = menuItemLabels[BaseScreen.app.readSearchSetting(5)];
            break;
        case 5:

            boolean flag = false;

            // Route state keeps the origin when it is the live position and always replaces the
            // destination with an empty record.
            if (hasRoute)
                flag = true;
            // The origin is kept when it is the current position
            if (!flag) {
                BaseScreen.app.mapView.cellValues[5] = new ItemRecord(0);
                BaseScreen.app.mapView.cellValues[5].subItem = new MapPoint();
            }
            BaseScreen.app.mapView.cellValues[6] = new ItemRecord(0);
            BaseScreen.app.mapView.cellValues[6].subItem = new MapPoint();

            break;
        case 6:
        case 7:
        case 8:
            // States 6 to 8 also clear the favourite label that state 8 requires.
            BaseScreen.app.mapView.searchLabelText = "";
            BaseScreen.app.mapView.cellValues[1] = new ItemRecord(1);
            BaseScreen.app.mapView.cellValues[1].subItem = new MapPoint();

            BaseScreen.app.mapView.cellValues[1].fields[0] = MapMIDlet.instance.nation;
            BaseScreen.app.mapView.cellValues[1].fields[1] = MapMIDlet.instance.regionName;

            BaseScreen.app.mapView.cellValues[1].fields[16] = defaultNames[BaseScreen.app.readSearchSetting(1)];
            BaseScreen.app.mapView.cellValues[1].fields[17] = BaseScreen.app.readSearchSetting(2) + "";
            break;
        default:
            break;
        }
        // Resets the selection to the top of the list
        selected = 0;
        setLeftLabel(Strings.text[89], 26);
    }

    // Returns the option set of an item
    protected final String[] stringSetFor(int index) {
        // itemOptType picks the option set: item 13 maps to set 6 with two entries. Item 3 maps to
        // set 0, which is empty, so openItemEditor opens the editor instead of a list.
        return OPTTYPE[itemOptType[index]];
    }

    // Rebuilds the open choice list and the menu
    public final void onMenuSelect(int index) {
        // An open choice list is rebuilt through openItemEditor, then the saved highlighted and
        // top entries are restored so the view does not jump.
        if (listMain != null && listMain.size() > 0) {

            // Store the selected and top indexes to restore them after the operation
            final int sel = listMain.getSelected(), top = listMain.getTopIndex();

            openItemEditor();
            // restore the position indexes
            listMain.setSelection(sel, top);
        }
        if (menuPanel != null && menuPanel.isActive()) {
            // initMenu rebuilds the menu panel, so the numbering setting is saved beforehand and
            // put back afterwards.
            final int c = menuPanel.currentCursor;
            initMenu();
            repaintMenu(false);
            menuPanel.currentCursor = c;
        }
        // Update the screens contents
        repaint();
    }

    /**
     * The screen has no setup to do here. Its records and lists are prepared in onActivate.
     */
    final void onInit() {
    }

}
