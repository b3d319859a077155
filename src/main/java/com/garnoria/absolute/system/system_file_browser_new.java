/*
 * Browses the device file system by running shell commands through RunCommand and parsing the
 * long-format listing text they return into one FileInfo per row, which DirectoryListAdapter draws
 * with icons, sizes, checkboxes and cached thumbnails. DirectoryInfo owns the parsed rows, the
 * stack of visited folders used by back navigation and the summed size of regular files. The
 * activity owns a parallel boolean selection array, and every relist replaces it with a fresh
 * all-false array. Copy and move requests gather in the static queueInfo clipboard until
 * DoOperation replays them as cp and rm commands into whatever folder is current at paste time.
 * Paths are built by concatenating the current directory with an entry name, so the current
 * directory string is expected to end with '/', and each path handed to the shell passes through
 * shellQuote first.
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
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.zip.ZipEntry;

/**
 * Several features are gated on the INTENT extra read in onCreate. The context menu, the options
 * menu and opening files on tap only work when that extra equals FB_INTENT_SYSTEM_FILE_BROWSER.
 */
public class system_file_browser_new extends Activity {
	public ListView lvFiles = null;
	public TextView lblCurDirectory = null;
	public TextView lblTotalDirectorySize = null;
	public TextView lblTotalNumFiles = null;
	public ListView lvSystem_File_Browser_Queue = null;
	public ImageView imageViewClearClipboard = null;
	/**
	 * Holds one flag per row of the current listing, indexed by the row's position after the name
	 * sort. It is replaced with a new all-false array on every relist, so checks never survive a
	 * refresh. Select-all, unselect-all and bulk delete start at index 2 because they treat the
	 * first two rows as the "." and ".." entries.
	 */
	boolean[] boolCurrentDirectoryListSelected;
	/**
	 * These are item ids for the long-press context menu. onCreateContextMenu assigns them and
	 * onContextItemSelected switches on them, so the two places must use the same values.
	 */
	private final int FB_OPTION_DELETE = 0;
	private final int FB_OPTION_RENAME = 1;
	private final int FB_OPTION_COPY = 2;
	private final int FB_OPTION_MOVE = 3;
	private final int FB_OPTION_PERMISSIONS = 4;
	private final int FB_OPTION_SEND = 5;
	/**
	 * These are positions in the gallery strip of action icons. The gallery click handler compares
	 * the tapped position against these values, so they must follow the order in which the gallery
	 * adapter supplies its items.
	 */
	private final int IMAGE_ADAPTER_CREATE_NEW_FILE = 0;
	private final int IMAGE_ADAPTER_CREATE_NEW_FOLDER = 1;
	private final int IMAGE_ADAPTER_DELETE_FILES = 2;
	private final int IMAGE_ADAPTER_COPY_FILES = 3;
	private final int IMAGE_ADAPTER_MOVE_FILES = 4;
	private final int IMAGE_ADAPTER_PASTE_FILES = 5;
	private final int IMAGE_ADAPTER_VIEW_CLIPBOARD = 6;
	private final int IMAGE_ADAPTER_EMAIL_FILES = 7;
	private final int IMAGE_ADAPTER_COMPRESS_FILES = 8;
	private String ScriptName = null;
	Dialog dialogOptionsItemSelected = null;
	EditText dialogEditSFB_Create_File = null;
	SharedPreferences prefs;
	public Gallery galleryMenu = null;
	/**
	 * The value the INTENT extra must carry for the full browser behaviour: the context menu, the
	 * options menu and opening files by type.
	 */
	private final int FB_INTENT_SYSTEM_FILE_BROWSER = 4;
	int curIndex = 0;
	/**
	 * Stays -1 until onCreate copies the launching intent's INTENT extra into it. While it is -1,
	 * neither menu is built and tapping a file does nothing.
	 */
	private int FB_INTENT = -1;
	String[] rtnInstallInfo = null;
	public boolean isCachingImages = false;
	/**
	 * Caches the child views of one file row so getView can skip findViewById when a row is
	 * recycled. The holder is stored as the row view's tag.
	 */
	static class ViewHolder {
		FileInfo fileInfo = null;
		ImageView imgFileType = null;
		TextView txtFileName = null;
		TextView txtPermissions = null;
		TextView txtDateLastModified = null;
		TextView txtSize = null;
		CheckBox chkBoxSelected = null;
		
		/**
		 * Blanks the texts, drops the bound FileInfo and restores the folder image.
		 */
		void clear() { // clear all the text views
			txtFileName.setText("");
			txtPermissions.setText("");
			txtDateLastModified.setText("");
			txtSize.setText("");
			fileInfo = null;
			imgFileType.setImageResource(R.drawable.system_file_browser_list_item_img_folder);
		}
	}
	/**
	 * Acts as the clipboard: entry i of arrayQueueItemName is a full path and entry i of
	 * arrayQueueItemOperation is "copy", "move" or "delete". intQueueItemCount is a separate
	 * counter, not the list size, so every caller that adds or removes an entry increments or
	 * decrements it by hand to keep all three in step.
	 */
	public class QueueInfo {
		ArrayList<String> arrayQueueItemName = new ArrayList<String>();
		ArrayList<String> arrayQueueItemOperation = new ArrayList<String>();
		public int intQueueItemCount = 0;
		
		/**
		 * Returns the hand-maintained counter, which the queue adapter and DoOperation use as the
		 * number of entries.
		 */
		int getCount() {
			return intQueueItemCount;
		}
		
		/**
		 * Empties both lists and resets the counter together, so the three stay consistent.
		 */
		void clear() {
			arrayQueueItemName.clear();
			arrayQueueItemOperation.clear();
			intQueueItemCount=0;
		}
	}
	/**
	 * Stores one parsed listing row, with every field kept as the text taken from the listing.
	 * Size is parsed into a number only where needed. strFilePath is the directory the row was
	 * listed in, including its trailing slash, and strFileType holds the first character of the
	 * mode string: "d", "-", "l" or "c".
	 */
	public class FileInfo {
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
		
		public FileInfo() {
		}
		
		public String getFileName() {
			return strFileName;
		}
		
		public void setFileName(String fileName) {
			strFileName = fileName;
		}
		
		public String getFilePath() {
			return strFilePath;
		}
		
		public void setFilePath(String filePath) {
			strFilePath = filePath;
		}
		
		public String getFilePermissions() {
			return strFilePermissions;
		}
		
		public void setFilePermissions(String filePermissions) {
			strFilePermissions = filePermissions;
		}
		public String getFileOwner() {
			return strFileOwner;
		}
		
		public void setFileOwner(String fileOwner) {
			strFileOwner = fileOwner;
		}
		
		public String getFileLinks() {
			return strFileLinks;
		}
		
		public void setFileLinks(String fileLinks) {
			strFileLinks = fileLinks;
		}
		
		public String getFileGroup() {
			return strFileGroup;
		}
		
		public void setFileGroup(String fileGroup) {
			strFileGroup = fileGroup;
		}
		
		public String getFileSize() {
			return strFileSize;
		}
		
		public void setFileSize(String fileSize) {
			strFileSize = fileSize;
		}
		
		public String getFileLastModified() {
			return strFileLastModified;
		}
		
		public void setFileLastModified(String fileLastModified) {
			strFileLastModified = fileLastModified;
		}
		
		public String getFileType() {
			return strFileType;
		}
		
		public void setFileType(String fileType) {
			strFileType = fileType;
		}
		
		public boolean getIsFile() {
			return isFile;
		}
		
		public void setIsFile(boolean isfile) {
			isFile = isfile;
		}
	}

	/**
	 * Holds the state of the directory being shown: the sorted rows, their count, the total size
	 * of regular files, the current and root paths, and the navigation stack alDirectoryCache. The
	 * adapter reads rows by position, and the activity's selection array is sized from the count
	 * each time a listing is taken.
	 */
	public class DirectoryInfo {
		/**
		 * Records previously visited directories. updateDirectory pushes the directory being left
		 * before switching, and goBack lists the top entry and then pops it. The constructor seeds
		 * it with the start directory, so navigating one level down leaves two copies of the start
		 * directory here.
		 */
		private ArrayList<String> alDirectoryCache = new ArrayList<String>();
		private ArrayList<FileInfo> alCurrentDirectoryFileInfo = new ArrayList<FileInfo>();
		private int intCurrentDirectoryFileCount = 0;
		private String strCurrentDirectory;
		private String strRootDirectory;
		/**
		 * Sums the sizes of "-" rows only, so directories, links and devices add nothing.
		 * getDirectoryList resets it to zero before each sum.
		 */
		private long longCurrentDirectoryFileSize = 0;
		private boolean boolBulkDelete = false;
		private boolean boolBulkCopyMove = false;
		private boolean boolIsZip = false;
		
		/**
		 * Lists the start directory at once so the adapter has rows. The size is then zeroed after
		 * the listing, so it reads 0 until the next listing call, which is why onCreate calls
		 * updateCurrentDirectory before showing totals. The constructor does not resize the
		 * activity's selection array.
		 */
		private DirectoryInfo(String currentDirectory) {
			strCurrentDirectory = currentDirectory;
			alDirectoryCache.add(strCurrentDirectory);
			getDirectoryList(
					strCurrentDirectory);
			// This is the folder where back navigation stops. Once the current directory equals
			// it, onBackPressed finishes the activity instead of going back.
			strRootDirectory = currentDirectory;
			longCurrentDirectoryFileSize = 0;
		}
		
		public String getRootDirectory() {
			return strRootDirectory;
		}
		
		/**
		 * Does nothing when the stack is empty, so extra pops are harmless.
		 */
		public void removeLastDirectory() {
			if (alDirectoryCache.size()>0)
				alDirectoryCache.remove(alDirectoryCache.size()-1);
		}
		
		public int getDirectoryCacheCount() {
			return alDirectoryCache.size();
		}
		
		/**
		 * Returns the top of the stack only when it holds more than one entry; otherwise it
		 * returns the root. For example, with the stack [/sdcard/] the result is /sdcard/, and
		 * with [/sdcard/, /sdcard/, /sdcard/a/] it is /sdcard/a/.
		 */
		public String getLastDirectory() {
			return alDirectoryCache.size() > 1 ? alDirectoryCache.get(alDirectoryCache.size() - 1)
												: strRootDirectory;
		}
		
		/**
		 * The top entry is listed and made current before it is popped. Popping first would return
		 * to the folder two levels up. For example, with the stack [/s/, /s/, /s/a/] and current
		 * /s/a/b/, the result is current /s/a/ and stack [/s/, /s/].
		 */
		public void goBack() {
			alCurrentDirectoryFileInfo.clear();
			intCurrentDirectoryFileCount = getDirectoryList(getLastDirectory());
			boolCurrentDirectoryListSelected = new boolean[intCurrentDirectoryFileCount];
			setCurDirectory(getLastDirectory());
			removeLastDirectory();
		}
		public boolean getBulkDelete() {
			return boolBulkDelete;
		}
		public void setBulkDelete(boolean bool) {
			boolBulkDelete = bool;
		}
		public boolean getBulkCopyMove() {
			return boolBulkCopyMove;
		}
		public void setBulkCopyMove(boolean bool) {
			boolBulkCopyMove = bool;
		}
		public int getDirectoryFileCount() {
			return intCurrentDirectoryFileCount;
		}
		
		public long getDirectoryFileSize() {
			return longCurrentDirectoryFileSize;
		}
		
		public FileInfo getFileInfo(int position) {
			return alCurrentDirectoryFileInfo.get(position);
		}
		
		/**
		 * Replaces the rows with a list built elsewhere and marks the listing as zip content. The
		 * old list object is emptied before the swap. The selection array is left at its old
		 * length.
		 */
		public void setFileInfo(ArrayList<FileInfo> _fileInfo) {
			alCurrentDirectoryFileInfo.clear();
			alCurrentDirectoryFileInfo = _fileInfo;
			boolIsZip = true;
			intCurrentDirectoryFileCount = _fileInfo.size();
		}
		
		/**
		 * Relists the same directory and resets every selection, leaving the navigation stack
		 * alone. After a shell command changes the folder, this is followed by a new adapter,
		 * because the adapter copies the row count when it is built.
		 */
		public void updateCurrentDirectory() {
			alCurrentDirectoryFileInfo.clear();
			intCurrentDirectoryFileCount = getDirectoryList(strCurrentDirectory);
			boolCurrentDirectoryListSelected = new boolean[intCurrentDirectoryFileCount];
		}
		/**
		 * Puts a backslash before each space, for example "/sdcard/My Files/" becomes "/sdcard/My\
		 * Files/". The result is used only for messages and the font preview; shell commands use
		 * shellQuote instead.
		 */
		public String getCurDirectoryReplaceWhiteSpace() {
			return strCurrentDirectory.replaceAll(" ", "\\\\ ");
		}
		public String getCurDirectory() {
			return strCurrentDirectory;
		}
		
