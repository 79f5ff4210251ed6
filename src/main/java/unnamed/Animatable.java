package unnamed;

/**
 * Focus hooks of a key-bound item: exitFocus returns the fired command, enterFocus a focus code.
 */
public interface Animatable {

	public int exitFocus();

	public int enterFocus();
}
