/*
 * An item whose name and label are always "not-for-display", carrying one free string value.
 */
package com.lanberio.data;

public final class HiddenItem implements Displayable2
{

	public final String getDisplayName()
	{
		return "not-for-display";
	}

	public final String getDisplayLabel()
	{
		return getDisplayName();
	}

	public HiddenItem()
	{
		value = null;
	}

	public String value;
}
