/*
 * Builds an orange theme for a MIDP user interface. When the class loads, it resets the theme
 * fields inherited from ThemeManager and sets their colors. Its instance methods then fill the
 * theme with named TextStyle and FormatDef entries through registerStyle and registerFormat.
 * createStyles registers the fixed text styles. createFormats and createStatisticFormat register
 * layout formats. resetLayout rebuilds the button and selection styles for one of two directions,
 * and initMenuIcons fills the main menu icon table. Many entries are built on an earlier entry
 * fetched back from styles or formats by name, so each base must be registered first; resetLayout
 * also needs styles that createStyles registers.
 */
package com.welvemex.infra.ui;

import javax.microedition.lcdui.Font;

import unnamed.Border;
import unnamed.FormatDef;
import unnamed.RoundedFrame;
import unnamed.RoundRectPainter;
import unnamed.Settings;
import unnamed.TextStyle;
import unnamed.ThemeManager;
import unnamed.TranslucentFill;

/**
 * Every assignment in the static block targets a static field of ThemeManager. Initializing this
 * class therefore changes theme state that is shared with any other ThemeManager subclass.
 */
public class SkinManagerOrange extends ThemeManager
{
	/*
	 * Color for use in styles.
	 */
	private static int greyColor = 0xA2A2A2;

	/**
	 * The static block copies this value into colorDark, and the title, comb-bar and error-message
	 * styles read it. colorHighlight and the menu-item-focused text color use the literal 0xFF6600
	 * instead, so changing this field alone leaves those two as they are.
	 */
	public static int orangeColor = 0xFF6600;

	/**
	 * Static initializers run in textual order, so errorColor takes lightOrangeColor's value,
	 * 0xF7AF7F, at class initialization. Assigning lightOrangeColor afterwards would not reach
	 * errorColor. error-message reads errorColor, while textbox-focused, combobox-item-focused and
	 * the select_label focused styles read lightOrangeColor directly.
	 */
	private static int lightOrangeColor = 0xF7AF7F, subtitleColor = 0xB1B1B1,
			messageColor = 0xB1B1B1, errorColor = lightOrangeColor;

	/**
	 * Runs once, after the field initializers above, so greyColor and orangeColor already hold
	 * their values when they are copied into bgColorMid and colorDark. Setting skinName, styles
	 * and formats to null drops whatever an earlier skin left in those shared static fields.
	 */
	static
	{
		ThemeManager.skinName = null;
		ThemeManager.styles = null;
		ThemeManager.formats = null;
		// defaultColor, colorShadow, subtitleColor and messageColor each use 0xB1B1B1 as a
		// separate literal, so changing that gray means editing each of them on its own.
		defaultColor = 0xB1B1B1;

		bgColorLight = 0xFFFFFF;
		bgColorMid = greyColor;
		colorDark = orangeColor;
		colorShadow = 0xB1B1B1;
		colorHighlight = 0xFF6600;
	}

