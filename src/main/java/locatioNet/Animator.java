/*
 * Runs a periodic tick on its own low-priority thread. run sleeps delay milliseconds between
 * frames, less the time the last frame took. runFrame repaints the current canvas, runs health
 * checks on tick counts, and hides the progress overlay when countdown runs out. Only mode 1 does
 * any work. halt clears running, so the loop ends after its current sleep.
 */
package locatioNet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

public final class Animator
		extends Thread
		implements Runnable {

	int mode;
	int delay;
	int phase;
	private Thread worker;
	private boolean running;

	/**
	 * The frame that finds countdown at 0 hides the overlay. The value then goes negative, so
	 * nothing more is hidden until it is set again.
	 */
	public static int countdown = 0;
	private boolean needRepaint = true;
	private boolean pulse = true;

	private int blinkCount = 0;
	private int warnTicks = 0;
	private int healthTicks = 0;

	static String lastMessage = null;

	Alert alert = null;

	public Animator(int mode, int delay, int phase) {
		this.mode = mode;
		this.delay = delay;
		this.phase = phase;
		worker = this;
	}

	/**
	 * run executes on a new Thread that wraps this object, not through Thread.start. A second call
	 * while running starts nothing.
	 */
	public final void start() {
		if (!running) {
			running = true;
			worker = new Thread(this);
			worker.setPriority(1);
			worker.start();
		}
	}

	public final void halt() {
		running = false;
		worker = null;
		if (MapMIDlet.instance.currentScreen != null) {
			((Canvas) MapMIDlet.instance.currentScreen).repaint();
		}
	}

	private int runFrame() {
		long startTime = System.currentTimeMillis();
		switch (mode) {
		case 1:
			needRepaint = false;
			if (BaseScreen.debugFlag) {
				BaseScreen.debugFlag = false;
				needRepaint = true;
			}

			// The post-increment compares the old value, so this fires every 47th frame and the
			// warning check below fires every 17th.
			if (healthTicks++ > 45) {
				healthTicks = 0;
				if (MapMIDlet.instance.bluetooth.mode == 3
						|| MapMIDlet.instance.bluetooth.mode == 4
						|| MapMIDlet.instance.bluetooth.mode == 1) {
					BaseScreen.setBacklight();
				}
			}
			if (warnTicks++ > 15) {
				checkHealth(startTime);
				warnTicks = 0;
			}
			if (MapMIDlet.instance.gpsManager.paused) {
				needRepaint = true;
				MapMIDlet.instance.pendingCount = (MapMIDlet.instance.pendingCount + 1) % 18;
			}
			if (MapMIDlet.instance.currentScreen != null) {
				switch (MapMIDlet.instance.currentScreen.focusFlags) {
				case 33554432:
					MapMIDlet.instance.currentScreen.onInit();
					MapMIDlet.instance.currentScreen.onInit();
					needRepaint = true;
					break;
				case 117440512:
				case 67108864:
					// repaint only on every third tick while blinking
					blinkCount++;
					if (blinkCount == 3) {
						blinkCount = 0;
						if (pulse) {
							needRepaint = true;
						}
						pulse = false;
					} else if (needRepaint) {
						needRepaint = false;
						pulse = true;
					}
					break;
				}

				if (BaseScreen.overlayLines != null) {
					if (countdown-- == 0) {
						MapMIDlet.hideProgress();
					}
				}

				if (needRepaint && !MapMIDlet.switching) {
					((Canvas) MapMIDlet.instance.currentScreen).repaint();
				}
			}
			break;
		default:
			new StringBuffer().append("Animator:No such mode:").append(mode)
					.toString();
		}

		return (int) (System.currentTimeMillis() - startTime);
	}

	/**
	 * Resumes the tracker after each minute without a fix and drops the Bluetooth link after 10 s
	 * without data, but the alert appears only after 45 s.
	 */
	private void checkHealth(long now) {
		// The alert is built once and reused. A timeout of -2 is Alert.FOREVER. The early return
		// below keeps an alert that is already showing from being raised again.
		if (alert == null) {
			alert = new Alert(Strings.text[45], "", null, AlertType.WARNING);
			alert.setTimeout(-2);
		}

		if (MapMIDlet.instance.bluetooth == null
				|| MapMIDlet.instance.paused
				|| MapMIDlet.instance.bluetooth.active
				|| !MapMIDlet.instance.bluetooth.isOpen()
				|| Display.getDisplay(MapMIDlet.instance).getCurrent() == alert) {
			return;
		}
		if (now - GpsFix.lastFixTime > 60000L) {
			GpsFix.lastFixTime = now;
			MapMIDlet.instance.tracker.resume();
		}
		if (now - GpsFix.lastDataTime > 10000L) {
			MapMIDlet.instance.bluetooth.close("CommHealth Disconnect");
			alert.setString(Strings.text[Strings.disconnectIndex]);
			if (now - GpsFix.lastDataTime > 45000L) {
				MapMIDlet.instance.showDisplayable(alert);
				GpsFix.lastDataTime = now;
			}
		}
	}

	public final void run() {
		int unused = 0;
		int elapsed = 0;
		pause(0);
		// phase must be negative for the loop to run at all. Frames run only once
		// BaseScreen.firstRun is set; until then elapsed keeps its last value.
		while (running && phase < 0) {
			if (MapMIDlet.instance.paused) {
				pause(delay);
			} else {
				if (BaseScreen.firstRun) {
					elapsed = runFrame();
				}
				pause(delay - elapsed);
			}
		}
	}

	private void pause(int ms) {
		// A frame longer than delay gives zero or less, so the next frame follows without
		// sleeping. Interrupts are ignored.
		if (ms <= 0) {
			return;
		}
		try {
			Thread.sleep(ms);
		} catch (Exception ex) {
		}
	}
}
