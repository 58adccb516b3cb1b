/*
 * Callback through which a song row asks for a song's favorite state to change.
 */
package com.fenvino.adapters;

import com.fenvino.data.SongItem;

public interface SongSetFavoriteListener {
	public void setFavorite(SongItem item, boolean state);
}
