/*
 * Builds '#'-delimited request strings for a map and search server, queues them as recycled
 * RequestBuffer entries on gpsManager, and parses replies in handleCommOK into fields screens
 * read: address and point results, tile symbols, route segments, text resources and authorization
 * level. The command number picks the builder and, as request.tag, the reply parser. Paging
 * cursors such as routeSeqInit, altSeq, routeSeq and resultCount are written by parsers and read
 * by the next builder call. A 116:2 status sends command 11, whose reply opens a new session and
 * resends the request remembered in state and stateMessage.
 */
package locatioNet;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class NavProtocol {
	private String searchText = "";
	private String dictionaryId = "13";
	private String searchCity = "";
	private String routeFrom = "";
	private String routeTo = "";
	private String areaFilter = "";
	private String classFilter = "";
	/**
	 * Command of a request that failed and may need a resend once a new session opens; -1 means
	 * nothing is waiting. Error branches of handleCommOK set it, and the command 11 reply consumes
	 * and resets it.
	 */
	public byte state = -1;
	/**
	 * Argument for that resend; a value containing '#' marks a queueRequest list, which is resent
	 * through requestArgs instead of sendSimpleCommand.
	 */
	public String stateMessage = "";
	/**
	 * Set when a map tile request (tag 13) hit an expired session; after the new session opens,
	 * tiles without data or image are reset, map pages are requested again, and it is cleared.
	 */
	public boolean resetPending = false;
	/**
	 * Working records per slot, each array sized by ItemRecord.fieldCount: slot 0 serves the go
	 * search, slot 1 the info commands 6 to 8 and slot 3 the dictionary, poi and kind requests.
	 */
	protected ItemRecord[] cellValues;
	protected ItemRecord[] defaultEntries;
	/**
	 * Result lists per slot as filled by parseGoResponse (0), parseRouteBlock (1) and
	 * parseDictBlock (3).
	 */
	protected ItemRecord[][] entryGroups;
	protected int listType;
	/**
	 * Paging cursor of info replies, read in parseRouteBlock; non-zero makes buildInfoRequest
	 * continue a result set instead of starting one.
	 */
	private int routeSeq = 0;
	public int routeStatus = 0;
	/**
	 * Window of info results asked for; it starts at 0..9 and moves by 10 per page, for example
	 * from 0/9 to 10/19 going forward.
	 */
	public int offsetX = 0;
	public int offsetY = 9;
	protected int entryIndex;
	/**
	 * Paging cursor of go replies, set by parseGoResponse and used by buildGoRequest, whose window
	 * is routeX/routeY.
	 */
	private int routeSeqInit = 0;
	public int pointCount = 0;
	public int routeX = 0;
	public int routeY = 9;
	public MapPoint currentPoint;
	/**
	 * Paging cursor of RQRO replies, set per block in parseSearchResponse; zero makes the next
	 * buildPointRequest send start and end points instead of continuing.
	 */
	protected int resultCount = 0;
	/**
	 * Id written into each point block and stamped into tile.zoom, so parseSearchResponse can give
	 * a reply block to the tile that asked for it; it starts at 1 and parseSearchResponse sets a
	 * matched tile.zoom back to 0.
	 */
	protected int nextRequestId = 1;
	public int totalCount = 0;
	public int pageIndex = 0;
	public int resultX = 0;
	public int resultY = 9;
	public int totalEntries = 0;
	protected MapPoint startPoint;
	protected MapPoint endPoint;
	protected int resultTotal;
	protected String resultTitle;
	protected String[] pageKeys;
	protected MapPoint[] pointGroup;
	protected PlaceRecord[] segments;
	protected MapPoint[] points;
	protected int pointIndex;
	protected TreeParser messageParser;
	protected int mode = 0;
	int currentPos = 1;
	int savedPos = 1;
	Vector pendingLines;
	Vector requestQueue;
	int lastSlot = 0;
	String lastMessage;
	private String lastFlag;
	/**
	 * Resource names indexed by the code sent in RQRS requests; every constructor call fills it
	 * again, and slot 14 stays null.
	 */
	private static String[] commandNames = null;
	int queueSize = 0;
	/**
	 * Head of a singly linked list of spent RequestBuffer entries, linked through next and changed
	 * only inside the synchronized obtainEntry and releaseEntry.
	 */
	RequestBuffer freeList = null;
	public String[] lines;
	public String[] keyValueLines;
	public String[] lineKeys;
	public String[] keyNames;
	public Hashtable nameToGroup;
	public String[] requestArgs;
	public String versionString;
	public String[] versionNames;
	public String dictionaryVersion;
	public String textContent;
	public String[] textLines;
	public String concatenatedText;
	public String[] tokenList;
	public String itemContent;
	public String[] itemLines;
	private int altSeq = 0;
	private int poiSeq = 0;
	public int resultMax = 0;
	public int altOffsetX = 0;
	public int altOffsetY = 9;
	public String[] itemNames;
	public String[] itemValues;
	String[] kinds;
	String[] kindValues;
	boolean kindsArrived = false;
	boolean hasMessage = false;
	public String rawItems;
	public String[] rawItemLines;
	public String[] itemCodes;
	public String[] itemCodeNames;
	public String[] resultLines;
	public String[] fieldValues;
	protected boolean sessionOpen;
	public String[] headerFields;
	public String searchLabelText;
	public String footerText;
	public String helpText;
	public String titleText;
	public String advertisements;
	protected DataModel connection;
	/**
	 * Static, so shared by every instance and reset by each constructor: authLevel ends as 0, 1 or
	 * 2 after parseSessionId or an accepted RQPV reply, and authValid as parseSessionId maps it.
	 */
	public static int authLevel;
	public static boolean authValid;
	/**
	 * Six static slots per request group: a flag is set to 1 when a request of the group is built,
	 * and cleared with its counter bumped when the reply is handled while the session is open.
	 * Slot 0 serves command 2, slot 1 commands 6 to 8, slot 2 command 3, slot 3 command 4 and slot
	 * 5 commands 5 and 17.
	 */
	private static int[] requestFlags;
	protected static int[] requestCounters;

	/**
	 * Every construction rebuilds the static command table, flags and counters and zeroes the
	 * authorization, so a second instance resets what the first one counted. kinds starts empty so
	 * indexOfString can search it before any kind list arrives.
	 */
	public NavProtocol(DataModel connection) {
		authLevel = 0;
		authValid = false;
		nameToGroup = new Hashtable();
		this.connection = connection;
		headerFields = new String[1];
		sessionOpen = false;
		pendingLines = new Vector();
		requestQueue = new Vector();
		cellValues = new ItemRecord[ItemRecord.fieldCount];
		defaultEntries = new ItemRecord[ItemRecord.fieldCount];
		entryGroups = new ItemRecord[ItemRecord.fieldCount][0];
		listType = 0;
		resultCount = 0;
		resultTotal = 0;
		versionString = null;
		versionNames = null;
		dictionaryVersion = null;
		lines = null;
		requestArgs = null;
		fieldValues = null;
		concatenatedText = null;
		tokenList = null;
		textContent = null;
		textLines = null;
		itemContent = null;
		itemLines = null;
		itemNames = null;
		itemValues = null;
		rawItems = null;
		rawItemLines = null;
		itemCodes = null;
		itemCodeNames = null;
		resultLines = null;
		keyValueLines = null;
		keyNames = null;
		lineKeys = null;
		initArrays();
		initCommandNames();
		kinds = new String[0];
	}

	private void initCommandNames() {
		commandNames = new String[50];
		commandNames[0] = "";
		commandNames[1] = "ABOUT";
		commandNames[2] = "TERMS_OF_USE";
		commandNames[3] = "COUNTRIES";
		commandNames[4] = "ROUTE_INSTRUCTIONS";
		commandNames[5] = "VECTOR_MAP";
		commandNames[6] = "AERIAL_MAP";
		commandNames[42] = "HYBRID_MAP";
		commandNames[7] = "RASTER_MAP";
		commandNames[8] = "MAP_SCALE";
		commandNames[9] = "LAST_SEARCH_INFO";
		commandNames[10] = "SUPPORTED_LANGUAGES";
		commandNames[11] = "GET_VERSION_k800i";
		commandNames[12] = "GET_COMPATABILITY_COMMAND";
		commandNames[13] = "DICTIONARY_VERSION";
		commandNames[45] = "ADV_1";
		commandNames[46] = "ADV_2";
		commandNames[47] = "ADV_3";
		commandNames[48] = "ADV_4";
		commandNames[15] = "DEFAULT_COORD";
		commandNames[16] = "GET_CLASSIFICATION_LIST";
		commandNames[17] = "GET_AREA_LIST";
		commandNames[18] = "DICTIONARY";
		commandNames[25] = "SEARCH_ADDRESS_HELP";
		commandNames[26] = "SEARCH_IN_CITY_HELP";
		commandNames[27] = "SEARCH_AROUND_FAVORITE_HELP";
		commandNames[29] = "ROUTE_NEW_HELP";
		commandNames[28] = "SEARCH_GOLDEN_PAGES_HELP";
		commandNames[30] = "ROUTE_SETTINGS_HELP";
		commandNames[31] = "COUNTRY_CHANGE_HELP";
		commandNames[32] = "LANGUAGE_CHANGE_HELP";
		commandNames[19] = "SEARCH_ALL_HELP";
		commandNames[20] = "NAV_ROUTE_ALL_HELP";
		commandNames[21] = "MAP_ALL_HELP";
		commandNames[23] = "POI_SEARCH_ALL_HELP";
		commandNames[22] = "TOOLS_ALL_HELP";
		commandNames[24] = "";
		commandNames[33] = "RESULTS_ADDRESS_HELP";
		commandNames[34] = "RESULTS_IN_CITY_HELP";
		commandNames[35] = "RESULTS_AROUND_FAVORITE_HELP";
		commandNames[36] = "RESULTS_GOLDEN_PAGES_HELP";
		commandNames[37] = "RESULTS_ROUTE_INSTRUCTIONS_HELP";
		commandNames[38] = "RESULTS_FAVORITES_HELP";
		commandNames[49] = "REGISTRATION_RULES";
		commandNames[40] = "AERIAL_MAP_PROVIDER";
		commandNames[39] = "VECTOR_MAP_PROVIDER";
		commandNames[41] = "RASTER_MAP_PROVIDER";
		commandNames[43] = "TBT_NAVIGATION_HELP";
		commandNames[44] = "BLUETOOTH_SCAN_HELP";
	}

	/**
	 * Linear search returning the first slot that holds name, or -1; null slots are skipped and an
	 * empty name matches slot 0. Example: "COUNTRIES" gives 3.
	 */
	private int indexOfName(String name) {
		for (int index = 0; index < 50; ++index) {
			if (commandNames[index] != null && commandNames[index].equals(name)) {
				return index;
			}
		}

		return -1;
	}

	/**
	 * Multi-argument form of buildAndQueueRequest; only commands 2 and 9 add a body, other
	 * commands queue the encoded empty buffer. args is kept in requestArgs so an expired-session
	 * resend can rebuild the request, and request.text becomes "#a#b...", always starting with
	 * '#'; for command 9 that '#' later makes handleCommOK resend through this method.
	 */
	public final void queueRequest(int screenMode, int command, int count, String[] args) {
		StringBuffer buffer = new StringBuffer();
		RequestBuffer request = this.obtainEntry();
		// Rebuilds the request header before requestText is copied into the body; -1 is the value
		// indexOfName gives for an unknown name.
		MapMIDlet.instance.gpsManager.buildRequest(-1);
		this.requestArgs = args;
		switch(command) {
		case 2:
			requestFlags[0] = 1;
			this.currentPoint = null;
			buffer.append(MapMIDlet.instance.gpsManager.requestText);
			buffer.append("$$");
			buffer.append("RQGO");
			buffer.append("#");
			buffer.append(count);
			buffer.append("#");

			// One location block per argument under a single "RQGO#count#" prefix. Each argument
			// is first wrapped as a caret record in cellValues[0], which parseGoResponse uses to
			// fill fields a result lacks, and headerOnly keeps buildGoRequest from adding its own
			// RQGO prefix.
			for(int index = 0; index < count; ++index) {
				this.cellValues[0] = new ItemRecord((new StringBuffer()).append("0^Israel^Israel^^").append(args[index]).append("^^^^^^^^").toString());
				buffer.append((Object)this.buildGoRequest(1, index + 1, this.routeFrom, this.routeTo, (byte)3, (byte)100, true));
			}
			break;
		case 9:
			buffer.append(MapMIDlet.instance.gpsManager.requestText);
			buffer.append("$$");
			buffer.append("RQRS");
			buffer.append("#");
			buffer.append(count);
			buffer.append("#");

			// Each argument becomes "code#name#"; the code is left empty for a name not in
			// commandNames, and request.kind keeps the code of the last known name.
			for(int index = 0; index < count; ++index) {
				if(this.indexOfName(args[index]) != -1) {
					buffer.append(this.indexOfName(args[index]));
					request.kind = this.indexOfName(args[index]);
				}

				buffer.append("#");
				buffer.append(args[index]);
				buffer.append("#");
			}
			break;
		default:
			break;
		}

		// Encoded with DataModel's charset; its length is handed to prepare before the bytes are
		// attached.
		byte[] encoded = this.connection.encode(buffer);
		request.prepare(encoded.length, this, screenMode, command);
		request.buffer = encoded;
		StringBuffer names = new StringBuffer();

		for(int index = 0; index < count; ++index) {
			names.append("#");
			names.append(args[index]);
		}

		request.text = names.toString();
		// Added behind the waiting requests, then gpsManager is woken.
		MapMIDlet.instance.gpsManager.addLast(request);
		MapMIDlet.instance.gpsManager.wakeUp();
		System.gc();
	}

	/**
	 * Same result as text.indexOf('#') >= 0; handleCommOK uses it to tell a queueRequest list from
	 * a single argument.
	 */
	private boolean containsHash(String text) {
		boolean found = false;
		char[] hash = "#".toCharArray();

		for(int index = 0; index < text.length(); ++index) {
			if(text.charAt(index) == hash[0]) {
				found = true;
				break;
			}
		}

		return found;
	}

	/**
	 * Returns the rest of the line after key and one more character, taken from the first
	 * occurrence of key in textContent; the key must be present and its line must end with a
	 * newline. Example: textContent "a=1\nmode=2\n" and key "mode" give start 4+4+1 = 9, end 10
	 * and the value "2".
	 */
	public final String extractValue(String key) {
		if (this.textContent != null) {
			int start = this.textContent.indexOf(key) + key.length() + 1;
			int end = this.textContent.indexOf("\n", start);
			return this.textContent.substring(start, end);
		} else {
			return "";
		}
	}

	/**
	 * option matters only for command 5, where "azimutFromGPS" makes the results request carry the
	 * GPS heading.
	 */
	public final void sendCommand(int screenMode, int command, String argument, String option) {
		this.buildAndQueueRequest(screenMode, command, argument, option);
	}

	public final void sendSimpleCommand(int screenMode, int command, String argument) {
		this.buildAndQueueRequest(screenMode, command, argument, "");
	}

	/**
	 * Builds one request body by command, wraps it in a recycled RequestBuffer and queues it.
	 * Bodies begin with gpsManager.requestText and "$$", except for commands 3 and 13 and unknown
	 * commands, which send an empty body, and command 21, whose builder adds the prefix itself.
	 * Commands that parse argument as a number (2, 4, 5, 6 to 8, 17, 21) take a direction: 1
	 * starts or restarts a page set, 2 moves forward, 3 back. Commands 11, 12 and 17 go to the
	 * head of the queue, the rest to the tail.
	 */
	private void buildAndQueueRequest(int screenMode, int command, String argument, String option) {
		StringBuffer buffer = new StringBuffer();
		RequestBuffer request = this.obtainEntry();
		// The resource code of argument, or -1, is handed to buildRequest before requestText is
		// read.
		int commandIndex = this.indexOfName(argument);
		MapMIDlet.instance.gpsManager.buildRequest(commandIndex);
		switch(command) {
		case 2:
			requestFlags[0] = 1;
			this.currentPoint = null;
			// Drops earlier go results so parseGoResponse starts a fresh list.
			this.entryGroups[0] = null;
			buffer.append(MapMIDlet.instance.gpsManager.requestText);
			buffer.append("$$");
			buffer.append((Object)this.buildGoRequest(Integer.parseInt(argument), 77, this.routeFrom, this.routeTo, (byte)3, (byte)100, false));
			break;
		case 3:
			requestFlags[2] = 1;
			break;
		case 4:
			requestFlags[3] = 1;
			buffer.append(MapMIDlet.instance.gpsManager.requestText);
			buffer.append("$$");
			buffer.append((Object)this.buildRouteRequest(Integer.parseInt(argument), (byte)77, this.dictionaryId, this.searchCity, (byte)3, (byte)100));
			break;
		case 5:
			// The navigation manager's pending work runs before the results request is built, and
			// slot 5 is marked pending.
			MapMIDlet.instance.navigationManager.processPending();
			requestFlags[5] = 1;
			buffer.append(MapMIDlet.instance.gpsManager.requestText);
			buffer.append("$$");
			buffer.append((Object)this.buildResultsRequest(Integer.parseInt(argument), null, (byte)77, this.areaFilter, this.classFilter, (byte)3, (byte)100, false, option.equals("azimutFromGPS")));
			break;
		case 6:
		case 7:
		case 8:
			requestFlags[1] = 1;
			buffer.append(MapMIDlet.instance.gpsManager.requestText);
			buffer.append("$$");
			// Commands 6 to 8 share one builder, which uses command to choose the content; the
			// header carries "2" and the search text.
			buffer.append((Object)this.buildInfoRequest(Integer.parseInt(argument), (byte)77, "2", this.searchText, (byte)3, (byte)100, command));
			break;
		case 9:
			buffer.append(MapMIDlet.instance.gpsManager.requestText);
			buffer.append("$$");
			// Single-name resource request; the earlier resource texts are cleared below, so
			// screens read null until the reply arrives.
			buffer.append("RQRS#1#");
			if(this.indexOfName(argument) != -1) {
				buffer.append(this.indexOfName(argument));
				request.kind = this.indexOfName(argument);
			}

			buffer.append("#");
			buffer.append(argument);
			buffer.append("#");
			this.lines = null;
			this.resultLines = null;
			this.keyValueLines = null;
			this.keyNames = null;
			break;
		case 11:
			buffer.append(MapMIDlet.instance.gpsManager.requestText);
			buffer.append("$$");
			// Session opening request; its reply is handled as tag 11, which stores defaultId and
			// the session id.
			buffer.append("RQSE#");
			buffer.append("0");
			buffer.append("#");
			buffer.append("1#");
			break;
		case 12:
			// Command 12 rebuilds the header through buildSimpleRequest and sends maxValue, the
			// session id from parseSessionId or 999 after resetSession.
			MapMIDlet.instance.gpsManager.buildSimpleRequest(commandIndex);
			buffer.append(MapMIDlet.instance.gpsManager.requestText);
			buffer.append("$$");
			buffer.append("RQSE#");
			buffer.append(MapMIDlet.instance.maxValue);
			buffer.append("#");
			buffer.append("2#");
			break;
		case 13:
			break;
		case 14:
		case 16:
			buffer.append(MapMIDlet.instance.gpsManager.requestText);
			buffer.append("$$");
			// RQPV bodies of commands 14 to 20 share one layout: a location header with id 1 and
			// empty strings, a code (1 for 14/16, 3 for 15/18, 2 for 19/20), defaultId, sixteen
			// empty fields and the text "Monthly" for 14, 15 and 19 or "Monthly TBT" for 16, 18
			// and 20.
			buffer.append("RQPV#1#");
			buffer.append((Object)this.appendLocationHeader(1, "", "", (byte)3, (byte)100));
			buffer.append("1");
			buffer.append("#");
			buffer.append("#");
			buffer.append("1#");
			buffer.append(MapMIDlet.instance.defaultId);
			buffer.append("#");
			buffer.append("################");
			if(command == 14) {
				buffer.append("Monthly");
			} else {
				buffer.append("Monthly TBT");
			}

			buffer.append("#");
			break;
		case 15:
		case 18:
			buffer.append(MapMIDlet.instance.gpsManager.requestText);
			buffer.append("$$");
			buffer.append("RQPV#1#");
			buffer.append((Object)this.appendLocationHeader(1, "", "", (byte)3, (byte)100));
			buffer.append("3");
			buffer.append("#");
			buffer.append("#");
			buffer.append("1#");
			buffer.append(MapMIDlet.instance.defaultId);
			buffer.append("#");
			buffer.append("################");
			if(command == 15) {
				buffer.append("Monthly");
			} else {
				buffer.append("Monthly TBT");
			}

			buffer.append("#");
			break;
		case 17:
			MapMIDlet.instance.navigationManager.processPending();
			requestFlags[5] = 1;
			buffer.append(MapMIDlet.instance.gpsManager.requestText);
			buffer.append("$$");
			// Like command 5, but always with a fixed range and the GPS heading.
			buffer.append((Object)this.buildResultsRequest(Integer.parseInt(argument), null, (byte)77, this.areaFilter, this.classFilter, (byte)3, (byte)100, true, true));
			break;
		case 19:
		case 20:
			buffer.append(MapMIDlet.instance.gpsManager.requestText);
			buffer.append("$$");
			buffer.append("RQPV#1#");
			buffer.append((Object)this.appendLocationHeader(1, "", "", (byte)3, (byte)100));
			buffer.append("2");
			buffer.append("#");
			buffer.append("#");
			buffer.append("1#");
			buffer.append(MapMIDlet.instance.defaultId);
			buffer.append("#");
			buffer.append("################");
			if(command == 19) {
				buffer.append("Monthly");
			} else {
				buffer.append("Monthly TBT");
			}

			buffer.append("#");
			break;
		case 21:
			this.lines = null;
			// buildPoiRequest writes its own requestText and "$$" prefix.
			buffer.append((Object)this.buildPoiRequest(Integer.parseInt(argument), (byte)77, this.dictionaryId, this.searchCity, (byte)3, (byte)100));
			break;
		case 22:
			// Kind list request: works on a new ItemRecord built from the slot 3 working record
			// and sends its field 12 after the region name.
			ItemRecord record = new ItemRecord(this.cellValues[3]);
			buffer.append(MapMIDlet.instance.gpsManager.requestText);
			buffer.append("$$");
			buffer.append("RQII#1#");
			buffer.append((Object)this.appendLocationHeader(1, this.dictionaryId, this.searchCity, (byte)3, (byte)100));
			buffer.append("0#");
			buffer.append("0#");
			buffer.append("##");
			buffer.append("0#");
			buffer.append("0#");
			buffer.append(MapMIDlet.instance.regionName);
			buffer.append("#");
			buffer.append(record.fields[12]);
			break;
		// Unknown commands still queue an empty body.
		default:
			(new StringBuffer()).append("Insert Request, Illigal code: ").append(command).toString();
			break;
		}

		byte[] encoded = this.connection.encode(buffer);
		request.prepare(encoded.length, this, screenMode, command);
		request.buffer = encoded;
		// Kept with the request; for command 9 handleCommOK copies it into stateMessage so a
		// resend after an expired session reuses it.
		request.text = argument;
		if(command != 11 && command != 12 && command != 17) {
			MapMIDlet.instance.gpsManager.addLast(request);
		} else {
			MapMIDlet.instance.gpsManager.addFirst(request);
		}

		MapMIDlet.instance.gpsManager.wakeUp();
	}

	/**
	 * Requests map symbols for a list of tiles as one RQRO body with one point block per tile;
	 * buildPointRequest stamps each tile with its block id, and the request is tagged 13, whose
	 * reply never touches requestCounters.
	 */
	public final void sendVectorRequest(int screenMode, String argument, Vector tiles) {
		StringBuffer buffer;
		(buffer = new StringBuffer()).append(MapMIDlet.instance.gpsManager.requestText);
		buffer.append("$$");
		buffer.append((Object)this.buildResultsRequest(Integer.parseInt(argument), tiles, (byte)77, this.areaFilter, this.classFilter, (byte)3, (byte)100, false, false));
		RequestBuffer request = this.obtainEntry();
		byte[] encoded = this.connection.encode(buffer);
		request.prepare(encoded.length, this, screenMode, 13);
		request.buffer = encoded;
		request.text = argument;
		MapMIDlet.instance.gpsManager.addLast(request);
		MapMIDlet.instance.gpsManager.wakeUp();
	}

	protected final void initArrays() {
		requestCounters = new int[6];
		requestFlags = new int[6];

		for(int index = 0; index < 6; ++index) {
			requestCounters[index] = 0;
			requestFlags[index] = 0;
		}

	}

	protected final int getResponseCount(int index) {
		return requestCounters[index];
	}

	protected final int getPendingFlag(int index) {
		return requestFlags[index];
	}

	/**
	 * Clears the results slot and drops every result structure of the last search, nulling each
	 * entry before dropping its array.
	 */
	protected final void resetState() {
		try {
			requestCounters[5] = 0;
			requestFlags[5] = 0;
		} catch (Exception e) {
		}

		if(this.pageKeys != null) {
			for(int index = 0; index < this.pageKeys.length; ++index) {
				this.pageKeys[index] = null;
			}

			this.pageKeys = null;
		}

		this.pointIndex = 0;
		if(this.segments != null) {
			for(int index = 0; index < this.segments.length; ++index) {
				this.segments[index] = null;
			}

			this.segments = null;
		}

		if(this.points != null) {
			for(int index = 0; index < this.points.length; ++index) {
				this.points[index] = null;
			}

			this.points = null;
		}

		this.totalCount = 0;
		if(this.pointGroup != null) {
			for(int index = 0; index < this.pointGroup.length; ++index) {
				this.pointGroup[index] = null;
			}

			this.pointGroup = null;
		}

	}

	protected final void resendPending() {
		for(RequestBuffer request = this.freeList; request != null; request = request.next) {
			if(request.kind == 13) {
				request.clear();
				this.releaseEntry(request);
			}
		}

	}

	/**
	 * Returns to the free list each entry gpsManager.removeMatching(-1) hands back, until it
	 * returns null; the session-open path calls it under stateLock.
	 */
	final void processQueue() {
		RequestBuffer request;
		while((request = MapMIDlet.instance.gpsManager.removeMatching(-1)) != null) {
			this.releaseEntry(request);
		}

	}

	/**
	 * Handles one finished request by its tag: finds the reply marker and parses what follows
	 * under stateLock, or, when the marker is missing, remembers the command in state and
	 * stateMessage and lets parseErrorResponse decide. Returns true only for a non-zero status on
	 * a tag other than 12 or an exception while opening the session. The request goes back to the
	 * free list at the end, except after an accepted RQPV reply for tags 14, 16, 19 and 20, which
	 * return false early.
	 */
	final boolean handleCommOK(RequestBuffer request, int length, byte[] data) {
		boolean failed = false;
		boolean handled = true;
		// Tag 12 replies are taken even with a non-zero status; any other failed transfer shows a
		// generic message and skips parsing.
		if(request.tag != 12 && request.status != 0) {
			MapMIDlet.instance.showMessage(Strings.text[129], 14, Strings.text[91], 0, Strings.text[190], 1, false);
			BaseScreen.debugFlag = true;
			failed = true;
		} else {
			switch(request.tag) {
			case 2: {
				String marker = "$$RSGO";
				int position;
				// A marker at index 0 counts as missing, since the test is > 0; data starts 9
				// bytes past the six-byte marker, three bytes after its end.
				if((position = this.connection.indexOfBytes(marker, data, 0, length)) > 0) {
					int start = position + 9;
					synchronized(MapMIDlet.stateLock) {
						this.parseGoResponse(start, data);
					}
				} else {
					// Remembered with argument "1", a fresh start, in case the error turns out to
					// be an expired session.
					this.state = 2;
					this.stateMessage = String.valueOf(1);
					// parseErrorResponse returns false for statuses it leaves to the caller; then
					// the go results become an empty list of 10 and the slot counter is not
					// bumped.
					if(!(handled = this.parseErrorResponse(request, length, data, position, marker))) {
						this.pointCount = 0;
						if(this.entryGroups[0] == null) {
							this.entryGroups[0] = new ItemRecord[10];
						}

						this.entryIndex = 0;
					}
				}

				if(this.sessionOpen && handled) {
					++requestCounters[0];
					requestFlags[0] = 0;
				}
				break;
			}
			case 3:
				if(this.sessionOpen) {
					++requestCounters[2];
					requestFlags[2] = 0;
				}
				break;
			case 4: {
				String marker = "$$RSII";
				int position;
				if((position = this.connection.indexOfBytes(marker, data, 0, length)) > 0) {
					int start = position + 9;
					synchronized(MapMIDlet.stateLock) {
						this.parseDictBlock(start, data, request.tag);
					}
				} else {
					this.state = 4;
					this.stateMessage = String.valueOf(1);
					if(!this.parseErrorResponse(request, length, data, position, marker)) {
						this.resultMax = 0;

						for(int index = 0; index < this.entryGroups[3].length; ++index) {
							// Clears every entry of the previous dictionary list.
							this.entryGroups[3][index].clear();
						}
					}
				}

				if(this.sessionOpen) {
					++requestCounters[3];
					requestFlags[3] = 0;
				}
				break;
			}
			case 5:
			case 13:
			case 17: {
				String marker = "$$RSRO";
				int position;
				if((position = this.connection.indexOfBytes(marker, data, 0, length)) > 0) {
					// RSRO data starts 7 bytes past the marker position, just after the six-byte
					// marker and the byte that follows it.
					int start = position + 7;
					synchronized(MapMIDlet.stateLock) {
						this.parseSearchResponse(start, data);
					}
				} else {
					this.state = (byte)request.tag;
					this.stateMessage = String.valueOf(1);
					if(!(handled = this.parseErrorResponse(request, length, data, position, marker))) {
						this.resultCount = 0;
						this.pointGroup = null;
						this.pointIndex = 0;
						// Only tag 5 clears its pending flag on such an error; tag 17 leaves slot
						// 5 set.
						if((byte)request.tag == 5) {
							requestFlags[5] = 0;
						}
					}
				}

				// Tile requests (tag 13) never touch the counters of slot 5.
				if(this.sessionOpen && handled && request.tag != 13) {
					++requestCounters[5];
					requestFlags[5] = 0;
				}
				break;
			}
			case 6:
			case 7:
			case 8: {
				String marker = "$$RSII";
				int position;
				if((position = this.connection.indexOfBytes(marker, data, 0, length)) > 0) {
					int start = position + 9;
					synchronized(MapMIDlet.stateLock) {
						this.parseRouteBlock(start, data);
					}
				} else {
					this.state = (byte)request.tag;
					this.stateMessage = String.valueOf(1);
					if(!this.parseErrorResponse(request, length, data, position, marker)) {
						this.routeStatus = 0;

						for(int index = 0; index < this.entryGroups[1].length; ++index) {
							this.entryGroups[1][index].clear();
						}
					}
				}

				if(this.sessionOpen) {
					++requestCounters[1];
					requestFlags[1] = 0;
				}
				break;
			}
			case 9: {
				String marker = "$$RSRS";
				int position;
				if((position = this.connection.indexOfBytes(marker, data, 0, length)) > 0) {
					// RSRS data is read 7 bytes past the marker; parseResourceNotice hands each
					// resource to handleInfo.
					this.parseResourceNotice(position + 7, data, request);
					break;
				}

				this.state = 9;
				// Keeps the request's name text so the session-open path can resend it; a '#' in
				// it routes the resend to queueRequest.
				this.stateMessage = request.text;
				this.parseErrorResponse(request, length, data, position, marker);
				break;
			}
			case 11:
				try {
					int position;
					if((position = this.connection.indexOfBytes("$$RSMR", data, 0, length)) < 0) {
						// Without an RSMR block nothing is stored; screens with screenState 1200
						// pass 30 and Strings.text[97], others 14 and Strings.text[91].
						MapMIDlet.instance.showMessage(Strings.text[129], MapMIDlet.instance.currentScreen.screenState == 1200?30:14, MapMIDlet.instance.currentScreen.screenState == 1200?Strings.text[97]:Strings.text[91], 0, Strings.text[190], 1, false);
						break;
					}

					String[] id = new String[1];
					// The id is read 9 bytes past the RSMR marker and becomes defaultId, which the
					// RQPV bodies send.
					this.connection.readFields(1, id, position + 9, data);
					MapMIDlet.instance.defaultId = id[0];
					MapMIDlet.instance.gpsManager.buildRequest(1);
					this.sessionOpen = true;
					int sessionPosition;
					// RSSE is searched from the RSMR position on, so it must come after it in the
					// reply.
					if((sessionPosition = this.connection.indexOfBytes("$$RSSE", data, position, length)) <= 0) {
						MapMIDlet.instance.showMessage(Strings.text[129], MapMIDlet.instance.currentScreen.screenState == 1200?30:14, MapMIDlet.instance.currentScreen.screenState == 1200?Strings.text[97]:Strings.text[91], 0, Strings.text[190], 1, false);
						break;
					}

					int start = sessionPosition + 7;
					synchronized(MapMIDlet.stateLock) {
						this.parseSessionId(start, data);
					}

					// With authLevel 0, start screens (screenState below 1200) show the
					// Strings.text[195] notice; in either case nothing is resent.
					if(authLevel == 0) {
						if(MapMIDlet.instance.currentScreen.screenState < 1200) {
							MapMIDlet.instance.showMessage(Strings.text[195], 12, Strings.text[97], 0, Strings.text[190], 1, true);
							failed = false;
							if(MapMIDlet.instance.currentScreen != null) {
								((Canvas)MapMIDlet.instance.currentScreen).repaint();
							}
						}
						break;
					}

					// The header is rebuilt without a resource code before any resend.
					MapMIDlet.instance.gpsManager.buildRequest(-1);
					// Resend the request that failed because the session had expired
					if(this.state != -1) {
						// A '#' in stateMessage marks a queueRequest list; requestArgs still holds
						// that list because only queueRequest writes it.
						if(!this.containsHash(this.stateMessage)) {
							this.sendSimpleCommand(MapMIDlet.instance.screenMode, this.state, this.stateMessage);
						} else {
							this.queueRequest(MapMIDlet.instance.screenMode, this.state, this.requestArgs.length, this.requestArgs);
						}

						// Cleared so a later session opening resends nothing.
						this.state = -1;
						this.stateMessage = "";
						break;
					}

					// Only after a tile request failed: tiles with neither data nor image are
					// reset, pages, queue and free list are reworked, then navigation restarts
					// with a results request when routing is on, or map pages are sent again
					// otherwise.
					if(this.resetPending) {
						synchronized(MapMIDlet.stateLock) {
							for(Tile tile = MapMIDlet.instance.navigationManager.firstSquare.firstTile; tile != null; tile = tile.next) {
								if(tile.imageData == null && tile.image == null) {
									tile.reset();
								}
							}

							MapMIDlet.instance.navigationManager.resetPages();
							this.processQueue();
							this.resendPending();
						}

						if(MapMIDlet.instance.navigationManager.routeEnabled) {
							this.resetNavigation();
							MapMIDlet.instance.mapView.sendSimpleCommand(83886085, 5, String.valueOf(1));
							MapMIDlet.instance.switchScreen(83886085, 0);
						} else {
							BaseScreen.debugFlag = true;
							MapMIDlet.instance.navigationManager.sendPages();
						}

						this.resetPending = false;
					}
					break;
				} catch (Exception e) {
					MapMIDlet.instance.showMessage(Strings.text[129], 14, Strings.text[91], 0, Strings.text[190], 1, true);
					failed = true;
					BaseScreen.debugFlag = true;
					break;
				}
			case 12:
				// Tag 12 carries no body to parse; its reply only marks the MIDlet ready.
				MapMIDlet.instance.isReady = true;
				break;
			case 14:
			case 16: {
				String marker = "$$RSPV";
				int position;
				if((position = this.connection.indexOfBytes(marker, data, 0, length)) <= 0) {
					this.state = (byte)request.tag;
					this.stateMessage = String.valueOf(1);
					this.parseErrorResponse(request, length, data, position, marker);
					break;
				}

				int start = position + 7;
				boolean accepted;
				synchronized(MapMIDlet.stateLock) {
					// checkError shows the server's message itself when the RSPV reply carries an
					// error, so a false result needs no further handling here.
					accepted = this.checkError(start, data, request.tag);
				}

				// Tag 14 grants level 1 and tag 16 level 2; this path returns before the request
				// is released.
				if(accepted) {
					if(request.tag == 14) {
						authLevel = 1;
					} else {
						authLevel = 2;
					}

					MapMIDlet.instance.hideMessage();
					MapMIDlet.instance.switchScreen(33555658, 0);
					return false;
				}
				break;
			}
			case 15:
			case 18: {
				String marker = "$$RSPV";
				int position;
				if((position = this.connection.indexOfBytes(marker, data, 0, length)) <= 0) {
					this.state = (byte)request.tag;
					this.stateMessage = String.valueOf(1);
					this.parseErrorResponse(request, length, data, position, marker);
					break;
				}

				int start = position + 7;
				boolean accepted;
				synchronized(MapMIDlet.stateLock) {
					accepted = this.checkError(start, data, request.tag);
				}

				if(accepted) {
					MapMIDlet.instance.showMessage(Strings.text[212], 30, Strings.text[97], 0, Strings.text[190], 2, false);
					failed = false;
				}
				break;
			}
			case 19:
			case 20: {
				String marker = "$$RSPV";
				int position = this.connection.indexOfBytes(marker, data, 0, length);
				if(position <= 0) {
					this.state = (byte)request.tag;
					this.stateMessage = String.valueOf(1);
					this.parseErrorResponse(request, length, data, position, marker);
					break;
				}

				int start = position + 7;
				boolean accepted;
				synchronized(MapMIDlet.stateLock) {
					accepted = this.checkError(start, data, request.tag);
				}

				if(accepted) {
					// Tag 19 grants level 1 and tag 20 level 2, then the current screen gets one
					// tick before the switch.
					if(request.tag == 19) {
						authLevel = 1;
					} else {
						authLevel = 2;
					}

					MapMIDlet.instance.hideMessage();
					if(MapMIDlet.instance.currentScreen != null) {
						MapMIDlet.instance.currentScreen.onTick();
					}

					MapMIDlet.instance.switchScreen(33554545, 0);
					return false;
				}
				break;
			}
			case 21: {
				String marker = "$$RSII";
				int position;
				if((position = this.connection.indexOfBytes(marker, data, 0, length)) <= 0) {
					this.state = (byte)request.tag;
					this.stateMessage = String.valueOf(1);
					this.parseErrorResponse(request, length, data, position, marker);
					break;
				}

				int start = position + 9;
				synchronized(MapMIDlet.stateLock) {
					this.parseDictBlock(start, data, request.tag);
				}

				MapMIDlet.instance.hideMessage();
				break;
			}
			case 22: {
				String marker = "$$RSII";
				int position;
				if((position = this.connection.indexOfBytes(marker, data, 0, length)) <= 0) {
					this.state = (byte)request.tag;
					this.stateMessage = String.valueOf(1);
					this.parseErrorResponse(request, length, data, position, marker);
					break;
				}

				int start = position + 7;
				boolean parsed;
				synchronized(MapMIDlet.stateLock) {
					// parseKindList returns false only for a code 116 status; kinds is then left
					// as it was and the message stays on screen.
					parsed = this.parseKindList(start, data, request.tag);
				}

				if(parsed) {
					this.kindsArrived = true;
					MapMIDlet.instance.hideMessage();
				}
				break;
			}
			default:
				break;
			}
		}

		this.releaseEntry(request);
		char[] flags = new char[requestFlags.length];

		for(int index = 0; index < requestFlags.length; ++index) {
			flags[index] = (char)(requestFlags[index] + 48);
		}

		BaseScreen.debugFlag = true;
		return failed;
	}

	/**
	 * Starts paging over: zeroes the info, dictionary, go and search cursors and sets the session
	 * id held in maxValue to 999 until an RSSE reply replaces it. poiSeq is left alone;
	 * buildPoiRequest zeroes it on every call.
	 */
	final void resetSession() {
		MapMIDlet.instance.maxValue = 999;
		this.routeSeq = 0;
		this.altSeq = 0;
		this.routeSeqInit = 0;
		this.resultCount = 0;
	}

	/**
	 * Five '#'-terminated fields: id, first, second, type and limit. Example: (1, "", "", 3, 100)
	 * gives "1###3#100#".
	 */
	private StringBuffer appendLocationHeader(int id, String first, String second, byte type, byte limit) {
		StringBuffer buffer;
		(buffer = new StringBuffer()).append(id);
		buffer.append("#");
		buffer.append(first);
		buffer.append("#");
		buffer.append(second);
		buffer.append("#");
		buffer.append(type);
		buffer.append("#");
		buffer.append(limit);
		buffer.append("#");
		return buffer;
	}

	/**
	 * Builds an RQGO body. With a cursor pending and direction 1 it first closes the old set
	 * ("RQGO#2#", header, "0#cursor#2#") and opens a new one with cursor and window reset to 0..9.
	 * While a cursor is set only the window is sent; a fresh set also sends "##2#" and the
	 * serialized defaultEntries[0]. headerOnly drops the RQGO prefix for queueRequest's lists.
	 */
	private StringBuffer buildGoRequest(int direction, int id, String first, String second, byte type, byte limit, boolean headerOnly) {
		ItemRecord record = new ItemRecord(this.defaultEntries[0]);
		StringBuffer buffer = new StringBuffer();
		if (!headerOnly) {
			if (direction == 1 && this.routeSeqInit != 0) {
				buffer.append("RQGO#2#");
				buffer.append((Object)this.appendLocationHeader(id, first, second, type, limit));
				buffer.append("0#");
				buffer.append(this.routeSeqInit);
				buffer.append("#");
				buffer.append("2#");
				buffer.append((Object)this.appendLocationHeader(id, first, second, type, limit));
				this.routeSeqInit = 0;
				this.routeX = 0;
				this.routeY = 9;
			} else {
				buffer.append("RQGO#1#");
				buffer.append((Object)this.appendLocationHeader(id, first, second, type, limit));
			}
		} else {
			buffer.append((Object)this.appendLocationHeader(id, first, second, type, limit));
		}

		buffer.append("0#");
		buffer.append(this.routeSeqInit);
		buffer.append("#");
		if (this.routeSeqInit == 0) {
			buffer.append("0#");
		} else {
			buffer.append("1#");
		}

		// Example: cursor 5, window 0/9 and direction 2 give "0#5#1#10#19#" and a return without
		// the record; direction 3 would move the window to -10/-1.
		if (this.routeSeqInit != 0) {
			if (direction != 2 && direction != 1) {
				if (direction == 3) {
					this.routeX -= 10;
					this.routeY -= 10;
				}
			} else {
				this.routeX += 10;
				this.routeY += 10;
			}
		}

		buffer.append(this.routeX);
		buffer.append("#");
		buffer.append(this.routeY);
		buffer.append("#");
		if (this.routeSeqInit != 0) {
			return buffer;
		}

		buffer.append("##");
		buffer.append("2#");
		buffer.append(this.serializeEntry(record));
		return buffer;
	}

	/**
	 * RQRO body with one point block per tile, or one block without a tile. With a cursor pending
	 * and direction 1 the old set is closed first and the declared block count grows by one for
	 * that part, so three tiles give "RQRO#4#". Blocks are separated by '#' and the body ends with
	 * one more '#'.
	 */
	private StringBuffer buildResultsRequest(int direction, Vector tiles, byte id, String first, String second, byte type, byte limit, boolean fixedRange, boolean useAzimuth) {
		StringBuffer buffer = new StringBuffer();
		if (direction == 1 && this.resultCount != 0) {
			if (tiles == null) {
				buffer.append("RQRO#2#");
			} else {
				buffer.append("RQRO#");
				buffer.append(tiles.size() + 1);
				buffer.append("#");
			}

			buffer.append((Object)this.appendLocationHeader(id, first, second, type, limit));
			buffer.append(this.resultCount);
			buffer.append("#");
			buffer.append("2#");
			this.resultCount = 0;
			this.resultX = 0;
			this.resultY = 9;
		} else if (tiles == null) {
			buffer.append("RQRO#1#");
		} else {
			buffer.append("RQRO#");
			buffer.append(tiles.size());
			buffer.append("#");
		}

		// The window moves only while a set continues; after a restart resultCount is already 0
		// here.
		if (this.resultCount != 0) {
			if (direction != 2 && direction != 1) {
				if (direction == 3) {
					this.resultX -= 10;
					this.resultY -= 10;
				}
			} else {
				this.resultX += 10;
				this.resultY += 10;
			}
		}

		if (tiles != null) {
			int size = tiles.size();

			for (int index = 0; index < size; ++index) {
				if (index > 0) {
					buffer.append("#");
				}

				buffer.append((Object)this.buildPointRequest((Tile)tiles.elementAt(index), first, second, type, limit, (byte)3, (byte)100, fixedRange, useAzimuth));
			}
		} else {
			buffer.append((Object)this.buildPointRequest(null, first, second, type, limit, (byte)3, (byte)100, fixedRange, useAzimuth));
		}

		buffer.append("#");
		return buffer;
	}

	/**
	 * Maps search setting 4 to the value sent: 0 to 0, 1 to 1, 2 to 5 and anything else to 0.
	 */
	private int mapCode(int code) {
		switch(code) {
		case 0:
			return 0;
		case 1:
			return 1;
		case 2:
			return 5;
		default:
			return 0;
		}
	}

	/**
	 * One point block: location header with the next request id (stamped into tile.zoom first),
	 * cursor, scale, search settings 4 and 5, range flag, language and heading. Start and end
	 * points follow only for a fresh set (resultCount 0), so startPoint and endPoint must be set
	 * then. Without a tile the block ends with a result window, fixed at 0..5000 when fixedRange
	 * is set; with a tile it sends the zoom level's view size and the tile's point shifted by half
	 * a tile.
	 */
	private StringBuffer buildPointRequest(Tile tile, String first, String second, byte type, byte limit, byte pointType, byte pointLimit, boolean fixedRange, boolean useAzimuth) {
		StringBuffer buffer = new StringBuffer();
		String prefix = "2#";
		ZoomLevel level = MapMIDlet.instance.navigationManager.firstSquare;
		if(tile != null) {
			tile.zoom = this.nextRequestId;
		}

		buffer.append((Object)this.appendLocationHeader(this.nextRequestId, first, second, type, limit));
		++this.nextRequestId;
		buffer.append(this.resultCount);
		buffer.append("#");
		if(this.resultCount == 0) {
			buffer.append("0#");
		} else {
			buffer.append("1#");
		}

		if(level != null) {
			// Scale written as whole and remainder of 10000, e.g. 25000 gives "2.5000"; with no
			// zoom level the field stays empty.
			int whole = level.scale / 10000;
			int fraction = level.scale % 10000;
			buffer.append(whole);
			buffer.append(".");
			buffer.append(fraction);
			buffer.append("#");
		} else {
			buffer.append("#");
		}

		buffer.append("1");
		buffer.append("#");
		buffer.append(prefix);
		buffer.append(this.mapCode(MapMIDlet.instance.readSearchSetting(4)));
		buffer.append("#");
		buffer.append(MapMIDlet.instance.readSearchSetting(5));
		buffer.append("#");
		// fixedRange writes "0#" and a moving window "1#"; lastFlag keeps the choice.
		if(fixedRange) {
			this.lastFlag = "0#";
		} else {
			this.lastFlag = "1#";
		}

		buffer.append(this.lastFlag);
		buffer.append((new StringBuffer()).append(MapMIDlet.instance.language).append("#").toString());
		// GpsFix.headingInt is sent when useAzimuth is set, -1 otherwise.
		if(useAzimuth) {
			buffer.append((new StringBuffer()).append(MapMIDlet.instance.bluetooth.fix.headingInt).append("#").toString());
		} else {
			buffer.append("-1#");
		}

		if(this.resultCount == 0) {
			buffer.append("1#");
			if(useAzimuth) {
				buffer.append((new StringBuffer()).append(MapMIDlet.instance.bluetooth.fix.headingInt).append("#").toString());
			} else {
				buffer.append("0#");
			}

			buffer.append("1#");
			buffer.append((Object)this.encodePoint(this.startPoint, 0, 0, pointType, pointLimit));
			buffer.append("#");
		} else {
			buffer.append("#");
		}

		if(this.resultCount == 0) {
			buffer.append("1#");
			buffer.append("-1#");
			buffer.append("1#");
			buffer.append((Object)this.encodePoint(this.endPoint, 0, 0, pointType, pointLimit));
			buffer.append("#");
		} else {
			buffer.append("#");
		}

		if(tile == null) {
			if(!fixedRange) {
				buffer.append("0#");
			} else {
				buffer.append("1#");
				buffer.append("1#");
				buffer.append("0#");
				buffer.append("0#");
				buffer.append(5000);
				buffer.append("#");
				buffer.append("0#");
			}

			buffer.append("1#");
			buffer.append("1#");
			buffer.append("#");
			if(!fixedRange) {
				buffer.append(this.resultX);
			} else {
				buffer.append("0");
			}

			buffer.append("#");
			if(!fixedRange) {
				buffer.append(this.resultY);
			} else {
				buffer.append(5000);
			}

			buffer.append("#3");
		} else {
			buffer.append("1#");
			buffer.append("0#");
			buffer.append("1#");
			buffer.append(level.viewWidth);
			buffer.append("#");
			buffer.append(level.viewHeight);
			buffer.append("#");
			// Example: with tiles 64 wide and 64 high the point is sent with easting +33 and
			// northing -32 from tile.icon.
			buffer.append((Object)this.encodePoint(tile.icon, level.tileWidth / 2 + 1, level.tileHeight / 2 * -1, pointType, pointLimit));
			buffer.append("#");
			buffer.append("0");
		}

		return buffer;
	}

	/**
	 * Eight fields: limit, type, two empty fields, easting and northing shifted by the offsets,
	 * flags, and "0" when the point is flagged or "1" when not; the last four are the ones
	 * parseIntoAt reads back.
	 */
	private StringBuffer encodePoint(MapPoint point, int offsetX, int offsetY, byte type, byte limit) {
		StringBuffer buffer;
		(buffer = new StringBuffer()).append(limit);
		buffer.append("#");
		buffer.append(type);
		buffer.append("#");
		buffer.append("#");
		buffer.append("#");
		buffer.append(point.easting + offsetX);
		buffer.append("#");
		buffer.append(point.northing + offsetY);
		buffer.append("#");
		buffer.append(point.getFlags());
		buffer.append("#");
		buffer.append(point.isFlagged()?"0":"1");
		return buffer;
	}

	/**
	 * First exact match or -1; values and each of its entries must be non-null, so
	 * buildRouteRequest needs the item lists of resources 16 and 17.
	 */
	private int indexOfString(String[] values, String value) {
		for(int index = 0; index < values.length; ++index) {
			if(values[index].equals(value)) {
				return index;
			}
		}

		return -1;
	}

	/**
	 * Takes every other entry of an alternating list, even ones when keys is set and odd ones
	 * otherwise; a trailing odd entry is dropped. Example: {"a","1","b","2","c"} gives {"a","b"}
	 * or {"1","2"}.
	 */
	private String[] splitPairs(String[] values, boolean keys) {
		int count;
		String[] result = new String[count = values.length / 2];
		int source = 0;

		for(int index = 0; index < count; ++index) {
			if(keys) {
				result[index] = values[source];
			} else {
				result[index] = values[source + 1];
			}

			source += 2;
		}

		return result;
	}

	/**
	 * RQII body for command 4 from defaultEntries[3] or, when that is null, cellValues[3], with
	 * the same close, continue and window paging as buildGoRequest, driven by altSeq. For a fresh
	 * set the record is rewritten for the server: field 13 from a name to its code through
	 * itemCodeNames and itemCodes, field 12 from a name to its value through itemValues and
	 * itemNames or kinds and kindValues, and field 2 to that code, or empty when it is "-1".
	 */
	private StringBuffer buildRouteRequest(int direction, byte id, String first, String second, byte type, byte limit) {
		StringBuffer buffer = new StringBuffer();
		ItemRecord record;
		if (this.defaultEntries[3] != null) {
			record = new ItemRecord(this.defaultEntries[3]);
		} else {
			record = new ItemRecord(this.cellValues[3]);
		}

		if (direction == 1 && this.altSeq != 0) {
			buffer.append("RQII#2#");
			buffer.append((Object)this.appendLocationHeader(id, first, second, type, limit));
			buffer.append(this.altSeq);
			buffer.append("#");
			buffer.append("2#");
			buffer.append((Object)this.appendLocationHeader(id, first, second, type, limit));
			this.altSeq = 0;
			this.altOffsetX = 0;
			this.altOffsetY = 9;
		} else {
			buffer.append("RQII#1#");
			buffer.append((Object)this.appendLocationHeader(id, first, second, type, limit));
		}

		// Read after a possible restart, so after closing a set this is 0 and the window is not
		// moved.
		int sequence = this.altSeq;
		buffer.append(this.altSeq);
		buffer.append("#");
		if (this.altSeq == 0) {
			buffer.append("0#");
		} else {
			buffer.append("1#");
		}

		if (sequence != 0) {
			if (direction != 2 && direction != 1) {
				if (direction == 3) {
					this.altOffsetX -= 10;
					this.altOffsetY -= 10;
				}
			} else {
				this.altOffsetX += 10;
				this.altOffsetY += 10;
			}
		}

		buffer.append(this.altOffsetX);
		buffer.append("#");
		buffer.append(this.altOffsetY);
		buffer.append("#");
		if (this.altSeq != 0) {
			return buffer;
		}

		buffer.append("1#");
		buffer.append("0#");
		buffer.append("##");
		buffer.append("1#");
		buffer.append("2#");
		record.fields[5] = "";
		int codeIndex;
		if ((codeIndex = this.indexOfString(this.itemCodeNames, record.fields[13])) != -1) {
			record.fields[13] = this.itemCodes[codeIndex];
		}

		int nameIndex;
		String category = record.fields[12];
		if ((nameIndex = this.indexOfString(this.itemValues, record.fields[12])) != -1) {
			record.fields[12] = this.itemNames[nameIndex];
		} else if ((nameIndex = this.indexOfString(this.kinds, record.fields[12])) != -1) {
			record.fields[12] = this.kindValues[nameIndex];
		}

		if (codeIndex != -1) {
			if (this.itemCodes[codeIndex].equals("-1")) {
				record.fields[2] = "";
			} else {
				record.fields[2] = this.itemCodes[codeIndex];
			}
		}

		// When field 3 is also present, field 13 is sent empty.
		if (record.fields[13].length() > 0 && record.fields[3].length() > 0) {
			record.fields[13] = "";
		}

		buffer.append(this.serializeEntry(record));
		buffer.append("0#");
		buffer.append("1#");
		// The category block appears only when field 12 matched a list: it holds the original text
		// and then the translated value.
		if (nameIndex == -1) {
			buffer.append("0#");
		} else {
			buffer.append("1#");
			buffer.append((new StringBuffer()).append(nameIndex != -1?category:"").append("#").toString());
			buffer.append("##");
			if (nameIndex != -1) {
				buffer.append(record.fields[12]);
			} else {
				buffer.append("");
			}

			buffer.append("#");
		}

		buffer.append(record.fields[11]);
		buffer.append("#");
		buffer.append("#");
		buffer.append("#");
		buffer.append("#");
		return buffer;
	}

	/**
	 * RQII body for command 21 from defaultEntries[3], with its own header prefix. poiSeq is
	 * zeroed right after the optional closing part, so the cursor written is always 0 and every
	 * call starts a fresh set. The body ends with fields 16 and 15 of the record and "2".
	 */
	private StringBuffer buildPoiRequest(int direction, byte id, String first, String second, byte type, byte limit) {
		StringBuffer buffer = new StringBuffer();
		ItemRecord record = new ItemRecord(this.defaultEntries[3]);
		buffer.append(MapMIDlet.instance.gpsManager.requestText);
		buffer.append("$$");
		if (direction == 1 && this.poiSeq != 0) {
			buffer.append("RQII#2#");
			buffer.append((Object)this.appendLocationHeader(id, first, second, type, limit));
			buffer.append(this.poiSeq);
			buffer.append("#");
			buffer.append("2#");
			buffer.append((Object)this.appendLocationHeader(id, first, second, type, limit));
		} else {
			buffer.append("RQII#1#");
			buffer.append((Object)this.appendLocationHeader(id, first, second, type, limit));
		}

		this.poiSeq = 0;
		buffer.append(this.poiSeq);
		buffer.append("#");
		buffer.append("0#");
		buffer.append("0#");
		buffer.append("1#");
		buffer.append("1#");
		buffer.append("0#");
		buffer.append("##");
		buffer.append("0#");
		buffer.append("0#");
		buffer.append("1#");
		buffer.append("1#");
		buffer.append("###");
		int nameIndex;
		if ((nameIndex = this.indexOfString(this.itemValues, record.fields[12])) != -1) {
			record.fields[12] = this.itemNames[nameIndex];
		} else {
			int kindIndex;
			if ((kindIndex = this.indexOfString(this.kinds, record.fields[12])) != -1) {
				record.fields[12] = this.kindValues[kindIndex];
			}
		}

		buffer.append(record.fields[16]);
		buffer.append("#");
		buffer.append("#");
		buffer.append("#");
		buffer.append(record.fields[15]);
		buffer.append("#");
		buffer.append("2");
		return buffer;
	}

	/**
	 * RQII body for commands 6 to 8 with routeSeq paging, built like buildGoRequest; for a fresh
	 * set command picks what is sent from cellValues[1]. Fields blanked in cellValues[1] here stay
	 * blank afterwards, except that command 7 restores the Strings.text[179] value of field 3.
	 */
	private StringBuffer buildInfoRequest(int direction, byte id, String first, String second, byte type, byte limit, int command) {
		StringBuffer buffer = new StringBuffer();
		if (direction == 1 && this.routeSeq != 0) {
			buffer.append("RQII#2#");
			buffer.append((Object)this.appendLocationHeader(id, first, second, type, limit));
			buffer.append(this.routeSeq);
			buffer.append("#");
			buffer.append("2#");
			buffer.append((Object)this.appendLocationHeader(id, first, second, type, limit));
			this.routeSeq = 0;
			this.offsetX = 0;
			this.offsetY = 9;
		} else {
			buffer.append("RQII#1#");
			buffer.append((Object)this.appendLocationHeader(id, first, second, type, limit));
		}

		buffer.append(this.routeSeq);
		buffer.append("#");
		if (this.routeSeq == 0) {
			buffer.append("0#");
		} else {
			buffer.append("1#");
		}

		if (this.routeSeq != 0) {
			if (direction != 2 && direction != 1) {
				if (direction == 3) {
					this.offsetX -= 10;
					this.offsetY -= 10;
				}
			} else {
				this.offsetX += 10;
				this.offsetY += 10;
			}
		}

		buffer.append(this.offsetX);
		buffer.append("#");
		buffer.append(this.offsetY);
		buffer.append("#");
		if (this.routeSeq != 0) {
			return buffer;
		}

		buffer.append("1#");
		buffer.append("0#");
		buffer.append("##");
		buffer.append("1#");
		switch(command) {
		case 6:
			buffer.append("2#");
			this.cellValues[1].fields[5] = "";
			buffer.append(this.serializeEntry(this.cellValues[1]));
			break;
		case 7:
			buffer.append("2#");
			this.cellValues[1].fields[5] = "";
			this.cellValues[1].fields[6] = "";
			this.cellValues[1].fields[7] = "";
			this.cellValues[1].fields[8] = "";
			this.cellValues[1].fields[9] = "";
			// Command 7 keeps field 16 only when field 3 is empty, and sends a field 3 equal to
			// Strings.text[179] as empty.
			if (this.cellValues[1].fields[3].length() > 0) {
				this.cellValues[1].fields[16] = "";
			}

			if (this.cellValues[1].fields[3].equals(Strings.text[179])) {
				this.cellValues[1].fields[3] = "";
			}

			buffer.append(this.serializeEntry(this.cellValues[1]));
			if (this.cellValues[1].fields[3].length() == 0) {
				this.cellValues[1].fields[3] = Strings.text[179];
			}
			break;
		case 8:
			buffer.append("1#");
			// Command 8 sends a distance of value 17 times 9 / 2 plus 1 in integer arithmetic,
			// followed by "000". Example: 2 gives 2*9/2+1 = 10, sent as "10000".
			int radius = Integer.parseInt(this.cellValues[1].getValue(17));
			String distance = (new StringBuffer()).append(radius * 9 / 2 + 1).append("").toString();
			buffer.append((new StringBuffer()).append(distance).append("000").append("#").toString());
			this.cellValues[1].fields[1] = "";
			this.cellValues[1].fields[0] = "";
			this.cellValues[1].fields[2] = "";
			this.cellValues[1].fields[3] = "";
			this.cellValues[1].fields[4] = "";
			this.cellValues[1].fields[16] = "";
			this.cellValues[1].fields[5] = "";
			buffer.append("1#");
			buffer.append(limit);
			buffer.append("#");
			buffer.append(type);
			buffer.append("#");
			buffer.append("##");
			// The point of the slot 1 record is sent in encodePoint's layout with its type and
			// limit.
			buffer.append(this.cellValues[1].subItem.easting);
			buffer.append("#");
			buffer.append(this.cellValues[1].subItem.northing);
			buffer.append("#");
			buffer.append(this.cellValues[1].subItem.getFlags());
			buffer.append("#");
			if (this.cellValues[1].subItem.isFlagged()) {
				buffer.append("0");
				buffer.append("#");
				break;
			}

			buffer.append("1");
			buffer.append("#");
			break;
		default:
			break;
		}

		buffer.append("0#");
		buffer.append("1#");
		buffer.append("0#");
		buffer.append(this.cellValues[1].fields[11]);
		buffer.append("#");
		buffer.append("#");
		buffer.append("#");
		buffer.append("#");
		return buffer;
	}

	/**
	 * Eleven '#'-terminated fields: fields 0 to 9 of the record and a constant 0; a null field is
	 * written as the text "null" by StringBuffer.append.
	 */
	final String serializeEntry(ItemRecord record) {
		StringBuffer buffer;
		(buffer = new StringBuffer()).append(record.fields[0]);
		buffer.append("#");
		buffer.append(record.fields[1]);
		buffer.append("#");
		buffer.append(record.fields[2]);
		buffer.append("#");
		buffer.append(record.fields[3]);
		buffer.append("#");
		buffer.append(record.fields[4]);
		buffer.append("#");
		buffer.append(record.fields[5]);
		buffer.append("#");
		buffer.append(record.fields[6]);
		buffer.append("#");
		buffer.append(record.fields[7]);
		buffer.append("#");
		buffer.append(record.fields[8]);
		buffer.append("#");
		buffer.append(record.fields[9]);
		buffer.append("#");
		buffer.append("0");
		buffer.append("#");
		return buffer.toString();
	}

	/**
	 * Splits each "key^name^name..." line: keyNames gets the keys, nameToGroup maps every name to
	 * its key, and tokenList gets all names in order. Example: {"A^x^y", "B^z"} gives keys A and
	 * B, concatenatedText "x^y^z" and x and y mapped to A, z to B. Every line must contain '^'.
	 */
	private void parseAddressLines() {
		this.keyNames = new String[this.lines.length];

		for(int index = 0; index < this.lines.length; ++index) {
			this.keyNames[index] = this.lines[index].substring(0, this.lines[index].indexOf("^"));
			if(index == 0) {
				this.concatenatedText = this.lines[index].substring(this.lines[index].indexOf("^") + 1, this.lines[index].length());
			} else {
				// Later lines keep their leading '^', which joins them to the text before.
				this.concatenatedText = (new StringBuffer()).append(this.concatenatedText).append(this.lines[index].substring(this.lines[index].indexOf("^"), this.lines[index].length())).toString();
			}

			String[] names = BaseScreen.splitText(this.lines[index].substring(this.lines[index].indexOf("^") + 1, this.lines[index].length()), '^');

			for(int nameIndex = 0; nameIndex < names.length; ++nameIndex) {
				this.nameToGroup.put(names[nameIndex], this.keyNames[index]);
			}
		}

		this.tokenList = BaseScreen.splitText(this.concatenatedText, '^');
	}

	/**
	 * Stores one resource by its code, the commandNames index. Most codes are word-wrapped to
	 * BaseScreen.sideBarX into lines; the others fill their own fields as below.
	 */
	private void handleInfo(int code, String[] values) {
		switch(code) {
		case 1:
		case 2:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 42:
		case 43:
		case 44:
		case 49:
			this.lines = BaseScreen.wrapText(values[0], BaseScreen.sideBarX, 0, Fonts.headerFont);
			return;
		case 3:
			// Trailing newlines are removed so splitting gives no empty last line; groups not yet
			// in the history get one history record per name, added from the last name to the
			// first.
			while(values[0].endsWith("\n")) {
				values[0] = values[0].substring(0, values[0].length() - 1);
			}

			this.lines = BaseScreen.splitText(values[0], '\n');
			this.parseAddressLines();

			for(int index = 0; index < this.keyNames.length; ++index) {
				if(MapMIDlet.instance.findHistoryIndex(this.keyNames[index]) == -1) {
					String names = this.lines[index].substring(this.lines[index].indexOf("^") + 1, this.lines[index].length());
					String[] nameList = BaseScreen.splitText(this.lines[index].substring(this.lines[index].indexOf("^") + 1, this.lines[index].length()), '^');

					for(int nameIndex = 0; nameIndex < nameList.length; ++nameIndex) {
						this.nameToGroup.put(nameList[nameIndex], this.keyNames[index]);
					}

					this.tokenList = BaseScreen.splitText(names, '^');

					for(int tokenIndex = this.tokenList.length - 1; tokenIndex >= 0; --tokenIndex) {
						MapMIDlet.instance.addToHistory(new ItemRecord((new StringBuffer()).append("0^").append((String)this.nameToGroup.get(this.tokenList[tokenIndex])).append("^").append((String)this.nameToGroup.get(this.tokenList[tokenIndex])).append("^^").append(this.tokenList[tokenIndex]).append("^^^^^^^^").toString()));
					}
				}
			}

			return;
		case 10:
			while(values[0].endsWith("\n")) {
				values[0] = values[0].substring(0, values[0].length() - 1);
			}

			this.keyValueLines = BaseScreen.splitText(values[0], '\n');
			this.lineKeys = new String[this.keyValueLines.length];

			for(int index = 0; index < this.keyValueLines.length; ++index) {
				if(this.keyValueLines[index] != null) {
					// Each non-null key=value line must contain '='; lineKeys keeps the part
					// before it.
					this.lineKeys[index] = this.keyValueLines[index].substring(0, this.keyValueLines[index].indexOf("="));
				}
			}

			return;
		case 11:
			String[] versionLines = BaseScreen.splitText(values[0], '\n');
			this.versionString = versionLines[0];
			// The version resource needs at least two lines: the version text and a '^' list of
			// names.
			this.versionNames = BaseScreen.splitText(versionLines[1], '^');
			return;
		case 12:
			this.textContent = values[0];
			this.textLines = BaseScreen.splitText(this.textContent, '\n');
			// headerFields comes from the sixth line split on '=', so the text needs at least six
			// lines.
			this.headerFields = BaseScreen.splitText(this.textLines[5], '=');
			return;
		case 13:
			this.dictionaryVersion = values[0];
			return;
		case 15:
			this.fieldValues = BaseScreen.splitText(values[0], '^');
			this.startPoint = new MapPoint();
			// The first four '^' fields give easting, northing, flags and flag bit, with
			// parseIntoAt's defaults for bad values.
			this.connection.parseIntoAt(this.fieldValues, this.startPoint, 0);
			return;
		case 16:
			this.itemContent = values[0];
			this.itemLines = BaseScreen.wrapText(this.itemContent, BaseScreen.sideBarX, 0, Fonts.headerFont);
			// Pairs come from the wrapped lines: for resource 16 even lines are values and odd
			// lines names; resource 17 has codes on even lines and names on odd ones.
			this.itemNames = this.splitPairs(this.itemLines, false);
			this.itemValues = this.splitPairs(this.itemLines, true);
			return;
		case 17:
			this.rawItems = values[0];
			this.rawItemLines = BaseScreen.wrapText(this.rawItems, BaseScreen.sideBarX, 0, Fonts.headerFont);
			this.itemCodes = this.splitPairs(this.rawItemLines, true);
			this.itemCodeNames = this.splitPairs(this.rawItemLines, false);
			return;
		case 18:
			this.resultLines = BaseScreen.splitText(values[0], '\n');
			return;
		case 39:
			if(values[0] != null) {
				while(values[0].endsWith("\n")) {
					values[0] = values[0].substring(0, values[0].length() - 1);
				}
			}

			this.titleText = values[0];
			break;
		case 40:
			if(values[0] != null) {
				while(values[0].endsWith("\n")) {
					values[0] = values[0].substring(0, values[0].length() - 1);
				}
			}

			this.helpText = values[0];
			return;
		case 41:
			if(values[0] != null) {
				while(values[0].endsWith("\n")) {
					values[0] = values[0].substring(0, values[0].length() - 1);
				}
			}

			this.footerText = values[0];
			return;
		case 45:
		case 46:
		case 47:
			if(values[0].charAt(values[0].length() - 1) == '\n') {
				// Codes 45 to 47 only queue the text without one trailing newline; code 48 queues
				// the last one, keeps it in advertisements and starts the worker.
				this.pendingLines.addElement(values[0].substring(0, values[0].length() - 1));
				return;
			}

			this.pendingLines.addElement(values[0]);
			return;
		case 48:
			if(values[0].charAt(values[0].length() - 1) == '\n') {
				this.pendingLines.addElement(values[0].substring(0, values[0].length() - 1));
			} else {
				this.pendingLines.addElement(values[0]);
			}

			this.advertisements = values[0];
			MapMIDlet.instance.startWorker();
			return;
		default:
			break;
		}

	}

	/**
	 * Parses an RSII reply to commands 6 to 8 into entryGroups[1]. After one skipped field it
	 * reads the cursor into routeSeq and a status, where "0" means an error header. Otherwise the
	 * reply type must be 1 or 2, followed by status, record total and group count. Each record has
	 * 4 fields (the first stored as field 11), an 8-field point, an optional 10-field address plus
	 * one field, a count of extension pairs, and 4 fields stored as 12, 13, 15 and 16; each group
	 * ends with 3 skipped fields.
	 */
	private int parseRouteBlock(int start, byte[] data) {
		int recordIndex = 0;
		String[] fields = new String[10];
		int position = this.connection.skipFields(1, start, data);
		position = this.connection.readFields(1, fields, position, data);
		this.routeSeq = Integer.parseInt(fields[0]);
		position = this.connection.readFields(1, fields, position, data);
		if(fields[0].equals("0")) {
			position = this.connection.readHeader(position, data);
			// Code 116 in the error header shows a message; the list is cleared in either case.
			if(this.connection.getField(1).equals("116")) {
				MapMIDlet.instance.showMessage(Strings.text[129], 0, Strings.text[190], 3, Strings.text[91], 1, false);
			}

			this.routeStatus = 0;
			if(this.entryGroups[1] != null) {
				for(int index = 0; index < this.entryGroups[1].length; ++index) {
					this.entryGroups[1][index].clear();
				}
			}

			return position;
		}

		position = this.connection.readFields(1, fields, position, data);
		if(!fields[0].equals("1") && !fields[0].equals("2")) {
			return position;
		}

		position = this.connection.skipFields(1, position, data);
		position = this.connection.readFields(3, fields, position, data);
		this.routeStatus = Integer.parseInt(fields[0]);
		// Sized by the declared total, which must cover the records of every group, as records are
		// numbered across groups.
		this.entryGroups[1] = new ItemRecord[Integer.parseInt(fields[1])];
		int groupCount = Integer.parseInt(fields[2]);

		for(int group = 0; group < groupCount; ++group) {
			position = this.connection.readFields(1, fields, position, data);
			int itemCount = Integer.parseInt(fields[0]);

			for(int item = 0; item < itemCount; ++item) {
				this.entryGroups[1][recordIndex] = new ItemRecord(1);
				position = this.connection.readFields(4, fields, position, data);
				this.entryGroups[1][recordIndex].fields[11] = fields[0];
				position = this.connection.readFields(8, fields, position, data);
				if(this.entryGroups[1][recordIndex].subItem == null) {
					this.entryGroups[1][recordIndex].subItem = new MapPoint();
				}

				this.connection.parseInto(fields, this.entryGroups[1][recordIndex].subItem);
				position = this.connection.readFields(1, fields, position, data);
				if(!fields[0].equals("0")) {
					position = this.connection.readFields(10, fields, position, data);
					this.connection.copyFields(fields, this.entryGroups[1][recordIndex]);
					position = this.connection.readFields(1, fields, position, data);
				}

				position = this.connection.readFields(1, fields, position, data);
				int extensionCount;
				// A missing or bad count is read as no extensions.
				try {
					extensionCount = Integer.parseInt(fields[0]);
				} catch (Exception e) {
					extensionCount = 0;
				}

				if(extensionCount != 0) {
					String[] extensions = new String[2 * extensionCount];
					position = this.connection.readFields(2 * extensionCount, extensions, position, data);
					this.entryGroups[1][recordIndex].setExtensions(extensions);
				}

				position = this.connection.readFields(4, fields, position, data);
				this.entryGroups[1][recordIndex].fields[12] = fields[0];
				this.entryGroups[1][recordIndex].fields[13] = fields[1];
				this.entryGroups[1][recordIndex].fields[15] = fields[2];
				this.entryGroups[1][recordIndex].fields[16] = fields[3];
				++recordIndex;
			}

			position = this.connection.skipFields(3, position, data);
		}

		return position;
	}

	/**
	 * Parses an RSII kind list: a fourth field of "0" marks an error, where code 116 shows a
	 * message and returns false and any other code empties kinds. Otherwise each kind gives a code
	 * for kindValues and a name for kinds, followed by groups of pairs that are read and dropped.
	 */
	private boolean parseKindList(int start, byte[] data, int command) {
		String[] fields = new String[4];
		int position = this.connection.readFields(4, fields, start, data);
		if(fields[3].equals("0")) {
			this.connection.readHeader(position, data);
			if(this.connection.getField(1).equals("116")) {
				MapMIDlet.instance.showMessage(Strings.text[129], 0, Strings.text[190], 3, Strings.text[91], 1, false);
				return false;
			}

			this.kinds = new String[0];
			return true;
		}

		position = this.connection.readFields(3, fields, position, data);
		int kindCount = Integer.parseInt(fields[2]);
		this.kinds = new String[kindCount];
		this.kindValues = new String[kindCount];

		for(int index = 0; index < kindCount; ++index) {
			position = this.connection.readFields(3, fields, position, data);
			this.kindValues[index] = fields[0];
			this.kinds[index] = fields[1];
			int groupCount = Integer.parseInt(fields[2]);

			for(int group = 0; group < groupCount; ++group) {
				position = this.connection.readFields(3, fields, position, data);
				int pairCount = Integer.parseInt(fields[2]);

				for(int pair = 0; pair < pairCount; ++pair) {
					position = this.connection.readFields(2, fields, position, data);
				}
			}
		}

		return true;
	}

	/**
	 * Same layout as parseRouteBlock, with a 12-field record head and 4 skipped fields at each
	 * group end. Command 4 stores records in entryGroups[3] and its cursor in altSeq; any other
	 * command stores only poiSeq and turns extension pairs into lines, setting hasMessage.
	 */
	private int parseDictBlock(int start, byte[] data, int command) {
		int recordIndex = 0;
		String[] fields = new String[10];
		int position = this.connection.skipFields(1, start, data);
		position = this.connection.readFields(1, fields, position, data);
		if(command == 4) {
			this.altSeq = Integer.parseInt(fields[0]);
		} else {
			this.poiSeq = Integer.parseInt(fields[0]);
		}

		position = this.connection.readFields(1, fields, position, data);
		if(fields[0].equals("0")) {
			position = this.connection.readHeader(position, data);
			if(this.connection.getField(1).equals("116")) {
				MapMIDlet.instance.showMessage(Strings.text[129], 0, Strings.text[190], 3, Strings.text[91], 1, false);
			}

			if(command == 4) {
				this.resultMax = 0;
				if(this.entryGroups[3] != null) {
					for(int index = 0; index < this.entryGroups[3].length; ++index) {
						this.entryGroups[3][index].clear();
					}
				}
			} else {
				// An error on a poi reply shows the Strings.text[103] text as the result lines.
				this.lines = BaseScreen.wrapText(Strings.text[103], BaseScreen.sideBarX, 0, Fonts.headerFont);
				this.hasMessage = true;
			}

			return position;
		}

		position = this.connection.readFields(1, fields, position, data);
		if(!fields[0].equals("1") && !fields[0].equals("2")) {
			return position;
		}

		position = this.connection.skipFields(1, position, data);
		position = this.connection.readFields(3, fields, position, data);
		if(command == 4) {
			this.resultMax = Integer.parseInt(fields[0]);
			this.entryGroups[3] = new ItemRecord[Integer.parseInt(fields[1])];
		}

		int groupCount = Integer.parseInt(fields[2]);

		for(int group = 0; group < groupCount; ++group) {
			position = this.connection.readFields(1, fields, position, data);
			int itemCount = Integer.parseInt(fields[0]);

			for(int item = 0; item < itemCount; ++item) {
				if(command == 4) {
					this.entryGroups[3][recordIndex] = new ItemRecord(3);
					position = this.connection.readFields(4, fields, position, data);
					this.entryGroups[3][recordIndex].fields[11] = fields[0];
					this.entryGroups[3][recordIndex].fields[15] = fields[2];
					position = this.connection.readFields(8, fields, position, data);
					if(this.entryGroups[3][recordIndex].subItem == null) {
						this.entryGroups[3][recordIndex].subItem = new MapPoint();
					}

					this.connection.parseInto(fields, this.entryGroups[3][recordIndex].subItem);
				} else {
					position = this.connection.skipFields(12, position, data);
				}

				position = this.connection.readFields(1, fields, position, data);
				if(!fields[0].equals("0")) {
					position = this.connection.readFields(10, fields, position, data);
					if(command == 4) {
						this.connection.copyFields(fields, this.entryGroups[3][recordIndex]);
					}

					position = this.connection.readFields(1, fields, position, data);
				}

				position = this.connection.readFields(1, fields, position, data);
				int extensionCount;
				if((extensionCount = Integer.parseInt(fields[0])) != 0) {
					if(command == 4) {
						String[] extensions = new String[2 * extensionCount];
						position = this.connection.readFields(2 * extensionCount, extensions, position, data);
						this.entryGroups[3][recordIndex].setExtensions(extensions);
					} else {
						String[] extensions = new String[2 * extensionCount];
						position = this.connection.readFields(2 * extensionCount, extensions, position, data);
						String text = "";

						// All pairs but the last are shown, separated by a blank line. Example: 3
						// pairs give "k0 : v0\n\nk1 : v1"; each record with extensions replaces
						// lines.
						for(int pair = 0; pair < 2 * extensionCount - 2; pair += 2) {
							if(pair > 0) {
								text = (new StringBuffer()).append(text).append("\n\n").toString();
							}

							text = (new StringBuffer()).append(text).append(extensions[pair]).append(" : ").append(extensions[pair + 1]).toString();
						}

						this.lines = BaseScreen.wrapText(text, BaseScreen.sideBarX, 0, Fonts.headerFont);
						this.hasMessage = true;
					}
				}

				position = this.connection.readFields(4, fields, position, data);
				if(command == 4) {
					this.entryGroups[3][recordIndex].fields[12] = fields[0];
					this.entryGroups[3][recordIndex].fields[13] = fields[1];
					this.entryGroups[3][recordIndex].fields[16] = fields[3];
				}

				++recordIndex;
			}

			position = this.connection.skipFields(4, position, data);
		}

		return position;
	}

	/**
	 * Shows a message for code 116 or for 112:5 (code, subcode and server text), and in every case
	 * resets the go results to an empty list of 10.
	 */
	private void handleLoginError() {
		if(this.connection.getField(1).equals("116")) {
			MapMIDlet.instance.showMessage(Strings.text[129], 0, Strings.text[190], 3, Strings.text[91], 1, false);
		} else if(this.connection.getField(1).equals("112") && this.connection.getField(2).equals("5")) {
			MapMIDlet.instance.showMessage((new StringBuffer()).append(this.connection.getField(1)).append(":").append(this.connection.getField(2)).append(" ").append(this.connection.getField(0)).toString(), 0, Strings.text[190], 14, Strings.text[91], 1, false);
		}

		this.pointCount = 0;
		this.entryGroups[0] = new ItemRecord[10];
		this.entryIndex = 0;
	}

	/**
	 * Parses an RSGO reply into defaultEntries[0], currentPoint and entryGroups[0]. An error
	 * header ends parsing through handleLoginError unless it has code 112 with a subcode outside 1
	 * to 5; subcodes 7 and 8 mark the results as approximate. Then come the reply type and
	 * pointCount, an optional address for defaultEntries[0], an optional point that becomes the
	 * single first entry, and result records appended after entryIndex.
	 */
	private int parseGoResponse(int start, byte[] data) {
		String[] fields = new String[10];
		int position = this.connection.skipFields(1, start, data);
		position = this.connection.readFields(1, fields, position, data);
		this.routeSeqInit = Integer.parseInt(fields[0]);
		position = this.connection.readFields(1, fields, position, data);
		boolean approximate = false;
		if(fields[0].equals("0")) {
			position = this.connection.readHeader(position, data);
			if(Integer.parseInt(this.connection.getField(1)) != 112) {
				this.handleLoginError();
				return position;
			}

			switch(Integer.parseInt(this.connection.getField(2))) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				this.handleLoginError();
				return position;
			case 7:
			case 8:
				approximate = true;
				break;
			default:
				break;
			}
		}

		position = this.connection.skipFields(1, position, data);
		position = this.connection.readFields(2, fields, position, data);
		if(!fields[0].equals("1") && !fields[0].equals("2")) {
			return position;
		}

		// pointCount is the second of the two fields; the first, the reply type, must be 1 or 2.
		this.pointCount = Integer.parseInt(fields[1]);
		position = this.connection.readFields(1, fields, position, data);
		if(fields[0].equals("1")) {
			position = this.connection.readFields(10, fields, position, data);
			this.connection.copyFields(fields, this.defaultEntries[0]);
		}

		position = this.connection.readFields(1, fields, position, data);
		if(fields[0].equals("1")) {
			position = this.connection.readFields(8, fields, position, data);
			if(this.currentPoint == null) {
				this.currentPoint = new MapPoint();
			}

			this.connection.parseInto(fields, this.currentPoint);
			position = this.connection.readFields(1, fields, position, data);
			// A point block replaces the list with one entry holding defaultEntries[0] and
			// currentPoint, so results read after it start at index 1.
			this.entryGroups[0] = new ItemRecord[1];
			this.entryIndex = 1;
			if(fields[0].equals("1")) {
				position = this.connection.readFields(10, fields, position, data);
				this.connection.copyFields(fields, this.defaultEntries[0]);
			}

			if(this.entryGroups[0][0] == null) {
				this.entryGroups[0][0] = new ItemRecord(this.defaultEntries[0]);
			} else {
				this.entryGroups[0][0].copyFrom(this.defaultEntries[0]);
			}

			this.entryGroups[0][0].subItem = this.currentPoint;
		}

		position = this.connection.readFields(1, fields, position, data);
		int resultCount = 0;
		if(!"".equals(fields[0])) {
			resultCount = Integer.parseInt(fields[0]);
		}

		if(resultCount > 0) {
			if(this.entryGroups[0] == null) {
				this.entryGroups[0] = new ItemRecord[10];
				this.entryIndex = 0;
			}

			// Grows the list to entryIndex + count, keeping the entries already stored. Example:
			// one entry from the point block and 4 results give a length of 5.
			if(this.entryGroups[0].length < this.entryIndex + resultCount) {
				ItemRecord[] grown = new ItemRecord[this.entryIndex + resultCount];
				System.arraycopy(this.entryGroups[0], 0, grown, 0, this.entryIndex);
				this.entryGroups[0] = grown;
			}

			// One scratch record is refilled per result and handed to a new ItemRecord each time.
			ItemRecord record = new ItemRecord(0);
			this.currentPoint = null;

			for(int index = 0; index < resultCount; ++index) {
				position = this.connection.readFields(10, fields, position, data);
				this.connection.copyFields(fields, record);
				this.entryGroups[0][this.entryIndex] = new ItemRecord(record);
				position = this.connection.readFields(1, fields, position, data);
				if(fields[0].equals("1")) {
					position = this.connection.readFields(8, fields, position, data);
					ItemRecord entry = this.entryGroups[0][this.entryIndex];
					// Merging with the request in cellValues[0]: a result missing field 5 takes it
					// from the request and its point is not stored. Otherwise a result with a
					// non-zero field 8, a request without field 8 or an approximate reply takes
					// field 9 from the request if the result lacks it, or else stores the point.
					// In the remaining case the result takes field 8 from the request and its
					// point is not stored.
					if(entry.getValue(5).length() == 0 && this.cellValues[0].getValue(5).length() != 0) {
						entry.fields[5] = this.cellValues[0].fields[5];
					} else if(entry.getValue(8).length() != 0 && !entry.getValue(8).equals("0") || this.cellValues[0].getValue(8).length() == 0 || approximate) {
						if(entry.getValue(9).length() == 0 && this.cellValues[0].getValue(9).length() != 0) {
							entry.fields[9] = this.cellValues[0].fields[9];
						} else {
							if(entry.subItem == null) {
								entry.subItem = new MapPoint();
							}

							this.connection.parseInto(fields, entry.subItem);
						}
					} else {
						entry.fields[8] = this.cellValues[0].fields[8];
					}
				}

				++this.entryIndex;
			}
		}

		return position;
	}

	/**
	 * Parses an RSRO reply block by block; each block gives the request id, the cursor (stored in
	 * resultCount) and a status. A good block is a route reply when the fifth of its first eight
	 * fields is "0": a route keeps its nodes in points and its places in segments, while a map
	 * block gives its nodes to the tile stamped with the same id and its items to pointGroup and
	 * pageKeys. Any early return skips the blocks that follow.
	 */
	private int parseSearchResponse(int start, byte[] data) {
		String[] fields = new String[10];
		MapPoint point = new MapPoint();
		int found = 0;
		int position = this.connection.readFields(1, fields, start, data);
		int blockCount = Integer.parseInt(fields[0]);

		for(int block = 0; block < blockCount; ++block) {
			position = this.connection.readFields(1, fields, position, data);
			int requestId = Integer.parseInt(fields[0]);
			position = this.connection.readFields(1, fields, position, data);
			this.resultCount = Integer.parseInt(fields[0]);
			position = this.connection.readFields(1, fields, position, data);
			if(fields[0].equals("0")) {
				position = this.connection.readHeader(position, data);
				if(this.connection.getField(1).equals("116")) {
					MapMIDlet.instance.showMessage(Strings.text[129], 0, Strings.text[190], 38, Strings.text[91], 1, false);
				}

				this.pointIndex = 0;
				this.pointGroup = null;
				// On an error while bluetooth mode is 3, focus value 83886080 sets mode 0;
				// otherwise the header is shown and command 17 is sent again from a new thread
				// after 5 seconds.
				if(MapMIDlet.instance.bluetooth.mode == 3) {
					if(MapMIDlet.instance.currentScreen.focusFlags == 83886080) {
						MapMIDlet.instance.bluetooth.setMode(0);
					} else {
						MapMIDlet.showProgress(this.connection.formatHeader(), 6000);
						// Retry the request after a short delay
						new Thread(new Runnable() {
							public final void run() {
								try {
									Thread.sleep(5000L);
								} catch (Exception e) {
								}

								NavProtocol.this.sendSimpleCommand(83886085, 17, String.valueOf(1));
							}
						}).start();
					}
				}
			} else {
				position = this.connection.readFields(8, fields, position, data);
				boolean isRoute = fields[4].equals("0");
				position = this.connection.readFields(1, fields, position, data);
				position = this.connection.readFields(1, fields, position, data);
				if(fields[0].equals("1")) {
					position = this.connection.readFields(6, fields, position, data);
					this.resultTotal = Integer.parseInt(fields[0]);
					this.resultTitle = fields[1];
					this.totalCount = Integer.parseInt(fields[2]);
					this.pageIndex = Integer.parseInt(fields[3]);
					this.totalEntries = Integer.parseInt(fields[4]);
					// Keeps the window end inside the reported entries; e.g. 7 entries move
					// resultY from 9 to 6.
					if(this.resultY > this.totalEntries - 1) {
						this.resultY = this.totalEntries - 1;
					}
				} else if(fields[0].equals("2")) {
					position = this.connection.skipFields(6, position, data);
				} else if(fields[0].equals("3")) {
					return position;
				}

				position = this.connection.readFields(1, fields, position, data);
				if(fields[0].equals("1")) {
					position = this.connection.skipFields(10, position, data);
				}

				position = this.connection.readFields(1, fields, position, data);
				if(fields[0].equals("1")) {
					position = this.connection.skipFields(10, position, data);
				}

				position = this.parseMessageBody(position, data);
				if(this.messageParser.nodes != null) {
					if(!isRoute) {
						ZoomLevel level;
						if((level = MapMIDlet.instance.navigationManager.firstSquare) == null) {
							return position;
						}

						Tile tile;
						found = 0;
						for(tile = level.firstTile; tile != null; tile = tile.next) {
							if(tile.zoom == requestId) {
								found = 1;
								break;
							}
						}

						if(found == 0) {
							return position;
						}

						// Setting zoom to 0 frees the id; the tile takes the parsed nodes, which
						// the parser no longer holds.
						tile.zoom = 0;
						tile.symbols = this.messageParser.nodes;
						this.messageParser.nodes = null;
						tile.usage = this.messageParser.nodeCount;
					} else {
						this.points = this.messageParser.nodes;
					}
				}

				position = this.connection.readFields(1, fields, position, data);
				int itemCount;
				if((itemCount = Integer.parseInt(fields[0])) > 0) {
					if(isRoute) {
						PlaceRecord[] places = new PlaceRecord[itemCount];

						for(int index = 0; index < itemCount; ++index) {
							// Route places: the second field is the rank; an optional block gives
							// a field compared with "England" for visible, label parts and an
							// optional point, then five fields give offset, index, enabled flag,
							// length and kind.
							position = this.connection.readFields(2, fields, position, data);
							places[index] = new PlaceRecord();
							places[index].setRank(Integer.parseInt(fields[1]));
							position = this.connection.skipFields(5, position, data);
							position = this.connection.readFields(1, fields, position, data);
							if(fields[0].equals("1")) {
								position = this.connection.skipFields(1, position, data);
								position = this.connection.readFields(1, fields, position, data);
								if(fields[0].length() > 0) {
									places[index].visible = this.isEngland(fields[0]);
								}

								position = this.connection.skipFields(3, position, data);
								position = this.connection.readFields(3, fields, position, data);
								if(fields[1].length() > 0) {
									// The label is built as second field and a space, then the
									// first field, then a space and the third field when present.
									places[index].label = (new StringBuffer()).append(fields[1]).append(" ").toString();
								}

								PlaceRecord place = places[index];
								place.label = (new StringBuffer()).append(place.label).append(fields[0]).toString();
								if(fields[2].length() > 0) {
									place.label = (new StringBuffer()).append(place.label).append(" ").append(fields[2]).toString();
								}

								position = this.connection.skipFields(2, position, data);
								position = this.connection.readFields(1, fields, position, data);
								if(fields[0].equals("1")) {
									position = this.connection.skipFields(8, position, data);
								}
							}

							position = this.connection.readFields(1, fields, position, data);
							if(fields[0].equals("1")) {
								position = this.connection.skipFields(8, position, data);
							}

							position = this.connection.skipFields(3, position, data);
							position = this.connection.readFields(5, fields, position, data);
							places[index].setOffset(Integer.parseInt(fields[0]));
							places[index].setIndex(Integer.parseInt(fields[1]));
							places[index].setEnabled(fields[2].equals("1"));
							places[index].setLength(Integer.parseInt(fields[3]));
							// Field value "2" maps to kind 1, "1" to kind 2 and anything else to
							// 0.
							if(fields[4].equals("2")) {
								places[index].setKind((byte)1);
							} else if(fields[4].equals("1")) {
								places[index].setKind((byte)2);
							} else {
								places[index].setKind((byte)0);
							}
						}

						this.segments = places;
						// Tracking restarts with a flag that is set when totalCount exceeds 5001,
						// then results are requested again with the GPS heading.
						boolean longRoute = this.totalCount > 5001;
						MapMIDlet.instance.tracker.restartTracking(longRoute);
						this.sendCommand(83886085, 5, String.valueOf(1), "azimutFromGPS");
					} else {
						this.pointGroup = new MapPoint[itemCount];
						this.pointIndex = 0;
						// pageKeys holds two entries per item: the first field joined by '#' to
						// the field read after the optional point, then the second field.
						// pointGroup receives only items that carry a point, so pointIndex can end
						// below itemCount.
						this.pageKeys = new String[itemCount * 2];

						for(int index = 0; index < itemCount * 2; index += 2) {
							position = this.connection.readFields(2, fields, position, data);
							this.pageKeys[index] = fields[0];
							this.pageKeys[index + 1] = fields[1];
							position = this.connection.skipFields(5, position, data);
							position = this.connection.readFields(1, fields, position, data);
							if(fields[0].equals("1")) {
								position = this.connection.skipFields(10, position, data);
							}

							position = this.connection.readFields(1, fields, position, data);
							if(fields[0].equals("1")) {
								position = this.connection.readFields(8, fields, position, data);
								point.easting = Integer.parseInt(fields[4]);
								point.northing = Integer.parseInt(fields[5]);
								point.setFlags((byte)Integer.parseInt(fields[6]));
								point.setFlagBit(Integer.parseInt(fields[7]) == 0);
								// point is one scratch object for the whole reply, so each entry
								// gets a new MapPoint filled from it.
								this.pointGroup[this.pointIndex] = new MapPoint();
								this.pointGroup[this.pointIndex++].copyFrom(point);
							}

							position = this.connection.readFields(1, fields, position, data);
							this.pageKeys[index] = (new StringBuffer()).append(this.pageKeys[index]).append("#").toString();
							this.pageKeys[index] = (new StringBuffer()).append(this.pageKeys[index]).append(fields[0]).toString();
							position = this.connection.skipFields(7, position, data);
						}
					}
				}
			}
		}

		return position;
	}

	/**
	 * A new TreeParser per body, so nodes of the previous body are dropped unless a tile or points
	 * already took them; returns the position after the body.
	 */
	final int parseMessageBody(int start, byte[] data) {
		this.messageParser = new TreeParser();
		return this.messageParser.parse(data, start);
	}

	private boolean isEngland(String country) {
		return country.equals("England");
	}

	/**
	 * Each resource header has three fields: count (taken from the first header only), resource
	 * code and availability. An available resource's text goes to handleInfo. An unavailable first
	 * resource only shows an error; a later unavailable one is skipped when its code is 39, 40 or
	 * 41 and ends parsing with an error otherwise.
	 */
	private int parseResourceNotice(int start, byte[] data, RequestBuffer request) {
		String[] header = new String[3];
		int position = this.connection.readFields(3, header, start, data);
		int count = Integer.parseInt(header[0]);
		String[] value = new String[1];
		if(Integer.parseInt(header[2]) == 1) {
			position = this.connection.readFields(1, value, position, data);
			this.handleInfo(Integer.parseInt(header[1]), value);
		} else {
			position = this.connection.readFields(1, value, position, data);
			this.showError(request, "Internal resources problem", 5, false);
		}

		// The loop handles the remaining count - 1 resources.
		for(int index = 0; index < count - 1; ++index) {
			String[] itemHeader = new String[3];
			int itemPosition = this.connection.readFields(3, itemHeader, position, data);
			String[] itemValue = new String[1];
			int available = Integer.parseInt(itemHeader[2]);
			int code = Integer.parseInt(itemHeader[1]);
			if(available == 1) {
				position = this.connection.readFields(1, itemValue, itemPosition, data);
				this.handleInfo(code, itemValue);
			} else {
				if(code != 40 && code != 41 && code != 39) {
					position = this.connection.readFields(1, itemValue, itemPosition, data);
					this.showError(request, "Internal resources problem", 5, false);
					return position;
				}

				position = this.connection.skipFields(3, itemPosition, data);
			}
		}

		return position;
	}

	/**
	 * Reads the session id into maxValue and maps the third field to authLevel and authValid: 0, 1
	 * and 2 are valid at that level, 3 and 4 invalid at levels 1 and 2, 18 invalid at level 0, and
	 * any other value invalid at level 1.
	 */
	private int parseSessionId(int start, byte[] data) {
		String[] fields = new String[3];
		int position = this.connection.readFields(3, fields, start, data);
		(new StringBuffer()).append("ParamLen:").append(fields.length).toString();
		if(fields.length == 3) {
			(new StringBuffer()).append("Old SID:").append(MapMIDlet.instance.maxValue).toString();
			MapMIDlet.instance.maxValue = Integer.valueOf(fields[0]).intValue();
			(new StringBuffer()).append("New SID:").append(MapMIDlet.instance.maxValue).toString();
			(new StringBuffer()).append("True Auth ").append(fields[2]).toString();
			authLevel = Integer.valueOf(fields[2]).intValue();
			switch(authLevel) {
			case 0:
				authValid = true;
				authLevel = 0;
				break;
			case 1:
				authValid = true;
				authLevel = 1;
				break;
			case 2:
				authValid = true;
				authLevel = 2;
				break;
			case 3:
				authValid = false;
				authLevel = 1;
				break;
			case 4:
				authValid = false;
				authLevel = 2;
				break;
			case 18:
				authValid = false;
				authLevel = 0;
				break;
			default:
				authValid = false;
				authLevel = 1;
				break;
			}
		}

		return position;
	}

	/**
	 * Returns true when the third field is not "0". On an error header, code 101 shows a generic
	 * message; other codes show code, subcode and server text, or, for code 107 with subcode 900
	 * or above, Strings.text[227] (commands 14, 16 and 20) or Strings.text[228] followed by
	 * Strings.text[229]. Commands 14 and 16 pass 30 and Strings.text[97], the rest 3 and
	 * Strings.text[91].
	 */
	private boolean checkError(int start, byte[] data, int command) {
		String[] fields = new String[3];
		int position = this.connection.readFields(3, fields, start, data);
		if(fields[2].equals("0")) {
			this.connection.readHeader(position, data);
			if(this.connection.getField(1).equals("101")) {
				switch(command) {
				case 14:
				case 16:
					MapMIDlet.instance.showMessage(Strings.text[129], 30, Strings.text[97], 0, Strings.text[190], 1, false);
					break;
				case 15:
				case 18:
					MapMIDlet.instance.showMessage(Strings.text[129], 0, Strings.text[190], 3, Strings.text[91], 1, false);
					break;
				case 19:
				case 20:
					MapMIDlet.instance.showMessage(Strings.text[129], 0, Strings.text[190], 3, Strings.text[91], 1, false);
					break;
				default:
					MapMIDlet.instance.showMessage(Strings.text[129], 0, Strings.text[190], 3, Strings.text[91], 1, false);
					break;
				}
			} else {
				String text = "";
				int monthly;
				String prefix;
				if((monthly = command != 14 && command != 16 ? 0 : 1) == 0 && command != 20) {
					prefix = (new StringBuffer()).append(text).append(Strings.text[228]).toString();
				} else {
					prefix = (new StringBuffer()).append(text).append(Strings.text[227]).toString();
				}

				String message;
				if(this.connection.getField(1).equals("107") && Integer.parseInt(this.connection.getField(2)) >= 900) {
					message = (new StringBuffer()).append(prefix).append(" ").append(Strings.text[229]).toString();
				} else {
					message = (new StringBuffer()).append(this.connection.getField(1)).append(":").append(this.connection.getField(2)).append(" ").append(this.connection.getField(0)).toString();
				}

				MapMIDlet.instance.showMessage(message, 0, Strings.text[190], monthly != 0?30:3, monthly != 0?Strings.text[97]:Strings.text[91], 1, false);
			}

			return false;
		}

		return true;
	}

	/**
	 * Reuses the head of the free list when there is one; such entries were already cleared by
	 * releaseEntry.
	 */
	private synchronized RequestBuffer obtainEntry() {
		RequestBuffer request;
		if(this.freeList == null) {
			request = new RequestBuffer();
			++this.queueSize;
		} else {
			request = this.freeList;
			this.freeList = this.freeList.next;
			--this.queueSize;
		}

		return request;
	}

	/**
	 * Clears the entry and pushes it onto the free list, under the same lock as obtainEntry.
	 */
	private synchronized void releaseEntry(RequestBuffer request) {
		request.clear();
		request.next = this.freeList;
		this.freeList = request;
		++this.queueSize;
	}

	/**
	 * Decides what a reply without its expected marker means. Without an RSMR block it shows a
	 * generic message and returns true. Status 116:2 resets the session and sends command 11 to
	 * the head of the queue. Otherwise RQPV tags get fixed texts and return true; for other tags a
	 * status for which isExcludedCode is true shows the formatted header, and code 112 with
	 * subcode 6 or 9 to 19 shows nothing, both returning false so handleCommOK resets that
	 * command's results.
	 */
	private boolean parseErrorResponse(RequestBuffer request, int length, byte[] data, int markerPosition, String marker) {
		boolean handled = true;
		boolean forceDialog = false;
		int position;
		if((position = this.connection.indexOfBytes("$$RSMR", data, 0, length)) < 0) {
			MapMIDlet.instance.showMessage(Strings.text[129], 14, Strings.text[91], 0, Strings.text[190], 1, false);
		} else {
			position += 9;
			this.connection.readHeader(position, data);
			if(this.connection.isCode116()) {
				// Session expired: open a new one and resend afterwards
				this.resetSession();
				this.sessionOpen = false;
				MapMIDlet.instance.gpsManager.buildRequest(-1);
				// A tile request is not remembered in state; it sets resetPending so map pages are
				// requested again instead.
				if(request.tag == 13) {
					this.state = -1;
					this.resetPending = true;
				}

				this.sendSimpleCommand(MapMIDlet.instance.screenMode, 11, "");
			} else {
				String message = null;
				switch(request.tag) {
				case 14:
				case 16:
				case 20:
					message = Strings.text[227];
					break;
				case 15:
				case 18:
				case 19:
					message = Strings.text[228];
					break;
				default:
					if(this.connection.isExcludedCode()) {
						message = this.connection.formatHeader();
						handled = false;
						break;
					}

					if(this.connection.fields[1].equals("116") && (this.connection.fields[2].equals("11") || this.connection.fields[2].equals("12"))) {
						message = Strings.text[195];
						forceDialog = true;
						break;
					}

					handled = false;
					break;
				}

				if(message != null) {
					this.showError(request, message, 34, forceDialog);
				}
			}
		}

		return handled;
	}

	/**
	 * Returns the results view to its first window (0..9) and page, drops point data and page
	 * keys, and turns routing off in the navigation manager.
	 */
	public final void resetNavigation() {
		this.pointGroup = null;
		this.resultX = 0;
		this.resultY = 9;
		this.pageKeys = null;
		this.pageIndex = 0;
		this.mode = 0;
		this.currentPos = 1;
		this.savedPos = 1;
		MapMIDlet.instance.navigationManager.routeEnabled = false;
	}

	public static final String passThrough(String text) {
		return text;
	}

	// Reverses the text for right-to-left display, keeping runs of latin letters and digits in their order
	protected static final String reverseBracketed(String text) {
		StringBuffer result = new StringBuffer();
		int length = text.length();
		StringBuffer run = new StringBuffer();
		int flushed = 0;

		// Walks from the last character; parentheses are swapped, and characters accepted by
		// isTokenChar, plus any of '*' to '/' followed by one, collect in run, which is written
		// back in original order when another character comes. Example: "ab cd" gives "cd ab", and
		// "3.5" stays "3.5".
		for(int index = length - 1; index >= 0; --index) {
			flushed = 0;
			char current;
			if((current = text.charAt(index)) == '(') {
				current = ')';
			} else if(current == ')') {
				current = '(';
			}

			if(!isTokenChar(current) && (current < '*' || current > '/' || index == length - 1 || !isTokenChar(text.charAt(index + 1)))) {
				if(run.length() > 0) {
					result.append(run.reverse().toString());
					run.setLength(0);
					flushed = 1;
				}

				result.append(current);
			} else {
				run.append(current);
			}
		}

		// flushed is reset on every step, so this adds any run left at the start of the text.
		if(flushed == 0) {
			result.append(run.reverse().toString());
		}

		return result.toString();
	}

	private static boolean isTokenChar(char value) {
		if(value > '/' && value < ':' || value >= 'A' && value <= 'Z' || value >= 'a' && value <= 'z' || value == '\u00a9') {
			return true;
		}

		return false;
	}

	/**
	 * Picks how the message appears: start screens (screenState below 1200) without forceDialog
	 * use 14 and Strings.text[91], or 38 and Strings.text[89] when focusFlags is 83886080 or
	 * 100663296; other screens, or forceDialog, use 30 and Strings.text[97]. A null message
	 * becomes Strings.text[129].
	 */
	final void showError(RequestBuffer request, String message, int type, boolean forceDialog) {
		String text;
		if(message != null) {
			text = message;
		} else {
			text = Strings.text[129];
		}

		int style;
		String button;
		if(MapMIDlet.instance.currentScreen.screenState < 1200 && !forceDialog) {
			if(MapMIDlet.instance.currentScreen.focusFlags != 83886080 && MapMIDlet.instance.currentScreen.focusFlags != 100663296) {
				style = 14;
				button = Strings.text[91];
			} else {
				style = 38;
				button = Strings.text[89];
			}
		} else {
			style = 30;
			button = Strings.text[97];
		}

		MapMIDlet.instance.showMessage(text, style, button, 0, Strings.text[190], 1, false);
	}
}
