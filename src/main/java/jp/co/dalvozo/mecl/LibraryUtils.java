/*
 * Loads a native library, and if the normal load fails, extracts it from the app's own package
 * file into a given directory and loads it from there. The main method finds the matching zip
 * entry and compares its MD5 with any copy already in that directory. It copies the entry only
 * when the two differ, then loads the file by absolute path.
 */
package jp.co.dalvozo.mecl;

import android.content.Context;
import android.os.Build;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class LibraryUtils {

	/**
	 * Null is ignored and a close failure is only printed, so cleanup in finally blocks never
	 * throws.
	 */
	private static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try { closeable.close(); } catch (IOException e) { e.printStackTrace(); }
		}
	}

	private static boolean isSameDigest(InputStream in1, InputStream in2) {
		byte[] digest1 = computeMd5(in1);
		byte[] digest2 = computeMd5(in2);
		return Arrays.equals(digest1, digest2);
	}

	/**
	 * Looks under lib/armeabi/ first; if that is absent, it tries the folder of the device's
	 * primary ABI, and failing that it takes the first entry in zip order
	 * whose name ends with fileName, e.g. "libfoo.so" matching "lib/x86/libfoo.so". Returns null
	 * when nothing matches.
	 */
	private static ZipEntry findNativeLibEntry(ZipFile zipFile, String fileName) {
		ZipEntry entry = zipFile.getEntry("lib/armeabi/" + fileName);
		if (entry == null) {
			entry = zipFile.getEntry("lib/" + Build.CPU_ABI + "/" + fileName);
		}
		if (entry == null) {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry e = entries.nextElement();
				if (e.getName().endsWith(fileName)) {
					entry = e;
					break;
				}
			}
		}
		return entry;
	}

	/**
	 * Reads the stream to its end through a DigestInputStream, which also closes it; returns null
	 * when MD5 is unavailable or reading fails.
	 */
	private static byte[] computeMd5(InputStream in) {
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
		DigestInputStream stream = null;
		try {
			stream = new DigestInputStream(in, digest);
			byte[] buffer = new byte[8192];
			while (stream.read(buffer) != -1);
			return digest.digest();
		} catch (IOException e) {
			return null;
		} finally {
			closeQuietly(stream);
		}
	}

	/**
	 * Neither stream is closed here; the caller owns both.
	 */
	private static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		while (true) {
			int size = in.read(buffer);
			if (size == -1) break;
			out.write(buffer, 0, size);
		}
	}

	/**
	 * Returns true only when the library was freshly extracted and loaded; a normal load, a null
	 * outputDir, an unreadable package file or loading an existing copy all give false.
	 */
	public static boolean loadLibraryWithUnzip(Context context, String libraryName, File outputDir) {
		try {
			System.loadLibrary(libraryName);  // まずライブラリのロードを試みる
			return false;
		} catch (UnsatisfiedLinkError ignore) {
		}

		if (outputDir == null) return false;

		// For libraryName "foo" this gives "libfoo.so", used both for the zip lookup and for the
		// extracted file.
		final String fileName = "lib" + libraryName + ".so";
		File outputFile = new File(outputDir, fileName);
		String apkFile = context.getPackageResourcePath();
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(apkFile);
		} catch (IOException e) {
			return false;
		}
		ZipEntry entry = findNativeLibEntry(zipFile, fileName);
		if (entry != null) {
			boolean isNeeded = true;
			if (outputFile.exists()) {
				InputStream in1 = null;
				FileInputStream in2 = null;
				try {
					in1 = zipFile.getInputStream(entry);
					in2 = new FileInputStream(outputFile);
					// isNeeded stays true if either stream can't be opened, so a failed comparison
					// leads to a fresh copy.
					isNeeded = (isSameDigest(in1, in2) == false);
				} catch (IOException e) {
				} finally {
					closeQuietly(in1);
					closeQuietly(in2);
				}
			}
			if (isNeeded) {
				File outputDirectory = outputFile.getParentFile();
				if (outputDirectory != null) {
					if (outputDirectory.exists() == false) {
						outputDirectory.mkdirs();
					}
				}
				InputStream in = null;
				FileOutputStream out = null;
				boolean copied = false;
				try {
					in = zipFile.getInputStream(entry);
					out = new FileOutputStream(outputFile);
					copyStream(in, out);
					copied = true;
				} catch (IOException e) {
				} finally {
					closeQuietly(in);
					closeQuietly(out);
				}
				if (copied) {
					closeQuietly(zipFile);
					System.load(outputFile.getAbsolutePath());
					return true;
				}
				outputFile.delete();
			}
		}

		// Reached when no entry was found, the existing copy matched, or the copy failed;
		// System.load throws UnsatisfiedLinkError if the file can't be loaded.
		closeQuietly(zipFile);
		System.load(outputFile.getAbsolutePath());
		return false;
	}
}
