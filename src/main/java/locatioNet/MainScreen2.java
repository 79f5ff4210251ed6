/*
 * Runs the main screen: a startup sequence that waits for server data, checks the stored
 * dictionary version and default coordinate, and then a two-view navigation menu. The inherited
 * screenState picks the branch taken in rebuildLayout, drawContent, handleKey, runCommand and
 * refreshState. drawContent also polls: once the mapView fields it waits for are filled, it calls
 * setState to move on. Menu content comes from buildMenuItems (labels) and buildMenuGrid (submenus
 * of int entries), which feed two MenuView objects: menu, built over the grid with back entries,
 * and menuPanel, built over a mirrored grid. Static saved arrays keep the menu's navigation path
 * across instances and across onTick, which drops both views.
 */
package locatioNet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// MainScreen: navigation menu and info popups
public final class MainScreen2 extends BaseScreen {

	/**
	 * Drawn and given key input while screenState is 128.
	 */
	ListMenu panel;
	/**
	 * Tab captions from buildTabNames, created lazily by createMenuView and reset by
	 * rebuildScreen.
	 */
	String[] labels;
	/**
	 * Per-submenu command ids, rewritten by each buildMenuGrid call and read by mirrorMenu, so the
	 * grid must be built before menuPanel is created; index i-1 supplies the extra entry of
	 * mirrored submenu i.
	 */
	private static int[] menuCommandIds = null;
	/**
	 * Tabbed menu view built by createMenuView over the grid with back entries; handleKey drives
	 * it and runCommand copies navigation paths between it and menuPanel.
	 */
	private MenuView menu;
	/**
	 * Snapshot of menu's nodes, scrolls, cursors and level, taken after each navigation key in
	 * state 113 and replayed by createMenuView; static, so a rebuilt view returns to the same
	 * place.
	 */
	private static int[] savedNodes = null;
	private static int[] savedScrolls = null;
	private static int[] savedCursors = null;
	/**
	 * Stays -1 until a snapshot or the 114 branch of rebuildLayout sets it.
	 */
	private static int savedLevel = -1;
	/**
	 * Set by sendCommand and cleared by onActivate; while set, handleKey does not overwrite the
	 * message with the menu title after a screen switch was requested.
	 */
	private boolean actionPending;

	public MainScreen2() {
		super.focusFlags = 33554432;
	}

	/**
	 * Resets the pending flag and rebuilds labels and grid on each activation; buildMenuGrid also
	 * refreshes menuCommandIds before any view is created from the grid.
	 */
	protected final void onActivate() {
		this.actionPending = false;
		this.onCancel();
		super.menuItems = this.buildMenuItems();
		super.menuGrid = this.buildMenuGrid();
	}
	
	/**
	 * Marks an action pending before asking the app to switch screens, passing 0 as the second
	 * argument.
	 */
	private void sendCommand(int command) {
		this.actionPending = true;
		BaseScreen.app.switchScreen(command, 0);
	}

