/*
 * Provides the abstract full-screen canvas that every app screen extends: a static block measures
 * font metrics once and derives the shared layout values, and the constructor places the
 * per-screen layout, soft-key commands and menu. paint draws fixed layers over the subclass
 * content: background, content, top banner, menu, popups, soft-key bar, status icon, then optional
 * debug overlays. keyPressed filters each key and routes it, in priority order, to the popup
 * soft-key dispatcher, the open menu, or the subclass handleKey. Popup actions are picked by
 * matching the pressed key against the leftCode, rightCode and centerCode set with the label
 * setters. Static text helpers wrap, split, measure and draw strings, drawing digits from a bitmap
 * strip when one is loaded.
 */
package locatioNet;

import com.nokia.mid.ui.DeviceControl;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * Most layout and input state is static, so every screen instance reads and overwrites the same
 * values; only labels, codes, menus and popups belong to one instance.
 */
public abstract class BaseScreen extends Canvas implements CommandListener {

	/**
	 * Chooses fontYFix in drawTextRaw; horizontal placement is left to the anchor.
	 */
	private static final int DRAW_CENTER_NO = 0;

	/**
	 * Chooses fontYFixAlt in drawTextRaw; it does not move text horizontally.
	 */
	private static final int DRAW_CENTER_YES = 1;

	public static int mapMode;

	public static boolean rightToLeft = true;

	public static boolean loaded = true;

	protected Command leftCommand, rightCommand;

	private static boolean showNetStats = false;

	private static boolean showMemStats = false;

	/**
	 * Set by subclasses; keyPressed does not read it.
	 */
	protected static boolean busy = false;

	private static boolean showReadStats = false;

	public static boolean touchEnabled = false;

	/**
	 * Set by the constructor from screenWidth, screenHeight and bottomBarHeight; with the 240x320
	 * defaults and a 25-pixel bottom bar, bottomBarY is 295 and panelWidth is 240.
	 */
	protected static int offsetX, offsetY, bottomBarY, panelWidth;

	protected static int sideBarX = 0, centerX = 0, centerY = 0;

	/**
	 * The defaults are never measured from the device here, so all layout values in the static
	 * block follow from 240x320.
	 */
	protected static int screenWidth = 240, screenHeight = 320, topBarHeight;

	/**
	 * Time of the last accepted key; keys arriving within 75 ms of it are dropped.
	 */
	protected static long lastKeyTime = 0;

	protected static MapMIDlet app;

	/**
	 * Values of 1200 and above stop screen key handling, the top banner and, unless a popup shows,
	 * the soft-key bar; 300 hides the progress bar.
	 */
	protected int screenState = 10000;

	protected int focusFlags;

	public int visibleItems;

	/**
	 * Second argument of setState, replayed by closeMenu(true) so the screen is rebuilt in its
	 * current state.
	 */
	protected int pendingAction = -1;

	/**
	 * Wrapped banner text from showMessage; drawMessage shows at most its first two lines.
	 */
	protected static String[] bannerLines = null;

	protected static boolean stayOpen = false;

	/**
	 * One-frame flags for the up and down arrows drawn in the middle of the soft-key bar;
	 * drawSoftKeys and drawPopups clear them on every paint.
	 */
	protected static boolean dirtyRight, dirtyLeft;

	protected String leftLabel, rightLabel, centerLabel;

	/**
	 * Action codes matched by isKey when the left soft key, right soft key or FIRE is pressed
	 * while a popup is shown.
	 */
	protected int leftCode, rightCode, centerCode;

	/**
	 * Raw key codes of the two soft keys, swapped by configureKeys with the text direction.
	 */
	protected static int softLeftKey, softRightKey;

	protected int extraFlag;

	/**
	 * Start x of each glyph in the digit strip image: entries 0 to 9 start digits 0 to 9, entry 10
	 * starts the decimal point and entry 11 ends it, so digit d is offsets[d+1] - offsets[d] wide
	 * (for 3, 90 - 68 = 22).
	 */
	private static int digitOffsets[] = { 0, 23, 46, 68, 90, 113, 135, 158, 179, 202, 224, 231 };

	/**
	 * Clip height used for each glyph cut out of the digit strip.
	 */
	protected static int digitHeight = 35;

	/**
	 * Loaded once and shared; while it is null, drawFormattedText and measureText fall back to
	 * plain font text.
	 */
	private static Image digitsImage;

	/**
	 * Allocated with maxLogLines empty strings in the static block; not otherwise used in the code
	 * shown.
	 */
	private static String[] logLines;

	private static int maxLogLines;

	/**
	 * Built once by the first constructor and then shared.
	 */
	public static String[] loadingFrames;

	public static String charset = "ascii";

	public String[] popupLines = null;

	public static String[] overlayLines = null;

	public Image splashImage = null;

	public int popupBorderColor, popupFillColor;

	public static String statusText;

	public static String hintText;

	public static int spacing;

	public static int margin;

	public static int firstLineY, secondLineY, bottomBarHeight, centeredLineY;

	protected MenuView menuPanel;

	private static int listWidth = 122;

	protected String[] menuItems;

	protected int[][][] menuGrid;

	protected Image bannerImage;

	/**
	 * A value above 1000 makes the static block measure the fonts; after that it holds lineHeight
	 * minus the medium font height. digitGap is the padding added on each side of a decimal point.
	 */
	public static int fontHeightFix = 1001, digitGap = 2;

	/**
	 * Vertical offsets added to every y in drawTextRaw, measured for the medium and the alternate
	 * large font.
	 */
	private static int fontYFix, fontYFixAlt;

	/**
	 * lineHeight drives nearly all spacing; when measured it is the medium font's ink height plus
	 * twice fontMeasureStep.
	 */
	public static int lineHeight, fontHeightAlt;

	private static int fontMeasureStep = 1;

	public static boolean debugFlag;

	protected String[] dialogLabels;

	protected static int digitsY;

	public static int iconX;

	private int statusIconX, statusIconY;

	public static int textRightEdge;

	public static int textLeftEdge;

	/**
	 * Game action of the last accepted key; 0 for soft keys so they never read as FIRE.
	 */
	private int lastGameAction;

	protected static int leftOffset, rightOffset;

	public static boolean firstRun = true;

	private boolean showDebugScreen = false;

	/**
	 * Probed during every construction; shown only on the font test overlay.
	 */
	String utfEncoding = detectEncoding();

	/**
	 * Picks 100 or 20 as the backlight level in setBacklight.
	 */
	protected static boolean highBrightness = true;

	static {
		// measure the real font metrics unless a fixed height fix is configured
		if (fontHeightFix > 1000) {
			// Measuring draws into an off-screen image, so it needs only screenHeight and the
			// fonts, which are set before this block runs.
			int[] metrics = measureFont(Fonts.mediumFont, fontMeasureStep);
			fontYFix = metrics[0];
			lineHeight = metrics[1];
			// Keeps the difference from the reported height so that the else branch can rebuild
			// lineHeight from it.
			fontHeightFix = lineHeight - Fonts.mediumFont.getHeight();
			metrics = measureFont(Fonts.largeFontAlt, fontMeasureStep);
			fontYFixAlt = metrics[0];
			fontHeightAlt = metrics[1];
		} else {
			// With a configured value, lineHeight is the medium font height plus that value and
			// the y offsets stay 0.
			lineHeight = Fonts.mediumFont.getHeight() + fontHeightFix;
		}
		// Banner line positions: one line is drawn at centeredLineY, two lines at firstLineY and
		// secondLineY. With lineHeight 16 these are 8, 1 and 18, and the bottom bar is 16 * 16 /
		// 10 = 25 pixels.
		firstLineY = 1;
		secondLineY = 2 + lineHeight;
		bottomBarHeight = 16 * lineHeight / 10;
		centeredLineY = (lineHeight + 1) / 2;
		// rightToLeft starts true, so this sets soft left to -6 and soft right to -7.
		configureKeys();
		listWidth = screenHeight - 6;
		// The lower bound applies after the banner and bar sizes are computed, so it only affects
		// the log line count and topBarHeight.
		if (lineHeight < 7) {
			lineHeight = 7;
		}
		// With screenHeight 320 and lineHeight 16: (314 - 3) / 16 - 1 = 18 log lines.
		maxLogLines = (listWidth - 3) / lineHeight - 1;
		logLines = new String[maxLogLines];
		for (int i = 0; i < logLines.length; i++) {
			logLines[i] = "";
		}
		// Two lines plus 2 pixels each: 36 pixels for lineHeight 16.
		topBarHeight = (lineHeight + 2) * 2;
		sideBarX = screenWidth - 22;
		leftOffset = 2;
		rightOffset = 5;
	}

