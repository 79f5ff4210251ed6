/*
 * Base for events that carry the component that raised them, which toString reports.
 */
package unnamed;

public abstract class Event2 {
    public final UIComponent source;

    public Event2(UIComponent source) {
        this.source = source;
    }

    public String toString() {
        return new StringBuffer().append("Event raised on ").append(this.source).toString();
    }
}
