/*
 * Manages push-notification setup on top of Google Cloud Messaging, plus launch counters that
 * decide when to show a review prompt and an info task. The host calls setPushSDKParam once, which
 * loads sender ID, vibration time, icon, feature flags and start activity into static fields and
 * writes them into the PREF_KEY preferences, and then calls registerOnServer to obtain a
 * registration ID. Registration runs off the UI thread: registerInBackground asks GCM for an ID,
 * and storeRegistrationId caches it with the app version code and posts it to SERVERREG_URL,
 * removing it again unless the server answers 200. The cocos2dx* entry points share the PREF_KEY
 * file for counters, popup flags, the stored notification ID and the push-start flag, and that
 * stored state decides what each call shows.
 */
package com.nordavex.pushsdkandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Every member is static, so the whole process shares one configuration, and the fields keep their
 * defaults until setPushSDKParam or the setters run.
 */
public class GCMCommonUtilities {
	
	/**
	 * Passed to gcm.register by registerInBackground, so it must be set before registerOnServer is
	 * called; while empty, the registration request is made without a sender ID.
	 */
	public static String SENDER_ID = "";
	public static int VIBRATION_TIME = 10;
	public static int NOTIFICATION_ICON;
 	/**
 	 * PUSH_FLG gates cocos2dxPushOnStart and cocos2dxLaunchNativeInitSceneFinish, REVIEW_FLG gates
 	 * cocos2dxShowReviewPopup, and INFO_FLG gates cocos2dxShowNewInfo; when a flag is false, the
 	 * matching call does nothing at all.
 	 */
 	public static boolean PUSH_FLG = true;
 	public static boolean REVIEW_FLG = true;
 	public static boolean INFO_FLG = true;
    /**
     * Request code handed to the Play Services error dialog, so the activity gets the outcome in
     * onActivityResult under 9000.
     */
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public static final int STOPAPPFLAG = 0;
    public static final int STARTAPPFLAG = 1;
    /**
     * Key for the version code saved next to the registration ID; getRegistrationId compares it
     * with the current code.
     */
    public static final String PROPERTY_APP_VERSION = "appVersion";
    
    //GCM
    public static int NOTIFICATIONID = 0;
    /**
     * Created lazily by registerOnServer or by the background task, whichever runs first.
     */
    public static GoogleCloudMessaging gcm = null;
    /**
     * Filled by registerOnServer from the cached preferences only; the background task passes a
     * new ID to storeRegistrationId instead.
     */
    public static String regid = "";
    /**
     * Registration endpoint, posted to by insertRegIDtoDB through the Apache client.
     */
    public static final String SERVERREG_URL = "http://push-sdk.example/and_manage/regdevice.php";
    /**
     * Device log endpoint used by insertDevStartLogtoDB.
     */
    public static final String DEVICELOG_URL = "http://push-sdk.example/and_manage/logdevice.php";
    /**
     * Info endpoint read by getInfo.
     */
    public static final String GETINFO_URL = "http://push-sdk.example/and_manage/getnewinfo.php";
    public static final String DEFAULT_URL = "http://push-sdk.example/and_manage/defaulturl.php";
    public static final String PREFERRENCES_FILE_NAME = "PrefrencesFile";
    
    
    /**
     * Preference key for a notification ID that cocos2dxPushOnStart cancels and then resets to 0.
     */
    public static final String NOTIFICATION = "NotificationID";
    /**
     * Holds the string PUSHSTARTFROMPUSHFLG or PUSHSTARTNOTFROMPUSHFLG; a missing value is read as
     * not-from-push.
     */
    public static final String PUSHSTARTFLG = "PUSHSTARTFLG";
    public static final String REGISTRATIONID = "REGISTRATIONID";
    /**
     * Keys below are written together by setPreferences from the current static values.
     */
    public static final String MAINCLASSNAME = "MainClsName";
    public static final String MAINSENDERID = "MainSenderID";
    public static final String MAINVIBRATIONTIME = "MainVibrationTime";
    public static final String MAINNOTIFICATION = "MainNotificstionIcon";
    public static final String MAINPUSHFLG = "MainPushFlg";
    public static final String MAINREVIEWFLG = "MainReviewFlg";
    public static final String MAININFOFLG = "MainInfoFlg";
    