	/**
	 * Builds the fixed style set in one pass. Each TextStyle is built either on defaultStyle or on
	 * a style fetched back from styles by name, and every such base appears above the styles built
	 * from it. A new TextStyle is made on each call for every name except main_menu, so calling
	 * this method again rebuilds them.
	 */
	public final void createStyles()
	{
		// main_menu is the only style guarded by a lookup. If styles already holds an entry under
		// that name, the whole block is skipped and the existing entry, image paint included, is
		// left untouched.
		TextStyle style = (TextStyle) styles.get("main_menu");

		if (style == null)
		{
			style = new TextStyle("main_menu", defaultStyle);

			// Attribute 0 gets an image paint made from the app/searchback.png resource. Elsewhere
			// in this file the same slot receives color paints, translucent fills,
			// rounded-rectangle painters and animated image paints.
			style.setAttribute((byte) 0, TextStyle.createImagePaint(
					"app/searchback.png", 255, 3));
			// These six zeros on attributes 4 to 7, 9 and 11 are repeated exactly in body, which
			// is built separately from defaultStyle and not from main_menu.
			style.setAttribute((byte) 5, 0x0);
			style.setAttribute((byte) 7, 0x0);
			style.setAttribute((byte) 4, 0x0);
			style.setAttribute((byte) 6, 0x0);
			style.setAttribute((byte) 9, 0x0);
			style.setAttribute((byte) 11, 0x0);

			// Registration sits inside the guard, so an existing main_menu is neither rebuilt nor
			// registered again.
			registerStyle(style);
		}

		// main_menu_image and its -focused form carry no attributes beyond defaultStyle.
		// Registering them makes both names resolvable to a style.
		registerStyle(new TextStyle("main_menu_image", defaultStyle));

		registerStyle(new TextStyle("main_menu_image-focused", defaultStyle));

		// title is also the name of a format in createFormats. The style and the format are
		// fetched from styles and formats respectively, so one name can hold one of each.
		style = new TextStyle("title", defaultStyle);

		style.setAttribute((byte) 3, orangeColor);
		// setAttribute is called with byte, int and boolean values, and Java picks the most
		// specific overload for the argument's static type. Dropping the (byte) cast on a value
		// like this one can change which overload runs.
		style.setAttribute((byte) 12, (byte) 1);

		style.setAttribute((byte) 14, true);

		style.setAttribute((byte) 15, 1);

		registerStyle(style);

		// titlebar zeros only attributes 8 to 11, whereas main_menu and body zero attributes 4 to
		// 7 along with 9 and 11.
		style = new TextStyle("titlebar", defaultStyle);

		style.setAttribute((byte) 9, 0x0);
		style.setAttribute((byte) 11, 0x0);
		style.setAttribute((byte) 8, 0x0);
		style.setAttribute((byte) 10, 0x0);

		registerStyle(style);

		style = new TextStyle("comb-bar", defaultStyle);

		style.setAttribute((byte) 0, 0xFF000000);
		style.setAttribute((byte) 3, orangeColor);

		registerStyle(style);

		// menubar also exists as a format name in createFormats. menubar_bk below starts from this
		// style, so this registration has to stay above it.
		style = new TextStyle("menubar", defaultStyle);

		// The Border is made from 2 and four color values: greyColor followed by three copies of
		// 0xFFFFFFFF, which carries a nonzero top byte unlike the six-digit colors elsewhere.
		Border border = new Border(2, greyColor, 0xFFFFFFFF, 0xFFFFFFFF,
				0xFFFFFFFF);

		style.setAttribute((byte) 1, border);
		registerStyle(style);

		// Fetches menubar back from styles, so it depends on the registration just above. It then
		// gives attribute 0 a flat color paint of 0xCFCFCF.
		style = new TextStyle("menubar_bk", ((TextStyle) styles
				.get("menubar")));

		style.setAttribute((byte) 0, TextStyle.createPaint(0xCFCFCF));
		registerStyle(style);

		style = new TextStyle("body", defaultStyle);

		style.setAttribute((byte) 5, 0x0);
		style.setAttribute((byte) 7, 0x0);
		style.setAttribute((byte) 4, 0x0);
		style.setAttribute((byte) 6, 0x0);
		style.setAttribute((byte) 9, 0x0);
		style.setAttribute((byte) 11, 0x0);

		registerStyle(style);

		// scrollbar and highlight both pass the border kind "plain" with 1 and 0x0 to
		// createBorder. distanceToArrival and tbtitem pass "rounded" instead.
		style = new TextStyle("scrollbar", defaultStyle);

		style.setAttribute((byte) 1, TextStyle.createBorder("plain", 1,
				0x0));
		style.setAttribute((byte) 3, 0x3B3B3B);

		registerStyle(style);

		// highlight sets every attribute from 4 to 11 to 1, on top of the same plain border that
		// scrollbar uses.
		style = new TextStyle("highlight", defaultStyle);

		style.setAttribute((byte) 1, TextStyle.createBorder("plain", 1,
				0x0));
		style.setAttribute((byte) 4, 1);
		style.setAttribute((byte) 5, 1);
		style.setAttribute((byte) 6, 1);
		style.setAttribute((byte) 7, 1);
		style.setAttribute((byte) 8, 1);
		style.setAttribute((byte) 9, 1);
		style.setAttribute((byte) 10, 1);
		style.setAttribute((byte) 11, 1);

		registerStyle(style);

		// subtitle and subtitle-last are each built on defaultStyle, not one on the other. They
		// differ only in attribute 11 = 2, so a change to subtitle's fill has to be copied to
		// subtitle-last by hand.
		style = new TextStyle("subtitle", defaultStyle);

		style.setAttribute((byte) 0, new TranslucentFill(subtitleColor));
		style.setAttribute((byte) 14, true);

		registerStyle(style);

		style = new TextStyle("subtitle-last", defaultStyle);

		style.setAttribute((byte) 0, new TranslucentFill(subtitleColor));
		style.setAttribute((byte) 14, true);
		style.setAttribute((byte) 11, 2);

		registerStyle(style);

		// default style for labels
		style = new TextStyle("label", defaultStyle);

		// label is the base of label_wrapped here. label_wrapped is in turn the base of every
		// select_label style that resetLayout builds, so attribute changes here propagate down
		// that chain.
		style.setAttribute((byte) 9, 4);
		style.setAttribute((byte) 10, 2);
		style.setAttribute((byte) 8, 2);
		style.setAttribute((byte) 11, 1);
		style.setAttribute((byte) 2, TextStyle.getFont(0, 0));

		registerStyle(style);

		// Adds only attribute 14 = true over label. resetLayout reads this entry back by name, so
		// it must be registered before resetLayout runs.
		style = new TextStyle("label_wrapped", ((TextStyle) styles
				.get("label")));

		style.setAttribute((byte) 14, true);

		registerStyle(style);

		// message is the base of error-message below and of small-message in resetLayout. It is
		// also the name of a format registered in createFormats.
		style = new TextStyle("message", defaultStyle);

		style.setAttribute((byte) 1, TextStyle.createBorder("plain", 1,
				0x919191));
		style.setAttribute((byte) 0, new TranslucentFill(messageColor));
		style.setAttribute((byte) 5, 1);
		style.setAttribute((byte) 7, 1);
		style.setAttribute((byte) 4, 1);
		style.setAttribute((byte) 6, 1);
		style.setAttribute((byte) 9, 2);
		style.setAttribute((byte) 11, 2);
		style.setAttribute((byte) 8, 2);
		style.setAttribute((byte) 10, 2);
		style.setAttribute((byte) 14, true);
		style.setAttribute((byte) 12, (byte) 1);

		registerStyle(style);

		// error-message starts from message and replaces only two attributes. The border becomes a
		// plain border in orangeColor, and the fill becomes a TranslucentFill of errorColor
		// (0xF7AF7F); all other message values stay as the base sets them.
		style = new TextStyle("error-message",
				(TextStyle) styles.get("message"));

		style.setAttribute((byte) 1, TextStyle.createBorder("plain", 1,
				orangeColor));
		style.setAttribute((byte) 0, new TranslucentFill(errorColor));

		registerStyle(style);

		// default style for fields
		style = new TextStyle("textbox", defaultStyle);

		// textbox is the root of the whole combobox chain, so frame, font and spacing edits here
		// reach every combobox state.
		style.setAttribute((byte) 1, new RoundedFrame(greyColor, 12));
		style.setAttribute((byte) 3, 0xFF000000);

		style.setAttribute((byte) 2, TextStyle.getFont(0, 0));

		style.setAttribute((byte) 5, 2);
		style.setAttribute((byte) 7, 2);
		style.setAttribute((byte) 4, 1);
		style.setAttribute((byte) 6, 2);
		style.setAttribute((byte) 9, 7);
		style.setAttribute((byte) 11, 1);
		style.setAttribute((byte) 8, 3);
		style.setAttribute((byte) 10, 3);

		registerStyle(style);

		// This TranslucentFill takes three arguments (lightOrangeColor, 255, 12), where most other
		// fills here take one or two. Attribute 3 switches to 0x00FFFFFF.
		style = new TextStyle("textbox-focused",
				((TextStyle) styles.get("textbox")));

		style.setAttribute((byte) 0, new TranslucentFill(lightOrangeColor, 255, 12));
		style.setAttribute((byte) 3, 0x00FFFFFF);

		registerStyle(style);

		// combobox starts from textbox, and combobox-focused starts from textbox-focused rather
		// than from combobox. Any difference added to combobox therefore does not reach its
		// focused form.
		style = new TextStyle("combobox", ((TextStyle) styles.get("textbox")));

		registerStyle(style);

		style = new TextStyle("combobox-focused",
				((TextStyle) styles.get("textbox-focused")));

		registerStyle(style);

		// The chain runs from textbox-focused to combobox-focused, then combobox-disabled, then
		// combobox-disabled-focused. Each step fetches the previous name, so the order of these
		// blocks must be kept.
		style = new TextStyle("combobox-disabled",
				((TextStyle) styles.get("combobox-focused")));

		style.setAttribute((byte) 3, 0x00FFFFFF);
		registerStyle(style);

		style = new TextStyle("combobox-disabled-focused",
				((TextStyle) styles.get("combobox-disabled")));

		registerStyle(style);

		// combobox-list uses a RoundedFrame with 15 where textbox uses 12, and a flat paint of
		// 0x00FFFFFF.
		style = new TextStyle("combobox-list", defaultStyle);

		style.setAttribute((byte) 1, new RoundedFrame(greyColor, 15));
		style.setAttribute((byte) 0, TextStyle.createPaint(0x00FFFFFF));

		style.setAttribute((byte) 5, 2);
		style.setAttribute((byte) 7, 2);
		style.setAttribute((byte) 9, 1);

		registerStyle(style);

		// getFont(0, 8) is shared with tbtruler, tbtruler_components, title-image-tiny, the tiny
		// tbt and street styles, and two styles in resetLayout.
		style = new TextStyle("small_font", defaultStyle);
		style.setAttribute((byte) 2, TextStyle.getFont(0, 8));

		registerStyle(style);

		// combobox-item-focused is built on defaultStyle, not on combobox-item. It repeats
		// attributes 4 and 6 = 4 but not attribute 14, so the two states differ in that slot.
		style = new TextStyle("combobox-item", defaultStyle);

		style.setAttribute((byte) 4, 4);
		style.setAttribute((byte) 6, 4);
		style.setAttribute((byte) 14, true);

		registerStyle(style);

		style = new TextStyle("combobox-item-focused", defaultStyle);

		style.setAttribute((byte) 0, new TranslucentFill(lightOrangeColor));
		style.setAttribute((byte) 3, 0x00FFFFEE);
		style.setAttribute((byte) 4, 4);
		style.setAttribute((byte) 6, 4);

		registerStyle(style);

		// Border gets 2 and alternating 0x00FFFFFF and 0x00AAAAAA values. RoundRectPainter gets
		// 0x00AAAAAA and 128.
		style = new TextStyle("button_wrapped", defaultStyle);

		Border borderInner = new Border(2, 0x00FFFFFF, 0x00AAAAAA, 0x00FFFFFF,
				0x00AAAAAA);

		style.setAttribute((byte) 1, borderInner);
		style.setAttribute((byte) 0, new RoundRectPainter(0x00AAAAAA, 128));

		style.setAttribute((byte) 5, 1);
		style.setAttribute((byte) 7, 1);
		style.setAttribute((byte) 4, 1);
		style.setAttribute((byte) 6, 1);
		style.setAttribute((byte) 9, 3);
		style.setAttribute((byte) 11, 3);
		style.setAttribute((byte) 8, 2);
		style.setAttribute((byte) 10, 2);
		style.setAttribute((byte) 12, (byte) 1);
		style.setAttribute((byte) 14, true);

		registerStyle(style);

		// The focused form keeps button_wrapped's values except two. It gives the painter color 0
		// and sets attribute 3 to 0x00FFFFFF.
		style = new TextStyle("button_wrapped-focused",
				((TextStyle) styles.get("button_wrapped")));

		style.setAttribute((byte) 0, new RoundRectPainter(0, 128));
		style.setAttribute((byte) 3, 0x00FFFFFF);

		registerStyle(style);

		// menu_button differs from button_wrapped in attributes 5 and 7 (5 instead of 1), 9 and 11
		// (2 instead of 3), and 8 and 10 (1 instead of 2). It also leaves attribute 14 unset.
		style = new TextStyle("menu_button", defaultStyle);

		// A fresh Border with the same values is assigned to the reused variable. button_wrapped
		// keeps the object it was given.
		borderInner = new Border(2, 0x00FFFFFF, 0x00AAAAAA, 0x00FFFFFF,
				0x00AAAAAA);

		style.setAttribute((byte) 1, borderInner);

		style.setAttribute((byte) 0, new RoundRectPainter(0x00AAAAAA, 128));

		style.setAttribute((byte) 5, 5);
		style.setAttribute((byte) 7, 5);
		style.setAttribute((byte) 4, 1);
		style.setAttribute((byte) 6, 1);
		style.setAttribute((byte) 9, 2);
		style.setAttribute((byte) 11, 2);
		style.setAttribute((byte) 8, 1);
		style.setAttribute((byte) 10, 1);
		style.setAttribute((byte) 12, (byte) 1);

		registerStyle(style);

		style = new TextStyle("menu_button-focused",
				((TextStyle) styles.get("menu_button")));

		// menu_button-focused replaces the border with yet another Border of identical values,
		// then sets a painter of color 0 and attribute 3 of 0x00FFFFFF.
		style.setAttribute((byte) 1, new Border(2, 0x00FFFFFF, 0x00AAAAAA,
				0x00FFFFFF, 0x00AAAAAA));
		style.setAttribute((byte) 0, new RoundRectPainter(0, 128));
		style.setAttribute((byte) 3, 0x00FFFFFF);

		registerStyle(style);

		// menu and menu-item set the same attributes to the same values but are built separately
		// from defaultStyle. menu-focused further down starts from menu and adds nothing.
		style = new TextStyle("menu", defaultStyle);

		style.setAttribute((byte) 2, TextStyle.getFont(0, 0));
		style.setAttribute((byte) 9, 1);
		style.setAttribute((byte) 11, 1);
		style.setAttribute((byte) 8, 1);
		style.setAttribute((byte) 10, 1);
		style.setAttribute((byte) 4, 1);
		style.setAttribute((byte) 6, 1);

		registerStyle(style);

		style = new TextStyle("menu-items", defaultStyle);

		style.setAttribute((byte) 2, TextStyle.getFont(0, 0));
		style.setAttribute((byte) 1, TextStyle.createBorder("plain", 1,
				greyColor));
		style.setAttribute((byte) 0, new TranslucentFill(0x00FFFFFF));
		style.setAttribute((byte) 5, 1);
		style.setAttribute((byte) 7, 1);
		style.setAttribute((byte) 4, 1);
		style.setAttribute((byte) 6, 1);

		registerStyle(style);

		style = new TextStyle("menu-item", defaultStyle);

		style.setAttribute((byte) 2, TextStyle.getFont(0, 0));
		style.setAttribute((byte) 9, 1);
		style.setAttribute((byte) 11, 1);
		style.setAttribute((byte) 8, 1);
		style.setAttribute((byte) 10, 1);
		style.setAttribute((byte) 4, 1);
		style.setAttribute((byte) 6, 1);

		registerStyle(style);

		// The three menu-item states differ from menu-item only in attribute 3.
		// menu-item-disabled-focused starts from menu-item-disabled, so it would also pick up any
		// other change made there.
		style = new TextStyle("menu-item-focused",
				(TextStyle) styles.get("menu-item"));

		style.setAttribute((byte) 3, 0xFF6600);

		registerStyle(style);

		style = new TextStyle("menu-item-disabled",
				(TextStyle) styles.get("menu-item"));

		style.setAttribute((byte) 3, 0x878787);

		registerStyle(style);

		style = new TextStyle("menu-item-disabled-focused",
				(TextStyle) styles.get("menu-item-disabled"));

		style.setAttribute((byte) 3, 0xC37643);

		registerStyle(style);

		style = new TextStyle("menu-focused", (TextStyle) styles.get("menu"));

		registerStyle(style);

		// debug-console gets a TranslucentFill of 0x00000000 with 128 as the second argument, the
		// same 128 that the round-rectangle painters receive.
		style = new TextStyle("debug-console", defaultStyle);

		style.setAttribute((byte) 0, new TranslucentFill(0x00000000, 128));
		registerStyle(style);

		style = new TextStyle("debug-console-item", defaultStyle);

		style.setAttribute((byte) 3, 0x00FFFF00);
		style.setAttribute((byte) 14, true);
		style.setAttribute((byte) 15, 0);
		// This font comes directly from the MIDP Font.getFont, with the system face, plain style
		// and small size, instead of from TextStyle.getFont. tbtdistance and tbtdistance-tiny do
		// the same.
		style.setAttribute((byte) 2, Font.getFont(Font.FACE_SYSTEM,
				Font.STYLE_PLAIN, Font.SIZE_SMALL));

		registerStyle(style);

		// map and map-focused set identical values, each built on defaultStyle. Both also share
		// their name with formats registered in createFormats.
		style = new TextStyle("map", defaultStyle);

		style.setAttribute((byte) 9, 0x0);
		style.setAttribute((byte) 11, 0x0);
		style.setAttribute((byte) 10, 0x0);
		style.setAttribute((byte) 8, 0x0);

		registerStyle(style);

		style = new TextStyle("map-focused", defaultStyle);

		style.setAttribute((byte) 9, 0x0);
		style.setAttribute((byte) 11, 0x0);
		style.setAttribute((byte) 10, 0x0);
		style.setAttribute((byte) 8, 0x0);

		registerStyle(style);

		// distanceToArrival and tbtitem share the rounded black border, the
		// TranslucentFill(0x878787, 0x333333, 5) and attributes 4 to 7, 9, 11 and 12. tbtitem also
		// sets 8 and 10 to 2, and only distanceToArrival picks its font by brand.
		style = new TextStyle("distanceToArrival", defaultStyle);

		style.setAttribute((byte) 1,
				TextStyle.createBorder("rounded", 1, 0x000000));
		style.setAttribute((byte) 0, new TranslucentFill(0x878787,
				0x333333, 5));
		style.setAttribute((byte) 5, 1);
		style.setAttribute((byte) 7, 1);
		style.setAttribute((byte) 4, 3);
		style.setAttribute((byte) 6, 3);
		style.setAttribute((byte) 9, 3);
		style.setAttribute((byte) 11, 3);
		style.setAttribute((byte) 12, (byte) 1);

		// Motorola devices get their own font here
		if (Settings.getBrand().equalsIgnoreCase("motorola"))
		{
			// The test ignores case. A brand of "Motorola" or "MOTOROLA" matches and gets
			// getFont(0, 16), while "motorola_car" does not equal "motorola" and falls to
			// getFont(1, 0).
			style.setAttribute((byte) 2, TextStyle.getFont(0, 16));
		}
		else
		{
			style.setAttribute((byte) 2, TextStyle.getFont(1, 0));
		}

		registerStyle(style);

		style = new TextStyle("tbtitem", defaultStyle);

		style.setAttribute((byte) 1,
				TextStyle.createBorder("rounded", 1, 0x000000));
		style.setAttribute((byte) 0, new TranslucentFill(0x878787,
				0x333333, 5));
		style.setAttribute((byte) 5, 1);
		style.setAttribute((byte) 7, 1);
		style.setAttribute((byte) 4, 3);
		style.setAttribute((byte) 6, 3);
		style.setAttribute((byte) 9, 3);
		style.setAttribute((byte) 11, 3);
		style.setAttribute((byte) 8, 2);
		style.setAttribute((byte) 10, 2);
		style.setAttribute((byte) 12, (byte) 1);

		registerStyle(style);

		// tbt-small-item lowers attributes 8 and 10 to 1. tbt-tiny-item further down starts from
		// this style, making a three-step chain from tbtitem.
		style = new TextStyle("tbt-small-item", ((TextStyle) styles
				.get("tbtitem")));

		style.setAttribute((byte) 8, 1);
		style.setAttribute((byte) 10, 1);

		registerStyle(style);

		style = new TextStyle("nextStreet", ((TextStyle) styles
				.get("tbtitem")));

		style.setAttribute((byte) 14, true);

		registerStyle(style);

		// tbtruler and tbtruler_components set the same spacing, attribute 12, 14 and 15 values
		// and font. They differ only in that tbtruler gets a fill in attribute 0, while the
		// components style gets a plain black border in attribute 1.
		style = new TextStyle("tbtruler", defaultStyle);

		style.setAttribute((byte) 0, new TranslucentFill(0x00FFFFFF, 0xB0));
		style.setAttribute((byte) 5, 1);
		style.setAttribute((byte) 7, 0);
		style.setAttribute((byte) 4, 0);
		style.setAttribute((byte) 6, 0);
		style.setAttribute((byte) 9, 0);
		style.setAttribute((byte) 11, 0);
		style.setAttribute((byte) 10, 0);
		style.setAttribute((byte) 8, 0);
		style.setAttribute((byte) 12, (byte) 1);
		style.setAttribute((byte) 14, true);
		style.setAttribute((byte) 15, 1);
		style.setAttribute((byte) 2, TextStyle.getFont(0, 8));

		registerStyle(style);

		style = new TextStyle("tbtruler_components", defaultStyle);
		style.setAttribute((byte) 1, TextStyle.createBorder("plain", 1,
				0x0));
		style.setAttribute((byte) 5, 1);
		style.setAttribute((byte) 7, 0);
		style.setAttribute((byte) 4, 0);
		style.setAttribute((byte) 6, 0);
		style.setAttribute((byte) 9, 0);
		style.setAttribute((byte) 11, 0);
		style.setAttribute((byte) 10, 0);
		style.setAttribute((byte) 8, 0);
		style.setAttribute((byte) 12, (byte) 1);
		style.setAttribute((byte) 14, true);
		style.setAttribute((byte) 15, 1);
		style.setAttribute((byte) 2, TextStyle.getFont(0, 8));

		registerStyle(style);

		// tbtruler_side2 adds only attribute 13 = 1 to tbtruler_components, the same slot that
		// title-image and next-turn set.
		style = new TextStyle("tbtruler_side2", (TextStyle) styles
				.get("tbtruler_components"));

		style.setAttribute((byte) 13, (byte) 1);

		registerStyle(style);

		// tbtdistance and tbtdistance-tiny match in every attribute except the font: system bold
		// large against system plain small.
		style = new TextStyle("tbtdistance", defaultStyle);

		style.setAttribute((byte) 0, new TranslucentFill(0x00FFFFFF, 255, 5));
		style.setAttribute((byte) 5, 2);
		style.setAttribute((byte) 7, 2);
		style.setAttribute((byte) 4, 4);
		style.setAttribute((byte) 6, 4);
		style.setAttribute((byte) 11, 4);
		style.setAttribute((byte) 9, 4);
		style.setAttribute((byte) 2, Font.getFont(
				Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_LARGE));
		style.setAttribute((byte) 12, (byte) 1);

		registerStyle(style);

		style = new TextStyle("tbtdistance-tiny", defaultStyle);

		style.setAttribute((byte) 0, new TranslucentFill(0x00FFFFFF, 255, 5));
		style.setAttribute((byte) 5, 2);
		style.setAttribute((byte) 7, 2);
		style.setAttribute((byte) 4, 4);
		style.setAttribute((byte) 6, 4);
		style.setAttribute((byte) 11, 4);
		style.setAttribute((byte) 9, 4);
		style.setAttribute((byte) 2, Font.getFont(
				Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));
		style.setAttribute((byte) 12, (byte) 1);

		registerStyle(style);

		// title-image and title-image-tiny both set attribute 13 = 1 and differ only in the second
		// getFont argument, 16 against 8.
		style = new TextStyle("title-image", defaultStyle);

		style.setAttribute((byte) 13, (byte) 1);
		style.setAttribute((byte) 2, TextStyle.getFont(0, 16));

		registerStyle(style);

		style = new TextStyle("title-image-tiny", defaultStyle);

		style.setAttribute((byte) 13, (byte) 1);
		style.setAttribute((byte) 2, TextStyle.getFont(0, 8));

		registerStyle(style);

		style = new TextStyle("next-turn", defaultStyle);

		style.setAttribute((byte) 12, (byte) 1);
		style.setAttribute((byte) 13, (byte) 1);

		registerStyle(style);

		// Must stay below tbt-small-item. resetLayout builds tbt-tiny-item-with-image from this
		// entry, so it also has to exist before resetLayout is called.
		style = new TextStyle("tbt-tiny-item", (TextStyle) styles
				.get("tbt-small-item"));

		style.setAttribute((byte) 2, TextStyle.getFont(0, 8));
		style.setAttribute((byte) 5, 0);
		style.setAttribute((byte) 7, 0);
		style.setAttribute((byte) 9, 0);
		style.setAttribute((byte) 11, 0);

		registerStyle(style);

		// nextStreet-tiny and current-street-tiny apply identical changes to nextStreet.
		// current-street-tiny is also a format name, where attribute 1 is 60.
		style = new TextStyle("nextStreet-tiny", (TextStyle) styles
				.get("nextStreet"));

		style.setAttribute((byte) 2, TextStyle.getFont(0, 8));
		style.setAttribute((byte) 5, 0);
		style.setAttribute((byte) 7, 0);
		style.setAttribute((byte) 9, 0);
		style.setAttribute((byte) 11, 0);

		registerStyle(style);

		style = new TextStyle("current-street-tiny", (TextStyle) styles
				.get("nextStreet"));

		style.setAttribute((byte) 2, TextStyle.getFont(0, 8));
		style.setAttribute((byte) 5, 0);
		style.setAttribute((byte) 7, 0);
		style.setAttribute((byte) 9, 0);
		style.setAttribute((byte) 11, 0);

		registerStyle(style);
	}

