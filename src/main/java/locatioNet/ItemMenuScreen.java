/*
 * Drives one list screen whose rows depend on screenState: paged result lists read from
 * app.mapView, a grouped list built from paired strings, the history, the favourites and the
 * language list. On each frame drawContent calls updateState. For the result lists, updateState
 * compares loadState with the response count mapView reports and rebuilds menuList through one of
 * the show methods only when the two differ; the history, favourites and language lists are built
 * once per reset of loadState. Keys go to the command overlay when one is open, and otherwise to
 * soft-key commands or the list, with every choice ending in dispatchCommand. getCurrentItem turns
 * the selected row into an item, discounting navigation rows and merging list entries into
 * mapView.defaultEntries through applyItem, before cart, wishlist, navigation or favourite
 * commands act on it.
 */
package locatioNet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

/**
 * List screen for the item modes chosen by screenState. Lists 1 and 6–8 share list 1, and list 3
 * has its own. Also handles the history list (9), the favourites list (10), the language list (176)
 * and the grouped list (5). Paged lists may carry one navigation row at the top and one at the
 * bottom, and most index arithmetic here subtracts the top one.
 */
public final class ItemMenuScreen extends BaseScreen {
    /**
     * Reset on each activation so that an empty result is reported once per visit.
     */
    private boolean emptyNotified = false;
    /**
     * The visible list. It is null until rebuildLayout or a show method creates it, and commands
     * 18, 19 and 20 set it back to null so the next response is shown in a new list.
     */
    private ListMenu menuList;
    /**
     * Command overlay built by openCommandOverlay; while it is non-null it receives every key and
     * is painted over the list, and dispatchCommand clears it before running any command.
     */
    private MenuView overlay;
    /**
     * For result lists, this is the mapView response count the shown list was built from, and
     * updateState rebuilds when the two differ. The history, favourites and language lists use it
     * as a built flag instead: 0 means build on the next frame, 1 means built, and -1 in the
     * language list means the request has been sent.
     */
    private int loadState;
    
    /**
     * Text box used to name a new favourite; saveRename reads its text once the box hands control
     * back.
     */
    private TextBox inputBox;

    /**
     * 1 when the current list begins with a navigation row, which shifts every entry row down by
     * one; each paged show method sets it.
     */
    int hasNextPage = 0;
    /**
     * Single-level command table for the overlay, filled by openCommandOverlay from level 3 of
     * menuPanel; each entry keeps the three values in the same order as buildMenuGrid.
     */
    int[][][] commandTable;
    /**
     * 1 when the current list ends with a navigation row; getCurrentItem treats that last row as
     * no item.
     */
    int hasPrevPage = 0;
    /**
     * Command value of the entry that buildMenuGrid writes after the other item commands in each
     * level-3 row and that openCommandOverlay leaves out of the overlay.
     */
    int skipCode = 1;

    protected ItemMenuScreen() {
        // These focus flags go out with every paging request that commands 18, 19 and 20 send.
        focusFlags = 0x05000000;
    }

    /**
     * Resets per-visit state. mapView.mode 0 makes the next grouped list begin its position
     * bookkeeping from the current position, and clearing both navigation flags keeps stale rows
     * from shifting indexes before a list is rebuilt.
     */
    protected final void onActivate() {
        onCancel();
        emptyNotified = false;
        if (menuList != null) {
            menuList.reset();
        }
        BaseScreen.app.mapView.mode = 0;
        showMessage(Strings.text[3]);
        loadState = 0;
        overlay = null;
        hasPrevPage = 0;
        hasNextPage = 0;
        showNextFrame();
    }

    /**
     * Chooses the soft-key labels by priority: the popup's own labels while popup lines exist,
     * then the overlay's pair, then the list's default pair. The centre label is set only when
     * there is no list or the list is empty.
     */
    protected final void refreshState() {
        if (popupLines != null && popupLines.length > 0) {
            setLeftLabel(statusText, spacing);
            setRightLabel(hintText, margin);
        } else if (overlay != null) {
            setRightLabel(Strings.text[90], 2);
            setLeftLabel(Strings.text[88], 0x1A);
        } else {
            setRightLabel(Strings.text[86], 1);
            setLeftLabel(Strings.text[89], 3);
        }
        if (menuList == null || menuList.size() <= 0) {
            setCenterLabel(Strings.text[190], 0);
        }
    }

    /**
     * Prepares the screen for a new mode. loadState 0 makes updateState build the list again on
     * the next frame, and the title follows screenState, with states 1 and 6 to 8 sharing one
     * title.
     */
    protected final void rebuildLayout() {
        loadState = 0;
        // The favourites state drops the splash image.
        if (screenState == 10) splashImage = null;
        if (menuList == null) {
            menuList = new ListMenu(false, this);
        } else {
            menuList.reset();
        }
        initMenu();
        String title = null;
        switch (screenState) {
            case 0:
                title = Strings.text[30];
                break;
            case 6:
            case 7:
            case 8:
            case 1:
                title = Strings.text[31];
                break;
            case 5:
                title = Strings.text[35];
                break;
            case 2:
                title = Strings.text[33];
                break;
            case 3:
                title = Strings.text[34];
                break;
            case 9:
                title = Strings.text[44];
                break;
            case 10:
                title = Strings.text[23];
                break;
            case 176:
                title = "Change Language";
                break;
            default:
                title = "error in setScreenMode";
                break;
        }
        showMessage(title);
    }

    /**
     * Builds the language list from mapView.lineKeys, read in parallel with mapView.keyValueLines.
     * keyValueLines therefore needs at least as many lines as there are names, and each line needs
     * two '=' signs. The row whose id equals app.language gets string 225 appended in brackets.
     */
    private void showLanguages() {
        menuList.scrollMode = 0;
        menuList.setCompact(loaded);
        String[] languages = BaseScreen.app.mapView.lineKeys;
        // With no names loaded, a single unnumbered row carrying the error text is shown instead.
        if (languages == null || languages.length == 0) {
            menuList.allocateItems(1);
            menuList.addItem("Error in select langauges. plaese try again");
            menuList.showNumbers = false;
            menuList.rebuildVisible(true);
            return;
        }
        menuList.reset();
        menuList.showNumbers = true;
        menuList.allocateItems(languages.length);
        for (int i = 0; i < languages.length; i++) {
             // entries look like "...=<id>=..."; the id sits between the first two '='
             int l1 = BaseScreen.app.mapView.keyValueLines[i].indexOf("=");
             int l2 = BaseScreen.app.mapView.keyValueLines[i].indexOf("=", l1+1);
             String id = BaseScreen.app.mapView.keyValueLines[i].substring(l1+1, l2);
             if (BaseScreen.app.language.equals(id))
                menuList.addItem(languages[i]+" ("+Strings.text[225]+")");
             else
                menuList.addItem(languages[i]);
        }
        menuList.rebuildVisible(true);
    }
    /**
     * Lists the favourite names in order with numbering, or an empty unnumbered list when there
     * are none; in the empty case updateState also shows a message.
     */
    private void showServers() {
        menuList.scrollMode = 0;
        menuList.setCompact(loaded);
        String[] favs = BaseScreen.app.getFavoriteNames();
        if (favs == null || favs.length == 0) {
            menuList.allocateItems(0);
            menuList.showNumbers = false;
            menuList.rebuildVisible(true);
            return;
        }
        menuList.reset();
        menuList.showNumbers = true;
        menuList.allocateItems(favs.length);
        for (int i = 0; i < favs.length; i++) {
            menuList.addItem(favs[i]);
        }
        menuList.rebuildVisible(true);
    }

    /**
     * Lists the history, most recent first, one row per entry as getCurrentItem reads it back.
     */
    private void showHistory() {
        menuList.scrollMode = 0;
        menuList.setCompact(loaded);
        int count = BaseScreen.app.getHistoryCount();
        // An empty history gives an empty list with numbering off.
        menuList.showNumbers = count > 0;
        menuList.allocateItems(count);
        for (int i = 0; i < count; i++) {
            menuList.addItem(BaseScreen.app.getHistoryEntry(i).getValue(105));
        }
        menuList.rebuildVisible(true);
    }

