/*
 * Shows the last push as a yes/no popup over an otherwise empty activity. It reads the title and
 * text from GCMIntentService's statics, so these must already be set when the activity starts, and
 * はい opens GCMWebIntroActivity.
 */
package com.nordavex.pushsdkandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shows the last push as a popup. GCMIntentService sets its title and text before this starts.
 */
public class DialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AlertDialog.Builder PushDialog = new AlertDialog.Builder(this);
		PushDialog.setTitle(GCMIntentService.getPushTitle());
		PushDialog.setMessage(GCMIntentService.getPushText());
		PushDialog.setPositiveButton("はい", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Intent intent = new Intent(DialogActivity.this, GCMWebIntroActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				startActivity(intent);
			}
		});
		PushDialog.setNegativeButton("いいえ", null);
		PushDialog.setCancelable(true);

		AlertDialog dialog = PushDialog.create();
		// Either button or back dismisses the dialog, and every dismissal finishes the activity,
		// so it never stays open without its popup; after はい this happens once the page has been
		// started.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		dialog.show();
	}
}
