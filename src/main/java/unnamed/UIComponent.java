/*
 * Resolves style and format by name through ThemeManager, sizes a node from its content plus
 * insets, and paints the box layers before calling the subclass's paintContent. Style bytes 8 to
 * 11 act as outer margins (left, top, right, bottom) and 4 to 7 as padding in the same order, with
 * the border's rank between them. Changes such as resize, show, hide, focus and enable first pass
 * through filterEvent, where focusGuard can veto them. invalidateLayout carries layout
 * invalidation up only through ancestors sized to their content.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base node of the UI tree. Holds the style and format, the laid-out size,
 * position and visibility state, and paints the style's margins, background,
 * border and padding around the content drawn by subclasses.
 */
public abstract class UIComponent {
    /**
     * Base names from which reloadStyles and the state lookups derive the -focused and -disabled
     * variants.
     */
    public final String styleName;
    public final String formatName;
    public TextStyle style;
	/**
	 * Flag 0 governs width and flag 2 height: 3 keeps the stored size, and 4 sizes to content in
	 * layout.
	 */
	public FormatDef activeStyle;
	public UIComponent parent;
    /**
     * Copied from the parent at attach time; later changes on the parent do not reach children
     * that are already attached.
     */
    public Container keyListener;
    public ActionHandler commandHandler;
    public InputFilter focusGuard;
    public final int tag;
    public boolean disabled = false;
	public final boolean focusable;

	public int contentWidth;
    public int contentHeight;
    public int layoutHintWidth;
	public int layoutAvailableWidth;
	public int layoutAvailableHeight;

	public boolean hasLayout;
	public boolean needsLayout;
    public boolean hidden;

    public boolean backgroundAnimating;
    /** Suppresses painting of the style's background. */
    public boolean skipBackground;

    public int posX;
    public int posY;
    public int width;
    public int height;
    public int defaultLength;

    public byte positioningMode;

    public int focusIndex = -1;

    public int[] tabStops = null;

    private long paintStartTime;

    public UIComponent(int tag, String styleName, boolean focusable) {
        this(tag, styleName, "default-format", focusable);
    }

    /**
     * setStyle runs before defaultLength is read from the style, and setFormat runs while
     * activeStyle is still null, so even the default format is accepted the first time.
     */
    public UIComponent(int tag, String styleName, String formatName, boolean focusable) {
        this.tag = tag;
        this.hasLayout = false;
        this.needsLayout = true;
        this.hidden = false;
        this.focusable = focusable;
        this.styleName = styleName;
        setStyle(styleName);
        this.formatName = formatName;
        setFormat(formatName);
        this.positioningMode = 1;
        this.defaultLength = this.style.getMargin((byte) 19);
        keyListener = null;
        commandHandler = null;
        focusGuard = null;
    }

    public final boolean setStyle(String styleName) {
        this.style = ThemeManager.getStyle(styleName);
        return true;
    }

    /**
     * Once a format is set, a lookup that returns the object named by the default-format literal
     * (compared by identity) is refused with false, so reloadStyles cannot swap a real format for
     * the default one.
     */
    public final boolean setFormat(String formatName) {
        FormatDef fmt = ThemeManager.getFormat(formatName);
        // Default-format fallback: keep whatever was already set.
        if (fmt.name == "default-format" && this.activeStyle != null) {
            return false;
        }
        this.activeStyle = fmt;
        return true;
    }

    public void reloadStyles() {
        setStyle(styleName);
        setFormat(formatName);
    }

    public void setParent(UIComponent parent) {
        this.parent = parent;
        if (parent != null) {
            this.keyListener = parent.keyListener;
            this.commandHandler = parent.commandHandler;
            this.focusGuard = parent.focusGuard;
        }
    }

