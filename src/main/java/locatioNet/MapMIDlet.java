/*
 * Acts as the MIDlet entry point: the first startApp runs initialize once, which loads stored
 * data, creates the managers and the first screen, then starts the GPS, sound and location
 * services. Every screen change goes through switchScreen, which pushes (arg, mode) pairs on an
 * int stack so that mode 112 can return to the previous screen. The mode's high byte picks one of
 * six lazily built screens and its low 16 bits become that screen's state. The rest persists
 * settings, favorites, search history, a saved coordinate, search options and a dictionary in RMS
 * record stores. Records use one of two encodings: raw getBytes (appendRecord, updateRecord,
 * readRecord) or a 2-byte length plus modified UTF-8 (writeUTF, readUTF), and each record must be
 * read with the helper that matches how it was written.
 */
package locatioNet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class MapMIDlet extends MIDlet {

    /**
     * Set in the constructor; showLoading, hideLoading and the Display lookups in showDisplayable
     * and showScreen reach the running MIDlet through it.
     */
    protected static MapMIDlet instance;

    /**
     * Created only on the first initialize; recordLock is the monitor saveRecordAt holds around
     * each open, write and close.
     */
    public static Object stateLock;

    public static Object recordLock;

    protected int pendingCount = 0;

    public String language;

    public GpsManager gpsManager;

    public MapsHandler navigationManager;

    /**
     * Rebuilt with the shared dataModel on every initialize, unlike dataModel, gpsManager and
     * navigationManager, which are created only on the first run.
     */
    public NavProtocol mapView;

    Image mapaImage;

    Image couponImage;

    public String defaultStatus;

    public String defaultPassword;

    public String defaultId;

    public int maxValue;

    protected static Strings stringTable;

    protected String nation = null;

    protected String regionName = null;

    /**
     * Null until the first switchScreen; showMessage, dismissMessage and hideMessage dereference
     * it at once, so they may only run after a screen has been shown.
     */
    protected BaseScreen currentScreen = null;

    /**
     * The last mode given to switchScreen (after any back-navigation rewrite); dismissMessage
     * re-enters switchScreen with this and screenArg when BaseScreen.stayOpen is set.
     */
    protected int screenMode = 0;

    protected int screenArg = 0;

    protected DataModel dataModel;

    public boolean isReady;

    public long lastUpdateTime = 0;

    public GpsTracker bluetooth;

    public LocationTracker tracker;

    public SoundPlayer soundPlayer;

    public Image ledGreen = null;

    public Image ledRed = null;

    public Image ledGray = null;

    public Image ledBlue = null;

    public Image soundOn = null;

    public Image soundOff = null;

    public Image pendingImage = null;

    public boolean busy;

    public Object monitor;

    /**
     * Set by navigateTo; stopTracking pauses the tracker only while this is true and then clears
     * it, so repeated stops pause once.
     */
    public boolean locationRequested;

    /**
     * navigateTo sets this before its checks, so it is already true when an alert ends the attempt
     * early.
     */
    public boolean routing;

    /**
     * Set by pauseApp and cleared by startApp.
     */
    public boolean paused;

    Animator ticker = null;

    Display display;

    /**
     * False during the first initialize, which makes every appStarted guard in initialize run;
     * startApp sets it only after initialize returns.
     */
    public boolean appStarted = false;

    protected MainScreen2 mapScreen;

    private RouteScreen menuScreen;

    private ItemMenuScreen favoritesScreen;

    private MapScaleScreen searchScreen;

    private MainScreen settingsScreen;

    protected DeviceSearchScreen infoScreen;

    /**
     * True only while switchScreen is running.
     */
    public static boolean switching = false;

    /**
     * Back-navigation stack of int pairs: switchScreen pushes the arg and then the mode, so the
     * top is always the current mode and the entry below it its arg.
     */
    private int[] stack;

    private int stackSize;

    /**
     * Static, so it survives a re-initialize; pushStack doubles it whenever the stack grows, and
     * initStack sizes the new array from its current value.
     */
    static int stackCapacity = 10;

    public Image backgroundImage = null;

    /**
     * Slot array for history entries; slot k lives in RMS record k+2 of history_1, and record 1
     * holds historyOrder as one byte per entry.
     */
    protected ItemRecord[] historyEntries = null;

    /**
     * Maps a display position (0 = most recently used) to a slot index in historyEntries.
     */
    private int[] historyOrder;

    /**
     * Number of slots in use; loadHistory derives it from the record count minus the order record.
     */
    protected int historySize = 0;

    /**
     * Caps the number of strings defaultHistory returns and the count getHistoryCount reports.
     */
    int historyLimit = 10;

    private RecordStore historyStore;

    protected String defaultCoordinate = null;

    protected RecordStore coordinateStore;

    /**
     * Always 10 slots that map to records 1..10 of favorite_1; an empty slot is null in memory and
     * "0" or a single zero byte on disk.
     */
    protected ItemRecord[] favorites;

    protected RecordStore favoriteStore;

    protected int favoriteCount = 0;

    private RecordStore searchSettingsStore;

    private RecordStore settingsStore;

    public MapMIDlet() {
        // Opening with create set makes llp_settings_rms exist before loadSettings runs; the
        // returned count is discarded.
        countRecords("llp_settings_rms");
        instance = this;
        isReady = false;
    }

    /**
     * On a resume (appStarted true) only repaints the current screen and restamps the GPS times;
     * the first call runs initialize, which builds everything because appStarted is still false.
     */
    public final void startApp() throws MIDletStateChangeException {
        paused = false;
        if (appStarted) {
            if (currentScreen != null) {
            	((Canvas) currentScreen).repaint();
            }
            updateTimestamps();
            return;
        }
        initialize();
        appStarted = true;
    }

    final void updateTimestamps() {
        long now;
        // Both GpsFix timestamps receive the same current time.
        GpsFix.lastDataTime = GpsFix.lastFixTime = now = System.currentTimeMillis();
    }

    /**
     * Runs only on the first initialize. Record 1 of the BlueTooth store is read as raw bytes and
     * passed to GpsTracker, and is null when that store or record does not exist. The two start
     * calls come last, after every service object and the monitor exist.
     */
    final void initServices() {
        String saved = readRecord("BlueTooth", 1);
        bluetooth = new GpsTracker(saved);
        soundPlayer = new SoundPlayer();
        tracker = new LocationTracker();
        monitor = new Object();
        bluetooth.start();
        soundPlayer.startThread();
    }

    final void navigate(MapPoint origin, MapPoint destination) {
        navigateTo(origin, destination, false);
    }

    final void navigateSilently(MapPoint origin, MapPoint destination) {
        navigateTo(origin, destination, true);
    }

    /**
     * With skipDialogs true, the signal, connection and GPS checks are all bypassed and no
     * progress text is shown. The origin is handed to bluetooth.position instead of waiting for a
     * reading.
     */
    private void navigateTo(MapPoint origin, MapPoint destination, boolean skipDialogs) {
        // Mode 0 is set before any check, so an attempt that ends at an alert still leaves the
        // tracker in mode 0 with routing set.
        bluetooth.setMode(0);
        bluetooth.active = skipDialogs;
        mapView.resetState();
        routing = true;
        // The checks run in a fixed order (authLevel, connection, state) and the first one that
        // fails shows its alert and returns, so only one alert is ever shown per attempt.
        if (NavProtocol.authLevel != 2 && skipDialogs == false) {
            showNoSignalAlert();
            return;
        }
        if (bluetooth.connection == null && skipDialogs == false) {
            showNoConnectionAlert();
            return;
        }
        if (bluetooth.state == 0 && skipDialogs == false) {
            showGpsOffAlert();
            return;
        }
        if (!(bluetooth.state == 2 || skipDialogs)) {
            // Only when state is not 2: 6000 ms gives Animator.countdown 6000 / 333 = 18.
            showProgress(Strings.text[Strings.CONNECTING], 6000);
        }
        if (skipDialogs) {
            bluetooth.position = new MapPoint(origin);
        } else {
            // wait until the connection has delivered its first reading
            while (!bluetooth.readDone) {
                try {
                    Thread.sleep(500);
                } catch (Exception ex) {
                }
            }
        }
        pendingImage = null;
        // Fresh MapPoint objects are built from the arguments for the start and end points.
        mapView.startPoint = new MapPoint(origin);
        mapView.endPoint = new MapPoint(destination);
        bluetooth.setMode(3);
        locationRequested = true;
        mapView.sendCommand(83886085, 17, String.valueOf(1), "azimutFromGPS");
        // Mode 83886085 has high byte 83886080, so switchScreen selects favoritesScreen and passes
        // low-bit state 5.
        switchScreen(83886085, 0);
    }

    /**
     * Toggles mode 1. When not in mode 1 it runs the same authLevel, connection and state checks
     * as navigateTo before entering it; when in mode 1 it restores previousMode. peekStack(3)
     * reads the mode one pair below the top: with stack [0, 33555632, 0, 117440812, 0, m] it
     * returns 117440812, and the whole back stack is dropped.
     */
    protected final void toggleTracking() {
        if (peekStack(3) == 117440812) {
            clearStack();
        }
        if (bluetooth.mode != 1) {
            if (NavProtocol.authLevel != 2) {
                showNoSignalAlert();
                return;
            }
            if (bluetooth.connection == null) {
                showNoConnectionAlert();
                return;
            }
            if (bluetooth.state == 0) {
                showGpsOffAlert();
                return;
            }
            bluetooth.setMode(1);
            return;
        }
        bluetooth.setMode(bluetooth.previousMode);
    }

    /**
     * Each of these three alerts goes through showMessage with buttonAttr 2, which gives fill
     * 0xE0E795 and border 0x949962.
     */
    public final void showNoSignalAlert() {
        showMessage(Strings.text[Strings.GPS_OFF_TITLE], 14, Strings.text[Strings.MESSAGE_TEXT], 49, Strings.text[Strings.OK_BUTTON], 2, false);
    }

    public final void showNoConnectionAlert() {
        showMessage(Strings.text[Strings.NO_CONNECTION_TITLE], 14, Strings.text[Strings.MESSAGE_TEXT], 52, Strings.text[Strings.CLOSE_BUTTON], 2, false);
    }

    public final void showGpsOffAlert() {
        showMessage(Strings.text[Strings.NO_SIGNAL_TITLE], 0, "", 14, Strings.text[91], 2, false);
    }

    /**
     * Mode 4 is set before the screen check. The screen switch to 117440812 (group 117440512,
     * state 300) is skipped when the current screen already belongs to group 117440512 or
     * 67108864.
     */
    public final void stopTracking() {
        bluetooth.setMode(4);
        if (locationRequested) {
            tracker.pause();
            locationRequested = false;
        }
        if (currentScreen != null && currentScreen.focusFlags != 117440512 && currentScreen.focusFlags != 67108864) {
            switchScreen(117440812, 0);
        }
    }

    /**
     * Safe to call again: every step that must happen once sits behind an appStarted guard, while
     * the screens, the strings, the back stack, mapView, favorites, history and icons are rebuilt
     * each time.
     */
    final void initialize() {
        int errors = 0;
        // Nulling the screen fields makes switchScreen construct new screen objects on its next
        // call.
        mapScreen = null;
        menuScreen = null;
        favoritesScreen = null;
        searchScreen = null;
        settingsScreen = null;
        infoScreen = null;
        loadSettings();
        if (!appStarted) {
            BaseScreen.configureKeys();
            defaultStatus = "200";
            defaultPassword = "pw";
            defaultId = "-1";
            stateLock = new Object();
            recordLock = new Object();
            display = Display.getDisplay(this);
        }
        getAppProperty("MIDlet-Version");
        maxValue = 999;
        stringTable = new Strings();
        // Uses the static capacity, which may already have been doubled by an earlier run.
        initStack(stackCapacity);
        if (!appStarted) {
            dataModel = new DataModel();
            gpsManager = new GpsManager();
            navigationManager = new MapsHandler(dataModel);
        }
        mapView = new NavProtocol(dataModel);
        if (!appStarted) {
            if (!gpsManager.open()) {
                errors = 1;
            }
            gpsManager.start();
            if (ticker == null) {
                // 333 is also the divisor showProgress uses to turn milliseconds into
                // Animator.countdown.
                ticker = new Animator(1, 333, -1);
                ticker.start();
            }
        }
        // Favorites, history and icons are loaded before the first switchScreen; 33555632 is group
        // 33554432 (mapScreen) with state 1200.
        loadFavorites();
        loadHistory(false);
        loadIcons();
        switchScreen(33555632, 0);
        if (!appStarted) {
            if (!navigationManager.initialize()) {
                errors = 1;
            }
            loadSavedCoordinate();
            // errors is 1 if either gpsManager.open() or navigationManager.initialize() returned
            // false, and in that case closeApp(false) is called.
            if (errors != 0) {
                closeApp(false);
            }
            initServices();
        }
    }

    /**
     * Paired with hideLoading: the current screen is repainted before gpsManager.paused is set,
     * and hideLoading clears the flag before repainting.
     */
    protected final void showLoading() {
        if (instance.currentScreen != null) {
        	((Canvas) instance.currentScreen).repaint();
        }
        gpsManager.paused = true;
    }

    protected final void hideLoading() {
        gpsManager.paused = false;
        if (instance.currentScreen != null) {
        	((Canvas) instance.currentScreen).repaint();
        }
    }

    /**
     * The splash is assigned after showMessage because showMessage starts by clearing splashImage.
     */
    public final void showImageMessage(Image splash, String title, int titleAttr, String text, int textAttr, String button, int buttonAttr, boolean autoDismiss) {
        showMessage(title, titleAttr, text, textAttr, button, buttonAttr, autoDismiss);
        currentScreen.splashImage = splash;
    }

    /**
     * Integer division: 6000 ms gives a countdown of 18, and anything under 333 ms gives 0.
     */
    public static final void showProgress(String message, int durationMs) {
        BaseScreen.overlayLines = BaseScreen.wrapText(message, BaseScreen.screenWidth - 16, 4, Fonts.currentFont);
        Animator.countdown = durationMs / 333;
    }

    public static final void hideProgress() {
        BaseScreen.overlayLines = null;
    }

    /**
     * Precondition: currentScreen is non-null. buttonAttr picks the colours: 1 gives a red pair, 4
     * gives fill 0xFFE900 with border 0xFF000000, and 2, 3 and any other value give the green
     * pair. The arguments are crossed over: titleAttr goes to BaseScreen.spacing and the left
     * label (which shows text), while textAttr goes to margin and the right label (which shows
     * button). autoDismiss is stored in BaseScreen.stayOpen for dismissMessage.
     */
    public final void showMessage(String title, int titleAttr, String text, int textAttr, String button, int buttonAttr, boolean autoDismiss) {
        currentScreen.splashImage = null;
        currentScreen.popupLines = BaseScreen.wrapText(title, BaseScreen.screenWidth - 16, 4, Fonts.currentFont);
        switch (buttonAttr) {
            case 1:
                currentScreen.popupFillColor = 0xFFE5E6;
                currentScreen.popupBorderColor = 0xED1B23;
                break;
            case 2:
            case 3:
                currentScreen.popupFillColor = 0xE0E795;
                currentScreen.popupBorderColor = 0x949962;
                break;
            case 4:
                currentScreen.popupFillColor = 0xFFE900;
                currentScreen.popupBorderColor = 0xFF000000;
                break;
            default:
                currentScreen.popupFillColor = 0xE0E795;
                currentScreen.popupBorderColor = 0x949962;
                break;
        }
        BaseScreen.stayOpen = autoDismiss;
        BaseScreen.statusText = text;
        BaseScreen.hintText = button;
        BaseScreen.spacing = titleAttr;
        BaseScreen.margin = textAttr;
        currentScreen.setLeftLabel(text, titleAttr);
        currentScreen.setRightLabel(button, textAttr);
        currentScreen.setCenterLabel(Strings.text[190], 0);
        String dbg = "msg::" + currentScreen.focusFlags;
    }

    /**
     * Hides the popup but leaves the screen's state alone, unlike dismissMessage.
     */
    public final void hideMessage() {
        currentScreen.popupLines = null;
        if (currentScreen != null) {
        	((Canvas) currentScreen).repaint();
        }
    }

    /**
     * With stayOpen set, the saved screenMode and screenArg are re-entered through switchScreen,
     * which pushes that pair onto the back stack once more. Otherwise the screen's own
     * pendingAction and screenState are applied back through setState.
     */
    public final void dismissMessage() {
        currentScreen.popupLines = null;
        if (BaseScreen.stayOpen) {
            switchScreen(screenMode, screenArg);
            return;
        }
        currentScreen.setState(currentScreen.pendingAction, currentScreen.screenState);
        if (currentScreen != null) {
        	((Canvas) currentScreen).repaint();
        }
    }

    /**
     * Uses buttonAttr 1, so it is shown in the red colour pair; closeApp(true) shows it instead of
     * exiting.
     */
    public final void showInfoAlert() {
        showMessage(Strings.text[189], 13, Strings.text[93], 30, Strings.text[92], 1, false);
    }

    public final void pauseApp() {
        paused = true;
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        String msg = "destroyApp " + unconditional;
        shutdown();
    }

    /**
     * With confirm the app keeps running and shows showInfoAlert; without it the app shuts down at
     * once.
     */
    public final void closeApp(boolean confirm) {
        if (confirm) {
            showInfoAlert();
            if (currentScreen != null) {
            	((Canvas) currentScreen).repaint();
            }
        } else {
            shutdown();
        }
    }

    /**
     * Needs initServices to have run, because bluetooth and soundPlayer are created there;
     * notifyDestroyed comes last, after every worker has been told to stop.
     */
    public final void shutdown() {
        gpsManager.stop();
        ticker.halt();
        bluetooth.stop();
        soundPlayer.terminate();
        notifyDestroyed();
    }

    protected final void setGpsMode(int mode) {
        navigationManager.onLowMemory(mode);
    }

    /**
     * Mode layout: the high byte selects the screen group, the low 16 bits become the screen
     * state, and targetArg is the extra argument. Mode 112 means back. For example, with stack [0,
     * 33555632, 0, 83886085], a back pops the current pair and restores 33555632 with arg 0;
     * because that mode is in group 33554432 the stack is cleared, and the pair is pushed again,
     * leaving [0, 33555632].
     */
    protected final void switchScreen(int targetMode, int targetArg) {
        switching = true;
        if (targetMode == 112) {
            // 112 goes back: drop the current entry and restore the previous one
            popStack();
            popStack();
            screenMode = popStack();
            screenArg = popStack();
            // popStack returns -1 on an empty stack, so backing out past the first screen lands on
            // 33554545 (group 33554432, state 113).
            if (screenMode == -1) {
                screenArg = 0;
                screenMode = 33554545;
            } else if ((screenMode & 0xFF000000) == 33554432) {
                clearStack();
                screenArg = 0;
            } else if ((screenMode & 0xFF000000) == 67108864) {
                // For group 67108864 the stored low bits are replaced by
                // navigationManager.lineStyle.
                screenMode = 67108864 | navigationManager.lineStyle;
            }
        } else {
            screenArg = targetArg;
            screenMode = targetMode;
        }
        // The resulting pair is pushed on every call, back included, so the top of the stack
        // always describes the screen now shown.
        pushStack(screenArg);
        pushStack(screenMode);
        // the high byte of the mode selects the screen, the low 16 bits its state
        if (currentScreen == null || currentScreen.focusFlags != (screenMode & 0xFF000000)) {
            if (currentScreen != null) {
                currentScreen.clearMessage();
            }
            // A high byte that matches no case leaves currentScreen unchanged. Screens are built
            // on first use and then reused until initialize nulls them.
            switch (screenMode & 0xFF000000) {
                case 33554432:
                    if (mapScreen == null) {
                        mapScreen = new MainScreen2();
                    }
                    currentScreen = mapScreen;
                    break;
                case 50331648:
                    if (menuScreen == null) {
                        menuScreen = new RouteScreen();
                    }
                    currentScreen = menuScreen;
                    break;
                case 67108864:
                    if (searchScreen == null) {
                        searchScreen = new MapScaleScreen();
                    }
                    currentScreen = searchScreen;
                    break;
                case 83886080:
                    if (favoritesScreen == null) {
                        favoritesScreen = new ItemMenuScreen();
                    }
                    currentScreen = favoritesScreen;
                    break;
                case 100663296:
                    if (settingsScreen == null) {
                        settingsScreen = new MainScreen();
                    }
                    currentScreen = settingsScreen;
                    break;
                case 117440512:
                    if (infoScreen == null) {
                        infoScreen = new DeviceSearchScreen();
                    }
                    currentScreen = infoScreen;
                    break;
            }
        }

        String dbg = "SwitchScreen mode: " + (screenMode & 0xFFFF);
        if (currentScreen != null) {
            // These calls run even when the screen object did not change, so a same-group switch
            // still resets the state and repaints.
            currentScreen.onActivate();
            currentScreen.onPause();
            currentScreen.setState(screenMode & 0xFFFF, screenArg);
            display.setCurrent(currentScreen);
            ((Canvas) currentScreen).repaint();
        }
        switching = false;
    }

    /**
     * Neither method touches the back stack or currentScreen; showScreen repaints currentScreen,
     * not the screen it has just shown.
     */
    protected final void showDisplayable(Displayable screen) {
        Display.getDisplay(instance).setCurrent(screen);
    }

    protected final void showScreen(final BaseScreen screen) {
        Display.getDisplay(instance).setCurrent(screen);
        if (currentScreen != null) {
            ((Canvas) currentScreen).repaint();
        }
    }

    /**
     * The leading slash makes the name a path from the resource root. Any failure yields null, so
     * every image field filled this way may be null.
     */
    public final Image loadImage(String filename) {
        Image img = null;
        String path = "/" + filename;
        try {
            img = Image.createImage(path);
        } catch (Exception ex) {
            img = null;
        }
        return img;
    }

    final void initStack(int cap) {
        stack = new int[cap];
        stackSize = 0;
    }

    /**
     * Grows when the stack is one short of capacity: at capacity 10 with 9 entries, capacity
     * becomes 20 and the first 10 slots are copied into the new array before the push.
     */
    protected final void pushStack(int value) {
        if (stackSize == stackCapacity - 1) {
            stackCapacity *= 2;
            int[] backup = new int[stackCapacity];
            for (int i = 0; i < stackCapacity / 2; i++) {
                backup[i] = stack[i];
            }
            stack = null;
            stack = new int[stackCapacity];
            stack = backup;
        }
        stack[stackSize++] = value;
    }

    /**
     * Offset 1 is the top entry. When offset is larger than the current size the result is -1.
     */
    protected final int peekStack(int offset) {
        if (stackSize - offset >= 0) {
            return stack[stackSize - offset];
        }
        return -1;
    }

    /**
     * Returns -1 on an empty stack; switchScreen relies on that value to fall back to its default
     * mode.
     */
    private int popStack() {
        if (stackSize > 0) {
            return stack[--stackSize];
        }
        return -1;
    }

    /**
     * Only the size is reset; the old values remain in the array until they are overwritten.
     */
    public final void clearStack() {
        stackSize = 0;
    }

    public final void loadIcons() {
        ledGreen = loadImage("ledgreen.png");
        ledGray = loadImage("ledgray.png");
        ledRed = loadImage("ledred.png");
        ledBlue = loadImage("ledsimulation.png");
        soundOff = loadImage("sound_off.png");
        soundOn = loadImage("sound_on.png");
        mapaImage = loadImage("mapa.png");
        couponImage = loadImage("d-cupon.png");
        // The background is loaded only once; the icons are reloaded on each call.
        if (backgroundImage == null) {
            loadBackground();
        }
    }

    public final void loadBackground() {
        backgroundImage = loadImage(new String("menuback.png"));
        if (backgroundImage == null) {
            backgroundImage = loadImage(new String("searchback.png"));
        }
    }

    /**
     * Stores the string as raw bytes in record 1 of a per-type store; a mapType outside 0..3
     * writes nothing.
     */
    protected static final void saveMapSetting(int mapType, String login) {
        switch (mapType) {
            case 0:
                updateRecord("VECTOR_MPP", login, 1);
                break;
            case 1:
                updateRecord("RASTER_MPP", login, 1);
                break;
            case 2:
                updateRecord("AERIAL_MPP", login, 1);
                break;
            case 3:
                updateRecord("HYBRID_MPP", login, 1);
                break;
        }
    }

    /**
     * Reads back what saveMapSetting stored. It gives -1 for a mapType outside 0..3 and for a
     * missing or non-numeric record, since both exceptions are swallowed.
     */
    protected static final int loadMapType(int mapType) {
        int type = -1;
        try {
            switch (mapType) {
                case 0:
                    type = Integer.parseInt(readRecord("VECTOR_MPP", 1));
                    break;
                case 1:
                    type = Integer.parseInt(readRecord("RASTER_MPP", 1));
                    break;
                case 2:
                    type = Integer.parseInt(readRecord("AERIAL_MPP", 1));
                    break;
                case 3:
                    type = Integer.parseInt(readRecord("HYBRID_MPP", 1));
                    break;
            }
        } catch (NumberFormatException e) {
        } catch (NullPointerException e) {
        }
        return type;
    }

    /**
     * Raw-byte append that returns the new record id, or -1 on any failure.
     */
    public static final int appendRecord(String storeName, String data) {
        try {
        	RecordStore store = RecordStore.openRecordStore(storeName, true);
            int id = store.addRecord(data.getBytes(), 0, data.length());
            store.closeRecordStore();
            return id;
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Overwrites the record at index, and if that id does not exist it appends instead, so the
     * data may land at a different id. For example, on an empty store index 1 fails in setRecord
     * and addRecord creates record 1. Returns true on either path.
     */
    public static final boolean updateRecord(String storeName, String data, int index) {boolean succeed = false;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            store.setRecord(index, data.getBytes(), 0, data.length());
            store.closeRecordStore();
            store = null;
            succeed = true;
        } catch (InvalidRecordIDException e) {
            try {
                store.addRecord(data.getBytes(), 0, data.length());
                store.closeRecordStore();
                succeed = true;
            } catch (Exception ex) {
                succeed = false;
            }
        } catch (Exception ex) {
            succeed = false;
        }
        return succeed;
    }

    /**
     * Opens without create, so a missing store gives null and is not created. The bytes are
     * decoded with the platform default charset, matching the plain getBytes used by the writers.
     */
    public static final String readRecord(String storeName, int index) {String result = null;
    byte[] data = null;
    try {
    	RecordStore store = RecordStore.openRecordStore(storeName, false);
        data = store.getRecord(index);
        store.closeRecordStore();
    } catch (Exception ex) {
        return null;
    }
        result = new String(data);
    return result;
}

    /**
     * The open, write and close run under recordLock. A position of 0 or below appends, following
     * writeUTF's rule.
     */
    public final boolean saveRecordAt(String storeName, int position, String data) {
        try {
            synchronized (recordLock) {
                RecordStore store = RecordStore.openRecordStore(storeName, true);
                writeUTF(store, position, data);
                store.closeRecordStore();
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * position is never read: record 1 is overwritten when the store has any record, and otherwise
     * the data is appended.
     */
    public static final boolean saveRecordOrAppend(String storeName, int position, String data) {
        try {
        	RecordStore store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() > 0) {
                writeUTF(store, 1, data);
            } else {
                writeUTF(store, -1, data);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Opens with create set, so reading from a missing store creates it empty and returns null.
     */
    protected static final String readRecordText(String storeName, int row) {
        try {
        	RecordStore store = RecordStore.openRecordStore(storeName, true);
            String data = readUTF(store, row);
            store.closeRecordStore();
            return data;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Reads a record written by writeUTF, which holds a 2-byte length and then modified UTF-8.
     * The buffer is 4096 bytes, so a larger record, a missing id or a decoding error all give
     * null.
     */
    private static String readUTF(RecordStore store, int row) {
        String data = null;
        try {
            byte[] buf = new byte[4096];
            ByteArrayInputStream bais = new ByteArrayInputStream(buf);
            DataInputStream stream = new DataInputStream(bais);
            store.getRecord(row, buf, 0);
            bais.reset();
            bais.close();
            stream.close();
            data = stream.readUTF();
        } catch (Exception ex) {
            data = null;
        }
        return data;
    }

    /**
     * Only the low 8 bits of value are stored; 300, for example, is saved as 44.
     */
    private synchronized boolean writeByte(RecordStore store, int recordId, int value) {boolean result = false;
        try {
            byte[] buf = { (byte) value };
            store.setRecord(recordId, buf, 0, buf.length);
            result = true;
        } catch (Exception ex) {
            result = false;
        }
        return result;
    }

    /**
     * The record holds a 2-byte length followed by modified UTF-8, the format readUTF expects. A
     * row above 0 is overwritten and any other row appends. The method is static synchronized, so
     * all writes through it lock on the class.
     */
    protected static final synchronized boolean writeUTF(RecordStore store, int row, String data) {boolean result = false;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(data);
            dos.flush();
            byte[] buf = baos.toByteArray();
            if (row > 0) {
                store.setRecord(row, buf, 0, buf.length);
            } else {
                store.addRecord(buf, 0, buf.length);
            }
            baos.reset();
            baos.close();
            dos.close();
            result = true;
        } catch (Exception ex) {
            result = false;
        }
        return result;
    }

    /**
     * index is a display position, not a slot; the slot comes from historyOrder.
     */
    protected final ItemRecord getHistoryEntry(int index) {
        ItemRecord record = new ItemRecord(historyEntries[historyOrder[index]]);
        return record;
    }

    /**
     * reset deletes the store first. A brand-new store gets an order record of one byte -1 and the
     * method returns with historySize 0. Otherwise order bytes are read as signed values; slot
     * indices 0..125 fit in a signed byte, and the byte -1 becomes int -1 (0xFFFFFFFF), the marker
     * for an order that has never been written. If any entry is missing or empty before
     * historySize entries are loaded, the whole store is deleted and rebuilt empty through
     * loadHistory(true).
     */
    protected final void loadHistory(boolean reset) {
        int k = 0;
        historySize = 0;
        historyOrder = new int[126];
        historyEntries = new ItemRecord[126];
        try {
            if (reset) {
                RecordStore.deleteRecordStore("history_1");
            }
            historyStore = RecordStore.openRecordStore("history_1", true);
            // record 1 holds the display order, entries start at record 2
            if (historyStore.getNumRecords() == 0) {
                historyStore.addRecord(new byte[] { -1 }, 0, 1);
                historyStore.closeRecordStore();
                return;
            }
            historySize = historyStore.getNumRecords() - 1;
            byte[] orderData = historyStore.getRecord(1);
            for (int i = 0; i < orderData.length; i++) {
                historyOrder[i] = orderData[i];
            }
            if (historyOrder[0] != 0xFFFFFFFF) {
                String data = null;
                int end = Math.min(historySize, historyEntries.length);
                for (k = 0; k < end; k++) {
                    if ((data = readUTF(historyStore, k + 2)) == null || (data != null && data.length() <= 0)) {
                        break;
                    }
                    historyEntries[k] = new ItemRecord(data);
                }
                historyStore.closeRecordStore();
                if (k < historySize) {
                    loadHistory(true);
                } else {
                    return;
                }
            }
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * With a query, an entry matches when any of its fields1 values equals the query, and matches
     * keep display order; without a query every entry matches and fields1 is not read. For each
     * match the non-empty fields2 values are collected, skipping any value that starts or ends
     * with an earlier result. The array length is min(count, matches × fields2.length): 3 matches,
     * 2 fields and count 4 give 4 slots, and unfilled slots are null. No match gives {""}.
     */
    protected final String[] findHistory(int[] fields1, String query, int[] fields2, int count) {
        int matchIndex = 0;
        int[] matches = new int[historySize];
        String[] results = null;
        ItemRecord record = null;
        int matchCount = 0;
        int limit = 0;
        if (query != null && query.length() > 0) {
            for (int i = 0; i < historySize; i++) {
                int index = historyOrder[i];
                record = historyEntries[index];
                if (record != null) {
                    for (matchIndex = 0; matchIndex < fields1.length; matchIndex++) {
                        if (record.getValue(fields1[matchIndex]).equals(query)) {
                            break;
                        }
                    }
                    if (matchIndex < fields1.length) {
                        matches[limit] = index;
                        limit++;
                    }
                }
            }
        } else {
            for (int i = 0; i < historySize; i++) {
                matches[i] = historyOrder[i];
            }
            limit = historySize;
        }
        if (limit < 1) {
            results = new String[] {
                ""
            };
            return results;
        }
        matchCount = Math.min(count, limit * fields2.length);
        results = new String[matchCount];
        String data;
        matchIndex = 0;
        data = null;
        int f = 0;
        OuterLoop: for (int i = 0; i < limit; i++) {
            for (int j = 0; j < fields2.length; j++) {
                results[matchIndex] = null;
                if (historyEntries[matches[i]].hasAttribute(fields2[j])) {
                    data = historyEntries[matches[i]].getValue(fields2[j]);
                } else {
                    continue;
                }
                if (data.length() == 0) {
                    continue;
                }
                // skip values that overlap an earlier result
                for (f = matchIndex - 1; f >= 0; f--) {
                    if (data.startsWith(results[f]) || data.endsWith(results[f])) {
                        break;
                    }
                }
                if (f > -1) {
                    continue;
                }
                results[matchIndex] = data;
                matchIndex++;
                if (matchIndex < matchCount) {
                    continue;
                }
                break OuterLoop;
            }
        }
        for (int i = matchIndex; i < matchCount; i++) {
            results[i] = null;
        }
        return results;
    }

    /**
     * Gives the same prefix/suffix deduplication as findHistory over field 102 of every entry, in
     * display order. The result always has historyLimit slots with a null tail, or is {""} when
     * the history is empty.
     */
    protected final String[] defaultHistory() {
        String[] results = null;
        int dataIndex = 0;
        String data = null;
        results = new String[historyLimit];
        if (historySize < 1) {
            results = new String[] {
                ""
            };
            return results;
        }
        dataIndex = 0;
        data = null;
        int ff = 0;
        for (int j = 0; j < historySize && dataIndex < historyLimit; j++) {
            results[dataIndex] = null;
            data = historyEntries[historyOrder[j]].getValue(102);
            if (data.length() != 0) {
                for (ff = dataIndex - 1; ff >= 0; ff--) {
                    if (data.startsWith(results[ff]) || data.endsWith(results[ff])) {
                        break;
                    }
                }
                if (ff <= -1) {
                    results[dataIndex] = data;
                    dataIndex++;
                }
            }
        }
        for (int g = dataIndex; g < historyLimit; g++) {
            results[g] = null;
        }
        return results;
    }

    /**
     * query is null, so findHistory never reads the null fields1 array and every entry is a match.
     */
    protected final String[] searchHistory(int fieldId, int maxResults) {
        int[] fields = null;
        fields = new int[1];
        fields[0] = fieldId;
        return findHistory(null, null, fields, maxResults);
    }

    protected final int getHistoryCount() {
        return Math.min(historySize, historyLimit);
    }

    /**
     * newIndex above historySize (addToHistory passes 126), while there is room, fills the next
     * slot and appends it as a new record. Any other non-negative index overwrites slot newIndex
     * at record newIndex+2, and -1 writes no entry. The order record is then rewritten with
     * historySize bytes. An empty store (loadHistory not yet run) returns at once.
     */
    private void saveHistory(ItemRecord record, int newIndex) {
        try {
            historyStore = RecordStore.openRecordStore("history_1", true);
            if (historyStore.getNumRecords() == 0) {
                return;
            }
            byte[] buf = null;
            if (newIndex > -1) {
                if (newIndex > historySize && historySize < 126) {
                    historyEntries[historySize] = record;
                    historySize++;
                    writeUTF(historyStore, -1, record.toString());
                } else {
                    historyEntries[newIndex] = record;
                    writeUTF(historyStore, newIndex + 2, record.toString());
                }
            }
            buf = new byte[historySize];
            for (int i = 0; i < buf.length; i++) {
                buf[i] = (byte) historyOrder[i];
            }
            historyStore.setRecord(1, buf, 0, buf.length);
            historyStore.closeRecordStore();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps most-recently-used order. A record already present (sameAs) moves to the front and
     * only the order is saved: order [2,0,1] with a match at position 2 becomes [1,2,0]. A new
     * record takes slot historySize at the front and is appended. When all 126 slots are full, the
     * slot at the last position (the least recently used) is reused and overwritten.
     */
    protected final synchronized void addToHistory(ItemRecord record) {
        if (historySize == 0) {
            historyOrder[0] = 0;
            saveHistory(record, 126);
            return;
        }
        int i = 0;
        int recordIndex = historyOrder[0];
        while (i < historySize) {
            recordIndex = historyOrder[i];
            if (historyEntries[recordIndex].sameAs(record)) {
                break;
            }
            i++;
        }
        if (i >= historySize) {
            if (historySize == 126) {
                // history full: reuse the slot of the oldest entry
                recordIndex = historyOrder[historySize - 1];
                for (int j = historySize - 1; j > 0; j--) {
                    historyOrder[j] = historyOrder[j - 1];
                }
                historyOrder[0] = recordIndex;
                saveHistory(record, recordIndex);
                return;
            }
            // The shift runs before historySize grows, over all historySize entries. saveHistory
            // then writes historySize + 1 order bytes after the increment.
            for (int j = historySize; j > 0; j--) {
                historyOrder[j] = historyOrder[j - 1];
            }
            historyOrder[0] = historySize;
            saveHistory(record, 126);
            return;
        }
        for (int j = i; j > 0; j--) {
            historyOrder[j] = historyOrder[j - 1];
        }
        historyOrder[0] = recordIndex;
        saveHistory(record, -1);
    }

    /**
     * Record 1 of default_coordinate is read as UTF. Any exception is swallowed, and the center is
     * then built from whatever defaultCoordinate holds, or set to null.
     */
    protected final void loadSavedCoordinate() {
        navigationManager.center = null;
        try {
            coordinateStore = RecordStore.openRecordStore("default_coordinate", true);
            if (coordinateStore.getNumRecords() > 0) {
                defaultCoordinate = readUTF(coordinateStore, 1);
            } else {
                defaultCoordinate = null;
            }
            coordinateStore.closeRecordStore();
        } catch (RecordStoreFullException e) {
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
        } catch (Exception ex) {
        }
        if (defaultCoordinate != null) {
            navigationManager.center = new MapPoint(defaultCoordinate.toString());
            return;
        }
        navigationManager.center = null;
    }

    /**
     * The store must hold exactly 10 records; otherwise it is rebuilt, all in-memory favorites are
     * cleared, and the requested change is dropped. An index outside 0..9 is ignored. A null
     * record removes the slot and shifts later entries left: [A,B,C,null,…] with index 0 becomes
     * [B,C,null,…]. After a removal all ten records are rewritten, with "0" for each empty slot.
     */
    protected final void updateFavorite(ItemRecord record, int index) {
        try {
            favoriteStore = RecordStore.openRecordStore("favorite_1", true);
            if (favoriteStore.getNumRecords() != 10) {
                resetFavoriteStore();
                return;
            }
            if (index > -1 && index < 10) {
                if (record == null) {
                    // remove the entry and close the gap
                    favorites[index] = null;
                    int k = index;
                    for (k = index; k < 9; k++) {
                        favorites[k] = favorites[k + 1];
                        if (favorites[k + 1] == null) {
                            break;
                        }
                    }
                    if (favorites[k] != null) {
                        favorites[k] = null;
                    }
                    for (int j = 0; j < 10; j++) {
                        if (favorites[j] != null) {
                            saveRecordAt("favorite_1", j + 1, favorites[j].toString());
                        } else {
                            saveRecordAt("favorite_1", j + 1, "0");
                        }
                    }
                } else {
                    writeUTF(favoriteStore, index + 1, record.toString());
                    favorites[index] = record;
                }
            }
            favoriteStore.closeRecordStore();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts the slots that hold a favorite.
     */
    protected final int countFavorites() {
        int nullCount = 0;
        for (int i = 0; i < 10; i++) {
            if (favorites[i] != null) {
                nullCount++;
            }
        }
        return nullCount;
    }

    protected final boolean isFavorite(ItemRecord record) {
        for (int i = 0; i < 10; i++) {
            if (favorites[i] != null && favorites[i].sameAs(record)) {
                return true;
            }
        }
        return false;
    }

    protected final boolean canAddFavorite() {
        if (countFavorites() == 10) {
            return false;
        }
        return true;
    }

    /**
     * Returns false when all 10 slots are used or sameAs finds a duplicate; otherwise fills the
     * lowest empty slot and writes it to record slot+1.
     */
    protected final boolean addFavorite(ItemRecord record) {
        if (countFavorites() == 10) {
            return false;
        }
        if (isFavorite(record)) {
            return false;
        }
        for (int i = 0; i < 10; i++) {
            if (favorites[i] == null) {
                favorites[i] = record;
                saveRecordAt("favorite_1", i + 1, record.toString());
                return true;
            }
        }
        return false;
    }

    /**
     * Turns a position in the compacted list into a slot index: slots [A, null, B] with position 1
     * give 2. position must be below countFavorites(), or the scan runs past slot 9.
     */
    private int findFavoriteIndex(int position) {
        int itemCount = 0;
        int ptr = -1;
        while (itemCount <= position) {
            ptr++;
            if (favorites[ptr] != null) {
                itemCount++;
            }
        }
        return ptr;
    }

    protected final void removeFavorite(int position) {
        updateFavorite(null, findFavoriteIndex(position));
    }

    /**
     * The same 10-record check as updateFavorite; a store with the wrong count is rebuilt instead
     * of cleared record by record.
     */
    protected final void clearFavorites() {
        try {
            favoriteStore = RecordStore.openRecordStore("favorite_1", true);
            if (favoriteStore.getNumRecords() != 10) {
                resetFavoriteStore();
                return;
            }
            for (int i = 0; i < 10; i++) {
                favorites[i] = null;
            }
            for (int i = 0; i < 10; i++) {
                saveRecordAt("favorite_1", i + 1, "0");
            }
            favoriteStore.closeRecordStore();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    protected final String[] getFavoriteNames() {
        return getFavoriteField(107);
    }

    /**
     * If the store does not hold 10 records it is deleted and refilled with ten 1-byte zero
     * records (ids 1..10). Such a record reads back through readUTF as "", which readFavorite
     * treats as empty. The in-memory slots are cleared in every case that reaches the end of the
     * try block.
     */
    private void resetFavoriteStore() {
        try {
            favoriteStore = RecordStore.openRecordStore("favorite_1", true);
            favoriteCount = favoriteStore.getNumRecords();
            if (favoriteCount != 10) {
                favoriteStore.closeRecordStore();
                RecordStore.deleteRecordStore("favorite_1");
                favoriteStore = RecordStore.openRecordStore("favorite_1", true);
                favorites = new ItemRecord[10];
                for (int i = 0; i < 10; i++) {
                    favoriteStore.addRecord(new byte[1], 0, 1);
                    favorites[i] = null;
                }
                favoriteCount = favoriteStore.getNumRecords();
                favoriteStore.closeRecordStore();
            }
            if (favorites == null || favorites.length != 10) {
                favorites = new ItemRecord[10];
            } else {
                for (int i = 0; i < 10; i++) {
                    favorites[i] = null;
                }
            }
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Values appear in slot order with the empty slots left out, so the array index matches the
     * positions findFavoriteIndex expects.
     */
    protected final String[] getFavoriteField(int fieldId) {
        String[] results = null;
        int resultIndex = 0;
        results = new String[countFavorites()];
        resultIndex = 0;
        for (int i = 0; i < 10; i++) {
            if (favorites[i] != null) {
                results[resultIndex++] = favorites[i].getValue(fieldId);
            }
        }
        return results;
    }

    final void loadFavorites() {
        favorites = new ItemRecord[10];
        try {
            favoriteStore = RecordStore.openRecordStore("favorite_1", true);
            favoriteCount = favoriteStore.getNumRecords();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        // A store that does not hold exactly 10 records is closed and rebuilt, leaving every
        // favorite empty.
        if (favoriteCount != 10) {
            try {
                favoriteStore.closeRecordStore();
            } catch (RecordStoreNotOpenException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
            resetFavoriteStore();
            return;
        }
        for (int i = 0; i < 10; i++) {
            favorites[i] = readFavorite(favoriteStore, i);
        }
        try {
            favoriteStore.closeRecordStore();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Data of length 1 or less is empty, which covers the "0" written for cleared slots and the ""
     * read from a zero-byte placeholder record.
     */
    private ItemRecord readFavorite(RecordStore store, int index) {
        ItemRecord record = null;
        String data = readUTF(store, index + 1);
        if (data != null && data.length() > 1) {
            record = new ItemRecord(data);
        } else {
            record = null;
        }
        return record;
    }

    /**
     * index is a slot number, not a compacted position; null is returned only when index is above
     * 10.
     */
    public final ItemRecord getFavoriteAt(int index) {
        int i = 0;
        int a = 0;
        for (; i < index; i++) {
            if (a >= 10) {
                break;
            }
            a++;
        }
        if (i < index) {
            return null;
        }
        return new ItemRecord(favorites[index]);
    }

    /**
     * Expects exactly 5 one-byte records with ids 1..5 and returns the first byte of record index.
     * A store with any other count is reset to five zero bytes and 0 is returned.
     */
    protected final byte readSearchSetting(int index) {
        byte value = (byte) 0;
        try {
            searchSettingsStore = RecordStore.openRecordStore("search_settings_rms", true);
            if (searchSettingsStore.getNumRecords() == 5) {
                value = searchSettingsStore.getRecord(index)[0];
                return value;
            }
            searchSettingsStore.closeRecordStore();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        resetSearchSettings();
        value = (byte) 0;
        return value;
    }

    /**
     * The delete comes first, so the store is always rebuilt with exactly five records.
     */
    private void resetSearchSettings() {
        try {
            RecordStore.deleteRecordStore("search_settings_rms");
            searchSettingsStore = RecordStore.openRecordStore("search_settings_rms", true);
            byte[] data = {
                0
            };
            for (int i = 1; i <= 5; i++) {
                searchSettingsStore.addRecord(data, 0, 1);
            }
            searchSettingsStore.closeRecordStore();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * The value is stored as one byte through writeByte. If the store does not hold 5 records it
     * is reset and the value is not written.
     */
    protected final void writeSearchSetting(int index, int optionCount) {
        try {
            searchSettingsStore = RecordStore.openRecordStore("search_settings_rms", true);
            if (searchSettingsStore.getNumRecords() == 5) {
                writeByte(searchSettingsStore, index, optionCount);
                searchSettingsStore.closeRecordStore();
                return;
            }
            searchSettingsStore.closeRecordStore();
            resetSearchSettings();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opening with create first makes deleteRecordStore find a store even when none existed.
     */
    protected final void deleteStore(String key) {
        try {
            RecordStore.openRecordStore(key, true).closeRecordStore();
            RecordStore.deleteRecordStore(key);
        } catch (RecordStoreFullException e) {
            System.out.println(key);
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            System.out.println(key);
            e.printStackTrace();
        } catch (RecordStoreException e) {
            System.out.println(key);
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when the open fails; like other create-mode opens, it creates an empty store when
     * none exists.
     */
    protected final int countRecords(String storeName) {
        int count = 0;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            count = store.getNumRecords();
            store.closeRecordStore();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Scans slots rather than display order and matches fields[0] or fields[2]. It returns a slot
     * index, usable with historyEntries but not with getHistoryEntry, or -1.
     */
    protected final int findHistoryIndex(String query) {
        for (int i = 0; i < historyEntries.length; i++) {
            if (historyEntries[i] != null) {
                if (historyEntries[i].fields[0].equals(query) || historyEntries[i].fields[2].equals(query)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Layout of UTF records: 1 is read and discarded, 2 gives nation and regionName, 3 gives
     * language, and 4 is "LTR" for left-to-right, with any other text meaning right-to-left. An
     * empty store falls back to the LN_DFLT_COUTRY and LN_DFLT_STATE application properties, with
     * fixed values when either is absent. The handle is kept in settingsStore for saveSettings to
     * close.
     */
    protected final void loadSettings() {
        String data = null;
        try {
            settingsStore = RecordStore.openRecordStore("llp_settings_rms", true);
            if (settingsStore.getNumRecords() > 0) {
                readUTF(settingsStore, 1);
                data = readUTF(settingsStore, 2);
                nation = data;
                regionName = nation;
                language = readUTF(settingsStore, 3);
                if (readUTF(settingsStore, 4).equals("LTR")) {
                    BaseScreen.rightToLeft = false;
                    BaseScreen.loaded = false;
                } else {
                    BaseScreen.rightToLeft = true;
                    BaseScreen.loaded = true;
                }
            } else {
                nation = getAppProperty("LN_DFLT_COUTRY");
                if (nation == null) {
                    nation = "Israel";
                }
                regionName = getAppProperty("LN_DFLT_STATE");
                if (regionName == null) {
                    regionName = "Israel";
                }
                language = "hebrew";
                if (readUTF(settingsStore, 4).equals("LTR")) {
                    BaseScreen.rightToLeft = false;
                    BaseScreen.loaded = false;
                } else {
                    BaseScreen.rightToLeft = true;
                    BaseScreen.loaded = true;
                }
            }
            settingsStore.closeRecordStore();
        } catch (RecordStoreFullException e) {
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
        } catch (Exception ex) {
        }
    }

    /**
     * The open handle from loadSettings is closed before deleteStore, since a store cannot be
     * deleted while open. Both branches append the four values in the same order, so after a
     * delete they get ids 1 to 4.
     */
    protected final void saveSettings(String loginName, String countryValue, String stateValue, String languageValue) {
        if (countRecords("llp_settings_rms") > 0) {
            try {
                settingsStore.closeRecordStore();
            } catch (RecordStoreNotOpenException e) {
            } catch (RecordStoreException e) {
            }
            deleteStore("llp_settings_rms");
            saveRecordAt("llp_settings_rms", -1, loginName);
            saveRecordAt("llp_settings_rms", -1, countryValue);
            saveRecordAt("llp_settings_rms", -1, stateValue);
            saveRecordAt("llp_settings_rms", -1, languageValue);
        } else {
            saveRecordAt("llp_settings_rms", -1, loginName);
            saveRecordAt("llp_settings_rms", -1, countryValue);
            saveRecordAt("llp_settings_rms", -1, stateValue);
            saveRecordAt("llp_settings_rms", -1, languageValue);
        }
    }

    /**
     * Opens without create, so a missing store gives null. Record 1 holds the word count as text
     * and records 2 onward hold chunks; saveDictionary ends every word with '^', and the loop
     * skips the last element splitText returns for each chunk. A store with only the count record
     * also gives null.
     */
    protected static final String[] loadDictionary() {
        int count;
        int pos = -1;
        String[] words = null;
        RecordStore store = null;
        try {
        	store = RecordStore.openRecordStore("DICTIONARY_RMS", false);
            // record 1 holds the word count, the rest hold '^'-separated words
            if ((count = store.getNumRecords()) > 1) {
                words = new String[Integer.parseInt(readUTF(store, 1))];
                for (int i = 2; i <= count; i++) {
                    String[] results = BaseScreen.splitText(readUTF(store, i), '^');
                    for (int z = 0; z < results.length - 1; z++) {
                        words[++pos] = results[z];
                    }
                }
            }
            store.closeRecordStore();
        } catch (RecordStoreFullException e) {
            words = null;
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            words = null;
        } catch (RecordStoreException e) {
            words = null;
            e.printStackTrace();
        }
        return words;
    }

    /**
     * A chunk is flushed before a word that would push it past 128 characters: a 120-character
     * buffer and a 10-character word give 130, so the buffer is written first and the word starts
     * a new chunk. baos.reset() after every record keeps each toByteArray to a single UTF string,
     * which readUTF can read within its 4096-byte buffer.
     */
    protected final void saveDictionary(String[] source) {
        RecordStore store = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        byte[] data = null;
        StringBuffer buf = new StringBuffer();
        try {
            RecordStore.deleteRecordStore("DICTIONARY_RMS");
        } catch (RecordStoreException e1) {
        }
        try {
            store = RecordStore.openRecordStore("DICTIONARY_RMS", true);
            dos.writeUTF("" + source.length);
            dos.flush();
            data = baos.toByteArray();
            store.addRecord(data, 0, data.length);
            baos.reset();
            buf.setLength(0);
            for (int i = 1; i <= source.length; i++) {
                if (buf.length() + source[i - 1].length() > 128) {
                    dos.writeUTF(buf.toString());
                    dos.flush();
                    data = baos.toByteArray();
                    store.addRecord(data, 0, data.length);
                    baos.reset();
                    buf.setLength(0);
                }
                buf.append(source[i - 1]);
                buf.append("^");
            }
            if (buf.length() > 0) {
                dos.writeUTF(buf.toString());
                dos.flush();
                data = baos.toByteArray();
                store.addRecord(data, 0, data.length);
                baos.reset();
            }
            store.closeRecordStore();
            baos.close();
            dos.close();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The app closes only when platformRequest returns normally; a ConnectionNotFoundException
     * leaves it running.
     */
    protected final void openPlatformUrl(String url) {
        try {
            platformRequest(url);
            closeApp(false);
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike openPlatformUrl, this leaves the app running after the request.
     */
    final void callPhone(String phoneNumber) {
        try {
            platformRequest("tel:" + phoneNumber);
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps a leading '+' and every digit: "+12 (34) 5-6" becomes "+123456". Null or empty input
     * gives "".
     */
    public static final String stripPhoneNumber(String phoneNumber) {
        if (phoneNumber == null || phoneNumber.length() == 0) {
            return "";
        }
        int length = phoneNumber.length();
        StringBuffer sb = new StringBuffer();
        if (phoneNumber.charAt(0) == '+') {
            sb.append(phoneNumber.charAt(0));
        }
        for (int i = 0; i < length; i++) {
            if (Character.isDigit(phoneNumber.charAt(i))) {
                sb.append(phoneNumber.charAt(i));
            }
        }
        return sb.toString();
    }

    /**
     * Round-robin over mapView.pendingLines: the slot advances modulo the list size even when the
     * element is rejected, so each call moves on. With size 3 and lastSlot 2 it reads element 2
     * and sets lastSlot to 0. A null element or one under 2 characters after trim gives null.
     */
    final String nextQuery() {
        int len;
        if ((len = mapView.pendingLines.size()) > 0) {
            Object line = mapView.pendingLines.elementAt(mapView.lastSlot);
            mapView.lastSlot = (mapView.lastSlot + 1) % len;
            if (line == null) {
                return null;
            }
            String str = ((String) line).trim();
            if (str.length() < 2)
            {
                return null;
            }
            else return str;
        }
        return null;
    }

    /**
     * Each call starts a separate thread with its own DataDownloader.
     */
    public final void startWorker() {
    	DataDownloader task = new DataDownloader();
        new Thread(task).start();
    }

    final void sendRouteRequest() {
        // Requires currentScreen to be set, since showMessage writes to it, and the popup is shown
        // before the command is sent.
        showMessage(Strings.text[Strings.APP_NAME] + " " + Strings.text[210], 0, Strings.text[190], 0, Strings.text[190], 2, false);
        mapView.sendSimpleCommand(33555658, 19, "RQSE#");
    }

    final void showExitConfirm() {
        showMessage(Strings.text[226], 43, Strings.text[91], 0, "", 2, false);
    }
}
