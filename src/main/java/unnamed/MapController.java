package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;

/**
 * Central controller of the map client: session start-up, server requests and
 * responses, GPS tracking, route requests and route tracking state.
 */
public final class MapController implements EventSink, ScreenHost {

    // ---- Session state ----

    /** Connection mode set from the login and status responses. */
    public int connMode;

    /** Login state: -1 = pending, 0 = not logged in, 1 = logged in. */
    public int loginState = -1;

    /** True once the session data load has been started. */
    private boolean routeStarted;

    /** True while a new dictionary has been requested. */
    public boolean busy = false;

    public boolean offline = false;

    /** Set by shutdown(); saveState then only releases GPS and stops the client. */
    private boolean shutdownFlag;

    /** Waiting flag, set through setBusy. */
    public boolean waiting = false;

    /** Whether this is the Orange brand variant. */
    public boolean isOrange;

    public boolean inactive;

    public boolean loading = false;

    /** Set once the session is fully loaded and nextAction has returned 101. */
    public boolean redirect;

    public String pendingSoundLang;

    public int langIndex;

    public byte selectedIndex;

    /** Start-up mode; nextAction only proceeds when it is 1. */
    public int action;

    public boolean ready;

    /** Time in ms of the last sound played for the centered-map reminder. */
    public long lastPingTime;

    public boolean syncing = false;

    /** Set when the route was started as a demo; NavigationConfirmScreen then replays it. */
    public boolean suspended;

    /** Set once the navigation confirmation has been shown. */
    public boolean confirmShown;

    /** Cleared when the route start is set to the GPS position. */
    public boolean locationPending;

    /** A guest user sees no user name or password. */
    public boolean guest;

    /** Regional settings: the language changed and the answer to code 39 is awaited. */
    public boolean regionChanged;

    /** Regional settings: a sound archive is awaited as well. */
    public boolean soundsPending;

    /** Dark colours for the satellite views. */
    public boolean nightMode;

    /** Set when nextAction sends the car brand to screen 115 with GPS available. */
    public boolean gpsEnabled;

    /** Route requests send the route option shifted by 3. */
    public boolean extendedOptions;

    /** Far out (scale above 50) the route is drawn as a plain line. */
    public boolean blockSize;

    /** Id of the screen that shows the last search results. */
    public int routeIndex;

    /** Field shown as the title of a record older than version 14. */
    public int mainField = 12;

    /** Field shown as the title of a forecast record older than version 14. */
    public int forecastField = 12;

    /** Time in ms of the last route request started from the tracker. */
    private long lastActivityTime;

    private boolean idle = true;

    // ---- Start-up counters ----

    /** Language and sound lists still to be handled. */
    private int pendingRequests = 2;

    /** Tasks still to be done before loaded: region list, brand config, default point. */
    private int pendingTasks = 3;

    // ---- Core sub-objects ----

    public GameSettings gameSettings;

    public RouteOptions routeOptions;

    /** Loaded region list. */
    public RecordList recordList;

    /** Currently displayed screen data. */
    public ScreenData screenData;

    /** Route target address. */
    public Address cacheB;

    /** Route start address. */
    public Address cacheA;

    /** Protocol request builder. */
    private LlpManager requestBuilder;

    public LocationManager locationManager;

    public MapView mapView;

    public RouteTracker routeTracker;

    /** Paged search results. */
    public LayoutWalker walker;

    /** Paged route results. */
    public KeyValue keyValue;

    public int distanceToTurn = -1;
    public int selectedB = -1;
    public int selectedC = -1;

    public RouteSegment segmentFrom;
    public RouteSegment nextSegment;

    /** Area list from the server, keyed by the second value of each pair. */
    public Hashtable areaIds = new Hashtable();

    /** Whether the device supports JPEG. */
    public boolean jpegSupported = false;

    public MapMIDlet midlet;

    // ---- Private state ----

    /** Per-key state objects. */
    private Hashtable extras;

    private CommClient commClient;

    /** Server resource names by request code. */
    private Hashtable codeNames;

    /** Server responses by request code. */
    private Hashtable responses;

    public int[] idsA;

    public int[] idsB;

    public int[] idsC;

    // ---- Constructor ----

    public MapController(MapMIDlet midlet) {
        // nextAction returns -1 for every action value except 1.
        this.action = -1;
        detectJpegSupport();
        this.redirect = false;
        this.shutdownFlag = false;
        this.isOrange = Settings.getTheme().equalsIgnoreCase("Orange");
        this.midlet = midlet;
        this.gameSettings = new GameSettings();
        this.routeOptions = new RouteOptions();
        this.routeStarted = false;
        this.commClient = new CommClient(this);

        new Object();
        this.initExtras();

        this.requestBuilder = new LlpManager(this);

        this.locationManager = new LocationManager();

        this.recordList = new RecordList();

        this.cacheB = new Address();
        this.cacheA = new Address();
        this.lastPingTime = 0;

        // The non-themed arrays each add id 1; the other ids and their order are the same.
        if (this.isOrange) {
            this.idsA = new int[]{2, 3, 4, 100, 8};
            this.idsB = new int[]{12, 14, 101, 100, 20};
            this.idsC = new int[]{101, 100};
        } else {
            this.idsA = new int[]{1, 2, 3, 4, 100, 8};
            this.idsB = new int[]{12, 14, 1, 101, 100, 20};
            this.idsC = new int[]{1, 101, 100};
        }

        // Periodic timer every 10 s
        EventTimer.getInstance().addTimer(this, 10000, -1);
    }

    public final void handleResponse(NavigationState eg1) {
        this.commClient.addListener(eg1);
    }

    /**
     * Starts a new session: clears old stores, loads preferences and
     * requests the start-up resources from the server.
     */
    public final void startSession() {
        DataStore.getInstance();
        DataStore.deleteAllStores();

        LocaleStrings.getInstance().loadFromStore();

        // codeNames must exist before sendCodes builds a request from it. responses is reset so
        // that no answer from an earlier session counts as current.
        this.initCodeNames();
        this.initResponses();
        this.gameSettings = DataStore.getInstance().loadPreferences();

        ThemeManager.reload();

        this.routeOptions = DataStore.getInstance().loadRouteSettings();

        // A stored user name means the login is already done. Otherwise the application properties
        // supply the credentials, the login is sent and the state stays pending (-1) until the
        // answer arrives.
        if (this.gameSettings.userName == null) {
            String user = AppProperties.getInstance().getProperty("user-name", "");
            if (user != null && user.length() != 0) {
                String ps = AppProperties.getInstance().getProperty("password", "");
                if (ps != null) {
                    this.loginState = -1;
                    this.gameSettings.userName = user;
                    this.gameSettings.alias = ps;
                    this.sendLogin(user, ps);
                }
            } else {
                this.loginState = 0;
            }
        } else {
            this.loginState = 1;
        }

        // The array holds 3 fixed codes, 2 from the branch, 2 version codes and 1 optional region
        // code, so 7 or 8 entries. codeCount must end equal to the length.
        int codeCount = 0;
        boolean needsRegionList = !this.gameSettings.isConfigured() && !isConnected();
        boolean hasLinkId = isConnected();
        int[] codes = new int[5 + (needsRegionList ? 1 : 0) + 2];

        codes[codeCount++] = 9;
        codes[codeCount++] = 59;      // URL_For_Download
        // The themed variant asks for the area list (36), the other for code 42.
        codes[codeCount++] = this.isOrange ? 36 : 42; // GET_AREA_LIST or WEATHER

        // With isConnected true, both stored versions are reset to "0" and lists 8 and 39 are
        // requested at once. The version answers 40 and 41 are then compared against "0".
        if (hasLinkId) {
            this.routeOptions.routeId = "0";
            codes[codeCount++] = 8;   // SUPPORTED_LANGUAGES
            this.routeOptions.sortOrder = "0";
            codes[codeCount++] = 39;  // SUPPORTED_SOUNDS
        } else {
            codes[codeCount++] = 33;  // DICTIONARY_VERSION
            codes[codeCount++] = 10;  // GET_SYSTEM_MESSAGE
        }

        codes[codeCount++] = 41;      // SUPPORTED_SOUNDS_VERSION
        codes[codeCount++] = 40;      // LANGUAGES_VERSION

        // This is requested only when the settings are not configured and isConnected is false.
        if (needsRegionList) {
            codes[codeCount++] = 58;  // SOUND_VERSION
        }

        this.sendCodes(codes);

        this.setGpsUrl(this.gameSettings.gpsUrl, false);
    }

