/*
 * Stand-in for a phone's SMS service: MicroEmulator opens "sms://" URLs through this class.
 * There is no network to send on, so a sent text message is written to the log with its
 * address and text.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

	private String url;

	private boolean closed;

	public javax.microedition.io.Connection open(String name) throws IOException {
		Connection c = new Connection();
		c.url = name;
		return c;
	}

	public Message newMessage(String type) {
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException("type " + type);
		}
		SmsText m = new SmsText();
		m.setAddress(url);
		return m;
	}

	public void send(Message msg) throws IOException {
		if (closed) {
			throw new IOException("connection closed");
		}
		String address = msg.getAddress() != null ? msg.getAddress() : url;
		if (address == null || address.length() <= "sms://".length()) {
			throw new IllegalArgumentException("no address");
		}
		System.out.println("SMS to " + address + ": " + ((TextMessage) msg).getPayloadText());
	}

	public void close() throws IOException {
		closed = true;
	}

	static class SmsText implements TextMessage {

		private String address;

		private String text;

		public void setAddress(String address) {
			this.address = address;
		}

		public String getAddress() {
			return address;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}

		public String getPayloadText() {
			return text;
		}
	}
}
