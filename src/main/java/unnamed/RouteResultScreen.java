/*
 * Shows one page of route results from the settings' LayoutWalker, with Previous and Next buttons
 * around entries numbered from the page offset. Entries whose detail count is 1 are parent rows
 * marked "+" or "-" by their checked flag. The rows that follow a parent are shown only while that
 * parent is checked. Commands 60 and 61 request the previous and next page. Command 6300 toggles
 * the focused row and rebuilds the menu. Command -1 rebuilds the tertiary menu for whatever row is
 * focused. acceptState saves the focused item under the screen's priority, and the first build
 * restores focus from the settings data stored under that key.
 */
package unnamed;

public final class RouteResultScreen extends ActionMenuScreen {
	/**
	 * Equal to the priority passed in, and returned by handleEvent for event 4.
	 */
	private final int resultIndex;
	/**
	 * Copied from the checked flag of the last row toggled by command 6300. It picks the Collapse
	 * or Expand label in the tertiary menu.
	 */
	private boolean expanded;
	public LocaleStrings strings = LocaleStrings.getInstance();
	/**
	 * True only during the constructor's build, so focus is restored once and not on rebuilds
	 * after command 6300.
	 */
	private boolean building = false;

	public RouteResultScreen(ScreenManager mgr, int priority) {
		super(mgr, priority);
		resultIndex = priority;
		canAddFavorite();
		building = true;
		buildMenu(mgr);
		building = false;
	}

	private void buildMenu(ScreenManager mgr) {
		boolean checkedParent = false;
		mgr.setTitle(strings.lookup("RouteResult"));
		LayoutWalker walk = MainScreenManager.getInstance().settings.keyValue;
		// The condition comes down to: walk is not null and its items are not RouteSegment[]. The
		// items are then treated as TextEntry[].
		if (walk != null && (walk == null || walk.items == null || !(walk.items instanceof RouteSegment[])) ) {
			if (walk.cursor > 0) {				
				mgr.addTextButton(60, "top-full", "button", LocaleStrings.getInstance().lookup("LstPrv"));
			}
			TextEntry[] data = (TextEntry[])walk.items;
			if (data != null) {
				
				// The header count is walk.end, the total number of results, not the number shown
				// on this page.
				mgr.updateItemContent(62,  new TreeNode(strings.lookup("Found") + " " + walk.end + " " + strings.lookup("Rslts")));
				if (walk.cursor == 0) {
					mgr.addTitledText(62, "subtitle", "top-full",
						buildDestinationText());
				}
				for (int i=0; i < data.length; i++) {
					// Numbering continues from earlier pages: with remaining 10, the first row is
					// "11. ".
					int num = i + walk.remaining + 1;
					StringBuffer sb = new StringBuffer();
					sb.append(num).append(". ");
					sb.append(data[i].title);
					// detail must parse as a decimal integer. A count of 1 marks a parent row.
					Integer count = Integer.valueOf(data[i].detail);
					if(count.intValue() == 1){
						if(data[i].checked){
							mgr.addItemWithValue(500 + i, 
								new TreeNode("-"+sb.toString(), data[i]),
								"top-full", "select_label_wrapped_route");
							
							// checkedParent is carried into the following rows, so child rows
							// appear only after an expanded parent.
							checkedParent = true;
						}else{
							mgr.addItemWithValue(500 + i, 
									new TreeNode("+"+sb.toString(), data[i]),
									"top-full", "select_label_wrapped_route");
							checkedParent = false;
						}
					}else if(checkedParent){
						mgr.addItemWithValue(500 + i, 
								new TreeNode(sb.toString(), data[i]),
								"top-full", "select_label_wrapped_route");
					}
				}			
				// Shows Next only when results remain after this page: remaining 10, 10 rows and
				// end 25 give 20 < 25.
				if (walk.remaining + data.length < walk.end) {					
					mgr.addNamedButton(61, "top-full", strings.lookup("LstNxt"));
				}

				screen.removeEntry(500);
			}
			TreeNode menu = new TreeNode(); 
		    addSelectedItem(menu);
		    menu.addChild(rememberSelection());
		    menu.addChild(new TreeNode(strings.lookup("THlp"), new Integer(302)));
		    menu.addChild(new TreeNode(strings.lookup("MMain"), new Integer(301)));
		    mgr.showPrimaryMenu(120, strings.lookup("BMenu"), menu);
		} else {
			if (walk == null) {
				mgr.showErrorMessage(strings.lookup("ENoRoutCommit"), (byte) 2,
						new TreeNode(strings.lookup("BOk"), new Integer(0)), null);
			}
		}
		mgr.showSecondaryText(300, strings.lookup("BBack"));
		
		TreeNode tr = new TreeNode();
		if (expanded) {
			tr.addChild(new TreeNode(strings.lookup("Collapse"), new Integer(6300)));
		} else {
			tr.addChild(new TreeNode(strings.lookup("Expand"), new Integer(6300)));	
		}
		tr.addChild(getMapMenu());
		mgr.showTertiaryMenu(122, "", tr);
		Object fi;
		// Restores focus to the item stored under this screen's priority, but only while the
		// constructor is building.
		if (building && (fi = MainScreenManager.getInstance().settings.getData(priority)) != null && fi instanceof UIComponent) {
			mgr.setFocusedItem((UIComponent)fi);
		}
	}

