/*
 * Keeps process-wide static slots for three catalogs (local, remote music and remote podcast),
 * each paired with a ContextInfo wrapper, and tracks which pair is active. init must run first: it
 * loads the local store, tries to build both remote stores from files under the DB/ folder, and
 * makes the local pair active. setRemoteStore and switchDB change the active pair later. The path
 * helpers build file names under the configured store path, creating the DB/ folder on demand.
 */
package com.lanberio.data;

import com.lanberio.account.AccountSettings;
import com.lanberio.util.Logger;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class DataStoreManager {
	private static DataStore localStore = null;
	private static ContextInfo localWrapper = null;

	private static DataStore remoteStore = null;
	private static ContextInfo remoteWrapper = null;

	private static DataStore podcastStore = null;
	private static ContextInfo podcastWrapper = null;

	/**
	 * Set only by init, switchDB and setRemoteStore to one of the three stores above; it can be
	 * null if switched to a remote store that was never created.
	 */
	private static DataStore activeStore = null;
	private static ContextInfo activeWrapper = null;

	/**
	 * Returns true even when a remote store cannot be created; the failed remote slots then stay
	 * null.
	 */
	public static boolean init() {
		// The local store is always opened from the older "localDB.txt.zip" name, never the v2
		// file.
		localStore = new RawDataStore(true, getLocalDbPath(false));
		localStore.load();
		localWrapper = new ContextInfo(localStore);

		// Because of short-circuit evaluation, the podcast store is not attempted if the music
		// store fails.
		if (!createRemoteDB(false) || !createRemoteDB(true)) {
			Logger.warning("DataStoreManager.init(): failed to create remote music DB!");
		}

		activeStore = localStore;
		activeWrapper = localWrapper;
		return true;
	}

	/**
	 * Chooses the format by checking which file exists. For example, if remoteDBv2.dbz is present
	 * a MusicDatabase is opened on it; otherwise a RawDataStore is opened on remoteDB.txt.zip. On
	 * failure it returns false and leaves the slots unchanged.
	 */
	private static boolean createRemoteDB(boolean podcastDB) {
		FileConnection fc = null;
		boolean versionV2 = false;

		try {
			// If no store path is configured the path is null, open throws, and versionV2 stays
			// false.
			fc = (FileConnection) Connector.open(getRemoteDbPath(podcastDB, true));
			if (fc.exists()) {
				versionV2 = true;
			}
		} catch (Exception ex) {
			Logger.error("DataStoreManager:createRemoteMusicDB: " + ex);

		} finally {
			try {
				// fc is null when open failed; the resulting exception is swallowed by the catch
				// below.
				fc.close();
			} catch (Throwable ignore) {
			}
		}

		DataStore dataStore;
		try {
			if (versionV2) {
				dataStore = new MusicDatabase(getRemoteDbPath(podcastDB, versionV2));
			} else {
				dataStore = new RawDataStore(getRemoteDbPath(podcastDB, versionV2));
			}
			// The boolean result of load is ignored, so only a thrown exception counts as failure.
			dataStore.load();
		} catch (Exception ex) {
			Logger.error("DataStoreManager:createRemoteMusicDB: podcast=" + podcastDB + ", V2=" + versionV2 + ", ex="
					+ ex.getMessage());
			return false;
		}

		// Store and wrapper are replaced together so the wrapper always wraps the current store.
		if (podcastDB) {
			podcastStore = dataStore;
			podcastWrapper = new ContextInfo(podcastStore);
		} else {
			remoteStore = dataStore;
			remoteWrapper = new ContextInfo(remoteStore);
		}
		return true;
	}

	public static DataStore getLocalStore() {
		return localStore;
	}

	public static ContextInfo getLocalWrapper() {
		return localWrapper;
	}

	public static DataStore getRemoteStore(boolean isPodcast) {
		return isPodcast ? podcastStore : remoteStore;
	}

	public static ContextInfo getRemoteWrapper(boolean isPodcast) {
		return isPodcast ? podcastWrapper : remoteWrapper;
	}

	public static DataStore getActiveStore() {
		return activeStore;
	}

	public static ContextInfo getActiveWrapper() {
		return activeWrapper;
	}

	/**
	 * Replaces the remote music or podcast store and wrapper together, then makes it active.
	 */
	public static void setRemoteStore(boolean isPodcast, DataStore db) {
		Logger.verbose("DataStoreManager.setRemoteMusicDB(): updating remote music DB, db=" + db);

		if (isPodcast) {
			podcastStore = db;
			podcastWrapper = new ContextInfo(podcastStore);
		} else {
			remoteStore = db;
			remoteWrapper = new ContextInfo(remoteStore);
		}
		// The newly installed remote store becomes the active one right away.
		switchDB(false, isPodcast);
	}

	/**
	 * When isOffline is true the local pair is chosen and isPodcast is ignored.
	 */
	public static void switchDB(boolean isOffline, boolean isPodcast) {
		ContextInfo wrapper;
		String dst;
		if (!isOffline) {
			dst = isPodcast ? "podcast" : "songs";

			Logger.verbose("DataStoreManager.switchDB(): switching to remote " + dst + " DB.");
			// The remote slot may still be null if it was never created.
			activeStore = getRemoteStore(isPodcast);
			wrapper = getRemoteWrapper(isPodcast);
		} else {
			Logger.verbose("DataStoreManager.switchDB(): switching to local DB.");
			activeStore = localStore;
			wrapper = localWrapper;
		}

		activeWrapper = wrapper;
	}

	/**
	 * Example: podcastDB true and versionV2 false give storePath + "remotePD.txt.zip". The result
	 * is null when no store path can be obtained.
	 */
	public static String getRemoteDbPath(boolean podcastDB, boolean versionV2) {
		String storePath;
		if ((storePath = getStorePath()) == null) {
			return null;
		}
		if (versionV2) {
			return storePath + (podcastDB ? "remotePDv2.dbz" : "remoteDBv2.dbz");
		}
		return storePath + (podcastDB ? "remotePD.txt.zip" : "remoteDB.txt.zip");
	}

	/**
	 * Returns the path of "localDBv2.dbz" or "localDB.txt.zip" based on the
	 * specified flag. If the flag is true, then 'v2' is inserted in the filename.
	 */
	private static String getLocalDbPath(boolean versionV2) {
		String path;
		if ((path = getStorePath()) == null) {
			return null;
		}
		if (versionV2) {
			return path + "localDBv2.dbz";
		}
		return path + "localDB.txt.zip";
	}

	/**
	 * Returns the data store path (the DB/ subdir of the configured store path),
	 * creating the subdir if needed. If no store path is configured or the subdir
	 * cannot be used, then null is returned.
	 */
	public static String getStorePath() {
		if (AccountSettings.jadStorePath == null) {
			Logger.warning("DataStoreManager:getAssuredStorePath: no jad store path specified!");
			return null;
		}

		// The trailing slash lets the file names above be appended directly, so a store path "X"
		// yields "X/DB/remoteDBv2.dbz".
		String path = AccountSettings.jadStorePath + "/DB/";

		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(path);

			// Existence is checked again after mkdir, so a failed creation, or an existing
			// non-directory entry with this name, makes the method return null.
			if (!fc.exists()) {
				fc.mkdir();
			}
			if (!fc.exists()) {
				Logger.error(
						"DataStoreManager:getAssuredStorePath: " + path + " subdir does not exist!");
				path = null;
			} else if (!fc.isDirectory()) {
				Logger.error(
						"DataStoreManager:getAssuredStorePath: " + path + " subdir is not a directory!");
				path = null;
			}
		} catch (Throwable ex) {
			Logger.error("DataStoreManager:getAssuredStorePath: failed to create datastore " + path + " path! ex=" + ex);
			path = null;
		} finally {
			try {
				fc.close();
			} catch (Throwable ignore) {
			}
		}

		return path;
	}

	/**
	 * Deletes both the old-format and v2 files, each in its own try block so a failure on the
	 * first does not skip the second. The in-memory store slots are left untouched.
	 */
	public static void deleteRemoteDb(boolean isPodcast) {
		FileConnection fc = null;

		try {
			fc = (FileConnection) Connector.open(getRemoteDbPath(isPodcast, false));
			if (fc.exists()) {
				fc.delete();
			}
		} catch (Throwable ignore) {
		} finally {
			try {
				fc.close();
			} catch (Throwable ignore2) {
			}
		}

		try {
			fc = (FileConnection) Connector.open(getRemoteDbPath(isPodcast, true));
			if (fc.exists()) {
				fc.delete();
			}
		} catch (Throwable ignore) {
		} finally {
			try {
				fc.close();
			} catch (Throwable ignore2) {
			}
		}

	}

	/**
	 * Same two-step deletion as deleteRemoteDb, for the local old-format and v2 files.
	 */
	public static void deleteLocalDb() {
		FileConnection fc = null;

		try {
			fc = (FileConnection) Connector.open(getLocalDbPath(false));
			if (fc.exists()) {
				fc.delete();
			}
		} catch (Throwable ignore) {
		} finally {
			try {
				fc.close();
			} catch (Throwable ignore2) {
			}
		}

		try {
			fc = (FileConnection) Connector.open(getLocalDbPath(true));
			if (fc.exists()) {
				fc.delete();
			}
		} catch (Throwable ignore) {
		} finally {
			try {
				fc.close();
			} catch (Throwable ignore2) {
			}
		}

	}
}
