/*
 * Starts the app under Robolectric with native graphics, renders the launcher activity's window to
 * a PNG and prints each station title. The activity class comes from the manifest, not from a
 * hard-coded name. The main looper is drained before drawing so that startup work is reflected in
 * the image and the list.
 */
package com.fenvino;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fenvino.data.RadioChannel;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host does (README): the manifest's launcher activity, the native library
 * folder a device would give, then saves the screen to target/screen.png and prints the stations.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File libs = new File(app.getFilesDir(), "lib");
        libs.mkdirs();
        // nativeLibraryDir is pointed at a folder that really exists under the files dir, so code
        // reading that path finds a directory as it would on a device.
        app.getApplicationInfo().nativeLibraryDir = libs.getPath();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Whatever activity the manifest marks as launcher is used. The cast is unchecked because
        // Class.forName returns Class<?>.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible before it is
        // returned.
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        // Runs tasks posted during startup, so the channel list is filled before it is drawn and
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's measured size. NATIVE graphics mode makes draw produce
        // real pixels rather than an empty bitmap.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value 100 has no effect on the result.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ListAdapter stations = ((ListView) activity.findViewById(R.id.lvChannels)).getAdapter();
        for (int i = 0; i < stations.getCount(); i++) {
            System.out.println(((RadioChannel) stations.getItem(i)).title);
        }
    }
}
