/*
 * An empty marker type, used as the argument to the public HebrewTable and ArabicTable
 * constructors.
 */
package unnamed;

public final class TableMarker {
}
