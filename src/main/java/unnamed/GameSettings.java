/*
 * Holds a set of preferences and reads and writes them as one '#'-separated text record. getBytes2
 * writes the format version and then every field in a fixed order, and setBytes reads them back in
 * that same order through RecordParser, so a field added to one must be added at the same place in
 * the other. The record ends with an optional GeoPoint and a counted list of RouteSection entries.
 * Loading rebuilds the entries through addEntry, which keeps a running segment total for
 * buildEntries, and then recomputes hasMatch and hasMismatch against address. Language and country
 * changes wait in pendingEncoding and pendingCountry until commitPending copies them into the
 * stored defaults, and label/value pairs live in pairsData as one '*'-separated string that is
 * parsed into TreeNode lists on demand.
 */
package unnamed;

public final class GameSettings implements ByteHolder2
{
    /**
     * Written as the first field of every record. When a stored record carries a different number,
     * setBytes returns without reading anything else, so all fields keep their current values.
     */
    private int formatVersion = 14;
    /**
     * A null here is written by getBytes2 as the text "null", because StringBuffer.append writes
     * that for a null String; alias and sessionKey behave the same way.
     */
    public String userName = null;
    public String alias = null;
    public int slot = -1;
    public String selectedId = "0";
    public String sessionKey = null;
    private String defaultLanguage;
    private String defaultCountry = "";
    public String tag = "";
    public String charset = "ascii";
    public String country;
    public int speedIndex = 0;
    /**
     * Both defaults come from Settings.getDefaultRotationQuality(); soundOn starts at 1 when that
     * value is above 0, and at 0 otherwise.
     */
    public int volume = Settings.getDefaultRotationQuality();
    public int score = 0;
    public int coins = 0;
    public int difficulty = 1;
    public int bonus = 0;
    public int flags = 2;
    public int soundOn = Settings.getDefaultRotationQuality() > 0 ? 1 : 0;
    /**
     * Private and set only through setHint, while secondaryPrefix is set only through setExtra. An
     * instance that was never loaded writes both as empty strings.
     */
    private String primaryPrefix = "";
    private String secondaryPrefix = "";
    public String note = "";
    public String address = "";
    public String footer = "";
    public String extraA = "";
    public String extraB = "";
    public String gpsUrl = "";
    /**
     * One RouteSection per stored entry, rebuilt on load from the counted list at the end of the
     * record.
     */
    public RouteSection[] entries;
    /**
     * Total number of segments across all entries, not the number of entries; it sizes the array
     * returned by buildEntries.
     */
    private int entryCount;
    /**
     * Recomputed by updateStatusFlags. hasMatch is set when some entry's routeType equals address,
     * and hasMismatch when some non-null entry's routeType differs, so both can be true at once.
     */
    public boolean hasMatch;
    public boolean hasMismatch;
    public String soundsUrl = "";
    public int difficultyIndex = 0;
    public int blockSize = 100;
    public String displayName = Settings.getNoneValue();
    public String pendingId = "-1";
    public String comment = "";
    public GeoPoint homePoint = null;
    public int retries = 0;
    public int timeoutSeconds = 30;
    /**
     * Map scale last seen per map type, in ten-thousandths: A raster, B aerial, C hybrid. -1 means
     * unset.
     */
    public double ratioA = -1.0D;
    public double ratioB = -1.0D;
    public double ratioC = -1.0D;
    public int rank = -1;
    /**
     * Pairs in the form label*value*label*value*, written by addPair and serializePairs and read
     * by splitPairs.
     */
    public String pairsData;
    private int revision = 0;
    public String linkId = "0";
    /**
     * Staged language and country. While non-null, these override defaultLanguage and
     * defaultCountry in getLanguage and getPendingCountry. getBytes2 never writes them.
     */
    public String pendingEncoding;
    public String pendingCountry;
    /**
     * Results per page of a search or route result list, as text. Not stored.
     */
    public String pageSize = "9";
    /**
     * Account device id, the prefix of the sound version request; empty selects the default
     * device id. Not stored, and nothing in this version sets it.
     */
    public String deviceId = "";

