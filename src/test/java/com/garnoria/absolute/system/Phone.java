package com.garnoria.absolute.system;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import server.FolderServer;

/** Test helper: the stand-in phone's sdcard, the launcher start, waiting for background work, the visible text. */
class Phone {

	static final File SDCARD = new File("/sdcard");

	private static boolean partitionsMade;

	/** Makes the stand-in phone's partitions (once), installs the app's data folder there and points external storage at its /sdcard, mounted. */
	static void setUp() throws Exception {
		if (!partitionsMade && new ProcessBuilder("sh", "stubs/device/setup.sh").inheritIO().start().waitFor() != 0)
			throw new IllegalStateException("stubs/device/setup.sh failed");
		partitionsMade = true;
		// the app's data folder, where the code names it on the phone
		sh("ln -sfn '" + RuntimeEnvironment.getApplication().getDataDir() + "' /data/data/" + RuntimeEnvironment.getApplication().getPackageName());
		ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** setUp with an empty sdcard and the plain hosts file, for a test. */
	static void fresh() throws Exception {
		setUp();
		sh("rm -rf /sdcard/* /sdcard/.[!.]*; mount -o remount,rw /system; printf '127.0.0.1\\t\\t    localhost\\n' > /system/etc/hosts; mount -o remount,ro /system");
	}

	/** Writes content to path, making its folders. */
	static void write(String path, String content) throws Exception {
		new File(path).getParentFile().mkdirs();
		Files.write(new File(path).toPath(), content.getBytes());
	}

	/** The text of the activity's TextView with that id. */
	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** A folder served as the download server (stubs/server) during one test, the app's HTTP pointed at it. */
	static class ServedFolder extends TemporaryFolder {
		private HttpServer server;

		@Override
		protected void before() throws Throwable {
			super.before();
			server = FolderServer.start(getRoot(), 0);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		}

		@Override
		protected void after() {
			server.stop(0);
			super.after();
		}
	}

	/** Runs a shell command on the stand-in phone, as root. */
	static String sh(String cmd) throws Exception {
		Process process = new ProcessBuilder("sh", "-c", cmd).redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes());
		process.waitFor();
		return out;
	}

	/** Starts the activity the manifest's launcher names, as the phone's home screen would. */
	static Activity launch() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0).get(0);
		intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
		return Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
	}

	/** Clicks the view with the given id and starts the activity that the click asked for. */
	static Activity open(Activity from, int id) throws Exception {
		from.findViewById(id).performClick();
		return started(from);
	}

	/** The activity started last by started(), to take it through its lifecycle. */
	static ActivityController<? extends Activity> lastStarted;

	/** Starts the activity that from asked for last. */
	static Activity started(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		lastStarted = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		settle();
		return lastStarted.get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the app's own threads have ended. */
	static void settle() throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		int quiet = 0;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			// quiet only when no app thread works and none posted anything before it ended; twice,
			// as a thread started by one that ended during a look is only seen by the next
			quiet = !appThreadsRunning() && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
			if (quiet == 2)
				break;
			Thread.sleep(20);
		}
	}

	private static boolean appThreadsRunning() {
		for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
			if (busy(thread.getKey(), thread.getValue()))
				return true;
		return false;
	}

	/** An app thread (plain or AsyncTask) that is working, not one waiting in its run() for work. */
	private static boolean busy(Thread thread, StackTraceElement[] stack) {
		if (!thread.isAlive() || !(thread.getName().startsWith("Thread-") || thread.getName().startsWith("AsyncTask")))
			return false;
		if (thread.getState() != Thread.State.WAITING)
			return true;
		for (int i = 0; i < stack.length; i++)
			if (stack[i].getClassName().startsWith("com.garnoria"))
				return !(stack[i].getMethodName().equals("run") && stack[0].getMethodName().startsWith("wait") && i <= 2);
		return false;
	}

	/** Presses the positive button of the dialog shown last and waits for what it starts. */
	static void confirm() throws Exception {
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** The row at that position of the list, scrolled into view and laid out. */
	static View row(android.widget.ListView list, int position) {
		list.setSelection(position);
		idle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The text of every shown TextView of the activity and its open dialogs. */
	static String visibleText(Activity activity) {
		StringBuilder text = new StringBuilder();
		collect(activity.getWindow().getDecorView(), text);
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing())
				collect(dialog.getWindow().getDecorView(), text);
		return text.toString();
	}

	private static void collect(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			text.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), text);
	}
}
