package unnamed;

/**
 * Record types of the RMS storage (RmsStorage implements it): keys 0 to 9 and their names; type 0 is the index.
 */
public interface StorageKeys {
	public static final Integer INDEX = new Integer(0);
	public static final Integer CONFIG = new Integer(1);
	public static final Integer PREFERENCES = new Integer(2);
	public static final Integer PROFILE_NAME = new Integer(3);
	public static final Integer ROUTE = new Integer(4);
	public static final Integer ROUTE_SETTINGS = new Integer(5);
	public static final Integer STRING_SETTING = new Integer(6);
	public static final Integer ITEMS = new Integer(7);
	public static final Integer IMAGES = new Integer(8);
	public static final Integer SOUNDS = new Integer(9);

	/**
	 * Indexed by the key values above; used in log messages.
	 */
	public static final String[] TYPE_NAMES = { "index", "config", "preferences", "profile name", "route",
			"route settings", "string setting", "items", "images", "sounds" };
}
