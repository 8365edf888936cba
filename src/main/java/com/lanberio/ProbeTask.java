/*
 * Sets uploadNoticePending to whether the photo or the video folder has files to upload, passing
 * each uploader's extensions and ".u"; the video folder is not checked when the photo check is
 * true.
 */
package com.lanberio;

import com.lanberio.account.AccountSettings;
import com.lanberio.upload.PhotoUploader;
import com.lanberio.upload.VideoUploader;
import com.lanberio.util.MiscUtils;

final class ProbeTask implements Runnable {

  private final AccountSettings settings;
  
  ProbeTask( AccountSettings settings ) {
    super();
    this.settings = settings ;
  }

  public final void run() {
    settings.uploadNoticePending = 
      ( MiscUtils.hasFilesToUpload( settings.config.photoFolder, PhotoUploader.extensions, ".u" ) ||  
        MiscUtils.hasFilesToUpload( settings.config.videoFolder, VideoUploader.extensions, ".u" ) ) ;
  }
}
