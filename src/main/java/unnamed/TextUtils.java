package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Methods for text processing
 */
public final class TextUtils {
 
    private static boolean shapeArabic = (Settings.isHebrewOk() == 1);
    private static int SCRIPT_NEUTRAL = 0, SCRIPT_HEBREW = 1, SCRIPT_ARABIC = 2;
	private static String cachedEncoding = null;
	private static TextUtils instance = null;
    /**
     * Set by prepareBidi and read right after by drawText. This is shared static state, so the two
     * calls must stay paired.
     */
    public static boolean reversed = false;
	
	// unit names used by formatDistance()
	private String feetLong;
	private String feetShort;
	private String mileLong;
	public String mileShort;
	private String meterLong;
	private String meterShort;
	private String kmLong;
	public String kmShort;
	
	/**
	 * Private constructor initiates default values.
	 */
	private TextUtils() {
		// The fifth and tenth names (rates) are accepted but not stored.
		setUnitNames("feet","f","mile","ml","mph","meter","m","km","km","kmh");
	}
	
	// return static instance each time
	public static TextUtils getInstance() {
		if (instance == null)
			instance = new TextUtils();
		return instance;
	}

	//////////////////////////////

    /**
     * Splits the given delimiter delimited string into String elements.
     *
     * @param line The string to be splitted.
     * @param delimiter The chars to split string.
     * @return The splitted string as elements.
     */
    public static String[] split(String line, char delimiter) {

		// Element count is delimiters + 1. Adjacent or trailing delimiters give empty elements,
		// e.g. "a,,b," with ',' gives ["a", "", "b", ""].
		int tempIndex = line.indexOf(delimiter);
		
		int elemCount = 1;

		String[] splits;
		
		// Check for the simple case.
		if(tempIndex == -1){
			
			splits = new String[1];
			splits[0] = line;
			
		} else {

			while(tempIndex != -1){
				elemCount++;
				tempIndex = line.indexOf(delimiter, tempIndex + 1);
			}
	
			splits = new String[elemCount];
			int start = 0;
			int end = line.indexOf(delimiter);
	
			elemCount = 0;
			while (elemCount < splits.length) {

				splits[elemCount]=line.substring(start, end);
				start = end + 1;
				end = line.indexOf(delimiter, start);
				if (end == -1) {
					end = line.length();
				}
				elemCount++;
			}
		}
		return splits;
    }
    
    ///////////////////////////////////////////////////////////////////////////
	
	public static String[] wrapText(String str, int lineWidth, Font font) {

		if(str == null || str.length() == 0) 
			return new String[]{""};
		
		if(font == null) 
			return new String[]{str};
		
		Vector lines = null;
		int line_w = 0;
		int line_start = 0;
		int word_end = 0;
		int left_spacing = 0;
		int space_w = font.charWidth(' ');
		boolean break_line = false;
		boolean strip_extra_char = false;
		char c = 0;
		lines = new Vector();
				
		// Greedy wrap: line_w sums glyph widths, and on overflow the line is cut at the last
		// whitespace. Tab, '\n' and '\r' all force a line break.
		for(int p = 0, len = str.length(); p < len; p++) {
			c = str.charAt(p);
			if((c == ' ') || (c == '\n') || (c == '\r') || (c == '\t')) {
				word_end = p;
				left_spacing = line_w;
				if(c == ' ') {
					break_line = false;
					line_w += space_w;
				} else { 
					break_line = true;
					// a "\r\n" pair counts as one line break
					if(c == '\r') {
						// A "\r\n" pair counts as one break; the next line then starts two chars
						// later.
						if(p + 1 < len && str.charAt(p+1) == '\n') {
							strip_extra_char = true;
							p++;
						}
					}
				}
			} else {
				line_w += font.charWidth(c);
			}
			
			if((break_line) || (line_w > lineWidth)) {
				boolean strip_one_char = false;
				// No whitespace since the line start means a single word is too wide. The line is
				// cut before the current char, which then starts the next line.
				if((!break_line) && (word_end == line_start)) {
					// long word, fallback to char wrapping
					word_end = p;
					left_spacing = line_w - font.charWidth(c);
					strip_one_char = true;
				}
				lines.addElement(str.substring(line_start, word_end));
				// if the break was the result of a long word, no separator char is skipped
				line_start = (strip_one_char ? word_end : word_end + (strip_extra_char ? 2 : 1));
				strip_extra_char = false;
				word_end = line_start;
				// The width after the last break point carries over to the new line.
				line_w = line_w - left_spacing;
				break_line = false;
			}
		}
		// any remaining text?
		if(line_start < str.length()) {
			lines.addElement(str.substring(line_start, str.length()));
		}
		// turn it in to a String[]
		String[] result = new String[lines.size()];
		for(int i = 0, size = lines.size(); i < size; i++) {
			result[i] = new String((String) lines.elementAt(i));
		}
		return result;
	}
	
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Creates a <code>String</code> of only the Chars that are safe to GET in an URL
	 * @param buf
	 * @param offs
	 * @param len
	 * @return the <code>String</code>
	 */