    /**
     * Builds list 1 from one page of entries. A top row appears when mapView.offsetX is above 0
     * and a bottom row while offsetY is below routeStatus - 1; numbering starts at offsetX + 1.
     * Example: 5 entries with offsetX 10, offsetY 1 and routeStatus 4 give 7 rows: the top row,
     * rows numbered 11 to 15, and the bottom row.
     */
    private void showItems(ItemRecord[] items) {
        if (menuList == null) {
            menuList = new ListMenu(false, this);
        } else {
            menuList.reset();
        }
        menuList.scrollMode = 0;
        menuList.setCompact(loaded);
        menuList.setNumbered(false);
        // An empty page still gets a header, string 0x67, so the empty list carries a text.
        if (items == null || items.length == 0) {
            menuList.allocateItems(0);
            menuList.showNumbers = false;
            menuList.rebuildVisible(true);
            menuList.setHeader(Strings.text[0x67]);
            return;
        }
        if ((BaseScreen.app.mapView.offsetX > 0)) hasNextPage = 1; else hasNextPage = 0;
        if (BaseScreen.app.mapView.offsetY < (BaseScreen.app.mapView.routeStatus - 1)) hasPrevPage = 1; else hasPrevPage = 0;
        int total = items.length + hasNextPage + hasPrevPage;
        StringBuffer buf = new StringBuffer();
        menuList.allocateItems(total);
        // The header appears only on the page where offsetX is 0. A routeStatus of 1 uses a fixed
        // text, and larger values put the number between two texts.
        if (BaseScreen.app.mapView.offsetX == 0) {
            if (BaseScreen.app.mapView.routeStatus == 1) {
                menuList.setHeader(Strings.text[0x66]);
            } else if (BaseScreen.app.mapView.routeStatus > 1) {
                menuList.setHeader(Strings.text[0x9b] + " " + BaseScreen.app.mapView.routeStatus + " " + Strings.text[0xba]);
            }
        }
        if (BaseScreen.app.mapView.offsetX > 0) {
            menuList.addItem(Strings.text[0x0a]);
        }
        for (int i = 0; i < items.length; i++) {
            buf.setLength(0);
            buf.append((i + BaseScreen.app.mapView.offsetX + 1) + ". ");
            buf.append(items[i].getValue(105));
            // Entries with a value in field 111 are drawn with the map icon.
            if (items[i].getValue(111) == null) {
                menuList.addItem(buf.toString());
            } else {
                menuList.addIconItem(app.mapaImage, buf.toString());
            }
        }
        if (BaseScreen.app.mapView.offsetY < (BaseScreen.app.mapView.routeStatus - 1)) {
            menuList.addItem(Strings.text[0x09]);
        }
        menuList.rebuildVisible(true);
    }


    /**
     * Builds list 0 from the first count entries, always in a new ListMenu. routeX works as
     * offsetX does in showItems, and the bottom row appears while routeY is below pointCount - 1.
     * Example: count 3, routeX 0, routeY 0 and pointCount 2 give rows numbered 1 to 3 plus a
     * bottom row.
     */
    private void showItemsPaged(ItemRecord[] items, int count) {
        menuList = new ListMenu(false, this);
        menuList.scrollMode = 0;
        menuList.setCompact(loaded);
        if (count == 0) {
            menuList.allocateItems(0);
            menuList.showNumbers = false;
            menuList.rebuildVisible(true);
            menuList.setHeader(Strings.text[0x67]);
            return;
        }
        menuList.showNumbers = false;
        int total;
        if (BaseScreen.app.mapView.routeX > 0) hasNextPage = 1; else hasNextPage = 0;
        if ((BaseScreen.app.mapView.routeY < BaseScreen.app.mapView.pointCount - 1)) hasPrevPage = 1; else hasPrevPage = 0;
        total = hasNextPage + hasPrevPage + count;
        menuList.allocateItems(total);
        // On the first page the header follows entryIndex: 0 and 1 get fixed texts, and values
        // above 1 show pointCount between two texts.
        if (BaseScreen.app.mapView.routeX == 0) {
            if (BaseScreen.app.mapView.entryIndex == 0) {
                menuList.setHeader(Strings.text[0x67]);
            } else if (BaseScreen.app.mapView.entryIndex == 1) {
                menuList.setHeader(Strings.text[0x66]);
            } else if (BaseScreen.app.mapView.entryIndex > 1) {
                menuList.setHeader(Strings.text[0x9b] + " " + BaseScreen.app.mapView.pointCount + " " + Strings.text[0xba]);
            }
        }
        if (BaseScreen.app.mapView.routeX > 0) {
            menuList.addItem(Strings.text[0x0a]);
        }
        for (int i = 0; i < count; i++) {
            menuList.addItem(((i + BaseScreen.app.mapView.routeX + 1) + ". ") + items[i].getValue(105));
        }
        if (BaseScreen.app.mapView.routeY < (BaseScreen.app.mapView.pointCount - 1)) {
            menuList.addItem(Strings.text[0x09]);
        }
        menuList.rebuildVisible(true);
    }

    /**
     * Builds list 3 in the same way as showItems, except that paging reads altOffsetX, altOffsetY
     * and resultMax, and entries with a value in field 0x70 get the coupon icon.
     */
    private void showGroupItems(ItemRecord[] items) {
        if (menuList == null) {
            menuList = new ListMenu(false, this);
        } else {
            menuList.reset();
        }
        menuList.scrollMode = 0;
        menuList.setCompact(loaded);
        menuList.setNumbered(false);
        if (items == null || items.length == 0) {
            menuList.allocateItems(0);
            menuList.showNumbers = false;
            menuList.rebuildVisible(true);
            menuList.setHeader(Strings.text[0x67]);
            return;
        }
        if (BaseScreen.app.mapView.altOffsetX > 0) hasNextPage = 1; else hasNextPage = 0;
        if ((BaseScreen.app.mapView.altOffsetY < BaseScreen.app.mapView.resultMax - 1)) hasPrevPage = 1; else hasPrevPage = 0;
        int total = items.length + hasNextPage + hasPrevPage;
        StringBuffer buf = new StringBuffer();
        menuList.allocateItems(total);
        if (BaseScreen.app.mapView.altOffsetX == 0) {
            if (BaseScreen.app.mapView.resultMax == 1) {
                menuList.setHeader(Strings.text[0x66]);
            } else if (BaseScreen.app.mapView.resultMax > 1) {
                menuList.setHeader(Strings.text[0x9b] + " " + BaseScreen.app.mapView.resultMax + " " + Strings.text[0xba]);
            }
        }
        if (BaseScreen.app.mapView.altOffsetX > 0) {
            menuList.addItem(Strings.text[0x0a]);
        }
        for (int i = 0; i < items.length; i++) {
            buf.setLength(0);
            buf.append((i + BaseScreen.app.mapView.altOffsetX + 1) + ". ");
            buf.append(items[i].getValue(105));
            if (items[i].getValue(0x70) == null) {
                menuList.addItem(buf.toString());
            } else {
                menuList.addIconItem(app.couponImage, buf.toString());
            }
        }
        if ((BaseScreen.app.mapView.altOffsetY < BaseScreen.app.mapView.resultMax - 1)) {
            menuList.addItem(Strings.text[0x09]);
        }
        menuList.rebuildVisible(true);
    }

    /**
     * The left soft key closes the overlay. The right soft key is passed on as game action 8, the
     * MIDP fire action, so it selects the overlay's current entry. All other keys go through
     * unchanged, and every key ends with a repaint.
     */
    private void handleOverlayKey(int keyCode, int gameAction) {
        if (keyCode == softLeftKey) {
            overlay = null;
        } else if (keyCode == softRightKey) {
            overlay.keyPressed(0, 8);
        } else {
            overlay.keyPressed(keyCode, gameAction);
        }
        repaint();
    }


