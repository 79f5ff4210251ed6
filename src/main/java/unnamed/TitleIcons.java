/*
 * Builds the title-bar container that holds an optional GPS icon and a sound icon. The icon
 * positions are read once from the size options into static fields shared by every instance. The
 * sound icon is added as child 2005, and refreshSoundIcon later swaps its image to match the
 * volume.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class TitleIcons extends LayoutContainer {

	private static int gpsIconX = -1;

	private static int gpsIconY = -1;

	private static int soundIconX = -1;

	private static int soundIconY = -1;

	private static int[] iconPositions = null;

	public TitleIcons(int id, String gps) {
		super(id, "title-icons", "title-icons", false);

		// Positions are loaded once and reused by every later instance.
		if (iconPositions == null) {
			iconPositions = Settings.getSizeOptions();
			gpsIconX = iconPositions[ 0 ];
			gpsIconY = iconPositions[ 1 ];
			soundIconX = iconPositions[ 2 ];
			soundIconY = iconPositions[ 3 ];
		}

		TranslucentFill parent = this.style.getBackground();
		// Width follows the background image's width when the style's background is an ImageComponent.
		if (parent instanceof ImageComponent)
			this.width = ((ImageComponent) parent).getImageWidth();

		if (gps != null) {
			Image image = ImageRegistry.getInstance().getImage(gps);
			// Child id 2004 identifies the GPS icon.
			this.addChildAt(new ImageItem(2004, image, "gps-icon", "gps-icon"), gpsIconX, gpsIconY, (byte) 3);
		}

		String soundIcon = getSoundIconPath();
		if (soundIcon != null) {
			Image image = ImageRegistry.getInstance().getImage(getSoundIconPath());
			// Child id 2005 is how refreshSoundIcon finds this icon again.
			this.addChildAt(new ImageItem(2005, image, "sound-icon", "sound-icon"), soundIconX, soundIconY, (byte) 3);
		}
	}

	private static String getSoundIconPath() {
		GameSettings settings = MainScreenManager.getInstance().settings.gameSettings;
		// An empty charset means no sound icon; otherwise the volume selects the on or off image.
		if (settings.charset.equals("")) {
			return null;
		} else {
			if (settings.getVolume() > 0)
				return "notifications/sound_on.png";
		}
		return "notifications/sound_off.png";
	}

	public final void refreshSoundIcon() {
		String icon = getSoundIconPath();
		if (icon != null) {
			Image image = ImageRegistry.getInstance().getImage(getSoundIconPath());
			UIComponent soundMenu = getChildById(2005);
			// Only an existing sound icon is updated; no icon is added when it was not created in
			// the constructor.
			if (image == null || soundMenu == null)
				return;
			((ImageItem) soundMenu).setImage(image);
		}

	}
}
