package com.garnoria.absolute.system;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Stack;
import java.util.zip.ZipEntry;

public class system_zipfile_editor extends Activity {
	/**
	 * Static, so shared by every instance of this activity and by the static helpers. onPause
	 * empties them.
	 */
	static ArrayList<ZipEntry> arZipFileContents = new ArrayList<ZipEntry>();
	static ArrayList<ZipEntry> arZipFileContentsDirectories = new ArrayList<ZipEntry>();
	static ArrayList<ZipEntry> arZipFileContentsFiles = new ArrayList<ZipEntry>();
	
	// To List the current Directory we need to switch the list of files and directories
	static ArrayList<ZipEntry> arZipFileCurrentList = new ArrayList<ZipEntry>();
	
	// Keep track of directory position and taking you back
	static ArrayList<String> arDirectoryCache = new ArrayList<String>();
	
	String strCurrentZipFile = null, strCurDirectory = null;
	
	EfficientAdapter mMyAdapter;
	private ListView lvItems;
	TextView txtViewCurrentDirectory;
	
	// Maximum edge length of the decoded thumbnails
	static final int IMAGE_MAX_SIZE = 128;
	
	/**
	 * Static so the static cacheBitmap can reach it. It is set in onCreate and must be set before
	 * any thumbnail is cached.
	 */
	private static File fileCacheDir;
	
	// Check if user is flinging in this case we Don't want to start any new image loader threads
	static boolean isFlinging = false;
	
	/**
	 * Parallel to arZipFileCurrentList; it must be reallocated whenever that list is replaced.
	 */
	boolean[] boolZipFileCurrentListSelected;

	// Initialize and declare image loader
	public Archive.ZipImageLoader zipImageLoader;
	
	// Bitmap Cacher that Extracts and Cache the bitmap
	CacheBitmapsQueue cacheBitmapsQueue = new CacheBitmapsQueue();
	CacheBitmaps cacheBitmapsThread = new CacheBitmaps();
	
	@Override
    public void onBackPressed() {
        if(this.arDirectoryCache.size() != 1)
        {
        	// arDirectoryCache is a path stack whose first element is "" for the root, so size 1
        	// means the root. The element at size-2 is the parent being returned to.
        	String _lastDir = this.arDirectoryCache.get(this.arDirectoryCache.size() - 2);
        	
        	txtViewCurrentDirectory.setText(_lastDir);
			
			// Delete the last directory
			arDirectoryCache.remove(arDirectoryCache.size() - 1);
        	
        	// Set current list viewed to be displayed
        	// TODO Implement Zip File System Abstraction to allow
        	// for easy removal or editing Directories and Files
    		ArrayList<ZipEntry> tmpList = new ArrayList<ZipEntry>();
    		
    		for(int x = 0; x < arZipFileContentsDirectories.size(); x++)
    		{
    			// At the root _lastDir is "", which every name starts with. The compareTo test
    			// keeps a directory from listing itself.
    			if(arZipFileContentsDirectories.get(x).getName().startsWith(_lastDir) && arZipFileContentsDirectories.get(x).getName().compareTo(_lastDir) != 0)
    				{
    				
    					// The remainder after the parent prefix must hold exactly one '/', its
    					// trailing one, so only immediate children are listed. With _lastDir
    					// "images/", "images/backgrounds/" leaves "backgrounds/" and is kept,
    					// while "images/backgrounds/hd/" leaves two slashes and is skipped.
    					int _intLastIndexOf = arZipFileContentsDirectories.get(x).getName().substring(_lastDir.length()).lastIndexOf('/');
    					
    					if(_intLastIndexOf == arZipFileContentsDirectories.get(x).getName().substring(_lastDir.length()).indexOf('/'))
    						tmpList.add(arZipFileContentsDirectories.get(x));
    				}// end if
    		}// end for
    		
    		for(int x = 0; x < arZipFileContentsFiles.size(); x++)
    		{
    			// A file belongs to this directory only if nothing after the prefix contains '/'.
    			// At the root that means names with no '/' at all.
    			if(arZipFileContentsFiles.get(x).getName().startsWith(_lastDir))
    				if(arZipFileContentsFiles.get(x).getName().substring(_lastDir.length()).indexOf('/') == -1)
	    				tmpList.add(arZipFileContentsFiles.get(x));
    		}
    		arZipFileCurrentList = tmpList;
    		
    		// Ensure Array size to increase or decrease if needed
        	boolZipFileCurrentListSelected = new boolean[arZipFileCurrentList.size()];
        	
    		lvItems.invalidateViews();
        }// end if
		else // user is at / directory so kill actitivy
			finish();
    }// end onBackpressed
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Clear the ArrayLists on exit
		arZipFileCurrentList.clear();
		arZipFileContents.clear();
		arDirectoryCache.clear();
		arZipFileContentsDirectories.clear();
		arZipFileContentsFiles.clear();
		
