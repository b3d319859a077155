/*
 * Lists the boot animation zips stored one folder deep under the goodies/bootanimations directory
 * on external storage. A tapped zip is opened and its images, frame count and desc.txt settings
 * are shown, and the animation can be played in a preview. The selected zip can be copied over the
 * device's boot animation through RunCommand shell calls, or deleted from the card. The same list
 * view shows either the zip files or the images of the opened zip. Whether
 * arrayBootAnimationZipImages is empty decides which one a click refers to. Background threads
 * share the activity's fields and post their view updates with runOnUiThread.
 */
package com.garnoria.absolute.system;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.zip.ZipEntry;

/**
 * Holds every piece of state as plain fields so the click listeners, loader thread and playback
 * thread can all read and replace it; there is no locking, so a thread sees whichever list or info
 * object is assigned at the moment it reads the field.
 */
public class system_goodies_boot_animation_downloaded_installer extends Activity
{

	ListView lv;
	TextView tvFramesCount;
	Button btnInstallBootAnimation, btnDeleteBootAnimation;
	ImageView imageView;
	RelativeLayout rlBootAnimationInfo;
	
	ImageButton imgbtnPlayAnimation;
	/**
	 * Playback flag read by the animation thread after every frame; clearing it from a click,
	 * onPause, onStop, Back or delete makes that thread stop at its next check.
	 */
	boolean isPlaying;
	// The playback thread started last. An older one stops at its next frame.
	Thread threadPlayAnimation;
	
	/**
	 * Downloaded zips found on the card, each entry named "folder/file.zip" relative to the
	 * bootanimations directory and sized from the file's length; it backs the list when no zip is
	 * open.
	 */
	ArrayList<ZipEntry> arrayBootAnimationZipFiles = new ArrayList<ZipEntry>();
	/**
	 * Every entry of the opened zip as returned by RunCommand.getZipFileList; empty means no zip
	 * is open, and reassigning it is what tells a running loader thread to stop.
	 */
	ArrayList<ZipEntry> arrayBootAnimationZipContents = new ArrayList<ZipEntry>(); 
	/**
	 * The .png and .jpg entries of the opened zip, in zip order; when non-empty the list shows
	 * these and clicks preview an image instead of opening a zip.
	 */
	ArrayList<ZipEntry> arrayBootAnimationZipImages = new ArrayList<ZipEntry>();
	
	/**
	 * Settings parsed from the opened zip's desc.txt; replaced with a fresh object on Back, on
	 * delete and when a new desc.txt header is read.
	 */
	BootAnimationInfo bootAnimationInfo = new BootAnimationInfo();
	
	/**
	 * External storage path plus "/goodies/", so paths are built by appending "bootanimations"
	 * directly; it is null until onCreate reaches its storage lookup.
	 */
	String sdCardGoodies;
	
	String strSdCardMountPoint = null;
	/**
	 * Full path of the zip last opened from the list; null until the first zip is tapped, which
	 * the install and delete buttons check before acting.
	 */
	String strZipFileName = null;
	
	/**
	 * Target path for installs, read from preferences with /system/media/bootanimation.zip as the
	 * default and possibly switched by the device checks in onCreate.
	 */
	String bootAnimationInstallLocation = null;
	
	/**
	 * Count of images found by the loader; it is only reset on Back or delete, so it reads 0 when
	 * a zip is opened after either of those.
	 */
	int intFrameCount = 0;
	
	SharedPreferences prefs;
	
	/**
	 * Device name cached in preferences; looked up through RunCommand.getDevice only while the
	 * stored value is the "unknown" default.
	 */
	String strDevice;
	
	/**
	 * Per-zip settings: size, frame rate, file size and an ordered list of parts. The loader
	 * thread fills it and the playback thread reads it.
	 */
	public class BootAnimationInfo {
		
		int intFramesPerSecond = 0;
		int intAnimationWidth = 0;
		int intAnimationHeight = 0;
		int intTotalFramesCount = 0;
		int intTotalParts = 0;
		boolean boolHasSound = false;
		String strBootAnimationPath = null;
		long longBootAnimationFileSize = 0L;
		String strSoundFile = null;
		
		/**
		 * One part line of desc.txt: the folder name prefix its frames share, its loop count and
		 * pause, and an optional sound file set by a later "s" line.
		 */
		class PartsData {
			
			int pause, loop;
			String name;
			boolean hassound;
			String soundfile;
			
			PartsData(String partName, int partLoop, int partPause, boolean partHasSound) {
				pause = partPause;
				loop = partLoop;
				name = partName;
				hassound = partHasSound;
				soundfile = null;
			}
			
			void setPartsSound(String soundFile) {
				soundfile = soundFile;
			}
		}

		/**
		 * Parts in the order their lines appear in desc.txt; playback walks them by index, so
		 * order here is play order.
		 */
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
		 * Counts the parts list itself, so it reflects parts actually added even if setTotalParts
		 * was given another number.
		 */
		public int getTotalParts() {
			return arrayPartsNames.size();
		}
		
		/**
		 * Stores the parser's count separately from the list; only dumpData reads it back.
		 */
		public void setTotalParts(int totalParts) {
			intTotalParts = totalParts;
		}
		
		/**
		 * Indexes into the parts list, so a partNumber outside 0..getTotalParts()-1 throws
		 * IndexOutOfBoundsException; the same holds for the other part getters and setPartSound.
		 */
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
		 * Note the argument order is loop then pause, matching the order of the numbers on a
		 * desc.txt part line.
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
		 * Attaches a sound to an existing part; the parser calls it with the last part's index, so
		 * a sound line belongs to the part above it.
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
		 * Writes every field and each part's name, loop, pause and sound to the info log under one
		 * tag, for inspection in logcat.
		 */
		public void dumpData() {
			Log.i("+++++++++++++++++++++++", "FPS->" + intFramesPerSecond);
			Log.i("+++++++++++++++++++++++", "WIDTH->" + intAnimationWidth);
			Log.i("+++++++++++++++++++++++", "HEIGHT->" + intAnimationHeight);
			Log.i("+++++++++++++++++++++++", "SIZE->" + longBootAnimationFileSize);
			Log.i("+++++++++++++++++++++++", "TOTAL FRAMES->" + intTotalFramesCount);
			Log.i("+++++++++++++++++++++++", "HASSOUND->" + String.valueOf(boolHasSound));
			Log.i("+++++++++++++++++++++++", "PATH->" + strBootAnimationPath);
			Log.i("+++++++++++++++++++++++", "TOTAL PARTS->" + intTotalParts);
			for(int x=0; x<getTotalParts(); x++) {
				Log.i("+++++++++++++++++++++++", "[" + String.valueOf(x) + "]PARTNAME->" + getPartName(x).toString());
				Log.i("+++++++++++++++++++++++", "[" + String.valueOf(x) + "]LOOP->" + getPartLoop(x));
				Log.i("+++++++++++++++++++++++", "[" + String.valueOf(x) + "]PAUSE->" + getPartPause(x));
				Log.i("+++++++++++++++++++++++", "[" + String.valueOf(x) + "]SOUND->" + getPartSound(x));
			}
		}
	}
	
	// Wraps a path in single quotes so the shell treats it as one literal argument
	private static String shellQuote(String path) {
		// Closes the quote, adds an escaped quote and reopens, so "it's.zip" becomes 'it'\''s.zip'
		// and spaces or shell symbols in a path stay literal.
		return "'" + path.replace("'", "'\\''") + "'";
	}
	
