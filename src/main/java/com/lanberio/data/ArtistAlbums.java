/*
 * Holds the album key string decoded for one artist row. Both display methods return the same
 * fixed text.
 */
package com.lanberio.data;

public final class ArtistAlbums implements Displayable2 {
	public String albumKeys = null;

	public final String getDisplayName() {
		return "not-for-display";
	}

	public final String getDisplayLabel() {
		return this.getDisplayName();
	}
}
