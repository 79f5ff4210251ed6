/*
 * Keeps typed data in one MIDP record store whose name ends in a numeric index, and maps each type
 * number to the record that holds it. A separate index record stores that type-to-record map as
 * text, is read back by loadIndex and is rewritten after every write of any other type. Typed
 * records either hold raw bytes or a run of entries, each prefixed by a 4-byte big-endian length.
 * Named values are each kept in their own record, and the type's record holds a name-to-record-id
 * table that is cached in memory per type.
 */
package com.welvemex.mymap4.storage;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

import unnamed.ByteHolder2;
import unnamed.IntWrapper;
import unnamed.Logger;
import unnamed.PersistentStore;
import unnamed.RecordParser;
import unnamed.StorageKeys;
import unnamed.TokenTypeException;
import unnamed.TokenizerEndException;

/**
 * Handles all persistence needs
 */
public class RmsStorage implements StorageKeys {

  /**
   * Replaced by open in the constructor; the stored name always carries an index suffix.
   */
  private String storeName = "orange_store";

  // the heading of the store contains a list of each
  // store type and its corresponding record id
  private Hashtable recordIds;

  // per-type cache of name to record id mappings
  private PersistentStore[] caches;

  // set when writeRecord hits a full record store
  private boolean writeFull;


  /**
   * Creates the storage on store index 1.
   */
  public RmsStorage() {
    // Opening index 1 sets the store name and loads or creates its index, so the object can be
    // used right away.
    open(1);
  }

  /**
   * loads the index of the store
   */
  private void loadIndex() {
    // Both maps are rebuilt from scratch, so calling this again (as open and deleteStore do) drops
    // every cached name table.
    recordIds = new Hashtable();
    caches = new PersistentStore[StorageKeys.TYPE_NAMES.length];

    // -1 marks a type with no record yet; readRecord then returns null and writeRecord adds a new
    // record.
    for (int i = 0; i < StorageKeys.TYPE_NAMES.length; i++) {
      recordIds.put(new Integer(i), new Integer(-1));
    }

    // type 0 is kept in record 1
    recordIds.put(new Integer(0), new Integer(1));

    // With no index record yet, the defaults just set are written out so a later load finds them.
    byte[] data = readRecord(StorageKeys.INDEX);
    if (data == null) {
      saveIndex();
      return;
    }
    // The record is read as type/id integer pairs until the parser runs out; a pair that fails to
    // parse is logged and skipped.
    RecordParser bar = new RecordParser(data);
    while (bar.hasMore()) {
      try {
        int type = bar.readInt();
        int id = bar.readInt();
        recordIds.put(new Integer(type), new Integer(id));
      }
      catch (TokenTypeException e) {
        e.printStackTrace();
      }
      catch (TokenizerEndException e) {
        e.printStackTrace();
      }
    }
  }

  public final void open(int index) {
    // Switching the name alone would leave record ids from the previous store, so the index is
    // reloaded too.
    storeName = "orange_store" + index;
    loadIndex();
  }


  public final Vector readRecords(Integer type) {
    Vector vector = new Vector();
    byte[] accum = readRecord(type);
    int ndx = 0;
    
    
    // Two entries of 3 and 2 bytes occupy 4+3+4+2 = 13 bytes; ndx steps 0, 7, 13 and the loop
    // stops at the record length.
    if (accum != null) { // each entry starts with a 4 byte size
      while (ndx<accum.length) {
        byte[] k = new byte[bytesToInt(accum, ndx)]; //declare enclosed array to read
        ndx+=4;
        System.arraycopy(accum, ndx, k, 0, k.length);
        ndx += k.length;
        vector.addElement(k);
      }
    }
    return vector;
  }
  

  /**
   * Only the first length-prefixed entry is read into the holder; any later entries are ignored,
   * and null means the type has no record.
   */
  public final ByteHolder2 readInto(Integer type, ByteHolder2 h) {
    byte[] accum = readRecord(type);
    int ndx = 0;
    if (accum != null) {
      byte[] k = new byte[bytesToInt(accum, ndx)]; //declare enclosed array to read
      System.arraycopy(accum, 4, k, 0, k.length);
      h.setBytes(k);
      return h;
    }
    return null;
  }


  /**
   * reads a record from the current store
   *
   * @param type
   *          - type
   * @return byte[]
   */
  private byte[] readRecord(Integer type) {

    byte[] data = null;
    RecordStore rs = null;
    try {
      // A type missing from the table makes the cast unboxing fail, which lands in the catch below
      // and yields null like a bad id.
      int id = ((Integer) recordIds.get(type)).intValue();
      if (id > -1) {
        // The store is opened for each read and closed in finally, so no handle is held between
        // calls; true creates the store if it is absent.
        rs = RecordStore.openRecordStore(storeName, true);
        data = rs.getRecord(id);
      }
    }
    catch (Exception ex) {
      Logger.info(this, "Record Id was incorrect for type " + type.toString());
    }

    finally {
      try {
        if (rs != null) {
          rs.closeRecordStore();
          rs = null;
        }
      }
      catch (RecordStoreNotOpenException e) {
        Logger.errorWithException(this, "Unable to get data for type "
          + StorageKeys.TYPE_NAMES[type.intValue()], e);
      }
      catch (RecordStoreException e) {
        Logger.errorWithException(this, "Unable to get data for type "
          + StorageKeys.TYPE_NAMES[type.intValue()], e);
      }
    }

    return data;
  }


