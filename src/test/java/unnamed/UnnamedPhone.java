package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Test helper: runs unnamed.MapMIDlet from its start in MicroEmulator's headless phone (the
 * 240x320 device), with LN-URL pointing at a map server stand-in on this machine and its record
 * stores in memory (every JVM starts with none). One phone a JVM: the pom gives each test class a
 * JVM of its own.
 */
final class UnnamedPhone {

	/** Key codes of the phone: the soft keys, FIRE and the directions of the joystick. */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	interface Condition {
		boolean holds();
	}

	/** Starts a stand-in and the MIDlet against it; jadLines are added to the JAD ("key: value\n"). */
	static mapserver.MapServer start(String jadLines) throws IOException {
		return start(jadLines, null);
	}

	/** As start(jadLines), with the stand-in's billing set first when billing isn't null (a paid one, from a test). */
	static mapserver.MapServer start(String jadLines, mapserver.Billing billing) throws IOException {
		mapserver.MapServer server = mapserver.MapServer.start(0);
		if (billing != null) {
			server.setBilling(billing);
		}
		File jad = File.createTempFile("unnamed", ".jad");
		jad.deleteOnExit();
		FileWriter w = new FileWriter(jad);
		w.write("MIDlet-1: Navigator, , unnamed.MapMIDlet\nMIDlet-Name: Maps\nMIDlet-Vendor: Maps\n"
				+ "MIDlet-Version: 1.0.0\nLN-URL: http://localhost:" + server.port() + "/NavGPS4\n"
				+ "theme: Orange\ngps-type: 2\n" + jadLines);
		w.close();
		org.microemu.app.Headless.main(new String[] { "--quiet", "--rms", "memory", "--device", "org/microemu/device/large/device.xml",
				"--appclassloader", "system", "--propertiesjad", jad.getAbsolutePath(), "unnamed.MapMIDlet" });
		return server;
	}

	/** The id of the screen the MIDlet shows, -1 before it has one. */
	static int screenId() {
		MainScreenManager m = MainScreenManager.getInstance();
		return m == null ? -1 : m.currentScreenId;
	}