	/**
	 * Performs the setup tied to the current screenState: startup states send a request or show a
	 * message here, and drawContent later checks the outcome and moves on.
	 */
	protected final void rebuildLayout() {
        StringBuffer sb;
        switch(super.screenState) {
            case 179:
                BaseScreen.app.backgroundImage = null;
                BaseScreen.app.backgroundImage = BaseScreen.app.loadImage("searchback.png");

                // versionString is non-null here when reached through drawContent's 1226 check. An
                // exact match on "30" branches on a system message, then on search history: no
                // history leads to the default-coordinate state 1227, otherwise sendCommand
                // switches screens.
                if(BaseScreen.app.mapView.versionString.equals("30")) {
                    String versionMLt;
                    if((versionMLt = BaseScreen.app.mapView.extractValue("system_message")) != null && versionMLt.length() != 0) {
                        BaseScreen.app.showMessage(versionMLt, 0x17, Strings.text[0xb8], 0, Strings.text[0xbe], 2, false);
                        this.showMessage(Strings.text[0x2d]);
                    } else if(BaseScreen.app.getHistoryCount() == 0) {
                        if(BaseScreen.app.currentScreen != null) {
                            BaseScreen.app.currentScreen.setState(1227, 0);
                        }
                    } else {
                        this.sendCommand(33554545);
                    }
                } else {
                    // Without an exact match, versionNames is searched for "30"; absence shows the
                    // mandatory message and presence the optional one, each with its own dialog
                    // choices.
                    String[] supportedVersions = BaseScreen.app.mapView.versionNames;
                    int versionFound = 0;
                    for(int j = 0; j < supportedVersions.length && versionFound == 0; ++j) {
                        if(supportedVersions[j].equals("30")) {
                            versionFound = 1;
                        }
                    }

                    if(versionFound == 0) {
                        BaseScreen.app.showMessage(BaseScreen.app.mapView.extractValue("message_must_CLDC11"), 24, Strings.text[183], 30, Strings.text[97], 1, false);
                        this.showMessage(Strings.text[45]);
                    } else {
                        BaseScreen.app.showMessage(BaseScreen.app.mapView.extractValue("message_optional_CLDC11"), 23, Strings.text[184], 24, Strings.text[183], 2, false);
                        this.showMessage(Strings.text[45]);
                    }
                }
                this.repaint();
                break;

			// Rebuilds labels and grid and creates any missing view; views that already exist keep
			// their old labels and grid. Then shows the menu title and closes any open menu.
			case 113:
                super.menuItems = this.buildMenuItems();
                super.menuGrid = this.buildMenuGrid();
				this.createSubmenu();
				this.createMenuView();
				this.showMessage(this.menu.getTitle());
				this.closeMenu(false);
				this.repaint();
				break;
			case 1226:
                BaseScreen.app.clearStack();
                // Clears the stack and asks only for items still missing; if every guarded field
                // is present nothing is sent and drawContent's 1226 branch proceeds.
                if(BaseScreen.app.mapView.versionString == null || BaseScreen.app.mapView.textContent == null || BaseScreen.app.mapView.dictionaryVersion == null || BaseScreen.app.mapView.itemContent == null || BaseScreen.app.mapView.rawItems == null || BaseScreen.app.mapView.helpText == null || BaseScreen.app.mapView.titleText == null || BaseScreen.app.mapView.nameToGroup.isEmpty() || BaseScreen.app.mapView.keyValueLines == null) {
                    // request only the server data that is still missing
                    String[] versionMLTMissingVersions = new String[]{
                            BaseScreen.app.mapView.versionString != null?null:"GET_VERSION_k800i",
                            BaseScreen.app.mapView.textContent != null?null:"GET_COMPATABILITY_COMMAND",
                            BaseScreen.app.mapView.dictionaryVersion != null?null:"DICTIONARY_VERSION",
                            BaseScreen.app.mapView.keyNames != null?null:"COUNTRIES",
                            BaseScreen.app.mapView.keyValueLines != null?null:"SUPPORTED_LANGUAGES",
                            BaseScreen.app.mapView.helpText != null?null:"AERIAL_MAP_PROVIDER",
                            BaseScreen.app.mapView.titleText != null?null:"VECTOR_MAP_PROVIDER",
                            BaseScreen.app.mapView.footerText != null?null:"RASTER_MAP_PROVIDER",
                            BaseScreen.app.mapView.itemContent != null?null:"GET_CLASSIFICATION_LIST",
                            BaseScreen.app.mapView.advertisements != null?null:"ADV_1",
                            BaseScreen.app.mapView.advertisements != null?null:"ADV_2",
                            BaseScreen.app.mapView.advertisements != null?null:"ADV_3",
                            BaseScreen.app.mapView.advertisements != null?null:"ADV_4",
                            BaseScreen.app.mapView.rawItems != null?null:"GET_AREA_LIST"
                    };
                    super.menuItems = this.buildMenuItems();
                    super.menuGrid = this.buildMenuGrid();
                    // The packing loop writes one slot per non-null name, so count must equal that
                    // number. Example: if every field but dictionaryVersion and advertisements is
                    // set, five names go out: DICTIONARY_VERSION, ADV_1, ADV_2, ADV_3, ADV_4.
                    int count = this.countItems(versionMLTMissingVersions);
                    if(count > 0) {
                        String[] missingVersions = new String[count];
                        count = 0;

                        for(int i = 0; i < versionMLTMissingVersions.length; ++i) {
                            if(versionMLTMissingVersions[i] != null) {
                                missingVersions[count++] = versionMLTMissingVersions[i];
                            }
                        }

						BaseScreen.app.mapView.queueRequest(33555658, 9, missingVersions.length, missingVersions);
                    }
                }
                break;

			// Returns to the menu state showing submenu 1: the tabbed menu is reset to root with
			// cursor 0 and then descends, while menuPanel jumps to the mirrored node.
			case 130:
				this.screenState = 113;
				this.menu.popToRoot();
				this.menu.setCursor(0, 0);
				this.menu.descend();
				// Same mapping as in runCommand: node 1 + length - 1 is the mirrored copy of
				// submenu 1.
				this.menuPanel.openNode(0, 1 + this.menuGrid.length - 1);
				BaseScreen.app.clearStack();
				this.menuPanel.clearSelection();
				this.showMessage(this.menu.getTitle());
				this.repaint();
				break;
			// Recreates missing views, resets both to root and records savedLevel 0; the saved
			// node, scroll and cursor arrays keep their values.
			case 114:
				this.createSubmenu();
				this.createMenuView();
				this.showMessage(this.menu.getTitle());
				this.screenState = 113;
				this.menu.popToRoot();
				this.menuPanel.openNode(0, 0);
				BaseScreen.app.clearStack();
				savedLevel = 0;
				this.menuPanel.clearSelection();
				this.showMessage(this.menu.getTitle());
				this.repaint();
				break;
            // Sends the request and clears the message; drawContent's 1200 branch moves on to 1226
            // once app.maxValue differs from 999.
            case 1200:
                BaseScreen.app.mapView.sendSimpleCommand(33555658, 11, "RQSE#");
                this.showMessage(null);
                break;
			case 1227:
				// Without a stored default coordinate a record is requested, with its address text
				// taken from the first token, or else from the first search-history result; with
				// one, the navigation center is set from it directly.
				if(BaseScreen.app.defaultCoordinate == null) {
					String buffer;
					if(BaseScreen.app.mapView.tokenList != null) {
						buffer = BaseScreen.app.mapView.tokenList[0];
					} else {
						buffer = BaseScreen.app.searchHistory(3, BaseScreen.app.historyLimit)[0];
					}

					// Builds a caret-separated record: id 0, the nation twice, an empty field,
					// then the address text as the fifth field, the rest empty; drawContent's 1227
					// branch clears slot 0 again once a point arrives.
					BaseScreen.app.mapView.defaultEntries[0] = new ItemRecord("0^" + BaseScreen.app.nation + "^" + BaseScreen.app.nation + "^^" + buffer + "^^^^^^^^");
					BaseScreen.app.mapView.sendSimpleCommand(33555658, 2, String.valueOf(1));
					break;
				} else {
					MapMIDlet.instance.navigationManager.center = new MapPoint(MapMIDlet.instance.defaultCoordinate);
					break;
				}
            // Closes any menu, shows a waiting text and requests route instructions through
            // requestRoute.
            case 202:
                this.closeMenu(false);
                this.showMessage(Strings.text[35]);
                this.requestRoute("ROUTE_INSTRUCTIONS");
                break;
			// Requests the dictionary and default coordinate together; drawContent's 1229 branch
			// waits for both.
			case 1229:
				this.showMessage(null);
				this.closeMenu(false);
				String[] params = {"DICTIONARY", "DEFAULT_COORD"};
				BaseScreen.app.mapView.queueRequest(33555658, 9, params.length, params);
				break;
			// With strings ready and maxValue not 999, the current center is saved and a final
			// request is sent under recordLock, stamping lastUpdateTime; navigationManager.center
			// must be non-null for this. Otherwise isReady is set, and drawContent's 272 branch
			// then closes the app.
			case 272:
				if(this.menu != null) {
					this.menu.clearSelection();
				}

				if(Strings.initialized && BaseScreen.app.maxValue != 999) {
					if(this.menu != null) {
						this.showMessage(this.menu.getParentLabel());
					}

					BaseScreen.app.showMessage(Strings.text[154], 0, Strings.text[190], 0, Strings.text[190], 2, false);
					MapMIDlet.saveRecordOrAppend("default_coordinate", 1, MapMIDlet.instance.navigationManager.center.toString());
					synchronized(MapMIDlet.recordLock) {
						BaseScreen.app.mapView.sendSimpleCommand(33554704, 12, "RQSE#");
						BaseScreen.app.lastUpdateTime = System.currentTimeMillis();
					}
				} else {
					MapMIDlet.instance.isReady = true;
				}

				if(BaseScreen.bannerLines != null) {
					this.showMessage(Strings.text[45]);
				}
				break;
			default:
				sb = new StringBuffer();
				sb.append("MainScreen.setScreenMode: unknown m_iScreenMode (");
				sb.append(super.screenState);
				sb.append(")");
				sb.toString();
		}

	}

