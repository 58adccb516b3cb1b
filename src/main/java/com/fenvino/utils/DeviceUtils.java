/*
 * Opens a URL in whatever activity handles ACTION_VIEW, and logs instead of crashing when none
 * does.
 */
package com.fenvino.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class DeviceUtils {

    public static void openBrowser(Context context, String url) {
	try {
	    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    // NEW_TASK lets a context that is not an activity, such as the application, start the
	    // activity.
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    context.startActivity(intent);
	} catch (ActivityNotFoundException e) {
	    e.printStackTrace();
	}
    }
}
