/*
 * Lets the user browse boot animation zips in the root of external storage, preview and play their
 * frames, and import, install or delete the selected one. onCreate resolves the install location
 * from preferences and the device name, starts background backups of the stock animation, then
 * scans the storage root on a worker thread to fill arrayBootAnimationZipFiles for the list.
 * Tapping a zip starts a loader thread that splits its entries into images, parses desc.txt into a
 * BootAnimationInfo and points the list at the image entries. Whether
 * arrayBootAnimationZipContents and arrayBootAnimationZipImages are empty serves as the mode flag,
 * and Back or a successful delete replaces both lists to return to the zip list. Slow work such as
 * copying, shell commands and image extraction runs on plain threads, which post view changes back
 * through runOnUiThread.
 */
package com.garnoria.absolute.system;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.ZipEntry;

/**
 * The activity has two modes on one ListView: a list of candidate zips, and the image entries of
 * one opened zip. The buttons, the adapter and the playback thread all read the shared fields
 * below.
 */
public class system_goodies_boot_animation_import extends Activity {
	
	/**
	 * Holds the values parsed from the opened zip's desc.txt: resolution, frame rate, the ordered
	 * parts and the sound flag, plus the zip path and byte size. The loader replaces the whole
	 * object when it reads the header line, and Back and delete replace it with an empty one.
	 */
	public class BootAnimationInfo
	{
		/**
		 * One part line of desc.txt: the folder name that prefixes its frames, its loop count and
		 * its pause. The sound file stays null until a later sound line attaches one.
		 */
		class PartsData
		{
			int pause;
			int loop;
			String name;
			boolean hassound;
			String soundfile;
			/**
			 * The constructor leaves soundfile null, so getPartSound returns null for a part that
			 * has no sound line.
			 */
			PartsData(String PartName,int Loop,int Pause,boolean PartHasSound)
			{
				this.pause=Pause;
				this.loop=Loop;
				this.name=PartName;
				this.hassound=PartHasSound;
				this.soundfile=null;
			}
			/**
			 * Only the file name is stored here; the parent's boolHasSound is set separately by
			 * the desc.txt parser.
			 */
			void setPartsSound(String SoundFile)
			{
				this.soundfile=SoundFile;
			}
		}
		
		/**
		 * Frame rate from the desc.txt header. It stays 0 when the header has no numeric third
		 * token, and playback guards against that 0 when computing its delay.
		 */
		int intFramesPerSecond;
		int intAnimationWidth;
		int intAnimationHeight;
		/**
		 * Number of image entries counted by the loader. It is copied from the activity's
		 * intFrameCount once the entry loop finishes.
		 */
		int intTotalFramesCount;
		/**
		 * Set from the parser's own part counter and only printed by dumpData; getTotalParts
		 * counts the list instead.
		 */
		int intTotalParts;
		boolean boolHasSound;
		String strBootAnimationPath;
		long longBootAnimationFileSize;
		String strSoundFile;
		
		/**
		 * Parts in the order their lines appear in desc.txt. The index into this list is the part
		 * number that every part getter and setter takes.
		 */
		ArrayList<PartsData> arrayPartsNames=new ArrayList<PartsData>();

		
		/**
		 * Zero and null mean "not parsed yet". A fresh object has no parts, so a playback thread
		 * that starts on it ends without drawing anything.
		 */
		public BootAnimationInfo()
		{
			this.intFramesPerSecond=0;
			this.intAnimationWidth=0;
			this.intAnimationHeight=0;
			this.intTotalFramesCount=0;
			this.intTotalParts=0;
			this.boolHasSound=false;
			this.strBootAnimationPath=null;
			this.longBootAnimationFileSize=0;
			this.strSoundFile=null;
			
		}
		public int getFramesPerSecond() {
			return intFramesPerSecond;
		}
		public void setFramesPerSecond(int framesPerSecond) {
			this.intFramesPerSecond = framesPerSecond;
		}
		public int getAnimationWidth() {
			return intAnimationWidth;
		}
		public void setAnimationWidth(int animationWidth) {
			this.intAnimationWidth = animationWidth;
		}
		public int getAnimationHeight() {
			return intAnimationHeight;
		}
		public void setAnimationHeight(int animationHeight) {
			this.intAnimationHeight = animationHeight;
		}
		public int getTotalFramesCount() {
			return intTotalFramesCount;
		}
		public void setTotalFramesCount(int totalFramesCount) {
			this.intTotalFramesCount = totalFramesCount;
		}
		/**
		 * Returns the number of parts actually added, not intTotalParts. Playback and the
		 * sound-line check depend on this live count.
		 */
		public int getTotalParts() {
			return this.arrayPartsNames.size();
		}
		public void setTotalParts(int totalParts) {
			this.intTotalParts = totalParts;
		}
		/**
		 * The part getters index arrayPartsNames directly, so a number outside
		 * 0..getTotalParts()-1 throws IndexOutOfBoundsException.
		 */
		public String getPartName(int PartNumber) {
			return this.arrayPartsNames.get(PartNumber).name;
		}
		public int getPartLoop(int PartNumber) {
			return this.arrayPartsNames.get(PartNumber).loop;
		}
		public int getPartPause(int PartNumber) {
			return this.arrayPartsNames.get(PartNumber).pause;
		}
		/**
		 * Appends to the end of the list. Adding in desc.txt order keeps a following sound line
		 * attached to the right part, because it targets the last index.
		 */
		public void AddPartName(String strPartName,int Loop,int Pause)
		{
			arrayPartsNames.add(new PartsData(strPartName,Loop,Pause,false));
		}
		public boolean getHasSound() {
			return this.boolHasSound;
		}
		public void setHasSound(boolean hasSound) {
			this.boolHasSound = hasSound;
		}
		public String getPartSound(int PartNumber) {
			return this.arrayPartsNames.get(PartNumber).soundfile;
		}
		/**
		 * Replaces the sound of an existing part. The parser always passes getTotalParts()-1, the
		 * part added most recently.
		 */
		public void setPartSound(int PartNumber,String PartSoundFile) {
			this.arrayPartsNames.get(PartNumber).setPartsSound(PartSoundFile);
		}

		public String getBootAnimationPath() {
			return strBootAnimationPath;
		}

		public void setBootAnimationPath(String bootAnimationPath) {
			this.strBootAnimationPath = bootAnimationPath;
		}

		public long getBootAnimationFileSize() {
			return longBootAnimationFileSize;
		}

		public void setBootAnimationFileSize(long bootAnimationFileSize) {
			this.longBootAnimationFileSize = bootAnimationFileSize;
		}
		/**
		 * Writes each header field, then the name, loop, pause and sound of every part, to the
		 * info log with one line per value.
		 */
		public void dumpData()
		{
			Log.i("+++++++++++++++++++++++","FPS->"+String.valueOf(this.intFramesPerSecond));
			Log.i("+++++++++++++++++++++++","WIDTH->"+String.valueOf(this.intAnimationWidth));
			Log.i("+++++++++++++++++++++++","HEIGHT->"+String.valueOf(this.intAnimationHeight));
			Log.i("+++++++++++++++++++++++","SIZE->"+String.valueOf(this.longBootAnimationFileSize));
			Log.i("+++++++++++++++++++++++","TOTAL FRAMES->"+String.valueOf(this.intTotalFramesCount));
			Log.i("+++++++++++++++++++++++","HASSOUND->"+String.valueOf(this.boolHasSound));
			Log.i("+++++++++++++++++++++++","PATH->"+this.strBootAnimationPath);
			Log.i("+++++++++++++++++++++++","TOTAL PARTS->"+String.valueOf(this.intTotalParts));
			for(int x=0; x < this.getTotalParts();x++)
			{
				Log.i("+++++++++++++++++++++++","["+String.valueOf(x)+"]PARTNAME->"+this.getPartName(x).toString());
				Log.i("+++++++++++++++++++++++","["+String.valueOf(x)+"]LOOP->"+String.valueOf(this.getPartLoop(x)));
				Log.i("+++++++++++++++++++++++","["+String.valueOf(x)+"]PAUSE->"+String.valueOf(this.getPartPause(x)));
				Log.i("+++++++++++++++++++++++","["+String.valueOf(x)+"]SOUND->"+this.getPartSound(x));
			}
			
			
		}
	}
	
    /**
     * One record per candidate zip, reusing ZipEntry only as a holder: the name is the absolute
     * path and the size is the file length. The scan thread fills it, and delete removes the
     * matching record.
     */
    ArrayList<ZipEntry> arrayBootAnimationZipFiles=new ArrayList<ZipEntry>();
    /**
     * Every entry of the opened zip, and empty in list mode. The loader compares this field's
     * reference with the list it started on, so this list must be replaced rather than cleared to
     * make the loader stop.
     */
    ArrayList<ZipEntry> arrayBootAnimationZipContents=new ArrayList<ZipEntry>();
    /**
     * The .png and .jpg entries of the opened zip, in entry order. They are the rows shown in zip
     * mode and the frames that playback walks.
     */
    ArrayList<ZipEntry> arrayBootAnimationZipImages=new ArrayList<ZipEntry>();
    /**
     * The parsed data of the opened zip. Playback captures this reference when it starts, so
     * reassigning it does not affect a thread that is already running.
     */
    BootAnimationInfo bootAnimationInfo=new BootAnimationInfo();

	ListView lv;
	ImageView imageView;
	ImageButton imgbtnPlayAnimation;
	TextView tvFramesCount;
	Button btnImportBootAnimation;
	Button btnInstallBootAnimation;
	Button btnDeleteBootAnimation;
	RelativeLayout rlBootAnimationInfo;
	SharedPreferences prefs;
	String strDevice;
	String sdCardGoodies;
	