	static boolean waitFor(Condition c, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			try {
				if (c.holds()) {
					return true;
				}
			} catch (RuntimeException e) {
				// the MIDlet is still building what the condition reads
			}
			Thread.sleep(100);
		}
		return c.holds();
	}

	static void waitAt(final int id, long millis) throws InterruptedException {
		if (!waitFor(new Condition() {
			public boolean holds() {
				return screenId() == id;
			}
		}, millis)) {
			throw new AssertionError("not at screen " + id + " but " + screenId());
		}
	}

	/** The text of the item with this id on the current screen (body, title or soft keys), or null. */
	static String text(int id) {
		UIComponent item = MainScreenManager.getInstance().mainMenu.getItem(id);
		return item == null ? null : item.getLabel();
	}

	/**
	 * On the first-run regional settings (11611): picks the first language and voice, then Apply.
	 * The language list opens on the built-in default's entry, so UP goes to the first one.
	 */
	static void chooseFirstLanguageAndVoice() throws InterruptedException {
		int[] keys = { FIRE, UP, FIRE, DOWN, FIRE, FIRE, DOWN, DOWN, FIRE };
		for (int i = 0; i < keys.length; i++) {
			press(keys[i]);
		}
	}

	/** True once the MIDlet has ended (notifyDestroyed). */
	static boolean ended() {
		return !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof MapMIDlet);
	}

	/** Focuses the item with this id on the current screen and presses FIRE on it. */
	static void choose(int id) throws InterruptedException {
		MainScreenManager.getInstance().mainMenu.removeEntry(id); // focuses it
		press(FIRE);
	}

	/**
	 * Picks a command of the screen's soft-key menu (120) as a user does: opens the menu, then on
	 * each level from the outermost focuses the entry that leads to the command and selects it.
	 */
	static void menu(int command) throws InterruptedException {
		UIComponent entry = ((DropDownItem) MainScreenManager.getInstance().mainMenu.getItem(120)).getItemsOfType(command)[0];
		java.util.Vector path = new java.util.Vector();
		for (UIComponent e = entry; !(e.parent.parent instanceof LayoutContainer); e = e.parent.parent) {
			path.insertElementAt(e, 0);
		}
		press(LEFT_SOFT);
		for (int i = 0; i < path.size(); i++) {
			UIComponent e = (UIComponent) path.elementAt(i);
			((LayoutContainer) e.parent).setFocusIndex(((LayoutContainer) e.parent).children.indexOf(e));
			press(FIRE);
		}
	}

	/** The MIDlet's screen painted into an offscreen image of the canvas's size: its pixels, row by row. */
	static int[] render() {
		int w = MainScreenManager.getCanvas().getWidth(), h = MainScreenManager.getCanvas().getHeight();
		javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(w, h);
		MainScreenManager.getInstance().paint(img.getGraphics());
		int[] px = new int[w * h];
		img.getRGB(px, 0, w, 0, 0, w, h);
		return px;
	}

	/** How many pixels of this colour (0xRRGGBB) the item's bounds hold in pixels from render(). */
	static int pixels(UIComponent item, int[] px, int rgb) {
		int w = MainScreenManager.getCanvas().getWidth(), n = 0;
		for (int y = Math.max(0, item.posY); y < Math.min(px.length / w, item.posY + item.height); y++) {
			for (int x = Math.max(0, item.posX); x < Math.min(w, item.posX + item.width); x++) {
				n += (px[y * w + x] & 0xFFFFFF) == rgb ? 1 : 0;
			}
		}
		return n;
	}

	/** Starts as start(jadLines) does, picks the first language and voice, and waits for the main menu. */
	static mapserver.MapServer startAtMainMenu(String jadLines) throws Exception {
		mapserver.MapServer server = start("user-name: demo\npassword: demo\n" + jadLines);
		waitAt(11611, 30000);
		chooseFirstLanguageAndVoice();
		waitAt(101, 30000);
		return server;
	}

	/** Opens the choice list with this id, moves n entries down (up for n < 0) from the one it opens on, and picks that one. */
	static void pick(int id, int n) throws InterruptedException {
		choose(id);
		for (int i = 0; i < Math.abs(n); i++) {
			press(n > 0 ? DOWN : UP);
		}
		press(FIRE);
	}

	/** Goes to the main menu (301, the menus' "Main menu"). */
	static void home() throws InterruptedException {
		MainScreenManager.getInstance().showScreen(MainScreenManager.getInstance().handleMenuAction(301));
		waitAt(101, 5000);
	}

	/** Presses the key n times, 150 ms apart (the MIDlet takes one key a 100 ms tick). */
	static void pressRepeated(int keyCode, int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			((GameCanvas) MainScreenManager.getCanvas()).keyPressed(keyCode);
			Thread.sleep(150);
		}
		Thread.sleep(400);
	}

	/** Types the text into the text box the MIDlet shows and presses the box's OK command. */
	static void answerTextBox(String text) throws Exception {
		javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) javax.microedition.lcdui.Display
				.getDisplay(org.microemu.MIDletBridge.getCurrentMIDlet()).getCurrent();
		box.setString(text);
		java.lang.reflect.Method commands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
		java.lang.reflect.Method listener = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommandListener");
		commands.setAccessible(true);
		listener.setAccessible(true);
		java.util.Vector v = (java.util.Vector) commands.invoke(box);
		for (int i = 0; i < v.size(); i++) {
			javax.microedition.lcdui.Command c = (javax.microedition.lcdui.Command) v.elementAt(i);
			if (c.getCommandType() == javax.microedition.lcdui.Command.OK) {
				((javax.microedition.lcdui.CommandListener) listener.invoke(box)).commandAction(c, box);
			}
		}
		Thread.sleep(400);
	}

	/** A key press on the MIDlet's canvas, as the phone's keypad sends it. */
	static void press(int keyCode) throws InterruptedException {
		((GameCanvas) MainScreenManager.getCanvas()).keyPressed(keyCode);
		Thread.sleep(400);
	}
}
