/*
 * Full-screen signature pad that loads any existing image at the path given under
 * SIGNATURE_FILENAME_KEY, lets the user draw over it, and on save writes the view's drawing to
 * that same path. The inner SignatureCanvas keeps one Path for all strokes and uses the activity's
 * paint, which onCreate sets up after the canvas view is added. Saving also writes the last
 * successful GPS fix into the image's EXIF data and returns the starting intent as the result, so
 * the caller reads the path back from it.
 */
package com.elvotia.core.edition.fields.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Bundle;
import android.support.media.ExifInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.elvotia.core.R;
import com.elvotia.core.common.BaseActivity;
import com.elvotia.core.common.location.DCLocationProvider;
import com.elvotia.core.common.location.LocationResponse;
import com.elvotia.core.common.location.LocationStatus;
import com.elvotia.core.edition.ImageUtils;

import java.io.IOException;

import timber.log.Timber;

public class SignatureActivity extends BaseActivity {
    /**
     * Key for the image path, both in the starting intent and in the intent returned on success.
     */
    public static final String SIGNATURE_FILENAME_KEY = "file_name";

    private SignatureCanvas canvasView;
    /**
     * Used by SignatureCanvas both for the live path and for strokes committed to its backing
     * canvas.
     */
    private Paint paint; //paint of the canvas
    private String fileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signature_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar2);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // getSupportActionBar is only non-null after setSupportActionBar, hence this order.
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The same path is read at start and written on save, so saving overwrites any earlier
        // signature there.
        fileName = getIntent().getStringExtra(SIGNATURE_FILENAME_KEY);
        canvasView = new SignatureCanvas(this);
        // The drawing cache is what the save action turns into the stored image.
        canvasView.setDrawingCacheEnabled(true);

        ViewGroup vg = (ViewGroup) findViewById(R.id.container);
        vg.addView(canvasView);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(8);
        inform(getString(R.string.signature_hint));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.signature_option_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int itemId = item.getItemId();
        if (itemId == R.id.clear) {
            new AlertDialog.Builder(this, R.style.AppThemeAlertDialog)
                    .setTitle(R.string.warning)
                    .setMessage(R.string.doc_delete_signature_confirmation)
                    .setPositiveButton(R.string.yes, (dialog, which) -> canvasView.clear())
                    .setNegativeButton(R.string.no, null)
                    .create()
                    .show();
        } else if (itemId == R.id.save) {
            // The cached bitmap is the view as onDraw painted it: a white background, any loaded
            // image, then the path.
            Bitmap bitmap = canvasView.getDrawingCache();
            try {
                ImageUtils.saveToFile(bitmap, fileName, null, null, null, null);
                //Ajoute le GPS aux infos de l'image:
                LocationResponse loc = DCLocationProvider.INSTANCE.getLastLocationLiveData().getValue();
                // GPS is only written when the last known location was obtained successfully and
                // is present.
                if (loc != null && loc.getLocationStatus() == LocationStatus.SUCCESS) {
                    Location location = loc.getLocation();
                    if (location != null) {
                        ExifInterface exif = new ExifInterface(fileName);
                        exif.setLatLong(location.getLatitude(), location.getLongitude());
                        exif.saveAttributes();
                    }
                }
                // Returning the starting intent hands the image path back under
                // SIGNATURE_FILENAME_KEY.
                setResult(RESULT_OK, getIntent());
                finish();
            } catch (IOException e) {
                Log.e("SignatureActivity", "Failed to save the signature", e);
                Crashlytics.logException(e);
                alert(e.toString());
                setResult(RESULT_CANCELED);
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        return true;
    }


    /**
     * Holds the strokes. The path grows with every touch and is only reset by clear, and finished
     * strokes are also drawn into canvas, which is backed by the loaded bitmap when one was
     * decoded.
     */
    private class SignatureCanvas extends View {
        private Bitmap bitmap;
        private final Path path;
        private final Paint bitmapPaint;
        private float lastX, lastY;
        private Canvas canvas = null;
        private boolean hasImage = false;


        public SignatureCanvas(Context context) {
            super(context);
            try {
                // A missing or undecodable file leaves bitmap null, and canvas then falls back to
                // one with no bitmap, so strokes are kept only in path.
                bitmap = BitmapFactory.decodeFile(fileName);
                if (bitmap != null) {
                    hasImage = true;
                    canvas = new Canvas(bitmap);
                }
            } catch (Exception e) {
                Timber.e(e, "Cannot decode file " + fileName);
            }

            if (canvas == null) {
                canvas = new Canvas();
            }
            path = new Path();
            bitmapPaint = new Paint(Paint.DITHER_FLAG);
        }

        public void clear() {
            path.reset();
            // CLEAR mode wipes the backing bitmap to transparent, and hasImage is dropped so
            // onDraw no longer paints it.
            canvas.drawColor(Color.WHITE, PorterDuff.Mode.CLEAR);
            hasImage = false;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Painting white first keeps the saved image from having a transparent background.
            canvas.drawColor(Color.WHITE);
            if (hasImage) {
                canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
            }
            canvas.drawPath(path, paint);

        }


        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
        }

        /**
         * Minimum movement in pixels, on either axis, before a move adds a segment.
         */
        private static final float TOUCH_TOLERANCE = 4;


        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    path.moveTo(x, y);
                    lastX = x;
                    lastY = y;
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = Math.abs(x - lastX);
                    float dy = Math.abs(y - lastY);
                    // Example: from (10,10), a move to (12,13) is skipped, but a move to (15,11)
                    // adds a curve controlled by (10,10) that ends at (12.5,10.5).
                    if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                        // Curving to the midpoint, with the last point as control, smooths the
                        // stroke.
                        path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                        lastX = x;
                        lastY = y;
                    }
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    // Ends the stroke at the last accepted point, not at the lift position.
                    path.lineTo(lastX, lastY);
                    canvas.drawPath(path, paint);
                    invalidate();
                    break;
            }
            // Returning true keeps the move and up events of this gesture coming to this view.
            return true;
        }
    }

}
