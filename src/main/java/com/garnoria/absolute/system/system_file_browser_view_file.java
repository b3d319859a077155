/*
 * Activity that shows a file's text in an editable field and saves edits back through shell
 * commands passed to RunCommand.runSystemReturn. On create it loads the contents after the
 * progress dialog appears: it adds read permission for others, reads the file, then sets the mode
 * given in the PERMISSIONS extra. Saving writes the text to a same-named file in /data/local/tmp,
 * changes its owner to 0:0, moves it over the original path and applies that mode again.
 */
package com.garnoria.absolute.system;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class system_file_browser_view_file extends Activity {
	String strFullFileNamePath;
	String strFileName;
	EditText edtFileContents;
	/**
	 * Mode from the PERMISSIONS extra; its decimal digits go straight to chmod, which reads them
	 * as octal, so mode 644 must arrive as the int 644.
	 */
	int setFilePermissions;

	/**
	 * Wraps s in single quotes for the shell and turns each ' into '\'' (close, escaped quote,
	 * reopen); for example it's becomes 'it'\''s'.
	 */
	private static String shellQuote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.system_file_browser_view_file_menu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.system_file_browser_view_file_menu_save_file:
	        	
	        	// The edited text is written to a temp file that only this app can write, then moved
	        	// into place by shell command.
	        	File tmpFile = new File("/data/local/tmp/"+strFileName);
	        	
	        	try {
	        		
					// The file is created through shell commands first and handed to this app alone, so
					// the Java stream below can write to it.
					RunCommand.runSystemReturn("touch /data/local/tmp/"+shellQuote(strFileName), true, false, null, null);
					// The owner becomes this app's uid with mode 600, so the FileOutputStream
					// below can open the file.
					RunCommand.runSystemReturn("chown "+android.os.Process.myUid()+" /data/local/tmp/"+shellQuote(strFileName)+"; chmod 600 /data/local/tmp/"+shellQuote(strFileName), true, false, null, null);
	        		
	        		// The stream opens the same path the shell commands name; the Java path uses
	        		// the raw name, while the shell gets the quoted form.
	        		FileOutputStream fOut = new FileOutputStream(tmpFile);
	        		OutputStreamWriter osw = new OutputStreamWriter(fOut);
	        		osw.write(edtFileContents.getText().toString());
	        		osw.flush();
	        		osw.close();
	        	
		        	// The owner is set to 0:0 before the move, so the file placed at the target
		        	// path is owned by uid 0.
		        	RunCommand.runSystemReturn("chown 0:0 /data/local/tmp/"+shellQuote(strFileName)+"; mv /data/local/tmp/"+shellQuote(strFileName)+" "+shellQuote(strFullFileNamePath), true, true, null, null);
		        	// Reapplies the stored mode after the move, since the temp file had mode 600.
		        	RunCommand.runSystemReturn("chmod "+String.valueOf(setFilePermissions)+" "+shellQuote(strFullFileNamePath), true, true, null, null);
		        	
		        	Toast.makeText(this, "File Saved", Toast.LENGTH_SHORT).show();
		        	// The activity closes only after a save without IOException; on failure it
		        	// stays open and keeps the edits.
		        	finish();
	        	
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(this, "File Not Saved", Toast.LENGTH_SHORT).show();
				}
	        	
	        	// The save item counts as handled whether or not saving succeeded.
	        	return true;

	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	 /** Called when the activity is first created. */
	   @Override
	   public void onCreate(Bundle savedInstanceState) {
	      super.onCreate(savedInstanceState);

	      Bundle bundle = getIntent().getExtras();
	      
	      setContentView(R.layout.system_file_browser_view_file_big);	      
	      strFileName =  bundle.getString("FILENAME").toString();	      
	      strFullFileNamePath = bundle.getString("FILE").toString();
	      
	      setTitle(strFileName);
	     
	      
	      	setFilePermissions = bundle.getInt("PERMISSIONS");
	      	
			// Progress Dialog
			final ProgressDialog contentDialog = new ProgressDialog(this);
	      
	      	edtFileContents = (EditText) findViewById(R.id.system_file_browser_view_file_txt_file_contents);
	      
	      	Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/arial.ttf");

	      	edtFileContents.setTypeface(tf);
	      
	      contentDialog.setMessage("Loading Content..");
	      contentDialog.setIndeterminate(true);
	      contentDialog.show();
	      // Posting defers the load to a later pass of the UI thread, so the progress dialog is
	      // drawn first; the read itself still runs on the UI thread.
	      edtFileContents.post(new Runnable(){
	    	  public void run(){
	    		  // Read permission for others is added just before the read, and the stored mode
	    		  // is set again right after it.
	    		  RunCommand.runSystemReturn("chmod o+r "+shellQuote(strFullFileNamePath), true, true, null, null);
	    		  String rtnContent = RunCommand.ReadFromFile(strFullFileNamePath);
	    		  RunCommand.runSystemReturn("chmod "+String.valueOf(setFilePermissions)+" "+shellQuote(strFullFileNamePath), true, true, null, null);
	    		  try {
						edtFileContents.setText(rtnContent);
				} catch (OutOfMemoryError e) {
						// Very large contents can run out of memory when set into the EditText; a
						// short message replaces them.
						edtFileContents.setText("file to large to view!");
				}
	    		  contentDialog.dismiss();
	    	  }
	      });
	   }
}
