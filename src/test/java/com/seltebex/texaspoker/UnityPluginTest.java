/*
 * Checks, under Robolectric, what the bridge methods of the shared UnityPlugin.instance() do on
 * the device side. Each test calls one method, then inspects the activity held in game, the
 * package manager or clipboard shadows, or the list that unityMessages() returns as
 * "Object.Method(argument)" strings. Tests that call idle() before checking expect the effect only
 * after queued main-looper tasks have run, while the others check straight after the call.
 */
package com.seltebex.texaspoker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.format.Formatter;

import com.seltebex.texaspoker.purchase.UnityPlugin;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

public class UnityPluginTest extends PluginTestBase {
    private static UnityPlugin up() {
        return UnityPlugin.instance();
    }

    /**
     * Traces the per-tag dedup. Under "buy", k1 is sent with a, the second k1 (b) is dropped and
     * k2 is sent with c. "gift" keeps its own set, so k1 goes out again with d. Under the empty
     * tag both e and f are sent, so keys are not remembered there. Each message carries key and
     * data joined by "-".
     */
    @Test
    public void logPurchaseDataSendsEachKeyOnceATag() {
        up().logPurchaseData("buy", "k1", "a");
        up().logPurchaseData("buy", "k1", "b");
        up().logPurchaseData("buy", "k2", "c");
        up().logPurchaseData("gift", "k1", "d");
        up().logPurchaseData("", "k1", "e");
        up().logPurchaseData("", "k1", "f");
        String l = "DontDestory.LogAndroidPurchaseData(";
        assertEquals(Arrays.asList(l + "k1-a)", l + "k2-c)", l + "k1-d)", l + "k1-e)", l + "k1-f)"), unityMessages());
        // The keys sent are kept per tag as a string set in the PurchaseDataLog preferences, here
        // {k1, k2} under buy.
        assertEquals(new HashSet<>(Arrays.asList("k1", "k2")),
                game.getSharedPreferences("PurchaseDataLog", 0).getStringSet("buy", null));
    }

    @Test
    public void getMemoryInfoShowsMemory() {
        ActivityManager.MemoryInfo m = new ActivityManager.MemoryInfo();
        m.availMem = 300_000_000;
        m.threshold = 5_000_000;
        m.lowMemory = true;
        shadowOf(game.getSystemService(ActivityManager.class)).setMemoryInfo(m);
        up().getMemoryInfo();
        idle();
        String s = unityMessages().toString();
        // Sizes are formatted with Formatter.formatFileSize and the fields are joined by "|".
        // dalvikPrivateDirty comes from the runtime, so only its digits-plus-KB shape is matched.
        assertTrue(s, s.matches("\\[FGS.ShowMemory\\(availMem:" + Formatter.formatFileSize(game, m.availMem) + "\\|threshold:"
                + Formatter.formatFileSize(game, m.threshold) + "\\|lowMemory:true\\|dalvikPrivateDirty:\\d+KB\\)]"));
    }

    @Test
    public void sendEmailStartsSendTo() {
        up().sendEmail("mailto:a@b.c", "Hi", "Body");
        // Read without idle(), because the email intent is started during the call itself.
        Intent i = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, i.getAction());
        assertEquals("mailto:a@b.c", i.getDataString());
        assertEquals("Hi", i.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", i.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void gotoFbFansPageOpensAppAndFinishes() {
        up().gotoFbFansPage("123");
        idle();
        assertEquals("fb://page/123", shadowOf(game).getNextStartedActivity().getDataString());
        assertTrue(game.isFinishing());
    }

    @Test
    public void gotoFbFansPageFallsBackToWeb() {
        shadowOf(game.getApplication()).checkActivities(true);
        up().gotoFbFansPage("123");
        idle();
        assertNull(shadowOf(game).getNextStartedActivity());
        assertFalse(game.isFinishing());
        Intent web = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://www.facebook.com/123"));
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        up().gotoFbFansPage("123");
        idle();
        assertEquals(web.getDataString(), shadowOf(game).getNextStartedActivity().getDataString());
        assertTrue(game.isFinishing());
    }

