/*
 * Downloads logos for every logo-type field with a URL and an id, across a list of structures,
 * sequentially on the calling thread. Each file is saved in the logos image directory and named
 * from the structure id, field id and guessed URL file name. It is then renamed with an extension
 * derived from its decoded MIME type, and the field's logo row is replaced. A failed download is
 * not retried, and the row replacement runs without an explicit transaction.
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
import elvotia.com.core.util.ThreadHelper;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executors;

public class DownloadLogosTask extends BaseServiceTask {

  private final List<Structure> structures;

  /**
   * Wraps one Logo that is built from the structure id, field id and URL. Its run method is called
   * directly, so it blocks perform.
   */
  private class LogoDownloader implements Runnable {

    final Logo logo;

    public LogoDownloader(long currentStructureId, Long currentStructureFieldId,
            String currentReport) {
      logo = new Logo();
      logo.setStructureFieldId(currentStructureFieldId);
      logo.setUrl(currentReport);
      logo.setStructureId(currentStructureId);
      // For example, structure 3, field 7 and a guessed name of logo.png produce 3_7_logo.png.
      logo.setFileName(logo.getStructureId() + "_" + logo.getStructureFieldId() + "_" + FileHelper.guessFileName(logo.getUrl()));
    }

    public void run() {
      ThreadHelper.rename(getClass().getSimpleName());
      boolean saved = NetworkHelper.downloadFile(logo.getUrl(), IOUtils.getAppImageDir("logos") + File.separatorChar + logo.getFileName());
        Log.d("tag","logo saved : "+ IOUtils.getAppImageDir("logos") + File.separatorChar + logo.getFileName());
      // A single attempt. On failure the existing logo row is kept.
      if (!saved) {
        Log.e(DownloadLogosTask.class.getSimpleName(), "Unable to download the logo: " + logo.getUrl());
        Crashlytics.logException(new Exception("Failed to download logo: " + logo.getUrl()));
        return;
      } else {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the image header is decoded, to obtain outMimeType. A non-image file leaves it null
        // and keeps its name without an extension.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(IOUtils.getAppImageDir("logos") + File.separatorChar + logo.getFileName(), options);
        if (options.outMimeType != null) {
          String format = MimeTypeMap.getSingleton().getExtensionFromMimeType(options.outMimeType);
          if (format != null) {
            File source = new File(IOUtils.getAppImageDir("logos"), logo.getFileName());
            File dest = new File(IOUtils.getAppImageDir("logos"), logo.getFileName() + "." + format);
            if (source.renameTo(dest)) {
              logo.setFileName(logo.getFileName() + "." + format);
              source.delete();
            }
          }
        }
      }

      try {
        // These two DAO calls are separate. If createOrUpdate throws after the delete, the field
        // has no logo row, and the error is only printed.
        LogoDAO.getInstance().deleteByStructureFieldId(logo.getStructureFieldId());
        LogoDAO.getInstance().createOrUpdate(logo);
        Log.d(DownloadLogosTask.class.getSimpleName(), "Downloaded and saved logo: " + logo.getUrl());
      } catch (DAOException e) {
        e.printStackTrace();
      }
    }
  }

  public DownloadLogosTask(Context context, List<Structure> structures) {
    super(context);
    this.structures = structures;
  }

  @TargetApi(Build.VERSION_CODES.GINGERBREAD)
  @Override
  public boolean perform() throws ServiceException {
    Log.d(DownloadLogosTask.class.getSimpleName(), "Going to download logos...");

    Runnable worker;

    Executors.newFixedThreadPool(4);

    // Each worker's run is called directly, so all downloads finish one after another before
    // perform returns.
    for (int i = 0; i < structures.size(); i++) {
      for (StructureField field : structures.get(i).getFields()) {
        if (field.isLogoType() && field.hasLogoUrl() && field.getId() != null) {
          worker = new LogoDownloader(structures.get(i).getId(), field.getId(), field.getLogoUrl());
          worker.run();
        }
      }
    }

    // Returns true whatever the outcome; each failed logo is logged inside run.
    return true;

  }

}
