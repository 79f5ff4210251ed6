/*
 * Draws a text label. The text is split at newlines and, when the style's boolean 14 is set,
 * re-wrapped to the available width, then measured and painted line by line with the style's
 * alignment. The item also carries a content value that starts as the text and follows it through
 * setText while the two are equal. setText and setContent first pass an event to filterEvent,
 * change only when it is not consumed, then raise a follow-up event; paint redoes a pending
 * layout.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text label component.
 *
 */
public class TextItem extends UIComponent implements Animatable {

	public String text;

	private Object value;

	/**
	 * Display lines rebuilt by the wrapText methods; after the no-argument form it has at least
	 * one entry, which is null when text is null.
	 */
	private String[] lines;

	private final int lineGap;

	public TextItem(final int sourceID, final String text) {
		this(sourceID, "label", text, text, false);
	}

	public TextItem(final int sourceID, final String sid, final String text, boolean focusable) {
		this(sourceID, sid, text, text, focusable);
	}

	public TextItem(final int sourceID, final String sid, final String text) {
		this(sourceID, sid, text, text, false);
	}

	public TextItem(final String name, final int sourceID, final String sid, final String text) {
		this(name, sourceID, sid, text, text, false);
	}

	public TextItem(final int sourceID, final String sid, final String text, final Object value,
	        final boolean focusable) {
		this("default-format", sourceID, sid, text, value, focusable);
	}

	public TextItem(final String name, final int sourceID, final String sid, final String text,
	        boolean focusable) {
		this(name, sourceID, sid, text, text, focusable);
	}

	public TextItem(final String name, final int sourceID, final String sid, final String text,
	        final Object value, final boolean focusable) {
		super(sourceID, sid, name, focusable);
		this.text = text;
		this.value = (value == null ? text : value);
		lineGap = style.getMargin((byte) 15);
		wrapText();
	}

	public int getContentHeight() {
		try {
			// A background that is not an ImageComponent, a null background, or one with
			// non-positive height all take the ClassCastException path, which measures the text
			// instead.
			ImageComponent imageComp = (ImageComponent) style.getBackground();
			if (imageComp == null)
				throw new ClassCastException();
			int height = imageComp.getImageHeight();
			if (height <= 0)
				throw new ClassCastException();
			else
				return height;
		} catch (ClassCastException e) {
			int fontHeight = style.getLineHeight();
			if (text == null) {
				return fontHeight;
			} else {
				// For example, a 12-pixel line height, three lines and a gap of 2 give 12*3 + 2*2
				// = 40.
				int height = fontHeight * lines.length + lineGap * (lines.length - 1);
				return height;
			}
		}
	}

	public int getContentWidth() {
		Font font = style.getFont();
		if (text == null || font == null)
			return 0;

		int max = 0;

		for (int i = 0; i < lines.length; i++) {
			int width = font.stringWidth(lines[i]);
			max = Math.max(max, width);
		}

		return max;
	}

	public void layout(int hintWidth, int availableWidth, int hintHeight,
	        int availableHeight) {

		layoutHintWidth = hintWidth;
		layoutAvailableWidth = availableWidth;
		layoutAvailableHeight = availableHeight;

		int leftInset = getLeftInset();
		int rightInset = getRightInset();
		int topInset = getTopInset();
		int bottomInset = getBottomInset();

		if (style.getBoolean((byte) 14)) {
			activeStyle.getFlag((byte) 0);

			// Re-wrapping happens here only when style boolean 14 is set, so other items keep
			// their newline-split lines.
			wrapText(availableWidth);
		}

		contentWidth = getContentWidth();
		contentHeight = getContentHeight();

		// Width and height are replaced by content plus insets only when flags 0 and 2 of the
		// active style equal 4; otherwise the sizes already set are kept.
		if (activeStyle.getFlag((byte) 0) == 4) {
			width = contentWidth + leftInset + rightInset;
		}

		if (activeStyle.getFlag((byte) 2) == 4) {
			height = contentHeight + topInset + bottomInset;
		}

		hasLayout = true;
		needsLayout = false;
	}

	public synchronized void paint(Graphics graphics) {
		if (isLayoutPending()) {
			layout(layoutHintWidth, layoutAvailableWidth, height, layoutAvailableHeight);
		}
		super.paint(graphics);
	}