	/**
	 * Registers the layout formats. Each FormatDef is built on defaultFormat or on a format
	 * fetched back from formats by name and registered above it. Across all methods here,
	 * attributes 1 and 3 always receive int values such as 100 or 25, and every other attribute
	 * receives a byte.
	 */
	public final void createFormats()
	{
		// form and defined-when-created set the same two values, attributes 0 and 2 = 3, but are
		// built independently.
		FormatDef format = new FormatDef("form", defaultFormat);

		format.setAttribute((byte) 0, (byte) 3);
		format.setAttribute((byte) 2, (byte) 3);

		registerFormat(format);

		// title sets attribute 1 to 100 and attribute 3 to 17. tbt-ruller uses the same pattern
		// with 20, or 25 for one brand.
		format = new FormatDef("title", defaultFormat);

		format.setAttribute((byte) 0, (byte) 1);
		format.setAttribute((byte) 1, 100);
		format.setAttribute((byte) 2, (byte) 1);
		format.setAttribute((byte) 3, 17);

		registerFormat(format);

		format = new FormatDef("defined-when-created", defaultFormat);

		format.setAttribute((byte) 0, (byte) 3);
		format.setAttribute((byte) 2, (byte) 3);

		registerFormat(format);

		// Built on defined-when-created from just above, adding attribute 6 = 1.
		format = new FormatDef("bottom-defined-when-created", (FormatDef) formats
				.get("defined-when-created"));

		format.setAttribute((byte) 6, (byte) 1);
		registerFormat(format);

		format = new FormatDef("body", defaultFormat);

		format.setAttribute((byte) 2, (byte) 3);
		format.setAttribute((byte) 6, (byte) 0);
		registerFormat(format);

		format = new FormatDef("menubar", defaultFormat);

		format.setAttribute((byte) 6, (byte) 1);

		registerFormat(format);

		format = new FormatDef("label", defaultFormat);
		registerFormat(format);

		format = new FormatDef("label-tiny", defaultFormat);
		format.setAttribute((byte) 1, 70);
		registerFormat(format);

		format = new FormatDef("current-street-tiny", defaultFormat);
		format.setAttribute((byte) 1, 60);
		registerFormat(format);

		format = new FormatDef("bottomBut", defaultFormat);
		format.setAttribute((byte) 1, 100);
		format.setAttribute((byte) 6, (byte) 1);
		registerFormat(format);

		format = new FormatDef("top-right", defaultFormat);

		format.setAttribute((byte) 0, (byte) 4);
		format.setAttribute((byte) 6, (byte) 0);
		format.setAttribute((byte) 4, (byte) 1);

		registerFormat(format);

		format = new FormatDef("top-left", defaultFormat);

		format.setAttribute((byte) 0, (byte) 4);
		format.setAttribute((byte) 6, (byte) 0);
		format.setAttribute((byte) 4, (byte) 0);

		registerFormat(format);

		format = new FormatDef("tbt-ruller", defaultFormat);

		format.setAttribute((byte) 6, (byte) 1);
		format.setAttribute((byte) 0, (byte) 1);
		format.setAttribute((byte) 1, 100);
		format.setAttribute((byte) 2, (byte) 1);
		format.setAttribute((byte) 3, 20);
		// This is an exact, case-sensitive brand match, unlike the case-insensitive "motorola"
		// test in createStyles. Only that exact brand string gets 25 here. All other brands keep the
		// 20 set just above.
		if (Settings.getBrand().equals("motorola_car"))
		{
			format.setAttribute((byte) 3, 25);
		}
		format.setAttribute((byte) 4, (byte) 0);
		registerFormat(format);

		// tbt-ruller-side is the base of tbt-ruller-middle, which raises attribute 1 from 25 to
		// 50, and of tbt-ruller-side2. side2 sets attribute 4 to 1 itself, matching the value set
		// here.
		format = new FormatDef("tbt-ruller-side", defaultFormat);

		format.setAttribute((byte) 0, (byte) 1);
		format.setAttribute((byte) 1, 25);
		format.setAttribute((byte) 2, (byte) 1);
		format.setAttribute((byte) 3, 100);
		format.setAttribute((byte) 6, (byte) 3);
		format.setAttribute((byte) 4, (byte) 1);
		registerFormat(format);

		format = new FormatDef("tbt-ruller-middle", (FormatDef) formats
				.get("tbt-ruller-side"));

		format.setAttribute((byte) 1, 50);
		registerFormat(format);

		format = new FormatDef("tbt-ruller-side2", (FormatDef) formats
				.get("tbt-ruller-side"));

		format.setAttribute((byte) 4, (byte) 1);
		registerFormat(format);

		// MAIN_MENU adds nothing to defaultFormat. It exists so that button-top can be built from
		// it by name.
		format = new FormatDef("MAIN_MENU", defaultFormat);
		registerFormat(format);

		format = new FormatDef("button-top", (FormatDef) formats
				.get("MAIN_MENU"));

		format.setAttribute((byte) 1, 50);
		format.setAttribute((byte) 6, (byte) 0);
		registerFormat(format);

		format = new FormatDef("tbtitem", defaultFormat);

		format.setAttribute((byte) 1, 36);
		format.setAttribute((byte) 6, (byte) 1);
		registerFormat(format);

		format = new FormatDef("time-tbtitem", defaultFormat);

		format.setAttribute((byte) 0, (byte) 0);
		format.setAttribute((byte) 6, (byte) 1);
		registerFormat(format);

		// button-primary, button-middle and button-secondary all set attribute 0 = 4 and differ
		// only in attribute 4: 0, 2 and 1.
		format = new FormatDef("button-primary", defaultFormat);

		format.setAttribute((byte) 0, (byte) 4);
		format.setAttribute((byte) 4, (byte) 0);
		registerFormat(format);

		format = new FormatDef("button-middle", defaultFormat);

		format.setAttribute((byte) 0, (byte) 4);
		format.setAttribute((byte) 4, (byte) 2);
		registerFormat(format);

		format = new FormatDef("button-secondary", defaultFormat);

		format.setAttribute((byte) 0, (byte) 4);
		format.setAttribute((byte) 4, (byte) 1);
		registerFormat(format);

		format = new FormatDef("button-filling-row", defaultFormat);

		format.setAttribute((byte) 0, (byte) 0);
		registerFormat(format);

		format = new FormatDef("menu-items", defaultFormat);

		format.setAttribute((byte) 0, (byte) 0);
		format.setAttribute((byte) 1, 95);
		registerFormat(format);

		format = new FormatDef("button-small-left", defaultFormat);

		format.setAttribute((byte) 0, (byte) 5);
		format.setAttribute((byte) 4, (byte) 0);
		format.setAttribute((byte) 6, (byte) 0);

		registerFormat(format);

		format = new FormatDef("button-small-right", defaultFormat);
		format.setAttribute((byte) 0, (byte) 4);
		format.setAttribute((byte) 4, (byte) 1);
		format.setAttribute((byte) 6, (byte) 0);
		registerFormat(format);

		format = new FormatDef("map", defaultFormat);
		format.setAttribute((byte) 0, (byte) 1);
		format.setAttribute((byte) 1, 100);
		format.setAttribute((byte) 2, (byte) 1);
		format.setAttribute((byte) 3, 100);
		format.setAttribute((byte) 6, (byte) 3);
		format.setAttribute((byte) 4, (byte) 2);

		registerFormat(format);

		format = new FormatDef("image", defaultFormat);
		format.setAttribute((byte) 0, (byte) 4);
		registerFormat(format);

		format = new FormatDef("centered-obj", defaultFormat);
		format.setAttribute((byte) 0, (byte) 4);
		format.setAttribute((byte) 6, (byte) 3);
		format.setAttribute((byte) 4, (byte) 2);
		registerFormat(format);

		// center-button is the base of hv-center-button, which adds nothing, and of
		// center-filling-row, which sets attribute 0 to 0. Both fetch it by name further down.
		format = new FormatDef("center-button", defaultFormat);
		format.setAttribute((byte) 0, (byte) 1);
		format.setAttribute((byte) 1, 85);
		format.setAttribute((byte) 4, (byte) 2);
		registerFormat(format);

		format = new FormatDef("hv-center-button", (FormatDef) formats
				.get("center-button"));

		registerFormat(format);

		// Depends on bottomBut having been registered earlier in this method. It narrows attribute
		// 1 from 100 to 70 and sets attribute 4 = 1.
		format = new FormatDef("bottomButSmall", (FormatDef) formats
				.get("bottomBut"));
		format.setAttribute((byte) 1, 70);
		format.setAttribute((byte) 4, (byte) 1);
		registerFormat(format);

		format = new FormatDef("max-width", defaultFormat);
		format.setAttribute((byte) 6, (byte) 3);
		format.setAttribute((byte) 0, (byte) 5);
		format.setAttribute((byte) 5, (byte) 2);
		registerFormat(format);

		format = new FormatDef("top-full", defaultFormat);
		format.setAttribute((byte) 0, (byte) 1);
		format.setAttribute((byte) 1, 100);
		format.setAttribute((byte) 6, (byte) 0);
		registerFormat(format);

		format = new FormatDef("center-filling-row", (FormatDef) formats
				.get("center-button"));
		format.setAttribute((byte) 0, (byte) 0);
		registerFormat(format);

		format = new FormatDef("title-text", defaultFormat);
		format.setAttribute((byte) 6, (byte) 0);
		format.setAttribute((byte) 0, (byte) 0);
		format.setAttribute((byte) 2, (byte) 1);
		format.setAttribute((byte) 3, 100);
		format.setAttribute((byte) 4, (byte) 2);
		registerFormat(format);

		// The message format sets only attribute 6 = 2. It is looked up in formats, separately
		// from the message style.
		format = new FormatDef("message", defaultFormat);
		format.setAttribute((byte) 6, (byte) 2);
		registerFormat(format);

		format = new FormatDef("bottom-right", defaultFormat);
		format.setAttribute((byte) 0, (byte) 4);
		format.setAttribute((byte) 6, (byte) 1);
		format.setAttribute((byte) 4, (byte) 0);
		registerFormat(format);

	}

