/*
 * Robolectric tests for the boot animation screens, which read a list and zips from a local served
 * folder. The screens covered are the downloader and installer, the list of downloaded animations,
 * importing from the sdcard, the zip editor and its desc.txt editor. setUp resets the phone and
 * puts a gray stock animation at /system/media/bootanimation.zip. animation() writes test zips
 * holding a desc.txt and three 2x2 PNG frames in two part folders, colored so that installs can be
 * told apart byte for byte. The expected detail texts show how desc.txt is read: a missing or
 * non-numeric rate shows as 0FPS, and part lines without a folder are not counted.
 */
package com.garnoria.absolute.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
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
public class BootAnimationTest {

	/**
	 * Width 2, height 2 and 10 frames a second, then two part lines naming part0 and part1; the
	 * screens show it as "Plays@10FPS" and "Has 2 parts".
	 */
	private static final String DESC = "2 2 10\np 1 0 part0\np 0 0 part1\n";
	/** Doubled spaces, a header without a frame rate and a part line without its folder. */
	private static final String SPACED = "2  2\np  1 0  part0\np 0 0\n";
	/**
	 * Files put under its root with serve() are what the downloader receives.
	 */
	@Rule
	public Phone.ServedFolder server = new Phone.ServedFolder();

	@Before
	public void setUp() throws Exception {
		Phone.fresh();
		// Stock files under /system/media and zips in /data/local from earlier tests are removed,
		// with /system writable only for the rm.
		Phone.sh("mount -o remount,rw /system; rm -f /system/media/*; mount -o remount,ro /system; rm -f /data/local/*.zip");
		File stock = new File(server.getRoot(), "stock.zip");
		// Gray marks the stock animation so later installs differ from it byte for byte.
		animation(stock, DESC, Color.GRAY);
		// The downloader test expects this copy to be backed up as bootanimation.zip.orig and on
		// the sdcard once the installer opens.
		Phone.sh("mount -o remount,rw /system; cp " + stock + " /system/media/bootanimation.zip; mount -o remount,ro /system");
	}