    protected final void handleKey(int keyCode, int gameAction) {

        // While the overlay is open, no key reaches the list or the soft-key commands.
        if (overlay != null) {
            handleOverlayKey(keyCode, gameAction);
            return;
        }
        // Fire (game action 8) from any key other than 53, the keypad 5, runs command 22, the list
        // select, and so does the key held in extraFlag.
        if ((gameAction == 8 && keyCode != 53) || keyCode == extraFlag) {
            dispatchCommand(22, keyCode, gameAction);
        } else if (keyCode == softLeftKey) {
            runCommand(leftCode);
        } else if (keyCode == softRightKey) {
            // Hints are refreshed before the right soft key opens its menu, so the entry flags
            // match the current row.
            updateMenuHints();
            runCommand(rightCode);
        } else if (menuList != null) {
            menuList.handleKey(keyCode, gameAction);
        }
    }

    /**
     * Maps screenState to the sub-mode byte sent with paging requests: 5, 6, 7 and 8 map to
     * themselves, 3 maps to 4, and every other state maps to 2.
     */
    private byte recordType() {
        int subMode = 2;
        if (screenState == 7) {
            subMode = 7;
        } else if (screenState == 8) {
            subMode = 8;
        } else if (screenState == 6) {
            subMode = 6;
        } else if (screenState == 5) {
            subMode = 5;
        } else if (screenState == 3) {
            subMode = 4;
        }
        return (byte)subMode;
    }

    /**
     * Maps screenState to the mapView.entryGroups slot the list reads: 1 and 6 to 8 share slot 1,
     * 3 uses slot 3, and all other states use slot 0.
     */
    private int listIndex() {
        int mode = 0;
        if ((screenState == 7) || (screenState == 8) || (screenState == 6) || (screenState == 1)) {
            mode = 1;
        } else if(screenState == 3){
            mode = 3;
        }
        return mode;
    }


    /**
     * Sets the flags of menuPanel entries to match the selection, switching them between the
     * values 49, 50 and 111 used in buildMenuGrid. Outside the grouped list it calls
     * getCurrentItem, so it also merges the selected entry into its default entry.
     */
    private void updateMenuHints() {
        boolean hasItem = true;
        int row = 1;

        // In the grouped list, an empty list or a selected navigation row counts as no item, and
        // then level 0 row 1 (the command-48 entry) gets flag 111; otherwise it gets 50.
        if (screenState == 5) {
            if (menuList == null || menuList.size() == 0 || (hasNextPage == 1 && menuList.getSelected() == 0) || (hasPrevPage == 1 && menuList.getSelected() == menuList.size() - 1)) {
                hasItem = false;
                menuPanel.setItemFlag(0, row++, 111);
            } else {
                menuPanel.setItemFlag(0, row++, 50);
            }
        } else {
            ItemRecord current = getCurrentItem();
            if (current == null) {
                hasItem = false;
            } else if (current.subItem == null) {
                hasItem = false;
            }
        }
        switch (screenState) {
            case 5:
                if (hasItem)  {
                    menuPanel.setItemFlag(0, 0, 50);
                    menuPanel.setItemFlag(0, row, 49);
                } else {
                    menuPanel.setItemFlag(0, 0, 111);
                    menuPanel.setItemFlag(0, row, 111);
                }
                break;
            // In state 0, level 0 row 0 swaps between the command-3 entry when an item is selected
            // and a command-22 entry when none is, with the latter's flag showing whether the list
            // has rows.
            case 0:
                if (hasItem) {
                    menuPanel.setItem(0, 0, 0, 3, 49);
                } else if (menuList != null) {
                    if (menuList != null && menuList.size() > 0) {
                        menuPanel.setItem(0, 0, 21, 22, 50);
                    } else {
                        menuPanel.setItem(0, 0, 21, 22, 111);
                    }
                }
                break;
            default:
                if (hasItem)  {
                    menuPanel.setItemFlag(0, 0, 49);
                    // Level 3 holds an optional cart or wishlist entry, then the entries for
                    // commands 47 and 2, in state 3 the command-137 entry, and then 127, 130 and
                    // 129, so row is counted forward to the command-130 entry.
                    int mode = listIndex();
                    if (mode == 3 || mode == 1) {
                        int index = selectedIndex();
                        if (index != -1) {
                            String phone = BaseScreen.app.mapView.entryGroups[mode][index].getValue(110);
                            // Example: with no cart or wishlist entry in state 1, row ends at 3,
                            // the command-130 (call) entry, and row - 1 is the command-127 entry.
                            // In state 3, row ends at 4 and row - 2 is the command-137 entry.
                            row++;
                            if (pendingAction == 131072 || pendingAction == 65536) {
                                row++;
                            }
                            if (screenState == 3) {
                                row++;
                            }
                            row++;
                            // An empty field 110 gives the call entry flag 111, and any value
                            // gives it 50.
                            if (phone.length() == 0) {
                                menuPanel.setItemFlag(3, row, 111);
                            } else {
                                menuPanel.setItemFlag(3, row, 50);
                            }
                            if (mode == 1) {
                                if (BaseScreen.app.mapView.entryGroups[mode][index].getExtensionsText().length() == 0) {
                                    menuPanel.setItemFlag(3, row - 1, 111);
                                } else {
                                    menuPanel.setItemFlag(3, row - 1, 50);
                                }
                            }

                            if (mode == 3) {
                                if (BaseScreen.app.mapView.entryGroups[mode][index].getCouponContent().length() == 0) {
                                    menuPanel.setItemFlag(3, row - 2, 111);
                                } else {
                                    menuPanel.setItemFlag(3, row - 2, 50);
                                }
                            }
                        }
                    }
                } else {
                    menuPanel.setItemFlag(0, 0, 111);
                }
                break;
        }
    }

    /**
     * Sets the first overlay entry with command 47 back to {25, 18, 47}, so its flag is 18 every
     * time the overlay is drawn, whatever was set on it before.
     */
    final void fixOverlayCommands() {
        int loc = 0;
        for(int i = 0; i < commandTable[loc].length;i++){
            if(commandTable[loc][i][2] == 47){
                commandTable[loc][i] = new int[]{25, 18, 47};
                return;
            }
        }
    }

    /**
     * Does the same for the command-47 entry in level 3 of menuPanel while a menu level is open.
     */
    final void fixFrameCommands() {
        for(int i = 0; i < menuPanel.items[0x03].length;i++){
            if(menuPanel.items[0x03][i][2] == 47){
                menuPanel.items[0x03][i] = new int[]{25, 18, 47};
                return;
            }
        }
    }


    /**
     * Returns the entry index of the selection: the row from getVisualRows minus the top
     * navigation row, or -1 when there is no list or it is empty. Example: with a top row present,
     * row 4 gives entry 3.
     */
    final int selectedIndex() {
        int index = -1;
        if (menuList != null && menuList.size() > 0) {
            index = menuList.getVisualRows() - hasNextPage;
        }
        return index;
    }

    /**
     * Runs a command with no key attached.
     */
    protected final void runCommand(int action) {
        dispatchCommand(action, 0, 0);
    }

