/*
 * Fixed-size table of string values, each paired with an int code, plus a name, a type string and
 * a public tag. getShape maps type "Circle" to 2 and any other type to 3.
 */
package unnamed;

public final class StringTable 
{
    
    public String name;
    public Integer tag;

    private String value[];
    private int code[];
    private String type;

    
    
    public StringTable(String s, String s1, int i) 
    {
        name = s;
        type = s1;
        value = new String[i];
        code = new int[i];
    }

    /**
     * Stores s at slot j with code i. j must be below the size given at construction.
     */
    public final void setValue(String s, int i, int j) 
    {
        value[j] = s;
        code[j] = i;
    }

    public final String getValue(int i) 
    {
        // An index past the end returns null here and -1 in getCode, while a negative index still
        // throws.
        if (i >= value.length) 
        {
            return null;
        } 
        else 
        {
            return value[i];
        }
    }

    public final int getShape() 
    {
        if (type.equals("Circle")) 
        {
            return 2;
        }
        return 3;
    }

    public final int getCode(int i) 
    {
        if (i >= value.length) 
        {
            return -1;
        } 
        else 
        {
            return code[i];
        }
    }

    public final int size() 
    {
        return value.length;
    }

    /**
     * A table n of type t holding value v with code 5 yields "n^t^1^v^5^".
     */
    public final String toString() 
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(name).append('^');
        stringbuffer.append(type).append('^');
        stringbuffer.append(value.length).append('^');
        for (int i = 0; i < value.length; i++) 
        {
            stringbuffer.append(value[i]).append('^');
            stringbuffer.append(code[i]).append('^');
        }

        return stringbuffer.toString();
    }
    
}
