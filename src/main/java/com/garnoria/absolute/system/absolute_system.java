/*
 * Runs the main dashboard screen of a root toolkit. On creation it checks for root support files,
 * copies helper binaries from the app assets into private storage, and records device and storage
 * facts in one shared preferences store that the other methods read and write for diagnostics.
 * Each resume with the SD card available starts a GetSystemInfo thread. That thread gathers mount
 * usage, app counts, backup sizes, downloaded goodies and ad-block state, and posts each result to
 * the views through runOnUiThread. myClickHandler routes taps on dashboard items to other screens,
 * or to dialogs that run shell commands and downloads on background threads, while the options
 * menu reboots, shows a dump of the stored preferences and builds e-mail intents carrying that
 * same dump.
 */
package com.garnoria.absolute.system;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class absolute_system extends Activity {

	/**
	 * Passed as the "INTENT" extra when the file browser is opened from the root browser item.
	 */
	private final int FB_INTENT_SYSTEM_FILE_BROWSER = 4;

	/**
	 * Compared with the stored "version_code" preference in onCreate; when they differ the message
	 * dialog is shown once and the stored value is set to this one.
	 */
	private final int ABSOLUTE_SYSTEM_VERSION = 106;
	/**
	 * Opened in onCreate under the package name in private mode; dump reads the same store, so
	 * every key written here appears in the settings dialog and in the e-mailed info dump.
	 */
	SharedPreferences prefs;
	/**
	 * Static so the static EfficientAdapter can read it; replaced wholesale each time the common
	 * questions dialog is built, and each entry holds a question and an answer joined by a blank
	 * line.
	 */
	static ArrayList<String> arrayQuestionAnswer = new ArrayList<String>();

	/**
	 * Recreated on every onResume that passes the SD card check, and interrupted in onPause and
	 * onDestroy.
	 */
	GetSystemInfo getSystemInfo;
	boolean isAppRunning = false;

	TextView tvDataAppsCount;
	TextView tvSystemAppsCount;
	TextView tvAdBlockStatus;
	TextView tvRunningProcessesCount;
	TextView tvBackedUpAppsCount;
	TextView tvBackedUpDataSize;
	TextView tvDownloadedFonts;
	TextView tvDownloadedBootAnimations;
	TextView tvLastFontInstalled;
	TextView tvLastBootAnimationInstalled;
	TextView tvBlockedAdHosts;

	/**
	 * Custom views fed with the size, used and free values that GetSystemInfo parses from df
	 * output.
	 */
	system_draw_view_test tvFileBrowserLinkSdCard;
	system_draw_view_test tvFileBrowserLinkSystem;
	system_draw_view_test tvFileBrowserLinkData;
	system_draw_view_test tvFileBrowserLinkCache;

	String sdCardMount;
	/**
	 * Null means no usable SD card; it is set from the external storage directory in onCreate and
	 * onResume, and every SD-dependent click path checks it before building paths.
	 */
	String strSdCardMountPoint = null;
	boolean isSdAvailable = false;
	String strDevice = "";
	
	/**
	 * Incremented by getFileSize for each folder and file visited; nothing shown resets them, so
	 * the counts keep growing across repeated calls.
	 */
	int totalFolder = 0;
	int totalFile = 0;
	/**
	 * Kept as a field so the anonymous button listeners can dismiss the dialog they belong to.
	 */
	Dialog adblockDialog;

	/**
	 * Builds a text listing of every stored preference, writing each one as a "key = value" line
	 * followed by a blank line, so callers can split on a blank line to get one entry per piece. A
	 * key whose value is null gets only a single line break and so joins the entry after it when
	 * split that way. Used by the settings dialog and by both e-mail intents.
	 */
	public static StringBuilder dump(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.garnoria.absolute.system", Context.MODE_PRIVATE);
		StringBuilder output = new StringBuilder();
		output.append("\n\n");
		for (Map.Entry<String, ?> entry : sharedPrefs.getAll().entrySet()) {
			Object val = entry.getValue();
			if (val == null) {
				output.append(String.format("%s = <null>%n", entry.getKey()));
			} else {
				output.append(String.format("%s = %s%n%n", entry.getKey(), val.toString()));
			}
		}
		output.append("\n");
		return output;
	}
	
	public static final String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Formats the current local time with DATE_FORMAT_NOW for the e-mail subjects; a new
	 * SimpleDateFormat is made per call, so no formatter instance is shared between calls.
	 */
	public static String now() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
		return sdf.format(cal.getTime());
	}

	/**
	 * Copies the bundled busybox binary from assets into the app's files directory and marks it
	 * executable. Returns true when a copy of the same length is already present or the new copy
	 * succeeds, and false after showing a toast on any I/O failure. The asset's available() count
	 * is taken as its full size, both to decide whether to copy and to size the chunks.
	 */
	public boolean installBusyBoxLocal() {
		boolean result = false;
		try {
			InputStream ins = getAssets().open("files/busybox-1.15.3");
			int size = ins.available();
			// The copy is skipped when a file of the same length already exists, so repeated
			// launches only open and close the asset.
			if (!new File(getFilesDir(), "busybox").isFile()
					|| size != new File(getFilesDir(), "busybox").length()) {
				int bytesRead = 0;
				byte[] buffer;
				// Opened in world-readable mode so the copied binary can be read outside the app's
				// own process.
				FileOutputStream fos = openFileOutput("busybox",
						Context.MODE_WORLD_READABLE);

				// read the source file 4K at a time, writing to the output file
				// as we go
				while (bytesRead != size) {
					// Chunks are 4096 bytes except the last, which is sized to what remains; for a
					// 10000 byte asset the buffers are 4096, 4096 and 1808, and bytesRead ends
					// exactly at size, so the loop stops.
					if (size - bytesRead < 4096) {
						buffer = new byte[size - bytesRead];
						bytesRead += size - bytesRead;
					} else {
						buffer = new byte[4096];
						bytesRead += 4096;
					}
					// readFully fills the whole buffer, where one read may return fewer bytes
					new java.io.DataInputStream(ins).readFully(buffer);
					fos.write(buffer);
				}
				ins.close();
				fos.close();
				// Mode 755 is applied first with the system toolbox, then again with whichever
				// system busybox exists, checking /system/bin before /system/xbin.
				RunCommand.runShell("/system/bin/toolbox chmod 755 "
						+ getFilesDir().toString() + "/busybox");
				if (new File("/system/bin/", "busybox").isFile())
					RunCommand.runShell("/system/bin/busybox chmod 755 "
							+ getFilesDir().toString() + "/busybox");
				else if (new File("/system/xbin/", "busybox").isFile())
					RunCommand.runShell("/system/xbin/busybox chmod 755 "
							+ getFilesDir().toString() + "/busybox");
			} else
				ins.close();
			// Reached both after a fresh copy and when the existing copy already matched.
			result = true;
		} catch (FileNotFoundException e) {
			// The exception text is shown in a toast and false is returned; onCreate reacts to
			// false by falling back to a system busybox.
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
			result = false;
			e.printStackTrace();
		} catch (IOException e) {
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
			result = false;
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Applies the same procedure as installBusyBoxLocal to the bundled toolbox asset; the copy it
	 * leaves in the files directory is what the reboot menu items run.
	 */
	public boolean installToolBoxLocal() {
		boolean result = false;
		try {
			InputStream ins = getAssets().open("files/toolbox");
			int size = ins.available();
			if (!new File(getFilesDir(), "toolbox").isFile()
					|| size != new File(getFilesDir(), "toolbox").length()) {
				int bytesRead = 0;
				byte[] buffer;
				FileOutputStream fos = openFileOutput("toolbox",
						Context.MODE_WORLD_READABLE);

				// read the source file 4K at a time, writing to the output file
				// as we go
				while (bytesRead != size) {
					if (size - bytesRead < 4096) {
						buffer = new byte[size - bytesRead];
						bytesRead += size - bytesRead;
					} else {
						buffer = new byte[4096];
						bytesRead += 4096;
					}
					// readFully fills the whole buffer, where one read may return fewer bytes
					new java.io.DataInputStream(ins).readFully(buffer);
					fos.write(buffer);
				}
				ins.close();
				fos.close();
				RunCommand.runShell("/system/bin/toolbox chmod 755 "
						+ getFilesDir().toString() + "/toolbox");
				if (new File("/system/bin/", "busybox").isFile())
					RunCommand.runShell("/system/bin/busybox chmod 755 "
							+ getFilesDir().toString() + "/toolbox");
				else if (new File("/system/xbin/", "busybox").isFile())
					RunCommand.runShell("/system/xbin/busybox chmod 755 "
							+ getFilesDir().toString() + "/toolbox");
			} else
				ins.close();
			result = true;
		} catch (FileNotFoundException e) {
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
			result = false;
			e.printStackTrace();
		} catch (IOException e) {
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
			result = false;
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * When the first flag from RunCommand.checkSdStorage() is true, starts a fresh GetSystemInfo
	 * thread at minimum priority. The mount point is filled in first because the thread builds all
	 * its SD paths from it. When the card is unavailable the mount point is cleared instead, which
	 * makes the SD-dependent click handlers show their error toast.
	 */
	@Override
    protected void onResume() {
        super.onResume();
        // Index 0 of the returned flags is the only one used in this class, as the SD card
        // availability test.
        if (RunCommand.checkSdStorage()[0]){
            if (strSdCardMountPoint == null) {
                strSdCardMountPoint = Environment.getExternalStorageDirectory().toString();
            }

			getSystemInfo = new GetSystemInfo();
			getSystemInfo.setPriority(Thread.MIN_PRIORITY);
			// The thread was created two lines above, so its state is always NEW here and start
			// runs.
			if (getSystemInfo.getState() == Thread.State.NEW)
				getSystemInfo.start();

		} else {
			Toast.makeText(this, "SDCard is Unavailable or Mounted! Please UnMount before using Some Features", Toast.LENGTH_LONG).show();
			// Clearing the field makes the click handlers treat the card as missing until a later
			// resume finds it again.
			strSdCardMountPoint = null;
		}
		
	}
	
	/**
	 * Only sends an interrupt to the current info thread; the null check covers a pause before any
	 * resume has created one.
	 */
	@Override
    protected void onPause() {
        super.onPause();
		if (getSystemInfo != null)
			getSystemInfo.interrupt();
	}
	
	/**
	 * Same interrupt as onPause, for the case where the activity is destroyed while a scan is
	 * still running.
	 */
	@Override
    protected void onDestroy() {
        super.onDestroy();
		if (getSystemInfo != null)
			getSystemInfo.interrupt();
	}	

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Binds the dashboard views, then runs the setup steps in order: the root package check,
		// the helper binary install, the device name and SD card state written to preferences, and
		// finally one-time checks run on background threads.
		super.onCreate(savedInstanceState);
		// Views must be looked up after setContentView; afterwards they are touched only from the
		// UI thread, either in click handlers or in runnables posted by GetSystemInfo.
		setContentView(R.layout.system_main_view);
		
		tvDataAppsCount = (TextView) findViewById(R.id.system_main_layout_item_app_management_text_data_app_count_label);
		tvSystemAppsCount = (TextView) findViewById(R.id.system_main_layout_item_app_management_text_system_app_count_label);
        tvAdBlockStatus = (TextView) findViewById(R.id.system_main_list_view_list_item_image_adblock_status);
		tvBackedUpAppsCount = (TextView) findViewById(R.id.system_main_layout_item_app_management_text_backed_up_app_count_label);
		tvBackedUpDataSize = (TextView) findViewById(R.id.system_main_layout_item_app_management_text_backed_up_data_count_label);
		tvRunningProcessesCount = (TextView) findViewById(R.id.system_main_list_view_list_item_text_running_processes_count);
        tvDownloadedBootAnimations = (TextView) findViewById(R.id.system_main_list_view_list_item_textview_downloaded_boot_animations);
        tvDownloadedFonts = (TextView) findViewById(R.id.system_main_list_view_list_item_textview_downloaded_fonts);
        tvLastFontInstalled = (TextView) findViewById(R.id.system_main_list_view_list_item_textview_last_installed_font);
        tvLastBootAnimationInstalled = (TextView) findViewById(R.id.system_main_list_view_list_item_textview_last_installed_boot_animation);
        tvBlockedAdHosts = (TextView) findViewById(R.id.system_main_list_view_list_item_textview_blocked_ad_count);
        tvFileBrowserLinkSdCard = (system_draw_view_test) findViewById(R.id.system_main_layout_item_file_browser_text_sdcard_link);
        tvFileBrowserLinkSystem = (system_draw_view_test) findViewById(R.id.system_main_layout_item_file_browser_text_system_link);
        tvFileBrowserLinkData = (system_draw_view_test) findViewById(R.id.system_main_layout_item_file_browser_text_data_link);
        tvFileBrowserLinkCache = (system_draw_view_test) findViewById(R.id.system_main_layout_item_file_browser_text_cache_link);
        prefs = getSharedPreferences("com.garnoria.absolute.system", Context.MODE_PRIVATE);

		// Any of four file names under /system/app counts as present; the result is only stored
		// and toasted, and setup continues either way.
		if ((new File("/system/app/Superuser.apk").isFile())
				|| (new File("/system/app/SuperUser.apk").isFile())
				|| (new File("/system/app/superuser.apk").isFile())
				|| (new File("/system/app/com.noshufou.android.su.apk")
						.isFile())) {
			// commit writes the preference synchronously before the next step.
			prefs.edit().putBoolean("superuser_apk_installed", true).commit();
		} else {
			Toast.makeText(
					this,
					"/system/app/Superuser.apk not found!\nAre you rooted?\n\nApp might not work if you don't have Superuser.apk installed.\n\nEmail me if you are rooted and getting this message! Thanks :)",
					Toast.LENGTH_LONG).show();
			prefs.edit().putBoolean("superuser_apk_installed", false).commit();
		}

        // The toolbox copy result is not checked; setup goes on to busybox regardless.
        installToolBoxLocal();

		// When the bundled copy cannot be written, a system busybox is copied into the files
		// directory instead, checking /system/bin before /system/xbin; with neither present the
		// activity is finished.
		if (installBusyBoxLocal()) {
			prefs.edit().putBoolean("busybox_installed_by_app", true).commit();
		} else {
			prefs.edit().putBoolean("busybox_installed_by_app", false).commit();
			if (new File("/system/bin/busybox").isFile()
					|| new File("/system/xbin/busybox").isFile()) {
                if (new File("/system/bin", "busybox").isFile()) {
                    RunCommand.runSystemReturn("cp -f /system/bin/busybox "
                            + getFilesDir() + "/busybox", true, false, null, null);
                    RunCommand.runSystemReturn("chmod 755 " + getFilesDir()
                            + "/busybox", true, false, null, null);
                } else if (new File("/system/xbin", "busybox").isFile()) {
                    RunCommand.runSystemReturn("cp -f /system/xbin/busybox "
                            + getFilesDir() + "/busybox", true, false, null, null);
                    RunCommand.runSystemReturn("chmod 755 " + getFilesDir()
                            + "/busybox", true, false, null, null);
                }
			} else {
				Toast.makeText(this, "Busybox not found! Install busybox and come back",
						Toast.LENGTH_LONG).show();
				prefs.edit().putBoolean("busybox_binary_installed", false).commit();
				// finish() does not return from onCreate, so the remaining steps below still run
				// after it.
				this.finish();
			}
		}
		
		// Stored under "device", which the e-mail menu item reads for its subject line.
		strDevice = RunCommand.getDevice();
		prefs.edit().putString("device", strDevice).commit();

        if (!RunCommand.checkSdStorage()[0]) {
            Toast.makeText(this, "/sdcard/ is Unavailable or Mounted! Please UnMount before using Some Features", Toast.LENGTH_LONG).show();
            isSdAvailable = false;
            prefs.edit().putBoolean("sdcard_is_available", false).commit();
        } else {
            prefs.edit().putBoolean("sdcard_is_available", true).commit();
            // Stored so the dump and other screens see the same mount point as this activity.
            strSdCardMountPoint = Environment.getExternalStorageDirectory().toString();
            prefs.edit().putString("sdcard_mount_point", strSdCardMountPoint).commit();
            isSdAvailable = true;
            // The default of 0 differs from ABSOLUTE_SYSTEM_VERSION on a fresh install, so the
            // message shows on first run and again whenever that constant changes.
            int intVersionCode = prefs.getInt("version_code", 0);
            if (intVersionCode != ABSOLUTE_SYSTEM_VERSION) {
                new AlertDialog.Builder(this)
                        .setTitle("Quick Message")
                        .setMessage(
                                "[2011.06.25]\n"
                                        + "\t+Added a favorites option to the Font and Boot Animation Downloaders, I'll work on expanding it to be able to see others Favorites eventually.\n\n"
                                        + "[2011.06.26]\n"
                                        + "\t+Changed some code in the App Management, as i'm still seeing a few FC's but no one is emailing me! If this does/doesn't fix it let me know please! :)\n\n"
                                        + "I'd love to get it working for you but it's hard to debug without knowing your Device Status, such as what it is, is it rooted etc. EMAIL ME! :)\n\n"
                                        + "[Message]\n\t-Email any Errors or Comments to dev@mail.example\n")
                        .setPositiveButton(android.R.string.ok, null).show();
                prefs.edit().putInt("version_code", ABSOLUTE_SYSTEM_VERSION).commit();
            }
            // The bundled busybox version is probed only until a stored value begins with
            // "BusyBox". Running the binary without arguments and keeping its first output line
            // gives that value, so output that starts differently is stored and the probe repeats
            // on a later launch.
            if (!(prefs.getString("busybox_installed_by_app_version", "empty").startsWith("BusyBox"))) {
                new Thread(new Runnable() {
                    public void run() {
                        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                        String strBusyboxVersion = RunCommand.runShell("/data/data/com.garnoria.absolute.system/files/busybox");
                        // Only the first line of the output is kept; output without a line break
                        // is stored whole.
                        if (strBusyboxVersion.indexOf('\n') != -1) {
                            strBusyboxVersion = strBusyboxVersion.substring(0,
                                    strBusyboxVersion.indexOf('\n'));
                            prefs.edit().putString("busybox_installed_by_app_version", strBusyboxVersion).commit();
                        } else
                            prefs.edit().putString("busybox_installed_by_app_version", strBusyboxVersion).commit();
                    }
                }).start();
            }
            // Same probe for whatever busybox the shell finds on its path, stored under a separate
            // key from the bundled one.
            if (!(prefs.getString("busybox_installed_on_device", "empty").startsWith("BusyBox"))) {
                new Thread(new Runnable() {
                    public void run() {
                        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                        String strBusyboxVersion = RunCommand.runShell("busybox");
                        if (strBusyboxVersion.indexOf('\n') != -1) {
                            strBusyboxVersion = strBusyboxVersion.substring(0,
                                    strBusyboxVersion.indexOf('\n'));
                            prefs.edit().putString("busybox_installed_on_device", strBusyboxVersion).commit();
                        } else
                            prefs.edit().putString("busybox_installed_on_device", strBusyboxVersion).commit();
                    }
                }).start();
            }
            // The ":" prefix marks the value as already recorded, even when the installer name is
            // null, since ":" + null becomes ":null" and still starts with ":".
            if (!(prefs.getString("installed_with", "empty").startsWith(":"))) {
                new Thread(new Runnable() {
                    public void run() {
                        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                        prefs.edit().putString(
                                "installed_with", ":"
                                        + getPackageManager()
                                        .getInstallerPackageName(
                                                "com.garnoria.absolute.system"))
                                .commit();
                    }
                }).start();
            }
        }

	}

    /**
     * Sums file lengths recursively. A plain file returns its own length, and a directory whose
     * listing is null counts as 0. Example: a folder with files of 100 and 200 bytes and a
     * subfolder holding a 50 byte file gives 350.
     */
    public long getDirSize(File dir) {
        // get dir size
        long size = 0;
        if (dir.isFile()) {
            size = dir.length();
        } else {
            File[] subFiles = dir.listFiles();
            if (subFiles != null) {
                for (File file : subFiles) {
                    if (file.isFile()) {
                        size += file.length();
                    } else {
                        size += getDirSize(file);
                    }
                }
            } else {
                size = 0;
            }
        }
        return size;
    }

    /**
     * Returns whole mebibytes when the total is above 1048576 bytes and raw bytes otherwise, so
     * the unit depends on the size: 3145728 bytes gives 3, and 1000 bytes gives 1000. The tree is
     * walked once for the test and again for the result.
     */
    public long getDirSizeInMegabytes(File dir) {
        // get dir size
        long size;
        if (getDirSize(dir) > 1024 * 1024) {
            size = getDirSize(dir) / 1024 / 1024;
        } else {
            size = getDirSize(dir);
        }
        return size;
    }

    /**
     * Recursive byte total, used by GetSystemInfo for the backup data folder. Besides returning
     * the size, it adds one to totalFolder for each folder visited, the starting one included, and
     * one to totalFile for each file. Example: a folder holding files of 10 and 20 bytes returns
     * 30 and adds 1 to totalFolder and 2 to totalFile.
     */
    public long getFileSize(File folder) {
        totalFolder++;
        long foldersize = 0;
        File[] filelist = folder.listFiles();
        // A null listing from listFiles would throw here; the caller in GetSystemInfo catches that
        // and records it in preferences.
        for (int i = 0; i < filelist.length; i++) {
            if (filelist[i].isDirectory()) {
                foldersize += getFileSize(filelist[i]);
            } else {
                totalFile++;
                foldersize += filelist[i].length();
            }
        }
        return foldersize;
    }

    public int getTotalFolder() {
        return totalFolder;
    }

    public int getTotalFile() {
        return totalFile;
    }

	/**
	 * Handles taps on the dashboard items, matched by view id. Each case builds the Intent and
	 * extras its target screen reads. Every feature that uses the SD card first requires both a
	 * non-null mount point and a fresh true from RunCommand.checkSdStorage().
	 */
	public void myClickHandler(View v) {
        Intent intent = new Intent(this, system_file_browser_new.class);
        Bundle b = new Bundle();
        switch (v.getId()) {
            case R.id.system_main_layout_item_file_browser:
                // The file browser starts at the filesystem root and receives the bundle keys
                // CURDIR, TITLE and INTENT.
                b.putString("CURDIR", "/");
                b.putString("TITLE", "Root File Browser");
                b.putInt("INTENT", FB_INTENT_SYSTEM_FILE_BROWSER);
                intent.putExtras(b);
                startActivity(intent);
                break;
            case R.id.system_main_layout_item_app_management:
                intent = new Intent(this, system_app_management.class);
                // The same activity serves app management and the process viewer, and the
                // "operation" extra picks the mode.
                b.putString("operation", "app_management");
                intent.putExtras(b);
                startActivity(intent);
                break;
            case R.id.system_main_layout_item_download_boot_animation:
                if ((strSdCardMountPoint != null) && (RunCommand.checkSdStorage()[0])) {
                    intent = new Intent(this,
                            system_goodies_boot_animation_installer.class);
                    startActivity(intent);
                } else {
                    // On failure the mount point and the fresh availability flag are saved, so
                    // they appear in the preference dump sent with e-mails.
                    prefs.edit().putString("sdcard_unavailable_error_sdcard_mount_point", strSdCardMountPoint).commit();
                    prefs.edit().putBoolean("sdcard_unavailable_error_sdcard_available", RunCommand.checkSdStorage()[0]).commit();
                    Toast.makeText(this,
                            "SDCard is Unavailable or Mounted! Please UnMount before using this feature.",
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.system_main_list_view_list_item_textview_downloaded_boot_animations:
                if ((strSdCardMountPoint != null) && (RunCommand.checkSdStorage()[0])) {
                    intent = new Intent(this,
                            system_goodies_boot_animation_downloaded_installer.class);
                    startActivity(intent);
                } else {
                    prefs.edit().putString("sdcard_unavailable_error_sdcard_mount_point", strSdCardMountPoint).commit();
                    prefs.edit().putBoolean("sdcard_unavailable_error_sdcard_available", RunCommand.checkSdStorage()[0]).commit();
                    Toast.makeText(this,
                            "SDCard is Unavailable or Mounted! Please UnMount before using this feature.",
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.system_main_layout_item_bootanimation_zip_editor:
                if ((strSdCardMountPoint != null) && (RunCommand.checkSdStorage()[0])) {
                    intent = new Intent(this,
                            system_goodies_bootanimation_zip_editor.class);
                    startActivity(intent);
                } else {
                    prefs.edit().putString("sdcard_unavailable_error_sdcard_mount_point", strSdCardMountPoint).commit();
                    prefs.edit().putBoolean("sdcard_unavailable_error_sdcard_available", RunCommand.checkSdStorage()[0]).commit();
                    Toast.makeText(this,
                            "SDCard is Unavailable or Mounted! Please UnMount before using this feature.",
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.system_main_layout_item_download_font:
                if ((strSdCardMountPoint != null) && (RunCommand.checkSdStorage()[0])) {
                    intent = new Intent(this,
                            system_goodies_font_installer.class);
                    startActivity(intent);
                } else {
                    prefs.edit().putString("sdcard_unavailable_error_sdcard_mount_point", strSdCardMountPoint).commit();
                    prefs.edit().putBoolean("sdcard_unavailable_error_sdcard_available", RunCommand.checkSdStorage()[0]).commit();
                    Toast.makeText(this,
                            "SDCard is Unavailable or Mounted! Please UnMount before using this feature.",
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.system_main_layout_item_adblocker:
                if ((strSdCardMountPoint != null) && (RunCommand.checkSdStorage()[0])) {
                    // A hostsshow file holding only the localhost entry is created first, so
                    // disabling ad blocking has a file to copy back.
                    if (!(new File(strSdCardMountPoint + "/goodies", "hostsshow").isFile())) {
                        try {
                            new File(strSdCardMountPoint + "/goodies", "hostsshow").createNewFile();
                            RunCommand.WriteToFile(strSdCardMountPoint + "/goodies/hostsshow", "127.0.0.1\t\t    localhost\n");
                        } catch (IOException e) {
                            prefs.edit().putString("adblock_on_error_creating_hostshow", e.toString()).commit();
                        }
                    }

                    // The dialog is rebuilt on each tap and stored in the field the button
                    // listeners use to dismiss it.
                    adblockDialog = new Dialog(this);
                    adblockDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    adblockDialog.setCanceledOnTouchOutside(true);
                    adblockDialog.setContentView(R.layout.system_adblock_dialog_options);

                    Button btnEnable = (Button) adblockDialog.findViewById(R.id.system_adblock_dialog_options_item_button_enable);
                    Button btnDisable = (Button) adblockDialog.findViewById(R.id.system_adblock_dialog_options_item_button_disable);
                    Button btnDownload = (Button) adblockDialog.findViewById(R.id.system_adblock_dialog_options_item_button_download);

                    btnEnable.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Enabling needs the hostsblock list downloaded earlier; without it
                            // only a toast is shown and the dialog stays open.
                            if (new File(strSdCardMountPoint + "/goodies", "hostsblock").isFile()) {
                                adblockDialog.dismiss();
                                new Thread(new Runnable() {
                                    public void run() {
                                        // On a worker thread, the hosts file is removed, replaced
                                        // with the list from the SD card and set to mode 644, in
                                        // that order. The views and the "adblock_on" flag are
                                        // updated on the UI thread only after all three commands
                                        // return.
                                        RunCommand.runSystemReturn("rm -f /system/etc/hosts", true, true, null, null);
                                        RunCommand.runSystemReturn("cp -f " + strSdCardMountPoint + "/goodies/hostsblock /system/etc/hosts", true, true, null, null);
                                        RunCommand.runSystemReturn("chmod 644 /system/etc/hosts", true, true, null, null);
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                tvAdBlockStatus.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_light));
                                                tvAdBlockStatus.setTextColor(Color.BLACK);
                                                tvAdBlockStatus.setText("ON");
                                                // The blocked host count is read again after the
                                                // copy, so it reflects the newly installed hosts
                                                // file.
                                                tvBlockedAdHosts.setText("# of blocked AD URLs - (" + String.valueOf(RunCommand.getHostsBlockCount()) + ")");
                                                prefs.edit().putBoolean("adblock_on", true).commit();
                                            }
                                        });
                                    }
                                }).start();
                            } else {
                                Toast.makeText(absolute_system.this, "Please Download the hostsblock list first.", Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                    btnDisable.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            adblockDialog.dismiss();
                            new Thread(new Runnable() {
                                public void run() {
                                    // The file is checked again here because it may have been
                                    // removed after the dialog was opened.
                                    if (!(new File(strSdCardMountPoint + "/goodies", "hostsshow").isFile())) {
                                        try {
                                            new File(strSdCardMountPoint + "/goodies", "hostsshow").createNewFile();
                                            RunCommand.WriteToFile(strSdCardMountPoint + "/goodies/hostsshow", "127.0.0.1\t\t    localhost\n");
                                        } catch (IOException e) {
                                            prefs.edit().putString("adblock_on_error_creating_hostshow", e.toString()).commit();
                                        }
                                    }
                                    // Same remove, copy and chmod sequence as enabling, this time
                                    // restoring the localhost-only hostsshow file.
                                    RunCommand.runSystemReturn("rm -f /system/etc/hosts", true, true, null, null);
                                    RunCommand.runSystemReturn("cp -f " + strSdCardMountPoint + "/goodies/hostsshow /system/etc/hosts", true, true, null, null);
                                    RunCommand.runSystemReturn("chmod 644 /system/etc/hosts", true, true, null, null);
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            tvAdBlockStatus.setBackgroundDrawable(getResources().getDrawable(R.drawable.red_light));
                                            tvAdBlockStatus.setTextColor(Color.WHITE);
                                            tvAdBlockStatus.setText("OFF");
                                            tvBlockedAdHosts.setText("# of blocked AD URLs - (" + String.valueOf(RunCommand.getHostsBlockCount()) + ")");
                                            prefs.edit().putBoolean("adblock_on", false).commit();
                                        }
                                    });
                                }
                            }).start();
                        }
                    });

                    btnDownload.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The progress bar's maximum is the length reported by the server, so
                            // progress reads as bytes received out of the expected total.
                            final ProgressDialog dialogDownload = new ProgressDialog(absolute_system.this);
                            dialogDownload.setMessage("Downloading to /sdcard/goodies/tmp/hostsblock.zip");
                            dialogDownload.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            // show runs on the UI thread before the worker starts, so the bar is
                            // visible while bytes arrive.
                            dialogDownload.show();
                            new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        URL u = new URL("http://files.example/goodies/hostsblock.zip");
                                        HttpURLConnection c = (HttpURLConnection) u.openConnection();
                                        c.setRequestMethod("GET");
                                        c.setDoOutput(false);
										c.connect();

										// getContentLength gives -1 when the server sends no
										// length; the byte count below then never matches it, and
										// nothing is extracted.
										int intHostBlockZipSize = c.getContentLength();

										dialogDownload.setMax(intHostBlockZipSize);
										dialogDownload.setProgress(0);

										// The archive is staged in goodies/tmp, which is created
										// here if missing, and is deleted after it has been
										// extracted into goodies.
										File fileTmp = new File(strSdCardMountPoint + "/goodies", "tmp");
										if (!fileTmp.isDirectory()){
											fileTmp.mkdirs();
										}
										FileOutputStream f = new FileOutputStream(new File(strSdCardMountPoint + "/goodies/tmp", "hostsblock.zip"));
										InputStream in = c.getInputStream();

										byte[] buffer = new byte[8*1024];
										int len1 = 0;
										int bytesRead = 0;
										// Each pass writes only the len1 bytes actually returned
										// by read, so a short read does not write leftover buffer
										// content.
										while ((len1 = in.read(buffer)) != -1) {
											f.write(buffer, 0, len1);
											bytesRead += len1;
											dialogDownload.setProgress(bytesRead);
										}

										f.close();
										in.close();
										c.disconnect();
										// only extract when the whole archive arrived
										if (bytesRead == intHostBlockZipSize){
											RunCommand.ExtractZip(strSdCardMountPoint + "/goodies/tmp/hostsblock.zip", strSdCardMountPoint + "/goodies/");
											File tmpFile = new File(strSdCardMountPoint + "/goodies/tmp", "hostsblock.zip");
											tmpFile.delete();
										}
									} catch (MalformedURLException e) {
										// Errors are only saved to preferences; the progress
										// dialog is dismissed in both cases because the dismiss
										// follows the try block.
										prefs.edit().putString("adblock_download_hostsblock_error", e.toString()).commit();
									} catch (IOException e) {
										prefs.edit().putString("adblock_download_hostsblock_error", e.toString()).commit();
									}
									dialogDownload.dismiss();
								}
							}).start();

						}
					});

					adblockDialog.show();
				} else {
					prefs.edit().putString("sdcard_unavailable_error_sdcard_mount_point", strSdCardMountPoint).commit();
					prefs.edit().putBoolean("sdcard_unavailable_error_sdcard_available", RunCommand.checkSdStorage()[0]).commit();
					Toast.makeText(this,
							"SDCard is Unavailable or Mounted! Please UnMount before using this feature.",
							Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.system_main_layout_item_running_process_viewer:
				intent = new Intent(this, system_app_management.class);
				b.putString("operation", "process_viewer");
				intent.putExtras(b);
				startActivity(intent);
				break;

			case R.id.system_main_layout_item_buildprop_editor:
				intent = new Intent(this, system_build_prop_editor.class);
				startActivity(intent);
				break;
			
			case R.id.system_main_layout_item_sqlite3_database_viewer:
				intent = new Intent(this, system_sqlite_database_viewer.class);
				 // A new Bundle replaces the shared one; the viewer is opened with an empty FILE
				 // and FILENAME and with the DB_VIEWER mode string.
				 b = new Bundle();
	                b.putString("FILE", "");
	                b.putString("FILENAME", "");
	                b.putString("INTENT", "DB_VIEWER");
	                b.putInt("PERMISSIONS", 777);
	                intent.putExtras(b);
					startActivity(intent);
					break;

            case R.id.system_main_layout_item_a2sd:
                // The install location dialog is offered only when USB debugging reads exactly
                // "1"; otherwise the user is offered the development settings screen.
                String strAdbEnabled = Settings.Secure.getString(getContentResolver(), Settings.Secure.ADB_ENABLED);
                if (strAdbEnabled.compareTo("1") == 0) {
                    final Dialog dialog = new Dialog(this);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.system_a2sd_froyo);
                    dialog.setTitle("Froyo a2sd");
                    dialog.show();
                    CheckBox chka2sd_auto = (CheckBox) dialog.findViewById(R.id.chka2sd_auto);
                    CheckBox chka2sd_sd = (CheckBox) dialog.findViewById(R.id.chka2sd_sd);
                    CheckBox chka2sd_internal = (CheckBox) dialog.findViewById(R.id.chka2sd_internal);
                    // Only the first character of the pm output is parsed: 0 checks the auto box,
                    // 1 checks internal and 2 checks the sd card. A non-digit first character is
                    // saved to preferences together with the raw output, and the dialog stays
                    // usable.
                    String rtnInfo = RunCommand.runSystemReturn("pm getInstallLocation", false, false, null, null);
                    if (rtnInfo != null) {
                        try {
                            int rtnValue = Integer.valueOf(rtnInfo.substring(0, 1));
                            if (rtnValue == 1)
                                chka2sd_internal.setChecked(true);
                            else if (rtnValue == 2)
                                chka2sd_sd.setChecked(true);
                            else if (rtnValue == 0)
                                chka2sd_auto.setChecked(true);
                        } catch (NumberFormatException e) {
                            prefs.edit().putString("a2sd_error", e.toString() + "::" + rtnInfo).commit();
                        }
                        // Each box runs pm setInstallLocation with its matching number, shows a
                        // toast and closes the dialog.
                        chka2sd_internal.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                RunCommand.runSystemReturn("pm setInstallLocation 1", false, false, null, null);
                                Toast.makeText(absolute_system.this, "a2sd set to internal", Toast.LENGTH_SHORT).show();
                                dialog.dismiss();
                            }
                        });
                        chka2sd_sd.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                RunCommand.runSystemReturn("pm setInstallLocation 2", false, false, null, null);
                                Toast.makeText(absolute_system.this, "a2sd set to sdcard", Toast.LENGTH_SHORT).show();
                                dialog.dismiss();
                            }
                        });
                        chka2sd_auto.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                RunCommand.runSystemReturn("pm setInstallLocation 0", false, false, null, null);
                                Toast.makeText(absolute_system.this, "a2sd set to auto", Toast.LENGTH_SHORT).show();
                                dialog.dismiss();
                            }
                        });
                    } else {
                        Toast.makeText(this, "Error occurred getting settings.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    new AlertDialog.Builder(this).setTitle("USB Debugging not Enabled.")
                            .setMessage("To use this Feature you need to enable USB Debugging.\n\nWould you like to do that now?")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent("com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS"));
                                }
                            }).show();
                }
                break;

            case R.id.system_main_layout_item_common_questions:
                if ((strSdCardMountPoint != null) && (RunCommand.checkSdStorage()[0])) {
                    // Follows the same staged pattern as the hosts download: the worker checks,
                    // downloads and parses, and the dialog is built on the UI thread.
                    final ProgressDialog dialogDownload = new ProgressDialog(this);
                    dialogDownload.setMessage("Checking Common Questions List downloading if necessary...");
                    dialogDownload.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    dialogDownload.show();
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                URL u = new URL("http://files.example/goodies/common_questions.zip");
                                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                                c.setRequestMethod("GET");
                                c.setDoOutput(false);
                                c.connect();

                                int intCommonQuestionsSize = c.getContentLength();

                                int bytesRead = 0;

                                // skip the download when the local copy already has the remote size
                                boolean boolDownload = true;
                                // A local copy whose length equals the reported size is reused,
                                // and the connection is closed without reading the body. bytesRead
                                // is set to that size so that the display step below still runs.
                                File fileCommonQuestions = new File(strSdCardMountPoint + "/goodies/questions", "common_questions");
                                if (fileCommonQuestions.isFile() && (fileCommonQuestions.length() == intCommonQuestionsSize)) {
                                    boolDownload = false;
                                    bytesRead = intCommonQuestionsSize;
                                    c.disconnect();
                                }
                                if (boolDownload) {
                                    dialogDownload.setMax(intCommonQuestionsSize);
                                    dialogDownload.setProgress(0);
                                    File fileTmp = new File(strSdCardMountPoint + "/goodies", "questions");
                                    if (!fileTmp.isDirectory()) {
                                        fileTmp.mkdirs();
                                    }
                                    FileOutputStream f = new FileOutputStream(new File(strSdCardMountPoint + "/goodies/questions", "common_questions"));
                                    InputStream in = c.getInputStream();
                                    byte[] buffer = new byte[8 * 1024];
                                    int len1 = 0;
                                    while ((len1 = in.read(buffer)) != -1) {
                                        f.write(buffer, 0, len1);
                                        bytesRead += len1;
                                        dialogDownload.setProgress(bytesRead);
                                    }

                                    f.close();
                                    in.close();
                                    c.disconnect();
                                }
                                // The list is shown only when the byte count matches the reported
                                // size, which holds after a full download or when the local copy
                                // was reused.
                                if (bytesRead == intCommonQuestionsSize) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            // The file is split into blocks on a line holding only
                                            // a closing brace. Each block loses its first two
                                            // characters and is split into lines. A block whose
                                            // first line starts with "question:" contributes that
                                            // line without its nine-character prefix, a blank
                                            // line, and the second line without its first seven
                                            // characters. For example, lines "question:Why?" and
                                            // "answer:Because" give "Why?\n\nBecause". Blocks with
                                            // any other first line are skipped.
                                            String[] tmpSplit = RunCommand.ReadFromFile(strSdCardMountPoint + "/goodies/questions/common_questions").split("\n\\}\n");
                                            ArrayList<String> arrayQA = new ArrayList<String>();
                                            for (String s : tmpSplit) {
                                                String[] tmpArraySplit = s.substring(2).split("\n");
                                                if (tmpArraySplit[0].startsWith("question:"))
                                                    arrayQA.add(tmpArraySplit[0].substring(9) + "\n\n" + tmpArraySplit[1].substring(7));
                                            }

                                            final Dialog commonQuestionsDialog;
                                            commonQuestionsDialog = new Dialog(absolute_system.this);
                                            commonQuestionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                            commonQuestionsDialog.setCanceledOnTouchOutside(true);
                                            commonQuestionsDialog.setContentView(R.layout.system_common_questions_dialog);
                                            commonQuestionsDialog.show();
                                            // The static list is set before the adapter is
                                            // attached, because EfficientAdapter reads only this
                                            // field.
                                            absolute_system.arrayQuestionAnswer = arrayQA;
                                            ListView lstViewQuestions = (ListView) commonQuestionsDialog.findViewById(R.id.system_common_questions_dialog_list_view_settings);
                                            lstViewQuestions.setAdapter(new EfficientAdapter(lstViewQuestions.getContext()));
                                        }
                                    });
                                }
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                                prefs.edit().putString("common_questions_download_error", e.toString()).commit();
                            } catch (IOException e) {
                                e.printStackTrace();
                                prefs.edit().putString("common_questions_error", e.toString()).commit();
                            }
                            // Runs after success or after a caught I/O error, so the progress
                            // dialog closes in both cases.
                            dialogDownload.dismiss();
                        }
                    }).start();
                } else {
                    prefs.edit().putString("sdcard_unavailable_error_sdcard_mount_point", strSdCardMountPoint).commit();
                    prefs.edit().putBoolean("sdcard_unavailable_error_sdcard_available", RunCommand.checkSdStorage()[0]).commit();
                    Toast.makeText(this,
                            "SDCard is Unavailable or Mounted! Please UnMount before using this feature.",
                            Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Feeds the common questions list from the static arrayQuestionAnswer. It inflates one row per
     * entry with a question, an answer and an icon, and reuses rows passed back by the ListView.
     */
    static class EfficientAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Bitmap mIcon1;
        private Bitmap mIcon2;
        /**
         * Both folder bitmaps are decoded once here, so binding a row only swaps references.
         */
        public EfficientAdapter(Context context) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(context);
            // Icons
            mIcon1 = BitmapFactory.decodeResource(context.getResources(), R.drawable.system_file_browser_list_item_img_folder1616);
            mIcon2 = BitmapFactory.decodeResource(context.getResources(), R.drawable.system_file_browser_list_item_img_folder);
        }
        /**
         * The number of items is the size of the shared question/answer list.
         */
        public int getCount() {
            // Reads the static list at call time, so it reflects whatever list the last common
            // questions tap installed.
            return arrayQuestionAnswer.size();
        }
        /**
         * Since the data comes from an array, just returning the index is
         * sufficient to get at the data. If we were using a more complex data
         * structure, we would return whatever object represents one row in the
         * list.
         */
        public Object getItem(int position) {
            // The row index stands in for the item; getView reads the entry itself.
            return position;
        }
        /**
         * Use the array index as a unique id.
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Make a view to hold each row.
         * 
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid
            // unneccessary calls
            // to findViewById() on each row.
            final ViewHolder holder;
            // When convertView is not null, we can reuse it directly,
            // there is
            // no
            // need
            // to re-inflate it. We only inflate a new View when the
            // convertView
            // supplied
            // by ListView is null.
            if (convertView == null) {
                // Inflated with attachToRoot false so that the ListView adds the row itself.
                convertView = mInflater.inflate(R.layout.system_common_questions_dialog_list_item, parent, false );
                // Creates a ViewHolder and store references to the
                // children
                // views
                holder = new ViewHolder();
                holder.txtViewQuestion = (TextView) convertView.findViewById(R.id.system_common_questions_dialog_list_item_textview_question);
                holder.txtViewAnswer = (TextView) convertView.findViewById(R.id.system_common_questions_dialog_list_item_textview_answer);
                holder.icon = (ImageView) convertView.findViewById(R.id.system_common_questions_dialog_list_item_imageview_thumbnail);
                convertView.setTag(holder);
            } else {
                // A recycled row brings back its holder through the tag set at inflation.
                holder = (ViewHolder) convertView.getTag();
            }

            // The entry is split on the blank line that joined question and answer before "&&n"
            // markers in the answer are turned into blank lines, so those restored line breaks
            // never affect the split.
            String[] strArrayQA = arrayQuestionAnswer.get(position).split("\n\n");
            strArrayQA[1] = strArrayQA[1].replaceAll("\\&\\&n", "\n\n");
            holder.txtViewQuestion.setText(strArrayQA[0]);
            holder.txtViewAnswer.setText(strArrayQA[1]);
            // Tapping the question toggles the answer between visible and gone; the listener is
            // set again on every bind so that it refers to this row's holder.
            holder.txtViewQuestion.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    if (holder.txtViewAnswer.getVisibility() == View.VISIBLE){
                        holder.txtViewAnswer.setVisibility(View.GONE);
                    }else{
                        holder.txtViewAnswer.setVisibility(View.VISIBLE);
                    }
                }
            });
            // Odd positions get the first icon and even positions the second; for example,
            // position 3 gets mIcon1 and position 4 gets mIcon2.
            holder.icon.setImageBitmap((position & 1) == 1 ? mIcon1 : mIcon2);
            return convertView;
        }



        /**
         * Holds the three child views found once at inflation and stored as the row's tag.
         */
        static class ViewHolder {
            TextView txtViewQuestion;
            TextView txtViewAnswer;
            ImageView icon;
        }
    }

	/**
	 * Returns true so that the inflated menu is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.system_main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.system_main_reboot_recovery:
				// Both reboot items run the toolbox that installToolBoxLocal copied into the files
				// directory.
				RunCommand.runSystemReturn(getFilesDir().toString() + "/toolbox reboot recovery", false, false, null, null);
				return true;
			case R.id.system_main_reboot_device:
				RunCommand.runSystemReturn(getFilesDir().toString() + "/toolbox reboot", false, false, null, null);
				return true;
			case R.id.system_main_setting:
                // A new dialog is built per selection, so it always lists the preferences as they
                // are at that moment.
                Dialog dialogMainSettings = new Dialog(absolute_system.this);
                dialogMainSettings.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialogMainSettings.setCanceledOnTouchOutside(true);
                dialogMainSettings.setContentView(R.layout.system_main_dialog_settings);
                final ListView lvMainSettings = (ListView) dialogMainSettings.findViewById(R.id.system_main_dialog_settings_listview_settings);

                // The dump is split on blank lines so that each non-null preference becomes its
                // own row.
                String[] strDumpSettings = dump(absolute_system.this).toString().split("\n\n");

                lvMainSettings.setAdapter(new ArrayAdapter<String>(absolute_system.this, R.layout.system_spinner_item, strDumpSettings));
                dialogMainSettings.show();

                return true;
            case R.id.system_main_about:
                new AlertDialog.Builder(this)
                        .setTitle("About")
                        .setMessage(
                                "App created to make life easier for customizing ROMs.\n\nEnded up turning into a whole nother beast :)"
                                        + "\n\nMore to come....\n-Email any Errors or Comments to dev@mail.example\n")
                        .setPositiveButton(android.R.string.ok, null).show();
                return true;
            case R.id.system_main_send_logcat:
                // logcat output is written to the SD card first and then attached as a file URI;
                // the body carries the preference dump, and the subject carries the current time
                // from now().
                RunCommand.runSystemReturn("logcat -d > " + strSdCardMountPoint + "/as_logcat.txt", false, false, null, null);
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("plain/text");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"dev@mail.example"});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Logcat-Absolute_System-" + now());
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                        "Logcat-Absolute_System\n\n" + "**********************\n"
                                + "Describe here what you were doing when the FC happened.\n"
                                + "**********************\n\n\n\n" + "**********************\n"
                                + "App Info Dump\n" + "**********************\n"
                                + dump(this)
                                + "**********************\n");
                emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + strSdCardMountPoint + "/as_logcat.txt"));
                startActivity(Intent.createChooser(emailIntent, "Email:"));
                return true;
            case R.id.system_main_email_me:
                Intent emailmeIntent = new Intent(Intent.ACTION_SEND);
                emailmeIntent.setType("plain/text");
                emailmeIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"dev@mail.example"});
                // The subject uses the "device" preference saved in onCreate, falling back to
                // "android".
                emailmeIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Absolute_System:User_Email:DEVICE:" + prefs.getString("device", "android") + ":" + now());
                emailmeIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                        "\n\n\n\n" + "**********************\n"
                                + "App Info Dump\n" + "**********************\n"
                                + dump(this)
                                + "**********************\n");
                startActivity(Intent.createChooser(emailmeIntent, "Email:"));
                return true;
            default:
				return super.onOptionsItemSelected(item);
		}
	}

    /**
     * Gathers dashboard data on a background thread. It reads and writes only preferences, files
     * and shell output itself, and posts every view update with runOnUiThread. Values a posted
     * Runnable needs are first copied into final locals, because the anonymous Runnables capture
     * only final variables.
     */
    public class GetSystemInfo extends Thread {

        public void run() {
        	
			// The last installed names come from keys written by the font and boot animation
			// installers, and default to "none".
			final String strLastInstalledFont = prefs.getString("font_installer_last_installed_font", "none");
        	final String strLastBootAnimationInstalled = prefs.getString("boot_animation_installer_last_installed_boot_animation", "none");
			runOnUiThread(new Runnable() {
				public void run() {
					tvLastBootAnimationInstalled.setText("Last Installed: " + strLastBootAnimationInstalled);
				}
			});
        	runOnUiThread(new Runnable() {
				public void run() {
					tvLastFontInstalled.setText("Last Installed: " + strLastInstalledFont);
				}
			});
        	
			// Output lines are split on whitespace into at most six fields, the last of which
			// keeps the mount path even if it contains spaces. Lines with fewer fields are
			// skipped, and the header line, whose last field is "Mounted on", is dropped.
			String rtnInfo = RunCommand.runSystemReturn("df -hm", true, false, null, null);
			if (rtnInfo != null) {
				String[] arrayRtnInfo = rtnInfo.split("\n");

				for (String tmp : arrayRtnInfo) {
					String[] tmpbuffer = tmp.split("\\s+",6);

					if (tmpbuffer.length>5){
						if (tmpbuffer[5].compareTo("Mounted on") != 0) {
                            // Example: a line "/dev/block/x 250M 200M 50M 80% /system" gives
                            // tmpB[1] "250M", tmpB[3] "50M", tmpB[4] "80%" and tmpB[5] "/system",
                            // so the system link reads "[/system] (250MB) (80%used) (50MB free) ".
                            // The checks run in the order sdcard, system, data, cache, and the
                            // first path match wins.
                            final String[] tmpB = tmpbuffer;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    if (tmpB[5].contains("/sdcard")) {
                                        tvFileBrowserLinkSdCard.setData(tmpB[1] + "B", tmpB[4], tmpB[3]);
                                        tvFileBrowserLinkSdCard.setText("[" + tmpB[5] + "] (" + tmpB[1] + "B) (" + tmpB[4] + "used) (" + tmpB[3] + "B free) ");
                                    } else if (tmpB[5].contains("/system")) {
                                        tvFileBrowserLinkSystem.setData(tmpB[1] + "B", tmpB[4], tmpB[3]);
                                        tvFileBrowserLinkSystem.setText("[" + tmpB[5] + "] (" + tmpB[1] + "B) (" + tmpB[4] + "used) (" + tmpB[3] + "B free) ");
                                    } else if (tmpB[5].contains("/data")) {
                                        tvFileBrowserLinkData.setData(tmpB[1] + "B", tmpB[4], tmpB[3]);
                                        tvFileBrowserLinkData.setText("[" + tmpB[5] + "] (" + tmpB[1] + "B) (" + tmpB[4] + "used) (" + tmpB[3] + "B free) ");
                                    } else if (tmpB[5].contains("/cache")) {
                                        tvFileBrowserLinkCache.setData(tmpB[1] + "B", tmpB[4], tmpB[3]);
                                        tvFileBrowserLinkCache.setText("[" + tmpB[5] + "] (" + tmpB[1] + "B) (" + tmpB[4] + "used) (" + tmpB[3] + "B free) ");
                                    }
                                }
                            });
                        }
					}
				}
			}

			// getInstalledPackages(0) requests no extra package details; only
			// applicationInfo.sourceDir is read below.
			final PackageManager pm = getPackageManager();
			List<PackageInfo> packs = pm.getInstalledPackages(0);
            int intDataAppsCount = 0, intSystemAppsCount = 0, intTotalAppsCount = 0;
            for (int i = 0; i < packs.size(); i++) {
                PackageInfo p = packs.get(i);

                // Apps are classed by install path: one under /data/app/ counts as data, one under
                // /system/app/ counts as system, and every package adds to the total. For example,
                // 40 data, 60 system and 5 elsewhere give a total of 105.
                if (p.applicationInfo.sourceDir.startsWith("/data/app/")) {
                    intDataAppsCount++;
                    intTotalAppsCount++;
                } else if (p.applicationInfo.sourceDir.startsWith("/system/app/")) {
                    intSystemAppsCount++;
                    intTotalAppsCount++;
                } else
                    intTotalAppsCount++;
            }
            final int intData = intDataAppsCount;
            final int intSystem = intSystemAppsCount;
            final int intTotal = intTotalAppsCount;
            // The three counts are stored so that they appear in the dump sent with e-mails.
            prefs.edit().putInt("apps_in_system", intSystem).commit();
            prefs.edit().putInt("apps_on_device", intTotal).commit();
            prefs.edit().putInt("apps_in_data", intData).commit();
            runOnUiThread(new Runnable() {
                public void run() {
                    tvDataAppsCount.setText(String.valueOf(intData));
                    tvSystemAppsCount.setText(String.valueOf(intSystem));
                }
            });

            // Only names ending in ".apk" in the backup folder are counted; the view keeps its
            // previous text if the folder is missing or cannot be listed.
            File getFileCount = new File(strSdCardMountPoint + "/appbackup/");
            if (getFileCount.isDirectory()) {
                String[] strFileCount = getFileCount.list();
                int intBackedUpAppCount = 0;
                if (strFileCount != null) {
                    for (int x = 0; x < strFileCount.length; x++)
                        if (strFileCount[x].endsWith(".apk"))
                            intBackedUpAppCount++;
                    final int intBackedUpAppCountFinal = intBackedUpAppCount;

                    prefs.edit().putInt("apps_backed_up_count", intBackedUpAppCount).commit();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            tvBackedUpAppsCount.setText(String.valueOf(intBackedUpAppCountFinal));
                        }
                    });
                }
            }

            if (new File(strSdCardMountPoint + "/appbackup/data/").isDirectory()) {
                try {
                    // The value is bytes from getFileSize, whatever the variable name says. Above
                    // 1048576 it is shown in whole mB, otherwise in whole kB, so 3145728 gives "3
                    // mB" and 500000 gives "488 kB".
                    long longBackedUpAppDataInMb = getFileSize(new File(strSdCardMountPoint + "/appbackup/data"));
                    String strBackedUpDataSize;
                    if (longBackedUpAppDataInMb > 1024 * 1024) {
                        longBackedUpAppDataInMb = longBackedUpAppDataInMb / 1024 / 1024;
                        strBackedUpDataSize = String.valueOf(longBackedUpAppDataInMb) + " mB";
                    } else {
                        longBackedUpAppDataInMb = longBackedUpAppDataInMb / 1024;
                        strBackedUpDataSize = String.valueOf(longBackedUpAppDataInMb) + " kB";
                    }
                    final String strBackedUpDataSizeFinal = strBackedUpDataSize;
                    prefs.edit().putString("apps_backed_up_disk_size", strBackedUpDataSizeFinal).commit();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            tvBackedUpDataSize.setText(strBackedUpDataSizeFinal);
                        }
                    });

                } catch (Exception e) {
                    // Any exception from the walk, such as a null listing, is saved to
                    // preferences, and the size view is left as it was.
                    prefs.edit().putString("apps_backed_up_disk_size_error", e.toString()).commit();
                }
            } else {
                // Without a backup data folder, a size of "0mB" is both stored and shown.
                prefs.edit().putString("apps_backed_up_disk_size", "0mB").commit();
                runOnUiThread(new Runnable() {
                    public void run() {
                        tvBackedUpDataSize.setText("0mB");
                    }
                });
            }

            if (strSdCardMountPoint != null) {

                // When the fonts folder is missing or cannot be listed, the fonts, bootanimations
                // and tmp folders under goodies are created, and no font count is shown on this
                // pass.
                File fontList = new File(strSdCardMountPoint + "/goodies/fonts/");
                if (fontList.isDirectory()) {
                    String[] strFontList = fontList.list();
                    if (strFontList != null) {
                        final int fontCount = strFontList.length;
                        prefs.edit().putInt("installed_fonts_count", fontCount).commit();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                tvDownloadedFonts.setText("Downloaded Fonts - (" + String.valueOf(fontCount) + ")");
                            }
                        });
                    } else {
                        (new File(strSdCardMountPoint + "/goodies/fonts/")).mkdirs();
                        (new File(strSdCardMountPoint + "/goodies/bootanimations/")).mkdirs();
                        (new File(strSdCardMountPoint + "/goodies/tmp/")).mkdirs();
                    }
                } else {
                    (new File(strSdCardMountPoint + "/goodies/fonts/")).mkdirs();
                    (new File(strSdCardMountPoint + "/goodies/bootanimations/")).mkdirs();
                    (new File(strSdCardMountPoint + "/goodies/tmp/")).mkdirs();
                }
                // Counted after the folder creation above, so a folder created on this pass reads
                // as 0.
                File baList = new File(strSdCardMountPoint + "/goodies/bootanimations/");
                if (baList.isDirectory()) {
                    String[] strBaList = baList.list();
                    if (strBaList != null) {
                        final int baCount = strBaList.length;
                        prefs.edit().putInt("installed_boot_animations_count", baCount).commit();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                tvDownloadedBootAnimations.setText("Downloaded Boot Animations - (" + String.valueOf(baCount) + ")");
                            }
                        });
                    }
                }
            }

            // The status shows ON when the stored flag says so, or when the hosts block count is
            // above 1; in the second case the flag is also stored. Otherwise only the count is
            // refreshed, and the status view keeps its layout state.
            if (prefs.getBoolean("adblock_on", false)) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        tvAdBlockStatus.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_light));
                        tvAdBlockStatus.setTextColor(Color.BLACK);
                        tvAdBlockStatus.setText("ON");
                        tvBlockedAdHosts.setText("# of blocked AD URLs - (" + String.valueOf(RunCommand.getHostsBlockCount()) + ")");
                    }
                });
            } else if (RunCommand.getHostsBlockCount() > 1) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        tvAdBlockStatus.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_light));
                        tvAdBlockStatus.setTextColor(Color.BLACK);
                        tvAdBlockStatus.setText("ON");
                        tvBlockedAdHosts.setText("# of blocked AD URLs - (" + String.valueOf(RunCommand.getHostsBlockCount()) + ")");
                    }
                });
                // Storing the flag here makes later scans take the first branch.
                prefs.edit().putBoolean("adblock_on", true).commit();
            } else
                runOnUiThread(new Runnable() {
                    public void run() {
                        tvBlockedAdHosts.setText("# of blocked AD URLs - (" + String.valueOf(RunCommand.getHostsBlockCount()) + ")");
                    }
                });

            // Each ps line is trimmed and split into at most six fields. A line is counted when
            // its second field is not "0", its first field does not contain "PID", and its fifth
            // field does not start with "/". A line too short for these fields throws; the error
            // is logged together with the full output, and the loop carries on.
            String tmpRunningProcesses = RunCommand.runSystemReturn("ps", true, false, null, null);
            if (tmpRunningProcesses != null) {
                try {
                    int intCount = 0;
                    String[] tmpBuffer = tmpRunningProcesses.split("\n");

                    for (String tmp : tmpBuffer) {
                        tmp = tmp.trim();
                        String[] tmpListProcess = tmp.split("\\s+", 6);
                        if (tmpListProcess != null) {
                            try {
                                // count user processes, skipping the header and kernel threads
                                if ((tmpListProcess[1].compareTo("0") != 0) && (!tmpListProcess[0].contains("PID"))) {
                                    if (!tmpListProcess[4].trim().startsWith("/")){
                                        intCount++;
                                    }
                                }
                            } catch (ArrayIndexOutOfBoundsException e) {
                                prefs.edit().putString("system_process_viewer_array_execption", e.toString()).commit();
                                prefs.edit().putString("system_process_viewer_running_processes", tmpRunningProcesses).commit();
                            } catch (StringIndexOutOfBoundsException e) {
                                prefs.edit().putString("system_process_viewer_string_execption", e.toString()).commit();
                                prefs.edit().putString("system_process_viewer_running_processes", tmpRunningProcesses).commit();
                            }
                        }
                    }
                    final int intProcessCount = intCount;
                    // split on a non-null string returns at least one element, so the count is
                    // posted whenever ps returned output.
                    if (tmpBuffer.length > 0)
                        runOnUiThread(new Runnable() {
                            public void run() {
                                tvRunningProcessesCount.setText(String.valueOf(intProcessCount));
                            }
                        });
                } catch (NullPointerException e) {
                    prefs.edit().putString("system_process_viewer_null_pointer_exception", e.toString()).commit();
                }
            }
            // Set at the end of each run that completes, marking in the dump that the scan reached
            // this point.
            prefs.edit().putBoolean("checked_system_info_successful", true).commit();
        }
    }

}
