/*
 * Holds two public ints set by the constructor. Its CommandHandler methods do nothing, and
 * getBytes2 and getTitle return null.
 */
package unnamed;

public final class IntPair implements CommandHandler
{
    public int major = 0;
    public int minor = 0;

    public IntPair(int a, int b)
    {
        this.major = a;
        this.minor = b;
    }

    public final void setBytes(byte[] data)
    {
    }

    public final byte[] getBytes2()
    {
        return null;
    }

    public final String getTitle()
    {
        return null;
    }

    public final void handleCommand(ScreenManager screen, int command, int index, String name, String index2)
    {
    }
}
