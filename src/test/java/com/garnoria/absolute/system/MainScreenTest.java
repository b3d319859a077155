/*
 * Launches the app's main screen under Robolectric and checks its start-up work, the counts and
 * sizes it shows, the tools each item opens, and its menus. Anything the screen downloads comes
 * from a served folder. Preferences live in the shared file com.garnoria.absolute.system, reached
 * through prefs(), so tests can seed values before a launch and check them after. Several tests
 * first change the simulated device, such as installed packages, the external storage state, the
 * hosts file or the USB debugging setting, and then launch so the screen reads that state.
 */
package com.garnoria.absolute.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Rule
	public Phone.ServedFolder server = new Phone.ServedFolder();

	@Before
	public void setUp() throws Exception {
		// Each test gets an empty goodies folder on the server, so tests only add the files they
		// need into it.
		Phone.fresh();
		new File(server.getRoot(), "goodies").mkdirs();
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.garnoria.absolute.system", 0);
	}

	@Test
	public void startUpInstallsTheBundledToolsAndShowsTheQuickMessage() throws Exception {
		Activity main = Phone.launch();
		Phone.settle();
		// Each bundled tool is copied from assets into the files dir: busybox from
		// files/busybox-1.15.3 and toolbox from files/toolbox. The copy must be executable and
		// byte-equal to its asset.
		for (String tool : new String[] { "busybox", "toolbox" }) {
			File copy = new File(main.getFilesDir(), tool);
			assertTrue(tool, copy.canExecute());
			InputStream asset = main.getAssets().open(tool.equals("busybox") ? "files/busybox-1.15.3" : "files/toolbox");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			RunCommand.copy(asset, bytes);
			assertArrayEquals(bytes.toByteArray(), Files.readAllBytes(copy.toPath()));
			// runnable by all, writable by this app alone
			assertEquals(tool, "rwxr-xr-x", java.nio.file.attribute.PosixFilePermissions.toString(Files.getPosixFilePermissions(copy.toPath())));
		}
		// Start-up also sets superuser_apk_installed, stores a busybox version string, and stores
		// the device name in lower case.
		assertTrue(prefs().getBoolean("superuser_apk_installed", false));
		assertTrue(prefs().getString("busybox_installed_by_app_version", ""), prefs().getString("busybox_installed_by_app_version", "").startsWith("BusyBox"));
		assertEquals(android.os.Build.DEVICE.toLowerCase(), prefs().getString("device", ""));
		assertEquals("Quick Message", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
		// shown once per version
		ShadowDialog.reset();
		// A second launch of the same version shows no dialog.
		Phone.launch();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void dashboardShowsWhatIsOnThePhone() throws Exception {
		// Package names are made from each path: take the last segment, drop .apk, lower-case it
		// and remove -1. So /data/app/com.example.one-1.apk gives com.example.one, and
		// /system/app/Phone.apk gives phone. The two under /data/app count as data apps and the
		// one under /system/app as a system app.
		for (String pkg : new String[] { "/data/app/com.example.one-1.apk", "/data/app/com.example.two-1.apk", "/system/app/Phone.apk" }) {
			PackageInfo info = new PackageInfo();
			info.packageName = pkg.substring(pkg.lastIndexOf('/') + 1, pkg.length() - 4).toLowerCase().replace("-1", "");
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = info.packageName;
			info.applicationInfo.sourceDir = pkg;
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		}
		// One backed-up apk, plus 3072 NUL characters of backed-up data, which are 3072 bytes and
		// shown as 3 kB.
		Phone.write("/sdcard/appbackup/com.example.one.apk", "apk");
		Phone.write("/sdcard/appbackup/data/com.example.one/files/a", new String(new char[3072]));
		// One font folder and one boot animation folder give the (1) counts, and the
		// last-installed names come from the two preferences seeded below.
		Phone.write("/sdcard/goodies/fonts/Comic/DroidSans.ttf", "ttf");
		Phone.write("/sdcard/goodies/bootanimations/Stars/Stars.zip", "zip");
		prefs().edit().putString("font_installer_last_installed_font", "Comic").putString("boot_animation_installer_last_installed_boot_animation", "Stars").commit();
		Phone.sh("mount -o remount,rw /system; printf '127.0.0.1 localhost\\n127.0.0.1 ads.example\\n127.0.0.1 track.example\\n' > /system/etc/hosts; mount -o remount,ro /system");

		Activity main = Phone.launch();
		Phone.settle();
		assertEquals("2", Phone.text(main, R.id.system_main_layout_item_app_management_text_data_app_count_label));
		assertEquals("1", Phone.text(main, R.id.system_main_layout_item_app_management_text_system_app_count_label));
		assertEquals("1", Phone.text(main, R.id.system_main_layout_item_app_management_text_backed_up_app_count_label));
		assertEquals("3 kB", Phone.text(main, R.id.system_main_layout_item_app_management_text_backed_up_data_count_label));
		assertEquals("Downloaded Fonts - (1)", Phone.text(main, R.id.system_main_list_view_list_item_textview_downloaded_fonts));
		assertEquals("Downloaded Boot Animations - (1)", Phone.text(main, R.id.system_main_list_view_list_item_textview_downloaded_boot_animations));
		assertEquals("Last Installed: Comic", Phone.text(main, R.id.system_main_list_view_list_item_textview_last_installed_font));
		assertEquals("Last Installed: Stars", Phone.text(main, R.id.system_main_list_view_list_item_textview_last_installed_boot_animation));
		assertEquals("ON", Phone.text(main, R.id.system_main_list_view_list_item_image_adblock_status));
		assertEquals("# of blocked AD URLs - (3)", Phone.text(main, R.id.system_main_list_view_list_item_textview_blocked_ad_count));
		// Any running process count above zero passes.
		assertTrue(Integer.parseInt(Phone.text(main, R.id.system_main_list_view_list_item_text_running_processes_count)) > 0);
		assertTrue(Phone.text(main, R.id.system_main_layout_item_file_browser_text_system_link).startsWith("[/system] (64.0MB)"));
		assertTrue(Phone.text(main, R.id.system_main_layout_item_file_browser_text_data_link).startsWith("[/data] (64.0MB)"));
		assertTrue(Phone.text(main, R.id.system_main_layout_item_file_browser_text_cache_link).startsWith("[/cache] (16.0MB)"));
		assertTrue(Phone.text(main, R.id.system_main_layout_item_file_browser_text_sdcard_link).startsWith("[/sdcard] (64.0MB)"));
	}

	@Test
	public void itemsOpenTheirToolsWithTheirExtras() throws Exception {
		Activity main = Phone.launch();
		// Each row is the view id to click, the activity it must start, and an optional string
		// extra with its value. The file browser also gets the int extra INTENT set to 4, the
		// value the older-browser test passes as well.
		Object[][] items = {
				{ R.id.system_main_layout_item_file_browser, system_file_browser_new.class, "CURDIR", "/" },
				{ R.id.system_main_layout_item_app_management, system_app_management.class, "operation", "app_management" },
				{ R.id.system_main_layout_item_running_process_viewer, system_app_management.class, "operation", "process_viewer" },
				{ R.id.system_main_layout_item_download_boot_animation, system_goodies_boot_animation_installer.class, null, null },
				{ R.id.system_main_list_view_list_item_textview_downloaded_boot_animations, system_goodies_boot_animation_downloaded_installer.class, null, null },
				{ R.id.system_main_layout_item_bootanimation_zip_editor, system_goodies_bootanimation_zip_editor.class, null, null },
				{ R.id.system_main_layout_item_download_font, system_goodies_font_installer.class, null, null },
				{ R.id.system_main_layout_item_buildprop_editor, system_build_prop_editor.class, null, null },
				{ R.id.system_main_layout_item_sqlite3_database_viewer, system_sqlite_database_viewer.class, "INTENT", "DB_VIEWER" } };
		for (Object[] item : items) {
			main.findViewById((Integer) item[0]).performClick();
			// getNextStartedActivity consumes the intent it returns, so each click is checked
			// against its own start.
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(((Class<?>) item[1]).getName(), intent.getComponent().getClassName());
			if (item[2] != null)
				assertEquals(item[3], intent.getStringExtra((String) item[2]));
			if (item[1] == system_file_browser_new.class)
				assertEquals(4, intent.getIntExtra("INTENT", 0));
		}
	}

	@Test
	public void itemsThatNeedTheSdcardToastWithoutIt() throws Exception {
		// MEDIA_SHARED makes external storage unavailable to the app, so each of the five items
		// must start nothing and show the same toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
		Activity main = Phone.launch();
		for (int id : new int[] { R.id.system_main_layout_item_download_boot_animation, R.id.system_main_layout_item_download_font,
				R.id.system_main_layout_item_bootanimation_zip_editor, R.id.system_main_layout_item_adblocker, R.id.system_main_layout_item_common_questions }) {
			main.findViewById(id).performClick();
			assertNull(shadowOf(main).getNextStartedActivity());
			assertEquals("SDCard is Unavailable or Mounted! Please UnMount before using this feature.", ShadowToast.getTextOfLatestToast());
		}
	}

	/**
	 * Writes a zip file holding a single named entry with the given text.
	 */
	private static void zip(File zip, String name, String content) throws Exception {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry(name));
		out.write(content.getBytes());
		out.close();
	}

	@Test
	public void adBlockDownloadsEnablesAndDisablesTheBlockList() throws Exception {
		// The served zip holds one entry named hostsblock with three host lines.
		zip(new File(server.getRoot(), "goodies/hostsblock.zip"), "hostsblock", "127.0.0.1 localhost\n127.0.0.1 ads.example\n127.0.0.1 track.example\n");
		Activity main = Phone.launch();
		Phone.settle();
		main.findViewById(R.id.system_main_layout_item_adblocker).performClick();
		Dialog options = ShadowDialog.getLatestDialog();
		// Enabling before anything has been downloaded only shows a toast.
		options.findViewById(R.id.system_adblock_dialog_options_item_button_enable).performClick();
		assertEquals("Please Download the hostsblock list first.", ShadowToast.getTextOfLatestToast());

		// Download leaves the unpacked list at /sdcard/goodies/hostsblock and deletes the
		// temporary zip.
		options.findViewById(R.id.system_adblock_dialog_options_item_button_download).performClick();
		Phone.settle();
		assertTrue(new File("/sdcard/goodies/hostsblock").isFile());
		assertFalse(new File("/sdcard/goodies/tmp/hostsblock.zip").exists());

		// Enabling writes the list into the hosts file and updates the status and count on the
		// main screen, and /system must be mounted read-only again afterwards.
		options.findViewById(R.id.system_adblock_dialog_options_item_button_enable).performClick();
		Phone.settle();
		assertEquals(3, RunCommand.getHostsBlockCount());
		assertEquals("ON", Phone.text(main, R.id.system_main_list_view_list_item_image_adblock_status));
		assertEquals("# of blocked AD URLs - (3)", Phone.text(main, R.id.system_main_list_view_list_item_textview_blocked_ad_count));
		assertTrue(Phone.sh("grep ' /system ' /proc/mounts").contains(" ro,"));

		// Disabling leaves a hosts file with only the tab-separated localhost line, turns the
		// status OFF with a count of 1, and stores adblock_on as false.
		options.findViewById(R.id.system_adblock_dialog_options_item_button_disable).performClick();
		Phone.settle();
		assertEquals("127.0.0.1\t\t    localhost\n", RunCommand.ReadFromFile("/system/etc/hosts"));
		assertEquals("OFF", Phone.text(main, R.id.system_main_list_view_list_item_image_adblock_status));
		assertEquals("# of blocked AD URLs - (1)", Phone.text(main, R.id.system_main_list_view_list_item_textview_blocked_ad_count));
		assertFalse(prefs().getBoolean("adblock_on", true));
	}

	/**
	 * Resets ShadowDialog, clicks the item and settles so any download has finished, then returns
	 * the dialog that opened.
	 */
	private Dialog openCommonQuestions(Activity main) throws Exception {
		ShadowDialog.reset();
		main.findViewById(R.id.system_main_layout_item_common_questions).performClick();
		Phone.settle();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void commonQuestionsDownloadOnceAndToggleAnswers() throws Exception {
		File list = new File(server.getRoot(), "goodies/common_questions.zip");
		// Each entry is a brace block holding a question: line and an answer: line; the served
		// file is plain text despite its .zip name.
		Phone.write(list.getPath(), "{\nquestion:Is it rooted?\nanswer:It needs su.\n}\n{\nquestion:Where are fonts?\nanswer:On the sdcard.\n}\n");
		Activity main = Phone.launch();
		Phone.settle();
		ListView questions = (ListView) openCommonQuestions(main).findViewById(R.id.system_common_questions_dialog_list_view_settings);
		assertEquals(2, questions.getAdapter().getCount());
		// getView builds row 1 straight from the adapter, so the dialog's list does not need to be
		// laid out.
		View row = questions.getAdapter().getView(1, null, questions);
		TextView answer = (TextView) row.findViewById(R.id.system_common_questions_dialog_list_item_textview_answer);
		assertEquals("Where are fonts?", ((TextView) row.findViewById(R.id.system_common_questions_dialog_list_item_textview_question)).getText().toString());
		assertEquals("On the sdcard.", answer.getText().toString());
		// Answers start hidden, and each tap on the question toggles them.
		assertEquals(View.GONE, answer.getVisibility());
		row.findViewById(R.id.system_common_questions_dialog_list_item_textview_question).performClick();
		assertEquals(View.VISIBLE, answer.getVisibility());
		row.findViewById(R.id.system_common_questions_dialog_list_item_textview_question).performClick();
		assertEquals(View.GONE, answer.getVisibility());

		// same size on the server: the local copy is kept
		Phone.write("/sdcard/goodies/questions/common_questions", "{\nquestion:Is it rooted?\nanswer:It needs SU.\n}\n{\nquestion:Where are fonts?\nanswer:On the sdcard.\n}\n");
		// su. and SU. have the same length, so the local copy's size still matches the server's
		// and the edited answer survives the reopen.
		openCommonQuestions(main);
		assertTrue(RunCommand.ReadFromFile("/sdcard/goodies/questions/common_questions").contains("SU."));
		// a changed size: downloaded again
		Phone.write(list.getPath(), "{\nquestion:Is it rooted?\nanswer:It needs su!!\n}\n");
		// The served file now has one entry and a different size, so the reopen downloads it again
		// and lists 1.
		questions = (ListView) openCommonQuestions(main).findViewById(R.id.system_common_questions_dialog_list_view_settings);
		assertEquals(1, questions.getAdapter().getCount());
	}

	@Test
	public void a2sdShowsAndSetsTheInstallLocation() throws Exception {
		// With USB debugging on, the dialog reads the current install location. Location 2 ticks
		// the sd box, and ticking internal sets location 1 and shows a toast.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ADB_ENABLED, "1");
		Phone.sh("pm setInstallLocation 2");
		Activity main = Phone.launch();
		main.findViewById(R.id.system_main_layout_item_a2sd).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(((CheckBox) dialog.findViewById(R.id.chka2sd_sd)).isChecked());
		assertFalse(((CheckBox) dialog.findViewById(R.id.chka2sd_internal)).isChecked());
		dialog.findViewById(R.id.chka2sd_internal).performClick();
		assertEquals("a2sd set to internal", ShadowToast.getTextOfLatestToast());
		assertTrue(Phone.sh("pm getInstallLocation").startsWith("1"));
	}

	@Test
	public void a2sdWithoutUsbDebuggingAsksToEnableIt() throws Exception {
		// With debugging off, the dialog offers to open the development settings screen instead.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ADB_ENABLED, "0");
		Activity main = Phone.launch();
		main.findViewById(R.id.system_main_layout_item_a2sd).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("USB Debugging not Enabled.", shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.settle();
		assertEquals("com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS", shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void menuReachesTheToolboxAndMailsTheLogcat() throws Exception {
		Activity main = Phone.launch();
		Phone.settle();
		// Each reboot choice appends a line to reboot_request, so two clicks leave both commands
		// in order.
		shadowOf(main).clickMenuItem(R.id.system_main_reboot_device);
		shadowOf(main).clickMenuItem(R.id.system_main_reboot_recovery);
		assertEquals("reboot \nreboot recovery\n", RunCommand.ReadFromFile(main.getFilesDir() + "/reboot_request"));

		ShadowDialog.reset();
		// The settings dialog lists the preferences as key = value lines.
		shadowOf(main).clickMenuItem(R.id.system_main_setting);
		ListView settings = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.system_main_dialog_settings_listview_settings);
		StringBuilder dump = new StringBuilder();
		for (int i = 0; i < settings.getAdapter().getCount(); i++)
			dump.append(settings.getAdapter().getItem(i)).append('\n');
		assertTrue(dump.toString(), dump.toString().contains("superuser_apk_installed = true"));

		shadowOf(main).clickMenuItem(R.id.system_main_about);
		assertEquals("About", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());

		// The logcat is saved to /sdcard/as_logcat.txt and attached to an ACTION_SEND intent
		// wrapped in a chooser.
		shadowOf(main).clickMenuItem(R.id.system_main_send_logcat);
		assertTrue(new File("/sdcard/as_logcat.txt").length() > 0);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("file:///sdcard/as_logcat.txt", mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());

		// The mail subject names the lower-cased device, and the body includes the same key =
		// value preference dump.
		shadowOf(main).clickMenuItem(R.id.system_main_email_me);
		mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Absolute_System:User_Email:DEVICE:" + android.os.Build.DEVICE.toLowerCase()));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("superuser_apk_installed = true"));
	}
}