    /**
     * Asks the guard with kind 32 before the change; afterwards the layout is invalidated and kind
     * 33 is sent, and its result is not used.
     */
    public final void resize(int w, int h) {
        boolean reject = filterEvent(32);
        if (!reject) {
            this.width = w;
            this.height = h;
            invalidateLayout();
            filterEvent(33);
        }
    }

    /**
     * Caches the content size and, on each axis whose format size mode is 4,
     * sets the component's size to the content size plus the insets.
     */
    public void layout(int x, int y, int w, int h) {
        // x, y, w and h are not read. Example: content width 40 with left and right insets of 5
        // gives width 50 under mode 4.
        this.contentWidth = getContentWidth();
        this.contentHeight = getContentHeight();

        if (this.activeStyle.getFlag((byte) 0) == 4) {
            this.width = contentWidth + getLeftInset() + getRightInset();
        }
        if (this.activeStyle.getFlag((byte) 2) == 4) {
            this.height = contentHeight + getTopInset() + getBottomInset();
        }

        this.hasLayout = true;
        this.needsLayout = false;
    }

    /**
     * Mode 3 returns the stored width; any other mode measures content plus insets afresh, without
     * the values cached by layout.
     */
    public int computeWidth() {
        int mode = this.activeStyle.getFlag((byte) 0);
        if (mode == 3) {
            return this.width;
        }
        return getLeftInset() + getContentWidth() + getRightInset();
    }

    public int computeHeight() {
        int mode = this.activeStyle.getFlag((byte) 2);
        if (mode == 3) {
            return this.height;
        }
        return getTopInset() + getContentHeight() + getBottomInset();
    }

    /**
     * Outer margin plus padding plus border thickness on one side; the other three inset methods
     * pair bytes 10/6, 9/5 and 11/7 the same way.
     */
    public final int getLeftInset() {
        Slot b = style.getBorder();
        return style.getMargin((byte) 8) + style.getMargin((byte) 4) + (b != null ? b.rank : 0);
    }

    public final int getRightInset() {
        Slot b = style.getBorder();
        return style.getMargin((byte) 10) + style.getMargin((byte) 6) + (b != null ? b.rank : 0);
    }

    public final int getTopInset() {
        Slot b = style.getBorder();
        return style.getMargin((byte) 9) + style.getMargin((byte) 5) + (b != null ? b.rank : 0);
    }

    public final int getBottomInset() {
        Slot b = style.getBorder();
        return style.getMargin((byte) 11) + style.getMargin((byte) 7) + (b != null ? b.rank : 0);
    }

    /** Textual name of the positioning mode. */
    public final String getPositioningName() {
        switch (this.positioningMode) {
            case 1:
                return "automatic";
            case 3:
                return "absolute";
            default:
                return "";
        }
    }

    /** True while a layout pass is still pending. */
    public final boolean isLayoutPending() {
        return needsLayout || !this.hasLayout;
    }

    /**
     * Propagates upward only while the format has size mode 4 on either axis, so the chain stops at
     * the first ancestor without it.
     */
    public final void invalidateLayout() {
        // The node's own flag is set even when propagation stops; a content-sized child inside a
        // mode-3 parent marks only itself and that parent.
        this.needsLayout = true;
        if (this.parent != null
                && (this.activeStyle.getFlag((byte) 0) == 4 || this.activeStyle.getFlag((byte) 2) == 4)) {
            this.parent.invalidateLayout();
        }
    }