	/**
	 * Returns 45 labels in a fixed order, read fresh from the string table on each call so
	 * rebuildScreen picks up a changed dictionary; some ids recur, such as 0x36 at indexes 3, 20
	 * and 26.
	 */
	protected final String[] buildMenuItems() {
		String[] labels = new String[]{
		    MapMIDlet.stringTable.get(0x33),
            MapMIDlet.stringTable.get(0x34),
            MapMIDlet.stringTable.get(Strings.MENU_LABEL_2),
            MapMIDlet.stringTable.get(0x36),
            MapMIDlet.stringTable.get(0x39),
			MapMIDlet.stringTable.get(0x40),
            MapMIDlet.stringTable.get(0x41),
            MapMIDlet.stringTable.get(0x44),
            MapMIDlet.stringTable.get(0x45),
			MapMIDlet.stringTable.get(0xcb),
            MapMIDlet.stringTable.get(0x1e),
            MapMIDlet.stringTable.get(0x1f),
            MapMIDlet.stringTable.get(0x21),
            MapMIDlet.stringTable.get(0x22),
            MapMIDlet.stringTable.get(0x23),
            MapMIDlet.stringTable.get(0x3e),
            MapMIDlet.stringTable.get(0x3d),
            MapMIDlet.stringTable.get(0x3c),
            MapMIDlet.stringTable.get(0xe0),
            MapMIDlet.stringTable.get(0x37),
            MapMIDlet.stringTable.get(0x36),
            MapMIDlet.stringTable.get(0x4f),
            MapMIDlet.stringTable.get(0x50),
            MapMIDlet.stringTable.get(Strings.MENU_LABEL_23),
            MapMIDlet.stringTable.get(0x4c),
            MapMIDlet.stringTable.get(0x33),
            MapMIDlet.stringTable.get(0x36),
            MapMIDlet.stringTable.get(Strings.MENU_LABEL_2), 
            MapMIDlet.stringTable.get(0x34),
            MapMIDlet.stringTable.get(0x38),
            MapMIDlet.stringTable.get(0x3f),
            MapMIDlet.stringTable.get(0x4e),
            MapMIDlet.stringTable.get(0x4d),
            MapMIDlet.stringTable.get(0x3b),
            MapMIDlet.stringTable.get(0x58),
            MapMIDlet.stringTable.get(0xb5),
            MapMIDlet.stringTable.get(0x38),
            MapMIDlet.stringTable.get(0x54),
            MapMIDlet.stringTable.get(0x42),
            MapMIDlet.stringTable.get(0x43),
            MapMIDlet.stringTable.get(0x32),
            MapMIDlet.stringTable.get(0x59),
            MapMIDlet.stringTable.get(0xda),
            MapMIDlet.stringTable.get(Strings.MENU_LABEL_43),
            MapMIDlet.stringTable.get(Strings.MENU_LABEL_44)};
		// With authLevel 1, index 27 takes string 0x35 in place of MENU_LABEL_2, and indexes 2 and
		// 23 are assigned again from the table.
		if(NavProtocol.authLevel == 1) {
			labels[2] = MapMIDlet.stringTable.get(Strings.MENU_LABEL_2);
			labels[23] = MapMIDlet.stringTable.get(Strings.MENU_LABEL_23);
			labels[27] = MapMIDlet.stringTable.get(0x35);
		}

		return labels;
	}


