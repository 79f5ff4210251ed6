/*
 * A TextItem button that paints its text as usual, then draws an optional icon flush with the
 * right edge, centred vertically and clipped to the parent's inner area.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A button with an icon inserted at the right side.
 */
public final class ImageButton extends TextItem {

	private Image icon;


	public ImageButton(String title, int id, String command) {
		this(title, id, "button", command);
	}


	/**
	 * Only this constructor sets an icon; the others leave it null, so paintContent draws text
	 * only.
	 */
	public ImageButton(String title, int id, String styleId, String command, Image icon) {
		this(title, id, styleId, command);
		this.icon = icon;
	}


	public ImageButton(String title, int id, String styleId, String command) {
		super(title, id, styleId, command, true);
	}


	public final void paintContent(int x, int y, int width, int height, Graphics g) {
		super.paintContent(x, y, width, height, g);
		if (icon != null) {
			// Right-aligns the icon: x 10, width 100 and an icon 16 wide give x 94. The vertical
			// offset is half of (height minus icon height).
			x = x + width - icon.getWidth();
			y = y + (height - icon.getHeight()) / 2;

			// The caller's clip is saved here and restored after drawing, so later painting is not
			// limited by the parent-inset clip.
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			g.setClip(parent.posX + parent.getLeftInset(),
					parent.posY + parent.getTopInset(),
					parent.width - parent.getLeftInset() - parent.getRightInset(),
					parent.height - parent.getTopInset() - parent.getBottomInset());
			g.clipRect(x, y, icon.getWidth(), icon.getHeight());
			g.drawImage(icon, x, y, Graphics.LEFT | Graphics.TOP);
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}
}
