/*
 * Sends one POST request over an HttpConnection and reads the reply into a shared byte buffer,
 * recording each outcome as a numeric code in RequestBuffer.status. The expected order is send,
 * which opens the connection, sets headers and writes the body, then readResponse, which checks
 * the code and length, reads the body and closes everything. The connection and its two streams
 * live in fields between those calls. openConnection and closeConnection replace or clear all
 * three.
 */
package locatioNet;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public final class HttpClient {

	HttpConnection connection;
	DataInputStream input;
	OutputStream output;
	String host;
	String url;

	static {
		String[] errorMessages =
				{"",
				" COMM ERROR SEND DATA FAILED ",
				" COMM ERROR READ DATA FAILED ",
				" COMM ERROR WRITE FAILED ",
				" COMM ERROR WRITE DATA LENGTH ",
				" COMM ERROR READ DATA LENGTH ",
				" COMM ERROR OPEN CONNECTION FALIED ",
				" COMM ERROR CLOSE CONNECTION FALIED ",
				" COMM ERROR GET RESPONSE CODE FAILED ",
				" COMM ERROR RESPONSE CODE NOT OK ",
				" COMM ERROR READ NO MEMORY ",
				" COMM ERROR INVALID MAP "};
	}

	public HttpClient(String host) {
		connection = null;
		input = null;
		output = null;
		this.host = null;
		url = null;
		this.host = host;
		// url is the host string as given, so the caller must pass a full URL that Connector.open
		// accepts.
		url = this.host;
		new StringBuffer().append("POST /LLPV3 HTTP/1.1\r\n").append(
				"Content-Length: XXXXX\r\n").append("Accept: */*\r\n").
				append("Host: socket://").append(host).
				append(":80\r\n\r\n").toString().
				getBytes();
	}

	/**
	 * The streams and the connection are each closed in their own try, so one failure does not
	 * skip the rest. Any failure sets status 7 when req is given, and all three fields are cleared
	 * either way.
	 */
	protected final void closeConnection(RequestBuffer req) {
		try {
			if (input != null) {
				input.close();
			}
		} catch (Exception ex) {
			if (req != null) {
				req.status = 7;
			}
		}

		try {
			if (output != null) {
				output.close();
			}
		} catch (Exception ex) {
			if (req != null) {
				req.status = 7;
			}
		}

		try {
			if (connection != null) {
				connection.close();
			}
		} catch (Exception ex) {
			if (req != null) {
				req.status = 7;
			}
		}

		connection = null;
		input = null;
		output = null;
	}

	final void closeAll() {
		closeConnection(null);
	}

	final void readResponse(RequestBuffer req, GpsManager queue) {
		int unused = 0;

		long startTime = System.currentTimeMillis();

		int responseCode;
		try {
			// Needs the connection that a successful send left open.
			responseCode = connection.getResponseCode();
		} catch (IOException ex) {
			req.status = 8;
			return;
		}

		long elapsed = System.currentTimeMillis() - startTime;
		new StringBuffer().append("response time: ").append(elapsed).
				append("ms").toString();

		// Every non-200 code sets status 9. Only 502 lets reading continue, with status 9 still
		// set.
		if (responseCode != 200
				&& handleResponseCode(responseCode, req) == -1) {
			return;
		}

		int length;
		// An unknown length, where getLength returns -1, is treated as a read-length error, status
		// 5.
		if ((length = (int) ( (ContentConnection) connection).getLength()) <= 0) {
			req.status = 5;
			return;
		}

		byte[] buffer = queue.buffer;
		int capacity = 0;
		if (buffer != null) {
			capacity = buffer.length;
		}

		long allocStart = System.currentTimeMillis();
		// The buffer is reused when it is large enough. Otherwise a length of 300 gives 300 / 128
		// * 128 + 128 = 384, and an exact 256 also grows to 384.
		if (capacity < length) {
			// round up to the next multiple of 128 bytes
			int allocSize = length / 128 * 128 + 128;
			// The old array is dropped first so it can be collected before the new allocation.
			// Each failure, such as running out of memory, calls setGpsMode with the attempt
			// count. The fourth failure gives status 10.
			queue.buffer = null;
			int attempts = 0;
			int allocated = 0;
			while (allocated == 0) {
				if (attempts > 3) {
					req.status = 10;
					return;
				}
				try {
					queue.buffer = new byte[allocSize];
					buffer = queue.buffer;
					allocated = 1;
				} catch (Throwable ex) {
					attempts++;
					MapMIDlet.instance.setGpsMode(attempts);
				}
			}
		}

		long allocElapsed = System.currentTimeMillis() - allocStart;
		new StringBuffer().append("allocate mem: ").append(allocElapsed).
				append("ms").toString();

		int received = 0;

		try {
			long openStart = System.currentTimeMillis();
			input = ( (InputConnection) connection).openDataInputStream();
			if (input == null) {
				req.status = 2;
				return;
			}

			long openElapsed = System.currentTimeMillis() - openStart;
			new StringBuffer().append("open is: ").append(openElapsed).
					append("ms").toString();

			try {
				long readStart = System.currentTimeMillis();

				int read;
				// Reads one byte at a time until end of stream. Any exception, including a body
				// longer than the buffer, ends the loop and keeps the bytes already read.
				while ( (read = input.read()) != -1) {
					buffer[received++] = (byte) read;
				}

				long readElapsed = System.currentTimeMillis() - readStart;
				new StringBuffer().append("Read stream: ").append(readElapsed).
						append("ms").toString();
			} catch (EOFException ex) {
			} catch (Exception ex) {
			}

			// A short body still stores responseBytes below, with status 2.
			if (received < length) {
				req.status = 2;
			}
		} catch (Exception ex) {

			req.status = 2;
			closeConnection(null);
			new StringBuffer().append("read Response:").append(ex.
					getMessage()).
					toString();

			return;
		}

		queue.responseBytes = received;
		closeConnection(null);
	}

	private int handleResponseCode(int code, RequestBuffer req) {
		switch (code) {
		case 502:
			req.status = 9;
			return 0;
		default:
			req.status = 9;
			return -1;
		}
	}

	public final boolean send(RequestBuffer req) {
		if (req.buffer.length == 0) {
			req.status = 4;
			return false;
		}

		if (!openConnection(req)) {
			return false;
		}

		// At most three writes are tried. On success, status becomes 0 and the output stream stays
		// open for readResponse. After the third failure, status 3 remains.
		int attempt = 0;
		// Every retry opens a new connection and writes the request again.
		while (attempt < 3) {
			try {
				output = ( (OutputConnection) connection).openOutputStream();
				output.write(req.buffer, 0, req.length);
				req.status = 0;

				return true;
			} catch (Exception ex) {
				Throwable error = ex;
				ex.printStackTrace();
				new StringBuffer().append("sendRequest ").append(error.
						getMessage()).
						toString();
				req.status = 3;

				attempt++;
				if (attempt < 3 && !openConnection(req)) {
					return false;
				}
			}
		}

		return false;
	}

	protected final boolean openConnection(RequestBuffer req) {
		try {

			// Any connection left from an earlier call is closed first. A failure in
			// Connector.open returns false without touching status. Failures while setting headers
			// give status 6.
			closeConnection(req);

			new StringBuffer().append("###Conn regular.=").append(url).
					toString();
			try {
				connection = (HttpConnection) Connector.open(url);
			} catch (Throwable ex) {
				return false;
			}

			connection.setRequestMethod("POST");
			connection.setRequestProperty("UserAgent",
					"Profile/MIDP-2.0 Configuration/CLDC-1.1");
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-Encoding", "UTF8");

			connection.setRequestProperty("Content-Length",
					new StringBuffer().append("").append(req.buffer.length).
					toString());

			if (MapMIDlet.instance.maxValue == 999 && MapMIDlet.instance.maxValue == 0) {
				return true;
			}

			// The session id from MapMIDlet.maxValue is sent as the LNSessionID cookie.
			connection.setRequestProperty("Cookie",
					new StringBuffer().append("LNSessionID=").
					append(MapMIDlet.instance.maxValue).append(";").toString());

			return true;
		} catch (Throwable ex) {

			req.status = 6;
			return false;
		}
	}
}
