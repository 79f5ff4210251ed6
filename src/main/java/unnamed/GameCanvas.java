package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
    private int gameAction;

    /**
     * Overwritten by setOrientation in the constructor.
     */
    private int orientation = 20;

    public int screenWidth = 0;

    public int screenHeight = 0;

    private long lastKeyTime;

    private final MainScreenManager owner;

    private int softKeyLeft;

    private int softKeyRight;

    private int repeatCount;

    public int lastKeyCode = 0;

    public int lastGameAction = 0;

    /**
     * Constructor.
     * 
     * @param owner
     */
    public GameCanvas(MainScreenManager owner) {
        // Set default display orientation
        this.setOrientation(20, 20);

        // Configure entire screen
        super.setFullScreenMode(true);

        // Configure proper screen size
        screenWidth = Settings.getRealWidth();
        // -1 means no configured size, so the real canvas size is used.
        if (screenWidth == -1) {
            screenWidth = super.getWidth();
        }
        screenHeight = Settings.getRealHeight();
        if (screenHeight == -1) {
            screenHeight = super.getHeight();
        }
        
        // Register the application
        this.owner = owner;
    }

    /**
     * Returns the current canvas height.
     * 
     * @return Height of canvas
     */
    public final int getHeight() 
    {
        // Reports the configured size, which may differ from the real canvas.
        return this.screenHeight;
    }

    /**
     * Returns the current canvas width.
     * 
     * @return Width of canvas
     */
    public final int getWidth() 
    {
        return this.screenWidth;
    }

    /**
     * Invoked when the canvas is hidden.
     */
    public final void hideNotify() 
    {
        MainScreenManager.getInstance().refresh();
    }

    /**
     * Overridden from Canvas to save key presses.
     * 
     * @param keyCode
     */
    public final void keyPressed(int keyCode) 
    {
        // A new press resets the count that clearIdleKey checks.
        repeatCount = 0;
        this.handleKey(keyCode);
    }

    /**
     * Overridden from Canvas to save key presses.
     * 
     * @param keyCode
     */
    public final void keyReleased(int keyCode) 
    {
        repeatCount = 0;
    }

    /**
     * Overridden from Canvas to save key presses.
     * 
     * @param keyCode
     */
    public final void keyRepeated(int keyCode) 
    {
        repeatCount++;

        // The repeat count still grows, but repeats are acted on only while a MapScreen is the
        // last layout.
        if (owner.mainMenu == null || owner.mainMenu.getLastLayout() == null)
            return;

        if (owner.mainMenu.getLastLayout() instanceof MapScreen) {
            this.handleKey(keyCode);
        }
    }

    /**
     * Records the key code and game action of a key press.
     * 
     * @param keyCode
     */
    private synchronized void handleKey(int keyCode) 
    {
        long tempKeyTime = System.currentTimeMillis();
        // Keys arriving within 80 ms of the last accepted key are dropped entirely.
        if (tempKeyTime - lastKeyTime > 80L) {
            lastKeyTime = System.currentTimeMillis();
            
            // Get the game action and ensure it is valid
            if (keyCode == softKeyLeft || keyCode == softKeyRight) {
                // Soft keys record game action 0 so they are never taken as game actions.
                gameAction = 0;
            }
            else {
                // Get the game action
                gameAction = super.getGameAction(keyCode);

                // For that brand, key -23 with no mapped game action counts as FIRE.
                if (Settings.getBrand().equalsIgnoreCase("motorola_car") && gameAction == 0
                        && keyCode == -23) {
                    gameAction = Canvas.FIRE;
                }
            }

            lastGameAction = gameAction;
            lastKeyCode = keyCode;
        }

    }

    /**
     * Overridden from Canvas to paint current display.
     * 
     * @param g
     */
    public final void paint(Graphics g) 
    {
        owner.paint(g);
    }

    /**
     * Sets the orientation of a screen and maps the soft keys for it.
     * 
     * @param landscape
     *            Orientation when in landscape
     * @param portrait
     *            Orientation when in portrait
     */
    private void setOrientation(int landscape, int portrait) 
    {
        Settings.getBrand();

        this.orientation = landscape;

        // Only the landscape argument chooses the mapping. With 20, right takes the secondary
        // offset and left the primary.
        int SKPrimary = LayoutConfig.getInstance().secondaryOffset;
        int SKSecondary = LayoutConfig.getInstance().primaryOffset;
        if (landscape == 20) {
            this.softKeyRight = SKPrimary;
            this.softKeyLeft = SKSecondary;
        }
        else {
            this.softKeyRight = SKSecondary;
            this.softKeyLeft = SKPrimary;
        }
    }

    /**
     * Overridden from Canvas to repaint the canvas when it is shown.
     */
    public final void showNotify() 
    {
        // Refresh the display
        super.repaint();

        // Refresh the map screen
        MainScreenManager.getInstance().refresh();
        
        // Make sure to clear old routes
        if (MainScreenManager.getInstance().settings.mapView != null) MainScreenManager.getInstance().settings.mapView.clearCache();
    }

    /**
     * Overridden from Canvas to resize screen.
     * 
     * @param width
     * @param height
     */
    public final void sizeChanged(int width, int height) 
    {
        // Sizes from settings take priority over the new canvas size. The owner is still given the
        // raw canvas size.
        if (screenWidth != width || screenHeight != height) {
            // Configure proper screen size
            int realWidth = Settings.getRealWidth();
            if (realWidth == -1) {
                screenWidth = width;
            }
            else {
                screenWidth = realWidth;
            }
            
            int realHeight = Settings.getRealHeight();
            if (realHeight == -1) {
                screenHeight = height;
            }
            else {
                screenHeight = realHeight;
            }

            // Re-render the display
            owner.setSize(width, height);
            super.repaint();
        }
    }

    /**
     * Sometimes we get a rogue key even though there's been no actual key
     * pressed. This < 5 check seems to eliminate this.
     * 
     */
    public final void clearIdleKey() 
    {
        // A key held for 5 or more repeats keeps its last values.
        if (repeatCount < 5) {
            lastGameAction = -1001;
            lastKeyCode = -1001;
        }
    }
    
    /**
     * Clear the last key and game action.
     */
    public final void clearKey()
    {
        // -1001 marks no pending key for both values.
        lastGameAction = -1001;
        lastKeyCode = -1001;
    }
}
