package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet of this code line. The first startApp sets the application up in the order the
 * static initialisers need: the properties first, then the controller, the screen manager with
 * the opening screen (100), and the display. From then on the EventTimer ticks drive the
 * application.
 */
public final class MapMIDlet extends MIDlet {

    /**
     * True while the MIDlet is paused. MapController.isRunning() returns it, and RouteTracker
     * takes no GPS position while it is set.
     */
    public boolean active;

    private MapController controller;

    protected void startApp() {
        if (this.controller == null) {
            // Everything reads the JAD properties through AppProperties, many of them in static
            // initialisers, so the MIDlet must be set before any other class is touched.
            AppProperties.getInstance().midlet = this;
            this.controller = new MapController(this);
            MainScreenManager.initialize(this.controller, 100, this);
            DisplayManager.init(this, MainScreenManager.getCanvas());
            DisplayManager.show(MainScreenManager.getCanvas());
        }
        this.active = false;
    }

    protected void pauseApp() {
        this.active = true;
    }

    /**
     * Saves the map centre, regions, preferences and route options, releases the GPS and stops
     * the server client.
     */
    protected void destroyApp(boolean unconditional) {
        if (this.controller != null) {
            this.controller.saveState(true);
        }
    }

    /**
     * Ends the application from inside (the exit command, or after starting a download).
     */
    public final void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }
}
