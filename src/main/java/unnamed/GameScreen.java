package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * This is the root container of the application's UI.
 */
public final class GameScreen extends LayoutContainer {
    
    /** Left key value, by default mapped to -6. */
    public static int keyLeft = -6;
    
    /** Right key value, by default mapped to -7. */
    public static int keyRight = -7;
    
    /** Menu key value, by default mapped to -5. */
    public static int keyMenu = -5;
    
    /** If true, the left key is not bound to the left button. */
    public boolean leftKeyHidden;

    /** If true, the right key is not bound to the right button. */
    public boolean rightKeyHidden;

    /** If true, the menu key is not bound to the menu button. */
    public boolean menuKeyHidden;

    /** Full-screen container for application UI. */
    public final LayoutContainer body;

    /** Title bar. */
    public LayoutContainer titleBar;
    
    /** Menu bar. */
    public LayoutContainer menuBar;
    
    /** If true, the menu is visible, otherwise the menu is not visible. */
    public boolean menuVisible;
    
    private DebugConsole debugConsole;
    
    private UIComponent leftButton;
    
    private UIComponent menuButton;
    
    private UIComponent rightButton;
    
    private static DropDownItem activeMenu;
    
    private boolean menuStacked;
    
    public boolean debugVisible;
    
    public boolean layoutDirty;
    
    private long paintStartTime2;
    
    private int lastPaintDuration;
    
    private int arrowFlags;
    
    private Vector screenStack = new Vector();

    /** Default constructor. */
    public GameScreen(String selector, String formatStr, int width, int height) {
        // Key codes are read from LayoutConfig here, replacing the static defaults for every
        // instance.
        super(-90, selector, formatStr, false, false);
        
        // Create the key mapping
        createKeyMap();

        // Set position and size
        posX = 0;
        posY = 0;
        this.width = width;
        this.height = height;

        // Create the body
        body = new LayoutContainer(-60, "body", "body", true, true);
        // The parent is set now, but the body only becomes a child when reset() adds it back.
        body.setParent(this);

        // Create the debug console
        String debugMode = Settings.getDebugMode();
        // The console exists only when the debug mode is not "none". Every later use checks
        // debugConsole for null.
        if (!debugMode.equalsIgnoreCase("none")) {
            debugConsole = new DebugConsole(-1, "debug-console", "defined-when-created", true);
            debugConsole.posX = this.posX;
            debugConsole.posY = this.posY;
            debugConsole.width = this.width;
            debugConsole.height = this.height;
            debugVisible = false;
            // Log output is sent to the console from here on, even while it is hidden.
            Logger.setListener(debugConsole);
        }

        // Setup the theme manager.
        ThemeManager.setCurrentScreen(this);
        
        // Reset the content of the screen
        reset();
    }

    /**
     * Create the mapping of soft buttons and menu keycodes.
     */
    public static void createKeyMap() 
    {
        // The offsets must be configured before they are read.
        LayoutConfig.getInstance().configureOffsets();
        keyLeft = LayoutConfig.getInstance().primaryOffset;
        keyRight = LayoutConfig.getInstance().secondaryOffset;
        keyMenu = LayoutConfig.getInstance().tertiaryOffset;
    }

    /**
     * Adds a child to the root canvas or body.
     * 
     * @param child Child to be added
     * @param add2Body If true, the child is added to the body
     */
    public final void addComponent(UIComponent child, boolean add2Body)
    {
        if (add2Body) {
            body.addChild(child);
        }
        else {
            super.addChild(child);
        }
    }         
    
    /**
     * Adds a child to the body element.
     *
     * @param child Child to be added
     */
    public final void addChild(UIComponent child)
    {
        // Public adds are routed into the body. Code that places the bars or the body itself calls
        // super.addChild.
        addComponent(child, true);
    }
    
    /**
     * Adds a child to the body element.
     *
     * The child is aligned at the given x, y offset
     * according to the <code>alignment</code> value.
     *
     * @param child The child to add
     * @param x The x offset from root
     * @param y The y offset from root
     * @param alignment The alignment of the child
     */
    public final void addChildAt(UIComponent child, int x, int y, byte alignment)
    {
        // Delegate to the body's method
        body.addChildAt(child, x, y, alignment);
    }
    
    /**
     * Removes a child from the body element.
     *
     * @param child The child to remove
     */
    public final UIComponent removeChild(UIComponent child)
    {
        // Removal goes by tag, so any child carrying the same tag is the one removed.
        return this.removeChildById(child.tag);
    }
    
