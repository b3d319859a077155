package com.garnoria.absolute.system;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Shell commands (through su for root, or sh) and the file, zip and database helpers the screens
 * share. Every member is static.
 */
public class RunCommand {

	// Commands that need /system writable remount it around themselves, one at a time.
	private static final Object systemMountLock = new Object();

	/**
	 * Runs cmd through a shell and blocks until it ends. Returns stdout followed by stderr, or
	 * null when no shell could be started.
	 */
	public static String runSystemReturn(String cmd, boolean root, boolean systemRw, Object unused1, Object unused2) {
		if (!systemRw)
			return exec(cmd, root, true);
		synchronized (systemMountLock) {
			exec("mount -o remount,rw /system", true, true);
			String result = exec(cmd, root, true);
			exec("mount -o remount,ro /system", true, true);
			return result;
		}
	}

	/** Runs cmd in a plain shell; never null. */
	public static String runShell(String cmd) {
		String result = exec(cmd, false, true);
		return result == null ? "" : result;
	}

	/** True when /system can be remounted read-write; it is put back read-only afterwards. */
	public static boolean checkSystemRW(boolean root, Object unused1, Object unused2) {
		synchronized (systemMountLock) {
			String result = exec("mount -o remount,rw /system && echo system_rw_ok", root, false);
			exec("mount -o remount,ro /system", root, true);
			return result != null && result.contains("system_rw_ok");
		}
	}

	private static String exec(String cmd, boolean root, boolean withStderr) {
		try {
			Process process = new ProcessBuilder(root ? new String[] { "su", "-c", cmd } : new String[] { "sh", "-c", cmd }).start();
			process.getOutputStream().close();
			final InputStream err = process.getErrorStream();
			final ByteArrayOutputStream errText = new ByteArrayOutputStream();
			Thread errReader = new Thread(new Runnable() {
				public void run() {
					try {
						copy(err, errText);
					} catch (IOException e) {
					}
				}
			});
			errReader.start();
			ByteArrayOutputStream outText = new ByteArrayOutputStream();
			copy(process.getInputStream(), outText);
			errReader.join();
			process.waitFor();
			return withStderr ? outText.toString() + errText.toString() : outText.toString();
		} catch (IOException e) {
			return null;
		} catch (InterruptedException e) {
			return null;
		}
	}

