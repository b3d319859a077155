/*
 * Robolectric tests for the app management, running-apps and process-viewer screens and the
 * app-killer service, checked against real files and processes on the machine that runs them.
 * setUp resets the phone and installs two apps, a user app under /data/app and a system app under
 * /system/app. Each app goes into the shadow package manager and also gets an apk plus a data
 * folder holding cache, databases and files. Tests open a screen from the main screen, click rows,
 * buttons and menu items, then check labels, toasts and which files remain. Running apps are bash
 * processes renamed to a package name; the one from runApp is kept so tearDown can kill it.
 */
package com.garnoria.absolute.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppManagementTest {

	/**
	 * Set only by runApp; tearDown destroys it so a failed assertion does not leave a two-minute
	 * sleep running.
	 */
	private Process running;

	@Before
	public void setUp() throws Exception {
		Phone.fresh();
		// Apks and data from earlier tests go first; /system is remounted read-write only around
		// removing the Zeta apk and put back read-only, so each test starts with just the two apps
		// installed below.
		Phone.sh("rm -rf /data/data/com.example.* /data/app/* /data/dalvik-cache/*; mount -o remount,rw /system; rm -f /system/app/Zeta.apk; mount -o remount,ro /system");
		// The two apps live in different apk folders, which the location filter test relies on.
		install("com.example.user", "User App", "/data/app/com.example.user-1.apk");
		install("com.example.system", "Zeta System", "/system/app/Zeta.apk");
	}

	@After
	public void tearDown() {
		if (running != null)
			running.destroyForcibly();
	}

	/** An app known to the package manager, with its apk and data on the phone. */
	private static void install(String pkg, String label, String apk) throws Exception {
		// Version 1.2 and code 12 are what the detail rows are checked against later.
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = "1.2";
		info.versionCode = 12;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.sourceDir = apk;
		info.applicationInfo.dataDir = "/data/data/" + pkg;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		// echo writes "apk" plus a line break, which the backup test reads back as "apk\n";
		// cache/c and databases/webview.db are what wiping the cache must remove, and files/f is
		// what it must keep.
		Phone.sh("mount -o remount,rw /system; echo apk > " + apk + "; mount -o remount,ro /system; mkdir -p /data/data/" + pkg
				+ "/cache /data/data/" + pkg + "/databases /data/data/" + pkg + "/files; echo c > /data/data/" + pkg + "/cache/c; echo w > /data/data/"
				+ pkg + "/databases/webview.db; echo f > /data/data/" + pkg + "/files/f");
	}

	private ListActivity open(int item) throws Exception {
		return (ListActivity) Phone.open(Phone.launch(), item);
	}

	/** The row of the app with that label, laid out. */
	private static View row(ListActivity screen, String label) {
		// A ListView lays out only visible rows, so each position is selected and the looper idled
		// before its child is read; the child index is the position minus the first visible one.
		ListView list = screen.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			list.setSelection(i);
			Phone.idle();
			View row = list.getChildAt(i - list.getFirstVisiblePosition());
			if (((TextView) row.findViewById(R.id.lblAppName)).getText().toString().equals(label))
				return row;
		}
		// No row carries that label.
		throw new AssertionError(label);
	}

	private static String labels(ListActivity screen) {
		// Each row is built fresh from the adapter with no recycled view, so every item counts
		// whether on screen or not; two apps give "User App;Zeta System;".
		StringBuilder labels = new StringBuilder();
		ListView list = screen.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			labels.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.lblAppName)).getText()).append(';');
		return labels.toString();
	}

	@Test
	public void listsTheAppsSortedShowsDetailsAndFiltersByLocation() throws Exception {
		ListActivity screen = open(R.id.system_main_layout_item_app_management);
		// Only the ending is checked, so packages the environment already knows may sort before
		// these two.
		assertTrue(labels(screen), labels(screen).endsWith("User App;Zeta System;"));
		// split drops the trailing empty string, so "User App;Zeta System;" counts as 2.
		assertEquals(labels(screen).split(";").length + " Installed Applications", screen.getTitle().toString());
		View row = row(screen, "User App");
		// Details stay hidden until the name is clicked.
		assertEquals(View.GONE, row.findViewById(R.id.lblPName).getVisibility());
		row.findViewById(R.id.lblAppName).performClick();
		for (int id : new int[] { R.id.lblPName, R.id.lblVersionCode, R.id.lblVersionName, R.id.lblAppPath, R.id.lblAppDataDir, R.id.system_app_management_list_item_imgbutton_uninstall })
			assertEquals(View.VISIBLE, row.findViewById(id).getVisibility());
		assertEquals("com.example.user", ((TextView) row.findViewById(R.id.lblPName)).getText().toString());
		assertEquals("Version: 1.2", ((TextView) row.findViewById(R.id.lblVersionName)).getText().toString());
		assertEquals("Version Code: 12", ((TextView) row.findViewById(R.id.lblVersionCode)).getText().toString());
		assertEquals("/data/app/com.example.user-1.apk", ((TextView) row.findViewById(R.id.lblAppPath)).getText().toString());
		assertEquals("/data/data/com.example.user", ((TextView) row.findViewById(R.id.lblAppDataDir)).getText().toString());

		shadowOf(screen).clickMenuItem(R.id.system_app_management_menu_filter_location);
		// The filter dialog lists install folders; the item whose text is "/system/app/" is the
		// one clicked.
		ListView locations = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < locations.getAdapter().getCount(); i++)
			if (locations.getAdapter().getItem(i).toString().equals("/system/app/"))
				locations.performItemClick(null, i, i);
		Phone.idle();
		assertEquals("Zeta System;", labels(screen));
		assertEquals("1 Installed Applications", screen.getTitle().toString());
	}

	@Test
	public void rowActionsWipeDeleteBackUpAndUninstall() throws Exception {
		install("com.example.kiosk", "Kiosk", "/data/app/com.example.kiosk-1.apk");
		// Two million zero bytes put the data size in megabytes.
		Phone.sh("head -c 2000000 /dev/zero > /data/data/com.example.kiosk/files/big");
		ListActivity screen = open(R.id.system_main_layout_item_app_management);
		// megabytes of data, and a 'k' in the path: the button shows the size alone
		View kiosk = row(screen, "Kiosk");
		kiosk.findViewById(R.id.lblAppName).performClick();
		// The uninstall button opens the row's removal choices, among them the delete-data button
		// whose text carries the size.
		kiosk.findViewById(R.id.system_app_management_list_item_imgbutton_uninstall).performClick();
		String data = ((TextView) kiosk.findViewById(R.id.system_app_management_list_item_imgbutton_delete_data)).getText().toString();
		assertTrue(data, data.startsWith("Delete Data\n(") && data.endsWith("MB)") && !data.contains("/"));
		View row = row(screen, "User App");
		row.findViewById(R.id.lblAppName).performClick();
		row.findViewById(R.id.system_app_management_list_item_imgbutton_uninstall).performClick();
		TextView wipe = (TextView) row.findViewById(R.id.system_app_management_list_item_imgbutton_wipe_cache);
		assertEquals(View.VISIBLE, wipe.getVisibility());
		// The cache holds a file, so the size shown must not be zero.
		assertTrue(wipe.getText().toString(), wipe.getText().toString().startsWith("Wipe Cache\n(") && !wipe.getText().toString().contains("0kB"));
		wipe.performClick();
		assertEquals("Cache Wiped", ShadowToast.getTextOfLatestToast());
		assertFalse(new File("/data/data/com.example.user/cache/c").exists());
		assertFalse(new File("/data/data/com.example.user/databases/webview.db").exists());
		assertTrue(new File("/data/data/com.example.user/files/f").exists());

		// Each backup choice is waited on with Phone.settle before files are checked; the
		// app-and-data choice writes both the apk and the data folder under /sdcard/appbackup.
		row.findViewById(R.id.system_app_management_list_item_imgbutton_backup).performClick();
		row.findViewById(R.id.system_app_management_list_item_imgbutton_backup_app_data).performClick();
		Phone.settle();
		assertEquals("apk\n", RunCommand.ReadFromFile("/sdcard/appbackup/com.example.user-1.apk"));
		assertEquals("f\n", RunCommand.ReadFromFile("/sdcard/appbackup/data/com.example.user/files/f"));
		// Cleared so the app-only backup below can be shown to write no data folder.
		Phone.sh("rm -rf /sdcard/appbackup");
		row.findViewById(R.id.system_app_management_list_item_imgbutton_backup).performClick();
		row.findViewById(R.id.system_app_management_list_item_imgbutton_backup_app).performClick();
		Phone.settle();
		assertTrue(new File("/sdcard/appbackup/com.example.user-1.apk").isFile());
		assertFalse(new File("/sdcard/appbackup/data/com.example.user").exists());
		row.findViewById(R.id.system_app_management_list_item_imgbutton_backup).performClick();
		row.findViewById(R.id.system_app_management_list_item_imgbutton_backup_app_data_only).performClick();
		Phone.settle();
		assertTrue(new File("/sdcard/appbackup/data/com.example.user/files/f").isFile());

		row.findViewById(R.id.system_app_management_list_item_imgbutton_uninstall).performClick();
		row.findViewById(R.id.system_app_management_list_item_imgbutton_delete_data).performClick();
		assertEquals("Data Deleted", ShadowToast.getTextOfLatestToast());
		// Deleting data empties the data folder but keeps the folder itself.
		assertEquals(0, new File("/data/data/com.example.user").list().length);

		row.findViewById(R.id.system_app_management_list_item_imgbutton_uninstall).performClick();
		row.findViewById(R.id.system_app_management_list_item_imgbutton_keep_cache_data).performClick();
		assertEquals("User App Removed", ShadowToast.getTextOfLatestToast());
		assertFalse(new File("/data/app/com.example.user-1.apk").exists());
		// Keeping cache and data removes only the apk.
		assertTrue(new File("/data/data/com.example.user").isDirectory());
		assertFalse(labels(screen).contains("User App"));

		row = row(screen, "Zeta System");
		row.findViewById(R.id.lblAppName).performClick();
		row.findViewById(R.id.system_app_management_list_item_imgbutton_uninstall).performClick();
		// For the system app, removal with data also takes the apk off /system and deletes the
		// whole data folder.
		row.findViewById(R.id.system_app_management_list_item_imgbutton_remove_cache_data).performClick();
		Phone.settle();
		assertEquals("Zeta System and Data/Cache Removed", ShadowToast.getTextOfLatestToast());
		assertFalse(new File("/system/app/Zeta.apk").exists());
		assertFalse(new File("/data/data/com.example.system").exists());
	}

	@Test
	public void menuBacksUpAllAppsAndDeletesCaches() throws Exception {
		// Gives the dalvik-cache folder something to delete.
		Phone.sh("echo d > /data/dalvik-cache/data@app@x.dex");
		ListActivity screen = open(R.id.system_main_layout_item_app_management);
		shadowOf(screen).clickMenuItem(R.id.system_app_management_menu_backup_all_apps);
		Phone.confirm();
		assertEquals("App Backup Complete", ShadowToast.getTextOfLatestToast());
		assertTrue(new File("/sdcard/appbackup/com.example.user-1.apk").isFile());
		// Only the user app's apk is backed up; the system app's is not.
		assertFalse(new File("/sdcard/appbackup/Zeta.apk").exists());

		shadowOf(screen).clickMenuItem(R.id.system_app_management_menu_delete_all_apps_cache);
		Phone.confirm();
		assertEquals("All Cache Deleted", ShadowToast.getTextOfLatestToast());
		// The system app's cache folder is emptied, not removed, and the user app's webview.db
		// goes too.
		assertEquals(0, new File("/data/data/com.example.system/cache").list().length);
		assertFalse(new File("/data/data/com.example.user/databases/webview.db").exists());

		shadowOf(screen).clickMenuItem(R.id.system_app_management_menu_delete_dalvik_cache);
		Phone.confirm();
		assertEquals("Dalvik-Cache Deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(0, new File("/data/dalvik-cache").list().length);
	}

	/** A process on this machine named after the package, as Android names app processes. */
	private Process runApp(String pkg) throws Exception {
		// exec -a sets the process's first argument to pkg, so its /proc cmdline begins with pkg
		// and a NUL byte; the loop below waits for that for at most 100 tries of 50 ms, five
		// seconds.
		running = new ProcessBuilder("bash", "-c", "exec -a " + pkg + " sleep 120").start();
		// until exec has given it that name
		for (int i = 0; i < 100 && !new String(Files.readAllBytes(Paths.get("/proc/" + running.pid() + "/cmdline"))).startsWith(pkg + "\0"); i++)
			Thread.sleep(50);
		return running;
	}

	@Test
	public void runningAppsListsRunningAppsAndKillsOne() throws Exception {
		Process app = runApp("com.example.user");
		ListActivity screen = open(R.id.system_main_layout_item_running_process_viewer);
		// Only the process named after a known package is listed.
		assertEquals("User App;", labels(screen));
		View row = row(screen, "User App");
		assertEquals(String.valueOf(app.pid()), ((TextView) row.findViewById(R.id.system_app_management_list_item_textview_pid)).getText().toString());
		// On this screen clicking the name does not open details; it asks to kill, and confirming
		// ends the process and empties the list.
		row.findViewById(R.id.lblAppName).performClick();
		assertEquals(View.GONE, row.findViewById(R.id.lblPName).getVisibility());
		Phone.confirm();
		assertFalse(app.isAlive());
		assertEquals("", labels(screen));
	}

	@Test
	public void processViewerListsProcessesAndKillsTheChosenOne() throws Exception {
		// a service process, named with a colon
		Process service = new ProcessBuilder("bash", "-c", "exec -a com.example.user:remote sleep 120").start();
		Process app = runApp("com.example.user");
		// The process viewer is built directly rather than opened from the main screen.
		ListActivity screen = Robolectric.buildActivity(system_process_viewer.class).setup().get();
		ListView list = screen.getListView();
		int position = -1;
		// Items show a process's command line with its arguments, so the app reads
		// "com.example.user 120", while the service row reads differently and is not picked.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i).equals("com.example.user 120"))
				position = i;
		list.performItemClick(null, position, position);
		Phone.confirm();
		// waitFor lets the kill take effect before isAlive is checked.
		app.waitFor();
		assertFalse(app.isAlive());
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			assertFalse(list.getAdapter().getItem(i).equals("com.example.user 120"));
		// Killed here because running holds only the app.
		service.destroyForcibly();
	}

	@Test
	public void appKillerServiceKillsTheQueuedApps() throws Exception {
		Process app = runApp("com.example.user");
		Process other = new ProcessBuilder("bash", "-c", "exec -a com.example.other sleep 120").start();
		// The queue file in the app's files folder names one package per line; only the user app
		// is listed.
		RunCommand.WriteToFile(RuntimeEnvironment.getApplication().getFilesDir() + "/app_killer_queue", "com.example.user\n");
		Robolectric.buildService(system_app_killer_service.class).create();
		// Polls for up to five seconds for the service to kill it.
		for (int i = 0; i < 100 && app.isAlive(); i++)
			Thread.sleep(50);
		assertFalse(app.isAlive());
		// A package not in the queue is left running.
		assertTrue(other.isAlive());
		other.destroyForcibly();
	}
}