	/**
	 * Nine tab captions, as many as buildMenuGrid has submenus; index 0 is empty and indexes 2 and
	 * 7 are fixed text rather than table strings.
	 */
	protected final String[] buildTabNames() {
		String[] labels = new String[]{"", MapMIDlet.stringTable.get(0x12), "last results", MapMIDlet.stringTable.get(0x14), MapMIDlet.stringTable.get(0x16), MapMIDlet.stringTable.get(Strings.TAB_LABEL_5), MapMIDlet.stringTable.get(0x13), "poi", MapMIDlet.stringTable.get(0x19)};
		return labels;
	}

	/**
	 * Deep-copies the grid for the tabbed menu, copying an entry of length 3 as three ints and any
	 * other entry as four. A back entry {41, 18, 401} is appended to every submenu but the root,
	 * and runCommand handles 401 by ascending. Example: submenu 2 with three entries becomes four.
	 * A null grid yields null.
	 */
	protected final int[][][] appendBackItems(int[][][] backCommands) {
		int[][][] menuGrid = (int[][][])null;
		if(backCommands != null) {
			menuGrid = new int[backCommands.length][][];

			int i;
			for(i = 0; i < backCommands.length; ++i) {
				int r = backCommands[i].length;
				if(i != 0) {
					menuGrid[i] = new int[r + 1][];
				} else {
					menuGrid[i] = new int[r][];
				}

				int j;
				for(j = 0; j < r; ++j) {
					if(backCommands[i][j].length == 3) {
						menuGrid[i][j] = new int[]{backCommands[i][j][0], backCommands[i][j][1], backCommands[i][j][2]};
					} else {
						menuGrid[i][j] = new int[]{backCommands[i][j][0], backCommands[i][j][1], backCommands[i][j][2], backCommands[i][j][3]};
					}
				}

				if(i != 0) {
					menuGrid[i][r] = new int[]{41, 18, 401};
				}
			}
		}

		return menuGrid;
	}

	// the second half holds copies of submenus 1.. extended with back entries
	protected final int[][][] mirrorMenu(int[][][] sourceMenu) {
		int[][][] menuGrid = (int[][][])null;
		if(sourceMenu != null) {
			menuGrid = new int[sourceMenu.length * 2 - 1][][];

			int i;
			for(i = 0; i < sourceMenu.length; ++i) {
				int len = sourceMenu[i].length;
				menuGrid[i] = new int[len][];

				for(int j = 0; j < len; ++j) {
					menuGrid[i][j] = new int[]{sourceMenu[i][j][0], sourceMenu[i][j][1], sourceMenu[i][j][2]};
				}
			}

			int j = sourceMenu.length;

			// i walks source submenus 1..n-1 while j walks target slots n..2n-2, so j - n equals i
			// - 1 at each step.
			for(i = 1; j < 2 * sourceMenu.length - 1; ++j) {
				int start = sourceMenu[i].length;
				if(i != 6) {
					menuGrid[j] = new int[start + 2][];
				} else {
					menuGrid[j] = new int[start + 1][];
				}

				int k;
				for(k = 0; k < start; ++k) {
					menuGrid[j][k] = new int[]{sourceMenu[i][k][0], sourceMenu[i][k][1], sourceMenu[i][k][2]};
				}

				if(i != 6) {
					k = sourceMenu.length;
					menuGrid[j][start] = new int[]{19, 18, menuCommandIds[j - k]};
					menuGrid[j][start + 1] = new int[]{40, 18, 404};
				} else {
					menuGrid[j][start] = new int[]{40, 18, 404};
				}

				++i;
			}
		}

		return menuGrid;
	}


