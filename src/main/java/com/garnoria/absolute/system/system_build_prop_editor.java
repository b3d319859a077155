/*
 * Lets the user edit the lines of build.prop in a list, back the file up to external storage,
 * write the edited lines back to /system/build.prop, or restore an earlier backup. onCreate loads
 * the lines through RunCommand.getBuildPropSettings. BuildPropAdapter shows them and stores the
 * same list in staticArrayBuildPropSettings, which the edit dialog changes in place and the save
 * action writes out. The top gallery drives backup, save, restore, info and email. The restore
 * dialog lists backup folders through BuildPropBackupsAdapter, and each of its rows carries a
 * smaller gallery to view, install or delete that folder. Save and install run on a worker thread,
 * copy the current file to a timestamped ".auto" backup first, and then check the outcome on the
 * UI thread by comparing file contents, recording results and times in shared preferences.
 */
package com.garnoria.absolute.system;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class system_build_prop_editor extends Activity {

	ListView lv;
	public Gallery galleryMenu;
	ListView lstViewBackups;
	/**
	 * Positions of the five items in the top gallery. BuildPropEditorGalleryAdapter labels them
	 * and the click listener in onCreate dispatches on them, so both switches must stay in step
	 * with the order of mImageIds.
	 */
	private final int GALLERY_ADAPTER_BACKUP_BUILD_PROP = 0;
	private final int GALLERY_ADAPTER_SAVE_CHANGES = 1;
	private final int GALLERY_ADAPTER_INSTALL_BACKUP = 2;
	private final int GALLERY_ADAPTER_INFO = 3;
	private final int GALLERY_ADAPTER_EMAIL_ME = 4;
	/**
	 * Positions in each backup row's three-item gallery. They reuse the values 0 to 2 of the set
	 * above but are only compared against positions coming from BuildPropBackupsGalleryAdapter.
	 */
	private final int GALLERY_ADAPTER_BACKUP_BUILDPROP_VIEW_FILE = 0;
	private final int GALLERY_ADAPTER_BACKUP_BUILDPROP_INSTALL_FILE = 1;
	private final int GALLERY_ADAPTER_BACKUP_BUILDPROP_DELETE_FILE = 2;
	/**
	 * Opened with the same file name that dump reads, so every result flag and time written
	 * through it ends up in the email body.
	 */
	SharedPreferences prefs;

	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.system_build_prop_editor_view);
		
		// Null is the failure case: the else branch at the end of onCreate then shows an error and
		// finishes the activity without wiring any views.
		ArrayList<String> tmpArrayBuildPropSettings = RunCommand.getBuildPropSettings(getApplicationContext());
		prefs = this.getSharedPreferences(
				"com.garnoria.absolute.system", 0);
		

		lv = (ListView) findViewById(R.id.system_build_prop_editor_list_view_settings);
		
		if (tmpArrayBuildPropSettings != null) {
		
			/****************************
			 * System Build.Prop Editor Gallery Adapter Menu
			 ****************************/
			
			galleryMenu = (Gallery) findViewById(R.id.system_build_prop_editor_gallery);
			galleryMenu.setAdapter(new BuildPropEditorGalleryAdapter(
					galleryMenu.getContext()));
	
			// Starts the gallery centred on the second item, "save changes".
			galleryMenu.setSelection(1);
			galleryMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					switch (position) {
					case GALLERY_ADAPTER_BACKUP_BUILD_PROP:
						// The backup only proceeds when the first flag returned by
						// RunCommand.checkSdStorage is true; otherwise the click does nothing.
						if (RunCommand.checkSdStorage()[0] == true) {
							File strSdCardMountPoint = Environment
									.getExternalStorageDirectory();
							// Each user backup gets its own folder under goodies/buildprop_backups
							// named by the 19-character now() timestamp, with build.prop inside.
							// The missing ".auto" suffix is what marks it as made by the user in
							// the backups list.
							File sdBuildProp = new File(strSdCardMountPoint
									.toString()
									+ "/goodies/buildprop_backups/"
									+ now());
							sdBuildProp.mkdirs();
							RunCommand.copyfile("/system/build.prop",
									sdBuildProp.toString() + "/build.prop");
							// Success here is judged only by the copy existing as a regular file,
							// not by comparing its contents with the source.
							if (new File(sdBuildProp.toString(), "build.prop")
									.isFile()) {
								prefs.edit().putBoolean(
										"system_build_prop_editor_backup_successful",
										true).commit();
								prefs.edit().putString(
										"system_build_prop_editor_backup_successful_time",
										system_build_prop_editor.now())
										.commit();
								Toast.makeText(
										system_build_prop_editor.this,
										"Successfully Backed up to\n\n"
												+ sdBuildProp.toString()
												+ "/build.prop",
										Toast.LENGTH_LONG).show();
							} else {
								prefs.edit().putBoolean(
										"system_build_prop_editor_backup_successful",
										false).commit();
								prefs.edit().putString(
										"system_build_prop_editor_backup_failed_time",
										system_build_prop_editor.now())
										.commit();
								Toast.makeText(system_build_prop_editor.this,
										"Failed Backup", Toast.LENGTH_SHORT)
										.show();
							}
						}
						break;
					case GALLERY_ADAPTER_SAVE_CHANGES:
						// Runs off the UI thread because it copies files and runs shell commands;
						// the toasts and preference writes are sent back through runOnUiThread.
						new Thread(new Runnable() {
							@SuppressLint("SdCardPath")
							@Override
							public void run() {
								// The automatic backup is taken only when the storage check
								// passes; without it, saving still goes ahead.
								if (RunCommand.checkSdStorage()[0] == true) {
									File strSdCardMountPoint = Environment
											.getExternalStorageDirectory();
									// The ".auto" suffix is what BuildPropBackupsAdapter uses to
									// label a folder as created by the app rather than the user.
									File sdBuildProp = new File(
											strSdCardMountPoint.toString()
													+ "/goodies/buildprop_backups/"
													+ now() + ".auto");
									sdBuildProp.mkdirs();

									RunCommand.copyfile("/system/build.prop",
											sdBuildProp.toString()
													+ "/build.prop");
								}
								// Every entry of the shared list is written one line at a time, in
								// list order, including commented-out lines, into the app's
								// private build.prop, which starts empty.
								deleteFile("build.prop");
								for (int x = 0; x < staticArrayBuildPropSettings
										.size(); x++) {
									RunCommand.AppendWriteToFile(getFilesDir()
											.toString() + "/build.prop",
											staticArrayBuildPropSettings.get(x));
								}
								// The copy and chmod run only when the private file exists. An
								// empty settings list appends nothing and leaves no file, so
								// nothing is copied over /system/build.prop.
								if (new File(getFilesDir(), "build.prop")
										.isFile()) {
									RunCommand.runSystemReturn(
											"cp -f "
													+ getFilesDir().toString()
													+ "/build.prop /system/build.prop",
											true, true, null, null);
									// Sets mode 644 on the replaced file: owner read and write,
									// everyone else read only.
									RunCommand
											.runSystemReturn(
													"chmod 644 /system/build.prop",
													true, true, null, null);
									
								}
								// The result is judged by comparing the two files afterwards, not
								// by anything runSystemReturn returns.
								runOnUiThread(new Runnable() {
									public void run() {
										File systemBuildProp = new File(
												"/system",
												"build.prop");
										File modifiedBuildProp = new File(getFilesDir().toString(), "build.prop");
										// Success is judged by equal length and equal contents
										// of /system/build.prop and the file just written.
										if (sameContents(systemBuildProp, modifiedBuildProp)) {

											Toast.makeText(
													system_build_prop_editor.this,
													"Successfully Saved Changes to build.prop",
													Toast.LENGTH_LONG).show();
											prefs.edit().putBoolean(
													"system_build_prop_editor_changed_successful",
													true).commit();
											prefs.edit().putString(
													"system_build_prop_editor_changed_successful_time",
													system_build_prop_editor
															.now()).commit();
											// The private copy is deleted in both branches, so the
											// next save rebuilds it from the in-memory list.
											deleteFile("build.prop");
										} else {
											Toast.makeText(
													system_build_prop_editor.this,
													"Error Saving Changes to build.prop",
													Toast.LENGTH_LONG).show();
											prefs.edit().putBoolean(
													"system_build_prop_editor_changed_successful",
													false).commit();
											prefs.edit().putString(
													"system_build_prop_editor_changed_failed_time",
													system_build_prop_editor
															.now()).commit();
											deleteFile("build.prop");
										}
									}
								});
							}
						}).start();

						break;
					case GALLERY_ADAPTER_INSTALL_BACKUP:
						// The restore dialog opens only when the first storage flag is true.
						if (RunCommand.checkSdStorage()[0] == true) {
							String strSdCardMountPoint = Environment
									.getExternalStorageDirectory().toString();
							File strBuildPropBackupLocation = new File(
									strSdCardMountPoint + "/goodies",
									"buildprop_backups");
							// listFiles returns null when the folder is missing or unreadable, and
							// then no dialog is shown. Every entry, plain files included, becomes
							// a row, in whatever order listFiles gives.
							File[] listBackedUpBuildPropFolders = strBuildPropBackupLocation
									.listFiles();
							if (listBackedUpBuildPropFolders != null) {
								List<File> tmpList = Arrays
										.asList(listBackedUpBuildPropFolders);
								final Dialog dialogBuildPropBackups = new Dialog(
										system_build_prop_editor.this);
								dialogBuildPropBackups
										.requestWindowFeature(Window.FEATURE_NO_TITLE);
								dialogBuildPropBackups.setCancelable(true);
								dialogBuildPropBackups
										.setCanceledOnTouchOutside(true);
								dialogBuildPropBackups
										.setContentView(R.layout.system_build_prop_editor_dialog_view_backups);
								// Kept in a field so the delete action inside a backup row can
								// give this list a new adapter after it removes a folder.
								lstViewBackups = (ListView) dialogBuildPropBackups
										.findViewById(R.id.system_build_prop_editor_dialog_view_backups_listview);
								lstViewBackups
										.setAdapter(new BuildPropBackupsAdapter(
												lstViewBackups.getContext(),
												tmpList));
								dialogBuildPropBackups.show();
							}
						}
						break;
					case GALLERY_ADAPTER_INFO:
						new AlertDialog.Builder(system_build_prop_editor.this)
								.setTitle("About")
								.setMessage(
										"This enables you to modify your "
												+ "/system/build.prop setttings.\n\n"
												+ "\t+Change LCD Density Settings\n"
												+ "\t+Change WIFI Scan Intervals\n"
												+ "\t+Change Build Fingerprints for Market Fixes\n"
												+ "\t+And more...\n"
												+ "-Email any Errors or Comments to author@mail.example\n")
								.setPositiveButton(android.R.string.ok, null)
								.show();
						break;
					case GALLERY_ADAPTER_EMAIL_ME:
						Intent emailmeIntent = new Intent(
								android.content.Intent.ACTION_SEND);
						emailmeIntent.setType("plain/text");
						emailmeIntent
								.putExtra(
										android.content.Intent.EXTRA_EMAIL,
										new String[] { "author@mail.example" });
						// The subject carries the stored "device" preference, or "android" when it
						// is unset, followed by the current timestamp.
						emailmeIntent.putExtra(
								android.content.Intent.EXTRA_SUBJECT,
								"Absolute_System:BuildProp_Editor:DEVICE:"
										+ prefs.getString("device", "android")
										+ ":" + now());
						// The body is the dump of every stored preference, so it includes the last
						// backup, save and install results and their times.
						emailmeIntent
								.putExtra(
										android.content.Intent.EXTRA_TEXT,
										"\n\n\n\n**********************\n"
												+ "App Info Dump\n**********************\n"
												+ dump(system_build_prop_editor.this)
												+ "**********************\n");
						startActivity(Intent.createChooser(emailmeIntent,
								"Email:"));
						break;
					}
				}
	
			});
	/****************************
	 * END System Build.Prop Editor Gallery Adapter Menu
	 ****************************/
								/****************************
									 * System Build.Prop Editor LIstView
									 ****************************/
	
	/****************************
	 * BuildPropAdapter
	 ****************************/
	
	lv.setAdapter(new BuildPropAdapter(this,tmpArrayBuildPropSettings ));
	
	
	/** callback when an item is clicked */
	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		String strName;
		final String strValue;
		String tmpName;
		String tmpValue;
		final int intPosition;
		// Splits the line at its first "=". For example "ro.sf.lcd_density=240" gives name
		// "ro.sf.lcd_density" and value "240", and "a=b=c" gives name "a" and value "b=c". A line
		// without "=" becomes the whole name with an empty value.
		int intIndex = staticArrayBuildPropSettings.get(position).indexOf("=");
	if (intIndex != -1) {
		strName = staticArrayBuildPropSettings.get(position).substring(0, intIndex);
		strValue = staticArrayBuildPropSettings.get(position).substring(intIndex + 1);
		tmpName = strName;
		tmpValue = strValue;
		intPosition = position;
	} else {
		strName = staticArrayBuildPropSettings.get(position);
		strValue = "";
		tmpName = strName;
		tmpValue = strValue;
		intPosition = position;
	}
	// dialogEdit and editValue are fields that are replaced on every click, so the button
	// listeners below act on the dialog just opened.
	dialogEdit = new Dialog(system_build_prop_editor.this);
	dialogEdit.setCanceledOnTouchOutside(true);
	dialogEdit.requestWindowFeature(Window.FEATURE_NO_TITLE);
	dialogEdit.setContentView(R.layout.system_build_prop_editor_edit_setting_dialog);
	final TextView editName = (TextView)dialogEdit.findViewById(R.id.system_build_prop_editor_edit_setting_dialog_edit_name);
	editValue = (EditText)dialogEdit.findViewById(R.id.system_build_prop_editor_edit_setting_dialog_edit_value);
	final Button btnCommit = (Button)dialogEdit.findViewById(R.id.system_build_prop_editor_edit_setting_dialog_button_commit);
	final Button btnCommentOut = (Button)dialogEdit.findViewById(R.id.system_build_prop_editor_edit_setting_dialog_button_comment_out);
	final boolean isCommented;
	// A line counts as disabled when its name starts with "#", and the toggle button then reads
	// "enable".
	isCommented = (tmpName.startsWith("#") ? true : false);
	
	if (isCommented == true) {
		btnCommentOut.setText("enable");
	}
	btnCommentOut.setOnClickListener(new View.OnClickListener() {
		@Override
	public void onClick(View v) {
		// Toggling rebuilds the line from name and value, so "foo=bar" becomes "#foo=bar" and back
		// again. Enabling drops only the first character, so "##foo" becomes "#foo". An empty
		// value gives no "=", so "foo=" becomes "#foo".
		if (!isCommented) {
			if (strValue.length() > 0) {
					staticArrayBuildPropSettings.set(intPosition, "#" + strName + "=" + strValue);
			} else {
				staticArrayBuildPropSettings.set(intPosition, "#" + strName);
			}
			} else {
				if (strValue.length() > 0 ) {
					staticArrayBuildPropSettings.set(intPosition, strName.substring(1) + "=" + strValue);
					} else {
						staticArrayBuildPropSettings.set(intPosition, strName.substring(1));
				}
		  }
		  // invalidateViews redraws the rows from the shared list, which is also the adapter's
		  // list, so the change shows at once.
		  lv.invalidateViews();
		  dialogEdit.dismiss();
		 }
	});
	btnCommit.setOnClickListener(new View.OnClickListener() {
	public void onClick(View v) {
		// Any name containing lcd_density accepts only whole numbers from 160 to 240 inclusive.
		// For example "200" is stored, while "280" or "abc" shows the toast and leaves the line
		// unchanged. The dialog is dismissed either way.
		if( strName.contains("lcd_density")) {
		try {				
		int i = Integer.parseInt(editValue.getText().toString());
		if (i >= 160 && i <= 240) {
		staticArrayBuildPropSettings.set(intPosition, strName + "=" + editValue.getText().toString());
		} else {
			Toast.makeText(system_build_prop_editor.this, "Value must be between 160-240", Toast.LENGTH_LONG).show();
		}
		} catch(NumberFormatException nfe) {
			Toast.makeText(system_build_prop_editor.this, "Value must be between 160-240", Toast.LENGTH_LONG).show();
		}
		} else {
			// Other values are stored as typed, even when empty, which gives "name=". A disabled
			// line keeps its "#" because the name is reused as it stands.
			staticArrayBuildPropSettings.set(intPosition, strName + "=" + editValue.getText().toString());
		}
		lv.invalidateViews();
		dialogEdit.dismiss();
		}
	});
	editName.setText(tmpName);

	editValue.setText(tmpValue);
	dialogEdit.show();
	}
	});
	/****************************
	 * END BuildPropAdapter
	 ****************************/
		

	} else {
		// Reached when getBuildPropSettings returned null. The activity closes before any list or
		// gallery is set up.
		Toast.makeText(this, "Error Loading Build.prop, please Email me from main screen Menu.", Toast.LENGTH_LONG).show();
		finish();
	}
}
	
	/** True when both files have the same length and the same text. */
	private static boolean sameContents(File fileA, File fileB) {
		// The length check runs first and short-circuits, so only files of equal size are read in
		// full and compared as text.
		return fileA.length() == fileB.length() && String.valueOf(RunCommand.ReadFromFile(fileA.getPath())).equals(RunCommand.ReadFromFile(fileB.getPath()));
	}
	
	/**** Remove a directory and its contents ****/
	public static void removeDirectory(File fileDirectory) {
		// Does nothing for null or a non-directory, and any exception from deleteDir is swallowed,
		// so callers get no sign of a failed delete.
		File dir = fileDirectory;
		try {
			if (dir != null && dir.isDirectory()) {
				deleteDir(dir);
			}
		} catch (Exception e) {

		}
	}
	/**
	 * Deletes depth first, removing each child recursively before the folder itself, and returns
	 * false at the first child that can't be deleted. A plain file skips the loop and is deleted
	 * directly.
	 */
	public static boolean deleteDir(File dir) {

		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}
	
	/**
	 * Nineteen characters of digits, dashes and dots, so names built from it are valid path parts
	 * and sort by time when compared as text.
	 */
	public static final String DATE_FORMAT_NOW = "yyyy-MM-dd.HH.mm.ss";

	/**
	 * Each call formats the current time in the default time zone. One action can call it more
	 * than once, so a backup folder's name and its stored time can differ by a second.
	 */
	public static String now() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
		return sdf.format(cal.getTime());
	}
	
	// *App Info dump
	public static StringBuilder dump(Context context) {
		// Reads the same preferences file as the activity's prefs field. Each entry becomes "key =
		// value" followed by a blank line, and a null value prints as "<null>" with no blank line.
		SharedPreferences prefss = context.getSharedPreferences("com.garnoria.absolute.system", Context.MODE_PRIVATE);

		final StringBuilder output = new StringBuilder();
		output.append("\n\n");
		for (Map.Entry<String, ?> entry : prefss.getAll().entrySet()) {
			final Object val = entry.getValue();
			if (null == val) {
				output.append(String.format("%s = <null>%n", entry.getKey()));
			} else {
				output.append(String.format("%s = %s%n%n", entry.getKey(),
						String.valueOf(val)));
			}
		}
		output.append("\n");
		return output;
	}
	
	
	/****************************
	 * System Build.Prop Gallery Adapter
	 ****************************/
	 public class BuildPropEditorGalleryAdapter extends BaseAdapter {
		 int mGalleryItemBackground;
		private LayoutInflater mInflater;
		/**
		 * Five icons in menu order. getCount comes from this array, so a new menu item needs an
		 * icon here and a case in both position switches.
		 */
		private Integer[] mImageIds = { R.drawable.system_list_item_image_sdcard_blue,
				R.drawable.imgrebootrecovery,
				R.drawable.system_list_item_image_reload,
				R.drawable.system_list_item_image_info,
				R.drawable.system_list_item_image_email_me };


	public BuildPropEditorGalleryAdapter(Context c) {
		mContext = c;
		mInflater =LayoutInflater.from(c);
		}
		
		public int getCount() {
		return mImageIds.length;
		}

		public Object getItem(int position) {
		return position;
		}

		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings({ "deprecation" })
		public View getView(int position, View convertView, ViewGroup parent) {
		 // convertView is never reused, and a new item view is inflated on each call. The icon
		 // comes from mImageIds, and the label is chosen by the position constants.
		 View view = mInflater.inflate(R.layout.system_file_browser_gallery_list_item, null);
			ImageView i = (ImageView) view.findViewById(R.id.system_file_browser_gallery_list_item_imageview);
			TextView t = (TextView) view.findViewById(R.id.system_file_browser_gallery_list_item_textview);
			i.setImageResource(mImageIds[position]);
			i.setScaleType(ImageView.ScaleType.FIT_XY);
			switch (position) {
		 case GALLERY_ADAPTER_BACKUP_BUILD_PROP:
			 t.setText("backup build.prop");
		   break;
		 case GALLERY_ADAPTER_SAVE_CHANGES:
			 t.setText("save changes");
		   break;
		 case GALLERY_ADAPTER_INSTALL_BACKUP:
			 t.setText("install backup");
		   break;
		 case GALLERY_ADAPTER_INFO:
			 t.setText("info");
		   break;
		 case GALLERY_ADAPTER_EMAIL_ME:
			 t.setText("email me");
		   break;
		   }
			return view;
			}
		 private Context mContext;
		
	}
	
	/****************************
	 * BuildPropAdapter
	 ****************************/
		
	 private ArrayList<String> staticArrayBuildPropSettings = new
	 ArrayList<String>();

	 /**
	  * Binds the settings lines to the main ListView, one row per line.
	  */
	 private class BuildPropAdapter extends BaseAdapter {
		 private ArrayList<String> arrayBuildPropSettings = new ArrayList<String>();
		 	 
		 public BuildPropAdapter(Context context, ArrayList<String> tarrayBuildPropSettings) {
		 mContext = context;
		 arrayBuildPropSettings = tarrayBuildPropSettings;
		 // Both fields point to the same list object. Edits made through
		 // staticArrayBuildPropSettings in the click dialog are therefore what getView shows and
		 // what the save action writes.
		 staticArrayBuildPropSettings = tarrayBuildPropSettings;
		 } 
		 public int getCount() {
			 return arrayBuildPropSettings.size();
			 }
		 	 public Object getItem(int position) {
		 return position;
			 }
	
		 public long getItemId(int position) {
		 return position;
			 }
		
		 @SuppressWarnings("deprecation")
		 public View getView(int position, View convertView, ViewGroup parent) {
		 ViewHolder holder;
		 // Holder reuse: a recycled row keeps its TextView in its tag, so findViewById runs only
		 // when the row is first inflated.
		 if (convertView == null) {
		 convertView = LayoutInflater.from(mContext).inflate(R.layout.system_build_prop_editor_list_item, parent, false);
		 holder = new ViewHolder();
		 holder.edtBuildPropSetting = (TextView) convertView.findViewById(R.id.system_build_prop_editor_list_item_item_edt_build_prop_setting);
		 convertView.setTag(holder);
		 } else {
		 holder = (ViewHolder) convertView.getTag();
		 }

		 holder.edtBuildPropSetting.setText(arrayBuildPropSettings.get(position));
		 // Disabled lines, those starting with "#", get the red background, and all other lines
		 // get the normal one.
		 if (!(arrayBuildPropSettings.get(position).startsWith("#"))) {
		 	 holder.edtBuildPropSetting.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
		 } else {
		 	 holder.edtBuildPropSetting.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background_red));
		 }
		 return convertView;
			 } 
		 private Context mContext;

		 }
	 
	 /**
	  * Holder for BuildPropAdapter rows. BuildPropBackupsAdapter declares its own inner
	  * ViewHolder, which hides this one within that class.
	  */
	 static class ViewHolder {
		 TextView edtBuildPropSetting;
		 }
	 /****************************
	 * END BuildPropAdapter
	 ****************************/
	 Dialog dialogEdit;
	 EditText editValue;
	 
	 
	 /**
	  * Lists the backup folders. Each row shows a folder's timestamp and the size of its
	  * build.prop, and carries its own gallery of actions on that folder.
	  */
	 private class BuildPropBackupsAdapter extends BaseAdapter {
		 private List<File> arrayBuildPropBackups = new ArrayList<File>();
		 	 
		 public BuildPropBackupsAdapter(Context context, List<File> tarrayBuildPropSettings) {
		 mContext = context;
		 arrayBuildPropBackups = tarrayBuildPropSettings;
		 } 
		 public int getCount() {
			 return arrayBuildPropBackups.size();
			 }
		 	 public Object getItem(int position) {
		 		 return position;
			 }
	
		 public long getItemId(int position) {
		 return position;
			 }
		
		 public View getView(final int position, View convertView, ViewGroup parent) {
		 ViewHolder holder;
		 if (convertView == null) {
		 convertView = LayoutInflater.from(mContext).inflate(R.layout.system_build_prop_editor_dialog_view_backups_list_item, parent, false);
		 holder = new ViewHolder();
		 holder.txtViewBuildPropBackupName = (TextView) convertView.findViewById(R.id.system_build_prop_editor_dialog_view_backups_list_item_textview_backup_name);
		 holder.galleryMenu = (Gallery) convertView.findViewById(R.id.system_build_prop_editor_dialog_view_backups_list_item_gallery);
		 convertView.setTag(holder);
		 } else {
		 holder = (ViewHolder) convertView.getTag();
		 }
		 // Recomputed on every bind, because a recycled row may now show a different folder.
		 holder.fileBuildProp = new File(arrayBuildPropBackups.get(position), "build.prop");
		 
		 if (holder.fileBuildProp.isFile()) {
			 if (arrayBuildPropBackups.get(position).getName().endsWith(".auto")) {
				 // For an app-made folder the last five characters, ".auto", are cut, so a
				 // 24-character name leaves its 19-character timestamp. A red shadow marks app
				 // backups, and green marks user backups.
				 holder.txtViewBuildPropBackupName.setText("backup made:" + arrayBuildPropBackups.get(position).getName().substring(0, arrayBuildPropBackups.get(position).getName().length() - 5) + "\nSize: " + holder.fileBuildProp.length() + "   created by app");
				 holder.txtViewBuildPropBackupName.setShadowLayer(10, 0, 0, Color.RED);
			 } else {
			 holder.txtViewBuildPropBackupName.setText("backup made:" + arrayBuildPropBackups.get(position).getName() + "\nSize: " + holder.fileBuildProp.length() + "   created by user");
			 holder.txtViewBuildPropBackupName.setShadowLayer(10, 0, 0, Color.GREEN);
			 }
		 } else {
			 // Folders without a build.prop, and plain files in the backup folder, are shown as
			 // missing.
			 holder.txtViewBuildPropBackupName.setText("build.prop missing\n" + arrayBuildPropBackups.get(position).getName());
		 }
		 
		 
		 	final int intCurPosition;
		 // The row position is copied into a final so the listener below, whose own position
		 // parameter is the gallery item, still knows which folder it acts on.
		 intCurPosition = position;
		 
		 
			// A fresh gallery adapter and listener are set on every bind, so a recycled row's
			// gallery acts on the folder the row now shows.
			holder.galleryMenu.setAdapter(new BuildPropBackupsGalleryAdapter(
					holder.galleryMenu.getContext()));
		
			holder.galleryMenu.setSelection(1);
			holder.galleryMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					switch (position) {
					case GALLERY_ADAPTER_BACKUP_BUILDPROP_VIEW_FILE:
					
						Intent intent = new Intent(system_build_prop_editor.this,
								system_build_prop_editor_dialog_view_backups_view_backup.class);
						Bundle b = new Bundle();
						// FILE is the absolute path of the backup's build.prop, and FILENAME is
						// the folder name plus "/build.prop".
						b.putString("FILE", arrayBuildPropBackups.get(intCurPosition).getAbsolutePath() + "/build.prop");
						b.putString("FILENAME", arrayBuildPropBackups.get(intCurPosition).getName() + "/build.prop");
						intent.putExtras(b);
						startActivity(intent);
					break;
					case GALLERY_ADAPTER_BACKUP_BUILDPROP_INSTALL_FILE:
						new Thread(new Runnable() {
							@Override
							public void run() {
								// Before /system/build.prop is replaced, the current file is saved
								// as a new ".auto" backup. When the storage check fails, the
								// install stops here with a toast and nothing is copied.
								if (RunCommand.checkSdStorage()[0] == true) {
									runOnUiThread(new Runnable() {
										public void run() {
											
											Toast.makeText(system_build_prop_editor.this, "Installing backup to\n/system/build.prop", Toast.LENGTH_LONG).show();
										}
									});
									File strSdCardMountPoint = Environment
											.getExternalStorageDirectory();
									File sdBuildProp = new File(
											strSdCardMountPoint.toString()
													+ "/goodies/buildprop_backups/"
													+ now() + ".auto");
									sdBuildProp.mkdirs();

									RunCommand.copyfile("/system/build.prop",
											sdBuildProp.toString()
													+ "/build.prop");
								} else {
									runOnUiThread(new Runnable() {
									public void run() {
										          Toast.makeText(system_build_prop_editor.this,
								            "Error Reading SDCard, is it Available?", Toast.LENGTH_LONG)
								            .show();
									}
									});
									return;
								}
								// Copies only when the chosen folder still holds build.prop;
								// otherwise nothing is copied and the comparison below decides the
								// result.
								if (new File(arrayBuildPropBackups.get(intCurPosition).getAbsolutePath(), "build.prop")
										.isFile()) {
									// quote the backup path so the root shell treats it as a single argument
									RunCommand
											.runSystemReturn(
													"cp -f '"
															+ arrayBuildPropBackups.get(intCurPosition).getAbsolutePath().replace("'", "'\\''") + "/build.prop' /system/build.prop",
													true, true, null, null);
									RunCommand
											.runSystemReturn(
													"chmod 644 /system/build.prop",
													true, true, null, null);
									
								}
								runOnUiThread(new Runnable() {
									public void run() {
										File systemBuildProp = new File(
												"/system",
												"build.prop");
										File modifiedBuildProp = new File(arrayBuildPropBackups.get(intCurPosition).getAbsolutePath(), "build.prop");
										// As with saving, only equal length and contents of
										// /system/build.prop and the chosen backup count as a
										// successful install.
										if (sameContents(systemBuildProp, modifiedBuildProp)) {
											Toast.makeText(
													system_build_prop_editor.this,
													"Successfully Installed backed up build.prop",
													Toast.LENGTH_LONG).show();
											// Unlike saving, the chosen backup is left in place
											// whatever the outcome.
											prefs.edit().putBoolean(
													"system_build_prop_editor_backup_install_successful",
													true).commit();
											prefs.edit().putString(
													"system_build_prop_editor_backup_install_successful_time",
													system_build_prop_editor
															.now()).commit();

										} else {
											Toast.makeText(
													system_build_prop_editor.this,
													"Error Installing backed up build.prop",
													Toast.LENGTH_LONG).show();
											prefs.edit().putBoolean(
													"system_build_prop_editor_backup_install_successful",
													false).commit();
											prefs.edit().putString(
													"system_build_prop_editor_backup_install_failed_time",
													system_build_prop_editor
															.now()).commit();
										}

									}
								});
							}
						}).start();
										
					break;
					case GALLERY_ADAPTER_BACKUP_BUILDPROP_DELETE_FILE:
					// Confirming deletes the whole backup folder, then lists buildprop_backups
					// again and gives lstViewBackups a new adapter so the row disappears. If the
					// folder can no longer be listed, the old rows stay.
					new AlertDialog.Builder(
							system_build_prop_editor.this)
							.setTitle("Comfirm Delete")
							.setMessage(
									"Press Ok to delete Build.prop Backup Folder off SDCard.")
							.setPositiveButton(
									android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											removeDirectory(new File(arrayBuildPropBackups.get(intCurPosition).getAbsolutePath()));
											String strSdCardMountPoint = Environment
													.getExternalStorageDirectory()
													.toString();
											File strBuildPropBackupLocation = new File(
													strSdCardMountPoint
															+ "/goodies",
													"buildprop_backups");
											File[] listBackedUpBuildPropFolders = strBuildPropBackupLocation
													.listFiles();
											if (listBackedUpBuildPropFolders != null) {
												List<File> tmpList = Arrays
														.asList(listBackedUpBuildPropFolders);
												lstViewBackups.setAdapter(new BuildPropBackupsAdapter(
														lstViewBackups.getContext(),
														tmpList));
											}
										}
									}).show();
					break;
					}
				}
			});
							
		 return convertView;
			 }
		 private Context mContext;
		 class ViewHolder {
			 Gallery galleryMenu;
		 	 TextView txtViewBuildPropBackupName;
			 File fileBuildProp; 
		  }

		 }
	 
	 public class BuildPropBackupsGalleryAdapter extends BaseAdapter {
			private LayoutInflater mInflater;
			private Context mContext;
			int mGalleryItemBackground;
			/**
			 * Three icons, one per GALLERY_ADAPTER_BACKUP_BUILDPROP_ position constant; getCount
			 * follows the length of this array.
			 */
			private Integer[] mImageIds = { R.drawable.system_list_item_image_view_file,
					R.drawable.system_list_item_image_reload,
					R.drawable.system_list_item_image_delete_files};

		public BuildPropBackupsGalleryAdapter(Context c) {
			mContext = c;
			mInflater = LayoutInflater.from(c);

			}

			public int getCount() {
			return mImageIds.length;
			}

			public Object getItem(int position) {
			return position;
			}

			public long getItemId(int position) {
			return position;
			}

			@SuppressWarnings("deprecation")
			public View getView(final int position, View convertView, ViewGroup parent) {
				// As in the top gallery, convertView is never reused and a new item view is
				// inflated on each call.
				View view = mInflater.inflate(R.layout.system_build_prop_editor_backup_gallery_list_item, null);
				ImageView i = (ImageView) view.findViewById(R.id.system_build_prop_editor_backup_gallery_list_item_imageview);
				TextView t = (TextView) view.findViewById(R.id.system_build_prop_editor_backup_gallery_list_item_textview);
				i.setImageResource(mImageIds[position]);
				i.setScaleType(ImageView.ScaleType.FIT_XY);
				switch(position) {
				case GALLERY_ADAPTER_BACKUP_BUILDPROP_VIEW_FILE:
					t.setText("view backup");
				break;
				case GALLERY_ADAPTER_BACKUP_BUILDPROP_INSTALL_FILE:
					t.setText("install backup");
				break;
				case GALLERY_ADAPTER_BACKUP_BUILDPROP_DELETE_FILE:
					t.setText("delete backup");
				break;
				}
				return view;
			
			}
	 }
	 /****************************
	 * END System Build.Prop Editor LIstview Backups
	 ****************************/
}
