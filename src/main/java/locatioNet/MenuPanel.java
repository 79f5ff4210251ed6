/*
 * Keeps a tree of menu levels, draws it and moves through it by key. items[pathId] is one level,
 * and each entry holds a text index, a flags word, a target id and an optional background index.
 * The arrays pathIds, cursors and scrollOffsets are indexed by depth; they record which level is
 * open at each depth, the selected item there and the first visible row. handleKey moves those
 * cursors, opens or closes levels, or passes a target id to gameCanvas.handleCommand. paint picks
 * a list, row or grid painter by menuType and then refreshes the BaseScreen scroll indicators.
 * layoutItems works out each level's size and position, so it must run again whenever item text
 * changes.
 */
package locatioNet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuPanel {

	// ─── Item data ──────────────────────────────────────────────────────────
	private String[] names;       // display labels
	private String[] altNames;    // titles of the sub-levels, by path id
	int[][][] items;               // [pathId][itemIndex] = {textIndex, flags, targetId[, backgroundIndex]}
	private BaseScreen gameCanvas;
	/**
	 * Animation offset in pixels, changed by stepX on each animate call and added to the selected
	 * grid cell's tile in drawCell.
	 */
	private int offsetX;
	private int stepX;
	private int offsetY;
	private int stepY;

	// ─── config params ──────────────────────────────────────────────────
	private final int rangeX;
	private final int rangeY;
	/**
	 * Only menuType 0 reads this: 1 centres each level and 32 docks it at the bottom edge; any
	 * other value leaves it at 0,0.
	 */
	private int layoutType;

	/**
	 * The geometry arrays are indexed by path id and filled by layoutItems and measureItems;
	 * textWidths adds an item index as its second index.
	 */
	private int[] posX;
	private int[] posY;
	private int[] widths;
	private int[] heights;
	private Font font;
	private int[][] textWidths;

	/**
	 * Indexed by depth, not by path id; both constructors allocate four slots.
	 */
	private int[] cursors = null;
	private int[] pathIds = null;
	private int[] scrollOffsets = null;
	/**
	 * Most rows shown at once for a level: 8 for list menus and 6 for grid menus.
	 */
	private int pageSize;
	/**
	 * A value of -1 means the panel is hidden, and paint, handleKey and updateFlags then do
	 * nothing.
	 */
	private int depth = 0;
	private int gridRows;
	private int gridCols;
	private Image tileImage;
	private Image frameImage;
	private Image highlightImage;
	/**
	 * 0 is a cascading list that shows all open levels, 1 is a single bottom-docked list, and 2, 3
	 * and 4 draw a grid at depth 0 and rows below it.
	 */
	private int menuType;

	/**
	 * Cell n uses the horizontal strip of tileImage from COLUMN_OFFSETS[n] to COLUMN_OFFSETS[n+1].
	 * Seven bounds give six strips, so a grid can have at most six cells; for example, cell 3 is
	 * 243 - 172 = 71 pixels wide.
	 */
	private static final int[] COLUMN_OFFSETS = new int[]{0, 57, 116, 172, 243, 298, 341};

	public MenuPanel(String[] names, int[][][] items, int initialDepth, BaseScreen gameCanvas, int type, int layoutType) {
		// The panel stays hidden until enterLevel or restoreState sets a depth.
		this.depth = -1;
		this.names = names;
		this.items = items;
		this.gameCanvas = gameCanvas;
		this.menuType = type;
		this.layoutType = layoutType;
		this.altNames = null;
		this.cursors = new int[4];
		for (int i = 0; i < this.cursors.length; i++) {
			this.cursors[i] = 0;
		}

		this.pathIds = new int[4];
		for (int i = 0; i < this.pathIds.length; i++) {
			this.pathIds[i] = 0;
		}

		this.scrollOffsets = new int[4];
		for (int i = 0; i < this.scrollOffsets.length; i++) {
			this.scrollOffsets[i] = 0;
		}

		this.pageSize = 8;

		this.gridRows = 0;
		this.gridCols = 0;
		// Needs menuType, items and the cursors array set first. For type 1 it also resets
		// cursors[pathIdx] for the paths that have a cursor entry.
		this.layoutItems();
		// stepX and stepY keep their default 0 here, so animate never moves the offsets for list
		// menus.
		this.rangeX = 0;
		this.rangeY = 0;
	}

	public MenuPanel(String[] names, String[] altNames, int[][][] items, int initialDepth, BaseScreen gameCanvas, int type, int rows, int cols, Image tileImage, Image ui_image_crt_menu_hlt, Image ui_image_crt_menu, String text) {
		this.depth = -1;
		this.names = names;
		this.items = items;
		this.altNames = altNames;
		this.gameCanvas = gameCanvas;
		this.menuType = type;
		this.tileImage = tileImage;
		this.frameImage = ui_image_crt_menu;
		this.highlightImage = ui_image_crt_menu_hlt;
		this.gridRows = rows;
		this.gridCols = cols;
		// This matches the six rows that paintRow draws, so the scroll logic and the painter
		// agree.
		this.pageSize = 6;

		this.cursors = new int[4];
		for (int i = 0; i < this.cursors.length; i++) {
			this.cursors[i] = 0;
		}
		this.pathIds = new int[4];
		for (int i = 0; i < this.pathIds.length; i++) {
			this.pathIds[i] = 0;
		}
		this.scrollOffsets = new int[4];
		for (int i = 0; i < this.scrollOffsets.length; i++) {
			this.scrollOffsets[i] = 0;
		}
		this.layoutItems();
		this.offsetX = 0;
		this.offsetY = 0;
		// With ranges 2 and 1, animate swings offsetX between -3 and 3 and offsetY between -2 and
		// 2.
		this.stepX = 1;
		this.stepY = 1;
		this.rangeX = 2;
		this.rangeY = 1;
	}

	// ─── Main paint dispatcher ──────────────────────────────────────────────
	public final void paint(Graphics g) {
		if (this.depth < 0) {
			return;
		}
		switch (this.menuType) {
			case 0:
			case 1:
				this.paintList(g);
				break;
			// Types 2 and 4 draw the image grid at the top level; deeper levels are drawn as a
			// column of boxes.
			case 2:
				if (this.depth == 0) {
					this.paintGrid(g);
					break;
				}
				this.paintRow(g);
				break;
			case 3:
				if (this.depth == 0) {
					this.paintGridLabels(g);
					break;
				}
				this.paintRow(g);
				break;
			case 4:
				if (this.depth == 0) {
					this.paintGrid(g);
					break;
				}
				this.paintRow(g);
				break;
			default:
				break;
		}

		// Runs after every frame, so the scroll indicators follow the cursor moves made since the
		// last paint.
		this.updateFlags();
	}

	public final void handleKey(int ch, int key) {
		if (this.depth < 0) {
			return;
		}
		int i = this.depth;
		// Key 8 activates the selected item, whatever menuType is.
		if (key == 8) {
			// Items whose flags have every bit of 0x6f set are drawn grey and ignore activation.
			if ((this.items[this.pathIds[i]][this.cursors[i]][1] & 0x6f) == 111) {
				return;
			}
			// Flag bit 1 marks an item that opens a sub-level; its target id is the path id of
			// that level.
			if ((this.items[this.pathIds[i]][this.cursors[i]][1] & 1) == 1) {
				// When the screen's keyState equals this value and the target is path 2, command
				// 124 is sent instead of opening the level.
				if (this.gameCanvas.keyState == 83886080
						&& this.items[this.pathIds[i]][this.cursors[i]][2] == 2) {
					this.gameCanvas.handleCommand(124);
					return;
				}
				this.pushLevel();
				return;
			}
			// A leaf item passes its target id to the screen as a command.
			int targetId = this.items[this.pathIds[i]][this.cursors[i]][2];
			this.gameCanvas.handleCommand(targetId);
			return;
		}
		byte itemCount = (byte) this.items[this.pathIds[i]].length;
		int mode;
		// grid menus behave like a plain list below the top level
		if (((mode = this.menuType) == 3 || mode == 4) && this.depth > 0) {
			mode = 2;
		}
		// Modes 0, 1 and 2 leave the switch without returning and go on to the up/down list
		// handling below; grid modes return at once.
		switch (mode) {
			case 0:
			case 1:
				if (key == BaseScreen.KEY_SELECT) {
					// KEY_SELECT opens a level only when the item has both flag 0x10 and the
					// sub-level bit set.
					if ((this.items[this.pathIds[i]][this.cursors[i]][1] & 0x10) == 16
							&& (this.items[this.pathIds[i]][this.cursors[i]][1] & 1) == 1) {
						this.pushLevel();
					}
					break;
				}
				if (key == BaseScreen.KEY_BACK) {
					this.popLevel();
				}
				break;
			case 2:
				break;
			case 3:
			case 4:
				// 6/1 move a grid row down/up, 2/5 move one cell left/right
				if (key == 6) {
					// One row down jumps itemCount / gridRows cells and wraps: with 6 items and 2
					// rows, cursor 4 goes to (4 + 3) % 6 = 1.
					this.cursors[i] = (byte) ((this.cursors[i] + itemCount / this.gridRows) % itemCount);
					return;
				}
				if (key == 1) {
					this.cursors[i] = (byte) ((this.cursors[i] - itemCount / this.gridRows + itemCount) % itemCount);
					return;
				}
				if (key == 2) {
					this.cursors[i] = (byte) ((this.cursors[i] - 1 + itemCount) % itemCount);
					return;
				}
				if (key == 5) {
					this.cursors[i] = (byte) ((this.cursors[i] + 1) % itemCount);
				}
				return;
			default:
				return;
		}
		// 1/6 move the list cursor up/down, scrolling the visible page
		if (key == 1) {
			// A list that fits on one page simply wraps, with no scrolling.
			if (itemCount <= this.pageSize) {
				this.cursors[i] = (byte) ((this.cursors[i] - 1 + itemCount) % itemCount);
				return;
			}
			// If the cursor is below the first visible row it moves up inside the page; at the top
			// of the page the page scrolls up by one.
			if (this.cursors[i] > this.scrollOffsets[i]) {
				this.cursors[i]--;
				return;
			}
			if (this.scrollOffsets[i] > 0) {
				this.scrollOffsets[i]--;
				this.cursors[i]--;
				return;
			}
			// Wraps from the first item to the last: with 10 items and a page of 6, the offset
			// becomes 4 and the cursor 9.
			this.scrollOffsets[i] = Math.max(0, itemCount - this.pageSize);
			this.cursors[i] = itemCount - 1;
			return;
		}
		if (key == 6) {
			if (itemCount <= this.pageSize) {
				this.cursors[i] = (byte) ((this.cursors[i] + 1) % itemCount);
				return;
			}
			// Moves down inside the page, then scrolls one row while items remain, and otherwise
			// wraps back to the first item.
			if (this.cursors[i] < this.scrollOffsets[i] + this.pageSize - 1) {
				this.cursors[i]++;
				return;
			}
			if (this.scrollOffsets[i] + this.pageSize < itemCount) {
				this.cursors[i]++;
				this.scrollOffsets[i]++;
				return;
			}
			this.scrollOffsets[i] = 0;
			this.cursors[i] = 0;
			return;
		}
	}

	protected final void updateFlags() {
		// Indicators apply to list menus at any open depth and to grid menus only below the top
		// level; all other cases clear both.
		if (this.menuType != 3 && this.menuType != 4 && this.depth > -1
				|| (this.menuType == 3 || this.menuType == 4) && this.depth > 0) {
			if (this.scrollOffsets[this.depth] > 0) {
				BaseScreen.canScrollUp = true;
			} else {
				BaseScreen.canScrollUp = false;
			}

			// Down is shown only when the level holds more than a page and the cursor is not on
			// its last item.
			if (this.items[this.pathIds[this.depth]].length > this.pageSize
					&& this.cursors[this.depth] != this.items[this.pathIds[this.depth]].length - 1) {
				BaseScreen.canScrollDown = true;
				return;
			}
			BaseScreen.canScrollDown = false;
			return;
		}
		BaseScreen.canScrollUp = false;
		BaseScreen.canScrollDown = false;
	}

	public final String getLabel() {
		// Returns the label of the item selected one level above the current one, or at level 0
		// when depth is 0 or -1. It also overwrites the curCursor and curTextIndex scratch fields.
		int level = Math.max(this.depth - 1, 0);
		int pathId = this.pathIds[level];
		this.curCursor = this.cursors[level];
		this.curTextIndex = this.items[pathId][this.curCursor][0];
		return this.names[this.curTextIndex];
	}

	public final String getTitle() {
		// Without altNames there are no titles at all; at depth 0 the title is the selected item's
		// label, and deeper it is altNames indexed by the open path id.
		if (this.altNames == null) {
			return null;
		}
		String title;
		if (this.depth < 0) {
			title = null;
		} else {
			int pathId = this.pathIds[this.depth];
			this.curCursor = this.cursors[this.depth];
			this.curTextIndex = this.items[pathId][this.curCursor][0];
			if (this.depth == 0) {
				title = this.names[this.curTextIndex];
			} else if (this.depth > 0) {
				title = this.altNames[this.pathIds[this.depth]];
			} else {
				title = null;
			}
		}

		return title;
	}

	/**
	 * Has no bound check, so depth must stay below 3. The new level starts with its cursor and
	 * scroll offset at 0.
	 */
	protected final void pushLevel() {
		byte level = (byte) this.depth;
		// The selected item's target id becomes the path id shown at the new depth.
		int targetId = this.items[this.pathIds[level]][this.cursors[level]][2];
		byte nextLevel = (byte) (level + 1);
		this.depth++;
		this.pathIds[nextLevel] = targetId;
		this.cursors[nextLevel] = 0;
		this.scrollOffsets[nextLevel] = 0;
	}

	private void paintList(Graphics g) {
		g.setFont(Fonts.cellFont);
		// Type 0 repaints every open level from 0 up as cascading boxes; type 1 draws only the
		// current level.
		int startLevel = this.menuType == 0 ? 0 : this.depth;
		int rowHeight = BaseScreen.lineHeight + 9;
		// curCursor and curY carry the previous level's selection and top edge into the next pass,
		// where they place the sub-level.
		this.curCursor = 0;
		for (int levelIdx = startLevel; levelIdx < this.depth + 1; levelIdx++) {
			// sub-levels open next to the selected row of the level above
			int anchorY;
			if (levelIdx > 0) {
				// Centre of the parent's selected row: with curY 40, cursor 5, scroll offset 3 and
				// lineHeight 16 (row height 25), anchorY = 40 + 2*25 + 12 = 102.
				anchorY = this.curY + (this.curCursor - this.scrollOffsets[levelIdx - 1]) * rowHeight + rowHeight / 2;
			} else {
				anchorY = this.curY;
			}

			this.curItem = this.pathIds[levelIdx];
			this.curCursor = this.cursors[levelIdx];
			this.curX = this.posX[this.curItem];
			this.curY = this.posY[this.curItem];
			this.curItems = this.items[this.curItem];
			this.curWidth = this.widths[this.curItem];
			// Each cascaded level shifts 20 pixels per depth toward the screen's far side and is
			// clamped to stay on screen.
			if (this.menuType == 0 && levelIdx > 0) {
				if (BaseScreen.mirrored) {
					this.curX -= levelIdx * 20;
					this.curX = Math.max(this.curX, 0);
				} else {
					this.curX += levelIdx * 20;
					this.curX = Math.min(this.curX, BaseScreen.width - this.curWidth - 0);
				}

				// The box goes below the anchor if it fits above the soft keys, else above the
				// anchor if it fits below topOffset, else it is pinned just above the soft keys.
				if (BaseScreen.height - BaseScreen.softKeyHeight - anchorY > this.heights[this.curItem]) {
					this.curY = anchorY;
				} else if (anchorY - BaseScreen.topOffset > this.heights[this.curItem]) {
					this.curY = anchorY - this.heights[this.curItem];
				} else {
					this.curY = BaseScreen.height - BaseScreen.softKeyHeight - this.heights[this.curItem]
							- (BaseScreen.lineHeight + 9) / 2;
				}
			}

			// A one-pixel border colour is filled first, then the body is filled one pixel inside
			// it.
			g.setColor(9738594);
			g.fillRect(this.curX, this.curY, this.widths[this.curItem], this.heights[this.curItem]);
			g.setColor(14739349);
			g.fillRect(this.curX + 1, this.curY + 1, this.widths[this.curItem] - 2, this.heights[this.curItem] - 2);
			int end = Math.min(this.scrollOffsets[levelIdx] + this.pageSize, this.curItems.length);
			int itemIdx = this.scrollOffsets[levelIdx];
			int row = 0;

			while (itemIdx < end) {
				this.curTextIndex = this.curItems[itemIdx][0];
				String itemText = this.names[this.curTextIndex];

				if (itemIdx == this.curCursor) {
					int extraHeight;
					if (itemIdx < end) {
						extraHeight = 9;
					} else {
						extraHeight = 4;
					}

					g.setColor(16317885);
					g.fillRect(this.curX + 1, this.curY + row * (BaseScreen.lineHeight + 9) + 1,
							this.widths[this.curItem] - 2, BaseScreen.lineHeight + extraHeight);
					g.setColor(9738594);
					g.drawRect(this.curX + 1 - 1, this.curY + row * (BaseScreen.lineHeight + 9) + 1 - 1,
							this.widths[this.curItem] - 2 + 1, BaseScreen.lineHeight + extraHeight);
				}

				if ((this.curItems[itemIdx][1] & 0x6f) == 111) {
					g.setColor(7829367);
				} else {
					g.setColor(-16777216);
				}

				// Enabled items that open a sub-level get an arrow at the right edge, or at the
				// left edge in a mirrored layout.
				if ((this.curItems[itemIdx][1] & 1) == 1 && (this.curItems[itemIdx][1] & 0x6f) != 111) {
					if (BaseScreen.mirrored) {
						BaseScreen.drawArrow(g, this.curX + 3,
								this.curY + row * (BaseScreen.lineHeight + 9) + 4 + 1 + BaseScreen.lineHeight / 2, 11,
								6, true);
					} else {
						BaseScreen.drawArrow(g, Math.min(this.curX + this.widths[this.curItem], BaseScreen.width - 1) - 3,
								this.curY + row * (BaseScreen.lineHeight + 9) + 4 + 1 + BaseScreen.lineHeight / 2, 11, 6,
								false);
					}
				}

				if (itemIdx == this.curCursor) {
					if ((this.curItems[itemIdx][1] & 0x6f) == 111) {
						g.setColor(7829367);
					} else {
						g.setColor(-16777216);
					}
				} else if ((this.curItems[itemIdx][1] & 0x6f) == 111) {
					g.setColor(7829367);
				} else {
					g.setColor(-16777216);
				}

				// Mirrored text is right-aligned using the width stored by measureItems for that
				// item.
				if (BaseScreen.mirrored) {
					BaseScreen.drawString(g, itemText, this.curX + this.widths[this.curItem] - 3 - 1 - this.textWidths[this.curItem][itemIdx], this.curY + row * (BaseScreen.lineHeight + 9) + 4 + 1, 0);
				} else {
					BaseScreen.drawString(g, itemText, this.curX + 3 + 1, this.curY + row * (BaseScreen.lineHeight + 9) + 4 + 1, 0);
				}

				itemIdx++;
				row++;
			}
		}

	}

	private void paintRow(Graphics g) {
		this.curItem = this.pathIds[this.depth];
		this.curCursor = this.cursors[this.depth];
		int end;
		// visible is the number of rows drawn: at most six, from the level's scroll offset.
		int visible = (end = Math.min(this.scrollOffsets[this.depth] + 6, this.items[this.curItem].length))
				- this.scrollOffsets[this.depth];
		int available = BaseScreen.height - BaseScreen.topOffset - Layout.itemHeight;
		// a single row has no gap to spread the free space over
		int gap = visible > 1
				? Math.min(9, (available - visible * Layout.itemHeight) / (visible - 1) - 2)
				: 9;
		int top = Math.min(13, (available - visible * Layout.itemHeight - (visible - 1) * gap) / 2 + 1);
		int itemIdx = this.scrollOffsets[this.depth];
		int row = 0;

		while (itemIdx < end) {
			int textIdx = this.items[this.curItem][itemIdx][0];
			String label = this.names[textIdx];
			int imageIdx;
			// The optional fourth entry picks a background from backgroundNames; each image loads
			// once and stays cached in cellImages until popLevel clears them.
			if ((imageIdx = this.items[this.curItem][itemIdx].length > 3 ? this.items[this.curItem][itemIdx][3] : -1) != -1
					&& this.cellImages[imageIdx] == null) {
				this.cellImages[imageIdx] = MapMIDlet.loader.loadImage(this.backgroundNames[imageIdx]);
			}

			int textColor = (this.items[this.curItem][itemIdx][1] & 0x6f) == 111 ? 7829367 : -16777216;

			// The selected row and the other rows are drawn with different colour sets, but both
			// use textColor, which is grey when the item is disabled.
			if (itemIdx == this.curCursor) {
				BaseScreen.drawItemBox(g, label, 4, BaseScreen.topOffset + top + row * (Layout.itemHeight + gap),
						BaseScreen.width - 8, Layout.itemHeight, 2, textColor, 16708075, 14266526, 16767177, Fonts.menuFont,
						imageIdx != -1 ? this.cellImages[imageIdx] : null);
			} else {
				BaseScreen.drawItemBox(g, label, 4, BaseScreen.topOffset + top + row * (Layout.itemHeight + gap),
						BaseScreen.width - 8, Layout.itemHeight, 2, textColor, 13107180, 8767666, 4295795, Fonts.menuFont,
						imageIdx != -1 ? this.cellImages[imageIdx] : null);
			}
			itemIdx++;
			row++;
		}
	}

	private void paintGrid(Graphics g) {
		this.curItem = this.pathIds[this.depth];
		this.curCursor = this.cursors[this.depth];

		// Cells are 86 pixels apart across and 55 down from Layout.gridTop; the selected cell is
		// drawn in mode 1 and the others in mode 2.
		for (int row = 0; row < this.gridRows; ++row) {
			for (int col = 0; col < this.gridCols; ++col) {
				int cellIndex;
				if ((cellIndex = col + row * this.gridCols) == this.curCursor) {
					// The cell index is passed as drawCell's col, so it picks the tileImage strip.
					this.drawCell(g, 1, cellIndex, col * 86 + 2, row * 55 + Layout.gridTop);
				} else {
					this.drawCell(g, 2, cellIndex, col * 86 + 2, row * 55 + Layout.gridTop);
				}
			}
		}
	}

	private void drawCell(Graphics g, int mode, int col, int x, int y) {
		// centre the tile's strip inside the 84 pixel wide cell
		int adjustedX = x + 42 - (COLUMN_OFFSETS[col + 1] - COLUMN_OFFSETS[col]) / 2;

		// Mode 2 (unselected) draws highlightImage and mode 1 (selected) draws frameImage, in both
		// cases 27 pixels below the cell top.
		if (mode == 2) {
			g.drawImage(this.highlightImage, x, y + 27, 0);
		} else {
			g.drawImage(this.frameImage, x, y + 27, 0);
		}

		// Clipped to the strip and 48 rows high, so unselected cells show the top 48 rows of the
		// tile and the selected cell shows the next 48, moved by the animation offset.
		if (mode == 2) {
			g.setClip(adjustedX, y, COLUMN_OFFSETS[col + 1] - COLUMN_OFFSETS[col], 48);
			g.drawImage(this.tileImage, adjustedX - COLUMN_OFFSETS[col], y, 0);
		} else {
			g.setClip(adjustedX + this.offsetX, y + this.offsetY, COLUMN_OFFSETS[col + 1] - COLUMN_OFFSETS[col], 48);
			g.drawImage(this.tileImage, adjustedX - COLUMN_OFFSETS[col] + this.offsetX, y - 48 + this.offsetY, 0);
		}

		// Resets the clip to the full screen so later drawing is not cut to this cell.
		g.setClip(0, 0, BaseScreen.width, BaseScreen.height);
	}

	private void paintGridLabels(Graphics g) {
		this.curItem = this.pathIds[this.depth];
		this.curCursor = this.cursors[this.depth];
		// This grid uses 56-pixel rows, one more than paintGrid's 55.
		g.setFont(Fonts.gridFont);

		for (int row = 0; row < this.gridRows; ++row) {
			for (int col = 0; col < this.gridCols; ++col) {
				int cellIndex = col + row * this.gridCols;
				int textIdx = this.items[this.curItem][cellIndex][0];
				String cellLabel = this.names[textIdx];

				if (cellIndex == this.curCursor) {
					g.setColor(29116);
					g.fillRect(col * 86 + 2 - 1, row * 56 + Layout.gridTop - 1, 86, 56);
				}

				g.setColor(15071487);
				g.drawRect(col * 86 + 2, row * 56 + Layout.gridTop, 84, 54);

				if (cellIndex == this.curCursor) {
					g.setColor(16767177);
				} else {
					g.setColor(19072);
				}

				g.fillRect(col * 86 + 2 + 2, row * 56 + Layout.gridTop + 2, 80, 50);

				if (cellIndex == this.curCursor) {
					g.setColor(-16777216);
				} else {
					g.setColor(16777215);
				}

				// The x value is the cell's centre, 42 pixels into the 84-pixel cell.
				BaseScreen.drawString(g, cellLabel, col * 86 + 2 + 42, row * 56 + Layout.gridTop + 18, 17);
			}
		}

	}

	private void layoutItems() {
		// The font must be chosen before measureItems, which measures every label with it.
		switch (this.menuType) {
			case 0:
			case 1:
				this.font = Fonts.cellFont;
				break;
			case 2:
				this.font = Fonts.menuFont;
				break;
			case 3:
			case 4:
				this.font = Fonts.gridFont;
				break;
			default:
				break;
		}

		// Each textWidths row is sized to the longest level, so any item index fits.
		int maxItemCount = 0;
		for (int i1 = 0; i1 < this.items.length; i1++) {
			maxItemCount = Math.max(maxItemCount, this.items[i1].length);
		}

		this.textWidths = new int[this.items.length][maxItemCount];
		this.widths = new int[this.items.length];
		this.heights = new int[this.items.length];

		this.posX = new int[this.items.length];
		this.posY = new int[this.items.length];
		for (int pathIdx = 0; pathIdx < this.items.length; pathIdx++) {
			// Positions depend on the widths and heights that measureItems has just computed.
			this.measureItems(pathIdx);
			switch (this.menuType) {
				case 0:
					if (this.layoutType == 1) {
						this.posX[pathIdx] = (BaseScreen.width - this.widths[pathIdx]) / 2;
						// Centred across the screen and placed one third of the way down.
						this.posY[pathIdx] = (BaseScreen.height - this.heights[pathIdx]) / 3 + 1;
						break;
					}
					if (this.layoutType == 32) {
						if (BaseScreen.mirrored) {
							this.posX[pathIdx] = BaseScreen.width - this.widths[pathIdx] - 0;
						} else {
							this.posX[pathIdx] = 0;
						}

						this.posY[pathIdx] = BaseScreen.height - this.heights[pathIdx] - BaseScreen.softKeyHeight + 1;
					}
					break;
				case 1:
					this.posX[pathIdx] = 0;
					this.posY[pathIdx] = BaseScreen.height - this.heights[pathIdx] - BaseScreen.softKeyHeight + 1;
					// Type 1 lists span the full screen width, replacing the measured width.
					this.widths[pathIdx] = BaseScreen.width - 2 * this.posX[pathIdx];
					if (pathIdx < this.cursors.length) {
						this.cursors[pathIdx] = 0;
					}
					break;
				case 2:
					this.posX[pathIdx] = 0;
					this.posY[pathIdx] = 0;
					break;
				case 3:
				case 4:
					this.posX[pathIdx] = 0;
					this.posY[pathIdx] = 0;
					break;
				default:
					break;
			}
		}

	}

	private void measureItems(int pathIdx) {
		int itemCount = Math.min(this.items[pathIdx].length, this.pageSize);
		this.widths[pathIdx] = 0;
		// Counts at most one page of rows: 3 items with lineHeight 16 give 3*25 + 10 - 9 = 76.
		this.heights[pathIdx] = itemCount * (BaseScreen.lineHeight + 9) + 10 - 9;
		int arrowSpace = 0;

		for (int itemIdx = 0; itemIdx < this.items[pathIdx].length; ++itemIdx) {
			this.textWidths[pathIdx][itemIdx] = this.font.stringWidth(this.names[this.items[pathIdx][itemIdx][0]]);
			this.widths[pathIdx] = Math.max(this.widths[pathIdx], this.textWidths[pathIdx][itemIdx]);
			if ((this.items[pathIdx][itemIdx][1] & 1) == 1) {
				arrowSpace = 7;
			}
		}

		// The width is the widest label plus 8 for padding, plus 7 if any item has the sub-level
		// bit, to leave room for the arrow.
		this.widths[pathIdx] += 8 + arrowSpace;
	}

	public final void enterLevel(int depth, int pathId) {
		// An out-of-range path id is ignored; depth is not checked, so it must index the per-depth
		// arrays.
		if (pathId >= 0 && pathId < this.items.length) {
			this.scrollOffsets[depth] = 0;
			this.cursors[depth] = 0;
			this.depth = depth;
			this.pathIds[this.depth] = pathId;
		}
	}

	public final void restoreState(int[] pathIds, int[] scrollOffsets, int[] cursors, int depth) {
		// Keeps the caller's arrays themselves, so later navigation changes them and the getters
		// below return the same arrays.
		this.pathIds = pathIds;
		this.depth = depth;
		this.scrollOffsets = scrollOffsets;
		this.cursors = cursors;
	}

	public final void setCursor(int level, int itemIdx) {
		this.cursors[level] = itemIdx;
	}

	public final void popLevel() {
		// At depth 0 nothing happens; otherwise the closed level's state is reset and cached
		// backgrounds are dropped so they load again.
		if (this.depth > 0) {
			this.scrollOffsets[this.depth] = 0;
			this.cursors[this.depth] = 0;
			--this.depth;
			for (int i = 0; i < this.cellImages.length; ++i) {
				this.cellImages[i] = null;
			}
		}

	}

	public final int getDepth() {
		return this.depth;
	}

	public final int getCurrentId() {
		return this.depth >= 0 ? this.pathIds[this.depth] : 0;
	}

	public final int getCursor(int level) {
		return this.cursors[level];
	}

	public final int getItemId(int level) {
		return this.pathIds[level];
	}

	public final void showSoftKeys() {
		this.gameCanvas.setSoftKey(Strings.text[90], 2);
		this.gameCanvas.setSoftKeyRight(Strings.text[88], 3);
	}


	public final void resetToRoot() {
		// Clears only the current level's cursor and scroll before jumping to depth 0, so any
		// middle levels keep their state; a hidden panel also becomes visible at depth 0.
		if (this.depth > 0) {
			this.scrollOffsets[this.depth] = 0;
			this.cursors[this.depth] = 0;
			--this.depth;
		}

		this.depth = 0;
	}

	public final void clearCursors() {
		this.depth = -1;
		// Only list menus reset every depth's cursor and scroll; grid menus keep their cursors for
		// the next time they are shown.
		if (this.menuType == 0 || this.menuType == 1) {
			for (int i = 0; i < this.scrollOffsets.length; i++) {
				this.cursors[i] = 0;
				this.scrollOffsets[i] = 0;
			}
		}
	}

	public final int[] getPathIds() {
		return this.pathIds;
	}

	public final int[] getScrollOffsets() {
		return this.scrollOffsets;
	}

	public final int[] getCursors() {
		return this.cursors;
	}

	public final void setFlag(int pathIdx, int itemIdx, int flag) {
		// Replaces the whole flags word; the next paint and key press read the new value.
		this.items[pathIdx][itemIdx][1] = flag;
	}

	public final void setItem(int pathIdx, int itemIdx, int textIdx, int targetId, int flags) {
		this.items[pathIdx][itemIdx][0] = textIdx;
		this.items[pathIdx][itemIdx][2] = targetId;
		this.items[pathIdx][itemIdx][1] = flags;
		// New text can change label widths, so every level is measured and placed again.
		this.layoutItems();
	}

	protected final void animate() {
		this.offsetX += this.stepX;
		this.offsetY += this.stepY;
		// The step flips only after the offset passes the limit, so with range 2 the sequence from
		// 0 is 1, 2, 3, 2, ... down to -3.
		if (this.offsetX > this.rangeX || this.offsetX < -this.rangeX) {
			this.stepX = -this.stepX;
		}

		if (this.offsetY > this.rangeY || this.offsetY < -this.rangeY) {
			this.stepY = -this.stepY;
		}

	}

	protected final boolean hasSelection() {
		return this.depth >= 0;
	}


	/**
	 * Indexed by an item's optional fourth entry; cellImages caches the matching loaded images.
	 */
	String[] backgroundNames = new String[]{"gpBack.png", "mapaBack.png"};
	Image[] cellImages = new Image[2];
	/**
	 * Scratch fields written by the painters and by getLabel and getTitle; paintList relies on
	 * curX, curY and curCursor surviving from one level pass to the next.
	 */
	int curItem;
	int curCursor;
	int curY;
	int curX;
	int curTextIndex;
	int[][] curItems;
	int curWidth;
}
