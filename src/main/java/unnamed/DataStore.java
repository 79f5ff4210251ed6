/*
 * Keeps the application's persistent data in RMS storages behind one shared instance that is
 * created on first use. Single settings such as items, config, route, route options and
 * preferences are written and read in a settings storage under StorageKeys keys. A separate
 * profile storage holds the profile name. Sounds and images go into chains of storages opened by
 * consecutive ids, starting at soundRecordId and imageRecordId, and the last id of each chain is
 * saved in the settings storage so the chain can be reopened. Each chain is loaded on its first
 * add or get call, and an add moves on to a fresh storage when the last one refuses the entry.
 */
package unnamed;

import com.welvemex.mymap4.storage.RmsStorage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class DataStore {
	/**
	 * Created by the first getInstance call and reused after that.
	 */
	private static DataStore instance;
	private RmsStorage settingsStorage;
	private RmsStorage profileStorage;
	/**
	 * Holds RmsStorage objects in ascending id order and stays null until loadSounds runs. New
	 * sounds always go into the last element.
	 */
	private Vector soundStorages;
	private Vector imageStorages;	
	/**
	 * Starts as the first id of the sound chain and then tracks the highest id opened. clearSounds
	 * resets it to 2.
	 */
	public int soundRecordId = 2;
	public int imageRecordId = 20;
	/**
	 * Passed to open() as the id of the profile store, here and in setProfileName.
	 */
	public int storeCapacity = 30;
  	   	
	private DataStore(){
		openStores();
	}	
	private void openStores(){		
		settingsStorage = new RmsStorage();
		profileStorage = new RmsStorage();
		// Only the profile storage is opened here; the settings storage is used without an open
		// call.
		profileStorage.open(storeCapacity);
	}
	/**
	 * Reopens the sound chain from the last id saved under StorageKeys.SOUNDS. For example, a
	 * saved "4" opens ids 2, 3 and 4 and leaves soundRecordId at 4. If the saved text is missing
	 * or unparsable, the error is logged and the chain stays empty.
	 */
	private void loadSounds() { 
		soundStorages = new Vector();
		EncodedText label = new EncodedText();		
		settingsStorage.readInto(StorageKeys.SOUNDS, label);
		try{
		int lastSoundRecId = Integer.parseInt(label.text);			
			for(int i = soundRecordId;i <= lastSoundRecId;i++){
				RmsStorage st = new RmsStorage();
				st.open(i);
				soundStorages.addElement(st);
				soundRecordId = i;
			}
		}catch (NumberFormatException e) {
			Logger.error(this, "problem in sound ini " + e.getMessage());
		}
	}
	/**
	 * Works like loadSounds, but for the IMAGES key starting at imageRecordId: a saved "22" opens
	 * ids 20, 21 and 22 and leaves imageRecordId at 22.
	 */
	private void loadImages() {
		imageStorages = new Vector();
		EncodedText label = new EncodedText();		
		settingsStorage.readInto(StorageKeys.IMAGES, label);
		try{
		int lastImageRecId = Integer.parseInt(label.text);
		 
			for(int i = imageRecordId; i <= lastImageRecId; i++){
				RmsStorage st = new RmsStorage();
				st.open(i);
				imageStorages.addElement(st);
				imageRecordId = i;
			}
		}catch (NumberFormatException e) {
			Logger.error(this, "problem in Image ini " + e.getMessage());
		}
	}
	/**
	 * @param list - may be null
	 */
	public final boolean saveItems(Address[] list) {
		// clear is true, so the stored list is replaced rather than extended.
		return store(list, StorageKeys.ITEMS,true);
	}
	
	public final boolean saveItem(Address item) {
		// Appends the one item to the existing records without clearing them.
		return store(new ByteHolder2[]{item}, StorageKeys.ITEMS,false);
	}
	public final boolean saveConfig(RecordList config) {
		return store(new ByteHolder2[]{config}, StorageKeys.CONFIG,true);
	}
	
	public final TreeNode[] loadItems() {
		return loadFavorites(StorageKeys.ITEMS);		
	}
	public final RecordList loadConfig() {
		RecordList rl = new RecordList();		
		settingsStorage.readInto(StorageKeys.CONFIG, rl);		
		return rl;
	}
	
	/**
	 * A null list writes nothing. clear chooses between replacing the key's records and appending
	 * to them. The storage result is not checked, so the method returns true on every path.
	 */
	private boolean store(ByteHolder2[] list, Integer key, boolean clear) {
		if (list == null) {
			return true; // nothing to do		
		}
		if (clear == true) {
			settingsStorage.writeRecords(key, list);	
		}
		else {
			settingsStorage.appendRecords(key, list);
		}
		return true;
	}
 
	/**
	 * Returns null when the key has no records. A record that fails to parse is logged and leaves
	 * a null slot in the array, so callers must expect null elements.
	 */
	private TreeNode[] loadFavorites( Integer key)
	{ 
		Vector vct = settingsStorage.readRecords(key);		
		if (vct == null || vct.size() == 0) {
			return null;
		}
		TreeNode[] res = new TreeNode[vct.size()];
		for (int i=0; i<res.length; i++) {
			try {
				byte[] bytes = (byte[])vct.elementAt(i);
				MenuRecord m = new MenuRecord();
				m.setBytes(bytes);
				res[i] = new TreeNode(m.getTitle(), m);
			} catch (Exception e) {
				Logger.errorWithException(this, "unable to parse data of favorite number " + i, e);
			}
		}		
		return res;		
	}
	
	private void saveFavoriteName(Integer key, String fav){		
		EncodedText et =  new EncodedText(fav);		
		settingsStorage.writeRecords(key, new ByteHolder2[]{et});	
	}
	
	/**
	 * Returns the text of the first stored record, or null when there is none.
	 */
	public final String loadProfileName(){
		String[] favs = null;
		Vector profileNameContainer = profileStorage.readRecords(StorageKeys.PROFILE_NAME);		
		if (profileNameContainer != null) {
			if (profileNameContainer.size() > 0) {
				favs = new String[profileNameContainer.size()];
				for (int i=0; i<profileNameContainer.size(); i++) {
					EncodedText et =  new EncodedText();
					et.setBytes((byte[])profileNameContainer.elementAt(0));
					favs[i] = et.text;
				}
			}
		}		
		return favs != null ? favs[0] : null;
	}
	
	
	/**
	 * Makes a new profile storage and opens it before writing, so this also works after
	 * closeProfileStore has deleted the store.
	 */
	public final void setProfileName(String favs){		
		profileStorage = new RmsStorage();
		profileStorage.open(storeCapacity);
		profileStorage.writeRecords(StorageKeys.PROFILE_NAME, new ByteHolder2[]{new EncodedText(favs)});
	}
	public final void closeProfileStore(){
		profileStorage.deleteStore();		
	}

	public final GeoPoint loadRoute() {
		// Returns whatever readInto returns, cast to GeoPoint.
		return (GeoPoint)settingsStorage.readInto(StorageKeys.ROUTE, new GeoPoint()); 						
	}
	
	public final void saveRoute(GeoPoint route) {
		settingsStorage.writeRecords(StorageKeys.ROUTE, new ByteHolder2[]{route});
	}
	
	public final void saveStringSetting(String profile) {
		saveFavoriteName(StorageKeys.STRING_SETTING, profile);
	}

	
	public final RouteOptions loadRouteSettings() {
		RouteOptions location = new RouteOptions();
		settingsStorage.readInto(StorageKeys.ROUTE_SETTINGS, location);
		return location;
	}

	public final void saveRouteSettings(RouteOptions routeSettings) {		
		store(new ByteHolder2[]{routeSettings}, StorageKeys.ROUTE_SETTINGS,true);		
	}
	
	public final GameSettings loadPreferences() {
		GameSettings mf = new GameSettings();		
		settingsStorage.readInto(StorageKeys.PREFERENCES, mf);
		return mf;
	}
	
	/**
	 * Of all the methods here, only this one is synchronized.
	 */
	public synchronized final void savePreferences(GameSettings preferences) {		
		store(new ByteHolder2[]{preferences}, StorageKeys.PREFERENCES,true);
	}
	

	
	public final void addImage(String name, byte[] imageSerialized) {
		if (imageStorages == null) {
			loadImages();
		}
		// With no storage in the chain yet, the first one is opened at imageRecordId. Any failure
		// is logged and the image is not stored.
		if(imageStorages.size() == 0){
			try{
				RmsStorage st = new RmsStorage();
				st.open(imageRecordId);				
			 	st.putNamed(StorageKeys.IMAGES, new String[]{name}, 
			 			new ByteHolder2[]{new ImageRecord(name, imageSerialized)});
			 	imageStorages.addElement(st);				
			}catch(Exception e){
				Logger.error(this, "In addImage(): unable to save Image by name == " + name);
			}
		}else{
			RmsStorage st = (RmsStorage)imageStorages.lastElement();
			boolean is_saved = st.putNamed(StorageKeys.IMAGES, new String[]{name}, new ByteHolder2[]{new ImageRecord(name, imageSerialized)
			});
			// The last storage refused the entry, so the next id is opened and the image is stored
			// there. The new storage becomes the chain's last element.
			if(is_saved == false){ 
				try {					
					imageRecordId = imageRecordId + 1;
					st = new RmsStorage();
					st.open(imageRecordId);					
					st.putNamed(StorageKeys.IMAGES, new String[] { name }, new ByteHolder2[] { new ImageRecord(name, imageSerialized) 
					});
					imageStorages.addElement(st);
				} catch (Exception e) {
					Logger.error(this, "In addImage 2(): unable to save Image by name == " + name);
				}
			}
		}
		// Saves the chain's current last id so loadImages can reopen every storage. This write
		// happens even when storing failed.
		settingsStorage.writeRecords(StorageKeys.IMAGES, 
				new ByteHolder2[]{new EncodedText(String.valueOf(imageRecordId))});
	}

	
	/**
	 * Searches the storages in chain order and decodes the first match. Returns null when no
	 * storage has the name or when reading fails.
	 */
	public final Image getImage(String name) {
		if (imageStorages == null) {
			loadImages();
		}
		try {
			for (int i = 0; i< imageStorages.size(); i++) {
				RmsStorage st = (RmsStorage)imageStorages.elementAt(i);
				byte[] bytes = st.getNamed(StorageKeys.IMAGES, name);
				if (bytes != null) {
					ImageRecord image = new ImageRecord();
					image.setBytes(bytes);
					return image.image;
				}
			}	
			} catch (Exception e) {
			Logger.error(this, "In getImage(): unable to receive Sound by name == " + name);
		}
		return null;
	}
	
	
	 /**
	  * Does nothing if the chain was never loaded. Otherwise it deletes every storage in the chain
	  * and resets the next id to 20.
	  */
	 public final void clearImages() {
		if (imageStorages == null) {
			return;			
		}		
		while (imageStorages.size() > 0) {
			RmsStorage tempSt = (RmsStorage)imageStorages.firstElement();
			tempSt.deleteStore();
			imageStorages.removeElementAt(0);			
		}
		imageRecordId = 20;
	}

	/**
	 * names and sounds are parallel arrays, and names must have at least sounds.length entries.
	 * The chain's last id is saved once, after all sounds are added.
	 */
	public final void addSounds(String[] names, byte[][] sounds) {
		if (soundStorages == null) {
			loadSounds();
		}
		ByteHolder2[] lst = new ByteHolder2[sounds.length];
		for (int i = 0; i < lst.length; i++) {
			// Tells the player how many sounds have been handled so far, for example 3 while the
			// third is being stored.
			SoundPlayer.getInstance().pendingCount = i+1;
			lst[i] = new ByteHolder(sounds[i]);
			addSound(names[i], lst[i]);			
		}
		settingsStorage.writeRecords(StorageKeys.SOUNDS, new ByteHolder2[]{new EncodedText(String.valueOf(soundRecordId))});
		SoundPlayer.getInstance().applyPendingSettings();
	}
	
	/**
	 * Uses the same chaining rule as addImage. A failure while opening the next storage is dropped
	 * without logging, and that sound is lost.
	 */
	private void addSound(String name, ByteHolder2 soundSerialized){		
		if(soundStorages.size() == 0){			
			try{
				RmsStorage st = new RmsStorage();
				st.open(soundRecordId);
				st.putNamed(StorageKeys.SOUNDS, new String[]{name}, new ByteHolder2[]{soundSerialized});
				soundStorages.addElement(st);				
			}catch(Exception e){
				Logger.error(this, "will open new database");				
			}
		}else{			
			RmsStorage st = (RmsStorage)soundStorages.lastElement();
			boolean is_saved = st.putNamed(StorageKeys.SOUNDS, new String[]{name}, new ByteHolder2[]{soundSerialized});			
			if(is_saved == false){
				try {
					soundRecordId = soundRecordId + 1;
					st = new RmsStorage();
					st.open(soundRecordId);
					st.putNamed(StorageKeys.SOUNDS, new String[] { name
					},
							new ByteHolder2[] { soundSerialized });
					soundStorages.addElement(st);					
				} catch (Exception e) {
				}
			}			
		}		
	}
	
	/**
	 * @return InputStream of the stored sound, or null if not found
	 */
	public final InputStream getSound(String name) {
		// Returns a stream over the raw stored bytes of the first storage in the chain that holds
		// the name.
		if (soundStorages == null) {
			loadSounds();
		}
		try {
			for (int i = 0; i< soundStorages.size(); i++) {
				RmsStorage st = (RmsStorage)soundStorages.elementAt(i);
				byte[] bytes = st.getNamed(StorageKeys.SOUNDS, name);
				if (bytes != null) {
					ByteHolder sound = new ByteHolder();
					sound.data = bytes;
					return new ByteArrayInputStream(sound.data);
				}
			}	
		} catch (Exception e) {
			Logger.error(this, "In getSound(): unable to receive Sound by name == " + name);
		}
		return null;
	}
	
    /**
     * Does nothing if the chain was never loaded. Otherwise it deletes every sound storage and
     * resets the next id to 2.
     */
    public final void clearSounds() {
		if (soundStorages == null) {
			return;			
		}		
		while (soundStorages.size() > 0) {
			RmsStorage tempSt = (RmsStorage)soundStorages.firstElement();
			tempSt.deleteStore();
			soundStorages.removeElementAt(0);			
		}
		soundRecordId = 2;
	}

	
	public final void clearSettings() {
		settingsStorage.deleteStore();
	}

	/**
	 * Delete all record stores available on platform except the profile stores.
	 */
	public static void deleteAllStores () {
		// Each store is deleted on its own and any failure is ignored, so one failing store does
		// not stop the loop. Stores whose names start with the checked prefix are kept.
		String[] rh = RecordStore.listRecordStores();
		if (rh != null) {
			for (int i=0; i < rh.length; i++) {
				try {		
						// keep the profile stores, delete everything else
						if(!rh[i].startsWith("orange_store")){
							RecordStore.deleteRecordStore(rh[i]);
						}					
				}
				catch (Exception e) { /* do nothing */ }
			}
		}
	}
	public static DataStore getInstance() {
		if (instance == null) {
			instance = new DataStore();
		}
		return instance;
	}
	
	
	
}