	/**
	 * Builds nine submenus, root first, of {first value, second value, command[, extra]} entries.
	 * Entries whose second value is 17 carry a submenu index as command (root's 1, 5, 3, 4, 6 and
	 * submenu 1's 8), matching runCommand's cases 0-8; the other commands match its remaining
	 * cases.
	 */
	protected final int[][][] buildMenuGrid() {
        int index = 0;
		int[][][] menuGrid = new int[][][]{
            {{0, 17, 1}, 
            {2, 17, 5}, 
            {1, 17, 3}, 
            {36, 18, 403}, 
            {20, 17, 4},
			{19, 17, 6}},
            {{5, 18, 50331648},
			{8, 18, 50331651, 0},
			{6, 17, 8, 1},
			{9, 18, 83886580}},
            {{13, 111, 83886083},
            {10, 18, 83886080},
            {11, 18, 83886081}},
            {{17, 18, 67108982},
			{16, 18, 67108984},
			{18, 18, 67108985},
			{15, 18, 67109167}},
            new int[0][],
            {{23, 18, 50331653},
			{24, 18, 83886085}},
            {{21, 20, 321},
            {22, 20, 322},
            {25, 20, 300},
            {28, 20, 303},
            {27, 20, 302},
            {26, 20, 301},
            {29, 20, 304}},
            {{37, 18, 50331654},
            {38, 18, 50331655},
            {39, 18, 50331656}},
            {{38, 18, 50331655},
            {39, 18, 50331656}}
        };

		// Slot 4 is replaced in both branches, so the empty array above is never kept; authLevel 1
		// adds the {44, 18, 344} entry, giving five entries instead of four.
		if(NavProtocol.authLevel == 1) {
			menuGrid[4] = new int[][]{{33, 24, 50331652},
						{43, 18, 343},
						{44, 18, 344},
						{42, 18, 346},
						{32, 18, 341}};
		} else {
			menuGrid[4] = new int[][]{{33, 24, 50331652},{43, 18, 343},{42, 18, 346},{32, 18, 341}};
		}

		// Index 8 stays 0; mirrorMenu reads indexes 0-7 only.
		menuCommandIds = new int[menuGrid.length];
		menuCommandIds[0] = 406;
		menuCommandIds[1] = 407;
		menuCommandIds[2] = 408;
		menuCommandIds[3] = 409;
		menuCommandIds[4] = 410;
		menuCommandIds[5] = 405;
		menuCommandIds[6] = 411;
		menuCommandIds[7] = 411;

		return menuGrid;
	}

	/**
	 * Creates menuPanel over the mirrored grid only when none exists, so a later grid change
	 * reaches it only after onTick or rebuildScreen clears it.
	 */
	private void createSubmenu() {
		if(this.menuPanel == null) {
			this.menuPanel = new MenuView(this.menuItems, this.mirrorMenu(this.menuGrid), 0, this, 0, 32);
		}

	}

	/**
	 * Builds the tabbed menu lazily; the constructor argument after this is 4 when all three
	 * images loaded and 3 otherwise. Whether created or reused, the menu then replays a saved
	 * snapshot if there is one, else opens root node 0.
	 */
	private void createMenuView() {
		if(this.menu == null) {
			Image icons = BaseScreen.app.loadImage("IconsStrip.png");
			Image leftArrow = BaseScreen.app.loadImage("elipseGreen.png");
			Image rightArrow = BaseScreen.app.loadImage("elipsePink.png");
			if(this.labels == null) {
				this.labels = this.buildTabNames();
			}

			if(icons != null && leftArrow != null && rightArrow != null) {
				this.menu = new MenuView(this.menuItems, this.labels, this.appendBackItems(this.menuGrid), 0, this, 4, 3, 2, icons, leftArrow, rightArrow, this.menuItems[0]);
			} else {
				this.menu = new MenuView(this.menuItems, this.labels, this.appendBackItems(this.menuGrid), 0, this, 3, 3, 2, icons, leftArrow, rightArrow, this.menuItems[0]);
			}
		}

		if(savedNodes != null) {
			this.menu.restoreState(savedNodes, savedScrolls, savedCursors, savedLevel);
		} else {
			this.menu.openNode(0, 0);
		}

	}

