/*
 * Shows a saved backup file with one line per row. The activity reads the file path and display
 * name from its launching intent's extras, splits the file text on newlines and hands the lines to
 * BuildPropAdapter. Each row has white text, with a red glow when the line starts with # and a
 * green glow otherwise.
 */
package com.garnoria.absolute.system;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class system_build_prop_editor_dialog_view_backups_view_backup extends
		Activity {

	ListView listView;
	String strFileName, strFullFileNamePath;
	int setFilePermissions;
	/**
	 * The adapter's constructor sets this to the same list the adapter displays.
	 */
	private List<String> staticArrayBuildPropSettings = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = this.getIntent().getExtras();
		this.setContentView(R.layout.system_build_prop_editor_dialog_view_backups_view_backup_layout);

		listView = (ListView) findViewById(R.id.system_build_prop_editor_dialog_view_backups_view_backup_layout_item_listview);

		// Get the backup file name and path passed in the extras
		strFileName = b.getString("FILENAME").toString();
		// Both the FILENAME and FILE extras must be present. The name becomes the window title,
		// and RunCommand.ReadFromFile reads the file at the path whole.
		strFullFileNamePath = b.getString("FILE").toString();
		
		setTitle(strFileName);
		// Read in each line to a array
		List<String> tmpArrayBuildPropSettings = Arrays.asList(RunCommand
				.ReadFromFile(strFullFileNamePath).split("\n"));
		
		// Set the adapter
		listView.setAdapter(new BuildPropAdapter(this,tmpArrayBuildPropSettings));
	}
	/**
	 * Maps the list of lines onto recycled row views, using a ViewHolder cached in each view's
	 * tag.
	 */
	private class BuildPropAdapter extends BaseAdapter {

		private List<String> arrayBuildPropSettings = new ArrayList<String>();

		private Context mContext;

		 class ViewHolder {
			TextView edtBuildPropSetting;
			
		}
	
		public BuildPropAdapter(Context context,List<String> tarrayBuildPropSettings) {
			mContext = context;
			arrayBuildPropSettings = tarrayBuildPropSettings;
			// Get the current look of the defaults
			staticArrayBuildPropSettings = tarrayBuildPropSettings;
		}

		public int getCount() {
			return arrayBuildPropSettings.size();
		}

		public Object getItem(int position) {
			// Returns the row index itself, not the line text.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Only a new row is inflated and has its TextView looked up. A recycled row reuses the
			// holder from its tag, which avoids another findViewById.
			if (convertView == null) {
				convertView = LayoutInflater
						.from(mContext)
						.inflate(
								R.layout.system_build_prop_editor_list_item,
								parent, false);

				holder = new ViewHolder();
				holder.edtBuildPropSetting = (TextView) convertView
						.findViewById(R.id.system_build_prop_editor_list_item_item_edt_build_prop_setting);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.edtBuildPropSetting
					.setText(arrayBuildPropSettings.get(position));
			holder.edtBuildPropSetting.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.button_background));
			// The glow and text color are set on every call because a recycled view still carries
			// the previous row's style.
			if (!arrayBuildPropSettings.get(position).startsWith("#")) {
				holder.edtBuildPropSetting.setShadowLayer(10, 0, 0,
						Color.GREEN);
				holder.edtBuildPropSetting.setTextColor(Color.WHITE);
			} else {
				holder.edtBuildPropSetting.setShadowLayer(10, 0, 0, Color.RED);
				holder.edtBuildPropSetting.setTextColor(Color.WHITE);
			}
			return convertView;
		}
	}
}
