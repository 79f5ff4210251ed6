/*
 * Layout sizes are fixed at class load from BaseScreen values, which must already be set. A
 * screenWidth of 240 gives cells of (240 + 48) / 96 = 3.
 */
package locatioNet;

public final class Layout {

	public static final int cellWidth = (BaseScreen.screenWidth + 48) / 96;

	public static final int cellHeight = (BaseScreen.screenWidth + 48) / 96;

	public static final int sideMargin = 3 * BaseScreen.lineHeight / 2 + 6;

	public static final int contentWidth = BaseScreen.lineHeight * 5;

	public static final int rowHeight = BaseScreen.topBarHeight + 12;

	public static final int innerMargin = 3 * BaseScreen.lineHeight / 2 + 4;

}