    /**
     * The theme only decides the starting country and defaultLanguage; a setBytes call whose
     * version matches overwrites both.
     */
    public GameSettings()
    {
        if(Settings.getTheme().equalsIgnoreCase("Orange"))
        {
            this.country = "Israel";
            this.defaultLanguage = "hebrew";
        }
        else
        {
            this.country = "England";
            this.defaultLanguage = "ascii";
        }

        this.pendingEncoding = null;
        this.pendingCountry = null;
    }

    /**
     * Reads the fields in exactly the order getBytes2 writes them. A record whose version differs
     * or can't be read is ignored. A TokenConversionException partway through is logged and stops
     * the load, leaving the fields read so far changed and the rest as they were.
     */
    public void setBytes(byte[] data)
    {
        try
        {
            RecordParser parser = new RecordParser(data);

            try
            {
                int version = parser.readInt();

                if(this.formatVersion != version)
                {
                    // A version mismatch returns silently, whereas an unreadable version is
                    // logged.
                    return;
                }
            }
            catch(Exception exception)
            {
                Logger.errorWithException(this, "you might have an oldRMS version", exception);
                return;
            }

            this.userName = parser.readString();
            this.alias = parser.readString();
            this.slot = parser.readInt();
            this.selectedId = parser.readString();
            this.sessionKey = parser.readString();
            this.defaultLanguage = parser.readString();
            this.defaultCountry = parser.readString();
            this.tag = parser.readString();
            this.charset = parser.readString();
            this.country = parser.readString();
            this.speedIndex = parser.readInt();
            this.volume = parser.readInt();
            this.score = parser.readInt();
            this.coins = parser.readInt();
            this.difficulty = parser.readInt();
            this.bonus = parser.readInt();
            this.flags = parser.readInt();
            this.soundOn = parser.readInt();
            // These five text fields pass through setters that store "0" for an empty string;
            // setHint fills primaryPrefix and setExtra fills secondaryPrefix.
            this.setHint(parser.readString());
            this.setExtra(parser.readString());
            this.setNote(parser.readString());
            this.setAddress(parser.readString());
            this.setFooter(parser.readString());
            this.extraA = parser.readString();
            this.extraB = parser.readString();
            this.gpsUrl = parser.readString();
            this.difficultyIndex = parser.readInt();
            this.blockSize = parser.readInt();
            // An empty or null display name in the record leaves the current one in place.
            this.setDisplayName(parser.readString());
            this.pendingId = parser.readString();
            this.comment = parser.readString();
            this.retries = parser.readInt();
            this.timeoutSeconds = parser.readInt();
            this.rank = parser.readInt();
            // The three scales are stored in B, C, A order, both here and in getBytes2, so the two
            // lists must change together.
            this.ratioB = parser.readDouble();
            this.ratioC = parser.readDouble();
            this.ratioA = parser.readDouble();
            this.revision = parser.readInt();
            this.linkId = parser.readString();
            this.pairsData = parser.readString();
            // A flag of 1 means the GeoPoint fields follow. 0 means there is no home point.
            int place = parser.readInt();

            if(place == 1)
            {
                // GeoPoint reads its own fields from the same parser, so its layout must match
                // what its getBytes2 writes.
                this.homePoint = new GeoPoint(parser);
            }

            // The array is created here at the stored length. addEntry only replaces the array
            // when the length differs, so it fills this same array, and its call at index 0 resets
            // the running segment total.
            int entryCount = parser.readInt();
            this.entries = new RouteSection[entryCount];
            int i = 0;

            while(true)
            {
                if(i >= entryCount)
                {
                    // The flags are recomputed only after every entry is in place, because they
                    // depend on all of the entries and on address, which was read earlier.
                    this.refreshFlags();
                    break;
                }

                this.addEntry(parser.readString(), entryCount, i);
                ++i;
            }
        }
        catch(TokenConversionException exception)
        {
            Logger.error(this, "got error while serializing the user setting");
        }
    }

    /**
     * Public route to updateStatusFlags; entries must already be set.
     */
    public void refreshFlags()
    {
        this.updateStatusFlags();
    }

