/*
 * Checks BaseActivity.checkPermissions through Screen, a minimal subclass that logs each callback
 * it gets into calls. CAMERA is granted before the activity starts, so only RECORD_AUDIO must
 * appear in the system request. Results are then fed to onRequestPermissionsResult by hand to show
 * which inputs pick a callback. Finally, with both permissions held, ask answers at once.
 */
package com.android.soulsense.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.android.soulsense.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityPermissionTest {
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    /**
     * Screen reuses an existing layout and empty init hooks, so only the permission handling runs.
     */
    public static class Screen extends BaseActivity {
        final StringBuilder calls = new StringBuilder();

        @Override
        protected int getLayoutId() {
            return R.layout.activity_about_us;
        }

        @Override
        protected void initViews() {
        }

        @Override
        protected void initData() {
        }

        void ask() {
            checkPermissions(PERMISSIONS, new PermissionCallback() {
                @Override
                public void onGranted() {
                    calls.append("granted;");
                }

                @Override
                public void onDenied() {
                    calls.append("denied;");
                }
            });
        }
    }

    @Test
    public void onlyMissingPermissionsAreAskedAndTheResultPicksTheCallback() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        screen.ask();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);

        int granted = PackageManager.PERMISSION_GRANTED;
        int denied = PackageManager.PERMISSION_DENIED;
        // An empty results array fires neither callback.
        screen.onRequestPermissionsResult(1, PERMISSIONS, new int[0]);
        assertEquals("", screen.calls.toString());
        // Request code 1 with any denied entry gives onDenied, and with all entries granted gives
        // onGranted. Request code 2 gives nothing, hence "denied;granted;".
        screen.onRequestPermissionsResult(1, PERMISSIONS, new int[]{granted, denied});
        screen.onRequestPermissionsResult(1, PERMISSIONS, new int[]{granted, granted});
        screen.onRequestPermissionsResult(2, PERMISSIONS, new int[]{granted, granted});
        assertEquals("denied;granted;", screen.calls.toString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With every permission held, ask calls onGranted directly, with no result round trip.
        screen.ask();
        assertEquals("denied;granted;granted;", screen.calls.toString());
    }
}
