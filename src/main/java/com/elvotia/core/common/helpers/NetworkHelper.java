/*
 * Downloads files from the platform URL in Settings into local paths, streaming the response body
 * to disk with Okio. The two overloads that build URLs turn a boolean result into the destination
 * path or null. The four-argument downloadFile skips files that already exist with content. It
 * also advances the shared resources sync counter after each new download. Connectivity is read
 * from DeviceDataRepository.
 */
package com.elvotia.core.common.helpers;

import android.net.NetworkInfo;
import android.text.TextUtils;

import com.elvotia.core.api.ElvotiaHttpClient;
import com.elvotia.core.data.DeviceDataRepository;
import com.elvotia.core.settings.Settings;

import java.io.File;
import java.io.IOException;

import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import org.apache.commons.io.FileUtils;

import timber.log.Timber;

public class NetworkHelper {

    /**
     * One client is shared by every download in the process.
     */
    private static final ElvotiaHttpClient httpClient = new ElvotiaHttpClient();

    public static String downloadAttachedFile(final String contextId, final String submissionId, final String attachedFileRef, final String dstPath) {
        // Unlike downloadFile, this always downloads, even over an existing file, and sends no
        // progress broadcast.
        final String url = Settings.getInstance().getPlatformURL() + String.format("/%s/submissions/%s/file/%s", contextId, submissionId, attachedFileRef);
        return downloadFile(url, dstPath) ? dstPath : null;
    }

    public static String downloadFile(final String contextId, final String submissionId, final String attachmentId, final String dstPath) {
        final File file = new File(dstPath);
        // A readable, non-empty file counts as already downloaded, so it is neither fetched again
        // nor counted in sync progress.
        if (file.exists() && file.isFile() && file.canRead() && file.length() > 0) return dstPath;
        final String url = Settings.getInstance().getPlatformURL() + String.format("/%s/submissions/%s/file/%s", contextId, submissionId, attachmentId);
        final boolean success = downloadFile(url, dstPath);
        if (!success) Timber.w("Failed to download file %s to %s", url, dstPath);
        else BroadcastHelper.broadcastResourcesSyncProgress();
        return success ? dstPath : null;
    }

    public static boolean isConnected() {
        final NetworkInfo networkInfo = DeviceDataRepository.INSTANCE.getNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    public static boolean downloadFile(final String downloadUrl, final String dstPath) {
        if (TextUtils.isEmpty(downloadUrl) || TextUtils.isEmpty(dstPath)) return false;
        final Response response = httpClient.downloadFile(downloadUrl);
        if (response == null) return false;
        // Any status above 299, such as 304 or 404, is a failure, and the body is closed before
        // returning.
        if (response.code() > 299) {
            response.body().close();
            response.close();
            return false;
        }
        final File dstFile = new File(dstPath);
        if (!dstFile.exists()) {
            File parent = new File(dstFile.getParent());
            if (!parent.exists()) {
                try {
                    // A failure here is only logged; createNewFile then fails and the method
                    // returns false.
                    FileUtils.forceMkdir(parent);
                } catch (IOException e) {
                    Timber.i(e);
                }
            }
            try {
                dstFile.createNewFile();
            } catch (IOException e) {
                Timber.i(e);
                response.body().close();
                response.close();
                return false;
            }
        }
        BufferedSink sink = null;
        try {
            sink = Okio.buffer(Okio.sink(dstFile));
            sink.writeAll(response.body().source());
        } catch (IOException e) {
            Timber.w(e, "IOException while downloadFile %s", downloadUrl);
            // A partial file is deleted so that the four-argument downloadFile does not later
            // treat it as a complete, non-empty download.
            FileUtils.deleteQuietly(dstFile);
            return false;
        } finally {
            try {
                if (sink != null) sink.close();
            } catch (IOException e) {
                Timber.w(e, "IOException while downloadFile::finally %s", downloadUrl);
            }
            // The body and response are closed on both the success path and the failure path.
            response.body().close();
            response.close();
        }
        return true;
    }

}
