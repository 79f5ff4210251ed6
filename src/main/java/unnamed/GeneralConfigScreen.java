/*
 * Builds the general configuration screen: the constructor sets the title string and status code,
 * then fills the screen with account labels, a volume button, an optional lights button, a menu
 * and a back key. Events are ignored, commands go to the parent class and every state is accepted.
 */
package unnamed;

final public class GeneralConfigScreen extends MainMenuScreen {

	public GeneralConfigScreen( ScreenManager aScreenUpdaterIn, final int aScreenIdIn ) {
		super( aScreenUpdaterIn, aScreenIdIn );
		
		/** Main setup */
		canAddFavorite();
		rememberSelection();
	}

	/**
	 *  This method initialize general correct struct.
	 */
	private void rememberSelection() {
		
		LocaleStrings _lc = LocaleStrings.getInstance ();
		
		MapController settings = MainScreenManager.getInstance().settings;
		
		screen.setTitle ( _lc.lookup ("TGeneralConf") );
		// Guest sessions skip the user name and alias labels (ids 900 and 901).
		if ( !MainScreenManager.getInstance().settings.guest ) {
			screen.addLabel( 900, _lc.lookup ("un") + " : " + settings.gameSettings.userName );
			screen.addLabel( 901, _lc.lookup ("pw") + " : " + settings.gameSettings.alias );
		}
		screen.addNamedButton( 66, "center-button", _lc.lookup ("MSetVol") );
		
		// The lights button appears only when light support reports 1; it always uses command 65,
		// and only its label depends on blockSize: 20 gives IncreaseLights, any other value
		// DecreaseLights.
		if ( Settings.getLightSupport() == 1 ) {
	        
			if ( settings.gameSettings.blockSize == 20 ) {
				screen.addNamedButton( 65, "center-button",
			_lc.lookup ("IncreaseLights") );
			} else {
				screen.addNamedButton( 65, "center-button",
			_lc.lookup ("DecreaseLights") );
			}
		}
		
		// Menu entries carry their command ids as values: 302 for help, 301 for the main menu.
		TreeNode menu = new TreeNode();
		menu.addChild( new TreeNode ( _lc.lookup ("THlp"), new Integer( 302 ) ) );
		menu.addChild( new TreeNode ( _lc.lookup ("MMain"), new Integer( 301 ) ) );
		screen.showPrimaryMenu( 120, _lc.lookup ("BMenu"), menu );
		
		screen.showSecondaryText(300, _lc.lookup ("BBack") );
	}

	public final int handleEvent ( WaypointBatch msg ) {
		return 0;
	} // end handleEvent

	/**
	 *  To get its name for debug.
	 *
	 * @return The logScreenId value
	 */
	public final String toString () {
		return null;
	} // end toString

	public final int handleCommand( int commandKey, int position, int priority ) {
		
		return super.handleCommand( commandKey, position, priority );
	}

	/**
	 *  Set the title and the id of this screen.
	 */
	private void canAddFavorite() {
		title = ( LocaleStrings.getInstance ().lookup("TGeneralConf") ) + "-" + ( LocaleStrings.getInstance ().lookup ("THlp") );
		
		statusCode = 53;
	}

	/**
	 * Always true, so this screen accepts any state without inspecting it.
	 */
	public final boolean acceptState( final MapController aStateIn ) {
		
		return true;
	}
	
}
