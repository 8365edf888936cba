package com.lanberio.util;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Font;

public final class MiscUtils {

	private static char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
	private static String DOT = ".";

	public static String[] split(String base, String splitBy) {
		return split(base, splitBy, false);
	}
		
	/**
	 * Splits a string at each occurrence of a delimiter.
	 * 
	 * @param base
	 *            string to split
	 * @param splitBy
	 *            delimiter
	 * @param firstOnly
	 *            If true, return as soon as first split is done
	 * @return the parts of the string
	 */
	public static String[] split(String base, String splitBy, boolean firstOnly) {
		// Use a vector because we don't know the number of parts
		Vector results = new Vector();
	
		// With no delimiter the result is the whole string. split("a\n\nb", "\n") gives ["a", "",
		// "b"], and a trailing delimiter adds a final "". split("k=v=w", "=", true) gives ["k",
		// "v=w"]. An empty splitBy matches at 0 without shortening base, so it must be non-empty
		// unless firstOnly is set.
		int delimiterPosition = base.indexOf(splitBy);
		int delimiterLength = splitBy.length();
		String currentString = base;
		while (delimiterPosition >= 0) {
			results.addElement(base.substring(0, delimiterPosition));
			base = base.substring(delimiterPosition + delimiterLength);
			
			if (firstOnly) {
				break;
			}
			currentString = base;
			delimiterPosition = currentString.indexOf(splitBy);
		}
		results.addElement(base);
		
		// create the array and populate it
		String[] splitBits = new String[results.size()];
		if (results.size() > 0) {
			for (int i = 0; i < results.size(); i++) {
				splitBits[i] = (String)results.elementAt(i);
			}
		}
		return splitBits;
	}	
	
	/**
	 * Example: padLeft(7, 3) gives "007". Values already ndigits long or longer are returned
	 * unchanged.
	 */
	public static String padLeft(int v, int ndigits) {
		String out = "" + v;
		int len = out.length();
		for (int i = len; i < ndigits; i++) {
			out = "0" + out;
		}
		return out;
	}

