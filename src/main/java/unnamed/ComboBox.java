/*
 * Implements a drop-down picker: a closed field that shows the chosen text beside a small marker,
 * and an open list of TextItem entries drawn over the screen body. handleKey opens the list
 * through exitFocus, commits the focused entry through enterFocus, and while the list is open
 * sends digit keys 2 to 9 to letter search and other keys to the list. listOpen decides what
 * layout and paintContent draw. An optional Other entry with id -10 sits first in the list;
 * picking it calls the inherited exitFocus instead of copying a value.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ComboBox extends TextInputScreen implements SoftKeyLabels {

    /**
     * Entries shown when the list is open, in display order; the Other entry, when present, is
     * child 0 and counts toward every index and count used here.
     */
    private LayoutContainer itemList;
    /**
     * True while the list is drawn instead of the field; layout, paintContent and handleKey all
     * branch on it.
     */
    private boolean listOpen;

	private boolean hasOtherItem;

	/**
	 * The Other entry copies otherLabel when it is built, while setText, setContent and
	 * selectByLetter compare against the field's current value, so the two differ if it is
	 * reassigned later.
	 */
	public static String otherLabel= "Other";
	public static String closeLabel= "Close";
    public static String selectLabel= "Select";

    /**
     * How many letters of the current key's group have been tried; selectByLetter resets it when a
     * different key is pressed.
     */
    private int letterCycle;
    /**
     * Last key code seen by handleKey; starting at -1 means the first digit press always resets
     * letterCycle.
     */
    private int lastKey= -1;

    /**
     * Set when Other is picked, or when Other is the only entry; the next enterFocus clears it and
     * closes the list.
     */
    private boolean otherSelected;

    /**
     * Letters for keys 2 to 9 in order, indexed by keyCode - KEY_NUM2, so KEY_NUM7 maps to index
     * 5, the four letters p to s.
     */
    private char[][] letterGroups= {
                                       {'a', 'b', 'c'},
                                       {'d', 'e', 'f'},
                                       {'g', 'h', 'i'},
                                       {'j', 'k', 'l'},
                                       {'m', 'n', 'o'},
                                       {'p', 'q', 'r', 's'},
                                       {'t', 'u', 'v'},
                                       {'w', 'x', 'y', 'z'}
                                   };

    private ComboBox(int tag, String styleClass, String title, boolean withOther) {
        super(tag, title, styleClass, 0, "", 100);
        itemList= new LayoutContainer(-11, "combobox-list", "default-format", true, true);
        itemList.setParent(this);
        itemList.freeNavigation= false;
        listOpen= false;
		hasOtherItem=withOther;
        otherSelected= false;
		if(hasOtherItem){
			// The label and value are both otherLabel. The -10 id is what enterFocus checks to
			// detect Other.
			itemList.addChild(new TextItem(-10, "combobox-item", otherLabel, otherLabel, true));
		}
    }

    public ComboBox(int tag, boolean withOther, String title) {
        this(tag, "combobox", title, withOther);
    }

    public final void addItem(Object obj, String s) {

        // New entries go after every existing child, Other included, so Other stays first.
        insertItem(obj,s, getItemCount());

    }

    private void insertItem(Object obj, String s, int i) {
        // The new item's id is the child count before insertion, e.g. 1 for the first added item
        // when Other already holds child 0; a null value falls back to the label text.
        int k= itemList.getChildCount();
        itemList.insertChild(new TextItem("top-full", k, "combobox-item", s, obj == null ? ((Object)(s)) : obj, true), i);
    }

    /**
     * Lays out the field, then, only while the list is open and not empty, sizes the list to the
     * body's content width and moves it to the body's left edge.
     */
    public final void layout(int hintWidth, int availableWidth, int hintHeight, int availableHeight) {
        super.layout(hintWidth, availableWidth, hintHeight, availableHeight);

        if (itemList.getChildCount() > 0 && listOpen) {
            int i1= (getRootContainer().body.posY + getRootContainer().body.height) - getRootContainer().body.getBottomInset();
            itemList.width= getRootContainer().body.contentWidth2;
            itemList.layout(itemList.width, itemList.width, hintHeight, availableHeight);
            itemList.translateX(getRootContainer().body.posX - itemList.posX);
            int k1;
            // The list starts at the field's top unless that would run past the body's bottom edge
            // less its inset; then it is lifted so its bottom meets that edge, e.g. with the edge
            // at 300, posY 250 and a list 100 high, it starts at 200.
            if ((k1= posY) + itemList.height > i1) {
                k1= i1 - itemList.height;
            }
            itemList.translateY(k1 - itemList.posY);
        }
    }

    /**
     * Draws the closed field's marker: a separator of rank one-pixel vertical lines in the border
     * colour, then a shape from LineDrawer beside it, on the right when horizontal align is 0 and
     * on the left otherwise.
     */
    private void paintArrow(Graphics g) {
        Slot slot= style.getBorder();
        int i;
        int j;
        int k;
        int l= i= style.getBorder().rank;
        int k1;
        if (style.getHorizontalAlign() == 0) {
            j= (k1= (posX + width) - getRightInset() - 1 - 5) - 1 - l;
        } else {
            j= (k1= posX + getLeftInset() + 1) + 5 + 1;
        }
        // Top and bottom are inset by margins 9 and 11 plus the border rank; the shape's y sits
        // between them, e.g. top 10 and bottom 30 give y 19.
        k= posY + style.getMargin((byte)9) + (slot == null ? 0 : slot.rank);
        i= posY + height - (style.getMargin((byte)11) + (slot == null ? 0 : slot.rank));
        g.clipRect(posX, posY, width, height);
        g.setColor(slot.getColor());
        for (int i1= 0; i1 < l; i1++) {
            g.drawLine(j + i1, k, j + i1, i - 1);
        }

        // The shape's colour is read through getMargin with index 18.
        g.setColor(style.getMargin((byte)18));
        LineDrawer.drawRulerScale(g, k1, i + (k - i - 3) / 2, 5, 3, 4);
    }

    /**
     * Runs a pending layout first, with the body's content height as both height hints, so the
     * list position is current before drawing.
     */
    public final void paint(Graphics g) {
        if (isLayoutPending()) {
            layout(width, width, getRootContainer().body.contentHeight2, getRootContainer().body.contentHeight2);
        }
        super.paint(g);
    }

    /**
     * When closed, the inherited content is drawn in a box narrowed by 5 + border rank + 2 pixels,
     * taken from the right when align is 0 and from the left otherwise, leaving room for the
     * marker; when open only the list is drawn.
     */
    public final void paintContent(int x, int y, int w, int h, Graphics g) {
        if (!listOpen) {
            System.currentTimeMillis();
            int i1= 5 + style.getBorder().rank + 2;
            // The clip is saved so it can be put back after the inherited paint, before the marker
            // is drawn.
            int j1= g.getClipX();
            int k1= g.getClipY();
            int l1= g.getClipWidth();
            int i2= g.getClipHeight();
            if (style.getHorizontalAlign() == 0) {
                super.paintContent(x, y, w - i1, h, g);
            } else {
                super.paintContent(x + i1, y, w - i1, h, g);
            }
            g.setClip(j1, k1, l1, i2);
            paintArrow(g);
        } else {
            itemList.paint(g);
        }
    }

    /**
     * Every key first goes to dispatchKey. Returns -1 when nothing changes, -1000 when the list
     * opens, -1001 when it closes with the right key or Other is picked, and tag when a value is
     * committed.
     */
    public final int handleKey(int keyCode, int gameAction) {

        dispatchKey(keyCode, (char)keyCode, false, false, false);
        int k= -1;

        // Fire opens the list or commits the focused entry, except when it comes from key code 53,
        // which falls through to the digit search; keyLeft acts the same. A disabled box ignores
        // both, and a closed box with no entries stays closed.
        if (((gameAction == 8 && keyCode != 53) || keyCode == GameScreen.keyLeft) && !disabled) {

            if(listOpen) {
                k = enterFocus();
            }
            else if (itemList.getChildCount() > 0) {
                     k = exitFocus();
                 }
        }
        else {
            if(listOpen){
                if (keyCode == GameScreen.keyRight) {
                    k = -1001;
                    listOpen= false;
                }
                else {

                    if ((keyCode >= Canvas.KEY_NUM2) && (keyCode <= Canvas.KEY_NUM9)){
                        selectByLetter(keyCode);
                    }
                    else {
                        itemList.handleKey(keyCode, gameAction);
                    }
                }
            }
        }

        // lastKey is set for every key, so any other key between two presses of the same digit
        // restarts its letter cycle.
        lastKey= keyCode;
        return k;
    }

    /**
     * Each press of the same digit moves to the next letter of its group and focuses the first
     * entry, Other excepted, whose lowercase label starts with it; letters with no match are
     * skipped, at most one pass over the group. With entries Bravo and Charlie on key 2: the first
     * press tries a, then b, and focuses Bravo with letterCycle 2; the next press tries c and
     * focuses Charlie. With no match, focus is unchanged.
     */
    private void selectByLetter(int keyCode){

        if(keyCode != lastKey) {
            letterCycle= 0;
        }

        char[] chars= letterGroups[keyCode - Canvas.KEY_NUM2];

        for(int i= 0; i < chars.length; i++) {
            letterCycle++;
            String prefix= String.valueOf(chars[ (letterCycle - 1) %chars.length] );
            boolean found= false;
            for(int j= 0; j < itemList.getChildCount(); j++){
                if( itemList.getChildAt(j).getLabel().toLowerCase().startsWith(prefix) &&
                    !itemList.getChildAt(j).getLabel().equals(otherLabel)){

                    itemList.setFocusIndex(j);
                    found = true;
                    break;
                }
            }
            if(found) {
                return;
            }
        }
    }

    /**
     * Opens the list unless filterEvent(1) returns true, which gives -1 and changes nothing. With
     * Other as the only entry nothing is listed to choose, so Other is marked as picked and tag is
     * returned without opening.
     */
    public final int exitFocus() {
        boolean flag;

        if (!(flag= filterEvent(1))) {

            if(hasOtherItem && itemList.getChildCount() == 1){
                otherSelected= true;
                super.exitFocus();
                return tag;
            }

            // Opening invalidates layout so the next paint places the list before it is drawn.
            listOpen= true;
            refreshDecoration();
            itemList.enterFocus();
            invalidateLayout();
            filterEvent(2);
            int i;
            // Focus goes to the entry whose text equals the field's text, else to index 0, which
            // is Other when present; e.g. an empty text usually matches nothing.
            if ((i=indexOfValue(super.text)) != -1){
                itemList.setFocusIndex(i);
            }
            else if (itemList.getChildCount() > 0) {
                itemList.setFocusIndex(0);
            }

            return -1000;
        }
        return -1;
    }

    /**
     * Returns the index of the first child whose TextItem text equals s, or -1; a null s matches
     * nothing.
     */
    private int indexOfValue(String s){
         for(int i= 0; i < itemList.getChildCount(); i++) {
             if(((TextItem)itemList.getChildAt(i)).text.equals(s)) {
                 return i;
             }
         }
        return -1;
    }

    /**
     * Commits the focused entry: closes the list, copies its text and content into the field and
     * sends filterEvent(10), all skipped when filterEvent(9) returns true. A pending otherSelected
     * is consumed first: the list closes, the inherited enterFocus runs and tag is returned.
     */
    public final int enterFocus() {

        if (otherSelected) {
            otherSelected= false;
            listOpen= false;
            super.enterFocus();
            return tag;
        }

        boolean flag;
        if (!(flag= filterEvent(9))) {

            if (itemList.getChildCount() >= 0) {

                // Focus on the -10 entry marks Other as picked instead of copying it.
                if(hasOtherItem && itemList.getFocusedId() == -10) {
                    otherSelected= true;
                }

                // When Other is chosen, listOpen stays set until the next enterFocus and the call
                // returns -1001.
                if(otherSelected){
                    super.exitFocus();
                    return -1001;
                }

                listOpen= false;
                TextItem item;
                // An entry whose tag is -1001 closes the list without changing the value.
                if ((item=(TextItem)itemList.getFocusedChild()).tag != -1001) {
                    setText(item.text);
                    setContent(item.getContent());
                    filterEvent(10);
                }
            }
        }

        return tag;
    }

    public final String getSelectLabel() {
        return selectLabel;
    }


    public final String getCloseLabel() {
        return closeLabel;
    }

    /**
     * && stops at the first false, so the list's animate runs only when the inherited one returns
     * true.
     */
    public final boolean animate() {
        if (super.animate() && itemList.animate()) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Removes every entry, then puts Other back as the sole child when enabled, so it is again
     * child 0 and later items follow it.
     */
    public final void reset(){

        if(itemList != null) {
            itemList.removeAllChildren();
        }
		if(hasOtherItem){
			itemList.addChild(new TextItem(-10, "combobox-item", otherLabel, otherLabel, true));
		}
     }

    /**
     * Index i counts the Other entry when present, so 0 is Other; an index at or past the end
     * gives null.
     */
    public final String getItemText(int i) {
		if(itemList != null && i < itemList.getChildCount()) {
			return itemList.getChildAt(i).getLabel();
        }
        else {
            return null;
        }
    }

	/**
	 * Text equal to the current otherLabel is stored as an empty string, so the Other label never
	 * becomes the field's text; setContent applies the same rule to the value.
	 */
	public final void setText(String s) {

        if(!otherLabel.equals(s)) {
            super.setText(s);
        }
        else {
            super.setText("");
        }

    }

	public final void setContent(Object obj) {

        if(!otherLabel.equals(obj)) {
            super.setContent(obj);
        }
        else {
            super.setContent("");
        }

    }

    public final Object getItemValue(int i) {

		if(itemList != null && i < itemList.getChildCount()) {
			return itemList.getChildAt(i).getContent();
        }
        else{
            return null;
        }
    }

	private int getItemCount() {
		return itemList == null ? 0 : itemList.getChildCount();
	}

    public final void reloadStyles() {
				super.reloadStyles();
				if (itemList != null) itemList.reloadStyles();
    }
}