		finish();
	}
	
	public boolean isInList(String _search, ArrayList<ZipEntry> _arList){
		for(ZipEntry _entry : _arList){
			// if the entry exists then return true
			if(_entry.getName().compareTo(_search) == 0)
				return true;
		}// end for
		return false;
	}// end isInList
	
	// Check that an entry name resolves to a location inside the given directory
	static boolean isInsideDirectory(File _dir, String _entryName) {
		try {
			// The trailing separator stops a sibling such as "/a/bc" from passing the prefix test
			// for "/a/b". An entry that resolves to _dir itself also fails.
			String _base = _dir.getCanonicalPath() + File.separator;
			return new File(_dir, _entryName).getCanonicalPath().startsWith(_base);
		} catch (IOException e) {
			return false;
		}
	}// end isInsideDirectory
	
    @Override 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Get Intent extra data
        Bundle extras = getIntent().getExtras();
        
        // Set to the activity's content view
        setContentView(R.layout.system_zipfile_editor);
        
        // List View Items
        lvItems = (ListView) findViewById(R.id.system_zipfile_editor_item_listview);
        TextView txtViewCurrentFileName = (TextView) findViewById(R.id.system_zipfile_editor_item_txtbox_file_name);
        txtViewCurrentDirectory = (TextView) findViewById(R.id.system_zipfile_editor_item_txtbox_current_directory);
        
        // get the full path and filename from the intent
        strCurrentZipFile = extras.getString("FILE_NAME");
        
        txtViewCurrentFileName.setText(strCurrentZipFile);
        
        txtViewCurrentDirectory.setText("/");
        strCurDirectory = "/";
        
        // start at the current directory
        arDirectoryCache.add("");
        
        // Set cache bitmaps thread to be lower priority
        cacheBitmapsThread.setPriority(4);

        // Initialize archive
        Archive archive = new Archive();
        
        // Initialize class
        zipImageLoader = archive.new ZipImageLoader(lvItems);
        
        // Retreive Directory Contents and Saves to Memory
        ArrayList<ZipEntry> zipEntries = RunCommand.getZipFileList(strCurrentZipFile);
        
        // If the zipfile is corrupt then close the activity
        if(zipEntries == null || zipEntries.isEmpty())
        {
        	Toast.makeText(this, "Zip File is Corrupt!", Toast.LENGTH_LONG).show();
        	finish();
        	return;
        }//end isEmpty
        
        // Get the folder where you store image cache
    	fileCacheDir = getCacheDir();
        
		// Loop through the zipEntries first process the directories next process the files
        for(int x = 0; x < zipEntries.size(); x++){
			// check if the entry is a directory
        	if(zipEntries.get(x).isDirectory()){
        		
        		if(!isInList(zipEntries.get(x).getName(), arZipFileContentsDirectories))
        			arZipFileContentsDirectories.add(zipEntries.get(x));
        	}else{
        		
        		int _intLastIndex = zipEntries.get(x).getName().lastIndexOf('/');
        		
	        	if(_intLastIndex != -1){
	        		// check for non empty directories eg. images/backgrounds/xoom.jpg
	        		if(zipEntries.get(x).getName().indexOf('/') != _intLastIndex){
	        			// For "images/backgrounds/xoom.jpg" the last '/' is at 18, so substring(0,
	        			// 19) is "images/backgrounds/". It splits into "images" and "backgrounds",
	        			// and the loop adds "images/" and then "images/backgrounds/" when missing.
	        			// The zip need not list its directories at all.
	        			String[] _strArrayDirectorySplit = zipEntries.get(x).getName().substring(0, _intLastIndex + 1).split("/");
	        			
	        			// Init a temporary variable
	        			String tmpDirectory = "";
	        			
	        			// Build every parent directory eg. images/ then images/backgrounds/
	        			for(int _index = 0; _index < _strArrayDirectorySplit.length; _index++){
	        				// Append the directories in the new zip entry contents directory
	        				tmpDirectory = (tmpDirectory + _strArrayDirectorySplit[_index] + "/");
	        				
	        				// Check if the directory already exists
	        				if(!isInList(tmpDirectory, arZipFileContentsDirectories)){
        						ZipEntry _newEntry = new ZipEntry(tmpDirectory);
        						arZipFileContentsDirectories.add(_newEntry);
        					}// end if exists
	        			}// end for loop
	        			
	        			// Check for auto included directory entries in the zip entry
	        			if(_intLastIndex < zipEntries.get(x).getName().length())
        					arZipFileContentsFiles.add(zipEntries.get(x));
	        		}else{
	        			// check if the directory exists only if it doesn't add the directory to the list
        				if(!isInList(zipEntries.get(x).getName().substring(0, _intLastIndex + 1), arZipFileContentsDirectories)){
        					ZipEntry _newEntry = new ZipEntry(zipEntries.get(x).getName().substring(0, _intLastIndex + 1));
        					arZipFileContentsDirectories.add(_newEntry);
        				}// end if exists
        				
        				// Check for auto included directory entries in the zip entry
        				// then add the next entry to the next list
        				if(_intLastIndex < zipEntries.get(x).getName().length())
        					arZipFileContentsFiles.add(zipEntries.get(x));
	        		}// end if not empty directory
	        	}else{
	        		// If there are no folders just add the entry to the list
	        		arZipFileContentsFiles.add(zipEntries.get(x));
	        	}// end if no directory
        	}// end if directory
        }// end for loop
        
        // Save the ZipEntries to a global variable
        arZipFileContents = zipEntries;
        
        // Add the directories to the end of the list
        for(ZipEntry _zE : arZipFileContentsDirectories)
        {
        	// A root-level directory has one '/', the trailing one. Names with no '/' are added as
        	// they are.
        	if(_zE.getName().indexOf('/') != -1)
        	{
        		if(_zE.getName().lastIndexOf('/') == _zE.getName().indexOf('/'))
        			arZipFileCurrentList.add(_zE);
        	} else arZipFileCurrentList.add(_zE);
        }// end for
        
        // Add the files to the end of the list
        // Start at the / path Directories should be separated no Sub Directories
        for(ZipEntry _zE : arZipFileContentsFiles)
        {
        	// Only files with no '/' lie at the root; deeper files appear once their directory is
        	// opened.
        	if(_zE.getName().indexOf('/') == -1)
        		arZipFileCurrentList.add(_zE);
        }// end for
        
        // Initialize size to the arZipFileCurrentList dimensions
        boolZipFileCurrentListSelected = new boolean[arZipFileCurrentList.size()];
               
        // Set Adapter
        mMyAdapter = new EfficientAdapter(lvItems.getContext());
        
        // Set the context menu
        registerForContextMenu(lvItems); 
        
        // Set view to be long clickable
        lvItems.setLongClickable(true);
        
        // Set Adapter
        lvItems.setAdapter(mMyAdapter);
        
        lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {        	
        	@Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        		if(arZipFileCurrentList.get(arg2).isDirectory())
    			{
    				arDirectoryCache.add(arZipFileCurrentList.get(arg2).getName());
    				
    				txtViewCurrentDirectory.setText(arZipFileCurrentList.get(arg2).getName());
        			
        			// Set current list viewed to be displayed
        			// TODO Implement Zip File System Abstraction to allow
	        		// for easy removal or editing Directories and Files
            		ArrayList<ZipEntry> tmpList = new ArrayList<ZipEntry>();
            		
            		for(int x = 0; x < arZipFileContentsDirectories.size(); x++)
            		{
            			// Every test reads the clicked entry from the old list, so
            			// arZipFileCurrentList must be replaced only after both loops finish.
            			if(arZipFileContentsDirectories.get(x).getName().startsWith(arZipFileCurrentList.get(arg2).getName()) && arZipFileContentsDirectories.get(x).getName().compareTo(arZipFileCurrentList.get(arg2).getName()) != 0)
            				{
            				
            					int _intLastIndexOf = arZipFileContentsDirectories.get(x).getName().substring(arZipFileCurrentList.get(arg2).getName().length()).lastIndexOf('/');
            					
            					if(_intLastIndexOf == arZipFileContentsDirectories.get(x).getName().substring(arZipFileCurrentList.get(arg2).getName().length()).indexOf('/'))
            						tmpList.add(arZipFileContentsDirectories.get(x));
            				}// end if
            		}// end for
            		
            		for(int x = 0; x < arZipFileContentsFiles.size(); x++)
            		{
            			if(arZipFileContentsFiles.get(x).getName().startsWith(arZipFileCurrentList.get(arg2).getName()))
            				if(arZipFileContentsFiles.get(x).getName().substring(arZipFileCurrentList.get(arg2).getName().length()).indexOf('/') == -1)
		        				tmpList.add(arZipFileContentsFiles.get(x));
            		}
            		arZipFileCurrentList = tmpList;
            		
            		// Ensure Array size to increase or decrease if needed
                	boolZipFileCurrentListSelected = new boolean[arZipFileCurrentList.size()];
                	
            		lvItems.invalidateViews();
    			}// end if directory
        }// end onItemClick
        });
        lvItems.setOnScrollListener(new AbsListView.OnScrollListener() {
        	@Override
        	public void onScroll(AbsListView view, int firstVisibleItem, 
        	        int visibleItemCount, int totalItemCount)
        	        {
        	        } 
        	        
        	        @Override
        	        public void onScrollStateChanged(AbsListView view, int scrollState)
        	        { 
        	               // While flinging, getView neither decodes nor queues thumbnails. Once
        	               // the list settles, invalidateViews rebinds the visible rows so they
        	               // load them.
        	               if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
        		                  isFlinging = true;
        		           } else { isFlinging = false;
        		           	lvItems.invalidateViews();
        		           }
        		                  
        	        }
        	});
        
	}// end onCreate()
	
	public static final String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            // getBytes uses the platform default charset, so the hash of non-ASCII names depends
            // on it.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF stops sign extension, so byte -1 gives "ff" rather than
                // "ffffffff". Padding to two digits turns 0x0A into "0a", giving 32 hex characters
                // for the 16-byte digest.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only if MD5 is unavailable; callers then get "" as the hash.
        return "";
    }
	
	//decodes image and scales it to reduce memory consumption
    public static Bitmap decodeFile(File f){
        try {
            //decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
            // allocated. The stream is consumed here, so the real decode below opens a fresh one.
            o.inJustDecodeBounds = true;
            FileInputStream fisBounds = new FileInputStream(f);
            BitmapFactory.decodeStream(fisBounds,null,o);
            fisBounds.close();
            
            //Find the correct scale value. It should be the power of 2.
            int scale=1;
            if(o.outHeight>IMAGE_MAX_SIZE||o.outWidth>IMAGE_MAX_SIZE){
                // Rounds log2(largest edge / IMAGE_MAX_SIZE) to a power-of-two sample size. For
                // 1000x600, 1000/128 = 7.81, log2 is 2.97, rounding gives 3 and scale 8, so about
                // 125x75. For a 300 px edge, log2(2.34) = 1.23 rounds to 1 and scale 2 gives 150,
                // so the result can exceed IMAGE_MAX_SIZE by up to about 1.41 times.
                scale=(int)Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / 
                   (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
            }

            //decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize=scale;
            FileInputStream fisImage = new FileInputStream(f);
            Bitmap bmpImage = BitmapFactory.decodeStream(fisImage, null, o2);
            fisImage.close();
            return bmpImage;
        } catch (IOException e) { Log.e("absolute_system_zipfile_editor_decode", e.toString()); }
        // A missing file yields null here.
        return null;
    }// end decodeFile
    
	/**
	 * Any failure is logged and ignored. decodeFile runs before the output is opened, so a null
	 * bitmap makes compress throw after an empty file has been created.
	 */
	public static void cacheBitmap(File fIn, String sFileName) {
        try {
        	Bitmap bitmapSource = decodeFile(fIn);
        	

        	File fOut = new File(fileCacheDir, sFileName); 
        	FileOutputStream out = new FileOutputStream(fOut);

        	bitmapSource.compress(Bitmap.CompressFormat.JPEG, 50, out);
        	out.close();

        } catch (Exception e) {
        	Log.e("absolute_system_zipfile_editor_cache_bitmap", e.toString());
        }
           
    }
	
	private void queuePhoto(String _strZipFile, String _strZipFileEntry, String _strDestinationCacheFolder, String _strOutputZipFileEntryName, File _fIn, String _cacheFileName)
    {
		// Remove old threads on the cache queue
        cacheBitmapsQueue.Clean(_fIn);
        
        BitmapsToQueue photo=new BitmapsToQueue(_strZipFile, _strZipFileEntry, _strDestinationCacheFolder, _strOutputZipFileEntryName, _fIn, _cacheFileName);
        
        // Add the cache bitmaps to the top of stack queue
        synchronized(cacheBitmapsQueue.bitmapsToQueue){
        	cacheBitmapsQueue.bitmapsToQueue.push(photo);
        	// notifyAll must be called while holding the stack's monitor, which this block
        	// provides. It wakes the worker waiting in run().
        	cacheBitmapsQueue.bitmapsToQueue.notifyAll();
        }
        
        //start thread if it's not started yet
        if(cacheBitmapsThread.getState() == Thread.State.NEW)
        	cacheBitmapsThread.start();
    }// end queuePhoto()
	
	
	//stops waiting thread
	public void stopThread()
    {
        cacheBitmapsThread.interrupt();
    }
	
	class CacheBitmapsQueue{
        private Stack<BitmapsToQueue> bitmapsToQueue=new Stack<BitmapsToQueue>();
        
        // Remove old bitmap from the current thread if one exists
        public void Clean(File _fIn){
            if(bitmapsToQueue.size() > 0){  
                int j=0;
                while(j<bitmapsToQueue.size()){
                    if(bitmapsToQueue.get(j).fIn==_fIn){
                    	bitmapsToQueue.remove(j);
                    	// After remove, later elements shift down into index j, so j is not
                    	// advanced.
                    	continue;
                    }// end if
                    j++;
                }// end while j
            }// end if
        }// end Clean
    }//end CacheBitmapsQueue
	
	//Task for the queue
    class BitmapsToQueue
    {
        public String strZipFile, strZipFileEntry, strDestinationCacheFolder, strOutputZipFileEntryName, cacheFileName;
    	public File fIn;
        public BitmapsToQueue(String _strZipFile, String _strZipFileEntry, String _strDestinationCacheFolder, String _strOutputZipFileEntryName, File _fIn, String _cacheFileName){
        	fIn = _fIn;
        	cacheFileName = _cacheFileName;
        	strZipFile = _strZipFile;
        	strZipFileEntry = _strZipFileEntry;
        	strDestinationCacheFolder = _strDestinationCacheFolder;
        	strOutputZipFileEntryName = _strOutputZipFileEntryName;
        }//end BitmapsToQueue
    }// end BitmapsToQueue
	
 // CacheBitmapsQueue's bitmapsToQueue used as LIFO queue
    public class CacheBitmaps extends Thread {

        @Override
        public void run() {
            try {
                while (true) {
                    
                	// The worker waits whenever the stack is empty. Size is checked again after
                	// waking, because wait can return with nothing pushed.
                	if (cacheBitmapsQueue.bitmapsToQueue.size() == 0)
                        synchronized (cacheBitmapsQueue.bitmapsToQueue) {
                        	// Wait all tasks done. A new coming task will notifyAll.
                        	cacheBitmapsQueue.bitmapsToQueue.wait();
                        }// end synchronized
                    
                    if (cacheBitmapsQueue.bitmapsToQueue.size() != 0) {
                    	
                        BitmapsToQueue bitmapsToQueue;
                        
                        synchronized (cacheBitmapsQueue.bitmapsToQueue){
                        	bitmapsToQueue = cacheBitmapsQueue.bitmapsToQueue.pop();
                        }// end synchronized
                        
                        // The full entry is extracted to a temporary file and scaled into the
                        // cache. The extracted copy is then deleted, so only the thumbnail
                        // remains.
                        Archive.ExtractZipFileEntry(bitmapsToQueue.strZipFile, bitmapsToQueue.strZipFileEntry, bitmapsToQueue.strDestinationCacheFolder, bitmapsToQueue.strOutputZipFileEntryName);
                        cacheBitmap(bitmapsToQueue.fIn, bitmapsToQueue.cacheFileName);
                        	
                        	// Delete the extracted file once it has been cached
                        	if(new File(bitmapsToQueue.strDestinationCacheFolder, bitmapsToQueue.strOutputZipFileEntryName).isFile())
                        		new File(bitmapsToQueue.strDestinationCacheFolder, bitmapsToQueue.strOutputZipFileEntryName).delete();
                        
                        // invalidateViews touches views, so it must run on the UI thread.
                        system_zipfile_editor.this.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								lvItems.invalidateViews();
							}});
                    }// end if

                    // interrupted() also clears the flag. An interrupt during wait() throws
                    // instead, and the catch below ends run.
                    if (Thread.interrupted())
                        break;
                    // allow thread to exit
                }// end while
            } catch (InterruptedException e) {
            }// end try/catch
        }// end run()
    }// end CacheBitmaps
	
    
	public class EfficientAdapter extends BaseAdapter {
		// Used to inflate our layout
		private LayoutInflater mInflater;
		
		public EfficientAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * The number of items in the list is determined by the number of entries
		 * in the current directory list.
		 *
		 * @see android.widget.ListAdapter#getCount()
		 */
		public int getCount() {
			return arZipFileCurrentList.size();
		}

		/**
		 * Since the data comes from an array, just returning the index is
		 * sufficient to get at the data. If we were using a more complex data
		 * structure, we would return whatever object represents one row in the
		 * list.
		 *
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		public Object getItem(int position) {
			// Rows read arZipFileCurrentList directly, so the position is all a row needs.
			return position;
		}

		/**
		* Use the array index as a unique id.
		*
		* @see android.widget.ListAdapter#getItemId(int)
		*/
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Make a view to hold each row.
		 *
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 * android.view.ViewGroup)
		 */
		public View getView(final int position, View convertView, ViewGroup parent) { 
			// A ViewHolder keeps references to children views to avoid unneccessary calls
			// to findViewById() on each row.
			ViewHolder holder;
			
			// When convertView is not null, we can reuse it directly, there is no need
			// to re-inflate it. We only inflate a new View when the convertView supplied
			// by ListView is null.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.system_zipfile_editor_list_item, null);
				
				// Creates a ViewHolder and store references to the children views
				// we want to bind data to.
				holder = new ViewHolder();
	            holder.imgFileType = (ImageView) convertView.findViewById(R.id.imgFileType); 
				holder.txtFileName = (TextView) convertView.findViewById(R.id.lblFileName);
				holder.txtDateLastModified = (TextView) convertView.findViewById(R.id.lblLastModified);
				holder.txtPermissions = (TextView) convertView.findViewById(R.id.lblFilePermissions);
				holder.txtSize = (TextView) convertView.findViewById(R.id.lblFileSize);
				holder.fileDelete = (TextView) convertView.findViewById(R.id.system_file_browswer_list_item_file_delete);
				holder.fileCopy = (TextView) convertView.findViewById(R.id.system_file_browser_list_item_file_copy);
				holder.fileMove = (TextView) convertView.findViewById(R.id.system_file_browser_list_item_file_move);
				holder.fileRename = (ImageView) convertView.findViewById(R.id.system_file_browser_list_item_file_rename);
				holder.filePermissions = (ImageView) convertView.findViewById(R.id.system_file_browser_list_item_file_permissions);
				holder.chkboxIsChecked = (CheckBox) convertView.findViewById(R.id.system_zipfile_editor_list_item_item_checkbox);
				
				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextViews.
				holder = (ViewHolder) convertView.getTag();
			}
	
			// OnClickListener for the CheckBox
			// A new listener is set on every bind because rows are recycled. It toggles the
			// position this row now shows.
			holder.chkboxIsChecked.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// toggle the selected state of this entry
					if(boolZipFileCurrentListSelected[position]) boolZipFileCurrentListSelected[position] = false;
						else boolZipFileCurrentListSelected[position] = true; 
				}});
			
			// Initialization of variables
			
			// Reset imgFileType to empty everytime an object comes into view
			holder.imgFileType.setTag("empty");
			
			// Date Format
			String DATE_FORMAT_NOW = "yyyy/MM/dd HH:mm";
	        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
			
			// Get Zip File Entry
	        String strEntryName = arZipFileCurrentList.get(position).getName().substring(arZipFileCurrentList.get(position).getName().lastIndexOf('/') + 1);
	        
			// Change Background Drawable
			holder.imgFileType.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
			
			// The checkbox is restored from the array because a recycled row still shows the
			// previous row's state.
			if(boolZipFileCurrentListSelected[position]) holder.chkboxIsChecked.setChecked(true);
				else holder.chkboxIsChecked.setChecked(false);
			
			// Make sure we have working functions (Just in case)
			try{
				// If it's a directory we need to run some special functions
				if(arZipFileCurrentList.get(position).isDirectory())
				{			
					// If this entry is a directory change the text color
					holder.txtFileName.setTextColor(Color.YELLOW);
					
					// Get the directory split list
					String[] strDirectoryEntryName = arZipFileCurrentList.get(position).getName().split("/");
					
					holder.imgFileType.setImageResource(R.drawable.system_list_item_image_folder);
					holder.txtFileName.setText(strDirectoryEntryName[strDirectoryEntryName.length - 1]);
					holder.txtDateLastModified.setText(sdf.format(new Date(arZipFileCurrentList.get(position).getTime())).toString());
					holder.txtSize.setVisibility(View.GONE);
				}else
				{
					// Make this item visible if it's not a directory
					holder.txtSize.setVisibility(View.VISIBLE);
					holder.txtFileName.setText(strEntryName);
					holder.txtDateLastModified.setText(sdf.format(new Date(arZipFileCurrentList.get(position).getTime())).toString());
					
					// Uncompressed size of the entry
					long _longImageSize = arZipFileCurrentList.get(position).getSize();
					
					// If file size is larger than 1mb print out it size as mB else print out size as kB
					if(_longImageSize > 1048576)
					{
						_longImageSize /= 1024;
						_longImageSize /= 1024;
						holder.txtSize.setText(String.valueOf(_longImageSize) + " mB");
					}// end if
					else if(_longImageSize > 1024)
					{
						_longImageSize /= 1024;
						holder.txtSize.setText(String.valueOf(_longImageSize) + " kB");
					}// end else if
					else if(_longImageSize == -1)
					{
						holder.txtSize.setText("0b");
					}// end else if
					else
					{
						holder.txtSize.setText(String.valueOf(_longImageSize) + " B");
					}// end else
					
					// This test is case-sensitive, unlike the image tests below, which lowercase
					// the name first.
					if (arZipFileCurrentList.get(position).getName().endsWith(".apk")) {
						holder.txtFileName.setTextColor(Color.GREEN);
						holder.imgFileType.setImageResource(R.drawable.system_list_item_image_apk);
					} else if (arZipFileCurrentList.get(position).getName().toLowerCase().endsWith(".png") || arZipFileCurrentList.get(position).getName().toLowerCase().endsWith(".jpg") || arZipFileCurrentList.get(position).getName().toLowerCase().endsWith(".jpeg")) {
						holder.txtFileName.setTextColor(Color.rgb(173, 216, 230));
						// The transparent background replaces the button background so thumbnails
						// show without it.
						holder.imgFileType.setBackgroundColor(Color.TRANSPARENT);
						if (arZipFileCurrentList.get(position).getName().toLowerCase().endsWith(".png")) {
							holder.imgFileType.setImageResource(R.drawable.system_list_item_image_png_file);
						} else if (arZipFileCurrentList.get(position).getName().toLowerCase().endsWith(".jpg") || arZipFileCurrentList.get(position).getName().toLowerCase().endsWith(".jpeg")) {
							holder.imgFileType.setImageResource(R.drawable.system_list_item_image_jpg_file);
						}// end if check for jpeg files
						
						if (!isFlinging) {
							String strFileName = arZipFileCurrentList.get(position).getName().substring(arZipFileCurrentList.get(position).getName().lastIndexOf('/') + 1);
							String strFullFileName = arZipFileCurrentList.get(position).getName();
							// The zip path is hashed together with the entry name, so the same
							// entry name inside different zips gets a different cache file.
							String cacheImage = md5(strCurrentZipFile + strFullFileName) + "-zfe.jpg";
							
							if(new File(fileCacheDir, cacheImage).exists())
							{
								// A scaled down version is cached so that the image can be reused
								// without extracting it again
								
								if(new File(fileCacheDir, cacheImage).length() > 0)
								{
									// The cached file is already scaled down, so it is decoded
									// without sampling.
									Bitmap bitmapCached = BitmapFactory.decodeFile(fileCacheDir.getAbsolutePath() + "/" + cacheImage);
									holder.imgFileType.setImageBitmap(bitmapCached);
								}// end if
								else new File(fileCacheDir, cacheImage).delete();
							}// end if cached file exists
							else if (!isFlinging)
				            {
								holder.imgFileType.setTag(cacheImage);
				            	zipImageLoader.queuePhoto(strCurrentZipFile, strFullFileName, fileCacheDir.getAbsolutePath(), strFileName, new File(fileCacheDir, strFileName), cacheImage, holder.imgFileType);
				            }// end if
						}// end !isFlinging
					} else if (arZipFileCurrentList.get(position).getName().endsWith(".mp3")) {
						holder.txtFileName.setTextColor(Color.GRAY);
						holder.imgFileType.setImageResource(R.drawable.system_list_item_image_music_file);
					} else if (arZipFileCurrentList.get(position).getName().endsWith(".mp4")) {
						holder.txtFileName.setTextColor(Color.GRAY);
						holder.imgFileType.setImageResource(R.drawable.system_list_item_image_mp4);
					} else if (arZipFileCurrentList.get(position).getName().endsWith(".zip")) {
						holder.txtFileName.setTextColor(Color.RED);
						holder.imgFileType.setImageResource(R.drawable.system_list_item_image_zip_file);
					} else if (arZipFileCurrentList.get(position).getName().endsWith(".ttf")) {
						holder.txtFileName.setTextColor(Color.MAGENTA);
						holder.imgFileType.setImageResource(R.drawable.system_list_item_image_ttf_file);
					} else if (arZipFileCurrentList.get(position).getName().endsWith(".db")) {
						holder.txtFileName.setTextColor(Color.DKGRAY);
						holder.imgFileType.setImageResource(R.drawable.system_list_item_image_database_file);
					} else if (arZipFileCurrentList.get(position).getName().endsWith(".3gp")) {
						holder.txtFileName.setTextColor(Color.GRAY);
						holder.imgFileType.setImageResource(R.drawable.system_list_item_image_3gp_file);
					} else if (arZipFileCurrentList.get(position).getName().endsWith(".htm") || arZipFileCurrentList.get(position).getName().endsWith(".html")) {
						holder.txtFileName.setTextColor(Color.WHITE);
						holder.imgFileType.setImageResource(R.drawable.system_list_item_image_html_file);
					} else if (arZipFileCurrentList.get(position).getName().endsWith(".wav")) {
						holder.txtFileName.setTextColor(Color.GRAY);
						holder.imgFileType.setImageResource(R.drawable.system_list_item_image_wav_file);
					} else if (arZipFileCurrentList.get(position).getName().endsWith(".bmp")) {
						holder.imgFileType.setImageResource(R.drawable.system_list_item_image_bmp_file);
						holder.txtFileName.setTextColor(Color.rgb(173,216,230));
					} else if (arZipFileCurrentList.get(position).getName().endsWith(".jar")) {
						holder.txtFileName.setTextColor(Color.DKGRAY);
						holder.imgFileType.setImageResource(R.drawable.system_list_item_image_jar_file);
					} else if (arZipFileCurrentList.get(position).getName().endsWith(".ogg")) {
						holder.txtFileName.setTextColor(Color.GRAY);
						holder.imgFileType.setImageResource(R.drawable.system_list_item_image_ogg_file);
					} else if (arZipFileCurrentList.get(position).getName().endsWith(".tgz")) {
						holder.txtFileName.setTextColor(Color.RED);
						holder.imgFileType.setImageResource(R.drawable.system_list_item_image_tgz_file);
					} else {
						// Don't know file type so change color to plain
						holder.txtFileName.setTextColor(Color.WHITE);
						// Unknown file types are shown as text files
						holder.imgFileType.setImageResource(R.drawable.system_list_item_image_text_file);
					}// end if image check
				}// end if directory check
			} catch (java.lang.StringIndexOutOfBoundsException ex) {
				Log.e("ERROR", String.valueOf(position));
			}// end try/catch
			
			
			return convertView;
		}
		
		class ViewHolder {
			TextView txtFileName;
			TextView txtDateLastModified;
			TextView txtPermissions;
			TextView txtSize;
			ImageView imgFileType;
			TextView fileDelete;
			TextView fileCopy;
			TextView fileMove;
			ImageView fileRename;
			ImageView filePermissions;
			CheckBox chkboxIsChecked;
		}// end ViewHolder class
	}// end EfficientAdapter
	
	// Menu Creation
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.system_zipfile_editor_menu, menu);
            return true;
    }// end onCreateOptionsMenu()

    // Menu ActionHandler
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            // Handle item selection
            switch (item.getItemId()) {
            case R.id.system_zipfile_editor_extract_all:
            	if (RunCommand.checkSdStorage()[0]) {
					String strSdCardMountPoint = Environment.getExternalStorageDirectory().toString();
					
					// Save files with the Zip File's Name as their directory Main
					// Don't forget to remove the extension name from the directory
					String _strExtractDir;
					
					// Strips "/mnt/sdcard/" (12 characters) or "/sdcard/" (8) to keep the path
					// relative to the card. Otherwise it keeps the file name with its leading '/'.
					if(strCurrentZipFile.startsWith("/mnt/sdcard/"))
						_strExtractDir = strCurrentZipFile.substring(12);
					else if(strCurrentZipFile.startsWith("/sdcard/"))
						_strExtractDir = strCurrentZipFile.substring(8);
					else _strExtractDir = strCurrentZipFile.substring(strCurrentZipFile.lastIndexOf('/'));
					
					// The last four characters are dropped as the extension, so
					// "/mnt/sdcard/dl/a.zip" extracts into "<external storage>/dl/a". The name
					// must have at least four characters.
					final File _extractDir = new File(strSdCardMountPoint, _strExtractDir.substring(0, _strExtractDir.length() - 4));
					
					if (!_extractDir.isDirectory()) {
						_extractDir.mkdirs();
					}
					
					// Build a dialog that is displayed
					final Dialog dialogDisplayUnzipProgress = new Dialog(this);
					dialogDisplayUnzipProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);

					dialogDisplayUnzipProgress.setContentView(R.layout.main_notification);
					final TextView dialogTextViewDisplayUnzipProgress = (TextView) dialogDisplayUnzipProgress.findViewById(R.id.txtMainNotification);
					dialogTextViewDisplayUnzipProgress.setText("Beginning Unzip of " + _strExtractDir);
					dialogDisplayUnzipProgress.show();
					
					// Extraction runs off the UI thread. The dialog text is updated through
					// runOnUiThread because dialog views may only be touched there.
					// A copy, because onPause empties the static list while this may still run.
					final ArrayList<ZipEntry> _arZipFileContentsFiles = new ArrayList<ZipEntry>(arZipFileContentsFiles);
					Thread _UnZip = new Thread(new Runnable() {
						public void run() {
							// Only file entries are iterated here; directory entries are not
							// passed to ExtractZipFileEntry.
							for (final ZipEntry _currentFile : _arZipFileContentsFiles) {
								// Entries that would resolve outside _extractDir are skipped
								// silently.
								if (!isInsideDirectory(_extractDir, _currentFile.getName()))
									continue;
								final String _strCurrentFile = _currentFile.getName();
								runOnUiThread(new Runnable() {
									public void run(){
										dialogTextViewDisplayUnzipProgress.setText("Unzipping\n" + _strCurrentFile);
									}// end run
								});// end runOnUIThread()

								Archive.ExtractZipFileEntry(strCurrentZipFile, _currentFile.getName(), _extractDir.getAbsolutePath() + "/", null);							
							}// end for
							
							// This will be called when the unzip is done
							runOnUiThread(new Runnable() {
								public void run(){
									dialogDisplayUnzipProgress.dismiss();
									}// end run
							});// end runOnUIThread()
						}// end run()
					// Start a new thread
					});// end new Thread()

					_UnZip.start();
				} else {
					Toast.makeText(this, "SDCard is Unavailable or Mounted! Please UnMount before using Some Features", Toast.LENGTH_LONG).show();
				}// end if check sdcard storage
        
                return true;
            case R.id.system_zipfile_editor_extract_selected:
            	
            	if (RunCommand.checkSdStorage()[0]) {
	            	// Make an Array List of selected files to Extract
	            	ArrayList<ZipEntry> arZipFileSelectedList = new ArrayList<ZipEntry>();
	            	
	            	// Selection indexes follow arZipFileCurrentList, so only checked entries of
	            	// the current directory are extracted.
	            	for(int x = 0; x < arZipFileCurrentList.size(); x++)
	            		if(boolZipFileCurrentListSelected[x]) arZipFileSelectedList.add(arZipFileCurrentList.get(x));
	            	
	            	// Check to make sure we have selected files to Extract
	            	if(arZipFileSelectedList.size() > 0)
	            	{
						String strSdCardMountPoint = Environment.getExternalStorageDirectory().toString();
						
						// Save files with the Zip File's Name as their directory Main
						// Don't forget to remove the extension name from the directory
						String _strExtractDir;
						
						if(strCurrentZipFile.startsWith("/mnt/sdcard/"))
							_strExtractDir = strCurrentZipFile.substring(12);
						else if(strCurrentZipFile.startsWith("/sdcard/"))
							_strExtractDir = strCurrentZipFile.substring(8);
						else _strExtractDir = strCurrentZipFile.substring(strCurrentZipFile.lastIndexOf('/'));
						
						final File _extractDir = new File(strSdCardMountPoint, _strExtractDir.substring(0, _strExtractDir.length() - 4));
						
						if (!_extractDir.isDirectory()) {
							_extractDir.mkdirs();
						}
						
						// Build a dialog that is displayed
						final Dialog dialogDisplayUnzipProgress = new Dialog(this);
						dialogDisplayUnzipProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
	
						dialogDisplayUnzipProgress.setContentView(R.layout.main_notification);
						final TextView dialogTextViewDisplayUnzipProgress = (TextView) dialogDisplayUnzipProgress.findViewById(R.id.txtMainNotification);
						dialogTextViewDisplayUnzipProgress.setText("Beginning Unzip of " + _strExtractDir);
						dialogDisplayUnzipProgress.show();
						
						// A final copy is needed for the anonymous Runnable to capture the list.
						final ArrayList<ZipEntry> _arZipFileSelectedList = arZipFileSelectedList;
						
						Thread _UnZip = new Thread(new Runnable() {
							public void run() {
								for (final ZipEntry _currentFile : _arZipFileSelectedList) {
									if (!isInsideDirectory(_extractDir, _currentFile.getName()))
										continue;
									final String _strCurrentFile = _currentFile.getName();
									runOnUiThread(new Runnable() {
										public void run(){
											dialogTextViewDisplayUnzipProgress.setText("Unzipping\n" + _strCurrentFile);
										}// end run
									});// end runOnUIThread()
	
									Archive.ExtractZipFileEntry(strCurrentZipFile, _currentFile.getName(), _extractDir.getAbsolutePath() + "/", null);							
								}// end for
								
								// This will be called when the unzip is done
								runOnUiThread(new Runnable() {
									public void run(){
										dialogDisplayUnzipProgress.dismiss();
										}// end run
								});// end runOnUIThread()
							}// end run()
						// Start a new thread
						});// end new Thread()
	
						_UnZip.start();
	            	} else Toast.makeText(this, "No files selected to Extract!", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, "SDCard is Unavailable or Mounted! Please UnMount before using Some Features", Toast.LENGTH_LONG).show();
				}// end if check sdcard storage
            	
            	return true;
            case R.id.system_zipfile_editor_about:

					new AlertDialog.Builder(this).setTitle("About Zip File Editor")
					.setMessage("This is a Beta of my Zip File Manager for my File Browser.\n\nMore Options will be added soon.\n\nSuch as being able to\n-delete\n-rename\n-copy\n-move\nAll files in the Zip.\n\t-Email any Errors or Comments to developer@mail.example\n").setPositiveButton(android.R.string.ok, null).show();
				
				return true;
				default:
					return super.onOptionsItemSelected(item);
			}
	}

    @Override
    public void onDestroy(){
        zipImageLoader.stopThread();
        super.onDestroy();
    }

	// Context Menu Creation: Long Click
	private final int ZIP_EDITOR_CONTEXT_MENU_EXTRACT = 0;
	private final int ZIP_EDITOR_CONTEXT_MENU_DELETE = 1;
	private final int ZIP_EDITOR_CONTEXT_MENU_RENAME = 2;
	
	// Context Menu Implementation
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() == R.id.system_zipfile_editor_item_listview) {
			menu.setHeaderTitle("Options");
			// Only Extract is added to this menu.
			menu.add(0, ZIP_EDITOR_CONTEXT_MENU_EXTRACT, 0, "Extract");
		}
	}// end onCreateContextMenu()

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean hasBeenImplemented = false;

		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId()) {
		case ZIP_EDITOR_CONTEXT_MENU_EXTRACT:
			hasBeenImplemented = true;
			
			if (RunCommand.checkSdStorage()[0]) {
				String strSdCardMountPoint = Environment.getExternalStorageDirectory().toString();
				
				// Save files with the Zip File's Name as their directory Main
				// Don't forget to remove the extension name from the directory
				String _strExtractDir;
				
				if(strCurrentZipFile.startsWith("/mnt/sdcard/"))
					_strExtractDir = strCurrentZipFile.substring(12);
				else if(strCurrentZipFile.startsWith("/sdcard/"))
					_strExtractDir = strCurrentZipFile.substring(8);
				else _strExtractDir = strCurrentZipFile.substring(strCurrentZipFile.lastIndexOf('/'));
				
				final File _extractDir = new File(strSdCardMountPoint, _strExtractDir.substring(0, _strExtractDir.length() - 4));
				
				if (!_extractDir.isDirectory()) {
					_extractDir.mkdirs();
				}
				
				// Build a dialog that is displayed
				final Dialog dialogDisplayUnzipProgress = new Dialog(this);
				dialogDisplayUnzipProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);

				dialogDisplayUnzipProgress.setContentView(R.layout.main_notification);
				final TextView dialogTextViewDisplayUnzipProgress = (TextView) dialogDisplayUnzipProgress.findViewById(R.id.txtMainNotification);
				dialogTextViewDisplayUnzipProgress.setText("Beginning Unzip of " + _strExtractDir);
				dialogDisplayUnzipProgress.show();
				
				Thread _UnZip = new Thread(new Runnable() {
					public void run() {
						// Extract only the long clicked entry
						final ZipEntry _currentFile = arZipFileCurrentList.get(info.position);
						// On a rejected entry the dialog is still dismissed before returning, so
						// it does not stay on screen.
						if (!isInsideDirectory(_extractDir, _currentFile.getName())) {
							runOnUiThread(new Runnable() {
								public void run(){
									dialogDisplayUnzipProgress.dismiss();
								}// end run
							});// end runOnUIThread()
							return;
						}
						final String _strCurrentFile = _currentFile.getName();
						runOnUiThread(new Runnable() {
							public void run(){
								dialogTextViewDisplayUnzipProgress.setText("Unzipping\n" + _strCurrentFile);
							}// end run
						});// end runOnUIThread()

						Archive.ExtractZipFileEntry(strCurrentZipFile, _currentFile.getName(), _extractDir.getAbsolutePath() + "/", null);
						
						// This will be called when the unzip is done
						runOnUiThread(new Runnable() {
							public void run(){
								dialogDisplayUnzipProgress.dismiss();
								}// end run
						});// end runOnUIThread()
					}// end run()
				});// end new Thread()

				_UnZip.start();
			} else {
				Toast.makeText(this, "SDCard is Unavailable or Mounted! Please UnMount before using Some Features", Toast.LENGTH_LONG).show();
			}// end if check sdcard storage
			
			break;
		case ZIP_EDITOR_CONTEXT_MENU_DELETE:
			hasBeenImplemented = true;
			break;
		case ZIP_EDITOR_CONTEXT_MENU_RENAME:
			hasBeenImplemented = true;
			break;
		default:
			break;
		}// end switch
		// true marks the selection as handled; false lets other handlers see it.
		return hasBeenImplemented;
	}// end onContextItemSelected()
}// end system_zipfile_editor
