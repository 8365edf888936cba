/*
 * Collects the files of one media kind (photos for mode 0, videos otherwise) under the configured
 * card folder and its subfolders, then sends each one as a multipart POST and renames it so later
 * scans pass it by. setListener runs a scan on a new thread and start runs the upload on another.
 * run picks the branch from the uploading flag, which upload clears when it ends, so the next run
 * scans again. The upload works through the files vector and byte total filled by the scan, taking
 * files from the front. Subclasses supply the multipart head for each file and can read userName,
 * password and folderName() while it is built.
 */
package com.lanberio.upload;

import com.lanberio.account.AccountSettings;
import com.lanberio.util.Logger;
import com.lanberio.util.MiscUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

/**
 * Finds the files of one media kind in its folder on the card and posts each one to the upload
 * URL as multipart form data. Uploaded files are renamed with ".u" so later scans skip them.
 * Progress goes to the listener as UploadStatus: 3 scanning, 0 idle, 1 uploading, 2 done,
 * 4 stopped; percentDone is 100 only on the last event of a run that sent every file.
 */
public abstract class UploadScanner implements Runnable {

    /**
     * Named in the Content-Type header and in the closing tail written by post, so the head from
     * buildRequestBody has to separate its part with this same string.
     */
    private static final String BOUNDARY = "cut_here:_-_-_-_-_-_-_-_-_-_-_-_";
    /**
     * Inserted before the extension of an uploaded file, so a.jpg becomes a.u.jpg. The scan skips
     * any name that contains this text anywhere.
     */
    private static final String EXCLUDE = ".u";

    /**
     * Read for the folder and the credentials but never assigned in this class, so it has to be
     * set before setListener or start.
     */
    protected AccountSettings settings;
    protected String userName;
    protected String password;

    private int mode;
    private String defaultUrl;
    private String[] exts;
    private String accountUrl;
    private UploadForm listener = null;
    /**
     * URLs of the files still to send, in scan order. upload takes element 0 and removes it only
     * after a successful post, so after a failure the list starts with the file that failed.
     */
    private Vector files = new Vector();
    /**
     * Total size of the files found by the last scan; the upload never lowers it.
     */
    private long bytes = 0;
    private String currentFile = null;
    /**
     * Written by stop() from another thread and read by the upload loop, hence volatile. It is
     * checked only between files, so a file already being posted is finished first.
     */
    private volatile boolean stopped = false;
    private boolean uploading = false;

    public UploadScanner(int mode, String defaultUrl, String[] exts, String accountUrl) {
        this.mode = mode;
        this.defaultUrl = defaultUrl;
        this.exts = exts;
        this.accountUrl = accountUrl;
    }

    /**
     * The multipart text that goes before the bytes of the given file.
     */
    protected abstract String buildRequestBody(String fileName);

    /**
     * The name of the folder that holds the file being uploaded.
     */
    protected final String folderName() {
        // Example: for .../Photos/Trip/a.jpg, dir is .../Photos/Trip and the result is Trip. This
        // is only meaningful once upload has set currentFile.
        String dir = currentFile.substring(0, currentFile.lastIndexOf('/'));
        return dir.substring(dir.lastIndexOf('/') + 1);
    }

    /**
     * Sets the listener and scans the folder for files to upload.
     */
    public final void setListener(UploadForm listener) {
        this.listener = listener;
        // Every call starts a fresh scan thread, which ends with a status 0 report carrying the
        // file count and byte total.
        new Thread(this).start();
    }

    /**
     * Uploads the files found by the scan.
     */
    public final void start() {
        // Clears an earlier stop so a restarted upload runs. uploading must be true before the
        // thread starts, since run reads it to choose the upload branch.
        stopped = false;
        uploading = true;
        new Thread(this).start();
    }

    public final void stop() {
        stopped = true;
    }

    public final void run() {
        if (uploading) {
            upload();
        } else {
            // Status 3 is reported before the card is read.
            report(3, 0, 0, null);
            String root = mode == 0 ? settings.config.photoFolder : settings.config.videoFolder;
            // A rescan replaces the earlier list and total rather than adding to them.
            files.removeAllElements();
            bytes = 0;
            // With no folder configured nothing is scanned, and the idle report shows zero files.
            if (root != null) {
                scan(MiscUtils.stripTrailingSlash(root));
            }
            report(0, 0, 0, null);
        }
    }

