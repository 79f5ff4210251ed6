/*
 * Shows a map model as a focusable item. It paints the model, draws a crosshair at the item centre
 * when not tracking, and turns game actions into pans. updateView clears the model's cache, sets
 * its zoom for a new size and decides whether rotation is active. animate reports whether a
 * repaint is due, combining a local request flag with the model's own refresh result.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MapScreen extends BaseItem implements Animatable, SoftKeyLabels {

	public MapView 	mapModel;
	public boolean 			crosshairVisible;
	/**
	 * Set by requestRefresh and cleared by the next animate call.
	 */
	private boolean			pendingRefresh;
	private static int		crosshairSize;

	public MapScreen(int id, String styleName, boolean focusable, MapView mapModel, int width, int height, boolean tracking) {
		super(id, styleName, "map", focusable);
		// The size is static, so the last instance built sets it for all. width 320 gives 16, and
		// width 100 gives 5.
		crosshairSize = 10 * width / 200;
		this.pendingRefresh = false;
		this.mapModel = mapModel;
		this.updateView(width, height, tracking);
	}

	public final void updateView(int width, int height, boolean tracking) {
		this.mapModel.clearCache();
		GameSettings gameSettings = MainScreenManager.getInstance().settings.gameSettings;
		int toZ = this.mapModel.zoomMode;

		// Only with soundOn 1 and tracking set is the zoom forced to gameSettings.volume and the
		// center locked.
		if (gameSettings.soundOn == 1 && tracking) {
			if (toZ != gameSettings.volume) {
				toZ = gameSettings.volume;
			}

			this.mapModel.rotationActive = true;

		} else {
			this.mapModel.rotationActive = false;
		}

		this.mapModel.setZoom(width, height, toZ, false);
		this.crosshairVisible = !tracking;
	}

	public final void handleInput(MapMarker trace) {
		this.mapModel.addMarker(trace);
	}

	public final Object getContent() {
		return this.mapModel;
	}

	public final void setFocusedMarkerId(int markerId) {
		this.mapModel.focusedIndex = markerId;
	}

	public final int getContentHeight() {
		return this.height;
	}

	public final int getContentWidth() {
		return this.width;
	}

	/**
	 * Directions 1 and 6 pan by a tenth of rotatedHeight, and 2 and 5 by a tenth of rotatedWidth.
	 * A step under 10 gives 0. This always returns 0.
	 */
	public final int handleKey(int keyCode, int gameAction) {
		switch (gameAction) {
		case 1:
		case 6:
			// Key codes 56 and 50 never pan vertically, and 54 and 52 never pan sideways, whatever
			// game action they bring.
			if (keyCode != 56 && keyCode != 50) {
				this.moveCursor(gameAction, this.mapModel.rotatedHeight / 10);
			}
			break;

		case 2:
		case 5:
			if (keyCode != 54 && keyCode != 52) {
				this.moveCursor(gameAction, this.mapModel.rotatedWidth / 10);
			}
			break;

		default:
			break;
		}

		return 0;
	}

	private final void moveCursor(int direction, int pixels) {
		// While the model's trackingLocked is set, key panning is ignored.
		if (!this.mapModel.trackingLocked) {
			this.mapModel.pan(direction, pixels);
		}
	}

	public final void paintContent(int x, int y, int width, int height, Graphics g) {
		this.mapModel.paintAt(g, x, y);

		// Each crosshair arm reaches crosshairSize pixels each way from the centre, so width 320
		// draws two lines of 33 pixels.
		if (crosshairVisible) {
			int centerX = x + width / 2;
			int centerY = y + height / 2;
			g.setColor(-16777216);

			g.drawLine(centerX - crosshairSize, centerY, centerX + crosshairSize, centerY);

			g.drawLine(centerX, centerY - crosshairSize, centerX, centerY + crosshairSize);
		}
	}

	/**
	 * Does nothing, so getContent keeps returning mapModel.
	 */
	public final void setContent(Object imageResource) {
	}

	public final String getSelectLabel() {
		return null;
	}

	public final String getCloseLabel() {
		return null;
	}

	public final int exitFocus() {
		// Leaving focus first selects whatever lies at the map centre, then returns -1000 to the
		// caller.
		this.mapModel.selectAtCenter();
		return -1000;
	}

	public final int enterFocus() {
		return 0;
	}

	public final void setDisabled() {
	}

	public final void setEnabled() {
	}

	public final void setText(String itemId) {
	}

	public final String getLabel() {
		return "map";
	}

	public final boolean animate() {
		// A pending local request forces true; the model's consumeRefresh is still called, but its
		// answer is ignored.
		if (this.pendingRefresh) {
			this.pendingRefresh = false;
			this.mapModel.consumeRefresh();
			return true;

		} else {
			return this.mapModel.consumeRefresh();
		}
	}

	public final void requestRefresh() {
		this.pendingRefresh = true;
	}

}
