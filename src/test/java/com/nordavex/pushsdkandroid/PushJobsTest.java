/*
 * Robolectric tests that drive the push SDK end to end inside one JVM. setUp configures the SDK
 * through setPushSDKParam against a plain host activity. receive sends a GCM-style broadcast and
 * then runs the started service by hand, and the assertions read back the shadowed notification,
 * vibrator, preferences and started activities. GCMCommonUtilities keeps its settings in statics
 * as well as preferences, so every test relies on setUp's configure(true). The shadow application
 * queues started activities, so nextActivity both reads and consumes the next one.
 */
package com.nordavex.pushsdkandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1 and 4 to 8: the SDK as a host activity and Android start it. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
	/**
	 * The URL a push carries as remark; tests only compare it with what is saved and what the
	 * WebView was asked to load.
	 */
	private static final String URL = "http://push-sdk.example/news/1";
	private Application app;
	private Activity host;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// A bare Activity serves as the host app: its class is given as the main class and the
		// instance is passed to the SDK's calls.
		host = Robolectric.buildActivity(Activity.class).setup().get();
		configure(true);
	}

	/**
	 * The arguments, in order, are the main activity class, the sender ID, the vibration time in
	 * ms, the notification icon, whether pushes are shown, two further flags always true here, and
	 * the host.
	 */
	private void configure(boolean push) {
		GCMCommonUtilities.setPushSDKParam(Activity.class, "123456", 300,
				android.R.drawable.sym_def_app_icon, push, true, true, host);
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences(GCMCommonUtilities.PREF_KEY, Context.MODE_PRIVATE);
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Looks up the SDK's layout and view IDs by name in the app package; getIdentifier gives 0 for
	 * an unknown name, so a renamed resource breaks these tests.
	 */
	private int id(String name, String type) {
		return app.getResources().getIdentifier(name, type, app.getPackageName());
	}

	/**
	 * Builds a push as GCM would deliver it: message is the body, pushtitle the title and remark
	 * the URL, while backcolor and textcolor are hex without #. A null type omits message_type,
	 * which the GoogleCloudMessaging stub reads as an ordinary message.
	 */
	private static Intent message(String type) {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "本文")
				.putExtra("pushtitle", "お知らせ").putExtra("remark", URL)
				.putExtra("backcolor", "102030").putExtra("textcolor", "FFFFFF");
		return type == null ? push : push.putExtra("message_type", type);
	}

	/** Broadcasts a push as GCM does, then runs the service that the receiver started, as Android does. */
	private void receive(Intent push) {
		app.sendBroadcast(push);
		// Broadcasts are delivered on the main looper, so it must idle before the receiver runs
		// and records its service start.
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric only records startService and never runs the service, hence the manual
		// create and onHandleIntent; the class check also proves the receiver redirected the
		// intent.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(GCMIntentService.class, started).create().get().onHandleIntent(started);
	}

	/**
	 * Each call pops one recorded start, so a second call gives the following start or null; a
	 * start made from an Activity is looked up through its application.
	 */
	private String nextActivity(Context context) {
		Intent next = shadowOf((Application) context.getApplicationContext()).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void configureSetsStaticsAndPreferencesThatAPushReadsBack() {
		assertEquals("123456", GCMCommonUtilities.getSENDER_ID());
		assertEquals(Activity.class.getName(), prefs().getString(GCMCommonUtilities.MAINCLASSNAME, null));
		assertEquals(300, prefs().getInt(GCMCommonUtilities.MAINVIBRATIONTIME, 0));
		assertTrue(prefs().getBoolean(GCMCommonUtilities.MAINPUSHFLG, false));

		// Blanking the statics checks that handling a push reloads the sender ID and vibration
		// time from the preferences written above.
		GCMCommonUtilities.SENDER_ID = "";
		GCMCommonUtilities.VIBRATION_TIME = 10;
		receive(message(null));
		assertEquals("123456", GCMCommonUtilities.SENDER_ID);
		assertEquals(300, GCMCommonUtilities.VIBRATION_TIME);
	}

	@Test
	public void pushPostsCustomNotificationAndOpensPopup() {
		receive(message(null));

		assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
		android.app.Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals(id("custom_notification", "layout"), notification.contentView.getLayoutId());
		View view = notification.contentView.apply(app, null);
		TextView title = view.findViewById(id("pushTitle", "id"));
		assertEquals("お知らせ", title.getText().toString());
		// The extras carry bare hex, and they must come out as white text and a #102030
		// background.
		assertEquals(Color.WHITE, title.getCurrentTextColor());
		assertEquals("本文", ((TextView) view.findViewById(id("pushText", "id"))).getText().toString());
		assertEquals(Color.parseColor("#102030"),
				((ColorDrawable) view.findViewById(id("LinearTextBox", "id")).getBackground()).getColor());
		assertEquals(300, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		// Besides the notification, a push saves three values. PUSHSTARTFLG "1" is what lets
		// cocos2dxLaunchNativeInitSceneFinish open the page later, PUSHURL keeps remark for the
		// web page, and NOTIFICATION keeps the posted ID for clearing.
		assertEquals("1", prefs().getString(GCMCommonUtilities.PUSHSTARTFLG, null));
		assertEquals(URL, prefs().getString(GCMCommonUtilities.PUSHURL, null));
		assertEquals(GCMCommonUtilities.NOTIFICATIONID, prefs().getInt(GCMCommonUtilities.NOTIFICATION, 0));
		assertEquals(DialogActivity.class.getName(), nextActivity(app));
	}

	@Test
	public void pushWithoutColoursPostsItsNotificationInBlackOnWhite() {
		receive(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "本文"));

		android.app.Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
		View view = notification.contentView.apply(app, null);
		// With neither colour extra the text is black on white, and this push also has no title or
		// remark, so posting must not depend on any of them.
		assertEquals(Color.BLACK, ((TextView) view.findViewById(id("pushText", "id"))).getCurrentTextColor());
		assertEquals(Color.WHITE,
				((ColorDrawable) view.findViewById(id("LinearTextBox", "id")).getBackground()).getColor());
	}

	@Test
	public void pushShowsNothingWhenPushIsOffOrTheMessageIsNoMessage() {
		// Three pushes must all be dropped: one with push turned off, then, with it back on, a
		// send_error and a deleted_messages type. Nothing may be posted or started, and
		// PUSHSTARTFLG is never written.
		configure(false);
		receive(message(null));
		configure(true);
		receive(message("send_error"));
		receive(message("deleted_messages"));

		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
		assertNull(nextActivity(app));
		assertNull(prefs().getString(GCMCommonUtilities.PUSHSTARTFLG, null));
	}

	@Test
	public void pushPopupShowsThePushAndItsButtonsOpenThePageOrClose() {
		receive(message(null));
		Intent popup = shadowOf(app).getNextStartedActivity();

		// The same popup intent is built once per button: はい must finish the activity and start
		// GCMWebIntroActivity, while いいえ must finish it and start nothing.
		for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
			DialogActivity activity = Robolectric.buildActivity(DialogActivity.class, popup).setup().get();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("お知らせ", shadowOf(dialog).getTitle().toString());
			assertEquals("本文", shadowOf(dialog).getMessage().toString());

			dialog.getButton(button).performClick();
			// The click listener and the dismissal that follows run through the looper, and that
			// dismissal is what finishes the activity.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(activity.isFinishing());
			assertEquals(button == AlertDialog.BUTTON_POSITIVE ? GCMWebIntroActivity.class.getName() : null,
					nextActivity(activity));
		}
	}

	@Test
	public void openingTheAppFromAPushClearsItsNotificationAndShowsThePageOnce() {
		receive(message(null));
		// Discards the popup's start, so only starts made by the launch calls below are seen.
		nextActivity(app);

		// A default of -1 proves NOTIFICATION was rewritten to 0, not just left absent, when the
		// app starts from the push and clears the notification.
		GCMCommonUtilities.cocos2dxPushOnStart(app, host);
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
		assertEquals(0, prefs().getInt(GCMCommonUtilities.NOTIFICATION, -1));

		GCMCommonUtilities.cocos2dxLaunchNativeInitSceneFinish(host);
		assertEquals(GCMWebIntroActivity.class.getName(), nextActivity(host));
		assertEquals("0", prefs().getString(GCMCommonUtilities.PUSHSTARTFLG, null));
		// The first call opened the page and set PUSHSTARTFLG to "0", so this second call must
		// start nothing.
		GCMCommonUtilities.cocos2dxLaunchNativeInitSceneFinish(host);
		assertNull(nextActivity(host));
	}

	/**
	 * The SDK only records the page's start, so the activity is built by hand; the shadow WebView
	 * remembers the URL that loadUrl was given.
	 */
	private String shownURL() {
		GCMCommonUtilities.cocos2dxShowWebView(host);
		Intent page = shadowOf(app).getNextStartedActivity();
		GCMWebIntroActivity activity = Robolectric.buildActivity(GCMWebIntroActivity.class, page).setup().get();
		return shadowOf((WebView) shadowOf(activity).getContentView()).getLastLoadedUrl();
	}

	@Test
	public void webViewShowsTheDefaultPageUntilAPushSavesItsURL() {
		// With no push yet, PUSHURL is unset and the default URL shows; after one push, remark's
		// URL replaces it.
		assertEquals(GCMCommonUtilities.getDefaultURL(), shownURL());
		receive(message(null));
		assertEquals(URL, shownURL());
	}

	/** The calls of cocos2dxShowReviewPopup, counted from 1, that showed a popup; each is answered with the given button. */
	private List<Integer> reviewPopups(int calls, int button) {
		List<Integer> shown = new ArrayList<>();
		for (int call = 1; call <= calls; call++) {
			// ShadowDialog keeps every dialog shown so far, so growth in its count marks a call
			// that showed the popup.
			int before = ShadowDialog.getShownDialogs().size();
			GCMCommonUtilities.cocos2dxShowReviewPopup(app, host);
			if (ShadowDialog.getShownDialogs().size() > before) {
				shown.add(call);
				// Answering and idling before the next call puts in place whatever the button
				// writes, so that call sees it.
				ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		return shown;
	}

	@Test
	public void reviewPopupShowsOnTheFifthFifteenthAndTwentyFifthCallUntilAnswered() {
		// Forty declined calls show exactly three popups, ten calls apart from the fifth, and
		// POPUPFLG ends at 1.
		assertEquals(List.of(5, 15, 25), reviewPopups(40, AlertDialog.BUTTON_NEGATIVE));
		assertEquals(1, prefs().getInt(GCMCommonUtilities.POPUPFLG, 0));
	}

	@Test
	public void reviewPopupButtonsOpenTheStoreOrStopThePopup() {
		// はい stops the popups after their first showing and opens the app's Play Store page by
		// package name.
		assertEquals(List.of(5), reviewPopups(15, AlertDialog.BUTTON_POSITIVE));
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), store.getDataString());

		// Clearing the SDK preferences resets the call count, so the neutral button is offered
		// again on call 5; it also stops the popups and starts nothing.
		prefs().edit().clear().commit();
		assertEquals(List.of(5), reviewPopups(15, AlertDialog.BUTTON_NEUTRAL));
		assertNull(nextActivity(app));
	}
}
