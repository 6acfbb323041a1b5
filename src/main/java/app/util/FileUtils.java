/*
 * Static file helpers for Android code: copying streams to files, extracting one ZIP entry,
 * writing and reading text, deleting trees, summing sizes, testing paths, and building paths and
 * file URLs. Others strip a UTF-8 byte order mark. Text writes and directory creation report
 * failure as an int code, with 0 meaning success. The stream copies throw IOException, and the ZIP
 * extract returns a boolean.
 */
package app.util;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class FileUtils {

	/**
	 * Creates missing parent directories first, then overwrites outPath. buffer is the caller's
	 * scratch space, and bufferSize only sizes the two buffered wrappers. Closing the wrapper also
	 * closes the caller's stream in.
	 */
	public static void copyStreamToFile(
			InputStream in,
			String outPath,
			byte[] buffer,
			int bufferSize
			) throws IOException {

		File f = new File(outPath).getParentFile();
		if (f != null) {
			f.mkdirs();
		}

		InputStream bis = null;
		BufferedOutputStream bos = null;

		try {
			bis = new BufferedInputStream(in, bufferSize);
			bos = new BufferedOutputStream(new FileOutputStream(outPath, false), bufferSize);

			int length;
			while (-1 != (length = bis.read(buffer))) {
				bos.write(buffer, 0, length);
			}
			// Flushing here lets a write error surface as an exception; an error during the quiet
			// close would be swallowed.
			bos.flush();
		} finally {
			if (bos != null) {
				closeQuietly(bos);
			}
			if (bis != null) {
				closeQuietly(bis);
			}
		}
	}

	/**
	 * Scans entries in order and handles the first whose name equals srcfile, ignoring case. A
	 * file entry is copied to dstfile and a directory entry creates dstfile as a directory.
	 * Returns true once a match is handled without IOException; errors are printed and give false.
	 */
	public static boolean extractZipEntry(String zipPath, String srcfile, String dstfile){
		InputStream is = null;
		ZipInputStream zis = null;
		boolean ret = false;
		try {
			is = new FileInputStream(zipPath);
			zis = new ZipInputStream(new BufferedInputStream(is));

			byte[] buffer = new byte[8192 * 4];

			for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
				if (srcfile.equalsIgnoreCase(entry.getName())) {
					if (entry.isDirectory()) {
						new File(dstfile).mkdirs();
					} else {
						// A matching directory entry is only created above; a file entry is copied
						// here.
						FileOutputStream fos = new FileOutputStream(dstfile);
						try {
							// read returns -1 at the end of the current entry, not of the archive,
							// so only this entry's bytes are copied.
							for (int len = zis.read(buffer); len != -1; len = zis.read(buffer)) {
								fos.write(buffer, 0, len);
							}
						} finally {
							closeQuietly(fos);
						}
					}

					zis.closeEntry();

					ret = true;

					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				closeQuietly(is);
			}
			if (zis != null) {
				closeQuietly(zis);
			}
		}
		return ret;
	}

	/**
	 * Copies until end of stream, overwriting path. It neither closes in nor creates parent
	 * directories.
	 */
	public static void writeStreamToFile(InputStream in, String path, byte[] buffer) throws IOException{
		OutputStream out = null;
		try {
			out = new FileOutputStream(path);
			for (int len = in.read(buffer); len != -1; len = in.read(buffer)) {
				out.write(buffer, 0, len);
			}
		} finally{
			if (out != null) {
				closeQuietly(out);
			}
		}
	}

	/**
	 * Adds File.separator only when parent lacks a trailing one, so "a" and "a/" both join with
	 * "b" to give "a/b". child is appended as is.
	 */
	public static String joinPath(String parent, String child){
		String separator = File.separator;
		if (parent.endsWith(separator) == false) {
			String template = "%s%s";
			parent = String.format(template, parent, separator);
		}
		return String.format("%s%s", parent, child);
	}

	/**
	 * Swallows any exception from close; a null argument ends up in the same catch.
	 */
	public static void closeQuietly(Closeable closeable){
		try {
			closeable.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Copies until read returns -1; neither stream is flushed or closed.
	 */
	public static void copyStream(InputStream input, OutputStream output) throws IOException {
		int n;
		final int sizeOfByte = 8192;
		byte[] buffer = new byte[sizeOfByte];
		while ((n = input.read(buffer, 0, sizeOfByte)) >= 0) {
			output.write(buffer, 0, n);
		}
	}

	public static int writeText(String dir, String basename, String text, boolean append){
		return writeTextToFile(FileUtils.joinPath(dir, basename), text, append);
	}

	/**
	 * Returns the code from ensureParentDirectory, or 0 after a successful write. An IOException
	 * whose message is exactly "No space left on device" gives -20222; any other write failure
	 * gives -20223.
	 */
	public static int writeTextToFile(String path, String text, boolean append) {
		int ret = ensureParentDirectory(path);
		if (ret != 0) {
			return ret;
		}

		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path, append), "UTF-8"));
			bw.append(text);
		} catch (IOException e) {
			if (e.getMessage().equals("No space left on device")) {
				ret = -20222;
			} else {
				ret = -20223;
			}
		} finally {
			// bw is still null when the stream could not be opened, and closeQuietly absorbs that.
			closeQuietly(bw);
		}
		return ret;
	}

	public static void deleteChild(String dir, String basename) {
		File file = new File(dir, basename);
		deleteRecursively(file);
	}

	/**
	 * Does nothing when file is missing or is a regular file. For a directory, subdirectories are
	 * emptied recursively and each child is deleted before the directory itself. The results of
	 * delete are ignored.
	 */
	public static void deleteRecursively(File file) {
		if (file.exists() && file.isFile() == false) {
			if (file.isDirectory()) {
				for (File child : file.listFiles()) {
					if (child.isDirectory()) {
						deleteRecursively(child);
					}
					child.delete();
				}
			}
			file.delete();
		}
	}

	public static boolean deleteFile(File file) {
		return file.delete();
	}

	public static String toFileUrl(String path) {
		String ret = null;
		if (TextUtils.isEmpty(path) == false) {
			String file = "file://";
			ret = String.format("%s%s", file, path);
		}
		return ret;
	}

	public static boolean existsFile(File file){
		boolean ret = false;
		if(file.exists() == true){
			ret = true;
		}
		return ret;
	}

	public static boolean pathExists(String path){
		boolean isSuccess = true;
		if(TextUtils.isEmpty(path)){
			isSuccess = false; 
		}else{
			isSuccess = existsFile(new File(path));
		}
		return isSuccess;
	}


	/**
	 * False when either part is null or empty; otherwise path is resolved under dir.
	 */
	public static boolean childExists(String dir, String path){
		boolean ret = true;
		if(TextUtils.isEmpty(dir) || TextUtils.isEmpty(path)){
			ret = false;
		} else {
			File file = new File(dir, path);
			ret = existsFile(file);
		}
		return ret;
	}

	/**
	 * Strips a leading UTF-8 byte order mark, the three bytes EF BB BF. When it is present, the
	 * result holds len - 3 bytes copied from offset 3, so len must be the count of valid bytes.
	 * Without a mark, the same array is returned whatever len is.
	 */
	public static byte[] removeBom(byte[] bytes, int len){
		if(bytes.length >= 3
				&& bytes[0] == (byte)0xef
				&& bytes[1] == (byte)0xbb
				&& bytes[2] == (byte)0xbf){
			byte[] newBytes = new byte[len - 3];
			System.arraycopy(bytes, 3, newBytes, 0, newBytes.length);
			bytes = newBytes;
		}
		return bytes; 
	}

	/**
	 * Cuts at the last File.separator. Null or empty input, or a path with no separator, gives
	 * null. A path whose only separator is its first character gives "", as "/a" does.
	 */
	public static String parentPath(String path){
		if(TextUtils.isEmpty(path)){
			return null;
		} else {
			int last = path.lastIndexOf(File.separator);
			if(last == -1){
				return null;
			} else {
				return path.substring(0, last);
			}
		}
	}

	/**
	 * Returns the absolute path of the app's external files directory for category, or null when
	 * getExternalFilesDir gives null.
	 */
	public static String getExternalFilesPath(Context c, String category){
		String ret = null;
		c.getExternalCacheDir();
		File dir = c.getExternalFilesDir(category);
		if(dir != null){
			ret = dir.getAbsolutePath();
		}
		return ret;
	}

	/**
	 * Total bytes as a decimal string: a file's own length, or for a directory the sum over all
	 * regular files beneath it. A missing path gives "0".
	 */
	public static String getSizeString(File file) {
		if (FileUtils.existsFile(file)) {
			return Long.toString(computeSize(file));
		} else {
			return "0";
		}
	}

	public static String getPathSizeString(String path) {
		return getSizeString(new File(path));
	}

	/**
	 * Recurses through subdirectories, adding the length of each regular file.
	 */
	private static long computeSize(File file) {
		long length = 0;
		if (file.isFile()) {
			length += file.length();
		} else {
			for (File child : file.listFiles()) {
				if (child.isFile()) {
					length += child.length();
				} else {
					length += computeSize(child);
				}
			}
		}
		return length;
	}

	/**
	 * Joins basename onto the app's internal files directory.
	 */
	public static String getInternalFilePath(Context c, String basename){
		String parent = c.getFilesDir().getPath();
		return joinPath(parent, basename);
	}

	/**
	 * Encodes with the platform default charset, strips a BOM from those bytes and decodes the
	 * rest with the same charset. Null or empty text gives null.
	 */
	public static String removeBomText(String text){
		if(TextUtils.isEmpty(text) == false){
			byte[] b = text.getBytes();
			if(b.length >= 3
					&& b[0] == (byte)0xef
					&& b[1] == (byte)0xbb
					&& b[2] == (byte)0xbf){
				text = new String(b, 3, b.length - 3);
			}
			return text; 
		} else {
			return null;
		}
	}

	/**
	 * Result codes of getUrlType.
	 */
	public final static int URLTYPE_OTHER = 0;
	public final static int URLTYPE_HTTP  = 1;
	public final static int URLTYPE_FILE  = 2;

	/**
	 * URLUtil.isNetworkUrl accepts both http and https, so both count as HTTP. The file check runs
	 * only for URLs that are neither.
	 */
	public static int getUrlType(String url){
		int ret = URLTYPE_OTHER;
		if(URLUtil.isNetworkUrl(url)){
			ret = URLTYPE_HTTP;
		}
		else if(URLUtil.isFileUrl(url)){
			ret = URLTYPE_FILE;
		}
		return ret;
	}

	/**
	 * Returns 0 when dir already exists (even as a regular file) or is created, and -20223 when
	 * mkdirs fails.
	 */
	public static int ensureDirectory(File dir) {
		int ret = 0;
		if (dir.exists() != true) {
			if (dir.mkdirs() != true) {
				ret = -20223;
			}
		}
		return ret;
	}

	public static int ensurePathDirectory(String dirPath){
		return ensureDirectory(new File(dirPath));
	}

	/**
	 * Ensures the directory that would contain parent/name.
	 */
	public static int ensureParentOf(String parent, String name) {
		File file = new File(parent, name);
		return ensurePathDirectory(file.getParent());
	}

	/**
	 * path must have a parent, since new File with a null path throws NullPointerException.
	 */
	public static int ensureParentDirectory(String path) {
		return ensureDirectory(new File((new File(path)).getParent()));
	}


	/**
	 * Reads in the platform default charset and joins lines with "\n", with no trailing newline.
	 * readLine strips "\r\n", "\r" and "\n" alike, so every line end comes back as "\n". An empty
	 * file gives "".
	 */
	private static String readFileText(File file){
		StringBuilder stringBuilder = new StringBuilder();
		BufferedReader reader = null;
		FileReader readFile = null;
		try {
			readFile = new FileReader(file);
			reader = new BufferedReader(readFile);
			String line = reader.readLine();
			if (line != null) {
				stringBuilder.append(line);
				while( (line = reader.readLine()) != null ){
					stringBuilder.append("\n").append(line);
				}
			}
		} catch(Exception e){
			// returns whatever was read before the failure
		} finally {
			closeQuietly(reader);
			closeQuietly(readFile);
		}
		return stringBuilder.toString();
	}

	public static String readTextFile(String path, String basename){
		return readFileText(new File(path, basename));
	}

	/**
	 * Returns regular files below path, searched recursively, whose names end with the given text.
	 * The prepended "*" goes through findFiles' wildcard conversion.
	 */
	public static File[] findFilesBySuffix(String path, String prefix){
		FileSearcher tf = new FileSearcher();
		return tf.findFiles(path, "*" + prefix);

	}

}
