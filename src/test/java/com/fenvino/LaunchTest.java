/*
 * Robolectric tests of the first launch. The launcher intent must resolve to RadioActivity. That
 * activity must show the toolbar menu, a five-page pager with one tab button per page, and the
 * station list. The startup dialog and the permission requests must come in a fixed order.
 * Permission answers go back through the activity's own result dispatch, so the app responds as it
 * would to the system dialog.
 */
package com.fenvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class LaunchTest extends AppTestBase {
    @Test
    public void launcherShowsTabsStationsAndSwitchesPages() throws Exception {
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails if the manifest's launcher activity is anything other than RadioActivity.
        assertEquals(RadioActivity.class.getName(), start.getComponent().getClassName());
        launch(start);

        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Only checks that each item exists, not its visibility or order.
        for (int id : new int[]{R.id.item_favorites, R.id.item_add, R.id.item_sleep, R.id.item_share, R.id.item_rate,
                R.id.item_whats_new, R.id.item_donate_ad, R.id.item_more_apps, R.id.item_exit}) {
            assertNotNull(menu.findItem(id));
        }
        ViewPager pager = (ViewPager) activity.findViewById(R.id.vpPager);
        assertEquals(5, pager.getAdapter().getCount());
        int[] tabs = {R.id.btnRadio, R.id.btnSongs, R.id.btnRecords, R.id.btnNews, R.id.btnSettings};
        assertTrue(activity.findViewById(tabs[0]).isSelected());

        ListView lv = (ListView) activity.findViewById(R.id.lvChannels);
        String[] names = {"Classic Hits", "Jazz Lounge", "Rock Wave", "Electronic Beats", "News Talk"};
        // Both the count and the order matter: row i must show names[i].
        assertEquals(names.length, lv.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            // Rows are built straight from the adapter with no recycled view, so each call
            // inflates a fresh row.
            TextView title = (TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.tvChannelTitle);
            assertEquals(names[i], title.getText().toString());
        }

        // Clicks the tabs from last to first, starting from page 0. For example, at t = 4 the
        // pager must sit at item 4 and only btnSettings may be selected.
        for (int t = tabs.length - 1; t >= 0; t--) {
            activity.findViewById(tabs[t]).performClick();
            pump();
            assertEquals(t, pager.getCurrentItem());
            for (int o = 0; o < tabs.length; o++) assertEquals(o == t, activity.findViewById(tabs[o]).isSelected());
        }
    }

    @Test
    public void whatsNewShowsOnceAndPermissionsAreAskedInTurn() throws Exception {
        launch();
        AlertDialog news = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(news.isShowing());
        assertEquals(activity.getString(R.string.new_title), shadowOf(news).getTitle().toString());

        // Each answer() returns the permission just asked for, which fixes the order: write
        // storage, then read storage, then phone state. Each denial must leave its own toast
        // before the next request.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, answer(PackageManager.PERMISSION_DENIED));
        assertEquals(activity.getString(R.string.permission_write_external_storage_denied), ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, answer(PackageManager.PERMISSION_GRANTED));
        assertEquals(Manifest.permission.READ_PHONE_STATE, answer(PackageManager.PERMISSION_DENIED));
        assertEquals(activity.getString(R.string.permission_phone_state_denied), ShadowToast.getTextOfLatestToast());

        // A full teardown and relaunch. The latest dialog is still the first one, so no new
        // what's-new dialog was built, and the activity must not finish itself.
        controller.pause().stop().destroy();
        launch();
        assertSame(news, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(activity.isFinishing());

        // storage already granted: the chain goes on to phone state
        controller.pause().stop().destroy();
        // With both storage permissions already granted, the first request after launch must be
        // for phone state.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        launch();
        assertEquals(Manifest.permission.READ_PHONE_STATE, answer(PackageManager.PERMISSION_GRANTED));
    }

    /** Answers the pending permission request as Android does (clearing the activity's pending flag); returns what it asked. */
    private String answer(int result) {
        // Uses the most recent request. Only its first permission is answered and returned.
        PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        // These extra keys are where the platform puts the permission names and results it sends
        // back to the activity.
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", req.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        // Reached by reflection because dispatchRequestPermissionsResult is not public API. It
        // routes the result to the activity's onRequestPermissionsResult.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, req.requestCode), ClassParameter.from(Intent.class, data));
        return req.requestedPermissions[0];
    }
}
