/*
 * Builds and draws a scrollable, numbered list whose items may own sub items that are shown only
 * for the selected group. Callers fill it with allocateItems, then for each item optionally
 * startSubItems before addItem or addIconItem and addSubItem after it, and finally rebuildVisible,
 * which flattens titles, colors, icons and numbers into the parallel visible arrays read by
 * handleKey and paintItems. Painting measures each row with the same wrap code run without
 * drawing, caches heights in itemHeights and records lastVisible, which the next DOWN key uses to
 * decide whether to scroll. Scroll state is shown either as drawn arrows or as BaseScreen dirty
 * flags.
 */
package locatioNet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * A scrollable list menu. Each item has an optional list of sub items
 * that is revealed when the item is expanded.
 */
public final class ListMenu {

	/**
	 * Set by addSubItem and markExpanded for items with sub items; collapseSelected clears it only
	 * for the group to be shown.
	 */
	private boolean[] expandedFlags; /* items with collapsed sub items */
	private String[] titles; /* item headings */
	private short[] numbers; /* item numbers */
	private String[][] subItems; /* item contents */
	private Image[] icons;

	protected String[] visibleTitles; /* item displayed titles */
	private int[] visibleColors;
	private int[] visibleSelectedColors;
	private Image[] visibleIcons;
	/**
	 * A parent and its shown sub items all map to the parent's original index, which handleKey
	 * copies into groupIndex.
	 */
	private int[] indexMap; /* visible to original */
	private int[] itemHeights; /* item heights */

	/* colors used to draw the text and background */
    int backgroundColor;
    int textColor;
    int borderColor;
	private int[] normalColors; /* item color */
	private int[] selectedColors;

	private int itemCount; /* number of items added */
	private int subCount; /* number of sub items added to the last item */
	private int selected; /* index of selected item */
	private int groupIndex; /* index of group the selected item is in */
	/**
	 * Written by paintItems, so updateTopIndex sees the value from the previous paint.
	 */
	private int lastVisible; /* last item inside paint area */

	/**
	 * Wrap width for text rows, set by each paintItems call to the area width minus 10.
	 */
	private int textWidth;

	private int lineHeight;

	private int expandedIndex; /* index for which the list is currently extended */
	/**
	 * Visible index of the last shown sub item, or -1 when rebuildVisibleWith shows none.
	 */
	private int expandedEnd;

	/**
	 * 1 draws arrow triangles; otherwise paintItems reports scroll room through
	 * BaseScreen.dirtyLeft and dirtyRight, and 0 also clears both before setting them.
	 */
	protected int scrollMode;

	private String header;

	private int topIndex; /* index of topmost visible item */
	protected BaseScreen canvas; /* the canvas this list is drawn on */
	private boolean compact; /* draw items right-aligned */
	protected boolean expandable;
	protected boolean showNumbers = true; /* prefix item numbers */

	/* create a new list menu */
	protected ListMenu (boolean expandable, BaseScreen canvas) {
		this.canvas = canvas;
		this.expandable = expandable;
		reset();
		// Two pixels taller than a screen text line; also the minimum row height and the reference
		// for centering icons.
		lineHeight = BaseScreen.lineHeight + 2;
        backgroundColor = 0xFFFFFF;
        // Graphics.setColor ignores the top byte, so these draw as black.
        textColor = 0xFF000000;
		borderColor = 0xFF000000;
		// Right-to-left screens draw text right-aligned.
		compact = BaseScreen.rightToLeft;
		scrollMode = 1;
	}

	protected final void allocateItems(int count) {
		this.expandedFlags = new boolean[count];
		this.titles = new String[count];
		this.normalColors = new int[count];
		this.selectedColors = new int[count];
		this.icons = new Image[count];
		this.subItems = new String[count][];
		this.header = null;

		for (int item = 0; item < count; item++) {
			this.normalColors[item] = 0xFF000000;
			this.selectedColors[item] = 0xFF000000;
		}
	}

	/**
	 * Allocates the array for the slot at itemCount, the item not yet added, so it must precede
	 * the addItem or addIconItem call for that item.
	 */
	protected final void startSubItems(int count) {
		this.subItems[this.itemCount] = new String[count];
		this.subCount = 0;
	}

