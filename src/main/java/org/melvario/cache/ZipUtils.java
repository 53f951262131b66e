/*
 * Packs a directory tree into a zip file and extracts zip archives, optionally reporting per-file
 * progress through a Saver and ProgressTracker. Extraction opens each entry and checks that its
 * canonical target stays inside the destination. It then streams the entry out in 64 KB chunks.
 * The matching variant extracts only entries whose names contain a substring and returns the
 * written files.
 */
package org.melvario.cache;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.melvario.util.ProgressTracker;

public class ZipUtils {

  /**
   * The archive is written to source and its contents come from the files under dest, each entry
   * named by its path relative to dest; a tracker exists only when a saver is given.
   */
  public static <T extends Serializable> void zipDir(@NonNull File source, @NonNull File dest, @Nullable Saver<T> saver, @Nullable String title) throws IOException {
    FileUtils.ensureFile(source.getAbsolutePath(), true);
    List<File> files = new ArrayList<>();
    FileUtils.collectFilesRecursive(dest, files);
    ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(source), 65536));
    ProgressTracker<T, String> tracker = saver == null ? null : new ProgressTracker<T, String>(null, files.size(), 0L, title);
    for (int i = 0, size = files.size(); i < size; i++) {
      addFileToZip(zipOut, files.get(i), dest, tracker, saver);
    }
    zipOut.close();
  }

  public static void unzip(@NonNull File source, @NonNull String unzipLocation, @Nullable Saver saver) throws IOException {
    unzipWithCallback(null, source, unzipLocation, saver);
  }

  public static <T extends Serializable> void unzipWithCallback(@Nullable T parent, @NonNull File source, @NonNull String unzipLocation, @Nullable Saver<T> saver)
      throws IOException {
    FileUtils.makeDirectories(unzipLocation);

    ZipFile zipFile = new ZipFile(source);
    // The entry count sizes the tracker, which is updated per chunk and refreshed when each entry
    // finishes.
    int total = zipFile.size();
    ProgressTracker<T, String> tracker = saver == null ? null : new ProgressTracker<T, String>(parent, total);
    for (Enumeration e = zipFile.entries(); e.hasMoreElements(); ) {
      ZipEntry entry = (ZipEntry) e.nextElement();
      String filename = entry.getName();
      InputStream in = zipFile.getInputStream(entry);
      String fullPath = unzipLocation + File.separator + entry.getName();
      // The check below runs on this path, so it validates the path that is actually opened.
      checkWithinLocation(unzipLocation, fullPath);
      // Directory entries only create the folder; their stream is closed without being read.
      if (entry.isDirectory()) {
        in.close();
        FileUtils.makeDirectories(fullPath);
        continue;
      }
      FileUtils.ensureFile(fullPath, true);
      File file = new File(fullPath);
      OutputStream out = new FileOutputStream(file);
      byte[] buffer = new byte[65536];
      int len;
      long read = 0;
      while ((len = in.read(buffer)) > 0) {
        if (saver != null) {
          read += len;
          // entry.getSize() can be -1 when the archive does not record the size, so the tracker
          // may receive an unknown total.
          tracker.updateProgress(filename, entry.getSize(), read, null);
          saver.save(parent, tracker);
        }
        out.write(buffer, 0, len);

      }
      in.close();
      out.close();
      if (saver != null) {
        tracker.refresh(filename);
        saver.save(parent, tracker);
      }
    }
    zipFile.close();
  }

  public static List<File> unzipMatching(@NonNull File source, @NonNull String unzipLocation, @NonNull String match) throws IOException {
    List<File> files = new ArrayList<>();
    FileUtils.makeDirectories(unzipLocation);
    ZipFile zipFile = new ZipFile(source);
    for (Enumeration e = zipFile.entries(); e.hasMoreElements(); ) {
      ZipEntry entry = (ZipEntry) e.nextElement();
      String filename = entry.getName();
      // Matched against the raw entry name, which is also the written path below unzipLocation.
      if (!filename.contains(match)) {
        continue;
      }
      InputStream in = zipFile.getInputStream(entry);
      String fullPath = unzipLocation + File.separator + entry.getName();
      checkWithinLocation(unzipLocation, fullPath);
      FileUtils.ensureFile(fullPath, true);
      File file = new File(fullPath);
      OutputStream out = new FileOutputStream(file);
      byte[] buffer = new byte[65536];
      int len;
      while ((len = in.read(buffer)) > 0) {
        out.write(buffer, 0, len);
      }
      in.close();
      out.close();
      // Only matched, extracted files are returned, in the archive's entry order.
      files.add(file);
    }
    zipFile.close();
    return files;
  }

  /**
   * Canonical paths resolve .. segments and links. The trailing separator on the prefix stops a
   * sibling such as /data/out2 passing for base /data/out, and a target equal to the base is
   * allowed.
   */
  private static void checkWithinLocation(@NonNull String unzipLocation, @NonNull String fullPath) throws IOException {
    String base = new File(unzipLocation).getCanonicalPath();
    String target = new File(fullPath).getCanonicalPath();
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    if (!target.equals(base) && !target.startsWith(prefix)) {
      throw new IOException("zip entry is outside of the target directory: " + fullPath);
    }
  }

  private static <T extends Serializable> void addFileToZip(@NonNull ZipOutputStream zipOut, @NonNull File file, @NonNull File relativePath, ProgressTracker<T, String> tracker,
      @Nullable Saver<T> saver) throws IOException {
    // Folders collected by the walk get no entry of their own; their files carry the path.
    if (file.isDirectory()) {
      return;
    }

    // For base /a/b and file /a/b/c/d.txt the entry name is /c/d.txt, keeping the leading
    // separator.
    String filename = file.getAbsolutePath().replace(relativePath.getAbsolutePath(), "");
    String entryName = filename;
    byte data[] = new byte[65536];
    BufferedInputStream in = new BufferedInputStream(new FileInputStream(file), 65536);
    zipOut.putNextEntry(new ZipEntry(entryName));
    long total = file.length();
    long read = 0;
    int len;
    while ((len = in.read(data)) != -1) {
      read += len;
      // The tracker is only used when a saver exists, matching zipDir, which creates the tracker
      // exactly when a saver is given.
      if (saver != null) {
        tracker.updateProgress(filename, total, read, null);
        saver.save(null, tracker);
      }
      zipOut.write(data, 0, len);
    }
    if (saver != null) {
      tracker.refresh(filename);
      saver.save(null, tracker);
    }
    in.close();
    zipOut.flush();
    zipOut.closeEntry();
  }

}
