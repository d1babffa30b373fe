package com.lanrirel.fishlord;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Button;

import java.lang.reflect.Method;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The start: plays the hosts' part. Android (here Robolectric) launches FishLordActivity as the
 * launcher does, and each step of -Dcalls="STEP; STEP" is the game's or the device's:
 * METHOD ARG... calls the activity's public method, tap LABEL taps a button of the dialog now
 * showing, network wifi|none|NAME and sdcard mounted|removed set the device. After each step it
 * waits for the app's threads and prints the dialogs, started activities, messages to the game
 * and a process end. The tests use its helpers. Surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
	static volatile boolean exited = false;
	private static int shownDialogs = 0;
	private static int sentMessages = 0;

	/** Takes the app's System.exit as the app quitting, so that the run goes on */
	@DoNotInstrument
	private static class ExitTrap extends SecurityManager {
		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkExit(int status) {
			exited = true;
			throw new SecurityException("System.exit(" + status + ")");
		}
	}

	@Test
	public void run() throws Exception {
		FishLordActivity activity = launch();
		try {
			for (String step : System.getProperty("calls", "").split(";")) {
				step = step.trim();
				if (step.isEmpty()) {
					continue;
				}
				System.out.println("> " + step);
				String[] words = step.split("\\s+");
				String[] args = new String[words.length - 1];
				System.arraycopy(words, 1, args, 0, args.length);
				if (words[0].equals("tap")) {
					tap(String.join(" ", args));
				} else if (words[0].equals("network")) {
					network(activity, args[0]);
				} else if (words[0].equals("sdcard")) {
					sdcard(args[0].equals("mounted"));
				} else {
					call(activity, words[0], args);
				}
				settle();
				report();
			}
		} finally {
			System.setSecurityManager(null);
		}
	}

	/** Launches the app as the launcher does and starts taking its System.exit */
	static FishLordActivity launch() {
		exited = false;
		shownDialogs = 0;
		sentMessages = 0;
		System.setSecurityManager(new ExitTrap());
		return Robolectric.buildActivity(FishLordActivity.class).setup().get();
	}

	/** Calls the activity's public method of that name as the game does */
	private static void call(FishLordActivity activity, String name, String[] args) throws Exception {
		for (Method method : FishLordActivity.class.getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			if (!method.getName().equals(name) || types.length != args.length) {
				continue;
			}
			Object[] values = new Object[args.length];
			for (int i = 0; i < args.length; i++) {
				values[i] = types[i] == boolean.class ? (Object) Boolean.parseBoolean(args[i])
						: types[i] == float.class ? (Object) Float.parseFloat(args[i]) : args[i];
			}
			Object result = method.invoke(activity, values);
			if (result instanceof byte[]) {
				byte[] data = (byte[]) result;
				System.out.println("returned " + data.length + " bytes: " + new String(data, "UTF-8"));
			} else if (method.getReturnType() != void.class) {
				System.out.println("returned " + result);
			}
			return;
		}
		throw new IllegalArgumentException("no method " + name + " with " + args.length + " arguments");
	}

	/** none, wifi, or a TelephonyManager.NETWORK_TYPE_ name for a mobile connection */
	static void network(FishLordActivity activity, String type) throws Exception {
		NetworkInfo info = null;
		if (type.equals("wifi")) {
			info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		} else if (!type.equals("none")) {
			info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_MOBILE, TelephonyManager.class.getField("NETWORK_TYPE_" + type).getInt(null),
					true, NetworkInfo.State.CONNECTED);
		}
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
	}

	/** A mounted card has its Download folder, as on a device */
	static void sdcard(boolean mounted) {
		ShadowEnvironment.setExternalStorageState(mounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
		if (mounted) {
			new java.io.File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
		}
	}

	/** Waits, at most ten seconds, until the app has logged nothing new for a second */
	static void settle() throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		long quiet = System.currentTimeMillis();
		int logs = -1;
		while (System.currentTimeMillis() < end && System.currentTimeMillis() - quiet < 1000) {
			try {
				shadowOf(Looper.getMainLooper()).idle();
			} catch (SecurityException e) {
				if (!exited) {
					throw e;
				}
			}
			if (ShadowLog.getLogs().size() != logs) {
				logs = ShadowLog.getLogs().size();
				quiet = System.currentTimeMillis();
			}
			Thread.sleep(20);
		}
	}

	/** The dialog showing now, or null */
	static AlertDialog dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** Taps the button of that label on the dialog now showing, on the dialog's own thread */
	static void tap(String label) throws InterruptedException {
		AlertDialog dialog = dialog();
		for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL }) {
			final Button button = dialog == null ? null : dialog.getButton(which);
			if (button != null && button.getText().toString().equals(label)) {
				button.post(button::performClick);
				settle();
				return;
			}
		}
		throw new IllegalStateException("no button " + label + " showing");
	}

	/** The messages sent to the game, as "OBJECT METHOD ARG" */
	static List<String> messages() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
			messages.add(item.msg.substring("UnitySendMessage ".length()));
		}
		return messages;
	}

	private static void report() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (; shownDialogs < dialogs.size(); shownDialogs++) {
			Dialog dialog = dialogs.get(shownDialogs);
			StringBuilder line = new StringBuilder("dialog: " + shadowOf(dialog).getTitle());
			if (dialog instanceof AlertDialog) {
				line.append(" / ").append(shadowOf((AlertDialog) dialog).getMessage()).append(" [");
				for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
					Button button = ((AlertDialog) dialog).getButton(which);
					if (button != null && button.getText().length() > 0) {
						line.append(" ").append(button.getText());
					}
				}
				line.append(" ]");
			}
			System.out.println(line);
		}
		List<Intent> started = new ArrayList<Intent>();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			started.add(0, intent);
		}
		for (Intent each : started) {
			System.out.println("started: " + each.getAction() + " " + each.getData() + " " + each.getType() + " " + each.getComponent());
		}
		List<String> messages = messages();
		for (; sentMessages < messages.size(); sentMessages++) {
			System.out.println("to the game: " + messages.get(sentMessages));
		}
		if (exited) {
			System.out.println("the app quit");
			exited = false;
		}
	}
}
