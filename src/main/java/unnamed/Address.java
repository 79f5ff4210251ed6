package unnamed;

import java.util.Hashtable;

/**
 * A place: indexed text fields, an optional map point (subAddress), a display label (note), the
 * name it was saved under as a favourite (postalCode) and the attributes a server sent for it.
 * The first FIELD_COUNT fields are the address itself: 0 country code, 1 country or state, 2
 * county, 3 city, 4 district, 5 street, 8 house number, 9 zip. MenuRecord adds more fields.
 *
 * serialize and read handle the address fields, and with labels also note and postalCode; toText
 * and load handle a whole stored record: version, fields with labels, then "1#" and the point
 * or "0#".
 */
public class Address implements CommandHandler {
    public static int FIELD_COUNT = 11;

    private String[] fields;

    /**
     * 14 for a plain address; MenuRecord uses 12.
     */
    public int version = 14;

    /**
     * Set for records the user made; RecordList never evicts them.
     */
    public boolean modified;

    public GeoPoint subAddress;

    public String note = "";

    public String postalCode = "";

    /**
     * Attribute name to value, as sent by the server; null when there are none.
     */
    public Hashtable properties;

    /**
     * Resource codes requested when guidance to this place ends. Nothing in this version fills
     * it, so it stays empty.
     */
    public int[] value = new int[0];

    public Address() {
        this(FIELD_COUNT);
    }

    public Address(int fieldCount) {
        fields = new String[fieldCount];
        for (int i = 0; i < fieldCount; i++) {
            fields[i] = "";
        }
    }

    /**
     * Reads the fields with labels, as written by serialize(true).
     */
    public Address(RecordParser parser) {
        this();
        read(parser, true);
    }

    /**
     * An index this record does not have gives an empty string.
     */
    public final String getField(int index) {
        if (index < 0 || index >= fields.length) {
            return "";
        }
        return fields[index];
    }

    public final void setField(int index, String value) {
        fields[index] = value;
    }

    public final void setSlot0(String value) {
        setField(0, value == null ? "" : value);
    }

    public final void setSlot1(String value) {
        setField(1, value == null ? "" : value);
    }

    public final void setSlot2(String value) {
        setField(2, value == null ? "" : value);
    }

    public final void setSlot3(String value) {
        setField(3, value == null ? "" : value);
    }

    public final void setSlot4(String value) {
        setField(4, value == null ? "" : value);
    }

    public final void setSlot5(String value) {
        setField(5, value == null ? "" : value);
    }

    public final void setSlot8(String value) {
        setField(8, value == null ? "" : value);
    }

    public final void setSlot9(String value) {
        setField(9, value == null ? "" : value);
    }

    public final String getAttribute(String name) {
        if (properties == null) {
            return null;
        }
        return (String) properties.get(name);
    }

    public final int attributeCount() {
        return properties == null ? 0 : properties.size();
    }

    /**
     * Copies the fields both records have, the labels, the attributes and a copy of the point.
     * The version stays, since it tells the record's class.
     */
    public final void copyFrom(Address address) {
        int count = Math.min(fields.length, address.fields.length);
        for (int i = 0; i < count; i++) {
            fields[i] = address.fields[i];
        }
        note = address.note;
        postalCode = address.postalCode;
        properties = address.properties;
        subAddress = address.subAddress == null ? null : new GeoPoint(address.subAddress);
    }

    /**
     * Fills the empty address fields of this record from address and returns this record.
     */
    public final Address fillMissingFrom(Address address) {
        for (int i = 0; i < FIELD_COUNT; i++) {
            if (TextUtils.isEmpty(getField(i))) {
                setField(i, address.getField(i));
            }
        }
        if (subAddress == null && address.subAddress != null) {
            subAddress = new GeoPoint(address.subAddress);
        }
        return this;
    }

    /**
     * Same fields and the same point.
     */
    public final boolean equalsAddress(Address address) {
        if (address == null) {
            return false;
        }
        int count = Math.max(fields.length, address.fields.length);
        for (int i = 0; i < count; i++) {
            if (!sameText(getField(i), address.getField(i))) {
                return false;
            }
        }
        if (subAddress == null) {
            return address.subAddress == null;
        }
        return subAddress.equals(address.subAddress);
    }

    private static boolean sameText(String a, String b) {
        if (a == null || a.length() == 0) {
            return b == null || b.length() == 0;
        }
        return a.equals(b);
    }

    /**
     * Position (index + 1) of the first address field that address has filled in and this record
     * does not share, or FIELD_COUNT when this record agrees with all of them. For example, a country
     * record against one of its cities gives 4 (the city field), against another country's city 1.
     * RecordList reads it so: a value up to a level's first field index means another parent.
     */
    public final int compareTo2(Address address) {
        for (int i = 0; i < FIELD_COUNT; i++) {
            String other = address.getField(i);
            if (other != null && other.length() > 0 && !other.equals(getField(i))) {
                return i + 1;
            }
        }
        return FIELD_COUNT;
    }

