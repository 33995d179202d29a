package elvotia.com.core.util;

import android.os.Environment;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import elvotia.com.core.PictBaseApplication;
import elvotia.com.core.R;
import elvotia.com.core.model.ListItem;
import elvotia.com.core.model.LocalUser;
import elvotia.com.core.model.StructureField;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.ws.ElvotiaLogger;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.logging.Level;

import timber.log.Timber;

public class IOUtils {

    /**
     * Read once at class load; every path below is built from it.
     */
    private static final File externalStorageDir = Environment.getExternalStorageDirectory();
    private static final char separator = File.separatorChar;

    IOUtils() {
    }

    /**
     * Check if SD card is writable
     *
     * @return true if SD Card is writable
     */
    public static boolean isSDCardWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    public static String getAppRootDir() {
        // Per-device root: <external>/<app_name>/<deviceId>. Images, attached files and tiles live
        // under it. Dump, import and CustomApps sit directly under the app-name folder and are
        // shared by all device ids.
        return externalStorageDir.getPath() + separator + PictBaseApplication.getInstance().getString(R.string.app_name) + separator + Settings.getInstance().getDeviceId();
    }

    public static String getCustomAppRootDir(Long custoAppId) {
        return externalStorageDir.getPath() + separator + PictBaseApplication.getInstance().getString(R.string.app_name) + separator + "CustomApps" + separator + custoAppId;
    }

    public static String getRootDir() {
        return externalStorageDir.getPath() + separator + PictBaseApplication.getInstance().getString(R.string.app_name);
    }

    public static String getImageDir() {
        return getAppRootDir() + separator + "images";
    }

    private static String getAttachedFilesDir() {
        return getAppRootDir() + separator + "attached_files";
    }

    public static String getDBDumpDir() {
        return externalStorageDir.getPath() + separator + PictBaseApplication.getInstance().getString(R.string.app_name) + separator + "dbDump";
    }

    public static String getDBImportDir() {
        return externalStorageDir.getPath() + separator + PictBaseApplication.getInstance().getString(R.string.app_name) + separator + "import";
    }

    public static String getUserSharedPreferencesFilePath() {
        return getDBDumpDir() + separator + Settings.getInstance().getDeviceId() + separator + "SharedPreferences.json";
    }

    public static String getDumpFile() {
        return getDBDumpDir() + separator + "dump.zip";
    }

    private static File getImageDirFile() {
        return new File(getImageDir());
    }

    public static boolean isSDCardReadOnly() {
        return Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
    }

    /**
     * Create the images and attached files folders of the app
     *
     * @throws IOException in case of errors
     * @throws SecurityException in case of unsuccessful creation
     */
    public static void createAppImagesDir() throws IOException, SecurityException {

        // create the rootDir if it does not exist
        boolean createdFolder = getImageDirFile().mkdirs();

        // create the directory's containing the files
        boolean createdFile = new File(getAttachedFilesDir()).mkdirs();

        // mkdirs returns false when the folder already exists, so a logged false does not by
        // itself mean the folder is missing.
        ElvotiaLogger.log(Level.INFO, "is SD card ro : " + isSDCardReadOnly());
        ElvotiaLogger.log(Level.INFO, "img folder path : " + getImageDirFile().getPath());
        ElvotiaLogger.log(Level.INFO, "img folder exist? : " + getImageDirFile().exists());
        ElvotiaLogger.log(Level.INFO, "img folder created : " + createdFolder);
        ElvotiaLogger.log(Level.INFO, "file folder created : " + createdFile);

        // create .noMedia file
        createNoMediaFile(getImageDirFile());
    }

