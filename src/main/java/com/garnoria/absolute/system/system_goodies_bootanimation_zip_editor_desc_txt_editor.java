/*
 * Lets the user view and edit the lines of a boot animation's desc.txt, received through intent
 * extras, and then write them back into the zip. onCreate parses the header line and the "p" and
 * "s" lines into a BootAnimationInfo. It also builds a copy of the list with separator rows and
 * shows it through BuildPropAdapter, whose constructor points the shared
 * staticArrayBootAnimationDescSettings field at that list. Tapping a row opens a sound picker, a
 * resolution/FPS editor or a text/comment editor, and each of these overwrites the row in the
 * shared list. The save menu item starts the unzip on a background thread; the handler then writes
 * desc.txt from the shared list, rebuilds the zip and empties the temp folder.
 */
package com.garnoria.absolute.system;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.zip.ZipEntry;

public class system_goodies_bootanimation_zip_editor_desc_txt_editor extends Activity
{
	/**
	 * Parsed header and parts; it is only created once a header line with at least two tokens is
	 * found.
	 */
	BootAnimationInfo bootAnimationInfo;
	ListView lv;	
	/**
	 * dialogEdit is reused by both edit dialogs; dialogDisplaySaveProgress is checked by the
	 * handler, which only writes and rezips while it is showing.
	 */
	Dialog dialogEdit,dialogDisplaySaveProgress;
	EditText editValue;
	SharedPreferences prefs;
	String strBootAnimationFile=null;
	String strSdCardGoodiesTmp=null;
	String strBootAnimationName=null;
	String strSdCardMountPoint=null;
	/**
	 * The rows the list view shows. Each BuildPropAdapter constructor reassigns it, so it is the
	 * same list the adapter renders, and click positions index straight into it. Every edit writes
	 * here and the save step reads from here.
	 */
	private ArrayList<String> staticArrayBootAnimationDescSettings = new ArrayList<String>();
	/**
	 * Year-first pattern for now(), so the stamps sort in time order.
	 */
	public final static String DATE_FORMAT_NOW="yyyy-MM-dd.HH.mm.ss";
	TextView dialogTextViewDisplaySaveProgress;
	@Override
	public void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_goodies_bootanimation_zip_editor_view);
		this.prefs = getSharedPreferences("com.garnoria.absolute.system", Context.MODE_PRIVATE);
		// The starting intent must carry extras: DESC_DATA holds the desc.txt lines, DESC_OWNER
		// the zip path, GOODIES_TMP a temp folder prefix and BOOTANIMATION_FILE_NAME the zip's
		// file name.
		Bundle b = this.getIntent().getExtras();
		ArrayList<String> tmpArrayDescSettings = b.getStringArrayList("DESC_DATA");
		ArrayList<String> tmpArrayDescSettingsWithBlanks = new ArrayList<String>();
		strBootAnimationFile=b.getString("DESC_OWNER");
		strSdCardGoodiesTmp=b.getString("GOODIES_TMP");
		strBootAnimationName=b.getString("BOOTANIMATION_FILE_NAME");
		// Screen size is used only to fill the help row added below.
		final DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// With no desc.txt lines the editor cannot work; the flag saved in prefs later appears in
		// the dump() text of the email option.
		if (tmpArrayDescSettings==null)
		{
			Toast.makeText(this, "Error loading desc.txt, Email Me.", Toast.LENGTH_LONG).show();
			this.prefs.edit().putString("system_goodies_bootanimation_zip_editor_desc_txt_editor_desc_null", "error").commit();
			finish();
			return;
		}
		// Inserts the help row only when the list does not already start with it. On a 720x1280
		// screen its last line reads "720 1280 30". Because it starts with "#", the parser skips
		// it and saving drops it.
		if (tmpArrayDescSettings.get(0).toString().compareTo("#blank line")!=0){
			tmpArrayDescSettings.add(0, "#blank line\n\n-Current Devices Resolution\n\t- Width ->(" + dm.widthPixels +")\n\t-Height ->(" + dm.heightPixels + ")\n\n-Example values for MAX size with 30 FPS(Frames per Second)\n\n" + dm.widthPixels + " " + dm.heightPixels + " 30");
		}
		boolean blankAdded=false;
		boolean gotResolutionFPS=false;
		int intPartsCount=0;
		// A single pass both parses into bootAnimationInfo and copies the rows into
		// tmpArrayDescSettingsWithBlanks with separators added.
		for(int x=0;x<tmpArrayDescSettings.size();x++){
			if (!gotResolutionFPS)
			{
				// The first non-comment line with more than one token is taken as the header. For
				// example, "480 800 30" gives width 480, height 800 and 30 frames per second.
				if (!tmpArrayDescSettings.get(x).trim().startsWith("#"))
				{
					String [] tmpSplit=tmpArrayDescSettings.get(x).trim().split(" ");
					if (tmpSplit.length>1){
						String strResolutionWidth=tmpSplit[0];
						String strResolutionHeight=tmpSplit[1];
						String strFramesPerSecond=tmpSplit[2];
						this.bootAnimationInfo=new BootAnimationInfo();
						this.bootAnimationInfo.setBootAnimationPath(strBootAnimationFile);
						this.bootAnimationInfo.setAnimationHeight(Integer.valueOf(strResolutionHeight));
						this.bootAnimationInfo.setAnimationWidth(Integer.valueOf(strResolutionWidth));
						this.bootAnimationInfo.setFramesPerSecond(Integer.valueOf(strFramesPerSecond));
						gotResolutionFPS=true;
					}			
				}
			}
			else
			{
				
				// After the header, a line "p 1 0 part0" adds a part with loop 1, pause 0 and
				// folder part0 (tokens 3, 1 and 2 in that order of arguments).
				if (tmpArrayDescSettings.get(x).trim().startsWith("#")==false)
				{
					String []tmpSplit=tmpArrayDescSettings.get(x).trim().split(" ");
					if (tmpSplit.length>1){
						if (tmpSplit[0].startsWith("p")==true){
							intPartsCount++;
							this.bootAnimationInfo.AddPartName(tmpSplit[3],Integer.valueOf(tmpSplit[1]),Integer.valueOf(tmpSplit[2]));
						}
						else if(tmpSplit[0].startsWith("s")==true)
						{
							// A sound line attaches to the most recently added part, so it must
							// come after at least one "p" line; otherwise index -1 is used.
							this.bootAnimationInfo.setHasSound(true);
							this.bootAnimationInfo.setPartSound(this.bootAnimationInfo.getTotalParts()-1, tmpSplit[1]);
						}
					}	
				}
			}
			// Every non-comment line is followed by a "#blank line" entry in the list
			if (tmpArrayDescSettings.get(x).toString().startsWith("#blank line")==false && tmpArrayDescSettings.get(x).toString().startsWith("#")==false)
			{
				// Each non-comment line is copied followed by a separator row; comment rows,
				// including the help row, are copied unchanged.
				if (blankAdded)
				{
					tmpArrayDescSettingsWithBlanks.add(tmpArrayDescSettings.get(x).toString());
					tmpArrayDescSettingsWithBlanks.add("#blank line");
					blankAdded=false;
				}
				else
				{
					tmpArrayDescSettingsWithBlanks.add(tmpArrayDescSettings.get(x).toString());
					tmpArrayDescSettingsWithBlanks.add("#blank line");
					blankAdded=true;
				}
			}
			else
			{
				blankAdded=true;
				tmpArrayDescSettingsWithBlanks.add(tmpArrayDescSettings.get(x).toString());
			}
		}
		// Records the number of "p" lines seen; getTotalParts itself counts the stored parts.
		this.bootAnimationInfo.setTotalParts(intPartsCount);
		tmpArrayDescSettings=tmpArrayDescSettingsWithBlanks;
		lv=(ListView)findViewById(R.id.system_build_prop_editor_list_view_settings);
		// Creating the adapter also repoints staticArrayBootAnimationDescSettings at this
		// interleaved list, which is what the click handler indexes.
		lv.setAdapter(new BuildPropAdapter(this, tmpArrayDescSettings));
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,final int position, long id) {
				// Row text is read from the shared list, so it reflects any earlier edit to the
				// row.
				final String strName = staticArrayBootAnimationDescSettings.get(position);
				final String strValue = staticArrayBootAnimationDescSettings.get(position);
				final int intPosition=position;
				// Sound rows ("s file") and an entry with exactly this text open the two-step
				// sound picker; every other row goes to an edit dialog.
				if (strName.compareTo("#blank line#\nPress here to add sound to this part.")==0 || strName.startsWith("s ")) {
					// Index 0 lists the external storage root and index 1 lists /system/media; the
					// inner handler branches on that position.
					final CharSequence[] charLocation = { "/sdcard/*.mp3||*.ogg","/system/media/*.mp3||*.ogg" };
					final Dialog dialogChooseLocation = new Dialog(system_goodies_bootanimation_zip_editor_desc_txt_editor.this);
					dialogChooseLocation.setCanceledOnTouchOutside(true);
					dialogChooseLocation.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialogChooseLocation.setContentView(R.layout.system_goodies_boot_animation_installer_boot_animations_on_sdcard_dialog);
					ListView lvLocation = (ListView) dialogChooseLocation.findViewById(R.id.system_goodies_boot_animation_installer_boot_animations_on_sdcard_dialog_listview_boot_animations);
					lvLocation.setAdapter(new ArrayAdapter<CharSequence>(system_goodies_bootanimation_zip_editor_desc_txt_editor.this,R.layout.system_spinner_item,charLocation));
					lvLocation.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// Stored in a field because the copy thread started later builds its
							// source path from it.
							strSdCardMountPoint=Environment.getExternalStorageDirectory().toString();
							boolean isSdCard=false;
							String [] tmpStr;
							if (position==0) {
								try{
									File dirSdCard= new File(strSdCardMountPoint);
									tmpStr = dirSdCard.list();
									isSdCard=true;
								}catch(Exception e) {
									tmpStr=new String []{"Error Reading SDCard Contents Please Make sure it's Available."};
								}
							} else {
								File dirSystemMedia= new File("/system","media");
								tmpStr = dirSystemMedia.list();
								isSdCard=false;
							}
							// list() gives null, not an exception, for a folder it can't read.
							if (tmpStr==null) {
								tmpStr=new String [0];
							}
							// Matching names are joined with newlines and then split. When nothing
							// matches, splitting the empty string gives one empty row.
							String tmp="";
							for (String tmpstr : tmpStr) {
								if (tmpstr.toLowerCase().endsWith(".mp3")||tmpstr.toLowerCase().endsWith(".ogg")){tmp+=tmpstr + "\n";}
							}
							final CharSequence[] items = tmp.split("\n");
							final boolean installFromSd=isSdCard;
							final Dialog dialogChooseBootOnSd = new Dialog(system_goodies_bootanimation_zip_editor_desc_txt_editor.this);
							dialogChooseBootOnSd.setCanceledOnTouchOutside(true);
							dialogChooseBootOnSd.requestWindowFeature(Window.FEATURE_NO_TITLE);
							dialogChooseBootOnSd.setContentView(R.layout.system_goodies_boot_animation_installer_boot_animations_on_sdcard_dialog);
							ListView lvDownloadedBootAnimations = (ListView) dialogChooseBootOnSd.findViewById(R.id.system_goodies_boot_animation_installer_boot_animations_on_sdcard_dialog_listview_boot_animations);
							lvDownloadedBootAnimations.setAdapter(new ArrayAdapter<CharSequence>(system_goodies_bootanimation_zip_editor_desc_txt_editor.this,R.layout.system_spinner_item,items));
							lvDownloadedBootAnimations.setOnItemClickListener(new OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,View view, final int intPos, long id) {
									// Replaces the tapped row with "s <chosen file>" and rebuilds
									// the adapter, which reassigns the shared field to the same
									// list.
									staticArrayBootAnimationDescSettings.set(intPosition, "s "+items[intPos].toString());
									lv.setAdapter(new BuildPropAdapter(system_goodies_bootanimation_zip_editor_desc_txt_editor.this, staticArrayBootAnimationDescSettings));
									lv.invalidateViews();
									// Files picked from storage are copied into /system/media with
									// shell commands on a background thread, so the UI is not held
									// up. Both paths are passed through shellQuote so that names
									// with spaces or quotes stay single arguments. Mode 644 gives
									// the owner read/write and everyone else read.
									if (installFromSd) {
										new Thread(new Runnable(){
											@Override
											public void run() {
												RunCommand.runSystemReturn("cp -f "+shellQuote(strSdCardMountPoint+"/"+items[intPos])+" "+shellQuote("/system/media/"+items[intPos]), true, true, null, null);
												RunCommand.runSystemReturn("chmod 644 "+shellQuote("/system/media/"+items[intPos]), true, true, null, null);
											}
										}).start();
									}
									dialogChooseBootOnSd.dismiss();
								}
							});
							dialogChooseBootOnSd.show();
							dialogChooseLocation.dismiss();
						}
					});
					dialogChooseLocation.show();	
				}else{
					// A row is treated as the header when it starts with the current width, height
					// and fps in desc.txt order, e.g. "480 800 30". Since a successful edit
					// updates bootAnimationInfo, the edited row still matches on the next tap.
					if (strName.startsWith(String.valueOf(bootAnimationInfo.getAnimationWidth())+" "+String.valueOf(bootAnimationInfo.getAnimationHeight())+" "+String.valueOf(bootAnimationInfo.getFramesPerSecond())))
					{
						dialogEdit = new Dialog(system_goodies_bootanimation_zip_editor_desc_txt_editor.this);
						dialogEdit.setCanceledOnTouchOutside(true);
						dialogEdit.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialogEdit.setContentView(R.layout.system_goodies_bootanimation_zip_editor_desc_txt_editor_dialog_edit_hwfps);
						final EditText edittext_Height = (EditText) dialogEdit.findViewById(R.id.system_goodies_bootanimation_zip_editor_desc_txt_editor_dialog_edit_hwfps_edittext_height);
						final EditText edittext_Width =(EditText) dialogEdit.findViewById(R.id.system_goodies_bootanimation_zip_editor_desc_txt_editor_dialog_edit_hwfps_edittext_width);
						final EditText edittext_FPS =(EditText) dialogEdit.findViewById(R.id.system_goodies_bootanimation_zip_editor_desc_txt_editor_dialog_edit_hwfps_edittext_fps);
						Button button_Done=(Button)dialogEdit.findViewById(R.id.system_goodies_bootanimation_zip_editor_desc_txt_editor_dialog_edit_hwfps_button_done);
						edittext_Height.setText(""+bootAnimationInfo.getAnimationHeight());
						edittext_Width.setText(""+bootAnimationInfo.getAnimationWidth());
						edittext_FPS.setText(""+bootAnimationInfo.getFramesPerSecond());
						button_Done.setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v) {
								// All three fields must be non-empty before anything is changed;
								// otherwise the dialog stays open with a toast.
								if (edittext_Height.getText().length()>0&&edittext_Width.getText().length()>0&&edittext_FPS.getText().length()>0)
								{
									bootAnimationInfo.setAnimationWidth(Integer.valueOf(edittext_Width.getText().toString()));
									bootAnimationInfo.setAnimationHeight(Integer.valueOf(edittext_Height.getText().toString()));
									bootAnimationInfo.setFramesPerSecond(Integer.valueOf(edittext_FPS.getText().toString()));
									// Rebuilds the row as "width height fps", the order desc.txt
									// uses. Updating bootAnimationInfo first keeps the header
									// check above in step with the row text.
									staticArrayBootAnimationDescSettings.set(intPosition, edittext_Width.getText().toString()+" "+edittext_Height.getText().toString()+" "+edittext_FPS.getText().toString());
									lv.invalidateViews();
									dialogEdit.dismiss();	
								}
								else
								{
									Toast.makeText(system_goodies_bootanimation_zip_editor_desc_txt_editor.this, "Values cannot be Empty", Toast.LENGTH_SHORT).show();
								}
							}
						});
						dialogEdit.show();	
					}
					else
					{
						dialogEdit = new Dialog(system_goodies_bootanimation_zip_editor_desc_txt_editor.this);
						dialogEdit.setCanceledOnTouchOutside(true);
						dialogEdit.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialogEdit.setContentView(R.layout.system_goodies_bootanimation_zip_editor_edit_setting_dialog);
						TextView editName = (TextView) dialogEdit.findViewById(R.id.system_build_prop_editor_edit_setting_dialog_edit_name);
						editValue =(EditText) dialogEdit.findViewById(R.id.system_build_prop_editor_edit_setting_dialog_edit_value);
						Button btnCommit = (Button) dialogEdit.findViewById(R.id.system_build_prop_editor_edit_setting_dialog_button_commit);
						Button btnCommentOut = (Button) dialogEdit.findViewById(R.id.system_build_prop_editor_edit_setting_dialog_button_comment_out);
						// The second button toggles a row: an active row gets a "#" prefix (e.g.
						// "p 1 0 part0" becomes "#p 1 0 part0"), and a "#" row loses its first
						// character. Saving keeps "#" rows as comment lines in desc.txt.
						boolean isCommented=false;
						if(strName.startsWith("#")==true){
							btnCommentOut.setText("enable");
							isCommented=true;
						}
						final boolean isCommented2=isCommented;
						btnCommentOut.setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v) {
								if (isCommented2==false){
									if (strValue.length()>0){
										staticArrayBootAnimationDescSettings.set(intPosition, "#"+strName);
									}
									else{
										staticArrayBootAnimationDescSettings.set(intPosition,"#"+strName);
									}
								} else{
									if (strValue.length()>0){
										staticArrayBootAnimationDescSettings.set(intPosition, strName.substring(1));
									}
									else{
										staticArrayBootAnimationDescSettings.set(intPosition, strName.substring(1));
									}
								}
								lv.invalidateViews();
								dialogEdit.dismiss();
							}
						});
						btnCommit.setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v) {
								// Writes the typed text as the row exactly as entered, with no
								// parsing, and does not update bootAnimationInfo.
								staticArrayBootAnimationDescSettings.set(intPosition, editValue.getText().toString());
								lv.invalidateViews();
								dialogEdit.dismiss();
							}
						});
						editName.setText(strName);
						editValue.setText(strValue);
						dialogEdit.show();					
					}
				}
			}
		});
	}

	// Wraps a value in single quotes so the shell treats it as one literal argument
	private static String shellQuote(String value)
	{
		// Closes the quote, adds an escaped quote and reopens it. For example, it's becomes
		// 'it'\''s'.
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * Adds the save, about and email items handled below.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.system_goodies_bootanimation_zip_editor_desc_txt_editor_menu, menu);
		return true;
	}
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
		case R.id.system_goodies_bootanimation_zip_editor_desc_txt_editor_menu_item_save_changes:
			// Saving needs all three extras; if any is missing, only a log line is written and
			// nothing is changed.
			if (strBootAnimationFile!=null&&strSdCardGoodiesTmp!=null&&strBootAnimationName!=null)
			{
				// Unzips into the temp prefix plus the file name without its last four characters.
				// For example, "bootanimation.zip" (17 chars) becomes "bootanimation", giving
				// "<tmp>bootanimation/". The handler receives the result.
				final system_uncompress systemUncompress=new system_uncompress(strBootAnimationFile,strSdCardGoodiesTmp+strBootAnimationName.substring(0,strBootAnimationName.length()-4)+"/",handler);
				system_goodies_bootanimation_zip_editor_desc_txt_editor.this.dialogDisplaySaveProgress=new Dialog(system_goodies_bootanimation_zip_editor_desc_txt_editor.this);
				system_goodies_bootanimation_zip_editor_desc_txt_editor.this.dialogDisplaySaveProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
				system_goodies_bootanimation_zip_editor_desc_txt_editor.this.dialogDisplaySaveProgress.setContentView(R.layout.main_notification);
				system_goodies_bootanimation_zip_editor_desc_txt_editor.this.dialogTextViewDisplaySaveProgress=(TextView)system_goodies_bootanimation_zip_editor_desc_txt_editor.this.dialogDisplaySaveProgress.findViewById(R.id.txtMainNotification);
				// The dialog must be showing before the unzip starts, because the handler only
				// continues while it is showing.
				system_goodies_bootanimation_zip_editor_desc_txt_editor.this.dialogTextViewDisplaySaveProgress.setText("1/3 Unzipping Boot Animation.zip");
				system_goodies_bootanimation_zip_editor_desc_txt_editor.this.dialogDisplaySaveProgress.show();
				// Unzipping runs off the UI thread; its outcome comes back through handler as
				// msg.arg1.
				new Thread (new Runnable(){
					@Override
					public void run() {
						systemUncompress.unzip();						
					}
				}).start();		
			}
			else
			{
				Log.e("ABSOLUTE ERROR!","strBootAnimationFile:"+strBootAnimationFile+"\nstrSdCardGoodiesTmp:"+strSdCardGoodiesTmp+"\nstrBootAnimationName:"+strBootAnimationName);
			}
			return true;
		case R.id.system_goodies_bootanimation_zip_editor_desc_txt_editor_menu_item_about:
			new AlertDialog.Builder(system_goodies_bootanimation_zip_editor_desc_txt_editor.this).setTitle("About")
			.setMessage("This enables you to modify the desc.txt file of the Boot Animation to change it's settings such as Height/Width, Frames Per Second, Parts, Sounds etc...")
			.setPositiveButton(android.R.string.ok, null)
			.show();
			return true;
		case R.id.system_goodies_bootanimation_zip_editor_desc_txt_editor_menu_item_email_me:
			Intent emailmeIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailmeIntent.setType("plain/text");  
			emailmeIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"support@app.example"});
			// The subject carries the saved device pref and a now() timestamp, and the body
			// carries every pref via dump().
			emailmeIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Absolute_System:bootanimation.zip_Editor:DEVICE:"+this.prefs.getString("device", "android")+":"+now());
			emailmeIntent.putExtra(android.content.Intent.EXTRA_TEXT,"\n\n\n\n**********************\nApp Info Dump\n**********************\n"+dump(this)+"**********************\n");
			startActivity(Intent.createChooser(emailmeIntent, "Email:"));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	/**
	 * Formats the current local time with DATE_FORMAT_NOW.
	 */
	public static String now(){
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
		return sdf.format(cal.getTime());
	}
	/**
	 * Lists every key in the app's private prefs as "key = value". A null value gets one line
	 * break, while other values get two.
	 */
	public static StringBuilder dump(Context context) {
		SharedPreferences prefss = context.getSharedPreferences("com.garnoria.absolute.system",Context.MODE_PRIVATE);
		StringBuilder output = new StringBuilder();
		output.append("\n\n");
		for (Map.Entry<String, ?> entry : prefss.getAll().entrySet()) 
		{
			Object val = entry.getValue();
			if (val == null)
			{
				output.append(String.format("%s = <null>%n", entry.getKey()));
			}
			else{
				output.append(String.format("%s = %s%n%n", entry.getKey(),String.valueOf(val)));
			}
		}
		output.append("\n");
		return output;
	}
	// Receives the unzip result; writes the edited desc.txt and rebuilds the zip
	Handler handler = new Handler() { 
		public void handleMessage(Message msg) { 
			int action = msg.arg1;
			// Goes on only when arg1 is 1 and the progress dialog from the save item is still
			// showing. arg1 0 reports a failed unzip.
			if (system_goodies_bootanimation_zip_editor_desc_txt_editor.this.dialogDisplaySaveProgress.isShowing() && action == 1) {
				// Rebuilds desc.txt from the shared list, one row per line. Every row starting
				// with "#blank line" (separators and the help row) is dropped, while other comment
				// rows are kept.
				StringBuilder tmpDescData=new StringBuilder();
				for (String tmpString:staticArrayBootAnimationDescSettings)
				{
					if (tmpString.startsWith("#blank line")==false)
					{
						tmpDescData.append(tmpString + "\n");
					}
				}
				// Moves the progress label to step two.
				system_goodies_bootanimation_zip_editor_desc_txt_editor.this.runOnUiThread(new Runnable(){
					public void run() {
						system_goodies_bootanimation_zip_editor_desc_txt_editor.this.dialogTextViewDisplaySaveProgress.setText("(2/3) Writing new desc.txt");
					}
				});
				// Written before the zip thread starts, so the new desc.txt is already on disk
				// when that thread lists the folder.
				RunCommand.WriteToFile(strSdCardGoodiesTmp+strBootAnimationName.substring(0,strBootAnimationName.length()-4)+"/desc.txt",tmpDescData.toString());
				new Thread(new Runnable(){
					@Override
					public void run() {
						// Entries are built from the unzipped folder. A directory entry "part0/"
						// is added for each top-level folder, followed by its direct files, and
						// nested subfolders are not added. Top-level files such as desc.txt are
						// added directly.
						ArrayList<ZipEntry> arrayEntries=new ArrayList<ZipEntry>();
						String[]  strArrayAnimationFilesOnSdCard=new File(strSdCardGoodiesTmp+strBootAnimationName.substring(0,strBootAnimationName.length()-4)).list();
						// Sorting is by string order, so "part10" comes before "part2", and
						// desc.txt comes before "part0".
						Arrays.sort(strArrayAnimationFilesOnSdCard);
						for(String findDirectories :strArrayAnimationFilesOnSdCard){
							if (new File(strSdCardGoodiesTmp+strBootAnimationName.substring(0,strBootAnimationName.length()-4),findDirectories).isDirectory()){
								ZipEntry ze=new ZipEntry(findDirectories+"/");
								arrayEntries.add(ze);
								String[] tmpArray=new File(strSdCardGoodiesTmp+strBootAnimationName.substring(0,strBootAnimationName.length()-4)+"/"+findDirectories).list();
								Arrays.sort(tmpArray);
								for(String tfindDirectories :tmpArray){
									if (!new File(strSdCardGoodiesTmp+strBootAnimationName.substring(0,strBootAnimationName.length()-4)+"/"+findDirectories,tfindDirectories).isDirectory()){
										ZipEntry ze1=new ZipEntry(findDirectories+"/"+tfindDirectories);
										ze1.setSize(new File(strSdCardGoodiesTmp+strBootAnimationName.substring(0,strBootAnimationName.length()-4)+"/"+findDirectories,tfindDirectories).length());
										// Setting the compressed size equal to the file length
										// describes each entry as stored without compression.
										ze1.setCompressedSize(ze1.getSize());
										arrayEntries.add(ze1);
									}
								}
							}
							else
							{
								ZipEntry ze= new ZipEntry(findDirectories);
								ze.setSize(new File(strSdCardGoodiesTmp+strBootAnimationName.substring(0,strBootAnimationName.length()-4),findDirectories).length());
								ze.setCompressedSize(ze.getSize());
								arrayEntries.add(ze);
							}
						}
						system_goodies_bootanimation_zip_editor_desc_txt_editor.this.runOnUiThread(new Runnable(){
							public void run() {
								system_goodies_bootanimation_zip_editor_desc_txt_editor.this.dialogTextViewDisplaySaveProgress.setText("(3/3) Create New Boot Animation.zip");
							}
						});			
						// Builds the zip from these entries, with files read relative to the temp
						// folder, and writes it to the DESC_OWNER path.
						Archive.ZipBootAnimation(arrayEntries, strSdCardGoodiesTmp+strBootAnimationName.substring(0,strBootAnimationName.length()-4)+"/", strBootAnimationFile);
						system_goodies_bootanimation_zip_editor_desc_txt_editor.this.runOnUiThread(new Runnable(){
							public void run() {
								system_goodies_bootanimation_zip_editor_desc_txt_editor.this.dialogTextViewDisplaySaveProgress.setText("Cleaning up...");
							}
						});							
						// The asterisk sits outside the quotes so the shell still expands it to
						// everything under the temp prefix.
						RunCommand.runSystemReturn("rm -R "+shellQuote(strSdCardGoodiesTmp)+"*", true, false, null, null);
						system_goodies_bootanimation_zip_editor_desc_txt_editor.this.runOnUiThread(new Runnable(){
							public void run() {
								// The dialog closes only after cleanup, so it stays up for the
								// whole save.
								system_goodies_bootanimation_zip_editor_desc_txt_editor.this.dialogDisplaySaveProgress.dismiss();
							}
						});
					}
				}).start();
				
			} else if (system_goodies_bootanimation_zip_editor_desc_txt_editor.this.dialogDisplaySaveProgress.isShowing()) {
				// The unzip failed: the boot animation is left as it was.
				system_goodies_bootanimation_zip_editor_desc_txt_editor.this.dialogDisplaySaveProgress.dismiss();
				Toast.makeText(system_goodies_bootanimation_zip_editor_desc_txt_editor.this, "Error unzipping Boot Animation.zip, nothing saved.", Toast.LENGTH_LONG).show();
			}
		} 
	}; 

	/**
	 * Renders the rows. Its constructor is also what sets the activity's shared list field.
	 */
	private class BuildPropAdapter extends BaseAdapter {
		private Context mContext;
		private ArrayList<String> arrayBootAnimationDescSettings=new ArrayList<String>();
		public BuildPropAdapter(Context context,ArrayList<String> tarrayBuildPropSettings) {
			mContext = context;
			arrayBootAnimationDescSettings=tarrayBuildPropSettings;
			system_goodies_bootanimation_zip_editor_desc_txt_editor.this.staticArrayBootAnimationDescSettings=tarrayBuildPropSettings;
		}

		public int getCount() {
			return arrayBootAnimationDescSettings.size();
		}
		/**
		 * Returns the position rather than the text; the click handler reads the text from the
		 * shared list instead.
		 */
		public Object getItem(int position){
			return position;
		}
		public long getItemId(int position) {
			return position;
		}
		class ViewHolder{
			TextView edtBuildPropSetting;
		}
		/**
		 * Reuses the recycled row view and its holder, so findViewById runs only when a row is
		 * first inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder ;
			if(convertView==null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.system_goodies_bootanimation_zip_editor_desc_txt_list_item, parent, false);
				holder = new ViewHolder();
				holder.edtBuildPropSetting = (TextView)convertView.findViewById(R.id.system_build_prop_editor_list_item_item_edt_build_prop_setting);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			holder.edtBuildPropSetting.setText(arrayBootAnimationDescSettings.get(position));
			holder.edtBuildPropSetting.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
			// Separators and the help row are light blue with a red glow, active lines green with
			// a yellow glow, and other comment rows gray with a red glow.
			if (arrayBootAnimationDescSettings.get(position).startsWith("#blank line")==true){
				holder.edtBuildPropSetting.setShadowLayer(10.0f, 0.0f, 0.0f, Color.RED);
				holder.edtBuildPropSetting.setTextColor(Color.rgb(173,216,230));
			}
			else if(arrayBootAnimationDescSettings.get(position).startsWith("#")==false){
				holder.edtBuildPropSetting.setShadowLayer(10.0f, 0.0f, 0.0f, Color.YELLOW);
				holder.edtBuildPropSetting.setTextColor(Color.GREEN);
			}
			else{
				holder.edtBuildPropSetting.setShadowLayer(10.0f, 0.0f, 0.0f, Color.RED);
				holder.edtBuildPropSetting.setTextColor(Color.GRAY);
			}
			return convertView;
		}
	}
	/**
	 * Holds the parsed header values and one PartsData per "p" line, in file order; part indexes
	 * are positions in arrayPartsNames.
	 */
	public class BootAnimationInfo
	{
	class PartsData{
		PartsData(String n,int l, int p,boolean hs){
			this.pause=p;
			this.loop=l;
			this.name=n;
			this.hassound=hs;
			this.soundfile=null;
		}
		int pause;
		int loop;
		String name;
		String soundfile;
		boolean hassound;
		void setPartsSound(String soundFile){
			this.soundfile=soundFile;
		}
	}
	int intFramesPerSecond=0;
	int intAnimationWidth=0;
	int intAnimationHeight=0;
	int intTotalFramesCount=0;
	/**
	 * Set from the "p" line count and only printed by dumpData; getTotalParts reads the list size
	 * instead.
	 */
	int intTotalParts=0;
	boolean boolHasSound=false;
	String strBootAnimationPath=null;
	long longBootAnimationFileSize=0;
	String strSoundFile=null;
	ArrayList<PartsData> arrayPartsNames=new ArrayList<PartsData>();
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
	public int getTotalParts() {
		// Counts the stored parts, so it is 0 before any "p" line has been parsed.
		return arrayPartsNames.size();
	}
	public void setTotalParts(int totalParts) {
		intTotalParts = totalParts;
	}
	public String getPartName(int partNumber) {
		return arrayPartsNames.get(partNumber).name;
	}
	public int getPartLoop(int partNumber){
		return arrayPartsNames.get(partNumber).loop;
	}
	public int getPartPause(int partNumber){
		return arrayPartsNames.get(partNumber).pause;
	}
	/**
	 * New parts start without a sound; setPartSound fills one in later by index.
	 */
	public void AddPartName(String strPartName,int loop, int pause) {
		arrayPartsNames.add(new PartsData(strPartName,loop,pause,false));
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
	public void setPartSound(int partNumber,String soundFile) {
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
	 * Writes every header value and each part's name, loop, pause and sound to the info log.
	 */
	public void dumpData()
	{
		Log.i("+++++++++++++++++++++++", "FPS->"+intFramesPerSecond);
		Log.i("+++++++++++++++++++++++", "WIDTH->"+intAnimationWidth);
		Log.i("+++++++++++++++++++++++", "HEIGHT->"+intAnimationHeight);
		Log.i("+++++++++++++++++++++++", "SIZE->"+longBootAnimationFileSize);
		Log.i("+++++++++++++++++++++++", "TOTAL FRAMES->"+intTotalFramesCount);
		Log.i("+++++++++++++++++++++++", "HASSOUND->"+String.valueOf(boolHasSound));
		Log.i("+++++++++++++++++++++++", "PATH->"+strBootAnimationPath);
		Log.i("+++++++++++++++++++++++", "TOTAL PARTS->"+intTotalParts);
		for(int x=0;x<getTotalParts();x++)
		{
			Log.i("+++++++++++++++++++++++", "["+String.valueOf(x)+"]PARTNAME->"+getPartName(x).toString());
			Log.i("+++++++++++++++++++++++", "["+String.valueOf(x)+"]LOOP->"+getPartLoop(x));
			Log.i("+++++++++++++++++++++++", "["+String.valueOf(x)+"]PAUSE->"+getPartPause(x));
			Log.i("+++++++++++++++++++++++", "["+String.valueOf(x)+"]SOUND->"+getPartSound(x));
		}
	}
	}

}