	/**
	 * Hides the sub items of every item that has at least one; items with a null or empty array
	 * keep their flag.
	 */
	protected final void markExpanded() {
		int i = 0;
		int length = this.expandedFlags.length;
		String subItems[] = null;
		for (i = 0; i < length; i++) {
			subItems = this.subItems[i];
			if (subItems != null && subItems.length > 0) {
				this.expandedFlags[i] = true;
			}
		}
	}

	/* reset all items */
	protected final void reset() {
		// With visibleTitles null, handleKey and paintItems do nothing and size returns 0 until
		// rebuildVisible runs again.
		topIndex = 0;
		groupIndex = 0;
		selected = 0;
		itemCount = 0;

		visibleIcons = null;
		expandedFlags = null;
		titles = null;
		normalColors = null;
		selectedColors = null;
		numbers = null;
		indexMap = null;
		icons = null;
		itemHeights = null;

		visibleTitles = null;
		visibleColors = null;
		visibleSelectedColors = null;
		subItems = null;
		expandedIndex = -1;
		expandedEnd = -1;
		header = null;
	}

	/* rebuild the list of visible items */
	protected final void rebuildVisible (boolean collapsed) {
		// Numbering starts at 1.
		rebuildVisibleWith(collapsed, (short)1);
	}

	/* rebuild the list of visible items */
	protected final void rebuildVisibleWith (boolean collapsed, short startIndex) {
		// When collapsed is false, subItems[groupIndex] must be non-null, as its length sizes the
		// arrays.
		expandedEnd = -1;
		int top = titles.length;
		int subs = (collapsed) ? 0 : subItems[groupIndex].length;
		visibleTitles = new String[top+subs];
		visibleColors = new int[top+subs];
		visibleSelectedColors = new int[top+subs];
		visibleIcons = new Image[top+subs];
		numbers = new short[top+subs];
		indexMap = new int[top+subs];
		itemHeights = new int[top+subs];
		int i = 0;
		int index = 0;
		short count = startIndex;
		for (i = 0; i < top; i++) {
			visibleTitles[index] = titles[i];
			visibleColors[index] = normalColors[i];
			visibleSelectedColors[index] = selectedColors[i];
			indexMap[index] = i;
			int h = lineHeight;
			if (icons[i] != null && icons[i].getHeight() > h) {
				h = icons[i].getHeight();
			}
			visibleIcons[index] = icons[i];
			itemHeights[index] = h;
			// Titles equal to string table entries 9 to 12 get number 0, which paintItem leaves
			// unprinted, and do not advance the count.
			if (!visibleTitles[index].equals(MapMIDlet.stringTable.get(10))
				 && !visibleTitles[index].equals(MapMIDlet.stringTable.get(9))
				 && !visibleTitles[index].equals(MapMIDlet.stringTable.get(12))
				 && !visibleTitles[index].equals(MapMIDlet.stringTable.get(11))) {
				numbers[index] = count;
				count++;
			} else {
				numbers[index] = 0;
			}
			index++;
			// Only the selected group, and only while its flag is false, has its sub items
			// inserted right after it.
			if (!collapsed && i == groupIndex && expandedFlags[i] == false) {
				expandedIndex = i;
				String[] sub = subItems[i];
				int subLength = sub.length;
				expandedEnd = index + subLength - 1;
				for (int j = 0; j < subLength; j++) {
					visibleTitles[index] = sub[j];
					visibleColors[index] = normalColors[i];
					visibleSelectedColors[index] = selectedColors[i];
					itemHeights[index] = lineHeight;
					visibleIcons[index] = null;
					numbers[index] = count++;
					indexMap[index] = i;
					index ++;
				}
			} else if (expandedFlags[i]) {
				// Hidden sub items still use up numbers, so numbering matches the open layout:
				// with startIndex 1 and item A holding 3 sub items, A is 1 and the next item is 5
				// whether A is open or not.
				count += subItems[i].length;
			}
		}
	}

	/* convert a visible index behind the expanded sub items back to an original index */
	protected final int toVisibleIndex (int index) {
		// Example: a parent at visible 2 with 3 sub items at 3 to 5 gives expandedEnd 5, so
		// visible 6 maps to 6 - (5 - 2) = 3. Indexes up to expandedEnd, sub items included, come
		// back unchanged.
		if (index > expandedEnd) {
			return index - (expandedEnd - expandedIndex);
		} else {
			return index;
		}
	}

