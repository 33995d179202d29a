/*
 * Loads a document's thumbnail into an ImageView. An AsyncTask looks up the representative image
 * path in the background. Back on the main thread, Picasso loads that file, or a camera icon is
 * shown when no path comes back. Nothing happens if any argument is null.
 */
package elvotia.com.core.ui.wrapper;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import elvotia.com.core.R;
import elvotia.com.core.model.Document;

import java.io.File;

import timber.log.Timber;

public class DocumentItemHelper {

    private DocumentItemHelper(){
    }

    public static void setBitmapView(final Context context, final Document document, final ImageView imageView) {

        if (context != null && document != null && imageView != null){

            new AsyncTask<Document, Void, String>() {

                protected String doInBackground(Document... documents) {
                    Document doc = documents[0];
                    String imageFilePath = doc.getRepresentativeImageFilePath(0);
                    Timber.d(doc.getUuid() + " - " + imageFilePath);
                    return imageFilePath;
                }

                protected void onPostExecute(String filePath) {
                    if (!TextUtils.isEmpty(filePath)) {
                        Picasso.with(context)
                                .load(new File(filePath))
                                .noPlaceholder()
                                .into(imageView);
                    } else {
                        // Cancelling first stops an earlier Picasso load into this same ImageView
                        // from replacing the icon, which matters when a list row is reused.
                        Picasso.with(context).cancelRequest(imageView);
                        imageView.setImageResource(R.drawable.ic_photo_camera_black_24px);
                    }
                }
            }.execute(document);
        }
    }
}