    /**
     * Central command switch for soft keys, overlay choices and list selection. Any open menu
     * selection and the overlay are cleared first, and mode and subMode supply the entry slot and
     * the request byte used by several cases.
     */
    protected final void dispatchCommand(int action, int keyCode, int gameAction) {
        if (menuPanel.getLevel() >= 0) {
            menuPanel.clearSelection();
        }
        overlay = null;

        int mode = listIndex();
        byte subMode = recordType();
        switch (action) {
            case 1:
                refreshMenu();
                break;
            case 3:
            case 131:
                BaseScreen.app.switchScreen(112, pendingAction);
                onCancel();
                break;
            case 8:
            case 110:
                // Acts only when the grouped list has data and pointIndex is above 0. An expanded
                // row collapses; otherwise, when a point group is loaded, the row is opened with
                // the navigation line style.
                if (app.mapView.pageKeys != null) {
                    if (app.mapView.pointIndex <= 0) {
                        break;
                    }
                    if (menuList.isSelectedExpanded()) {
                        menuList.collapseSelected();
                        break;
                    } else if (app.mapView.pointGroup != null) {
                        selectAndOpen(BaseScreen.app.navigationManager.lineStyle | 0x4000000);
                        break;
                    }
                }
                break;
            case 9:
            case 125:
                addToCart();
                break;
            case 10:
            case 126:
                addToWishlist();
                break;
            case 18: {
                // Applies the selected entry, then drops the cached entries, the current point and
                // the list, so the response to the request sent with "1" appears in a new list.
                int index = selectedIndex();
                applyItem(index, mode);
                BaseScreen.app.mapView.entryGroups[mode] = null;
                BaseScreen.app.mapView.currentPoint = null;
                menuList = null;
                BaseScreen.app.mapView.sendSimpleCommand(focusFlags, subMode,  String.valueOf(1));
                break;
            }
            // Bottom-row paging: mapView.mode 1 tells showGroupedList to move its position
            // forward, and the request carries "2".
            case 19:
                BaseScreen.app.mapView.entryGroups[mode] = null;
                menuList = null;
                BaseScreen.app.mapView.mode = 1;
                BaseScreen.app.mapView.sendSimpleCommand(focusFlags, subMode, String.valueOf(2));
                break;
            // Top-row paging: mode -1 moves the position back, and the request carries "3".
            case 20:
                BaseScreen.app.mapView.entryGroups[mode] = null;
                menuList = null;
                BaseScreen.app.mapView.mode = -1;
                BaseScreen.app.mapView.sendSimpleCommand(focusFlags, subMode, String.valueOf(3));
                break;
            case 21:
            case 129:
                showSoftHelp();
                break;
            // Select decides by the row's title. The bottom-row texts 9 and 11 page forward
            // through command 19, and the top-row texts 10 and 12 page back through command 20.
            // Other rows open the grouped row, confirm a language, or open the command overlay;
            // the exception is state 0 with no located item, which requests again through command
            // 18.
            case 22:
                if (menuList != null) {
                    if (menuList.size() == 0) {
                        break;
                    }
                    String menuText = null;
                    // The grouped list reads titles from visibleTitles at the selected index, and
                    // the other lists read them by visual row.
                    if (screenState == 5) {
                        menuText = menuList.visibleTitles[menuList.getSelected()];
                    } else {
                        menuText = menuList.getItemTitle(menuList.getVisualRows());
                    }
                    if ((menuText.equals(Strings.text[9])) || (menuText.equals(Strings.text[11]))) {
                        showNextFrame();
                        runCommand(19);
                    } else if ((menuText.equals(Strings.text[10])) || (menuText.equals(Strings.text[12]))) {
                        showNextFrame();
                        runCommand(20);
                    } else if (screenState == 5) {
                        runCommand(8);
                    } else if (screenState == 176) {
                        runCommand(42);
                    } else {
                        ItemRecord current = getCurrentItem();
                        if (current != null && current.subItem != null) {
                            openCommandOverlay();
                        } else if (screenState == 0) {
                            showNextFrame();
                            runCommand(0x12);
                        } else {
                            openCommandOverlay();
                        }
                    }
                }
                break;
            case 27:
                overlay = null;
                break;
            case 32:
            case 112:
                selectAndOpen(67108982);
                break;
            case 33:
            case 113:
                selectAndOpen(67108984);
                break;
            case 37:
                assignSelected();
                break;
            // Splits the chosen language line at '=' into dialogLabels and asks for confirmation;
            // with an empty list it returns before changing anything.
            case 42:
                if (menuList != null) {
                    if (menuList.size() == 0) {
                        return;
                    }
                    String[] nameSplit = null;
                    if (screenState == 5) {
                        int n = menuList.getSelected();
                        nameSplit = BaseScreen.splitText(BaseScreen.app.mapView.keyValueLines[n], '=');
                    } else {
                        int r = menuList.getVisualRows();
                        nameSplit = BaseScreen.splitText(BaseScreen.app.mapView.keyValueLines[r], '=');
                    }
                    dialogLabels = nameSplit;
                    BaseScreen.app.showMessage(Strings.text[221], 13,
                      Strings.text[93], 42, Strings.text[92], 2, false);
                    repaint();
                }
                break;
            case 47:
                // Navigates from the Bluetooth position to the selected item's point.
                BaseScreen.app.navigate(BaseScreen.app.bluetooth.position, getCurrentItem().subItem);
                break;
            case 48:
                // Navigates between the point that addToCart stored in cellValues[5] and the
                // endPoint that addToWishlist set.
                BaseScreen.app.navigateSilently(BaseScreen.app.mapView.cellValues[5].subItem, BaseScreen.app.mapView.endPoint);
                break;
            case 111:
                break;
            case 114:
                selectAndOpen(67108985);
                break;
            case 115:
                selectAndOpen(67109167);
                break;
            case 124:
                selectAndOpen(BaseScreen.app.navigationManager.lineStyle | 0x4000000);
                break;
            case 127: {
                // A history row is read before clearItemDetails moves it to the front.
                ItemRecord detailEntry = screenState == 9 ? getCurrentItem() : null;
                clearItemDetails();
                int index = selectedIndex();
                // In state 3 the item is applied and a request is sent, instead of showing the
                // item's extensions text.
                if (screenState == 3) {
                    applyItem(index, mode);
                    BaseScreen.app.mapView.sendSimpleCommand(100663511, (byte) 0x15, String.valueOf(1));
                    BaseScreen.app.showMessage(Strings.text[215], 0, Strings.text[190], 0, Strings.text[190], 2, false);
                } else {
                    String detail = (screenState == 9 ? detailEntry : BaseScreen.app.mapView.entryGroups[mode][index]).getExtensionsText();
                    if (detail != null) {
                        MapMIDlet.instance.showMessage(detail, 0x0E, Strings.text[88], 0, Strings.text[190], 2, false);
                        repaint();
                    }
                }
                break;
            }
            case 128:
                BaseScreen.app.switchScreen(33554546, 0);
                break;
            case 130: {
                // A history row is read before clearItemDetails moves it to the front.
                ItemRecord callEntry = screenState == 9 ? getCurrentItem() : null;
                clearItemDetails();
                int index = selectedIndex();
                if (index == -1) {
                    break;
                }
                // The number comes from field 110, and an empty one places no call.
                String phoneNum = (screenState == 9 ? callEntry : BaseScreen.app.mapView.entryGroups[mode][index]).getValue(110);
                if (phoneNum.length() > 0) {
                    BaseScreen.app.callPhone(phoneNum);
                }
                break;
            }
            case 132:
                onCancel();
                break;
            case 133:
                // Switches to the screen code that matches the current list; states 2, 6 and 7
                // share one code.
                switch (screenState) {
                    case 0:
                        BaseScreen.app.switchScreen(100663508, pendingAction);
                        break;
                    case 5:
                        BaseScreen.app.switchScreen(100663512, pendingAction);
                        break;
                    case 2:
                    case 6:
                    case 7:
                        BaseScreen.app.switchScreen(100663509, pendingAction);
                        break;
                    case 8:
                        BaseScreen.app.switchScreen(100663510, pendingAction);
                        break;
                    case 3:
                        BaseScreen.app.switchScreen(100663511, pendingAction);
                        break;
                    case 10:
                        BaseScreen.app.switchScreen(100663513, pendingAction);
                        break;
                    default:
                        new StringBuffer().append("not supported mode : ").append(screenState).toString();
                        break;
                    }
                break;
            case 134:
                // Removes the favourite at the selected row; setting loadState to 0 makes
                // updateState rebuild the favourites list on the next frame.
                BaseScreen.app.removeFavorite(menuList.getSelected());
                onCancel();
                overlay = null;
                loadState = 0;
                repaint();
                break;
            case 135:
                // Clears every favourite and forces the same rebuild.
                BaseScreen.app.clearFavorites();
                loadState = 0;
                onCancel();
                break;
            case 136:
                BaseScreen.app.switchScreen(33554562, pendingAction);
                break;
            case 137:
                // Shows the coupon content of the selected entry, so selectedIndex must name an
                // entry and not -1.
                BaseScreen.app.showMessage(BaseScreen.app.mapView.entryGroups[mode][selectedIndex()].getCouponContent(), 14, Strings.text[88], 0, Strings.text[190], 4, false);
                break;
            default:
                break;
        }
    }