	public static String keepSafeChars( byte buf[], int offs, int len ) {
		StringBuffer sb = new StringBuffer();
		for(int i = offs; i < (offs+len); i++) {
            // The range '0'..';' covers the digits plus ':' and ';'. Every other byte, including
            // all negative (non-ASCII) bytes, is dropped.
            if ( (buf[i] >= '0' && buf[i] <= ';') ||
                    (buf[i] >= 'A' && buf[i] <= 'Z') ||
                    (buf[i] >= 'a' && buf[i] <= 'z') ||
            		(buf[i] == '#') ||
            		(buf[i] == '$') ||
            		(buf[i] == '.') ||
            		(buf[i] == '_') ||
            		(buf[i] == '=') ||
            		(buf[i] == '^')) {
                sb.append( (char) buf[i]);
			}
		}
		return new String(sb);
	}
	
	/////////////////////////////////////////////////////
	
	/**
	 * Detects encoding (UTF8 or UTF-8) by using a heuristic.
	 * @return the encoding name
	 */
	
	public static String detectEncoding() {
		// Both names are tried and the later success wins, so "UTF-8" is chosen when both work.
		// "UTF8" is used when neither works. The result is cached for the life of the class.
		if(cachedEncoding == null) {
			// attempt UTF8, record if successfully assigned to cachedEncoding
			try { "\ufffd1".getBytes("UTF8"); cachedEncoding = "UTF8"; } catch(UnsupportedEncodingException e) {}
			// attempt UTF-8, record if successfully assigned to cachedEncoding
			try { "1\ufffd".getBytes("UTF-8"); cachedEncoding = "UTF-8"; } catch(UnsupportedEncodingException e) {}
			// if not assigned by now, use default
			if(cachedEncoding == null) cachedEncoding = "UTF8";
		}
		return cachedEncoding;
	}
	
	/**
	 * Converts a <code>String</code> to a byte[] in UTF-8.
	 * Uses a fallback on system default char set if neither UTF-8 nor UTF8 is supported
	 * @param str
	 * @return the encoded bytes
	 */
	
	public static byte[] toBytes(String str) {
		try { if(detectEncoding() != null) return str.getBytes(detectEncoding()); else return str.getBytes(); }
		catch(UnsupportedEncodingException e) { return str.getBytes(); }
	}
	
	/**
	 * Converts a byte[] in UTF-8 to a <code>String</code>.
	 * Uses a fallback on system default char set if neither UTF-8 nor UTF8 is supported
	 * @param arr
	 * @return the decoded <code>String</code>
	 */
	
	public static String fromBytes(byte[] arr) {
		try { return new String(arr, detectEncoding()); }
		catch(UnsupportedEncodingException e) { return new String(arr); }
	}
	
	/**
	 * Returns a code representing which language family (Hebrew, Arabic) String s 
	 * belongs to. Hebrew starts at code 0x0590 and 
	 * ends at 0x05ff. Arabic starts at code 0x0600, and ends at 0x06ff.
	 * @param s the string
	 * @return Hebrew or Arabic language code of the first such char, else neutral
	 */
	private static final int scriptOf(String s) {
		// The first char in the Hebrew (0x0590-0x05FF) or Arabic (0x0600-0x06FF) block decides the
		// result.
		for (int i=0; i < s.length(); i++) {
			if (s.charAt(i) >= 0x0590 && s.charAt(i) <= 0x05ff)
				return SCRIPT_HEBREW;
			else if (s.charAt(i) >= 0x0600 && s.charAt(i) <= 0x06ff)
				return SCRIPT_ARABIC;
		}
		return SCRIPT_NEUTRAL;
	}
	
