/*
 * A full screen that lists items with either a scrolling list or a grid, optionally under a
 * download header. load rebuilds the child controls each time it runs. The selection and focus
 * methods all forward to the view that load creates, so load must run before any of them. Key
 * repeats are throttled using the time that onSoftKey stores.
 */
package com.lanberio.ui.controls;

import com.lanberio.data.ItemList;

import javax.microedition.lcdui.Image;

public class PageScreen extends ControlContainer {

	private ScrollableListControl view = null;
	protected DownloadListControl header = null;
	private String title;
	private int itemWidth;
	private int itemHeight;

	private boolean gridMode = false;
	private long lastPaintTime = 0; // time of the last handled key, used to throttle key repeats

	public void onBack() {
	}

	public void onForward() {}

	public void onSelect() {}


	public PageScreen(final String title, final int itemWidth, final int itemHeight) {
		super(0x00FFFFFF);
		this.title = title;
		this.itemWidth = itemWidth;
		this.itemHeight = itemHeight;
		gridMode = false;
	}

	/**
	 * Earlier controls are cleared first so repeated loads don't stack views. The view gets the
	 * height left below the header; if the header reports its 50-pixel height on a 320-pixel
	 * screen, the view starts at y=50 and is 270 high.
	 */
	public void load(final ItemList list, final Image[] images, final String menuTitle,
			final String menuLabel, int index, boolean showHeader, boolean gridMode) {
		setTitle(menuTitle);
		clearControls();
		this.gridMode = gridMode;
		int y = 0;
		// create header if necessary
		if (showHeader) {

			header = new DownloadListControl(this, 0, 0, getWidth(), 50);

			addControl(header);
			y = header.getHeight();
		} else {
			header = null;
		}

		// grid mode is only used together with a header
		if (gridMode && showHeader) {
			view = new GridListControl(this, 0, y, getWidth(), getHeight() - y, title,
					itemWidth, itemHeight);
		} else {
			view = new ScrollableListControl(this, 0, y, getWidth(), getHeight() - y, title,
					itemWidth, itemHeight);
		}
		// init and add to screen
		view.load(list, images, menuLabel, index, getWidth(), getHeight() - y);
		addControl(view);
	}

	public final void setItemFocus(final int index, final boolean focus) {
		view.scrollTo(index, focus);
	}

	/**
	 * The time is recorded before the key is handed on so onKeyRepeat can measure the gap. Header
	 * data is refreshed on every key while a header exists.
	 */
	protected void onSoftKey(final int keyCode) {
		lastPaintTime = System.currentTimeMillis();
		super.onSoftKey(keyCode);
		if(header != null) {
			
			DownloadListControl.initialize();
		}
		repaint();
	}

	protected final void onKeyRelease(final int keyCode) {
	}

	public final void setSelectedIndex(final int selectedItem) {
		view.setSelectedIndex(selectedItem);
	}

	public final void clearSelection() {
		view.updateSelectedText();
	}

	public final int getSelectedIndex() {
		return view.getSelectedIndex();
	}

	public final ItemList getItems() {
		return view.getModel();
	}

	public void showNotify() {
		// update the header data
		if (header != null) {
			DownloadListControl.initialize();
		}
	}

	public final boolean isGridMode() {
		return gridMode;
	}

	/**
	 * Repeats closer than 50 ms to the last handled key are dropped: a repeat 30 ms later is
	 * ignored, while one 60 ms later is processed and resets the clock.
	 */
	protected final void onKeyRepeat(final int keyCode) {
		if (System.currentTimeMillis() - lastPaintTime >= 50) {
			onSoftKey(keyCode);
		}
	}
}
