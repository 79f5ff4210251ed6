package locatioNet;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;

/**
 * Test helper: runs locatioNet.MapMIDlet from its start in MicroEmulator's headless phone (the
 * 240x320 device), with LN-URL pointing at a map server on this machine and its record stores
 * in memory (every JVM starts with none). One phone a JVM: the pom gives each test class a JVM of
 * its own.
 */
final class Phone {

	interface Condition {
		boolean holds();
	}

	static void start(int serverPort) throws IOException {
		File jad = File.createTempFile("locatioNet", ".jad");
		jad.deleteOnExit();
		FileWriter w = new FileWriter(jad);
		w.write("MIDlet-1: Map, , locatioNet.MapMIDlet\nMIDlet-Name: Maps\nMIDlet-Vendor: Maps\n"
				+ "MIDlet-Version: 1.0.0\nLN-URL: http://localhost:" + serverPort + "/MapServer\n");
		w.close();
		org.microemu.app.Headless.main(new String[] { "--quiet", "--rms", "memory", "--device", "org/microemu/device/large/device.xml",
				"--appclassloader", "system", "--propertiesjad", jad.getAbsolutePath(), "locatioNet.MapMIDlet" });
	}

	/** A port on this machine with nothing listening on it. */
	static int closedPort() throws IOException {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	static BaseScreen screen() {
		return MapMIDlet.instance == null ? null : MapMIDlet.instance.currentScreen;
	}

	/** True when the current screen is the one with this id (0x0N000000) in this state. */
	static boolean at(int screenId, int state) {
		BaseScreen s = screen();
		return s != null && s.focusFlags == screenId && s.screenState == state;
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

	static void waitAt(final int screenId, final int state, long millis) throws InterruptedException {
		if (!waitFor(new Condition() {
			public boolean holds() {
				return at(screenId, state);
			}
		}, millis)) {
			BaseScreen s = screen();
			throw new AssertionError("not at " + Integer.toHexString(screenId) + "/" + state + " but "
					+ (s == null ? "no screen" : Integer.toHexString(s.focusFlags) + "/" + s.screenState));
		}
	}

	/** Starts the stand-in with every account paid, the phone against it, and waits for the main menu. */
	static mapserver.MapServer startPaid() throws Exception {
		mapserver.MapServer server = mapserver.MapServer.start(0);
		server.setBilling(new PaidBilling());
		start(server.port());
		waitAt(0x02000000, 113, 30000);
		return server;
	}

	/** The open popup's text (its wrapped lines joined by spaces), or null when none is open. */
	static String popup() {
		String[] lines = screen().popupLines;
		return lines == null || lines.length == 0 ? null : join(lines);
	}

	/** The title bar's text, its wrapped lines joined by spaces. */
	static String title() {
		return BaseScreen.bannerLines == null ? null : join(BaseScreen.bannerLines);
	}

	private static String join(String[] lines) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			b.append(i > 0 ? " " : "").append(lines[i].trim());
		}
		return b.toString();
	}

	/** True once the MIDlet has ended (notifyDestroyed) and the emulator runs something else. */
	static boolean ended() {
		return org.microemu.MIDletBridge.getCurrentMIDlet() != MapMIDlet.instance;
	}

	/** A private field of the current screen (its list, its text lines...), read as the user sees it drawn. */
	static Object field(String name) throws Exception {
		for (Class c = screen().getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(screen());
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** The rows of the current result list (ItemMenuScreen's), as drawn; empty when it has none. */
	static java.util.List<String> list() throws Exception {
		ListMenu l = (ListMenu) field("menuList");
		return l == null || l.visibleTitles == null ? new java.util.ArrayList<String>() : java.util.Arrays.asList(l.visibleTitles);
	}

	/** The header line over the current result list (its count, or that nothing was found). */
	static String listHeader() throws Exception {
		java.lang.reflect.Field f = ListMenu.class.getDeclaredField("header");
		f.setAccessible(true);
		return (String) f.get(field("menuList"));
	}

	/** Waits for the result list (ItemMenuScreen) in this state to be filled, and returns its rows. */
	static java.util.List<String> results(int state) throws Exception {
		waitAt(0x05000000, state, 5000);
		if (!waitFor(new Condition() {
			public boolean holds() {
				try {
					return ((ListMenu) field("menuList")).visibleTitles != null;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}, 5000)) {
			throw new AssertionError("no result list");
		}
		return list();
	}

	/**
	 * On a RouteScreen form: opens the selected row's choice list and picks its entry. A GPS state
	 * change rebuilds an open list (onMenuSelect) and may lose a key, so the cursor is checked first.
	 */
	static void choose(int entry) throws Exception {
		press(-5);
		ListMenu list = (ListMenu) field("listMain");
		for (int i = 0; list.getSelected() != entry && i < entry + 3; i++) {
			press(-2);
		}
		press(-5);
	}

	/** Types the text into the open text box and presses its OK command. */
	static void type(String text) throws InterruptedException {
		javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) javax.microedition.lcdui.Display
				.getDisplay(MapMIDlet.instance).getCurrent();
		box.setString(text);
		screen().commandAction(screen().leftCommand, box);
		Thread.sleep(300);
	}

	/** A key press on the current screen, as the phone's keypad sends it. */
	static void press(int keyCode) throws InterruptedException {
		screen().keyPressed(keyCode);
		Thread.sleep(300);
	}
}
