/*
 * Scrolling log view. appendLine adds each line as a TextItem child, drops the oldest half when
 * there are too many lines or too much text, and lays the console out again. layout places the
 * newest line right below the one before it, then computes one vertical shift for all children: it
 * puts the first line at the top inset, or the newest line's bottom at the bottom inset. paint
 * clips every child to the console's own bounds.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class DebugConsole extends LayoutContainer {
    /**
     * When true, layout also lays out and restacks every child before the last one; layout sets it
     * back to false on every pass.
     */
    private boolean needsLayout2;
    /**
     * Sum of the text lengths of the lines now held; it goes up on each append and down for each
     * line trimmed.
     */
    private int charCount;

    public DebugConsole(int tag, String format, String screenHeight, boolean debugTelemetry) {
        super(tag, format, screenHeight, true, debugTelemetry);
        this.needsLayout2 = false;
        this.charCount = 0;
    }

    /**
     * Any exception during the append, the trim or the layout is swallowed, so a failure leaves
     * the console in whatever state it had reached at that point.
     */
    public final void appendLine(String line) {

        try {
            Vector items = this.children;
            TextItem item = new TextItem("top-full", -1, "debug-console-item", line);
            items.addElement(item);

            this.charCount += line.length();

            // drop the older half once the console grows too large
            if (getChildCount() > 30 || this.charCount > 1000000000) {
                int i;
                // Half the child count, rounded down, is removed from the front: with 31 lines,
                // the 15 oldest go and 16 remain.
                int j = i = getChildCount() / 2;
                int n = 0;
                while (n < j) {
                    item = (TextItem) items.elementAt(0);
                    // The length is subtracted before the item is removed, so charCount keeps
                    // matching the text still held.
                    this.charCount -= item.text.length();
                    items.removeElementAt(0);
                    ++n;
                }
            }
            // The console's own width and height are passed as both pairs of arguments.
            layout(super.width, super.width, super.height, super.height);
        } catch (Exception ex) {
        }
    }

    public final int getFocusedId() {
        return super.getFocusedId();
    }

    public final void layout(int layoutWidth, int layoutHeight, int y, int key) {
        int leftMargin = getLeftInset();
        int rightMargin = getRightInset();
        int topMargin = getTopInset();
        int bottomMargin = getBottomInset();
        // The content width comes from the second argument and the total height from the fourth,
        // each minus the matching insets.
        int contentWidth = layoutHeight - (leftMargin + rightMargin);
        int totalHeight = key - (topMargin + bottomMargin);

        if (this.needsLayout2) {
            int n = super.posY + topMargin;
            int i = 0;
            while (i < getChildCount() - 1) {
                UIComponent item = getChildAt(i);
                AttributeHolder style = item.activeStyle;

                // When flag 0 is 1, the width is a percentage of the content width taken from
                // margin 1: content 200 and margin 50 give 100.
                if (style.getFlag((byte) 0) == 1) {
                    item.width = (contentWidth * style.getMargin((byte) 1) / 100);
                }

                item.layout(item.width, item.width, item.height, item.height);
                item.posY = n;
                n += item.height;
                ++i;
            }
        }

        if (getChildCount() > 0) {
            int n;
            UIComponent item = getChildAt(getChildCount() - 1);
            AttributeHolder style = item.activeStyle;

            if (style.getFlag((byte) 0) == 1) {
                item.width = (contentWidth * style.getMargin((byte) 1) / 100);
            }

            item.layout(layoutWidth, contentWidth, y, totalHeight);

            if (getChildCount() == 1) {
                item.posY = super.posY + topMargin;
            } else {
                // The newest line starts where the previous child ends.
                item.posY = getChildAt(getChildCount() - 2).posY + getChildAt(getChildCount() - 2).height;
            }

            // If the span from the first line to the newest fits, n2 brings the first line back to
            // the top inset. Otherwise n2 aligns the newest line's bottom with the bottom inset.
            // Example: console at y 0, height 100, no insets, newest line ending at 120 with the
            // first at 0: the span of 120 does not fit, so n2 = 100 - 120 = -20.
            int n2 = 0;
            int firstPosY = (n = getChildAt(0).posY);

            // keep the newest line visible at the bottom
            if (item.posY + item.height - firstPosY <= totalHeight) {
                if (firstPosY != super.posY + topMargin) {
                    n2 = super.posY + topMargin - firstPosY;
                }
            } else if (item.posY + item.height != super.posY + super.height - bottomMargin) {
                n2 = super.posY + super.height - bottomMargin - (item.posY + item.height);
            }

            if (n2 != 0) {
                offsetChildren(n2);
            }
        }

        this.needsLayout2 = false;
    }

    public final void paint(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int oldColor = g.getColor();

        if (super.style.getBackground() != null) {
            super.style.getBackground().paint(super.posX, super.posY, super.width, super.height, g);
        }

        int i = 0;
        while (i < getChildCount()) {
            UIComponent item = getChildAt(i);

            // The clip is set again for each child because a child's paint may change it.
            g.setClip(super.posX, super.posY, super.width, super.height);
            item.paint(g);
            ++i;
        }

        // Restores the caller's clip and colour.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.setColor(oldColor);
    }

    /**
     * True only for game action 6 with key code 56, or game action 1 with key code 50.
     */
    public final boolean isNavigationKey(int keyCode, int gameAction) {
        if ((gameAction == 6 && keyCode == 56)
                || (gameAction == 1 && keyCode == 50)) {
            return true;
        }
        return false;
    }
}
