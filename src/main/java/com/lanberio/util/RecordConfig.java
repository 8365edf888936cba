/*
 * Persists a subclass's settings as text, one key=value line per entry, in a single record of a
 * named RMS record store. save clears the text buffer, calls onSaving so the subclass adds entries
 * through addEntry, then replaces the store with one record holding that text. load reads the
 * first record back, passes each line's key and value to applySetting, and calls onLoaded only on
 * success. Both methods are synchronized on the instance.
 */
package com.lanberio.util;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public abstract class RecordConfig {
	private String recordName = null;
	/**
	 * Text built by addEntry during onSaving and written by save.
	 */
	private String content = "";
	
	public abstract void onLoaded(); 
	public abstract void onSaving();

	public abstract void applySetting(String key, String val);
	
	
	public RecordConfig(String recName) {
		recordName = recName;
	}
	
	public final synchronized boolean load() {
		RecordStore recordStore = null;
		try {
			// Passing false means a missing store throws, so load returns false without calling
			// onLoaded.
			recordStore = RecordStore.openRecordStore(recordName, false);
			RecordEnumeration enumerator = recordStore.enumerateRecords(null, null, false);
			byte[] data = enumerator.nextRecord();
			String s = new String(data);
			
			String[] toks = MiscUtils.split(s, "\n");
			
			for (int i = 0; i < toks.length; i++) {
				// The newline after the last entry leaves an empty final token, which is skipped
				// here.
				if (toks[i].length() == 0) {
					continue;
				}
				// Splitting only at the first '=' lets values contain '=': "url=a=b" gives key
				// "url" and value "a=b". A line with no '=' yields one part and is reported.
				String[] parts = MiscUtils.split(toks[i], "=", true);
				if (parts.length != 2) {
					Logger.warning("ConfigInfo.load(): invalid line! idx=" + i + ", line=" + toks[i]);
					continue;
				}
				applySetting(parts[0], parts[1]);
			}
			
			try {
				recordStore.closeRecordStore();
			}
			catch (Exception ex) {
				Logger.warning("ConfigInfo.load(): failed to close record store! ex=" + ex);
			}
			Logger.trace("ConfigInfo.load(): config loaded ok.");
		}
		catch (Exception ex) {
			Logger.error("ConfigInfo.load(): failed to open record store! ex=" + ex);
			return false;
		}
		
		onLoaded();
		
		return true;
	}
	
	public final synchronized boolean save() {

		// Reset before onSaving so entries added by an earlier save are not written again.
		content = "";
		
		onSaving();
		
		try {
			// drop the old record store, then create it afresh
			try {
				// Failure is ignored, for example on the first save when no store exists yet.
				RecordStore.deleteRecordStore(recordName);
			}
			catch (Exception ex) {
			}
			RecordStore recordStore = RecordStore.openRecordStore(recordName, true);
			
			if (recordStore == null) {
				Logger.error("ConfigInfo.save(): failed to open record store!");
				return false;
			}
			
			byte[] data = content.getBytes();
			int recID = recordStore.addRecord(data, 0, data.length);
			recordStore.closeRecordStore();

			Logger.trace("ConfigInfo.save(): saved ok, recID=" + recID);
			return true;
		}
		catch (Exception ex) {
			Logger.error("ConfigInfo.save(): failed to save record store! ex=" + ex);
		}
		
		return false;
	}
	
	public final void addEntry(String key, String val) {
		// Each entry is serialized as a line of text, followed by a newline (\n, char(10)). A null
		// value is left out, so loading keeps the field's default instead of the text "null".
		if (val != null) {
			content += key + '=' + val + '\n';
		}
	}
}
