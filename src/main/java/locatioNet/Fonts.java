/*
 * Creates three proportional, plain fonts (medium, small and large) once when the class loads and
 * publishes them under screen-role names; largeFontAlt asks Font.getFont for the large font again,
 * and each other role is an alias of one of the three.
 */
package locatioNet;

import javax.microedition.lcdui.Font;

public final class Fonts {
	/**
	 * The Font.getFont arguments are face 32 (proportional) and style 0 (plain), with size 0, 8 or
	 * 16 picking medium, small or large.
	 */
	public static final Font mediumFont = Font.getFont(32, 0, 0);
	public static final Font smallFont = Font.getFont(32, 0, 8);
	public static final Font largeFont = Font.getFont(32, 0, 16);
	public static final Font largeFontAlt = Font.getFont(32, 0, 16);
	public static final Font menuSmallFont = smallFont;
	public static final Font textSmallFont = smallFont;
	public static final Font hintFont = smallFont;
	public static final Font menuFont = mediumFont;
	public static final Font titleFont = mediumFont;
	/**
	 * This is the only role that is not final, so it can be reassigned while running; it starts as
	 * the medium font.
	 */
	public static Font currentFont = mediumFont;
	public static final Font listFont = mediumFont;
	public static final Font buttonFont = mediumFont;
	public static final Font headerFont = mediumFont;
	public static final Font gridFont = mediumFont;
	public static final Font cellFont = mediumFont;
	public static final Font footerFont = mediumFont;
	public static final Font dialogFont = mediumFont;
	public static final Font popupFont = mediumFont;
	public static final Font boldFont = largeFont;
	public static final Font infoFont = mediumFont;
}