    /**
     * Stores the selected point where the target screen reads it, then switches to targetMode. idx
     * discounts the top navigation row.
     */
    private void selectAndOpen(int targetMode) {
        overlay = null;
        int idx = menuList.getVisualRows() - hasNextPage;
        // Favourites: a route request is queued for the favourite's point, with its last argument
        // true only when there is a pending action and the Bluetooth mode is non-zero. The point
        // is also placed in MapsHandler.sharedPoint.
        if (screenState == 10) {
            BaseScreen.app.navigationManager.insertRequest((byte) 4, (short) 0, 0, BaseScreen.app.getFavoriteAt(idx).subItem,
              pendingAction != 0 &&
              BaseScreen.app.bluetooth.mode != 0);
            clearItemDetails();
            if (MapsHandler.sharedPoint == null) {
                MapsHandler.sharedPoint = new MapPoint(BaseScreen.app.getFavoriteAt(idx).subItem);
            } else {
                MapsHandler.sharedPoint.copyFrom(BaseScreen.app.getFavoriteAt(idx).subItem);
            }
            BaseScreen.app.switchScreen(targetMode, pendingAction);
            return;
        }
        // Grouped list: routing is switched on, and the point at the same index in
        // mapView.pointGroup becomes the navigation centre.
        if (screenState == 5) {
            app.navigationManager.routeEnabled = true;
            if (MapMIDlet.instance.navigationManager.center == null) {
                MapMIDlet.instance.navigationManager.center = new MapPoint();
            }
            MapMIDlet.instance.navigationManager.center.copyFrom(BaseScreen.app.mapView.pointGroup[idx]);
            BaseScreen.app.switchScreen(targetMode, pendingAction);
            return;
        }
        ItemRecord entry = getCurrentItem();
        // An item that is missing, or a type-0 item without a point, cannot be opened, so command
        // 18 requests the list again.
        if (entry == null || (entry.type == 0 &&
              entry.subItem == null)) {
            runCommand(0x12);
            return;
        }
        if (MapMIDlet.instance.navigationManager.center == null) {
            MapMIDlet.instance.navigationManager.center = new MapPoint(entry.subItem);
        } else {
            MapMIDlet.instance.navigationManager.center.copyFrom(entry.subItem);
        }
        // Each list leaves a marker for the target screen. State 0 sets the shared point. List-1
        // states put the entry row in pendingCount with errorCount -1, and state 3 does the
        // reverse.
        switch (screenState) {
            case 0:
                if (MapsHandler.sharedPoint == null) {
                    MapsHandler.sharedPoint = new MapPoint(entry.subItem);
                } else {
                    MapsHandler.sharedPoint.copyFrom(entry.subItem);
                }
                break;
            case 1:
            case 6:
            case 7:
            case 8:
                if (menuList != null && menuList.size() > 0) {
                    MapsHandler.pendingCount = menuList.getSelected() - hasNextPage;
                    MapsHandler.errorCount = -1;
                }
                break;
            case 3:
                if (menuList != null && menuList.size() > 0) {
                    MapsHandler.errorCount = menuList.getSelected() - hasNextPage;
                    MapsHandler.pendingCount = -1;
                }
                break;
            default:
                break;
        }
        // Without a pending action, the item's point and extensions are cleared and it goes to
        // history before the switch.
        if (pendingAction == 0) { 
            clearItemDetails();
        }
        BaseScreen.app.switchScreen(targetMode, pendingAction);
    }

    /**
     * Merges the entry at idx of slot mode into that slot's default entry; idx has to be a real
     * entry index and not -1.
     */
    private void applyItem(int idx, int mode) {
        BaseScreen.app.mapView.defaultEntries[mode].mergeFrom(BaseScreen.app.mapView.entryGroups[mode][idx]);
    }

    /**
     * Chooses how many slot-0 entries to show: one when mapView has a current point, none when
     * pointCount is 0, and entryIndex entries otherwise.
     */
    protected final void showFirstMenu() {
        if (BaseScreen.app.mapView.currentPoint != null) {
            showItemsPaged(BaseScreen.app.mapView.entryGroups[0], 1);
        } else if (BaseScreen.app.mapView.pointCount == 0) {
            showItemsPaged(null, 0);
        } else {
            showItemsPaged(BaseScreen.app.mapView.entryGroups[0], BaseScreen.app.mapView.entryIndex);
        }
    }

    protected final void drawContent(Graphics g) {
        // A pending mapView message takes the whole frame. With lines loaded it switches screen,
        // and otherwise it shows a message. The flag is then cleared so this runs once, and the
        // list is drawn from the next frame on.
        if (BaseScreen.app.mapView.hasMessage) {
            if (BaseScreen.app.mapView.lines != null) {
                BaseScreen.app.switchScreen(100663569, pendingAction);
            } else {
                MapMIDlet.instance.showMessage(Strings.text[216], 0x0E, Strings.text[91], 0, Strings.text[190], 2, false);
            }
            BaseScreen.app.mapView.hasMessage = false;
            return;
        }
        // History and favourites draw the message area under the list.
        if (screenState == 9) {
            drawMessage(g);
        } else if (screenState == 10) {
            drawMessage(g);
        }
        // updateState runs before drawing, so a response that arrived since the last frame is
        // shown at once.
        updateState();
        if (menuList != null) {
            drawMenu(g, 0, topBarHeight + 1, screenWidth, screenHeight - topBarHeight - bottomBarHeight - 2);
        }
        if (overlay != null) {
            fixOverlayCommands();
            overlay.paint(g);
        }
        // With no menu level open the soft-key labels are refreshed; with one open, its command-47
        // entry is reset instead.
        if (menuPanel.getLevel() < 0) {
            refreshState();
        } else {
            fixFrameCommands();
        }
    }

    protected final void updateState() {
        // Favourites are built once per loadState of 0, and an empty favourites store also shows a
        // message.
        if (screenState == 10) {
            if (loadState == 0) {
                showServers();
                if (BaseScreen.app.countFavorites() == 0) {
                    MapMIDlet.instance.showMessage(Strings.text[144], 3,  Strings.text[89], 0, Strings.text[190], 2, false);
                }
                loadState++;
            }
            return;
        } else if (screenState == 176) {
            // Every resource request (a Help page's too) drops the languages: ask for them again
            // and build the list once they are back.
            if (BaseScreen.app.mapView.keyValueLines == null) {
                if (loadState == 0) {
                    BaseScreen.app.mapView.sendSimpleCommand(83886256, 9, "SUPPORTED_LANGUAGES");
                    loadState--;
                }
            } else if (loadState <= 0) {
                showLanguages();
                loadState = 1;
            }
            return;
        } else if (screenState == 9) {
            if (loadState == 0) {
                showHistory();
                loadState++;
            }
            return;
        }
        if (BaseScreen.app.mapView == null) {
            return;
        }
        // States 6 to 8 read the responses for list 1.
        int loc = screenState;
        switch (loc) {
            case 6:
            case 7:
            case 8:
                loc = 1;
                break;
        }
        // While a request for this list is pending, an existing list is emptied or an empty one is
        // created, and nothing else happens.
        if (BaseScreen.app.mapView.getPendingFlag(loc) != 0) {
            if (menuList == null) {
                menuList = new ListMenu(false, this);
                menuList.scrollMode = 0;
                menuList.setCompact(loaded);
                menuList.setNumbered(false);
                menuList.allocateItems(0);
                menuList.rebuildVisible(true);
                return;
            } else if (menuList.size() > 0) {
                menuList.reset();
                return;
            }
            return;
        }
        // A count of 0 with nothing pending means the load returned nothing. emptyNotified
        // keeps the message from repeating every frame.
        if (BaseScreen.app.mapView.getResponseCount(loc) == 0 && BaseScreen.app.mapView.getPendingFlag(loc) == 0 && !emptyNotified) {
            emptyNotified = true;
            BaseScreen.app.currentScreen.splashImage = null;
            BaseScreen.app.mapView.lines = null;
            // The grouped list and the other lists use different no-result messages.
            String msg = loc == 5 ? Strings.text[0x8f] : Strings.text[0x8e];
            BaseScreen.app.showMessage(msg, 3,  Strings.text[89], 0, Strings.text[190], 2, false);
            menuList = new ListMenu(false, this);
            menuList.scrollMode = 0;
            menuList.setCompact(loaded);
            menuList.setNumbered(false);
            menuList.allocateItems(0);
            menuList.showNumbers = false;
            menuList.rebuildVisible(true);
            return;
        } else if (loadState != BaseScreen.app.mapView.getResponseCount(loc) &&  BaseScreen.app.mapView.getPendingFlag(loc) != 0) {
            return;
        }
        // A new response count means new data. The splash and message are dropped, the list for
        // loc is rebuilt, and the list type is recorded in listType.
        if( loadState != BaseScreen.app.mapView.getResponseCount(loc))  {
            BaseScreen.app.currentScreen.splashImage = null;
            BaseScreen.app.mapView.lines = null;
            BaseScreen.app.hideMessage();
            switch(loc) {
            case 0:
                BaseScreen.app.mapView.listType = 0;
                showFirstMenu();
                break;
            case 1:
                BaseScreen.app.mapView.listType = 1;
                // A routeStatus of 0 builds the empty list with the no-result header.
                if (BaseScreen.app.mapView.routeStatus == 0) {
                    showItems(null);
                } else {
                    showItems(BaseScreen.app.mapView.entryGroups[1]);
                }
                break;
            case 3:
                BaseScreen.app.mapView.listType = 3;
                if (BaseScreen.app.mapView.resultMax == 0) {
                    showGroupItems(null);
                } else {
                    showGroupItems(BaseScreen.app.mapView.entryGroups[3]);
                }
                break;
            case 5:
                // A pointIndex of 0 builds the empty grouped list.
                if (BaseScreen.app.mapView.pointIndex == 0) {
                    showGroupedList(null);
                } else {
                    showGroupedList(BaseScreen.app.mapView.pageKeys);
                }
                break;
            }
            // A menu or overlay that was open over the old rows is rebuilt for the new ones.
            if (menuPanel.getLevel() >= 0) {
                closeMenu(false);
                updateMenuHints();
                repaintMenu(false);
            } else if (overlay != null) {
                openCommandOverlay();
            }
            // The count is recorded last, so the rebuild does not run again until the next
            // response.
            loadState = BaseScreen.app.mapView.getResponseCount(loc);
        }
    }

