/*
 * Builds and holds the application's shared look: one ThemeManager instance chosen when the class
 * loads, plus two name-keyed tables of text styles and layout formats that every lookup reads. The
 * static initializer picks that instance and calls applySkin. applySkin creates the fallback
 * default style and format and the tables, then calls reload. reload rebuilds every format, then
 * every style, then the direction-dependent statistic format, and refreshes the registered screen
 * if there is one. getStyle and getFormat answer lookups by name and return the defaults for names
 * that were never registered.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;

/**
 * All state that lookups depend on is static, so the object in instance matters only for the
 * instance methods that build styles, formats and menu icons. A class loaded by name in the static
 * initializer must be a ThemeManager or a subclass, because the cast there requires it.
 */
public class ThemeManager {
    /**
     * The color fields below hold int values, but createStyles passes its colors as literals
     * rather than reading these fields, so changing a field here does not change any registered
     * style. For example, colorHighlight holds the same literal as the focused main-menu image
     * border and the comb-bar attribute 3.
     */
    public static int bgColorLight;
    public static int bgColorMid;
    public static int colorBlack;
    public static int colorWhite;
    public static int colorDark;
    public static int colorAccent;
    public static int colorShadow;
    public static int colorHighlight;
    /**
     * Seven entries, set once in the static initializer; nothing in this class indexes into it.
     */
    public static int[] paletteColors;
    /**
     * Six slots, one per main-menu entry, allocated by the constructor and filled by
     * initMenuIcons; each slot holds two image paths, the normal image first and the "Over" image
     * second. The slots stay null until initMenuIcons runs.
     */
    public String[][] menuIcons;
    /**
     * Cleared by initMenuIcons and reported by isReady; this class never sets it to true.
     */
    public boolean loaded;
    /**
     * Set by applySkin only after the whole rebuild has finished, so a null value means no rebuild
     * has completed yet; getStyle and getFormat use that null to trigger applySkin on demand.
     */
    public static String skinName;
    /**
     * Fallback style returned by getStyle for unknown names, and the parent that most styles built
     * in createStyles inherit from; created only once, so every rebuild reuses the same object.
     */
    public static TextStyle defaultStyle;
    /**
     * Fallback format returned by getFormat for unknown names, and the parent of most formats;
     * like defaultStyle, it is created once and kept across rebuilds.
     */
    public static FormatDef defaultFormat;
    /**
     * Maps a style name to its TextStyle. Names are case-sensitive keys, and registering the same
     * name again replaces the earlier entry, which is how reload swaps in new objects.
     */
    public static Hashtable styles;
    /**
     * Maps a format name to its FormatDef. Names are case-sensitive keys, so lookups must match
     * spellings such as "MAIN_MENU" and "statictic-format" exactly.
     */
    public static Hashtable formats;
    /**
     * The single instance whose builder methods run during every reload; assigned in the static
     * initializer and never replaced in this class.
     */
    public static ThemeManager instance;
    /**
     * Screen told to re-read its styles after each reload; it stays null until setCurrentScreen is
     * called, and while it is null reload skips the screen refresh.
     */
    public static GameScreen currentScreen;
    /**
     * Holds an int value that is set here and not read elsewhere in this class.
     */
    public static int defaultColor;
    
    static {
        // Static fields are assigned first so that applySkin, run at the end of this block, finds
        // the style and format tables null and creates them.
        ThemeManager.bgColorLight = 14739349;
        ThemeManager.bgColorMid = 9738594;
        ThemeManager.colorBlack = -16777216;
        ThemeManager.colorWhite = 16777215;
        ThemeManager.colorDark = 9490148;
        ThemeManager.colorAccent = 4295795;
        ThemeManager.colorShadow = -9596417;
        ThemeManager.colorHighlight = 16631808;
        ThemeManager.paletteColors = new int[] { 3394611, 204, 255, 26367, 3381759, 6737151, 13434879 };
        ThemeManager.skinName = null;
        ThemeManager.defaultStyle = null;
        ThemeManager.defaultFormat = null;
        ThemeManager.instance = null;
        ThemeManager.currentScreen = null;
        ThemeManager.skinName = null;
        ThemeManager.styles = null;
        ThemeManager.formats = null;
        ThemeManager.defaultColor = 11645361;
        // Chooses the instance: a blank or null theme name from Settings gives a plain
        // ThemeManager. Any other name is appended to a fixed class-name prefix, and that class is
        // created reflectively.
        if (ThemeManager.instance == null) {
            final String skin = Settings.getTheme();
            // trim() makes a name made only of spaces count as blank, so it takes the plain path
            // instead of building a class name ending in spaces.
            if (skin == null || skin.trim().equals("")) {
                ThemeManager.instance = new ThemeManager();
            }
            else {
                // Class.forName fails if no class has that name, newInstance fails without an
                // accessible no-argument constructor, and the cast fails if the class is not a
                // ThemeManager. Each of these is a Throwable, so each lands in the fallback below.
                try {
                    final Class cls = Class.forName(new StringBuffer().append("com.welvemex.infra.ui.SkinManager").append(skin).toString());
                    ThemeManager.instance = (ThemeManager)cls.newInstance();
                }
                catch (Throwable t) {
                    // Falling back here guarantees instance is non-null before applySkin is called
                    // on the next step, whatever the theme setting holds.
                    ThemeManager.instance = new ThemeManager();
                }
            }
            // Performs the first full build of styles, formats and menu icons, and sets skinName,
            // so later getStyle and getFormat calls normally skip their lazy applySkin.
            ThemeManager.instance.applySkin("default");
        }
    }
    
    /**
     * Returns the reading direction that reload passes to the direction-dependent builders.
     * Without a screen manager or its settings, the answer comes from Settings.isCustomTheme()
     * instead of the language. Any Throwable raised while reading the settings yields true, so a
     * missing or null language falls back to left-to-right.
     */
    public static boolean isLeftToRight() {
        try {
            if (MainScreenManager.getInstance() == null || MainScreenManager.getInstance().settings == null) {
                return Settings.isCustomTheme();
            }
            // The result is false (right-to-left) when the language equals "hebrew" in any case,
            // or starts with "arabic" or "Arabic", or is empty while the settings flag isOrange is
            // set. For example, "Arabic-EG" matches the prefix and gives false, while an empty
            // language with isOrange false gives true.
            if (!MainScreenManager.getInstance().settings.gameSettings.getLanguage().equalsIgnoreCase("hebrew") && !MainScreenManager.getInstance().settings.gameSettings.getLanguage().startsWith("arabic") && !MainScreenManager.getInstance().settings.gameSettings.getLanguage().startsWith("Arabic") && (!MainScreenManager.getInstance().settings.gameSettings.getLanguage().equalsIgnoreCase("") || !MainScreenManager.getInstance().settings.isOrange)) {
                return true;
            }
            return false;
        }
        catch (Throwable e) {
            return true;
        }
    }
    
