/*
 * Tests ToolsPlugin's device and storage helpers: the SMS intent, the UUID built from the Android
 * ID, and how a saved UUID is read back from the "texaspoker_save" preferences or from uuid.dat.
 * It also covers the accounts data kept encrypted and the installed app list. Each test changes
 * the shadow Android ID, preferences or storage permission, and then checks the plug-in's return
 * values.
 */
package com.seltebex.texaspoker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Test;

public class ToolsPluginTest extends PluginTestBase {
    // {"uuid":"3b24..."} as saved by the new format (AESUtilNew) and {"uuid":"0f8f..."} by the old one (AESUtil)
    private static final String MD5_NEW = "c8a56aaa5625e402044779992e329927";
    private static final String AES_NEW = "LAcNmEK7dlphsOpguGcFKmGKB0Ap0EeyKOW32HdBzgjbTB+BC+rEceKPi+7VFgk4";
    private static final String MD5_OLD = "e8e7a327d05907d5c23d7c8449065b28";
    /**
     * The old format's stored text ends in a newline, which is kept here as stored.
     */
    private static final String AES_OLD = "gwzV2/uOzH9M56c2fRbsJEjg89MnX2hK3hFWQLXxmRuRN7q8DlGo3t0wGP1jdbGz\n";

    private void androidId(String id) {
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    private SharedPreferences prefs() {
        return game.getSharedPreferences("texaspoker_save", 0);
    }

    private void grantStorage() {
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void sendSmsTo() {
        // Expects ACTION_SENDTO to the bare "smsto:" Uri, with the text in the sms_body extra.
        ToolsPlugin.Instance().SendSMSTo("see you at the table");
        Intent i = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, i.getAction());
        assertEquals("smsto:", i.getDataString());
        assertEquals("see you at the table", i.getStringExtra("sms_body"));
    }

    @Test
    public void uuidIsNameBasedOnAndroidId() throws Exception {
        androidId("9774d56d682e549c");
        ToolsPlugin t = ToolsPlugin.Instance();
        assertEquals("9774d56d682e549c", t.GetAndroidId());
        // GetUUID is the name-based UUID of "android" followed by the Android ID, taken as UTF-8
        // bytes.
        assertEquals(UUID.nameUUIDFromBytes("android9774d56d682e549c".getBytes("UTF-8")).toString(), t.GetUUID());
    }

    @Test
    public void savedUuidReadFromPreferencesThenExternalStorage() throws Exception {
        ToolsPlugin t = ToolsPlugin.Instance();
        androidId("a");
        t.SaveUUID();
        // The first SaveUUID ran without storage permission, so clearing the preferences leaves
        // nothing. GetCheckUUID then falls back to the current ID's UUID.
        prefs().edit().clear().commit();
        grantStorage();
        androidId("b");
        // saved without the permission: nothing on external storage
        assertEquals(t.GetUUID(), t.GetCheckUUID());
        String uuid = t.GetUUID();
        t.SaveUUID();
        // With permission, SaveUUID also writes the same stored text to uuid.dat in the files
        // folder.
        assertEquals(prefs().getString("uuid", null), new String(Files.readAllBytes(new File(game.getFilesDir(), "uuid.dat").toPath()), "UTF-8"));
        androidId("c");
        assertEquals(uuid, t.GetCheckUUID());
        // The saved UUID outlives both the Android ID change and cleared preferences, because
        // uuid.dat is still read.
        prefs().edit().clear().commit();
        assertEquals(uuid, t.GetCheckUUID());
    }

    @Test
    public void savedUuidOfBothFormatsReadUnlessMd5Differs() {
        ToolsPlugin t = ToolsPlugin.Instance();
        androidId("a");
        // A stored value is an MD5 part followed by an AES part, with the prefix for the new
        // format and without it for the old one.
        prefs().edit().putString("uuid", "ARTRIXPOKER" + MD5_NEW + AES_NEW).commit();
        assertEquals("3b241101-e2bb-4255-8caf-4136c566a962", t.GetCheckUUID());
        prefs().edit().putString("uuid", MD5_OLD + AES_OLD).commit();
        assertEquals("0f8fad5b-d9cb-469f-a165-70867728950e", t.GetCheckUUID());
        // A value whose MD5 part belongs to the other format is rejected, and GetCheckUUID falls
        // back to GetUUID.
        prefs().edit().putString("uuid", "ARTRIXPOKER" + MD5_OLD + AES_NEW).commit();
        assertEquals(t.GetUUID(), t.GetCheckUUID());
        prefs().edit().putString("uuid", MD5_NEW + AES_OLD).commit();
        assertEquals(t.GetUUID(), t.GetCheckUUID());
    }

    @Test
    public void accountsDataKeptEncryptedPerName() {
        ToolsPlugin t = ToolsPlugin.Instance();
        grantStorage();
        // Returns an empty string, not null, before anything is saved.
        assertEquals("", t.GetAccountsData());
        t.SaveAccountsData("[{\"uid\":7}]");
        t.SaveInactiveAccountsData("[{\"uid\":3}]");
        // The stored preference must not show the plain JSON.
        assertFalse(prefs().getString("ActiveAccountsData", "").contains("uid"));
        assertEquals("[{\"uid\":7}]", t.GetAccountsData());
        assertEquals("[{\"uid\":3}]", t.GetInactiveAccountsData());
        // With storage permission granted, both lists survive cleared preferences.
        prefs().edit().clear().commit();
        assertEquals("[{\"uid\":7}]", t.GetAccountsData());
        assertEquals("[{\"uid\":3}]", t.GetInactiveAccountsData());
    }

    @Test
    public void appListHasInstalledPackage() {
        PackageInfo p = new PackageInfo();
        p.packageName = "com.example.holdem";
        shadowOf(game.getPackageManager()).installPackage(p);
        // The list is expected as JSON text containing the quoted package name.
        assertTrue(ToolsPlugin.Instance().GetAppListData().contains("\"com.example.holdem\""));
    }
}
