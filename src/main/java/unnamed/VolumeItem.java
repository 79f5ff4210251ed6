/*
 * Adjusts the sound volume on a scale of five levels and commits the chosen level when the key is
 * pressed. The icons and the level list are static, so every instance shares them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class VolumeItem
  extends KeyItem
{
  public VolumeItem(int id, int x)
  {
    super(id, x);
  }
  
  public final int handleKey(int key, int event)
  {
    // Left or menu commits the chosen level and applies the volume from settings. It refreshes the
    // title sound icon, then removes this item and returns -1001.
    if ((key == GameScreen.keyLeft) || (key == GameScreen.keyMenu))
    {
      MainScreenManager.getInstance().settings.gameSettings.difficultyIndex = scaleIndex;
      SoundPlayer.getInstance().volume = MainScreenManager.getInstance().settings.gameSettings.getVolume();
      ((TitleIcons)getRootContainer().titleBar.getChildById(2006)).refreshSoundIcon();
      ((LayoutContainer)parent).removeChild(this);
      return -1001;
    }
    return super.handleKey(key, event);
  }
  
  /**
   * Loads each icon only while it is null, so repeated calls reuse the images loaded first.
   */
  public final void loadIcons()
  {
    if (getSoundOffImage() == null) {
      soundOffImage = LineDrawer.loadImage("notifications/sound_off.png");
    }
    if (getSoundOnImage() == null) {
      soundOnImage = LineDrawer.loadImage("notifications/sound_on.png");
    }
  }
  
  public final int[] getScales()
  {
    return volumeLevels;
  }
  
  public final Image getSoundOnImage()
  {
    return soundOnImage;
  }
  
  public final Image getSoundOffImage()
  {
    return soundOffImage;
  }
  
  /**
   * The label shows the percentage at the current index; index 2 gives "50%".
   */
  public final void drawLabel(Graphics graphics, int width, int height)
  {
    drawBar(graphics, width, height, volumeLevels[scaleIndex] + "%");
  }
  
  /**
   * Ordered from loudest to muted, so index 0 is 100 and index 4 is 0.
   */
  public static int[] volumeLevels = { 100, 75, 50, 25, 0 };
  private static Image soundOffImage = null;
  private static Image soundOnImage = null;
}