	/* does the selected group have collapsed sub items? */
	protected final boolean isSelectedExpanded () {
		if (expandable && expandedFlags[groupIndex] == true) {
			return true;
		} else {
			return false;
		}
	}

	/* expand the selected group and collapse all others */
	protected final void collapseSelected () {
		// Hides every group's sub items, then shows only the selected group's, numbered from
		// mapView.currentPos instead of 1. All groups before it are collapsed, so its visible
		// index equals groupIndex and the selection lands on the parent row.
		markExpanded();
		expandedFlags[groupIndex] = false;
		rebuildVisibleWith(false, (short)MapMIDlet.instance.mapView.currentPos);
		selected = groupIndex;
		topIndex = selected;
		updateTopIndex();
		((Canvas)canvas).repaint();
	}

	/* scroll down if the selected item is below the paint area */
	protected final boolean updateTopIndex () {
		// Scrolls a page at a time, making the selected row the top one; returns whether topIndex
		// changed.
		boolean dirty = false;
		if (selected > lastVisible) {
			topIndex = selected;
			dirty = true;
		}
		return dirty;
	}

	/* forward key presses to the list menu */
	protected final void handleKey(int keyCode, int gameAction) {
		if (visibleTitles == null) return;
		// 53 is Canvas.KEY_NUM5; FIRE reported for that key is ignored.
		if (gameAction == Canvas.FIRE && keyCode != 53) {
			if (isSelectedExpanded()) {
				collapseSelected();
			} else {
				canvas.onKey(Canvas.FIRE);
			}
		} else
		if (gameAction == Canvas.DOWN) {
			// groupIndex follows the row's original index, so sub item rows keep their parent
			// group.
			if (selected < visibleTitles.length-1) {
				selected++;
				groupIndex = indexMap[selected];
				updateTopIndex();
				((Canvas)canvas).repaint();
			}
		} else
		if (gameAction == Canvas.UP) {
			// On the first row UP only resets topIndex, so the header, drawn only at topIndex 0,
			// returns on the next paint.
			if (selected == 0) {
				topIndex = 0;
			} else
			if (selected > 0) {
				selected--;
				groupIndex = indexMap[selected];
				if (selected < topIndex) {
					topIndex = selected;
				}
				((Canvas)canvas).repaint();
			}
		}
	}

	/* draw the list menu */
	protected final void paint(Graphics g, int x, int y, int width, int height, Font f) {
		paintItems(g, x, y, width, height, true, f);
	}

