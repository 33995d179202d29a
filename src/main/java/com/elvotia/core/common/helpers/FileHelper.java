/*
 * Packs files and folders into zip archives and extracts archives into a target folder. Before
 * writing, unzip checks every entry path against the target folder. The class also copies, deletes
 * and creates files and folders, and guesses a file name from a path or URL. The zip methods and
 * unzip report failure as false and log the exception instead of throwing it. copyFile is the
 * exception, since it passes IOExceptions on to its caller. None of the methods keep state between
 * calls.
 */
package com.elvotia.core.common.helpers;

import android.net.Uri;
import android.text.TextUtils;

import com.elvotia.core.data.model.Photo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

import timber.log.Timber;

public class FileHelper {

    public static final String MNT_ROOT_PATH = "/mnt";
    /**
     * isHiddenFile uses this so that "..", which also starts with '.', does not count as hidden.
     */
    public static final String PARENT_FOLDER = "..";


    /**
     * This walks the tree depth-first, and only files add entries, so an empty folder leaves
     * nothing in the archive. baseSize is the length of the zipped folder's parent path, and the
     * +1 drops the separator after it. For example, with parent "/sd" (length 3),
     * "/sd/photos/a.jpg" becomes the entry "photos/a.jpg". A null result from listFiles throws
     * NullPointerException, which zipFileAtPath catches and turns into false.
     */
    private static void zipDirectory(final ZipOutputStream zos, final File dir, final int baseSize) throws IOException {
        for (final File file : dir.listFiles()) {
            if (file.isDirectory()) zipDirectory(zos, file, baseSize);
            else {
                final byte[] buffer = new byte[2048];
                final String filePath = file.getPath();
                final String fileRelativePath = filePath.substring(baseSize + 1);

                final FileInputStream fis = new FileInputStream(filePath);
                // Closing bis in the finally block also closes fis, so each file's handle is
                // released even if the write fails.
                final BufferedInputStream bis = new BufferedInputStream(fis, buffer.length);

                try {
                    // ZipOutputStream closes the previous entry when putNextEntry starts a new
                    // one.
                    zos.putNextEntry(new ZipEntry(fileRelativePath));

                    int count;
                    while ((count = bis.read(buffer, 0, buffer.length)) != -1) {
                        zos.write(buffer, 0, count);
                    }
                } finally {
                    bis.close();
                }
            }
        }
    }

    /**
     * This copies the whole input, from position 0 to its size, through the channels. The nested
     * finally blocks close the output channel even when closing the input channel throws. Closing
     * a stream's channel also closes the stream itself.
     */
    public static void copyFile(final FileInputStream inFileInputStream, final FileOutputStream outFileOutputStream) throws IOException {
        FileChannel in = null;
        FileChannel out = null;

        try {
            in = inFileInputStream.getChannel();
            out = outFileOutputStream.getChannel();

            in.transferTo(0, in.size(), out);
        } finally {
            try {
                if (in != null) in.close();
            } finally {
                if (out != null) out.close();
            }
        }
    }

    public static boolean deleteFile(final String filepath) {
        // This returns false when the file is missing or cannot be deleted.
        return new File(filepath).delete();
    }

    /**
     * Delete {@link Photo} files.
     *
     * @param photos The photos.
     */
    public static void deletePhotos(final List<Photo> photos) {
        for (final Photo photo : photos) {
            // Photos with a null or empty path are skipped, and the delete results are ignored.
            if (!TextUtils.isEmpty(photo.getFilepath()))
                new File(photo.getFilepath()).delete();
        }
    }

    public static void ensureFolderExists(final String path) {
        if (!TextUtils.isEmpty(path)) {
            final File folder = new File(path);
            // mkdirs also creates any missing parent folders, and null or empty paths are ignored.
            if (!folder.exists()) //noinspection ResultOfMethodCallIgnored
                folder.mkdirs();
        }
    }

    /**
     * Tries to guess the file name from the given path.
     *
     * @param path The path or URL of the file.
     * @return The guessed fileName.
     */
    public static String guessFileName(final String path) {
        String filename = null;
        final String decodedPath = Uri.decode(path);

        if (decodedPath != null) {
            int index = decodedPath.indexOf('?'); // Remove query params from end of path.
            final String extractedFileName;

            // The test is index > 0 rather than >= 0, so a '?' in the first position is kept as
            // part of the name.
            if (index > 0) {
                extractedFileName = decodedPath.substring(0, index);
            } else {
                extractedFileName = decodedPath;
            }

            String tmpFileName = extractedFileName;

            // Remove trailing slashes.
            while (tmpFileName.endsWith("/") && tmpFileName.length() > 0) {
                tmpFileName = tmpFileName.substring(0, tmpFileName.length() - 1);
            }

            index = tmpFileName.lastIndexOf('/') + 1;

            // With no '/' the index becomes 0 and filename stays null. So "photo.jpg" falls
            // through to the fallback, which returns it whole. A bare "/" strips to "" and falls
            // back to "/".
            if (index > 0) {
                filename = tmpFileName.substring(index);
            }
        }

        // Fallback to weak extraction.
        if (filename == null) {
            filename = Uri.decode(path);
        }

        return filename;
    }
    public static boolean isHiddenFile(final String filename) {
        // Both "." and ".nomedia" count as hidden, while ".." does not.
        return !TextUtils.isEmpty(filename) && !(filename.equals(PARENT_FOLDER)) && filename.startsWith(".");
    }

