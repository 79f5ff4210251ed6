/*
 * Drives a menu of up to four nested levels over a shared table of rows, painting it as cascading
 * or bottom-anchored lists, a column of full-width buttons, a grid of art cells or a grid of text
 * tiles, depending on the mode and depth. Each row in items[node] holds a label id, a flag word, a
 * target that is either a child node or a command number, and optionally a background index.
 * keyPressed moves the current level's cursor, opens or closes a level, or hands a command to the
 * host. paint draws that state and then updateScrollFlags publishes scroll hints to BaseScreen.
 * The view stays inactive at level -1 until openNode or popToRoot sets a level.
 */
package locatioNet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuView {
	/**
	 * Text table indexed by column 0 of each row.
	 */
	private String[] labels;
	/**
	 * Per-node titles used by getTitle below level 0; the list constructor leaves this null, so
	 * getTitle returns null there.
	 */
	private String[] altLabels;


	/**
	 * Indexed by node, then row, then column: 0 label id, 1 flags, 2 child node or command number,
	 * 3 optional index into backgroundFiles.
	 */
	int[][][] items;
	private BaseScreen host;
	
	/**
	 * Jitter applied to the highlighted art cell; animate bounces it within the ranges.
	 */
	private int offsetX;
	private int offsetStepX;

	private int offsetY;
	private int offsetStepY;
	final private int rangeX;
	final private int rangeY;
	private int viewType;
	
	private int originXs[];
	private int originYs[];
	private int itemWidths[];
	private int itemHeights[];
	private Font font;
	
	private int textWidths[][];
	/**
	 * Per-level state, one slot per depth: the selected row, the node shown and the first visible
	 * row; four slots allow levels 0 to 3.
	 */
	private int cursors[] = null;
	private int nodes[] = null;
	private int scrolls[] = null;
	/**
	 * Rows shown at once before a list scrolls.
	 */
	private int visibleCount;
	/**
	 * Current depth; -1 means inactive, and paint and keyPressed then do nothing.
	 */
	private int level = 0;
	private int cols;
	private int rows;
	
	private Image cellArt;
	private Image highlightFrame;
	private Image normalFrame;
	
	/**
	 * 0 and 1 paint lists; 2 and 4 paint a grid of art cells and 3 a grid of tiles at level 0,
	 * with a button column below the root.
	 */
	private int mode;
	
	String backgroundFiles[] = {"gpBack.png", "mapaBack.png"};
	/**
	 * Filled lazily by paintColumns and cleared by ascend.
	 */
	Image backgroundImages[] = new Image[2];

	/**
	 * Scratch values rewritten by the paint methods, getTitle and getParentLabel; paintList reads
	 * the parent level's currentY and currentCursor to place a child popup.
	 */
	int currentNode;
	int currentCursor;
	int currentY;
	int currentX;
	int currentLabelId;
	int currentRows[][];
	int currentWidth;
	
	/**
	 * Slice boundaries in the cellArt strip: slice i spans cellEdges[i] to cellEdges[i+1], which
	 * gives six cells.
	 */
	private final static int cellEdges[] = {0, 57, 116, 172, 243, 298, 341};

	public MenuView(String[] labels, String[] menuLabels, int[][][] layout, int startNode,
	                BaseScreen canvas, int kind, 
	                int cols, int rows, Image cellArt, Image frameSmall, Image frameBig, String initialLabel) {
		level                          = -1;
		this.labels                    = labels;
		this.items                     = layout;
		this.altLabels                 = menuLabels;
		this.host                      = canvas;
		this.mode                      = kind;
		this.cellArt                   = cellArt;
		this.highlightFrame            = frameBig;
		this.normalFrame               = frameSmall;
		this.cols                      = cols;
		this.rows                      = rows;
		visibleCount                   = 7;

		// The level arrays must exist before layout(), which resets cursors in mode 1.
		cursors                        = new int[4];
		for (int i = 0; i < cursors.length; i++) {
			cursors[i]             = 0;
		}
	
		nodes                          = new int[4];
		for (int i = 0; i < nodes.length; i++) {
			nodes[i]               = 0;
		}

		scrolls                        = new int[4];
		for (int i = 0; i < scrolls.length; i++) {
			scrolls[i]             = 0;
		}

		// layout() runs after labels, items, mode and visibleCount are set, because it measures
		// rows with them.
		layout();
		
		offsetX = 0;
		offsetY = 0;
		offsetStepX = 1;
		offsetStepY = 1;
		// With step 1 and range 2, animate swings offsetX over -3 to 3 and offsetY over -2 to 2.
		rangeX = 2;
		rangeY = 1;
	}
	
	/**
	 * List variant with eight visible rows and no titles; the offset steps stay 0, so animate
	 * never moves anything.
	 */
	public MenuView(String[] labels, int[][][] layout, int startNode,
	                BaseScreen canvas, int kind, int viewType) {
		level                          = -1;
		this.labels                    = labels;
		this.items                     = layout;
		this.host                      = canvas;
		this.mode                      = kind;
		this.viewType                  = viewType;
		altLabels                      = null;
		
		cursors                        = new int[4];
		for (int i = 0; i < cursors.length; i++) {
			cursors[i] = 0;
		}
		
		nodes                          = new int[4];
		for (int i = 0; i < nodes.length; i++) {
			nodes[i] = 0;
		}
	
		scrolls                        = new int[4];
		for (int i = 0; i < scrolls.length; i++) {
			scrolls[i] = 0;
		}
		
		visibleCount = 8;
		cols = 0;
		rows = 0;
		
		// viewType is set before layout() because mode 0 positions depend on it.
		layout();
		rangeX = 0;
		rangeY = 0;
	}

	/**
	 * Below the root, modes 2 to 4 all share the button column.
	 */
	public final void paint(Graphics graphics) {
		if (level < 0) {
			return;
		}

		switch (mode) {
			case 0:
			case 1:
				paintList(graphics);
				break;

			case 3:
				if (level == 0) {
					paintTiles(graphics);
				} else {
					paintColumns(graphics);
				}
				break;

			case 4:
				if (level == 0) {
					paintGrid(graphics);
				} else {
					paintColumns(graphics);
				}
				break;

			case 2:
				if (level == 0) {
					paintGrid(graphics);
				} else {
					paintColumns(graphics);
				}
				break;

			default:
				break;
		}

		// Runs after painting so the hints match the state just drawn.
		updateScrollFlags();
	}

	public final void keyPressed(int modifiers, int fireKey) {
		if (level < 0) {
			return;
		}

		int v      = level;
		// The byte cast keeps the count correct only up to 127 rows.
		byte count = (byte) items[nodes[v]].length;

		if (fireKey == Canvas.FIRE) {
			if ((items[nodes[v]][cursors[v]][1] & 0x6f) == 0x6f) {
				/* Disabled */
				return;
			}

			// Bit 0 marks a row that opens a child node; otherwise column 2 is a command number
			// passed to the host.
			if ((items[nodes[v]][cursors[v]][1] & 1) == 1) {
				// When the host's focusFlags equal 0x5000000, a submenu row targeting node 2 runs
				// command 124 instead of opening.
				if (host.focusFlags == 0x5000000 && items[nodes[v]][cursors[v]][2] == 2) {
					host.runCommand(124);
					return;
				}

				descend();
			} else {
				int flag = items[nodes[v]][cursors[v]][2];
				host.runCommand(flag);
			}
		} else {
			// Modes 3 and 4 navigate as a grid only at level 0, because deeper levels paint as a
			// button column.
			int actualMode = mode;

			if (actualMode == 3 || actualMode == 4) {
				if (level > 0) {
					actualMode = 2;
				}
			}

			switch (actualMode) {
				case 0:
				case 1:
					// In list modes, leftOffset opens a submenu only when the row also has bit
					// 0x10, and rightOffset pops a level; both then reach the up/down handling.
					if (fireKey == BaseScreen.leftOffset) {
						if ((items[nodes[v]][cursors[v]][1] & 0x10) == 0x10
								&& (items[nodes[v]][cursors[v]][1] & 1) == 1) {
							descend();
						}
					} else if (fireKey == BaseScreen.rightOffset) {
						ascend();
					}

					// falls through to the list navigation

				case 2:
					if (fireKey == Canvas.UP) {
						// Short lists wrap directly; e.g. with 5 rows, UP from 0 gives (0 - 1 + 5)
						// % 5 = 4.
						if (count <= visibleCount) {
							cursors[v] = (byte) ((cursors[v] - 1 + count)%count);
						} else {
							// Long lists keep the cursor inside the window that starts at
							// scrolls[v] and scroll one row at its edge; at the very top UP wraps
							// to the end, e.g. with 10 rows and 7 visible the scroll becomes 3 and
							// the cursor 9.
							if (cursors[v] > scrolls[v]) {
								cursors[v]--;
							} else {
								if (scrolls[v] > 0) {
									scrolls[v]--;
									cursors[v]--;
								} else {
									scrolls[v] = Math.max(0, count - visibleCount);
									cursors[v] = count - 1;
								}
							}
						}
					} else if (fireKey == Canvas.DOWN) {
						if (count <= visibleCount) {
							cursors[v] = (byte) ((cursors[v] + 1)%count);
						} else if (cursors[v] < scrolls[v] + visibleCount - 1) {
							cursors[v]++;
						} else if (scrolls[v] + visibleCount < count) {
							cursors[v]++;
							scrolls[v]++;
						} else {
							scrolls[v] = 0;
							cursors[v] = 0;
						}
					}
					break;

				case 3:
				case 4:
					// UP and DOWN step by count/cols, which is one painted row when count equals
					// cols*rows, since cells are indexed col + row*rows; e.g. with 6 cells and
					// cols 2 the step is 3, so DOWN from 4 gives 7 % 6 = 1.
					if (fireKey == Canvas.DOWN) {
						cursors[v] = (byte) ((cursors[v] + count/cols)%count);
					} else if (fireKey == Canvas.UP) {
						cursors[v] = (byte) ((cursors[v] - count/cols + count)%count);
					} else if (fireKey == Canvas.LEFT) {
						cursors[v] = (byte) ((cursors[v] - 1 + count)%count);
					} else if (fireKey == Canvas.RIGHT) {
						cursors[v] = (byte) ((cursors[v] + 1)%count);
					}
					break;
			}
		}
	}

	/**
	 * Sets dirtyLeft when the list has scrolled past its first row, and dirtyRight when it is
	 * longer than the window and the cursor is not on its last row. This covers every active level
	 * outside modes 3 and 4, and levels below the root in those modes; otherwise both flags are
	 * cleared.
	 */
	protected final void updateScrollFlags() {
		if (mode != 3 && mode != 4 && level > -1 || (mode == 3 || mode == 4) && level > 0) {
			if (scrolls[level] > 0) {
				BaseScreen.dirtyLeft = true;
			} else {
				BaseScreen.dirtyLeft = false;
			}

			if (items[nodes[level]].length > visibleCount) {
				if (cursors[level] != items[nodes[level]].length - 1) {
					BaseScreen.dirtyRight = true;
				} else {
					BaseScreen.dirtyRight = false;
				}
			} else {
				BaseScreen.dirtyRight = false;
			}
		} else {
			BaseScreen.dirtyLeft  = false;
			BaseScreen.dirtyRight = false;
		}
	}

	/**
	 * Clamps to level 0, so at levels 0 and -1 this returns the root's selected label; also
	 * overwrites currentCursor and currentLabelId.
	 */
	public final String getParentLabel() {
		int v  = Math.max(level - 1, 0);
		int u  = nodes[v];
		currentCursor = cursors[v];
		currentLabelId = items[u][currentCursor][0];
		return labels[currentLabelId];
	}

	/**
	 * At level 0 the title is the selected row's label; deeper, it is the current node's entry in
	 * altLabels.
	 */
	public final String getTitle() {
		if (altLabels == null) {
			return null;
		}

		String result = null;

		if (level < 0) {
			result = null;
		} else {
			int cu = nodes[level];
			currentCursor = cursors[level];
			currentLabelId = items[cu][currentCursor][0];

			if (level == 0) {
				result = labels[currentLabelId];
			} else if (level > 0) {
				result = altLabels[nodes[level]];
			} else {
				result = null;
			}
		}

		return result;
	}

	/**
	 * Pushes the child node named in column 2 of the selected row with its cursor and scroll at
	 * the top.
	 */
	protected final void descend() {
		// With four slots, this is only valid from levels 0 to 2.
		byte v = (byte) level;
		int c  = items[nodes[v]][cursors[v]][2];
		v++;
		level++;
		nodes[v]   = c;
		cursors[v] = 0;
		scrolls[v] = 0;
	}

	/**
	 * Mode 0 paints every level from the root as cascading popups; mode 1 paints only the current
	 * level.
	 */
	private void paintList(Graphics graphics) {
		graphics.setFont(Fonts.cellFont);

		int s = (mode == 0 ? 0 : level);
		int lineHeightWithSpacing = BaseScreen.lineHeight + 13;

		currentCursor = 0;

		for (int item = s; item < level + 1; item++) {
			int y;

			// y anchors a child popup at the middle of the parent's selected row, e.g. parent y
			// 40, cursor 2, scroll 0 and lineHeight 12 give 40 + 2*25 + 12 = 102. It is only used
			// in mode 0, where the parent iteration has just set currentY and currentCursor.
			if (item > 0) {
				y = currentY + (currentCursor - scrolls[item - 1])*lineHeightWithSpacing + lineHeightWithSpacing/2;
			} else {
				y = currentY;
			}

			currentNode = nodes[item];
			currentCursor = cursors[item];
			currentX = originXs[currentNode];
			currentY = originYs[currentNode];
			currentRows   = items[currentNode];
			currentWidth  = itemWidths[currentNode];

			// Each nested popup shifts 20 pixels per level toward the reading direction and is
			// clamped on screen. It hangs below the anchor if it fits above the bottom bar, else
			// ends at the anchor if it fits below the top bar, else sits on the bottom bar less
			// half a row.
			if (mode == 0 && item > 0) {
				if (BaseScreen.rightToLeft) {
					currentX -= item*20;
					currentX = Math.max(currentX, 0);
				} else {
					currentX += item*20;
					currentX = Math.min(currentX, BaseScreen.screenWidth - currentWidth - 0);
				}

				if (BaseScreen.screenHeight - BaseScreen.bottomBarHeight - y > itemHeights[currentNode]) {
					currentY = y;
				} else if (y - BaseScreen.topBarHeight > itemHeights[currentNode]) {
					currentY = y - itemHeights[currentNode];
				} else {
					currentY = BaseScreen.screenHeight - BaseScreen.bottomBarHeight - itemHeights[currentNode] - (BaseScreen.lineHeight + 13)/2;
				}
			}

			/* Paint the frame */
			graphics.setColor(0x949962);
			graphics.fillRect(currentX, currentY, itemWidths[currentNode], itemHeights[currentNode]);

			graphics.setColor(0xe0e795);
			graphics.fillRect(currentX + 1, currentY + 1, itemWidths[currentNode] - 2, itemHeights[currentNode] - 2);

			// At most visibleCount rows are drawn from the scroll position; id is the on-screen
			// slot.
			int k = Math.min(scrolls[item] + visibleCount, currentRows.length);

			int id = 0;
			for (int j = scrolls[item]; j < k; j++, id++) {
				currentLabelId = currentRows[j][0];
				String label = labels[currentLabelId];

				if (j == currentCursor) {
					int doubleFudge = (j < k ? 13 : 6);
					graphics.setColor(0xf8fdbd);
					graphics.fillRect(currentX + 1, currentY + id*(BaseScreen.lineHeight+13) + 1, itemWidths[currentNode] - 2, BaseScreen.lineHeight + doubleFudge);
					graphics.setColor(0x949962);
					graphics.drawRect(currentX + 1 - 1, currentY + id*(BaseScreen.lineHeight+13) + 1 - 1, itemWidths[currentNode] - 2 + 1, BaseScreen.lineHeight + doubleFudge);
				}
				
				// Rows whose flags contain every bit of 0x6f are drawn grey.
				if ((currentRows[j][1] & 0x6f) == 0x6f) {
					graphics.setColor(0x777777);
				} else {
					graphics.setColor(0xff000000);
				}

				// Enabled submenu rows get an arrow: at the left for right-to-left layouts,
				// otherwise at the right edge, kept on screen.
				if ((currentRows[j][1] & 1) == 1
						&& (currentRows[j][1] & 0x6f) != 0x6f) {
					if (BaseScreen.rightToLeft) {
						BaseScreen.drawFan(graphics,
								currentX + 5,
								currentY + id*(BaseScreen.lineHeight+13) + 6 + 1 + BaseScreen.lineHeight/2,
								17, 9, true);
					} else {
						BaseScreen.drawFan(graphics,
								Math.min(currentX + itemWidths[currentNode], BaseScreen.screenWidth - 1) - 5,
								currentY + id*(BaseScreen.lineHeight+13) + 6 + 1 + BaseScreen.lineHeight/2,
								17, 9, false);
					}
				}

				if (j == currentCursor) {
					if ((currentRows[j][1] & 0x6f) == 0x6f) {
						graphics.setColor(0x777777);
					} else {
						graphics.setColor(0xff000000);
					}
				}  else {
					if ((currentRows[j][1] & 0x6f) == 0x6f) {
						graphics.setColor(0x777777);
					} else {
						graphics.setColor(0xff000000);
					}
				}

				// Right-to-left text is right-aligned using the widths that measureNode stored.
				if (BaseScreen.rightToLeft) {
					BaseScreen.drawTextLeft(graphics, label, currentX + itemWidths[currentNode] - 5 - 1 - textWidths[currentNode][j], currentY + id*(BaseScreen.lineHeight + 13) + 6 + 1, 0);
				} else {
					BaseScreen.drawTextLeft(graphics, label, currentX + 5 + 1, currentY + id*(BaseScreen.lineHeight + 13) + 6 + 1, 0);
				}
			}
		}
	}

	/**
	 * Draws up to seven rows of the current level as full-width buttons under the top bar,
	 * starting at the scroll position.
	 */
	private void paintColumns(final Graphics graphics) {
		currentNode = nodes[level];
		currentCursor = cursors[level];

		int k = Math.min(scrolls[level] + 7, items[currentNode].length);
		int n = k - scrolls[level];
		// Gap between buttons shrinks to fit up to seven on screen, capped at 9 pixels; a single
		// button takes the cap, since it has no gap.
		int g = n > 1 ? Math.min(9, (BaseScreen.screenHeight - BaseScreen.topBarHeight - Layout.innerMargin - n*Layout.innerMargin)/(n-1) - 2) : 9;
		// The top offset is half the height left after the buttons and gaps, plus one, capped at
		// 13; e.g. with 100 pixels left after three buttons, g = min(9, 100/2 - 2) = 9 and v =
		// min(13, (100 - 18)/2 + 1) = 13.
		int v = Math.min(13, (BaseScreen.screenHeight - BaseScreen.topBarHeight - Layout.innerMargin - n*Layout.innerMargin - (n-1)*g) / 2 + 1);

		int t = 0;
		for (int j = scrolls[level]; j < k; j++, t++) {
			int r = items[currentNode][j][0];
			String label = labels[r];
			int b = -1;

			if (items[currentNode][j].length > 3) {
				b = items[currentNode][j][3];
			}

			// Column 3, when present, picks a background file, whose image loads on first use and
			// stays cached until ascend.
			if (b != -1 && backgroundImages[b] == null) {
				backgroundImages[b] = MapMIDlet.instance.loadImage(backgroundFiles[b]);
			}

			int colorText = 0xff000000;
			if ((items[currentNode][j][1] & 0x6f) == 0x6f) {
				colorText = 0x777777;
			}

			if (j == currentCursor) {
				BaseScreen.drawButtonWithImage(
						graphics,
						label, 5, BaseScreen.topBarHeight + v + t*(Layout.innerMargin + g), BaseScreen.screenWidth - 10, Layout.innerMargin, 2, colorText,
						0xfef1eb, 0xd9b09e, 0xffd8c9, Fonts.menuFont, b != -1 ? backgroundImages[b] : null);
			} else {
				BaseScreen.drawButtonWithImage(
						graphics,
						label, 5, BaseScreen.topBarHeight + v + t*(Layout.innerMargin + g), BaseScreen.screenWidth - 10, Layout.innerMargin, 2, colorText,
						0xc7ffec, 0x85c8b2, 0x418c73, Fonts.menuFont, b != -1 ? backgroundImages[b] : null);
			}
		}
	}

	/**
	 * The outer loop runs cols times and the inner loop rows times, placing cell col + row*rows on
	 * a 112 by 88 pitch from x 14 and Layout.rowHeight; type 1 marks the selected cell.
	 */
	private void paintGrid(Graphics graphics) {
		int y = 0;
		int x = 0;
		currentNode = nodes[level];
		currentCursor = cursors[level];

		for (int row = 0; row < cols; row++) {
			for (int col = 0; col < rows; col++) {
				int pos = col + row*rows;

				if (pos == currentCursor) {
					paintCell(graphics, 1, pos, col*112 + 14, row*88 + Layout.rowHeight);
				} else {
					paintCell(graphics, 2, pos, col*112 + 14, row*88 + Layout.rowHeight);
				}
			}
		}
	}

	/**
	 * Normal cells show the top 48 rows of the art strip; the selected cell draws the strip 48
	 * pixels higher so its lower 48 rows show, shifted by the animation offsets.
	 */
	private void paintCell(Graphics graphics, int type, int cursor, int x, int y) {
		// Horizontal position that centres this cell's slice of the art strip
		int artX = x + 49 - (cellEdges[cursor + 1] - cellEdges[cursor])/2;

		if (type == 2) {
			graphics.drawImage(normalFrame, x, y + 24, 0);
		} else {
			graphics.drawImage(highlightFrame, x, y + 24, 0);
		}

		if (type == 2) {
			// Clipping to the slice and shifting the strip left by the slice start shows only this
			// cell's slice; e.g. cursor 0 is 57 wide at artX = x + 49 - 28 = x + 21.
			graphics.setClip(artX, y, cellEdges[cursor + 1] - cellEdges[cursor], 48);
			graphics.drawImage(cellArt, artX - cellEdges[cursor], y, 0);
		} else {
			graphics.setClip(artX + offsetX, y + offsetY, cellEdges[cursor + 1] - cellEdges[cursor], 48);
			graphics.drawImage(cellArt, artX - cellEdges[cursor] + offsetX, y - 48 + offsetY, 0);
		}

		// Restores the full-screen clip so later drawing is not cut to this cell.
		graphics.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
	}

	/**
	 * Draws 98 by 48 outlined tiles on a 112 by 62 pitch with centred labels; the selected tile
	 * gets a backing rectangle one pixel larger on each side and its own fill and text colours.
	 */
	private void paintTiles(Graphics graphics) {
		Object image = null;
		int degrade = 0;
		int degradeStep = 0;

		currentNode = nodes[level];
		currentCursor = cursors[level];

		graphics.setFont(Fonts.gridFont);

		for (int row = 0; row < cols; row++) {
			for (int col = 0; col < rows; col++) {
				int pos = col + row*rows;
				int r = items[currentNode][pos][0];

				String label = labels[r];

				if (pos == currentCursor) {
					graphics.setColor(0x71bc);
					graphics.fillRect(col*112 + 14 - 1, row*62 + Layout.rowHeight - 1, 100, 50);
				}

				graphics.setColor(0xe5f8ff);
				graphics.drawRect(col*112 + 14, row*62 + Layout.rowHeight, 98, 48);

				if (pos == currentCursor) {
					graphics.setColor(0xffd8c9);
				} else {
					graphics.setColor(0x4a80);
				}

				graphics.fillRect(col*112 + 14 + 2, row*62 + Layout.rowHeight + 2, 94, 44);

				if (pos == currentCursor) {
					graphics.setColor(0xff000000);
				} else {
					graphics.setColor(0xffffff);
				}

				BaseScreen.drawTextLeft(graphics, label, col*112 + 14 + 49, row*62 + Layout.rowHeight + 16, Graphics.HCENTER | Graphics.TOP);
			}
		}
	}

	/**
	 * Picks the mode's font, then measures every node and sets its origin. It rebuilds all size
	 * arrays, which is why setItem calls it; in mode 1 it also zeroes cursors 0 to 3.
	 */
	private void layout() {
		switch (mode) {
			case 2:
				font = Fonts.menuFont;

				break;

			case 3:
				font = Fonts.gridFont;

				break;

			case 4:
				font = Fonts.gridFont;

				break;

			case 0:
			case 1:
				font = Fonts.cellFont;

				break;

			default:
				break;
		}

		int maxItems = 0;

		for (int i = 0; i < items.length; i++) {
			maxItems = Math.max(maxItems, items[i].length);
		}

		// Sized by the longest node so any row index fits.
		textWidths = new int[items.length][maxItems];
		itemWidths = new int[items.length];
		itemHeights = new int[items.length];

		originXs = new int[items.length];
		originYs = new int[items.length];

		for (int node = 0; node < items.length; node++) {
			/* Get the dimensions of node 'node' */
			measureNode(node);

			/* Determine the position of node 'node' */
			switch (mode) {
				case 0:

					/* Put the listing in the screen center */
					if (viewType == 1) {
						originXs[node] = (BaseScreen.screenWidth  - itemWidths[node]) / 2;
						originYs[node] = (BaseScreen.screenHeight - itemHeights[node]) / 3 + 1;
					} else if (viewType == 32) {
						if (BaseScreen.rightToLeft) {
							originXs[node] = BaseScreen.screenWidth - itemWidths[node] - 0;
						} else {
							originXs[node] = 0;
						}

						originYs[node] = BaseScreen.screenHeight - itemHeights[node] - BaseScreen.bottomBarHeight + 1;
					}

					break;

				case 2:
				case 4:
				case 3:
					originXs[node] = 0;
					originYs[node] = 0;

					break;

				case 1:

					/* Put the listing in the screen bottom */
					originXs[node] = 0;
					originYs[node] = BaseScreen.screenHeight - itemHeights[node] - BaseScreen.bottomBarHeight + 1;
					itemWidths[node] = BaseScreen.screenWidth - 2*originXs[node];
					// Indexes cursors by node number; nodes beyond the cursor array have no entry
					// to reset.
					if (node < cursors.length) {
						cursors[node] = 0;
					}

					break;

				default:
					break;
			}
		}
	}

	/**
	 * Height counts only visible rows, rows*(lineHeight + 13) + 1; e.g. 3 rows with lineHeight 12
	 * give 76. Width is the widest label plus 6 pixels per side, plus 11 for the arrow when any
	 * row opens a submenu.
	 */
	private void measureNode(int _item) {
		int itemsToShow = Math.min(items[_item].length, visibleCount);

		itemWidths[_item] = 0;
		itemHeights[_item] = itemsToShow*(BaseScreen.lineHeight + 13) + 14 - 13;

		int flag = 0;

		for (int j = 0; j < items[_item].length; j++) {
			textWidths[_item][j] = font.stringWidth(labels[items[_item][j][0]]);
			itemWidths[_item] = Math.max(itemWidths[_item], textWidths[_item][j]);

			if ((items[_item][j][1] & 1) == 1) {
				flag = 11;
			}
		}

		itemWidths[_item] += 2*6 + flag;
	}

	/**
	 * Activates depth node, which must be below 4, showing node point with its cursor and scroll
	 * reset; an out-of-range point is ignored.
	 */
	public final void openNode(int node, int point) {
		if (point >= 0 && point < items.length) {
			scrolls[node] = 0;
			cursors[node] = 0;
			level      = node;
			nodes[level]  = point;
		}
	}

	/**
	 * Adopts the given arrays rather than copying them; the getters below return these same live
	 * arrays.
	 */
	public final void restoreState(int[] nodes, int[] scrolls, int[] cursors, int level) {
		this.nodes = nodes;
		this.level = level;
		this.scrolls = scrolls;
		this.cursors = cursors;
	}

	/**
	 * Sets the cursor of level x to row y without moving the scroll window.
	 */
	public final void setCursor(int x, int y) {
		cursors[x] = y;
	}

	/**
	 * Pops one level and resets the popped level's cursor and scroll, and does nothing at level 0
	 * or -1; the cached backgrounds are dropped so paintColumns reloads them.
	 */
	public final void ascend() {
		if (level > 0) {
			scrolls[level] = 0;
			cursors[level] = 0;
			level--;

			for (int i = 0; i < backgroundImages.length; i++) {
				backgroundImages[i] = null;
			}
		}
	}


	public final int getLevel() {
		return level;
	}

	public final int getCurrentNode() {
		if (level >= 0) {
			return nodes[level];
		} else {
			return 0;
		}
	}

	public final int getCursor(int _idx) {
		return cursors[_idx];
	}

	public final int getNode(int _idx) {
		return nodes[_idx];
	}

	public final void showSoftKeys() {
		host.setRightLabel(Strings.text[90], 2);
		host.setLeftLabel(Strings.text[88], 3);
	}

	/**
	 * Resets only the current level's cursor and scroll, then sets level 0 from any depth,
	 * including -1, which activates the view.
	 */
	public final void popToRoot() {
		if (level > 0) {
			scrolls[level] = 0;
			cursors[level] = 0;
			level--;
		}

		level = 0;
	}

	/**
	 * List modes also zero every cursor and scroll; other modes keep them for the next activation.
	 */
	public final void clearSelection() {
		level = -1;

		if (mode == 0 || mode == 1) {
			for (int i = 0; i < scrolls.length; i++) {
				cursors[i] = 0;
				scrolls[i] = 0;
			}
		}
	}

	public final int[] getNodes() {
		return nodes;
	}

	public final int[] getScrolls() {
		return scrolls;
	}

	public final int[] getCursors() {
		return cursors;
	}

	/**
	 * Unlike setItem, this leaves the measured sizes alone.
	 */
	public final void setItemFlag(int root, int which, int flag) {
		items[root][which][1] = flag;
	}

	public final void setItem(int root, int index, int name, int target, int state) {
		items[root][index][0] = name;
		items[root][index][2] = target;
		items[root][index][1] = state;
		layout();
	}

	/**
	 * Each step reverses once its offset passes the range, so offsets overshoot by one step before
	 * turning.
	 */
	protected final void animate() {
		offsetX += offsetStepX;
		offsetY += offsetStepY;

		if (offsetX > rangeX || offsetX < -rangeX) {
			offsetStepX = -offsetStepX;
		}

		if (offsetY > rangeY || offsetY < -rangeY) {
			offsetStepY = -offsetStepY;
		}
	}

	protected final boolean isActive() {
		if (level >= 0) {
			return true;
		}

		return false;
	}
}
