package com.lanberio.video;

import com.lanberio.Navigator;
import com.lanberio.util.Logger;
import com.lanberio.util.MiscUtils;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

/**
 * Loads channels and videos over HTTP into the playlist manager.
 *
 */
public final class DbLoader {
	/**
	 * Runs load() on a new thread. Its exceptions are logged there and never reach the caller.
	 */
	public static void loadAsync(final String url) {
		final Thread thread = new Thread(new Runnable() {
			private final String source = url;

			public final void run() {
				try {
					load(source);
				} catch (Exception e) {
					e.printStackTrace();
					Logger.error("DbLoader:loadAsync: " + e.toString());
					Logger.error(e.getClass().getName());
				}
			}
		});
		thread.start();
	}

	/**
	 * The playlist is cleared before connecting, so a failed load leaves it empty. The video
	 * screen is shown whether or not loading succeeds.
	 */
	public static boolean load(String source) throws Exception {
		int responseCode = 0;
		InputConnection inputConnection = null;
		HttpConnection httpConnection = null;
		InputStream inputStream = null;
		String data = null;

		// clear playlist manager
		PlaylistManager.clear();

		try {
			// Open an HTTP connection for reading.
			httpConnection = (HttpConnection) Connector.open(source);

			// Check the HTTP response code.
			responseCode = httpConnection.getResponseCode();
			if (responseCode != HttpConnection.HTTP_OK) {
				throw new Exception("DbLoader:load: Http Error, code " + responseCode);
			}

			// Open input stream to read the body of HTTP response.
			inputConnection = (InputConnection) httpConnection;
			inputStream = inputConnection.openInputStream();

			// Stops at end of stream, on a read error, or at the first empty line.
			while ((data = readLine(inputStream)) != null && data.length() != 0) {
				// Fields are '|'-separated. A "c" record is id, name and comma-separated tag ids.
				// An "s" record is title, size, id and url.
				String[] components = MiscUtils.split(data, "|");

				// verify record is containing at least 4 fields
				if(components.length < 4) continue;

				// check if this is a channel
				if (components[0].equals("c")) {
					Channel channel = new Channel(components[1], components[2], components[3]);
					PlaylistManager.addChannel(channel);
				} else if (components[0].equals("s") && components.length > 4) {
					VideoDescriptor video = new VideoDescriptor();
					video.size = Integer.parseInt(components[2]);
					video.title = components[1];
					video.id = components[3];
					video.url = components[4];
					PlaylistManager.addVideo(video);
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// release resources
			if (inputStream != null) inputStream.close();
			if (httpConnection != null) httpConnection.close();

			// tell we are ready
			Navigator.showVideoScreen();
		}

		return true;
	}

	/**
	 * Reads one byte per char, so only single-byte characters survive. A '\r' is dropped. At end
	 * of stream it returns "", and any read error gives null.
	 */
	private static String readLine(InputStream inputStream) throws Exception {
		int r = 0;
		StringBuffer buffer = new StringBuffer();

		// Read until the parser reaches the end of a line or end of
		// network stream.
		try {
			while ((r = inputStream.read()) != -1 && (char) r != '\n')
				if ((char) r != '\r')
					buffer.append((char) r);
		} catch (Throwable t) {
			return null;
		}

		return buffer.toString();
	}
}
