/*
 * Runs the startup screen: it shows the version and brand logo, starts the session once, and then
 * either moves to the next screen or shows an update, help or progress message depending on
 * settings. The constructor lays out the screen; each updateLed call asks settings for the next
 * action and passes it to handleStep, while handleEvent reacts to the logo loading and to server
 * answers, sending version text to checkUpdateRequired. Several steps set finished, which the next
 * updateLed consumes to return true instead of deferring to the parent. Buttons 300, 301 and 302
 * come back through handleCommand to download, postpone or continue.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final public class OpeningSequenceScreen extends NavigationState {

	// // Members
	private boolean introPending = true;
	/**
	 * Holds server help text; handleStep reloads it from settings before showing it, and
	 * openDownloadUrl reads its own URL from settings rather than this field.
	 */
	private String downloadUrl;
	/**
	 * Set by steps that changed what is shown; the next updateLed returns true once and clears it.
	 */
	private boolean finished = false;
	/**
	 * Static, so the session is started only once while the class is loaded, even if this screen
	 * is built again.
	 */
	private static boolean exitStarted = false;

	/**
	 * Last pending sound count displayed; -1 ensures the first positive count is always shown.
	 */
	private int lastSoundCount = -1;
	/**
	 * This flag and the next are set once an exit-only message is up; from then on updateLed
	 * returns false at once.
	 */
	private boolean exitBlocked = false;
	private boolean gpsExitBlocked = false;
	
	/**
	 * Guards handleStep so the help text is fetched and shown only on the first pass.
	 */
	public boolean downloadStarted = false;

	/**
	 * Constructor.
	 *
	 * @param aScreenUpdaterIn
	 *            screen manager to lay out
	 * @param aPriorityIn
	 *            screen id
	 */
	public OpeningSequenceScreen ( final ScreenManager aScreenUpdaterIn, final int aPriorityIn ) {
		super ( aScreenUpdaterIn, aPriorityIn );
		setupLayout ( aScreenUpdaterIn );
	}
    
	private void setupLayout ( ScreenManager aScreenUpdaterIn ) {
		
		// The version comes from the MIDlet-Version property; with no MIDlet or no such property
		// the label reads just v.
		aScreenUpdaterIn.addTitledText( 0, "label", "bottom-right", "v" + AppProperties.getInstance ().getProperty ( "MIDlet-Version", "" ) );
		
		
		// Multiplying before dividing keeps integer precision: 320 free pixels give 320*25/100 =
		// 80, whereas 320/100*25 would give 75.
		int uiDesiredLogoHeight = aScreenUpdaterIn.getFreeHeight() * 25 / 100;
		aScreenUpdaterIn.setHeightOverride( uiDesiredLogoHeight );
		
		aScreenUpdaterIn.showWaitingIndicator ();
		aScreenUpdaterIn.setSuspended ( false );
		
		// First attempt to show the logo; if it is not loaded yet, the resource event handled in
		// handleEvent tries again.
		isIntervalElapsed();
	}



	/**
	 * Shows the brand logo as page image once it has been loaded.
	 */
	private void isIntervalElapsed() {
		
		// The logo is shown only if its registry item has a label (it is loaded), a top screen
		// exists and acceptState has not yet cleared introPending.
		ImageRegistry imageRegistry = ImageRegistry.getInstance();
		TreeNode logoInput  = imageRegistry.getImageItem( "brand-logo-name" );
		Image logoImage = ( Image ) logoInput.value;
		
		// if label parameter is null, logo is not loaded
		if ( logoInput.label != null && screen.getTopScreen() != null && introPending ) {
			
			Image[] images = new Image[]{ logoImage };
			
			screen.setPageImages( images );
			
			finished = true;
		}
	} // end isIntervalElapsed
	
	/**
	 *
	 * @param command Command id
	 * @return next screen id, or 0
	 */
	public final int handleCommand ( int command, int pos, int grid ) {
		// Handled commands return 0; any other id goes to the shared menu handler, whose result is
		// returned.
		switch ( command ) {
		 		
			case 301: // not now button clicked
				// Choosing later sets settings.action to 1, which lets handleStep move on when the
				// next action is 101.
				MainScreenManager.getInstance().settings.action = 1;
			break;
		case 300: // download now button clicked
			openDownloadUrl();
		break;
		case 302: // continue button clicked
			// 302 is the Continue button of the help message and of the fallback message in
			// handleStep; it opens screen 101 and drops the waiting indicator.
			MainScreenManager.getInstance().showScreen( 101 );
			screen.removeWaiting();
			break;
		default:
			return MainScreenManager.getInstance ().handleMenuAction ( command );
		} // end switch
		return 0;
	}
	
	/**
	 * Action 101 is held back until settings.action is 1, meaning the version check passed or the
	 * user chose later; then the help text, if any, is shown with a Continue button (302), else
	 * screen 101 opens. Any other positive action opens its screen at once, and 0 or below does
	 * nothing.
	 */
	private void handleStep(int action) {
		if ( ( MainScreenManager.getInstance().settings.action == 1 ) && ( action == 101 ) ) {
			try {
				// After the first pass nothing more is fetched or shown, but finished is still set
				// on each call.
				if ( !downloadStarted ) {
					downloadUrl = MainScreenManager.getInstance().settings.getHelpText();
					downloadStarted = true;
					// Empty help text or the no-resource marker skips the message and opens screen
					// 101 directly.
					if ( !TextUtils.isEmpty( downloadUrl ) && !"No resource".equals( downloadUrl ) ) {
						screen.showErrorMessage( downloadUrl, (byte) 4, new TreeNode( LocaleStrings.getInstance ().loaded ? LocaleStrings.getInstance ().lookup ("BCont") : "Continue" , new Integer( 302 ) ), null );
					} else {
						MainScreenManager.getInstance().showScreen( action );
						screen.removeWaiting();
					}
				}
			} catch (Exception ex) {
				// Any exception while fetching or showing the help text falls back to a fixed
				// message with the same Continue command.
				screen.showErrorMessage( "Enjoy", (byte) 4, new TreeNode( "Continue", new Integer( 302 ) ), null );
			}
			finished = true;
		} else if ( action > 0 && action != 101 ) {
			MainScreenManager.getInstance().showScreen( action );
			screen.removeWaiting();
		}
	}
	
	public final boolean updateLed () {
		LocaleStrings _lc = LocaleStrings.getInstance ();
		
		// Falls back to a fixed word until locale strings are loaded; used for the Exit buttons
		// below.
		String exitString = _lc.loaded ? _lc.lookup ( "MExit" ) : "Exit";
		
		// Once an exit-only message is up, later calls do no work and return false.
		if ( exitBlocked || gpsExitBlocked ) {
			return false;
		}
		
		if ( MainScreenManager.getInstance().settings != null ) {
			// start the session only once
			if ( !exitStarted ) {
				exitStarted = true;
				
				registerScreen ();
				MainScreenManager.getInstance().settings.startSession ();
				
				// Car brand path: status 0 shows a no-GPS message with only an Exit button (305).
				// Status 1 or 2 with login state -1 or 0 polls the login state up to four times,
				// 10 seconds apart, blocking this call for up to 40 seconds; login state 1 shows
				// the registered-with-GPS message and blocks further work.
				if (Settings.getBrand().equalsIgnoreCase( "motorola_car" ) ) {
					MainScreenManager.getInstance().settings.setGpsUrl ( null, false );
					if ( MainScreenManager.getInstance().settings.getStatusCode() == 0 ) {
						exitBlocked = true;
						screen.showErrorMessage( ( LocaleStrings.getInstance ().lookup("M930RegNoGps") ), (byte) 4, null, new TreeNode( exitString, new Integer( 305 ) ) );
						return true;
					} else if ( ( MainScreenManager.getInstance().settings.getStatusCode() == 1 || MainScreenManager.getInstance().settings.getStatusCode() == 2 )
								&& ( MainScreenManager.getInstance().settings.loginState == -1 || MainScreenManager.getInstance().settings.loginState == 0 ) ) {
						for ( int i = 0; i < 4; ++i ) {
							try {
								Thread.sleep( 10000 );
							} catch( InterruptedException e ){
							}
							if ( MainScreenManager.getInstance().settings.loginState != -1 ) {
								if ( MainScreenManager.getInstance().settings.loginState == 1 ) {
									gpsExitBlocked = true; 
									screen.showErrorMessage( ( LocaleStrings.getInstance ().lookup("M930RegWithGps") ), (byte) 4, null, new TreeNode( exitString, new Integer( 305 ) ) );
									return true;
								}
							}
						}
						
						if ( MainScreenManager.getInstance().settings.loginState == 1 ) {
							gpsExitBlocked = true; 
							screen.showErrorMessage( ( LocaleStrings.getInstance ().lookup("M930RegWithGps") ), (byte) 4, null, new TreeNode( exitString, new Integer( 305 ) ) );
							return true;						
						}
					}
				}
			}
			
			// Asked on every call, after the one-time session start.
			int action = MainScreenManager.getInstance().settings.nextAction();
			
			// Busy shows a one-second loading message and waiting shows sound download progress;
			// both set finished, and handleStep still runs afterwards.
			if ( MainScreenManager.getInstance().settings.busy ) {
				screen.showTimedMessage( LocaleStrings.getInstance ().lookup ("MsgLoadDict"), System.currentTimeMillis()+1000 );
				finished = true;
			}
			
			if ( MainScreenManager.getInstance().settings.waiting ) {
				showSoundProgress ();
				
				finished = true;
			}
			
			handleStep( action );
		}
		
		// finished is consumed here, giving one true result per set; otherwise the parent decides.
		if ( finished ) {
			finished = false;
			return true;
		} else {
			return super.updateLed ();
		}
	}
	
	/**
	 *
	 * @param msg event to handle
	 * @return 0
	 */
	public final int handleEvent ( WaypointBatch msg ) {
		MainScreenManager options = MainScreenManager.getInstance ();
		switch ( msg.startIndex ) {
		case 25:
			// Event 25 carries resource records; the first record's text names the loaded
			// resource, and only the brand logo is acted on.
			StringRecord[] pairs = ( StringRecord[] )msg.waypoints;
			
			String name = pairs[ 0 ].text;
			
			if ( name.equals ( "brand-logo-name" ) ) {
				isIntervalElapsed();
			}
			
			
			break;
		case 17:
			switch ( msg.endIndex ) {
			case 10:
				// Subtype 10 stores non-empty help text; subtype 9 passes the version text to
				// checkUpdateRequired when settings has a title.
				if ( !TextUtils.isEmpty ( options.settings.getHelpText () ) ) {
					downloadUrl = options.settings.getHelpText ();
				}
				break;
			case 9:
				if ( options.settings.hasTitle () ) {
					checkUpdateRequired ( options.settings.getTitle () );
				}
				break;
			} // end switch
			break;
		} // end switch
		return 0;
	} // end handleEvent

	
	/**
	 *  To get its name for debug.
	 *
	 * @return The logScreenId value
	 */
	public final String toString () {
		return "OpeningSequenceScreenManager";
	} // end toString
	
	/**
	 *  This method check for update.
	 *
	 * @param title download message.
	 */
	private void checkUpdateRequired ( String title ) {
		LocaleStrings _lc = LocaleStrings.getInstance ();
		
		// No answer, the no-resource marker or the request key itself count as up to date: action
		// 1 and no prompt.
		if ( title == null || "No resource".equals( title ) ) {
			MainScreenManager.getInstance().settings.action = 1;
			return;
		} else if ( title.equals ( ServerKeys.versionRequestKey ) ) {
			MainScreenManager.getInstance().settings.action = 1;
			return;
		}
		String message = "";
		boolean update = false;
		int cutIndex;
		String[] check;
		String currentVersion;
		
		// The first line holds the current version and the rest, if any, lists versions separated
		// by '^'. Example: 2.1, newline, 2.0^1.9 with own version 2.0 gives current 2.1, a
		// mismatch, then the list [2.0, 1.9], which contains 2.0, so the update is optional; own
		// version 1.8 would make it mandatory.
		if ( ( cutIndex = title.indexOf ( '\n' ) ) == -1 ) {
			currentVersion = title;
			
		} else {
			currentVersion = title.substring ( 0, cutIndex );
		}
		
		if ( Settings.getVersion().equals ( currentVersion ) ) {
			// step 2. current version correct.
			// no update
			MainScreenManager.getInstance().settings.action = 1;
			return;
		} else if ( cutIndex == -1 ) {
			MainScreenManager.getInstance().settings.action = 0;
		} else {
			// step 3. split all version into array
			title = title.substring ( currentVersion.length() + 1 );
			
			// The first line and its newline were cut off just above, so only the version list is
			// split.
			check = TextUtils.split ( title, '^' );
			
			// step 4. check if this version is in array or not
			MainScreenManager.getInstance().settings.action = 0;
			
			for ( int c = 0; c < check.length && update == false; c++ ) {
				if ( check[ c ].equals ( Settings.getVersion() ) ) {
					update = true;
				}
			}
		}
		
		if ( MainScreenManager.getInstance().settings.action != 1 ) {
			// step 5. if yes then show optional update
			// if not then show mandatory update
			if ( update == false ) {
				// Mandatory: Download now (300) and Exit (305), with no way to continue.
				message = _lc.lookup ( "BDownldNow" );
				
				// exit and download now buttons
				String part = _lc.loaded ? _lc.lookup ( "MExit" ) : LocaleStrings.exit;
				screen.showErrorMessage( ( LocaleStrings.getInstance ().lookup("message_must") ), (byte) 4, new TreeNode( message, new Integer( 300 ) ), new TreeNode( part, new Integer( 305 ) ) );
				return;
			}
			// Optional: Download now (300) or Later (301).
			message = _lc.lookup ( "BDownldNow" );
			String help = _lc.lookup ( "BDownldLater" );
			screen.showErrorMessage( LocaleStrings.getInstance ().lookup ("message_optional"), (byte) 4, new TreeNode( message, new Integer( 300 ) ), new TreeNode( help, new Integer( 301 ) ) );
		}
	} // end checkUpdateRequired
	
	/**
	 *  This method start the download.
	 */
	private static void openDownloadUrl () {
		// Settings value 59 is preferred; empty or the no-resource marker falls back to the
		// built-in download URL. After the platform request the app exits; if the request throws
		// ConnectionNotFoundException, the trace is printed and the app keeps running.
		try {
			String downloadUrl = MainScreenManager.getInstance().settings
					.getValue ( 59 );
			if ( TextUtils.isEmpty ( downloadUrl ) || downloadUrl.equals ( "No resource" ) ) {
				downloadUrl = Settings.getDownloadUrl();
			}
			
			( ( MIDlet )MainScreenManager.getInstance().settings.midlet ).
					platformRequest ( downloadUrl );
			MainScreenManager.getInstance().settings.midlet.exitApp ();
		} catch ( ConnectionNotFoundException e ) {
			e.printStackTrace ();
		}
	} // end openDownloadUrl
	
	

	/**
	 *  Attaches this screen to the settings.
	 */
	private void registerScreen () {
		MainScreenManager.getInstance().settings.handleResponse ( this );
	} // end registerScreen

	public final boolean acceptState( final MapController aStateIn ) {

		// Clears introPending so a logo loaded after this point is not shown.
		introPending = false;
		
		return super.acceptState( aStateIn );
	}

	private void showSoundProgress () {
		
		int soundCount = SoundPlayer.getInstance().pendingCount; 
		int count = SoundPlayer.getInstance().archiveCount;
		
		// Updates only when both counts are positive and the pending count changed since the last
		// display.
		if ( soundCount > 0 && count > 0 && soundCount != lastSoundCount ) {
			
			String intro_wait_txt = LocaleStrings.getInstance ().loaded ?
						LocaleStrings.getInstance ().lookup ("MsgLoadSound"): "Please wait, downloading sound files";
			
			// Pending counts below 10 get a leading zero: 3 of 12 reads 03/12.
			String progressStr = ( ( soundCount < 10 ) ? "0" + soundCount: "" + soundCount ) + "/" + count;
			
			String message = intro_wait_txt + " " + progressStr; 
					
			UIComponent loadMessageItem = screen.getItem( 2000 );
			
			// A count of 1, or no existing message item 2000, opens a new message; otherwise the
			// text of item 2000 is updated in place.
			if ( soundCount == 1 || loadMessageItem == null ) {
				// new message 
				screen.showErrorMessage( message, (byte) 4, null, null );
			} else {
				// update previous
				loadMessageItem.setText ( message );
			} 
			
			lastSoundCount = soundCount;
		}
		
		return;
	}


}