	/**
	 * Makes new FormatDef objects on every call, with attribute 4 chosen by bFlag. With bFlag
	 * true, gps-icon, sound-icon, progress-bar, title-icons and statictic-format get 0, while
	 * absolute-bottom-right, both tbtdisttonextturn formats, top-right-image-top-right,
	 * tbtitem-tiny and tbtitem-from-tiny get 1. With bFlag false each of these swaps. Calling
	 * again with the other flag produces the mirrored set.
	 */
	public final void createStatisticFormat(boolean bFlag)
	{
		FormatDef format;

		// gps-icon and sound-icon both set attribute 1 = 35 and attributes 0 and 2 = 3. Their
		// attribute 3 differs, 86 against 78, and sound-icon alone sets attribute 5 = 1.
		format = new FormatDef("gps-icon", defaultFormat);
		format.setAttribute((byte) 0, (byte) 3);
		format.setAttribute((byte) 1, 35);
		format.setAttribute((byte) 2, (byte) 3);
		format.setAttribute((byte) 3, 86);
		if (bFlag)
		{
			format.setAttribute((byte) 4, (byte) 0);
		}
		else
		{
			format.setAttribute((byte) 4, (byte) 1);
		}
		registerFormat(format);

		format = new FormatDef("absolute-bottom-right", defaultFormat);
		format.setAttribute((byte) 0, (byte) 4);
		format.setAttribute((byte) 6, (byte) 1);
		if (bFlag)
		{
			format.setAttribute((byte) 4, (byte) 1);
		}
		else
		{
			format.setAttribute((byte) 4, (byte) 0);
		}
		registerFormat(format);

		format = new FormatDef("sound-icon", defaultFormat);
		format.setAttribute((byte) 0, (byte) 3);
		format.setAttribute((byte) 1, 35);
		format.setAttribute((byte) 2, (byte) 3);
		format.setAttribute((byte) 3, 78);
		if (bFlag)
		{
			format.setAttribute((byte) 4, (byte) 0);
		}
		else
		{
			format.setAttribute((byte) 4, (byte) 1);
		}
		format.setAttribute((byte) 5, (byte) 1);
		registerFormat(format);

		format = new FormatDef("tbtdisttonextturn", defaultFormat);
		format.setAttribute((byte) 1, 70);
		format.setAttribute((byte) 2, (byte) 1);
		format.setAttribute((byte) 3, 23);
		if (bFlag)
		{
			format.setAttribute((byte) 4, (byte) 1);
		}
		else
		{
			format.setAttribute((byte) 4, (byte) 0);
		}
		registerFormat(format);

		format = new FormatDef("tbtdisttonextturn-tiny", defaultFormat);
		format.setAttribute((byte) 1, 60);
		format.setAttribute((byte) 2, (byte) 1);
		format.setAttribute((byte) 3, 10);
		if (bFlag)
		{
			format.setAttribute((byte) 4, (byte) 1);
		}
		else
		{
			format.setAttribute((byte) 4, (byte) 0);
		}
		registerFormat(format);

		// main-menu-button is the one entry whose attribute 4 chooses between 2 and 3 rather than
		// 0 and 1. For example, bFlag true gives 2 and false gives 3.
		format = new FormatDef("main-menu-button", defaultFormat);

		format.setAttribute((byte) 0, (byte) 4);
		format.setAttribute((byte) 6, (byte) 3);
		format.setAttribute((byte) 5, (byte) 2);
		if (bFlag)
		{
			format.setAttribute((byte) 4, (byte) 2);
		}
		else
		{
			format.setAttribute((byte) 4, (byte) 3);
		}
		registerFormat(format);

		format = new FormatDef("top-right-image-top-right", defaultFormat);

		format.setAttribute((byte) 0, (byte) 4);
		if (bFlag)
		{
			format.setAttribute((byte) 4, (byte) 1);
		}
		else
		{
			format.setAttribute((byte) 4, (byte) 0);
		}
		registerFormat(format);

		// next-turn has no bFlag branch. It is not registered by createFormats, so the format
		// exists only once this method has run.
		format = new FormatDef("next-turn", defaultFormat);
		format.setAttribute((byte) 0, (byte) 3);
		format.setAttribute((byte) 1, 83);
		format.setAttribute((byte) 2, (byte) 3);
		registerFormat(format);

		format = new FormatDef("progress-bar", defaultFormat);
		if (bFlag)
		{
			format.setAttribute((byte) 4, (byte) 0);
		}
		else
		{
			format.setAttribute((byte) 4, (byte) 1);
		}
		format.setAttribute((byte) 0, (byte) 3);
		format.setAttribute((byte) 2, (byte) 3);
		registerFormat(format);

		format = new FormatDef("title-icons", defaultFormat);

		format.setAttribute((byte) 0, (byte) 3);
		format.setAttribute((byte) 2, (byte) 1);
		format.setAttribute((byte) 3, 100);
		if (bFlag)
		{
			format.setAttribute((byte) 4, (byte) 0);
		}
		else
		{
			format.setAttribute((byte) 4, (byte) 1);
		}
		registerFormat(format);

		format = new FormatDef("statictic-format", defaultFormat);

		format.setAttribute((byte) 0, (byte) 1);
		format.setAttribute((byte) 1, 100);
		format.setAttribute((byte) 6, (byte) 0);
		if (bFlag)
		{
			format.setAttribute((byte) 4, (byte) 0);
		}
		else
		{
			format.setAttribute((byte) 4, (byte) 1);
		}
		registerFormat(format);

		format = new FormatDef("tbtitem-tiny", defaultFormat);
		format.setAttribute((byte) 1, 60);
		if (bFlag)
		{
			format.setAttribute((byte) 4, (byte) 1);
		}
		else
		{
			format.setAttribute((byte) 4, (byte) 0);
		}

		registerFormat(format);

		// Built on tbtitem-tiny from just above in the same call. It sets attribute 2 to 0, and
		// sets attribute 4 by the same rule as its base, so both agree for either flag.
		format = new FormatDef("tbtitem-from-tiny", (FormatDef) formats
				.get("tbtitem-tiny"));
		format.setAttribute((byte) 2, (byte) 0);
		if (bFlag)
		{
			format.setAttribute((byte) 4, (byte) 1);
		}
		else
		{
			format.setAttribute((byte) 4, (byte) 0);
		}

		registerFormat(format);

	}