    /**
     * Builds the record as text, with each field followed by '#', in the order setBytes reads it.
     * As a side effect, it recomputes hasMatch and hasMismatch whenever entries exist.
     */
    public byte[] getBytes2()
    {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(this.formatVersion).append("#");
        stringBuffer.append(this.userName).append("#");
        stringBuffer.append(this.alias).append("#");
        stringBuffer.append(this.slot).append("#");
        stringBuffer.append(this.selectedId).append("#");
        stringBuffer.append(this.sessionKey).append("#");
        stringBuffer.append(this.defaultLanguage).append("#");
        stringBuffer.append(this.defaultCountry).append("#");
        stringBuffer.append(this.tag).append("#");
        stringBuffer.append(this.charset).append("#");
        stringBuffer.append(this.country).append("#");
        stringBuffer.append(this.speedIndex).append("#");
        stringBuffer.append(this.volume).append("#");
        stringBuffer.append(this.score).append("#");
        stringBuffer.append(this.coins).append("#");
        stringBuffer.append(this.difficulty).append("#");
        stringBuffer.append(this.bonus).append("#");
        stringBuffer.append(this.flags).append("#");
        stringBuffer.append(this.soundOn).append("#");
        stringBuffer.append(this.primaryPrefix).append("#");
        stringBuffer.append(this.secondaryPrefix).append("#");
        stringBuffer.append(this.note).append("#");
        stringBuffer.append(this.address).append("#");
        stringBuffer.append(this.footer).append("#");
        stringBuffer.append(this.extraA).append("#");
        stringBuffer.append(this.extraB).append("#");
        stringBuffer.append(this.gpsUrl).append("#");
        stringBuffer.append(this.difficultyIndex).append("#");
        stringBuffer.append(this.blockSize).append("#");
        stringBuffer.append(this.displayName).append("#");
        stringBuffer.append(this.pendingId).append("#");
        stringBuffer.append(this.comment).append("#");
        stringBuffer.append(this.retries).append("#");
        stringBuffer.append(this.timeoutSeconds).append("#");
        stringBuffer.append(this.rank).append("#");
        stringBuffer.append(this.ratioB).append("#");
        stringBuffer.append(this.ratioC).append("#");
        stringBuffer.append(this.ratioA).append("#");
        stringBuffer.append(this.revision).append("#");
        stringBuffer.append(this.linkId).append("#");
        stringBuffer.append(this.pairsData).append("#");

        // A 0 or 1 marker tells setBytes whether GeoPoint data follows. With 1, the point's own
        // serialized text comes right after the marker, and no '#' is added here.
        if(this.homePoint == null)
        {
            stringBuffer.append(0).append("#");
        }
        else
        {
            stringBuffer.append(1).append("#").append(TextUtils.fromBytes(this.homePoint.getBytes2()));
        }

        // A missing entries array is written as a count of 0, so it loads back as an empty array
        // rather than null.
        if(this.entries == null)
        {
            stringBuffer.append("0").append("#");
        }
        else
        {
            stringBuffer.append(this.entries.length).append("#");

            for(int i = 0; i < this.entries.length; ++i)
            {
                // Each entry is stored as its toString text, which RouteSection's string
                // constructor receives again on load.
                stringBuffer.append(this.entries[i].toString()).append("#");
            }

            this.updateStatusFlags();
        }

        return TextUtils.toBytes(stringBuffer.toString());
    }

    /**
     * Adds one entry, parsed from its stored text, at the given position, which must lie between 0
     * and entryCount minus 1. A missing array, or one whose length differs from entryCount, is
     * replaced by a fresh one, and earlier entries are dropped. Example: calls with entryCount 3
     * at indexes 0, 1 and 2 for sections of 2, 1 and 4 segments leave the segment total at 7.
     */
    public void addEntry(String data, int entryCount, int index)
    {
        if(this.entries == null || this.entries.length != entryCount)
        {
            this.entries = new RouteSection[entryCount];
        }

        if(index == 0)
        {
            // Index 0 clears the total so that a reload does not add to the old count; entries
            // must therefore be added from index 0 upward.
            this.entryCount = 0;
        }

        this.entries[index] = new RouteSection(data, index);
        this.entryCount += this.entries[index].getSegmentCount();
    }

    /**
     * An empty note is stored as "0", and a null argument throws NullPointerException. setHint,
     * setAddress, setExtra and setFooter follow the same rule.
     */
    public void setNote(String note)
    {
        this.note = note.equals("") ? "0" : note;
    }