    /**
     * Create .noMedia file to avoid appearance of application images in the
     * native gallery
     *
     * @param dir directory to hide images in
     */
    private static void createNoMediaFile(File dir) {
        if (dir != null) {
            try {
                // createNewFile leaves an existing .nomedia untouched. An I/O failure is only
                // reported to Crashlytics, and the caller continues.
                new File(dir, ".nomedia").createNewFile();
            } catch (IOException e) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Retrieve images folder of specified structure
     *
     * @param subDirName name of the sub directory
     * @return path of the sub-Directory
     */
    public static String getAppImageDir(String subDirName) {

        String imageDirPath = getImageDir();

        // create sub directory if asked
        if (!TextUtils.isEmpty(subDirName)) {
            imageDirPath += separator + subDirName;
            File imageDir = new File(imageDirPath);
            // The .nomedia file is written only when mkdirs created the folder on this call. An
            // existing folder is left as it is.
            if (imageDir.mkdirs()) {
                // create .noMedia file
                createNoMediaFile(imageDir);

            }
        }

        return imageDirPath;
    }

    public static String generateImagePath() {
        // The 1 ms pause before reading the clock keeps back-to-back calls from sharing a
        // millisecond, and so a file name.
        ThreadHelper.sleep(1);
        return getImageDir() + separator + System.currentTimeMillis() + ".jpg";
    }

    /**
     * generate image path from the md5 of the given ID
     *
     * @param imageId
     *            of the image
     * @return path of the image
     */
    public static String generateImageFilename(Long imageId) {

        // The same id always maps to the same file: images/<md5 of "42">.jpg for id 42.
        return resolveImageFile(StringUtils.md5(imageId.toString()) + ".jpg");
    }

    /**
     * generate image filename from the md5 of the given ID
     *
     * @param imageId
     *            of the image
     * @return filename of the image
     */
    public static String generateOnlyImageFilename(Long imageId) {

        return StringUtils.md5(imageId.toString()) + ".jpg";
    }

    /**
     * Generate a local path for temporary files.
     *
     * @param url Source URL of the file to be saved.
     * @return A path in the images folder based on URL.
     */
    public static String generateImageFilename(String url) {

        Timber.d("Generate local file name for: " + url);

        // The URL is used as it is, with ".jpg" appended, as the file name inside the images
        // folder.
        return resolveImageFile(url + ".jpg");
    }

    private static String resolveImageFile(String filename) {
        return getImageDir() + separator + filename;
    }

    /**
     * Generate image path according to structure and its ID and the image
     * source filePath
     *
     * @param field       field of the image
     * @param imageFileName filePath of the source image
     * @return generated filePath
     */
    public static String generateAttachedFilePath(StructureField field, String imageFileName) {
        ThreadHelper.sleep(1);

        // One folder per structure, field and millisecond keeps files with the same name from
        // overwriting each other. Example: structure 12, field 34 gives
        // attached_files/12_34_<millis>/<name>.
        String dir = getAttachedFilesDir() + separator + field.getStructureId() + "_" + field.getId() + "_" + System.currentTimeMillis();

        // create the directory's containing the files
        FileHelper.ensureFolderExists(dir);

        return dir + separator + FileHelper.guessFileName(imageFileName);
    }

    /**
     * Generate image path according to structure and its ID and the image
     * source filePath
     *
     * @param structureFieldId     id of the field of the attached file
     * @param imageFileName filePath of the source image
     * @return generated filePath
     */
    public static String generateAttachedFilePath(String structureId, String structureFieldId, String imageFileName) {
        ThreadHelper.sleep(1);

        String dir = getAttachedFilesDir() + separator + structureId + "_" + structureFieldId + "_" + System.currentTimeMillis();

        // create the directory's containing the files
        FileHelper.ensureFolderExists(dir);

        return dir + separator + FileHelper.guessFileName(imageFileName);
    }

    /**
     * @param user user connected
     */
    public static void deleteUserContextFiles(LocalUser user) {

        // This folder is named by the user's DB id directly under the app-name folder, not under
        // the device-id root. A plain file with that name is deleted as well.
        File userDirOfOldUser = new File(externalStorageDir.getPath() + separator + PictBaseApplication.getInstance().getString(R.string.app_name) + separator + user.getDbId());
        if (userDirOfOldUser.exists()) {
            if (userDirOfOldUser.isDirectory()) {
                deleteRecursively(userDirOfOldUser);
            } else {
                userDirOfOldUser.delete();
            }
        }
    }

    /**
     * delete recursively all files folders contained in specified folder
     *
     * @param file to delete
     */
    private static void deleteRecursively(File file) {
        String[] children = file.list();
        // Children are deleted first because File.delete fails on a directory that is not empty.
        for (int i = 0; i < children.length; i++) {
            File list = new File(file, children[i]);
            if (list.isDirectory()) {
                deleteRecursively(list);
            } else {
                list.delete();
            }
        }
        file.delete();
    }

    public static String getTmpSourceTile() {
        return getTilesFilesDir() + File.separator + "tmpTile";
    }

    public static String getTilesFilesDir() {
        return getAppRootDir() + File.separator + "tiles";
    }

    public static String getListItemImageFile(ListItem listItem) {
        return getImageDir() + File.separator + "list" + File.separator + "img_" + listItem.getRootId() + "_" + listItem.getId();
    }

    public static String generateAppFilename(Long appId) {
        Long timestamp = System.currentTimeMillis();
        return getCustomAppRootDir(appId) + separator + StringUtils.md5(timestamp.toString()) + ".jpg";
    }

    public static String generateTmpAppFilepath() {
        return getTmpAppDir() + separator + StringUtils.md5(String.valueOf(Calendar.getInstance().getTimeInMillis())) + ".jpg";
    }

    private static String getTmpAppDir() {
        return externalStorageDir.getPath() + separator + PictBaseApplication.getInstance().getString(R.string.app_name) + separator + "CustomApps" + separator + "tmp";
    }
}
