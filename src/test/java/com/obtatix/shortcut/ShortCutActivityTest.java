/*
 * Checks ShortCutActivity under Robolectric. The manifest routes ACTION_CREATE_SHORTCUT to it, and
 * on that request it returns RESULT_OK with a shortcut intent for Premium, the app name and the
 * launcher icon resource, then finishes. Launched with a plain intent, it sets no result but still
 * finishes.
 */
package com.obtatix.shortcut;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.obtatix.premium.Premium;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShortCutActivityTest {
    @Test
    public void shortcutRequestGetsAShortcutToTheGameAndOtherLaunchesNothing() {
        Intent request = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        // The package manager lookup shows this activity is the first to answer the shortcut
        // request.
        assertEquals(ShortCutActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(request, 0).get(0).activityInfo.name);
        Activity activity = Robolectric.buildActivity(ShortCutActivity.class, request).create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(Premium.class.getName(), shortcut.getComponent().getClassName());
        assertEquals(activity.getString(com.obtatix.mgp.R.string.app_name), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals("com.obtatix.mgp:drawable/ic_launcher", icon.resourceName);
        assertTrue(activity.isFinishing());

        // With no action, no result intent is set, yet the activity still finishes.
        activity = Robolectric.buildActivity(ShortCutActivity.class, new Intent()).create().get();
        assertNull(shadowOf(activity).getResultIntent());
        assertTrue(activity.isFinishing());
    }
}
