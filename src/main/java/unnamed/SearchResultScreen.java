/*
 * Shows one page of search results held by the settings walker: a subtitle with the count or a
 * no-results line, a page indicator, previous and next buttons, one entry per non-null item, and
 * an options menu that the tertiary menu key also opens. The focused entry decides which options
 * are enabled, checked again on each focus change. Paging and city selection are handled as
 * commands that ask settings to navigate. Screen id 10231 is a variant that shows the head's title
 * instead of counts and hides the page line, call options and the options key. With no walker an
 * error message with Back is shown.
 */
package unnamed;

final public class SearchResultScreen extends ActionMenuScreen {
	
	/** Members */
	private boolean cityMode;
	/**
	 * Used only in city mode: command 64 and its label replace the usual selected item in the
	 * options menu.
	 */
	private int cityCommand = 0;
	private String cityLabel;
	/**
	 * Call, coupon and more-info entries are added to the options only when this is true.
	 */
	private boolean showCallOptions;
	
	public SearchResultScreen( final ScreenManager aScreenUpdaterIn, final int aPriorityIn ) {
		super( aScreenUpdaterIn, aPriorityIn );
		
		/** Main setup */
		buildResultList( aScreenUpdaterIn );
		// The layout is built before the title and status code are set from the screen id.
		setTitleFor( aPriorityIn );
	} 