	public final int handleEvent(WaypointBatch ctx) {
		switch (ctx.startIndex) {
			// If a range is present, this shows its name or, when the name is empty, a message
			// chosen by finish, and returns -20000. Without a range the method returns 0.
			case 20:
				{
					NamedRange rng = MainScreenManager.getInstance().settings.keyValue.range;
					if (rng != null) {
							String name;
							if (TextUtils.isEmpty(name = rng.name)) {
								if (rng.finish == 7) {
									name = strings.lookup("RouteTooLongForPedestrian");
								} else {
									name = strings.lookup("RouteNotFound");
								}
							}
							screen.addTitledText(63, "label_wrapped", "top-full", name);
						return -20000;
					}
				}
				break;
			case 4:	
				return resultIndex;
			default:
				break;
		}
		return 0;
	}

	public final int handleCommand(int command, int eventPriority, int focusedItem) {
			switch(command) {
			case 61:
					//view Next
				MainScreenManager.getInstance().settings.requestRouteWith(MainScreenManager.getInstance().settings.cacheA.subAddress,
						MainScreenManager.getInstance().settings.cacheB.subAddress, false, 2);
				return 0;
			case 60:
				//ViewPrevious
				MainScreenManager.getInstance().settings.requestRouteWith(MainScreenManager.getInstance().settings.cacheA.subAddress,
						MainScreenManager.getInstance().settings.cacheB.subAddress, false, 3);
				return 0;
			case 6300:
				{
					// Assumes the focused row holds a TextEntry. After toggling it, the screen is
					// refreshed and rebuilt so the row prefixes and menu labels follow the new
					// state.
					TextEntry te = (TextEntry)screen.getFocusedContent().value;
					te.toggle();
					UIComponent focused;
					expanded = te.checked;
					if ((focused = screen.scrollToFocused()) != null) {
						screen.setFocusedItem(focused);
					}
					screen.refresh();
					buildMenu(screen);
				}
				break;
			case -1:
				// If the focused value is not a TextEntry, the cast fails and the catch block
				// hides the menu button and disables items 1200.
				TreeNode tr1 = new TreeNode();
				try {
					TextEntry te = (TextEntry)screen.getFocusedContent().value;
					Integer count = Integer.valueOf(te.detail);
					
					// Only parent rows get an Expand or Collapse entry; other rows get just the
					// map menu.
					if(count.intValue() == 1 ){
						if (te.checked) {
							tr1.addChild(new TreeNode(strings.lookup("Collapse"), new Integer(6300)));
						} else {
							tr1.addChild(new TreeNode(strings.lookup("Expand"), new Integer(6300)));	
						}						
					}

				    tr1.addChild(getMapMenu());	
					
					screen.updateMenu(122,  tr1);
					screen.showMenuButton(122); 
					screen.setItemsEnabled(1200, true);
				} catch (ClassCastException cce) {
					screen.hideMenuButton(122);
					screen.setItemsEnabled(1200, false);
					
				}
				break;
			default:
				return super.handleCommand(command, eventPriority, focusedItem);
		}
			return 0;
	}
	