    private void scan(String dir) {
        FileConnection fc = null;
        try {
            // The folder is opened with a trailing slash so list() returns its entries. A folder
            // that fails to open is logged, and the caller goes on with its other entries.
            fc = (FileConnection) Connector.open(dir + "/");
            for (Enumeration e = fc.list(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                // List entries ending in a slash are subfolders; the slash is stripped so the
                // recursive call adds exactly one separator.
                if (name.endsWith("/")) {
                    scan(dir + "/" + MiscUtils.stripTrailingSlash(name));
                } else if (name.indexOf(EXCLUDE) < 0 && matches(name.toLowerCase())) {
                    // Reached for names without .u whose lowercased form ends with one of exts, so
                    // only lowercase entries in exts can match. The size is read here for the byte
                    // total.
                    FileConnection f = (FileConnection) Connector.open(dir + "/" + name);
                    bytes += f.fileSize();
                    f.close();
                    files.addElement(dir + "/" + name);
                }
            }
        } catch (Exception e) {
            Logger.warning("UploadScanner.scan(): " + dir + ", ex=" + e);
        } finally {
            try {
                // The Throwable catch also covers fc still being null when the folder could not be
                // opened.
                fc.close();
            } catch (Throwable ignored) {
            }
        }
    }

    private boolean matches(String name) {
        for (int i = 0; i < exts.length; i++) {
            if (name.endsWith(exts[i])) {
                return true;
            }
        }
        return false;
    }

    private void upload() {
        // Read into the protected fields before the loop so buildRequestBody can use them for
        // every file.
        userName = settings.config.getUserName();
        password = settings.config.getPassword();
        // A non-empty account URL wins; otherwise the default from the constructor is used.
        String url = (accountUrl != null && accountUrl.length() > 0) ? accountUrl : defaultUrl;
        int done = 0;
        int count = files.size();
        try {
            // done counts the files sent in this run. With count zero the loop is skipped and
            // status 2 with 100 percent is reported at once, so the division below never sees
            // zero.
            for (; done < count; done++) {
                if (stopped) {
                    report(4, done, 0, null);
                    return;
                }
                // Percent before each file: with 3 files it is 0, 33 and 66, and then the final
                // report gives 100.
                report(1, done, done * 100 / count, null);
                currentFile = (String) files.elementAt(0);
                post(url, currentFile);
                files.removeElementAt(0);
            }
            report(2, done, 100, null);
        } catch (Exception e) {
            Logger.error("UploadScanner.upload(): " + currentFile + ", ex=" + e);
            // A failure ends the run with status 0 and the message, so errorCode becomes -1. Files
            // not sent stay queued for the next start.
            report(0, done, 0, "Upload failed: " + e.getMessage());
        } finally {
            // Cleared on every exit, a stop included, so a later run scans unless start sets it
            // again.
            uploading = false;
        }
    }

    /**
     * Posts one file, then marks it uploaded.
     */
    private void post(String url, String fileUrl) throws Exception {
        String name = fileUrl.substring(fileUrl.lastIndexOf('/') + 1);
        FileConnection file = (FileConnection) Connector.open(fileUrl);
        // Head and tail are turned into bytes first so that Content-Length can be their lengths
        // plus the file size, exactly the bytes written below.
        byte[] head = buildRequestBody(name).getBytes();
        byte[] tail = ("\r\n--" + BOUNDARY + "--\r\n").getBytes();
        HttpConnection http = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
        try {
            http.setRequestMethod(HttpConnection.POST);
            http.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            http.setRequestProperty("Content-Length", "" + (head.length + file.fileSize() + tail.length));
            OutputStream os = http.openOutputStream();
            os.write(head);
            InputStream in = file.openInputStream();
            byte[] buf = new byte[4096];
            // Copies the file in 4096-byte chunks until read reports no more bytes.
            for (int n; (n = in.read(buf)) > 0;) {
                os.write(buf, 0, n);
            }
            in.close();
            os.write(tail);
            os.close();
            int code = http.getResponseCode();
            // Any answer other than 200 throws, so the file is not renamed and stays at the front
            // of the list.
            if (code != HttpConnection.HTTP_OK) {
                throw new Exception("server answered " + code);
            }
        } finally {
            http.close();
        }
        int dot = name.lastIndexOf('.');
        // Renaming happens only after a 200 answer, e.g. a.jpg becomes a.u.jpg.
        file.rename(name.substring(0, dot) + EXCLUDE + name.substring(dot));
        file.close();
    }

    private void report(int status, int done, int percent, String error) {
        UploadStatus s = new UploadStatus();
        s.mode = mode;
        s.status = status;
        s.filesDone = done;
        s.percentDone = percent;
        // The number of files still queued, so it falls by one after each successful post.
        s.photosToUpload = files.size();
        s.bytesToUpload = bytes;
        // errorCode is -1 exactly when a message is given, and 0 otherwise.
        s.errorCode = error == null ? 0 : -1;
        s.message = error;
        if (listener != null) {
            listener.onUploadEvent(s);
        }
    }
}
