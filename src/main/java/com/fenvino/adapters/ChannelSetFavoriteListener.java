/*
 * Callback through which a channel row asks for a channel's favorite state to change.
 */
package com.fenvino.adapters;

import com.fenvino.data.RadioChannel;

public interface ChannelSetFavoriteListener {
	public void setFavorite(RadioChannel item, boolean state);
}
