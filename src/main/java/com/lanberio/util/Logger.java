/*
 * Static logger that filters each message by a numeric level, stamps it with the time, active
 * thread count and free memory, prints it, keeps it in an in-memory history and, when enabled,
 * appends it to a file. The public level methods only check the threshold and prefix a tag; output
 * does all the writing under the class lock. setFileLogging opens or closes the connection and
 * stream that output writes to, while closeFileLog closes them without changing the fileLogging
 * flag.
 */
package com.lanberio.util;

import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class Logger {
	
	/**
	 * Newest message first; output trims it back to 100 entries after each insert.
	 */
	public static Vector history = new Vector(100);

	/**
	 * A message passes when level is at least its threshold: error 0, warning 1, verbose 2, trace
	 * 3, debug 4. The default of 1 lets through errors and warnings only, so the trace in init
	 * prints nothing until the level is raised.
	 */
	private static int level = 1;
	private static boolean fileLogging = false;
	private static FileConnection fileConnection = null;
	private static DataOutputStream fileStream = null;

	public static String init() {
		trace("Logger.init(): ok.");
		return null;
	}
	
	public static void closeFileLog() {
		try {
			if (fileStream != null) {
				fileStream.close();
			}
			if (fileConnection != null) {
				fileConnection.close();
			}
		}
		catch (Exception e) {
		}
	}
	
	public static void setLevel(int newLevel) {
		level = newLevel;
	}

	public static synchronized void setFileLogging(boolean enabled) {
		if (fileLogging == enabled) {
			return;
		}
		fileLogging = enabled;
		if (fileLogging) {
			String filename = "myMobileMedia.txt";
			
			// One attempt per file system root; the path itself is always on the
			// memory card. This loop terminates when the first file connection is
			// successfully opened.
			
			Enumeration e = FileSystemRegistry.listRoots();
			// If no root gets as far as opening a stream, fileLogging stays true and fileStream
			// stays null, and output then skips the file write.
			while (e.hasMoreElements()) {
				e.nextElement();

				String fullPath = "memorycard" + "/" + filename;
				
				try {
					fileConnection = (FileConnection)Connector.open("file:///" + fullPath,
							Connector.READ_WRITE);
				}
				catch (Exception exc) {
					Logger.debug("Logger.setFileLogging(): failed to open file=" + fullPath
							+ ", trying next file root...");
					continue;
				}
				
				try {
					// create the file if it doesn't already exist, or truncate to zero length if it does
					if (fileConnection.exists()) {
						fileConnection.truncate(0);
					}
					else {
						fileConnection.create();
					}
					fileStream = fileConnection.openDataOutputStream();
				}
				catch (Exception exc) {
					Logger.debug("Logger.setFileLogging(): failed to create/truncate file=" + fullPath
							+ ", trying next file root...");
					continue;
				}

				// Logged after fileStream is set, so when level is 2 or more this is the first
				// line written to the new file.
				Logger.verbose("Logger.setFileLogging(): logging to file=" + fullPath);
				break;
			}
		}
		else {
			try {
				if (fileStream != null) {
					fileStream.close();
				}
			}
			catch (Exception e) {
			}
			fileStream = null;
			try {
				if (fileConnection != null) {
					fileConnection.close();
				}
				fileConnection = null;
			}
			catch (Exception e) {
			}
		}
	}

	public static void clearHistory() {
		history.removeAllElements();
	}

	public static void debug(String msg) {
		if (level < 4) {
			return;
		}
		output("DEBUG: " + msg);
	}

	public static void trace(String msg) {
		if (level < 3) {
			return;
		}
		output("TRACE: " + msg);
	}

	public static void verbose(String msg) {
		if (level < 2) {
			return;
		}
		output("TRACE2: " + msg);
	}

	public static void error(String msg) {
		if (level < 0) {
			return;
		}
		output("ERROR: " + msg);
	}

	public static void warning(String msg) {
		if (level < 1) {
			return;
		}
		output("WARNING: " + msg);
	}

	private static synchronized void output(String msg) {

		Calendar c = Calendar.getInstance();
		
		// Example: a message at 9:05:03.042 with 3 active threads gets the prefix
		// "09:05:03.042(3/<free bytes>): ", because padLeft zero-fills to the given width.
		msg = MiscUtils.padLeft(c.get(Calendar.HOUR_OF_DAY), 2) + ':'
				+ MiscUtils.padLeft(c.get(Calendar.MINUTE), 2) + ':'
				+ MiscUtils.padLeft(c.get(Calendar.SECOND), 2) + '.'
				+ MiscUtils.padLeft(c.get(Calendar.MILLISECOND), 3)
				+ '(' + Thread.activeCount() + '/' + Runtime.getRuntime().freeMemory() + "): " + msg;

		System.out.println(msg);
		
		// Inserting at index 0 keeps the newest entry first, so trimming removes the last element.
		history.insertElementAt(msg + "\n", 0);

		if (fileLogging) {
			try {
				String tmpMsg = msg + "\r\n";
				
				// Any failure here, in encoding or in the write, is swallowed, so a logging call
				// never throws to its caller.
				byte[] tmpBuf = tmpMsg.getBytes("US-ASCII");
				if (fileStream != null) {
					fileStream.write(tmpBuf);
					fileStream.flush();
				}
			}
			catch(Exception e) {
			}			
		}
		
		// The 101st message pushes the size to 101, and the oldest entry is removed, so at most
		// 100 remain between calls.
		if (history.size() > 100) {
			history.removeElementAt(history.size()-1);
		}
	}
}
