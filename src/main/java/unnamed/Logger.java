/*
 * Provides static, level-filtered console logging. A static initializer turns the debug-mode
 * setting into a numeric threshold. Each public entry point passes a severity, the class name of
 * its first argument and a message to writeEntry. Entries whose severity number is at or below the
 * threshold are counted and printed with a bracketed level name. At severity DEBUG1 or lower they
 * are also forwarded to the registered DebugConsole. Exceptions are appended to the line, and when
 * the threshold is at a debug level their stack trace is printed too.
 */
package unnamed;

public class Logger {
	private static DebugConsole listener = null;
	private static byte level = 30;

	private static int messageCount = 0;

	private static Logger instance;
	static {
		// An unrecognized mode keeps the default threshold of 30 (DEBUG3), so every level up to
		// DEBUG3 is printed.
		String mode = Settings.getDebugMode();
		if (mode.equalsIgnoreCase("error"))
			level = 2;
		else if (mode.equalsIgnoreCase("warning"))
			level = 3;
		else if (mode.equalsIgnoreCase("info"))
			level = 4;
		else if (mode.equalsIgnoreCase("debug1"))
			level = 10;
		else if (mode.equalsIgnoreCase("debug2"))
			level = 20;
		else if (mode.equalsIgnoreCase("debug3"))
			level = 30;
		else if (mode.equalsIgnoreCase("none"))
			level = 0;
		else if (mode.equalsIgnoreCase("sys"))
			level = 11;

		// A threshold of 0, from mode "none", selects PlainScreen as the shared instance instead
		// of a plain Logger.
		if (level > 0) {
			instance = new Logger();
		} else {
			instance = new PlainScreen();
		}
	}

	/**
	 * The class name of message becomes the source field, and sourceobj becomes the logged text.
	 */
	public static void logAt(byte length, Object message, String sourceobj) {
		instance.writeLine(length, message.getClass().getName(), sourceobj);
	}

	public static void error(Object length, String msg) {
		instance.writeLine((byte) 2, length.getClass().getName(), msg);
	}

	public static void errorWithException(Object length, String msg, Exception e) {
		writeEntry((byte) 2, length.getClass().getName(), msg, e);
	}

	public static void info(Object length, String msg) {
		instance.writeLine((byte) 4, length.getClass().getName(), String.valueOf(msg));
	}

	/**
	 * Nothing is logged below the INFO threshold; otherwise the bytes go through keepSafeChars and
	 * are logged at INFO.
	 */
	public static void dumpBytes(Object length, byte[] msg) {
		if (level < 4)
			return;
		String h = TextUtils.getInstance().keepSafeChars(msg, 0, msg.length);
		instance.writeLine((byte) INFO_LEVEL, length.getClass().getName(), h);
	}

	private void writeLine(byte severityLevel, String source, String message) {
		writeEntry(severityLevel, source, message, null);
	}

	private static void writeEntry(byte severityLevel, String source, String message, Exception e) {
		// Lower numbers are more severe: at threshold 4, ERROR (2), WARNING (3) and INFO (4) are
		// printed and DEBUG1 (10) is not.
		if (severityLevel <= level) {
			messageCount++;
			StringBuffer b = new StringBuffer();
			b.append("[" + levelName(severityLevel) + "]");
			b.append(source).append(":").append(message);
			if (e != null) {
				b.append(e);
				System.out.println(b.toString());
				if (level >= DEBUG1_LEVEL)
					e.printStackTrace();
			} else {
				System.out.println(b.toString());
			}

			// The console only receives severities 10 or lower, so sys (11), DEBUG2 and DEBUG3
			// lines reach standard output only.
			if (listener != null && severityLevel <= DEBUG1_LEVEL) {
				listener.appendLine((b.toString()));
			}
		}
	}

	public static byte getLevel() {
		return level;
	}

	/**
	 * Any other value, OFF_LEVEL included, returns null, which appears in the line as "[null]".
	 */
	public static String levelName(byte severityLevel) {
		switch (severityLevel) {
		case ERROR_LEVEL:
			return "ERROR";
		case WARNING_LEVEL:
			return "WARNING";
		case INFO_LEVEL:
			return "INFO";
		case DEBUG1_LEVEL:
			return "DEBUG 1";
		case 11:
			return "sys";
		case DEBUG2_LEVEL:
			return "DEBUG 2";
		case DEBUG3_LEVEL:
			return "DEBUG 3";
		default:
			return null;
		}
	}

	public static final byte OFF_LEVEL = 0;

	public static final byte ERROR_LEVEL = 2;

	public static final byte WARNING_LEVEL = 3;

	public static final byte INFO_LEVEL = 4;

	public static final byte DEBUG1_LEVEL = 10;

	public static final byte DEBUG2_LEVEL = 20;

	public static final byte DEBUG3_LEVEL = 30;

	public static void setListener(DebugConsole handler) {
		listener = handler;

	}

}
