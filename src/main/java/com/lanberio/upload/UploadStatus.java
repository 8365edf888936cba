/*
 * A mutable record of one upload event, passed from the uploaders to UploadForm. It carries a
 * status code, an error code and message, progress counts and a mode, which UploadForm treats as 0
 * for photos. toString formats the record for logging.
 */
package com.lanberio.upload;

public final class UploadStatus {
    public int errorCode;
    public String message;
    public int status;
    public int percentDone;
    public int filesDone;
    public int photosToUpload;
    public long bytesToUpload;
    public int mode;

    public final String toString() {
        return new StringBuffer().append("***MODE=").append(mode).append("; fToUp=").append(photosToUpload).append("; fDone=").append(filesDone).append("; bToUp=").append(bytesToUpload).append("; %done=").append(percentDone).append("; status=").append(status).append("; err=").append(errorCode).append("; msg=").append(message).toString();
    }
}
