/*
 * Builds the main menu as a tree of localized labels tagged with integer command ids, shows it,
 * and turns a chosen id into a return code in handleCommand. buildMenu adds some entries only when
 * settings allow, then calls updateCommands, which enables or disables entries from the state of
 * the shared MapController reached through MainScreenManager. Help entries first set statusCode
 * and title through setHelpTopic and then pass command 302 to the inherited handler.
 */
package unnamed;

public abstract class MainMenuScreen extends ActionMenuScreen {

	public MainMenuScreen(ScreenManager screenmanager, int cmd) {
		super(screenmanager, cmd);
	}

	/**
	 * While the screen is busy the tree is not rebuilt; only the enabled flags are refreshed.
	 */
	public final void buildMenu() {

		if (((NavigationState)this).screen.isBusy()) {
			updateCommands();
			return;
		}

		LocaleStrings localestrings = LocaleStrings.getInstance();
		TreeNode rootnode = new TreeNode();
		TreeNode subnode = new TreeNode(localestrings.lookup("TSearch"));

		// Search entries 22 and 23 depend on the hasMatch and hasMismatch flags, and 24 on
		// isWeather returning 1.
		subnode.addChild(new TreeNode(localestrings.lookup("MSearchAdr"), new Integer(21)));

		if(MainScreenManager.getInstance().settings.gameSettings.hasMatch){
			subnode.addChild(new TreeNode(localestrings.lookup("MSearchPoi"),
					new Integer(22)));
		}

		if(MainScreenManager.getInstance().settings.gameSettings.hasMismatch){

		subnode.addChild(new TreeNode(localestrings.lookup("MSearchGP"),
				new Integer(23)));
		}
		if (Settings.isWeather()==1)
		{
				subnode.addChild(new TreeNode(LocaleStrings.getInstance().lookup("TRouteWthFromMap"), new Integer(24)));
		}
		subnode.addChild(new TreeNode(LocaleStrings.getInstance().lookup("MLastRes"),new Integer(25)));
		rootnode.addChild(subnode);
		// subnode is reassigned for each group; rootnode keeps the groups already added.
		subnode = new TreeNode(	localestrings.lookup("TRout"));
		subnode.addChild(new TreeNode(localestrings.lookup("MRout"),new Integer(3)));

		subnode.addChild(new TreeNode(localestrings.lookup("MRoutInstr"),new Integer(31)));
		subnode.addChild(new TreeNode(localestrings.lookup("NavCont"),new Integer(32)));
		subnode.addChild(new TreeNode(localestrings.lookup("MRoutConfig"),new Integer(33)));

		subnode.addChild(new TreeNode(localestrings.lookup("MRoutClean"), new Integer(34)));
		rootnode.addChild(subnode);
		rootnode.addChild(getMapMenu());
		rootnode.addChild(new TreeNode(localestrings.lookup("TFavorit"),new Integer(5)));
		subnode = new TreeNode(localestrings.lookup("TTools"));
		subnode.addChild(new TreeNode(localestrings.lookup("TRegConf"), new Integer(61)));
				// Entry 63 appears only for GPS type 1; id 33 appears here too, with the same
				// label as in the route group, so both run the same command.
				if(Settings.getGpsType()==1){
			subnode.addChild(new TreeNode(localestrings.lookup("BTSearch"), new Integer(63)));
		}
		subnode.addChild(new TreeNode(localestrings.lookup("GPSStatsTitle"), new Integer(68)));
		subnode.addChild(new TreeNode(localestrings.lookup("MRoutConfig"),	new Integer(33)));
			// Light support 1 gives the general settings entry 67, any other value the volume
			// entry 66.
			if(Settings.getLightSupport()==1){
		    subnode.addChild(new TreeNode(localestrings.lookup("TGeneralConf"), new Integer(67)));
		} else subnode.addChild(new TreeNode(localestrings.lookup("MSetVol"), new Integer(66)));
		subnode.addChild(new TreeNode(localestrings.lookup("TSms"), new Integer(64)));
		rootnode.addChild(subnode);
		subnode = new TreeNode(localestrings.lookup("THlp"));
		subnode.addChild(new TreeNode(localestrings.lookup("TTerms"), new Integer(71)));
		subnode.addChild(new TreeNode(localestrings.lookup("TAbout"), new Integer(72)));
		subnode.addChild(new TreeNode(localestrings.lookup("TSearch"), new Integer(73)));
		subnode.addChild(new TreeNode(localestrings.lookup("TMap"), new Integer(74)));
		subnode.addChild(new TreeNode(localestrings.lookup("TRout"), new Integer(75)));
		subnode.addChild(new TreeNode(localestrings.lookup("TTools"), new Integer(76)));
		subnode.addChild(new TreeNode(localestrings.lookup("TFavorit"), new Integer(77)));
		subnode.addChild(new TreeNode(localestrings.lookup("TagBVersion"), new Integer(78)));

		rootnode.addChild(subnode);
		((NavigationState)this).screen.showPrimaryMenu(120,
							  localestrings.lookup("BMenu"), rootnode);
		// Runs after showPrimaryMenu so the enabled flags are set on the tree just shown.
		updateCommands();

	}

