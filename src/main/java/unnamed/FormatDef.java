/*
 * Holds eight layout attributes in an AttributeHolder with a parent, and reports placement
 * mirrored when the theme is right-to-left.
 */
package unnamed;

public final class FormatDef extends AttributeHolder {
    public FormatDef(String name, FormatDef parent) {
        super(name, parent, 8);
    }

    public FormatDef(String name, FormatDef parent, byte widthMode, int width, byte heightMode, int height, byte placement, byte cellAlign,
                         byte rowPlacement, boolean facility) {
        this(name, parent);
        this.setAttribute((byte) 0, widthMode);
        this.setAttribute((byte) 1, width);
        this.setAttribute((byte) 2, heightMode);
        this.setAttribute((byte) 3, height);
        this.setAttribute((byte) 4, placement);
        this.setAttribute((byte) 5, cellAlign);
        this.setAttribute((byte) 6, rowPlacement);
        this.setAttribute((byte) 7, facility);
    }

    public final byte getPlacement() {
        // In right-to-left mode each even value pairs with the next odd one and they swap, so 0
        // becomes 1, 3 becomes 2 and 4 becomes 5.
        byte directionRaw = this.getFlag((byte) 4);
        if (!ThemeManager.isLeftToRight()) {
            if (directionRaw % 2 == 0) {
                ++directionRaw;
            } else {
                --directionRaw;
            }
        }

        return directionRaw;
    }
}
