/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. It keeps the light
 * level it was given and writes it to the log; there is no backlight to drive here.
 */
package com.nokia.mid.ui;

public class DeviceControl {

	private static int[] levels = new int[4];

	public static void setLights(int num, int level) {
		if (level < 0 || level > 100) {
			throw new IllegalArgumentException("level " + level);
		}
		levels[num] = level;
		System.out.println("DeviceControl.setLights(" + num + ", " + level + ")");
	}

	public static int getLights(int num) {
		return levels[num];
	}
}
