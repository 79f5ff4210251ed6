/*
 * Runs screen navigation as a single instance. It owns the canvas, the shared ScreenManager that
 * every screen draws into, and the current NavigationState. It registers with EventTimer, and each
 * onTimer call takes the key the canvas has waiting and passes it through handleKey. handleKey
 * sends the key to mainMenu and then to the current screen, and a positive result leads to
 * showScreen. showScreen builds the next screen through createScreen, keeps a history stack for
 * "back", and saves focus positions by screen priority. initialize must run before getInstance or
 * getCanvas, since neither of them creates the instance.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class MainScreenManager implements ScreenHost {
    private static MIDlet midlet;
    private NavigationState currentScreen;
    private static MainScreenManager instance;
    public ScreenManager mainMenu;
    private final GameCanvas canvas;
    /**
     * Holds the Integer ids of active screens, with the newest on top. When the current screen is
     * active, the top is its id.
     */
    private final Stack screenHistory;
    public MapController settings;
    public ScreenStack state;
    /**
     * Maps a screen's priority (Integer) to the index that was focused when that screen was last
     * left.
     */
    private Hashtable savedPositions;
    public int currentScreenId;
    /**
     * Set while showScreen runs, so onTimer leaves keys alone during a switch.
     */
    private boolean switchingScreen;
    /**
     * Holds the last four key codes, newest at index 0.
     */
    private int[] keyHistory;
    public boolean modeA;
    private boolean modeB;

    private MainScreenManager() {
        this.keyHistory = new int[4];
        this.modeA = false;
        this.modeB = false;
        this.savedPositions = new Hashtable();
        this.switchingScreen = false;
        this.canvas = new GameCanvas(this);
        this.screenHistory = new Stack();
        this.state = new ScreenStack();
        EventTimer.getInstance().addTimer(this, 100, -1);
    }

    /**
     * The first call creates the instance, and later calls reuse it. A null settings value keeps
     * the current one, and a screen id of 0 or less opens no screen.
     */
    public static final MainScreenManager initialize(final MapController settings, final int currentScreen, final MIDlet midlet) {
        MainScreenManager.midlet = midlet;
        if (MainScreenManager.instance == null) {
            MainScreenManager.instance = new MainScreenManager();
        }
        if (settings != null) {
            MainScreenManager.instance.settings = settings;
        }
        if (currentScreen > 0) {
            MainScreenManager.instance.showScreen(currentScreen);
            MainScreenManager.instance.repaintCanvas();
        }
        return MainScreenManager.instance;
    }

    public static final MainScreenManager getInstance() {
        return MainScreenManager.instance;
    }

    /**
     * Returns true when the caller should repaint. It returns false only when the key led to a
     * screen switch. An exception from a screen is printed, and the current value is returned.
     */
    private boolean handleKey(final int keyCode, final int gameAction) {
        boolean b = true;
        // Shifts the history right by one, dropping the oldest code, so index 0 is free for the
        // new key.
        System.arraycopy(this.keyHistory, 0, this.keyHistory, 1, this.keyHistory.length - 1);
        this.keyHistory[0] = keyCode;
        // typing 3 1 # * turns modeA on, 1 3 # * turns modeB on, any other * turns both off
        if (this.keyHistory[3] == 51 && this.keyHistory[2] == 49 && this.keyHistory[1] == 35 && this.keyHistory[0] == 42) {
            this.modeA = true;
        } else if (this.keyHistory[3] == 49 && this.keyHistory[2] == 51 && this.keyHistory[1] == 35 && this.keyHistory[0] == 42) {
            this.modeB = true;
        } else if (keyCode == 42) {
            this.modeA = false;
            this.modeB = false;
        }
        // Pushes both flags to the menu on every key, so a reset by '*' takes effect at once.
        if (this.mainMenu != null) {
            this.mainMenu.toggleWaitingPopup(this.modeA);
            this.mainMenu.setBusyFlag(this.modeB);
        }
        try {
            if (this.currentScreen != null) {
                final TouchEvent item = this.mainMenu.handleKeyEvent(keyCode, gameAction);
                final int handleCommand;
                // mainMenu turns the raw key into a typed event with coordinates. The screen turns
                // that event into a command, and any positive command is a screen id.
                if ((handleCommand = this.currentScreen.handleCommand(item.type, item.x, item.y)) > 0) {
                    this.showScreen(handleCommand);
                    b = false;
                }
            }
            return b;
        }
        catch (Exception e) {
            e.printStackTrace();
            return b;
        }
    }

    /**
     * Shares the instance lock with paint, so a paint never runs while a screen is being replaced.
     * switchingScreen is reset in finally, even when the switch is refused.
     */
    public final synchronized void showScreen(final int n) {
        this.switchingScreen = true;
        try {
            if (this.currentScreen != null) {
                // Saves the focus of the screen being left, so a later visit can return to it.
                this.savedPositions.put(new Integer(this.currentScreen.priority), new Integer(this.mainMenu.getFocusedIndex()));
                // The current screen can refuse the switch. When it does, it stays in place and
                // stays registered as a listener.
                if (!this.currentScreen.acceptState(this.settings)) {
                    return;
                }
                this.settings.removeListenerEvent(this.currentScreen);
            }
            // 10 means "back": return to the previous screen in the history
            if (n == 10) {
                // Only active screens are pushed, so only they have their own id on top to pop.
                // From history [101,102,104] with 104 current, the pop leaves 102, and 102 is
                // built.
                if (this.currentScreen.isActive()) {
                    this.currentScreenId = ((Integer)this.screenHistory.pop()).intValue();
                }
                int currentScreenId;
                // With the history empty, "back" goes to screen 101.
                if (this.screenHistory.isEmpty()) {
                    currentScreenId = 101;
                } else {
                    currentScreenId = ((Integer)this.screenHistory.peek()).intValue();
                }
                this.currentScreen = this.createScreen(currentScreenId);
                this.currentScreenId = currentScreenId;
            } else {
                final NavigationState screen = this.createScreen(n);
                if (screen == null) {
                    // Unknown id or missing GPS screen class: createScreen has cleared the form, so
                    // the screen being left is built again.
                    this.currentScreen = this.createScreen(this.currentScreenId);
                } else {
                    this.currentScreen = screen;
                    // The id is not pushed again when it is already on top, so opening the same
                    // screen twice needs only one "back" to leave it.
                    if (this.currentScreen.isActive() && (this.screenHistory.isEmpty() || ((Integer)this.screenHistory.peek()).intValue() != n)) {
                        this.screenHistory.push(new Integer(n));
                    }
                    this.currentScreenId = n;
                }
            }
            final Integer n2;
            // When the new screen's priority has a saved position and canExit is true, the saved
            // index is passed to mainMenu.removeEntry.
            if ((n2 = (Integer)this.savedPositions.get(new Integer(this.currentScreen.priority))) != null && this.currentScreen.canExit()) {
                this.mainMenu.removeEntry(n2.intValue());
            }
        }
        finally {
            this.switchingScreen = false;
        }
    }

    /**
     * Returns -1 when the current screen's priority has no saved position.
     */
    public final int getSavedPosition() {
        final Object value;
        if ((value = this.savedPositions.get(new Integer(this.currentScreen.priority))) != null) {
            return ((Integer)value).intValue();
        }
        return -1;
    }

    public final void handleEvent(final WaypointBatch waypointBatch) {
        if (this.currentScreen == null) {
            return;
        }
        final int handleEvent;
        // Events go to the current screen. A positive result is a screen id to switch to, -20000
        // asks for a repaint only, and any other value does nothing.
        if ((handleEvent = this.currentScreen.handleEvent(waypointBatch)) > 0 && handleEvent != -20000) {
            this.showScreen(handleEvent);
        }
        if (handleEvent == -20000) {
            this.repaintCanvas();
        }
    }

    public final synchronized void paint(final Graphics graphics) {
        if (this.mainMenu != null) {
            this.mainMenu.paint(graphics);
        }
    }

    public final void pauseScreen() {
        if (this.currentScreen != null) {
            this.currentScreen.onIdle();
        }
    }

    /**
     * Makes mainMenu the first time, at the canvas size, and refreshes it before each build, so
     * every screen starts from a cleared form. Ids in one group share a class and are passed to
     * it, so the class can tell them apart.
     */
    private NavigationState createScreen(final int n) {
        if (this.mainMenu == null) {
            this.mainMenu = new ScreenManager("main_menu", this.canvas.screenWidth, this.canvas.screenHeight);
        }
        this.mainMenu.refresh();
        NavigationState screen;
        switch (n) {
            case 100: {
                screen = new OpeningSequenceScreen(this.mainMenu, 100);
                break;
            }
            case 101: {
                screen = new MainMenuScreenManager(this.mainMenu, 101);
                break;
            }
            case 102: {
                screen = new SearchMenuScreen(this.mainMenu, 102);
                break;
            }
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
            case 10231: {
                screen = new SearchResultScreen(this.mainMenu, n);
                break;
            }
            case 110: {
                screen = new RouteMenuScreen(this.mainMenu, 110);
                break;
            }
            case 111:
            case 1112: {
                screen = new ArrowsScreen(this.mainMenu, n);
                break;
            }
            case 112: {
                screen = new RouteMenuScreen2(this.mainMenu, 112);
                break;
            }
            case 113: {
                screen = new RouteResultScreen(this.mainMenu, 113);
                break;
            }
            case 114: {
                screen = new FavoritesMenu(this.mainMenu);
                break;
            }
            case 115: {
                // Id 115 leads to one of two login screens, chosen by whether GPS is on in the
                // settings.
                if (this.settings.gpsEnabled) {
                    screen = new LoginScreen(this.mainMenu);
                    break;
                }
                screen = new LoginScreen2(this.mainMenu);
                break;
            }
            case 116: {
                screen = new MainMenuScreen2(this.mainMenu, 116);
                break;
            }
            case 117: {
                screen = new InfoScreen(this.mainMenu, 117);
                break;
            }
            case 118: {
                screen = new NavigationConfirmScreen(this.mainMenu, 118);
                break;
            }
            case 119: {
                screen = new HelpScreen(this.mainMenu, 119);
                break;
            }
            case 120: {
                screen = new InfoScreen(this.mainMenu, 120);
                break;
            }
            case 121:
            case 122:
            case 1163:
                // loaded by name so the build works without the GPS screen
                try {
                    (screen = (NavigationState)Class.forName("com.welvemex.mymap4.screens.GpsScanScreenManager").newInstance()).setPriority(this.mainMenu, n);
                    break;
                }
                catch (Throwable t) {
                    screen = null;
                    break;
                }
            case 1021: {
                screen = new SearchAddressScreen(this.mainMenu, 1021);
                break;
            }
            case 1022:
            case 10222: {
                screen = new GpsSearchMenu(this.mainMenu, n);
                break;
            }
            case 1023: {
                screen = new RouteFromMapMenu(this.mainMenu, 1023);
                break;
            }
            case 1100:
            case 1101:
            case 1102:
            case 1103: {
                screen = new MapScreen2(this.mainMenu, n);
                break;
            }
            case 1121: {
                // Gets the id of the screen being left, not its own id.
                screen = new VoiceNavScreen(this.mainMenu, this.currentScreenId);
                break;
            }
            case 1122:
            case 1123:
            case 1124: {
                screen = new RouteSettingScreenManager(this.mainMenu, n);
                break;
            }
            case 1161:
            case 11611: {
                screen = new RegionalSettingsScreen(this.mainMenu, n);
                break;
            }
            case 1162: {
                screen = new MapSettingScreenManager(this.mainMenu, 1162);
                break;
            }
            case 1164: {
                screen = new SendSmsScreenManager(this.mainMenu, 1164);
                break;
            }
            case 1165: {
                screen = new GeneralConfigScreen(this.mainMenu, n);
                break;
            }
            case 1166: {
                screen = new GpsStatsScreen(this.mainMenu, 1166);
                break;
            }
            case 1167: {
                screen = new ConstellationScreen(this.mainMenu, 1167);
                break;
            }
            case 1168: {
                screen = new SatSignalsScreen(this.mainMenu, 1168);
                break;
            }
            case 10221:
            case 10223: {
                screen = new SearchPoiScreen(this.mainMenu, n);
                break;
            }
            // Unknown ids give null, and showScreen handles that by building the current screen
            // again.
            default: {
                screen = null;
                break;
            }
        }
        return screen;
    }

    private void repaintCanvas() {
        if (this.canvas != null) {
            ((Canvas)this.canvas).repaint();
        }
    }

    /**
     * Frees memory when 20% or less of the heap is free. For example, 150 KB free of 1000 KB is
     * 0.15, which starts a gc.
     */
    public final void onTimer() {
        double n;
        if ((n = (double)Runtime.getRuntime().freeMemory() / Runtime.getRuntime().totalMemory()) <= 0.2) {
            System.gc();
        }
        int lastKeyCode;
        int lastGameAction;
        // Reads and clears the waiting key under the canvas lock, so each key is handled only
        // once. A key read during a screen switch is cleared without being handled.
        synchronized (this.canvas) {
            lastKeyCode = this.canvas.lastKeyCode;
            lastGameAction = this.canvas.lastGameAction;
            this.canvas.clearIdleKey();
        }
        if (this.switchingScreen) {
            return;
        }
        // -1001 in both values means no key is pending
        if (lastKeyCode == -1001 && lastGameAction == -1001) {
            if (this.currentScreen.shouldUpdate()) {
                this.repaintCanvas();
            }
            return;
        }
        // A repaint happens when the key asks for one or when the screen wants an update.
        final boolean repaint = this.handleKey(lastKeyCode, lastGameAction);
        if (this.currentScreen.shouldUpdate() || repaint) {
            this.repaintCanvas();
        }
    }

    public final void setSize(final int n, final int n2) {
        if (this.mainMenu != null) {
            this.mainMenu.setItemPosition(n, n2);
        }
    }

    public static Canvas getCanvas() {
        return MainScreenManager.instance.canvas;
    }

    /**
     * Turns a menu action into a screen id: 300 gives 10 ("back"), 301 gives 101 and 302 gives
     * 117. Every other action gives 0, which means no switch.
     */
    public final int handleMenuAction(final int n) {
        switch (n) {
            case 300: {
                return 10;
            }
            case 301: {
                return 101;
            }
            case 302: {
                return 117;
            }
            case 303: {
                break;
            }
            // Calls exitApp on the MIDlet passed to initialize, which must be a MapMIDlet.
            case 305: {
                ((MapMIDlet)MainScreenManager.midlet).exitApp();
            }
            // falls through
            case 304: {
                // The exit dialog's Yes button carries action 305, the one that calls exitApp, and
                // its No button carries 0.
                this.mainMenu.showErrorMessage(LocaleStrings.getInstance().lookup("MsgConfirmExit"), (byte)2, new TreeNode(LocaleStrings.getInstance().lookup("BNo"), new Integer(0)), new TreeNode(LocaleStrings.getInstance().lookup("BYes"), new Integer(305)));
                break;
            }
            default: {
                return 0;
            }
        }
        return 0;
    }

    public final String toString() {
        return "MainScreenManager";
    }

    /**
     * Passes n to the screen as a command type with coordinates 0,0. The result is ignored, so
     * this never switches screens.
     */
    public final void sendKey(final int n) {
        this.currentScreen.handleCommand(n, 0, 0);
    }

    public final void refresh() {
        this.canvas.clearKey();
    }

    /**
     * True only for 1100 to 1103, the ids that createScreen builds as MapScreen2.
     */
    public static boolean isSpecialScreen(final int n) {
        boolean b = false;
        switch (n) {
            case 1100:
            case 1101:
            case 1102:
            case 1103: {
                b = true;
                break;
            }
        }
        return b;
    }
}