  /**
	* This make some preparation for bidi, such as detecting the direction etc. 
	* @param input
	* @return changed input so it would have better result after bidi.
	*/
	private static String prepareBidi(String input) {
		String newStr = null;
		final boolean original = shapeArabic;
		// Cleared so that the script check below runs, then restored before returning.
		shapeArabic = false;
		
		int lastLoadedLanguage = SCRIPT_NEUTRAL;
		
		// update lastLoadedLanguage if input is not empty 
		if (input.length() != 0 && !shapeArabic) {
			lastLoadedLanguage = scriptOf(input);
		} 
		
		// prepare the text in order to keep coherance of Bidi
		if ((lastLoadedLanguage == SCRIPT_HEBREW || 
				lastLoadedLanguage == SCRIPT_ARABIC) && containsLatin(input) ) {
			reversed = true;
			newStr = 'ב' + input;
		} else {
			reversed = false;			
			newStr = input;
		}
		shapeArabic = original;
		return newStr;
	}

	/**
	* Checks whether this element contains latin chars before any Hebrew or Arabic char.
	*/
	private static boolean containsLatin(String input) {
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			if ((c >= 0x0590 && c <= 0x05ff) ||
					(c >= 0x0600 && c <= 0x06ff))
						return false;
			if (input.charAt(i) >= 97 && input.charAt(i) <= 122 || 
					input.charAt(i) >= 65 && input.charAt(i) <=90) 
				return true;			
		}
		return false;
	}
	
	/**
	 * Orders the elements of a string according to the Bidi - algorithm. If the string 
	 * is English the direction is from the left to the right but in Hebrew and Arabic from
	 * the right to the left.
	 * If the string contains no Hebrew or Arabic chars it is returned unmodified. 
	 * Note that a new string is created and returned, the given string is not modified.
	 * @param input string with letters in the wrong order
	 * @return bidirectional (string) of the input
	 */

	private static String reorderText(String input) {
		 return applyBidi(input, false);
	}
 
	/**
	 * Applies bidi algorithm to a given string.
	 * @param input
	 * @param force
	 * @return translated string
	 */
	
	public static String applyBidi(String input, boolean force) {
				
		int lastLoadedLanguage = SCRIPT_NEUTRAL;
		// When shapeArabic is set, the script stays neutral, so the input is returned unchanged
		// unless force is set.
		if (input.length() != 0 && !shapeArabic) {
			lastLoadedLanguage = scriptOf(input);
		}

		if (!force && lastLoadedLanguage == SCRIPT_NEUTRAL)
			return input;

		Bidi bidi;

		CharTable charTab, usedTab;
		usedTab = null;

		// Every non-Hebrew case, including a forced neutral string, uses the Arabic table.
		if (lastLoadedLanguage == SCRIPT_HEBREW) {
			charTab = CharTable.HEBREW;
		} else {
			charTab = CharTable.ARABIC;
		}

		usedTab = charTab;

		byte[] encoded = usedTab.encode(input);
		bidi = new Bidi(encoded, (byte) 1);
		int index[] = bidi.map(new int[] { encoded.length });

		StringBuffer quickie = new StringBuffer();
		// Output char i is input char index[i], so index needs at least input.length() entries.
		for (int i = 0; i < input.length(); i++) {
			quickie.append(input.charAt(index[i]));
		}
		return quickie.toString();
	}
	
	/**
	 * Prepends a number of pad characters to a String.
	 *
	 * @param str1 the string to pad
	 * @param len the number of pad characters
	 * @param pad the pad character
	 * @return the padded string
	 */
	public static String padLeft(String str1, int len, char pad) {
		StringBuffer buf = new StringBuffer();
		// A len of zero or less adds no padding.
		for (int i = 0; i < len; i++)
			buf.append(pad);
		buf.append(str1);
		return buf.toString();
	}
	
	/**
	 * Formats a distance in feet (below a quarter mile) or miles.
	 * @param meters
	 * @param result
	 * @param largeUnitLong long name for miles
	 * @param smallUnitLong long name for feet
	 * @param flyweight return the mile value with one decimal
	 */
	private void formatImperial(double meters, String[] result, boolean largeUnitLong, boolean smallUnitLong, boolean flyweight) {
		double miles;
		//	imperially < 0.25 mi
		if((miles = meters/1609.0) < 0.25) {
			double feet = Math.floor(meters/0.3048); // round down
			result[0] = "" + (int)feet;
			result[1] = (smallUnitLong) ? this.feetLong : this.feetShort;
			return;
		}
		// Truncates to one decimal, so 2.76 mi becomes 2.7. Without flyweight this shows as "2",
		// and anything from 0.25 up to 1 mile shows as "1".
		miles = Math.floor( miles * 10 ) / 10;
		// flyweight requested, return float value
		if(flyweight) {
			result[0] = ""+miles;
		//	imperially >= 1 mi  && !flyweight
		} else if(miles >= 1) {
			result[0] = "" + (int)miles;
		} else {
			result[0] = "1";
		}
		result[1] = (largeUnitLong) ? this.mileLong : this.mileShort;
	}
	
	/**
	 * Formats a distance in meters or kilometers.
	 * @param meters
	 * @param result
	 * @param largeUnitLong long name for kilometers
	 * @param smallUnitLong long name for meters
	 * @param flyweight return the kilometer value with one decimal
	 */
	
	private void formatMetric(double meters, String[] result, boolean largeUnitLong, boolean smallUnitLong, boolean flyweight) {
		// !imperially < 1 km
		if(meters < 1000) {
			// Meters are truncated: 999.9 gives "999".
			result[0] = (int)(meters) + "";
			result[1] = (smallUnitLong) ? this.meterLong : this.meterShort;
		// !imperially >= 1 km
		} else {
			if(flyweight) {
			// flyweight requested, return float value
				result[0] = "" + (Math.floor(meters/100)/10);
			} else {
				result[0] = (int)(Math.floor(meters/100)/10) + "";
			}
			result[1] = (largeUnitLong) ? this.kmLong : this.kmShort;
		}
	}
	
	public final void formatDistance(double meters, int units, String[] result, boolean wordLong, boolean unitLong, boolean flyweight) {
		// Only units == 1 selects imperial; every other value is metric.
		if(units == 1)
			formatImperial(meters,result,wordLong,unitLong,flyweight);
		else formatMetric(meters,result,wordLong,unitLong,flyweight);
	}

	public static void formatDuration(int seconds, String[] result) {
		String dummy = "";
		String devider = devider = "";
		int min = seconds/60;
		// Durations under a minute show as one minute. 3725 s gives "01:02", and 30 s gives
		// "00:01". Hours are padded to at least two digits.
		if(min == 0) min = 1;
		int hrs = min/60;
		min = min % 60;
		if(min<10) dummy="0";
		if(hrs<10) devider="0";
		result[0] = devider + hrs + ":" + dummy + min;
		result[1]="";
	}
	
	/**
	 * Sets specified unit descriptors
	 * @param arg1 feetLong
	 * @param arg2 feetShort
	 * @param arg3 mileLong
	 * @param arg4 mileShort
	 * @param arg5 mileRateLong
	 * @param arg6 meterLong
	 * @param arg7 meterShort
	 * @param arg8 kmLong
	 * @param arg9 kmShort
	 * @param arg10 kmRateLong
	 */
	public final void setUnitNames(String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7, String arg8, String arg9, String arg10) {
		feetLong = arg1;
		feetShort = arg2;
		mileLong = arg3;
		mileShort = arg4;
		meterLong = arg6;
		meterShort = arg7;
		kmLong = arg8;
		kmShort = arg9;
	}
	
	/**
	 * Joins an array of Strings together.
	 * @param array
	 * @return the joined String, or null for an empty array
	 */
	public final String join(String[] array) {
		return join(array, null);
	}

	/**
	 * Joins an array of Strings using the delimiter String.
	 * @param array
	 * @param delimiter
	 * @return the joined String, or null for an empty array
	 */

	public static String join(String[] array, String delimiter) {
		// Null or empty input returns null. A single element is returned without a delimiter, and
		// a null delimiter simply concatenates.
		if(array == null || array.length <= 0) return null;
		StringBuffer buffer = new StringBuffer();
		for(int i=0; i<array.length-1; ++i) {
			buffer.append(array[i]);
			if(delimiter != null) buffer.append(delimiter);
		}
		buffer.append(array[array.length-1]);
		return buffer.toString();
	}
	
	 /**
	 * Replaces every occurence of subStr in given str with replacement
	 * @param str
	 * @param subStr
	 * @param replacement
	 * @return new String with the changed String
	 */
	
	public static String replaceAll(String str, String subStr, String replacement) {
		if(str == null 
				|| replacement == null 
				|| subStr == null 
				|| subStr.equals("")
				|| (str.indexOf(subStr)) == -1) return str; 
		
		StringBuffer buffer;
		int subLen = -1;
		int repLen = replacement.length();
		// handledIdx indexes the unchanged str, and handledOffset adds the length change of
		// earlier replacements. Replacing "ab" with "x" in "abcab", the second match at 3 lands at
		// buffer index 2.
		int pendingOffset = repLen - (subLen = subStr.length());
		int handledOffset = 0;
		int handledIdx = str.indexOf(subStr);
		
		buffer = new StringBuffer(str);
		
		do {
			buffer.delete(handledIdx + handledOffset
						, handledIdx + handledOffset + subLen);
			buffer.insert(handledIdx + handledOffset, replacement);
			// The search resumes after each match, so overlapping matches are not replaced and the
			// inserted text is never rescanned.
			handledIdx += subLen;
			handledOffset += pendingOffset;
		} while((handledIdx = str.indexOf(subStr, handledIdx)) != -1);
	
		return (new String(buffer));
	}
	
	public final static void drawText(Graphics g, String text,int tx, int ty, int anchor, TextStyle  style) {
		if (shapeArabic) {
			text = prepareBidi(text);
			// mirror brackets and Latin runs when running in the simulator
			if(Settings.isSimulated()) {
				text = prepareMirrored(text);	
			}
			if (reversed) {
				int oldXStart = g.getClipX();
                int oldYStart = g.getClipY();
                int oldXsize = g.getClipWidth();
                int oldYsize = g.getClipHeight();
               
                final int len = style.getFont().stringWidth(text);              
                int totalStringLen = len - style.getFont().charWidth('ב');
                
                // clip away the leading marker char
                switch(anchor){
                case Graphics.TOP | Graphics.LEFT:
                	// The clip hides the marker char prefixed by prepareBidi, and the text is
                	// drawn shifted by its width. Only the TOP anchors shown here get a clip.
                	g.clipRect(tx + style.getFont().charWidth('ב'),ty,totalStringLen, style.getLineHeight());
                	break;
                	
                case Graphics.TOP | Graphics.RIGHT:
                	g.clipRect(tx - totalStringLen,ty,totalStringLen, style.getLineHeight());
                	break;
                
                case Graphics.TOP | Graphics.HCENTER:
                	g.clipRect(tx - totalStringLen/2,ty,totalStringLen, style.getLineHeight());
                	break;
                }
				
				g.drawString(text, tx + style.getFont().charWidth('ב'), ty + style.getCharWidth(), anchor);
                // Restores the caller's clip.
                g.setClip(oldXStart,oldYStart,oldXsize,oldYsize);
			} else {
				g.drawString(text, tx, ty + style.getCharWidth(), anchor);
			}
		} else {
			g.drawString(reorderText(text), tx, ty + style.getCharWidth(), anchor);
		}
	}
	 
	 /**
	 * Checks if String is empty.
	 * @param str
	 * @return true if str is null or empty
	 */

    public static final boolean isEmpty(String str) {
		return str == null || str.equals("");
	}
 
	/**
	 * Checks if a string array contains a string.
	 * @param arr
	 * @param str
	 * @return true if found
	 */

	public static final boolean contains(String[] arr, String str) {
	 	boolean found = false;
	 	// str.equals is called, so str must be non-null, while null array elements are allowed.
	 	for(int i=0, len=arr.length; !found && i<len; ++i) if(str.equals(arr[i])) found = true;
	 	return found;
	}
	
	/**
	 * Gets the index of str in arr
	 * @param arr
	 * @param str
	 * @return index if found else -1
	 */
	public static final int indexOf(String[] arr, String str) {
	 	boolean found = false;
	 	int i=0, len = arr.length;
	 	while(!found && i<len) {
	 		if(str.equals(arr[i])) found = true;
	 		else i++;
	 	}
		return found ? i : -1;
	}
	
	/**
	 * Remove decimals
	 * @param str String to remove decimals from
	 * @param amount No of decimals to keep
	 * @return the truncated String
	 */
	
	public static final String truncateDecimals(String str, int amount) {
		try {
			// Keeps amount decimals: "3.14159" with 2 gives "3.14". Fewer decimals than amount
			// throws, and the original string is returned.
			if(str.indexOf('.') == -1) return str;
			return str.substring(0, str.indexOf('.')+(amount+1));
		} catch(IndexOutOfBoundsException e) {
			// index out of range, return original String
		}
		return str;
	}
	
	private static String prepareMirrored(String text){
		// Mirroring happens when the text has Hebrew or Arabic together with either digits or
		// Latin letters. The second branch reduces to the Latin case.
		boolean hasArabicOrHebrew = (scriptOf(text) > 0)? true : false;
		boolean hasLatin = hasLatin(text);
		boolean hasNumerical = hasNumeric(text);
		
		if (hasArabicOrHebrew && hasNumerical){
			text = mirrorBrackets(text);
			return text;
		} else if (((hasLatin && hasArabicOrHebrew) 
				|| hasNumerical) && ((hasLatin && hasArabicOrHebrew) || !hasNumerical)) { 
			text = mirrorBrackets(text);
			return text;
		} else {
			return text;
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
  /**
   * Swaps bracket characters and reverses each run of digits, Latin letters,
   * '-' and '.' (a trailing '.' of a run stays at its end).
   * @param text to be mirrored
   * @return the mirrored text, or "Fix Error" on failure
   */
   private static String mirrorBrackets(String text){
	   boolean begin = false;
	   int letterIdStart = 0;
	   StringBuffer number = new StringBuffer();
	   char c;
	   int len = text.length();
	   char chars[] = new char[len];
	   number.setLength(0);
	   text.getChars(0, len, chars, 0);
	   try {
		   for (int i = 0; i < len; i++) { 
			 c = chars[i];
			 switch(c){
				 case '(':
					 c = ')';
					 break;
	  		 	 case ')':
	  		 		c = '(';
	  		 		break;		 	
				 case '<':
					 c = '>';
					 break;
	  		 	 case '>':
	  		 		c = '<';
	  		 		break;
	  		 	 case '[':
	  		 		c = ']';
	  		 		break;
	  		 	 case ']':
	  		 		c = '[';
	  		 		break;
	  		 	case '{':
	  		 		c = '}';
	  		 		break;
	  		 	case '}':
	  		 		c = '{';
	  		 		break;
				}			
			 // A run of ASCII letters, digits, '-' or '.' is reversed in place. Brackets are
			 // swapped before this check, so a bracket ends a run.
			 if(begin){
				 //If char are number, english we do not make any changes
				 if((c >= 48 && c <= 57) ||
					(c >= 65 && c <= 90) ||
					(c >= 97 && c <= 122) ||
					c == '-' || c == '.' )	{
					    number.append(c);
				} else { 
						//End of the run: reverse it and write it back into chars[]
						begin = false;
						// A trailing '.' stays at the end of the reversed run: "1.2." becomes
						// "2.1.".
						if(number.toString().endsWith(".")){
							number.deleteCharAt(number.length()-1);
							number.reverse();
							number.append(".");
						} else{
							number = number.reverse();
						}					
						for(int j = 0; j < number.length(); j++){
							chars[j+letterIdStart] = number.charAt(j);
						}
				}
		    } else if(
				//If char are number or english or '-' a run starts
		    	(c < 128 || c > 154) &&
		    		(	(c >= 48 && c <= 57) ||
					 	   (c >= 65 && c <= 90) ||
					       (c >= 97 && c <= 122) || 
					       c == '-'  || c == '.') ){
						   begin = true;
						   letterIdStart = i;
						   number.setLength(0);
						   number.append(c);
				}
			chars[i] = c;
		}
		// Reverses a run that reaches the end of the text.
		if(begin){
			//If we find numer in the end of representantion
			number = number.reverse();
			for(int j = 0; j < number.length(); j++){
				chars[j+letterIdStart] = number.charAt(j);
			}
		}
	 return new String(chars);
	 } catch(Exception e){
		 return "Fix Error";
	 }	     
	} 

   private static boolean hasNumeric(String text){
    int len = text.length();
    for(int i = 0; i < len; i++){
      char c;
      // A '.' alone counts as numeric.
      if((c = text.charAt(i)) == '.' || (c >= 48 && c <= 57)){
    	  	return true;
      }
    }
    return false;
  }
      
  private static boolean hasLatin(String text){
    int len = text.length();
    for(int i = 0; i < len; i++){
      char c;
      if(((c = text.charAt(i)) < 32 ||
       c >= 65) && (c >= 65 && c <= 122 || (c >= 123 && c <=127) || c == 65533)){
        return true;
      }
    }
    return false;
  }
  
  ///////////////////////////////////////////////////////////////////////////	
}
