/*
 * A ScriptTable named Arabic, built only through the TableMarker constructor.
 */
package unnamed;

public final class ArabicTable extends ScriptTable {
    private ArabicTable() {
        super("Arabic");
    }

    public ArabicTable(TableMarker marker) {
        this();
    }
}
