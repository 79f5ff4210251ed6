package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A soft-key menu: a button whose label stays fixed and which opens a popup list of entries above
 * the menu bar. Entries are TextItems whose tag is the command they fire, or nested DropDownItems
 * (depth counts the nesting). Unlike ComboBox it keeps no chosen value.
 */
public final class DropDownItem extends TextItem implements SoftKeyLabels, Animatable {
    /** Soft-key labels shown while the list is open; loadStrings sets them. */
    public static String comboLabel = "Close";
    public static String selectLabel = "Select";

    public int depth;
    /** True while the popup list is open. */
    public boolean expanded;
    /**
     * Set after every root layout and cleared by GameScreen.setActiveMenu, so a menu just applied
     * opens only once the root has been laid out and the menu bar position is known.
     */
    public boolean locked = true;

    private final LayoutContainer itemList;

    public DropDownItem(String formatName, int commandId, String label, String styleName) {
        super(formatName, commandId, styleName, label, true);
        itemList = new LayoutContainer(-12, "menu-items", "menu-items", true, true);
        itemList.setParent(this);
        itemList.freeNavigation = false;
        expanded = false;
    }

    public final void addItem(TextItem item) {
        itemList.addChild(item);
    }

    /**
     * Closes the list and removes every entry, ready to be filled again.
     */
    public final void refresh() {
        collapse();
        itemList.removeAllChildren();
    }

    /**
     * Entries with this tag, nested menus included; null when there is none.
     */
    public final UIComponent[] getItemsOfType(int id) {
        Vector found = new Vector();
        for (int i = 0; i < itemList.getChildCount(); i++) {
            UIComponent child = itemList.getChildAt(i);
            if (child.tag == id) {
                found.addElement(child);
            }
            if (child instanceof DropDownItem) {
                UIComponent[] nested = ((DropDownItem) child).getItemsOfType(id);
                if (nested != null) {
                    for (int j = 0; j < nested.length; j++) {
                        found.addElement(nested[j]);
                    }
                }
            }
        }
        if (found.size() == 0) {
            return null;
        }
        UIComponent[] result = new UIComponent[found.size()];
        found.copyInto(result);
        return result;
    }

    /**
     * Opens the list and returns -1000, so the root stacks this menu and sends it the keys. Returns
     * -1 when the guard rejects event 1, or the menu is disabled, empty or not yet laid out.
     */
    public final int exitFocus() {
        if (filterEvent(1) || disabled || !locked || itemList.getChildCount() == 0) {
            return -1;
        }
        expanded = true;
        itemList.setFocusIndex(0);
        itemList.invalidateLayout();
        filterEvent(2);
        return -1000;
    }

    /**
     * Closes the list; -1001 gives the keys back.
     */
    public final int enterFocus() {
        collapse();
        return -1001;
    }

    /**
     * While closed, select opens the list (a nested menu is opened this way from its parent's
     * list). While open, an open nested menu gets the keys first; right closes, select fires the
     * focused entry and closes every level, other keys move the focus. Returns the picked command,
     * -1001 on close, and 0 for keys used inside the list.
     */
    public final int handleKey(int key, int gameAction) {
        dispatchKey(key, (char) key, false, false, false);
        boolean select = (gameAction == Canvas.FIRE && key != Canvas.KEY_NUM5)
                || key == GameScreen.keyLeft || key == GameScreen.keyMenu;
        if (!expanded) {
            return select ? exitFocus() : -1;
        }
        int action;
        if (itemList.childFocused) {
            action = itemList.handleKey(key, gameAction);
            if (action == -1001) {
                // Only the nested menu closed.
                return 0;
            }
        } else if (key == GameScreen.keyRight) {
            return enterFocus();
        } else if (select) {
            UIComponent item = itemList.getFocusedChild();
            action = (item instanceof Animatable) ? ((Animatable) item).exitFocus() : -1;
            if (action == -1000) {
                itemList.childFocused = true;
                return 0;
            }
        } else {
            itemList.handleKey(key, gameAction);
            return 0;
        }
        if (action > 0) {
            collapse();
        }
        return action;
    }

    private void collapse() {
        expanded = false;
        itemList.childFocused = false;
        for (int i = 0; i < itemList.getChildCount(); i++) {
            UIComponent child = itemList.getChildAt(i);
            if (child instanceof DropDownItem) {
                ((DropDownItem) child).collapse();
            }
        }
    }

    /**
     * Paints the button, then, while open, the list on top of the screen. The list is painted even
     * when the button itself is hidden, as it is while the root has this menu stacked.
     */
    public final synchronized void paint(Graphics g) {
        super.paint(g);
        GameScreen root;
        if (expanded && (root = getRootContainer()) != null) {
            if (itemList.isLayoutPending()) {
                layoutList(root);
            }
            g.setClip(0, 0, root.width, root.height);
            itemList.paint(g);
        }
    }

    /**
     * The list takes the share of the body width given by its format (95 % for "menu-items") and
     * sits centred just above the menu bar, growing upwards.
     */
    private void layoutList(GameScreen root) {
        int bottom = (root.menuBar != null) ? root.menuBar.posY : root.posY + root.height;
        itemList.width = root.body.width * itemList.activeStyle.getMargin((byte) 1) / 100;
        itemList.layout(itemList.width, itemList.width, root.body.height, root.body.height);
        itemList.translateX(root.body.posX + (root.body.width - itemList.width) / 2 - itemList.posX);
        itemList.translateY(bottom - itemList.height - itemList.posY);
    }

    public final String getSelectLabel() {
        return selectLabel;
    }

    public final String getCloseLabel() {
        return comboLabel;
    }

    public final void reloadStyles() {
        super.reloadStyles();
        itemList.reloadStyles();
    }
}
