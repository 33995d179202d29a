/*
 * Builds every path the app uses under external storage, inside a root folder named after the
 * app_name string resource. Most data sits in a subfolder named by the device id from Settings.
 * Many getters call mkdirs as a side effect, so simply asking for a path such as getRootDir,
 * getDownloadDir or getTilesFilesDir creates the folder. Other getters, such as the dump and
 * import paths, only build strings. The class also names new image and attachment files with
 * System.currentTimeMillis, and deletes folder trees for custom apps and user contexts.
 */
package com.elvotia.core.common.helpers;

import android.os.Environment;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.elvotia.core.R;
import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.data.localuser.LocalUser;
import com.elvotia.core.data.model.ListItem;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.settings.Settings;

import java.io.File;
import java.io.IOException;

import timber.log.Timber;

public class IOUtils {

    /**
     * The storage root is read once, when the class loads.
     */
    private static final File externalStorageDir = Environment.getExternalStorageDirectory();
    private static final char separator = File.separatorChar;

    IOUtils() {}

    /**
     * Children are deleted first, depth-first, because a folder that still holds files cannot be
     * deleted. When the argument is a plain file, list() returns null and only the file itself is
     * deleted. All delete results are ignored.
     */
    private static void deleteRecursively(File file) {
        final String[] children = file.list();
        if (children != null) for (String s : children) {
            File toDelete = new File(file, s);
            if (toDelete.isDirectory()) deleteRecursively(toDelete);
            else toDelete.delete();
        }
        file.delete();
    }

    private static String getImageFilePath(final String filename) {
        return getImageDir() + separator + filename;
    }

    private static String getAttachedFilesDir() {
        return getAppRootDir() + separator + "attached_files";
    }

