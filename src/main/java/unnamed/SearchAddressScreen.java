/*
 * Collects an address through chained fields, then starts a search. The fields are country (201),
 * city (202), street (203), house number (301) and zip (300). build2 fills them from a pending
 * destination under settings key 104, otherwise from the saved screen state, otherwise leaves them
 * empty. handleCommand rebuilds the lower fields when an upper one changes, checks the input and
 * starts navigation on search (100), and clears on 101. isIntervalElapsed reads the fields back
 * into one Address, which acceptState saves under priority.
 */
package unnamed;

public final class SearchAddressScreen extends NavigationState
{
    private boolean reuseSaved = true;

    public SearchAddressScreen(ScreenManager screen, int context)
    {
        super(screen, context);
        initTitle();
        build2(screen);
    }

    private void build2(ScreenManager screen) {
        LocaleStrings strings = LocaleStrings.getInstance();
        screen.setTitle(strings.lookup("TSearchAdr"));

        Address adr = null;

        try {
            // reuseSaved is false only for the one build2 call made after a clear; it is set back
            // to true straight away, so later builds read the saved state again.
            if (reuseSaved) {
                // Any exception, including a failed cast of the saved state, is logged and skips
                // the pending-destination check, leaving adr as set so far.
                adr = (Address) MainScreenManager.getInstance().settings.getScreenState(this);
            }
            reuseSaved = true;

            Object o = MainScreenManager.getInstance().settings.getData(104);

            if (o != null) {
                // A pending destination takes the place of the saved state and is consumed
                adr = (Address) o;
                MainScreenManager.getInstance().settings.putValue(104, null);
            }
        } catch (Exception e) {
            Logger.logAt((byte) 4, this, "build(): savedGeoItem doesn't exist");
        }

        // Each route item gets as its parent the Address currently held by the item above it. The
        // slot lists {0,1}, {2,3,4} and {5} match the slots isIntervalElapsed reads back from 201,
        // 202 and 203.
        addRouteItem("FCountry", adr, new Address(), new int[]{0, 1},
                201, false, true);
        addRouteItem("FCity", adr, (Address)
                this.screen.getItemContent(201).value,
                new int[]{2, 3, 4}, 202, true, true);
        Address city = null;
        // When the city item's value is missing or not an Address, the street list is built from
        // an empty Address.
        try {
            city = ((Address) this.screen.getItemContent(202).value);
        } catch (Exception e) {
            city = new Address();
        }
        addRouteItem("FStreet", adr, city, new int[]{5}, 203, true, true);
        // House number and zip are plain choices prefilled from address fields 8 and 9, or empty
        // when there is no address.
        screen.addSecondaryChoice(301,
                strings.lookup("FNumbr"),
                new TreeNode(adr == null ? "" :
                        adr.getField(8)),
                0);

        screen.addChoice(300,
                strings.lookup("FZip"),
                new TreeNode(adr == null ? "" : adr.getField(9)),
                0);

        screen.addTextButton(100, "bottomBut", "bottomBut", strings.lookup("BSearch"));

        // The menu holds clear (101), help (302) and main (301).
        TreeNode food = new TreeNode();
        food.addChild(new TreeNode(LocaleStrings.getInstance().lookup("Clr"),
                new Integer(101)));


        food.addChild(new TreeNode(strings.lookup("THlp"),
                new Integer(302)));

        food.addChild(new TreeNode(strings.lookup("MMain"),
                new Integer(301)));

        screen.showPrimaryMenu(120,
                strings.lookup("BMenu"), food);
        screen.showSecondaryText(300, strings.lookup("BBack"));

        // When settings.isOrange is true, the country item 201 and the zip item 300 are hidden,
        // together with each one's nextScreen if it has one. Both items are cast to
        // TextInputScreen.
        if (MainScreenManager.getInstance().settings.isOrange == true) {
            UIComponent cityField = this.screen.getItem(201);
            if (cityField != null) {
                cityField.hide();
                UIComponent suggestField = ((TextInputScreen) cityField).nextScreen;
                if (suggestField != null) {
                    suggestField.hide();
                }
            }

            UIComponent zipField = this.screen.getItem(300);
            if (zipField != null) {
                zipField.hide();
                UIComponent suggestField = ((TextInputScreen) zipField).nextScreen;
                if (suggestField != null) {
                    suggestField.hide();
                }
            }
        }
    }