    /**
     * Loads the saved region list and default point; requests from the
     * server whatever is missing.
     */
    private void beginLoad() {
        // slot is -1 until a login answer assigns one. routeStarted keeps the load from running
        // twice until nextAction clears it on logout.
        if (this.routeStarted || this.gameSettings.slot == -1) {
            return;
        }
        this.routeStarted = true;

        // The slot-suffixed names for 3, 34 and 38 must be in codeNames before those codes are
        // sent.
        this.initSessionKeys();

        this.sendCodes(new int[]{38});

        this.recordList = DataStore.getInstance().loadConfig();
        // A saved region list counts as one finished task. Otherwise COUNTRIES is requested and
        // applyRegionList counts it later.
        if (this.recordList == null || this.recordList.size() <= 0) {
            this.sendCodes(new int[]{3}); // COUNTRIES
        } else {
            this.pendingTasks--;
        }

        GeoPoint point = DataStore.getInstance().loadRoute();
        // Without a saved point, the task is counted when DEFAULTCOORD arrives and handleCode case
        // 34 calls setRoute.
        if (point == null) {
            this.sendCodes(new int[]{34}); // DEFAULTCOORD
            return;
        }
        this.setRoute(point);
    }

    public final void navigate(Address address, int mode, int target) {
        this.navigate(address, 1, mode, target);
    }

    public final void navigateMode(Address address, int mode, int target, int param) {
        this.navigate(address, mode, target, param);
    }

    /**
     * Starts a new result page set when mode is 1 and sends the matching
     * search request.
     */
    private void navigate(Address address, int mode, int target, int param) {
        // Mode 1 starts a new page set but keeps the previous offset and anchor index.
        if (mode == 1) {
            int savedLeft = 0;
            int savedRight = 0;
            if (this.walker != null) {
                savedLeft = this.walker.offset;
                savedRight = this.walker.anchorIndex;
            }
            this.walker = new LayoutWalker(param);
            this.walker.head = address;
            this.walker.prevOffset = savedLeft;
            this.walker.setAnchor(null, savedRight);
        }
        // extra is reset on every call. dispatch treats extra 2 as an anchor update instead of
        // a page of items.
        this.walker.extra = 0;
        this.walker.setMode(mode);
        this.walker.target = target;

        if (this.walker != null) {
            // A target of -1 sends a plain search; any other value sends an inquiry for that
            // target.
            if (this.walker.target == -1) {
                commClient.enqueue(this.requestBuilder.buildGoRequest(
                        address, this.walker.cursor,
                        this.walker.bound, this.walker.offset));
            } else {
                KeyedBlob msg = this.requestBuilder.buildInquiryRequest(this.walker, this.walker.target);
                commClient.enqueue(msg);
            }
            return;
        }
    }

    /**
     * Requests the resources for the given codes.
     */
    public final void sendCodes(int[] codes) {
        this.commClient.enqueue(this.requestBuilder.buildCodeRequest(codes, this.codeNames));
    }

    /**
     * Sends the login request.
     */
    public final void sendLogin(String user, String password) {
        this.commClient.enqueue(this.requestBuilder.buildAuthRequest(user, password));
    }

    /** Sets the login state from a status response without a range. */
    private void handleStatus(WaypointBatch ag1, int status) {
        NamedRange range;
        // A status event that carries a range is left to the screens.
        if ((range = ag1.callback) != null) {
            return;
        }
        // These codes match the msg.count values set in requestChange. A false flag for types 1
        // and 2 gives mode 1 and a true flag mode 2; type 3 logs out.
        switch (status) {
            case 27:
            case 31:
                this.loginState = 1;
                // Setting slot to 1 lifts the slot -1 guard in beginLoad.
                this.gameSettings.slot = 1;
                this.connMode = 1;
                break;
            case 28:
            case 32:
                this.loginState = 1;
                this.gameSettings.slot = 1;
                this.connMode = 2;
                break;
            case 29:
            case 30:
                this.loginState = 0;
                this.connMode = 0;
                break;
        }
    }

    /** Stores the resource records of a response and handles each one. */
    private void handleResponse(WaypointBatch ag1) {
        // Records with index -1 carry resource text. The text is stored before handleCode, so the
        // handler reads it from responses.
        StringRecord[] records = (StringRecord[]) ag1.waypoints;
        for (int i = 0; i < records.length; i++) {
            if (records[i].index != -1) {
                // Index 117 with extra 1 marks a missing resource.
                if (records[i].index == 117 && records[i].extra != -1) {
                    switch (records[i].extra) {
                        case 1:
                            // A missing version still counts as a handled list, so start-up does
                            // not wait for it.
                            if (records[i].value == 40 || records[i].value == 41) {
                                this.pendingRequests--;
                                break;
                            }
                            // A missing dictionary version is stored as "0" without calling
                            // handleCode, so no dictionary is requested here.
                            if (records[i].value == 33) {
                                this.responses.put(new Integer(records[i].value), "0");
                                break;
                            }
                            // A missing dictionary while isConnected is true shows the comm problem.
                            // Otherwise it falls through to the placeholder below.
                            if (records[i].value == 11) {
                                if (this.isConnected()) {
                                    MainScreenManager.getInstance().mainMenu.showCommProblem(true);
                                    break;
                                }
                            }
                            this.responses.put(new Integer(records[i].value), "No resource");
                            break;
                    }
                }
            } else {
                this.responses.put(new Integer(records[i].value), records[i].text);
                this.handleCode(17, records[i].value);
            }
        }
    }

    private void initResponses() {
        this.responses = new Hashtable();
        // Key 0 maps to an empty string, matching code 0 in codeNames.
        this.responses.put(new Integer(0), "");
    }