	public final String toString() {
		return "Result (" + resultIndex + ")";
	}
	
	private TreeNode rememberSelection() {  
	    TreeNode options = new TreeNode(strings.lookup("MOptions")); 
	    options.addChild(new TreeNode(strings.lookup("Nav"), new Integer(5044)));
	    options.addChild(getMapMenu());
	    if(Settings.isWeather() == 1){
	    	options.addChild(new TreeNode(strings.lookup("TRouteWthFromMap"), new Integer(5045)));
	    }
	    options.addChild(buildAddFavoriteItem());
	   options.addChild(isIntervalElapsed());
	   options.addChild(new TreeNode(strings.lookup("Call"), new Integer(5046)));
	   	    return options;
	}	
	
	public final Address getSelectedItem(int event) {
		// Wraps the focused row's target in a new Address. The event argument is not used.
		TextEntry e = (TextEntry)screen.getFocusedContent().value; 
		Address res = new Address();
		res.subAddress = e.target;		
		return res; 
	}
	
	private void canAddFavorite() {
		// Sets the title and status code, and runs before buildMenu in the constructor.
		title = strings.lookup("RouteResult") + "-" + strings.lookup("THlp");
		statusCode = 30;
	}
	
	public final boolean acceptState(MapController ns) {
		UIComponent item;
		// Stores the focused item under this screen's priority, or null when nothing is focused or
		// the focus is on an ImageButton.
		if ((item = screen.scrollToFocused()) != null && !(item instanceof ImageButton)) {
			ns.putValue(priority, item);
		} else {
			ns.putValue(priority, null);
		}
		
		return super.acceptState(ns);
	}
	
	public final boolean canExit() {
	    return false;
	}
	
	private String buildDestinationText() {
		StringBuffer sb = new StringBuffer();
		try {
			String[] token = new String[2];
			sb.append(LocaleStrings.getInstance().lookup("RoutDst")).append(" ");
			(TextUtils.getInstance()).formatDistance(Double.parseDouble(MainScreenManager.getInstance().settings.keyValue.name) * 1000.0, 
					MainScreenManager.getInstance().settings.gameSettings.speedIndex, token, false, true, true);
			sb.append(token[0]).append(" ");
			sb.append(token[1]).append('\n');
			sb.append(formatTravelTime(MainScreenManager.getInstance().settings.keyValue.value));
		}
		catch (Exception e) {
			
		}
		return sb.toString();
	}
	   	
	private static String formatTravelTime(String time) {
		LocaleStrings loc = LocaleStrings.getInstance();
		StringBuffer sb = new StringBuffer(loc.lookup("RoutTime"));
		sb.append(" ");
		
		// time is in seconds. 45 gives 0 minutes, shown as 1 minute. 3900 gives 65 minutes, shown
		// as one hour and 5 minutes. 7200 gives 120 minutes, shown as two hours with no minutes
		// part.
		int seconds = Integer.parseInt(time);
		int minutes = seconds / 60;
		int hours = minutes / 60;
		int left = minutes % 60;
		if (minutes < 60) {
			sb.append(String.valueOf(Math.max(1, minutes)));
			sb.append(" ").append(loc.lookup("RoutMin"));
		} else if (minutes == 60) {
			sb.append(loc.lookup("RoutHr"));
		} else {
			if (hours == 1) {
				sb.append(loc.lookup("RoutHr"));
			} else {
				if (hours == 2) {
					sb.append(loc.lookup("RoutTwoHrs"));
				} else {
					sb.append(String.valueOf(hours)).append(" ").append(loc.lookup("RoutHrs"));
				}
			}
			if (left > 0) {
				sb.append(" ").append(loc.lookup("And")).append(" ").append(String.valueOf(minutes % 60)).append(" ").append(loc.lookup("RoutMin"));
			}
		}
		return sb.toString();
	}

}