	private void buildResultList( ScreenManager aScreenUpdater ) {
		
		showCallOptions = false;
		LocaleStrings languagePairsIn = LocaleStrings.getInstance ();
		
		aScreenUpdater.setTitle( languagePairsIn.lookup ("Rslts") );
		
		LayoutWalker currentRoute = MainScreenManager.getInstance().settings.walker;
		
		TreeNode menu = new TreeNode();
		
		if ( currentRoute != null ) {
			
			// How many results did we get back?
			CommandHandler[] searchCommandArrayIn = currentRoute.items;
			int totalResults = 0;
			if ( searchCommandArrayIn != null ) {
				
				// The items array can contain nulls; only non-null entries are counted and shown.
				for ( int i = 0, max = searchCommandArrayIn.length; i < max; i++ ) {
					
					if ( searchCommandArrayIn[ i ] != null ) {
						
						totalResults++;
					}
				}
				
				if ( totalResults == 0 ) {
					
					// 1a. No results, display line here
					aScreenUpdater.addTitledText( 62, "subtitle", "top-full",  languagePairsIn.lookup ("NoRslt") );
					
				} else {
					// 1b. Got results, display line here
					showCallOptions = ( currentRoute.target > 0 && priority != 10231 ) ? true : false;
					
					// City mode: range begin 112, finish 18 and a non-empty head field 5 switch
					// the title to city selection and the first menu entry to command 64.
					if ( ( currentRoute.range != null ) 
							&& ( currentRoute.range.begin == 112 ) 
							&& ( currentRoute.range.finish == 18 ) 
							&& !TextUtils.isEmpty( currentRoute.head.getField( 5 ) ) ) {
						
						cityMode = true;
						cityCommand = 64;
						cityLabel = languagePairsIn.lookup( "BSelectCity" );
						aScreenUpdater.setTitle( languagePairsIn.lookup( "BSelectCity" ) );
					}
					
					if ( priority != 10231 ) {
						
						// Singular or plural wording: 1 gives Found 1 Rslt, more give Founds n
						// Rslts, all localized.
						if ( currentRoute.end == 1 ) {
							
							aScreenUpdater.addTitledText( 62, "subtitle", "top-full", languagePairsIn.lookup ("Found") + " " + currentRoute.end + " " + languagePairsIn.lookup ("Rslt") );
							
						} else {
							
							aScreenUpdater.addTitledText( 62, "subtitle", "top-full", languagePairsIn.lookup ("Founds") + " " + currentRoute.end + " " + languagePairsIn.lookup ("Rslts") );
							
						}
						
					} else {
						aScreenUpdater.addTitledText( 62, "subtitle", "top-full", currentRoute.head.getTitle() );
					}
					
					// Pages of 9: end is integer-divided by 9 with a minimum of 1, and one page is
					// added for a remainder when end exceeds 9. End 20 gives 2 plus 1 = 3 pages; 9
					// gives 1; 5 gives 0, raised to 1.
					double showing;
					if ( ( showing = currentRoute.end / 9 ) == 0 ) {
						
						showing = 1;
						
					}
					
					int numberOfItems;
					if ( ( ( numberOfItems = currentRoute.end % 9 ) >= 1 ) && currentRoute.end > 9 ) {
						showing++;
					}
					
					if ( priority != 10231 ) {
						// Reads Page level/pages, e.g. Page 2/3.
						aScreenUpdater.addTitledText( 63, "subtitle-last",
						"top-full", languagePairsIn.lookup ("Page") + " " + currentRoute.level
							+ "/" + ( int )showing );
					}
					
					int jj = 0;
					
					// A previous-page button appears once the cursor is past the first page.
					if ( currentRoute.cursor > 0 ) {
						aScreenUpdater.addTextButton( 60, "top-full", "button", languagePairsIn.lookup ("LstPrv") );
						
						jj = 1;
					}
					
					
					// Go through the responses and add them
					for ( int i = 0, j = 0, max = searchCommandArrayIn.length; i < max; i++ ) {
						
						if ( searchCommandArrayIn[ i ] != null ) {
							
							// Each item adds itself with id 500 + j and shows the number j + 1,
							// where j counts only non-null items, so ids run 500, 501 and on
							// without gaps.
							searchCommandArrayIn[ i ].handleCommand( screen, 500 + j, j + 1, "select_label_wrapped", "top-full" );
							j++;
						}
					}
					
					// If we have more results than 9 + anything before it.	
					if ( ( currentRoute.cursor + ( 9 ) ) < currentRoute.end ) {
						
						aScreenUpdater.addNamedButton( 61, "top-full", languagePairsIn.lookup ("LstNxt") );
						jj = 1;
						
					}
					if ( jj != 0 ) {
						
						aScreenUpdater.removeEntry( 500 );
						
					}
					// The same item array backs the Options submenu of the primary menu and the
					// unlabeled tertiary menu 122.
					TreeNode[] temp = buildMenuItems( showCallOptions );
					
					TreeNode option = new TreeNode( temp );
					option.label = ( languagePairsIn.lookup ("MOptions") );
					TreeNode carat = new TreeNode( temp );
					carat.label = "";
					
					menu.addChild( option );
					if ( priority != 10231 ) {
						aScreenUpdater.showTertiaryMenu( 122, "", carat );
					}
				}
				// No Result or Address
			} else {
				// No items array: the range name is shown if present, else a no-results line when
				// end is 0.
				if ( ( currentRoute.range != null && !TextUtils.isEmpty( currentRoute.range.name ) ) ) {
					
					aScreenUpdater.addTitledText( 62, "subtitle", "top-full", currentRoute.range.name );
					
				} else if ( currentRoute.end == 0 ) {
					
					aScreenUpdater.addTitledText( 62, "subtitle", "top-full",  languagePairsIn.lookup ("NoRslt") );
					
				}
			}
			menu.addChild( new TreeNode( languagePairsIn.lookup( "THlp" ), new Integer( 302 ) ) );
			menu.addChild( new TreeNode( languagePairsIn.lookup ( "MMain" ), new Integer( 301 ) ) );
			
			aScreenUpdater.showPrimaryMenu ( 120, languagePairsIn.lookup ( "BMenu" ), menu ); 
			// Initial enabling of options runs only for real items outside screen 10231.
			if ( currentRoute.items != null && priority != 10231 ) {
				rememberSelection();
			}
		}
		aScreenUpdater.showSecondaryText ( 300, languagePairsIn.lookup ( "BBack" ) );
		
		if ( currentRoute == null ) {
			aScreenUpdater.showErrorMessage( languagePairsIn.lookup ( "ENoSearchCommit" ), (byte) 2, new TreeNode( languagePairsIn.lookup ( "BBack" ), new Integer( 300 ) ), null );
		}
	} // end buildResultList
	
	
	/**
	 *
	 * @param msg event to handle
	 * @return this screen's id for loaded attributes, else the parent's result
	 */
	public final int handleEvent ( WaypointBatch msg ) {
		// Events 10 and 9 return this screen's id; others go to the parent.
		switch ( msg.startIndex ) {
		case 10:
		case 9:
            return priority;
		} // end switch
		return super.handleEvent ( msg );
	} // end handleEvent
	
