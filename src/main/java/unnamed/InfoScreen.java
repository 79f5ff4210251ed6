/*
 * Shows a text page whose content is read from settings data stored under this screen's priority,
 * adding a wrapped label item 600 and a menu. For priority 120 the data is {MenuRecord, template,
 * title}; for any other priority it is {text, title, Integer button code}. When the text is not
 * there yet, refresh asks settings to obtain it and shows an empty label. handleEvent later writes
 * what arrives back under the same priority.
 */
package unnamed;

public class InfoScreen extends NavigationState
{
    public InfoScreen(ScreenManager screen, int priority)
    {
        super(screen, priority);
        refresh();
    }

    public void refresh()
    {
        // Priority 120 uses the MenuRecord layout; any other priority is handled by the second
        // block.
        if (priority == 120) {
            Object[] data = (Object[]) MainScreenManager.getInstance().settings.getData(priority);
            MenuRecord menu = (MenuRecord) data[0];
            String template = (String) data[1];
            String title = (String) data[2];
            screen.setTitle(title);

            // A non-empty template is shown as it is; an empty one starts a details request and
            // leaves the label blank.
            if (!template.equals("")) {
                screen.addTitledText(600, "label_wrapped", "top-full",
                        template);
            } else {

                // Create the walker on first use, then request the details

                LayoutWalker walker = MainScreenManager.getInstance().settings.walker;

                // The walker is created only once, from field 22 parsed as an int. parseInt throws
                // on non-numeric text. An empty field 1 is first filled by getAltByKey on field 22.
                if (walker == null) {
                    String i = menu.getField(22);
                    String sas_id;
                    if (TextUtils.isEmpty(sas_id = menu.getField(1))) {
                        menu.setSlot1(MainScreenManager.getInstance().settings.gameSettings.
                                getAltByKey(i));
                    }

                    MainScreenManager.getInstance().settings.walker =
                            new LayoutWalker(Integer.parseInt(i));
                }

                // extra is set to 2 on every refresh before the request, whether the walker is new
                // or reused.
                MainScreenManager.getInstance().settings.walker.extra =
                        2;

                MainScreenManager.getInstance().settings.requestDetails(menu);

                screen.addTitledText(600, "label_wrapped", "top-full",
                        "");
            }
        }

        if (priority != 120) {
            Object[] content = (Object[]) MainScreenManager.getInstance().settings.getData(priority);
            String s = (String) content[0];
            String title = (String) content[1];
            int button = ((Integer) content[2]).intValue();

            // For priority 118, a null or empty text also blanks the title.
            if (priority == 118 &&
                    TextUtils.isEmpty(s)) {
                screen.setTitle("");
            } else {
                screen.setTitle(title);
            }

            // Only null starts a request through sendCodes with the stored button code; an empty
            // string is shown as it is.
            if (s != null) {
                screen.addTitledText(600, "label_wrapped", "top-full",
                        s);
            } else {
                // Obtain data, if any
                MainScreenManager.getInstance().settings.sendCodes(new int[]{button});
                screen.addTitledText(600, "label_wrapped", "top-full",
                        "");
            }
        }

        // The menu and back text are added again on every refresh.
        isIntervalElapsed();
    }

    public void isIntervalElapsed()
    {
        TreeNode food = new TreeNode();

        food.addChild(new TreeNode(LocaleStrings.getInstance().lookup("MMain"),
                new Integer(301)));
        // Uses the fixed English labels "Menu" and "Back" when the locale strings have not been
        // loaded.
        screen.showPrimaryMenu(120,
                LocaleStrings.getInstance().loaded ? LocaleStrings.getInstance().
                lookup("BMenu") : "Menu", food);
        screen.showSecondaryText(300, LocaleStrings.getInstance().loaded ? LocaleStrings.getInstance().
                lookup("BBack") : "Back");
    }

    public int handleCommand(int command, int where, int flags)
    {
        // Every command goes to the main screen manager's menu handler, and its return value is
        // passed through.
        return MainScreenManager.getInstance().handleMenuAction(command);
    }

    public int handleEvent(WaypointBatch event)
    {
        Object[] data = null;
        String value;
        // Event 17 replaces the stored text with the settings value at endIndex, keeps the stored
        // title and button, and returns priority; events that match neither branch return 0.
        if (event.startIndex == 17) {
            data = (Object[]) MainScreenManager.getInstance().settings.getData(priority);
            value = MainScreenManager.getInstance().settings.getValue(event.endIndex);
            MainScreenManager.getInstance().settings.putValue(priority, new Object[]{value, (String) data[1], (Integer) data[2]});
            return priority;
        } else if (event.startIndex == 9 &&
                MainScreenManager.getInstance().settings.walker != null) {
            // Event 9 needs an existing walker. It stores the anchor's description in the title
            // slot, null as the text, and the localized "MoreInfo" string in the third slot.
            String info = MainScreenManager.getInstance().
                    settings.walker.anchor.describe(true);
            MainScreenManager.getInstance().
                    settings.putValue(priority, new Object[]{null, info, LocaleStrings.getInstance().
                    lookup("MoreInfo")});
            return priority;
        }
        return 0;
    }

    public String toString()
    {
        return null;
    }

    public final boolean acceptState(MapController controller)
    {
        return super.acceptState(controller);
    }
}
