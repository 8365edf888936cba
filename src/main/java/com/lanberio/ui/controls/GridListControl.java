package com.lanberio.ui.controls;

/**
 * The list that PageScreen shows in grid mode, below the download header.
 */
public class GridListControl extends ScrollableListControl {

    public GridListControl(ControlContainer host, int x, int y, int w, int h, String fontFile,
            int itemWidth, int itemHeight) {
        super(host, x, y, w, h, fontFile, itemWidth, itemHeight);
    }
}
