/*
 * Handles key actions during a route demo: checking sound, raising, lowering and stopping the demo
 * speed, skipping, and starting. Each action works on the MapController settings captured at
 * construction, shows feedback through the screen manager, and returns an integer result code to
 * its caller.
 */
package unnamed;

public final class DemoController {
   private ScreenManager screen;
   private MapController state;

   public DemoController(ScreenManager screen) {
      this.screen = screen;
      this.state = MainScreenManager.getInstance().settings;
   }

   /**
    * When the charset setting equals the empty string, shows the no-sound error with one OK button
    * and returns 0. Otherwise it adds a volume bar item (id 1008) set to the current volume and
    * returns -1000.
    */
   public final int checkSound() {
      if(MainScreenManager.getInstance().settings.gameSettings.charset.equals("")) {
         this.screen.showErrorMessage(LocaleStrings.getInstance().lookup("MsgNoSound"), (byte)4, new TreeNode(LocaleStrings.getInstance().lookup("BOk"), new Integer(0)), (TreeNode)null);
         return 0;
      } else {
         VolumeItem volumeBar = new VolumeItem(1008, MainScreenManager.getInstance().settings.gameSettings.getVolume());
         this.screen.addKeyItem(volumeBar);
         return -1000;
      }
   }

   public final int onBrake() {
      if(this.state.isDemoRunning()) {
         // Speed changes in steps of 5 and only while the demo runs. Each change is followed by a
         // new hint.
         this.state.lowerDemoSpeed(5);
         this.showSpeedHint();
      }

      return 0;
   }

   public final int onAccel() {
      if(this.state.isDemoRunning()) {
         this.state.raiseDemoSpeed(5);
         this.showSpeedHint();
      }

      return 0;
   }

   public final int finishBrake() {
      if(this.state.isDemoRunning()) {
         // Repeats lowerDemoSpeed(5) until the speed is no longer positive.
         while(this.state.getDemoSpeed() > 0) {
            this.state.lowerDemoSpeed(5);
         }

         this.showSpeedHint();
      }

      return 0;
   }

   public final void showSpeedHint() {
      LocaleStrings strings = LocaleStrings.getInstance();
      int speed = this.state.getDemoSpeed();
      String speedText;
      // Integer arithmetic with truncation: a speed of 20 gives 36 * 20 / 10 = 72 KPH or 36 * 20
      // / 16 = 45 MPH.
      if(this.state.gameSettings.speedIndex == 0) {
         // Integer arithmetic truncates: a speed of 20 gives 36 * 20 / 10 = 72 KPH, or 36 * 20 /
         // 16 = 45 MPH.
         speedText = (36 * speed / 10) + " " + strings.lookup("KPH");
      } else {
         speedText = (36 * speed / 16) + " " + strings.lookup("MPH");
      }

      String hint = strings.lookup("msgRouteDemoBrake") + " " + speedText + " " + strings.lookup("msgRouteDemoAccel");
      this.screen.removeMessage(2000);
      // The hint replaces message 2000 and is shown until five seconds from now.
      this.screen.showTimedMessage(hint, System.currentTimeMillis() + 5000L);
   }

   public final int skipStep() {
      this.state.stopAll();
      return 1121;
   }

   public final int onStart(EventSink warnings) {
      // Acts only when the settings need attention and the flags setting is 2. It queues sound
      // 135, then notifies the settings, then the warning sink.
      if(this.state.needsAttention() && this.state.gameSettings.flags == 2) {
         SoundPlayer.getInstance().enqueueNumber(135);
         this.state.onStart();
         warnings.onStart();
      }

      return 0;
   }
}