    /**
     * Paints the list with fixed RGB colours in the given band, which drawContent places one pixel
     * inside the top and bottom bars.
     */
    private void drawMenu(Graphics g, int x, int y, int w, int h) {
        menuList.textColor = 16708075;
        menuList.borderColor = 14266526;
        menuList.backgroundColor = 16777215;
        menuList.borderColor = 14266526;
        menuList.paintItems(g, x, y, w,h, false, Fonts.titleFont);
    }

    private void showGroupedList(String[] items) {
        // This list is always a new ListMenu created with true, unlike the other lists.
        menuList = new ListMenu(true, this);
        menuList.scrollMode = 0;
        menuList.scrollMode = 0;
        menuList.setCompact(loaded);
        // With nothing to show, the header is stringTable entry 0.
        if (items == null || items.length == 0) {
            menuList.allocateItems(0);
            menuList.showNumbers = false;
            menuList.rebuildVisible(true);
            menuList.setHeader( MapMIDlet.stringTable.get(0));
            return;
        }
        menuList.showNumbers = true;
        int total = items.length;
        int counted = 0;
        int i = 0;
        // entries are read in steps of two; a "#1" suffix marks a group header
        while (i < total) {
            if (items[i].endsWith("#1")) {
                counted++;
            }
            i += 2;
        }
        // Paging reads resultX and resultY against totalEntries, in the same way as the other show
        // methods.
        if (BaseScreen.app.mapView.resultX > 0) hasNextPage = 1; else hasNextPage = 0;
        if ((BaseScreen.app.mapView.resultY < BaseScreen.app.mapView.totalEntries - 1)) hasPrevPage = 1; else hasPrevPage = 0;
        // Only heads and navigation rows are allocated here; sub-rows are added under their head
        // through startSubItems and addSubItem.
        int rowsTotal = counted + hasNextPage + hasPrevPage;
        menuList.allocateItems(rowsTotal);
        // The two-line header is shown only when there is no top row.
        if (hasNextPage == 0) {
            String h1 = new StringBuffer().append(Strings.text[13]).append(" ").append(
              BaseScreen.app.mapView.totalCount).
              append(" ").append(Strings.text[14]).toString();
            // The second line splits pageIndex / 60 into parts. Under 60 it shows one number, and
            // exactly 60 gets a fixed text. Above 60 it shows the quotient by 60, with a fixed
            // text when that is 2, plus the remainder when non-zero. Example: 4500 gives 75, shown
            // as 1 and 15, while 7200 gives 120, shown with text 0xc7 and no remainder.
            int dur = BaseScreen.app.mapView.pageIndex / 60;
            String h2 = null;
            if (dur < 60) {
               h2 = new StringBuffer().append(Strings.text[0x0f]).append(" ").append(String.valueOf(dur)).append(" ").append(Strings.text[17]).toString();
            } else if (dur == 60) {
                h2 = new StringBuffer().append(Strings.text[15]).append(" ").append(Strings.text[0xc6]).toString();
            } else {
                int h = dur / 60;
                if (h == 2) {
                    h2 = new StringBuffer().append(Strings.text[15]).append(" ").append(Strings.text[0xc7]).toString();
               } else {
                    h2 = new StringBuffer().append(Strings.text[15]).append(" ").append(String.valueOf(h)).append(" ").append(Strings.text[16]).toString();
                }
                if (dur % 60 > 0) {
                    h2 = new StringBuffer().append(h2).append(" ").append(Strings.text[0xc8]).append(" ").
                      append(String.valueOf(dur % 60)).append(" ").append(Strings.text[17]).toString();
                }
            }
            menuList.setHeader(new StringBuffer().append(h1).append("\n").append(h2).
              toString());
        }
        if (hasNextPage == 1) {
            menuList.addItem(Strings.text[12]);
        }
        // Second pass. Before a head is added, it counts its sub-rows, which are the following
        // entries in steps of two up to the next head, and every entry loses its last two
        // characters. Example: heads at 0 and 6 with non-head entries at 2 and 4 give a head with
        // 2 sub-rows and a head with none, and c ends at 4.
        i = 0;
        int c = 0;
        while (i < total) {
            String curText = items[i];
            if (curText.endsWith("#1")) {
                boolean added = false;
                int subCount = 0;
                int p = i + 2;
                while (!added & p < total) {
                    if (items[p].endsWith("#1")) {
                        added = true;
                    } else {
                        subCount++;
                        p = p + 2;
                    }
                }
                menuList.startSubItems(subCount);
                menuList.addItem(curText.substring(0, curText.length() - 2));
                c++;
            } else {
                menuList.addSubItem(curText.substring(0, curText.length() - 2));
                c++;
            }
            i += 2;
        }
        if (hasPrevPage == 1) {
            menuList.addItem(Strings.text[11]);
        }
        // c, the number of rows added, moves the saved position. Example: with currentPos 0 and c
        // 5, mode 0 sets savedPos to 5. A forward page in mode 1 then starts at 5 and, with 5 more
        // rows, saves 10. A back page in mode -1 from currentPos 5 with c 5 saves 5 and starts at
        // 0.
        switch (app.mapView.mode) {
            case 1:
                app.mapView.currentPos = app.mapView.savedPos;
                app.mapView.savedPos = app.mapView.currentPos + c;
                
                menuList.rebuildVisibleWith(true, (short)app.mapView.currentPos);
                break;
            case 0:
                app.mapView.savedPos = app.mapView.currentPos + c;
                menuList.rebuildVisibleWith(true, (short)app.mapView.currentPos);
                break;
            case -1:
                app.mapView.savedPos = app.mapView.currentPos;
                app.mapView.currentPos = app.mapView.currentPos - c;
                menuList.rebuildVisibleWith(true, (short)app.mapView.currentPos);
                break;
        }
    }