	public void paintContent(int x, int y, int width, int height, Graphics g) {
		System.currentTimeMillis();
		g.clipRect(x, y, width, height);
		g.setColor(style.getMargin((byte) 3));
		g.setFont(style.getFont());
		byte alignmentX = style.getHorizontalAlign();

		int centerX = 0;
		int anchor = 0;

		switch (alignmentX) {
		case 0:
			centerX = x;
			anchor = Graphics.LEFT | Graphics.TOP;
			break;
		case 1:
			centerX = x + width / 2;
			anchor = Graphics.HCENTER | Graphics.TOP;
			break;
		case 2:
			centerX = x + width;
			anchor = Graphics.RIGHT | Graphics.TOP;
			break;
		}

		int lineHeight = style.getLineHeight() + lineGap;
		int linesToDraw = lines.length;

		// When the lines fit, y moves down by half the spare height: a height of 50 with three
		// 12-pixel lines and gap 2 leaves 50 - 36 - 4 = 10, so y grows by 5.
		if (contentHeight <= height) {
			// Center the text lines
			int centerText = height - style.getLineHeight() * linesToDraw - lineGap * (linesToDraw - 1);
			y += centerText / 2;
		}

		for (int i = 0; i < lines.length; i++) {
			TextUtils.drawText(g, lines[i], centerX, y + lineHeight * i, anchor, style);
		}
	}

	public Object getContent() {
		return value;
	}

	public void setContent(final Object content) {
		// A true result from filterEvent cancels the change, so the value stays as it was and
		// event 83 is not raised.
		boolean consumed = filterEvent(82);
		if (!consumed) {
			value = content;
			filterEvent(83);
		}
	}

	/**
	 * Returns item's live label.
	 * 
	 * @return The item's label.
	 */
	public final String getLabel() {
		return text;
	}

	/**
	 * Sets the new label of this item.
	 * 
	 * @param newText
	 *            The label for this item
	 */
	public void setText(final String newText) {
		boolean consumed = filterEvent(80);
		if (!consumed) {
			// Equal text does nothing; both the current and the new text must be non-null for
			// compareTo.
			if (text.compareTo(newText) != 0) {
				synchronized (this) {
					String dup = new String(newText);
					// The content follows the text only while it still equals the old text, so a
					// separately supplied value is kept.
					if (value != null && value.equals(text)) {
						value = dup;
					}
					text = dup;
					wrapText();
					invalidateLayout();
					filterEvent(81);
				}
			}
		}
	}

	/**
	 * Starts again from the newline split, then wraps each line to the width minus the left and
	 * right insets, flattening the pieces into lines.
	 */
	public void wrapText(int width) {

		wrapText();

		if (style.getBoolean((byte) 14)) {
			Vector buffer = new Vector();

			if (lines != null && lines.length > 0) {

				for (int i = 0; i < lines.length; i++) {
					String[] wrapped = TextUtils.getInstance().wrapText(lines[i],
					        width - getLeftInset() - getRightInset(), style.getFont());
					for (int j = 0; j < wrapped.length; j++) {
						buffer.addElement(wrapped[j]);
					}
				}
			}

			lines = new String[buffer.size()];

			for (int i = 0; i < lines.length; i++) {
				lines[i] = (String) buffer.elementAt(i);
			}
		}
	}

	public final void wrapText() {
		String[] buffer = TextUtils.split(text, '\n');
		// When the split yields null or fewer than two pieces, lines gets one entry holding the
		// text, or null when text is null.
		if (buffer == null || buffer.length < 2) {
			lines = new String[1];
			if (text != null) {
				if (text.length() > 0) {
					lines[0] = text;
				} else {
					lines[0] = "";
				}
			} else {
				lines[0] = null;
			}
		} else {
			lines = new String[buffer.length];
			for (int i = 0; i < buffer.length; i++) {
				lines[i] = buffer[i];
			}
		}
	}

	public boolean animate() {
		return super.animate();
	}

	public int handleKey(int keyCode, int gameAction) {
		dispatchKey(keyCode, (char) keyCode, false, false, false);
		// The tag is returned only for game action 8 with a key code other than 53 on an enabled
		// item; every other key gives -1 after being dispatched.
		return ((gameAction == 8) && (keyCode != 53) && !disabled) ? tag : -1;
	}

	public int exitFocus() {
		boolean consumed = filterEvent(1);
		return (consumed ? -1 : ((!focusable || disabled) ? -1 : tag));
	}

	public int enterFocus() {
		return -1;
	}

}