    public void setHint(String hint)
    {
        this.primaryPrefix = hint.equals("") ? "0" : hint;
    }

    public void setAddress(String address)
    {
        this.address = address.equals("") ? "0" : address;
    }

    public void setExtra(String extra)
    {
        this.secondaryPrefix = extra.equals("") ? "0" : extra;
    }

    /**
     * Flattens all entries into one node per segment. Each label is the entry name, a space and
     * the segment name, and each value is the segment's tag. This relies on entryCount matching
     * the real segment total, which addEntry keeps up to date.
     */
    public TreeNode[] buildEntries()
    {
        TreeNode[] nodes = new TreeNode[this.entryCount];
        int counter = 0;

        for(int i = 0; i < this.entries.length; ++i)
        {
            if(this.entries[i] != null)
            {
                for(int j = 0; j < this.entries[i].getSegmentCount(); ++j)
                {
                    nodes[counter++] = new TreeNode(new StringBuffer().append(this.entries[i].name).append(" ").append(this.entries[i].getSegment(j).name).toString(), this.entries[i].getSegment(j).tag);
                }
            }
        }

        return nodes;
    }

    /**
     * The key packs section and segment as section*100+segment, so 305 gives segment 5 of
     * entries[3]. Segment numbers of 100 or more cannot be addressed this way.
     */
    public StringTable getEntry(Integer key)
    {
        StringTable result = null;
        int section = key.intValue() / 100;
        int entry = key.intValue() % 100;
        result = this.entries[section].getSegment(entry);

        return result;
    }

    /**
     * The staged value wins while it is set, here and in getLanguage, so a change is visible to
     * readers before commitPending runs.
     */
    public String getPendingCountry()
    {
        return this.pendingCountry == null ? this.defaultCountry : this.pendingCountry;
    }

    public String getLanguage()
    {
        return this.pendingEncoding == null ? this.defaultLanguage : this.pendingEncoding;
    }

    /**
     * Needs a non-null entries array and skips null slots. Example: with address "A", entries of
     * routeType "A" and "B" set both flags, while entries of only "A" set just hasMatch.
     */
    private void updateStatusFlags()
    {
        RouteSection[] entries = this.entries;
        String address = this.address;
        this.hasMatch = false;
        this.hasMismatch = false;

        for(int i = 0; i < entries.length; ++i)
        {
            if(entries[i] != null)
            {
                if(entries[i].routeType.equals(address))
                {
                    this.hasMatch = true;
                }
                else
                {
                    this.hasMismatch = true;
                }
            }
        }
    }

    /**
     * difficultyIndex selects from VolumeItem.volumeLevels and must be a valid index into it.
     */
    public int getVolume()
    {
        return VolumeItem.volumeLevels[this.difficultyIndex];
    }

    /**
     * Switches blockSize between 100 and 20; any other current value becomes 100.
     */
    public void toggleLights()
    {
        if(this.blockSize == 100)
        {
            this.blockSize = 20;
        }
        else
        {
            this.blockSize = 100;
        }
    }

    /**
     * Ignores null and empty names, so the previous name, which starts as Settings.getNoneValue(),
     * stays.
     */
    public void setDisplayName(String displayName)
    {
        if(displayName != null && displayName.length() > 0)
        {
            this.displayName = displayName;
        }
    }

    public void setFooter(String footer)
    {
        this.footer = footer.equals("") ? "0" : footer;
    }

    /**
     * Copies into the owned home point instead of keeping the caller's object.
     */
    public void setExtraData(GeoPoint point)
    {
        if(this.homePoint == null)
        {
            this.homePoint = new GeoPoint();
        }

        this.homePoint.set(point);
    }

    /**
     * Builds a root node whose children are the pairs of pairsData in stored order, with labels
     * and values both held as strings.
     */
    public TreeNode buildPairList()
    {
        String[] names = splitPairs(this.pairsData, true);
        String[] values = splitPairs(this.pairsData, false);
        TreeNode root = new TreeNode(names.length);

        for(int i = 0; i < names.length; ++i)
        {
            root.addChild(new TreeNode(names[i], values[i]));
        }

        return root;
    }

