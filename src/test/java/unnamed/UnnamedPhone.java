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

	/** Key codes of the phone: the soft keys, FIRE and DOWN of the joystick. */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, DOWN = -2;

	interface Condition {
		boolean holds();
	}

	/** Starts a stand-in and the MIDlet against it; jadLines are added to the JAD ("key: value\n"). */
	static mapserver.MapServer start(String jadLines) throws IOException {
		mapserver.MapServer server = mapserver.MapServer.start(0);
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

	/** On the first-run regional settings (11611): picks the first language and voice, then Apply. */
	static void chooseFirstLanguageAndVoice() throws InterruptedException {
		int[] keys = { FIRE, FIRE, DOWN, FIRE, FIRE, DOWN, DOWN, FIRE };
		for (int i = 0; i < keys.length; i++) {
			press(keys[i]);
		}
	}

	/** True once the MIDlet has ended (notifyDestroyed). */
	static boolean ended() {
		return !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof MapMIDlet);
	}

	/** A key press on the MIDlet's canvas, as the phone's keypad sends it. */
	static void press(int keyCode) throws InterruptedException {
		((GameCanvas) MainScreenManager.getCanvas()).keyPressed(keyCode);
		Thread.sleep(400);
	}
}