    /**
     * Handles a stored response by its request code.
     */
    private void handleCode(int group, int value) {
        switch (group) {
            case 17:
                switch (value) {
                    case 1:
                        break;
                    case 2:
                        break;
                    case 3: // COUNTRIES
                        this.applyRegionList((String) this.responses.get(new Integer(3)), true);
                        break;
                    case 4:
                        break;
                    case 5:
                        break;
                    case 6:
                        break;
                    case 7:
                        break;
                    case 8: // SUPPORTED_LANGUAGES
                        this.applyBrand((String) this.responses.get(new Integer(8)));
                        break;
                    case 11: // DICTIONARY
                        // Key 11 is replaced by an Integer marker once the text has been loaded,
                        // so case 33 sees the dictionary as received. nextAction removes the
                        // marker when it returns 101.
                        String dictionary = (String) this.responses.get(new Integer(11));
                        LocaleStrings.getInstance().loadFromText(dictionary);
                        this.responses.remove(new Integer(11));
                        // Marker that the dictionary has been received
                        this.responses.put(new Integer(11), new Integer(11));
                        this.gameSettings.commitPending();
                        // busy was set by updateDictionary when the dictionary was requested.
                        this.busy = false;
                        if (dictionary != null) {
                            this.gameSettings.pairsData = LocaleStrings.getInstance().lookup("GetClassificationList");
                        }
                        break;
                    case 12:
                        break;
                    case 13:
                        break;
                    case 14:
                        break;
                    case 15:
                        break;
                    case 16:
                        break;
                    case 17:
                        break;
                    case 18:
                        break;
                    case 19:
                        break;
                    case 20:
                        break;
                    case 21:
                        break;
                    case 22:
                        break;
                    case 23:
                        break;
                    case 24:
                        break;
                    case 25:
                        break;
                    case 26:
                        break;
                    case 27:
                        break;
                    case 28:
                        break;
                    case 29:
                        break;
                    case 30:
                        break;
                    case 31:
                        break;
                    case 32:
                        break;
                    case 33: // DICTIONARY_VERSION
                        // Without a dictionary yet, compare versions and request it
                        if (this.responses.get(new Integer(11)) == null) {
                            this.updateDictionary();
                            break;
                        }
                        this.gameSettings.tag = (String) this.responses.get(new Integer(33));
                        break;
                    case 34: // DEFAULTCOORD
                        // The text is fields separated by '^', parsed from index 0. An empty or
                        // absent text passes null to setRoute. setRoute replaces the text under
                        // key 34 with a GeoPoint, which is what getDefaultPoint reads.
                        String cacheData = (String) this.responses.get(new Integer(34));
                        GeoPoint defaultPt = null;
                        if (cacheData != null && cacheData.length() != 0) {
                            String[] cp = TextUtils.split(cacheData, '^');
                            defaultPt = GeoPoint.parse(cp, 0);
                        }
                        this.setRoute(defaultPt);
                        break;
                    case 35:
                        break;
                    case 36: // GET_AREA_LIST
                        this.parseAreaList();
                        break;
                    case 37:
                        String sysMsg = (String) this.responses.get(new Integer(37));
                        this.gameSettings.soundsUrl = sysMsg;
                        SoundPlayer.getInstance().requestSounds(true);
                        break;
                    case 38: // BrandID
                        this.applyConfig((String) this.responses.get(new Integer(38)));
                        break;
                    case 39: // SUPPORTED_SOUNDS
                        this.applyDetails((String) this.responses.get(new Integer(39)));
                        break;
                    case 40: // LANGUAGES_VERSION
                        String sVal = (String) this.responses.get(new Integer(40));
                        // A changed version requests code 8 unless it has already arrived, and
                        // applyBrand then counts the list. An equal version counts the list as
                        // done with no request.
                        if (!this.routeOptions.routeId.equals(sVal)) {
                            this.routeOptions.routeId = sVal;
                            if (this.responses.get(new Integer(8)) == null) {
                                this.sendCodes(new int[]{8}); // SUPPORTED_LANGUAGES
                            }
                        } else {
                            this.pendingRequests--;
                        }
                        break;
                    case 41: // SUPPORTED_SOUNDS_VERSION
                        String beVal = (String) this.responses.get(new Integer(41));
                        // This works the same way for code 39 and applyDetails. sortOrder is
                        // updated only after the check.
                        if (!this.routeOptions.sortOrder.equals(beVal)) {
                            if (this.responses.get(new Integer(39)) == null) {
                                this.sendCodes(new int[]{39});  // SUPPORTED_SOUNDS
                            }
                            this.routeOptions.sortOrder = beVal;
                        } else {
                            this.pendingRequests--;
                        }
                        break;

                    case 42: // WEATHER
                        String weatherResult = (String) this.responses.get(new Integer(42));
                        // This expects at least two '^'-separated fields: an id and the value
                        // passed to loadLogo. The logo is reloaded only when the id changes.
                        String[] wArr = TextUtils.split(weatherResult, '^');
                        if (!wArr[0].equals(this.gameSettings.pendingId)) {
                            this.gameSettings.pendingId = wArr[0];
                            this.gameSettings.comment = wArr[1];
                            ImageRegistry.getInstance().loadLogo(false, wArr[1]);
                        }
                        break;

                    case 58: // SOUND_VERSION
                        String linkId = (String) this.responses.get(new Integer(58));
                        // A stored value of "0" is replaced without clearing sounds. Any other
                        // change sets waiting, which blocks the 101 result in nextAction, asks for
                        // code 37 if it has not arrived, and clears the stored sounds.
                        if (!this.gameSettings.linkId.equals(linkId)) {
                            if (!this.gameSettings.linkId.equals("0")) {
                                this.setBusy(true);
                                if (this.responses.get(new Integer(37)) == null) {
                                    this.sendCodes(new int[]{37});
                                }
                                DataStore.getInstance().clearSounds();
                            }
                            this.gameSettings.linkId = linkId;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /** Applies the supported sounds list. */
    private void applyDetails(String text) {
        this.routeOptions.setLanguageNames(text);
        this.pendingRequests--;
    }

    /** Applies the supported languages list. */
    private void applyBrand(String text) {
        this.routeOptions.setPrimaryLanguages(text);
        this.pendingRequests--;
    }

    /** Applies the brand configuration unless its id is already the stored one. */
    private void applyConfig(String text) {
        // The first line holds the '^'-separated fields. Every later line is one entry, added with
        // its index counted from 0.
        String[] lines = TextUtils.split(text, '\n');
        String[] fields = TextUtils.split(lines[0], '^');
        String[] record = fields;
        int idx = 0;
        // If the id matches the stored one, the existing entries are kept and the task is only
        // counted. handleIntPair sets selectedId to "-1" on a slot change, so the config after
        // that is always applied in full.
        if (record[0].equals(this.gameSettings.selectedId)) {
            this.pendingTasks--;
        } else {
            RouteSection[] emptyEntries = new RouteSection[0];
            this.gameSettings.entries = emptyEntries;
            DataStore.getInstance().clearImages();
            this.gameSettings.selectedId = record[idx++];
            this.gameSettings.sessionKey = record[idx++];
            this.gameSettings.setHint(record[idx++]);
            this.gameSettings.setExtra(record[idx++]);
            this.gameSettings.setNote(record[idx++]);
            this.gameSettings.setAddress(record[idx++]);
            this.gameSettings.setFooter(record[idx++]);
            String resolve = record[idx++];
            // If field 7 starts with "http" it becomes extraA; otherwise it is skipped and field 8
            // is used. Example: with 10 fields, extraB is field 8 and the number is field 9. With
            // 11 fields, extraA is 8, extraB 9 and the number 10.
            if (resolve.startsWith("http")) {
                this.gameSettings.extraA = resolve;
            } else {
                this.gameSettings.extraA = record[idx++];
            }
            this.gameSettings.extraB = record[idx++];
            // A non-numeric last field throws before pendingTasks is counted. dispatch catches
            // the exception and drops the rest of that batch.
            int extra = Integer.parseInt(record[idx]);
            for (int i = 1; i < lines.length; i++) {
                this.gameSettings.addEntry(lines[i], extra, i - 1);
            }
            this.gameSettings.refreshFlags();
            ImageRegistry.getInstance().loadLogos();
            this.pendingTasks--;
        }
    }

    /** Loads the region list and optionally saves it. */
    private void applyRegionList(String text, boolean shouldSave) {
        // The region list counts as a finished task whether or not it is saved.
        String[] lines = TextUtils.split(text, '\n');
        this.recordList.loadFromLines(lines);
        this.pendingTasks--;
        if (shouldSave) {
            // With shouldSave, field 1 of the record returned by peek goes to gameSettings.country
            // and the raw text is saved.
            this.gameSettings.country = this.recordList.peek().getField(1);
            DataStore.getInstance().saveStringSetting(text);
        }
    }

    /** Parses the area list (pairs of lines). */
    private void parseAreaList() {
        String raw = (String) this.responses.get(new Integer(36));
        // Lines come in pairs: the stored value first, then its key. Example: lines "A", "7", "B",
        // "9" give 7 -> A and 9 -> B.
        String[] kvPairs = TextUtils.split(raw, '\n');
        for (int i = 0; i < kvPairs.length; i += 2) {
            this.areaIds.put(kvPairs[i + 1], kvPairs[i]);
        }
    }

    /** Maps request codes to the server resource names. */
    private void initCodeNames() {
        // Codes 3, 34 and 38 are left out here because initSessionKeys adds them with the slot
        // suffix.
        this.codeNames = new Hashtable();
        this.codeNames.put(new Integer(0), "");
        this.codeNames.put(new Integer(1), "ABOUT");
        this.codeNames.put(new Integer(2), "TERMS_OF_USE");
        this.codeNames.put(new Integer(4), "AERIAL_MAP");
        this.codeNames.put(new Integer(5), "AERIAL_MAP_PROVIDER");
        this.codeNames.put(new Integer(6), "VECTOR_MAP");
        this.codeNames.put(new Integer(7), "MAP_SCALE");
        this.codeNames.put(new Integer(8), "SUPPORTED_LANGUAGES");
        this.codeNames.put(new Integer(9), ServerKeys.versionRequestKey);
        this.codeNames.put(new Integer(10), "GET_SYSTEM_MESSAGE");
        this.codeNames.put(new Integer(59), "URL_For_Download");
        this.codeNames.put(new Integer(11), "DICTIONARY");
        this.codeNames.put(new Integer(12), "SEARCH_ALL_HELP");
        this.codeNames.put(new Integer(13), "ROUTE_ALL_HELP");
        this.codeNames.put(new Integer(14), "MAP_ALL_HELP");
        this.codeNames.put(new Integer(15), "TOOLS_ALL_HELP");
        this.codeNames.put(new Integer(16), "POI_SEARCH_ALL_HELP");
        this.codeNames.put(new Integer(17), "RESULTS_IN_CITY_HELP");
        this.codeNames.put(new Integer(18), "SEARCH_ADDRESS_HELP");
        this.codeNames.put(new Integer(19), "SEARCH_IN_CITY_HELP");
        this.codeNames.put(new Integer(20), "SEARCH_AROUND_FAVORITE_HELP");
        this.codeNames.put(new Integer(21), "SEARCH_GOLDEN_PAGES_HELP");
        this.codeNames.put(new Integer(22), "ROUTE_NEW_HELP");
        this.codeNames.put(new Integer(23), "ROUTE_SETTINGS_HELP");
        this.codeNames.put(new Integer(24), "COUNTRY_CHANGE_HELP");
        this.codeNames.put(new Integer(25), "LANGUAGE_CHANGE_HELP");
        this.codeNames.put(new Integer(26), "RESULTS_ADDRESS_HELP");
        this.codeNames.put(new Integer(27), "RESULTS_IN_CITY_HELP");
        this.codeNames.put(new Integer(28), "RESULTS_AROUND_FAVORITE_HELP");
        this.codeNames.put(new Integer(29), "RESULTS_GOLDEN_PAGES_HELP");
        this.codeNames.put(new Integer(30), "RESULTS_ROUTE_INSTRUCTIONS_HELP");
        this.codeNames.put(new Integer(31), "RESULTS_FAVORITES_HELP");
        this.codeNames.put(new Integer(32), "VECTOR_MAP_PROVIDER");
        this.codeNames.put(new Integer(33), "DICTIONARY_VERSION");
        this.codeNames.put(new Integer(35), "GET_CLASSIFICATION_LIST");
        this.codeNames.put(new Integer(36), "GET_AREA_LIST");
        this.codeNames.put(new Integer(41), "SUPPORTED_SOUNDS_VERSION");
        this.codeNames.put(new Integer(58), "SOUND_VERSION");
        this.codeNames.put(new Integer(39), "SUPPORTED_SOUNDS");
        this.codeNames.put(new Integer(40), "LANGUAGES_VERSION");
        this.codeNames.put(new Integer(37), ServerKeys.soundKey);
        this.codeNames.put(new Integer(42), "WEATHER");
        this.codeNames.put(new Integer(43), "WEATHER_HELP");
        this.codeNames.put(new Integer(44), "RESULTS_WEATHER_HELP");
        this.codeNames.put(new Integer(45), "HYBRID_MAP");
        this.codeNames.put(new Integer(46), "RASTER_MAP");
        this.codeNames.put(new Integer(47), "TBT_NAVIGATION_HELP");
        this.codeNames.put(new Integer(48), "REGIONAL_SETTINGS_HELP");
        this.codeNames.put(new Integer(50), "SMS_SETTINGS_HELP");
        this.codeNames.put(new Integer(49), "MAP_REGIONAL_SETTINGS_HELP");
        this.codeNames.put(new Integer(51), "BLUETOOTH_SCAN_HELP");
        this.codeNames.put(new Integer(52), "LOGIN");
        this.codeNames.put(new Integer(53), "GENERAL_SETTINGS_HELP");
        this.codeNames.put(new Integer(54), "GPS_STATS_HELP");
        this.codeNames.put(new Integer(55), "CONSTELLATION_HELP");
        this.codeNames.put(new Integer(56), "SATELLITE_SIGNALS_HELP");
        this.codeNames.put(new Integer(57), "REGISTRATION_RULES");
    }

    /** Adds the resource names that carry the slot number as suffix. */
    private void initSessionKeys() {
        // Example: slot 2 gives "COUNTRIES_2", "DEFAULTCOORD_2" and "BrandID_2". This must run
        // once the slot is known and before codes 3, 34 or 38 are sent.
        String selected = "_" + this.gameSettings.slot;
        this.codeNames.put(new Integer(3),   "COUNTRIES"   + selected);
        this.codeNames.put(new Integer(34),   "DEFAULTCOORD" + selected);
        this.codeNames.put(new Integer(38),   "BrandID"       + selected);
    }

    // ---- Request API ----

    public final int sendQueuedItems(ViewState[] verbs, int flags) {
        return this.requestBuilder.sendQueuedItems(verbs, flags);
    }

    public final void sendRequest(String key) {
        this.commClient.removeRequests(key);
    }

    public final void sendRequest(String key, ViewState[] verbs) {
        this.commClient.removeRequestsByCode(key, verbs);
    }

    /** Returns the current map centre from MapView. */
    private GeoPoint currentRoute() {
        return this.mapView.copyCenter();
    }

    /** Centres MapView on the point. */
    public final void setDestination(GeoPoint route) {
        this.mapView.moveTo(route);
    }

    /**
     * Finds addresses matching a partial pattern in the RecordList.
     */
    public final Address[] findMatches(Address address, int[] levels) {
        return this.recordList.findMatching(address, levels);
    }

    /**
     * Finds addresses matching a partial pattern and returns them as a TreeNode.
     */
    public final TreeNode getAddressChoices(Address address, int[] levels) {
        Address[] matches = this.findMatches(address, levels);
        // A null from findMatches passes through, and an empty array gives a node with no
        // children.
        if (matches == null) {
            return null;
        }
        TreeNode node = new TreeNode(matches.length);
        for (int i = 0; i < matches.length; i++) {
            node.addChild(
                new TreeNode(matches[i].formatFields(levels), matches[i]));
        }
        return node;
    }

    /**
     * Handles the server events by type and passes each one to the screens.
     */
    public final void dispatch(WaypointBatch[] events, int serverCodes) {
        try {
            if (events == null) {
                return;
            }
            for (int i = 0; i < events.length; i++) {
                if (events[i] == null) {
                    continue;
                }
                switch (events[i].startIndex) {
                    // Event 1 while isConnected is true clears stored data and sets shutdownFlag.
                    // After that, saveState only releases GPS and stops the client.
                    case 1:
                        if (this.isConnected()) {
                            this.shutdown();
                            MainScreenManager.getInstance().mainMenu.showCommProblem(true);
                        }
                        break;
                    case 3:
                        // Skip the remaining events when the map does not accept this one
                        if (!this.mapView.handleEvent(events[i])) {
                            MainScreenManager.getInstance().handleEvent(events[i]);
                            i = events.length - 1;
                            continue;
                        }
                        break;
                    case 4:
                    case 20:
                        this.handleScreenData(events[i]);
                        break;
                    case 6:
                        this.handleIntPair(events[i]);
                        break;
                    case 7:
                        this.handleStatus(events[i], serverCodes);
                        break;
                    case 9:
                        // With extra 2, the first address of the answer updates the anchor instead
                        // of filling a page.
                        if (this.walker.extra != 2) {
                            this.walker.setItems(
                                    (Address[]) events[i].waypoints,
                                    events[i].callback,
                                    events[i].totalSize,
                                    events[i].count);
                        } else {
                            this.walker.setAnchor(
                                    (Address) events[i].waypoints[0],
                                    events[i].count);
                        }
                        break;
                    case 10:
                        this.walker.setItems(
                                (Address[]) events[i].waypoints,
                                events[i].callback,
                                events[i].totalSize,
                                events[i].count);
                        break;
                    case 17:
                        this.handleResponse(events[i]);
                        break;
                }
                MainScreenManager.getInstance().handleEvent(events[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the screen data of an event and passes its items and options
     * to the route results; refreshes the map when screen items changed.
     */
    private void handleScreenData(WaypointBatch batch) {
        boolean parsed = false;
        try {
            NamedRange range;
            // Range begin 113, or begin and finish both -1, marks paged route results. The screen
            // data and the map are then left unchanged.
            if ((range = batch.callback) != null
                    && (range.begin == 113
                    || (range.begin == -1 && range.finish == -1))) {
                this.keyValue.applyItems(batch.waypoints, batch.callback, batch.totalSize, batch.count, batch.endIndex);
                return;
            }
            // The map is refreshed if the previous screen had items, or if the new event is type
            // 4.
            if (this.screenData != null && this.screenData.textFields != null) {
                parsed = true;
            }
            ScreenData data = (ScreenData) batch.waypoints[0];
            this.screenData = data;
            if (batch.startIndex == 4) {
                this.keyValue.applyItems(this.screenData.textFields, batch.callback, batch.totalSize, batch.count, batch.endIndex);
                parsed = true;
            }
            if (this.screenData.options != null && this.screenData.options.length > 0) {
                this.keyValue.applyItems(data.options, batch.callback, batch.totalSize, batch.count, batch.endIndex);
                // Options that arrive while tracking is not idle restart the route tracker.
                if (!this.idle) {
                    this.resumeTracking();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (parsed) {
            this.mapView.refreshTiles();
        }
    }

    /**
     * Handles the login answer: 0 = not logged in, 1 or 2 = logged in,
     * anything else = pending. Saves the settings when the slot changed.
     */
    private void handleIntPair(WaypointBatch batch) {
        IntPair pair;
        // major 0 means logged out, 1 or 2 logged in, and any other value pending.
        if ((pair = (IntPair) batch.waypoints[0]).major == 0) {
            this.loginState = 0;
            return;
        }
        if (pair.major == 1 || pair.major == 2) {
            // Only the themed variant tells mode 1 from mode 2; the other always uses mode 2.
            if (this.isOrange) {
                if (pair.major == 1) {
                    this.connMode = 1;
                } else {
                    this.connMode = 2;
                }
            } else {
                this.connMode = 2;
            }
            this.loginState = 1;
            // A new slot resets selectedId so the next brand config is applied in full, and the
            // preferences are saved.
            if (this.gameSettings.slot != pair.minor) {
                this.gameSettings.selectedId = "-1";
                this.gameSettings.slot = pair.minor;
                DataStore.getInstance().savePreferences(this.gameSettings);
                return;
            }
            return;
        }
        this.loginState = -1;
    }

    /** Returns the current GPS fix status. */
    public final int getStatusCode() {
        if (this.locationManager != null) {
            return this.locationManager.getStatus();
        }
        return -1;
    }

    /**
     * Requests a new route from the first page.
     */
    public final void loadMap(GeoPoint from, GeoPoint to, boolean autoStart) {
        if (autoStart) {
            MainScreenManager.getInstance().settings.resetScreens(false);
        }
        this.requestRouteWith(from, to, autoStart, 1);
    }

    /**
     * Sends a route request; level 1 starts a new result set.
     */
    public final void requestRouteWith(GeoPoint from, GeoPoint to, boolean autoStart, int level) {
        // autoStart sends mode 0 and a manual request sends 1.
        int mode = autoStart ? 0 : 1;
        int gpsAzimuth = -1;

        // The azimuth is sent only when the route start is named with the localized GPS-position label;
        // otherwise it is -1.
        String gpsLabel = LocaleStrings.getInstance().lookup("GPSPos");
        if (gpsLabel.equals(this.cacheA.note)) {
            gpsAzimuth = (int) this.getAzimuth();
        }

        byte coordSource = from.getSource();

        // Level 1 starts a new result set with the configured page size, keeping the old offset in
        // prevOffset. pageSize must parse as an int. Other levels reuse the existing keyValue.
        if (level == 1) {
            int savedLeft = 0;
            if (this.keyValue != null) {
                savedLeft = this.keyValue.offset;
            }
            this.keyValue = new KeyValue(Integer.parseInt(this.gameSettings.pageSize));
            this.keyValue.prevOffset = savedLeft;
        }
        this.keyValue.setMode(level);

        if (!autoStart) {
            KeyedBlob msg = this.requestBuilder.buildRouteOrder(from, to,
                    this.keyValue.cursor, this.keyValue.bound, this.keyValue.offset,
                    mode, gpsAzimuth, coordSource, 0, 0);
            this.commClient.enqueue(msg);
            if (this.gameSettings.flags == 2) {
                SoundPlayer.getInstance().enqueueNumber(52);
            }
        } else {
            // An auto-start request uses fixed sizes 0 and 500 and the
            // Settings.getMaxCoordinates() limit, and is tagged with count 33.
            KeyedBlob msg = this.requestBuilder.buildRouteOrder(from, to,
                    0, 500, this.keyValue.offset,
                    mode, gpsAzimuth, coordSource, 0, Settings.getMaxCoordinates());
            msg.count = 33;
            this.commClient.enqueue(msg);
            // Prompt 52 plays for manual requests whenever flags is 2, but for auto-start only
            // while idle. onStart clears idle first, so its requests stay silent.
            if (this.gameSettings.flags == 2 && this.idle) {
                SoundPlayer.getInstance().enqueueNumber(52);
            }
        }
    }

    /**
     * Saves the session state.
     * @param shouldSave when true, also releases GPS and stops the client.
     */
    public final void saveState(boolean shouldSave) {
        // After shutdown the settings are not written back, because shutdown has already cleared
        // the stores.
        if (this.shutdownFlag) {
            if (this.locationManager != null) {
                this.locationManager.release();
            }
            this.commClient.running = false;
            return;
        }

        if (this.mapView != null) {
            DataStore.getInstance().saveRoute(this.mapView.copyCenter());
        }

        // An empty region list is not saved, so it never replaces a stored one.
        if (this.recordList != null && this.recordList.size() > 0) {
            DataStore.getInstance().saveConfig(this.recordList);
        }

        if (this.locationManager != null && this.locationManager.getLocation() != null && this.locationManager.getLocation().coord != null) {
            // An empty coordinate is not written over the saved one.
            if (!this.locationManager.getLocation().coord.isEmpty()) {
                this.gameSettings.setExtraData(this.locationManager.getLocation().coord);
            }
            // GPS is released here only when a location is present; the client stop below runs
            // regardless.
            if (shouldSave) {
                this.locationManager.release();
            }
        }

        if (shouldSave) {
            this.commClient.running = false;
        }

        DataStore.getInstance().savePreferences(this.gameSettings);
        DataStore.getInstance().saveRouteSettings(this.routeOptions);
    }

    /** Returns the next start-up step code, or -1 while nothing is to be done. */
    public final int nextAction() {
        try {
            // This brand check comes before the action check, so it can return 115 even while
            // action is not 1.
            if (Settings.getBrand().equalsIgnoreCase("motorola_car") && MainScreenManager.getInstance().settings.connMode == 1 && LocaleStrings.getInstance().loaded && MainScreenManager.getInstance().settings.getStatusCode() != -1) {
                this.gpsEnabled = true;
                return 115;
            }
            if (this.action != 1) {
                return -1;
            }
            // pendingRequests starts at 2 for the language and sound lists and must reach 0. With
            // isConnected true this returns 11611 and saves the route settings, ahead of the 101
            // check.
            if (this.pendingRequests == 0 && this.isConnected()) {
                DataStore.getInstance().saveRouteSettings(this.routeOptions);
                return 11611;
            }
            // 101 needs a login, both counters at 0 and waiting cleared. pendingTasks starts at 3
            // (region list, brand config, default point). The state is then saved and the
            // dictionary marker under key 11 is removed.
            if (this.loginState == 1
                    && this.pendingRequests == 0 && this.pendingTasks == 0
                    && !this.waiting
                    && LocaleStrings.getInstance().loaded) {
                this.saveState(false);
                this.redirect = true;
                this.responses.remove(new Integer(11));
                return 101;
            }
            if (this.loginState == 0
                    && LocaleStrings.getInstance().loaded) {
                // Clearing routeStarted lets beginLoad run again after a later login.
                this.routeStarted = false;
                return 115;
            }
            // Logged in but not loaded yet: start the load and report nothing this round.
            if (this.loginState == 1 && !this.routeStarted) {
                this.beginLoad();
                return -1;
            }
            if (this.loginState == -1) {
                return -1;
            }
            return -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /** Requests the dictionary when the server's dictionary version differs from the stored one. */
    private int updateDictionary() {
        if (this.responses == null) {
            return -1;
        }
        Object tagObj = this.responses.get(new Integer(33));
        Object tagValueStr = null;
        if (tagObj == null) {
            return -1;
        }
        String tag = (String) tagObj;
        if (tag == null) {
            return -1;
        }
        // The new version is stored before the request, so a later answer with the same version
        // does not ask again.
        if (!tag.equals(this.gameSettings.tag)) {
            this.gameSettings.tag = tag;
            this.busy = true;
            this.sendCodes(new int[]{11}); // DICTIONARY
        }
        return -1;
    }

    public final String buildPayload(byte type) {
        if (type == 0) {
            return this.requestBuilder.buildLoginRequest();
        }
        return "";
    }

    public final String getSessionId(byte type) {
        if (type == 0) {
            return this.requestBuilder.clientId;
        }
        return "";
    }

    // ---- Network ----

    public final void acceptResponse(KeyedBlob msg) {
        // Modes other than 0 and 1 are ignored.
        if (msg.mode == 0) {
            this.requestBuilder.handleResponse(msg.cache, msg.cursor, msg.count);
            return;
        }
        if (msg.mode == 1) {
            ImageRegistry.getInstance().storeLogo(msg.charset, msg.cache);
        }
    }

    /**
     * Periodic check: plays a reminder sound at most every 20 s while
     * tracking needs attention, and restarts the route request after the
     * configured timeout.
     */
    public final void onTimer() {
        // Runs from the 10 s timer set in the constructor. With ticks about 10 s apart, the
        // reminder usually plays about every 30 s, because a gap of exactly 20 s does not pass the
        // > test.
        long now = System.currentTimeMillis();
        // The reminder plays while a route needs attention or the map follows the GPS location. It is
        // skipped during demo replay and while the fix status is 2.
        if ((this.needsAttention() && !this.isDemoRunning() || this.mapView != null && this.mapView.trackingLocked && !this.isDemoRunning())
                && this.getStatusCode() != 2 && now - this.lastPingTime > 20000L) {
            SoundPlayer.getInstance().enqueueNumber(66);
            this.lastPingTime = now;
        }
        // lastActivityTime keeps its initial 0 until a route request or resumeTracking sets it,
        // and 0 means no timed restart. A restart also needs no replay, an unpaused tracker and
        // flags equal to 2.
        if (this.lastActivityTime > 0L && !this.isDemoRunning() && !this.isPaused() && this.gameSettings.flags == 2) {
            // timeoutSeconds is multiplied by 60 000, so its value is taken as minutes: 5 gives
            // 300 000 ms. A value of 0 or less turns the restart off.
            long timeoutMs = this.gameSettings.timeoutSeconds * 60 * 1000;
            if (timeoutMs > 0 && now - this.lastActivityTime > timeoutMs && MainScreenManager.getInstance().settings.selectedB > 900) {
                // This is updated before onStart, which sets it again through resetState.
                this.lastActivityTime = now;
                SoundPlayer.getInstance().enqueueNumber(135);
                this.onStart();
            }
        }
    }

    public static void onStreamReceived(InputStream stream, byte type) {
        if (type == 2) {
            SoundPlayer.getInstance().handleResponse(stream);
        }
    }

    public final void enqueue(KeyedBlob msg) {
        this.commClient.enqueue(msg);
    }

    public final GeoPoint getDefaultPoint() {
        return (GeoPoint) this.responses.get(new Integer(34));
    }

    public final String getTitle() {
        return (String) this.responses.get(new Integer(9));
    }

    public final String getHelpText() {
        return (String) this.responses.get(new Integer(10));
    }

    public final boolean hasTitle() {
        if (this.responses.containsKey(new Integer(9))) {
            return true;
        }
        return false;
    }

    // ---- Location ----

    /** Returns the last known position; a non-zero one is also stored in the settings. */
    public final GeoPoint getLastPosition() {
        GeoPoint lastCoord;
        // A point at 0,0 with source 0 counts as no fix. It is not saved, but it is still
        // returned.
        if ((lastCoord = this.locationManager.getLocation().coord) != null
                && (lastCoord.lon != 0 || lastCoord.lat != 0
                || lastCoord.getSource() != 0)) {
            this.gameSettings.setExtraData(lastCoord);
        }
        return lastCoord;
    }

    public final boolean hasMoved() {
        return this.locationManager.updateIfMoved((int) this.mapView.tiles[0].scale);
    }

    public final int getSpeed() {
        return this.locationManager.getLocation().speed;
    }

    public final double getAzimuth() {
        return this.locationManager.getLocation().azimuth;
    }

    public final GpsFix getCurrentData() {
        return this.locationManager.getLocation();
    }

    public final SatelliteSet getSatellites() {
        return this.locationManager.getSatellites();
    }

    /**
     * Starts the demo replay of the route points of the current screen.
     */
    public final void startDemo() {
        this.startDemoRoute(this.screenData.menuItems, 20);
    }

    private void startDemoRoute(GeoPoint[] route, int speed) {
        this.locationManager.startDemo(route, speed);
        this.mapView.setVisible(true);
    }

    /** Returns true if LocationManager is currently running a demo replay. */
    public final boolean isDemoRunning() {
        return this.locationManager.isDemoRunning();
    }

    /**
     * Switches the GPS provider to the given name. An empty name is ignored
     * for GPS types 1 and 3 and becomes "internal" for type 2. The name is
     * saved when asked to or for GPS type 2.
     */
    public final void setGpsUrl(String url, boolean save) {
        int gpsType = Settings.getGpsType();
        if (url == null || url.equals("")) {
            if (gpsType == 1 || gpsType == 3) {
                return;
            }
            if (gpsType == 2) {
                url = "internal";
            }
        }
        if (this.locationManager != null) {
            this.locationManager.switchProvider(gpsType, url);
            this.locationManager.restartProvider();
        }
        // GPS type 2 always saves, so its "internal" default persists.
        if (save || gpsType == 2) {
            this.gameSettings.gpsUrl = url;
            DataStore.getInstance().savePreferences(this.gameSettings);
        }
    }

    /** Releases GPS and stops the map following the GPS location. */
    public final void stopTracking() {
        if (this.locationManager != null) {
            this.locationManager.release();
        }
        this.mapView.setVisible(false);
    }

    public final boolean isIdle() {
        if (this.locationManager == null) {
            return true;
        }
        return this.locationManager.isReady();
    }

    // ---- Per-key state ----

    public final Object getScreenState(NavigationState sink) {
        Object entry;
        // This is keyed by the sink's priority, so sinks with equal priority share one entry.
        return entry = this.extras.get(new Integer(sink.priority));
    }

    public final Object getData(int key) {
        Object entry;
        return entry = this.extras.get(new Integer(key));
    }

    /** Stores a state object; null removes it. */
    public final void putValue(int key, Object value) {
        // Hashtable rejects null values, so null stands for removal.
        if (value == null) {
            this.extras.remove(new Integer(key));
        } else {
            this.extras.put(new Integer(key), value);
        }
    }

    private void initExtras() {
        this.extras = new Hashtable();
    }

    public final boolean isRunning() {
        return this.midlet.active;
    }

    public final int getCurrentSpeed() {
        return this.mapView.tiles[0].cityId;
    }

    /**
     * Requests a new route from the tracker's last position, or from the
     * default location, to the route target.
     */
    public final void onStart() {
        // With screenData cleared, the next screen event refreshes the map only when it is type 4.
        this.screenData = null;

        GeoPoint start;
        // The tracker's last result is copied and its cache cleared. Without a result, the start
        // falls back to createDefaultLocation.
        if (this.routeTracker.lastResult != null) {
            start = new GeoPoint(this.routeTracker.lastResult);
            this.routeTracker.clearCache();
        } else {
            start = this.createDefaultLocation();
        }

        // resetState(false) marks tracking as not idle before the request. This also keeps prompt
        // 52 silent for the auto-start.
        this.resetState(false);
        this.requestRouteWith(start, this.cacheB.subAddress, true, 1);
        this.cacheA.subAddress = start;
        this.routeTracker.restart();
    }

    private void resetState(boolean clearRoute) {
        this.selectedB = -1;
        this.selectedC = -1;
        this.segmentFrom = null;
        this.nextSegment = null;
        // idle follows the argument: onDone and stopAll pass true, onStart passes false.
        this.idle = clearRoute;
        // This restarts the timeout measured in onTimer.
        this.lastActivityTime = System.currentTimeMillis();
    }

    /**
     * Resets the navigation state, stops the map following GPS and stops the demo
     * replay and the route tracker.
     */
    public final void onDone() {
        this.resetState(true);
        this.mapView.setVisible(false);
        if (this.locationManager != null) {
            this.locationManager.stopDemo();
        }
        if (this.routeTracker != null) {
            this.routeTracker.stop();
        }
    }

    public final void onKey(int idA, int idB, int idC) {
        this.distanceToTurn = idA;
        this.selectedB = idB;
        this.selectedC = idC;
    }

    public final void onChange(RouteSegment from, RouteSegment to) {
        this.segmentFrom = from;
        this.nextSegment = to;
    }

    /**
     * Creates the route tracker if needed and starts it.
     */
    public final void resumeTracking() {
        if (this.routeTracker == null) {
            this.routeTracker = new RouteTracker(this, this);
        }
        this.lastActivityTime = System.currentTimeMillis();
        // The tracker gets the idle value from before this call; idle is then set to true.
        this.routeTracker.start(this.idle);
        this.mapView.setVisible(true);
        this.idle = true;
    }

    public final void addListener(EventSink sink) {
        if (this.routeTracker != null) {
            this.routeTracker.addListener(sink);
        }
    }

    public final void removeListener(EventSink sink) {
        if (this.routeTracker != null) {
            this.routeTracker.removeListener(sink);
        }
    }

    /**
     * Cancels the route: stops the tracker, resets the navigation state and
     * stops a running demo replay.
     */
    public final void stopAll() {
        this.lastActivityTime = 0;
        if (this.routeTracker != null) {
            this.routeTracker.stop();
        }
        this.resetState(true);
        this.mapView.setVisible(false);
        if (this.locationManager.isDemoRunning()) {
            this.locationManager.stopDemo();
        }
    }

    public final void suspend() {
        if (this.routeTracker != null) {
            this.routeTracker.pause();
        }
        this.mapView.setVisible(false);
    }

    public final void resume() {
        if (this.routeTracker != null) {
            this.routeTracker.resume();
        }
        this.mapView.setVisible(true);
    }

    public final boolean hasPendingRoute() {
        if (this.segmentFrom != null) {
            return true;
        }
        return false;
    }

    public final boolean isPaused() {
        if (this.routeTracker != null) {
            return this.routeTracker.paused;
        }
        // Without a tracker, tracking counts as paused.
        return true;
    }

    /** Returns true while a route is tracked and not paused, or tracking is not idle. */
    public final boolean needsAttention() {
        // idle is false only between onStart and the next resumeTracking or reset.
        if (this.hasPendingRoute() && !this.isPaused() || !this.idle) {
            return true;
        }
        return false;
    }

    // ---- Demo replay ----

    public final void raiseDemoSpeed(int step) {
        if (this.locationManager != null) {
            this.locationManager.raiseDemoSpeed(step);
        }
    }

    public final void lowerDemoSpeed(int step) {
        if (this.locationManager != null) {
            this.locationManager.lowerDemoSpeed(step);
        }
    }

    public final int getDemoSpeed() {
        if (this.locationManager != null) {
            return this.locationManager.getDemoSpeed();
        }
        return 0;
    }

    public final void setOffset(int offsetA, int offsetB) {
        if (this.routeTracker != null) {
            this.routeTracker.setOffsets(offsetA, offsetB);
        }
    }

    public final void setLogoPath(String msg) {
        this.commClient.enqueue(new KeyedBlob("", msg, (byte) 1));
    }

    public final void requestSoundArchive(String msg) {
        this.commClient.enqueue(new KeyedBlob("", msg, (byte) 2));
    }

    /**
     * Stores the default point (a fixed one when none is given), creates the
     * map view and passes the home point to the LocationManager.
     */
    private void setRoute(GeoPoint defaultPoint) {
        // After this, key 34 always holds a GeoPoint, which getDefaultPoint casts.
        if (defaultPoint == null) {
            this.responses.put(new Integer(34),
                GeoPoint.parse(new String[]{
                    "441124", "4474508", "30", "0"}, 0));
        } else {
            this.responses.put(new Integer(34), defaultPoint);
        }
        defaultPoint = (GeoPoint) this.responses.get(new Integer(34));
        // This counts the default point as one of the three start-up tasks.
        this.pendingTasks--;
        // A new MapView is built on every call and replaces the old one.
        this.mapView = new MapView(this);
        this.mapView.setCenter(defaultPoint);
        // The home point is filled only when none is stored.
        if (this.gameSettings.homePoint == null) {
            this.gameSettings.setExtraData(defaultPoint);
        }
        this.locationManager.updateLocation(this.gameSettings.homePoint);
    }

    /**
     * Determines the start location: the last known GPS position if it is
     * set, else the stored home point, else the current route.
     */
    public final GeoPoint createDefaultLocation() {
        GeoPoint homeLoc = new GeoPoint();
        if (this.locationManager != null) {
            GeoPoint lastLoc = this.locationManager.getLocation().coord;
            // A last fix at 0,0 with source 0 counts as unset.
            homeLoc.set(lastLoc);
            if (homeLoc.lon != 0 || homeLoc.lat != 0
                    || homeLoc.getSource() != 0) {
                this.gameSettings.setExtraData(homeLoc);
                return homeLoc;
            }
        }
        // A stored but all-zero home point leaves homeLoc as copied from the last fix. The current
        // route is used only when no home point is stored.
        if (this.gameSettings.homePoint != null) {
            if (this.gameSettings.homePoint.lon != 0
                    || this.gameSettings.homePoint.lat != 0
                    || this.gameSettings.homePoint.getSource() != 0) {
                homeLoc.set(this.gameSettings.homePoint);
            }
        } else {
            homeLoc.set(this.currentRoute());
        }
        return homeLoc;
    }

    public final String getValue(int key) {
        return (String) this.responses.get(new Integer(key));
    }

    public final String removeValue(int key) {
        return (String) this.responses.remove(new Integer(key));
    }

    /**
     * Sends a point-of-interest request for the record.
     */
    public final void requestDetails(MenuRecord record) {
        KeyedBlob msg = null;
        if (this.walker != null) {
            // Without a walker, the request uses anchor index 0.
            msg = this.requestBuilder.buildPoiRequest(record, this.walker.anchorIndex);
        } else {
            msg = this.requestBuilder.buildPoiRequest(record, 0);
        }
        if (msg != null) {
            this.commClient.enqueue(msg);
        }
    }

    public final void sendText(String str1, String str2, String str3) {
        if (this.walker == null) {
            // str1 is parsed as the page size of a new walker; an existing walker is kept.
            this.walker = new LayoutWalker(Integer.parseInt(str1));
        }
        KeyedBlob msg = this.requestBuilder.buildTextRequest(str1, str2, str3, 0);
        msg.count = 26;
        this.commClient.enqueue(msg);
    }

    /** Sets the waiting flag; when cleared, the screens get event 21. */
    public final void setBusy(boolean w) {
        this.waiting = w;
        // While waiting is set, nextAction does not return 101.
        if (this.waiting) {
            SoundPlayer.getInstance().pendingCount = 1;
            return;
        }
        MainScreenManager.getInstance().handleEvent(
            new WaypointBatch(21, null, null));
    }

    /** Sends a position request with the status code for the flag and type. */
    public final void requestChange(boolean flag, int flags) {
        KeyedBlob msg = this.requestBuilder.buildPositionRequest(flag, flags);
        // handleStatus reads these codes back: 27 and 31 give mode 1, 28 and 32 mode 2, and 29 and
        // 30 log out. Other types leave count as built.
        switch (flags) {
            case 1:
                if (flag) {
                    msg.count = 28;
                } else {
                    msg.count = 27;
                }
                break;
            case 2:
                if (flag) {
                    msg.count = 32;
                } else {
                    msg.count = 31;
                }
                break;
            case 3:
                if (flag) {
                    msg.count = 30;
                } else {
                    msg.count = 29;
                }
                break;
            default:
                break;
        }
        this.commClient.enqueue(msg);
    }

    /** Checks whether the device supports JPEG. */
    private void detectJpegSupport() {
        // With a null protocol, getSupportedContentTypes lists the types for all protocols. Both
        // JPEG spellings count.
        String[] types = Manager.getSupportedContentTypes(null);
        for (int i = 0; i < types.length; i++) {
            if (types[i].equals("image/jpeg") || types[i].equals("image/jpg")) {
                this.jpegSupported = true;
            }
        }
    }

    /**
     * Clears the screen data and route results; with fullReset also the
     * route start and target.
     */
    public final void resetScreens(boolean fullReset) {
        this.screenData = null;
        if (this.keyValue != null) {
            // This empties the route results but keeps the current offset.
            this.keyValue.applyItems(null, null, 0, this.keyValue.offset, 0);
        }
        if (fullReset) {
            // After a full reset, cacheA and cacheB must be set again before requestRouteWith or
            // onStart reads them.
            this.cacheA = null;
            this.cacheB = null;
        }
        this.mapView.setHighlight((GeoPoint) null);
    }

    public final String getErrorDetails() {
        return new StringBuffer().append("inner Error:").append(this.commClient.errorText)
                .append(" lastExternalErrorCode:")
                .append(this.commClient.errorCode).toString();
    }

    /**
     * Returns true when the strings are not loaded and the stored profile name is empty.
     */
    public static boolean isConnected() {
        if (!LocaleStrings.getInstance().loaded && TextUtils.isEmpty(DataStore.getInstance().loadProfileName())) {
            return true;
        }
        return false;
    }

    /**
     * This adds one more list to wait for before nextAction can finish start-up.
     */
    public final void incrementPending() {
        this.pendingRequests++;
    }

    /**
     * Clears the stored sounds, images and settings, closes the profile
     * store and marks the controller as shut down.
     */
    public final void shutdown() {
        DataStore store;
        (store = DataStore.getInstance()).clearSounds();
        store.closeProfileStore();
        store.clearImages();
        store.clearSettings();
        // The flag is set last; from now on saveState only releases GPS and stops the client.
        this.shutdownFlag = true;
    }

    public final void removeListenerEvent(NavigationState sink) {
        this.commClient.removeListener(sink);
    }
}
