/*
 * Vertical scroll indicator for a LayoutContainer. scrollTo measures how far a child lies outside
 * the container's visible band, stores that distance in scrollOffset and shifts the container's
 * children by it. paintContent then draws a thumb sized and placed in proportion to that offset
 * and the container's content height.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollBar extends UIComponent {


	/**
	 * The container reads this through getMode, and only value 1 paints anything here.
	 */
	private byte mode;
	private LayoutContainer container;

	private int scrollOffset;

	public ScrollBar(LayoutContainer container, byte aMode, UIComponent parent) {
		//super Constructor
		super(Integer.MAX_VALUE - 1, "scrollbar", false);
		//set my parent
		setParent(parent);
		//set the scroll mode
		mode = aMode;
		//init the member
		scrollOffset = 0;
		//access the container
		this.container = (LayoutContainer)this.parent;
	}

	public final boolean animate() {
		return false;
	}

	public final Object getContent() {
		return "Scrollbar";
	}

	public final void setContent(Object obj) {
	}

	public final void setText(String text) {
	}

	public final String getLabel() {
		return null;
	}

	public final int getContentWidth() {
		return 5;
	}

	public final int getContentHeight() {
		int retval = 0;
		try {
			retval = container.contentHeight2;
		} catch (NullPointerException e) {
		}
		return retval;

	}

	public final int handleKey(int key, int action) {
		return 0;
	}

	public final void paintContent(int clipX, int clipY, int clipWidth, int clipHeight, Graphics g) {

		//only mode 1 draws a bar
		if (mode == 1) {
			g.setColor(style.getMargin((byte) 3));

			int relClipHeight;
			int relOffsetY;
			//if the full thing fits current, no scrolling
			if (clipHeight < container.contentHeight) {
				//portion to render
				relClipHeight = (int) ((double) clipHeight / container.contentHeight * clipHeight + 0.5);
				relOffsetY = (int) ((double) scrollOffset / container.contentHeight * clipHeight + 0.5);
			} else {
				relClipHeight = clipHeight;
				relOffsetY = 0;
			}
			g.fillRect(clipX, clipY + relOffsetY, clipWidth, relClipHeight);
		}
	}

	public final void scrollTo(UIComponent child) {
		if (child == null) {
			return;
		}
		// A child above the top inset gives a negative offset; e.g. a top edge at 2 and a child at
		// -10 give -12, so the children move down by 12.
		if (child.posY < container.posY + container.getTopInset()) {
			scrollOffset = child.posY - (container.posY + container.getTopInset());
		} else if (child.posY + child.height > (container.posY + container.getTopInset() + LayoutContainer.contentHeightOf(container))) {
			scrollOffset = (child.posY + child.height) - (container.posY + container.getTopInset() + LayoutContainer.contentHeightOf(container));
		}
		container.offsetChildren(-scrollOffset);
	}

    public static byte getMode(ScrollBar arg) {
        return arg.mode;
    }
}