  /**
   * Writes the records to the current store
   *
   * @param type
   *          - data type
   * @param holders -
   *          chunks of data
   */
  public final void writeRecords(Integer type, ByteHolder2[] holders) {
    // Each holder becomes its length as 4 bytes followed by its bytes, so readRecords can split
    // them again.
    byte[][] adjusted = new byte[holders.length][];
    int i=0;
    int size = 0;
    for (i=0;i<holders.length; i++){
      byte[] h = (byte[])holders[i].getBytes2();
      adjusted[i] = new byte[h.length + 4];
      size+= (4+h.length);
      System.arraycopy(intToBytes(h.length), 0, adjusted[i], 0, 4);
      System.arraycopy(h, 0, adjusted[i], 4, h.length);
    }
    //copy all arrays into accumulator
    byte[] accumulator = new byte[size]; 
    int offset=0;
    for (int j=0; j<holders.length;j++){
      System.arraycopy(adjusted[j], 0, accumulator, offset, adjusted[j].length);
      offset+=adjusted[j].length;
    }
    // The whole record is replaced, so entries written earlier under this type are lost.
    writeRecord(type, accumulator);
  }
  
  
  public final void appendRecords(Integer type, ByteHolder2[] holders) {
    byte[][] adjusted = new byte[holders.length][];
    int i=0;
    int size = 0;
    for (i=0;i<holders.length; i++){
      byte[] h = (byte[])holders[i].getBytes2();
      adjusted[i] = new byte[h.length + 4];
      size+= (4+h.length);
      System.arraycopy(intToBytes(h.length), 0, adjusted[i], 0, 4);
      System.arraycopy(h, 0, adjusted[i], 4, h.length);
    }
    
    // Existing entries are kept in front; a type without a record starts from an empty array.
    byte[] former = readRecord(type);
    
    if (former==null)
      former = new byte[0];

    //copy all arrays into accumulator
    byte[] accumulator = new byte[size+former.length]; 
    
    int offset=former.length;
    System.arraycopy(former, 0, accumulator, 0, former.length);
    for (int j=0; j<holders.length;j++){
      System.arraycopy(adjusted[j], 0, accumulator, offset, adjusted[j].length);
      offset+=adjusted[j].length;
    }
    writeRecord(type, accumulator);
  }


  public final void deleteStore() {
    try {
      // After deletion the index is reloaded, which resets all ids to their defaults and writes a
      // fresh index.
      RecordStore.deleteRecordStore(storeName);
      loadIndex();
    }
    catch (Exception e) {
      Logger.error(this, "error deleting " + storeName);
    }
  }