	abstract void onInit();

	protected abstract void handleKey(int code, int action);

	protected abstract void drawContent(Graphics g);

	protected abstract void rebuildLayout();

	protected abstract void refreshState();

	protected abstract String[] buildMenuItems();

	protected abstract int[][][] buildMenuGrid();

	protected abstract void onActivate();

	/**
	 * Order matters: the layout is rebuilt for the new state before refreshState reads it.
	 */
	protected final void setState(int async, int sync) {
		pendingAction = sync;
		screenState = async;
		rebuildLayout();
		refreshState();
	}

	/**
	 * Runs the subclass menu builders through initMenu before the subclass's own field
	 * initializers have run, so those builders must not rely on subclass fields.
	 */
	public BaseScreen() {
		// Full screen mode hides the platform soft-key bar; drawSoftKeys paints its own.
		super.setFullScreenMode(true);
		app = MapMIDlet.instance;

		if (loadingFrames == null) {
			loadingFrames = new String[] { "Loading", "Loading.", "Loading..", "Loading..." };
		}

		// Resets shared arrow flags so no arrow left by the previous screen shows on this one.
		dirtyRight = dirtyLeft = false;

		bannerImage = null;
		mapMode = 4;
		offsetX = 0;
		offsetY = 0;
		panelWidth = screenWidth;
		// With defaults and a 25-pixel bar: bottomBarY 295, centerX 120, centerY 147.
		bottomBarY = screenHeight - bottomBarHeight;
		centerX = offsetX + panelWidth / 2;
		centerY = offsetY + bottomBarY / 2;

		// A command is only created when its label text is non-empty; openTextBox adds both
		// commands without checking them.
		if (leftCommand == null && Strings.text[187].length() > 0) {
			leftCommand = new Command(Strings.text[187], Command.OK, 0);
		}
		if (rightCommand == null && Strings.text[188].length() > 0) {
			rightCommand = new Command(Strings.text[188], Command.CANCEL, 0);
		}
		if (Strings.text[1] != null && Strings.text[1].length() > 0) {
			charset = Strings.text[1];
		}

		// menuPanel is created here, so keyPressed and paint can call it without null checks once
		// construction has finished.
		initMenu();
		// load common images

		if (digitsImage == null) {
			// Loaded by the first screen only; later screens reuse the static image.
			digitsImage = app.loadImage("numbers.png");
		}
		iconX = Layout.cellWidth;
		// Without the gray LED image digitsY is Layout.cellWidth; with it the LED is centered in
		// the top bar, e.g. (36 - 24) / 2 = 6 for a 24-pixel image.
		digitsY = (app.ledGray == null ? Layout.cellWidth : (topBarHeight - (app.ledGray == null ? 23 : app.ledGray.getHeight())) / 2);
		// Sound icon position: one cell and one LED width to the right of the status LED, using 23
		// pixels when no LED image exists.
		statusIconX = iconX + Layout.cellWidth + (app.ledGray == null ? 23 : app.ledGray.getWidth());
		statusIconY = digitsY;
		textRightEdge = screenWidth;
		textLeftEdge = iconX + 23;
	}

	// draws test glyphs into a 4 pixel wide strip and scans it for the first and last rows with ink
	private static int[] measureFont(Font font, int margin) {
		// Rows are scanned top to bottom in a 4-pixel strip from x = 0, so only ink in the left
		// four columns of the glyphs is seen.
		int h = screenHeight / 3;
		int w = 1;
		int tmp = 0;
		int pixels[], metrics[];

		// create image
		Image testImg = Image.createImage(w * 4, h);
		// Returns {offset from the drawing y to the first inked row plus margin, inked row count
		// plus 1 plus twice margin}.
		Graphics g = testImg.getGraphics();
		metrics = new int[2]; // fontYFix, lineHeight

		// test font with string
		g.setFont(font);
		g.setColor(0); // black
		g.fillRect(0, 0, w * 4, h);
		g.setColor(0xffffff); // white

		// trying to isolate the threshold line
		g.drawString("N", 0, 1, 20);
		// Several capitals are overdrawn at the same spot so the strip catches the top and bottom
		// of whichever has ink at its left edge.
		g.drawString("F", 0, 1, 20);
		g.drawString("H", 0, 1, 20);
		g.drawString("R", 0, 1, 20);

		// collect pixels to array
		pixels = new int[w * 4 * h];
		// One row is 4 ints, so stepping by 4 moves down one row; opaque black reads back as
		// 0xFF000000.
		testImg.getRGB(pixels, 0, w * 4, 0, 0, w * 4, h);

		// Starts at 2 and drops by one per blank top row: ink first seen at row 3 gives 2 - 3 =
		// -1, then margin 1 makes 0.
		metrics[0] = 2; // THRESHOLD_LINE_Y
		for (tmp = 0; tmp < w * h * 4; tmp += 4) {
			if (pixels[tmp] == 0xFF000000
					&& pixels[tmp + 1] == 0xFF000000
					&& pixels[tmp + 2] == 0xFF000000
					&& pixels[tmp + 3] == 0xFF000000) {
				metrics[0]--;
			}
			else {
				break;
			}
		}

		// testing the bottom of characters
		metrics[1] = 1; // FONT_HEIGHT
		// Continues from the first inked row and counts down to the next fully black row: 12 inked
		// rows give 13, plus 2 * margin gives 15.
		for (; tmp < h * w * 4; tmp += 4) {
			if (pixels[tmp] != 0xFF000000
					|| pixels[tmp + 1] != 0xFF000000
					|| pixels[tmp + 2] != 0xFF000000
					|| pixels[tmp + 3] != 0xFF000000) {
				// continue until a fully black row is reached
				metrics[1]++;
			}
			else {
				break;
			}
		}
		// If the strip has no ink at all, the first loop runs to the end, metrics[0] ends at 2 - h
		// + margin and metrics[1] at 1 + 2 * margin.
		metrics[0] += margin;
		metrics[1] += 2 * margin;

		return metrics;
	}

	/**
	 * Callers that flip rightToLeft must call this again so the soft-key codes and side offsets
	 * follow.
	 */
	static final void configureKeys() {
		if (rightToLeft == false) {
			leftOffset = 5;
			rightOffset = 2;
		} else {
			leftOffset = 2;
			rightOffset = 5;
		}
		// Left-to-right mode maps the soft-left label to -7 and soft-right to -6; right-to-left
		// swaps them.
		if (rightToLeft == false) {
			softLeftKey = -7;
			softRightKey = -6;
			return;
		}
		softLeftKey = -6;
		softRightKey = -7;
	}

