/*
 * Shows the song download queue and drives downloads through DownloadManager. The fire key starts
 * or cancels a download, and DownloadManager reports progress back through onDownloadEvent once
 * showNotify has registered this form as its listener. buildLayout stacks an info panel, the list
 * of queued song titles and a 25-pixel action button, and it runs again on resize and when a
 * download finishes. The queue lives in PlaylistLoader.songQueue, and loadQueueItems purges
 * entries marked removed before listing titles. While downloading is true, Delete is withdrawn and
 * Back goes through a cancel confirmation screen.
 */
package com.lanberio.ui;

import com.lanberio.Navigator;
import com.lanberio.account.AccountSettings;
import com.lanberio.data.ArrayItemList;
import com.lanberio.data.PlaylistLoader;
import com.lanberio.data.PlaylistQueue;
import com.lanberio.net.DownloadManager;
import com.lanberio.ui.controls.ControlContainer;
import com.lanberio.ui.controls.DownloadButtonControl;
import com.lanberio.ui.controls.DownloadListControl;
import com.lanberio.ui.controls.ScrollableListControl;
import com.lanberio.util.Logger;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Represents screen for song download queue
 *
 */

public final class DownloadQueueForm extends ControlContainer
    implements CommandListener
{

    private AccountSettings account;
    private Command deleteCommand;
    /**
     * Where Back leads when no download is running; set through setReturnScreen.
     */
    private Displayable returnScreen;
    private boolean closed;
    /**
     * Guards listener registration in showNotify; stopDownload clears it so the next showing
     * registers again.
     */
    private boolean shownOnce;
    private DownloadButtonControl actionButton;
    /**
     * Static so the previous list outlives a rebuild or a new form, letting buildLayout restore
     * its selection.
     */
    private static ScrollableListControl fileList = null;
    private DownloadListControl infoPanel;
    /**
     * The hourglass frames are loaded once for all instances; if loading fails they stay null.
     */
    private static Image hourglassImage = null;
    private static Image hourglassImage90 = null;
    /**
     * Current spinner frame; onDownloadEvent flips it between the two hourglass images.
     */
    private static Image spinnerFrame = null;
    private boolean downloading;
    /**
     * Queue index of the last progress event, starting at -1 so the first event always counts as
     * new.
     */
    private int lastIndex;
    /**
     * Time of the last progress redraw, used to throttle updates.
     */
    private long lastUpdateTime;

    public DownloadQueueForm(AccountSettings account)
    {
        super(0xffffff);
        deleteCommand = new Command("Delete", 1, 1);
        returnScreen = null;
        closed = false;
        shownOnce = false;
        infoPanel = null;
        lastIndex = -1;
        lastUpdateTime = 0L;
        if(hourglassImage == null)
            try
            {
                hourglassImage = Image.createImage("/hourglass.png");
                hourglassImage90 = Image.createImage("/hourglass90.png");
                spinnerFrame = hourglassImage90;
            }
            catch(IOException ignored) { }
        shownOnce = false;
        downloading = false;
        this.account = account;
        setDefaultCommand(MenuCommands.backCommand);
        insertMenuItem(deleteCommand);
        addCommand(MenuCommands.settingsCommand);
        addCommand(MenuCommands.aboutCommand);
        if(account.config.logToFile)
            addCommand(MenuCommands.logCommand);
        setCommandListener(this);
        buildLayout();
        setTitle("Download Queue");
    }

    public final void setReturnScreen(Displayable returnDisplayable)
    {
        returnScreen = returnDisplayable;
    }

    /**
     * Back while downloading opens a CancelDownloadScreen instead of leaving, confirmCommand stops
     * the download, and Delete is ignored while downloading.
     */
    public final void commandAction(Command cmd, Displayable displayable)
    {
        if(cmd == MenuCommands.exitCommand)
            account.exit();
        else
        if(cmd == MenuCommands.settingsCommand)
            Navigator.showSettings();
        else
        if(cmd == MenuCommands.logCommand)
            Navigator.showLog();
        else
        if(cmd == MenuCommands.aboutCommand)
            Navigator.showAbout();
        else
        if(cmd == MenuCommands.backCommand)
        {
            if(downloading)
            {
                CancelDownloadScreen stop = new CancelDownloadScreen(this, returnScreen, account);
                Navigator.display.setCurrent(stop);
            } else
            {
                Navigator.display.setCurrent(returnScreen);
            }
        } else
        if(cmd == deleteCommand)
        {
            if(!downloading)
                deleteSelected();
        } else
        if(cmd == Navigator.confirmCommand)
            stopDownload();
    }

    private void buildLayout()
    {
        int imgOffset = 0;
        int height = getHeight();
        int width = getWidth();
        super.clearControls();
        int targetIndex = 0;
        // A selection is carried over only if it is past the first row; the old list is dropped so
        // a fresh one can be built below.
        if(fileList != null && fileList.getSelectedIndex() > 0)
        {
            targetIndex = fileList.getSelectedIndex();
            fileList = null;
        }
        infoPanel = new DownloadListControl(this, 0, 0, getWidth(), 50);
        addControl(infoPanel);
        DownloadListControl.refresh(true);
        int infoHeight = infoPanel.getHeight();
        // The list fills the gap between the info panel and the 25-pixel button strip; for
        // example, on a 320-pixel screen with a 50-pixel panel it starts at 50 and is 245 high.
        fileList = new ScrollableListControl(this, 0, infoHeight, getWidth(), getHeight() - 25 - infoHeight, null, 0, 0);
        String queueItems[] = loadQueueItems();
        // Clamps the restored selection when the queue has shrunk; for example, a saved index of 7
        // with 5 titles becomes 4.
        if(queueItems.length > 0 && targetIndex > queueItems.length - 1)
            targetIndex = queueItems.length - 1;
        fileList.load(new ArrayItemList(queueItems, false), null, null, targetIndex, getWidth(), (getHeight() - 25) - infoHeight);
        // The button is created once per form and reused by later rebuilds.
        if(actionButton == null)
            actionButton = new DownloadButtonControl(this, 0, getHeight() - 25, getWidth(), 25);
        super.addControl(fileList);
        super.addControl(actionButton);
    }

    protected final void onSoftKey(int keyCode)
    {
        // While downloading, the container's own key handling is skipped, so the list cannot be
        // moved; the back and fire checks below still run.
        if(!downloading)
            super.onSoftKey(keyCode);
        // Mapped actions 1 and 5 count as back.
        int action = KeyMapper.keyToAction(keyCode);
        if(action == 1 || action == 5)
        {
            commandAction(MenuCommands.backCommand, this);
            return;
        }
        if(keyCode == -8 && getKeyName(keyCode).equals("CLEAR"))
        {
            commandAction(MenuCommands.backCommand, this);
            return;
        }
        if(keyCode == -11 && getKeyName(keyCode).equals("BACK"))
        {
            commandAction(MenuCommands.backCommand, this);
            return;
        }
        // Fire toggles the download: if one is running it cancels it and restores Get and Delete;
        // otherwise it starts one, labels the button Cancel and withdraws Delete.
        if(getGameAction(keyCode) == Canvas.FIRE)
        {
            if(downloading)
            {
                downloading = false;
                DownloadManager.cancel(account);
                actionButton.setPressed();
                actionButton.setLabel("Get");
                insertMenuItem(deleteCommand);
            } else
            {
                downloading = true;
                DownloadManager.start(account);
                actionButton.setPressed();
                actionButton.setLabel("Cancel");
                removeCommand(deleteCommand);
            }
            DownloadListControl.refresh(true);
            repaint();
            return;
        } else
        {
            return;
        }
    }

    protected final void onKeyRelease(int keyCode)
    {
        // Releasing fire un-presses the button that onSoftKey pressed.
        if(getGameAction(keyCode) == Canvas.FIRE)
        {
            actionButton.setReleased();
            repaint();
        } else
        {
            super.onKeyRelease(keyCode);
        }
    }

    protected final void showNotify()
    {
        // Registers as DownloadManager's listener and sets the header only on the first showing
        // since construction or since the last stopDownload.
        if(!shownOnce)
        {
            DownloadManager.setListener(this);
            setHeaderImage("/headerget.png");
            shownOnce = true;
        }
    }

    protected final void hideNotify()
    {
        super.hideNotify();
    }

    private void stopDownload()
    {
        DownloadManager.cancel(account);
        DownloadManager.setListener((DownloadQueueForm)null);
        if(actionButton != null)
            actionButton.setLabel("Get");
        shownOnce = false;
    }

    protected final void sizeChanged(int w, int h)
    {
        try
        {
            // Reads the device's form-factor state; any failure here or during the rebuild is
            // caught and logged, so a resize never throws out of the UI.
            String state = com.sprintpcs.util.System.getSystemState("sprint.device.formfactor");
            if(state.equals("CLOSED"))
                closed = true;
            else
                closed = false;
            buildLayout();
            super.sizeChanged(w, h);
        }
        catch(Throwable t)
        {
            Logger.error("DownloadForm:sizeChanged: exception caught");
            Logger.error(t.getMessage());
            Logger.error(t.getClass().getName());
        }
    }

    private static String[] loadQueueItems()
    {
        // Walks from the end so that removeAt only shifts entries already checked; an empty queue
        // exits at once with idx -1 and yields an empty array.
        PlaylistQueue queue = PlaylistLoader.songQueue;
        int size = queue.size();
        int idx = size - 1;
        do
        {
            if(idx < 0)
                break;
            if(queue.getEntry(idx).removed)
                queue.removeAt(idx);
            idx--;
        } while(true);
        size = queue.size();
        String items[] = new String[size];
        for(int x = 0; x < size; x++)
            items[x] = queue.getEntry(x).song.title;

        return items;
    }

    /**
     * Does nothing on an empty queue. Otherwise it removes the highlighted entry, reloads the
     * titles and keeps the selection on the same row, or on the new last row if the deleted entry
     * was last.
     */
    private void deleteSelected()
    {
        if(PlaylistLoader.songQueue.size() < 1)
            return;
        int selectedIndex = fileList.getSelectedIndex();
        PlaylistLoader.songQueue.removeAt(selectedIndex);
        String items[] = loadQueueItems();
        if(selectedIndex > items.length - 1)
            selectedIndex = items.length - 1;
        DownloadListControl.refresh(true);
        // Here the list height assumes a 50-pixel info panel.
        fileList.load(new ArrayItemList(items, false), null, null, selectedIndex, getWidth(), getHeight() - 25 - 50);
    }

    protected final void paint(Graphics g)
    {
        super.paint(g);
        // The spinner is drawn centred over the controls only during a download.
        if(downloading)
            g.drawImage(spinnerFrame, getWidth() / 2, getHeight() / 2, 3);
    }

    /**
     * Event 1 is progress for queue entry index and event 2 is completion; other codes are
     * ignored.
     */
    public final void onDownloadEvent(int eventCode, int index)
    {
        switch(eventCode)
        {
        case 1:
            downloading = true;
            if(index != lastIndex)
            {
                lastIndex = index;
                PlaylistLoader.songQueue.getEntry(index);
            }
            long ticks = System.currentTimeMillis();
            // Progress display is refreshed at most once a second
            if(ticks - lastUpdateTime > 1000L)
            {
                lastUpdateTime = ticks;
                // For example, index 2 in a five-entry queue gives "Loading 3 of 5 files".
                String line2 = new StringBuffer().append("Loading ").append(index + 1).append(" of ").append(PlaylistLoader.songQueue.size()).append(" files").toString();
                String line3 = PlaylistLoader.songQueue.getEntry(index).percent + "%";
                long totalReceived = 0L;
                int size = PlaylistLoader.songQueue.size();
                // Sums every entry's extra field as the amount received, capped below at the
                // queue's total size.
                for(int x = 0; x < size; x++)
                    totalReceived += PlaylistLoader.songQueue.getEntry(x).extra;

                long totalSize = PlaylistLoader.songQueue.getTotalSize();
                if(totalReceived > totalSize)
                    totalReceived = totalSize;
                // For example, 3000 received of 12000 gives 300000 / 12000 = 25%.
                int totalPercent = (int)((totalReceived * 100L) / totalSize);
                DownloadListControl.setState(line2, totalPercent + "%", "Total", totalReceived, PlaylistLoader.songQueue.getTotalSize());
                spinnerFrame = spinnerFrame != hourglassImage ? hourglassImage : hourglassImage90;
                repaint();
            }
            break;

        case 2:
            downloading = false;
            // Completion rebuilds the layout so the list shows the queue after downloading, then
            // restores Delete.
            buildLayout();
            DownloadListControl.setState("Download finished", "", "", 0L, 100L);
            insertMenuItem(deleteCommand);
            repaint();
            break;

        default:
            return;
        }
    }
}
