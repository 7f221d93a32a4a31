/*
 * Entry point that Unity calls on a lazily created singleton. It launches SelectPhoto and an SMS
 * composer from the current Unity activity. Identifier, account data and app-list requests are
 * passed on to UUIDUtilsNew and AppListUtils. Active and inactive account data use the same
 * helpers and differ only in the key passed.
 */
package com.seltebex.texaspoker;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.seltebex.texaspoker.aes.AppListUtils;
import com.seltebex.texaspoker.aes.UUIDUtilsNew;
import com.unity3d.player.UnityPlayer;

public class ToolsPlugin {
    private static ToolsPlugin _instance = null;

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static ToolsPlugin Instance() {
        if(_instance == null)
            _instance = new ToolsPlugin();
        return _instance;
    }

    /**
     * imgType selects the source in SelectPhoto.onCreate: GalleryCrop, Gallery, CameraCrop or
     * Camera. The result comes back later as SelectPictureCompleted on objName, carrying the saved
     * path.
     */
    public void SelectPhoto(String imgType, String imgFilePath, String objName)
    {
        Intent intent = new Intent(UnityPlayer.currentActivity, SelectPhoto.class);

        intent.putExtra("type", imgType);
        intent.putExtra("path", imgFilePath);
        intent.putExtra("scriptObj", objName);

        UnityPlayer.currentActivity.startActivity(intent);
    }

    public void SendSMSTo(String content)
    {
        // The empty smsto: Uri opens an SMS app with the body filled in but no recipient.
        Intent intent = new Intent(Intent.ACTION_SENDTO,Uri.parse("smsto:"));
        intent.putExtra("sms_body", content);
        UnityPlayer.currentActivity.startActivity(intent);
    }

    public String GetUUID()
    {
        return UUIDUtilsNew.getUUID(UnityPlayer.currentActivity);
    }

    public String GetAndroidId()
    {
        // Reads the platform ANDROID_ID setting directly instead of going through UUIDUtilsNew.
        return Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String GetCheckUUID()
    {
        return UUIDUtilsNew.getCheckUUIDNew(UnityPlayer.currentActivity);
    }

    public void SaveUUID()
    {
        UUIDUtilsNew.saveUUID(UnityPlayer.currentActivity);
    }

    public String GetAccountsData()
    {
        return UUIDUtilsNew.getAccountsData(UnityPlayer.currentActivity, "ActiveAccountsData");
    }

    public void SaveAccountsData(String accoutsdata)
    {
        UUIDUtilsNew.saveAccountsData(UnityPlayer.currentActivity, accoutsdata, "ActiveAccountsData");
    }

    public String GetInactiveAccountsData()
    {
        return UUIDUtilsNew.getAccountsData(UnityPlayer.currentActivity, "InactiveAccountsData");
    }

    public void SaveInactiveAccountsData(String accoutsdata)
    {
        UUIDUtilsNew.saveAccountsData(UnityPlayer.currentActivity, accoutsdata, "InactiveAccountsData");
    }

    public String GetAppListData()
    {
        return AppListUtils.GetAppList(UnityPlayer.currentActivity);
    }

}
