/*
 * Draws a map scale bar with a distance label near the bottom-left of the canvas. A static
 * initializer picks the shorter or longer list of scale values from settings. The constructor
 * precomputes a zoom value per scale in the static fillings array and records the first scale at
 * or above MapView.zoomThreshold. On each paint, paintContent chooses a zoom value and calls
 * formatLabel, which rounds a distance in metric or imperial units and sets fillWidth. drawBar
 * then draws a bar of that width, so formatLabel must run before drawBar.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MapScaleBar extends BaseItem {

	public static int[] kM_scales = { 5000, 10000, 25000, 50000, 100000, 250000, 500000, 1000000, 2500000,
			5000000, 10000000, 25000000, 50000000, 100000000 };

	public static int[] scales = { 5000, 10000, 25000, 50000, 100000, 250000, 500000, 1000000, 2500000, 5000000 };

	public static int scalesCount;

	public int scaleIndex = 0;

	private int ylevel;

	public static int[] fillings;

	public int fillWidth;

	public int fillHeight;

	public static int v2ZoomStartIndex = 0;
	static {
		// With the big-scale setting equal to 1, the 14-entry list replaces the 10-entry one.
		if (Settings.isBigScale() == 1) {
			scales = kM_scales;
		}
		scalesCount = scales.length;
		// Setting v2ZoomStartIndex to scalesCount marks it as not yet found; the constructor
		// replaces it with a real index.
		v2ZoomStartIndex = scalesCount;
	}

	/**
	 * Konstruktor klasy MapScaleBar
	 */
	public MapScaleBar(int id, int m, boolean kilometric) {
		// Delegates with a ylevel of 0; the boolean argument is not used.
		this(id, m, 0);
	}

	/**
	 * Konstruktor klasy MapScaleBar
	 */
	public MapScaleBar(int id, int m, int ylevel) {
		super(id, "map", false);
		
		scaleIndex = indexOf(m);
		this.ylevel = ylevel;
		fillHeight = style.getFont().getHeight() * 16 / 10;
		// fillings is static, so each construction rebuilds the array shared by every instance.
		fillings = new int[getScales().length];
		for (int i = 0; i < fillings.length; i++) {
			fillings[i] = (int) (getScales()[i] * 1.694914);
			// Scales at or above the threshold get the extra 8.982708287 factor, which formatLabel
			// divides back out when largeScales is true.
			if (getScales()[i] >= MapView.zoomThreshold) {

				if (v2ZoomStartIndex == scalesCount) {// set first zoomlevel
														// occurrence
					v2ZoomStartIndex = i;
				}
				fillings[i] = (int) (fillings[i] * 8.982708287);
			}

		}
		this.defaultLength = 7;
	}

	public final void drawBar(Graphics gc, int x, int y, String label) {
		gc.setColor(0x000000);
		TextUtils.drawText(gc, label, x, y - style.getFont().getHeight(), Graphics.LEFT
				| Graphics.TOP, style);
		// The bar is split into quarters; white 1-pixel lines inside the black strip cover the 2nd
		// and 4th quarters, producing alternating segments.
		int sgmSize = fillWidth / 4;
		gc.setColor(0x000000);
		gc.fillRect(x, y, fillWidth, 3);
		gc.setColor(0xffffff);
		for (long i = x + sgmSize; i < x + fillWidth; i = i + sgmSize * 2) {
			gc.fillRect((int) i, y + 1, sgmSize - 1, 1);
		}

	}

	public final String formatLabel(int m, int width, boolean largeScales) {

		String unit;
		float s = ((float) m) / 10000;
		if (largeScales) {
			s /= 8.982708287;
		}

		int len = 0, ft = 0;
		boolean kM = false;
		// The target bar length is a fifth of the width. Metric example: m=20000, width 240 gives
		// s=2 and factor 48, so need is 96 m, rounded to 100, and fillWidth is 50 px.
		int factor = width / 5;
		int units;
		if ((units = MainScreenManager.getInstance().settings.gameSettings.speedIndex) == 0) {

			int need = (int) (factor * s);
			need = roundDistance(need);
			fillWidth = (int) (need / s);
			if (need >= 1000) {
				kM = true;
				need /= 1000;
			}
			ft = need;

		} else {
			// Imperial example with s=2 and factor 48: 32808*2*48/10000 is 314 ft, rounded to 300,
			// and fillWidth is 0.3048037*300/2, or 45 px.
			long need = (long) (32808 * s);
			need = need * factor;
			need = need / 10000;
			if (need < 4500) {
				ft = (int) (need);
				ft = roundDistance((int) ft);
			} else {
				kM = true;
				// From 4500 ft upward the distance is rounded to the nearest whole mile of 5280
				// ft, then the mile count is rounded again and the width is recomputed from it.
				ft = (int) (2640 + (need)) / 5280 * 5280;
			}
			fillWidth = (int) (0.3048037F * ft / s);
			if (kM == true) {
				ft = (int) (ft / 5280);
				ft = roundDistance((int) ft);
				fillWidth = (int) (0.3048037F * ft * 5280 / s);
			}
		}
		if (kM == false) {
			unit = units == 0 ? LocaleStrings.getInstance().lookup("ScaleM") : LocaleStrings.getInstance().lookup(
								"FeetMap");

			len = ft;
		} else {

			unit = units == 0 ? LocaleStrings.getInstance().lookup("ScaleKM") : LocaleStrings.getInstance().lookup(
									"MilesMap");
			len = ft;
		}

		return len + " " + unit;
	}

	/**
	 * Rounds half-up at each power of ten below the leading digit, leaving one significant digit:
	 * 314 becomes 319 then 310, then 360 then 300; 96 becomes 101 then 100.
	 */
	private static int roundDistance(int length) {
		int ln = String.valueOf(length).length();
		int d = ln - 1;
		int e = 1;
		for (int i = 0; i < d; i++) {
			e *= 10;
			length = length + 5 * (e / 10);
			length = length / e * e;
		}
		return length;
	}

	public final int indexOf(int m) {
		for (int i = 0; i < getScales().length; i++) {
			if (m == getScales()[i]) {
				return i;
			}
		}
		// Returns -1 for a value that is not in the active scale list.
		return -1;
	}

	/**
	 * SKALE
	 */
	public int[] getScales() {
		return scales;
	}

	public boolean animate() {
		return false;
	}

	public Object getContent() {
		return null;
	}

	public int getContentHeight() {
		return 0;
	}

	public int getContentWidth() {
		return 0;
	}

	public String getLabel() {
		return null;
	}

	public int handleKey(int keyCode, int gameAction) {
		return 0;
	}

	public void paintContent(int x, int y, int width, int height, Graphics gc) {
		int zoom;
		Canvas rect = MainScreenManager.getCanvas();
		int w = rect.getWidth();
		int h = rect.getHeight();
		gc.setClip(0, 0, w, h);
		MapView me = MainScreenManager.getInstance().settings.mapView;
		// Map type 0 uses the precomputed value for the current scale; other types convert the
		// live zoom scale, rounding to the nearest integer.
		if (me.getMapType() == 0) {
			zoom = fillings[scaleIndex];

		} else {
			float s = me.getZoomScale();

			zoom = (int) (s * 10000 + 0.5);
		}
		String label = formatLabel(zoom, rect.getWidth(),
				scaleIndex >= v2ZoomStartIndex ? true : false);
		// The bar is centred vertically around ylevel plus half of fillHeight above the bottom
		// edge, at a fixed x of 8.
		int yl = h - ylevel - (fillHeight / 2);
		drawBar(gc, 8, yl, label);

	}

	public void setContent(Object content) {
		scaleIndex = indexOf(((Integer) content).intValue());

	}

	public void setText(String text) {

	}

}