	/**
	 * Final and empty, so held keys never repeat an action; each press goes through keyPressed
	 * only.
	 */
	protected final void keyRepeated(int i) {
	}

	protected void runCommand(int keyCode) {
	}

	/**
	 * A ListMenu passes back a FIRE that landed on a plain item. The screens act on their list's
	 * selection in their own handleKey before keys reach the list, so nothing is done here.
	 */
	protected void onKey(int gameAction) {
	}

	/**
	 * Calls the two abstract builders in order, then starts with no selection, which keeps
	 * getLevel below 0 until the menu is opened.
	 */
	protected final void initMenu() {
		menuItems = buildMenuItems();
		menuGrid = buildMenuGrid();
		menuPanel = new MenuView(menuItems, menuGrid, 0, this, 0, 32);
		menuPanel.clearSelection();
	}

	/**
	 * Checks run in a fixed order: debounce, app update or pause, the exit key, then popup,
	 * blocking state, open menu and finally the screen handler.
	 */
	protected final void keyPressed(int keyCode) {
		// Keys within 75 ms of the last accepted key are dropped and do not move lastKeyTime.
		if (System.currentTimeMillis() - lastKeyTime < 75) {
			return;
		}

		if (MapMIDlet.instance.lastUpdateTime > 0 || MapMIDlet.instance.paused) {
			// ignore keys while updating
			return;
		}

		// Updated only after the filters pass, so dropped keys do not extend the debounce window.
		lastKeyTime = System.currentTimeMillis();
		// Saves on exit only when the app has started, a screen is current, the state is below
		// 1200, and authLevel is neither 0 nor 18.
		if (keyCode == -11) {
			boolean invalid = (NavProtocol.authLevel != 0 && NavProtocol.authLevel != 18);
			boolean mustsave = app.appStarted && app.currentScreen != null && screenState < 1200 && invalid;
			app.closeApp(mustsave);
			return;
		}
		// Soft keys get game action 0 because some devices map them to game actions, which would
		// make isKey read them as FIRE.
		if (keyCode != softRightKey && keyCode != softLeftKey) {
			lastGameAction = getGameAction(keyCode);
		}
		else {
			lastGameAction = 0;
		}

		// An open popup takes every key, even in a blocking state or with the menu open.
		if (popupLines != null && popupLines.length > 0) {
			handleSoftKey(keyCode, lastGameAction);
			return;
		}

		if (screenState >= 1200) {
			return;
		}

		// A level of 0 or more means the menu is open.
		if (menuPanel.getLevel() >= 0) {
			handleMenuKey(keyCode, lastGameAction);
			return;
		}
		handleKey(keyCode, lastGameAction);
		// After the screen handled the right soft key, the menu returns to its root and the
		// soft-key labels are restored.
		if (keyCode == softRightKey) {
			repaintMenu(true);
		}
	}

	/**
	 * Left soft closes the menu without replaying setState and only refreshes; right soft selects
	 * the highlighted item as FIRE; other keys move within the menu.
	 */
	private void handleMenuKey(int keyCode, int gameAction) {
		if (keyCode == softLeftKey) {
			closeMenu(false);
			refreshState();
		}
		else if (keyCode == softRightKey) {
			menuPanel.keyPressed(0, Canvas.FIRE);
		}
		else {
			menuPanel.keyPressed(keyCode, gameAction);
		}
		repaint();
	}

	/**
	 * Branches are tried in order and the first whose code matches the pressed key wins, so a code
	 * appearing twice only runs its first branch.
	 */
	private void handleSoftKey(int keyCode, int gameAction) {
		if (isKey(keyCode, gameAction, 45)) {
			if (!NavProtocol.authValid) {
				app.showExitConfirm();
			} else {
				app.showMessage(Strings.text[Strings.alertIndex], 0, Strings.text[190], 0, Strings.text[190], 2, false);
				app.mapView.sendSimpleCommand(33555658, 18, "RQSE#");
			}
		}
		else if (isKey(keyCode, gameAction, 46)) {
			app.sendRouteRequest();
		}
		else if (isKey(keyCode, gameAction, 41)) {
			// Code 41 at authLevel 2 swaps the popup for a menu popup when authorization is valid
			// and asks to exit otherwise; at other levels it sends a request and shows a wait
			// popup.
			if (NavProtocol.authLevel == 2) {
				if (NavProtocol.authValid) {
					app.hideMessage();
					app.showMessage(Strings.text[Strings.menuIndex], 45, Strings.text[93], 46, Strings.text[92], 3, false);
				} else {
					app.showExitConfirm();
				}
			} else {
				app.showMessage(Strings.text[211], 0, Strings.text[190], 0, Strings.text[190], 2, false);
				app.mapView.sendSimpleCommand(33555658, 15, "RQSE#");
			}
		}
		else if (isKey(keyCode, gameAction, 11)) {
			app.dismissMessage();
		}
		else if (isKey(keyCode, gameAction, 12)) {
			MapMIDlet.instance.switchScreen(33554704, 0);
		}
		else if (isKey(keyCode, gameAction, 31)) {
			app.closeApp(true);
		}
		else if (isKey(keyCode, gameAction, 30)) {
			MapMIDlet.instance.switchScreen(33554704, 0);
		}
		else if (isKey(keyCode, gameAction, 38)) {
			MapMIDlet.instance.dataModel.clear();
			app.hideMessage();
			app.switchScreen(112, 0);
		}
		else if (isKey(keyCode, gameAction, 23)) {
			popupLines = null;
			app.switchScreen(33554545, 0);
		}
		else if (isKey(keyCode, gameAction, 24)) {
			app.openPlatformUrl(app.mapView.headerFields[1]);
			MapMIDlet.instance.switchScreen(33554704, 0);
		}
		else if (isKey(keyCode, gameAction, 13)) {
			app.hideMessage();
			refreshState();
		}
		else if (isKey(keyCode, gameAction, 14)) {
			app.hideMessage();
			refreshState();
		}
		else if (isKey(keyCode, gameAction, 17)) {
			app.gpsManager.open();
			app.hideMessage();
			// The target screen depends on whether the state is exactly 1200.
			if (screenState == 1200) {
				app.switchScreen(33555632, 0);
			}
			else {
				app.switchScreen(112, 0);
			}
		}
		else if (isKey(keyCode, gameAction, 3)) {
			app.hideMessage();
			app.switchScreen(112, 0);
		}
		else if (isKey(keyCode, gameAction, 1)) {
			app.switchScreen(33554545, 0);
		}
		else if (isKey(keyCode, gameAction, 43)) {
			app.hideMessage();
			app.switchScreen(33554545, 0);
		}
		else if (isKey(keyCode, gameAction, 44)) {
			MapMIDlet.instance.switchScreen(100663606, 0);
		}
		else if (isKey(keyCode, gameAction, 42)) {
			// Settings are saved before the stored data is wiped, then initialize starts the app
			// again from empty tables.
			app.saveSettings(dialogLabels[1], dialogLabels[3], dialogLabels[1], dialogLabels[2]);

			MapMIDlet.stringTable.clear();
			MapMIDlet.stringTable = null;
			MapMIDlet.instance.historyEntries = null;

			MapMIDlet.instance.deleteStore("DICTIONARY_RMS");
			MapMIDlet.instance.deleteStore("history_1");
			MapMIDlet.instance.deleteStore("versions");
			MapMIDlet.instance.deleteStore("search_settings_rms");

			MapMIDlet.instance.initialize();
		}
		else if (isKey(keyCode, gameAction, 39)) {
			app.hideMessage();
			MapMIDlet.saveRecordOrAppend("default_coordinate", 1, "0");
			app.switchScreen(33555658, 0);
		}
		else if (isKey(keyCode, gameAction, 49)) {
			app.hideMessage();
			if (NavProtocol.authValid) {
				app.showMessage(Strings.text[Strings.infoIndex], 0, Strings.text[190], 0, Strings.text[190], 2, false);
				app.mapView.sendSimpleCommand(33555658, 20, "RQSE#");
			} else {
				app.showExitConfirm();
			}
		}
		else if (isKey(keyCode, gameAction, 50)) {
			app.hideMessage();
			// Sets the app's busy field, not the static busy of this class.
			app.busy = true;
		}
		else if (isKey(keyCode, gameAction, 52)) {
			app.hideMessage();
			app.switchScreen(117440814, 0);
		}
		else {
			new StringBuffer().append("msgKeyPressed: unknow code (").append(keyCode).append(",").append(gameAction).append(")").toString();
		}
	}

