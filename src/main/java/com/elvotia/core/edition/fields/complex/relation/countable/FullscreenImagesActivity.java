/*
 * Shows every image of one document full screen as swipeable pages. The document id arrives in the
 * intent extra "documentId", and the image paths are loaded once in onCreate. The pager builds an
 * ImageView from a file URI for each page it asks for and removes that view when the page is
 * destroyed. Back finishes with any exit transition on API 21+.
 */
package com.elvotia.core.edition.fields.complex.relation.countable;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elvotia.core.R;
import com.elvotia.core.common.DAConstants;
import com.elvotia.core.data.dao.LineDAO;

import java.io.File;
import java.util.List;

public final class FullscreenImagesActivity extends Activity {

    private List<String> imagePaths;

    /**
     * From API 21 the finish runs the exit transition; older versions finish directly.
     */
    @Override public void onBackPressed() {
        super.onBackPressed();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAfterTransition();
        } else {
            finish();
        }
    }

    @Override public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_fullscreen);
        // A missing extra yields UNKNOWN_ID, which is passed to the lookup as is.
        final Long documentId = getIntent().getLongExtra("documentId", DAConstants.UNKNOWN_ID);

        imagePaths = LineDAO.getInstance().findImagePathsByDocumentId(documentId);

        ViewPager viewPager = (ViewPager) findViewById(R.id.layout_fullscreen_image_pager);
        viewPager.setAdapter(new PagerAdapter() {
            @Override public void destroyItem(final ViewGroup container, final int position, final Object object) {
                container.removeView((View) object);
            }

            @Override public int getCount() {
                // The list is never reloaded, so the page count stays as loaded in onCreate.
                return imagePaths.size();
            }

            @Override public Object instantiateItem(final ViewGroup container, final int position) {
                final ImageView imageView = new ImageView(FullscreenImagesActivity.this);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setImageURI(Uri.fromFile(new File(imagePaths.get(position))));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Every page gets the same transition name.
                    imageView.setTransitionName("card_item_relation_countable_2_fullscreen_activity_transition_name");
                }

                container.addView(imageView, 0);
                return imageView;
            }

            @Override public boolean isViewFromObject(final View view, final Object object) {
                // instantiateItem returns the page view itself as the key, so an identity check is
                // enough.
                return view == object;
            }
        });
    }
}
