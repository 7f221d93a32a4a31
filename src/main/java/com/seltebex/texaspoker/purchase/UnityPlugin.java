/*
 * Serves as the Java-side entry point that Unity script calls into, holding per-session settings
 * and passing work on to Android services. A lazily created singleton keeps shared state such as
 * the billing flag, which sends each billing call to one of two billing managers. That flag must
 * be set before initService and kept unchanged for the calls that follow it. Other methods start
 * intents, schedule alarms, or read memory, storage and locale data. UI work is posted to the
 * current Unity activity's UI thread, and results go back to Unity through UnitySendMessage by
 * object and method name.
 */
package com.seltebex.texaspoker.purchase;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.widget.DatePicker;

import bolts.AppLinks;

import com.seltebex.texaspoker.CommonTools;
import com.seltebex.texaspoker.PermissionsUtils;
import com.unity3d.player.UnityPlayer;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class UnityPlugin {
	private static UnityPlugin _instance;
	/**
	 * Creates the single instance on first call and returns it on every later call, so all fields
	 * below are shared by every caller.
	 */
	public static UnityPlugin instance() { 
		if(_instance == null) _instance = new UnityPlugin();
		return _instance;
	}
	private static final String TAG = "UnityPlugin";
	
	public void setDebug(final String debug)
	{
		// Only the exact string "true" turns debug on; any other value leaves the current setting
		// as it is rather than clearing it.
		if ("true".equals(debug)){
			CommonTools.isDebug = true;
		}
	}
	
	/**
	 * Plain session values kept on the singleton; each setter stores its argument and, for
	 * several, writes it to the debug log.
	 */
	private String uid;
	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
	private String country;
	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}
	private String goldTag;
	public String getGoldTag() {
		return goldTag;
	}

	public void setGoldTag(String goldTag) {
		this.goldTag = goldTag;
		CommonTools.logDebug(TAG, "setGoldTag: " + goldTag);
	}
	private String googleKey;

	public String getGoogleKey() {
		return googleKey;
	}

	public void setGoogleKey(String goldKey) {
		this.googleKey = goldKey;
		CommonTools.logDebug(TAG, "setGoogleKey: " + goldKey);
	}
	
	private String purchaseUrl;
	public String getPurchaseUrl() {
		return purchaseUrl;
	}

	public void setPurchaseUrl(String productId) {
		this.purchaseUrl = productId;
		CommonTools.logDebug(TAG, "setPurchaseUrl: " + productId);
	}	
	
	private String versionTag;
	public String getVersionTag() {
		return versionTag;
	}

	public void setVersionTag(String versiontag) {
		this.versionTag = versiontag;
		CommonTools.logDebug(TAG, "versionTag: " + versiontag);
	}
	
	/**
	 * Chooses the billing backend: true routes to BillingManager, false (the default) to
	 * BillingManagerNew.
	 */
	private boolean isBillingSdkOld = false;
	public boolean getIsBillingSdkOld() {
		return isBillingSdkOld;
	}

	public void setIsBillingSdkOld(boolean billingSdkOld) {
		this.isBillingSdkOld = billingSdkOld;
		CommonTools.logDebug(TAG, "setIsBillingSdkOld: " + isBillingSdkOld);
	}
	
	// 谷歌支付功能相关
	public void initService() {
		// The flag is read on every call, so changing it after initService would send later calls
		// to a manager that was never initialised.
		if(isBillingSdkOld)
		{
			BillingManager.instance().initService();
		}
		else
		{
			BillingManagerNew.instance().initService();
		}
	}

	public void unbindService() {
		
		if(isBillingSdkOld)
		{
			BillingManager.instance().unbindService();
		}
		else
		{
			BillingManagerNew.instance().unbindService();
		}
	}

	public void VerifyReceiptFinish(String receiptData, String transactionID) {
		if(isBillingSdkOld)
		{
			BillingManager.instance().VerifyReceiptFinish(receiptData, transactionID);
		}
		else
		{
			BillingManagerNew.instance().VerifyReceiptFinish(receiptData, transactionID);
		}
	}
	
	public void consumeServer(String transactionID)
	{
		if(isBillingSdkOld)
		{
			BillingManager.instance().consumeServer(transactionID);
		}
		else
		{
			BillingManagerNew.instance().consumeServer(transactionID);
		}
	}

	public void purchase(String productId) {
		if(isBillingSdkOld)
		{
			BillingManager.instance().purchase(productId);
		}
		else
		{
			BillingManagerNew.instance().purchase(productId);
		}
		
	}
	
	public void logPurchaseData(String tag, String key, String data)
	{
		// Deduplication only applies when a tag is given; with an empty tag, every call is sent on
		// to Unity.
		if (!TextUtils.isEmpty(tag)){
			SharedPreferences sharedPreferences = UnityPlayer.currentActivity.getSharedPreferences("PurchaseDataLog", Context.MODE_PRIVATE);
			Set<String> keys = sharedPreferences.getStringSet(tag, null);
			if (keys != null){
				// A key already stored under this tag ends the call early, so no message reaches
				// Unity for a repeated key.
				if (keys.contains(key)){
					return;
				}else{
					// the set returned by SharedPreferences must not be modified in place
					keys = new HashSet<String>(keys);
					keys.add(key);
					// commit writes synchronously, so the key is on disk before the message is
					// sent below.
					sharedPreferences.edit().putStringSet(tag, keys).commit();
				}
			}else{
				keys = new HashSet<String>();
				keys.add(key);
				sharedPreferences.edit().putStringSet(tag, keys).commit();
			}
		}
		
		// Sends "key-data" to the LogAndroidPurchaseData method of the DontDestory object.
		UnityPlayer.UnitySendMessage("DontDestory","LogAndroidPurchaseData", key+"-"+data);
		CommonTools.logDebug(TAG, "logPurchaseData:　" + key+"-"+data);
	}
	
	/**
	 * These are created on first use and then reused, and each call refills them in place.
	 */
	ActivityManager activityManager;
	ActivityManager.MemoryInfo info;
	Debug.MemoryInfo info2;
	public void getMemoryInfo()
	{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (activityManager == null)
						activityManager = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
					if (info == null)
						info = new ActivityManager.MemoryInfo();
					if (info2 == null)
						info2 = new Debug.MemoryInfo();
					activityManager.getMemoryInfo(info);
					Debug.getMemoryInfo(info2);
					
					String ret = "";
					// Builds a pipe-separated line such as "availMem:1.2
					// GB|threshold:...|lowMemory:false|dalvikPrivateDirty:5120KB"; the last value
					// is reported in KB as given by Debug.MemoryInfo.
					ret += "availMem:"+Formatter.formatFileSize(UnityPlayer.currentActivity, info.availMem)+"|";
					ret += "threshold:"+Formatter.formatFileSize(UnityPlayer.currentActivity, info.threshold)+"|";
					ret += "lowMemory:"+info.lowMemory+"|";
					ret += "dalvikPrivateDirty:"+info2.dalvikPrivateDirty+"KB";
					
					UnityPlayer.UnitySendMessage("FGS","ShowMemory", ret);
				}
			});
	}
	
	// 发送email
	public void sendEmail(String mailTo, String title, String body){
		// ACTION_SENDTO with the given URI lets only apps that handle that scheme receive the
		// message; subject and body travel as extras.
		Intent data = new Intent(Intent.ACTION_SENDTO);
        data.setData(Uri.parse(mailTo));
        data.putExtra(Intent.EXTRA_SUBJECT, title);
        data.putExtra(Intent.EXTRA_TEXT, body);
        UnityPlayer.currentActivity.startActivity(data);
	}
	// 发送推送
	public void sendNotifaction(String delytime, String msg) {
		long delayLong = 0;
		int delayInt = 0;
		try {
			// Long is parsed first, so a value too large for int, such as "5000000000", keeps
			// delayLong but leaves delayInt at 0; non-numeric input leaves both at 0.
			delayLong = Long.parseLong(delytime);
			delayInt = Integer.parseInt(delytime);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		// The seconds value is turned into milliseconds and passed as the RTC_WAKEUP trigger time,
		// which the alarm manager reads as wall-clock time.
		long delayms = delayLong * 1000L;
		AlarmManager am = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(UnityPlayer.currentActivity, ChampionshipReceiver.class);
		intent.putExtra("msg", msg);
		// Using the raw string as the action together with delayInt as the request code keeps
		// alarms with different values apart; a matching one has its extras replaced because of
		// FLAG_UPDATE_CURRENT.
		intent.setAction(delytime);
		PendingIntent pi = PendingIntent.getBroadcast(UnityPlayer.currentActivity, delayInt, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// From API 19 on, set may be deferred, so setExact is used there to fire at the given
		// time.
		if (Build.VERSION.SDK_INT >= 19) {
			am.setExact(AlarmManager.RTC_WAKEUP, delayms, pi);
		} else {
			am.set(AlarmManager.RTC_WAKEUP, delayms, pi);
		}
	}

	// 跳转到facebook
	public void gotoFbFansPage(final String fbId)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run(){
				try {  
		            String url = "fb://page/" + fbId;  
		            Intent intent = new Intent(Intent.ACTION_VIEW);
		            intent.setData(Uri.parse(url));
		            UnityPlayer.currentActivity.startActivity(intent); 
		        } catch(Exception e) {  
					try {  
			            String url = "https://www.facebook.com/" + fbId;  
			            Intent intent = new Intent(Intent.ACTION_VIEW);
			            intent.setData(Uri.parse(url));
			            UnityPlayer.currentActivity.startActivity(intent); 
			        } catch(Exception e2) { 
						e2.printStackTrace(); 
						// When both launches fail, it returns here so the Unity activity stays
						// open.
						return;
					}
				} 
				try{
					CommonTools.logDebug(TAG, "gotoFbFansPage");
					// After either launch succeeds, the current Unity activity is finished.
					UnityPlayer.currentActivity.finish(); 
				}catch(Exception e3){e3.printStackTrace();}
			}
		});
	}
	
	//getApplinkData
	public void getApplinkData(){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// The Bolts AppLinks helper reads the target URL from the intent that started the
				// activity; nothing is sent when it has none.
				Uri targetUrl = AppLinks.getTargetUrl(UnityPlayer.currentActivity.getIntent());
		        if (targetUrl != null) {
		        	String param = targetUrl.toString();
		        	CommonTools.logDebug(TAG, "getAppLinks: " + param);
			        if(!TextUtils.isEmpty(param)) UnityPlayer.UnitySendMessage("DontDestory","GetApplnkData", param);
		        }
			}
		});
	}
	
	//getGcmMsg
	public void getGcmMsg(){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// Reads the "gcm" extra of the launching intent; it is sent to Unity only when
				// non-empty, but logged in every case.
				String msg = UnityPlayer.currentActivity.getIntent().getStringExtra("gcm");
			    if(!TextUtils.isEmpty(msg)) UnityPlayer.UnitySendMessage("DontDestory","GetGcmMsg", msg);
			    CommonTools.logDebug(TAG, "getGcmMsg: " + msg);
			}
		});
	}
	
	// check available space
	public long GetSDCardAvailableSize(){      
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		if (android.os.Build.VERSION.SDK_INT >= 18) {
			// Available bytes are block size times free blocks, using the long getters from API 18
			// on.
			return stat.getBlockSizeLong() * stat.getAvailableBlocksLong();  
		} else {
			// Both factors are cast to long before multiplying, since 4096-byte blocks times
			// 1,000,000 free blocks is 4,096,000,000, which exceeds int's range.
			return (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();  
		}
	} 
	
	// show DatePicker Dialog
	public void ShowDatePicker(final String gameObject, final String year, final String monthOfYear, final String dayOfMonth)
	{
		// Non-numeric input throws NumberFormatException here, before any dialog is shown.
		int y = Integer.parseInt(year);
		// DatePickerDialog counts months from 0, so a month of "3" becomes 2 here, and onDateSet
		// adds 1 back before replying.
		int m = Integer.parseInt(monthOfYear) - 1;
		int d = Integer.parseInt(dayOfMonth);
		
		// Theme 0 below API 14 gives the dialog's default theme.
		int theme = 0;
		if (android.os.Build.VERSION.SDK_INT >= 14)
		{
			theme = android.R.style.Theme_DeviceDefault_Light_Dialog;
		}
		
		final int dialogTheme = theme;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run(){
        new DatePickerDialog(UnityPlayer.currentActivity, dialogTheme, 
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// Replies as "year-month-day" with no zero padding, for example month 3
						// day 7 gives "...-3-7", to the OnDateSet method of the given object.
						String text = year + "-" + (monthOfYear+1) + "-" + dayOfMonth; 
						UnityPlayer.UnitySendMessage(gameObject,"OnDateSet", text);
					}
				}, y, m, d).show();
			}
		});
	}
	
	public void CopyToClipboard(final String info){
		// ClipboardManager from android.content exists only from API 11, so on older devices the
		// call does nothing.
		if (android.os.Build.VERSION.SDK_INT >= 11){
			UnityPlayer.currentActivity.runOnUiThread(new Runnable(){

						@Override
						public void run() {
								ClipboardManager clipboard = (ClipboardManager) UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
								if (clipboard != null) {
									// The copied text also serves as the clip's label.
									ClipData clip = ClipData.newPlainText(info, info);								
									clipboard.setPrimaryClip(clip);
								}							
						}
				});
		}
	}

	public void RequestPermission(String perName)
	{
		PermissionsUtils.requestPermission(perName);
	}
	
	public boolean IsPermissionGranter(String perName)
	{

		return PermissionsUtils.isPermissionGranter(perName);
	}

	public void GotoAppDetailsSetting()
	{
		Intent intent = new Intent();
        // FLAG_ACTIVITY_NEW_TASK opens the app's system settings page as its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	    Uri uri = Uri.fromParts("package", UnityPlayer.currentActivity.getPackageName(), null);
	    intent.setData(uri);
	    UnityPlayer.currentActivity.startActivity(intent);
	}
	
	public boolean IsInstalledApk(String packageName)
	{
		return CommonTools.isApkAvailable(UnityPlayer.currentActivity, packageName);
	}
	
	public void StartApp(String packageName)
	{
		PackageManager packageManager = UnityPlayer.currentActivity.getPackageManager();
		Intent intent = packageManager.getLaunchIntentForPackage(packageName);
		// getLaunchIntentForPackage returns null for packages that are not installed or have no
		// launcher entry, and then nothing is started.
		if(intent != null)
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			UnityPlayer.currentActivity.startActivity(intent);
		}
	}
	
	public void OpenMarket(String url)
	{
		Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Only data and a flag are set, so the system matches the URI to whatever app can handle
        // it.
        intent.setData(Uri.parse(url));
	    UnityPlayer.currentActivity.startActivity(intent);
	}
	
	public void FinishUnityActivity()
	{
		UnityPlayer.currentActivity.finish();
	}
	
	public String GetDefaultLanguage()
	{
		Locale locale = Locale.getDefault();
		if(locale != null)
		{
			// Joins language and country with a dash, for example "en-US"; a locale without a
			// country gives "en-".
			return locale.getLanguage() + "-" + locale.getCountry();
		}
		else
		{
			return "";
		}
	}
}
