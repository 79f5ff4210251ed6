/*
 * Runs one screen that shows scrollable text pages (states 115, 273, 300), a two-box request form
 * with a button under each box (state 310), or, for the other states, a title plus help text
 * requested by name from mapView. rebuildLayout prepares whichever state screenState holds.
 * handleKey moves the scroll or button focus or leaves the screen. drawContent renders the state
 * and then calls refreshState to set the soft-key labels and scroll arrows. The methods share the
 * selectedIndex and lines fields and the static BaseScreen flags.
 */
package locatioNet;

import javax.microedition.lcdui.Graphics;

public final class MainScreen extends BaseScreen {

    /**
     * In the text states this is the first visible row (the scroll offset); in state 310 it is the
     * focused button, 0 or 1.
     */
    private int selectedIndex;
    /**
     * Wrapped rows on show. Set by rebuildLayout or adopted from mapView in drawContent, and
     * overwritten by each box while state 310 draws.
     */
    private String[] lines;

    @Override
    protected final String[] buildMenuItems() {
        // Labels are fetched on every call, so rebuildMenu picks up the current stringTable
        // contents each time it runs.
        String[] labels = {
            MapMIDlet.stringTable.get(181),
            MapMIDlet.stringTable.get(50),
            MapMIDlet.stringTable.get(97),
            MapMIDlet.stringTable.get(55),
            MapMIDlet.stringTable.get(209)
        };
        return labels;
    }

    @Override
    protected final int[][][] buildMenuGrid() {
        // The last value of each triple is a code that runCommand handles (403, 406, 402); an
        // authLevel above 0 adds the 406 entry ahead of 402.
        int[][][] menu;
        if(super.screenState == 310)
            menu = (new int[][][] {
                {
                    {
                        3, 18, 403
                    }
                }
            });
        else
        if(NavProtocol.authLevel > 0)
            menu = (new int[][][] {
                {
                    {
                        1, 18, 406
                    }, {
                        0, 18, 402
                    }
                }
            });
        else
            menu = (new int[][][] {
                {
                    {
                        0, 18, 402
                    }
                }
            });
        return menu;
    }

    public MainScreen() {
        super.focusFlags = 0x6000000;
    }

    /**
     * Dropping lines here lets the default branch of drawContent adopt fresh text from mapView on
     * the next draw.
     */
    protected final void onActivate() {
        selectedIndex = 0;
        lines = null;
    }

    private void rebuildMenu() {
        super.menuItems = buildMenuItems();
        super.menuGrid = buildMenuGrid();
        // MenuView takes both the items and the grid, so both must be rebuilt first; refreshState
        // then reads its level from this new panel.
        super.menuPanel = new MenuView(super.menuItems, super.menuGrid, 0, this, 0, 32);
    }

    private void scrollByKey(int key) {
        if(key == 1) { // up
            if(selectedIndex > 0) {
                selectedIndex--;
            }
        } else if(key == 6) { // down
            // The last allowed offset keeps the final page full. For example, 12 rows with
            // visibleItems 5 give a limit of 7, and fewer rows than visibleItems give a negative
            // limit, so no scrolling happens. In state 310 the limit is 1, one step per button.
            int _lastIndex;
            if(super.screenState == 310)
                _lastIndex = 1;
            else
                _lastIndex = lines != null ? lines.length - super.visibleItems : 0;
            // In state 310 this also needs lines to be non-null, which holds once drawContent has
            // wrapped the first box.
            if(lines != null && selectedIndex < _lastIndex) {
                selectedIndex++;
            }
        }
    }