	@Override
	public void onBackPressed() {
		
		// An open zip is recognised by non-empty contents or images; Back then returns to the zip
		// list instead of leaving the activity.
		if(!arrayBootAnimationZipContents.isEmpty() || !arrayBootAnimationZipImages.isEmpty() || !arrayBootAnimationZipImages.isEmpty()) {
			//Return from the contents of a zip to the list of downloaded animations
			arrayBootAnimationZipContents = new ArrayList<ZipEntry>();
			arrayBootAnimationZipImages = new ArrayList<ZipEntry>();
			bootAnimationInfo = new BootAnimationInfo();
			
			// The zip file list was kept while the zip was open, so the earlier list comes back
			// without rescanning the card.
			lv.setAdapter(new BootAnimationZipAdapter(this, arrayBootAnimationZipFiles));
			// Clearing the flag stops any running playback thread at its next frame check.
			isPlaying = false;
			imageView.setImageResource(R.drawable.system_goodies_bootanimation_zip_editor_resource_image_stock_image_preview);
			imgbtnPlayAnimation.setBackgroundResource(R.drawable.system_goodies_bootanimation_zip_editor_resource_image_play_selector);
			tvFramesCount.setText("");
			intFrameCount = 0;
			rlBootAnimationInfo.setVisibility(View.GONE);
		} else {
			// Allow the system to handle the Back button
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Stopping playback here keeps the animation thread from decoding frames while the
		// activity is not visible.
		isPlaying = false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Same as onStop: the running playback thread ends at its next frame check.
		isPlaying = false;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// A zip left open is closed first, as Back does, so the rebuilt file list is clicked as one.
		if(!arrayBootAnimationZipContents.isEmpty() || !arrayBootAnimationZipImages.isEmpty()) {
			onBackPressed();
		}
		// The list is cleared in place and refilled, so the adapter set below sees the current
		// contents of the card.
		arrayBootAnimationZipFiles.clear();
		
		File fileBootAnimationsLocation = new File(sdCardGoodies + "bootanimations");
		
		String[] strBootAnimationFolderList = fileBootAnimationsLocation.list();
		// A missing or unreadable bootanimations folder leaves the list empty and the old adapter
		// in place.
		if(strBootAnimationFolderList==null) {
			return;
		} else {
			//Add every .zip found in the sub-directories of bootanimations to the list
			for(String tmp : strBootAnimationFolderList) {
				// Only sub-directories are searched, one level deep; a zip placed directly in
				// bootanimations or two folders down is not listed.
				if(new File(sdCardGoodies + "bootanimations",tmp).isDirectory()) {
					String[] tmpFiles = new File(sdCardGoodies + "bootanimations",tmp).list(); 
					if(tmpFiles==null) {
					} else {
						for(String tmpFile : tmpFiles)
						{
							if(tmpFile.endsWith(".zip")) {
								// ZipEntry is used here only to carry the relative name and the
								// file length for the adapter; e.g. folder "mine" and file "a.zip"
								// give name "mine/a.zip".
								ZipEntry _tmpZipInfo = new ZipEntry(tmp + "/" + tmpFile);
								_tmpZipInfo.setSize(new File(sdCardGoodies + "bootanimations/" + tmp,tmpFile).length());
								arrayBootAnimationZipFiles.add(_tmpZipInfo);
							}
						}
					}
				}
			}
			
			lv.setAdapter(new BootAnimationZipAdapter(this, arrayBootAnimationZipFiles));
		}
	}
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.system_goodies_bootanimation_downloaded_installer);
        
        // Private preferences shared with the rest of the package hold the install location,
        // device name, sd card state and copy error text.
        prefs = this.getSharedPreferences("com.garnoria.absolute.system", Context.MODE_PRIVATE);
        bootAnimationInstallLocation = prefs.getString("boot_animation_installer_install_location", "/system/media/bootanimation.zip");
        strDevice = prefs.getString("device", "unknown");
        // Only the "unknown" default triggers the device lookup; the result is saved so later
        // launches skip it.
        if(strDevice.compareTo("unknown")==0) {
        	strDevice = RunCommand.getDevice();
        	prefs.edit().putString("device", strDevice).commit();
        }
        lv = (ListView) findViewById(R.id.system_goodies_bootanimation_zip_editor_listview_files);
        imageView = (ImageView) findViewById(R.id.system_goodies_bootanimation_zip_editor_item_imageview_preview);
        tvFramesCount = (TextView) findViewById(R.id.system_goodies_bootanimation_zip_editor_item_textview_frame_count);
        btnInstallBootAnimation = (Button) findViewById(R.id.system_goodies_bootanimation_downloaded_installer_button_install);
        btnDeleteBootAnimation = (Button) findViewById(R.id.system_goodies_bootanimation_downloaded_installer_button_delete);
        
