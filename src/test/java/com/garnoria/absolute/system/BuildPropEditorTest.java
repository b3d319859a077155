/*
 * Robolectric tests for the build.prop editor screen. Before each test, Phone.fresh() is called, a
 * known four-line build.prop is written into /system, and the editor is opened from the launcher.
 * The helpers click list rows or gallery items and read back row text, the newest dialog and the
 * newest toast. The first test edits, range-checks, comments out and saves lines. The second backs
 * up the file, then views, installs and deletes the backup, and also checks the About and mail
 * menu entries.
 */
package com.garnoria.absolute.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BuildPropEditorTest {

	private static final String BUILD_PROP = "# begin build properties\nro.build.id=FRG83\nro.sf.lcd_density=240\n#ro.debuggable=1\n";
	private system_build_prop_editor editor;
	private ListView lines;

	@Before
	public void setUp() throws Exception {
		Phone.fresh();
		// Each newline becomes a literal backslash-n so the single-quoted printf argument stays on
		// one shell line, and printf turns it back into a newline. Remounting read-only afterwards
		// lets the save test check that the editor restores that mount state.
		Phone.sh("mount -o remount,rw /system; printf '" + BUILD_PROP.replace("\n", "\\n") + "' > /system/build.prop; mount -o remount,ro /system");
		editor = (system_build_prop_editor) Phone.open(Phone.launch(), R.id.system_main_layout_item_buildprop_editor);
		lines = (ListView) editor.findViewById(R.id.system_build_prop_editor_list_view_settings);
	}

	/**
	 * Builds the row view from the adapter, not from an on-screen child, so it works without a
	 * layout pass.
	 */
	private String line(int position) {
		return ((TextView) lines.getAdapter().getView(position, null, lines).findViewById(R.id.system_build_prop_editor_list_item_item_edt_build_prop_setting)).getText().toString();
	}

	/**
	 * A null view is passed and the id equals the position. The latest dialog is returned, which
	 * assumes the click opened one.
	 */
	private Dialog edit(int position) {
		lines.performItemClick(null, position, position);
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Each call opens a new dialog, so earlier dialogs are never reused.
	 */
	private void commit(int position, String value) {
		Dialog dialog = edit(position);
		((EditText) dialog.findViewById(R.id.system_build_prop_editor_edit_setting_dialog_edit_value)).setText(value);
		dialog.findViewById(R.id.system_build_prop_editor_edit_setting_dialog_button_commit).performClick();
	}

	/**
	 * Calls Phone.settle() before the caller checks toasts or files.
	 */
	private void gallery(Gallery gallery, int position) throws Exception {
		gallery.performItemClick(null, position, position);
		Phone.settle();
	}

	@Test
	public void editsCommitsAndCommentsOutLines() throws Exception {
		// The adapter has one entry per line, comments included.
		assertEquals(4, lines.getAdapter().getCount());
		assertEquals("ro.build.id=FRG83", line(1));
		Dialog dialog = edit(2);
		assertEquals("ro.sf.lcd_density", ((TextView) dialog.findViewById(R.id.system_build_prop_editor_edit_setting_dialog_edit_name)).getText().toString());
		assertEquals("240", ((EditText) dialog.findViewById(R.id.system_build_prop_editor_edit_setting_dialog_edit_value)).getText().toString());
		// 300 is above the 160-240 range, so the editor shows a toast and leaves the row
		// unchanged. 160, the lower bound, is then accepted.
		commit(2, "300");
		assertEquals("Value must be between 160-240", ShadowToast.getTextOfLatestToast());
		assertEquals("ro.sf.lcd_density=240", line(2));
		commit(2, "160");
		assertEquals("ro.sf.lcd_density=160", line(2));
		commit(1, "X1");
		assertEquals("ro.build.id=X1", line(1));

		// Commenting out prefixes the edited line with '#'.
		edit(1).findViewById(R.id.system_build_prop_editor_edit_setting_dialog_button_comment_out).performClick();
		assertEquals("#ro.build.id=X1", line(1));
		Dialog enable = edit(3);
		assertEquals("enable", ((TextView) enable.findViewById(R.id.system_build_prop_editor_edit_setting_dialog_button_comment_out)).getText().toString());
		enable.findViewById(R.id.system_build_prop_editor_edit_setting_dialog_button_comment_out).performClick();
		assertEquals("ro.debuggable=1", line(3));

		// a private build.prop left over from a save that was cut short
		RunCommand.WriteToFile(editor.getFilesDir() + "/build.prop", "ro.leftover=1\n");
		// Gallery item 1 saves. The stale private copy must not reach /system, as the next content
		// check shows.
		gallery(editor.galleryMenu, 1);
		assertEquals("Successfully Saved Changes to build.prop", ShadowToast.getTextOfLatestToast());
		assertEquals("# begin build properties\n#ro.build.id=X1\nro.sf.lcd_density=160\nro.debuggable=1\n", RunCommand.ReadFromFile("/system/build.prop"));
		assertTrue(Phone.sh("grep ' /system ' /proc/mounts").contains(" ro,"));
		// The save first leaves one .auto backup that holds the unedited original.
		File[] backups = new File("/sdcard/goodies/buildprop_backups").listFiles();
		assertEquals(1, backups.length);
		assertTrue(backups[0].getName().endsWith(".auto"));
		assertEquals(BUILD_PROP, RunCommand.ReadFromFile(backups[0] + "/build.prop"));
	}

	@Test
	public void backsUpViewsInstallsAndDeletesBackups() throws Exception {
		// Gallery item 0 backs up the file to a new folder.
		gallery(editor.galleryMenu, 0);
		File[] backups = new File("/sdcard/goodies/buildprop_backups").listFiles();
		assertEquals("Successfully Backed up to\n\n" + backups[0] + "/build.prop", ShadowToast.getTextOfLatestToast());
		assertEquals(BUILD_PROP, RunCommand.ReadFromFile(backups[0] + "/build.prop"));
		// The backup is overwritten so that viewing and installing can be told apart from the live
		// file.
		RunCommand.WriteToFile(backups[0] + "/build.prop", "ro.build.id=OLD\n");

		// Gallery item 2 lists the backups in a dialog. Each row has its own action gallery.
		gallery(editor.galleryMenu, 2);
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.system_build_prop_editor_dialog_view_backups_listview);
		assertEquals(1, list.getAdapter().getCount());
		android.view.View row = list.getAdapter().getView(0, null, list);
		assertTrue(((TextView) row.findViewById(R.id.system_build_prop_editor_dialog_view_backups_list_item_textview_backup_name)).getText().toString().endsWith("created by user"));
		Gallery actions = (Gallery) row.findViewById(R.id.system_build_prop_editor_dialog_view_backups_list_item_gallery);

		// Action 0 starts a viewer activity whose title is the folder name plus /build.prop.
		gallery(actions, 0);
		Activity viewer = Phone.started(editor);
		ListView viewed = (ListView) viewer.findViewById(R.id.system_build_prop_editor_dialog_view_backups_view_backup_layout_item_listview);
		assertEquals("ro.build.id=OLD", ((TextView) viewed.getAdapter().getView(0, null, viewed).findViewById(R.id.system_build_prop_editor_list_item_item_edt_build_prop_setting)).getText().toString());
		assertEquals(backups[0].getName() + "/build.prop", viewer.getTitle().toString());

		gallery(actions, 1);
		assertEquals("Successfully Installed backed up build.prop", ShadowToast.getTextOfLatestToast());
		assertEquals("ro.build.id=OLD\n", RunCommand.ReadFromFile("/system/build.prop"));

		// Action 2 deletes after confirmation. The one entry left is the .auto backup that the
		// install above made.
		gallery(actions, 2);
		Phone.confirm();
		assertFalse(backups[0].exists());
		assertEquals(1, new File("/sdcard/goodies/buildprop_backups").list().length); // the install's own .auto backup

		// Item 3 shows the About dialog. Item 4 starts a chooser that wraps the mail intent in
		// EXTRA_INTENT.
		gallery(editor.galleryMenu, 3);
		assertEquals("About", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
		gallery(editor.galleryMenu, 4);
		Intent mail = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Absolute_System:BuildProp_Editor:DEVICE:"));
	}
}
