/*
 * Abstract item type whose two constructors both end in the UIComponent constructor, the shorter
 * one supplying a fixed keyword; sizing, painting, content, text, key handling and animation are
 * all left to subclasses.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base for content items; subclasses supply size, painting and content.
 */
public abstract class BaseItem extends UIComponent {
    public BaseItem(int id, String themeClass, String keyword, boolean focusable) {
        super(id, themeClass, keyword, focusable);
    }

    public BaseItem(int id, String themeClass, boolean focusable) {
        // Uses "default-format" as the keyword when none is given.
        this(id, themeClass, "default-format", focusable);
    }

    public abstract int getContentWidth();

    public abstract int getContentHeight();

    /**
     * The vertical offset comes first here (top, then left), so callers must not pass coordinates
     * in x, y order.
     */
    public abstract void paintContent(int top, int left,
                                      int width, int height,
                                      Graphics g);

    public abstract Object getContent();

    public abstract String getLabel();

    public abstract void setContent(Object content);

    public abstract void setText(String text);

    public abstract int handleKey(int keyCode, int gameAction);

    public abstract boolean animate();
}
