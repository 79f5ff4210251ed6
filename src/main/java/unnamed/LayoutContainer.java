package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class LayoutContainer extends UIComponent implements Animatable {

    public UIComponent pendingChild = null;
	public boolean keyNavigation = true;
	public boolean freeNavigation = true;
	//this is the sizing for the top level layout... most other sizings are computed
    //off this
    public int contentWidth2;
	public int contentHeight2;
	//clip rectangle applied when painting
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;
	//set while a child has taken over the key input
	public boolean childFocused;
	public boolean scrollable;
	//rows built during layout, used for focus navigation
	private Vector rows = null;
	//children - vector of child components in the order added
    public Vector children;
	//focus tracking -- must be kept in order of children structure, NOT in sorted order
	private int focusIndex2;
	/**
	 * Always mirrors the tag of the child at focusIndex2, or -1. paintContent uses it to paint the
	 * focused child last within its level.
	 */
	private int focusId;
	private HighlightOverlay highlight;
	//let there be a scrollbar
	private ScrollBar scrollBar;

    public Hashtable keyBindings;


	/**
	 * A row closes after this many cells, and reorderRows sizes its sort arrays by it.
	 */
	public int columns = 4;
	//width of the widest column sized child, computed before the rows are built
	private int maxCellSize;

	/** Creates a new instance of LayoutContainer */
	public LayoutContainer(int tag, String styleCodename, String contentString, boolean focusable, boolean scrollable) {
        //Constructor of the UIComponent class
        super(tag, styleCodename, contentString, focusable);
		this.scrollable = scrollable;
		initialize();
	}

	public LayoutContainer(int tag, String styleCodename, String contentString, boolean focusable) {
        //Constructor of the UIComponent class
        super(tag, styleCodename, contentString, focusable);
		initialize();
	}

	public final void initialize() {
		children = new Vector();

		if (this.focusable){
			highlight = new HighlightOverlay(Integer.MAX_VALUE, "highlight");
			highlight.setParent(this);
		}

		if (this.scrollable){
			// A mode 2 bar draws nothing itself. paintContent instead scrolls the root container
			// when the first or last enabled child is clipped.
			scrollBar = new ScrollBar(this, (byte) 2, this);
		}

		// -1 means nothing is focused. addChild auto-focuses only while it holds this value.
		focusIndex2 = -1;
		focusId = -1;
		childFocused = false;

        keyBindings = null;
	}

    private void createKeyMap(){
        keyBindings = new Hashtable();
    }

    /**
     * One component per key code. Binding a code again replaces the previous component. Always
     * returns true.
     */
    public boolean bindKey(int keyCode, UIComponent boundComponent){
        if (keyBindings == null) createKeyMap();
        Integer k = new Integer(keyCode);
        keyBindings.put(k, boundComponent);
        return true;
    }

    public void unbindKey(int keyCode){
        if (keyBindings != null)
            keyBindings.remove(new Integer(keyCode));
    }

	/**
	 * A child whose tag is already present is ignored. Only children with a negative tag may be
	 * added more than once.
	 */
	public void addChild(UIComponent newChild) {

        if (newChild == null) return;

        //Check if the control is already in the children vector,
        //if so do not add it
        if (containsChild(newChild) && newChild.tag >= 0) return;

        try {

            // Only the first focusable, visible child is focused automatically. setFocusIndex does
            // nothing at all when this container is not focusable.
            this.children.addElement(newChild);

            // Focus the first focusable, visible child while nothing is focused
            if ((this.focusIndex2 == -1) && (newChild.focusable) && (!newChild.hidden)) {
                this.setFocusIndex(children.size()-1);
            }

            // Add this LayoutContainer to be the parent of the new added component
            newChild.setParent(this);
            this.invalidateLayout();

        }
        catch (Exception ex) {

        }
	}

    public final void insertChild(UIComponent newChild, int index) {

        if (newChild == null) return;

        //Check if the control is already in the children vector,
        //if so do not add it
        if (containsChild(newChild) && newChild.tag >= 0) return;

        try {

            this.children.insertElementAt(newChild, index);
            // An insert at or before the focused index shifts the focused child right, so the
            // index follows it. Unlike addChild, insertChild never moves focus to the new child.
            if (index <= this.focusIndex2){
                this.focusIndex2++;
                this.focusId = ((UIComponent)(children.elementAt(this.focusIndex2))).tag;
            }

            // Add this LayoutContainer to be the parent of the new added component
            newChild.setParent(this);
            this.invalidateLayout();

        }
        catch (Exception ex) {

        }
	}

	/**
	 * The position is stored before the child is added. Children in positioning mode 3 keep it,
	 * because row building and offsetChildren skip them.
	 */
	public void addChildAt(UIComponent newChild, int posX, int posY, byte positioningMode) {
        //Check if there is a valid component to add
        if (newChild == null) return;

        //Check if the control is already in the children vector,
        //if so do not add it
        if (containsChild(newChild) && newChild.tag >= 0) return;

        //set the position and positioning mode of this item
        newChild.posX = posX;
        newChild.posY = posY;
        newChild.positioningMode = positioningMode;

        try {
            this.children.addElement(newChild);

            // Focus the first focusable, visible child while nothing is focused
            if ((this.focusIndex2 == -1) && (newChild.focusable) && (!newChild.hidden)) {
                this.setFocusIndex(children.size()-1);
            }

            // Add this LayoutContainer to be the parent of the new added component
            newChild.setParent(this);
            this.invalidateLayout();

        }
        catch (Exception ex) {

        }
	}

	/**
	 * Removal goes by tag, so any child sharing this tag is removed first, whether or not it is
	 * the same object.
	 */
	public UIComponent removeChild(UIComponent childToRemove) {
        if (childToRemove != null) {
			return this.removeChildById(childToRemove.tag);
        } else {
            return null;
        }
	}

	public UIComponent removeChildById(int idTag) {
		try {
			for (int i = 0; i < children.size(); ++i) {		//find the matching child and delete it
				UIComponent child = (UIComponent)children.elementAt(i);
				if (child.tag == idTag) {
					// Focus index bookkeeping happens before removeElement, while indexes still count
					// the child being removed.
					child.setParent(null);
					//Test to see if the child is currently in focus
					if (i < focusIndex2) {
						//drop the index by one since we're going to shift everything
						--focusIndex2;
					} else if (i == focusIndex2) {
						//this is the focused child
						//first try to focus someone else -- find an appropriate target
						int newTarget = findFocusTarget((byte) 0);
						// The replacement is searched upward from the removed child. If it lies
						// after the removed child, its index drops by one once the removal shifts
						// the vector.
						if ((newTarget != i) && (newTarget != -1)) {
							setFocusIndex(newTarget);
							//check to see if we moved or not
							if (i < focusIndex2) {
								//drop the index -- it shifts too
								--focusIndex2;
							}
						} else {
							focusIndex2 = -1;	//ok we tried, mark it invalid
						}
					}
					children.removeElement(child);
					if (focusIndex2 > -1) {
						focusId = ((UIComponent)children.elementAt(focusIndex2)).tag;
					} else {
						focusId = -1;
					}
					this.invalidateLayout();
					return child;
				}
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	public final void removeAllChildren() {
		UIComponent current = null;
		try {
			while (!children.isEmpty()) {
				current = (UIComponent)children.elementAt(0);
				current.setParent(null);
				children.removeElementAt(0);
			}
			focusIndex2 = -1;
			focusId = -1;
		} catch (Exception e) {
		}
	}

	public final UIComponent getChildById(int idTag) {
		try {
			UIComponent retval = null;
			Enumeration eunum = children.elements();
			UIComponent child = null;
			while (eunum.hasMoreElements()) {
				child = (UIComponent)eunum.nextElement();
				if (child.tag == idTag) {
					retval = child;
					break;
				}
			}
			return retval;
		} catch (Exception e) {
			return null;
		}
	}

	public final UIComponent getChildAt(int index) {
		try {
			UIComponent retval = null;
			if ((children != null) && (index >= 0) && (index < children.size())) {
				retval = (UIComponent)children.elementAt(index);
			}
			return retval;
		} catch (Exception e) {
			return null;
		}
	}

	private int indexOfId(int idTag) {
		try {
			int index = -1;
			int i = 0;
			UIComponent child = null;
			while (i < children.size()) {
				child = (UIComponent)children.elementAt(i);
				if (child.tag == idTag) {
					index = i;
					//found it... escape
					break;
				}
				++i;
			}
			return index;
		} catch (Exception e) {
			return -1;
		}
	}

	public int getFocusedId() {
		UIComponent tmp = this.getFocusedChild();
		if (tmp != null){
			return tmp.tag;
		} else {
			// Integer.MIN_VALUE means no focused child. Tags can be negative, so -1 could be a
			// real tag.
			return Integer.MIN_VALUE;
		}
	}

	public final UIComponent getFocusedChild() {
		try {
			UIComponent result = null;
			if ((children != null) && (children.size() > 0)) {
				if ((focusIndex2 > -1) && (focusIndex2 <= children.size() - 1)) {
					result = (UIComponent)children.elementAt(focusIndex2);
				}
			}
			return result;

		} catch (Exception e) {
			return null;
		}
	}


	/**
	 * Matches by tag, not identity. A null argument throws, so callers test for null first.
	 */
	public final boolean containsChild(UIComponent child) {
		if (getChildById(child.tag) != null) {
			return true;
		} else {
			return false;
		}
	}

	public final int getChildCount() {
		return children.size();
	}

	/**
	 * Moves every child, including those that translateY leaves in place.
	 */
	public final void translateX(int deltaX) {
		//add the delta to all this components children as well.
		super.translateX(deltaX);

		Enumeration eunum = children.elements();
		UIComponent child = null;
		try {
			while (eunum.hasMoreElements()) {

                child = (UIComponent)eunum.nextElement();
				child.translateX(deltaX);
			}
		} catch (Exception e) {
		}
	}

	public final void translateY(int deltaY) {
		super.translateY(deltaY);
		offsetChildren(deltaY);
	}

	/**
	 * Children in positioning mode 3 and those with style flag 6 set to 2 keep their vertical
	 * position during scrolling.
	 */
	public final void offsetChildren(int delta) {
		//tell the children they've been moved
		Enumeration eunum = children.elements();
		UIComponent child = null;
		try {
			while (eunum.hasMoreElements()) {
				child = (UIComponent)eunum.nextElement();
				//only drift those that can drift
				//and don't drift those with scrolling disabled
				if ((child.positioningMode != 3) && (child.activeStyle.getFlag((byte) 6) != 2))
					child.translateY(delta);
			}
		} catch (Exception e) {
		}
	}

	//this is the layout method
	public void layout(int hintWidth, int availableWidth, int hintHeight, int availableHeight) {

        // save layout state
        layoutHintWidth = hintWidth;
        // paint replays layout with these saved values, passing the current height in place of
        // hintHeight.
        layoutAvailableWidth = availableWidth;
        layoutAvailableHeight = availableHeight;
		//set content region based on amount of desired padding
		int paddingWidth = style.getMargin((byte) 8) + style.getMargin((byte) 10) + style.getMargin((byte) 4) + style.getMargin((byte) 6);
		int paddingHeight = style.getMargin((byte) 9) + style.getMargin((byte) 11) + style.getMargin((byte) 5) + style.getMargin((byte) 7);
		//the slot border takes room on both sides
		Slot mySlot = style.getBorder();
		// The slot rank is added once per side. Example: metrics 2+2+3+3 with rank 1 give
		// paddingWidth 12, so availableWidth 240 leaves usableWidth 228.
		if (mySlot != null) {
			paddingWidth += (mySlot.rank * 2);
			paddingHeight += (mySlot.rank * 2);
		}

		//shrink it down to our inset region
		int usableWidth = availableWidth - paddingWidth;
		int usableHeight = availableHeight - paddingHeight;

		//scroll bar layout
		if (scrollable && scrollBar.isLayoutPending()) {
			scrollBar.layout(usableWidth, usableWidth, usableHeight, usableHeight);
		}

		//clear the row list
		rows = null;
		contentHeight = 0;
		contentWidth = 0;

		//keep the content size unless it is taken from the content
		if (activeStyle.getFlag((byte) 0) != 4)
			contentWidth2 = usableWidth;
		// With flag 2 set to 4, contentHeight2 is left alone here and set later by positionRows
		// from the top rows.
		if (activeStyle.getFlag((byte) 2) != 4)
			contentHeight2 = usableHeight;

		// Must run before buildRows, because children with flag 0 set to 5 take maxCellSize as
		// their width.
		computeMaxCellSize();

		//build up a table of rows (each await their elements)
		//This function needs to know the clip regions for some of the children
		rows = buildRows(usableWidth, hintHeight, usableHeight);
		//position the rows vertically
		positionRows(rows, usableHeight);

		//adjust for focus and keep track of focused child
		if (pendingChild != null){
			//focus to chosen item
			scrollToPending();
			// Consumed once. It is applied after positionRows so the positions it reads are final.
			pendingChild = null;
		} else {
			//travel to the focused item
			updateScrollBar();
		}

		hasLayout = true;
		needsLayout = false;
	}

	private void computeMaxCellSize() {
		try {
			//top level layout loop -- for each level
			maxCellSize = 0;
			// The level bound grows while scanning. A child that raises it has a level above the
			// current pass, so skipping it here loses nothing; the pass for its level picks it up.
			// Example: levels 0 and 2 give passes 0, 1 and 2, and pass 1 finds nothing.
			int maxChildLevel = 0;
			for (int rowNumber = 0; rowNumber <= maxChildLevel; ++rowNumber) {
                //spin through the children looking for items for this row
				Enumeration enumerator = children.elements();
				while (enumerator.hasMoreElements()) {
					UIComponent child = (UIComponent)enumerator.nextElement();
					//if this is a new max child level, update the counter for outer loop
					if (child.defaultLength > maxChildLevel) {
						maxChildLevel = child.defaultLength;
					} else if (child.defaultLength == rowNumber && !child.hidden) {
						//only column sized children count
						if (child.activeStyle.getFlag((byte) 0) == 5) {
							int tmp = child.computeWidth();
							if (tmp > maxCellSize) {
								maxCellSize = tmp;
							}
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Builds the rows level by level (child defaultLength), restarting the placement cursors for
	 * each level. Each row records its level, and each placed child gets its row index in
	 * focusIndex, which findFocusTarget uses to look up its row.
	 */
	private Vector buildRows(
		int usableWidth,
		int hintHeight,
		int usableHeight) {
		Vector newRows = null;
		//temp row objects
		LayoutRow currentRow = null;
		int currentColumn = 0;
		boolean startNewRow = true;
		//row width variables
		int leftEdge = getLeftInset();
		int rightEdge = leftEdge + usableWidth;
		//rows that need their floating members spread out
		Vector floatingMembers = null;
		UIComponent child = null;
		//build the children
		try {
			//top level layout loop -- for each level
			int maxChildLevel = 0;
			for (int rowNumber = 0; rowNumber <= maxChildLevel; ++rowNumber) {
				//local loop setup
				currentRow = null;
				currentColumn = 0;
				leftEdge = getLeftInset();
				rightEdge = leftEdge + usableWidth;
				startNewRow = true;
				floatingMembers = null;
				//spin through the children looking for items for this row
				Enumeration enumerator = children.elements();
				while (enumerator.hasMoreElements()) {
					child = (UIComponent)enumerator.nextElement();
					//if this is a new max child level, update the counter for outer loop
					if (child.defaultLength > maxChildLevel) {
						maxChildLevel = child.defaultLength;
					} else if (child.defaultLength == rowNumber && !child.hidden) {
						//size the children that don't take the remaining width
						if (child.activeStyle.getFlag((byte) 0) != 0) {
							boolean layoutX = true;
							boolean layoutY = true;
							if (child.activeStyle.getFlag((byte) 0) == 1) {
								//percentage of the usable width
								activeStyle.getFlag((byte) 0);
								// Integer division truncates. Example: usableWidth 228 at 50
								// percent gives 114.
								child.width = usableWidth * child.activeStyle.getMargin((byte) 1) / 100;
							} else if (child.activeStyle.getFlag((byte) 0) == 2) {
								child.width = child.activeStyle.getMargin((byte) 1);
							} else if (child.activeStyle.getFlag((byte) 0) == 5) {
								child.width = maxCellSize;
							} else if (child.activeStyle.getFlag((byte) 0) == 4) {
								child.activeStyle.getFlag((byte) 2);
								layoutX = false;
							}

							// compute height of this element before layout
							if (child.activeStyle.getFlag((byte) 2) == 1) {
								activeStyle.getFlag((byte) 2);
								child.height = usableHeight * child.activeStyle.getMargin((byte) 3) / 100;
							} else if (child.activeStyle.getFlag((byte) 2) == 2) {
								child.height = child.activeStyle.getMargin((byte) 3);
							} else if (child.activeStyle.getFlag((byte) 2) == 4) {
								layoutY = false;
							}

							//lay the child out now so its own children can use the sizes
							if (child.activeStyle.getFlag((byte) 2) != 0) {
								// A side that is not fixed is laid out against the full usable
								// size instead of the child's own.
								child.layout((layoutX?child.width:usableWidth), (layoutX?child.width:usableWidth), (layoutY?child.height:hintHeight), (layoutY?child.height:usableHeight));
							}
						}

						// Mode 3 children are sized but never put into a row.
						if (child.positioningMode != 3) {
							// Stays null when no child is placed. positionRows and reorderRows
							// then return at once, and findFocusTarget can only use tab stops.
							if (newRows == null) {
								newRows = new Vector();
								startNewRow = true;
							}
							//if all children are placed, we'll need a new row, start it now
							if (startNewRow) {
								//set the placment 'cursors'
								leftEdge = getLeftInset();
								rightEdge = leftEdge + usableWidth;
								//fire off a new row object
								currentRow = new LayoutRow(this, rowNumber);
								currentColumn = 0;

								//store this row into the temporary rows list
								newRows.addElement(currentRow);

								if (child.activeStyle.getPlacement() == 2 || child.activeStyle.getPlacement() == 3) {
									if (floatingMembers == null)
										floatingMembers = new Vector();
									floatingMembers.addElement(currentRow);
								}
							}

							// A child wider than the whole usable width is not shrunk; it gets a
							// fresh row and overflows it.
							if (child.activeStyle.getFlag((byte) 0) != 0) {
								//the computed width needs to fit in the space left
								if (leftEdge + child.width > rightEdge && currentColumn > 0) {
									//the child doesn't fit, start a new row
									leftEdge = getLeftInset();
									rightEdge = leftEdge + usableWidth;
									currentRow = new LayoutRow(this, rowNumber);
									currentColumn = 0;
									newRows.addElement(currentRow);
									if (child.activeStyle.getPlacement() == 2 || child.activeStyle.getPlacement() == 3) {
										if (floatingMembers == null) {
											floatingMembers = new Vector();
										}
										floatingMembers.addElement(currentRow);
									}
								}
								//handle placment: left, right, spread out
								if (child.activeStyle.getPlacement() == 0) {
									//shift to start position (no guarentee this is needed)
									child.translateX((posX + leftEdge) - child.posX);
									//poke the placment cursor over by the width used
									leftEdge += child.width;
								} else if (child.activeStyle.getPlacement() == 1) {
									//first shift the 'cursor' to the left
									rightEdge -= child.width;
									//second translate to new position
									child.translateX((posX + rightEdge) - child.posX);
								} else if (child.activeStyle.getPlacement() == 2 || child.activeStyle.getPlacement() == 3) {
									//just reserve the space, the row is spread out at the end
									leftEdge += child.width;
									//add the row to the float list
									if (floatingMembers == null)
										floatingMembers = new Vector();
									//Make sure that there are no duplicates
									if (floatingMembers.size() == 0 || floatingMembers.elementAt(floatingMembers.size() - 1) != currentRow)
										floatingMembers.addElement(currentRow);
								}

								//store the row index
								child.focusIndex = newRows.size() - 1;
								currentRow.cells[currentColumn++] = child;
								if (child.activeStyle.getFlag((byte) 2) != 0) {
									currentRow.height = Math.max(currentRow.height, child.height);
								}
								//if our columns are full, use a new row
								if (currentColumn >= columns) {
									// Example: with 4 columns, the fifth child of a level opens a
									// second row.
									startNewRow = true;
								} else {
									startNewRow = false;
								}
							}else{
								activeStyle.getFlag((byte) 0);
								//Assigns remaining row width to this element
								child.posX = posX+leftEdge;
								// Takes whatever is left and closes the row. Example: leftEdge 60,
								// rightEdge 228 gives width 168.
								child.width = rightEdge-leftEdge;

								if (child.activeStyle.getFlag((byte) 2) == 1) {
									activeStyle.getFlag((byte) 2);
									child.height = usableHeight * child.activeStyle.getMargin((byte) 3) / 100;
								}
								if (child.activeStyle.getFlag((byte) 2) != 0) {
									child.layout(child.width, child.width, hintHeight, usableHeight);
								}
								child.focusIndex = newRows.size() - 1;		//store the row index
								currentRow.cells[currentColumn++] = child;

								if (child.activeStyle.getFlag((byte) 2) != 0) {
									currentRow.height = Math.max(currentRow.height, child.height);
								}
								//the row is full now
								startNewRow = true;
							}
						}
					}
				}

				//now spin through the list of rows to be spread out (mini-layout)
				if (floatingMembers != null) {
					Enumeration seg = floatingMembers.elements();
					while (seg.hasMoreElements()) {
						currentRow = (LayoutRow)seg.nextElement();
						//layout the row
						layoutRow(currentRow);
					}
				}
			}
			//we're mostly done, reorder the row for 'grouped' elements
			reorderRows(newRows);
		} catch (Exception e) {
		}
		return newRows;
	}

	private void layoutRow(LayoutRow theRow) {
		//temp variables
		int leftEdge = posX + getLeftInset();
		// RightEdge starts as the usable width, not a coordinate. Placement 1 cells shrink it to
		// their distance from leftEdge.
		int RightEdge = width - getLeftInset() - getRightInset();
		int usedWidth = 0;
		int itemCount = 0;
		int index = 0;
		Vector ears = new Vector();
		//set when the row holds placement 2 members -- they are filled forward
		boolean hasFloatLeft = false;
		//first scan through the row cells to determine the free space and usage info
		for (index = 0; index < theRow.cells.length && theRow.cells[index] != null; ++index) {
			if (theRow.cells[index].activeStyle.getPlacement() == 0) {
				if ((theRow.cells[index].posX + theRow.cells[index].width) > leftEdge) {
					RightEdge -= theRow.cells[index].posX + theRow.cells[index].width - leftEdge;
					leftEdge = theRow.cells[index].posX + theRow.cells[index].width;
				}
			} else if (theRow.cells[index].activeStyle.getPlacement() == 1) {
				if (theRow.cells[index].posX < (leftEdge + RightEdge)) {
					RightEdge = theRow.cells[index].posX - leftEdge;
				}
			} else if (theRow.cells[index].activeStyle.getPlacement() == 2) {
				//forward counting, accumulate width as well
				++itemCount;
				usedWidth += theRow.cells[index].width;
				ears.addElement(theRow.cells[index]);
				hasFloatLeft = true;
			} else if (theRow.cells[index].activeStyle.getPlacement() == 3) {
				//reverse counting, accumulate width as well
				++itemCount;
				usedWidth += theRow.cells[index].width;
				ears.addElement(theRow.cells[index]);
			}
		}
		try {
			Thread.sleep(0);
		} catch (Exception e) {
		}
		//layout them out now
		int placementCursor = leftEdge;
		//determine the spacing between the items
		int freeSpace = RightEdge - usedWidth;
		// Each member is pushed right by a growing share of the free space while the cursor
		// advances by widths, so all gaps come out equal. Example: freeSpace 90 with two members
		// gives offsets 30 and 60, leaving gaps of 30, 30 and 30.
		int spacing = 0;
		//hasFloatLeft determines in which direction this row is being filled
		int startIndex = hasFloatLeft ? 0 : itemCount - 1;
		int endIndex = hasFloatLeft ? itemCount : -1;
		int advance = hasFloatLeft ? 1 : -1;
		UIComponent child = null;
		index = startIndex;
		//while there are more cells to position
		while (true) {
			//determine the spacing (does not take into account the padding)
			spacing = (freeSpace * (Math.abs(index - startIndex) + 1)) / (itemCount + 1);
			//get the child
			child = (UIComponent)ears.elementAt(index);
			child.translateX((placementCursor + spacing) - child.posX);
			placementCursor += ((UIComponent)ears.elementAt(index)).width;
			index = index + advance;
			if (index == endIndex) {
				break;
			}
		}
	}

	/**
	 * Rewrites each row's cells as placement 0 in order, then 2 in order, then 3 reversed, then 1
	 * reversed. Example: cells A(3), B(0), C(1), D(3) become B, D, A, C. This order is what
	 * left/right focus moves walk. Rows keep their index, so the row index stored in each child
	 * stays valid.
	 */
	private void reorderRows(Vector rows2) {
		if (rows2 == null) {
			return;
		}
		//temp row objects
		LayoutRow currentRow = null;
		UIComponent[] startArray = new UIComponent[columns];
		UIComponent[] middleArray = new UIComponent[columns];
		UIComponent[] endArray = new UIComponent[columns];
		UIComponent[] floatArray = new UIComponent[columns];
		//counters for the loops
		int i = 0;
		int r1 = 0;
		int r2 = 0;
		int r3 = 0;
		int r4 = 0;
		int cellCount = 0;
		int cursor = 0;
		//scan through the rows
		Enumeration enumerator = rows2.elements();
		try {
			while (enumerator.hasMoreElements()) {
				currentRow = (LayoutRow)enumerator.nextElement();
				//reset counters
				cellCount = 0;
				r1 = r2 = r3 = r4 = 0;
				for (i = 0; i < columns && currentRow.cells[i] != null; ++i, ++cellCount) {
					//spin through the row cells and sort them by their placement
					if (currentRow.cells[i].activeStyle.getPlacement() == 0) {
						startArray[r1++] = currentRow.cells[i];
					} else if (currentRow.cells[i].activeStyle.getPlacement() == 2) {
						middleArray[r2++] = currentRow.cells[i];
					} else if (currentRow.cells[i].activeStyle.getPlacement() == 3) {
						endArray[r3++] = currentRow.cells[i];
					} else if (currentRow.cells[i].activeStyle.getPlacement() == 1) {
						floatArray[r4++] = currentRow.cells[i];
					}
				}
				//now that we have them, re-order by group
				if (cellCount > 1) {
					cursor = 0;
					for (i = 0; i < r1; ++i) {
						currentRow.cells[cursor++] = startArray[i];
					}
					for (i = 0; i < r2; ++i) {
						currentRow.cells[cursor++] = middleArray[i];
					}
					for (i = r3 - 1; i >= 0; --i) {
						currentRow.cells[cursor++] = endArray[i];
					}
					for (i = r4 - 1; i >= 0; --i) {
						currentRow.cells[cursor++] = floatArray[i];
					}

				}
			}
		} catch (Exception e) {
		}
	}

	//The first argument is the rows vector built in buildRows.
	private void positionRows(Vector rows, int usableHeight) {
		//early out
		if (rows == null) {
			return;
		}
		// Positions rows one level at a time. Rows are grouped by the first cell's flag 6: 0 top,
		// 1 bottom, 2 center, 3 block. Within a row, flag 5 aligns each cell: 0 top, 2 center,
		// anything else bottom.
		int topInset = getTopInset();
		//temp row objects
		LayoutRow currentRow = null;
		Vector topAligned = null;
		Vector bottomAligned = null;
		//kept over all levels, rows of other levels are skipped
		Vector centerAligned = null;
		Vector blockVector = null;
		int yTopCursor = 0;
		int yBottomCursor = 0;
		int tmpValue1 = 0;
		int tmpValue2 = 0;
		LayoutRow absolute = null;
		int topSectionHeight = 0;
		int bottomSectionHeight = 0;
		int blockSectionHeight = 0;
		int centerSectionHeight = 0;
		int blockRowCount = 0;
		try {
			//swept the loop, positioning each level
			int maxChildLevel = 0;
			for (int rowLevel = 0; rowLevel <= maxChildLevel; ++rowLevel) {
				//reset the row vectors for the pass of the loop
				topAligned = null;
				bottomAligned = null;
				blockVector = null;
				absolute = null;
				topSectionHeight = 0;
				bottomSectionHeight = 0;
				blockSectionHeight = 0;
				centerSectionHeight = 0;
				Enumeration eunum = rows.elements();
				while (eunum.hasMoreElements()) {
					currentRow = (LayoutRow)eunum.nextElement();
					//if this is a new max child level, update the counter for outer loop
					if (currentRow.level > maxChildLevel) {
						maxChildLevel = currentRow.level;
						continue;
					} else if (currentRow.level != rowLevel) {
						continue;
					}

					// The first cell decides the row. A first cell with flag 2 equal to 0 marks
					// the stretched row, and only the last such row of a level is kept.
					if (currentRow.cells[0].activeStyle.getFlag((byte) 2) != 0) {
						//first child in row decides the vertical placement of the row
						int rowPlacement = currentRow.cells[0].activeStyle.getFlag((byte) 6);
						for (int i = 1; i < currentRow.cells.length && currentRow.cells[i] != null; ++i) {
							currentRow.cells[i].activeStyle.getFlag((byte) 6);
						}
						activeStyle.getFlag((byte) 2);
						if (rowPlacement == 0) {
							if (topAligned == null) {
								topAligned = new Vector();
							}
							topAligned.addElement(currentRow);
							topSectionHeight += currentRow.height;
						} else if (rowPlacement == 1) {
							if (bottomAligned == null) {
								bottomAligned = new Vector();
							}
							// Inserting at the front reverses the order, so the last bottom
							// aligned row is placed lowest.
							bottomAligned.insertElementAt(currentRow, 0);
							bottomSectionHeight += currentRow.height;
						} else if (rowPlacement == 2) {
							if (centerAligned == null) {
								centerAligned = new Vector();
							}
							centerAligned.addElement(currentRow);
							centerSectionHeight += currentRow.height;
						} else if (rowPlacement == 3) {
							if (blockVector == null) {
								blockVector = new Vector();
							}
							blockVector.addElement(currentRow);
							blockSectionHeight += currentRow.height;
						}
					} else {
						absolute = currentRow;
					}
				}
				currentRow = null;
				//spin those marked top, and align them
				if (topAligned != null) {
					Enumeration enumerator = topAligned.elements();
					yTopCursor = topInset;
					while (enumerator.hasMoreElements()) {
						currentRow = (LayoutRow)enumerator.nextElement();
						for (int i = 0; i < currentRow.cells.length && currentRow.cells[i] != null; ++i) {
							if (currentRow.cells[i].positioningMode != 3) {
								tmpValue1 = currentRow.cells[i].activeStyle.getFlag((byte) 5);
								if (tmpValue1 == 0) {
									currentRow.cells[i].translateY((posY + yTopCursor) - currentRow.cells[i].posY);
								} else if (tmpValue1 == 2) {
									currentRow.cells[i].translateY((posY + yTopCursor + (currentRow.height - currentRow.cells[i].height) / 2) - currentRow.cells[i].posY);
								} else {
									currentRow.cells[i].translateY((posY + yTopCursor + (currentRow.height - currentRow.cells[i].height)) - currentRow.cells[i].posY);
								}
							}
						}
						//increment the cursor
						yTopCursor += currentRow.height;
					}
					//if the height is taken from the content, expand to fit it
					if (activeStyle.getFlag((byte) 2) == 4) {
						// The content height follows the stacked top rows but never exceeds the
						// usable height. Only the top rows count.
						contentHeight2 = yTopCursor - topInset;
						if (contentHeight2 > usableHeight) {
							contentHeight2 = usableHeight;
						}
						height = computeHeight();
					}
				}
				//bottom align the bottom aligned rows
				if (bottomAligned != null) {
					Enumeration enumerator = bottomAligned.elements();
					// When all sections together exceed the usable height, the bottom rows start
					// below the top and block rows instead of overlapping them. Example: usable
					// 200, top 120, bottom 100 puts the bottom rows from topInset+120 to
					// topInset+220.
					if (topSectionHeight + blockSectionHeight + bottomSectionHeight <= usableHeight) {
						//starting point for bottom row
						yBottomCursor = topInset + usableHeight;
					} else {
						//starting point for bottom row
						yBottomCursor = topInset + topSectionHeight + blockSectionHeight + bottomSectionHeight;
					}
					while (enumerator.hasMoreElements()) {
						currentRow = (LayoutRow)enumerator.nextElement();
						if (currentRow.level > maxChildLevel) {
							maxChildLevel = currentRow.level;
							continue;
						} else if (currentRow.level != rowLevel) {
							continue;
						}
						//find the position for the top of the row
						yBottomCursor -= currentRow.height;
						for (int i = 0; i < currentRow.cells.length && currentRow.cells[i] != null; ++i) {
							if (currentRow.cells[i].positioningMode != 3) {
								tmpValue1 = currentRow.cells[i].activeStyle.getFlag((byte) 5);
								if (tmpValue1 == 0) {
									currentRow.cells[i].translateY((posY + yBottomCursor) - currentRow.cells[i].posY);
								} else if (tmpValue1 == 2) {
									currentRow.cells[i].translateY((posY + yBottomCursor + (currentRow.height - currentRow.cells[i].height) / 2) - currentRow.cells[i].posY);
								} else {
									currentRow.cells[i].translateY((posY + yBottomCursor + (currentRow.height - currentRow.cells[i].height)) - currentRow.cells[i].posY);
								}
							}
						}

					}
				}
				//stack these rows downwards, centered in the usable area
				if (centerAligned != null) {
					Enumeration enumerator = centerAligned.elements();
					yBottomCursor = topInset + (usableHeight - centerSectionHeight) / 2;
					while (enumerator.hasMoreElements()) {
						currentRow = (LayoutRow)enumerator.nextElement();
						if (currentRow.level > maxChildLevel) {
							maxChildLevel = currentRow.level;
							continue;
						} else if (currentRow.level != rowLevel) {
							continue;
						}
						//find the position for the top of the row
						for (int i = 0; i < currentRow.cells.length && currentRow.cells[i] != null; ++i) {
							if (currentRow.cells[i].positioningMode != 3) {
								tmpValue1 = currentRow.cells[i].activeStyle.getFlag((byte) 5);
								if (tmpValue1 == 0) {
									currentRow.cells[i].translateY((posY + yBottomCursor) - currentRow.cells[i].posY);
								} else if (tmpValue1 == 2) {
									currentRow.cells[i].translateY((posY + yBottomCursor + (currentRow.height - currentRow.cells[i].height) / 2) - currentRow.cells[i].posY);
								} else {
									currentRow.cells[i].translateY((posY + yBottomCursor + (currentRow.height - currentRow.cells[i].height)) - currentRow.cells[i].posY);
								}
							}
						}
						yBottomCursor += currentRow.height;
					}
				}
				if (blockVector != null) {
					//spread the left over height between these rows
					int spaceToDistribute = usableHeight - topSectionHeight - bottomSectionHeight - blockSectionHeight;
					// Leftover height is split into blockRowCount+1 equal gaps. Example: 60 spare
					// over two rows gives offsets 20 and 40, so each gap is 20.
					if (spaceToDistribute < 0) {
						spaceToDistribute = 0;
					}
					blockRowCount = blockVector.size();
					yBottomCursor = topInset + topSectionHeight;	//start below the top rows
					for (int i = 0; i < blockRowCount; ++i) {
						//find the distance to push this row by
						yTopCursor = (spaceToDistribute * (i + 1)) / (blockRowCount + 1);
						currentRow = (LayoutRow)blockVector.elementAt(i);
						if (currentRow.level > maxChildLevel) {
							maxChildLevel = currentRow.level;
							continue;
						} else if (currentRow.level != rowLevel) {
							continue;
						}
						//translate the entries
						for (int i2 = 0; i2 < currentRow.cells.length && currentRow.cells[i2] != null; ++i2) {
							if (currentRow.cells[i2].positioningMode != 3) {
								tmpValue1 = currentRow.cells[i2].activeStyle.getFlag((byte) 5);
								if (tmpValue1 == 0) {
									currentRow.cells[i2].translateY((posY + yBottomCursor + yTopCursor) - currentRow.cells[i2].posY);
								} else if (tmpValue1 == 2) {
									currentRow.cells[i2].translateY((posY + yBottomCursor + yTopCursor + (currentRow.height - currentRow.cells[i2].height) / 2) - currentRow.cells[i2].posY);
								} else {
									currentRow.cells[i2].translateY((posY + yBottomCursor + yTopCursor + (currentRow.height - currentRow.cells[i2].height)) - currentRow.cells[i2].posY);
								}
							}
						}
						//shift the end point offset for the inbetween rows
						yBottomCursor += currentRow.height;
					}
				}
				//one final phase -- stretch the filling row over the space between top and bottom rows
				if (absolute != null) {
					currentRow = absolute;
					if (currentRow.level > maxChildLevel) {
						maxChildLevel = currentRow.level;
						continue;
					} else if (currentRow.level != rowLevel) {
						continue;
					}
					// The stretched row fills the space between the top and bottom sections.
					// Example: topInset 5, usable 200, top 50, bottom 30 gives a top of posY+55
					// and a height of 120.
					tmpValue1 = posY + topInset + topSectionHeight;
					tmpValue2 = posY + topInset + usableHeight - bottomSectionHeight - tmpValue1;
					for (int i = 0; i < currentRow.cells.length && currentRow.cells[i] != null; ++i) {
						if (currentRow.cells[i].positioningMode != 3) {
							//set the top and height
							currentRow.cells[i].posY = tmpValue1;
							currentRow.cells[i].height = tmpValue2;
							//call layout on it forcing the size
							currentRow.cells[i].layout(currentRow.cells[i].width, currentRow.cells[i].width, currentRow.cells[i].height, currentRow.cells[i].height);
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	public final void onVisibilityChanged() {
        try{
            //make sure to clean up children focus
            UIComponent focusedChild = this.getFocusedChild();
            // When the focused child becomes hidden, the search walks forward and wraps around. It
            // gives up when it returns to the old index.
            if ((focusedChild != null) && (focusedChild.hidden)) {
                //try another focus target
                int startIndex = this.focusIndex2;
                while(true) {
                    ++startIndex;
                    if (startIndex >= children.size()) {
                        startIndex = 0;
                    }
                    //has a new target been found
                    if (((UIComponent)(children.elementAt(startIndex))).focusable && !((UIComponent)(children.elementAt(startIndex))).hidden) {
                        this.setFocusIndex(startIndex);
                        //make sure it 'dirties' the layout
                        this.invalidateLayout();
                        return;
                    }
                    //did we get back to the start
                    if (startIndex == this.focusIndex2) {
                        //nothing else to focus... invalidate it
                        this.focusIndex2 = -1;
                        break;
                    }
                }
            }
            this.invalidateLayout();
        }
        catch (Exception ex){
        }
	}

	public boolean animate() {
		if (hidden) {
			return false;
		}
		boolean result = super.animate();
		Enumeration eunum = children.elements();
		UIComponent child = null;
		boolean childResult = false;
		try {
			while (eunum.hasMoreElements()){
				child = (UIComponent)eunum.nextElement();
				if (child.animate()){
					childResult = true;
				}
			}
		}
		catch (Exception e){
		}
		// Every child's animate runs, even after one returns true. A hidden container asks no
		// child.
		if ((!result) && (!childResult)){
			return false;
		} else {
			return true;
		}
	}


	public Object getContent() {
        if (this.focusable)
			if ((focusIndex2 >= 0) && (focusIndex2 < children.size())){
				return ((UIComponent)children.elementAt(focusIndex2)).getContent();
			} else {
				return "Container";
			}
		else {
			return "Container";
		}
	}

	public final void setContent(Object contentRendered) {
	}

	public final int getContentWidth() {
		return contentWidth2;
	}

	public final int getContentHeight() {
		return contentHeight2;
	}

	public final void paintClipped(int clipX, int clipY, int clipWidth, int clipHeight, Graphics g) {
		//size and offset the clip
		this.clipX = clipX;
		this.clipY = clipY;
		this.clipWidth = clipWidth;
		this.clipHeight = clipHeight;
		applyClip(g);
	}

	public final void applyClip(Graphics g) {
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

    public void paint(Graphics g) {
        if(this.isLayoutPending()){
            // The layout arguments saved by the last layout call are replayed here.
            this.layout(this.layoutHintWidth, this.layoutAvailableWidth, this.height, this.layoutAvailableHeight);
        }
        //call the default functionality
        paintClipped(posX, posY, width, height, g);
        super.paint(g);
    }

	public final void paintContent(int clipX, int clipY, int clipWidth, int clipHeight, Graphics g) {
		System.currentTimeMillis();

		//paint the scrollbar
		if ((scrollable) && (!childFocused) && (getChildCount() > 0)) {
			if (ScrollBar.getMode(scrollBar) == 1) {
				//vertical bar along the right edge
				Slot mySlot = style.getBorder();
				// Example: clipX 0, clipWidth 200, metric 4 equal to 3 and rank 1 with a 5 wide
				// bar give scroll_x 199.
				int scroll_x = clipX + clipWidth + style.getMargin((byte) 4) + (mySlot != null ? mySlot.rank : 0) - scrollBar.computeWidth();

				scrollBar.paintInBounds(scroll_x, clipY - style.getMargin((byte) 5), scrollBar.computeWidth(), contentHeight2 + style.getMargin((byte) 5) + style.getMargin((byte) 7), g);
				// The children are then clipped so they do not paint over the bar.
				clipWidth -= scrollBar.computeWidth();
			} else if (ScrollBar.getMode(scrollBar) == 2) {
				//no bar, scroll the root when the first or last enabled child is clipped
				UIComponent tmp = null;
				// Only the first and last enabled children are checked; the children in between
				// cannot trigger a scroll.
				for (int i = 0; i < children.size(); i++) {
					tmp = (UIComponent)children.elementAt(i);
					if ((tmp == null) || (tmp.disabled)) {
						continue;
					}
					if (isClippedTop(tmp)) {
						this.getRootContainer().showUpArrow();
					}
					break;
				}
				for (int i = children.size() - 1; i >= 0; i--) {
					tmp = (UIComponent)children.elementAt(i);
					if ((tmp == null) || (tmp.disabled)) {
						continue;
					}
					if (isClippedBottom(tmp)) {
						this.getRootContainer().showDownArrow();
					}
					break;
				}
			}
		}

		UIComponent childToRender = null;
		int childLevel = 0;
		UIComponent child = null;
		int foundChild = 0;
		//paint level by level, the focused child last in its level
		for (childLevel = 0; childLevel <= foundChild; ++childLevel) {
			// The levels bound grows while scanning, as in layout, so higher levels paint over
			// lower ones.
			Enumeration eunumerator = children.elements();
			childToRender = null;
			//spin through and find the matching render sequence
			try {
				while (eunumerator.hasMoreElements()) {
					child = (UIComponent)eunumerator.nextElement();
					if (child.defaultLength > foundChild) {
						foundChild = child.defaultLength;
						continue;
					} else if (child.defaultLength == childLevel) {
						// The focused child is held back and painted after the rest of its level,
						// so it draws on top.
						if (child.tag != focusId) {
							g.setClip(clipX, clipY, clipWidth, clipHeight);
							paintChild(child, g);
							g.setClip(clipX, clipY, clipWidth, clipHeight);
						} else {
							childToRender = child;
						}
					}
				}
			} catch (Exception e) {
			}
			//if we've found the child for this sequence
			if (childToRender != null) {
				if (childToRender.defaultLength == childLevel) {
					paintChild(childToRender, g);
				}
			}
		}
	}

	private static void paintChild(UIComponent child, Graphics graphic2D) {
		child.paint(graphic2D);
	}

	//routes the key input: navigation, key bindings or the focused child
	public int handleKey(int keyCode, int gameAction) {
		//primary routing logic
		int tmpAction = -1;
        // Priority: navigation keys first, then key bindings (only while no child owns the input),
        // then the focused child. Navigation returns -1.
        UIComponent tmp = null;
        if (keyBindings != null){
            tmp = (UIComponent)keyBindings.get(new Integer(keyCode));
        }

        if (isNavigationKey(keyCode, gameAction)){
			switch (gameAction) {
				case Canvas.DOWN:
					moveFocus((byte) 1);
					break;
				case Canvas.LEFT:
					moveFocus((byte) 2);
					break;
				case Canvas.RIGHT:
					moveFocus((byte) 3);
					break;
				case Canvas.UP:
					moveFocus((byte) 0);
					break;
			}
        // Pass this input to a key bound UIComponent
        } else if ((tmp != null) && (!childFocused)){
            // The bound component takes focus only if it is a direct child. An Animatable one also
            // gets exitFocus, and its code is returned.
            tmpAction = this.indexOfId(tmp.tag);
            if (tmpAction != -1){
                setFocusIndex(tmpAction);
            }
            if (tmp instanceof Animatable){
                tmpAction = ((Animatable)(tmp)).exitFocus();
            }
        }
		else if (focusable) {
			if (focusIndex2 > -1) {
				try {
                    UIComponent focusedChild = (UIComponent)children.elementAt(focusIndex2);
					if ((focusedChild.focusable) && (!focusedChild.disabled)) {
                        //leaf level focusable guy -- pass input to him
						tmpAction = focusedChild.handleKey(keyCode, gameAction);
                        //test return codes for special commands
                        if (tmpAction == -1000) {
                            //the child takes over the input
                            childFocused = true;
                            // Code -1000 hands all further keys to the child; -1001 gives them
                            // back. These are the codes exitFocus and enterFocus return.
                            getFocusedChild().applyNormalStyle();
                        } else if (tmpAction == -1001) {
                            //focus is exiting the child, we're back at the wheel
                            childFocused = false;
                        }
					}

				} catch (Exception e) {
				}
			}
		}
		return tmpAction;
	}

	//Returns true if the given key is a navigation key
	public boolean isNavigationKey(int keyCode, int gameAction) {
        // Game actions produced by number keys 2, 4, 6 and 8 are not navigation, so they reach
        // bindings or the child. Left and right also need keyNavigation, while up and down are
        // always navigation.
        boolean result = false;
		if (childFocused) {
            result = false;
        } else if (((gameAction == Canvas.RIGHT) && (keyCode != Canvas.KEY_NUM6) && this.keyNavigation)||
            ((gameAction == Canvas.DOWN) && (keyCode != Canvas.KEY_NUM8))||
            ((gameAction == Canvas.LEFT) && (keyCode != Canvas.KEY_NUM4) && this.keyNavigation)||
            ((gameAction == Canvas.UP) && (keyCode != Canvas.KEY_NUM2))){
            result = true;
        }
		return result;
	}

	//orientation: 0 = up, 1 = down, 2 = left, 3 = right
	private void moveFocus(byte orientation) {
		try {
			//get the index of the newly focused component
			UIComponent focusedChild = getFocusedChild();

			// Up and down scroll instead of moving focus only when nothing here can take focus and
			// the container scrolls.
			if (((orientation == 1) || (orientation == 0)) && ((focusedChild == null) || (!focusable)) && (scrollable)) {
				//special case -- scroll instead of advance focus
				int delta = 0;
				int overflow;
				if (orientation == 1) {
					//how far the last item reaches below the visible area
					focusedChild = (UIComponent)children.elementAt(children.size() - 1);
					overflow = (focusedChild.posY + focusedChild.height) - ((posY + height - getBottomInset()));
					if (overflow > 0) {
						// One step is at most a quarter of the height. Example: height 200 with
						// the last child 80 below the view moves children up 50.
						delta = Math.min(overflow, height / 4);
                    }
				} else {
					//how far the first item reaches above the visible area
					focusedChild = (UIComponent)children.elementAt(0);
					overflow = focusedChild.posY - ((posY + getTopInset()));
					if (overflow < 0) {
						delta = -Math.min(-overflow, (height ) / 4);
					}
				}
				offsetChildren(-delta);
			} else {
				int newTarget;
				if (((focusedChild != null) && (focusable)) && ((newTarget = findFocusTarget(orientation)) != focusIndex2)){
					// With freeNavigation off, down may only reach a later index and up only an
					// earlier one. Left and right are unrestricted.
					if (this.freeNavigation || (((orientation != 1) || (newTarget >= focusIndex2)) && ((orientation != 0) || (newTarget <= focusIndex2)))) {
						this.setFocusIndex(newTarget);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	//direction: 0 = up, 1 = down, 2 = left, 3 = right
	private int findFocusTarget(byte direction) {
		// Returns a children index, or -1 when nothing is found or nothing is focused. A tab stop
		// indexed by direction wins over the row search.
		try {
			//local variables
			UIComponent focusedChild = getFocusedChild();
			//a tab stop set on the child wins
			if (focusedChild.tabStops != null) {
				UIComponent target = getChildById(focusedChild.tabStops[direction]);
				if (target != null) {
					if (target.focusable && !target.disabled) {
						return children.indexOf(target);
					}
				}
			}
			//local loop working vars
			UIComponent newTarget = null;
			// Without rows, only tab stops can move focus.
			if (rows != null) {
				if ((focusedChild.focusIndex >= 0) && (focusedChild.focusIndex < rows.size())) {
					LayoutRow focusedRow = (LayoutRow)rows.elementAt(focusedChild.focusIndex);
					int focusIndex = -1;
					UIComponent currentCell = null;
					int endIndex = -1;
					for (int i = 0; i < columns && focusedRow.cells[i] != null; ++i) {
						endIndex = i + 1;
						if (focusedRow.cells[i] == focusedChild) {
							//found a match
							focusIndex = i;
						}
					}
                    if (direction == 2) {
						//query west, then the rows above
						for (int i = focusIndex - 1; i >= 0; --i) {
							currentCell = focusedRow.cells[i];
							if (currentCell.focusable && !currentCell.disabled) {
								return children.indexOf(currentCell);
							}
						}
						int rowIndex = focusedChild.focusIndex;
						while (true) {
							if (--rowIndex < 0) {						//wrap the counterback around
								rowIndex = rows.size() - 1;
							}
							//pickup that row
							focusedRow = (LayoutRow)rows.elementAt(rowIndex);
							for (int i2 = focusedRow.cells.length - 1; i2 >= 0; --i2) {
								currentCell = focusedRow.cells[i2];
								// The && binds tighter than ||, so the focused child itself always
								// matches. A full wrap with nothing else focusable therefore
								// returns the child's own index, which moveFocus and
								// removeChildById treat as no move.
								if ((currentCell != null) && (currentCell.focusable && !currentCell.disabled) || (currentCell == focusedChild)) {
									return children.indexOf(currentCell);
								}
							}
							//we circled the loop looking for something to focus to, but found nothin
                            if (rowIndex == focusedChild.focusIndex) {
                                break;
                            }
						}
                    } else if (direction == 3) {
						//query east, then the rows below
						for (int i = focusIndex + 1; i < focusedRow.cells.length; ++i) {
							currentCell = focusedRow.cells[i];
							if ((currentCell != null) && (currentCell.focusable && !currentCell.disabled)) {
								return children.indexOf(currentCell);
							}
						}
						int rowIndex = focusedChild.focusIndex;
						while (true) {
							if (++rowIndex >= rows.size()) {						//wrap the counterback around
								rowIndex = 0;
							}
							//pickup that row
							focusedRow = (LayoutRow)rows.elementAt(rowIndex);
							for (int i2 = 0; i2 < focusedRow.cells.length; ++i2) {
								currentCell = focusedRow.cells[i2];
								if ((currentCell != null) && (currentCell.focusable && !currentCell.disabled) || (currentCell == focusedChild)) {
									return children.indexOf(currentCell);
								}
							}
							//we circled the loop looking for something to focus to, but found nothin
                            if (rowIndex == focusedChild.focusIndex) {
                                break;
                            }
						}
                    } else if (direction == 0) {
						//query N, north
						for (int i = focusedChild.focusIndex - 1; i >= 0; --i) {
							// Rows above are tried nearest first, matching by horizontal midpoint.
							if ((newTarget = findNearest((LayoutRow)rows.elementAt(i), focusedChild)) != null) {
								return children.indexOf(newTarget);
							}
						}
						//let the searcher wander off to the other cells of the row
						int currentPosition = focusIndex;
						while(true) {
							if(--currentPosition < 0){
								currentPosition = endIndex - 1;
							}
							for (int i = rows.size() - 1; i >= 0; --i) {
								// Failing that, each other cell of the current row serves as
								// reference, and all rows are searched.
								if (((newTarget = findNearest((LayoutRow)rows.elementAt(i), focusedRow.cells[currentPosition])) != null) || (newTarget == focusedChild)) {
									return children.indexOf(newTarget);
								}
							}
							//did we get back to the beginning
                            if (currentPosition == focusIndex) {
                                break;
                            }
						}
                    } else {
						//query S, south
						for (int i = focusedChild.focusIndex + 1; i < rows.size(); ++i) {
							if ((newTarget = findNearest((LayoutRow)rows.elementAt(i), focusedChild)) != null) {
								return children.indexOf(newTarget);
							}
						}
						//let the searcher wander off to the other cells of the row
						int currentPosition = focusIndex;
						while (true) {
							if(++currentPosition >= endIndex){
								currentPosition = 0;
							}
							for (int i = 0; i < rows.size(); ++i) {
								if (((newTarget = findNearest((LayoutRow)rows.elementAt(i), focusedRow.cells[currentPosition])) != null) || (newTarget == focusedChild)) {
									return children.indexOf(newTarget);
								}
							}
							//did we get back to the beginning
                            if (currentPosition == focusIndex) {
                                break;
                            }
						}
					}
				}
			}

		} catch (Exception e) {
		}
		return -1;
	}

	private UIComponent findNearest(LayoutRow theRow, UIComponent referenceNode) {
		UIComponent newTarget = null;
		int minDistance = Integer.MAX_VALUE;
		int tmp = 0;
		//midpoint x position of the reference note
		int x = referenceNode.posX + (referenceNode.width / 2);
		//find the closest focusable 'column' to it's midpoint
		boolean leftToRightFlag = ThemeManager.isLeftToRight();
		// Ties keep the earlier cell in left-to-right locales and the later one otherwise.
		// Example: reference midpoint 100 and cells at 80 and 120 pick 80 left-to-right and 120
		// otherwise.
		for (int i = 0; i < columns && theRow.cells[i] != null; ++i) {
			tmp = Math.abs((theRow.cells[i].posX + (theRow.cells[i].width / 2)) - x);
			//choose the node which is the closest by position. In case of a tie, choose
			//one to the left or right based on locale
			if ((tmp < minDistance
					|| (tmp == minDistance && !leftToRightFlag))
					&& (theRow.cells[i].focusable) && (!theRow.cells[i].disabled)) {
				minDistance = tmp;
				newTarget = theRow.cells[i];
			}
		}
		return newTarget;
	}

	//focus the child at the given index
	public final void setFocusIndex(int newFocusIndex) {
		// Ignored when not focusable or for a negative index. The old child's normal style is
		// restored before the index changes.
		try {
			if ((focusable) && (newFocusIndex >= 0)) {
				//restore the style of the currently 'focused' node
				if ((focusIndex2 >= 0) && (this.getFocusedChild() != null)) {
					this.getFocusedChild().applyNormalStyle();
				}
				//set the new node
				focusIndex2 = newFocusIndex;
				UIComponent newChild = (UIComponent)children.elementAt(focusIndex2);
                //set the new focus ID
				focusId = newChild.tag;
				updateScrollBar();
				//apply style changes to the new child
				newChild.applyFocusStyle();
			}
		} catch (Exception e) {
		}
	}

	private void scrollToPending() {
		//focus to chosen item
		if ((pendingChild != null) && (focusById(pendingChild.tag))) {
			offsetChildren(pendingChild.posY - (getFocusedChild().posY - posY));
		}
	}

	private void updateScrollBar() {
		//first sanity check focus index and focused child
		if ((focusIndex2 >= 0) && (focusIndex2 < children.size())) {
			UIComponent focusedChild = getFocusedChild();
			UIComponent scrollTarget = null;
			if (scrollable) {
				// When the focused child is the first or last focusable child, the view scrolls to
				// the very first or last child, so non-focusable children beyond it come into
				// view.
				if (isFirstFocusable(focusIndex2)) {
					scrollTarget = (UIComponent)children.firstElement();
				} else if (isLastFocusable(focusIndex2)) {
					scrollTarget = (UIComponent)children.lastElement();
				}
				if (scrollTarget != null) {
					if (!fitsInView(scrollTarget)) {
						scrollBar.scrollTo(scrollTarget);
					}
				} else if (!fitsInView(focusedChild)) {
					scrollBar.scrollTo(focusedChild);
				}
			}
		}
	}

	//these will have to scan on the focusable element
	private boolean isFirstFocusable(int index) {
		// Hidden children still count as focusable in this scan.
		try {
			UIComponent child = null;
			while (true) {
				if (--index < 0) {
					break;
				}
				child = (UIComponent)children.elementAt(index);
				if (child.focusable) {
					return false;
				}
			}
		} catch (Exception e) {
		}
		return true;
	}

	private boolean isLastFocusable(int index) {
		try {
			UIComponent child = null;
			while (true) {
				if (++index >= children.size()) {
					break;
				}
				child = (UIComponent)children.elementAt(index);
				if (child.focusable) {
					return false;
				}
			}
		} catch (Exception e) {
		}
		return true;
	}

	public final void focusChild(UIComponent child) {
		focusById(child.tag);
	}

	public final boolean focusById(int idTag) {
		int index;
		if ((index = indexOfId(idTag)) >= 0) {
			setFocusIndex(index);
			return true;
		}
		return false;
	}

	private boolean fitsInView(UIComponent child) {
		if (!isClippedTop(child) && !isClippedBottom(child)) {
			return true;
		} else {
			return false;
		}
	}



	public final boolean needsScroll() {
		if (((!isLayoutPending()) && (scrollable) && (getChildCount() > 0)) && ((!fitsInView((UIComponent)children.elementAt(0))) || (!fitsInView((UIComponent)children.elementAt(children.size() - 1))))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Always false when not scrollable, so fitsInView is then always true.
	 */
	private boolean isClippedTop(UIComponent child) {
		if ((scrollable) && (child.posY < posY + getTopInset())) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isClippedBottom(UIComponent child) {
		if ((scrollable) && (child.posY + child.height > posY + height - getBottomInset())) {
			return true;
		} else {
			return false;
		}
	}

	public int exitFocus() {
		boolean processed = filterEvent(1);
		if (!processed) {
			filterEvent(2);
			return -1000;
		} else {
			return -1;
		}
	}

	/**
	 * Each focusable, enabled child is cast to Animatable. A child that is not Animatable ends the
	 * loop, but childFocused is still reset.
	 */
	public final int enterFocus() {
		boolean processed = filterEvent(3);
		if (!processed) {
			//pass the call on to the focusable children
			Enumeration eunum = children.elements();
			UIComponent child = null;
			try {
				while (eunum.hasMoreElements()){
					child = (UIComponent)eunum.nextElement();
					if ((child.focusable) && (!child.disabled)){
						((Animatable)child).enterFocus();
					}
				}
			}
			catch (Exception e){
			}
			childFocused = false;
			filterEvent(4);
			return -1001;
		} else {
			return -1;
		}
	}

	public final void setText(String text) {
	}

	public String getLabel() {
		return null;			//can never have a label
	}

    public final void reloadStyles() {
        super.reloadStyles();
        for (int i = 0; i < this.getChildCount(); ++i){
            this.getChildAt(i).reloadStyles();
        }
    }

    public static int contentHeightOf(LayoutContainer arg) {
        return arg.contentHeight2;
    }

    public static int columnsOf(LayoutContainer arg) {
        return arg.columns;
    }
}
