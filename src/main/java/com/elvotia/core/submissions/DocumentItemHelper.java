/*
 * Loads a document's first representative image into an ImageView. The file path is looked up on a
 * background AsyncTask and Picasso draws the file. The view is hidden while the lookup runs and
 * becomes visible only when a path was found. Nothing happens if the context, document or view is
 * null.
 */
package com.elvotia.core.submissions;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.elvotia.core.common.DAConstants;
import com.elvotia.core.data.model.Document;
import com.squareup.picasso.Picasso;

import java.io.File;

import timber.log.Timber;

public class DocumentItemHelper {

    private DocumentItemHelper() {
    }

    public static void setBitmapView(final Context context, final Document document, final ImageView imageView) {
        if (context != null && document != null && imageView != null) {
            new AsyncTask<Document, Void, String>() {
                @Override
                protected String doInBackground(Document... params) {
                    Document doc = params[0];
                    // Index 0 selects the first representative image; an empty or null path means
                    // the document has none.
                    String filePath = doc.getRepresentativeImageFilePath(0);
                    Timber.d(doc.getUuid() + " - "+filePath);
                    return filePath;
                }

                @Override
                protected void onPreExecute() {
                    // Hiding first means the view shows nothing until a path is known.
                    imageView.setVisibility(View.GONE);
                }

                @Override
                protected void onPostExecute(String filePath) {
                    boolean isImageAvailable = !TextUtils.isEmpty(filePath);
                    imageView.setVisibility(isImageAvailable ? View.VISIBLE : View.GONE);
                    if (isImageAvailable) {
                        // fit() sizes the load to the view's measured bounds, and noPlaceholder
                        // leaves the view blank until the image arrives.
                        Picasso.with(context).load(new File(filePath)).fit().centerCrop().noPlaceholder().into(imageView);
                    } else {
                        // The tag is set only when no image exists; a successful load leaves any
                        // earlier tag in place.
                        imageView.setTag(DAConstants.UNKNOWN_ID);
                    }
                }
            }.execute(document);
        }
    }
}
