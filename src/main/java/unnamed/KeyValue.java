/*
 * Holds a name and value string with a sort order that is handed to the LayoutWalker base. The
 * public constructor starts both strings as "0".
 */
package unnamed;

public final class KeyValue extends LayoutWalker {
    public int sortOrder;
    public String name, value;


    private KeyValue(int kvSortOrder, String kvName, String kvValue) {
        super(kvSortOrder);
        name = kvName;
        value = kvValue;
    }

    /**
     * Takes the value first, then the name.
     */
    public final void setNameAndValue(String kvValue, String kvName) {
        value = kvValue;
        name = kvName;
    }

    public KeyValue(int kvSortOrder) {
        this(kvSortOrder, "0", "0");
    }
}