	/* draw the list menu, possibly erasing the background */
	protected final void paintItems(Graphics g, int x, int y, int width, int height, boolean erase, Font f) {
		if (visibleTitles == null) return;
		textWidth = width-5-5;
		int orgWidth = width;
		if (erase) {
			g.setColor(backgroundColor);
			g.fillRect(x, y, width, height);
		}
		g.setFont(f);

		int ty = y + 0;
		int tx, tw;
		if (compact) {
			tx = x + 5;
			tw = width - 10;
		} else {
			tx = x + 5;
			tw = width - 10;
		}
		int h;
		int i;
		lastVisible = 0;
		// Counts rows that fall below the area; the loop stops after the second such row, which is
		// measured but not drawn.
		int count = 2;
		int top = visibleTitles.length;

		// Rows may overrun the area bottom by 2 pixels and still count as visible.
		int visibleHeight = y + height + 2;
		if (header != null && topIndex == 0) {
			g.setColor(0x004a80);
			int fill = 0;
			// Measured first, at most 10 lines, so a white band of its height can be filled across
			// the full screen width before the text is drawn.
			fill = wrapText(g, header, ty, 5, orgWidth, 2, 10, false) + 2;
			g.setColor(0xFFFFFF);
			g.fillRect(0, ty-1, BaseScreen.screenWidth, fill);
			g.setColor(0x004a80);
			h = wrapText(g, header, ty, 5, orgWidth, 2, 10, true);
			ty += h+2;
		}
		for (i = topIndex; count > 0 && i < top; i++) {
			// Cached height from the last paint or from rebuildVisible, which knows only line and
			// icon heights; the measuring pass below corrects it.
			h = itemHeights[i];
			/* measure the item height */
			int h2 = paintItem(g, tx, ty, i, tw, false);
			if (h2 != h) {
				h = h2;
				itemHeights[i] = h;
				if (i == selected) {
					h2 = paintItem(g, tx, ty, i, tw, false);
				}
			}
			if (ty+h <= visibleHeight) {
				lastVisible = i;
				if (selected == i) {
					fillRowBox(g, x, ty, orgWidth, h+2);
				}
				// Drawn 1 pixel down to sit inside the highlight box, which is 2 pixels taller
				// than the row.
				h = paintItem(g, tx, ty+1, i, tw, true);
			} else {
				count--;
			}
			ty += h+2;
		}
		int arrowX;
		if (compact) {
			arrowX = x + 3 + 3;
		} else {
			arrowX = x + orgWidth-3-3;
		}
		g.setColor(0x000000);
		if (scrollMode == 0) {
			BaseScreen.dirtyLeft = false;
			BaseScreen.dirtyRight = false;
		}
		// Arrows: both when rows remain above and below, only the down arrow at the top, only the
		// up arrow at the end; in other modes dirtyLeft marks rows above and dirtyRight rows
		// below.
		if (lastVisible < top-1) { /* below more items */
			if (topIndex > 0) { /* above more items */
				if (scrollMode == 1) {
					drawTriangle(g, arrowX, y + height - 2 - 7 - 1, 7, 4, false);
					drawTriangle(g, arrowX, y + height - 2, 7, 4, true);
				} else {
					BaseScreen.dirtyLeft = true;
					BaseScreen.dirtyRight = true;
				}
			} else {
				if (scrollMode == 1) {
					drawTriangle(g, arrowX, y + height - 2, 7, 4, true);
				} else {
					BaseScreen.dirtyRight = true;
				}
			}
		} else { /* below no more items */
			if (topIndex > 0) { /* above more items */
				if (scrollMode == 1) {
					drawTriangle(g, arrowX, y + height - 4 - 1, 7, 4, false);
				} else {
					BaseScreen.dirtyLeft = true;
				}
			}
		}
	}

	/* draw a filled triangle or arrow */
	public final static void drawTriangle(Graphics g, int tx, int ty, int width, int height, boolean flip) {
		// Draws rows centered on tx, widening 2 pixels per row and stepping down (flip false) or
		// up (flip true) from the apex at ty. Width 7, height 4 gives rows 1, 3, 5 and 7 pixels
		// wide, so flip true is a down arrow with its point at ty; an even width is cut by 1 to
		// keep rows centered.
		int hw = width;
		int w;
		int dir;
		if (hw%2==0) hw--;
		dir = 1;
		if (flip) dir = -1;
		w = 0;
		for (int h=0; w <= hw && h <= height; h++) {
			g.drawLine(tx, ty, tx+w, ty);
			tx--;
			w += 2;
			ty += dir;
		}
	}

	/**
	 * Fills with textColor; top and bottom lines are drawn only when borderColor differs, which
	 * the constructor's colors do not.
	 */
	private void fillRowBox(Graphics g, int x, int y, int width, int height) {
		g.setColor(textColor);
		g.fillRect(x, y, width, height);
		if (borderColor != textColor) {
			g.setColor(borderColor);
			g.drawLine(x, y, x+width, y);
			g.drawLine(x, y+height, x+width, y+height);
		}
	}

