/*
 * Declares the name and label text that catalog items return for display.
 */
package com.lanberio.data;

public interface Displayable2
{

	public abstract String getDisplayName();

	public abstract String getDisplayLabel();
}