	/**
	 * Most ids map straight to a screen code; ids not listed go to the inherited handler.
	 */
	public int handleCommand(int cmd, int i, int j) {

		LocaleStrings localestrings = LocaleStrings.getInstance();

		switch (cmd) {
		case 21: // '\025'
			return 1021;

                case 22: // '\026'
                         // Returns whatever RouteChecker gives, with true for id 22 and false for
                         // 23.
                         return RouteChecker.selectRoutes(true);

                case 23: // '\027'
                         return RouteChecker.selectRoutes(false);

		case 24:
			return 1023;

		case 25: // '\031'
			return 107;

		case 31: // '\037'

			// Unless the stored items are a TextEntry array, the map is loaded from the two cached
			// sub-addresses before 113 is returned; updateCommands also enables 31 for a
			// RouteSegment array, which takes this loading path.
			if ((MainScreenManager.getInstance().settings.keyValue == null) || (MainScreenManager.getInstance().settings.keyValue.items == null) || !(MainScreenManager.getInstance().settings.keyValue.items instanceof TextEntry[]))

			{

				MainScreenManager.getInstance().settings.loadMap(MainScreenManager.getInstance().settings.
						cacheA.subAddress, MainScreenManager.getInstance().settings.cacheB.subAddress, false);
			}
			return 113;

		case 33: // '!'
			return 1122;

		case 32:
			// Resumes the pending route before returning 111; updateCommands enables 32 only while
			// hasPendingRoute is true.
			MainScreenManager.getInstance().settings.resume();

			return 111;

		case 3:
			return 1121;

		case 5:
			return 114;

		case 61: // '='
			return 1161;

		case 66:
			// An empty charset shows the MsgNoSound error and returns 0; otherwise a VolumeItem
			// starting at the current volume is added and -1000 returned.
			if(MainScreenManager.getInstance().settings.gameSettings.charset.equals(""))
			{

				((NavigationState)this).screen.showErrorMessage(localestrings.lookup("MsgNoSound"), (byte)4,

						new TreeNode(localestrings.lookup("BOk"), new Integer(0)), null);

				return 0;

			}
			VolumeItem volumeitem;
			((NavigationState)this).screen.addKeyItem(volumeitem = new VolumeItem(1008, MainScreenManager.getInstance().settings.gameSettings.getVolume()));

			return -1000;

		case 65:
			// Toggles the lights and flashes them, then returns the same code as id 67.
			MainScreenManager.getInstance().settings.gameSettings.toggleLights();
			((NavigationState)this).screen.flashLights(true);

			return 1165;

		case 63:
			return 1163;

		case 64: // '@'
			return 1164;

		case 67:
			return 1165;

		case 68: // 'D'
			return 1166;

		case 5053:
			return 1162;

		case 71: // 'G'
			// Each help id sets its topic number and title, then runs inherited command 302 with
			// the same arguments.
			setHelpTopic(2, localestrings.lookup("TTerms"));
			return super.handleCommand(302, i, j);

		case 72: // 'H'
			setHelpTopic(1, localestrings.lookup("TAbout"));
			return super.handleCommand(302, i, j);

		case 73: // 'I'
			setHelpTopic(12, localestrings.lookup("TSearch"));
			return super.handleCommand(302, i, j);

		case 74: // 'J'
			setHelpTopic(14, localestrings.lookup("TMap"));
			return super.handleCommand(302, i, j);

		case 75: // 'K'
			setHelpTopic(13, localestrings.lookup("TRout"));
			return super.handleCommand(302, i, j);

		case 76: // 'L'
			setHelpTopic(15, localestrings.lookup("TTools"));
			return super.handleCommand(302, i, j);

		case 77: // 'M'
			setHelpTopic(31, localestrings.lookup("TFavorit"));
			return super.handleCommand(302, i, j);

		case 78: // 'N'
			// A missing MIDlet-Version property shows as an empty version.
			String message = "Application version: " + AppProperties.getInstance().getProperty("MIDlet-Version", "");
			message += "\n";
			message += "Build date: ";
			message += Settings.getBuildDate();
			message += "\n";
			message += "Build number: ";
			// The build code must parse as a decimal int, or Integer.parseInt throws
			// NumberFormatException and no message is shown.
			message += Integer.parseInt(Settings.getBuildCode());
			((NavigationState)this).screen.showMessageWithType(message, "small-message", (byte)4, new TreeNode(LocaleStrings.getInstance().lookup("BOk"), new Integer(0)), null);
			return 0;

		default:
			return super.handleCommand(cmd, i, j);
		}
	}