    /**
     * True when every listed field equals the one in address.
     */
    public final boolean matchesAll(Address address, int[] indexes) {
        for (int i = 0; i < indexes.length; i++) {
            if (!sameText(getField(indexes[i]), address.getField(indexes[i]))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The non-empty listed fields joined with ", ".
     */
    public final String formatFields(int[] indexes) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < indexes.length; i++) {
            String value = getField(indexes[i]);
            if (!TextUtils.isEmpty(value)) {
                if (text.length() > 0) {
                    text.append(", ");
                }
                text.append(value);
            }
        }
        return text.toString();
    }

    /**
     * The label when there is one; otherwise street and number, then city (or district), or the
     * country when both are empty.
     */
    public String getTitle() {
        if (!TextUtils.isEmpty(note)) {
            return note;
        }
        StringBuffer text = new StringBuffer();
        text.append(getField(5));
        if (!TextUtils.isEmpty(getField(8))) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(getField(8));
        }
        String city = TextUtils.isEmpty(getField(3)) ? getField(4) : getField(3);
        if (!TextUtils.isEmpty(city)) {
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(city);
        }
        if (text.length() == 0) {
            text.append(getField(1));
        }
        return text.toString();
    }

    /**
     * The favourite name, never null.
     */
    public final String getVersionText() {
        return postalCode == null ? "" : postalCode;
    }

    /**
     * The attributes that describe the place, one "label: value" line each (a yes/no attribute
     * shows its label only when set). With withTitle the title comes first. Recommendation,
     * phone and coupon have their own commands and are left out.
     */
    public final String describe(boolean withTitle) {
        StringBuffer text = new StringBuffer();
        if (withTitle) {
            text.append(getTitle());
        }
        for (int i = ServerKeys.primaryAttributeNames.length; i < ServerKeys.allAttributeNames.length; i++) {
            String value = getAttribute(ServerKeys.allAttributeNames[i]);
            if (!isShown(i, value)) {
                continue;
            }
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(LocaleStrings.getInstance().lookup(ServerKeys.attributeCodes[i]));
            if (!TextUtils.contains(ServerKeys.boolAttributeNames, ServerKeys.allAttributeNames[i])) {
                text.append(": ").append(value);
            }
        }
        return text.toString();
    }

    /**
     * Number of attribute lines describe shows.
     */
    public final int describeCount() {
        int count = 0;
        for (int i = ServerKeys.primaryAttributeNames.length; i < ServerKeys.allAttributeNames.length; i++) {
            if (isShown(i, getAttribute(ServerKeys.allAttributeNames[i]))) {
                count++;
            }
        }
        return count;
    }

    private static boolean isShown(int attribute, String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        if (TextUtils.contains(ServerKeys.boolAttributeNames, ServerKeys.allAttributeNames[attribute])) {
            return value.equals("1") || value.equalsIgnoreCase("true");
        }
        return true;
    }

    /**
     * The address fields, each ending in '#' ('#' inside a value is written "&dz"); withLabels
     * appends note and postalCode the same way.
     */
    public final String serialize(boolean withLabels) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < FIELD_COUNT; i++) {
            appendField(text, getField(i));
        }
        if (withLabels) {
            appendField(text, note);
            appendField(text, postalCode);
        }
        return text.toString();
    }

    private static void appendField(StringBuffer text, String value) {
        if (value != null) {
            text.append(TextUtils.replaceAll(value, "#", "&dz"));
        }
        text.append('#');
    }

    /**
     * Reads what serialize(withLabels) wrote. Missing values become empty.
     */
    public final void read(RecordParser parser, boolean withLabels) {
        for (int i = 0; i < FIELD_COUNT; i++) {
            setField(i, readField(parser));
        }
        if (withLabels) {
            note = readField(parser);
            postalCode = readField(parser);
        }
    }

    private static String readField(RecordParser parser) {
        String value = parser.readString();
        if (value == null) {
            return "";
        }
        return TextUtils.replaceAll(value, "&dz", "#");
    }

    /**
     * The whole record as load reads it.
     */
    public String toText() {
        StringBuffer text = new StringBuffer();
        text.append(version).append('#');
        text.append(serialize(true));
        if (subAddress != null) {
            text.append("1#").append(TextUtils.fromBytes(subAddress.getBytes2()));
        } else {
            text.append("0#");
        }
        return text.toString();
    }

    /**
     * Reads a record written by toText. A broken point is dropped.
     */
    public void load(RecordParser parser) {
        try {
            version = parser.readInt();
            read(parser, true);
            if (parser.readInt() == 1) {
                subAddress = new GeoPoint(parser);
            }
        } catch (TokenConversionException e) {
            e.printStackTrace();
        }
    }

    public final byte[] getBytes2() {
        return TextUtils.toBytes(toText());
    }

    public final void setBytes(byte[] data) {
        load(new RecordParser(data));
    }

    /**
     * Adds this record to the screen as entry id, numbered position.
     */
    public void handleCommand(ScreenManager screen, int id, int position, String style, String layout) {
        screen.addItemWithValue(id, new TreeNode(position + ". " + getTitle(), this), layout, style);
    }
}
