/*
 * Extracts a zip archive into a target directory on the calling thread and reports the outcome
 * through a Handler. The constructor stores the paths and creates the target directory; unzip()
 * then walks the entries, creating directories and copying file bytes, and posts one Message whose
 * arg1 is 1 on success or 0 if an exception stopped it. Entry names are appended to _location with
 * no separator added, so _location must end with one.
 */
package com.garnoria.absolute.system;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class system_uncompress {

	private String _zipFile, _location;
	public static final String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";
	Handler _handler;

	public system_uncompress(String zipFile, String location, Handler handler) {
		_zipFile = zipFile;
		_location = location;
		_handler = handler;

		// An empty name makes _dirChecker create _location itself.
		_dirChecker("");
	}
	
	public static String now() {

		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
		return sdf.format(cal.getTime());

	}

	public void unzip() {
		// arg1 1 reports a whole extraction, 0 a failed or partial one.
		int intResult = 1;
		try {
			FileInputStream fin = new FileInputStream(_zipFile);
			ZipInputStream zin = new ZipInputStream(fin);
			ZipEntry ze = null;
			while ((ze = zin.getNextEntry()) != null) {
				// An entry that would land outside _location stops the extraction.
				if (!system_zipfile_editor.isInsideDirectory(new File(_location), ze.getName())) {
					throw new java.io.IOException("Entry outside " + _location + ": " + ze.getName());
				}
				if(ze.isDirectory()) {
					_dirChecker(ze.getName());
				} else {
					// The parent directory is the path up to the last '/', so location
					// "/sdcard/out/" with entry "a/b.txt" gives "/sdcard/out/a", and a top-level
					// "b.txt" gives "/sdcard/out".
					String _directory = _location + ze.getName();
					_directory = _directory.substring(0, _directory.lastIndexOf("/"));
					
					if (! new File(_directory).isDirectory()) {
						new File(_directory).mkdirs();
					}
					new File(_location + ze.getName()).createNewFile();
					FileOutputStream fout = new FileOutputStream(_location + ze.getName());
					
					// A negative size means the entry's size is not known in advance
					long longZipEntrySize = ze.getSize();	
					long longReadBytes = 0;
					
					// Copy the entry in chunks of at most 512 bytes
					while (longZipEntrySize < 0 || longReadBytes != longZipEntrySize) {
						
						int bytesRead;
						byte[] buffer;
						if (longZipEntrySize < 0 || longZipEntrySize-longReadBytes > 512) {
							buffer = new byte[512];
							bytesRead = zin.read(buffer, 0, 512);
						} else {
							// The final chunk is sized to the bytes still owed, so nothing beyond
							// the declared size is requested.
							buffer = new byte[(int) (longZipEntrySize-longReadBytes)];
							bytesRead = zin.read(buffer, 0, (int) (longZipEntrySize-longReadBytes));
						}
						// read returns -1 at the end of the entry, the only exit when the size is
						// unknown.
						if (bytesRead < 0) {
							break;
						}

						longReadBytes += bytesRead;
						fout.write(buffer, 0, bytesRead);
					}
					fout.close();
				}
			}
			zin.close();
		} catch(Exception e) {
			Log.e("Decompress", "unzip", e);
			intResult = 0;
		}
		
		// Sent once after the loop, whether extraction finished or failed.
		Message message = new Message();
		message.arg1 = intResult;
		_handler.sendMessage(message);
	}

	/**
	 * Creates _location plus dir, with any missing parents, unless it is already a directory.
	 */
	private void _dirChecker(String dir) {
		File f = new File(_location + dir);

		if(!f.isDirectory()) {
			f.mkdirs();
		}
	}
}