    protected final void handleKey(int key, int action) {
        switch(super.screenState) {
        // A soft key clears both scroll arrows before returning to screen 112, so the next screen
        // does not inherit them.
        case 115:
            if(key == BaseScreen.softLeftKey || key == BaseScreen.softRightKey) {
                BaseScreen.dirtyLeft = false;
                BaseScreen.dirtyRight = false;
                BaseScreen.app.switchScreen(112, 0);
            } else {
                scrollByKey(action);
            }
            break;

        case 273:
            if(key == BaseScreen.softLeftKey || key == BaseScreen.softRightKey) {
                BaseScreen.dirtyLeft = false;
                BaseScreen.dirtyRight = false;
                BaseScreen.app.switchScreen(112, 0);
            } else {
                scrollByKey(action);
            }
            break;

        case 300:
            if(key == BaseScreen.softLeftKey || key == BaseScreen.softRightKey) {
                BaseScreen.dirtyLeft = false;
                BaseScreen.dirtyRight = false;
                // Unlike the other text states, leaving this one marks the app busy and stops
                // tracking instead of switching screens directly.
                BaseScreen.app.busy = true;
                BaseScreen.app.stopTracking();
            } else {
                scrollByKey(action);
            }
            break;

        case 310:
            // Select runs the same command for either button, and runCommand branches on
            // selectedIndex itself; key 53 is excluded from this path and falls through to the
            // checks below.
            if(action == 8 && key != 53) {
                if(selectedIndex == 0)
                    runCommand(404);
                if(selectedIndex == 1)
                    runCommand(404);
            } else
            if(key == BaseScreen.softRightKey) {
                MapMIDlet.instance.switchScreen(33554704, 0);
            } else {
                scrollByKey(action);
            }
            break;

        default:
            // 26 is the code refreshState pairs with the right label in the default states, so
            // only that soft key leaves here.
            if(super.isKey(key, action, 26))
                BaseScreen.app.switchScreen(112, super.pendingAction);
            break;
        }
        
        // Repaints after every key so the scroll position and labels shown follow the state just
        // changed.
        repaint();
    }

    protected final void drawContent(Graphics g) {
    	
        switch(super.screenState) {
        case 115:
        case 273:
        case 300:
            if(lines != null) {
                // Right-to-left text is anchored 8 px from the right edge instead of the left
                // offset, with 10 px less height than the left-to-right layout.
                if(BaseScreen.rightToLeft) {
                    super.drawLines(g, lines, selectedIndex, BaseScreen.screenWidth - 8, BaseScreen.topBarHeight + 10, BaseScreen.screenWidth - 16, BaseScreen.screenHeight - BaseScreen.topBarHeight - BaseScreen.bottomBarHeight - 20, 0xFF000000, Fonts.headerFont, BaseScreen.lineHeight, 6, 24);
                } else {
                    super.drawLines(g, lines, selectedIndex, BaseScreen.offsetX + 8, BaseScreen.topBarHeight + 10, BaseScreen.screenWidth - 16, BaseScreen.screenHeight - BaseScreen.topBarHeight - BaseScreen.bottomBarHeight - 10, 0xFF000000, Fonts.headerFont, BaseScreen.lineHeight, 6, 20);
                }
            }
            break;
        case 310:
        	//Draw text boxes with a button below each
        	int next_element_y = BaseScreen.topBarHeight + 5;

        	// First text box
        	int ifield1_y = next_element_y;
        	String ifield1_content = "";
        	// Wrapping must come before drawTextBox because the box reads the lines field; the
        	// width screenWidth - 22 matches the text width drawTextBox passes.
        	lines = wrapText(ifield1_content + Strings.text[208], BaseScreen.screenWidth - 22, 5, Fonts.currentFont);
        	// Returns the y position below the box
        	int ifield1_bottom = drawTextBox(g, ifield1_y, 0xFEF1EB, 0xD9B09E, 0xFF000000);
        	// Example: topBarHeight 20 puts box one at 25, and 3 rows with lineHeight 12 give a
        	// height of 3*(12+9)+1 = 64, so the box ends at 89 and the button starts at 92.
        	next_element_y = ifield1_bottom + 3;

        	int mapSearchB_left = 6;
        	int mapSearchB_roundedEdge = 2;
        	// On a 240 px screen the button width is 240*42/100 = 100.
        	int mapSearchB_width = BaseScreen.screenWidth * 42 / 100;
        	int mapSearchB_height = Layout.innerMargin;
        	int mapSearchB_labelHeight = Layout.innerMargin;

        	// The focused button gets a white label on blue; the other gets a dark label on light
        	// blue.
        	if(selectedIndex == 0) {
        		BaseScreen.drawButton(g, Strings.text[209], mapSearchB_left, next_element_y, mapSearchB_width, 
        				mapSearchB_height, mapSearchB_roundedEdge, 0xFFFFFF, 0x0071BC, 0x004A80, 0x90CEE4, Fonts.footerFont);
        	} else {
        		BaseScreen.drawButton(g, Strings.text[209], mapSearchB_left, next_element_y, mapSearchB_width, 
        				mapSearchB_height, mapSearchB_roundedEdge, 0xFF000000, 0xE5F8FF, 0x90CEE4, 0x608A99, Fonts.footerFont);
        	}
        	// This position ignores the first button's height; the extra 15 passed to the second
        	// drawTextBox call leaves room for it.
        	next_element_y  = ifield1_bottom + mapSearchB_labelHeight + 4;
        	
        	// Second text box
        	int ifield2_y = next_element_y;
        	String ifield2_content = "";
        	lines = wrapText(ifield2_content + Strings.text[Strings.secondPromptIndex], BaseScreen.screenWidth - 22, 5,
    			Fonts.currentFont);
        	int ifield2_bottom = drawTextBox(g, ifield2_y + 15, 0xFEF1EB, 0xD9B09E, 0xFF000000);
        	
        	
        	if(selectedIndex == 1) {
        		BaseScreen.drawButton(g, Strings.text[209], mapSearchB_left, ifield2_bottom + 3, mapSearchB_width, 
        				mapSearchB_height, mapSearchB_roundedEdge, 0xFFFFFF, 0x0071BC, 0x004A80, 0x90CEE4, Fonts.footerFont);
        	} else {
        		BaseScreen.drawButton(g, Strings.text[209], mapSearchB_left, ifield2_bottom + 3, mapSearchB_width, 
        				mapSearchB_height, mapSearchB_roundedEdge, 0xFF000000, 0xE5F8FF, 0x90CEE4, 0x608A99, Fonts.footerFont);

        	}
            break;

        default:
            // Help text requested by showHelp arrives in mapView.lines; the null check on our own
            // lines makes the adoption and the switch to state 115 happen only once.
            if(lines == null && BaseScreen.app.mapView.lines != null) {
                super.closeMenu(false);
                lines = BaseScreen.app.mapView.lines;
                super.setState(115, super.pendingAction);
            }
            break;
        }
        // Runs after every draw so the labels and arrows match the selectedIndex just used.
        refreshState();
    }

