/*
 * Robolectric tests drive the SQLite viewer along two entry paths: the main screen's menu item and
 * a tap on a .db file in the file browser. Each test builds a known database with makeDatabase,
 * opens the viewer and checks the list at each level: database paths, then table names, then rows.
 * rows() reads the text of every adapter item, and tap() clicks the item whose text matches. Back
 * presses must climb one level at a time and finish the activity from the top level.
 */
package com.garnoria.absolute.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SqliteViewerTest {

	/**
	 * Builds a fixed database at path: table notes with one row (7, "buy milk") and table empty
	 * with none. This lets the tests assert exact row text and the empty-table toast.
	 */
	private static void makeDatabase(String path) {
		new File(path).getParentFile().mkdirs();
		// Deleting any earlier file first keeps CREATE TABLE from failing on tables that already
		// exist.
		new File(path).delete();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
		db.execSQL("CREATE TABLE notes (id INTEGER, body TEXT)");
		db.execSQL("CREATE TABLE empty (id INTEGER)");
		ContentValues row = new ContentValues();
		row.put("id", 7);
		row.put("body", "buy milk");
		db.insert("notes", null, row);
		db.close();
	}

	@Before
	public void setUp() throws Exception {
		Phone.fresh();
	}

	/**
	 * Builds each item through the adapter rather than reading the ListView's children, so items
	 * scrolled out of view are included too. Every item view must contain the given TextView id.
	 */
	private static ArrayList<String> rows(ListView list) {
		ArrayList<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.system_build_prop_editor_list_item_item_edt_build_prop_setting)).getText().toString());
		return rows;
	}

	/**
	 * The position comes from the list's current text, so this taps whatever item shows that text
	 * now. Null is passed as the view, and the position is also used as the id.
	 */
	private static void tap(ListView list, String row) {
		int position = rows(list).indexOf(row);
		list.performItemClick(null, position, position);
	}

	@Test
	public void fromTheMainScreenListsDatabasesTablesAndRows() throws Exception {
		makeDatabase("/data/data/com.example.notes/databases/notes.db");
		Activity viewer = Phone.open(Phone.launch(), R.id.system_main_layout_item_sqlite3_database_viewer);
		ListView list = (ListView) viewer.findViewById(R.id.system_sqlite_database_viewer_list_view_settings);
		// The rows are passed as the failure message, so a failing run shows what the list
		// actually held.
		assertTrue(rows(list).toString(), rows(list).contains("/data/data/com.example.notes/databases/notes.db"));
		tap(list, "/data/data/com.example.notes/databases/notes.db");
		assertTrue(rows(list).toString(), rows(list).contains("notes") && rows(list).contains("empty"));
		// the copy of another app's database is for this app alone
		assertEquals("rw-------", java.nio.file.attribute.PosixFilePermissions.toString(java.nio.file.Files.getPosixFilePermissions(new java.io.File(viewer.getFilesDir(), "tmp.db").toPath())));
		tap(list, "empty");
		assertEquals("empty is Empty", ShadowToast.getTextOfLatestToast());
		tap(list, "notes");
		// The expected list is a header row "# id | body" followed by each row's values joined by
		// " | ".
		assertEquals("[# id | body, 7 | buy milk]", rows(list).toString());
		viewer.onBackPressed();
		assertTrue(rows(list).contains("notes"));
		viewer.onBackPressed();
		assertTrue(rows(list).contains("/data/data/com.example.notes/databases/notes.db"));
		viewer.onBackPressed();
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void fromTheFileBrowserShowsTheFilesTablesAndRows() throws Exception {
		makeDatabase("/sdcard/my shop.db");
		system_file_browser_new browser = (system_file_browser_new) Phone.open(Phone.launch(), R.id.system_main_layout_item_file_browser);
		browser.directory.updateDirectory("/sdcard/");
		for (int i = 0; i < browser.directory.getDirectoryFileCount(); i++)
			if (browser.directory.getFileInfo(i).getFileName().equals("my shop.db"))
				browser.lvFiles.performItemClick(null, i, i);
		Activity viewer = Phone.started(browser);
		ListView list = (ListView) viewer.findViewById(R.id.system_sqlite_database_viewer_list_view_settings);
		assertTrue(rows(list).toString(), rows(list).contains("notes"));
		tap(list, "notes");
		assertEquals("[# id | body, 7 | buy milk]", rows(list).toString());
		viewer.onBackPressed();
		assertTrue(rows(list).contains("empty"));
		viewer.onBackPressed();
		assertTrue(viewer.isFinishing());
	}
}
