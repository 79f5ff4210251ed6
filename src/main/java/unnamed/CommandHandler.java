/*
 * Contract for objects that run a screen command and report a title.
 */
package unnamed;

public interface CommandHandler extends ByteHolder2 {

    void handleCommand(ScreenManager screen, int command, int argument, String label, String text);

    String getTitle();
}
