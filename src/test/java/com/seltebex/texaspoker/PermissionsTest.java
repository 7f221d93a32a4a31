/*
 * Tests how the plug-in's permission calls turn Android's permission state for CAMERA into
 * messages to the game. Each test sets the shadow grant or rationale state, calls
 * IsPermissionGranter or RequestPermission, idles the main looper and checks the logged Unity
 * messages. When a real request is needed, a PermissionFragment is expected on the game activity;
 * the tests answer it directly and check that it removed itself afterwards.
 */
package com.seltebex.texaspoker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.seltebex.texaspoker.purchase.UnityPlugin;

import java.util.Arrays;

import org.junit.Test;

public class PermissionsTest extends PluginTestBase {
    private static final String CAMERA = "android.permission.CAMERA";

    private static UnityPlugin up() {
        return UnityPlugin.instance();
    }

    private void rationale(boolean show) {
        shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, show);
    }

    /**
     * Idles first, so the fragment added by the request is attached before it is looked up; index
     * 0 assumes it is the only one. The second idle lets its result handling run before the check
     * that it is gone.
     */
    private void answer(int grant) {
        idle();
        PermissionFragment f = (PermissionFragment) game.getFragmentManager().getFragments().get(0);
        f.onRequestPermissionsResult(PermissionFragment.PERMISSIONS_REQUEST_CODE, new String[]{CAMERA}, new int[]{grant});
        idle();
        assertTrue(game.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void answeredWithoutAsking() {
        shadowOf(game.getApplication()).grantPermissions(CAMERA);
        assertTrue(up().IsPermissionGranter(CAMERA));
        // An empty name is also reported granted, and RequestPermission("") is expected to answer
        // OnGranter with an empty argument and add no fragment.
        assertTrue(up().IsPermissionGranter(""));
        assertTrue(unityMessages().isEmpty());
        up().RequestPermission("");
        idle();
        assertEquals(Arrays.asList("DontDestory.OnGranter()"), unityMessages());
        assertTrue(game.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void rationaleGoesToGame() {
        rationale(true);
        // With a rationale due, the check returns false and, after idling, reports OnRationale
        // instead of starting a request.
        assertFalse(up().IsPermissionGranter(CAMERA));
        idle();
        assertEquals(Arrays.asList("DontDestory.OnRationale(" + CAMERA + ")"), unityMessages());
        assertTrue(game.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void notGrantedIsRequestedThenGranted() {
        assertFalse(up().IsPermissionGranter(CAMERA));
        idle();
        // The system request screen is expected as a started activity carrying exactly the one
        // CAMERA name.
        assertEquals(Arrays.asList(CAMERA), Arrays.asList(shadowOf(game).getNextStartedActivity()
                .getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals(Arrays.asList("DontDestory.OnGranter(" + CAMERA + ")"), unityMessages());
    }

    @Test
    public void deniedWithAndWithoutRationale() {
        up().RequestPermission(CAMERA);
        // The rationale flag is set before the denial is delivered, so it decides the message:
        // true gives OnDenied, false gives OnDeniedNeverAsk.
        rationale(true);
        answer(PackageManager.PERMISSION_DENIED);
        up().RequestPermission(CAMERA);
        rationale(false);
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals(Arrays.asList("DontDestory.OnDenied(" + CAMERA + ")", "DontDestory.OnDeniedNeverAsk(" + CAMERA + ")"),
                unityMessages());
    }
}
