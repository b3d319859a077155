/*
 * Lists boot animation zip files found one folder deep under the external storage
 * goodies/bootanimations directory, opens one to preview its frames, and offers to delete a zip
 * whose contents cannot be listed. Clicking a zip starts a background loader that collects the
 * .png/.jpg entries into arrayBootAnimationZipImages and parses desc.txt into bootAnimationInfo.
 * The loader then, on the UI thread, points the ListView at those images and fills the info text.
 * While images are loaded, list clicks show single frames and the play button runs a background
 * thread that cycles through the parts; back, or a successful delete, replaces the lists and
 * returns to the zip listing. The isPlaying flag and threadPlayAnimation tell playback threads
 * when to end, and the options menu hands the opened zip's desc.txt lines to a separate editor
 * activity.
 */
package com.garnoria.absolute.system;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.zip.ZipEntry;

public class system_goodies_bootanimation_zip_editor extends Activity 
{
	/**
	 * Preferences file that records whether the storage check in onCreate passed.
	 */
	SharedPreferences prefs = null;
	String strSdCardMountPoint = null;
	/**
	 * Full path of the zip opened last; set by a zip click and left set by back, so the desc.txt
	 * menu item still acts on it.
	 */
	String strZipFileName = null;
	/**
	 * One entry per zip found, named "folder/file.zip" with its size set from File.length(); this
	 * is the list shown while no zip is open.
	 */
	ArrayList<ZipEntry> arrayBootAnimationZipFiles = new ArrayList<ZipEntry>();
	/**
	 * Entries of the opened zip, or a new empty list after back or delete. Loader threads compare
	 * against this reference to find out that they are stale.
	 */
	ArrayList<ZipEntry> arrayBootAnimationZipContents = new ArrayList<ZipEntry>();
	/**
	 * Only the .png/.jpg entries of the opened zip, in zip order. A non-empty list means list
	 * clicks show frames instead of opening zips.
	 */
	ArrayList<ZipEntry> arrayBootAnimationZipImages = new ArrayList<ZipEntry>();
	ListView lv;
	ImageView imageView;
	TextView tvFramesCount;
	/**
	 * Count of images added by the loader; reset to 0 only by back and by a successful delete.
	 */
	int intFrameCount = 0;
	RelativeLayout rlBootAnimationInfo;
	String sdCardGoodies;
	ImageButton imgbtnPlayAnimation;
	/**
	 * Written on the UI thread and read by playback threads after each frame; false ends playback.
	 */
	boolean isPlaying = false;
	// The playback thread started last. An older one stops at its next frame.
	Thread threadPlayAnimation = null;
	
	/**
	 * Backs the ListView for both lists: rows for image entries show a thumbnail plus name and
	 * size, other rows split the entry name into folder and file.
	 */
	private class BootAnimationZipAdapter extends BaseAdapter 
	{
		private Context cont;
		private ArrayList<ZipEntry> adapterArrayList = new ArrayList<ZipEntry>();
		/**
		 * Size of the row being bound, in bytes or, once over 1024, in whole kB.
		 */
		private long _longImageSize = 0;
		private class ViewHolder 
		{
			Bitmap bitMap;
			TextView txtView;
			ImageView imgView;
		}

		/**
		 * Keeps the caller's list itself, so entries added to it later appear once the list is
		 * redrawn.
		 */
		public BootAnimationZipAdapter(Context c, ArrayList<ZipEntry> arrayList) 
		{
			cont = c;
			adapterArrayList = arrayList;
        }
        @Override
        public int getCount() 
        {
        	return adapterArrayList.size();
        }

        @Override
        public Object getItem(int position) 
        {
	        // Returns the position rather than the entry; the click handler indexes the lists by
	        // position directly.
	        return position;
        }