    public static void createDataDirectories() {
        // mkdirs on images/list also creates images and the device root folder. getCustomAppsDir
        // and getDownloadDir already create their own folders, so the second createDirectory call
        // for each logs false.
        createDirectory(getImageDir() + separator + "list");
        createDirectory(getAttachedFilesDir());
        createDirectory(getCustomAppsDir());
        createDirectory(getDownloadDir());
        Timber.i("is SD card ro : %b", Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState()));
    }

    public static void createDirectory(@NonNull final File directory) {
        // mkdirs also returns false when the folder already exists, so a logged false does not
        // mean the folder is missing.
        final boolean mkdirs = directory.mkdirs();
        Timber.i("directory %s created : %b", directory.getAbsolutePath(), mkdirs);
    }

    public static void createDirectory(@NonNull final String directory) {
        createDirectory(new File(directory));
    }

    public static void createNoMediaFile() {
        try {
            final File noMediaFile = new File(getRootDir(), ".nomedia");
            // The Android media scanner skips folders that hold a .nomedia file. createNewFile
            // returns false when the file already exists.
            final boolean isCreated = noMediaFile.createNewFile();
            Timber.i(".nomedia file created : %b", isCreated);
        } catch (IOException e) {
            Timber.e(e);
        }
    }

    private static String getCustomAppsDir() {
        final String customAppsDir = getRootDir() + separator + "CustomApps";
        createDirectory(customAppsDir);
        return customAppsDir;
    }

    public static void deleteCustomAppsData(final Long customAppsId) {
        // getCustomAppRootDir creates the folder first, so the folder briefly exists even when
        // there was nothing to delete.
        deleteRecursively(new File(getCustomAppRootDir(customAppsId)));
    }

    public static void deleteUserContextFiles(final LocalUser forUser) {
        // This path is the app root plus the user's database id, not the device-id folder that
        // getAppRootDir uses.
        final File directory = new File(externalStorageDir.getPath() + separator + BaseApplication.getInstance().getString(R.string.app_name) + separator + forUser.getDbId());
        if (directory.exists()) {
            if (directory.isDirectory()) {
                deleteRecursively(directory);
            } else directory.delete();
        }
    }

    public static String generateAppFilename(final Long customAppsId) {
        // Two calls in the same millisecond produce the same file name.
        final Long currentDate = System.currentTimeMillis();
        return getCustomAppRootDir(customAppsId) + separator + StringUtils.toFileName(currentDate.toString()) + ".jpg";
    }

    public static String generateAttachedFilePath(final StructureField field, final String filePath) {
        // Each call makes a new folder named structureId_fieldId_millis, so two attachments with
        // the same file name do not overwrite each other unless both are made in the same
        // millisecond.
        final String attachedFileDirPath = getAttachedFilesDir() + separator + field.getStructureId() + "_" + field.getId() + "_" + System.currentTimeMillis();
        FileHelper.ensureFolderExists(attachedFileDirPath);
        return attachedFileDirPath + separator + FileHelper.guessFileName(filePath);
    }

    public static String generateImageFilename(final Long modelId) {
        return getImageFilePath(StringUtils.toFileName(modelId.toString()) + ".jpg");
    }

    /**
     * Unlike the Long overload, this one appends the ref as it is, without passing it through
     * StringUtils.toFileName.
     */
    public static String generateImageFilename(final String modelRef) {
        Timber.d("Generate local file name for %s", modelRef);
        return getImageFilePath(modelRef + ".jpg");
    }

    public static String generateImagePath() {
        return getImageDir() + separator + System.currentTimeMillis() + ".jpg";
    }

    public static String generateOnlyImageFilename(final Long modelId) {
        // This returns only the file name, without a folder, so the caller must supply the folder.
        return StringUtils.toFileName(modelId.toString()) + ".jpg";
    }

    public static String generateAttachedFilePath(final String structureField, final String field, final String displayName) {
        final String attachedFileDirPath = getAttachedFilesDir() + separator + structureField + "_" + field + "_" + System.currentTimeMillis();
        FileHelper.ensureFolderExists(attachedFileDirPath);
        return attachedFileDirPath + separator + FileHelper.guessFileName(displayName);
    }

    public static String getAppImageDir(final String poiFolderName) {
        String imageDir = getImageDir();
        // A null or empty folder name returns the base image folder and does not create it.
        if (!TextUtils.isEmpty(poiFolderName)) {
            imageDir = imageDir + separator + poiFolderName;
            createDirectory(imageDir);
        }
        return imageDir;
    }

    public static String getAppRootDir() {
        // The device id from Settings keeps each device's files apart, and getRootDir creates the
        // root folder on the way.
        return getRootDir() + separator + Settings.getInstance().getDeviceId();
    }

    public static String getCustomAppRootDir(final Long customAppsId) {
        final String customAppsAbsolutePath = getCustomAppsDir() + separator + customAppsId;
        createDirectory(customAppsAbsolutePath);
        return customAppsAbsolutePath;
    }

    public static String getDBDumpDir() {
        // This path is only built as a string; neither this method nor getDumpFile creates the
        // folder.
        return externalStorageDir.getPath() + separator + BaseApplication.getInstance().getString(R.string.app_name) + separator + "dbDump";
    }

    public static String getDBImportDir() {
        return externalStorageDir.getPath() + separator + BaseApplication.getInstance().getString(R.string.app_name) + separator + "import";
    }

    public static String getDownloadDir() {
        // The path ends with a separator, so callers add a name directly, as in "…/downloads/" +
        // "a.pdf".
        final String downloadDir = getRootDir() + separator + "downloads" + separator;
        createDirectory(downloadDir);
        return downloadDir;
    }

    public static String getDumpFile() {
        return getDBDumpDir() + separator + "dump.zip";
    }

    public static String getImageDir() {
        return getAppRootDir() + separator + "images";
    }

    public static String getListItemImageFile(ListItem listItem) {
        final StringBuilder path = new StringBuilder();
        path.append(getImageDir());
        // The result has no extension, and its folder images/list is created by
        // createDataDirectories.
        path.append(File.separator + "list" + File.separator + "img_");
        path.append(listItem.getRootId()).append("_").append(listItem.getId());
        return path.toString();
    }

    public static String getRootDir() {
        final String rootDir = externalStorageDir.getPath() + separator + BaseApplication.getInstance().getString(R.string.app_name);
        final File directory = new File(rootDir);
        // mkdirs and the log line run on every call, including the many indirect calls through
        // getAppRootDir.
        final boolean mkdirs = directory.mkdirs();
        Timber.i("directory %s created : %b", directory.getAbsolutePath(), mkdirs);
        return rootDir;
    }

    public static String getTilesFilesDir() {
        final String tilesDir = getAppRootDir() + File.separator + "tiles";
        createDirectory(tilesDir);
        return tilesDir;
    }

    public static String getTmpTileFileName() {
        return getTilesFilesDir() + File.separator + "tmpTile";
    }

    public static String getUserSharedPreferencesFilePath() {
        // The file sits under dbDump/<deviceId>, and this method does not create that folder.
        return getDBDumpDir() + separator + Settings.getInstance().getDeviceId() + separator + "SharedPreferences.json";
    }

    public static boolean isSDCardWritable() {
        // This returns false for MEDIA_MOUNTED_READ_ONLY, because only MEDIA_MOUNTED allows
        // writing.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
