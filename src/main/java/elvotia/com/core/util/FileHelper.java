package elvotia.com.core.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import elvotia.com.core.R;
import elvotia.com.core.model.Photo;
import elvotia.com.core.ws.ElvotiaLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Utility class to perform multiple operation on Files (Zip, Unzip, Delete)
 * 
 */
public class FileHelper {
	public static final String PARENT_FOLDER = "..";
	
	public static final String MNT_ROOT_PATH = "/mnt";

	
	/**
	 * Delete the file
	 *
	 */
	public static boolean deleteFile(final String path) {
		// Returns false, without an exception, when the file is missing or cannot be deleted.
		File file = new File(path);
		return file.delete();
	}

	/**
	 * Delete all photos in param photos
	 * 
	 */
	public static void deletePhotos(final List<Photo> photos) {
		for (Photo p : photos) {
			// Photos with no file path are skipped, and failed deletions are ignored.
			if (!TextUtils.isEmpty(p.getFilepath())) {
				File file = new File(p.getFilepath());
				file.delete();
			}
		}
	}

	/**
	 * Checks if the given folderPath already exists and if not, create it
	 * 
	 * @param pFolderPath
	 *            the path to the folder
	 */
	public static void ensureFolderExists(final String pFolderPath) {
		// A null or empty path does nothing. The result of mkdirs is not passed back to the
		// caller.
		if (!TextUtils.isEmpty(pFolderPath)) {
			File folder = new File(pFolderPath);
			if (!folder.exists()) {
				folder.mkdirs();
			}
		}
	}

	/**
	 * Extract the filename from uri
	 * 
	 * @param pUri
	 *            the URI containing the filename
	 */
	public static String guessFileName(String pUri) {
		String decodedUrl = Uri.decode(pUri);
		String filename = null;
		if (decodedUrl != null) {
			// Find from last '/' to first '?'(it is the beginning of parameter) or the end of string
			// ex:http://example/good.png?skfhsf ==> good.png
			int queryIndex = decodedUrl.indexOf('?');
			// A '?' at index 0 is not treated as the start of a query.
			String filenameWithoutParams =
					queryIndex > 0 ? decodedUrl.substring(0, queryIndex) : decodedUrl;
					while (filenameWithoutParams.endsWith("/") && filenameWithoutParams.length() > 0) {
						filenameWithoutParams =
								filenameWithoutParams.substring(0, filenameWithoutParams.length() - 1);
					}
					int startIndex = filenameWithoutParams.lastIndexOf('/') + 1;
					if (startIndex > 0) {
						filename = filenameWithoutParams.substring(startIndex);
					}
		}
		if (filename == null) {
			filename = Uri.decode(pUri);
		}
		return filename;
	}

	/**
	 * Copy the content of param fis to param fos
	 * 
	 */
	public static void copyFile(final FileInputStream pFis, final FileOutputStream pFos)
			throws IOException {
		FileChannel chSrc = null;
		FileChannel chDst = null;
		try {
			chSrc = pFis.getChannel();
			chDst = pFos.getChannel();
			// Closing these channels also closes pFis and pFos, so callers must not reuse the
			// streams afterwards. The nested finally closes chDst even if closing chSrc throws.
			chSrc.transferTo(0, chSrc.size(), chDst);
		}
		finally {
			try {
				if (chSrc != null) {
					chSrc.close();
				}
			}
			finally {
				if (chDst != null) {
					chDst.close();
				}
			}
		}
	}

