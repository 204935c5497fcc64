/*
 * Answers a launcher's create-shortcut request by returning an intent that holds a launch intent
 * for the Premium activity, the app name and the launcher icon, then finishes at once.
 */
package com.obtatix.shortcut;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.obtatix.mgp.R;
import com.obtatix.premium.Premium;

/**
 * Shortcut activity.
 */
public class ShortCutActivity extends Activity {
    /**
     * Return a shortcut to the Premium activity when one is requested.
     * @param icicle saved state bundle
     */
    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);

        // Any other launch action sets no result and just closes the activity.
        if (Intent.ACTION_CREATE_SHORTCUT.equals(getIntent().getAction())) {
            Intent shortcutIntent = new Intent(this, Premium.class);

            Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                    getString(R.string.app_name));
            Parcelable iconResource = Intent.ShortcutIconResource
                    .fromContext(this, R.drawable.ic_launcher);
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

            // RESULT_OK with this intent hands the shortcut data back to the caller that asked for
            // it.
            setResult(RESULT_OK, intent);
        }
        finish();
    }

}