		public void setCurDirectory(String strPath) {
			strCurrentDirectory = strPath;
		}
		
		/**
		 * The order matters. The old current directory is pushed before strPath is listed, and
		 * strCurrentDirectory is set last.
		 */
		public void updateDirectory(String strPath) { // Add the current directory to the cache. Then, call the getDirectoryList(String strPath) function to update the current directory info.
			alCurrentDirectoryFileInfo.clear();
			alDirectoryCache.add(strCurrentDirectory);
			intCurrentDirectoryFileCount = getDirectoryList(strPath);
			boolCurrentDirectoryListSelected = new boolean[intCurrentDirectoryFileCount];
			setCurDirectory(strPath);
		}
		
		/**
		 * Parses the listing text line by line and appends the rows to alCurrentDirectoryFileInfo
		 * without clearing it, so callers clear first. It returns the number of rows added. If
		 * RunCommand returns null, it returns 0 and adds nothing.
		 */
		public int getDirectoryList(String strPath) {
			longCurrentDirectoryFileSize = 0;
			String strTempFileList = RunCommand.getDirectoryList(shellQuote(strPath));
			String[] straTempFileList = null;
			int intFileCount = 0;
			String tmpFile = null;
			if (strTempFileList != null) {
				straTempFileList = strTempFileList.split("\n");
				FileInfo fInfo = null;
				String[] dateFileFolder = null;
				for (String aStraTempFileList : straTempFileList) {
					fInfo = new FileInfo();
					tmpFile = aStraTempFileList;
					// Directory and file lines are split into six fields: mode, links, owner,
					// group, size and the rest. The rest must hold at least four
					// whitespace-separated parts (two date parts, a time part, then the name). For
					// example, "-rw-r--r-- 1 system system 2048 M D T notes.txt" gives type "-",
					// permissions "rw-r--r--", size 2048, modified "M_D_T" and name "notes.txt".
					if (tmpFile.startsWith("d")||tmpFile.startsWith("-")) { // check for directory or file
						dateFileFolder = tmpFile.split("\\s+", 6);
						fInfo.setFileType(dateFileFolder[0].substring(0,1));
						fInfo.setFilePermissions(dateFileFolder[0].substring(1));
						fInfo.setFileLinks(dateFileFolder[1].toString());
						fInfo.setFileOwner(dateFileFolder[2].toString());
						fInfo.setFileGroup(dateFileFolder[3].toString());
						fInfo.setFileSize(dateFileFolder[4].toString());
						if (tmpFile.startsWith("-")) {
							// Only regular files add to the directory total. A size that is not a
							// number throws NumberFormatException here.
							longCurrentDirectoryFileSize += Long.parseLong(fInfo.getFileSize());
							fInfo.setIsFile(true);
						} else {
							fInfo.setIsFile(false);
						}
						// Because of the split limit of 3, the third piece keeps the time together
						// with the whole name. The name is everything after that piece's first
						// space, so names that contain spaces survive intact.
						String[] strtemp = dateFileFolder[5].toString().split("\\s+", 3);
						fInfo.setFileLastModified(strtemp[0].toString() + "_" + strtemp[1].toString() + "_" + strtemp[2].toString().substring(0, strtemp[2].indexOf(' ')));
						fInfo.setFileName(strtemp[2].substring(strtemp[2].indexOf(' ')+1));
						fInfo.setFilePath(strPath);
						alCurrentDirectoryFileInfo.add(fInfo);
						intFileCount++;
					} else if (tmpFile.startsWith("l")) {
						// Symbolic link; links whose target is a path are listed as directories.
						dateFileFolder = tmpFile.split("\\s+", 6);
						// Links are parsed like files, so the name first reads as "link ->
						// target".
						fInfo.setFileType(dateFileFolder[0].substring(0,1));
						fInfo.setFilePermissions(dateFileFolder[0].substring(1));
						fInfo.setFileLinks(dateFileFolder[1].toString());
						fInfo.setFileOwner(dateFileFolder[2].toString());
						fInfo.setFileGroup(dateFileFolder[3].toString());
						fInfo.setFileSize(dateFileFolder[4].toString());
						
						String[] strtemp = dateFileFolder[5].toString().split("\\s+", 3);
						fInfo.setFileLastModified(strtemp[0].toString() + "_" + strtemp[1].toString() + "_" + strtemp[2].toString().substring(0, strtemp[2].indexOf(' ')));
						fInfo.setFileName(strtemp[2].substring(strtemp[2].indexOf(' ')+1));
						// A target containing '/' turns the row into a directory and cuts the name
						// before " ->". For example, "sdcard -> /mnt/sdcard" becomes directory
						// "sdcard". A target without '/' keeps type "l" and the full " -> target"
						// text in the name.
						if (fInfo.getFileName().indexOf('/') != -1) {
							fInfo.setFileType("d");
							fInfo.setFileName(fInfo.getFileName().substring(0, fInfo.getFileName().indexOf(" ->")));
						}
						fInfo.setFilePath(strPath);
						alCurrentDirectoryFileInfo.add(fInfo);
						intFileCount++;
					} else if (tmpFile.startsWith("c")) { // character device
						/*------------ Ls Listing for character listing is odd and requires additional parsing to be accurate ----------*/
						dateFileFolder = tmpFile.split("\\s+", 5);
						// Device lines carry "major, minor" where a size would be, so the rest is
						// split again into six parts. For example, "crw-rw-rw- 1 root root 1, 3 M
						// D T null" gives size "1,3", modified "M_D_T" and name "null".
						fInfo.setFileType(dateFileFolder[0].substring(0,1));
						fInfo.setFilePermissions(dateFileFolder[0].substring(1));
						fInfo.setFileLinks(dateFileFolder[1].toString());
						fInfo.setFileOwner(dateFileFolder[2].toString());
						fInfo.setFileGroup(dateFileFolder[3].toString());
						String[] strtemp = dateFileFolder[4].toString().split("\\s+", 6);
						fInfo.setFileSize(strtemp[0] + strtemp[1]);
						fInfo.setFileLastModified(strtemp[2].toString() + "_" + strtemp[3].toString() + "_" + strtemp[4].toString());
						fInfo.setFileName(strtemp[5]);
						fInfo.setFilePath(strPath);
						alCurrentDirectoryFileInfo.add(fInfo);
						intFileCount++;
					} else {
						// Any other line, such as a block device, a socket, a total line or a
						// blank line, fills a placeholder that is never added to the list or
						// counted, so the line is dropped.
						fInfo.setFileType("-");
						fInfo.setFilePermissions("rwxrwxrwx");
						fInfo.setFileLinks("1");
						fInfo.setFileOwner("1");
						fInfo.setFileGroup("1");
						fInfo.setFileSize("0");
						fInfo.setFileLastModified("0_0_0");
						fInfo.setFileName("error");
					}
				}
				
				// Sorts rows case-insensitively by name after parsing. Row positions, selection
				// indices and adapter positions all refer to this sorted order, and it is what
				// places "." and ".." first in typical listings.
				Collections.sort(alCurrentDirectoryFileInfo, new Comparator<FileInfo>() {
					@Override
					public int compare(FileInfo o1, FileInfo o2) {
						return o1.getFileName().compareToIgnoreCase(o2.getFileName());
					}
				});
				return intFileCount;
			} else {
				return intFileCount;
			}
		}
	}

	/**
	 * Draws the rows of a DirectoryInfo. fCount is copied at construction, so after any relist the
	 * code builds a new adapter rather than notifying this one.
	 */
	public class DirectoryListAdapter extends BaseAdapter {
		int fCount = 0; 
		private Context mContext = null;
		ViewHolder holder;
		DirectoryInfo currentDirectoryInfo;
		int curPosition = 0;
		int cacheImageCount = 0;


		DirectoryListAdapter(Context context, DirectoryInfo directoryInfo) {
			mContext = context;
			currentDirectoryInfo = directoryInfo;
			fCount = directoryInfo.getDirectoryFileCount(); // get the entire file count
			cacheImageCount = 0;
		}

