/*
 * Static helpers for a file cache: reading text, JSON and asset bytes, writing text and JSON under
 * a WriteMode policy, and creating, deleting, listing and moving files. Writers go through
 * createFile, which prepares the target for the mode before any bytes are written. Copies run
 * through StreamCopier.copyStream, which feeds each chunk to every sink in turn and then asks each
 * sink whether it finished. Cache paths for URLs are named by a SHA-256 hex digest of the URL.
 * Most readers return null on failure, while directory and file creation throw.
 */
package org.melvario.cache;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.CursorLoader;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

import org.melvario.util.CollectionUtils;
import org.melvario.util.ObjectUtils;
import org.melvario.g.signature.DigestAlgorithm;
import org.melvario.g.signature.FileDigests;

@SuppressWarnings("unused")
public class FileUtils {

	/**
	 * Absolute path of the primary external storage, captured once when the class loads.
	 */
	private static final String externalStorageDir;

	static {
		externalStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public static class TextFile {

		public static String readAssetText(@NonNull Context context, @NonNull String filePath) {
			if (filePath.startsWith("file:///android_asset/")) {
				filePath = filePath.substring("file:///android_asset/".length(), filePath.length());
			}
			InputStream input = null;
			try {
				input = context.getAssets().open(filePath);
				InputStreamReader reader = new InputStreamReader(input);
				return readText(reader);
			} catch (Exception e) {
				return null;
			} finally {
				if (input != null)
					try {
						input.close();
					} catch (IOException ignore) {}
			}
		}

		public static String readText(@NonNull String filePath) {
			try {
				return readText(filePath, false);
			} catch (Exception e) {
				return null;
			}
		}

		public static String readText(@NonNull String filePath, boolean exception)
				throws FileNotFoundException {
			if (filePath.startsWith("file:///")) {
				filePath = filePath.substring("file:///".length() - 1);
			}
			FileReader reader = null;
			try {
				reader = new FileReader(new File(filePath));
				return readText(reader);
			} catch (Exception e) {
				// Java's precise rethrow lets the caught Exception be rethrown under the declared
				// FileNotFoundException.
				if (!exception) {
					return null;
				}
				throw e;
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException ignore) {}
				}
			}
		}

		public static String readText(@NonNull Reader reader) {
			try {
				return readText(reader, false);
			} catch (IOException e) {
				return null;
			}
		}

		/**
		 * Rejoins lines with the platform separator, adding one after the last line too, so input
		 * a\nb yields a, sep, b, sep and mixed line endings are normalised; failures return null
		 * unless exception is set.
		 */
		public static String readText(@NonNull Reader reader, boolean exception) throws IOException {
			BufferedReader breader = null;
			try {
				breader = new BufferedReader(reader);
				StringBuilder builder = new StringBuilder();
				String line;
				while ((line = breader.readLine()) != null) {
					builder.append(line);
					builder.append(System.getProperty("line.separator"));
				}
				return builder.toString();
			} catch (Exception e) {
				if (!exception) {
					return null;
				}
				throw e;
			} finally {
				if (breader != null) {
					try {
						breader.close();
					} catch (IOException ignore) {}
				}
			}
		}

