package elvotia.com.core.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.elvotia.core.common.ElvotiaLogger;
import com.elvotia.core.common.helpers.IOUtils;
import com.elvotia.core.common.helpers.NetworkHelper;
import com.elvotia.core.common.helpers.ThreadHelper;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

/**
 * Image Loader for Network based pictures : fetch and display picture from
 * network
 */
public class ImageLoader {
    private ExecutorService executorService;

    public ImageLoader() {
        // make a ThreadPool
        executorService = Executors.newFixedThreadPool(5);
    }

    /**
     * Displays an image in an ImageView
     *
     * @param structureId to define image folder
     * @param imageView   to display image
     * @param downloadUrl URL of the distant image
     * @param filePath    of the image to be displayed
     * @param holderResId id of the default picture placeholder
     */
    public void displayImage(Context context, final ImageView imageView, long structureId, final String filePath, final String downloadUrl, final int holderResId, final boolean crop) {

        if (context != null && imageView != null && !TextUtils.isEmpty(filePath)) {
            // The file is looked up in the structure's image subfolder, which getAppImageDir
            // creates when needed. Example: structure 7 and "a.jpg" give images/7/a.jpg.
            final String localPath = IOUtils.getAppImageDir("" + structureId) + File.separatorChar + filePath;

            // NO_STORE keeps the bitmap out of Picasso's memory cache, so a file written later by
            // a download is read again from disk.
            RequestCreator requestCreator = Picasso.with(context).load(new File(localPath)).memoryPolicy(MemoryPolicy.NO_STORE);

            if (holderResId != -1) {
                requestCreator.placeholder(holderResId);
            }

            if (crop) {
                requestCreator.fit().centerCrop();
            }

            requestCreator.into(imageView, new Callback() {
                @Override
                public void onSuccess() {
                    // ok
                }

                @Override
                public void onError() {
                    ElvotiaLogger.log(Level.INFO, "OnError dl url : " + downloadUrl);

                    // A download starts only when the local file fails to load and a URL is given.
                    // It writes to the same local path that was just tried.
                    if (!TextUtils.isEmpty(downloadUrl)) {
                        // try downloading
                        queuePhoto(imageView, downloadUrl, localPath, holderResId, crop);
                    }
                }
            });

        } else if (context != null && imageView != null && holderResId != -1) {
            // display default image
            Picasso.with(context).load(holderResId).memoryPolicy(MemoryPolicy.NO_STORE).into(imageView);
        }
    }

    //Task for the queue
    private class LogoDownloader implements Runnable {
        private final ImageView imageView;
        private final String url;
        private final String path;
        private final int holderResId;
        private final boolean crop;

        public LogoDownloader(ImageView i, String u, String p, int r, boolean c) {
            imageView = i;
            url = u;
            path = p;
            holderResId = r;
            crop = c;
        }

        @Override
        public void run() {
            ThreadHelper.rename(this.getClass().getSimpleName());

            // Download the bitmap
            boolean localPathExist = NetworkHelper.downloadFile(url, path);

            // When the download fails, nothing new is loaded into the view.
            if (localPathExist) {
                ElvotiaLogger.log(Level.INFO, "Logo downloaded");

                final RequestCreator requestCreator = Picasso.with(imageView.getContext()).load(new File(path));

                if (holderResId != -1) {
                    requestCreator.placeholder(holderResId);
                }

                if (crop) {
                    requestCreator.fit().centerCrop();
                }

                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        requestCreator.into(imageView);
                    }
                });
            }
        }
    }

    /**
     * add logo to the download queue
     *
     * @param imageView to display image
     * @param logoUrl   URL of the distant image
     * @param path      of the image to be displayed
     * @param resId     id of the default picture placeholder
     */
    public void queuePhoto(ImageView imageView, String logoUrl, String path, int resId, boolean crop) {
        try {
            // After close(), submit throws RejectedExecutionException; it is logged here and the
            // request is dropped.
            executorService.submit(new LogoDownloader(imageView, logoUrl, path, resId, crop));
        } catch (Exception e) {
            ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Stops the download queue processing and clean all pending order
     */
    public void close() {
        if (executorService != null) {
            // shutdown stops new submissions but lets running and queued downloads finish.
            executorService.shutdown();
        }
    }

}