		public int getCount() {
			return fCount;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		ImageView testy;
		
		/**
		 * Binds one row: it fills the texts, restores the check state, then picks the colour,
		 * icon, visibility and thumbnail from the type and extension. Recycled rows carry the
		 * previous row's settings, so each branch resets the fields it uses.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			curPosition = position;
			if (convertView == null) { // no view to recycle, inflate a new row
				LayoutInflater li = LayoutInflater.from(mContext);
				convertView = li.inflate(R.layout.system_file_browser_list_item,parent, false);
				holder = new ViewHolder();
				holder.imgFileType = (ImageView)convertView.findViewById(R.id.system_file_browser_list_item_imageview_file_type);
				holder.txtFileName = (TextView) convertView.findViewById(R.id.system_file_browser_list_item_textview_file_name);
				holder.txtDateLastModified = (TextView) convertView.findViewById(R.id.system_file_browser_list_item_textview_file_last_modified);
				holder.txtPermissions = (TextView) convertView.findViewById(R.id.system_file_browser_list_item_textview_file_permissions);
				holder.txtSize = (TextView) convertView.findViewById(R.id.system_file_browser_list_item_textview_file_size);
				holder.chkBoxSelected = (CheckBox) convertView.findViewById(R.id.system_file_browser_list_item_checkbox_select_file);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// The lookups below read the activity's directory field rather than
			// currentDirectoryInfo. Every adapter in this activity is built from that same field,
			// so both name the same object.
			holder.fileInfo = currentDirectoryInfo.getFileInfo(position);
			holder.txtFileName.setText(holder.fileInfo.getFileName());
			holder.txtPermissions.setText(holder.fileInfo.getFilePermissions());
			holder.txtDateLastModified.setText(holder.fileInfo.getFileLastModified());
			holder.txtSize.setText(holder.fileInfo.getFileSize());
			holder.imgFileType.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
			holder.imgFileType.setVisibility(View.VISIBLE);
			holder.imgFileType.setTag("empty");
			// A new listener is attached on each bind because recycled rows change position. Each
			// listener captures its own final position and toggles that flag.
			holder.chkBoxSelected.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (boolCurrentDirectoryListSelected[position])
						boolCurrentDirectoryListSelected[position] = false;
					else
						boolCurrentDirectoryListSelected[position] = true;
				}  
			});
			
			// The check state comes from the flag array, not from the recycled CheckBox, so
			// scrolling does not carry checks between rows.
			if (boolCurrentDirectoryListSelected[position]) // was this item checked?
				holder.chkBoxSelected.setChecked(true);
			else
				holder.chkBoxSelected.setChecked(false);
			
			// Shows the box again in case the recycled view last showed "." or "..", which hide
			// it.
			if (holder.chkBoxSelected.getVisibility() == CheckBox.GONE)
				holder.chkBoxSelected.setVisibility(View.VISIBLE);
			
			// Directories get yellow names. "." shows as REFRESH and ".." as GO BACK, with their
			// details and checkbox hidden, so neither entry can be checked by the user.
			if (holder.fileInfo.getFileType().compareTo("d") == 0) {
				holder.txtFileName.setTextColor(Color.YELLOW);
				
				if (holder.fileInfo.getFileName().compareTo(".") == 0) {
					holder.txtDateLastModified.setVisibility(View.GONE);
					holder.txtPermissions.setVisibility(View.GONE);
					holder.txtSize.setVisibility(View.GONE);
					holder.chkBoxSelected.setVisibility(View.GONE);
					holder.txtFileName.setText("REFRESH");
					holder.imgFileType.setImageResource(R.drawable.system_list_item_image_reload);
				} else if (holder.fileInfo.getFileName().compareTo("..") == 0) {
					holder.txtDateLastModified.setVisibility(View.GONE);
					holder.txtPermissions.setVisibility(View.GONE);
					holder.txtSize.setVisibility(View.GONE);
					holder.chkBoxSelected.setVisibility(View.GONE);
					holder.imgFileType.setImageResource(R.drawable.system_list_item_image_go_back);
					holder.txtFileName.setText("GO BACK");
				} else {
					holder.imgFileType.setImageResource(R.drawable.system_list_item_image_folder);
					holder.txtDateLastModified.setVisibility(View.GONE);
					holder.txtPermissions.setVisibility(View.VISIBLE);
					holder.txtSize.setVisibility(View.GONE);
				}
			} else if (holder.fileInfo.getFileType().compareTo("l") == 0) {
				holder.txtDateLastModified.setVisibility(View.GONE);
				holder.txtPermissions.setVisibility(View.VISIBLE);
				holder.txtSize.setVisibility(View.GONE);
			} else {
				// Uses integer division, with thresholds that are strictly greater-than. For
				// example, 5,000,000 shows as "4 mB", 2048 as "2 kB", and 1024 stays "1024 B". A
				// device size such as "1,3" fails to parse and shows "0b".
				long _longFileSize = 0;
				try {
					_longFileSize = Long.valueOf(holder.fileInfo.getFileSize());
					
					if (_longFileSize > 1048576) {
						_longFileSize = _longFileSize / 1024 / 1024;
						holder.txtSize.setText(String.valueOf(_longFileSize) + " mB");
					} else if (_longFileSize > 1024) {
						_longFileSize = _longFileSize / 1024;
						holder.txtSize.setText(String.valueOf(_longFileSize) + " kB");
					}  else if (_longFileSize == -1) {
						holder.txtSize.setText("0b");
					} else
						holder.txtSize.setText(String.valueOf(_longFileSize) + " B");
					
				} catch (NumberFormatException e) {
					holder.txtSize.setText("0b");
				}

				if (directory.getFileInfo(position).getFileName().endsWith(".apk")) {
					holder.txtFileName.setTextColor(Color.GREEN);
					holder.imgFileType.setImageResource(R.drawable.system_list_item_image_apk);
				} else if (directory.getFileInfo(position).getFileName().toLowerCase().endsWith(".png") ||
							directory.getFileInfo(position).getFileName().toLowerCase().endsWith(".jpg") ||
							directory.getFileInfo(position).getFileName().toLowerCase().endsWith(".jpeg")) {
					holder.txtFileName.setTextColor(Color.rgb(173, 216,  230)); // light blue
					if (directory.getFileInfo(position).getFileName().toLowerCase().endsWith(".png"))
						holder.imgFileType.setImageResource(R.drawable.system_list_item_image_png_file);
					else if (directory.getFileInfo(position).getFileName().toLowerCase().endsWith(".jpg") ||
							directory.getFileInfo(position).getFileName().toLowerCase().endsWith(".jpeg"))
						holder.imgFileType.setImageResource(R.drawable.system_list_item_image_jpg_file);
					
					holder.imgFileType.setBackgroundColor(Color.TRANSPARENT);
					
					// Thumbnails are skipped while the list is flinging. The cache name is the MD5
					// of the current directory plus the file name, with ".jpg" added, inside the
					// app cache directory. An existing cached file is decoded here on the UI
					// thread.
					if (!isFlinging) {
						String cacheImage = md5(directory.getCurDirectory()+directory.getFileInfo(position).getFileName())+".jpg";
						File cacheImageFile = new File(getCacheDir(),cacheImage);

						if (cacheImageFile.exists()) {
							Bitmap bitmapCached = BitmapFactory.decodeFile(getCacheDir().getAbsolutePath()+"/"+cacheImage);
							holder.imgFileType.setImageBitmap(bitmapCached);
						} else {
							if (!isFlinging){
								// The tag records which cache image was requested for this view,
								// replacing the "empty" tag set above, before the file is queued
								// with the image loader.
								holder.imgFileType.setTag(cacheImage);
								systemFileBrowserImageLoader.queueImage(new File(directory.getCurDirectory(), directory.getFileInfo(position).getFileName()), cacheImage, getCacheDir(), holder.imgFileType);
							}
						}
					}
				} else if (directory.getFileInfo(position).getFileName().endsWith(".mp3")) {
					holder.txtFileName.setTextColor(Color.GRAY);
					holder.imgFileType.setImageResource(R.drawable.system_list_item_image_music_file);
				} else if (directory.getFileInfo(position).getFileName().endsWith(".mp4")) {
					holder.txtFileName.setTextColor(Color.GRAY);
					holder.imgFileType.setImageResource(R.drawable.system_list_item_image_mp4);
				} else if (directory.getFileInfo(position).getFileName().endsWith(".zip")) {
					holder.txtFileName.setTextColor(Color.RED);
					holder.imgFileType.setImageResource(R.drawable.system_list_item_image_zip_file);
				} else if (directory.getFileInfo(position).getFileName().endsWith(".ttf")) {
					holder.txtFileName.setTextColor(Color.MAGENTA);
					holder.imgFileType.setImageResource(R.drawable.system_list_item_image_ttf_file);
				} else if (directory.getFileInfo(position).getFileName().endsWith(".db")) {
					holder.txtFileName.setTextColor(Color.DKGRAY);
					holder.imgFileType.setImageResource(R.drawable.system_list_item_image_database_file);
				} else if (directory.getFileInfo(position).getFileName().endsWith(".3gp")) {
					holder.txtFileName.setTextColor(Color.GRAY);
					holder.imgFileType.setImageResource(R.drawable.system_list_item_image_3gp_file);
				} else if (directory.getFileInfo(position).getFileName().endsWith(".htm") || directory.getFileInfo(position).getFileName().endsWith(".html")) {
					holder.txtFileName.setTextColor(Color.WHITE);
					holder.imgFileType.setImageResource(R.drawable.system_list_item_image_html_file);
				} else if (directory.getFileInfo(position).getFileName().endsWith(".wav")) {
					holder.txtFileName.setTextColor(Color.GRAY);
					holder.imgFileType.setImageResource(R.drawable.system_list_item_image_wav_file);
				} else if (directory.getFileInfo(position).getFileName().endsWith(".bmp")) {
					holder.imgFileType.setImageResource(R.drawable.system_list_item_image_bmp_file);
					holder.txtFileName.setTextColor(Color.rgb(173, 216,  230)); // light blue
				} else if (directory.getFileInfo(position).getFileName().endsWith(".jar")) {
					holder.txtFileName.setTextColor(Color.DKGRAY);
					holder.imgFileType.setImageResource(R.drawable.system_list_item_image_jar_file);
				} else if (directory.getFileInfo(position).getFileName().endsWith(".ogg")) {
					holder.txtFileName.setTextColor(Color.GRAY);
					holder.imgFileType.setImageResource(R.drawable.system_list_item_image_ogg_file);
				} else if (directory.getFileInfo(position).getFileName().endsWith(".tgz")) {
					holder.txtFileName.setTextColor(Color.RED);
					holder.imgFileType.setImageResource(R.drawable.system_list_item_image_tgz_file);
				} else {
					holder.txtFileName.setTextColor(Color.WHITE);
					holder.imgFileType.setImageResource(R.drawable.system_list_item_image_text_file);
				}
				
				holder.txtDateLastModified.setVisibility(View.VISIBLE);
				holder.txtPermissions.setVisibility(View.VISIBLE);
				holder.txtSize.setVisibility(View.VISIBLE);
				
			}
			return convertView;
		}
	}
	

	/**
	 * Draws the clipboard rows. It is a static class, so it reads the static queueInfo directly,
	 * and getCount returns that queue's counter.
	 */
	private static class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		
		public EfficientAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
		}
		
		public int getCount() {
			return queueInfo.getCount();
		}	
		
		public Object getItem(int position) {
			return position;
		}	
		
		public long getItemId(int position) {
			return position;
		}	
		
		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid unneccessary calls
			// to findViewById() on each row.
			ViewHolder holder = null;
			