    /**
     * Attempts to remove a child in the root by its id.
     * 
     * <p>If the child is not found in the body
     * it is searched for in this container.</p>
     * 
     * <p>If the removed child is the menu on top of the stack,
     * that menu is popped.</p>
     *
     * @param id The child's id
     */
    public final UIComponent removeChildById(int id)
    {
        // The body is searched first, then this container. The menu stack is only checked for
        // children found in the body.
        UIComponent child = body.removeChildById(id);
        
        if (child == null)
            return super.removeChildById(id);
        else if (child != null && screenStack != null && screenStack.size() > 0) {
            // Each stack entry is {container or null, previously focused child, menu}. Index 2 is
            // the menu.
            if (child.equals(((UIComponent[]) screenStack.lastElement())[2])) {
                this.popMenuInternal();
                this.invalidateLayout();
            }
        }
        
        return child;
    }
    
    /**
     * Create the title bar object.
     */
    private void createTitleBar(boolean twoLine)
    {
        // Create the title
        titleBar = new LayoutContainer(-80, "titlebar", "title", false, false);
        if (twoLine) {
            // A nonzero defaultLength marks a two-line title. layout() reserves body space only
            // when it is 0.
            titleBar.defaultLength = 1;
        }
        super.addChild(titleBar);
    }
    
    /**
     * Create the menu bar object.
     */
    private void createMenuBar() 
    {
        // Create the menu
        menuBar = new LayoutContainer(-70, this.skipBackground ? "menubar_bk" : "menubar", "menubar", false, false);
        menuBar.defaultLength = 2;
        super.addChild(menuBar);
    }
    
    /**
     * Returns the duration of the last paint of the root screen.
     * 
     * @return Paint duration in milliseconds
     */
    public final long getLastPaintDuration() 
    {
        // Returns the duration in milliseconds measured by the last paint(). It is 0 before the
        // first paint.
        return lastPaintDuration;
    }
    
    /**
     * Paints the screen, the menu bar arrows and the debug console.
     */
    public final void paint(Graphics g)
    {
        // Start the paint timer
        paintStartTime2 = System.currentTimeMillis();
        
        // Perform a layout as needed on all items
        if (isLayoutPending()) {
            layout(width, width, height, height);
        }
        
        // Paint the background
        if (!skipBackground) {
            // The screen is filled white unless the background is skipped.
            g.setColor(0xFFFFFF);
            g.fillRect(posX, posY, width, height);
        }
        
        // Paint the container
        super.paint(g);
        
        if (menuBar != null && menuVisible) {
            // Arrow flags are cleared only when the menu bar is painted visible. Callers must set
            // them again before every such paint.
            if ((arrowFlags & 0x01) != 0) {
                // Paint the up arrow
                g.setColor(style.getMargin((byte) 18));
                // The arrow is 7 pixels wide and centred. For a bar 100 wide and 30 high, the up
                // arrow starts at x offset 46, y offset 10, and the down arrow at y offset 16.
                int arrowX = menuBar.posX + (menuBar.width - 7) / 2;
                int arrowY = menuBar.posY + (menuBar.height - 2) / 2 - 4;
                LineDrawer.drawRulerScale(g, arrowX, arrowY, 7, 4, 3);
            }
            if ((arrowFlags & 0x02) != 0) {
                // Paint the down arrow
                g.setColor(style.getMargin((byte) 18));
                int arrowX = menuBar.posX + (menuBar.width - 7) / 2;
                int arrowY = menuBar.posY + (menuBar.height + 2) / 2;
                LineDrawer.drawRulerScale(g, arrowX, arrowY, 7, 4, 4);
            }
            
            arrowFlags = 0x00;
        }
        
        // Compute the paint duration
        lastPaintDuration = (int) (System.currentTimeMillis() - paintStartTime2);
        
        // Paint the debug console
        if (debugVisible && debugConsole != null) {
            // The console is painted last so it covers the screen.
            debugConsole.paint(g);
        }
    }
    
    /**
     * Binds a key to a button or widget that return an action.
     * 
     * @param key Key value to bind to
     * @param child Child widget used as action function by the key
     */
    public final boolean bindKey(int key, UIComponent child)
    {
        return body.bindKey(key, child);
    }
    
    /**
     * Unbinds a previous keyCode to action binding.
     *
     * @param key Key to unbind
     */
    public final void unbindKey(int key)
    {
        body.unbindKey(key);
    }
    
