/*
 * Shows the stored favorites as a numbered list and builds the menus that act on the focused
 * entry. The constructor sets the title and status code, then loads the entries from DataStore,
 * adds one list item per entry and installs the primary, secondary and tertiary menus.
 * handleCommand receives the menu commands; deletions rewrite the stored list and return 114, the
 * same value the constructor passes to the superclass. updateMenuState, run after building and
 * again on idle or command -1, enables or disables items 5046 and 5052 and shows or hides button
 * 122 for the focused entry.
 */
package unnamed;

public final class FavoritesMenu extends ActionMenuScreen {
    
    /**
     * Loaded in buildMenu; when it is null or empty, no options submenu is built and the state
     * updates are skipped.
     */
    public TreeNode[] favorites;
    public FavoritesMenu(ScreenManager screenManager){
        super(screenManager, 114);
        initTitle();
        buildMenu(screenManager);
        
		return;
    }

    private void buildMenu(ScreenManager screenManager){
        final LocaleStrings localeStrings = LocaleStrings
                .getInstance();
        screenManager.setTitle(localeStrings.lookup("TFavorit"));
        favorites = DataStore.getInstance().loadItems();
        
        if (favorites != null) {
            int i = 0;
            
            for (; i < favorites.length; i++) {
                // The label is the number, then the version text if any, then the title: entry 0
                // with version text "A" and title "B" gives "1. A - B", and with empty version
                // text gives "1. B".
                String label = ((Address)favorites[i].value).getVersionText();
                if ((label != null) && (label.length() > 0)) {
                    label = label + " - ";
                }
                label = (i + 1) + "." + " " + label;
                label = label + ((MenuRecord)favorites[i].value).getTitle();
                
                // The item id is 500 plus the position, so the third entry gets 502; the entry's
                // value is stored in the node, where the focus lookups read it back.
                screenManager.addItemWithValue(500 + i, new TreeNode(label,favorites[i].value),"top-full", "select_label_wrapped");
            }
        }
        TreeNode optionsMenu = null;
        TreeNode menu = new TreeNode();
        if ((favorites != null) && (favorites.length > 0)) {
            optionsMenu = createOptionsMenu(true);
            if (optionsMenu != null) {
                menu.addChild(optionsMenu);
            }
        }
        // The Add, help and main menu items, with commands 1, 302 and 301, are added whether or
        // not the list has entries.
        menu.addChild(new TreeNode(localeStrings.lookup("Add"), new Integer(1)));
        menu.addChild(new TreeNode(localeStrings.lookup("THlp"), new Integer(302)));
        menu.addChild(new TreeNode(localeStrings.lookup("MMain"), new Integer(301)));
        
        screenManager.showPrimaryMenu(120, localeStrings.lookup("BMenu"),menu);
        screenManager.showSecondaryText(300, localeStrings.lookup("BBack"));
        if (optionsMenu != null) {
            // Builds a second, untitled copy of the options for button 122 instead of reusing the
            // primary one.
            screenManager.showTertiaryMenu(122,"",createOptionsMenu(false));
        }
        if ((favorites != null) && (favorites.length != 0)) {
            updateMenuState();
        }else{
            // With no entries, the empty message stays until five seconds from now, the current
            // time plus 5000 ms.
            screenManager.showMessage(localeStrings.lookup("EFavoritEmpty"),(byte)4,System.currentTimeMillis() + 5000L);
        }
        
        return;
    }
      
    public int handleEvent(WaypointBatch event){
        int result = super.handleEvent(event);
        return result;
    }
    public int handleCommand(int commandType, int data1, int data2){
        int result;
        switch (commandType) {
            case 1: {
                result = 102;
                break;
            }
            case -1: {
                if ((favorites != null) && (favorites.length > 0)) {
                    updateMenuState();
                }
                result = 0;
                break;
            }
            case 5047: {
                deleteSelected();
                result = 114;
                break;
            }
            // Delete-all first asks for confirmation; choosing it comes back as command 5055, and
            // No as command 0.
            case 5048: {
                ((NavigationState)this).screen.showErrorMessage(LocaleStrings.getInstance().lookup("MsgConfirmFavDel"),(byte)2, new TreeNode(LocaleStrings.getInstance().lookup("DelAll"), new Integer(5055)),
                        new TreeNode(LocaleStrings.getInstance().lookup("BNo"), new Integer(0)));
                result = 0;
                break;
            }
            case 5055: {
                Address[] emptyList = new Address[0];
                DataStore.getInstance().saveItems(emptyList);
                result = 114;
                break;
            }
            case 5051: {
                result = 0;
                break;
            }
            default: {
                result = super.handleCommand(commandType, data1, data2);
            }
        }

        return result;
    }
    public String toString(){
        return null;
    }
      