			// When convertView is not null, we can reuse it directly, there is no need
			// to re-inflate it. We only inflate a new View when the view supplied by ListView is null.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.system_file_browser_queue_list_item, null);
				// Creates a ViewHolder and store references to the children views
				// we want to bind data to.
				holder = new ViewHolder();
				holder.imgQueueTypeIcon = (ImageView) convertView.findViewById(R.id.system_file_browser_queue_list_item_icon);
				holder.tvQueueInfo = (TextView) convertView.findViewById(R.id.system_file_browser_queue_list_item_info);
				holder.tvQueueOperationType = (TextView) convertView.findViewById(R.id.system_file_browser_queue_list_item_operation);
				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextViews.
				holder = (ViewHolder) convertView.getTag();
			}
			// Bind the data efficiently with the holder.
			if (queueInfo.arrayQueueItemOperation.get(position).toString().contains("delete")) {
				holder.imgQueueTypeIcon.setImageResource(R.drawable.system_list_item_image_delete_files);
				holder.tvQueueInfo.setText(queueInfo.arrayQueueItemName.get(position).toString());
				holder.tvQueueOperationType.setText("delete");
			} else if (queueInfo.arrayQueueItemOperation.get(position).toString().contains("copy")) {
				holder.imgQueueTypeIcon.setImageResource(R.drawable.system_list_item_image_copy_file);
				holder.tvQueueInfo.setText(queueInfo.arrayQueueItemName.get(position).toString());
				holder.tvQueueOperationType.setText("copy");
			} else if (queueInfo.arrayQueueItemOperation.get(position).toString().contains("move")) {
				holder.tvQueueInfo.setText(queueInfo.arrayQueueItemName.get(position).toString());
				holder.imgQueueTypeIcon.setImageResource(R.drawable.system_list_item_image_move_file);
				holder.tvQueueOperationType.setText("move");
			}
			return convertView;
		}
		
		static class ViewHolder {
			ImageView imgQueueTypeIcon;
			TextView tvQueueInfo;
			TextView tvQueueOperationType;
		}
	}

	
	public static boolean OperationResult = false;
	/**
	 * Kept static so the clipboard outlives a single activity instance. It is also handed over in
	 * onRetainNonConfigurationInstance, and DoOperation clears it after a paste.
	 */
	public static QueueInfo queueInfo;

	/**
	 * Shows a search dialog for the current directory. A worker thread matches names in the
	 * current listing by case-insensitive substring and can also search each subfolder through
	 * RunCommand.FindFileIncludeSubFolders. Each result is stored as "name\nPath:...\nSize:...",
	 * and that layout is parsed back when a result is tapped. Returning false leaves the request
	 * unhandled by the framework.
	 */
	public boolean onSearchRequested() {
		final Dialog dialogFileSearch = new Dialog(this);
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
		txtviewRootLocation.setText(directory.getCurDirectory());
		final ArrayList<String> arrayFoundFiles = new ArrayList<String>();
		final ArrayAdapter<String> arrayAdapterFoundFiles = new ArrayAdapter<String>(this, R.layout.system_file_browser_search_list_item, arrayFoundFiles);
	    lstviewFoundFiles.setAdapter(arrayAdapterFoundFiles);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new search replaces the results of the last one.
				arrayAdapterFoundFiles.clear();
				// The progress dialog is shown only for a non-empty pattern, but the dismiss at
				// the end is posted in every case.
				final ProgressDialog contentDialog = new ProgressDialog(system_file_browser_new.this);
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (edtSearchPattern.length() > 0) {
							final String strSearchPattern = edtSearchPattern.getText().toString().toLowerCase();
							runOnUiThread(new Runnable() {
								public void run() {
									contentDialog.setMessage("Searching...");
									contentDialog.setIndeterminate(true);
									contentDialog.show();
								}
							});
							// Walks the current listing from the worker thread. Each match is
							// added to the adapter through runOnUiThread, because the adapter's
							// list may only change on the UI thread.
							for (int x = 0; x < directory.getDirectoryFileCount(); x++) {
								if (directory.getFileInfo(x).getFileName().toLowerCase().contains(strSearchPattern)) {
									// Results go into the list on the UI thread, which the adapter tells the list of.
									final String strFoundFile = directory.getFileInfo(x).getFileName()+
											"\nPath:" + directory.getFileInfo(x).getFilePath() +
											"\nSize:" + directory.getFileInfo(x).getFileSize() +
											"\nPermissions:" + directory.getFileInfo(x).getFilePermissions();
									
									runOnUiThread(new Runnable() {
										public void run() {
											arrayAdapterFoundFiles.add(strFoundFile);
											if (lstviewFoundFiles.getVisibility() == ListView.GONE)
												lstviewFoundFiles.setVisibility(ListView.VISIBLE);
											lstviewFoundFiles.invalidateViews();
										}
									});
								}
								// With subfolders included, every directory row except "." and
								// ".." is searched from filePath plus name plus "/". The matches
								// are gathered off the UI thread and added in one UI-thread batch
								// per row.
								if (chkboxIncludeSubFolders.isChecked()) {
									final ArrayList<String> arrayFoundInFolder = new ArrayList<String>();
									if (directory.getFileInfo(x).getFileType().compareTo("d")==0 && directory.getFileInfo(x).getFileName().compareTo("..") != 0 && directory.getFileInfo(x).getFileName().compareTo(".")!=0) {
										final int intPos = x;
										runOnUiThread(new Runnable() {
											public void run() {
												contentDialog.setMessage("Searching in\n" + directory.getFileInfo(intPos).getFilePath() + directory.getFileInfo(intPos).getFileName()+"/");
											}
										});
										ArrayList<RunCommand.FileInfo> tmpList = RunCommand.FindFileIncludeSubFolders(directory.getFileInfo(intPos).getFilePath()+directory.getFileInfo(intPos).getFileName()+"/", "*", strSearchPattern);
										for (RunCommand.FileInfo tmp : tmpList) {
											arrayFoundInFolder.add(tmp.getFileName()+
													"\nPath:" + tmp.getFilePath() +
													"\nSize: " + tmp.getFileSize() + "b"+
													"\nPermissions: " + tmp.getFilePermissions() + 
													"\nLast Modified: " + tmp.getFileLastModified());
										}
									}
									runOnUiThread(new Runnable() {
										public void run() {
											for (String strFoundFile : arrayFoundInFolder)
												arrayAdapterFoundFiles.add(strFoundFile);
											if (lstviewFoundFiles.getVisibility() == ListView.GONE)
												lstviewFoundFiles.setVisibility(ListView.VISIBLE);
											lstviewFoundFiles.invalidateViews();
										}
									});
								}
							}
						}
						runOnUiThread(new Runnable() {
							public void run() {
								contentDialog.dismiss();
							}
						});
					}
				}).start();
			}
		});
		lstviewFoundFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long id) {
				boolean boolIsInCurrentDirectory = false;
				// The text before the first newline is the entry name. The second line starts with
				// "Path:", which is exactly five characters, so substring(5) yields the folder;
				// for example, "Path:/sdcard/a/" gives "/sdcard/a/".
				String strSelectedFile = arrayFoundFiles.get(position).substring(0, arrayFoundFiles.get(position).indexOf("\n"));
				String[] strArrayFoundFileInfo = arrayFoundFiles.get(position).split("\n");
				int x;
				for (x=0; x<directory.getDirectoryFileCount(); x++) {
					if (directory.getFileInfo(x).getFileName().compareTo(strSelectedFile) == 0) {
						boolIsInCurrentDirectory = true;
						lvFiles.setSelection(x);
						dialogFileSearch.dismiss();
					}
				}
				// A result outside the current folder replaces directory with a new DirectoryInfo
				// rooted at the result's folder. The old navigation stack is dropped, so Back from
				// there finishes the activity, because current equals root.
				if (!boolIsInCurrentDirectory) {
					directory = new DirectoryInfo(strArrayFoundFileInfo[1].substring(5));
					directory.updateCurrentDirectory();
					lblCurDirectory.setText(strArrayFoundFileInfo[1].substring(5));
					// Subtracts two for the "." and ".." rows in the count shown. Sizes over
					// 1048576 bytes show in mB and sizes over 1024 in kB, both by integer
					// division.
					lblTotalNumFiles.setText(String.valueOf(directory.getDirectoryFileCount()-2));
					long tmpFileSize = directory.getDirectoryFileSize();
					if ( tmpFileSize > 1048576) {
						lblTotalDirectorySize.setText(String.valueOf(directory.getDirectoryFileSize()/1024/1024) + "mB");
					} else if (tmpFileSize > 1024 ) {
						lblTotalDirectorySize.setText(String.valueOf(directory.getDirectoryFileSize()/1024) + "kB");
					} else {
						lblTotalDirectorySize.setText(String.valueOf(directory.getDirectoryFileSize()) + "b");
					}
					lvFiles.setAdapter(new DirectoryListAdapter(lvFiles.getContext(),directory));
					lvFiles.invalidateViews();

					for (x=0; x<directory.getDirectoryFileCount(); x++) {
						if (directory.getFileInfo(x).getFileName().compareTo(strSelectedFile) == 0) {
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
	 * The first Back hides an open clipboard list. Otherwise Back steps up one folder, or finishes
	 * when already at the root, and refreshes the labels and adapter either way.
	 */
	@Override
	public void onBackPressed() {
		if (lvSystem_File_Browser_Queue.getVisibility() == View.VISIBLE) {
			lvSystem_File_Browser_Queue.setVisibility(View.GONE);
			imageViewClearClipboard.setVisibility(View.GONE);
		} else {
			if (directory.getCurDirectory().compareTo(directory.getRootDirectory()) != 0)
				directory.goBack();
			else
				finish();
			lblCurDirectory.setText(directory.getCurDirectory());
			lblTotalNumFiles.setText(String.valueOf(directory.getDirectoryFileCount()-2));
			long tmpFileSize = directory.getDirectoryFileSize();
			if ( tmpFileSize > 1048576) {
				lblTotalDirectorySize.setText(String.valueOf(directory.getDirectoryFileSize()/1024/1024) + "mB");
			} else if (tmpFileSize > 1024 ) {
				lblTotalDirectorySize.setText(String.valueOf(directory.getDirectoryFileSize()/1024) + "kB");
			} else {
				lblTotalDirectorySize.setText(String.valueOf(directory.getDirectoryFileSize()) + "b");
			}
			
			lvFiles.setAdapter(new DirectoryListAdapter(lvFiles.getContext(),directory));
		}
	}
	
	/**
	 * Adds the six file actions only for the file list and only in full browser mode. For any
	 * other FB_INTENT the menu gets no items.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		switch(FB_INTENT) {
		case FB_INTENT_SYSTEM_FILE_BROWSER:
			if (v.getId() == R.id.system_file_browser_main_item_listview_files) {
				menu.setHeaderTitle("Options");
				menu.add(Menu.NONE, FB_OPTION_DELETE, 0, "Delete");
				menu.add(Menu.NONE, FB_OPTION_RENAME, 1, "Rename");
				menu.add(Menu.NONE, FB_OPTION_COPY, 2, "Copy");
				menu.add(Menu.NONE, FB_OPTION_MOVE, 3, "Move");
				menu.add(Menu.NONE, FB_OPTION_PERMISSIONS, 4, "Permissions");
				menu.add(Menu.NONE, FB_OPTION_SEND, 5, "Send");
				
			}
			break;
		}
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		if (FB_INTENT == FB_INTENT_SYSTEM_FILE_BROWSER) {
			MenuInflater menuInflater = getMenuInflater();
			menuInflater.inflate(R.menu.system_file_browser_menu, menu);
			return true;
		} else
			return false;
	}
	
	/**
	 * Select-all and unselect-all skip indices 0 and 1, which hold "." and "..", then invalidate
	 * the list so the checkboxes redraw from the array.
	 */
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		switch(item.getItemId()) {
			case R.id.system_file_browser_menu_item_select_all:
				for (int x=2; x<boolCurrentDirectoryListSelected.length; x++) {
					boolCurrentDirectoryListSelected[x] = true;
				}
				lvFiles.invalidateViews();
				return true;
			case R.id.system_file_browser_menu_item_unselect_all:
				for (int x=2; x<boolCurrentDirectoryListSelected.length; x++) {
					boolCurrentDirectoryListSelected[x] = false;
				}
				lvFiles.invalidateViews();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * info.position is the long-pressed row, and it indexes directory at the moment the item is
	 * chosen.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		// uses this to get the selected item info
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId()) {
			// Queues the raw full path for a later paste. The escaped form is used only in the
			// message.
			case FB_OPTION_COPY: {
				queueInfo.arrayQueueItemName.add(directory.getCurDirectory() + directory.getFileInfo(info.position).getFileName());
				queueInfo.arrayQueueItemOperation.add("copy");
				queueInfo.intQueueItemCount++;
				Toast.makeText(this, directory.getCurDirectoryReplaceWhiteSpace() + directory.getFileInfo(info.position).getFileName() + " added to Clipboard", Toast.LENGTH_SHORT).show();
				return true;
			}
			case FB_OPTION_MOVE: {
				queueInfo.arrayQueueItemName.add(directory.getCurDirectory() + directory.getFileInfo(info.position).getFileName());
				queueInfo.arrayQueueItemOperation.add("move");
				queueInfo.intQueueItemCount++;
				Toast.makeText(this, directory.getCurDirectoryReplaceWhiteSpace() + directory.getFileInfo(info.position).getFileName() + " added to Clipboard", Toast.LENGTH_SHORT).show();
				return true;
			}
			// Two forms of the path are kept: strDelete has escaped spaces for the dialog and
			// messages, while strDeletePath is the raw path that goes through shellQuote to the
			// shell.
			case FB_OPTION_DELETE:
				// Build the escaped path of the selected file.
				final String strDelete = directory.getCurDirectoryReplaceWhiteSpace() +
										 directory.getFileInfo(info.position).getFileName().replaceAll(" ", "\\\\ ");
				final String strDeletePath = directory.getCurDirectory() + directory.getFileInfo(info.position).getFileName();
				
				// Ask the user to verify they are sure of the deletion.
				AlertDialog alertDialog = new AlertDialog.Builder(this)
						.setTitle("Comfirm Delete")
						.setMessage("Press Ok to delete " + strDelete.substring(strDelete.lastIndexOf('/') + 1))
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Send the delete command to background thread. No need to bother the user with what's going on here.
								new Thread(new Runnable() {
									public void run() {
										// Execute the delete command with no expectations of output.
										RunCommand.runSystemReturn("rm -fR " + shellQuote(strDeletePath), true, true, null, null);
										// Let's verify the result of the delete command to ensure file is gone.
										final String rtnInfo = RunCommand.runSystemReturn("ls " + shellQuote(strDeletePath), true, false, null, null);
										// Make sure we got something back first.
										if (rtnInfo != null) {
											// Check the error.
											if (rtnInfo.indexOf("No such file or directory") != -1) {
												// The relist and the new adapter must run on the UI
												// thread because they replace the list's data. The
												// selection moves to the row above the deleted one.
												runOnUiThread(new Runnable() {
													public void run() {
														// Update so we don't delete the same file twice...xD
														directory.updateCurrentDirectory();
														
														// Update the adapter's list with the updated count.
														lvFiles.setAdapter(new DirectoryListAdapter(lvFiles.getContext(), directory));
														
														// Set the selection to previous selection after delete.
														lvFiles.setSelection(info.position-1);
														
														Toast.makeText(system_file_browser_new.this, strDelete + " Deleted", Toast.LENGTH_LONG).show();
													}
												});
											} else {
												system_file_browser_new.this.runOnUiThread(new Runnable() {
													public void run() {
														Toast.makeText(system_file_browser_new.this, strDelete + " Not Deleted", Toast.LENGTH_LONG).show();
													}
												});
											}
										} else {
											system_file_browser_new.this.runOnUiThread(new Runnable() {
												public void run() {
													Toast.makeText(system_file_browser_new.this, "Error Deleting " + strDelete, Toast.LENGTH_LONG).show();
												}
											});
										}
									}
								}).start();
							}
						})
						.show();
				return true;
			// Builds a permissions dialog whose nine checkboxes start from the row's permission
			// string. On OK it runs chmod with the number built from the boxes, then relists.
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
				Button btnPermissionOk = (Button) dialogPermissions.findViewById(R.id.cmdPermissionOk);
				char[] tmpBuffer = directory.getFileInfo(info.position).getFilePermissions().toCharArray();
				
				int group = 0;
				// Reads the permission characters in order, with the group index moving to group
				// after index 2 and to others after index 5. For example, "rw-r--r--" checks user
				// read and write, group read and others read. Any character other than r, w or x
				// leaves its box unchecked.
				for (int index = 0; index < tmpBuffer.length; index++) {
					switch (tmpBuffer[index]) {
						case 'r':
							if (group == 0) {
								chkPermissionUserRead.setChecked(true);
							} else if (group == 1) {
								chkPermissionGroupRead.setChecked(true);
							} else {
								chkPermissionOthersRead.setChecked(true);
							}
							break;
						case 'w':
							if (group == 0) {
								chkPermissionUserWrite.setChecked(true);
							} else if (group == 1) {
								chkPermissionGroupWrite.setChecked(true);
							} else {
								chkPermissionOthersWrite.setChecked(true);
							}
							break;
						case 'x':
							if (group == 0) {
								chkPermissionUserExecute.setChecked(true);
							} else if (group == 1) {
								chkPermissionGroupExecute.setChecked(true);
							} else {
								chkPermissionOthersExecute.setChecked(true);
							}
							break;
					}
					switch (index) {
						case 2:
							group++;
							break;
						case 5:
							group++;
							break;
					}
				}
				
				btnPermissionOk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each checked box adds its octal digit in decimal place value, so the
						// decimal text reads as the octal mode. For example, user rw plus group r
						// plus others r gives 400 + 200 + 40 + 4 = 644, which is passed as "chmod
						// 644".
						int permissionCount = 0;
						
						if (chkPermissionUserRead.isChecked())
							permissionCount += 400;
						if (chkPermissionUserWrite.isChecked())
							permissionCount += 200;
						if (chkPermissionUserExecute.isChecked())
							permissionCount += 100;
						if (chkPermissionGroupRead.isChecked())
							permissionCount += 40;
						if (chkPermissionGroupWrite.isChecked())
							permissionCount += 20;
						if (chkPermissionGroupExecute.isChecked())
							permissionCount += 10;
						if (chkPermissionOthersRead.isChecked())
							permissionCount += 4;
						if (chkPermissionOthersWrite.isChecked())
							permissionCount += 2;
						if (chkPermissionOthersExecute.isChecked())
							permissionCount += 1;
						// A link name still holding " -> target" is cut so that chmod receives
						// only the link's own name.
						if (directory.getFileInfo(info.position).getFileName().indexOf(" ->") != -1) {
							String tmpFileName = directory.getFileInfo(info.position).getFileName().substring(0, directory.getFileInfo(info.position).getFileName().indexOf(" ->"));
							RunCommand.runSystemReturn("chmod " + String.valueOf(permissionCount) + " " + shellQuote(directory.getCurDirectory() +
							tmpFileName), true, true, null, null);
						} else
							RunCommand.runSystemReturn("chmod " + String.valueOf(permissionCount) + " " + shellQuote(directory.getCurDirectory() +
								directory.getFileInfo(info.position).getFileName()), true, true, null, null);
						
						directory.updateCurrentDirectory();
						lvFiles.setAdapter(new DirectoryListAdapter(lvFiles.getContext(), directory));
						dialogPermissions.dismiss();
					}
				});
				lblPermissionFileName.setText(directory.getFileInfo(info.position).getFileName());
				return true;
			// Renames within the current folder when Enter is pressed. mv and the check both run
			// synchronously on the UI thread, and success means ls of the old name now reports "No
			// such file or directory".
			case FB_OPTION_RENAME:
				final Dialog dialog = new Dialog(this);
				dialog.setContentView(R.layout.destination);
				final EditText txtDestFile = (EditText) dialog
						.findViewById(R.id.txtDestFile);
				final TextView lblSrcFile = (TextView) dialog
						.findViewById(R.id.lblSrcFile);
				dialog.setTitle("Rename File");
				dialog.show();
				lblSrcFile.setText(directory.getCurDirectory() + directory.getFileInfo(info.position).getFileName());
				txtDestFile.setText(directory.getFileInfo(info.position).getFileName());
				txtDestFile.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						// If the event is a key-down event on the "enter"
						// button
						if ((event.getAction() == KeyEvent.ACTION_DOWN)&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
							String cmd = "mv -f " + shellQuote(directory.getCurDirectory() + directory.getFileInfo(info.position).getFileName()) + " " +
														shellQuote(directory.getCurDirectory() + txtDestFile.getText().toString());
							RunCommand.runSystemReturn(cmd, true, true, null, null);
							
							String tmpInfo = RunCommand.runSystemReturn("ls -al " + shellQuote(directory.getCurDirectory() + directory.getFileInfo(info.position).getFileName()), true, false, null, null);
							if (tmpInfo != null && tmpInfo.indexOf("No such file or directory") != -1) {
								Toast.makeText(system_file_browser_new.this, "File Successfully Renamed", Toast.LENGTH_SHORT).show();
								directory.updateCurrentDirectory();
								lvFiles.setAdapter(new DirectoryListAdapter(lvFiles.getContext(), directory));
							} else {
								Toast.makeText(system_file_browser_new.this, "Error renaming file", Toast.LENGTH_SHORT).show();
							}
							
							dialog.dismiss();
							return true;
						}
						return false;
					}
				});
				return true;
			case FB_OPTION_SEND:
				Intent emailmeIntent = new Intent(Intent.ACTION_SEND);
				if (directory.getFileInfo(info.position).getFileName().endsWith(".zip")||directory.getFileInfo(info.position).getFileName().endsWith(".apk")) {
						emailmeIntent.setType("application/zip");
				} else if (directory.getFileInfo(info.position).getFileName().endsWith(".txt")) {
					emailmeIntent.setType("text/plain");
				} else if (directory.getFileInfo(info.position).getFileName().endsWith(".jpeg")||directory.getFileInfo(info.position).getFileName().endsWith(".jpg")) {
					emailmeIntent.setType("image/jpeg");
				} else if (directory.getFileInfo(info.position).getFileName().endsWith(".gif")) {
					emailmeIntent.setType("image/gif");
				} else if (directory.getFileInfo(info.position).getFileName().endsWith(".mpg")||directory.getFileInfo(info.position).getFileName().endsWith(".mpeg")) {
					emailmeIntent.setType("video/mpeg");
				} else if (directory.getFileInfo(info.position).getFileName().endsWith(".mp3")) {
					emailmeIntent.setType("audio/mpeg");
				} else if (directory.getFileInfo(info.position).getFileName().endsWith(".html")||directory.getFileInfo(info.position).getFileName().endsWith(".htm")) {
					emailmeIntent.setType("text/html");
				} else if (directory.getFileInfo(info.position).getFileName().endsWith(".avi")) {
					emailmeIntent.setType("video/x-msvideo");
				} else if (directory.getFileInfo(info.position).getFileName().endsWith(".bmp")) {
					emailmeIntent.setType("image/bmp");
				} else if (directory.getFileInfo(info.position).getFileName().endsWith(".gz")) {
					emailmeIntent.setType("application/x-gzip");
				} else if (directory.getFileInfo(info.position).getFileName().endsWith(".ico")) {
					emailmeIntent.setType("image/x-icon");
				} else if (directory.getFileInfo(info.position).getFileName().endsWith(".pdf")) {
					emailmeIntent.setType("application/pdf");
				} else if (directory.getFileInfo(info.position).getFileName().endsWith(".tar")) {
					emailmeIntent.setType("application/x-tar");
				} else if (directory.getFileInfo(info.position).getFileName().endsWith(".tgz")) {
					emailmeIntent.setType("application/x-compressed");
				} else {
					emailmeIntent.setType("text/plain");
				}
				
				emailmeIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
				emailmeIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Here's a file for you :)");
				emailmeIntent.putExtra(android.content.Intent.EXTRA_TEXT,
						"\n\n...Sent with Absolute System");
				emailmeIntent.putExtra(
						Intent.EXTRA_STREAM,
						Uri.parse("file://" + directory.getCurDirectory()
								+ directory.getFileInfo(info.position).getFileName()));
				startActivity(Intent.createChooser(emailmeIntent, "Send Using"));
				return true;
		}
		return false;
	}
	
	/**
	 * Carries the directory state and the clipboard across a configuration change, through
	 * onRetainNonConfigurationInstance and getLastNonConfigurationInstance.
	 */
	public class myInfo {
		DirectoryInfo dir;
		QueueInfo tmpQueueInfo;
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		final myInfo retainMyInfo = new myInfo();
		retainMyInfo.dir = directory;
		retainMyInfo.tmpQueueInfo = queueInfo;
		return retainMyInfo;
	}
	
	/**
	 * Stops the thumbnail loader's worker before the activity is torn down.
	 */
	protected void onDestroy() {
		systemFileBrowserImageLoader.stopThread();
		super.onDestroy();
	}
	
	String strSdCardMountPoint = null;
	ArrayList<String> arrayFoundFiles = new ArrayList<String>();
	DirectoryInfo directory;
	public system_file_browser_image_loader systemFileBrowserImageLoader;
	
	/**
	 * Expects the launching intent to carry the extras "CURDIR", read only on first creation, and
	 * "INTENT", read every time. The start directory is expected to end with '/'.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();

		setContentView(R.layout.system_file_browser_main);
		prefs = getSharedPreferences("com.garnoria.absolute.system", Context.MODE_PRIVATE);
		myInfo retainMyInfo = (myInfo) getLastNonConfigurationInstance();
		if (retainMyInfo == null) { // Are we on first create lifecycle? Get our intent from bundle.
			directory = new DirectoryInfo(b.getString("CURDIR"));
			queueInfo = new QueueInfo();
		} else { // Restore the state retained across the configuration change.
			// A new DirectoryInfo, so its updates reach this activity's fields, with the old one's folders.
			directory = new DirectoryInfo(retainMyInfo.dir.getRootDirectory());
			// The new DirectoryInfo takes over the old one's stack list object itself, and then
			// the retained current folder. Its constructor listed the root, so the
			// updateCurrentDirectory below is what loads the retained folder and sizes the
			// selection array.
			directory.alDirectoryCache = retainMyInfo.dir.alDirectoryCache;
			directory.setCurDirectory(retainMyInfo.dir.getCurDirectory());
			queueInfo = retainMyInfo.tmpQueueInfo;
		}

		directory.updateCurrentDirectory();
		// Check to see which intent called the file browser.
		FB_INTENT = b.getInt("INTENT");

		// Assign the textviews to the found resources in xml layout file.
		this.lblCurDirectory = (TextView) findViewById(R.id.system_file_browser_main_item_textview_current_directory);
		this.lblTotalNumFiles = (TextView) findViewById(R.id.system_file_browser_main_item_textview_total_file_count);
		this.lblTotalDirectorySize = (TextView) findViewById(R.id.system_file_browser_main_item_textview_directory_size);
		this.lvFiles = (ListView) findViewById(R.id.system_file_browser_main_item_listview_files);
		lvSystem_File_Browser_Queue = (ListView) findViewById(R.id.system_file_browser_main_listview_queue);
		imageViewClearClipboard = (ImageView) findViewById(R.id.system_file_browser_main_clear_clipboard);
		strSdCardMountPoint = Environment.getExternalStorageDirectory().toString();

		// Finally, update all the resources to the content.
		this.lblCurDirectory.setText(directory.getCurDirectory());
		// The count shown excludes the "." and ".." rows.
		this.lblTotalNumFiles.setText(String.valueOf(directory.getDirectoryFileCount()-2));
		long tmpFileSize = directory.getDirectoryFileSize();
		if ( tmpFileSize > 1048576) {
			this.lblTotalDirectorySize.setText(String.valueOf(directory.getDirectoryFileSize()/1024/1024) + "mB");
		} else if (tmpFileSize > 1024 ) {
			this.lblTotalDirectorySize.setText(String.valueOf(directory.getDirectoryFileSize()/1024) + "kB");
		} else {
			this.lblTotalDirectorySize.setText(String.valueOf(directory.getDirectoryFileSize()) + "b");
		}
		lvSystem_File_Browser_Queue.setAdapter(new EfficientAdapter(system_file_browser_new.this));
		lvSystem_File_Browser_Queue.setVisibility(View.GONE);
		imageViewClearClipboard.setVisibility(View.GONE);
		// Clearing does nothing on an empty clipboard. Otherwise it empties the queue, rebuilds
		// the queue adapter and hides the list and the clear button.
		imageViewClearClipboard.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (queueInfo.intQueueItemCount > 0) {
					queueInfo.clear();
					lvSystem_File_Browser_Queue.setAdapter(new EfficientAdapter(system_file_browser_new.this));
					lvSystem_File_Browser_Queue.setVisibility(View.GONE);
					imageViewClearClipboard.setVisibility(View.GONE);
					Toast.makeText(system_file_browser_new.this, "Clipboard Cleared", Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Confirming removes entry i from both lists and decrements the counter, keeping the three
		// in step. The adapter is then rebuilt because its rows are drawn from those lists.
		lvSystem_File_Browser_Queue.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
				int position, long id) {
				final String strQueueItem = queueInfo.arrayQueueItemName.get(position).toString() + "\n\nFile Operation->(" + queueInfo.arrayQueueItemOperation.get(position).toString() + ")";
				final int indexx = position;
				Dialog dlg = new AlertDialog.Builder(system_file_browser_new.this)
				.setTitle("Remove from Queue")
				.setMessage(strQueueItem)
				.setPositiveButton("YES", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						queueInfo.arrayQueueItemName.remove(indexx);
						queueInfo.arrayQueueItemOperation.remove(indexx);
						queueInfo.intQueueItemCount--;
						lvSystem_File_Browser_Queue.setAdapter(new EfficientAdapter(system_file_browser_new.this));
					}
				})
				.create();
				dlg.show();
			}
		});
		
		galleryMenu = (Gallery) findViewById(R.id.gallery);
		galleryMenu.setAdapter(new system_image_adapter(galleryMenu.getContext()));
		galleryMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position,long id) {
				// Used to store the selected files index in arrays.
				final ArrayList<Integer> arSelectedFilesIndex = new ArrayList<Integer>();
				
				// Clear the current selections before we add to it.
				arSelectedFilesIndex.clear();
				
				switch (position) {
				case IMAGE_ADAPTER_CREATE_NEW_FILE:
					dialogOptionsItemSelected = new Dialog(system_file_browser_new.this);
					dialogOptionsItemSelected.setContentView(R.layout.system_file_browser_create_file);
					dialogOptionsItemSelected.setTitle("New file name.");
					dialogOptionsItemSelected.show();
					dialogEditSFB_Create_File = (EditText) dialogOptionsItemSelected
							.findViewById(R.id.edtSFB_Create_File);
					dialogEditSFB_Create_File.setOnKeyListener(new View.OnKeyListener() {
						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							// If the event is a key-down event on the "enter"
							// button
							if ((event.getAction() == KeyEvent.ACTION_DOWN)
									&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
								// touch, then ls -al on the new path. Output without "No such file
								// or directory" counts as created, and the list is relisted and
								// scrolled to the row whose name equals the typed text.
								RunCommand.runSystemReturn("touch " + shellQuote(directory.getCurDirectory() + dialogEditSFB_Create_File.getText().toString()), true, true, null, null);
								String tmpInfo = RunCommand.runSystemReturn("ls -al "+ shellQuote(directory.getCurDirectory() + dialogEditSFB_Create_File.getText().toString()), true, false, null, null);
								if (tmpInfo.indexOf("No such file or directory")==-1) {
									Toast.makeText(system_file_browser_new.this, "File Created Successfully", Toast.LENGTH_SHORT).show();
									directory.updateCurrentDirectory();
									lvFiles.setAdapter(new DirectoryListAdapter(lvFiles.getContext(), directory));
									for (int x=0; x<directory.getDirectoryFileCount(); x++) {
										if (directory.getFileInfo(x).getFileName().compareTo(dialogEditSFB_Create_File.getText().toString()) == 0) {
											lvFiles.setSelection(x);
											break;
										}
									}
								} else {
									Toast.makeText(system_file_browser_new.this, "Error Creating File", Toast.LENGTH_SHORT).show();
								}
								dialogOptionsItemSelected.dismiss();
								return true;
							}
							return false;
						}
					});
					break;
				case IMAGE_ADAPTER_CREATE_NEW_FOLDER:
					dialogOptionsItemSelected = new Dialog(system_file_browser_new.this);
					dialogOptionsItemSelected.setContentView(R.layout.system_file_browser_create_file);
					dialogOptionsItemSelected.setTitle("New directory name.");
					dialogOptionsItemSelected.show();
					dialogEditSFB_Create_File = (EditText) dialogOptionsItemSelected
							.findViewById(R.id.edtSFB_Create_File);
					dialogEditSFB_Create_File.setOnKeyListener(new View.OnKeyListener() {
						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							// If the event is a key-down event on the "enter"
							// button
							if ((event.getAction() == KeyEvent.ACTION_DOWN)
									&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
								// Works the same way as file creation but uses mkdir, and on
								// success scrolls to the new folder's row.
								RunCommand.runSystemReturn("mkdir "
										+ shellQuote(directory.getCurDirectory()
										+ dialogEditSFB_Create_File.getText().toString()), true, true, null, null);
								String tmpInfo = RunCommand.runSystemReturn("ls -al "+ shellQuote(directory.getCurDirectory() + dialogEditSFB_Create_File.getText().toString()), true, false, null, null);
								if (tmpInfo.indexOf("No such file or directory")==-1) {
									Toast.makeText(system_file_browser_new.this, "Directory Created Successfully", Toast.LENGTH_SHORT).show();
									directory.updateCurrentDirectory();
									lvFiles.setAdapter(new DirectoryListAdapter(lvFiles.getContext(), directory));
									for (int x=0; x<directory.getDirectoryFileCount(); x++) {
										if (directory.getFileInfo(x).getFileName().compareTo(dialogEditSFB_Create_File.getText().toString()) == 0) {
											lvFiles.setSelection(x);
											break;
										}
									}
								} else {
									Toast.makeText(system_file_browser_new.this, "Error creating Directory", Toast.LENGTH_SHORT).show();
								}
								dialogOptionsItemSelected.dismiss();
								return true;
							}
							return false;
						}
					});
					break;
				case IMAGE_ADAPTER_DELETE_FILES:
					// Let's loop through and store all the selected files to a temporary array before we do anything with it.
					final ArrayList<String> _arSelectedFilesToDelete = new ArrayList<String>();
					// Full paths are captured from index 2 upward before the dialog opens, so the
					// later relist cannot shift which files are deleted.
					for (int x=2; x<boolCurrentDirectoryListSelected.length; x++) {
						if (boolCurrentDirectoryListSelected[x]) {
							_arSelectedFilesToDelete.add(directory.getCurDirectory() + directory.getFileInfo(x).getFileName());
						}
					}
					
					// Found some files to actually delete?
					if (_arSelectedFilesToDelete.size() > 0) { // yes
						
						// Let's ask the user to confirm this deletion.
						Dialog	dialogSFB_Delete_Files = new AlertDialog.Builder(system_file_browser_new.this)
														.setTitle("Confirm Delete")
														.setMessage("Select YES to Delete the " + String.valueOf(_arSelectedFilesToDelete.size()) + " Selected Files.")
														.setPositiveButton("YES", new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog, int whichButton) {
																
																final Dialog dialogDisplayDeleteProgress = new Dialog(system_file_browser_new.this);
																dialogDisplayDeleteProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
																dialogDisplayDeleteProgress.setContentView(R.layout.main_notification);
																final TextView dialogTextViewDisplayDeleteProgress = (TextView) dialogDisplayDeleteProgress.findViewById(R.id.txtMainNotification);
																dialogTextViewDisplayDeleteProgress.setText(":)");
																dialogDisplayDeleteProgress.show();
																
																final String _strSelectedCount = String.valueOf(_arSelectedFilesToDelete.size()); 
																
																// Send the delete command to background thread. No need to bother the user with what's going on here.
																new Thread(new Runnable() {
																	public void run() {
																		String rtnInfo = null;
																		String currentQueueItem = null;
																		// Deletes one path at a time on a worker thread,
																		// checking each with ls as in single delete. The
																		// progress text shows a zero-based index, so the
																		// first of three files shows "0/3".
																		for (int x=0; x<_arSelectedFilesToDelete.size(); x++) {
																			currentQueueItem = _arSelectedFilesToDelete.get(x);
																			final String currentQueueItemName = currentQueueItem.substring(currentQueueItem.lastIndexOf("/")+1);
																			final int _intIndex = x;
																			runOnUiThread(new Runnable() {
																				public void run() {
																					dialogTextViewDisplayDeleteProgress.setText(String.valueOf(_intIndex) + "/" + _strSelectedCount + "\nDeleting...\n" + currentQueueItemName); 
																				}
																			});
																			// Execute the delete command with no expectations of output.
																			RunCommand.runSystemReturn("rm -fR " + shellQuote(currentQueueItem), true, true, null, null);
																			// Let's verify the result of the delete command to ensure file is gone.
																			rtnInfo = RunCommand.runSystemReturn("ls " + shellQuote(currentQueueItem), true, false, null, null);
																			// Make sure we got something back first.
																			if (rtnInfo != null) {
																				// Check the error.
																				if (rtnInfo.indexOf("No such file or directory") != -1) {
																					runOnUiThread(new Runnable() {
																						public void run() {
																							dialogTextViewDisplayDeleteProgress.setText(String.valueOf(_intIndex) + "/" + _strSelectedCount + "\nDeleted!\n" + currentQueueItemName);
																						}
																					});
																				} else {
																					runOnUiThread(new Runnable() {
																						public void run() {
																							dialogTextViewDisplayDeleteProgress.setText(String.valueOf(_intIndex) + "/" + _strSelectedCount + "\nERROR with Deleting!\n" + currentQueueItemName);
																						}
																					});
																				}
																			} else {
																				runOnUiThread(new Runnable() {
																					public void run() {
																						Toast.makeText(system_file_browser_new.this, "Error Deleting " + currentQueueItemName, Toast.LENGTH_SHORT).show();
																					}
																				});
																			}
																		}
																		// After the last file, the UI thread relists,
																		// replaces the adapter and closes the progress
																		// dialog.
																		runOnUiThread(new Runnable() {
																			public void run() {
																				// Update so we don't delete the same file twice...xD
																				directory.updateCurrentDirectory();
																				
																				// Update the adapter's list with the updated count.
																				lvFiles.setAdapter(new DirectoryListAdapter(lvFiles.getContext(), directory));
																				dialogDisplayDeleteProgress.dismiss();
																			}
																		});
																	}
																}).start();
															}
														}).create();
						dialogSFB_Delete_Files.show();
					} else { // no
						Toast.makeText(system_file_browser_new.this, "No files selected to be Deleted.", Toast.LENGTH_SHORT).show();
					}
					break;
				case IMAGE_ADAPTER_COPY_FILES:
					// Loop through and find all the checked files in the current directory.
					for (int x=0; x<boolCurrentDirectoryListSelected.length; x++) {
						if (boolCurrentDirectoryListSelected[x]) {
							arSelectedFilesIndex.add(x);
						}
					}
					
					// Let's save the found files to the clipboard.
					if (arSelectedFilesIndex.size() > 0) {
						for (int x=0; x<arSelectedFilesIndex.size(); x++) {
							queueInfo.arrayQueueItemName.add(directory.getCurDirectory()+directory.getFileInfo(arSelectedFilesIndex.get(x)).getFileName());
							queueInfo.arrayQueueItemOperation.add("copy");
							queueInfo.intQueueItemCount++;
						}
						Toast.makeText(system_file_browser_new.this, arSelectedFilesIndex.size() + " Files added to Clipboard.", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(system_file_browser_new.this, "No files selected to be Copied.", Toast.LENGTH_SHORT).show();
					}
					break;
				case IMAGE_ADAPTER_MOVE_FILES:
					// Loop through and find all the checked files in the current directory.
					for (int x=0; x<boolCurrentDirectoryListSelected.length; x++) {
						if (boolCurrentDirectoryListSelected[x]) {
							arSelectedFilesIndex.add(x);
						}
					}
					
					// Loop through and save all the checked files to the clipboard.
					if (arSelectedFilesIndex.size() > 0) {
						for (int x=0; x<arSelectedFilesIndex.size(); x++) {
							queueInfo.arrayQueueItemName.add(directory.getCurDirectory()+directory.getFileInfo(arSelectedFilesIndex.get(x)).getFileName());
							queueInfo.arrayQueueItemOperation.add("move");
							queueInfo.intQueueItemCount++;
						}
						Toast.makeText(system_file_browser_new.this, arSelectedFilesIndex.size() + " Files added to Clipboard.", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(system_file_browser_new.this, "No files selected to be Moved.", Toast.LENGTH_SHORT).show();
					}
					break;
				case IMAGE_ADAPTER_COMPRESS_FILES:
					// Make sure we are in a path where we have access to /sdcard
					if (!directory.getCurDirectory().startsWith("/mnt/sdcard/") && !directory.getCurDirectory().startsWith("/sdcard/")) {
						Toast.makeText(system_file_browser_new.this, "You can only Zip files located on SDCard.", Toast.LENGTH_SHORT).show();
						break;
					}
					
					// Collect the selected entries.
					for (int x=0; x<boolCurrentDirectoryListSelected.length; x++) {
						if (boolCurrentDirectoryListSelected[x]) {
							arSelectedFilesIndex.add(x);
						}
					}
					
					if (arSelectedFilesIndex.size() > 0) {
						final ArrayList<ZipEntry> _arListFiles = new ArrayList<ZipEntry>();
						
						// Loop through the selected files.
						for (int y=0; y<arSelectedFilesIndex.size(); y++) {
							// Builds entries named relative to the current folder, with a trailing
							// "/" for folders. For example, from "/sdcard/", a folder "pics"
							// holding /sdcard/pics/a.jpg gives "pics/" and "pics/a.jpg". Each file
							// entry's compressed size is preset to its length.
							if (new File(directory.getCurDirectory(), directory.getFileInfo(arSelectedFilesIndex.get(y)).getFileName()).isDirectory()) {
								ZipEntry ze = new ZipEntry(directory.getFileInfo(arSelectedFilesIndex.get(y)).getFileName()+"/");
								_arListFiles.add(ze);
								try {
									// Each item returned by RunCommand.getFileListing under the
									// selected folder gets its own entry, named by cutting the
									// current folder's length off its absolute path.
									for (File fileTest : RunCommand.getFileListing(new File(directory.getCurDirectory(),
													directory.getFileInfo(arSelectedFilesIndex.get(y)).getFileName()))) {
										if (fileTest.isDirectory()) {
											ze = new ZipEntry(fileTest.getAbsolutePath().substring(directory.getCurDirectory().length())+"/");
											_arListFiles.add(ze);
										} else {
											ze = new ZipEntry(fileTest.getAbsolutePath().substring(directory.getCurDirectory().length()));
											ze.setCompressedSize(fileTest.length());
											ze.setSize(fileTest.length());
											ze.setTime(fileTest.lastModified());
											_arListFiles.add(ze);
										}
									}
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								}
							} else {
								File fileFile = new File(directory.getCurDirectory(),directory.getFileInfo(arSelectedFilesIndex.get(y)).getFileName());
								ZipEntry ze = new ZipEntry(directory.getFileInfo(arSelectedFilesIndex.get(y)).getFileName());
								ze.setCompressedSize(fileFile.length());
								ze.setSize(fileFile.length());
								ze.setTime(fileFile.lastModified());
								_arListFiles.add(ze);
							}
						}
						
						// Let the user pick the compression level and the output file name.
						final Dialog dialogCompressSettings = new Dialog(system_file_browser_new.this);
						dialogCompressSettings.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialogCompressSettings.setContentView(R.layout.system_file_browser_compress_files_dialog_settings);
						final TextView txtViewFileCount = (TextView) dialogCompressSettings.findViewById(R.id.system_file_browser_compress_files_dialog_settings_textview_file_count);
						final RadioGroup radioGroupCompressLevel = (RadioGroup) dialogCompressSettings.findViewById(R.id.system_file_browser_compress_files_dialog_settings_radiogroup);
						final EditText editTextZipOutputFileName = (EditText) dialogCompressSettings.findViewById(R.id.system_file_browser_compress_files_dialog_settings_edittext_output_file_name);
						final Button buttonZipIt = (Button) dialogCompressSettings.findViewById(R.id.system_file_browser_compress_files_dialog_settings_button_zip_it);
						txtViewFileCount.setText(_arListFiles.size() + " File(s)/Folder(s) Selected to Zip");
						
						if (!directory.getCurDirectory().startsWith("/sdcard/") && !directory.getCurDirectory().startsWith("/mnt/sdcard/"))
							editTextZipOutputFileName.setText("/sdcard/" + "MyZip.zip");
						else
							editTextZipOutputFileName.setText(directory.getCurDirectory() + "MyZip.zip");
						
						
						buttonZipIt.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								
								// Check the output file name and verify that it's located on /sdcard/
								if (!editTextZipOutputFileName.getText().toString().startsWith("/sdcard/") &&
									!editTextZipOutputFileName.getText().toString().startsWith("/mnt/sdcard/")) {
									Toast.makeText(system_file_browser_new.this, "Destination of Zip File must reside on /sdcard/", Toast.LENGTH_SHORT).show();
									return;
								} else if (!editTextZipOutputFileName.getText().toString().toLowerCase().endsWith(".zip")) {
									editTextZipOutputFileName.setText(editTextZipOutputFileName.getText().toString() + ".zip");
								}
								
								// Maps the radio choice to a deflate level: best 9, default 8,
								// fast 2, faster 1 and store 0. The level is 9 when no known
								// button is checked.
								int intCompressLevel = 9;
								switch (radioGroupCompressLevel.getCheckedRadioButtonId()) {
									case R.id.system_file_browser_compress_files_dialog_settings_radio_best_compression:
										intCompressLevel = 9;
										break;
									case R.id.system_file_browser_compress_files_dialog_settings_radio_default_compression:
										intCompressLevel = 8;
										break;
									case R.id.system_file_browser_compress_files_dialog_settings_radio_fast_compression:
										intCompressLevel = 2;
										break;
									case R.id.system_file_browser_compress_files_dialog_settings_radio_faster_compression:
										intCompressLevel = 1;
										break;
									case R.id.system_file_browser_compress_files_dialog_settings_radio_fastest_compression_store:
										intCompressLevel = 0;
										break;
								}
								final Dialog dialogDisplayZipProgress = new Dialog(system_file_browser_new.this);
								dialogDisplayZipProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
								dialogDisplayZipProgress.setContentView(R.layout.main_notification);
								final TextView dialogTextViewDisplayUnzipProgress = (TextView) dialogDisplayZipProgress.findViewById(R.id.txtMainNotification);
								dialogTextViewDisplayUnzipProgress.setText("Beginning Zip Process");
								dialogDisplayZipProgress.show();
								final int _intCompressLevel = intCompressLevel;
								final String strZipOutputFileName = editTextZipOutputFileName.getText().toString();
								// Runs Archive.CompressZip off the UI thread, passing the progress
								// TextView, and closes both dialogs afterwards. The file list is
								// not relisted here.
								new Thread(new Runnable() {
									public void run() {
										Archive.CompressZip(	_arListFiles,
																directory.getCurDirectory(),
																strZipOutputFileName,
																true,
																_intCompressLevel,
																dialogTextViewDisplayUnzipProgress);
										runOnUiThread(new Runnable() {
											public void run() {
												dialogCompressSettings.dismiss();
												dialogDisplayZipProgress.dismiss();
											}
										});
									}
								}).start();
							}
						});
						dialogCompressSettings.show();
					} else {
						Toast.makeText(system_file_browser_new.this, "No files selected to be Zipped.", Toast.LENGTH_SHORT).show();
					}
					break;
				case IMAGE_ADAPTER_EMAIL_FILES:
					// Make sure we are in a path where we have access to /sdcard
					if (!directory.getCurDirectory().startsWith("/mnt/sdcard/") && !directory.getCurDirectory().startsWith("/sdcard/")) {
						Toast.makeText(system_file_browser_new.this, "You can only Email froms located on SDCard.", Toast.LENGTH_SHORT).show();
						break;
					}
					
					if (boolCurrentDirectoryListSelected.length > 0) {
						boolean _boolWereAnySelected = false;
						Intent ei = new Intent(Intent.ACTION_SEND_MULTIPLE);
						ei.setType(	"plain/text");
						ei.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
						ei.putExtra(Intent.EXTRA_SUBJECT, "Here's some files...");
						ArrayList<Uri> uris = new ArrayList<Uri>();
						
						for (int x=0; x<boolCurrentDirectoryListSelected.length; x++) {
							if (boolCurrentDirectoryListSelected[x]) {
								_boolWereAnySelected = true;
								try {
									uris.add(Uri.parse(new URI(	"file",
																"//" + directory.getCurDirectory() + directory.getFileInfo(x).getFileName(),
																null).toASCIIString()));
								} catch (URISyntaxException e) {
									e.printStackTrace();
								}
							}
						}
						
						if (_boolWereAnySelected) {
							ei.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
							startActivityForResult(Intent.createChooser(ei,"Sending multiple attachment"), 12345);
						} else {
							Toast.makeText(system_file_browser_new.this, "No files selected to Email", Toast.LENGTH_SHORT).show();
						}
					}
					break;
				case IMAGE_ADAPTER_PASTE_FILES:
					int intQueueCount = queueInfo.intQueueItemCount;
					if (intQueueCount > 0) {
						// Hands the shared queue to DoOperation, which pastes into the folder
						// current when it runs and then clears the queue.
						new DoOperation().execute(queueInfo);
						lvSystem_File_Browser_Queue.setVisibility(View.GONE);
						imageViewClearClipboard.setVisibility(View.GONE);
					} else {
						Toast.makeText(system_file_browser_new.this, "Clipboard is Empty.", Toast.LENGTH_SHORT).show();
					}
					break;
				// With a non-empty clipboard, this toggles the list and the clear button. With an
				// empty one, it only hides them.
				case IMAGE_ADAPTER_VIEW_CLIPBOARD:
					if (queueInfo.intQueueItemCount > 0) {
						if (lvSystem_File_Browser_Queue.getVisibility() == View.GONE) {
							lvSystem_File_Browser_Queue.setVisibility(View.VISIBLE);
							imageViewClearClipboard.setVisibility(View.VISIBLE);
						} else {
							lvSystem_File_Browser_Queue.setVisibility(View.GONE);
							imageViewClearClipboard.setVisibility(View.GONE);
						}
					} else {
						if (lvSystem_File_Browser_Queue.getVisibility() != View.GONE) {
							lvSystem_File_Browser_Queue.setVisibility(View.GONE);
							imageViewClearClipboard.setVisibility(View.GONE);
						}
					}
					break;
				}
			}
		});
		galleryMenu.setSelection(2);
		
		
		registerForContextMenu(lvFiles); // When tap and holding List View Item, display the context menu
		lvFiles.setLongClickable(true);
		lvFiles.setAdapter(new DirectoryListAdapter(lvFiles.getContext(), directory));
		// Scroll state 2 is AbsListView.SCROLL_STATE_FLING. While flinging, getView skips
		// thumbnails; when scrolling settles, invalidateViews rebinds the visible rows so their
		// thumbnails load.
		lvFiles.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState != 2) {
					isFlinging = false;
					lvFiles.invalidateViews();
				} else
					isFlinging = true;
			}
		});
		lvFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (directory.getFileInfo(position).getFileType().compareTo("d")==0) {
					// For "..", updateDirectory pushes the folder being left and switches to the
					// stack top, and the two pops then drop that push and the top. For example,
					// the stack [/s/, /s/, /s/a/] at /s/a/b/ ends at /s/a/ with the stack [/s/,
					// /s/].
					if (directory.getFileInfo(position).getFileName().compareTo("..") == 0) {
						directory.updateDirectory(directory.getLastDirectory());
						directory.removeLastDirectory(); // .. is trying to go up a folder
						directory.removeLastDirectory();// the updateDirectory function adds
														// last directory to list. We don't need it.
					} else if (directory.getFileInfo(position).getFileName().compareTo(".") != 0) {
						directory.updateDirectory(directory.getCurDirectory()
													+ directory.getFileInfo(position).getFileName() + "/");
					}
					lblCurDirectory.setText(directory.getCurDirectory());
					directory.updateCurrentDirectory();
					lblTotalNumFiles.setText(String.valueOf(directory.getDirectoryFileCount()-2));
					long tmpFileSize = directory.getDirectoryFileSize();
					if ( tmpFileSize > 1048576) {
						lblTotalDirectorySize.setText(String.valueOf(directory.getDirectoryFileSize()/1024/1024) + "mB");
					} else if (tmpFileSize > 1024 ) {
						lblTotalDirectorySize.setText(String.valueOf(directory.getDirectoryFileSize()/1024) + "kB");
					} else {
						lblTotalDirectorySize.setText(String.valueOf(directory.getDirectoryFileSize()) + "b");
					}
					lvFiles.setAdapter(new DirectoryListAdapter(lvFiles.getContext(), directory));
				} else { // its a file
					// Files open only in full browser mode, with the handler chosen by extension
					// checked in order. The image and media checks here are case-sensitive.
					switch (FB_INTENT) {
					case FB_INTENT_SYSTEM_FILE_BROWSER:
						if (directory.getFileInfo(position).getFileName().endsWith(".jpg") || directory.getFileInfo(position).getFileName().endsWith(".png")) {
							Intent intent = new Intent();
							intent.setAction(android.content.Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(new File(directory.getCurDirectory() + directory.getFileInfo(position).getFileName())), directory.getFileInfo(position).getFileName().endsWith(".jpg") ? "image/jpeg" : "image/png");
							startActivity(intent);
						} else if (directory.getFileInfo(position).getFileName().endsWith(".mp4")) {
							Intent intent = new Intent();
							intent.setAction(android.content.Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(new File(directory.getCurDirectory() + directory.getFileInfo(position).getFileName())), "video/*");
							// With no app to handle the video, the tap is ignored.
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException exception) {
								
							}
						} else if (directory.getFileInfo(position).getFileName().endsWith(".3gp")) {
							Intent intent = new Intent();
							intent.setAction(android.content.Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(new File(directory.getCurDirectory() + directory.getFileInfo(position).getFileName())), "video/*");
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException exception) {
								
							}
						} else if (directory.getFileInfo(position).getFileName().endsWith(".mp3")) {
							Intent intent = new Intent();
							intent.setAction(android.content.Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(new File(directory.getCurDirectory() + directory.getFileInfo(position).getFileName())), "audio/mp3");
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException exception) {
								
							}
						} else if (directory.getFileInfo(position).getFileName().endsWith(".ogg")) {
							Intent intent = new Intent();
							intent.setAction(android.content.Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(new File(directory.getCurDirectory() + directory.getFileInfo(position).getFileName())), "audio/ogg");
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException exception) {
								
							}
						} else if (directory.getFileInfo(position).getFileName().endsWith(".apk")) {
							// Both apk and zip files open in the zip editor with the full path as
							// FILE_NAME.
							Intent intent = new Intent(system_file_browser_new.this, system_zipfile_editor.class);
							Bundle b = new Bundle();
							b.putString("FILE_NAME", directory.getCurDirectory() + directory.getFileInfo(position).getFileName());
							intent.putExtras(b);
							startActivity(intent);
						} else if (directory.getFileInfo(position).getFileType().compareTo("l")==0) {
							// Symbolic links are not opened.
						} else if (directory.getFileInfo(position).getFileName().endsWith(".ttf")) {
							// The path is passed in the space-escaped form, with a size argument
							// of 25.
							RunCommand.ToastFontPreview(system_file_browser_new.this, 25, directory.getCurDirectoryReplaceWhiteSpace() +
																directory.getFileInfo(position).getFileName().replaceAll(" ", "\\\\ "));
						} else if (directory.getFileInfo(position).getFileName().endsWith(".db")) {
							Intent intent = new Intent(system_file_browser_new.this, system_sqlite_database_viewer.class);
							Bundle b = new Bundle();
							b.putString("FILE", directory.getCurDirectory() + directory.getFileInfo(position).getFileName());
							b.putString("FILENAME",directory.getFileInfo(position).getFileName());
							b.putString("INTENT", "FILE_BROWSER");
							String tmpPermissions = directory.getFileInfo(position).getFilePermissions();
							char[] tmpBuffer = tmpPermissions.toCharArray();
							int group = 0, filepermissions = 0;
							
							// Converts the permission string the same way as the permissions
							// dialog, so "rw-rw----" becomes 660. The result is passed as
							// PERMISSIONS to the database viewer.
							for (int index = 0; index < tmpBuffer.length; index++) {
								switch (tmpBuffer[index]) {
									case 'r':
										if (group == 0)
											filepermissions += 400;
										else if (group == 1)
											filepermissions += 40;
										else
											filepermissions += 4;
										break;
									case 'w':
										if (group == 0)
											filepermissions += 200;
										else if (group == 1)
											filepermissions += 20;
										else
											filepermissions += 2;
										break;
									case 'x':
										if (group == 0)
											filepermissions += 100;
										else if (group == 1)
											filepermissions += 10;
										else
											filepermissions += 1;
										break;
								}
								switch (index) {
									case 2:
										group++;
										break;
									case 5:
										group++;
										break;
								}
							}
							
							b.putInt("PERMISSIONS", filepermissions);
							intent.putExtras(b);
							startActivity(intent);
						} else if (directory.getFileInfo(position).getFileName().endsWith(".zip")) {
							Intent intent = new Intent(system_file_browser_new.this, system_zipfile_editor.class);
							Bundle b = new Bundle();
							b.putString("FILE_NAME", directory.getCurDirectory() + directory.getFileInfo(position).getFileName());
							intent.putExtras(b);
							startActivity(intent);
						} else if (directory.getFileInfo(position).getFileType().compareTo("l") != 0){
							// Every other non-link file opens in the text viewer, with its full
							// path, name and the same permission number.
							Intent intent = new Intent(system_file_browser_new.this, system_file_browser_view_file.class);
							Bundle b = new Bundle();
							b.putString("FILE", directory.getCurDirectory() + directory.getFileInfo(position).getFileName());
							b.putString("FILENAME",directory.getFileInfo(position).getFileName());
							String tmpPermissions = directory.getFileInfo(position).getFilePermissions();
							char[] tmpBuffer = tmpPermissions.toCharArray();
							int group = 0, filepermissions = 0;
							
							for (int index = 0; index < tmpBuffer.length; index++) {
								switch (tmpBuffer[index]) {
									case 'r':
										if (group == 0)
											filepermissions += 400;
										else if (group == 1)
											filepermissions += 40;
										else
											filepermissions += 4;
										break;
									case 'w':
										if (group == 0)
											filepermissions += 200;
										else if (group == 1)
											filepermissions += 20;
										else
											filepermissions += 2;
										break;
									case 'x':
										if (group == 0)
											filepermissions += 100;
										else if (group == 1)
											filepermissions += 10;
										else
											filepermissions += 1;
										break;
								}
								switch (index) {
									case 2:
										group++;
										break;
									case 5:
										group++;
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
		
		// The loader is created last and is given the file list. Thumbnails queued before this
		// point would hit a null loader, which cannot happen because the list is drawn after
		// onCreate returns.
		systemFileBrowserImageLoader = new system_file_browser_image_loader(lvFiles);
	}

	/**
	 * Written by the scroll listener and read by getView, both on the UI thread.
	 */
	boolean isFlinging = false;
	/**
	 * Decodes an image downscaled toward 128 pixels in two passes. The first pass reads only the
	 * bounds, and the second decodes with a power-of-two sample size. It returns null if the file
	 * cannot be opened.
	 */
	public Bitmap decodeFile(File f){
		Bitmap b = null;
		   
		int IMAGE_MAX_SIZE = 128; //maximum allowed width

		try {
		    //Decode image size
		    BitmapFactory.Options o = new BitmapFactory.Options();
		    o.inJustDecodeBounds = true;

		    FileInputStream fis = new FileInputStream(f);
		    BitmapFactory.decodeStream(fis, null, o);

		    int scale = 1;
		    if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
		        // The exponent is log base 0.5 of 128 divided by the longer side, rounded. For
		        // example, a 1000x800 image gives log0.5(0.128) = 2.97, which rounds to 3, so the
		        // scale is 8 and the result is about 125x100. Images with both sides at 128 or
		        // less keep scale 1.
		        scale = (int)Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
		    }

		    //Decode with inSampleSize
		    BitmapFactory.Options o2 = new BitmapFactory.Options();
		    o2.inSampleSize = scale;

		    fis = new FileInputStream(f);
		    b = BitmapFactory.decodeStream(fis, null, o2);

		} catch (FileNotFoundException e) {
		    // handle
		}
		return b;
	}
	
	/**
	 * Writes a downscaled JPEG at quality 50 under sFileName in the app cache directory. Failures,
	 * including an image that would not decode, are only printed.
	 */
	public void cacheBitmap(File fIn, String sFileName) {
		 try  {
		     // Write a scaled JPEG copy of the image into the cache directory.
			 Bitmap bitmapSource = decodeFile(fIn);
		    	File fOut = new File(getCacheDir(),sFileName);
		    	FileOutputStream out = new FileOutputStream(fOut);
		    	bitmapSource.compress(Bitmap.CompressFormat.JPEG, 50, out);
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
	}
	
	/**
	 * Returns the 32-character lowercase hex MD5 of the string's default-charset bytes, or "" if
	 * MD5 is unavailable. Each byte is padded to two digits, so 0x0a gives "0a", which keeps the
	 * length fixed and cache names stable.
	 */
	public static final String md5(final String s) {
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = 
	                java.security.MessageDigest.getInstance("MD5");
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();

	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        for (int i=0; i<messageDigest.length; i++) {
	            String h = Integer.toHexString(0xFF & messageDigest[i]);
	            while (h.length() < 2)
	                h = "0" + h;
	            hexString.append(h);
	        }
	        return hexString.toString();

	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    return "";
	}
	
	/**
	 * Wraps the text in single quotes so the shell takes spaces and other special characters
	 * literally. Each embedded quote becomes '\'' (close, escaped quote, reopen), so
	 * "/sdcard/it's" becomes '/sdcard/it'\''s'.
	 */
	private static String shellQuote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}
	
	/**
	 * Runs a shell command in the background while a progress dialog is shown, then reports its
	 * output in a message. The command is the second argument, params[1]. scriptName is copied
	 * from ScriptName when the task is created.
	 */
	public class RunScript extends AsyncTask<String, Void, String> {
		String scriptName = ScriptName;
		private final ProgressDialog dialog = new ProgressDialog(system_file_browser_new.this);
		
		@Override
		protected String doInBackground(String... params) {
			String result = RunCommand.runSystemReturn(params[1], false, false, null, null);
			return (result != null) ? result : "error";
		}
		
		@Override
		protected void onPreExecute() {
			this.dialog.setMessage("Running " + scriptName + "..");
			this.dialog.setIndeterminate(true);
			this.dialog.show();
		}
		
		@Override
		protected void onPostExecute(String result) {
			// The result is shown only if the dialog is still up, and the dialog is then
			// dismissed.
			if (this.dialog.isShowing()) {
				Toast.makeText(system_file_browser_new.this, scriptName + ":\n" + result, Toast.LENGTH_SHORT).show();
				this.dialog.dismiss();
			}
		}
		
		public RunScript() {
			
		}
	}
	
	/**
	 * Replays the clipboard into the folder that is current when the task runs, one entry at a
	 * time, reporting each result through a UI-thread message. It clears the static queue when
	 * done, whatever the individual results, and returns false when the queue was empty.
	 */
	public class DoOperation extends AsyncTask<QueueInfo, Void, Boolean> {
		String rtnInfo = null;
		private final ProgressDialog dialog = new ProgressDialog(system_file_browser_new.this);
		
		protected Boolean doInBackground(QueueInfo... params) {
			if (params[0].getCount() > 0) {
				for (int x=0; x<params[0].getCount(); x++) {
					// currentQueueItem has escaped spaces and is used only in messages.
					// currentQueueItemPath is the raw path sent to the shell, and
					// currentQueueItemPathName is its last path segment.
					final String currentQueueItem = params[0].arrayQueueItemName.get(x).toString().replaceAll(" ", "\\\\ ");
					final String currentQueueItemPath = params[0].arrayQueueItemName.get(x).toString();
					final String currentQueueItemPathName = currentQueueItemPath.substring(currentQueueItemPath.lastIndexOf("/")+1);
					
					final String currentQueueItemName = currentQueueItem.substring(currentQueueItem.lastIndexOf("/")+1);
					if (params[0].arrayQueueItemOperation.get(x).compareTo("delete")==0) {
						RunCommand.runSystemReturn("rm -fR " + shellQuote(currentQueueItemPath), true, true, null, null);
						// Let's verify the result of the delete command to ensure file is gone.
						rtnInfo = RunCommand.runSystemReturn("ls " + shellQuote(currentQueueItemPath), true, false, null, null);
						// Make sure we got something back first.
						if (rtnInfo != null) {
							// Check the error.
							if (rtnInfo.indexOf("No such file or directory") != -1) {
								runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(system_file_browser_new.this, currentQueueItem + " Deleted", Toast.LENGTH_LONG).show();
									}
								});
							} else {
								runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(system_file_browser_new.this, currentQueueItem + " Not Deleted", Toast.LENGTH_LONG).show();
									}
								});
							}
						} else {
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(system_file_browser_new.this, "Error Deleting " + currentQueueItem, Toast.LENGTH_LONG).show();
								}
							});
						}
					} else if (params[0].arrayQueueItemOperation.get(x).compareTo("copy")==0) {
						// Copies the source into the current folder, then checks with ls that the
						// current folder plus the source's base name exists.
						RunCommand.runSystemReturn("cp -fR " + shellQuote(currentQueueItemPath) + " " + shellQuote(directory.getCurDirectory()),true, true, null, null);
						
						rtnInfo = RunCommand.runSystemReturn("ls " + shellQuote(directory.getCurDirectory() + currentQueueItemPathName), true, false, null, null);
						if (rtnInfo != null && rtnInfo.indexOf("No such file or directory") == -1) {
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(system_file_browser_new.this, currentQueueItem + " Copied Successfully", Toast.LENGTH_LONG).show();
								}
							});
						} else {
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(system_file_browser_new.this, currentQueueItem + " Copy Failed", Toast.LENGTH_LONG).show();
								}
							});
						}
					} else if (params[0].arrayQueueItemOperation.get(x).compareTo("move")==0) {
						// A move is a copy followed by removing the source, and the source is
						// removed only when the copy shows up and is a different path. For
						// example, moving /sdcard/a.txt while in /sdcard/b/ copies the file and
						// then removes /sdcard/a.txt, while pasting into /sdcard/ removes nothing.
						RunCommand.runSystemReturn("cp -fR " + shellQuote(currentQueueItemPath) + " " + shellQuote(directory.getCurDirectory()),true, true, null, null);
						rtnInfo = RunCommand.runSystemReturn("ls " + shellQuote(directory.getCurDirectory() + currentQueueItemPathName), true, false, null, null);
						if (rtnInfo != null) {
							// A file pasted into its own folder is left in place, not deleted.
							if (rtnInfo.indexOf("No such file or directory") == -1 && !currentQueueItemPath.equals(directory.getCurDirectory() + currentQueueItemPathName)) {
								RunCommand.runSystemReturn("rm -fR " + shellQuote(currentQueueItemPath),true, true, null, null);
								runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(system_file_browser_new.this, currentQueueItem + " Moved Successfully", Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
				}
				// Clears the static clipboard, which is the same object passed as params[0] by the
				// paste action.
				queueInfo.clear();
				return true;
			} else {
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// The list is refreshed only when the progress dialog is still showing at the end.
			if (dialog.isShowing()) {
				dialog.dismiss();
				Toast.makeText(system_file_browser_new.this, "Paste Complete", Toast.LENGTH_SHORT).show();
				directory.updateCurrentDirectory();
				lvFiles.setAdapter(new DirectoryListAdapter(lvFiles.getContext(), directory));
			}
		}
		
		@Override
		protected void onPreExecute() {
			dialog.setMessage("Exectuing Paste...");
			dialog.setIndeterminate(true);
			dialog.show();
		}
	}
	
	public class execQueueInfo {
		String queueOperation = null;
		String queueFileName = null;
		String queueFileDestination = null;
	}
	
	final int IMAGE_MAX_SIZE = 128;
}
