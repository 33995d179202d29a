/*
 * Downloads the logo of every logo-type field that has both a URL and an id, for one structure,
 * one field at a time on the calling thread. Each file is saved in the logos image directory. A
 * failed download is retried once after a token refresh. On success, the file is renamed with an
 * extension taken from its decoded MIME type, and the field's logo row is replaced inside a
 * transaction.
 */
package elvotia.com.core.service;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.crashlytics.android.Crashlytics;

import elvotia.com.core.dao.DAOException;
import elvotia.com.core.dao.LogoDAO;
import elvotia.com.core.model.Logo;
import elvotia.com.core.model.Structure;
import elvotia.com.core.model.StructureField;
import elvotia.com.core.service.exception.ServiceException;
import elvotia.com.core.util.FileHelper;
import elvotia.com.core.util.IOUtils;
import elvotia.com.core.util.NetworkHelper;
import elvotia.com.core.util.PictbaseDB;
import elvotia.com.core.util.ThreadHelper;
import elvotia.com.core.ws.ElvotiaV3WS;

import java.io.File;

public class DownloadLogoTask extends BaseServiceTask {

  private final Structure structure;

  /**
   * Holds one Logo built in its constructor. perform calls run directly, so the download blocks
   * the caller.
   */
  private class SingleLogoDownloader implements Runnable {

    final Logo logo;

    public SingleLogoDownloader(long currentStructureId, Long currentStructureFieldId,
            String currentReport) {
      logo = new Logo();
      logo.setStructureFieldId(currentStructureFieldId);
      logo.setUrl(currentReport);
      logo.setStructureId(currentStructureId);
      // For example, structure 3, field 7 and a URL whose guessed name is logo.png produce the
      // file name 3_7_logo.png.
      logo.setFileName(logo.getStructureId() + "_" + logo.getStructureFieldId() + "_" + FileHelper.guessFileName(logo.getUrl()));
    }

    public void run() {
      ThreadHelper.rename(getClass().getSimpleName());
      boolean saved = NetworkHelper.downloadFile(logo.getUrl(), IOUtils.getAppImageDir("logos") + File.separatorChar + logo.getFileName());
        Log.d("tag","logo saved : "+ IOUtils.getAppImageDir("logos") + File.separatorChar + logo.getFileName());
      if (!saved) {
        // Retry in case the token has expired...
        try {
          // If the refresh fails, the error is only printed and the second download is attempted
          // anyway.
          new ElvotiaV3WS().refreshToken();
        } catch (Exception e) {
          e.printStackTrace();
        }
        saved = NetworkHelper.downloadFile(logo.getUrl(), IOUtils.getAppImageDir("logos") + File.separatorChar + logo.getFileName());
      }
      // When both downloads fail, the existing logo row is kept.
      if (!saved) {
        Log.e("DownloadLogosTask", "Unable to download the logo: " + logo.getUrl());
        Crashlytics.logException(new Exception("Failed to download logo: " + logo.getUrl()));
        return;
      } else {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, only the image header is read, which fills outMimeType
        // without allocating a bitmap. A file that cannot be decoded leaves outMimeType null and
        // keeps its name.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(IOUtils.getAppImageDir("logos") + File.separatorChar + logo.getFileName(), options);
        if (options.outMimeType != null) {
          String format = MimeTypeMap.getSingleton().getExtensionFromMimeType(options.outMimeType);
          if (format != null) {
            File source = new File(IOUtils.getAppImageDir("logos"), logo.getFileName());
            File dest = new File(IOUtils.getAppImageDir("logos"), logo.getFileName() + "." + format);
            // If the rename fails, the file keeps its original name, and the saved row records
            // that name.
            if (source.renameTo(dest)) {
              logo.setFileName(logo.getFileName() + "." + format);
              source.delete();
            }
          }
        }
      }

      try {
              PictbaseDB.getInstance().beginTransaction();
        // The field's existing rows are deleted before the new logo is written, in the same
        // transaction. A DAOException is only printed, and the transaction ends without being
        // marked successful.
        LogoDAO.getInstance().deleteByStructureFieldId(logo.getStructureFieldId());
        LogoDAO.getInstance().createOrUpdate(logo);
      PictbaseDB.getInstance().transactionSuccessfull();
      } catch (DAOException e) {
        e.printStackTrace();
          }finally {
           PictbaseDB.getInstance().endTransaction();
      }
    }
  }

  public DownloadLogoTask(Context context, Structure structure) {
    super(context);
    this.structure = structure;
  }

  @TargetApi(Build.VERSION_CODES.GINGERBREAD)
  @Override
  public boolean perform() throws ServiceException {
    Log.d("DownloadLogosTask", "Going to download logos...");

    Runnable worker;

      for (StructureField field : structure.getFields()) {
        // A field without an id is skipped, because the id forms part of the file name and is also
        // used to delete the old row.
        if (field.isLogoType() && field.hasLogoUrl() && field.getId() != null) {
          worker = new SingleLogoDownloader(structure.getId(), field.getId(), field.getLogoUrl());
          worker.run();
        }
      }


    // Returns true even when downloads fail; each failure is handled inside run.
    return true;

  }

}