	/**
	 * Root path of external storage. The scan lists only this directory and does not descend into
	 * subfolders.
	 */
	String strSdCardMountPoint=null;
    /**
     * Absolute path of the zip tapped last, and null until the first tap. Back does not clear it,
     * so Import, Install and Delete keep acting on the last opened zip.
     */
    String strZipFileName=null;
    /**
     * Target path for Install. It is read from preferences with a default under /system/media and
     * may be switched to a device-specific path in onCreate.
     */
    String bootAnimationInstallLocation=null;
    
    /**
     * Count of image entries found by the loader. Back and delete reset it to 0, and a zip can
     * only be opened again from list mode, so each count starts from 0.
     */
    int intFrameCount=0;
    /**
     * Shared stop flag for playback. The play button toggles it; onPause, onStop, Back and delete
     * clear it. A running thread checks it after each frame's sleep.
     */
    boolean isPlaying=false;
    // The playback thread started last. An older one stops at its next frame.
    Thread threadPlayAnimation=null;
    
    /**
     * Back leaves the activity only in list mode. In zip mode it restores the zip list and resets
     * the preview instead of exiting.
     */
    @Override
    public void onBackPressed()
    {
    	// If no animation is loaded exit, else unload it and list all animations again
    	if (arrayBootAnimationZipContents.isEmpty()&&arrayBootAnimationZipImages.isEmpty()&&arrayBootAnimationZipImages.isEmpty() == true)
    	{
    		// Exit Activity
    		super.onBackPressed();
    	}
    	else
    	{
        	// Clear Data To List All Animations Again
        	arrayBootAnimationZipContents=new ArrayList<ZipEntry>();
        	// New list objects, rather than clear(), change the references the loader thread
        	// compares against, so a loader that is still running returns without touching the
        	// reset views.
        	arrayBootAnimationZipImages=new ArrayList<ZipEntry>();
        	// An empty info object gives zero parts, so a playback thread started after this ends
        	// at once.
        	bootAnimationInfo=new BootAnimationInfo();
        	
        	// Reset ListView
        	lv.setAdapter(new BootAnimationZipAdapter(system_goodies_boot_animation_import.this, arrayBootAnimationZipFiles));
    		// Reset isPlaying
    		isPlaying=false;
    		
    		// Clear Old Animation Preview
    		imageView.setImageResource(R.drawable.system_goodies_bootanimation_zip_editor_resource_image_stock_image_preview);
    		// The play icon is reset together with isPlaying so that the next press starts
    		// playback rather than stopping it.
    		imgbtnPlayAnimation.setBackgroundResource(R.drawable.system_goodies_bootanimation_zip_editor_resource_image_play_selector);
    		// Reset Frames Count
    		tvFramesCount.setText("");
    		// Reset Frames Int
    		intFrameCount=0;
    		
        	// Hide Boot Animation Info Layout
        	rlBootAnimationInfo.setVisibility(View.GONE);
    	}
    	// The frame preview is cleared before rlBootAnimationInfo is hidden. A running playback
    	// thread may still post one more frame before it sees isPlaying false.
    	return;
    }
    
    /**
     * Clearing the flag makes a running playback thread stop after its current frame instead of
     * decoding images while the activity is not visible.
     */
    @Override
    protected void onStop(){
       super.onStop();
       this.isPlaying=false;
    }
    
    /**
     * Same as onStop; pausing stops playback at the next frame check.
     */
    @Override
    protected void onPause(){
       super.onPause();
       this.isPlaying=false;
    }
    
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The widget lookups below need this layout to be set first.
        setContentView(R.layout.system_goodies_boot_animation_import);

        // Setup Preferences
        prefs = getSharedPreferences("com.garnoria.absolute.system",Context.MODE_PRIVATE);
        
        // The stored value may be rewritten and saved again by the device checks further down in
        // this method.
        bootAnimationInstallLocation = prefs.getString("boot_animation_installer_install_location", "/system/media/bootanimation.zip");

        // The device name is looked up once and then cached in preferences. Only the literal
        // "unknown" triggers RunCommand.getDevice.
        strDevice = prefs.getString("device", "unknown");
        // compareTo returning 0 means the strings are equal.
        if(strDevice.compareTo("unknown")== 0)
        {
        	strDevice = RunCommand.getDevice();
        	prefs.edit().putString("device", strDevice).commit();
        }

        // Setup Screens Widgets
        lv = (ListView) findViewById(R.id.system_goodies_boot_animation_import_listview_files);
        // imageView shows the first frame of an opened zip, frames during playback, and the stock
        // preview otherwise.
        imageView = (ImageView) findViewById(R.id.system_goodies_boot_animation_import_item_imageview_preview);
        // Despite its name, this TextView shows the whole info block: name, resolution, frame
        // count, fps, parts and audio state.
        tvFramesCount = (TextView) findViewById(R.id.system_goodies_boot_animation_import_item_textview_frame_count);
        
        btnInstallBootAnimation = (Button) findViewById(R.id.system_goodies_boot_animation_import_button_install);
        btnDeleteBootAnimation = (Button) findViewById(R.id.system_goodies_boot_animation_import_button_delete);
        // Each button listener reads strZipFileName when it runs, not when it is set up, so it
        // acts on whatever zip was opened last.
        btnImportBootAnimation = (Button) findViewById(R.id.system_goodies_boot_animation_import_button_import);
                
        // Import copies the opened zip into a new folder, named by the user, under the goodies
        // bootanimations directory on external storage.
        btnImportBootAnimation.setOnClickListener(new View.OnClickListener()
        {
     		@Override
    		public void onClick(View v)
    		{		
         		// Without a tapped zip there is nothing to copy, and the press does nothing.
         		if(strZipFileName!= null)
         		{
         	        // Ask For The Name Of The Import Folder
             		final Dialog dialogImportAnimation= new Dialog(system_goodies_boot_animation_import.this);
             		// The layout is borrowed from the file browser's create-file dialog; only its
             		// EditText is used.
             		dialogImportAnimation.setContentView(R.layout.system_file_browser_create_file);
             		dialogImportAnimation.setTitle("Import Animation Name");
             		dialogImportAnimation.show();
             		
             		// The name is taken when Enter is pressed in this field, because the dialog
             		// has no OK button wired up here.
             		final EditText dialogEditSFB_Create_File=(EditText)dialogImportAnimation.findViewById(R.id.edtSFB_Create_File);
             		// Only ACTION_DOWN of the Enter key is handled, so one key press runs the
             		// import once and not again on release.
             		dialogEditSFB_Create_File.setOnKeyListener(new android.view.View.OnKeyListener()
                    {
                        public boolean onKey(View v, int keyCode, KeyEvent event)
                        {
                            boolean bHandled = false;
                            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
                            {
                            	// Get text From Edit Control
                            	String strNewLocation=null;
                            	// The raw text is read at key time, so whatever the user typed
                            	// before Enter is the folder name.
                            	strNewLocation=dialogEditSFB_Create_File.getText().toString();
                            	
                            	// Spaces become underscores, for example "my anim" gives the
                            	// folder "my_anim".
                            	if(strNewLocation.indexOf(' ')!=-1)
                            	{
                            		strNewLocation=strNewLocation.replaceAll(" ", "_");
                            	}
                            	// Check A Name Was Given
                            	if (strNewLocation.length()>0)
                            	{
                                	// sdCardGoodies ends with a slash, so this builds
                                	// <storage>/goodies/bootanimations/<name>. mkdirs creates any
                                	// missing parent folders.
                                	File newAnimationLocation=new File(sdCardGoodies+"bootanimations", strNewLocation);
                                	// mkdirs returns false when the folder already exists, so the
                                	// isDirectory check below is what decides, and importing into
                                	// an existing folder still proceeds.
                                	newAnimationLocation.mkdirs();
                                	// The name dialog closes before the folder check. If the
                                	// folder could not be made, nothing more happens and no
                                	// message is shown.
                                	dialogImportAnimation.dismiss();
                              	
                                	// The copy runs only when the target folder exists.
                                	if (newAnimationLocation.isDirectory())
                                	{
                                		// Show Dialog Importing Progress
                         	           	final ProgressDialog dialogProgressImportAnimation = new ProgressDialog(system_goodies_boot_animation_import.this);
                         	           	dialogProgressImportAnimation.setMessage("Importing Animation to Downloaded Animations...");
                         	           	dialogProgressImportAnimation.setIndeterminate(true);
                         	           	dialogProgressImportAnimation.show();
                         	           	// A final copy of the path is needed for the anonymous
                         	           	// Runnable below.
                         	           	final String strNewAnimationLocation=newAnimationLocation.toString();
                        	            // The copy runs off the UI thread while the indeterminate
                        	            // progress dialog stays up.
                        	            new Thread(new Runnable()
                        	            {
                        	                public void run()
                        	                {
                                    	        // The target keeps the source's file name: copying
                                    	        // /mnt/sdcard/cool.zip into folder my_anim gives
                                    	        // my_anim/cool.zip.
                                    	        RunCommand.copyfile(strZipFileName, strNewAnimationLocation+"/"+strZipFileName.substring(strZipFileName.lastIndexOf('/')+1));
                    	                   		// The dialog must be dismissed on the UI thread, and
                    	                   		// this happens after the copy call returns.
                    	                   		runOnUiThread(new Runnable()
                    	                   		{
                    	                   			public void run()
                    	                   			{
                    	                   				dialogProgressImportAnimation.dismiss();     
                    	                   			}
                    	                   		});
                        	                }
                        	            }).start();  		                           	
                                	}
                            	}
                            	else
                            	{
                                	// Show Error
                            		Toast.makeText(system_goodies_boot_animation_import.this, "Error no name given",Toast.LENGTH_LONG).show();
                            	}
                                // Enter is consumed even when the name was empty, so the error
                                // toast shows and the dialog stays open for another try.
                                bHandled = true;
                            }
                            // Return Result
                            return bHandled;
                        }
                    });
                }
     		}
             });
        
