/*
 * Runs checkUpdateInfo's update flow against a com.sun HttpServer on loopback, which serves APK,
 * 5000 bytes of 'a', from a port chosen by the system. Each test launches a fresh activity and
 * answers the update dialog with UnityHost.tap. It then checks either the installer intent and the
 * file it names, or the quit path. serve can announce a wrong Content-Length or hold back its
 * answer on the release latch, so a test can watch the app in the middle of a download or with a
 * short body. After each test the latch is opened, the server stopped and the exit trap removed.
 */
package com.lanrirel.fishlord;

import static com.lanrirel.fishlord.UnityHost.dialog;
import static com.lanrirel.fishlord.UnityHost.messages;
import static com.lanrirel.fishlord.UnityHost.settle;
import static com.lanrirel.fishlord.UnityHost.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The update jobs, against a loopback HTTP server that serves the new version */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * Compared whole against each downloaded file, so a missing or extra byte fails the test.
	 */
	private static final byte[] APK = new byte[5000];
	static {
		Arrays.fill(APK, (byte) 'a');
	}

	private HttpServer server;
	/**
	 * JUnit makes a new instance for each test, so every test gets its own latch; stop counts it
	 * down so that a held handler is not left waiting.
	 */
	private final CountDownLatch release = new CountDownLatch(1);

	@After
	public void stop() {
		release.countDown();
		if (server != null) {
			server.stop(0);
		}
		System.setSecurityManager(null);
	}

	/** Serves APK under the length given; waits for release first when told */
	private String serve(final int length, final boolean hold) throws Exception {
		// Port 0 lets the system pick a free port, which getAddress then reports for the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try {
				if (hold) {
					// The wait is limited to ten seconds, so a held request still ends if the test
					// never releases it.
					release.await(10, TimeUnit.SECONDS);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// The announced length may differ from the 5000 bytes written; announcing APK.length +
			// 1 leaves the client reading a body one byte shorter than promised.
			exchange.sendResponseHeaders(200, length);
			OutputStream out = exchange.getResponseBody();
			out.write(APK);
			out.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/FishLord.apk";
	}

	private static void assertInstallerGetsTheApk(FishLordActivity activity, String folder) throws Exception {
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install URI is a file path, and that file must be FishLord.apk in the expected
		// folder with exactly APK's bytes.
		File apk = new File(install.getData().getPath());
		assertEquals(new File(folder, "FishLord.apk"), apk);
		assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void updateDownloadsToTheCardOrTheAppAndInstalls() throws Exception {
		FishLordActivity activity = UnityHost.launch();
		String url = serve(APK.length, false);
		// With a card mounted the APK lands in the card's Download folder; once the card is
		// removed, it lands in the app's files directory instead.
		UnityHost.sdcard(true);
		activity.checkUpdateInfo(url, "2.0", false);
		settle();
		assertEquals("检测到新版本:2.0", shadowOf(dialog()).getMessage());
		tap("马上升级");
		assertInstallerGetsTheApk(activity, Environment.getExternalStorageDirectory() + "/Download");

		UnityHost.sdcard(false);
		activity.checkUpdateInfo(url, "2.0", false);
		settle();
		tap("马上升级");
		assertInstallerGetsTheApk(activity, activity.getFilesDir().getPath());

		// The third time, continue-game dismisses the offer and sends only onResumeGame to the
		// game.
		activity.checkUpdateInfo(url, "2.0", false);
		settle();
		tap("继续游戏");
		assertEquals(Arrays.asList("Main Object onResumeGame "), messages());
	}

	@Test
	public void forcedUpdateOpensTheUrlOrQuits() throws Exception {
		FishLordActivity activity = UnityHost.launch();
		// A forced update hands the URL to a viewer intent instead of downloading it, so this
		// port-less URL is never contacted.
		activity.checkUpdateInfo("http://127.0.0.1/FishLord.apk", "2.0", true);
		settle();
		tap("马上升级");
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://127.0.0.1/FishLord.apk", open.getDataString());

		// An empty URL leads to an information dialog, and its button quits the app with AppQuit.
		activity.checkUpdateInfo("", "2.0", true);
		settle();
		tap("马上升级");
		assertEquals("请至平台官方网站或是市场下载", shadowOf(dialog()).getMessage());
		tap("知道了");
		assertTrue(UnityHost.exited);
		assertEquals(Arrays.asList("Main Object AppQuit "), messages());
	}

	@Test
	public void dismissProgressDialogAsksToQuitOnlyDuringADownload() throws Exception {
		FishLordActivity activity = UnityHost.launch();
		// With no download running, dismissProgressDialog shows nothing.
		activity.dismissProgressDialog();
		settle();
		assertNull(dialog());

		// a card with no Download folder: the download goes on in the app directory
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// hold keeps the server from answering, so the progress dialog stays up until release.
		activity.checkUpdateInfo(serve(APK.length, true), "2.0", false);
		settle();
		tap("马上升级");
		assertEquals("正在下载", shadowOf(dialog()).getTitle());
		activity.dismissProgressDialog();
		settle();
		assertEquals("是否退出？？", shadowOf(dialog()).getMessage());
		// Once released, the download finishes and the installer still starts, even though the
		// quit question was shown.
		release.countDown();
		settle();
		assertInstallerGetsTheApk(activity, activity.getFilesDir().getPath());
	}

	@Test
	public void interruptedDownloadFailsAndQuits() throws Exception {
		FishLordActivity activity = UnityHost.launch();
		UnityHost.sdcard(true);
		// One byte more is announced than is sent, so the read ends before the promised length.
		activity.checkUpdateInfo(serve(APK.length + 1, false), "2.0", false);
		settle();
		tap("马上升级");
		assertEquals("网络中断", shadowOf(dialog()).getMessage());
		// No installer is started for the short file.
		assertNull(shadowOf(activity).getNextStartedActivity());
		tap("确定");
		assertTrue(UnityHost.exited);
		assertEquals(Arrays.asList("Main Object AppQuit "), messages());
	}
}