	/**
	 * In the menu state soft-left runs the back command 401 below the root and closes the app at
	 * root. Soft-right does nothing. Other keys move the menu, and the resulting position is
	 * snapshotted into the static fields when the level is 0 or more.
	 */
	protected final void handleKey(int keyCode, int hold) {
		switch(super.screenState) {
			case 113:
				if(keyCode == softLeftKey) {
					if(this.menu.getLevel() == 0) {
						BaseScreen.app.closeApp(true);
					} else {
						this.runCommand(401);
					}
				} else if(keyCode != softRightKey) {
					this.menu.keyPressed(keyCode, hold);
					if(this.menu.getLevel() >= 0) {
						savedNodes = this.menu.getNodes();
						savedLevel = this.menu.getLevel();
						savedScrolls = this.menu.getScrolls();
						savedCursors = this.menu.getCursors();
					}

					// Command 412 is accepted and ignored. It only passes through runCommand after
					// each navigation key.
					this.runCommand(412);
				}

				// A pending screen switch keeps its own message instead of the menu title.
				if(!this.actionPending && this.menu.getTitle() != null) {
					this.showMessage(this.menu.getTitle());
				}

				this.repaint();
			default:
				break;
			// In state 128 soft-left sends 112, soft-right repaints the menu and other keys go to
			// panel.
			case 128:
				if(keyCode == softLeftKey) {
					this.sendCommand(112);
				} else if(keyCode == softRightKey) {
					this.repaintMenu(true);
				} else {
					this.panel.handleKey(keyCode, hold);
				}
				break;
            case 179:
                break;
		}

	}

	/**
	 * Drops both views; the next createSubmenu and createMenuView calls rebuild them, and
	 * createMenuView restores the saved navigation.
	 */
	public final void onTick() {
		this.menu = null;
		this.menuPanel = null;
	}

	/**
	 * Rebuilds labels, captions and both views from the current string table; menuGrid is reused,
	 * not rebuilt.
	 */
	private void rebuildScreen() {
		this.menuPanel = null;
		this.menu = null;
		this.menuItems = null;
		this.labels = null;
		this.menuItems = this.buildMenuItems();
		this.labels = this.buildTabNames();
		this.createSubmenu();
		this.createMenuView();
	}

	/**
	 * Paints the screen and advances startup: branches 1200-1229 test whether awaited mapView data
	 * has arrived and call setState to move on; refreshState then updates the soft-key captions.
	 */
	protected final void drawContent(Graphics g) {
		// Splash text shows while startup states run without a background image; the background is
		// loaded in rebuildLayout's 179 branch.
		if(BaseScreen.app.backgroundImage == null && super.screenState >= 1200) {
			g.setColor(-16777216);
			g.setFont(Fonts.boldFont);
			drawTextCenter(g, "amAze", (screenWidth - Fonts.boldFont.stringWidth("amAze")) / 2, screenHeight / 2 - 20, 0);
			g.setFont(Fonts.headerFont);
			drawTextLeft(g, "please wait...", (screenWidth - Fonts.headerFont.stringWidth("please wait...")) / 2, 3 * screenHeight / 4 - 20, 0);
		}

		switch(super.screenState) {
			case 113:
				this.menu.paint(g);
				break;
			case 128:
				this.panel.paintItems(g, 1, topBarHeight + 1, screenWidth - 2, screenHeight - topBarHeight - bottomBarHeight - 2, false, Fonts.titleFont);
				break;
            case 272:
                if(MapMIDlet.instance.isReady) {
                    MapMIDlet.instance.closeApp(false);
                }
                break;
            case 1200:
                if(BaseScreen.app.maxValue != 999) {
                    this.setState(1226, 0);
                }
                break;
            // Proceeds once core data is present. If strings are initialized and the stored
            // versions record equals the server dictionary version, no dictionary is fetched:
            // authLevel 0 switches screens and returns without refreshState, otherwise the menu is
            // rebuilt and state 179 begins. A mismatch goes to 1229.
            case 1226:
                if(BaseScreen.app.mapView.versionString != null && BaseScreen.app.mapView.textContent != null && BaseScreen.app.mapView.dictionaryVersion != null && BaseScreen.app.mapView.advertisements != null && !BaseScreen.app.mapView.nameToGroup.isEmpty() && BaseScreen.app.mapView.keyValueLines != null) {
                    String localDict = MapMIDlet.readRecordText("versions", 1);
                    if(Strings.initialized && BaseScreen.app.mapView.dictionaryVersion.equals(localDict)) {
                        if(NavProtocol.authLevel == 0) {
                            MapMIDlet.instance.switchScreen(100663606, 0);
                            return;
                        }

                        this.rebuildScreen();
                        this.showMessage(this.menu.getTitle());
                        this.setState(179, 0);
                    } else {
                        this.setState(1229, 0);
                    }
                }
                break;
            case 1227:
                // A point with easting 0 counts as not yet arrived. Once set, it becomes the
                // center and is saved as default_coordinate, slot 0 of defaultEntries is cleared
                // and the menu state starts with the pending action.
                if(BaseScreen.app.mapView.currentPoint != null && BaseScreen.app.mapView.currentPoint.easting != 0) {
                    MapMIDlet.instance.navigationManager.center = BaseScreen.app.mapView.currentPoint;
                    MapMIDlet.instance.defaultCoordinate = MapMIDlet.instance.navigationManager.center.toString();
                    MapMIDlet.saveRecordOrAppend("default_coordinate", 1, MapMIDlet.instance.defaultCoordinate);
                    BaseScreen.app.mapView.defaultEntries[0] = null;
                    this.setState(113, super.pendingAction);
                }
                break;
            case 1229:
                // Waits for more than one result line plus startPoint and fieldValues. The parsed
                // fields fill the navigation center, created first if absent, which is copied to
                // the Bluetooth position when present and then saved.
                if(BaseScreen.app.mapView.resultLines != null && BaseScreen.app.mapView.resultLines.length > 1 && BaseScreen.app.mapView.startPoint != null && BaseScreen.app.mapView.fieldValues != null) {
                    if(BaseScreen.app.navigationManager.center == null) {
                        BaseScreen.app.navigationManager.center = new MapPoint();
                    }

                    BaseScreen.app.dataModel.parseIntoAt(BaseScreen.app.mapView.fieldValues, BaseScreen.app.navigationManager.center, 0);
                    if(BaseScreen.app.bluetooth != null) {
                        BaseScreen.app.bluetooth.position.copyFrom(BaseScreen.app.navigationManager.center);
                    }

                    BaseScreen.app.defaultCoordinate = BaseScreen.app.navigationManager.center.toString();
                    MapMIDlet.saveRecordOrAppend("default_coordinate", 1, MapMIDlet.instance.defaultCoordinate);
                    String code = BaseScreen.rightToLeft?"RTL":"LTR";
                    // If applyDictionary returns true, a message is shown and the state moves to 1199.
                    // Otherwise the menus are rebuilt and the state returns to 1226.
                    if(MapMIDlet.stringTable.applyDictionary(BaseScreen.app.mapView.resultLines, code, screenWidth, BaseScreen.app.language)) {
                        MapMIDlet.instance.showMessage(Strings.text[0x81] + "14", 0, Strings.text[0xbe], 0x1e, Strings.text[0x61], 1, false);
                        this.setState(1199, 0);
                        this.repaint();
                    } else {
                        this.rebuildScreen();
                        this.showMessage(this.menu.getTitle());
                        BaseScreen.configureKeys();
                        this.setState(1226, 0);
                    }
                }
		}

		this.refreshState();
	}