    //TIPS
    public static final String PUSHURL = "PushURL";
    /**
     * Kept as strings because the flag is stored with putString and compared with equals.
     */
    public static final String PUSHSTARTFROMPUSHFLG = "1";
    public static final String PUSHSTARTNOTFROMPUSHFLG = "0";
    
    //REVIEW
    public static final String PREF_KEY = "Review";
    public static final String PREMSGNUM = "PreMsgNum";
    /**
     * Incremented once per cocos2dxShowReviewPopup call while reviews are enabled.
     */
    public static final String REVIEWCOUNT = "ReviewCount";
    /**
     * Stays 0 until the user picks the positive or neutral review button, or picks the negative
     * one on the 25th count; after that the popup never reappears.
     */
    public static final String POPUPFLG = "PopupFlg";
    /**
     * Set from the activity passed to setPushSDKParam.
     */
    public static String STRSTARTUSINGACTIVITY;
    /**
     * Set by setPushSDKParam or cocos2dxSetSTARTUSINGACTIVITY.
     */
    public static Class STARTUSINGACTIVITY;
    
    //INFO
    public static final String INFOCOUNT = "InfoCount";
    /**
     * Incremented on each cocos2dxShowNewInfo call; the info task starts once it exceeds 2.
     */
    public static final String TOTALCOUNT = "TotalCount";
    public static final String INFOPOPUPFLG = "InfoPopupFlg";
    public static final String INFONOTPOPUPFLG = "InfoNoPopupFlg";
    /**
     * Chunk size for streamToString reads.
     */
    public static final int BUFFER_SIZE = 1024;
    /**
     * Used to decode response bodies and to encode the registration form.
     */
    public static final String CHARSET = "UTF-8";
    
    public static String getDefaultURL(){
    	return DEFAULT_URL;
    }
    
    /**
     * Reads, increments and commits synchronously; an absent count reads as 0, so the first call
     * stores 1.
     */
    public static void ReviewCountUp(Context ctx){
		SharedPreferences pref = ctx.getSharedPreferences(PREF_KEY, ctx.MODE_PRIVATE);
		int intReviewCount = pref.getInt(REVIEWCOUNT, 0);
		intReviewCount++;
		SharedPreferences.Editor e = pref.edit();
		e.putInt(REVIEWCOUNT, intReviewCount);
		e.commit();
	}
    
    /**
     * Same pattern for TOTALCOUNT: the first call stores 1.
     */
    public static void InfoTotalCountUp(Context ctx){
		SharedPreferences pref = ctx.getSharedPreferences(PREF_KEY, ctx.MODE_PRIVATE);
		int intInfoCount = pref.getInt(TOTALCOUNT, 0);
		intInfoCount++;
		SharedPreferences.Editor e = pref.edit();
		e.putInt(TOTALCOUNT, intInfoCount);
		e.commit();
	}
    
    /**
     * Same pattern for INFOCOUNT.
     */
    public static void InfoCountUp(Context ctx){
		SharedPreferences pref = ctx.getSharedPreferences(PREF_KEY, ctx.MODE_PRIVATE);
		int intInfoCount = pref.getInt(INFOCOUNT, 0);
		intInfoCount++;
		SharedPreferences.Editor e = pref.edit();
		e.putInt(INFOCOUNT, intInfoCount);
		e.commit();
	}
    
