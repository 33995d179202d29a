/*
 * Checks network connectivity and downloads files from the web service to local paths. The three
 * endpoint methods each build a URI from ElvotiaV3WS.getEndpoint() plus a path pattern and hand it
 * to downloadFile(uri, destFile). That method streams the response body from the shared
 * ElvotiaHttpClient into the target file, creating the file and its folder when needed.
 * downloadAppFile also creates the folder first and, after a successful download, renames the file
 * so its extension matches the image mime type that BitmapFactory detects. Failure is reported by
 * returning null or false.
 */
package elvotia.com.core.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import elvotia.com.core.DCExceptionManager;
import elvotia.com.core.ws.ElvotiaHttpClient;
import elvotia.com.core.ws.ElvotiaLogger;
import elvotia.com.core.ws.ElvotiaV3WS;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.logging.Level;

import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import org.apache.commons.io.FileUtils;

import timber.log.Timber;

/**
 * NetworkHelper
 */
public class NetworkHelper {

    /**
     * A single static client serves every download made through this class.
     */
    private static final ElvotiaHttpClient httpClient = new ElvotiaHttpClient();

    /**
     * @param context
     * @return true if the active network is connected
     */
    public static boolean isConnected(Context context) {
        // Stays false when context is null, so a null context reads as offline.
        boolean connected = false;

        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNet = cm.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when no network is active, which also counts as
            // not connected.
            connected = activeNet != null && activeNet.isConnected();
        }
        return connected;
    }

    /**
     * Builds endpoint + "/vmShort/submissions/orderId/file/fileId". For example, "ab", "7" and
     * "f1" give endpoint + "/ab/submissions/7/file/f1". Returns destFile on success, or logs a
     * warning and returns null.
     */
    public static String downloadFile(String vmShort, String orderId, String fileId, String destFile) {
        String endpoint = ElvotiaV3WS.getEndpoint();
        String uri = endpoint + String.format("/%s/submissions/%s/file/%s", vmShort, orderId, fileId);
        boolean downloaded = downloadFile(uri, destFile);
        if(!downloaded){
            Timber.w("Failed to download file %s to %s", uri, destFile);
        }
        return (downloaded) ? destFile : null;
    }

    /**
     * Uses the same path pattern with submissionId in the middle slot. Unlike the method above, it
     * returns null without logging anything.
     */
    public static String downloadAttachedFile(String vmShort, String submissionId, String fileId,String destFile) {
        String endpoint = ElvotiaV3WS.getEndpoint();
        String uri = endpoint+String.format("/%s/submissions/%s/file/%s",vmShort,submissionId,fileId);
        boolean downloaded=downloadFile(uri,destFile);
        return (downloaded)?destFile:null;
    }

    /**
     * Returns false for an empty uri or destFile, a null response, a status above 299, or a file
     * that cannot be created or written. Any code up to 299 counts as success.
     */
    public static boolean downloadFile(String uri, String destFile) {
        boolean success = false;

        if(TextUtils.isEmpty(uri) || TextUtils.isEmpty(destFile)) {
            return false;
        }

        Response response = httpClient.downloadFile(uri);

        if (response != null) {
            if(response.code() <= 299){
                BufferedSink sink = null;

                File f = new File(destFile);
                // Only a missing file is created here; an existing file is overwritten by the sink
                // below.
                if(!f.exists()) {
                    File d = new File(f.getParent());
                    if(!d.exists()){
                        try {
                            // A failure to create the folder is only printed and does not stop the
                            // method.
                            FileUtils.forceMkdir(d);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        f.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The body and response are closed before this early return so the
                        // connection is released.
                        response.body().close();
                        response.close();
                        return false;
                    }
                }

                try{
                    // writeAll copies the whole body source into the file through a buffered sink.
                    sink = Okio.buffer(Okio.sink(f));
                    sink.writeAll(response.body().source());
                    success = true;
                }catch(IOException e) {
                    success = false;
                    Timber.w(e, "IOException");
                }
                finally {
                    // The finally block closes the sink and the response whatever the copy result,
                    // so the 2xx branch always releases the response.
                    if(sink!=null)
                        try {
                            sink.close();
                        } catch (IOException e) {
                            Timber.w(e, "IOException");
                        }

                    response.body().close();
                    response.close();
                }
            }
            else{
                // A non-success response is closed without reading its body.
                response.body().close();
                response.close();
                success=false;
            }
        }

        return success;
    }

    /**
     * Returns the absolute path of the renamed file, or null in several cases: an empty fileId, a
     * failed download, no detectable image mime type, no extension known for it, or a failed
     * rename.
     */
    public static String downloadAppFile(String vmShort, Long appId,String fileId, String destFile){
        String downloadedFileUri =null;
        if(!TextUtils.isEmpty(fileId)){
            try {
                // destFile must contain a '/', and the part before the last one is created as a
                // folder. A failure there only goes to DCExceptionManager.
                FileUtils.forceMkdir(new File(destFile.substring(0, destFile.lastIndexOf('/'))));
            } catch (IOException e) {
                DCExceptionManager.exception(e);
            }

            String endpoint = ElvotiaV3WS.getEndpoint() ;
            // Locale.US keeps %d in ASCII digits whatever the device locale. For example, "ab", 12
            // and "f1" give endpoint + "/ab/customapps/12/file/f1".
            String uri = endpoint+String.format(Locale.US,"/%s/customapps/%d/file/%s",vmShort,appId,fileId);

            boolean downloadfile=downloadFile(uri,destFile);
            if(downloadfile){
                // decode only the bounds to learn the mime type of the downloaded file
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                bmOptions.inJustDecodeBounds = true;
                // With inJustDecodeBounds no pixels are loaded, and outMimeType stays null when
                // the file is not a decodable image.
                BitmapFactory.decodeFile(destFile, bmOptions);
                String type = bmOptions.outMimeType;
                if(type!=null) {
                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    String extentionFile = mime.getExtensionFromMimeType(type);
                    if(extentionFile!=null) {
                        File currentFile = new File(destFile);
                        // Everything from the first '.' in the file name of destFile is replaced by
                        // the extension for the mime type, e.g. /x/logo.tmp with image/png becomes
                        // /x/logo.png. A file name without a '.' gets the extension appended.
                        int dotIndex = destFile.indexOf('.', destFile.lastIndexOf('/') + 1);
                        String absolutePath = (dotIndex >= 0) ? destFile.substring(0, dotIndex) : destFile;
                        String newFilePath =  absolutePath+ "." + extentionFile;
                        File newFileWithExtention = new File(newFilePath);
                        // If renameTo fails, the file stays at destFile and the method returns
                        // null.
                        boolean renamed = currentFile.renameTo(newFileWithExtention);
                        if(renamed) {
                            downloadedFileUri = newFileWithExtention.getAbsolutePath();
                            ElvotiaLogger.log(Level.INFO, "file downloaded : "+downloadedFileUri);
                            currentFile.delete();
                        }
                    }
                }
            }
        }
        return downloadedFileUri;
    }
}
