/*
 * Applies one color to a toolbar's texts and icons. Only menu items present at the time of the
 * call are tinted, so it should run after the menu is inflated.
 */
package com.fenvino.utils;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

/**
 * Tints a toolbar's title, subtitle, navigation, menu item and overflow icons with one color.
 */
public final class ToolbarColorizeHelper {

    public static void colorizeToolbar(Toolbar toolbar, int color, Activity activity) {
	// A null toolbar is a no-op.
	if (toolbar == null) return;
	toolbar.setTitleTextColor(color);
	toolbar.setSubtitleTextColor(color);
	tint(toolbar.getNavigationIcon(), color);
	tint(toolbar.getOverflowIcon(), color);
	Menu menu = toolbar.getMenu();
	for (int i = 0; i < menu.size(); i++) {
	    tint(menu.getItem(i).getIcon(), color);
	}
    }

    private static void tint(Drawable drawable, int color) {
	// mutate() keeps the filter from reaching other users of the same drawable. SRC_ATOP keeps the
	// icon's alpha shape and replaces its color.
	if (drawable != null) drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }
}
