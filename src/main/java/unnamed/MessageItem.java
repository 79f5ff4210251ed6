/*
 * Message text item with optional soft-key actions, whose labels and Integer command values come
 * from two TreeNodes. layout caps the height at the proposed height, marks the item overflowing
 * and turns on the root container's menu. paintContent then draws the text shifted by scrollOffset
 * with up and down arrows. handleKey either fires a soft-key action or scrolls.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MessageItem extends TextItem implements SoftKeyLabels {
    
    private TreeNode leftAction;
    private TreeNode rightAction;
    public byte kind;
    // scrolling
    private boolean overflowing;
    private int scrollOffset;

    
    /**
     * Builds the item with no soft-key actions and the "message" format name.
     */
    public MessageItem(String text, byte kind) {
        this(text, null, null, "message", kind);
    }
    
    public MessageItem(String text, TreeNode left, TreeNode right, String formatName, byte kind) {
        super("message", 2000, formatName, text, false);
        leftAction = left;
        rightAction = right;
        this.kind = kind;
        scrollOffset = 0;
    }
    
    public final String getCloseLabel() {
        if (leftAction != null)
            return leftAction.label;
        else
            return null;
    }


    public final String getSelectLabel() {
        if (rightAction != null)
            return rightAction.label;
        else
            return null;
    }
    
    public final int getPriority() {
        return -1000;
    }
    
    
    public final void paint(Graphics g) {
        super.paint(g);
    }
       
    public final Object getContent() {
        return null;
    }
    
    public final boolean animate() {
     
        return false;
    }
       
    public final void layout(int targetWidth, int targetHeight, int proposedWidth, int proposedHeight) {
        super.layout(targetWidth, targetHeight, proposedWidth, proposedHeight);
        if (height > proposedHeight) {
            height = proposedHeight;
            overflowing = true;
            GameScreen cell = getRootContainer();
            cell.menuVisible = true;
        } else {
            overflowing = false;
        }
    }
     
    /**
     * When overflowing, the text is drawn scrollOffset pixels higher and its height grows by the
     * same amount, so the visible window slides down through the content. The up arrow shows once
     * scrolled, and the down arrow while content remains below the window.
     */
    public final void paintContent(int i, int j, int k, int l, Graphics graphics) {
        if (overflowing) {
             
            super.paintContent(i, j - scrollOffset, k, l + scrollOffset, graphics);
            int useableHeight = height - getTopInset() - getBottomInset();
            if (scrollOffset > 0) {
                GameScreen cell = getRootContainer();
                cell.showUpArrow();
            }

            if (scrollOffset + useableHeight < contentHeight) {
                GameScreen cell = getRootContainer();
                cell.showDownArrow();
            }
        } else {
            super.paintContent(i, j, k, l, graphics);
        }
    }
     

    public final int handleKey(int key, int gameAction) {
        GameScreen menu = getRootContainer();
        try {
            // keyLeft fires rightAction and keyRight fires leftAction. Either one removes this
            // item from the root container by its tag and returns the action's Integer value. A
            // value that is not an Integer ends in the catch, which returns 0.
            if (key == GameScreen.keyLeft && rightAction != null) {
                if (menu != null) 
                     menu.removeChildById(tag);
                
                return ((Integer) rightAction.value).intValue();
            }
            if (key == GameScreen.keyRight && leftAction != null) {
                if (menu != null) 
                     menu.removeChildById(tag);
                
                return ((Integer) leftAction.value).intValue();
            }

        } catch (Exception ex) {
            return 0;
        }
        // scroll by a quarter of the visible height
        if (overflowing) {
            int useableHeight = height - getTopInset() - getBottomInset();
            // Number keys 8 and 2 are excluded from scrolling. With a usable height of 100, each
            // press moves 25 pixels. The offset is clamped so the window stops at contentHeight
            // going down and at 0 going up.
            if (gameAction == Canvas.DOWN && key != Canvas.KEY_NUM8) {
               scrollOffset += useableHeight / 4;
                if (scrollOffset + useableHeight > contentHeight) {
                    scrollOffset = contentHeight - useableHeight;
                }
            } else
            if (gameAction == Canvas.UP && key != Canvas.KEY_NUM2) {
                scrollOffset -= useableHeight / 4;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
            }
        }
        return 0;
    }

}
