/*
 * A fixed list of names backed by an array. It holds no item objects, so getItem returns null for
 * every index. The sorted flag is only reported back and is not applied to the array.
 */
package com.lanberio.data;

public final class ArrayItemList implements ItemList {
	private String[] names = null;
	private boolean sorted = false;

	public ArrayItemList(String[] names, boolean sorted) {
		this.names = names;
		this.sorted = sorted;
	}

	public final int size() {
		return this.names.length;
	}

	/**
	 * An index outside 0..size()-1 throws ArrayIndexOutOfBoundsException.
	 */
	public final String getName(int index) {
		return this.names[index];
	}

	public final Displayable2 getItem(int index) {
		return null;
	}

	public final boolean isSorted() {
		return this.sorted;
	}
}
