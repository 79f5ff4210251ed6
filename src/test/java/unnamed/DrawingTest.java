/*
 * Renders the first-run language screen and then the main menu in the emulator, and checks item by
 * item that each visible item has its colour to show without filling its whole box. It also opens
 * the main menu's drop-down and matches every entry's label to the dictionary. A second test lays
 * out two fixed-size boxes in a narrow container, so that an over-wide child must not keep the
 * next child from getting its own row.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * What the first-run language screen (11611) and the main menu (101) paint: every item shows its
 * text in its own colour over something else, the icons have art, and the main menu's list holds
 * the dictionary's words, drawn.
 */
public class DrawingTest {

	private static void assertDrawn(UIComponent item, int[] px) {
		// The colour checked comes from margin slot 3 of the item's style, masked to its 24 RGB
		// bits, and pixels measures it against the rendered frame px.
		int ink = UnnamedPhone.pixels(item, px, item.style.getMargin((byte) 3) & 0xFFFFFF);
		// The reading must lie strictly between zero and width times height, so a zero-size item,
		// a reading of zero or one covering the whole box fails.
		assertTrue(item + " is not drawn", item.width > 0 && item.height > 0 && ink > 0 && ink < item.width * item.height);
	}

	@Test
	public void languageScreenAndMainMenuAreDrawn() throws Exception {
		UnnamedPhone.start("user-name: demo\npassword: demo\n");
		UnnamedPhone.waitAt(11611, 30000);
		Thread.sleep(500);
		int[] px = UnnamedPhone.render();
		int[] ids = { -81, 102, 103, 104, 106, 120 };
		for (int i = 0; i < ids.length; i++) {
			assertDrawn(MainScreenManager.getInstance().mainMenu.getItem(ids[i]), px);
		}
		// The Apply button's art, not a black fill, lies under its label.
		assertEquals(0, UnnamedPhone.pixels(MainScreenManager.getInstance().mainMenu.getItem(106), px, 0));

		UnnamedPhone.chooseFirstLanguageAndVoice();
		UnnamedPhone.waitAt(101, 30000);
		Thread.sleep(500);
		px = UnnamedPhone.render();
		int[] icons = { 2, 34, 35, 5, 6, 7 };
		for (int i = 0; i < icons.length; i++) {
			UIComponent icon = MainScreenManager.getInstance().mainMenu.getItem(icons[i]);
			// An icon needs a positive content width, and its white reading must stay below its
			// area, so a reading that fills the whole box fails.
			assertTrue(icon + " has no art", icon.getContentWidth() > 0 && UnnamedPhone.pixels(icon, px, 0xFFFFFF) < icon.width * icon.height);
		}
		assertDrawn(MainScreenManager.getInstance().mainMenu.getItem(120), px);
		assertDrawn(MainScreenManager.getInstance().mainMenu.getItem(304), px);

		// The left soft key opens the drop-down held by item 120, whose entries are read after
		// this fresh render.
		UnnamedPhone.press(UnnamedPhone.LEFT_SOFT);
		px = UnnamedPhone.render();
		DropDownItem menu = (DropDownItem) MainScreenManager.getInstance().mainMenu.getItem(120);
		int[] entries = { 1200, 1201, 1202, 5, 1204, 1205 };
		String[] keys = { "TSearch", "TRout", "TMap", "TFavorit", "TTools", "THlp" };
		for (int i = 0; i < entries.length; i++) {
			UIComponent entry = menu.getItemsOfType(entries[i])[0];
			assertEquals(LocaleStrings.getInstance().lookup(keys[i]), entry.getLabel());
			assertDrawn(entry, px);
		}
		// Pins the first entry to the literal Search, so the lookup above is checked against a
		// known value and not only against itself.
		assertEquals("Search", menu.getItemsOfType(1200)[0].getLabel());
	}

	/** A fixed-size box for layout cases. */
	private static final class Box extends UIComponent {
		private final int w, h;

		Box(int tag, int w, int h) {
			super(tag, "body", "top-left", false);
			this.w = w;
			this.h = h;
		}

		/**
		 * Content size is fixed by the constructor; the other overrides paint nothing, hold
		 * nothing and answer every key with -1.
		 */
		public int getContentWidth() { return w; }
		public int getContentHeight() { return h; }
		public void paintContent(int x, int y, int width, int height, javax.microedition.lcdui.Graphics g) { }
		public Object getContent() { return null; }
		public void setContent(Object content) { }
		public void setText(String text) { }
		public String getLabel() { return null; }
		public int handleKey(int dimW, int dimH) { return -1; }
	}

	@Test
	public void aChildWiderThanTheBodyStillLetsEveryRowBePlaced() {
		LayoutContainer body = new LayoutContainer(1, "body", "body", false, false);
		body.posY = 50;
		body.width = 100;
		body.height = 200;
		Box wide = new Box(2, 150, 10);
		Box next = new Box(3, 20, 10);
		body.addChild(wide);
		body.addChild(next);
		// The body is 100 wide and the first box 150, yet both are placed: the wide box at the
		// body's top plus its inset (50 + inset here), and the next box directly under it, at that
		// value plus the wide box's laid-out height.
		body.layout(100, 100, 200, 200);
		assertEquals(body.posY + body.getTopInset(), wide.posY);
		assertEquals(wide.posY + wide.height, next.posY);
	}
}
