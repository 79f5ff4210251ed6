/*
 * Pairs a name with begin and finish indexes, given directly or read from a RecordParser as a
 * string followed by two ints.
 */
package unnamed;

public final class NamedRange {
    public int begin;
    public int finish;
    public String name;
    
    
    public NamedRange(int startIndex, int endIndex, String name) {
        this.begin = startIndex;
        this.finish = endIndex;
        this.name = name;
    }
     
    
    public NamedRange(RecordParser recordparser) throws LlpParseException {
        readFrom(recordparser);
    }
    
    
    /**
     * The fields are set only after all three reads succeed. Any exception becomes an
     * LlpParseException carrying this object.
     */
    private void readFrom(RecordParser recordparser) throws LlpParseException {
        try {
            String name = recordparser.readString();
            int i = recordparser.readInt();
            int j = recordparser.readInt();
            begin = i;
            finish = j;
            this.name = name;
            return;
        } catch (Exception exception) {
            throw new LlpParseException(this);
        }
    }
  
}