    protected final void runCommand(int cmd) {
        switch(cmd) {
        case 401: 
            BaseScreen.app.switchScreen(112, super.pendingAction);
            break;

        case 402: 
            super.closeMenu(false);
            break;

        case 403: 
            BaseScreen.app.switchScreen(100663539, 0);
            break;

        case 404: 
            // Both buttons send the same tag and differ only in the second argument (14 or 16).
            if(selectedIndex == 0) {
                BaseScreen.app.showMessage(Strings.text[210], 0, Strings.text[190], 0, Strings.text[190], 2, false);
                BaseScreen.app.mapView.sendSimpleCommand(33555658, 14, "RQSE#");
            } else {
                // Without valid auth, only a message is shown and the return skips the request
                // entirely.
                if(!NavProtocol.authValid) {
                    BaseScreen.app.showMessage(Strings.text[226], 14, Strings.text[91], 0, "", 2, false);
                    return;
                }
                BaseScreen.app.showMessage(Strings.text[Strings.secondRequestIndex], 0, Strings.text[190], 0, Strings.text[190], 2, false);
                BaseScreen.app.mapView.sendSimpleCommand(33555658, 16, "RQSE#");
            }
            break;

        case 405: 
            BaseScreen.app.closeApp(true);
            break;

        case 406: 
            BaseScreen.app.switchScreen(33554546, 0);
            break;

        default:
            (new StringBuffer()).append("MainScreen.doMenuCommand(cmd is not supported) ").append(cmd).toString();
            break;
        }
    }

