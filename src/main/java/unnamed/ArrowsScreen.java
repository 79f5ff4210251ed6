/*
 * Shows a turn-by-turn navigation screen: it places widgets under fixed item ids on the screen
 * manager and refreshes them as the shared MapController session changes. The ids are 1000 for the
 * next-turn icon, 1001 for the current street, 1002 for the next-street label, 1003 for time left,
 * 1005 for distance left, 1006 for distance to the turn and 1007 for the progress bar. The
 * constructor registers on the session, then builds either the compact layout (brand motorola_car)
 * or the full one from the session's current segments and figures, running a layout pass before
 * placing the icon. The public callbacks onKey, onChange, onStart and onDone rewrite those items
 * in place and set a flag, which updateLed reports once and clears. handleCommand turns menu
 * action ids into session or DemoController calls, and acceptState unregisters from the session
 * when the screen is left.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ArrowsScreen extends NavigationState implements EventSink {
  /**
   * Length of the current segment, used as the progress bar's total; the bar's value pair is
   * {total, total - distanceToTurn}, so 800 m with 300 m to go gives {800, 500}.
   */
  private int totalDistance = 500;
  /**
   * Set when the map action (11) is chosen; acceptState leaves a running demo alone only in that
   * case.
   */
  private boolean mapShown = false;
  /**
   * Strip of number glyphs; its height sets the height of the distance image, and
   * LayoutConfig.altSteps gives the x boundaries where each glyph is cut.
   */
  private static final Image numbersImage;
  /**
   * Set by every update path; updateLed returns true once for it and then clears it, so a burst of
   * updates yields a single redraw request.
   */
  private boolean changed = false;

  /**
   * Created anew by each fill method; several menu actions delegate to it and return its result.
   */
  private DemoController commands;

  /**
   * The three cached figures use any value below 0 as "unknown" and show an empty item; onKey
   * compares new values against them so unchanged figures are not reformatted.
   */
  private int timeLeft;
  private int distanceLeft;
  private int distanceToTurn;

  /**
   * Both segments are compared by reference in onChange, so only a different object triggers a
   * refresh.
   */
  private RouteSegment nextStep;
  private RouteSegment currentStep;

  /**
   * The session taken from MainScreenManager's settings; this screen registers on it as a listener
   * in the constructor and removes itself in acceptState.
   */
  private final MapController navSession;

  /**
   * Geometry written by layoutNormal or layoutTiny: textX is the icon's x and also the progress
   * bar's width, contentHeight is the y of both, iconWidth and progressHeight size them. These
   * fields must be computed before item 1000 is added.
   */
  private int textX = 0;
  private int contentHeight = 0;
  private int iconWidth = 0;
  private int progressHeight = 0;
  /**
   * The first buildMenu call shows the primary menu; later calls only replace its entries.
   */
  private boolean firstShow = true;
  /**
   * Static, so the speed hint in updateLed is shown at most once across all instances.
   */
  private static int shownCount = 0;
  /**
   * Per instance: the attention prompt in updateLed fires at most once per screen.
   */
  private boolean promptShown = false;

  static {
    // Loaded once when the class is initialised, before any instance computes a distance image
    // size.
    numbersImage = ImageRegistry.getInstance().getImage("app/numbers.png");
  }

  /**
   * The listener is registered before the items exist, so the fill methods read the session's
   * current values directly rather than waiting for callbacks.
   */
  public ArrowsScreen(final ScreenManager screen, final int priority) {
    super(screen, priority);

    navSession = MainScreenManager.getInstance().settings;
    navSession.addListener(this);
    setTitle();
    fillScreen(screen);
  }

  /**
   * Brand matching is case-insensitive; every brand other than motorola_car gets the full layout.
   */
  private void fillScreen (final ScreenManager screen) {
    final String brand = Settings.getBrand();
    if(!brand.equalsIgnoreCase("motorola_car")) {
      fillFullScreen(screen);

    } else {
      fillTinyScreen(screen);
    }
  }
  /**
   * Compact layout used for the motorola_car brand.
   */
  private void fillTinyScreen (final ScreenManager screen) {
    // Any exception ends the build at that step and is swallowed (the message is read and
    // discarded), so the items after that step are not added while construction still completes.
    try {
      commands = new DemoController(screen);
      String street;

      String[] plen = new String[2];

      screen.setTitle(null);
      String lbl = null;

      // nextStep must be set before nextStreetLabel, which reads it.
      currentStep = navSession.segmentFrom;
      nextStep = navSession.nextSegment;

      if(null != (street = nextStreetLabel())) {
        this.screen.addTitledText(1002, "nextStreet-tiny", "label-tiny", street);
      } else {
        this.screen.addTitledText(1002, "nextStreet-tiny", "label-tiny", "");
      }

      // Runs before the icon is placed because it sets textX, contentHeight, iconWidth and
      // progressHeight.
      this.layoutTiny(street);

      // Distance to the next turn
      distanceToTurn = navSession.distanceToTurn;
      if (distanceToTurn > -1) {
        // formatDistance fills the two-slot array, and the parts are joined with a space; here
        // item 1006 is plain text, unlike the image used in the full layout.
        TextUtils.getInstance().formatDistance(distanceToTurn, (navSession.gameSettings.speedIndex), plen, false, true, true);
        screen.addTitledText( 1006, "tbt-tiny-item", "tbtitem-tiny", TextUtils.getInstance().join(plen, " "));
      } else {
        screen.addTitledText( 1006, "tbt-tiny-item", "tbtitem-tiny", "");
      }

      Image imag = null;

      // Icon for the next turn
      nextStep = navSession.nextSegment;
      if (nextStep != null) {
        // Code 100 is handled as the destination throughout: destination icon, "Arrival" label and
        // a forced resize of the icon.
        if (nextStep.code != 100) {
          try {
            imag = nextStep.getIcon(this.iconWidth, progressHeight);
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        } else {
          imag = TurnIcons.destinationIcon(this.iconWidth, progressHeight);
        }
      } else {
        imag = ImageRegistry.getInstance().createBlankImage(this.iconWidth, progressHeight);
      }

      if(null != imag) {
        screen.addImageItemAt( 1000, imag, "next-turn", "next-turn", this.textX, this.contentHeight, (byte) 3);

        // The destination icon is resized to the computed icon box.
        if ((nextStep != null) && (nextStep.code == 100)) {
          final UIComponent itm = this.screen.getItem(1000);
          itm.resize(this.iconWidth, this.progressHeight);
        }
      }

      if (currentStep != null) {
          this.screen.addTitledText(1001, "current-street-tiny", "current-street-tiny", currentStep.street);
      } else {
        this.screen.addTitledText( 1001, "current-street-tiny", "current-street-tiny", "");
      }

      // Icons next to distance and time
      final ImageRegistry loader = ImageRegistry.getInstance();
      // Small 5x5 icons (or blanks of that size) sit beside the distance and time cards in this
      // layout.
      final Image distance_icon = loader.getImageOrBlank("notifications/distanceLeft_icon.png", 5, 5);
      final Image time_icon = loader.getImageOrBlank("notifications/timeLeft_icon.png", 5, 5);

      // Distance left
      distanceLeft = navSession.selectedC;
      String distance = "";
      if (distanceLeft > -1) {
        TextUtils.getInstance().formatDistance(distanceLeft, (navSession.gameSettings.speedIndex), plen, false, true, false);
        distance = TextUtils.getInstance().join(plen, " ");
      }
      // In the compact layout, distance and time are card items that carry their icon, rather than
      // separate image items.
      screen.addCardItem(1005, new TreeNode(distance), distance_icon, "tbtitem-tiny", "tbt-tiny-item-with-image", false);

      // Time left
      timeLeft = navSession.selectedB;
      String time = "";
      if (timeLeft > -1) {
        TextUtils.getInstance().formatDuration(timeLeft, plen);
        time = TextUtils.getInstance().join(plen, " ");
      }
      screen.addCardItem(1003, new TreeNode(time), time_icon, "tbtitem-tiny", "tbt-tiny-item-with-image", false);

      this.buildMenu();
    } catch (Exception ex) {
      ex.getMessage();
    }
  }


  /**
   * Unlike the compact layout, nothing here catches exceptions, so a failure propagates out of the
   * constructor.
   */
  private void fillFullScreen (final ScreenManager screen) {
    commands = new DemoController(screen);
    String street;

    String[] plen = new String[2];

    screen.setTitle(null);
    String lbl = null;


    // Distance to the next turn, drawn with the number glyphs
    distanceToTurn = navSession.distanceToTurn;
    Image disttm;
    if (distanceToTurn > -1) {
      TextUtils.getInstance().formatDistance(distanceToTurn, (navSession.gameSettings.speedIndex), plen, false, true, true);
      // The formatted distance is drawn with glyphs from the number strip into an image.
      disttm = renderDistance(TextUtils.getInstance().join(plen, " "), "tbtdistance");
    } else {
      // Placeholder of the same size renderDistance produces: 70% of canvas width by strip height
      // (a 240 px canvas gives 168 px).
      disttm = ImageRegistry.getInstance().createBlankImage(MainScreenManager.getCanvas().getWidth() * 70/100,
          numbersImage.getHeight());
    }
    screen.addImageItemLabeled( 1006, disttm, "title-image", "tbtdisttonextturn");

    nextStep = navSession.nextSegment;
    if (null != (street = nextStreetLabel())) {
      this.screen.addTitledText(1002, "nextStreet", "label", street);
    } else {
      this.screen.addTitledText(1002, "nextStreet", "label", "");
    }

    // Runs after the label is added and before the icon, since the label's wrapped height decides
    // where the icon and bar go.
    this.layoutNormal(street);

    // Icon for the next turn
    Image imag;
    nextStep = navSession.nextSegment;
    if (nextStep != null) {
      if (nextStep.code != 100) {
        imag = nextStep.getIcon(this.iconWidth, progressHeight);
      } else {
        imag = TurnIcons.destinationIcon(this.iconWidth, progressHeight);
      }
    } else {
      imag = ImageRegistry.getInstance().createBlankImage(this.iconWidth, progressHeight);
    }

    if(null != imag) {
      screen.addImageItemAt( 1000, imag, "next-turn", "next-turn", this.textX, this.contentHeight, (byte) 3);

      if ((nextStep != null) && (nextStep.code == 100)) {
        final UIComponent itm = this.screen.getItem(1000);
        itm.resize(this.iconWidth, this.progressHeight);
      }
    }

    // Progress bar
    screen.addNotice( 1007, "tbtitem", "progress-bar",
        0, this.contentHeight, this.textX, this.progressHeight, (byte) 3);

    currentStep = navSession.segmentFrom;
    if (currentStep != null) {
      // The segment length becomes the bar total; with no turn distance known, the pair {-1, -1}
      // is sent instead.
      totalDistance = currentStep.length;
      this.screen.updateItemContent(1007, new TreeNode(null, (distanceToTurn > -1)
          ? new double []{totalDistance, (totalDistance - distanceToTurn)} : new double []{-1, -1}));
      screen.addTitledText(1001, "tbtitem", "menubar", currentStep.street);
    } else {
      screen.addTitledText(1001, "tbtitem", "menubar", "");
    }

    // Distance and time left at the bottom, each with an icon
    final ImageRegistry loader = ImageRegistry.getInstance();
    final Image distance_icon = loader.getImageOrBlank("notifications/distanceLeft_icon.png", 24, 24);
    final Image time_icon = loader.getImageOrBlank("notifications/timeLeft_icon.png", 24, 24);

    // Both icons use id -111, so they are not addressed individually afterwards.
    screen.addImageItem(-111, distance_icon, "bottom-defined-when-created", 0);

    // Distance left
    distanceLeft = navSession.selectedC;
    if (distanceLeft > -1) {
      TextUtils.getInstance().formatDistance(distanceLeft, (navSession.gameSettings.speedIndex), plen, false, false, false);
      // The full layout formats with different flags than the compact layout and writes plain text
      // items.
      screen.addTitledText(1005, "tbt-small-item", "tbtitem", TextUtils.getInstance().join(plen, " "));
    } else {
      screen.addTitledText(1005, "tbt-small-item", "tbtitem", "");
    }

    screen.addImageItem(-111, time_icon, "bottom-defined-when-created", 0);

    // Time left
    timeLeft = navSession.selectedB;
    if (timeLeft > -1) {
      TextUtils.getInstance().formatDuration(timeLeft, plen);
      screen.addTitledText(1003, "tbt-small-item", "time-tbtitem", TextUtils.getInstance().join(plen, " "));
    } else {
      screen.addTitledText(1003, "tbt-small-item", "time-tbtitem", "");
    }

    this.buildMenu();

  }

  /**
   * Returns one of three labels: "CalcNewRoute" when there is no next segment, "Arrival" for code
   * 100, and "To " plus the street otherwise, except that an empty street yields "" rather than a
   * bare prefix.
   */
  private String nextStreetLabel() {
    if (nextStep != null) {
      if (nextStep.code != 100) {
        final String street = nextStep.street;
        if (TextUtils.isEmpty(street)) {
          return "";
        } else {
          return LocaleStrings.getInstance().lookup("To") + " " + street;
        }
      } else {
        return LocaleStrings.getInstance().lookup("Arrival");
      }
    } else {
      return LocaleStrings.getInstance().lookup("CalcNewRoute");
    }
  }

  /**
   * Rebuilds the whole menu from session state each time, so after pause, resume, stop or a light
   * toggle the entries match the new state. Every id added here is routed by handleCommand, with
   * 302 falling to the superclass.
   */
  private void buildMenu () {
    final LocaleStrings ls = LocaleStrings.getInstance();

    final TreeNode offTree = new TreeNode();
    offTree.addChild(new TreeNode(ls.lookup("MSetVol"),            new Integer(14)));
    offTree.addChild(new TreeNode(ls.lookup("MMap"),               new Integer(11)));
    offTree.addChild(new TreeNode(ls.lookup("TRoutNew"),           new Integer(13)));
    // Exactly one of stop, pause or continue appears at most: stop while a demo runs, pause while
    // attention is needed otherwise, and continue only for a paused pending route.
    if (navSession.needsAttention()) {
      if (navSession.isDemoRunning())
        offTree.addChild(new TreeNode(ls.lookup("StopNav"),   new Integer(12)));
      else
        offTree.addChild(new TreeNode(ls.lookup("NavPaus"),   new Integer(16)));
    } else {
      if((navSession.hasPendingRoute()) && (navSession.isPaused()))
        offTree.addChild(new TreeNode(ls.lookup("NavCont"),    new Integer(15)));
    }
    if (Settings.getLightSupport() == 1) {
      // The label depends on blockSize being 20; both entries send action 17, which toggles and
      // rebuilds this menu.
      if (MainScreenManager.getInstance().settings.gameSettings.blockSize == 20)
        offTree.addChild(new TreeNode(ls.lookup("IncreaseLights"),       new Integer(17)));
      else
        offTree.addChild(new TreeNode(ls.lookup("DecreaseLights"),       new Integer(17)));
    }

    offTree.addChild(new TreeNode(ls.lookup("THlp"),               new Integer(302)));
    offTree.addChild(new TreeNode(ls.lookup("MMain"),              new Integer(301)));

    // The extra entry appears only when logging is enabled.
    if (Logger.getLevel() > 0) {
      offTree.addChild(new TreeNode("Jitter Driver", new Integer(10)));
    }

    if (firstShow) {
      screen.showPrimaryMenu(120, ls.lookup("BMenu"), offTree);
      screen.showSecondaryText(11, ls.lookup("MMap"));
      firstShow = false;
    } else {
      screen.updateMenu(120, offTree);
    }


    // These three notices are added only while a demo runs; acceptState does not remove them.
    if (navSession.isDemoRunning()) {
      screen.addNoticeAt(49, 20);
      screen.addNoticeAt(51, 21);
      screen.addNoticeAt(48, 22);
    }

    // Hint notice only in display mode 2 while not calculating
    if ((navSession.gameSettings.flags == 2) && !navSession.isDemoRunning()) {
      screen.addNoticeAt(53, 23);
    } else {
      // Removing notice 53 otherwise keeps it from lingering after the mode or demo state changes.
      screen.removeScreenItem(53);
    }

  }

  /**
   * Returns 0 when the action was handled here, a fixed code for map (1103) or main menu (101),
   * the DemoController result for its actions, and the superclass result for anything else.
   */
  public final int handleCommand(final int actionId, final int widgetId, final int type) {
    switch(actionId) {
      case 11:
        // Recorded so that acceptState does not stop a running demo when the user only switches to
        // the map.
        mapShown = true;
        return 1103;
      case 301:
        return 101;
      case 12:
        MainScreenManager.getInstance().settings.stopAll();
        buildMenu();
        return 0;
      case 16:
        MainScreenManager.getInstance().settings.suspend();
        buildMenu();
        return 0;
      case 15:
        MainScreenManager.getInstance().settings.resume();
        buildMenu();
        return 0;
      case 13:
        return commands.skipStep();
      case 17:
        MainScreenManager.getInstance().settings.gameSettings.toggleLights();
        screen.flashLights(true);
        buildMenu();
        return 0;
      case 20:
        return commands.onBrake();
      case 23:
        if(navSession.hasPendingRoute()) {
          // Clearing nextStep means the next onChange with a non-null segment differs by reference
          // and redraws the label and icon.
          nextStep = null;
          return commands.onStart(this);
        }
        return 0;
      case 21:
        return commands.onAccel();
      case 22:
        return commands.finishBrake();
      case 14:
        return commands.checkSound();
      case 10:
        MainScreenManager.getInstance().settings.setOffset(-1000, -1000);
        return 0;
      case -1001:
        screen.setTitle(null);
        return 0;
      default:
        // Unhandled ids, including the help entry 302, go to the superclass.
        return super.handleCommand(actionId, widgetId, type);
    }
  }

  /**
   * Acts only on batches with startIndex 20 while the session needs attention and has a named
   * range: it shows that name as an error with an OK button and then stops the session. The return
   * value is always 0.
   */
  public final int handleEvent(final WaypointBatch e) {
    if(e.startIndex == 20) {
      if(MainScreenManager.getInstance().settings.needsAttention()) {
        final NamedRange ec = MainScreenManager.getInstance().settings.keyValue.range;
        if (ec != null) {
          screen.showErrorMessage(ec.name, (byte) 2,
              new TreeNode(LocaleStrings.getInstance().lookup("CommandOk"), new Integer(0)), null);
          MainScreenManager.getInstance().settings.stopAll();
        }
      }
    }
    return 0;
  }

  public final void onIdle() {}

  public final String toString() {
    return "ArrowsScreenManager";
  }

  /**
   * Each of the three figures is compared with its cached value, and only the changed ones are
   * reformatted and written back.
   */
  public final void onKey(final int newDistanceToTurn, final int newTimeLeft, final int newDistanceLeft) {
    if (this.distanceLeft != newDistanceLeft) {
      changed = true;
      distanceLeft = newDistanceLeft;
      if (distanceLeft > -1) {
        final String[] plen = new String[2];
        TextUtils.getInstance().formatDistance(distanceLeft, (navSession.gameSettings.speedIndex), plen, false, false, false);
        screen.updateItemContent(1005, new TreeNode(TextUtils.getInstance().join(plen, " "), null));
      } else {
        screen.updateItemContent(1005, new TreeNode("", null));
      }
    }
    if (this.timeLeft != newTimeLeft) {
      changed = true;
      timeLeft = newTimeLeft;
      if (timeLeft > -1) {
        final String[] plen = new String[2];
        TextUtils.getInstance().formatDuration(timeLeft, plen);
        // The time parts are joined with the single-argument join here, not with the explicit " "
        // separator used elsewhere.
        screen.updateItemContent(1003, new TreeNode(TextUtils.getInstance().join(plen), null));
      } else {
        screen.updateItemContent(1003, new TreeNode("", null));
      }
    }

    if (distanceToTurn != newDistanceToTurn) {
      changed = true;
      distanceToTurn = newDistanceToTurn;
      if (distanceToTurn > -1) {
        final String[] plen = new String[2];
        TextUtils.getInstance().formatDistance(distanceToTurn, (navSession.gameSettings.speedIndex), plen, false, true, true);
        // Item 1006 was created as text in the compact layout and as an image in the full layout,
        // so the update must send the matching content type.
        if (Settings.getBrand().equalsIgnoreCase("motorola_car")) {
          screen.updateItemContent(1006, new TreeNode(TextUtils.getInstance().join(plen, " "), null));
        } else {
          final Image[] words = new Image[1];
          words[0] = renderDistance (TextUtils.getInstance().join(plen, " "), "tbtdistance");
          screen.updateItemContent(1006, new TreeNode(null, words));
        }
        // The bar is refreshed only when the turn distance changes; with totalDistance 500 and 120
        // m left it receives {500, 380}.
        screen.updateItemContent(1007, new TreeNode(null, new double []{totalDistance, (totalDistance - distanceToTurn)}));
      } else {
        screen.updateItemContent(1007, new TreeNode(null, new double []{-1, -1}));
        // The bar's -1 pair and the cleared distance together show "unknown" for the next turn.
        clearTurnDistance();
      }
    }
  }

  /**
   * A different next segment refreshes the label, re-runs the layout and replaces the icon. A
   * different current segment updates the street and the bar total.
   */
  public final void onChange(final RouteSegment current, final RouteSegment next) {
    if(nextStep != next) {
      changed = true;
      nextStep = next;

      final String street = nextStreetLabel();
      if (street != null) {
        screen.updateItemContent(1002, new TreeNode(street,
            null));
      } else {
        screen.updateItemContent(1002, new TreeNode("",
            null));
      }

      // The layout is recomputed because the new label may wrap to a different number of lines,
      // which moves the icon and bar.
      if (Settings.getBrand().equalsIgnoreCase("motorola_car")) {
        this.layoutTiny(street);
      } else {
        this.layoutNormal(street);
      }

      // Icon for the next turn
      Image sm = null;
      if (next != null) {
        if (next.code != 100) {
          sm = next.getIcon(this.iconWidth, progressHeight);
        } else {
          sm = TurnIcons.destinationIcon(this.iconWidth, progressHeight);
        }
      } else {
        sm = ImageRegistry.getInstance().createBlankImage(this.iconWidth, progressHeight);
      }

      if(sm != null) {
        // The icon is removed and re-added because a new image replaces it, rather than its
        // content being updated.
        screen.removeMessage(1000);

        screen.addImageItemAt(1000, sm, "next-turn", "next-turn", this.textX, this.contentHeight, (byte) 3);

        // Blank and destination icons are resized to the icon box; this differs from the fill
        // methods, which resize only the destination icon.
        if ((next == null) || (next.code == 100)) {
          final UIComponent itm = screen.getItem(1000);
          itm.resize(this.iconWidth, this.progressHeight);
        }

        // The null check covers the compact layout, which never adds a progress bar.
        final UIComponent itm = screen.getItem(1007);
        if (itm != null) {
          itm.setY(this.contentHeight);
          itm.resize(this.textX, this.progressHeight);
        }
      }

    }
    if(currentStep != current) {
      changed = true;
      currentStep = current;
      if (currentStep != null) {
        // Only a new current segment changes the bar total; the bar itself is redrawn on the next
        // onKey.
        totalDistance = currentStep.length;
        final String curStreet = currentStep.street;
        if (curStreet == null) {
          screen.updateItemContent(1001, new TreeNode("", null));
        } else {
          screen.updateItemContent(1001, new TreeNode(curStreet, null));
        }
      } else {
        screen.updateItemContent(1001, new TreeNode("", null));
      }
    }
  }

  public final void onStart() {
    // Shows the recalculation text in the next-street label; onChange later replaces it.
    screen.updateItemContent(1002, new TreeNode(LocaleStrings.getInstance().lookup("CalcNewRoute"), null));
    changed = true;
  }

  /**
   * Arrival clears the street, turn distance, time and distance items, then sends the session's
   * cached codes back to it.
   */
  public final void onDone() {
    screen.updateItemContent(1002, new TreeNode(LocaleStrings.getInstance().lookup("Arrival"),   null));
    screen.updateItemContent(1001, new TreeNode("",   null));
    clearTurnDistance();
    screen.updateItemContent(1003, new TreeNode("",   null));
    screen.updateItemContent(1005, new TreeNode("",   null));

    MainScreenManager.getInstance().settings.sendCodes(MainScreenManager.getInstance().settings.cacheB.value);
    changed = true;
  }

  /**
   * Reports a redraw when the superclass or this screen has pending changes, and also ends the
   * light flash started by action 17.
   */
  public final boolean updateLed() {
    final boolean sup = super.updateLed();

    screen.flashLights(false);

    if (navSession.isDemoRunning() && shownCount < 1) {
      shownCount++;
      commands.showSpeedHint();
      changed = true;
    }

    if (!navSession.isDemoRunning() && navSession.needsAttention() && !promptShown) {
      promptShown = true;
      // The prompt is marked shown even when this priority and mode do not match, so it is skipped
      // for the rest of this screen's life; when shown it is timed to last 7 seconds from now.
      if ((priority == 1112) && (navSession.gameSettings.flags == 2))
        screen.showTimedMessage(LocaleStrings.getInstance().lookup("5ButtonMsgForRTTI"),
                    java.lang.System.currentTimeMillis() + 7000);
      changed = true;
    }

    // The flag is cleared whenever true is returned, so the same changes are reported only once.
    if (changed || sup) {
      changed = false;
      return true;
    } else {
      return false;
    }
  }

  /**
   * Empties item 1006: text in the tiny layout, a blank image of the distance size otherwise.
   */
  private void clearTurnDistance() {
    if (Settings.getBrand().equalsIgnoreCase("motorola_car")) {
      screen.updateItemContent(1006, new TreeNode("", null));
    } else {
      final Image[] words = new Image[1];
      words[0] = ImageRegistry.getInstance().createBlankImage(MainScreenManager.getCanvas().getWidth() * 70/100,
          numbersImage.getHeight());
      screen.updateItemContent(1006, new TreeNode(null, words));
    }
  }

  /**
   * Sets inherited fields: a combined title from two localized strings and status code 47.
   */
  private void setTitle () {
    title = LocaleStrings.getInstance().lookup("VoiceNav") + "-" +LocaleStrings.getInstance().lookup("THlp");
    statusCode = 47;
  }

  /**
   * Draws digits and the decimal point as slices of the number strip and other characters as text,
   * left to right, starting 3 px in. The output is 70% of canvas width and strip height; anything
   * past that width is clipped by the image bounds.
   */
  private static Image renderDistance(final String dist, final String decoration) {
    String presented;
    // The string is reordered for the theme's text direction before it is drawn character by
    // character.
    if (ThemeManager.isLeftToRight()) {
      presented = TextUtils.applyBidi(dist, false);
    } else {
      presented = TextUtils.applyBidi(dist, true);
    }

    final TextStyle style = ThemeManager.getStyle(decoration);
    final Image result = Image.createImage(MainScreenManager.getCanvas().getWidth() * 70/100,
                                           numbersImage.getHeight());

    final Graphics graph = result.getGraphics();

    int spaceIndex = 3;

    final int[] numsX = LayoutConfig.getInstance().altSteps;

    for (int i = 0; i < presented.length(); i++) {
      char cur;
      int numberSrc;
      if ((((cur = presented.charAt(i))>= '0') && ((cur <= '9')))) {
        // Digit d maps to index d + 1, so its glyph spans altSteps[d] to altSteps[d + 1]; '3'
        // becomes index 4 and is cut from altSteps[3] to altSteps[4].
        numberSrc = (presented.charAt(i) - 48) + 1;
      } else if (cur == '.') {
        // The decimal point is the last glyph of the number strip
        numberSrc = numsX.length - 1;
      } else {
        numberSrc = -1;
      }
      if (numberSrc > -1) {
        graph.drawRegion(numbersImage, numsX[numberSrc - 1], 0, numsX[numberSrc] - numsX[numberSrc - 1],
            numbersImage.getHeight(), 0, spaceIndex, 0, 0);
        // After a glyph, the cursor advances by the glyph width plus one space of the style font.
        spaceIndex = spaceIndex + (numsX[numberSrc] - numsX[numberSrc - 1]) +
            style.getFont().stringWidth(" ");
      } else  {
        graph.setFont(style.getFont());
        // Text is drawn so its line sits on the bottom of the strip: y is strip height minus line
        // height.
        TextUtils.drawText(graph, String.valueOf(cur), spaceIndex,
            (numbersImage.getHeight() - style.getLineHeight()), Graphics.TOP | Graphics.LEFT, style);
        spaceIndex = spaceIndex + style.getFont().charWidth(cur);
      }
    }

    return result;
  }

  /**
   * On leaving, a running demo is stopped unless the map was chosen, the screen stops listening to
   * the session and the hint notice 53 is removed.
   */
  public final boolean acceptState(final MapController tsm) {
    if (!mapShown && tsm.isDemoRunning())
      tsm.stopAll();

    navSession.removeListener(this);
    this.screen.removeScreenItem(53);

    return super.acceptState(tsm);
  }

  public final boolean isActive() {
    return false;
  }
  /**
   * Splits the free screen height into bands from the top: margin, distance image, wrapped
   * next-street label, icon and bar, then a reserved bottom area. The bottom area is the taller of
   * the two icons and one tbtitem row, plus another tbtitem row for the current street.
   */
  private void  layoutNormal (String street) {
    if (street == null) {
      street = "";
    }

    int pieceHeight = 0;
    final int pieceWidth = 0;


    final int height = this.screen.getFreeHeight();
    TextStyle style = ThemeManager.getStyle("body");
    int margin = style.getMargin((byte) 9)
        + style.getMargin((byte) 5);
    style.getMargin((byte) 11);
    style.getMargin((byte) 7);
    if (style.getBorder() != null) {
      margin += style.getBorder().rank;
    }
    // The body margin is subtracted twice, once for each end of the free height.
    final int availableHeight = height - (margin + margin);
    final int width = MainScreenManager.getCanvas().getWidth();

    pieceHeight = margin;
    int totalHeight = margin + availableHeight;

    // The distance image band is a percentage of the available height, taken from the format of
    // the distance item.
    int nextY = pieceHeight + availableHeight * ThemeManager.getFormat("tbtdisttonextturn").getMargin((byte) 3) / 100;

    // The number of wrapped lines varies, so the label height is computed here
    style = ThemeManager.getStyle("nextStreet");
    // pieceHeight first holds the label's wrap width: canvas width minus four style margins and
    // twice the border.
    pieceHeight = width;

    pieceHeight -= style.getMargin((byte) 8);
    pieceHeight -= style.getMargin((byte) 4);
    pieceHeight -= style.getMargin((byte) 10);
    pieceHeight -= style.getMargin((byte) 6);
    if(null != style.getBorder()) pieceHeight -= (style.getBorder().rank * 2);

    TextUtils.getInstance();

    final String[] drawLabel = TextUtils.wrapText(street, pieceHeight, style.getFont());

    pieceHeight = 0;
    final int step = style.getLineHeight();
    final int space = style.getMargin((byte) 15);
    // Lines times line height plus the gaps between them; 2 lines of 16 px with 2 px spacing give
    // 34 px before margins and border.
    pieceHeight = step * drawLabel.length + space * (drawLabel.length - 1);

    pieceHeight += style.getMargin((byte) 9);
    pieceHeight += style.getMargin((byte) 5);
    pieceHeight += style.getMargin((byte) 11);
    pieceHeight += style.getMargin((byte) 7);
    pieceHeight += ((style.getBorder() == null) ? 0 : style.getBorder().rank * 2);

    nextY += pieceHeight;

    // 24 px is kept if loading the icons throws.
    int currBottom = 24;
    int nextBottom = 24;
    pieceHeight = 0;

    try {
      final ImageRegistry loader = ImageRegistry.getInstance();
      final Image im1 = loader.getImageOrBlank("notifications/distanceLeft_icon.png", 24, 24);
      final Image im2 = loader.getImageOrBlank("notifications/timeLeft_icon.png", 24, 24);

      currBottom = im1.getHeight();
      nextBottom = im2.getHeight();

    } catch (Exception ex) {
    }

    style = ThemeManager.getStyle("tbtitem");
    pieceHeight = 0;

    pieceHeight += style.getLineHeight();
    pieceHeight += style.getMargin((byte) 9);
    pieceHeight += style.getMargin((byte) 5);
    pieceHeight += style.getMargin((byte) 11);
    pieceHeight += style.getMargin((byte) 7);
    pieceHeight += ((style.getBorder() == null) ? 0 : style.getBorder().rank * 2);

    // Example: totalHeight 280, nextY 120, icons 24 px and a 20 px tbtitem row give 280 - 24 - 20
    // - 120 = 116 px of height for the icon and bar.
    progressHeight = totalHeight - Math.max(Math.max(currBottom, nextBottom), pieceHeight) - pieceHeight - nextY;
    contentHeight = nextY;
    final FormatDef fmt = ThemeManager.getFormat("next-turn");
    // The icon takes a percentage of the width from the right edge; at 240 px with 30% it is 72 px
    // wide, starting at x 168.
    iconWidth = width * fmt.getMargin((byte) 1) / 100;
    textX = width - iconWidth;
  }

  /**
   * Same label measurement with the tiny style, but with no distance image band and no bottom
   * reservation, so everything below the label goes to the icon.
   */
  private void layoutTiny (String street) {
    if (street == null) {
      street = "";
    }

    int pieceHeight = 0;
    final int pieceWidth = 0;


    final int height = this.screen.getFreeHeight();
    TextStyle style = ThemeManager.getStyle("body");
    int margin = style.getMargin((byte) 9)
        + style.getMargin((byte) 5);
    style.getMargin((byte) 11);
    style.getMargin((byte) 7);
    if (style.getBorder() != null) {
      margin += style.getBorder().rank;
    }
    final int availableHeight = height - (margin + margin);
    final int width = MainScreenManager.getCanvas().getWidth();

    pieceHeight = margin;
    int totalHeight = margin + availableHeight;

    int nextY;
    // The number of wrapped lines varies, so the label height is computed here
    style = ThemeManager.getStyle("nextStreet-tiny");
    pieceHeight = width;

    pieceHeight -= style.getMargin((byte) 8);
    pieceHeight -= style.getMargin((byte) 4);
    pieceHeight -= style.getMargin((byte) 10);
    pieceHeight -= style.getMargin((byte) 6);
    if(null != style.getBorder()) pieceHeight -= (style.getBorder().rank * 2);

    TextUtils.getInstance();

    final String[] drawLabel = TextUtils.wrapText(street, pieceHeight, style.getFont());

    pieceHeight = 0;
    final int step = style.getLineHeight();
    final int space = style.getMargin((byte) 15);
    pieceHeight = step * drawLabel.length + space * (drawLabel.length - 1);

    pieceHeight += style.getMargin((byte) 9);
    pieceHeight += style.getMargin((byte) 5);
    pieceHeight += style.getMargin((byte) 11);
    pieceHeight += style.getMargin((byte) 7);
    pieceHeight += ((style.getBorder() == null) ? 0 : style.getBorder().rank * 2);

    // The label starts right after the top margin, and the icon band starts below the label.
    nextY = margin + pieceHeight;

    progressHeight = totalHeight - nextY;
    contentHeight = nextY;
    // The icon takes the width left over after the tiny item's percentage; 176 px with 40% gives
    // 176 * 60 / 100 = 105 px, placed at x 0.
    iconWidth = width * (100 - ThemeManager.getFormat("tbtitem-tiny").getMargin((byte) 1)) / 100;
    textX = 0;

  }

  /**
   * When the blob count is 33, the calling thread sleeps 7 seconds before restarting the session;
   * the superclass handler then runs in every case.
   */
  public final void onStateChanged(final boolean on, final KeyedBlob cache, final int id) {
    if (cache.count == 33) {
      try {
        java.lang.Thread.sleep(7000);
      } catch (final java.lang.InterruptedException ex) {
        ex.printStackTrace();
      }

      navSession.onStart();
    }

    super.onStateChanged(on, cache, id);
  }
}
