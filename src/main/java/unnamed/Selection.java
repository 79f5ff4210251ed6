package unnamed;

public final class Selection {
    public boolean enabled;
    public int index;

    /**
     * A null source leaves index 0 and enabled false, unlike the default constructor's -1.
     */
    public Selection(Selection selection) {
        if (selection != null) {
            index = selection.index;
            enabled = selection.enabled;
        }
    }

    public Selection() {
        enabled = false;
        index = -1;
    }

    public final String toString() {
        return " " + index + ", " + enabled;
    }

}
