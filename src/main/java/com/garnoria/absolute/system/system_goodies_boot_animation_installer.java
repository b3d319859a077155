/*
 * Lists downloadable boot animations, lets the user preview one, and copies a chosen animation zip
 * to a configurable install path through shell commands. onCreate prepares the goodies folders on
 * external storage, settles the install location and backs up the stock animation, then loads the
 * name list from a cached file or downloads it, while a background thread compares the server's
 * list size with the cached file. Tapping a name downloads its preview zip if needed and plays it
 * in playAnimation, which also parses desc.txt into a BootAnimationInfo. The download button runs
 * DownloadBootAnimation, which fetches the full zip and installs it. Worker threads and the UI
 * share state through fields such as bootanimationToInstall, isPlaying and
 * bootAnimationInstallLocation, and settings, favorites and error text persist in two
 * SharedPreferences files.
 */
package com.garnoria.absolute.system;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.zip.ZipEntry;

/**
 * The activity is both the screen and the click listener for its download button. Most state lives
 * in package-private fields that the inner tasks, adapters and background threads read and write
 * directly.
 */
public class system_goodies_boot_animation_installer extends Activity implements View.OnClickListener{ 
	
	/**
	 * Holds one row per animation name; it is invalidated after favorite or install changes so
	 * that rows redraw their highlights.
	 */
	ListView lv;
	boolean fail = false;
	/**
	 * Set true when a list download starts and false once a list has been shown from the cache or
	 * from a finished download.
	 */
	boolean downloading = false;
	/**
	 * Name of the animation whose preview was last opened. It stays null until a preview is
	 * available and goes back to null when a preview download fails. While it is null, the
	 * download button and the favorite checkbox do nothing.
	 */
	String bootanimationToInstall = null;
	String[] items = null;
	/**
	 * prefs stores general settings, the last installed name and exception text under
	 * per-operation keys. prefs_boot_animation stores favorites as true values keyed by animation
	 * name, and unfavoriting removes the key.
	 */
	SharedPreferences prefs;
	SharedPreferences prefs_boot_animation;
	/**
	 * External storage path plus "/goodies/". The trailing slash lets other paths be appended
	 * directly, as in sdCardGoodies + "bootanimations/". It stays null when storage was
	 * unavailable at onCreate.
	 */
	String sdCardGoodies;
	/**
	 * External storage root without a trailing slash. It stays null when storage was unavailable,
	 * and gallery item 0 checks for that.
	 */
	String strSdCardMountPoint = null;
	/**
	 * Backing list for BootAnimationListAdapter, rebuilt from the lines of the list file each time
	 * a list is loaded.
	 */
	ArrayList<String> adapterBootAnimationList;
	/**
	 * Title restored after downloads temporarily replace it with progress text. onCreate sets it
	 * to the install location path.
	 */
	String strMainTitle = "";
	/**
	 * Compared with the version code stored in prefs; a different stored value makes onCreate show
	 * a one-time startup dialog.
	 */
	private final int BOOT_ANIMATION_INSTALLER_VERSION = 16; 
	TextView lblBootAnimationName;
	CheckBox chkboxFavoriteThis;
	/**
	 * Shared row holder. BootAnimationListAdapter.getView reassigns it for every row before using
	 * it.
	 */
	ViewHolder holder;
	/**
	 * Name of the last successfully installed animation; the list adapter compares each row with
	 * it to pick the highlight. The end of onCreate loads it from prefs with "none" as the
	 * default.
	 */
	String lastInstalledBootAnimation = null; 
	String strDevice;
	/**
	 * Carries the task mode ("download" or "downloadinstall"), which DownloadBootAnimation reads
	 * in all three callbacks. onClick sets it before each execute.
	 */
	Option curOperation = new Option();
	/**
	 * Progress dialog and its text view, both created anew on every download click. Background
	 * code updates the text view only through runOnUiThread.
	 */
	Dialog dialogBootAnimationDownloadProgress;
	TextView dialogTextViewProgress;
	/**
	 * Full destination path of the installed zip. onCreate reads it from prefs, device defaults
	 * may replace it, and the settings dialog buttons overwrite it.
	 */
	String bootAnimationInstallLocation;
	Dialog dialogBootAnimationSetInstallLocation;
	/**
	 * Listener for a confirm dialog. Yes records the name as last installed, copies the SD card
	 * zip over the install path with cp -f, and sets mode 644 (owner read/write, everyone else
	 * read). No shows an aborted toast. shellQuote keeps each path a single shell argument even
	 * when it contains spaces.
	 */
	DialogInterface.OnClickListener dialogBootAnimationExist = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
            case DialogInterface.BUTTON_POSITIVE:
            	//Yes button clicked
            	prefs.edit().putString("boot_animation_installer_last_installed_boot_animation", bootanimationToInstall).commit();
        	    RunCommand.runSystemReturn ("cp -f " + shellQuote(sdCardGoodies + "bootanimations/" + bootanimationToInstall + "/" + bootanimationToInstall + ".zip") + " " + shellQuote(bootAnimationInstallLocation), true, true, null, null);
        	    RunCommand.runSystemReturn ("chmod 644 " + shellQuote(bootAnimationInstallLocation), true, true, null, null);
            	break;

