/*
 * A ScriptTable named Hebrew, built only through the TableMarker constructor.
 */
package unnamed;

public final class HebrewTable extends ScriptTable {
    private HebrewTable() {
        super("Hebrew");
    }

    public HebrewTable(TableMarker marker) {
        this();
    }
}