    /**
     * Posts the package name and returns the response body. Every failure (bad URL, timeout,
     * non-200 status, read error) is only printed and yields an empty string, so callers must
     * treat an empty string as no info. It blocks for up to 20 s connecting plus 20 s reading, so
     * run it off the UI thread.
     */
    public static String getInfo(Context ctx){
    	HttpURLConnection connection = null;
		PrintStream out = null;
		String strTemp = "";

		try {
			URL url = new URL(GETINFO_URL);

			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
			// The body is one form field, URL-encoded as UTF-8 to match the declared charset.
			String postParameter = "pkgname=" + URLEncoder.encode(ctx.getPackageName(), "UTF-8");

			out = new PrintStream(connection
					.getOutputStream());
			out.print(postParameter);

			// getResponseCode completes the request; a non-200 status reads the error body and
			// throws into the outer catch, leaving strTemp empty.
			int responseCode = connection.getResponseCode();
			if (HttpURLConnection.HTTP_OK != responseCode) {
				String errorMessage = streamToString(connection.getErrorStream());
				throw new IOException("status = " + responseCode
						+ ", message = " + errorMessage);
			}

			// A failure while reading the body is handled separately, so it also leaves strTemp
			// empty.
			try{
				strTemp = streamToString(connection.getInputStream());
			}catch(Exception e){
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on success and failure alike, so the connection is always released.
			try {
				if(connection != null)
					connection.disconnect();
				if (out != null)
					out.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    	return strTemp;
    }
    
    /**
     * Collects bytes in 1024-byte chunks until read returns 0 or -1, then decodes once as UTF-8.
     * Decoding at the end keeps multi-byte characters whole even when they straddle a chunk
     * boundary. For example, a 2500-byte body is read as 1024 + 1024 + 452 bytes and then -1.
     */
    public static String streamToString(InputStream in) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int i = in.read(buffer);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		while (i > 0){
			bout.write(buffer, 0, i);          	    
			i = in.read(buffer);
		}
		return new String(bout.toByteArray(), CHARSET);
	}
    
    /**
     * Sends one device log record and ignores the response body; a non-200 status or any exception
     * is only printed, so the caller cannot tell whether the log was stored.
     */
    public static void insertDevStartLogtoDB(String regid, Context ctx, int iFlg){
		HttpURLConnection connection = null;
		PrintStream out = null;

		try {
			URL url = new URL(DEVICELOG_URL);

			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
			// Every value is URL-encoded; a null regid makes URLEncoder.encode throw, which the
			// catch swallows, so nothing is sent.
			String postParameter = "startflg=" + iFlg
					+ "&duid=" + URLEncoder.encode(getUniqueDeviceID(ctx), "UTF-8")
					+ "&regid=" + URLEncoder.encode(regid, "UTF-8")
					+ "&pkgname=" + URLEncoder.encode(ctx.getPackageName(), "UTF-8")
					+ "&osver=" + URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8")
					+ "&devmdl=" + URLEncoder.encode(Build.MODEL, "UTF-8");

			out = new PrintStream(connection
					.getOutputStream());
			out.print(postParameter);

			int responseCode = connection.getResponseCode();
			if (HttpURLConnection.HTTP_OK != responseCode) {
				String errorMessage = streamToString(connection.getErrorStream());
				throw new IOException("status = " + responseCode
						+ ", message = " + errorMessage);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(connection != null)
					connection.disconnect();
				if (out != null)
					out.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * ANDROID_ID is sent as duid by both the log post and the registration post.
	 */
	public static String getUniqueDeviceID(Context ctx) {
		return Settings.Secure.getString(ctx.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}
   
   /**
    * Returns versionName, or an empty string if the package lookup fails.
    */
   public static String getVersionName(Context context) {
       PackageManager pm = context.getPackageManager();
       String versionName = "";

       try {
           PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
           versionName = packageInfo.versionName;
       } catch (PackageManager.NameNotFoundException e) {
           e.printStackTrace();
       }

       return versionName;
   }
   
   /**
    * The setters and getters below only change the static fields; the stored copy in preferences
    * changes only when setPreferences runs again.
    */
   public static void setSTARTUSINGACTIVITY(Class clsSTART){
	   STARTUSINGACTIVITY = clsSTART;
   }
   
   public static Class getSTARTUSINGACTIVITY(){
	   return STARTUSINGACTIVITY;
   }
   
   public static void setSTRSTARTUSINGACTIVITY(String strSTART){
	   STRSTARTUSINGACTIVITY = strSTART;
   }
   
   public static String getSTRSTARTUSINGACTIVITY(){
	   return STRSTARTUSINGACTIVITY;
   }
   
   public static void setSENDER_ID(String strSENDER_ID){
	   SENDER_ID = strSENDER_ID;
   }
   
   public static String getSENDER_ID(){
	   return SENDER_ID;
   }
   
   public static void setVIBRATION_TIME(int intVIBRATION_TIME){
	   VIBRATION_TIME = intVIBRATION_TIME;
   }
   
   public static int getVIBRATION_TIME(){
	   return VIBRATION_TIME;
   }
   
   public static void setNOTIFICATION_ICON(int intNOTIFICATION_ICON){
	   NOTIFICATION_ICON = intNOTIFICATION_ICON;
   }
   
   public static int getNOTIFICATION_ICON(){
	   return NOTIFICATION_ICON;
   }
   
   public static void setPushFlg(boolean pushflg){
	   PUSH_FLG = pushflg;
   }
   
   public static boolean getPushFlg(){
	   return PUSH_FLG;
   }
   
   public static void setReviewFlg(boolean reviewflg){
	   REVIEW_FLG = reviewflg;
   }
   
   public static boolean getReviewFlg(){
	   return REVIEW_FLG;
   }
   
   public static void setInfoFlg(boolean infoflg){
	   INFO_FLG = infoflg;
   }
   
   public static boolean getInfoFlg(){
	   return INFO_FLG;
   }
   
   /**
    * Persists the current static configuration and the activity's class name in a single commit,
    * so the values survive a process restart; it must run after the statics are set.
    */
   public static void setPreferences(Activity actMAIN){
	   SharedPreferences pref = actMAIN.getSharedPreferences(PREF_KEY, actMAIN.MODE_PRIVATE);
	   SharedPreferences.Editor e = pref.edit();
	   e.putString(MAINCLASSNAME, actMAIN.getClass().getName());
	   e.putString(MAINSENDERID, SENDER_ID);
	   e.putInt(MAINVIBRATIONTIME, VIBRATION_TIME);
	   e.putInt(MAINNOTIFICATION, NOTIFICATION_ICON);
	   e.putBoolean(MAINPUSHFLG, PUSH_FLG);
	   e.putBoolean(MAINREVIEWFLG, REVIEW_FLG);
	   e.putBoolean(MAININFOFLG, INFO_FLG);
	   e.commit();
   }
   
   /**
    * Casts the context to Activity, so a non-Activity context throws ClassCastException; posting
    * to the UI thread lets callers invoke it from any thread.
    */
   public static void cocos2dxShowWebView(final Context context){
	   ((Activity) context).runOnUiThread(new Runnable() {
	   		@Override
	   		public void run() {
			    Intent intent = new Intent(context, GCMWebIntroActivity.class);
			    // NO_USER_ACTION keeps the calling activity from treating this launch as the user
			    // leaving it (onUserLeaveHint is not called).
			    intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				context.startActivity(intent);
	   		}
	   });
   } 

   /**
    * The counter is raised before the check, so the first call sees 1, and the dialog appears only
    * on the 5th, 15th and 25th calls while POPUPFLG is 0. For example, calls 1 to 4 show nothing,
    * call 5 shows the dialog, and if the user picks the negative button, call 15 shows it again.
    */
   public static void cocos2dxShowReviewPopup(final Context context, final Activity act){
	   	if(REVIEW_FLG){
			//アプリレビューポップアップ表示処理
			ReviewCountUp(context);
			// Read back after the commit in ReviewCountUp, so this is the updated count.
			SharedPreferences pref = act.getSharedPreferences(PREF_KEY, act.MODE_PRIVATE);
			int intReviewCount = pref.getInt(REVIEWCOUNT, 0);
			//すでにポップアップを表示しているかチェック
			int intPopupFlg = pref.getInt(POPUPFLG, 0);
			if(intPopupFlg == 0){
				//5・15・25回目かチェック
				if((intReviewCount == 5) || (intReviewCount == 15) || (intReviewCount == 25) ){
					try{
						// The catch covers only posting the Runnable; errors while building or
						// showing the dialog happen later on the UI thread.
						act.runOnUiThread(new Runnable() {
					   		@Override
					   		public void run() {
								AlertDialog.Builder PopupDialog = new AlertDialog.Builder(act);
								PopupDialog.setTitle("レビューのお願い");
								PopupDialog.setMessage("いつもご利用頂きましてありがとうございます！" +
										"Google Playでこのアプリのレビューを頂けますと、アプリ開発の励みになります！" +
										"\n何卒よろしくお願いいたします！");
								
								// Positive choice: set the done flag, then open the app's Play
								// Store page.
								PopupDialog.setPositiveButton("協力してあげる",
								        new DialogInterface.OnClickListener() {
								            public void onClick(DialogInterface dialog, int whichButton) {
								            	//ポップアップ表示済みフラグを立てる
												SharedPreferences pref = act.getSharedPreferences(PREF_KEY, act.MODE_PRIVATE);
												int intTmp = pref.getInt(POPUPFLG, 0);
												if(intTmp == 0){
													SharedPreferences.Editor e = pref.edit();
													e.putInt(POPUPFLG, 1);
													e.commit();
												}
								        		String strMarketURL = "https://play.google.com/store/apps/details?id=" + act.getPackageName();
								        		Uri uri = Uri.parse(strMarketURL);
												Intent intent = new Intent(Intent.ACTION_VIEW, uri);
												intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
												act.startActivity(intent);
								            }
								        });

								// Neutral choice only sets the done flag, so the dialog never
								// appears again.
								PopupDialog.setNeutralButton("以降表示しない",
								        new DialogInterface.OnClickListener() {
								            public void onClick(DialogInterface dialog, int whichButton) {
								            	//ポップアップ表示済みフラグを立てる
												SharedPreferences pref = act.getSharedPreferences(PREF_KEY, act.MODE_PRIVATE);
												int intTmp = pref.getInt(POPUPFLG, 0);
												if(intTmp == 0){
													SharedPreferences.Editor e = pref.edit();
													e.putInt(POPUPFLG, 1);
													e.commit();
												}
								            }
								        });
				
								// The negative choice sets the flag only at count 25, which is the
								// last trigger, so the dialog shows at most three times in total.
								PopupDialog.setNegativeButton("後で",
								        new DialogInterface.OnClickListener() {
								            public void onClick(DialogInterface dialog, int whichButton) {
								                //「後で」ボタン選択時の処理
								            	SharedPreferences pref = act.getSharedPreferences(PREF_KEY, act.MODE_PRIVATE);
												int intTmp = pref.getInt(REVIEWCOUNT, 0);
												//25回目かチェック
												if(intTmp == 25){
													//ポップアップ表示済みフラグを立てる
													int intPopflg = pref.getInt(POPUPFLG, 0);
													if(intPopflg == 0){
														SharedPreferences.Editor e = pref.edit();
														e.putInt(POPUPFLG, 1);
														e.commit();
													}
												}
								            }
								        });
				
								// Dismissing with back or an outside tap runs no listener, so it
								// behaves like the negative choice, except that at 25 the flag
								// stays 0; no later count matches a trigger anyway.
								PopupDialog.setCancelable(true);
								PopupDialog.create();
								PopupDialog.show();
							}
						});
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		}
   }
   
   /**
    * TOTALCOUNT is raised first, so the task starts from the third call onward (count 3 > 2); each
    * AsyncTaskThread instance is executed only once, here.
    */
   public static void cocos2dxShowNewInfo(final Context context, final Activity act){
	   	if(INFO_FLG){
		   	InfoTotalCountUp(context);
			SharedPreferences pref = act.getSharedPreferences(PREF_KEY, act.MODE_PRIVATE);
			int intTotalCount = pref.getInt(TOTALCOUNT, 0);
			if(intTotalCount > 2){
				try{
					AsyncTaskThread thread= new AsyncTaskThread(act);
					thread.execute(context);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			
		}
   }
   
   /**
    * Cancels the stored notification and clears the in-memory and stored IDs, but leaves
    * PUSHSTARTFLG set; cocos2dxLaunchNativeInitSceneFinish clears it, so this call must come
    * before that one or the notification is not cancelled.
    */
   public static void cocos2dxPushOnStart(final Context context, final Activity act){
	   if(PUSH_FLG){
			SharedPreferences pref = context.getSharedPreferences(PREF_KEY, context.MODE_PRIVATE);
			String strPUSHStartFlg = pref.getString(PUSHSTARTFLG, PUSHSTARTNOTFROMPUSHFLG);
			if(strPUSHStartFlg.equals(PUSHSTARTFROMPUSHFLG)){
				//通知に入っているものをクリア
				NotificationManager notificationManager = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
			    // With no stored ID this cancels notification 0.
			    notificationManager.cancel(pref.getInt(NOTIFICATION, 0));
			    NOTIFICATIONID = 0;
				
			    //通知IDをリセット
                SharedPreferences.Editor e = pref.edit();
                e.putInt(NOTIFICATION, 0);
                e.commit();
			}
	   }
   }
   
   public static void cocos2dxSetSTARTUSINGACTIVITY(Activity act){
	   // Records the current activity's class.
	   STARTUSINGACTIVITY = act.getClass();
   }
   
   /**
    * Opens GCMWebIntroActivity only when the app was started from a push, then resets the flag to
    * not-from-push, so one push start opens the page once.
    */
   public static void cocos2dxLaunchNativeInitSceneFinish(Activity act){
	   	if(PUSH_FLG){
			SharedPreferences pref = act.getSharedPreferences(PREF_KEY, act.MODE_PRIVATE);
			String strPUSHStartFlg = pref.getString(PUSHSTARTFLG, PUSHSTARTNOTFROMPUSHFLG);
			if(strPUSHStartFlg.equals(PUSHSTARTFROMPUSHFLG)){
		        Intent intent = new Intent(act, GCMWebIntroActivity.class);
		        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				act.startActivity(intent);

		        //プッシュ起動フラグをリセット
                SharedPreferences.Editor e = pref.edit();
                e.putString(PUSHSTARTFLG, PUSHSTARTNOTFROMPUSHFLG);
                e.commit();
			}
	   	}
   }
   
   /**
    * The statics are set before setPreferences reads them; the Boolean parameters are unboxed, so
    * passing null throws NullPointerException.
    */
   public static void setPushSDKParam(Class param_STARTUSINGACTIVITY, String param_SENDER_ID, int param_VIBRATION_TIME, 
		   int param_NOTIFICATION_ICON, Boolean param_PUSH_FLG, Boolean param_REVIEW_FLG, Boolean param_INFO_FLG, Activity act){
	   
	   setSTARTUSINGACTIVITY(param_STARTUSINGACTIVITY);
	   setSTRSTARTUSINGACTIVITY(act.getClass().getName());
	   setSENDER_ID(param_SENDER_ID);
	   setVIBRATION_TIME(param_VIBRATION_TIME);
	   setNOTIFICATION_ICON(param_NOTIFICATION_ICON);
	   setPushFlg(param_PUSH_FLG);
	   setReviewFlg(param_REVIEW_FLG);
	   setInfoFlg(param_INFO_FLG);
	   
	   setPreferences(act);
	   
   }

	//Google Play Servicesが使えない場合の処理
	public static boolean checkPlayServices(Activity act, Context context) {
		// Returns true only when Play Services reports SUCCESS. For a recoverable error it shows
		// the resolution dialog, whose result arrives under PLAY_SERVICES_RESOLUTION_REQUEST;
		// otherwise it finishes the activity. Both failure paths return false.
		Log.v("imobilePushSDKAndroid", "checkPlayServices");
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, act, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
            	Log.i("imobilePushSDKAndroid", "Playサービスがサポートされていない端末です");
                act.finish();
            }
            return false;
        }
        Log.v("imobilePushSDKAndroid", "checkPlayServices is true");
        return true;
    }
	
	
	/**
	 * Returns an empty string when no ID is stored or when the stored version code differs from
	 * the current one. Integer.MIN_VALUE as the default keeps a missing version from matching any
	 * real versionCode. For example, an ID stored under code 3 is ignored after an update to 4,
	 * and a new registration follows.
	 */
	public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(REGISTRATIONID, "");
        if (registrationId.length() == 0) {
            Log.i("imobilePushSDKAndroid", "Registration not found.");
            return "";
        }
        // アプリがバージョンアップされていたら登録IDをクリア
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
        	Log.i("imobilePushSDKAndroid", "App version changed.");
            return "";
        }
        return registrationId;
    }

	/**
	 * The file is named after the context's runtime class, so writers and readers must pass the
	 * same kind of Context; registerOnServer passes the application context to both paths.
	 */
	public static SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences(context.getClass().getSimpleName(), Context.MODE_PRIVATE);
    }

	//AppVersion取得
	public static int getAppVersion(Context context) {
        // versionCode is what getRegistrationId compares. A missing package is rethrown unchecked,
        // which would crash whichever caller asked.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

	//Registration ID取得
	public static void registerOnServer(Activity act) {
		// Reuses the cached ID when one is valid; otherwise it starts background registration. It
		// does nothing beyond logging when Play Services is unavailable.
		Log.v("imobilePushSDKAndroid", "registerOnServer");
        if (checkPlayServices(act,act.getApplicationContext())) {
   	        gcm = GoogleCloudMessaging.getInstance(act.getApplicationContext());
   	        regid = getRegistrationId(act.getApplicationContext());
   	        if (regid.length() == 0) {
   		        registerInBackground(act.getApplicationContext());
   	        }else{
   		        Log.v("imobilePushSDKAndroid", "Registration ID : " + regid);
   	        }
        }else{
        	Log.i("imobilePushSDKAndroid", "Google Play Services APKが見つかりません");
        }
    }

	//登録ID非同期取得
	public static void registerInBackground(final Context context) {
        // doInBackground calls the blocking gcm.register off the UI thread; the returned message
        // is not used by onPostExecute.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    // This local shadows the static regid, so only preferences receive the new ID.
                    String regid = gcm.register(SENDER_ID);

                    // Persist the regID - no need to register again.
                    if (regid.length() != 0) {
                    	storeRegistrationId(context,regid);
                    }
                    
                    Log.v("imobilePushSDKAndroid", "get Registration ID : " + regid);
                    msg = "Device registered, registration ID=" + regid;
                    
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                    Log.v("imobilePushSDKAndroid", "Error:" + ex.getMessage());
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            }
        }.execute(null, null, null);
    }
	
	/**
	 * Caches the ID with the current version code first, then reports it to the server on a plain
	 * thread so the caller is not blocked.
	 */
	public static void storeRegistrationId(final Context context, final String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(REGISTRATIONID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
        Thread thread =new Thread(new Runnable(){
    		@Override
    		public void run() {
    			try {
    				String resStr = insertRegIDtoDB(regId, context);    			
    				// insertRegIDtoDB returns either Status:<code> or Error:<message>; every
    				// result other than Status:200, whether another status or an error, ends in
    				// the catch below.
    				if(resStr.equals("Status:200")){
    					Log.v("insertRegIDtoDB", resStr);
    				}else
    				{
    					String strCode = resStr.substring("Status:".length());
    					if(!strCode.equals("200")){
    						throw new RuntimeException(resStr);
    					}else{
        					Log.v("insertRegIDtoDB", resStr);
    					}
    				}
    			} catch (Exception e) {
    				// Not registered on the server: drop the ID so the next start registers again.
    				prefs.edit().remove(REGISTRATIONID).commit();
    				e.printStackTrace();
    			}
    		}
    	});
    	thread.start();

    }
	
	/**
	 * Posts the device and registration fields with 20 s connect and socket timeouts, and returns
	 * the status code as Status:<code> without reading the body. Exceptions become Error:<message>
	 * instead of being thrown. The finally block aborts the request and shuts down the client's
	 * connection manager on every path, so each call uses a fresh client.
	 */
	public static String insertRegIDtoDB(String regid, Context ctx){
		HttpParams httpparams = new BasicHttpParams();
		HttpConnectionParams.setSoTimeout(httpparams, 20000);
		HttpConnectionParams.setConnectionTimeout(httpparams, 20000);
		DefaultHttpClient client = new DefaultHttpClient(httpparams);
		HttpPost method = new HttpPost(SERVERREG_URL);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("duid", getUniqueDeviceID(ctx)));
		params.add(new BasicNameValuePair("regid", regid));
		params.add(new BasicNameValuePair("pkgname", ctx.getPackageName()));
		params.add(new BasicNameValuePair("osver", Build.VERSION.RELEASE));
		params.add(new BasicNameValuePair("devmdl", Build.MODEL));
		try {
			method.setEntity(new UrlEncodedFormEntity(params, CHARSET));
			HttpResponse response = client.execute(method);
			final int status = response.getStatusLine().getStatusCode();

			return "Status:" + status;
		} catch (Exception e) {
			return "Error:" + e.getMessage();
		} finally {
			if (method != null)
				method.abort();
			client.getConnectionManager().shutdown();
		}
	}
}
