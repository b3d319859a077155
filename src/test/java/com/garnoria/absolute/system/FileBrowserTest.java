/*
 * Drives the file browser activity through Robolectric as a user would. Each test lays down the
 * same folder /sdcard/fb, holding notes.txt, pic.png and sub/deep/needle-file.txt, and opens the
 * browser from the main screen. It then taps, long-presses and picks gallery items, and checks
 * labels, toasts, started intents and the files left on disk. The helpers find a row by file name
 * in the browser's directory model, scroll the list so that row has a view, and click it, mostly
 * followed by Phone.idle or Phone.settle before anything is read. The copy/move clipboard is read
 * through the static queueInfo, so it belongs to the class rather than to one browser instance.
 */
package com.garnoria.absolute.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {

	/**
	 * The activity under test; it is reassigned after a recreate so the helpers act on the live
	 * instance.
	 */
	private system_file_browser_new browser;

	@Before
	public void setUp() throws Exception {
		// Every test starts from Phone.fresh and this same fixture, so the counts asserted below
		// depend on exactly these writes: three entries in /sdcard/fb, and two in sub once a file
		// is added.
		Phone.fresh();
		Phone.write("/sdcard/fb/notes.txt", "hello notes\n");
		Phone.write("/sdcard/fb/sub/deep/needle-file.txt", "x");
		// A real 300x200 PNG gives the thumbnail test an image to decode, and that test later
		// expects it at 150 pixels wide.
		Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		FileOutputStream png = new FileOutputStream("/sdcard/fb/pic.png");
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();
		// Opening the browser by clicking its item on the main screen means it starts with the
		// extras the main screen sends, CURDIR "/" as MainScreenTest checks, rather than hand-made
		// ones.
		browser = (system_file_browser_new) Phone.open(Phone.launch(), R.id.system_main_layout_item_file_browser);
	}

	/**
	 * Looks the name up in the browser's directory model rather than in the list's views, so it
	 * also finds rows that are off screen. It returns the first index whose file name matches
	 * exactly, and fails the test, naming the current folder, when none does.
	 */
	private int position(String name) {
		for (int i = 0; i < browser.directory.getDirectoryFileCount(); i++)
			if (browser.directory.getFileInfo(i).getFileName().equals(name))
				return i;
		throw new AssertionError(name + " not listed in " + browser.directory.getCurDirectory());
	}

	/**
	 * setSelection scrolls the list so the row gets laid out, and idle lets that layout run. The
	 * child index is the adapter position minus the first visible position: position 12 with row 8
	 * at the top gives child 4.
	 */
	private View row(String name) {
		int position = position(name);
		ListView list = browser.lvFiles;
		list.setSelection(position);
		Phone.idle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Taps the row, as the user does. */
	private void tap(String name) throws Exception {
		int position = position(name);
		// The row view and its position are passed, with the same number as the id, as a real
		// click would deliver them; settle then lets the navigation or started activity finish
		// before the caller asserts.
		browser.lvFiles.performItemClick(row(name), position, position);
		Phone.settle();
	}

	/**
	 * Reads one of the browser's TextViews by id as a string, for comparing labels such as the
	 * current folder and the file count.
	 */
	private String label(int id) {
		return ((TextView) browser.findViewById(id)).getText().toString();
	}

	@Test
	public void browsesFoldersAndGoesBack() throws Exception {
		// Opened from the main screen, the browser starts at the root.
		assertEquals("/", label(R.id.system_file_browser_main_item_textview_current_directory));
		tap("sdcard");
		tap("fb");
		assertEquals("/sdcard/fb/", label(R.id.system_file_browser_main_item_textview_current_directory));
		// Three counts notes.txt, sub and pic.png; the "." and ".." rows tapped later are not
		// counted.
		assertEquals("3", label(R.id.system_file_browser_main_item_textview_total_file_count));
		tap("sub");
		assertEquals("/sdcard/fb/sub/", label(R.id.system_file_browser_main_item_textview_current_directory));
		// The file is made outside the browser, so the count changes only after "." is tapped to
		// reload. sub then holds deep and new.txt, giving 2.
		new File("/sdcard/fb/sub/new.txt").createNewFile();
		tap(".");
		assertEquals("2", label(R.id.system_file_browser_main_item_textview_total_file_count));
		tap("..");
		assertEquals("/sdcard/fb/", label(R.id.system_file_browser_main_item_textview_current_directory));
		// Back climbs one folder per press, /sdcard/fb/ to /sdcard/ to /, and a press at the root
		// finishes the activity.
		browser.onBackPressed();
		assertEquals("/sdcard/", label(R.id.system_file_browser_main_item_textview_current_directory));
		browser.onBackPressed();
		assertEquals("/", label(R.id.system_file_browser_main_item_textview_current_directory));
		browser.onBackPressed();
		assertTrue(browser.isFinishing());
	}

	@Test
	public void aFolderWithShellCharactersOpensAndATurnKeepsItsPlace() throws Exception {
		// A folder name with spaces and an ampersand; the label and count below check that it
		// opens as itself and lists its one file.
		Phone.write("/sdcard/fb/Tom & Jerry/cartoon.txt", "x");
		openFb();
		tap("Tom & Jerry");
		assertEquals("/sdcard/fb/Tom & Jerry/", label(R.id.system_file_browser_main_item_textview_current_directory));
		assertEquals("1", label(R.id.system_file_browser_main_item_textview_total_file_count));
		// the phone is turned: the folder, its rows and the way back stay
		Phone.lastStarted.recreate();
		// recreate replaces the activity object, so the field is refreshed from the launched
		// activity before any helper uses it.
		browser = (system_file_browser_new) Phone.lastStarted.get();
		Phone.settle();
		assertEquals("/sdcard/fb/Tom & Jerry/", label(R.id.system_file_browser_main_item_textview_current_directory));
		assertNotNull(row("cartoon.txt"));
		browser.onBackPressed();
		assertEquals("/sdcard/fb/", label(R.id.system_file_browser_main_item_textview_current_directory));
		assertNotNull(row("notes.txt"));
	}

	/** Long-presses the row and picks the option from its context menu. */
	private void longPress(String name, String option) throws Exception {
		// Resetting first makes getLatestDialog below return the context menu this press opens,
		// not a dialog left over from an earlier step.
		ShadowDialog.reset();
		// showContextMenuForChild returns false when no menu was shown, so the test fails here
		// rather than later on a null dialog.
		assertTrue(browser.lvFiles.showContextMenuForChild(row(name)));
		Phone.idle();
		Dialog menu = ShadowDialog.getLatestDialog();
		ListView options = ((AlertDialog) menu).getListView();
		// Options are matched by their displayed text, so the names passed in (Delete, Rename,
		// Copy, Move, Permissions, Send) must equal the menu labels exactly; an option that is not
		// found fails with its name.
		for (int i = 0; i < options.getAdapter().getCount(); i++)
			if (options.getAdapter().getItem(i).toString().equals(option)) {
				// The dialog's list needs only the position, so a null view is enough for the
				// click.
				options.performItemClick(null, i, i);
				Phone.settle();
				return;
			}
		throw new AssertionError(option);
	}

	/**
	 * Tests that work in /sdcard/fb reach it with two taps from the root, which also goes through
	 * folder navigation each time.
	 */
	private void openFb() throws Exception {
		tap("sdcard");
		tap("fb");
	}

	/**
	 * Pops the next intent the browser started, or null if there is none; each call consumes one,
	 * so tests read intents in the order they were started.
	 */
	private Intent nextStarted() {
		return shadowOf(browser).getNextStartedActivity();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the real image files
	public void imageRowsGetThumbnails() throws Exception {
		openFb();
		// Thumbnails are cached in the app's cache dir under the md5 of the full path plus .jpg.
		// Opening the folder is enough to write one, before the row is ever looked at.
		File cached = new File(browser.getCacheDir(), system_file_browser_new.md5("/sdcard/fb/pic.png") + ".jpg");
		assertTrue(cached.length() > 0);
		// The first lookup scrolls the row into view; after settle the row is fetched again, so
		// the icon read belongs to the view as it is now bound.
		row("pic.png");
		Phone.settle();
		ImageView icon = (ImageView) row("pic.png").findViewById(R.id.system_file_browser_list_item_imageview_file_type);
		Bitmap thumbnail = ((BitmapDrawable) icon.getDrawable()).getBitmap();
		// The 300-pixel-wide picture is shown at 150 pixels wide.
		assertEquals(150, thumbnail.getWidth());
		// the picture's streams are closed once its thumbnail is made
		for (File fd : new File("/proc/self/fd").listFiles())
			assertFalse(fd.getCanonicalPath().equals("/sdcard/fb/pic.png"));
	}

	@Test
	public void opensFilesByTheirType() throws Exception {
		Phone.write("/sdcard/fb/data.db", "");
		// The empty file is made into a real SQLite database so it opens as one.
		SQLiteDatabase.openOrCreateDatabase("/sdcard/fb/data.db", null).close();
		Phone.write("/sdcard/fb/archive.zip", "");
		Phone.write("/sdcard/fb/app.apk", "");
		Phone.write("/sdcard/fb/song.mp3", "");
		Phone.write("/sdcard/fb/clip.mp4", "");
		// A real font file is needed because tapping it previews the font in a toast, and the test
		// checks that a typeface is set.
		Files.copy(new File("src/main/assets/fonts/arial.ttf").toPath(), new File("/sdcard/fb/face.ttf").toPath());
		// The copy with a space in its name checks that the view intent's data path keeps the
		// space.
		Files.copy(new File("/sdcard/fb/pic.png").toPath(), new File("/sdcard/fb/holiday pic.png").toPath());
		openFb();

		tap("notes.txt");
		Intent viewer = nextStarted();
		assertEquals(system_file_browser_view_file.class.getName(), viewer.getComponent().getClassName());
		assertEquals("/sdcard/fb/notes.txt", viewer.getStringExtra("FILE"));
		// The viewer gets the file's mode as a decimal int made of its octal digits: rw-r--r--
		// arrives as 644.
		assertEquals(644, viewer.getIntExtra("PERMISSIONS", 0));
		tap("data.db");
		Intent db = nextStarted();
		assertEquals(system_sqlite_database_viewer.class.getName(), db.getComponent().getClassName());
		// The database viewer is told which screen started it; the main screen sends DB_VIEWER
		// instead.
		assertEquals("FILE_BROWSER", db.getStringExtra("INTENT"));
		assertEquals("/sdcard/fb/data.db", db.getStringExtra("FILE"));
		// An .apk opens in the zip editor just as a .zip does.
		for (String zip : new String[] { "archive.zip", "app.apk" }) {
			tap(zip);
			Intent editor = nextStarted();
			assertEquals(system_zipfile_editor.class.getName(), editor.getComponent().getClassName());
			assertEquals("/sdcard/fb/" + zip, editor.getStringExtra("FILE_NAME"));
		}
		// Each pair is a file and the MIME type its ACTION_VIEW intent must carry. Video goes out
		// as a wildcard type, while image and audio name their format.
		String[][] media = { { "holiday pic.png", "image/png" }, { "song.mp3", "audio/mp3" }, { "clip.mp4", "video/*" } };
		for (String[] file : media) {
			tap(file[0]);
			Intent view = nextStarted();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(file[1], view.getType());
			assertEquals("/sdcard/fb/" + file[0], view.getData().getPath());
		}
		tap("face.ttf");
		// A font starts nothing. It is previewed in a toast whose view is a TextView in that font,
		// sized 25 give or take 0.5.
		assertNull(nextStarted());
		TextView preview = (TextView) ShadowToast.getLatestToast().getView();
		assertNotNull(preview.getTypeface());
		assertEquals(25f, preview.getTextSize(), 0.5f);
	}

	@Test
	public void viewerShowsAndSavesTheFileWithItsPermissions() throws Exception {
		// Same contents as notes.txt but with a space in the name, so the viewer's read and save
		// must keep the path whole.
		Phone.write("/sdcard/fb/shopping list.txt", "hello notes\n");
		openFb();
		tap("shopping list.txt");
		// The viewer is the activity the tap started, built here so its views can be read.
		Activity viewer = Phone.started(browser);
		EditText contents = (EditText) viewer.findViewById(R.id.system_file_browser_view_file_txt_file_contents);
		assertEquals("hello notes\n", contents.getText().toString());
		contents.setText("edited\n");
		shadowOf(viewer).clickMenuItem(R.id.system_file_browser_view_file_menu_save_file);
		assertEquals("File Saved", ShadowToast.getTextOfLatestToast());
		// Saving rewrites the file with the new text, keeps its rw-r--r-- mode and closes the
		// viewer.
		assertEquals("edited\n", RunCommand.ReadFromFile("/sdcard/fb/shopping list.txt"));
		assertTrue(Phone.sh("busybox ls -l '/sdcard/fb/shopping list.txt'").startsWith("-rw-r--r--"));
		assertTrue(viewer.isFinishing());
	}

	/** Searches from the search dialog; returns its list of found files. */
	private ListView search(String pattern, boolean subfolders) throws Exception {
		ShadowDialog.reset();
		browser.onSearchRequested(); // what the Search key calls
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.system_file_browser_search_edittext_filename_query)).setText(pattern);
		((CheckBox) dialog.findViewById(R.id.system_file_browser_search_checkbox_include_subfolders)).setChecked(subfolders);
		// Clicking Search fills the dialog's result list, and the caller reads the results from
		// that same dialog.
		dialog.findViewById(R.id.system_file_browser_search_button_search).performClick();
		Phone.settle();
		return (ListView) dialog.findViewById(R.id.system_file_browser_search_listview_found_files);
	}

	@Test
	public void searchFindsFilesHereAndInSubfoldersAndJumpsToThem() throws Exception {
		openFb();
		// Matching ignores case: NOTES finds notes.txt, and only that file, in the current folder.
		ListView found = search("NOTES", false);
		assertEquals(1, found.getAdapter().getCount());
		assertTrue(found.getAdapter().getItem(0).toString().startsWith("notes.txt\nPath:/sdcard/fb/"));

		// needle-file.txt sits two levels down, so it is found only when subfolders are included.
		assertEquals(0, search("needle", false).getAdapter().getCount());
		found = search("needle", true);
		assertEquals(1, found.getAdapter().getCount());
		// Each result shows its name, folder, size and permission string on separate lines; the
		// one-byte file shows as 1b.
		assertTrue(found.getAdapter().getItem(0).toString(), found.getAdapter().getItem(0).toString().startsWith("needle-file.txt\nPath:/sdcard/fb/sub/deep/\nSize: 1b\nPermissions: rw-r--r--"));
		// Clicking a result moves the browser into that file's folder and selects its row.
		found.performItemClick(null, 0, 0);
		Phone.settle();
		assertEquals("/sdcard/fb/sub/deep/", label(R.id.system_file_browser_main_item_textview_current_directory));
		assertEquals(position("needle-file.txt"), browser.lvFiles.getSelectedItemPosition());
	}

	/**
	 * Types the text and presses Enter; the create and rename dialogs act on Enter without a
	 * button click.
	 */
	private static void enter(EditText field, String text) {
		field.setText(text);
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	@Test
	public void longPressMenuDeletesRenamesCopiesMovesChmodsAndSends() throws Exception {
		Phone.write("/sdcard/fb/old.txt", "old");
		openFb();
		// Delete asks first and Phone.confirm accepts. The file is then gone, and the toast names
		// its full path.
		longPress("old.txt", "Delete");
		Phone.confirm();
		assertFalse(new File("/sdcard/fb/old.txt").exists());
		assertEquals("/sdcard/fb/old.txt Deleted", ShadowToast.getTextOfLatestToast());

		// Rename submits on Enter. The position call fails the test unless the list was reloaded
		// under the new name.
		longPress("notes.txt", "Rename");
		enter((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.txtDestFile), "renamed.txt");
		assertEquals("File Successfully Renamed", ShadowToast.getTextOfLatestToast());
		assertTrue(new File("/sdcard/fb/renamed.txt").isFile());
		position("renamed.txt");

		// Copy and Move only queue each path with its operation in the shared clipboard, in the
		// order pressed; nothing is copied until a paste.
		longPress("renamed.txt", "Copy");
		longPress("pic.png", "Move");
		assertEquals("[/sdcard/fb/renamed.txt, /sdcard/fb/pic.png]", system_file_browser_new.queueInfo.arrayQueueItemName.toString());
		assertEquals("[copy, move]", system_file_browser_new.queueInfo.arrayQueueItemOperation.toString());

		// The dialog starts from the file's mode rw-r--r--. Adding user execute and removing
		// others read gives rwxr-----, which is checked both on disk and in the browser's cached
		// file info.
		longPress("renamed.txt", "Permissions");
		Dialog permissions = ShadowDialog.getLatestDialog();
		assertTrue(((CheckBox) permissions.findViewById(R.id.chkPermissionOthersRead)).isChecked());
		assertFalse(((CheckBox) permissions.findViewById(R.id.chkPermissionUserExecute)).isChecked());
		((CheckBox) permissions.findViewById(R.id.chkPermissionUserExecute)).setChecked(true);
		((CheckBox) permissions.findViewById(R.id.chkPermissionOthersRead)).setChecked(false);
		permissions.findViewById(R.id.cmdPermissionOk).performClick();
		assertTrue(Phone.sh("busybox ls -l /sdcard/fb/renamed.txt").startsWith("-rwxr-----"));
		assertEquals("rwxr-----", browser.directory.getFileInfo(position("renamed.txt")).getFilePermissions());

		// Send starts a chooser. The real intent rides in EXTRA_INTENT with type text/plain and a
		// file: URI for the stream.
		longPress("renamed.txt", "Send");
		Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", send.getType());
		assertEquals("file:///sdcard/fb/renamed.txt", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
	}

	/**
	 * Clicks the gallery item at a position. As the tests use them, 0 is new file, 1 new folder, 2
	 * delete, 3 copy, 4 move, 5 paste, 6 show clipboard, 7 mail and 8 zip. The reset first makes
	 * the dialog that opens the latest one.
	 */
	private void gallery(int position) throws Exception {
		ShadowDialog.reset();
		Gallery gallery = (Gallery) browser.findViewById(R.id.gallery);
		gallery.performItemClick(null, position, position);
		Phone.settle();
	}

	/**
	 * Clicks the row's checkbox; clicking the same row again unticks it.
	 */
	private void tick(String name) {
		row(name).findViewById(R.id.system_file_browser_list_item_checkbox_select_file).performClick();
	}

	@Test
	public void galleryMakesDeletesCopiesMovesAndPastes() throws Exception {
		openFb();
		gallery(0);
		enter((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edtSFB_Create_File), "made.txt");
		assertEquals("File Created Successfully", ShadowToast.getTextOfLatestToast());
		gallery(1);
		enter((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edtSFB_Create_File), "dest");
		assertEquals("Directory Created Successfully", ShadowToast.getTextOfLatestToast());
		assertTrue(new File("/sdcard/fb/made.txt").isFile() && new File("/sdcard/fb/dest").isDirectory());

		// Delete from the gallery acts on the ticked rows and asks for confirmation first.
		tick("made.txt");
		gallery(2);
		Phone.confirm();
		assertFalse(new File("/sdcard/fb/made.txt").exists());

		// notes.txt is ticked and queued for copy, then unticked so that only pic.png is queued
		// for move; the queue then holds both, each with its own operation.
		tick("notes.txt");
		gallery(3);
		tick("notes.txt");
		tick("pic.png");
		gallery(4);
		assertEquals("[/sdcard/fb/notes.txt, /sdcard/fb/pic.png]", system_file_browser_new.queueInfo.arrayQueueItemName.toString());
		// Pasting into dest copies notes.txt, leaving the original, moves pic.png and empties the
		// queue.
		tap("dest");
		gallery(5);
		assertEquals("Paste Complete", ShadowToast.getTextOfLatestToast());
		assertTrue(new File("/sdcard/fb/notes.txt").isFile() && new File("/sdcard/fb/dest/notes.txt").isFile());
		assertFalse(new File("/sdcard/fb/pic.png").exists());
		assertTrue(new File("/sdcard/fb/dest/pic.png").isFile());
		assertEquals(0, system_file_browser_new.queueInfo.getCount());
		// A second paste finds nothing queued.
		gallery(5);
		assertEquals("Clipboard is Empty.", ShadowToast.getTextOfLatestToast());
		// moved and pasted into its own folder: the file stays
		tick("notes.txt");
		gallery(4);
		gallery(5);
		assertTrue(new File("/sdcard/fb/dest/notes.txt").isFile());
	}

	@Test
	public void clipboardIsShownEditedAndCleared() throws Exception {
		openFb();
		// Select all goes straight to the options handler, and idle lets the rows redraw with
		// their boxes ticked.
		browser.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.system_file_browser_menu_item_select_all));
		Phone.idle();
		assertTrue(((CheckBox) row("sub").findViewById(R.id.system_file_browser_list_item_checkbox_select_file)).isChecked());
		// With all three rows ticked, copy queues three. After unselect all, a second copy is
		// refused and the queue keeps its three.
		gallery(3);
		assertEquals("3 Files added to Clipboard.", ShadowToast.getTextOfLatestToast());
		shadowOf(browser).clickMenuItem(R.id.system_file_browser_menu_item_unselect_all);
		gallery(3);
		assertEquals("No files selected to be Copied.", ShadowToast.getTextOfLatestToast());

		ListView queue = (ListView) browser.findViewById(R.id.system_file_browser_main_listview_queue);
		// Item 6 shows the queue list. Tapping an entry and confirming removes it, taking the
		// count from 3 to 2, and clearing hides the list and empties the queue.
		gallery(6);
		assertEquals(View.VISIBLE, queue.getVisibility());
		assertEquals(3, queue.getAdapter().getCount());
		queue.performItemClick(null, 0, 0);
		Phone.confirm();
		assertEquals(2, queue.getAdapter().getCount());
		browser.findViewById(R.id.system_file_browser_main_clear_clipboard).performClick();
		assertEquals("Clipboard Cleared", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, queue.getVisibility());
		assertEquals(0, system_file_browser_new.queueInfo.getCount());
	}

	@Test
	public void galleryMailsAndZipsTheTickedFiles() throws Exception {
		openFb();
		tick("notes.txt");
		tick("sub");
		// Mail sends the ticked file and folder as file: URIs in one ACTION_SEND_MULTIPLE intent,
		// wrapped in a chooser.
		gallery(7);
		Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals("[file:///sdcard/fb/notes.txt, file:///sdcard/fb/sub]", mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).toString());

		// The zip dialog counts what the folder contains. notes.txt plus sub/, sub/deep/ and
		// sub/deep/needle-file.txt make 4, which is also the number of entries written.
		gallery(8);
		Dialog settings = ShadowDialog.getLatestDialog();
		assertEquals("4 File(s)/Folder(s) Selected to Zip", ((TextView) settings.findViewById(R.id.system_file_browser_compress_files_dialog_settings_textview_file_count)).getText().toString());
		((android.widget.RadioButton) settings.findViewById(R.id.system_file_browser_compress_files_dialog_settings_radio_fastest_compression_store)).setChecked(true);
		((EditText) settings.findViewById(R.id.system_file_browser_compress_files_dialog_settings_edittext_output_file_name)).setText("/sdcard/out");
		// Choosing store leaves the entries uncompressed, and .zip is appended to the output name
		// /sdcard/out.
		settings.findViewById(R.id.system_file_browser_compress_files_dialog_settings_button_zip_it).performClick();
		Phone.settle();
		ZipFile zip = new ZipFile("/sdcard/out.zip");
		assertEquals(4, zip.size());
		assertEquals(ZipEntry.STORED, zip.getEntry("notes.txt").getMethod());
		assertEquals("x", new String(zip.getInputStream(zip.getEntry("sub/deep/needle-file.txt")).readAllBytes()));
		assertTrue(zip.getEntry("sub/deep/").isDirectory());
		zip.close();

		// Two presses of back reach the root, where zipping the ticked /sdcard folder itself is
		// refused with a toast.
		browser.onBackPressed();
		browser.onBackPressed();
		tick("sdcard");
		gallery(8);
		assertEquals("You can only Zip files located on SDCard.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void olderBrowserOpensSearchesOnceAndShowsPermissions() throws Exception {
		// The older browser is built directly with the extras the main screen sends, but starting
		// in /sdcard/fb/.
		Intent intent = new Intent(browser, system_file_browser.class).putExtra("CURDIR", "/sdcard/fb/").putExtra("INTENT", 4);
		Activity older = org.robolectric.Robolectric.buildActivity(system_file_browser.class, intent).setup().get();
		Phone.settle();
		assertEquals("/sdcard/fb/", ((TextView) older.findViewById(R.id.lblCurrentDirectory)).getText().toString());

		// Search pressed twice in one dialog lists the match once
		ShadowDialog.reset();
		older.onSearchRequested();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.system_file_browser_search_edittext_filename_query)).setText("notes");
		dialog.findViewById(R.id.system_file_browser_search_button_search).performClick();
		Phone.settle();
		dialog.findViewById(R.id.system_file_browser_search_button_search).performClick();
		Phone.settle();
		assertEquals(1, ((ListView) dialog.findViewById(R.id.system_file_browser_search_listview_found_files)).getAdapter().getCount());

		// a row's permissions icon opens the permissions dialog
		ListView files = (ListView) older.findViewById(R.id.lvFiles);
		// Walks the attached rows and clicks the permissions icon on the notes.txt row; the dialog
		// opened shows others read ticked, matching rw-r--r--.
		for (int i = 0; i < files.getChildCount(); i++)
			if (((TextView) files.getChildAt(i).findViewById(R.id.lblFileName)).getText().toString().equals("notes.txt"))
				files.getChildAt(i).findViewById(R.id.system_file_browser_list_item_file_permissions).performClick();
		assertTrue(((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.chkPermissionOthersRead)).isChecked());
	}
}
