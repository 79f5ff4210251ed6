/*
 * Keeps one shared Display and tracks the current and previous screens in static fields. init must
 * run first; until then show and getPrevious throw NotInitializedException.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class DisplayManager {
    private static Canvas canvas;
    private static Display display;
    private static Displayable previous;
    private static Displayable current;
    private static boolean initialized = false;

    public static void init(MIDlet applet, Canvas canvas) {
        DisplayManager.canvas = canvas;
        display = Display.getDisplay(applet);
        initialized = true;
    }

    /**
     * Always requests full-screen mode on the canvas given to init, whichever screen is shown.
     */
    public static void show(Displayable screen) throws NotInitializedException {
        show(screen, true);
    }

    private static void show(Displayable screen, boolean fullscreen) throws NotInitializedException {
        if (!initialized) {
            throw new NotInitializedException();
        } else {
            // The outgoing screen becomes previous, so getPrevious returns the screen shown before
            // the latest show call; after the first show it is null.
            previous = current;
            current = screen;
            display.setCurrent(current);
            canvas.setFullScreenMode(fullscreen);
        }
    }

    public static Displayable getPrevious() throws NotInitializedException {
        if (!initialized) {
            throw new NotInitializedException();
        } else {
            return previous;
        }
    }
}
