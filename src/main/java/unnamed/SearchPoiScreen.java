/*
 * Builds and runs a search form whose fields come from a StringTable chosen through a provider
 * selector kept in the session. loadScreen picks that table, either from a snapshot stored under
 * priority or from the selector's first entry. It fills searchParams, records which Address slots
 * each table row feeds, and adds one form item per row. handleCommand rebuilds the form on a
 * provider change and refreshes the city list when country or state change. For a search it
 * gathers the items into an Address with isIntervalElapsed, checks it with validateFields and
 * calls navigate. acceptState stores the same snapshot back into the controller so the next
 * loadScreen can restore it.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class SearchPoiScreen extends NavigationState {
    /**
     * Country in slot 0 and state or region in slot 1. Blank form items fall back to these values,
     * and they are rewritten whenever the user picks a new country or state.
     */
    private Address searchParams = new Address();

    /**
     * routeType of the selected RouteSection as an int. It is passed as the route type to navigate
     * and getScreenCode, and checkRegion also overwrites it.
     */
    private int zoneCode;
    /**
     * Label of the provider selector at load time. It is the first element of every snapshot and
     * must match on reload for the snapshot to be restored.
     */
    private String selectedKey;
    /**
     * Snapshot array of key, provider id, sameRegion, search Address and location Address, in that
     * order, as loadScreen reads it back.
     */
    private Object savedState;
    /**
     * True when the selected section's routeType equals gameSettings.address. It chooses the
     * title, the status code and whether the provider item is hidden.
     */
    private Boolean sameRegion;
    /**
     * Provider id. Dividing it by 100 gives the index into gameSettings.entries; for example id
     * 1203 selects entries[12].
     */
    private Integer selectedId;
    /**
     * Maps a table row code (as a String) to a TreeNode whose children are labelled with Address
     * slot numbers. fillFields builds it through recordField, loadScreen clears it, and
     * validateFields reads it.
     */
    private Hashtable fieldIndexes = new Hashtable();
    /**
     * Set by setRegionFields when the table has an FState row. In that case the country item shows
     * only slot 0, because state gets its own item.
     */
    private boolean hasStateField;

    public LocaleStrings strings = LocaleStrings.getInstance();
    public MapController session = MainScreenManager.getInstance().settings;

    public SearchPoiScreen(ScreenManager manager, int screenCode) {
        super(manager, screenCode);
        init(manager);
    }

    /**
     * The first build passes no table and no region, so loadScreen takes them from a stored
     * snapshot or from the selector's first child.
     */
    private void init(ScreenManager manager) {
        loadScreen(manager, null, null);
    }

    /**
     * When table and region are passed in (a provider change), the stored snapshot is not
     * restored. addresses[0] prefills the search fields and addresses[1] prefills the location
     * item.
     */
    private void loadScreen(ScreenManager manager, StringTable table, RouteSection region) {
        Address[] addresses = new Address[2];
        manager.refresh();

        // Session data under 1022 or 10222 (1022 when priority is 10221) is the provider selector
        // tree. The value of its first child is the default provider id.
        TreeNode selector = (TreeNode) session.getData(priority == 10221 ? 1022 : 10222);
        // checkRegion also sets zoneCode as a side effect.
        sameRegion = checkRegion(selector);

        if (sameRegion) {
            manager.setTitle(strings.lookup("TSearchPoi"));
        } else {
            manager.setTitle(strings.lookup("TSearchGP"));
        }

        selectedKey = selector.label;
        // A snapshot is used at most once: its slot is cleared as soon as it has been read, even
        // if it is then rejected below.
        Object[] state = (Object[]) session.getData(priority);

        if (state != null) {
            session.putValue(priority, null);
        }

        if (state != null && table == null) {
            String key = (String) state[0];
            Integer regionId = (Integer) state[1];
            Boolean region2 = (Boolean) state[2];

            // The snapshot is restored only if it was saved for the same provider key and the same
            // sameRegion value. Otherwise the defaults further down apply.
            if (selectedKey.equals(key) && region2.equals(sameRegion)) {
                selectedId = regionId;
                Address address0 = (Address) state[3];
                Address address1 = (Address) state[4];
                addresses[0] = address0;
                addresses[1] = address1;
                table = session.gameSettings.getEntry(regionId);
                RouteSection region1 = session.gameSettings.entries[regionId.intValue() / 100];
                zoneCode = Integer.valueOf(region1.routeType);
                region = region1;
            }
        }

        // A request that pushSelectScreen put on the shared stack for this priority is popped when
        // it is on top. Its address, if any, overrides the saved location.
        if (!MainScreenManager.getInstance().state.isEmpty() && ((ScreenRequest) MainScreenManager.getInstance().state.peek()).screenId == priority) {
            Address address = ((ScreenRequest) MainScreenManager.getInstance().state.pop()).address;
            if (address != null) {
                addresses[1] = address;
            }
        }

        // No table from the arguments or the snapshot, so the selector's first provider is used.
        if (table == null) {
            Integer regionId = (Integer) selector.getChild(0).value;
            selectedId = regionId;
            table = session.gameSettings.getEntry(regionId);
            RouteSection region1 = session.gameSettings.entries[regionId.intValue() / 100];
            zoneCode = Integer.valueOf(region1.routeType);
            region = region1;
        }

        // setRegionFields must run before fillFields, because fillFields reads searchParams and
        // hasStateField.
        setNavigation(table);
        setRegionFields(table, region);
        // While the provider item 0xCD is added, the selector's value is the table tag. Afterwards
        // its value and label are both set back to selectedKey.
        selector.value = table.tag;
        manager.addListItem(0xCD, strings.lookup("FProvider"), selector, false, 0);

        selector.value = selectedKey;
        selector.label = selectedKey;
        // Cleared so that slot groups from a previous table do not take part in validation after
        // fillFields records the new ones.
        fieldIndexes.clear();

        UIComponent component;
        // If sameRegion is set, getLastRegionIndex is 1 and the provider item is always hidden
        // together with the input that follows it. Otherwise the items are hidden only when
        // entries has at most two elements.
        if (getLastRegionIndex() <= 1 && (component = screen.getItem(0xCD)) != null) {
            component.hide();

            TextInputScreen inputScreen = (TextInputScreen) component;
            UIComponent input = inputScreen.nextScreen;
            if (input != null) {
                input.hide();
            }
        }

        fillFields(table, addresses);

        // The image for the search button is looked up by the label of the region's section.
        TreeNode imageREsource = ImageRegistry.getInstance().getImageItem(region.label);
        Image registry = (Image) imageREsource.value;

        manager.addImageButton(0x96, "bottomBut", "bottomBut", strings.lookup("BSearch"), registry);

        // Menu codes: handleCommand treats 0x97 like a provider change and rebuilds every field
        // empty. 0x12E and 0x12D go to the superclass handler.
        TreeNode root = new TreeNode();
        root.addChild(new TreeNode(strings.lookup("Clr"), new Integer(0x97)));
        root.addChild(new TreeNode(strings.lookup("THlp"), new Integer(0x12E)));
        root.addChild(new TreeNode(strings.lookup("MMain"), new Integer(0x12D)));

        manager.showPrimaryMenu(0x78, strings.lookup("BMenu"), root);
        manager.showSecondaryText(0x12C, strings.lookup("BBack"));
    }

    /**
     * Returns the screen code to go to, 0 to stay on this screen, or whatever the superclass or
     * the menu handler returns.
     */
    public final int handleCommand(int code, int index, int flags) {
        TreeNode content;
        Address current;

        switch (code) {
            // Search without validation. The search Address gets the session's default location
            // and the GPS note. The second Address gets the last position only when the location
            // item shows the GPS label.
            case 0x7B:
                Object regionId1 = screen.getItemContent(0xCD).value;
                selectedId = (Integer) regionId1;
                StringTable table1 = session.gameSettings.getEntry(selectedId);
                int routeType1 = zoneCode;
                current = isIntervalElapsed();

                current.subAddress = session.createDefaultLocation();
                current.note = strings.lookup("GPSPos");
                TreeNode selector1 = screen.getItemContent(0xCE);
                Address last = new Address();
                if (selector1 != null && selector1.value != null && selector1.label.equals(strings.lookup("GPSPos"))) {
                    last.note = strings.lookup("GPSPos");
                    last.subAddress = session.getLastPosition();
                }

                savedState = new Object[]{selectedKey, selectedId, sameRegion, current, last};
                // getScreenCode picks the result screen from the table shape and zoneCode, and
                // routeIndex records it.
                session.navigate(current, table1.getShape(), routeType1);
                int screenCode3 = getScreenCode(table1.getShape(), routeType1);
                session.routeIndex = screenCode3;
                return screenCode3;

            // Search button. Nothing is sent, and 0 keeps the form open, if validateFields or
            // RouteChecker reports a problem.
            case 0x96:
                regionId1 = screen.getItemContent(0xCD).value;
                selectedId = (Integer) regionId1;

                StringTable dataset1 = session.gameSettings.getEntry(selectedId);
                int routeType2 = zoneCode;

                current = isIntervalElapsed();

                if (!validateFields(current)) {
                    return 0;
                }

                Address addr2 = null;
                TreeNode component4 = screen.getItemContent(0xCE);

                if (component4 != null && component4.value != null) {
                    if (!RouteChecker.validateLocation(screen, component4.label, true, false)) {
                        return 0;
                    }

                    // With the GPS label, both the search Address and the location Address use the
                    // last known position. Otherwise the item's value is taken as a stored
                    // Address.
                    if (component4.label.equals(strings.lookup("GPSPos"))) {
                        current.subAddress = session.getLastPosition();
                        current.note = strings.lookup("GPSPos");
                        addr2 = new Address();
                        addr2.subAddress = session.getLastPosition();
                        addr2.note = strings.lookup("GPSPos");
                    } else {
                        addr2 = (Address) component4.value;
                    }
                }

                savedState = new Object[]{selectedKey, selectedId, sameRegion, current, addr2};
                // With the Orange theme (area list) a county left at the "-1" entry, the none option from getKeys, is
                // cleared before the search.
                if (session.isOrange && current.getField(2).equals("-1")) {
                    current.setSlot2("");
                }

                session.navigate(current, dataset1.getShape(), routeType2);

                int screenCode5 = getScreenCode(dataset1.getShape(), routeType2);
                session.routeIndex = screenCode5;
                return screenCode5;

            // Provider change or clear. The tag is set to the id so that loadScreen shows this
            // provider as selected. The whole form is rebuilt with no restored values.
            case 0x97:
            case 0xCD:
                regionId1 = screen.getItemContent(0xCD).value;
                selectedId = (Integer) regionId1;

                StringTable table3 = session.gameSettings.getEntry(selectedId);
                table3.tag = selectedId;

                RouteSection area = session.gameSettings.entries[selectedId.intValue() / 100];
                zoneCode = Integer.parseInt(area.routeType);

                loadScreen(screen, table3, area);
                break;

            case 0xC8:
                // Reacts only when the chosen label differs, ignoring case, from the country slot
                // in searchParams.
                if (!searchParams.getField(0).equalsIgnoreCase(screen.getItemContent(0xC8).label)) {
                    onCountryChanged();
                }
                break;

            case 0xC9:
                // Same check as for country, but against the state slot.
                if (!searchParams.getField(1).equalsIgnoreCase(screen.getItemContent(0xC9).label)) {
                    onStateChanged();
                }
                break;

            // With the Orange theme (area list) county and city exclude each other. Choosing one empties the other.
            case 0xCA:
                if (MainScreenManager.getInstance().settings.isOrange && !TextUtils.isEmpty(screen.getItemContent(0xCA).label) && !TextUtils.isEmpty(screen.getItemContent(0xCA).label)) {
                    screen.updateItemContent(0xCB, new TreeNode("", ""));
                }
                break;

            case 0xCB:
                if (session.isOrange && !TextUtils.isEmpty(screen.getItemContent(0xCB).label)) {
                    screen.updateItemContent(0xCA, new TreeNode("", ""));
                }
                // Unlike 0xCA, a city change is also passed to the superclass handler.
                super.handleCommand(code, index, flags);
                break;

            case 0xCE:
                // The location item's value decides the next step: 10222 and 1022 open route
                // selection, and any other value is returned as the screen code. The pushed
                // request lets loadScreen pick up the chosen address on return.
                int regionId3 = (Integer) screen.getItemContent(0xCE).value;
                pushSelectScreen();

                if (regionId3 == 10222) {
                    return RouteChecker.selectRoutes(false);
                } else if (regionId3 == 1022) {
                    return RouteChecker.selectRoutes(true);
                } else {
                    return regionId3;
                }

            case 0xD1:
                onSaveClick();
                return 0;

            case 0x12C:
                // If a location item exists, a select request is pushed before leaving so that the
                // return path can restore the location.
                content = screen.getItemContent(0xCE);

                if (content != null) {
                    pushSelectScreen();
                }

                return MainScreenManager.getInstance().handleMenuAction(code);

            default:
                return super.handleCommand(code, index, flags);
        }

        return 0;
    }

    /**
     * Only batches whose startIndex is 8 are handled. A callback name is shown as an error.
     * Otherwise the received records are listed before the fixed pair list and become the content
     * of item 0xD1. Either way 0xD1 is closed and -20000 is returned.
     */
    public final int handleEvent(WaypointBatch batch) {
        int type = batch.startIndex;

        if (type == 8) {
            if (batch.callback != null && !TextUtils.isEmpty(batch.callback.name)) {
                TreeNode okOption = new TreeNode(LocaleStrings.getInstance().lookup("BOk"), new Integer(0));
                screen.showErrorMessage(batch.callback.name, (byte) 4, okOption, null);
            } else {
                MenuRecord[] records = (MenuRecord[]) batch.waypoints;
                TreeNode received = toOptionList(records);
                TreeNode fixed = session.gameSettings.buildPairList();
                TreeNode merged = mergeLists(received, fixed);
                screen.setComboContent(0xD1, merged);
                screen.removeMessage(2000);
            }

            screen.closeItem(0xD1);
            return -20000;
        }

        return 0;
    }

    public final String toString() {
        return "SearchPoiScreenManager";
    }

    /**
     * The region key always goes into the country slot. Without an FState row the same key also
     * fills the state slot. With one, the state slot comes from the first Address that findMatches
     * returns for slot 1.
     */
    private void setRegionFields(StringTable table, RouteSection region) {
        searchParams.setSlot0(region.key);
        boolean found = false;

        for (int i = 0; i < table.size(); ++i) {
            if (table.getValue(i).equalsIgnoreCase("FState")) {
                found = true;
                break;
            }
        }

        hasStateField = found;

        if (found) {
            Address[] two = session.findMatches(searchParams, new int[]{1});
            searchParams.setSlot1(two[0].getField(1));
        } else {
            searchParams.setSlot1(region.key);
        }
    }

    /**
     * Reads every form item into one MenuRecord; any item that is missing leaves its slot as "".
     * The state item is read after the country item, so its country and state win when both exist.
     * A blank pair falls back to searchParams.
     */
    private Address isIntervalElapsed() {
        Object value;

        String country = "";    // slot 0
        String region = "";     // slot 1
        String county = "";     // slot 2
        String city = "";       // slot 3
        String district = "";   // slot 4
        String zip = "";        // slot 9
        String poiName = "";    // slot 12

        GeoPoint location = null;

        if (screen.getItemContent(0xC8) != null) {
            value = screen.getItemContent(0xC8).value;
            Address addr = (Address) value;
            country = getFieldValue(addr, 0);

            if (TextUtils.isEmpty(country)) {
                country = searchParams.getField(0);
                region = searchParams.getField(1);
            } else {
                region = getFieldValue(addr, 1);
            }
        }

        if (screen.getItemContent(0xC9) != null) {
            value = screen.getItemContent(0xC9).value;
            Address addr = (Address) value;
            region = getFieldValue(addr, 1);

            if (TextUtils.isEmpty(region)) {
                country = searchParams.getField(0);
                region = searchParams.getField(1);
            } else {
                country = getFieldValue(addr, 0);
            }
        }

        if (screen.getItemContent(0xCB) != null &&
                !screen.getItemContent(0xCB).label.equals("") &&
                !screen.getItemContent(0xCB).label.equals(strings.lookup("Othr"))) {
            // A city item whose value is an Address supplies city, district and county. Any other
            // value throws ClassCastException, and then the typed label is used as the city.
            try {
                value = screen.getItemContent(0xCB).value;
                Address addr = (Address) value;
                city = getFieldValue(addr, 3);
                district = getFieldValue(addr, 4);
                county = getFieldValue(addr, 2);
            } catch (ClassCastException e) {
                city = screen.getItemContent(0xCB).label;
            }
        }

        // The county item is read after the city item, so its value replaces any county taken from
        // the city's Address.
        if (screen.getItemContent(0xCA) != null) {
            TreeNode node = screen.getItemContent(0xCA);
            county = getTextOf(node);
        }

        if (TextUtils.isEmpty(region) && TextUtils.isEmpty(country)) {
            country = searchParams.getField(0);
            region = searchParams.getField(1);
        }

        TreeNode node = screen.getItemContent(0xCC);
        poiName = getValueOf(node);
        node = screen.getItemContent(0xCE);

        String gpsLabel = "";
        if (node != null) {
            if (node.label.equals(LocaleStrings.getInstance().lookup("GPSPos"))) {
                // With the GPS label the point is built from fixed constants and the note carries
                // the label. The Address cast below replaces that point whenever the item holds a
                // stored Address.
                location = new GeoPoint(670736, 3549867, (byte) -92, false);
                gpsLabel = strings.lookup("GPSPos");
            }

            try {
                Address addr = (Address) node.value;
                location = new GeoPoint(addr.subAddress);
            } catch (ClassCastException e) {
                // not a stored address: the point set above stays
            }
        }

        node = screen.getItemContent(0xCF);
        String rawRadius = getTextOf(node);
        String category2 = "";
        String category3 = "";

        if (screen.getItemContent(0xD0) != null &&
                !screen.getItemContent(0xD0).label.equals("") &&
                !screen.getItemContent(0xD0).label.equals(LocaleStrings.getInstance().lookup("Othr"))) {
            try {
                value = screen.getItemContent(0xD0).value;

                Address category = (Address) value;
                getFieldValue(category, 14);
                // Only slots 15 and 16 of the chosen classification are kept in the result.
                category2 = getFieldValue(category, 15);
                category3 = getFieldValue(category, 16);
                getFieldValue(category, 17);
            } catch (ClassCastException e) {
                screen.getItemContent(0xD0);
            }
        }

        node = screen.getItemContent(0xD1);
        // The fixed-classification label goes into slots 14 and 19 and its value into slot 17.
        // When label and value differ, the node is recorded in gameSettings through addPair.
        String category5 = getValueOf(node);
        String categoryType = getTextOf(node);
        String category4 = getValueOf(node);
        if (!category5.equals(categoryType)) {
            session.gameSettings.addPair(node);
        }

        node = screen.getItemContent(0xD2);
        zip = getValueOf(node);

        // Slots written: 0 to 4, 9, 11, 12, 14 to 17 and 19. The point and the GPS note ride along
        // in subAddress and note.
        MenuRecord output = new MenuRecord();
        output.setSlot3(city);
        output.setSlot2(county);
        output.setSlot4(district);
        output.setSlot0(country);
        output.setSlot1(region);
        output.setField12(poiName);
        output.setSlot9(zip);
        output.setField(11, rawRadius);
        output.setField(14, category5);
        output.setField(15, category2);
        output.setField(16, category3);
        output.setField(17, categoryType);
        output.setField(19, category4);
        output.subAddress = location;
        output.note = gpsLabel;
        return output;
    }

    /**
     * Returns "" for a null Address, so callers can read items that are absent.
     */
    private static String getFieldValue(Address addr, int fieldIndex) {
        String result = "";
        if (addr != null) {
            result = addr.getField(fieldIndex);
        }
        return result;
    }

    /**
     * Returns the node's label, or "" for null.
     */
    private static String getValueOf(TreeNode node) {
        String result = "";
        if (node != null) {
            result = node.label;
        }
        return result;
    }

    /**
     * Returns the node's value cast to String, or "" for null. A value of any other type throws
     * ClassCastException.
     */
    private static String getTextOf(TreeNode node) {
        String result = "";
        if (node != null) {
            result = (String) node.value;
        }
        return result;
    }

    /**
     * County list. The root's value is the selected area id and its label is the areaIds key that
     * maps to that id. Each child pairs a key with its id, in the order that getKeys gives.
     */
    private TreeNode buildOptions(String selectedKey) {
        String[] keys = getKeys();
        TreeNode tree = new TreeNode(keys.length);
        tree.value = selectedKey;

        String selectedLabel = findKeyByValue(selectedKey);
        tree.label = selectedLabel;

        for (int i = 0, length = keys.length; i < length; ++i) {
            TreeNode child = new TreeNode(keys[i], getLabel(keys[i]));
            tree.addChild(child);
        }

        return tree;
    }

    /**
     * meterSteps is read at the same index as kilometerSteps, so it must have at least as many
     * entries. Each option shows kilometres and carries meters.
     */
    private static TreeNode buildMetricOptions(String selected) {
        TreeNode root = new TreeNode(PlatformConstants.kilometerSteps.length);
        root.value = selected;

        for (int i = 0; i < PlatformConstants.kilometerSteps.length; ++i) {
            TreeNode child = new TreeNode(
                    PlatformConstants.kilometerSteps[i] + " " + TextUtils.getInstance().kmShort,
                    PlatformConstants.meterSteps[i]
            );

            root.addChild(child);
        }

        return root;
    }

    /**
     * Same pairing as the metric list, using mileSteps for the labels and mileMeterSteps for the
     * values.
     */
    private static TreeNode buildImperialOptions(String selected) {
        TreeNode root = new TreeNode(PlatformConstants.mileSteps.length);
        root.value = selected;

        for (int i = 0; i < PlatformConstants.mileSteps.length; ++i) {
            TreeNode child = new TreeNode(
                    PlatformConstants.mileSteps[i] + " " + TextUtils.getInstance().mileShort,
                    PlatformConstants.mileMeterSteps[i]
            );

            root.addChild(child);
        }

        return root;
    }

    /**
     * Adds items in table row order. routeItem carries over between rows, so a country or county
     * row that sets it also seeds a later city row. A row value that matches no branch adds no
     * item.
     */
    private void fillFields(StringTable table, Address[] addresses) {
        Address routeItem = null;
        int count = table.size();

        for (int i = 0; i < count; ++i) {
            String fieldLabel = "";
            String fieldCode = table.getValue(i);
            // The row code is the fieldIndexes key. Rows sharing a code add their slots to one
            // validation group.
            String code = Integer.toString(table.getCode(i));

            if (fieldCode.equalsIgnoreCase("FCounty")) {
                recordField(code, 2);
                if (addresses[0] != null) {
                    fieldLabel = addresses[0].getField(2);
                    routeItem = addresses[0];
                }

                TreeNode options = buildOptions(fieldLabel);
                screen.addListItem(0xCA, strings.lookup("FCounty"), options, false, 0);
            } else if (fieldCode.equalsIgnoreCase("FCity")) {
                int[] fields;

                recordField(code, 3);
                if (addresses[0] != null) {
                    routeItem = addresses[0];
                }

                Address state = new Address();
                if (routeItem != null) {
                    state.setSlot0(routeItem.getField(0));
                    state.setSlot1(routeItem.getField(1));
                } else {
                    state.setSlot0(searchParams.getField(0));
                    state.setSlot1(searchParams.getField(1));
                }

                // With the Orange theme (area list) the city list leaves out the county slot, since county has its
                // own chooser.
                if (session.isOrange) {
                    fields = new int[]{3, 4};
                } else {
                    fields = new int[]{2, 3, 4};
                }

                TreeNode noneOption = null;
                boolean enabled = false;
                boolean triggerSearch = false;

                // The extra none option is keyed by the area whose id is "-1", and its value
                // carries only country and state. triggerSearch is set when no saved city exists.
                if (usesSpecialLocale()) {
                    Address navState = new Address();
                    navState.setSlot0(state.getField(0));
                    navState.setSlot1(state.getField(1));

                    String noneValue = findKeyByValue("-1");
                    noneOption = new TreeNode(noneValue, navState);

                    if (routeItem != null && !TextUtils.isEmpty(routeItem.getField(3))) {
                        enabled = TextUtils.isEmpty(routeItem.getField(3));
                    } else {
                        triggerSearch = true;
                    }
                }

                String fieldLabel2 = LocaleStrings.getInstance().lookup("FCity");
                addRouteItemFull(fieldLabel2, routeItem, state, fields, 0xCB, true, true, noneOption, enabled, triggerSearch);
            } else if (fieldCode.equalsIgnoreCase("FCountry")) {
                recordField(code, 0);
                if (addresses[0] != null) {
                    routeItem = addresses[0];
                } else {
                    routeItem = this.searchParams;
                }

                // With a separate state row, the country chooser offers slot 0 only. Otherwise it
                // offers slots 0 and 1.
                if (hasStateField) {
                    addRouteItem(strings.lookup("FCountry"), routeItem, searchParams, new int[]{0}, 0xC8, false, true);
                } else {
                    addRouteItem(strings.lookup("FCountry"), routeItem, searchParams, new int[]{0, 1}, 0xC8, false, true);
                }
            } else if (fieldCode.equalsIgnoreCase("FState")) {
                recordField(code, 1);
                if (addresses[0] != null) {
                    routeItem = addresses[0];
                } else {
                    routeItem = this.searchParams;
                }

                addRouteItem(strings.lookup("FState"), routeItem, this.searchParams, new int[]{1}, 0xC9, false, true);
            } else if (fieldCode.equalsIgnoreCase("TLocation")) {
                // Slot 10 counts as filled in validateFields when the search Address has a point.
                // A saved location that has a point preselects the list.
                recordField(code, 10);
                if (addresses[1] != null && addresses[1].subAddress != null) {
                    int screenCode = priority == 10221 ? 1022 : 10222;
                    TreeNode posItem = NavigationState.buildSearchList(screenCode, addresses[1], true);
                    screen.addListItem(0xCE, strings.lookup("TLocation"), posItem, false, 0);
                } else {
                    int screenCode = priority == 10221 ? 1022 : 10222;
                    TreeNode posItem = NavigationState.buildSearchList(screenCode, null, true);
                    screen.addListItemFull(0xCE, strings.lookup("TLocation"), posItem, false, 0, false);
                }
            } else if (fieldCode.equalsIgnoreCase("FPoiRadius")) {
                recordField(code, 11);
                String value = "";
                if (addresses[0] != null) {
                    value = addresses[0].getField(11);
                }

                // speedIndex 0 gives kilometre steps and 1 gives mile steps. Any other value adds
                // no radius item.
                int mode = session.gameSettings.speedIndex;
                if (mode == 0) {
                    TreeNode options = buildMetricOptions(value);
                    screen.addListItem(0xCF, strings.lookup("FPoiRadius"), options, false, 0);
                }

                if (mode == 1) {
                    TreeNode options = buildImperialOptions(value);
                    screen.addListItem(0xCF, strings.lookup("FPoiRadius"), options, false, 0);
                }
            } else if (fieldCode.equalsIgnoreCase("FGpClassificat")) {
                recordField(code, 15);
                if (addresses[0] != null) {
                    addresses[0].getField(15);
                }

                addRouteItem(strings.lookup("FGpClassificat"), addresses[0], null, new int[]{14, 15, 16}, 0xD0, true, true);
            } else if (fieldCode.equalsIgnoreCase("FGpClassificatFixed")) {
                recordField(code, 19);
                // With a saved Address, the list shows slot 19 as its label and slot 17 as its
                // value. These are the slots isIntervalElapsed writes from this item. Without a
                // pair list, an empty node is shown.
                if (session.gameSettings.buildPairList() != null) {
                    if (addresses[0] != null) {
                        String gpsResult = addresses[0].getField(19);
                        String fixedValue = addresses[0].getField(17);
                        TreeNode result = session.gameSettings.buildPairList();
                        result.label = gpsResult;
                        result.value = fixedValue;
                        screen.addListItem(0xD1, strings.lookup("FGpClassificatFixed"), result, true, 0);
                    } else {
                        screen.addListItem(0xD1, strings.lookup("FGpClassificatFixed"), session.gameSettings.buildPairList(), true, 0);
                    }
                } else {
                    screen.addListItem(0xD1, strings.lookup("FGpClassificatFixed"), new TreeNode(), true, 0);
                }
            } else if (fieldCode.equalsIgnoreCase("FZip")) {
                recordField(code, 9);
                if (addresses[0] != null) {
                    fieldLabel = addresses[0].getField(9);
                }

                screen.addChoice(0xD2, strings.lookup("FZip"), new TreeNode(fieldLabel), 0);
            } else if (fieldCode.equalsIgnoreCase("FPoiName")) {
                recordField(code, 12);
                addRouteItem(strings.lookup("FPoiName"), addresses[0], null, new int[]{12}, 0xCC, true, true);
            }
        }
    }

    /**
     * Groups slot numbers under a row code. For example, rows with code "1" for slots 2 and 3 give
     * a node "1" with children "2" and "3".
     */
    private void recordField(String fieldId, int fieldTypeId) {
        TreeNode list;
        if (!fieldIndexes.containsKey(fieldId)) {
            list = new TreeNode(fieldId);
            TreeNode node = new TreeNode(String.valueOf(fieldTypeId));
            list.addChild(node);
            fieldIndexes.put(fieldId, list);
        } else {
            list = (TreeNode) fieldIndexes.get(fieldId);
            list.addChild(new TreeNode(String.valueOf(fieldTypeId)));
        }
    }

    /**
     * Group code 1 needs every slot filled, and its missing labels are joined with commas. Any
     * code above 1 needs at least one slot filled, with the alternatives joined by WOr. A group
     * with code 0 or below never fails. The first failing group in Hashtable order shows the
     * error.
     */
    private boolean validateFields(Address addr) {
        Enumeration keys = fieldIndexes.keys();
        Object obj;

        while (keys.hasMoreElements()) {
            int fieldCode = Integer.parseInt((String) keys.nextElement());
            obj = fieldIndexes.get(Integer.toString(fieldCode));

            if (obj != null) {
                TreeNode children = (TreeNode) obj;
                int filledCount = 0;
                String missingLabels = "";

                for (int k = 0; k < children.childCount(); ++k) {
                    TreeNode child = children.getChild(k);
                    int fieldId = Integer.parseInt(child.label);
                    // The location slot is filled when a point exists. Any other slot is filled
                    // when it is neither "" nor the Othr label.
                    if (fieldLabel(fieldId).equals(strings.lookup("TLocation")) && addr.subAddress != null) {
                        ++filledCount;
                    } else if (!addr.getField(fieldId).equals("") && !addr.getField(fieldId).equals(strings.lookup("Othr"))) {
                        ++filledCount;
                    } else if (fieldCode == 1) {
                        if (missingLabels.equals("")) {
                            missingLabels = fieldLabel(fieldId);
                        } else {
                            // New labels are put in front, so slots recorded later are listed
                            // first. For example, county then city gives "city , county".
                            missingLabels = fieldLabel(fieldId) + " " + "," + " " + missingLabels;
                        }
                    } else if (missingLabels.equals("")) {
                        missingLabels = fieldLabel(fieldId);
                    } else {
                        missingLabels = fieldLabel(fieldId) + " " + strings.lookup("WOr") + " " + missingLabels;
                    }
                }

                // && binds tighter than ||: either all of group 1 is filled, or at least one slot
                // of a higher group is.
                if (fieldCode == 1 && filledCount != children.childCount() || fieldCode > 1 && filledCount == 0) {
                    obj = strings.lookup("CommandOk");
                    missingLabels = strings.lookup("MsgYouShouldFillNextFields") + missingLabels;

                    screen.showErrorMessage(missingLabels, (byte) 2, new TreeNode(((String) obj), new Integer(-1)), null);
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Slots with no case here, such as 0, 4 and 14 to 17, give "".
     */
    private String fieldLabel(int index) {
        String label = "";

        switch (index) {
            case 1:
                label = strings.lookup("FState");
                break;

            case 2:
                label = strings.lookup("FCounty");
                break;

            case 3:
                label = strings.lookup("FCity");
                break;

            case 9:
                label = strings.lookup("FZip");
                break;

            case 10:
                label = strings.lookup("TLocation");
                break;

            case 11:
                label = strings.lookup("FPoiRadius");
                break;

            case 12:
                label = strings.lookup("FPoiName");
                break;

            case 18:
                label = strings.lookup("FGpClassificat");
                break;

            case 19:
                label = strings.lookup("FGpClassificatFixed");
                break;

            default:
                break;

        }
        return label;
    }

    /**
     * Parses gameSettings.address and the routeType of the first provider's section as integers
     * and compares them. zoneCode keeps the routeType.
     */
    private Boolean checkRegion(TreeNode selector) {
        MainScreenManager manager = MainScreenManager.getInstance();
        MapController controller = manager.settings;
        Integer regionID = Integer.valueOf(controller.gameSettings.address);

        Integer regionID0 = (Integer) selector.getChild(0).value;
        RouteSection area = manager.settings.gameSettings.entries[regionID0.intValue() / 100];

        Integer routeType = Integer.valueOf(area.routeType);
        zoneCode = routeType;
        return regionID.equals(routeType) ? new Boolean(true) : new Boolean(false);
    }

    /**
     * The chosen state's country and state become searchParams. The city item 0xCB is rebuilt with
     * that pair as its filter and no preselection.
     */
    private void onStateChanged() {
        Object value = screen.getItemContent(0xC9).value;
        Address addr = (Address) value;

        Address address = new Address();
        address.setSlot0(addr.getField(0));
        address.setSlot1(addr.getField(1));
        searchParams.setSlot0(addr.getField(0));
        searchParams.setSlot1(addr.getField(1));

        addRouteItem("FCity", null, address, session.isOrange ? new int[]{3, 4} : new int[]{2, 3, 4}, 0xCB, true, false);
    }

    /**
     * Same as onStateChanged, but reading the country item 0xC8.
     */
    private void onCountryChanged() {
        Object value = screen.getItemContent(0xC8).value;
        Address addr = (Address) value;

        Address address = new Address();
        address.setSlot0(addr.getField(0));
        address.setSlot1(addr.getField(1));
        searchParams.setSlot0(addr.getField(0));
        searchParams.setSlot1(addr.getField(1));

        addRouteItem("FCity", null, address, session.isOrange ? new int[]{3, 4} : new int[]{2, 3, 4}, 0xCB, true, false);
    }

    /**
     * The request carries this priority. loadScreen checks it against the top of the stack to pop
     * it and use its address.
     */
    private void pushSelectScreen() {
        TreeNode node = new TreeNode(LocaleStrings.getInstance().lookup("BSelect"), new Integer(0x132));
        ScreenRequest request = new ScreenRequest(node, false, this.priority, null, 0, 0);
        MainScreenManager.getInstance().state.push(request);
    }

    /**
     * Stores a snapshot under priority in the controller for the next loadScreen. The GPS label
     * uses the last position. A stored Address uses its point, and any other value gives no point.
     * Always returns true.
     */
    public final boolean acceptState(MapController controller) {
        TreeNode selector = screen.getItemContent(0xCE);
        GeoPoint point1 = null;

        if (selector != null) {
            if (selector.label.equals(LocaleStrings.getInstance().lookup("GPSPos"))) {
                point1 = MainScreenManager.getInstance().settings.getLastPosition();
            } else {
                try {
                    Address addr = (Address) selector.value;
                    point1 = new GeoPoint(addr.subAddress);
                } catch (ClassCastException ex) {
                    point1 = null;
                }
            }
        }

        Address addr2 = new Address();
        if (point1 != null) {
            if (!selector.label.equals(strings.lookup("GPSPos"))) {
                addr2.copyFrom((Address) selector.value);
            } else {
                addr2.note = strings.lookup("GPSPos");
            }
        }

        // Assigned after copyFrom, so the point chosen above overrides the copied one.
        addr2.subAddress = point1;
        Address searchAddress = isIntervalElapsed();
        savedState = new Object[]{selectedKey, selectedId, sameRegion, searchAddress, addr2};
        controller.putValue(priority, savedState);
        return true;
    }

    /**
     * Shape 2 gives status 20. Shape 3 gives 19 when sameRegion is set and 21 otherwise. Any other
     * shape leaves the title and the status unchanged.
     */
    private void setNavigation(StringTable table) {
        LocaleStrings strings = LocaleStrings.getInstance();

        if (table.getShape() == 2) {
            title = strings.lookup(selectedKey) + "-" + strings.lookup("THlp");
            statusCode = 20;
        }

        if (table.getShape() == 3) {
            title = strings.lookup(selectedKey) + "-" + strings.lookup("THlp");

            if (sameRegion) {
                statusCode = 19;
            } else {
                statusCode = 21;
            }
        }
    }

    /**
     * Acts only when the item's label equals its value and is not blank. It sends the section's
     * routeType, the state slot and that label, then shows the wait message.
     */
    private void onSaveClick() {
        TreeNode component = screen.getItemContent(0xD1);
        String label = component.label;
        String value = (String) component.value;
        if (label.equals(value)) {
            if (label.trim().length() != 0) {
                Integer regionId = (Integer) screen.getItemContent(0xCD).value;
                RouteSection area = session.gameSettings.entries[regionId.intValue() / 100];
                String region = area.routeType;
                String address = searchParams.getField(1);
                session.sendText(region, address, label);

                String message = LocaleStrings.getInstance().lookup("PlsWait");
                screen.showErrorMessage(message, (byte) 2, new TreeNode("", ""), new TreeNode("", ""));
            }
        }
    }

    /**
     * Each record becomes an option labelled with slot 14 and valued with slot 17, in array order.
     */
    private static TreeNode toOptionList(MenuRecord[] records) {
        TreeNode root = new TreeNode(records.length);

        for (int i = 0; i < records.length; ++i) {
            String label = records[i].getField(14);
            String value = records[i].getField(17);
            TreeNode child = new TreeNode(label, value);
            root.addChild(child);
        }

        return root;
    }

    /**
     * Children of the first argument come first, then those of the second. handleEvent passes the
     * received records first.
     */
    private static TreeNode mergeLists(TreeNode local, TreeNode remote) {
        int countA = remote.childCount();
        int countB = local.childCount();
        int total = countA + local.childCount();

        TreeNode result = new TreeNode(total);
        for (int i = 0; i < countB; ++i) {
            result.addChild(local.getChild(i));
        }

        for (int i = 0; i < countA; ++i) {
            result.addChild(remote.getChild(i));
        }

        return result;
    }

    /**
     * Returns "" when the key is absent. A present value must be a String.
     */
    private String getLabel(String key) {
        Object data = session.areaIds.get(key);
        String result = "";

        if (data != null) {
            result = (String) data;
        }

        return result;
    }

    /**
     * Scans all entries, so with duplicate ids the key enumerated last wins. Returns null when no
     * entry has the id.
     */
    private String findKeyByValue(String value) {
        Enumeration keys = session.areaIds.keys();
        String foundKey = null;

        while (keys.hasMoreElements()) {
            String curKey = (String) keys.nextElement();
            String curVal = (String) session.areaIds.get(curKey);
            if (curVal.equals(value)) {
                foundKey = curKey;
            }
        }

        return foundKey;
    }

    /**
     * The key whose id is "-1" goes to index 0 and the others fill index 1 onward in enumeration
     * order. The inner loop uses up the enumeration on the first outer pass. Example: a→"-1",
     * b→"5", c→"7" gives [a, b, c] or [a, c, b].
     */
    private String[] getKeys() {
        int size = session.areaIds.size();
        String[] result = new String[size];

        if (size > 0) {
            String key;
            int idx = 1;
            Enumeration keys = session.areaIds.keys();

            for (int i = 0; i < size; ++i) {
                while (keys.hasMoreElements()) {
                    key = (String) keys.nextElement();
                    String value = (String) session.areaIds.get(key);

                    if (value.equals("-1")) {
                        result[0] = key;
                    } else {
                        result[idx++] = key;
                    }
                }
            }
        }

        return result;
    }

    /**
     * True only when priority is 10221 and the gameSettings value for address equals the fixed
     * string.
     */
    private boolean usesSpecialLocale() {
        boolean special;

        if (priority == 10221 && session.gameSettings.getValueByKey(session.gameSettings.address).equals("מפה")) {
            special = true;
        } else {
            special = false;
        }

        return special;
    }

    /**
     * A result of 1 or less hides the provider item in loadScreen.
     */
    private int getLastRegionIndex() {
        if (sameRegion) {
            return 1;
        } else {
            return MainScreenManager.getInstance().settings.gameSettings.entries.length - 1;
        }
    }

    /**
     * Shape 2 gives 108 in the current region and 105 elsewhere. Shape 3 gives 109 or 106, and any
     * other shape gives 0. For example, routeType 3 with address "3" and shape 2 gives 108.
     */
    private static int getScreenCode(int screenId, int routeType) {
        MainScreenManager manager = MainScreenManager.getInstance();
        MapController session = manager.settings;

        Integer currentRegion = Integer.valueOf(session.gameSettings.address);
        int screenCode = 0;

        switch (screenId) {
            case 2:
                screenCode = routeType == currentRegion.intValue() ? 108 : 105;
                break;

            case 3:
                screenCode = routeType == currentRegion.intValue() ? 109 : 106;
                break;

            default:
                break;
        }

        return screenCode;
    }

}