	/**
	 * Draws, or with visible false only measures, one row and returns its height. First-level rows
	 * are those where indexMap equals toVisibleIndex, which fails only for shown sub items; they
	 * get a minus when open and a plus when sub items are hidden. Text rows wrap at textWidth, not
	 * width, to at most 7 lines.
	 */
	private int paintItem (Graphics g, int x, int y, int index, int width, boolean visible) {
		// Helpers draw at the origin; the translation is undone before returning.
		g.translate(x, y);
		if (selected == index) { /* highlight */
			g.setColor(visibleSelectedColors[index]);
		} else {
			g.setColor(visibleColors[index]);
		}
		Image icon = visibleIcons[index];
		String title = "";
		/* expand markers on first level items */
		if (expandable && indexMap[index] == toVisibleIndex(index)) {
			/* first level */
			if (expandedIndex == index) {
				title += "- ";
			} else
			if (expandedFlags[indexMap[index]] == true) {
				title += "+ ";
			} else {
				title += "";
			}
		}
		if (showNumbers && numbers[index] != 0) {
			title += numbers[index]+". ";
		}
		title += visibleTitles[index];
		int w;
		if (icon != null) {
			w = paintIconItem(g, icon, title, width, visible);
		} else
		if (index == selected) {
			w = drawPlainText(g, title, textWidth, 2, visible);
		} else {
			w = drawIndentedText(g, title, textWidth, 2, 7, visible);
		}
		g.translate(-x, -y);
		return w;
	}

	private int drawPlainText(Graphics g, String str, int width, int yspace, boolean visible) {
		return drawIndentedText(g, str, width, yspace, 7, visible);
	}

	private int drawIndentedText(Graphics g, String str, int width, int yspace, int lines, boolean visible) {
		return drawIndentedTextLines(g, str, 0, width, yspace, lines, visible);
	}

	private int drawIndentedTextLines(Graphics g, String str, int indent, int width, int yspace, int maxLines, boolean visible) {
		return wrapText(g, str, indent, 0, width, yspace, maxLines, visible);
	}
    
	/**
	 * As used here, indent is the top y of the first line and yStart the margin on each side, so
	 * text wraps at width - 2*yStart. Breaks at the last space once the line reaches that width,
	 * at every tab, CR, LF or CRLF, and inside a word when the line has no space. Returns the
	 * height used; lines past maxLines are neither drawn nor counted.
	 */
	private int wrapText(Graphics g, String str, int indent, int yStart, int width, int yspace, int maxLines, boolean visible) {
		int lineWidth = width - 2*yStart;
		int spaceWidth = g.getFont().charWidth(' ');
		int len = str.length();
		int text = 0; /* width of the current line */
		int startOfLine = 0;
		int lastSpace = 0;
		int lastSpaceText = 0;
		int line2 = 0; /* lines drawn */
		boolean whiteSpace = false; /* line break forced by a control character */
		boolean crlf = false;
		int ypos = indent;
		String line = null;
		char b;
		for (int l = 0; l < len; l++) {
			b = str.charAt(l);
			if (b != ' ' && b != '\n' && b != '\r' && b != '\t') {
				text += g.getFont().charWidth(b);
			} else {
				lastSpace = l;
				lastSpaceText = text;
				if (b == ' ') {
					whiteSpace = false;
					text += spaceWidth;
				} else {
					whiteSpace = true;
					if (b == '\r' && l+1 < len && str.charAt(l+1) == '\n') {
						l++;
						crlf = true;
					}
				}
			}
			if ((whiteSpace || text >= lineWidth) && line2 < maxLines) {
				line2++;
				boolean split = false;
				// The current character moves to the next line, so its width is left out of this
				// one.
				if (!whiteSpace && lastSpace == startOfLine) {
					/* no space on this line, break inside the word */
					lastSpace = l;
					lastSpaceText = text - g.getFont().charWidth(b);
					split = true;
				}
				line = str.substring(startOfLine, lastSpace);
				if (visible) {
					if (compact) {
						BaseScreen.drawTextLeft(g, line, width-yStart, ypos+2, Graphics.TOP|Graphics.RIGHT);
					} else {
						BaseScreen.drawTextLeft(g, line, yStart, ypos+2, Graphics.TOP|Graphics.LEFT);
					}
				}
				// Each wrapped line adds lineHeight + yspace + 2 and the final one lineHeight +
				// yspace + yspace/2; with yspace 2 that is lineHeight+4 and lineHeight+3.
				ypos += BaseScreen.lineHeight + yspace + 2;
				startOfLine = lastSpace;
				if (!split) {
					/* skip the separator */
					startOfLine += (crlf) ? 2 : 1;
					crlf = false;
				}
				lastSpace = startOfLine;
				// What remains is the width carried over to the new line.
				text -= lastSpaceText;
				whiteSpace = false;
			}
		}
		if (startOfLine < len) {
			if (line2 < maxLines) {
				line = str.substring(startOfLine, len);
				if (visible) {
					if (compact) {
						BaseScreen.drawTextLeft(g, line, width-yStart, ypos+2, Graphics.TOP|Graphics.RIGHT);
					} else {
						BaseScreen.drawTextLeft(g, line, yStart, ypos+2, Graphics.TOP|Graphics.LEFT);
					}
				}
				ypos += BaseScreen.lineHeight + yspace + yspace/2;
			}
		}
		return ypos-indent;
	}

