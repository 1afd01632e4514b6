/*
 * Drives the app from its launcher entry through the permission step, with Robolectric's shadows
 * standing in for the device. launch() finds the activity the manifest marks as launcher and sets
 * it up. One test grants storage and microphone access before the launch and follows the voice
 * screen it starts. The other refuses both permissions and walks the dialog that follows,
 * answering the request with code 10001 by hand through onRequestPermissionsResult.
 */
package com.caltaro.santavoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/**
	 * The order matters: the result arrays handed to onRequestPermissionsResult line up with these
	 * two entries by index.
	 */
	private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};

	/** Starts the manifest's launcher activity, as the home screen does. */
	static PermissionRequestClass launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launch intent names its component only as a string, so the class is loaded by name;
		// the cast on the next line fails the test if the launcher is not a
		// PermissionRequestClass.
		Class<?> launcher = Class.forName(intent.getComponent().getClassName());
		return (PermissionRequestClass) Robolectric.buildActivity(launcher.asSubclass(PermissionRequestClass.class), intent).setup().get();
	}

	@Test
	public void launcherOpensTheVoiceScreenWhenBothPermissionsAreGranted() throws Exception {
		VoiceJobsTest.resetPreferences();
		// With both permissions granted before the launch, the launcher's next started activity
		// must be SantaActivity.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		Intent started = shadowOf(launch()).getNextStartedActivity();
		assertEquals(SantaActivity.class.getName(), started.getComponent().getClassName());

		SantaActivity santa = Robolectric.buildActivity(SantaActivity.class, started).setup().get();
		// Three entries, the effects the voice screen offers.
		assertEquals(3, ((android.widget.Spinner) santa.findViewById(R.id.spinner1)).getCount());
	}

	@Test
	public void refusalShowsTheDialogWhoseButtonsAskAgainOrFinish() throws Exception {
		PermissionRequestClass activity = launch();
		ShadowActivity shadow = shadowOf(activity);
		ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();
		assertEquals(10001, first.requestCode);
		int[] refused = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

		// Both entries are refused; the positive button must send a new request, seen as a request
		// object different from the first.
		activity.onRequestPermissionsResult(10001, PERMISSIONS, refused);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		VoiceJobsTest.click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertNotSame(first, shadow.getLastRequestedPermission());

		// A second refusal, answered with the negative button this time, must end the launcher.
		activity.onRequestPermissionsResult(10001, PERMISSIONS, refused);
		VoiceJobsTest.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}
}