	/**
	 * The digest is written into a 20-byte array, but only the first 16 bytes are encoded, giving
	 * 32 lowercase hex characters. getBytes uses the platform default encoding.
	 */
	public static String digestHex(String str) {
		byte[] data = str.getBytes();
		byte[] targetArray = new byte[20];
		
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(data, 0, data.length);
			md.digest(targetArray, 0, targetArray.length);
		} catch (Exception e) {
			throw new RuntimeException("MD5 failed: " + e.getMessage());
		}
		return toHex(targetArray, 0, 16);
	}

	private static String toHex(byte[] digest, int digestOffset, int digestLen) {
	    StringBuffer sb = new StringBuffer(digestLen * 2);
	    for (int i = digestOffset; i < digestLen; i++) {
	      // Two digits per byte, high nibble first: 0x3c gives "3c".
	      sb.append(HEX_DIGITS[(digest[i] & 0xF0) >>> 4]);
	      sb.append(HEX_DIGITS[digest[i] & 0xF]);
	    }
        return sb.toString();
	}
	
	/**
	 * Null safe string comparison. Null == null.
	 */
	public static boolean equalsNullSafe(String s1, String s2) {

		// if they're both null, they're equal
		if ((s1 == null) && (s2 == null)) { 
			return true; 
		}
		
		// if one of them is null (they'd both be null if not), they're not equal
		if (s1 == null) { 
			return false; 
		}
		if (s2 == null) { 
			return false; 
		}
		
		return s1.equals(s2);
	}
	
	/**
	 * Compare the members of the input version parameters
	 * 
	 * @param version1 the first version number to compare
	 * @param version2 the second version number to compare
	 * @return 1 if version1 > version 2, 0 if version1 == version2, -1 if version1 < version2
	 */
	public static int compareVersions(String version1, String version2) {
		
		// if they're both null, they're equal
		if ((version1 == null) && (version2 == null)) { 
			return 0; 
		}

		// sort nulls, by saying they are earlier than all others
		if (version1 == null) { 
			return -1; 
		}
		if (version2 == null) { 
			return 1; 
		}
		
		String[] v2Toks = MiscUtils.split(version2, DOT, false);
		String[] v1Toks = MiscUtils.split(version1, DOT, false);
		
		// major, minor & point versions are at indices 0, 1 & 2; a missing part counts as 0
		for (int i=0; i<=2; i++) {
			int v1 = 0;
			try {
				v1 = (i < v1Toks.length) ? Integer.parseInt(v1Toks[i]) : 0;
			}
			catch (Exception e) {
				Logger.warning("Util.compareVersions(): Invalid version, version1=" + version1 + ", ex=" + e);
				return -1;
			}

			int v2 = 0;
			try {
				v2 = (i < v2Toks.length) ? Integer.parseInt(v2Toks[i]) : 0;
			}
			catch (Exception e) {
				Logger.warning("Util.compareVersions(): Invalid version, version2=" + version2 + ", ex=" + e);
				return 1;
			}
			
			// the first differing part decides
			if (v1 > v2) { 
				return 1; 
			}
			if (v1 < v2) { 
				return -1; 
			}
		}
		
		return 0; // versions match
	}
	
	// returns null if the FileConnection API is not supported
	public static final String findLargestRootUrl() {

		// The property is present only when the FileConnection API is available. The result is
		// also null when no root reports more than 0 bytes free.
		if (System.getProperty("microedition.io.file.FileConnection.version") == null) {
			return null;
		}
		
		String volumeWithLargestFreeSpace = null;
		
		long candidateSize, maxSizeSeen = 0;
		
		Enumeration e = FileSystemRegistry.listRoots();
		while (e.hasMoreElements()) {
			String rootName = (String)e.nextElement();
			
			candidateSize = rootAvailableSize(rootName);
				
			// Strict comparison: on a tie the first root listed wins, and roots that report -1 are
			// never chosen.
			if (candidateSize > maxSizeSeen) {
				maxSizeSeen = candidateSize;
				volumeWithLargestFreeSpace = "file:///" + rootName;
			}
		}
		Logger.trace("Biggest filesystem URL avail is " + volumeWithLargestFreeSpace);
		return volumeWithLargestFreeSpace;
	}
	
	/**
	 * Returns -1 when the root cannot be opened or queried.
	 */
	private static final long rootAvailableSize(String rootName) {

		long rc = -1;
		Connection fc = null;
		
		try {
			FileConnection nameFc = (FileConnection)Connector.open("file:///" + rootName);
			fc = nameFc;
			rc = nameFc.availableSize();			
		}
		catch (Exception e) {
		}

		try {
			fc.close();			
		}
		catch (Exception ee) {
		}
		Logger.debug("Util:rootAvailSize: file:///" + rootName + " has " + rc + " bytes available");		
		return rc;
	}
	
	/**
	 * Recursively checks whether a directory holds a file whose name contains one of
	 * the given extensions. Scanning a directory stops once one is found.
	 */
	public static boolean hasFilesToUpload(String fileDir, String[] matchExtensions, String spExclusionFilePart) {

		boolean rc = false;
		
		FileConnection fdc = null;
		FileConnection fc = null;
		Logger.debug("Util:hasFilesToUpload: scan " + fileDir);
		try {
			fdc = (FileConnection)Connector.open(fileDir);
			if (fdc.isDirectory()) {
				fileDir = MiscUtils.stripTrailingSlash(fileDir);
				Enumeration listDirFiles = fdc.list();
				while (listDirFiles.hasMoreElements()) {
					String fileName = (String)listDirFiles.nextElement();
					// list() marks directories with a trailing '/'. fileDir had its slash
					// stripped, so each join adds exactly one.
					if (fileName.endsWith("/")) {
						// OR-ed so a match deeper down still yields true while this directory's
						// listing goes on.
						rc |= hasFilesToUpload(fileDir + '/' + fileName, matchExtensions, spExclusionFilePart);
					}
					else {
						if (containsAny(fileName.toLowerCase(), matchExtensions)) {
							// The exclusion is case-sensitive and matches anywhere in the name.
							if (spExclusionFilePart != null) {
								if (fileName.indexOf(spExclusionFilePart) >= 0) {
									continue;
								}
							}

							String filePath = fileDir + '/' + fileName;
							boolean fileOK = false;
							try {
								fc = (FileConnection)Connector.open(filePath);
								// Opened again to confirm the entry exists and is a plain file.
								if (fc.exists() && !fc.isDirectory()) {
									fileOK = true;
								}
							}
							catch (Throwable t) {
								Logger.error("method:" + t.getClass().getName());
								Logger.error(t.getMessage());
								fileOK = false;
							}
							finally {
								try { fc.close(); } catch (Throwable t) {}
								fc = null;								
							}
						
							if (fileOK) {
								rc = true;
								break;
							}
						}
					}
				}
			}
		}
		catch (IOException ex) {
			ex.printStackTrace();
			Logger.error("Util:hasFilesToUpload:" + ex.getClass().getName());
		}
		finally {
			try { fdc.close(); } catch (Throwable t) {}
			fdc = null;
		}
		
		Logger.debug("Util:hasFilesToUpload: scan " + fileDir + " complete; rc=" + rc);
		return rc;
	}

	/**
	 * utility function to check a string for content.  If any of the words passed
	 * as a part of 'words' is found in 'aString' (everything is treated in lower-case),
	 * this returns true.
	 * 
	 * @param aString
	 * @param words
	 * @return true if any string in words is found in aString.  false otherwise.
	 */
	private static boolean containsAny(String aString, String[] words) {

		for (int i=0; i<words.length; i++) {
			// The file name is lowercased by the caller. A match must start after the first
			// character: ".jpg" matches "a.jpg" but not ".jpg".
			if (aString.indexOf(words[i].toLowerCase()) > 0) {
				return true; // any word found means return true
			}
		}
		return false; // nothing has been found
	}
	
	/**
	 * Removes a trailing slash from a path if one exists.
	 * @param path path that might have a trailing slash
	 * @return path with no trailing slash
	 */
	public static String stripTrailingSlash(String path) {
		
		if (path.endsWith("/")) {
		    return path.substring(0, path.length() - 1);
		}
		return path;
	}

	/**
	 * Truncates a string to fit into a specified width in pixels for a given font, and
	 * appends "..." to the end of the string if it had to be truncated.
	 * 
	 * @param font the font to use for the calculation
	 * @param label the string to truncate
	 * @param maxLabelWidth the maximum width in pixels allowed for the string
	 * @return the truncated string
	 */
	public static String truncateToWidth(Font font, String label, int maxLabelWidth) {
		
		boolean needsDots = false;
		// The "xxx" reserves room for the "..." appended below. Three characters are cut per step.
		while(label.length() > 0 && font.stringWidth(label + "xxx") > maxLabelWidth) {
			
		    label = label.substring(0, Math.max(0, label.length() - 3));
		    needsDots = true;
		}

		if (needsDots) {
			
			label = label + "...";
		}
		
		return label;
	}
}
