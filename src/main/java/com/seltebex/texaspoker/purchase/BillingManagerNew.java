/*
 * Connects the Unity game to the Play Billing client for one-time in-app products and reports each
 * outcome to Unity objects through UnitySendMessage. initService must run first: it fills the
 * product id lists and connects the client, and only after a successful setup are owned purchases
 * and product prices queried. A purchase, whether new from the purchase listener or already owned,
 * has its signature checked, is cached in mPurchases and is sent to Unity as JSON for server
 * verification. VerifyReceiptFinish, the public entry for that verification result, consumes the
 * matching order, and the consume listener then drops it from the cache. Most work is posted to
 * the UI thread, and the connection flag gates every query, purchase and consume call.
 */
package com.seltebex.texaspoker.purchase;

import static com.seltebex.texaspoker.CommonTools.logDebug;

import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.seltebex.texaspoker.CommonTools;
import com.seltebex.texaspoker.billing.Security;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingManagerNew {

	private final static String TAG = "UnityPlugin";

	/**
	 * Single shared instance, created on the first instance() call.
	 */
	private static BillingManagerNew _instance;

	private BillingClient mBillingClient;
	/**
	 * Set true only after setup returns OK, and false on disconnect or destroy; it is checked
	 * together with a non-null mBillingClient before any client call.
	 */
	private boolean mIsServiceConnected;

	/**
	 * Purchases whose signatures passed verification and that have not been consumed yet, one
	 * entry per purchase token; initService replaces it with an empty list.
	 */
	private ArrayList<Purchase> mPurchases = null;
	/**
	 * Product ids chosen by initData; both arrays must be set before querySkuDetailsAsync()
	 * iterates them.
	 */
	private String[] skusChips = null;
	private String[] skusCoins = null;
	/**
	 * Sku of the last flow requested by purchase(), sent back to Unity as the PurchaseCancelled
	 * argument when a purchase update fails.
	 */
	private String currentSkus;
	/**
	 * Sku of an owned, unconsumed purchase that purchase() resubmitted for verification; the
	 * consume listener clears it and hides the payment-process view once that sku is consumed.
	 */
	private String ownedSkus;

	public static BillingManagerNew instance() {
		if (_instance == null) {
			_instance = new BillingManagerNew();
		}
		return _instance;
	}

	public ArrayList<Purchase> getmPurchases() {
		return mPurchases;
	}

	public void setmPurchases(ArrayList<Purchase> mPurchases) {
		this.mPurchases = mPurchases;
	}

	/**
	 * On the UI thread: resets the cache, picks the product lists, and builds and connects a
	 * client only when the com.android.vending package is present; otherwise mBillingClient stays
	 * null on a first call and every billing call returns early.
	 */
	public void initService(){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mPurchases = new ArrayList<Purchase>();
				initData();
				if(CommonTools.isApkAvailable(UnityPlayer.currentActivity, "com.android.vending")){
					mBillingClient = BillingClient.newBuilder(UnityPlayer.currentActivity).setListener(purchasesUpdatedListener).build();
					mBillingClient.startConnection(new BillingClientStateListener() {
						@Override
						public void onBillingSetupFinished(@BillingClient.BillingResponse int billingResponseCode) {
							// Purchases and prices are queried only here, after success, because
							// both methods return early while mIsServiceConnected is false.
							if (billingResponseCode == BillingClient.BillingResponse.OK) {
								// The billing client is ready. You can query purchases here.
								mIsServiceConnected = true;
								queryPurchases();
								querySkuDetailsAsync();
							}
						}
						@Override
						public void onBillingServiceDisconnected() {
							// No reconnect is attempted; later calls do nothing until initService
							// runs again.
							mIsServiceConnected = false;
						}
					});
				}
			}
		});
	}

	/**
	 * Posts destroy() to the UI thread, the same thread that built the client.
	 */
	public void unbindService(){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				BillingManagerNew.this.destroy();
			}
		});
	}

	/**
	 * Handler to billing updates
	 */
	PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
		@Override
		public void onPurchasesUpdated(@BillingClient.BillingResponse int responseCode, List<Purchase> purchases) {
			logDebug(TAG, "purchasesUpdatedListener resultCode: " + responseCode);
			// On OK the loading overlay stays shown while each returned purchase is verified and
			// sent to Unity; the consume listener hides it later.
			if (responseCode == BillingClient.BillingResponse.OK) {
				UnityPlayer.UnitySendMessage("DontDestory", "ShowLoading", "true");
				if (purchases != null) {
					for (Purchase purchase : purchases) {
						verifyValidSignature(purchase);
					}
				}
			} else {
				// Every non-OK code hides loading and reports the cancelled sku;
				// ITEM_ALREADY_OWNED also re-queries owned purchases so the pending one goes
				// through verification again, and SERVICE_UNAVAILABLE tells Unity to disable
				// purchasing.
				UnityPlayer.UnitySendMessage("DontDestory", "ShowLoading", "false");
				UnityPlayer.UnitySendMessage("DontDestory", "PurchaseCancelled", currentSkus);
				if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
					UnityPlayer.UnitySendMessage("DontDestory", "ShowPaymentRestart", "true");
					queryPurchases();
				} else if (responseCode == BillingClient.BillingResponse.SERVICE_UNAVAILABLE) {
					UnityPlayer.UnitySendMessage("DontDestory", "DisablePurchaseShowSwitchApp", "");
				}
				logDebug(TAG, "onPurchasesUpdated() got unknown resultCode: " + responseCode);
			}
		}
	};

	/**
	 * Clear the resources
	 */
	public void destroy() {
		logDebug(TAG, "Destroying the BillingClient.");
		// The client is released only when isReady() is true; otherwise the reference and the flag
		// are left unchanged.
		if(mBillingClient!=null && mBillingClient.isReady()){
			mBillingClient.endConnection();
			mBillingClient = null;
			mIsServiceConnected = false;
		}
	}

	/**
	 * Turns the price query result into a JSON array of productId and price objects for the
	 * StoreView object; nothing is sent on an error code or an empty list.
	 */
	SkuDetailsResponseListener detailsResponseListener = new SkuDetailsResponseListener() {
		@Override
		public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
			logDebug(TAG, "onSkuDetailsResponse: " + responseCode);
			if (responseCode != BillingClient.BillingResponse.OK) {
				return;
			}
			if(skuDetailsList == null || skuDetailsList.size() == 0){
				return;
			}

			StringBuilder stringBuilder = new StringBuilder("[");
			for(SkuDetails details: skuDetailsList) {
				stringBuilder.append(jsonString(details));
				stringBuilder.append(",");
			}
			// The list is non-empty here, so the last character is a comma: two items give
			// "[{a},{b}," and then "[{a},{b}]".
			stringBuilder.deleteCharAt(stringBuilder.length()-1);
			stringBuilder.append("]");

			logDebug(TAG, "mQueryFinishedListener:　" + stringBuilder.toString());
			// A result under 10 characters, such as "[{}]" at 4, is treated as empty and not sent.
			if(stringBuilder.length() < 10)
				return;
			UnityPlayer.UnitySendMessage("StoreView", "OnQueryInventorySucceeded", stringBuilder.toString());
		}
	};

	/**
	 * Owned one-time products go through the same verification path as new purchases.
	 */
	public void queryPurchases() {
		if (mBillingClient != null && mIsServiceConnected) {
			Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
			if (result != null) {
				logDebug(TAG, "queryPurchases() got an response code: " + result.getResponseCode());
				onQueryPurchasesFinished(result);
			}
		}
	}

	/**
	 * This will update the cached mPurchases.
	 */
	private void onQueryPurchasesFinished(Purchase.PurchasesResult result) {
		// Have we been disposed of in the meantime? If so, or bad result code, then quit
		if (mBillingClient == null || result.getResponseCode() != BillingClient.BillingResponse.OK) {
			logDebug(TAG, "Billing client was null or result code (" + result.getResponseCode()
					+ ") was bad - quitting");
			return;
		}
		logDebug(TAG,"onQueryPurchasesFinished was successful.");

		// Verify signatures and build the mPurchases.
		List<Purchase> purchasesList = result.getPurchasesList();
		// Each owned purchase is verified and, when valid, cached and sent to Unity again, so a
		// purchase left unconsumed by an earlier session is processed once more.
		if (purchasesList != null) {
			for (Purchase purchase : purchasesList) {
				verifyValidSignature(purchase);
			}
		}
	}

	/**
	 * Verifies that the purchase was signed correctly for this developer's public key.
	 * <p>Note: It's strongly recommended to perform such check in your own server to prevent
	 * security attacks.</p>
	 */
	private void verifyValidSignature(Purchase purchase) {
		logDebug(TAG, "verifyValidSignature: " + purchase.getOriginalJson());
		try {
			// Checks the original JSON against its signature with the key from UnityPlugin; only a
			// valid purchase is cached and passed on, and any exception drops the purchase after
			// logging.
			boolean valid = Security.verifyPurchase(UnityPlugin.instance().getGoogleKey(),
					purchase.getOriginalJson(), purchase.getSignature());
			if (valid) {
				AddPurchase(purchase);
				consumeHttpServer(purchase);
			}
		} catch (Exception e) {
			logDebug(TAG, "Got an exception trying to validate a purchase: " + e);
		}
	}

	/**
	 * accountId carries the uid-country string built in purchase(); when not connected nothing is
	 * launched, shown or reported to Unity.
	 */
	public void initiatePurchaseFlow(String skuId, String accountId){
		final BillingFlowParams flowParams = BillingFlowParams.newBuilder()
				.setSku(skuId)
				.setType(BillingClient.SkuType.INAPP)
				.setAccountId(accountId)
				.build();
		if(mBillingClient != null && mIsServiceConnected){
			UnityPlayer.UnitySendMessage("DontDestory", "ShowLoading", "true");
			mBillingClient.launchBillingFlow(UnityPlayer.currentActivity,flowParams);
		}
	}

	/**
	 * Joins chip and coin ids into one list and queries them as INAPP on the UI thread.
	 */
	public void querySkuDetailsAsync() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				List<String> skuIds = new ArrayList<String>();
				for (String sku : skusChips) {
					skuIds.add(sku);
				}
				for (String sku : skusCoins) {
					skuIds.add(sku);
				}
				querySkuDetailsAsync(BillingClient.SkuType.INAPP,skuIds);
			}
		});
	}


	/**
	 * This query the skuDetails from the iap server
	 *
	 * @param skuType   The type of the product
	 * @param skylist  The id list in google play backend
	 */
	public void querySkuDetailsAsync(@BillingClient.SkuType final String skuType,
							 final List<String> skylist) {
			// Params are built even when disconnected; the query is then skipped, so StoreView
			// receives nothing.
			SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
			params.setSkusList(skylist).setType(skuType);
			if(mBillingClient != null && mIsServiceConnected){
				mBillingClient.querySkuDetailsAsync(params.build(), detailsResponseListener);
			}
	}

	/**
	 * The result arrives in onConsumeListener with the same token.
	 */
	public void consumeAsync(final String purchaseToken) {
		if(mBillingClient != null && mIsServiceConnected){
			mBillingClient.consumeAsync(purchaseToken,onConsumeListener);
		}
	}

	/**
	 * Runs on success and failure alike: it hides loading and, if the token is still cached,
	 * removes that purchase and logs a non-OK code to UnityPlugin with the order id; tokens not
	 * found in the cache are ignored.
	 */
	ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
		@Override
		public void onConsumeResponse(int responseCode, String outToken) {
			logDebug(TAG,"--onConsumeListener: " + responseCode +"--"+outToken);
			UnityPlayer.UnitySendMessage("DontDestory", "ShowLoading", "false");
			Purchase p = getPurchaseByToken(outToken);
			if(p==null)
				return;

			// The entry is removed whatever the response code, so a purchase whose consume failed
			// returns only through a later queryPurchases.
			RemovePurchase(p);
			// Only the purchase resubmitted by purchase() matches ownedSkus.
			if(p.getSku() != null && p.getSku().equals(ownedSkus)){
				ownedSkus = "";
				UnityPlayer.UnitySendMessage("DontDestory", "ShowPaymentProcess", "false");
			}

			logDebug(TAG,"--onConsumeListener: " + responseCode +"--"+p.toString());
			if (responseCode == BillingClient.BillingResponse.OK) {
				logDebug(TAG,"onConsumeFinished success mPurchases sizes: "+mPurchases.size());
			} else {
				UnityPlugin.instance().logPurchaseData(p.getOrderId(),"N9","mConsumeFinishedListener-"+responseCode+"-"+p.toString());
			}
		}
	};

	/**
	 * Sends no request itself: it packs uid, country, signed JSON, signature and order id into one
	 * JSON object and hands it to Unity's VerityHttpReceipt.
	 */
	public void consumeHttpServer(Purchase purchase) {
		String id = UnityPlugin.instance().getUid();
		String country = UnityPlugin.instance().getCountry();
		String singedData = purchase.getOriginalJson();
		String signature = purchase.getSignature();
		String orderId = purchase.getOrderId();
		JSONObject json = new JSONObject();
		try {
			json.put("uid",id);
			json.put("country",country);
			json.put("signed_data",singedData);
			json.put("signature",signature);
			json.put("orderid",orderId);
		} catch (JSONException e) {
			e.printStackTrace();
			UnityPlugin.instance().logPurchaseData(purchase.getOrderId(),"N20","consumeHttpServer-"+e.toString()+"-"+purchase.toString());
		}

		UnityPlayer.UnitySendMessage("DontDestory", "VerityHttpReceipt",json.toString());
		logDebug(TAG,"--consumeHttpServer url: " + purchase.toString() +"--"+json.toString());
	}

	//服务器验证完成后，消耗对应订单
	public void VerifyReceiptFinish(String orderId,String result){
		if(!TextUtils.isEmpty(orderId) && mPurchases !=null){
			// 移除原数据的操作不能在遍历过程中执行，所以用个副本
			ArrayList<Purchase> copyList = (ArrayList<Purchase>)mPurchases.clone();
			for (int i=0;i<copyList.size();i++){
				if(orderId.equals(copyList.get(i).getOrderId())){
					consumeServer(copyList.get(i), result);
				}
			}
		}else {
			if(mPurchases!=null) {
				UnityPlugin.instance().logPurchaseData(orderId, "N18", "orderId-" + orderId + "-getmPurchases-" + mPurchases.size());
			} else {
				UnityPlugin.instance().logPurchaseData(orderId, "N19", "orderId-" + orderId);
			}
		}
	}

	/**
	 * Consumes every cached purchase of this sku with state "0", so PurchaseSuccess is also sent;
	 * removal from the cache happens later in the consume listener, not during this loop.
	 */
	public void consumeServer(String sku) {
		for(Purchase p: mPurchases) {
			if(sku.equals(p.getSku())){
				consumeServer(p, "0");
			}
		}
	}

	/**
	 * Consumption runs whatever the state; only the PurchaseSuccess message depends on it.
	 */
	public void consumeServer(final Purchase purchase, String verificationState){
		// 状态为空或为 "1" 时不通知购买成功
		if(!TextUtils.isEmpty(verificationState) && !"1".equals(verificationState)){
			UnityPlayer.UnitySendMessage("DontDestory", "PurchaseSuccess", purchase.getSku());
		}
		logDebug(TAG, "consumeServer: "+ purchase.toString());
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String purchaseToken = purchase.getPurchaseToken();
				consumeAsync(purchaseToken);
			}
		});
	}

	/**
	 * On the UI thread it refuses to start without both uid and country (logged as N6), and
	 * otherwise launches the flow with payload "uid-country", e.g. uid 42 and country br give
	 * "42-br".
	 */
	public void purchase(final String sku){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if(TextUtils.isEmpty(UnityPlugin.instance().getUid())){
					logDebug(TAG,"uis is empty!");
					UnityPlugin.instance().logPurchaseData("","N6","purchase-uid is null");
					return;
				}
				if(TextUtils.isEmpty(UnityPlugin.instance().getCountry())){
					logDebug(TAG,"country is empty!");
					UnityPlugin.instance().logPurchaseData("","N6","purchase-country is null");
					return;
				}
				// 同一 sku 还有未消耗的购买时，重新提交服务器验证而不是再次购买

                if (mPurchases != null) {
                    ArrayList<Purchase> copyList = (ArrayList<Purchase>)mPurchases.clone();
                    for (Purchase p : copyList) {
                        if (sku.equals(p.getSku())) {
							ownedSkus = sku;
							UnityPlayer.UnitySendMessage("DontDestory", "ShowPaymentProcess", "true");
							consumeHttpServer(p);

                            UnityPlugin.instance().logPurchaseData(p.getOrderId(),"N7","purchase-"+p.toString());
                            return;
                        }
                    }
                }

                String payload = UnityPlugin.instance().getUid() + "-" + UnityPlugin.instance().getCountry();
                initiatePurchaseFlow(sku,payload);
				// Kept for the PurchaseCancelled report in the purchase listener.
				currentSkus = sku;
			}
		});
	}

	/**
	 * Chooses product ids from UnityPlugin's version tag; a gold tag of "false" swaps gold_27 and
	 * gold_288 for their "_1" ids. Branches differ only in how many tiers they list and in the
	 * largest chip and coin ids, and an unknown or null tag falls to the last branch.
	 */
	private void initData() {
		String gold_27 = "gold_27";
		String gold_288 = "gold_288";
		if ("false".equals(UnityPlugin.instance().getGoldTag())) {
			gold_27 = "gold_27_1";
			gold_288 = "gold_288_1";
		}

		String tag = UnityPlugin.instance().getVersionTag();

		if ("indiaen".equals(tag) || "canada".equals(tag) || "canadafr".equals(tag) || "hu".equals(tag) || "no".equals(tag)
				|| "cz".equals(tag) || "la".equals(tag) || "polska".equals(tag) || "th".equals(tag) || "romania".equals(tag)
				|| "sv".equals(tag)) {
			skusChips = new String[]{ "gamemoney_880000", "gamemoney_80000", "gamemoney_420000", "gamemoney_4600000",
					"gamemoney_9600000", "gamemoney_14760000" };
			skusCoins = new String[]{ "gold_55", "gold_5", gold_27, gold_288, "gold_600", "gold_923" };
		} else if ("rus".equals(tag) || "br".equals(tag) || "portugal".equals(tag)) {
			skusChips = new String[]{ "gamemoney_880000", "gamemoney_80000", "gamemoney_420000", "gamemoney_4600000",
					"gamemoney_9600000" };
			skusCoins = new String[]{ "gold_55", "gold_5", gold_27, gold_288, "gold_600" };
		} else if ("ukraine".equals(tag)) {
			skusChips = new String[]{ "gamemoney_880000", "gamemoney_80000", "gamemoney_420000", "gamemoney_4600000" };
			skusCoins = new String[]{ "gold_55", "gold_5", gold_27, gold_288 };
		} else if ("world".equals(tag)) {
			skusChips = new String[]{ "gamemoney_880000", "gamemoney_80000", "gamemoney_420000", "gamemoney_4600000",
					"gamemoney_9600000", "gamemoney_20000000" };
			skusCoins = new String[]{ "gold_55", "gold_5", gold_27, gold_288, "gold_600", "gold_1250" };
		}else {
			skusChips = new String[]{ "gamemoney_880000", "gamemoney_80000", "gamemoney_420000", "gamemoney_4600000",
					"gamemoney_9600000", "gamemoney_19400000" };
			skusCoins = new String[]{ "gold_55", "gold_5", gold_27, gold_288, "gold_600", "gold_1212" };
		}
	}

	/**
	 * Only productId and price are exported; on a JSON error the partly filled object is still
	 * returned.
	 */
	private String jsonString(SkuDetails details){
		JSONObject json = new JSONObject();
		try {
			json.put("productId", details.getSku());
			json.put("price", details.getPrice());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}


	/**
	 * Appends unless a cached purchase already has the same token, so a purchase seen by both the
	 * listener and queryPurchases is cached once.
	 */
	private void AddPurchase(Purchase p) {
		if (mPurchases == null) {
			mPurchases = new ArrayList<Purchase>();
		}

		for (int i = 0; i < mPurchases.size(); i++) {
			if(mPurchases.get(i).getPurchaseToken().equals(p.getPurchaseToken()))
				return;
		}
		mPurchases.add(p);
	}

	/**
	 * Removes every entry with the token; i-- keeps the index on the element shifted into the
	 * removed slot. A missing cache is logged as N10.
	 */
	private void RemovePurchase(Purchase p) {
		if (mPurchases == null) {
			UnityPlugin.instance().logPurchaseData(p.getOrderId(),"N10","RemovePurchase-"+p.toString());
			return;
		}

		for (int i = 0; i < mPurchases.size(); i++) {
			if(mPurchases.get(i).getPurchaseToken().equals(p.getPurchaseToken())){
				mPurchases.remove(i);
				i--;
			}

		}
	}


	/**
	 * Linear search by token; null when the cache is missing or holds no match.
	 */
	private Purchase getPurchaseByToken(String purchaseToken){
		if (mPurchases == null) {
			return null;
		}
		for (int i = 0; i < mPurchases.size(); i++) {
			Purchase p = mPurchases.get(i);
			if(p.getPurchaseToken().equals(purchaseToken))
				return p;
		}
		return null;
	}

	/**
	 * Returns the part before the first '-' of a payload in the form built by purchase(), e.g.
	 * "42-br" gives "42"; an empty payload gives "".
	 */
	private String getPayloadUid(String payload) {
		logDebug(TAG, "getPayloadUid:　" + payload);
		if (TextUtils.isEmpty(payload)) {
			return "";
		} else {
			try {
				String tmp[] = payload.trim().split("-");
				if (tmp != null && tmp.length > 0) {
					return tmp[0];
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}
		return "";
	}

	/**
	 * Returns the second '-' separated field, e.g. "42-br" gives "br"; a payload with no '-' gives
	 * "".
	 */
	private String getPayloadCountry(String payload) {
		logDebug(TAG, "getPayloadCountry:　" + payload);
		if (TextUtils.isEmpty(payload)) {
			return "";
		} else {
			try {
				String tmp[] = payload.trim().split("-");
				if (tmp != null && tmp.length > 1) {
					return tmp[1];
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}
		return "";
	}
}
