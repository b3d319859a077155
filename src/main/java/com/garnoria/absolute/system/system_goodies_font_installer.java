/*
 * Lets the user browse a catalogue of font packs, download a pack as a zip into external storage,
 * extract it, and copy its .ttf files into /system/fonts under one of three naming conventions,
 * then offers a reboot. onCreate prepares the goodies/ directory tree, either loads the cached
 * font_list or starts DownloadFontList, and starts background threads that poll the downloading
 * flag before checking the server list size or missing previews. The list view, its click dialog,
 * the menu and the background threads all share the same fields: fontToInstall, adapterFontList,
 * sdcard, the three naming flags and the two progress bars. Network work runs on worker threads or
 * in AsyncTask.doInBackground, and every title, dialog and list refresh is sent back through
 * runOnUiThread.
 */
package com.garnoria.absolute.system;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import java.util.Collections;

public class system_goodies_font_installer extends Activity {

	/**
	 * Main app preferences: the device name, the /system RW result, the version code, the chosen
	 * install filename, the last installed font, and error strings saved under a separate key for
	 * each failure point.
	 */
	SharedPreferences prefs;
	/**
	 * Favourites store: the key is a font name and the value is true, and the key is removed when
	 * the font is unfavourited. The adapter reads it to show the favourite marker on each row.
	 */
	SharedPreferences prefs_font_installer;
	/**
	 * External storage root plus "/goodies/", with a trailing slash so callers can append
	 * "fonts/", "tmp/" or "previews/fonts/" directly. It is set only when onCreate finds storage
	 * available.
	 */
	String sdCardGoodies;
	String strDevice;
	
	boolean fail = false;
	/**
	 * Written to the preferences key font_installer_version_code in onCreate whenever the stored
	 * value differs.
	 */
	private final int FONT_INSTALLER_VERSION = 28;
	
	/**
	 * Main screen progress bar, shown while the font list or previews download. Its max is set to
	 * the server's Content-Length.
	 */
	ProgressBar pbDownloadFont;
	/**
	 * Reassigned each time the install dialog or the settings dialog is built, so downloadFont
	 * drives the bar of whichever dialog was opened last.
	 */
	ProgressBar dialogProgressBarDownload;
	/**
	 * True while the font list is being fetched. The startup threads sleep in 500 ms steps until
	 * it turns false, and the new-font check only starts when it is already false.
	 */
	boolean downloading = false;
	
	ListView lv;
	/**
	 * Set when a row is clicked, or to the stock pack name by the settings button. The dialog
	 * buttons, background threads and DownloadFont read the field when they run, not a value
	 * captured at click time.
	 */
	String fontToInstall = null;
	/**
	 * Loaded from preferences at the end of onCreate, default "none". The adapter draws the row
	 * whose name equals it with the green background.
	 */
	String lastInstalledFont = null;
	/**
	 * Backing list of the current adapter. Row clicks index into it by position, so it is always
	 * replaced together with the setAdapter call.
	 */
	ArrayList<String> adapterFontList;
	String[] items = null;
	/**
	 * False while the online catalogue is shown and true while the downloaded-folders view is
	 * shown. It picks the branch that getView uses.
	 */
	boolean sdcard = false;
	String strSdCardMountPoint = null;
	boolean downloadFont = true;
	String strMainTitle = "";
	
	/**
	 * The three naming flags are kept mutually exclusive: onCreate sets them from the saved
	 * install filename and the settings checkboxes set them on click. Each install path checks
	 * them in its own order to choose how copied files are renamed.
	 */
	boolean isDroidSans = true;
	boolean isArial = false;
	boolean isSjSans = false;
	/**
	 * Set by the scroll listener during a fling. getView then skips Typeface.createFromFile so
	 * each row bound while scrolling fast costs no file reads.
	 */
	boolean isFlinging = false;

	/**
	 * Holds the operation string that DownloadFont compares against "download" and
	 * "downloadinstall" to pick its progress message and its completion action.
	 */
	Option curOperation = new Option();
	
