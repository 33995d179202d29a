/*
 * Downloads the logo image of each logo-type structure field that has both a URL and an id, and
 * records it in the logo store. perform walks the structures and runs one LogoDownloader per
 * qualifying field directly on the calling thread, so downloads happen one after another and
 * perform returns only when all are done. Each downloader builds its logo record in its
 * constructor. Its run method then fetches the file, appends an extension guessed from the image
 * content, and replaces the field's stored logo rows with the new record.
 */
package com.elvotia.core.api.servicetask;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.crashlytics.android.Crashlytics;
import com.elvotia.core.common.helpers.FileHelper;
import com.elvotia.core.common.helpers.IOUtils;
import com.elvotia.core.common.helpers.NetworkHelper;
import com.elvotia.core.common.helpers.ThreadHelper;
import com.elvotia.core.data.dao.LogoDAO;
import com.elvotia.core.data.model.Logo;
import com.elvotia.core.data.model.Structure;
import com.elvotia.core.data.model.StructureField;

import java.io.File;
import java.util.List;

import timber.log.Timber;

final class DownloadLogosTask extends BaseServiceTask {

    private final List<Structure> structures;

    DownloadLogosTask(Context pContext, List<Structure> pStructures) {
        super(pContext);
        structures = pStructures;
    }

    @Override
    public boolean perform() {
        for (int i = 0; i < structures.size(); i++) {
            List<StructureField> structureFields = structures.get(i).getFields();

            for (StructureField field : structureFields) {
                if (field.isLogoType() && field.hasLogoUrl()) {
                    if (field.getId() != null) {
                        long structureId = structures.get(i).getId();
                        long structureFieldId = field.getId();
                        String url = field.getLogoUrl();
                        //download synchrone des images
                        new LogoDownloader(structureId, structureFieldId, url).run();

                    }
                }
            }
        }
        // Always true: download failures are logged and reported inside each downloader, not
        // returned.
        return true;
    }

    private class LogoDownloader implements Runnable {

        final Logo logo;

        /**
         * Générateur
         *
         * @param pStructureFieldId structure field id of the logo to download
         * @param pUrl              url to the logo to download
         */
        LogoDownloader(long pStructureId, Long pStructureFieldId, String pUrl) {
            logo = new Logo();
            logo.setStructureFieldId(pStructureFieldId);
            logo.setUrl(pUrl);
            logo.setStructureId(pStructureId);
            // The file name joins structure id, field id and the name guessed from the URL, so
            // logos of different fields get different files. For example, structure 12, field 34
            // and guessed name logo give 12_34_logo.
            logo.setFileName(logo.getStructureId() + "_" + logo.getStructureFieldId() + "_" + FileHelper.guessFileName(logo.getUrl()));
        }

        @Override
        public void run() {

            ThreadHelper.rename(LogoDownloader.class.getSimpleName());

            String fileDir = "";

            if (logo.getFileName() != null && logo.getFileName().startsWith("file://")) {
                fileDir = logo.getFileName();
            } else {
                fileDir = IOUtils.getAppImageDir("logos") + File.separatorChar + logo.getFileName();
            }

            boolean blnReturn = NetworkHelper.downloadFile(logo.getUrl(), fileDir);
            Log.d("tag", "logo saved : " + IOUtils.getAppImageDir("logos") + File.separatorChar + logo.getFileName());
            if (!blnReturn) {
                Log.e("DownloadLogosTask", "Unable to download the logo: " + logo.getUrl());
                Crashlytics.logException(new Exception("Failed to download logo: " + logo.getUrl()));
            } else {

                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decoding bounds only reads the header to fill outMimeType without allocating
                // pixels. outMimeType stays null when the file cannot be decoded as an image, and
                // then the name keeps no extension.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(fileDir, options);

                if (options.outMimeType != null) {
                    String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(options.outMimeType);

                    if (extension != null) {
                        File srcFile = new File(IOUtils.getAppImageDir("logos"), logo.getFileName());
                        File destFile = new File(IOUtils.getAppImageDir("logos"), logo.getFileName() + "." + extension);

                        // The stored name gains the extension only when the rename succeeds, e.g.
                        // image/png maps to png and 12_34_logo becomes 12_34_logo.png; otherwise
                        // the record keeps the bare name.
                        if (srcFile.renameTo(destFile)) {
                            logo.setFileName(logo.getFileName() + "." + extension);
                            srcFile.delete();
                        }
                    }
                }
            }

            //On supprime le logo en base (si +ieurs versions s'y trouvent), puis on l'ajoute avec le nouveau path mis à jour
            LogoDAO.getInstance().deleteByStructureFieldId(logo.getStructureFieldId());
            // This runs after failed downloads as well, so the field's record is replaced with
            // this URL and name either way.
            LogoDAO.getInstance().createOrUpdate(logo);

            Timber.i("Downloaded and saved logo: %s", logo.getUrl());
        }
    }

}
