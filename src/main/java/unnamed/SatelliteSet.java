/*
 * Synchronized list of satellite records, plus a list of seen satellite names used to set each
 * record's valid flag. Records are stored as copies. With checkFlag, a copy is valid when its code
 * is in the seen-name list, which setSatelliteFlag fills when called with isSet false and valid
 * true.
 */
package unnamed;

import java.util.Vector;

public final class SatelliteSet {
	private Vector satellites;

	private Vector seenNames;

	public boolean complete;


	public SatelliteSet() {
		satellites = new Vector();
		seenNames = new Vector();
		complete = true;
	}

	public SatelliteSet(SatelliteSet second) {
		satellites = new Vector();
		seenNames = new Vector();
		// Locks the source so its records and complete flag are read together. seenNames is not
		// copied, so checkFlag is false to keep each record's own valid flag.
		synchronized (second) {
			int count = second.satellites.size();
			for (int i = 0; i < count; i++) {
				SatelliteInfo a = (SatelliteInfo) second.satellites
						.elementAt(i);
				addSatellite(a, false);
			}
			complete = second.complete;
		}
	}

	public synchronized void addSatellite(SatelliteInfo info, boolean checkFlag) {
		// Builds a new record from the fields, so later changes to info's valid flag do not reach
		// the stored one.
		SatelliteInfo infoCopy = new SatelliteInfo(info.randomCode,
				info.elevation, info.azimuth, info.snr);
		if (!checkFlag) {
			infoCopy.valid = info.valid;
		} else {
			infoCopy.valid = containsName(info.randomCode);
		}
		satellites.addElement(infoCopy);
	}

	public synchronized boolean setSatelliteFlag(String name, boolean valid,
			boolean isSet) {
		// With isSet true, it updates the first record whose code equals name and reports whether
		// one was found. With isSet false, it only records the name as seen when valid is true,
		// and returns true.
		if (isSet) {
			int count = satellites.size();
			for (int i = 0; i < count; i++) {
				SatelliteInfo info = (SatelliteInfo) satellites.elementAt(i);
				if (info == null) {
					continue;
				}
				if (info.randomCode.equals(name)) {
					info.valid = valid;
					return true;
				}

			}

			return false;
		}
		if (valid) {
			seenNames.addElement(new String(name));
		}
		return true;
	}

	/**
	 * Only the records are cleared; seen names stay until clearNames.
	 */
	public synchronized void reset() {
		satellites.removeAllElements();
		complete = true;
	}

	public synchronized void clearNames() {
		seenNames.removeAllElements();
	}

	public synchronized int getSatelliteCount() {
		return satellites.size();
	}

	public synchronized SatelliteInfo getSatellite(int index) {
		// An out-of-range index returns null instead of throwing.
		if (index < 0 || index >= satellites.size()) {
			return null;
		} else {
			return (SatelliteInfo) satellites.elementAt(index);
		}
	}

	/**
	 * Not synchronized itself; its only caller, addSatellite, already holds the lock.
	 */
	private boolean containsName(String name) {
		int count = seenNames.size();
		for (int i = 0; i < count; i++) {
			String item = (String) seenNames.elementAt(i);
			if (item.equals(name)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns a string representation of this object.
	 */
	public final String toString() {
		// Numbers the records from 1, skips null entries and ends with the complete flag.
		StringBuffer buffer = new StringBuffer();
		int count = satellites.size();
		for (int i = 0; i < count; i++) {
			SatelliteInfo info = (SatelliteInfo) satellites.elementAt(i);
			if (info == null) {
				continue;
			}
			buffer.append("Satellite no. ").append(i + 1).append(":\n");
			buffer.append(info.toString()).append("\n");
		}

		buffer.append("Complete: ").append(complete);
		return buffer.toString();
	}
}
