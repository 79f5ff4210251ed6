/*
 * A cached map tile holding grid position, zoom, image data and usage, chained through next. reset
 * marks it empty with -1 coordinates but keeps icon. wrapText fits text to 95 percent of the first
 * square's view width.
 */
package locatioNet;

import javax.microedition.lcdui.Image;

public final class Tile {

	byte[] imageData;
	Image image;
	long lastUsed;
	int tileX;
	int tileY;
	int zoom;
	MapPoint[] symbols;
	int usage;
	MapPoint icon;
	MapPoint thumb;
	Tile next;

	String[] lines;

	Tile() {
		lines = null;
		reset();
		icon = new MapPoint();
	}

	protected final void wrapText(String text) {
		lines = BaseScreen.wrapText(text,
				MapMIDlet.instance.navigationManager.firstSquare.viewWidth * 95 / 100, 0,
				Fonts.hintFont);
	}

	final void reset() {
		tileX = -1;
		tileY = -1;
		zoom = -1;
		symbols = null;
		usage = 0;
		thumb = null;
		imageData = null;
		image = null;
		lastUsed = 0L;
		lines = null;
	}

}
