/*
 * Drives FishLordActivity under Robolectric the way the game and the device would, using
 * UnityHost's helpers. Each test launches a fresh activity, which also resets UnityHost's counters
 * and installs its exit trap. The test then calls the public methods the game calls and lets the
 * app's threads settle with settle. It checks three things: the dialog now showing, the activities
 * started, and the messages sent to the game, which are read back from the UnityPlayer log.
 * Buttons are pressed through tap, which matches a label exactly and fails when no showing button
 * has it.
 */
package com.lanrirel.fishlord;

import static com.lanrirel.fishlord.UnityHost.dialog;
import static com.lanrirel.fishlord.UnityHost.messages;
import static com.lanrirel.fishlord.UnityHost.settle;
import static com.lanrirel.fishlord.UnityHost.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.WindowManager;

import com.lanrirel.com.UpdateManager;
import com.lanrirel.com.WebViewActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FishLordActivityTest {
	/**
	 * Each launch installs UnityHost's exit trap, so removing it after every test gives
	 * System.exit back its normal behaviour for the test runner.
	 */
	@After
	public void stopTakingExit() {
		System.setSecurityManager(null);
	}

	/** The device's media scanner, which gives the camera's intent a content URI for the photo file */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media" + path));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * The other provider operations answer with null or 0, so only call gives a real answer.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void launchKeepsTheScreenOn() {
		FishLordActivity activity = UnityHost.launch();
		assertEquals("com.lanrirel.fishlord", activity.getPackageName());
		assertTrue(activity.isResumed());
		// The flag is tested by masking, because the window carries other flags as well.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	@Test
	public void appInfoComesFromTheManifestAndPackage() {
		FishLordActivity activity = UnityHost.launch();
		// These values are the test manifest's meta-data; both getTakingType and getMeta are
		// expected to give the same value, default.
		assertEquals("fishlord", activity.getAppID());
		assertEquals("official", activity.getChannel());
		assertTrue(activity.getNeedTab());
		assertEquals("default", activity.getTakingType());
		assertEquals("default", activity.getMeta());
		// 1.0 and 1 are the installed package's version name and version code.
		assertEquals("1.0", activity.getBundleVersion());
		assertEquals(1, activity.getVersionCode());
	}

	@Test
	public void gameDataIsTheWholeFileOrNull() throws Exception {
		FishLordActivity activity = UnityHost.launch();
		File file = new File(activity.getFilesDir(), "game.dat");
		// 3000 bytes of the value 7, compared whole, check that the full file comes back and not
		// just a first chunk.
		byte[] data = new byte[3000];
		Arrays.fill(data, (byte) 7);
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		assertArrayEquals(data, activity.getGameData(file.getPath()));
		// A file that does not exist must give null, not an exception.
		assertNull(activity.getGameData(new File(activity.getFilesDir(), "none.dat").getPath()));
	}

	@Test
	public void brightnessStaysOnTheWindow() {
		FishLordActivity activity = UnityHost.launch();
		activity.setBrightness(0.3f);
		// A delta of 0 works because the float is stored in the window attributes and read back
		// unchanged.
		assertEquals(0.3f, activity.getWindow().getAttributes().screenBrightness, 0f);
	}

	@Test
	public void startLaunchChecksTheNetwork() throws Exception {
		FishLordActivity activity = UnityHost.launch();
		// HSPA is a mobile network type, so a warning dialog appears, and the success message to
		// the game is held back until its button is tapped.
		UnityHost.network(activity, "HSPA");
		activity.startLaunch();
		settle();
		assertEquals("\u4f60\u6b63\u5728\u4f7f\u75283G\u7f51\u7edc\u8fdb\u884c\u6e38\u620f!", shadowOf(dialog()).getMessage());
		assertTrue(messages().isEmpty());
		tap("\u786e\u5b9a");
		assertEquals(Arrays.asList("Main Object onCheckNetWorkSuccess "), messages());

		// On wifi no dialog shows and success is sent at once, which makes two messages in all.
		UnityHost.network(activity, "wifi");
		activity.startLaunch();
		settle();
		assertNull(dialog());
		assertEquals(2, messages().size());

		// With no network, retry keeps a dialog up and the settings button opens the system
		// settings while the dialog comes back; neither one sends anything to the game.
		UnityHost.network(activity, "none");
		activity.startLaunch();
		settle();
		assertEquals("\u5f53\u524d\u6ca1\u6709\u53ef\u7528\u7f51\u7edc\u8fde\u63a5!", shadowOf(dialog()).getMessage());
		tap("\u91cd\u8bd5");
		assertNotNull(dialog());
		tap("\u8bbe\u7f6e\u7f51\u7edc");
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		assertEquals("\u5f53\u524d\u6ca1\u6709\u53ef\u7528\u7f51\u7edc\u8fde\u63a5!", shadowOf(dialog()).getMessage());
		assertEquals(2, messages().size());
	}

	/**
	 * Unlike startLaunch, tapping this warning's button sends no message, and with no network
	 * nothing is shown or sent.
	 */
	@Test
	public void checkNetWorkTypeOnlyWarnsOnMobile() throws Exception {
		FishLordActivity activity = UnityHost.launch();
		UnityHost.network(activity, "LTE");
		activity.checkNetWorkType();
		settle();
		assertEquals("\u4f60\u6b63\u5728\u4f7f\u75284G\u7f51\u7edc\u8fdb\u884c\u6e38\u620f!", shadowOf(dialog()).getMessage());
		tap("\u786e\u5b9a");

		UnityHost.network(activity, "none");
		activity.checkNetWorkType();
		settle();
		assertNull(dialog());
		assertTrue(messages().isEmpty());
	}

	/**
	 * Both dialogs end the app: AppQuit goes to the game and System.exit is caught by the trap,
	 * which sets exited.
	 */
	@Test
	public void noNetworkAndMaintenanceDialogsQuit() throws Exception {
		FishLordActivity activity = UnityHost.launch();
		activity.showNoNetworkDialog();
		settle();
		assertEquals("版本检测失败，请检查网络稍后再试。", shadowOf(dialog()).getMessage());
		tap("知道了");
		assertTrue(UnityHost.exited);
		assertEquals(Arrays.asList("Main Object AppQuit "), messages());

		// exited is reset by hand here, since launch, which clears it, is not called again.
		UnityHost.exited = false;
		activity.showServerMaintainDialog("Maintenance", "Back at noon");
		settle();
		assertEquals("Maintenance", shadowOf(dialog()).getTitle());
		assertEquals("Back at noon", shadowOf(dialog()).getMessage());
		tap("确定");
		assertTrue(UnityHost.exited);
		// The second quit adds a second message, which makes two in all.
		assertEquals(2, messages().size());
	}

	/**
	 * Cancel dismisses the dialog without quitting, while exit sends AppQuit and ends the process.
	 */
	@Test
	public void quitDialogWithNoDownload() throws Exception {
		FishLordActivity activity = UnityHost.launch();
		activity.showQuitDialog();
		settle();
		assertEquals("是否退出？？", shadowOf(dialog()).getMessage());
		tap("取消");
		assertNull(dialog());
		assertFalse(UnityHost.exited);

		activity.showQuitDialog();
		settle();
		tap("退出");
		assertTrue(UnityHost.exited);
		assertEquals(Arrays.asList("Main Object AppQuit "), messages());
	}

	/**
	 * Traces the camera path: takePhoto starts WebViewActivity, which asks the camera to write
	 * temp.jpg. An OK result then starts a 128 by 128 crop. The crop's bitmap is saved as
	 * image.png, its path is sent to the game with confirmPlayerPhoto, and FishLordActivity is
	 * started again.
	 */
	@Test
	public void takePhotoSavesTheCroppedPhotoForTheGame() {
		FishLordActivity activity = UnityHost.launch();
		// The provider is registered before takePhoto so that the URI request in the photo flow
		// finds an answer.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		activity.takePhoto("takePhoto");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, started).create().get();
		ShadowActivity shadow = shadowOf(web);
		Intent camera = shadow.getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		assertEquals("temp.jpg", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());

		// The camera gives back no data intent, because the photo is expected in the file named by
		// EXTRA_OUTPUT.
		shadow.receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadow.getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(128, crop.getIntExtra("outputX", 0));
		assertEquals(128, crop.getIntExtra("outputY", 0));

		Bitmap photo = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
		shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		// The message's argument is the saved file's path, so removing the object and method
		// prefix leaves just the path.
		String path = messages().get(0).substring("Main Object confirmPlayerPhoto ".length());
		assertTrue(path.endsWith("/image.png") && new File(path).length() > 0);
		assertEquals(FishLordActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * With checkActivities on, Robolectric refuses to start an intent that no activity handles, so
	 * the camera cannot open and WebViewActivity finishes and goes back to FishLordActivity.
	 */
	@Test
	public void selectPhotoAsksTheGalleryAndGoesBackWithoutAPhoto() {
		FishLordActivity activity = UnityHost.launch();
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		shadowOf(activity.getApplication()).checkActivities(true);
		activity.takePhoto("takePhoto");
		WebViewActivity noCamera = Robolectric.buildActivity(WebViewActivity.class, shadowOf(activity).getNextStartedActivity()).create().get();
		assertTrue(noCamera.isFinishing());
		assertEquals(FishLordActivity.class.getName(), shadowOf(noCamera).getNextStartedActivity().getComponent().getClassName());
		// Turned off again so that the gallery and crop intents can start.
		shadowOf(activity.getApplication()).checkActivities(false);

		activity.takePhoto("selectPhoto");
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, shadowOf(activity).getNextStartedActivity()).create().get();
		ShadowActivity shadow = shadowOf(web);
		Intent pick = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());

		Uri picked = Uri.parse("content://media/external/images/media/1");
		shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		Intent crop = shadow.getNextStartedActivityForResult().intent;
		assertEquals(picked, crop.getData());

		// Three failing crop results: cancelled with no data, OK with an empty intent, and OK with
		// an extra but no bitmap. Each one must go back to FishLordActivity without sending any
		// message.
		for (Intent result : new Intent[] { null, new Intent(), new Intent().putExtra("outputX", 128) }) {
			shadow.receiveResult(crop, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
			assertEquals(FishLordActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		}
		assertTrue(messages().isEmpty());
	}

	/**
	 * The uninstall intent targets the app's own package, and DeleteFloder only sends deleteFloder
	 * to the game.
	 */
	@Test
	public void uninstallAndDeleteFolder() {
		FishLordActivity activity = UnityHost.launch();
		UpdateManager manager = new UpdateManager(activity);
		manager.uninstallAPK();
		Intent uninstall = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals(Uri.parse("package:com.lanrirel.fishlord"), uninstall.getData());
		manager.DeleteFloder();
		assertEquals(Arrays.asList("Main Object deleteFloder "), messages());
	}
}