	/**
	 * Always null; no entry of this menu resolves to an Address.
	 */
	public final Address getSelectedItem(int nodeid) {
		return null;
	}

	/**
	 * statusCode holds the topic number; the title is the topic label, a hyphen and the localized
	 * THlp text.
	 */
	public final void setHelpTopic(int i, String s) {
		LocaleStrings localestrings = LocaleStrings.getInstance();
		((NavigationState)this).statusCode = i;

		((NavigationState)this).title = s + "-" + localestrings.lookup("THlp");
	}

	/**
	 * Sets each entry's enabled flag from the map controller: 31 when keyValue holds TextEntry or
	 * RouteSegment items, 25 when walker has items, 32 when a route is pending, 34 when nothing
	 * needs attention and either cache has a sub-address.
	 */
	public final void updateCommands() {
		MapController mapcontroller = MainScreenManager.getInstance().settings;
		((NavigationState)this).screen.setItemsEnabled(31,
													   (MainScreenManager.getInstance().settings.keyValue != null &&
			 (MainScreenManager.getInstance().settings.keyValue.items != null &&

				  ((MainScreenManager.getInstance().settings.keyValue.items instanceof TextEntry[]) ||

   ((MainScreenManager.getInstance().settings.keyValue.items instanceof RouteSegment[]))
				   ))));


		boolean flag = MainScreenManager.getInstance().settings.walker != null &&


					   MainScreenManager.getInstance().settings.walker.items != null;

		((NavigationState)this).screen.setItemsEnabled(25, flag);

		((NavigationState)this).screen.setItemsEnabled(32, MainScreenManager.getInstance().settings.hasPendingRoute());

		// && binds tighter than ||, so this reads: not needsAttention, and either cacheA with a
		// subAddress or cacheB with a subAddress.
		boolean flag3 = !mapcontroller.needsAttention() && (mapcontroller.cacheA != null &&

				  mapcontroller.cacheA.subAddress != null ||
				  mapcontroller.cacheB != null &&
				  mapcontroller.cacheB.subAddress != null);
		((NavigationState)this).screen.setItemsEnabled(34, flag3);

	}

}