	/**
	 * Centers the icon in a lineHeight row, or, when the icon is taller, shifts the text down:
	 * lineHeight 16 and a 24-pixel icon start the text 4 pixels down. Text gets up to 10 lines in
	 * the width left after the icon and 3 pixels; the row height is the larger of icon and text.
	 */
	private int paintIconItem (Graphics g, Image icon, String str, int width, boolean visible) {
		int h = lineHeight;
		int ix = 0;
		int iy = 0;
		int ih = icon.getHeight();
		int textY = 0;
		int anchor;
		if (compact) {
			ix = width;
			anchor = Graphics.RIGHT;
		} else {
			anchor = Graphics.LEFT;
		}
		if (ih > h) {
			h = ih;
			textY = (h-lineHeight)/2;
		} else {
			iy = (h-ih)/2;
		}
		if (visible) g.drawImage(icon, ix, iy, Graphics.TOP|anchor);
		int txtH = textY + drawIndentedText(g, str, width - icon.getWidth() - 3, 2, 10, visible);
		if (txtH > h) h = txtH;
		return h;
	}

	/**
	 * Adds at the next slot from allocateItems and returns it as the item's original index; the
	 * flag starts false, so no plus shows until addSubItem.
	 */
	protected final int addIconItem(Image icon, String str) {
		titles[itemCount] = str;
		icons[itemCount] = icon;
		expandedFlags[itemCount++] = false;
		return itemCount - 1;
	}

	protected final int addItem(String str) {
		titles[itemCount] = str;
		icons[itemCount] = null;
		expandedFlags[itemCount++] = false;
		return itemCount - 1;
	}

	/**
	 * Fills the array startSubItems allocated for the item just added, at most its count, and
	 * hides that item's sub items.
	 */
	protected final void addSubItem(String str) {
		String[] subItems = this.subItems[this.itemCount - 1];
		expandedFlags[itemCount - 1] = true;
		subItems[this.subCount++] = str;
	}

	protected final int getSelected () {
		return selected;
	}

	protected final int getTopIndex () {
		return topIndex;
	}

	/**
	 * groupIndex is left as it was.
	 */
	public final void setSelection (int sel, int top) {
		this.selected = sel;
		this.topIndex = top;
	}

	/**
	 * Counts each earlier group as 1 row plus its sub items, hidden or not, then adds the offset
	 * when a sub item is selected. Example: group 0 alone, group 1 with 2 hidden, group 2 open
	 * with its second sub item at visible 4: 1 + 3 + (4 - 2) = 6. Returns -1 for an empty list.
	 */
	protected final int getVisualRows() {
		if (visibleTitles.length == 0) return -1;
		int rows = 0;
		for (int sub = 0; sub < groupIndex; sub++) {
			if (subItems[sub] == null) {
				rows++;
			} else {
				rows += subItems[sub].length + 1;
			}
		}
		if (selected > 0 && indexMap[selected] == indexMap[selected-1]) {
			rows += selected - groupIndex;
		}
		return rows;
	}

	protected final String getItemTitle(int i) {
		return titles[i];
	}

	protected final int size() {
		if (visibleTitles == null) return 0;
		return visibleTitles.length;
	}

	public final void setNumbered(boolean b) {
		showNumbers  = b;
	}

	public final void setCompact(boolean b) {
		compact = b;
	}

	public final void setHeader(String h) {
		header = h;
	}

	/**
	 * Assumes every row is lineHeight + 3 pixels, ignoring itemHeights: with BaseScreen.lineHeight
	 * 14, row 3 starts at 51.
	 */
	public final int getItemY(int i) {
		return (BaseScreen.lineHeight + 2 + 1) * i + 0;
	}

}