	/**
	 * Soft keys are compared by raw code and FIRE by game action; pressing the 5 key never counts
	 * as FIRE here even where it maps to FIRE.
	 */
	protected final boolean isKey(int keyCode, int gameAction, int itemIndex) {
		return (gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5 && centerCode == itemIndex || keyCode == softLeftKey && leftCode == itemIndex || keyCode == softRightKey && rightCode == itemIndex);
	}

	/**
	 * Stores in visibleItems how many rows fit, e.g. height 100 with 16 + 13 per row gives 3, and
	 * draws at most that many lines from offset.
	 */
	protected final void drawLines(Graphics g, String[] lines, int offset, int x, int y, int width, int height, int color, Font font, int fontHeight, int spacing, int anchor) {
		// calculate and return visible items
		visibleItems = height / (fontHeight + spacing);

		g.setColor(color);
		g.setFont(font);

		int lineY = y;
		for (int i = offset; i < visibleItems + offset && i < lines.length; ++i) {
			drawTextLeft(g, lines[i], x, lineY, anchor);
			lineY += fontHeight + spacing;
		}
	}

	/**
	 * Records visibleItems like drawLines but draws every line from offset to the end; only the
	 * clip limits the output.
	 */
	protected final void drawLinesFrom(Graphics g, String[] lines, int offset, int x, int y, int width, int height, int color, Font font, int fontHeight, int spacing, int anchor) {
		// calculate and return visible items
		visibleItems = height / (fontHeight + spacing);
		g.setColor(color);
		g.setFont(font);

		int lineY = y;
		for (int i = offset; i < lines.length; ++i) {
			drawTextLeft(g, lines[i], x, lineY, anchor);
			lineY += fontHeight + spacing;
		}
	}

	/**
	 * The text is reversed and wrapped, then only the first numItems lines are kept, rejoined and
	 * wrapped again after reversing back. Because it is reversed, this keeps the end of the text.
	 * The trailing newline is trimmed only when at least one wrapped line was kept.
	 */
	protected static final String[] wrapTextPaged(String text, int maskWidth, int ignored, Font font, int numItems) {
		StringBuffer lines = new StringBuffer(text);
		String wrapLines[] = wrapText(lines.reverse().toString(), maskWidth, ignored, font);

		lines.setLength(0);
		// Keeping numItems = 2 of five reversed lines keeps the last two lines of the original
		// text.
		for (int i = 0; i < numItems && i < wrapLines.length; ++i) {
			lines.append(wrapLines[i]).append("\n");
		}
		if (lines.length() > 0) {
			lines.setLength(lines.length() - 1);
		}
		wrapLines = wrapText(lines.reverse().toString(), maskWidth, ignored, font);
		return wrapLines;
	}

	/**
	 * Returns one string per line, breaking at the last space before the width is reached, cutting
	 * a word too long for a line, and starting a new line at each newline, CR or tab; an empty
	 * string gives an empty array.
	 */
	protected static final String[] wrapText(String s, int maskWidth, int ignored, Font font) {
		Vector vector = new Vector();
		int spaceWidth = font.charWidth(' ');
		int maxChars = s.length();
		char c = '\0';
		// wpos is the width since the current line start, brk the index of the last whitespace,
		// leftovers the width before that whitespace, and lastBreakPos the start of the current
		// line.
		int wpos = 0;
		int lastBreakPos = 0;
		int leftovers = 0;
		int brk = 0;
		boolean onspace = false;
		boolean crlf = false;
		for (int a = 0; a < maxChars; ++a) {
			c = s.charAt(a);
			// With 10-pixel letters, 5-pixel spaces and maskWidth 50, "abc defgh" gives "abc",
			// then "defg" cut mid-word, then "h".
			if (c == ' ' || c == '\n' || c == '\r' || c == '\t') {
				brk = a;
				leftovers = wpos;
				if (c == ' ') {
					onspace = false;
					wpos += spaceWidth;
				}
				else {
					// A newline, CR or tab forces a break at once, whatever the width.
					onspace = true;
					// A CR followed by LF counts as a single break of two characters. A CR as the
					// very last character counts as a single break.
					if (c == '\r' && a + 1 < maxChars && s.charAt(a + 1) == '\n') {
						++a;
						crlf = true;
					}
				}
			}
			else {
				wpos += font.charWidth(c);
			}

			// A line is emitted when a forced break is seen or the width reaches maskWidth.
			if (onspace || wpos >= maskWidth) {
				// word too long for the line, cut it at the current character
				boolean flag1 = false;
				// No whitespace since the line began, so the current character moves to the next
				// line and no separator is skipped.
				if (!onspace && brk == lastBreakPos) {
					brk = a;
					leftovers = wpos - font.charWidth(c);
					flag1 = true;
				}
				vector.addElement(s.substring(lastBreakPos, brk));
				lastBreakPos = brk;
				if (!flag1) {
					// Skips the separator character, or both characters of a CR LF pair.
					lastBreakPos = crlf ? lastBreakPos + 2 : lastBreakPos + 1;
					crlf = false;
				}
				brk = lastBreakPos;
				// Keeps only the width measured after the break as the start of the new line.
				wpos -= leftovers;
				onspace = false;
			}
		}
		// Adds the remaining text; a text ending in a newline gets no empty last line.
		if (lastBreakPos < maxChars) {
			vector.addElement(s.substring(lastBreakPos, maxChars));
		}

		String s2[] = new String[vector.size()];
		for (int b = 0; b < s2.length; ++b) {
			s2[b] = new String((String) vector.elementAt(b));
		}
		return s2;
	}

	/**
	 * Yields one more part than separators, keeping empty parts: "a,b,,c" gives a, b, empty, c,
	 * and "a," gives a and an empty string.
	 */
	protected static final String[] splitText(String s, char c) {
		int i = s.indexOf(c);
		String s2[];
		if (i == -1) {
			s2 = new String[1];
			s2[0] = s;
		}
		else {
			int j;
			// First pass only counts separators to size the array.
			for (j = 1; i != -1; i = s.indexOf(c, i + 1)) {
				++j;
			}
			s2 = new String[j];
			j = 0;
			i = s.indexOf(c);
			for (int k = 0; k < s2.length; ++k) {
				s2[k] = s.substring(j, i);
				j = i + 1;
				i = s.indexOf(c, j);
				// After the last separator the end of the string closes the final part.
				if (i == -1) {
					i = s.length();
				}
			}
		}
		return s2;
	}

