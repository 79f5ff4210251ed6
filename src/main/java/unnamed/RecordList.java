/*
 * Bounded list of Address records with capacity 256, kept in a Stack with the newest on top. add
 * fills blank key fields, replaces a matching earlier record, and when full evicts the oldest
 * entry not flagged modified. Records arrive as '^' lines through loadFromLines or as a binary
 * stream through setBytes, and getBytes2 writes them back as '#'-separated text.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Stack;

public final class RecordList implements ByteHolder2 {
     
    private Stack items = null;
    private int capacity = 0;
      
    public final int size() {
        if (items == null)
            return 0;
        else
            return items.size();
    }
    
    
     
    /**
     * Returns the first entry equal to address. It also matches an entry whose fields 0, 1 and 3
     * agree when the stored entry lacks a subAddress but the new one has one, so a record with a
     * sub-address replaces the bare one. Returns null otherwise.
     */
    private Address findMatch(Address address) {
        Address match = null;
        Enumeration elements = items.elements();
        while (elements.hasMoreElements()) {
            Address cur = (Address) elements.nextElement();
            if (cur.equalsAddress(address))
                return cur;
            if (cur.getField(0).equals(address.getField(0)) && cur.getField(1).equals(address.getField(1))) {
                if (cur.getField(3).equals(address.getField(3))) {
                    if (cur.subAddress == null) {
                        if (address.subAddress != null) {
                            return cur;
                        }
                    }
                }
            }
        }
        return match;
    }
    
    public final boolean add(Address record) {
        // invalid record
        if (record == null)
            return false;

        // Blank field 0 takes field 1, and blank field 3 takes field 4 and, if still blank, field
        // 2. This way findMatch compares filled-in fields.
        if (record.getField(0) == null || record.getField(0).equals(""))
            record.setField(0, record.getField(1));
        if (record.getField(3) == null || record.getField(3).equals(""))
            record.setField(3, record.getField(4));
        if (record.getField(3) == null || record.getField(3).equals(""))
            record.setField(3, record.getField(2));
        
        Address existing = findMatch(record);
            
        if (existing != null) 
            items.removeElement(existing);
        
          // An earlier match was removed just above, so a replacement always has room. At
          // capacity, the entry nearest the bottom that is not marked modified is dropped. If
          // every entry is modified, the record is refused and false is returned.
          if (size() < capacity) 
        items.push(record); else {
            int i = 0;
            
            // seeks the first non-modified element in the list...
            while (i < items.size()) {
                Address entry = (Address) items.elementAt(i);
                if (entry.modified)
                    i++;
                else
                    break;
            }
            if (i < items.size()) {
                items.removeElement(items.elementAt(i));
                items.push(record);
            } else {
                return false;
            }
        } 
        return true;
    }
    
    
    public final Address peek() {
        if (items == null)
            return null;
        else
            return (Address) items.peek();
    }
    
    
    public final void loadFromLines(String[] strings) {
        // Lines are read last to first and split on '^'. Fields 0 and 1 are shared, and each field
        // from index 2 on becomes its own modified record in slot 3. For "a^b^c^d" the records get
        // slot 3 "d", then "c".
        for (int i = strings.length - 1; i >= 0; i--) {
            String[] fields = TextUtils.split(strings[i], '^');
            for (int j = fields.length - 1; j >= 2; j--) {
                Address address = new Address();
                address.modified = true;
                address.setSlot0(fields[0]);
                address.setSlot1(fields[1]);
                address.setSlot3(fields[j]);
                add(address);
            }

        }
    }
    
    
         
    public final String toString() {
        StringBuffer buffer = new StringBuffer();
        Enumeration elements = items.elements();
        while (elements.hasMoreElements()) {
            Address entry = (Address) elements.nextElement();
            if (entry != null) {
                buffer.append(entry);
                buffer.append('\n');
            }
        }
        if (buffer.length() > 0)
            buffer.deleteCharAt(buffer.length() - 1);
        return buffer.toString();
    }
    
    
    public final void setBytes(byte[] bytes) {
        RecordParser recordreader = new RecordParser(bytes);
        try {
            while (recordreader.hasMore()) {
                Address address;
                // A leading int of 12 marks a MenuRecord, which reads extra fields after the
                // common ones.
                if (recordreader.readInt() == 12) {
                    address = new MenuRecord(recordreader);
                    ((MenuRecord) address).readFields(recordreader);
                } else {
                    address = new Address(recordreader);
                }
                // a flag of 1 means a sub-address follows
                int i = recordreader.readInt();
                if (i == 1) {
                    address.subAddress = new GeoPoint(recordreader);
                }
                add(address);
            }
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
    
    
    public final Address[] findMatching(Address address, int[] radius) {
        if (items == null && !items.empty())
            return null;
        Address reference = null;
        Stack stack = null;
        Address[] result;
        if (address != null) {
            reference = address;
        }

        for (int i = items.size() - 1; i >= 0; i--) {
            Address candidate = (Address) items.elementAt(i);
            // Walks from newest to oldest. A candidate within radius[0] of the reference by
            // compareTo2 is skipped unless it equals the reference. The values of radius also
            // serve as field indexes: a candidate blank at all of them is skipped.
            if (reference != null
                    && Math.abs(candidate.compareTo2(reference)) <= radius[0]
                    && !candidate.equalsAddress(reference))
                continue;
            boolean blank = true;
            for (int j = 0; j < radius.length; j++) {
                if (candidate.getField(radius[j]) != null && !candidate.getField(radius[j]).equals("")) {
                    blank = false;
                    break;
                }
            }

            if (blank)
                continue;
            if (stack == null)
                stack = new Stack();
            // A candidate is kept only if no kept entry lies beyond the last limit. With radius
            // {2, 3}, every kept entry must be within 4 of it. When nothing is kept, null is
            // returned rather than an empty array.
            if (!hasDistantMatch(stack, candidate, radius))
                stack.push(candidate);
        }

        if (stack == null) {
            result = null;
        } else {
            result = new Address[stack.size()];
            stack.copyInto(result);
        }
        return result;
    }
    
    
    /**
     * Returns true as soon as one stacked entry is more than the last radius value plus one away
     * from address. An empty stack gives false.
     */
    private static boolean hasDistantMatch(Stack stack, Address address, int[] radius) {
        if (stack == null)
            return false;
        Enumeration elements = stack.elements();
        Address cur;
        do {
            if (!elements.hasMoreElements())
                return false;
            cur = (Address) elements.nextElement();
        } while (Math.abs(cur.compareTo2(address)) <= radius[radius.length - 1] + 1);
        return true;
    }
    
    
    /**
     * Each record is written as its version, '#', its serialized form, a MenuRecord's label, then
     * either "1#" plus the sub-address formatted at the current map zoom or "0#".
     */
    public final byte[] getBytes2() {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < items.size(); i++) {
            Address address = (Address) items.elementAt(i);
            buffer.append(address.version).append("#");
            buffer.append(address.serialize(true));
            if (address instanceof MenuRecord)
                buffer.append(((MenuRecord) address).getLabel());
            if (address.subAddress != null)
                buffer.append("1").append("#").append(address.subAddress.format((byte) MapView.zoomModeCurrent, (byte) 0));
            else
                buffer.append("0").append("#");
        }

        return TextUtils.toBytes(buffer.toString());
    }
    
    
    public RecordList() {
        capacity = 256;
        items = new Stack();
    }

    
}