            case DialogInterface.BUTTON_NEGATIVE:
                //No button clicked
        	    Toast.makeText(system_goodies_boot_animation_installer.this, ("Download/Install Aborted!"), Toast.LENGTH_SHORT).show();
            	break;
            }
        }
    };
    /**
     * Working lists for previews: arrayBootAnimationZipContents holds the preview zip's entries
     * and arrayBootAnimationZipImages holds the names of its image entries. The images list also
     * serves as the lock that lets only one playAnimation thread run at a time.
     */
    ArrayList <String> arrayBootAnimationZipFiles = new ArrayList <String>();
    ArrayList <ZipEntry> arrayBootAnimationZipContents = new ArrayList <ZipEntry>();
    ArrayList <String> arrayBootAnimationZipImages = new ArrayList <String>();
    /**
     * Parsed desc.txt data for the preview being played. playAnimation replaces it whenever it
     * finds a valid header line.
     */
    BootAnimationInfo bootAnimationInfo = new BootAnimationInfo();
	Gallery galleryMenu;
	ImageView imgBootAnimationPreview;
	Bitmap bitmapPreview;
	/**
	 * Path of the preview zip currently being played; image decoding reads from it.
	 */
	String strZipFileName = "";
	TextView tvFramesCount;
	/**
	 * Number of .png/.jpg entries in the current preview zip, reset at the start of each
	 * playAnimation run.
	 */
	int intFrameCount = 0;
	/**
	 * Flipped by each playAnimation call. The frame loop checks it after every frame and stops as
	 * soon as it is false.
	 */
	boolean isPlaying = false;
	/**
	 * Pattern for now(): year-month-day, then 24-hour hour.minute.second, with a dot before the
	 * time.
	 */
	public static final String DATE_FORMAT_NOW = "yyyy-MM-dd.HH.mm.ss";
	/**
	 * Gallery positions. They must match the order of mImageIds and the switch statements in
	 * getView and in onCreate's item click listener.
	 */
	private final int GALLERY_ADAPTER_DOWNLOADED_ANIMATIONS = 0;
	private final int GALLERY_ADAPTER_BOOTANIMATION_ZIP_EDITOR = 1;
	private final int GALLERY_ADAPTER_CHANGE_INSTALL_LOCATION = 2;
	private final int GALLERY_ADAPTER_BOOTANIMATION_INFO = 3;
	private final int GALLERY_ADAPTER_REBOOT = 4;
	/**
	 * One progress bar shared by the list, animation and preview downloads. Each download sets its
	 * max to the server's Content-Length.
	 */
	ProgressBar pbDownloadBootAnimation;
	Spinner spnChooseBootAnimation;
	
	/**
	 * Back finishes the activity immediately.
	 */
	@Override
	public void onBackPressed() {finish();}
	
	/**
	 * Wraps the value in single quotes and turns each embedded ' into '\'' (close the quote, an
	 * escaped quote, reopen). Example: it's a → 'it'\''s a', which the shell reads as one word. A
	 * null input becomes 'null' through String.valueOf.
	 */
	private static String shellQuote(String s) {
		return "'" + String.valueOf(s).replace("'", "'\\''") + "'";
	}
	
	/**
	 * Runs on the minimum-priority thread started in onCreate. It sends a GET for the list zip and
	 * compares its Content-Length with the size of the cached list file; on a mismatch it asks the
	 * user, and OK records a timestamp and starts DownloadBootAnimationList. It returns 0 on every
	 * path, and exceptions are stored in prefs instead of being thrown.
	 */
	private int checkForNewBootAnimations() {
		try {
			// The caller is a worker thread, so title changes must be posted to the UI thread.
			runOnUiThread(new Runnable() {
 				public void run() {
 					system_goodies_boot_animation_installer.this.setTitle("Checking for new Boot Animations...");
				}
 			});
			try {
				URL u = new URL("http://downloads.example/goodies/boot_animations_list.zip");
				HttpURLConnection c = (HttpURLConnection) u.openConnection();
				c.setRequestMethod("GET");
				c.setDoOutput(false);
				c.connect();
				// File.length() is 0 for a missing file and getContentLength() is -1 when the
				// server sends no length. Example: server 5120 bytes, no cached file → 5120 ≠ 0 →
				// the prompt appears. An unknown length of -1 also always differs.
				if(c.getContentLength() != new File(strSdCardMountPoint + "/goodies/boot_animations_list").length()) {
					runOnUiThread(new Runnable() {
		 				public void run() {
							new AlertDialog.Builder(system_goodies_boot_animation_installer.this)
							.setTitle("Update Boot Animations List")
							.setMessage("Your current Boot Animations List doesn't match Current Boot Animations List Online.\n\nWould you like to Update Now?")
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Records when the list was last refreshed, formatted by
									// now().
									prefs.edit().putString("boot_animation_installer_boot_animation_list_last_update", now()).commit();
									downloading = true;
									pbDownloadBootAnimation.setVisibility(View.VISIBLE);
									new DownloadBootAnimationList().execute();
								}
							}).show();
						}
		 			});
				}
				// Restores the normal title whether or not the prompt was shown.
				runOnUiThread(new Runnable() {
 					public void run() {
 						system_goodies_boot_animation_installer.this.setTitle(strMainTitle);
 					}
 				});
				c.disconnect();
			} catch (MalformedURLException e) {
				prefs.edit().putString("boot_animation_installer_download_check_new_animations_malformed_url_error", e.toString()).commit();
			} catch (IOException e) {
				prefs.edit().putString("boot_animation_installer_download_check_new_animations_io_error", e.toString()).commit();
			}
		} catch (Exception e) {prefs.edit().putString("boot_animation_installer_download_check_new_animations_exception_error", e.toString()).commit();}
		return 0;
	}
	
	/**
	 * Streams the list zip into goodies/boot_animations_list in 8 KB chunks, advancing the
	 * progress bar by the running byte total. It returns the number of bytes written, or 0 after
	 * any exception, and DownloadBootAnimationList treats 0 as failure.
	 */
	private int downloadBootAnimationList() {
		try {
			runOnUiThread(new Runnable() {
 				public void run() {
 					system_goodies_boot_animation_installer.this.setTitle("Sending Request...");
 				}
 			});
			try {
				URL u = new URL("http://downloads.example/goodies/boot_animations_list.zip");
				HttpURLConnection c = (HttpURLConnection) u.openConnection();
				c.setRequestMethod("GET");
				c.setDoOutput(false);
				c.connect();
				// Content-Length is -1 when the server omits it.
				pbDownloadBootAnimation.setMax(c.getContentLength());
				pbDownloadBootAnimation.setProgress(0);
				// FileOutputStream truncates any existing list file before the new bytes are
				// written.
				FileOutputStream f = new FileOutputStream(new File(strSdCardMountPoint + "/goodies/boot_animations_list"));
				runOnUiThread(new Runnable() {
	 				public void run() {
	 					system_goodies_boot_animation_installer.this.setTitle("Now Downloading List...");
	 				}
	 			});
				InputStream in = c.getInputStream();
				byte[] buffer = new byte[8192]; 
				int len = 0; 
				int bytesRead = 0;
				// read returns -1 at end of stream. Each chunk is written with its real length,
				// which may be less than 8192.
				while ((len = in.read(buffer)) != -1) {
					f.write(buffer, 0, len);
					bytesRead += len;
					pbDownloadBootAnimation.setProgress(bytesRead);
				}
				f.close();
				in.close();
				c.disconnect();
				runOnUiThread(new Runnable() {
	 				public void run() {
	 					pbDownloadBootAnimation.setVisibility(View.GONE);
	 					system_goodies_boot_animation_installer.this.setTitle(strMainTitle);
	 				}
	 			});
				return bytesRead;
			} catch (MalformedURLException e) {
				prefs.edit().putString("boot_animation_installer_download_animations_list_malformed_url_error", e.toString()).commit();
			} catch (IOException e) {
				prefs.edit().putString("boot_animation_installer_download_animations_list_io_error", e.toString()).commit();
			}
		} catch (Exception e) {prefs.edit().putString("boot_animation_installer_download_animations_list_exception_error", e.toString()).commit();}
		return 0;
	}
	
	/**
	 * Downloads bootAnimationName + ".zip" to the full path destBootAnimation. If a file of
	 * exactly the server's Content-Length is already there, it skips the transfer and returns that
	 * size so the caller installs the existing copy. It returns a positive count on success and 0
	 * after any exception.
	 */
	private int downloadBootAnimation(String bootAnimationName, String destBootAnimation) {
		try {
			// The base URL comes from a string resource; the animation name and ".zip" are
			// appended to it directly.
			final String strBootAnimationGoodies = getString(R.string.goodies_url_bootanimations);
			runOnUiThread(new Runnable() {
 				public void run() {dialogTextViewProgress.setText("Sending Request...");}
 			});
			try {
				URL u = new URL(strBootAnimationGoodies + bootAnimationName + ".zip");
				HttpURLConnection c = (HttpURLConnection) u.openConnection();
				c.setRequestMethod("GET");
				c.setDoOutput(false);
				c.connect();
				// Stored in a final local so the progress runnables can read it.
				final int intBootAnimationSize = c.getContentLength();
				pbDownloadBootAnimation.setMax(intBootAnimationSize);
				pbDownloadBootAnimation.setProgress(0);
				File destBootAnimationFile = new File(destBootAnimation);				
				// Example: server reports 1048576 bytes and the SD card file is 1048576 bytes → no
				// download. A missing file has length 0, so it is always downloaded.
				if (intBootAnimationSize == destBootAnimationFile.length()) {
					runOnUiThread(new Runnable() {
		 				public void run() {
		 					dialogTextViewProgress.setText("Bootanimation already on SDCard.\n\nInstalling Now...");
		 					pbDownloadBootAnimation.setVisibility(View.GONE);
		 					system_goodies_boot_animation_installer.this.setTitle(strMainTitle);
		 				}
		 			});
					c.disconnect();
					return intBootAnimationSize;
				}
				FileOutputStream f = new FileOutputStream(destBootAnimationFile);
				runOnUiThread(new Runnable() {
		 			public void run() {
		 				dialogTextViewProgress.setText("Now Downloading Boot Animation...");
		 				system_goodies_boot_animation_installer.this.setTitle("Now Downloading Boot Animation...");
		 			}
		 		});
				InputStream in = c.getInputStream();
				byte[] buffer = new byte[8192]; 
				int len = 0; 
				int bytesRead = 0;
				while ((len = in.read(buffer)) != -1) {
					f.write(buffer, 0, len);
					bytesRead += len;
					// Final copy of the running total for the runnable. Integer division by 1024
					// truncates, so 1536 bytes shows as "1kB".
					final int intBr = bytesRead;
					runOnUiThread(new Runnable() {
		 				public void run() {dialogTextViewProgress.setText("Downloaded: " + String.valueOf(intBr/1024) + "kB of " + String.valueOf(intBootAnimationSize/1024) + "kB");}
		 			});
					pbDownloadBootAnimation.setProgress(bytesRead);
				}
				f.close();
				in.close();
				c.disconnect();
				runOnUiThread(new Runnable() {
	 				public void run() {
	 					pbDownloadBootAnimation.setVisibility(View.GONE);
	 					dialogTextViewProgress.setText("Download Complete.");
	 					system_goodies_boot_animation_installer.this.setTitle(strMainTitle);
	 				}
	 			});
				return bytesRead;
			} catch (MalformedURLException e) {
				prefs.edit().putString("boot_animation_installer_download_animation_malformed_url_error", e.toString()).commit();
			} catch (IOException e) {
				prefs.edit().putString("boot_animation_installer_download_animation_io_error", e.toString()).commit();
			}
		} catch (Exception e) {prefs.edit().putString("boot_animation_installer_download_animation_exception_error", e.toString()).commit();}
		return 0;
	}
	
	public static String now() {
	    Calendar cal = Calendar.getInstance();
	    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
	    return sdf.format(cal.getTime());
	}
	
	/**
	 * Downloads and installs the selected animation. onPreExecute shows the bar on the UI thread,
	 * doInBackground fetches the zip and copies it to bootAnimationInstallLocation, and
	 * onPostExecute reports the result and closes the progress dialog. The task reads curOperation
	 * and bootanimationToInstall and never receives parameters.
	 */
	public class DownloadBootAnimation extends AsyncTask <Void, Void, Boolean> {
    	@Override
		protected Boolean doInBackground(Void... params) {
    		Boolean boolReturn = false;
    		// In "download" mode it only ensures a folder exists and returns false, so nothing is
    		// recorded as installed.
    		if(curOperation.getOption().compareTo("download") == 0) {
    			if(!new File(sdCardGoodies + bootanimationToInstall + "/").isDirectory()) {
	        		new File(sdCardGoodies + bootanimationToInstall + "/").mkdirs();
	        	}
    			boolReturn = false;
    		} else if (curOperation.getOption().compareTo("downloadinstall") == 0) {
    			if(!new File(sdCardGoodies + "bootanimations/" + bootanimationToInstall + "/").isDirectory()) {
	        		new File(sdCardGoodies + "bootanimations/" + bootanimationToInstall + "/").mkdirs();
	        	}
    			// Destination has the form sdCardGoodies + "bootanimations/NAME/NAME.zip". Zero
    			// bytes means failure, so the install is skipped and false is returned.
    			Integer bootAnimationZipSizeDownloaded = downloadBootAnimation(bootanimationToInstall, sdCardGoodies + "bootanimations/" + bootanimationToInstall + "/" + bootanimationToInstall + ".zip");
        		if(bootAnimationZipSizeDownloaded > 0) {
        			// Targets under /system pass true as the third argument of runSystemReturn and
        			// other targets pass false; the cp and chmod commands are otherwise identical.
        			if (bootAnimationInstallLocation.startsWith("/system")) {
        				String tmpReturn = RunCommand.runSystemReturn ("cp -f " + shellQuote(sdCardGoodies + "bootanimations/" + bootanimationToInstall + "/" + bootanimationToInstall + ".zip") + " " + shellQuote(bootAnimationInstallLocation), true, true, null, null);
	        	    	RunCommand.runSystemReturn ("chmod 644 " + shellQuote(bootAnimationInstallLocation), true, true, null, null);
	        	    	// Success is judged only by matching file sizes of the SD card zip and the
	        	    	// installed file. On a mismatch, cp's output and both paths are saved
	        	    	// under an error key.
	        	    	if(new File(sdCardGoodies + "bootanimations/" + bootanimationToInstall, bootanimationToInstall + ".zip").length() == new File(bootAnimationInstallLocation).length()) {
	        	    		boolReturn = true;
	        	    	} else {
	        	    		prefs.edit().putString("boot_animation_installer_copying_animation_to_system_error", tmpReturn + "\n" + sdCardGoodies + "bootanimations/" + bootanimationToInstall + "/" + bootanimationToInstall + ".zip " + bootAnimationInstallLocation).commit();
	        	    		boolReturn = false;	
	        	    	}  
        			} else {
        				String tmpReturn = RunCommand.runSystemReturn ("cp -f " + shellQuote(sdCardGoodies + "bootanimations/" + bootanimationToInstall + "/" + bootanimationToInstall + ".zip") + " " + shellQuote(bootAnimationInstallLocation), true, false, null, null);
	        	    	RunCommand.runSystemReturn ("chmod 644 " + shellQuote(bootAnimationInstallLocation), true, false, null, null);
		        	    if(new File(sdCardGoodies + "bootanimations/" + bootanimationToInstall, bootanimationToInstall + ".zip").length() == new File(bootAnimationInstallLocation).length()) {
		    	    		boolReturn = true;
		    	    	} else {
		    	    		prefs.edit().putString("boot_animation_installer_copying_animation_to_data_error", tmpReturn).commit();
		    	    		boolReturn = false;	
		    	    	}
        			}
        		}
    		}
    		// Persisting the name lets the highlight survive a restart; onPostExecute updates the
    		// in-memory field.
    		if(boolReturn) {
    			prefs.edit().putString("boot_animation_installer_last_installed_boot_animation", bootanimationToInstall).commit();
    		}
    		return boolReturn;
    	}
		@Override
		protected void onPreExecute() {
			if(curOperation.getOption().compareTo("downloadinstall") == 0) {
				pbDownloadBootAnimation.setVisibility(View.VISIBLE);
				dialogTextViewProgress.setText("Downloading " + bootanimationToInstall + " Boot Animation and Installing...");
			}
		}
    	@Override
		protected void onPostExecute(Boolean result) {
    		// If the progress dialog was already closed, the result is dropped without a toast.
    		if(dialogBootAnimationDownloadProgress.isShowing()) {
        		if(curOperation.getOption().compareTo("download") == 0) {
					Toast.makeText(system_goodies_boot_animation_installer.this, bootanimationToInstall + " Boot Animation Download Complete", Toast.LENGTH_SHORT).show();
				} else if (curOperation.getOption().compareTo("downloadinstall") == 0) {
					pbDownloadBootAnimation.setVisibility(View.GONE);
					if(result) {
						dialogTextViewProgress.setText("Succesfully Downloaded and Installed.");
						Toast.makeText(system_goodies_boot_animation_installer.this, bootanimationToInstall + " Installed Successfully", Toast.LENGTH_SHORT).show();
						// Updating the field and invalidating the list redraws the newly installed
						// row with its highlight.
						lastInstalledBootAnimation = bootanimationToInstall;
						lv.invalidateViews();
					} else {
						Toast.makeText(system_goodies_boot_animation_installer.this, bootanimationToInstall + " Not Installed Successfully", Toast.LENGTH_SHORT).show();
					}
				}
        		dialogBootAnimationDownloadProgress.dismiss();
    		}
    	}
    }
	
	/**
	 * Mutable holder for the task mode string, so one shared instance can be set by onClick and
	 * read by the task.
	 */
	public class Option {
    	String strOption = null;
    	void setOption(String option) {
    		strOption = option;
    	}
    	String getOption() {
    		return strOption;
    	}
    }
	
	/**
	 * Shows a ProgressDialog, downloads the list file, splits it into names and installs a fresh
	 * list adapter. It runs at first start when no usable cached list exists and after the user
	 * accepts the update prompt.
	 */
	public class DownloadBootAnimationList extends AsyncTask <Void, Void, Boolean> {
    	 private final ProgressDialog dialog = new ProgressDialog(system_goodies_boot_animation_installer.this);
    	 String[] strFontList;
    	 @Override
		protected Boolean doInBackground(Void... params) {
    		 // A nonzero byte count means success, and only then is the file read back.
    		 Boolean b = downloadBootAnimationList() != 0;
    		 if (b) {
    			 // Names are separated by "\r\n", so each CRLF-terminated line becomes one list
    			 // entry.
    			 strFontList= RunCommand.ReadFromFile(sdCardGoodies + "boot_animations_list").split("\r\n"); 
    		 } 
    		 return b;
    	}
    	@Override
		protected void onPreExecute() {
    		dialog.setMessage("Downloading Boot Animation List");
    		dialog.show();
    	}
    	@Override
		protected void onPostExecute(final Boolean b) {
    		// The list is updated only while the progress dialog is still showing.
    		if(dialog.isShowing()){
    			if(b) {
	    			downloading = false;
	    			ArrayList<String> tmpp = new ArrayList<String>();
					// When no names are read the adapter receives the empty tmpp list.
					if (strFontList != null && strFontList.length > 0) {
						for (int y = 0; y < strFontList.length; y++) {
							tmpp.add(strFontList[y]);
						}
					} else {strFontList = new String[] { "empty" };}
					adapterBootAnimationList = tmpp;
	    			// A new adapter replaces the old one, so the list shows exactly the lines just
	    			// read.
	    			lv.setAdapter(new BootAnimationListAdapter(system_goodies_boot_animation_installer.this, adapterBootAnimationList));
	    			lv.invalidateViews();
    			} else {Toast.makeText(system_goodies_boot_animation_installer.this, "Failed to download Boot Animation List.", Toast.LENGTH_SHORT).show();}
				dialog.dismiss();
    		}
    	} 
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // Lays out the screen and caches its views and both preference files; the rest of setup
        // depends on external storage being available.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.system_goodies_boot_animation_installer);
        lv = (ListView) findViewById(R.id.system_goodies_boot_animation_installer_listview_boot_animation_previews);
        final Button btnDownloadBootAnimation = (Button) findViewById(R.id.system_goodies_boot_animation_installer_button_download);
        btnDownloadBootAnimation.setOnClickListener(this);
        pbDownloadBootAnimation = (ProgressBar) findViewById(R.id.system_goodies_boot_animation_progress_pb);
        pbDownloadBootAnimation.setVisibility(View.GONE);
        imgBootAnimationPreview = (ImageView) findViewById(R.id.system_goodies_boot_animation_installer_list_item_imageview_preview);
        tvFramesCount = (TextView) findViewById(R.id.system_goodies_bootanimation_zip_editor_item_textview_frame_count);
        imgBootAnimationPreview.setImageResource(R.drawable.system_goodies_bootanimation_zip_editor_resource_image_stock_image_preview);
        galleryMenu = (Gallery) findViewById(R.id.system_goodies_boot_animation_installer_gallery);
        chkboxFavoriteThis = (CheckBox) findViewById(R.id.system_goodies_boot_animation_installer_checkbox_favorite_this);
        prefs = this.getSharedPreferences("com.garnoria.absolute.system", Context.MODE_PRIVATE);
        prefs_boot_animation = this.getSharedPreferences("boot_animation_installer_favorites", Context.MODE_PRIVATE);
        
        // checkSdStorage()[0] reports whether storage is usable. All further setup, including the
        // list, gallery and checkbox listeners, runs only in the else branch, so without storage
        // the screen keeps no list and no gallery actions.
        if (RunCommand.checkSdStorage()[0] == false) {
        	Toast.makeText(system_goodies_boot_animation_installer.this, "/sdcard/ is Unavailable or Mounted! App will now Exit!", Toast.LENGTH_SHORT).show();
			prefs.edit().putBoolean("sdcard_is_available", false).commit();
        } else {
        	prefs.edit().putBoolean("sdcard_is_available", true).commit();
        	strSdCardMountPoint = Environment.getExternalStorageDirectory().toString();
	        sdCardGoodies = Environment.getExternalStorageDirectory().toString() + "/goodies/";
	        // If the goodies folder is missing, its bootanimations and tmp subfolders are created;
	        // mkdirs also creates the missing parents.
	        if (!new File(sdCardGoodies).isDirectory()) {
	    			new File(sdCardGoodies + "bootanimations/").mkdirs();
	    			new File(sdCardGoodies + "tmp/").mkdirs();
	    	}
	        // These checks recreate subfolders that were removed while goodies itself remained.
	        if (!new File(sdCardGoodies + "bootanimations/").isDirectory()) {
	    			new File(sdCardGoodies + "bootanimations/").mkdirs();
	    	}
	        if (!new File(sdCardGoodies + "previews/bootanimations/").isDirectory()) {
	    			new File(sdCardGoodies + "previews/bootanimations/").mkdirs();
	    	}
	        // The device string is looked up through RunCommand.getDevice only while the stored
	        // value is "unknown", then cached in prefs.
	        strDevice = prefs.getString("device", "unknown");
	        if (strDevice.compareTo("unknown") == 0) {
	    			strDevice = RunCommand.getDevice();
	    			prefs.edit().putString("device", strDevice).commit();
	    	}
	        // Defaults to /system/media/bootanimation.zip when no location was saved.
	        bootAnimationInstallLocation =  prefs.getString("boot_animation_installer_install_location", "/system/media/bootanimation.zip");
	        
	        // Choose the device's default install location and back up the stock animation once
	        if (bootAnimationInstallLocation.compareTo("/system/customize/resource/VZW_bootanimation.zip") != 0 && strDevice.compareTo("incredible") == 0 && !prefs.getBoolean("boot_animation_installer_is_custom_install_location", false)) {
	        	if (new File("/system/customize/resource", "VZW_bootanimation.zip").isFile()) {
	        		bootAnimationInstallLocation = "/system/customize/resource/VZW_bootanimation.zip";
	        		prefs.edit().putString("boot_animation_installer_install_location", bootAnimationInstallLocation).commit();
	        		// The .orig copy beside the stock file is made only once. When it already
	        		// exists, only the SD card backup is restored from it, and only if that backup
	        		// folder or file is missing. The copies run on a new thread so the shell
	        		// commands don't block onCreate.
	        		if (!new File("/system/customize/resource/VZW_bootanimation.zip.orig").isFile()) {
	        			new Thread(new Runnable() {
						    public void run() {
						    	RunCommand.runSystemReturn ("cp -f /system/customize/resource/VZW_bootanimation.zip /system/customize/resource/VZW_bootanimation.zip.orig", true, true, null, null);
						    	new File(sdCardGoodies + "bootanimations", "system_customize_resource_vzw_backup").mkdirs();
					    		RunCommand.runSystemReturn("cp -f /system/customize/resource/VZW_bootanimation.zip " + sdCardGoodies + "bootanimations/system_customize_resource_vzw_backup/VZW_bootanimation.zip", true, false, null, null);
						    }
	        			}).start();
	        		} else {
	        			final File testBackupOfDefaultAnimationFolder = new File(sdCardGoodies + "bootanimations", "system_customize_resource_vzw_backup");
	        			final File testBackupOfDefaultAnimationZip = new File(sdCardGoodies + "bootanimations/system_customize_resource_vzw_backup", "VZW_bootanimation.zip");
	        			if (!testBackupOfDefaultAnimationFolder.isDirectory() || !testBackupOfDefaultAnimationZip.isFile()) {
	        				new Thread(new Runnable() {
							    public void run() {
							    	testBackupOfDefaultAnimationFolder.mkdirs();
						    		RunCommand.runSystemReturn("cp -f /system/customize/resource/VZW_bootanimation.zip.orig " + sdCardGoodies + "bootanimations/system_customize_resource_vzw_backup/VZW_bootanimation.zip", true, false, null, null);
							    }
		        			}).start();
	        			}
        			}
	        	} else {
	        		// The location stays unchanged here and is saved back unchanged.
	        		prefs.edit().putString("boot_animation_installer_install_location", bootAnimationInstallLocation).commit();
	        		if (!new File("/system/media/bootanimation.zip.orig").isFile()) {
	        			new Thread(new Runnable() {
						    public void run() {
						    	RunCommand.runSystemReturn ("cp -f /system/media/bootanimation.zip /system/media/bootanimation.zip.orig", true, true, null, null);
						    	new File(sdCardGoodies + "bootanimations", "system_media_backup").mkdirs();
					    		RunCommand.runSystemReturn("cp -f /system/media/bootanimation.zip " + sdCardGoodies + "bootanimations/system_media_backup/bootanimation.zip", true, false, null, null);
						    }
	        			}).start();
	        		} else {
	        			final File testBackupOfDefaultAnimationFolder = new File(sdCardGoodies + "bootanimations", "system_media_backup");
	        			final File testBackupOfDefaultAnimationZip = new File(sdCardGoodies + "bootanimations/system_media_backup", "bootanimation.zip");
	        			if (!testBackupOfDefaultAnimationFolder.isDirectory() || !testBackupOfDefaultAnimationZip.isFile()) {
	        				new Thread(new Runnable() {
							    public void run() {
							    	testBackupOfDefaultAnimationFolder.mkdirs();
						    		RunCommand.runSystemReturn("cp -f /system/media/bootanimation.zip.orig " + sdCardGoodies + "bootanimations/system_media_backup/bootanimation.zip", true, false, null, null);
							    }
		        			}).start();
	        			}
	        		}
	        	}
	        } else if (bootAnimationInstallLocation.compareTo("/system/customize/resource/VZW_bootanimation.zip") != 0 && strDevice.startsWith("adr6400") && !prefs.getBoolean("boot_animation_installer_is_custom_install_location", false)) {
	        	if (new File("/system/customize/resource", "VZW_bootanimation.zip").isFile()) {
	        		bootAnimationInstallLocation = "/system/customize/resource/VZW_bootanimation.zip";
	        		prefs.edit().putString("boot_animation_installer_install_location", bootAnimationInstallLocation).commit();
	        		if (!new File("/system/customize/resource/VZW_bootanimation.zip.orig").isFile()) {
	        			new Thread(new Runnable() {
						    public void run() {
						    	RunCommand.runSystemReturn ("cp -f /system/customize/resource/VZW_bootanimation.zip /system/customize/resource/VZW_bootanimation.zip.orig", true, true, null, null);
						    	new File(sdCardGoodies + "bootanimations", "system_customize_resource_vzw_backup").mkdirs();
					    		RunCommand.runSystemReturn("cp -f /system/customize/resource/VZW_bootanimation.zip " + sdCardGoodies + "bootanimations/system_customize_resource_vzw_backup/VZW_bootanimation.zip", true, false, null, null);
						    }
	        			}).start();
	        		} else {
	        			final File testBackupOfDefaultAnimationFolder = new File(sdCardGoodies + "bootanimations", "system_customize_resource_vzw_backup");
	        			final File testBackupOfDefaultAnimationZip = new File(sdCardGoodies + "bootanimations/system_customize_resource_vzw_backup", "VZW_bootanimation.zip");
	        			if (!testBackupOfDefaultAnimationFolder.isDirectory() || !testBackupOfDefaultAnimationZip.isFile()) {
	        				new Thread(new Runnable() {
							    public void run() {
							    	testBackupOfDefaultAnimationFolder.mkdirs();
						    		RunCommand.runSystemReturn("cp -f /system/customize/resource/VZW_bootanimation.zip.orig " + sdCardGoodies + "bootanimations/system_customize_resource_vzw_backup/VZW_bootanimation.zip", true, false, null, null);
							    }
		        			}).start();
	        			}
        			}
	        	} else {
	        		prefs.edit().putString("boot_animation_installer_install_location", bootAnimationInstallLocation).commit();
	        		if (!new File("/system/media/bootanimation.zip.orig").isFile()) {
	        			new Thread(new Runnable() {
						    public void run() {
						    	RunCommand.runSystemReturn ("cp -f /system/media/bootanimation.zip /system/media/bootanimation.zip.orig", true, true, null, null);
						    	new File(sdCardGoodies + "bootanimations", "system_media_backup").mkdirs();
					    		RunCommand.runSystemReturn("cp -f /system/media/bootanimation.zip " + sdCardGoodies + "bootanimations/system_media_backup/bootanimation.zip", true, false, null, null);
						    }
	        			}).start();
	        		} else {
	        			final File testBackupOfDefaultAnimationFolder = new File(sdCardGoodies + "bootanimations", "system_media_backup");
	        			final File testBackupOfDefaultAnimationZip = new File(sdCardGoodies + "bootanimations/system_media_backup", "bootanimation.zip");
	        			if (!testBackupOfDefaultAnimationFolder.isDirectory() || !testBackupOfDefaultAnimationZip.isFile()) {
	        				new Thread(new Runnable() {
							    public void run() {
							    	testBackupOfDefaultAnimationFolder.mkdirs();
						    		RunCommand.runSystemReturn("cp -f /system/media/bootanimation.zip.orig " + sdCardGoodies + "bootanimations/system_media_backup/bootanimation.zip", true, false, null, null);
							    }
		        			}).start();
	        			}
	        		}
	        	}
	        } else if (bootAnimationInstallLocation.compareTo("/system/customize/resource/bootanimation.zip") != 0 && strDevice.compareTo("pc36100") == 0 && !prefs.getBoolean("boot_animation_installer_is_custom_install_location", false)) {
	        	if (new File("/system/customize/resource", "bootanimation.zip").isFile()) {
	        		bootAnimationInstallLocation = "/system/customize/resource/bootanimation.zip";
	        		prefs.edit().putString("boot_animation_installer_install_location", bootAnimationInstallLocation).commit();
	        		if (!new File("/system/customize/resource/bootanimation.zip.orig").isFile()) {
	        			new Thread(new Runnable() {
						    public void run() {
						    	RunCommand.runSystemReturn ("cp -f /system/customize/resource/bootanimation.zip /system/customize/resource/bootanimation.zip.orig", true, true, null, null);
						    	new File(sdCardGoodies + "bootanimations", "system_customize_resource_backup").mkdirs();
					    		RunCommand.runSystemReturn("cp -f /system/customize/resource/bootanimation.zip " + sdCardGoodies + "bootanimations/system_customize_resource_backup/bootanimation.zip", true, false, null, null);
						    }
	        			}).start();
	        		} else {
	        			final File testBackupOfDefaultAnimationFolder = new File(sdCardGoodies + "bootanimations", "system_customize_resource_backup");
	        			final File testBackupOfDefaultAnimationZip = new File(sdCardGoodies + "bootanimations/system_customize_resource_backup", "bootanimation.zip");
	        			if (!testBackupOfDefaultAnimationFolder.isDirectory() || !testBackupOfDefaultAnimationZip.isFile()) {
	        				new Thread(new Runnable() {
							    public void run() {
							    	testBackupOfDefaultAnimationFolder.mkdirs();
						    		RunCommand.runSystemReturn("cp -f /system/customize/resource/bootanimation.zip.orig " + sdCardGoodies + "bootanimations/system_customize_resource_backup/bootanimation.zip", true, false, null, null);
							    }
		        			}).start();
	        			}
        			}
	        	} else {
	        		prefs.edit().putString("boot_animation_installer_install_location", bootAnimationInstallLocation).commit();
	        		if (!new File("/system/media/bootanimation.zip.orig").isFile()) {
	        			new Thread(new Runnable() {
						    public void run() {
						    	RunCommand.runSystemReturn ("cp -f /system/media/bootanimation.zip /system/media/bootanimation.zip.orig", true, true, null, null);
						    	new File(sdCardGoodies + "bootanimations", "system_media_backup").mkdirs();
					    		RunCommand.runSystemReturn("cp -f /system/media/bootanimation.zip " + sdCardGoodies + "bootanimations/system_media_backup/bootanimation.zip", true, false, null, null);
						    }
	        			}).start();
	        		} else {
	        			final File testBackupOfDefaultAnimationFolder = new File(sdCardGoodies + "bootanimations", "system_media_backup");
	        			final File testBackupOfDefaultAnimationZip = new File(sdCardGoodies + "bootanimations/system_media_backup", "bootanimation.zip");
	        			if (!testBackupOfDefaultAnimationFolder.isDirectory() || !testBackupOfDefaultAnimationZip.isFile()) {
	        				new Thread(new Runnable() {
							    public void run() {
							    	testBackupOfDefaultAnimationFolder.mkdirs();
						    		RunCommand.runSystemReturn("cp -f /system/media/bootanimation.zip.orig " + sdCardGoodies + "bootanimations/system_media_backup/bootanimation.zip", true, false, null, null);
							    }
		        			}).start();
	        			}
	        		}
	        	}
	        } else {
	        	// Applies to any other device and to custom locations: only /system/media is
	        	// backed up, whatever the chosen location.
	        	prefs.edit().putString("boot_animation_installer_install_location", bootAnimationInstallLocation).commit();
	        	if (!new File("/system/media/bootanimation.zip.orig").isFile()) {
	        		new Thread(new Runnable() {
						public void run() {
					    	RunCommand.runSystemReturn ("cp -f /system/media/bootanimation.zip /system/media/bootanimation.zip.orig", true, true, null, null);
					    	new File(sdCardGoodies + "bootanimations", "system_media_backup").mkdirs();
				    		RunCommand.runSystemReturn("cp -f /system/media/bootanimation.zip " + sdCardGoodies + "bootanimations/system_media_backup/bootanimation.zip", true, false, null, null);
					    }
	        		}).start();
	        	} else {
	        		final File testBackupOfDefaultAnimationFolder = new File(sdCardGoodies + "bootanimations", "system_media_backup");
	        		final File testBackupOfDefaultAnimationZip = new File(sdCardGoodies + "bootanimations/system_media_backup", "bootanimation.zip");
	        		if (!testBackupOfDefaultAnimationFolder.isDirectory() || !testBackupOfDefaultAnimationZip.isFile()) {
	        			new Thread(new Runnable() {
						    public void run() {
						    	testBackupOfDefaultAnimationFolder.mkdirs();
					    		RunCommand.runSystemReturn("cp -f /system/media/bootanimation.zip.orig " + sdCardGoodies + "bootanimations/system_media_backup/bootanimation.zip", true, false, null, null);
						    }
	        			}).start();
	        		}
	        	}
	        }
	        // Example: stored 0, constant 16 → a dialog is shown. The branch first checks through
	        // RunCommand.checkSystemRW whether /system can be mounted read-write.
	        if (prefs.getInt("boot_animation_installer_version_code", 0) != BOOT_ANIMATION_INSTALLER_VERSION) {
	        	if (!RunCommand.checkSystemRW(true, null, null)) {
	        		new AlertDialog.Builder(this)
					.setTitle("ERROR! SYSTEM NOT MOUNTABLE!")
					.setMessage("-Your Device's /system is not able to be mounted RW(Read/Write)\n\n-You need to NAND Unlock(S-OFF) Your Device to use this app!\n-You'll be able to DL Boot Animations But not install them to /system/customize/resource/\n\n-Email me @ support@mail.example To see if I can help you\n\n-Thanks :)")
					.setPositiveButton(android.R.string.ok, null).show();
	        		// Storing 0 keeps the mismatch, so the error reappears on every launch until
	        		// the check passes. Success stores 16 and the message is not shown again.
	        		prefs.edit().putInt("boot_animation_installer_version_code", 0).commit();
	        	} else {
	        		new AlertDialog.Builder(this)
	        		.setTitle("Quick Message")
	        		.setMessage("Few minor fixes with Install Location settings.\n\t\n\t-Let me know if you have any problems.")
	        		.setPositiveButton(android.R.string.ok, null).show();
	        		prefs.edit().putInt("boot_animation_installer_version_code", BOOT_ANIMATION_INSTALLER_VERSION).commit();
	        	}
	        }
	        // The title shows the install path, and strMainTitle keeps that text for restoring
	        // after progress titles.
	        setTitle(bootAnimationInstallLocation);
	        strMainTitle = getTitle().toString();
	        // A cached list of 0 or 1 bytes counts as missing and triggers a fresh download.
	        if (new File(sdCardGoodies + "boot_animations_list").isFile() && new File(sdCardGoodies + "boot_animations_list").length() > 1) {
	    		pbDownloadBootAnimation.setVisibility(View.GONE);
	    		items = RunCommand.ReadFromFile(sdCardGoodies + "boot_animations_list").split("\r\n");
	        	ArrayList<String> tmpp = new ArrayList<String>();
	        	if (items != null && items.length > 0) {
	        		for(int y = 0; y < items.length; y++){tmpp.add(items[y]);}
	        	} else {items = new String[] { "empty" };}
	        	adapterBootAnimationList = tmpp;
	        	lv.setAdapter(new BootAnimationListAdapter(system_goodies_boot_animation_installer.this, adapterBootAnimationList));
	        	downloading = false;
	            pbDownloadBootAnimation.setProgress(0);
	        } else { 
	        	prefs.edit().putString("boot_animation_installer_boot_animation_list_last_update", now()).commit();
	        	downloading = true;
            	pbDownloadBootAnimation.setVisibility(View.VISIBLE);
	        	new DownloadBootAnimationList().execute();
	        }
	        // The network size check runs at minimum priority so it doesn't compete with the UI
	        // thread.
	        new Thread(new Runnable() {
			    public void run() {
			    	Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			    	checkForNewBootAnimations();
			    }
	        }).start();
	        galleryMenu.setAdapter(new BootAnimationGalleryAdapter(galleryMenu.getContext()));
	        // Starts with the zip editor item selected.
	        galleryMenu.setSelection(1);
	        galleryMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        	@Override
	        	public void onItemClick(AdapterView<?> parent, final View v, final int position, long id) {
	        		switch(position) {
	    			case GALLERY_ADAPTER_DOWNLOADED_ANIMATIONS:
	    				// The mount point must have been found in onCreate and storage must still
	    				// be available now. Otherwise both values are stored in prefs and a toast
	    				// is shown.
	    				if(strSdCardMountPoint != null && RunCommand.checkSdStorage()[0]) {
	    					Intent intent = new Intent (system_goodies_boot_animation_installer.this, system_goodies_boot_animation_downloaded_installer.class);
	    					startActivity(intent);
	    				} else {
	    					prefs.edit().putString("sdcard_unavailable_error_sdcard_mount_point", strSdCardMountPoint).commit();
	    					prefs.edit().putBoolean("sdcard_unavailable_error_sdcard_available", RunCommand.checkSdStorage()[0]).commit();
	    					Toast.makeText(system_goodies_boot_animation_installer.this, "SDCard is Unavailable or Mounted! Please UnMount before using this feature.", Toast.LENGTH_LONG).show();
	    				}
	    				break;
	    			case GALLERY_ADAPTER_BOOTANIMATION_ZIP_EDITOR:
	    				Intent intenta = new Intent (system_goodies_boot_animation_installer.this, system_goodies_bootanimation_zip_editor.class);
						startActivity(intenta);
	    				break;
	    			case GALLERY_ADAPTER_CHANGE_INSTALL_LOCATION:
	    				// Settings dialog. The current location's button glows green, the path is
	    				// split into folder and file name, and each button both updates the field
	    				// and persists the choice.
	    				final Dialog dialogSettings = new Dialog(system_goodies_boot_animation_installer.this);
	    				dialogSettings.setCanceledOnTouchOutside(true);
	    				dialogSettings.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    				dialogSettings.setContentView(R.layout.system_goodies_boot_animation_installer_settings);
	    				final Button dialogBtnSystemMedia = (Button) dialogSettings.findViewById(R.id.system_goodies_boot_animation_installer_settings_dialog_button_system_media);
	    				final Button dialogBtnDataLocal = (Button) dialogSettings.findViewById(R.id.system_goodies_boot_animation_installer_settings_dialog_button_data_local);
	    				final Button dialogBtnEVO = (Button) dialogSettings.findViewById(R.id.system_goodies_boot_animation_installer_settings_dialog_button_evo);
	    				final Button dialogBtnThunderbolt = (Button) dialogSettings.findViewById(R.id.system_goodies_boot_animation_installer_settings_dialog_button_htc_thunderbolt_incredible);
	    				final Button dialogBtnChangeFileName = (Button) dialogSettings.findViewById(R.id.system_goodies_boot_animation_installer_settings_dialog_button_change_file_name);
	    				final TextView dialogTextViewCurrentLocation = (TextView) dialogSettings.findViewById(R.id.system_goodies_boot_animation_installer_settings_dialog_textview_current_location);
	    				final EditText dialogEditTextCurrentFileName = (EditText) dialogSettings.findViewById(R.id.system_goodies_boot_animation_installer_settings_dialog_edittext_current_file_name);
	    				String currentInstallLocation = prefs.getString("boot_animation_installer_install_location", "/system/media/bootanimation.zip");
	    				// Any path under /system/media/ highlights that button, and names starting
	    				// with spc_ under /system/customize/resource highlight the customize
	    				// button.
	    				if (currentInstallLocation.compareTo("/system/media/bootanimation.zip") == 0 || currentInstallLocation.startsWith("/system/media/")) {
	    					dialogBtnSystemMedia.setShadowLayer(10, 0, 0, Color.GREEN);
	    				} else if (currentInstallLocation.compareTo("/data/local/bootanimation.zip") == 0) {
	    					dialogBtnDataLocal.setShadowLayer(10, 0, 0, Color.GREEN);
	    				} else if (currentInstallLocation.compareTo("/system/customize/resource/bootanimation.zip") == 0 || currentInstallLocation.startsWith("/system/customize/resource/spc_")) {
	    					dialogBtnEVO.setShadowLayer(10, 0, 0, Color.GREEN);
	    				} else if (currentInstallLocation.compareTo("/system/customize/resource/VZW_bootanimation.zip") == 0) {
	    					dialogBtnThunderbolt.setShadowLayer(10, 0, 0, Color.GREEN);
	    				}
	    				// Example: "/system/media/bootanimation.zip" gives folder "/system/media/"
	    				// and name "bootanimation.zip".
	    				String currentInstallFileName = currentInstallLocation.substring(currentInstallLocation.lastIndexOf('/') + 1);
	    				dialogEditTextCurrentFileName.setText(currentInstallFileName);
	    				currentInstallLocation = currentInstallLocation.substring(0, (currentInstallLocation.lastIndexOf('/') + 1));
	    				dialogTextViewCurrentLocation.setText(currentInstallLocation);
	    				dialogEditTextCurrentFileName.addTextChangedListener(new TextWatcher() {
							public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
							public void onTextChanged(CharSequence s, int start, int before, int count) {}
							public void afterTextChanged(Editable s) {
								// The change-file-name button is shown only when the typed name
								// does not start with either stock file name.
								if (dialogEditTextCurrentFileName.getText().toString().startsWith("bootanimation.zip") || dialogEditTextCurrentFileName.getText().toString().startsWith("VZW_bootanimation.zip")) {
									dialogBtnChangeFileName.setVisibility(View.GONE);
								} else {
									dialogBtnChangeFileName.setVisibility(View.VISIBLE);
								}
							}
	    				});
	    				dialogBtnChangeFileName.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// Joins the displayed folder and the typed name. The custom flag
								// stops onCreate's device defaults from replacing this path on
								// later launches.
								bootAnimationInstallLocation = dialogTextViewCurrentLocation.getText().toString() + dialogEditTextCurrentFileName.getText().toString();
	    						prefs.edit().putString("boot_animation_installer_install_location", bootAnimationInstallLocation).commit();
	    						prefs.edit().putBoolean("boot_animation_installer_is_custom_install_location", true).commit();
	    						dialogBtnChangeFileName.setVisibility(View.GONE);
							}
						});
	    				// Each location button shows its folder and file name, turns itself green
	    				// and the other three red, saves the path and sets the custom flag.
	    				dialogBtnSystemMedia.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								dialogTextViewCurrentLocation.setText("/system/media/");
								dialogEditTextCurrentFileName.setText("bootanimation.zip");
								bootAnimationInstallLocation = "/system/media/bootanimation.zip";
								dialogBtnSystemMedia.setShadowLayer(10, 0, 0, Color.GREEN);
								dialogBtnDataLocal.setShadowLayer(10, 0, 0, Color.RED);
								dialogBtnEVO.setShadowLayer(10, 0, 0, Color.RED);
								dialogBtnThunderbolt.setShadowLayer(10, 0, 0, Color.RED);
								prefs.edit().putString("boot_animation_installer_install_location", bootAnimationInstallLocation).commit();
								prefs.edit().putBoolean("boot_animation_installer_is_custom_install_location", true).commit();
							}
	    				});
	    				dialogBtnDataLocal.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								dialogTextViewCurrentLocation.setText("/data/local/");
								dialogEditTextCurrentFileName.setText("bootanimation.zip");
								bootAnimationInstallLocation = "/data/local/bootanimation.zip";
								dialogBtnSystemMedia.setShadowLayer(10, 0, 0, Color.RED);
								dialogBtnDataLocal.setShadowLayer(10, 0, 0, Color.GREEN);
								dialogBtnEVO.setShadowLayer(10, 0, 0, Color.RED);
								dialogBtnThunderbolt.setShadowLayer(10, 0, 0, Color.RED);
								prefs.edit().putString("boot_animation_installer_install_location", bootAnimationInstallLocation).commit();
								prefs.edit().putBoolean("boot_animation_installer_is_custom_install_location", true).commit();
							}
	    				});
	    				dialogBtnEVO.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								dialogTextViewCurrentLocation.setText("/system/customize/resource/");
								dialogEditTextCurrentFileName.setText("bootanimation.zip");
								bootAnimationInstallLocation = "/system/customize/resource/bootanimation.zip";
								dialogBtnSystemMedia.setShadowLayer(10, 0, 0, Color.RED);
								dialogBtnDataLocal.setShadowLayer(10, 0, 0, Color.RED);
								dialogBtnEVO.setShadowLayer(10, 0, 0, Color.GREEN);
								dialogBtnThunderbolt.setShadowLayer(10, 0, 0, Color.RED);
								prefs.edit().putString("boot_animation_installer_install_location", bootAnimationInstallLocation).commit();
								prefs.edit().putBoolean("boot_animation_installer_is_custom_install_location", true).commit();
							}
	    				});
	    				dialogBtnThunderbolt.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
				    			dialogTextViewCurrentLocation.setText("/system/customize/resource/");
								dialogEditTextCurrentFileName.setText("VZW_bootanimation.zip");
								bootAnimationInstallLocation = "/system/customize/resource/VZW_bootanimation.zip";
								dialogBtnSystemMedia.setShadowLayer(10, 0, 0, Color.RED);
								dialogBtnDataLocal.setShadowLayer(10, 0, 0, Color.RED);
								dialogBtnEVO.setShadowLayer(10, 0, 0, Color.RED);
								dialogBtnThunderbolt.setShadowLayer(10, 0, 0, Color.GREEN);
								prefs.edit().putString("boot_animation_installer_install_location", bootAnimationInstallLocation).commit();
								prefs.edit().putBoolean("boot_animation_installer_is_custom_install_location", true).commit();
							}
	    				});
	    				dialogSettings.show();
	    				break;
	    			case GALLERY_ADAPTER_BOOTANIMATION_INFO:
	    				// Info dialog: checks the known locations at the moment of the tap and
	    				// turns each found entry green.
	    				boolean boolDataBootAnimation = new File("/data/local", "bootanimation.zip").isFile();
						boolean boolSystemMediaBootAnimation = new File("/system/media", "bootanimation.zip").isFile();
						boolean boolSystemCustomizeFolder = new File("/system/customize/resource").isDirectory();
						final Dialog dialogInfo = new Dialog(system_goodies_boot_animation_installer.this);
						dialogInfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialogInfo.setContentView(R.layout.system_goodies_boot_animation_installer_info_dialog);
						TextView tvData = (TextView) dialogInfo.findViewById(R.id.system_goodies_boot_animation_installer_info_dialog_txtview_data);
						TextView tvSystem = (TextView) dialogInfo.findViewById(R.id.system_goodies_boot_animation_installer_info_dialog_txtview_system_media);
						TextView tvSystemCustomize = (TextView) dialogInfo.findViewById(R.id.system_goodies_boot_animation_installer_info_dialog_txtview_system_customize);
						if (boolDataBootAnimation) {
							if (new File("/data/local", "bootanimation.zip.orig").isFile()) {
								tvData.setText("/data/local/bootanimation.zip\n\t-Found\n\t-bootanimation.zip.orig Found");
							} else {
								tvData.setText("/data/local/bootanimation.zip\n\t-Found");
							} 
							tvData.setShadowLayer(10, 0, 0, Color.GREEN);
						}
						if (boolSystemMediaBootAnimation) {
							if (new File("/system/media", "bootanimation.zip.orig").isFile()) {
								tvSystem.setText("/system/media/bootanimation.zip\n\t-Found\n\t-bootanimation.zip.orig Found");
							} else {
								tvSystem.setText("/system/media/bootanimation.zip\n\t-Found");
							}
							tvSystem.setShadowLayer(10, 0, 0, Color.GREEN);
						}
						// The scan runs on its own thread and fills tvSystemCustomize later.
						if (boolSystemCustomizeFolder) {scanSystemCustomizeResource(tvSystemCustomize);}
						TextView tvCurrentInstallLocation = (TextView) dialogInfo.findViewById(R.id.system_goodies_boot_animation_installer_info_dialog_txtview_current_install_location);
						tvCurrentInstallLocation.setText(bootAnimationInstallLocation);
						DisplayMetrics dm = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(dm);
						TextView tvCurrentDeviceResolution = (TextView) dialogInfo.findViewById(R.id.system_goodies_boot_animation_installer_info_dialog_txtview_current_device_resolution);
						// Reports the display size in pixels from the window's default display.
						tvCurrentDeviceResolution.setText("Width  : " + dm.widthPixels + "\n" + "Height : " + dm.heightPixels);
						dialogInfo.setCancelable(true);
	    				dialogInfo.setCanceledOnTouchOutside(true);
	    				dialogInfo.show();
	    				break;
	    			case GALLERY_ADAPTER_REBOOT:
	    				// Runs the toolbox binary from the app's files directory with the reboot
	    				// argument.
	    				RunCommand.runSystemReturn(getFilesDir().toString() + "/toolbox reboot", false, false, null, null);
	    				break;
	    			}
	        	}
	        });
	        // A click with no selected animation just unticks the box. Otherwise the favorite is
	        // stored or its key removed, and the list redraws so the favorite marker updates.
	        chkboxFavoriteThis.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (bootanimationToInstall == null) {
						chkboxFavoriteThis.setChecked(false);
					} else {
						if (chkboxFavoriteThis.isChecked()) {
							prefs_boot_animation.edit().putBoolean(bootanimationToInstall, true).commit();
							lv.invalidateViews();
						} else {
							prefs_boot_animation.edit().remove(bootanimationToInstall).commit();
							lv.invalidateViews();
						}
					}
				}
	        });
	        // "none" is the default so that row names can be compared with this value.
	        lastInstalledBootAnimation = prefs.getString("boot_animation_installer_last_installed_boot_animation", "none");
        }
	}
	
	/**
	 * Lists .zip and .zip.orig files in /system/customize/resource, keeps those for which
	 * RunCommand.getBootAnimationZipDesc returns non-null, and shows their paths in tv. The work
	 * runs on a low-priority thread and only the text update is posted to the UI thread.
	 */
	public void scanSystemCustomizeResource(final TextView tv) {
		// This local list hides the field of the same name. Each ZipEntry here only carries a full
		// path as its name and the file size.
		final ArrayList<ZipEntry> arrayBootAnimationZipFiles = new ArrayList<ZipEntry>();
		new Thread(new Runnable() {
		    public void run() {
		    	Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		    	final File fileSdCard = new File("/system/customize/resource");
				String[] strSdCardFiles = fileSdCard.list();
				final ArrayList <String> arPossibleBootAnimations = new ArrayList <String>();
				int intFoundAnimationsCount = 0;
				// list() returns null when the folder can't be read, and then tv keeps its default
				// text.
				if (strSdCardFiles != null) {
					for (String strTempFile : strSdCardFiles) {
						if (strTempFile.endsWith(".zip") || strTempFile.endsWith(".zip.orig")) {
							arPossibleBootAnimations.add(strTempFile);
						}
					}
					for (String strTempPossibleBootAnimation : arPossibleBootAnimations) {
						// A non-null desc.txt result is what counts as a boot animation here.
						if (RunCommand.getBootAnimationZipDesc("/system/customize/resource/" + strTempPossibleBootAnimation) != null) {
							ZipEntry _tmpZipInfo = new ZipEntry("/system/customize/resource/" + strTempPossibleBootAnimation);
							_tmpZipInfo.setSize(new File("/system/customize/resource/", strTempPossibleBootAnimation).length());
							arrayBootAnimationZipFiles.add(_tmpZipInfo);
							intFoundAnimationsCount++;
						}
					}
					final int intFoundCount = intFoundAnimationsCount;
					runOnUiThread(new Runnable() {
		 				public void run() {						
							if (intFoundCount != 0) {
								String tmp = "";
								for (int x = 0; x < arrayBootAnimationZipFiles.size(); x++) {
									// Every name is followed by "\n\t-Found", with a newline
									// between entries but not after the last. Example with two
									// files: "a.zip\n\t-Found\nb.zip\n\t-Found".
									if (x != arrayBootAnimationZipFiles.size() - 1) {
										tmp += arrayBootAnimationZipFiles.get(x).getName() + "\n\t-Found\n";
									} else {
										tmp += arrayBootAnimationZipFiles.get(x).getName() + "\n\t-Found";
									}
								}
								tv.setText(tmp);
								tv.setShadowLayer(10, 0, 0, Color.GREEN);
							}
		 				}
		 			});
				}
			}
        }).start();
	}
	
	/**
	 * Downloads NAME-preview.zip from the previews folder of the goodies URL into
	 * destBootAnimationPreview, creating that folder first, and shows progress in the title. It
	 * returns the byte count, or the existing size when the file is already complete, and 0 after
	 * a MalformedURLException, IOException or NullPointerException.
	 */
	private int downloadBootAnimationPreview(String bootAnimationName, String destBootAnimationPreview) {
		final String tmpBootAnimationName = bootAnimationName;
		if(!new File(destBootAnimationPreview).isDirectory()) {
			new File(destBootAnimationPreview).mkdirs();
		}
		runOnUiThread(new Runnable() {
 			public void run() {system_goodies_boot_animation_installer.this.setTitle(tmpBootAnimationName);}
 		});
		try {
			final String strBootAnimationGoodies = getString(R.string.goodies_url_bootanimations).toString();
			URL u = new URL(strBootAnimationGoodies + "previews/" + tmpBootAnimationName + "-preview.zip");
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			c.setRequestMethod("GET");
			c.setDoOutput(false);
			c.connect();
			final int intBootAnimationPreviewSize = c.getContentLength();
			pbDownloadBootAnimation.setMax(intBootAnimationPreviewSize);
			pbDownloadBootAnimation.setProgress(0);
			// createNewFile returns false only when the file already exists, so the download is
			// skipped only for an existing file of the server's size. A newly created empty file
			// is overwritten below.
			if (!new File(destBootAnimationPreview, tmpBootAnimationName + "-preview.zip").createNewFile() && new File(destBootAnimationPreview, tmpBootAnimationName + "-preview.zip").length() == intBootAnimationPreviewSize) {
				c.disconnect();
				return intBootAnimationPreviewSize;
			}
			FileOutputStream f = new FileOutputStream(new File(destBootAnimationPreview, tmpBootAnimationName + "-preview.zip"));
			runOnUiThread(new Runnable() {
	 			public void run() {system_goodies_boot_animation_installer.this.setTitle("Now Downloading " + tmpBootAnimationName + " Preview...");}
	 		});
			InputStream in = c.getInputStream();
			byte[] buffer = new byte[8192]; 
			int len = 0; 
			int bytesRead = 0;
			while ((len = in.read(buffer)) != -1) {
				f.write(buffer, 0, len);
				bytesRead += len;
				final int intBr = bytesRead;
				runOnUiThread(new Runnable() {
	 				// Progress text uses truncating kB division; for example 2047 bytes shows as
	 				// "1kB".
	 				public void run() {system_goodies_boot_animation_installer.this.setTitle("Downloaded: " + String.valueOf(intBr/1024) + "kB of " + String.valueOf(intBootAnimationPreviewSize/1024) + "kB");}
	 			});
				pbDownloadBootAnimation.setProgress(bytesRead);
			}
			f.close();
			in.close();
			c.disconnect();
			runOnUiThread(new Runnable() {
 				public void run() {
 					pbDownloadBootAnimation.setVisibility(View.GONE);
 					system_goodies_boot_animation_installer.this.setTitle(strMainTitle);
 				}
 			});
			return bytesRead;
		} catch (MalformedURLException e) {
			prefs.edit().putString("boot_animation_installer_download_boot_animation_preview_malformed_url_error", e.toString()).commit();
		} catch (IOException e) {
			prefs.edit().putString("boot_animation_installer_download_boot_animation_preview_io_error", e.toString()).commit();
		} catch (NullPointerException e) {
			prefs.edit().putString("boot_animation_installer_download_boot_animation_preview_null_pointer_error", e.toString()).commit();
		}
		return 0;
	}
	
	/**
	 * Loads NAME-preview.zip, shows its first image, parses desc.txt into bootAnimationInfo and
	 * summarizes it in tvFramesCount, then plays the frames part by part. All of this runs on a
	 * new low-priority thread while holding the lock on arrayBootAnimationZipImages. A missing
	 * preview file gives an error toast.
	 */
	public void playAnimation(String bootAnimationFileName) {
		final String tmpBootAnimationFileName = bootAnimationFileName + "-preview.zip";
		new Thread(new Runnable() {
		    public void run() {
		    	Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				 // One preview thread at a time: a later tap waits until the earlier thread has stopped.
				 synchronized (arrayBootAnimationZipImages) { if (new File(sdCardGoodies + "previews/bootanimations/", tmpBootAnimationFileName).isFile()) {
					// Each call flips isPlaying. myClickHandler sets it false first, so a call
					// from there sets it true and plays.
					if (isPlaying) {
						isPlaying = false;
						intFrameCount = 0;
					} else {
						isPlaying = true;
						intFrameCount = 0;
					}
					strZipFileName = sdCardGoodies + "previews/bootanimations/" + tmpBootAnimationFileName;
					// The image list is rebuilt from scratch for every preview.
					if (!arrayBootAnimationZipImages.isEmpty()) {arrayBootAnimationZipImages.clear();}
					// A null result from RunCommand.getZipFileList means the zip could not be
					// read, and the else branch shows the corrupt toast.
					arrayBootAnimationZipContents = RunCommand.getZipFileList(sdCardGoodies + "previews/bootanimations/" + tmpBootAnimationFileName);
					if (arrayBootAnimationZipContents != null) {
						boolean gotFirstImage = false;
						for (int x = 0; x < arrayBootAnimationZipContents.size(); x++) {
							// The extension check is case-insensitive, so FRAME.PNG counts as a
							// frame.
							if (arrayBootAnimationZipContents.get(x).getName().toLowerCase().endsWith(".png") || arrayBootAnimationZipContents.get(x).getName().toLowerCase().endsWith(".jpg")) {
								arrayBootAnimationZipImages.add(arrayBootAnimationZipContents.get(x).getName());
								if (!gotFirstImage) {
									gotFirstImage = true;
									// Only the first image is decoded here, to show a still
									// picture before playback starts.
									final Bitmap bm = RunCommand.getBootAnimationImage(strZipFileName, arrayBootAnimationZipContents.get(x).getName());
									runOnUiThread(new Runnable() {
						 				public void run() {imgBootAnimationPreview.setImageBitmap(bm);}
						 			});
								}
								intFrameCount++;
							} else if (arrayBootAnimationZipContents.get(x).getName().toLowerCase().compareTo("desc.txt") == 0) {
								ArrayList<String> tmp = new ArrayList<String>();
								tmp = RunCommand.getBootAnimationZipDesc(strZipFileName);
								int intPartsCount = 0;
								if (tmp != null) {
									boolean gotResolutionFPS = false;
									for (int y = 0; y < tmp.size(); y++) {
										if (!gotResolutionFPS) {
											if (!tmp.get(y).trim().startsWith("#")) {
												String[] tmpSplit = tmp.get(y).trim().split("\\s+");
												// Example header "480 800 30" → width 480, height
												// 800, 30 FPS.
												if (tmpSplit.length > 1 && tmpSplit[0].matches("\\d+") && tmpSplit[1].matches("\\d+")) {
													String strResolutionWidth = tmpSplit[0];
													String strResolutionHeight = tmpSplit[1];
													String strFramesPerSecond = tmpSplit.length > 2 && tmpSplit[2].matches("\\d+") ? tmpSplit[2] : "0";
													bootAnimationInfo = new BootAnimationInfo();
													bootAnimationInfo.setBootAnimationPath(strZipFileName);
													bootAnimationInfo.setAnimationHeight(Integer.valueOf(strResolutionHeight));
													bootAnimationInfo.setAnimationWidth(Integer.valueOf(strResolutionWidth));
													bootAnimationInfo.setFramesPerSecond(Integer.valueOf(strFramesPerSecond));
													gotResolutionFPS = true;
												}
											}
										} else {
											if(!tmp.get(y).trim().startsWith("#")) {
												String[] tmpSplit = tmp.get(y).trim().split("\\s+");
												if (tmpSplit.length > 1) {
													// Example part line "p 1 0 part0" → part "part0",
													// loop 1, pause 0. It needs at least four tokens
													// with numeric second and third tokens.
													if (tmpSplit[0].startsWith("p") && tmpSplit.length > 3 && tmpSplit[1].matches("\\d+") && tmpSplit[2].matches("\\d+")) {
														intPartsCount++;
														bootAnimationInfo.AddPartName(tmpSplit[3], Integer.valueOf(tmpSplit[1]), Integer.valueOf(tmpSplit[2]));
													} else if (tmpSplit[0].startsWith("s") && bootAnimationInfo.getTotalParts() > 0) {
														bootAnimationInfo.boolHasSound = true;
														bootAnimationInfo.setPartSound(bootAnimationInfo.getTotalParts() - 1, tmpSplit[1]);
													}
												}
											}
										}
									}
								}
								// This stores the counted parts in intTotalParts, while
								// getTotalParts itself returns the size of the parts list.
								bootAnimationInfo.setTotalParts(intPartsCount);
							}
						}
						bootAnimationInfo.setTotalFramesCount(intFrameCount);
						bootAnimationInfo.setBootAnimationFileSize(new File(strZipFileName).length());
						runOnUiThread(new Runnable() {
			 				public void run() {
			 					String tmpAudio;
			 					if(bootAnimationInfo.getHasSound()) {tmpAudio = "Audio Enabled";} else {tmpAudio = "";}
			 					// Summary example: "480 width : 800 height\n120
			 					// Frames[Plays@30FPS]\nHas 2 parts\n", plus "Audio Enabled" when a
			 					// sound line was found.
			 					tvFramesCount.setText(String.valueOf(bootAnimationInfo.getAnimationWidth()) + " width : " + bootAnimationInfo.getAnimationHeight() + " height\n" + String.valueOf(intFrameCount) + " Frames[Plays@" + bootAnimationInfo.getFramesPerSecond() + "FPS]\nHas " + bootAnimationInfo.getTotalParts() + " parts\n" + tmpAudio);
			 				}
			 			});
					} else {
						arrayBootAnimationZipContents= new ArrayList<ZipEntry>();
						runOnUiThread(new Runnable() {
			 				public void run() {Toast.makeText(system_goodies_boot_animation_installer.this, "Zip file is corrupt", Toast.LENGTH_LONG).show();}
			 			});
					}
					BootAnimationInfo tmpBootAnimationInfo = new BootAnimationInfo();
					// Both names refer to the same object; the new instance is discarded at once.
					tmpBootAnimationInfo = bootAnimationInfo;
					// For each part, in order, every image whose name starts with the part name is
					// shown in zip order with a 75 ms pause, about 13 frames per second whatever
					// the desc.txt FPS.
					for (int y = 0; y < tmpBootAnimationInfo.getTotalParts(); y++){
						for (int x = 0; x < arrayBootAnimationZipImages.size(); x++) {
							if (arrayBootAnimationZipImages.get(x).startsWith(tmpBootAnimationInfo.getPartName(y))) {
								final Bitmap bma = RunCommand.getBootAnimationImage(strZipFileName, arrayBootAnimationZipImages.get(x));
								runOnUiThread(new Runnable() {
					 				public void run() {
					 					imgBootAnimationPreview.setImageBitmap(bma);
					 					imgBootAnimationPreview.invalidate();
					 				}
					 			});
								try {Thread.sleep(75);} catch (InterruptedException e) {e.printStackTrace();}
								// Stopping mid-part restores the stock preview image and leaves
								// the inner loop.
								if (!isPlaying) {
									runOnUiThread(new Runnable() {
						 				public void run() {
						 					imgBootAnimationPreview.setImageResource(R.drawable.system_goodies_bootanimation_zip_editor_resource_image_stock_image_preview);
						 				}
						 			});
									break;
								}
							}
						}
						// Checked after each part, so a stop also ends the outer loop and returns,
						// which releases the lock.
						if (!isPlaying) {
							runOnUiThread(new Runnable() {
				 				public void run() {imgBootAnimationPreview.setImageResource(R.drawable.system_goodies_bootanimation_zip_editor_resource_image_stock_image_preview);}
				 			});
							return;
						}
					}	
				 } else {
					 runOnUiThread(new Runnable() {
				        	public void run() {Toast.makeText(system_goodies_boot_animation_installer.this, "Error Playing Boot Animation.", Toast.LENGTH_LONG).show();}
				 	});
				 } }
	    	}
		}).start();
	}
	
	/**
	 * Handles a tap on a list row's name. It syncs the favorite checkbox, then on a worker thread
	 * downloads the preview if it isn't on the SD card and plays it; a failed download clears the
	 * selection.
	 */
	public void myClickHandler(View v) {
	    switch (v.getId()) {
	    case R.id.system_goodies_boot_animation_installer_list_item_textview_name:
	    	TextView tvBootAnimationName = (TextView) v;
			final String tmpBootAnimationPreviewFileName = tvBootAnimationName.getText().toString() + "-preview.zip";
			final String strBootAnimationName = tvBootAnimationName.getText().toString();
			// The checkbox shows whether this name is stored as a favorite.
			if(prefs_boot_animation.getBoolean(strBootAnimationName, false)) { chkboxFavoriteThis.setChecked(true); } else {chkboxFavoriteThis.setChecked(false);}
			new Thread(new Runnable() {
			    public void run() {
			    	Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
					 if (!new File(sdCardGoodies + "previews/bootanimations", tmpBootAnimationPreviewFileName).isFile()) {
						 runOnUiThread(new Runnable() {
						        public void run() {Toast.makeText(system_goodies_boot_animation_installer.this, "Downloading Preview...", Toast.LENGTH_LONG).show();}
						 });
						 final String strBootAnimationZipPreviewLocation = sdCardGoodies + "previews/bootanimations/";
						 if (downloadBootAnimationPreview(strBootAnimationName, strBootAnimationZipPreviewLocation) != 0) {
							 // Setting isPlaying false makes a running preview stop at its next
							 // frame check (within about 75 ms), and the 200 ms wait gives it time
							 // to release the lock before the next playAnimation call takes it.
							 isPlaying = false;
							 bootanimationToInstall = strBootAnimationName;
							 try {Thread.sleep(200);} catch (InterruptedException e1) {}
							 playAnimation(strBootAnimationName);
						} else {
							runOnUiThread(new Runnable() {
							        public void run() {Toast.makeText(system_goodies_boot_animation_installer.this, "Error downloading preview.", Toast.LENGTH_LONG).show();}
							});
							bootanimationToInstall = null;
							// Deletes the partial file so the next tap retries the download
							// instead of treating a broken file as present.
							new File(sdCardGoodies + "previews/bootanimations", tmpBootAnimationPreviewFileName).delete(); 
						}
					 } else {
						 isPlaying = false;
						 bootanimationToInstall = strBootAnimationName;
						 try {Thread.sleep(200);} catch (InterruptedException e1) {}
						 playAnimation(strBootAnimationName);
					 }
			    }
			}).start();
	    	
	        break;
	    }
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.system_goodies_boot_animation_installer_button_download:
			if (bootanimationToInstall != null) {
				curOperation.setOption("downloadinstall");
	        	dialogBootAnimationDownloadProgress = new Dialog(system_goodies_boot_animation_installer.this);
	    		dialogBootAnimationDownloadProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    		dialogBootAnimationDownloadProgress.setContentView(R.layout.main_notification);
				dialogTextViewProgress = (TextView) dialogBootAnimationDownloadProgress.findViewById(R.id.txtMainNotification);
				dialogTextViewProgress.setText(":)");
				dialogBootAnimationDownloadProgress.show();
				new DownloadBootAnimation().execute();
			}
			break;
		}
	}
	
	/**
	 * Shows one row per animation name from the given list. Each row shows a favorite marker from
	 * prefs_boot_animation and a highlight that depends on whether the full zip is on the SD card
	 * and whether it was the last one installed.
	 */
	private class BootAnimationListAdapter extends BaseAdapter {
		private ArrayList<String> tmpbootAnimationInfo = new ArrayList<String>();
		private Context mContext;
		public BootAnimationListAdapter(Context context,
				ArrayList<String> bInfo) {
			mContext = context;
			tmpbootAnimationInfo = bInfo;
		}
		public int getCount() {
			return tmpbootAnimationInfo.size();
		}
		public Object getItem(int position) {
			return position;
		}
		public long getItemId(int position) {
			return position;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			View layoutItem;
			LayoutInflater inflater = LayoutInflater.from(mContext);
			// Recycled rows keep their ViewHolder in the tag, so findViewById runs only for new
			// rows.
			if (convertView == null) {
	            layoutItem = inflater.inflate(R.layout.system_goodies_boot_animation_installer_list_item, parent, false);
	            holder = new ViewHolder();
	            holder.lblBootAnimationName = (TextView) layoutItem.findViewById(R.id.system_goodies_boot_animation_installer_list_item_textview_name);
	            holder.txtFavorite = (TextView) layoutItem.findViewById(R.id.system_goodies_boot_animation_installer_list_item_img_favorite);
	            layoutItem.setTag(holder);
			} else {
	            layoutItem = convertView;
	            holder = (ViewHolder) layoutItem.getTag();
			}
	        if (prefs_boot_animation.getBoolean(tmpbootAnimationInfo.get(position).toString(), false)) {
	        	holder.txtFavorite.setVisibility(View.VISIBLE);
	        } else {holder.txtFavorite.setVisibility(View.GONE);}
	        holder.lblBootAnimationName.setText(tmpbootAnimationInfo.get(position).toString());
			// Row highlight: zip on the SD card and last installed → blue glow on a green
			// background; zip present only → green glow; zip not downloaded → red glow.
			if(new File(sdCardGoodies + "bootanimations/" + tmpbootAnimationInfo.get(position).toString() + "/" + tmpbootAnimationInfo.get(position).toString() + ".zip").isFile()) {
				if(tmpbootAnimationInfo.get(position).toString().compareTo(lastInstalledBootAnimation) == 0) {
					holder.lblBootAnimationName.setShadowLayer(10, 0, 0, Color.BLUE);
					holder.lblBootAnimationName.setBackgroundResource(R.drawable.button_background_green);
				} else {
					holder.lblBootAnimationName.setBackgroundResource(R.drawable.button_background);
					holder.lblBootAnimationName.setShadowLayer(10, 0, 0, Color.GREEN);
				}
			} else {
				holder.lblBootAnimationName.setBackgroundResource(R.drawable.button_background);
				holder.lblBootAnimationName.setShadowLayer(10, 0, 0, Color.RED);
			}
			return layoutItem;
		}
	}
	
	/**
	 * Data parsed from a boot animation's desc.txt: size, FPS, frame count, file size and an
	 * ordered list of parts, each with a name, loop and pause count and an optional sound file.
	 */
	public class BootAnimationInfo {
		int intFramesPerSecond = 0;
		int intAnimationWidth = 0;
		int intAnimationHeight = 0;
		int intTotalFramesCount = 0;
		int intTotalParts = 0;
		boolean boolHasSound = false;
		String strBootAnimationPath = null;
		long longBootAnimationFileSize = 0;
		String strSoundFile = null;
		ArrayList<PartsData> arrayPartsNames = new ArrayList<PartsData>();
		public int getFramesPerSecond() {
			return intFramesPerSecond;
		}
		public void setFramesPerSecond(int framesPerSecond) {
			intFramesPerSecond = framesPerSecond;
		}
		public int getAnimationWidth() {
			return intAnimationWidth;
		}
		public void setAnimationWidth(int animationWidth) {
			intAnimationWidth = animationWidth;
		}
		public int getAnimationHeight() {
			return intAnimationHeight;
		}
		public void setAnimationHeight(int animationHeight) {
			intAnimationHeight = animationHeight;
		}
		public int getTotalFramesCount() {
			return intTotalFramesCount;
		}
		public void setTotalFramesCount(int totalFramesCount) {
			intTotalFramesCount = totalFramesCount;
		}
		/**
		 * Counts the entries in the parts list; setTotalParts does not change this result.
		 */
		public int getTotalParts() {
			return arrayPartsNames.size();
		}
		public void setTotalParts(int totalParts) {
			intTotalParts = totalParts;
		}
		public String getPartName(int partNumber) {
			return arrayPartsNames.get(partNumber).name;
		}
		public int getPartLoop(int partNumber) {
			return arrayPartsNames.get(partNumber).loop;
		}
		public int getPartPause(int partNumber) {
			return arrayPartsNames.get(partNumber).pause;
		}
		/**
		 * New parts start with no sound; setPartSound adds one later.
		 */
		public void AddPartName(String strPartName, int loop, int pause) {
			arrayPartsNames.add(new PartsData(strPartName, loop, pause, false));
		}
		public boolean getHasSound() {
			return boolHasSound;
		}
		public void setHasSound(boolean hasSound) {
			boolHasSound = hasSound;
		}
		public String getPartSound(int partNumber) {
			return arrayPartsNames.get(partNumber).soundfile;
		}
		/**
		 * partNumber indexes the parts list, so it must be below getTotalParts(); playAnimation
		 * passes the last part's index.
		 */
		public void setPartSound(int partNumber, String soundFile) {
			arrayPartsNames.get(partNumber).setPartsSound(soundFile);
		}
		public String getBootAnimationPath() {
			return strBootAnimationPath;
		}
		public void setBootAnimationPath(String bootAnimationPath) {
			strBootAnimationPath = bootAnimationPath;
		}
		public long getBootAnimationFileSize() {
			return longBootAnimationFileSize;
		}
		public void setBootAnimationFileSize(long bootAnimationFileSize) {
			longBootAnimationFileSize = bootAnimationFileSize;
		}
		/**
		 * Logs each field and every part's name, loop, pause and sound to logcat at info level.
		 */
		public void dumpData(){
			Log.i("+++++++++++++++++++++++", "FPS->" + intFramesPerSecond);
			Log.i("+++++++++++++++++++++++", "WIDTH->" + intAnimationWidth);
			Log.i("+++++++++++++++++++++++", "HEIGHT->" + intAnimationHeight);
			Log.i("+++++++++++++++++++++++", "SIZE->" + longBootAnimationFileSize);
			Log.i("+++++++++++++++++++++++", "TOTAL FRAMES->" + intTotalFramesCount);
			Log.i("+++++++++++++++++++++++", "HASSOUND->" + String.valueOf(boolHasSound));
			Log.i("+++++++++++++++++++++++", "PATH->" + strBootAnimationPath);
			Log.i("+++++++++++++++++++++++", "TOTAL PARTS->" + intTotalParts);
			for(int x = 0; x < this.getTotalParts(); x++){
				Log.i("+++++++++++++++++++++++", "["+String.valueOf(x)+"]PARTNAME->" + this.getPartName(x).toString());
				Log.i("+++++++++++++++++++++++", "["+String.valueOf(x)+"]LOOP->" + this.getPartLoop(x));
				Log.i("+++++++++++++++++++++++", "["+String.valueOf(x)+"]PAUSE->" + this.getPartPause(x));
				Log.i("+++++++++++++++++++++++", "["+String.valueOf(x)+"]SOUND->" + this.getPartSound(x));
			}
		}
		/**
		 * One part entry: its folder-name prefix, loop and pause counts, and an optional sound
		 * file.
		 */
		class PartsData {
			int loop;
			int pause;
			String name;
			boolean hassound;
			String soundfile;
			PartsData(String n, int l, int p, boolean hs) {
				pause = p;
				loop = l;
				name = n;
				hassound = hs;
				soundfile = null;
			}
			void setPartsSound(String soundFile) {
				soundfile = soundFile;
			}
		}
	}
	
	/**
	 * Caches a row's name and favorite views so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView lblBootAnimationName;
		TextView txtFavorite;
	}
	@Override
	protected void onStop() {super.onStop();}
	@Override
	protected void onDestroy() {super.onDestroy();}
	/**
	 * Gallery of five actions. Each position indexes mImageIds and picks its label, so the image
	 * order must match the GALLERY_ADAPTER_* constants 0 to 4.
	 */
	public class BootAnimationGalleryAdapter extends BaseAdapter {
	    int mGalleryItemBackground;
	    private Context mContext;
	    private LayoutInflater mInflater;
		private Integer[] mImageIds = {
        	R.drawable.system_list_item_image_sdcard_blue,
        	R.drawable.system_list_item_image_edit_settings,
        	R.drawable.system_list_item_image_move_file,
        	R.drawable.system_list_item_image_info,
        	R.drawable.system_list_item_image_reboot
        };
		public BootAnimationGalleryAdapter(Context c) {
			mContext = c;
			mInflater = LayoutInflater.from(c);
		}
		public int getCount() {return mImageIds.length;}
		public Object getItem(int position) {return position;}
		public long getItemId(int position) {return position;}
		/**
		 * A new item view is inflated on every call and convertView is ignored.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = mInflater.inflate(
					R.layout.system_goodies_boot_animation_installer_gallery_list_item, null);
			ImageView i = (ImageView) view
					.findViewById(R.id.system_file_browser_gallery_list_item_imageview);
			TextView t = (TextView) view
					.findViewById(R.id.system_file_browser_gallery_list_item_textview);
			i.setImageResource(mImageIds[position]);
			i.setScaleType(ImageView.ScaleType.FIT_XY);
			switch (position) {
				case GALLERY_ADAPTER_DOWNLOADED_ANIMATIONS: 
				 	t.setText("downloaded animations");
					break;
				case GALLERY_ADAPTER_BOOTANIMATION_ZIP_EDITOR: 
				 	t.setText("bootanimation.zip editor");
					break;
				case GALLERY_ADAPTER_CHANGE_INSTALL_LOCATION:
					t.setText("change install location");
					break; 
				case GALLERY_ADAPTER_BOOTANIMATION_INFO:
					t.setText("device boot animation info");
					break;
				case GALLERY_ADAPTER_REBOOT:
					t.setText("reboot device");
					break;
			}
			return view;
		}
	}
}