    /**
     * Labels for the menu entries, 27 in all, and the first value of every triple in buildMenuGrid
     * lies between 0 and 26. Entries 17 and 18 each join two table strings.
     */
    protected final String[] buildMenuItems() {
        return new String[]{
            MapMIDlet.stringTable.get(0xcc),
            MapMIDlet.stringTable.get(0x3d),
            MapMIDlet.stringTable.get(82),
            MapMIDlet.stringTable.get(0x9d),
            MapMIDlet.stringTable.get(0x9e),
            MapMIDlet.stringTable.get(0x4c),
            MapMIDlet.stringTable.get(0x9f),
            MapMIDlet.stringTable.get(0xa0),
            MapMIDlet.stringTable.get(0xa1),
            MapMIDlet.stringTable.get(89),
            MapMIDlet.stringTable.get(50),
            MapMIDlet.stringTable.get(60),
            MapMIDlet.stringTable.get(0xb5),
            MapMIDlet.stringTable.get(55),
            MapMIDlet.stringTable.get(53),
            MapMIDlet.stringTable.get(0xbf),
            MapMIDlet.stringTable.get(0xc0),
            MapMIDlet.stringTable.get(0x64)+ MapMIDlet.stringTable.get(0x62),
            MapMIDlet.stringTable.get(0x64)+ MapMIDlet.stringTable.get(0x63),
            MapMIDlet.stringTable.get(52),
            MapMIDlet.stringTable.get(0xc1),
            MapMIDlet.stringTable.get(90),
            MapMIDlet.stringTable.get(0x3e),
            MapMIDlet.stringTable.get(0xe0),
            MapMIDlet.stringTable.get(0xe8),
            MapMIDlet.stringTable.get(Strings.firstKey),
            MapMIDlet.stringTable.get(Strings.secondKey)
        };
    }

    /**
     * Builds four levels of command triples, each as {label position, flag, command}. Level 0
     * differs for the grouped list, levels 1 and 2 hold the cart, wishlist and open-target
     * commands, and level 3 holds the item commands that openCommandOverlay copies.
     */
    protected final int[][][] buildMenuGrid() {
        int[][][] result = new int[4][][];
        int[][] firstRow = null;
         if (screenState == 5) {
             firstRow = new int[][]{
                    new int[]{21, 50, 22},
                    new int[]{26, 111, 48},
                    new int[]{19, 49, 2},
                    new int[]{13, 50, 133},
                    new int[]{10, 50, 128},
            };
        } else {
             firstRow = new int[][]{
                    new int[]{0, 49, 3},
                    new int[]{13, 50, 133},
                    new int[]{10, 50, 128},
            };
        }
        result[0] = firstRow;
        firstRow = new int[][]{
            new int[]{17, 50, 9},
            new int[]{18, 50, 10},
        };
        
        result[1] = firstRow;
        firstRow = new int[][]{
            new int[]{11, 50, 112},
            new int[]{1, 50, 113},
            new int[]{23, 50, 114},
            new int[]{22, 50, 115},
        };
        
        result[2] = firstRow;
        int index = 0;
        // pendingAction can equal only one of the two values, so at most one extra entry is added,
        // and index starts at 0 or 1.
        boolean isCartAdded = pendingAction == 131072 ? true : false;
        boolean isWishListAdded = pendingAction == 65536 ? true : false;
        firstRow = null;
        // The length matches the entries written. State 0 writes 47, 2, 129 and the skip entry
        // (4); other states add 127 and 130 (6); state 3 also adds 137.
        if (screenState != 10) {
            int len;
            if (screenState == 0) {
                len = 4 + (isWishListAdded ? 1 : 0) + (isCartAdded ? 1 : 0);
            } else {
                len = 6 + (isWishListAdded ? 1 : 0) + (isCartAdded ? 1 : 0) + (screenState == 3 ? 1 : 0);
            }
            firstRow = new int[len][];
            if (isWishListAdded == true) {
                index++;
                firstRow[0] = new int[]{17, 50, 9};
            } else if (isCartAdded == true) {
                index++;
                firstRow[0] = new int[]{18, 50, 10};
            }
            firstRow[index++] = new int[]{25, 18, 47};
             firstRow[index++] = new int[]{19, 49, 2};
                 
            if (screenState != 0) {
                if (screenState == 3) {
                    firstRow[index++] = new int[]{24, 111, 137};
                } 
                firstRow[index++] = new int[]{8, 50, 127};
                firstRow[index++] = new int[]{4, 50, 130};
            }
            firstRow[index++] = new int[]{3, 50, 129};
            firstRow[index] = new int[]{14, 49, skipCode};
        } else {
            if (isWishListAdded == true) {
                firstRow = new int[][]{
                new int[]{17, 50, 9},
                new int[]{25, 18, 47},
                new int[]{19, 49, 2},
                new int[]{14, 49, skipCode},
                new int[]{20, 50, 136},
                new int[]{15, 50, 134},
                new int[]{16, 50, 135},
                };
            } else if (isCartAdded == true) {
                firstRow = new int[][]{
                new int[]{18, 50, 10},
                new int[]{25, 18, 47},
                new int[]{19, 49, 2},
                new int[]{14, 49, skipCode},
                new int[]{20, 50, 136},
                new int[]{15, 50, 134},
                new int[]{16, 50, 135},
                };
            } else {
                firstRow = new int[][]{
                    new int[]{25, 18, 47},
                    new int[]{19, 49, 2},
                    new int[]{14, 49, skipCode},
                    new int[]{20, 50, 136},
                    new int[]{15, 50, 134},
                    new int[]{16, 50, 135},
                };
            }
        }
        result[3] = firstRow;
        return result;
    }

    /**
     * Makes the selected item the start. Its point goes into mapView.startPoint through copyFrom,
     * and the item goes into cellValues[5], reusing the stored record when the type matches and
     * replacing it otherwise. The item is then added to history and the screen switches.
     */
    private void addToCart() {
        ItemRecord s = getCurrentItem();
        if (s == null) {
            return;
        }
        if (BaseScreen.app.mapView.startPoint == null) BaseScreen.app.mapView.startPoint = new MapPoint();
        BaseScreen.app.mapView.startPoint.copyFrom(s.subItem);
        if (BaseScreen.app.mapView.cellValues[5] == null) {
            BaseScreen.app.mapView.cellValues[5] = new ItemRecord(s);
        } else if (BaseScreen.app.mapView.cellValues[5].type == s.type) {
            BaseScreen.app.mapView.cellValues[5].copyFrom(s);
        } else {
            BaseScreen.app.mapView.cellValues[5] = new ItemRecord(s);
        }
        BaseScreen.app.addToHistory(s);
        onCancel();
        BaseScreen.app.switchScreen(50331653, pendingAction);
    }

    /**
     * Works like addToCart, but fills mapView.endPoint and cellValues[6].
     */
    private void addToWishlist() {
        ItemRecord s = getCurrentItem();
        if (s == null) {
            return;
        }
        if (BaseScreen.app.mapView.endPoint == null) BaseScreen.app.mapView.endPoint = new MapPoint();
        BaseScreen.app.mapView.endPoint.copyFrom(s.subItem);
        if (BaseScreen.app.mapView.cellValues[6] == null) {
            BaseScreen.app.mapView.cellValues[6] = new ItemRecord(s);
        } else if (BaseScreen.app.mapView.cellValues[6].type == s.type) {
            BaseScreen.app.mapView.cellValues[6].copyFrom(s);
        } else {
            BaseScreen.app.mapView.cellValues[6] = new ItemRecord(s);
        }
        BaseScreen.app.addToHistory(s);
        onCancel();
        BaseScreen.app.switchScreen(50331653, pendingAction);
    }

    /**
     * Stores the item returned by getCurrentItem in cellValues[1] and switches screen; on a
     * navigation row or an empty list nothing happens.
     */
    private void assignSelected() {
        ItemRecord current = getCurrentItem();
        if (current == null) {
            return;

        }
        BaseScreen.app.mapView.cellValues[1] = current;
        onCancel();
        BaseScreen.app.switchScreen(50331656, pendingAction);
    }