    /**
     * Rewrites pairsData with the new pair first, followed by the other pairs in their previous
     * order; an existing pair with the same label is removed first. Example: "a*1*b*2*" plus b/3
     * gives "b*3*a*1*".
     */
    public void addPair(TreeNode newPair)
    {
        TreeNode pairList = this.buildPairList();
        String pairStr = new StringBuffer().append(newPair.label).append('*').append(newPair.value).append('*').toString();
        int index;

        if((index = this.findPairIndex(newPair)) != -1)
        {
            pairList.removeChild(index);
            this.pairsData = new StringBuffer().append(pairStr).append(serializePairs(pairList)).toString();
        }
        else
        {
            this.pairsData = new StringBuffer().append(pairStr).append(serializePairs(pairList)).toString();
        }
    }

    /**
     * Parses pairsData again, so the index it returns matches the list that addPair built from the
     * same string; returns -1 when no label matches.
     */
    private int findPairIndex(TreeNode newPair)
    {
        TreeNode pairList = this.buildPairList();
        int count = pairList.childCount();

        for(int i = 0; i < count; ++i)
        {
            if(pairList.getChild(i).label.equals(newPair.label))
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Writes each child as label*value*, the same form that splitPairs reads.
     */
    private static String serializePairs(TreeNode pairList)
    {
        String result = "";
        int count = pairList.childCount();

        for(int i = 0; i < count; ++i)
        {
            result = new StringBuffer().append(result).append(pairList.getChild(i).label).append('*').append(pairList.getChild(i).value).append('*').toString();
        }

        return result;
    }

    /**
     * Walks the tokens two at a time and keeps either the first (labels) or the second (values) of
     * each pair. Integer division drops an odd leftover token, so 5 tokens give 2 pairs.
     */
    private static String[] splitPairs(String data, boolean labels)
    {
        String[] tokens = TextUtils.split(data, '*');
        int count = tokens.length / 2;
        String[] result = new String[count];
        int src = 0;

        for(int dst = 0; dst < count; ++dst)
        {
            if(labels)
            {
                result[dst] = tokens[src];
            }
            else
            {
                result[dst] = tokens[src + 1];
            }

            src += 2;
        }

        return result;
    }

    /**
     * Returns the name of the first entry whose routeType equals key. It returns null when nothing
     * matches, when key is null or when entries is unset, and every slot it scans must be
     * non-null.
     */
    public String getValueByKey(String key)
    {
        String result = null;

        if(this.entries != null && key != null)
        {
            int count = this.entries.length;
            boolean found = false;
            int i = 0;

            while(!found && i < count)
            {
                if(this.entries[i].routeType.equals(key))
                {
                    found = true;
                    result = this.entries[i].name;
                }
                else
                {
                    ++i;
                }
            }

            return result;
        }
        else
        {
            return null;
        }
    }

    /**
     * Same search as getValueByKey, but it returns the matching entry's key field instead of its
     * name.
     */
    public String getAltByKey(String key)
    {
        String result = null;

        if(this.entries != null && key != null)
        {
            int count = this.entries.length;
            boolean found = false;
            int i = 0;

            while(!found && i < count)
            {
                if(this.entries[i].routeType.equals(key))
                {
                    found = true;
                    result = this.entries[i].key;
                }
                else
                {
                    ++i;
                }
            }

            return result;
        }
        else
        {
            return null;
        }
    }

    /**
     * True only when both charset and the global settings' pendingSoundLang are empty.
     */
    public boolean isConfigured()
    {
        if(TextUtils.isEmpty(this.charset) && TextUtils.isEmpty(MainScreenManager.getInstance().settings.pendingSoundLang))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Moves each staged value into its default and clears it; a null staged value leaves its
     * default untouched. getBytes2 stores only the defaults, so this must run first for staged
     * values to be saved.
     */
    public void commitPending()
    {
        if(this.pendingEncoding != null)
        {
            this.defaultLanguage = this.pendingEncoding;
            this.pendingEncoding = null;
        }

        if(this.pendingCountry != null)
        {
            this.defaultCountry = this.pendingCountry;
            this.pendingCountry = null;
        }
    }
}
