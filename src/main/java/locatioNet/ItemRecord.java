package locatioNet;

// Records are '^' delimited: the first character is the record type, then
// one value per field, then an optional map point.

public final class ItemRecord {
	/**
	 * These are field counts indexed by record type. Types 5 and 6 have no fields, and fieldCount
	 * is the number of types, not a number of fields.
	 */
	private static final int fieldCounts[] = { 11, 19, 13, 17, 3, 0, 0 };
	protected static final int fieldCount = fieldCounts.length;
	protected String fields[];
	private String extensions[];
	protected final int type;
	protected MapPoint subItem;
	static int instanceCount = 0;

	protected ItemRecord(final ItemRecord other) {
		type = other.type;
		if (other.subItem != null) {
			subItem = new MapPoint(other.subItem);
		} else {
			subItem = null;
		}
		extensions = other.extensions;
		// The array is sized from the type, so other.fields must hold at least that many entries.
		// The extensions array is shared with other, not copied.
		fields = new String[fieldCounts[type]];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = new String(other.fields[i]);
		}
	}

	protected ItemRecord(final String fileRecord) {
		int last, end;
		int fieldIndex;

		// The type is the first character read as a digit, so a record starting with "3" has type
		// 3. Anything outside 0 to fieldCount-1 is rejected before the fields array is sized.
		type = fileRecord.charAt(0) - 48;
		if ((type < 0) || (type >= fieldCount)) {
			throw new IllegalArgumentException("Unknown record type: "
					+ fileRecord.charAt(0));
		}

		fields = new String[fieldCounts[type]];

		fieldIndex = 0;
		last = 1;
		// Field i is the text between consecutive '^' characters, with the first '^' expected at
		// index 1. For example "2^a^^b^" gives "a", "" and "b", and fields beyond those stay null
		// until the fill loop below.
		for (end = 2; ((end < fileRecord.length()) && (fieldIndex < fieldCounts[type])); end++) {
			if (fileRecord.charAt(end) == '^') {
				fields[fieldIndex++] = fileRecord.substring(last + 1, end);
				last = end;
			}
		}
		// Any token after the fields is the map point.
		for (; ((end < fileRecord.length()) && (fieldIndex < fieldCounts[type] + 1)); end++) {
			if (fileRecord.charAt(end) == '^') {
				subItem = new MapPoint(fileRecord.substring(last + 1, end));
				last = end;
			}
		}
		// Fields missing from the record are empty.
		for (int i = 0; i < fields.length; i++) {
			if (fields[i] == null) {
				fields[i] = "";
			}
		}
	}

	protected ItemRecord(final int type) {
		// Only this constructor counts instances.
		instanceCount++;
		this.type = type;
		fields = new String[fieldCounts[this.type]];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = "";
		}
		subItem = null;
		extensions = null;
	}

	// Build string and return it (contains actual tokens).
	public final String toString() {
		final StringBuffer str = new StringBuffer(type + "^");
		for (int i = 0; i < fields.length; i++) {
			str.append(fields[i] + "^");
		}
		if (subItem != null) {
			str.append(subItem.toString() + "^");
		}
		return str.toString();
	}

	// Make empty string all string values.
	protected final void clear() {
		if (fields != null) {
			for (int i = 0; i < fields.length; i++) {
				if (fields[i] != null) {
					fields[i] = "";
				}
			}
		}
		if (subItem != null) {
			subItem.clear();
		}
		extensions = null;
	}

	// Destroy current (if it exists) and create a new one based on other's
	// data.
	protected final void copyFrom(final ItemRecord other) {
		// Same number of fields only if same type.
		final int size = Math.min(other.fields.length, fields.length);
		fields = new String[size];
		for (int i = 0; i < size; i++) {
			fields[i] = other.fields[i];
		}
		if (other.extensions == null) {
			extensions = null;
		} else {
			extensions = new String[other.extensions.length];
			for (int i = 0; i < other.extensions.length; i++) {
				extensions[i] = other.extensions[i];
			}
		}
		if (other.subItem == null) {
			subItem = null;
		} else {
			subItem = new MapPoint();
			subItem.copyFrom(other.subItem);
		}
	}

	// Return true if there is such an attribute.
	public final boolean hasAttribute(final int attribute) {
		// Attributes past the field count are accepted only if getValue derives them from other
		// fields.
		if ((attribute >= fields.length) && (attribute != 100)
				&& (attribute != 101) && (attribute != 102)
				&& (attribute != 105)
				&& (attribute != 107) && (attribute != 14) && (attribute != 110)) {
			return false;
		}
		return true;
	}

	// Given an attribute number return the matching data for this item.
	public final String getValue(final int attribute) {
		// A real field always wins over a derived value. The branches for 10, 13 and 14 are
		// reached only when this record has fewer fields than that index.
		if (attribute < fields.length) {
			return fields[attribute];
		}
		if (attribute == 100) {
			return buildTitle();
		}
		if (attribute == 101) {
			return buildNameWithBrand();
		}
		if (attribute == 13) {
			return fieldValue(13);
		}
		if (attribute == 102) {
			return buildShortName();
		}
		if (attribute == 10) {
			if (fieldValue(10).length() == 0) {
				return buildDescription();
			}
			return fieldValue(10);
		}
		if (attribute == 107) {
			if (fieldValue(10).length() == 0) {
				return buildDescription();
			}
			return fieldValue(10) + " - " + buildDescription();
		}
		if (attribute == 105) {
			return buildDescription();
		}
		if (attribute == 110) {
			if (extensions != null) {
				return MapMIDlet.stripPhoneNumber(fieldValue(14));
			}
			return "";
		}
		if (attribute == 111) {
			// Null means absent and "" means present, so callers must test for null rather than
			// for emptiness. Extensions are name/value pairs, with names at even indexes.
			String to_return = null; // No extensions means no recommendation.
			if (extensions != null) {
				for (int k = 0; k < extensions.length; k += 2) {
					if (extensions[k].equals("\u05d4\u05de\u05dc\u05e6\u05d4")) {
						to_return = ""; // This item is recommended.
					}
				}
			}
			return to_return;
		}

		if (attribute == 112) {
			String to_return = null; // No extensions means no coupon.
			if (extensions != null) {
				for (int k = 0; k < extensions.length; k += 2) {
					if (extensions[k].equals("DCOUPON")
							&& extensions[k + 1].equals("1")) {
						to_return = ""; // This item has a coupon.
					}
				}
			}
			return to_return;
		}

		return "";
	}

	// Value of the given field, or empty if this record type has no such
	// field.
	private String fieldValue(final int index) {
		if ((index >= 0) && (index < fields.length) && (fields[index] != null)) {
			return fields[index];
		}
		return "";
	}

	// Full description, depending on the record type.
	private String buildDescription() {
		switch (type) {
		case 0:
			return buildSummary();
		case 1:
			return buildType1Description();
		case 2:
			return buildSummary();
		case 3:
			return buildType3Description();
		default:
			// Types 4 and above return this text because their records are too short for the field
			// indexes used by the builders.
			return "itemFullDescription error, no type";
		}
	}

	// Assemble a summary text for this item.
	private String buildSummary() {
		final StringBuffer text = new StringBuffer();
		String temp;
		text.append(buildTitle());
		if ((fields[8].length() != 0) && (!fields[8].equals("0"))) {
			if (text.length() > 0) {
				text.append(" ");
			}
			text.append(fields[8]);
		}

		if ((temp = buildNameWithBrand()).length() > 0) {
			if (text.length() > 0) {
				text.append(", ");
			}
			text.append(temp);
		} else {
			if ((text.length() > 0) && (fields[9].length() > 0)) {
				text.append(", ");
			}
			text.append(fields[9]);
		}

		return text.toString();
	}

	// Complete description.
	private String buildType1Description() {
		final StringBuffer text = new StringBuffer();

		text.append(fields[11]);

		if (fields[13].length() > 0) {
			text.append(", ");
			text.append(fields[13]);
		}

		// Summary
		if (buildSummary().length() > 0) {
			text.append(", ");
			text.append(buildSummary());
		}

		// Phone (only if extensions!)
		if ((extensions != null) && (extensions.length != 0)) {
			if (fields[14].length() > 0) {
				text.append(", ");
				text.append(fields[14]);
			}
		}

		return text.toString();
	}

	// Complete description.
	private String buildType3Description() {
		final StringBuffer text = new StringBuffer();
		text.append(fields[11]);

		// Summary
		text.append(", ");
		text.append(buildSummary());

		// Phone
		if (fields[14].length() > 0) {
			text.append(", ");
			text.append(fields[14]);
		}

		return text.toString();
	}

	/**
	 * Field 4 is followed by field 3 in parentheses, or field 3 alone when field 4 is empty.
	 */
	private String buildNameWithBrand() {
		final StringBuffer line = new StringBuffer();

		if (fieldValue(4).length() > 0) {
			line.append(fields[4]);
			if (fields[3].length() > 0) {
				line.append(" (");
				line.append(fields[3]);
				line.append(")");
			}
		} else {
			line.append(fieldValue(3));
		}

		return line.toString();
	}

	/**
	 * Tries field 4 (with field 3 after a comma), then field 3 alone, then field 2.
	 */
	private String buildShortName() {
		final StringBuffer line = new StringBuffer();

		if (fieldValue(4).length() > 0) {
			line.append(fields[4]);
			if (fields[3].length() > 0) {
				line.append(", ");
				line.append(fields[3]);
			}
		} else if (fieldValue(3).length() > 0) {
			line.append(fields[3]);
		} else if (fieldValue(2).length() > 0) {
			line.append(fields[2]);
		}

		return line.toString();
	}

	/**
	 * Joins fields 6, 5 and 7 in that order, with no separators.
	 */
	private String buildTitle() {
		final StringBuffer line = new StringBuffer();
		if (fieldValue(6).length() > 0) {
			line.append(fields[6]);
		}
		if (fieldValue(5).length() > 0) {
			line.append(fields[5]);
		}
		if (fieldValue(7).length() > 0) {
			line.append(fields[7]);
		}
		return line.toString();
	}

	// Return true if these records are are generally the same. At least good
	// enough to combine into one item.
	public final boolean sameAs(final ItemRecord b) {
		if (b.type != type) {
			return false;
		}
		if (subItem != null) {
			if (!subItem.isSamePoint(b.subItem)) {
				return false;
			}
		} else if (b.subItem != null) {
			return false;
		}
		// The description field is not compared.
		final int SUMMARY_EXCLUSION_MASK = (1 << 10);

		// The types are equal here, so both arrays have the same length.
		for (int i = 0; i < fields.length; i++) {
			if (((SUMMARY_EXCLUSION_MASK & (1 << i)) == 0)
					&& (!fields[i].equals(b.fields[i]))) {
				return false;
			}
		}
		return true;
	}

	// Copy field values into existing data.
	public final void mergeFrom(final ItemRecord other) {
		// Same number of fields only if same type.
		final int size = Math.min(other.fields.length, fields.length);
		for (int i = 0; i < size; i++) {
			// Empty or null values never overwrite existing data. Extensions and subItem, however,
			// are replaced completely, even by null.
			if ((other.fields[i] != null) && (other.fields[i].length() > 0)) {
				fields[i] = other.fields[i];
			}
		}
		if (other.extensions == null) {
			extensions = null;
		} else {
			extensions = new String[other.extensions.length];
			for (int i = 0; i < other.extensions.length; i++) {
				extensions[i] = other.extensions[i];
			}
		}

		if (other.subItem == null) {
			subItem = null;
		} else {
			subItem = new MapPoint();
			subItem.copyFrom(other.subItem);
		}
	}

	/**
	 * Each extension pair becomes a "name:value" line. Names that contain "phone" or the second
	 * matched word get Strings.text[6] as their label.
	 */
	protected final String getExtensionsText() {
		switch (type) {
		case 0:
			return "";
		case 1: {
			final StringBuffer line = new StringBuffer();
			if (extensions != null) {
				for (int i = 0; i < extensions.length; i += 2) {
					if (i > 0) {
						line.append('\n');
					}

					if ((extensions[i].toLowerCase().indexOf("phone") != -1)
							|| (extensions[i].toLowerCase().indexOf("\u05d8\u05dc\u05e4\u05d5\u05df") != -1)) {
						line.append(Strings.text[6] + ":"
								+ extensions[i + 1]);
					} else {
						line.append(extensions[i] + ":" + extensions[i + 1]);
					}
				}
			} else {
				line.append("");
			}
			return line.toString();
		}
		case 2:
			return "";
		case 3: {
			final StringBuffer line = new StringBuffer();
			if (extensions != null) {
				for (int i = 0; i < extensions.length; i += 2) {
					if (i > 0) {
						line.append('\n');
					}
					if ((extensions[i].toLowerCase().indexOf("phone") != -1)
							|| (extensions[i].toLowerCase().indexOf("\u05d8\u05dc\u05e4\u05d5\u05df") != -1)) {
						line.append(Strings.text[6] + ":"
								+ extensions[i + 1]);
					} else {
						line.append(extensions[i] + ":" + extensions[i + 1]);
					}

				}

			} else {
				line.append("");
			}
			return line.toString();
		}
		case 4:
			return "";
		default:
			return "getExtensions error, no type";
		}
	}

	// Collect the coupon content extensions for display.
	protected final String getCouponContent() {
		final StringBuffer line = new StringBuffer();
		if (extensions != null) {
			for (int i = 0; i < extensions.length; i += 2) {
				if (extensions[i].equals("CouponContent")) {
					line.append(extensions[i + 1]);
				}
			}
		}
		return line.toString();
	}

	// Store the extensions (name/value pairs) and copy any phone value into
	// the phone field.
	protected final void setExtensions(final String[] extensions) {
		// Stores the array as given, so later changes to it by the caller show through here.
		this.extensions = extensions;
		if (this.extensions != null) {
			for (int i = 0; i < this.extensions.length; i += 2) {
				// Field 14 is set only for types with more than 14 fields and only for complete
				// pairs. If several pairs match, the last one wins.
				if ((fields.length > 14) && (i + 1 < this.extensions.length)
						&& ((this.extensions[i].toLowerCase().indexOf("phone") != -1)
						|| (this.extensions[i].toLowerCase().indexOf("\u05d8\u05dc\u05e4\u05d5\u05df") != -1))) {
					fields[14] = this.extensions[i + 1];
				}
			}
		}
	}
}
