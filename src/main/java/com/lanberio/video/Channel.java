/*
 * Holds one video channel's id, name and category ids. It is built either by copying another
 * channel or from the text fields of a loaded record, whose comma-separated tag list is parsed
 * into an int array.
 */
package com.lanberio.video;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Video Channel data.
 *
 */
public final class Channel {
	public int channelId = -1;
	public String name;

	public int[] categoryIds;

	public Channel(Channel from) {
		channelId = from.channelId;
		name = from.name;
		// The copy shares the source's categoryIds array, so changing an element changes both
		// channels.
		categoryIds = from.categoryIds;
	}

	public Channel(String channelId, String channelName, String tagIds) {
		this.channelId = Integer.parseInt(channelId);
		name = channelName;
		// categoryIds stays null when the tag string is null or empty.
		if (tagIds != null && tagIds.length() > 0) {
			categoryIds = parseIntList(tagIds);
		}
	}

	private static int[] parseIntList(String response) {
		Vector values = new Vector();
		String tail = response;

		int index;
		while ((index = tail.indexOf(',')) > -1) {
			String number = tail.substring(0, index);
			values.addElement(new Integer(Integer.parseInt(number)));
			tail = tail.substring(index + 1);
		}

		values.addElement(new Integer(Integer.parseInt(tail)));

		int nonzeroCount = 0;
		for (Enumeration en = values.elements(); en.hasMoreElements();) {
			int value = ((Integer) en.nextElement()).intValue();
			if (value != 0) nonzeroCount++;
		}

		// Zeros are dropped: "3,0,7" yields {3, 7}, while "0" or "0,0" yields null. A non-numeric
		// piece throws NumberFormatException out of the constructor.
		if (nonzeroCount == 0) return null;

		int[] tags = new int[nonzeroCount];

		int position = 0;
		for (Enumeration en = values.elements(); en.hasMoreElements();) {
			int value = ((Integer) en.nextElement()).intValue();
			if (value != 0) {
				tags[position] = value;
				position++;
			}
		}

		return tags;
	}
}