        @Override
        public long getItemId(int position) 
        {
	        return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            View newView;
            // A fresh holder is kept only for a newly inflated row; a recycled row swaps it for
            // the one stored in its tag.
            ViewHolder holder = new ViewHolder();

            if (convertView == null) 
            { // if it's not recycled, initialize some attributes
                LayoutInflater li = LayoutInflater.from(cont);
                newView = li.inflate(R.layout.system_goodies_bootanimation_zip_editor_list_item, parent, false);

               	holder.txtView = (TextView) newView.findViewById(R.id.system_goodies_bootanimation_zip_editor_list_item_textview_file);
               	holder.imgView = (ImageView) newView.findViewById(R.id.system_goodies_bootanimation_zip_editor_list_item_imageview_image_preview);

               	newView.setTag(holder);
            } 
            else 
            {
            	newView = convertView; 
            	holder = (ViewHolder) newView.getTag();
            	// The bitmap the recycled row showed before is released before this row decodes
            	// its own.
            	if ( holder.bitMap != null )
            		holder.bitMap.recycle();
            }
            
            if(!adapterArrayList.isEmpty())
            {
	            // Matches on the lowercased name, so "00001.PNG" counts as an image too.
	            if( adapterArrayList.get(position).getName().toLowerCase().endsWith(".png") || adapterArrayList.get(position).getName().toLowerCase().endsWith(".jpg") )
	            {
		            holder.imgView.setVisibility(View.VISIBLE);
		            holder.txtView.setVisibility(View.VISIBLE);
		            // Each bound image row decodes its frame from the zip through RunCommand while
		            // getView runs.
		            holder.bitMap = RunCommand.getBootAnimationImage(strZipFileName,adapterArrayList.get(position).getName());
		            holder.imgView.setImageBitmap(holder.bitMap);
		            _longImageSize = adapterArrayList.get(position).getSize();
		            // Sizes over 1024 bytes show in whole kB by integer division, e.g. 1536 gives
		            // "1kB", while exactly 1024 stays "1024B"; -1 is ZipEntry's unknown size and
		            // shows the name alone.
		            if( _longImageSize > 1024)
		            {
		            	_longImageSize = _longImageSize/1024;
		            	holder.txtView.setText(new StringBuilder().append(adapterArrayList.get(position).getName()).append("\nImage Size: ").append(String.valueOf(_longImageSize)).append("kB").toString());
		            }
		            else if(_longImageSize == -1)
		            	holder.txtView.setText(adapterArrayList.get(position).getName());
		            else
		            	holder.txtView.setText(new StringBuilder().append(adapterArrayList.get(position).getName()).append("\nImage Size: ").append(String.valueOf(_longImageSize)).append("B").toString());
	            }
	            else
	            {
	            	String strBootAnimationPath = adapterArrayList.get(position).getName() ;
	            	// For "anim/boot.zip" the folder is "anim/" and the file "boot.zip"; a name
	            	// with no '/' gives an empty folder, since lastIndexOf returns -1 and the cut
	            	// is at 0.
	            	String strBootAnimationFolder = strBootAnimationPath.substring(0,strBootAnimationPath.lastIndexOf('/')+1) ;
	            	String strBootAnimationZipName =strBootAnimationPath.substring(strBootAnimationPath.lastIndexOf('/')+1);
	            	_longImageSize = adapterArrayList.get(position).getSize();
		            if( _longImageSize > 1024)
		            {
		            	_longImageSize = _longImageSize/1024;
		            	holder.txtView.setText("Folder\n\t/" + strBootAnimationFolder + "\nFile\n\t-" + strBootAnimationZipName + "\nFile Size: " + String.valueOf(_longImageSize) + "kB");
		            }
		            else if(_longImageSize == -1)
		            	holder.txtView.setText(adapterArrayList.get(position).getName());
		            else
		            	holder.txtView.setText("Folder\n\t/" + strBootAnimationFolder + "\nFile\n\t-" + strBootAnimationZipName + "\nFile Size: " + String.valueOf(_longImageSize) + "B");
	            }
            }
            else // adapterArrayList is empty
            {
            	// An empty list hides the thumbnail of the row being bound.
            	holder.imgView.setVisibility(View.GONE);
            }
            return newView;
        }
    }
	
	@Override 
	public void onBackPressed()
	{
		// Back while a zip is open returns to the zip list instead of leaving; replacing the
		// contents list also makes a running loader stop at its next identity check.
		if(!this.arrayBootAnimationZipContents.isEmpty() || !this.arrayBootAnimationZipImages.isEmpty() || !this.arrayBootAnimationZipImages.isEmpty())
		{
            arrayBootAnimationZipContents = new ArrayList<ZipEntry>();
        	arrayBootAnimationZipImages = new ArrayList<ZipEntry>();
        	bootAnimationInfo = new BootAnimationInfo();
			lv.setAdapter(new BootAnimationZipAdapter(this,arrayBootAnimationZipFiles));        
			// Clearing the flag makes any playback thread stop after its next frame.
			isPlaying = false;
			imageView.setImageResource(R.drawable.system_goodies_bootanimation_zip_editor_resource_image_stock_image_preview); 
			tvFramesCount.setText("");
			imgbtnPlayAnimation.setBackgroundResource(R.drawable.system_goodies_bootanimation_zip_editor_resource_image_play_selector);
            this.rlBootAnimationInfo.setVisibility(View.GONE);
            intFrameCount = 0;
            return;
		}
		else
		{
			super.onBackPressed();
		}
	}
	
	  @Override
	  protected void onStop()
	  {
	    super.onStop();
	    // Leaving the screen ends playback after the next frame the thread shows.
	    isPlaying = false;
	  }  
	
	  @Override
	  protected void onPause()
	  {
	    super.onPause();
	    // Same as onStop: a paused screen stops playback at the next frame.
	    isPlaying = false;
	  }  
	
	/**
	 * Replaced by the loader when it reads a desc.txt header and by back or delete; a playback
	 * thread keeps the instance it read when it started.
	 */
	BootAnimationInfo bootAnimationInfo = new BootAnimationInfo();
	
    /**
     * Holds what desc.txt says about the opened zip: the header's size and fps, and one PartsData
     * per "p" line, in file order.
     */
    public class BootAnimationInfo 
    {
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
	    /**
	     * One part: the name prefix its images start with, loop count, pause and an optional sound
	     * file name.
	     */
	    class PartsData 
	    {
	    	String name;
	    	int pause;
	    	int loop;
	    	String soundfile;
	    	boolean hassound;
	    	PartsData(String strPartName, int intLoop, int intPause, boolean boolHasSound)
	    	{
	    		this.pause = intPause;
	    		this.loop = intLoop;
	    		this.name = strPartName;
	    		this.hassound = boolHasSound;
	    		this.soundfile = null;
	    	}
	    	void setPartsSound(String soundFile)
	    	{
	    		this.soundfile = soundFile;
	    	}	    	
	    }; 