	/** A boot animation: desc.txt, then three 2x2 frames in two part folders. */
	static void animation(File zip, String desc, int color) throws Exception {
		// Test zips go into nested sdcard folders that may not exist yet.
		zip.getParentFile().mkdirs();
		// One frame is encoded once, and its PNG bytes are reused for all three entries.
		Bitmap frame = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		frame.eraseColor(color);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		frame.compress(Bitmap.CompressFormat.PNG, 100, png);
		// Entries keep ZipOutputStream's default deflate method; the save test later checks that a
		// frame comes back stored.
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("desc.txt"));
		out.write(desc.getBytes());
		// Three frames over two folders give "3 Frames" and the two parts DESC names.
		for (String name : new String[] { "part0/000.png", "part0/001.png", "part1/000.png" }) {
			out.putNextEntry(new ZipEntry(name));
			out.write(png.toByteArray());
		}
		out.close();
	}

	private void serve(String path, String content) throws Exception {
		// Written relative to the served root, e.g. goodies/boot_animations_list.zip.
		Phone.write(new File(server.getRoot(), path).getPath(), content);
	}

	private static byte[] bytes(String path) throws Exception {
		return Files.readAllBytes(new File(path).toPath());
	}


	private static int background(View view) {
		// The resource id the view's background drawable was made from, read through its
		// Robolectric shadow; it tells the play and stop selectors and the green mark apart.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void downloaderPreviewsInstallsAndMarksAnimations() throws Exception {
		// Two names with CRLF line ends make two rows; only Stars has a full zip, Waves only a
		// preview.
		serve("goodies/boot_animations_list.zip", "Stars\r\nWaves\r\n");
		animation(new File(server.getRoot(), "goodies/bootanimations/Stars.zip"), DESC, Color.YELLOW);
		animation(new File(server.getRoot(), "goodies/bootanimations/previews/Stars-preview.zip"), DESC, Color.YELLOW);
		// Waves' preview uses SPACED, which is checked at the end of this test.
		animation(new File(server.getRoot(), "goodies/bootanimations/previews/Waves-preview.zip"), SPACED, Color.BLUE);
		Activity installer = Phone.open(Phone.launch(), R.id.system_main_layout_item_download_boot_animation);
		// the stock animation is backed up once, on /system and on the sdcard
		assertArrayEquals(bytes("/system/media/bootanimation.zip"), bytes("/system/media/bootanimation.zip.orig"));
		assertArrayEquals(bytes("/system/media/bootanimation.zip"), bytes("/sdcard/goodies/bootanimations/system_media_backup/bootanimation.zip"));
		// The title shows the install location.
		assertEquals("/system/media/bootanimation.zip", installer.getTitle().toString());

		ListView list = (ListView) installer.findViewById(R.id.system_goodies_boot_animation_installer_listview_boot_animation_previews);
		assertEquals(2, list.getAdapter().getCount());
		TextView stars = (TextView) Phone.row(list, 0).findViewById(R.id.system_goodies_boot_animation_installer_list_item_textview_name);
		assertEquals("Stars", stars.getText().toString());
		// Before Stars is installed its name has a red shadow; afterwards the shadow is blue with
		// the green background.
		assertEquals(Color.RED, stars.getShadowColor());
		// Clicking the name downloads the preview to the sdcard and shows its details, read from
		// DESC.
		stars.performClick();
		Phone.settle();
		assertTrue(new File("/sdcard/goodies/previews/bootanimations/Stars-preview.zip").isFile());
		assertEquals("2 width : 2 height\n3 Frames[Plays@10FPS]\nHas 2 parts\n", Phone.text(installer, R.id.system_goodies_bootanimation_zip_editor_item_textview_frame_count));

		// Favoriting marks only the row being previewed, Stars at 0.
		installer.findViewById(R.id.system_goodies_boot_animation_installer_checkbox_favorite_this).performClick();
		Phone.idle();
		assertEquals(View.VISIBLE, Phone.row(list, 0).findViewById(R.id.system_goodies_boot_animation_installer_list_item_img_favorite).getVisibility());
		assertEquals(View.GONE, Phone.row(list, 1).findViewById(R.id.system_goodies_boot_animation_installer_list_item_img_favorite).getVisibility());

		// The download button fetches Stars and installs it over the stock zip.
		installer.findViewById(R.id.system_goodies_boot_animation_installer_button_download).performClick();
		Phone.settle();
		assertEquals("Stars Installed Successfully", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(bytes(server.getRoot() + "/goodies/bootanimations/Stars.zip"), bytes("/system/media/bootanimation.zip"));
		stars = (TextView) Phone.row(list, 0).findViewById(R.id.system_goodies_boot_animation_installer_list_item_textview_name);
		assertEquals(Color.BLUE, stars.getShadowColor());
		assertEquals(R.drawable.button_background_green, background(stars));

		// already on the sdcard: installed without downloading it again
		File onSdcard = new File("/sdcard/goodies/bootanimations/Stars/Stars.zip");
		// The fixed time stays the same below, which shows the sdcard copy was not written again;
		// removing the installed zip makes the install copy it anew.
		onSdcard.setLastModified(1000000000000L);
		Phone.sh("mount -o remount,rw /system; rm /system/media/bootanimation.zip; mount -o remount,ro /system");
		installer.findViewById(R.id.system_goodies_boot_animation_installer_button_download).performClick();
		Phone.settle();
		assertEquals(1000000000000L, onSdcard.lastModified());
		assertArrayEquals(bytes(onSdcard.getPath()), bytes("/system/media/bootanimation.zip"));

		((TextView) Phone.row(list, 1).findViewById(R.id.system_goodies_boot_animation_installer_list_item_textview_name)).performClick();
		Phone.settle();
		// SPACED's header has no rate, so it shows 0FPS, and its folderless part line is not
		// counted, so it has 1 part.
		assertEquals("2 width : 2 height\n3 Frames[Plays@0FPS]\nHas 1 parts\n", Phone.text(installer, R.id.system_goodies_bootanimation_zip_editor_item_textview_frame_count));
	}

	@Test
	public void downloaderOffersTheNewListAndItsGalleryWorks() throws Exception {
		serve("goodies/boot_animations_list.zip", "Stars\r\nWaves\r\n");
		// The sdcard copy of the list has one name while the served one has two, so the screen
		// shows one row and offers the update.
		Phone.write("/sdcard/goodies/boot_animations_list", "Stars\r\n");
		Activity installer = Phone.open(Phone.launch(), R.id.system_main_layout_item_download_boot_animation);
		ListView list = (ListView) installer.findViewById(R.id.system_goodies_boot_animation_installer_listview_boot_animation_previews);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Update Boot Animations List", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
		// Confirming loads the served list.
		Phone.confirm();
		assertEquals(2, list.getAdapter().getCount());

		Gallery gallery = (Gallery) installer.findViewById(R.id.system_goodies_boot_animation_installer_gallery);
		// Gallery positions 0 and 1 start the downloaded-animation installer and the zip editor; 3
		// opens the info dialog, 2 the install location dialog and 4 the reboot request.
		gallery.performItemClick(null, 0, 0);
		assertEquals(system_goodies_boot_animation_downloaded_installer.class.getName(), shadowOf(installer).getNextStartedActivity().getComponent().getClassName());
		gallery.performItemClick(null, 1, 1);
		assertEquals(system_goodies_bootanimation_zip_editor.class.getName(), shadowOf(installer).getNextStartedActivity().getComponent().getClassName());

		gallery.performItemClick(null, 3, 3);
		Phone.settle();
		Dialog info = ShadowDialog.getLatestDialog();
		// The stock zip and its .orig backup, made when the installer opened, are both found.
		assertEquals("/system/media/bootanimation.zip\n\t-Found\n\t-bootanimation.zip.orig Found",
				((TextView) info.findViewById(R.id.system_goodies_boot_animation_installer_info_dialog_txtview_system_media)).getText().toString());
		assertEquals("/system/media/bootanimation.zip", ((TextView) info.findViewById(R.id.system_goodies_boot_animation_installer_info_dialog_txtview_current_install_location)).getText().toString());
		assertTrue(((TextView) info.findViewById(R.id.system_goodies_boot_animation_installer_info_dialog_txtview_current_device_resolution)).getText().toString().startsWith("Width  : "));

		gallery.performItemClick(null, 2, 2);
		Dialog location = ShadowDialog.getLatestDialog();
		// Picking /data/local keeps the file name bootanimation.zip.
		location.findViewById(R.id.system_goodies_boot_animation_installer_settings_dialog_button_data_local).performClick();
		android.content.SharedPreferences prefs = installer.getSharedPreferences("com.garnoria.absolute.system", 0);
		assertEquals("/data/local/bootanimation.zip", prefs.getString("boot_animation_installer_install_location", ""));
		View changeName = location.findViewById(R.id.system_goodies_boot_animation_installer_settings_dialog_button_change_file_name);
		// The rename button shows only once the name field is edited.
		assertEquals(View.GONE, changeName.getVisibility());
		((EditText) location.findViewById(R.id.system_goodies_boot_animation_installer_settings_dialog_edittext_current_file_name)).setText("custom.zip");
		assertEquals(View.VISIBLE, changeName.getVisibility());
		changeName.performClick();
		// The new name replaces the file name and keeps the chosen folder.
		assertEquals("/data/local/custom.zip", prefs.getString("boot_animation_installer_install_location", ""));

		gallery.performItemClick(null, 4, 4);
		assertEquals("reboot \n", RunCommand.ReadFromFile(installer.getFilesDir() + "/reboot_request"));
	}

	@Test
	public void testActivityOpensTheInstallLocationLayout() throws Exception {
		// Opening the test activity shows the install location layout, found by its /system/media
		// button.
		Activity test = Robolectric.buildActivity(test.class).setup().get();
		assertNotNull(test.findViewById(R.id.system_goodies_boot_animation_installer_settings_dialog_button_system_media));
	}

	/** Opens the zip at that row of a boot animation list and waits for its details. */
	private static void openZip(ListView list, int position) throws Exception {
		// The laid-out row is passed as the clicked view; Phone.settle then waits for the zip's
		// details.
		list.performItemClick(Phone.row(list, position), position, position);
		Phone.settle();
	}

	private static void playAndStop(Activity screen, int button, int preview) throws Exception {
		View play = screen.findViewById(button);
		// Clicking play swaps the button to the stop selector; five rounds of 20 ms sleeps and
		// looper idles let frames run before the second click stops it.
		play.performClick();
		assertEquals(R.drawable.system_goodies_bootanimation_zip_editor_resource_image_stop_selector, background(play));
		for (int i = 0; i < 5; i++) {
			Thread.sleep(20);
			Phone.idle();
		}
		play.performClick();
		Phone.settle();
		// Once stopped, the button shows play again and the preview goes back to the stock image.
		assertEquals(R.drawable.system_goodies_bootanimation_zip_editor_resource_image_play_selector, background(play));
		assertEquals(R.drawable.system_goodies_bootanimation_zip_editor_resource_image_stock_image_preview,
				shadowOf(((ImageView) screen.findViewById(preview)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void downloadedAnimationsShowPlayInstallAndDelete() throws Exception {
		animation(new File("/sdcard/goodies/bootanimations/Stars/Stars.zip"), DESC, Color.YELLOW);
		// A gray copy of the stock animation in the backup folder makes the second row.
		animation(new File("/sdcard/goodies/bootanimations/system_media_backup/bootanimation.zip"), DESC, Color.GRAY);
		Activity downloaded = Phone.open(Phone.launch(), R.id.system_main_list_view_list_item_textview_downloaded_boot_animations);
		ListView list = (ListView) downloaded.findViewById(R.id.system_goodies_bootanimation_zip_editor_listview_files);
		assertEquals(2, list.getAdapter().getCount());
		int stars = -1;
		for (int i = 0; i < 2; i++) {
			TextView name = (TextView) Phone.row(list, i).findViewById(R.id.system_goodies_bootanimation_zip_editor_list_item_textview_file);
			// The backup row is the one whose name text contains /system_media_backup/, and its
			// shadow is yellow; the other row is Stars.
			if (name.getText().toString().contains("/system_media_backup/"))
				assertEquals(Color.YELLOW, name.getShadowColor());
			else
				stars = i;
		}
		openZip(list, stars);
		// The name comes from the zip and the rest from DESC; DESC has no sound line, so audio
		// shows as disabled.
		assertEquals("Stars\n2 width : 2 height\n3 Frames[Plays@10FPS]\nHas 2 parts\nAudio Disabled",
				Phone.text(downloaded, R.id.system_goodies_bootanimation_zip_editor_item_textview_frame_count));
		// With the zip open, the list shows its three frames, with part1/000.png in row 2.
		assertEquals(3, list.getAdapter().getCount());
		assertTrue(((TextView) Phone.row(list, 2).findViewById(R.id.system_goodies_bootanimation_zip_editor_list_item_textview_file)).getText().toString().startsWith("part1/000.png"));
		list.performItemClick(Phone.row(list, 2), 2, 2);
		// Clicking a frame shows it as a bitmap 2 pixels wide.
		assertEquals(2, ((android.graphics.drawable.BitmapDrawable) ((ImageView) downloaded.findViewById(R.id.system_goodies_bootanimation_zip_editor_item_imageview_preview)).getDrawable()).getBitmap().getWidth());
		playAndStop(downloaded, R.id.system_goodies_bootanimation_zip_editor_item_imagebutton_play_animation, R.id.system_goodies_bootanimation_zip_editor_item_imageview_preview);

		downloaded.findViewById(R.id.system_goodies_bootanimation_downloaded_installer_button_install).performClick();
		Phone.settle();
		assertEquals("Successfully installed\n\t-Stars.zip", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(bytes("/sdcard/goodies/bootanimations/Stars/Stars.zip"), bytes("/system/media/bootanimation.zip"));

		downloaded.findViewById(R.id.system_goodies_bootanimation_downloaded_installer_button_delete).performClick();
		Phone.confirm();
		// Deleting removes Stars' whole folder, leaving only the backup row.
		assertFalse(new File("/sdcard/goodies/bootanimations/Stars").exists());
		assertEquals(1, list.getAdapter().getCount());

		shadowOf(downloaded).clickMenuItem(R.id.system_goodies_bootanimation_downloaded_installer_menu_import);
		// The import menu item starts the import screen.
		assertEquals(system_goodies_boot_animation_import.class.getName(), shadowOf(downloaded).getNextStartedActivity().getComponent().getClassName());
	}

	private static int rowOf(ListView list, String zip) {
		// Row texts hold the zip name after a dash and before a line break; -1 when no row
		// matches.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((TextView) Phone.row(list, i).findViewById(R.id.system_goodies_bootanimation_zip_editor_list_item_textview_file)).getText().toString().contains("-" + zip + "\n"))
				return i;
		return -1;
	}

	@Test
	public void downloadedAnimationsAddedAfterAFirstLaunchOpenAndDeleteRefreshesTheList() throws Exception {
		Phone.sh("mount -o remount,rw /system; rm -f /system/media/*; mount -o remount,ro /system");
		// The main screen is launched with /system/media empty.
		Activity main = Phone.launch();
		// no bootanimations folder yet, e.g. removed in the file browser
		Phone.sh("rm -rf /sdcard/goodies/bootanimations");
		Activity downloaded = Phone.open(main, R.id.system_main_list_view_list_item_textview_downloaded_boot_animations);
		// The controller of the last started screen drives it through leaving and returning.
		org.robolectric.android.controller.ActivityController<? extends Activity> screen = Phone.lastStarted;
		ListView list = (ListView) downloaded.findViewById(R.id.system_goodies_bootanimation_zip_editor_listview_files);
		assertEquals(0, list.getAdapter().getCount());
		// imported meanwhile, e.g. from the import screen
		animation(new File("/sdcard/goodies/bootanimations/Sky/Stars.zip"), SPACED, Color.YELLOW);
		animation(new File("/sdcard/goodies/bootanimations/Sky/Moon.zip"), DESC, Color.WHITE);
		// Returning to the screen scans again and finds both new zips.
		screen.pause().stop().restart().start().resume();
		assertEquals(2, list.getAdapter().getCount());
		// The name shown is the zip's, Stars, not its folder Sky; SPACED gives 0FPS and one part.
		openZip(list, rowOf(list, "Stars.zip"));
		assertEquals("Stars\n2 width : 2 height\n3 Frames[Plays@0FPS]\nHas 1 parts\nAudio Disabled",
				Phone.text(downloaded, R.id.system_goodies_bootanimation_zip_editor_item_textview_frame_count));
		// back to the screen with the zip open: the file list opens zips again
		screen.pause().stop().restart().start().resume();
		assertEquals(2, list.getAdapter().getCount());
		openZip(list, rowOf(list, "Moon.zip"));
		assertEquals("Moon\n2 width : 2 height\n3 Frames[Plays@10FPS]\nHas 2 parts\nAudio Disabled",
				Phone.text(downloaded, R.id.system_goodies_bootanimation_zip_editor_item_textview_frame_count));
		// the folder still holds Stars.zip, so only the zip goes, and the list shows it
		downloaded.findViewById(R.id.system_goodies_bootanimation_downloaded_installer_button_delete).performClick();
		Phone.confirm();
		assertFalse(new File("/sdcard/goodies/bootanimations/Sky/Moon.zip").exists());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(0, rowOf(list, "Stars.zip"));
	}

	@Test
	public void aDownloadedAnimationThatIsNoZipIsOfferedForDeletion() throws Exception {
		// Plain text is written where a zip is expected.
		Phone.write("/sdcard/goodies/bootanimations/Bad/Bad.zip", "not a zip");
		Activity downloaded = Phone.open(Phone.launch(), R.id.system_main_list_view_list_item_textview_downloaded_boot_animations);
		ListView list = (ListView) downloaded.findViewById(R.id.system_goodies_bootanimation_zip_editor_listview_files);
		openZip(list, 0);
		// Opening it offers deletion, and confirming removes its whole folder.
		assertEquals("Delete Corrupt Animation?", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
		Phone.confirm();
		assertFalse(new File("/sdcard/goodies/bootanimations/Bad").exists());
	}

	@Test
	public void importFindsAnimationsOnTheSdcardAndImportsInstallsAndDeletes() throws Exception {
		animation(new File("/sdcard/Stars.zip"), DESC, Color.YELLOW);
		ZipOutputStream notAnimation = new ZipOutputStream(new FileOutputStream("/sdcard/other.zip"));
		notAnimation.putNextEntry(new ZipEntry("readme.txt"));
		// A zip holding only readme.txt, with no desc.txt, is not listed.
		notAnimation.close();
		Activity downloaded = Phone.open(Phone.launch(), R.id.system_main_list_view_list_item_textview_downloaded_boot_animations);
		shadowOf(downloaded).clickMenuItem(R.id.system_goodies_bootanimation_downloaded_installer_menu_import);
		Activity importer = Phone.started(downloaded);
		ListView list = (ListView) importer.findViewById(R.id.system_goodies_boot_animation_import_listview_files);
		// Only Stars.zip on the sdcard is offered.
		assertEquals(1, list.getAdapter().getCount());
		openZip(list, 0);
		// Only the part after the name is checked.
		assertTrue(Phone.text(importer, R.id.system_goodies_boot_animation_import_item_textview_frame_count), Phone.text(importer, R.id.system_goodies_boot_animation_import_item_textview_frame_count).contains("2 width : 2 height\n3 Frames[Plays@10FPS]"));
		playAndStop(importer, R.id.system_goodies_boot_animation_import_item_imagebutton_play_animation, R.id.system_goodies_boot_animation_import_item_imageview_preview);

		importer.findViewById(R.id.system_goodies_boot_animation_import_button_import).performClick();
		// The import dialog's name field is submitted with the Enter key.
		EditText name = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edtSFB_Create_File);
		name.setText("my stars");
		name.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
		Phone.settle();
		// "my stars" becomes the folder my_stars, and the zip keeps its file name inside it.
		assertArrayEquals(bytes("/sdcard/Stars.zip"), bytes("/sdcard/goodies/bootanimations/my_stars/Stars.zip"));

		importer.findViewById(R.id.system_goodies_boot_animation_import_button_install).performClick();
		Phone.settle();
		assertEquals("Successfully installed\n\t-Stars.zip", ShadowToast.getTextOfLatestToast());
		// Install copies the sdcard zip over the system one.
		assertArrayEquals(bytes("/sdcard/Stars.zip"), bytes("/system/media/bootanimation.zip"));

		importer.findViewById(R.id.system_goodies_boot_animation_import_button_delete).performClick();
		Phone.confirm();
		// Delete removes the sdcard zip itself and empties the list.
		assertFalse(new File("/sdcard/Stars.zip").exists());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void oddDescTxtFilesAreReadAndAZipGoneSinceTheScanIsLeftAlone() throws Exception {
		// a non-numeric frame rate, a sound before any part, a part line without its folder
		String odd = "2  2 x\ns intro.mp3\np 1 0\np  1 0 part0\n";
		// The same odd zip goes in the downloaded folder and on the sdcard root, one for the
		// editor and one for the importer.
		animation(new File("/sdcard/goodies/bootanimations/Odd/Odd.zip"), odd, Color.YELLOW);
		animation(new File("/sdcard/Odd.zip"), odd, Color.YELLOW);
		Activity main = Phone.launch();
		Activity editor = Phone.open(main, R.id.system_main_layout_item_bootanimation_zip_editor);
		openZip((ListView) editor.findViewById(R.id.system_goodies_bootanimation_zip_editor_listview_files), 0);
		// "x" reads as 0FPS, the folderless part line is not counted, and with the sound line
		// before any part audio shows as disabled.
		assertEquals("Odd\n2 width : 2 height\n3 Frames[Plays@0FPS]\nHas 1 parts\nAudio Disabled",
				Phone.text(editor, R.id.system_goodies_bootanimation_zip_editor_item_textview_frame_count));

		Activity downloaded = Phone.open(main, R.id.system_main_list_view_list_item_textview_downloaded_boot_animations);
		shadowOf(downloaded).clickMenuItem(R.id.system_goodies_bootanimation_downloaded_installer_menu_import);
		Activity importer = Phone.started(downloaded);
		ListView list = (ListView) importer.findViewById(R.id.system_goodies_boot_animation_import_listview_files);
		openZip(list, 0);
		assertEquals("Odd\n2 width : 2 height\n3 Frames[Plays@0FPS]\nHas 1 parts\nAudio Disabled",
				Phone.text(importer, R.id.system_goodies_boot_animation_import_item_textview_frame_count));
		importer.onBackPressed();
		new File("/sdcard/Odd.zip").delete();
		// The sdcard zip is gone, but the list from the first scan still has its row; opening it
		// and going back still finishes the importer.
		openZip(list, 0);
		importer.onBackPressed();
		assertTrue(importer.isFinishing());
	}

	@Test
	public void zipEditorEditsAndSavesDescTxt() throws Exception {
		// The s line after the parts shows as audio enabled.
		animation(new File("/sdcard/goodies/bootanimations/Stars/Stars.zip"), "2 2 10\np 1 0 part0\np 0 0 part1\ns boot.mp3\n", Color.YELLOW);
		// A sound on the sdcard for the sound picker.
		Phone.write("/sdcard/new.mp3", "mp3");
		Activity editor = Phone.open(Phone.launch(), R.id.system_main_layout_item_bootanimation_zip_editor);
		ListView list = (ListView) editor.findViewById(R.id.system_goodies_bootanimation_zip_editor_listview_files);
		assertEquals(1, list.getAdapter().getCount());
		openZip(list, 0);
		assertEquals("Stars\n2 width : 2 height\n3 Frames[Plays@10FPS]\nHas 2 parts\nAudio Enabled",
				Phone.text(editor, R.id.system_goodies_bootanimation_zip_editor_item_textview_frame_count));
		playAndStop(editor, R.id.system_goodies_bootanimation_zip_editor_item_imagebutton_play_animation, R.id.system_goodies_bootanimation_zip_editor_item_imageview_preview);

		shadowOf(editor).clickMenuItem(R.id.system_goodies_bootanimation_zip_editor_menu_item_edit_desc_txt);
		Activity desc = Phone.started(editor);
		ListView lines = (ListView) desc.findViewById(R.id.system_build_prop_editor_list_view_settings);
		java.util.ArrayList<String> entries = new java.util.ArrayList<String>();
		for (int i = 0; i < lines.getAdapter().getCount(); i++)
			entries.add(((TextView) lines.getAdapter().getView(i, null, lines).findViewById(R.id.system_build_prop_editor_list_item_item_edt_build_prop_setting)).getText().toString());
		// Row 0 is skipped; each desc.txt line is followed by a "#blank line" row, so the header
		// is row 1, the part lines are rows 3 and 5, and the sound is row 7, as the clicks below
		// use.
		assertEquals("[2 2 10, #blank line, p 1 0 part0, #blank line, p 0 0 part1, #blank line, s boot.mp3, #blank line]", entries.subList(1, entries.size()).toString());

		lines.performItemClick(null, 1, 1);
		Dialog size = ShadowDialog.getLatestDialog();
		((EditText) size.findViewById(R.id.system_goodies_bootanimation_zip_editor_desc_txt_editor_dialog_edit_hwfps_edittext_width)).setText("4");
		// Width 4 turns the header into "4 2 10" when saved.
		size.findViewById(R.id.system_goodies_bootanimation_zip_editor_desc_txt_editor_dialog_edit_hwfps_button_done).performClick();

		lines.performItemClick(null, 5, 5);
		Dialog line = ShadowDialog.getLatestDialog();
		((EditText) line.findViewById(R.id.system_build_prop_editor_edit_setting_dialog_edit_value)).setText("p 2 0 part1");
		// Row 5, the part1 line, becomes "p 2 0 part1".
		line.findViewById(R.id.system_build_prop_editor_edit_setting_dialog_button_commit).performClick();
		lines.performItemClick(null, 3, 3);
		// Row 3 is commented out, then enabled again through the button that now reads "enable",
		// which leaves the part0 line as it was.
		ShadowDialog.getLatestDialog().findViewById(R.id.system_build_prop_editor_edit_setting_dialog_button_comment_out).performClick();
		lines.performItemClick(null, 3, 3);
		Dialog enable = ShadowDialog.getLatestDialog();
		assertEquals("enable", ((TextView) enable.findViewById(R.id.system_build_prop_editor_edit_setting_dialog_button_comment_out)).getText().toString());
		enable.findViewById(R.id.system_build_prop_editor_edit_setting_dialog_button_comment_out).performClick();

		lines.performItemClick(null, 7, 7);
		// The first dialog picks where sounds come from; choice 0 lists new.mp3 from the sdcard.
		ListView where = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.system_goodies_boot_animation_installer_boot_animations_on_sdcard_dialog_listview_boot_animations);
		where.performItemClick(null, 0, 0);
		ListView sounds = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.system_goodies_boot_animation_installer_boot_animations_on_sdcard_dialog_listview_boot_animations);
		assertEquals("new.mp3", sounds.getAdapter().getItem(0).toString());
		sounds.performItemClick(null, 0, 0);
		Phone.settle();
		// Picking it copies the sound to /system/media, and the line becomes "s new.mp3".
		assertEquals("mp3", RunCommand.ReadFromFile("/system/media/new.mp3"));

		// a zip that breaks off is not unpacked in part and saved over itself
		byte[] whole = bytes("/sdcard/goodies/bootanimations/Stars/Stars.zip");
		// Keeps only the first 150 bytes of the zip, so it is cut short.
		Files.write(new File("/sdcard/goodies/bootanimations/Stars/Stars.zip").toPath(), java.util.Arrays.copyOf(whole, 150));
		shadowOf(desc).clickMenuItem(R.id.system_goodies_bootanimation_zip_editor_desc_txt_editor_menu_item_save_changes);
		Phone.settle();
		assertEquals("Error unzipping Boot Animation.zip, nothing saved.", ShadowToast.getTextOfLatestToast());
		// The file is left at its cut length; restoring the zip and emptying tmp lets the next
		// save start clean.
		assertEquals(150, new File("/sdcard/goodies/bootanimations/Stars/Stars.zip").length());
		Files.write(new File("/sdcard/goodies/bootanimations/Stars/Stars.zip").toPath(), whole);
		Phone.sh("rm -rf /sdcard/goodies/tmp/*");

		shadowOf(desc).clickMenuItem(R.id.system_goodies_bootanimation_zip_editor_desc_txt_editor_menu_item_save_changes);
		Phone.settle();
		ZipFile zip = new ZipFile("/sdcard/goodies/bootanimations/Stars/Stars.zip");
		// The saved zip carries the edited header, part line and sound.
		assertEquals("4 2 10\np 1 0 part0\np 2 0 part1\ns new.mp3\n", new String(zip.getInputStream(zip.getEntry("desc.txt")).readAllBytes()));
		// Frames are written back stored, where the test zip had deflated them.
		assertEquals(ZipEntry.STORED, zip.getEntry("part0/001.png").getMethod());
		// The zip holds six entries after saving.
		assertEquals(6, zip.size());
		zip.close();
		// The tmp folder used while saving is left empty.
		assertEquals(0, new File("/sdcard/goodies/tmp").list().length);

		// a phone without /system/media: no sounds to pick there
		Phone.sh("mount -o remount,rw /system; rm -rf /system/media; mount -o remount,ro /system");
		lines.performItemClick(null, 7, 7);
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.system_goodies_boot_animation_installer_boot_animations_on_sdcard_dialog_listview_boot_animations)).performItemClick(null, 1, 1);
		sounds = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.system_goodies_boot_animation_installer_boot_animations_on_sdcard_dialog_listview_boot_animations);
		// With /system/media gone, choice 1 lists a single empty item.
		assertEquals("", sounds.getAdapter().getItem(0).toString());

		shadowOf(desc).clickMenuItem(R.id.system_goodies_bootanimation_zip_editor_desc_txt_editor_menu_item_about);
		// The about menu shows a dialog titled About.
		assertEquals("About", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
		shadowOf(desc).clickMenuItem(R.id.system_goodies_bootanimation_zip_editor_desc_txt_editor_menu_item_email_me);
		// Email me starts an activity whose intent wraps a mail intent; its subject starts with
		// the editor's name and the device.
		Intent mail = shadowOf(desc).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Absolute_System:bootanimation.zip_Editor:DEVICE:"));
	}
}
