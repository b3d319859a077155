/*
 * Browses SQLite databases in a list with up to three levels: database files found under /data,
 * the tables of one database, and the rows of one table. When started with INTENT "FILE_BROWSER"
 * it opens straight at the table level for the given file; otherwise it lists the output of a find
 * over /data. The chosen database is first copied by shell commands to tmp.db in the app's files
 * directory, and every table and row read goes through that copy. The level on screen is encoded
 * only by which of the three lists are empty, and Back steps up by clearing the deepest non-empty
 * one.
 */
package com.garnoria.absolute.system;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

public class system_sqlite_database_viewer extends Activity {
	public static final String DATE_FORMAT_NOW = "yyyy-MM-dd.HH.mm.ss";
	SharedPreferences prefs;
	String strIntent, strFileName, strFullFileNamePath;
	ListView lv;
	EditText editValue;
	Dialog dialogEdit;
	/**
	 * Together with the two lists below, the emptiness of each list decides the current level:
	 * rows shown when staticArraySQLTableData is non-empty, tables when only it is empty, files
	 * when both are empty.
	 */
	private ArrayList<String> staticArraySQLTables = new ArrayList<String>();
	private ArrayList<String> staticArraySQLTableData = new ArrayList<String>();
	private ArrayList<String> staticArrayDatabaseFiles = new ArrayList<String>();
	