	/**
	 * bFlag picks the right-pointing button images and the matching
	 * alignments.
	 */
	public final void resetLayout(boolean bFlag)
	{
		// Builds every style here anew on each call, so a later call with the other flag replaces
		// the direction-dependent images and alignments. The button chain starts from
		// defaultStyle. The select, small-message and tbt entries fetch label_wrapped, message and
		// tbt-tiny-item, which only createStyles registers in this file.
		TextStyle style = new TextStyle("button", defaultStyle);
		style.setAttribute((byte) 3, 0x00FFFFFF);
		style.setAttribute((byte) 2, TextStyle.getFont(0, 0));
		style.setAttribute((byte) 5, 0);
		style.setAttribute((byte) 7, 0);
		style.setAttribute((byte) 4, 0);
		style.setAttribute((byte) 6, 0);
		style.setAttribute((byte) 9, 7);
		style.setAttribute((byte) 11, 0);
		style.setAttribute((byte) 8, 0);
		style.setAttribute((byte) 10, 0);

		style.setAttribute((byte) 12, (byte) 1);
		if (bFlag)
		{
			// createAnimatedImagePaint gets three image paths, 255, and an int array {3, 2, 2}
			// with one value per path. Only the third path changes with bFlag: the _right triangle
			// when true, the _left one when false.
			style.setAttribute((byte) 0,
					TextStyle.createAnimatedImagePaint(new String[]
					{ "app/button_grey.png", "app/button_triangBuffer.png",
							"app/button_triangle_grey_right.png" }, 255,
							new int[]
							{ 3, 2, 2 }));
		}
		else
		{
			style.setAttribute((byte) 0,
					TextStyle.createAnimatedImagePaint(new String[]
					{ "app/button_grey.png", "app/button_triangBuffer.png",
							"app/button_triangle_grey_left.png" }, 255,
							new int[]
							{ 3, 2, 2 }));
		}
		registerStyle(style);

		// Starts from button and swaps the grey body and triangle images for the orange ones,
		// keeping the same 255 and {3, 2, 2} arguments.
		style = new TextStyle("button-focused",
				((TextStyle) styles.get("button")));
		if (bFlag)
		{
			style.setAttribute((byte) 0,
					TextStyle.createAnimatedImagePaint(new String[]
					{ "app/button_orange.png", "app/button_triangBuffer.png",
							"app/button_triangle_orange_right.png" }, 255,
							new int[]
							{ 3, 2, 2 }));
		}
		else
		{
			style.setAttribute((byte) 0,
					TextStyle.createAnimatedImagePaint(new String[]
					{ "app/button_orange.png", "app/button_triangBuffer.png",
							"app/button_triangle_orange_left.png" }, 255,
							new int[]
							{ 3, 2, 2 }));
		}

		registerStyle(style);
		// button-disabled uses the _Disable images and sets attribute 3 to 0x878787, the same
		// value as menu-item-disabled.
		style = new TextStyle("button-disabled",
				((TextStyle) styles.get("button")));
		if (bFlag)
		{
			style.setAttribute((byte) 0,
					TextStyle.createAnimatedImagePaint(new String[]
					{ "app/button_grey_Disable.png",
							"app/button_triangBuffer.png",
							"app/button_triangle_grey_right_Disable.png" }, 255,
							new int[]
							{ 3, 2, 2 }));
		}
		else
		{
			style.setAttribute((byte) 0,
					TextStyle.createAnimatedImagePaint(new String[]
					{ "app/button_grey_Disable.png",
							"app/button_triangBuffer.png",
							"app/button_triangle_grey_left_Disable.png" }, 255,
							new int[]
							{ 3, 2, 2 }));
		}
		style.setAttribute((byte) 3, 0x878787);
		registerStyle(style);
		// Starts from button-disabled and sets attribute 3 to 0xFF000000. It assigns the same
		// _Disable image set as its base for the chosen flag.
		style = new TextStyle("button-disabled-focused",
				((TextStyle) styles.get("button-disabled")));

		style.setAttribute((byte) 3, 0xFF000000);
		if (bFlag)
		{
			style.setAttribute((byte) 0,
					TextStyle.createAnimatedImagePaint(new String[]
					{ "app/button_grey_Disable.png",
							"app/button_triangBuffer.png",
							"app/button_triangle_grey_right_Disable.png" }, 255,
							new int[]
							{ 3, 2, 2 }));
		}
		else
		{
			style.setAttribute((byte) 0,
					TextStyle.createAnimatedImagePaint(new String[]
					{ "app/button_grey_Disable.png",
							"app/button_triangBuffer.png",
							"app/button_triangle_grey_left_Disable.png" }, 255,
							new int[]
							{ 3, 2, 2 }));
		}
		registerStyle(style);
		// Each of the four bottomBut states starts from the button style of the same state and
		// adds attribute 11 = 5. All four button registrations above must therefore come first.
		style = new TextStyle("bottomBut", (TextStyle) styles.get("button"));

		style.setAttribute((byte) 11, 5);
		registerStyle(style);
		style = new TextStyle("bottomBut-focused",
				(TextStyle) styles.get("button-focused"));
		style.setAttribute((byte) 11, 5);
		registerStyle(style);
		style = new TextStyle("bottomBut-disabled",
				((TextStyle) styles.get("button-disabled")));
		style.setAttribute((byte) 11, 5);
		registerStyle(style);
		style = new TextStyle("bottomBut-disabled-focused",
				((TextStyle) styles.get("button-disabled-focused")));
		style.setAttribute((byte) 11, 5);
		registerStyle(style);
		// title-icons always uses app/triangle.png. Only the third createImagePaint argument
		// depends on bFlag: 3 when true, 2 when false.
		style = new TextStyle("title-icons", defaultStyle);
		if (bFlag)
		{
			style.setAttribute((byte) 0, TextStyle.createImagePaint(
					"app/triangle.png", 255, 3));
		}
		else
		{
			style.setAttribute((byte) 0, TextStyle.createImagePaint(
					"app/triangle.png", 255, 2));
		}
		registerStyle(style);

		// The sound-icon and gps-icon styles carry nothing beyond defaultStyle.
		// createStatisticFormat registers formats of the same names with direction-dependent
		// attribute 4.
		style = new TextStyle("sound-icon", defaultStyle);
		registerStyle(style);

		style = new TextStyle("gps-icon", defaultStyle);
		registerStyle(style);

		// Starts from the message style registered by createStyles. Attribute 12 is 0 when bFlag
		// is true and 2 when false, the same rule used by STYLE_NAME_STATISTIC_DATA below.
		style = new TextStyle("small-message", (TextStyle) styles
				.get("message"));

		style.setAttribute((byte) 2, TextStyle.getFont(0, 8));
		style.setAttribute((byte) 4, 5);
		if (bFlag)
		{
			style.setAttribute((byte) 12, (byte) 0);
		}
		else
		{
			style.setAttribute((byte) 12, (byte) 2);
		}
		registerStyle(style);
		// Registered under this literal name, so lookups must use "STYLE_NAME_STATISTIC_DATA"
		// exactly as spelled. It combines attribute 3 = 0xED1B23 with a TranslucentFill(0, 70) and
		// the getFont(0, 8) font.
		style = new TextStyle("STYLE_NAME_STATISTIC_DATA", defaultStyle);
		style.setAttribute((byte) 3, 0xED1B23);
		style.setAttribute((byte) 14, true);
		style.setAttribute((byte) 0, new TranslucentFill(0, 70));
		style.setAttribute((byte) 2, TextStyle.getFont(0, 8));
		if (bFlag)
		{
			style.setAttribute((byte) 12, (byte) 0);
		}
		else
		{
			style.setAttribute((byte) 12, (byte) 2);
		}
		registerStyle(style);

		// select_label_wrapped uses the opposite rule for attribute 12: 2 for bFlag true and 0 for
		// false. select_label_image_wrapped and select_label_wrapped_small are built on it later
		// in this call, so they start from that direction-dependent value.
		style = new TextStyle("select_label_wrapped", ((TextStyle) styles
				.get("label_wrapped")));
		style.setAttribute((byte) 5, 2);
		style.setAttribute((byte) 7, 2);
		style.setAttribute((byte) 9, 0);
		style.setAttribute((byte) 10, 0);
		style.setAttribute((byte) 11, 0);
		style.setAttribute((byte) 8, 0);
		style.setAttribute((byte) 15, 0);
		if (bFlag)
		{
			style.setAttribute((byte) 12, (byte) 2);
		}
		else
		{
			style.setAttribute((byte) 12, (byte) 0);
		}
		registerStyle(style);
		style = new TextStyle("select_label_wrapped-focused",
				((TextStyle) styles.get("select_label_wrapped")));
		style.setAttribute((byte) 0, new TranslucentFill(lightOrangeColor));
		registerStyle(style);

		// The _route variant repeats select_label_wrapped's spacing and attribute 15 but never
		// sets attribute 12. It therefore keeps label_wrapped's value whatever bFlag is.
		style = new TextStyle("select_label_wrapped_route", ((TextStyle) styles
				.get("label_wrapped")));
		style.setAttribute((byte) 5, 2);
		style.setAttribute((byte) 7, 2);
		style.setAttribute((byte) 9, 0);
		style.setAttribute((byte) 10, 0);
		style.setAttribute((byte) 11, 0);
		style.setAttribute((byte) 8, 0);
		style.setAttribute((byte) 15, 0);
		registerStyle(style);
		style = new TextStyle("select_label_wrapped_route-focused",
				((TextStyle) styles.get("select_label_wrapped_route")));
		style.setAttribute((byte) 0, new TranslucentFill(lightOrangeColor));
		registerStyle(style);
		style = new TextStyle("select_label_image_wrapped", ((TextStyle) styles
				.get("select_label_wrapped")));

		style.setAttribute((byte) 4, 3);
		style.setAttribute((byte) 6, 3);

		registerStyle(style);
		style = new TextStyle("select_label_image_wrapped-focused",
				((TextStyle) styles.get("select_label_image_wrapped")));
		style.setAttribute((byte) 0, new TranslucentFill(lightOrangeColor));
		registerStyle(style);
		style = new TextStyle("select_label_wrapped_small", ((TextStyle) styles
				.get("select_label_wrapped")));
		style.setAttribute((byte) 2, TextStyle.getFont(1, 8));
		registerStyle(style);
		style = new TextStyle("select_label_wrapped_small-focused",
				((TextStyle) styles.get("select_label_wrapped_small")));
		style.setAttribute((byte) 0, new TranslucentFill(lightOrangeColor));
		registerStyle(style);

		// tbt-tiny-item is registered by createStyles, which must have run first.
		style = new TextStyle("tbt-tiny-item-with-image", (TextStyle) styles
				.get("tbt-tiny-item"));
		// Attribute 17 is 0 for bFlag true and 2 for false. No other style or format here sets an
		// attribute above 15.
		if (bFlag)
		{
			style.setAttribute((byte) 17, (byte) 0);
		}
		else
		{
			style.setAttribute((byte) 17, (byte) 2);
		}
		registerStyle(style);
	}