        // Installs on a worker thread because the shell copy can take a while; both toasts are
        // posted back to the UI thread.
        btnInstallBootAnimation.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Nothing is installed until a zip has been opened from the list.
				if(strZipFileName!=null) {
		        	new Thread(new Runnable() {
		    			public void run() {
		    				boolean result = false;
		    				// Keeps just the file name for the messages, e.g.
		    				// ".../bootanimations/mine/a.zip" gives "a.zip".
		    				final String strBootAnimationToInstall = strZipFileName.substring(strZipFileName.lastIndexOf('/')+1);
		    				runOnUiThread(new Runnable() {
		    					public void run() {
		    						Toast.makeText(getApplicationContext(), "Installing\n\t-" + strBootAnimationToInstall, Toast.LENGTH_LONG).show();
		    					}
		    				});
		    				//Copy boot animation to install location
		    				
		    				if(!bootAnimationInstallLocation.startsWith("/system")) {
		    					// Copy then set mode 644 through the shell; the third argument to
		    					// runSystemReturn is false here and true in the /system branch
		    					// below.
		    					String tmpReturn = RunCommand.runSystemReturn("cp -f " + shellQuote(strZipFileName) + " " + shellQuote(bootAnimationInstallLocation), true, false, null, null);
		    					RunCommand.runSystemReturn("chmod 644 " + shellQuote(bootAnimationInstallLocation), true, false, null, null);
		    					// Success is judged only by equal file lengths after the copy; on
		    					// a mismatch the shell output is saved in preferences under a key
		    					// for this target type.
		    					if(new File(strZipFileName).length()==new File(bootAnimationInstallLocation).length()) {
		    						result = true;
		    					} else {
		    						prefs.edit().putString("boot_animation_installer_copying_animation_to_data_error", tmpReturn).commit();
		    					}
		    				} else {
		    					// Same copy and chmod for a target under /system, with the third
		    					// runSystemReturn argument set to true.
		    					String tmpReturn = RunCommand.runSystemReturn("cp -f " + shellQuote(strZipFileName) + " " + shellQuote(bootAnimationInstallLocation), true, true, null, null);
		    					RunCommand.runSystemReturn("chmod 644 " + shellQuote(bootAnimationInstallLocation), true, true, null, null);
		    					if(new File(strZipFileName).length()==new File(bootAnimationInstallLocation).length()) {
		    						result = true;
		    					} else {
		    						prefs.edit().putString("boot_animation_installer_copying_animation_to_system_error", tmpReturn).commit();
		    					}
		    				}
		    				// Copied into a final local so the UI runnable below can read the
		    				// outcome.
		    				final boolean wasInstalled = result;
		    				runOnUiThread(new Runnable() {
		    					public void run() {
		    						if(wasInstalled) {
		    							// The last installed name is recorded only when the length
		    							// check passed.
		    							prefs.edit().putString("boot_animation_installer_last_installed_boot_animation", strBootAnimationToInstall).commit();
		    							Toast.makeText(getApplicationContext(), "Successfully installed\n\t-" + strBootAnimationToInstall, Toast.LENGTH_LONG).show();
		    						} else {
		    							Toast.makeText(getApplicationContext(), "Failed installing\n\t-" + strBootAnimationToInstall, Toast.LENGTH_LONG).show();
		    						}
		    					}
		    				});
		    			}
		    			}).start();
				}
			}
        });
        
        // Deletes the opened zip after confirmation, then removes its folder when that folder is
        // left empty, since File.delete does not remove a non-empty directory.
        btnDeleteBootAnimation.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(system_goodies_boot_animation_downloaded_installer.this)
				.setTitle("Comfirm Delete")
				.setMessage("Press Ok to delete Boot Animation off SDCard.")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					//Nothing has been selected yet
					if(strZipFileName==null) {
						return;
					}
							
					File fileBootAnimation = new File(strZipFileName); 
					// Parent folder of the zip, e.g. ".../bootanimations/mine/a.zip" gives
					// ".../bootanimations/mine".
					File fileBootAnimationFolder = new File(strZipFileName.substring(0, strZipFileName.lastIndexOf('/')));
					
					boolean boolDeleteFile = fileBootAnimation.delete();
					fileBootAnimationFolder.delete();
					
					// The lists and views reset once the zip is deleted, whether its folder went too or
					// still holds other zips.
					if(boolDeleteFile) {
						// Every list is replaced, including the file list, which is then rebuilt
						// from the card below so the deleted zip disappears.
						arrayBootAnimationZipContents = new ArrayList<ZipEntry>();
						arrayBootAnimationZipImages = new ArrayList<ZipEntry>();
						arrayBootAnimationZipFiles = new ArrayList<ZipEntry>();
						bootAnimationInfo = new BootAnimationInfo();
						isPlaying = false;
						
						imageView.setImageResource(R.drawable.system_goodies_bootanimation_zip_editor_resource_image_stock_image_preview);
						imgbtnPlayAnimation.setBackgroundResource(R.drawable.system_goodies_bootanimation_zip_editor_resource_image_play_selector);
						tvFramesCount.setText("");
						intFrameCount = 0;
						rlBootAnimationInfo.setVisibility(View.GONE);

						// Same one-level scan as onRestart and onCreate, run on the UI thread
						// inside the dialog callback.
						File fileBootAnimationsLocation = new File(sdCardGoodies + "bootanimations");
						
						String[] strBootAnimationFolderList = fileBootAnimationsLocation.list();
						if(strBootAnimationFolderList==null) {
							return;
						} else {
							//Add every .zip found in the sub-directories of bootanimations to the list
							for(String tmp : strBootAnimationFolderList) {
								if(new File(sdCardGoodies + "bootanimations",tmp).isDirectory()) {
									String[] tmpFiles = new File(sdCardGoodies + "bootanimations",tmp).list(); 
									if(tmpFiles==null) {
									} else {
										for(String tmpFile : tmpFiles)
										{
											if(tmpFile.endsWith(".zip")) {
												ZipEntry _tmpZipInfo = new ZipEntry(tmp + "/" + tmpFile);
												_tmpZipInfo.setSize(new File(sdCardGoodies + "bootanimations/" + tmp,tmpFile).length());
												arrayBootAnimationZipFiles.add(_tmpZipInfo);
											}
										}
									}
								}
							}
							
							// With the images list now empty, the next click is read again as
							// picking a zip.
							lv.setAdapter(new BootAnimationZipAdapter(system_goodies_boot_animation_downloaded_installer.this, arrayBootAnimationZipFiles));
						}
					}
				}
				}).show();
			}
		});
        
        rlBootAnimationInfo = (RelativeLayout) findViewById(R.id.system_goodies_bootanimation_zip_editor_layout_bootanimation_info);
        // Hidden until a zip is opened; Back and delete hide it again.
        rlBootAnimationInfo.setVisibility(View.GONE);
        imgbtnPlayAnimation = (ImageButton) findViewById(R.id.system_goodies_bootanimation_zip_editor_item_imagebutton_play_animation);
    	// The toggle flips isPlaying and the button image on the UI thread before the new thread
    	// starts, so that thread reads the updated flag.
    	imgbtnPlayAnimation.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Every click starts a new thread, including the click that turns playback off.
				// Running threads stop through the isPlaying checks, or once a newer one started.
				if(isPlaying) {
					isPlaying = false;
					imgbtnPlayAnimation.setBackgroundResource(R.drawable.system_goodies_bootanimation_zip_editor_resource_image_play_selector);
				} else {
					imgbtnPlayAnimation.setBackgroundResource(R.drawable.system_goodies_bootanimation_zip_editor_resource_image_stop_selector);
					isPlaying = true;
				}
				
				(threadPlayAnimation = new Thread(new Runnable() {
					// Plays the parts in order, showing for each part every image whose name
					// starts with the part's folder name, and starts over from the first part
					// after the last.
					public void run() {
						// Low priority keeps frame decoding from competing with the UI thread.
						Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
						BootAnimationInfo tmpBootAnimationInfo = new BootAnimationInfo();
						// The playback thread reads whatever info object the field holds at start;
						// a later replacement on Back or delete does not reach this thread.
						tmpBootAnimationInfo = bootAnimationInfo;
						// With no parts parsed, getTotalParts is 0, so neither loop runs and the
						// thread returns at once.
						for(int y=0; y<tmpBootAnimationInfo.getTotalParts(); y++) {
							for(int x=0; x<arrayBootAnimationZipImages.size(); x++) {
								// Matches by prefix, so part "part0" takes "part0/001.png" and
								// also any entry starting with "part0", such as "part01/...".
								if(arrayBootAnimationZipImages.get(x).getName().startsWith(tmpBootAnimationInfo.getPartName(y))) {
									// Each frame is decoded from the zip on this worker thread;
									// only setting the bitmap is posted to the UI.
									final Bitmap bma = RunCommand.getBootAnimationImage(strZipFileName,arrayBootAnimationZipImages.get(x).getName());
									runOnUiThread(new Runnable() {
										public void run() {
											imageView.setImageBitmap(bma);
										}
									});
									// Each frame stays for 1/fps of a second, as desc.txt asks.
									try { Thread.sleep(1000 / Math.max(1, tmpBootAnimationInfo.getFramesPerSecond())); } catch (InterruptedException e) {}
									// Stops when playback is turned off or when another click has
									// started a newer thread, so only the latest thread keeps
									// drawing.
									if(!isPlaying || threadPlayAnimation != Thread.currentThread()) {
										runOnUiThread(new Runnable() {
											public void run() {
												imageView.setImageResource(R.drawable.system_goodies_bootanimation_zip_editor_resource_image_stock_image_preview);
												bma.recycle();
											}
										}); // This method runs in the same thread as the UI.    
										
										// Marks this thread as interrupted, which makes any later
										// sleep in this run throw at once and be caught.
										Thread.currentThread().interrupt();
										break;
									}
									//A loop count of 0 repeats the part endlessly
									if((tmpBootAnimationInfo.getPartLoop(y)==0) && (x==(arrayBootAnimationZipImages.size()-1))) {
										// After the last image in the list, x = -1 becomes 0 on
										// the loop increment, so a part with loop 0 repeats from
										// the start of the image list.
										x = -1;
									}
								}
							}//end for x
							// The end-of-sequence check runs only after the final part; whether
							// the sequence restarts depends on the same two conditions as the
							// per-frame stop.
							if(y==(tmpBootAnimationInfo.getTotalParts()-1)) {
								if(!isPlaying || threadPlayAnimation != Thread.currentThread()) {
									runOnUiThread(new Runnable() {
										public void run() {
											imageView.setImageResource(R.drawable.system_goodies_bootanimation_zip_editor_resource_image_stock_image_preview);
										}
									}); // This method runs in the same thread as the UI.                           
									return;
									}
								else {
									// y = -1 becomes 0 on increment, so the whole part sequence
									// plays again; loop counts other than 0 do not limit this
									// restart.
									y = -1;
								}
							}
						}//end for y
	                       
						return;
					}//end run
					})).start();
			}
			});
        
        //Find sdcard, if mounted or unavailable exit application.
        if(!RunCommand.checkSdStorage()[0]) {
        	// finish() does not end this method, so the code below still runs.
        	Toast.makeText(this, "/sdcard/ is Unavailable or Mounted! App will now Exit!", Toast.LENGTH_SHORT).show();
        	prefs.edit().putBoolean("sdcard_is_available", false).commit();
        	finish();
        } else {
        	prefs.edit().putBoolean("sdcard_is_available", true).commit();
        }
        
        // Kept so the import menu can tell whether a mount point was found.
        strSdCardMountPoint = Environment.getExternalStorageDirectory().toString();
        sdCardGoodies = Environment.getExternalStorageDirectory().toString() + "/goodies/";
        
        // For the devices named here, unless the user set a custom location or the target is
        // already the device-specific path, the install target may be redirected and the stock
        // animation is backed up.
        if(bootAnimationInstallLocation.compareTo("/system/customize/resource/VZW_bootanimation.zip")!=0 && strDevice.compareTo("incredible")==0 && !prefs.getBoolean("boot_animation_installer_is_custom_install_location", false)) {
        	//Use /system/customize/resource/VZW_bootanimation.zip when it exists and back up the stock
        	//animation to a .orig file on /system and to the sdcard
        	if(new File("/system/customize/resource","VZW_bootanimation.zip").isFile()) {
    			// The device-specific file exists, so it becomes the install target and is saved
    			// to preferences.
    			bootAnimationInstallLocation = "/system/customize/resource/VZW_bootanimation.zip";
    			prefs.edit().putString("boot_animation_installer_install_location", bootAnimationInstallLocation).commit();
    			// A .orig copy on /system marks that the stock animation was already saved;
    			// without it the stock file is copied to .orig and to the card.
    			if(!new File("/system/customize/resource/VZW_bootanimation.zip.orig").isFile()) {
    				//There's no backup on /system partition
    				new Thread(new Runnable() {
    	    			public void run() {
    	    			// The /system copy runs with the third runSystemReturn argument true, the
    	    			// card copy with it false.
    	    			RunCommand.runSystemReturn("cp -f /system/customize/resource/VZW_bootanimation.zip /system/customize/resource/VZW_bootanimation.zip.orig", true, true, null, null);
    	    			//Copy to /sdcard/goodies/bootanimations/system_customize_resource_vzw_backup/VZW_bootanimation.zip
    	    			new File(sdCardGoodies + "bootanimations","system_customize_resource_vzw_backup").mkdirs();
    	    			RunCommand.runSystemReturn("cp -f /system/customize/resource/VZW_bootanimation.zip " + sdCardGoodies + "bootanimations/system_customize_resource_vzw_backup/VZW_bootanimation.zip", true, false, null, null);
    	    			}
					}).start();
    			} else {
    				//There's a backup on /system partition
    				File testBackupOfDefaultAnimationFolder = new File(sdCardGoodies + "bootanimations" , "system_customize_resource_vzw_backup");
    				File testBackupOfDefaultAnimationZip = new File(sdCardGoodies + "bootanimations/system_customize_resource_vzw_backup" , "VZW_bootanimation.zip");
    				// With a .orig present, the card backup is only restored from it when either
    				// its folder or its zip is missing.
    				if(!(testBackupOfDefaultAnimationFolder.isDirectory() && testBackupOfDefaultAnimationZip.isFile())) {
    					new Thread(new Runnable() {
    		    			public void run() {
    		    				testBackupOfDefaultAnimationFolder.mkdirs();
    		    				//copy file to sdcard backup
    		    				RunCommand.runSystemReturn("cp -f /system/customize/resource/VZW_bootanimation.zip.orig " + sdCardGoodies + "bootanimations/system_customize_resource_vzw_backup/VZW_bootanimation.zip", true, false, null, null);
    		    			}
    	    			}).start();
    				}
    			}
        	} else {
    			// The device-specific file is absent, so the current target is saved unchanged and
    			// the /system/media animation is backed up instead.
    			prefs.edit().putString("boot_animation_installer_install_location", bootAnimationInstallLocation).commit();
    			if(!new File("/system/media/bootanimation.zip.orig").isFile()) {
    				//There's no backup on /system partition
    				new Thread(new Runnable() {
    	    			public void run() {
    	    			RunCommand.runSystemReturn("cp -f /system/media/bootanimation.zip /system/media/bootanimation.zip.orig", true, true, null, null);
    	    			//Copy to /sdcard/goodies/bootanimations/system_media_backup/bootanimation.zip
    	    			new File(sdCardGoodies + "bootanimations","system_media_backup").mkdirs();
    	    			RunCommand.runSystemReturn("cp -f /system/media/bootanimation.zip " + sdCardGoodies + "bootanimations/system_media_backup/bootanimation.zip", true, false, null, null);
    	    			}
					}).start();
    			} else {
    				//There's a backup on /system partition
    				File testBackupOfDefaultAnimationFolder = new File(sdCardGoodies + "bootanimations" , "system_media_backup");
    				File testBackupOfDefaultAnimationZip = new File(sdCardGoodies + "bootanimations/system_media_backup" , "bootanimation.zip");
    				if(!(testBackupOfDefaultAnimationFolder.isDirectory() && testBackupOfDefaultAnimationZip.isFile())) {
    					new Thread(new Runnable() {
    		    			public void run() {
    		    				testBackupOfDefaultAnimationFolder.mkdirs();
    		    				//copy file to sdcard backup
    		    				RunCommand.runSystemReturn("cp -f /system/media/bootanimation.zip.orig " + sdCardGoodies + "bootanimations/system_media_backup/bootanimation.zip", true, false, null, null);
    		    			}
    	    			}).start();
    				}
    			}
        	}
        } else if(bootAnimationInstallLocation.compareTo("/system/customize/resource/VZW_bootanimation.zip")!=0 && strDevice.startsWith("adr6400") && !prefs.getBoolean("boot_animation_installer_is_custom_install_location", false)) {
        	// Same steps as the branch above, for device names beginning with "adr6400".
        	if(new File("/system/customize/resource","VZW_bootanimation.zip").isFile()) {
    			bootAnimationInstallLocation = "/system/customize/resource/VZW_bootanimation.zip";
    			prefs.edit().putString("boot_animation_installer_install_location", bootAnimationInstallLocation).commit();
    			if(!new File("/system/customize/resource/VZW_bootanimation.zip.orig").isFile()) {
    				//There's no backup on /system partition
    				new Thread(new Runnable() {
    	    			public void run() {
    	    			RunCommand.runSystemReturn("cp -f /system/customize/resource/VZW_bootanimation.zip /system/customize/resource/VZW_bootanimation.zip.orig", true, true, null, null);
    	    			//Copy to /sdcard/goodies/bootanimations/system_customize_resource_vzw_backup/VZW_bootanimation.zip
    	    			new File(sdCardGoodies + "bootanimations","system_customize_resource_vzw_backup").mkdirs();
    	    			RunCommand.runSystemReturn("cp -f /system/customize/resource/VZW_bootanimation.zip " + sdCardGoodies + "bootanimations/system_customize_resource_vzw_backup/VZW_bootanimation.zip", true, false, null, null);
    	    			}
					}).start();
    			} else {
    				//There's a backup on /system partition
    				File testBackupOfDefaultAnimationFolder = new File(sdCardGoodies + "bootanimations" , "system_customize_resource_vzw_backup");
    				File testBackupOfDefaultAnimationZip = new File(sdCardGoodies + "bootanimations/system_customize_resource_vzw_backup" , "VZW_bootanimation.zip");
    				if(!(testBackupOfDefaultAnimationFolder.isDirectory() && testBackupOfDefaultAnimationZip.isFile())) {
    					new Thread(new Runnable() {
    		    			public void run() {
    		    				testBackupOfDefaultAnimationFolder.mkdirs();
    		    				//copy file to sdcard backup
    		    				RunCommand.runSystemReturn("cp -f /system/customize/resource/VZW_bootanimation.zip.orig " + sdCardGoodies + "bootanimations/system_customize_resource_vzw_backup/VZW_bootanimation.zip", true, false, null, null);
    		    			}
    	    			}).start();
    				}
    			}
        	} else {
    			prefs.edit().putString("boot_animation_installer_install_location", bootAnimationInstallLocation).commit();
    			if(!new File("/system/media/bootanimation.zip.orig").isFile()) {
    				//There's no backup on /system partition
    				new Thread(new Runnable() {
    	    			public void run() {
    	    			RunCommand.runSystemReturn("cp -f /system/media/bootanimation.zip /system/media/bootanimation.zip.orig", true, true, null, null);
    	    			//Copy to /sdcard/goodies/bootanimations/system_media_backup/bootanimation.zip
    	    			new File(sdCardGoodies + "bootanimations","system_media_backup").mkdirs();
    	    			RunCommand.runSystemReturn("cp -f /system/media/bootanimation.zip " + sdCardGoodies + "bootanimations/system_media_backup/bootanimation.zip", true, false, null, null);
    	    			}
					}).start();
    			} else {
    				//There's a backup on /system partition
    				File testBackupOfDefaultAnimationFolder = new File(sdCardGoodies + "bootanimations" , "system_media_backup");
    				File testBackupOfDefaultAnimationZip = new File(sdCardGoodies + "bootanimations/system_media_backup" , "bootanimation.zip");
    				if(!(testBackupOfDefaultAnimationFolder.isDirectory() && testBackupOfDefaultAnimationZip.isFile())) {
    					new Thread(new Runnable() {
    		    			public void run() {
    		    				testBackupOfDefaultAnimationFolder.mkdirs();
    		    				//copy file to sdcard backup
    		    				RunCommand.runSystemReturn("cp -f /system/media/bootanimation.zip.orig " + sdCardGoodies + "bootanimations/system_media_backup/bootanimation.zip", true, false, null, null);
    		    			}
    	    			}).start();
    				}
    			}
        	}
        } else if(bootAnimationInstallLocation.compareTo("/system/customize/resource/bootanimation.zip")!=0 && strDevice.compareTo("pc36100")==0 && !prefs.getBoolean("boot_animation_installer_is_custom_install_location", false)) {
        	// Same steps for "pc36100", but with customize/resource/bootanimation.zip as the
        	// device path and its own card backup folder.
        	if(new File("/system/customize/resource","bootanimation.zip").isFile()) {
    			bootAnimationInstallLocation = "/system/customize/resource/bootanimation.zip";
    			prefs.edit().putString("boot_animation_installer_install_location", bootAnimationInstallLocation).commit();
    			if(!new File("/system/customize/resource/bootanimation.zip.orig").isFile()) {
    				//There's no backup on /system partition
    				new Thread(new Runnable() {
    	    			public void run() {
    	    			RunCommand.runSystemReturn("cp -f /system/customize/resource/bootanimation.zip /system/customize/resource/bootanimation.zip.orig", true, true, null, null);
    	    			//Copy to /sdcard/goodies/bootanimations/system_customize_resource_backup/bootanimation.zip
    	    			new File(sdCardGoodies + "bootanimations","system_customize_resource_backup").mkdirs();
    	    			RunCommand.runSystemReturn("cp -f /system/customize/resource/bootanimation.zip " + sdCardGoodies + "bootanimations/system_customize_resource_backup/bootanimation.zip", true, false, null, null);
    	    			}
					}).start();
    			} else {
    				//There's a backup on /system partition
    				File testBackupOfDefaultAnimationFolder = new File(sdCardGoodies + "bootanimations" , "system_customize_resource_backup");
    				File testBackupOfDefaultAnimationZip = new File(sdCardGoodies + "bootanimations/system_customize_resource_backup" , "bootanimation.zip");
    				if(!(testBackupOfDefaultAnimationFolder.isDirectory() && testBackupOfDefaultAnimationZip.isFile())) {
    					new Thread(new Runnable() {
    		    			public void run() {
    		    				testBackupOfDefaultAnimationFolder.mkdirs();
    		    				//copy file to sdcard backup
    		    				RunCommand.runSystemReturn("cp -f /system/customize/resource/bootanimation.zip.orig " + sdCardGoodies + "bootanimations/system_customize_resource_backup/bootanimation.zip", true, false, null, null);
    		    			}
    	    			}).start();
    				}
    			}
        	} else {
    			prefs.edit().putString("boot_animation_installer_install_location", bootAnimationInstallLocation).commit();
    			if(!new File("/system/media/bootanimation.zip.orig").isFile()) {
    				//There's no backup on /system partition
    				new Thread(new Runnable() {
    	    			public void run() {
    	    			RunCommand.runSystemReturn("cp -f /system/media/bootanimation.zip /system/media/bootanimation.zip.orig", true, true, null, null);
    	    			//Copy to /sdcard/goodies/bootanimations/system_media_backup/bootanimation.zip
    	    			new File(sdCardGoodies + "bootanimations","system_media_backup").mkdirs();
    	    			RunCommand.runSystemReturn("cp -f /system/media/bootanimation.zip " + sdCardGoodies + "bootanimations/system_media_backup/bootanimation.zip", true, false, null, null);
    	    			}
					}).start();
    			} else {
    				//There's a backup on /system partition
    				File testBackupOfDefaultAnimationFolder = new File(sdCardGoodies + "bootanimations" , "system_media_backup");
    				File testBackupOfDefaultAnimationZip = new File(sdCardGoodies + "bootanimations/system_media_backup" , "bootanimation.zip");
    				if(!(testBackupOfDefaultAnimationFolder.isDirectory() && testBackupOfDefaultAnimationZip.isFile())) {
    					new Thread(new Runnable() {
    		    			public void run() {
    		    				testBackupOfDefaultAnimationFolder.mkdirs();
    		    				//copy file to sdcard backup
    		    				RunCommand.runSystemReturn("cp -f /system/media/bootanimation.zip.orig " + sdCardGoodies + "bootanimations/system_media_backup/bootanimation.zip", true, false, null, null);
    		    			}
    	    			}).start();
    				}
    			}
        	}
        } else {
        	// Any other device, or a custom location, keeps the stored target and backs up
        	// /system/media/bootanimation.zip as above.
        	prefs.edit().putString("boot_animation_installer_install_location", bootAnimationInstallLocation).commit();
			if(!new File("/system/media/bootanimation.zip.orig").isFile()) {
				//There's no backup on /system partition
				new Thread(new Runnable() {
	    			public void run() {
	    			RunCommand.runSystemReturn("cp -f /system/media/bootanimation.zip /system/media/bootanimation.zip.orig", true, true, null, null);
	    			//Copy to /sdcard/goodies/bootanimations/system_media_backup/bootanimation.zip
	    			new File(sdCardGoodies + "bootanimations","system_media_backup").mkdirs();
	    			RunCommand.runSystemReturn("cp -f /system/media/bootanimation.zip " + sdCardGoodies + "bootanimations/system_media_backup/bootanimation.zip", true, false, null, null);
	    			}
				}).start();
			} else {
				//There's a backup on /system partition
				final File testBackupOfDefaultAnimationFolder = new File(sdCardGoodies + "bootanimations" , "system_media_backup");
				final File testBackupOfDefaultAnimationZip = new File(sdCardGoodies + "bootanimations/system_media_backup" , "bootanimation.zip");
				// The backup thread creates the folder before copying, since the card copy needs
				// it to exist.
				if(!(testBackupOfDefaultAnimationFolder.isDirectory() && testBackupOfDefaultAnimationZip.isFile())) {
					new Thread(new Runnable() {
		    			public void run() {
		    				testBackupOfDefaultAnimationFolder.mkdirs();
		    				//copy file to sdcard backup
		    				RunCommand.runSystemReturn("cp -f /system/media/bootanimation.zip.orig " + sdCardGoodies + "bootanimations/system_media_backup/bootanimation.zip", true, false, null, null);
		    			}
	    			}).start();
				}
			}
		}
        
        
        // Same scan as onRestart, done once at creation. The folder is made first, so a first
        // launch also sets up the list and its click listener.
        new File(sdCardGoodies + "bootanimations").mkdirs();
        // The folder was just created, so list() only returns null if creation failed or storage
        // cannot be read; then the method returns before the list and its click listener are set
        // up.
        String[] strBootAnimationFolderList = new File(sdCardGoodies + "bootanimations").list();
		if(strBootAnimationFolderList==null) {
			return;
		} else {
			//Add every .zip found in the sub-directories of bootanimations to the list
			for(String tmp : strBootAnimationFolderList) {
				if(new File(sdCardGoodies + "bootanimations",tmp).isDirectory()) {
					String[] tmpFiles = new File(sdCardGoodies + "bootanimations",tmp).list(); 
					if(tmpFiles==null) {
					} else {
						for(String tmpFile : tmpFiles)
						{
							if(tmpFile.endsWith(".zip")) {
								ZipEntry _tmpZipInfo = new ZipEntry(tmp + "/" + tmpFile);
								_tmpZipInfo.setSize(new File(sdCardGoodies + "bootanimations/" + tmp,tmpFile).length());
								arrayBootAnimationZipFiles.add(_tmpZipInfo);
							}
						}
					}
				}
			}
			
			// The adapter holds the list object passed in; later in-place changes show after a
			// notify or a new adapter.
			lv.setAdapter(new BootAnimationZipAdapter(this, arrayBootAnimationZipFiles));
			
	        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        	public void onItemClick(AdapterView<?> parent, final View view,
	        	      int position, long id) {

        		// An empty images list means the list shows zips, so the clicked position indexes
        		// arrayBootAnimationZipFiles.
        		if(arrayBootAnimationZipImages.isEmpty() || arrayBootAnimationZipImages==null) {
        			//A boot animation zip was picked, load its contents

        			strZipFileName = sdCardGoodies + "bootanimations/" + arrayBootAnimationZipFiles.get(position).getName();

        			// Drops the folder and the last four characters, e.g. "mine/space.zip" gives
        			// "space".
        			final String strBootAnimationName = arrayBootAnimationZipFiles.get(position).getName().substring(arrayBootAnimationZipFiles.get(position).getName().lastIndexOf('/')+1, arrayBootAnimationZipFiles.get(position).getName().length()-4);

        			// A null result means the zip could not be listed; that leads to the
        			// delete-corrupt-animation dialog below.
        			arrayBootAnimationZipContents = RunCommand.getZipFileList(strZipFileName);
        			if(arrayBootAnimationZipContents!=null) {
        				new Thread(new Runnable() {
        					public void run() {
        						// Scans the contents off the UI thread, collecting images,
        						// counting frames and parsing desc.txt, then posts the summary
        						// back.
        						Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        						// Back, delete or a return to the screen replace the list. The loader
        						// then stops and leaves the new lists, counter and views alone.
        						final ArrayList<ZipEntry> openedZipContents = arrayBootAnimationZipContents;
        						boolean gotFirstImage = false;
        						for(int x=0; x<arrayBootAnimationZipContents.size(); x++) {
        							// Checked before each entry so an old loader stops once Back,
        							// delete or onRestart has replaced the contents list.
        							if(arrayBootAnimationZipContents!=openedZipContents) return;
        							// The extension test is case-insensitive, so ".PNG" and ".Jpg"
        							// count as frames too.
        							if(arrayBootAnimationZipContents.get(x).getName().toLowerCase().endsWith(".png") || arrayBootAnimationZipContents.get(x).getName().toLowerCase().endsWith(".jpg")) {
        								arrayBootAnimationZipImages.add(arrayBootAnimationZipContents.get(x));
        								// Only the first image found is decoded here, giving an
        								// immediate preview while the rest are just collected.
        								if(!gotFirstImage) {
        									gotFirstImage = true;
        									final Bitmap bm = RunCommand.getBootAnimationImage(strZipFileName, arrayBootAnimationZipContents.get(x).getName());

        									runOnUiThread(new Runnable() {
        										public void run() {
        											imageView.setImageBitmap(bm);
        										}
        									}); // This method runs in the same thread as the UI.                        
        								}
        								// Checked again before counting so a replaced list does
        								// not have its reset counter raised by this loader.
        								if(arrayBootAnimationZipContents!=openedZipContents) return;
        								intFrameCount++;
        							} else {
        								// Only an entry named exactly desc.txt, in any case, at
        								// the zip's top level is parsed.
        								if(arrayBootAnimationZipContents.get(x).getName().toLowerCase().compareTo("desc.txt")==0) {
        									ArrayList<String> tmp = new ArrayList<String>();
        									// Each element of the returned list is handled below
        									// as one line of the zip's desc.txt.
        									tmp = RunCommand.getBootAnimationZipDesc(strZipFileName);
        									String[] tmpSplit;
        									int intPartsCount = 0;
        									if(tmp!=null) {
        										boolean gotResolutionFPS = false;
        										//Get resolution and FPS of the images first
        										for(int y=0; y<tmp.size(); y++) {
        											// The first non-comment line with two numeric fields
        											// is taken as the header; lines before it are
        											// skipped.
        											if(!gotResolutionFPS)
        											{
        												if(!tmp.get(y).trim().startsWith("#")) {
        													// Fields are separated by one or more spaces.
        													tmpSplit = tmp.get(y).trim().split("\\s+");
        													// For example "480 800 30" gives width 480, height
        													// 800 and 30 FPS; "480 800" alone gives 0 FPS, which
        													// playback treats as one frame a second.
        													if(tmpSplit.length>1 && tmpSplit[0].matches("\\d+") && tmpSplit[1].matches("\\d+")) {
        														String strResolutionWidth = tmpSplit[0];
        														String strResolutionHeight = tmpSplit[1];
        														// A header without a numeric frame rate reads as 0 FPS.
        														String strFramesPerSecond = tmpSplit.length>2 && tmpSplit[2].matches("\\d+") ? tmpSplit[2] : "0";
        														// A new info object is made only when a header is
        														// read, so parts parsed below go into it.
        														bootAnimationInfo = new BootAnimationInfo();
        	        											bootAnimationInfo.setBootAnimationPath(strZipFileName);
        	        											bootAnimationInfo.setAnimationHeight(Integer.valueOf(strResolutionHeight));
        	        											bootAnimationInfo.setAnimationWidth(Integer.valueOf(strResolutionWidth));
        	        											bootAnimationInfo.setFramesPerSecond(Integer.valueOf(strFramesPerSecond));
        	        											gotResolutionFPS = true;
        													}
        												}
        												continue;
        												
        											}
        											
        											if(!tmp.get(y).trim().startsWith("#")) {
        												tmpSplit = tmp.get(y).trim().split("\\s+");
        												//Split line by spaces to get p/s for part and partname as string array
        												//assign partname pause loop and sound
        												//sound is s - sets HasSound = true and sets SoundFile for this part
        												if(tmpSplit.length>1) {
        													// A part line needs a word starting with "p" and at
        													// least four fields, e.g. "p 1 0 part0" gives loop
        													// 1, pause 0 and name "part0"; other lines are
        													// ignored.
        													if(tmpSplit[0].startsWith("p") && tmpSplit.length>3 && tmpSplit[1].matches("\\d+") && tmpSplit[2].matches("\\d+")) {
        														intPartsCount++;
        														bootAnimationInfo.AddPartName(tmpSplit[3], Integer.valueOf(tmpSplit[1]), Integer.valueOf(tmpSplit[2]));
        													} else if (tmpSplit[0].startsWith("s") && bootAnimationInfo.getTotalParts()>0) {
        														// A line starting with "s" sets the sound flag and
        														// names the sound for the most recent part; it is
        														// skipped when no part exists yet.
        														bootAnimationInfo.boolHasSound = true;
        														bootAnimationInfo.setPartSound((bootAnimationInfo.getTotalParts()-1), tmpSplit[1]);
        													}
        												}
        											}
        										}
        									}
        								// Records how many part lines were accepted, which also
        								// lands in the info object when no header was found.
        								bootAnimationInfo.setTotalParts(intPartsCount);
        								}
        							}
        						}
	                            
        						if(arrayBootAnimationZipContents!=openedZipContents) return;
        						// Frame count and file size are stored only if this zip is still
        						// the open one.
        						bootAnimationInfo.setTotalFramesCount(intFrameCount);
	                            bootAnimationInfo.setBootAnimationFileSize(new File(strZipFileName).length());
        						runOnUiThread(new Runnable() {
        							public void run() {
        								// Rechecked on the UI thread because Back or delete may
        								// have run between posting and running this update.
        								if(arrayBootAnimationZipContents!=openedZipContents) return;
        								// Swapping to the images adapter is what switches the
        								// list, and the next clicks, into image mode.
        								lv.setAdapter(new BootAnimationZipAdapter(system_goodies_boot_animation_downloaded_installer.this, arrayBootAnimationZipImages));
        						        lv.invalidateViews();
        						        final String tmpAudio;
        								if(bootAnimationInfo.getHasSound()) {
        									tmpAudio = "Audio Enabled";
        								} else {
        									tmpAudio = "Audio Disabled";
        								}
        								// The summary shows name, size, frame count, FPS, part
        								// count and whether any sound line was found.
        								tvFramesCount.setText(strBootAnimationName + "\n"
        										+ bootAnimationInfo.getAnimationWidth() + " width : " + bootAnimationInfo.getAnimationHeight() 
        										+ " height\n" + String.valueOf(intFrameCount) + " Frames[Plays@" 
        										+ bootAnimationInfo.getFramesPerSecond() + "FPS]\n" + "Has " + bootAnimationInfo.getTotalParts() + " parts\n" + tmpAudio);
        							}
        						}); // This method runs in the same thread as the UI.
        					}
        					}).start();
        				// The preview and info panel show right away, before the loader finishes.
        				imageView.setVisibility(View.VISIBLE);
        				rlBootAnimationInfo.setVisibility(View.VISIBLE);
        			} else {
        				//The zip could not be read
        				arrayBootAnimationZipContents = new ArrayList<ZipEntry>();
        				arrayBootAnimationZipImages = new ArrayList<ZipEntry>();
        				
        				// Offers to delete the unreadable zip; cancelling leaves it on the card
        				// and in the list.
        				new AlertDialog.Builder(system_goodies_boot_animation_downloaded_installer.this)
        				.setTitle("Delete Corrupt Animation?")
        				.setMessage("Press Ok to delete Boot Animation off SDCard.")
        				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int which) {
        							
        					File fileBootAnimation = new File(strZipFileName); 
        					// Parent folder, removed only when it becomes empty after the zip is
        					// gone.
        					File fileBootAnimationFolder = new File(strZipFileName.substring(0, strZipFileName.lastIndexOf('/')));
        					
        					boolean boolDeleteFile = fileBootAnimation.delete();
        					fileBootAnimationFolder.delete();
        					
        					// Resets once the file is deleted, whether its folder went too or not.
        					if(boolDeleteFile) {
        						arrayBootAnimationZipContents = new ArrayList<ZipEntry>();
        						arrayBootAnimationZipImages = new ArrayList<ZipEntry>();
        						arrayBootAnimationZipFiles = new ArrayList<ZipEntry>();
        						bootAnimationInfo = new BootAnimationInfo();
        						isPlaying = false;
        						
        						imageView.setImageResource(R.drawable.system_goodies_bootanimation_zip_editor_resource_image_stock_image_preview);
        						imgbtnPlayAnimation.setBackgroundResource(R.drawable.system_goodies_bootanimation_zip_editor_resource_image_play_selector);
        						tvFramesCount.setText("");
        						intFrameCount = 0;
        						rlBootAnimationInfo.setVisibility(View.GONE);

        						File fileBootAnimationsLocation = new File(sdCardGoodies + "bootanimations");
        						
        						String[] strBootAnimationFolderList = fileBootAnimationsLocation.list();
        						if(strBootAnimationFolderList==null) {
        							return;
        						} else {
        							//Add every .zip found in the sub-directories of bootanimations to the list
        							for(String tmp : strBootAnimationFolderList) {
        								if(new File(sdCardGoodies + "bootanimations",tmp).isDirectory()) {
        									String[] tmpFiles = new File(sdCardGoodies + "bootanimations",tmp).list(); 
        									if(tmpFiles==null) {
        									} else {
        										for(String tmpFile : tmpFiles)
        										{
        											if(tmpFile.endsWith(".zip")) {
        												ZipEntry _tmpZipInfo = new ZipEntry(tmp + "/" + tmpFile);
        												_tmpZipInfo.setSize(new File(sdCardGoodies + "bootanimations/" + tmp,tmpFile).length());
        												arrayBootAnimationZipFiles.add(_tmpZipInfo);
        											}
        										}
        									}
        								}
        							}
        							
        							// A fresh adapter on the rebuilt file list returns the screen
        							// to zip selection.
        							lv.setAdapter(new BootAnimationZipAdapter(system_goodies_boot_animation_downloaded_installer.this, arrayBootAnimationZipFiles));
        					        lv.invalidateViews();
        						}
        					}
        				}
        				}).show();
        			}
	        	} else {
	        		//An image inside the loaded zip was picked, show it in the preview
	        		if(arrayBootAnimationZipImages.get(position).getName().toLowerCase().endsWith(".png") || arrayBootAnimationZipImages.get(position).getName().toLowerCase().endsWith(".jpg")) {
	        			// Decoded on the UI thread for a single image; the previous preview bitmap
	        			// is not recycled here.
	        			Bitmap bm = RunCommand.getBootAnimationImage(strZipFileName, arrayBootAnimationZipImages.get(position).getName());
	        			imageView.setImageBitmap(bm);
	        			imageView.invalidate();
	        		}
	        	}
	        	}
			});
		}
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.system_goodies_bootanimation_downloaded_installer_menu, menu);
        return true;
    }   
	    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.system_goodies_bootanimation_downloaded_installer_menu_import:
        	// Import opens only when a mount point was found and checkSdStorage still reports the
        	// card available; otherwise both values are saved to preferences and a toast is shown.
        	if(strSdCardMountPoint!=null && RunCommand.checkSdStorage()[0]) {
        			Intent intent = new Intent(this, system_goodies_boot_animation_import.class);
        			startActivity(intent);
        		} else {
        			prefs.edit().putString("sdcard_unavailable_error_sdcard_mount_point", strSdCardMountPoint).commit();
        			prefs.edit().putBoolean("sdcard_unavailable_error_sdcard_available", RunCommand.checkSdStorage()[0]).commit();
        			Toast.makeText(this, "SDCard is Unavailable or Mounted! Please UnMount before using this feature.", Toast.LENGTH_LONG).show();
        		}
        	return true;
        default:
        	return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Draws rows for either list: image entries get a thumbnail and size, zip entries get folder,
     * file name and size with a colored text shadow.
     */
    private class BootAnimationZipAdapter extends BaseAdapter 
    {
    	private Context cont;
    	private ArrayList<ZipEntry>adapterArrayList = new ArrayList<ZipEntry>();  
        private long _longImageSize = 0L;
    	
     	public BootAnimationZipAdapter(Context context, ArrayList<ZipEntry> arrayList) 
     	{ 
     		cont = context;
     		// Keeps the caller's list rather than a copy, so the row count follows that list.
     		adapterArrayList = arrayList;
     	} 
     	
     	public int getCount() 
     	{ 
     		return adapterArrayList.size(); 
     	} 
     	
     	/**
     	 * Returns the position itself, not the ZipEntry; callers index the activity's lists
     	 * directly.
     	 */
     	public Object getItem(int position) 
     	{ 
     		return position; 
     	} 
     	
     	public long getItemId(int position) 
     	{
         	return position;
        } 
     	
     	public View getView(int position, View convertView, ViewGroup parent) 
     	{
     		// A reused row carries its holder in the tag, and its previous thumbnail is recycled
     		// before a new one is decoded.
     		ViewHolder holder  = new ViewHolder();
     		if(convertView == null) 
     		{
     			convertView = LayoutInflater.from(cont).inflate(R.layout.system_goodies_bootanimation_zip_editor_list_item, parent, false);
     			holder = new ViewHolder();
     			holder.txtView = (TextView) convertView.findViewById(R.id.system_goodies_bootanimation_zip_editor_list_item_textview_file);
     			holder.imgView = (ImageView) convertView.findViewById(R.id.system_goodies_bootanimation_zip_editor_list_item_imageview_image_preview);
         		convertView.setTag(holder); 
     		} 
     		else 
     		{
     			holder = (ViewHolder)convertView.getTag(); 
     			if(holder.bitMap != null) 
     			{
     				holder.bitMap.recycle();
     			}
     		} 
     		//set to view
     		if(!adapterArrayList.isEmpty()) {
	     		// Image rows decode a thumbnail from strZipFileName, so these rows depend on the
	     		// opened zip's path.
	     		if(adapterArrayList.get(position).getName().toLowerCase().endsWith(".png") || adapterArrayList.get(position).getName().toLowerCase().endsWith(".jpg")) {
	     			holder.imgView.setVisibility(View.VISIBLE);
	     			holder.txtView.setVisibility(View.VISIBLE);
				    holder.bitMap = RunCommand.getBootAnimationImage(strZipFileName, adapterArrayList.get(position).getName());
				    holder.imgView.setImageBitmap(holder.bitMap);
				    _longImageSize = adapterArrayList.get(position).getSize();
				    // Sizes above 1024 bytes show in whole kB, e.g. 5000 gives "4kB", while
				    // exactly 1024 shows "1024B"; -1, the ZipEntry value for an unknown size,
				    // shows the name alone.
				    if(_longImageSize>1024) {
				    	holder.txtView.setText(adapterArrayList.get(position).getName() + "\n" + "Image Size: " + String.valueOf((_longImageSize/1024)) + "kB");
				    } else if(_longImageSize==-1) {
				    	holder.txtView.setText(adapterArrayList.get(position).getName());	
				    } else {
				    	holder.txtView.setText(adapterArrayList.get(position).getName() + "\n" + "Image Size: " + String.valueOf(_longImageSize) + "B");
				    }
	     		} else {
     				String strBootAnimationPath = adapterArrayList.get(position).getName();
	     			// Splits "mine/a.zip" into folder "mine/" with its slash and file "a.zip".
	     			String strBootAnimationFolder = strBootAnimationPath.substring(0, strBootAnimationPath.lastIndexOf('/')+1);
	     			String strBootAnimationZipName = strBootAnimationPath.substring(strBootAnimationPath.lastIndexOf('/')+1);
	     			
	     			//Backups of the stock animation are highlighted in yellow
	     			if(strBootAnimationFolder.startsWith("system_media_backup/") || strBootAnimationFolder.startsWith("system_customize_resource_backup/") || strBootAnimationFolder.startsWith("system_customize_resource_vzw_backup/")) {
	     				// A radius 10 shadow with no offset gives the text a glow in the chosen
	     				// color.
	     				holder.txtView.setShadowLayer(10, 0, 0, Color.YELLOW);
	     			} else {
	     				holder.txtView.setShadowLayer(10, 0, 0, Color.BLUE);
	     			}
	     			
	     			_longImageSize = adapterArrayList.get(position).getSize();
	     			// Same size rules as image rows; a file list entry always has a length set, so
	     			// -1 does not arise for it.
	     			if(_longImageSize>1024) {
				    	holder.txtView.setText("Folder\n" + "\t/" + strBootAnimationFolder + "\n" + "File\n" + "\t-" + strBootAnimationZipName + "\n" + "File Size: " + String.valueOf((_longImageSize/1024)) + "kB");
				    } else if(_longImageSize==-1) {
				    	holder.txtView.setText(adapterArrayList.get(position).getName());	
				    } else {
				    	holder.txtView.setText("Folder\n" + "\t/" + strBootAnimationFolder + "\n" + "File\n" + "\t-" + strBootAnimationZipName + "\n" + "File Size: " + String.valueOf(_longImageSize) + "B");
				    }	 
	     		}
     		} else {
     			holder.imgView.setVisibility(View.GONE);
     		}
     		return convertView;
     	}
    
     	/**
     	 * Caches the row's views and its thumbnail so the bitmap can be recycled when the row is
     	 * reused.
     	 */
     	private class ViewHolder 
     	{
     		Bitmap bitMap;
     		TextView txtView;
     		ImageView imgView;
     	}
     }
}
