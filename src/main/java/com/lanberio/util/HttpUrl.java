package com.lanberio.util;

public final class HttpUrl {
	public String host = null;
	public int port = 0;

	public static HttpUrl parse(String url) {
		if (!url.toLowerCase().startsWith("http://")) return null;

		HttpUrl httpUrl = new HttpUrl();
		try {
			int hostPrefix = "http://".length();
			int portDelimiter = url.indexOf(':', hostPrefix);
			if (portDelimiter != -1) {
				// have explicit port - extract host name and port number
				httpUrl.host = url.substring(hostPrefix, portDelimiter);

				// find end of port value appending uri path
				int portPostfix = url.indexOf('/', portDelimiter);
				if (portPostfix != -1) {
					httpUrl.port = Integer.parseInt(url.substring(portDelimiter + 1, portPostfix));
				} else {
					httpUrl.port = Integer.parseInt(url.substring(portDelimiter + 1));
				}
			} else {
				httpUrl.port = 80;

				// see if have uri path
				int postfix = url.indexOf('/', hostPrefix);
				if (postfix != -1) {
					httpUrl.host = url.substring(hostPrefix, postfix);
				} else {
					httpUrl.host = url.substring(hostPrefix);
				}
			}
		} catch (Exception ex) {
			// A non-numeric port makes parseInt throw, so parse logs the URL and returns null,
			// which isValid reports as false.
			Logger.warning("URL.decode(): failed to decode url=" + url + ", ex=" + ex);
			return null;
		}

		return httpUrl;
	}

	public static boolean isValid(String url) {
		if (HttpUrl.parse(url) == null) return false;
		return true;
	}

	public static String withPort(String url, int port) {
		String res = "";
		if (url == null || url.length() <= 0) return res;

		int viewingHostStart = 0;
		if (url.toLowerCase().startsWith("http://")) {
			viewingHostStart += "http://".length();
		} else {
			res += "http://";
		}

		// include port if host does not have it
		if (port > 0 && url.indexOf(':', viewingHostStart) < 0) { // include port
			int uriStart;
			if ((uriStart = url.indexOf('/', viewingHostStart)) < 0) return res + url + ':' + port;

			return res + url.substring(0, uriStart) + ':' + port + url.substring(uriStart);
		}

		return res + url;
	}
}