		/**
		 * Returns the IOException instead of throwing it; null means success or, for NOWRITE on an
		 * existing file, that nothing was written.
		 */
		public static IOException writeText(@NonNull String filename, @NonNull String text,
				@NonNull WriteMode mode) {
			BufferedWriter writer = null;
			File file = new File(filename);
			try {
				if (!createFile(filename, mode)) {
					if (WriteMode.NOWRITE == mode) {
						return null;
					}
					if (file.exists()) {
						throw new IOException("write file failed: " + filename);
					}
				}
				if (WriteMode.APPEND == mode) {
					writer = new BufferedWriter(new FileWriter(file, true));
					// APPEND separates new text from existing content with three newlines.
					writer.write("\n");
					writer.write("\n");
					writer.write("\n");
					writer.write(text);
					writer.flush();
				} else {
					writer = new BufferedWriter(new FileWriter(file));
					writer.write(text);
					writer.flush();
				}
			} catch (IOException e) {
				return e;
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException ignore) {}
				}
			}
			return null;
		}
	}

	/**
	 * Joins dir and each sub's string form with File.separator, e.g. ("/data", "a", 3) gives
	 * /data/a/3, then makes sure that directory exists and returns the path. A regular file at the
	 * path is deleted first; a failed delete or mkdirs throws CreateDirException.
	 */
	public static String makeDirectories(@NonNull String dir, Object... subs) {
		if (!CollectionUtils.isEmpty(subs)) {
			StringBuilder builder = new StringBuilder(dir);
			for (Object sub : subs) {
				builder.append(File.separator).append(sub);
			}
			dir = builder.toString();
		}
		File folder = new File(dir);
		if (folder.exists()) {
			if (!folder.isDirectory()) {
				if (!folder.delete()) {
					throw new CreateDirException(dir);
				}
			} else {
				return dir;
			}
		}
		if (!folder.mkdirs()) {
			throw new CreateDirException(dir);
		}
		return dir;
	}

	/**
	 * Makes sure a regular file exists at the given path, replacing a directory
	 * and, if overwrite is set, an existing file.
	 *
	 * @return true if the path already existed with a length > 0
	 */
	public static boolean ensureFile(@NonNull String filename, boolean overwrite) {
		File file = new File(filename);
		boolean exists = false;
		// Computed before any deletion, so the result describes the path on entry even when it is
		// then replaced.
		if (file.exists() && file.length() > 0) {
			exists = true;
		}
		if (file.exists()) {
			// A directory at the path is removed whatever overwrite says.
			if (file.isDirectory()) {
				try {
					if (!deleteRecursive(file)) {
						throw new CreateFileException(filename);
					}
				} catch (Exception e) {
					throw new CreateFileException(filename, e);
				}
			} else {
				// Without overwrite an existing file stays, even an empty one.
				if (!overwrite) {
					return exists;
				}
				if (!file.delete()) {
					throw new CreateFileException(filename);
				}
			}
		}
		makeDirectories(file.getParent());
		try {
			file.createNewFile();
		} catch (IOException e) {
			throw new CreateFileException(filename, e);
		}
		return exists;
	}

	/**
	 * Deletes children before their directory; a missing path counts as deleted. The first failure
	 * stops the walk, leaving earlier siblings already gone.
	 */
	public static boolean deleteRecursive(@NonNull File file) {
		if (!file.exists()) {
			return true;
		}
		if (file.isDirectory()) {
			File[] childs = file.listFiles();
			if (!CollectionUtils.isEmpty(childs)) {
				for (File child : childs) {
					if (!deleteRecursive(child)) {
						return false;
					}
				}
			}
		}
		return file.delete();
	}

	/**
	 * Turns any exception, such as a SecurityException, into false.
	 */
	public static boolean deleteSafely(@NonNull File file) {
		try {
			return deleteRecursive(file);
		} catch (Exception ignore) {
			return false;
		}
	}

	/**
	 * A comma makes dirPath a list, e.g. /a,/b.
	 */
	public static void collectFiles(@NonNull String dirPath, @NonNull List<File> list) {
		if (!dirPath.contains(",")) {
			collectFilesRecursive(new File(dirPath), list);
			return;
		}
		collectFilesFromPaths(dirPath.split(","), list);
	}

	/**
	 * Plain paths are collected in a first pass and directories in a second, so files named
	 * directly precede directory contents. Missing paths are added as entries too.
	 */
	public static void collectFilesFromPaths(@NonNull String[] dirPaths, @NonNull List<File> list) {
		for (String filePath : dirPaths) {
			File file = new File(filePath);
			if (!file.isDirectory()) {
				collectFilesRecursive(file, list);
			}
		}
		for (String filePath : dirPaths) {
			File file = new File(filePath);
			if (file.isDirectory()) {
				collectFilesRecursive(file, list);
			}
		}
	}

	public static void collectFilesRecursive(@NonNull File dir, @NonNull List<File> list) {
		if (!dir.isDirectory()) {
			list.add(dir);
			return;
		}
		File[] files = dir.listFiles();
		if (CollectionUtils.isEmpty(files)) {
			return;
		}
		// A directory's files come before its subdirectories' contents: /d holding x.txt and
		// s/y.txt yields x.txt then y.txt; order within one level follows listFiles.
		for (File file : files) {
			if (!file.isDirectory()) {
				list.add(file);
			}
		}
		for (File file : files) {
			if (file.isDirectory()) {
				collectFilesRecursive(file, list);
			}
		}
	}

	/**
	 * An existing dst is removed first when it is empty or overwrite is set; a non-empty dst
	 * without overwrite returns false before mv runs.
	 */
	public static boolean moveFile(@NonNull String src, @NonNull String dst, @NonNull boolean overwrite) {
		File dstFile = new File(dst);
		if (dstFile.exists()) {
			// A file's size is its byte length, a directory's its entry count, so an empty
			// directory counts as empty.
			long contentSize = dstFile.isFile() ? dstFile.length() : dstFile.list().length;
			if (contentSize > 0 && !overwrite) {
				return false;
			} else if (!deleteSafely(dstFile)) {
				return false;
			}
		}
		return execCommand(new String[] { "mv", src, dst });
	}

	/**
	 * True means the process started and ended; its exit value is not read.
	 */
	private static boolean execCommand(String[] command) {
		try {
			Runtime.getRuntime().exec(command).waitFor();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reports whether writing should go ahead. A missing file is created in any mode; an existing
	 * one is kept for NOWRITE (false) and APPEND (true), recreated empty for OVERWRITE, and for
	 * BACKUP renamed to filePath.bak, replacing an older backup, before an empty file is made.
	 * Failures throw IOException.
	 */
	private static boolean createFile(@NonNull String filePath, @NonNull WriteMode mode)
			throws IOException {
		File file = new File(filePath);
		FileUtils.makeDirectories(file.getParent());
		if (!file.exists()) {
			if (!file.createNewFile()) {
				throw new IOException("create file failed: " + filePath);
			}
			return true;
		}
		if (WriteMode.NOWRITE == mode) {
			return false;
		}
		if (WriteMode.OVERWRITE == mode) {
			if (file.delete()) {
				if (file.createNewFile()) {
					return true;
				} else {
					throw new IOException("create file failed: " + filePath);
				}
			} else {
				throw new IOException("delete file failed: " + filePath);
			}
		}
		if (WriteMode.APPEND == mode) {
			return true;
		}

		// backup
		File bakFile = new File(filePath + ".bak");
		// The older backup is deleted first so the rename has a free target.
		if (bakFile.exists()) {
			if (bakFile.delete()) {
				if (!file.renameTo(bakFile)) {
					throw new IOException("backup file failed: " + filePath);
				}
			} else {
				throw new IOException("delete backup file failed: " + bakFile.getAbsolutePath());
			}
		} else if (!file.renameTo(bakFile)) {
			throw new IOException("backup file failed: " + filePath);
		}
		file = new File(filePath);
		if (!file.createNewFile()) {
			throw new IOException("create file failed: " + filePath);
		}
		return true;
	}

	public static class JsonFile {

		/**
		 * Writes in BACKUP mode, so the previous file survives as fileName.bak.
		 */
		@Nullable
		public static <T> IOException writeJson(@NonNull String fileName, @NonNull T content) {
			String json = new com.google.gson.Gson().toJson(content);
			return TextFile.writeText(fileName, json, WriteMode.BACKUP);
		}

		@Nullable
		public static <T> T readJson(@NonNull String fileName, @NonNull Class<T> clazz) {
			return readJson(fileName, clazz, null);
		}

		@Nullable
		public static <T> T readJson(@NonNull String fileName, @NonNull Type type) {
			return readJson(fileName, null, type);
		}

		/**
		 * Uses lenient Gson, and clazz wins when both targets are set. Returns null for a missing
		 * file, any read or parse failure, or when neither target is set.
		 */
		private static <T> T readJson(@NonNull String fileName, @Nullable Class<T> clazz,
				@Nullable Type type) {
			File file = new File(fileName);
			if (!file.exists()) {
				return null;
			}
			FileReader reader = null;
			com.google.gson.Gson gson = new com.google.gson.GsonBuilder().setLenient().create();
			try {
				reader = new FileReader(file);
				if (clazz != null) {
					return gson.fromJson(reader, clazz);
				} else if (type != null) {
					return gson.fromJson(reader, type);
				}
			} catch (Exception ignore) {
				return null;
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException ignore) {}
				}
			}
			return null;
		}
	}

	/**
	 * OutputStreamSink only checks whether one was supplied.
	 */
	public interface ProgressListener {}

	/**
	 * Policies createFile applies to an existing target.
	 */
	public enum WriteMode {
		APPEND, BACKUP, NOWRITE, OVERWRITE
	}

	public static class ResourceUris {

		public static String resourceUriString(@NonNull Context context, int resId) {
			return resourceUri(context, resId).toString();
		}

		public static Uri resourceUri(@NonNull Context context, int resId) {
			Resources resources = context.getResources();
			return new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
					.authority(resources.getResourcePackageName(resId))
					.appendPath(resources.getResourceTypeName(resId))
					.appendPath(resources.getResourceEntryName(resId))
					.build();
		}
	}

	public static class StreamCopier {

		/**
		 * NOWRITE with an existing dst returns false without copying. IOExceptions, a missing src
		 * included, are rethrown unchecked via sneakyThrow.
		 */
		public static boolean copyFile(@NonNull String src, @NonNull String dst,
				WriteMode mode) {
			try {
				File dstFile = new File(dst);
				if (!createFile(dst, mode)) {
					if (WriteMode.NOWRITE == mode) {
						return false;
					}
					if (dstFile.exists()) {
						throw new IOException("write file failed: " + dst);
					}
				}
				File parent = dstFile.getParentFile();
				if (!parent.exists()) {
					makeDirectories(parent.getAbsolutePath());
				}
				// copyStream closes the input; OutputStreamSink.isDone closes the output after the
				// last chunk.
				copyStream(new FileInputStream(src), new FileOutputStream(dst));
				return true;
			} catch (IOException e) {
				throw StreamCopier.<RuntimeException>sneakyThrow(e);
			}
		}

		public static InputStream openAssetStream(@NonNull Context context,
				@NonNull String assetUri)
				throws IOException {
			return StreamSource.fromUri(context, assetUri).openStream();
		}

		public static boolean copyStream(@NonNull InputStream inputStream, @NonNull ByteSink target,
				@Nullable ByteSink<?>... otherTargets)
				throws IOException {
			return copyStream(inputStream, 4096, target, otherTargets);
		}

		public static boolean copyStream(@NonNull InputStream inputStream, int bufferSize,
				@NonNull ByteSink target, @Nullable ByteSink<?>... otherTargets)
				throws IOException {
			// A null varargs array means no extra sinks.
			List<ByteSink<?>> list = otherTargets == null ? null : Arrays.asList(otherTargets);
			return copyStream(inputStream, bufferSize, target, list);
		}

		/**
		 * Hands each chunk to target, then to each other sink; the first refusal ends the copy
		 * with false. At end of stream each sink is asked isDone in the same order, and the first
		 * false is returned. The input is closed in finally.
		 */
		public static boolean copyStream(@NonNull InputStream inputStream, int bufferSize,
				@NonNull ByteSink target, @Nullable List<ByteSink<?>> otherTargets)
				throws IOException {
			BufferedInputStream in = null;
			try {
				in = new BufferedInputStream(inputStream);
				// Every sink gets the same array and must consume its first len bytes before
				// returning, since the next read overwrites them.
				byte[] buffer = new byte[bufferSize];
				int len;
				// read returns -1 at end; with bufferSize 0 it returns 0, so nothing is copied.
				while ((len = in.read(buffer)) > 0) {
					if (!target.accept(buffer, len)) {
						return false;
					}
					if (otherTargets != null) {
						for (ByteSink byteSink : otherTargets) {
							if (!byteSink.accept(buffer, len)) {
								return false;
							}
						}
					}
				}
				if (!target.isDone()) {
					return false;
				}
				if (otherTargets != null) {
					for (ByteSink byteSink : otherTargets) {
						if (!byteSink.isDone()) {
							return false;
						}
					}
				}
				return true;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException ignore) {}
				}
			}
		}

		public static boolean copyStream(@NonNull InputStream inputStream, @NonNull OutputStream output)
				throws IOException {
			return copyStream(inputStream, new OutputStreamSink(output));
		}

		// rethrows a checked exception without declaring it
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
			// The cast is erased, so the original exception is thrown unchanged; the
			// RuntimeException return type lets callers write throw sneakyThrow(e).
			throw (T) thrown;
		}
	}

	/**
	 * Returns the MediaStore DATA value of the first row, or null for a null argument or no rows;
	 * loadInBackground runs the query on the calling thread.
	 */
	@Deprecated
	@Nullable
	public static String getFilePathFromUri(@Nullable Context context, @Nullable Uri uri) {
		if (context != null && uri != null) {
			String[] proj = { MediaStore.Images.Media.DATA };
			CursorLoader loader = new CursorLoader(context, uri, proj, null, null, null);
			Cursor cursor = loader.loadInBackground();
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			try {
				if (cursor.getCount() <= 0) {
					return null;
				}
				cursor.moveToFirst();
				return cursor.getString(column_index);
			} finally {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
		}
		return null;
	}

	/**
	 * Digests the UTF-8 bytes with SHA-256 into 64 lowercase hex characters; null when the digest
	 * fails.
	 */
	@Nullable
	public static String sha256Hex(@NonNull String content) {
		byte[] bytes = FileDigests.computeDigest(
				new ByteArrayInputStream(content.getBytes(Charset.forName("UTF-8"))), DigestAlgorithm.SHA_256);
		if (bytes == null) {
			return null;
		}
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// %02x prints a byte unsigned: -1 gives ff, 10 gives 0a.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/**
	 * The same URL always maps to the same hex file name; null for an empty URL or failed digest.
	 */
	@Nullable
	public static String getCachedFilePath(@Nullable String url, @NonNull Context context) {
		if (ObjectUtils.isEmpty(url)) {
			return null;
		}
		String sha256 = sha256Hex(url);
		if (ObjectUtils.isEmpty(sha256)) {
			return null;
		}
		return CacheDirs.getAppCache().resolvePath(sha256, context);
	}

	/**
	 * Accepts any local URI form StreamSource resolves; returns null when opening or reading
	 * throws IOException.
	 */
	@Nullable
	public static byte[] readAssetBytes(@NonNull Context context, @NonNull String assetPath) {
		BufferSink sink = new BufferSink(null);
		try {
			InputStream stream = StreamCopier.openAssetStream(context, assetPath);
			StreamCopier.copyStream(stream, sink);
		} catch (IOException e) {
			return null;
		}
		return sink.toByteArray();
	}
}
