/*
 * Wraps a java.util.Stack of ScreenRequest entries.
 */
package unnamed;

import java.util.Stack;

public final class ScreenStack {

    private final Stack stack;

    /**
     * Null requests are dropped, so peek and pop never return null. On an empty stack they throw
     * EmptyStackException.
     */
    public final void push(ScreenRequest screenrequest) {
        if (screenrequest != null)
            stack.push(screenrequest);
    }

    public final Object peek() {
        return stack.peek();
    }

    public final boolean isEmpty() {
        return stack.isEmpty();
    }

    public final Object pop() {
        return stack.pop();
    }

    public final void clear() {
        stack.removeAllElements();
    }

    public ScreenStack() {
        stack = new Stack();
    }
}
