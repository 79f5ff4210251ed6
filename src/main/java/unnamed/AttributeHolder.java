package unnamed;

/**
 * Keyed attribute store: numbered slots whose typed reads fall back to the parent chain when unset.
 */
public abstract class AttributeHolder {
	public final String name;
	public final AttributeHolder parent;
	private final Object[] slots;

	public AttributeHolder(String name, AttributeHolder parent, int slotCount) {
		this.name = name;
		this.parent = parent;
		this.slots = new Object[slotCount];
	}

	/**
	 * Stores any object value (Font, Slot, TranslucentFill ...); null clears the slot.
	 */
	public final void setAttribute(byte key, Object value) {
		slots[key] = value;
	}

	public final void setAttribute(byte key, int value) {
		slots[key] = new Integer(value);
	}

	public final void setAttribute(byte key, byte value) {
		slots[key] = new Byte(value);
	}

	public final void setAttribute(byte key, boolean value) {
		slots[key] = new Boolean(value);
	}

	/**
	 * This holder's own value of the slot, or null; the parent is not asked.
	 */
	public final Object getAttribute(byte key) {
		return slots[key];
	}

	/**
	 * Byte slot: own value if numeric, otherwise the parent's, and 0 at the root.
	 */
	public final byte getFlag(byte key) {
		Object value = slots[key];
		if (value instanceof Byte) {
			return ((Byte) value).byteValue();
		}
		if (value instanceof Integer) {
			return (byte) ((Integer) value).intValue();
		}
		if (parent == null) {
			return 0;
		}
		return parent.getFlag(key);
	}

	/**
	 * Int slot: own value if numeric, otherwise the parent's, and 0 at the root.
	 */
	public final int getMargin(byte key) {
		Object value = slots[key];
		if (value instanceof Integer) {
			return ((Integer) value).intValue();
		}
		if (value instanceof Byte) {
			return ((Byte) value).byteValue();
		}
		if (parent == null) {
			return 0;
		}
		return parent.getMargin(key);
	}

	/**
	 * Boolean slot: own value if set, otherwise the parent's, and false at the root.
	 */
	public final boolean getBoolean(byte key) {
		Object value = slots[key];
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		if (parent == null) {
			return false;
		}
		return parent.getBoolean(key);
	}
}