	/**
	 * Zip the files in param filesPath to the filesystem
	 * 
	 * @param toLocation
	 *            the path of the final zip file
	 * @param filesPath
	 *            the list of files to fill into the zip
	 */
	public static boolean zip(String toLocation, List<String> filesPath) {
		String file = "";
		BufferedInputStream origin = null;
		ZipOutputStream out = null;
		boolean status = false;
		// A null or empty destination or file list returns false without creating any file.
		if (!TextUtils.isEmpty(toLocation) && filesPath != null && !filesPath.isEmpty()) {
			try {
				out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(toLocation)));
				byte data[] = new byte[2048];

				for (String filepath : filesPath) {
					file = filepath;
					ElvotiaLogger.log(Level.INFO, "filepath : " + file);
					FileInputStream fi = new FileInputStream(file);
					try {
						origin = new BufferedInputStream(fi, 2048);
						// Only the name after the last '/' is kept. Two inputs with the same name
						// therefore give duplicate entries, putNextEntry throws, and the method
						// returns false.
						ZipEntry entry = new ZipEntry(file.substring(file.lastIndexOf("/") + 1));
						out.putNextEntry(entry);
						int count = 0;
						while ((count = origin.read(data, 0, 2048)) != -1) {
							out.write(data, 0, count);
						}
					}
					finally {
						if (origin != null) {
							origin.close();
						}
					}
				}
				// Set only after every file has been written. On a failure the partial zip stays
				// at toLocation and false is returned.
				status = true;
			}
			catch (Exception e) {
				Log.e("FileHelper",
						"Failed to zip backup files: " +
								ExceptionHelper.getMessage(e));
				e.printStackTrace();
				Crashlytics.logException(e);
			}
			finally {
				if (out != null) {
					try {
						out.close();
					}
					catch (IOException e) {
						// Nothing we can do 
					}
				}
			}
		}
		return status;
	}
	
	/**
	 * Zip the file or directory to the location in toLocation 
	 * 
	 * @param folderPath the file or directory to zip
	 * @param toLocation where to make the zip
	 */
	public static boolean zipFileAtPath(String folderPath, String toLocation) {
		final int BUFFER = 2048;
		boolean status = false;        
		File sourceFile = new File(folderPath);
		BufferedInputStream origin = null;
		ZipOutputStream out = null;
		try {
			FileOutputStream dest = new FileOutputStream(toLocation);
			out = new ZipOutputStream(new BufferedOutputStream(dest));
			if (sourceFile.isDirectory()) {
				// Entries are cut after the parent's path, so they keep the folder's own name:
				// zipping "/sdcard/data" stores "/sdcard/data/a/b.txt" as "data/a/b.txt".
				zipSubFolder(out, sourceFile, sourceFile.getParent().length());
			}
			else {
				Log.i("ZIPPING", "Path : " + sourceFile.getPath());
				byte data[] = new byte[BUFFER];
				FileInputStream fi = new FileInputStream(folderPath);
				origin = new BufferedInputStream(fi, BUFFER);
				ZipEntry entry = new ZipEntry(folderPath.substring(folderPath.lastIndexOf("/") + 1));
				out.putNextEntry(entry);
				int count;
				while ((count = origin.read(data, 0, BUFFER)) != -1) {
					out.write(data, 0, count);
				}
			}
			ElvotiaLogger.log(Level.INFO, "Finishing zipping");
			out.flush();
			out.close();
			status = true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (origin != null) {
				try {
					origin.close();
				}
				catch (IOException e) {
					// Nothing we can do 
				}
			}
			if (out != null) {
				try {
					out.close();
				}
				catch (IOException e) {
					// Nothing we can do 
				}
			}
		}
		return status;
	}
	
	
	/**
	 * Takes a Zip Output Stream, base folder and its the sub folder in the
	 * base, and adds the sub folder recursively to the ZipOutputStream with
	 * the files contained in that folder. 
	 */
	private static void zipSubFolder(ZipOutputStream out, File folder, int basePathLength) 
			throws IOException
	{
		ElvotiaLogger.log(Level.INFO, "zipSubFolder folder : " + folder.getPath());
		File[] fileList = folder.listFiles();
		BufferedInputStream origin = null;
		for (File file : fileList) {
			ElvotiaLogger.log(Level.INFO, "zipSubFolder folder : " + file.getPath());
			if (file.isDirectory()) {
				// The same base length is passed down, so nested files stay relative to one root.
				// Folders that hold no files produce no entry.
				zipSubFolder(out, file, basePathLength);
			} 
			else {
				final int BUFFER = 2048;
				byte data[] = new byte[BUFFER];
				String unmodifiedFilePath = file.getPath();
				String relativePath = unmodifiedFilePath
						.substring(basePathLength + 1);
				Log.i("ZIP SUBFOLDER", "Relative Path : " + relativePath);
				FileInputStream fi = new FileInputStream(unmodifiedFilePath);
				origin = new BufferedInputStream(fi, BUFFER);
				ZipEntry entry = new ZipEntry(relativePath);
				out.putNextEntry(entry);
				int count;
				while ((count = origin.read(data, 0, BUFFER)) != -1) {
					out.write(data, 0, count);
				}
				origin.close();
			}
			ElvotiaLogger.log(Level.INFO, "finished zipSubFolder folder : " + file.getPath());
		}
	}
	
	/**
	 * Unzip the file in param zipFile to the location in param location
	 * 
	 * @param zipFilePath
	 *            the path of the zip file to unzip
	 * @param folder
	 *            where to put the result of unzipping
	 */
	public static boolean unzip(final String zipFilePath, final String folder ) {
		boolean result = false;
		if (!TextUtils.isEmpty(zipFilePath) && !TextUtils.isEmpty(folder)) {
			ZipFile zipFile = null;
			try {
				zipFile = new ZipFile(zipFilePath);
				Enumeration<? extends ZipEntry> entries = zipFile.entries();
				ensureFolderExists(folder);
				// The trailing separator makes the prefix test reject a sibling such as "out2"
				// next to "out". An entry that resolves to the folder itself, such as ".", is
				// skipped as well.
				final String targetRoot = new File(folder).getCanonicalPath() + File.separator;
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					// Skip entries whose path would resolve outside the target folder
					if (!new File(folder + File.separator + entry.getName()).getCanonicalPath()
							.startsWith(targetRoot)) {
						continue;
					}
					if (entry.isDirectory()) {
						ensureFolderExists(folder + File.separator + entry.getName());
					}
					else {
						File outputFile =
								new File(folder + File.separator + entry.getName());
						// Commons IO creates missing parent folders and overwrites an existing
						// file, so file entries work even without a preceding directory entry.
						org.apache.commons.io.FileUtils.copyInputStreamToFile(zipFile.getInputStream(entry), outputFile);
					}
				}
				zipFile.close();
				result = true;
			}
			catch (Exception e) {
				Log.e("FileHelper",
						"Failed to unzip backup files " + zipFilePath + ": " +
								ExceptionHelper.getMessage(e));
				e.printStackTrace();
				Crashlytics.logException(e);
			}
			finally {
				if (zipFile != null) {
					try {
						zipFile.close();
					}
					catch (IOException e) {
						// Nothing we can do 
					}
				}
			}
		}
		return result;
	}

	/**
	 * Check if the filename in param pFilename is a hidden file filename
	 */
	public static boolean isHiddenFile(final String pFilename) {
		// ".." is excluded because it is the parent-folder entry, but "." and names such as
		// ".nomedia" count as hidden.
		return (!TextUtils.isEmpty(pFilename) && !pFilename.equals(PARENT_FOLDER) &&
				pFilename.startsWith("."));
	}

	   /**
     * Extract the file extension from param path
     * 
     */
    private static String getFileExtension(final String pPath) {
        String extension = "";
        if (pPath != null) {
            extension = MimeTypeMap.getFileExtensionFromUrl(pPath);
            if (TextUtils.isEmpty(extension)) {
                // Fallback for when MimeTypeMap yields nothing: take the text after the last '.'.
                // A path without any '.' gives "".
                final int index = pPath.lastIndexOf('.');
                if (index != -1 && index < pPath.length()) {
                    extension = pPath.substring(index + 1);
                }
            }
        }
        return extension;
    }

	/**
	 * Retrieve mime type of param filename
	 * 
	 * @param pFilename
	 *            the filename to search
	 */
	public static String getFileMimeType(final String pFilename) {
		String type = "*/*";
		if (!TextUtils.isEmpty(pFilename)) {
			final String extension = getFileExtension(pFilename);
			if (!TextUtils.isEmpty(extension)) {
				MimeTypeMap myMime = MimeTypeMap.getSingleton();
				type = myMime.getMimeTypeFromExtension(extension.toLowerCase());
			}
		}
		return type;
	}

	/**
	 * Open the file with linked application
	 * 
	 */
	public static void openFile(final Context pContext, final String pFilePath) {
		if (pContext != null && !TextUtils.isEmpty(pFilePath)) {
			final String extension = FileHelper.getFileExtension(pFilePath);

			final File file = new File(pFilePath);

			final Uri pathFile = Uri.fromFile(file);
			final Intent myIntent = new Intent(Intent.ACTION_VIEW);

			// These comparisons are case-sensitive. "FILE.PDF" misses them all and falls through
			// to getFileMimeType, which lowercases the extension.
			if (extension.equals("doc") || extension.equals("docx")) {
				myIntent.setDataAndType(pathFile, "application/msword");
			}
			else if (extension.equals("pdf")) {
				myIntent.setDataAndType(pathFile, "application/pdf");
			}
			else if (extension.equals("ppt") || extension.equals("pptx")) {
				myIntent.setDataAndType(pathFile, "application/vnd.ms-powerpoint");
			}
			else if (extension.equals("xls") || extension.equals("xlsx")) {
				myIntent.setDataAndType(pathFile, "application/vnd.ms-excel");
			}
			else if (extension.equals("zip") || extension.equals("rar")) {
				myIntent.setDataAndType(pathFile,
						extension.equals("zip") ? "application/zip" : "application/x-rar-compressed");
			}
			else if (extension.equals("rtf")) {
				myIntent.setDataAndType(pathFile, "application/rtf");
			}
			else if (extension.equals("wav") || extension.equals("mp3")) {
				myIntent.setDataAndType(pathFile, "audio/x-wav");
			}
			else if (extension.equals("gif")) {
				myIntent.setDataAndType(pathFile, "image/gif");
			}
			else if (extension.equals("jpg") || extension.equals("jpeg") || extension.equals("png")) {
				myIntent.setDataAndType(pathFile, "image/jpeg");
			}
			else if (extension.equals("txt")) {
				myIntent.setDataAndType(pathFile, "text/plain");
			}
			else if (extension.equals("3gp") || extension.equals("mpg") ||
					extension.equals("mpeg") ||
					extension.equals("mpe") || extension.equals("mp4") || extension.equals("avi")) {
				myIntent.setDataAndType(pathFile, "video/*");
			}
			else {
				myIntent.setDataAndType(pathFile, getFileMimeType(pFilePath));
			}

			// Needed when pContext is not an Activity, for example an application context.
			myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// not everyone has app installed to manipulate all of the types
			// so we place a try/catch block here
			try {
				pContext.startActivity(myIntent);
			}
			catch (Exception e) {
				Crashlytics.logException(e);
				Toast.makeText(pContext,
						pContext.getString(R.string.failToOpenFile, pFilePath),
						Toast.LENGTH_LONG).show();
			}
		}
	}
}
