/*
 * Gives the songs and records pages their own type, adding no behaviour to ChannelView.
 */
package com.fenvino.views;

import android.content.Context;

/**
 * The songs and records pages: the same list page as ChannelView.
 */
public class SongsView extends ChannelView {

    public SongsView(Context context) {
	super(context);
    }
}
