package unnamed;

/**
 * Guard of UIComponent events: returning true rejects the event (see UIComponent.filterEvent).
 */
public interface InputFilter {

	public boolean accept(Event2 event);
}
