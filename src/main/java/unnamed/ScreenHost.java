package unnamed;

/**
 * Receiver of the periodic ticks of EventTimer.
 */
public interface ScreenHost {

	public void onTimer();
}
