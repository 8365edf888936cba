/*
 * Lists the channels of the current pager level as a paged text list. Above it sit a strip of
 * thumbnails for the selected channel and the two after it, and a bar with the channel name and
 * position. selected is an absolute index into pager.getItems(). page picks the block of rows
 * shown, and the block size comes from the screen height left after the strip and bar. FIRE or
 * RIGHT on a channel either descends into its sub-channels or opens a VideoGridScreen for it. The
 * images and font loaded here are also read by the grid screen.
 */
package com.lanberio.video;

import com.lanberio.Navigator;
import com.lanberio.account.AccountSettings;
import com.lanberio.data.DataStoreManager;
import com.lanberio.photo.DbRestorePopup;
import com.lanberio.photo.PhotoForm;
import com.lanberio.ui.MenuCommands;
import com.lanberio.util.MiscUtils;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class VideoListScreen extends PhotoForm implements CommandListener, ThumbnailListener {

    private static final int SCROLL_NONE = 0;
    private static final int SCROLL_UP = 1;
    private static final int SCROLL_DOWN = 2;

    private VideoPager pager = null;
    /**
     * Also used by VideoGridScreen to size its header.
     */
    protected Font listFont;
    private int margin = 2;
    private int top = 0;
    private Image arrowImage = null;
    protected Image upInactiveImage = null;
    protected Image upActiveImage = null;
    protected Image downActiveImage = null;
    protected Image downInactiveImage = null;
    /**
     * Placeholder shown while a thumbnail loads. The grid screen uses it too.
     */
    protected Image hourglassImage = null;
    private int selected = 0;
    /**
     * Three slots, holding the thumbnails for the selected channel and the next two.
     */
    private Image[] thumbnails;
    /**
     * Height of the thumbnail strip and the width available to it. Both stay -1 until showNotify
     * sets them from the screen size.
     */
    private int rowHeight = -1;
    private int cellWidth = -1;
    private int page = 0;
    /**
     * Height of the name bar, fitted to the taller of the arrow and a line of text.
     */
    private int lineHeight = 0;
    private int scrollMode = SCROLL_NONE;


    public VideoListScreen(AccountSettings acctSettings) {
        super(acctSettings);
        setHeaderImage("/headervideo.png");
        setTitle("Videos");
        listFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // If one image fails to load, the exception is caught here, so the images after it and
        // lineHeight keep their initial values.
        try {
            loadImages();
            arrowImage.getWidth();
            lineHeight = Math.max(upInactiveImage.getHeight() + 2, listFont.getHeight());
        } catch (IOException e) {
        }
        pager = new VideoPager(app);
        // Three slots, matching the count requested in requestThumbnails.
        thumbnails = new Image[3];
        setTitle(pager.getTitle());
    }



    protected final void paintBody(Graphics g) {
        // Nothing is drawn until the pager has items.
        if (pager == null || pager.getItems() == null) {
            return;
        }
        Vector items = pager.getItems();
        int y1 = top;
        int tmpWidth = getWidth();

        // paint client area
        g.setColor(0xA9A9A9);
        g.drawRect(0, y1, tmpWidth, rowHeight);
        // draw small thumbnails in the popup area
        for (int i = 0; i < thumbnails.length; i++) {
            if (thumbnails[i] != null) {
                // Each thumbnail is centred in a third of the strip: with cellWidth 236, slot 1
                // sits at 2 + 78 + 39 + 1 = 120.
                int xShift = margin + i * cellWidth / 3   //xShift is the left corner of the cell
                        + cellWidth / 6 + 1; // cell center
                int yShift = y1 + 1 + rowHeight / 2;
                g.drawImage(thumbnails[i], xShift, yShift, Graphics.VCENTER | Graphics.HCENTER);
            }
        }

        // draw title bar
        y1 = y1 + rowHeight;
        g.setColor(barColor);
        g.fillRect(0, y1, tmpWidth, lineHeight);
        if (page != 0) {
            Image arrow = upInactiveImage;
            if (scrollMode == SCROLL_UP) {
                arrow = upActiveImage;
            }
            g.drawImage(arrow, tmpWidth / 2, y1 + 1, Graphics.TOP | Graphics.HCENTER);
        }
        // The bar shows the selected channel's name cut to half the width, plus its position
        // counted from 1, such as 5 of 20.
        String name = ((Channel) items.elementAt(selected)).name;
        String albumName = MiscUtils.truncateToWidth(listFont, name, tmpWidth / 2);
        String albumSize = "" + (selected + 1) + " of " + pager.getItems().size();
        g.setColor(0xFFFFFF);
        g.drawString(albumName, tmpWidth / 4, y1, Graphics.TOP | Graphics.HCENTER);
        g.drawString(albumSize, tmpWidth * 3 / 4, y1, Graphics.TOP | Graphics.HCENTER);

        // draw List
        y1 = y1 + lineHeight;
        // The down arrow goes to the base class only when items follow this page.
        if (lastIndex() < pager.getItems().size() - 1) {
            Image arrow = downInactiveImage;
            if (scrollMode == SCROLL_DOWN) {
                arrow = downActiveImage;
            }
            setBottomImage(arrow);
        }
        for (int i = firstIndex(); i <= lastIndex(); i++) {
            // draw the item
            Channel item = (Channel) items.elementAt(i);
            // A null entry ends the list painting at that row.
            if (item == null) {
                return;
            }

            boolean selected = isSelected(i);
            // Paint the selected item
            if (selected && (scrollMode == SCROLL_NONE)) {
                g.setColor(0xA9A9A9);
                g.fillRect(0, y1, getWidth(), listFont.getHeight());
            }
            g.setColor(0x000000);
            g.drawString(titleOf(item), margin, y1, Graphics.TOP | Graphics.LEFT);
            if (arrowImage != null) {
                g.drawImage(arrowImage, getWidth(), y1 + listFont.getHeight() / 2, Graphics.VCENTER | Graphics.RIGHT);
            }
            y1 = y1 + listFont.getHeight();
        }

    }



    public final void commandAction(Command command, Displayable displayable) {
        if (command.equals(MenuCommands.backCommand)) {
            Selection selected = pager.back();
            // With no earlier selection the list is at its top level, so the thumbnails are
            // stopped and the main menu is shown. Otherwise the index and page of the parent level are
            // restored.
            if (selected == null) {
                this.onLeave();
                Navigator.showMainMenu();
                return;
            }
            // Clears any armed arrow so the restored selection is highlighted.
            scrollMode = SCROLL_NONE;
            this.selected = selected.index;
            page = selected.page;
            requestThumbnails();
            setTitle(pager.getTitle());
            repaint();
        } else {
            super.commandAction(command, displayable);
        }
    }

    /**
     * Stops the pager's thumbnail loading before the screen is left for the main menu.
     */
    protected final void onLeave() {
        pager.stopThumbnails();
    }

    protected final void onSoftKey(int keyCode) {
        int action = getGameAction(keyCode);
        Vector items = pager.getItems();

        if (action == Canvas.DOWN) { // DoWN
            if (scrollMode == SCROLL_NONE) {
                // Moves down one row within the page and requests the strip for the new selection.
                // At the last row it arms the down arrow if more items follow.
                if (selected < lastIndex()) {
                    selected++;
                    requestThumbnails();
                    repaint();
                    return;
                } else if (lastIndex() < pager.getItems().size() - 1) {
                    scrollMode = SCROLL_DOWN;
                    repaint();
                    return;
                }
            } else if (SCROLL_DOWN == scrollMode) {
                // A second DOWN on the armed arrow turns the page and selects its first row.
                page++;
                scrollMode = SCROLL_NONE;
                selected = firstIndex();
                requestThumbnails();
                repaint();
                return;
            } else if (SCROLL_UP == scrollMode) {
                // DOWN while the up arrow is armed cancels it and selects the top of the page.
                selected = firstIndex();
                scrollMode = SCROLL_NONE;
                requestThumbnails();
                repaint();
                return;
            }
        } else if (action == Canvas.UP) { // UP
            if (scrollMode == SCROLL_NONE) {
                if (selected > firstIndex()) {
                    selected--;
                    requestThumbnails();
                    repaint();
                    return;
                } else if (page > 0) {
                    scrollMode = SCROLL_UP;
                    repaint();
                    return;
                }
            } else if (SCROLL_DOWN == scrollMode) {
                // UP while the down arrow is armed cancels it and selects the last row.
                scrollMode = SCROLL_NONE;
                selected = lastIndex();
                requestThumbnails();
                repaint();
                return;
            } else if (SCROLL_UP == scrollMode) {
                // A second UP on the armed arrow turns back a page and selects its last row.
                page--;
                selected = lastIndex();
                scrollMode = SCROLL_NONE;
                requestThumbnails();
                repaint();
                return;
            }
        } else if ((action == Canvas.FIRE) || (action == Canvas.RIGHT)) { // Fire selects item
            // or scrolls down
            switch (scrollMode) {
                case SCROLL_NONE: {
                    // First select album
                    pager.select(((Channel) items.elementAt(selected)).channelId, selected, page);
                    if (pager.hasSubChannels()) {
                        selected = 0;
                        page = 0;
                        requestThumbnails();
                        setTitle(pager.getTitle());
                        break;
                    } else {
                        VideoGridScreen gs = new VideoGridScreen(app, pager, this);
                        Navigator.display.setCurrent(gs);
                        return;
                    }
                }
                case SCROLL_UP:
                    // FIRE on an armed arrow turns a page and leaves the arrow armed until the
                    // first or last page is reached, so repeated presses keep paging.
                    page--;
                    selected = firstIndex();
                    if (page == 0) {
                        scrollMode = SCROLL_NONE;
                    }
                    requestThumbnails();
                    break;
                case SCROLL_DOWN:
                    page++;
                    if (lastIndex() == pager.getItems().size() - 1) {
                        scrollMode = SCROLL_NONE;
                    }
                    selected = lastIndex();
                    requestThumbnails();
                    break;
                default:
                    return;
            }
            repaint();
            return;
        } // left scrolls back
        else if (action == Canvas.LEFT) {
            // LEFT acts as the back command.
            commandAction(MenuCommands.backCommand, this);
            return;
        } else if (keyCode == Canvas.KEY_POUND) {
            // Pound and star jump a page forward or back, selecting the last or first row of the
            // new page.
            if (lastIndex() < pager.getItems().size() - 1) {
                page++;
                if (lastIndex() == pager.getItems().size() - 1) {
                    scrollMode = SCROLL_NONE;
                }
                selected = lastIndex();
                requestThumbnails();
                repaint();
            }
            return;
        } else if (keyCode == Canvas.KEY_STAR) {
            if (page > 0) {
                page--;
                selected = firstIndex();
                if (page == 0) {
                    scrollMode = SCROLL_NONE;
                }
                requestThumbnails();
                repaint();
            }
            return;
        } else {
            super.onSoftKey(keyCode);
        }
    }

    private void requestThumbnails() {
        // A new array drops the old thumbnails at once. Slot 0 shows the hourglass until the first
        // result arrives.
        thumbnails = new Image[3];
        thumbnails[0] = hourglassImage;
        // Requests three thumbnails starting at the selected index, each a third of the strip wide
        // minus 1 and 2 pixels shorter than the strip: cellWidth 236 and rowHeight 80 give 77 by
        // 78.
        pager.loadThumbnails(this, selected, 3, cellWidth / 3 - 1, rowHeight - 2);
    }

    public final void thumbnailReady(Image image, int cell) {
        // cell runs from 0 to 2, counted from the selected index.
        thumbnails[cell] = image;
        repaint();
    }

    protected final void showNotify() {
        super.showNotify();
        // Both remote stores are cleared only while the restoring flag is false. Setting the flag
        // prevents the clear on later shows until it is reset.
        if (!DbRestorePopup.isRestoring()) {
            DataStoreManager.getRemoteStore(false).clear();
            DataStoreManager.getRemoteStore(true).clear();
            DbRestorePopup.setRestoring(true);
        }
        cellWidth = getWidth() - margin * 2;
        // The strip takes a quarter of the screen height. Layout is recomputed on every show
        // before thumbnails for the current selection are requested.
        rowHeight = getHeight() / 4;
        requestThumbnails();
    }

    private boolean isSelected(int itemNumber) {
        boolean select = false;
        if (selected == itemNumber) {
            select = true;
        }
        return select;
    }

    private void loadImages() throws IOException {
        // Each createImage throws IOException for a missing resource, which the constructor
        // catches.
        arrowImage = Image.createImage("/list_arrow.PNG");
        upInactiveImage = Image.createImage("/upInactive.png");
        upActiveImage = Image.createImage("/upActive.png");
        downInactiveImage = Image.createImage("/downInactive.png");
        downActiveImage = Image.createImage("/downActive.png");
        hourglassImage = Image.createImage("/hourglass.png");
    }

    /**
     * Index of the first item to display, counting from 0.
     */
    private int firstIndex() {
        if (page == 0) {
            return 0;
        } else {
            // The page size is rowsPerPage, so page 1 starts at that many rows.
            return page * rowsPerPage();
        }
    }

    private int lastIndex() {
        if (pager == null || pager.getItems() == null) {
            return 0;
        }
        // Rows fit in the height left below the strip and bar. With height 320, a 16-pixel bar, an
        // 80-pixel strip and a 14-pixel font there are 224 / 14 = 16 rows. On page 1 of 20 items,
        // 32 is capped to 20, giving last index 19; an empty list gives -1.
        int fullHeight = getHeight() - lineHeight - rowHeight;
        int size = pager.getItems().size();
        int ret = firstIndex() + fullHeight / listFont.getHeight();
        if (ret > pager.getItems().size()) {
            ret = pager.getItems().size();
        }
        return ret - 1;
    }

    private int rowsPerPage() {
        int fullHeight = getHeight() - lineHeight - rowHeight;
        // Uses the same height arithmetic as lastIndex.
        int ret = fullHeight / listFont.getHeight();
        return ret;
    }

    private static String titleOf(Channel item) {
        String ret = item.name;
        return ret;
    }
}
