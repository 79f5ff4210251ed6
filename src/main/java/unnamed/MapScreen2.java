/*
 * Drives the map screen on a shared ScreenManager. It places the map item, scale bar, location
 * text, route-target pins and a command menu, then reacts to menu commands and navigation events.
 * The constructor takes the MapController from MainScreenManager and runs init. init creates the
 * map item and then calls setMapMode, rememberSelection, refreshTargets and rebuildMenu in that
 * order. applyMode reruns the same chain after a mode change and resets initialMenu so the menu
 * and soft keys are shown again. Most branches depend on navState.needsAttention() and
 * mapModel.trackingLocked. Builders and updaters share the item ids (1001 map, 1004 text, 1009
 * scale, 300/301 pins, 701–709 targets, 120 menu).
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class MapScreen2 extends ActionMenuScreen implements EventSink {
    /**
     * When true, the next rebuildMenu shows the primary menu and soft keys instead of only
     * updating menu 120. It is cleared there and set again by applyMode.
     */
    private boolean initialMenu = true;
    /**
     * Set in init from gameSettings.score == 1; when true, an image item with id 1006 is added at
     * the top right.
     */
    private boolean showWeather = false;
    /**
     * Set by commands 30, 300 (during navigation) and 5041–5050. When set, acceptState leaves a
     * running demo alone instead of stopping it.
     */
    private boolean stopOnExit = false;
    /**
     * Created by setMapMode while navigation needs attention; outside navigation it is told to
     * stop listening. acceptState removes it as a listener.
     */
    private TbtRulerScreen overlay = null;
    public MapScreen mapView;
    /**
     * The location text last pushed to item 1004 by updateLed, compared each call so unchanged
     * text is not resent.
     */
    private String lastAddress = null;
    /**
     * The speed last shown in scale bar 1009. It is seeded in init before rememberSelection builds
     * the bar from it.
     */
    private int lastValue;
    private MapController navState;
    private DemoController keyHandler;
    /**
     * Set by onStart and cleared by the next onChange, which also removes message 2000.
     */
    private boolean routePending = false;
    /**
     * Set by onDone; it makes updateLed return true from then on.
     */
    public boolean finished = false;

    public MapScreen2(ScreenManager screen, int priority) {
        super(screen, priority);
        this.navState = MainScreenManager.getInstance().settings;
        screen.setHeightOverride(2);
        this.init(screen, this.navState.mapView);
    }

    /**
     * Order matters here: mapView is created before setMapMode, rememberSelection and
     * refreshTargets, because all three use it.
     */
    private void init(ScreenManager screen, MapView view) {
        if (Settings.getDefaultRotationQuality() == 1) {
            super.screen.closeForm();
        }

        this.keyHandler = new DemoController(screen);
        screen.setTitle((String) null);
        this.showWeather = this.navState.gameSettings.score == 1;
        this.setTitleForMode(view.getMapType());
        // The map is sized to the canvas width and to the canvas height minus the menu bar. The
        // last flag is true only while navigating or tracking-locked with soundOn == 1.
        this.mapView = new MapScreen(1001, "map", true, view, MainScreenManager.getCanvas().getWidth(), MainScreenManager.getCanvas().getHeight() - ScreenManager.getMenuBarHeight(), (this.navState.needsAttention() || view.trackingLocked) && this.navState.gameSettings.soundOn == 1);
        boolean trackingMode = true;

        // While navigating or tracking-locked, the view is moved to the default location and
        // setMapMode receives true: crosshair hidden, model visible. Otherwise it receives false:
        // crosshair shown, model hidden.
        if (this.navState.needsAttention() || view.trackingLocked) {
            view.moveTo(this.navState.createDefaultLocation());
            trackingMode = false;
        }

        this.setMapMode(!trackingMode);
        screen.addTrackedItem(this.mapView);
        this.lastValue = this.navState.getCurrentSpeed();
        this.rememberSelection();
        this.refreshTargets();
        this.rebuildMenu();
        if (this.showWeather) {
            screen.addImageItem(1006, ImageRegistry.getInstance().getImage("onMap/noWeather.png"), "top-right", 2);
        }

        // During navigation this screen listens for route changes. The map is centred on the
        // current segment's coordinate, or on the last point when the segment code is 100,
        // matching onChange.
        if (this.navState.needsAttention()) {
            this.navState.addListener(this);
            RouteSegment cls;
            if ((cls = this.navState.segmentFrom) != null) {
                GeoPoint[] points = this.navState.screenData.menuItems;
                if (cls.code != 100) {
                	this.mapView.mapModel.setCenter(points[cls.coordIndex]);
                } else {
                    this.mapView.mapModel.setCenter(points[points.length - 1]);
                }
            }
        }

    }

    /**
     * Outside navigation it adds scale bar 1009 and the location text 1004 in a small font at the
     * absolute bottom right. During navigation it removes both.
     */
    private void rememberSelection() {
        String text;
        if (!this.navState.needsAttention()) {
            MapScaleBar scaleBar = new MapScaleBar(1009, this.lastValue, ScreenManager.getMenuBarHeight());
            super.screen.addRowItem(scaleBar);
            text = this.mapView.mapModel.getLocationText();
            super.screen.addSizedText(1004, "absolute-bottom-right", "small_font", text, 2);
        } else {
            super.screen.removeMessage(1009);
            super.screen.removeMessage(1004);
        }

    }

    /**
     * The crosshair shows when the argument is false, and the model's visibility follows the
     * argument. Each call adds a new GPS arrow item 1002.
     */
    private void setMapMode(boolean freeRotation) {
        this.mapView.crosshairVisible = !freeRotation;
        this.mapView.mapModel.setVisible(freeRotation);
        GpsArrowIcon arrow = new GpsArrowIcon(1002);
        super.screen.addFrameItem(arrow);
        // The ruler overlay exists only while navigating. Outside navigation, an earlier overlay
        // just stops listening.
        if (this.navState.needsAttention()) {
            this.overlay = super.screen.addDfScreen();
        } else {
            if (this.overlay != null) {
                this.overlay.stopListening();
            }

            super.screen.removeMessage(2005);
        }

    }

    /**
     * For id 300 or 301, the pin follows the subAddress of cacheA or cacheB. An existing item gets
     * its value replaced; otherwise a new pin of style 5 or 6 is added. If the cache or its point
     * is null, the pin is left as it was. Whatever item has the id is then given to the map only
     * if it is a MapMarker; any other type raises ClassCastException, which is ignored.
     */
    private void updateSelectItem(int id) {
        Object pin = null;
        Object content = null;
        GeoPoint point;
        MapPinItem item;
        if (id == 300 && this.navState.cacheA != null && (point = this.navState.cacheA.subAddress) != null) {
            TreeNode node;
            if ((node = super.screen.getItemContent(300)) != null) {
                node.value = point;
                super.screen.updateItemContent(300, node);
            } else {
                item = new MapPinItem(300, point, 5, 0);
                super.screen.addAlertItem(item);
            }
        } else if (id == 301 && this.navState.cacheB != null && (point = this.navState.cacheB.subAddress) != null) {
            TreeNode cont;
            if ((cont = super.screen.getItemContent(301)) != null) {
                cont.value = point;
                super.screen.updateItemContent(301, cont);
            } else {
                item = new MapPinItem(301, point, 6, 0);
                super.screen.addAlertItem(item);
            }
        }

        try {
            if (super.screen.getItem(id) != null) {
                this.mapView.handleInput((MapMarker) super.screen.getItem(id));
            }
        } catch (ClassCastException e) {
            ;
        }

    }

    /**
     * Every stored item is pinned at its Address subAddress with style 1, all under the same id
     * -700. Items are cast to Address without checks. A null load adds nothing.
     */
    private void canAddFavorite() {
        TreeNode[] items;
        if ((items = DataStore.getInstance().loadItems()) != null) {
            for(int i = 0; i < items.length; ++i) {
                MapPinItem item = new MapPinItem(-700, ((Address) items[i].value).subAddress, 1, 0);
                super.screen.addAlertItem(item);
                this.mapView.handleInput(item);
            }
        }

    }

    /**
     * Favorites are pinned first, then up to nine route targets. Target i uses id 701+i and label
     * i+1. Non-chosen targets get style 2 when the chosen Address has version 14, otherwise style
     * 3. The chosen target gets style 4. Example: four items with selectedIndex 1 give pins 701,
     * 703 and 704, then 702 as style 4. Digit-key notices go to the pins outside navigation and
     * are removed during it. Pins 300/301 are refreshed last.
     */
    private void refreshTargets() {
        this.canAddFavorite();
        LayoutWalker walker;
        CommandHandler[] walkerItem;
        if ((walker = this.navState.walker) != null && (walkerItem = walker.items) != null && walkerItem.length > 0) {
            byte chosen = this.navState.selectedIndex;
            Address selectedItem;
            int type;
            // selectedIndex indexes the items array directly. A chosen index of 9 or more still
            // gets pin 701+chosen, but its key code comes out as 0.
            if ((selectedItem = (Address) walkerItem[chosen]).version == 14) {
                type = 2;
            } else {
                type = 3;
            }


            for(int i = 0; i < walkerItem.length && i < 9; ++i) {
                int noticeCode;
                if (i != chosen) {
                    Address item = (Address) walkerItem[i];
                    MapPinItem itemPin = new MapPinItem(701 + i, item.subAddress, type, i + 1);
                    super.screen.addAlertItem(itemPin);
                    this.mapView.handleInput(itemPin);
                    noticeCode = targetKeyCode(701 + i);
                    if (!this.navState.needsAttention()) {
                        super.screen.addNoticeAt(noticeCode, 701 + i);
                    } else {
                        super.screen.removeScreenItem(noticeCode);
                    }
                }
            }

            MapPinItem selectedItemPin = new MapPinItem(701 + chosen, selectedItem.subAddress, 4, chosen + 1);
            super.screen.addAlertItem(selectedItemPin);
            this.mapView.handleInput(selectedItemPin);
            int noticeCode = targetKeyCode(701 + chosen);
            if (!this.navState.needsAttention()) {
                super.screen.addNoticeAt(noticeCode, 701 + chosen);
            } else {
                super.screen.removeScreenItem(noticeCode);
            }
        }

        this.updateSelectItem(300);
        this.updateSelectItem(301);
    }

    // maps the target ids 701..709 to the key codes of the digits 1..9
    private static int targetKeyCode(int id) {
        int code;
        switch(id) {
            case 701:
                code = 49;//1
                break;
            case 702:
                code = 50;//2
                break;
            case 703:
                code = 51;//3
                break;
            case 704:
                code = 52;//4
                break;
            case 705:
                code = 53;//5
                break;
            case 706:
                code = 54;//6
                break;
            case 707:
                code = 55;//7
                break;
            case 708:
                code = 56;//8
                break;
            case 709:
                code = 57;//9
                break;
            // Any id outside 701–709 gives 0, so no digit key is bound.
            default:
                code = 0;
        }

        return code;
    }

    /**
     * Builds a TreeNode tree of labels and command ids that handleCommand dispatches. Entries
     * depend on navigation, tracking, pause, a pending route, settings and the log level. The tree
     * is either installed as primary menu 120 with soft keys, or replaces menu 120's content.
     */
    private void rebuildMenu() {
        LocaleStrings strings = LocaleStrings.getInstance();
        boolean stateChanged = false;
        MapController eventSource = this.navState;
        // Map type 0 enables the scale entry (500) in the map-type submenu and the magnify button.
        if (this.mapView.mapModel.getMapType() == 0) {
            stateChanged = true;
        }

        TreeNode menu = new TreeNode();
        TreeNode orientationParent;
        // This orientation entry toggles: with soundOn 1 it offers NorthUp (15, which sets soundOn
        // to 0), otherwise HeadUp (16, which sets it to 1).
        if ((this.navState.needsAttention() || this.mapView.mapModel.trackingLocked) && this.navState.gameSettings.volume != 0) {
            if (this.navState.gameSettings.soundOn == 1) {
                orientationParent = new TreeNode(strings.lookup("NorthUp"), new Integer(15));
            } else {
                orientationParent = new TreeNode(strings.lookup("HeadUp"), new Integer(16));
            }
            
             menu.addChild(orientationParent);
        }

        if (this.navState.needsAttention() || this.mapView.mapModel.trackingLocked) {
            menu.addChild(new TreeNode(strings.lookup("MSetVol"), new Integer(8)));
        }

        orientationParent = ActionMenuScreen.buildMapMenu(this.navState.mapView.getMapType());
        if (stateChanged) {
            orientationParent.addChild(new TreeNode(LocaleStrings.getInstance().lookup("BScale"), new Integer(500)));
        }

        menu.addChild(orientationParent);
        if (this.navState.isPaused()) {
            if (this.mapView.mapModel.trackingLocked) {
                menu.addChild(new TreeNode(LocaleStrings.getInstance().lookup("MGPSCenterOff"), new Integer(7)));
            } else {
            	 // The center-map submenu appears only when paused and not tracking-locked.
            	 menu.addChild(this.isIntervalElapsed());            	
                 menu.addChild(new TreeNode(LocaleStrings.getInstance().lookup("MGPSCenterOn"), new Integer(7)));
            }
        }

        if (this.navState.hasPendingRoute()) {
            menu.addChild(new TreeNode(strings.lookup("TRoutNew"), new Integer(14)));
        }

        if (this.navState.needsAttention()) {
            TreeNode item;
            if (eventSource.isDemoRunning()) {
                item = new TreeNode(strings.lookup("StopNav"), new Integer(5));
                menu.addChild(item);
            } else {
                item = new TreeNode(strings.lookup("NavPaus"), new Integer(12));
                menu.addChild(item);
            }

            menu.addChild(new TreeNode(strings.lookup("ArrowNav"), new Integer(30)));
        } else if (this.navState.hasPendingRoute() && this.navState.isPaused()) {
            menu.addChild(new TreeNode(strings.lookup("NavCont"), new Integer(6)));
        }

        // Both labels send 13, which toggles the lights. The label depends on whether blockSize is
        // 20.
        if ((this.navState.hasPendingRoute() && !this.navState.isPaused() || this.mapView.mapModel.trackingLocked) && Settings.getLightSupport() == 1) {
            if (this.navState.gameSettings.blockSize == 20) {
                menu.addChild(new TreeNode(strings.lookup("IncreaseLights"), new Integer(13)));
            } else {
            	menu.addChild(new TreeNode(strings.lookup("DecreaseLights"), new Integer(13)));
            }
        }

        if (Settings.isWeather() == 1) {
            menu.addChild(buildWeatherMenu());
        }

        menu.addChild(new TreeNode(strings.lookup("THlp"), new Integer(302)));
        menu.addChild(new TreeNode(strings.lookup("MMain"), new Integer(301)));

        if (Logger.getLevel() > 0) {
            menu.addChild(new TreeNode("Jitter Driver", new Integer(32)));
        }

        // On the first build after init or applyMode, menu 120 is created or updated, and the
        // right soft key is chosen. During navigation it is Arrows (30). Otherwise, priority 1103
        // gets back command 11, which returns 101, and other priorities get 300, which
        // handleCommand passes to the superclass.
        if (this.initialMenu) {
            if (super.screen.getItem(120) == null) {
                super.screen.showPrimaryMenu(120, strings.lookup("BMenu"), menu);
            } else {
                super.screen.updateMenu(120, menu);
            }

            if (super.priority == 1103) {
                if (this.navState.needsAttention()) {
                    super.screen.showSecondaryText(30, strings.lookup("Arrows"));
                } else {
                    super.screen.showSecondaryText(11, strings.lookup("BBack"));
                }
            } else if (this.navState.needsAttention()) {
                super.screen.showSecondaryText(30, strings.lookup("Arrows"));
            } else {
                super.screen.showSecondaryText(300, strings.lookup("BBack"));
            }

            if (stateChanged) {
                super.screen.showButtonImage(500, LineDrawer.loadImage("app/magnify.png"));
            }

            this.initialMenu = false;
        } else {
            super.screen.updateMenu(120, menu);
        }

        // During a demo, key codes 49, 51 and 48 (digits 1, 3 and 0) are bound to commands 20, 21
        // and 22.
        if (eventSource.isDemoRunning()) {
            super.screen.addNoticeAt(49, 20);
            super.screen.addNoticeAt(51, 21);
            super.screen.addNoticeAt(48, 22);
        }

        // Key 53 (digit 5) is bound to command 23 only while navigating with flags == 2 and no
        // demo. During a demo it is removed. Otherwise updateNavigationKeys(false) rebinds it.
        if (this.navState.needsAttention() && this.navState.gameSettings.flags == 2 && !eventSource.isDemoRunning()) {
            this.updateNavigationKeys(true);
        } else if (eventSource.isDemoRunning()) {
            super.screen.removeScreenItem(53);
        } else {
            this.updateNavigationKeys(false);
        }

    }

    /**
     * With false, key 53 is freed and then bound to target pin 705 if that item exists, so digit 5
     * selects the fifth target as in refreshTargets.
     */
    private void updateNavigationKeys(boolean state) {
        if (state) {
            super.screen.addNoticeAt(53, 23);
        } else {
            super.screen.removeScreenItem(53);
            TreeNode byId;
            if ((byId = super.screen.getItemContent(705)) != null) {
                super.screen.addNoticeAt(53, 705);
            }
        }

    }

    /**
     * Event 3 only refreshes the map. Event 20 rebuilds the menu when a route is pending. If the
     * settings key value carries a NamedRange, its name is shown as an error with an OK button
     * (command 0), and navigation is stopped if it needs attention. Every event is then passed to
     * the superclass, whose result is returned.
     */
    public final int handleEvent(WaypointBatch event) {
        if (event.startIndex == 3) {
            this.mapView.requestRefresh();
        } else if (event.startIndex == 20) {
            if (this.navState.hasPendingRoute()) {
                this.rebuildMenu();
            }

            NamedRange cls;
            if ((cls = MainScreenManager.getInstance().settings.keyValue.range) != null) {
                super.screen.showErrorMessage(cls.name, (byte) 2, new TreeNode(LocaleStrings.getInstance().lookup("CommandOk"), new Integer(0)), (TreeNode) null);
                if (MainScreenManager.getInstance().settings.needsAttention()) {
                    MainScreenManager.getInstance().settings.stopAll();
                }
            }
        }

        return super.handleEvent(event);
    }

    public final int handleCommand(int id, int item, int source) {
        int code = 0;
        // Target ids 701–709 make that pin's GeoPoint the destination, hide the model and focus
        // the pin. The walker item's title is shown for 5000 ms. Example: 703 uses
        // walker.items[2]. The command returns 0 even when no such pin exists.
        if (id >= 701 && id <= 709) {
            TreeNode pin;
            if ((pin = super.screen.getItemContent(id)) != null) {
                MapPinItem existing = (MapPinItem) super.screen.getItem(id);
                this.navState.setDestination((GeoPoint) pin.value);
                this.mapView.mapModel.setVisible(false);
                String title = this.navState.walker.items[id - 701].getTitle();
                super.screen.removeMessage(2000);
                super.screen.removeMessage(id);
                super.screen.setFocusedItem(existing);
                this.mapView.setFocusedMarkerId(id);
                super.screen.showTimedMessage(title, System.currentTimeMillis() + 5000L);
            }

            return 0;
        } else {
            switch(id) {
                case -1001:
                    super.screen.setTitle((String) null);
                    break;
                case 5:
                    this.navState.stopAll();
                    code = this.applyMode(true);
                    break;
                case 6:
                    this.navState.resume();
                    this.rememberSelection();
                    code = this.refreshMode(false);
                    break;
                case 7:
                    // Centering needs RouteChecker approval only when isOrange is set. If the
                    // status code is not 2 and tracking is off, checkGps shows a dialog. Otherwise
                    // the mode is reapplied with the current tracking state.
                    boolean isRegular = this.navState.isOrange ? RouteChecker.checkRegistered(super.screen) : true;
                    if (isRegular) {
                        if (this.navState.getStatusCode() != 2 && !this.mapView.mapModel.trackingLocked) {
                            this.checkGps();
                        } else {
                            this.refreshMode(this.mapView.mapModel.trackingLocked);
                        }
                    }

                    code = 0;
                    break;
                case 8:
                    code = this.keyHandler.checkSound();
                    break;
                case 9:
                case 10:
                    break;
                case 11:
                    code = 101;
                    break;
                case 12:
                    this.navState.suspend();
                    code = this.applyMode(true);
                    break;
                case 13:
                    this.navState.gameSettings.toggleLights();
                    super.screen.flashLights(true);
                    this.rebuildMenu();
                    code = 0;
                    break;
                case 14:
                    // Commands 14, 22, 23 (with a pending route), 33 and 500 (on map type 0)
                    // return their own codes directly instead of falling to the common return.
                    return this.keyHandler.skipStep();
                case 15:
                    this.navState.gameSettings.soundOn = 0;
                    code = this.applyMode(false);
                    break;
                case 16:
                    this.navState.gameSettings.soundOn = 1;
                    code = this.applyMode(false);
                    break;
                case 20:
                    code = this.keyHandler.onBrake();
                    break;
                case 21:
                    code = this.keyHandler.onAccel();
                    break;
                case 22:
                    return this.keyHandler.finishBrake();
                case 23:
                    if (this.navState.hasPendingRoute()) {
                        return this.keyHandler.onStart(this);
                    }
                    break;
                case 30:
                    this.stopOnExit = true;
                    code = 111;
                    break;
                case 31:
                    // Reached from the OK button that checkGps offers for status 1. It flips the
                    // controller view's visibility and reapplies the mode with tracking negated.
                    this.navState.mapView.setVisible(!this.mapView.mapModel.trackingLocked);
                    this.refreshMode(!this.mapView.mapModel.trackingLocked);
                    code = 0;
                    break;
                case 32:
                	MainScreenManager.getInstance().settings.setOffset(-1000, -1000);           	                	
                    break;
                case 33:
                	return 122;
                case 300:
                	if (this.navState.needsAttention()) {
                		this.stopOnExit = true;
                	}
                	
					code = super.handleCommand(id, item, source);
                    break;
                case 500:
                    if (this.navState.mapView.getMapType() == 0) {
                        // Map type 0 only: adds key item 1003 holding the current speed and
                        // returns -1000. On other map types the command returns 0.
                        KeyItem keyItem = new KeyItem(1003, MainScreenManager.getInstance().settings.getCurrentSpeed());
                        super.screen.addKeyItem(keyItem);
                        return -1000;
                    }
                    break;
                case 5000:
                    // The superclass handles the select-as-source or select-as-destination choice
                    // first, and then pin 300 or 301 is refreshed from the updated cache.
                    code = super.handleCommand(id, item, source);
                    this.updateSelectItem(300);
                    break;
                case 5001:
                    code = super.handleCommand(id, item, source);
                    this.updateSelectItem(301);
                    break;
                case 5041:
                case 5042:
                case 5043:
                case 5050:
                    // These ids clear the path and set stopOnExit, then fall through to default so
                    // the superclass also handles them.
                    this.mapView.mapModel.clearPath();
                    this.stopOnExit = true;
                default:
                    code = super.handleCommand(id, item, source);
            }

            return code;
        }
    }

    private int refreshMode(boolean rotateWithSpeed) {
        return this.applyMode(rotateWithSpeed);
    }

    /**
     * Reruns init's chain after a mode change. applyMode(true) shows the crosshair and hides the
     * model. Resetting initialMenu makes rebuildMenu reinstall the menu and soft keys. The view is
     * resized to the canvas minus the menu bar. Always returns 0.
     */
    private int applyMode(boolean freeRotation) {
        this.setMapMode(!freeRotation);
        this.rememberSelection();
        this.initialMenu = true;
        this.mapView.updateView(MainScreenManager.getCanvas().getWidth(), MainScreenManager.getCanvas().getHeight() - ScreenManager.getMenuBarHeight(), !freeRotation);
        this.updateSelectItem(300);
        this.updateSelectItem(301);
        this.refreshTargets();
        this.rebuildMenu();
        return 0;
    }

    public final String toString() {
        return "MapScreenManager";
    }


    /**
     * Builds the CenterMap submenu: Nav 5044, select as source 5000, select as destination 5001,
     * route weather 5045 when weather is on, and the superclass's add-favorite entry. Labels join
     * two looked-up strings with no separator.
     */
    public final TreeNode isIntervalElapsed() {
        TreeNode orientationParent = new TreeNode(LocaleStrings.getInstance().lookup("CenterMap"));
        orientationParent.addChild(new TreeNode(LocaleStrings.getInstance().lookup("Nav"), new Integer(5044)));
        orientationParent.addChild(new TreeNode(new StringBuffer().append(LocaleStrings.getInstance().lookup("SelectAs")).append(LocaleStrings.getInstance().lookup("Src")).toString(), new Integer(5000)));
        orientationParent.addChild(new TreeNode(new StringBuffer().append(LocaleStrings.getInstance().lookup("SelectAs")).append(LocaleStrings.getInstance().lookup("Dst")).toString(), new Integer(5001)));
        if (Settings.isWeather() == 1) {
            orientationParent.addChild(new TreeNode(LocaleStrings.getInstance().lookup("TRouteWthFromMap"), new Integer(5045)));
        }
        orientationParent.addChild(buildAddFavoriteItem());
        return orientationParent;
    }



    /**
     * The weather submenu sends 9 (get) and 10 (hide); its hide label joins two strings with a
     * space.
     */
    private static TreeNode buildWeatherMenu() {
        TreeNode orientationParent = new TreeNode(LocaleStrings.getInstance().lookup("MWea"));
        orientationParent.addChild(new TreeNode(LocaleStrings.getInstance().lookup("MWeaGet"), new Integer(9)));
        orientationParent.addChild(new TreeNode(new StringBuffer().append(LocaleStrings.getInstance().lookup("MWea")).append(" ").append(LocaleStrings.getInstance().lookup("FHide")).toString(), new Integer(10)));
        return orientationParent;
    }

    /**
     * Returns a new Address at a copy of the current map centre; it never returns null. Later note
     * assignments win: index 0 gives the destination note and index 1 the source note. Other
     * indexes give the favorite note only at priority 1100. Example: priority 1100 with index 0
     * gives the destination note.
     */
    public final Address getSelectedItem(int index) {
        Address address = new Address();
        GeoPoint center = ((MapView) this.mapView.mapModel).copyCenter();
        address.subAddress = center;

        if (super.priority == 1100) {
            address.note = LocaleStrings.getInstance().lookup("FavoritFromMap");
        }

        if (index == 0) {
            address.note = LocaleStrings.getInstance().lookup("TRouteDstFromMap");
        }

        if (index == 1) {
            address.note = LocaleStrings.getInstance().lookup("TRouteSrcFromMap");
        }

        return address;
    }

    /**
     * Returns true when the superclass reports a change, the location text changed, or onDone has
     * run. Lights stop flashing while navigating or tracking. The location text is sent only when
     * it changed and is longer than one char. The scale bar follows the speed. Outside navigation,
     * the overlay is stopped on every call.
     */
    public final boolean updateLed() {
        boolean updated = false;
        boolean withMap = false;
        if (this.navState.needsAttention() || this.mapView.mapModel.trackingLocked) {
            super.screen.flashLights(false);
        }

        if (!this.navState.needsAttention() && !this.mapView.mapModel.getLocationText().equals(this.lastAddress)) {
            this.lastAddress = this.mapView.mapModel.getLocationText();
            if (this.lastAddress != null && this.lastAddress.length() > 1) {
                super.screen.updateItemContent(1004, new TreeNode(this.lastAddress));
                updated = true;
            }
        }

        if (this.lastValue != this.navState.getCurrentSpeed()) {
            this.lastValue = this.navState.getCurrentSpeed();
            super.screen.updateItemContent(1009, new TreeNode("", new Integer(this.lastValue)));
        }

        if (!this.navState.needsAttention()) {
            if (this.overlay != null) {
                this.overlay.stopListening();
            }

            super.screen.removeMessage(2005);
        }

        if (!(withMap = super.updateLed()) && !updated && !this.finished) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The title joins the map-type label and the help label with a dash, and statusCode follows
     * the type. Type 3 falls into an empty default. Any type above 3 leaves both fields unchanged.
     */
    private void setTitleForMode(int code) {
        switch(code) {
            case 0:
                super.title = LocaleStrings.getInstance().lookup("TMapVector") + "-" + LocaleStrings.getInstance().lookup("THlp");
                super.statusCode = 6;
                return;
            case 1:
                super.title = LocaleStrings.getInstance().lookup("TMapRaster") + "-" + LocaleStrings.getInstance().lookup("THlp");
                super.statusCode = 46;
                return;
            case 2:
                super.title = LocaleStrings.getInstance().lookup("TMapAerial") + "-" + LocaleStrings.getInstance().lookup("THlp");
                super.statusCode = 4;
                return;
            case 3:
                super.title = LocaleStrings.getInstance().lookup("TMapHybrid") + "-" + LocaleStrings.getInstance().lookup("THlp");
                super.statusCode = 45;
            default:

        }
    }

    /**
     * Runs when the screen is left. Caches are cleared, and a running demo is stopped unless a
     * command set stopOnExit. Non-vector maps reload tiles when rotation quality is 0. This screen
     * and its overlay stop listening, and key 53 is released before the superclass decides.
     */
    public final boolean acceptState(MapController state) {
        this.mapView.applyNormalStyle();
        this.mapView.mapModel.clearCache();
        if (!this.stopOnExit && state.isDemoRunning()) {
            state.stopAll();
        }

        if (this.mapView.mapModel.getMapType() != 0 && Settings.getDefaultRotationQuality() == 0) {
            this.mapView.mapModel.reloadTiles();
        }

        if (this.overlay != null) {
            this.navState.removeListener(this.overlay);
        }

        this.navState.removeListener(this);
        super.screen.removeScreenItem(53);
        return super.acceptState(state);
    }

    /**
     * An empty GPS URL asks to set one (Yes sends 33, No sends 0). Status 1 shows a warning whose
     * OK sends 31, which toggles centering. Any other status asks the user to check the GPS.
     */
    private void checkGps() {
        if (!this.navState.gameSettings.gpsUrl.equals("")) {
            if (this.navState.getStatusCode() == 1) {
                super.screen.showErrorMessage(LocaleStrings.getInstance().lookup("WGPSForMapCenter"), (byte) 2, new TreeNode(LocaleStrings.getInstance().lookup("BOk"), new Integer(31)), (TreeNode) null);
            } else {
                super.screen.showErrorMessage(LocaleStrings.getInstance().lookup("CheckGPS"), (byte) 2, new TreeNode(LocaleStrings.getInstance().lookup("BOk"), new Integer(0)), (TreeNode) null);
            }
        } else {
            super.screen.showErrorMessage(LocaleStrings.getInstance().lookup("SetGPS"), (byte) 2, new TreeNode(LocaleStrings.getInstance().lookup("BYes"), new Integer(33)), new TreeNode(LocaleStrings.getInstance().lookup("BNo"), new Integer(0)));
        }
    }

    public final int getUpdateInterval() {
        return this.mapView.mapModel.animDelay;
    }

    public final void onKey(int state, int index, int code) {
    }

    /**
     * Recentres on the new segment as init does; a code of 100 means the last route point. Any
     * exception, such as a null segment or an index beyond the points array, leaves the centre
     * unchanged.
     */
    public final void onChange(RouteSegment prev, RouteSegment current) {
        try {
            if (this.routePending) {
                this.routePending = false;
                super.screen.removeMessage(2000);
            }

            GeoPoint[] points = this.navState.screenData.menuItems;
            if (current.code != 100) {
                this.mapView.mapModel.setCenter(points[current.coordIndex]);
            } else {
                this.mapView.mapModel.setCenter(points[points.length - 1]);
            }
        } catch (Exception e) {
            ;
        }

    }

    public final void onStart() {
        // cacheA is read without a null check when a new route calculation starts. Its point
        // refreshes pin 300, and a 5000 ms message is shown until onChange clears message 2000.
        super.screen.updateItemContent(300, new TreeNode(this.navState.cacheA.subAddress));
        this.routePending = true;
        super.screen.showTimedMessage(LocaleStrings.getInstance().lookup("CalcNewRoute"), System.currentTimeMillis() + 5000L);
    }

    /**
     * Any open menu is reset first. The mode is then reapplied as after a stop, and finished is
     * set so updateLed keeps reporting changes.
     */
    public final void onDone() {
        if (super.screen.isMenuOpen()) {
            super.screen.resetScreen();
        }

        this.applyMode(true);
        this.finished = true;
    }

    public final void commandAction(Command command, Displayable displayable) {
        super.commandAction(command, displayable);
        // After the superclass adds a favorite, the current map centre is pinned at id -700 with
        // style 1, like the stored favorites in canAddFavorite.
        if (super.favoriteAdded) {
            super.favoriteAdded = false;
            Address addr;
            if ((addr = this.getSelectedItem(2)) != null) {
                MapPinItem item = new MapPinItem(-700, addr.subAddress, 1, 0);
                super.screen.addAlertItem(item);
                this.mapView.handleInput(item);
            }
        }

    }

    public final void onStateChanged(boolean confirmed, KeyedBlob notice, int value) {
        // Notice 33 blocks the calling thread for 7000 ms before starting navigation. An interrupt
        // only prints its stack trace and does not skip the start.
        if (notice.count == 33) {
            try {
                Thread.sleep(7000L);
            } catch (InterruptedException e) {
                InterruptedException copy = e;
                e.printStackTrace();
            }

            this.navState.onStart();
        }

        super.onStateChanged(confirmed, notice, value);
    }
}
