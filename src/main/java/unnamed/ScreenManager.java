/*
 * Wraps a single GameScreen form and fills it. Most add methods wrap a label, image, input, list
 * or message in a component and append it, and selectable entries get the next index from a
 * running counter. Lookups, enabling, focus and content updates find components by id in the
 * form's body, sometimes also in its title bar and menu bar. Reserved ids link the methods: 2000
 * is the single timed message whose deadline refresh and checkDeadline compare to the clock, 2001
 * the busy indicator, 2006 the title icons and -81 the title text. Soft-key menus are built
 * recursively from TreeNode trees.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenManager {

    /**
     * The one form every method acts on; it is final and set in the constructor, yet many methods
     * still check it for null.
     */
    private final GameScreen form;
    /**
     * Absolute time in milliseconds when message 2000 expires; -1 means it never expires.
     */
    private long deadline;
    /**
     * Next index to hand out to a selectable entry; it only ever grows.
     */
    private int itemCount;

    /**
     * Image path used for title icon 2004 and passed to TitleIcons when the title is rebuilt.
     */
    private String iconPath;
    /**
     * One statistics overlay shared by every instance, because the field is static.
     */
    private static StatisticsScreen overlayPainter = new StatisticsScreen();
    /**
     * Title height forced for the busy indicator; -1 means it is computed from the theme.
     */
    private int heightOverride;
    /**
     * When flashLights last set the lights; used to limit it to once every 15 seconds.
     */
    public long lastLightTime;


    /**
     * Post-increment, so the first selectable entry gets 0 and the next 1; entries that are not
     * selectable get -1 and use no index.
     */
    private int addEntry(UIComponent component, boolean selectable) {
        form.addChild(component);
        if (selectable) {
            return this.itemCount++;
        }
        return -1;
    }

    /**
     * Counts indices the same way as addEntry, but places the component at the given position and
     * anchor.
     */
    private int addEntryAt(UIComponent component, boolean selectable,
            int x, int y, byte anchor) {
        form.addChildAt(component, x, y, anchor);
        if (selectable) {
            return this.itemCount++;
        }
        return -1;
    }

    public final int addItem(BaseItem item, boolean selectable) {
        form.addChild(item);
        if (selectable) {
            return this.itemCount++;
        }
        return -1;
    }

    public final int addBottomButton(int id, String defaultText) {
        return addEntry(new ImageButton("bottomBut", id, defaultText), true);
    }

    public final int addNamedButton(int id, String name, String defaultText) {
        return addEntry(new ImageButton(name, id, defaultText), true);
    }

    public final int addTextButton(int id, String format, String defaultText, String label) {
        return addEntry(new ImageButton(format, id, defaultText, label), true);
    }

    public final int addImageButton(int id, String glyph, String label, String style, Image image) {
        return addEntry(new ImageButton(glyph, id, label, style, image), true);
    }

    public final int addChoice(int id, String cueText, TreeNode inputNode, int fieldHeight) {
        return addChoiceRow(id, cueText, inputNode, 0, "center-button", "textbox");
    }

    /**
     * A non-empty cue adds a non-selectable label with the max-width format first, and switches
     * the input to the center-filling-row format. The input keeps a link to that label in
     * nextScreen. Only the input is counted, so the returned index is the input's.
     */
    private int addChoiceRow(int id, String cueText, TreeNode inputNode, int fieldHeight, String filler, String style) {
        TextItem cueItem = null;

        if ((cueText != null) && (cueText.length() > 0)) {
            cueItem = new TextItem(-1, "label", cueText);
            cueItem.setFormat("max-width");
            addEntry(cueItem, false);
            filler = "center-filling-row";
        }

        TextInputScreen inputScreen = new TextInputScreen(id, cueText, fieldHeight, inputNode.label, 100, style);
        inputScreen.setContent(inputNode.value);
        inputScreen.setFormat(filler);

        if (cueItem != null) {
            inputScreen.nextScreen = cueItem;
        }

        return addEntry(inputScreen, true);
    }

    /**
     * Differs from addTertiaryChoice only in passing height 2 instead of 3 to the input row.
     */
    public final int addSecondaryChoice(int itemId, String helpText, TreeNode inputNode, int fieldHeight) {
        return addChoiceRow(itemId, helpText, inputNode, 2, "center-button", "textbox");
    }

    public final int addTertiaryChoice(int itemId, String helpText, TreeNode inputNode, int fieldHeight) {
        return addChoiceRow(itemId, helpText, inputNode, 3, "center-button", "textbox");
    }

    public final int addLabel(int itemId, String text) {
        return addLabelText(itemId, "label", text);
    }

    /**
     * A label is never selectable, so this always returns -1.
     */
    public final int addLabelText(int itemId, String text, String tooltip) {
        addEntry(new TextItem("label", itemId, text, tooltip), false);
        return -1;
    }

    /**
     * layoutMode is stored as the item's defaultLength before the item is added.
     */
    public final int addSizedText(int itemId, String text, String tooltip, String align, int layoutMode) {
        TextItem textItem = new TextItem(text, itemId, tooltip, align);
        textItem.defaultLength = layoutMode;
        addEntry(textItem, false);
        return -1;
    }

    public final int addTitledText(int id, String name, String text, String align) {
        addEntry(new TextItem(text, id, name, align), false);
        return -1;
    }

    public final int addItemWithValue(int id, TreeNode node, String style, String label) {
        addEntry(new TextItem(style, id, label, node.label, node.value, true), true);
        return -1;
    }

    public final TouchEvent handleKeyEvent(int keyCode, int gameAction) {
        return this.form.handleKeyEvent(keyCode, gameAction);
    }

    /**
     * Focuses docId through removeEntry, then handles key 106 with game action 8 and discards the
     * result.
     */
    public final void closeItem(int docId) {
        if (this.form != null) {
            removeEntry(docId);
            handleKeyEvent(106, 8);
        }
    }

    /**
     * Searches the body first, then the title bar, then the menu bar, and skips any bar that is
     * null; the first match wins, and the result is null if none matches.
     */
    public final UIComponent getItem(int id) {
        UIComponent item = null;
        if ((item = this.form.body.getChildById(id)) == null && this.form.titleBar != null) {
            item = this.form.titleBar.getChildById(id);
        }
        if (item == null && this.form.menuBar != null) {
            item = this.form.menuBar.getChildById(id);
        }
        return item;
    }

    /**
     * Clears the form, then adds the overlays again: message 2000 only while its deadline has not
     * passed and its kind is above 4, the busy indicator 2001 always, and the statistics overlay
     * in modeA.
     */
    public final void refresh() {
        // Both are read before reset, which clears the form.
        MessageItem msg = (MessageItem) this.form.body.getChildById(2000);
        UIComponent busyIndicator = this.form.getChildById(2001);
        this.form.reset();

        // A permanent message has deadline -1, which is always below the current time, so refresh
        // never adds it back.
        if ((msg != null) && (this.deadline >= System.currentTimeMillis())
                && (msg.kind > 4)) {
            addEntry(msg, false);
        }
        if (busyIndicator != null) {
            // Added through addComponent, so the busy indicator does not use a selectable index.
            this.form.addComponent(busyIndicator, false);
        }
        if (MainScreenManager.getInstance().modeA) {
            this.form.addComponent(overlayPainter, false);
        }
        // Forgets any height override, so the next busy indicator uses the computed title height.
        this.heightOverride = -1;
    }

    /**
     * layoutHint becomes the item's defaultLength.
     */
    public final void addImageItem(int id, Image icon, String labelText, int layoutHint) {
        ImageItem item = new ImageItem(id, icon, labelText);
        item.defaultLength = layoutHint;
        addEntry(item, true);
    }

    public final void addImageItemLabeled(int id, Image picture, String detailText, String label) {
        addEntry(new ImageItem(id, picture, detailText, label), true);
    }

    public final void addImageItemAt(int id, Image icon, String displayName, String label, int xPos, int yPos, byte visibility) {
        addEntryAt(new ImageItem(id, icon, displayName, label), true, xPos, yPos, visibility);
    }

    public final void addMenuImage(int id, Image[] images, String altText, boolean isVertical, String imagePath, boolean scaleToFit) {
        addEntry(new ImageItem(id, "main_menu_image", altText, images, isVertical, imagePath, scaleToFit), true);
    }

    public final void addTitledImage(String iconPath, int layoutRow, Image icon, String altText) {
        addImageRow(iconPath, iconPath, layoutRow, icon, altText, "button-small-right", "center-filling-row");
    }

    /**
     * The image is added with id inputNode and is not selectable. A non-empty cue adds a
     * selectable text item with the negated id (7 becomes -7); without a cue, the call uses no
     * index.
     */
    private void addImageRow(String cueText, Object object, int inputNode, Image icon, String altText, String style, String filler) {
        ImageItem mainImage = new ImageItem(inputNode, icon, style);

        addEntry(mainImage, false);

        if ((cueText != null) && (cueText.length() > 0)) {
            TextItem cueItem = new TextItem(filler, 0 - inputNode, altText, cueText, object, true);
            addEntry(cueItem, true);
        }
    }

    /**
     * The card takes its label and value from dataNode and is selectable.
     */
    public final void addCardItem(int id, TreeNode dataNode, Image icon, String section, String title, boolean showDetail) {
        addEntry(new ImageLabelItem(section, id, title, dataNode.label, dataNode.value, icon, showDetail), true);
    }

    public final void addCardItemDefault(int id, TreeNode dataItem, Image icon, String title, String subtitle) {
        addCardItem(id, dataItem, icon, title, subtitle, true);
    }

    /**
     * The screen goes in twice: once through addEntry, which counts it, and once on the menu stack.
     */
    public final int addTrackedItem(MapScreen screen) {
        int id = addEntry(screen, true);
        this.form.layoutRow((SoftKeyLabels) screen);
        return id;
    }

    public final int addListItem(int id, String label, TreeNode model, boolean withOther, int height) {
        return addListItemFull(id, label, model, withOther, height, true);
    }

    public final int addListItemFull(int itemId, String label, TreeNode model, boolean withOther, int height, boolean selectFirst) {
        return addComboBox(itemId, label, model, withOther, selectFirst, "top-full");
    }

    /**
     * Uses the same label-then-input pattern as addChoiceRow: a non-empty name adds a max-width
     * label and switches the box to center-filling-row.
     */
    public final int addComboBox(int id, String name, TreeNode model, boolean withOther, boolean selectFirst, String format) {
        TextItem ruler = null;
        String style = format;

        if ((name != null) && (name.length() > 0)) {
            ruler = new TextItem(-1, name);
            ruler.setFormat("max-width");
            addEntry(ruler, false);
            style = "center-filling-row";
        }

        ComboBox input = new ComboBox(id, withOther, name);
        input.setFormat(style);

        if (model != null) {

            int i = 0;

            // Copies each child as an option. A child whose value equals model.value overwrites
            // model.label, so the caller's node is changed: value "b" with children (a, Apple) and
            // (b, Banana) leaves model.label as Banana.
            while (i < model.childCount()) {
                input.addItem(model.getChild(i).value, model.getChild(i).label);
                if (model.getChild(i).value.equals(model.value)) {
                    model.label = model.getChild(i).label;
                }
                i++;
            }

            if (model.label != null) {
                input.setText(model.label);
            }

            if (model.value != null) {
                input.setContent(model.value);
            }
        }

        // With selectFirst and no preselected value, the box shows its first option.
        if (selectFirst && ((model == null) || (model.value == null))) {
            input.setContent(input.getItemValue(0));
            input.setText(input.getItemText(0));
        }

        if (ruler != null) {
            input.nextScreen = ruler;
        }

        return addEntry(input, true);
    }

    /**
     * With a menu tree, a dropdown is bound to soft key -71; without one, a plain button showing
     * the text is bound there.
     */
    public final void showPrimaryMenu(int inputNode, String outputName, TreeNode outputNode) {
        if (outputNode != null) {
            this.form.applySoftKey(-71, buildMenu(inputNode, outputName, outputNode));
        } else {
            showMenuText(inputNode, outputName);
        }
    }

    /**
     * Replaces the active menu instead of binding a soft key; with no tree it falls back to the
     * plain -71 button.
     */
    public final void replaceMenu(int inputNode, String outputName, TreeNode outputNode) {
        if (outputNode != null) {
            this.form.setActiveMenu(buildMenu(inputNode, outputName, outputNode));
        } else {
            showMenuText(inputNode, outputName);
        }
    }

    public final void clearMenu() {
        this.form.setActiveMenu(null);
    }

    public final boolean isBusy() {
        return this.form.dismissActiveMenu();
    }

    /**
     * Same as showPrimaryMenu, but the dropdown goes to soft key -72.
     */
    public final void showTertiaryMenu(int inputNode, String outputName, TreeNode outputNode) {
        if (outputNode != null) {
            this.form.applySoftKey(-72, buildMenu(inputNode, outputName, outputNode));
        } else {
            showMenuText(inputNode, outputName);
        }
    }

    /**
     * Binds an image to soft key -72, the same key that showTertiaryMenu uses.
     */
    public final void showButtonImage(int inputNode, Image picture) {
        ImageItem graphic = new ImageItem(inputNode, picture, "button-middle");
        this.form.applySoftKey(-72, graphic);
    }

    /**
     * Top-level menus use the button-primary and menu formats at depth 0.
     */
    private DropDownItem buildMenu(int id, String title, TreeNode menuNode) {
        return buildMenuEntry(id, title, menuNode, "button-primary", "menu", 0);
    }

    private DropDownItem buildMenuEntry(int commandId, String label, TreeNode definition,
            String style, String overlayStyle, int depth) {
        DropDownItem item = new DropDownItem(style, commandId, label, overlayStyle);
        item.depth = depth;
        addMenuChildren(item, commandId, definition);
        return item;
    }

    /**
     * Each child's id defaults to commandId * 10 + its position, so the third child of command 7
     * gets 72; an Integer value in the child replaces that id. Leaf children become menu-item text
     * entries. Children with their own children become nested dropdowns one level deeper, built
     * through buildMenuEntry.
     */
    private void addMenuChildren(DropDownItem parent, int commandId, TreeNode menuNode) {
        for (int i = 0; i < menuNode.childCount(); i++) {
            int resolvedId = (commandId * 10) + i;
            TreeNode childNode = menuNode.getChild(i);

            if ((childNode != null) && (childNode.value != null) && (childNode.value instanceof Integer)) {
                resolvedId = ((Integer) childNode.value).intValue();
            }

            TextItem item = null;

            if (childNode.childCount() == 0) {
                TextItem textItem = new TextItem(resolvedId, "menu-item", childNode.label, childNode.value, true);
                textItem.setFormat("top-full");
                item = textItem;
            } else {
                item = buildMenuEntry(resolvedId, childNode.label, childNode, "top-full", "menu-item", parent.depth + 1);
            }

            parent.addItem(item);
        }
    }

    /**
     * A null text is shown as an empty string.
     */
    private void showMenuText(int commandId, String text) {
        if (text == null) {
            text = "";
        }
        ImageButton button = new ImageButton("button-primary", commandId, "menu", text);
        this.form.applySoftKey(-71, button);
    }

    public final void showSecondaryText(int id, String text) {
        ImageButton button = new ImageButton("button-secondary", id, "menu", text);
        this.form.applySoftKey(-73, button);
    }

    /**
     * Searches only the body, unlike getItem, and returns a new node holding the item's label and
     * content; null when there is no form or no match.
     */
    public final TreeNode getItemContent(int id) {
        if (this.form != null) {
            UIComponent item;
            if ((item = this.form.body.getChildById(id)) == null) {
                return null;
            }
            return new TreeNode(item.getLabel(), item.getContent());
        }
        return null;
    }

    public final TreeNode getFocusedContent() {
        if (this.form != null) {
            UIComponent item;
            if ((item = this.form.body.getFocusedChild()) == null) {
                return null;
            }
            return new TreeNode(item.getLabel(), item.getContent());
        }
        return null;
    }

    /**
     * Returns the focused child's tag, or -1 when nothing is focused or there is no form.
     */
    public final int getFocusedIndex() {
        if (this.form != null) {
            UIComponent item;
            if ((item = this.form.body.getFocusedChild()) == null) {
                return -1;
            }
            return item.tag;
        }
        return -1;
    }

    public final void removeEntry(int id) {
        this.form.body.focusById(id);
    }

    public final void setFocusedItem(UIComponent item) {
        this.form.body.pendingChild = item;
    }

    /**
     * Finds the focused item by its tag through getItem, then translates it by minus its parent's
     * y: a parent at y 40 gives translateY(-40).
     */
    public final UIComponent scrollToFocused() {
        UIComponent item;
        if ((item = getItem(getFocusedIndex())) != null) {
            item.translateY(-item.parent.posY);
            return item;
        }
        return null;
    }

    public final SoftKeyLabels getLastLayout() {
        return this.form.updateScrollBar();
    }

    public final TranslucentFill getTopScreen() {
        return this.form.style.getBackground();
    }

    /**
     * Searches the body and then the title bar, but not the menu bar, and sets the text before the
     * content.
     */
    public final void updateItemContent(int id, TreeNode model) {
        if (this.form != null) {
            UIComponent item;
            if ((item = this.form.body.getChildById(id)) == null && this.form.titleBar != null) {
                item = this.form.titleBar.getChildById(id);
            }

            if (item != null) {
                item.setText(model.label);
                item.setContent(model.value);
            }
        }
    }

    /**
     * Acts only when the background is an ImageComponent: an array overrides its images, and null
     * restores them through resetOverride.
     */
    public final void setPageImages(Image[] images) {
        TranslucentFill background;
        if (((background = this.form.style.getBackground()) != null) && (background instanceof ImageComponent)) {

            if (images != null) {
                ((ImageComponent) background).overrideImages = images;
            } else {
                ((ImageComponent) background).resetOverride();
            }
        }
    }

    /**
     * Looks only in the body; an unknown id changes nothing.
     */
    public final void setItemEnabled(int itemId, boolean enabled) {
        UIComponent item;
        if ((this.form != null) && (item = this.form.body.getChildById(itemId)) != null) {
            if (enabled) {
                item.setEnabled();
            } else {
                item.setDisabled();
            }
        }
    }

    /**
     * indexOfId returns every component for the code, and all of them are switched together.
     */
    public final void setItemsEnabled(int code, boolean enabled) {
        UIComponent[] buttons;

        if ((buttons = this.form.indexOfId(code)) != null) {
            int i;
            if (enabled) {
                i = 0;
                while (i < buttons.length) {
                    buttons[i].setEnabled();
                    i++;
                }
            } else {
                i = 0;
                while (i < buttons.length) {
                    buttons[i].setDisabled();
                    i++;
                }
            }
        }
    }

    /**
     * Only TextInputScreen items are marked; other types and unknown ids are ignored.
     */
    public final void activateInput(int id) {
        UIComponent item;
        if ((this.form != null) && (item = this.form.body.getChildById(id)) != null
                && item instanceof TextInputScreen) {
            ((TextInputScreen) item).markClosing();
        }
    }

    /**
     * The existing dropdown is refreshed, then refilled with the same id scheme as buildMenu. The
     * form's layout is marked dirty and invalidated even when the id is not found.
     */
    public final void updateMenu(int commandId, TreeNode menuNode) {
        DropDownItem menuItem;
        if ((menuItem = (DropDownItem) this.form.menuBar.getChildById(commandId)) != null) {
            menuItem.refresh();
            addMenuChildren(menuItem, commandId, menuNode);
        }
        this.form.markLayoutDirty();
        this.form.invalidateLayout();
    }

    /**
     * Ids 120, 121 and 122 map to the left, right and menu soft keys, whose key binding is
     * dropped; any other id changes nothing.
     */
    public final void hideMenuButton(int id) {
        switch (id) {
            case 120:
                this.form.menuBar.unbindKey(GameScreen.keyLeft);
                this.form.leftKeyHidden = true;
                return;
            case 121:
                this.form.menuBar.unbindKey(GameScreen.keyRight);
                this.form.rightKeyHidden = true;
                break;
            case 122:
                this.form.menuBar.unbindKey(GameScreen.keyMenu);
                this.form.menuKeyHidden = true;
                return;
            default:
                break;
        }
    }

    /**
     * Binds the menu-bar child with this id to its soft key again.
     */
    public final void showMenuButton(int id) {
        UIComponent button = this.form.menuBar.getChildById(id);
        switch (id) {
            case 120:
                this.form.menuBar.bindKey(GameScreen.keyLeft, button);
                this.form.leftKeyHidden = false;
                return;
            case 121:
                this.form.menuBar.bindKey(GameScreen.keyRight, button);
                this.form.rightKeyHidden = false;
                break;
            case 122:
                this.form.menuBar.bindKey(GameScreen.keyMenu, button);
                this.form.menuKeyHidden = false;
                return;
            default:
                break;
        }
    }

    /**
     * After reset, a missing label or value falls back to the first option's text or value. An
     * item that is not a ComboBox is logged at level 2 and left as it is.
     */
    public final void setComboContent(int inputNode, TreeNode optionNode) {
        if ((this.form != null) && (optionNode != null)) {
            UIComponent listItem = this.form.body.getChildById(inputNode);
            if (listItem != null) {
                try {
                    ComboBox combo = (ComboBox) listItem;
                    combo.reset();
                    if (optionNode.label != null) {
                        combo.setText(optionNode.label);
                    }
                    if (optionNode.value != null) {
                        combo.setContent(optionNode.value);
                    }

                    int x = 0;
                    while (x < optionNode.childCount()) {
                        combo.addItem(optionNode.getChild(x).value, optionNode.getChild(x).label);
                        x++;
                    }
                    if ((optionNode == null) || (optionNode.label == null)) {
                        combo.setText(combo.getItemText(0));
                    }
                    if ((optionNode == null) || (optionNode.value == null)) {
                        combo.setContent(combo.getItemValue(0));
                    }
                    return;
                } catch (ClassCastException e) {
                    Logger.logAt((byte) 2, this, "setListItemContent(): item is not a ComboBox!");
                    return;
                }
            }
        }
    }

    /**
     * Integer.MIN_VALUE signals that there is no form.
     */
    private int getScreenHeight() {
        if (this.form != null) {
            int height;
            height = MainScreenManager.getCanvas().getHeight();
            return height;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Canvas height minus the menu bar, and minus the title only when the title bar's
     * defaultLength is 0: 320 - 30 - 24 gives 266.
     */
    public final int getFreeHeight() {
        if ((this.form != null) && (this.form.body != null)) {
            int freeHeight = 0 + getScreenHeight();
            freeHeight -= ScreenManager.getMenuBarHeight();
            if ((this.form.titleBar != null) && (this.form.titleBar.defaultLength == 0)) {
                freeHeight -= getTitleHeight();
            }
            return freeHeight;
        }
        return Integer.MIN_VALUE;
    }

    public final void setItemPosition(int docId, int screenHeight) {

        if (this.form != null) {
            this.form.resize(docId, screenHeight);
        }
    }

    /**
     * A null title hides the title text but still rebuilds the icons.
     */
    public final void setTitle(String title) {
        if (title == null) {
            applyTitle(title, true);
        } else {
            applyTitle(title, false);
        }
    }

    /**
     * The old title text and icons are removed first, so repeated calls do not stack them. The
     * icons are always added again with the current iconPath; the text is added only when it is
     * not hidden.
     */
    private void applyTitle(String title, boolean hideTitle) {

        this.form.getTitleBar(hideTitle).removeChildById(-81);
        this.form.getTitleBar(hideTitle).removeChildById(2006);
        this.form.getTitleBar(hideTitle).addChild((UIComponent) new TitleIcons(2006, this.iconPath));

        if (!hideTitle) {
            TextItem titleText = new TextItem("title-text", -81, "title", title);
            this.form.getTitleBar(hideTitle).addChild(titleText);
        }
    }

    /**
     * If icon 2004 exists and the path is non-null, only its image is swapped. Otherwise the title
     * is rebuilt through setTitle, keeping the current title text. With no title bar or no icons,
     * only the field changes, and applyTitle uses it later.
     */
    public final void setIconPath(String iconPath) {
        this.iconPath = iconPath;

        LayoutContainer titleBar;
        TitleIcons icons = null;
        if (((titleBar = this.form.titleBar) != null)
                && (icons = (TitleIcons) this.form.titleBar.getChildById(2006)) != null) {

            UIComponent id;
            if (((id = icons.getChildById(2004)) != null) && (iconPath != null)) {
                Image image = ImageRegistry.getInstance().getImage(iconPath);
                id.setContent(new Image[]{image});

            } else {

                id = null;
                id = this.form.titleBar.getChildById(-81);
                String titleText = null;

                if (id != null) {
                    titleText = id.getLabel();
                }

                setTitle(titleText);
            }
        }
    }

    /**
     * Removes message 2000 and returns true once its deadline has passed; a deadline of -1 never
     * passes. Otherwise the result comes from animate.
     */
    public final boolean checkDeadline() {
        LayoutContainer body;
        MessageItem msg;

        if (((msg = (MessageItem) (body = this.form.body).getChildById(2000)) != null)
                && (this.deadline != -1L) && (this.deadline < System.currentTimeMillis())) {
            body.removeChildById(2000);
            return true;
        }

        return this.form.animate();
    }

    /**
     * Runs when lightsOut is true or more than 15000 ms have passed. Legacy mode or lightsOut
     * first sets the lights to 0, then to the blockSize from the game settings. The time is stored
     * before the device calls, so a Throwable, which is swallowed, still restarts the 15-second
     * wait.
     */
    public final void flashLights(boolean lightsOut) {
        long difference = System.currentTimeMillis() - this.lastLightTime;
        if (lightsOut || difference > 15000L) {
            try {
                this.lastLightTime = System.currentTimeMillis();
                if (Settings.isLegacyMode() || lightsOut) {
                    DeviceControl.setLights(0, 0);
                }
                int level = (MainScreenManager.getInstance().settings.gameSettings).blockSize;
                DeviceControl.setLights(0, level);
            } catch (Throwable t) {
            }
        }
    }

    public final void paint(Graphics g) {
        if (this.form != null) {
            // The statistics rows are refreshed on every paint, before the form paints.
            overlayPainter.refreshRows();
            this.form.paint(g);
        }
    }

    /**
     * The item is added and then shown as the soft-key menu.
     */
    public final int addKeyItem(KeyItem item) {
        int id = addEntry(item, true);
        this.form.pushMenu((SoftKeyLabels) item);
        return id;
    }

    public final int addRowItem(MapScaleBar item) {
        int id;

        id = addEntry(item, true);
        return id;
    }

    /**
     * defaultLength is set before adding: 5 here, 3 for alerts, and 7 for messages and the busy
     * indicator.
     */
    public final int addFrameItem(GpsArrowIcon item) {
        int id;
        item.defaultLength = 5;
        id = addEntry(item, true);
        return id;
    }

    public final int addAlertItem(MapMarker item) {
        int id;
        item.defaultLength = 3;
        id = addEntry(item, true);
        return id;
    }

    /**
     * Only one message exists at a time, because id 2000 is removed before the new one is added.
     * timeoutMs is an absolute time, not a duration; for example, showCommProblem passes now +
     * 5000. Permanent messages are also pushed as the soft-key menu.
     */
    private int addTimedMessage(MessageItem item, long timeoutMs, boolean permanent) {
        removeMessage(2000);
        // Permanent messages pass -1 here, so checkDeadline never removes them.
        this.deadline = timeoutMs;
        item.defaultLength = 7;
        int id = addEntry(item, true);
        if (permanent) {
            this.form.pushMenu((SoftKeyLabels) item);
        }
        return id;
    }

    /**
     * Timed and not permanent, so it is not pushed as the soft-key menu.
     */
    public final int showMessage(String label, byte severity, long timeoutMs) {
        return addTimedMessage(new MessageItem(label, severity), timeoutMs, false);
    }

    /**
     * Always uses severity 4.
     */
    public final int showTimedMessage(String label, long timeoutMs) {
        return addTimedMessage(
                new MessageItem(label, (byte) 4), timeoutMs, false);
    }

    /**
     * Severity 2 selects the error-message format, and every other severity selects message. The
     * message is always permanent.
     */
    public final int showErrorMessage(String text, byte severity, TreeNode value, TreeNode msg) {
        String style = "message";
        if (severity == 2) {
            style = "error-message";
        }
        return showMessageWithType(text, style, severity, value, msg);
    }

    /**
     * The deadline -1 together with permanent set to true makes the message stay until it is
     * removed by id.
     */
    public final int showMessageWithType(String text, String kind, byte severity, TreeNode value, TreeNode options) {
        return addTimedMessage(new MessageItem(text, value, options, kind, severity), -1, true);
    }

    /**
     * Removes a direct child of the form with that id; used for 2000, 2001 and 2002.
     */
    public final void removeMessage(int id) {
        this.form.removeChildById(id);
    }

    /**
     * Removes the busy indicator 2001, not message 2000.
     */
    public final void dismissTopMessage() {
        removeWaiting();
    }

    /**
     * Persistent mode shows a permanent error with an Exit option carrying Integer 305; otherwise
     * the message expires 5 seconds from now. Texts come from LocaleStrings when loaded, and the
     * English strings are used otherwise.
     */
    public final void showCommProblem(boolean persistent) {

        if (persistent) {
            showErrorMessage(
                    (LocaleStrings.getInstance().loaded)
                    ? LocaleStrings.getInstance().lookup("EComProb")
                    : "Communication problem", (byte) 2,
                    new TreeNode((LocaleStrings.getInstance().loaded)
                    ? LocaleStrings.getInstance().lookup("MExit") : "Exit", new Integer(305)),
                    null);
        } else {
            showTimedMessage(
                    (LocaleStrings.getInstance().loaded)
                    ? LocaleStrings.getInstance().lookup("EComProb")
                    : "Communication problem",
                    System.currentTimeMillis() + 5000L);
        }
    }

    public final void showWaiting() {
        showWaitingIndicator();
    }

    /**
     * Id 2001 is given the title height, the override when one is set, and is added without using
     * an index.
     */
    public final void showWaitingIndicator() {
        CombBar comb = new CombBar(2001, resolveTitleHeight());
        comb.defaultLength = 7;
        this.form.addComponent(comb, false);
    }

    public final void removeWaiting() {
        removeMessage(2001);
    }

    /**
     * Showing adds the shared statistics overlay; hiding removes child 2002.
     */
    public final void toggleWaitingPopup(boolean visible) {
        if (visible) {
            this.form.addComponent(overlayPainter, false);
        } else {
            removeMessage(2002);
        }
    }

    public final void setBusyFlag(boolean busy) {
        this.form.debugVisible = busy;
    }

    /**
     * Not selectable, so this always returns -1.
     */
    public final int addNotice(int nodeId, String sourceUri, String tooltip, int xPos, int yPos, int width, int height, byte alignMode) {
        return addEntryAt(new SignalBarsItem(nodeId, sourceUri, tooltip, width, height), false, xPos, yPos, alignMode);
    }

    /**
     * Binds the key to a text item that carries only the action id and empty texts.
     */
    public final void addNoticeAt(int key, int action) {
        this.form.bindKey(key, new TextItem(action, "", "", true));
    }

    public final void removeScreenItem(int key) {

        this.form.unbindKey(key);

    }

    public final void resetScreen() {
        this.form.popMenu();
    }

    /**
     * ComboBox and DropDownItem close and select labels fall back to LocaleStrings.close and
     * select when strings are not loaded. The key map is rebuilt after all labels are set.
     */
    public final void loadStrings() {
        ComboBox.otherLabel = LocaleStrings.getInstance().lookup("Othr");
        TextInputScreen.okLabel = LocaleStrings.getInstance().lookup("BOk");
        TextInputScreen.cancelLabel = LocaleStrings.getInstance().lookup("CommandCncl");
        if (LocaleStrings.getInstance().loaded) {
            ComboBox.closeLabel = LocaleStrings.getInstance().lookup("ClsCombo");
            ComboBox.selectLabel = LocaleStrings.getInstance().lookup("BSelect");
            DropDownItem.comboLabel = LocaleStrings.getInstance().lookup("ClsCombo");
            DropDownItem.selectLabel = LocaleStrings.getInstance().lookup("BSelect");
        } else {
            ComboBox.closeLabel = LocaleStrings.close;
            ComboBox.selectLabel = LocaleStrings.select;
            DropDownItem.comboLabel = LocaleStrings.close;
            DropDownItem.selectLabel = LocaleStrings.select;
        }
        GameScreen.createKeyMap();
    }

    /**
     * Sums the menubar line height, margins 9, 5, 11 and 7 of both the menubar and menu styles,
     * and twice each border rank. A line of 16, margins of 2 and borders of rank 1 give 16 + 16 +
     * 4 = 36.
     */
    public static int getMenuBarHeight() {
        int height = 0;

        TextStyle menustyle = ThemeManager.getStyle("menubar");
        TextStyle menustyle2 = ThemeManager.getStyle("menu");

        height += menustyle.getLineHeight();

        height += menustyle.getMargin((byte) 9);
        height += menustyle.getMargin((byte) 5);
        height += menustyle.getMargin((byte) 11);
        height += menustyle.getMargin((byte) 7);

        height += menustyle2.getMargin((byte) 9);
        height += menustyle2.getMargin((byte) 5);
        height += menustyle2.getMargin((byte) 11);
        height += menustyle2.getMargin((byte) 7);

        if (menustyle2.getBorder() != null) {
            height += menustyle2.getBorder().rank * 2;
        }
        if (menustyle.getBorder() != null) {
            height += menustyle.getBorder().rank * 2;
        }

        return height;
    }

    /**
     * Returns 2 without a title bar or title text. Format flag 2 equal to 4 sums the titlebar and
     * title styles the same way as the menu bar. Flag 1 takes margin 3 as a percentage: 10 on a
     * 320 canvas gives 32. Other flag values keep 2.
     */
    private int getTitleHeight() {
        int height = 2;
        if ((this.form != null) && (this.form.titleBar != null)) {
            if (this.form.titleBar.getChildById(-81) == null) {
                return 2;
            }

            AttributeHolder titleFormat;

            if ((titleFormat = ThemeManager.getFormat("title")).getFlag((byte) 2) == 4) {

                TextStyle titleStyle = ThemeManager.getStyle("titlebar");
                TextStyle titleStyle2 = ThemeManager.getStyle("title");

                height = titleStyle.getLineHeight();

                height += titleStyle.getMargin((byte) 9);
                height += titleStyle.getMargin((byte) 5);
                height += titleStyle.getMargin((byte) 11);
                height += titleStyle.getMargin((byte) 7);

                height += titleStyle2.getMargin((byte) 9);
                height += titleStyle2.getMargin((byte) 5);
                height += titleStyle2.getMargin((byte) 11);
                height += titleStyle2.getMargin((byte) 7);

                if (titleStyle2.getBorder() != null) {
                    height += titleStyle2.getBorder().rank * 2;
                }

                if (titleStyle.getBorder() != null) {
                    height += titleStyle.getBorder().rank * 2;
                }

            } else if (titleFormat.getFlag((byte) 2) == 1) {
                // percentage of the canvas height
                int value = titleFormat.getMargin((byte) 3);
                height = value * MainScreenManager.getCanvas().getHeight() / 100;
            }
            return height;
        }
        return 2;
    }

    private int resolveTitleHeight() { 
        if (this.heightOverride == -1) {
            return getTitleHeight();
        }
        return this.heightOverride;
    }

    /**
     * Moves an existing busy indicator at once and applies to later ones until refresh sets the
     * override back to -1.
     */
    public final void setHeightOverride(int height) {
        UIComponent busyIndicator;

        if ((busyIndicator = getItem(2001)) != null) {
            busyIndicator.setY(height);
        }
        this.heightOverride = height;

    }

    public final void setSuspended(boolean suspended) {
        this.form.menuVisible = suspended;
    }

    /**
     * Id 2005, not selectable; the screen is returned so the caller can work with it.
     */
    public final TbtRulerScreen addDfScreen() {
        TbtRulerScreen dfItem = new TbtRulerScreen(2005, this.form.body);
        addEntry(dfItem, false);
        return dfItem;
    }

    /**
     * Open only when item 120 is a DropDownItem that is expanded.
     */
    public final boolean isMenuOpen() {
        UIComponent menu;
        if ((menu = getItem(120)) != null && menu instanceof DropDownItem) {
            return ((DropDownItem) menu).expanded;
        }
        return false;
    }

    public final void setSelectedIndex(int i) {
        if (this.form != null) {
            this.form.body.columns = i;
        }
    }

    public final void closeForm() {
        if (this.form != null) {
            this.form.disableBackground();
        }
    }

    /**
     * lastLightTime starts at the current time, so the first flashLights call without lightsOut
     * waits 15 seconds.
     */
    public ScreenManager(String title, int width, int height) {
        this.itemCount = 0;
        this.iconPath = "notifications/ledgray.png";

        this.deadline = -1;
        this.heightOverride = -1;

        this.form = new GameScreen(title, "form", width, height);
        this.lastLightTime = System.currentTimeMillis();
    }
}