        // Install copies the opened zip over bootAnimationInstallLocation, sets mode 644 on it,
        // and reports success or failure in a toast.
        btnInstallBootAnimation.setOnClickListener(new View.OnClickListener()
	   	 {  		   			   			 
     		@Override
    		public void onClick(View v)
    		{
         		// The copy and chmod run as shell commands on a worker thread so the UI stays
         		// responsive.
         		if(strZipFileName != null)
         		{
         			// Install Boot Animation
         			new Thread(new Runnable()
         				{
     	                	public void run()
     	                	{
         	        			// Only the file name after the last slash is used in messages and
         	        			// saved as the last installed animation.
         	        			final String strBootAnimationToInstall = strZipFileName.substring(strZipFileName.lastIndexOf('/')+1);
         	        			// The "Installing" toast has to be posted to the UI thread because
         	        			// this code runs on the worker thread.
         	        			runOnUiThread(new Runnable()
                        	   		{
               	   				public void run()
               	   				{
               	   					Toast.makeText(getApplicationContext(), "Installing\n\t-"+strBootAnimationToInstall, Toast.LENGTH_LONG).show();
               	   				}
                        	   		});
     	                		// The two branches differ only in the third argument passed to
     	                		// runSystemReturn and in the preference key that receives the
     	                		// error output.
     	                		boolean wasInstalled=false;
     	                		// A location not under /system, for example a path under /data,
     	                		// takes this branch.
     	                		if(bootAnimationInstallLocation.startsWith("/system") == false)
     	                		{
     	                			// Install To Data Location
     	                			String tmpReturn=RunCommand.runSystemReturn("cp -f "+shellQuote(strZipFileName)+" "+shellQuote(bootAnimationInstallLocation), true, false,null,null);
     	                			// Both paths go through shellQuote, so names with spaces or
     	                			// quotes reach cp and chmod as single arguments.
     	                			RunCommand.runSystemReturn("chmod 644 "+shellQuote(bootAnimationInstallLocation), true, false,null,null);
     	                			File fileSource = new File(strZipFileName);
     	                			File fileInstalled = new File(bootAnimationInstallLocation);
     	                			// Success is judged only by equal byte lengths of the source
     	                			// and the installed file. File.length returns 0 for a missing
     	                			// file, so a failed copy normally shows up as a mismatch.
     	                			if(fileSource.length()== fileInstalled.length())
     	                			{
         	                			wasInstalled=true;
     	                			}
     	                			else
     	                			{
          	                			wasInstalled=false;
          	                			// The cp output is saved under a data-specific key so that
          	                			// it can be read back after a failure.
          	                			prefs.edit().putString("boot_animation_installer_copying_animation_to_data_error", tmpReturn).commit();
     	                			}
     	                		}
     	                		else
     	                		{	
     	                			// Install to System Location
     	                			String tmpReturn=RunCommand.runSystemReturn("cp -f "+shellQuote(strZipFileName)+" "+shellQuote(bootAnimationInstallLocation), true, true,null,null);
     	                			// The system branch runs the same chmod; only the
     	                			// runSystemReturn flag differs.
     	                			RunCommand.runSystemReturn("chmod 644 "+shellQuote(bootAnimationInstallLocation), true, true,null,null);
     	                			File fileSource = new File(strZipFileName);
     	                			File fileInstalled = new File(bootAnimationInstallLocation);
     	                			// Same byte-length test as the data branch.
     	                			if(fileSource.length()== fileInstalled.length())
     	                			{
         	                			wasInstalled=true;
     	                			}
     	                			else
     	                			{
      	                			wasInstalled=false;
      	                			// Uses a separate key from the data branch, so an error from
      	                			// each kind of location is kept on its own.
      	                			prefs.edit().putString("boot_animation_installer_copying_animation_to_system_error", tmpReturn).commit();
     	                			}
     	                		}
     	                	// Message About Install Depending On Status
         	        		final boolean wasInstalled2=wasInstalled;
         	        		// The result toast and the preference write run on the UI thread after
         	        		// the copy, chmod and length check have finished.
         	        		runOnUiThread(new Runnable()
                     	   	{
            	   				public void run()
            	   				{
				                	// Only a successful install updates the last installed
				                	// animation name in preferences.
				                	if (wasInstalled2 == true)
				                	{
				                		// Show Message To User
				                		prefs.edit().putString("boot_animation_installer_last_installed_boot_animation", strBootAnimationToInstall).commit();
				                		Toast.makeText(getApplicationContext(), "Successfully installed\n\t-"+strBootAnimationToInstall, Toast.LENGTH_LONG).show();
				                	}
				                	else
				                	{
				                		// Show Message To User
				                		Toast.makeText(getApplicationContext(), "Failed installing\n\t-"+strBootAnimationToInstall, Toast.LENGTH_LONG).show();
				                	}
				        				
            	   				}
                     	   	});
         	        		
             	                	
     	                	}
         			}).start();
         		}
    		}
	     });

        
        // Delete asks for confirmation first, then removes the opened zip from storage and, when a
        // zip is open, returns the view to the zip list without the deleted file.
        btnDeleteBootAnimation.setOnClickListener(new View.OnClickListener()
         {  		   			   			 
      		@Override
     		public void onClick(View v)
     		{
     			// Delete Boot Animation
     		    new AlertDialog.Builder(system_goodies_boot_animation_import.this)
     		        .setTitle("Comfirm Delete")
     		        .setMessage("Press Ok to delete Boot Animation off SDCard.")
     		        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
     		            @Override
     		            public void onClick(DialogInterface dialog, int which) {
     		            	// Nothing Selected To Delete
     		            	if (strZipFileName == null)
     		            	{
     		            		return;
     		            	}
     		    			// Delete Boot Animation File
     		            	File fileBootAnimation=new File(strZipFileName);
     	         			// The list and preview are reset only when the delete succeeded and a
     	         			// zip is currently open; in list mode the file is deleted but the
     	         			// visible list is left as it is.
     	         			boolean boolDeleteFile = false;
         		   	        boolDeleteFile = fileBootAnimation.delete();
         					
         		   	        // Update ListView
      		   	        	if(boolDeleteFile == true && (arrayBootAnimationZipContents.isEmpty()&&arrayBootAnimationZipImages.isEmpty()&&arrayBootAnimationZipImages.isEmpty()) == false)
      	                	{
         	                	// Clear Data To List All Animations Again
         		   	        	// Clear IMage Array
      	                		arrayBootAnimationZipContents=new ArrayList<ZipEntry>();
         	                	// As in onBackPressed, new list objects make a running loader stop
         	                	// at its next reference check.
         	                	arrayBootAnimationZipImages=new ArrayList<ZipEntry>();
         	                	// An empty info object ends any playback thread at its next part
         	                	// check.
         	                	bootAnimationInfo=new BootAnimationInfo();
  		   	        	    	// Reset isPlaying
  		   	        	    	isPlaying=false;
  		   	        	    	
         		   	        	// Clear Old Animation Preview
	         		   	        imageView.setImageResource(R.drawable.system_goodies_bootanimation_zip_editor_resource_image_stock_image_preview);
	         		   	        // The play icon goes back to "play" because isPlaying was just
	         		   	        // cleared.
	         		   	        imgbtnPlayAnimation.setBackgroundResource(R.drawable.system_goodies_bootanimation_zip_editor_resource_image_play_selector);
	         		   	        // Reset Frames Count
	         		   	        tvFramesCount.setText("");
	         		   	        // Reset Frames Int
	         		   	        intFrameCount=0;
	         		   	        
         		   	        	// Hide Boot Animation Info Layout
         		   	        	rlBootAnimationInfo.setVisibility(View.GONE);
         		   	        	
         		   	        	// Remove File From ListView Array
         		   	        	for (int x=0; x< arrayBootAnimationZipFiles.size(); x++)
         		   	        	  if(arrayBootAnimationZipFiles.get(x).getName().compareTo(strZipFileName)== 0)
         		   	        	  {
         		   				  // Remove File From Our Array
         		   	        		  arrayBootAnimationZipFiles.remove(x);
         		   				  // Records are named by absolute path, the same form as
         		   				  // strZipFileName, so at most one record matches and the loop
         		   				  // stops at it.
         		   				  break;
         		   	        	  }
         		   	        	
     		    				// Reset Adapter On List View
         		   	        	lv.setAdapter(new BootAnimationZipAdapter(system_goodies_boot_animation_import.this, arrayBootAnimationZipFiles));
     		    				// Forces the rows to be rebuilt from the new adapter at once.
     		    				lv.invalidateViews();
         		   	        	}
     		            	}
     		        }).show();
     		}
         });
        
        // Setup Bootanimation Info Layout
   	    rlBootAnimationInfo = (RelativeLayout) findViewById(R.id.system_goodies_boot_animation_import_layout_bootanimation_info);
   		
   	    // The info block stays hidden until a zip is opened; onItemClick shows it.
   	    rlBootAnimationInfo.setVisibility(View.GONE);
   	    
        // Pressing play toggles isPlaying and its icon, then always starts a new thread, which
        // becomes threadPlayAnimation.
        imgbtnPlayAnimation=(ImageButton)this.findViewById(R.id.system_goodies_boot_animation_import_item_imagebutton_play_animation);
        imgbtnPlayAnimation.setOnClickListener(new View.OnClickListener()
   	 	{
     		@Override
     		public void onClick(View v)
     		{
         		// Play Animation On Imageview
            	// Set isPlaying
            	if (isPlaying)
            	{
            		// Switching to stopped only changes the flag and the icon; running threads
            		// notice after their current sleep.
            		isPlaying=false;
            		// Set Imageview Again
            		imgbtnPlayAnimation.setBackgroundResource(R.drawable.system_goodies_bootanimation_zip_editor_resource_image_play_selector);
            	}
            	else
            	{
            		// Set Stop Image Again
            		imgbtnPlayAnimation.setBackgroundResource(R.drawable.system_goodies_bootanimation_zip_editor_resource_image_stop_selector);
            		// isPlaying is set before the thread starts, so the new thread sees it as true
            		// on its first check.
            		isPlaying=true;
            	}
            	
         		// Play Animation In It's Own Thread
            	(threadPlayAnimation=new Thread(new Runnable()
    	        {
            		// The loop indices are fields of the Runnable so the loops can restart
            		// themselves by setting them to -1.
            		int x;
            		int y;
            		
    	            // For each part in order, shows every image whose name starts with the part's
    	            // folder name, sleeping one frame interval between images. It repeats from the
    	            // first part while still playing.
    	            public void run()
    	            {
    	            	// Setup bootAnimationInfo
    	            	BootAnimationInfo tmpBootAnimationInfo=new BootAnimationInfo();
    	            	// This keeps the reference that was current at start; the object created
    	            	// on the line above is dropped at once.
    	            	tmpBootAnimationInfo=bootAnimationInfo;
    	            	
    	            	// Cycle Parts
    	            	for (y=0; y < tmpBootAnimationInfo.getTotalParts(); y++)
    	            	{
    	            		// Every part scans the whole image list, so the time a part takes
    	            		// grows with the total number of images in the zip, not just its own.
    	            		for (x=0; x < arrayBootAnimationZipImages.size(); x++)
    	            		{
	            				// Frames are matched to a part by name prefix, in zip entry order.
	            				// Any image whose path starts with the part's folder name is
	            				// shown for 1/fps of a second.
	            				if(arrayBootAnimationZipImages.get(x).getName().startsWith(tmpBootAnimationInfo.getPartName(y)))
	        	            	{
	        	            		// Extract PNG
	        	            		final Bitmap bma = RunCommand.getBootAnimationImage(strZipFileName,arrayBootAnimationZipImages.get(x).getName());
	        	            	   	// Views may only be touched on the UI thread, so each frame is
	        	            	   	// posted there.
	        	            	   	runOnUiThread(new Runnable()
	        	            	   	{
	        	            	   		public void run()
	        	            	   		{
		        	            	   		// We Have To Set Image View Here Or A Thread Error Will Occur
		        	            	   		imageView.setImageBitmap(bma);
	        	            	   		}
	        	            	   	});
		        	            	// The delay is 1000 divided by the fps in integer
		        	            	// milliseconds: 30 fps gives 33 ms, 7 fps gives 142 ms, and an
		        	            	// fps of 0 is raised to 1, giving 1000 ms. Decode time adds to
		        	            	// each frame.
		        	            	try { Thread.sleep(1000/Math.max(1, tmpBootAnimationInfo.getFramesPerSecond())); } catch (InterruptedException e) {}
		        	            	// Check bool isPlaying, and that no newer thread plays
		        	            	if(!isPlaying || threadPlayAnimation!=Thread.currentThread())
		        	            	{
		        	            	   	// Restores the stock preview when this thread stops
		        	            	   	// because playback was turned off or a newer thread took
		        	            	   	// over.
		        	            	   	runOnUiThread(new Runnable()
		        	            	   	{
		        	            	   		public void run()
		        	            	   		{
		        	            	   			imageView.setImageResource(R.drawable.system_goodies_bootanimation_zip_editor_resource_image_stock_image_preview);
		        	            	   		}
		        	            	   	});
		        	            		// Kill Thread And Animation
		        	            		Thread.currentThread().interrupt();
		        	            		// Stop Playing Current Part
		        	            		break;
		        	            	}
		        	            	// Check For Part Looping
		        	            	if(tmpBootAnimationInfo.getPartLoop(y) == 0 && x == (arrayBootAnimationZipImages.size()-1))
		        	            	{
		        	            		// Set Frame Back To Beginning To Loop Current Part
		        	            		x=-1;
		        	            	}
	        	            	}
    	            		}
	            			// Check for Boot Animation Looping
	            			if(y == (tmpBootAnimationInfo.getTotalParts()-1))
	            			{
	            				// After the last part, playback restarts from the first part only
	            				// while it is still on and this is still the newest thread; the
	            				// loop's y++ turns -1 into 0.
	            				if(isPlaying && threadPlayAnimation==Thread.currentThread())
	            				{
	            					// Set Part Back To Beginning
	            					y=-1;
	            				}
	            				else
	            				{
	            					// Reset Thumbnail Back To Beginning
	            					int intLastImageNumber=tmpBootAnimationInfo.getTotalParts();
	            					// Stopping at the end of the parts also puts back the stock
	            					// preview before the thread returns.
	            					runOnUiThread(new Runnable()
        	            	   		{
	            						public void run()
	            						{
	                						imageView.setImageResource(R.drawable.system_goodies_bootanimation_zip_editor_resource_image_stock_image_preview);
	            						}
				            		});
	            					// Ends the thread; the loop would otherwise move past the last
	            					// part and finish anyway.
	            					return;
	            				}
	            			}
    	            	}
        	      	}
    	        })).start();	
     		}
   	 	});
	    


   		// Update User on SDCard State Before Scan
        boolean[] checkSdAvailableWriteable = RunCommand.checkSdStorage();
        // Index 0 of checkSdStorage is the only value read here. finish() only schedules the
        // close, so the rest of onCreate still runs.
        if (checkSdAvailableWriteable[0] == false)
        {
        	// A short toast is used because the activity closes right after it.
        	Toast.makeText(system_goodies_boot_animation_import.this, "/sdcard/ is Unavailable or Mounted! App will now Exit!",Toast.LENGTH_SHORT).show();
        	// The availability flag is saved for other code to read from preferences.
        	prefs.edit().putBoolean("sdcard_is_available", false).commit();
        	// Exit Activity
        	finish();
        }
        else
        {
        	// Written on each create so the stored flag follows the current storage state.
        	prefs.edit().putBoolean("sdcard_is_available", true).commit();
        }
   		
   		// Setup Locations
		strSdCardMountPoint = Environment.getExternalStorageDirectory().toString();
  		// Change To New Location
  		sdCardGoodies=Environment.getExternalStorageDirectory().toString()+"/goodies/";

  		// Check For Various Device Specific Software For Specific Boot Animation Location
  		if (!bootAnimationInstallLocation.equals("/system/customize/resource/VZW_bootanimation.zip") && strDevice.compareTo("incredible") == 0 && !prefs.getBoolean("boot_animation_installer_is_custom_install_location", false))
		{
  			// First Check VZW Bootanimation Location
  			File CheckLocation=new File("/system/customize/resource", "VZW_bootanimation.zip");

        	// On a device named "incredible", with no custom location saved, the VZW path is used
        	// when that file exists. The branches below are checked in order, and the first
        	// matching one wins.
        	if (CheckLocation.isFile())
        	{
        		// Change To System Default Location
        		bootAnimationInstallLocation="/system/customize/resource/VZW_bootanimation.zip";
    			// Save New Install Location
    			prefs.edit().putString("boot_animation_installer_install_location", bootAnimationInstallLocation).commit();
	            	// The .orig copy is made only when it does not exist yet, so later installs
	            	// over the location do not replace the saved stock animation. The
	            	// external-storage backup is then copied from the live file.
	            	if (new File("/system/customize/resource/VZW_bootanimation.zip.orig").isFile() != true)
	            	{
	            		new Thread(new Runnable()
	            		{
	            			public void run()
	            			{
	            				// Create Orig File For Default Boot Animation
		            			RunCommand.runSystemReturn("cp -f /system/customize/resource/VZW_bootanimation.zip /system/customize/resource/VZW_bootanimation.zip.orig", true, true,null,null);
		            			// Make Animation Folder
			                	new File(sdCardGoodies+"bootanimations", "system_customize_resource_vzw_backup").mkdirs();
		            			// Make Backup Of Default Boot Animation
			                	RunCommand.runSystemReturn("cp -f /system/customize/resource/VZW_bootanimation.zip "+sdCardGoodies+"bootanimations/system_customize_resource_vzw_backup/VZW_bootanimation.zip", true, false,null,null);
	            			}
	            			}).start();
	            	}
	            	else
	            	{
	            		// Create Folder And Make Backup Of Default Boot Animation
	            		final File testBackupOfDefaultAnimationFolder = new File(sdCardGoodies+"bootanimations", "system_customize_resource_vzw_backup");
	            		// When .orig already exists, the backup on external storage is rebuilt
	            		// from .orig if its folder or file is missing.
	            		final File testBackupOfDefaultAnimationZip = new File(sdCardGoodies+"bootanimations/system_customize_resource_vzw_backup", "VZW_bootanimation.zip");
	            		// Any missing piece, folder or zip, triggers the rebuild; when both exist
	            		// nothing runs.
	            		if((testBackupOfDefaultAnimationFolder.isDirectory() && testBackupOfDefaultAnimationZip.isFile()) != true)
	            		{
	            			new Thread(new Runnable()
	            			{
	            				public void run()
	            				{
			        				// Backup Default Boot Animation
			        				testBackupOfDefaultAnimationFolder.mkdirs();
			            			RunCommand.runSystemReturn("cp -f /system/customize/resource/VZW_bootanimation.zip.orig "+sdCardGoodies+"bootanimations/system_customize_resource_vzw_backup/VZW_bootanimation.zip", true, false,null,null);
	            				}
	            			}).start();
	            		}
	            	}
	        }
        	else
        	{
  				// Save New Install Location
  				prefs.edit().putString("boot_animation_installer_install_location", bootAnimationInstallLocation).commit();
	            	// The VZW file is absent, so the saved location is kept and the stock
	            	// /system/media animation is what gets backed up.
	            	if (new File("/system/media/bootanimation.zip.orig").isFile() != true)
	            	{
	            			new Thread(new Runnable()
	            			{
	            				public void run()
	            				{
		            				// Create Orig File For Default Boot Animation
			            			RunCommand.runSystemReturn("cp -f /system/media/bootanimation.zip /system/media/bootanimation.zip.orig", true, true,null,null);
			            			// Make Animation Folder
				                	new File(sdCardGoodies+"bootanimations", "system_media_backup").mkdirs();
				                	// Make Backup Of Default Boot Animation
				                	RunCommand.runSystemReturn("cp -f /system/media/bootanimation.zip "+sdCardGoodies+"bootanimations/system_media_backup/bootanimation.zip", true, false,null,null);
	            				}
	            			}).start();
	            	}
	            	else
	            	{
	            		// Same rebuild check for the /system/media backup folder and file.
	            		final File testBackupOfDefaultAnimationFolder = new File(sdCardGoodies+"bootanimations", "system_media_backup");
	            		final File testBackupOfDefaultAnimationZip = new File(sdCardGoodies+"bootanimations/system_media_backup", "bootanimation.zip");
	            		
	            		// The backup is restored from .orig, not from the live file, which may
	            		// already hold an installed animation.
	            		if((testBackupOfDefaultAnimationFolder.isDirectory() && testBackupOfDefaultAnimationZip.isFile()) != true)
	            		{
	            			new Thread(new Runnable()
	            			{
	            				public void run()
	            				{
			            			// Make Animation Folder
	            					testBackupOfDefaultAnimationFolder.mkdirs();
			                		// Make Backup Of Default Boot Animation
	            					RunCommand.runSystemReturn("cp -f /system/media/bootanimation.zip.orig "+sdCardGoodies+"bootanimations/system_media_backup/bootanimation.zip", true, false,null,null);
	            				}
	            			}).start();
	            		}
	            	}
        	}
		}	
  		// Check For Various Device Software For Specific Boot Animation Installations
  		else if  (bootAnimationInstallLocation.compareTo("/system/customize/resource/VZW_bootanimation.zip") != 0 && strDevice.startsWith("adr6400") == true && !prefs.getBoolean("boot_animation_installer_is_custom_install_location", false))
		{
  			// Devices whose name starts with "adr6400" use the same VZW path and backup folder as
  			// the "incredible" branch.
  			File CheckLocation=new File("/system/customize/resource", "VZW_bootanimation.zip");

        	// When the VZW file is missing, the else part falls back to the /system/media backup.
        	if (CheckLocation.isFile()== true)
        	{
        		// The switched location is saved at once, so the next launch reads it from
        		// preferences.
        		bootAnimationInstallLocation="/system/customize/resource/VZW_bootanimation.zip";
    			// Save New Install Location
    			prefs.edit().putString("boot_animation_installer_install_location", bootAnimationInstallLocation).commit();
	            	// Creates .orig once, then copies the live file to the external-storage
	            	// backup.
	            	if (new File("/system/customize/resource/VZW_bootanimation.zip.orig").isFile() != true)
	            	{
	            		new Thread(new Runnable()
	            		{
	            			public void run()
	            			{
	            				// Create Orig File For Default Boot Animation
		            			RunCommand.runSystemReturn("cp -f /system/customize/resource/VZW_bootanimation.zip /system/customize/resource/VZW_bootanimation.zip.orig", true, true,null,null);
		            			// Make Animation Folder
			                	new File(sdCardGoodies+"bootanimations", "system_customize_resource_vzw_backup").mkdirs();
		            			// Make Backup Of Default Boot Animation
			                	RunCommand.runSystemReturn("cp -f /system/customize/resource/VZW_bootanimation.zip "+sdCardGoodies+"bootanimations/system_customize_resource_vzw_backup/VZW_bootanimation.zip", true, false,null,null);
	            			}
	            			}).start();
	            	}
	            	else
	            	{
	            		// Create Folder And Make Backup Of Default Boot Animation
	            		final File testBackupOfDefaultAnimationFolder = new File(sdCardGoodies+"bootanimations", "system_customize_resource_vzw_backup");
	            		// Expected backup zip for this branch; it is checked together with its
	            		// folder.
	            		final File testBackupOfDefaultAnimationZip = new File(sdCardGoodies+"bootanimations/system_customize_resource_vzw_backup", "VZW_bootanimation.zip");
	            		// Rebuilds the backup from .orig only when the folder or zip is missing.
	            		if((testBackupOfDefaultAnimationFolder.isDirectory() && testBackupOfDefaultAnimationZip.isFile()) != true)
	            		{
	            			new Thread(new Runnable()
	            			{
	            				public void run()
	            				{
			        				// Backup Default Boot Animation
			        				testBackupOfDefaultAnimationFolder.mkdirs();
			            			RunCommand.runSystemReturn("cp -f /system/customize/resource/VZW_bootanimation.zip.orig "+sdCardGoodies+"bootanimations/system_customize_resource_vzw_backup/VZW_bootanimation.zip", true, false,null,null);
	            				}
	            			}).start();
	            		}
	            	}
	        }
        	else
        	{
  				// Save New Install Location
  				prefs.edit().putString("boot_animation_installer_install_location", bootAnimationInstallLocation).commit();
	            	// Keeps the current location and handles the /system/media backup in the same
	            	// way as the other branches.
	            	if (new File("/system/media/bootanimation.zip.orig").isFile() != true)
	            	{
	            			new Thread(new Runnable()
	            			{
	            				public void run()
	            				{
		            				// Create Orig File For Default Boot Animation
			            			RunCommand.runSystemReturn("cp -f /system/media/bootanimation.zip /system/media/bootanimation.zip.orig", true, true,null,null);
			            			// Make Animation Folder
				                	new File(sdCardGoodies+"bootanimations", "system_media_backup").mkdirs();
				                	// Make Backup Of Default Boot Animation
				                	RunCommand.runSystemReturn("cp -f /system/media/bootanimation.zip "+sdCardGoodies+"bootanimations/system_media_backup/bootanimation.zip", true, false,null,null);
	            				}
	            			}).start();
	            	}
	            	else
	            	{
	            		// Folder and zip checked before rebuilding the /system/media backup.
	            		final File testBackupOfDefaultAnimationFolder = new File(sdCardGoodies+"bootanimations", "system_media_backup");
	            		final File testBackupOfDefaultAnimationZip = new File(sdCardGoodies+"bootanimations/system_media_backup", "bootanimation.zip");
	            		
	            		// Both must exist to skip the copy from .orig.
	            		if((testBackupOfDefaultAnimationFolder.isDirectory() && testBackupOfDefaultAnimationZip.isFile()) != true)
	            		{
	            			new Thread(new Runnable()
	            			{
	            				public void run()
	            				{
			            			// Make Animation Folder
	            					testBackupOfDefaultAnimationFolder.mkdirs();
			                		// Make Backup Of Default Boot Animation
	            					RunCommand.runSystemReturn("cp -f /system/media/bootanimation.zip.orig "+sdCardGoodies+"bootanimations/system_media_backup/bootanimation.zip", true, false,null,null);
	            				}
	            			}).start();
	            		}
	            	}
        	}
		}
  		// Check For Various Device Software For Specific Boot Animation Installations
  		else if  (bootAnimationInstallLocation.compareTo("/system/customize/resource/bootanimation.zip") != 0 && strDevice.compareTo("pc36100") == 0 && !prefs.getBoolean("boot_animation_installer_is_custom_install_location", false))
		{
  			// Devices named "pc36100" check /system/customize/resource/bootanimation.zip, without
  			// the VZW prefix, and keep their backup in system_customize_resource_backup.
  			File CheckLocation=new File("/system/customize/resource", "bootanimation.zip");

        	// Switch only when that file is present.
        	if (CheckLocation.isFile()== true)
        	{
        		// This new location is what Install will overwrite.
        		bootAnimationInstallLocation="/system/customize/resource/bootanimation.zip";
    			// Save New Install Location
    			prefs.edit().putString("boot_animation_installer_install_location", bootAnimationInstallLocation).commit();
	            	// The .orig file for this path sits next to it and is created once.
	            	if (new File("/system/customize/resource/bootanimation.zip.orig").isFile() != true)
	            	{
	            		new Thread(new Runnable()
	            		{
	            			public void run()
	            			{
	            				// Create Orig File For Default Boot Animation
		            			RunCommand.runSystemReturn("cp -f /system/customize/resource/bootanimation.zip /system/customize/resource/bootanimation.zip.orig", true, true,null,null);
		            			// Make Animation Folder
			                	new File(sdCardGoodies+"bootanimations", "system_customize_resource_backup").mkdirs();
		            			// Make Backup Of Default Boot Animation
			                	RunCommand.runSystemReturn("cp -f /system/customize/resource/bootanimation.zip "+sdCardGoodies+"bootanimations/system_customize_resource_backup/bootanimation.zip", true, false,null,null);
	            			}
	            			}).start();
	            	}
	            	else
	            	{
	            		// Create Folder And Make Backup Of Default Boot Animation
	            		final File testBackupOfDefaultAnimationFolder = new File(sdCardGoodies+"bootanimations", "system_customize_resource_backup");
	            		// Backup zip for this branch, checked together with its folder.
	            		final File testBackupOfDefaultAnimationZip = new File(sdCardGoodies+"bootanimations/system_customize_resource_backup", "bootanimation.zip");
	            		// Restores from .orig when either piece is missing.
	            		if((testBackupOfDefaultAnimationFolder.isDirectory() && testBackupOfDefaultAnimationZip.isFile()) != true)
	            		{
	            			new Thread(new Runnable()
	            			{
	            				public void run()
	            				{
			        				// Backup Default Boot Animation
			        				testBackupOfDefaultAnimationFolder.mkdirs();
			            			RunCommand.runSystemReturn("cp -f /system/customize/resource/bootanimation.zip.orig "+sdCardGoodies+"bootanimations/system_customize_resource_backup/bootanimation.zip", true, false,null,null);
	            				}
	            			}).start();
	            		}
	            	}
	        }
        	else
        	{
  				// Save New Install Location
  				prefs.edit().putString("boot_animation_installer_install_location", bootAnimationInstallLocation).commit();
	            	// The file is absent: keep the location and back up /system/media.
	            	if (new File("/system/media/bootanimation.zip.orig").isFile() != true)
	            	{
	            			new Thread(new Runnable()
	            			{
	            				public void run()
	            				{
		            				// Create Orig File For Default Boot Animation
			            			RunCommand.runSystemReturn("cp -f /system/media/bootanimation.zip /system/media/bootanimation.zip.orig", true, true,null,null);
			            			// Make Animation Folder
				                	new File(sdCardGoodies+"bootanimations", "system_media_backup").mkdirs();
				                	// Make Backup Of Default Boot Animation
				                	RunCommand.runSystemReturn("cp -f /system/media/bootanimation.zip "+sdCardGoodies+"bootanimations/system_media_backup/bootanimation.zip", true, false,null,null);
	            				}
	            			}).start();
	            	}
	            	else
	            	{
	            		// Same /system/media backup check as the other fallbacks.
	            		final File testBackupOfDefaultAnimationFolder = new File(sdCardGoodies+"bootanimations", "system_media_backup");
	            		final File testBackupOfDefaultAnimationZip = new File(sdCardGoodies+"bootanimations/system_media_backup", "bootanimation.zip");
	            		
	            		// Copies from .orig only when the folder or zip is missing.
	            		if((testBackupOfDefaultAnimationFolder.isDirectory() && testBackupOfDefaultAnimationZip.isFile()) != true)
	            		{
	            			new Thread(new Runnable()
	            			{
	            				public void run()
	            				{
			            			// Make Animation Folder
	            					testBackupOfDefaultAnimationFolder.mkdirs();
			                		// Make Backup Of Default Boot Animation
	            					RunCommand.runSystemReturn("cp -f /system/media/bootanimation.zip.orig "+sdCardGoodies+"bootanimations/system_media_backup/bootanimation.zip", true, false,null,null);
	            				}
	            			}).start();
	            		}
	            	}
        	}
		}
  		else 
  		{
  			// Save New Install Location
  			prefs.edit().putString("boot_animation_installer_install_location", bootAnimationInstallLocation).commit();
  			
        	// Used for every other device, or when a custom location is set: the location is saved
        	// unchanged and only /system/media is backed up. The backup threads run alongside the
        	// scan that starts below, and nothing waits for them.
        	if (new File("/system/media/bootanimation.zip.orig").isFile() != true)
        	{
        		new Thread(new Runnable()
        		{
        			public void run()
        			{
        				// Create Orig File For Default Boot Animation
	        			RunCommand.runSystemReturn("cp -f /system/media/bootanimation.zip /system/media/bootanimation.zip.orig", true, true,null,null);
	                	// Make Animation Folder
	                	new File(sdCardGoodies+"bootanimations", "system_media_backup").mkdirs();
	        			// Make Backup Of Default Animation
	                	RunCommand.runSystemReturn("cp -f /system/media/bootanimation.zip "+sdCardGoodies+"bootanimations/system_media_backup/bootanimation.zip", true, false,null,null);
        			}
        			}).start();
        	}
        	else
        	{
        		// Backup folder and zip expected on external storage.
        		final File testBackupOfDefaultAnimationFolder = new File(sdCardGoodies+"bootanimations", "system_media_backup");
        		final File testBackupOfDefaultAnimationZip = new File(sdCardGoodies+"bootanimations/system_media_backup", "bootanimation.zip");
        		
        		// The rebuild copies from .orig, so an animation installed in the meantime is not
        		// taken as the stock one.
        		if((testBackupOfDefaultAnimationFolder.isDirectory() && testBackupOfDefaultAnimationZip.isFile()) !=true)
        		{
        			new Thread(new Runnable()
        			{
        				public void run()
        				{
		                	// Create Folder To Save Original Animation
		                	testBackupOfDefaultAnimationFolder.mkdirs();
        				// Backup Default Boot Animation
	            		RunCommand.runSystemReturn("cp -f /system/media/bootanimation.zip.orig "+sdCardGoodies+"bootanimations/system_media_backup/bootanimation.zip", true, false,null,null);
        				}
        			}).start();
        		}
        	}
  		}
       	// Show Dialog Scanning Progress
       	final ProgressDialog dialogScanningSdCard = new ProgressDialog(system_goodies_boot_animation_import.this);
       	// The message is extended with a running count as matches are found.
       	dialogScanningSdCard.setMessage("Scanning /sdcard for Animations...");
       	dialogScanningSdCard.setIndeterminate(true);
       	dialogScanningSdCard.show();
       	// Build List Of Animations From Root Of SDCard
  		new Thread(new Runnable()
      	{
      		// Written only by this scan thread and read by the final UI runnable, which is posted
      		// after the loop ends.
      		int intFoundAnimationsCount=0;
      		
      	    // Lists the storage root, keeps names ending in ".zip" (case-sensitive, so "A.ZIP" is
      	    // skipped), and accepts each one for which getBootAnimationZipDesc returns non-null.
      	    public void run()	    {	
          		// File.list() returns null when the path cannot be listed; that case skips
          		// straight to the final runnable with a count of 0.
          		File fileSdCard=new File(strSdCardMountPoint);
          		// Store All Files From Root Of SDCard.
          		String strSdCardFiles[] = fileSdCard.list();
          		// If We Have Any Files
          		if (strSdCardFiles != null)
          		{
              		// Append Bootanimation .Zip
              		ArrayList<String> arPossibleBootAnimations =new ArrayList<String>();
              		// Loop Through Files
              		for (String strTempFile : strSdCardFiles)
              		{
              			// Does It Contain ZIP
          				if (strTempFile.endsWith(".zip"))
          				{
          					// Then More Than Likely A Animation .Zip
          					arPossibleBootAnimations.add(strTempFile); 
          				} 
              		}
              		        		
                  	// The candidate loop runs after filtering, so the progress count covers only
                  	// accepted zips.
                  	String strTempPossibleBootAnimation = null;
                  	Iterator<String> iter2 = arPossibleBootAnimations.iterator(); 
    
                  	// Each candidate is opened in turn, so the scan time grows with the number of
                  	// zip files in the root.
                  	while (iter2.hasNext())
              		{
              			// Names from list() are relative, so the mount point is prefixed before
              			// opening.
              			strTempPossibleBootAnimation = iter2.next();  
              			
              			// Does It Have A desc.txt
              			ArrayList<String> tmp = RunCommand.getBootAnimationZipDesc(strSdCardMountPoint + "/" + strTempPossibleBootAnimation);
              			// A non-null line list is what admits the zip to the list.
              			if (tmp != null){
              				// If So Add It To Our System Goodies Arraylist
              				ZipEntry ZE= new ZipEntry(strSdCardMountPoint+"/"+strTempPossibleBootAnimation);
              				File filePossibleBootAnimation = new File(strSdCardMountPoint, strTempPossibleBootAnimation);
              				// The file length is stored as the entry size, so the adapter can show
              				// the zip's size without opening it.
              				ZE.setSize(filePossibleBootAnimation.length());
              				// The list is filled on this thread before the adapter is set on the
              				// UI thread, so the ListView does not see it change while shown.
              				arrayBootAnimationZipFiles.add(ZE);    

              				// The counter decides between showing the list and exiting when the
              				// scan ends.
              				intFoundAnimationsCount++;
              				
              				// A final copy of the count is needed for the UI runnable below.
              				final int intFound=intFoundAnimationsCount;
                	           	// Each found zip updates the progress message, for example "Found
                	           	// 3 Animation(s)".
                	           	runOnUiThread(new Runnable()
                		   	            {
                		   	            	public void run()
                		   	            	{
                		   	                	dialogScanningSdCard.setMessage("Scanning /sdcard for Animations...\nFound "+String.valueOf(intFound)+" Animation(s)");
                		   				
                		   	            	}
                		   	            });

              			}
              		}
              	}
          	    	// Dismiss Dialog, also when the sdcard could not be listed
                    runOnUiThread(new Runnable()
                    {
                    	// Runs once after the scan, also when nothing was found or the root could
                    	// not be listed.
                    	public void run()
                    	{
                    		// The dialog is dismissed before any exit so that it does not outlive
                    		// the activity.
                    		dialogScanningSdCard.dismiss();
	                
	                    // Reset Adapter On List View
                    	if (intFoundAnimationsCount != 0)
                    	{	
                    		// The adapter is attached only here, after the scan has finished
                    		// filling the list.
                    		lv.setAdapter(new BootAnimationZipAdapter(system_goodies_boot_animation_import.this, arrayBootAnimationZipFiles));
                    	}
                    	else
                    	{
                        	// Show No Animation Dialog & Exit
                          		Toast.makeText(system_goodies_boot_animation_import.this, "0 Animations found in root /sdcard", Toast.LENGTH_LONG).show();
                          		// With no animations found there is nothing to show, so the
                          		// activity closes after the toast.
                          		finish();
                    	}
                    	}
               	   });
      	    	
              	}}).start();
  		


        // Setup OnItemClick And Load It If File
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 	{
            // In zip mode a tap previews the tapped image; in list mode a tap opens the zip at
            // that position. position indexes whichever list the adapter currently shows.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
  			{
            	// Check For Image Data We Have Extracted
            	if (arrayBootAnimationZipImages.isEmpty()== false && arrayBootAnimationZipImages != null)
            	{
          			// The loader adds only .png and .jpg entries to the image list, so this test
          			// passes for every row in zip mode.
          			if(arrayBootAnimationZipImages.get(position).getName().toLowerCase().endsWith(".png") || arrayBootAnimationZipImages.get(position).getName().toLowerCase().endsWith(".jpg"))
          			{
              		// Decodes on the UI thread, so a large frame delays the tap response.
              		Bitmap bm = RunCommand.getBootAnimationImage(strZipFileName,arrayBootAnimationZipImages.get(position).getName());
                	imageView.setImageBitmap(bm);
                	// Requests a redraw of the preview with the new bitmap.
                	imageView.invalidate();
          			}
            	}
            	else
            	{	
  					// Load BootAnimation Zip Contents
	            	strZipFileName=null;
	        		// Get Boot Animation File Name
	            	strZipFileName=arrayBootAnimationZipFiles.get(position).getName();
	            	// Get BootAnimation Name Here
	            	final String strBootAnimationName=arrayBootAnimationZipFiles.get(position).getName().substring(arrayBootAnimationZipFiles.get(position).
	            			getName().lastIndexOf('/')+1,arrayBootAnimationZipFiles.get(position).getName().length()-4 );
	        		
	        		// Get Boot Animation Zip Contents
	        		arrayBootAnimationZipContents=RunCommand.getZipFileList(strZipFileName);
	        		
	    			// getZipFileList returning null leaves the view in list mode. Otherwise
	    			// loading continues on a thread while the info block is shown at once.
	    			if (arrayBootAnimationZipContents != null)
	    			{
	    		    	// Loader: walks every entry once, collecting images, counting frames,
	    		    	// showing the first image and parsing desc.txt, then fills in the totals
	    		    	// and switches the list to the images.
	    		    	new Thread(new Runnable()
	    		    	{ 	
	    		        	public void run()
	    		        	{
	    		        		// Holds the zip's byte size, read after the entry loop.
	    		        		long L = 0;
	    		        		// Back or delete replace the list. The loader then stops and
	    		        		// leaves the new lists, counter and views alone.
	    		        		final ArrayList<ZipEntry> openedZipContents=arrayBootAnimationZipContents;
	    		        		// Ensures only the first image found is decoded and shown as the
	    		        		// preview.
	    		        		boolean gotFirstImage=false;
	    		        		// Separate .PNG's
	    		        		for (int x=0; x < arrayBootAnimationZipContents.size();x++)
	    		        		{	
	    		        			// Checked at the start of each entry, so Back or delete stops
	    		        			// the loop within one entry.
	    		        			if (arrayBootAnimationZipContents!=openedZipContents) return;
	    		    				// The extension test ignores case, so ".PNG" and ".Jpg" count
	    		    				// as frames.
	    		    				if(arrayBootAnimationZipContents.get(x).getName().toLowerCase().endsWith(".png") || arrayBootAnimationZipContents.get(x).getName().toLowerCase().endsWith(".jpg"))
	    		        				{
	    		    		    		// Images are collected in zip entry order; playback and
	    		    		    		// the list use this same order.
	    		    		    		arrayBootAnimationZipImages.add(arrayBootAnimationZipContents.get(x));
	    		    		    		// Only the first image is decoded here; the other rows are
	    		    		    		// decoded by the adapter as they are shown.
	    		    		    		if (gotFirstImage==false)
	    		    		    		{
	    		    		    			gotFirstImage=true;
	    		    		    			// Extract And Display First PNG
	    		    		    			final Bitmap bm = RunCommand.getBootAnimationImage(strZipFileName,arrayBootAnimationZipContents.get(x).getName());
	    			        	    	   	// The first frame is posted to the UI thread as soon
	    			        	    	   	// as it is decoded, before the rest of the zip is
	    			        	    	   	// scanned.
	    			        	    	   	runOnUiThread(new Runnable()
	    		        	   	   		{
	    		        	   	   			public void run()
	    		        	   	   			{
	    		        	   	   				imageView.setImageBitmap(bm);
	    		        	   	   			}
	    			        	   	   	});
  		    		    		    	}
	    		    		    	// Decoding may be slow, so the generation is checked again
	    		    		    	// before touching the shared counter, which Back resets.
	    		    		    	if (arrayBootAnimationZipContents!=openedZipContents) return;
	    		    		    	// Counts every .png and .jpg entry, including any not under a
	    		    		    	// part folder.
	    		    		    	intFrameCount++;
	    		        				}
	    		        				else if (arrayBootAnimationZipContents.get(x).getName().toLowerCase().compareTo("desc.txt")== 0)
	    		        				{
	    		    					// Setup Supporting Lists
	    		    					ArrayList<String> tmp = new ArrayList<String>();
	    		    					// Only an entry named exactly "desc.txt" at the root of
	    		    					// the zip matches, ignoring case; "part0/desc.txt" does
	    		    					// not. The file's lines come from the helper, not from
	    		    					// this entry.
	    		    					tmp = RunCommand.getBootAnimationZipDesc(strZipFileName);
	    		    					// Count Parts
	    		    					int intPartsCount=0;
	    		    					// A null result leaves zero parts, and setTotalParts is
	    		    					// still called with 0.
	    		    					if (tmp != null)
	    		    					{
	    		    						// Lines are read in two phases: before the header,
	    		    						// only the header is looked for; after it, only part
	    		    						// and sound lines are read.
	    		    						boolean gotResolutionFPS=false;
	    		    						// Loop Through Lines Of Data
	    		    						for(int y=0; y<tmp.size(); y++)
	    		    						{
	    		    							// Lines before the header that are not comments and
	    		    							// do not start with two numbers are skipped.
	    		    							if(gotResolutionFPS == false)
	    		    							{
		    		    							// IF Line Starts With # Not Done, Is Not Being Careful With Tabs And Stuff ATM
		    		    							if (tmp.get(y).trim().startsWith("#") != true)
		    		    							{
			    		    							// The first non-comment line that starts with two
			    		    							// numbers is read as "width height fps", for example
			    		    							// "480 800 30" gives width 480, height 800 and 30
			    		    							// FPS. Tokens are separated by one or more spaces; a
			    		    							// missing or non-numeric fps reads as 0.
			    		    							String[] tmpSplit = tmp.get(y).trim().split("\\s+");
			    		    							// Check For Array Size
			    		    							if(tmpSplit.length > 1 && tmpSplit[0].matches("\\d+") && tmpSplit[1].matches("\\d+"))
			    		    							{
			    		    								// Get Animation Info Here
			    		    								final String strResolutionWidth=tmpSplit[0];
			    		    								// Width and height have both matched \d+, so
			    		    								// Integer.valueOf only throws NumberFormatException
			    		    								// when a digit run is beyond int range.
			    		    								final String strResolutionHeight=tmpSplit[1];
			    		    								// A third token that is missing or not all digits
			    		    								// becomes "0", which playback treats as 1 fps.
			    		    								final String strFramesPerSecond=tmpSplit.length > 2 && tmpSplit[2].matches("\\d+") ? tmpSplit[2] : "0";
			    		    								
			    		    								// Write Information To Object
			    		    								bootAnimationInfo=new BootAnimationInfo();
			    		    								// The header creates a fresh info object, so parts
			    		    								// from a previous zip never carry over.
			    		    								bootAnimationInfo.setBootAnimationPath(strZipFileName);
			    		    								// A value such as "480" parses to 480.
			    		    								bootAnimationInfo.setAnimationHeight(Integer.valueOf(strResolutionHeight));
			    		    								bootAnimationInfo.setAnimationWidth(Integer.valueOf(strResolutionWidth));
			    		    								// For example "30" gives 30 fps, a 33 ms frame delay
			    		    								// in playback.
			    		    								bootAnimationInfo.setFramesPerSecond(Integer.valueOf(strFramesPerSecond));
			    		    								
			    		    								// Don't Come In Here Again
			    		    								gotResolutionFPS=true;
			    		    							}
		    		    							}
	    		    							}
	    		    							else
	    		    							{
	    		    								// Resolution And FPS Were Extracted.  We Can Get Parts Info Now
		    		    							// IF Line Starts With # Not Done, Is Not Being Careful With Tabs And Stuff ATM
		    		    							if (tmp.get(y).trim().startsWith("#")!= true)
		    		    							{
			    		    							// Splitting on runs of whitespace lets tabs and
			    		    							// multiple spaces separate tokens.
			    		    							String[] tmpSplit = tmp.get(y).trim().split("\\s+");
			    		    							// Check For Array Size
			    		    							if(tmpSplit.length > 1)
			    		    							{
			    		    								// Part lines have the form "p <loop> <pause>
			    		    								// <folder>", for example "p 1 0 part0" plays folder
			    		    								// part0 once with no pause; shorter or non-numeric
			    		    								// ones are skipped. Lines whose first token starts
			    		    								// with "s" carry the sound file name in token 1.
			    		    								if(tmpSplit[0].startsWith("p") == true && tmpSplit.length > 3 && tmpSplit[1].matches("\\d+") && tmpSplit[2].matches("\\d+"))
			    		    								{
			    		    									// The local count matches the number of parts added;
			    		    									// it is saved with setTotalParts after the loop.
			    		    									intPartsCount++;
			    		    									// Add Part Name To Object
			    		    									bootAnimationInfo.AddPartName(tmpSplit[3], Integer.valueOf(tmpSplit[1]) , Integer.valueOf(tmpSplit[2]));
			    		    								}
			    		    								else if(tmpSplit[0].startsWith("s") == true && bootAnimationInfo.getTotalParts() > 0)
			    		    								{
			    		    									// Add Sound To Last Part
			    		    									bootAnimationInfo.setHasSound(true);
			    		    									// A sound line attaches to the most recently added
			    		    									// part, so one before any "p" line is skipped.
			    		    									bootAnimationInfo.setPartSound(bootAnimationInfo.getTotalParts()-1, tmpSplit[1]);
			    		    								}
			    		    							}
		    		    							}
	    		    								
	    		    							}
	    		    						}
	    		    					}
	    		    					// Save Total Parts Count
	    		    					bootAnimationInfo.setTotalParts(intPartsCount);
		    		    				

	    		        				}
	    		        		}
	    		        		// Add Total Images To Object
	    		        		if (arrayBootAnimationZipContents!=openedZipContents) return;
			    		    	// By now intFrameCount covers all images, since the generation
			    		    	// check above confirmed nothing reset it.
			    		    	bootAnimationInfo.setTotalFramesCount(intFrameCount);
			    		    	// Write Bootanimation Size To Object
	    				    	L = (new File(strZipFileName)).length();
	    				    	// The size is stored in bytes from the zip file on storage.
	    				    	bootAnimationInfo.setBootAnimationFileSize(L);

			    		    	// The list switch and the info text run on the UI thread after all
			    		    	// entries have been read.
			    		    	runOnUiThread(new Runnable()
			    		    	{
			    		    		public void run()
        	            	   		{
        	            	   			// Back or delete may have happened while this runnable was
        	            	   			// queued; the check keeps it from showing a closed zip.
        	            	   			if (arrayBootAnimationZipContents!=openedZipContents) return;
	    	            	    		// Setup Stuff
	            	    		   		lv.setAdapter(new BootAnimationZipAdapter(system_goodies_boot_animation_import.this, arrayBootAnimationZipImages));
	            	    				// invalidateViews rebuilds the rows from the new adapter
	            	    				// at once.
	            	    				lv.invalidateViews();
	            	    				String tmpAudio;
	            	    				// The sound flag is true only when a sound line followed
	            	    				// at least one part line.
	            	    				if(bootAnimationInfo.getHasSound() == true)
	            	    				{
	            	    					tmpAudio="Audio Enabled";
	            	    				}
	            	    				else
	            	    				{
	            	    					tmpAudio="Audio Disabled";
	            	    				}
        	            	    		// strBootAnimationName is the file name without its folder
        	            	    		// and last four characters, so /mnt/sdcard/cool.zip shows
        	            	    		// as "cool", followed for example by "480 width : 800
        	            	    		// height", "120 Frames[Plays@30FPS]", "Has 2 parts" and
        	            	    		// "Audio Disabled".
        	            	    		tvFramesCount.setText(strBootAnimationName+"\n" +  bootAnimationInfo.getAnimationWidth() + " width : " + bootAnimationInfo.getAnimationHeight() + " height\n" + String.valueOf(intFrameCount) + " Frames[Plays@" + bootAnimationInfo.getFramesPerSecond() + "FPS]\nHas " + bootAnimationInfo.getTotalParts() + " parts\n" +  tmpAudio);
        	            	   		}
			    		    	});

	    	        		}}).start();
	    	    	
	    			// The preview and the info block show before the loader has finished; the text
	    			// fills in when it has.
	    			imageView.setVisibility(ImageView.VISIBLE);
                	// Show Boot Animation Info Here
                	rlBootAnimationInfo.setVisibility(LinearLayout.VISIBLE);
	    			}
	    			else
	    			{
	    				// An empty list, so Back and delete still find the zip list mode.
	    				arrayBootAnimationZipContents=new ArrayList<ZipEntry>();
	    			}
            	}
  			}
         });
    }
    
    
    /**
     * Wraps an argument in single quotes for a shell command line, turning each ' into '\'' so the
     * quote survives. For example bob's.zip becomes 'bob'\''s.zip'.
     */
    private static String shellQuote(String strArgument)
    {
    	// Inside single quotes the shell treats every character literally except the quote itself,
    	// which is why only that one is rewritten.
    	return "'" + strArgument.replace("'", "'\\''") + "'";
    }
    
    /**
     * Serves both modes: a row whose name ends in .png or .jpg shows a thumbnail and the entry
     * size; any other row is treated as a zip record and shows its folder, file name and size.
     */
    private class BootAnimationZipAdapter extends BaseAdapter
    {
    	/**
    	 * The holder keeps the row's bitmap so it can be recycled when the row view is reused.
    	 */
    	private class ViewHolder
    	{
    		TextView txtView;
    		ImageView imgView;
    		Bitmap bitMap;
    	}
    	
    	private Context cont;
    	/**
    	 * The caller's list is used directly rather than copied, so removing an item from that
    	 * list and resetting the adapter updates the rows.
    	 */
    	private ArrayList<ZipEntry> adapterArrayList = new ArrayList<ZipEntry>();
    	/**
    	 * Reused by every getView call and overwritten before each use.
    	 */
    	private long longImageSize=0;
    	
    	public BootAnimationZipAdapter(Context _cont, ArrayList<ZipEntry> _arrayList)
    	{
    		this.cont = _cont;
    		// Holds the list reference given, so the scan, loader and delete lists all show
    		// through it.
    		this.adapterArrayList = _arrayList;
    	}
    	
    	public int getCount()
    	{
    		return adapterArrayList.size();
    	}
    	/**
    	 * Returns the boxed position rather than the entry; the click handler reads entries from
    	 * its own lists by position.
    	 */
    	public Object getItem(int pos)
    	{
    		return pos;
    	}
    	public long getItemId(int pos)
    	{
    		return pos;
    	}
    	/**
    	 * Decodes a thumbnail from strZipFileName on each call for an image row, so scrolling
    	 * through many frames decodes each visible row again.
    	 */
    	public View getView(int pos, View child, ViewGroup parent)
    	{
    		// The new holder is replaced in both branches; it only gives the variable an initial
    		// value.
    		ViewHolder holder = new ViewHolder();
    		// A fresh row is inflated only when the ListView has no view to reuse.
    		if (child == null)
    		{
    			child = LayoutInflater.from(cont).inflate(R.layout.system_goodies_bootanimation_zip_editor_list_item, parent, false);
    			holder = new ViewHolder();
    			holder.txtView = (TextView) child.findViewById(R.id.system_goodies_bootanimation_zip_editor_list_item_textview_file);
    			holder.imgView = (ImageView) child.findViewById(R.id.system_goodies_bootanimation_zip_editor_list_item_imageview_image_preview);
    			child.setTag(holder);

    		}
    		else
    		{
    			// A reused row still holds the bitmap decoded for its previous position.
    			holder = (ViewHolder) child.getTag();
    			// Check To See If We Had A Image Before Reusing The View
        		if (holder.bitMap !=null)
    			{
    				/// Destroy Old Bitmap
    				holder.bitMap.recycle();
    			}
    		}
    		// Load Imageview With Thumbnail
    		if (adapterArrayList.isEmpty()== false)
    		{
      			// Load ImageView If Found A PNG Or JPG
      			if(adapterArrayList.get(pos).getName().toLowerCase().endsWith(".png") || adapterArrayList.get(pos).getName().toLowerCase().endsWith(".jpg"))
      			{
      				// Image rows show both views, resetting the visibility a reused row may have
      				// had.
      				holder.imgView.setVisibility(ImageView.VISIBLE);
      				holder.txtView.setVisibility(TextView.VISIBLE);

    				// Populate Object
        			holder.bitMap= RunCommand.getBootAnimationImage(strZipFileName,adapterArrayList.get(pos).getName());
                	// The bitmap is also kept in holder.bitMap so it can be recycled when this row
                	// is reused.
                	holder.imgView.setImageBitmap(holder.bitMap);
	            	// ZipEntry.getSize returns -1 when the size is unknown; that case shows only
	            	// the name.
	            	longImageSize=adapterArrayList.get(pos).getSize();
	          		// Sizes over 1024 bytes are shown in whole kB by integer division, so 5000
	          		// bytes shows as 4kB and exactly 1024 shows as 1024B.
	          		if (longImageSize > 1024)
	          		{
	          			// Integer division drops the remainder; 2047 bytes becomes 1.
	          			longImageSize/=1024;
	          			// The entry name includes its folder inside the zip, for example
	          			// part0/0001.png.
	          			holder.txtView.setText(adapterArrayList.get(pos).getName() + "\nImage Size: " + String.valueOf(longImageSize) + "kB");
	          		}
	          		else if (longImageSize == -1)
	          		{
	    	        	// Only the name is shown when the size is unknown.
	    	        	holder.txtView.setText(adapterArrayList.get(pos).getName());
	          		}
	          		else
	          		{
	    	        	// Sizes from 0 to 1024 are shown in bytes.
	    	        	holder.txtView.setText(adapterArrayList.get(pos).getName() + "\nImage Size: " + String.valueOf(longImageSize) + "B");
	          		}
          			}
      			else
      			{
                	// Just Display Boot Animation Path And Size      				
                	String strBootAnimationPath=adapterArrayList.get(pos).getName();
      				// Get Boot Animation File Name Here
                	String strBootAnimationFolder=strBootAnimationPath.substring(0,strBootAnimationPath.lastIndexOf('/')+1);
                	// The record name /mnt/sdcard/cool.zip splits into the folder /mnt/sdcard/ and
                	// the file name cool.zip.
                	String strBootAnimationZipName=strBootAnimationPath.substring(strBootAnimationPath.lastIndexOf('/')+1);
                	// For zip records this is the file length stored by the scan.
                	longImageSize=adapterArrayList.get(pos).getSize();
                	// Same kB rule as image rows: over 1024 bytes is divided down with integer
                	// division.
                	if (longImageSize > 1024)
          			{
          				longImageSize/=1024;
          	        	// Shows the folder, the file name and the size in kB.
          	        	holder.txtView.setText("Folder\n\t" + strBootAnimationFolder + "\nFile\n\t-"+ strBootAnimationZipName + "\nFile Size: " + String.valueOf(longImageSize) +"kB");
          			}
          			else if (longImageSize == -1)
          			{
          				// The -1 case falls back to the full path alone.
          				holder.txtView.setText(adapterArrayList.get(pos).getName());
          			}
          			else
          			{
          	        	// Sizes up to 1024 bytes are shown as bytes.
          	        	holder.txtView.setText("Folder\n\t" + strBootAnimationFolder + "\nFile\n\t-"+ strBootAnimationZipName + "\nFile Size: " + String.valueOf(longImageSize) +"B");
          			}
      			}
    		}
    		else
    		{
                // This branch runs only when the list is empty, and then it hides the thumbnail.
                holder.imgView.setVisibility(ImageView.GONE);
    		}
        	// The same row view is returned, filled for this position, whether new or reused.
        	return child;
    	}
    }
}
