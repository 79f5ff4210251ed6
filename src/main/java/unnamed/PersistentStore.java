/*
 * Maps string keys to ByteHolder2 values and serializes the whole map to one byte array and back.
 * getBytes2 writes a version byte followed by one record per entry: key, value class name, then
 * the value's own bytes, each as a 4-byte big-endian length and its bytes. setBytes reads records
 * until the data ends, creating each value by class name and calling its setBytes. Record order
 * follows Hashtable key enumeration.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class PersistentStore implements ByteHolder2
{
    public byte version = 1;
    private Hashtable entries = null;

    public PersistentStore()
    {
        entries = new Hashtable();
    }

    public final ByteHolder2 put(String key, ByteHolder2 value)
    {
        // Returns the value previously stored under the key, or null if there was none.
        return (ByteHolder2) entries.put(key, value);
    }

    public final ByteHolder2 get(String key)
    {
        return (ByteHolder2) entries.get(key);
    }

    public final boolean containsKey(String key)
    {
        return entries.containsKey(key);
    }

    public final int size()
    {
        return entries.size();
    }

    public final byte[] getBytes2()
    {
        int size = 0;
        int b2 = 0;
        int offset = 0;

        Enumeration I = entries.keys();
        byte[][] buf = new byte[entries.size()][];

        // One byte is reserved at the front for the version.
        size++;

        while (I.hasMoreElements()) {
            // b2 is the record slot in buf; writeEntry returns that record's full length.
            size += writeEntry((String) I.nextElement(), buf, b2);
            b2++;
        }

        byte[] result = new byte[size];
        result[0] = version;
        offset++;

        for (int i = 0; i < buf.length; i++) {
            System.arraycopy(buf[i], 0, result, offset, buf[i].length);
            offset += buf[i].length;
        }

        return result;
    }

    private int writeEntry(String key, byte[][] buffer, int offset)
    {
        byte[] keyBytes = key.getBytes();

        ByteHolder2 value;

        byte[] valueClass;
        byte[] valueBytes;

        if ((value = (ByteHolder2) entries.get(key)) != null) {
            valueClass = value.getClass().getName().getBytes();
            valueBytes = value.getBytes2();
        } else {
            valueClass = new byte[0];
            valueBytes = new byte[0];
        }

        // 12 covers the three 4-byte length prefixes. For example, a 2-byte key, a 10-byte class
        // name and 3 value bytes make a 27-byte record.
        buffer[offset] = new byte[12 + keyBytes.length + valueBytes.length + valueClass.length];
        int index = 0;
        index = writeBlock(buffer, offset, keyBytes, index);
        index = writeBlock(buffer, offset, valueClass, index);
        index = writeBlock(buffer, offset, valueBytes, index);
        return index;
    }

    private int writeBlock(byte[][] buffer, int offset, byte[] block, int index)
    {
        // Each block is a 4-byte length followed by that many bytes, so an empty block still takes
        // 4 bytes.
        writeInt(block.length, buffer[offset], index);
        index += 4;
        System.arraycopy(block, 0, buffer[offset], index, block.length);
        index += block.length;
        return index;
    }

    public final void setBytes(byte[] data)
    {
        int pos = 0;
        // The first byte replaces the version field, and entries read in are added to those
        // already held.
        version = data[pos++];

        while (pos < data.length) {
            // readEntry returns the position just past its record. A record cut short makes
            // readInt or arraycopy throw, and that exception is not caught here.
            pos = readEntry(data, pos);
        }
    }

    private int readEntry(byte[] data, int pos)
    {
        byte[] value = null;

        int len = readInt(data, pos);
        pos += 4;
        // Decodes with the platform default charset, the same one String.getBytes() uses in
        // writeEntry.
        String keyStr = new String(data, pos, len);
        pos += len;

        len = readInt(data, pos);
        pos += 4;
        String clazzStr = new String(data, pos, len);
        pos += len;

        len = readInt(data, pos);
        pos += 4;
        value = new byte[len];
        System.arraycopy(data, pos, value, 0, len);
        pos += len;

        ByteHolder2 persist = null;
        try {
            // The value class must be loadable by name and have a public no-argument constructor.
            // On any failure the error is logged and the entry is skipped, but pos has already
            // moved past the record, so later records are still read.
            persist = (ByteHolder2) Class.
                    forName(clazzStr).newInstance();
            persist.setBytes(value);
        } catch (Exception e) {
            Logger.errorWithException(this, "In readEntry(): couldn't instantiate an entry's value", e);
            persist = null;
        }

        if (persist != null) {
            entries.put(keyStr, persist);
        }
        return pos;
    }

    private static void writeInt(int v, byte[] buffer, int offset)
    {
        // Big-endian order, for example 300 is written as 00 00 01 2C.
        buffer[offset + 0] = (byte) ((v >> 24) & 0xff);
        buffer[offset + 1] = (byte) ((v >> 16) & 0xff);
        buffer[offset + 2] = (byte) ((v >> 8) & 0xff);
        buffer[offset + 3] = (byte) ((v) & 0xff);
    }

    private static int readInt(byte[] buf, int offset)
    {
        int i = 0;
        // Masking with 0xff undoes the sign extension of each byte before it is shifted into
        // place.
        i += ((((int) buf[offset])) & 0xff) << 24;
        i += ((((int) buf[offset + 1])) & 0xff) << 16;
        i += ((((int) buf[offset + 2])) & 0xff) << 8;
        i += ((((int) buf[offset + 3])) & 0xff);
        return i;
    }
}