    /**
     * Returns the action associated with a key event.
     * 
     * @return The TouchEvent holding the action
     */
    public final TouchEvent handleKeyEvent(int keyCode, int gameAction)
    {
        // The other event fields are 0.
        int action = this.handleKey(keyCode, gameAction);
        
        TouchEvent touchEvent = new TouchEvent(action, 0, 0);

        return touchEvent;
    }
    
    /**
     * Handles a key event and returns the resulting action.
     * 
     * @param keyCode
     *          Key code
     * @param gameAction
     *          Game action
     * 
     * @return The resulting action
     */
    public final int handleKey(int keyCode, int gameAction)
    {
        // If the key is one of the debug console's scroll keys, forward it to the debug console
        if (this.debugVisible && (debugConsole != null) && debugConsole.isNavigationKey(keyCode, gameAction)) {
            // A visible debug console takes its scroll keys (2 and 8) before any binding.
            return this.debugConsole.handleKey(keyCode, gameAction);
        }

        // Check if this is a key status
        int action = -1;
        UIComponent keyWidget = null;
        
        if (body.keyBindings != null) {
            // Bindings are keyed by Integer key code.
            keyWidget = (UIComponent) body.keyBindings.get(new Integer(keyCode));
        }
        
        // Menu bar bindings are ignored while a menu is stacked, so soft keys reach the stacked
        // menu.
        if (keyWidget == null && !menuStacked) {
            if (menuBar != null && menuBar.keyBindings != null) {
                keyWidget = (UIComponent) menuBar.keyBindings.get(new Integer(keyCode));
            }
        }
        
        // ---------------------------------------------
        if (menuStacked || keyWidget == null) {
            if (screenStack != null && screenStack.size() > 0) {
                // The top menu of the stack takes events before the body.
                action = ((UIComponent[]) screenStack.lastElement())[2].handleKey(keyCode, gameAction);
            }
            else {
                action = body.handleKey(keyCode, gameAction);
                
                // -1000 asks for a menu to be opened. The focused child is then treated as the
                // menu, so it must be a SoftKeyLabels.
                if (action == -1000) {
                    keyWidget = body.getFocusedChild();
                }
            }
        }
        else if (keyWidget instanceof Animatable) {
            action = ((Animatable) keyWidget).exitFocus();
        }
        
        // ---------------------------------------------
        if (action == -1000) {
            if (keyWidget != null) {
                // The key widget is cast to SoftKeyLabels. Anything bound to a key that yields
                // -1000 must implement it.
                pushMenuInternal((SoftKeyLabels) keyWidget);
            }
            else if (screenStack != null && screenStack.size() > 0) {
                pushMenuInternal((SoftKeyLabels) ((UIComponent[]) screenStack.lastElement())[2]);
            }
        }
        else if (menuStacked) {
            // While a menu is stacked, -1001 or a positive action closes it. Any other value of 0
            // or below is reported as 0.
            if (action != -1001 && action <= 0) {
                action = 0;
            }
            else {
                popMenuInternal();
            }
        }
        
        // ---------------------------------------------
        return action;
    }

    /**
     * Returns the parent container for this component which is the root container.
     * 
     * @return This root container
     */
    public final GameScreen getRootContainer() {
        return this;
    }
    
    /**
     * Returns a reference to the title bar of this application.
     *
     * @return Reference to the title bar
     */
    public final LayoutContainer getTitleBar(boolean twoLine) {
        // The bar is created on first request. Switching between one and two lines afterwards
        // triggers a new layout.
        if (titleBar == null) {
            this.createTitleBar(twoLine);
        }
        else if ((twoLine && titleBar.defaultLength == 0) || (!twoLine && titleBar.defaultLength != 0)) {
            titleBar.defaultLength = twoLine ? 1 : 0;
            this.invalidateLayout();
        }
        
        return titleBar;
    }
    
