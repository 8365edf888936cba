/*
 * Photo variant of the upload scanner. It registers mode 0, the photo upload URL and the .jpg
 * extension with UploadScanner, and supplies the multipart form text that precedes each file. That
 * text uses the userName, password and folderName() provided by the base class.
 */
package com.lanberio.upload;

import com.lanberio.account.AccountSettings;
import com.lanberio.util.MiscUtils;

public final class PhotoUploader extends UploadScanner {
	
	public static final String[] extensions = { ".jpg" };

	public PhotoUploader(final AccountSettings settings) {
		super(0, AccountSettings.PHOTO_UPLOAD_URL, extensions,
				settings.config.cfgUpload);
		this.settings = settings;
	}

	/**
	 * Every part opens with the same boundary line. The text ends with the blank line that closes
	 * the UploadFile part headers, so whatever is sent next forms that part's body. The password
	 * is sent as MiscUtils.digestHex of it.
	 */
	protected final String buildRequestBody(final String nameTemplateStr) {
		final StringBuffer ret = new StringBuffer("");
		// user name
		ret.append("--cut_here:_-_-_-_-_-_-_-_-_-_-_-_\r\n");
		ret.append("Content-Disposition: form-data;name=\"UserName\"\r\n");
		ret.append("\r\n").append(userName).append("\r\n");
		// password
		ret.append("--cut_here:_-_-_-_-_-_-_-_-_-_-_-_\r\n");
		ret.append("Content-Disposition: form-data;name=\"Password\"\r\n");
		ret.append("\r\n").append(MiscUtils.digestHex(password)).append("\r\n");
		ret.append("--cut_here:_-_-_-_-_-_-_-_-_-_-_-_\r\n");
		ret.append("Content-Disposition: form-data;name=\"MediaType\"\r\n");
		ret.append("\r\nPhoto\r\n");
		ret.append("--cut_here:_-_-_-_-_-_-_-_-_-_-_-_\r\n");
		ret.append("Content-Disposition: form-data;name=\"RelPath\"\r\n");
		ret.append("\r\n");
		ret.append("My Camera Phone\\");

		// RelPath is joined with backslashes: uploadRoot "Trip" and folderName() "Cam" give My
		// Camera Phone\Trip\Cam, while an empty root gives My Camera Phone\Cam.
		if (settings.config.uploadRoot.length() > 0) {

			ret.append(settings.config.uploadRoot).append('\\');
		}
		ret.append(folderName()).append("\r\n");

		ret.append("--cut_here:_-_-_-_-_-_-_-_-_-_-_-_\r\n");
		ret.append("Content-Disposition: form-data;name=\"Target\"\r\n");
		ret.append("\r\nVault\r\n");
		ret.append("--cut_here:_-_-_-_-_-_-_-_-_-_-_-_\r\n");
		ret.append(
				"Content-Disposition: form-data;name=\"UploadFile\"; filename=\"").append(
				nameTemplateStr).append("\"\r\n");
		ret.append("Content-Type:application/octet-stream\r\n");
		ret.append("\r\n");
		return ret.toString();
	}
}
