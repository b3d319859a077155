/*
 * Writes a given list of files into one zip archive without compression. Each file is read twice:
 * first to compute its CRC32, then again to copy its bytes. The second pass is needed because
 * STORED entries must have their size, compressed size and CRC set before putNextEntry.
 */
package com.garnoria.absolute.system;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class system_compress {
	private String[] _files;
	private String _zipFile;
	private int _lengthOfPath = 0;
	private static final int BUFFER = 2048;

	/**
	 * lengthOfPath is the number of leading characters cut from each path to form its entry name.
	 * For example, "/sdcard/a/b.txt" with 8 gives "a/b.txt".
	 */
	public system_compress(String[] files, String zipFile, int lengthOfPath) {
		_files = files;
		_zipFile = zipFile;
		_lengthOfPath = lengthOfPath;

	}


	/** Returns false when the archive could not be written whole. */
	public boolean zip() {
		try {
			BufferedInputStream origin = null;
			FileOutputStream dest = new FileOutputStream(_zipFile);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
					dest));
			// set compression off
			out.setLevel(Deflater.NO_COMPRESSION);
			byte data[] = new byte[BUFFER];
			for (int i = 0; i < _files.length; i++) {
				// Start
				byte[] buffer = new byte[1024];

				CRC32 crc = new CRC32();
				ZipEntry entry = new ZipEntry(_files[i].substring(_lengthOfPath));

				long longFileLength = new File(_files[i]).length();
				origin = new BufferedInputStream(new FileInputStream(_files[i]));
				int bytesRead = 0;
				crc.reset();
				while ((bytesRead = origin.read(buffer)) != -1) {
					crc.update(buffer, 0, bytesRead);
				}
				origin.close();
				
				// For a STORED entry the compressed size equals the raw size.
				entry.setSize(longFileLength);
				entry.setCompressedSize(longFileLength);
				entry.setMethod(ZipEntry.STORED);
				entry.setCrc(crc.getValue());
				out.putNextEntry(entry);
				origin = new BufferedInputStream(new FileInputStream(
						_files[i]), BUFFER);
				int count;
				while((count  = origin.read(data, 0, BUFFER)) != -1) {
					out.write(data, 0, count);
				}
				out.closeEntry();
				origin.close();
			}
			out.close();
		} catch (Exception e) {
			// Any exception, such as an unreadable file, stops the loop at that file.
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
