/*
 * Robolectric tests of the SDK's HTTP calls against PushSdkServer, which is started once and left
 * running for the whole class. Each setUp configures the SDK as PushJobsTest does and gives the
 * device a fresh ANDROID_ID. The server keeps everything in memory across tests, so this keeps
 * earlier registrations from matching the current device. The SDK's network work finishes on
 * background threads that post back to the main looper, so waitFor polls a condition while idling
 * it. Play services counts as present only after installPlayServices.
 */
package com.nordavex.pushsdkandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import example.pushsdk.PushSdkServer;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 2, 3 and 9: the SDK's calls to its server, with the server's stand-in running. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
	private Application app;
	private Activity host;
	/**
	 * The SDK sends this as duid, and the server keys registrations by it together with the
	 * package name.
	 */
	private String duid;

	@BeforeClass
	public static void startServer() throws Exception {
		PushSdkServer.start();
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		host = Robolectric.buildActivity(Activity.class).setup().get();
		GCMCommonUtilities.setPushSDKParam(Activity.class, "123456", 300,
				android.R.drawable.sym_def_app_icon, true, true, true, host);
		// A device has an ANDROID_ID; Robolectric's has none until one is set.
		duid = "device-" + System.nanoTime();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, duid);
	}

	/** Runs the main looper until the condition holds, as the background tasks post back to it. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Allows up to 500 rounds of 20 ms, about ten seconds, before the final assertion fails; a
		// condition that already holds returns at once.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}

	private void installPlayServices() {
		// The GooglePlayServicesUtil stub only checks that this package is installed, so
		// registration then gets past the Play services check.
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(playServices);
	}

	@Test
	public void registrationIsStoredPostedToTheServerAndReused() throws Exception {
		installPlayServices();
		GCMCommonUtilities.registerOnServer(host);
		// registerOnServer returns before the post completes, so the test waits until the server
		// keeps an entry for this device.
		waitFor(() -> PushSdkServer.registration(duid, app.getPackageName()) != null);
		// The posted regid must equal the one stored on the device; the stub derives it from
		// sender ID, package and ANDROID_ID.
		String regid = GCMCommonUtilities.getRegistrationId(app);
		assertFalse(regid.isEmpty());
		Map<String, String> kept = PushSdkServer.registration(duid, app.getPackageName());
		assertEquals(regid, kept.get("regid"));
		assertEquals(Build.MODEL, kept.get("devmdl"));

		// The static regid must hold the stored ID as soon as the call returns, with no wait.
		GCMCommonUtilities.registerOnServer(host);
		assertEquals(regid, GCMCommonUtilities.regid);
	}

	@Test
	public void registrationThatDoesNotReachTheServerIsSentAgainOnTheNextStart() throws Exception {
		// With the server stopped, storing an ID starts a post that fails, after which the stored
		// ID must become empty. The finally restarts the server even if that wait times out, so
		// later tests can still reach it.
		PushSdkServer.stop();
		try {
			GCMCommonUtilities.storeRegistrationId(app, "reg-unsent");
			waitFor(() -> GCMCommonUtilities.getRegistrationId(app).isEmpty());
		} finally {
			PushSdkServer.start();
		}
		installPlayServices();
		// Since the stored ID is now empty, registering on this start must post again, this time
		// to the running server.
		GCMCommonUtilities.registerOnServer(host);
		waitFor(() -> PushSdkServer.registration(duid, app.getPackageName()) != null);
	}

	@Test
	public void registrationWithoutPlayServicesShowsItsErrorDialogOnly() {
		// Without the Play services package, registration ends at the stub's error dialog: nothing
		// is stored and nothing is posted.
		GCMCommonUtilities.registerOnServer(host);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("", GCMCommonUtilities.getRegistrationId(app));
		assertNull(PushSdkServer.registration(duid, app.getPackageName()));
	}

	@Test
	public void startLogReachesTheServer() {
		int before = PushSdkServer.logs().size();
		// The count is read straight after this call, so the log post must complete within it;
		// STARTAPPFLAG must arrive as startflg "1".
		GCMCommonUtilities.insertDevStartLogtoDB("reg-1", app, GCMCommonUtilities.STARTAPPFLAG);

		assertEquals(before + 1, PushSdkServer.logs().size());
		Map<String, String> entry = PushSdkServer.logs().get(before);
		assertEquals("1", entry.get("startflg"));
		assertEquals(duid, entry.get("duid"));
		assertEquals("reg-1", entry.get("regid"));
		assertEquals(app.getPackageName(), entry.get("pkgname"));
		assertEquals(Build.VERSION.RELEASE, entry.get("osver"));
	}

	@Test
	public void newInfoShowsFromTheThirdCallWhenTheServerKeepsARecord() throws Exception {
		// With no record for the package the server answers "0"; after three calls, InfoCount in
		// the separate Review preferences must read 1, and no dialog may have shown.
		for (int call = 1; call <= 3; call++) {
			GCMCommonUtilities.cocos2dxShowNewInfo(app, host);
		}
		waitFor(() -> app.getSharedPreferences("Review", Context.MODE_PRIVATE).getInt("InfoCount", 0) == 1);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// The server returns the newest record as one comma-joined line: number, package, title,
		// text, date and URL. The next call must show its title and text.
		PushSdkServer.addInfo(app.getPackageName(), "新着", "新しいお知らせです", "http://push-sdk.example/info/1");
		GCMCommonUtilities.cocos2dxShowNewInfo(app, host);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("新着", shadowOf(dialog).getTitle().toString());
		assertEquals("新しいお知らせです", shadowOf(dialog).getMessage().toString());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://push-sdk.example/info/1", open.getDataString());

		// A newer record without a URL shows too, and its はい opens nothing.
		PushSdkServer.addInfo(app.getPackageName(), "お知らせ", "URLなし", "");
		GCMCommonUtilities.cocos2dxShowNewInfo(app, host);
		// Waits for a dialog other than the last one, since the earlier dialog stays the latest
		// until the new record's dialog shows.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		AlertDialog noUrl = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("URLなし", shadowOf(noUrl).getMessage().toString());
		// checkActivities(true) makes a start that no activity can handle throw, so an empty-URL
		// VIEW intent would fail the test instead of passing silently.
		shadowOf(app).checkActivities(true);
		noUrl.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
