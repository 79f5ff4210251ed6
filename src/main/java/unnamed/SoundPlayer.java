/*
 * Plays queued groups of sound files one after another on one high-priority background thread,
 * held as a singleton. Callers enqueue numbers, which become zero-padded file names with the MP3
 * extension. run() polls the synchronized playlist, opens each group's streams from DataStore, and
 * plays them in order. playCurrent waits on this object until playerUpdate sees CLOSED for the
 * current player and calls notify(). requestSounds and handleResponse fetch a tar sound archive
 * through MapController and pass its entries to DataStore, setting the host's busy flag around the
 * exchange.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

///////////////////////////////////

public final class SoundPlayer extends Thread implements PlayerListener {
	
	/**
	 * Holds String[] groups in FIFO order; it is touched only inside synchronized methods, because
	 * run() dequeues on its own thread while other threads enqueue.
	 */
	private Vector playlist = new Vector();
	private InputStream[] streams;
	private InputStream currentStream;
	private Player player;
	private MapController host;
	private boolean stopped;
	private boolean closed;
	private static SoundPlayer instance;
	
	public int archiveCount;
	public int pendingCount;
	
	private boolean muted;
	public int volume;
	
	private VolumeControl volumeControl;
	
	private SoundPlayer(MapController settings) {
		host = settings;
		stopped = false;
		muted = false;
		if(settings != null) volume = settings.gameSettings.getVolume();
	}

	public static SoundPlayer getInstance() {
		// A new instance replaces one that was built while MainScreenManager had no settings, so a
		// sound player made too early gets a host once settings exist.
		if(instance == null || instance.host == null)	{
			MainScreenManager mgr = MainScreenManager.getInstance();
			MapController settings = (mgr != null ? mgr.settings : null);
			instance = new SoundPlayer(settings);
			instance.setPriority(MAX_PRIORITY);
			instance.start();
		}
		return instance;
	}
	
	///////////////////////////////////
	
	public final synchronized void enqueueNumbers(int[] numbers) {
		
		String[] filenames = new String[numbers.length];
		
		for(int i=0; i<numbers.length; ++i) {
			
			filenames[i] = numbers[i]+"";
			
			int len;
			// Names shorter than three digits get leading zeros, so 7 becomes "007" (len 1, two
			// pads); 1234 stays "1234".
			if((len = filenames[i].length()) < 3) {
				filenames[i] = TextUtils.getInstance().padLeft(filenames[i], 3 - len, '0');
			}
			
			filenames[i] += Settings.getMp3Extension();
		}
		
		enqueue(filenames);
	}

	public final synchronized void enqueueNumber(int num) {
		enqueueNumbers(new int[] { num });
	}

	///////////////////////////////////

	public final void run(){
		while (!stopped) {
			String[] filenames;
			// An empty queue returns null, and the thread polls again after 500 ms.
			if((filenames = dequeue()) == null) {
				try { sleep(500); } catch(Exception ignore) {}
				continue;
			}
			// Every stream of a group is opened before any plays; a sound missing from the store
			// gives null and is skipped.
			streams = new InputStream[filenames.length];
			for(int i=0; i<filenames.length; ++i)
				streams[i] = openStream(filenames[i]);
			for(int i=0; i<filenames.length; ++i)
				try {
					if((currentStream=streams[i]) != null)
						playCurrent();
				} catch(Exception e) {
					Logger.error(this, "file can not be played"+filenames[i]);
				}
			streams = null;
			try { Thread.sleep(1000); } catch(Exception e) {}
		}
	}
	
	/**
	 * Plays the current stream and blocks until the player has been closed.
	 * @throws Exception
	 */
	
	private void playCurrent() throws Exception {
		// Resetting under the lock makes sure a CLOSED event from an earlier player cannot end the
		// wait below.
		synchronized(this) { closed = false; player = null; }
		try {
		player = Manager.createPlayer(currentStream, Settings.getMp3MimeType());
		player.addPlayerListener(this);
		player.realize();
		player.prefetch();
		volumeControl = (VolumeControl) ((Controllable)player).getControl("VolumeControl");
		volumeControl.setLevel(volume);
		volumeControl.setMute(muted);
		player.start();
		} catch(Exception e) {
			// The half-built player is removed from the field before it is closed, so its CLOSED
			// event no longer matches and does not set closed; the rethrown exception is logged in
			// run(), which goes on to the next file.
			try { currentStream.close(); } catch(IOException ignore) {}
			Player failed;
			synchronized(this) { failed = player; player = null; }
			if(failed != null) failed.close();
			throw e;
		}
		// The loop re-checks closed after each wakeup, so only the matching CLOSED event releases
		// it.
		synchronized(this) { while(!closed) this.wait(); }
	}

	public final void playerUpdate(Player p, String evt, Object evtData){
		try {
			// End of media, an error or a stop closes the stream and the player, and the CLOSED
			// event that follows wakes playCurrent.
			if(evt==PlayerListener.END_OF_MEDIA || evt==PlayerListener.ERROR || evt==PlayerListener.STOPPED) {
				try { if(currentStream != null) currentStream.close(); } catch(IOException ignore){}
				p.close(); // causes closed-event
			}
			if(evt==PlayerListener.CLOSED) synchronized(this) { if(p == player) { closed = true; notify(); } }
		} catch(Exception e) {}
	}
	
	///////////////////////////////////
	
	private synchronized void enqueue(String[] filenames) {
		playlist.addElement(filenames);
	}
	
	public final synchronized void clearQueue() {
		playlist.removeAllElements();
	}
	
	private synchronized String[] dequeue() {
		if(playlist.size() > 0) {
			String[] filenames = (String[]) playlist.elementAt(0);
			playlist.removeElementAt(0);
			return filenames;
		}
		return null;
	}
	
	///////////////////////////////////
	
	private InputStream openStream(String fileName) { 
		InputStream stream = null;
		if((stream = loadStream(fileName)) != null) {
			return stream;
		}
		return null;
	}
	
	private static InputStream loadStream(String fileName) {
		// just ask the store
		return DataStore.getInstance().getSound(fileName);
	}

	/**
	 * Requests the sound archive, unless sounds are already stored and no update is forced.
	 * @param forceUpdate
	 */
	public final void requestSounds(boolean forceUpdate) {
		MapController settings = MainScreenManager.getInstance().settings;
	
		settings.setBusy(true);
		
		String languageCode = null;
		
		// A pending language takes precedence over the stored charset as the archive subfolder.
		if((languageCode = settings.pendingSoundLang) == null) {
			languageCode = settings.gameSettings.charset;
		}

		// if no sounds are in store, force re-request
		if(forceUpdate || loadStream("001" + Settings.getMp3Extension()) == null) {
			
			String rootUrl = settings.gameSettings.soundsUrl;
			
			if(rootUrl != null && !rootUrl.equals("")) {
				// For example, a root of "sounds/" with language "de" requests
				// "sounds/de/sounds.tar".
				rootUrl += languageCode + "/";
			}

			// nothing to request without a root URL
			if(rootUrl == null || rootUrl.equals("")){
				settings.setBusy(false);
				return;
			}
			
			// Busy stays set here; handleResponse clears it only if the archive yields no entries.
			settings.requestSoundArchive(rootUrl + "sounds.tar");
			
		} else {
			settings.setBusy(false);
		}
	}
	
	public final void handleResponse(InputStream priorityResponse) {

		MainScreenManager mgr = MainScreenManager.getInstance();
		MapController settings = mgr.settings;
		boolean requestOK = false;

		Vector tarFiles = new Vector();

		ArchiveReader tarArchive = new ArchiveReader(priorityResponse);
		try {
			// If reading fails, the error is logged and any entries read so far are kept; an empty
			// result counts as a failure below.
			tarArchive.readAll(tarFiles);
		} 
		catch(Exception ex) {
			Logger.errorWithException(this, "In handleResponse(): can't extract content from tarArchive to Vector of tarFiles", ex);
		}

		if(tarFiles.size() > 0) {
			
			archiveCount = tarFiles.size();
			
			// move those to a byte array
			final String[] names = new String[tarFiles.size()];
			final byte[][] contents = new byte[tarFiles.size()][];
			
			for(int i=0; i < tarFiles.size(); i++) {
				RawData entry = (RawData) tarFiles.elementAt(i);
				names[i] = entry.text;
				contents[i] = entry.data;
			}
			
			try {
				tarArchive.close();
			}
			catch(IOException ignore) {}
			
			// push them into DataStore in a background thread
			Thread queThread = new Thread(new Runnable() {
				
				private final String[] fileNames;
				private final byte[][] fileContents;
				
				{ fileNames = names; fileContents = contents; }
				
				public final void run() { 
										  DataStore.getInstance().addSounds(fileNames, fileContents); 
				}
			});
			
			queThread.setPriority(Thread.MIN_PRIORITY);
			// Storage runs at minimum priority off the caller's thread, and busy is left set on
			// this path.
			queThread.start();
			
			requestOK = true;
			
		} else {
			requestOK = false;
		}

		if (!requestOK){
			settings.setBusy(false);
		}
	}
	
	public final void applyPendingSettings() {
		
		// A pending language becomes the charset and is saved; the busy flag is cleared in every
		// case.
		if(host.pendingSoundLang != null) {
			host.gameSettings.charset = host.pendingSoundLang;
			DataStore.getInstance().savePreferences(host.gameSettings);
		}
		host.setBusy(false);
	}
}