	/**
	 * Picks the status LED: blue when bluetooth is active in mode 4, otherwise gray, red or green
	 * for states 0, 1 and 2, using a colored 23x24 block when the image is missing.
	 */
	private void drawIcon(Graphics g) {
		try {
			if (app.bluetooth.active && app.bluetooth.mode == 4) {
				if (app.ledBlue != null) {
					g.drawImage(app.ledBlue, iconX, digitsY, 0x14);
				} else {
					g.setColor(0x71BC);
					g.fillRect(iconX, digitsY, 23, 24);
				}
				return;
			}
			// Any other state draws no LED.
			switch (app.bluetooth.state) {
			case 0:
				if (app.ledGray != null) {
					g.drawImage(app.ledGray, iconX, digitsY, 0x14);
				} else {
					g.setColor(0x878787);
					g.fillRect(iconX, digitsY, 23, 24);
				}
				return;
			case 1:
				if (app.ledRed != null) {
					g.drawImage(app.ledRed, iconX, digitsY, 0x14);
				} else {
					g.setColor(0xED1B23);
					g.fillRect(iconX, digitsY, 23, 24);
				}
				return;
			case 2:
				if (app.ledGreen != null) {
					g.drawImage(app.ledGreen, iconX, digitsY, 0x14);
				} else {
					g.setColor(0xE0E795);
					g.fillRect(iconX, digitsY, 23, 24);
				}
				break;
			default:
				break;
			}
		} catch (NullPointerException ex) {
			// A NullPointerException while reading the bluetooth or LED state skips the icon for
			// this frame.
			return;
		}
	}

	/**
	 * Draw order sets the stacking: later layers cover earlier ones, so popups cover the menu and
	 * the soft-key bar covers the popup's bottom edge.
	 */
	public final void paint(Graphics g) {
		// Nothing is drawn while the app switches screens.
		if (MapMIDlet.switching) {
			return;
		}
		try {
			// Resets the clip because helpers such as drawPanel and fillBar change it.
			g.setClip(0, 0, screenWidth, screenHeight);
			drawBackground(g);
			drawContent(g);
			drawMessage(g);
			menuPanel.paint(g);
			drawPopups(g);
			drawSoftKeys(g);
			drawIcon(g);
			if (app.gpsManager.paused) {
				drawProgressBar(g);
			}
			if (showReadStats == true) {
				drawRouteStats(g);
			}
			if (showDebugScreen == true) {
				drawFontTest(g);
			}
			if (showMemStats == true) {
				g.setColor(0xE5F8FF);
				g.fillRect(screenWidth / 2, 0, screenWidth / 2, 5 * (lineHeight + 2) + 8);
				g.setColor(0x1eee);
				g.drawRect(screenWidth / 2, 0, (screenWidth / 2) - 1, 5 * (lineHeight + 2) + 7);

				int lineY = 2;
				// Free memory is shown in thousands of bytes.
				g.drawString((int) (Runtime.getRuntime().freeMemory() / 1000L) + "k", screenWidth / 2 + 2, lineY, 0);

				lineY += lineHeight + 2;
				g.drawString("requests:" + app.gpsManager.size(), screenWidth / 2 + 2, lineY, 0);

				lineY += lineHeight + 2;
				g.drawString("gps:" + GpsTracker.stateCounts[0] + "|" + app.bluetooth.mode + "|" + app.bluetooth.previousMode, screenWidth / 2 + 2, lineY, 0);

				lineY += lineHeight + 2;
				g.drawString("mem err:" + GpsManager.lastStatus, screenWidth / 2 + 2, lineY, 0);

				if (Animator.lastMessage != null) {
					lineY += lineHeight + 2;
					g.drawString(Animator.lastMessage, screenWidth / 2 + 2, lineY, 0);
				}
			}
			if (showNetStats == true) {
				drawNetStats(g);
			}
			// Sets isReady only from paint, so the 5-second wait after an update is noticed at the
			// next repaint.
			if (MapMIDlet.instance.lastUpdateTime > 0 && System.currentTimeMillis() - MapMIDlet.instance.lastUpdateTime > 5000) {
				MapMIDlet.instance.isReady = true;
			}
		}
		catch (Exception ex) {
			// Exceptions are printed and the frame ends, so a failure in one layer skips the later
			// layers for that frame.
			ex.printStackTrace();
		}
	}

	private void drawFontTest(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(2, lineHeight * 3, screenWidth - 4, screenHeight - 2 - 25);

		g.setColor(0xffffff);
		g.fillRect(2, 2, screenWidth - 4, 3 * lineHeight - 2);

		int y = 3 * lineHeight;
		drawTextLeft(g, "3 = Decrease font y fix", screenWidth / 2, y, Graphics.BOTTOM | Graphics.HCENTER);
		y += lineHeight + 2;
		drawTextLeft(g, "9 = Increase font y fix", screenWidth / 2, y, Graphics.BOTTOM | Graphics.HCENTER);
		y += lineHeight + 2;
		drawTextLeft(g, "1 = Decrease font height fix", screenWidth / 2, y, Graphics.BOTTOM | Graphics.HCENTER);
		y += lineHeight + 2;
		drawTextLeft(g, "7 = Increase font height fix", screenWidth / 2, y, Graphics.BOTTOM | Graphics.HCENTER);
		y += lineHeight + 2 + lineHeight + 2;
		drawTextLeft(g, "-= Font Height Test =-", screenWidth / 2, y, Graphics.BOTTOM | Graphics.HCENTER);
		y += lineHeight + 2;
		drawTextLeft(g, "press * to continue", screenWidth / 2, y, Graphics.BOTTOM | Graphics.HCENTER);

		g.setColor(0xFFF011);
		y += lineHeight + 2 + lineHeight + 2;
		drawTextLeft(g, "FONT_Y_FIX = " + fontYFix, 3, y, Graphics.BOTTOM | Graphics.LEFT);
		y += lineHeight + 2;
		drawTextLeft(g, "FONT_HEIGHT_FIX = " + fontHeightFix, 3, y, Graphics.BOTTOM | Graphics.LEFT);
		y += lineHeight + 2;
		drawTextLeft(g, "UTF coding = " + utfEncoding, 3, y, Graphics.BOTTOM | Graphics.LEFT);

		g.setColor(0x71BC);
		g.drawLine(3, 3, screenWidth / 2, 3);
		g.drawLine(3, lineHeight + 3, screenWidth / 2, lineHeight + 3);
		drawTextLeft(g, "\u05e0\u05e1\u05d9\u05d5\u05df\u05dc12Test-1JjWg", 3, 3, Graphics.TOP | Graphics.LEFT);
	}

	private void drawNetStats(Graphics g) {
		g.setFont(Fonts.titleFont);
		g.setColor(0x000000);
		g.fillRect(0, screenHeight - lineHeight - 2, 3 * (screenWidth) / 4, lineHeight + 2);
		g.setColor(0xFFF011);
		// Byte counts are divided by 1024 with integer division, so values below 1 KB show as 0k.
		g.drawString("up: " + GpsManager.bytesSent / 1024 + "k  down: " + GpsManager.bytesReceived / 1024 + "k", 2, screenHeight - lineHeight - 1 + fontYFix, 0);
	}

	/**
	 * Returns the first encoding name that getBytes accepts, or NONE when both throw.
	 */
	private String detectEncoding() {
		try {
			"\u05e81".getBytes("UTF8");
			return "UTF8";
		} catch (UnsupportedEncodingException ex) {
		}
		try {
			"1\u05d0".getBytes("UTF-8");
			return "UTF-8";
		} catch (UnsupportedEncodingException ex) {
		}
		return "NONE";
	}

	public static final void drawTextCenter(Graphics g, String s, int x, int y, int anchor) {
		drawTextRaw(g, s, x, y, anchor, DRAW_CENTER_YES);
	}

	public static final void drawTextLeft(Graphics g, String s, int x, int y, int anchor) {
		drawTextRaw(g, s, x, y, anchor, DRAW_CENTER_NO);
	}

