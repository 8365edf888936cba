package com.lanberio.data;

/**
 * Implementations differ on a bad index: one returns null, another throws.
 */
public interface ItemList {
	public boolean isSorted();

	public int size();

	public String getName(int index);

	public Displayable2 getItem(int index);
}