    /**
     * Adds a soft key reference using a unique key.
     * 
     * @param key
     *          Soft key slot: -71 select, -72 menu, -73 close
     * @param button
     *          Reference to button to add for this soft key
     * 
     * @return
     *          True if button was added
     */
    public final boolean applySoftKey(int key, UIComponent button) {
        // The menu bar is created on first use, so any soft key call may create it.
        if (menuBar == null) {
            this.createMenuBar();
        }
        
        switch (key) {
        case -73:
            // Only buttons with a positive tag are remembered for restoring after a menu pops.
            // Others are added and bound but forgotten.
            if (button.tag > 0) {
                if (rightButton != null && button != rightButton) {
                    // A replaced button is taken off the bar. Replacing it with a DropDownItem
                    // also marks the layout dirty.
                    menuBar.removeChild(rightButton);
                    if (button instanceof DropDownItem) {
                        layoutDirty = true;
                    }
                }
                
                rightButton = button;
            }
            
            menuBar.addChild(button);
            
            if (!rightKeyHidden) {
                menuBar.bindKey(keyRight, button);
            }
            break;
        case -72:
            if (button.tag > 0) {
                this.menuButton = button;
            }
            
            TextStyle menubarStyle = ThemeManager.getStyle("menubar");
            TextStyle menuStyle = ThemeManager.getStyle("menu");
            
            // The bar height is the line height, the bar insets, four menu style values and twice
            // the border. Line 16, insets 2+2, values 3 each and border 1 give 34. On a 320-high
            // screen a 20-high button lands at y = 320 - 7 - 20 = 293, centred in the bottom 34
            // pixels.
            int menubarHeight = menubarStyle.getLineHeight() + menuBar.getTopInset() + menuBar.getBottomInset() + menuStyle.getMargin((byte) 9) + menuStyle.getMargin((byte) 5) + menuStyle.getMargin((byte) 11) + menuStyle.getMargin((byte) 7);
            if (menuStyle.getBorder() != null) {
                menubarHeight += menuStyle.getBorder().rank * 2;
            }
            
            menuBar.addChildAt(button, (this.width - button.computeWidth()) / 2, this.height - (menubarHeight - button.computeHeight()) / 2 - button.computeHeight(), (byte) 3);
            
            if (!menuKeyHidden) {
                menuBar.bindKey(keyMenu, button);
            }
            break;
        case -71:
            if (button.tag > 0) {
                if (leftButton != null && button != leftButton) {
                    menuBar.removeChild(leftButton);
                    if (button instanceof DropDownItem) {
                        layoutDirty = true;
                    }
                }
                
                leftButton = button;
            }
            
            menuBar.addChild(button);
            if (!leftKeyHidden) {
                menuBar.bindKey(keyLeft, button);
            }
            break;
        default:
            return false;
        }
        
        return true;
    }
    
    /**
     * Resets an application by removing all content.
     */
    public final void reset() 
    {
        // Clear the body
        body.removeAllChildren();
        // Reset always restores the body to 4 columns.
        body.columns = 4;
        
        // Dereference all other values
        titleBar = null;
        menuBar = null;
        leftButton = null;
        menuButton = null;
        rightButton = null;
        menuStacked = false;
        // The stack is created lazily by the next push. Every reader checks it for null.
        screenStack = null;
        
        menuVisible = true;
        skipBackground = false;

        // Resize the object
        this.resize(width, height);
                
        // Re-initialize
        super.initialize();
        
        // Add back the body
        super.addChild(body);

        // Invalidate the layout
        invalidateLayout();
        // Set after invalidateLayout so the next layout pass sees the flag.
        layoutDirty = true;
    }
    
    /**
     * Pushes a menu on top of the stack of menus.
     * 
     * @param menu
     *          Menu screen to display
     */
    private void pushMenuInternal(SoftKeyLabels menu) 
    {
        // Check if we can do a menu push
        if (menuStacked) {
            // Only one menu can be stacked at a time. Further pushes are ignored until a pop.
            return;
        }
        
        // Check if the list needs to be initialized
        if (screenStack == null) {
            screenStack = new Vector();
        }
        
        // Check if the menu exists and needs to focus on the current child
        if (body != null && body.containsChild((UIComponent) menu)) {
            // The body and its focused child are recorded so popping can restore focus.
            screenStack.addElement(new UIComponent[] { body, body.getFocusedChild(), (UIComponent) menu });
            body.focusChild((UIComponent) menu);
        }
        else {
            screenStack.addElement(new UIComponent[] { null, null, (UIComponent) menu });
        }
        
        // Flag menu stacking
        menuStacked = true;
        
        // Hide the current soft buttons
        if (leftButton != null) {
            leftButton.hide();
        }
        
        // The menu button stays visible when it is the menu being shown.
        if (menuButton != null && menu != menuButton) {
            menuButton.hide();
        }
        
        if (rightButton != null) {
            rightButton.hide();
        }
        
        // A menu bar is created only if the menu has a label to show on it.
        if (menuBar == null && (menu.getSelectLabel() != null || menu.getCloseLabel() != null)) {
            this.createMenuBar();
        }
        
        if (menuBar != null) {
            if (menu.getSelectLabel() != null) {
                ImageButton selectLabel = new ImageButton("button-primary", -71, "menu", menu.getSelectLabel());
                this.applySoftKey(-71, selectLabel);
            }
            
            if (menu.getCloseLabel() != null) {
                ImageButton closeLabel = new ImageButton("button-secondary", -73, "menu", menu.getCloseLabel());
                this.applySoftKey(-73, closeLabel);
            }
        }
    }
    