    private static TreeNode deleteItem(){
        return new TreeNode(LocaleStrings.getInstance().lookup("Del"), new Integer(5047));
    }
    private static TreeNode deleteAllItem(){
        return new TreeNode(LocaleStrings.getInstance().lookup("DelAll"), new Integer(5048));
    }
    /**
     * isPrimary only decides whether the container carries the options title. The weather route
     * item is added only when Settings.isWeather() returns 1.
     */
    private TreeNode createOptionsMenu(boolean isPrimary){
        LocaleStrings strings = LocaleStrings.getInstance();
        TreeNode optionsContainer = new TreeNode(isPrimary ? strings.lookup("MOptions") : "");
        addSelectedItem(optionsContainer);
        optionsContainer.addChild(new TreeNode(strings.lookup("Nav"), new Integer(5044)));
        optionsContainer.addChild(isIntervalElapsed());
        optionsContainer.addChild(getMapMenu());
        if (Settings.isWeather() == 1) {
            optionsContainer.addChild(new TreeNode(strings.lookup("TRouteWthFromMap"), new Integer(5045)));
        }
        optionsContainer.addChild(new TreeNode(strings.lookup("Call"), new Integer(5046)));
        optionsContainer.addChild(new TreeNode(strings.lookup("MoreInfo"), new Integer(5052)));
        optionsContainer.addChild(deleteItem());
        optionsContainer.addChild(deleteAllItem());
        return optionsContainer;
    }
    
    private void deleteSelected(){
        int index = 0;
        // The result is one shorter than the list: with three favorites, the two entries that
        // differ from the focused address are saved, so exactly one entry must match.
        Address[] array = new Address[favorites.length - 1];
        Address selectedAddress = (Address) ((NavigationState)this).screen.getFocusedContent().value;
        for (int i = 0; i < favorites.length; i++) {
            if (!((Address) favorites[i].value).equalsAddress(selectedAddress)) {
                array[index] = (Address) favorites[i].value;
                index++;
            }
        }
        DataStore.getInstance().saveItems(array);
    }
    private void initTitle(){
        ((NavigationState)this).title = LocaleStrings.getInstance().lookup("TFavorit")+" "+LocaleStrings.getInstance().lookup("THlp");
        ((NavigationState)this).statusCode = 31;
    }
    /**
     * The id argument is not used; the value of the focused list item is returned.
     */
    public Address getSelectedItem(int id){
        return (Address) ((NavigationState)this).screen.getFocusedContent().value;
    }
    private void updateMenuState(){
        try {
            Address selectedAddress = (Address) ((NavigationState)this).screen.getFocusedContent().value;
            ((NavigationState)this).screen.setItemsEnabled(5046, selectedAddress.getField(20).length() > 0);
            // Item 5052 is enabled only for version 12 entries whose getLocalityLine is false.
            boolean isEnabled = selectedAddress.version == 12;
            if (isEnabled) {
                MenuRecord menuRecord = (MenuRecord) selectedAddress;
                isEnabled = !menuRecord.getLocalityLine();
            }
            ((NavigationState)this).screen.setItemsEnabled(5052, isEnabled);
            ((NavigationState)this).screen.showMenuButton(122);
        } catch (ClassCastException e) {
            ((NavigationState)this).screen.hideMenuButton(122);
        }
        return;
    } 

    public void onIdle(){
        if ((favorites != null) && (favorites.length > 0)) {
        	updateMenuState();
        }
    }
}