    protected final void refreshState() {
        // A level of 0 or more means the menu is open, and the labels are left as the menu set
        // them.
        if(super.menuPanel.getLevel() >= 0)
            return;
        // Pending popup lines take priority over every screen state.
        if(super.popupLines != null && super.popupLines.length > 0) {
            super.setRightLabel(BaseScreen.hintText, BaseScreen.margin);
            super.setLeftLabel(BaseScreen.statusText, BaseScreen.spacing);
        } else if(super.screenState == 310) {
        	super.setLeftLabel(Strings.text[86], 23);
        	super.setRightLabel(Strings.text[97], 26);
        } else if(super.screenState == 115 || super.screenState == 300 || super.screenState == 273) {
            super.setLeftLabel(Strings.text[86], 23);
            if(super.screenState == 115)
                super.setRightLabel(Strings.text[89], 26);
            else
            if(super.screenState == 273)
                super.setRightLabel(Strings.text[89], 26);
            else
                super.setRightLabel(Strings.text[184], 0);
            // Arrows are updated only when rows exceed the page; otherwise they keep their earlier
            // value. With 12 rows, 5 visible and offset 7, the right arrow is off and the left is
            // on.
            if(lines != null && lines.length > super.visibleItems) {
                if(selectedIndex < lines.length - super.visibleItems) {
                    BaseScreen.dirtyRight = true;
                } else {
                    BaseScreen.dirtyRight = false;
                }
                if(selectedIndex > 0)
                    BaseScreen.dirtyLeft = true;
                else
                    BaseScreen.dirtyLeft = false;
            }
        } else {
            super.setLeftLabel(Strings.text[86], 23);
            super.setRightLabel(Strings.text[89], 26);

        }
    }

    /**
     * The menu is rebuilt and closed first, so every state starts with a closed panel that matches
     * the current authLevel.
     */
    protected final void rebuildLayout() {
        rebuildMenu();
        super.closeMenu(false);
        switch(super.screenState) {
        // Most cases here set a title and ask mapView for named help text; drawContent later
        // adopts the reply and moves to state 115.
        case 206: 
            super.showMessage(Strings.text[24]);
            showHelp("SEARCH_ADDRESS_HELP");
            break;

        case 207: 
            super.showMessage(Strings.text[25]);
            showHelp("SEARCH_IN_CITY_HELP");
            break;

        case 208: 
            super.showMessage(Strings.text[27]);
            showHelp("SEARCH_AROUND_FAVORITE_HELP");
            break;

        case 209: 
            super.showMessage(Strings.text[29]);
            showHelp("SEARCH_GOLDEN_PAGES_HELP");
            break;

        case 220: 
            super.showMessage(Strings.text[18]);
            showHelp("SEARCH_ALL_HELP");
            break;

        case 212: 
            super.showMessage(Strings.text[30]);
            showHelp("RESULTS_ADDRESS_HELP");
            break;

        case 213: 
            super.showMessage(Strings.text[31]);
            showHelp("RESULTS_IN_CITY_HELP");
            break;

        case 214: 
            super.showMessage(Strings.text[32]);
            showHelp("RESULTS_AROUND_FAVORITE_HELP");
            break;

        case 215: 
            super.showMessage(Strings.text[34]);
            showHelp("RESULTS_GOLDEN_PAGES_HELP");
            break;

        case 216: 
            super.showMessage(Strings.text[35]);
            showHelp("RESULTS_ROUTE_INSTRUCTIONS_HELP");
            break;

        case 217: 
            super.showMessage(Strings.text[23]);
            showHelp("RESULTS_FAVORITES_HELP");
            break;

        case 240: 
            super.showMessage(Strings.text[47]);
            showHelp("TERMS_OF_USE");
            break;

        case 270: 
            super.showMessage(Strings.text[48]);
            showHelp("COUNTRY_CHANGE_HELP");
            break;

        case 271: 
            super.showMessage(Strings.text[49]);
            showHelp("LANGUAGE_CHANGE_HELP");
            break;

        case 230: 
            super.showMessage(Strings.text[38]);
            showHelp("VECTOR_MAP");
            break;

        case 233: 
            super.showMessage(Strings.text[223]);
            showHelp("HYBRID_MAP");
            break;

        case 231: 
            super.showMessage(Strings.text[39]);
            showHelp("AERIAL_MAP");
            break;

        case 232: 
            super.showMessage(Strings.text[40]);
            showHelp("RASTER_MAP");
            break;

        case 234: 
            super.showMessage(Strings.text[41]);
            showHelp("MAP_SCALE");
            break;

        case 221: 
            super.showMessage(Strings.text[20]);
            showHelp("MAP_ALL_HELP");
            break;

        case 243: 
            super.showMessage(Strings.text[207]);
            showHelp("REGISTRATION_RULES");
            break;

        case 210: 
            super.showMessage(Strings.text[Strings.routeNewIndex]);
            showHelp("ROUTE_NEW_HELP");
            break;

        case 301: 
            super.showMessage(Strings.text[Strings.navigationIndex]);
            showHelp("TBT_NAVIGATION_HELP");
            break;

        case 211: 
            super.showMessage(Strings.text[37]);
            showHelp("ROUTE_SETTINGS_HELP");
            break;

        case 241: 
            super.showMessage(Strings.text[46]);
            showHelp("ABOUT");
            break;

        case 302: 
            super.showMessage(Strings.text[Strings.navigationIndex]);
            showHelp("BLUETOOTH_SCAN_HELP");
            break;

        case 300: 
            super.showMessage(Strings.text[45]);
            super.closeMenu(false);
            // This text is wrapped locally to sideBarX instead of being requested from mapView.
            lines = wrapText(Strings.text[Strings.noticeIndex], BaseScreen.sideBarX, 0, Fonts.headerFont);
            repaint();
            break;

        case 222: 
            super.showMessage(Strings.text[Strings.navRouteIndex]);
            showHelp("NAV_ROUTE_ALL_HELP");
            break;

        case 223: 
            super.showMessage(Strings.text[22]);
            showHelp("TOOLS_ALL_HELP");
            break;

        case 224: 
            super.showMessage(Strings.text[25]);
            showHelp("POI_SEARCH_ALL_HELP");
            break;

        case 115:
            repaint();
            break;

        case 273:
            lines = BaseScreen.app.mapView.lines;
            super.showMessage(Strings.text[161]);
            // Clearing the source hands the rows to this screen, so a later default-state draw
            // will not adopt them a second time.
            BaseScreen.app.mapView.lines = null;
            repaint();
            break;

        case 310: 
            super.showMessage(Strings.text[206]);
            // Sets the form's backdrop; no help text is requested, since the form builds its own
            // rows while drawing.
            BaseScreen.app.backgroundImage = BaseScreen.app.loadImage("searchback.png");
            break;

        default: 
            (new StringBuffer()).append("ERROR in setScreenMode, unknown m_iScreenMode (").append(super.screenState).append(")").toString();
            break;
        }
    }

