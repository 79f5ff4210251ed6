package unnamed;

/**
 * One tar entry, parsed from its 512-byte ustar header block.
 */
public final class ArchiveEntry {
    private final TarHeader header;

    /**
     * Name (with the ustar prefix), mode, user id, size, type, link name and user name are read
     * from their standard offsets.
     */
    public ArchiveEntry(byte[] block) throws TarException {
        header = new TarHeader();
        header.name = TarHeader.readFullName(block);
        header.mode = (int) TarHeader.parseOctal(block, 100, 8);
        header.userId = (int) TarHeader.parseOctal(block, 108, 8);
        header.size = TarHeader.parseOctal(block, 124, 12);
        header.typeFlag = block[156];
        header.linkName = TarHeader.readString(block, 157, 100);
        header.userName = TarHeader.readString(block, 265, 32);
    }

    public final String getName() {
        return header.name.toString();
    }

    public final long getSize() {
        return header.size;
    }
}
