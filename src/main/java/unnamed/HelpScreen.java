/*
 * Builds a help menu of eight localized, centered buttons with command ids 71 to 78 and a back
 * soft key with id 300, then looks up a value stored in the shared settings under this screen's
 * priority. acceptState stores the focused index under that same priority on the given
 * MapController before handing over to the superclass.
 */
package unnamed;

public final class HelpScreen extends MainMenuScreen {

	public HelpScreen(final ScreenManager sm, final int priorityParam) {
		super(sm, priorityParam);
		rememberSelection();
	}

	private void rememberSelection() {
		// Main selector
		screen.setTitle(LocaleStrings.getInstance().lookup("THlp"));
        screen.addNamedButton(71, "hv-center-button", LocaleStrings.getInstance().lookup("TTerms"));
        screen.addNamedButton(72, "hv-center-button", LocaleStrings.getInstance().lookup("TAbout"));
      	screen.addNamedButton(73, "hv-center-button", LocaleStrings.getInstance().lookup("TSearch"));
        screen.addNamedButton(74, "hv-center-button", LocaleStrings.getInstance().lookup("TMap"));
        screen.addNamedButton(75, "hv-center-button", LocaleStrings.getInstance().lookup("TRout"));
        screen.addNamedButton(76, "hv-center-button", LocaleStrings.getInstance().lookup("TTools"));
        screen.addNamedButton(77, "hv-center-button", LocaleStrings.getInstance().lookup("TFavorit"));
        screen.addNamedButton(78, "hv-center-button", LocaleStrings.getInstance().lookup("TagBVersion"));

		buildMenu();
		screen.showSecondaryText(300, LocaleStrings.getInstance().lookup("BBack"));
		// Apply the position stored for this screen
		Integer pos = (Integer) MainScreenManager.getInstance().settings.getData(priority);
		// With no stored entry the menu stays as built; otherwise the stored Integer is passed to
		// removeEntry.
		if (pos != null) {
			screen.removeEntry(pos.intValue());
		}
	}

	public boolean acceptState(final MapController v) {
		v.setOffset(priority, new Integer(screen.getFocusedIndex()));
		return super.acceptState(v);
	}

}
