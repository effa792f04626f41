/*
 * Fetches an info record off the main thread with GCMCommonUtilities.getInfo. Back on the UI
 * thread, it uses counters and flags in the "Review" preferences to decide whether to show the
 * record as a three-button dialog. PreMsgNum, InfoCount, InfoPopupFlg and InfoNoPopupFlg are
 * shared between onPostExecute and the button listeners. A newer message number resets the count
 * and InfoPopupFlg, the positive and negative buttons can set InfoPopupFlg, and the neutral button
 * sets InfoNoPopupFlg, which nothing here clears.
 */
package com.nordavex.pushsdkandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;

public class AsyncTaskThread extends AsyncTask<Context, Void, String>{

	/**
	 * Serves both as the Context for preferences and as the window owner of the dialog, so it must
	 * be an Activity.
	 */
	private Activity m_Activity;

	public AsyncTaskThread(Activity activity){
		m_Activity = activity;
	}
	protected String doInBackground(Context... params) {
		return GCMCommonUtilities.getInfo(params[0]);
	}

	protected void onPostExecute(String resString) {
		// An empty result does nothing, not even the count-up; the result "0" runs the count-up
		// but shows no dialog.
		if(!resString.equals("")){
			GCMCommonUtilities.InfoCountUp(m_Activity);
	        SharedPreferences pref = m_Activity.getSharedPreferences("Review", Activity.MODE_PRIVATE);
	        int intInfoCount = pref.getInt("InfoCount",0);

			if(!resString.equals("0")){

				// The record is comma-separated: [0] message number, [2] title, [3] text, [5] URL.
				// A negative limit keeps an empty URL at the end as [5].
				String[] strRecord = resString.split(",",-1);

				int intMsgNum =Integer.parseInt(strRecord[0]);
				// A record newer than the last one seen starts over. With PreMsgNum 3 and a record
				// numbered 4, the accepted flag is cleared and InfoCount becomes 1. The local copy
				// is set too, because it was read before this write.
				if(pref.getInt("PreMsgNum",0) < intMsgNum){
					SharedPreferences.Editor e_pref = pref.edit();
					e_pref.putInt("PreMsgNum",intMsgNum);
					e_pref.putInt("InfoPopupFlg",0);
					e_pref.putInt("InfoCount",1);
					e_pref.commit();
					intInfoCount = 1;
				}

				// InfoNoPopupFlg is not reset for a new message number, so one opt-out suppresses
				// every later record.
				if(pref.getInt("InfoPopupFlg",0) == 0 && pref.getInt("InfoNoPopupFlg",0)==0){

					// The dialog appears only on the first, second and fifth counted run for a
					// message; counts 3, 4 and 6 onward skip it.
					if(intInfoCount == 1 || intInfoCount == 2 ||intInfoCount == 5){

						String strTitle = strRecord[2];
						String strMassege = strRecord[3];
						// Declared final because the positive-button listener captures it.
						final String strURL = strRecord[5];

						AlertDialog.Builder InfoDialog = new AlertDialog.Builder(m_Activity);
						InfoDialog.setTitle(strTitle);
						InfoDialog.setMessage(strMassege);

						DialogInterface.OnClickListener InfoListener = new DialogInterface.OnClickListener(){
					        public void onClick(DialogInterface dialog, int whichButton){

					    		SharedPreferences pref = m_Activity.getSharedPreferences("Review", Activity.MODE_PRIVATE);
					    		if(pref.getInt("InfoPopupFlg",0) == 0){
					    			SharedPreferences.Editor e_pref = pref.edit();
					    			e_pref.putInt("InfoPopupFlg",1);
					    			e_pref.commit();
					    		}
					    		// A record without a URL has no page to open.
					    		if(strURL.length() == 0){
					    			return;
					    		}

					    		Uri uri = Uri.parse(strURL);
					    		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					    		intent.addCategory(Intent.CATEGORY_BROWSABLE);
					    		// Clearing component and selector leaves the action, data and
					    		// BROWSABLE category to choose the handling activity.
					    		intent.setComponent(null);
					    		intent.setSelector(null);
					    		intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
					    		m_Activity.startActivity(intent);

					    		return;
					        }
					    };
						InfoDialog.setPositiveButton("はい", InfoListener);
					    DialogInterface.OnClickListener InfoListener2 = new DialogInterface.OnClickListener(){
					        public void onClick(DialogInterface dialog, int whichButton){

					    		SharedPreferences pref = m_Activity.getSharedPreferences("Review", Activity.MODE_PRIVATE);
					    		if(pref.getInt("InfoNoPopupFlg",0)==0){
					    			SharedPreferences.Editor e_pref = pref.edit();
					    			e_pref.putInt("InfoNoPopupFlg",1);
					    			e_pref.commit();
					    		}

					    		return;
					        }
					    };
					    InfoDialog.setNeutralButton("以降表示しない", InfoListener2);

					    DialogInterface.OnClickListener InfoListener3 = new DialogInterface.OnClickListener(){
					        public void onClick(DialogInterface dialog, int whichButton){

					    		SharedPreferences pref = m_Activity.getSharedPreferences("Review", Activity.MODE_PRIVATE);
					    		// Declining ends the prompts only on the last scheduled showing,
					    		// count 5; at counts 1 and 2 the dialog returns at the next
					    		// scheduled count.
					    		if(pref.getInt("InfoCount",0) == 5){
						    		if(pref.getInt("InfoPopupFlg",0) == 0){
						    			SharedPreferences.Editor e_pref = pref.edit();
						    			e_pref.putInt("InfoPopupFlg",1);
						    			e_pref.commit();
						    		}
					    		}
					    		return;
					        }
					    };
					    InfoDialog.setNegativeButton("いいえ", InfoListener3);

					    InfoDialog.setCancelable(true);
					    InfoDialog.create();

					    if (!m_Activity.isFinishing()) {
					       	InfoDialog.show();
					    }



					}
				}
			}
		}
   }
}
