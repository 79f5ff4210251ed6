/*
 * Declares a final subclass of Logger that adds no members.
 */
package unnamed;

public final class PlainScreen extends Logger {
}
