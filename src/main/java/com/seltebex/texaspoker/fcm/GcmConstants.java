/*
 * Key names read from FCM data payloads, plus the intent extra name under which the raw message
 * reaches the opened activity.
 */
package com.seltebex.texaspoker.fcm;

public class GcmConstants {
	public static final String GCM_INTENT = "gcm";
	public static final String GCM_JSON_APS = "aps";
	public static final String GCM_JSON_TEXAS = "texas";
	public static final String GCM_JSON_ALERT = "alert";
	public static final String GCM_JSON_TITLE = "title";
	public static final String GCM_JSON_VIEWTYPE = "vtype";
	public static final String GCM_JSON_PIC_URL = "bgurl";
}
