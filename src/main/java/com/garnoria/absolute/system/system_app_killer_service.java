/*
 * Runs a background service that, once a minute, kills running processes whose names match lines
 * in an app_killer_queue file in the app's files directory. A Timer thread calls
 * _killQueuedProcesses, which acts only when that file exists. It rebuilds the shared ProcessInfo
 * snapshot from ps output through _getProcesses, matches each queue line against the snapshot and
 * sends kill -9 through RunCommand. A preferences flag is set to true when the service is created
 * and to false when it is destroyed.
 */
package com.garnoria.absolute.system;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class system_app_killer_service extends Service {

	SharedPreferences prefs;

	private boolean mStartCompatibility = false;

	// Timer and timertasks
	private Timer timer = new Timer();
	/**
	 * 60,000 ms, so the queue is checked once a minute.
	 */
	private static final long UPDATE_INTERVAL = 1000 * 60 * 1; 

	private Handler handler;

	/**
	 * Reused on every tick; each _getProcesses call clears it and fills it again.
	 */
	ProcessInfo processInfo = new ProcessInfo();

	String[] mStrings;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		prefs = getSharedPreferences(
				"com.garnoria.absolute.system",
				Context.MODE_PRIVATE);
		handler = new Handler(Looper.getMainLooper());
		// Preferences are loaded first because _startService writes the running flag into them.
		_startService();
	}

	@Override
	public void onDestroy() {
		_shutdownService();
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		onStart(intent, startId);
		// mStartCompatibility is never set to true here, so this returns START_STICKY and the
		// system is asked to recreate the service if it is killed.
		return mStartCompatibility ? START_STICKY_COMPATIBILITY : START_STICKY;
	}

	public void onStart(Intent intent, int startid) {

	}

	public static final String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Formats the current local time as yyyy-MM-dd HH:mm:ss.
	 */
	public static String now() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
		return sdf.format(cal.getTime());
	}

	private void _startService() {
		// A delay of 0 runs the first check at once on the timer thread, and later checks follow
		// every UPDATE_INTERVAL.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				_killQueuedProcesses();
			}
		}, 0, UPDATE_INTERVAL);
		prefs.edit().putBoolean("system_app_killer_service_is_running", true).commit();
	}

	private void _shutdownService() {
		if (timer != null) {
			timer.cancel();
		}
		prefs.edit().putBoolean("system_app_killer_service_is_running", false).commit();
	}

	private void _getProcesses() {
		processInfo.clear();
		String tmpRunningProcesses = RunCommand.runSystemReturn("ps",true,
				false,null,null);
		String[] tmpBuffer = tmpRunningProcesses.split("\n");
		ArrayList<String> tmpArray = new ArrayList<String>();
		int intCount = 0;
		for (String tmp : tmpBuffer) {
			tmp = tmp.trim();
			// Limit 6 leaves the rest of the line in the sixth field, so the first five fields are
			// single whitespace-separated tokens.
			String[] tmpListProcess = tmp.split("\\s+", 6);
			if (tmpListProcess != null) {
				try {
					// A row is kept only if its second field is not "0", its first field does not
					// contain PID (the header row) and its fifth field does not start with a
					// slash.
					if (tmpListProcess[1].compareTo("0") != 0
							&& !(tmpListProcess[0].contains("PID"))
							&& !(tmpListProcess[4].trim().startsWith("/"))) {
						intCount++;
						tmpArray.add(tmpListProcess[4].trim() + ";"
								+ tmpListProcess[0]);
					}
				} catch (ArrayIndexOutOfBoundsException e) {
					// A row with fewer than five fields ends up here. The exception text and the
					// whole ps output are saved to preferences, and the row is skipped.
					prefs.edit().putString(
							"system_process_viewer_array_execption",
							e.toString()).commit();
					prefs.edit().putString(
							"system_process_viewer_running_processes",
							tmpRunningProcesses).commit();
				} catch (StringIndexOutOfBoundsException e) {
					prefs.edit().putString(
							"system_process_viewer_string_execption",
							e.toString()).commit();
				}
			}
		}
		String[] strArray = tmpArray.toArray(new String[tmpArray.size()]);
		// Entries are stored as name;PID, so sorting orders them by name and then by PID text. For
		// example, "app;120" sorts before "app;95".
		Arrays.sort(strArray);
		for (String tmpStr : strArray) {
			// The text after the semicolon becomes the PID and the text before it the name, so
			// both lists follow the sorted order.
			processInfo.addProcess(
					tmpStr.substring(tmpStr.indexOf(";") + 1),
					tmpStr.subSequence(0, tmpStr.indexOf(";"))
					.toString());
		}

		mStrings = processInfo.processName.toArray(
				new String[processInfo.getProcessCount()]);
	}

	private void _killQueuedProcesses() {
		// This method does not delete the queue file, so the same entries are checked again every
		// minute.
		File tmpCheckQueue = new File(getFilesDir(), "app_killer_queue");
		if (tmpCheckQueue.isFile()) {
			_getProcesses();
			String strTmp = RunCommand.ReadFromFile(getFilesDir().toString()
					+ "/app_killer_queue");
			if (strTmp != null) {
				String[] strTmpArray = strTmp.split("\n");
				for (String strTmpProcess : strTmpArray) {
					for (int x = 0; x < processInfo.getProcessCount(); x++){
						if (processInfo.getProcessName(x).contains(strTmpProcess)
								&& strTmpProcess.length() > 3) {
							RunCommand.runSystemReturn(
									"kill -9 " + processInfo.getProcessPID(x),
									true, false, null, null);
						}
					}
				}
			}
		}
	}

	/**
	 * Holds parallel lists of PIDs and names in which index i refers to the same process in both,
	 * and processCount tracks their shared length.
	 */
	public class ProcessInfo {

		ArrayList<String> processPID = new ArrayList<String>();
		ArrayList<String> processName = new ArrayList<String>();
		int processCount = 0;

		ProcessInfo() {

		}

		void addProcess(String pid, String pName) {
			processPID.add(pid);
			processName.add(pName);
			processCount = processCount + 1;
		}

		int getProcessCount() {
			return processCount;
		}

		String getProcessName(int index) {
			return processName.get(index).toString();
		}

		String getProcessPID(int index) {
			if (processPID.size() >= index) {
				return processPID.get(index);
			} else {
				return "9999";
			}
		}

		void removeProcess(int index) {
			processPID.remove(index);
			processName.remove(index);
			processCount = processCount - 1;
		}

		void clear() {
			processPID.clear();
			processName.clear();
			processCount = 0;
		}

	}

}
