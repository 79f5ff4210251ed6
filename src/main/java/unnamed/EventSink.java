/*
 * Listener told about start, finish, each timed step and a change between two route segments.
 */
package unnamed;

public interface EventSink {
    public void onStart();
    public void onDone();
    public void onKey(int newTime, int step, int totalTime);
    public void onChange(RouteSegment from, RouteSegment to);
}