	/**
	 * The yfix is added to y so the text's first inked row lands where the caller asked; in
	 * right-to-left mode the string goes through reverseBracketed first.
	 */
	private static void drawTextRaw(Graphics g, String s, int x, int y, int anchor, int centered) {
		int yfix;
		if (centered == DRAW_CENTER_YES) {
			yfix = fontYFixAlt;
		}
		else {
			yfix = fontYFix;
		}

		if (!rightToLeft) {
			g.drawString(s, x, y + yfix, anchor);
		}
		else {
			g.drawString(NavProtocol.reverseBracketed(s), x, y + yfix, anchor);
		}
	}

	/**
	 * With an empty request queue it shows the next text query, if any; otherwise it decodes and
	 * shows the image bytes at lastSlot.
	 */
	protected final void showNextFrame() {
		int l = app.mapView.requestQueue.size();

		if (l == 0) {
			app.mapView.lastMessage = app.nextQuery();
			if (app.mapView.lastMessage != null) {
				MapMIDlet.instance.showMessage(app.mapView.lastMessage, 3, Strings.text[89], 0, Strings.text[190], 0, false);
			}
		} else {
			// When lastSlot is not below the queue size, nothing is shown and the slot is left
			// unchanged.
			if (app.mapView.lastSlot < l) {
				Object item = app.mapView.requestQueue.elementAt(app.mapView.lastSlot);
				if (item != null) {
					byte[] byteArray = (byte[]) item;
					Image img = Image.createImage(byteArray, 0, byteArray.length);
					MapMIDlet.instance.showImageMessage(img, "", 14, Strings.text[88], 0, Strings.text[190], 0, false);
				}
				// Cycles through the queue: with 3 entries the slots go 0, 1, 2, 0.
				app.mapView.lastSlot = (app.mapView.lastSlot + 1) % l;
			}
		}
	}

	private void drawProgressBar(Graphics g) {
		// With screenHeight 320: 370 / 100 = 3, so the bar is 1 + 6 = 7 pixels tall.
		int barHeight = 1 + 2 * ((int) Math.floor((screenHeight + 50) / 100));

		try {
			// State 300 shows no bar; states from 1200 put a 95%-wide bar above the bottom;
			// focusFlags 67108864 puts a 70% bar at the top, narrowed to sit right of the LED in
			// bluetooth modes 3 and 4; otherwise a 90% bar sits on the top bar's lower line.
			if (screenState == 300) {
				return;
			}
			if (screenState >= 1200) {
				fillBar(g, (screenWidth - screenWidth * 95 / 100) / 2, screenHeight - barHeight * 2 - 0, screenWidth * 95 / 100, barHeight, 0xFDC800, 0xFDC800, 0x000000);
			} else if (focusFlags == 67108864 && (app.bluetooth.mode == 3 || app.bluetooth.mode == 4)) {
				fillBar(g, (screenWidth - screenWidth * 7 / 10) / 2 + iconX + 25, barHeight, screenWidth * 7 / 10 - iconX - 25, barHeight, 0xFDC800, 0xFDC800, 0x000000);
			} else if (focusFlags == 67108864) {
				fillBar(g, (screenWidth - screenWidth * 7 / 10) / 2, barHeight, screenWidth * 7 / 10, barHeight, 0xFDC800, 0xFDC800, 0x000000);
			} else {
				g.setColor(0x000000);
				g.drawLine(0, topBarHeight, screenWidth, topBarHeight);
				fillBar(g, (screenWidth - screenWidth * 9 / 10) / 2, topBarHeight - barHeight / 2, screenWidth * 9 / 10, barHeight, 0xFDC800, 0xFDC800, 0x000000);
			}
		}
		catch (Exception ex) {
		}
	}

