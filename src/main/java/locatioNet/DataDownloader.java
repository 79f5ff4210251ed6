/*
 * Fetches each URL queued in the map view's pendingLines vector with an HTTP GET and appends each
 * response body, as one byte array, to the map view's requestQueue; those two vectors are its only
 * shared state. A failure on one URL is swallowed and the loop goes on to the next.
 */
package locatioNet;

import java.io.DataInputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

public final class DataDownloader implements Runnable {

	public final void run() {
		downloadAll();
	}

	public final void downloadAll() {
		DataInputStream bois = null;
		byte[] buf = null;
		// Read once, so URLs added during the pass wait for the next run.
		int size = MapMIDlet.instance.mapView.pendingLines.size();
		int i = 0;
		String url = null;
		int size2 = 0;
		HttpConnection conn = null;
		for (i=0; i<size; i++) {
			try {
				if ((url = (String)MapMIDlet.instance.mapView.pendingLines.elementAt(i)) != null) {
					conn = (HttpConnection)Connector.open(url);
					conn.setRequestMethod(HttpConnection.GET);
					// A length of -1 (unknown) or 0 skips the body, since the buffer is sized from
					// it.
					if ((size2 = (int)((ContentConnection)conn).getLength()) > 0) {
						bois = ((InputConnection)conn).openDataInputStream();
						buf = new byte[size2];
						bois.readFully(buf);
						MapMIDlet.instance.mapView.requestQueue.addElement(buf);
						bois.close();
					}
					((Connection)conn).close();
				}
			} catch (Exception e) {
			} finally {
				try {
					if (bois != null) {
						bois.close();
					}
				} catch (Exception e) {
				}
				try {
					if (conn != null) {
						((Connection)conn).close();
					}
				} catch (Exception e) {
				}
				bois = null;
				conn = null;
			}
		}
	}

}