	@Override
	public void onBackPressed() {
		// In file-browser mode there is no file list, so the table list is the top level and Back
		// from it leaves the activity.
		if (strIntent.compareTo("FILE_BROWSER")==0) {
			if (!staticArraySQLTableData.isEmpty()) {
				
				// Emptying the row list marks the table level again, which the click handler needs
				// before it will load another table.
				staticArraySQLTableData.clear();
				lv.setAdapter(new SQLiteAdapter(system_sqlite_database_viewer.this, staticArraySQLTables));
				lv.invalidateViews();
			} else {
				finish();	
			}
		} else {
			if (!staticArraySQLTableData.isEmpty()) {
				staticArraySQLTableData.clear();
				lv.setAdapter(new SQLiteAdapter(system_sqlite_database_viewer.this, staticArraySQLTables));
				lv.invalidateViews();
			} else if (!staticArraySQLTables.isEmpty()) {
				// Emptying the table list returns to the file list, so the next click copies a new
				// database over tmp.db.
				staticArraySQLTables.clear();
				lv.setAdapter(new SQLiteAdapter(system_sqlite_database_viewer.this, staticArrayDatabaseFiles));
				lv.invalidateViews();
			} else {
				finish();	
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// deleteFile takes a name relative to getFilesDir(), the same place the File built here
		// points to.
		File fileRemoveFile = new File(getFilesDir(), "tmp.db");
		if (fileRemoveFile.isFile()) {
			deleteFile("tmp.db");
		}
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_sqlite_database_viewer_view);
		prefs = getSharedPreferences("com.garnoria.absolute.system", Context.MODE_PRIVATE);

		Bundle b = getIntent().getExtras();
		// FILENAME, FILE and INTENT must all be present; a missing extra makes getString return
		// null and toString throw.
		strFileName = b.getString("FILENAME").toString();
		strFullFileNamePath = b.getString("FILE").toString();
		strIntent = b.getString("INTENT").toString();

		if (strIntent.compareTo("FILE_BROWSER")==0) {		
			// Any earlier copy is removed first so each viewing starts from a fresh copy of the
			// selected file.
			File fileRemoveFile = new File(getFilesDir(), "tmp.db");
			if (fileRemoveFile.isFile()) {
				deleteFile("tmp.db");
			}
			
			// Copy the database to a private, readable location before opening it
			RunCommand.runSystemReturn("cp -f "+shellQuote(strFullFileNamePath)+" "+shellQuote(getFilesDir().toString()+"/tmp.db"), true, true, null, null);
			// Setting this process's uid as owner and mode 600 lets the app itself open the copy
			// the shell created.
			RunCommand.runSystemReturn("chown "+android.os.Process.myUid()+" "+shellQuote(getFilesDir().toString()+"/tmp.db")+"; chmod 600 "+shellQuote(getFilesDir().toString()+"/tmp.db"), true, true, null, null);
			staticArraySQLTables = RunCommand.getSQLDatabaseTables(getFilesDir().toString()+"/tmp.db");	
		} else {
		    // Each line of find's output becomes one file entry; a null result leaves the file
		    // list empty.
		    String strFoundDatabases = RunCommand.runSystemReturn("find /data -name *.db", true, false, null, null);
		    if (strFoundDatabases!=null) {
			    String[] strArrayFoundDatabases = strFoundDatabases.split("\n");
			    for (String strFoundDatabase : strArrayFoundDatabases){
			    	staticArrayDatabaseFiles.add(strFoundDatabase);
			    }  
		    }
		}

		lv = (ListView) findViewById(R.id.system_sqlite_database_viewer_list_view_settings);

		// An empty file list covers both file-browser mode and a search that found nothing; in the
		// latter case the table list shown is empty too.
		if (staticArrayDatabaseFiles.isEmpty()) {
			lv.setAdapter(new SQLiteAdapter(system_sqlite_database_viewer.this, staticArraySQLTables));
		} else {
			lv.setAdapter(new SQLiteAdapter(system_sqlite_database_viewer.this, staticArrayDatabaseFiles));
		}
		
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				
				if (strIntent.compareTo("FILE_BROWSER")==0) {
	
					// Only a click at table level loads rows; while rows are shown this list is
					// non-empty and clicks do nothing.
					if (staticArraySQLTableData.isEmpty()) {
						// position indexes the table list on screen, so tapping the third row
						// reads table staticArraySQLTables.get(2) from tmp.db.
						staticArraySQLTableData = RunCommand.readSQLDatabaseTable(getFilesDir().toString()+"/tmp.db",staticArraySQLTables.get(position));
						if (!staticArraySQLTableData.isEmpty()) {
							lv.setAdapter(new SQLiteAdapter(system_sqlite_database_viewer.this, staticArraySQLTableData));
							lv.invalidateViews();
						} else {
							// An empty result keeps the table list on screen and only reports the
							// table name.
							Toast.makeText(system_sqlite_database_viewer.this, staticArraySQLTables.get(position)+" is Empty", Toast.LENGTH_SHORT).show();
						}
					}
			    
				} else {
					// An empty table list means the file list is showing, so position picks the
					// database path to copy.
					if (staticArraySQLTables.isEmpty()) {
						File fileRemoveFile = new File(getFilesDir(), "tmp.db");
						if (fileRemoveFile.isFile()) {
							deleteFile("tmp.db");
						}
						
						RunCommand.runSystemReturn("cp -f "+shellQuote(staticArrayDatabaseFiles.get(position).toString())+" "+shellQuote(getFilesDir().toString()+"/tmp.db"), true, true, null, null);
						RunCommand.runSystemReturn("chown "+android.os.Process.myUid()+" "+shellQuote(getFilesDir().toString()+"/tmp.db")+"; chmod 600 "+shellQuote(getFilesDir().toString()+"/tmp.db"), true, true, null, null);
						// The field now refers to a new list, so a fresh adapter is needed; the
						// old adapter still holds the previous list.
						staticArraySQLTables = RunCommand.getSQLDatabaseTables(getFilesDir().toString()+"/tmp.db");
						
						lv.setAdapter(new SQLiteAdapter(system_sqlite_database_viewer.this, staticArraySQLTables));
						lv.invalidateViews();
					} else {
						
							// Same table-to-rows step as in file-browser mode, read from the copy
							// of the database chosen earlier.
							if (staticArraySQLTableData.isEmpty()) {
								staticArraySQLTableData = RunCommand.readSQLDatabaseTable(getFilesDir().toString()+"/tmp.db",staticArraySQLTables.get(position));
								if (!staticArraySQLTableData.isEmpty()) {
									lv.setAdapter(new SQLiteAdapter(system_sqlite_database_viewer.this, staticArraySQLTableData));
									lv.invalidateViews();
								} else {
									Toast.makeText(system_sqlite_database_viewer.this, staticArraySQLTables.get(position)+" is Empty", Toast.LENGTH_SHORT).show();
								}
							}
					}
				}
			}
		});

	}

	/**
	 * Wraps the value in single quotes for sh and turns each embedded quote into '\'' (close,
	 * escaped quote, reopen), so it's becomes 'it'\''s'.
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * Returns the current local time formatted with DATE_FORMAT_NOW.
	 */
	public static String now() {

		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
		return sdf.format(cal.getTime());

	}

	/**
	 * Builds text with every entry of the shared preferences: two leading newlines, then "key =
	 * value" followed by two line separators, or "key = <null>" followed by one, then a trailing
	 * newline.
	 */
	public static StringBuilder dump(Context context) {
		SharedPreferences prefss =  context.getSharedPreferences("com.garnoria.absolute.system", Context.MODE_PRIVATE);
		StringBuilder output = new StringBuilder();
		output.append("\n\n");
		for ( Map.Entry<String, ?> entry : prefss.getAll().entrySet() ) {
			Object val = entry.getValue();
			if ( val == null ) {
				output.append( String.format("%s = <null>%n", entry.getKey()) );
			} else {
				output.append(String.format("%s = %s%n%n", entry.getKey(), String.valueOf(val)));
			}
		}
		output.append("\n");
		return output;
	}
	
	/**
	 * Shows whichever list it is given (files, tables or rows) by holding that same list
	 * reference.
	 */
	private class SQLiteAdapter extends BaseAdapter {
		private Context mContext;
		private ArrayList<String> arrayArraySQLTables = new ArrayList<String>();

		public SQLiteAdapter(Context context, ArrayList<String> tstaticArraySQLTables) {
			mContext = context; 
			arrayArraySQLTables = tstaticArraySQLTables;
		}

		@Override
		public int getCount() {
			return arrayArraySQLTables.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the string at it.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent){
			ViewHolder holder;

			// Row views are reused; the holder caches the TextView so findViewById runs only when
			// a row is inflated.
			if (convertView == null) {
	    	     LayoutInflater inflater = LayoutInflater.from(mContext);
	    	     convertView = inflater.inflate(R.layout.system_build_prop_editor_list_item, parent, false);    	       
	    	     holder = new ViewHolder();
	    	     holder.edtBuildPropSetting = (TextView) convertView.findViewById(R.id.system_build_prop_editor_list_item_item_edt_build_prop_setting);
	    	     convertView.setTag(holder);        
			} else {
	    	     holder = (ViewHolder) convertView.getTag();    	 
			}
	    	     
			holder.edtBuildPropSetting.setText(arrayArraySQLTables.get(position));
	    	 
			// Entries starting with "#" get the dark header background, all others the button
			// background.
			if (!arrayArraySQLTables.get(position).startsWith("#")) {
				holder.edtBuildPropSetting.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
			} else {
				holder.edtBuildPropSetting.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.dark_header));
			}
	    	     return convertView;	
		}
	}
	
	/**
	 * Holds the row's TextView and is stored as the row view's tag.
	 */
	static class ViewHolder {
		TextView edtBuildPropSetting;
		
	}	

}