	/**
	 * Mutable string holder so the option can be changed while the enclosing field reference stays
	 * the same.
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
     * Shared listener for every reboot prompt. Positive runs the toolbox binary from the app's
     * files directory with "reboot", negative only shows a reminder toast, and any other button
     * falls through the switch with no effect.
     */
    DialogInterface.OnClickListener dialogReboot = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
            case DialogInterface.BUTTON_POSITIVE:
                RunCommand.runSystemReturn(getFilesDir().toString() + "/toolbox reboot", false, false, null, null);
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                Toast.makeText(system_goodies_font_installer.this, "Reboot is necessary to complete install", Toast.LENGTH_SHORT).show();
                break;
            }
        }
    };
	
	public static final String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Formats the current local time as year-month-day then 24-hour hours:minutes:seconds. A new
	 * formatter is made on each call because SimpleDateFormat instances are not thread-safe and
	 * this is called from dialog callbacks.
	 */
	public static String now() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
		return sdf.format(cal.getTime());
	}

	/**
	 * Wraps the string in single quotes and replaces each embedded quote with '\'' (close the
	 * quote, an escaped quote, reopen). For example it's becomes 'it'\''s'. A glob such as *.ttf
	 * must be appended outside the quotes to still expand, which is how the copy commands below
	 * are built.
	 */
	private static String shellQuote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}
	
    /**
     * Renders font names in one of two modes chosen by the sdcard field: catalogue rows coloured
     * by download state, or downloaded packs shown with live typeface samples.
     */
    private class FontListAdapter extends BaseAdapter {
    	private Context mContext;
    	private ArrayList<String> fontsInfo = new ArrayList<String>();
    	
    	public FontListAdapter(Context context, ArrayList<String> fInfo) {
    		mContext = context;
    		fontsInfo = fInfo;
    	}
    	
    	@Override
    	public int getCount() {
    		return fontsInfo.size();
    	}
    	
    	/**
    	 * Returns the position itself, not the name. Click handling reads adapterFontList directly
    	 * instead.
    	 */
    	@Override
    	public Object getItem(int position) {
    		return position;
    	}
    	
    	@Override
    	public long getItemId(int position) {
    		return position;
    	}
    	
    	/**
    	 * Reuses recycled rows through the ViewHolder stored in the view tag, so findViewById runs
    	 * only when a row is first inflated.
    	 */
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		ViewHolder holder;
    	    if (convertView == null) {
    	    	convertView = LayoutInflater.from(mContext).inflate(R.layout.system_goodies_font_installer_listview_item, parent, false);
    	    	holder = new ViewHolder();
    			holder.imgFontPreview = (ImageView) convertView.findViewById(R.id.system_goodies_font_installer_listview_item_img_font_preview);
    			holder.lblFontName = (TextView) convertView.findViewById(R.id.system_goodies_font_installer_listview_item_txt_font_name);
    			holder.txtFontPreview = (TextView) convertView.findViewById(R.id.system_goodies_font_installer_listview_item_txt_font_preview);
    			holder.txtFavorite = (TextView) convertView.findViewById(R.id.system_goodies_font_installer_listview_item_img_favorite);
    			convertView.setTag(holder);
    	    } else {
    	        // view already defined, retrieve view holder
    	        holder = (ViewHolder) convertView.getTag();
    	    }
    		
        	// The favourite marker is shown only when the favourites store has true for this exact
        	// name, and it is hidden otherwise so a recycled row does not keep an old marker.
        	if (prefs_font_installer.getBoolean(fontsInfo.get(position).toString(), false)) {
        		holder.txtFavorite.setVisibility(View.VISIBLE);
        	} else {
        		holder.txtFavorite.setVisibility(View.GONE);
        	}
    		
    		// Downloaded-folders mode: every row is a local folder under goodies/fonts, so its
    		// DroidSans.ttf is expected to exist.
    		if (sdcard) {
            	holder.lblFontName.setText(fontsInfo.get(position).toString());
    			// compareTo returning 0 means the name equals the last installed font, which gets
    			// the green background.
    			if (fontsInfo.get(position).toString().compareTo(lastInstalledFont) == 0) {
    	    		holder.lblFontName.setShadowLayer(10, 0, 0, Color.BLUE);
    	    		holder.lblFontName.setBackgroundResource(R.drawable.button_background_green);
    			} else {
        			holder.lblFontName.setBackgroundResource(R.drawable.button_background);
    			}
        		// Runs after the branch above, so in this mode every row ends with a green shadow.
        		holder.lblFontName.setShadowLayer(10, 0, 0, Color.GREEN);
        		
	    		// Loads the pack's DroidSans.ttf as the label typeface unless a fling is in
	    		// progress. A load failure records the font name in preferences instead of
	    		// crashing the list.
	    		try {
	        		if (!isFlinging) {
	                    holder.lblFontName.setTypeface(Typeface.createFromFile(sdCardGoodies + "fonts/" + fontsInfo.get(position).toString() + "/DroidSans.ttf"));
	        		} else {
	                    holder.lblFontName.setTypeface(Typeface.DEFAULT);
	        		}
	    		} catch(Exception e) {
	    	    	prefs.edit().putString("system_goodies_font_installer_sdcard_preview_error", fontsInfo.get(position).toString()).commit();
	    		}
	    		// A downloaded PNG preview is shown in place of the text sample. Otherwise a text
	    		// sample rendered in the pack's own font is shown, when that file exists.
	    		if (new File(sdCardGoodies + "previews/fonts/" + fontsInfo.get(position).toString() + ".png").isFile()) {
	    			holder.txtFontPreview.setVisibility(View.GONE);
	    			holder.imgFontPreview.setVisibility(View.VISIBLE);
	    			holder.imgFontPreview.setImageBitmap(BitmapFactory.decodeFile(sdCardGoodies + "previews/fonts/" + fontsInfo.get(position).toString() + ".png"));
	    		} else {
	        		// During a fling this row keeps whatever visibility and typeface the recycled
	        		// view last had, until the scroll listener redraws all rows.
	        		if (!isFlinging) {
	                	holder.imgFontPreview.setVisibility(View.GONE);
	                	holder.txtFontPreview.setVisibility(View.VISIBLE);
	                	if (new File(sdCardGoodies + "fonts/" + fontsInfo.get(position).toString() + "/DroidSans.ttf").isFile()) {
	                		holder.txtFontPreview.setTypeface(Typeface.createFromFile(sdCardGoodies + "fonts/" + fontsInfo.get(position).toString() + "/DroidSans.ttf"));
	                	}
	        		}
	    		}
        	} else {
            	// Catalogue mode: the label colour tells the download state. A red shadow means no
            	// DroidSans.ttf on disk, a green shadow means it is downloaded, and the green
            	// background marks the last installed pack.
            	holder.lblFontName.setText(fontsInfo.get(position).toString());
            	if (new File(sdCardGoodies + "fonts/" + fontsInfo.get(position).toString() + "/DroidSans.ttf").isFile()) {
					if (fontsInfo.get(position).toString().compareTo(lastInstalledFont) == 0) {
			    		holder.lblFontName.setShadowLayer(10, 0, 0, Color.BLUE);
			    		holder.lblFontName.setBackgroundResource(R.drawable.button_background_green);
					} else {
		    			holder.lblFontName.setBackgroundResource(R.drawable.button_background);
		        		holder.lblFontName.setShadowLayer(10, 0, 0, Color.GREEN);
					}
            	} else {
            		holder.lblFontName.setBackgroundResource(R.drawable.button_background);
            		holder.lblFontName.setShadowLayer(10, 0, 0, Color.RED);
            	}
    			holder.imgFontPreview.setVisibility(View.VISIBLE);
    			// The two-argument File constructor resolves to the same path as the concatenated
    			// string used in decodeFile.
    			if (new File(sdCardGoodies + "previews/fonts", fontsInfo.get(position).toString() + ".png").isFile()) {
        			holder.imgFontPreview.setImageBitmap(BitmapFactory.decodeFile(sdCardGoodies + "previews/fonts/" + fontsInfo.get(position).toString() + ".png"));
    			} else {
    				// Clears the bitmap so a recycled row does not keep showing another font's
    				// preview.
    				holder.imgFontPreview.setImageBitmap(null);
    			}
    			holder.txtFontPreview.setVisibility(View.GONE);
        	}
    		return convertView;
    	}
    }
    
    /**
     * Cached child views of one row, stored as the row's tag by getView.
     */
    static class ViewHolder {
    	ImageView imgFontPreview;
    	TextView lblFontName;
    	TextView txtFavorite;
    	TextView txtFontPreview;
    }
	
	/**
	 * Fetches the catalogue and writes the raw response bytes to goodies/font_list, which is later
	 * read and split into lines. It returns the number of bytes written, or 0 after any exception,
	 * with the exception text saved under a preference key for its type. DownloadFontList calls it
	 * from doInBackground.
	 */
	private int downloadFontList() {
		try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	setTitle("Sending Request...");
                }
            });
			try {
				URL u = new URL("http://downloads.example/goodies/font_list.zip");
				HttpURLConnection c = (HttpURLConnection) u.openConnection();
				c.setRequestMethod("GET");
				c.setDoOutput(false);
				c.connect();
				// getContentLength returns -1 when the server sends no length, which leaves the
				// bar without a usable maximum.
				pbDownloadFont.setMax(c.getContentLength());
				pbDownloadFont.setProgress(0);
				// Same file as sdCardGoodies + "font_list", built from the mount point directly.
				FileOutputStream f = new FileOutputStream(new File(strSdCardMountPoint + "/goodies/font_list"));
	        	runOnUiThread(new Runnable() {
	        		@Override
	        		public void run() {
	        			setTitle("Now Downloading List...");
	        		}
	        	});
				InputStream in = c.getInputStream();
				byte[] buffer = new byte[8192]; //that is 8KB of data
				int len1 = 0;
				int bytesRead = 0;
				// read returns -1 at end of stream, and chunks can be shorter than the buffer. For
				// example, a 20000-byte body can arrive as 8192, 8192 and 3616 bytes, giving
				// bytesRead = 20000.
				while ((len1 = in.read(buffer)) != -1) {
					f.write(buffer, 0, len1);
					bytesRead += len1;
					pbDownloadFont.setProgress(bytesRead);
				}
				f.close();
				in.close();
				c.disconnect();
	        	runOnUiThread(new Runnable() {
	        		@Override
	        		public void run() {
	        			pbDownloadFont.setVisibility(View.GONE);
	        			setTitle(strMainTitle);
	        		}
	        	});
	        // A nonzero return is what DownloadFontList treats as success before it re-reads the
	        // file.
	        return bytesRead;
			}catch (MalformedURLException e) {
				prefs.edit().putString("font_installer_download_font_list_malformed_url_error", e.toString()).commit();
			} catch (IOException e) {
				prefs.edit().putString("font_installer_download_font_list_io_error", e.toString()).commit();
			}
		} catch (Exception e) {
			prefs.edit().putString("font_installer_download_font_list_exception_error", e.toString()).commit();
		}
		// Reached only after an exception has been caught and recorded.
		return 0;
	}
	
	/**
	 * Decides whether the cached list is stale by comparing the server's Content-Length header
	 * with the local file size, without reading the body. For example, 20480 on the server against
	 * 20000 locally opens the prompt. A missing local file has length 0, and a length of -1 from
	 * the server never equals a file size, so both cases also open the prompt.
	 */
	private int checkForNewFonts() {
		try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	setTitle("Checking for new Fonts...");
                }
            });
			try {
				URL u = new URL("http://downloads.example/goodies/font_list.zip");
				HttpURLConnection c = (HttpURLConnection) u.openConnection();
				c.setRequestMethod("GET");
				c.setDoOutput(false);
				c.connect();
				// If length of new font list != local font list
				if (c.getContentLength() != new File(strSdCardMountPoint + "/goodies/font_list").length()) {
		            // This runs on a worker thread, so the dialog is built on the UI thread.
		            runOnUiThread(new Runnable() {
		                @Override
		                public void run() {
		                	new AlertDialog.Builder(system_goodies_font_installer.this)
		                    .setTitle("Update Font List")
		                    .setMessage("Your current Font List doesn't match Current Font List Online.\n\nWould you like to Update Now?")
		                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog, int whichButton) {
		                            prefs.edit().putString("font_installer_font_list_last_update", now()).commit();
		                            downloading = true;
		                            pbDownloadFont.setVisibility(View.VISIBLE);
		                            // AsyncTask.execute has to be called on the UI thread, which
		                            // the dialog click guarantees.
		                            new DownloadFontList().execute();
		                        }
		                    })
		                    .show();
		                }
		            });
				}
				c.disconnect();
			}catch (MalformedURLException e) {
				prefs.edit().putString("font_installer_download_check_new_fonts_malformed_url_error", e.toString()).commit();
			} catch (IOException e) {
				prefs.edit().putString("font_installer_download_check_new_fonts_io_error", e.toString()).commit();
			}
		} catch (Exception e) {
			prefs.edit().putString("font_installer_download_check_new_fonts_exception_error", e.toString()).commit();
		}
		// The title is restored on every path, and the method always returns 0 whether or not a
		// prompt was shown.
		runOnUiThread(new Runnable() {
			public void run() {
				setTitle(strMainTitle);
			}
		});
		return 0;
	}

	/**
	 * Downloads fonts/<fontName>.zip to destFont and reports progress through
	 * dialogProgressBarDownload and the title. It returns the bytes written, or 0 after a
	 * malformed URL or an I/O error. Other runtime exceptions are not caught here and propagate to
	 * the calling thread.
	 */
	private int downloadFont(String fontName, String destFont) {
        runOnUiThread(new Runnable() {
        	@Override
        	public void run() {
        		setTitle("Sending request...");
        	}
        });
		try {
			URL u = new URL("http://downloads.example/goodies/fonts/" + fontName + ".zip");
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			c.setRequestMethod("GET");
			c.setDoOutput(false);
			c.connect();
	        // Kept final so the UI runnables can capture the total size.
	        final int intFontSize = c.getContentLength();
	        	FileOutputStream f = new FileOutputStream(new File(destFont));
	            runOnUiThread(new Runnable() {
	            	@Override
	            	public void run() {
	            		dialogProgressBarDownload.setMax(intFontSize);
	            		dialogProgressBarDownload.setProgress(0);
	            		setTitle("Now Downloading Font...");
	            	}
	            });
	            InputStream in = c.getInputStream();
	            byte[] buffer = new byte[8192]; //that is 8KB of data
	            int len1 = 0;
	            int br = 0;
	            while ((len1 = in.read(buffer)) != -1) {
	                f.write(buffer, 0, len1);
	                br += len1;
	        		// The anonymous runnable can only capture a final local, so the running total
	        		// is copied for each chunk. For example, intBr 40960 with a size of 102400
	        		// shows "Downloaded: 40kB of 100kB", because integer division truncates.
	        		final int intBr = br;
	                runOnUiThread(new Runnable() {
		                @Override
		                public void run() {
		                	setTitle("Downloaded: " + String.valueOf(intBr / 1024) + "kB of " + String.valueOf(intFontSize / 1024) + "kB");
		                	dialogProgressBarDownload.setProgress(intBr);
		                }
		            });
	            }
	            f.close();
	            in.close();
	            c.disconnect();
	            runOnUiThread(new Runnable() {
	            	@Override
	            	public void run() {
	            		setTitle(strMainTitle);
	            	}
	            });
	            return br;
		} catch (MalformedURLException e) {
			prefs.edit().putString("font_installer_download_font_malformed_url_error", e.toString()).commit();
		} catch (IOException e) {
			prefs.edit().putString("font_installer_download_font_io_error", e.toString()).commit();
		}
		return 0;
	}
	
	/**
	 * Saves previews/<fontName> from the server as <dest>/<fontName>.png, creating the directory
	 * first. It skips the download when a file of exactly the advertised size already exists. It
	 * returns the bytes written, or 0 when skipped or after an exception.
	 */
	private int downloadFontPreview(String fontName, String destFontPreview) {
		final String tmpFontName = fontName;
		if (!new File(destFontPreview).isDirectory()) {
			new File(destFontPreview).mkdirs();
		}
        runOnUiThread(new Runnable() {
        	@Override
        	public void run() {
        		setTitle(tmpFontName);
        	}
        });
		try {
			URL u = new URL("http://downloads.example/goodies/fonts/previews/" + tmpFontName);
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			c.setRequestMethod("GET");
			c.setDoOutput(false);
			c.connect();
			final int intFontSize = c.getContentLength();
			pbDownloadFont.setMax(intFontSize);
			pbDownloadFont.setProgress(0);
			// createNewFile returns true only when the file did not exist, and then the size test
			// is skipped. For example, an existing 5120-byte file with a Content-Length of 5120 is
			// skipped, while 6000 re-downloads over it. A -1 length never matches, so the file is
			// fetched again.
			if (new File(destFontPreview, tmpFontName + ".png").createNewFile() || new File(destFontPreview, tmpFontName + ".png").length() != intFontSize) {
				FileOutputStream f = new FileOutputStream(new File(destFontPreview, tmpFontName + ".png"));
	            runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                    setTitle("Now Downloading " + tmpFontName + " Preview...");
	                }
	            });
	            InputStream in = c.getInputStream();
	            byte[] buffer = new byte[8192]; //that is 8KB of data
	            int len1 = 0;
	            int br = 0;
	            // bytesRead drives the progress bar and br is the value returned. Both grow by the
	            // same amounts.
	            int bytesRead = 0;
	            while ((len1 = in.read(buffer)) != -1) {
	                f.write(buffer, 0, len1);
	                bytesRead += len1;
	                br += len1;
	        		final int intBr = br;
	                runOnUiThread(new Runnable() {
		                @Override
		                public void run() {
		                	setTitle("Downloaded: " + String.valueOf(intBr / 1024) + "kB");
		                }
		            });
	                pbDownloadFont.setProgress(bytesRead);
	            }
	            f.close();
	            in.close();
	            c.disconnect();
	            runOnUiThread(new Runnable() {
	            	@Override
	            	public void run() {
	            		pbDownloadFont.setVisibility(View.GONE);
	            		setTitle(strMainTitle);
	            	}
	            });
	            return br;
			}
			// Preview already current: the connection is closed and 0 is returned, the same value
			// callers get after a failure.
			c.disconnect();
			return 0;
		} catch (MalformedURLException e) {
			prefs.edit().putString("font_installer_download_font_preview_malformed_url_error", e.toString()).commit();
		} catch (IOException e) {
			prefs.edit().putString("font_installer_download_font_preview_io_error", e.toString()).commit();
		} catch (Exception e) {
			prefs.edit().putString("font_installer_download_font_preview_exception_error", e.toString()).commit();
		}
		// Reached only from the catch blocks, to hide the bar and restore the title.
		runOnUiThread(new Runnable() {
        	@Override
        	public void run() {
        		pbDownloadFont.setVisibility(View.GONE);
        		setTitle(strMainTitle);
        	}
		});
		return 0;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.system_goodies_font_installer);

        lv = (ListView) findViewById(R.id.system_goodies_font_installer_listview_font_previews);
        prefs = getSharedPreferences("com.garnoria.absolute.system", Context.MODE_PRIVATE);
        prefs_font_installer = getSharedPreferences("font_installer_preferences", Context.MODE_PRIVATE);
        
        String tmpCheckSystemRW = "";
        // The RW check result is saved in preferences. On failure the user is told, the stored
        // version code is reset to 0, and setup still goes on so fonts can be browsed and
        // downloaded.
        if (RunCommand.checkSystemRW(true, null, null)) {
        	tmpCheckSystemRW = "PASS";
        	prefs.edit().putBoolean("system_rw_allowed", true).commit();
        } else {
        	new AlertDialog.Builder(system_goodies_font_installer.this)
            .setTitle("ERROR! SYSTEM NOT MOUNTABLE!")
            .setMessage("Your Device's /system is not able to be mounted RW(Read/Write)\n\nYou need to NAND Unlock(S-OFF) Your Device to use this app!\nYou'll be able to DL Fonts But not install them to /system\n\nEmail me @ contact@example.com\nTo see if I can help you\n\nThanks :)")
            .setPositiveButton(android.R.string.ok, null)
            .show();
        	prefs.edit().putInt("font_installer_version_code", 0).commit();
			prefs.edit().putBoolean("system_rw_allowed", false).commit();
			tmpCheckSystemRW = "FAIL";
        }
        // The device name is asked of RunCommand only while the cached value is still "unknown",
        // and the answer is stored for later launches.
        strDevice = prefs.getString("device", "unknown");
        if (strDevice.compareTo("unknown") == 0) {
        	strDevice = RunCommand.getDevice();
        	prefs.edit().putString("device", strDevice).commit();
        }
        // Kept so the download methods can restore this title after showing progress text.
        strMainTitle = "(device:" + strDevice + ")" + "(/system RW access:" + tmpCheckSystemRW + ")";
        setTitle("(device:" + strDevice + ")" + "(/system RW access:" + tmpCheckSystemRW + ")");

        
        pbDownloadFont = (ProgressBar) findViewById(R.id.pbDownloadFont);
        pbDownloadFont.setVisibility(View.GONE);
        
		// Only the first element is checked. When it is false, sdCardGoodies stays null and the
		// rest of setup, including the list listeners, is skipped.
		boolean[] checkSdAvailableWriteable = RunCommand.checkSdStorage();
		strSdCardMountPoint = Environment.getExternalStorageDirectory().toString();
        if (!checkSdAvailableWriteable[0]) {
			Toast.makeText(system_goodies_font_installer.this, strSdCardMountPoint + "/ is Unavailable or Mounted! App will now Exit!", Toast.LENGTH_SHORT).show();
        } else {
            sdCardGoodies = strSdCardMountPoint + "/goodies/";
            // mkdirs also creates missing parents, so creating goodies/fonts/ creates goodies/ as
            // well.
            if (!new File(sdCardGoodies).isDirectory()) {
            	new File(sdCardGoodies + "fonts/").mkdirs();
            }
            if (!new File(sdCardGoodies + "fonts/").isDirectory()) {
            	new File(sdCardGoodies + "fonts/").mkdirs();
            }
            if (!new File(sdCardGoodies + "tmp/").isDirectory()) {
            	new File(sdCardGoodies + "tmp/").mkdirs();
            }
    		// A .nomedia file tells the Android media scanner to skip the folder, so preview PNGs
    		// stay out of gallery apps. mkdirs runs first because createNewFile fails when the
    		// parent directory is missing.
    		if (!new File(sdCardGoodies + "previews/fonts", ".nomedia").isFile()) {
    			new File(sdCardGoodies + "previews/fonts/").mkdirs(); // Make path if !exist
    			File file = new File(sdCardGoodies + "previews/fonts", ".nomedia");
    			try {
					file.createNewFile();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
    		}
    		int intVersionCode = prefs.getInt("font_installer_version_code", 0);
    		if (intVersionCode != FONT_INSTALLER_VERSION) {
    			prefs.edit().putInt("font_installer_version_code", FONT_INSTALLER_VERSION).commit();
    		}
            
            // Get Current Installed Font Name
			String strCurrentInstallFilename = prefs.getString("font_installer_installed_font_name", "DroidSans.ttf");
			// If starts with Arial
			if (strCurrentInstallFilename.startsWith("Arial")) {
				isDroidSans = false;
				isArial = true;
				isSjSans = false;
				Toast.makeText(system_goodies_font_installer.this, "MIUI ROM Set (Using Arial.ttf)\nChange Settings in Menu to Change File Naming Convention", Toast.LENGTH_LONG).show();
				// Else if starts with SJSans // For LG Optimus Stock Fonts
			} else if (strCurrentInstallFilename.startsWith("SJSans")) {
				isDroidSans = false;
				isArial = false;
				isSjSans = true;
				Toast.makeText(system_goodies_font_installer.this, "SJSans Set (Using SJSans.ttf)\nChange Settings in Menu to Change File Naming Convention", Toast.LENGTH_LONG).show();
			} else if (strCurrentInstallFilename.startsWith("DroidSans")) {
				isDroidSans = true;
				isArial = false;
				isSjSans = false;
			}

	        // Download the font list if there is no usable local copy
            if (!new File(sdCardGoodies + "font_list").isFile() || new File(sdCardGoodies + "font_list").length() <= 1) {
            	prefs.edit().putString("font_installer_font_list_last_update", now()).commit();
    			// Download Font List
    			downloading = true;
            	pbDownloadFont.setVisibility(View.VISIBLE);
    			new DownloadFontList().execute();
            } else { // Else load old list - so even if server down.
            	pbDownloadFont.setVisibility(View.GONE);
				String tmpBuff = RunCommand.ReadFromFile(sdCardGoodies + "font_list");
				// Lines are split on CRLF and entries of length 1 or less are dropped. For
				// example, "Alpha\r\nB\r\nBeta" keeps Alpha and Beta, and String.split already
				// removes trailing empty strings.
				items = tmpBuff.split("\r\n");
				ArrayList<String> tmpp = new ArrayList<String>();
				if (items != null && items.length > 0) {
            	  for (int y = 0; y < items.length; y++) {
            		  if (items[y].length() > 1) {
            			  tmpp.add(items[y]);
            		  }
            	  }
				} else {
					items = new String[]{"empty"};
				}
				adapterFontList = tmpp;
	            lv.setAdapter(new FontListAdapter(system_goodies_font_installer.this, adapterFontList));
			    downloading = false;
			    pbDownloadFont.setProgress(8);
            }

            // Track flinging so the adapter can skip loading typefaces while scrolling fast
            lv.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (scrollState != SCROLL_STATE_FLING) {
                    	isFlinging = false;
                        lv.invalidateViews();
                    } else {
                    	isFlinging = true;
                    }
                }
            });
            
        	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        	@Override
	        	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
	        		// The name is read from adapterFontList at the clicked position, which matches
	        		// the adapter currently on screen.
	        		fontToInstall = adapterFontList.get(position);

	        		final Dialog dialogInstall = new Dialog(system_goodies_font_installer.this);
	        		dialogInstall.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        		dialogInstall.setContentView(R.layout.system_goodies_font_installer_install_dialog);
	        		TextView txtViewFontLabel = (TextView) dialogInstall.findViewById(R.id.system_goodies_font_installer_install_dialog_item_txtview_font_label);
	        		final CheckBox chkboxFavoriteIt = (CheckBox) dialogInstall.findViewById(R.id.system_goodies_font_installer_install_dialog_item_checkbox_favorite_it);
	        		// Pointing the shared field at this dialog's bar makes downloadFont update
	        		// this dialog.
	        		dialogProgressBarDownload = (ProgressBar) dialogInstall.findViewById(R.id.system_goodies_font_installer_install_dialog_item_progressbar_download);
	        		dialogProgressBarDownload.setVisibility(View.GONE);
	        		Button btnInstall = (Button) dialogInstall.findViewById(R.id.system_goodies_font_installer_install_dialog_item_btnview_install);
	        		Button btnDownload = (Button) dialogInstall.findViewById(R.id.system_goodies_font_installer_install_dialog_item_btnview_download);
	        		txtViewFontLabel.setText(fontToInstall);
	        		if (prefs_font_installer.getBoolean(fontToInstall, false)) {
	        			chkboxFavoriteIt.setChecked(true);
	        		}
	        		// Checking stores true under the font name and unchecking removes the key. The
	        		// list is redrawn so the row's favourite marker updates at once.
	        		chkboxFavoriteIt.setOnClickListener(new View.OnClickListener() {
			        	@Override
			            public void onClick(View v) {
			        		if (chkboxFavoriteIt.isChecked()) {
			        			prefs_font_installer.edit().putBoolean(fontToInstall, true).commit();
			        		    lv.invalidateViews();
			        		} else {
			        			prefs_font_installer.edit().remove(fontToInstall).commit();
			        		    lv.invalidateViews();
			        		}
			        	}
	        		});
	        		// Installs only when the pack folder holds DroidSans.ttf. The shell copies run
	        		// synchronously on the UI thread, then the reboot prompt is shown.
	        		btnInstall.setOnClickListener(new View.OnClickListener() {
	        	        @Override
	        	        public void onClick(android.view.View v) {
	        	        	// Check if has Droid Sans!
	        	    		if (new File(sdCardGoodies + "fonts/" + fontToInstall, "DroidSans.ttf").isFile()) {
	        	    			lastInstalledFont = fontToInstall;
	        	    			prefs.edit().putString("font_installer_last_installed_font", fontToInstall).commit();
	        		    		// Check MIUI
	        		    		if (isArial) {
	    	    					// Each listing entry whose name contains "DroidSans.ttf" is
	    	    					// copied with "DroidSans" replaced by "Arial", so
	    	    					// DroidSans.ttf becomes /system/fonts/Arial.ttf.
	    	    					// "DroidSans-Bold.ttf" does not contain that string and is not
	    	    					// copied.
	    	    					String tmp = RunCommand.getDirectoryListShort(sdCardGoodies + "fonts/" + fontToInstall);
	                    			if (tmp != null) {
	                    				String[] fonts = tmp.split("\n");
	        		    				for (String tmpFont : fonts) {
	        		    					if (tmpFont.contains("DroidSans.ttf")) {
	        			        				RunCommand.runSystemReturn("cp -fR " + shellQuote(sdCardGoodies + "fonts/" + fontToInstall + "/" + tmpFont) + " " + shellQuote("/system/fonts/" + tmpFont.replace("DroidSans", "Arial")), true, true, null, null);
	        		    					}
	        		    				}
	        			        		// 644 gives the owner read-write access and everyone else
	        			        		// read access.
	        			        		RunCommand.runSystemReturn("chmod 644 /system/fonts/*", true, true, null, null);
	        	        			}
	        			        } else if (isDroidSans) {
	    	        				// All .ttf files keep their names. The glob sits outside the
	    	        				// quoted folder path so the shell expands it.
	    	        				RunCommand.runSystemReturn("cp -fR " + shellQuote(sdCardGoodies + "fonts/" + fontToInstall + "/") + "*.ttf /system/fonts/", true, true, null, null);
	    	        				RunCommand.runSystemReturn("chmod 644 /system/fonts/*", true, true, null, null);
	        			        } else if (isSjSans) {
	    	    					// DroidSans.ttf goes to SJSans.ttf, DroidSans-Bold.ttf to
	    	    					// SJSans-Bold.ttf, and Clockopia.ttf keeps its name. Any other
	    	    					// entry is skipped. The bold name does not contain
	    	    					// "DroidSans.ttf", so it reaches the second test.
	    	    					String tmp = RunCommand.getDirectoryListShort(sdCardGoodies + "fonts/" + fontToInstall);
	                    			if (tmp != null) {
	                    				String[] fonts = tmp.split("\n");
	        		    				for (String tmpFont : fonts) {
	        		    					if (tmpFont.contains("DroidSans.ttf")) {
		        		    					RunCommand.runSystemReturn("cp -f " + shellQuote(sdCardGoodies + "fonts/" + fontToInstall + "/" + tmpFont) + " " + shellQuote("/system/fonts/" + tmpFont.replace("DroidSans", "SJSans")), true, true, null, null);
	        		    					} else if (tmpFont.contains("DroidSans-Bold.ttf")) {
		        		    					RunCommand.runSystemReturn("cp -f " + shellQuote(sdCardGoodies + "fonts/" + fontToInstall + "/" + tmpFont) + " " + shellQuote("/system/fonts/" + tmpFont.replace("DroidSans-Bold", "SJSans-Bold")), true, true, null, null);
	        		    					} else if (tmpFont.contains("Clockopia.ttf")) {
		        		    					RunCommand.runSystemReturn("cp -f " + shellQuote(sdCardGoodies + "fonts/" + fontToInstall + "/" + tmpFont) + " " + shellQuote("/system/fonts/" + tmpFont), true, true, null, null);
	        		    					}
	        		    				}
	        			        		RunCommand.runSystemReturn("chmod 644 /system/fonts/*", true, true, null, null);
	        	        			}
	        		    		}
	        		    		// Redraws so the newly installed font gets the highlighted row.
	        		    		lv.invalidateViews();
	        		    	    AlertDialog.Builder dialogAlertReboot = new AlertDialog.Builder(system_goodies_font_installer.this);
	        		    	    dialogAlertReboot = new AlertDialog.Builder(system_goodies_font_installer.this);
	        		    	    dialogAlertReboot
	        	        	       .setMessage("Reboot to apply system font?")
	        	        	       .setPositiveButton("Yes", dialogReboot)
	        	        	       .setNegativeButton("No", dialogReboot)
	        	        	       .show();
	        	    		}
	        		    	else {
	        		    		Toast.makeText(system_goodies_font_installer.this, "Please Download the Font First.", Toast.LENGTH_LONG).show();
	        		    	}
	        	        }
	        		});
	        		// Downloads on a worker thread because network calls are not allowed on the UI
	        		// thread. The zip is extracted into goodies/fonts/ only when some bytes
	        		// arrived, and Install then looks for fonts/<name>/DroidSans.ttf. The bar is
	        		// hidden on the UI thread whatever the result.
	        		btnDownload.setOnClickListener(new View.OnClickListener() {
	        	        @Override
	        	        public void onClick(android.view.View v) {
                			dialogProgressBarDownload.setVisibility(View.VISIBLE);
            				new Thread(new Runnable() {
            					public void run() {
            				        // download & extract
                    				if (downloadFont(fontToInstall, sdCardGoodies + "tmp/" + fontToInstall + ".zip") > 0) {
    				        			RunCommand.ExtractZip(sdCardGoodies + "tmp/" + fontToInstall + ".zip", sdCardGoodies + "fonts/");
                    				}
                    	        	runOnUiThread(new Runnable() {
			            				public void run() {
			            					dialogProgressBarDownload.setVisibility(View.GONE);
			            					lv.invalidateViews();
			            				}
                    	        	});
            					}
            				}).start();
	        	        }
	        		});
	        		dialogInstall.show();
	        	}
        	});

        	// Check for new fonts thread if donwloading is false
        	if (!downloading) {
        		// Thread to compare the online font list with the local one
        		new Thread(new Runnable() {
        			public void run() {
        				checkForNewFonts();
        			}
        		}).start();
            }
            
            // Check if font previews exist if font list exists
            if (!new File(sdCardGoodies + "previews/fonts/").isDirectory()) {
	    		new Thread(new Runnable() { // Waits for the font list, then offers to download all previews
	    			public void run() {
                        // Polls every 500 ms. DownloadFontList clears the flag in both
                        // doInBackground and onPostExecute.
                        while (downloading) {
                            try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
                        }
			            // Create Dirs for Thumbnails
		    			if (!new File(sdCardGoodies + "previews/fonts/").isDirectory()) { // Make path if !exist
	    					new File(sdCardGoodies + "previews/fonts/").mkdirs();
		    			}
		    			File file = new File(sdCardGoodies + "previews/fonts", ".nomedia");
		    			try {
	    					file.createNewFile();
	    				} catch (IOException e) {
	    					e.printStackTrace();
	    				}
		    		    runOnUiThread(new Runnable() {
		    				public void run() {
			        	        // Prompt if user wants to download font previews
			        	        AlertDialog.Builder dialogAlertPreviews = new AlertDialog.Builder(system_goodies_font_installer.this);
			        	        dialogAlertPreviews.setTitle("Download Previews?")
			        	        .setMessage("You currently don't have Font Previews Downloaded.\n\nWould you like to download now?\n\nIt'll take about 3mins depending on Network Speeds.")
			        	        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			        	            public void onClick(DialogInterface dialog, int whichButton) {
			        	            	new Thread(new Runnable() {
			        	            		public void run() {
			        	            	    	// Only go if the font list exists
				        	                	if (new File(sdCardGoodies, "font_list").isFile()) {
				        	        				String tmpBuff = RunCommand.ReadFromFile(sdCardGoodies + "font_list");
				        	        				String[] tmp = tmpBuff.split("\r\n");
					    	        	        	int x = 0;
					    	        	        	for (String tmpPreview : tmp) {
						    	        	        	// x goes from 0 to 15 and is reset after a redraw,
						    	        	        	// so the list refreshes after the 16th, 32nd and
						    	        	        	// later previews. For example, on the 16th call x is
						    	        	        	// already 15.
						    	        	        	downloadFontPreview(tmpPreview, sdCardGoodies + "previews/fonts/");
						    	        	        	if (x == 15) {
						    	        	                runOnUiThread(new Runnable() {
							    		    	        		public void run() {
						    	        	                		lv.invalidateViews();
						    	        	                	}
						    	        	                });
						    	        	        		x = 0;
						    	        	        	} else {
						    	        	        		++x;
						    	        	        	}
					    	        	        	}
					    	        	        	// Set once the loop ends, even if some individual
					    	        	        	// previews failed.
					    	        	        	prefs.edit().putBoolean("font_installer_previews_downloaded", true).commit();
				        	                	} else {
				        	                		prefs.edit().putBoolean("font_installer_previews_downloaded", false).commit();
				        	                	}
			        	            		}
			        	            	}).start();
			        	            }
			        	        })
			        	        .show();
		    				}
		    		    });
	    			}
	            }).start();
            } else {
            	// Previews exist: once no download is running, compare the list with the PNG files
            	// and offer to fetch only the missing ones.
            	new Thread(new Runnable() {
            		public void run() {
            			while (true) {
		            		if (!downloading) {
				            	// Check If All Fonts Previews Exist on Startup
			            	    String strCurrentFonts = RunCommand.ReadFromFile(sdCardGoodies + "font_list");
			            	    File[] fileListCurrentFontsPreviews = new File(sdCardGoodies + "previews", "fonts").listFiles();
			            	    // Names are joined as "A.png:B.png:". A match is searched as ":" +
			            	    // name + ".png:" inside ":" + that string, so "A" does not falsely
			            	    // match "XA.png".
			            	    String strCurrentFontsPreviews = ""; // can't start as null.
	                    		ArrayList<String> arrayFontListMissingPreviews = new ArrayList<String>();
			            	    for (File fTmp : fileListCurrentFontsPreviews) {
			            	    	strCurrentFontsPreviews += fTmp.getName() + ":";
			            	    }
			            	    // Nothing is prompted when the list could not be read or the
			            	    // preview directory is empty.
			            	    if (strCurrentFonts != null && fileListCurrentFontsPreviews.length > 0) {
			        				for (String tmpStr : strCurrentFonts.split("\r\n")) {
			        					// Entries of length 1 or less are ignored, as in the
			        					// cached-list loader.
			        					if (tmpStr.length() > 1 && !(":" + strCurrentFontsPreviews).contains(":" + tmpStr + ".png:")) {
			        						arrayFontListMissingPreviews.add(tmpStr);
			        					}
			        				}
			        				final int arraySize = arrayFontListMissingPreviews.size();
			            	    	if (arraySize > 0) {
			            	    		final ArrayList<String> finalMissingPreviews = arrayFontListMissingPreviews;
					        			runOnUiThread(new Runnable() {
					    					@Override
					    					public void run() {
					        	                // Prompt if user wants to download font previews
					        	                new AlertDialog.Builder(system_goodies_font_installer.this)
					        	                .setTitle("" + String.valueOf(arraySize) + " Font Previews need Downloaded.")
					        	                .setMessage("Would you like to download them now?")
					        	                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					        	                    public void onClick(DialogInterface dialog, int whichButton) {
					        	            	    			new Thread(new Runnable() {
					        	            	    				public void run() {
										        	            	    	int x = 0;
										        	            	    	for (int index = 0; index < arraySize; index++) {
										    	        	        	    	downloadFontPreview(finalMissingPreviews.get(index), sdCardGoodies + "previews/fonts/");
										        	        		    		if (x == 15) {
										        	        		    				runOnUiThread(new Runnable() {
										        	        		    					@Override
										        	        		    					public void run() {
										        	        		    						lv.invalidateViews();
										    	        	                			}
										        	        		    				});
										        	        			        	x = 0;
										        	        		    		} else {
										        	        			        	++x;
										        	        		    		}
										        	        	            }
									        	            	    	runOnUiThread(new Runnable() {
				        	        		    						@Override
				        	        		    						public void run() {
				        	        		    							lv.invalidateViews();
					    	                	                	}
									        	            	    	});
					        	            	    				}
										    	            	}).start();
					        	                    }
					        	                })
					        	                .show();
					    					}
					    				});
			            	    	}
			            	    }
			            	    // Ends the polling loop after one comparison.
			            	    return;
		            		}
	            			try {
								Thread.sleep(500);
							} catch (InterruptedException e) {}
            			}
            		}
	            }).start();
            }
		    
            // Counts every entry in goodies/fonts, folders and files alike, but only while the
            // stored count is still 0. The settings dialog shows this number.
            if (strSdCardMountPoint != null && prefs.getInt("installed_fonts_count", 0) == 0) {
            	File fontList = new File(strSdCardMountPoint + "/goodies/fonts/");
            	if (fontList.isDirectory()) {
            		String[] strFontList = fontList.list();
            		if (strFontList != null) {
		                int fontCount = strFontList.length;
		                prefs.edit().putInt("installed_fonts_count", fontCount).commit();
            		}
                }
            }

            // Loaded last, default "none". The adapter compares row names against it.
            lastInstalledFont = prefs.getString("font_installer_last_installed_font", "none");
        }
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    }
    
    /**
     * Downloads fontToInstall, extracts it, clears goodies/tmp, copies the fonts under the current
     * naming convention, and reports success by comparing file sizes between the pack and
     * /system/fonts.
     */
    public class DownloadFont extends AsyncTask<Void, Void, Boolean> {
        
        private final ProgressDialog dialog = new ProgressDialog(system_goodies_font_installer.this);
        
        @Override
        protected Boolean doInBackground(Void... params) {
			if (downloadFont(fontToInstall, sdCardGoodies + "tmp/" + fontToInstall + ".zip") > 0) {
    			RunCommand.ExtractZip(sdCardGoodies + "tmp/" + fontToInstall + ".zip", sdCardGoodies + "fonts/");
        		if (isArial) {
                    String tmp = RunCommand.getDirectoryListShort(sdCardGoodies + "fonts/" + fontToInstall);
                    RunCommand.runSystemReturn("rm -f " + sdCardGoodies + "tmp/*", true, false, null, null);
        			if (tmp != null) {
        				String[] fonts = tmp.split("\n");
        				for (String font : fonts) {
        					if (font.contains("DroidSans.ttf")) {
        						String tmpReturn = RunCommand.runSystemReturn("cp -f " + shellQuote(sdCardGoodies + "fonts/" + fontToInstall + "/" + font) + " " + shellQuote("/system/fonts/" + font.replace("DroidSans", "Arial")), true, true, null, null);
        		        		RunCommand.runSystemReturn("chmod 644 /system/fonts/*", true, true, null, null);
        		        		// Equal lengths count as a successful copy. Otherwise the shell
        		        		// output is saved in preferences. The method returns at the first
        		        		// DroidSans.ttf entry found.
        		        		if (new File(sdCardGoodies + "fonts/" + fontToInstall, font).length() == new File("/system/fonts", "Arial.ttf").length()) {
        		            		return true;
        		        		} else {
        		        			prefs.edit().putString("font_installer_copying_fonts_to_system_miui_error", tmpReturn).commit();
        		        			return false;
        		        		}
        					}
        				}
        				// Reached when the listing has no entry containing "DroidSans.ttf".
        				return true;
        			} else {
        				return false;
        			}
        		} else if (isDroidSans) {
    				String tmpReturn = RunCommand.runSystemReturn("cp -fR " + shellQuote(sdCardGoodies + "fonts/" + fontToInstall + "/") + "*.ttf /system/fonts", true, true, null, null);
    				RunCommand.runSystemReturn("chmod 644 /system/fonts/*", true, true, null, null);
                    RunCommand.runSystemReturn("rm -f " + sdCardGoodies + "tmp/*", true, false, null, null);
    				// Only DroidSans.ttf is checked, against the copy of the same name in
    				// /system/fonts.
    				if (new File(sdCardGoodies + "fonts/" + fontToInstall, "DroidSans.ttf").length() == new File("/system/fonts", "DroidSans.ttf").length()) {
    					return true;
    				} else {
    					prefs.edit().putString("font_installer_copying_fonts_to_system_error", tmpReturn).commit();
    					return false;
    				}
        		} else if (isSjSans) {
        			String tmp = RunCommand.getDirectoryListShort(sdCardGoodies + "fonts/" + fontToInstall);
                    RunCommand.runSystemReturn("rm -f " + sdCardGoodies + "tmp/*", true, false, null, null);
        			if (tmp != null) {
        				String[] fonts = tmp.split("\n");
        				// Each matching branch returns, so the loop ends at the first listing
        				// entry that matches any of the three names, and only that copy is
        				// checked.
        				for (String tmpFont : fonts) {
        					if (tmpFont.contains("DroidSans.ttf")) {
            					String tmpReturn = RunCommand.runSystemReturn("cp -f " + shellQuote(sdCardGoodies + "fonts/" + fontToInstall + "/" + tmpFont) + " " + shellQuote("/system/fonts/" + tmpFont.replace("DroidSans", "SJSans")), true, true, null, null);
                    			if (new File(sdCardGoodies + "fonts/" + fontToInstall, tmpFont).length() == new File("/system/fonts", "SJSans.ttf").length()) {
                            		return true;
                        		} else {
                        			prefs.edit().putString("font_installer_copying_fonts_to_system_lg_optimus_error", tmpReturn).commit();
                        			return false;
                        		}
        					} else if (tmpFont.contains("DroidSans-Bold.ttf")) {
            					String tmpReturn = RunCommand.runSystemReturn("cp -f " + shellQuote(sdCardGoodies + "fonts/" + fontToInstall + "/" + tmpFont) + " " + shellQuote("/system/fonts/" + tmpFont.replace("DroidSans-Bold", "SJSans-Bold")), true, true, null, null);
                    			if (new File(sdCardGoodies + "fonts/" + fontToInstall, tmpFont).length() == new File("/system/fonts", "SJSans-Bold.ttf").length()) {
                            		return true;
                        		} else {
                        			prefs.edit().putString("font_installer_copying_fonts_to_system_lg_optimus_error", tmpReturn).commit();
                        			return false;
                        		}
        					} else if (tmpFont.contains("Clockopia.ttf")) {
            					String tmpReturn = RunCommand.runSystemReturn("cp -f " + shellQuote(sdCardGoodies + "fonts/" + fontToInstall + "/" + tmpFont) + " " + shellQuote("/system/fonts/" + tmpFont), true, true, null, null);
                    			if (new File(sdCardGoodies + "fonts/" + fontToInstall, tmpFont).length() == new File("/system/fonts", "Clockopia.ttf").length()) {
                            		return true;
                        		} else {
                        			prefs.edit().putString("font_installer_copying_fonts_to_system_lg_optimus_error", tmpReturn).commit();
                        			return false;
                        		}
        					}
        				
        				}
            			RunCommand.runSystemReturn("chmod 644 /system/fonts/*", true, true, null, null);
    					return true;
        			} else {
        				return false;
        			}
        		}
			}
			return false;
        }

        /**
         * Runs on the UI thread before doInBackground. The message depends on curOperation, and
         * then both the dialog and the main bar are shown.
         */
        protected void onPreExecute() {
        	if (curOperation.getOption().compareTo("download") == 0) {
        		this.dialog.setMessage("Downloading " + fontToInstall + " Font");
        	} else if (curOperation.getOption().compareTo("downloadinstall") == 0) {
        		this.dialog.setMessage("Downloading " + fontToInstall + " Font and Installing...");
        	}
            this.dialog.show();
        	pbDownloadFont.setVisibility(View.VISIBLE);
        }

        /**
         * Stores the result first. Toasts and the reboot prompt appear only while the progress
         * dialog is still showing.
         */
        protected void onPostExecute(final Boolean result) {
        	prefs.edit().putBoolean("font_installer_download_result", result).commit();
            if (!result) {
            	if (this.dialog.isShowing()) {
	        		Toast.makeText(system_goodies_font_installer.this, "Failed to Download Font!", Toast.LENGTH_SHORT).show();
            		this.dialog.dismiss();
            	}
            } else {
            	pbDownloadFont.setVisibility(View.INVISIBLE);
            	if (this.dialog.isShowing()) {
            		if (curOperation.getOption().compareTo("download") == 0) {
            			Toast.makeText(system_goodies_font_installer.this, fontToInstall + " Font Download Complete", Toast.LENGTH_SHORT).show();
            		} else if (curOperation.getOption().compareTo("downloadinstall") == 0) {
            	        AlertDialog.Builder dialogAlertReboot = new AlertDialog.Builder(system_goodies_font_installer.this);
            	        dialogAlertReboot = new AlertDialog.Builder(system_goodies_font_installer.this);
            	        dialogAlertReboot
            		       .setMessage("Reboot to apply system font?")
            		       .setPositiveButton("Yes", dialogReboot)
            		       .setNegativeButton("No", dialogReboot)
            		       .show();
            		}
            		this.dialog.dismiss();
            	}
        	}
        }
    }
    
    /**
     * Shows a progress dialog, downloads the catalogue in the background, re-reads it, and then on
     * the UI thread replaces the list adapter.
     */
    public class DownloadFontList extends AsyncTask<Void, Void, Void> {
        
        private final ProgressDialog dialog = new ProgressDialog(system_goodies_font_installer.this);
        String[] strFontList;
        
        @Override
        protected Void doInBackground(final Void... arg0) {
			// The flag is cleared as soon as bytes are written, which releases the polling threads
			// before onPostExecute runs.
			if (downloadFontList() != 0) {
				downloading = false;
				// Reload Font List
				String tmpBuff = RunCommand.ReadFromFile(sdCardGoodies + "font_list");
				// Unlike the cached-list loader, no length filter is applied here.
				strFontList = tmpBuff.split("\r\n");
			}
            return null;
		}
		@Override
		protected void onPreExecute() {
	        this.dialog.setMessage("Downloading Font List");
	        this.dialog.show();
		}
		@Override
		protected void onPostExecute(final Void unused) { 
			// The bar is hidden and the flag cleared on the UI thread even when the download
			// returned 0.
			pbDownloadFont.setVisibility(View.GONE);
			downloading = false;
			// The adapter is rebuilt only while the dialog is still showing.
			if (this.dialog.isShowing()) {
				// Build Listview of fonts
				ArrayList<String> tmpp = new ArrayList<String>();
				
				if (strFontList != null && strFontList.length > 0) {
		      	  for (int y = 0; y < strFontList.length; y++) {
		      		  tmpp.add(strFontList[y]);
		      	  }
				} else {
					strFontList = new String[]{"empty"};
				}
				adapterFontList = tmpp;
				lv.setAdapter(new FontListAdapter(system_goodies_font_installer.this, adapterFontList));
			    lv.invalidateViews();
			    this.dialog.dismiss();
			}
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.system_goodies_font_installer_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    // Each handled item returns true. Any other id goes to the superclass.
	    switch (item.getItemId()) {
	        case R.id.system_goodies_font_installer_menu_item_download_fonts:
		    	// Switches back to catalogue mode using the cached file. A null read gives a
		    	// single "empty" row.
		    	String tmpBuff = RunCommand.ReadFromFile(sdCardGoodies + "font_list");
				if (tmpBuff != null) {
					items = tmpBuff.split("\r\n");
				} else {
					items = new String[]{"empty"};
				}
				ArrayList<String> tmpp = new ArrayList<String>();
				for (int y = 0; y < items.length; y++) {
					tmpp.add(items[y]);
				}
				
				adapterFontList = tmpp;
				lv.setAdapter(new FontListAdapter(system_goodies_font_installer.this, adapterFontList));
			    lv.invalidate();
	        	downloading = false;
	        	fontToInstall = null;
	        	sdcard = false;
	        	downloadFont = true;
	            return true;
	        case R.id.system_goodies_font_installer_menu_item_downloaded_fonts:
		    	// Downloaded mode lists only folders under goodies/fonts, in sorted order, and
		    	// plain files are skipped.
		    	File[] fileListDownloadedFonts = new File(sdCardGoodies, "fonts").listFiles();
		    	if (fileListDownloadedFonts.length < 1) {
		    		Toast.makeText(system_goodies_font_installer.this, "No Downloaded Fonts Found!", Toast.LENGTH_SHORT).show();
		    	} else {
		    		// Load Downloaded Folders
					tmpp = new ArrayList<String>();
			    	for (File tmpFile : fileListDownloadedFonts) {
			    		if (tmpFile.isDirectory()) {
				    		tmpp.add(tmpFile.getName());
			    		}
			    	}
			    	if (tmpp.size() < 1) {
			    		Toast.makeText(system_goodies_font_installer.this, "No Downloaded Fonts Found!", Toast.LENGTH_SHORT).show();
			    	} else {
			    		Collections.sort(tmpp);
			    		adapterFontList = tmpp;
						lv.setAdapter(new FontListAdapter(system_goodies_font_installer.this, adapterFontList));
					    lv.invalidate();
				    	sdcard = true;
				    	downloadFont = false;
			    	}
		    	}
	            return true;
	        case R.id.system_goodies_font_installer_menu_item_choose_install_filename:
            // Settings dialog: three checkboxes act as one radio group for the install filename,
            // plus a button that installs the stock pack.
            final Dialog dialogSettings = new Dialog(system_goodies_font_installer.this);
            dialogSettings.setCanceledOnTouchOutside(true);
            dialogSettings.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogSettings.setContentView(R.layout.system_goodies_font_installer_settings);
            dialogSettings.show();
            final CheckBox chkboxSetDroidSans = (CheckBox) dialogSettings.findViewById(R.id.system_goodies_font_installer_settings_use_droidsans_ttf);
            final CheckBox chkboxSetArial = (CheckBox) dialogSettings.findViewById(R.id.system_goodies_font_installer_settings_use_arial_ttf);
            final CheckBox chkboxSetSjSans = (CheckBox) dialogSettings.findViewById(R.id.system_goodies_font_installer_settings_use_sjsans_ttf);
	   		Button btnInstallStock = (Button) dialogSettings.findViewById(R.id.system_goodies_font_installer_settings_btn_install_stock_fonts);
	   		TextView txtviewDownloadedFonts = (TextView) dialogSettings.findViewById(R.id.system_goodies_font_installer_settings_installed_fonts_count_description);
   			dialogProgressBarDownload = (ProgressBar) dialogSettings.findViewById(R.id.system_goodies_font_installer_install_dialog_item_progressbar_download);
            
            // Which to check?
            String strCurrentFontName = prefs.getString("font_installer_installed_font_name", "DroidSans.ttf");
			// Exact-name matches here, while onCreate uses prefix matches on the same preference.
			if (strCurrentFontName.compareTo("DroidSans.ttf") == 0) {
    			chkboxSetDroidSans.setChecked(true);
			} else if (strCurrentFontName.compareTo("Arial.ttf") == 0) {
    			chkboxSetArial.setChecked(true);
    			chkboxSetDroidSans.setChecked(false);
    			chkboxSetSjSans.setChecked(false);
			} else if (strCurrentFontName.compareTo("SJSans.ttf") == 0) {
    			chkboxSetSjSans.setChecked(true);
    			chkboxSetArial.setChecked(false);
    			chkboxSetDroidSans.setChecked(false);
			}
			txtviewDownloadedFonts.setText("You have " + String.valueOf(prefs.getInt("installed_fonts_count", 0)) + " Font Packs downloaded on SDCard");
            chkboxSetDroidSans.setOnClickListener(new View.OnClickListener() {
            	@Override
                public void onClick(View v) {
            		// Checking DroidSans unchecks the other two, saves "DroidSans.ttf" and sets
            		// the flags. Clicking it when already checked unchecks it, and it is
            		// re-checked at once so one option always stays selected. The other two
            		// listeners mirror this.
            		if (chkboxSetDroidSans.isChecked()) {
            			if (chkboxSetArial.isChecked()) {
            				chkboxSetArial.setChecked(false);
            			}
            			if (chkboxSetSjSans.isChecked()) {
            				chkboxSetSjSans.setChecked(false);
            			}
            			prefs.edit().putString("font_installer_installed_font_name", "DroidSans.ttf").commit();
        				isDroidSans = true;
        				isArial = false;
        				isSjSans = false;
            		} else {
        				chkboxSetDroidSans.setChecked(true);
            		}
            	}
            	
            });
            chkboxSetArial.setOnClickListener(new View.OnClickListener() {
            	@Override
                public void onClick(View v) {
            		if (chkboxSetArial.isChecked()) {
            			if (chkboxSetDroidSans.isChecked()) {
            				chkboxSetDroidSans.setChecked(false);
            			}
            			if (chkboxSetSjSans.isChecked()) {
            				chkboxSetSjSans.setChecked(false);
            			}
            			prefs.edit().putString("font_installer_installed_font_name", "Arial.ttf").commit();
        				isDroidSans = false;
        				isArial = true;
        				isSjSans = false;
            		} else {
        				chkboxSetArial.setChecked(true);
            		}
            	}
            	
            });
            chkboxSetSjSans.setOnClickListener(new View.OnClickListener() {
            	@Override
                public void onClick(View v) {
            		if (chkboxSetSjSans.isChecked()) {
            			if (chkboxSetDroidSans.isChecked()) {
            				chkboxSetDroidSans.setChecked(false);
            			}
            			if (chkboxSetArial.isChecked()) {
            				chkboxSetArial.setChecked(false);
            			}
            			prefs.edit().putString("font_installer_installed_font_name", "SJSans.ttf").commit();
        				isDroidSans = false;
        				isArial = false;
        				isSjSans = true;
            		} else {
            			chkboxSetSjSans.setChecked(true);
            		}
            	}
            	
            });
            // Installs the stock pack: if it is already extracted it is copied at once on the UI
            // thread. Otherwise it is downloaded, extracted and copied on a worker thread,
            // followed by the reboot prompt.
            btnInstallStock.setOnClickListener(new View.OnClickListener() {
    	        @Override
    	        public void onClick(android.view.View v) {
            		fontToInstall = "DroidSans_Stock_Font";
    	    		// First check if you have Droid Stock Font Sans!
    	    		if (new File(sdCardGoodies + "fonts/" + fontToInstall, "DroidSans.ttf").isFile()) {
    	    			dialogProgressBarDownload.setVisibility(View.VISIBLE);
    	    			// Three steps: 1 before the copy, 2 after the copy, 3 after chmod.
    	    			dialogProgressBarDownload.setMax(3);
    	    			dialogProgressBarDownload.setProgress(1);
	    		        prefs.edit().putString("font_installer_last_installed_font", fontToInstall).commit();
	    				RunCommand.runSystemReturn("cp -fR " + shellQuote(sdCardGoodies + "fonts/" + fontToInstall + "/") + "*.ttf /system/fonts/", true, true, null, null);
	    				dialogProgressBarDownload.setProgress(2);
	    				RunCommand.runSystemReturn("chmod 644 /system/fonts/*", true, true, null, null);
	    				dialogProgressBarDownload.setProgress(3);
        				// Show Rebooter!
	        	        AlertDialog.Builder dialogAlertReboot = new AlertDialog.Builder(system_goodies_font_installer.this);
	        	        dialogAlertReboot = new AlertDialog.Builder(system_goodies_font_installer.this);
	        	        dialogAlertReboot
	        	        	.setMessage("Reboot to apply system font?")
	        	        	.setPositiveButton("Yes", dialogReboot)
	        	        	.setNegativeButton("No", dialogReboot)
	        	        	.show();
	        	        dialogProgressBarDownload.setVisibility(View.GONE);
	    	    		} else {
	            			dialogProgressBarDownload.setVisibility(View.VISIBLE);
	    		    		new Thread(new Runnable() {
	    		    			public void run() {
	    		    				// Download & Extract
	    		    				final boolean downloaded = downloadFont(fontToInstall, sdCardGoodies + "tmp/" + fontToInstall + ".zip") > 0;
	    		        			if (downloaded) {
	    		    	    			// Copies of the fields are taken before extraction, so the
	    		    	    			// copy command uses the same pack and path even if the
	    		    	    			// fields change meanwhile.
	    		    	    			String curFont = fontToInstall;
	    		        		    	String curMountPoint = sdCardGoodies;
	    			        			RunCommand.ExtractZip(sdCardGoodies + "tmp/" + fontToInstall + ".zip", sdCardGoodies + "fonts/");
	    		    	    			prefs.edit().putString("font_installer_last_installed_font", curFont).commit();
        			        			RunCommand.runSystemReturn("cp -fR " + shellQuote(curMountPoint + "fonts/" + curFont + "/") + "*.ttf /system/fonts/", true, true, null, null);
        			        			RunCommand.runSystemReturn("chmod 644 /system/fonts/*", true, true, null, null);
    		        				}
    		        	        	runOnUiThread(new Runnable() {
    					    			public void run() {
    					    				dialogProgressBarDownload.setVisibility(View.GONE);
    					    				// A failed download shows a toast and skips the reboot
    					    				// prompt.
    					    				if (!downloaded) {
    					    					Toast.makeText(system_goodies_font_installer.this, "Failed to Download Font!", Toast.LENGTH_SHORT).show();
    					    					return;
    					    				}
    						    	        AlertDialog.Builder dialogAlertReboot = new AlertDialog.Builder(system_goodies_font_installer.this);
    						    	        dialogAlertReboot = new AlertDialog.Builder(system_goodies_font_installer.this);
    						    	        dialogAlertReboot
    						    	        	.setMessage("Reboot to apply system font?")
    						    	        	.setPositiveButton("Yes", dialogReboot)
    						    	        	.setNegativeButton("No", dialogReboot)
    						    	        	.show();
    						    		}
        	        	        	});
    		    		    	}
    		    	    	}).start();
	    	    		}
    	    		}
                });
	            return true;
	        case R.id.system_goodies_font_installer_menu_item_reboot_device:
	        	// Reboots at once with no confirmation, unlike the install flows.
	        	RunCommand.runSystemReturn(getFilesDir().toString() + "/toolbox reboot", false, false, null, null);
	            return true;
	        case R.id.system_goodies_font_installer_menu_item_sync_previews:
				// Fetches only previews whose PNG is missing, on a worker thread, and redraws
				// after every 16th one as the startup loop does.
				new Thread(new Runnable() {
					public void run() {
						// Download the previews that are missing locally
                    	if (new File(sdCardGoodies, "font_list").isFile()) {
							String tmpBuff = RunCommand.ReadFromFile(sdCardGoodies + "font_list");
							String[] tmp = tmpBuff.split("\r\n");
		    	        	int intUpdatedFontCount = 0;
		    	        	int x = 0;
		    	        	for (String tmpPreview : tmp) {
	    	        	    	if (!new File(sdCardGoodies + "previews/fonts/", tmpPreview + ".png").isFile()) {
		    	        	    	downloadFontPreview(tmpPreview, sdCardGoodies + "previews/fonts/");
		    	        	    	if (x == 15) {
		    	                        runOnUiThread(new Runnable() {
		    		    	        		public void run() {
		    	                        		lv.invalidateViews();
		    	                        	}
		    	                        });
		    	        			        x = 0;
		    	        		    	} else {
		    	        		    		++x;
		    	        		    	}
		    	        			// Counts each missing preview attempted, including attempts
		    	        			// that failed, so the toast reports attempts.
		    	        			intUpdatedFontCount++;
	    	        	    	}
		    	        	}
                			final int updatedCount = intUpdatedFontCount;
	                        runOnUiThread(new Runnable() {
	    	        			public void run() {
	    	        				setTitle(strMainTitle);
	                        		if (updatedCount != 0) {
		                				Toast.makeText(system_goodies_font_installer.this, "Downloaded " + String.valueOf(updatedCount) + " Previews", Toast.LENGTH_LONG).show();
			                        	lv.invalidateViews();
	                        		} else {
		                				Toast.makeText(system_goodies_font_installer.this, "You're up to date.", Toast.LENGTH_LONG).show();
	                        		}
	                        	}
	                        });
		    	        	// Set after the loop whatever the individual results were.
		    	        	prefs.edit().putBoolean("font_installer_previews_downloaded", true).commit();
                		} else {
        	        		prefs.edit().putBoolean("font_installer_previews_downloaded", false).commit();
                		}
					}
	        	}).start();
	            return true;
	        case R.id.system_goodies_font_installer_menu_item_about:
	        	// Shows the last installed font name from preferences, or "none".
	        	new AlertDialog.Builder(system_goodies_font_installer.this)
	            .setTitle("About")
	            .setMessage("Current Installed Font\n[" + prefs.getString("font_installer_last_installed_font", "none") + "]\n\nAllows you to change the default system font used by Apps.  If fonts aren't applied upon installing and rebooting email me.\n" + "\tMIUI ROMs use menu to change install font to Arial.ttf\n" + "[Message]\n\t-Email any Errors or Comments to contact@example.com\n")
	            .setPositiveButton(android.R.string.ok, null)
	            .show();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
}