    public static boolean unzip(final String src, final String destPathToUnzip) {
        if (TextUtils.isEmpty(src) || TextUtils.isEmpty(destPathToUnzip)) {
            return false;
        }

        // The result turns false on any exception, but entries already written before the failure
        // stay on disk.
        boolean result = true;
        ZipFile zipFile = null;

        try {
            zipFile = new ZipFile(src);

            final Enumeration<? extends ZipEntry> entries = zipFile.entries();

            ensureFolderExists(destPathToUnzip);

            while (entries.hasMoreElements()) {
                final ZipEntry zipEntry = entries.nextElement();

                if (zipEntry.isDirectory()) {
                    // Every entry goes through resolveZipEntry, so a name such as "../x" throws
                    // IOException and the method returns false.
                    ensureFolderExists(resolveZipEntry(destPathToUnzip, zipEntry).getPath());
                } else {
                    final File fileEntry = resolveZipEntry(destPathToUnzip, zipEntry);

                    // Commons IO creates the missing parent folders and closes the entry stream.
                    // This lets a file entry be written even when no directory entry came before
                    // it.
                    FileUtils.copyInputStreamToFile(zipFile.getInputStream(zipEntry), fileEntry);
                }
            }
        } catch (Exception e) {
            result = false;
            Timber.e(e, "%s while FileHelper::unzip", e.getClass().getName());
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    Timber.e(e, "%s while FileHelper::unzip::finally", e.getClass().getName());
                }
            }
        }

        return result;
    }

    /**
     * Canonical paths resolve "..", "." and symbolic links, so the check compares where each entry
     * would really land.
     */
    private static File resolveZipEntry(final String destPathToUnzip, final ZipEntry zipEntry) throws IOException {
        final String destDirPath = new File(destPathToUnzip).getCanonicalPath();
        // The trailing separator stops a sibling such as "/sd/output" from passing as inside
        // "/sd/out".
        final String destDirPrefix = destDirPath.endsWith(File.separator) ? destDirPath : destDirPath + File.separator;
        final File entryFile = new File(destPathToUnzip + File.separator + zipEntry.getName()).getCanonicalFile();
        if (!entryFile.getPath().equals(destDirPath) && !entryFile.getPath().startsWith(destDirPrefix)) {
            throw new IOException("Zip entry is outside of the target directory: " + zipEntry.getName());
        }
        return entryFile;
    }

    /**
     * A single file gets an entry name from after its last '/', so "/sd/a.txt" gives "a.txt". A
     * folder gets entries relative to its parent.
     */
    public static boolean zipFileAtPath(final String sourcePath, final String destinationPath) {
        boolean result = true;
        final File sourceFile = new File(sourcePath);
        ZipOutputStream zos = null;

        try {
            FileOutputStream fos = new FileOutputStream(destinationPath);
            zos = new ZipOutputStream(new BufferedOutputStream(fos));

            // A single file is named from the text after its last '/', not after File.separator.
            if (!sourceFile.isDirectory()) {
                final byte[] buffer = new byte[2048];
                final FileInputStream fis = new FileInputStream(sourcePath);
                final BufferedInputStream bis = new BufferedInputStream(fis, buffer.length);

                try {
                    zos.putNextEntry(new ZipEntry(sourcePath.substring(sourcePath.lastIndexOf('/') + 1)));

                    int count;
                    while ((count = bis.read(buffer, 0, buffer.length)) != -1) {
                        zos.write(buffer, 0, count);
                    }
                } finally {
                    bis.close();
                }

            } else {
                // get the folder path
                final int baseSize = sourceFile.getParent().length();
                // The entry names keep the folder's own name. For example, zipping "/sd/photos"
                // gives entries such as "photos/a.jpg".
                zipDirectory(zos, sourceFile, baseSize);
            }
            // Closing inside try writes the end of the archive, so errors at that point also
            // return false. The close in finally covers the exception path, and a second close is
            // harmless.
            zos.flush();
            zos.close();

        } catch (Exception e) {
            result = false;
            Timber.e(e, "%s while FileHelper::zipFileAtPath", e.getClass().getName());
        } finally {
            if (zos != null) {
                try {
                    zos.close();
                } catch (IOException e) {
                    Timber.e(e, "%s while FileHelper::zipFileAtPath::finally", e.getClass().getName());
                }
            }
        }

        return result;
    }
}