    public int handleCommand(int command, int where, int flags)
    {
        LocaleStrings strings = LocaleStrings.getInstance();

        switch (command) {
        // A country change rebuilds the city list with no preset address, then rebuilds the street
        // list from the city now shown, and blanks the house number and zip.
        case 201:
            addRouteItem("FCity", null, (Address)
                    screen.getItemContent(201).value,
                    new int[]{2, 3, 4}, 202, true, false);
            Address city;
            try {
                city = ((Address) screen.getItemContent(202).value);
            } catch (Exception e) {
                city = new Address();
            }
            addRouteItem("FStreet", null, city, new int[]{5},
                    203, true, false);
            screen.updateItemContent(301,
                    new TreeNode(""));
            screen.updateItemContent(300, new TreeNode(""));
            return 0;

        // A city change rebuilds only the street list; the house number and zip are kept.
        case 202:
            // Refresh data for route from city until street
            try {
                city = ((Address) screen.getItemContent(202).value);
            } catch (Exception e) {
                city = new Address();
            }

            addRouteItem("FStreet", null, city, new int[]{5},
                    203, true, false);
            return 0;

        // Menu key 120 and street changes need no work here.
        case 120:
        case 203:

            return 0;

        // The search needs a city field or a zip. A house number (field 8) with no street (field
        // 5) is rejected with its own message.
        case 100:
            Address destAdr = isIntervalElapsed();
            if (!hasSearchInput(destAdr)) {
                screen.showErrorMessage(strings.lookup("WCityZip"),
                        (byte) 2, new TreeNode(strings.lookup("CommandOk"),
                        new Integer(-1)), null);
                return 0;
            } else if (TextUtils.isEmpty(destAdr.getField(5)) &&
                    !TextUtils.isEmpty(destAdr.getField(8))) {
                screen.showErrorMessage(strings.lookup("WStreetName"),
                        (byte) 2, new TreeNode(strings.lookup("CommandOk"),
                        new Integer(-1)), null);
                return 0;
            }

            // Integer.parseInt throws if the settings' pageSize is not decimal integer text.
            int rmin = Integer.parseInt(MainScreenManager.getInstance().settings.gameSettings.pageSize);
            screen.showWaitingIndicator();
            // routeIndex is set to 104 before navigation starts, and 104 is returned to the
            // caller.
            MainScreenManager.getInstance().settings.routeIndex = 104;
            MainScreenManager.getInstance().settings.navigate(destAdr, -1, rmin);
            return 104;

        // Clear empties the dependent items, then rebuilds without the saved state; a pending
        // destination under 104 would still be applied by build2.
        case 101:
            screen.refresh();
            screen.updateItemContent(202, null);
            screen.updateItemContent(203, null);
            screen.updateItemContent(301, null);
            screen.updateItemContent(300, null);
            reuseSaved = false;
            build2(screen);
            return 0;

        default:
            return super.handleCommand(command, where, flags);
        }
    }

    public int handleEvent(WaypointBatch event)
    {
        return 0;
    }

    public String toString()
    {
        return "SearchAdressScreenManager";
    }

    private Address isIntervalElapsed() {
        Address adr = new Address();

        TreeNode cont = screen.getItemContent(201);
        // Country slots 0 and 1 come from item 201, whose value must be a non-null Address, or
        // this throws.
        adr.setSlot0(((Address) cont.value).getField(0));
        adr.setSlot1(((Address) cont.value).getField(1));

        Address cit = null;
        cont = screen.getItemContent(202);
        // A value that is not an Address is logged and leaves cit null, so the item's label is
        // used instead.
        try {
            cit = (Address) cont.value;
        } catch (Exception e) {
            Logger.logAt((byte) 4, this, "getCurrentScreenState(): content of FIELD_CITY is not GeoItem");
        }
        if (cit != null) {
            adr.setSlot2(cit.getField(2));
            adr.setSlot3(cit.getField(3));
            adr.setSlot4(cit.getField(4));
        } else {
            // Typed text becomes city slot 3 unless it equals the localized "Othr" entry, in which
            // case the slot is left unset.
            String temp_s = ((TreeNode) cont).label;
            if (! (temp_s.equals(LocaleStrings.getInstance().lookup("Othr"))))
                adr.setSlot3(temp_s);
        }

        Address street = null;
        cont = screen.getItemContent(203);
        try {
            street = (Address)cont.value;
        } catch(Exception e) {
            Logger.logAt((byte) 4, this, "getCurrentScreenState(): content of FIELD_STREET is not GeoItem");
        }

        if (street != null) {
            adr.setSlot5(street.getField(5));
        } else {
            // The street label works the same way: it fills slot 5 unless it is the localized
            // "Othr" entry.
            String temp_s = ((TreeNode)cont).label;
            if (! (temp_s.equals(LocaleStrings.getInstance().lookup("Othr"))))
                adr.setSlot5(temp_s);
        }

        // House number and zip are taken from their labels into slots 8 and 9.
        cont = screen.getItemContent(301);
        adr.setSlot8(((TreeNode)cont).label);
        cont = screen.getItemContent(300);
        adr.setSlot9(((TreeNode)cont).label);

        return adr;
    }

    public boolean acceptState(MapController controller)
    {
        if (reuseSaved == true) {
            // Stores the current input under priority; build2 sets reuseSaved back to true, so
            // this runs after every build.
            controller.putValue(priority, isIntervalElapsed());
        }
        return true;
    }
    /**
     * For example, only a zip of "1000" passes, while a filled street with an empty city and zip
     * fails.
     */
    private static boolean hasSearchInput(Address destination) {
        // Input is present if any of the city fields or the zip is filled in
        return !(destination.getField(3).equals("") &&
                destination.getField(4).equals("") &&
                destination.getField(9).equals(""));
    }

    private void initTitle() {
        title = new StringBuffer().
                append(LocaleStrings.getInstance().lookup("TSearchAdr")).
                append("-").
                append(LocaleStrings.getInstance().lookup("THlp")).toString();
        // statusCode 18 belongs to this screen, as 55 does in ConstellationScreen.
        statusCode = 18;
    }

    public boolean canExit()
    {
        // Always reports that the screen cannot exit.
        return false;
    }

}