	/**
	 * Dispatches a menu command; menuPanel must exist. Outside state 113, a negative menuPanel
	 * level makes every command return without effect.
	 */
	protected final void runCommand(int commandId) {
		if(this.menuPanel.getLevel() < 0 && super.screenState != 113) {
			switch(super.screenState) {
				case 113:
					this.runCommand(commandId);
				case 179:
				default:
					break;
			}
			return;
		} else {
			int i;
			switch(commandId) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 8:
					// Opens submenu commandId. With a negative panel level the menu just descends;
					// otherwise the panel's path is copied into menu from its current level, then
					// commandId opens one level deeper. Example: menu level 1 and panel level 0
					// copy panel node 0 into level 1 and open commandId at level 2.
					if(this.menuPanel.getLevel() < 0) {
						this.menu.descend();
					} else {
						i = this.menu.getLevel();
						int end = i + 1 + this.menuPanel.getLevel();

						for(int k = i; k < end; ++k) {
							this.menu.openNode(k, this.menuPanel.getNode(k - i));
							this.menu.setCursor(k, this.menuPanel.getCursor(k - i));
						}

						this.menu.openNode(end, commandId);
					}

					// menuPanel shows the mirrored copy at commandId + length - 1, so command 5
					// with nine submenus opens node 13; the root has no mirror and stays at node
					// 0.
					if(commandId != 0) {
						this.menuPanel.openNode(0, commandId + this.menuGrid.length - 1);
					} else {
						this.menuPanel.openNode(0, commandId);
					}

                    this.onCancel();
					this.refreshState();
					this.repaint();
					return;
				default:
					break;
				case 20:
					return;
				case 300:
					this.sendCommand(100663516);
					return;
				case 301:
					this.sendCommand(100663519);
					return;
				case 302:
					this.sendCommand(100663518);
					return;
				case 303:
					this.sendCommand(100663517);
					return;
				case 304:
					this.sendCommand(100663513);
					return;
				case 305:
					this.sendCommand(100663901);
					return;
				case 321:
					this.sendCommand(100663536);
					return;
				case 322:
					this.sendCommand(100663537);
					return;
				case 341:
					BaseScreen.app.switchScreen(83886256, super.pendingAction);
					return;
				case 343:
					this.sendCommand(117440814);
					return;
				case 344:
					if(NavProtocol.authValid) {
						BaseScreen.app.showMessage(Strings.text[Strings.REQUEST_MESSAGE], 0, Strings.text[0xbe], 0, Strings.text[0xbe], 2, false);
						BaseScreen.app.mapView.sendSimpleCommand(33555658, 20, "RQSE#");
					} else {
						BaseScreen.app.showMessage(Strings.text[0xe2], 3, Strings.text[0x5b], 0, "", 2, false);
					}

					return;
				case 346:
					BaseScreen.app.showMessage(Strings.text[0xcd], 0xe, Strings.text[0x5d], 0x29, Strings.text[0x5c], 3, false);
					return;
				// After ascending, menuPanel follows with the mirrored node when below the root,
				// or the plain node at root.
				case 401:
					this.menu.ascend();
					if(this.menu.getLevel() > 0) {
						this.menuPanel.openNode(0, this.menu.getCurrentNode() + this.menuGrid.length - 1);
					} else {
						this.menuPanel.openNode(0, this.menu.getCurrentNode());
					}

					this.closeMenu(false);
					return;
				case 402:
					this.onCancel();
					return;
                case 403:
                    this.sendCommand(83886090);
                    return;
				// Both views return to root node 0.
				case 404:
					this.menuPanel.openNode(0, 0);
					this.menu.openNode(0, 0);
					this.onCancel();
					this.repaint();
					return;
				case 405:
					this.sendCommand(100663516);
					return;
				case 406:
					this.sendCommand(100663516);
					return;
				case 407:
					this.sendCommand(100663521);
					return;
				case 408:
					this.sendCommand(100663517);
					return;
				case 409:
					this.sendCommand(100663519);
					return;
				case 410:
					this.sendCommand(100663518);
					return;
				case 411:
					this.sendCommand(100663520);
					return;
				case 412:
					return;
				// Commands in this group pass on unchanged as screen switches.
				case 50331648:
				case 50331650:
				case 50331651:
				case 50331652:
				case 50331653:
				case 50331654:
				case 50331655:
				case 50331656:
				case 67108982:
				case 67108984:
				case 67108985:
				case 67109167:
				case 83886080:
				case 83886081:
				case 83886083:
				case 83886085:
				case 83886087:
				case 83886088:
					this.sendCommand(commandId);
					return;
				case 50331649:
					return;
				// Resolves to the list command matching mapView.listType 0, 1 or 3; any other type
				// sends 83886580 unchanged.
				case 83886580:
					switch(BaseScreen.app.mapView.listType) {
						case 0:
							commandId = 83886080;
							break;
						case 1:
							commandId = 83886081;
							break;
						case 3:
							commandId = 83886083;
							break;
						default:
							break;
					}

					this.sendCommand(commandId);
					return;
			}
		}