	private void fillBar(Graphics g, int x, int y, int width, int height, int frontColor, int backColor,
			int borderColor) {
		// draw border
		g.setColor(borderColor);
		// The full rectangle is painted in the border color first; the 1-pixel frame that stays is
		// the border.
		g.fillRect(x, y, width, height);

		// draw filled part
		g.setClip(x + 1, y + 1, width - 2, height - 2);
		g.setColor(frontColor);
		// The fill grows with pendingCount in 18 half-steps, so a step of 9 fills the whole width.
		// The rectangle slides in from the left of the clip.
		int filled = app.pendingCount * 2 * (width - 1) / 18;

		// With width 100 and pendingCount 4: filled = 4 * 2 * 99 / 18 = 44, so the bar shows from
		// x + 1 to x + 43.
		g.fillRect(x - width + 1 + filled, y + 1, width - 1, height - 1);

		// Resets the clip to the full screen, dropping any clip the caller had set.
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * A splash image replaces the text popup; the overlay box is drawn independently under the top
	 * bar.
	 */
	private void drawPopups(Graphics g) {
		if (splashImage != null) {
			splashImage.getHeight();
			splashImage.getWidth();
			// The splash sits in a 158-pixel square above the bottom bar: with 240x320 and a
			// 25-pixel bar, left 41 and top 133.
			int left = (screenWidth - 158) / 2;
			int top = screenHeight - bottomBarHeight - 158 - 4;
			g.drawImage(splashImage, left + 4, top + 4, 0x14);
		} else if (popupLines != null && popupLines.length > 0) {
			// The box is sized for 2 to 8 rows: lineHeight 16 and 3 rows give 8 + 29 * 3 - 13 = 82
			// pixels.
			int rows = Math.max(Math.min(8, popupLines.length), 2);
			int boxHeight = 8 + (lineHeight + 13) * rows - 13;
			int top = screenHeight - bottomBarHeight - boxHeight - 4;
			g.setColor(popupFillColor);
			g.fillRect(4, top, screenWidth - 8, boxHeight);
			g.setColor(popupBorderColor);
			g.drawRect(4, top, screenWidth - 8, boxHeight);
			drawLinesFrom(g, popupLines, 0, screenWidth / 2, top + 4, screenWidth - 8, Layout.contentWidth - 8, 0x000000, Fonts.popupFont, lineHeight, 13, 17);
			// Clears the arrow flags because drawSoftKeys runs after this and would draw arrows
			// under the popup.
			dirtyLeft = false;
			dirtyRight = false;
		}
		if (overlayLines != null) {
			int rows = Math.max(Math.min(8, overlayLines.length), 2);
			int boxHeight = 8 + (lineHeight + 13) * rows - 13;
			g.setColor(0xFFE5E6);
			g.fillRect(4, 4 + topBarHeight, screenWidth - 8, boxHeight);
			g.setColor(0xED1B23);
			g.drawRect(4, 4 + topBarHeight, screenWidth - 8, boxHeight);
			drawLinesFrom(g, overlayLines, 0, screenWidth / 2, 8 + topBarHeight, screenWidth - 8, Layout.contentWidth - 8, 0x000000, Fonts.popupFont, lineHeight, 13, 17);
		}
	}

	// draws a triangle of vertical lines, growing by two pixels per column
	public static final void drawFan(Graphics g, int x, int y, int width, int height, boolean right) {
		// An even width is reduced by one, so the fan has an odd number of columns.
		if (width % 2 == 0) {
			width--;
		}
		int length = 0;
		int step = right ? 1 : -1;
		// Column i spans y - i to y + i, so the triangle widens around the starting y until its
		// height or width is reached.
		for (int i = 0; length <= height && i <= width; i++) {
			g.drawLine(x, y, x, y + length);
			y--;
			length += 2;
			x += step;
		}
	}

	protected void onCancel() {
		closeMenu(true);
	}

	/**
	 * Does nothing while the menu is closed; with restore it replays setState with the current
	 * values to rebuild and refresh the screen.
	 */
	protected void closeMenu(boolean restore) {
		if (menuPanel != null && menuPanel.getLevel() >= 0) {
			menuPanel.clearSelection();
			if (restore) {
				setState(screenState, pendingAction);
			}
		}
	}

	/**
	 * Returns the menu to its root level and restores the soft-key labels; repaints only when
	 * asked.
	 */
	protected final void repaintMenu(boolean b) {
		if (menuPanel != null) {
			menuPanel.popToRoot();
			menuPanel.showSoftKeys();
			if (b) {
				repaint();
			}
		}
	}

	protected final void refreshMenu() {
		repaintMenu(true);
	}

	/**
	 * Forwards the tick to the map screen whenever one exists, whatever screen is current.
	 */
	protected void onTick() {
		if (app.mapScreen != null) {
			app.mapScreen.onTick();
		}
	}

	protected final void drawBackground(Graphics g) {
		if (app.backgroundImage != null) {
			g.drawImage(app.backgroundImage, 0, 0, 0);
		} else {
			g.setColor(0xE5F8FF);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
	}

	/**
	 * The code is what isKey compares when the matching soft key is pressed.
	 */
	protected final void setLeftLabel(String s, int leftCode) {
		leftLabel = s;
		this.leftCode = leftCode;
	}

	protected final void setRightLabel(String s, int rightCode) {
		rightLabel = s;
		this.rightCode = rightCode;
	}

	protected final void setCenterLabel(String s, int centerCode) {
		centerLabel = s;
		this.centerCode = centerCode;
	}

	/**
	 * Null clears the banner; otherwise the wrapped lines replace any earlier banner.
	 */
	protected final void showMessage(String s) {
		if (s == null) {
			bannerLines = null;
			return;
		}
		int wrapWidth = screenWidth - 2;
		// Text with spaces wraps between the icon and the right edge minus 10 pixels, e.g. 240 -
		// 31 - 10 = 199 with textLeftEdge 31; a single word gets the full width minus 2.
		if (s.indexOf(' ') >= 0) {
			wrapWidth = textRightEdge - textLeftEdge - 10;
		}
		bannerLines = wrapText(s, wrapWidth, 0, Fonts.buttonFont);
	}

	protected final void drawMessage(Graphics g) {
		if (screenState >= 1200) {
			return;
		}

		if (bannerLines != null && bannerLines.length > 0) {
			g.setColor(0x90CEE4);
			g.fillRect(0, 0, screenWidth, topBarHeight);
			g.setClip(5, 0, screenWidth - 10, topBarHeight);
			g.setFont(Fonts.buttonFont);
			g.setColor(0x000000);
			int anchor = Graphics.HCENTER | Graphics.TOP;
			final int x = textLeftEdge + (textRightEdge - textLeftEdge) / 2;
			// One line is centered vertically in the top bar; with more lines only the first two
			// are shown.
			if (bannerLines.length == 1) {
				drawTextLeft(g, bannerLines[0], x, centeredLineY, anchor);
			}
			else {
				drawTextLeft(g, bannerLines[0], x, firstLineY, anchor);
				drawTextLeft(g, bannerLines[1], x, secondLineY, anchor);
			}
		}
		// Restores the full clip even when no banner was drawn.
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Hidden in blocking states unless a popup is open, because popup keys still need their
	 * labels.
	 */
	protected final void drawSoftKeys(Graphics g) {
		if (screenState >= 1200 && popupLines == null) {
			return;
		}
		// draw bottom bar
		g.setColor(0xE0E795);
		int height = bottomBarHeight;
		g.fillRect(0, screenHeight - height, screenWidth, height);
		g.setColor(0x949962);
		g.drawLine(0, screenHeight - height, screenWidth, screenHeight - height);

		// labels
		g.setColor(0x000000);
		g.setFont(Fonts.listFont);
		// In left-to-right mode rightLabel goes on the left edge and leftLabel on the right,
		// matching the swapped key codes from configureKeys.
		if (!rightToLeft) {
			if (rightLabel != null) {
				drawTextLeft(g, rightLabel, 6, screenHeight - height + (lineHeight + 2) / 4, Graphics.TOP | Graphics.LEFT);
			}
			if (leftLabel != null) {
				drawTextLeft(g, leftLabel, screenWidth - 5 - 1, screenHeight - height + (lineHeight + 2) / 4, Graphics.TOP | Graphics.RIGHT);
			}
		}
		else {
			if (leftLabel != null) {
				drawTextLeft(g, leftLabel, 6, screenHeight - height + (lineHeight + 2) / 4, Graphics.TOP | Graphics.LEFT);
			}
			if (rightLabel != null) {
				drawTextLeft(g, rightLabel, screenWidth - 5 - 1, screenHeight - height + (lineHeight + 2) / 4, Graphics.TOP | Graphics.RIGHT);
			}
		}

		// The center shows, in priority, the banner image, then centerLabel, both only while the
		// menu is closed; otherwise it shows arrows for the dirty flags.
		if (bannerImage != null && menuPanel.getLevel() < 0) {
			g.drawImage(bannerImage, screenWidth / 2 - bannerImage.getWidth() / 2, screenHeight - height + 1, 0);
		}
		else if (centerLabel != null && centerLabel.length() > 0 && menuPanel.getLevel() < 0) {
			drawTextLeft(g, centerLabel, screenWidth / 2, screenHeight - height + (lineHeight + 2) / 4, Graphics.HCENTER | Graphics.TOP);
		}
		else {
			final int centerX = screenWidth / 2 - 1;
			final int centerY = screenHeight - height + (lineHeight + 2) / 4;
			final int centerY2 = screenHeight - height + (lineHeight + 2) / 4 + 12 + 1;
			// dirtyRight draws a 6-row triangle widening downward from centerY, and dirtyLeft one
			// widening upward from 13 pixels lower; both flags reset after each paint.
			if (dirtyRight) {
				for (int i = 0; i < 6; ++i) {
					g.drawLine(centerX - i, centerY + i, centerX + i + 1, centerY + i);
				}
			}
			dirtyRight = false;
			if (dirtyLeft) {
				for (int i = 0; i < 6; ++i) {
					g.drawLine(centerX - i, centerY2 - i, centerX + i + 1, centerY2 - i);
				}
			}
			dirtyLeft = false;
		}
	}

	public void commandAction(Command command, Displayable displayable) {
	}

	/**
	 * The box reports its commands to this screen's commandAction, and its input mode follows
	 * app.language.
	 */
	protected final TextBox openTextBox(String title, String text, int size, int constraints) {
		TextBox textBox = new TextBox(title, text, size, constraints);
		textBox.setCommandListener(this);
		textBox.addCommand(leftCommand);
		textBox.addCommand(rightCommand);
		String inputMode = getInputMode();
		textBox.setInitialInputMode(inputMode);
		return textBox;
	}

	protected static final void drawButton(Graphics g, String l, int x, int y, int width, int height, int border, int textColor,
			int color, int borderColor, int shadowColor, Font font) {
		drawButtonWithImage(g, l, x, y, width, height, border, textColor,
				color, borderColor, shadowColor, font, null);
	}

	protected static final void drawButtonWithImage(Graphics g, String l, int x, int y, int width, int height, int border, int textColor,
			int color, int borderColor, int shadowColor, Font font, Image img) {
		// Text is centered horizontally and placed so that one lineHeight is centered vertically;
		// the clip inset equals the border width.
		drawPanel(g, l, x, y, width, height, border, textColor,
				color, borderColor, shadowColor, x + width / 2, y + (height - lineHeight) / 2, 17,
				border, font, img);
	}

	/**
	 * Layers three rectangles so the border color shows along the top and left, the shadow color
	 * along the right and bottom, and the fill inside.
	 */
	protected static final void drawPanel(Graphics g, String l, int x, int y,
			int width, int height, int border, int textColor, int color,
			int borderColor, int shadowColor, int textX, int textY,
			int anchor, int inset, Font font, Image img) {

		// draw border
		g.setColor(borderColor);
		g.fillRect(x, y, width, height);
		// draw shadow
		g.setColor(shadowColor);
		// Offset by the border width to the lower right; the inlay below then covers all but its
		// right and bottom strips.
		g.fillRect(x + border, y + border, width - border, height - border);
		// draw inlay
		g.setColor(color);
		g.fillRect(x + border, y + border, width - 2 * border, height - 2 * border);

		if (img != null) {
			// An optional image is right-aligned 3 pixels inside the panel and centered
			// vertically.
			g.drawImage(img, x + width - 3 - img.getWidth(), y + (height - img.getHeight()) / 2, 0x14);
		}

		// draw text
		g.setColor(textColor);
		g.setFont(font);

		// Text is clipped to the panel minus inset on each side, then the full-screen clip is
		// restored.
		g.setClip(x + inset, y + inset, width - 2 * inset, height - 2 * inset);
		drawTextLeft(g, l, textX, textY, anchor);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	public void onPause() {
	}

	public void clearMessage() {
		showMessage(null);
	}

	public abstract void onMenuSelect(int i);

	/**
	 * Shows the sound state at statusIconX, statusIconY: the on or off image, or a gray or yellow
	 * rounded block when the image is missing.
	 */
	public final void drawLocationIcon(Graphics g) {
		if (app.soundPlayer.enabled) {
			if (app.soundOn != null) {
				g.drawImage(app.soundOn, statusIconX, statusIconY, 0x14);
			}
			else {
				g.setColor(0x878787);
				g.fillRoundRect(statusIconX, statusIconY, 24, 24, 8, 8);
			}
		}
		else if (app.soundOff != null) {
			g.drawImage(app.soundOff, statusIconX, statusIconY, 0x14);
		}
		else {
			g.setColor(0xE0E795);
			g.fillRoundRect(statusIconX, statusIconY, 24, 24, 8, 8);
		}
	}

	/**
	 * Draws text with digits and decimal points taken from the digit strip and other characters
	 * from the font, and returns the width drawn; measureText must follow the same widths.
	 */
	protected static final int drawFormattedText(Graphics g, String text, int x, int y, int ylist, Font font, int anchor) {
		// Without the strip the text is drawn with the alternate y offset and its font width
		// returned.
		if (digitsImage == null) {
			drawTextRaw(g, text, x, y, anchor, DRAW_CENTER_YES);
			return font.stringWidth(text);
		}
		// reverseBracketed is applied here whatever rightToLeft is.
		String name = NavProtocol.reverseBracketed(text);
		int xPos = 0;
		g.setFont(font);
		g.setColor(0x000000);
		for (int cx = 0; cx < name.length(); ++cx) {
			char ch = name.charAt(cx);
			if (ch >= '0' && ch <= '9') {
				// Clips to one glyph and shifts the strip left by its start, so only that digit
				// shows: for 3 the strip is drawn 68 pixels left with a 22-pixel clip.
				g.setClip(x + xPos, y, digitOffsets[ch - 48 + 1] - digitOffsets[ch - 48], digitHeight);
				g.drawImage(digitsImage, x + xPos - digitOffsets[ch - 48], y, anchor);
				xPos += digitOffsets[ch - 48 + 1] - digitOffsets[ch - 48];
			}
			else if (ch == '.') {
				// the decimal point is the last glyph of the digit strip
				g.setClip(x + xPos + digitGap, y, digitOffsets[digitOffsets.length - 1] - digitOffsets[digitOffsets.length - 2], digitHeight);
				g.drawImage(digitsImage, x + xPos - digitOffsets[digitOffsets.length - 2] + digitGap, y, anchor);
				xPos += digitOffsets[digitOffsets.length - 1] - digitOffsets[digitOffsets.length - 2] + digitGap * 2;
			}
			else {
				g.setClip(0, 0, screenWidth, screenHeight);
				// Font characters are raised by ylist to line up with the taller digit glyphs.
				g.drawChar(ch, x + xPos, y - ylist, anchor);
				xPos += font.charWidth(ch);
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);

		// A decimal point advances 7 + 2 * digitGap = 11 pixels with the default gap.
		return xPos;
	}

	/**
	 * Returns the same width drawFormattedText would draw, without drawing.
	 */
	protected static final int measureText(String text, Font font) {
		if (digitsImage == null) {
			return font.stringWidth(text);
		}
		String name = NavProtocol.reverseBracketed(text);
		int xPos = 0;
		char ch;
		for (int cx = 0; cx < name.length(); ++cx) {
			ch = name.charAt(cx);
			if (ch >= '0' && ch <= '9') {
				xPos += digitOffsets[ch - 48 + 1] - digitOffsets[ch - 48];
			}
			else if (ch == '.') {
				// the decimal point is the last glyph of the digit strip
				xPos += digitOffsets[digitOffsets.length - 1] - digitOffsets[digitOffsets.length - 2] + digitGap * 2;
			}
			else {
				xPos += font.charWidth(ch);
			}
		}
		return xPos;
	}

	/**
	 * Stops at the first null or empty entry: {"a", "", "b"} gives 1, where countItems gives 2.
	 */
	protected final int countList(String[] items) {
		if (items == null) {
			return 0;
		}
		int count = 0;
		boolean done = false;
		for (int i = 0; i < items.length && !done; ++i) {
			if (items[i] != null && items[i].length() > 0) {
				++count;
			}
			else {
				done = true;
			}
		}
		return count;
	}

	protected final int countItems(String[] items) {
		if (items == null) {
			return 0;
		}
		int count = 0;
		for (int i = 0; i < items.length; ++i) {
			if (items[i] != null && items[i].length() > 0) {
				++count;
			}
		}
		return count;
	}

	/**
	 * Maps app.language to a platform input mode name, with basic Latin for any other value.
	 */
	protected static final String getInputMode() {
		if (app.language == "hebrew") {
			return "UCB_HEBREW";
		}
		else if (app.language == "greek_greece") {
			return "UCB_GREEK";
		}
		return "UCB_BASIC_LATIN";
	}

	/**
	 * Switching off before setting the level makes the new level take effect; any Throwable, such
	 * as a missing DeviceControl class, is ignored.
	 */
	protected static final void setBacklight() {
		try {
			DeviceControl.setLights(0, 0);
			DeviceControl.setLights(0, highBrightness ? 100 : 20);
		}
		catch (Throwable ex) {
		}
	}

	/**
	 * Draws a 7-line panel above the bottom edge with four counters from GpsTracker.stateCounts.
	 */
	private void drawRouteStats(Graphics g) {
		g.setFont(Fonts.titleFont);
		g.setColor(0x000000);
		g.fillRect(0, screenHeight - lineHeight * 7, screenWidth - 1, lineHeight * 7 - 1);
		g.setColor(0xFFF011);
		g.drawRect(0, screenHeight - lineHeight * 7, screenWidth - 1, lineHeight * 7 - 1);
		g.drawString("Good reads: " + GpsTracker.stateCounts[0], 2, screenHeight - lineHeight * 7, 0x14);
		g.drawString("Bad reads: " + GpsTracker.stateCounts[1], 2, screenHeight - lineHeight * 6, 0x14);
		g.drawString("Read Fails: " + GpsTracker.stateCounts[2], 2, screenHeight - lineHeight * 5, 0x14);
		g.drawString("Disconnects: " + GpsTracker.stateCounts[3], 2, screenHeight - lineHeight * 4, 0x14);
	}
}
