/*
 * Browses a device directory tree by running shell listings through RunCommand, parsing each line
 * into a FileInfo held by DirectoryInfo, and showing the entries through DirectoryListAdapter;
 * tapping a folder navigates into it and tapping a file hands it to a viewer or another app.
 * Long-press menu items and the row buttons in myClickHandler either run rm, mv or chmod at once,
 * or append delete, copy and move entries to the static QueueInfo. DoOperation later runs that
 * queue in the background against whichever folder is current at that moment. The mode comes from
 * the INTENT extra, and only FB_INTENT_SYSTEM_FILE_BROWSER turns on the menus and queue controls.
 * DirectoryInfo and the queue survive configuration changes through
 * onRetainNonConfigurationInstance.
 */
package com.garnoria.absolute.system;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class system_file_browser extends Activity {
	/**
	 * Pending queue shared by the whole class; it is static because the static EfficientAdapter
	 * reads it directly, and onCreate replaces it with a new or retained instance on every
	 * creation.
	 */
	public static QueueInfo queueInfo;
	public TextView lblCurDirectory;
	public TextView lblTotalNumFiles;
	public TextView lblTotalDirectorySize;
	public ListView lvFiles;
	public ListView lvSystem_File_Browser_Queue;
	/**
	 * Opened in private mode under the package name in onCreate.
	 */
	SharedPreferences prefs;
	/**
	 * Current listing and navigation history; many handlers read it and replace it, so every label
	 * and adapter refresh goes through this field.
	 */
	DirectoryInfo directory;
	EditText dialogEditSFB_Create_File;
	Button btnShowQueue;
	Dialog dialogOptionsItemSelected;
	private String ScriptName;
	
	/**
	 * Context-menu item ids; each value is used both as the item id and as its sort order in
	 * onCreateContextMenu, so the menu shows them in this numeric order.
	 */
	private final int FB_OPTION_DELETE = 0;
	private final int FB_OPTION_RENAME = 1;
	private final int FB_OPTION_COPY = 2;
	private final int FB_OPTION_MOVE = 3;
	private final int FB_OPTION_PERMISSIONS = 4;
	private final int FB_OPTION_SEND = 5;

	/**
	 * Modes matched against the INTENT extra. FB_INTENT_SYSTEM_FILE_BROWSER is the one the menus,
	 * queue buttons and file-open handling compare against; any other value hides the queue
	 * controls and leaves no menus.
	 */
	private final int FB_INTENT_FLASH_RECOVERY = 2;
	private final int FB_INTENT_INSTALL_BOOT_ANIMATION = 3;
	private final int FB_INTENT_SYSTEM_FILE_BROWSER = 4;
	private final int FB_INTENT_INSTALL_FONT = 6;
	int curIndex = 0;
	/**
	 * Stays -1 until onCreate reads the INTENT extra, so nothing that checks the mode matches
	 * before then.
	 */
	private int FB_INTENT = -1;
	/**
	 * Set while the list is flinging; getView skips thumbnail loading while it is true, and the
	 * scroll listener redraws once the fling ends so the skipped thumbnails get loaded.
	 */
	boolean isFlinging = false;
	String[] rtnInstallInfo = null;
	public String strSystemFileBrowserCurrentClipboardItem = "";
	String strSdCardMountPoint = null;

	ArrayList<String> arrayFoundFiles = new ArrayList<String>();
	public static boolean OperationResult = false;
	/**
	 * Largest edge in pixels that decodeFile aims for when it shrinks an image for a thumbnail.
	 */
	final int IMAGE_MAX_SIZE = 128;
    public boolean isCachingImages = false;
    /**
     * Carrier for the state handed from one activity instance to the next across a configuration
     * change; onRetainNonConfigurationInstance fills it and onCreate unpacks it.
     */
    public class myInfo{
    	DirectoryInfo dir;
    	QueueInfo tmpQueueInfo;
    }
    /**
     * Opens a search dialog over the current folder and always returns false. A tap on Search runs
     * a worker thread that matches entry names by case-insensitive substring, can also search
     * inside subfolders through RunCommand.FindFileIncludeSubFolders, and posts every result to
     * the dialog list on the UI thread. Tapping a result selects it in the main list, switching to
     * its folder first if needed.
     */
    public boolean onSearchRequested() {
    	final Dialog dialogFileSearch;
    	dialogFileSearch = new Dialog(system_file_browser.this);
    	dialogFileSearch.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	dialogFileSearch.setContentView(R.layout.system_file_browser_search_file);
    	dialogFileSearch.setCancelable(true);
    	dialogFileSearch.setCanceledOnTouchOutside(true);
    	dialogFileSearch.show();
    	
    	final Button btnSearch = (Button) dialogFileSearch.findViewById(R.id.system_file_browser_search_button_search);
    	final EditText edtSearchPattern = (EditText) dialogFileSearch.findViewById(R.id.system_file_browser_search_edittext_filename_query);
    	final TextView txtviewRootLocation = (TextView) dialogFileSearch.findViewById(R.id.system_file_browser_search_location);
    	final ListView lstviewFoundFiles = (ListView) dialogFileSearch.findViewById(R.id.system_file_browser_search_listview_found_files);
		final CheckBox chkboxIncludeSubFolders = (CheckBox) dialogFileSearch.findViewById(R.id.system_file_browser_search_checkbox_include_subfolders);
    	
    	// The search root is the folder being shown when the dialog opens; later navigation does
    	// not update this label.
    	txtviewRootLocation.setText(directory.getCurDirectory());
    	//filter listview file found with pattern
    	final ArrayList<String> arrayFoundFiles = new ArrayList<String>();		
		// The adapter is backed by the local list, so adapter.add and clear change the same list
		// that the result-click handler below reads by position.
		final ArrayAdapter<String> arrayAdapterFoundFiles = new ArrayAdapter<String>(this, R.layout.system_file_browser_search_list_item, arrayFoundFiles);
		lstviewFoundFiles.setAdapter(arrayAdapterFoundFiles);
    	btnSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new search replaces the results of the last one.
				arrayAdapterFoundFiles.clear();
				// A new progress dialog is made on each tap. It is shown only when the pattern is
				// non-empty but dismissed at the end of every run.
				final ProgressDialog contentDialog;
				contentDialog = new ProgressDialog(system_file_browser.this);

				new Thread(new Runnable(){
					@Override
					public void run() {
						// With an empty pattern the worker does no search at all and only
						// dismisses the progress dialog.
						if(edtSearchPattern.length()>0){
							String strSearchPattern;
					    	// Both the pattern and each name are lowercased before contains, so
					    	// "Notes" matches "notes.txt".
					    	strSearchPattern = edtSearchPattern.getText().toString().toLowerCase();
					    	runOnUiThread(new Runnable() {
								@Override
								public void run() {							
									contentDialog.setMessage("Searching...");
									contentDialog.setIndeterminate(true);							
									contentDialog.show();									
								}
							});		

					    	// Walks the entries already listed for the current folder, including
					    	// the "." and ".." rows; subfolders are reached only through the
					    	// recursive search below.
					    	for(int x = 0; x < directory.getDirectoryFileCount(); x++){
					    		if(directory.getFileInfo(x).getFileName().toLowerCase().contains(strSearchPattern)){
									// Results go into the list on the UI thread, which the adapter tells the list of.
									final String strFoundFile = directory.getFileInfo(x).getFileName()+ "\nPath:" + directory.getFileInfo(x).getFilePath() + "\nSize:"+ directory.getFileInfo(x).getFileSize()+ "\nPermissions:" + directory.getFileInfo(x).getFilePermissions();
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											arrayAdapterFoundFiles.add(strFoundFile);
											if(lstviewFoundFiles.getVisibility() == View.GONE){
												lstviewFoundFiles.setVisibility(View.VISIBLE);
											}
											lstviewFoundFiles.invalidateViews();
										}
									});
									
								}
					    		// Runs for every entry while the box is ticked, but only real
					    		// directories (not "." or "..") fill arrayFoundInFolder; for other
					    		// entries the post below adds nothing and only redraws.
					    		if(chkboxIncludeSubFolders.isChecked()){
					    			final ArrayList<String> arrayFoundInFolder = new ArrayList<String>();
	    							if(directory.getFileInfo(x).getFileType().compareTo("d")==0){
	    								if(directory.getFileInfo(x).getFileName().compareTo("..")!=0 && directory.getFileInfo(x).getFileName().compareTo(".")!=0){
	    									// A final copy of the loop index is needed so the
	    									// UI-thread runnable can read it.
	    									final int intPos = x;
	    									runOnUiThread(new Runnable() {
												@Override
												public void run() {							
													contentDialog.setMessage("Searching in\n" + directory.getFileInfo(intPos).getFilePath() + directory.getFileInfo(intPos).getFileName() +"/");
												}
											});		
	    									
				    						// Searches below the folder with "*" and the
				    						// lowercased pattern; the path is the entry's folder
				    						// plus its name plus "/", for example "/sdcard/" and
				    						// "Music" give "/sdcard/Music/".
				    						ArrayList<RunCommand.FileInfo> tmpList = RunCommand.FindFileIncludeSubFolders(directory.getFileInfo(intPos).getFilePath() + directory.getFileInfo(intPos).getFileName()+"/", "*", strSearchPattern);
				    						for(RunCommand.FileInfo tmp : tmpList){
				    							// Subfolder results use the same first two lines as
				    							// direct matches, so the click handler can parse
				    							// both, and also carry a byte suffix and the
				    							// last-modified text.
				    							arrayFoundInFolder.add(tmp.getFileName() + "\nPath:" + tmp.getFilePath() + "\nSize: " + tmp.getFileSize() + "b" + "\nPermissions: " + tmp.getFilePermissions() + "\nLast Modified: " + tmp.getFileLastModified());
				    						}
	    								}
	    							}
	    							
	    							// The whole batch for one folder is added in a single
	    							// UI-thread post, and the list is made visible if it was
	    							// hidden.
	    							runOnUiThread(new Runnable() {
										@Override
										public void run() {
											for(String strFoundFile : arrayFoundInFolder){
												arrayAdapterFoundFiles.add(strFoundFile);
											}
											if(lstviewFoundFiles.getVisibility() == View.GONE){
												lstviewFoundFiles.setVisibility(View.VISIBLE);
											}
											lstviewFoundFiles.invalidateViews();
										}
									});
								}
					    	}					
						}
				    	
						// Dismissing from the UI thread as the last step closes the dialog whether
						// or not anything was found.
						runOnUiThread(new Runnable() {
								@Override
								public void run() {							
									contentDialog.dismiss();										
								}
						});		
					}
				}).start();
			}
    	});
    	
    	lstviewFoundFiles.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The name is the text up to the first newline, and it is compared exactly against
				// names in the current listing; a hit selects that row and closes the dialog.
				String strSelectedFile = arrayFoundFiles.get(position).substring(0, arrayFoundFiles.get(position).indexOf("\n"));
				boolean boolIsInCurrentDirectory = false;
				String[] strArrayFoundFileInfo = arrayFoundFiles.get(position).split("\n");

				for(int x = 0; x < directory.getDirectoryFileCount(); x++){
					if(directory.getFileInfo(x).getFileName().compareTo(strSelectedFile)==0){
						boolIsInCurrentDirectory = true;
						lvFiles.setSelection(x);
						dialogFileSearch.dismiss();
					}
				}
				
				if(!boolIsInCurrentDirectory){
					// The second line minus its five-character "Path:" prefix is the folder, e.g.
					// "Path:/sdcard/Music/" gives "/sdcard/Music/". A new DirectoryInfo makes that
					// folder both the current and the root, so Back afterwards finishes the
					// activity instead of returning to the old folder.
					directory = new DirectoryInfo(strArrayFoundFileInfo[1].substring(5));
					// A freshly constructed DirectoryInfo reports zero entries and zero size until
					// this re-listing runs.
					directory.updateCurrentDirectory();
					lblCurDirectory.setText(strArrayFoundFileInfo[1].substring(5));
					// Two is subtracted to leave the "." and ".." rows out of the shown count.
					lblTotalNumFiles.setText(String.valueOf(directory.getDirectoryFileCount()-2));
					long tmpFileSize = directory.getDirectoryFileSize();
					// Size label uses whole-number division: above 1048576 bytes it shows
					// megabytes (5000000 gives "4mB"), above 1024 kilobytes (3000 gives "2kB"),
					// otherwise plain bytes.
					if(tmpFileSize > 1048576){
						lblTotalDirectorySize.setText(String.valueOf(directory.getDirectoryFileSize()/1024/1024) + "mB");
					}else if(tmpFileSize > 1024){
						lblTotalDirectorySize.setText(String.valueOf(directory.getDirectoryFileSize()/1024) + "kB");
					}else{
						lblTotalDirectorySize.setText(String.valueOf(directory.getDirectoryFileSize()) + "b");
					}
					// A new adapter is required because DirectoryListAdapter fixes its row count
					// when it is built.
					lvFiles.setAdapter(new DirectoryListAdapter(lvFiles.getContext(), directory));
					lvFiles.invalidateViews();

					// Searches the new listing for the name so the found file ends up selected
					// after the switch.
					for(int x = 0; x < directory.getDirectoryFileCount(); x++){
						if(directory.getFileInfo(x).getFileName().compareTo(strSelectedFile)==0){
							lvFiles.setSelection(x);
							dialogFileSearch.dismiss();
						}
					}
				}
			}
		});
    
    	return false;
    }
    
    /**
     * Back first closes an open queue list. Otherwise it climbs one level through
     * DirectoryInfo.goBack, or finishes when the current folder equals the root folder; the labels
     * and adapter are refreshed in both cases.
     */
    public void onBackPressed(){
    	if(lvSystem_File_Browser_Queue.getVisibility()==View.VISIBLE){
    		lvSystem_File_Browser_Queue.setVisibility(View.GONE);
		}else{
			// Exact string comparison, so the root only matches when the path text is identical,
			// including any trailing "/".
			if(directory.getCurDirectory().compareTo(directory.getRootDirectory())!=0){
				directory.goBack();    		    	    	    		
	    	}else{
	    		finish();
	    	}
			lblCurDirectory.setText(directory.getCurDirectory());
			lblTotalNumFiles.setText(String.valueOf(directory.getDirectoryFileCount()-2));
			long tmpFileSize = directory.getDirectoryFileSize();
			if(tmpFileSize > 1048576){
				lblTotalDirectorySize.setText(String.valueOf(directory.getDirectoryFileSize()/1024/1024) + "mB");
			}else if(tmpFileSize > 1024){
				lblTotalDirectorySize.setText(String.valueOf(directory.getDirectoryFileSize()/1024) + "kB");
			}else{
				lblTotalDirectorySize.setText(String.valueOf(directory.getDirectoryFileSize()) + "b");
			}
			
			lvFiles.setAdapter(new DirectoryListAdapter(lvFiles.getContext(),directory));
		}
    	
    } 
    
	/**
	 * Offers the six file actions only in file-browser mode and only for the main file list; in
	 * any other mode the menu gets no items.
	 */
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo){
		switch(FB_INTENT){
			case FB_INTENT_SYSTEM_FILE_BROWSER:
				if (v.getId()==R.id.lvFiles){
					menu.setHeaderTitle("Options");
					menu.add(0, FB_OPTION_DELETE, FB_OPTION_DELETE, "Delete");
					menu.add(0, FB_OPTION_RENAME, FB_OPTION_RENAME, "Rename");
					menu.add(0, FB_OPTION_COPY, FB_OPTION_COPY, "Copy");
					menu.add(0, FB_OPTION_MOVE, FB_OPTION_MOVE, "Move");
					menu.add(0, FB_OPTION_PERMISSIONS, FB_OPTION_PERMISSIONS, "Permissions");
					menu.add(0, FB_OPTION_SEND, FB_OPTION_SEND, "Send");
				}								
				break;
		}
    }
	
	/**
	 * Inflates the options menu only in file-browser mode; returning false otherwise means no menu
	 * is shown.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu){    	
		
		if(FB_INTENT == FB_INTENT_SYSTEM_FILE_BROWSER){
	        MenuInflater inflater = getMenuInflater();
	        inflater.inflate(R.menu.system_file_browser_menu, menu);
	        return true;
		}else{
			return false;
		}		        		
    }
	
	/**
	 * No item id is acted on here; the selection is passed on to the superclass.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item){						
    	dialogOptionsItemSelected = new Dialog(this);
    	ViewHolder holder = new ViewHolder();
    	item.getItemId();
    	
    	return super.onOptionsItemSelected(item);	    	        	    	
    }
   
    /**
     * The menu position indexes DirectoryInfo directly, which works because DirectoryListAdapter
     * shows entries in the same order as the listing. Delete and rename act at once, copy and move
     * append to the queue, permissions opens a chmod dialog, and send shares the file through a
     * chooser.
     */
    public boolean onContextItemSelected(MenuItem item) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final String strDelete;
        switch (item.getItemId()) {
	        case FB_OPTION_DELETE:
	        	// The copy with backslash-escaped spaces is only used in messages; the command
	        	// itself uses the single-quoted path built next.
	        	strDelete = directory.getCurDirectoryReplaceWhiteSpace() + directory.getFileInfo(info.position).getFileName().replaceAll(" ", "\\\\ ");
	        	final String strDeleteArg = shellQuote(directory.getCurDirectory() + directory.getFileInfo(info.position).getFileName());
	        	// The confirmation shows just the part after the last "/", i.e. the bare file
	        	// name.
	        	new AlertDialog.Builder(this).setTitle("Comfirm Delete").setMessage("Press Ok to delete " + strDelete.substring(strDelete.lastIndexOf('/')+1)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	new Thread(new Runnable(){
		            		@Override
		            		public void run() {
		            			// The delete runs on a worker thread, and success is judged by
		            			// listing the path afterwards: output containing "No such file or
		            			// directory" means it is gone, other output means it survived, and
		            			// null output is reported as an error.
		            			RunCommand.runSystemReturn("rm -fR " + strDeleteArg, true, true, null, null);
		            			String rtnInfo = RunCommand.runSystemReturn("ls " + strDeleteArg, true, false, null, null);

		            			if(rtnInfo!=null){
		            				if(rtnInfo.indexOf("No such file or directory")!=-1){
		            					runOnUiThread(new Runnable() {
		            						@Override
		            						public void run() {
		            							directory.updateCurrentDirectory();
		            							lvFiles.setAdapter(new DirectoryListAdapter(lvFiles.getContext(), directory));
		            				   		    
		            				   			// Moves the selection one row up, so the list stays
		            				   			// near where the deleted row was.
		            				   			lvFiles.setSelection(info.position - 1);
		            				   			Toast.makeText(system_file_browser.this, strDelete + " Deleted", Toast.LENGTH_LONG).show();		    		   	        	
		            						}
		            					});
		            				}else{
		            					runOnUiThread(new Runnable(){
		            						@Override
		            						public void run() {
		            					   		Toast.makeText(system_file_browser.this, strDelete + " Not Deleted", Toast.LENGTH_LONG).show();
		            						}
		            					});
		            				}
		            			}else{
		            				runOnUiThread(new Runnable(){
		            					@Override
		            					public void run() {
		            				   		Toast.makeText(system_file_browser.this, "Error Deleting " + strDelete, Toast.LENGTH_LONG).show();	            						
		            					}
		            				});
		            			}
		            		}
		            	}).start();
		            }
		        }).show();	        		        	        	
	            return true;
	
	        case FB_OPTION_RENAME:
	        	// The rename dialog is pre-filled with the current name; the mv runs only when
	        	// Enter goes down in the text field, on the UI thread, into the same folder.
	        	final Dialog dialog = new Dialog(this);
	        	dialog.setContentView(R.layout.destination);
		    	final EditText txtDestFile = (EditText) dialog.findViewById(R.id.txtDestFile);
		    	final TextView lblSrcFile = (TextView) dialog.findViewById(R.id.lblSrcFile);
		    	dialog.setTitle("Rename File");
		    	dialog.show();
		    	
		    	lblSrcFile.setText(directory.getCurDirectory() + directory.getFileInfo(info.position).getFileName()); 
		    	txtDestFile.setText(directory.getFileInfo(info.position).getFileName());  	

		        txtDestFile.setOnKeyListener(new OnKeyListener(){
		        	@Override
		        	public boolean onKey(View v, int keyCode, KeyEvent event) {
		     	       if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER){
		     	    	   String cmd;
		     	    	   
		     	    	   cmd = "mv -f " + shellQuote(directory.getCurDirectory() + directory.getFileInfo(info.position).getFileName()) +" " + shellQuote(directory.getCurDirectory() + txtDestFile.getText().toString());
		     	            RunCommand.runSystemReturn(cmd, true, true, null, null);
		     	            
		     	            // Success means listing the old name reports it missing.
		     	            // String.valueOf turns a null result into "null", which lacks that
		     	            // message, so a failed listing is reported as a rename error.
		     	            if(String.valueOf(RunCommand.runSystemReturn("ls -al " + shellQuote(directory.getCurDirectory() + directory.getFileInfo(info.position).getFileName()), true, false, null, null)).indexOf("No such file or directory")!=-1){
		     	            	Toast.makeText(system_file_browser.this, "File Successfully Renamed", Toast.LENGTH_SHORT).show();
		     	            	directory.updateCurrentDirectory();		     	            	
		     	            	lvFiles.setAdapter(new DirectoryListAdapter(lvFiles.getContext(), directory));
		     	            }else{
		     	            	Toast.makeText(system_file_browser.this, "Error renaming file", Toast.LENGTH_SHORT).show();		     	            	
		     	            }
		     	            
		     	            dialog.dismiss();
		     	            return true;
		     	       }
		     	       return false;
		        }});
		        
	            return true;
	            
	        case FB_OPTION_COPY:
	        	// Queue entries are kept as three parts that must stay in step: the full path, the
	        	// operation word at the same index, and the count, which EfficientAdapter uses as
	        	// its row count.
	        	queueInfo.arrayQueueItemName.add(directory.getCurDirectory() + directory.getFileInfo(info.position).getFileName());
	        	queueInfo.arrayQueueItemOperation.add("copy");
	        	queueInfo.intQueueItemCount++;
	        	btnShowQueue.setText("View Queue\nitems(" + queueInfo.intQueueItemCount + ")");	        	
	        	Toast.makeText(this, directory.getCurDirectoryReplaceWhiteSpace() + directory.getFileInfo(info.position).getFileName() + " added to queue", Toast.LENGTH_SHORT).show();

	        	return true;
	
	        case FB_OPTION_MOVE:
	        	queueInfo.arrayQueueItemName.add(directory.getCurDirectory() + directory.getFileInfo(info.position).getFileName());
	        	queueInfo.arrayQueueItemOperation.add("move");
	        	queueInfo.intQueueItemCount++;
	        	btnShowQueue.setText("View Queue\nitems(" + queueInfo.intQueueItemCount + ")");	        	
	        	Toast.makeText(this, directory.getCurDirectoryReplaceWhiteSpace() + directory.getFileInfo(info.position).getFileName() + " added to queue", Toast.LENGTH_SHORT).show();
	        	return true;
	        	
	        case FB_OPTION_PERMISSIONS:
	        	final Dialog dialogPermissions = new Dialog(this);
	        	dialogPermissions.setContentView(R.layout.system_file_browser_permissions);
		    	dialogPermissions.setTitle("Permissions");
		    	dialogPermissions.show();
		    	
		    	final TextView lblPermissionFileName = (TextView) dialogPermissions.findViewById(R.id.lblPermissionFileName);
		    	final CheckBox chkPermissionUserRead = (CheckBox) dialogPermissions.findViewById(R.id.chkPermissionUserRead);
		    	final CheckBox chkPermissionUserWrite = (CheckBox) dialogPermissions.findViewById(R.id.chkPermissionUserWrite);
		    	final CheckBox chkPermissionUserExecute = (CheckBox) dialogPermissions.findViewById(R.id.chkPermissionUserExecute);
		    	final CheckBox chkPermissionGroupRead = (CheckBox) dialogPermissions.findViewById(R.id.chkPermissionGroupRead);
		    	final CheckBox chkPermissionGroupWrite = (CheckBox) dialogPermissions.findViewById(R.id.chkPermissionGroupWrite);
		    	final CheckBox chkPermissionGroupExecute = (CheckBox) dialogPermissions.findViewById(R.id.chkPermissionGroupExecute);
		    	final CheckBox chkPermissionOthersRead = (CheckBox) dialogPermissions.findViewById(R.id.chkPermissionOthersRead);
		    	final CheckBox chkPermissionOthersWrite = (CheckBox) dialogPermissions.findViewById(R.id.chkPermissionOthersWrite);
		    	final CheckBox chkPermissionOthersExecute = (CheckBox) dialogPermissions.findViewById(R.id.chkPermissionOthersExecute);
		    	final Button btnPermissionOk = (Button) dialogPermissions.findViewById(R.id.cmdPermissionOk);
		    	
		    	// The permission string is read one character at a time. y is the class being
		    	// filled (0 owner, 1 group, 2 others) and goes up after indexes 2 and 5, so
		    	// "rwxr-x---" ticks all owner boxes, group read and execute, and nothing for
		    	// others.
		    	char[] tmpBuffer = directory.getFileInfo(info.position).getFilePermissions().toCharArray();
		    	int y = 0;
		    	for(int index = 0; index < tmpBuffer.length; index++){
		    		switch(tmpBuffer[index]){
		    			case 'r':
		    				if(y==0){
		    					chkPermissionUserRead.setChecked(true);
		    				}else if(y==1){
		    					chkPermissionGroupRead.setChecked(true);
		    				}else{
		    					chkPermissionOthersRead.setChecked(true);
		    				}
		    				break;
		    			case 'w':
		    				if(y==0){
		    					chkPermissionUserWrite.setChecked(true);
		    				}else if(y==1){
		    					chkPermissionGroupWrite.setChecked(true);
		    				}else{
		    					chkPermissionOthersWrite.setChecked(true);
		    				}
		    				break;
		    			case 'x':
		    				if(y==0){
		    					chkPermissionUserExecute.setChecked(true);
		    				}else if(y==1){
		    					chkPermissionGroupExecute.setChecked(true);
		    				}else{
		    					chkPermissionOthersExecute.setChecked(true);
		    				}
		    				break;
		    		}
		    		
		    		switch(index){
		    			case 2: 
		    				y++;
		    				break;  
		    			case 5:
		    				y++;
		    				break;
		    		}		    		
		    	}
    	
		    	btnPermissionOk.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						// Builds the mode as a decimal number whose digits read like the octal
						// mode, 400 for owner read down to 1 for others execute; e.g. rw-r--r--
						// adds 400+200+40+4 = 644, which chmod receives as the text "644".
						int permissionCount = 0;		    			

		    			if(chkPermissionUserRead.isChecked()){
		    				permissionCount+=400; 
		    			}
	
		    			if(chkPermissionUserWrite.isChecked()){
		    				permissionCount+=200; 
		    			}
	
		    			if(chkPermissionUserExecute.isChecked()){
		    				permissionCount+=100;
		    			}
		
		    			if(chkPermissionGroupRead.isChecked()){
		    				permissionCount+=40; 
		    			}
	
		    			if(chkPermissionGroupWrite.isChecked()){
		    				permissionCount+=20; 
		    			}
	
		    			if(chkPermissionGroupExecute.isChecked()){
		    				permissionCount+=10;
		    			}
		
		    			if(chkPermissionOthersRead.isChecked()){
		    				permissionCount+=4; 
		    			}
	
		    			if(chkPermissionOthersWrite.isChecked()){
		    				permissionCount+=2; 
		    			}
	
		    			if(chkPermissionOthersExecute.isChecked()){
		    				permissionCount+=1;
		    			}
						
		    			// Symbolic links are listed as "name -> target", so the part before " ->"
		    			// is the actual entry to chmod.
		    			if(directory.getFileInfo(info.position).getFileName().indexOf(" ->")!=-1){
		    				String tmpFileName = directory.getFileInfo(info.position).getFileName().substring(0, directory.getFileInfo(info.position).getFileName().indexOf(" ->"));		    				
							RunCommand.runSystemReturn("chmod " + String.valueOf(permissionCount) + " " + shellQuote(directory.getCurDirectory() + tmpFileName), true, true, null, null);
		    			}else{
							RunCommand.runSystemReturn("chmod " + String.valueOf(permissionCount) + " " + shellQuote(directory.getCurDirectory() + directory.getFileInfo(info.position).getFileName()), true, true, null, null);
		    			}
					
						// The listing is read again so the row shows the new permission string.
						directory.updateCurrentDirectory();
						lvFiles.setAdapter(new DirectoryListAdapter(lvFiles.getContext(), directory));
						dialogPermissions.dismiss();
					}
		    	});
		    	
		    	lblPermissionFileName.setText(directory.getFileInfo(info.position).getFileName()); 
	        	return true;
	    	case FB_OPTION_SEND:
	    		// The MIME type is chosen from the name's ending, first match wins, and anything
	    		// not listed falls back to text/plain; ".apk" is sent as application/zip.
	    		Intent emailmeIntent = new Intent(android.content.Intent.ACTION_SEND);
	    		if(directory.getFileInfo(info.position).getFileName().endsWith(".zip") || directory.getFileInfo(info.position).getFileName().endsWith(".apk")){
	    			emailmeIntent.setType("application/zip");
	    		}else if(directory.getFileInfo(info.position).getFileName().endsWith(".txt")){
	    			emailmeIntent.setType("text/plain");
				}else if(directory.getFileInfo(info.position).getFileName().endsWith(".jpeg") || directory.getFileInfo((info.position)).getFileName().endsWith(".jpg")){
				    emailmeIntent.setType("image/jpeg");
				}else if(directory.getFileInfo(info.position).getFileName().endsWith(".gif")){
				    emailmeIntent.setType("image/gif");
				}else if(directory.getFileInfo(info.position).getFileName().endsWith(".mpg") || directory.getFileInfo((info.position)).getFileName().endsWith(".mpeg")){
	    			emailmeIntent.setType("video/mpeg");
				}else if(directory.getFileInfo(info.position).getFileName().endsWith(".mp3")){
				    emailmeIntent.setType("audio/mpeg");
				}else if(directory.getFileInfo(info.position).getFileName().endsWith(".html") || directory.getFileInfo((info.position)).getFileName().endsWith(".htm")){
					emailmeIntent.setType("text/html");
				}else if(directory.getFileInfo(info.position).getFileName().endsWith(".avi")){
				    emailmeIntent.setType("video/x-msvideo");
				}else if(directory.getFileInfo(info.position).getFileName().endsWith(".bmp")){
				    emailmeIntent.setType("image/bmp");
				}else if(directory.getFileInfo(info.position).getFileName().endsWith(".gz")){
				    emailmeIntent.setType("application/x-gzip");
				}else if(directory.getFileInfo(info.position).getFileName().endsWith(".ico")){
				    emailmeIntent.setType("image/x-icon");
				}else if(directory.getFileInfo(info.position).getFileName().endsWith(".pdf")){
				    emailmeIntent.setType("application/pdf");
				}else if(directory.getFileInfo(info.position).getFileName().endsWith(".tar")){
				    emailmeIntent.setType("application/x-tar");
				}else if(directory.getFileInfo(info.position).getFileName().endsWith(".tgz")){
				    emailmeIntent.setType("application/x-compressed");
				}else{
			    	emailmeIntent.setType("text/plain");
				}	
	    		// The recipient list holds one empty address, so the chosen app opens with no
	    		// recipient filled in.
	    		emailmeIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});		    
	    		emailmeIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Here's a file for you :)");
	    		emailmeIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\n\n...Sent with Absolute System");
	    		emailmeIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + directory.getCurDirectory() + directory.getFileInfo(info.position).getFileName()));
	    		startActivity(Intent.createChooser(emailmeIntent, "Send Using"));
	    		return true;
	    }
        
        return false;
    }		
    
    /**
     * Hands the current DirectoryInfo and queue to the next activity instance, so a rotation keeps
     * the folder, its history and the pending operations instead of re-reading the CURDIR extra.
     */
    public Object onRetainNonConfigurationInstance() {
		myInfo retainMyInfo = new myInfo();
		retainMyInfo.dir = directory;
		retainMyInfo.tmpQueueInfo = queueInfo;
		return retainMyInfo;
	}  
    
    protected void onDestroy(){
        super.onDestroy();
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	    Bundle b=getIntent().getExtras();

	    this.setContentView(R.layout.system_file_browser);
	    lvSystem_File_Browser_Queue = (ListView)findViewById(R.id.system_file_browser_main_listview_queue);		
	    prefs = this.getSharedPreferences("com.garnoria.absolute.system",Context.MODE_PRIVATE);
	    
        // Non-null only when the previous instance was torn down by a configuration change and
        // returned myInfo from onRetainNonConfigurationInstance.
        myInfo retainMyInfo = (myInfo) getLastNonConfigurationInstance();
        if (retainMyInfo == null) {
    	    directory = new DirectoryInfo(b.getString("CURDIR"));
    	    queueInfo = new QueueInfo();
        } else {
        	directory = retainMyInfo.dir;
        	queueInfo = retainMyInfo.tmpQueueInfo;
    	    if(queueInfo.arrayQueueItemName != null){
    	    	lvSystem_File_Browser_Queue.setAdapter(new EfficientAdapter(this));        	
    	    }
        }

        // Re-lists the folder on every creation, which fills in count and size for a fresh
        // DirectoryInfo and picks up changes made while a retained one was away.
        directory.updateCurrentDirectory();
	    FB_INTENT = b.getInt("INTENT");
	    final Dialog dialog = new Dialog(this);
	    
	    lblCurDirectory = (TextView)findViewById(R.id.lblCurrentDirectory);
	    lblTotalNumFiles = (TextView) findViewById(R.id.lblTotalNumFiles);
	    lblTotalDirectorySize = (TextView) findViewById(R.id.lblTotalDirectorySize);
		lvFiles = (ListView) findViewById(R.id.lvFiles);
	    final Button btnExecuteQueue = (Button)findViewById(R.id.system_file_browser_main_button_execute_queue);
	    btnShowQueue = (Button)findViewById(R.id.system_file_browser_main_button_view_queue);
	    final Button btnClearQueue = (Button)findViewById(R.id.system_file_browser_main_button_clear_queue);
	    final Button btnHideQueue = (Button)findViewById(R.id.system_file_browser_main_button_hide_queue);	    
	    
	    strSdCardMountPoint = Environment.getExternalStorageDirectory().toString();
	    
	    // Toggles the queue buttons; the label shows "V" while they are hidden and "^" while
	    // shown. Hiding also closes the queue list, but showing the buttons does not reopen it.
	    btnHideQueue.setOnClickListener(new OnClickListener(){
	    	@Override
	    	public void onClick(View v) {
	    		if(btnExecuteQueue.getVisibility()==View.VISIBLE){
		    		btnExecuteQueue.setVisibility(View.GONE);
		    		btnShowQueue.setVisibility(View.GONE);
		    		btnClearQueue.setVisibility(View.GONE);
		    		lvSystem_File_Browser_Queue.setVisibility(View.GONE);
		    		btnHideQueue.setText("V");
	    		}else{
		    		btnExecuteQueue.setVisibility(View.VISIBLE);
		    		btnShowQueue.setVisibility(View.VISIBLE);
		    		btnClearQueue.setVisibility(View.VISIBLE);
		    		btnHideQueue.setText("^");	    			
	    		}

	    	}
	    });	    

	    // Executes only when the queue has entries. DoOperation runs asynchronously, so the lines
	    // after it run at once: bulk flags are cleared and the per-row delete, copy and move
	    // buttons in the visible rows are hidden.
	    btnExecuteQueue.setOnClickListener(new OnClickListener(){
	    	@Override
			public void onClick(View v) {
	    		int intQueueCount = queueInfo.intQueueItemCount;
				if(intQueueCount>0){
      		    	new DoOperation().execute(queueInfo);    		    	
      		    	directory.setBulkDelete(false); 
      		    	directory.setBulkCopyMove(false);  
          	    	ViewHolder holder = new ViewHolder();
  					RelativeLayout vwParentRow;
  					for(int x=0; x<lvFiles.getChildCount(); x++){
  						// Rows are read by child position, 5, 6 and 7 being the delete, copy and
  						// move buttons, so the row layout must keep that child order.
  						vwParentRow = (RelativeLayout) lvFiles.getChildAt(x);			
  						holder.fileDelete= (TextView)vwParentRow.getChildAt(5);
  						holder.fileCopy= (TextView)vwParentRow.getChildAt(6);
  						holder.fileMove= (TextView)vwParentRow.getChildAt(7);
  						
  		    			holder.fileDelete.setVisibility(View.GONE);
  		    			holder.fileCopy.setVisibility(View.GONE);
  		    			holder.fileMove.setVisibility(View.GONE);
  					}
  					lvFiles.invalidateViews();
		        	// This runs before the background task has cleared the queue, so the count can
		        	// still be the old one; onPostExecute sets the label again when the task ends.
		        	btnShowQueue.setText("View Queue\nitems(" + queueInfo.intQueueItemCount + ")");			        	
		        	lvSystem_File_Browser_Queue.setVisibility(View.GONE);
  		    	}
	    	}
	    });
	    
	    btnShowQueue.setOnClickListener(new OnClickListener(){
	    	@Override
			public void onClick(View v) {
	    		if(lvSystem_File_Browser_Queue.getVisibility()==View.GONE){
    				lvSystem_File_Browser_Queue.setVisibility(View.VISIBLE);
	    		}else{
	    			lvSystem_File_Browser_Queue.setVisibility(View.GONE);
	    		}
	    	}
	    });  
	    
	    btnClearQueue.setOnClickListener(new OnClickListener(){
	    	@Override
			public void onClick(View v) {
	    		queueInfo.clear();
	    		btnShowQueue.setText("View Queue\nitems(0)");
	    		lvSystem_File_Browser_Queue.setAdapter(new EfficientAdapter(system_file_browser.this));
	    		lvSystem_File_Browser_Queue.setVisibility(View.GONE);
	    	}
	    });  
	    
	    lvSystem_File_Browser_Queue.setAdapter(new EfficientAdapter(this));
	    lvSystem_File_Browser_Queue.setVisibility(View.GONE);
	    // Tapping a queue row asks for confirmation and then removes the same index from both
	    // lists, lowers the count and rebuilds the adapter so its row count matches.
	    lvSystem_File_Browser_Queue.setOnItemClickListener(new OnItemClickListener(){
	    	@Override
			public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
	    		// The confirmation text is the full path followed by ":operation->(" and the
	    		// operation word, e.g. "/sdcard/a.txt:operation->(copy)".
	    		String strQueueItem = queueInfo.arrayQueueItemName.get(position).toString() + ":operation->(" + queueInfo.arrayQueueItemOperation.get(position).toString() + ")";
	    		final int indexx = position;
	    		Dialog dlg =new AlertDialog.Builder(system_file_browser.this)
	    			.setTitle("Remove from Queue")
	    			.setMessage(strQueueItem)
	    			.setPositiveButton("YES", 
	    				new DialogInterface.OnClickListener() {
	    					public void onClick(DialogInterface dialog, int whichButton) {
	    						queueInfo.arrayQueueItemName.remove(indexx);
	    						queueInfo.arrayQueueItemOperation.remove(indexx);
	    						queueInfo.intQueueItemCount--;
	    			    		btnShowQueue.setText("View Queue\nitems(" + queueInfo.intQueueItemCount  + ")");
	    			    		lvSystem_File_Browser_Queue.setAdapter(new EfficientAdapter(system_file_browser.this));
	    					}
	    				})
	    			.create();
	    			
	    		dlg.show();
	    	}
	    });
	    
	    // Outside file-browser mode every queue control and the queue list are hidden, leaving
	    // only the file list.
	    btnShowQueue.setText("View Queue\nitems(" + queueInfo.intQueueItemCount  + ")");
	    switch(FB_INTENT){
	    	case FB_INTENT_SYSTEM_FILE_BROWSER:
	    		break;
	    	default:    	
   	    	btnExecuteQueue.setVisibility(View.GONE);;
    	    btnShowQueue.setVisibility(View.GONE);
    	    btnClearQueue.setVisibility(View.GONE);
    	    btnExecuteQueue.setVisibility(View.GONE);;
    	    btnShowQueue.setVisibility(View.GONE);
    	    btnClearQueue.setVisibility(View.GONE);
    	    lvSystem_File_Browser_Queue.setVisibility(View.GONE);
    	    btnHideQueue.setVisibility(View.GONE);	    		
	    }

	    lblCurDirectory.setText(directory.getCurDirectory());
	    // Same labels as elsewhere: entry count without the "." and ".." rows and size with
	    // integer mB, kB or b units.
	    lblTotalNumFiles.setText(String.valueOf(directory.getDirectoryFileCount()-2));
		long tmpFileSize = directory.getDirectoryFileSize();
		if(tmpFileSize > 1048576){
			lblTotalDirectorySize.setText(String.valueOf(directory.getDirectoryFileSize()/1024/1024) + "mB");
		}else if(tmpFileSize > 1024){
			lblTotalDirectorySize.setText(String.valueOf(directory.getDirectoryFileSize()/1024) + "kB");
		}else{
			lblTotalDirectorySize.setText(String.valueOf(directory.getDirectoryFileSize()) + "b");
		}	    		
	    // Long-press opens the context menu built in onCreateContextMenu.
	    registerForContextMenu(lvFiles);
	    lvFiles.setLongClickable(true);
	    lvFiles.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		lvFiles.setAdapter(new DirectoryListAdapter(lvFiles.getContext(), directory));
		// Only the fling state matters: a fling sets isFlinging so getView skips thumbnails, and
		// any other state clears it and redraws the rows so the skipped thumbnails load.
		lvFiles.setOnScrollListener(new OnScrollListener(){
	        @Override
	        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { 

	        }
	   
	        @Override
	        public void onScrollStateChanged(AbsListView view, int scrollState) {
	            switch (scrollState) { 
            	case OnScrollListener.SCROLL_STATE_FLING:                   
	            	isFlinging = true;       
	                break; 
	            default: 
	            	isFlinging = false;
	            	lvFiles.invalidateViews();
	                break;
	            }
	        }
		});
      
		// Directories are entered and files are opened according to their name ending. In
		// file-browser mode the queue label is refreshed on each tap; opening files happens only
		// in that mode.
		lvFiles.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) { 
			 	if(FB_INTENT == FB_INTENT_SYSTEM_FILE_BROWSER){
						btnShowQueue.setText("View Queue\nitems(" + queueInfo.intQueueItemCount + ")");			        	
				}

				if(directory.getFileInfo(position).getFileType().compareTo("d")==0){			   						
					// ".." uses the history rather than the path: with history ending in B and
					// current C, updateDirectory(B) pushes C, and the two removals drop C and B,
					// leaving the history as it was before B was entered.
					if(directory.getFileInfo(position).getFileName().compareTo("..")==0 ){
					   	directory.updateDirectory(directory.getLastDirectory());
					    directory.removeLastDirectory();
					   	directory.removeLastDirectory();
					}else if(directory.getFileInfo(position).getFileName().compareTo(".")==0 ){							   						
						//do nothing
					}else{
						// Child paths are built as current folder plus name plus "/", which keeps
						// the trailing "/" that later joins rely on.
						directory.updateDirectory(directory.getCurDirectory() + directory.getFileInfo(position).getFileName() + "/");
					}
					
					lblCurDirectory.setText(directory.getCurDirectory());
				    // Re-reads the listing for the folder that is now current before the labels
				    // are filled.
				    directory.updateCurrentDirectory();		
				    lblTotalNumFiles.setText(String.valueOf(directory.getDirectoryFileCount()-2));
					long tmpFileSize = directory.getDirectoryFileSize();
					if(tmpFileSize > 1048576){
						lblTotalDirectorySize.setText(String.valueOf(directory.getDirectoryFileSize()/1024/1024) + "mB");
					}else if(tmpFileSize > 1024){
						lblTotalDirectorySize.setText(String.valueOf(directory.getDirectoryFileSize()/1024) + "kB");
					}else{
						lblTotalDirectorySize.setText(String.valueOf(directory.getDirectoryFileSize()) + "b");
					}

			    	lvFiles.setAdapter(new DirectoryListAdapter(lvFiles.getContext(),directory));
				}else{
					switch(FB_INTENT){				
						case FB_INTENT_SYSTEM_FILE_BROWSER:
				        	btnShowQueue.setText("View Queue\nitems(" + queueInfo.intQueueItemCount + ")");
			        		// Images are opened with an ACTION_VIEW file URI; ".jpg" gets
			        		// image/jpeg and ".png" gets image/png. Only the video and audio cases
			        		// below catch the error raised when no app can handle the intent.
			        		if(directory.getFileInfo(position).getFileName().endsWith(".jpg") || directory.getFileInfo(position).getFileName().endsWith(".png")){
		        		        Intent intent = new Intent();
		        		        intent.setAction(android.content.Intent.ACTION_VIEW);
		        		        intent.setDataAndType(Uri.fromFile(new File(directory.getCurDirectory() + directory.getFileInfo(position).getFileName())), directory.getFileInfo(position).getFileName().endsWith(".jpg") ? "image/jpeg" : "image/png");
		        		        startActivity(intent);  
		        	    	}else if(directory.getFileInfo(position).getFileName().endsWith(".mp4")){
		        		        Intent intent = new Intent();
		        		        intent.setAction(android.content.Intent.ACTION_VIEW);
		        		        intent.setDataAndType(Uri.fromFile(new File(directory.getCurDirectory() + directory.getFileInfo(position).getFileName())), "video/*");
		        		        try{
		        		        	startActivity(intent);
		        		        }catch (ActivityNotFoundException e){
		        		        	// no app available to play the file
		        		        }
		        	    	}else if(directory.getFileInfo(position).getFileName().endsWith(".mp3")){
		        		        Intent intent = new Intent();
		        		        intent.setAction(android.content.Intent.ACTION_VIEW);
		        		        intent.setDataAndType(Uri.fromFile(new File(directory.getCurDirectory() + directory.getFileInfo(position).getFileName())), "audio/mp3");
		        		        try{
		        		        	startActivity(intent);
		        		        }catch (ActivityNotFoundException e){
		        		        	// no app available to play the file
		        		        }
		        	    	}else if(directory.getFileInfo(position).getFileName().endsWith(".apk")){
		        		        Intent intent = new Intent();
		        		        intent.setAction(android.content.Intent.ACTION_VIEW);
		        		        // ".apk" files are opened with the Android package MIME type so
		        		        // the system installer can take them.
		        		        intent.setDataAndType(Uri.fromFile(new File(directory.getCurDirectory() + directory.getFileInfo(position).getFileName())), "application/vnd.android.package-archive");
		        		        startActivity(intent);		        		        
		        	    	}else if(directory.getFileInfo(position).getFileType().compareTo("l")==0){
		        	    		// symbolic links are not opened
		        	    	}else if(directory.getFileInfo(position).getFileName().endsWith(".ttf")){
                            	// Font previews receive the path with backslash-escaped spaces
                            	// rather than a quoted one.
                            	RunCommand.ToastFontPreview(system_file_browser.this, 25, directory.getCurDirectoryReplaceWhiteSpace() +directory.getFileInfo(position).getFileName().replaceAll(" ", "\\\\ "));
		        		}else if(directory.getFileInfo(position).getFileName().endsWith(".db")){
		    	        	// Database files go to the SQLite viewer with the full path, bare
		    	        	// name, the caller tag "FILE_BROWSER" and the permissions.
		    	        	Intent intent = new Intent(system_file_browser.this,system_sqlite_database_viewer.class);
		    	    	    Bundle b = new Bundle();
		    	    	    b.putString("FILE", directory.getCurDirectory() + directory.getFileInfo(position).getFileName());
		    	    	    b.putString("FILENAME", directory.getFileInfo(position).getFileName());
		    	    	    b.putString("INTENT", "FILE_BROWSER");
		    	    	    
		    	    	    
		    	    	    // Converts the permission string to the same decimal-coded octal used
		    	    	    // for chmod, e.g. "rw-rw----" gives 200+400+20+40 = 660, and passes it
		    	    	    // as the PERMISSIONS extra.
		    	    	    final String tmpPermissions = directory.getFileInfo(position).getFilePermissions();
		    			    final char[] tmpBuffer = tmpPermissions.toCharArray();
		    			    int y = 0;
		    			    int filepermissions = 0;
		    			    for(int index = 0; index < tmpBuffer.length; index++){
					    		switch(tmpBuffer[index]){
					    			case 'r':
					    				if(y==0){
					    					filepermissions+=400;
					    				}else if(y==1){
					    					filepermissions+=40;
					    				}else{
					    					filepermissions+=4;
					    				}
					    				break;
					    			case 'w':
					    				if(y==0){
					    					filepermissions+=200;
					    				}else if(y==1){
					    					filepermissions+=20;
					    				}else{
					    					filepermissions+=2;
					    				}
					    				break;
					    			case 'x':
					    				if(y==0){
					    					filepermissions+=100;
					    				}else if(y==1){
					    					filepermissions+=10;
					    				}else{
					    					filepermissions++;
					    				}
					    				break;
					    		}
					    		
					    		switch(index){
					    			case 2: 
					    				y++;
					    				break;  
					    			case 5:
					    				y++;
					    				break;
					    		}		    		
					    	}
		    	    	    
		    	    	    
		    	    	    b.putInt("PERMISSIONS", filepermissions);
		    	    	    intent.putExtras(b);
		    	    	    startActivity(intent);
		        		}else if(directory.getFileInfo(position).getFileName().endsWith(".zip")){
		        			// Zip files open in the zip editor with only the full path passed.
		        			Intent intent = new Intent(system_file_browser.this,system_zipfile_editor.class);
		    	    	    Bundle b = new Bundle();
		    	    	    b.putString("FILE_NAME",directory.getCurDirectory() + directory.getFileInfo(position).getFileName());
		    	    	    intent.putExtras(b);
		    	    	    startActivity(intent);		        	    	
		        		}else{//file
		    	        	// Every other file goes to the file viewer with its path, name and
		    	        	// decimal-coded permissions, computed the same way as for databases.
		    	        	Intent intent = new Intent(system_file_browser.this,system_file_browser_view_file.class);
		    	    	    Bundle b = new Bundle();
		    	    	    b.putString("FILE", directory.getCurDirectory() + directory.getFileInfo(position).getFileName());
		    	    	    b.putString("FILENAME", directory.getFileInfo(position).getFileName());
		    	    	    		    	    	    
		    	    	    final String tmpPermissions = directory.getFileInfo(position).getFilePermissions();
		    			    final char[] tmpBuffer = tmpPermissions.toCharArray();
		    			    int y = 0;
		    			    int filepermissions = 0;
		    			    for(int index = 0; index < tmpBuffer.length; index++){
					    		switch(tmpBuffer[index]){
					    			case 'r':
					    				if(y==0){
					    					filepermissions+=400;
					    				}else if(y==1){
					    					filepermissions+=40;
					    				}else{
					    					filepermissions+=4;
					    				}
					    				break;
					    			case 'w':
					    				if(y==0){
					    					filepermissions+=200;
					    				}else if(y==1){
					    					filepermissions+=20;
					    				}else{
					    					filepermissions+=2;
					    				}
					    				break;
					    			case 'x':
					    				if(y==0){
					    					filepermissions+=100;
					    				}else if(y==1){
					    					filepermissions+=10;
					    				}else{
					    					filepermissions++;
					    				}
					    				break;
					    		}
					    		
					    		switch(index){
					    			case 2: 
					    				y++;
					    				break;  
					    			case 5:
					    				y++;
					    				break;
					    		}		    		
					    	}
		    	    	    
		    	    	    
		    	    	    b.putInt("PERMISSIONS", filepermissions);
		    	    	    intent.putExtras(b);
		    	    	    startActivity(intent);
		        		}							        			
			    			break;
						}
					}    	
		    	}     		    		         			    	
     	});
	}

    /**
     * Decodes an image scaled down by a power of two so its larger side comes close to
     * IMAGE_MAX_SIZE. The first pass reads only the bounds; the second decodes with that sample
     * size. Returns null on an IOException, which includes a missing file.
     */
    public Bitmap decodeFile(File f){
        Bitmap b = null;
        try {

            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;

            FileInputStream fisBounds = new FileInputStream(f);
            BitmapFactory.decodeStream(fisBounds, null, o);
            fisBounds.close();

            int scale = 1;
            // scale is 2 to the rounded log2 of (larger side / 128); a 1000-pixel image gives
            // 7.81, log2 about 2.97, rounded 3, so scale 8 and about 125 pixels. Images at or
            // under 128 keep scale 1.
            if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
                scale = (int)Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / 
                   (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
            }

            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            FileInputStream fisImage = new FileInputStream(f);
            b = BitmapFactory.decodeStream(fisImage, null, o2);
            fisImage.close();

        } catch (IOException e) {
            
        }
        
        return b;
    }    
    
    /**
     * Writes a JPEG thumbnail at quality 50 into the app cache directory under the given name. Any
     * exception, including one from a null bitmap, is printed and the method returns.
     */
    public void cacheBitmap(File fIn, String sFileName){
    	try{
    		Bitmap bitmapSource = decodeFile(fIn);
    		
	    	File fOut = new File(getCacheDir(),sFileName);
	    	FileOutputStream out = new FileOutputStream(fOut);
	    	bitmapSource.compress(Bitmap.CompressFormat.JPEG, 50, out);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
	/**
	 * Row adapter for the file list. The row count is fixed when the adapter is built, so after
	 * every re-listing the code installs a new adapter instead of notifying this one.
	 */
	public class DirectoryListAdapter extends BaseAdapter{		
		private Context mContext;
		int curPosition=0;
		int cacheImageCount = 0;
		
	    DirectoryListAdapter(Context context, DirectoryInfo dir1){
	    	mContext = context;
	    	currentDirectoryInfo = dir1;
	    	fCount = dir1.getDirectoryFileCount();
	    	cacheImageCount = 0;
	    }	     
	    
	    int fCount;
	    DirectoryInfo currentDirectoryInfo;
	    ViewHolder holder;
	    ImageView testy;
	    
	    public int getCount() {
	        return fCount;
	    }
	
	    public Object getItem(int position) {
	        return position;
	    }
	
	    public long getItemId(int position) {
	        return position;
	    }

	    /**
	     * Fills a row from the entry at that position. "." and ".." rows hide everything except
	     * the name; other rows show or hide the bulk delete, copy and move buttons from the
	     * DirectoryInfo flags in file-browser mode, and files get an icon chosen by name ending.
	     */
	    public View getView(final int position, View convertView, ViewGroup parent) {		    	
	    	curPosition = position;
	    	// Rows are reused: a new row stores its ViewHolder as the tag, and a reused row gets
	    	// its holder back and cleared so no text or image from its previous entry remains.
	    	if (convertView == null) {
	    		convertView = LayoutInflater.from(mContext).inflate(R.layout.file_browser_list_item, parent, false);
	    		
	            holder=new ViewHolder();
	            holder.imgFileType=(ImageView) convertView.findViewById(R.id.imgFileType);
	            holder.txtFileName=(TextView) convertView.findViewById(R.id.lblFileName);
	            holder.txtDateLastModified=(TextView) convertView.findViewById(R.id.lblLastModified);
	            holder.txtPermissions=(TextView) convertView.findViewById(R.id.lblFilePermissions);
	            holder.txtSize= (TextView) convertView.findViewById(R.id.lblFileSize);
	            holder.fileDelete= (TextView)convertView.findViewById(R.id.system_file_browswer_list_item_file_delete);
	            holder.fileCopy= (TextView)convertView.findViewById(R.id.system_file_browser_list_item_file_copy);
	            holder.fileMove= (TextView)convertView.findViewById(R.id.system_file_browser_list_item_file_move);
	            holder.fileRename= (ImageView)convertView.findViewById(R.id.system_file_browser_list_item_file_rename);
	            holder.filePermissions= (ImageView)convertView.findViewById(R.id.system_file_browser_list_item_file_permissions);
	            holder.imgBitmap=null;
	            convertView.setTag(holder);
	        }else{
	            holder = (ViewHolder)convertView.getTag();
	            holder.clear();
	        }
	        
	    	holder.fileInfo = currentDirectoryInfo.getFileInfo(position);
	    	holder.txtFileName.setText(holder.fileInfo.getFileName());
	        holder.txtPermissions.setText(holder.fileInfo.getFilePermissions());
	        holder.txtDateLastModified.setText(holder.fileInfo.getFileLastModified());
	        holder.txtSize.setText(holder.fileInfo.getFileSize());
	        holder.imgFileType.setBackgroundDrawable(system_file_browser.this.getResources().getDrawable(R.drawable.button_background));
	        holder.imgFileType.setVisibility(View.VISIBLE);
			if(holder.fileInfo.getFileType().compareTo("d")==0){
	        	if(holder.fileInfo.getFileName().compareTo(".")==0){
	        		holder.fileDelete.setVisibility(View.GONE);
	        		holder.fileCopy.setVisibility(View.GONE);
	        		holder.fileMove.setVisibility(View.GONE);
	        		holder.fileRename.setVisibility(View.GONE);
	        		holder.filePermissions.setVisibility(View.GONE);
	        		holder.txtDateLastModified.setVisibility(View.GONE);
	        		holder.txtPermissions.setVisibility(View.GONE);
	        		holder.txtSize.setVisibility(View.GONE);
	        		holder.imgFileType.setVisibility(View.GONE);
	        	}else if(holder.fileInfo.getFileName().compareTo("..")==0){
	        		holder.fileDelete.setVisibility(View.GONE);
	        		holder.fileCopy.setVisibility(View.GONE);
	        		holder.fileMove.setVisibility(View.GONE);
	        		holder.fileRename.setVisibility(View.GONE);
	        		holder.filePermissions.setVisibility(View.GONE);
	        		holder.txtDateLastModified.setVisibility(View.GONE);
	        		holder.txtPermissions.setVisibility(View.GONE);
	        		holder.txtSize.setVisibility(View.GONE);
	        		holder.imgFileType.setVisibility(View.GONE);
	        	}else{
	        		holder.imgFileType.setBackgroundDrawable(system_file_browser.this.getResources().getDrawable(R.drawable.button_background));
	        		if(FB_INTENT == FB_INTENT_SYSTEM_FILE_BROWSER){
						if(directory.getBulkDelete() == true){						
						    holder.fileDelete.setVisibility(View.VISIBLE);
						}else{
						    holder.fileDelete.setVisibility(View.GONE);
						}
						
						if(directory.getBulkCopyMove()==true){
							holder.fileCopy.setVisibility(View.VISIBLE);
						    holder.fileMove.setVisibility(View.VISIBLE);
						}else{
							holder.fileCopy.setVisibility(View.GONE);
						    holder.fileMove.setVisibility(View.GONE);
						}

						holder.fileRename.setVisibility(View.GONE);
						holder.filePermissions.setVisibility(View.GONE);
						holder.txtDateLastModified.setVisibility(View.GONE);
						holder.txtPermissions.setVisibility(View.VISIBLE);
					    holder.txtSize.setVisibility(View.GONE);
	        		}else{
					    holder.fileDelete.setVisibility(View.GONE);
						holder.fileCopy.setVisibility(View.GONE);
						holder.fileMove.setVisibility(View.GONE);
						holder.fileRename.setVisibility(View.GONE);
						holder.filePermissions.setVisibility(View.GONE);
						holder.txtPermissions.setVisibility(View.GONE);
					    holder.txtSize.setVisibility(View.GONE);
	        			holder.txtDateLastModified.setVisibility(View.GONE);
	        		}
	        	}
	        }else if(holder.fileInfo.getFileType().compareTo("l")==0){	        	
	        	if(directory.getBulkDelete() == true){						
					holder.fileDelete.setVisibility(View.VISIBLE);
				}else{
				    holder.fileDelete.setVisibility(View.GONE);
				}
				
				if(directory.getBulkCopyMove()==true){
					holder.fileCopy.setVisibility(View.VISIBLE);
				    holder.fileMove.setVisibility(View.VISIBLE);
				}else{
					holder.fileCopy.setVisibility(View.GONE);
				    holder.fileMove.setVisibility(View.GONE);
				}

				holder.fileRename.setVisibility(View.GONE);
				holder.filePermissions.setVisibility(View.GONE);
				holder.txtDateLastModified.setVisibility(View.GONE);
				holder.txtPermissions.setVisibility(View.VISIBLE);
			    holder.txtSize.setVisibility(View.GONE);
	        	
	        }else{
	        	if(directory.getFileInfo(position).getFileName().endsWith(".apk")){		        	
	        		holder.imgFileType.setImageResource(R.drawable.imgappiconfile);		        		        	    		
	        	}else if(directory.getFileInfo(position).getFileName().toLowerCase().endsWith(".png") || (directory.getFileInfo(position).getFileName().toLowerCase().endsWith(".jpg") || directory.getFileInfo(position).getFileName().toLowerCase().endsWith(".jpeg"))){
	        		holder.imgFileType.setImageResource(R.drawable.system_file_browser_list_item_icon_image_file);		        		       	    			
	        		// thumbnails are cached as jpg files named by the md5 of the file name; skipped while flinging
	        		if(!isFlinging){	        		
	        			// The cache name is the MD5 hex of the entry name plus ".jpg", so the key
	        			// depends only on the name, not the folder.
	        			final String cacheImage = md5(directory.getFileInfo(position).getFileName()) + ".jpg";
						if(new File(getCacheDir(),cacheImage).exists()){
							Bitmap bitmapCached = BitmapFactory.decodeFile(getCacheDir().getAbsolutePath() + "/" + cacheImage);
							holder.imgFileType.setImageBitmap(bitmapCached);	
						}else{
							if(!isFlinging){
								// A missing thumbnail is built on a worker thread; the redraw
								// afterwards calls getView again, which then finds the cached file
								// and shows it.
								new Thread(new Runnable() {
									public void run() {
										cacheBitmap(new File(directory.getCurDirectory(), directory.getFileInfo(position).getFileName()), cacheImage);
										runOnUiThread(new Runnable(){
											public void run(){
												lvFiles.invalidateViews();
											}
										});
									}									
								}).start();		
							}
						}						
		        		
	        		}
	        	}else if(directory.getFileInfo(position).getFileName().endsWith(".mp3")){		        	
		        	holder.imgFileType.setImageResource(R.drawable.system_file_browser_list_item_icon_music_file);		        	
	        	}else if(directory.getFileInfo(position).getFileName().endsWith(".mp4")){		        	
		        	holder.imgFileType.setImageResource(R.drawable.system_file_browser_list_item_icon_movie_file);		        	
	        	}else if(directory.getFileInfo(position).getFileName().endsWith(".zip")){		        	
		        	holder.imgFileType.setImageResource(R.drawable.system_file_browser_list_item_icon_zip_file);		        	
	        	}else if(directory.getFileInfo(position).getFileName().endsWith(".ttf")){
		        	holder.imgFileType.setImageResource(R.drawable.imgfont);		        		        	    		
	        	}else if(directory.getFileInfo(position).getFileName().endsWith(".db")){		        	
		        	holder.imgFileType.setImageResource(R.drawable.system_file_browser_list_item_icon_database_file);		        	
	        	}else{
	        		holder.imgFileType.setImageResource(R.drawable.system_file_browser_list_item_icon_text_file);
		        }
	        	
	        	if(FB_INTENT == FB_INTENT_SYSTEM_FILE_BROWSER){
					if(directory.getBulkDelete() == true){						
					    holder.fileDelete.setVisibility(View.VISIBLE);
					}else{
					    holder.fileDelete.setVisibility(View.GONE);
					}
					
					if(directory.getBulkCopyMove()==true){
						holder.fileCopy.setVisibility(View.VISIBLE);
					    holder.fileMove.setVisibility(View.VISIBLE);
					}else{
						holder.fileCopy.setVisibility(View.GONE);
					    holder.fileMove.setVisibility(View.GONE);
					}

					holder.fileRename.setVisibility(View.GONE);
					holder.filePermissions.setVisibility(View.GONE);
					holder.txtDateLastModified.setVisibility(View.VISIBLE);
					holder.txtPermissions.setVisibility(View.VISIBLE);
				    holder.txtSize.setVisibility(View.VISIBLE);
				}else{
				    holder.fileDelete.setVisibility(View.GONE);
					holder.fileCopy.setVisibility(View.GONE);
					holder.fileMove.setVisibility(View.GONE);
					holder.fileRename.setVisibility(View.GONE);
					holder.filePermissions.setVisibility(View.GONE);
					holder.txtPermissions.setVisibility(View.GONE);
				    holder.txtSize.setVisibility(View.VISIBLE);
                	holder.txtDateLastModified.setVisibility(View.VISIBLE);
				}
	        }
	        return convertView;
	    }
	}

	/**
	 * Current folder, root folder, a history stack of folders visited, the parsed entries of the
	 * current folder, their count, the summed size of regular files, and the bulk delete and
	 * copy/move flags read by the row adapter.
	 */
	public class DirectoryInfo{
	    private ArrayList<String> alDirectoryCache = new ArrayList<String>();
	    private ArrayList<FileInfo> alCurrentDirectoryFileInfo = new ArrayList<FileInfo>();
	    private String strCurrentDirectory, strRootDirectory;
	    private int intCurrentDirectoryFileCount = 0;
	    private long longCurrentDirectoryFileSize = 0;
	    private boolean boolBulkDelete = false;
	    private boolean boolBulkCopyMove = false;
	    private boolean boolIsZip = false;
	    
	    /**
	     * The starting folder becomes both current and root and is pushed onto the history. The
	     * count returned by the listing is not stored and the size is reset afterwards, so both
	     * read zero until updateCurrentDirectory runs, which is why callers run it right after
	     * construction.
	     */
	    private DirectoryInfo(String currentDirectory){
	    	strCurrentDirectory = currentDirectory;
	    	alDirectoryCache.add(strCurrentDirectory);
	    	getDirectoryList(strCurrentDirectory);	    	
	    	strRootDirectory = currentDirectory;
	    	longCurrentDirectoryFileSize = 0;
	    }	    
	    
	    public String getRootDirectory(){
	    	return strRootDirectory;
	    }
	    
	    /**
	     * Pops the top of the history; an empty history is left unchanged.
	     */
	    public void removeLastDirectory(){
	    	if(alDirectoryCache.size() > 0)
	    	    alDirectoryCache.remove(alDirectoryCache.size() - 1);
	    }
	    
	    public int getDirectoryCacheCount(){
	    	return alDirectoryCache.size();
	    }
	    
	    /**
	     * Returns the top of the history while more than one folder is on it, and the root
	     * otherwise, so going back never returns past the root.
	     */
	    public String getLastDirectory(){
	    	return alDirectoryCache.size() > 1 ? alDirectoryCache.get(alDirectoryCache.size() - 1) : strRootDirectory;
	    }
	    
	    /**
	     * Lists the folder on top of the history, makes it current and pops it; the current folder
	     * at the time of the call is not pushed.
	     */
	    public void goBack(){
	    	alCurrentDirectoryFileInfo.clear();
	    	intCurrentDirectoryFileCount = getDirectoryList(getLastDirectory());
	    	setCurDirectory(getLastDirectory());
	    	removeLastDirectory();
	    }
	    
		public boolean getBulkDelete(){
	    	return boolBulkDelete;
	    }
	    
	    public void setBulkDelete(boolean bool){
	    	boolBulkDelete = bool;
	    }
	    
	    public boolean getBulkCopyMove(){
	    	return boolBulkCopyMove;
	    }
	    public void setBulkCopyMove(boolean bool){
	    	boolBulkCopyMove = bool;
	    }    
	    
	    public int getDirectoryFileCount(){
	    	return intCurrentDirectoryFileCount;
	    }

	    public long getDirectoryFileSize(){
	    	return longCurrentDirectoryFileSize;
	    }
	    
	    public FileInfo getFileInfo(int position){
		    return alCurrentDirectoryFileInfo.get(position);
	    }
	    
	    /**
	     * Replaces the entry list with the given one, marks the instance as a zip listing and
	     * takes the count from the new list's size.
	     */
	    public void setFileInfo(ArrayList<FileInfo> _fileInfo){
	    	alCurrentDirectoryFileInfo.clear();
	    	alCurrentDirectoryFileInfo = _fileInfo;
	    	boolIsZip = true;
	    	intCurrentDirectoryFileCount = alCurrentDirectoryFileInfo.size();
	    }
	    
	    public void updateCurrentDirectory(){
	    	alCurrentDirectoryFileInfo.clear();
	    	intCurrentDirectoryFileCount = getDirectoryList(strCurrentDirectory);
	    }

	    public String getCurDirectoryReplaceWhiteSpace(){
		    return strCurrentDirectory.replaceAll(" ", "\\\\ ");
	    }
	    
	    public String getCurDirectory(){
		    return strCurrentDirectory;
	    }
	    
	    public void setCurDirectory(String strPath){
		    this.strCurrentDirectory = strPath;
	    }
	    
	    /**
	     * Pushes the folder being left onto the history before listing and switching to the new
	     * path, which the ".." handling and goBack later pop.
	     */
	    public void updateDirectory(String strPath){
	    	alCurrentDirectoryFileInfo.clear();
	    	alDirectoryCache.add(strCurrentDirectory);
		    intCurrentDirectoryFileCount = getDirectoryList(strPath);
		    setCurDirectory(strPath);
	    }

	    /**
	     * Runs the shell listing for the quoted path and turns each line into a FileInfo according
	     * to its first character; lines starting with anything other than d, -, l or c are
	     * skipped. Returns the number of entries added, 0 when the listing is null, and recomputes
	     * the total size of regular files.
	     */
	    public int getDirectoryList(String strPath){
	    	longCurrentDirectoryFileSize = 0;
	    	String strTempFileList = RunCommand.getDirectoryList(shellQuote(strPath));
	    	int intFileCount=0;
	    	if(strTempFileList != null){
		    	String[] straTempFileList = strTempFileList.split("\n");
		    	for(String tmpFile : straTempFileList){
		    		FileInfo fileInfo = new FileInfo();
		    		if(tmpFile.startsWith("d")||tmpFile.startsWith("-")){
				    	//busybox listing: split on white space into at most 6 fields
						String[] strBusyboxListing = tmpFile.split("\\s+",6);		
						fileInfo.setFileType(strBusyboxListing[0].substring(0,1));
						fileInfo.setFilePermissions(strBusyboxListing[0].substring(1));
						fileInfo.setFileLinks(strBusyboxListing[1].toString());
						fileInfo.setFileOwner(strBusyboxListing[2].toString());
						fileInfo.setFileGroup(strBusyboxListing[3].toString());
						fileInfo.setFileSize(strBusyboxListing[4].toString());
						
						if(tmpFile.startsWith("-")){
							// Only regular files add to the folder size; the size field must parse
							// as a long.
							longCurrentDirectoryFileSize += Long.parseLong(fileInfo.getFileSize().toString());
							fileInfo.setIsFile(true);
						}else{
							fileInfo.setIsFile(false);
						}				
						
						// The rest splits into two date words and "12:30 notes.txt"; text before
						// the first space is the time, giving "Jan_5_12:30", and text after it is
						// the name, so names with spaces stay whole.
						String[] strtemp = strBusyboxListing[5].toString().split("\\s+",3);			    	    	    	
						fileInfo.setFileLastModified(strtemp[0].toString() + "_" + strtemp[1].toString() + "_" + strtemp[2].toString().substring(0, strtemp[2].indexOf(32)));
						fileInfo.setFileName(strtemp[2].substring(strtemp[2].indexOf(32)+1).toString());		
						fileInfo.setFilePath(strPath.toString());
			    		alCurrentDirectoryFileInfo.add(fileInfo);
			    		intFileCount++;
		    		}else if(tmpFile.startsWith("l")){
				    	//busybox listing: split on white space into at most 6 fields
		    			String[] strBusyboxListing = tmpFile.split("\\s+",6);	
	    				fileInfo.setFileType(strBusyboxListing[0].substring(0,1));
						fileInfo.setFilePermissions(strBusyboxListing[0].substring(1));
						fileInfo.setFileLinks(strBusyboxListing[1].toString());
						fileInfo.setFileOwner(strBusyboxListing[2].toString());
						fileInfo.setFileGroup(strBusyboxListing[3].toString());
						fileInfo.setFileSize(strBusyboxListing[4].toString());			
			    		String[] strtemp = strBusyboxListing[5].toString().split("\\s+",3);			
						fileInfo.setFileLastModified(strtemp[0].toString() + "_" + strtemp[1].toString() + "_" + strtemp[2].toString().substring(0, strtemp[2].indexOf(32)));
						fileInfo.setFileName(strtemp[2].substring(strtemp[2].indexOf(32)+1));
						// For "sdcard -> /storage/emulated/0" the name contains "/", so the entry
						// becomes folder "sdcard"; link names without "/" keep their " -> target"
						// text.
						if(fileInfo.getFileName().indexOf('/')!=-1){
		                	fileInfo.setFileType("d");//link target contains a path: treat as folder
		                	fileInfo.setFileName(fileInfo.getFileName().substring(0, fileInfo.getFileName().indexOf(" ->")));
		                }
						fileInfo.setFilePath(strPath.toString());
			    		alCurrentDirectoryFileInfo.add(fileInfo);
			    		intFileCount++;
					}else if(tmpFile.startsWith("c")){//character device: size is listed as "major, minor"
						String[] strBusyboxListing = tmpFile.split("\\s+",5);	
	    				fileInfo.setFileType(strBusyboxListing[0].substring(0,1));
						fileInfo.setFilePermissions(strBusyboxListing[0].substring(1));
						fileInfo.setFileLinks(strBusyboxListing[1].toString());
						fileInfo.setFileOwner(strBusyboxListing[2].toString());
						fileInfo.setFileGroup(strBusyboxListing[3].toString());
						
						// Device lines have "major, minor" in place of a size, so the rest splits
						// into six parts; "10," and "1" join into size "10,1", then date, date and
						// time, then the name.
						String[] strtemp = strBusyboxListing[4].toString().split("\\s+",6);
						fileInfo.setFileSize(strtemp[0] + strtemp[1]);			
						fileInfo.setFileLastModified(strtemp[2].toString() + "_" + strtemp[3].toString() + "_" + strtemp[4].toString());
						fileInfo.setFileName(strtemp[5]);
						fileInfo.setFilePath(strPath.toString());
			    		alCurrentDirectoryFileInfo.add(fileInfo);
			    		intFileCount++;						
					}else{
						//unrecognised listing line; the entry is not added to the list
						fileInfo.setFileType("-");
						fileInfo.setFilePermissions("rwxrwxrwx");
						fileInfo.setFileLinks("1");
						fileInfo.setFileOwner("1");
						fileInfo.setFileGroup("1");
						fileInfo.setFileSize("0");
						fileInfo.setFileLastModified("0_0_0");
						fileInfo.setFileName("error");
					}
		    	}
		    	return intFileCount;
	    	}
	    	return intFileCount;
	    }
	}

	/**
	 * Plain record for one listing entry; all fields are strings as cut from the listing, and
	 * isFile is set only for regular files.
	 */
	public class FileInfo
	{
		String strFileName = null;
		String strFilePath = null;
		String strFilePermissions = null;
		String strFileOwner = null;
		String strFileLinks = null;
		String strFileGroup = null;
		String strFileSize = null;
		String strFileLastModified = null;
		String strFileType = null;
		boolean isFile = false;

		public String getFileName(){
			return strFileName;	
		}
		
		public void setFileName(String fileName){
			this.strFileName = fileName;
		}
		
		public String getFilePath(){
			return strFilePath;	
		}
		
		public void setFilePath(String filePath){
			this.strFilePath = filePath;
		}
		
		public String getFilePermissions(){
			return strFilePermissions;		
		}
		
		public void setFilePermissions(String filePermissions){
			this.strFilePermissions = filePermissions;
		}
		
		public String getFileOwner(){
			return strFileOwner;					
		}
		
		public void setFileOwner(String fileOwner){
			this.strFileOwner = fileOwner;
		}
		
		public String getFileLinks(){
			return strFileLinks;			
		}
		
		public void setFileLinks(String fileLinks){
			this.strFileLinks = fileLinks;
		}
		
		public String getFileGroup(){
			return strFileGroup;			
		}
		
		public void setFileGroup(String fileGroup){
			this.strFileGroup = fileGroup;
		}
		
		public String getFileSize(){
			return strFileSize;			
		}
		
		public void setFileSize(String fileSize){
			this.strFileSize = fileSize;
		}
		
		public String getFileLastModified(){
			return strFileLastModified;			
		}
		
		public void setFileLastModified(String fileLastModified){
			this.strFileLastModified = fileLastModified;
		}

		public String getFileType(){
			return strFileType;			
		}
		
		public void setFileType(String fileType){
			this.strFileType = fileType;
		}
		
		public boolean getIsFile(){
			return isFile;
		}
		
		public void setIsFile(boolean isfile){
			isFile = isfile;
		}
	}
	
	public class execQueueInfo
	{
		String queueOperation = null;
		String queueFileName = null;
		String queueFileDestination = null;
	}
	
	/**
	 * Pending operations as two parallel lists, full paths and operation words ("delete", "copy"
	 * or "move"), plus a separate count. Every code path that adds or removes an entry changes all
	 * three together, and the count is what getCount and the queue adapter use.
	 */
	public class QueueInfo
	{
		ArrayList<String> arrayQueueItemName = new ArrayList<String>();
		ArrayList<String> arrayQueueItemOperation = new ArrayList<String>();
		public int intQueueItemCount = 0;

		int getCount(){
			return intQueueItemCount;			
		}
		
		void clear(){ 
			arrayQueueItemName.clear();
			arrayQueueItemOperation.clear();
			intQueueItemCount = 0;
		}
	}
	
	/**
	 * Runs every queued operation in order on a background thread, reporting each result with a
	 * toast posted to the UI thread, then clears the queue. Copy and move target the folder
	 * current when the task runs, not when the entry was queued. Returns false without doing
	 * anything for an empty queue.
	 */
	public class DoOperation extends AsyncTask<QueueInfo,Void,Boolean> {
		private final ProgressDialog dialog = new ProgressDialog(system_file_browser.this);
		String rtnInfo = null;
		
		@Override
	    protected Boolean doInBackground(QueueInfo... params) {
	    	if(params[0].getCount()>0){
	    		for(int x = 0; x < params[0].getCount(); x++){
	    			// The backslash-escaped path is only used in toast text; commands use the
	    			// single-quoted path.
	    			final String currentQueueItem = params[0].arrayQueueItemName.get(x).toString().replaceAll(" ", "\\\\ ");
	    			final String currentQueueItemPath = params[0].arrayQueueItemName.get(x).toString();
	    			final String currentQueueItemArg = shellQuote(currentQueueItemPath);
	    			// The bare name after the last "/", e.g. "/sdcard/a/b.txt" gives "b.txt"; it
	    			// is joined straight onto the current folder, so that folder string is
	    			// expected to end in "/".
	    			String currentQueueItemName = currentQueueItemPath.substring(currentQueueItemPath.lastIndexOf("/") + 1);
	    			if(params[0].arrayQueueItemOperation.get(x).compareTo("delete")==0){
	              		// Deletes are checked the same way as the context-menu delete: a later
	              		// listing must report "No such file or directory".
	              		RunCommand.runSystemReturn("rm -fR " + currentQueueItemArg, true, true, null, null);
	              		rtnInfo = RunCommand.runSystemReturn("ls " + currentQueueItemArg, true, false, null, null);
	  	            		
	  	            	if(rtnInfo!=null){ 
	      	                if(rtnInfo.indexOf("No such file or directory")!=-1){
		      	            	runOnUiThread(new Runnable(){
			  	           	   		public void run(){
			  	           	   			Toast.makeText(system_file_browser.this, currentQueueItem + " Deleted", Toast.LENGTH_LONG).show();
			  	           	   		}
			  	           	   	});
	      	                }else{
	      	                	runOnUiThread(new Runnable(){
	  		           	   	   		public void run(){
	  		           	   	   			Toast.makeText(system_file_browser.this, currentQueueItem + " Not Deleted", Toast.LENGTH_LONG).show();
	  		           	   	   		}
	  		           	   	   	});
	      	                }
	                	}else{
		           	   	   	runOnUiThread(new Runnable(){
	  		           	   		public void run(){
	  		           	   			Toast.makeText(system_file_browser.this, "Error Deleting " + currentQueueItem, Toast.LENGTH_LONG).show();		  		            	   			
	  		           	   		}
	  		           	   	});
	      	    		}
	    			}else if(params[0].arrayQueueItemOperation.get(x).compareTo("copy")==0){
	    				// Copy success means the copied name can be listed in the current folder
	    				// without a missing-file message.
	    				RunCommand.runSystemReturn("cp -fR " + currentQueueItemArg + " " + shellQuote(directory.getCurDirectory()), true, true, null, null);
	    				rtnInfo = RunCommand.runSystemReturn("ls " + shellQuote(directory.getCurDirectory() + currentQueueItemName), true, false, null, null);
         		 			
	    				if(rtnInfo!=null && rtnInfo.indexOf("No such file or directory")==-1){
	    					runOnUiThread(new Runnable(){
		           	   	   		public void run(){
		           	   	   			Toast.makeText(system_file_browser.this, currentQueueItem + " Copied Successfully", Toast.LENGTH_LONG).show();
		           	   	   		}
		           	   	   	});
	           	   	    }else{
	           	   	    	runOnUiThread(new Runnable(){
		           	   	   		public void run(){
		           	   	   			Toast.makeText(system_file_browser.this, currentQueueItem + " Copy Failed", Toast.LENGTH_LONG).show();
		           	   	   		}
		           	   	   	});
	           	   	    }		  		            		  	        
	    			}else if(params[0].arrayQueueItemOperation.get(x).compareTo("move")==0){
	    				// Move is a copy followed by removing the source. The source is removed
	    				// only if the copy can be listed and the source path is not the
	    				// destination itself; otherwise nothing is removed and no message is
	    				// shown.
	    				RunCommand.runSystemReturn("cp -fR " + currentQueueItemArg + " " + shellQuote(directory.getCurDirectory()), true, true, null, null);
	    				rtnInfo = RunCommand.runSystemReturn("ls " + shellQuote(directory.getCurDirectory() + currentQueueItemName), true, false, null, null);
	
	    				if(rtnInfo!=null){
	    					// A file pasted into its own folder is left in place, not deleted.
	    					if(rtnInfo.indexOf("No such file or directory")==-1 && !currentQueueItemPath.equals(directory.getCurDirectory() + currentQueueItemName)){
	    						RunCommand.runSystemReturn("rm -fR " + currentQueueItemArg, true, true, null, null);
	    						runOnUiThread(new Runnable(){
			           	   	   		public void run(){
			           	   	   			Toast.makeText(system_file_browser.this, currentQueueItem + " Moved Successfully", Toast.LENGTH_LONG).show();
			           	   	   		}
			           	   	   	});
	    					}
	    				}
	    			}	    					    			
	    		}	    			
			    queueInfo.clear();
			    return true;
	    	}
	    	return false;
	    }
   
	    @Override
	    protected void onPreExecute() {
	        dialog.setMessage("Exectuing Queue...");
	        dialog.setIndeterminate(true);
	        dialog.show();	        
	    }

	    @Override
	    protected void onPostExecute(final Boolean success) {
	    	// Results are applied only if the progress dialog is still showing; then the folder is
	    	// re-listed, a new adapter installed and the queue label reset from the now cleared
	    	// count.
	    	if (dialog.isShowing()) {	            
	            dialog.dismiss();
	            Toast.makeText(system_file_browser.this, "Queue Complete", Toast.LENGTH_SHORT).show();
	            directory.updateCurrentDirectory();
        	    lvFiles.setAdapter(new DirectoryListAdapter(lvFiles.getContext(), directory));
        	    btnShowQueue.setText("View Queue\nitems(" + queueInfo.intQueueItemCount + ")");			        	
	        }
	    }
	}		
	
	/**
	 * Runs one shell command in the background while a progress dialog shows the script name, then
	 * shows the output, or "error" when the command returned null, in a toast.
	 */
	public class RunScript extends AsyncTask<String,Void,String> {	
		private final ProgressDialog dialog = new ProgressDialog(system_file_browser.this);
		/**
		 * The name is copied from the activity field when the task is created, so later changes to
		 * ScriptName do not affect it.
		 */
		String scriptName = ScriptName;
		
		
		@Override
	    protected String doInBackground(String... params) {
			// The command is the second argument passed to execute.
			String rtnInfo = RunCommand.runSystemReturn(params[1], false, false, null, null);	    	
		    if(rtnInfo != null){
		    	return rtnInfo;	            		                		
		    }			    	
	    	return "error";
	    }
	   
	    @Override
	    protected void onPreExecute() {
	    	dialog.setMessage("Running " + scriptName + "..");
	        dialog.setIndeterminate(true);
	        dialog.show();
	    }

	    @Override
	    protected void onPostExecute(final String result) {
	    	if (dialog.isShowing()) {
	    		Toast.makeText(system_file_browser.this, scriptName + ":\n" + result , Toast.LENGTH_SHORT).show();
	            dialog.dismiss();
	        }
	    }
	}

	/**
	 * Views and the entry for one file row; static so that DirectoryListAdapter, the queue button
	 * and myClickHandler can all fill one.
	 */
	static class ViewHolder{
	    ImageView imgFileType;
	    TextView  txtFileName;
	    TextView  txtPermissions;
	    TextView  txtDateLastModified;
	    TextView  txtSize;
	    TextView  fileDelete;
	    TextView  fileCopy;
	    TextView  fileMove;    
	    ImageView fileRename;
	    ImageView filePermissions;
	    Bitmap imgBitmap;
	    FileInfo fileInfo;
	    
	    /**
	     * Empties the texts, drops the entry and resets the icon to the folder image before a
	     * reused row is filled again.
	     */
	    void clear(){
	    	txtFileName.setText("");
	    	txtPermissions.setText("");
	    	txtDateLastModified.setText("");
	    	txtSize.setText("");
	    	fileInfo = null;
	    	imgFileType.setImageResource(R.drawable.system_file_browser_list_item_img_folder);	    			    				    	
	    }
	}	
	
	/**
	 * Row adapter for the queue list; it reads the static queueInfo, and its row count is the
	 * queue's count.
	 */
	private static class EfficientAdapter extends BaseAdapter{
	    private LayoutInflater mInflater;
    
	    public EfficientAdapter(Context context) {
	        mInflater = LayoutInflater.from(context);
	    }
  
	    public int getCount() {
	        return queueInfo.getCount();
	    }
  
	    public Object getItem(int position){
	        return position;
	    }

	    public long getItemId(int position){
	        return position;
	    }

	    static class ViewHolder{
	        ImageView imgQueueTypeIcon;
	        TextView  tvQueueInfo;
	        TextView  tvQueueOperationType;
	    }
   
	    public View getView(int position, View convertView, ViewGroup parent){
	    	ViewHolder holder=new ViewHolder();
	        if (convertView == null) {
	            convertView = mInflater.inflate(R.layout.system_file_browser_queue_list_item, null);	            
	            holder=new ViewHolder();
	            holder.imgQueueTypeIcon= (ImageView) convertView.findViewById(R.id.system_file_browser_queue_list_item_icon);
	            holder.tvQueueInfo = (TextView) convertView.findViewById(R.id.system_file_browser_queue_list_item_info);
	            holder.tvQueueOperationType = (TextView) convertView.findViewById(R.id.system_file_browser_queue_list_item_operation);
	            convertView.setTag(holder);	    
	        }else{    
	            holder = (ViewHolder) convertView.getTag();      
	        }    	        
   	        
	        // The icon and operation label come from the operation word at the same index as the
	        // path, matched with contains.
	        if(queueInfo.arrayQueueItemOperation.get(position).toString().contains("delete")){
	        	holder.imgQueueTypeIcon.setImageResource(R.drawable.system_file_browser_list_item_img_delete);
	        	holder.tvQueueInfo.setText(queueInfo.arrayQueueItemName.get(position).toString());
	        	holder.tvQueueOperationType.setText("delete");
	        }else if(queueInfo.arrayQueueItemOperation.get(position).toString().contains("copy")){
	        	holder.imgQueueTypeIcon.setImageResource(R.drawable.system_file_browser_list_item_img_copy);
	        	holder.tvQueueInfo.setText(queueInfo.arrayQueueItemName.get(position).toString());
	        	holder.tvQueueOperationType.setText("copy");
	        }else if(queueInfo.arrayQueueItemOperation.get(position).toString().contains("move")){
	        	holder.tvQueueInfo.setText(queueInfo.arrayQueueItemName.get(position).toString());
	        	holder.imgQueueTypeIcon.setImageResource(R.drawable.system_file_browser_list_item_img_move);
	        	holder.tvQueueOperationType.setText("move");
	        }
	                       
	        return convertView;
	    }
	}

	/**
	 * Wraps a string in single quotes for the shell, turning each embedded quote into '\'' so it
	 * closes, adds a literal quote and reopens; "it's" becomes 'it'\''s'.
	 */
	private static String shellQuote(String s) {
	    return "'" + s.replace("'", "'\\''") + "'";
	}

	/**
	 * Hashes the string's bytes in the platform default charset with MD5 and returns lowercase
	 * hex, two digits per byte with a leading zero added where needed, 32 characters in all.
	 * Returns an empty string if MD5 is unavailable.
	 */
	public static final String md5(final String s) {
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest
	                .getInstance("MD5");
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();

	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        for (int i = 0; i < messageDigest.length; i++) {
	            String h = Integer.toHexString(0xFF & messageDigest[i]);
	            while (h.length() < 2) h = "0" + h;
	            hexString.append(h);
	        }
	        return hexString.toString();

	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    return "";
	}	
	
	/**
	 * Handles taps on a row's buttons: it finds the tapped button by id among its siblings and
	 * either queues the row's entry or opens the rename or permissions dialog for it. The entry
	 * name is taken from the row's name text, not from DirectoryInfo.
	 */
	public void myClickHandler(View v){    	
    	final ViewHolder holder=new ViewHolder();
		// Children are read by position, 0 icon, 1 name, 2 permissions, 3 date, 4 size, 5 to 7
		// delete, copy and move, 8 rename, 9 permissions, so the row layout must keep that order.
		RelativeLayout vwParentRow = (RelativeLayout)v.getParent();	      
		holder.imgFileType=(ImageView) vwParentRow.getChildAt(0);
	   	holder.txtFileName=(TextView) vwParentRow.getChildAt(1);
	   	holder.txtDateLastModified=(TextView) vwParentRow.getChildAt(3);
	   	holder.txtPermissions=(TextView) vwParentRow.getChildAt(2);
	   	holder.txtSize=(TextView) vwParentRow.getChildAt(4);
		holder.fileDelete= (TextView)vwParentRow.getChildAt(5);
		holder.fileCopy= (TextView)vwParentRow.getChildAt(6);
		holder.fileMove= (TextView)vwParentRow.getChildAt(7);
		holder.fileRename= (ImageView)vwParentRow.getChildAt(8);
		holder.filePermissions= (ImageView)vwParentRow.getChildAt(9);
		
		// Each id check is separate, so exactly one branch runs as long as the ten children have
		// distinct ids.
		if(v.getId() == holder.fileDelete.getId()){
			queueInfo.arrayQueueItemName.add(directory.getCurDirectory() + holder.txtFileName.getText().toString());
			queueInfo.arrayQueueItemOperation.add("delete");
			queueInfo.intQueueItemCount++;
			btnShowQueue.setText("View Queue\nitems(" + queueInfo.intQueueItemCount + ")");					
			Toast.makeText(this, directory.getCurDirectoryReplaceWhiteSpace() + holder.txtFileName.getText().toString() + " added to queue", Toast.LENGTH_SHORT).show();
		}
		// Copy and move are queued the same way as delete, differing only in the operation word
		// and the toast text.
		if(v.getId() == holder.fileCopy.getId()){
			queueInfo.arrayQueueItemName.add(directory.getCurDirectory() + holder.txtFileName.getText().toString());
			queueInfo.arrayQueueItemOperation.add("copy");
			queueInfo.intQueueItemCount++;
			btnShowQueue.setText("View Queue\nitems(" + queueInfo.intQueueItemCount + ")");			
			Toast.makeText(this, directory.getCurDirectoryReplaceWhiteSpace() + holder.txtFileName.getText().toString() + " added to clipboard", Toast.LENGTH_SHORT).show();
		}				
		if(v.getId() == holder.fileMove.getId()){
			queueInfo.arrayQueueItemName.add(directory.getCurDirectory() + holder.txtFileName.getText().toString());
			queueInfo.arrayQueueItemOperation.add("move");
			queueInfo.intQueueItemCount++;
			btnShowQueue.setText("View Queue\nitems(" + queueInfo.intQueueItemCount + ")");					
			Toast.makeText(this, directory.getCurDirectoryReplaceWhiteSpace() + holder.txtFileName.getText().toString() + " added to clipboard", Toast.LENGTH_SHORT).show();
		}
		if(v.getId() == holder.fileRename.getId()){
			final Dialog dialog = new Dialog(this);
        	dialog.setContentView(R.layout.destination);
	    	final EditText txtDestFile = (EditText) dialog.findViewById(R.id.txtDestFile);
	    	final TextView lblSrcFile = (TextView) dialog.findViewById(R.id.lblSrcFile);	    	
	    	dialog.setTitle("Rename File");
	    	dialog.show();
	    	
	    	lblSrcFile.setText(directory.getCurDirectory() + holder.txtFileName.getText().toString()); 
	    	txtDestFile.setText(holder.txtFileName.getText().toString());  	

	        txtDestFile.setOnKeyListener(new OnKeyListener(){
	        	@Override
	        	public boolean onKey(View v, int keyCode, KeyEvent event) {
	     	       if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER){
	     	    	   String cmd;
	     	    	   
	     	    	   // The rename moves within the current folder, old and new names each
	     	    	   // single-quoted, and is confirmed the same way as the context-menu rename.
	     	    	   cmd = "mv -f " + shellQuote(directory.getCurDirectory() + holder.txtFileName.getText().toString()) +" " + shellQuote(directory.getCurDirectory() + txtDestFile.getText().toString());
	     	            RunCommand.runSystemReturn(cmd, true, true, null, null);
	     	            
	     	            if(String.valueOf(RunCommand.runSystemReturn("ls -al " + shellQuote(directory.getCurDirectory() + holder.txtFileName.getText().toString()), true, false, null, null)).indexOf("No such file or directory")!=-1){
	     	            	Toast.makeText(system_file_browser.this, "File Successfully Renamed", Toast.LENGTH_SHORT).show();
	     	            	directory.updateCurrentDirectory();
	        	            lvFiles.setAdapter(new DirectoryListAdapter(lvFiles.getContext(), directory));
	     	            }else{
	     	            	Toast.makeText(system_file_browser.this, "Error renaming file", Toast.LENGTH_SHORT).show();		     	            	
	     	            }
	     	            
	     	            dialog.dismiss();
	     	            return true;
	     	       }
	     	       return false;
	        }});			
		}
		if(v.getId() == holder.filePermissions.getId()){
			final Dialog dialogPermissions = new Dialog(this);
        	dialogPermissions.setContentView(R.layout.system_file_browser_permissions);
	    	dialogPermissions.setTitle("Permissions");
	    	dialogPermissions.show();
	    	
	    	final TextView lblPermissionFileName = (TextView) dialogPermissions.findViewById(R.id.lblPermissionFileName);
	    	final CheckBox chkPermissionUserRead = (CheckBox) dialogPermissions.findViewById(R.id.chkPermissionUserRead);
	    	final CheckBox chkPermissionUserWrite = (CheckBox) dialogPermissions.findViewById(R.id.chkPermissionUserWrite);
	    	final CheckBox chkPermissionUserExecute = (CheckBox) dialogPermissions.findViewById(R.id.chkPermissionUserExecute);
	    	final CheckBox chkPermissionGroupRead = (CheckBox) dialogPermissions.findViewById(R.id.chkPermissionGroupRead);
	    	final CheckBox chkPermissionGroupWrite = (CheckBox) dialogPermissions.findViewById(R.id.chkPermissionGroupWrite);
	    	final CheckBox chkPermissionGroupExecute = (CheckBox) dialogPermissions.findViewById(R.id.chkPermissionGroupExecute);
	    	final CheckBox chkPermissionOthersRead = (CheckBox) dialogPermissions.findViewById(R.id.chkPermissionOthersRead);
	    	final CheckBox chkPermissionOthersWrite = (CheckBox) dialogPermissions.findViewById(R.id.chkPermissionOthersWrite);
	    	final CheckBox chkPermissionOthersExecute = (CheckBox) dialogPermissions.findViewById(R.id.chkPermissionOthersExecute);
	    	final Button btnPermissionOk = (Button) dialogPermissions.findViewById(R.id.cmdPermissionOk);
	    	
	    	// Checkboxes start from the permission text shown in the row, parsed with the same
	    	// three-character grouping as the context-menu dialog.
	    	char[] tmpBuffer = holder.txtPermissions.getText().toString().toCharArray();
	    	int y = 0;
	    	for(int index = 0; index < tmpBuffer.length; index++){
    		    switch(tmpBuffer[index]){
    			    case 'r':
    				    if(y==0){
    				    	chkPermissionUserRead.setChecked(true);
    				    }else if(y==1){
    					    chkPermissionGroupRead.setChecked(true);
    				    }else{
    					    chkPermissionOthersRead.setChecked(true);
    				    }
    				    break;
    			    case 'w':
    				    if(y==0){
    				    	chkPermissionUserWrite.setChecked(true);
    				    }else if(y==1){
    				    	chkPermissionGroupWrite.setChecked(true);
    				    }else{
        		            chkPermissionOthersWrite.setChecked(true);
		                }
    		    		break;
    		        case 'x':
    		        	if(y==0){
    		                chkPermissionUserExecute.setChecked(true);
    		        	}else if(y==1){
    			    		chkPermissionGroupExecute.setChecked(true);
    		        	}else{
    			    		chkPermissionOthersExecute.setChecked(true);
    		            }
    		            break;
    	        }
	    		
	    		switch(index){
	    			case 2: 
	    				y++;
	    				break;  
	    			case 5:
	    				y++;
	    				break;
	    		}		    		
    	    }
	    	
	    	btnPermissionOk.setOnClickListener(new OnClickListener(){
  		        @Override
				public void onClick(View v){		    			
		    	    // Same decimal-coded octal as the context-menu dialog, e.g. rwxr-xr-x gives
		    	    // 755.
		    	    int permissionCount = 0;		    			

		    	    if(chkPermissionUserRead.isChecked()){
		    		    permissionCount+=400; 
		    	    }

		    	    if(chkPermissionUserWrite.isChecked()){
		    		    permissionCount+=200; 
		    	    }

		    	    if(chkPermissionUserExecute.isChecked()){
		    		    permissionCount+=100;
		    	    }
	
		    	    if(chkPermissionGroupRead.isChecked()){
		    		    permissionCount+=40; 
		    	    }

		    	    if(chkPermissionGroupWrite.isChecked()){
		    		    permissionCount+=20; 
		    	    }

		    	    if(chkPermissionGroupExecute.isChecked()){
		    		    permissionCount+=10;
		    	    }
	
		    	    if(chkPermissionOthersRead.isChecked()){
		    		    permissionCount+=4; 
		    	    }

		    	    if(chkPermissionOthersWrite.isChecked()){
		    		    permissionCount+=2; 
		    	    }

		    	    if(chkPermissionOthersExecute.isChecked()){
		    		    permissionCount+=1;
		    	    }
					
		    	    // For a link row shown as "name -> target" only the part before " ->" is
		    	    // passed to chmod.
		    	    if(holder.txtFileName.getText().toString().indexOf(" ->")!=-1){
		    		    String tmpFileName = holder.txtFileName.getText().toString().substring(0, holder.txtFileName.getText().toString().indexOf(" ->"));		    				
		    		    RunCommand.runSystemReturn("chmod " + String.valueOf(permissionCount) + " " + shellQuote(directory.getCurDirectory() + tmpFileName), true, true, null, null);
		    	    }else{
		    		    RunCommand.runSystemReturn("chmod " + String.valueOf(permissionCount) + " " + shellQuote(directory.getCurDirectory() + holder.txtFileName.getText().toString()), true, true, null, null);
		    	    }
					
		    	    directory.updateCurrentDirectory();
				    lvFiles.setAdapter(new DirectoryListAdapter(lvFiles.getContext(), directory));
				    dialogPermissions.dismiss();
		        }
	    	});
	    	
	    	lblPermissionFileName.setText(holder.txtFileName.getText().toString()); 			
		}		
    }
}
