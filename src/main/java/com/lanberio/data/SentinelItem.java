/*
 * A placeholder item that shows "not-for-display" and holds a free value and a position starting
 * at -1.
 */
package com.lanberio.data;

public final class SentinelItem implements Displayable2
{

	public final String getDisplayName()
	{
		return "not-for-display";
	}

	public final String getDisplayLabel()
	{
		return getDisplayName();
	}

	public SentinelItem()
	{
		value = null;
		position = -1;
	}

	public String value;
	public int position;
}