	/**
	 *  Handle Commands from the result, if a user selects on of them
	 *
	 * @param commandKey command id
	 * @return next screen id, or 0
	 */
	public final int handleCommand ( int commandKey, int position, int priority ) {
		// The priority parameter shadows the field: this.priority is the screen id, and the
		// parameter is only passed on to the parent.
		MapController model = MainScreenManager.getInstance().settings;
		switch ( commandKey ) {
		case -1:
			// -1 (focus change): Call is disabled first, then set again from the focused entry
			// except on screen 10231, where it stays disabled.
			screen.setItemsEnabled( 5046, false );
			if ( this.priority != 10231 ) {
				rememberSelection();
			}
			break;
		case 61:
			// Next (mode 2) and previous (mode 3) re-run the same search head, target and depth.
			model.navigateMode( model.walker.head, 2, model.walker.target, model.walker.depth );
			break;
		case 60:
			model.navigateMode( model.walker.head, 3, model.walker.target, model.walker.depth );
			break;
		case 64:
			// City chosen: the focused address is stored under this screen's id, missing fields
			// are filled from the search head, and navigation starts with the find type parsed
			// from gameSettings.address, which throws NumberFormatException if not numeric.
			// Returns 104 to move on.
			Address newSearchCriteria = model.walker.head;
			Address selectedAddress = ( Address )screen.getFocusedContent().value;
			model.putValue( this.priority, selectedAddress );
			
			Address tmpLoneFillerStation = selectedAddress.fillMissingFrom( newSearchCriteria );
			
			int findType = Integer.parseInt( model.gameSettings.address );
			
			screen.showWaitingIndicator();
			MainScreenManager.getInstance().settings.navigate( tmpLoneFillerStation, -1 ,findType );
			return 104;
			
		default:
			return super.handleCommand ( commandKey, position, priority );
		}
		return 0;
	} // end handleCommand
	
	/**
	 *  This method was used to initialize some option button.
	 */
	private void rememberSelection () {
		// A focused entry that is not an Address hides the options key and disables menu 1200 in
		// the catch below.
		try {
			Address address = ( Address )screen.getFocusedContent().value;
			// Call needs a non-empty field 20; coupon needs a CouponContent attribute.
			screen.setItemsEnabled ( 5046, ( address.getField ( 20 ).length () > 0 ) );
			
			
			screen.setItemsEnabled ( 5051, address.getAttribute( "CouponContent" ) != null );
			
			// sameCity compares address field 22 with gameSettings.address.
			boolean sameCity = address.getField( 22 ).equals( MainScreenManager.getInstance().settings.gameSettings.address );
			
			try {
				// More info: a different city without a locality line, or the same city with at
				// least one attribute besides Recommendation. Any exception here disables 5052.
				boolean addTrip = ( !sameCity && !( ( MenuRecord )address ).getLocalityLine() )
						|| sameCity && ( address.attributeCount() > 0 && address.getAttribute( "Recommendation" ) == null
							|| address.getAttribute( "Recommendation" ) != null && address.attributeCount() > 1 );
				
				// Example: the same city with only a Recommendation attribute has count 1, so the
				// second alternative needs more than 1 and fails, leaving More info off.
				screen.setItemsEnabled ( 5052, addTrip );
			} catch ( Exception e ) {
				screen.setItemsEnabled ( 5052, false );
			}
			
			screen.showMenuButton ( 122 );
			screen.setItemsEnabled ( 1200, true );
			
		} catch ( ClassCastException cce ) {
			// focused content is not an address entry
			screen.hideMenuButton ( 122 );
			screen.setItemsEnabled ( 1200, false );
		}
	}
	
