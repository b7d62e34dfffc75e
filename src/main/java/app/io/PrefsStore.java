package app.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps string key/value pairs in record 1 of the "Prefs" record store. It is a single shared
 * instance, so the MIDlet passed on the first call is the one kept.
 */
public class PrefsStore {
	private boolean dirty;
	private MIDlet midlet;
	private Hashtable values = new Hashtable();

	private static PrefsStore instance;

	public static synchronized PrefsStore getInstance(MIDlet midlet)
			throws IOException, RecordStoreException {
		if (instance == null) {
			instance = new PrefsStore(midlet);
		}
		return instance;
	}

	private PrefsStore(MIDlet midlet) throws IOException, RecordStoreException {
		this.midlet = midlet;
		load();
	}

	private boolean containsKey(String key) {
		return getRaw(key) != null;
	}

	private synchronized String getRaw(String key) {
		return (String) values.get(key);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		String str = getRaw(key);
		if (str != null) {
			// Only "true" or "1" read as true. Any other stored text gives false, not the default.
			return str.equals("true") || str.equals("1");
		} else {
			return defaultValue;
		}
	}

	public int getInt(String key, int defaultValue) {
		String str = getRaw(key);
		if (str != null) {
			try {
				// Unparsable text falls back to defaultValue below.
				return Integer.parseInt(str);
			} catch (NumberFormatException e) {
				// Fail through.
			}
		}
		return defaultValue;
	}

	public String getString(String key, String nullValue) {
		String str = getRaw(key);
		return (str != null) ? str : nullValue;
	}

	/**
	 * Record layout is an int count followed by that many UTF key/value pairs. Any pending unsaved
	 * changes are dropped.
	 */
	private synchronized void load() throws IOException, RecordStoreException {
		RecordStore recordStore = null;
		byte recordBuffer[] = null;
		DataInputStream dis = null;

		dirty = false;
		values.clear();
		try {
			recordStore = RecordStore.openRecordStore("Prefs", true);

			if (recordStore.getNumRecords() == 0) {
				// An empty record 1 is created on first run so that save can overwrite record 1
				// and open the store without create.
				recordStore.addRecord(null, 0, 0);
			} else {
				recordBuffer = recordStore.getRecord(1);
				// MIDP returns null for a record with no data, which is the state left by the
				// first-run addRecord.
				if (recordBuffer != null) {
					ByteArrayInputStream bais = new ByteArrayInputStream(
							recordBuffer);
					dis = new DataInputStream(bais);
					int count = dis.readInt();
					while (count-- > 0) {
						String key = dis.readUTF();
						String value = dis.readUTF();
						values.put(key, value);
					}
				}
			}
		} finally {
			if (dis != null)
				try {
					dis.close();
				} catch (Exception e) {
				}
			if (recordStore != null)
				try {
					recordStore.closeRecordStore();
				} catch (Exception e) {
				}

		}
	}

	/**
	 * Nothing is written when no put happened since load, unless adding forces the write.
	 */
	public synchronized void save(boolean adding) throws IOException,
			RecordStoreException {
		if (!dirty && !adding) {
			return;
		}

		RecordStore recordStore = null;
		byte recordBuffer[] = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		try {
			dos.writeInt(values.size());
			for (Enumeration keys = values.keys(); keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				String value = values.get(key).toString();

				dos.writeUTF(key);
				dos.writeUTF(value);
			}

			recordBuffer = baos.toByteArray();
			recordStore = RecordStore.openRecordStore("Prefs", false);
			recordStore.setRecord(1, recordBuffer, 0, recordBuffer.length);
		} finally {
			try {
				dos.close();
			} catch (Exception e) {
			}
			if (recordStore != null)
				try {
					recordStore.closeRecordStore();
				} catch (Exception e) {
				}

		}
	}

	public void putBoolean(String key, boolean value) {
		putString(key, (value) ? "true" : "false");
	}

	public void putInt(String key, int value) {
		putString(key, Integer.toString(value));
	}

	public synchronized boolean putString(String key, String value) {
		if (key == null || value == null) {
			return false;
		}

		values.put(key, value);
		dirty = true;
		return true;
	}
}
