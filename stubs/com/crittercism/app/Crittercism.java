// Stand-in for the Crittercism crash reporter: reports nothing.
package com.crittercism.app;

import android.content.Context;

public class Crittercism {
    public static void init(Context context, String appId) {
    }
}
