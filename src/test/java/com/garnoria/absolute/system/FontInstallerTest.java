/*
 * Exercises the font installer screen and the downloader service against files served from a
 * temporary folder. After emptying /system/fonts, setUp publishes a plain-text list naming Comic
 * and Mono, zip packs for Comic and DroidSans_Stock_Font, and a PNG preview for each listed font.
 * Tests open the installer from the main screen and check several things: what lands under
 * /sdcard/goodies, what is installed into /system/fonts and with which mode, the row colours and
 * dialogs shown, and the preference keys the installer reads and writes. Reboot requests are
 * checked through the reboot_request file in the app's files dir.
 */
package com.garnoria.absolute.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FontInstallerTest {

	/**
	 * A real TrueType file, written into every pack entry so that downloaded and installed files
	 * can be compared byte for byte with it.
	 */
	private static final File FONT = new File("src/main/assets/fonts/arial.ttf");
	/**
	 * Files written under this folder's root are what the installer and the downloader fetch in
	 * these tests.
	 */
	@Rule
	public Phone.ServedFolder server = new Phone.ServedFolder();

	@Before
	public void setUp() throws Exception {
		Phone.fresh();
		// /system is read-only, so it is remounted writable just long enough to empty the fonts
		// folder; each test then sees only what the installer puts there.
		Phone.sh("mount -o remount,rw /system; rm -f /system/fonts/*; mount -o remount,ro /system");
		server.newFolder("goodies", "fonts", "previews");
		// The list holds the names as plain text, one per CRLF line, and the installer keeps a
		// copy as /sdcard/goodies/font_list.
		Files.write(new File(server.getRoot(), "goodies/font_list.zip").toPath(), "Comic\r\nMono\r\n".getBytes());
		fontPack("Comic");
		// Mono is listed with a preview but has no pack; DroidSans_Stock_Font has a pack but is
		// not listed, and it is used by the stock-font install.
		fontPack("DroidSans_Stock_Font");
		Bitmap preview = Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888);
		preview.eraseColor(Color.BLUE);
		// Previews have no extension on the server and are saved with .png on the sdcard.
		for (String name : new String[] { "Comic", "Mono" }) {
			FileOutputStream png = new FileOutputStream(new File(server.getRoot(), "goodies/fonts/previews/" + name));
			preview.compress(Bitmap.CompressFormat.PNG, 100, png);
			png.close();
		}
	}

	/** goodies/fonts/NAME.zip holding NAME/DroidSans.ttf and NAME/DroidSans-Bold.ttf. */
	private void fontPack(String name) throws Exception {
		// Entries sit in a folder named after the font, which is where the downloaded pack ends
		// up, as in /sdcard/goodies/fonts/Comic/DroidSans.ttf.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(server.getRoot(), "goodies/fonts/" + name + ".zip")));
		for (String file : new String[] { "DroidSans.ttf", "DroidSans-Bold.ttf" }) {
			zip.putNextEntry(new ZipEntry(name + "/" + file));
			zip.write(Files.readAllBytes(FONT.toPath()));
		}
		zip.close();
	}


	private static ListView list(Activity fonts) {
		return (ListView) fonts.findViewById(R.id.system_goodies_font_installer_listview_font_previews);
	}

	@Test
	public void firstOpenDownloadsTheListAndThePreviewsToTheSdcard() throws Exception {
		Activity fonts = Phone.open(Phone.launch(), R.id.system_main_layout_item_download_font);
		// The first open saves the served list byte for byte, and the title reports the
		// lower-cased device name and a passed /system write check.
		assertEquals("Comic\r\nMono\r\n", new String(Files.readAllBytes(new File("/sdcard/goodies/font_list").toPath())));
		assertEquals("(device:" + android.os.Build.DEVICE.toLowerCase() + ")(/system RW access:PASS)", fonts.getTitle().toString());
		assertEquals(2, list(fonts).getAdapter().getCount());
		assertEquals("Mono", ((TextView) Phone.row(list(fonts), 1).findViewById(R.id.system_goodies_font_installer_listview_item_txt_font_name)).getText().toString());

		// Neither preview is on the sdcard yet, so the dialog counts 2, and confirming downloads
		// both.
		assertEquals("2 Font Previews need Downloaded.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
		Phone.confirm();
		assertTrue(new File("/sdcard/goodies/previews/fonts/Comic.png").length() > 0);
		assertTrue(new File("/sdcard/goodies/previews/fonts/Mono.png").length() > 0);

		// a changed list on the server is offered
		Files.write(new File(server.getRoot(), "goodies/font_list.zip").toPath(), "Comic\r\nMono\r\nSerif\r\n".getBytes());
		ShadowDialog.reset();
		// A second open compares the stored list with the served one, and confirming the update
		// adds Serif as a third row.
		Activity again = Phone.open(Phone.launch(), R.id.system_main_layout_item_download_font);
		assertEquals("Update Font List", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
		Phone.confirm();
		assertEquals(3, list(again).getAdapter().getCount());
	}

	@Test
	public void installDialogDownloadsAndInstallsUnderTheChosenName() throws Exception {
		Activity fonts = Phone.open(Phone.launch(), R.id.system_main_layout_item_download_font);
		// Clicking row 0 opens the install dialog for Comic; installing before downloading only
		// shows a toast.
		list(fonts).performItemClick(Phone.row(list(fonts), 0), 0, 0);
		Dialog install = ShadowDialog.getLatestDialog();
		assertEquals("Comic", ((TextView) install.findViewById(R.id.system_goodies_font_installer_install_dialog_item_txtview_font_label)).getText().toString());
		install.findViewById(R.id.system_goodies_font_installer_install_dialog_item_btnview_install).performClick();
		assertEquals("Please Download the Font First.", ShadowToast.getTextOfLatestToast());

		install.findViewById(R.id.system_goodies_font_installer_install_dialog_item_btnview_download).performClick();
		// Download unpacks the pack onto the sdcard. The shadow colour of each name marks its
		// state: green for downloaded, red for Mono with nothing downloaded, and blue once
		// installed.
		Phone.settle();
		assertArrayEquals(Files.readAllBytes(FONT.toPath()), Files.readAllBytes(new File("/sdcard/goodies/fonts/Comic/DroidSans.ttf").toPath()));
		assertEquals(Color.GREEN, ((TextView) Phone.row(list(fonts), 0).findViewById(R.id.system_goodies_font_installer_listview_item_txt_font_name)).getShadowColor());
		assertEquals(Color.RED, ((TextView) Phone.row(list(fonts), 1).findViewById(R.id.system_goodies_font_installer_listview_item_txt_font_name)).getShadowColor());

		((CheckBox) install.findViewById(R.id.system_goodies_font_installer_install_dialog_item_checkbox_favorite_it)).performClick();
		Phone.idle();
		assertEquals(View.VISIBLE, Phone.row(list(fonts), 0).findViewById(R.id.system_goodies_font_installer_listview_item_img_favorite).getVisibility());

		// Install copies both faces into /system/fonts with mode rw-r--r-- and then asks to
		// reboot; yes writes the reboot command to reboot_request.
		install.findViewById(R.id.system_goodies_font_installer_install_dialog_item_btnview_install).performClick();
		assertTrue(new File("/system/fonts/DroidSans.ttf").isFile() && new File("/system/fonts/DroidSans-Bold.ttf").isFile());
		assertTrue(Phone.sh("busybox ls -l /system/fonts/DroidSans.ttf").startsWith("-rw-r--r--"));
		assertEquals(Color.BLUE, ((TextView) Phone.row(list(fonts), 0).findViewById(R.id.system_goodies_font_installer_listview_item_txt_font_name)).getShadowColor());
		AlertDialog reboot = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Reboot to apply system font?", shadowOf(reboot).getMessage().toString());
		reboot.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.idle();
		assertEquals("reboot \n", RunCommand.ReadFromFile(fonts.getFilesDir() + "/reboot_request"));

		// Arial takes DroidSans.ttf alone; SJSans its bold face too
		String[][] namings = { { "Arial.ttf", "Arial.ttf" }, { "SJSans.ttf", "SJSans.ttf", "SJSans-Bold.ttf" } };
		// Each naming gives the preference value first and then the files expected after install.
		// The count check is naming.length - 1, so Arial.ttf must leave one file and SJSans.ttf
		// two, the regular and bold faces. Comic is already on the sdcard from the download above,
		// so install needs no second download.
		for (String[] naming : namings) {
			Phone.sh("mount -o remount,rw /system; rm -f /system/fonts/*; mount -o remount,ro /system");
			fonts.getSharedPreferences("com.garnoria.absolute.system", 0).edit().putString("font_installer_installed_font_name", naming[0]).commit();
			fonts = Phone.open(Phone.launch(), R.id.system_main_layout_item_download_font);
			list(fonts).performItemClick(Phone.row(list(fonts), 0), 0, 0);
			ShadowDialog.getLatestDialog().findViewById(R.id.system_goodies_font_installer_install_dialog_item_btnview_install).performClick();
			assertEquals(naming.length - 1, new File("/system/fonts").list().length);
			for (int i = 1; i < naming.length; i++)
				assertTrue(naming[i], new File("/system/fonts/" + naming[i]).isFile());
		}
	}

	@Test
	public void menuListsDownloadedFontsSetsTheNamingAndInstallsStockFonts() throws Exception {
		Activity fonts = Phone.open(Phone.launch(), R.id.system_main_layout_item_download_font);
		ShadowDialog.reset();
		// Comic is put on the sdcard by hand. The downloaded-fonts view then lists just Comic and
		// draws its name in a typeface other than the default.
		Phone.sh("mkdir -p /sdcard/goodies/fonts/Comic; cp " + FONT.getAbsolutePath() + " /sdcard/goodies/fonts/Comic/DroidSans.ttf");
		shadowOf(fonts).clickMenuItem(R.id.system_goodies_font_installer_menu_item_downloaded_fonts);
		assertEquals(1, list(fonts).getAdapter().getCount());
		TextView comic = (TextView) Phone.row(list(fonts), 0).findViewById(R.id.system_goodies_font_installer_listview_item_txt_font_name);
		assertEquals("Comic", comic.getText().toString());
		assertNotSame(Typeface.DEFAULT, comic.getTypeface());
		shadowOf(fonts).clickMenuItem(R.id.system_goodies_font_installer_menu_item_download_fonts);
		assertEquals(2, list(fonts).getAdapter().getCount());

		// The naming boxes act like radio buttons. Ticking Arial unticks DroidSans, clicking the
		// ticked Arial again keeps it ticked, and the choice is saved as Arial.ttf.
		shadowOf(fonts).clickMenuItem(R.id.system_goodies_font_installer_menu_item_choose_install_filename);
		Dialog naming = ShadowDialog.getLatestDialog();
		CheckBox droid = (CheckBox) naming.findViewById(R.id.system_goodies_font_installer_settings_use_droidsans_ttf);
		CheckBox arial = (CheckBox) naming.findViewById(R.id.system_goodies_font_installer_settings_use_arial_ttf);
		assertTrue(droid.isChecked());
		arial.performClick();
		assertTrue(arial.isChecked());
		assertFalse(droid.isChecked());
		arial.performClick();
		assertTrue(arial.isChecked());
		SharedPreferences prefs = fonts.getSharedPreferences("com.garnoria.absolute.system", 0);
		assertEquals("Arial.ttf", prefs.getString("font_installer_installed_font_name", ""));
		assertTrue(((TextView) naming.findViewById(R.id.system_goodies_font_installer_settings_installed_fonts_count_description)).getText().toString().startsWith("You have "));
		// Installing the stock fonts downloads the DroidSans_Stock_Font pack and puts
		// DroidSans.ttf in /system/fonts even though Arial.ttf was just chosen. It also records
		// the pack as last installed and offers a reboot.
		naming.findViewById(R.id.system_goodies_font_installer_settings_btn_install_stock_fonts).performClick();
		Phone.settle();
		assertTrue(new File("/sdcard/goodies/fonts/DroidSans_Stock_Font/DroidSans.ttf").isFile());
		assertTrue(new File("/system/fonts/DroidSans.ttf").isFile());
		assertEquals("DroidSans_Stock_Font", prefs.getString("font_installer_last_installed_font", ""));
		assertEquals("Reboot to apply system font?", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

		// Sync fetches missing previews: deleting Mono.png makes it download again, and a second
		// sync reports there is nothing to do.
		Phone.sh("rm -f /sdcard/goodies/previews/fonts/Mono.png");
		shadowOf(fonts).clickMenuItem(R.id.system_goodies_font_installer_menu_item_sync_previews);
		Phone.settle();
		assertTrue(new File("/sdcard/goodies/previews/fonts/Mono.png").isFile());
		shadowOf(fonts).clickMenuItem(R.id.system_goodies_font_installer_menu_item_sync_previews);
		Phone.settle();
		assertEquals("You're up to date.", ShadowToast.getTextOfLatestToast());

		shadowOf(fonts).clickMenuItem(R.id.system_goodies_font_installer_menu_item_reboot_device);
		assertEquals("reboot \n", RunCommand.ReadFromFile(fonts.getFilesDir() + "/reboot_request"));
		// About reports the last installed font recorded by the stock install above.
		shadowOf(fonts).clickMenuItem(R.id.system_goodies_font_installer_menu_item_about);
		assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().startsWith("Current Installed Font\n[DroidSans_Stock_Font]"));
	}

	@Test
	public void downloaderServiceDownloadsTheQueuedUrlsToTheSdcard() throws Exception {
		Files.write(new File(server.getRoot(), "goodies/wallpaper.bin").toPath(), "0123456789".getBytes());
		// The queue file lists one URL per line. The service saves the download on the sdcard
		// under the last path segment and deletes the queue file when done.
		RunCommand.WriteToFile(RuntimeEnvironment.getApplication().getFilesDir() + "/downloader_queue", "http://files.example/goodies/wallpaper.bin\n");
		Robolectric.buildService(system_downloader_service.class).create();
		File downloaded = new File("/sdcard/wallpaper.bin");
		// The test polls up to 100 times at 50 ms, about 5 seconds in all, idling the main looper
		// each time so that the Done toast can be posted.
		for (int i = 0; i < 100 && !"Done".equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(50);
			Phone.idle();
		}
		assertEquals("0123456789", RunCommand.ReadFromFile(downloaded.getPath()));
		assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "downloader_queue").exists());
		assertEquals("Done", ShadowToast.getTextOfLatestToast());
	}
}