    @Test
    public void getApplinkDataAndGcmMsgReadLaunchIntent() {
        up().getApplinkData();
        up().getGcmMsg();
        idle();
        // The current activity's launch intent carries neither extra yet, so neither call sends
        // anything.
        assertTrue(unityMessages().isEmpty());
        Bundle link = new Bundle();
        link.putString("target_url", "https://a.b/c?d=7");
        Intent i = new Intent().putExtra("al_applink_data", link).putExtra("gcm", "push-7");
        // The values are read from the intent of UnityPlayer.currentActivity: target_url inside
        // the al_applink_data bundle, and the gcm string. They are sent in call order.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class, i).setup().get();
        up().getApplinkData();
        up().getGcmMsg();
        idle();
        assertEquals(Arrays.asList("DontDestory.GetApplnkData(https://a.b/c?d=7)",
                "DontDestory.GetGcmMsg(push-7)"), unityMessages());
    }

    @Test
    public void getSDCardAvailableSizeCountsAvailableBlocks() {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 3_000_000, 2_000_000, 1_000_000);
        // registerStats takes block count, free blocks and available blocks. The size expected is
        // available blocks times block size, 1,000,000 × BLOCK_SIZE, not the 2,000,000 free
        // blocks.
        assertEquals(1_000_000L * ShadowStatFs.BLOCK_SIZE, up().GetSDCardAvailableSize());
    }

    @Test
    public void showDatePickerSendsChosenDate() throws Exception {
        // Called from a separate thread, as the engine would call it; the dialog exists only after
        // the main looper has run.
        Thread engine = new Thread(() -> up().ShowDatePicker("Birth", "1990", "7", "15"));
        engine.start();
        engine.join();
        idle();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so "7" is shown as 6. OnDateSet on the Birth object gets
        // 1990-7-15, with the month back to 1-based.
        assertEquals(6, shadowOf(d).getMonthOfYear());
        d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("Birth.OnDateSet(1990-7-15)"), unityMessages());
    }

    @Test
    public void copyToClipboardSetsPlainText() {
        up().CopyToClipboard("abc");
        idle();
        ClipData clip = game.getSystemService(ClipboardManager.class).getPrimaryClip();
        assertTrue(clip.getDescription().hasMimeType("text/plain"));
        assertEquals("abc", clip.getItemAt(0).getText().toString());
    }

    @Test
    public void settingsAndMarketIntents() {
        up().GotoAppDetailsSetting();
        Intent i = shadowOf(game).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals("package:com.seltebex.texaspoker.no", i.getDataString());
        up().OpenMarket("market://details?id=x.y");
        assertEquals("market://details?id=x.y", shadowOf(game).getNextStartedActivity().getDataString());
    }

    @Test
    public void otherApps() {
        PackageInfo app = new PackageInfo();
        app.packageName = "x.y";
        shadowOf(game.getPackageManager()).installPackage(app);
        assertTrue(up().IsInstalledApk("x.y"));
        assertFalse(up().IsInstalledApk("x.z"));
        // An installed package without a MAIN/LAUNCHER activity starts nothing. After x.y.Main
        // gets that filter, StartApp starts it by component.
        up().StartApp("x.y");
        assertNull(shadowOf(game).getNextStartedActivity());
        ComponentName main = new ComponentName("x.y", "x.y.Main");
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(main, f);
        up().StartApp("x.y");
        assertEquals(main, shadowOf(game).getNextStartedActivity().getComponent());
    }

    @Test
    @Config(qualifiers = "pt-rBR")
    public void finishLanguageAndDebug() {
        // The pt-rBR qualifier gives a language tag with a hyphen, pt-BR.
        assertEquals("pt-BR", up().GetDefaultLanguage());
        up().setDebug("no");
        assertFalse(CommonTools.isDebug);
        up().setDebug("true");
        assertTrue(CommonTools.isDebug);
        // CommonTools.isDebug is static, so it is set back to keep this test from changing later
        // ones.
        CommonTools.isDebug = false;
        up().FinishUnityActivity();
        assertTrue(game.isFinishing());
    }
}
