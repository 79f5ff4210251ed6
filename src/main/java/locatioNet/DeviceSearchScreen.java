/*
 * Shows one of two views, chosen by the inherited screenState. In state 302 it runs a Bluetooth
 * device inquiry and lists the devices found in a ListMenu. Otherwise it paints a navigation panel
 * from app.tracker: a distance strip, next road label, turn image, road name, remaining distance
 * and a seven-segment gauge. onActivate sets searchPending; rebuildLayout then issues command 607,
 * whose thread calls startSearch, and the DiscoveryListener callbacks fill foundDevices and
 * rebuild the menu. The static inquiring flag and previousUrl are shared by the commands and
 * callbacks, so a cancelled or failed search can restore the earlier connection URL.
 */
package locatioNet;

import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class DeviceSearchScreen extends BaseScreen implements
		DiscoveryListener {
	/**
	 * Set by onActivate and cleared by the first rebuildLayout after it, so the menu is rebuilt
	 * and, in state 302, a search is started once per activation.
	 */
	private boolean searchPending = false;
	/**
	 * True from startSearch until inquiryCompleted, a failed start or a device selection; while
	 * set, runCommand ignores device indices and buildMenuGrid changes the flags of the search
	 * item.
	 */
	public static boolean inquiring = false;
	/**
	 * RemoteDevice objects in discovery order; inquiryCompleted adds menu items in the same order,
	 * so a selected menu index is also an index into this vector.
	 */
	private Vector foundDevices = new Vector();
	private LocalDevice localDevice;
	private DiscoveryAgent discoveryAgent;
	/**
	 * Connection URL saved by startSearch before it clears the live one; restored on cancel (606,
	 * 609) or a failed start, and when non-null a device choice updates the stored record instead
	 * of appending one.
	 */
	private String previousUrl = null;
	private static final int edgeMargin = screenWidth / 20;
	/**
	 * Two text lines plus three cell-width gaps; used as the height of both the next-road box and
	 * the road-name box.
	 */
	private static final int rowHeight = lineHeight * 2 + 3 * Layout.cellWidth;

	private byte imageState;
	private ListMenu menu;
	/**
	 * Starts after the icon column and the widths of two images, counting 23 pixels for each image
	 * that is not loaded.
	 */
	private static final int topPanelX = iconX
			+ Layout.cellHeight
			+ Layout.cellWidth
			+ (app.ledGreen == null ? 23 : app.ledGreen.getWidth())
			+ (app.soundOn == null ? 23 : app.soundOn.getWidth());
	private static final int topY = digitsY;
	private static final int topPanelWidth = screenWidth - edgeMargin - topPanelX;

	private static final int panelHeight = digitHeight + 2 * Layout.cellWidth;
	/**
	 * Centres digit-height text vertically in the panel, e.g. panelHeight 30 and digitHeight 20
	 * give topY + 15 - 10 = topY + 5.
	 */
	private static final int speedTextY = topY + panelHeight / 2 - digitHeight
			/ 2;
	private static final int distanceTextY = topY + panelHeight / 2
			- fontHeightAlt / 2;
	private static final int spaceWidth = Fonts.largeFont.stringWidth(" ");
	private static final int rightPanelWidth = screenWidth - edgeMargin * 2;
	private static final int boxHeight = rowHeight;

	public DeviceSearchScreen() {
		super.focusFlags = 0x7000000;

		menu = new ListMenu(false, this);
		menu.backgroundColor = 0xfef1eb;
		menu.textColor = 0xf8fdbd;
		menu.borderColor = 0xd9b09e;
		menu.setNumbered(false);
		menu.setCompact(loaded);
	}

	protected final void closeMenu(boolean fully) {
		super.closeMenu(fully);
	}

	protected final void onCancel() {
		super.onCancel();
	}

	/**
	 * Paints the top strip with app.tracker.distance: below 1000 as metres, otherwise as
	 * kilometres with one decimal under 100 km and whole kilometres from 100 km up. A distance of
	 * -1 leaves only the empty frame.
	 */
	private void drawSpeedometer(Graphics g) {
		AngleIcons.paintStrip(g, topPanelX, topY, topPanelWidth, panelHeight);
		g.setColor(0x550000);
		g.drawRect(topPanelX, topY, topPanelWidth - 1, panelHeight - 1);
		if (app.tracker.distance == -1)
			return;

		try {
			String speedStr;
			String unit;
			if (app.tracker.distance < 1000) {
				speedStr = app.tracker.distance + "";
				unit = Strings.text[Strings.UNIT_M];
			} else {
				// The decimal is truncated, not rounded: 12345 gives 12 and 3, shown as "12.3";
				// 123456 gives "123".
				int firstHalf = app.tracker.distance / 1000;
				int secondHalf = app.tracker.distance % 1000 / 100;

				if (firstHalf < 100)
					speedStr = firstHalf + "." + secondHalf;
				else
					speedStr = firstHalf + "";
				unit = Strings.text[Strings.UNIT_KM];
			}

			g.setColor(0x000000);
			g.setFont(Fonts.largeFont);
			int textWidth = Fonts.largeFont.stringWidth(unit);
			int numberWidth = measureText(speedStr, Fonts.largeFont);
			// Splits the space left after unit, one space and number into equal margins, so the
			// group is centred; the +1 rounds an odd remainder up.
			int gap = (topPanelWidth - textWidth - spaceWidth - numberWidth + 1) / 2;

			int textX = topPanelX + gap;
			int numberX = textX + textWidth + spaceWidth;

			// Right-to-left draws the unit at textX and the number after it; otherwise the number
			// is drawn one cell width higher and the unit is shifted by the value
			// drawFormattedText returns.
			if (rightToLeft) {
				drawTextCenter(g, unit, textX, distanceTextY, 20);
				drawFormattedText(g, speedStr, numberX, speedTextY, 0,
						Fonts.largeFont, 20);
			} else {
				int add = drawFormattedText(g, speedStr, numberX, speedTextY
						- Layout.cellWidth, 0, Fonts.largeFont, 20);
				drawTextCenter(g, " " + unit, textX + add, distanceTextY, 20);
			}
		} catch (Exception e) {
			// Any failure while formatting or drawing shows the placeholder "Ex" instead of the
			// value.
			drawTextLeft(g, "Ex", topPanelWidth / 2, distanceTextY, 17);
		}
	}

	/**
	 * Draws the next-road box from the localized label plus app.tracker.roadLabel, with no
	 * separating space in right-to-left mode. An empty roadLabel leaves the frame empty unless
	 * bluetooth.mode is 3, which shows NO_STREET_TEXT instead.
	 */
	private void drawNextStreet(Graphics g) {
		AngleIcons.paintStrip(g, rightPanelX, rightPanelY, rightPanelWidth,
				boxHeight);
		g.setColor(0x550000);
		g.drawRect(rightPanelX, rightPanelY, rightPanelWidth - 1, boxHeight - 1);
		String text;
		if (rightToLeft)
			text = Strings.text[Strings.NEXT_STREET_LABEL]
					+ app.tracker.roadLabel;
		else
			text = Strings.text[Strings.NEXT_STREET_LABEL] + ' '
					+ app.tracker.roadLabel;
		if (app.tracker.roadLabel.length() == 0) {
			if (app.bluetooth.mode != 3)
				return;
			text = Strings.text[Strings.NO_STREET_TEXT];
		}
		try {
			String[] lines;
			// drop leading characters until the text fits into two lines
			while ((lines = wrapTextPaged(text, rightPanelWidth - 2, 0,
					Fonts.largeFont, 2)).length > 2) {
				// Characters come off the front, so the end of the label is what stays visible.
				text = text.substring(1);
			}

			// titleX and titleWidth give the same centre as this box, since both boxes start at
			// edgeMargin and span screenWidth minus two margins.
			if (lines.length == 1) {
				g.setFont(Fonts.largeFont);
				g.setColor(0);
				drawTextCenter(g, lines[0], nameX + rightPanelWidth / 2, nameY,
						17);
			} else {
				g.setFont(Fonts.boldFont);
				g.setColor(0x000000);
				int lineY = rightPanelY + Layout.cellWidth;
				drawTextLeft(g, lines[0], titleX + titleWidth / 2, lineY, 17);
				lineY += lineHeight + Layout.cellWidth;
				drawTextLeft(g, lines[1], titleX + titleWidth / 2, lineY, 17);
			}
		} catch (Exception exception) {
			drawTextLeft(g, "Ex", titleX, titleTextY, 20);
		}
	}



	/**
	 * Frames the area that holds the gauge, turn image and remaining distance; the filled strip is
	 * one pixel smaller each way than the outline.
	 */
	private void drawBottomBox(Graphics g) {
		AngleIcons.paintStrip(g, bottomPanelX, bottomPanelY, subPanelWidth - 1,
				bottomPanelHeight - 1);
		g.setColor(0x550000);
		g.drawRect(bottomPanelX, bottomPanelY, subPanelWidth - 1, -1 + (bottomPanelHeight));
	}

	/**
	 * Fills seven segments by the share of startDistance already covered. For startDistance 1000
	 * and distance 250, segmentsActive is 750 / 1000 * 7 = 5.25 and segmentsFilled is 1.75. A
	 * distance of -1 or one above startDistance gives zero, so no segment is drawn.
	 */
	private void drawGauge(Graphics g) {
		double maxVal = app.tracker.startDistance;
		double currentVal = maxVal - app.tracker.distance;
		double segmentsActive = currentVal / maxVal * 7;
		if (app.tracker.distance == -1)
			segmentsActive = 0;
		if (segmentsActive < 0)
			segmentsActive = 0;

		double segmentsFilled = 7 - segmentsActive;

		g.setColor(0x550000);
		g.drawRect(barX, barY, barWidth, barHeight);
		g.setColor(0x550000);
		g.drawRect(bottomPanelX, bottomPanelY, subPanelWidth - 1,bottomPanelHeight - 1);

		// Segment i sits at offset (i - 1) segment steps from the top, so segment 7 is lowest and
		// the bar fills upward; with segmentsFilled 1.75 the loop runs for i = 7 down to 2.
		for (int i = 7; i > segmentsFilled; i--) {
			int gap = 0;

			// Only the topmost lit segment is partial: with segmentsFilled 1.75, segment 2 keeps
			// 0.25 of its height at the bottom and gap covers the rest.
			if (i - 1 <= segmentsFilled) {
				int partialFill = (int) (segmentHeight * (i - segmentsFilled));
				gap = segmentHeight - partialFill;
			}

			g.setColor(segmentColors[i - 1]);

			g.fillRect(barX + 1 + barPadding + 1, barY + 1 + barOffsetY
					+ (i - 1) * barPadding + (i - 1) * segmentHeight + gap + 1,
					barWidth - 1 - barPadding * 2 - 2, segmentHeight - gap - 2);
		}

	}

	/**
	 * Caches the turn image in app.pendingImage and rebuilds it only when arrowType differs from
	 * imageState; onActivate sets imageState to -1, so the first paint after activation always
	 * rebuilds. An arrowType with no case keeps the previous image but resets its offsets.
	 */
	private void drawTurnImage(Graphics g, byte arrowType) {
		try {
			// Set before any image is generated below; a failure here is ignored and the paint
			// continues.
			AngleIcons.mirrored = app.tracker.reversed;
		} catch (Exception e) {
		}

		try {

			if (imageState != arrowType) {
				imageState = arrowType;
				imageDx = 0;
				imageDy = 0;
				switch (arrowType) {
				case 0:
					// Type 0 means no turn: the cached image is dropped and only the background
					// strip is painted.
					app.pendingImage = null;
					AngleIcons
							.paintStrip(g, imageX, imageY, imageWidth, imageHeight);
					break;
				case 7:
					app.pendingImage = AngleIcons.createAngleImage(
							imageWidth, imageHeight, 0);
					break;
				case 8:
					app.pendingImage = AngleIcons
							.createEquilateralImage(imageWidth,
									imageHeight, 1);
					break;
				case 9:
					app.pendingImage = AngleIcons
							.createEquilateralImage(imageWidth,
									imageHeight, -1);
					break;
				case 10:
					app.pendingImage = AngleIcons
							.createDefaultAngleImage(imageWidth, imageHeight);
					break;
				case 11:
					// The small arrival image is tried only when the large one fails to load.
					app.pendingImage = app.loadImage("arrival.png");

					if (app.pendingImage == null)
						app.pendingImage = app
								.loadImage("arrival_small.png");

					// Centres the loaded image in the area, e.g. imageWidth 100 and an image 60
					// wide give imageDx 20; the generated images keep offsets of 0.
					imageDx = (imageWidth - app.pendingImage.getWidth()) / 2;
					imageDy = (imageHeight - app.pendingImage.getHeight()) / 2;
					break;
				case 1:
					app.pendingImage = AngleIcons.createAngleImage(
							imageWidth, imageHeight, 90);
					break;
				case 2:
					app.pendingImage = AngleIcons
							.createMultiAngleImage(imageWidth,
									imageHeight, 3, 1);
					break;
				case 3:
					app.pendingImage = AngleIcons.createRampImage(
							imageWidth, imageHeight, 1);
					break;
				case 4:
					app.pendingImage = AngleIcons.createAngleImage(
							imageWidth, imageHeight, -90);
					break;
				case 5:
					app.pendingImage = AngleIcons
							.createMultiAngleImage(imageWidth,
									imageHeight, 3, 3);
					break;
				case 6:
					app.pendingImage = AngleIcons.createRampImage(
							imageWidth, imageHeight, -1);
					break;
				}
			}

			if (app.pendingImage != null) {
				// Anchor 20 is Graphics.TOP | Graphics.LEFT.
				g.drawImage(app.pendingImage, imageX + imageDx, imageY
						+ imageDy, 20);
			} else {
				String info = "TBT::Image null " + arrowType;
			}
		} catch (Exception e) {
		}
	}


	/**
	 * Shows app.tracker.remainingDistance in small type near the bottom-right of the panel; unlike
	 * drawSpeedometer it always keeps one decimal for kilometres, so 123456 gives "123.4" followed
	 * by the km unit. A value of -1 draws nothing.
	 */
	private void drawDistance(Graphics g) {
		if (app.tracker.remainingDistance == -1)
			return;
		g.setColor(0x000000);
		g.setFont(Fonts.smallFont);
		try {
			String distStr;
			if (app.tracker.remainingDistance < 1000) {
				distStr = app.tracker.remainingDistance + " "
						+ Strings.text[Strings.UNIT_M];
			} else {
				int km = app.tracker.remainingDistance / 1000;
				int hundreds = app.tracker.remainingDistance % 1000 / 100;
				distStr = km + "." + hundreds + " "
						+ Strings.text[Strings.UNIT_KM];
			}

			g.setColor(0x000000);
			drawTextLeft(g, distStr, speedLabelX, speedLabelY, 24);

		} catch (Exception e) {
			drawTextLeft(g, "Ex", speedLabelX, speedLabelY, 24);
		}
	}

	/**
	 * Same layout rules as drawNextStreet, applied to app.tracker.roadName in the title box.
	 */
	private void drawStreetName(Graphics g) {
		AngleIcons.paintStrip(g, edgeMargin, titleY, titleWidth, titleHeight);
		g.setColor(0x550000);
		g.drawRect(edgeMargin, titleY, titleWidth - 1,titleHeight - 1);

		String text;

		text = app.tracker.roadName;
		if (text.length() == 0) {
			if (app.bluetooth.mode != 3)
				return;
			text = Strings.text[Strings.NO_STREET_TEXT];
		}

		try {
			String[] lines;
			// drop leading characters until the text fits into two lines
			while ((lines = wrapTextPaged(text, titleWidth - 2, 0, Fonts.largeFont,
					2)).length > 2) {
				text = text.substring(1);
			}

			if (lines.length == 1) {
				g.setFont(Fonts.largeFont);
				g.setColor(0);
				drawTextCenter(g, lines[0], titleX + titleWidth / 2,
						titleTextY, 17);
			} else {

				g.setFont(Fonts.boldFont);
				g.setColor(0x000000);
				int lineY = titleY + Layout.cellWidth;
				drawTextLeft(g, lines[0], titleX + titleWidth / 2, lineY, 17);
				lineY += lineHeight + Layout.cellWidth;
				drawTextLeft(g, lines[1], titleX + titleWidth / 2, lineY, 17);
			}
		} catch (Exception exception) {
			drawTextLeft(g, "Ex", titleX, titleTextY, 20);
		}
	}

	/**
	 * Shows the simulated speed scaled by 36 / 10 with integer division (15 gives 54) and two info
	 * lines; callers pass 2500 as the argument to showProgress.
	 */
	protected static final void showTextInfo(int i) {
		MapMIDlet.showProgress(MapMIDlet.stringTable.get(Strings.SIM_SPEED_LABEL) + ' '
				+ (36 * app.bluetooth.getSimulatedSpeed()) / 10 + ' '
				+ MapMIDlet.stringTable.get(Strings.SIM_SPEED_UNIT) + '\n'
				+ MapMIDlet.stringTable.get(Strings.SIM_INFO_LINE1) + '\n'
				+ MapMIDlet.stringTable.get(Strings.SIM_INFO_LINE2) + '\n', i);
	}



	/**
	 * In state 302 the left soft key cancels the search (609); key code i 8 (except key 53) or
	 * extraFlag selects a device (608); other keys reach the menu only once devices exist.
	 * Otherwise the left soft key issues 603 and, while the simulation is active, keys 3 and 1
	 * raise or lower the simulated speed.
	 */
	protected final void handleKey(int key, int i) {

		if (super.screenState == 302) {
			if (key == softLeftKey) {
				runCommand(609);
				return;
			}
			if ((i == 8 && key != 53) || key == super.extraFlag) {
				runCommand(608);
				return;
			}
			if (menu == null || foundDevices.size() <= 0)
				return;
			menu.handleKey(key, i);

		} else {

			if (key == softLeftKey) {
				runCommand(603);
			}
			if (app.bluetooth.active) {
				if (key == Canvas.KEY_NUM3) {
					runCommand(614);
				}
				if (key == Canvas.KEY_NUM1) {
					runCommand(615);
				}
			}
		}
	}

	/**
	 * In state 302 paints the device list; otherwise paints the navigation panel, starting with
	 * the bottom box so the gauge and turn image are drawn over it.
	 */
	protected final void drawContent(Graphics g) {
		if (super.screenState == 302) {
			try {
				g.setColor(0x000000);
				// The frame starts below two title lines and ends above the bottom bar: height is
				// screenHeight - bottomBarHeight - (3 + 2 * lineHeight).
				g.drawRect(1, 3 + lineHeight * 2, - 2
						+ screenWidth, -(3 + lineHeight * 2)
						+ -bottomBarHeight + screenHeight);
				menu.paintItems(g, 1, lineHeight * 2 + 3, -2 + screenWidth,
						-(3 + lineHeight * 2) + -bottomBarHeight
								+ screenHeight, false, Fonts.titleFont);
			} catch (NullPointerException exception) {
				// A missing menu or item during painting shows a message instead of failing the
				// paint.
				app.showMessage("screenPaint", 14, Strings.text[91], 14, "",
						2, false);
			}
		} else {
				drawBottomBox(g);
				drawNextStreet(g);
				drawTurnImage(g, app.tracker.turnType);
				drawStreetName(g);
				drawLocationIcon(g);
				drawSpeedometer(g);
				drawDistance(g);
				drawGauge(g);
		}

	}

	protected final void rebuildLayout() {
		if (super.screenState == 302) {
			showMessage(Strings.text[Strings.DEVICE_SEARCH_TITLE]);
		} else {
			showMessage(null);
		}

		// A new search is issued only here and only in state 302, after the menu is rebuilt.
		if (searchPending) {
			searchPending = false;
			initMenu();

			if (super.screenState == 302) {
				runCommand(607);
			}
		}

	}

	protected final void refreshState() {
		if (super.screenState == 302) {
			setLeftLabel(Strings.text[188], 26);
		} else {
			setLeftLabel(Strings.text[20], 0);
		}
		setRightLabel(Strings.text[86], 1);
	}

	/**
	 * Item 1 follows soundPlayer.enabled and item 8 follows the bluetooth mode; commands 610 and
	 * 612 call initMenu after changing these.
	 */
	protected final String[] buildMenuItems() {

		return new String[] {
				MapMIDlet.stringTable.get(52),
				app.soundPlayer.enabled ? MapMIDlet.stringTable.get(Strings.SENSOR_ENABLED_ITEM)
						: MapMIDlet.stringTable.get(Strings.SENSOR_DISABLED_ITEM),
				MapMIDlet.stringTable.get(55),
				MapMIDlet.stringTable.get(181),
				MapMIDlet.stringTable.get(50),
				MapMIDlet.stringTable.get(Strings.SEARCH_ITEM),
				MapMIDlet.stringTable.get(90),
				MapMIDlet.stringTable.get(58),
				MapMIDlet.instance.bluetooth.mode == 2 ? MapMIDlet.stringTable
						.get(Strings.MODE2_LABEL)
						: MapMIDlet.stringTable.get(Strings.OTHER_MODE_LABEL),
				MapMIDlet.stringTable.get(Strings.STOP_SIM_ITEM) };

	}

	/**
	 * Each row holds three numbers, the last being the command passed to runCommand. In state 302
	 * the select row gets flag 16 once devices exist and 111 before, and the search row gets 111
	 * while inquiring. Otherwise an active simulation adds the 613 row, an inactive nonzero mode
	 * adds the 612 row, and mode 0 adds neither.
	 */
	protected final int[][][] buildMenuGrid() {
		int[][][] menu = null;
		if (super.screenState == 302) {
			menu = (new int[][][] { { { 6, 2 | (foundDevices.size() > 0 ? 16
					: 111), 608 }, { 5, (inquiring ? 111 : 16) | 2, 607 },
					{ 2, 18, 604 }, { 4, 18, 606 } } });
		} else {
			if (app.bluetooth.active) {
				menu = (new int[][][] { { { 1, 18, 610 }, { 0, 18, 603 },
						{ 7, 18, 611 }, { 9, 50, 613 }, { 2, 18, 605 },
						{ 4, 18, 606 } } });
			} else if (app.bluetooth.mode != 0) {
				menu = (new int[][][] { { { 1, 18, 610 }, { 0, 18, 603 },
						{ 7, 18, 611 }, { 8, 50, 612 }, { 2, 18, 605 },
						{ 4, 18, 606 } } });
			} else {
				menu = (new int[][][] { { { 1, 18, 610 }, { 0, 18, 603 },
						{ 7, 18, 611 }, { 2, 18, 605 }, { 4, 18, 606 } } });
			}
		}

		return menu;

	}

	protected final void onInit() {
	}

	protected final void onActivate() {
		searchPending = true;
		imageState = -1;
		AngleIcons.setColor(0xd2fdefde);

		// The simulation info is shown once when routing is set while the simulation is active;
		// clearing routing stops it from showing again on the next activation.
		if (app.bluetooth.active
				&& app.routing) {
			showTextInfo(2500);
			app.routing = false;
		}
	}

	protected final void runCommand(int command) {

		// In state 302 any value below 600 is a device index from the menu, ignored while an
		// inquiry runs; this path leaves before refreshState.
		if (super.screenState == 302 && command < 600
				&& !inquiring) {
			try {
				if (foundDevices.size() > 0) {
					if (previousUrl == null) {
						// The btspp URL uses the device address with channel 1.
						MapMIDlet.instance.bluetooth.connectionUrl = "btspp://"
								+ ((RemoteDevice) foundDevices
										.elementAt(command))
										.getBluetoothAddress() + ":1";
						MapMIDlet.appendRecord("BlueTooth",
								MapMIDlet.instance.bluetooth.connectionUrl);
						return;
					} else {

						MapMIDlet.instance.bluetooth.connectionUrl = "btspp://"
								+ ((RemoteDevice) foundDevices
										.elementAt(command))
										.getBluetoothAddress() + ":1";
						MapMIDlet.updateRecord("BlueTooth",
								MapMIDlet.instance.bluetooth.connectionUrl, 1);
					}
				}
			} catch (Exception exception) {
			}
			return;
		}

		switch (command) {
		case 602:
			onCancel();
			break;

		case 603:
			onCancel();
			app.switchScreen(app.navigationManager.lineStyle | 0x4000000, super.pendingAction);
			break;

		case 604:
			onCancel();
			app.switchScreen(100663598, super.pendingAction);
			break;

		case 605:
			onCancel();
			app.switchScreen(100663597, super.pendingAction);
			break;

		case 606:
			// Leaving the search screen stops the inquiry and restores the saved URL before the
			// simulation is stopped.
			if (super.screenState == 302) {
				app.hideLoading();
				if (inquiring && discoveryAgent != null)
					discoveryAgent.cancelInquiry(this);
				if (previousUrl != null)
					MapMIDlet.instance.bluetooth.connectionUrl = previousUrl;
			}
			if (app.bluetooth.active) {
				app.bluetooth.active = false;
				app.bluetooth.reset();
			}
			app.switchScreen(33554546, super.pendingAction);

			break;

		case 607:
			onCancel();
			if (foundDevices != null)
				foundDevices.removeAllElements();
			else
				foundDevices = new Vector();

			if (menu == null)
				menu = new ListMenu(false, this);
			else
				menu.reset();

			// A single placeholder item fills the list until inquiryCompleted replaces it.
			menu.allocateItems(1);
			menu.addItem(Strings.text[3]);
			menu.rebuildVisible(true);
			(new Thread(new Runnable() {
				private final DeviceSearchScreen screen;

				{
					screen = DeviceSearchScreen.this;
				}

				public final void run() {
					try {
						Thread.sleep(100L);
					} catch (Exception exception1) {
					}
					// startSearch runs on this new thread after a 100 ms sleep, not on the thread
					// that issued the command.
					screen.startSearch();
				}
			})).start();
			break;

		case 608:
			if (foundDevices.size() > 0) {
				onCancel();
				if (inquiring && discoveryAgent != null)
					discoveryAgent.cancelInquiry(this);
				// Cleared before the re-entry because the device branch is skipped while inquiring
				// is true.
				inquiring = false;
				// Selection re-enters runCommand with the index, which takes the device branch
				// because screenState is still 302.
				runCommand(menu.getSelected());
				app.switchScreen(112, super.pendingAction);
				super.centerLabel = null;
			}
			break;

		case 609:
			app.hideLoading();
			if (previousUrl != null)
				MapMIDlet.instance.bluetooth.connectionUrl = previousUrl;
			// inquiring is not cleared here; JSR-82 reports a cancelled inquiry through
			// inquiryCompleted, which clears it.
			if (inquiring && discoveryAgent != null)
				discoveryAgent.cancelInquiry(this);
			app.switchScreen(112, super.pendingAction);
			super.centerLabel = null;
			break;

		case 610:
			// The menu is rebuilt so item 1 shows the new state before the player is started or
			// stopped.
			app.soundPlayer.enabled = !app.soundPlayer.enabled;
			onCancel();
			initMenu();
			if (app.soundPlayer.enabled)
				app.soundPlayer.start();
			else
				app.soundPlayer.stop();
			break;

		case 611:
			onCancel();
			if (app.bluetooth.active) {
				app.bluetooth.active = false;
				app.bluetooth.reset();
			}
			app.switchScreen(50331653, super.pendingAction);
			break;

		case 612:
			app.bluetooth.toggleMode();
			onCancel();
			initMenu();
			break;

		case 613:
			app.bluetooth.idle();
			app.clearStack();
			if (app.bluetooth.active) {
				app.bluetooth.active = false;
			}
			initMenu();
			break;

		case 614:
			// The check comes before the change, so speed rises in steps of 5 up to 45 and falls
			// to 0; at 45 the info shows 45 * 36 / 10 = 162.
			if (app.bluetooth.getSimulatedSpeed() < 45)
				app.bluetooth.changeSimulatedSpeed(5);
			showTextInfo(2500);

			break;

		case 615:
			if (app.bluetooth.getSimulatedSpeed() > 0)
				app.bluetooth.changeSimulatedSpeed(-5);
			showTextInfo(2500);
			break;

		default:
			break;
		}
		// Runs after every command except device selection, so soft-key labels follow the current
		// state.
		refreshState();
	}

	/**
	 * Saves and clears the live URL, closes the current connection, empties foundDevices and
	 * starts a general inquiry with this screen as listener. Any failure along the way clears
	 * inquiring, hides the loading indicator, restores previousUrl and rebuilds the menu.
	 */
	public final void startSearch() {
		try {
			inquiring = true;
			app.showLoading();
			initMenu();
			// Must happen before the clear on the next line, or the URL could not be restored on
			// cancel.
			previousUrl = MapMIDlet.instance.bluetooth.connectionUrl;
			MapMIDlet.instance.bluetooth.connectionUrl = null;
			MapMIDlet.instance.bluetooth.close("Bluetooth Search");
			foundDevices.removeAllElements();
			localDevice = LocalDevice.getLocalDevice();
			// general inquiry access code
			localDevice.setDiscoverable(10390323);
			discoveryAgent = localDevice.getDiscoveryAgent();
			discoveryAgent.startInquiry(10390323, this);
			return;
		} catch (Exception exception) {
			inquiring = false;
			app.hideLoading();
			if (previousUrl != null)
				MapMIDlet.instance.bluetooth.connectionUrl = previousUrl;
			initMenu();
		}
	}

	public final void deviceDiscovered(RemoteDevice remotedevice,
			DeviceClass deviceclass) {
		try {
			// Each reported device is appended; this method does not filter duplicates.
			foundDevices.addElement(remotedevice);
		} catch (Exception exception) {
		}
		return;
	}

	/**
	 * Replaces the menu with device names, or a single NO_DEVICES item when none were found.
	 * getFriendlyName(false) does not force a new remote name request; a failed lookup uses
	 * UNKNOWN_DEVICE and a null entry leaves a null name. The completion type i is not examined.
	 */
	public final void inquiryCompleted(int i) {
		String[] devices = null;
		try {
			if (foundDevices.size() == 0) {
				menu.reset();
				menu.allocateItems(1);
				menu.addItem(Strings.text[Strings.NO_DEVICES]);
			} else {
				devices = new String[foundDevices.size()];
				for (int j = 0; j < foundDevices.size(); j++) {
					try {
						RemoteDevice remoteDevice;
						if ((remoteDevice = (RemoteDevice) foundDevices
								.elementAt(j)) != null) {
							devices[j] = remoteDevice.getFriendlyName(false);
						}
					} catch (Exception exception1) {
						devices[j] = Strings.text[Strings.UNKNOWN_DEVICE];
					}
				}

				menu.reset();
				menu.allocateItems(devices.length);
				for (int j = 0; j < devices.length; j++) {
					menu.addItem(devices[j]);
				}
			}
		} catch (Exception e) {
			menu.reset();
			menu.allocateItems(1);
			menu.addItem("Exception");
			menu.rebuildVisible(true);
			// The finally block still runs after this return, so labels, flags and the loading
			// indicator are restored on errors too.
			return;
		} finally {
			setLeftLabel(Strings.text[89], 26);
			if (foundDevices.size() > 0) {
				setCenterLabel(Strings.text[90], 0);
			}
			menu.rebuildVisible(true);
			repaint();
			// Cleared for every completion, including a cancelled or failed inquiry, so device
			// selection works afterwards.
			DeviceSearchScreen.inquiring = false;
			app.hideLoading();
			initMenu();
			repaint();
		}
	}

	/**
	 * Only device inquiry is used; service search callbacks do nothing.
	 */
	public final void servicesDiscovered(int i, ServiceRecord[] servicerecord) {
	}

	public final void serviceSearchCompleted(int i, int j) {
	}

	public final void onMenuSelect(int i) {
		repaint();
	}

	private static final int rightPanelX = edgeMargin;
	/**
	 * Panels stack downward from digitsY: top strip, next-road box, bottom panel, then the title
	 * box, separated by cellHeight gaps.
	 */
	private static final int rightPanelY = digitsY + panelHeight
			+ Layout.cellHeight;
	private static final int nameX = edgeMargin;
	private static final int nameY = rightPanelY + boxHeight / 2 - fontHeightAlt
			/ 2;

	private static final int subPanelWidth = rightPanelWidth;
	/**
	 * Whatever height remains above the bottom bar after five gaps, the top strip and two boxes.
	 */
	private static final int bottomPanelHeight = bottomBarY
			- 5 * Layout.cellHeight - panelHeight - 2 * boxHeight;
	private static final int bottomPanelX = rightPanelX;
	private static final int bottomPanelY = rightPanelY + boxHeight
			+ Layout.cellHeight;
	private static final int barWidth = subPanelWidth / 5;
	/**
	 * Rounded up to an even value, e.g. 101 becomes 102.
	 */
	private static final int barHeight = bottomPanelHeight - 6
			* Layout.cellHeight + (bottomPanelHeight - 6 * Layout.cellHeight)
			% 2;
	private static final int barX = bottomPanelX + 3 * Layout.cellHeight;
	private static final int barY = bottomPanelY + 3 * Layout.cellHeight;
	private static final int barPadding = Layout.cellHeight;
	/**
	 * Seven segments share the bar with eight paddings; barOffsetY splits the rounding remainder,
	 * e.g. barHeight 102 and padding 2 give segmentHeight 12 and offset (102 - 84 - 12) / 2 = 3.
	 */
	private static final int segmentHeight = (barHeight - 8 * barPadding) / 7;
	private static final int barOffsetY = (barHeight - 7 * segmentHeight - 6
			* barPadding) / 2;
	/**
	 * Indexed by i - 1 in drawGauge, so the first colour belongs to the topmost segment.
	 */
	private static final int[] segmentColors = { 0x33cc33, 0xcc, 0xff, 0x66ff,
			0x3399ff, 0x66ccff, 0xccffff };

	/**
	 * The image area lies to the right of the gauge bar inside the bottom panel.
	 */
	private static final int imageWidth = subPanelWidth - barWidth - 2 * Layout.cellHeight
			- 6 * Layout.cellHeight;
	private static final int imageHeight = bottomPanelHeight - lineHeight - 4
			* Layout.cellHeight;
	private static final int imageX = barX + barWidth + 2 * Layout.cellHeight;
	private static final int imageY = bottomPanelY + Layout.cellHeight;
	/**
	 * Centring offsets for the current turn image, set by drawTurnImage and nonzero only for the
	 * arrival image.
	 */
	int imageDx, imageDy;
	private static final int speedLabelX = bottomPanelX + subPanelWidth - 3
			* Layout.cellHeight;
	private static final int speedLabelY = bottomPanelY + bottomPanelHeight
			- lineHeight - 2 * Layout.cellHeight;

	static {
		// result is discarded
		Fonts.largeFont.stringWidth("999.9" + Strings.text[Strings.UNIT_KM]);
	}

	private static final int titleWidth = screenWidth - edgeMargin * 2;
	private static final int titleHeight = rowHeight;
	/**
	 * The road-name box sits one gap below the bottom panel.
	 */
	private static final int titleY = bottomPanelY + bottomPanelHeight
			+ Layout.cellHeight;
	private static final int titleX = edgeMargin;
	private static final int titleTextY = titleY + rowHeight / 2 - fontHeightAlt
			/ 2;

}
