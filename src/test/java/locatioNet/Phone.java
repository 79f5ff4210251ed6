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

	/** A key press on the current screen, as the phone's keypad sends it. */
	static void press(int keyCode) throws InterruptedException {
		screen().keyPressed(keyCode);
		Thread.sleep(300);
	}
}
