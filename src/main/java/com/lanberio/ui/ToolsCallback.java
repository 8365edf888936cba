/*
 * Lets a screen ask its host to rebuild its menu.
 */
package com.lanberio.ui;

public interface ToolsCallback {
	public void buildMenu();
}
