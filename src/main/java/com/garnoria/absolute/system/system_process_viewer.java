/*
 * Lists running processes by name and kills the one tapped, after a confirmation. onCreate and the
 * confirm handler both run ps through RunCommand.runSystemReturn and keep rows whose third field
 * is not "0", that are not the header and whose name does not start with '/'. They sort those rows
 * by name and load names and pids into ProcessInfo's parallel lists. The list shows processName,
 * so a row's position is also its index in ProcessInfo, and after a kill -9 the list is rebuilt
 * from a fresh ps run.
 */
package com.garnoria.absolute.system;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;

public class system_process_viewer extends ListActivity implements AdapterView.OnItemClickListener{
	 	
	 	SharedPreferences prefs;	 	
		ProcessInfo processInfo = new ProcessInfo();
		String[] mStrings;

		private final int SYSTEM_PROCESS_VIEWER_VERSION = 1;

		/**
		 * Names and pids sit in two parallel lists kept in step by addProcess, removeProcess and
		 * clear; processCount is only ever set to 0, so getProcessCount returns 0.
		 */
		public class ProcessInfo {
			ArrayList<Integer> processPID = new ArrayList<Integer>();
			ArrayList<String> processName = new ArrayList<String>();
			int processCount = 0;

			ProcessInfo(){}
			
			void addProcess(int pid, String pName){
				processPID.add(pid);
				processName.add(pName);
			}
			
			int getProcessCount(){
				return processCount;
			}
			
			String getProcessName(int index){
				return processName.get(index).toString();
			}
			
			int getProcessPID(int index){
				return processPID.get(index);
			}
			
			void removeProcess(int index){
				processPID.remove(index);
				processName.remove(index);
			}
			
			void clear(){
				processPID.clear();
				processName.clear();
				processCount = 0;
			}
		}
	 	
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        getListView().setOnItemClickListener(this);
	        prefs = getSharedPreferences("com.garnoria.absolute.system", MODE_PRIVATE);        

	        String[] tmpBuffer = RunCommand.runSystemReturn("ps", true, false, null, null).split("\n");	
	        ArrayList<String> tmpArray = new ArrayList<String>();
	        int intCount = 0;
			String[] tmpListProcess;
			Log.i("####", tmpBuffer.toString());
			for(String s: tmpBuffer){
				// A limit of 6 gives at most six fields, the last holding the rest of the line
				// with its spaces; index 5 is the name used below.
				tmpListProcess = s.split("\\s+",6);
				if(tmpListProcess[2].compareTo("0") != 0){	
					// Drops the header row, recognised by PID in its second field, and entries
					// whose name starts with '/'.
					if(!(tmpListProcess[1].contains("PID")) && !(tmpListProcess[5].trim().startsWith("/"))){
						intCount = intCount + 1;
						// Entries are stored as "name:pid" so sorting orders them by name. The
						// last colon separates the pid again, so a name may contain ':'.
						tmpArray.add(tmpListProcess[5].trim()+":"+tmpListProcess[1]);
					}
				}
			}
			String[] strArray = tmpArray.toArray(new String[tmpArray.size()]);
			Arrays.sort(strArray);
			for(String tmpStr: strArray){
				// Splits at the last ':' back into name and pid; svc:worker:345 gives the name
				// svc:worker and pid 345.
				processInfo.addProcess(Integer.valueOf(tmpStr.substring(tmpStr.lastIndexOf(":")+1)),tmpStr.subSequence(0, tmpStr.lastIndexOf(":")).toString());
			}

	        // toArray receives a zero-length array, since getProcessCount returns 0, and so
	        // allocates one sized to the list.
	        mStrings = processInfo.processName.toArray(new String[processInfo.getProcessCount()]);
	        setListAdapter(new ArrayAdapter<String>(this, R.layout.system_spinner_item, mStrings));
	        
	        // Stores the viewer version in preferences when it differs from the stored value.
	        if(prefs.getInt("system_process_viewer_version",0) != SYSTEM_PROCESS_VIEWER_VERSION){
	        	prefs.edit().putInt("system_process_viewer_version", SYSTEM_PROCESS_VIEWER_VERSION).commit();
	        }
	    }
	    
	    /**
	     * position indexes processInfo, which holds because the adapter was built from processName
	     * in the same order.
	     */
	    public void onItemClick(AdapterView<?> parent, View view, final int position, long id){
	    	new AlertDialog.Builder(this)
	        .setTitle("Kill Process")
	        .setMessage("Are you sure you want to Kill(Stop) the process\n\n"+processInfo.getProcessName(position)+"\n\nPress OK To Kill")
	        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	            // kill -9 sends SIGKILL, which the process cannot catch or ignore.
	            RunCommand.runSystemReturn("kill -9 "+String.valueOf(processInfo.getProcessPID(position)), true, false, null, null);
	            //begin new scan
		        String[] tmpBuffer = RunCommand.runSystemReturn("ps", true, false, null, null).split("\n");	
		        // A fresh ps run is parsed exactly as in onCreate, so the list matches the new
		        // output.
		        ArrayList<String> tmpArray = new ArrayList<String>();
		        int intCount = 0;
				String[] tmpListProcess;
		
				for(String s: tmpBuffer){
					tmpListProcess = s.split("\\s+",6);
					if(tmpListProcess[2].compareTo("0") != 0){	
						if(!(tmpListProcess[1].contains("PID")) && !(tmpListProcess[5].trim().startsWith("/"))){
							intCount = intCount + 1;
							tmpArray.add(tmpListProcess[5].trim()+":"+tmpListProcess[1]);
						}
					}
				}
				String[] strArray = tmpArray.toArray(new String[tmpArray.size()]);
				Arrays.sort(strArray);
				
				// Clearing before re-adding drops old entries and keeps indices in line with the
				// new adapter.
				processInfo.clear();
				
				for(String tmpStr: strArray){
					processInfo.addProcess(Integer.valueOf(tmpStr.substring(tmpStr.lastIndexOf(":")+1)),tmpStr.subSequence(0, tmpStr.lastIndexOf(":")).toString());
				}
				
		        mStrings = processInfo.processName.toArray(new String[processInfo.getProcessCount()]);
		        // The outer activity is named here because inside the listener, this is the click
		        // listener.
		        setListAdapter(new ArrayAdapter<String>(system_process_viewer.this, R.layout.system_spinner_item, mStrings));

	        	}
	    	})
	    	.show();	    	
	    }
}
