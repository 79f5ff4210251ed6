package unnamed;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton timer that calls ScreenHost.onTimer() of each registered host at its period.
 */
public final class EventTimer {
	private static EventTimer instance;

	/**
	 * One thread runs all ticks, so no two onTimer calls overlap.
	 */
	private final Timer timer;

	private EventTimer() {
		this.timer = new Timer();
	}

	public static synchronized EventTimer getInstance() {
		if (instance == null) {
			instance = new EventTimer();
		}
		return instance;
	}

	/**
	 * The first tick comes one period after the call, then one every periodMs (measured from the
	 * end of the previous tick). count is the number of ticks, and -1 means forever.
	 */
	public final void addTimer(ScreenHost host, int periodMs, int count) {
		this.timer.schedule(new Tick(host, count), periodMs, periodMs);
	}

	private static final class Tick extends TimerTask {
		private final ScreenHost host;
		private int remaining;

		Tick(ScreenHost host, int count) {
			this.host = host;
			this.remaining = count;
		}

		public final void run() {
			if (this.remaining == 0) {
				this.cancel();
				return;
			}
			if (this.remaining > 0) {
				--this.remaining;
			}
			// A failing tick is printed and does not stop the timer thread.
			try {
				this.host.onTimer();
			} catch (Throwable t) {
				t.printStackTrace();
			}
			if (this.remaining == 0) {
				this.cancel();
			}
		}
	}
}