	/**
	 * Icon sets for the main menu entries.
	 */
	public final void initMenuIcons()
	{
		// Sets loaded and then writes indexes 0 to 5 of the inherited menuIcons array. The array
		// must already exist with at least six slots, or index 5 throws
		// ArrayIndexOutOfBoundsException.
		loaded = true;
		// Each slot holds three paths under menu/, numbered _1 to _3, for Search, Calculate, Map,
		// Setting, Help and Favorites in that index order. Reordering these assignments changes
		// which icon set each index returns.
		menuIcons[0] = new String[]
		{ "menu/Search_1.png", "menu/Search_2.png", "menu/Search_3.png" };
		menuIcons[1] = new String[]
		{ "menu/Calculate_1.png", "menu/Calculate_2.png", "menu/Calculate_3.png" };
		menuIcons[2] = new String[]
		{ "menu/Map_1.png", "menu/Map_2.png", "menu/Map_3.png" };
		menuIcons[3] = new String[]
		{ "menu/Setting_1.png", "menu/Setting_2.png", "menu/Setting_3.png" };
		menuIcons[4] = new String[]
		{ "menu/Help_1.png", "menu/Help_2.png", "menu/Help_3.png" };
		menuIcons[5] = new String[]
		{ "menu/Favorites_1.png", "menu/Favorites_2.png", "menu/Favorites_3.png" };

	}
}
