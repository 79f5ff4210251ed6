package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Screen for sending an SMS to a phone number.
 */
public final class SendSmsScreenManager extends NavigationState {

	public SendSmsScreenManager(final ScreenManager sm, final int priorityParam) {
		super(sm, priorityParam);
		initTitle();
		buildForm(sm);
	}

	private static ScreenManager buildForm(ScreenManager sm) {
		LocaleStrings ls = LocaleStrings.getInstance();
		sm.refresh();
		sm.setTitle(ls.lookup("TSms"));
		sm.addLabelText(0, "label_wrapped", ls.lookup("MsgHi"));

        // Property value 1, which is also the default, selects the tertiary choice widget for the
        // phone field; any other value selects the secondary one.
        int multiple = Settings.isMultipleSendSms();
        if (multiple==1)
			sm.addTertiaryChoice(5, ls.lookup("FPhone"), new TreeNode(""), 0);
        else
            sm.addSecondaryChoice(5, ls.lookup("FPhone"), new TreeNode(""), 0);

		sm.addTextButton(6, "bottomBut", "bottomBut", ls.lookup("BSend"));

		TreeNode root = new TreeNode();
		root.addChild(new TreeNode(ls.lookup("Clr"), new Integer(7)));
		root.addChild(new TreeNode(ls.lookup("THlp"), new Integer(302)));
		root.addChild(new TreeNode(ls.lookup("ClsMenu"), new Integer(8)));
		sm.showPrimaryMenu(303, ls.lookup("BMenu"), root);
		sm.showSecondaryText(300, ls.lookup("BBack"));
		return sm;
	}

	public int handleCommand(final int cmdId, final int source, final int type) {
		switch (cmdId) {
		case 6:
			// Get phone
			TreeNode node = screen.getItemContent(5);
			String tmp = null;
			// A null item content makes Send do nothing, yet the command still reports 0 as
			// handled.
			if (node != null) {
				tmp = node.label;
				if (tmp == null || tmp.trim().equals("")) {
					screen.showTimedMessage(LocaleStrings.getInstance().lookup("WSMS"),
					        System.currentTimeMillis() + 2000);
				} else {
					sendSms(tmp);
				}
			}
			break;
		case 7:
			screen.updateItemContent(5, new TreeNode(""));
			break;
		default:
			return super.handleCommand(cmdId, source, type);
		}
		return 0;
	}

	/**
	 * Sends the SMS
	 * 
	 * @param phone
	 *            The phone number
	 */
	private void sendSms(String phone) {
		// The address
		String addr = "sms://" + phone;
		MessageConnection mc = null;
		// Any failure closes the connection if it was opened. A SecurityException ends the send
		// with no warning shown; any other failure shows WSMS for 5 seconds.
		try {
			// Create the message target
			mc = (MessageConnection) Connector.open(addr);
			if (mc == null)
				return;
			// Create new message
			TextMessage m = (TextMessage) mc.newMessage(MessageConnection.TEXT_MESSAGE);
			// Set its address
			m.setAddress(addr);
			// Write the mesage
			m.setPayloadText(LocaleStrings.getInstance().lookup("MsgSmsDflt"));
			// If send throws, the close below is skipped and the matching catch block closes the
			// connection instead.
			mc.send(m);

			try {
				mc.close();
			} catch (Exception ex) {
				// Ignore
			}
		} catch (SecurityException sec) {
			if (mc != null) {
				try {
					mc.close();
				} catch (Exception ex) {
					// Ignore
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (mc != null) {
				try {
					mc.close();
				} catch (Exception ex) {
					// Ignore
				}
			}
			screen.showTimedMessage(LocaleStrings.getInstance().lookup("WSMS"),
			        System.currentTimeMillis() + 5000);
		}
	}

	public int handleEvent(final WaypointBatch event) {
		return 0;
	}

	public String toString() {
		return "SendSmsScreenManager";
	}

    /**
     * Sets the state's title from the SMS and help strings joined by a dash, with status code 50.
     */
    private void initTitle() {
		title = LocaleStrings.getInstance().lookup("TSms") + "-"
		        + LocaleStrings.getInstance().lookup("THlp");
		statusCode = 50;
	}

}