    	public int getFramesPerSecond()
    	{
    		return intFramesPerSecond;
    	}
    	public void setFramesPerSecond(int framesPerSecond)
    	{
    		this.intFramesPerSecond = framesPerSecond;
    	}
    	public int getAnimationWidth()
    	{
    		return intAnimationWidth;
    	}
    	public void setAnimationWidth(int animationWidth)
    	{
    		this.intAnimationWidth = animationWidth;
    	}
    	public int getAnimationHeight()
    	{
    		return intAnimationHeight;
    	}
    	public void setAnimationHeight(int animationHeight)
    	{
    		this.intAnimationHeight = animationHeight;
    	}
    	public int getTotalFramesCount()
    	{
    		return intTotalFramesCount;
    	}
    	public void setTotalFramesCount(int totalFramesCount)
    	{
    		this.intTotalFramesCount = totalFramesCount;
    	}
    	public int getTotalParts()
    	{return arrayPartsNames.size();}    	
    	public void setTotalParts(int totalParts)
    	{
    		// The stored value is read only by dumpData's log.
    		this.intTotalParts = totalParts;
    	}
    	public String getPartName(int partNumber)
    	{
    		return arrayPartsNames.get(partNumber).name;
    	}
    	public int getPartLoop(int partNumber)
    	{
    		return arrayPartsNames.get(partNumber).loop;
    	}
    	public int getPartPause(int partNumber)
    	{
    		return arrayPartsNames.get(partNumber).pause;    		
    	}
    	/**
    	 * hassound is always false here; an "s" line only sets the sound file name through
    	 * setPartSound.
    	 */
    	public void AddPartName(String strPartName, int loop, int pause)
    	{
    		arrayPartsNames.add(new PartsData(strPartName, loop, pause, false));
    	}
    	public boolean getHasSound()
    	{
    		return boolHasSound;
    	}
    	public void setHasSound(boolean hasSound)
    	{
    		this.boolHasSound = hasSound;
    	}
    	public String getPartSound(int partNumber)
    	{
    		return arrayPartsNames.get(partNumber).soundfile;
    	}
    	/**
    	 * partNumber must be an index into the parts list; the desc.txt parser passes the index of
    	 * the part added last.
    	 */
    	public void setPartSound(int partNumber, String soundFile)
    	{
    		arrayPartsNames.get(partNumber).setPartsSound(soundFile);
    	}
    	public String getBootAnimationPath()
    	{
    		return strBootAnimationPath;
    	}
    	public void setBootAnimationPath(String bootAnimationPath)
    	{
    		this.strBootAnimationPath = bootAnimationPath;
    	}
    	public long getBootAnimationFileSize()
    	{
    		return longBootAnimationFileSize;    		
    	}
    	public void setBootAnimationFileSize(long bootAnimationFileSize)
    	{
    		this.longBootAnimationFileSize = bootAnimationFileSize;    		
    	}
    	/**
    	 * Writes every field and each part to the info log; the part loop uses getTotalParts, so
    	 * it covers every added part.
    	 */
    	public void dumpData()
    	{
    		Log.i("+++++++++++++++++++++++" , "FPS->" + intFramesPerSecond);
    		Log.i("+++++++++++++++++++++++" , "WIDTH->" + intAnimationWidth);
    		Log.i("+++++++++++++++++++++++" , "HEIGHT->" + intAnimationHeight);
    		Log.i("+++++++++++++++++++++++" , "SIZE->" + this.longBootAnimationFileSize);
    		Log.i("+++++++++++++++++++++++" , "TOTAL FRAMES->" + this.intTotalFramesCount);
    		Log.i("+++++++++++++++++++++++" , "HASSOUND->" + String.valueOf(this.boolHasSound) );
    		Log.i("+++++++++++++++++++++++" , "PATH->" + this.strBootAnimationPath);
    		Log.i("+++++++++++++++++++++++" , "TOTAL PARTS->" + this.intTotalParts);
    		for(int x =0; x < this.getTotalParts(); x++)
    		{
	    		Log.i("+++++++++++++++++++++++" , "["+ String.valueOf(x) + "]PARTNAME->" + this.getPartName(x).toString());
	    		Log.i("+++++++++++++++++++++++" , "["+ String.valueOf(x) + "]LOOP->" + this.getPartLoop(x));
	    		Log.i("+++++++++++++++++++++++" , "["+ String.valueOf(x) + "]PAUSE->" + this.getPartPause(x));
	    		Log.i("+++++++++++++++++++++++" , "["+ String.valueOf(x) + "]SOUND->" + this.getPartSound(x));
    		}    		
    	}
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_goodies_bootanimation_zip_editor);
        lv = (ListView) findViewById(R.id.system_goodies_bootanimation_zip_editor_listview_files);
        imageView = (ImageView) findViewById(R.id.system_goodies_bootanimation_zip_editor_item_imageview_preview);
        tvFramesCount = (TextView) findViewById(R.id.system_goodies_bootanimation_zip_editor_item_textview_frame_count);
        rlBootAnimationInfo =  (RelativeLayout) findViewById(R.id.system_goodies_bootanimation_zip_editor_layout_bootanimation_info);
        // The info panel stays hidden until a zip is opened.
        rlBootAnimationInfo.setVisibility(View.GONE);
            