	/** Copies in to out and closes in. */
	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1)
			out.write(buffer, 0, count);
		in.close();
	}

	static void copy(InputStream in, File dst) throws IOException {
		FileOutputStream out = new FileOutputStream(dst);
		try {
			copy(in, out);
		} finally {
			out.close();
		}
	}

	/** [0]: the sdcard is mounted writable; [1]: it can at least be read. */
	public static boolean[] checkSdStorage() {
		String state = Environment.getExternalStorageState();
		return new boolean[] { Environment.MEDIA_MOUNTED.equals(state),
				Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) };
	}

	public static String getDevice() {
		return Build.DEVICE.toLowerCase();
	}

	/** Host entries in /system/etc/hosts; the plain file has one, localhost. */
	public static int getHostsBlockCount() {
		String hosts = ReadFromFile("/system/etc/hosts");
		int count = 0;
		if (hosts != null)
			for (String line : hosts.split("\n"))
				if (line.trim().length() > 0 && !line.trim().startsWith("#"))
					count++;
		return count;
	}

	/** The whole file, line ends kept; null when it can't be read. */
	public static String ReadFromFile(String path) {
		try {
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			copy(new FileInputStream(path), text);
			return text.toString();
		} catch (IOException e) {
			return null;
		}
	}

	public static void WriteToFile(String path, String content) {
		write(path, content, false);
	}

	/** Appends line and a line break. */
	public static void AppendWriteToFile(String path, String line) {
		write(path, line + "\n", true);
	}

	private static void write(String path, String content, boolean append) {
		try {
			FileWriter writer = new FileWriter(path, append);
			writer.write(content);
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void copyfile(String src, String dst) {
		try {
			copy(new FileInputStream(src), new File(dst));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Entry names of dir, one a line. */
	public static String getDirectoryListShort(String dir) {
		return exec("ls " + quote(dir), true, false);
	}

	/** arg in single quotes, for the shell. */
	private static String quote(String arg) {
		return "'" + arg.replace("'", "'\\''") + "'";
	}

	/** busybox ls -l -a of dir, which comes shell-ready (spaces escaped); stderr left out. */
	public static String getDirectoryList(String dir) {
		return exec("busybox ls -l -a " + dir, true, false);
	}

	/** Extracts every entry of the zip under destDir, keeping the paths. */
	public static void ExtractZip(String zipPath, String destDir) {
		try {
			ZipFile zip = new ZipFile(zipPath);
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				extract(zip, entry, new File(destDir, entry.getName()));
			}
			zip.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static void extract(ZipFile zip, ZipEntry entry, File out) throws IOException {
		if (entry.isDirectory()) {
			out.mkdirs();
			return;
		}
		out.getParentFile().mkdirs();
		copy(zip.getInputStream(entry), out);
	}

	/** The lines of /system/build.prop, comments included; null when it can't be read. */
	public static ArrayList<String> getBuildPropSettings(Context ctx) {
		String text = ReadFromFile("/system/build.prop");
		if (text == null)
			return null;
		return new ArrayList<String>(Arrays.asList(text.split("\n")));
	}

	public static ArrayList<String> getSQLDatabaseTables(String dbPath) {
		ArrayList<String> tables = new ArrayList<String>();
		try {
			SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
			Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ? ORDER BY name", new String[] { "table" });
			while (cursor.moveToNext())
				tables.add(cursor.getString(0));
			cursor.close();
			db.close();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return tables;
	}

	/** One line a row, values split by " | ", after a '#' row of the column names; empty when the table has no rows. */
	public static ArrayList<String> readSQLDatabaseTable(String dbPath, String table) {
		ArrayList<String> rows = new ArrayList<String>();
		try {
			SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
			Cursor cursor = db.rawQuery("SELECT * FROM \"" + table.replace("\"", "\"\"") + "\"", null);
			if (cursor.getCount() > 0)
				rows.add("# " + join(Arrays.asList(cursor.getColumnNames())));
			while (cursor.moveToNext()) {
				ArrayList<String> values = new ArrayList<String>();
				for (int i = 0; i < cursor.getColumnCount(); i++)
					values.add(cursor.getType(i) == Cursor.FIELD_TYPE_BLOB ? "<blob>" : cursor.getString(i));
				rows.add(join(values));
			}
			cursor.close();
			db.close();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return rows;
	}

	private static String join(List<String> values) {
		StringBuilder text = new StringBuilder();
		for (String value : values)
			text.append(text.length() > 0 ? " | " : "").append(value);
		return text.toString();
	}

	/** The zip's entries in archive order; null when it can't be read as a zip. */
	public static ArrayList<ZipEntry> getZipFileList(String zipPath) {
		try {
			ZipFile zip = new ZipFile(zipPath);
			ArrayList<ZipEntry> entries = new ArrayList<ZipEntry>();
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();)
				entries.add(e.nextElement());
			zip.close();
			return entries;
		} catch (IOException e) {
			return null;
		}
	}

	/** A new Bitmap of one image in the zip, or null. */
	public static Bitmap getBootAnimationImage(String zipPath, String entryName) {
		try {
			ZipFile zip = new ZipFile(zipPath);
			ZipEntry entry = zip.getEntry(entryName);
			Bitmap bitmap = entry == null ? null : BitmapFactory.decodeStream(zip.getInputStream(entry));
			zip.close();
			return bitmap;
		} catch (IOException e) {
			return null;
		}
	}

	/** The lines of the zip's root desc.txt; null when there is none. */
	public static ArrayList<String> getBootAnimationZipDesc(String zipPath) {
		try {
			ZipFile zip = new ZipFile(zipPath);
			ZipEntry entry = zip.getEntry("desc.txt");
			ArrayList<String> lines = null;
			if (entry != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(zip.getInputStream(entry)));
				lines = new ArrayList<String>();
				String line;
				while ((line = reader.readLine()) != null)
					lines.add(line);
				reader.close();
			}
			zip.close();
			return lines == null || lines.isEmpty() ? null : lines;
		} catch (IOException e) {
			return null;
		}
	}

	/** Every file and folder below dir, at any depth. */
	public static List<File> getFileListing(File dir) throws FileNotFoundException {
		File[] files = dir.listFiles();
		if (files == null)
			throw new FileNotFoundException(dir.getPath());
		Arrays.sort(files);
		ArrayList<File> result = new ArrayList<File>();
		for (File file : files) {
			result.add(file);
			if (file.isDirectory())
				result.addAll(getFileListing(file));
		}
		return result;
	}

	/** Shows sample text in the font at fontPath (spaces backslash-escaped) in a Toast. */
	public static void ToastFontPreview(Context ctx, int size, String fontPath) {
		TextView text = new TextView(ctx);
		text.setTypeface(Typeface.createFromFile(fontPath.replace("\\ ", " ")));
		text.setTextSize(size);
		text.setText("AaBbCc 0123\nThe quick brown fox");
		Toast toast = new Toast(ctx);
		toast.setView(text);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}

	/** Entries at any depth below dir matching glob whose names contain pattern, ignoring case. */
	public static ArrayList<FileInfo> FindFileIncludeSubFolders(String dir, String glob, String pattern) {
		ArrayList<FileInfo> found = new ArrayList<FileInfo>();
		String list = exec("busybox find " + quote(dir) + " -mindepth 1 -name " + quote(glob) + " -exec busybox ls -l -d {} +", true, false);
		if (list == null)
			return found;
		for (String line : list.split("\n")) {
			// mode links owner group size month day time path
			String[] fields = line.split("\\s+", line.startsWith("c") || line.startsWith("b") ? 10 : 9);
			if (fields.length < 9)
				continue;
			String path = fields[fields.length - 1];
			if (line.startsWith("l") && path.indexOf(" -> ") != -1)
				path = path.substring(0, path.indexOf(" -> "));
			String name = path.substring(path.lastIndexOf('/') + 1);
			if (name.toLowerCase().contains(pattern))
				found.add(new FileInfo(name, path.substring(0, path.lastIndexOf('/') + 1), fields[fields.length - 5],
						fields[0].substring(1), fields[fields.length - 4] + "_" + fields[fields.length - 3] + "_" + fields[fields.length - 2]));
		}
		return found;
	}

	public static class FileInfo {
		private String fileName, filePath, fileSize, filePermissions, fileLastModified;

		FileInfo(String name, String path, String size, String permissions, String lastModified) {
			fileName = name;
			filePath = path;
			fileSize = size;
			filePermissions = permissions;
			fileLastModified = lastModified;
		}

		public String getFileName() {
			return fileName;
		}

		public String getFilePath() {
			return filePath;
		}

		public String getFileSize() {
			return fileSize;
		}

		public String getFilePermissions() {
			return filePermissions;
		}

		public String getFileLastModified() {
			return fileLastModified;
		}
	}
}
