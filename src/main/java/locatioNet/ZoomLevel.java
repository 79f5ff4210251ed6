/*
 * Holds the scale and view size of one map zoom level. scale is a fixed-point factor in units of
 * 1/10000, taken from the stored map type when one exists or from defaults. computeLayout derives
 * the view and tile sizes from it.
 */
package locatioNet;

public final class ZoomLevel {

	int mapScale;

	int type;

	int scale;

	int halfScale;

	float metersPerPixel;

	int viewWidth;

	int viewHeight;

	int tileWidth;

	int tileHeight;

	int offsetX;

	int offsetY;

	short state;

	Tile firstTile;

	Tile secondTile;

	ZoomLevel previous;

	ZoomLevel(int mapScale, int type) {
		state = 0;
		firstTile = null;
		secondTile = null;
		previous = null;
		this.mapScale = mapScale;
		this.type = type;
		if (type == 2) {
			scale = MapMIDlet.loadMapType(type);
			if (scale == -1) {
				scale = 30000;
				return;
			}
		} else if (type == 3) {
			this.mapScale = 1788;
			scale = MapMIDlet.loadMapType(type);
			if (scale == -1) {
				setScale((int) (this.mapScale * 1.694914));
				return;
			}
		} else if (type == 1) {
			scale = MapMIDlet.loadMapType(type);
			if (scale == -1) {
				switch (this.mapScale) {
				case 50000:
					scale = 80060;
					return;
				case 100000:
					scale = 160130;
					return;
				case 250000:
					scale = 633640;
					return;
				case 400000:
					scale = 679690;
					return;
				default:
					this.mapScale = 100000;
					scale = 160130;
					return;
				}
			}
		} else {
			// Only setScale also sets halfScale and metersPerPixel. The direct scale assignments
			// above leave both unchanged.
			setScale((int) (this.mapScale * 1.694914));
		}
	}

	final boolean computeLayout(int width, int height) {
		int factor;
		if (type != 3) {
			factor = 4;
		} else {
			factor = 5;
		}
		// Example: width 240 and scale 16949 give viewWidth 96, then tileWidth 162 after rounding
		// down to even. viewWidth then becomes 162 * 10000 / 16949 = 95, so the view matches the
		// tile.
		viewWidth = factor * width / 10;
		viewHeight = factor * height / 10;
		// tile sizes are rounded down to even values
		tileWidth = viewWidth * scale / 10000;
		tileWidth /= 2;
		tileWidth *= 2;
		viewWidth = tileWidth * 10000 / scale;
		tileHeight = viewHeight * scale / 10000;
		tileHeight /= 2;
		tileHeight *= 2;
		viewHeight = tileHeight * 10000 / scale;
		// Adding 5000 rounds to the nearest unit. A panelWidth of 240 at scale 16949 gives 203.
		offsetX = (BaseScreen.panelWidth * scale / 2 + 5000) / 10000;
		offsetY = (BaseScreen.bottomBarY * scale / 2 + 5000) / 10000;
		return true;
	}

	final void reset() {
		firstTile = null;
		secondTile = null;
		previous = null;
	}

	final void setScale(int scale) {
		this.scale = scale;
		halfScale = (this.scale + 1) / 2;

		// Float division keeps the fraction; 16949 gives about 1.69.
		metersPerPixel = this.scale / 10000f;
	}
}