  /**
   * Writes one record of the given type to the current store
   *
   * @param type
   *          - data type
   * @param data
   *          - record content
   */
  private void writeRecord(Integer type, byte[] data) {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(storeName, true);
      try {
        int id = ((Integer) recordIds.get(type)).intValue();
        // A known id is overwritten in place; otherwise a new record is added and its id
        // remembered for the next write.
        if (id != -1) {
          rs.setRecord(id, data, 0, data.length);
        }
        else {
          recordIds.put(type, new Integer(rs.addRecord(data, 0, data.length)));
        }
      }
      catch (InvalidRecordIDException ex) {
        Logger.info(this, "Record Id was incorrect for type "
          + StorageKeys.TYPE_NAMES[type.intValue()]);
        int id = rs.addRecord(data, 0, data.length);
        recordIds.put(type, new Integer(id));
      }
    }
    catch (Exception ex) {
      // Only a full store sets writeFull; putNamed clears and checks this flag around its own
      // write.
      if (ex instanceof RecordStoreFullException)
        writeFull = true;
      Logger.errorWithException(this, "Unable to save data for type "
        + StorageKeys.TYPE_NAMES[type.intValue()], ex);
    }
    finally {
      try {
        if (rs != null) {
          // The index is saved after every other type's write so a new record id is not lost;
          // skipping it for the index type itself stops saveIndex from recursing.
          if (type.intValue() != StorageKeys.INDEX.intValue())
            saveIndex();
          rs.closeRecordStore();
          rs = null;
        }
      }
      catch (RecordStoreNotOpenException e) {
        Logger.errorWithException(this, "Unable to save data for type "
          + StorageKeys.TYPE_NAMES[type.intValue()], e);
      }
      catch (RecordStoreException e) {
        Logger.errorWithException(this, "Unable to save data for type "
          + StorageKeys.TYPE_NAMES[type.intValue()], e);
      }
    }
  }

  /**
   * save the index
   */
  private void saveIndex() {
    String tmp = "";

    for (int i = 0; i < StorageKeys.TYPE_NAMES.length; i++) {
      int id = ((Integer) recordIds.get(new Integer(i))).intValue();
      // Every type is written as "type#id#", so with two types, ids 1 and -1 give "0#1#1#-1#".
      tmp += i + "#" + id + "#";
    }
    writeRecord(StorageKeys.INDEX, tmp.getBytes());
  }
  
  private static byte[] intToBytes(int l){
    byte[] ret = new byte[4];
    // Big-endian order: 300 becomes bytes 0, 0, 1, 44.
    ret[0] = (byte)((l >> 24)&0xFF);
    ret[1] = (byte)((l >> 16)&0xFF);
    ret[2] = (byte)((l >> 8)&0xFF);
    ret[3] = (byte)(l&0xFF);
    return ret;
  }
  
  public static int bytesToInt(byte[] bytes, int base){
    int ret = 0;
    for (int i=0; i<4;i++){
      // Masking with 0xFF stops negative bytes from sign-extending; bytes 0, 0, 1, 44 sum to 256 +
      // 44 = 300.
      ret += ((int)bytes[i+base]&0xFF)<<(3-i)*8;
    }
    return ret;
  }
  
  public final byte[] getNamed(Integer storageKey, String bitname){
    PersistentStore store;
    byte[] ret = null;
    byte[] testarr;
    RecordStore rs = null;
    int key = storageKey.intValue();
    store = caches[key];
    // The name table for a type is loaded once from that type's record and reused until loadIndex
    // replaces the cache array.
    if (store ==null){
      testarr = readRecord(storageKey);
      if (testarr==null) return null; //means no record saved so far
      store = new PersistentStore();
      caches[key] = store;
      store.setBytes(testarr);
    }
    
    if (store.containsKey(bitname)) {
      try {
        int index = ((IntWrapper)store.get(bitname)).getValue();
        rs = RecordStore.openRecordStore(storeName, true);
        // The stored table value is the record id that holds this name's data; an unknown name
        // returns null.
        ret = rs.getRecord(index); 
      }
      catch (Exception ex) {
        Logger.errorWithException(this, "In get(Integer, String): Unable to get data for type "
          + StorageKeys.TYPE_NAMES[key] + " with name == " + bitname, ex);
      }
      
      finally {
        try {
          if (rs != null) {
            rs.closeRecordStore();
            rs = null;
          }
        } catch (Exception ex) {
          Logger.info(this, "In get(Integer, String): can't close record store");
        }
      }
    }
    return ret;
  }
  
  public final boolean putNamed(Integer storageKey, String[] bitname, ByteHolder2[] values){
    boolean storedOK = true;
    int key = 0;
    RecordStore rs = null;
    int newrec = 0;
    try {
      key = storageKey;
      PersistentStore store; //local store descriptor
      byte[] testarr;
      store = caches[key]; //get particular type storage
      // A new cache starts empty when no table record exists yet.
      if (store ==null){ //read/init cache
        store = new PersistentStore();
        caches[key] = store;
        store.version = 0;
        testarr = readRecord(storageKey);
        if (testarr != null) {
          store.setBytes(testarr);
        } 
      } 
      // The entry count is kept so the table is rewritten only when new names were added; updates
      // of existing names leave it unchanged.
      int size = store.size();
      rs = RecordStore.openRecordStore(storeName, true);
      // values must have at least as many elements as bitname, matched by position.
      for (int i=0; i<bitname.length;i++ ){
        try {
          byte[] bytes = (byte[])values[i].getBytes2();
          if (store.containsKey(bitname[i])) { //update
            int index = ((IntWrapper)store.get(bitname[i])).getValue();
            rs.setRecord(index, bytes, 0, bytes.length);
          } 
          else { //new record
            newrec = rs.addRecord(bytes, 0, bytes.length);
            store.put(bitname[i], new IntWrapper(newrec));
          }
        } 
        catch (RecordStoreFullException e) {
          storedOK = false;
        }
        catch (Exception ex) {
          Logger
            .errorWithException(
              this,
              "In put(Integer, String[], Serializable[]): Unable to save data for type "
              + StorageKeys.TYPE_NAMES[key] + " with name == " + bitname[i], ex);
        }
      } //for
      // save only if new records were added
      if (store.size()!=size) {
        // The flag is cleared so only a full store during this table write can turn the result
        // false.
        writeFull = false;
        writeRecord(storageKey, store.getBytes2()); //save internal cache
        if (writeFull)
          storedOK = false;
      }
    } //try
    catch (Exception ex) {
      Logger.errorWithException(this,
        "In put(Integer, String[], Serializable[]): Unable to save data for type "
        + StorageKeys.TYPE_NAMES[key], ex);
    }
    finally {
      try {
        if (rs != null) {
          rs.closeRecordStore();
          rs = null;
        }
      } catch (Exception ex) {
        Logger.info(this, "In put(Integer, String[], Serializable[]): can't close record store");
      }
    }
    // true when no write hit a full store; other per-name errors are only logged.
    return storedOK;
  }


}