    /**
     * Drops the point and extensions of the item that getCurrentItem returns, then adds it to
     * history. For history rows that item is the stored entry, and for list rows it is the new
     * ItemRecord that getCurrentItem builds.
     */
    private void clearItemDetails() {
        ItemRecord entry = getCurrentItem();
        if (entry == null) {
            return;
        }
        entry.subItem = null;
        entry.setExtensions(null);
        BaseScreen.app.addToHistory(entry);
    }

    /**
     * Starts adding the selected item to favourites by asking for a name, or shows why this cannot
     * happen.
     */
    private void showSoftHelp() {
        ItemRecord current = getCurrentItem();
        if (current != null) {
            overlay = null;
            onCancel();
            // When no favourite can be added, the item is still applied to its list, if it has one.
            // States 6–8 map to list 1.
            if (!BaseScreen.app.canAddFavorite()) {
                BaseScreen.app.showMessage(Strings.text[145], 13,  Strings.text[91], 0, Strings.text[190], 2, false);
                int index = menuList.getSelected() - hasNextPage;
                int loc = screenState;
                if (screenState == 6 || screenState == 8 || screenState == 7) loc = 1;
                if (screenState != 9) {
                    applyItem(index, loc);
                }
                repaint();
            } else {
                String msg = Strings.text[230];
                showInputBox(msg);
            }
        } else if (screenState == 0 && BaseScreen.app.mapView.currentPoint == null) {
            runCommand(0x12);
        } else {
            BaseScreen.app.showMessage(Strings.text[146], 13,  Strings.text[91], 0, Strings.text[190], 2, false);
        }
    }
    
    /**
     * Turns the selected row into an ItemRecord. It returns null on a navigation row, on an empty
     * list, and in the grouped and language lists. List entries are merged into their default
     * entry and returned as a new ItemRecord, while history and favourite rows are returned as the
     * app gives them. Example: with top and bottom rows and 7 rows in all, rows 0 and 6 give null
     * and row 3 gives entry 2.
     */
    private ItemRecord getCurrentItem() {
        if (menuList == null || menuList.size() == 0) {
            return null;
        }
        int i = menuList.getSelected() - hasNextPage;
        if ((hasNextPage == 1 && menuList.getSelected() == 0) || (hasPrevPage == 1 && menuList.getSelected() == menuList.size() - 1)) {
            return null;
        }
        switch (screenState) {
            case 0:
                if (BaseScreen.app.mapView.entryGroups[0][i].subItem != null) {
                    applyItem(i, 0);
                    return new ItemRecord(BaseScreen.app.mapView.entryGroups[0][i]);
                } else {
                    // In state 0, an entry without a point takes mapView.currentPoint. The record
                    // is built from entry 0 of slot 0, or from cellValues[0] when that entry is
                    // null, and is given a new MapPoint filled from the current point.
                    if (BaseScreen.app.mapView.currentPoint != null) {
                        ItemRecord t = null;
                        if (BaseScreen.app.mapView.entryGroups[0][0] != null) {
                            t = new ItemRecord(BaseScreen.app.mapView.entryGroups[0][0]);
                        } else {
                            t = new ItemRecord(BaseScreen.app.mapView.cellValues[0]);
                        }
                        t.subItem = new MapPoint();
                        t.subItem.copyFrom(BaseScreen.app.mapView.currentPoint);
                        applyItem(i, 0);
                        return t;
                    } else {
                        if (BaseScreen.app.mapView.entryGroups[0][i].subItem == null) {
                            applyItem(i, 0);
                            return new ItemRecord(BaseScreen.app.mapView.entryGroups[0][i]);
                        } else {
                            return null;
                        }
                    }
                }
            case 3:
                applyItem(i, 3);
                return new ItemRecord(BaseScreen.app.mapView.entryGroups[3][i]);
            case 7:
            case 8:
            case 6:
            case 1:
                applyItem(i, 1);
                return new ItemRecord(BaseScreen.app.mapView.entryGroups[1][i]);
            case 2:
                applyItem(i, 2);
                return new ItemRecord(BaseScreen.app.mapView.entryGroups[2][i]);
            case 9:
                return BaseScreen.app.getHistoryEntry(i);
            case 10:
                return BaseScreen.app.getFavoriteAt(i);
            case 5:
                return null;
            case 176:
                return null;
        }
        return null;
    }

    /**
     * Opens the overlay from level 3 of menuPanel after refreshing its flags. The entry with
     * command skipCode is left out, so the table has one slot fewer than the row. The command-2
     * entry goes in as a fresh {19, 49, 2}, and the others go in with their three values.
     */
    final void openCommandOverlay() {
        if (menuList == null || menuList.size() == 0) {
            return;
        }
        updateMenuHints();
        commandTable = new int[1][menuPanel.items[0x03].length - 1][];
        int k = 0;
        for (int i = 0; i < menuPanel.items[0x03].length; i++) {
            if(menuPanel.items[0x03][i][2] != skipCode){
                if(menuPanel.items[0x03][i][2] == 2) {
                    commandTable[0][k++] = new int[]{19, 49, 2};
                    continue;
                } else {
                    commandTable[0][k] = new int[3];
                    commandTable[0][k][2] = menuPanel.items[3][i][2];
                    commandTable[0][k][1] = menuPanel.items[3][i][1];
                    commandTable[0][k][0] = menuPanel.items[3][i][0];
                }
                k++;
            }
        }
        // The row after the optional cart or wishlist entry and the command-47 entry holds the
        // command-2 entry. It is reset with label 19, command 124 and flag 50, in the argument
        // order updateMenuHints uses, so in the overlay it opens the selection with the navigation
        // line style.
        overlay = new MenuView(buildMenuItems(), commandTable, 0, this, 1, 1);
        int index = 0;
        index += (pendingAction == 131072 ? 1 : 0) + (pendingAction == 65536 ? 1 : 0);
        overlay.setItem(0, index + 1, 19, 124, 50);
        overlay.popToRoot();
        repaint();
    }
    
    /**
     * Shows a 30-character text box with the given title; its commands arrive in commandAction.
     */
    private void showInputBox(String title) {
        inputBox = openTextBox(title, "", 30, 0);
        BaseScreen.app.showDisplayable(inputBox);
    }

    /**
     * The left command saves the name and the right one cancels; both return to this screen.
     */
    public final void commandAction(Command cmd, Displayable sender) {
        if (cmd == super.leftCommand) {
            saveRename();
        } else if (cmd == super.rightCommand) {
            cancelRename();
        }
    }

    /**
     * Stores the typed name in field 10 of the selected item and tries addFavorite. On success it
     * shows the new name and records the item in history; on failure it names the item by field
     * 105. The selection must still point at an item row, as it did when the box opened, because a
     * null item fails at the first field write.
     */
    protected final void saveRename() {
        ItemRecord entry = getCurrentItem();
        entry.fields[10] = inputBox.getString();
        if (BaseScreen.app.addFavorite(entry)) {
            BaseScreen.app.showMessage(new StringBuffer().append(Strings.text[147]).append(
              " ").append(entry.getValue(10)).append(" ").append(Strings.text[148]).toString(),
              13,  Strings.text[91], 0, Strings.text[190], 2,  false);
            BaseScreen.app.addToHistory(entry);
        } else {
            BaseScreen.app.showMessage(new StringBuffer().append(Strings.text[147]).append(
              " ").append(entry.getValue(105)).append(" ").append(Strings.text[150]).
              toString(), 13,  Strings.text[91], 0, Strings.text[190], 2,  false);
        }
        repaint();
        returnToList();
    }

    /**
     * Shows a message built from the item's field 10 and string 149, then returns to the list.
     */
    protected final void cancelRename() {
        ItemRecord entry = getCurrentItem();
        BaseScreen.app.showMessage(new StringBuffer().append(Strings.text[147]).append(" ").append(
          entry.getValue(10)).append(" ").append(Strings.text[149]).toString(),
          13,  Strings.text[91], 0, Strings.text[190], 2, false);
        repaint();
        returnToList();
    }

    /**
     * Puts this screen back on the display and resets its soft-key labels.
     */
    private void returnToList() {
        BaseScreen.app.showDisplayable(this);
        refreshState();
    }

    public final void onMenuSelect(int arg0) {
        repaint();
    }

    final void onInit() {
        
    }
}
