/*
 * Base for screens that act on the focused Address in a list. handleCommand maps menu command ids
 * (from isIntervalElapsed, buildMapMenu and buildAddFavoriteItem) to updates of the shared
 * MapController held by MainScreenManager. It returns the id of the screen to show next, or 0.
 * Every selection goes through getSelectedItem, which reads the value of the focused TreeNode.
 * Adding a favorite takes two steps: command 5010 opens a TextInputScreen with this object as its
 * text box listener, then commandAction checks the typed name, tests uniqueness against DataStore
 * and saves the record.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public abstract class ActionMenuScreen extends NavigationState implements CommandListener {

	/**
	 * A new form is created for each 5010 command. commandAction dereferences it, so it must be
	 * set before any text box command arrives.
	 */
	private TextInputScreen favoriteForm;

	/**
	 * Cleared at the start of every commandAction and set true only after a favorite has been
	 * saved.
	 */
	public boolean favoriteAdded;

	/**
	 * Upper bound checked by canAddFavorite; the constructor sets it to 30.
	 */
	public int maxFavorites;


	public ActionMenuScreen(ScreenManager manager, int index) {
		super(manager, index);
		maxFavorites = 30;
	}

	/**
	 * Only batches with startIndex 7 are handled. With a callback it removes message 2000, calls
	 * RouteChecker.showProvisionError and returns a fixed code; without one it returns this
	 * screen's priority. Any other batch yields 0.
	 */
	public int handleEvent(WaypointBatch batch) {
		if (batch.startIndex == 7) {
			if (batch.callback != null) {
				super.screen.removeMessage(2000);
				RouteChecker.showProvisionError(batch, super.screen);
				return 0xffffb1e0;
			}
			return super.priority;
		}
		return 0;
	}

	public String toString() {
		return null;
	}

	/**
	 * Applies the chosen map type and returns the next screen id. With a destination, its
	 * subAddress becomes the destination and setZoomLevel always runs. With null, setZoomLevel
	 * runs only when the current map type differs from mapType. The map view is hidden unless the
	 * priority is a special screen. The result is 1103 when priority is 1103, otherwise 1100.
	 */
	private int applyAndNavigate(int requestId, int mapType, Address destination) {
		if (destination != null) {
			MainScreenManager.getInstance().settings.setDestination(destination.subAddress);
			MainScreenManager.getInstance().settings.mapView.setZoomLevel(requestId, mapType);
		} else if (MainScreenManager.getInstance()
				.settings.mapView
				.getMapType() != mapType) {
			MainScreenManager.getInstance().settings.mapView.setZoomLevel(requestId, mapType);
		}
		if (!MainScreenManager.isSpecialScreen(super.priority)) {
			MainScreenManager.getInstance().settings.mapView.setVisible(false);
		}
		return super.priority == 1103 ? 1103 : 1100;
	}

	private void rememberSelection() {
		TreeNode node;
		if ((node = super.screen.getFocusedContent()) != null) {
			Address address;
			address = null;
			if (node.value != null && node.value instanceof Address) {
				address = (Address) node.value;
				LayoutWalker walker;
				CommandHandler[] items;
				if ((walker =
						MainScreenManager.getInstance().settings.walker) != null && (items = walker.items) != null) {
					for (int i = 0; i < items.length; i++) {
						// Matches by reference, not by equals, so only the exact object held by
						// the walker counts. On a match its index becomes selectedIndex; with no
						// match nothing changes.
						if (address == items[i]) {
							MainScreenManager.getInstance().settings.selectedIndex = (byte) i;
							return;
						}
					}
				}
			}
		}
	}

	public int handleCommand(int componentId, int methodId, int p2) {
		LocaleStrings strings;
		MapController state;
		strings = LocaleStrings.getInstance();
		state = MainScreenManager.getInstance().settings;
		switch (componentId) {
			case 306:
				// Needs a non-empty state stack. The top request gets the focused address, its
				// data is cleared, and it is pushed back for the requesting screen, shown next.
				ScreenRequest request = (ScreenRequest)
						MainScreenManager.getInstance().state.pop();
				request.address = getSelectedItem(3);
				request.data = null;
				MainScreenManager.getInstance().state.push(request);
				return request.screenId;

			case 5000:
				// Source pick: it is stored in cacheA and under this screen's priority key, and
				// the break returns 0.
				state.cacheA = getSelectedItem(1);
				state.putValue(super.priority, state.cacheA);
				break;

			case 5001:
				// Destination pick goes to cacheB, then screen 1121 is requested.
				state.cacheB = getSelectedItem(0);
				state.putValue(super.priority, state.cacheB);
				return 1121;
			case 5010:
				// With room left the name form opens at once. setListener routes the form's OK and
				// Cancel here, to commandAction, instead of to the form itself.
				if (canAddFavorite()) {
					favoriteForm = new TextInputScreen(5049, strings.lookup("WFavoritName"));
					favoriteForm.setListener(this);
					favoriteForm.exitFocus();
					break;
				}
				// Reached when the stored list already holds maxFavorites entries.
				super.screen.showErrorMessage(
						strings.lookup("EFavoritFull"),
						(byte) 4,
						new TreeNode(strings.lookup("CommandOk"), new Integer(0)),
						null);
				break;
			case 5041:
				// The four map-type commands differ only in their arguments: 5041 passes 0, 5042
				// passes 3, 5043 passes 2, and 5050 passes 1 with request id 50000.
				// buildMapMenu(excludeMode) drops the entry whose map type equals excludeMode.
				rememberSelection();
				state.putValue(super.priority, getSelectedItem(-1));
				return applyAndNavigate(-1, 0, getSelectedItem(-1));
			case 5042:
				rememberSelection();
				state.putValue(super.priority, getSelectedItem(-1));
				return applyAndNavigate(-1, 3, getSelectedItem(-1));
			case 5043:
				rememberSelection();
				state.putValue(super.priority, getSelectedItem(-1));
				return applyAndNavigate(-1, 2, getSelectedItem(-1));
			case 5044:
				state.stopAll();
				// The source becomes a new Address noted with the GPS text, and the destination is
				// the focused item. Navigation starts only if validateLocation accepts; otherwise
				// the break returns 0.
				Address address = new Address();
				address.note = strings.lookup("GPSPos");
				MainScreenManager.getInstance().settings.locationPending = false;
				state.cacheA = address;
				state.cacheB = getSelectedItem(-1);
				state.putValue(super.priority, state.cacheB);
				if (RouteChecker.validateLocation(super.screen, strings.lookup("GPSPos"), false, true)) {
					return startNavigation(true);
				}
				break;
			case 5045:
				// The data key and the returned screen id are both 1023, so the next screen finds
				// the address under its own id.
				state.putValue(1023, getSelectedItem(4));
				return 1023;
			case 5046:
				callPhone();
				break;

			case 5050:
				rememberSelection();
				state.putValue(super.priority, getSelectedItem(-1));
				return applyAndNavigate(50000, 1, getSelectedItem(-1));
			case 5051:
				Address coupon;
				// The focused value must be an Address. Its CouponContent text is shown after
				// message 2000 is cleared; empty content shows nothing.
				if (!TextUtils.isEmpty((coupon = (Address)
						super.screen.getFocusedContent().value).getAttribute("CouponContent"))) {
					super.screen.removeMessage(2000);
					super.screen.showErrorMessage(
							coupon.getAttribute("CouponContent"),
							(byte) 4,
							new TreeNode(strings.lookup("CommandOk"), new Integer(0)),
							null);
				}
				break;

			case 5052:
				MenuRecord record = (MenuRecord)
						super.screen.getFocusedContent().value;
				// Screen 120 opens with {record, "", MoreInfo text} unless field 22 equals the
				// game settings address and describeCount() is positive. In that case
				// describe(false) is shown in a dialog instead.
				if (!record.getField(22).equals(state.gameSettings.address) || record.describeCount() <= 0) {
					state.putValue(120, new Object[]{record, "", strings.lookup("MoreInfo")});
					return 120;
				}
				super.screen.showErrorMessage(
						record.describe(false),
						(byte) 4,
						new TreeNode(strings.lookup("CommandOk"), new Integer(0)),
						null);
				break;
			default:
				return super.handleCommand(componentId, methodId, p2);
		}
		return 0;
	}

	private boolean canAddFavorite() {
		TreeNode ps[];
		// There is room when DataStore returns null or fewer than maxFavorites entries; for
		// example 29 stored of 30 gives true, and 30 gives false.
		return (ps = DataStore.getInstance().loadItems()) == null || ps.length < maxFavorites;
	}

	/**
	 * requestType is not read. Every call also appends the address to settings.recordList, so cases
	 * that call this twice add it twice.
	 */
	public Address getSelectedItem(int requestType) {
		Address address;
		address = (Address) super.screen.getFocusedContent().value;
		MainScreenManager.getInstance().settings.recordList.add(address);
		return address;
	}

	public TreeNode isIntervalElapsed() {
		// Route menu with two entries. Each label is the SelectAs text joined directly to Src or
		// Dst, and they carry commands 5000 and 5001, which handleCommand handles.
		TreeNode optionNode = new TreeNode(LocaleStrings.getInstance().lookup("TRout"));
		optionNode.addChild(new TreeNode((new StringBuffer())
				.append(LocaleStrings.getInstance().lookup("SelectAs"))
				.append(LocaleStrings.getInstance().lookup("Src")).toString(), new Integer(5000)));
		optionNode.addChild(new TreeNode((new StringBuffer())
				.append(LocaleStrings.getInstance().lookup("SelectAs"))
				.append(LocaleStrings.getInstance().lookup("Dst")).toString(), new Integer(5001)));
		return optionNode;
	}

	public final TreeNode getMapMenu() {
		return buildMapMenu(-1);
	}

	/**
	 * excludeMode leaves out one entry, and -1 (as getMapMenu passes) leaves out none. The road
	 * entry also needs isRasterSupported() to return 1.
	 */
	public static TreeNode buildMapMenu(int excludeMode) {
		LocaleStrings strings;
		strings = LocaleStrings.getInstance();
		TreeNode mapMenu = new TreeNode(strings.lookup("TMap"));
		if (excludeMode != 0) {
			mapMenu.addChild(new TreeNode(strings.lookup("MMapVector"), new Integer(5041)));
		}
		if (excludeMode != 2) {
			mapMenu.addChild(new TreeNode(strings.lookup("MMapAerial"), new Integer(5043)));
		}
		if (excludeMode != 3) {
			mapMenu.addChild(new TreeNode(strings.lookup("MMapHybrid"), new Integer(5042)));
		}
		if (excludeMode != 1 && Settings.isRasterSupported() == 1) {
			mapMenu.addChild(new TreeNode(strings.lookup("MMapRoad"), new Integer(5050)));
		}
		return mapMenu;
	}

	public static TreeNode buildAddFavoriteItem() {
		return new TreeNode(LocaleStrings.getInstance().lookup("AddToFavorit"), new Integer(5010));
	}

	public static void addSelectedItem(TreeNode optionNode) {
		// Peeks at the top ScreenRequest without popping it and adds its data label and Integer
		// value as an entry. An empty stack adds nothing.
		if (!MainScreenManager.getInstance().state.isEmpty()) {
			ScreenRequest request = (ScreenRequest) MainScreenManager.getInstance().state.peek();
			optionNode.addChild(new TreeNode(request.data.label,
					(Integer) request.data.value));
		}
	}

	public final void callPhone() {
		Address address = (Address)
				super.screen.getFocusedContent().value;
		String number;
		// Field 20 holds the number, and null means no call is made. platformRequest gets "tel:"
		// plus the cleaned number; a ConnectionNotFoundException is only printed.
		if ((number = address.getField(20)) != null) {
			number = digitsOnly(number);
			try {
				((MIDlet) MainScreenManager.getInstance().settings
						.midlet).platformRequest((new StringBuffer()).append("tel:").append(number).toString());
			} catch (ConnectionNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Keeps a leading '+' and every digit and drops all else; for example "+12 (34)-5" gives
	 * "+12345", and null or "" gives "". The loop starts again at index 0, but '+' is not a digit,
	 * so it is not doubled.
	 */
	public static String digitsOnly(String string) {
		if (string == null || string.length() == 0) {
			return "";
		}
		int n = string.length();
		StringBuffer cleaned = new StringBuffer();
		if (string.charAt(0) == '+') {
			cleaned.append(string.charAt(0));
		}
		for (int i = 0; i < n; i++) {
			if (Character.isDigit(string.charAt(i))) {
				cleaned.append(string.charAt(i));
			}
		}
		return cleaned.toString();
	}

	public void commandAction(Command command, Displayable displayable) {
		favoriteAdded = false;
		LocaleStrings strings;
		strings = LocaleStrings.getInstance();
		// The form handles the command first: on OK it takes the trimmed text, returns to the
		// previous display and sends its tag.
		favoriteForm.commandAction(command, displayable);
		if (command == favoriteForm.okCommand) {
			Address record = getSelectedItem(2);
			// Empty names are refused only on special screens.
			if (MainScreenManager.isSpecialScreen(((NavigationState) this).priority)
					&& ((TextItem) favoriteForm)
					.text.equals("")) {
				((NavigationState) this).screen.showErrorMessage(
						strings.lookup("EFavoritNameEmpty"),
						(byte) 4,
						new TreeNode(strings.lookup("CommandOk"), new Integer(0)),
						null);
			} else {
				record.postalCode = ((TextItem) favoriteForm).text;
				if (!isUniqueFavorite(record)) {
					((NavigationState) this).screen.showErrorMessage(
							strings.lookup("EFavoritExist"),
							(byte) 4,
							new TreeNode(strings.lookup("CommandOk"), new Integer(0)),
							null);
				} else {
					if (MainScreenManager.isSpecialScreen(((NavigationState) this).priority)) {
						record.note = strings.lookup("FavoritFromMap");
					}
					DataStore.getInstance().saveItem(record);
					MainScreenManager.getInstance().settings.putValue(((NavigationState) this).priority, record);
					// The message is the TheItem text, a space, the version text plus a space when
					// it is non-empty, then the OkAdd text. For example, "Home" yields "<TheItem>
					// Home <OkAdd>" and "" yields "<TheItem> <OkAdd>".
					String msg = record.getVersionText();
					if (msg.length() > 0) {
						msg = (new StringBuffer()).append(msg).append(" ").toString();
					}
					favoriteAdded = true;
					((NavigationState) this).screen.showErrorMessage(
							(new StringBuffer())
									.append(strings.lookup("EFavoritTheItem"))
									.append(" ").append(msg)
									.append(strings.lookup("EFavoritOkAdd")).toString(),
							(byte) 4,
							new TreeNode(strings.lookup("CommandOk"), new Integer(0)),
							null);
				}
			}
		}
	}

	/**
	 * A duplicate is any stored favorite with the same subAddress, or with the same version text
	 * when that text is non-empty. With no stored list, every record is unique.
	 */
	public static boolean isUniqueFavorite(Address record) {
		TreeNode favorites[];
		if ((favorites = DataStore.getInstance().loadItems()) != null) {
			for (int i = 0; i < favorites.length; i++) {
				if (((Address) favorites[i].value).subAddress.equals(record.subAddress) ||
						(((Address) favorites[i].value).getVersionText()).equals(record.getVersionText()) &&
								!TextUtils.isEmpty(record.getVersionText())) {
					return false;
				}
			}

		}
		return true;
	}

}
