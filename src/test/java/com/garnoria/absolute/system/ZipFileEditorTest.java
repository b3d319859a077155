/*
 * Robolectric tests open a zip in the zip editor the way the program does, through the file
 * browser, and check its listing, folder navigation, thumbnails, error handling and extraction.
 * setUp writes pack.zip with a text file at the root, a PNG under images/ and a text file under
 * res/raw/, then launches the app and taps the file. names() reads the editor's static
 * arZipFileCurrentList, which holds the entries of the folder being shown. row() scrolls an entry
 * into view so its child view exists. tearDown pauses the last started activity, so every test
 * starts with fresh static lists.
 */
package com.garnoria.absolute.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ZipFileEditorTest {

	private system_file_browser_new browser;
	private system_zipfile_editor editor;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		Phone.fresh();
		new File("/sdcard/dl").mkdirs();
		// The 256×256 red picture is what imagesGetThumbnails later expects to see drawn 128
		// pixels wide.
		Bitmap picture = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream("/sdcard/dl/pack.zip"));
		// A null content marks the entry that receives the PNG bytes instead of text.
		String[][] entries = { { "readme.txt", "read me" }, { "images/a.png", null }, { "res/raw/c.txt", "c" } };
		for (String[] entry : entries) {
			zip.putNextEntry(new ZipEntry(entry[0]));
			zip.write(entry[1] == null ? png.toByteArray() : entry[1].getBytes());
		}
		// Closing writes the zip's central directory; without it the file would not open as a zip.
		zip.close();
		// opened from the file browser, as the program does
		browser = (system_file_browser_new) Phone.open(Phone.launch(), R.id.system_main_layout_item_file_browser);
		editor = open("pack.zip");
		list = (ListView) editor.findViewById(R.id.system_zipfile_editor_item_listview);
	}

	/** Taps the file in the browser's /sdcard/dl/ and starts the editor it asks for. */
	private system_zipfile_editor open(String name) throws Exception {
		// Refreshing the listing lets the browser find files written after it opened, such as
		// broken.zip. Phone.started then builds whichever activity the browser asked for last.
		browser.directory.updateDirectory("/sdcard/dl/");
		for (int i = 0; i < browser.directory.getDirectoryFileCount(); i++)
			if (browser.directory.getFileInfo(i).getFileName().equals(name))
				browser.lvFiles.performItemClick(null, i, i);
		return (system_zipfile_editor) Phone.started(browser);
	}

	@After
	public void tearDown() {
		// leaving the screen empties its static lists
		Phone.lastStarted.pause();
	}

	private ArrayList<String> names() {
		ArrayList<String> names = new ArrayList<String>();
		for (ZipEntry entry : system_zipfile_editor.arZipFileCurrentList)
			names.add(entry.getName());
		return names;
	}

	private int position(String name) {
		return names().indexOf(name);
	}

	/**
	 * setSelection scrolls the entry into view and idle lets layout run. getChildAt, offset by the
	 * first visible position, then returns that entry's row; without the scroll, an off-screen row
	 * would be null.
	 */
	private View row(String name) {
		list.setSelection(position(name));
		Phone.idle();
		return list.getChildAt(position(name) - list.getFirstVisiblePosition());
	}

	@Test
	public void listsTheRootOpensFoldersAndGoesBack() throws Exception {
		// The zip holds no folder entries, yet the root lists images/ and res/, so the editor
		// derives folders from the entry paths.
		assertEquals("[images/, res/, readme.txt]", names().toString());
		assertEquals("/sdcard/dl/pack.zip", ((TextView) editor.findViewById(R.id.system_zipfile_editor_item_txtbox_file_name)).getText().toString());
		list.performItemClick(row("res/"), position("res/"), 0);
		Phone.idle();
		assertEquals("[res/raw/]", names().toString());
		assertEquals("res/", ((TextView) editor.findViewById(R.id.system_zipfile_editor_item_txtbox_current_directory)).getText().toString());
		// res/raw/ is the only entry inside res/, so its position is 0.
		list.performItemClick(row("res/raw/"), 0, 0);
		Phone.idle();
		assertEquals("[res/raw/c.txt]", names().toString());
		// Two back presses lead from res/raw/ to the root, and a third finishes the editor.
		editor.onBackPressed();
		editor.onBackPressed();
		assertEquals("[images/, res/, readme.txt]", names().toString());
		editor.onBackPressed();
		assertTrue(editor.isFinishing());
	}

	@Test
	public void aFileThatIsNoZipIsReportedAndClosed() throws Exception {
		Phone.write("/sdcard/dl/broken.zip", "not a zip");
		system_zipfile_editor broken = open("broken.zip");
		assertEquals("Zip File is Corrupt!", ShadowToast.getTextOfLatestToast());
		assertTrue(broken.isFinishing());
		assertFalse(browser.isFinishing());
	}

	@Test
	public void imagesGetThumbnails() throws Exception {
		list.performItemClick(row("images/"), position("images/"), 0);
		Phone.idle();
		// Shows the image row, then waits up to 100 × 50 ms = 5 s for the cache file to get
		// content. The file is named from md5 of the zip path joined with the entry name, plus
		// "-zfe.jpg".
		row("images/a.png");
		File cached = new File(editor.getCacheDir(), system_zipfile_editor.md5("/sdcard/dl/pack.zip" + "images/a.png") + "-zfe.jpg");
		for (int i = 0; i < 100 && cached.length() == 0; i++)
			Thread.sleep(50);
		Phone.settle();
		assertFalse(new File(editor.getCacheDir(), "a.png").exists());
		// The row is fetched again after settle, so the drawable read is the one set once the
		// background work has finished.
		ImageView icon = (ImageView) row("images/a.png").findViewById(R.id.imgFileType);
		assertEquals(128, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void extractsAllSelectedAndLongPressedEntries() throws Exception {
		// Extract all writes into a folder beside the zip, named after it without ".zip":
		// /sdcard/dl/pack/.
		shadowOf(editor).clickMenuItem(R.id.system_zipfile_editor_extract_all);
		Phone.settle();
		assertEquals("read me", RunCommand.ReadFromFile("/sdcard/dl/pack/readme.txt"));
		assertEquals("c", RunCommand.ReadFromFile("/sdcard/dl/pack/res/raw/c.txt"));
		assertTrue(new File("/sdcard/dl/pack/images/a.png").length() > 0);
		// Removing the output means the next assertions see only what extract-selected writes.
		Phone.sh("rm -rf /sdcard/dl/pack");

		row("readme.txt").findViewById(R.id.system_zipfile_editor_list_item_item_checkbox).performClick();
		shadowOf(editor).clickMenuItem(R.id.system_zipfile_editor_extract_selected);
		Phone.settle();
		assertEquals("read me", RunCommand.ReadFromFile("/sdcard/dl/pack/readme.txt"));
		assertFalse(new File("/sdcard/dl/pack/res").exists());

		list.performItemClick(row("res/"), position("res/"), 0);
		Phone.idle();
		list.performItemClick(row("res/raw/"), 0, 0);
		Phone.idle();
		// The reset makes getLatestDialog return the long-press menu opened next, not an earlier
		// dialog.
		ShadowDialog.reset();
		assertTrue(list.showContextMenuForChild(row("res/raw/c.txt")));
		Phone.idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		Phone.settle();
		assertEquals("c", RunCommand.ReadFromFile("/sdcard/dl/pack/res/raw/c.txt"));

		shadowOf(editor).clickMenuItem(R.id.system_zipfile_editor_about);
		assertEquals("About Zip File Editor", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());

		// leaving the screen while extract-all runs: the extraction still completes
		Phone.sh("rm -rf /sdcard/dl/pack");
		shadowOf(editor).clickMenuItem(R.id.system_zipfile_editor_extract_all);
		// Pausing right after extraction starts, then settling until the app's threads end, shows
		// that leaving the screen does not stop the extraction.
		Phone.lastStarted.pause();
		Phone.settle();
		assertEquals("read me", RunCommand.ReadFromFile("/sdcard/dl/pack/readme.txt"));
		assertEquals("c", RunCommand.ReadFromFile("/sdcard/dl/pack/res/raw/c.txt"));
	}
}
