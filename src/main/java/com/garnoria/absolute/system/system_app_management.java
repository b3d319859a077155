/*
 * Android list screen that shows installed packages, or in process-viewer mode only packages with
 * a running process, and runs shell commands on them through RunCommand. onCreate reads the
 * "operation" extra to choose the mode, loads package data on a background thread with
 * getInstalledApps, and binds it through AppListAdapter on the UI thread. Rows are bound
 * collapsed; myClickHandler handles a clicked row view, shows or hides its detail labels and
 * uninstall or backup options, and runs the chosen command. pInfo is the list on screen and
 * staticPInfo the full load, which the location filter and the bulk menu actions read. processInfo
 * and mStrings carry the parsed ps output from the parsing step of getInstalledApps to its
 * matching step.
 */
package com.garnoria.absolute.system;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class system_app_management extends ListActivity {
	
	/**
	 * Opened in onCreate under a fixed name; holds the one-time message flag and the error text
	 * and timestamps written by the catch blocks.
	 */
	SharedPreferences prefs;
	
	/**
	 * List adapter for the installed apps
	 * 
	 */
	private class AppListAdapter extends BaseAdapter {
		/**
		 * Replaced by the constructor argument, so the adapter reads the caller's list directly;
		 * removing from pInfo and setting a new adapter is how rows vanish.
		 */
		private ArrayList<PInfo> packageInfo = new ArrayList<PInfo>();
		private Context mContext;

		public AppListAdapter(Context context, ArrayList<PInfo> packageInfo) {
			this.mContext = context;
			this.packageInfo = packageInfo;
		}

		/**
		 * The row count follows the list size, so an empty list gives an empty screen, not an
		 * error.
		 */
		public int getCount() {
			return this.packageInfo.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Uses the ViewHolder pattern: a new row is inflated once and its child views are cached
		 * in a holder stored as the view's tag, and a recycled row reuses that holder.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = LayoutInflater.from(this.mContext).inflate(
						R.layout.system_app_management_list_item, parent, false);

				holder = new ViewHolder();
				holder.imgAppIcon = (ImageView) convertView.findViewById(R.id.imgAppIcon);
				holder.lblAppName = (TextView) convertView.findViewById(R.id.lblAppName);
				holder.lblPName = (TextView) convertView.findViewById(R.id.lblPName);
				holder.lblVersionName = (TextView) convertView.findViewById(R.id.lblVersionName);
				holder.lblVersionCode = (TextView) convertView.findViewById(R.id.lblVersionCode);
				holder.lblAppPath = (TextView) convertView.findViewById(R.id.lblAppPath);
				holder.lblAppDataDirectory = (TextView) convertView.findViewById(R.id.lblAppDataDir);
				
				holder.imgButtonUninstallRemoveCacheData = (TextView) convertView.findViewById(R.id.system_app_management_list_item_imgbutton_remove_cache_data);
				holder.imgButtonUninstallKeepCacheData = (TextView) convertView.findViewById(R.id.system_app_management_list_item_imgbutton_keep_cache_data);
				holder.imgButtonUninstallWipeCache = (TextView) convertView.findViewById(R.id.system_app_management_list_item_imgbutton_wipe_cache);
				holder.imgButtonUninstallDeleteData = (TextView) convertView.findViewById(R.id.system_app_management_list_item_imgbutton_delete_data);
				
				holder.imgButtonUninstall = (ImageButton) convertView.findViewById(R.id.system_app_management_list_item_imgbutton_uninstall);
				holder.imgButtonBackupApp = (ImageButton) convertView.findViewById(R.id.system_app_management_list_item_imgbutton_backup);

				holder.buttonBackupApp = (TextView) convertView.findViewById(R.id.system_app_management_list_item_imgbutton_backup_app);
				holder.buttonBackupData = (TextView) convertView.findViewById(R.id.system_app_management_list_item_imgbutton_backup_app_data_only);
				holder.buttonBackupAppData = (TextView) convertView.findViewById(R.id.system_app_management_list_item_imgbutton_backup_app_data);
				
				holder.txtViewPID = (TextView) convertView.findViewById(R.id.system_app_management_list_item_textview_pid);

				// The tag is what lets the else branch skip every findViewById call on recycled
				// rows.
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Each bind hides the action buttons, detail labels and option buttons, so a recycled
			// row never carries another app's expanded state; a row that scrolls away returns
			// collapsed.
			holder.imgButtonUninstall.setVisibility(View.GONE);
			holder.imgButtonBackupApp.setVisibility(View.GONE);
			
			// The label text is still set while hidden, because myClickHandler later reads the
			// package name, paths and data directory back from these views.
			holder.imgAppIcon.setImageDrawable(this.packageInfo.get(position).icon);
			
			holder.lblAppName.setText(this.packageInfo.get(position).appname);
			holder.lblPName.setText(this.packageInfo.get(position).pname);
			holder.lblPName.setVisibility(View.GONE);
			holder.lblVersionName.setText("Version: " + this.packageInfo.get(position).versionName);
			holder.lblVersionName.setVisibility(View.GONE);
			holder.lblVersionCode.setText("Version Code: " + String.valueOf(this.packageInfo.get(position).versionCode));
			holder.lblVersionCode.setVisibility(View.GONE);
			holder.lblAppPath.setText(packageInfo.get(position).strApkSource);
			holder.lblAppPath.setVisibility(View.GONE);
			
			// PID is "" outside process-viewer mode, so the PID view shows nothing there.
			holder.PID = this.packageInfo.get(position).PID;
			holder.txtViewPID.setText(holder.PID);
			
			holder.lblAppDataDirectory.setText(this.packageInfo.get(position).appdatadirectory);
			holder.lblAppDataDirectory.setVisibility(View.GONE);
			
			// Kept on the holder only; myClickHandler reads the path from lblAppPath, not from
			// this field.
			holder.strApkSource = packageInfo.get(position).strApkSource;
			
			holder.imgButtonUninstallRemoveCacheData.setVisibility(View.GONE);
			holder.imgButtonUninstallKeepCacheData.setVisibility(View.GONE);
			holder.imgButtonUninstallWipeCache.setVisibility(View.GONE);
			holder.imgButtonUninstallDeleteData.setVisibility(View.GONE);
			
			holder.buttonBackupApp.setVisibility(View.GONE);
			holder.buttonBackupData.setVisibility(View.GONE);
			holder.buttonBackupAppData.setVisibility(View.GONE);

			return convertView;
		}
	}

	/**
	 * Filled in two ways: getView looks views up by id, while myClickHandler builds a fresh one by
	 * child index, so both must point to the same views of the row layout.
	 */
	static class ViewHolder {
		ImageView imgAppIcon;
		TextView lblAppName;
		TextView lblPName;
		TextView lblVersionName;
		TextView lblVersionCode;
		TextView lblAppDataDirectory;
		TextView lblAppPath;
		TextView txtViewPID;
		
		TextView imgButtonUninstallRemoveCacheData;
		TextView imgButtonUninstallKeepCacheData;
		TextView imgButtonUninstallWipeCache;
		TextView imgButtonUninstallDeleteData;
		
		ImageButton imgButtonUninstall;
		ImageButton imgButtonBackupApp;
		
		TextView buttonBackupApp;
		TextView buttonBackupData;
		TextView buttonBackupAppData;

		String strApkSource;
		String PID;
	}
	
	/**
	 * Two parallel lists in which index i of processPID and processName describe the same process;
	 * processCount follows their size.
	 */
	public class ProcessInfo {
		ArrayList<String> processPID = new ArrayList<String>();
		ArrayList<String> processName = new ArrayList<String>();
		int processCount = 0;
		
		ProcessInfo() {
		
		}
		
		/**
		 * Appends only, so a second ps parse without clear() leaves the earlier entries in place.
		 */
		void addProcess(String pid, String pName) {
			this.processPID.add(pid);
			this.processName.add(pName);
			this.processCount++;
		}
		
		int getProcessCount() {
			return this.processCount;
		}
		
		/**
		 * Get Process Name
		 */
		String getProcessName(int index) {
			return this.processName.get(index).toString();
		}
		
		/**
		 * Get Process PID
		 */
		String getProcessPID(int index) {
			// Returns "9999" in place of a PID when index is greater than the list size.
			if (this.processPID.size() >= index) {
				return this.processPID.get(index);
			} else {
				return "9999";
			}
		}
		
		/**
		 * Remove Process
		 */
		void removeProcess(int index) {
			// Removes from both lists at the same index so the pairing of PID and name stays
			// aligned.
			this.processPID.remove(index);
			this.processName.remove(index);
			this.processCount--;
		}
		
		/**
		 * Called before each reload after a kill so the new ps parse starts from empty lists.
		 */
		void clear() {
			this.processPID.clear();
			this.processName.clear();
			this.processCount = 0;
		}

	}
	
	/**
	 * Distinct install folders seen across every load; entries are only added, and they become the
	 * choices of the location filter.
	 */
	List<String> appInstallLocations =  new ArrayList<String>();
	
	
	/**
	 * The list on screen; the location filter and uninstall actions replace or shrink it.
	 */
	ArrayList<PInfo> pInfo = new ArrayList<PInfo>();
	/**
	 * After a load this is the same list object as pInfo, not a copy, so a removal from pInfo
	 * shows here until the filter assigns pInfo a new list or a reload replaces this one.
	 */
	ArrayList<PInfo> staticPInfo =  new ArrayList<PInfo>();
	
	/**
	 * Get list of installed Applications
	 * 
	 * @param onlyRunning
	 *            true to list only apps with a running process
	 * @return ArrayList<PInfo> containing the list of installed packages
	 */
	private ArrayList<PInfo> getInstalledApps(boolean getSysPackages, boolean onlyRunning) {
		// Builds one PInfo per installed package, or in running mode only per package whose name
		// matches a ps process name, and returns the list sorted by label; getSysPackages is not
		// read.
		ArrayList<PInfo> res = new ArrayList<PInfo>();
		List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
		if (onlyRunning) {
			String tmpRunningProcesses = "";
			// Runs ps through RunCommand; a null result skips parsing, leaves processInfo empty,
			// and the empty case further down then shows the no-apps toast and closes the screen.
			tmpRunningProcesses = RunCommand.runSystemReturn("ps", true, false, null, null);
			if (tmpRunningProcesses != null) {
				try {
					final String[] tmpBuffer = tmpRunningProcesses.split("\n");
					final ArrayList<String> tmpArray = new ArrayList<String>();
					int intCount = 0;
					for (final String s : tmpBuffer) {
						final String tmp = s.trim();
						// Splits each line on runs of whitespace into at most 6 fields. For
						// example "1234 app_12 1500 S com.example.app" gives field 0 "1234" and
						// field 4 "com.example.app", stored as "com.example.app;1234"; lines whose
						// second field is "0", whose first field contains "PID" or whose fifth
						// field starts with "/" are dropped.
						final String[] tmpListProcess = tmp.split("\\s+", 6);
						if (tmpListProcess != null) {
							try {
								if ((!(tmpListProcess[1].compareTo("0") == 0))
										&& !tmpListProcess[0].contains("PID")) {
									if (!tmpListProcess[4].trim().startsWith("/")) {
										intCount++;
										tmpArray.add(tmpListProcess[4].trim() + ";" + tmpListProcess[0]);
									}
								}
							} catch (final ArrayIndexOutOfBoundsException e) {
								// A line with fewer than five fields lands here; that line is
								// skipped, a toast shows the exception and the whole ps output is
								// saved to prefs so it can be inspected later.
								final String errMsg = e.toString();
								runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(system_app_management.this, errMsg, Toast.LENGTH_LONG).show();
									}
								});

								this.prefs.edit().putString("system_process_viewer_array_execption", e.toString()).commit();
								this.prefs.edit().putString("system_process_viewer_running_processes", tmpRunningProcesses).commit();
							} catch (final StringIndexOutOfBoundsException e) {								
								final String errMsg = e.toString();
								runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(system_app_management.this, errMsg, Toast.LENGTH_LONG).show();
									}
								});

								this.prefs.edit().putString("system_process_viewer_string_execption", errMsg).commit();
							}
						}
					}
					
					// Sorting the "name;pid" strings orders the processes by name, and the PID
					// travels with its name.
					final String[] strArray = tmpArray.toArray(new String[tmpArray.size()]);
					Arrays.sort(strArray);
					for (final String tmpStr : strArray) {
						// Splits at the first ";": text after it is the PID and text before it the
						// name, so processPID and processName fill in the same sorted order.
						this.processInfo.addProcess(tmpStr.substring(tmpStr.indexOf(";") + 1), tmpStr.subSequence(0, tmpStr.indexOf(";")).toString());
					}
					
					// mStrings holds the process names at the same indexes as processInfo, which
					// the matching loop below relies on.
					this.mStrings = this.processInfo.processName.toArray(new String[this.processInfo.getProcessCount()]);
				} catch (final NullPointerException e) {
					this.prefs.edit().putString("system_process_viewer_null_pointer_exception", e.toString()).commit();
				}
			}
		}
		
		for (int i = 0; i < packs.size(); i++) {
			PackageInfo p = packs.get(i);
			
			PInfo newInfo = new PInfo();
			// Reads label, paths, version and icon from the package's ApplicationInfo through the
			// PackageManager.
			newInfo.appname = p.applicationInfo.loadLabel(this.getPackageManager()).toString();
			newInfo.sourceDir = p.applicationInfo.sourceDir;
			newInfo.pname = p.packageName;
			newInfo.versionName = p.versionName;
			newInfo.versionCode = p.versionCode;
			newInfo.icon = p.applicationInfo.loadIcon(this.getPackageManager());			
			newInfo.appinstalllocation = p.applicationInfo.sourceDir;
			newInfo.strApkSource = newInfo.appinstalllocation;
			// Keeps the folder with its trailing slash, for example "/data/app/com.example-1.apk"
			// becomes "/data/app/".
			newInfo.appinstalllocation = newInfo.appinstalllocation.substring(0, newInfo.appinstalllocation.lastIndexOf('/') + 1);
			
			// Each package under /mnt/asec/ has its own subfolder, so they are folded into one
			// "/mnt/asec/" location for the filter.
			if (newInfo.appinstalllocation.startsWith("/mnt/asec/")) {
				newInfo.appinstalllocation = "/mnt/asec/";
			}
			
            // The contains check keeps each location once even though every package in that folder
            // reaches this line.
            if (!this.appInstallLocations.contains(newInfo.appinstalllocation)) {
            	this.appInstallLocations.add(newInfo.appinstalllocation);
            }
			
			newInfo.appdatadirectory = p.applicationInfo.dataDir;
			
			if (onlyRunning) {				
				int intProcessCount = this.processInfo.getProcessCount();
				if (intProcessCount > 0) {
					// Compares the package name with each sorted process name exactly; each match
					// adds newInfo with the PID found at the same index.
					for (int x = 0; x < this.mStrings.length; x++) {
						if (newInfo.pname.compareTo(this.mStrings[x].toString()) == 0) {
							if (x <= intProcessCount) {
								newInfo.PID = this.processInfo.getProcessPID(x);
								res.add(newInfo);
							}
						}
					}
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(system_app_management.this, "Error: No running Apps found!", Toast.LENGTH_LONG).show();
						}
					});
					
					system_app_management.this.finish();
					// Once is enough: the other packages would only repeat the error.
					break;
				}
			} else {
				res.add(newInfo);
			}
		}
		
		// CustomComparator orders by lower-cased label, so "apps" comes before "Browser".
		Collections.sort(res, new CustomComparator());
		return res;
	}
	
	/**
	 * Row data for one package; every string starts as "" so the adapter and the filter can read
	 * them without null checks.
	 */
	public class PInfo {
		private String appname = "";
		private String pname = "";
		private String versionName = "";
		private int versionCode = 0;
		private String appinstalllocation = "";
		private String appdatadirectory = "";
		
		private Drawable icon;
		private String sourceDir = "";
		
		private String strApkSource = "";
		private String strAppDataDiskUsage = "";
		private String PID = "";
	}

	/**
	 * Case-insensitive order of the app labels, used for every list that getInstalledApps returns.
	 */
	public class CustomComparator implements Comparator<PInfo> {
		public int compare(PInfo o1, PInfo o2) {
			return o1.appname.toLowerCase().compareTo(o2.appname.toLowerCase());
		}
	}
	
	/**
	 * Process names from the last ps parse, index-aligned with processInfo.
	 */
	String[] mStrings;
	boolean started = false;

	ProcessInfo processInfo = new ProcessInfo();
	/**
	 * Set in onCreate; chooses the menu, the loading mode of getInstalledApps and what a click on
	 * the app name does.
	 */
	boolean isProcessViewer = false;
	String currentPID = "";
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Process-viewer mode gets its own menu, so the app management items below appear only on
		// the management menu.
		if (this.isProcessViewer) {
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.system_process_viewer_menu, menu);
		} else {
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.system_app_management_menu, menu);	
		}
		
			return true;
	}
	
	
	/**
	 * Running totals for getFileSize; they are never reset, so they add up over repeated calls.
	 */
	int totalFolder = 0;
	int totalFile = 0;
	/**
	 * Sums file lengths below folder recursively and counts the starting folder as well. For
	 * example, a folder holding a 100-byte file and a subfolder with a 50-byte file returns 150
	 * and adds 2 to each counter.
	 */
	public long getFileSize(File folder) {
		this.totalFolder++;
		long foldersize = 0;
		File[] filelist = folder.listFiles();
		for (int i = 0; i < filelist.length; i++) {
			if (filelist[i].isDirectory()) {
				foldersize += getFileSize(filelist[i]);
			} else {
				this.totalFile++;
				foldersize += filelist[i].length();
			}
		}
		return foldersize;
	}
	
	public int getTotalFolder() {
		return this.totalFolder;
	}
	
	public int getTotalFile() {
		return this.totalFile;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		// Each handled case sets handled to true; an unknown item returns false so the framework
		// can handle it.
		switch (item.getItemId()) {
			case R.id.system_app_management_menu_filter_location:
				// Filter By Location
				final CharSequence[] items = new CharSequence[appInstallLocations.size()];				
				// Copies the distinct install locations into the dialog's choice array, in the
				// order they were first seen.
				for (int x = 0; x < appInstallLocations.size(); x++) {
					items[x] = appInstallLocations.get(x);
				}
								
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Which location?");
				builder.setItems(items,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								// Filters staticPInfo, not pInfo, so choosing another location
								// after a filter still sees every package.
								ArrayList<PInfo> pInfotmp = new ArrayList<PInfo>();
								for (int x = 0; x < staticPInfo.size(); x++) {
									if (staticPInfo.get(x).appinstalllocation.compareTo(items[item].toString()) == 0) {								
										pInfotmp.add(staticPInfo.get(x));
									}
								}
								
								// A new list is assigned, which ends the sharing of one list
								// object between pInfo and staticPInfo.
								pInfo = pInfotmp;
								
								setListAdapter(new AppListAdapter(system_app_management.this, pInfo));								
								setTitle(String.valueOf(pInfo.size()) + " Installed Applications");
							}
						});
				
				AlertDialog alert = builder.create();				
				alert.show();
				
				handled = true;
				break;
				
			case R.id.system_app_management_menu_backup_all_apps:
				// Only element 0 of the storage check is read; false stops the backup with a
				// toast.
				final boolean [] checkSdAvailableWriteable = RunCommand.checkSdStorage();
				if (checkSdAvailableWriteable[0] == false) {
					//Can't save
					Toast.makeText(system_app_management.this, "/sdcard/ is Unavailable or Mounted! Please UnMount before using this Feature", Toast.LENGTH_LONG).show();
				} else {
					new AlertDialog.Builder(system_app_management.this)
				    .setTitle("Backup all /data/ Apps?")
				    .setMessage("Press OK to Continue to backup /data/ Apps to /sdcard/appbackup/" + "\n\nOtherwise just Back out.")
				    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int whichButton) {
				        	final ProgressDialog contentDialog = new ProgressDialog(system_app_management.this);
				        	runOnUiThread(new Runnable() {
				        		public void run() {
				        			contentDialog.setMessage("Backing up All Data Apps" + "\n/data/app/*.apk");
				        			contentDialog.setIndeterminate(true);
				        			contentDialog.show();
				        		}
				        	});
				    		
				    		// Creating appbackup/data also creates appbackup itself, where the APK
				    		// copies go.
				    		final String strSdCardMountPoint = Environment.getExternalStorageDirectory().toString();
				    		new File(strSdCardMountPoint + "/appbackup/data/").mkdirs();
				    		
				    		// The copy loop runs off the UI thread; each dialog update and the
				    		// final dismiss go back through runOnUiThread.
				    		new Thread(new Runnable() {
								public void run() {	
									for (int x = 0; x < staticPInfo.size(); x++) {
										final int y = x;
										// Only packages whose APK sits under /data/app/ are
										// copied; system and /mnt/asec/ packages are skipped.
										if (staticPInfo.get(x).strApkSource.toString().startsWith("/data/app/")) {
											runOnUiThread(new Runnable() {
									    		public void run() {
									    			contentDialog.setMessage("Backing up\n" +  staticPInfo.get(y).appname.toString() + "...");
									    		}
						    				});
											
											// cp -f overwrites an earlier backup of the same APK
											// file name in appbackup.
											RunCommand.runSystemReturn("cp -f " + staticPInfo.get(x).strApkSource.toString() + " " + strSdCardMountPoint + "/appbackup/", true, false, null, null);
										}
									}
									
									runOnUiThread(new Runnable() {
						    			public void run() {
						    				contentDialog.dismiss();
											Toast.makeText(system_app_management.this, "App Backup Complete", Toast.LENGTH_SHORT).show();
						    			}
									});
								}
				    		}).start();
				        }
				    })
				    .show();
				}
				
				handled = true;
				break;
				
			case R.id.system_app_management_menu_delete_all_apps_cache:
				// Goes through staticPInfo so the whole load is cleaned even while the location
				// filter shows fewer rows.
				AlertDialog alertBox = new AlertDialog.Builder(this)
				.setTitle("Are ya sure?")
				.setMessage("Click Ok to Delete All App Cache.\n" +
						"\n" +
						"Otherwise just Back out.")
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								final ProgressDialog contentDialog = new ProgressDialog(system_app_management.this);
								runOnUiThread(new Runnable() {
									public void run() {
										contentDialog.setMessage("Deleting Cache...");				    					
										contentDialog.setIndeterminate(true);
										contentDialog.show();									
									}
								});
								
								new Thread (new Runnable() {
									public void run() {
										for (int x = 0; x < staticPInfo.size(); x++) {
											final int y = x;
											
											// Only data directories under /data/data/ are cleaned;
											// other locations are left untouched.
											if (staticPInfo.get(x).appdatadirectory.toString().startsWith("/data/data/")) {
												runOnUiThread(new Runnable() {
									    			public void run() {
									    				contentDialog.setMessage("Cleaning\n" + staticPInfo.get(y).appdatadirectory.toString() + "...");
									    			}
									    		});
												
												String command = "rm -fR " + staticPInfo.get(x).appdatadirectory.toString() + "/cache/*";
												RunCommand.runSystemReturn(command, true, false, null, null);
												
												// WebView database files are deleted alongside the
												// cache, the same pair of commands the per-app Wipe
												// Cache option runs.
												RunCommand.runSystemReturn("rm -f " + staticPInfo.get(x).appdatadirectory.toString() + "/databases/webview*.db", true, false, null, null);
											}
										}
										
										runOnUiThread(new Runnable() {
							    			public void run() {
							    				contentDialog.dismiss();
												Toast.makeText(system_app_management.this, "All Cache Deleted", Toast.LENGTH_SHORT).show();
							    			}
										});
									}
								}).start();
							}
							}).show();
				
				handled = true;
				break;
				
			case R.id.system_app_management_menu_delete_dalvik_cache:
				AlertDialog alertBox2 = new AlertDialog.Builder(this)
				.setTitle("Are ya sure?")
				.setMessage("Click Ok to Delete Dalvik-Cache." + "\n/data/dalvik-cache/\n" +
						"\n" +
						"Otherwise just Back out.")
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								final ProgressDialog contentDialog = new ProgressDialog(system_app_management.this);
								runOnUiThread(new Runnable() {
									public void run() {
										contentDialog.setMessage("Deleting Dalvik Cache\n/data/dalvik-cache/");				    					
										contentDialog.setIndeterminate(true);
										contentDialog.show();									
									}
								});
								
								new Thread (new Runnable() {
									public void run() {										
										// Removes the contents of /data/dalvik-cache/ in one
										// command on a background thread.
										RunCommand.runSystemReturn("rm -fR /data/dalvik-cache/*", true, false, null, null);
										
										runOnUiThread(new Runnable() {
							    			public void run() {
							    				contentDialog.dismiss();
												Toast.makeText(system_app_management.this, "Dalvik-Cache Deleted", Toast.LENGTH_SHORT).show();
							    			}
										});
									}
								}).start();
							}
							}).show();
				
				handled = true;
				break;
				
			default:
				break;
		}
		
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Shown at once and dismissed by the loading thread after the list is built.
		final ProgressDialog contentDialog = new ProgressDialog(this);
		contentDialog.setMessage("Loading App Info...");
		contentDialog.setIndeterminate(true);
		contentDialog.show();
		
		final ListView lv = getListView();
		
		// The launching intent must carry extras with an "operation" string; "process_viewer"
		// selects process-viewer mode and any other value selects app management.
		Bundle b = getIntent().getExtras();
		
		prefs = getSharedPreferences(
				"com.garnoria.absolute.system",
				Context.MODE_PRIVATE
		);
		
		String operation = b.getString("operation");		
		if (operation.compareTo("process_viewer") == 0) {		
			// The message shows while the stored int is not 1, and writing 1 right after means it
			// appears once.
			if (prefs.getInt("system_process_viewer_version_code", 0) != 1) {
				AlertDialog alertBox = new AlertDialog.Builder(system_app_management.this)
				.setTitle("Quick Message")
				.setMessage("[2011.04.20]" +
						"\n\t+Press App Name to Kill Process" +
						"\n" +
						"\n[Message]" +
						"\n\t-Email any Errors or Comments to dev@mail.example" +
						"\n")
						.setPositiveButton(android.R.string.ok, null).show();
				
				prefs.edit().putInt("system_process_viewer_version_code", 1).commit();
			}
			
						
			this.isProcessViewer = true;
		} else {
			this.isProcessViewer = false;
		}
		
		// Loading runs off the UI thread because getInstalledApps loads labels and icons for every
		// package and may run ps.
		new Thread(new Runnable() {
			public void run() {				
				pInfo = getInstalledApps(true, isProcessViewer);
				
				// Both fields refer to the same list after loading.
				staticPInfo = pInfo;
				
				runOnUiThread(new Runnable() {
					public void run() {
						setListAdapter(new AppListAdapter(system_app_management.this, pInfo));						
						setTitle(String.valueOf(pInfo.size()) + " Installed Applications");
						lv.setOnCreateContextMenuListener(system_app_management.this);
					}
				});
				
				contentDialog.dismiss();
			}
		}).start();
	}
	
	/*
	 * Handles clicks inside a list row; the row's views are looked up by
	 * their child index in the parent RelativeLayout.
	 */
	public void myClickHandler(View v) {
		// A fresh holder is built for each click; visibility therefore lives in the row's own
		// views, and each toggle reads their current state.
		final ViewHolder holder = new ViewHolder();
		// The clicked view must be a direct child of the row's RelativeLayout for these lookups to
		// work.
		RelativeLayout vwParentRow = (RelativeLayout) v.getParent();
		
		// Child indexes 1 to 17 must match the child order of the row layout; reordering that
		// layout changes which view each field gets.
		holder.imgButtonUninstallRemoveCacheData = (TextView) vwParentRow .getChildAt(10);
		holder.imgButtonUninstallKeepCacheData = (TextView) vwParentRow.getChildAt(11);
		holder.imgButtonUninstallWipeCache = (TextView) vwParentRow.getChildAt(12);
		holder.imgButtonUninstallDeleteData = (TextView) vwParentRow .getChildAt(13);
		
		holder.buttonBackupApp = (TextView) vwParentRow.getChildAt(14);
		holder.buttonBackupData = (TextView) vwParentRow.getChildAt(15);
		holder.buttonBackupAppData = (TextView) vwParentRow.getChildAt(16);
				
		holder.imgButtonUninstall = (ImageButton) vwParentRow.getChildAt(1);
		holder.imgButtonBackupApp = (ImageButton) vwParentRow.getChildAt(2);
		
		holder.lblAppName = (TextView) vwParentRow.getChildAt(3);
		holder.lblPName = (TextView) vwParentRow.getChildAt(5);
		holder.lblVersionCode = (TextView) vwParentRow.getChildAt(6);
		holder.lblVersionName = (TextView) vwParentRow.getChildAt(7);
		holder.lblAppPath = (TextView) vwParentRow.getChildAt(8);
		holder.lblAppDataDirectory = (TextView) vwParentRow.getChildAt(9);
		
		holder.txtViewPID = (TextView) vwParentRow.getChildAt(17);
				
		// The shown APK path decides the removal method: under /system/app/ the files are deleted
		// directly, otherwise pm uninstall is used.
		String tmpAppPath = holder.lblAppPath.getText().toString();
		boolean isSystemApp = tmpAppPath.startsWith("/system/app/");
		String[] cmd;
		
		// Index 0 removes the app together with its data and index 1 leaves the data, for both
		// kinds of app; pm uninstall -k keeps the data and cache directories.
		if (isSystemApp)
			cmd = new String[]	{ "rm -f " + tmpAppPath + ";rm -fR " + holder.lblAppDataDirectory.getText().toString()
								, "rm -f " + tmpAppPath };
		else
			cmd = new String[]	{ "pm uninstall " + holder.lblPName.getText().toString()
								, "pm uninstall -k " + holder.lblPName.getText().toString() };

		String[] cmdrun = new String[2];
		cmdrun = cmd;
			
		// Holds the disk usage output for the app's data.
		String strAppDataDiskUsage = "";

		// If the Uninstall Button is pressed
		if (v.getId() == holder.imgButtonUninstall.getId()) {
			// The hidden state of the first uninstall option tells whether the uninstall options
			// are currently open, so a second press closes them.
			if (holder.imgButtonUninstallRemoveCacheData.getVisibility() == View.GONE) {
				// App Data Button
				holder.imgButtonUninstallRemoveCacheData .setVisibility(View.VISIBLE);
				// The sizes below are computed each time the options open, so they reflect the
				// data at that moment.
				holder.imgButtonUninstallKeepCacheData.setVisibility(View.VISIBLE);

				// Get /cache/ DIsk Space Used
				strAppDataDiskUsage = RunCommand .runSystemReturn( "du -sh " + holder.lblAppDataDirectory.getText().toString() + "/cache/" 
																	, true
																	, false
																	, null
																	, null);

				// Output containing "No such file or directory" means the cache folder does not
				// exist, and it is shown as "0k".
				try {
					if (strAppDataDiskUsage .indexOf("No such file or directory") == -1) {
						// du -sh prints the size followed by the path. Only the size is kept, cut
						// after its 'k', or failing that its 'M'. For example,
						// "12k\t/data/data/com.example/cache/" becomes "12k", and the button then
						// shows "12kB".
						strAppDataDiskUsage = strAppDataDiskUsage.split("\\s")[0];
						if (strAppDataDiskUsage.indexOf('k') != -1) {
							// Keep only the size, drop the path
							strAppDataDiskUsage = strAppDataDiskUsage .substring(0, strAppDataDiskUsage .indexOf('k') + 1);
						} else if (strAppDataDiskUsage.indexOf('M') != -1) {
							// Keep only the size, drop the path
							strAppDataDiskUsage = strAppDataDiskUsage .substring(0, strAppDataDiskUsage .indexOf('M') + 1);
						}
					} else {
						strAppDataDiskUsage = "0k";
					}
				} catch (StringIndexOutOfBoundsException e) {
					Toast.makeText( this, "Error getting /cache/ Size, Email me from Main screen Menu", Toast.LENGTH_LONG) .show();
					prefs.edit() .putString( "system_app_management_cache_string_index_oob_error" , now()) .commit();    	
				} catch (NullPointerException e) {
					Toast.makeText( this, "Error getting /cache/ Size, Email me from Main screen Menu", Toast.LENGTH_LONG) .show();
					// A null output from RunCommand fails at the indexOf call and is also shown as
					// "0k".
					strAppDataDiskUsage = "0k";
					prefs.edit() .putString( "system_app_management_cache_npe_error" , now()) .commit();
				} catch (IllegalStateException e) {
					Toast.makeText( this, "Error getting /cache/ Size, Email me from Main screen Menu", Toast.LENGTH_LONG) .show();    
					prefs.edit() .putString( "system_app_management_cache_illegal_state_exception_error" , now()) .commit();
					strAppDataDiskUsage = "0k";
				}

				// The size text gets a "B" appended, so "0k" is shown as "(0kB)".
				holder.imgButtonUninstallWipeCache.setText( "Wipe Cache\n(" + strAppDataDiskUsage + "B)" );
				holder.imgButtonUninstallWipeCache.setVisibility( View.VISIBLE);

				// Get /data/ DIsk Space Used
				strAppDataDiskUsage = RunCommand .runSystemReturn( "du -sh " + holder.lblAppDataDirectory.getText().toString() 
																, true
																, false
																, null
																, null );

				try {
					if (strAppDataDiskUsage .indexOf("No such file or directory") == -1) {
						// Same parsing as for the cache: "1.2M\t/data/data/com.example" splits to
						// "1.2M", has no 'k', is cut after its 'M' and is shown as "Delete
						// Data\n(1.2MB)".
						strAppDataDiskUsage = strAppDataDiskUsage.split("\\s")[0];
						if (strAppDataDiskUsage.indexOf('k') != -1) {
							// Keep only the size, drop the path
							strAppDataDiskUsage = strAppDataDiskUsage .substring(0, strAppDataDiskUsage .indexOf('k') + 1);
						} else if (strAppDataDiskUsage.indexOf('M') != -1) {
							// Keep only the size, drop the path
							strAppDataDiskUsage = strAppDataDiskUsage .substring(0, strAppDataDiskUsage .indexOf('M') + 1);
						}
					} else {
						strAppDataDiskUsage = "0k";
					}
				} catch (StringIndexOutOfBoundsException e) {
					Toast.makeText( this, "Error getting /data/ Size, Email me from Main screen Menu", Toast.LENGTH_LONG) .show();
					prefs.edit() .putString( "system_app_management_data_string_index_oob_error" , now()) .commit();
				} catch (NullPointerException e) {
					Toast.makeText( this, "Error getting /data/ Size, Email me from Main screen Menu", Toast.LENGTH_LONG) .show();
					strAppDataDiskUsage = "0k";
					prefs.edit() .putString( "system_app_management_data_npe_error" , now()) .commit();
				} catch (IllegalStateException e) {
					Toast.makeText( this, "Error getting /data/ Size, Email me from Main screen Menu", Toast.LENGTH_LONG) .show();
					prefs.edit() .putString( "system_app_management_data_illegal_state_exception_error" , now()) .commit();
					strAppDataDiskUsage = "0k";
				}

				holder.imgButtonUninstallDeleteData.setText( "Delete Data\n(" + strAppDataDiskUsage + "B)" );
				holder.imgButtonUninstallDeleteData.setVisibility( View.VISIBLE);

				// Opening the uninstall options closes the backup options so only one option group
				// shows at a time.
				holder.buttonBackupApp.setVisibility(View.GONE);
				holder.buttonBackupData.setVisibility(View.GONE);
				holder.buttonBackupAppData.setVisibility(View.GONE);
			} else {
				// Closing hides both groups, whichever was open.
				holder.buttonBackupApp.setVisibility(View.GONE);
				holder.buttonBackupData.setVisibility(View.GONE);
				holder.buttonBackupAppData.setVisibility(View.GONE);
				holder.imgButtonUninstallRemoveCacheData	.setVisibility(View.GONE);
				holder.imgButtonUninstallKeepCacheData.setVisibility(View.GONE);
				holder.imgButtonUninstallWipeCache.setVisibility(View.GONE);
				holder.imgButtonUninstallDeleteData.setVisibility(View.GONE);
			}
		}

		// Works like the uninstall toggle: the first press shows the three backup options and
		// hides the uninstall ones, the next press hides both groups.
		if (v.getId() == holder.imgButtonBackupApp.getId()) {
			if (holder.buttonBackupApp.getVisibility() == View.GONE) {
				holder.imgButtonUninstallRemoveCacheData.setVisibility(View.GONE);
				holder.imgButtonUninstallKeepCacheData.setVisibility(View.GONE);
				holder.imgButtonUninstallWipeCache.setVisibility(View.GONE);
				holder.imgButtonUninstallDeleteData.setVisibility(View.GONE);

				holder.buttonBackupApp.setVisibility(View.VISIBLE);
				holder.buttonBackupData.setVisibility(View.VISIBLE);
				holder.buttonBackupAppData.setVisibility(View.VISIBLE);
			} else {
				holder.imgButtonUninstallRemoveCacheData.setVisibility(View.GONE);
				holder.imgButtonUninstallKeepCacheData.setVisibility(View.GONE);
				holder.imgButtonUninstallWipeCache.setVisibility(View.GONE);
				holder.imgButtonUninstallDeleteData.setVisibility(View.GONE);

				holder.buttonBackupApp.setVisibility(View.GONE);
				holder.buttonBackupData.setVisibility(View.GONE);
				holder.buttonBackupAppData.setVisibility(View.GONE);
			}
		}

		if (v.getId() == holder.lblAppName.getId()) {
			// In app management a name click shows or hides the action buttons and detail labels;
			// in process-viewer mode it offers to kill the process.
			if (this.isProcessViewer == false) {
				if (holder.imgButtonUninstall.getVisibility() == View.GONE) {
					holder.imgButtonUninstall.setVisibility(View.VISIBLE);
					holder.imgButtonBackupApp.setVisibility(View.VISIBLE);
					holder.lblPName.setVisibility(View.VISIBLE);
					holder.lblVersionCode.setVisibility(View.VISIBLE);
					holder.lblVersionName.setVisibility(View.VISIBLE);
					holder.lblAppPath.setVisibility(View.VISIBLE);
					holder.lblAppDataDirectory.setVisibility(View.VISIBLE);
				} else {
					holder.imgButtonUninstall.setVisibility(View.GONE);
					holder.imgButtonBackupApp.setVisibility(View.GONE);
					holder.lblPName.setVisibility(View.GONE);
					holder.lblVersionCode.setVisibility(View.GONE);
					holder.lblVersionName.setVisibility(View.GONE);
					holder.lblAppPath.setVisibility(View.GONE);
					holder.lblAppDataDirectory.setVisibility(View.GONE);
				}
			} else {				
				AlertDialog alertBox = new AlertDialog.Builder(this)
				.setTitle("Kill " + holder.lblAppName.getText().toString() + "Process?")
				.setMessage("Press Ok to Kill Running App Process.")
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								// Kills the PID read from the row's PID view, then reloads so the
								// killed process drops out.
								RunCommand.runSystemReturn("kill -9 " + holder.txtViewPID.getText(), true, false, null, null);
								
								new Thread (new Runnable() {
									public void run() {
										// Clearing first matters because addProcess appends;
										// without it the names of the previous ps run would stay
										// in processInfo.
										processInfo.clear();
										pInfo = getInstalledApps(true, isProcessViewer);
										staticPInfo = pInfo;
										
										runOnUiThread(new Runnable() {
											public void run() {
												setListAdapter(new AppListAdapter(system_app_management.this, pInfo));
											}
										});
									}
								}).start();
							}
						}).show();
			}
		}

		if (v.getId() == holder.buttonBackupApp.getId()) {
			// The same storage check guards each of the three backup options; false ends the click
			// handler with a toast.
			final boolean [] checkSdAvailableWriteable = RunCommand.checkSdStorage();
			if (checkSdAvailableWriteable[0] == false) {
				//Can't save
				Toast.makeText(this, "/sdcard/ is Unavailable or Mounted! Please UnMount before using this Feature", Toast.LENGTH_LONG).show();
				return;
			} else {				
				// Read on the UI thread before the worker starts, so the thread copies the path
				// shown at the time of the click.
				final String strAppPath = holder.lblAppPath.getText().toString();
				
		    	final String strSdCardMountPoint = Environment.getExternalStorageDirectory().toString();
	    		new File(strSdCardMountPoint + "/appbackup/data/").mkdirs();
		    	
		    	final ProgressDialog contentDialog = new ProgressDialog(this);
				contentDialog.setMessage("Backing up app " + holder.lblAppName.getText().toString() + "...");				    					
				contentDialog.setIndeterminate(true);
				contentDialog.show();									
				
				new Thread (new Runnable() {
					public void run() {
						RunCommand.runSystemReturn( "cp -f " + strAppPath + " " + strSdCardMountPoint + "/appbackup/"
													, true
													, false
													, null
													, null );
						
						runOnUiThread(new Runnable() {
			    			public void run() {
			    				Toast.makeText(system_app_management.this, holder.lblAppName.getText().toString() + "\n\t-Backed up to /sdcard/appbackup/", Toast.LENGTH_LONG).show();
			    			}
						});
						
						contentDialog.dismiss();
					}
				}).start();
				
		    	// The backup options close right after the worker starts, without waiting for the
		    	// copy.
		    	holder.buttonBackupApp.setVisibility(View.GONE);
				holder.buttonBackupData.setVisibility(View.GONE);
				holder.buttonBackupAppData.setVisibility(View.GONE);
			}
		} else if (v.getId() == holder.buttonBackupData.getId()) {
			final boolean [] checkSdAvailableWriteable = RunCommand.checkSdStorage();
			if (checkSdAvailableWriteable[0] == false) {
				// Can't save
				Toast.makeText( this, "/sdcard/ is Unavailable or Mounted! Please UnMount before using this Feature", Toast.LENGTH_LONG) .show();
				return;
			} else {					
				final String strSdCardMountPoint = Environment.getExternalStorageDirectory().toString();

				// Create all Folders First
				new File(strSdCardMountPoint + "/appbackup/data/").mkdirs();
				
				final ProgressDialog contentDialog = new ProgressDialog(this);
				contentDialog.setMessage("Backing up data for " + holder.lblAppName.getText().toString() + "...");
				contentDialog.setIndeterminate(true);
				contentDialog.show();
				
				new Thread(new Runnable() {
					public void run() {	
						// Lists the entries of the app's data directory and creates a matching
						// folder under appbackup/data/<package>/ for each, before cp -fR copies
						// everything into that package folder.
						String[] tdataList = RunCommand .getDirectoryListShort( holder.lblAppDataDirectory.getText().toString()) .split("\n");
						
						if (tdataList.length > 0) {
							for (String tdataItem : tdataList) {
								new File(strSdCardMountPoint + "/appbackup/data/" + holder.lblPName.getText().toString() + "/" + tdataItem + "/").mkdirs();
							}
						}
						
						RunCommand .runSystemReturn( "cp -fR " + holder.lblAppDataDirectory.getText().toString() + "/* " + strSdCardMountPoint	+ "/appbackup/data/" + holder.lblPName.getText().toString()
													, true
													, false
													, null
													, null);
						
						runOnUiThread(new Runnable() {
			    			public void run() {
			    				Toast.makeText(system_app_management.this, holder.lblAppName.getText().toString() + "\n\t-Data Backed up to /sdcard/appbackup/data/"
								+ holder.lblPName.getText().toString(), Toast.LENGTH_LONG).show();
			    			}
						});
						
						contentDialog.dismiss();
					}
				}).start();
				
				holder.buttonBackupApp.setVisibility(View.GONE);
				holder.buttonBackupData.setVisibility(View.GONE);
				holder.buttonBackupAppData.setVisibility(View.GONE);
			}
		} else if (v.getId() == holder.buttonBackupAppData.getId()) {
			final boolean [] checkSdAvailableWriteable = RunCommand.checkSdStorage();
			if (checkSdAvailableWriteable[0] == false) {
				// Can't save
				Toast.makeText( this, "/sdcard/ is Unavailable or Mounted! Please UnMount before using this Feature", Toast.LENGTH_LONG) .show();
				return;
			} else {
				final String strSdCardMountPoint = Environment.getExternalStorageDirectory().toString();

				// Combines both actions: the APK copy first, then the same folder creation and
				// data copy as the data-only backup.
				new File(strSdCardMountPoint + "/appbackup/data/").mkdirs();

				final ProgressDialog contentDialog = new ProgressDialog(this);
				contentDialog.setMessage("Backing up app+data for " + holder.lblAppName.getText().toString() + "...");
				contentDialog.setIndeterminate(true);
				contentDialog.show();

				new Thread(new Runnable() {
					public void run() {	
						// Unlike the app-only backup, the path is read inside the worker thread.
						final String strAppPath = holder.lblAppPath.getText().toString();
						RunCommand.runSystemReturn(	"cp -f " + strAppPath + " " + strSdCardMountPoint + "/appbackup/"
													, true
													, false
													, null
													, null);

						String[] tdataList = RunCommand.getDirectoryListShort( holder.lblAppDataDirectory.getText().toString()).split("\n");
						
						if (tdataList.length > 0) {
							for (String tdataItem : tdataList) {
								new File(strSdCardMountPoint + "/appbackup/data/" + holder.lblPName.getText().toString() + "/" + tdataItem + "/").mkdirs();
							}
						}
						
						RunCommand .runSystemReturn( "cp -fR " + holder.lblAppDataDirectory.getText().toString() + "/* " + strSdCardMountPoint + "/appbackup/data/" + holder.lblPName.getText().toString()
													, true
													, false
													, null
													, null);

						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(system_app_management.this, holder.lblAppName.getText().toString() + "\n\tApp+Data Backed up to /sdcard/appbackup/" , Toast.LENGTH_LONG).show();
							}
						});

						contentDialog.dismiss();
					}
				}).start();

				holder.buttonBackupApp.setVisibility(View.GONE);
				holder.buttonBackupData.setVisibility(View.GONE);
				holder.buttonBackupAppData.setVisibility(View.GONE);
			}
		}

		// Runs command 0 from the array built above: the system app branch deletes its APK and
		// data directory, the other branch runs pm uninstall.
		if (v.getId() == holder.imgButtonUninstallRemoveCacheData.getId() ) {
			if (isSystemApp) {
				RunCommand.runSystemReturn(cmdrun[0], true, true, null, null);
			}
			else {
				RunCommand.runSystemReturn(cmdrun[0], false, false, null, null);
			}

			// Finds the row by package name and removes it from pInfo, so the list updates without
			// waiting for a reload.
			for (int x = 0; x < pInfo.size(); x++) {
				if (pInfo.get(x).pname.compareTo(holder.lblPName.getText().toString()) == 0) {
					pInfo.remove(x);
					// A new adapter is set over the shortened list, and the selection goes to the
					// index the removed row had, so the view stays near the same place.
					setListAdapter(new AppListAdapter(this, pInfo));
					if (x > pInfo.size()) {
						setSelection(pInfo.size());
					} else {
						setSelection(x);
					}
					
					// staticPInfo is reloaded in the background so the filter and bulk actions
					// stop listing the removed package.
					new Thread(new Runnable() {
						public void run() {
							staticPInfo = getInstalledApps(true, isProcessViewer);
						}
					}).start();
					
					break;
				}
			}
			
			Toast.makeText(this, holder.lblAppName.getText().toString() + " and Data/Cache Removed", Toast.LENGTH_SHORT).show();
		} else if (v.getId() == holder.imgButtonUninstallKeepCacheData.getId()) {
			// Same flow as above with command 1, which removes the app and leaves its data.
			if (isSystemApp) {
				RunCommand.runSystemReturn(cmdrun[1], true, true, null, null);
			}
			else {
				RunCommand.runSystemReturn(cmdrun[1], false, false, null, null);
			}
			
			for (int x = 0; x < pInfo.size(); x++) {
				if (pInfo.get(x).pname.compareTo(holder.lblPName.getText().toString()) == 0) {					
					pInfo.remove(x);
					setListAdapter(new AppListAdapter(this, pInfo));
					if (x > pInfo.size()) {
						setSelection(pInfo.size());
					} else {
						setSelection(x);
					}					
					
					new Thread(new Runnable() {
						public void run() {
							staticPInfo = getInstalledApps(true, isProcessViewer);
						}
					}).start();
					
					break;
				}
			}

			Toast.makeText(this, holder.lblAppName.getText().toString() + " Removed", Toast.LENGTH_SHORT).show();
		} else if (v.getId() == holder.imgButtonUninstallWipeCache.getId()) {
			// Same two commands as the all-apps cache cleanup, limited to this row's data
			// directory.
			RunCommand.runSystemReturn("rm -fR " + holder.lblAppDataDirectory.getText().toString() + "/cache/*", true, false, null, null);

			RunCommand.runSystemReturn("rm -f " + holder.lblAppDataDirectory.getText().toString() + "/databases/webview*.db", true, false, null, null);

			Toast.makeText(this, "Cache Wiped", Toast.LENGTH_SHORT).show();

			// Hiding the four options closes the uninstall group after the action.
			holder.imgButtonUninstallRemoveCacheData.setVisibility(View.GONE);
			holder.imgButtonUninstallKeepCacheData.setVisibility(View.GONE);
			holder.imgButtonUninstallWipeCache.setVisibility(View.GONE);
			holder.imgButtonUninstallDeleteData.setVisibility(View.GONE);
		} else if (v.getId() == holder.imgButtonUninstallDeleteData.getId()) {
			RunCommand.runSystemReturn("rm -fR " + holder.lblAppDataDirectory.getText().toString() + "/*", true, false, null, null);

			Toast.makeText(this, "Data Deleted", Toast.LENGTH_SHORT).show();

			holder.imgButtonUninstallRemoveCacheData.setVisibility(View.GONE);
			holder.imgButtonUninstallKeepCacheData.setVisibility(View.GONE);
			holder.imgButtonUninstallWipeCache.setVisibility(View.GONE);
			holder.imgButtonUninstallDeleteData.setVisibility(View.GONE);
		}
		
		// Called after the visibility changes above, for every kind of click.
		vwParentRow.refreshDrawableState();
	}

	/**
	 * Pattern for now(): four-digit year, then month, day, and a 24-hour time with seconds.
	 */
	public static final String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Get Date
	 * 
	 * @return current date and time as yyyy-MM-dd HH:mm:ss
	 */
	public static String now() {
		// Used as the value of the error keys written to prefs, recording when each parse error
		// happened.
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
		return sdf.format(cal.getTime());
	}
	
	/**
	 * Backup Applications Class
	 */
	public class BackupApps extends AsyncTask<String, Void, Void> {
	    /**
	     * Created with the task object and tied to this activity for its lifetime.
	     */
	    private final ProgressDialog dialog = new ProgressDialog(system_app_management.this);
	    

		@Override
		protected Void doInBackground(String... params) {
			return null;
		}

	    @Override
	    protected void onPreExecute() {
	        dialog.setMessage("Backup up Apps");
	        dialog.setIndeterminate(true);
	        dialog.show();
	    }

	    @Override
	    protected void onPostExecute(final Void unused) {
	        // closing progress dialog
	        if (dialog.isShowing()) {
	            // The toast shows only while the dialog from onPreExecute is still on screen, and
	            // the dialog is dismissed right after.
	            Toast.makeText(system_app_management.this, "App Backup Complete", Toast.LENGTH_SHORT).show();
	            dialog.dismiss();
	        }
	    }
	}
}