        imgbtnPlayAnimation = (ImageButton) findViewById(R.id.system_goodies_bootanimation_zip_editor_item_imagebutton_play_animation);
        // Every click, stop clicks included, starts a new playback thread. It reads the isPlaying
        // flag, and an older thread stops once a newer one has started.
        imgbtnPlayAnimation.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{
				// The flag and icon flip first; the thread started below reads isPlaying to decide
				// whether to keep running or stop.
				if ( isPlaying ) // stop animation
				{
					isPlaying = false;
					imgbtnPlayAnimation.setBackgroundResource(R.drawable.system_goodies_bootanimation_zip_editor_resource_image_play_selector);
				}
				else
				{
					imgbtnPlayAnimation.setBackgroundResource(R.drawable.system_goodies_bootanimation_zip_editor_resource_image_stop_selector);
					isPlaying = true;
				}
				Thread _thread_play_animation = new Thread(new Runnable()
				{  
			        public void run() 
			        {  
			        	Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			        	BootAnimationInfo tmpBootAnimationInfo = new BootAnimationInfo();
			        	// Holds the info object current at start, so a later reassignment of
			        	// bootAnimationInfo does not change the parts this thread plays.
			        	tmpBootAnimationInfo = bootAnimationInfo;
			        	// With no parts, as when desc.txt is missing or has no usable "p" lines,
			        	// this loop does not run and the thread ends at once.
			        	for(int y=0;y < tmpBootAnimationInfo.getTotalParts();y++)			
			        	{
		        			
				        	for(int x=0;x < arrayBootAnimationZipImages.size();x++)			
				        	{
				        		// An image belongs to a part when its name starts with the part
				        		// name, e.g. "part0/00012.png" for part "part0"; the whole image
				        		// list is scanned in order for every part.
				        		if( arrayBootAnimationZipImages.get(x).getName().startsWith(tmpBootAnimationInfo.getPartName(y)) )
				        		{
				        			// Decoded on this background thread; only setImageBitmap is
				        			// posted to the UI thread.
				        			final Bitmap bma = RunCommand.getBootAnimationImage(strZipFileName, arrayBootAnimationZipImages.get(x).getName());
				        			runOnUiThread(new Runnable() 
				        			{
				    		            
				    		            public void run() 
				    		            {
					        			imageView.setImageBitmap(bma);
				    		            }
				    		        });
				        			// Each frame stays for 1/fps of a second, as desc.txt asks.
				        			try { Thread.sleep(1000 / Math.max(1, tmpBootAnimationInfo.getFramesPerSecond())); } catch (InterruptedException e) {}
				        			
				        			// Checked after every frame that is shown, so clearing
				        			// isPlaying (stop click, pause, stop, back) or a newer
				        			// playback thread ends playback at the next matching frame.
				        			if(isPlaying == false || threadPlayAnimation != Thread.currentThread())
					    			{
					        			runOnUiThread(new Runnable() 
					        			{
					    		            
					    		            public void run() 
					    		            {
					    			        	imageView.setImageResource(R.drawable.system_goodies_bootanimation_zip_editor_resource_image_stock_image_preview); 
					    			        	// Recycled only after the preview has been switched
					    			        	// to the stock image, so the view no longer draws
					    			        	// this bitmap.
					    			        	bma.recycle();
					    		            }
					        			});
					        			// Setting the interrupt flag makes any later Thread.sleep
					        			// in this thread throw at once, and the catch above
					        			// swallows it.
					        			Thread.currentThread().interrupt();
					        			break;
					    			}
					        		
					        		// a part with loop count 0 repeats until stopped
					        		if( tmpBootAnimationInfo.getPartLoop(y) == 0 && x == arrayBootAnimationZipImages.size()-1 )
					        		{
					        			// The loop's x++ turns -1 into 0, so the scan restarts
					        			// from the first image; this happens only when the frame
					        			// just shown is the last entry of the image list.
					        			x = -1;
					        		}
				        		} // end if matched a partname image
				        		
				        	} // goto next image
				        	
				        	// After the last part, either show the stock preview and stop, or set
				        	// y to -1 so that y++ restarts from the first part; while playing, the
				        	// whole sequence repeats.
				        	if ( y == tmpBootAnimationInfo.getTotalParts()-1 )
				        	{
				        		if(isPlaying == false || threadPlayAnimation != Thread.currentThread())
				    			{
				    			
				        			tmpBootAnimationInfo.getTotalParts();
				        			runOnUiThread(new Runnable() 
				        				{
				    		            
				    		            public void run() 
				    		            {
				    		            	imageView.setImageResource(R.drawable.system_goodies_bootanimation_zip_editor_resource_image_stock_image_preview); 
				    		            }
				        				});
				        			break;
				        		}
				        		else
				        		{
				        			y=-1;
				        		}
				        	}
			        	} // goto next part to find matched images
			      } // end run() method of thread
	    	});
				// Set before start(), so the new thread already sees itself as the current player
				// and every older thread sees that it is not.
				threadPlayAnimation = _thread_play_animation;
				_thread_play_animation.start();				
			} // end OnClick
		}); // end setOnClickListener()
   
		prefs = getSharedPreferences("com.garnoria.absolute.system", Context.MODE_PRIVATE);
		// Index 0 of the result is taken as whether storage is available, and the answer is saved
		// in prefs.
		boolean[] boolRet = RunCommand.checkSdStorage();
		if(boolRet[0] == true)
		{
			prefs.edit().putBoolean("sdcard_is_available", true).commit();			
		}
		else
		{
			Toast.makeText(system_goodies_bootanimation_zip_editor.this, "/sdcard/ is Unavailable or Mounted! App will now Exit!",Toast.LENGTH_SHORT).show();
			prefs.edit().putBoolean("sdcard_is_available", false).commit();
			// finish() does not end onCreate, so the listing below still runs.
			finish();
		}


		strSdCardMountPoint = Environment.getExternalStorageDirectory().toString();
		// Base folder, ending in "/goodies/", under which the bootanimations and tmp directories
		// are used.
		sdCardGoodies = new StringBuilder().append(Environment.getExternalStorageDirectory().toString()).append("/goodies/").toString();
		File fileBootAnimationsLocation = new File(new StringBuilder().append(sdCardGoodies).append("bootanimations").toString());
		// list() returns null when the folder is missing or unreadable; then no adapter and no
		// item click listener are set.
		String[] strBootAnimationFolderList = fileBootAnimationsLocation.list();
		if ( strBootAnimationFolderList != null )
		{
			for (String tmp : strBootAnimationFolderList) 
			{
				String[] tmpFiles;
				// Only zips one level down are listed, e.g. bootanimations/anim/boot.zip; plain
				// files directly in bootanimations are skipped and subfolders are not searched
				// further.
				if(new File(new StringBuilder().append(sdCardGoodies).append("bootanimations").toString(), tmp).isDirectory()) 
				{
					tmpFiles = new File(new StringBuilder().append(sdCardGoodies).append("bootanimations").toString(), tmp).list();
					if ( tmpFiles != null )
					{
						for(String tmpFile : tmpFiles )
						{
							 // The suffix test is case-sensitive, so "boot.ZIP" is not listed.
							 if (tmpFile.endsWith(".zip"))
					         {
								 // The name keeps the folder, e.g. "anim/boot.zip", and
								 // onItemClick appends it to the bootanimations path.
								 ZipEntry _tmpZipInfo = new ZipEntry(new StringBuilder().append(tmp).append("/").append(tmpFile).toString());
								 _tmpZipInfo.setSize(new File(new StringBuilder().append(sdCardGoodies).append("bootanimations/").append(tmp).toString(), tmpFile).length());
								 arrayBootAnimationZipFiles.add(_tmpZipInfo);
					         }
						}
					}
				} 
			} 
			// The zip list is the first list shown.
			lv.setAdapter(new BootAnimationZipAdapter(this,arrayBootAnimationZipFiles));        
			
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
					{
		
				        public void onItemClick(AdapterView<?> parent, View view,
				            int position, long id) 
				        {
							String strBootAnimationName;
				    		// A non-empty image list means a zip is open and position indexes its
				    		// frames; otherwise position indexes the zip list.
				    		if( ( !arrayBootAnimationZipImages.isEmpty()) && ( arrayBootAnimationZipImages != null ) )
				    		{
				    			if(arrayBootAnimationZipImages.get(position).getName().toLowerCase().endsWith(".png") || arrayBootAnimationZipImages.get(position).getName().toLowerCase().endsWith(".jpg"))
				    			{
					    			Bitmap bm = RunCommand.getBootAnimationImage(strZipFileName, arrayBootAnimationZipImages.get(position).getName());
					    			imageView.setImageBitmap(bm);
					    			imageView.invalidate();
				    			}
				    		}
				    		else
				    		{				    			
				    			// Gives e.g. <storage>/goodies/bootanimations/anim/boot.zip.
				    			strZipFileName = new StringBuilder().append(sdCardGoodies).append("bootanimations/").append(arrayBootAnimationZipFiles.get(position).getName()).toString();
				    			// Drops the folder and the last four characters, so
				    			// "anim/boot.zip" gives "boot".
				    			strBootAnimationName = arrayBootAnimationZipFiles.get(position).getName().substring(arrayBootAnimationZipFiles.get(position).getName().lastIndexOf('/')+1, arrayBootAnimationZipFiles.get(position).getName().length()-4);
				    			// A null listing is treated as a corrupt zip and leads to the
				    			// delete dialog below.
				    			arrayBootAnimationZipContents = RunCommand.getZipFileList(strZipFileName);
				    			 if (arrayBootAnimationZipContents != null)
				    			 {
				    				Thread _thread_inflate = new Thread(new Runnable()
				    				{  
				    			        public void run()  
				    			        {
				    			        	Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				    			        	// Back, or delete, replace the list. The loader then
				    			        	// stops and leaves the new lists, counter and views alone.
				    			        	final ArrayList<ZipEntry> openedZipContents = arrayBootAnimationZipContents;
				    			        	// Only the first image is decoded here, as the first
				    			        	// preview.
				    			        	boolean gotFirstImage = false;
				    			        	for (int x=0; x<arrayBootAnimationZipContents.size();x++)
				    			        	{
				    			        		if (arrayBootAnimationZipContents != openedZipContents) return;
				    			        		if( arrayBootAnimationZipContents.get(x).getName().toLowerCase().endsWith(".png") || arrayBootAnimationZipContents.get(x).getName().toLowerCase().endsWith(".jpg") )
				    			        		{
				    			        			arrayBootAnimationZipImages.add(arrayBootAnimationZipContents.get(x));
				    			        			if ( !gotFirstImage )
				    			        			{
				    			        				gotFirstImage = true;
					    			        			 final Bitmap bm = RunCommand.getBootAnimationImage(strZipFileName, arrayBootAnimationZipContents.get(x).getName());
					    			        			 runOnUiThread(new Runnable() 
					    			        			 {
					    			        	            public void run() 
					    			        	            {
					    			        	            	 imageView.setImageBitmap(bm);
					    			        	            }
					    			        			 });// end runOnUiThread
				    			        			}//end if ( !gotFirstImage ) 				    			        			
				    			        			if (arrayBootAnimationZipContents != openedZipContents) return;
				    			        			// Counts this zip's images; the identity check just
				    			        			// above keeps a stale loader from adding to the
				    			        			// counter after back or delete reset it.
				    			        			++intFrameCount;
				    			        		} // end if name ends with .png or .jpg
				    			        		else
				    			        		{
				    			        			// Only an entry named exactly desc.txt, in any
				    			        			// letter case and at the zip root, is parsed; one
				    			        			// inside a folder has a longer name.
				    			        			if(arrayBootAnimationZipContents.get(x).getName().toLowerCase().compareTo("desc.txt") == 0)
				    			        			{
				    			        				ArrayList<String> tmp = new ArrayList<String>();
				    			        				int intPartsCount = 0;
				    			        				// The lines are read from the zip again by name, not
				    			        				// from this entry.
				    			        				tmp = RunCommand.getBootAnimationZipDesc(strZipFileName);
				    			        				if ( tmp != null )
				    			        				{
				    			        					boolean gotResolutionFPS = false;
				    			        					// The first non-comment line that starts with two
				    			        					// numbers is the header. It is read as width, height
				    			        					// and fps, e.g. "480 800 30"; a missing or
				    			        					// non-numeric fps reads as 0.
				    			        					for(int y=0; y<tmp.size(); y++)
				    			        					{
				    			        						if(gotResolutionFPS == false)
				    			        						{
				    			        							if(!tmp.get(y).trim().startsWith("#"))
				    			        							{
				    			        								// Fields are separated by one or more spaces.
				    			        								String[] tmpSplit = tmp.get(y).trim().split("\\s+");
				    			        								if (tmpSplit.length > 1 && tmpSplit[0].matches("\\d+") && tmpSplit[1].matches("\\d+"))
				    			        								{
					    			        								String strResolutionWidth = tmpSplit[0];
					    			        								String strResolutionHeight = tmpSplit[1];
					    			        								String strFramesPerSecond = tmpSplit.length > 2 && tmpSplit[2].matches("\\d+") ? tmpSplit[2] : "0";
					    			        								// A fresh info object per header drops parts from an
					    			        								// earlier zip, and later lines add parts to it;
					    			        								// without a matching header the previous object
					    			        								// stays in use.
					    			        								bootAnimationInfo = new BootAnimationInfo();
					    			        								bootAnimationInfo.setBootAnimationPath(strZipFileName);
					    			        								// The tokens are digits only, though one too large
					    			        								// for an int still makes Integer.valueOf throw
					    			        								// NumberFormatException.
					    			        								bootAnimationInfo.setAnimationHeight(Integer.valueOf(strResolutionHeight));
					    			        								bootAnimationInfo.setAnimationWidth(Integer.valueOf(strResolutionWidth));
					    			        								bootAnimationInfo.setFramesPerSecond(Integer.valueOf(strFramesPerSecond));
					    			        								gotResolutionFPS = true;
				    			        								}
				    			        								
				    			        							}
				    			        						}
				    			        						else //parse the parts
				    			        						{
				    			        							if(!tmp.get(y).trim().startsWith("#"))
				    			        							{
				    			        								String[] tmpSplit = tmp.get(y).trim().split("\\s+");
				    			        								if (tmpSplit.length > 1 )
				    			        								{
					    			        								// Part lines read as "p loop pause folder", e.g. "p
					    			        								// 1 0 part0" becomes AddPartName("part0", 1, 0).
					    			        								// Note the name comes first in the call. Shorter or
					    			        								// non-numeric part lines are skipped.
					    			        								if(tmpSplit[0].startsWith("p") && tmpSplit.length > 3 && tmpSplit[1].matches("\\d+") && tmpSplit[2].matches("\\d+"))
					    			        								{
					    			        									intPartsCount++;
					    				        								bootAnimationInfo.AddPartName( tmpSplit[3] ,  Integer.valueOf(tmpSplit[1]) ,  Integer.valueOf(tmpSplit[2]) );
																	}
					    			        								else if(tmpSplit[0].startsWith("s") && bootAnimationInfo.getTotalParts() > 0)
					    			        								{
					    			        									// An "s" line names a sound file in its second token
					    			        									// and attaches it to the most recently added part.
					    			        									// Before any "p" line there is none, and it is skipped.
					    			        									bootAnimationInfo.setHasSound(true);
					    			        									bootAnimationInfo.setPartSound(bootAnimationInfo.getTotalParts()-1, tmpSplit[1]);
					    			        								}
				    			        								}
				    			        							}
				    			        						}
				    			        					}// end for loop to parse desc.txt
				    			        				}// end if ( tmp != null )
				    			        				// Runs even when the lines could not be read, and
				    			        				// then stores 0.
				    			        				bootAnimationInfo.setTotalParts(intPartsCount);
				    			        			} 
				    			        		} // else
				    	    				} // end for loop through zip contents
				    	    				if (arrayBootAnimationZipContents != openedZipContents) return;
				    	    				// Totals are stored only after every entry has been
				    	    				// seen.
				    	    				bootAnimationInfo.setTotalFramesCount(intFrameCount);
				    	    				bootAnimationInfo.setBootAnimationFileSize(new File(strZipFileName).length());
					    	    				runOnUiThread(new Runnable() 
					    	    				{
					    	    		            public void run() 
					    	    		            {
		    	    				    				// Checked again on the UI thread, since back may run
		    	    				    				// between posting this and running it.
		    	    				    				if (arrayBootAnimationZipContents != openedZipContents) return;
		    	    				    				// From here the list shows frames, and list clicks
		    	    				    				// take the image branch.
		    	    				    				lv.setAdapter(new BootAnimationZipAdapter(system_goodies_bootanimation_zip_editor.this, arrayBootAnimationZipImages));
		    	    				    				lv.invalidateViews();	    	    				    				
		    	    				    				String tmpAudio = "";
		    	    				    				if( bootAnimationInfo.getHasSound() == true )
		    	    				    					tmpAudio = "Audio Enabled";
		    	    				    				else
		    	    				    					tmpAudio = "Audio Disabled";
		    	    				    				// Gives e.g. "boot\n480 width : 800 height\n120
		    	    				    				// Frames[Plays@30FPS]\nHas 2 parts\nAudio Disabled".
		    	    				    				tvFramesCount.setText(new StringBuilder().append(strBootAnimationName).append("\n").append(bootAnimationInfo.getAnimationWidth()).append(" width : ").append(bootAnimationInfo.getAnimationHeight()).append(" height\n").append(String.valueOf(intFrameCount)).append(" Frames[Plays@").append(bootAnimationInfo.getFramesPerSecond()).append("FPS]\n").append("Has ").append(bootAnimationInfo.getTotalParts()).append(" parts\n").append(tmpAudio).toString());
					    	    		            } //END run()
					    	    				} ); // END runOnUiThread(new Runnable()
				    			        } // end run() method of thread
				    				});
				    				// The loader runs alongside the UI, so the panel below becomes
				    				// visible before its info text is filled in.
				    				_thread_inflate.start(); 
				    				//display animation info on layout dialog
				    				rlBootAnimationInfo.setVisibility(View.VISIBLE);
				    				imageView.setVisibility(View.VISIBLE);
				    			 } // if ( arrayBootAnimationZipContents != null )
				    			 else // arrayBootAnimationZipContents is null
				    			 {				    				 
				    		        // Both lists are reset, so the next click still takes the zip
				    		        // branch.
				    		        arrayBootAnimationZipContents = new ArrayList<ZipEntry>();
				    		        arrayBootAnimationZipImages = new ArrayList<ZipEntry>();
				    			    AlertDialog.Builder builder = new AlertDialog.Builder(system_goodies_bootanimation_zip_editor.this);
				    			    builder.setTitle("Delete Corrupt Animation?").setMessage("Press Ok to delete Boot Animation off SDCard.")
				    			    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
				    			    {
				    		            @Override
				    		            public void onClick(DialogInterface dialog, int which) 
				    		            {
				    		            	//Delete File
				    		            	File fileBootAnimation = new File(new StringBuilder().append(strZipFileName).toString());
				    		            	// The zip's parent folder; File.delete removes a
				    		            	// folder only when it is empty, so another file in it
				    		            	// makes the check below fail and skips the reset.
				    		            	File fileBootAnimationFolder = new File(new StringBuilder().append(strZipFileName.substring(0,strZipFileName.lastIndexOf('/'))).toString());    
				    		            	boolean boolDeleteFile = fileBootAnimation.delete();
				    		            	boolean boolDeleteFolder = fileBootAnimationFolder.delete();
				    		            	// Only when both deletions succeed are the state reset
				    		            	// and the zip list rebuilt, with the same scan as
				    		            	// onCreate.
				    		            	if ( boolDeleteFile && boolDeleteFolder)
				    		            	{
				    		            		//clear and repop list
				    		            		arrayBootAnimationZipContents = new ArrayList<ZipEntry>();
				    					        arrayBootAnimationZipImages = new ArrayList<ZipEntry>();
				    		    				// A new list is built, so the adapter in use keeps
				    		    				// the old entries until setAdapter below.
				    		    				arrayBootAnimationZipFiles = new ArrayList<ZipEntry>();
				    					        bootAnimationInfo = new BootAnimationInfo();
				    		    				isPlaying = false;
				    					        imageView.setImageResource(R.drawable.system_goodies_bootanimation_zip_editor_resource_image_stock_image_preview);
				    					        imgbtnPlayAnimation.setBackgroundResource(R.drawable.system_goodies_bootanimation_zip_editor_resource_image_play_selector);				    					        
				    					        tvFramesCount.setText("");
				    					        intFrameCount=0;
				    					        rlBootAnimationInfo.setVisibility(View.GONE);
				    					        File fileBootAnimationsLocation = new File(new StringBuilder().append(sdCardGoodies).append("bootanimations").toString());
				    							String[] strBootAnimationFolderList = fileBootAnimationsLocation.list();
				    							if ( strBootAnimationFolderList != null )
				    							{
				    								for (String tmp : strBootAnimationFolderList) 
				    								{
				    									String[] tmpFiles;
				    									if(new File(new StringBuilder().append(sdCardGoodies).append("bootanimations").toString(), tmp).isDirectory()) 
				    									{
				    										tmpFiles = new File(new StringBuilder().append(sdCardGoodies).append("bootanimations").toString(), tmp).list();
				    										if ( tmpFiles != null )
				    										{
				    											for(String tmpFile : tmpFiles )
				    											{
				    												 if (tmpFile.endsWith(".zip"))
				    										         {
				    													 ZipEntry _tmpZipInfo = new ZipEntry(new StringBuilder().append(tmp).append("/").append(tmpFile).toString());
				    													 _tmpZipInfo.setSize(new File(new StringBuilder().append(sdCardGoodies).append("bootanimations/").append(tmp).toString(), tmpFile).length());
				    													 arrayBootAnimationZipFiles.add(_tmpZipInfo);
				    										         }
				    											}
				    										} // end if ( tmpFiles != null )
				    									} // end if(new File( ....
				    								} // end for
				    								// The new adapter shows the rebuilt zip list;
				    								// invalidateViews redraws the visible rows.
				    								lv.setAdapter(new BootAnimationZipAdapter(system_goodies_bootanimation_zip_editor.this,arrayBootAnimationZipFiles));
				    								lv.invalidateViews();
				    								
				    							} // end if ( strBootAnimationFolderList != null )
				    		            	} // END if ( boolDeleteFile && boolDeleteFolder )
				    		            } // END onclick
				    			    }).show();
				    	    } // end else of if ( arrayBootAnimationZipContents != null )
			    		} // end else
			        } // END onItemClick
					});
		} // END if ( strBootAnimationFolderList != null )
		
	} // END onCreate()
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.system_goodies_bootanimation_zip_editor_menu , menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean handled = false;
		Intent intent;
		Bundle bundle;
	    switch (item.getItemId()) 
	    {
			case R.id.system_goodies_bootanimation_zip_editor_menu_item_edit_desc_txt:
			{
				// null until a zip has been clicked; in that case the item does nothing but still
				// counts as handled.
				if ( strZipFileName != null )
				{
					ArrayList<String> tmp = new ArrayList<String>();
					tmp = RunCommand.getBootAnimationZipDesc(strZipFileName);
					intent = new Intent(system_goodies_bootanimation_zip_editor.this,
							system_goodies_bootanimation_zip_editor_desc_txt_editor.class);
					
					bundle = new Bundle();
					if ( tmp != null )
					{
						// The editor receives the lines, the zip path, the goodies tmp folder and
						// the zip's file name, e.g. "boot.zip".
						bundle.putStringArrayList("DESC_DATA", tmp);
						bundle.putString("DESC_OWNER", strZipFileName);
						bundle.putString("GOODIES_TMP", new StringBuilder().append(sdCardGoodies).append("tmp/").toString());
						bundle.putString("BOOTANIMATION_FILE_NAME", strZipFileName.substring(strZipFileName.lastIndexOf("/")+1));
						intent.putExtras(bundle);
						startActivity(intent);
					}
					else
					{
						// Shown when desc.txt could not be read from the zip; the editor is not
						// started.
						Toast.makeText(system_goodies_bootanimation_zip_editor.this, new StringBuilder().append("Error getting desc.txt from ").append(strZipFileName.substring(strZipFileName.lastIndexOf("/")+1)).toString() , Toast.LENGTH_LONG).show();
					}
						
				}
				handled = true;
			}
	        break;
	        default:
	        	// Other items go to Activity's default handling.
	        	handled =  super.onOptionsItemSelected(item);
	        	break;
	    }
	    return handled;
	}
	
} // END class system_goodies_bootanimation_zip_editor
