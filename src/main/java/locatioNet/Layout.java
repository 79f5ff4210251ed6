package locatioNet;

public final class Layout {

	/**
	 * Screen width divided by 96, rounded to nearest; for a width of 240, (240+48)/96 = 3.
	 */
	public static final int cellWidth = (MapCanvas.screenWidth + 48) / 96;

	public static final int cellHeight = (MapCanvas.screenWidth + 48) / 96;

	public static final int sideMargin = 3 * MapCanvas.lineHeight / 2 + 6;

	public static final int panelWidth = MapCanvas.lineHeight * 5;

	public static final int rowHeight = MapCanvas.topBarHeight + 12;

	public static final int innerMargin = 3 * MapCanvas.lineHeight / 2 + 4;

}