    private void showHelp(String msg) {
        // Nulling lines here is what lets drawContent tell when the reply has arrived; the offset
        // is reset so new text starts at the top.
        lines = null;
        BaseScreen.app.mapView.sendSimpleCommand(100663411, 9, msg);
        selectedIndex = 0;
    }

    public final void clearLines() {
        // Each row is nulled before the array is dropped; calling this with no lines does nothing.
        if(lines != null) {
            for(int i = 0; i < lines.length; i++)
                lines[i] = null;

            lines = null;
        }
    }

    private int drawTextBox(Graphics g, int y, int boxColour, int boundaryColour, int fontColour) {
    	int actualBoxHeight = 0;
    	int baseBoxDrawY = 0;
        if(lines != null && lines.length > 0) {
        	
            // Clamps the box to between 2 and 8 rows, so one wrapped line still gets a two-row box
            // and long text is cut at 8.
            int ROWS_TO_DISPLAY = Math.max(Math.min(8, lines.length), 2);

            // The height reduces to rows*(lineHeight+9)+1; for example, 2 rows at lineHeight 12
            // give 43.
            actualBoxHeight = BaseScreen.lineHeight * ROWS_TO_DISPLAY + 9 * ROWS_TO_DISPLAY + 10 - 9; // 9 px between rows
            baseBoxDrawY = y;
            
            g.setColor(boxColour);
            g.fillRect(6, baseBoxDrawY, BaseScreen.screenWidth - 12, actualBoxHeight);
            
            g.setColor(boundaryColour);
            g.drawRect(6, baseBoxDrawY, BaseScreen.screenWidth - 12, actualBoxHeight);
            // Text is always drawn from row 0, so the box does not scroll with selectedIndex.
            int $viewIndex = 0;
            super.drawLinesFrom(g, lines, $viewIndex, BaseScreen.screenWidth / 2, baseBoxDrawY + 5, BaseScreen.screenWidth - 22, Layout.contentWidth - 12,
                fontColour, Fonts.currentFont, BaseScreen.lineHeight, 9, 17);
            
        }
        
        // Return the y pos when ends
        return baseBoxDrawY + actualBoxHeight;
    }

    /**
     * The selected code is ignored; only a repaint is triggered.
     */
    public final void onMenuSelect(int code)
    {
    	repaint();
    }

    final void onInit()
    {
    }
}
