/*
 * Shows an album as pages of 3x3 thumbnails and moves a cursor over them or onto the page arrows.
 * requestPage() resets the slots to hourglass icons and asks the PhotoBrowser for the page's
 * thumbnails, which arrive through receiveImage() and trigger repaints. cursor is an absolute
 * album position, turned into a slot by subtracting pageStart(). focusMode is 0 for the grid, 1
 * for the top previous-page arrow and 2 for the bottom next-page arrow. Choosing a loaded slot
 * opens a PhotoViewer, and hiding or showing the form drops or refetches the page.
 */
package com.lanberio.photo;

import com.lanberio.Navigator;
import com.lanberio.account.AccountSettings;
import com.lanberio.ui.MenuCommands;
import com.lanberio.util.Logger;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ThumbnailForm extends PhotoForm implements CommandListener, ImageReceiver {
    private PhotoBrowser album;
    private PhotoListScreen theme;
    private int rows = 3;
    private int columns = 3;
    /**
     * Zero-based page shown; pageStart() is pageIndex*9.
     */
    private int pageIndex = 0;
    /**
     * Computed once in the constructor from the album count.
     */
    private int pageCount;
    private int headerHeight = 0;
    /**
     * Indexed [row][column]; thumbIds and titles use the flat slot index.
     */
    private Image[][] thumbnails;
    private String[] titles;
    /**
     * -1 marks a slot whose thumbnail has not arrived; FIRE ignores such slots.
     */
    private int[] thumbIds;
    private int cellHeight = -1;
    private int cellWidth = -1;
    private int marginX = 2;
    private int marginY = 2;
    private Image arrowLeft = null;
    private Image arrowLeftFocus = null;
    private Image arrowRightFocus = null;
    private Image arrowRight = null;
    private Font titleFont = null;
    /**
     * Absolute album position of the selection, not a slot index.
     */
    private int cursor = 0;
    private int focusMode = 0;

    /**
     * The theme must be assigned before clearThumbnails(), which fills every slot with the theme's
     * hourglass icon.
     */
    public ThumbnailForm(AccountSettings o, PhotoBrowser browser, PhotoListScreen listScreen) {
        super(o);
        this.album = browser;
        this.theme = listScreen;
        this.setCommandListener(this);
        this.setTitle(this.album.getTitle());
        this.setHeaderImage("/headerphotos.png");
        // The "left" icon pair is drawn at the top as the previous-page arrow and the "right" pair
        // is passed to setBottomImage() as the next-page arrow.
        this.arrowLeft = this.theme.upInactiveIcon;
        this.arrowLeftFocus = this.theme.upActiveIcon;
        this.arrowRightFocus = this.theme.downActiveIcon;
        this.arrowRight = this.theme.downInactiveIcon;
        this.titleFont = this.theme.listFont;
        this.clearThumbnails();
        // The header is tall enough for the arrow plus 2 pixels or for one text line, whichever is
        // larger.
        this.headerHeight = Math.max(this.arrowLeft.getHeight() + 2, this.titleFont.getHeight());
        // Example on a 240x320 canvas with a 20-pixel header: cellWidth = (240-4)/3 - 2 = 76 and
        // cellHeight = (320-20-4)/3 - 4 = 94; paintBody adds the 2 and 4 back as the per-cell
        // step.
        this.cellWidth = (this.getWidth() - this.marginX * 2) / this.columns - 2;
        this.cellHeight = (this.getHeight() - this.headerHeight - this.marginY * 2) / this.rows - 4;
        // requestPage() passes the cell size as the thumbnail size, so it must run after the two
        // lines above.
        this.requestPage();
        // Ceiling division: 20 photos at 9 per page give 20/9 = 2, plus 1 for the remainder of 2,
        // so 3 pages.
        this.pageCount = this.album.getCount() / (this.rows * this.columns) + (this.album.getCount() % (this.rows * this.columns) > 0 ? 1 : 0);
    }

    protected final void paintBody(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        graphics.setColor(11119017);
        for(int cnt = 1; cnt < this.columns; ++cnt) {
            graphics.drawLine(this.marginX + cnt * (this.cellWidth + 2), 0, this.marginX + cnt * (this.cellWidth + 2), this.getHeight() - 1);
        }

        for(int cnt = 1; cnt < this.rows; ++cnt) {
            graphics.drawLine(0, this.marginY + this.headerHeight + cnt * (this.cellHeight + 4), this.getWidth(), this.marginY + this.headerHeight + cnt * (this.cellHeight + 4));
        }

        graphics.drawLine(0, this.headerHeight, this.getWidth(), this.headerHeight);
        graphics.drawLine(0, this.getHeight() - 1, this.getWidth(), this.getHeight() - 1);
        // The header strip is repainted black after the dividers so the column lines do not cross
        // it.
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.getWidth(), this.headerHeight);
        String pageInfoString1 = "Page " + (this.pageIndex + 1);
        String pageInfoString2 = " of " + this.pageCount;
        graphics.setColor(13421772);
        // Anchor 17 is TOP|HCENTER: "Page n" is centred at a quarter of the width and " of m" at
        // three quarters.
        graphics.drawString(pageInfoString1, this.getWidth() / 4, 0, 17);
        graphics.drawString(pageInfoString2, this.getWidth() * 3 / 4, 0, 17);
        if(this.pageIndex > 0) {
            Image arrowImage = this.arrowLeft;
            if(this.focusMode == 1) {
                arrowImage = this.arrowLeftFocus;
            }

            graphics.drawImage(arrowImage, this.getWidth() / 2, 1, 17);
        }

        // Example: with cursor 13 on page 1 the slot is 13 - 9 = 4, which is row 1, column 1.
        int rowNum = (this.cursor - this.pageStart()) / this.columns;
        int colNum = (this.cursor - this.pageStart()) % this.columns;
        int selX1;
        int selX2;
        int selY1;
        int selY2;
        if(this.focusMode == 0) {
            graphics.setColor(65280);
            // The highlight of an edge cell stretches to the border: column 0 starts at x 0,
            // column 2 ends at the full width, row 0 starts at the header and row 2 ends at the
            // bottom line.
            selX1 = colNum * (this.cellWidth + 2) + (colNum == 0?0:this.marginX);
            selX2 = colNum == 2?this.getWidth():(colNum + 1) * (this.cellWidth + 2) + this.marginX;
            selY1 = rowNum * (this.cellHeight + 4) + this.headerHeight + (rowNum == 0?0:this.marginY);
            selY2 = rowNum == 2?this.getHeight() - 1:(rowNum + 1) * (this.cellHeight + 4) + this.headerHeight + this.marginY;
            graphics.fillRect(selX1, selY1, selX2 - selX1 + 1, selY2 - selY1 + 1);
        }

        // selX1 and selX2 are reused as row and column counters, and selY1 and selY2 as the cell
        // centre; slots past pageEnd() on a short last page are skipped.
        for(selX1 = 0; selX1 < this.thumbnails.length; ++selX1) {
            for(selX2 = 0; selX2 < this.thumbnails[selX1].length; ++selX2) {
                if(this.pageStart() + selX1 * this.columns + selX2 <= this.pageEnd()) {
                    selY1 = selX2 * (this.cellWidth + 2) + this.cellWidth / 2 + 1 + this.marginX;
                    selY2 = selX1 * (this.cellHeight + 4) + this.cellHeight / 2 + 2 + this.headerHeight + this.marginY;
                    // Anchor 3 is HCENTER|VCENTER; with cellWidth 76, column 1 centres at 78 + 38
                    // + 1 + 2 = 119.
                    graphics.drawImage(this.thumbnails[selX1][selX2], selY1, selY2, 3);
                }
            }
        }

        // The bottom arrow is set only when photos remain after this page.
        if(this.pageEnd() < this.album.getCount() - 1) {
            Image bottomArrow = this.arrowRight;
            if(this.focusMode == 2) {
                bottomArrow = this.arrowRightFocus;
            }

            this.setBottomImage(bottomArrow);
        }

    }

    public final void commandAction(Command command, Displayable displayable) {
        // Back pops the album's category and returns to the list screen; every other command goes
        // to PhotoForm.
        if(command.equals(MenuCommands.backCommand)) {
            this.album.popCategory();
            Navigator.display.setCurrent(this.theme);
        } else {
            super.commandAction(command, displayable);
        }

    }

    protected final void onSoftKey(int c) {
        // Game actions as defined by Canvas: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8; anything else,
        // including 0, 3 and 4, falls to the key-code checks.
        int gameKey = this.getGameAction(c);
        int newIndex;
        PhotoViewer viewer;
        switch (gameKey) {
            case 0:
            case 3:
            case 4:
            default:
                // # (35) moves a page forward and puts the cursor on the new page's last photo; *
                // (42) moves back and puts it on the first. Focus returns to the grid only on
                // reaching the last or first page.
                if(c == 35) {
                    if(this.pageEnd() < this.album.getCount() - 1) {
                        ++this.pageIndex;
                        if(this.pageEnd() == this.album.getCount() - 1) {
                            this.focusMode = 0;
                        }

                        this.cursor = this.pageEnd();
                        this.requestPage();
                        this.repaint();
                    }
                } else if(c == 42) {
                    if(this.pageIndex > 0) {
                        --this.pageIndex;
                        this.cursor = this.pageStart();
                        if(this.pageIndex == 0) {
                            this.focusMode = 0;
                        }

                        this.requestPage();
                        this.repaint();
                    }
                } else {
                    super.onSoftKey(c);
                }
                break;
            case 1:
                // UP in the grid moves one row while that stays on the page; otherwise it focuses
                // the top arrow if a previous page exists.
                if(this.focusMode == 0) {
                    if(this.cursor - this.columns >= this.pageStart()) {
                        this.cursor -= this.columns;
                        this.repaint();
                    } else if(this.pageIndex > 0) {
                        this.focusMode = 1;
                        this.repaint();
                    }
                } else if(this.focusMode == 2) {
                    this.focusMode = 0;
                    // Both arrow cases land on pageStart()+7, the middle of the bottom row, which
                    // exists because any page followed by another page is full.
                    this.cursor = this.pageStart() + this.rows * this.columns - 2;
                    this.repaint();
                } else if(this.focusMode == 1) {
                    --this.pageIndex;
                    this.focusMode = 0;
                    this.cursor = this.pageStart() + this.rows * this.columns - 2;
                    this.requestPage();
                    this.repaint();
                }
                break;
            case 2:
                // LEFT and RIGHT step the absolute position, so they wrap between rows but stop at
                // the page bounds.
                if(this.cursor > this.pageStart()) {
                    --this.cursor;
                    this.repaint();
                }
                break;
            case 5:
                if(this.cursor < this.pageEnd()) {
                    ++this.cursor;
                    this.repaint();
                }
                break;
            case 6:
                if(this.focusMode == 0) {
                    // DOWN moves one row if that position holds a photo; otherwise it focuses the
                    // bottom arrow when more pages follow.
                    if(this.cursor + this.columns <= this.pageEnd()) {
                        this.cursor += this.columns;
                        this.repaint();
                    } else if(this.pageEnd() < this.album.getCount() - 1) {
                        this.focusMode = 2;
                        this.repaint();
                    }
                } else if(this.focusMode == 2) {
                    ++this.pageIndex;
                    // Lands on the middle of the top row, or on the last photo if the new page
                    // holds only one.
                    this.cursor = Math.min(this.pageStart() + 1, this.album.getCount() - 1);
                    this.focusMode = 0;
                    this.requestPage();
                    this.repaint();
                } else if(this.focusMode == 1) {
                    this.focusMode = 0;
                    this.cursor = Math.min(this.pageStart() + 1, this.album.getCount() - 1);
                    this.repaint();
                }
                break;
            case 8:
                if(this.focusMode == 0) {
                    // The slot is cursor minus pageStart(); an id of -1 means the thumbnail has
                    // not arrived, so nothing opens.
                    newIndex = this.thumbIds[this.cursor - this.pageStart()];
                    if(newIndex >= 0) {
                        String title = this.titles[this.cursor - this.pageStart()];
                        viewer = new PhotoViewer(super.app, this.album, this, newIndex, title);
                        Navigator.display.setCurrent(viewer);
                    }
                } else if(this.focusMode == 2) {
                    // Activating an arrow turns the page; focus returns to the grid only on
                    // reaching the last or first page.
                    ++this.pageIndex;
                    if(this.pageEnd() >= this.album.getCount() - 1) {
                        this.cursor = this.pageEnd();
                        this.focusMode = 0;
                    }

                    this.requestPage();
                    this.repaint();
                } else if(this.focusMode == 1) {
                    --this.pageIndex;
                    if(this.pageIndex == 0) {
                        this.focusMode = 0;
                        this.cursor = 0;
                    }

                    this.requestPage();
                    this.repaint();
                }
        }

    }

    public final void receiveImage(int index, byte[] data, int thumbId, String text, int[] contextNext, int[] contextPrev) {
        try {
            // Rejects indexes outside the 9 slots; index/rows and index%rows give row and column,
            // which fits the [row][column] layout because rows equals columns. Example: index 5
            // goes to row 1, column 2.
            if(index < 0 || index >= this.thumbIds.length || index / this.rows >= this.thumbnails.length) {
                Logger.error("ThumbnailForm:receiveImage: index out of range " + index);
                return;
            }

            // The id and title are stored before decoding, so if createImage throws, the slot
            // keeps them alongside its previous image.
            this.thumbIds[index] = thumbId;
            this.titles[index] = text;
            this.thumbnails[index / this.rows][index % this.rows] = Image.createImage(data, 0, data.length);
            this.repaint();
        } catch (Throwable e) {
            Logger.error("ThumbnailForm:receiveImage: Can\'t create thumbnail image " + e);
            Logger.error(e.getClass().getName());
        }

    }

    private void clearThumbnails() {
        // New arrays are allocated, so the previous page's images are dropped; every id becomes -1
        // and every cell shows the hourglass.
        this.thumbnails = new Image[this.rows][this.columns];
        this.titles = new String[this.rows * this.columns];
        this.thumbIds = new int[this.rows * this.columns];

        int row;
        for(row = 0; row < this.thumbIds.length; ++row) {
            this.thumbIds[row] = -1;
        }

        for(row = 0; row < this.thumbnails.length; ++row) {
            for(int col = 0; col < this.thumbnails[row].length; ++col) {
                this.thumbnails[row][col] = this.theme.hourglassIcon;
            }
        }

    }

    private void requestPage() {
        this.clearThumbnails();
        // Requests a full page of 9 thumbnails from pageStart() at the cell size, with this form
        // as the receiver.
        this.album.requestThumbnail(this.pageStart(), this.rows * this.columns, this.cellWidth, this.cellHeight, this, (short) 2);
    }

    private int pageStart() {
        return this.pageIndex * (this.rows * this.columns);
    }

    private int pageEnd() {
        // Clipped to the final photo: with 20 photos, page 2 spans positions 18 to 19 rather than
        // 18 to 26.
        int end = this.pageStart() + this.rows * this.columns - 1;
        end = Math.min(this.album.getCount() - 1, end);
        return end;
    }

    protected final void hideNotify() {
        super.hideNotify();
        // Images are released while the form is hidden; showNotify() fetches the page again.
        this.clearThumbnails();
    }

    protected final void showNotify() {
        super.showNotify();
        this.requestPage();
    }

    public final void setReconnecting(boolean reconnecting) {
        // While reconnecting the slots are only cleared. Otherwise the page is fetched again.
        if(reconnecting) {
            this.clearThumbnails();
        } else {
            this.requestPage();
        }

        super.setReconnecting(reconnecting);
    }
}