    /**
     * Render this component inside the supplied bounds. The caller pins the
     * bounds; the component applies its own margin, background, border and
     * padding before delegating to paintContent().
     */
    public void paintInBounds(int x, int y, int w, int h, Graphics g) {
        // Unlike paint, this ignores skipBackground and the stored position and size.
        if (this.hidden) return;
        this.paintStartTime = System.currentTimeMillis();

        // clipRect intersects the current clip and is not restored here, so a caller must reset
        // the clip before painting siblings.
        g.clipRect(x, y, w, h);

        // Example: x 0, w 100, margins 2 and 2, border rank 1, padding 3 and 3 give content x 6
        // and width 88.
        int cx = x + this.style.getMargin((byte) 8);
        int cy = y + this.style.getMargin((byte) 9);
        int cw = w - (this.style.getMargin((byte) 8) + this.style.getMargin((byte) 10));
        int ch = h - (this.style.getMargin((byte) 9) + this.style.getMargin((byte) 11));

        if (this.style.getBackground() != null) {
            this.style.getBackground().paint(cx, cy, cw, ch, g);
        }
        if (this.style.getBorder() != null) {
            this.style.getBorder().paint(cx, cy, cw, ch, g);
            int b = this.style.getBorder().rank;
            cx += b;
            cy += b;
            cw -= b * 2;
            ch -= b * 2;
        }

        int px = this.style.getMargin((byte) 4);
        int pr = this.style.getMargin((byte) 6);
        int pt = this.style.getMargin((byte) 5);
        int pb = this.style.getMargin((byte) 7);

        paintContent(cx + px, cy + pt, cw - px - pr, ch - pt - pb, g);

        System.currentTimeMillis();
    }

    /**
     * Same box model as paintInBounds, applied to posX, posY, width and height.
     */
    public void paint(Graphics g) {
        if (this.hidden) {
            return;
        }
        this.paintStartTime = System.currentTimeMillis();

        g.clipRect(this.posX, this.posY, this.width, this.height);

        int oX = this.posX;
        int oY = this.posY;
        int oW = this.width;
        int oH = this.height;

        oX += this.style.getMargin((byte) 8);
        oY += this.style.getMargin((byte) 9);
        oW -= (this.style.getMargin((byte) 8) + this.style.getMargin((byte) 10));
        oH -= (this.style.getMargin((byte) 9) + this.style.getMargin((byte) 11));

        if (!this.skipBackground && this.style.getBackground() != null) {
            this.style.getBackground().paint(oX, oY, oW, oH, g);
        }

        if (this.style.getBorder() != null) {
            this.style.getBorder().paint(oX, oY, oW, oH, g);
            int inset = this.style.getBorder().rank;
            oX += inset;
            oY += inset;
            oW -= inset * 2;
            oH -= inset * 2;
        }
        int pl = this.style.getMargin((byte) 4);
        int pr = this.style.getMargin((byte) 6);
        int pt = this.style.getMargin((byte) 5);
        int pb = this.style.getMargin((byte) 7);
        paintContent(oX + pl, oY + pt, oW - pl - pr, oH - pt - pb, g);

        System.currentTimeMillis();
    }

    public void translateX(int dx) {
        this.posX += dx;
    }

    public void translateY(int dy) {
        this.posY += dy;
    }

    public void setY(int y) {
        this.posY = y;
    }

    public String toString() {
        String sty = this.style == null ? "no_style"
                : (this.style.name == null ? "no_style_name" : this.style.name);
        return "[" + getClass().getName() + ": style=" + sty
                + ", content=" + (getContent() == null ? "" : getContent().toString())
                + ", positioning=" + getPositioningName()
                + ", width=" + this.width
                + ", height=" + this.height
                + ", x=" + this.posX
                + ", y=" + this.posY + "]";
    }

    /**
     * The base version only walks up the parent chain and returns null at a parentless node, so a
     * non-null result has to come from an ancestor's override.
     */
    public GameScreen getRootContainer() {
        if (parent == null) {
            return null;
        }
        return parent.getRootContainer();
    }

    /**
     * Returns false only when the guard vetoes kind 16. A disabled node takes -disabled-focused if
     * the theme has it, otherwise -focused if present. A style named default-style counts as
     * absent, and when neither exists the current style stays.
     */
    public boolean applyFocusStyle() {
        boolean reject = filterEvent(16);
        if (reject) {
            return false;
        }
        if (disabled && !ThemeManager.getStyle(styleName + "-disabled" + "-focused").name.equals("default-style")) {
            setStyle(styleName + "-disabled" + "-focused");
        } else {
            if (!ThemeManager.getStyle(styleName + "-focused").name.equals("default-style")) {
                setStyle(styleName + "-focused");
            }
        }
        return true;
    }

