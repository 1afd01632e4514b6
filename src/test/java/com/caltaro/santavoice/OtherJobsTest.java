/*
 * Exercises the app's features around the voice screen: the promoted-app slots and their rotation,
 * the rating prompt, the store fallback, the home-screen widget and the live wallpaper. Promo
 * state is seeded in two ways: through the shared-preference keys that saveRotation writes, and
 * through packages that install() adds to the shadow package manager. The rating prompt is driven
 * by calling engineListener directly and then reading the latest dialog. setUp clears the
 * Preferences singleton before each test.
 */
package com.caltaro.santavoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.View;
import android.widget.ImageView;

import com.caltaro.santavoice.promo.MarketLinks;
import com.caltaro.santavoice.promo.RateHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Promoted apps, the rating prompt, the widget and the live wallpaper, each from its own start.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherJobsTest {

	/**
	 * The six promo slots in layout order; the icon and visibility checks index them the same way.
	 */
	private static final int[] TOP_APPS = {R.id.top_apps1, R.id.top_apps2, R.id.top_apps3, R.id.top_apps4, R.id.top_apps5, R.id.top_apps6};

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		VoiceJobsTest.resetPreferences();
	}

	/**
	 * Registers a package with the shadow package manager; the promo slots are expected to skip
	 * apps registered this way.
	 */
	private void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/**
	 * Gives the drawable resource id that the slot's icon was created from, so tests can compare
	 * it with R.drawable ids.
	 */
	private static int iconOf(Activity activity, int viewId) {
		return shadowOf(((ImageView) activity.findViewById(viewId)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Stores the rotation index and the time it was saved, minutesAgo minutes in the past at 60000
	 * ms per minute.
	 */
	private void saveRotation(int index, long minutesAgo) {
		app.getSharedPreferences("thermalcamera.shared.name", Context.MODE_PRIVATE).edit()
				.putInt("thermalcamera.othergamesrotationindex", index)
				.putLong("thermalcamera.othergamesrotationtime", System.currentTimeMillis() - minutesAgo * 60000).commit();
	}

	/**
	 * Calls engineListener(1, 0) and runs the UI work it posted. It returns the latest dialog only
	 * if that dialog is showing and titled rate_us; any other dialog, or a hidden one, gives null,
	 * so an older dialog cannot pass for a new prompt.
	 */
	private static AlertDialog rateDialogAfterPlayDone(SantaActivity activity) {
		activity.engineListener(1, 0);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		boolean rate = activity.getString(R.string.rate_us).equals(shadowOf(dialog).getTitle());
		return rate && dialog.isShowing() ? dialog : null;
	}

	@Test
	public void promotedAppsShowInRotationOrderAndOpenTheirStorePage() {
		SantaActivity activity = VoiceJobsTest.start(new Intent()).get();
		// The expected order at the default rotation; slot 2 holds apps_409, and clicking it must
		// open the fake-call app's market page.
		int[] icons = {R.drawable.apps_402, R.drawable.apps_409, R.drawable.apps_400, R.drawable.apps_408, R.drawable.apps_404, R.drawable.apps_405};
		for (int i = 0; i < TOP_APPS.length; i++) {
			assertEquals(icons[i], iconOf(activity, TOP_APPS[i]));
		}
		activity.findViewById(R.id.top_apps2).performClick();
		assertEquals(Uri.parse("market://details?id=com.caltaro.fakecall"), shadowOf(activity).getNextStartedActivity().getData());

		// a view that this layout lacks uses up its slot
		MarketLinks.init(activity, new int[] {R.id.custom_progress, R.id.top_apps1});
		// custom_progress takes the first promo even though it shows nothing, so top_apps1 gets
		// the second promo, apps_409.
		MarketLinks.refreshPromos(activity);
		assertEquals(R.drawable.apps_409, iconOf(activity, R.id.top_apps1));
	}

	@Test
	public void aVisibleIconShakesEveryFiveSeconds() throws Exception {
		SantaActivity activity = VoiceJobsTest.start(new Intent()).get();
		// Sleeps 5.5 s, past one five-second period, then runs what is due on the main looper;
		// exactly one slot may be animating.
		Thread.sleep(5500);
		shadowOf(Looper.getMainLooper()).idle();
		int shaking = 0;
		for (int id : TOP_APPS) {
			shaking += shadowOf((View) activity.findViewById(id)).getAnimations().size();
		}
		assertEquals(1, shaking);
	}

	@Test
	public void rotationAdvancesAfterTwoMinutesAndStartsAgainPastTheEnd() {
		// Index 3, stored three minutes ago: the start is expected to move it to 8, which puts
		// apps_403 in slot 1 and apps_402 in slot 6.
		saveRotation(3, 3);
		ActivityController<SantaActivity> controller = VoiceJobsTest.start(new Intent());
		assertEquals(8, MarketLinks.getRotationIndex(app));
		assertEquals(R.drawable.apps_403, iconOf(controller.get(), R.id.top_apps1));
		assertEquals(R.drawable.apps_402, iconOf(controller.get(), R.id.top_apps6));

		// Resuming again at once must not step the index any further.
		controller.pause().resume();
		assertEquals(8, MarketLinks.getRotationIndex(app));

		// Index 10, again three minutes old, is past the end of the list: the index starts again
		// at 0, and apps_402, first in the default order, is back in slot 1.
		saveRotation(10, 3);
		controller.pause().resume();
		assertEquals(0, MarketLinks.getRotationIndex(app));
		assertEquals(R.drawable.apps_402, iconOf(controller.get(), R.id.top_apps1));
	}

	@Test
	public void appsInstalledUnderEitherNameAreSkippedAndSpareViewsHidden() {
		// Installing 402, 404 and 405 under their local names and 400 under its alternative-store
		// name removes four of the six default promos, leaving apps_409 and apps_408. The other
		// indexes installed here leave nothing to fill slots 3 to 6, so those slots must be
		// hidden.
		for (int index : new int[] {402, 404, 405, 401, 1, 403, 407, 410, 411, 201}) {
			install(MarketLinks.getLocalPackage(index));
		}
		install(MarketLinks.getSamPackage(400));
		SantaActivity activity = VoiceJobsTest.start(new Intent()).get();
		assertEquals(R.drawable.apps_409, iconOf(activity, R.id.top_apps1));
		assertEquals(R.drawable.apps_408, iconOf(activity, R.id.top_apps2));
		for (int i = 2; i < TOP_APPS.length; i++) {
			assertEquals(View.GONE, activity.findViewById(TOP_APPS[i]).getVisibility());
		}
	}

	@Test
	public void aPlayWithEchoAsksForARatingUntilTheUserRates() throws Exception {
		// 800 frames at 8000 Hz is a 0.1 s voice, so the Echo play (index 2) ends quickly and the
		// prompt can appear within the wait.
		SantaActivity activity = VoiceJobsTest.open(VoiceJobsTest.writeWav("voice.wav", 800, 8000, 1000)).get();
		VoiceJobsTest.chooseEffect(activity, 2);
		activity.findViewById(R.id.tv_txt1).performClick();
		VoiceJobsTest.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return activity.getString(R.string.rate_us).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		});
		// Declining must open nothing, and a play that finishes right after must give no prompt,
		// because prompts come at least four minutes apart.
		VoiceJobsTest.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull("at most every 4 minutes", rateDialogAfterPlayDone(activity));

		// Moving the last prompt time back five minutes clears that spacing, so the positive
		// button rates and opens this app's market page. After rating, no prompt comes even once
		// the spacing has passed again.
		activity.lastRateDialogTime -= 5 * 60000;
		VoiceJobsTest.click(rateDialogAfterPlayDone(activity), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Uri.parse("market://details?id=com.caltaro.santavoice"), shadowOf(activity).getNextStartedActivity().getData());
		activity.lastRateDialogTime -= 5 * 60000;
		assertNull("rated", rateDialogAfterPlayDone(activity));
	}

	@Test
	public void noRatingForTheFirstTwoEffectsOrLaterThan45SecondsAfterTheStart() throws Exception {
		SantaActivity activity = VoiceJobsTest.start(new Intent()).get();
		// Effect 1 must give no prompt at all.
		VoiceJobsTest.chooseEffect(activity, 1);
		assertNull(rateDialogAfterPlayDone(activity));

		VoiceJobsTest.chooseEffect(activity, 2);
		// Moving startTime back 46 s puts this play past the 45-second limit, so it gives no
		// prompt. The test expects that refusal to restart the timer, so the next finished play
		// does show the prompt.
		activity.startTime -= 46000;
		assertNull(rateDialogAfterPlayDone(activity));
		assertTrue("the timer starts again", rateDialogAfterPlayDone(activity) != null);
	}

	@Test
	public void storeFallsBackToTheAlternativeStoreOrDoesNothing() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// With checkActivities on, startActivity throws ActivityNotFoundException for any intent
		// that nothing resolves. Neither the market: link nor the alternative link resolves, so
		// openMarket catches both exceptions and starts nothing.
		shadowOf(app).checkActivities(true);
		RateHelper store = RateHelper.getInstance(activity);
		store.openMarket(activity, "app.local", "app.sam");
		assertNull(shadowOf(activity).getNextStartedActivity());

		Intent alternative = new Intent(Intent.ACTION_VIEW, Uri.parse("samsungapps://ProductDetail/app.sam"));
		ResolveInfo storeApp = new ResolveInfo();
		storeApp.activityInfo = new ActivityInfo();
		storeApp.activityInfo.packageName = "store";
		storeApp.activityInfo.name = "store.Main";
		// Once a store activity answers the samsungapps link, that fallback intent is the one
		// started.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(alternative, storeApp);
		store.openMarket(activity, "app.local", "app.sam");
		assertEquals(alternative.getData(), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void widgetsOpenTheVoiceScreen() {
		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName());
		// The manifest must register SantaWidgetProvider for widget updates.
		assertEquals(SantaWidgetProvider.class.getName(), app.getPackageManager().queryBroadcastReceivers(update, 0).get(0).activityInfo.name);
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// Two widgets are created so the click is checked on each one, not only the first; each
		// click must start SantaActivity.
		for (int id : widgets.createWidgets(SantaWidgetProvider.class, R.layout.santa_appwidget, 2)) {
			widgets.getViewFor(id).findViewById(R.id.iv_widget).performClick();
			assertEquals(SantaActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void wallpaperDrawsTheWallScaledToTheSurface() {
		Intent bind = new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(app.getPackageName());
		// The manifest must expose SantaWallpaperService under the wallpaper service action.
		assertEquals(SantaWallpaperService.class.getName(), app.getPackageManager().queryIntentServices(bind, 0).get(0).serviceInfo.name);
		WallpaperService.Engine engine = Robolectric.setupService(SantaWallpaperService.class).onCreateEngine();
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, 320, 480);
		// The engine's private background bitmap is read by reflection. It must match the 320 x
		// 480 surface and must not be recycled after the engine becomes visible.
		Bitmap background = ReflectionHelpers.getField(engine, "background");
		assertEquals(320, background.getWidth());
		assertEquals(480, background.getHeight());
		engine.onVisibilityChanged(true);
		assertFalse(background.isRecycled());

		// Turning the surface to 480 x 320 must give a background 480 pixels wide.
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, 480, 320);
		assertEquals(480, ((Bitmap) ReflectionHelpers.getField(engine, "background")).getWidth());
	}
}