    /**
     * Pops a menu off the top of the stack.
     */
    private void popMenuInternal() 
    {
        // Hide the menu
        menuStacked = false;
        body.childFocused = false;

        if (leftButton != null) {
            leftButton.show();
        }
        if (menuButton != null) {
            menuButton.show();
        }
        if (rightButton != null) {
            rightButton.show();
        }
        
        if (menuBar != null) {
            // The temporary menu labels are removed before the saved buttons are applied again.
            menuBar.removeChildById(-71);
            menuBar.removeChildById(-73);
            
            if (leftButton != null) {
                applySoftKey(-71, leftButton);
            }
            if (menuButton != null) {
                applySoftKey(-72, menuButton);
            }
            if (rightButton != null) {
                applySoftKey(-73, rightButton);
            }
        }
        
        // Remove the entry
        if (screenStack != null && screenStack.size() > 0) {
            // Get the screen information
            UIComponent[] scr = (UIComponent[]) screenStack.lastElement();
            // The top entry is removed even if no menu was flagged as stacked, such as one added
            // by layoutRow.
            screenStack.removeElementAt(screenStack.size() - 1);

            // If the screen needs to regain focus on body content, then focus back on it
            if (scr[0] != null) {
                if (scr[1] != null) {
                    // Focus returns by tag. Without a saved focus, a menu still inside the body
                    // only gets its normal style back.
                    body.focusById(scr[1].tag);
                }
                else {
                    if (body.containsChild(scr[2])) {
                        scr[2].applyNormalStyle();
                    }
                }
            }
        }
    }
    
    /**
     * Pushes a soft menu onto the stack of active menus.
     */
    public final void layoutRow(SoftKeyLabels locator)
    {
        // This records the menu on the stack but does not set menuStacked or swap the soft keys.
        if (locator == null) {
            // No need to push anything
            return;
        }
        
        // Check if the list needs to be initialized
        if (screenStack == null) {
            screenStack = new Vector();
        }
        
        if (body != null && body.containsChild((UIComponent) locator)) {
            screenStack.addElement(new UIComponent[] { body, body.getFocusedChild(), (UIComponent) locator });
            body.focusChild((UIComponent) locator);
        }
        else {
            screenStack.addElement(new UIComponent[] { null, null, (UIComponent) locator });
        }
    }
    
    /**
     * Returns the menu on top of the stack, or null if there is none.
     */
    public final SoftKeyLabels updateScrollBar()
    {
        if (screenStack == null || screenStack.size() == 0) {
            return null;
        }
        
        UIComponent[] component = (UIComponent[]) screenStack.lastElement();
        
        // Entry index 2 is always the menu.
        return (SoftKeyLabels) component[2];
    }
    
    /**
     * Marks the layout of the root canvas as dirty.
     */
    public final void markLayoutDirty() 
    {
        layoutDirty = true;
    }
    
