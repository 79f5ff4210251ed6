/*
 * Text field that edits its text in a full-screen LCDUI TextBox. exitFocus shows the box, created
 * on first use by getTextBox, filled with the current text. commandAction takes the trimmed result
 * on OK, returns to the previous display and sends the field's tag to MainScreenManager. Each step
 * is wrapped in filterEvent calls (5 and 6 around opening, 7 and 8 around a command), and a true
 * result from 5 or 7 stops it. returnScreen follows the root container whenever the parent is set
 * or layout runs.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public class TextInputScreen extends TextItem implements CommandListener {


	private TextBox textBox;
	private final String title;
	private final int constraints;
	private final int maxSize;

	public GameScreen returnScreen;

	public TextItem nextScreen;

	/**
	 * Read when each instance creates its commands, so a change applies only to instances built
	 * afterwards.
	 */
	public static String okLabel = "Ok";

	public static String cancelLabel = "Cancel";

	public Command okCommand;

	public Command cancelCommand;

	// set by markClosing(); stops handleKey() from opening the text box
	private boolean closing = false;


	public TextInputScreen(int tag, String title, String styleClass, int constraints, String text, int maxSize) {
		super(tag, styleClass, text, true);
		this.title = title;
		this.constraints = constraints;
		this.maxSize = maxSize;
		okCommand = new Command(okLabel, 4, 1);
		cancelCommand = new Command(cancelLabel, 3, 1);
		returnScreen = null;
	}

	public TextInputScreen(int tag, String title, int constraints, String text, int maxSize, String styleClass) {
		this(tag, title, styleClass, constraints, text, maxSize);
	}

	/**
	 * Defaults are no constraints, empty text, at most 100 characters and style "textbox".
	 */
	public TextInputScreen(int tag, String title) {
		this(tag, title, 0, "", 100, "textbox");
	}

	public final void setParent(UIComponent component) {
		super.setParent(component);
		returnScreen = getRootContainer();
	}

	public void layout(int width, int height, int statusHeight, int softkeyHeight) {
		if (parent != null) {
			returnScreen = getRootContainer();
		}
		super.layout(width, height, statusHeight, softkeyHeight);
	}

	public final void paintInBounds(int posX, int posY, int width, int height, Graphics graphics) {
		super.paintInBounds(posX, posY, width, height, graphics);
	}

	/**
	 * Forwards the key, then opens the box only for game action 8 with key code other than 53,
	 * while the item is enabled and not closing. Always returns -1.
	 */
	public int handleKey(int keyCode, int gameAction) {
		dispatchKey(keyCode, (char) keyCode, false, false, false);
		if (gameAction == 8 && keyCode != 53 && !disabled && !closing) {
			exitFocus();
		}
		return -1;
	}

	public int exitFocus() {
		boolean eventFiltered;
		if (eventFiltered = filterEvent(5)) {
			return -1;
		}
		int maxSize;
		String text;
		// Text longer than the box limit is cut: 120 characters with a limit of 100 keeps the
		// first 100. Tag -10 leaves the box's existing contents in place.
		if ((text = super.text).length() > (maxSize = getTextBox().getMaxSize())) {
			text = text.substring(0, maxSize);
		}
		if (tag != -10) {
			getTextBox().setString(text);
		}
		DisplayManager.show(getTextBox());
		filterEvent(6);
		return -1002;
	}


	public int enterFocus() {
		// Returns to the display shown before the box.
		DisplayManager.show(DisplayManager.getPrevious());
		return -1003;
	}

	public void commandAction(Command command, Displayable displayable) {
		boolean filtered;
		if (!(filtered = filterEvent(7))) {
			if (command == okCommand) {
				String text;
				// Only a changed trimmed string updates text and content. The tag is sent after
				// OK, Cancel or any other command alike.
				if (!(text = getTextBox().getString().trim()).equals(super.text)) {
					setText(text);
					((TextItem) this).setContent(text);
				}
				enterFocus();
			} else if (command == cancelCommand) {
				enterFocus();
			}
			MainScreenManager.getInstance().sendKey(tag);
			filterEvent(8);
		}
	}

	public void setText(String text) {
		if (super.text.compareTo(text) != 0) {
			super.setText(text);
		}
	}

	/**
	 * Replaces the listener getTextBox installed. That listener then has to call this class's
	 * commandAction itself, as ActionMenuScreen does.
	 */
	public final void setListener(CommandListener listener) {
		((Displayable) getTextBox()).setCommandListener(listener);
	}

	public final TextBox getTextBox() {
		// Created once with the title, size limit and constraints fixed at construction, so every
		// later call returns the same box.
		if (textBox == null) {
			textBox = new TextBox(title, "", maxSize, constraints);
			((Displayable) textBox).addCommand(okCommand);
			((Displayable) textBox).addCommand(cancelCommand);
			((Displayable) textBox).setCommandListener(this);
		}
		return textBox;
	}

	public void reloadStyles() {
		super.reloadStyles();
		// When set, nextScreen's styles are reloaded together with this item's.
		if (nextScreen != null) {
			nextScreen.reloadStyles();
		}
	}

	public final void markClosing() {
		// Nothing in this class clears the flag again, so handleKey stops opening the box for
		// good.
		closing = true;
	}
}
