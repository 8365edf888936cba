/*
 * Shows the videos of one channel as a paged 3 by 3 grid of thumbnails. It is opened from the
 * channel list screen and reuses that screen's arrow and hourglass images and its font. selected
 * is an absolute index into the pager's list, and page picks which block of nine is shown;
 * firstIndex and lastIndex turn page into the visible range. loadPage fills every cell with the
 * hourglass and asks the pager for the page's thumbnails, which arrive through thumbnailReady by
 * cell number. Arrow keys move the highlight or arm a scroll arrow, a second press on an armed
 * arrow turns the page, and FIRE on a cell plays its video.
 */
package com.lanberio.video;

import com.lanberio.Navigator;
import com.lanberio.account.AccountSettings;
import com.lanberio.photo.PhotoForm;
import com.lanberio.ui.MenuCommands;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class VideoGridScreen extends PhotoForm implements CommandListener, ThumbnailListener {

    /**
     * With NONE the arrow keys move the highlight. UP or DOWN means that arrow is shown as active,
     * and the next key press decides whether the page turns.
     */
    private static final int SCROLL_NONE = 0;
    private static final int SCROLL_UP = 1;
    private static final int SCROLL_DOWN = 2;

    private VideoPager pager;
    private VideoListScreen listScreen;
    private int rows = 3;
    private int columns = 3;
    private int page = 0;
    private int pageCount, headerHeight = 0;
    /**
     * One image per cell, indexed [row][column] relative to the current page. Each starts as the
     * hourglass until thumbnailReady replaces it.
     */
    private Image[][] thumbnails;
    private int[] slotIds;
    private int cellHeight = -1;
    private int cellWidth = -1;
    private int marginX = 2;
    private int marginY = 2;
    private Image upInactiveImage = null;
    private Image upActiveImage = null;
    private Image downActiveImage = null;
    private Image downInactiveImage = null;
    private Font listFont = null;
    /**
     * Absolute index into pager.getList(), not a cell number. Its cell is selected minus
     * firstIndex().
     */
    private int selected = 0;
    private int scrollMode = SCROLL_NONE;

    public VideoGridScreen(AccountSettings acctSettings, VideoPager pager, VideoListScreen listScreen) {
        super(acctSettings);
        this.pager = pager;
        this.listScreen = listScreen;
        setCommandListener(this);
        updateTitle();

        setHeaderImage("/headervideo.png");
        upInactiveImage = this.listScreen.upInactiveImage;
        upActiveImage = this.listScreen.upActiveImage;
        downActiveImage = this.listScreen.downActiveImage;
        downInactiveImage = this.listScreen.downInactiveImage;
        listFont = this.listScreen.listFont;
        // The header holds the page text and the up arrow, so it must fit the taller of the two.
        headerHeight = Math.max(upInactiveImage.getHeight() + 2, listFont.getHeight());

        // With a 240-pixel width this gives (240 - 4) / 3 - 2 = 76 pixels per cell, leaving 2 per
        // column for grid lines. Height leaves 4 per row: 320 high with a 16-pixel header gives
        // (320 - 16 - 4) / 3 - 4 = 96.
        cellWidth = (getWidth() - marginX * 2) / columns - 2;
        cellHeight = (getHeight() - headerHeight - marginY * 2) / rows - 4;

        // Cell sizes must already be set here because they are passed as the thumbnail size.
        loadPage();

        // Page count rounded up: 20 videos give 20 / 9 = 2, plus 1 for the remainder, so 3 pages.
        pageCount = pager.getCount() / (rows * columns)
                + (pager.getCount() % (rows * columns) > 0 ? 1 : 0);
    }

    protected final void paintBody(Graphics g) {

        // clear background
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());

        // draw the grid lines

        g.setColor(0xA9A9A9);
        // vertical lines
        for (int x = 1; x < columns; x++) {
            // Each column step is cellWidth plus a 2-pixel gap, and each row step is cellHeight
            // plus 4, matching the sizes worked out in the constructor.
            g.drawLine(marginX + x * (cellWidth + 2), 0, marginX + x * (cellWidth + 2), getHeight() - 1);
        }
        // horizontal lines
        for (int y = 1; y < rows; y++) {
            g.drawLine(0, marginY + headerHeight + y * (cellHeight + 4), getWidth(), marginY + headerHeight + y * (cellHeight + 4));
        }
        g.drawLine(0, headerHeight, getWidth(), headerHeight);
        g.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1);

        // draw header
        g.setColor(0x000000);
        // Filling the header after drawing the lines covers the parts of the vertical lines that
        // run through it.
        g.fillRect(0, 0, getWidth(), headerHeight);

        // draw page title
        String albumName = "Page " + (page + 1);
        String albumSize = "of " + pageCount;
        g.setColor(0xCCCCCC);
        g.drawString(albumName, getWidth() / 4, 0, Graphics.TOP | Graphics.HCENTER);
        g.drawString(albumSize, getWidth() * 3 / 4, 0, Graphics.TOP | Graphics.HCENTER);

        // draw scroll-up
        if (page > 0) {
            Image arrow = upInactiveImage;
            if (scrollMode == SCROLL_UP) {
                arrow = upActiveImage;
            }
            g.drawImage(arrow, getWidth() / 2, 1, Graphics.TOP | Graphics.HCENTER);
        }

        // draw selected cell
        int cellRow = (selected - firstIndex()) / columns;
        int cellCol = (selected - firstIndex()) % columns;
        // The highlight is hidden while a scroll arrow is armed, so only the arrow shows as
        // active.
        if (scrollMode == SCROLL_NONE) {
            g.setColor(0x00FF00);
            // Edge cells stretch the highlight to the screen border, and inner cells start after
            // the margin, so the fill covers the cell and its gap.
            int left = cellCol * (cellWidth + 2) + (cellCol == 0 ? 0 : marginX);
            int right = ((cellCol == columns - 1) ? getWidth() : (cellCol + 1) * (cellWidth + 2) + marginX);
            int top = cellRow * (cellHeight + 4) + headerHeight + (cellRow == 0 ? 0 : marginY);
            int bottom = ((cellRow == rows - 1) ? getHeight() - 1 : (cellRow + 1) * (cellHeight + 4) + headerHeight + marginY);
            g.fillRect(left, top, right - left + 1, bottom - top + 1);
        }

        // draw thumbnails (including one selected that is part of the array)
        for (int row = 0; row < thumbnails.length; row++) {
            for (int col = 0; col < thumbnails[row].length; col++) {
                int index = firstIndex() + row * columns + col;
                // On the last page, cells past lastIndex hold no video and are left undrawn.
                if (index <= lastIndex()) {
                    // Centres the image in its cell, using the same column and row steps as the
                    // grid lines.
                    g.drawImage(thumbnails[row][col], col * (cellWidth + 2) + cellWidth / 2 + 1 + marginX, row * (cellHeight + 4) + cellHeight / 2 + 2 + headerHeight + marginY, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        }

        // draw scroll-down
        if (lastIndex() < pager.getCount() - 1) {
            Image arrow = downInactiveImage;
            if (scrollMode == SCROLL_DOWN) {
                arrow = downActiveImage;
            }
            setBottomImage(arrow);
        }

    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command.equals(MenuCommands.backCommand)) {
            // back
            pager.back();
            Navigator.display.setCurrent(listScreen);
            return;
        }
        super.commandAction(command, displayable);
    }

    protected final void onSoftKey(int keyCode) {
        int rawAction = getGameAction(keyCode);
        switch (rawAction) {

            // left/back
            case Canvas.LEFT: {
                // back
                if (selected > firstIndex()) {
                    selected--;
                    updateTitle();
                    repaint();
                    return;
                }
                break;
            }

            // right
            case Canvas.RIGHT: {
                if (selected < lastIndex()) {
                    selected++;
                    updateTitle();
                    repaint();
                    return;
                }

                break;
            }
            // up
            case Canvas.UP: {
                if (scrollMode == SCROLL_NONE) {
                    // Moves up a row only if the cell above is on this page. Otherwise, if an
                    // earlier page exists, the up arrow is armed instead of turning the page at
                    // once.
                    if (selected - columns >= firstIndex()) {
                        selected -= columns;
                        updateTitle();
                        repaint();
                        return;
                    }
                    if (page > 0) {
                        scrollMode = SCROLL_UP;
                        repaint();
                        return;
                    }
                } else if (SCROLL_DOWN == scrollMode) {
                    scrollMode = SCROLL_NONE;
                    // Leaving the armed down arrow puts the highlight on the middle cell of the
                    // bottom row, at offset 9 - 3 + 1 = 7 from the first index.
                    selected = firstIndex() + rows * columns - columns + 1;
                    updateTitle();
                    repaint();
                    return;
                } else if (SCROLL_UP == scrollMode) {
                    // A second UP on the armed arrow turns back a page and lands on that page's
                    // bottom-row middle cell.
                    page--;
                    scrollMode = SCROLL_NONE;
                    selected = firstIndex() + rows * columns - columns + 1;
                    loadPage();
                    updateTitle();
                    repaint();
                    return;
                }
                break;
            }
            // down
            case Canvas.DOWN: {
                if (scrollMode == SCROLL_NONE) {
                    // Moves down a row only if that cell holds a video. From the last row, the
                    // down arrow is armed when more items follow.
                    if (selected + columns <= lastIndex()) {
                        selected += columns;
                        updateTitle();
                        repaint();
                        return;
                    }
                    if (lastIndex() < pager.getCount() - 1) {
                        scrollMode = SCROLL_DOWN;
                        repaint();
                        return;
                    }
                } else if (SCROLL_DOWN == scrollMode) {
                    page++;
                    // The new page starts on its top-row middle cell, limited to the last item
                    // when the page has only one video.
                    selected = Math.min(firstIndex() + 1, pager.getCount() - 1);
                    scrollMode = SCROLL_NONE;
                    loadPage();
                    updateTitle();
                    repaint();
                    return;
                } else if (SCROLL_UP == scrollMode) {
                    scrollMode = SCROLL_NONE;
                    selected = Math.min(firstIndex() + 1, pager.getCount() - 1);
                    updateTitle();
                    repaint();
                    return;
                }
                break;
            }
            case Canvas.FIRE: {
                if (scrollMode == SCROLL_NONE) {
                    // A negative selection has no video to play.
                    if (selected < 0) {
                        break;
                    }
                    // VideoScreen receives this screen so it can return here. The descriptor's id
                    // and title choose the stream.
                    VideoDescriptor descriptor = (VideoDescriptor) pager.getList().elementAt(selected);
                    VideoScreen videoScreen = new VideoScreen(Navigator.display, this);
                    videoScreen.play(descriptor.id, descriptor.title);
                    Navigator.display.setCurrent(videoScreen);
                    return;
                } else if (SCROLL_DOWN == scrollMode) {
                    // FIRE on an armed arrow turns a page but leaves the arrow armed, so repeated
                    // presses keep paging. The mode clears only on reaching the last page, where
                    // the last video is selected.
                    page++;
                    if (lastIndex() >= pager.getCount() - 1) {
                        selected = lastIndex();
                        scrollMode = SCROLL_NONE;
                    }
                    loadPage();
                    updateTitle();
                    repaint();
                    return;
                } else if (SCROLL_UP == scrollMode) {
                    page--;
                    // Likewise for the up arrow: the mode clears and the first video is selected
                    // once page 0 is reached.
                    if (page == 0) {
                        scrollMode = SCROLL_NONE;
                        selected = 0;
                    }
                    loadPage();
                    updateTitle();
                    repaint();
                    return;
                }
                break;
            }
            default: {
                // Pound jumps forward a whole page and selects the new page's last video; star
                // jumps back and selects its first. Both do nothing at the ends of the list.
                if (keyCode == Canvas.KEY_POUND) {
                    if (lastIndex() < pager.getCount() - 1) {
                        page++;
                        if (lastIndex() == pager.getCount() - 1) {
                            scrollMode = SCROLL_NONE;
                        }
                        selected = lastIndex();
                        loadPage();
                        updateTitle();
                        repaint();
                    }
                    return;
                }
                if (keyCode == Canvas.KEY_STAR) {
                    if (page > 0) {
                        page--;
                        selected = firstIndex();
                        if (page == 0) {
                            scrollMode = SCROLL_NONE;
                        }
                        loadPage();
                        updateTitle();
                        repaint();
                    }
                    return;
                }
                super.onSoftKey(keyCode);
                break;
            }
        }
    }

    private void updateTitle() {
        // With no selection the title falls back to the pager's title.
        if (selected < 0) {
            setTitle(this.pager.getTitle());
            return;
        }
        VideoDescriptor description = (VideoDescriptor) pager.getList().elementAt(selected);
        setTitle(description.title);
    }

    private void clearThumbnails() {
        // New arrays are built on every call, with each cell set to the hourglass so every slot
        // can be drawn before its thumbnail arrives.
        thumbnails = new Image[rows][columns];
        slotIds = new int[rows * columns];
        for (int i = 0; i < slotIds.length; i++) {
            slotIds[i] = -1;
        }
        for (int row = 0; row < thumbnails.length; row++) {
            for (int col = 0; col < thumbnails[row].length; col++) {
                thumbnails[row][col] = listScreen.hourglassImage;
            }
        }
    }

    private void loadPage() {
        clearThumbnails();
        // Requests nine thumbnails starting at the page's first item, each sized to one cell.
        // Their ids come back as cells 0 to 8.
        pager.loadThumbnails(this, firstIndex(), rows * columns, cellWidth, cellHeight);
    }

    public final void thumbnailReady(Image image, int cell) {
        // Cells count left to right, then top to bottom: cell 5 is row 1, column 2.
        thumbnails[cell / columns][cell % columns] = image;
        repaint();
    }

    /**
     * Index of the first item to display, counting from 0.
     */
    private int firstIndex() {
        // With nine cells per page, page 2 starts at index 18.
        int ret = page * (rows * columns);
        return ret;
    }

    /** Index of the last item to display; inclusive. */
    private int lastIndex() {
        // Limited to the last item: with 20 videos, page 2 shows indexes 18 and 19.
        int ret = Math.min(firstIndex() + rows * columns - 1, pager.getCount() - 1);
        return ret;
    }

    /**
     * Hiding swaps the page's thumbnails for hourglasses, and showNotify requests them again.
     */
    protected final void hideNotify() {
        super.hideNotify();
        // Clear the images.
        clearThumbnails();
    }

    protected final void showNotify() {
        super.showNotify();
        // Load the images.
        loadPage();
    }

    public final void setReconnecting(boolean reconnecting) {
        // While reconnecting the cells show hourglasses. Once reconnected the page is requested
        // again, and only then does the base class handle the change.
        if (reconnecting) {
            clearThumbnails();
        } else {
            loadPage();
        }
        super.setReconnecting(reconnecting);
    }
}