		StringBuffer sb = new StringBuffer();
		sb.append("MainScreen.onSelect(cmd is not supported) ");
		sb.append(commandId);
		sb.toString();
	}

	/**
	 * Sets soft-key captions. Nothing changes while menuPanel's level is 0 or more, and an open
	 * popup shows statusText and hintText instead of the state's captions.
	 */
	protected final void refreshState() {
		if(this.menuPanel.getLevel() >= 0) {
			return;
		} else if(this.popupLines != null && this.popupLines.length > 0) {
			this.setLeftLabel(statusText, spacing);
			this.setRightLabel(hintText, margin);
		} else {
			StringBuffer sb;
			switch(super.screenState) {
				case 113:
					// The left caption differs below the root and at the root, in step with
					// handleKey's back and close behaviour on soft-left.
					if(this.menu.getLevel() > 0) {
						this.setLeftLabel(Strings.text[0x59], 26);
					} else {
						this.setLeftLabel(Strings.text[0x39], 31);
					}

					this.setRightLabel(Strings.text[0x56], 1);
					this.setCenterLabel(Strings.text[0xbe], 2);
					return;
				case 128:
					this.setRightLabel(Strings.text[0x56], 1);
					this.setLeftLabel(Strings.text[0x59], 26);
					this.setCenterLabel(Strings.text[0xbe], 26);
					return;
				case 206:
				case 207:
				case 208:
					return;
				case 272:
					return;
				case 1200:
					return;
				case 1226:
					return;
				case 1227:
					return;
				default:
					sb = new StringBuffer();
					sb.append("ERROR in setScreenButtons, unknown m_iScreenMode (");
					sb.append(super.screenState);
					sb.append(")");
					sb.toString();
			}
		}
	}

	/**
	 * Sends the argument as the payload of a simple mapView request.
	 */
	private void requestRoute(String userName) {
		BaseScreen.app.mapView.sendSimpleCommand(83886080, 9, userName);
	}

	/**
	 * Sets debugFlag whatever index is passed.
	 */
	public final void onMenuSelect(int index) {
		debugFlag = true;
	}

	/**
	 * Animates the tabbed menu only when it exists and sits at root level.
	 */
	final void onInit() {
		if(this.menu != null && this.menu.getLevel() == 0) {
			this.menu.animate();
		}

	}
}
