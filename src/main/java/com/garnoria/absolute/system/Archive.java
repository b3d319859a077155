package com.garnoria.absolute.system;

import android.util.Log;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Stack;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Zip work for the zip file editor, the file browser and the desc.txt editor, and the loader that
 * caches thumbnails of a zip's images.
 */
public class Archive {

	/** Extracts one entry to destDir + entryName, or to destDir/outName when outName is given. */
	public static void ExtractZipFileEntry(String zipPath, String entryName, String destDir, String outName) {
		File out = new File(destDir, outName == null ? entryName : outName);
		if (entryName.endsWith("/")) {
			out.mkdirs();
			return;
		}
		try {
			ZipFile zip = new ZipFile(zipPath);
			ZipEntry entry = zip.getEntry(entryName);
			if (entry != null)
				RunCommand.extract(zip, entry, out);
			zip.close();
		} catch (IOException e) {
			Log.e("absolute_system_archive_extract", e.toString());
		}
	}

	/** Zips baseDir + each entry's name into outZip at the given level; 0 stores. */
	public static void CompressZip(ArrayList<ZipEntry> entries, String baseDir, String outZip, boolean flag, int level, final TextView progress) {
		try {
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outZip)));
			out.setLevel(level);
			for (int i = 0; i < entries.size(); i++) {
				final String text = (i + 1) + "/" + entries.size() + "\nZipping...\n" + entries.get(i).getName();
				progress.post(new Runnable() {
					public void run() {
						progress.setText(text);
					}
				});
				putEntry(out, entries.get(i).getName(), new File(baseDir + entries.get(i).getName()), level == 0);
			}
			out.close();
		} catch (IOException e) {
			Log.e("absolute_system_archive_compress", e.toString());
		}
	}

	/** Rebuilds outZip from srcDir + each entry's name, every entry stored uncompressed. */
	public static void ZipBootAnimation(ArrayList<ZipEntry> entries, String srcDir, String outZip) {
		try {
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outZip)));
			for (ZipEntry entry : entries)
				putEntry(out, entry.getName(), new File(srcDir + entry.getName()), true);
			out.close();
		} catch (IOException e) {
			Log.e("absolute_system_archive_boot_animation", e.toString());
		}
	}

	private static void putEntry(ZipOutputStream out, String name, File file, boolean stored) throws IOException {
		ZipEntry entry = new ZipEntry(name);
		entry.setTime(file.lastModified());
		boolean isFolder = name.endsWith("/");
		if (stored) {
			// A stored entry needs its size and CRC before its data
			CRC32 crc = new CRC32();
			if (!isFolder) {
				InputStream in = new FileInputStream(file);
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
					crc.update(buffer, 0, count);
				in.close();
			}
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(isFolder ? 0 : file.length());
			entry.setCompressedSize(entry.getSize());
			entry.setCrc(crc.getValue());
		}
		out.putNextEntry(entry);
		if (!isFolder)
			RunCommand.copy(new FileInputStream(file), out);
		out.closeEntry();
	}

	/**
	 * Extracts a zip's images one at a time, newest request first, into small cached JPEGs
	 * (system_zipfile_editor.cacheBitmap) and redraws the list as each one is ready.
	 */
	public class ZipImageLoader {
		private final ListView list;
		private final Stack<Request> requests = new Stack<Request>();
		private final Thread worker = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						Request request;
						synchronized (requests) {
							while (requests.isEmpty())
								requests.wait();
							request = requests.pop();
						}
						// A recycled row that now shows another entry no longer wants this one
						if (!request.cacheFileName.equals(request.view.getTag()))
							continue;
						ExtractZipFileEntry(request.zipPath, request.entryName, request.cacheDirPath, request.outName);
						system_zipfile_editor.cacheBitmap(request.extracted, request.cacheFileName);
						request.extracted.delete();
						if (Thread.interrupted())
							break;
						list.post(new Runnable() {
							public void run() {
								list.invalidateViews();
							}
						});
					}
				} catch (InterruptedException e) {
				}
			}
		});

		private class Request {
			String zipPath, entryName, cacheDirPath, outName, cacheFileName;
			File extracted;
			ImageView view;
		}

		public ZipImageLoader(ListView list) {
			this.list = list;
			worker.setPriority(Thread.MIN_PRIORITY);
		}

		public void queuePhoto(String zipPath, String entryName, String cacheDirPath, String outName, File extracted, String cacheFileName, ImageView view) {
			Request request = new Request();
			request.zipPath = zipPath;
			request.entryName = entryName;
			request.cacheDirPath = cacheDirPath;
			request.outName = outName;
			request.extracted = extracted;
			request.cacheFileName = cacheFileName;
			request.view = view;
			synchronized (requests) {
				// The row is bound again on every redraw: drop its older requests
				for (int i = requests.size() - 1; i >= 0; i--)
					if (requests.get(i).view == view)
						requests.remove(i);
				requests.push(request);
				requests.notifyAll();
			}
			if (worker.getState() == Thread.State.NEW)
				worker.start();
		}

		public void stopThread() {
			worker.interrupt();
		}
	}
}
