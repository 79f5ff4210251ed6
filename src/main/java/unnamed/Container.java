package unnamed;

/**
 * Key listener type of UIComponent.keyListener; no member of it is called anywhere.
 */
public interface Container {
}