    /**
     * Kind 17 can veto. A disabled node falls back to its base style when no -disabled variant
     * exists.
     */
    public boolean applyNormalStyle() {
        boolean reject = filterEvent(17);
        if (reject) {
            return false;
        }
        if (disabled && !ThemeManager.getStyle(styleName + "-disabled").name.equals("default-style")) {
            return setStyle(styleName + "-disabled");
        }
        return setStyle(styleName);
    }

    /**
     * The parent is told only on an actual change, so repeated hide calls notify it once.
     */
    public final void hide() {
        boolean reject = filterEvent(19);
        if (!reject) {
            boolean wasHidden = this.hidden;
            this.hidden = true;
            if (!wasHidden && this.parent != null) {
                this.parent.onVisibilityChanged();
            }
        }
    }

    /**
     * refreshDecoration runs even when the node was already visible.
     */
    public final void show() {
        boolean reject = filterEvent(18);
        if (!reject) {
            boolean wasHidden = this.hidden;
            this.hidden = false;
            if (wasHidden && this.parent != null) {
                this.parent.onVisibilityChanged();
            }
            refreshDecoration();
        }
    }

    public void onVisibilityChanged() {
    }

    /**
     * When the component is visible but has no background, backgroundAnimating keeps its previous value.
     */
    public boolean animate() {
        if (!hidden) {
            TranslucentFill tf = this.style.getBackground();
            if (tf != null) {
                backgroundAnimating = TranslucentFill.isAnimated();
            }
        } else {
            // A hidden node always reports false and clears the flag.
            backgroundAnimating = false;
        }
        return backgroundAnimating;
    }

    public final void refreshDecoration() {
        TranslucentFill tf = this.style.getBackground();
        if (tf != null) {
            this.style.getBackground().markClean();
        }
    }

    /**
     * Returns true when the event is vetoed, and without a focusGuard nothing is vetoed; each call
     * builds a new ItemWrapper that carries this node and the kind.
     */
    public final boolean filterEvent(int kind) {
        if (focusGuard != null) {
            InputFilter guard = focusGuard;
            ItemWrapper event = new ItemWrapper(this, kind);
            return guard.accept(event);
        }
        return false;
    }

    public final void dispatchKey(int key, char ch, boolean shift, boolean ctrl, boolean alt) {
        if (keyListener != null) {
            new KeyEventInfo(this, key, ch, shift, ctrl, alt);
        }
    }

    public abstract int getContentWidth();

    public abstract int getContentHeight();

    public abstract void paintContent(int x, int y, int w, int h, Graphics g);

    public abstract Object getContent();

    public abstract void setContent(Object content);

    public abstract void setText(String text);

    public abstract String getLabel();

    public abstract int handleKey(int keyCode, int gameAction);

    /**
     * Kind 20 can veto; the disabled flag is set even when no -disabled style exists, and in that
     * case the current style stays.
     */
    public void setDisabled() {
        boolean reject = filterEvent(20);
        if (!reject) {
            this.disabled = true;
            String styleID = styleName + "-disabled";
            if (!ThemeManager.getStyle(styleID).name.equals("default-style")) {
                setStyle(styleID);
            }
        }
    }

    /**
     * Kind 21 can veto; this always returns to the base style and drops any focused variant.
     */
    public void setEnabled() {
        boolean reject = filterEvent(21);
        if (!reject) {
            this.disabled = false;
            setStyle(styleName);
        }
    }

    /**
     * Only paint honours this flag; paintInBounds still draws the background.
     */
    public final void disableBackground() {
        this.skipBackground = true;
    }
}
