/*
 * A menu screen that drives camera uploads and shows their progress. Pressing Upload starts the
 * photo uploader. Both uploaders report back through onUploadEvent, which swaps the Upload and
 * Stop commands, records counts, starts the video uploader once photos finish, and repaints.
 * paintBody renders the latest UploadStatus. Each time the screen is shown, the account config is
 * reloaded and the uploaders are recreated unless an upload is running.
 */
package com.lanberio.upload;

import com.lanberio.Navigator;
import com.lanberio.account.AccountSettings;
import com.lanberio.ui.MenuCanvas;
import com.lanberio.ui.MenuCommands;
import com.lanberio.util.Logger;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class UploadForm extends MenuCanvas implements CommandListener {

    private AccountSettings account;

    private static final Command uploadCommand = new Command("Upload", Command.OK, 2);
    private static final Command stopCommand = new Command("Stop", Command.CANCEL, 2);

    private PhotoUploader photoUploader;
    private VideoUploader videoUploader;
    private UploadStatus lastStatus;
    /**
     * After a successful finish this holds the uploaded count; after any other non-uploading event
     * it holds the remaining count, as set in onUploadEvent. paintBody labels it to match the
     * status.
     */
    private int photosDone;
    private int videosDone;

    /**
     * Shown as a popup when Upload is pressed during a scan. onUploadEvent leaves the popup up
     * while events still report scanning.
     */
    private static final String[] errorLines = new String[]{"Scan in progress!", "Please wait..."};
    private Font boldFont;

    public UploadForm(final AccountSettings account) {
        this.account = account;
        super.setHeaderImage("/headerput.png");
        super.setTitle("Camera Uploads");
        super.setCommandListener(this);
        super.setDefaultCommand(MenuCommands.backCommand);
        super.addCommand(uploadCommand);
        this.boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    public final void init() {
        // Status 1 means uploading, so a running upload keeps its uploaders and counts when the
        // screen is shown again.
        if ((this.lastStatus == null) || (this.lastStatus.status != 1)) {
            Logger.trace("UploadForm:init: scan for data to upload...");
            this.photosDone = 0;
            this.photoUploader = new PhotoUploader(this.account);
            this.photoUploader.setListener(this);
            this.videosDone = 0;
            this.videoUploader = new VideoUploader(this.account);
            this.videoUploader.setListener(this);
        }
    }

    protected final void paintBody(final Graphics g) {
        g.setColor(0);
        g.setFont(this.boldFont);
        if (this.lastStatus == null) {

            return;
        }

        // A negative errorCode selects the error layout below; otherwise the status code picks the
        // heading.
        if (this.lastStatus.errorCode >= 0) {
            String s;
            if (this.lastStatus.status == 0) {
                s = "Idle";
            } else if (this.lastStatus.status == 1) {
                s = "Uploading...";
            } else if (this.lastStatus.status == 2) {
                s = "Done";
            } else if (this.lastStatus.status == 3) {
                s = "Scanning...";
            } else if (this.lastStatus.status == 4) {
                s = "Stopped";
            } else {
                s = "Unknown";
            }
            s = new StringBuffer().append("Status: ").append(s).toString();
            g.drawString(s, 2, 10, Graphics.TOP | Graphics.LEFT);
            int top = 10 + this.boldFont.getHeight() * 2;
            g.setFont(MenuCanvas.font);
            String thirdLine = null;
            final String firstLine;
            String secondLine;
            // Done shows both stored counts as uploaded, and idle and scanning show them as
            // remaining. While uploading, lastStatus gives live counts for the media in progress
            // (mode 0 or below means photos) and the stored count covers the other media on a
            // third line. Stopped and unknown codes also fall into these last two branches.
            if (this.lastStatus.status == 2) {
                firstLine = new StringBuffer().append("").append(this.photosDone).append(" Photos Uploaded").toString();
                secondLine = new StringBuffer().append("").append(this.videosDone).append(" Videos Uploaded").toString();
            } else if ((this.lastStatus.status == 0) || (this.lastStatus.status == 3)) {
                firstLine = new StringBuffer().append("").append(this.photosDone).append(" Photos Remaining").toString();
                secondLine = new StringBuffer().append("").append(this.videosDone).append(" Videos Remaining").toString();
            } else if (this.lastStatus.mode <= 0) {
                firstLine = new StringBuffer().append("").append(this.lastStatus.photosToUpload).append(" Photos Remaining").toString();
                secondLine = new StringBuffer().append("").append(this.lastStatus.filesDone).append(" Photos Uploaded").toString();
                thirdLine = new StringBuffer().append("").append(this.videosDone).append(" Videos Remaining").toString();
            } else {
                firstLine = new StringBuffer().append("").append(this.photosDone).append(" Photos Uploaded").toString();
                secondLine = new StringBuffer().append("").append(this.lastStatus.photosToUpload).append(" Videos Remaining").toString();
                thirdLine = new StringBuffer().append("").append(this.lastStatus.filesDone).append(" Videos Uploaded").toString();
            }
            g.drawString(firstLine, 2, top, Graphics.TOP | Graphics.LEFT);
            top += MenuCanvas.font.getHeight();
            g.drawString(secondLine, 2, top, Graphics.TOP | Graphics.LEFT);
            if (thirdLine != null) {
                top += MenuCanvas.font.getHeight();
                g.drawString(thirdLine, 2, top, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            g.drawString("Status: Error", 2, 10, Graphics.TOP | Graphics.LEFT);
            int top = 10 + this.boldFont.getHeight() * 2;
            g.setFont(MenuCanvas.font);
            // Wraps the message by halving the piece length until the first piece fits the width,
            // then draws up to four equal pieces. If only about 30 characters of a 100-character
            // message fit, the length halves to 50 and then 25 (n = 2), and four 25-character
            // lines are drawn.
            int pieceLength = this.lastStatus.message.length();
            int n = 0;
            while (MenuCanvas.font.stringWidth(this.lastStatus.message.substring(0, pieceLength)) > this.getWidth()) {
                ++n;
                pieceLength /= 2;
            }
            for (int j = 0; j < (1 << n) && j < 4; ++j) {
                final String piece = this.lastStatus.message.substring(j * pieceLength, (j + 1) * pieceLength);
                g.drawString(piece, 2, top, Graphics.TOP | Graphics.LEFT);
                top += MenuCanvas.font.getHeight();
            }
        }
    }

    public final void commandAction(final Command cmd, final Displayable disp) {

        if (cmd.equals(MenuCommands.backCommand)) {

            Navigator.showMainMenu();
        } else if (cmd.equals(uploadCommand)) {

            // During a scan, Upload only shows the wait popup. Otherwise the commands switch to
            // Stop and only the photo uploader starts; the video uploader is chained from
            // onUploadEvent.
            if ((this.lastStatus != null) && (this.lastStatus.status == 3)) {
                // already scanning
                super.showPopupList(errorLines);
            } else {
                super.removeCommand(uploadCommand);
                super.setDefaultCommand((Command) null);
                super.addCommand(stopCommand);
                this.photoUploader.start();
            }
        } else if (cmd.equals(stopCommand)) {
            // Both uploaders are halted before leaving, since either may be running.
            this.stopUploads();
            Navigator.showMainMenu();
        }
    }

    public final void onUploadEvent(final UploadStatus status) {
        Logger.debug(new StringBuffer().append("UploadForm:onUploadEvent: ").append(status).toString());
        // Any event other than scanning closes the popup.
        if (status.status != 3) {
            super.clearPopup();
        }
        if (status.status == 1) {
            // The menu label is compared with "Upload" to decide whether the commands need
            // swapping, so repeated events of the same kind don't add a command twice.
            if (this.getMenuLabel().equals("Upload")) {
                super.removeCommand(uploadCommand);
                super.setDefaultCommand((Command) null);
                super.addCommand(stopCommand);
            }
        } else {
            if (!this.getMenuLabel().equals("Upload")) {
                super.removeCommand(stopCommand);
                super.setDefaultCommand(MenuCommands.backCommand);
                super.addCommand(uploadCommand);
            }
            // A successful finish (errorCode not negative and 100 percent done) in mode 0 stores
            // the photo count and starts the video uploader, so videos follow photos. A finish in
            // any other mode only stores the video count. Other events store photosToUpload as the
            // remaining count for the current mode's media.
            if ((status.errorCode >= 0) && (status.percentDone == 100)) {
                if (status.mode == 0) {
                    this.photosDone = status.filesDone;
                    this.videoUploader.start();
                } else {
                    this.videosDone = status.filesDone;
                }
            } else {
                if (status.mode == 0) {
                    this.photosDone = status.photosToUpload;
                } else {
                    this.videosDone = status.photosToUpload;
                }
            }
        }
        this.lastStatus = status;
        super.repaint();
    }

    /**
     * Relies on init having created both uploaders.
     */
    public final void stopUploads() {
        this.photoUploader.stop();
        this.videoUploader.stop();
    }

    /**
     * The config is reloaded before init so that newly created uploaders read the current upload
     * settings.
     */
    protected final void showNotify() {
        super.showNotify();
        this.account.config.load();
        this.init();
    }
}