    /**
     * Rebuilds every style and format from scratch on the shared instance; each register call
     * replaces the table entry of the same name. The direction is read once beforehand, so the
     * statistic format and resetLayout see the same value even if settings change in the middle of
     * the rebuild.
     */
    public static void reload() {
        final boolean ltr = isLeftToRight();
        // Formats are built before styles, and the statistic format after the general formats. A
        // later put wins for a shared name, so this order decides which definition survives.
        ThemeManager.instance.createFormats();
        ThemeManager.instance.createStyles();
        ThemeManager.instance.createStatisticFormat(ltr);
        ThemeManager.instance.resetLayout(ltr);
        // A registered screen re-reads its styles and the key map is rebuilt only after all the
        // tables are up to date. During the static initializer currentScreen is still null, so
        // this branch is skipped on the first build.
        if (ThemeManager.currentScreen != null) {
            ThemeManager.currentScreen.reloadStyles();
            GameScreen.createKeyMap();
        }
    }
    
    /**
     * Creates the defaults and tables only where they are still null, so repeated calls keep the
     * same default objects and tables while reload replaces the named entries. If registerStyle
     * created the style table earlier, the "default-style" entry is not added here. The method
     * always returns true, and the skin name is stored only after the rebuild and the icon setup
     * finish.
     */
    public final boolean applySkin(final String skinName) {
        if (ThemeManager.defaultStyle == null) {
            ThemeManager.defaultStyle = new TextStyle("default-style", null, null, "none", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte)0, (byte)0, false, 1, (byte)0, 0);
            // Sets attribute 19 on the default style, so every style that derives from it starts
            // with the value 0 for that attribute.
            ThemeManager.defaultStyle.setAttribute((byte)19, 0);
        }
        if (ThemeManager.defaultFormat == null) {
            ThemeManager.defaultFormat = new FormatDef("default-format", null, (byte)1, 100, (byte)4, -1, (byte)0, (byte)0, (byte)0, false);
        }
        // Seeding the table with the default style lets getStyle("default-style") find it by name
        // as well as through the fallback.
        if (ThemeManager.styles == null) {
            ThemeManager.styles = new Hashtable();
            ThemeManager.styles.put("default-style", ThemeManager.defaultStyle);
        }
        if (ThemeManager.formats == null) {
            ThemeManager.formats = new Hashtable();
        }
        // reload uses instance rather than this, so when applySkin is called on some other
        // ThemeManager object, the styles and formats are still built by the shared instance.
        reload();
        this.initMenuIcons();
        // Storing the name last means getStyle and getFormat keep seeing null, and keep retrying
        // the rebuild, until an earlier run has finished.
        ThemeManager.skinName = skinName;
        return true;
    }
    
    /**
     * Allocates the six icon slots but leaves them empty; they are filled by initMenuIcons, which
     * applySkin calls.
     */
    public ThemeManager() {
        this.menuIcons = new String[6][];
    }
    
    /**
     * Resets the ready flag and refills all six icon slots with fresh arrays. Slots 0 to 5 map to
     * search, calculate, map, settings, help and favorites, in that order, and getMenuIcons
     * indexes by these positions.
     */
    public void initMenuIcons() {
        this.loaded = false;
        this.menuIcons[0] = new String[] { "menu/Search_Normal.png", "menu/Search_Over.png" };
        this.menuIcons[1] = new String[] { "menu/Caluculate_Normal.png", "menu/Caluculate_Over.png" };
        this.menuIcons[2] = new String[] { "menu/Map_Normal.png", "menu/Map_Over.png" };
        this.menuIcons[3] = new String[] { "menu/Setting_Normal.png", "menu/Setting_Over.png" };
        this.menuIcons[4] = new String[] { "menu/Help_Normal.png", "menu/Help_Over.png" };
        this.menuIcons[5] = new String[] { "menu/Favorites_Normal.png", "menu/Favorites_Over.png" };
    }
    
    /**
     * Adds or replaces the style under its own name, creating the table on first use. A style
     * whose name is null makes the Hashtable put throw NullPointerException.
     */
    public static void registerStyle(final TextStyle style) {
        if (ThemeManager.styles == null) {
            ThemeManager.styles = new Hashtable();
        }
        ThemeManager.styles.put(style.name, style);
    }
    
    /**
     * Adds or replaces the format under its own name, creating the table on first use. As with
     * styles, a null name makes the Hashtable put throw NullPointerException.
     */
    public static void registerFormat(final FormatDef format) {
        if (ThemeManager.formats == null) {
            ThemeManager.formats = new Hashtable();
        }
        ThemeManager.formats.put(format.name, format);
    }
    
    /**
     * Never returns null once the default style exists: an unknown name, such as a misspelled
     * "-focused" variant, silently yields the default style rather than failing.
     */
    public static final TextStyle getStyle(final String name) {
        // A null skin name means no build has completed yet, so the build runs here before the
        // table is read; afterwards the style table is non-null, which the next line relies on.
        if (ThemeManager.skinName == null) {
            ThemeManager.instance.applySkin("default");
        }
        TextStyle style = (TextStyle)ThemeManager.styles.get(name);
        if (style == null) {
            style = ThemeManager.defaultStyle;
        }
        return style;
    }
    
    /**
     * Mirrors getStyle for formats: lazily runs the first build if needed, then returns the named
     * format or the default format when the name is unknown.
     */
    public static final FormatDef getFormat(final String name) {
        if (ThemeManager.skinName == null) {
            ThemeManager.instance.applySkin("default");
        }
        FormatDef format = (FormatDef)ThemeManager.formats.get(name);
        if (format == null) {
            format = ThemeManager.defaultFormat;
        }
        return format;
    }
    
    /**
     * Registers every named style in one pass. Each style is built from a parent and then
     * overrides selected numbered attributes. Several styles take their parent from the table by
     * name, so that parent must be registered earlier in this method. Moving a child above its
     * parent would make it read a missing entry on the first build, or the previous build's object
     * on a later reload.
     */
    public void createStyles() {
        // Attribute 0 is given paint or fill objects throughout this method, attribute 1 border
        // objects and attribute 2 fonts; other attributes take plain numbers, bytes or booleans.
        TextStyle mainMenu = new TextStyle("main_menu", ThemeManager.defaultStyle);
        mainMenu.setAttribute((byte)0, TextStyle.loadImagePaint("app/searchback.png"));
        mainMenu.setAttribute((byte)5, 0);
        mainMenu.setAttribute((byte)7, 0);
        mainMenu.setAttribute((byte)4, 0);
        mainMenu.setAttribute((byte)6, 0);
        mainMenu.setAttribute((byte)9, 0);
        mainMenu.setAttribute((byte)11, 0);
        registerStyle(mainMenu);
        TextStyle mainMenuImage = new TextStyle("main_menu_image", ThemeManager.defaultStyle);
        mainMenuImage.setAttribute((byte)5, 1);
        mainMenuImage.setAttribute((byte)7, 1);
        mainMenuImage.setAttribute((byte)4, 1);
        mainMenuImage.setAttribute((byte)6, 1);
        registerStyle(mainMenuImage);
        // This focused variant inherits from the default style rather than from "main_menu_image",
        // so it carries none of that style's attribute 4 to 7 values; only its border is set.
        TextStyle mainMenuImageFocused = new TextStyle("main_menu_image-focused", ThemeManager.defaultStyle);
        mainMenuImageFocused.setAttribute((byte)1, new RectBorder(1, 16631808));
        registerStyle(mainMenuImageFocused);
        TextStyle combBar = new TextStyle("comb-bar", ThemeManager.defaultStyle);
        combBar.setAttribute((byte)0, -16777216);
        combBar.setAttribute((byte)3, 16631808);
        registerStyle(combBar);
        TextStyle title = new TextStyle("title", ThemeManager.defaultStyle);
        title.setAttribute((byte)3, -16777216);
        title.setAttribute((byte)0, new TranslucentFill(9490148));
        title.setAttribute((byte)12, (byte)1);
        title.setAttribute((byte)14, true);
        title.setAttribute((byte)15, 1);
        registerStyle(title);
        TextStyle titleBar = new TextStyle("titlebar", ThemeManager.defaultStyle);
        titleBar.setAttribute((byte)1, TextStyle.createBorder("plain", 0, 0));
        titleBar.setAttribute((byte)0, new TranslucentFill(9490148));
        titleBar.setAttribute((byte)5, 3);
        titleBar.setAttribute((byte)7, 3);
        titleBar.setAttribute((byte)4, 3);
        titleBar.setAttribute((byte)6, 3);
        titleBar.setAttribute((byte)9, 0);
        titleBar.setAttribute((byte)11, 0);
        titleBar.setAttribute((byte)8, 0);
        titleBar.setAttribute((byte)10, 0);
        registerStyle(titleBar);
        TextStyle menuBar = new TextStyle("menubar", ThemeManager.defaultStyle);
        menuBar.setAttribute((byte)0, TextStyle.createPaint(14739349));
        menuBar.setAttribute((byte)1, TextStyle.createBorder("plain", 1, 0));
        registerStyle(menuBar);
        TextStyle body = new TextStyle("body", ThemeManager.defaultStyle);
        body.setAttribute((byte)5, 0);
        body.setAttribute((byte)7, 0);
        body.setAttribute((byte)4, 0);
        body.setAttribute((byte)6, 0);
        body.setAttribute((byte)9, 0);
        body.setAttribute((byte)11, 0);
        registerStyle(body);
        TextStyle scrollBar = new TextStyle("scrollbar", ThemeManager.defaultStyle);
        scrollBar.setAttribute((byte)1, TextStyle.createBorder("plain", 1, 0));
        scrollBar.setAttribute((byte)3, 3881787);
        registerStyle(scrollBar);
        TextStyle highlight = new TextStyle("highlight", ThemeManager.defaultStyle);
        highlight.setAttribute((byte)1, TextStyle.createBorder("plain", 1, 0));
        highlight.setAttribute((byte)4, 1);
        highlight.setAttribute((byte)5, 1);
        highlight.setAttribute((byte)6, 1);
        highlight.setAttribute((byte)7, 1);
        highlight.setAttribute((byte)8, 1);
        highlight.setAttribute((byte)9, 1);
        highlight.setAttribute((byte)10, 1);
        highlight.setAttribute((byte)11, 1);
        registerStyle(highlight);
        TextStyle subtitle = new TextStyle("subtitle", ThemeManager.defaultStyle);
        subtitle.setAttribute((byte)0, new TranslucentFill(16777215));
        registerStyle(subtitle);
        TextStyle subtitleLast = new TextStyle("subtitle-last", ThemeManager.defaultStyle);
        subtitleLast.setAttribute((byte)0, new TranslucentFill(16777215));
        registerStyle(subtitleLast);
        TextStyle label = new TextStyle("label", ThemeManager.defaultStyle);
        label.setAttribute((byte)9, 2);
        label.setAttribute((byte)10, 2);
        label.setAttribute((byte)11, 1);
        registerStyle(label);
        // Starts a chain of derived styles: "label" leads to "label_wrapped", which leads to
        // "select_label_wrapped", which is the parent of the image and small variants. Each child
        // needs its parent registered just above it.
        TextStyle labelWrapped = new TextStyle("label_wrapped", (TextStyle)ThemeManager.styles.get("label"));
        labelWrapped.setAttribute((byte)14, true);
        registerStyle(labelWrapped);
        TextStyle selectLabelWrapped = new TextStyle("select_label_wrapped", (TextStyle)ThemeManager.styles.get("label_wrapped"));
        selectLabelWrapped.setAttribute((byte)5, 2);
        selectLabelWrapped.setAttribute((byte)7, 2);
        selectLabelWrapped.setAttribute((byte)9, 0);
        selectLabelWrapped.setAttribute((byte)10, 0);
        selectLabelWrapped.setAttribute((byte)11, 0);
        selectLabelWrapped.setAttribute((byte)8, 0);
        selectLabelWrapped.setAttribute((byte)15, 0);
        registerStyle(selectLabelWrapped);
        // Each "-focused" style below derives from its unfocused counterpart and changes only the
        // attribute 0 fill, so its other attributes follow the parent.
        TextStyle selectLabelWrappedFocused = new TextStyle("select_label_wrapped-focused", (TextStyle)ThemeManager.styles.get("select_label_wrapped"));
        selectLabelWrappedFocused.setAttribute((byte)0, new TranslucentFill(16767177));
        registerStyle(selectLabelWrappedFocused);
        TextStyle selectLabelImageWrapped = new TextStyle("select_label_image_wrapped", (TextStyle)ThemeManager.styles.get("select_label_wrapped"));
        selectLabelImageWrapped.setAttribute((byte)4, 3);
        selectLabelImageWrapped.setAttribute((byte)6, 3);
        registerStyle(selectLabelImageWrapped);
        TextStyle selectLabelImageWrappedFocused = new TextStyle("select_label_image_wrapped-focused", (TextStyle)ThemeManager.styles.get("select_label_image_wrapped"));
        selectLabelImageWrappedFocused.setAttribute((byte)0, new TranslucentFill(16767177));
        registerStyle(selectLabelImageWrappedFocused);
        TextStyle selectLabelWrappedSmall = new TextStyle("select_label_wrapped_small", (TextStyle)ThemeManager.styles.get("select_label_wrapped"));
        // The small variant differs from its parent only in the attribute 2 font, and the focused
        // small variant derives from it in turn.
        selectLabelWrappedSmall.setAttribute((byte)2, TextStyle.getFont(1, 8));
        registerStyle(selectLabelWrappedSmall);
        TextStyle selectLabelWrappedSmallFocused = new TextStyle("select_label_wrapped_small-focused", (TextStyle)ThemeManager.styles.get("select_label_wrapped_small"));
        selectLabelWrappedSmallFocused.setAttribute((byte)0, new TranslucentFill(16767177));
        registerStyle(selectLabelWrappedSmallFocused);
        // The name is a literal string equal to its variable name, so callers must look it up with
        // exactly this upper-case spelling.
        final TextStyle styleNameStatisticData = new TextStyle("STYLE_NAME_STATISTIC_DATA", ThemeManager.defaultStyle);
        styleNameStatisticData.setAttribute((byte)3, 15538979);
        styleNameStatisticData.setAttribute((byte)14, true);
        registerStyle(styleNameStatisticData);
        TextStyle message = new TextStyle("message", ThemeManager.defaultStyle);
        message.setAttribute((byte)1, new Border(2, 11184810, 16777215, 11184810, 16777215));
        message.setAttribute((byte)0, new TranslucentFill(14739349));
        message.setAttribute((byte)5, 1);
        message.setAttribute((byte)7, 1);
        message.setAttribute((byte)4, 1);
        message.setAttribute((byte)6, 1);
        message.setAttribute((byte)9, 2);
        message.setAttribute((byte)11, 2);
        message.setAttribute((byte)8, 2);
        message.setAttribute((byte)10, 2);
        message.setAttribute((byte)14, true);
        message.setAttribute((byte)12, (byte)1);
        registerStyle(message);
        // Both derived message styles take their parent's attributes and override only a few: the
        // error style replaces the border and fill, and the small style replaces the font.
        TextStyle errorMessage = new TextStyle("error-message", (TextStyle)ThemeManager.styles.get("message"));
        errorMessage.setAttribute((byte)1, new Border(2, 11184810, 16777215, 11184810, 16777215));
        errorMessage.setAttribute((byte)0, new TranslucentFill(16770534));
        registerStyle(errorMessage);
        TextStyle smallMessage = new TextStyle("small-message", (TextStyle)ThemeManager.styles.get("message"));
        smallMessage.setAttribute((byte)2, TextStyle.getFont(0, 8));
        registerStyle(smallMessage);
        TextStyle textbox = new TextStyle("textbox", ThemeManager.defaultStyle);
        textbox.setAttribute((byte)1, new Border(4, 11184810, 16777215, 11184810, 16777215));
        textbox.setAttribute((byte)0, TextStyle.createPaint(13421772, 128));
        textbox.setAttribute((byte)5, 1);
        textbox.setAttribute((byte)7, 1);
        textbox.setAttribute((byte)4, 1);
        textbox.setAttribute((byte)6, 1);
        textbox.setAttribute((byte)9, 1);
        textbox.setAttribute((byte)11, 1);
        textbox.setAttribute((byte)8, 1);
        textbox.setAttribute((byte)10, 1);
        registerStyle(textbox);
        TextStyle textboxFocused = new TextStyle("textbox-focused", (TextStyle)ThemeManager.styles.get("textbox"));
        textboxFocused.setAttribute((byte)1, new Border(4, 11184810, 16777215, 11184810, 16777215));
        textboxFocused.setAttribute((byte)0, new TranslucentFill(0, 128));
        textboxFocused.setAttribute((byte)3, 16777215);
        registerStyle(textboxFocused);
        TextStyle combobox = new TextStyle("combobox", (TextStyle)ThemeManager.styles.get("textbox"));
        combobox.setAttribute((byte)1, new Border(2, 11184810, 16777215, 11184810, 16777215));
        combobox.setAttribute((byte)0, TextStyle.createPaint(13421772, 128));
        registerStyle(combobox);
        // "combobox-focused" derives from "textbox", not from "combobox", so it does not inherit
        // anything set on "combobox"; it sets its own border, fill and attribute 3 value.
        TextStyle comboboxFocused = new TextStyle("combobox-focused", (TextStyle)ThemeManager.styles.get("textbox"));
        comboboxFocused.setAttribute((byte)1, new Border(2, 11184810, 16777215, 11184810, 16777215));
        comboboxFocused.setAttribute((byte)0, new TranslucentFill(0, 128));
        comboboxFocused.setAttribute((byte)3, 16777215);
        registerStyle(comboboxFocused);
        TextStyle comboboxList = new TextStyle("combobox-list", ThemeManager.defaultStyle);
        comboboxList.setAttribute((byte)1, TextStyle.createBorder("plain", 2, 0));
        comboboxList.setAttribute((byte)0, TextStyle.createPaint(16777164));
        comboboxList.setAttribute((byte)5, 2);
        comboboxList.setAttribute((byte)7, 2);
        comboboxList.setAttribute((byte)9, 1);
        registerStyle(comboboxList);
        TextStyle smallFont = new TextStyle("small_font", ThemeManager.defaultStyle);
        smallFont.setAttribute((byte)2, TextStyle.getFont(0, 0));
        registerStyle(smallFont);
        TextStyle comboboxItem = new TextStyle("combobox-item", ThemeManager.defaultStyle);
        comboboxItem.setAttribute((byte)4, 4);
        comboboxItem.setAttribute((byte)6, 4);
        registerStyle(comboboxItem);
        // This focused item style derives from the default style, so it repeats the attribute 4
        // and 6 values of "combobox-item" rather than inheriting them.
        TextStyle comboboxItemFocused = new TextStyle("combobox-item-focused", ThemeManager.defaultStyle);
        comboboxItemFocused.setAttribute((byte)0, new TranslucentFill(0, 128));
        comboboxItemFocused.setAttribute((byte)3, 16777198);
        comboboxItemFocused.setAttribute((byte)4, 4);
        comboboxItemFocused.setAttribute((byte)6, 4);
        registerStyle(comboboxItemFocused);
        TextStyle button = new TextStyle("button", ThemeManager.defaultStyle);
        button.setAttribute((byte)3, 16777215);
        button.setAttribute((byte)0, new RoundRectPainter(11711154));
        button.setAttribute((byte)1, new Border(2, 16185078, 10658466, 16185078, 10658466));
        button.setAttribute((byte)5, 1);
        button.setAttribute((byte)7, 1);
        button.setAttribute((byte)4, 1);
        button.setAttribute((byte)6, 1);
        button.setAttribute((byte)9, 2);
        button.setAttribute((byte)11, 2);
        button.setAttribute((byte)8, 2);
        button.setAttribute((byte)10, 2);
        button.setAttribute((byte)12, (byte)1);
        registerStyle(button);
        TextStyle buttonFocused = new TextStyle("button-focused", (TextStyle)ThemeManager.styles.get("button"));
        buttonFocused.setAttribute((byte)0, new RoundRectPainter(16737792));
        buttonFocused.setAttribute((byte)1, new Border(2, 16435878, 11683584, 16435878, 11683584));
        registerStyle(buttonFocused);
        TextStyle buttonDisabled = new TextStyle("button-disabled", (TextStyle)ThemeManager.styles.get("button"));
        buttonDisabled.setAttribute((byte)3, 8882055);
        registerStyle(buttonDisabled);
        TextStyle buttonDisabledFocused = new TextStyle("button-disabled-focused", (TextStyle)ThemeManager.styles.get("button-disabled"));
        buttonDisabledFocused.setAttribute((byte)0, new TranslucentFill(16708075));
        registerStyle(buttonDisabledFocused);
        TextStyle buttonWrapped = new TextStyle("button_wrapped", ThemeManager.defaultStyle);
        buttonWrapped.setAttribute((byte)1, new Border(2, 16777215, 11184810, 16777215, 11184810));
        buttonWrapped.setAttribute((byte)0, new RoundRectPainter(11184810, 128));
        buttonWrapped.setAttribute((byte)5, 1);
        buttonWrapped.setAttribute((byte)7, 1);
        buttonWrapped.setAttribute((byte)4, 1);
        buttonWrapped.setAttribute((byte)6, 1);
        buttonWrapped.setAttribute((byte)9, 2);
        buttonWrapped.setAttribute((byte)11, 2);
        buttonWrapped.setAttribute((byte)8, 2);
        buttonWrapped.setAttribute((byte)10, 2);
        buttonWrapped.setAttribute((byte)12, (byte)1);
        buttonWrapped.setAttribute((byte)14, true);
        registerStyle(buttonWrapped);
        TextStyle buttonWrappedFocused = new TextStyle("button_wrapped-focused", (TextStyle)ThemeManager.styles.get("button_wrapped"));
        buttonWrappedFocused.setAttribute((byte)0, new RoundRectPainter(0, 128));
        buttonWrappedFocused.setAttribute((byte)3, 16777215);
        registerStyle(buttonWrappedFocused);
        TextStyle menuButton = new TextStyle("menu_button", ThemeManager.defaultStyle);
        menuButton.setAttribute((byte)1, new Border(2, 16777215, 11184810, 16777215, 11184810));
        menuButton.setAttribute((byte)0, new RoundRectPainter(11184810, 128));
        menuButton.setAttribute((byte)5, 5);
        menuButton.setAttribute((byte)7, 5);
        menuButton.setAttribute((byte)4, 1);
        menuButton.setAttribute((byte)6, 1);
        menuButton.setAttribute((byte)9, 2);
        menuButton.setAttribute((byte)11, 2);
        menuButton.setAttribute((byte)8, 1);
        menuButton.setAttribute((byte)10, 1);
        menuButton.setAttribute((byte)12, (byte)1);
        registerStyle(menuButton);
        TextStyle menuButtonFocused = new TextStyle("menu_button-focused", (TextStyle)ThemeManager.styles.get("menu_button"));
        menuButtonFocused.setAttribute((byte)1, new Border(2, 16777215, 11184810, 16777215, 11184810));
        menuButtonFocused.setAttribute((byte)0, new RoundRectPainter(0, 128));
        menuButtonFocused.setAttribute((byte)3, 16777215);
        registerStyle(menuButtonFocused);
        TextStyle menu = new TextStyle("menu", ThemeManager.defaultStyle);
        menu.setAttribute((byte)0, TextStyle.createPaint(14739349));
        menu.setAttribute((byte)9, 1);
        menu.setAttribute((byte)11, 1);
        menu.setAttribute((byte)8, 1);
        menu.setAttribute((byte)10, 1);
        menu.setAttribute((byte)4, 1);
        menu.setAttribute((byte)6, 1);
        registerStyle(menu);
        TextStyle menuItems = new TextStyle("menu-items", ThemeManager.defaultStyle);
        menuItems.setAttribute((byte)1, TextStyle.createBorder("plain", 1, 0));
        menuItems.setAttribute((byte)0, new TranslucentFill(14739349));
        menuItems.setAttribute((byte)5, 1);
        menuItems.setAttribute((byte)7, 1);
        menuItems.setAttribute((byte)4, 1);
        menuItems.setAttribute((byte)6, 1);
        registerStyle(menuItems);
        TextStyle menuItem = new TextStyle("menu-item", ThemeManager.defaultStyle);
        menuItem.setAttribute((byte)0, new TranslucentFill(14739349));
        menuItem.setAttribute((byte)9, 1);
        menuItem.setAttribute((byte)11, 1);
        menuItem.setAttribute((byte)8, 1);
        menuItem.setAttribute((byte)10, 1);
        menuItem.setAttribute((byte)4, 1);
        menuItem.setAttribute((byte)6, 1);
        menuItem.setAttribute((byte)14, true);
        registerStyle(menuItem);
        TextStyle menuItemFocused = new TextStyle("menu-item-focused", (TextStyle)ThemeManager.styles.get("menu-item"));
        menuItemFocused.setAttribute((byte)0, new TranslucentFill(16777215, 128));
        registerStyle(menuItemFocused);
        TextStyle menuItemDisabled = new TextStyle("menu-item-disabled", (TextStyle)ThemeManager.styles.get("menu-item"));
        menuItemDisabled.setAttribute((byte)3, 8882055);
        registerStyle(menuItemDisabled);
        TextStyle menuItemDisabledFocused = new TextStyle("menu-item-disabled-focused", (TextStyle)ThemeManager.styles.get("menu-item-disabled"));
        menuItemDisabledFocused.setAttribute((byte)0, new TranslucentFill(16777215, 128));
        registerStyle(menuItemDisabledFocused);
        TextStyle menuFocused = new TextStyle("menu-focused", (TextStyle)ThemeManager.styles.get("menu"));
        menuFocused.setAttribute((byte)0, new TranslucentFill(16777215, 128));
        registerStyle(menuFocused);
        TextStyle debugConsole = new TextStyle("debug-console", ThemeManager.defaultStyle);
        debugConsole.setAttribute((byte)0, new TranslucentFill(0, 128));
        registerStyle(debugConsole);
        TextStyle debugConsoleItem = new TextStyle("debug-console-item", ThemeManager.defaultStyle);
        debugConsoleItem.setAttribute((byte)3, 16776960);
        debugConsoleItem.setAttribute((byte)14, true);
        debugConsoleItem.setAttribute((byte)15, 0);
        // Font.getFont(0, 0, 8) asks MIDP for the system face, plain style and small size.
        debugConsoleItem.setAttribute((byte)2, Font.getFont(0, 0, 8));
        registerStyle(debugConsoleItem);
        TextStyle map = new TextStyle("map", ThemeManager.defaultStyle);
        map.setAttribute((byte)9, 0);
        map.setAttribute((byte)11, 0);
        map.setAttribute((byte)10, 0);
        map.setAttribute((byte)8, 0);
        registerStyle(map);
        // "map-focused" also derives from the default style and sets the same four attributes to 0
        // as "map", so focus does not change how the map is drawn.
        TextStyle mapFocused = new TextStyle("map-focused", ThemeManager.defaultStyle);
        mapFocused.setAttribute((byte)9, 0);
        mapFocused.setAttribute((byte)11, 0);
        mapFocused.setAttribute((byte)10, 0);
        mapFocused.setAttribute((byte)8, 0);
        registerStyle(mapFocused);
        TextStyle tbtItem = new TextStyle("tbtitem", ThemeManager.defaultStyle);
        tbtItem.setAttribute((byte)1, TextStyle.createBorder("rounded", 1, 0));
        tbtItem.setAttribute((byte)0, new TranslucentFill(16777215, 255, 5));
        tbtItem.setAttribute((byte)5, 1);
        tbtItem.setAttribute((byte)7, 1);
        tbtItem.setAttribute((byte)4, 3);
        tbtItem.setAttribute((byte)6, 3);
        tbtItem.setAttribute((byte)8, 1);
        tbtItem.setAttribute((byte)10, 1);
        tbtItem.setAttribute((byte)12, (byte)1);
        registerStyle(tbtItem);
        TextStyle tbtSmallItem = new TextStyle("tbt-small-item", (TextStyle)ThemeManager.styles.get("tbtitem"));
        tbtSmallItem.setAttribute((byte)8, 0);
        tbtSmallItem.setAttribute((byte)10, 0);
        registerStyle(tbtSmallItem);
        TextStyle distanceToArrival = new TextStyle("distanceToArrival", ThemeManager.defaultStyle);
        distanceToArrival.setAttribute((byte)1, TextStyle.createBorder("rounded", 1, 0));
        distanceToArrival.setAttribute((byte)0, new TranslucentFill(8882055, 3355443, 5));
        distanceToArrival.setAttribute((byte)5, 1);
        distanceToArrival.setAttribute((byte)7, 1);
        distanceToArrival.setAttribute((byte)4, 3);
        distanceToArrival.setAttribute((byte)6, 3);
        distanceToArrival.setAttribute((byte)9, 3);
        distanceToArrival.setAttribute((byte)11, 3);
        distanceToArrival.setAttribute((byte)12, (byte)1);
        // The device brand from Settings picks the font: it is compared case-insensitively with
        // one fixed brand name, and any other brand gets the alternate TextStyle font.
        if (Settings.getBrand().equalsIgnoreCase("motorola")) {
            distanceToArrival.setAttribute((byte)2, TextStyle.getFont(0, 16));
        }
        else {
            distanceToArrival.setAttribute((byte)2, TextStyle.getFont(1, 0));
        }
        registerStyle(distanceToArrival);
        TextStyle nextStreet = new TextStyle("nextStreet", ThemeManager.defaultStyle);
        nextStreet.setAttribute((byte)1, TextStyle.createBorder("rounded", 1, 0));
        nextStreet.setAttribute((byte)0, new TranslucentFill(8882055, 3355443, 5));
        nextStreet.setAttribute((byte)5, 1);
        nextStreet.setAttribute((byte)7, 1);
        nextStreet.setAttribute((byte)4, 3);
        nextStreet.setAttribute((byte)6, 3);
        nextStreet.setAttribute((byte)9, 3);
        nextStreet.setAttribute((byte)11, 3);
        nextStreet.setAttribute((byte)12, (byte)1);
        nextStreet.setAttribute((byte)2, TextStyle.getFont(0, 16));
        registerStyle(nextStreet);
        TextStyle tbtRuler = new TextStyle("tbtruler", ThemeManager.defaultStyle);
        tbtRuler.setAttribute((byte)0, new TranslucentFill(16777215, 128));
        tbtRuler.setAttribute((byte)5, 1);
        tbtRuler.setAttribute((byte)7, 0);
        tbtRuler.setAttribute((byte)4, 0);
        tbtRuler.setAttribute((byte)6, 0);
        tbtRuler.setAttribute((byte)9, 0);
        tbtRuler.setAttribute((byte)11, 0);
        tbtRuler.setAttribute((byte)10, 0);
        tbtRuler.setAttribute((byte)8, 0);
        tbtRuler.setAttribute((byte)12, (byte)1);
        tbtRuler.setAttribute((byte)14, true);
        tbtRuler.setAttribute((byte)15, 1);
        tbtRuler.setAttribute((byte)2, TextStyle.getFont(1, 8));
        registerStyle(tbtRuler);
        // The ruler chain runs from "tbtruler" to "tbtruler_components" to "tbtruler_side2", each
        // adding one attribute: a plain border, then the byte value in attribute 13.
        TextStyle tbtRulerComponents = new TextStyle("tbtruler_components", (TextStyle)ThemeManager.styles.get("tbtruler"));
        tbtRulerComponents.setAttribute((byte)1, TextStyle.createBorder("plain", 1, 0));
        registerStyle(tbtRulerComponents);
        TextStyle tbtRulerSide2 = new TextStyle("tbtruler_side2", (TextStyle)ThemeManager.styles.get("tbtruler_components"));
        tbtRulerSide2.setAttribute((byte)13, (byte)1);
        registerStyle(tbtRulerSide2);
        TextStyle tbtDistance = new TextStyle("tbtdistance", ThemeManager.defaultStyle);
        tbtDistance.setAttribute((byte)1, TextStyle.createBorder("rounded", 1, 0));
        tbtDistance.setAttribute((byte)0, new TranslucentFill(16777215, 255, 5));
        tbtDistance.setAttribute((byte)5, 2);
        tbtDistance.setAttribute((byte)7, 2);
        tbtDistance.setAttribute((byte)4, 4);
        tbtDistance.setAttribute((byte)6, 4);
        // Font.getFont(0, 1, 16) asks MIDP for the system face, bold style and large size.
        tbtDistance.setAttribute((byte)2, Font.getFont(0, 1, 16));
        tbtDistance.setAttribute((byte)12, (byte)1);
        registerStyle(tbtDistance);
        System.out.println("");
        // "tbt-tiny-item" derives from "tbt-small-item", which derives from "tbtitem", so it
        // depends on both being registered earlier in this method; it replaces only the font.
        TextStyle tbtTinyItem = new TextStyle("tbt-tiny-item", (TextStyle)ThemeManager.styles.get("tbt-small-item"));
        tbtTinyItem.setAttribute((byte)2, TextStyle.getFont(0, 8));
        registerStyle(tbtTinyItem);
        TextStyle nextStreetTiny = new TextStyle("nextStreet-tiny", (TextStyle)ThemeManager.styles.get("nextStreet"));
        nextStreetTiny.setAttribute((byte)2, TextStyle.getFont(0, 8));
        registerStyle(nextStreetTiny);
    }// end createStyles
    
    /**
     * Registers every named layout format; like createStyles, each is derived from a parent and
     * overrides numbered attributes. Derived formats fetch their parent by name, so parents must
     * be registered earlier. The statistic format is not built here; reload adds it afterwards
     * through createStatisticFormat.
     */
    public void createFormats() {
        // Attribute 0 and attribute 6 take byte codes in this method, while attributes 1 and 3
        // take int values such as 100, 70 or 25.
        FormatDef form = new FormatDef("form", ThemeManager.defaultFormat);
        form.setAttribute((byte)0, (byte)3);
        form.setAttribute((byte)2, (byte)3);
        registerFormat(form);
        FormatDef title = new FormatDef("title", ThemeManager.defaultFormat);
        title.setAttribute((byte)0, (byte)1);
        title.setAttribute((byte)1, 100);
        registerFormat(title);
        FormatDef definedWhenCreated = new FormatDef("defined-when-created", ThemeManager.defaultFormat);
        definedWhenCreated.setAttribute((byte)0, (byte)3);
        definedWhenCreated.setAttribute((byte)2, (byte)3);
        registerFormat(definedWhenCreated);
        // Copies "defined-when-created" and changes only attribute 6, so any edit to the parent's
        // attributes 0 and 2 carries over here.
        FormatDef bottomDefinedWhenCreated = new FormatDef("bottom-defined-when-created", (FormatDef)ThemeManager.formats.get("defined-when-created"));
        bottomDefinedWhenCreated.setAttribute((byte)6, (byte)1);
        registerFormat(bottomDefinedWhenCreated);
        FormatDef body = new FormatDef("body", ThemeManager.defaultFormat);
        body.setAttribute((byte)2, (byte)3);
        body.setAttribute((byte)6, (byte)0);
        registerFormat(body);
        FormatDef menubar = new FormatDef("menubar", ThemeManager.defaultFormat);
        menubar.setAttribute((byte)6, (byte)1);
        registerFormat(menubar);
        final FormatDef label = new FormatDef("label", ThemeManager.defaultFormat);
        registerFormat(label);
        FormatDef bottomBut = new FormatDef("bottomBut", ThemeManager.defaultFormat);
        bottomBut.setAttribute((byte)1, 100);
        bottomBut.setAttribute((byte)6, (byte)1);
        registerFormat(bottomBut);
        FormatDef bottomRight = new FormatDef("bottom-right", ThemeManager.defaultFormat);
        bottomRight.setAttribute((byte)0, (byte)4);
        bottomRight.setAttribute((byte)6, (byte)1);
        bottomRight.setAttribute((byte)4, (byte)1);
        registerFormat(bottomRight);
        FormatDef topRight = new FormatDef("top-right", ThemeManager.defaultFormat);
        topRight.setAttribute((byte)0, (byte)4);
        topRight.setAttribute((byte)6, (byte)0);
        topRight.setAttribute((byte)4, (byte)1);
        registerFormat(topRight);
        FormatDef topLeft = new FormatDef("top-left", ThemeManager.defaultFormat);
        topLeft.setAttribute((byte)0, (byte)4);
        topLeft.setAttribute((byte)6, (byte)0);
        topLeft.setAttribute((byte)4, (byte)0);
        registerFormat(topLeft);
        FormatDef gpsIcon = new FormatDef("gps-icon", ThemeManager.defaultFormat);
        gpsIcon.setAttribute((byte)0, (byte)4);
        gpsIcon.setAttribute((byte)6, (byte)0);
        gpsIcon.setAttribute((byte)4, (byte)0);
        registerFormat(gpsIcon);
        FormatDef soundIcon = new FormatDef("sound-icon", ThemeManager.defaultFormat);
        soundIcon.setAttribute((byte)0, (byte)4);
        soundIcon.setAttribute((byte)6, (byte)0);
        soundIcon.setAttribute((byte)4, (byte)1);
        registerFormat(soundIcon);
        FormatDef tbtRuller = new FormatDef("tbt-ruller", ThemeManager.defaultFormat);
        tbtRuller.setAttribute((byte)6, (byte)1);
        tbtRuller.setAttribute((byte)0, (byte)1);
        tbtRuller.setAttribute((byte)1, 100);
        tbtRuller.setAttribute((byte)2, (byte)1);
        tbtRuller.setAttribute((byte)3, 20);
        tbtRuller.setAttribute((byte)4, (byte)0);
        registerFormat(tbtRuller);
        FormatDef tbtRullerSide = new FormatDef("tbt-ruller-side", ThemeManager.defaultFormat);
        tbtRullerSide.setAttribute((byte)0, (byte)1);
        tbtRullerSide.setAttribute((byte)1, 25);
        tbtRullerSide.setAttribute((byte)2, (byte)1);
        tbtRullerSide.setAttribute((byte)3, 100);
        tbtRullerSide.setAttribute((byte)6, (byte)3);
        tbtRullerSide.setAttribute((byte)4, (byte)0);
        registerFormat(tbtRullerSide);
        // The middle ruler part copies "tbt-ruller-side" and changes only attribute 1 (50 instead
        // of 25); "tbt-ruller-side2" copies it and changes only attribute 4.
        FormatDef tbtRullerMiddle = new FormatDef("tbt-ruller-middle", (FormatDef)ThemeManager.formats.get("tbt-ruller-side"));
        tbtRullerMiddle.setAttribute((byte)1, 50);
        registerFormat(tbtRullerMiddle);
        FormatDef tbtRullerSide2 = new FormatDef("tbt-ruller-side2", (FormatDef)ThemeManager.formats.get("tbt-ruller-side"));
        tbtRullerSide2.setAttribute((byte)4, (byte)1);
        registerFormat(tbtRullerSide2);
        FormatDef mainMenu = new FormatDef("MAIN_MENU", ThemeManager.defaultFormat);
        mainMenu.setAttribute((byte)1, 50);
        mainMenu.setAttribute((byte)6, (byte)3);
        mainMenu.setAttribute((byte)5, (byte)2);
        mainMenu.setAttribute((byte)4, (byte)2);
        registerFormat(mainMenu);
        // Derives from "MAIN_MENU" and sets attribute 1 to 50, the same value as the parent, so
        // only attribute 6 really differs.
        FormatDef buttonTop = new FormatDef("button-top", (FormatDef)ThemeManager.formats.get("MAIN_MENU"));
        buttonTop.setAttribute((byte)1, 50);
        buttonTop.setAttribute((byte)6, (byte)0);
        registerFormat(buttonTop);
        FormatDef tbtDistToNextTurn = new FormatDef("tbtdisttonextturn", ThemeManager.defaultFormat);
        tbtDistToNextTurn.setAttribute((byte)1, 70);
        tbtDistToNextTurn.setAttribute((byte)4, (byte)1);
        registerFormat(tbtDistToNextTurn);
        FormatDef tbtItem = new FormatDef("tbtitem", ThemeManager.defaultFormat);
        tbtItem.setAttribute((byte)1, 36);
        tbtItem.setAttribute((byte)6, (byte)1);
        registerFormat(tbtItem);
        FormatDef buttonPrimary = new FormatDef("button-primary", ThemeManager.defaultFormat);
        buttonPrimary.setAttribute((byte)0, (byte)4);
        buttonPrimary.setAttribute((byte)4, (byte)0);
        registerFormat(buttonPrimary);
        FormatDef buttonMiddle = new FormatDef("button-middle", ThemeManager.defaultFormat);
        buttonMiddle.setAttribute((byte)0, (byte)4);
        buttonMiddle.setAttribute((byte)4, (byte)2);
        registerFormat(buttonMiddle);
        FormatDef buttonSecondary = new FormatDef("button-secondary", ThemeManager.defaultFormat);
        buttonSecondary.setAttribute((byte)0, (byte)4);
        buttonSecondary.setAttribute((byte)4, (byte)1);
        registerFormat(buttonSecondary);
        FormatDef buttonFillingRow = new FormatDef("button-filling-row", ThemeManager.defaultFormat);
        buttonFillingRow.setAttribute((byte)0, (byte)0);
        buttonFillingRow.setAttribute((byte)6, (byte)3);
        registerFormat(buttonFillingRow);
        FormatDef menuItems = new FormatDef("menu-items", ThemeManager.defaultFormat);
        menuItems.setAttribute((byte)0, (byte)0);
        menuItems.setAttribute((byte)1, 95);
        registerFormat(menuItems);
        FormatDef buttonSmallLeft = new FormatDef("button-small-left", ThemeManager.defaultFormat);
        buttonSmallLeft.setAttribute((byte)0, (byte)5);
        buttonSmallLeft.setAttribute((byte)4, (byte)0);
        buttonSmallLeft.setAttribute((byte)6, (byte)0);
        registerFormat(buttonSmallLeft);
        FormatDef buttonSmallRight = new FormatDef("button-small-right", ThemeManager.defaultFormat);
        buttonSmallRight.setAttribute((byte)0, (byte)4);
        buttonSmallRight.setAttribute((byte)4, (byte)1);
        buttonSmallRight.setAttribute((byte)6, (byte)0);
        registerFormat(buttonSmallRight);
        FormatDef map = new FormatDef("map", ThemeManager.defaultFormat);
        map.setAttribute((byte)0, (byte)1);
        map.setAttribute((byte)1, 100);
        map.setAttribute((byte)2, (byte)1);
        map.setAttribute((byte)3, 100);
        map.setAttribute((byte)6, (byte)3);
        map.setAttribute((byte)4, (byte)2);
        registerFormat(map);
        FormatDef image = new FormatDef("image", ThemeManager.defaultFormat);
        image.setAttribute((byte)0, (byte)4);
        registerFormat(image);
        FormatDef centeredObj = new FormatDef("centered-obj", ThemeManager.defaultFormat);
        centeredObj.setAttribute((byte)0, (byte)4);
        centeredObj.setAttribute((byte)6, (byte)3);
        centeredObj.setAttribute((byte)4, (byte)2);
        registerFormat(centeredObj);
        FormatDef centerButton = new FormatDef("center-button", ThemeManager.defaultFormat);
        centerButton.setAttribute((byte)0, (byte)1);
        centerButton.setAttribute((byte)1, 80);
        centerButton.setAttribute((byte)6, (byte)3);
        centerButton.setAttribute((byte)4, (byte)2);
        registerFormat(centerButton);
        // Registered with no overrides, so it is an exact copy of "center-button" under another
        // name.
        FormatDef hvCenterButton = new FormatDef("hv-center-button", (FormatDef)ThemeManager.formats.get("center-button"));
        registerFormat(hvCenterButton);
        FormatDef bottomButSmall = new FormatDef("bottomButSmall", (FormatDef)ThemeManager.formats.get("bottomBut"));
        bottomButSmall.setAttribute((byte)1, 70);
        bottomButSmall.setAttribute((byte)4, (byte)1);
        registerFormat(bottomButSmall);
        FormatDef maxWidth = new FormatDef("max-width", ThemeManager.defaultFormat);
        maxWidth.setAttribute((byte)6, (byte)3);
        maxWidth.setAttribute((byte)0, (byte)5);
        registerFormat(maxWidth);
        FormatDef topFull = new FormatDef("top-full", ThemeManager.defaultFormat);
        topFull.setAttribute((byte)0, (byte)1);
        topFull.setAttribute((byte)1, 100);
        topFull.setAttribute((byte)6, (byte)0);
        registerFormat(topFull);
        // Derives from "center-button" and changes attribute 0 only; "title-text" below is in turn
        // an unchanged copy of this one.
        FormatDef centerFillingRow = new FormatDef("center-filling-row", (FormatDef)ThemeManager.formats.get("center-button"));
        centerFillingRow.setAttribute((byte)0, (byte)0);
        registerFormat(centerFillingRow);
        FormatDef titleText = new FormatDef("title-text", (FormatDef)ThemeManager.formats.get("center-filling-row"));
        registerFormat(titleText);
        FormatDef mainMenuButton = new FormatDef("main-menu-button", ThemeManager.defaultFormat);
        mainMenuButton.setAttribute((byte)0, (byte)4);
        mainMenuButton.setAttribute((byte)6, (byte)3);
        mainMenuButton.setAttribute((byte)5, (byte)2);
        mainMenuButton.setAttribute((byte)4, (byte)2);
        registerFormat(mainMenuButton);
        // An unchanged copy of "defined-when-created" under its own name.
        FormatDef progressBar = new FormatDef("progress-bar", (FormatDef)ThemeManager.formats.get("defined-when-created"));
        registerFormat(progressBar);
        FormatDef tbtItemTiny = new FormatDef("tbtitem-tiny", ThemeManager.defaultFormat);
        tbtItemTiny.setAttribute((byte)1, 60);
        registerFormat(tbtItemTiny);
        FormatDef tbtItemFromTiny = new FormatDef("tbtitem-from-tiny", (FormatDef)ThemeManager.formats.get("tbtitem-tiny"));
        tbtItemFromTiny.setAttribute((byte)2, (byte)0);
        registerFormat(tbtItemFromTiny);
    }// end createFormats
    
    /**
     * Builds the only format whose attributes depend on reading direction; reload calls it after
     * createFormats with the result of isLeftToRight, and registers it under the spelling
     * "statictic-format".
     */
    public void createStatisticFormat(final boolean ltr) {
        final FormatDef statisticFormat = new FormatDef("statictic-format", ThemeManager.defaultFormat);
        statisticFormat.setAttribute((byte)0, (byte)4);
        statisticFormat.setAttribute((byte)6, (byte)0);
        // Left-to-right sets attribute 4 to 0 and right-to-left sets it to 1. These are the same
        // values that "top-left" and "top-right" use, so the format mirrors with the language.
        if (ltr) {
            statisticFormat.setAttribute((byte)4, (byte)0);
        }
        else {
            statisticFormat.setAttribute((byte)4, (byte)1);
        }
        registerFormat(statisticFormat);
    }
    
    public void resetLayout(final boolean ltr) {
    }
    
    /**
     * Returns the shared instance's flag, which initMenuIcons clears on every skin application.
     */
    public static boolean isReady() {
        return ThemeManager.instance.loaded;
    }
    
    /**
     * Expects an index from 0 to 5 in the order set by initMenuIcons; any other value throws
     * ArrayIndexOutOfBoundsException. The returned two-path array is the instance's own array, not
     * a copy.
     */
    public static String[] getMenuIcons(final int iconType) {
        return ThemeManager.instance.menuIcons[iconType];
    }
    
    /**
     * Passing null stops reload from refreshing any screen or rebuilding the key map.
     */
    public static void setCurrentScreen(final GameScreen currentScreen) {
        ThemeManager.currentScreen = currentScreen;
    }
}// end class