    /**
     * Lays out the title bar, the menu bar and the body.
     * 
     * @param x
     *          Unused start position
     * @param outerWidth
     *          Total width available
     * @param width
     *          Width passed on to the title and menu bars
     * @param height
     *          Total height available
     */
    public final void layout(int x, int outerWidth, int width, int height) 
    {
        int leftInset = getLeftInset();
        int rightInset = getRightInset();
        int topInset = getTopInset();
        int bottomInset = getBottomInset();
        
        int paintableWidth = outerWidth - (leftInset + rightInset);
        int paintableHeight = height - (topInset + bottomInset);

        // Program the title bar
        int titleHeight = 0;
        if (titleBar != null) {
            titleBar.posX = leftInset;
            titleBar.posY = topInset;
            titleBar.width = paintableWidth;
            
            if (titleBar.activeStyle.getFlag((byte) 2) == 1) {
                // A percentage title takes that share of the paintable height. For example, 280 *
                // 10 / 100 = 28.
                titleBar.height = (paintableHeight * titleBar.activeStyle.getMargin((byte) 3)) / 100;
                titleBar.layout(titleBar.width, titleBar.width, titleBar.height, titleBar.height);
            }
            else {
                titleBar.layout(titleBar.width, titleBar.width, width, paintableHeight);
            }
            
            // A two-line title reserves no body space.
            if (titleBar.defaultLength == 0) {
                titleHeight = titleBar.height;
            }
        }

        // Program the menu bar
        int menuBarHeight = 0;
        if (menuBar != null) {
            menuBar.posX = leftInset;
            menuBar.width = paintableWidth;
            menuBar.layout(menuBar.width, menuBar.width, width, paintableHeight);
            // The bar is moved so its bottom sits at height minus the bottom inset. Height 320,
            // inset 0, posY 0 and bar height 30 move it by 290.
            menuBar.translateY(this.height - bottomInset - (menuBar.posY + menuBar.height));
            menuBarHeight = menuBar.height;
        }
        
        // Program the body
        body.posX = leftInset;
        body.posY = topInset + titleHeight;
        body.width = paintableWidth;
        // The body takes what remains. For example, 280 - 28 - 30 = 222.
        body.height = paintableHeight - titleHeight - menuBarHeight;
        body.layout(body.width, body.width, body.height, body.height);
        
        // Lay out the menu bar again with the body height
        if (menuBar != null) {
            // The menu bar is laid out a second time once the body height is known.
            menuBar.layout(menuBar.width, menuBar.width, body.height, body.height);
        }
        
        hasLayout = true;
        needsLayout = false;
        layoutDirty = false;
        
        if (activeMenu != null) {
            // activeMenu is static and locked after every layout. setActiveMenu unlocks it.
            activeMenu.locked = true;
        }
        
        MainScreenManager.getInstance().pauseScreen();
    }
    
    /**
     * Pushes a menu on top of the stack of menus.
     *
     * @param menu
     *          Menu screen to display
     */
    public final void pushMenu(SoftKeyLabels menu) 
    {
        this.pushMenuInternal(menu);
    }
    
    /**
     * Pops a menu off the top of the stack.
     */
    public final void popMenu() 
    {
        this.popMenuInternal();
    }

    /*
     * Sets the current active menu.
     */
    public final void setActiveMenu(DropDownItem menu)
    {
        activeMenu = menu;

        if (activeMenu != null) {
            // The active menu always occupies the select (-71) slot.
            applySoftKey(-71, menu);
            activeMenu.locked = false;
        }
    }
    
    /**
     * Shows the active menu again and puts it on the select soft key.
     *
     * @return False if there was no active menu
     */
    public final boolean dismissActiveMenu() 
    {
        if (activeMenu != null) {
            activeMenu.show();
            return applySoftKey(-71, activeMenu);
        }
        return false;
    }
    
    /**
     * Goes through the menu bar of the root container to find item(s)
     * with specific id.
     *
     * @param id0
     *          Id of the items to find
     *
     * @return Array of {@link UIComponent} if item was found, null otherwise
     */
    public final UIComponent[] indexOfId(int id0) {
        UIComponent child = null;
        Vector items = new Vector();
        UIComponent[] found = null;
        
        // Requires an existing menu bar, meaning a soft key was applied since the last reset.
        for (int i = 0; i < menuBar.getChildCount(); i++) {
            child = menuBar.getChildAt(i);
            
            if (child != null) {
                // Check if the component matches the ID type
                if (child.tag == id0) {
                    items.addElement(child);
                }
                
                // Check the items of a drop down
                if (child instanceof DropDownItem) {
                    // Matching items inside drop-downs are included as well.
                    UIComponent[] subItems = ((DropDownItem)child).getItemsOfType(id0);
                    
                    if (subItems != null) {
                        for (int j = 0; j < subItems.length; j++) {
                            items.addElement(subItems[j]);
                        }
                    }
                }
            }
        }
        
        // Returns null rather than an empty array.
        if (items.size() == 0) {
            return null;
        }
        
        found = new UIComponent[items.size()];
        
        try {
            // The array is sized to the vector, so the copy cannot overflow.
            items.copyInto(found);
        }
        catch (Exception e) {
            // Should not happen
        }
        
        return found;
    }
    
    /**
     * Call to enable display of the up arrow on the menu.
     */
    public final void showUpArrow()
    {
        // Bit 0x01 is the up arrow and 0x02 the down arrow. Both are cleared after the next menu
        // bar paint.
        arrowFlags |= 0x01;
    }
    
    /**
     * Call to enable display of the down arrow on the menu.
     */
    public final void showDownArrow()
    {
        arrowFlags |= 0x02;
    }
}
