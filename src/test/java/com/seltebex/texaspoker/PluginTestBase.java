package com.seltebex.texaspoker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.vending.billing.PlayStore;
import com.seltebex.texaspoker.purchase.BillingManager;
import com.seltebex.texaspoker.purchase.BillingManagerNew;
import com.seltebex.texaspoker.purchase.UnityPlugin;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The game's side for the tests: its activity as UnityPlayer.currentActivity, fresh plug-in singletons, an empty store. */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestBase {
    protected Activity game;

    @Before
    public void setUpGame() throws Exception {
        for (Class<?> c : new Class<?>[]{ToolsPlugin.class, UnityPlugin.class, BillingManager.class, BillingManagerNew.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("_instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        PlayStore.reset();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
    }

    /** What the plug-in sent to the game so far, each as "gameObject.method(message)". */
    protected static List<String> unityMessages() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work that a background thread posts back. */
    protected static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            idle();
        }
    }
}
