/*
 * Queues KeyedBlob requests and sends each one as an HTTP POST from a worker thread that the
 * constructor starts, passing results to the MapController host and progress to NavigationState
 * listeners. The worker polls hasPending every 200 ms. For each dequeued request it builds the
 * body through the host and opens the connection with openPostConnection. It then either hands a
 * live stream to MapController.onStreamReceived (mode 2) or reads the whole reply with sendReceive
 * and passes it to acceptResponse. Connection and stream objects live in shared fields, so
 * openPostConnection must come before either send method, and closeConnection clears them.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class CommClient {

	/**
	 * Indexed by the status codes this class sets itself: 2 for an open or read failure, 3 for a
	 * write failure, 5 for a body shorter than its declared length and 8 for a failed
	 * response-code query; errorText takes the matching entry.
	 */
	public static String[] errorMessages = { "",
			" COMM ERROR SEND DATA FAILED ", " COMM ERROR READ DATA FAILED ",
			" COMM ERROR WRITE FAILED ", " COMM ERROR WRITE DATA LENGTH ",
			" COMM ERROR READ DATA LENGTH ",
			" COMM ERROR OPEN CONNECTION FALIED ",
			" COMM ERROR CLOSE CONNECTION FALIED ",
			" COMM ERROR GET RESPONSE CODE FAILED ",
			" COMM ERROR RESPONSE CODE NOT OK ", " COMM ERROR READ NO MEMORY ",
			" COMM ERROR INVALID MAP " };
	/**
	 * Shared by closeConnection and both send methods; each is nulled once it has been closed.
	 */
	public DataInputStream inputStream = null;
	public OutputStream outputStream = null;
	public HttpConnection connection = null;
	/**
	 * Pending KeyedBlob requests in arrival order; every read and change goes through queueLock.
	 */
	private Vector queue;
	private Thread worker;
	private Vector listeners;
	/**
	 * Raised by enqueue and cleared by dequeue once the queue is empty; the worker sleeps in 200
	 * ms steps while it is false.
	 */
	public boolean hasPending;
	public Object queueLock;
	private MapController host;
	public int errorCode;
	public String errorText;
	public boolean running = true;
	/**
	 * Backoff state, stepped by advanceBackoff while the worker is idle and reset to step 0,
	 * counting up, whenever a request is taken; at -1 the step no longer moves.
	 */
	public boolean backoffUp = true;
	public int backoffStep = -1;

	/**
	 * Closes input, then output, then the connection, nulling each one; an exception is logged and
	 * stops the sequence, so the later fields stay set.
	 */
	public final void closeConnection() {
		try {
			if (this.inputStream != null) {
				this.inputStream.close();
				this.inputStream = null;
			}

			if (this.outputStream != null) {
				this.outputStream.close();
				this.outputStream = null;
			}

			if (this.connection != null) {
				this.connection.close();
				this.connection = null;
			}

			return;
		} catch (Exception e) {
			Logger.logAt((byte) 2, this,
					"closeConnection: " + e.getMessage());
		}
	}

	/**
	 * Opens url, which the worker takes from the request's charset field, as a POST and sets the
	 * headers, including the body length as a string and the session id as a cookie; nothing is
	 * sent yet, and any failure goes unchanged to the caller's retry loop.
	 */
	public final void openPostConnection(String url, String contentLength, String sessionId)
			throws Exception {
		try {
			this.connection = (HttpConnection) Connector.open(url);
			this.connection.setRequestMethod("POST");
			this.connection.setRequestProperty("Content-Type",
					"application/x-www-screen-urlencoded");
			this.connection.setRequestProperty("Content-Encoding", "UTF8");
			this.connection.setRequestProperty("Content-Length", contentLength);
			this.connection.setRequestProperty("Cookie",
					"LNSessionID=" + sessionId + ";");
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Writes data on the open connection and returns the whole body or null; status[0] ends as the
	 * HTTP code or as an errorMessages index. A failed write returns at once with 3, a failed code
	 * query leaves 8, and any non-200 value is copied into errorCode without reading a body.
	 */
	public final byte[] sendReceive(byte[] data, int[] status) {
		byte[] response = null;
		status[0] = 200;

		try {
			this.outputStream = this.connection.openOutputStream();
			this.outputStream.write(data, 0, data.length);
		} catch (Exception e) {
			status[0] = 3;
			this.errorText = errorMessages[status[0]];
			return null;
		}

		try {
			int code = this.connection.getResponseCode();
			status[0] = code;
		} catch (IOException e) {
			status[0] = 8;
			this.errorText = errorMessages[status[0]];
			Logger.error(this, "sendReceive.read: Failed getting response code");
		}

		if (status[0] != 200) {
			this.errorCode = status[0];
		} else {
			try {
				this.inputStream = this.connection.openDataInputStream();
			} catch (Exception e) {
				status[0] = 2;
				this.errorText = errorMessages[status[0]];
				this.inputStream = null;
			}

			if (this.inputStream != null) {
				int read = 0;
				// Content length from the headers, or -1 when the server gave none; with -1 both
				// length checks are skipped and the body is read to end of stream.
				long declared = this.connection.getLength();
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();

				try {
					while ((read = this.inputStream.read()) != -1) {
						// Example: declared 10 and 12 bytes arrive; the eleventh read finds 10
						// bytes buffered and throws, the catch sets status 2, and the 10 bytes are
						// still returned, so the worker sees a body with a non-200 status and
						// retries.
						if (declared >= 0 && buffer.size() >= declared) {
							throw new IOException("Response longer than declared length");
						}
						buffer.write(read);
					}
				} catch (EOFException e) {
					;
				} catch (Exception e) {
					status[0] = 2;
					this.errorText = errorMessages[status[0]];
					Logger.logAt((byte) 2, this,
							"sendReceive.read: Error reading data");
				}

				response = buffer.toByteArray();

				// A body cut short, such as 7 of 10 bytes, is dropped and reported as 5.
				if (declared >= 0 && response.length < declared) {
					status[0] = 5;
					this.errorText = errorMessages[status[0]];
					response = null;
				}
			}
		}

		return response;
	}

	/**
	 * Like sendReceive, but it tells listeners the exchange has begun and returns the open data
	 * stream for the caller to read. A failed write only sets 3 and still queries the code, which
	 * then overwrites it. A non-200 code gives listeners a non-fatal result with no request.
	 */
	public final InputStream sendAndOpenStream(byte[] data, int[] status) {
		status[0] = 200;

		try {
			this.notifyBegin();
			this.outputStream = this.connection.openOutputStream();
			this.outputStream.write(data, 0, data.length);
		} catch (Exception e) {
			status[0] = 3;
			this.errorText = errorMessages[status[0]];
		}

		try {
			int code = this.connection.getResponseCode();
			status[0] = code;
		} catch (IOException e) {
			status[0] = 8;
			this.errorText = errorMessages[status[0]];
			Logger.logAt((byte) 2, this,
					"sendReceive.read: Failed getting response code");
		}

		if (status[0] != 200) {
			this.errorCode = status[0];
			this.notifyResult(false, (KeyedBlob) null, status[0]);
		} else {
			try {
				this.inputStream = this.connection.openDataInputStream();
			} catch (Exception e) {
				status[0] = 2;
				this.errorText = errorMessages[status[0]];
				this.inputStream = null;
			}
		}

		return this.inputStream;
	}

	public final String toString() {
		return "Comm";
	}

	/**
	 * hasPending is raised only after the element is in the queue.
	 */
	public final void enqueue(KeyedBlob request) {
		synchronized (this.queueLock) {
			this.queue.addElement(request);
		}

		this.hasPending = true;
	}

	/**
	 * Removes and returns the request at index, or null when the queue is empty; index must lie
	 * within the queue, because elementAt throws otherwise. An element that is not a KeyedBlob is
	 * logged and left in place, and hasPending is cleared whenever the queue ends up empty.
	 */
	public final KeyedBlob dequeue(int index) {
		KeyedBlob request = null;
		synchronized (this.queueLock) {
			if (!this.queue.isEmpty()) {
				try {
					request = (KeyedBlob) this.queue.elementAt(index);
					this.queue.removeElementAt(index);
				} catch (ClassCastException e) {
					Logger.logAt((byte) 2, this,
							"Element in queue isn\'t a CommRequest!");
				}
			}

			if (this.queue.isEmpty()) {
				this.hasPending = false;
			}
		}

		return request;
	}

	public final void removeRequests(String code) {
		this.removeRequestsByCode(code, (ViewState[]) null);
	}

	/**
	 * Drops every queued mode-0 request whose code matches, and a null code does nothing. For code
	 * RQMA with states given, each request value equal to a state's id first resets that state's
	 * type to 0.
	 */
	public final void removeRequestsByCode(String code,
			ViewState[] states) {
		if (code != null) {
			synchronized (this.queueLock) {
				for (int i = 0; i < this.queue.size(); ++i) {
					if (((KeyedBlob) this.queue.elementAt(i)).mode == 0) {
						KeyedBlob request = (KeyedBlob) this.queue
								.elementAt(i);
						String salt = request.salt;
						// the four characters following the first '$'
						int start = salt.indexOf("$") + 1;
						// Example: salt "ab$RQMA9" gives start 3 and code RQMA; with no '$',
						// indexOf gives -1, so start is 0 and the first four characters are used.
						String requestCode = salt.substring(start, start + 4);

						try {
							if (requestCode.equals(code)) {
								if (code.equals("RQMA") && states != null) {
									for (int v = 0; v < request.values.length; ++v) {
										for (int s = 0; s < states.length; ++s) {
											if (request.values[v] == states[s].id) {
												states[s].type = 0;
												break;
											}
										}
									}
								}

								// dequeue re-enters queueLock, which Java monitors allow; stepping
								// i back rechecks the element that has shifted into slot i.
								this.dequeue(i);
								--i;
							}
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

	}

	/**
	 * Builds and starts the single worker thread. busy makes listeners get one notifyBegin when
	 * work appears and one notifyEnd when the queue drains, rather than one pair per request. Each
	 * request gets at most 3 attempts with a 1 s pause after each failure.
	 */
	private void startWorker() {
		this.worker = new Thread(new Runnable() {
			public final void run() {
				boolean busy = false;
				int[] status = new int[1];

				while (CommClient.this.running) {
					while (!CommClient.this.hasPending) {
						if (busy) {
							busy = false;
							CommClient.this.notifyEnd();
						}

						try {
							// Each idle tick steps the backoff; see advanceBackoff for the timing.
							CommClient.tickBackoff(CommClient.this);
							Thread.sleep(200L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					if (!busy) {
						CommClient.this.notifyBegin();
						busy = true;
					}

					CommClient.this.backoffStep = 0;
					CommClient.this.backoffUp = true;
					KeyedBlob request = CommClient.this.dequeue(0);
					int attempts = 0;
					if (request != null) {
						attempts = 0;
						while (attempts < 3) {
							System.currentTimeMillis();

							try {
								byte[] payload = request
										.encode(CommClient.getHost(CommClient.this)
												.buildPayload(request.mode));
								CommClient.this.openPostConnection(
										request.charset,
										String.valueOf(payload.length) + "",
										CommClient.getHost(CommClient.this)
												.getSessionId(request.mode));
								Logger.dumpBytes(this, payload);

								// Mode 2 hands the stream to the host and ends the attempts after
								// one send, whatever the status; sendAndOpenStream reports a
								// non-200 code itself.
								if (request.mode == 2) {
									MapController.onStreamReceived(CommClient.this
											.sendAndOpenStream(payload,
													status), request.mode);
									break;
								}

								byte[] response;
								if ((response = CommClient.this
										.sendReceive(payload, status)) != null
										&& status[0] == 200) {
									Logger.dumpBytes(this, response);

									// cursor receives the HTTP status, which is 200 on this path,
									// and cache the body, before the host consumes the request.
									request.cursor = status[0];
									request.cache = response;
									CommClient.getHost(CommClient.this)
											.acceptResponse(request);
									CommClient.this.closeConnection();
									break;
								}

								// A server error above 500 on this attempt stops retrying at once
								// when retries on server errors are off.
								if (status[0] > 500
										&& !MainScreenManager
												.getInstance().settings.redirect) {
									attempts = 3;
									break;
								}

								// Any other outcome goes to the catch, which closes the
								// connection, waits 1 s and counts one attempt.
								throw new Exception(
										"connection Problem response == null || errorCode[0] != COMM_OK");
							} catch (Exception e) {
								CommClient.this.closeConnection();

								try {
									Thread.sleep(1000L);
								} catch (InterruptedException e1) {
									;
								}

								++attempts;
							}
						}
					}

					// Reached after three failed attempts or a server error above 500; the result
					// is fatal only when redirect is off.
					if (attempts == 3) {
						CommClient.this.notifyResult(
								!MainScreenManager.getInstance().settings.redirect,
								request, status[0]);
					}
				}
			}
		});
		this.worker.start();
	}

	/**
	 * The worker starts last, once the lock, the queue and the host are in place.
	 */
	public CommClient(MapController host) {
		this.queueLock = new Object();
		this.queue = new Vector();
		this.hasPending = false;
		this.host = host;
		this.startWorker();
	}

	/**
	 * Adds a listener once; a duplicate is ignored, and the list is created on first use.
	 */
	public final void addListener(NavigationState listener) {
		if (this.listeners == null) {
			this.listeners = new Vector();
		}

		if (!this.listeners.contains(listener)) {
			this.listeners.addElement(listener);
		}

	}

	public final void removeListener(NavigationState listener) {
		if (this.listeners != null) {
			this.listeners.removeElement(listener);
		}

	}

	public final void notifyBegin() {
		if (this.listeners != null) {
			for (int i = 0; i < this.listeners.size(); ++i) {
				((NavigationState) this.listeners.elementAt(i))
						.flushScreen();
			}

		}
	}

	public final void notifyEnd() {
		if (this.listeners != null) {
			for (int i = 0; i < this.listeners.size(); ++i) {
				((NavigationState) this.listeners.elementAt(i))
						.requestRefresh();
			}

		}
	}

	/**
	 * Releases the request's tiles even when there are no listeners. With listeners, a fatal
	 * result while MapController reports a connection shuts the settings down before each
	 * listener's onStateChanged runs.
	 */
	public final void notifyResult(boolean fatal, KeyedBlob request,
			int status) {
		this.releaseResources(request);
		if (this.listeners != null) {
			if (fatal && MapController.isConnected()) {
				MainScreenManager.getInstance().settings.shutdown();
			}

			for (int i = 0; i < this.listeners.size(); ++i) {
				((NavigationState) this.listeners.elementAt(i))
						.onStateChanged(fatal, request, status);
			}

		}
	}

	/**
	 * Marks each tile id in request.values stale and then refreshes the map view once; a null
	 * request or empty values does nothing.
	 */
	private void releaseResources(KeyedBlob request) {
		if (request != null) {
			if (request.values != null && request.values.length > 0) {
				int count = request.values.length;

				for (int i = 0; i < count; ++i) {
					this.host.mapView.markTileStale(request.values[i]);
				}

				this.host.mapView.refreshTiles();
			}
		}
	}

	/**
	 * Flips direction on every call but increments only on up calls with step 0 to 11, so while
	 * idle the step rises on every other 200 ms tick. Starting from 0, it reaches 12 on the 23rd
	 * tick, becomes -1 and stays there until the worker resets it.
	 */
	private void advanceBackoff() {
		if (this.backoffUp && this.backoffStep < 12 && this.backoffStep > -1) {
			++this.backoffStep;
			if (this.backoffStep == 12) {
				this.backoffStep = -1;
			}
		}

		this.backoffUp = !this.backoffUp;
	}

	/**
	 * Static accessors used by the worker's anonymous Runnable, together with getHost.
	 */
	public static void tickBackoff(CommClient c) {
		c.advanceBackoff();
	}

	public static MapController getHost(CommClient c) {
		return c.host;
	}
}
