/*
 * Holds one satellite's readings: a PRN string, elevation, azimuth and signal-to-noise ratio. -1
 * marks numeric fields not yet set, and valid stays false even in the full constructor. toString
 * lays the values out one labelled line each.
 */
package unnamed;

public final class SatelliteInfo {
	public String randomCode = "";
	public int elevation = -1;
	public int azimuth = -1;
	public int snr = -1;
	public boolean valid = false;

	// ~ Constructors
	// ----------------------------------------------------------------

	public SatelliteInfo() {
	}

	/**
	 * The flag is left false, so callers must set valid themselves after checking the readings.
	 */
	public SatelliteInfo(String prn, int elevation, int azimuth, int snr) {
		this.randomCode = prn;
		this.elevation = elevation;
		this.azimuth = azimuth;
		this.snr = snr;
		this.valid = false;
	}

	// ~ Methods
	// ------------------------------------------------------------------------

	public final String toString() {
		StringBuffer buffer;
		(buffer = new StringBuffer()).append("Pseudo random number: ")
				.append(this.randomCode).append("\n");
		buffer.append("Elevation in degrees: ").append(this.elevation).append("\n");
		buffer.append("Azimuth in degrees: ").append(this.azimuth).append("\n");
		buffer.append("Signal to noise ratio: ").append(this.snr).append("\n");
		return buffer.toString();
	}
}