	/** Methods */
	/**
	 *  To get its name for debug.
	 *
	 * @return The logScreenId value
	 */
	public final String toString () {
		return "Result (" + priority + ")";
	} // end toString
	
	private TreeNode[] buildMenuItems( boolean aAllowCall ) {
		LocaleStrings languagePairs = LocaleStrings.getInstance ();
		
		// The root's value 1200 is the id rememberSelection enables or disables; only its children
		// are returned.
		TreeNode follower = new TreeNode ( "" );
		follower.value = new Integer ( 1200 );
		
		if ( cityMode ) {
			cityCommand = 64;
			cityLabel = languagePairs.lookup ("BSelectCity");
			follower.addChild ( new TreeNode ( cityLabel, new Integer ( cityCommand ) ) );
		} else {
			addSelectedItem ( follower );
		}
		
		follower.addChild ( new TreeNode ( LocaleStrings.getInstance ().lookup ("Nav"), new Integer ( 5044 ) ) );
		follower.addChild ( getMapMenu () );
		
		// The route weather entry is added only when the weather flag is 1.
		int weather = Settings.isWeather();
		
		if ( weather == 1 ) {
			follower.addChild( new TreeNode( languagePairs.lookup ("TRouteWthFromMap"), new Integer( 5045 ) ) );
		}
		
		follower.addChild ( ActionMenuScreen.buildAddFavoriteItem() );
		
		follower.addChild ( isIntervalElapsed() );
		
		if ( aAllowCall ) {
			follower.addChild ( new TreeNode ( languagePairs.lookup ("Call"), new Integer ( 5046 ) ) );
			follower.addChild ( new TreeNode ( languagePairs.lookup ("MCOUPON"), new Integer ( 5051 ) ) );
			follower.addChild ( new TreeNode ( languagePairs.lookup ("MoreInfo"), new Integer ( 5052 ) ) );
		}
		
		// Children are copied into a plain array sized to the child count.
		TreeNode[] temp = new TreeNode[ follower.childCount() ];
		for ( int i = 0; i < follower.childCount(); i++ ) {
			temp[ i ] = follower.getChild( i );
		}

		return temp;
	}
	
	/**
	 *  Set the name of the title according to its screen ID.
	 *
	 * @param type ID of the current screen.
	 */
	private void setTitleFor ( int type ) {
		// Screen 107 takes its title from settings.routeIndex instead of its own id, so routeIndex
		// 108 gives status code 28. return and break end the same way here; ids not listed leave
		// title and status code unchanged.
		switch ( type == 107 ? MainScreenManager.getInstance().settings.routeIndex : type ) {
		case 104:
			title = ( LocaleStrings.getInstance ().lookup ("TRsltAdr") ) + "-" + ( LocaleStrings.getInstance ().lookup ("THlp") );
			statusCode = 26;
			break;
		case 105:
		case 106:
			title = ( LocaleStrings.getInstance ().lookup ("TRsltAdr") ) + "-" + ( LocaleStrings.getInstance ().lookup ("THlp") );
			statusCode = 29;
			return;
		case 108:
			title = ( LocaleStrings.getInstance ().lookup ("TRsltAdr") ) + "-" + ( LocaleStrings.getInstance ().lookup ("THlp") );
			statusCode = 28;
			return;
		case 109:
			title = ( LocaleStrings.getInstance ().lookup ("TRsltAdr") ) + "-" + ( LocaleStrings.getInstance ().lookup ("THlp") );
			statusCode = 27;
			break;
		case 10231:
			title = ( LocaleStrings.getInstance ().lookup ("TRouteWthFromMap") ) + "-" + ( LocaleStrings.getInstance ().lookup ("THlp") );
			statusCode = 44;
			break;
		}
	} // end setTitleFor
	
	public final boolean canExit() {
		int saved = MainScreenManager.getInstance().getSavedPosition();
		
		// Exit is refused when the saved position is 61 or 60, the paging command ids, or -1.
		if ( saved != 61 &&
		     saved != 60 &&
		     saved != -1 ) {
			return true;
		} else {
			return false;
		}
	}
}
