package unnamed;

/**
 * Marker of key-driven items (only KeyItem implements it); no member of it is called anywhere.
 */
public interface KeyListener {
}
