package unnamed;

/**
 * Command handler type of UIComponent.commandHandler; no member of it is called anywhere.
 */
public interface ActionHandler {
}
