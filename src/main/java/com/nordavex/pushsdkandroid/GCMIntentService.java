/*
 * Handles Google Cloud Messaging deliveries. onHandleIntent reads the message type and routes send
 * errors, deleted-message notices and ordinary messages to onError, onUnregistered and onMessage.
 * For an ordinary message, onMessage copies stored settings from the "Review" preferences into
 * GCMCommonUtilities static fields. Only when the push flag is on does it then post a
 * custom-layout notification and open DialogActivity. The latest message's title, text and remark
 * are kept in static fields behind static getters, and the remark, notification id and start flag
 * are also saved to preferences.
 */
package com.nordavex.pushsdkandroid;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCMIntentService extends IntentService {
	private static final String	TAG = "GCMIntentService";
	/**
	 * These statics are shared across the process, and each message overwrites the previous
	 * values; remarkString starts as "" while the other two start as null.
	 */
	private static String remarkString = "";
	private static String pushTitle;
	private static String pushText;

	public GCMIntentService(){
		super("GCMIntentService");
	}

	protected void onError(Context context,String errorId){
	}

	protected void onMessage(Context context,Intent pushIntent){

        // Settings are reloaded on every message, so the statics hold the stored values even when
        // the service runs in a fresh process. Missing keys fall back to an empty sender ID, a
        // vibration time of 10, icon 0 and all flags false.
        SharedPreferences pref = getSharedPreferences("Review", Activity.MODE_PRIVATE);
        String strSenderID = pref.getString("MainSenderID","");
        int intVibrationTime = pref.getInt("MainVibrationTime",10);
        int intNotificationIcon = pref.getInt("MainNotificstionIcon",0);

        boolean pushflg = pref.getBoolean("MainPushFlg", false);
        boolean reviewflg = pref.getBoolean("MainReviewFlg", false);
        boolean infoflg = pref.getBoolean("MainInfoFlg", false);

		GCMCommonUtilities.SENDER_ID = strSenderID;
		GCMCommonUtilities.VIBRATION_TIME = intVibrationTime;
		GCMCommonUtilities.NOTIFICATION_ICON = intNotificationIcon;

		GCMCommonUtilities.PUSH_FLG = pushflg;
		GCMCommonUtilities.REVIEW_FLG = reviewflg;
		GCMCommonUtilities.INFO_FLG = infoflg;

		// With no stored MainPushFlg the flag is false, so nothing is shown.
		if(GCMCommonUtilities.PUSH_FLG){
			generateNotification(context,pushIntent);
			showPopupDialog(context, pushIntent);
		}
	}

	protected void onRegistered(Context context,String registrationId){
		Log.v("GCMIntentService Registered","GCMIntentService.onRegistered registrationId=" + registrationId);
	}

	protected void onUnregistered(Context context,String registrationId){
		Log.v("GCMIntentService UnRegistered","GCMIntentService.onUnregistered registrationId=" + registrationId);
	}

	private void generateNotification(Context context,Intent pushIntent){
		Intent intent;

		NotificationManager notificationManager;

		Notification notification;
		PendingIntent contentIntent;

		String message = pushIntent.getStringExtra("message");
		String pushTitle = pushIntent.getStringExtra("pushtitle");
		setRemarkString(pushIntent.getStringExtra("remark"));
	    // The color extras must be hex digits without "#". A missing extra gives black text on
	    // white.
	    String strBackColor = "#" + (pushIntent.hasExtra("backcolor") ? pushIntent.getStringExtra("backcolor") : "FFFFFF");
	    String strTextColor = "#" + (pushIntent.hasExtra("textcolor") ? pushIntent.getStringExtra("textcolor") : "000000");

        SharedPreferences pref = getSharedPreferences("Review", Activity.MODE_PRIVATE);
		// If the stored name is empty or cannot be loaded, Class.forName throws, and
		// STARTUSINGACTIVITY keeps whatever value it already held.
		String strMainActivity = pref.getString("MainClsName","");
		try {
			Class<?> cls = Class.forName(strMainActivity);
			GCMCommonUtilities.STARTUSINGACTIVITY = cls;
		} catch (ClassNotFoundException ex) {
			ex.printStackTrace();
		}
		
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		notification = new Notification(GCMCommonUtilities.NOTIFICATION_ICON,message,System.currentTimeMillis());

		intent = new Intent(context,GCMCommonUtilities.STARTUSINGACTIVITY);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Custom notification layout and views are resolved by name from the host app's resources
		int xml_resource_id = getResources().getIdentifier("custom_notification", "layout", getPackageName());
		int xml_pushIcon_id = getResources().getIdentifier("pushIcon", "id", getPackageName());
		int xml_pushTitle_id = getResources().getIdentifier("pushTitle", "id", getPackageName());
		int xml_pushText_id = getResources().getIdentifier("pushText", "id", getPackageName());
		int xml_LinearAllBox_id = getResources().getIdentifier("LinearAllBox", "id", getPackageName());
		int xml_LinearBox_id = getResources().getIdentifier("LinearBox", "id", getPackageName());
		int xml_LinearTextBox_id = getResources().getIdentifier("LinearTextBox", "id", getPackageName());

		// getIdentifier returns 0 for a name the app does not define, so the layout and all six
		// ids must exist in the host app's resources.
		RemoteViews remoteViews = new RemoteViews(getPackageName(), xml_resource_id);
		remoteViews.setImageViewResource(xml_pushIcon_id, GCMCommonUtilities.NOTIFICATION_ICON);
		remoteViews.setTextViewText(xml_pushTitle_id, pushTitle);
		// Color.parseColor throws IllegalArgumentException on a malformed string. A backcolor
		// extra of "red" becomes "#red" and fails here, before any notification is posted.
		remoteViews.setTextColor(xml_pushTitle_id, Color.parseColor(strTextColor));
		remoteViews.setTextViewText(xml_pushText_id, message);
		remoteViews.setTextColor(xml_pushText_id, Color.parseColor(strTextColor));
		remoteViews.setInt(xml_LinearAllBox_id, "setBackgroundColor", Color.parseColor(strBackColor));
		remoteViews.setInt(xml_LinearBox_id, "setBackgroundColor", Color.parseColor(strBackColor));
		remoteViews.setInt(xml_LinearTextBox_id, "setBackgroundColor", Color.parseColor(strBackColor));
		notification.contentView = remoteViews;

		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;

		Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		// This vibration runs at once, in addition to the default vibration the notification
		// itself requests.
		vibrator.vibrate(GCMCommonUtilities.VIBRATION_TIME);


		// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
		// PendingIntent, updated to the latest intent.
		contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		notification.contentIntent = contentIntent;
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		// The cast keeps the low 32 bits of the time, so each message normally gets a new id and
		// posts a separate notification instead of replacing the last one.
		GCMCommonUtilities.NOTIFICATIONID = (int)System.currentTimeMillis();

		notificationManager.notify(GCMCommonUtilities.NOTIFICATIONID, notification);

		// Stores the start flag, the remark under the key PushURL and the id of the posted
		// notification.
		SharedPreferences.Editor e = pref.edit();
		e.putString("PUSHSTARTFLG",GCMCommonUtilities.PUSHSTARTFROMPUSHFLG);
		e.putString("PushURL",getRemarkString());
		e.putInt("NotificationID",GCMCommonUtilities.NOTIFICATIONID);
		e.commit();
	}


	public static void setRemarkString(String remarkString) {
		GCMIntentService.remarkString = remarkString;
	}

	public static String getRemarkString() {
		return remarkString;
	}

	public static void setPushTitle(String pushTitle) {
		GCMIntentService.pushTitle = pushTitle;
	}

	public static String getPushTitle() {
		return pushTitle;
	}

	public static void setPushText(String pushText) {
		GCMIntentService.pushText = pushText;
	}

	public static String getPushText() {
		return pushText;
	}

	/**
	 * Returns "" when the package lookup fails, otherwise the package's versionName.
	 */
	public static String getVersionName(Context context){
		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo;
		String versionName = "";
		try {
			packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}



	private void showPopupDialog(Context context, Intent pushIntent) {
		// The statics are filled before DialogActivity starts, so anything reading the getters
		// when it opens sees this message.
		setPushText(pushIntent.getStringExtra("message"));
		setPushTitle(pushIntent.getStringExtra("pushtitle"));
		setRemarkString(pushIntent.getStringExtra("remark"));

		Intent i = new Intent(context, DialogActivity.class);
		// FLAG_ACTIVITY_NEW_TASK is required because the context passed in is the application
		// context, not an activity.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(i);
	}



	@Override
	protected void onHandleIntent(Intent intent) {
		Log.v(TAG,"onHandleIntent");
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging	gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		// Intents with empty extras are skipped but still reach completeWakefulIntent below.
		if( !extras.isEmpty() ){
			if(GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)){
				Log.d(TAG,"messageType: " + messageType + ",body:" + extras.toString());
				onError(getApplicationContext(),extras.toString());
			}else if( GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)){
				Log.d(TAG,"messageType: " + messageType + ",body:" + extras.toString());
				// A deleted-messages notice is routed to onUnregistered, which only logs it.
				onUnregistered(getApplicationContext(),extras.toString());
			}else if( GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)){
				Log.d(TAG,"messageType: " + messageType + ",body:" + extras.toString());
				onMessage(getApplicationContext(),intent);
			}
		}
		// Runs on every path, so the wakeful handling begun for this intent always ends.
		GCMPushReceiver.completeWakefulIntent(intent);
	}
}
